/*
 * Drives the article reader, NewsContentActivity_new, and its pager under Robolectric against the
 * same test server. Tests open it from a home list or with a hand-built NEWS list, then check the
 * current page's views, the screens its buttons start, the paywall on paid text and the comments
 * screen. The current page is found by its fragment tag, so each check follows the pager's current
 * item. Sign-in and subscriptions come from the base class and the signIn helper, and the static
 * helpers at the end are also called from other test classes.
 */
package com.dalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.activites.CommentaireActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.PhotoActivity;
import com.dalvedex.activites.SigninActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.models.DalvedexObject;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.News;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4-J7: reading an article, the paywall, its media and its comments. */
public class ArticleTest extends PortalTestCase {

    /**
     * Path on the server of the app's JSON feeds; news and feedTitles read the same files the app
     * loads.
     */
    static final String FEEDS = "/assets/mobile_app_v4/_json/";

    @Test
    public void anArticleTappedInAListOpensInThePagerWithCounterFabsShareAndTextSize() throws Exception {
        List<String> titles = feedTitles(FEEDS + "articles/articles-une-ci-1.json");
        RecyclerView list = homeList(launch(TestActivity.class, null));
        tap(list, 3);   // rows: 2 articles, the ad, then the third article
        // The reader opens with the intent the list tap started.
        NewsContentActivity_new reader = launch(NewsContentActivity_new.class, nextStarted());
        assertEquals(titles.get(2), text(page(reader), R.id.title));
        // The counter counts articles only, so the tapped row 3 is page 3.
        assertEquals("3/" + titles.size(), text(page(reader), R.id.pagination));

        // Btfloating2 turns to the next page and Btfloating1 turns back; the idle gives the page
        // change time to settle.
        page(reader).findViewById(R.id.Btfloating2).performClick();
        idle(1000);
        assertEquals(titles.get(3), text(page(reader), R.id.title));
        assertEquals("4/" + titles.size(), text(page(reader), R.id.pagination));
        assertEquals(View.GONE, page(reader).findViewById(R.id.Btfloating2).getVisibility());
        page(reader).findViewById(R.id.Btfloating1).performClick();
        idle(1000);
        // Back on the third article, which is index 2 of the zero-based pager.
        assertEquals(2, reader.getPager().getCurrentItem());

        shadowOf(reader).clickMenuItem(R.id.action_share);
        // The share goes through a chooser, whose EXTRA_INTENT holds the send intent carrying the
        // page's url; the third article of this feed is 103.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/articles/103.html", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(reader).clickMenuItem(R.id.action_textsize);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // Grand
        TextView description = page(reader).findViewById(R.id.description);
        // The Grand size maps to the CorpsTexteBig dimension; the 0.1 tolerance absorbs float
        // rounding.
        assertEquals(reader.getResources().getDimension(R.dimen.CorpsTexteBig), description.getTextSize(), 0.1);
    }

