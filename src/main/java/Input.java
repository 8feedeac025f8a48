import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    public static boolean soundEnabled;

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
            return Game.SOFT_LEFT;
        }
        if (keyCode == -7) {
            return Game.BACK;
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
        softKeyHit = (pressedKeys & Game.BACK) != 0;
        if (pressedKeys != 0) {
            MenuScreen.lastPressTime = now;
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
    public static void playMusic(int n) {
        if (!soundEnabled) {
            return;
        }
        reset();
        try {
            music = Manager.createPlayer(new ByteArrayInputStream(tune(n)), "audio/x-wav");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
        }
    }

    /**
     * Tune n as a WAV file: four rising square-wave notes, 8 kHz, 8-bit mono. The game has no
     * sound files; its tunes are made here.
     */
    private static byte[] tune(int n) {
        int note = 800;
        int samples = 4 * note;
        byte[] wav = new byte[44 + samples];
        int[] header = {0x46464952, 36 + samples, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000,
            0x00080001, 0x61746164, samples};
        for (int i = 0; i < header.length; i++) {
            for (int b = 0; b < 4; b++) {
                wav[i * 4 + b] = (byte) (header[i] >> (b * 8));
            }
        }
        for (int i = 0; i < samples; i++) {
            int period = 8000 / (262 + 65 * n + 66 * (i / note));
            wav[44 + i] = (byte) (i % period < period / 2 ? 0xA0 : 0x60);
        }
        return wav;
    }

    /** A short click for a contact: 1 ball on ball, 2 ball into a pocket. */
    public static void playContactSound(int n) {
        if (!soundEnabled) {
            return;
        }
        try {
            Manager.playTone(n == 1 ? 84 : 60, n == 1 ? 30 : 120, 80);
        } catch (Exception e) {
        }
    }

}
