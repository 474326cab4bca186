/*
 * Plays a video passed in the launching intent, keeping a loading dialog up until playback is
 * ready, and lets the user share its link or download the media file. onCreate reads the
 * DalvedexObject extra and wires the share and download buttons. It then shows a cancelable
 * progress dialog, points the VideoView at the media URI, starts playback once the player reports
 * it is prepared, and finally records a view for the video. downloadFile queues a request on the
 * ThinDownloadManager and shows the request's progress, completion or failure in a horizontal
 * progress dialog. Every step reads mVideo, so the extra must be present.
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
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalvedex.MainActivity;
import com.dalvedex.R;
import com.dalvedex.models.DalvedexObject;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import org.json.JSONException;

import java.io.File;

public class VideoActivity1 extends AppCompatActivity {
    /**
     * Recreated by each downloadFile call; the download callbacks read this field at the moment
     * they fire.
     */
    ProgressDialog mProgressDialog;
    private DalvedexObject mVideo;
    private FloatingActionButton btn_download;
    private FloatingActionButton btn_share;
    private ThinDownloadManager mDownloadManager;
    private VideoView videoview;
    /**
     * Loading dialog shown until the player is prepared; cancelling it closes the activity.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_1);

        mDownloadManager = new ThinDownloadManager();

        // Supplies the media URI, link, title and id used below; the activity expects to be
        // started with this object under the key VIDEO.
        mVideo = getIntent().getParcelableExtra("VIDEO");



        videoview = (VideoView) findViewById(R.id.myVideo);

        btn_share = (FloatingActionButton) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.share(VideoActivity1.this, mVideo.getLink());
            }
        });

        btn_download = (FloatingActionButton) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadFile();
            }
        });


        pDialog = new ProgressDialog(VideoActivity1.this);
        pDialog.setTitle("Chargement de la video");
        pDialog.setMessage("Veuillez patienter SVP...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                VideoActivity1.this.finish();
            }
        });
        pDialog.show();

        try {
            MediaController mediaController = new MediaController(this);

            mediaController.setAnchorView(videoview);
            Uri video = Uri.parse(mVideo.getMedia());

            videoview.setMediaController(mediaController);
            videoview.setVideoURI(video);
        } catch (Exception e){
            Log.e("Error", e.getMessage());
            e.printStackTrace();
            // finish() does not end onCreate early, so the setup lines below still run after an
            // error here.
            finish();
        }

        videoview.requestFocus();
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // The player calls this only once it is prepared, so the loading dialog stays up
                // until playback can actually start.
                pDialog.dismiss();
                videoview.start();
            }
        });
        try {
            // Records a view of this video; a JSONException is only logged, so playback is
            // unaffected.
            MainActivity.countView(getApplicationContext(), 5, mVideo.getId());
        }catch (JSONException e){
            Log.e("Erreur Video CountView", e.toString());
        }
    }

    /**
     * Downloads the media into the public Download directory, named after the video title plus the
     * media's extension. For example, a title Clip with media ending in .mp4 gives
     * Download/Clip.mp4. The media string must contain a dot: lastIndexOf returns -1 otherwise,
     * and substring(-1) throws.
     */
    private void downloadFile() {

        mProgressDialog = new ProgressDialog(VideoActivity1.this);
        mProgressDialog.setTitle(mVideo.getTitle());
        mProgressDialog.setMessage("Téléchargement");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.show();

        String mediaName =  mVideo.getMedia();
        Uri downloadUri = Uri.parse(mediaName);
        // Extension including its leading dot
        String type = mediaName.substring(mediaName.lastIndexOf("."));
        // The title is used as the file name exactly as it is stored.
        Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS+"/"+mVideo.getTitle()+type));


        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        Toast.makeText(VideoActivity1.this,"Téléchargement terminé !", Toast.LENGTH_SHORT).show();
                        mProgressDialog.hide();
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        Toast.makeText(VideoActivity1.this,"Erreur lors du téléchargement !", Toast.LENGTH_SHORT).show();
                        mProgressDialog.hide();
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        // progress is a percentage, matching the dialog's max of 100 set above.
                        mProgressDialog.setProgress(progress);

                    }
                });
        // The request runs in the background, and the listener above reports its outcome back to
        // this screen.
        mDownloadManager.add(downloadRequest);

    }
}
