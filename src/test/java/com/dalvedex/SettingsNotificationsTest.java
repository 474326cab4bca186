/*
 * Robolectric tests that drive the settings screen, the new-article and reminder notifications,
 * the notifications list, the about screen and MainActivity against the portal server held in
 * `server`. Each test launches a screen, follows the intent it started through nextStarted, and
 * waits with idleUntil until a list's titles equal those that feedTitles reads from the server's
 * JSON files. Several tests first edit server.data() under its lock or commit the
 * setting_notification, setting_pays and setting_theme preferences, then send back a settings
 * result so the screen reloads. Services are built directly with Robolectric, and what they post
 * or schedule is read from the shadow NotificationManager and AlarmManager.
 */
package com.dalvedex;

import static com.dalvedex.HomeTest.addLinklessAd;
import static com.dalvedex.HomeTest.loadsMoreAndOpensOnlyArticles;
import static com.dalvedex.HomeTest.pages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvedex.activites.AboutActivity;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.NotificationActivity;
import com.dalvedex.activites.SettingActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.fragments.HomeCommuniqueFragment;
import com.dalvedex.fragments.HomePaysFragment;
import com.dalvedex.fragments.HomeThemeFragment;
import com.dalvedex.fragments.ThemeFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** J21 settings, J22 new-article notification, J23 notifications screen, J24 about, J25 MainActivity. */
public class SettingsNotificationsTest extends PortalTestCase {

