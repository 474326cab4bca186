/*
 * Registers a new account, either through a form whose fields are checked locally and posted as
 * JSON to the register endpoint, or through Facebook or Google sign-in, whose profile is posted to
 * the social login endpoint. Both server paths share the mDialog progress dialog and the
 * application-wide Volley queue. On success each builds a NodeUser from the reply's user object
 * and token fields, saves it, returns it to the calling activity as the "user" extra with
 * RESULT_OK and finishes. onCreate wires the validation rules, the Facebook callback and the
 * Google client before any click can use them. Results from both sign-in screens come back through
 * onActivityResult.
 */
package com.dalvedex.activites;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the signup button, the form's Facebook button and the Google
 * sign-in button, and tells them apart in onClick.
 */
public class SignupActivity extends AppCompatActivity implements View.OnClickListener {

    /*******************************************************************
     *                          FIELD
     *******************************************************************/
    private EditText mInputNom;
    private EditText mInputPrenoms;
    private EditText mInputEmail;
    private EditText mInputLogin;
    private EditText mInputPassword;
    /**
     * Checked by the validator only against the password field's content.
     */
    private EditText mInputConfirmPassword;

    /**
     * Matched in onClick by object reference rather than by id.
     */
    private Button   mBtnSignup;

    /**
     * Facebook SDK button; the form's own mBtnFacebook starts its login through performClick.
     */
    private LoginButton loginButton;
    /**
     * Built in onCreate with email access requested; signIn takes its launch intent from it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Tags the Google sign-in launch so onActivityResult can separate its result from the ones the
     * Facebook SDK handles.
     */
    private static final int RC_SIGN_IN = 1;

    private View mRootView;
    private Toolbar mToolbar;

    /**
     * Built once per instance from the application's base URL; socialLogin builds its own URL
     * inline instead.
     */
    private String mUrl  = DalvedexApplication.MOBILE_API_URL+"/auth/register";
    /**
     * Fetched again from the application before each send, so every request here goes through the
     * same shared queue.
     */
    private RequestQueue mRequestQueue;

    /**
     * Shared by submitForm and socialLogin; each call replaces it with a new dialog, so the
     * response handlers hide whichever dialog was created last.
     */
    private ProgressDialog mDialog;

    private AwesomeValidation awesomeValidation;

    /**
     * Receives the activity results forwarded from onActivityResult, which is how the Facebook
     * login callback registered below gets called.
     */
    private CallbackManager   callbackManager;
    private Button            mBtnFacebook;

