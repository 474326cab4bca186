/*
 * Lets the logged-in user edit their profile. The form is pre-filled from the current user,
 * checked locally, then sent as JSON to the account endpoint with a bearer token. On a success
 * reply, the returned last name, first names, email and login are copied into the current user and
 * saved, and that user is handed back to the caller as the activity result. On a failure reply,
 * each server error is shown on its field, and a 401 logs the user out and closes the screen. The
 * current user, the progress dialog and the request queue are shared by onCreate, the submit path
 * and the Volley callbacks.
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

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.R;
import com.dalvedex.models.NodeUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick picks the action by comparing view identity.
 */
public class AccountActivity extends AppCompatActivity implements View.OnClickListener {

    // VIEW FIELDS
    private Toolbar mToolbar;
    private EditText mInputNom;
    private EditText mInputPrenoms;
    private EditText mInputEmail;
    private EditText mInputLogin;
    private EditText mInputPassword;
    private EditText mInputConfirmPassword;
    private Button mBtnSignup;
    private AwesomeValidation awesomeValidation;

    // VALUES FIELDS
    private String mUrl = DalvedexApplication.MOBILE_API_URL + "/account";
    private ProgressDialog mDialog;
    private RequestQueue mRequestQueue;
    /**
     * Set once in onCreate. The success callback changes fields on this reference and persists
     * them with save(), and getHeaders reads its token at send time.
     */
    private NodeUser mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // This must run before the inputs are filled. A null user would fail at the first setText
        // call below.
        mCurrentUser = DalvedexApplication.currentUser();

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setLogo(R.drawable.logo_app);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleInscription = (TextView) findViewById(R.id.textView2);

        Typeface normalFont = Typeface.createFromAsset(getAssets(), "fonts/font3.otf");
        Typeface signatureFont = Typeface.createFromAsset(getAssets(), "fonts/font1.otf");

        titleInscription.setTypeface(normalFont, Typeface.NORMAL);

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

        mInputNom = (EditText) findViewById(R.id.input_nom);
        mInputPrenoms = (EditText) findViewById(R.id.input_prenoms);
        mInputEmail = (EditText) findViewById(R.id.input_email);
        mInputLogin = (EditText) findViewById(R.id.input_login);
        mInputPassword = (EditText) findViewById(R.id.input_password);
        mInputConfirmPassword = (EditText) findViewById(R.id.input_confirm_password);
        mBtnSignup = (Button) findViewById(R.id.btn_signup);

        // Only the four profile fields are pre-filled; both password fields start empty.
        mInputNom.setText(mCurrentUser.getNom_user());
        mInputPrenoms.setText(mCurrentUser.getPrenom_user());
        mInputEmail.setText(mCurrentUser.getEmail_user());
        mInputLogin.setText(mCurrentUser.getPseudo_user());

        // AwesomeValidation
        awesomeValidation.addValidation(this, R.id.input_nom, "^.+$", R.string.nom_error);
        // The pattern "^.+$" needs at least one character, so an empty field fails, just as for
        // the last name above.
        awesomeValidation.addValidation(this, R.id.input_prenoms, "^.+$", R.string.prenoms_error);
        awesomeValidation.addValidation(this, R.id.input_email, Patterns.EMAIL_ADDRESS, R.string.email_error);
        awesomeValidation.addValidation(this, R.id.input_login, "^.+$", R.string.login_error);
        // This rule checks that the confirmation text equals the password field's text. The
        // password field has no pattern rule of its own.
        awesomeValidation.addValidation(this, R.id.input_confirm_password, R.id.input_password, R.string.password_confirmation_error);

