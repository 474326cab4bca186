package com.dalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4-J7: reading an article, the paywall, its media and its comments. */
public class ArticleTest extends PortalTestCase {

    static final String FEEDS = "/assets/mobile_app_v4/_json/";

    @Test
    public void anArticleTappedInAListOpensInThePagerWithCounterFabsShareAndTextSize() throws Exception {
        List<String> titles = feedTitles(FEEDS + "articles/articles-une-ci-1.json");
        RecyclerView list = homeList(launch(TestActivity.class, null));
        tap(list, 3);   // rows: 2 articles, the ad, then the third article
        NewsContentActivity_new reader = launch(NewsContentActivity_new.class, nextStarted());
        assertEquals(titles.get(2), text(page(reader), R.id.title));
        assertEquals("3/" + titles.size(), text(page(reader), R.id.pagination));

        page(reader).findViewById(R.id.Btfloating2).performClick();
        idle(1000);
        assertEquals(titles.get(3), text(page(reader), R.id.title));
        assertEquals("4/" + titles.size(), text(page(reader), R.id.pagination));
        assertEquals(View.GONE, page(reader).findViewById(R.id.Btfloating2).getVisibility());
        page(reader).findViewById(R.id.Btfloating1).performClick();
        idle(1000);
        assertEquals(2, reader.getPager().getCurrentItem());

        shadowOf(reader).clickMenuItem(R.id.action_share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/articles/103.html", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(reader).clickMenuItem(R.id.action_textsize);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // Grand
        TextView description = page(reader).findViewById(R.id.description);
        assertEquals(reader.getResources().getDimension(R.dimen.CorpsTexteBig), description.getTextSize(), 0.1);
    }

    @Test
    public void aPaidArticleAsksToSignInAndThenShowsASubscriberTheFullText() throws Exception {
        subscribe(1);
        tap(homeList(launch(TestActivity.class, null)), 4);   // the paid article 115
        ActivityController<NewsContentActivity_new> reader =
                Robolectric.buildActivity(NewsContentActivity_new.class, nextStarted()).setup();
        View page = page(reader.get());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_subscribe).getVisibility());
        page.findViewById(R.id.btConnection).performClick();
        assertEquals(SigninActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("awa.kone@example.com", "secret123");
        reader.pause().resume();
        idleUntil(() -> page.findViewById(R.id.layout_subscribe).getVisibility() == View.GONE, 10_000);
        assertEquals(html(row("articles", 115).getString("full")), text(page, R.id.description));
    }

