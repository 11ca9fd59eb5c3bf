/*
 * Pager item for an ordinary article: it builds the activity's scrolling column of the article's
 * pages for the current orientation and, for the initial article, scrolls to the requested page
 * index.
 */
package com.allalin.singleissuelibrary.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;

/**
 * An article's pages for the current orientation, one under another.
 */
public class ArticleFragment extends Fragment {
    private static final String POSITION = "position";
    private static final String INITIAL = "initial";
    private static final String PAGE = "page";
    private ScrollView scroll;

    /**
     * Arguments rather than fields carry the position and initial page, so they survive recreation
     * of the fragment by the fragment manager.
     */
    public static ArticleFragment newInstance(int position, boolean isInitialArticle, int initialPageIdx) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putBoolean(INITIAL, isInitialArticle);
        args.putInt(PAGE, initialPageIdx);
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getActivity();
        scroll = activity.pagesView(Util.getCorrectPages(activity.articles.get(getArguments().getInt(POSITION))));
        if (getArguments().getBoolean(INITIAL))
            processOnStart(getArguments().getInt(PAGE));
        return scroll;
    }

    /**
     * Scrolls to the page with the given index once the pages are laid out.
     */
    public void processOnStart(final int pageIdx) {
        if (scroll == null)
            return;
        // Posting waits until after layout; read straight away, getTop would still be zero for
        // every page.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup pages = (ViewGroup) scroll.getChildAt(0);
                // An index past the last page is ignored: index 3 with three pages leaves the view
                // at the top.
                if (pageIdx < pages.getChildCount())
                    scroll.scrollTo(0, pages.getChildAt(pageIdx).getTop());
            }
        });
    }
}
