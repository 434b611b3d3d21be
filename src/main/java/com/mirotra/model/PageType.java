package com.mirotra.model;

/**
 * The main screen's pages. Stored by name, so renaming a constant changes how the saved page is
 * read.
 */
public enum PageType {
    Allow, Block, History
}
