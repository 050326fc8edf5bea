/*
 * Stand-in for the device's primary audio output, which Robolectric (the host) does not report:
 * AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE) and PROPERTY_OUTPUT_FRAMES_PER_BUFFER read
 * these, and the playback controllers parse them. A common phone's values; the rest of AudioSystem
 * stays as Robolectric shadows it. Registered in src/test/resources/robolectric.properties.
 */
package host.standin;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem {

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 192;
    }
}
