/*
 * Pager item for a long-page article: it shows only the first page kept by the orientation filter,
 * in the activity's scroll view, and when it is the initial article it scrolls to the top right
 * away.
 */
package com.allalin.singleissuelibrary.UIBase.longpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;

import java.util.Collections;

/**
 * An article made of one long page, scrolled vertically.
 */
public class LongpageFragment extends Fragment {
    private static final String POSITION = "position";
    private static final String INITIAL = "initial";
    private ScrollView scroll;

    /**
     * Position and initial flag go into arguments so they survive the fragment being recreated.
     */
    public static LongpageFragment newInstance(int position, boolean isInitialArticle) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putBoolean(INITIAL, isInitialArticle);
        LongpageFragment fragment = new LongpageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getActivity();
        // Needs at least one page for the current orientation; otherwise the list is empty and
        // get(0) throws.
        scroll = activity.pagesView(Collections.singletonList(
                Util.getCorrectPages(activity.articles.get(getArguments().getInt(POSITION))).get(0)));
        if (getArguments().getBoolean(INITIAL))
            processOnStart();
        return scroll;
    }

    /**
     * Scrolls to the top of the long page.
     */
    public void processOnStart() {
        // Does nothing before the view is created.
        if (scroll != null)
            scroll.scrollTo(0, 0);
    }
}
