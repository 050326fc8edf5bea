package welrezo.app.mobilekaraoke;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the screen for online karaoke: PlayerFragment, placed by its layout.
 */
public class PlayerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
    }
}
