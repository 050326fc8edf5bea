package welrezo.app.mobilekaraoke;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the native engine stand-in's state, which the app's code has no getter for.
 */
public class NativeEngineProbe {

    static {
        // The same library that NativeAudioManager loads, in the same class loader
        System.loadLibrary("mobilekaraoke");
    }

    public static native String state();

    /** One value of the state line, such as get("volume"). */
    public static String get(String key) {
        Matcher matcher = Pattern.compile("(?:^| )" + key + "=(\\S*)").matcher(state());
        return matcher.find() ? matcher.group(1) : null;
    }
}