    /*******************************************************************
     * onCreate is called
     *******************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        mRootView = findViewById(android.R.id.content);

        mToolbar   = (Toolbar)findViewById(R.id.toolbar1);
        // The toolbar must be installed as the action bar before its icon and logo are set.
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setLogo(R.drawable.logo_app);


        // Finishing without setResult hands the caller RESULT_CANCELED and no user.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        TextView mTextView2 = (TextView)findViewById(R.id.textView2);
        TextView mTextView4 = (TextView)findViewById(R.id.textView4);

        Typeface custom_font2 = Typeface.createFromAsset(getAssets(), "fonts/font3.otf");
        Typeface.createFromAsset(getAssets(), "fonts/font1.otf");

        mTextView2.setTypeface(custom_font2,Typeface.NORMAL);
        mTextView4.setTypeface(custom_font2,Typeface.NORMAL);

        //validation des champs saisies
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

        mInputNom             = (EditText) findViewById(R.id.input_nom);
        mInputPrenoms         = (EditText) findViewById(R.id.input_prenoms);
        mInputEmail           = (EditText) findViewById(R.id.input_email);
        mInputLogin           = (EditText) findViewById(R.id.input_login);
        mInputPassword        = (EditText) findViewById(R.id.input_password);
        mInputConfirmPassword = (EditText) findViewById(R.id.input_confirm_password);

        mBtnSignup   		  = (Button)findViewById(R.id.btn_signup);

        // "^.+$" only demands at least one character, so an empty name fails and shows nom_error,
        // while "a" passes.
        awesomeValidation.addValidation(this, R.id.input_nom, "^.+$", R.string.nom_error);
        awesomeValidation.addValidation(this, R.id.input_prenoms, "^.+$", R.string.prenoms_error);
        // Uses the platform's email pattern instead of a custom regex.
        awesomeValidation.addValidation(this, R.id.input_email, android.util.Patterns.EMAIL_ADDRESS, R.string.email_error);
        awesomeValidation.addValidation(this, R.id.input_login, "^.+$", R.string.login_error);
        awesomeValidation.addValidation(this, R.id.input_password, "^.+$", R.string.password_error);
        // This rule compares the two fields' contents instead of matching a regex.
        awesomeValidation.addValidation(this, R.id.input_confirm_password, R.id.input_password, R.string.password_confirmation_error);

        mBtnSignup.setOnClickListener(this);


        loginButton = (LoginButton) findViewById(R.id.login_button);
        // Email permission is needed so the Graph request below can return the address that
        // socialLogin sends.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.setLoginText("S'inscrire avec Facebook");

        mBtnFacebook = (Button)findViewById(R.id.btn_facebook);
        mBtnFacebook.setOnClickListener(this);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Asks the Graph API for the signed-in user's own profile with the token just
                // granted; the parameters set below limit the reply to id, name and email.
                GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                // getString throws when a key is absent, for instance when the
                                // user declined the email permission; the catch below then only
                                // prints the trace and no social login is sent.
                                String email  = object.getString("email");
                                String id     = object.getString("id");
                                String name   = object.getString("name");

                                // Same keys as the Google path; only "network" differs, which lets
                                // the server tell the providers apart.
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("email_user", email);
                                    data.put("id_user", id);
                                    data.put("name", name);
                                    data.put("network", "facebook");
                                }
                                catch(JSONException e) {
                                    // Nothing is sent when the payload cannot be built.
                                    Log.e("SIGNUP SOCIAL", "JSON FORMAT ERROR");
                                    return;
                                }
                                //loggin
                                socialLogin(data);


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
            // Cancel and error are ignored; no dialog has been shown yet at this point, so there
            // is nothing to hide.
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
        // requestEmail makes account.getEmail return the address in handleSignInResult.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Set the dimensions of the sign-in button.
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // The click is routed to onClick and matched there by the button's id.
        signInButton.setOnClickListener(this);
        // Set the text of the TextView inside of the SignInButton
        ((TextView) signInButton.getChildAt(0)).setText("S'inscrire avec Google");


    }//------------------------------------------------------onCreate--------------------------------

    /**
     * Redimensionnement d'une image
     * @param id_resource_image identifiant de la ressource image
     * @param width largeur voulue
     * @param height hauteur voulue
     * @return l'image redimensionnee
     */
    private Drawable resize(int id_resource_image, int width, int height) {
        // The cast assumes the resource decodes to a BitmapDrawable; any other drawable type, such
        // as a vector, throws ClassCastException here.
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, id_resource_image)).getBitmap();
        // With filtering off, scaling a 48x48 image to 24x24 drops pixels instead of blending
        // them, so edges stay hard.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /*******************************************************************
     * Fonction de soumission du formulaire
     *******************************************************************/
    private void submitForm() {

        // validate runs all six rules and marks each failing field; when any fails, nothing is
        // sent and no dialog appears.
        if(awesomeValidation.validate()){

            //Construction de la requete JSON
            JSONObject data = new JSONObject();

            try
            {
                // These keys are the server's field names; the error loop below maps the same
                // names back onto the fields.
                data.put("nom_user", mInputNom.getText().toString());
                data.put("prenom_user", mInputPrenoms.getText().toString());
                data.put("email_user", mInputEmail.getText().toString());
                data.put("pseudo_user", mInputLogin.getText().toString());
                data.put("password_user", mInputPassword.getText().toString());
                data.put("password_user_confirmation", mInputPassword.getText().toString());
            }
            catch(JSONException e) {
                Log.e("SIGNUP FORM", "JSON FORMAT ERROR");
                return;
            }

            // Shown before the request is queued and hidden by whichever listener answers.
            mDialog = new ProgressDialog(this);
            mDialog.setTitle("Dalvedex");
            mDialog.setIndeterminate(true);
            mDialog.setMessage("Inscription en cours...");
            mDialog.show();

            //creation de l'objet request
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(mUrl
                    ,data, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // handle response
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.hide();

                    Boolean success = false;
                    NodeUser user   = null;

                    try {
                        // A reply without "success" throws and lands in the catch below with the
                        // dialog already hidden.
                        success     = response.getBoolean("success");
                        if(success){
                            // Without a "user" key, user stays null and the caller still gets
                            // RESULT_OK with a null "user" extra.
                            if(response.has("user")){
                                JSONObject  user_json  = response.getJSONObject("user");
                                String      token      = response.getString("token");
                                String      token_type = response.getString("token_type");
                                Long        expires_in = response.getLong("expires_in");

                                user = new NodeUser(user_json,token,token_type,expires_in);
                                // The user is saved before the result is set, so it is stored even
                                // if the caller ignores the intent.
                                user.save();

                            }

                            Intent intent = new Intent();
                            intent.putExtra("user",user);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                        else{//il y a des erreurs d'inscription
                            // Each error key maps to an array of messages and only the first one
                            // is shown; for {"email_user":["taken"]} the email field shows
                            // "taken". Keys other than the five checked below are ignored.
                            JSONObject errorsJsonObject = response.getJSONObject("errors");
                            Iterator iter = errorsJsonObject.keys();

                            while (iter.hasNext()) {
                                String key = (String) iter.next();

                                if(key.equals("nom_user"))
                                    mInputNom.setError(errorsJsonObject.getJSONArray(key).get(0).toString());
                                if(key.equals("prenom_user"))
                                    mInputPrenoms.setError(errorsJsonObject.getJSONArray(key).get(0).toString());
                                if(key.equals("email_user"))
                                    mInputEmail.setError(errorsJsonObject.getJSONArray(key).get(0).toString());
                                if(key.equals("pseudo_user"))
                                    mInputLogin.setError(errorsJsonObject.getJSONArray(key).get(0).toString());
                                if(key.equals("password_user"))
                                    mInputPassword.setError(errorsJsonObject.getJSONArray(key).get(0).toString());
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed replies are only logged; the form stays open with no message
                        // for the user.
                        Log.e("JSONException", e.toString());
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // handle error
                    Log.e("JSONException", error.toString());
                    // A network or HTTP failure is only logged and the dialog hidden; no message
                    // reaches the user on this path.
                    VolleyLog.e("SIGNUP FORM", error);

                    if (mDialog != null && mDialog.isShowing())
                        mDialog.hide();

                }
            });

            // Adding request to request queue
            mRequestQueue = DalvedexApplication.getRequestQueue();
            // Clearing the cache of the shared queue drops every cached response in the
            // application, not only this endpoint's.
            mRequestQueue.getCache().clear();
            // Volley sends the request in the background and calls the listeners above on the main
            // thread.
            mRequestQueue.add(jsonObjectRequest);
        }


    }//----------------------------------------------------------------------------


    /*******************************************************************
     * Fonction click on botton
     *******************************************************************/
    @Override
    public void onClick(View view) {

        // The signup button is handled here; its id has no case in the switch below, so it
        // triggers only submitForm.
        if(view == mBtnSignup){
            submitForm();
        }

        switch (view.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.btn_facebook:
                // Starts the Facebook login held by the form's LoginButton.
                loginButton.performClick();
                break;
        }
    }


    //google signin
    /**
     * Permet d'authentifier l'utilisateur avec son compte google
     */
    private void signIn() {

        // The chosen account comes back through onActivityResult under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * On success authentification google
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result is first passed to the Facebook callback manager, so Facebook logins reach
        // the callback registered in onCreate; Google's result is then handled separately.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getSignedInAccountFromIntent returns a task that is already complete, so
            // handleSignInResult can read it at once.
            handleSignInResult(task);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * traitement de la reponse de l'authentification google
     * @param completedTask
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the catch below
            // only logs the status code and nothing is sent.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String email  = account.getEmail();
            String id     = account.getId();
            // When the display name is null, JSONObject.put removes the key rather than storing
            // null, so "name" is left out of the payload.
            String name   = account.getDisplayName();

            JSONObject data = new JSONObject();
            try {
                data.put("email_user", email);
                data.put("id_user", id);
                data.put("name", name);
                data.put("network", "google");
            }
            catch(JSONException e) {
                // Nothing is sent when the payload cannot be built.
                Log.e("SIGNUP SOCIAL", "JSON FORMAT ERROR");
                return;
            }
            //loggin
            socialLogin(data);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("LOGIN SOCIAL", "signInResult:failed code=" + e.getStatusCode());

        }
    }


    /**
     * Envoie une requete vers le serveur pour authentifier l'utilisateur
     *
     */
    private void socialLogin(JSONObject data){


        // Replaces mDialog, so a dialog left over from an earlier request is no longer hidden by
        // these listeners.
        mDialog = new ProgressDialog(SignupActivity.this);
        mDialog.setTitle("Dalvedex");
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Authentification en cours...");
        mDialog.show();


        //creation de l'objet request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(DalvedexApplication.MOBILE_API_URL+"/auth/login/social"
                ,data, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // handle response
                if (mDialog != null && mDialog.isShowing())
                    mDialog.hide();

                Boolean success = false;
                NodeUser user     = null;


                try {
                    success     = response.getBoolean("success");
                    if(success){

                        // Unlike submitForm, "user" is required here; a missing key throws and
                        // shows the error toast below.
                        JSONObject  user_json      = response.getJSONObject("user");
                        // A JSON null comes back as JSONObject.NULL, whose string form is "null";
                        // the check below relies on that to skip users without a subscription.
                        Object      abonnement_object  = user_json.get("abonnement_actif");
                        String      token          = response.getString("token");
                        String      token_type     = response.getString("token_type");
                        Long        expires_in     = response.getLong("expires_in");

                        user = new NodeUser(user_json,token,token_type,expires_in);
                        if(!abonnement_object.toString().equals("null")) {
                            // The subscription is saved and attached to the user before user.save,
                            // so both are stored.
                            NodeAbonnement abonnement = new NodeAbonnement((JSONObject) abonnement_object);
                            abonnement.save();

                            user.setAbonnement(abonnement);

                        }
                        // Saved before the result is set, as in submitForm.
                        user.save();

                        Intent intent = new Intent();
                        intent.putExtra("user",user);
                        setResult(RESULT_OK,intent);

                        finish();//Fermer cette activité


                    }
                    else
                        Toast.makeText(SignupActivity.this,"Erreur lors du traitement de la réponse."
                                ,Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    // Missing keys such as "token" or "abonnement_actif" end here with a toast.
                    Log.e("JSONException", e.toString());
                    Toast.makeText(SignupActivity.this,"Erreur lors du traitement de la réponse du serveur."
                            ,Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("JSONException", error.toString());
                VolleyLog.e("LOGIN FORM", error);

                if (mDialog != null && mDialog.isShowing())
                    mDialog.hide();

                // Unlike submitForm, a failed request here is reported to the user.
                Toast.makeText(SignupActivity.this,"Erreur lors de la requete au serveur."
                        ,Toast.LENGTH_LONG).show();

            }
        });

        // Adding request to request queue
        mRequestQueue = DalvedexApplication.getRequestQueue();
        // Clearing the cache of the shared queue drops every cached response in the application,
        // as in submitForm.
        mRequestQueue.getCache().clear();
        // Volley sends the request in the background and calls the listeners above on the main
        // thread.
        mRequestQueue.add(jsonObjectRequest);

    }
}
