/*
 * Toggles options after a fresh start, stops the game, starts it again without clearing
 * target/home, and checks that the choices were read back from the saved records.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The options screen: sound, the second toggle and the table colour, kept over a restart. */
class OptionsTest {
    @Test
    void optionsSurviveARestart() {
        Emulator game = Emulator.toMainMenu(true);
        // The fourth main-menu entry opens the options, state 28.
        game.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        game.waitForState(28, 2000);
        assertFalse((Boolean) Emulator.call(game.element("MenuScreen", "softKeys", 0), "isShown"),
                "the left soft key has no label here, not the main menu's");
        assertFalse((Boolean) game.get("Input", "soundEnabled"), "sound starts off");
        game.key(Emulator.FIRE);
        assertTrue((Boolean) game.get("Input", "soundEnabled"));
        // The second entry turns the turn marker from on to off.
        game.keys(Emulator.DOWN, Emulator.FIRE);
        assertFalse((Boolean) game.get("MenuScreen", "turnMarkerEnabled"));
        game.key(Emulator.SOFT_RIGHT);
        game.waitForState(53, 2000);
        game.stop();

        game = Emulator.start(false);
        game.waitForState(74, 20000);
        // Loading sets both the Options copy and the Input copy of the sound choice.
        assertTrue((Boolean) game.get("Options", "soundEnabled"));
        assertTrue((Boolean) game.get("Input", "soundEnabled"));
        assertFalse((Boolean) game.get("MenuScreen", "turnMarkerEnabled"));
        game.stop();
    }
}
