/**
 * The screen state machine, and the rules referee that MenuScreen.buildSequence drives.
 *
 * Screens are numbered as MenuScreen names them: 75 loading, 74 title, 53 main menu, and so on.
 * stateStack[stateDepth] is the screen on top; an overlay such as the options or a yes/no dialog
 * is pushed over its caller and popped back.
 */
public final class Game {
    /** Confirm: FIRE, 5 or the left soft key. */
    static final int OK = 0x204020;
    /** Back: the right soft key. */
    static final int BACK = 1 << 15;

    public static int[] stateStack = new int[8];
    public static int stateDepth;
    /** What the loading screen leads to when it ends: 0 the title, 1 a match, 2 a career match. */
    public static int transition;

    public static void setState(int id) {
        stateStack[stateDepth] = id;
        enter(id);
    }

    public static void pushState(int id) {
        stateStack[++stateDepth] = id;
        enter(id);
    }

    public static void popState() {
        stateDepth--;
        MenuScreen.setRedraw(true);
    }

    /** Start-up: the loader, the saved settings, scores and career slots, then the loading screen. */
    public static void start() {
        MenuScreen.menuIndex = -1;
        MenuScreen.markLoaded(22);
        MenuScreen.loadResources(-1);
        MenuScreen.loadSettings();
        Input.enabled = Options.toggleState;
        MenuScreen.loadHighScores();
        for (int s = 0; s < 2; s++) {
            if (!MenuScreen.loadRecord(s)) {
                MenuScreen.resetRecord(s);
            }
        }
        MenuScreen.initPanels();
        MenuScreen.initBufferSizes();
        transition = 0;
        setState(75);
    }

    private static void enter(int id) {
        switch (id) {
            case 75:
                MenuScreen.level = 0;
                MenuScreen.progress = 0;
                MenuScreen.bonus = transition == 0 ? 0 : 1;
                break;
            case 74:
                MenuScreen.colorMode = 2;
                MenuScreen.loadVersionText();
                MenuScreen.initTextPanel();
                MenuScreen.showChoice(-1, -1);
                Input.set(3);
                break;
            case 53:
                MenuScreen.anchorY = 0;
                break;
        }
        MenuScreen.setRedraw(true);
    }

    public static void update() {
        switch (stateStack[stateDepth]) {
            case 75:
                MenuScreen.updateScreen();
                MenuScreen.updateLoadingBar();
                if (MenuScreen.level == 5 || MenuScreen.level == 4 && MenuScreen.isTileEnabled(MenuScreen.bonus)) {
                    loaded();
                }
                break;
            case 74:
                MenuScreen.updateScreen();
                MenuScreen.drawParticles(MenuScreen.graphics);
                drawStatusText();
                MenuScreen.clipDepth++;
                if (Input.pressedKeys != 0) {
                    MenuScreen.bgmFlag = false;
                    MenuScreen.textVisible = true;
                    setState(53);
                }
                break;
            case 53:
                MenuScreen.updateMenuState();
                if (MenuScreen.anchorY == 5) {
                    MenuScreen.difficulty = MenuScreen.anchorX;
                    MenuScreen.anchorY = 0;
                    MenuScreen.updateMenu();
                    mainMenu(MenuScreen.difficulty);
                }
                break;
        }
    }

    private static void loaded() {
        if (transition == 0) {
            setState(74);
        }
    }

    private static void mainMenu(int item) {
        MenuScreen.textVisible = true;
    }

    /** The text of the title and text pages, in the band that initTextPanel clips to. */
    private static void drawStatusText() {
        if (MenuScreen.statusText != null) {
            MenuScreen.graphics.setClip(0, 80, 128, 40);
            MenuScreen.drawLines(MenuScreen.graphics, MenuScreen.statusText, 64, 84, 0);
        }
    }

    // The rules referee, driven by MenuScreen.buildSequence.
    public static int[] stack = new int[8];
    public static int depth;

    public static void visit(int node, int phase) {
        if (phase == 0) {
            MenuScreen.collisionCheck = 0;
            stack[depth] = -1;
        }
    }
}
