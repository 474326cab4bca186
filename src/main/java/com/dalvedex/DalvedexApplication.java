/*
 * Application subclass, built on Sugar ORM's SugarApp, that holds the server URLs, creates Stetho
 * and the shared Volley queue at start, and wraps the locally stored signed-in user.
 * is_authenticated and currentUser read the first NodeUser row. logout clears the user and
 * subscription tables and signs out of Facebook and Google.
 */
package com.dalvedex;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.facebook.stetho.Stetho;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.NodeUser;
import com.orm.SugarApp;

import java.util.List;

public class DalvedexApplication extends SugarApp {

    public static String DALVEDEX_URL = "https://www.news-portal.example";
    /**
     * Computed once at class load; reassigning DALVEDEX_URL later does not change BASE_URL.
     */
    public static String BASE_URL = DalvedexApplication.DALVEDEX_URL + "/mobile";
    public static String  BASE_ASSETS_URL = "https://www.news-portal.example/assets";
    public static String  MOBILE_API_URL = "https://www.news-portal.example/mobile";
    /**
     * The app's one Volley queue, started with the app: every screen and service adds its
     * requests to it instead of starting a queue, and its threads, of its own.
     */
    private static RequestQueue sRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        // init Stetho
        Stetho.initializeWithDefaults(this);
        // Set after super.onCreate. Android runs Application.onCreate before any activity, service
        // or receiver, so getRequestQueue gives them the queue rather than null.
        sRequestQueue = Volley.newRequestQueue(this);
    }

    public static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }

    public static boolean is_authenticated(){

        // An empty where clause with limit "1" fetches the first NodeUser row whatever it holds,
        // so any stored user counts as signed in.
        List<NodeUser> user_row = NodeUser.find(NodeUser.class, "", new String[]{}, null, null, "1");
        if (user_row.size() > 0) {
            return true;
        }
        return false;
    }

    public static NodeUser currentUser(){
        List<NodeUser> user_row = NodeUser.find(NodeUser.class, "", new String[]{}, null, null, "1");
        if (user_row.size() > 0) {
            return user_row.get(0);

        }
        return null;
    }


    /**
     * Local rows are deleted first, then the providers are signed out; Google's signOut starts an
     * asynchronous task whose result is not awaited.
     */
    public static void logout(Context context){
        NodeAbonnement.deleteAll(NodeAbonnement.class);
        NodeUser.deleteAll(NodeUser.class);
        LoginManager.getInstance().logOut();

        // Google Logout
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context,gso);
        mGoogleSignInClient.signOut();
    }
}
