/*
 * Tests the video and music screens and the home Média tabs against the portal server that
 * PortalTestCase starts for each test. Expected titles are read from the same JSON feeds the app
 * loads, so the assertions follow whatever the server's data holds. Lists are read by binding
 * every adapter row, and pager pages are found by searching the fragment tree. Started intents
 * come off a queue through nextStarted, so each test must take them in the order the app starts
 * them.
 */
package com.dalvedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvedex.activites.MusicActivity;
import com.dalvedex.activites.MusicActivity1;
import com.dalvedex.activites.SearchActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.activites.VideoActivity;
import com.dalvedex.activites.VideoActivity1;
import com.dalvedex.fragments.HomeMusicFragment;
import com.dalvedex.fragments.HomeVideoFragment;
import com.dalvedex.fragments.MusicDownloadFragment;
import com.dalvedex.fragments.MusicMusicFragment;
import com.dalvedex.fragments.VideoVideoFragment;
import com.dalvedex.fragments.VideoVueFragment;
import com.dalvedex.models.DalvedexObject;
import com.dalvedex.portal.PortalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** J14 (videos) and J15 (music), also in the home screens' Média tabs. */
public class MediaTest extends PortalTestCase {

    /**
     * Prefix of the feed files on the server; the paging test appends a name such as
     * "videos/video_all-" and then the page number plus ".json".
     */
    private static final String FEEDS = "/assets/mobile_app_v4/_json/";

