package com.allalin.singleissuelibrary.model;

/**
 * One page image of an article. Its orientation is "portrait", "landscape" or null for both.
 */
public class Page {
    private final String file;
    private final String orientation;
    private final boolean longPage;

    public Page(String file, String orientation, boolean longPage) {
        this.file = file;
        this.orientation = orientation;
        this.longPage = longPage;
    }

    public String getFile() {
        return file;
    }

    public String getOrientation() {
        return orientation;
    }

    public boolean isLongPage() {
        return longPage;
    }
}
