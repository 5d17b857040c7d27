package com.velvozo.ad;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Playback helper for a video ad: keeps the player for the mute control and sends the video's
 * track URL (vTrack) when it has played to the end.
 */
public class AdVideoView {

    private Context mContext;
    private MediaPlayer mediaPlayer;
    private boolean muted;
    private TextView mutButton;

    public AdVideoView(Context context) {
        mContext = context;
    }

    public void setPlayVideoURL(VideoView videoView, final WebServiceDO.ResultDO rdo) {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                applyVolume();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (rdo.item.vTrack != null && rdo.item.vTrack.length() >= 1) {
                    new AdManage.feebackURL().execute(rdo.item.vTrack);
                }
            }
        });
    }

    /**
     * The mute control: a labelled button that toggles the sound of the video.
     */
    public View setMutButton() {
        mutButton = new TextView(mContext);
        mutButton.setGravity(Gravity.CENTER);
        mutButton.setTextColor(Color.WHITE);
        mutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                applyVolume();
            }
        });
        applyVolume();
        return mutButton;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
        if (mutButton != null) {
            // Grey while the sound is on (tap to mute), red while it is off (tap to unmute).
            mutButton.setText(muted ? "開聲" : "靜音");
            mutButton.setBackgroundColor(muted ? Color.parseColor("#C62828") : Color.parseColor("#616161"));
        }
    }
}
