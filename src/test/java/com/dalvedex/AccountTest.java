/*
 * Drives the account screens end to end under Robolectric against the test server the base class
 * runs. Each test launches screens, types into their fields, taps their buttons and waits on the
 * main looper, then checks the drawer header, toasts, field errors, the locally stored user and
 * subscription, and the server's own JSON data. Screens that home opens for a result go through
 * viaHeader, which launches the started intent and hands the finished screen's result back to
 * home, so the header refreshes as it does in the app. Field values and errors are read in the
 * fixed order of FORM, and restoreZone undoes any time-zone change a test makes.
 */
package com.dalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;
import com.dalvedex.activites.AccountActivity;
import com.dalvedex.activites.ForgotPasswordActivity;
import com.dalvedex.activites.SigninActivity;
import com.dalvedex.activites.SignupActivity;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.NodeUser;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** J16-J20: sign up, sign in and forgot password, social login, account, log out and the session. */
public class AccountTest extends PortalTestCase {

    /**
     * Ids of the six-field form used by both the sign-up and account screens, in the order fill
     * writes them and errors reads them; index 2 is the email field and index 3 the login, which
     * the waits on server errors rely on.
     */
    private static final int[] FORM = {R.id.input_nom, R.id.input_prenoms, R.id.input_email, R.id.input_login,
            R.id.input_password, R.id.input_confirm_password};
    /**
     * One hour in milliseconds, used both to place the subscription end date and to pick the time
     * zone.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Captured when the test instance is built, before any test body changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test so the zone set by the days-left test cannot leak into later tests in
     * the same JVM.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void signUpFromTheDrawerHeaderStoresAndShowsTheUser() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        // The lambda acts on the opened sign-up screen; viaHeader then waits for that screen to
        // finish and passes its result to home, which is what makes the header show the user.
        viaHeader(home, R.id.btn_signup, SignupActivity.class, signup -> {
            fill(signup, "Traoré", "Ibrahim", "ibrahim.traore@example.com", "ibra", "motdepasse", "motdepasse");
            signup.findViewById(R.id.btn_signup).performClick();
        });
        assertEquals("Inscription réussie. Un email de confirmation vous a été envoyé.", ShadowToast.getTextOfLatestToast());
        assertSignedIn(home, "Traoré Ibrahim");
        assertEquals("ibra", DalvedexApplication.currentUser().getPseudo_user());
        // Reads the server's copy of the new user by email, to check that the password arrived as
        // it was typed.
        assertEquals("motdepasse", serverUser("ibrahim.traore@example.com").getString("password_user"));
    }

    @Test
    public void aUserAndASubscriptionFromJsonParcelBeforeTheyAreSaved() throws Exception {
        // Both objects are built straight from JSON and never saved locally, so the parcel round
        // trip has to carry their fields without a local row id.
        Intent intent = new Intent().putExtra("user", new NodeUser(new JSONObject().put("id_user", 7).put("nom_user", "Koné")))
                .putExtra("abonnement", new NodeAbonnement(new JSONObject().put("ref_abonnement", "ABO-2")));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, the read would start after the data just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        NodeUser user = copy.getParcelableExtra("user");
        // The local id stays null even though the JSON has id_user 7, because id_user is a
        // separate field from the stored row's id.
        assertNull(user.getId());
        assertEquals("Koné", user.getNom_user());
        assertEquals("ABO-2", ((NodeAbonnement) copy.getParcelableExtra("abonnement")).getRef_abonnement());
    }

    @Test
    public void signInFromTheHeaderAfterAForgottenPasswordStoresTheUserAndItsSubscription() throws Exception {
        // subscribe(2) runs before the home screen starts; the final check expects sign-in to
        // store locally a subscription with USERID 2 and ref ABO-1.
        subscribe(2);
        TestActivity home = launch(TestActivity.class, null);
        viaHeader(home, R.id.btn_signin, SigninActivity.class, signin -> {
            signin.findViewById(R.id.btn_forgot).performClick();
            // The forgot-password screen is launched with the intent that sign-in started; it must
            // close with RESULT_OK before the same sign-in screen is used again.
            ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, shadowOf(signin).getNextStartedActivity());
            type(forgot, R.id.input_email, "moussa.diop@example.com");
            forgot.findViewById(R.id.btn_forgot).performClick();
            // Waits up to 10 seconds for the server reply to finish the screen.
            idleUntil(forgot::isFinishing, 10_000);
            assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
            assertEquals("Un email de réinitialisation de mot de passe vous a été envoyé!", ShadowToast.getTextOfLatestToast());

            type(signin, R.id.input_email, "moussa.diop@example.com");
            type(signin, R.id.input_password, "passer2025");
            signin.findViewById(R.id.btn_signin).performClick();
        });
        assertSignedIn(home, "Diop Moussa");
        // The subscription badge in the header becomes visible once the signed-in user has a
        // subscription.
        assertEquals(View.VISIBLE, header(home, R.id.userSubscribe).getVisibility());
        assertEquals("ABO-1", NodeAbonnement.find(NodeAbonnement.class, "USERID = ?", "2").get(0).getRef_abonnement());
    }

    @Test
    public void googleSignInAndSignUpSendTheAccountToSocialLoginAndStoreTheUser() throws Exception {
        SigninActivity signin = launch(SigninActivity.class, null);
        // After the screen finishes, the user stored locally must carry id 1 from the server's
        // reply to the social login.
        google(signin, "Awa Koné", "awa.kone@example.com");
        idleUntil(signin::isFinishing, 10_000);
        assertEquals(1L, (long) DalvedexApplication.currentUser().getId_user());
        // Logs out so that the second half starts signed out, and the header can then be checked
        // for the new account.
        DalvedexApplication.logout(signin);

        TestActivity home = launch(TestActivity.class, null);
        // The same Google flow, this time from the sign-up screen opened through the header; the
        // account is new, so the server is expected to add a user tagged with its network.
        viaHeader(home, R.id.btn_signup, SignupActivity.class, signup -> google(signup, "Fatou Ndiaye", "fatou.ndiaye@example.com"));
        assertEquals("Fatou Ndiaye", text(header(home, R.id.userPseudo)));
        JSONObject stored = serverUser("fatou.ndiaye@example.com");
        assertEquals("Fatou Ndiaye", stored.getString("nom_user"));
        assertEquals("google", stored.getString("network"));
    }

    @Test
    public void theSignUpFacebookButtonStartsTheFacebookLogin() {
        SignupActivity signup = launch(SignupActivity.class, null);
        // The click is expected to start the library's FacebookActivity for a result; the test
        // stops there, with no Facebook reply.
        signup.findViewById(R.id.btn_facebook).performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(signup).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void accountFromTheHeaderSavesTheEditsOnTheServerAndLocally() throws Exception {
        signIn("awa.kone@example.com", "secret123");
        List<String> sent = new ArrayList<>();
        // Records the body of each request queued for a url ending in /account, decoded as UTF-8,
        // so the test can see the new email that was sent even though the server lookup below
        // still goes by the old one.
        DalvedexApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/account"))
                sent.add(new String(((JsonRequest<?>) request).getBody(), StandardCharsets.UTF_8));
        });
        TestActivity home = launch(TestActivity.class, null);
        viaHeader(home, R.id.btn_profile, AccountActivity.class, account -> {
            // The account form opens already filled with the signed-in user's current values.
            assertEquals("awak", text(account.findViewById(R.id.input_login)));
            fill(account, "Koné-Bamba", "Awa Marie", "awa.bamba@example.com", "awakb", "nouveau123", "nouveau123");
            // The account screen reuses the sign-up button id for its save button.
            account.findViewById(R.id.btn_signup).performClick();
        });
        assertEquals("awa.bamba@example.com", new JSONObject(sent.get(0)).getString("email_user"));   // the stand-in keeps its email
        assertSignedIn(home, "Koné-Bamba Awa Marie");
        assertEquals("awakb", DalvedexApplication.currentUser().getPseudo_user());
        // Looked up by the address the account had before the edit.
        JSONObject stored = serverUser("awa.kone@example.com");
        assertEquals("awakb", stored.getString("pseudo_user"));
        assertEquals("nouveau123", stored.getString("password_user"));
    }

    @Test
    public void headerShowsTheDaysLeftAndLogOutDeletesTheUserAndSubscription() throws Exception {
        // 246 hours is 10 days and 6 hours.
        long fin = System.currentTimeMillis() + 246 * HOUR;   // 10 days 6 hours
        // fin / HOUR % 24 is fin's hour of day in UTC, say 5, and GMT+7 then puts fin at 12:xx
        // local time; because %+d keeps the sign, a UTC hour of 20 gives GMT-8, so the offsets run
        // from -11 to +12. Now then reads 06:xx local on the date ten days earlier, so counting
        // either calendar days or whole 24-hour periods gives 10.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - fin / HOUR % 24)));   // date_fin reads 12:xx
        subscribe(1);
        // Done after subscribe(1), so the first subscription row ends at fin; the formatter uses
        // the zone set above because it is built after setDefault.
        server.data().getJSONArray("abonnements").getJSONObject(0)
                .put("date_fin", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fin)));
        signIn("awa.kone@example.com", "secret123");
        TestActivity home = launch(TestActivity.class, null);
        assertEquals("10 Jours", text(header(home, R.id.userSubscribeDay)));
        assertEquals(View.GONE, header(home, R.id.btn_subscribe).getVisibility());

        // Logging out from the header must remove the user and every local subscription row, and
        // return the header to its signed-out buttons.
        header(home, R.id.btn_deconnexion).performClick();
        assertNull(DalvedexApplication.currentUser());
        assertTrue(NodeAbonnement.find(NodeAbonnement.class, "").isEmpty());
        assertEquals(View.GONE, header(home, R.id.header_account).getVisibility());
        assertEquals(View.VISIBLE, header(home, R.id.btn_signin).getVisibility());
        assertEquals(View.VISIBLE, header(home, R.id.btn_subscribe).getVisibility());
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.action_moncompte, 0);
        // When signed out, the drawer's account item opens sign-in instead of the account screen.
        assertEquals(SigninActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signUpChecksEachFieldThenShowsTheServerErrorsPerField() throws Exception {
        SignupActivity signup = launch(SignupActivity.class, null);
        // Every field fails the local check: empty names, login and password, an email without a
        // domain, and a confirmation that differs.
        fill(signup, "", "", "awa.kone@", "", "", "x");
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals(strings(signup, R.string.nom_error, R.string.prenoms_error, R.string.email_error, R.string.login_error,
                R.string.password_error, R.string.password_confirmation_error), errors(signup));

        // These values pass the local checks, so the request goes out and the server answers with
        // per-field errors; the three-letter password is refused by the server.
        fill(signup, "Koné", "Awa", "awa.kone@example.com", "moussad", "abc", "abc");
        signup.findViewById(R.id.btn_signup).performClick();
        // Waits on the email field's error, the third in FORM, as the sign that the server has
        // replied.
        idleUntil(() -> errors(signup).get(2) != null, 10_000);
        assertEquals(Arrays.asList(null, null, "Cette adresse email est déjà utilisée.", "Ce pseudo est déjà utilisé.",
                "Le mot de passe doit contenir au moins 6 caractères.", null), errors(signup));
        // A refused sign-up leaves nobody signed in.
        assertNull(DalvedexApplication.currentUser());
    }

    @Test
    public void signInAndForgotPasswordCheckTheirFieldsAndShowTheServerError() throws Exception {
        SigninActivity signin = launch(SigninActivity.class, null);
        type(signin, R.id.input_email, "awa.kone");
        signin.findViewById(R.id.btn_signin).performClick();
        // This screen has only the email and password fields, so their ids are passed to errors.
        assertEquals(strings(signin, R.string.email_error, R.string.password_error), errors(signin, R.id.input_email, R.id.input_password));
        type(signin, R.id.input_email, "awa.kone@example.com");
        type(signin, R.id.input_password, "mauvais");
        signin.findViewById(R.id.btn_signin).performClick();
        // The server's refusal is shown on the email field alone.
        idleUntil(() -> errors(signin, R.id.input_email).get(0) != null, 10_000);
        assertEquals("Email / Mot de passe invalide.", errors(signin, R.id.input_email).get(0));
        assertNull(DalvedexApplication.currentUser());

        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, null);
        // An address without @ fails before any request is sent.
        type(forgot, R.id.input_email, "inconnu");
        forgot.findViewById(R.id.btn_forgot).performClick();
        assertEquals(strings(forgot, R.string.email_error), errors(forgot, R.id.input_email));
        type(forgot, R.id.input_email, "inconnu@example.com");
        forgot.findViewById(R.id.btn_forgot).performClick();
        idleUntil(() -> errors(forgot, R.id.input_email).get(0) != null, 10_000);
        assertEquals("Aucun compte ne correspond à cette adresse email.", errors(forgot, R.id.input_email).get(0));
        // An error keeps the screen open, while success finishes it.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void accountChecksItsFieldsShowsTheServerErrorsAndA401LogsOut() throws Exception {
        signIn("awa.kone@example.com", "secret123");
        AccountActivity account = launch(AccountActivity.class, null);
        // On the account screen the six-letter password passes, and only the mismatched
        // confirmation is flagged.
        fill(account, "", "", "x", "", "abcdef", "abcdeg");
        account.findViewById(R.id.btn_signup).performClick();
        List<String> expected = strings(account, R.string.nom_error, R.string.prenoms_error, R.string.email_error, R.string.login_error);
        expected.addAll(Arrays.asList(null, account.getString(R.string.password_confirmation_error)));
        assertEquals(expected, errors(account));

        fill(account, "Koné", "Awa", "awa.kone@example.com", "moussad", "abc", "abc");
        account.findViewById(R.id.btn_signup).performClick();
        idleUntil(() -> errors(account).get(3) != null, 10_000);
        // The email is the user's own, so the server accepts it, while the taken login and the
        // short password are refused.
        assertEquals(Arrays.asList(null, null, null, "Ce pseudo est déjà utilisé.",
                "Le mot de passe doit contenir au moins 6 caractères.", null), errors(account));

        restartPortal();   // the stand-in no longer knows the token: 401
        // An empty password and confirmation pass the local check here, so the outcome depends on
        // the server's 401.
        fill(account, "Koné", "Awa", "awa.kone@example.com", "awak", "", "");
        account.findViewById(R.id.btn_signup).performClick();
        // The 401 is expected to log the user out, show the toast and finish the screen.
        idleUntil(account::isFinishing, 10_000);
        assertEquals("Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté.",
                ShadowToast.getTextOfLatestToast());
        assertNull(DalvedexApplication.currentUser());
    }

    /**
     * A screen action that may throw checked exceptions, which a plain Consumer cannot.
     */
    interface Act<T> {
        void on(T screen) throws Exception;
    }

