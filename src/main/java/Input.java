import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * Keys and sound. A key is one bit: digits 0..9 are bits 0..9, '*' 10, '#' 11, the left soft
 * key 14, the right soft key 15, and the game actions UP 17, LEFT 18, RIGHT 19, DOWN 20, FIRE 21.
 * pressedKeys holds the keys that went down since the previous frame, for one frame;
 * heldKeys the keys down now. The canvas feeds keyDown / keyUp, the frame loop calls beginFrame.
 */
public final class Input {
    public static int pressedKeys;
    public static int heldKeys;
    private static int pending;
    /** Milliseconds, sampled once at the start of each frame. */
    public static long currentTime;
    /** The right soft key went down this frame. */
    public static boolean softKeyHit;
    /** Sound is on. */
    public static boolean enabled;

    private static Player music;

    public static int bitFor(Canvas canvas, int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        if (keyCode == 42) {
            return 1 << 10;
        }
        if (keyCode == 35) {
            return 1 << 11;
        }
        if (keyCode == -6) {
            return 1 << 14;
        }
        if (keyCode == -7) {
            return 1 << 15;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return 1 << 17;
            case Canvas.LEFT:
                return 1 << 18;
            case Canvas.RIGHT:
                return 1 << 19;
            case Canvas.DOWN:
                return 1 << 20;
            case Canvas.FIRE:
                return 1 << 21;
        }
        return 0;
    }

    public static void keyDown(int bit) {
        heldKeys |= bit;
        pending |= bit;
    }

    public static void keyUp(int bit) {
        heldKeys &= ~bit;
    }

    public static void beginFrame(long now) {
        pressedKeys = pending;
        pending = 0;
        currentTime = now;
        softKeyHit = (pressedKeys & 1 << 15) != 0;
        if (pressedKeys != 0) {
            MenuScreen.lastTick2 = now;
        }
    }

    /** Drops every key latch. */
    public static void clear() {
        pressedKeys = 0;
        heldKeys = 0;
        pending = 0;
        softKeyHit = false;
    }

    /** Stops the music and drops this frame's key presses. */
    public static void reset() {
        pressedKeys = 0;
        if (music != null) {
            try {
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    /** Plays tune n over and over while sound is on. */
    public static void set(int n) {
        if (!enabled) {
            return;
        }
        reset();
        try {
            byte c = ToneControl.C4;
            byte[] tune = {ToneControl.VERSION, 1, ToneControl.TEMPO, (byte) (20 + n * 5),
                c, 8, (byte) (c + 4), 8, (byte) (c + 7), 8, (byte) (c + 12), 16, ToneControl.SILENCE, 16};
            music = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            music.realize();
            ((ToneControl) music.getControl("ToneControl")).setSequence(tune);
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
        }
    }

    /** A short click for a contact: 1 ball on ball, 2 ball into a pocket. */
    public static void trigger(int n) {
        if (!enabled) {
            return;
        }
        try {
            Manager.playTone(n == 1 ? 84 : 60, n == 1 ? 30 : 120, 80);
        } catch (Exception e) {
        }
    }

}
