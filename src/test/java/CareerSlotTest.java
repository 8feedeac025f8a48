/*
 * Drives the game through key presses to start and save a career in slot 0, then restarts the game
 * twice: first to check the saved name and record are reloaded and then to delete the slot, and
 * finally to check the deletion was kept.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Career slots: a new career is named and saved, kept over a restart, and deleted. */
class CareerSlotTest {
    @Test
    void aNamedCareerSurvivesARestartAndIsEmptiedByDelete() {
        Emulator game = Emulator.toMainMenu(true);
        game.keys(Emulator.DOWN, Emulator.FIRE);
        game.waitForState(52, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(73, 2000);
        game.keys(Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.UP, Emulator.FIRE);
        game.waitForState(32, 2000);
        game.keys(Emulator.DOWN, Emulator.FIRE);
        game.waitForState(33, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(67, 2000);
        // Index 3 holds the starting money of 150 and index 4 the next match offered, 0 for a new
        // career.
        assertArrayEquals(new int[] {2, 0, 1, 150, 0, 3}, (int[]) game.element("MenuScreen", "careerSlots", 0));
        game.stop();

        // A fresh start reads only what was saved, so these checks prove the slot was written.
        game = Emulator.start(false);
        game.waitForState(74, 20000);
        assertEquals("BA", game.element("MenuScreen", "playerNames", 0, 0).toString());
        assertEquals(2, ((int[]) game.element("MenuScreen", "careerSlots", 0))[0]);
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
        game.keys(Emulator.DOWN, Emulator.FIRE);
        game.waitForState(52, 2000);
        game.keys(Emulator.RIGHT, Emulator.FIRE);
        game.waitForState(32, 2000);
        assertEquals(11, game.getInt("Game", "list"), "Delete or Keep");
        game.key(Emulator.FIRE);
        game.waitForState(52, 2000);
        // The second restart below confirms the emptied slot was saved, not just cleared in
        // memory.
        assertTrue((Boolean) game.call("MenuScreen", "isRecordEmpty", 0));
        game.stop();

        game = Emulator.start(false);
        game.waitForState(74, 20000);
        assertTrue((Boolean) game.call("MenuScreen", "isRecordEmpty", 0), "the deletion was saved");
        game.stop();
    }
}
