package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.features.KaraokePlaybackController;

/**
 * {@link PlayerFragment} shows the view-front for Online Playing feature.
 */
public class PlayerFragment extends Fragment implements OnClickListener {
	/**
	 * Static, so the level carries over to later instances in the same process. It starts at 10
	 * until preferences are read, and the seek bar caps it at 12.
	 */
	private static int savedVolume = 10;
	Context context = null;
	LinearLayout controlContainer = null;
	LinearLayout sampleRateControl = null;
	KaraokePlaybackController player = null;
	// views for volume control and echo
	TextView infoText;
	SeekBar volumeSeekBar;
	ImageView volumeImage;
	ImageButton echoButton;
	// end defining

	private SharedPreferences prefs = null;
	/**
	 * Created in onActivityCreated(Bundle). onStop() and the echo toggle write through it, so onActivityCreated(Bundle) must have run
	 * before either.
	 */
	private SharedPreferences.Editor prefsEditor = null;

	// creates the fragment's view from its layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_playing, container, false);
	}

	public PlayerFragment() {
		infoText = null;
		volumeSeekBar = null;
		volumeImage = null;
		echoButton = null;
	}

	// binds the layout containers once the view exists
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		controlContainer = (LinearLayout) view
				.findViewById(R.id.linearlayout_control_container_fragment_playing);
		sampleRateControl = (LinearLayout) view
				.findViewById(R.id.layout_samplerate_control);

		Configuration mConfiguration = getActivity().getResources()
				.getConfiguration(); //Get the info of current configuration
		int ori = mConfiguration.orientation; //Get the value of the orientation

		// Portrait shows the control rows and landscape hides them. Any other orientation value
		// leaves them as inflated. onConfigurationChanged applies the same rule later.
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			controlContainer.setVisibility(View.VISIBLE);
			sampleRateControl.setVisibility(View.VISIBLE);
		} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			controlContainer.setVisibility(View.GONE);
			sampleRateControl.setVisibility(View.GONE); // GONE
		}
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
		// Playback, the headset receiver and audio focus are dropped here, and onResume() takes the
		// receiver and focus back.
		if (player != null) {
			player.stopPlayback();
			player.unregisterHeadsetReceiver();
			player.releaseAudioFocus();
		}
		// Persists the slider level so onResume() and the next onActivityCreated(Bundle) start from it. commit() writes
		// synchronously.
		prefsEditor.putInt("online.play.volume.key",
				savedVolume);
		prefsEditor.commit();
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KaraokeUtils.logDebug("mobilekaraoke-t",
				"onActivityCreated PlayerFragment");
		context = getActivity();

		// prefs, savedVolume and player must all be set before initViews. It reads the first two
		// and attaches listeners that call the player.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		savedVolume = prefs.getInt(
				"online.play.volume.key", 10);
		YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
		player = new KaraokePlaybackController(getActivity(), getFragmentManager(), playerFragment);
		initViews();
	}

	@Override
	public void onResume() {
		KaraokeUtils.logDebug("mobilekaraoke-t", "onResume PlayerFragment");
		// Reloads the level last written in onStop(), replacing any slider change made since then, then
		// applies it to the player.
		savedVolume = prefs.getInt("online.play.volume.key",
				10);
		// restore UI status
		if (player != null) {
			player.registerHeadsetReceiver();
			player.requestAudioFocus();
			player.setVolume(savedVolume);
		}
		super.onResume();
	}

	/**
	 * Views are looked up in the hosting activity, so context must be an Activity and these IDs
	 * must be in its view hierarchy.
	 */
	private void initViews() {
		infoText = (TextView) ((Activity) context)
				.findViewById(R.id.tv_info);
		volumeSeekBar = (SeekBar) ((Activity) context)
				.findViewById(R.id.sb_volume_control);

		volumeImage = (ImageView) ((Activity) context)
				.findViewById(R.id.img_volume);
		volumeImage.setOnClickListener(this);

		echoButton = (ImageButton) ((Activity) context)
				.findViewById(R.id.imbtn_echo);
		// echo effect state from preferences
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

		// The restored level is set before the listener is attached, so it never passes through
		// volumeListener. The range only becomes 0-12 once setMax runs.
		volumeSeekBar.setProgress(savedVolume);
		volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
		volumeSeekBar.setMax(12);
		// getStringExtra yields null when the intent has no title extra.
		infoText.setText(getActivity().getIntent()
				.getStringExtra(
						"VIDEO_TITLE"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
			// The stored flag decides the new state, not the button image. A missing flag counts
			// as enabled.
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
			// The icon switches back only when leaving zero, e.g. 0 -> 3 switches, 3 -> 5 does
			// not. savedVolume must therefore be updated last.
			if (progress == 0) {
				volumeImage
						.setBackgroundResource(R.drawable.icon_micro_off_drawable);
			}

			if (savedVolume == 0 && progress > 0) {
				volumeImage.setBackgroundResource(R.drawable.icon_micro_drawable);
			}

			// Without audio focus the level is only recorded in savedVolume, which onStop() persists
			// and onResume() later applies.
			if (player.isAudioFocusHeld()) {
				player.setVolume(progress);
			}

			savedVolume = progress;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (KaraokeUtils.debugEnabled) {
			KaraokeUtils.logDebug("jdoe",
					"onConfigurationChanged "
							+ (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "porttrait"
									: "landscape"));
		}
		
		// Relies on the containers bound in onViewCreated(View, Bundle).
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			controlContainer.setVisibility(View.VISIBLE);
			sampleRateControl.setVisibility(View.VISIBLE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			controlContainer.setVisibility(View.GONE);
			sampleRateControl.setVisibility(View.GONE);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
		KaraokeUtils.logDebug("mobilekaraoke-t", "onPause PlayerFragment");
	}

	@Override
	public void onDestroy() {
		// Playback is stopped before deleteEngine is called.
		if (player != null) {
			player.stopPlayback();
			player.deleteEngine();
		}
		KaraokeUtils.logDebug("mobilekaraoke-t", "onDestroy PlayerFragment");
		super.onDestroy();
	}
}
