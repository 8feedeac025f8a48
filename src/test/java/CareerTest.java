import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The career: a won match pays, raises the level and unlocks; its end enters the high scores. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CareerTest {
    static Emulator game;

    /** At the career offer: the match is played to the table, where the 8 is this side's ball. */
    static void playToTheEight() {
        game.key(Emulator.FIRE);
        game.waitForState(34, 20000);
        game.key(Emulator.FIRE);
        game.waitForState(17, 3000);
        game.set("MenuScreen", "breakPending", false);
        game.lay(0, 45, 80, 8, 20, 80);
        game.set("MenuScreen", "groupsAssigned", true);
        int[] masks = (int[]) game.get("MenuScreen", "legalBallMasks");
        masks[0] = masks[1] = 1 << 8;
        game.shoot(-1, 0, 9000);
        assertEquals(0, game.getInt("Game", "winner"), "the player potted the 8 and won");
        game.waitFor(() -> game.settle() == Emulator.RESULT, 8000);
        game.key(Emulator.FIRE);
        game.waitForState(69, 2000);
    }

    static int[] record() {
        return (int[]) game.element("MenuScreen", "careerSlots", 0);
    }

    @Test
    @Order(1)
    void aWonMatchPaysRaisesTheLevelUnlocksAndIsKept() {
        game = Emulator.toMainMenu(true);
        game.keys(Emulator.DOWN, Emulator.FIRE);
        game.waitForState(52, 2000);
        game.key(Emulator.FIRE);
        game.keys(Emulator.UP, Emulator.FIRE);
        game.waitForState(32, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(33, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(67, 2000);
        game.key(Emulator.RIGHT);
        assertEquals(10, game.getInt("MenuScreen", "wager"), "the bet");
        playToTheEight();
        // 150, less the fee of 50, plus the bet and the prize of the first stage.
        assertEquals(150 - 50 + 10 + 100, record()[3]);
        assertEquals(1 | 4, game.getInt("MenuScreen", "unlockedColors"), "a table colour is unlocked");
        assertNotEquals(0, game.getInt("MenuScreen", "unlockFlags"), "the unlock is shown");
        game.keys(Emulator.FIRE, Emulator.FIRE);
        game.waitForState(67, 2000);
        assertEquals(1, record()[4], "the next offer is one match further");
        game.stop();

        game = Emulator.start(false);
        game.waitForState(74, 20000);
        assertEquals(210, record()[3]);
        assertEquals(1, record()[4]);
        assertEquals(5, game.getInt("MenuScreen", "unlockedColors"));
    }

    @Test
    @Order(2)
    void theEndOfACareerEntersItsScoreAtItsRank() {
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
        game.keys(Emulator.DOWN, Emulator.FIRE);
        game.waitForState(52, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(67, 2000);
        record()[3] = 3400;
        record()[4] = 11;
        playToTheEight();
        // The summary, and the page of what the win unlocked.
        for (int i = 0; i < 5 && game.state() != 68; i++) {
            game.key(Emulator.FIRE);
        }
        // The last stage's fee is 1500 and its prize 3000: 4900 ranks under 5000, over 4000.
        assertEquals(68, game.state());
        assertEquals(4900, ((int[][]) game.get("MenuScreen", "highScores"))[1][1]);
        assertEquals(1, game.getInt("MenuScreen", "highlightedRow"));
        assertEquals("A", ((String[]) game.get("MenuScreen", "highScoreNames"))[1]);
        assertEquals(4, record()[0], "the career is finished");
        game.stop();
    }
}
