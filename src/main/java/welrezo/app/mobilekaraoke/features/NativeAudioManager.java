/*
 * Links Java to the native mobilekaraoke library, which the static block loads when the class is
 * first used and which implements the native methods. onMessageReceived carries text from that
 * side to the registered MessageListener.
 */
package welrezo.app.mobilekaraoke.features;

import android.app.Activity;
import android.support.annotation.Keep;

public class NativeAudioManager {
    private Activity activity = null;
    private MessageListener listener = null;
    private static String packageName = null;

    static {
        System.loadLibrary("mobilekaraoke");
    }

    public NativeAudioManager(Activity activity) {
        this.activity = activity;
        // packageName is static, so each new instance overwrites it and getPackageNameA returns
        // the package of the latest one, or null before any exists.
        packageName = this.activity.getPackageName();
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    @Keep
    public void onMessageReceived(String message) {
        if(listener != null) {
            listener.onMessage(message);
        }
    }

    @Keep
    public native void sendCommand(String s);

    @Keep
    public static String getPackageNameA () {
        return packageName;
    }

    @Keep
    public static native void createSLEngine(int rate, int framesPerBuf);
    @Keep
    public static native void deleteSLEngine();
    @Keep
    public static native boolean createSLBufferQueueAudioPlayer(int sampleRate);
    @Keep
    public static native boolean createAudioRecorder(int sampleRate);
    @Keep
    public static native void startPlay();
    @Keep
    public static native void stopPlay();
    @Keep
    public static native void deleteAudioRecorder();
    @Keep
    public static native void deleteSLBufferQueueAudioPlayer();

}
