/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment, a renderer that no
 * registry serves and that is not rebuilt here. It plays nothing, but keeps the player's state (the
 * video, playing or paused) and calls the listeners it is given as the real player does. Its view
 * shows that state, and a tap on it plays or pauses, as a tap on the real player's button does.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener initializedListener = null;
    private Player player = null;
    private TextView screen = null;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        initializedListener = listener;
        if (isResumed()) {
            deliverInitialization();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stub's view is a text box that shows the video id and state; the public fragment
        // plays the video itself through the YouTube service.
        screen = new TextView(getActivity());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setMinHeight((int) (200 * getResources().getDisplayMetrics().density));
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
        render();
        return screen;
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverInitialization();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * The real player reports back once its service is bound, after the screen has resumed.
     */
    private void deliverInitialization() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (player == null && initializedListener != null) {
                    // This stub always reports success; the public player calls
                    // onInitializationFailure when the YouTube service can't be reached or is
                    // missing.
                    player = new Player();
                    initializedListener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
                }
            }
        });
    }

    private void render() {
        if (screen == null) {
            return;
        }
        if (player == null || player.videoId == null) {
            screen.setText("YouTube player");
        } else {
            screen.setText("YouTube player: " + player.videoId + (player.playing ? " (playing)" : " (paused)"));
        }
    }

    private class Player implements YouTubePlayer {
        String videoId = null;
        boolean playing = false;
        PlaybackEventListener playbackEventListener = null;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = false;
            play();
        }

        @Override
        public void play() {
            if (videoId != null && !playing) {
                playing = true;
                render();
                if (playbackEventListener != null) {
                    playbackEventListener.onPlaying();
                }
            }
        }

        @Override
        public void pause() {
            if (playing) {
                playing = false;
                render();
                if (playbackEventListener != null) {
                    playbackEventListener.onPaused();
                }
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void release() {
            playing = false;
            playbackEventListener = null;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackEventListener = listener;
        }
    }
}
