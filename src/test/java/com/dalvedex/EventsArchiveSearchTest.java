/*
 * Drives the events, archive and search screens under Robolectric against the portal server and
 * checks three things: lists match the JSON feeds the server serves, toolbar searches narrow them,
 * and a tapped row starts the right screen with the article list and position it needs. Screens
 * are built with launch, and the intent each tap starts is read back with nextStarted. Tests wait
 * for asynchronous loads with idleUntil, and several first edit server.data() under its lock so
 * the screen loads the changed feed. The private helpers at the end open a screen from a home
 * drawer pick, run a drawer item and submit a toolbar query.
 */
package com.dalvedex;

import static com.dalvedex.ListsTest.pageAnswered;
import static com.dalvedex.ListsTest.toLoadingRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalvedex.activites.ArchiveActivity;
import com.dalvedex.activites.EvenementActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.SearchActivity;
import com.dalvedex.activites.SousEvenementActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.adapters.EvenementAdapter;
import com.dalvedex.models.DalvedexObject;
import com.dalvedex.models.Evenement;
import com.dalvedex.models.News;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J11 (events), J12 (archives) and J13 (search). */
public class EventsArchiveSearchTest extends PortalTestCase {

    /**
     * Prefix of the feed paths on the server; expected titles are read from these files with
     * feedTitles, so the asserts follow the served data instead of fixed lists.
     */
    private static final String JSON = "/assets/mobile_app_v4/_json/";

    /**
     * Walks drawer, event list, event and article pager. The list must equal page 1 of the events
     * feed, and a search must narrow it to one event. In that event, the tapped last row and,
     * after a second search, the first row must each be the article the pager's NEWS list holds at
     * POSITION. The pager title is the section name with a leading space.
     */
    @Test
    public void eventsFromTheDrawerOpenAnArticleUnderItsSectionTitle() throws Exception {
        EvenementActivity events = launch(EvenementActivity.class, drawerPick(R.id.nav_left_event));
        assertEquals("Événements", events.getSupportActionBar().getTitle().toString());
        RecyclerView list = events.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        assertEquals(feedTitles(JSON + "evenements/evenements-1.json"), titles(list));
        search(events, "fespaco");
        assertEquals(List.of("FESPACO 2025"), titles(list));
        tap(list, 0);

        // The event screen is built from the very intent the tap started, so it reads exactly the
        // extras the list put there.
        SousEvenementActivity event = launch(SousEvenementActivity.class, nextStarted());
        assertEquals("FESPACO 2025", event.getSupportActionBar().getTitle().toString());
        RecyclerView articles = event.findViewById(R.id.recycler_view_news);
        idleUntil(() -> articles.getAdapter().getItemCount() > 0, 10_000);
        assertEquals(List.of("Cérémonie d'ouverture", "Compétition et palmarès"), texts(articles, R.id.header_event));
        // Titles are captured before the tap so the last shown one can be compared with the
        // article handed to the pager.
        List<String> shown = titles(articles);
        tap(articles, articles.getAdapter().getItemCount() - 1);

        Intent open = nextStarted();
        ArrayList<News> news = open.getParcelableArrayListExtra("NEWS");
        // POSITION defaults to -1, so a missing extra makes get throw instead of matching some
        // article by chance.
        assertEquals(shown.get(shown.size() - 1), news.get(open.getIntExtra("POSITION", -1)).getTitle());
        NewsContentActivity_new pager = launch(NewsContentActivity_new.class, open);
        assertEquals(" Compétition et palmarès", pager.getSupportActionBar().getTitle().toString());

        search(event, "étalon");   // the section headers are filtered out too
        tap(articles, 0);
        open = nextStarted();
        news = open.getParcelableArrayListExtra("NEWS");
        assertEquals("FESPACO 2025 : l'Étalon d'or décerné", news.get(open.getIntExtra("POSITION", -1)).getTitle());
        pager = launch(NewsContentActivity_new.class, open);
        assertEquals(" Compétition et palmarès", pager.getSupportActionBar().getTitle().toString());
    }

