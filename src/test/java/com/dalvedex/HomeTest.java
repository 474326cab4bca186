/*
 * Checks the home screen under Robolectric. The three tabs must list the first pages of their
 * feeds, and the banner must open the online event. The first-launch dialog must stop once
 * accepted, and a failed load must offer a retry. Refreshes must reuse the app's Volley queue,
 * load-more and linkless ads must behave, and leaving or rotating the screen mid-load must break
 * nothing. addLinklessAd, pages and loadsMoreAndOpensOnlyArticles are package-visible so other
 * list tests reuse them.
 */
package com.dalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dalvedex.activites.SousEvenementActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.fragments.HomeFragment;
import com.dalvedex.fragments.HomeNewsFragment;
import com.dalvedex.models.Evenement;
import com.dalvedex.portal.PortalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** J3: the home screen. */
public class HomeTest extends PortalTestCase {

    /**
     * Folder of the article feeds; each tab's feed file name, with its page suffix, is appended to
     * it.
     */
    private static final String FEEDS = "/assets/mobile_app_v4/_json/articles/";

    /**
     * Tab i must list page 1 of feeds[i]. The banner must be visible and titled with the first
     * online event, and tapping it must start the event screen with that event as its extra.
     */
    @Test
    public void homeTabsListTheFeedsAndTheOnlineEventOpensItsArticles() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        ViewPager tabs = home.findViewById(R.id.viewpager);
        String[] feeds = {"articles-une-ci-1.json", "articles-une-afrique-1.json", "articles-pays0-1.json"};
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentItem(tab, false);
            // The lambda needs an effectively final copy of the loop index.
            int position = tab;
            idleUntil(() -> homeList(home, position) != null && homeList(home, position).getAdapter().getItemCount() > 0, 10_000);
            assertEquals(feedTitles(FEEDS + feeds[tab]), titles(homeList(home, tab)));
        }

        View banner = home.findViewById(R.id.event_online);
        assertEquals(View.VISIBLE, banner.getVisibility());
        String online = ((TextView) home.findViewById(R.id.EventTitle)).getText().toString();
        assertEquals(feedTitles("/assets/mobile_app_v4/_json/evenements/evenements-online-1.json").get(0), online);
        home.findViewById(R.id.btn_event).performClick();
        Intent event = nextStarted();
        assertEquals(SousEvenementActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(online, ((Evenement) event.getParcelableExtra("evenement")).getTitle());
    }

    /**
     * Cancelling does not count as accepting, so the dialog shows again on the next launch; after
     * the positive button it must not show on a third launch. ShadowDialog.reset clears the latest
     * dialog so each launch is judged on its own.
     */
    @Test
    public void gdprDialogShowsUntilAccepted() {
        launch(TestActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        ShadowDialog.reset();

        launch(TestActivity.class, null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        ShadowDialog.reset();

        launch(TestActivity.class, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Closing the server makes the first load fail and show error_refresh. A new server on the
     * same port lets retry reload page 1, which must also hide the retry view.
     */
    @Test
    public void aFailedLoadShowsRetryWhichReloads() throws Exception {
        int port = server.port();
        server.close();
        TestActivity home = launch(TestActivity.class, null);
        View retry = home.findViewById(R.id.error_refresh);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Reuses the old port so the app's requests reach the new server unchanged.
        server = new com.dalvedex.portal.PortalServer(port);
        server.start();
        retry.performClick();
        idleUntil(() -> homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        assertEquals(feedTitles(FEEDS + "articles-une-ci-1.json"), titles(homeList(home, 0)));
        assertEquals(View.GONE, retry.getVisibility());
    }

    /**
     * Counts live NetworkDispatcher threads after the first load, then runs three refreshes. Each
     * started Volley RequestQueue brings its own dispatcher threads, so an unchanged count shows
     * the refreshes made no new queue.
     */
    @Test
    public void reloadsGoThroughTheAppsOneRequestQueue() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        idleUntil(() -> homeList(home, 0) != null && homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        // Taken after page 1 has loaded, so the app's queue is already running when counted.
        long dispatchers = dispatchers();
        HomeNewsFragment une = (HomeNewsFragment) ((HomeFragment.TabFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.containerView)).getmAdapter().getFragment(0);
        for (int i = 0; i < 3; i++) {
            une.refresh();   // what a pull runs
            idleUntil(() -> homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        }
        assertEquals(feedTitles(FEEDS + "articles-une-ci-1.json"), titles(homeList(home, 0)));
        assertEquals(dispatchers, dispatchers());
    }

    /** The live network threads of all Volley queues. */
    private static long dispatchers() {
        // getAllStackTraces covers every live thread; only Volley's network dispatchers are
        // counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /**
     * With a linkless ad first in all three tab feeds, each tab is checked against its pages 1 to
     * 4 by the shared load-more helper.
     */
    @Test
    public void eachHomeTabLoadsItsNextPagesAndALinklessAdOrTheLoadingRowOpensNothing() throws Exception {
        addLinklessAd(server, "une-ci", "une-afrique", "pays");
        TestActivity home = launch(TestActivity.class, null);
        ViewPager tabs = home.findViewById(R.id.viewpager);
        String[] feeds = {"articles-une-ci-", "articles-une-afrique-", "articles-pays0-"};
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentItem(tab, false);
            int position = tab;
            idleUntil(() -> homeList(home, position) != null && homeList(home, position).getAdapter().getItemCount() > 0, 10_000);
            loadsMoreAndOpensOnlyArticles(homeList(home, tab), pages(this, FEEDS + feeds[tab]));
        }
    }

    /**
     * The Mon Pays tab is brought to its loading row, so its page is asked for 2 s later. Une is
     * then refreshed against a socket that never replies, and the screen is destroyed. Both the
     * delayed page and the failing refresh land on a destroyed screen; the test needs them to
     * crash nothing, and retry showing on Une proves the failure was handled.
     */
    @Test
    public void leavingTheHomeScreenWhileItLoadsCrashesNothing() throws Exception {
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity home = screen.get();
        ViewPager tabs = home.findViewById(R.id.viewpager);
        tabs.setCurrentItem(2, false);
        idleUntil(() -> homeList(home, 2) != null && homeList(home, 2).getAdapter().getItemCount() > 0, 10_000);
        RecyclerView pays = homeList(home, 2);
        pays.scrollToPosition(pays.getAdapter().getItemCount() - 1);
        idle(100);
        assertEquals(0, pays.getAdapter().getItemViewType(pays.getAdapter().getItemCount() - 1));   // loading row: its page is asked for 2 s later
        tabs.setCurrentItem(1, false);   // Côte d'ivoire and Mon Pays both stand beside it
        HomeNewsFragment une = une(home);
        View retry = une.getView().findViewById(R.id.error_refresh);
        // Port 0 picks a free port; with a backlog of 10 connections queue without being accepted,
        // so requests hang until the socket closes when the try ends.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            // BASE_ASSETS_URL is static, so every request from here on goes to the silent port.
            DalvedexApplication.BASE_ASSETS_URL = "http://127.0.0.1:" + silent.getLocalPort();
            une.refresh();   // what a pull runs; it fails once the screen is gone
            screen.pause().stop().destroy();
        }
        idle(2100);   // past the 2 s: Mon Pays asks for its page
        idleUntil(() -> retry.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, retry.getVisibility());
    }

    /**
     * After configurationChange rotates home in place, a refresh reloads page 1. Scrolling to the
     * end must show the loading row again, proving load-more still listens after the turn.
     */
    @Test
    public void aHomeTabStillLoadsMoreOnceTheScreenTurns() throws Exception {
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity home = screen.get();
        idleUntil(() -> homeList(home, 0) != null && homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(home.getResources().getConfiguration());   // the home screen turns without being made again
        idle(7000);   // what load-more started before is over
        HomeNewsFragment une = une(home);
        une.refresh();   // what a pull runs: page 1 again
        View progress = une.getView().findViewById(R.id.progressBar);
        // The progress bar going GONE marks page 1 of the refresh as loaded.
        idleUntil(() -> progress.getVisibility() == View.GONE, 10_000);
        RecyclerView list = homeList(home, 0);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(100);
        assertEquals(0, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));   // the loading row
    }

    /**
     * Tab 0 of home's pager, fetched through the TabFragment's adapter.
     */
    private static HomeNewsFragment une(TestActivity home) {
        return (HomeNewsFragment) ((HomeFragment.TabFragment) home.getSupportFragmentManager().findFragmentById(R.id.containerView))
                .getmAdapter().getFragment(0);
    }

    /** Puts an ad with no media and no link first in each feed named. */
    static void addLinklessAd(PortalServer server, String... feeds) throws Exception {
        // Maps each named feed to index 0, so the ad comes first in each.
        JSONObject at = new JSONObject();
        for (String feed : feeds) at.put(feed, 0);
        synchronized (server.data()) {
            server.data().getJSONArray("ads").put(new JSONObject().put("id", 903).put("type", -1).put("title", "Publicité")
                    .put("media", "").put("image", "<img src='" + server.url() + "/assets/images/pub.png'>").put("feeds", at));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // an intent nothing handles throws
    }

    /** The titles of pages 1 to 4 of a feed (prefix: its path up to the page number). */
    static List<String> pages(PortalTestCase test, String prefix) throws Exception {
        // Titles are concatenated in page order, the order in which load-more appends them.
        List<String> titles = new ArrayList<>();
        for (int page = 1; page <= 4; page++) titles.addAll(test.feedTitles(prefix + page + ".json"));
        return titles;
    }

    /**
     * Taps the linkless ad first in the list, then the loading row that scrolling to the end shows: neither opens
     * anything. Pulls to refresh before the next page comes, then scrolls on until the list holds the articles
     * expected, and no more.
     */
    static void loadsMoreAndOpensOnlyArticles(RecyclerView list, List<String> expected) throws Exception {
        tap(list, 0);
        assertNull(nextStarted());
        idle(500);   // not a double tap
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(100);
        // After scrolling to the end, the last row is the loading row, type 0.
        int loadingRow = list.getAdapter().getItemCount() - 1;
        assertEquals(0, list.getAdapter().getItemViewType(loadingRow));
        tap(list, loadingRow);
        assertNull(nextStarted());
        // The parent of the list is the view the pull is done on.
        pull((View) list.getParent());   // before the next page came: page 1 again, and load-more starts again
        list.scrollToPosition(0);   // the user scrolls up, then down again
        idle(100);
        // Each check scrolls to the end again so load-more keeps asking. The wait ends once the
        // last row is no loading row and the titles equal expected, meaning every page has come.
        idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) != 0 && expected.equals(titles(list));
        }, 20_000);
        // Waits past one more load-more delay and asserts again, so a page fetched after the last
        // would show as extra titles.
        idle(2100);
        assertEquals(expected, titles(list));
    }
}
