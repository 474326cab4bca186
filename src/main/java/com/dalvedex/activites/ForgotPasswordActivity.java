/*
 * Collects an email address, checks it against Android's email pattern and sends it as the JSON
 * field email_user to the password-forgot endpoint, showing a progress dialog while the request
 * runs. A response with success true shows a confirmation, sets RESULT_OK and finishes; otherwise
 * the first server message for email_user is set as an error on the email field. Clicking the
 * button is the only path into submitForm, and nothing is sent when validation fails.
 */
package com.dalvedex.activites;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.dalvedex.DalvedexApplication;
import com.dalvedex.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mInputEmail;
    private Toolbar mToolbar;
    private Button mBtnForgot;

    private RequestQueue mRequestQueue;
    private ProgressDialog mDialog;

    /**
     * Endpoint built from MOBILE_API_URL when the activity is created.
     */
    private String mUrl = DalvedexApplication.MOBILE_API_URL+"/auth/password/forgot";

    /**
     * Holds the email rule registered in onCreate; submitForm calls validate() on it before
     * sending anything.
     */
    private AwesomeValidation awesomeValidation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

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

        TextView mTitle = (TextView) findViewById(R.id.textView2);
        // The title uses font3; font1 is loaded on the next line but not applied to any view.
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/font3.otf");
        Typeface.createFromAsset(getAssets(), "fonts/font1.otf");
        mTitle.setTypeface(mFont, Typeface.NORMAL);

        // Form Validation
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

        mInputEmail = (EditText) findViewById(R.id.input_email);
        mBtnForgot = (Button) findViewById(R.id.btn_forgot);

        // Ties the input_email field to Patterns.EMAIL_ADDRESS, with R.string.email_error as the
        // message when the text does not match.
        awesomeValidation.addValidation(this, R.id.input_email,
                Patterns.EMAIL_ADDRESS, R.string.email_error);
        mBtnForgot.setOnClickListener(this);
    }

    /**
     * Scales a bitmap drawable resource to exactly width by height pixels without filtering; the
     * cast requires a BitmapDrawable.
     */
    private Drawable resize(int drawable, int width, int height) {
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, drawable)).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    private void submitForm() {
        // When validation fails nothing is sent, and the validator reports the problem on the
        // field.
        if(awesomeValidation.validate()){
            JSONObject data = new JSONObject();

            try {
                // The request body has one key, email_user, holding the raw text of the field.
                data.put("email_user", mInputEmail.getText().toString());
            } catch (JSONException e) {
                Log.e("PASSWORD FORGOT FORM" , "JSON FORMAT ERROR");
                return;
            }

            // A new dialog is created for each submit, and both callbacks below hide it.
            mDialog = new ProgressDialog(this);
            mDialog.setTitle("Dalvedex");
            mDialog.setIndeterminate(true);
            mDialog.setMessage("Traitement en cours...");
            mDialog.show();

            // Because a non-null body is passed, Volley sends this request as a POST.
            JsonObjectRequest mJsonRequest = new JsonObjectRequest(mUrl, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            if(mDialog != null && mDialog.isShowing()){
                                mDialog.hide();
                            }
                            try {
                                // getBoolean throws a JSONException if success is missing or not a
                                // boolean; it is caught below and only logged, with the dialog
                                // already hidden.
                                if(response.getBoolean("success")){
                                    Toast.makeText(ForgotPasswordActivity.this, "Un email de réinitialisation de mot de passe vous a été envoyé!", Toast.LENGTH_LONG).show();
                                    ForgotPasswordActivity.this.setResult(Activity.RESULT_OK);
                                    ForgotPasswordActivity.this.finish();
                                }else{

                                    // errors maps field names to arrays of messages, and only
                                    // email_user is used; for example, {"email_user": ["a", "b"]}
                                    // sets "a" on the email field.
                                    JSONObject errorsJSONObject = response.getJSONObject("errors");
                                    Iterator<String> iterator = errorsJSONObject.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();

                                        if(key.equals("email_user")){
                                            mInputEmail.setError(errorsJSONObject.getJSONArray(key).get(0).toString());
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("JSONException" , e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP error the dialog is hidden and a toast is
                            // shown; the form stays open so the user can try again.
                            Log.e("JSONException" , error.toString());
                            VolleyLog.e("PASSWORD FORGOT FORM", error);
                            if(mDialog != null && mDialog.isShowing()){
                                mDialog.hide();
                            }
                            Toast.makeText(ForgotPasswordActivity.this, "Erreur lors de la requete au serveur.", Toast.LENGTH_LONG).show();
                        }
                    });
            // The app's queue, with its cache cleared so the request is not answered from cache.
            mRequestQueue = DalvedexApplication.getRequestQueue();
            mRequestQueue.getCache().clear();
            mRequestQueue.add(mJsonRequest);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the forgot button is registered with this listener, in onCreate.
        if (v == mBtnForgot){
            submitForm();
        }
    }
}
