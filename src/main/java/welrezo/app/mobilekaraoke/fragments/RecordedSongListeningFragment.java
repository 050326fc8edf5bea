/*
 * Replays a recorded song in a VideoView through a RecordedVideoPlayer, with a volume slider, a
 * seek bar and a pause/resume button. onViewCreated binds the VideoView, and onActivityCreated
 * builds the player around it, opens the default SharedPreferences and wires the controls.
 * onResume calls initPlayback, onPause saves the player's state, onStop releases the player and
 * onDestroy stops its progress thread. Unlike the offline karaoke screen, the volume slider runs
 * from 0 to 10, and each change goes straight to the player.
 */
package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.features.RecordedVideoPlayer;
import welrezo.app.mobilekaraoke.views.FadeAnimator;

public class RecordedSongListeningFragment extends Fragment implements
		OnClickListener {
	/**
	 * Static and shared by every instance of this class, starting at 6. It is read only by
	 * volumeListener, to notice the slider leaving zero.
	 */
	private static int savedVolume = 6;
	FadeAnimator overlay;
	// define view
	VideoView videoView = null;
	Context context = null;

	/**
	 * Null until onActivityCreated. The click handler and both slider listeners use it without a
	 * null check.
	 */
	RecordedVideoPlayer player = null;

	TextView infoText;
	SeekBar volumeSeekBar;
	SeekBar progressSeekBar;
	ImageView volumeImage;
	ImageButton pauseResumeButton;
	// end defining view

	SharedPreferences prefs = null;

	/**
	 * Seeking happens only on release, because onProgressChanged is empty. onStopTrackingTouch
	 * passes the bar's progress to seekTo, then hides the controls and clears the seeking flag.
	 */
	SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.seekTo(seekBar.getProgress());
			player.updateControlsVisibility(View.INVISIBLE);
			player.setSeeking(false);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			player.updateControlsVisibility(View.VISIBLE);
			player.setSeeking(true);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The icon is chosen by comparing the new level with savedVolume. Going from 4 to 0
			// shows the muted icon, 0 to 4 restores the normal one, and 4 to 7 changes nothing.
			if (progress == 0) {
				volumeImage
						.setBackgroundResource(R.drawable.icon_volume_off_drawable);
			}
			if (savedVolume == 0 && progress > 0) {
				volumeImage
						.setBackgroundResource(R.drawable.icon_volume_drawable);
			}
			// The level goes to the player on every change, with no audio-focus check.
			player.setVolume(progress);
			savedVolume = progress;
		}
	};

	// creates the fragment's view from its layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recorded_song_listening,
				container, false);
	}

	public RecordedSongListeningFragment() {
		infoText = null;
		volumeSeekBar = null;
		progressSeekBar = null;
		volumeImage = null;
		pauseResumeButton = null;
		videoView = null;

	}

	// binds the video surface once the view exists
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		videoView = (VideoView) view.findViewById(R.id.sf_playing_recorded_video);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onStart RecordedSongListeningFragment");
		super.onStart();
	}

	@Override
	public void onStop() {
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onStop RecordedSongListeningFragment");
		if (player != null) {
			player.release();
		}
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onActivityCreated RecordedSongListeningFragment");
		context = getActivity();
		overlay = new FadeAnimator();
		// The last argument is true only when the fragment is recreated from saved instance state.
		player = new RecordedVideoPlayer(context, videoView,
				savedInstanceState != null);
		// Must come before initViews, which reads the stored volume.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		initViews();		
	}

	@Override
	public void onResume() {
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onResume RecordedSongListeningFragment");
		// restore UI status
		if (player != null) {
			// initPlayback runs on every onResume(), after any release done in onStop().
			player.initPlayback();
		}
		super.onResume();
	}

	private void initViews() {
		infoText = (TextView) ((Activity) context).findViewById(R.id.tv_info);
		volumeSeekBar = (SeekBar) ((Activity) context)
				.findViewById(R.id.sb_volume_control);
		progressSeekBar = (SeekBar) ((Activity) context).findViewById(R.id.media_progress);
		volumeImage = (ImageView) ((Activity) context).findViewById(R.id.img_volume);
		pauseResumeButton = (ImageButton) ((Activity) context).findViewById(R.id.imbtn_pause_resume_listening);
		infoText.setText(getActivity().getIntent().getStringExtra("VIDEO_TITLE"));
		pauseResumeButton.setOnClickListener(this);
		volumeImage.setOnClickListener(this);

		// The stored value is a float scaled by 10 and truncated. The default 1.0 gives 10, the
		// slider's maximum, and 0.55 gives 5. Progress is set before the listener is attached, so
		// this value does not reach the player.
		int lastLevelVolume = (int) (prefs.getFloat(
				"offline.recorededfile.play.volume.key", 1.0F) * 10.0F);
		volumeSeekBar.setProgress(lastLevelVolume);
		volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
		progressSeekBar.setOnSeekBarChangeListener(progressListener);
		volumeSeekBar.setMax(10);
	}

	@Override
	public void onClick(View v) {
		// Only the two ids registered in initViews are handled; any other view is ignored.
		switch (v.getId()) {
		case R.id.imbtn_pause_resume_listening: {
			if (player.isPlaying()) {
				player.pause();
			} else {
				player.play();
			}
			break;
		}
		case R.id.img_volume: {
			// toggle volume seekbar
			if (volumeSeekBar.getVisibility() == View.GONE) {
				volumeSeekBar.setVisibility(View.VISIBLE);
			} else {
				volumeSeekBar.setVisibility(View.GONE);
			}
			break;
		}

		}
	}

	@Override
	public void onPause() {
		if ( player != null ) {
			// Player state is saved before super.onPause().
			player.saveState();
		}
		super.onPause();
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onPause RecordedSongListeningFragment");
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Only the progress thread is stopped here. The player release happens in onStop().
			player.stopProgressThread();
		}
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onDestroy RecordedSongListeningFragment");
		super.onDestroy();
	}
}