    /**
     * Native graphics mode lets picture drawables really be decoded. The event is opened straight
     * from its intent, and row 3 is the paid article whose picture readRotateAndTurn checks
     * through a rotation and a page turn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEventsPaidArticleShowsASubscriberItsPicturesAndTheRotatedPagerStillTurns() throws Exception {
        String picture = ArticleTest.subscriberAndPaidPicture(this, 110);
        // Built from the first object of the events feed, the same data the event list holds, so
        // the screen loads without passing through the list.
        Intent intent = new Intent().putExtra("evenement", new Evenement(get(JSON + "evenements/evenements-1.json").getJSONObject(0)));
        RecyclerView articles = launch(SousEvenementActivity.class, intent).findViewById(R.id.recycler_view_news);
        idleUntil(() -> articles.getAdapter().getItemCount() > 0, 10_000);
        tap(articles, 3);   // rows: section, article, section, the paid article 110, article
        ArticleTest.readRotateAndTurn(nextStarted(), picture);
    }

    /**
     * Moving ad 902 to index 2 of the events feed leaves another ad at row 1 and the portal's own
     * ad at row 2. The first tap must start nothing. The second must start a VIEW intent on the
     * checkout page.
     */
    @Test
    public void anAdRowOfTheEventListOpensItsLinkOrNothingButNoEvent() throws Exception {
        row("ads", 902).getJSONObject("feeds").put("evenements", 2);
        EvenementActivity events = launch(EvenementActivity.class, null);
        RecyclerView list = events.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        tap(list, 1);   // a Google ad
        assertNull(nextStarted());
        idle(500);      // not a double tap
        tap(list, 2);   // the portal's own ad
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The ad link is resolved against the server's address, so the expected Uri is built from
        // server.url().
        assertEquals(Uri.parse(server.url() + "/abonnement-checkout.html"), open.getData());
    }

    /**
     * Ad 902 and a new type -1 article 903 get single-quoted image markup. 902 goes to index 1 of
     * the archive feed and 903 is appended to the first section of event 401. In both the archive
     * and that event, the ad row must still end up with a drawable.
     */
    @Test
    public void anAdWhoseImageMarkupDiffersShowsItsPlaceholderInArchivesAndEvents() throws Exception {
        String img = "<img src='" + server.url() + "/assets/images/pub.png'>";
        // Every edit of server.data() in these tests is made while holding its lock, as here.
        synchronized (server.data()) {
            row("ads", 902).put("image", img).getJSONObject("feeds").put("archive", 1);
            server.data().getJSONArray("articles").put(new JSONObject().put("id", 903).put("type", -1).put("image", img));
            row("events", 401).getJSONArray("sections").getJSONObject(0).getJSONArray("articles").put(903);
        }
        assertAdPlaceholder(launch(ArchiveActivity.class, null).findViewById(R.id.recycler_view_news), 1);
        RecyclerView events = launch(EvenementActivity.class, null).findViewById(R.id.recycler_view_news);
        idleUntil(() -> events.getAdapter().getItemCount() > 0, 10_000);
        tap(events, 0);   // FESPACO 2025: its first section header, article 119, the ad
        // Position 2 follows from the row order above: section header at 0, article 119 at 1, ad
        // 903 appended after it at 2.
        assertAdPlaceholder(launch(SousEvenementActivity.class, nextStarted()).findViewById(R.id.recycler_view_news), 2);
    }

    /**
     * A query matching nothing is submitted while the loading row is up. Once the page has been
     * answered the list must still be empty, and clearing the query must give back exactly the
     * titles captured before the load.
     */
    @Test
    public void aSearchMatchingNoEventWhileAPageLoadsKeepsTheEvents() throws Exception {
        EvenementActivity events = launch(EvenementActivity.class, null);
        RecyclerView list = events.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        List<String> all = titles(list);
        toLoadingRow(list);
        events.onQueryTextSubmit("introuvable");   // the loading row is filtered out too
        // The adapter's isLoading tells when the pending page is over; only then is the empty
        // result checked.
        pageAnswered(((EvenementAdapter) list.getAdapter())::isLoading);
        assertEquals(0, list.getAdapter().getItemCount());
        events.onQueryTextSubmit("");
        assertEquals(all, titles(list));
    }