    /** Taps a drawer-header button, lets the user act on the screen it opens, then hands that screen's result back to home. */
    private static <T extends Activity> void viaHeader(TestActivity home, int button, Class<T> type, Act<T> act) throws Exception {
        header(home, button).performClick();
        // Peeks at the intent home started for a result without removing it, so that receiveResult
        // can later match the same intent to its request code.
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        T screen = launch(type, request);
        act.on(screen);
        // The action is expected to make the screen finish within 10 seconds.
        idleUntil(screen::isFinishing, 10_000);
        // Delivers the screen's result code and data to home, as its onActivityResult would
        // receive them.
        shadowOf(home).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the Google button and hands back the result the Google sign-in screen gives for that account. */
    private static void google(Activity screen, String name, String email) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Builds the account from JSON through the library's zaa, with the given name and email
        // and an id of g- followed by the email.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-" + email).put("email", email)
                .put("displayName", name).put("expirationTime", "0").put("obfuscatedIdentifier", email)
                .put("grantedScopes", new JSONArray()).toString());
        // Answers the sign-in intent that the click started, under the extra googleSignInAccount.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
    }

    /**
     * A signed-in header shows the account block, hides the sign-in button and shows the full
     * name.
     */
    private static void assertSignedIn(TestActivity home, String name) {
        assertEquals(View.VISIBLE, header(home, R.id.header_account).getVisibility());
        assertEquals(View.GONE, header(home, R.id.btn_signin).getVisibility());
        assertEquals(name, text(header(home, R.id.userName)));
    }

    private static View header(TestActivity home, int id) {
        // The drawer has its header view at index 0.
        return ((NavigationView) home.findViewById(R.id.left_drawer)).getHeaderView(0).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void fill(Activity screen, String... texts) {
        // Fills FORM fields from the first one on, one per text; fewer than six texts leave the
        // remaining fields untouched, and more than six run past the end of FORM.
        for (int i = 0; i < texts.length; i++) type(screen, FORM[i], texts[i]);
    }

    /** The error shown on each field (null when none), by default of the six-field form. */
    private static List<String> errors(Activity screen, int... ids) {
        List<String> errors = new ArrayList<>();
        // With no ids, all six FORM fields are read.
        for (int id : ids.length == 0 ? FORM : ids) {
            CharSequence error = ((EditText) screen.findViewById(id)).getError();
            // Null where a field has no error, so the expected lists mix nulls and messages.
            errors.add(error == null ? null : error.toString());
        }
        return errors;
    }

    private static List<String> strings(Activity screen, int... ids) {
        List<String> texts = new ArrayList<>();
        // Resolved through the screen, so the expected messages come from the same resources the
        // app uses.
        for (int id : ids) texts.add(screen.getString(id));
        return texts;
    }

    private JSONObject serverUser(String email) throws Exception {
        JSONArray users = server.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // optString gives an empty string for a user without email_user, so such a row never
            // matches.
            if (email.equals(users.getJSONObject(i).optString("email_user"))) return users.getJSONObject(i);
        }
        // Null when no user has this email; a caller then fails on its first getString.
        return null;
    }
}
