/**
 * Settings that outlive a session. soundEnabled is the sound switch of the options screen:
 * handleMenuInput flips it with Input.soundEnabled, and saveSettings / loadSettings keep it in record 6.
 */
public final class Options {
    public static boolean soundEnabled;
}
