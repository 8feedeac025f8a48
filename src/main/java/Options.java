/**
 * Settings that outlive a session. toggleState is the sound switch of the options screen:
 * handleMenuInput flips it with Input.enabled, and saveSettings / loadSettings keep it in record 6.
 */
public final class Options {
    public static boolean toggleState;
}
