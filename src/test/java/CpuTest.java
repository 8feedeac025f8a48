import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CPU opponent in a quick match: its search (direct, bank, combination), its shots through
 * the physics, its ball in hand and the skill rows of resource 81. The table is set by reflection
 * while the game sits in the pause menu; the CPU is side 1.
 */
class CpuTest {
    static final int P = 16384;
    static final int CPU = 7, SHOT = 5;
    static Emulator game;
    static int[] masks;

    @BeforeAll
    static void toTheTable() {
        game = Emulator.toMainMenu(true);
        // Quick match, one player, the first mode, player, opponent; loading; the match screen.
        for (int i = 0; i < 12 && game.state() != 75 && game.state() != 34; i++) {
            game.key(Emulator.FIRE);
        }
        game.waitFor(() -> game.state() == 34 || game.state() == 17, 30000);
        if (game.state() == 34) {
            game.key(Emulator.FIRE);
        }
        game.waitForState(17, 5000);
        pause();
        assertEquals(-1, ((int[]) game.get("MenuScreen", "sideControllers"))[0]);
        assertNotEquals(-1, ((int[]) game.get("MenuScreen", "sideControllers"))[1], "side 1 is the CPU");
        masks = (int[]) game.get("MenuScreen", "legalBallMasks");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    // ------------------------------------------------------------------ the table

    static Object ball(int id) {
        for (Object a = game.get("MenuScreen", "actorListHead"); a != null; a = Emulator.member(a, "next")) {
            if (num(a, "id") == id) {
                return a;
            }
        }
        throw new AssertionError("no ball " + id);
    }

    static int num(Object o, String f) {
        return (Integer) Emulator.member(o, f);
    }

    static boolean flag(Object o, String f) {
        return (Boolean) Emulator.member(o, f);
    }

    /** Only the balls named are on the table: id, x, y (screen px of the 90x160 table), ... */
    static void table(double... b) throws Exception {
        for (int i = 0; i < 16; i++) {
            Emulator.put(ball(i), "hidden", i > 0);
        }
        for (int i = 0; i < b.length; i += 3) {
            Object a = ball((int) b[i]);
            Emulator.call(a, "reset");
            Emulator.call(a, "setPosition", (int) (b[i + 1] * P), (int) (-b[i + 2] * P));
            Emulator.put(a, "hidden", false);
            Emulator.put(a, "outOfPlay", false);
        }
    }

    /** Side 1 may hit and pot only the balls in mask (groups given out), or any but 8 (0). */
    static void group(int mask) {
        masks[4] = masks[5] = mask == 0 ? 0xFEFE : mask;
        game.set("MenuScreen", "groupsAssigned", mask != 0);
    }

    static void opponent(int row) {
        ((int[]) game.get("MenuScreen", "sideCharacters"))[1] = row;
    }

    static int phase() {
        return game.getInt("Game", "phase");
    }

    /** Opens the pause menu from the player's turn (closing a message first if one is up). */
    static void pause() {
        for (int i = 0; i < 60 && game.state() != 36; i++) {
            int p = phase();
            if (game.getInt("MenuScreen", "shownMessage") >= 0 || game.state() == 17 && (p == 1 || p == 2 || p == CPU)) {
                game.key(Emulator.SOFT_LEFT);
            } else {
                Emulator.sleep(100);
            }
        }
        assertEquals(36, game.state(), "paused");
    }

    /** From the pause menu: the CPU's turn starts (no break). */
    static void cpuTurn() {
        game.set("MenuScreen", "currentSide", 1);
        game.set("MenuScreen", "breakPending", false);
        game.set("Game", "phase", 0);
        ((int[]) game.get("MenuScreen", "sideControllers"))[1] = 0;
        game.key(Emulator.FIRE);
    }

    static void waitPhase(int p, boolean is) {
        long end = System.currentTimeMillis() + 30000;
        while ((phase() == p) != is) {
            assertTrue(System.currentTimeMillis() < end, "phase " + phase());
            Emulator.sleep(2);
        }
    }

    /** The chosen path's frame owners from the cue ball on: kind 1 ball, 8 bank point, 2 pocket. */
    static List<Integer> chosenPath() {
        List<Integer> kinds = new ArrayList<>();
        int[] index = (int[]) game.get("MenuScreen", "candidates");
        Object[] f = (Object[]) game.element("MenuScreen", "searchFrames", index[game.getInt("MenuScreen", "bestCandidate") * 3]);
        for (; f != null; f = (Object[]) f[3]) {
            kinds.add(num(f[0], "kind"));
        }
        return kinds;
    }

    /** The CPU plays one shot; returns its contacts as "mover>kind:id" and leaves the game paused. */
    static List<String> cpuShot(List<Integer> path) {
        cpuTurn();
        waitPhase(SHOT, true);
        assertTrue(game.getInt("MenuScreen", "bestCandidate") >= 0, "the search found a pot");
        path.addAll(chosenPath());
        // The next turn, whoever's, waits for keys.
        ((int[]) game.get("MenuScreen", "sideControllers"))[1] = -1;
        waitPhase(SHOT, false);
        List<String> contacts = new ArrayList<>();
        int n = game.getInt("MenuScreen", "contactCount");
        for (int i = 0; i < n; i++) {
            Object[] p = (Object[]) game.element("MenuScreen", "collisionPairs", i);
            contacts.add(num(p[0], "id") + ">" + num(p[1], "kind") + ":" + num(p[1], "id"));
        }
        pause();
        return contacts;
    }

    static boolean potted(int id) {
        return Emulator.member(ball(id), "pocket") != null;
    }

    // ------------------------------------------------------------------ shots

    @Test
    void potsABallNearAPocket() throws Exception {
        opponent(6);
        group(0);
        table(0, 45, 60, 1, 20, 20);
        List<Integer> path = new ArrayList<>();
        List<String> contacts = cpuShot(path);
        assertEquals(Arrays.asList(1, 1, 2), path, "cue ball, ball 1, pocket");
        assertEquals("0>1:1", contacts.get(0), "the cue ball hits ball 1 first");
        assertTrue(contacts.contains("1>2:-1"), "ball 1 drops: " + contacts);
        assertTrue(potted(1));
        assertFalse(potted(0), "no scratch");
    }

    @Test
    void kicksOffACushionWhenTheDirectPathIsBlocked() throws Exception {
        opponent(6);
        group(1 << 1);
        // Ball 9 (not the CPU's) stands between the cue ball and ball 1's only pot.
        table(0, 60, 130, 1, 20, 25, 9, 41, 80);
        List<Integer> path = new ArrayList<>();
        List<String> contacts = cpuShot(path);
        group(0);
        assertEquals(Arrays.asList(1, 8, 1, 2), path, "cue ball, bank point, ball 1, pocket");
        int cushion = contacts.indexOf("0>8:-1") >= 0 ? contacts.indexOf("0>8:-1") : contacts.indexOf("0>16:-1");
        assertTrue(cushion >= 0 && cushion < contacts.indexOf("0>1:1"), "a cushion before ball 1: " + contacts);
        assertTrue(contacts.indexOf("1>2:-1") > cushion, "then ball 1 drops: " + contacts);
        assertTrue(potted(1));
        assertFalse(potted(9));
    }

    @Test
    void playsACombination() throws Exception {
        opponent(6);
        group(0);
        // Ball 2 hides ball 1's ghost ball; ball 2 has no pot of its own.
        table(0, 45, 50, 1, 20, 20, 2, 30, 32.5);
        List<Integer> path = new ArrayList<>();
        List<String> contacts = cpuShot(path);
        assertEquals(Arrays.asList(1, 1, 1, 2), path, "cue ball, ball 2, ball 1, pocket");
        assertEquals("0>1:2", contacts.get(0));
        assertTrue(contacts.indexOf("2>1:1") > 0 && contacts.indexOf("1>2:-1") > contacts.indexOf("2>1:1"), "" + contacts);
        assertTrue(potted(1));
    }

    // ------------------------------------------------------------------ ball in hand

    @Test
    void ballInHandLandsOnAFreeLegalSpot() throws Exception {
        opponent(3);
        group(0);
        for (int mode : new int[] {0, 0, 0, 2}) {
            game.set("MenuScreen", "gameMode", mode);
            game.set("MenuScreen", "requiredBall", (byte) 1);
            // Balls crowd the head spot where the CPU puts the cue ball.
            table(0, 45, 119, 1, 45, 40, 2, 45, 114, 3, 40, 118, 4, 50, 118, 5, 45, 123, 6, 38, 122, 7, 52, 122);
            game.set("MenuScreen", "ballInHand", true);
            cpuTurn();
            waitPhase(CPU, true);
            Object cue = ball(0);
            double x = num(cue, "x") / (double) P, y = -num(cue, "y") / (double) P;
            pause();
            game.set("Game", "phase", 0);
            game.set("MenuScreen", "gameMode", 0);
            assertFalse((Boolean) game.get("MenuScreen", "ballInHand"));
            assertTrue(x > 13.5 && x < 76.5 && y > 12.5 && y < 146.5, "inside the cushions: " + x + "," + y);
            for (int i = 1; i < 8; i++) {
                Object b = ball(i);
                double d = Math.hypot(num(b, "x") / (double) P - x, -num(b, "y") / (double) P - y);
                assertTrue(d >= 5, "mode " + mode + ": the cue ball at " + x + "," + y + " overlaps ball " + i);
            }
            if (mode == 0) {
                assertTrue(Math.hypot(x - 45, y - 114) <= 10, "behind the head string: " + x + "," + y);
            }
        }
    }

    // ------------------------------------------------------------------ skill

    /** Runs the search on the game's data (the game is paused) and aims like aimAtCandidate. */
    static double[] search(int row, boolean banks) throws Exception {
        opponent(row);
        game.set("MenuScreen", "currentSide", 1);
        game.set("MenuScreen", "searchStage", 0);
        game.set("MenuScreen", "candidateCount", 0);
        game.set("MenuScreen", "bestQuality", 0);
        game.set("MenuScreen", "bestCandidate", -1);
        game.set("MenuScreen", "allowBanks", banks);
        game.set("MenuScreen", "allowCombinations", banks);
        game.call("MenuScreen", "initSearch");
        game.call("MenuScreen", "runStages", 100);
        int best = game.getInt("MenuScreen", "bestCandidate");
        if (best < 0) {
            return null;
        }
        game.call("MenuScreen", "aimAtCandidate", best);
        int[] aim = (int[]) game.get("MenuScreen", "aimDirection");
        return new double[] {Math.atan2(aim[1], aim[0]), game.getInt("MenuScreen", "shotPower") / (double) P};
    }

    /** max - min and mean of column c over n searches. */
    static double[] spread(int row, int c, int n) throws Exception {
        double lo = 1e9, hi = -1e9, sum = 0;
        for (int i = 0; i < n; i++) {
            double v = search(row, false)[c];
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
            sum += v;
        }
        return new double[] {hi - lo, sum / n};
    }

    @Test
    void theWeakestOpponentScattersMoreThanTheStrongest() throws Exception {
        group(0);
        // A straight pot into the top left pocket.
        table(0, 45, 100, 1, 29, 56);
        double[] strongAim = spread(6, 0, 12), weakAim = spread(0, 0, 12);
        assertEquals(0, strongAim[0], 1e-9, "the strongest aims where the path goes");
        assertTrue(weakAim[0] > 0.01, "the weakest's aim turns by up to 2 degrees: " + weakAim[0]);
        double[] strongPower = spread(6, 1, 12), weakPower = spread(0, 1, 12);
        assertTrue(weakPower[0] > strongPower[0], "power variance " + weakPower[0] + " vs " + strongPower[0]);
        assertTrue(weakPower[1] > strongPower[1] + 0.1, "power bias " + weakPower[1] + " vs " + strongPower[1]);
        assertTrue(strongPower[1] > 0.3 && strongPower[1] < 0.9, "the path's power: " + strongPower[1]);

        // A thin cut (78 degrees, quality 0.2) is the only pot: too hard for the weakest.
        table(0, 45, 18, 1, 16, 19);
        assertNotNull(search(6, false), "the strongest tries the thin cut");
        assertNull(search(0, false), "the weakest does not");
    }
}
