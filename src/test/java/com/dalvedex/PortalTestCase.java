package com.dalvedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvedex.activites.SigninActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.fragments.HomeFragment;
import com.dalvedex.models.NodeUser;
import com.dalvedex.portal.PortalServer;
import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the news-portal stand-in for each test and points the app's URLs at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {
    protected PortalServer server;

    @Before
    public void startPortal() throws Exception {
        // Android creates the manifest's content providers when the app starts; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dalvedex.FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dalvedex.com.squareup.picasso");
        server = new PortalServer(0);
        server.start();
        DalvedexApplication.DALVEDEX_URL = server.url();
        DalvedexApplication.BASE_ASSETS_URL = server.url() + "/assets";
        DalvedexApplication.MOBILE_API_URL = server.url() + "/mobile";
    }

    @After
    public void stopPortal() {
        server.close();
    }

    /** Restarts the stand-in on its port: it forgets every session, as when the account signs in on another device. */
    public void restartPortal() throws Exception {
        int port = server.port();
        server.close();
        server = new PortalServer(port);
        server.start();
    }

    /** Runs the main looper until done() or the timeout; Volley and Picasso answer from their own threads. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Builds the activity that the app's next started intent names (its component), as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launchStarted() throws ClassNotFoundException {
        Intent intent = nextStarted();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static List<String> titles(RecyclerView list) {
        return texts(list, R.id.info_text);
    }

    /** The texts of view textId in the rows an adapter shows, each row bound as the RecyclerView would. */
    @SuppressWarnings("unchecked")
    public static List<String> texts(RecyclerView list, int textId) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(textId);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** A JSON array the stand-in answers at path. */
    public JSONArray get(String path) throws Exception {
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The titles of a feed's articles (ads and headers left out), read from the stand-in itself. */
    public List<String> feedTitles(String path) throws Exception {
        JSONArray items = get(path);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("type") > 0) titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    /** The live row of the stand-in's data with this id. */
    public JSONObject row(String collection, long id) throws Exception {
        JSONArray rows = server.data().getJSONArray(collection);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong("id") == id) return rows.getJSONObject(i);
        throw new AssertionError("no " + id + " in " + collection);
    }

    /** Taps a row of a list the way a finger does (down and up over its centre). */
    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** What a pull on the swipe container in root runs; waits until the load it starts is over. */
    public static void pull(View root) throws Exception {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> !swipe.isRefreshing(), 10_000);
    }

    /** Signs in through the app's sign-in screen; the user is then stored as the app stores it. */
    public static NodeUser signIn(String email, String password) throws InterruptedException {
        SigninActivity signin = launch(SigninActivity.class, null);
        ((EditText) signin.findViewById(R.id.input_email)).setText(email);
        ((EditText) signin.findViewById(R.id.input_password)).setText(password);
        signin.findViewById(R.id.btn_signin).performClick();
        idleUntil(signin::isFinishing, 10_000);
        return DalvedexApplication.currentUser();
    }

    /** Gives the user a subscription in the stand-in's data (the shipped data holds none). */
    public void subscribe(long idUser) throws Exception {
        synchronized (server.data()) {
            server.data().getJSONArray("abonnements").put(new JSONObject().put("id_abonnement", 1).put("user_id", idUser)
                    .put("etat_actif", 1).put("mode_paiement_id", 1).put("montant", 5000).put("ref_abonnement", "ABO-1")
                    .put("date_debut", "2026-01-01 00:00:00").put("date_fin", "2099-12-31 23:00:00")
                    .put("date_creation", "2026-01-01 00:00:00").put("date_modification", "2026-01-01 00:00:00"));
        }
    }

    /** The news list of the home tab at position, once the pager has created its page. */
    public static RecyclerView homeList(TestActivity home, int position) {
        HomeFragment.TabFragment tabs = (HomeFragment.TabFragment) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        Fragment page = tabs.getmAdapter().getFragment(position);
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recycler_view_news);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
