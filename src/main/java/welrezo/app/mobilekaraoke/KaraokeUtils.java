package welrezo.app.mobilekaraoke;

import android.os.Environment;
import android.util.Log;

/**
 * The app's folders on external storage, each ending in "/", and its debug log. MainActivity makes
 * the folders.
 */
public class KaraokeUtils {

    public static boolean debugEnabled = true;

    private static final String appDirectory =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Karaoke/";

    // Beat videos (.mp4) for offline playing and recording
    public static String karaokeBeatsDirectory = appDirectory + "KaraokeBeats/";

    // Songs (.mp4) that merging a voice with a beat makes
    public static String recordedSongsDirectory = appDirectory + "RecordedSongs/";

    // Voice files (.wav) that the native engine records
    public static String voiceDirectory = appDirectory + "Voice/";

    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }
}