    /**
     * Prefix of every feed file on the server; each test joins it with a feed's relative path
     * before passing it to feedTitles.
     */
    private static final String JSON = "/assets/mobile_app_v4/_json/";
    /**
     * Robolectric shadows these system services, so the notifications and alarms the app creates
     * are recorded here, and tests read them back instead of reaching a real device.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Test
    public void settingsAreSavedAndMonPaysReloadsWithTheNewCountry() throws Exception {
        // Page 2 of the home pager is the Mon pays list; the test waits for its first load so the
        // later reload shows up as a change of titles.
        TestActivity home = launch(TestActivity.class, null);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idleUntil(() -> homeList(home, 2) != null && homeList(home, 2).getAdapter().getItemCount() > 0, 10_000);
        shadowOf(home).clickMenuItem(R.id.action_parametres);
        // The same intent is handed back to receiveResult below, so home takes the result as the
        // answer to its own settings request.
        Intent open = nextStarted();
        SettingActivity settings = launch(SettingActivity.class, open);
        // Preference 0 opens no dialog, so entry -1 skips the dialog step in tap.
        tap(settings, 0, -1);  // notifications off
        tap(settings, 1, 2);   // Sénégal
        tap(settings, 2, 3);   // Sport
        settings.finish();
        // The reload below must follow even a RESULT_CANCELED result, because the settings screen
        // only finishes and sets no result.
        shadowOf(home).receiveResult(open, Activity.RESULT_CANCELED, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default passed is true, so this passes only if false was really written.
        assertEquals(false, prefs.getBoolean("setting_notification", true));
        assertEquals("2", prefs.getString("setting_pays", null));
        // Theme entry 3 is stored as "5", so stored values are ids and not list positions, while
        // country entry 2 is stored as "2".
        assertEquals("5", prefs.getString("setting_theme", null));
        List<String> pays2 = feedTitles(JSON + "articles/articles-pays2-1.json");
        idleUntil(() -> pays2.equals(titles(homeList(home, 2))), 10_000);
        assertEquals(pays2, titles(homeList(home, 2)));
    }

    @Test
    public void theSplashAlarmNotifiesTheNewestArticleAndItsTapOpensIt() throws Exception {
        // Launching the splash schedules the alarm; sending its PendingIntent runs the receiver,
        // which must start BackgroundService, as the next lines check.
        launch(SplashScreenActivity.class, null);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle(100);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        // Running the service from the intent the receiver built covers the whole
        // alarm-to-notification path.
        Notification shown = notified(service).get(0);
        // The first title of the notification feed is taken as the newest article, the one the
        // notification must show.
        String newest = feedTitles(JSON + "notifications/articles-notification-1.json").get(0);
        assertEquals(newest, shadowOf(shown).getContentTitle());

        // Tapping the notification must start the article screen for that same article.
        shown.contentIntent.send();
        NewsContentActivity_new article = launch(NewsContentActivity_new.class, nextStarted());
        assertEquals(newest, ((TextView) article.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void notificationsScreenListsTheNotifiedArticles() throws Exception {
        synchronized (server.data()) {   // last, an ad whose link the pattern cuts off at '&'
            server.data().getJSONArray("ads").put(new JSONObject().put("id", 903).put("type", -1).put("title", "Partenaire")
                    .put("media", "").put("image", "<a href='https://partenaire.example/offre?id=1&src=app'>offre</a>")
                    .put("feeds", new JSONObject().put("notification", 99)));
        }
        // The action_settings menu item opens NotificationActivity, whose started intent is
        // launched next.
        shadowOf(launch(TestActivity.class, null)).clickMenuItem(R.id.action_settings);
        NotificationActivity screen = launch(NotificationActivity.class, nextStarted());
        RecyclerView list = screen.findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        // The list must hold exactly the feed's titles in order.
        assertEquals(feedTitles(JSON + "notifications/articles-notification-1.json"), titles(list));
        shadowOf(app).checkActivities(true);   // an intent nothing handles throws
        // The last row is the ad added above; its cut link must start nothing, and with
        // checkActivities on, an unresolved intent would throw instead of returning null here.
        tap(list, list.getAdapter().getItemCount() - 1);
        assertNull(nextStarted());
    }

    @Test
    public void aboutShowsItsTextsAndLogo() {
        shadowOf(launch(TestActivity.class, null)).clickMenuItem(R.id.action_about);
        AboutActivity about = launch(AboutActivity.class, nextStarted());
        // Only checks that each text is non-empty, not what it says.
        for (int id : new int[]{R.id.textView2, R.id.textView3, R.id.textView4})
            assertTrue(((TextView) about.findViewById(id)).getText().length() > 0);
        assertTrue(((ImageView) about.findViewById(R.id.imageView2)).getDrawable() != null);
    }

    @Test
    public void theReminderOpensMainActivityWhoseMediaTabsAndCountryPageList() throws Exception {
        // Committed synchronously so the service sees notifications switched on when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_notification", true).commit();
        // The MODE extra set to DAY selects the reminder run; startCommand calls onStartCommand on
        // this thread, and the notification is read right after without idling.
        Robolectric.buildService(NotifService.class, new Intent().putExtra("MODE", "DAY")).create().startCommand(0, 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("DALVEDEX INFO", shadowOf(reminder).getContentTitle());
        reminder.contentIntent.send();
        // The controller is kept so the same screen can be recreated further down.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        MainActivity main = screen.get();

        // The Média tabs must list their feeds on a MainActivity opened from the reminder.
        assertMediaTabsList(main);
        shadowOf(main).clickMenuItem(R.id.action_parametres);   // back from the settings over the Média tabs
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);

        main = screen.recreate().get();   // e.g. a rotation
        ((NavigationView) main.findViewById(R.id.right_drawer)).getMenu().performIdentifierAction(R.id.nav_right_ci, 0);
        idle(100);
        Fragment pays = main.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(pays instanceof HomePaysFragment);
        RecyclerView list = pays.getView().findViewById(R.id.recycler_view_news);
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        // That drawer item lists the country-0 feed.
        assertEquals(feedTitles(JSON + "articles/articles-pays0-1.json"), titles(list));
    }

    @Test
    public void homeMediaTabsListAndAChangedThemeReloadsMonTheme() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        ViewPager tabs = assertMediaTabsList(home);
        // Tab 0 is Mon thème; it is shown and left to settle before the theme changes.
        tabs.setCurrentItem(0, false);
        idle(100);
        // The theme is committed straight to the preferences, and the settings result below is
        // what triggers the reload.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_theme", "4").commit();
        shadowOf(home).clickMenuItem(R.id.action_parametres);
        shadowOf(home).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        RecyclerView monTheme = mediaPage(home, 0).getView().findViewById(R.id.recycler_view_news);
        List<String> theme4 = feedTitles(JSON + "articles/articles-theme4-1.json");
        idleUntil(() -> theme4.equals(titles(monTheme)), 10_000);
        assertEquals(theme4, titles(monTheme));
    }

    @Test
    public void monThemeAndCommuniquesLoadTheirNextPagesAndALinklessAdOrTheLoadingRowOpensNothing() throws Exception {
        synchronized (server.data()) {   // 5 articles of theme 1: 2 pages of its feed
            // Adds ids 610, 611 and 612 with one-digit days 1 to 3, to make the theme-1 feed span
            // two pages.
            for (int i = 0; i < 3; i++)
                server.data().getJSONArray("articles").put(new JSONObject().put("id", 610 + i).put("theme", 1)
                        .put("title", "Chronique " + i).put("releaseYear", "2020-01-0" + (i + 1)));
        }
        // The HomeTest helper puts a linkless ad into the theme and communique feeds.
        addLinklessAd(server, "theme", "communique");
        TestActivity home = launch(TestActivity.class, null);
        ViewPager tabs = assertMediaTabsList(home);
        // Tabs 0 and 3 are the paged ones; the shared HomeTest check gets each tab's list and the
        // pages of its feed, looked up by file prefix.
        for (int tab : new int[]{0, 3}) {
            tabs.setCurrentItem(tab, false);
            // The prefix lacks the page number, so pages can find pages 1, 2 and so on.
            String feed = tab == 0 ? "articles/articles-theme1-" : "articles/articles-communique-";
            loadsMoreAndOpensOnlyArticles(mediaPage(home, tab).getView().findViewById(R.id.recycler_view_news), pages(this, JSON + feed));
        }
    }

    @Test
    public void leavingMediaWhileMonThemeAndCommuniquesReloadCrashesNothing() throws Exception {
        // The controller is kept so the activity can be destroyed while both loads are pending.
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
        ViewPager tabs = assertMediaTabsList(screen.get());
        // tab / 3 maps tab 0 to slot 0 and tab 3 to slot 1.
        View[] retries = new View[2];
        // A listening socket that never accepts: connections wait in its backlog with no answer,
        // so both refreshes hang until the socket closes.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            // Both refreshes below request from this silent socket.
            DalvedexApplication.BASE_ASSETS_URL = "http://127.0.0.1:" + silent.getLocalPort();
            for (int tab : new int[]{0, 3}) {   // what a pull on each runs; they fail once the screen is gone
                tabs.setCurrentItem(tab, false);
                Fragment page = mediaPage(screen.get(), tab);
                retries[tab / 3] = page.getView().findViewById(R.id.error_refresh);
                if (tab == 0) ((HomeThemeFragment) page).refresh(); else ((HomeCommuniqueFragment) page).refresh();
            }
            // The screen is gone before the try block closes the socket, so the pending requests
            // fail only after destruction.
            screen.pause().stop().destroy();
        }
        // The retry views were captured before destruction; their turning visible shows the
        // failure callbacks ran on the dead screen without throwing.
        idleUntil(() -> retries[0].getVisibility() == View.VISIBLE && retries[1].getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, retries[0].getVisibility());
        assertEquals(View.VISIBLE, retries[1].getVisibility());
    }

    @Test
    public void mainActivityHomeTabsShowTheirRetryWhenTheFeedsFail() throws Exception {
        // A base URL under which the server has no feeds, so every home request fails.
        DalvedexApplication.BASE_ASSETS_URL = server.url() + "/nowhere";
        MainActivity main = launch(MainActivity.class, null);
        // findViewById returns the first error_refresh in the hierarchy, which belongs to the
        // first tab shown.
        View retry = main.findViewById(R.id.error_refresh);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, retry.getVisibility());
    }

    @Test
    public void eachNewArticleIsNotifiedOnceAndNothingWhenNotificationsAreOff() throws Exception {
        Intent start = new Intent(app, BackgroundService.class);
        // The first run notifies the newest article; after cancelAll, a second run posts nothing,
        // so an article already notified is not posted again.
        assertEquals(1, notified(start).size());
        notifications.cancelAll();
        // notified waits 3 s and then returns the empty list, so this check costs that full wait.
        assertTrue(notified(start).isEmpty());

        // A newer article must be notified on the next run, under its own title.
        addNotificationArticle(130, "Dernière minute : un nouvel article");
        assertEquals("Dernière minute : un nouvel article", shadowOf(notified(start).get(0)).getContentTitle());
        notifications.cancelAll();

        // With notifications switched off, even a new article posts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_notification", false).commit();
        addNotificationArticle(131, "Encore un nouvel article");
        assertTrue(notified(start).isEmpty());
    }

    @Test
    public void mainActivitySettingsRefreshReloadsMonPays() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idle(100);
        // The page at position 2 is found by the tag FragmentPagerAdapter gives,
        // "android:switcher:" plus the pager id and the position, inside the container's child
        // fragments.
        HomePaysFragment pays = (HomePaysFragment) main.getSupportFragmentManager().findFragmentById(R.id.containerView)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        RecyclerView list = pays.getView().findViewById(R.id.recycler_view_news);
        idleUntil(() -> !titles(list).isEmpty(), 10_000);   // the first country's list is in before the change
        // Country id "3" is committed, and the CANCELED settings result must make the same list
        // reload that country's feed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_pays", "3").commit();
        shadowOf(main).clickMenuItem(R.id.action_parametres);
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        List<String> pays3 = feedTitles(JSON + "articles/articles-pays3-1.json");
        idleUntil(() -> pays3.equals(titles(list)), 10_000);
        assertEquals(pays3, titles(list));
    }

    @Test
    public void bothServicesNotifyTheNewArticleWhenItsSlowImageArrivesWithoutBlockingTheMainThread() throws Exception {
        // The PNG read once from the server is replayed by the slow image server below.
        byte[] png = new URL(server.url() + "/assets/images/slow.png").openStream().readAllBytes();
        // Holds the future the image handler is blocked on; non-null means the image was
        // requested, and completing it releases the response.
        AtomicReference<CompletableFuture<Void>> held = new AtomicReference<>();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {   // answers when the test lets it, or after 5 s
            CompletableFuture<Void> answer = new CompletableFuture<>();
            held.set(answer);
            // completeOnTimeout caps the hold at 5 s, so the handler still answers if the test
            // never releases it.
            answer.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        addNotificationArticle(130, "Dernière minute : un nouvel article");
        // Points article 130's image at the slow server, so the notification waits on that
        // request.
        row("articles", 130).put("image", "http://127.0.0.1:" + images.getAddress().getPort() + "/slow.png");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_notification", true).commit();
        // The same article and image path are tested through each service in turn, with
        // notifications cleared in between.
        for (Class<? extends Service> service : List.of(BackgroundService.class, NotifService.class)) {
            Robolectric.buildService(service).create().startCommand(0, 1);
            idleUntil(() -> held.get() != null, 10_000);   // the feed is answered, the image asked for
            // Nothing may be posted while the image is held, so the notification is built only
            // once the picture arrives.
            assertTrue(service.getName(), shadowOf(notifications).getAllNotifications().isEmpty());
            // getAndSet clears the slot so the next service's wait sees a fresh image request.
            held.getAndSet(null).complete(null);
            idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10_000);
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Dernière minute : un nouvel article", shadowOf(shown).getContentTitle());
            // The big picture shows that the delivered PNG was used.
            assertNotNull(shadowOf(shown).getBigPicture());
            notifications.cancelAll();
        }
        // Stops the image server without waiting.
        images.stop(0);
    }

    @Test
    public void bootAndNotifServiceArmAlarmsRepeatingEveryMinute() {
        // The boot broadcast reaches the app's boot receiver, which must arm the alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        ScheduledAlarm boot = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(boot.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, boot.getType());
        // The trigger time is at or before now, so the first alarm fires at once.
        assertTrue(boot.getTriggerAtMs() <= SystemClock.elapsedRealtime());
        // 60 000 ms is one minute between repeats.
        assertEquals(60_000, boot.getIntervalMs());

        // NotifService must re-arm the alarm with the same one-minute interval.
        Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        assertEquals(60_000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    /** Picks Média in the drawer and checks that each of its tabs lists its stand-in feed; returns the tabs' pager. */
    private ViewPager assertMediaTabsList(FragmentActivity host) throws Exception {
        ((NavigationView) host.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_left_top, 0);
        // Lets the drawer's fragment transaction run before the container is read.
        idle(100);
        ViewPager tabs = host.getSupportFragmentManager().findFragmentById(R.id.containerView).getView().findViewById(R.id.viewpager);
        // Feeds in tab order: tab 0 theme 1, tab 1 videos, tab 2 music, tab 3 communiqués.
        String[] feeds = {"articles/articles-theme1-1.json", "videos/video_all-1.json", "musics/music_all-1.json", "articles/articles-communique-1.json"};
        for (int tab = 0; tab < feeds.length; tab++) {
            tabs.setCurrentItem(tab, false);
            RecyclerView list = mediaPage(host, tab).getView().findViewById(R.id.recycler_view_news);
            idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
            // The feed path is the failure message, naming the tab that differs.
            assertEquals(feeds[tab], feedTitles(JSON + feeds[tab]), titles(list));
        }
        return tabs;
    }

