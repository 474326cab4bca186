/*
 * Signs a user in by email and password, Facebook or Google, and returns the stored user to the
 * caller. Every path ends in sendLogin. The form posts email and password to mUrl after
 * validation. The Facebook callback and the Google result both go through socialLogin, which posts
 * email, id, name and network to the social endpoint. On a successful response, sendLogin saves a
 * NodeUser, plus its active subscription when there is one. It then sets RESULT_OK with the user
 * under "user" and finishes. Results from both providers arrive in onActivityResult, which
 * forwards them to callbackManager so the Facebook callback runs.
 */
package com.dalvedex.activites;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.R;
import com.dalvedex.models.NodeAbonnement;
import com.dalvedex.models.NodeUser;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connexion par email / mot de passe, Facebook ou Google. Renvoie RESULT_OK avec l'extra "user".
 */
public class SigninActivity extends AppCompatActivity implements View.OnClickListener {

    /*******************************************************************
     *                          FIELD
     *******************************************************************/
    private EditText mInputEmail;
    private EditText mInputPassword;

    private Button   mBtnSignin;
    private Button   mBtnForgot;

    /**
     * Facebook button; its outcome reaches the callback registered on callbackManager, not
     * onClick.
     */
    private LoginButton loginButton;
    /**
     * Built in onCreate with email requested; its sign-in intent is started with RC_SIGN_IN.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Matched in onActivityResult to pick out the Google result; Facebook results are routed by
     * callbackManager whatever their code.
     */
    private static final int RC_SIGN_IN = 1;

    private Toolbar mToolbar;

    /**
     * Email and password endpoint; socialLogin builds its own URL on the same API base.
     */
    private String mUrl  = DalvedexApplication.MOBILE_API_URL+"/auth/login";
    private RequestQueue mRequestQueue;

    /**
     * A new dialog is created on every sendLogin call, and the callbacks hide whichever dialog the
     * field holds when they run.
     */
    private ProgressDialog mDialog;

    /**
     * Holds the two field rules added in onCreate, which submitForm checks with validate().
     */
    private AwesomeValidation awesomeValidation;

    /**
     * Receives the Facebook results forwarded from onActivityResult.
     */
    private CallbackManager   callbackManager;

    /*******************************************************************
     * onCreate is called
     *******************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        mToolbar   = (Toolbar)findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView mTextView2 = (TextView)findViewById(R.id.textView2);
        mTextView2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font3.otf"),Typeface.NORMAL);

        //validation des champs saisies
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

        mInputEmail    = (EditText) findViewById(R.id.input_email);
        mInputPassword = (EditText) findViewById(R.id.input_password);
        mBtnSignin     = (Button)findViewById(R.id.btn_signin);
        mBtnForgot     = (Button)findViewById(R.id.btn_forgot);

        // The email must match Android's email pattern. The password rule only requires at least
        // one character.
        awesomeValidation.addValidation(this, R.id.input_email, Patterns.EMAIL_ADDRESS, R.string.email_error);
        awesomeValidation.addValidation(this, R.id.input_password, "^.+$", R.string.password_error);

        mBtnSignin.setOnClickListener(this);
        mBtnForgot.setOnClickListener(this);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        // Asks for the email permission because the Graph callback below reads the "email" field.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.setLoginText("Se connecter avec Facebook");

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // LoginResult carries the access token, so a Graph "me" request fetches id, name
                // and email with it before calling the server.
                GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                // If any of the three fields is absent, getString throws
                                // JSONException. The exception is only printed, and no server
                                // login is attempted.
                                socialLogin(object.getString("email"), object.getString("id"), object.getString("name"), "facebook");
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }
            // Cancel and error leave the screen as it is, with no message.
            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException exception) {
            }
        });

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(this);
        ((TextView) signInButton.getChildAt(0)).setText("Se connecter avec Google");

    }//------------------------------------------------------onCreate--------------------------------

    /*******************************************************************
     * Fonction de soumission du formulaire
     *******************************************************************/
    private void submitForm() {

        // When validation fails, AwesomeValidation marks the fields and no request is sent.
        if(awesomeValidation.validate()){

            //Construction de la requete JSON
            JSONObject data = new JSONObject();
            try
            {
                data.put("email_user", mInputEmail.getText().toString());
                data.put("password_user", mInputPassword.getText().toString());
            }
            catch(JSONException e) {
                Log.e("LOGIN FORM", "JSON FORMAT ERROR");
                // Stops before any dialog or request if the payload cannot be built.
                return;
            }

            sendLogin(mUrl, data, "Connexion en cours...");
        }
    }

