/*
 * Drives the main menu's pages through one emulator, started fresh before all tests and stopped
 * after them. The tests run in @Order, and each leaves the game where the next begins: the
 * quick-match test stops at state 34, the message test goes on from there into the match (state
 * 17), and the last test leaves the match and exits, so skipping or reordering one breaks the
 * rest. The helper menu walks the nine-entry wrapping list; offset and readInt read a scroll
 * position and big-endian numbers from game data.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The main menu's pages: about, high scores, the quick-match set-up, messages and exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuScreensTest {
    static Emulator game;

    @BeforeAll
    static void start() {
        // A fresh start deletes the saved records, so the high-score table holds its defaults.
        game = Emulator.toMainMenu(true);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** Picks a main-menu entry with the shorter way round the wrapping list, then FIRE. */
    static void menu(int item) {
        game.waitForState(53, 3000);
        Emulator.sleep(200); // the menu is built again on its first frame
        // Counts the steps downward modulo the nine entries, then goes the shorter way round: from
        // cursor 0 to item 7, steps is 7, min(7, 2) gives two UP presses, 0 to 8 to 7; to item 3
        // it gives three DOWN presses.
        int steps = (item - game.getInt("MenuScreen", "cursorPosition") + 9) % 9;
        for (int i = 0; i < Math.min(steps, 9 - steps); i++) {
            game.key(steps <= 4 ? Emulator.DOWN : Emulator.UP);
        }
        // Fails here if a key press was lost, before FIRE opens the wrong page.
        assertEquals(item, game.getInt("MenuScreen", "cursorPosition"));
        game.key(Emulator.FIRE);
    }

    @Test
    @Order(0)
    void aSecondRunOfMarkupTextFollowsTheFirst() {
        // A style switch after "AB" starts a second run, drawn where "AB" ends.
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(128, 20);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0);
        // A black backdrop makes every painted pixel non-zero.
        g.fillRect(0, 0, 128, 20);
        game.call("MenuScreen", "drawMarkupText", g, "AB_1CD", 0, 2, 0);
        int[] rgb = new int[128 * 20];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 20);
        // right ends as the largest column holding a painted pixel, found as i % 128 over the
        // row-major buffer.
        int right = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                right = Math.max(right, i % 128);
            }
        }
        // A painted column past this sum would mean the second run started to the right of where
        // "AB" ends.
        int width = (Integer) game.call("MenuScreen", "stringWidth", "AB") + (Integer) game.call("MenuScreen", "stringWidth", "1CD");
        assertTrue(right <= width, "the text ends at " + right + ", not past " + width);
    }

    @Test
    @Order(1)
    void highScoresShowTheDefaultsOnAFirstStart() {
        // Entry 4 opens the high scores, state 68.
        menu(4);
        game.waitForState(68, 3000);
        assertEquals(-1, game.getInt("MenuScreen", "highlightedRow"), "no row is highlighted");
        // Resource 94 holds five 10-byte rows: a 4-byte string id for the name, a 4-byte score,
        // then a player byte and a skill byte, read at offsets 0, 4, 8 and 9.
        byte[] defaults = (byte[]) game.call("MenuScreen", "getByteResource", 94);
        for (int i = 0; i < 5; i++) {
            int at = i * 10;
            int[] row = (int[]) game.element("MenuScreen", "highScores", i);
            assertEquals(game.call("MenuScreen", "getString", readInt(defaults, at)), game.element("MenuScreen", "highScoreNames", i));
            assertEquals(readInt(defaults, at + 4), row[1], "score of row " + i);
            assertEquals(defaults[at + 8], row[0], "player of row " + i);
            assertEquals(defaults[at + 9], row[2], "skill of row " + i);
        }
        assertEquals("Ann", game.element("MenuScreen", "highScoreNames", 0));
        assertEquals(5000, ((int[]) game.element("MenuScreen", "highScores", 0))[1]);
        game.key(Emulator.SOFT_RIGHT);
        game.waitForState(53, 2000);
    }

    @Test
    @Order(2)
    void aboutShowsTheSuiteVersion() {
        // Cleared first, so the text checked below comes from this visit to the page.
        game.set("MenuScreen", "pageText", null);
        menu(6);
        game.waitForState(37, 2000);
        String text = (String) game.get("MenuScreen", "pageText");
        assertNotNull(text);
        assertTrue(text.contains("1.0.0"), text);
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
    }

    @Test
    @Order(3)
    void exitAsksFirstAndNoKeepsTheGame() {
        menu(7);
        game.waitForState(29, 2000);
        assertEquals(4521989, game.getInt("Game", "question"));
        assertEquals(1, game.getInt("MenuScreen", "cursorPosition"), "the cursor starts on No");
        // FIRE on No returns to the main menu, where the next test starts.
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
    }

    @Test
    @Order(4)
    void aQuickMatchStartsWithTheChosenModeAndOpponent() {
        // 7 has bits 0, 1 and 2 set, one for each open player.
        assertEquals(7, game.getInt("MenuScreen", "unlockedCharacters"), "players 0..2 are open on a first start");
        menu(0);
        // Entry 0 opens choice list 9 in state 32; FIRE on its first entry picks one player and
        // opens list 7.
        game.waitFor(() -> game.state() == 32 && game.getInt("Game", "list") == 9, 2000);
        game.key(Emulator.FIRE); // 1 player
        game.waitFor(() -> game.getInt("Game", "list") == 7, 2000);
        game.keys(Emulator.DOWN, Emulator.FIRE); // the second game type
        game.waitForState(33, 2000);
        game.key(Emulator.FIRE); // our player
        // Once side 0's player is confirmed, the choice moves on to side 1, the opponent.
        game.waitFor(() -> game.getInt("MenuScreen", "currentSide") == 1, 2000);
        int first = game.getInt("MenuScreen", "cursorPosition");
        game.key(Emulator.RIGHT);
        int chosen = game.getInt("MenuScreen", "cursorPosition");
        assertNotEquals(first, chosen, "RIGHT changes the opponent");
        assertTrue(chosen >= 0 && chosen <= 2 && chosen != ((int[]) game.get("MenuScreen", "sideCharacters"))[0]);
        game.key(Emulator.FIRE);
        // The long wait covers the set-up before state 34; the test stops on this screen and the
        // next test presses on from it.
        game.waitForState(34, 20000);
        assertEquals(1, game.getInt("MenuScreen", "selectedMode"));
        assertEquals(chosen, ((int[]) game.get("MenuScreen", "sideCharacters"))[1]);
    }

    @Test
    @Order(5)
    void aQueuedMessageScrollsAndCloses() {
        // FIRE leaves the screen the previous test stopped on and enters the match, state 17.
        game.key(Emulator.FIRE);
        game.waitForState(17, 3000);
        game.waitFor(() -> game.getInt("MenuScreen", "shownMessage") >= 0, 3000); // the greeting
        int greeting = game.getInt("MenuScreen", "shownMessage");
        // While a message is up the game takes no other step: queue a five-line text behind it.
        game.call("MenuScreen", "markLoaded", 76);
        game.call("MenuScreen", "loadResources", -1);
        game.call("MenuScreen", "queueMessage", 4980736, 0);
        // Each FIRE pages or closes the greeting; the loop ends once another message id, or none,
        // is shown.
        while (game.getInt("MenuScreen", "shownMessage") == greeting) {
            game.key(Emulator.FIRE);
        }
        game.waitFor(() -> game.getInt("MenuScreen", "shownMessage") >= 0, 2000);
        assertEquals(5, game.getInt("MenuScreen", "messageLineCount"), "the text wraps to five lines");
        assertEquals(0, offset());
        game.key(Emulator.DOWN);
        assertEquals(3, offset(), "DOWN shows the next page, the last");
        game.key(Emulator.DOWN);
        assertEquals(3, offset(), "DOWN on the last page stays there");
        game.key(Emulator.UP);
        assertEquals(0, offset());
        assertTrue((Boolean) Emulator.call(game.get("MenuScreen", "moreBelowMark"), "isShown"), "UP shows the more-below mark");
        game.key(Emulator.FIRE);
        // FIRE pages forward before it closes: from offset 0 it moves to the last page.
        assertTrue(game.getInt("MenuScreen", "shownMessage") >= 0, "FIRE before the last page keeps it open");
        assertEquals(3, offset());
        game.key(Emulator.FIRE);
        assertEquals(-1, game.getInt("MenuScreen", "shownMessage"), "FIRE on the last page closes it");
    }

    @Test
    @Order(6)
    void helpFromThePauseMenuShowsOnlyTheLinesInView() {
        // Phase 1 is PLACE; SOFT_LEFT opens the pause menu, state 36, and its third entry opens
        // help, state 37.
        game.waitFor(() -> game.getInt("Game", "phase") == 1, 3000);
        game.key(Emulator.SOFT_LEFT);
        game.waitForState(36, 2000);
        game.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        game.waitForState(37, 2000);
        // A 128x40 band of the screen buffer from row 80, taken before and after scrolling.
        int[] first = game.pixels(0, 80, 128, 40);
        game.key(Emulator.DOWN);
        int[] next = game.pixels(0, 80, 128, 40);
        boolean cleared = false;
        for (int i = 0; i < first.length; i++) {
            // A pixel that was white and now shows the backdrop colour 0x14243C proves the old
            // lines were painted over, not drawn under the new ones.
            cleared |= first[i] == 0xFFFFFF && next[i] == 0x14243C;
        }
        assertTrue(cleared, "the next lines stand on the backdrop, not over the first ones");
        game.key(Emulator.FIRE);
        game.waitForState(36, 2000);
        game.key(Emulator.SOFT_RIGHT);
        game.waitForState(17, 2000);
    }

    @Test
    @Order(7)
    void yesOnExitEndsTheGame() throws Exception {
        // Leave the match through the pause menu: its last entry quits, and Yes confirms.
        game.waitFor(() -> game.getInt("Game", "phase") == 1, 3000);
        game.key(Emulator.SOFT_LEFT);
        game.waitForState(36, 2000);
        // UP wraps from the first entry to the last, which asks the quit question, state 29; the
        // next UP moves to Yes.
        game.keys(Emulator.UP, Emulator.FIRE);
        game.waitForState(29, 2000);
        game.keys(Emulator.UP, Emulator.FIRE);
        // Yes on quitting the match lands on the main menu, where entry 7 asks to exit.
        menu(7);
        game.waitForState(29, 2000);
        game.keys(Emulator.UP, Emulator.FIRE);
        // running belongs to the canvas object, not to a static, so it is read through its own
        // reflected field.
        Object canvas = game.get("MenuScreen", "canvas");
        java.lang.reflect.Field running = canvas.getClass().getDeclaredField("running");
        running.setAccessible(true);
        game.waitFor(() -> {
            try {
                return !running.getBoolean(canvas);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 2000);
        // The bridge no longer holds the game as current; stop() in @AfterAll then finds no
        // context and returns.
        assertNotEquals("GloftMDPLC", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName(),
                "the emulator's launcher took over");
    }

    private static int offset() {
        // messagePanel's offset is the first message line in view.
        return (Integer) Emulator.member(game.get("MenuScreen", "messagePanel"), "offset");
    }

    private static int readInt(byte[] b, int at) {
        // Big-endian: the first byte keeps its sign in the top bits, the others are masked with
        // 0xFF so negative bytes add no ones above them; bytes 00 00 13 88 give 5000.
        return (b[at] << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
