/*
 * Robolectric tests that write a four-article publication.xml and six blank PNG pages into the
 * app's publication folder, launch the app through LaunchTest into the reader activity, then page
 * its ViewPager and inspect each article fragment's column of image views. The @Before step must
 * run before openReader, and openReader must run before showArticle, which uses the pager field
 * that openReader sets. pagesShown reads page file names back from the view tags.
 */
package com.allalin.singleissuelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.UIBase.longpage.LongpageFragment;
import com.allalin.singleissuelibrary.core.ArticleFragment;
import com.allalin.singleissuelibrary.viewpager.MyPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The articles sit at pager positions 0 to 3 in this order: a single long cover page, two
     * regular pages, one portrait and one landscape page, and a portrait-only page.
     */
    private static final String PUBLICATION = "<publication>"
            + "<article name='cover'><page file='long.png' longpage='true'/></article>"
            + "<article name='regular'><page file='r1.png'/><page file='r2.png'/></article>"
            + "<article name='turn'><page file='p.png' orientation='portrait'/>"
            + "<page file='l.png' orientation='landscape'/></article>"
            + "<article name='upright'><page file='u.png' orientation='portrait'/></article></publication>";
    private ViewPager pager;

    @Before
    public void unpackPublication() throws Exception {
        File folder = FileLocator.getPublicationpath(RuntimeEnvironment.getApplication());
        try (OutputStream out = new FileOutputStream(new File(folder, "publication.xml"))) {
            out.write(PUBLICATION.getBytes("UTF-8"));
        }
        // Each page gets a blank 40 by 400 PNG so that every ImageView can receive a drawable,
        // which pagesShown asserts.
        for (String page : new String[] {"long.png", "r1.png", "r2.png", "p.png", "l.png", "u.png"})
            ImageIO.write(new BufferedImage(40, 400, BufferedImage.TYPE_INT_RGB), "png", new File(folder, page));
    }

    /** Launches the app with the publication unpacked: LandingActivity starts the reader. */
    private void openReader(String initialArticle, int initialPage) throws Exception {
        Intent reader = LaunchTest.nextStarted(LaunchTest.launchApp());
        // Without an initial article no extras are added, and the first test expects the reader to
        // open at item 0.
        if (initialArticle != null)
            reader.putExtra(TwixlReaderAndroidActivity.EXTRA_ARTICLE, initialArticle)
                    .putExtra(TwixlReaderAndroidActivity.EXTRA_PAGE, initialPage);
        pager = (ViewPager) LaunchTest.<TwixlReaderAndroidActivity>start(reader).findViewById(R.id.pager);
    }

    /** Swipes to the article and gives its fragment. */
    private Fragment showArticle(int position) {
        pager.setCurrentItem(position, false);
        // Idling the main looper runs pending fragment work, so the adapter has registered the
        // fragment and its view before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MyPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
    }

    /** The page files that the fragment shows, each with its image. */
    private static String pagesShown(Fragment fragment) {
        String pages = "";
        // The first child of the fragment's root is taken as the column of page image views; a
        // fragment with no view yields an empty string.
        ViewGroup column = fragment.getView() == null ? null : (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
        for (int i = 0; column != null && i < column.getChildCount(); i++) {
            assertNotNull(((ImageView) column.getChildAt(i)).getDrawable());
            // Tags are joined with spaces, so two pages give "r1.png r2.png" once trim drops the
            // leading space.
            pages += " " + column.getChildAt(i).getTag();
        }
        return pages.trim();
    }

    @Test
    public void pagesThroughEveryArticleAsLongPageOrArticle() throws Exception {
        openReader(null, 0);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(showArticle(0) instanceof LongpageFragment);
        assertEquals("long.png", pagesShown(showArticle(0)));
        assertTrue(showArticle(1) instanceof ArticleFragment);
        assertEquals("r1.png r2.png", pagesShown(showArticle(1)));
        // In the default portrait configuration the mixed article shows only its portrait page.
        assertEquals("p.png", pagesShown(showArticle(2)));
        assertEquals("u.png", pagesShown(showArticle(3)));
    }

    @Test
    public void opensAtInitialArticleScrolledToInitialPage() throws Exception {
        openReader("regular", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // Child 1 of the column is r2.png, the article's second page.
        View page = ((ViewGroup) ((ScrollView) showArticle(1).getView()).getChildAt(0)).getChildAt(1);
        // A top above zero places the page below r1.png, so the scroll check that follows cannot
        // pass with the view still at the top.
        assertTrue(page.getTop() > 0);
        assertEquals(page.getTop(), showArticle(1).getView().getScrollY());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsLandscapePagesAndEmptyFragmentWithout() throws Exception {
        openReader(null, 0);
        assertEquals("l.png", pagesShown(showArticle(2)));
        Fragment upright = showArticle(3);
        // The upright article has no landscape page, so in landscape the adapter gives a plain
        // Fragment instead of an ArticleFragment.
        assertEquals(Fragment.class, upright.getClass());
        assertEquals("", pagesShown(upright));
    }
}