    @Test
    public void theHeaderImageOpensThePhotosTheVideoOrTheMusic() throws Exception {
        News article = news("articles/articles-une-ci-1.json", 103);
        NewsContentActivity_new reader = read(0, article, news("videos/video_all-1.json", 201), news("musics/music_all-1.json", 301));
        page(reader).findViewById(R.id.image).performClick();
        PhotoActivity photos = launch(PhotoActivity.class, nextStarted());
        assertEquals(article.getTitle(), photos.getSupportActionBar().getTitle());
        assertEquals(3, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.pager)).getAdapter().getCount());

        reader.getPager().setCurrentItem(1, false);
        idle(500);
        page(reader).findViewById(R.id.image).performClick();
        Intent video = nextStarted();
        assertEquals(VideoActivity1.class.getName(), video.getComponent().getClassName());
        assertEquals(201, ((DalvedexObject) video.getParcelableExtra("VIDEO")).getId());

        reader.getPager().setCurrentItem(2, false);
        idle(500);
        page(reader).findViewById(R.id.image).performClick();
        MusicActivity1 music = launch(MusicActivity1.class, nextStarted());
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
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        assertEquals(Arrays.asList("Très bon article, merci.", "Il faudra voir la mise en œuvre."), texts(list, R.id.rating));
        ImageView avatar = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.thumbnail);
        idleUntil(() -> avatar.getDrawable().getClass() != BitmapDrawable.class, 10_000);   // no longer the placeholder
        assertNotEquals(BitmapDrawable.class, avatar.getDrawable().getClass());

        EditText input = comments.findViewById(R.id.input_comment);
        comments.findViewById(R.id.btn_submit_comments).performClick();
        assertEquals(comments.getString(R.string.comment_error), input.getError().toString());
        input.setText("   ");
        comments.findViewById(R.id.btn_submit_comments).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10_000);   // the server refused it
        assertEquals(comments.getString(R.string.comment_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, get("/mobile/commentaire/101").length());

        input.setText("Merci pour ces chiffres.");
        comments.findViewById(R.id.btn_submit_comments).performClick();
        idleUntil(() -> input.getText().length() == 0, 10_000);
        assertEquals("Merci pour ces chiffres.", get("/mobile/commentaire/101").getJSONObject(2).getString("libelle_commentaire"));
    }

    @Test
    public void withoutASubscriptionThePaidTextStaysATeaserAndSubscribeOpensTheCheckout() throws Exception {
        signIn("moussa.diop@example.com", "passer2025");
        News paid = news("articles/articles-une-ci-1.json", 115);
        View page = page(read(0, paid));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10_000);
        assertEquals(html(paid.getDescription()), text(page, R.id.description));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_subscribe).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btConnection).getVisibility());
        page.findViewById(R.id.btSubscribe).performClick();
        assertEquals(Uri.parse(server.url() + "/abonnement-checkout.html"), nextStarted().getData());
    }

    @Test
    public void aStaleTokenDeletesTheLocalUserAndSubscription() throws Exception {
        subscribe(1);
        signIn("awa.kone@example.com", "secret123");
        assertEquals(1, NodeAbonnement.find(NodeAbonnement.class, "").size());
        restartPortal();   // the stand-in forgets its tokens, as when the account signs in elsewhere
        read(0, news("articles/articles-une-ci-1.json", 115));
        idleUntil(() -> DalvedexApplication.currentUser() == null, 10_000);
        assertNull(DalvedexApplication.currentUser());
        assertTrue(NodeAbonnement.find(NodeAbonnement.class, "").isEmpty());

        signIn("awa.kone@example.com", "secret123");
        restartPortal();
        Intent intent = new Intent().putExtra("ID_ITEM", 101).putExtra("TITLE", "Budget");
        CommentaireActivity comments = launch(CommentaireActivity.class, intent);
        ((EditText) comments.findViewById(R.id.input_comment)).setText("Bravo");
        comments.findViewById(R.id.btn_submit_comments).performClick();
        idleUntil(() -> DalvedexApplication.currentUser() == null, 10_000);
        assertNull(DalvedexApplication.currentUser());
    }

    // Helpers, also used by ListsTest

    /** The first home tab's list once loaded. */
    static RecyclerView homeList(TestActivity home) throws InterruptedException {
        idleUntil(() -> homeList(home, 0) != null && homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        return homeList(home, 0);
    }

    /** The view of the page the pager shows. */
    static View page(NewsContentActivity_new reader) {
        return reader.getFragmentManager().findFragmentByTag("page" + reader.getPager().getCurrentItem()).getView();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String html(String source) {
        return Html.fromHtml(source).toString();
    }

    /** The pager opened on these articles at position, as the lists open it. */
    static NewsContentActivity_new read(int position, News... items) {
        Intent intent = new Intent().putExtra("POSITION", position)
                .putParcelableArrayListExtra("NEWS", new ArrayList<>(Arrays.asList(items)));
        return launch(NewsContentActivity_new.class, intent);
    }

    /** The item of a feed (path under _json/) with this id, as the app reads it. */
    News news(String feed, long id) throws Exception {
        JSONArray items = get(FEEDS + feed);
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getLong("id") == id) return new News(items.getJSONObject(i));
        throw new AssertionError("no " + id + " in " + feed);
    }
}
