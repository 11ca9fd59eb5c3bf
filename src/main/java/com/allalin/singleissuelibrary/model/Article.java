/*
 * An article's name and its ordered, mutable list of pages, filled by the reader while parsing the
 * publication.
 */
package com.allalin.singleissuelibrary.model;

import java.util.ArrayList;

public class Article {
    private final String name;
    private final ArrayList<Page> pages = new ArrayList<Page>();

    public Article(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Page> getPages() {
        return pages;
    }
}