    /**
     * Ad 950's href holds '&'. The ad is put at index 0 of the event and archive feeds, and the
     * same ad, as an article, is appended to the first section of every event. With
     * checkActivities on, an intent nothing resolves throws. So each tap on the ad must start
     * nothing, whether it is a list ad or a section article.
     */
    @Test
    public void anAdWhoseSnippetLinkIsCutOffOpensNothing() throws Exception {
        JSONObject ad = new JSONObject().put("id", 950).put("type", -1).put("title", "Partenaire").put("media", "")
                .put("image", "<a href='https://partenaire.example/offre?id=1&src=app'><img src='{BASE}/assets/images/pub.png' width='100%'></a>");   // '&' stops the pattern
        synchronized (server.data()) {   // in the event list, the archive and, as an article, each event's first section
            // Parsing toString() yields a separate copy, so the feeds added to the ads entry stay
            // off the article entry put below.
            server.data().getJSONArray("ads").put(new JSONObject(ad.toString()).put("feeds", new JSONObject().put("evenements", 0).put("archive", 0)));
            server.data().getJSONArray("articles").put(ad);
            JSONArray events = server.data().getJSONArray("events");
            for (int i = 0; i < events.length(); i++) events.getJSONObject(i).getJSONArray("sections").getJSONObject(0).getJSONArray("articles").put(950);
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // an intent nothing handles throws
        EvenementActivity events = launch(EvenementActivity.class, null);
        RecyclerView list = events.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        // Row 0 is the ad; row 1 is then the first event.
        tap(list, 0);
        assertNull(nextStarted());
        idle(500);   // not a double tap
        tap(list, 1);
        // Both screens are launched before the loop; the loop waits for each one's rows, since
        // both load asynchronously.
        RecyclerView articles = launch(SousEvenementActivity.class, nextStarted()).findViewById(R.id.recycler_view_news);
        RecyclerView archive = launch(ArchiveActivity.class, null).findViewById(R.id.recycler_view_news);
        for (RecyclerView other : List.of(articles, archive)) {
            idleUntil(() -> other.getAdapter().getItemCount() > 0, 10_000);
            tap(other, other == articles ? 2 : 0);   // in the event: after the section title and its article
            assertNull(nextStarted());
        }
    }

    /**
     * The archive list must equal page 1 of the archive feed. Tapping its last row must hand the
     * pager the whole list, so NEWS has the feed's size, with POSITION on the tapped title. The
     * later search result is waited for instead of checked right away.
     */
    @Test
    public void archivesFromTheDrawerOpenTheTappedArticleAndSearch() throws Exception {
        ArchiveActivity archives = launch(ArchiveActivity.class, drawerPick(R.id.nav_left_archives));
        assertEquals("Archives", archives.getSupportActionBar().getTitle().toString());
        RecyclerView list = archives.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        List<String> all = feedTitles(JSON + "articles/articles-archive-1.json");
        assertEquals(all, titles(list));
        tap(list, all.size() - 1);
        Intent open = nextStarted();
        ArrayList<News> news = open.getParcelableArrayListExtra("NEWS");
        assertEquals(all.size(), news.size());
        assertEquals(all.get(all.size() - 1), news.get(open.getIntExtra("POSITION", -1)).getTitle());

        search(archives, "présidentielle");
        idleUntil(() -> list.getAdapter().getItemCount() == 1, 10_000);
        assertEquals(List.of("Archives 2015 : la présidentielle ivoirienne"), titles(list));
    }

    /**
     * Search is opened from the home toolbar menu. Its results must equal the server's search
     * endpoint for type_item 1 and query abidjan, read with feedTitles on that URL. Clicking item
     * 1 must open the article pager on the same title.
     */
    @Test
    public void searchFromTheHomeToolbarOpensTheTappedArticle() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_search);
        SearchActivity search = launch(SearchActivity.class, nextStarted());
        ListView list = search.findViewById(R.id.listview);
        search(search, "abidjan");
        idleUntil(() -> list.getAdapter().getCount() > 0, 10_000);
        List<String> found = feedTitles("/mobile/articles/recherche?type_item=1&query=abidjan");
        List<String> shown = new ArrayList<>();
        // The ListView adapter yields DalvedexObject items; their titles are collected to compare
        // with the endpoint's.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((DalvedexObject) list.getAdapter().getItem(i)).getTitle());
        assertEquals(found, shown);

