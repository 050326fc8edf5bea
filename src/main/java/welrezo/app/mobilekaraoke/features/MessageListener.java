package welrezo.app.mobilekaraoke.features;

/**
 * Listener for messages sent from native code
 */
public interface MessageListener {
    /**
     * Called for each message that NativeAudioManager passes on from native code.
     */
    void onMessage (String message);
}
