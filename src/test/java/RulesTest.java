/*
 * Plays one two-player session through ordered tests sharing one emulator: 8-ball from the break
 * to a lost frame, then 9-ball through a three-foul loss and on into a lesson. Each test starts
 * from the table, phase and side the previous one left, so the order matters. match and openList
 * walk the menus; openTable and lowGroup write the group state into the legal-ball masks; side,
 * flags and hidden read the side to play, the last shot's flags and whether a ball is off the
 * table.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rules, played at the table by two players at the keys: the break, pots, misses and fouls
 * in 8-ball (mode 0), then the lowest-ball and three-foul rules of 9-ball (mode 2). Each shot is
 * aimed by setting the table up in the aiming phase; the physics and the referee do the rest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest {
    static Emulator game;

    @BeforeAll
    static void start() {
        game = Emulator.toMainMenu(true);
        match(0);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** From the main menu: quick match, two players, game type mode, both players, the table. */
    static void match(int mode) {
        // Entry 0, quick match, opens list 9, whose second entry is two players; list 7 then holds
        // the game types, and mode DOWN presses pick one.
        openList(0, 9);
        game.keys(Emulator.DOWN, Emulator.FIRE);
        game.waitFor(() -> game.getInt("Game", "list") == 7, 2000);
        for (int i = 0; i < mode; i++) {
            game.key(Emulator.DOWN);
        }
        game.key(Emulator.FIRE);
        game.waitForState(33, 2000);
        // The first FIRE confirms side 0's player and the second side 1's; after the set-up at
        // state 34, FIRE reaches the table, state 17.
        game.key(Emulator.FIRE);
        game.waitFor(() -> game.getInt("MenuScreen", "currentSide") == 1, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(34, 20000);
        game.key(Emulator.FIRE);
        game.waitForState(17, 3000);
        // Closes the opening messages so each match starts at a table at rest.
        game.settle();
        assertEquals(mode, game.getInt("MenuScreen", "gameMode"));
        // Side 1 has no controller, so both sides are played with the keys.
        assertEquals(-1, ((int[]) game.get("MenuScreen", "sideControllers"))[1], "no CPU side");
    }

    /** From the main menu, the entry item that opens the choice list id. */
    static void openList(int item, int id) {
        game.waitForState(53, 3000);
        Emulator.sleep(200);
        // Only UP is pressed; the list wraps, so any entry is reached.
        while (game.getInt("MenuScreen", "cursorPosition") != item) {
            game.key(Emulator.UP);
        }
        game.key(Emulator.FIRE);
        game.waitFor(() -> game.state() == 32 && game.getInt("Game", "list") == id, 2000);
    }

    /** The open table of 8-ball: no groups yet. */
    static void openTable() {
        game.set("MenuScreen", "groupsAssigned", false);
        int[] masks = (int[]) game.get("MenuScreen", "legalBallMasks");
        // Side 0 owns indices 0 and 1 and side 1 owns 4 and 5 (side << 2); 0xFEFE sets bits 1..7
        // and 9..15, every ball but 0 and 8.
        masks[0] = masks[1] = masks[4] = masks[5] = 0xFEFE;
    }

    /** The side at the table has balls 1..7, the other side 9..15. */
    static void lowGroup() {
        int side = side();
        game.set("MenuScreen", "groupsAssigned", true);
        int[] masks = (int[]) game.get("MenuScreen", "legalBallMasks");
        // 254 sets bits 1..7 and 65024 bits 9..15: for side 1, indices 4 and 5 get 254 while 0 and
        // 1 get 65024.
        masks[side << 2] = masks[(side << 2) + 1] = 254;
        masks[(1 - side) << 2] = masks[((1 - side) << 2) + 1] = 65024;
    }

    static int side() {
        return game.getInt("MenuScreen", "currentSide");
    }

    static int flags() {
        return game.getInt("MenuScreen", "shotFlags");
    }

    static boolean hidden(int id) {
        return (Boolean) Emulator.member(game.element("MenuScreen", "balls", id), "hidden");
    }

    @Test
    @Order(1)
    void theBreakPlaysItsRecording() {
        assertTrue((Boolean) game.get("MenuScreen", "breakPending"), "the first shot is the break");
        int[] rack = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each ball's starting y, to show after the break that every object ball moved.
            rack[i] = (Integer) Emulator.member(game.element("MenuScreen", "balls", i), "y");
        }
        // A first start has the cue ball in hand: FIRE places it, FIRE starts the power meter, and
        // FIRE at 9000 or more plays the break.
        assertEquals(Emulator.PLACE, game.settle());
        game.key(Emulator.FIRE);
        game.waitFor(() -> game.getInt("Game", "phase") == Emulator.AIM, 2000);
        game.key(Emulator.FIRE);
        game.waitFor(() -> game.getInt("MenuScreen", "powerMeter") >= 9000, 3000);
        game.key(Emulator.FIRE);
        game.waitFor(() -> game.getInt("Game", "phase") == Emulator.BREAK, 2000);
        game.waitFor(() -> game.getInt("Game", "phase") != Emulator.BREAK, 10000);
        for (int i = 1; i < 16; i++) {
            int y = (Integer) Emulator.member(game.element("MenuScreen", "balls", i), "y");
            assertNotEquals(rack[i], y, "ball " + i + " left its place in the rack");
        }
        byte[] recording = (byte[]) game.call("MenuScreen", "getByteResource", 82);
        // Bytes 12..15 of recording 82, read big-endian, are the flags the break should report.
        int recorded = (recording[12] << 24) | (recording[13] & 0xFF) << 16 | (recording[14] & 0xFF) << 8 | recording[15] & 0xFF;
        assertEquals(recorded, flags(), "the shot's flags come from the recording");
        assertFalse((Boolean) game.get("MenuScreen", "breakPending"));
        // Side 0 broke, so side 1 plays next.
        assertEquals(1, side(), "nothing went down on the break: the turn passed");
    }

    @Test
    @Order(2)
    void aStraightShotPotsTheBallAndTheTurnStays() {
        // The cue ball at (45, 80) and ball 1 at (20, 80) share a row, so dx -1 drives ball 1
        // straight on; ball 2 stays up the table at (45, 30).
        game.lay(0, 45, 80, 1, 20, 80, 2, 45, 30);
        int side = side();
        game.shoot(-1, 0, 9000);
        assertTrue(hidden(1), "ball 1 went down the side pocket");
        assertFalse(hidden(0));
        assertTrue((flags() & 0x2000) != 0, "a legal pot");
        assertEquals(side, side(), "the turn stays");
    }

    @Test
    @Order(3)
    void theFirstLegalPotGivesOutTheGroups() {
        // Ball 9 is the ball in line, so the first pot is from 9..15.
        game.lay(0, 45, 80, 9, 20, 80, 1, 45, 30, 2, 60, 30);
        openTable();
        int side = side();
        game.shoot(-1, 0, 9000);
        assertTrue(hidden(9));
        assertTrue((Boolean) game.get("MenuScreen", "groupsAssigned"), "the table is no longer open");
        int[] masks = (int[]) game.get("MenuScreen", "legalBallMasks");
        // The potting side's indices get 65024, bits 9..15; the other side's get 254, bits 1..7.
        assertEquals(65024, masks[side << 2], "the potting side takes 9..15");
        assertEquals(254, masks[(1 - side) << 2], "the other side takes 1..7");
        assertEquals(side, side());
    }

    @Test
    @Order(4)
    void aMissPassesTheTurn() {
        // The cue ball at (45, 100) aims up the table, dy -1, at ball 1 on (45, 60); at power 6000
        // ball 1 stays on the table.
        game.lay(0, 45, 100, 1, 45, 60, 9, 70, 120);
        openTable();
        int side = side();
        game.shoot(0, -1, 6000);
        assertFalse(hidden(1), "ball 1 stays on the table");
        assertEquals(0, flags() & 0x4000, "no foul");
        assertEquals(1 - side, side(), "the turn passed");
        // After a miss without a foul the next side aims at once, with no placing phase.
        assertEquals(Emulator.AIM, game.settle(), "no ball in hand");
    }

    @Test
    @Order(5)
    void hittingABallOfTheOtherGroupFirstIsAFoul() {
        game.lay(0, 45, 80, 10, 25, 80, 2, 45, 30);
        int side = side();
        // lowGroup gives the side to play balls 1..7, so ball 10, first in line at (25, 80), is
        // the opponent's.
        lowGroup();
        game.shoot(-1, 0, 6000);
        assertTrue((flags() & 0x4000) != 0, "a foul");
        assertTrue((Boolean) game.get("MenuScreen", "ballInHand"), "ball in hand");
        assertEquals(1 - side, side());
        assertEquals(Emulator.PLACE, game.settle());
    }

    @Test
    @Order(6)
    void pottingTheCueBallGivesTheOtherSideBallInHand() {
        // No ball lies on the cue ball's row to its left; balls 1 and 9 sit up the table at y 30.
        game.lay(0, 30, 80, 1, 45, 30, 9, 60, 30);
        int side = side();
        game.shoot(-1, 0, 9000);
        assertTrue((flags() & 0x4000) != 0, "a foul");
        assertTrue((Boolean) game.get("MenuScreen", "ballInHand"));
        assertEquals(1 - side, side());
        // settle stops at PLACE, the phase for placing the ball in hand.
        assertEquals(Emulator.PLACE, game.settle(), "the other side places the cue ball");
    }

    @Test
    @Order(7)
    void theEightPottedEarlyLosesTheFrame() {
        // The cue ball sends ball 2 (this side's) onto the 8, which drops in the side pocket.
        game.lay(0, 60, 80, 2, 35, 80, 8, 18, 80, 1, 45, 30, 9, 60, 30);
        lowGroup();
        int side = side();
        game.shoot(-1, 0, 9000);
        // The mask 0x4051 keeps bits 0x4000, 0x40, 0x10 and 0x1; a result of 0x51 means the three
        // low bits are set and the foul bit is clear.
        assertEquals(0x51, flags() & 0x4051, "the frame is lost by a pot, not a foul");
        assertEquals(1 - side, game.getInt("Game", "winner"));
        // The result, then "again?": No leads to the main menu.
        game.waitFor(() -> game.getInt("Game", "phase") == Emulator.RESULT, 6000);
        // FIRE leaves the result for question state 29, and FIRE on its default answer returns to
        // the main menu, where match(2) starts.
        game.key(Emulator.FIRE);
        game.waitForState(29, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
    }

    @Test
    @Order(8)
    void nineBallPaintsOnlyTheBallsOfItsRack() {
        match(2);
        assertTrue(hidden(12), "ball 12 is not in the nine-ball rack");
        assertFalse(hidden(9));
        // Reads the screen buffer at the sprite's x and y; 0xF8E880 is the colour expected there
        // for ball 9.
        assertEquals(0xF8E880, pixelAt(9), "ball 9 is painted");
        assertNotEquals(0xC898E8, pixelAt(12), "ball 12's place shows the table");
    }

    /** The colour that the game painted at a ball's place on the table. */
    static int pixelAt(int id) {
        Object sprite = Emulator.member(game.element("MenuScreen", "balls", id), "sprite");
        return game.pixels((Integer) Emulator.member(sprite, "x"), (Integer) Emulator.member(sprite, "y"), 1, 1)[0];
    }

    @Test
    @Order(9)
    void nineBallTheLowestBallMustBeHitFirst() {
        game.set("MenuScreen", "breakPending", false); // no scripted break
        // Ball 2 at (25, 80) is first in line to the left, while ball 1, the lowest on the table,
        // waits at (45, 30).
        game.lay(0, 45, 80, 2, 25, 80, 1, 45, 30, 9, 70, 30);
        int side = side();
        game.shoot(-1, 0, 6000);
        assertTrue((flags() & 0x4000) != 0, "ball 2 before ball 1 is a foul");
        assertEquals(1 - side, side());
        assertEquals(Emulator.PLACE, game.settle());
    }

    @Test
    @Order(10)
    void nineBallThreeFoulsInARowLose() {
        ((int[]) game.get("MenuScreen", "consecutiveFouls"))[0] = 0;
        ((int[]) game.get("MenuScreen", "consecutiveFouls"))[1] = 0;
        // Each foul passes the turn, so fouls 1, 3 and 5 are the first side's and 2 and 4 the
        // other's: the fifth shot is the first side's third foul in a row.
        int first = side();
        for (int foul = 1; foul <= 5; foul++) {
            // A soft shot that meets no ball is a foul.
            game.lay(0, 45, 120, 1, 20, 30, 2, 70, 30);
            // dy 1 aims down the table from (45, 120), away from balls 1 and 2 at y 30; power 0
            // makes shoot press FIRE again without waiting on the meter.
            game.shoot(0, 1, 0);
            assertTrue((flags() & 0x4000) != 0, "foul " + foul);
            if (foul < 5) {
                // Bit 0x1 stays clear while the frame goes on; it is set on both lost frames in
                // these tests.
                assertEquals(0, flags() & 0x1, "the frame goes on after foul " + foul);
            }
        }
        // Both 0x10 and 0x1 must be set.
        assertTrue((flags() & 0x11) == 0x11, "the third foul in a row loses the frame");
        assertEquals(1 - first, game.getInt("Game", "winner"));
    }

    @Test
    @Order(11)
    void aLessonAfterAFoulOpensWithTheCueBallOnItsSpot() {
        assertTrue((Boolean) game.get("MenuScreen", "ballInHand"), "the last foul gave ball in hand");
        // Each settle call closes messages itself and may wait up to 15 seconds.
        game.waitFor(() -> game.settle() == Emulator.RESULT, 6000);
        game.key(Emulator.FIRE);
        game.waitForState(29, 2000);
        game.key(Emulator.FIRE);
        // Past the result and its question, main-menu entry 8 opens list 8, and FIRE on its first
        // entry starts the lesson at state 17.
        openList(8, 8);
        game.key(Emulator.FIRE);
        game.waitForState(17, 20000);
        // The lesson begins at AIM even though ballInHand was still set from the last frame.
        assertEquals(Emulator.AIM, game.settle(), "Straight shot: aiming, no ball in hand");
        assertFalse((Boolean) game.get("MenuScreen", "ballInHand"));
    }
}