    /*******************************************************************
     * Fonction click on botton
     *******************************************************************/
    @Override
    public void onClick(View view) {

        // The two form buttons are matched by identity; the Google button is matched by id because
        // no field keeps it.
        if(view == mBtnSignin){
            submitForm();
        }

        if(view == mBtnForgot){
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        }

        if(view.getId() == R.id.sign_in_button){
            // google signin
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    /**
     * On success authentification google / facebook
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarded for every result, before the Google check, so a pending Facebook login can
        // finish.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException on failure or cancel. That case is only logged,
                // and no dialog or request is started.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                socialLogin(account.getEmail(), account.getId(), account.getDisplayName(), "google");
            } catch (ApiException e) {
                Log.w("LOGIN SOCIAL", "signInResult:failed code=" + e.getStatusCode());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Envoie le compte social vers le serveur pour authentifier l'utilisateur
     */
    private void socialLogin(String email, String id, String name, String network){
        // Keys of the social payload the server expects; "network" is either "facebook" or
        // "google" in this class.
        JSONObject data = new JSONObject();
        try {
            data.put("email_user", email);
            data.put("id_user", id);
            data.put("name", name);
            data.put("network", network);
        }
        catch(JSONException e) {
            Log.e("LOGIN SOCIAL", "JSON FORMAT ERROR");
            return;
        }
        sendLogin(DalvedexApplication.MOBILE_API_URL+"/auth/login/social", data, "Authentification en cours...");
    }

    /**
     * Envoie une requete d'authentification. En cas de succes l'utilisateur et son abonnement
     * actif sont enregistres (comme SignupActivity.socialLogin) puis renvoyes a l'appelant.
     */
    private void sendLogin(String url, JSONObject data, String message){

        // Shown before the request is queued and hidden in both callbacks.
        mDialog = new ProgressDialog(SigninActivity.this);
        mDialog.setTitle("Dalvedex");
        mDialog.setIndeterminate(true);
        mDialog.setMessage(message);
        mDialog.show();

        //creation de l'objet request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url
                ,data, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // handle response
                if (mDialog != null && mDialog.isShowing())
                    mDialog.hide();

                try {
                    if(response.getBoolean("success")){

                        JSONObject  user_json          = response.getJSONObject("user");
                        // abonnement_actif may be JSON null. org.json gives JSONObject.NULL for
                        // it, whose toString is "null", and the check below relies on that. Any
                        // other value is cast to JSONObject.
                        Object      abonnement_object  = user_json.get("abonnement_actif");
                        String      token              = response.getString("token");
                        String      token_type         = response.getString("token_type");
                        // token, token_type and expires_in must all be present; a missing one
                        // throws and falls through to the parse-error toast.
                        Long        expires_in         = response.getLong("expires_in");

                        NodeUser user = new NodeUser(user_json,token,token_type,expires_in);
                        if(!abonnement_object.toString().equals("null")) {
                            NodeAbonnement abonnement = new NodeAbonnement((JSONObject) abonnement_object);
                            // The subscription is saved and attached before user.save().
                            abonnement.save();
                            user.setAbonnement(abonnement);
                        }
                        user.save();

                        Intent intent = new Intent();
                        // The caller reads the signed-in user from this "user" extra in its own
                        // result handler.
                        intent.putExtra("user",user);
                        setResult(RESULT_OK,intent);

                        finish();//Fermer cette activité
                    }
                    else if(response.has("errors") && response.getJSONObject("errors").has("email_user"))
                        mInputEmail.setError(response.getJSONObject("errors").getJSONArray("email_user").get(0).toString());
                    else
                        Toast.makeText(SigninActivity.this,"Email / Mot de passe invalide."
                                ,Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    Log.e("JSONException", e.toString());
                    Toast.makeText(SigninActivity.this,"Erreur lors du traitement de la réponse du serveur."
                            ,Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley also delivers non-2xx HTTP statuses here. Only error bodies sent with a
                // success status reach the "errors" branch above.
                Log.e("JSONException", error.toString());
                VolleyLog.e("LOGIN FORM", error);

                if (mDialog != null && mDialog.isShowing())
                    mDialog.hide();

                Toast.makeText(SigninActivity.this,"Erreur lors de la requete au serveur."
                        ,Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // As in the other screens, this empties the whole shared cache before queuing, so the
        // login response is never served from cache.
        mRequestQueue.getCache().clear();
        mRequestQueue.add(jsonObjectRequest);
    }
}
