package com.allalin.singleissuelibrary;

import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Page;

import java.util.ArrayList;

public class Util {

    /**
     * The article's pages for the current orientation: those with no orientation or with the
     * current one (landscape when the display is wider than high).
     */
    public static ArrayList<Page> getCorrectPages(Article article) {
        String orientation = ReaderApplication.width > ReaderApplication.height ? "landscape" : "portrait";
        ArrayList<Page> pages = new ArrayList<Page>();
        for (Page page : article.getPages()) {
            if (page.getOrientation() == null || page.getOrientation().equals(orientation))
                pages.add(page);
        }
        return pages;
    }
}
