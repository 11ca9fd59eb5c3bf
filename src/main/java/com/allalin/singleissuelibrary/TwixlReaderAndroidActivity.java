/*
 * Reader screen: on creation it caches the display size, parses the publication XML into the
 * articles list, and shows one pager item per article through MyPagerAdapter. The fragments call
 * pagesView to build their scrolling column of page images. Each image is read from the same
 * source as the XML, either the unpacked publication folder or the bundled assets. The initial
 * article and page extras go to the adapter, and the pager jumps to the matching article.
 */
package com.allalin.singleissuelibrary;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.viewpager.MyPagerAdapter;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: pages through the publication's articles, from the unpacked publication folder or,
 * when EXTRA_MAGAZINE is set, from assets/magazine. EXTRA_ARTICLE and EXTRA_PAGE name the article
 * and page index to open at.
 */
public class TwixlReaderAndroidActivity extends FragmentActivity {
    public static final String EXTRA_MAGAZINE = "magazine";
    public static final String EXTRA_ARTICLE = "article";
    public static final String EXTRA_PAGE = "page";
    public ArrayList<Article> articles = new ArrayList<Article>();
    private boolean fromAssets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any page selection, because the orientation filter compares the cached
        // width and height.
        ReaderApplication.setWidthHeight(this);
        fromAssets = getIntent().getBooleanExtra(EXTRA_MAGAZINE, false);
        // A missing or malformed publication is only logged, leaving articles empty or partly
        // filled, and the pager is still shown.
        try (InputStream in = open(Constants.publicationXmls[0])) {
            readArticles(in);
        } catch (Exception exception) {
            TMLog.e(getClass(), "Could not read the publication", exception);
        }

        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), this, articles);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.pager);
        String initialArticle = getIntent().getStringExtra(EXTRA_ARTICLE);
        if (initialArticle != null) {
            adapter.initialArticleName = initialArticle;
            adapter.initialPageIdx = getIntent().getIntExtra(EXTRA_PAGE, 0);
        }
        pager.setAdapter(adapter);
        // Matches by name; with no extra, initialArticle is null and equals never matches, so the
        // pager stays on article zero. Duplicate names leave it on the last match.
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getName().equals(initialArticle))
                pager.setCurrentItem(i, false);
        }
        setContentView(pager);
    }

    /**
     * Reads &lt;publication&gt;&lt;article name&gt;&lt;page file orientation longpage/&gt;...
     */
    private void readArticles(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            if (parser.getName().equals("article")) {
                articles.add(new Article(parser.getAttributeValue(null, "name")));
            } else if (parser.getName().equals("page")) {
                // Each page is added to the most recently opened article, so page elements must
                // follow an article element. Only the exact text "true" marks a long page.
                articles.get(articles.size() - 1).getPages().add(new Page(parser.getAttributeValue(null, "file"),
                        parser.getAttributeValue(null, "orientation"),
                        "true".equals(parser.getAttributeValue(null, "longpage"))));
            }
        }
    }

    private InputStream open(String file) throws IOException {
        // Assets keep the publication under magazine/, while the folder path uses only the file
        // name of all the arguments passed.
        if (fromAssets)
            return getAssets().open("magazine/" + file);
        return new FileInputStream(FileLocator.getPathForUrl(file, this, 0, 0, 0, false));
    }

    /**
     * A ScrollView showing the given pages' images one under another.
     */
    public ScrollView pagesView(List<Page> pages) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (Page page : pages) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setTag(page.getFile());
            // An unreadable page still adds an empty image view, so child indices keep matching
            // page indices.
            try (InputStream in = open(page.getFile())) {
                image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException exception) {
                TMLog.e(getClass(), "Could not open page " + page.getFile(), exception);
            }
            column.addView(image);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        return scroll;
    }
}