        mBtnSignup.setOnClickListener(this);
    }

    private Drawable resize(int imageId, int width, int height) {
        Bitmap b=((BitmapDrawable)ContextCompat.getDrawable(this, imageId)).getBitmap() ;
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    private void submitForm() {
        // ValidateForm
        if (!awesomeValidation.validate()) {
            return;
        }

        // These keys match the server's field names, which are the same names the error reply uses
        // below.
        JSONObject json = new JSONObject();
        try {
            json.put("nom_user", mInputNom.getText().toString());
            json.put("prenom_user", mInputPrenoms.getText().toString());
            json.put("email_user", mInputEmail.getText().toString());
            json.put("pseudo_user", mInputLogin.getText().toString());
            json.put("password_user", mInputPassword.getText().toString());
            json.put("password_user_confirmation", mInputPassword.getText().toString());
        } catch (JSONException e) {
            // The method returns before the dialog is created, so nothing needs closing.
            Log.e("ACCOUNT FORM", "JSON FORMAT ERROR");
            return;
        }

        // The dialog is shown before the request is queued. Both the success and the error
        // callback hide it.
        mDialog = new ProgressDialog(AccountActivity.this);
        mDialog.setTitle("Dalvedex");
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Modification en cours...");
        mDialog.show();

        // Because a JSON body is passed and no method is given, Volley sends this as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(mUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Close progress
                if(mDialog != null && mDialog.isShowing()){
                    mDialog.hide();
                }

                // A missing key or a wrong type in the reply throws JSONException, which is only
                // logged. The dialog is already hidden, so the form stays open for another try.
                try {
                    // org.json's getBoolean accepts a JSON true or the string "true". Any other
                    // value throws.
                    Boolean success = response.getBoolean("success");
                    if (success) {
                        JSONObject userObject = response.getJSONObject("user");
                        NodeUser user = new NodeUser(userObject);
                        // Last name, first names, email and login are copied back; the stored
                        // token is kept as it was.
                        mCurrentUser.setNom_user(user.getNom_user());
                        mCurrentUser.setPrenom_user(user.getPrenom_user());
                        mCurrentUser.setEmail_user(user.getEmail_user());
                        mCurrentUser.setPseudo_user(user.getPseudo_user());
                        mCurrentUser.save();

                        Toast.makeText(AccountActivity.this, "Vos modifications ont bien été enregistrées.", Toast.LENGTH_LONG).show();

                        Intent returnIntent = new Intent();
                        // The caller gets RESULT_OK with the updated user under the key "user".
                        returnIntent.putExtra("user", mCurrentUser);
                        setResult(RESULT_OK,returnIntent);
                        finish();

                    } else {
                        // The errors object maps a field name to an array of messages, and only
                        // the first message is shown. For example,
                        // {"email_user":["taken","invalid"]} puts "taken" on the email field. Keys
                        // not tested below, such as the confirmation key, are ignored.
                        JSONObject errorsObject = response.getJSONObject("errors");
                        Iterator<String> iterator = errorsObject.keys();

                        while (iterator.hasNext()) {
                            String fieldName = iterator.next();

                            if (fieldName.equals("nom_user")) {
                                EditText editText = mInputNom;
                                // An empty array makes get(0) throw. That ends the loop, so fields
                                // later in the key order get no error.
                                String error = errorsObject.getJSONArray(fieldName).get(0).toString();
                                editText.setError(error);
                            }

                            if (fieldName.equals("prenom_user")) {
                                EditText editText = mInputPrenoms;
                                String error = errorsObject.getJSONArray(fieldName).get(0).toString();
                                editText.setError(error);
                            }

                            if (fieldName.equals("email_user")) {
                                EditText editText = mInputEmail;
                                String error = errorsObject.getJSONArray(fieldName).get(0).toString();
                                editText.setError(error);
                            }

                            if (fieldName.equals("pseudo_user")) {
                                EditText editText = mInputLogin;
                                String error = errorsObject.getJSONArray(fieldName).get(0).toString();
                                editText.setError(error);
                            }

                            if (fieldName.equals("password_user")) {
                                EditText editText = mInputPassword;
                                String error = errorsObject.getJSONArray(fieldName).get(0).toString();
                                editText.setError(error);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSONException", error.toString());
                VolleyLog.e("ACCOUNT FORM", error);

                //Close progress
                if(mDialog != null && mDialog.isShowing()){
                    mDialog.hide();
                }

                // Only a 401 logs the user out. Any other failure, including one with no network
                // response at all, just hides the dialog and leaves the form as it is.
                if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
                    Toast.makeText(AccountActivity.this, "Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté.", Toast.LENGTH_LONG).show();
                    DalvedexApplication.logout(AccountActivity.this);
                    finish();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it sends the request, so it uses whatever token the
                // current user holds at that moment.
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Authorization", "Bearer " + mCurrentUser.getToken());
                return headers;
            }
        };

        // Each submission goes through the app's one queue.
        mRequestQueue = DalvedexApplication.getRequestQueue();
        mRequestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        // Only the save button registers this listener. The identity check keeps any other view
        // from submitting.
        if (v == mBtnSignup) {
            submitForm();
        }
    }
}