        // performItemClick with a null view still calls the list's item-click listener, here with
        // position and id 1.
        list.performItemClick(null, 1, 1);
        Intent open = nextStarted();
        assertEquals(NewsContentActivity_new.class.getName(), open.getComponent().getClassName());
        ArrayList<News> news = open.getParcelableArrayListExtra("NEWS");
        assertEquals(found.get(1), news.get(open.getIntExtra("POSITION", -1)).getTitle());
    }

    /**
     * A search with no match must show text_empty and leave zero rows. A later matching search
     * must fill the list and hide the empty text again, so the empty state does not stick.
     */
    @Test
    public void anEmptyArchiveSearchShowsTheEmptyTextUntilTheNextResults() throws Exception {
        ArchiveActivity archives = launch(ArchiveActivity.class, null);
        RecyclerView list = archives.findViewById(R.id.recycler_view_news);
        View empty = archives.findViewById(R.id.text_empty);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        search(archives, "introuvable");
        idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(0, list.getAdapter().getItemCount());

        search(archives, "cotonou");
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        assertEquals(List.of("Archives 2016 : le sommet de Cotonou"), titles(list));
        assertNotEquals(View.VISIBLE, empty.getVisibility());
    }

    /**
     * Two archive queries, a search query and a type change are issued while server.data() is
     * locked, so all are pending together. Only the last archive query and the video search may
     * show afterwards. The second wait ends early only if a stale answer adds rows; otherwise its
     * 1 s runs out and the asserts confirm no older result got in.
     */
    @Test
    public void aSearchOrKindChangedWhileTheLastIsPendingShowsOnlyTheNewResults() throws Exception {
        ArchiveActivity archives = launch(ArchiveActivity.class, null);
        RecyclerView list = archives.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        SearchActivity search = launch(SearchActivity.class, null);
        ListView results = search.findViewById(R.id.listview);
        synchronized (server.data()) {   // the stand-in answers none of these until the last is asked
            search(archives, "présidentielle");
            search(archives, "cotonou");
            search(search, "fespaco");
            ((Spinner) search.findViewById(R.id.spinner)).setSelection(1);   // Video
            // Gives the spinner's selection time to reach its listener before the lock is
            // released.
            idle(100);
        }
        // Spinner position 1 means type_item 2, so the expected results come from that endpoint.
        List<String> videos = feedTitles("/mobile/articles/recherche?type_item=2&query=fespaco");
        idleUntil(() -> results.getAdapter().getCount() >= videos.size() && list.getAdapter().getItemCount() > 0, 10_000);
        idleUntil(() -> results.getAdapter().getCount() > videos.size() || list.getAdapter().getItemCount() > 1, 1_000);
        assertEquals(List.of("Archives 2016 : le sommet de Cotonou"), titles(list));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) shown.add(((DalvedexObject) results.getAdapter().getItem(i)).getTitle());
        assertEquals(videos, shown);
    }

    /**
     * After a restart the server answers the saved token's archive search with 401. That must
     * clear the current user and toast the forced sign-out message.
     */
    @Test
    public void anArchiveSearchAnswered401LogsTheSignedInUserOut() throws Exception {
        signIn("awa.kone@example.com", "secret123");
        restartPortal();   // the stand-in no longer knows the token: 401
        search(launch(ArchiveActivity.class, null), "cotonou");
        idleUntil(() -> DalvedexApplication.currentUser() == null, 10_000);
        assertNull(DalvedexApplication.currentUser());
        assertEquals("Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté.",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * One case per spinner position (article, video, music); each case's first result must open
     * its own screen. An article goes to the pager with a one-item NEWS list at POSITION 0 and
     * still shows layout_subscribe. A video or music item travels as the VIDEO or MUSIC extra.
     */
    @Test
    public void eachSearchTypeOpensItsScreenAndAPaidArticleStaysPaid() throws Exception {
        SearchActivity search = launch(SearchActivity.class, null);
        ListView list = search.findViewById(R.id.listview);
        Spinner type = search.findViewById(R.id.spinner);
        Object[][] cases = {{0, "cacao", NewsContentActivity_new.class}, {1, "fespaco", VideoActivity1.class},
                {2, "makossa", MusicActivity1.class}};
        for (Object[] c : cases) {
            type.setSelection((int) c[0]);
            // Lets the type change settle so the search that follows uses the new type.
            idle(100);
            search(search, (String) c[1]);
            idleUntil(() -> list.getAdapter().getCount() > 0, 10_000);
            String title = ((DalvedexObject) list.getAdapter().getItem(0)).getTitle();
            list.performItemClick(null, 0, 0);
            Intent open = nextStarted();
            assertEquals(((Class<?>) c[2]).getName(), open.getComponent().getClassName());
            if (c[2] == NewsContentActivity_new.class) {
                ArrayList<News> news = open.getParcelableArrayListExtra("NEWS");
                assertEquals(title, news.get(0).getTitle());
                assertEquals(0, open.getIntExtra("POSITION", -1));
                NewsContentActivity_new pager = launch(NewsContentActivity_new.class, open);
                assertEquals(View.VISIBLE, pager.findViewById(R.id.layout_subscribe).getVisibility());
            } else {
                String extra = c[2] == VideoActivity1.class ? "VIDEO" : "MUSIC";
                assertEquals(title, ((DalvedexObject) open.getParcelableExtra(extra)).getTitle());
            }
        }
    }

    /**
     * Home starts the events screen for a result. A drawer pick there sets a result, which
     * receiveResult delivers back to home. Home must then start the archive screen, again for a
     * result.
     */
    @Test
    public void aDrawerPickOnTheEventsScreenIsReplayedOnHome() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        pick(home, R.id.nav_left_event);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EvenementActivity.class.getName(), started.intent.getComponent().getClassName());

        EvenementActivity events = launch(EvenementActivity.class, started.intent);
        pick(events, R.id.nav_left_archives);
        shadowOf(home).receiveResult(started.intent, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
        assertEquals(ArchiveActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Waits for a row past the ad's position and scrolls it into view so the layout manager binds
     * a view there. That view, an ImageView, must hold a drawable.
     */
    private static void assertAdPlaceholder(RecyclerView list, int ad) throws InterruptedException {
        idleUntil(() -> list.getAdapter().getItemCount() > ad, 10_000);
        list.scrollToPosition(ad);
        idle(100);
        assertNotNull(((ImageView) list.getLayoutManager().findViewByPosition(ad)).getDrawable());
    }

    /** Opens home, picks the drawer entry and returns the screen it started, asserting it answers home. */
    private static Intent drawerPick(int item) {
        // Each call builds a new home screen, so tests start from a fresh drawer.
        TestActivity home = launch(TestActivity.class, null);
        pick(home, item);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Request code 1 is what home uses when it starts a drawer screen.
        assertEquals(1, started.requestCode);
        // The same start also sits in the plain started-activity queue; draining it keeps the
        // test's next nextStarted for what the new screen starts.
        nextStarted();
        return started.intent;
    }

    /**
     * Runs the drawer menu's action for the item as a tap would, without opening the drawer.
     */
    private static void pick(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(item, 0);
    }

    /** Types the query in the toolbar's search field and submits it. */
    private static void search(Activity activity, String query) {
        // Idles first so the toolbar menu exists; expanding the action view makes the SearchView
        // usable, and submitting with true fires onQueryTextSubmit.
        idle(100);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar1)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // Lets the filter or the search request get under way before the caller checks anything.
        idle(100);
    }
}