    @Test
    public void aPaidArticleAsksToSignInAndThenShowsASubscriberTheFullText() throws Exception {
        subscribe(1);
        tap(homeList(launch(TestActivity.class, null)), 4);   // the paid article 115
        // Built with a controller rather than launch, so the same reader can be paused and resumed
        // after sign-in.
        ActivityController<NewsContentActivity_new> reader =
                Robolectric.buildActivity(NewsContentActivity_new.class, nextStarted()).setup();
        View page = page(reader.get());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_subscribe).getVisibility());
        // When signed out, the paywall's connection button opens sign-in.
        page.findViewById(R.id.btConnection).performClick();
        assertEquals(SigninActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("awa.kone@example.com", "secret123");
        // The reader is expected to check the sign-in again on resume; the paywall goes once the
        // subscriber's full text is loaded.
        reader.pause().resume();
        idleUntil(() -> page.findViewById(R.id.layout_subscribe).getVisibility() == View.GONE, 10_000);
        // The full text is compared in its rendered form, since the TextView holds rendered HTML.
        assertEquals(html(row("articles", 115).getString("full")), text(page, R.id.description));
    }

    @Test
    public void theHeaderImageOpensThePhotosTheVideoOrTheMusic() throws Exception {
        News article = news("articles/articles-une-ci-1.json", 103);
        // One pager over three kinds of item, an article, a video and a music item, each taken
        // from its own feed.
        NewsContentActivity_new reader = read(0, article, news("videos/video_all-1.json", 201), news("musics/music_all-1.json", 301));
        page(reader).findViewById(R.id.image).performClick();
        // The article's header image opens the photo viewer titled with the article, which is
        // expected to hold three photos.
        PhotoActivity photos = launch(PhotoActivity.class, nextStarted());
        assertEquals(article.getTitle(), photos.getSupportActionBar().getTitle());
        assertEquals(3, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.pager)).getAdapter().getCount());

        // Passing false jumps without smooth scrolling; the idle lets the new page's fragment
        // attach before its image is tapped.
        reader.getPager().setCurrentItem(1, false);
        idle(500);
        page(reader).findViewById(R.id.image).performClick();
        Intent video = nextStarted();
        assertEquals(VideoActivity1.class.getName(), video.getComponent().getClassName());
        // The video item arrives as a parcelable under VIDEO, unpacked here only as a
        // DalvedexObject.
        assertEquals(201, ((DalvedexObject) video.getParcelableExtra("VIDEO")).getId());

        reader.getPager().setCurrentItem(2, false);
        idle(500);
        page(reader).findViewById(R.id.image).performClick();
        MusicActivity1 music = launch(MusicActivity1.class, nextStarted());
        // The music screen's share button uses the music item's url under /musics.
        music.findViewById(R.id.btn_share).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/musics/301.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsAreListedAndASignedInUserPostsOneButNotAnEmptyOne() throws Exception {
        signIn("awa.kone@example.com", "secret123");
        NewsContentActivity_new reader = read(0, news("articles/articles-une-ci-1.json", 101));
        page(reader).findViewById(R.id.btn_see_comments).performClick();
        CommentaireActivity comments = launch(CommentaireActivity.class, nextStarted());
        RecyclerView list = comments.findViewById(R.id.recycler_view);
        // Comments load from the server after the screen opens, so the test waits for the first
        // row.
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        // texts reads the R.id.rating view of each row, which holds the comment text.
        assertEquals(Arrays.asList("Très bon article, merci.", "Il faudra voir la mise en œuvre."), texts(list, R.id.rating));
        ImageView avatar = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.thumbnail);
        // The avatar starts as a BitmapDrawable placeholder, so a different drawable class means
        // the loaded image has replaced it.
        idleUntil(() -> avatar.getDrawable().getClass() != BitmapDrawable.class, 10_000);   // no longer the placeholder
        assertNotEquals(BitmapDrawable.class, avatar.getDrawable().getClass());

        EditText input = comments.findViewById(R.id.input_comment);
        // An empty comment is refused locally, with an error shown on the input.
        comments.findViewById(R.id.btn_submit_comments).performClick();
        assertEquals(comments.getString(R.string.comment_error), input.getError().toString());
        // Spaces pass the local check, so the comment goes to the server, which refuses it; the
        // dialog closes and the same message comes back as a toast.
        input.setText("   ");
        comments.findViewById(R.id.btn_submit_comments).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10_000);   // the server refused it
        assertEquals(comments.getString(R.string.comment_error), ShadowToast.getTextOfLatestToast());
        // The server still holds only the two comments for article 101.
        assertEquals(2, get("/mobile/commentaire/101").length());

        input.setText("Merci pour ces chiffres.");
        comments.findViewById(R.id.btn_submit_comments).performClick();
        // The input is cleared once the server has taken the comment, which is then stored third.
        idleUntil(() -> input.getText().length() == 0, 10_000);
        assertEquals("Merci pour ces chiffres.", get("/mobile/commentaire/101").getJSONObject(2).getString("libelle_commentaire"));
    }

    @Test
    public void withoutASubscriptionThePaidTextStaysATeaserAndSubscribeOpensTheCheckout() throws Exception {
        // This user is signed in but has no subscription.
        signIn("moussa.diop@example.com", "passer2025");
        News paid = news("articles/articles-une-ci-1.json", 115);
        View page = page(read(0, paid));
        // Waits until the reader's dialog has closed, after its exchange with the server.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10_000);
        // Only the teaser description is shown, not the full text.
        assertEquals(html(paid.getDescription()), text(page, R.id.description));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_subscribe).getVisibility());
        // The connection button is hidden but keeps its space, because the user is already signed
        // in.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btConnection).getVisibility());
        page.findViewById(R.id.btSubscribe).performClick();
        // Subscribe opens the checkout page, passing its url as the intent data.
        assertEquals(Uri.parse(server.url() + "/abonnement-checkout.html"), nextStarted().getData());
    }

    @Test
    public void aStaleTokenDeletesTheLocalUserAndSubscription() throws Exception {
        subscribe(1);
        signIn("awa.kone@example.com", "secret123");
        // Sign-in has stored the subscription locally.
        assertEquals(1, NodeAbonnement.find(NodeAbonnement.class, "").size());
        restartPortal();   // the stand-in forgets its tokens, as when the account signs in elsewhere
        // Opening the paid article makes the reader call the server with the old token, and that
        // refusal must delete the local user and subscription.
        read(0, news("articles/articles-une-ci-1.json", 115));
        idleUntil(() -> DalvedexApplication.currentUser() == null, 10_000);
        assertNull(DalvedexApplication.currentUser());
        assertTrue(NodeAbonnement.find(NodeAbonnement.class, "").isEmpty());

        signIn("awa.kone@example.com", "secret123");
        restartPortal();
        // The comments screen can be opened with only the article id and title extras.
        Intent intent = new Intent().putExtra("ID_ITEM", 101).putExtra("TITLE", "Budget");
        CommentaireActivity comments = launch(CommentaireActivity.class, intent);
        ((EditText) comments.findViewById(R.id.input_comment)).setText("Bravo");
        comments.findViewById(R.id.btn_submit_comments).performClick();
        // Posting a comment with the stale token logs out in the same way.
        idleUntil(() -> DalvedexApplication.currentUser() == null, 10_000);
        assertNull(DalvedexApplication.currentUser());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSubscriberSeesThePicturesOfThePaidTextAndTheRotatedPagerStillTurns() throws Exception {
        // Native graphics mode gives decoded pictures real pixels to compare.
        String picture = subscriberAndPaidPicture(this, 115);
        ArrayList<News> items = new ArrayList<>(Arrays.asList(news("articles/articles-une-ci-1.json", 115),
                news("articles/articles-une-ci-1.json", 101)));
        // Runs once for type 0 and once for the communiqué type; with no POSITION extra, the pager
        // opens on its default item.
        for (int type : new int[]{0, NewsContentActivity_new.COMMUNIQUE_DALVEDEX})
            readRotateAndTurn(new Intent().putExtra("DALVEDEX_TYPE", type).putParcelableArrayListExtra("NEWS", items), picture);
    }

    // Helpers, also used by ListsTest and EventsArchiveSearchTest

    /** Signs in a subscriber and makes the article paid, its full text holding a picture: the picture's url. */
    static String subscriberAndPaidPicture(PortalTestCase test, long article) throws Exception {
        // The subscription is set up first and sign-in follows, so the signed-in user is a
        // subscriber.
        test.subscribe(1);
        signIn("awa.kone@example.com", "secret123");
        String picture = test.server.url() + "/assets/images/paid-" + article + ".png";
        // The row is edited while holding the data object's monitor, so any code that locks it
        // sees either both puts or neither.
        synchronized (test.server.data()) {
            // sell 1 marks the text as paid, and full holds a paragraph followed by the picture as
            // an img tag.
            test.row("articles", article).put("sell", 1).put("full", "<p>Le graphique :</p><p><img src='" + picture + "'></p>");
        }
        return picture;
    }

    /**
     * Opens the pager on a paid page, whose subscriber's text must show the picture at this url, then
     * rotates it (its pages are retained) and turns to the next page with the page's button.
     */
    static void readRotateAndTurn(Intent open, String picture) throws Exception {
        int colour;
        // The expected colour is read straight from the served picture's top-left pixel, without
        // going through the app.
        try (InputStream in = new URL(picture).openStream()) {
            colour = BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
        ActivityController<NewsContentActivity_new> reader = Robolectric.buildActivity(NewsContentActivity_new.class,
                open.setClass(RuntimeEnvironment.getApplication(), NewsContentActivity_new.class)).setup();
        TextView text = page(reader.get()).findViewById(R.id.description);
        // Waits until the text's first picture is drawn in that colour, which needs both the paid
        // full text and the fetched picture.
        idleUntil(() -> pictureColour(text) == colour, 10_000);
        assertEquals(colour, pictureColour(text));
        int next = reader.get().getPager().getCurrentItem() + 1;
        // recreate rebuilds the activity as a rotation does; the next-page button of the recreated
        // page must still turn the pager.
        reader.recreate();
        page(reader.get()).findViewById(R.id.Btfloating2).performClick();
        idle(1000);
        assertEquals(next, reader.get().getPager().getCurrentItem());
    }

    /** The colour at the centre of the first picture of a text, as drawn. */
    static int pictureColour(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        ImageSpan[] pictures = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        // Returns 0 while the text has no picture yet.
        if (pictures.length == 0) return 0;
        Drawable picture = pictures[0].getDrawable();
        // The bitmap takes the drawable's bounds, with at least 1 by 1 so that a picture with
        // empty bounds does not make createBitmap fail.
        Bitmap drawn = Bitmap.createBitmap(Math.max(1, picture.getBounds().right), Math.max(1, picture.getBounds().bottom), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(drawn));
        // Samples the centre pixel, for example 50,40 for bounds of 100 by 80.
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }

    /** The first home tab's list once loaded. */
    static RecyclerView homeList(TestActivity home) throws InterruptedException {
        // homeList(home, 0) from the base class is null until the tab's list exists, so both a
        // null list and an empty adapter keep the wait going.
        idleUntil(() -> homeList(home, 0) != null && homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        return homeList(home, 0);
    }

    /** The view of the page the pager shows. */
    static View page(NewsContentActivity_new reader) {
        // Each page fragment is tagged page plus its index, so this finds the page being shown;
        // getFragmentManager is the framework's manager.
        return reader.getFragmentManager().findFragmentByTag("page" + reader.getPager().getCurrentItem()).getView();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String html(String source) {
        // Renders the HTML to plain text, as the reader's TextView shows it.
        return Html.fromHtml(source).toString();
    }

    /** The pager opened on these articles at position, as the lists open it. */
    static NewsContentActivity_new read(int position, News... items) {
        // The same extras the lists pass: POSITION and the NEWS list.
        Intent intent = new Intent().putExtra("POSITION", position)
                .putParcelableArrayListExtra("NEWS", new ArrayList<>(Arrays.asList(items)));
        return launch(NewsContentActivity_new.class, intent);
    }

    /** The item of a feed (path under _json/) with this id, as the app reads it. */
    News news(String feed, long id) throws Exception {
        JSONArray items = get(FEEDS + feed);
        // Builds the News from the feed JSON the same way the app does.
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getLong("id") == id) return new News(items.getJSONObject(i));
        // Fails the test when the feed has no item with that id.
        throw new AssertionError("no " + id + " in " + feed);
    }
}
