package com.mirotra.view.rules;

/**
 * A fragment that loads its data again after rules change.
 */
public interface Reloadable {
    void reload();
}
