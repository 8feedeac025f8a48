/*
 * Drives one running emulator through start-up, with the tests run in the order their Order
 * annotations give. They share a single static Emulator that is started once before all tests and
 * stopped after them, so each test begins where the previous one left the game. The first test
 * waits out loading and opens the main menu. The second calls the loader directly and restores
 * what it changed. The third presses keys on that same menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start-up: the loader, the loading screen, the title and the main menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartUpTest {
    /**
     * Shared by every test, so the menu reached in the first test is the one the third test relies
     * on.
     */
    static Emulator game;

    @BeforeAll
    static void start() {
        game = Emulator.start(true);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    @Order(1)
    void loadingEndsOnTheTitleAndAKeyOpensTheMainMenu() {
        // Polls for up to 5000 ms until the state is no longer 0, so the next assertion reads a
        // screen that has actually been entered.
        game.waitFor(() -> game.state() != 0, 5000);
        assertEquals(75, game.state(), "the game starts on the loading screen");
        game.waitForState(74, 20000);
        // Either signal is accepted as the end of loading: the step counter reaching 5, or element
        // 0 of sectionLoaded being true.
        assertTrue(game.getInt("MenuScreen", "loadStep") == 5 || (Boolean) game.element("MenuScreen", "sectionLoaded", 0),
                "the loading bar reached its end");
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
        assertEquals(9, game.getInt("MenuScreen", "cursorCount"));
    }

    @Test
    @Order(2)
    void theLoaderReturnsStringsImagesTablesAndFreesWhatIsReleased() {
        assertEquals("Quick match", game.call("MenuScreen", "getString", 4718592));
        assertTrue(game.call("MenuScreen", "getImage", 22) instanceof javax.microedition.lcdui.Image);
        byte[] kinds = (byte[]) game.call("MenuScreen", "getByteResource", 11);
        assertNotNull(kinds, "the kind table is loaded");
        assertEquals(0, kinds.length % 9, "the kind table is made of 9-byte rows");

        game.call("MenuScreen", "markUnloaded", 11);
        // Marking alone does not free anything; the null check below only holds after this loader
        // pass has run.
        game.call("MenuScreen", "loadResources", -1);
        assertNull(game.call("MenuScreen", "getByteResource", 11), "a released resource is freed");

        game.call("MenuScreen", "markLoaded", 11);
        game.call("MenuScreen", "loadResources", -1);
        assertArrayEquals(kinds, (byte[]) game.call("MenuScreen", "getByteResource", 11), "and read again on request");

        // A pass paused by its budget in group 2 and resumed still reads what group 0 asked for
        // meanwhile.
        int early = unloaded(0), a = unloaded(53), b = unloaded(a + 1);
        // a and b are the first two free slots from 53 on, because b's search starts just past a.
        game.call("MenuScreen", "markLoaded", a);
        game.call("MenuScreen", "markLoaded", b);
        game.call("MenuScreen", "loadResources", 0);
        game.call("MenuScreen", "markLoaded", early);
        // early was marked only after the pass given 0 had run, so this second pass must still
        // pick it up.
        game.call("MenuScreen", "loadResources", -1);
        assertNotNull(game.element("MenuScreen", "objectCache", early), "resource " + early + " is read");
        // Releases all three slots again so the loader's state matches what it was before this
        // test.
        for (int r : new int[] {early, a, b}) {
            game.call("MenuScreen", "markUnloaded", r);
        }
        game.call("MenuScreen", "loadResources", -1);
    }

    /** The first resource from index i on that is neither held nor asked for. */
    private static int unloaded(int i) {
        // A flag of 0 means the slot is free. If slot i is already free, i itself is returned.
        while ((Byte) game.element("MenuScreen", "resourceFlags", i) != 0) {
            i++;
        }
        return i;
    }

    @Test
    @Order(3)
    void theMainMenuMovesAndWrapsWithTheKeys() {
        game.waitForState(53, 2000);
        assertEquals(0, game.getInt("MenuScreen", "cursorPosition"));
        game.key(Emulator.UP);
        // With cursorCount 9, the last entry is index 8.
        assertEquals(8, game.getInt("MenuScreen", "cursorPosition"), "UP on the first entry wraps to the last");
        game.key(Emulator.DOWN);
        assertEquals(0, game.getInt("MenuScreen", "cursorPosition"), "DOWN on the last entry wraps to the first");
        game.key('8');
        assertEquals(1, game.getInt("MenuScreen", "cursorPosition"), "8 moves down");
        game.key('2');
        assertEquals(0, game.getInt("MenuScreen", "cursorPosition"), "2 moves up");
        // None of these key presses leave the main menu.
        assertEquals(53, game.state());
    }
}
