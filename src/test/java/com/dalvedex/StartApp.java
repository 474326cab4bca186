/*
 * Runs the app from the splash through the three wizard pages and the home tabs, saving a PNG of
 * each screen and printing each tab's titles. Each step waits on the previous one: the splash's
 * delay, the wizard's commit, then accepting the consent dialog before the tabs are walked.
 */
package com.dalvedex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.dalvedex.activites.InitActivity;
import com.dalvedex.activites.TestActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app from its launcher activity against the news-portal
 * stand-in, as a person would, writing a PNG of each screen to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends PortalTestCase {

    @Test
    public void start() throws Exception {
        // Printed so the run shows where the server is listening.
        System.out.println("news-portal stand-in on " + server.url());
        SplashScreenActivity splash = launch(SplashScreenActivity.class, null);
        screenshot(splash, "1-splash");
        // Gives the splash time to start the next screen, which launchStarted then opens.
        idle(2600);

        InitActivity init = launchStarted();
        ViewPager wizard = init.findViewById(R.id.viewpager);
        for (int page = 0; page < 3; page++) {
            wizard.setCurrentItem(page, false);
            idle(500);
            screenshot(init, "2-init-" + page);
        }
        init.findViewById(R.id.btn_init_commit).performClick();

        TestActivity home = launchStarted();
        // The consent dialog appears on first home open and is accepted before the tabs are
        // walked.
        AlertDialog rgpd = (AlertDialog) ShadowDialog.getLatestDialog();
        idle(500);
        screenshot(home, "3-home-rgpd");
        rgpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ViewPager tabs = home.findViewById(R.id.viewpager);
        for (int tab = 0; tab < tabs.getAdapter().getCount(); tab++) {
            tabs.setCurrentItem(tab, false);
            // Copied to an effectively final local so the lambda can use it.
            int position = tab;
            idleUntil(() -> homeList(home, position) != null && homeList(home, position).getAdapter().getItemCount() > 0, 10_000);
            // Extra time for images to load before the screenshot.
            idle(1000);
            screenshot(home, "4-home-tab" + tab);
            System.out.println(tabs.getAdapter().getPageTitle(tab) + ": " + titles(homeList(home, tab)));
        }
    }
}
