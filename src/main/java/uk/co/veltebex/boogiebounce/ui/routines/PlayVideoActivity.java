package uk.co.veltebex.boogiebounce.ui.routines;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.veltebex.boogiebounce.R;

/**
 * Plays one routine video. It shows the title and description it is given and plays video_url
 * with media controls, starting by itself only when shouldStart is true.
 */
public class PlayVideoActivity extends AppCompatActivity {

    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        ((TextView) findViewById(R.id.playVideoTitleTxtVw)).setText(getIntent().getStringExtra("videoTitle"));
        ((TextView) findViewById(R.id.playVideoDescriptionTxtVw)).setText(getIntent().getStringExtra("videoDescription"));

        videoView = findViewById(R.id.playVideoVideoVw);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI((Uri) getIntent().getParcelableExtra("video_url"));
        if (getIntent().getBooleanExtra("shouldStart", false)) {
            videoView.start();
        }
    }
}
