/*
 * Supplies a ViewPager with one fragment per article and tracks the live ones by position. getItem
 * picks the fragment type from the article's first correct page and marks the article named in
 * initialArticleName as the initial one, clearing that name once it is used. instantiateItem
 * passes the start page to an existing fragment whose article still matches that name. destroyItem
 * and instantiateItem keep registeredFragments in step with what the pager holds.
 */
package com.allalin.singleissuelibrary.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageFragment;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.core.ArticleFragment;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Page;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

    TwixlReaderAndroidActivity activity;
    public String initialArticleName;
    public int initialPageIdx;
    public ArrayList<Article> articles;
    /**
     * Holds only fragments between instantiateItem and destroyItem, so getRegisteredFragment
     * returns null for any position without a live fragment.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    /**
     * Last object given to getItemPosition, shared across all positions rather than kept per page.
     */
    private Object previousObject;
    FragmentManager fm;

    public MyPagerAdapter(FragmentManager fm, TwixlReaderAndroidActivity activity, ArrayList<Article> articles) {
        super(fm);
        this.articles = articles;
        this.activity = activity;
        this.fm = fm;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // When the superclass must build a new fragment it calls getItem, which clears
        // initialArticleName on a match, so the check below only fires for a fragment not built
        // during this call.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        Article article = articles.get(position);

        if (!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName())) {

            if (fragment instanceof ArticleFragment)
                ((ArticleFragment) fragment).processOnStart(initialPageIdx);
            else if (fragment instanceof LongpageFragment)
                ((LongpageFragment) fragment).processOnStart();

        }

        registeredFragments.put(position, fragment);

        return fragment;
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getItemPosition(Object object)
    {
        //Same object as in the previous call: report it as unchanged
        if (object == previousObject) {
            // Asking twice in a row about the same object yields POSITION_NONE and then
            // POSITION_UNCHANGED, while objects A then B both get POSITION_NONE.
            return POSITION_UNCHANGED;
        }
        else {
            //Otherwise, remember this object for the next call
            previousObject = object;
            //and return POSITION_NONE forcing the Fragment to be destroyed and recreated
            return POSITION_NONE;
        }
    }

    @Override
    public Fragment getItem(int position) {
        Article article = articles.get(position);

        boolean isInitialArticle = false;
        if (!TextUtils.isEmpty(initialArticleName)) {
            if (initialArticleName.equals(article.getName())) {
                isInitialArticle = true;
                // Cleared so only the first fragment built for this article is marked initial, and
                // any later rebuild gets false.
                initialArticleName = "";
            }
        }

        ArrayList<Page> correctPages = Util.getCorrectPages(article);
        // The type depends only on the first correct page, and an article with no correct pages
        // gets an empty Fragment.
        if (correctPages.size() > 0) {
            boolean isLongPage = correctPages.get(0).isLongPage();

            if (isLongPage) {
                return LongpageFragment.newInstance(position, isInitialArticle);
            } else {
                // initialPageIdx is passed even when isInitialArticle is false.
                return ArticleFragment.newInstance(position, isInitialArticle, initialPageIdx);
            }
        } else
            return new Fragment();

    }
}
