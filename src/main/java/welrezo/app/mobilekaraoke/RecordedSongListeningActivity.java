package welrezo.app.mobilekaraoke;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the screen for listening to a recorded song: RecordedSongListeningFragment, placed by its layout.
 */
public class RecordedSongListeningActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_song_listening);
    }
}
