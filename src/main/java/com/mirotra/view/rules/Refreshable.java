package com.mirotra.view.rules;

/**
 * A fragment that shows stored data again when the database changes.
 */
public interface Refreshable {
    void refresh();
}
