import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start-up: the loader, the loading screen, the title and the main menu. */
class StartUpTest {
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
    void loadingEndsOnTheTitleAndAKeyOpensTheMainMenu() {
        game.waitForState(74, 20000);
        assertTrue((Boolean) game.element("MenuScreen", "completed", 0), "the menu section is loaded");
        game.key(Emulator.FIRE);
        game.waitForState(53, 2000);
        assertEquals(9, game.getInt("MenuScreen", "cursorCount"));
    }
}
