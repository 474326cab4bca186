package com.dalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dalvedex.activites.SousEvenementActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.fragments.HomeFragment;
import com.dalvedex.fragments.HomeNewsFragment;
import com.dalvedex.models.Evenement;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J3: the home screen. */
public class HomeTest extends PortalTestCase {

    private static final String FEEDS = "/assets/mobile_app_v4/_json/articles/";

    @Test
    public void homeTabsListTheFeedsAndTheOnlineEventOpensItsArticles() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        ViewPager tabs = home.findViewById(R.id.viewpager);
        String[] feeds = {"articles-une-ci-1.json", "articles-une-afrique-1.json", "articles-pays0-1.json"};
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentItem(tab, false);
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

    @Test
    public void aFailedLoadShowsRetryWhichReloads() throws Exception {
        int port = server.port();
        server.close();
        TestActivity home = launch(TestActivity.class, null);
        View retry = home.findViewById(R.id.error_refresh);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, retry.getVisibility());

        server = new com.dalvedex.portal.PortalServer(port);
        server.start();
        retry.performClick();
        idleUntil(() -> homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
        assertEquals(feedTitles(FEEDS + "articles-une-ci-1.json"), titles(homeList(home, 0)));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void reloadsGoThroughTheAppsOneRequestQueue() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        idleUntil(() -> homeList(home, 0) != null && homeList(home, 0).getAdapter().getItemCount() > 0, 10_000);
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
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