    /**
     * Covers the drawer item that starts VideoActivity, the second tab's video_plus_vue feed, the
     * search action, and a tap on a list row that opens the player.
     */
    @Test
    public void videosFromTheDrawerListPlayShareCountDownloadAndSearch() throws Exception {
        VideoActivity videos = launch(VideoActivity.class, fromDrawer(R.id.nav_left_videos, VideoActivity.class));
        RecyclerView all = list(videos, VideoVideoFragment.class, R.id.recycler_view_news);
        List<String> page1 = feedTitles(FEEDS + "videos/video_all-1.json");
        // The feed's first item is shown in the title view above the list, so the list starts at
        // the second item; for feed titles [A, B, C] the title reads A and the list [B, C].
        assertEquals(page1.get(0), ((TextView) videos.findViewById(R.id.title)).getText().toString());
        // titles() skips rows that have no info_text view, so the ad row is missing from this
        // list.
        assertEquals(page1.subList(1, page1.size()), titles(all));
        ((TabLayout) videos.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals(feedTitles(FEEDS + "videos/video_plus_vue-1.json"), titles(list(videos, VideoVueFragment.class, R.id.recycler_view_video)));

        shadowOf(videos).clickMenuItem(R.id.action_search);
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Search is started with TYPE 2 on this screen.
        assertEquals(2, search.getIntExtra("TYPE", 0));

        // Adapter row 0 is page1[1], row 1 is the ad, and row 2 is page1[2], which is why the
        // title is checked against page1.get(2).
        tap(all, 2);   // the row after the ad
        Intent play = nextStarted();
        assertEquals(VideoActivity1.class.getName(), play.getComponent().getClassName());
        DalvedexObject video = play.getParcelableExtra("VIDEO");
        assertEquals(page1.get(2), video.getTitle());
        // row() returns the server's live object, so the player's change to its view count can be
        // seen here.
        playShareCountDownload(VideoActivity1.class, play, row("videos", video.getId()), ".mp4");
    }

    @Test
    public void musicFromTheDrawerListsPlaysAndDownloads() throws Exception {
        MusicActivity music = launch(MusicActivity.class, fromDrawer(R.id.nav_left_musics, MusicActivity.class));
        RecyclerView all = list(music, MusicMusicFragment.class, R.id.recyclerview_view_music);
        List<String> page1 = feedTitles(FEEDS + "musics/music_all-1.json");
        assertEquals(page1.get(0), ((TextView) music.findViewById(R.id.title)).getText().toString());
        assertEquals(page1.subList(1, page1.size()), titles(all));
        ((TabLayout) music.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(feedTitles(FEEDS + "musics/music_download-1.json"), titles(list(music, MusicDownloadFragment.class, R.id.recycler_view_news)));

        // The rows are laid out as on the video screen, so row 2 holds page1[2].
        tap(all, 2);   // the row after the house ad
        Intent play = nextStarted();
        assertEquals(MusicActivity1.class.getName(), play.getComponent().getClassName());
        DalvedexObject track = play.getParcelableExtra("MUSIC");
        assertEquals(page1.get(2), track.getTitle());
        playShareCountDownload(MusicActivity1.class, play, row("musics", track.getId()), ".mp3");
    }

    /**
     * Runs the same paging checks on the two dedicated screens and on the two home Média pages.
     */
    @Test
    public void scrollingLoadsTheNextPageThenStopsAtTheEndAndAPullWhileItLoadsStartsAgain() throws Exception {
        // Each case holds the host activity, the page fragment type, the list id and the feed
        // prefix.
        Object[][] cases = {{VideoActivity.class, VideoVideoFragment.class, R.id.recycler_view_news, "videos/video_all-"},
                {MusicActivity.class, MusicMusicFragment.class, R.id.recyclerview_view_music, "musics/music_all-"},
                {TestActivity.class, HomeVideoFragment.class, R.id.recycler_view_news, "videos/video_all-"},
                {TestActivity.class, HomeMusicFragment.class, R.id.recycler_view_news, "musics/music_all-"}};
        for (Object[] c : cases) {
            // TestActivity hosts must have Média opened first; the casts are unchecked because
            // cases is an Object array.
            @SuppressWarnings("unchecked")
            AppCompatActivity host = c[0] == TestActivity.class ? media(launch(TestActivity.class, null)) : launch((Class<AppCompatActivity>) c[0], null);
            @SuppressWarnings("unchecked")
            RecyclerView all = list(host, (Class<? extends Fragment>) c[1], (int) c[2]);
            List<String> expected = feedTitles(FEEDS + c[3] + "1.json");
            // Only the dedicated screens move the first item into the title view; the home pages
            // list it as a row.
            if (!(host instanceof TestActivity)) expected.remove(0);   // the top item, shown above the list
            // get() counts every raw item, ads included, so page1 is the number of rows before the
            // loading row; for example, a 10-item feed on VideoActivity gives 9 rows, with the
            // loading row at position 9.
            int page1 = get(FEEDS + c[3] + "1.json").length() - (host instanceof TestActivity ? 0 : 1);
            idleUntil(() -> all.getAdapter().getItemCount() == page1 + 1, 1_000);
            assertEquals(page1 + 1, all.getAdapter().getItemCount());   // the loading row: so short a list loads more at once
            // Position page1 is the loading row.
            tap(all, page1);   // opens nothing
            assertNull(nextStarted());
            // Scrolling back to the top keeps load-more from firing while the pull runs.
            all.scrollToPosition(0);
            pull(page(host, (Class<?>) c[1]));   // before the next page came
            // After the pull, the list again holds page 1 only, since the page-2 request had not
            // answered yet.
            assertEquals(expected, titles(all));

            expected.addAll(feedTitles(FEEDS + c[3] + "2.json"));
            // Showing the last page-1 row starts load-more; the wait allows up to 10 s for page 2
            // to be appended.
            all.scrollToPosition(page1 - 1);
            idleUntil(() -> titles(all).equals(expected), 10_000);
            assertEquals(expected, titles(all));
            // Page 2's raw length is added with no loading row, so every one of its items is
            // shown, ads included.
            assertEquals(page1 + get(FEEDS + c[3] + "2.json").length(), all.getAdapter().getItemCount());

            int rows = all.getAdapter().getItemCount();
            all.scrollToPosition(rows - 1);
            // Three seconds give load-more time to fire again if it were going to.
            idle(3000);
            assertEquals(rows, all.getAdapter().getItemCount());   // no loading row left behind
            assertEquals(expected, titles(all));
        }
    }

    /**
     * The server is closed before either screen starts, so every tab's first load fails; a new
     * server on the same port then answers the retry taps.
     */
    @Test
    public void aFailedLoadShowsRetryOnEveryTabWhichReloads() throws Exception {
        // The port is kept because startPortal fixed the app's URLs to it.
        int port = server.port();
        server.close();
        VideoActivity videos = launch(VideoActivity.class, null);
        MusicActivity music = launch(MusicActivity.class, null);
        Object[][] tabs = {{videos, VideoVideoFragment.class, R.id.recycler_view_news, "videos/video_all-1.json"},
                {videos, VideoVueFragment.class, R.id.recycler_view_video, "videos/video_plus_vue-1.json"},
                {music, MusicMusicFragment.class, R.id.recyclerview_view_music, "musics/music_all-1.json"},
                {music, MusicDownloadFragment.class, R.id.recycler_view_news, "musics/music_download-1.json"}};
        for (Object[] t : tabs) {
            View retry = page((AppCompatActivity) t[0], (Class<?>) t[1]).findViewById(R.id.error_refresh);
            // Each tab's retry view is polled separately because the failed loads end on their own
            // timing.
            idleUntil(() -> retry.getVisibility() == View.VISIBLE, 10_000);
            assertEquals(View.VISIBLE, retry.getVisibility());
        }

        server = new PortalServer(port);
        server.start();
        for (Object[] t : tabs) {
            View page = page((AppCompatActivity) t[0], (Class<?>) t[1]);
            page.findViewById(R.id.error_refresh).performClick();
            RecyclerView list = page.findViewById((int) t[2]);
            idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
            List<String> feed = feedTitles(FEEDS + t[3]);
            // The _all feeds give their first item to the title view; the other feeds are listed
            // in full.
            assertEquals(t[3].toString().contains("_all") ? feed.subList(1, feed.size()) : feed, titles(list));
            // A successful reload hides the retry view again.
            assertEquals(View.GONE, page.findViewById(R.id.error_refresh).getVisibility());
        }
    }

    /**
     * Adds an ad with type -1 and an empty media link to the server's data, then taps it in all
     * six lists.
     */
    @Test
    public void anAdTapWithNoLinkOpensNothingInEveryList() throws Exception {
        // The data is changed while holding its monitor, as the other helpers that touch it do.
        synchronized (server.data()) {
            server.data().getJSONArray("ads").put(new JSONObject().put("id", 903).put("type", -1).put("title", "Publicité").put("media", "")
                    .put("image", "<img src='" + server.url() + "/assets/images/pub.png' width='100%'>")
                    .put("feeds", new JSONObject().put("video_all", 1).put("video_plus_vue", 1).put("music_all", 1).put("music_download", 1)));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // starting an intent that nothing handles throws
        VideoActivity videos = launch(VideoActivity.class, null);
        MusicActivity music = launch(MusicActivity.class, null);
        TestActivity home = media(launch(TestActivity.class, null));
        // The last value of each entry is the ad's row; it is 0 on the two _all lists, which show
        // one row fewer because their first item sits in the title view.
        Object[][] ads = {{videos, VideoVideoFragment.class, R.id.recycler_view_news, 0}, {videos, VideoVueFragment.class, R.id.recycler_view_video, 1},
                {music, MusicMusicFragment.class, R.id.recyclerview_view_music, 0}, {music, MusicDownloadFragment.class, R.id.recycler_view_news, 1},
                {home, HomeVideoFragment.class, R.id.recycler_view_news, 1}, {home, HomeMusicFragment.class, R.id.recycler_view_news, 1}};
        for (Object[] ad : ads) {
            @SuppressWarnings("unchecked")
            RecyclerView list = list((AppCompatActivity) ad[0], (Class<? extends Fragment>) ad[1], (int) ad[2]);
            tap(list, (int) ad[3]);
            // With checkActivities on, an unhandled intent would throw, so a null here means
            // nothing was started at all.
            assertNull(nextStarted());
        }
    }

    /**
     * Pulls on both home Média pages fail with the server down; after a restart, both retries are
     * tapped and the activity is destroyed before they are answered.
     */
    @Test
    public void homeMediaLoadErrorsShowRetryInMainActivityAndOnceItIsLeft() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        media(main.get());
        View[] retry = new View[2];
        List<Class<? extends Fragment>> tabs = List.of(HomeVideoFragment.class, HomeMusicFragment.class);
        // Both lists must show rows first, so that the later pulls, not the first loads, are what
        // fail.
        for (Class<? extends Fragment> tab : tabs) list(main.get(), tab, R.id.recycler_view_news);
        server.close();
        for (int i = 0; i < tabs.size(); i++) {
            pull(page(main.get(), tabs.get(i)));   // fails
            retry[i] = page(main.get(), tabs.get(i)).findViewById(R.id.error_refresh);
            assertEquals(View.VISIBLE, retry[i].getVisibility());
        }
        // Same port, so the app's URLs still reach the new server.
        restartPortal();
        synchronized (server.data()) {   // the stand-in answers no retry: it closes once the screen is left
            for (View r : retry) r.performClick();
            main.pause().stop().destroy();
            server.close();
        }
        // The retries end in failure after the screen is gone, and both retry views are shown
        // again.
        idleUntil(() -> retry[0].getVisibility() == View.VISIBLE && retry[1].getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, retry[0].getVisibility());
        assertEquals(View.VISIBLE, retry[1].getVisibility());
    }

    /**
     * Destroys the home activity between the load-more row appearing and its request, and expects
     * page 2 to be appended anyway.
     */
    @Test
    public void leavingTheHomeVideosWhileLoadMoreWaitsStillLoadsThePage() throws Exception {
        ActivityController<TestActivity> home = Robolectric.buildActivity(TestActivity.class).setup();
        RecyclerView videos = list(media(home.get()), HomeVideoFragment.class, R.id.recycler_view_news);
        List<String> expected = feedTitles(FEEDS + "videos/video_all-1.json");
        expected.addAll(feedTitles(FEEDS + "videos/video_all-2.json"));
        // Showing the last row makes the adapter add its loading row; idle(100) lets that happen.
        videos.scrollToPosition(videos.getAdapter().getItemCount() - 1);
        idle(100);
        home.pause().stop().destroy();   // load-more asks for the page 2 s after showing its loading row
        // 2100 ms covers the 2 s delay plus the posting of the request.
        idle(2100);
        // Home pages drop no title item, so the expected list is all of page 1 followed by all of
        // page 2.
        idleUntil(() -> titles(videos).equals(expected), 10_000);
        assertEquals(expected, titles(videos));
    }

    /** Taps the drawer item on the home screen and returns the screen it starts. */
    private static Intent fromDrawer(int item, Class<?> screen) {
        // A fresh home screen is built on each call.
        TestActivity home = launch(TestActivity.class, null);
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(item, 0);
        // The drawer action must start exactly the requested screen.
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the player: it counts the view on the stand-in, shares the link and downloads the media into Download/. */
    private void playShareCountDownload(Class<? extends AppCompatActivity> player, Intent play, JSONObject row, String ext) throws Exception {
        // The count is read before the player starts, since starting the player is what adds the
        // view.
        int vues = vues(row);
        AppCompatActivity screen = launch(player, play);
        // The player must raise the server's count by exactly one within 10 s.
        idleUntil(() -> vues(row) == vues + 1, 10_000);
        assertEquals(vues + 1, vues(row));

        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = nextStarted();
        // The share button starts a chooser; the link sits as text in the intent it wraps.
        assertEquals(row.getString("link"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.btn_download).performClick();
        // The file name is the row's title plus ext, so a title "X" with ".mp3" gives
        // Download/X.mp3 under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + row.getString("title") + ext);
        idleUntil(file::exists, 10_000);
        // The file must be byte for byte what the server serves at the row's media URL.
        try (InputStream in = new URL(row.getString("media")).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Reads while holding the data's monitor; a row with no vues counts as 0.
     */
    private int vues(JSONObject row) {
        synchronized (server.data()) {
            return row.optInt("vues");
        }
    }

    /** The view of the activity's pager page of the given type, once created. */
    private static View page(AppCompatActivity activity, Class<?> type) {
        // The search starts at the activity's top-level fragments.
        return page(activity.getSupportFragmentManager(), type);
    }

    /**
     * Depth first: a matching fragment whose view is not created yet is passed over, but its child
     * fragments are still searched; returns null when nothing matches, which callers poll with
     * idleUntil.
     */
    private static View page(FragmentManager fragments, Class<?> type) {
        for (Fragment f : fragments.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView();
            View nested = page(f.getChildFragmentManager(), type);
            if (nested != null) return nested;
        }
        return null;
    }

    /** Opens Média from the host's drawer and shows its music tab, so that its video and music pages are built. */
    private static <T extends AppCompatActivity> T media(T host) {
        ((NavigationView) host.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_left_top, 0);
        // The pause lets the drawer's fragment change commit before its pager is looked up.
        idle(100);
        ((ViewPager) host.getSupportFragmentManager().findFragmentById(R.id.containerView).getView().findViewById(R.id.viewpager)).setCurrentItem(2, false);
        // Returns the host so the call can wrap launch().
        return host;
    }

    /** Runs what a pull on the page's list runs, and waits until the load it starts ends. */
    /** A page's list once it shows rows. */
    private static RecyclerView list(AppCompatActivity activity, Class<? extends Fragment> type, int id) throws InterruptedException {
        // The page must exist and its list must hold at least one row; page() is looked up again
        // on each poll because the pager builds pages lazily.
        idleUntil(() -> page(activity, type) != null
                && ((RecyclerView) page(activity, type).findViewById(id)).getAdapter().getItemCount() > 0, 10_000);
        return page(activity, type).findViewById(id);
    }
}
