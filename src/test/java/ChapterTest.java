import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Training chapters: a goal met leads on to the next chapter, a goal missed does not. */
class ChapterTest {
    @Test
    void aMetGoalLeadsToTheNextChapterAndAMissedOneOffersARetry() {
        Emulator game = Emulator.toMainMenu(true);
        game.keys(Emulator.UP, Emulator.FIRE);
        game.waitForState(32, 2000);
        game.key(Emulator.FIRE);
        game.waitForState(17, 20000);
        assertEquals(0, game.getInt("MenuScreen", "chapter"));
        int ball = game.getInt("MenuScreen", "chapterBall");

        // The chapter's ball into the side pocket: the goal is met.
        game.lay(0, 45, 80, ball, 20, 80);
        game.shoot(-1, 0, 9000);
        assertTrue((Boolean) game.get("MenuScreen", "chapterGoalMet"));
        game.waitFor(() -> game.settle() == Emulator.RESULT && game.state() == 29, 5000);
        assertEquals(4521995, game.getInt("Game", "question"), "next chapter?");
        game.keys(Emulator.UP, Emulator.FIRE);
        game.waitForState(17, 5000);
        assertEquals(1, game.getInt("MenuScreen", "chapter"));

        // A shot that meets no ball misses the goal: the same chapter is offered again.
        ball = game.getInt("MenuScreen", "chapterBall");
        game.lay(0, 45, 120, ball, 20, 30);
        game.shoot(0, 1, 0);
        assertTrue((Boolean) game.get("MenuScreen", "chapterGoalMissed"));
        game.waitFor(() -> game.settle() == Emulator.RESULT && game.state() == 29, 5000);
        assertEquals(4521994, game.getInt("Game", "question"), "retry?");
        game.keys(Emulator.UP, Emulator.FIRE);
        game.waitForState(17, 5000);
        assertEquals(1, game.getInt("MenuScreen", "chapter"));
        game.stop();
    }
}
