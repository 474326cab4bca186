/*
 * Shows the comments of one item and lets a logged-in user post a new one, using the item id and
 * title passed in the launching Intent. onCreate wires the toolbar, list, retry button and comment
 * form, then calls loadContent, which fetches a JSON array from the mobile API and rebuilds the
 * shared comment list shown by the adapter. Submitting the form sends the text with the user's
 * token in an X-Authorization header. On either request, an HTTP 401 reply shows a notice and logs
 * the user out through DalvedexApplication.
 */
package com.dalvedex.activites;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.dalvedex.DalvedexApplication;
import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.adapters.CommentaireAdapter;
import com.dalvedex.models.Commentaire;
import com.dalvedex.models.NodeUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentaireActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private RecyclerView mRecycler;
    private Button mError_refresh;
    private CommentaireAdapter mAdapter;
    /**
     * Backing list handed to the adapter in onCreate; loadContent empties it through clear() and
     * refills it before notifying the adapter.
     */
    private ArrayList<Commentaire> mList = new ArrayList<>();
    private RequestQueue mRequestQueue;
    /**
     * Target of comment submissions; it is built with the same expression as url, so posting and
     * loading use one endpoint.
     */
    private String URL_POST_COMMENT = "";
    private ProgressBar mProgressBar;
    private TextView mCommentaireEmpty;
    /**
     * Id of the item whose comments are shown; it falls back to 0 when the Intent carries no
     * "ID_ITEM" extra.
     */
    private int ID_ITEM;
    private String TITLE;
    private EditText mInputCommentaire;
    private Button mBtnSubmitComments;
    private AwesomeValidation awesomeValidation;
    private ProgressDialog mDialog;
    /**
     * Null when no user is logged in; that decides whether the form is shown and whether
     * loadContent sends a token.
     */
    private NodeUser mCurrentUser;
    private  RelativeLayout mLayoutCommentForm;
    /**
     * Address for loading the comment list, reused by the retry button.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentaire);

        // Read once here, so a logout that happens later in this screen does not reset the field.
        mCurrentUser = DalvedexApplication.currentUser();

        Intent inputIntent = getIntent();
        ID_ITEM = inputIntent.getIntExtra("ID_ITEM", 0);
        TITLE = inputIntent.getStringExtra("TITLE");

        // Because concat binds before +, an ID_ITEM of 42 gives MOBILE_API_URL followed by
        // "/commentaire/42".
        url = DalvedexApplication.MOBILE_API_URL+"/commentaire/".concat(ID_ITEM+"");
        URL_POST_COMMENT = DalvedexApplication.MOBILE_API_URL+"/commentaire/".concat(ID_ITEM+"");

        mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        mToolbar.setLogo(R.drawable.logo_app);
        // The back arrow closes this screen instead of navigating up.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mToolbar.setTitle(TITLE);
        setTitle(TITLE);

        // get recycler
        mRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        //set adapter
        mAdapter = new CommentaireAdapter(mList, this);
        // The adapter is created before any data arrives, so the list starts empty and loadContent
        // fills it in place.
        mRecycler.setAdapter(mAdapter);

        // error refresh switch and action
        mError_refresh = (Button) findViewById(R.id.error_refresh);
        mError_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays a short rotation and a loading toast as feedback, then repeats the same
                // fetch that onCreate made.
                Animation rotate_up_down = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_scale_up_down);
                rotate_up_down.setDuration(500);
                mError_refresh.startAnimation(rotate_up_down);
                Toast.makeText(getBaseContext(), getString(R.string.loading_data_text), Toast.LENGTH_SHORT).show();
                loadContent(url);
            }
        });
        // Hidden at start; only loadContent's error listener makes it visible again.
        mError_refresh.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        //commentaire empty
        mCommentaireEmpty = (TextView) findViewById(R.id.commentaire_empty);

        //COMMENTAIRE VALIDATION FORM
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Requires at least one character in the comment field, otherwise the comment_error
        // message is shown on it and validate() returns false.
        awesomeValidation.addValidation(CommentaireActivity.this, R.id.input_comment, "^.+$", R.string.comment_error);
        //COMMENTAIRE FORM INPUT
        mInputCommentaire = (EditText) findViewById(R.id.input_comment);

        mBtnSubmitComments = (Button) findViewById(R.id.btn_submit_comments);
        mBtnSubmitComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(awesomeValidation.validate()){

                    JSONObject data = new JSONObject();
                    try {
                        // The server reads the comment text under the "libelle_commentaire" key,
                        // the same key it uses for field errors in its reply.
                        data.put("libelle_commentaire", mInputCommentaire.getText().toString() );

                    }  catch (org.json.JSONException ex) {
                        Log.e("FORMULAIRE COMMENTAIRE", "JSON FORMAT ERROR");
                        return;
                    }

                    // Prepare dialog
                    mDialog = new ProgressDialog(CommentaireActivity.this);
                    mDialog.setTitle("Dalvedex");
                    mDialog.setIndeterminate(true);
                    mDialog.setMessage("Soumission du commentaire...");
                    // A new blocking dialog is shown for each submission; both listeners hide it
                    // before handling the reply.
                    mDialog.show();

                    //POST THE COMMENT TO THE SERVER
                    JsonObjectRequest request = new JsonObjectRequest(URL_POST_COMMENT, data, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // hide dialog
                            if (mDialog != null && mDialog.isShowing())
                                mDialog.hide();

                            boolean success = false;
                            try{
                                // getBoolean throws when "success" is missing or not a boolean,
                                // which sends control to the generic processing-error toast below.
                                success = response.getBoolean("success");
                                if(success){
                                    // The field is cleared only on success; the list is not
                                    // reloaded here, so the new comment appears only after a later
                                    // load.
                                    CommentaireActivity.this.mInputCommentaire.setText("");
                                    Toast.makeText(CommentaireActivity.this, "Votre commentaire a bien été soumis.", Toast.LENGTH_LONG).show();

                                }else{
                                    // Expects a reply shaped like
                                    // {"success":false,"errors":{"libelle_commentaire":["message"]}},
                                    // one array of messages per field.
                                    JSONObject commentErrors = response.getJSONObject("errors");
                                    Iterator<String> iter = commentErrors.keys();
                                    while(iter.hasNext()) {
                                        String key = iter.next();
                                        if(key.equals("libelle_commentaire")){
                                            // Only the first message for the comment field is
                                            // shown inline; errors under other keys are ignored
                                            // apart from the general toast.
                                            CommentaireActivity.this.mInputCommentaire.setError(commentErrors.getJSONArray(key).get(0).toString() );
                                        }
                                    }
                                    Toast.makeText(CommentaireActivity.this, R.string.comment_error, Toast.LENGTH_LONG).show();
                                }
                            }catch(JSONException e){
                                Log.e("JSONException", e.toString());
                                Toast.makeText(CommentaireActivity.this, "Erreur lors du traitement de la réponse du serveur.", Toast.LENGTH_LONG).show();
                            }


                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("JSONException", error.toString()  );
                            VolleyLog.e("FORMULAIRE COMMENTAIRE", error);
                            // hide dialog
                            if (mDialog != null && mDialog.isShowing())
                                mDialog.hide();


                            //401: the account was connected on another device, log the user out
                            if(error.networkResponse != null && error.networkResponse.statusCode == 401 ){

                                // A 401 means the session is no longer valid, so the user is
                                // logged out; any other failure, including no network reply at
                                // all, only gets a generic toast.
                                Toast.makeText(
                                        CommentaireActivity.this,
                                        "Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté.", Toast.LENGTH_LONG).show();
                                DalvedexApplication.logout(CommentaireActivity.this);
                            }else{
                                Toast.makeText(CommentaireActivity.this, "Erreur lors de la requete au serveur.", Toast.LENGTH_LONG).show();
                            }


                        }
                    })
                    { @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // The token is sent as a bearer value in a custom X-Authorization header,
                        // not in the standard Authorization header.
                        params.put("X-Authorization", "Bearer " + mCurrentUser.getToken());
                        return params;
                    }
                    };
                    mRequestQueue = DalvedexApplication.getRequestQueue();

                    // Volley sends this JsonObjectRequest as a POST because it was given a
                    // non-null JSON body.
                    mRequestQueue.add(request);

                }
            }
        });


        mLayoutCommentForm = (RelativeLayout) findViewById(R.id.LayoutCommentForm);
        //display the comment form only when a user is logged in
        if(mCurrentUser != null){
            // The form becomes visible only with a logged-in user; anonymous visitors can still
            // read the list.
            mLayoutCommentForm.setVisibility(View.VISIBLE);
        }

        //request for comments
        loadContent(url);
    }

    /**
     * Shows the spinner, issues a GET for the JSON array of comments and, on reply, rebuilds
     * mList; on failure it brings back the retry button.
     */
    private void loadContent(String url){
        // The retry button is hidden during the request so it cannot start a second load at the
        // same time.
        mError_refresh.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        JsonArrayRequest dataRequest = new JsonArrayRequest(
                url,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {
                        // Empties the old entries first, so a reload replaces the list instead of
                        // appending duplicates.
                        clear();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // Get current json object
                                JSONObject commentaire = response.getJSONObject(i);
                                Commentaire mCurrentComment = new Commentaire();
                                // Any missing or wrongly typed field throws JSONException, and
                                // only that element is skipped; the loop goes on with the next
                                // one.
                                mCurrentComment.setId_commentaire(commentaire.getInt("id_commentaire"));
                                mCurrentComment.setId_item(commentaire.getInt("id_item"));
                                mCurrentComment.setType_commentaire(commentaire.getInt("type_commentaire"));
                                mCurrentComment.setEtat_valide(commentaire.getInt("etat_valide"));
                                mCurrentComment.setLibelle_commentaire(MainActivity.toUtf8(commentaire.getString("libelle_commentaire")));
                                mCurrentComment.setDate_creation(MainActivity.toUtf8(commentaire.getString("date_creation")));
                                mCurrentComment.setDate_modification(MainActivity.toUtf8(commentaire.getString("date_modification")));
                                mCurrentComment.setCree_par(MainActivity.toUtf8(commentaire.getString("cree_par")));
                                mCurrentComment.setModifie_par(MainActivity.toUtf8(commentaire.getString("modifie_par")));
                                mCurrentComment.setPseudo_user(MainActivity.toUtf8(commentaire.getString("pseudo_user")));
                                mCurrentComment.setImage_user(MainActivity.toUtf8(commentaire.getString("image_user")));
                                // An entry is added only after every field has been read, so a
                                // half-filled comment never reaches the list.
                                mList.add(mCurrentComment);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The empty message depends on the raw array length, so a non-empty array
                        // whose elements all fail to parse still leaves it hidden.
                        if(response.length() == 0){
                            CommentaireActivity.this.mCommentaireEmpty.setVisibility(View.VISIBLE);
                        }
                        // One notify after the loop redraws all rows at once, after the spinner's
                        // request is done.
                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                        mError_refresh.clearAnimation();
                        mError_refresh.setVisibility(View.GONE);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("NewsContentActivity", "Error: " + error);
                mProgressBar.setVisibility(View.GONE);
                mError_refresh.clearAnimation();
                // Making the retry button visible is the only path back to loading after a
                // failure.
                mError_refresh.setVisibility(View.VISIBLE);



                //401: the account was connected on another device, log the user out
                if(error.networkResponse != null && error.networkResponse.statusCode == 401 ){

                    Toast.makeText(
                            CommentaireActivity.this,
                    "Une connexion à votre compte sur un autre périphérique a été détectée. Vous avez été déconnecté.", Toast.LENGTH_LONG).show();
                    // Same 401 handling as for posting; other errors show a Snackbar anchored to
                    // the list.
                    DalvedexApplication.logout(CommentaireActivity.this);
                }else{
                    Snackbar.make(mRecycler, getResources().getString(R.string.error_text), Snackbar.LENGTH_LONG).show();
                }
            }
        }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The header is added only for a logged-in user, so loading works without a token.
                if(CommentaireActivity.this.mCurrentUser != null){
                    params.put("X-Authorization", "Bearer " + CommentaireActivity.this.mCurrentUser.getToken());
                }
                return params;
            }
        };

        mRequestQueue = DalvedexApplication.getRequestQueue();
        // The queue's cache is cleared before each load so the reply comes from the server and a
        // cached list is not reused.
        mRequestQueue.getCache().clear();
        mRequestQueue.add(dataRequest);
    }

    /**
     * Public so it can be called from the response listener; notifying right after the clear keeps
     * the adapter consistent with the now-empty list.
     */
    public void clear(){
        this.mList.clear();
        this.mAdapter.notifyDataSetChanged();
    }



    /**
     * Returns a scaled copy of a drawable resource at the given pixel size, for example width 48
     * and height 48, scaled without filtering.
     */
    private Drawable resize(int ID, int width, int height){
        // The cast requires the resource to be bitmap-backed; a vector or shape drawable would
        // throw ClassCastException here.
        Bitmap b=((BitmapDrawable)ContextCompat.getDrawable(this, ID)).getBitmap();
        Bitmap bitmapResized=Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
}
