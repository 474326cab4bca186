/*
 * Robolectric tests of the first launch: the splash must arm the one-minute alarm and open the
 * wizard on the first run and home on later runs, and the wizard must store the chosen settings.
 * The second test then opens home from the wizard's intent and checks that Mon pays lists only the
 * chosen country.
 */
package com.dalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dalvedex.activites.InitActivity;
import com.dalvedex.activites.TestActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** J1 (start) and J2 (first-launch wizard). */
public class StartTest extends PortalTestCase {

    @Test
    public void splashArmsTheAlarmThenOpensTheWizardOnceThenHome() {
        launch(SplashScreenActivity.class, null);
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats every 60 000 ms, one minute, and its PendingIntent targets
        // AlarmReceiver.
        assertEquals(60_000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The splash waits before starting the next screen; 2600 ms lets that delay pass.
        idle(2600);
        assertEquals(InitActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A second launch must skip the wizard, so the first run left a lasting mark that the
        // wizard was seen.
        launch(SplashScreenActivity.class, null);
        idle(2600);
        assertEquals(TestActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wizardStoresTheChosenIdsAndMonPaysListsThatCountry() throws Exception {
        InitActivity init = launch(InitActivity.class, null);
        ViewPager wizard = init.findViewById(R.id.viewpager);
        // Page 1 holds the settings widgets, set below before moving to the last page.
        wizard.setCurrentItem(1, false);
        idle(100);
        ((CheckBox) init.findViewById(R.id.setting_notification)).setChecked(false);
        ((Spinner) init.findViewById(R.id.setting_pays)).setSelection(2);   // Sénégal
        ((Spinner) init.findViewById(R.id.setting_theme)).setSelection(3);  // Sport
        wizard.setCurrentItem(2, false);
        idle(100);
        // The commit button is on page 2, the last one.
        init.findViewById(R.id.btn_init_commit).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(init);
        assertEquals(false, prefs.getBoolean("setting_notification", true));
        assertEquals("2", prefs.getString("setting_pays", null));
        // Spinner position 3 is stored as theme id "5", while country position 2 is stored as "2".
        assertEquals("5", prefs.getString("setting_theme", null));
        Intent next = nextStarted();
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        // The wizard finishes itself as it starts home.
        assertTrue(init.isFinishing());

        // Home is opened from the wizard's own intent, as it would be at runtime.
        TestActivity home = launch(TestActivity.class, next);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idleUntil(() -> homeList(home, 2) != null && homeList(home, 2).getAdapter().getItemCount() > 0, 10_000);
        RecyclerView monPays = homeList(home, 2);
        assertEquals(feedTitles("/assets/mobile_app_v4/_json/articles/articles-pays2-1.json"), titles(monPays));
        // Each row's info_text3 shows its article's country, so every row must name Sénégal and
        // the list must not be empty.
        List<String> countries = texts(monPays, R.id.info_text3);
        assertTrue(!countries.isEmpty() && countries.stream().allMatch("Sénégal"::equals));
    }
}