    /**
     * Casts the container to ThemeFragment.TabFragment, so it only works once Média is shown, and
     * finds the tab by FragmentPagerAdapter's tag, pager id then position.
     */
    private static Fragment mediaPage(FragmentActivity host, int tab) {
        ThemeFragment.TabFragment media = (ThemeFragment.TabFragment) host.getSupportFragmentManager().findFragmentById(R.id.containerView);
        return media.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
    }

    /** Taps the preference at position, then (for a list) the dialog's entry, as a user would. */
    private static void tap(SettingActivity settings, int position, int entry) {
        // A null view is enough: performItemClick just reports the row position to the list's
        // listener.
        settings.getListView().performItemClick(null, position, 0);
        if (entry >= 0) {
            AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
            choices.getListView().performItemClick(null, entry, 0);
            choices.dismiss();  // ListPreference posts this to the dialog's window, which Robolectric never attaches
        }
        // Lets the preference change and its listeners run before the next tap.
        idle(100);
    }

    /** Runs BackgroundService as AlarmReceiver starts it; the notifications shown once its fetch is answered. */
    private List<Notification> notified(Intent start) throws InterruptedException {
        // startCommand runs on this thread; posting may still wait on the fetch, hence the wait
        // below.
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        // Waits at most 3 s; on timeout the empty list is returned, which the tests use to check
        // that nothing was posted.
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 3_000);
        return shadowOf(notifications).getAllNotifications();
    }

    /** Publishes a newer article in the stand-in's notification feed. */
    private void addNotificationArticle(long id, String title) throws Exception {
        // The server reads these data from another thread, so the edit is done under their lock.
        synchronized (server.data()) {
            // Listing "notification" in feeds puts the article in the notification feed; id minus
            // 129 gives the day, so ids 130 and 131 give days 1 and 2, later ids being newer.
            server.data().getJSONArray("articles").put(new JSONObject().put("id", id).put("title", title)
                    .put("feeds", new JSONArray().put("notification")).put("releaseYear", "2026-01-0" + (id - 129) + " 08:00:00"));
        }
    }
}
