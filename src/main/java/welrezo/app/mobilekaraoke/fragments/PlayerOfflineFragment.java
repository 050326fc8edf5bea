/*
 * Plays a stored video with karaoke controls. onViewCreated binds the VideoView; onActivityCreated
 * wraps it in an OfflinePlaybackController, opens the default SharedPreferences and wires the
 * volume slider, seek bar, echo and pause/resume buttons found through the activity. From then on
 * onResume starts the controller, onPause saves its playback state, onStop releases it and
 * onDestroy releases its native engine. The echo flag is stored under the same key PlayerFragment
 * uses, so both screens share it.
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
import welrezo.app.mobilekaraoke.features.OfflinePlaybackController;

public class PlayerOfflineFragment extends Fragment implements OnClickListener {
	/**
	 * Static, so one value is shared by every instance of this class. It starts at 10 and is
	 * overwritten on each slider change. In this class it is read only to tell when the slider
	 * leaves zero.
	 */
	private static int savedVolume = 10;

	Context context = null;
	
	/**
	 * Null until onActivityCreated. The lifecycle methods check for null, but onClick and both
	 * slider listeners call it directly, so they depend on onActivityCreated having run.
	 */
	OfflinePlaybackController player = null;
	// define view
	TextView infoText;
	SeekBar volumeSeekBar;
	SeekBar progressSeekBar;
	ImageView volumeImage;
	ImageButton echoButton;
	ImageButton pauseResumeButton;
	VideoView videoView;
	// end defining view
	
	SharedPreferences prefs = null;
	/**
	 * Created once in onActivityCreated and reused for every echo toggle. Each toggle commits
	 * synchronously.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	
	// creates the fragment's view from its layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		return inflater.inflate(R.layout.fragment_playing_offline,
				container, false);
	}
	
	public PlayerOfflineFragment() {
		infoText = null;
		volumeSeekBar = null;
		progressSeekBar = null;
		volumeImage = null;
		echoButton = null;
		pauseResumeButton = null;
		videoView = null;				
	}
	
	// binds the video surface once the view exists
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		// onActivityCreated(Bundle) hands this reference to the controller, so it stays null until this method has
		// run.
		videoView = (VideoView) view.findViewById(R.id.sf_playing_display_video);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onStart PlayerFragment");
		super.onStart();
	}

	@Override
	public void onStop() {
		KaraokeUtils.logDebug("mobilekaraoke-t", "onStop PlayerFragment");
		if (player != null) {
			// The controller is released but kept, so onResume() calls start() on the same instance.
			player.release();
		}
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onActivityCreated PlayerFragment");
		context = getActivity();
		// The last argument is true only when the fragment is being recreated from a saved
		// instance state.
		player = new OfflinePlaybackController(getActivity(),videoView,savedInstanceState != null);
		
		// Preferences must be opened before initViews, which reads the echo flag and the stored
		// volume from them.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		initViews();
	}

	@Override
	public void onResume() {
		KaraokeUtils.logDebug("mobilekaraoke-t", "onResume PlayerFragment");
		// restore UI status
		if (player != null) {
			// start() runs on every onResume(), including after a release in onStop().
			player.start();
		}
		super.onResume();
	}

	private void initViews() {
		// Views are looked up through the activity rather than this fragment's own view, so they
		// must already be in the activity's hierarchy when onActivityCreated runs.
		infoText = (TextView) ((Activity) context).findViewById(R.id.tv_info);		
		volumeSeekBar = (SeekBar) ((Activity) context).findViewById(R.id.sb_volume_control);
		progressSeekBar = (SeekBar) ((Activity) context).findViewById(R.id.media_progress);
		volumeImage = (ImageView) ((Activity) context).findViewById(R.id.img_volume);
		echoButton = (ImageButton) ((Activity) context).findViewById(R.id.imbtn_echo);

		// A missing key counts as echo on, matching the default the click handler uses.
		boolean isEnabledEchoFromSharedPrefs = prefs.getBoolean(
				"is.echo.enabled", true);
		if (isEnabledEchoFromSharedPrefs) {
			echoButton.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_echo_on));
		} else {
			echoButton.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_echo_off));
		}
		echoButton.setOnClickListener(this);

		pauseResumeButton = (ImageButton) ((Activity) context).findViewById(R.id.imbtn_pause_resume_play);

		infoText.setText(getActivity().getIntent().getStringExtra(
				"VIDEO_TITLE"));

		pauseResumeButton.setOnClickListener(this);
		volumeImage.setOnClickListener(this);
		
		// The listener is attached after setProgress, so this starting level does not pass through
		// volumeListener. It neither reaches the player nor updates savedVolume.
		int defaultLevelVolume = prefs.getInt("offline.playing.volume.key", 10);
		volumeSeekBar.setProgress(defaultLevelVolume);
		volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
		progressSeekBar.setOnSeekBarChangeListener(progressListener);
		volumeSeekBar.setMax(12);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.imbtn_pause_resume_play: {
			if (player.isVideoPlaying()) {
				player.pauseVideo();						
			} else {
				player.playVideo();									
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

		case R.id.imbtn_echo: {
			// toggle echo effect
			boolean isEnabledEchoFromSharedPrefs = prefs.getBoolean(
					"is.echo.enabled", true);
			// The stored flag, not the icon, decides the new state. It is flipped and committed
			// before the controller and icon are updated, so the next click reads the new value.
			if (isEnabledEchoFromSharedPrefs) {
				prefsEditor.putBoolean("is.echo.enabled", false);
				prefsEditor.commit();
				player.setEchoEnabled(false);
				echoButton.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_echo_off));
			} else {
				prefsEditor.putBoolean("is.echo.enabled", true);
				prefsEditor.commit();
				player.setEchoEnabled(true);
				echoButton.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_echo_on));
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Playback moves only when the thumb is released, because onProgressChanged does nothing. At
	 * that point the bar's progress value is passed unchanged to seekTo. While dragging, the
	 * controls are shown and the controller is told the user is seeking.
	 */
	SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.seekTo(seekBar.getProgress());
			player.setControlsVisibility(View.INVISIBLE);
			player.setUserSeeking(false);
			KaraokeUtils.logDebug("asmith", "" + seekBar.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			player.setControlsVisibility(View.VISIBLE);
			player.setUserSeeking(true);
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
			// The icon is chosen by comparing the new level with the previous one. Going from 3 to
			// 0 shows the muted icon, 0 to 3 restores the normal one, and 3 to 5 leaves it alone.
			if (progress == 0) {
				volumeImage
						.setBackgroundResource(R.drawable.icon_micro_off_drawable);
			}
			if (savedVolume == 0 && progress > 0) {
				volumeImage.setBackgroundResource(R.drawable.icon_micro_drawable);
			}
			// Without audio focus, only savedVolume records the level, and the player's volume
			// stays as it was.
			if (player.isAudioFocusHeld()) {
				player.setVolume(progress);
			}
			savedVolume = progress;
		}
	};

	@Override
	public void onPause() {
		KaraokeUtils.logDebug("mobilekaraoke-t", "onPause PlayerFragment");
		if ( player != null ) {
			// Playback state is saved before super.onPause().
			player.savePlaybackState();
		}
				    
	    super.onPause();
	}

	@Override
	public void onDestroy() {		
		if (player != null) {
			// By this point onStop has already released the controller; the native engine is freed
			// only here.
			player.releaseNativeEngine();
		}
		KaraokeUtils.logDebug("mobilekaraoke-t", "onDestroy PlayerFragment");
		super.onDestroy();
	}
}
