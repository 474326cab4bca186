/*
 * Plays one track, passed as the Parcelable extra "MUSIC", in a VideoView with media controls. A
 * cancellable loading dialog covers the screen until playback is prepared, and cancelling it
 * closes the screen. The screen shows the track's image and title, reports one view through
 * MainActivity.countView and can share the track link. On request it downloads the media file with
 * ThinDownloadManager into the public Download folder, while a horizontal progress dialog follows
 * the percentage.
 */
package com.dalvedex.activites;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.models.DalvedexObject;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import org.json.JSONException;

import java.io.File;

/**
 * Joue la musique de l'extra "MUSIC" (Music, News ou DalvedexObject selon l'appelant), la partage et
 * la télécharge dans le dossier Download.
 */
public class MusicActivity1 extends AppCompatActivity {
    /**
     * Download progress dialog, built anew for each download request.
     */
    ProgressDialog mProgressDialog;
    private DalvedexObject mMusic;
    private FloatingActionButton btn_download;
    private FloatingActionButton btn_share;
    /**
     * One download manager per screen queues the requests made by downloadFile.
     */
    private ThinDownloadManager mDownloadManager;
    private VideoView videoview;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_1);

        mDownloadManager = new ThinDownloadManager();
        // Read as DalvedexObject, so whichever Parcelable subtype the caller sends is accepted.
        mMusic = getIntent().getParcelableExtra("MUSIC");

        Picasso.get().load(mMusic.getImage()).fit().centerCrop().placeholder(R.drawable.myloader).into((ImageView) findViewById(R.id.image));
        ((TextView) findViewById(R.id.title)).setText(mMusic.getTitle());

        videoview = (VideoView) findViewById(R.id.myVideo);

        btn_share = (FloatingActionButton) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.share(MusicActivity1.this, mMusic.getLink());
            }
        });

        btn_download = (FloatingActionButton) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadFile();
            }
        });

        pDialog = new ProgressDialog(MusicActivity1.this);
        pDialog.setTitle("Chargement de la musique");
        pDialog.setMessage("Veuillez patienter SVP...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        // Cancelling the loading dialog, for example with the back key, ends the activity rather
        // than leaving a player with nothing loaded.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MusicActivity1.this.finish();
            }
        });
        pDialog.show();

        try {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoview);
            videoview.setMediaController(mediaController);
            // The URL from getMedia is streamed through the VideoView's MediaPlayer.
            videoview.setVideoURI(Uri.parse(mMusic.getMedia()));
        } catch (Exception e) {
            // Any failure while setting up the player is logged and the activity is asked to
            // finish.
            Log.e("Error", e.toString());
            finish();
        }

        videoview.requestFocus();
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once the stream is prepared, and that is also when the
                // loading dialog goes away.
                pDialog.dismiss();
                videoview.start();
            }
        });
        try {
            // type 6 : musique (5 pour les vidéos)
            MainActivity.countView(getApplicationContext(), 6, mMusic.getId());
        } catch (JSONException e) {
            // A JSON error while building the count request is only logged, and playback goes on.
            Log.e("Erreur Music CountView", e.toString());
        }
    }

    /**
     * Télécharge le média dans le dossier public Download, avec la progression de 0 à 100.
     */
    private void downloadFile() {

        mProgressDialog = new ProgressDialog(MusicActivity1.this);
        mProgressDialog.setTitle(mMusic.getTitle());
        mProgressDialog.setMessage("Téléchargement");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        // The dialog is shown before the request is queued, so early progress callbacks have a
        // dialog to update.
        mProgressDialog.show();

        String mediaName = mMusic.getMedia();
        Uri downloadUri = Uri.parse(mediaName);
        // Extension avec son point, ex. ".mp3"
        String type = mediaName.substring(mediaName.lastIndexOf("."));
        // The file is named after the title plus the extension, so a title Hello with ".mp3"
        // becomes Download/Hello.mp3 under external storage.
        Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mMusic.getTitle() + type));

        // The request retries with the library's default policy and goes ahead of lower-priority
        // requests in the queue.
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        Toast.makeText(MusicActivity1.this, "Téléchargement terminé !", Toast.LENGTH_SHORT).show();
                        // Completion and failure both hide the progress dialog after a short
                        // toast.
                        mProgressDialog.hide();
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        Toast.makeText(MusicActivity1.this, "Erreur lors du téléchargement !", Toast.LENGTH_SHORT).show();
                        mProgressDialog.hide();
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        // progress is a percentage, which matches the dialog maximum of 100.
                        mProgressDialog.setProgress(progress);
                    }
                });
        // Queued here; the download itself runs in the manager and reports back through the
        // listener above.
        mDownloadManager.add(downloadRequest);
    }
}
