/**
 * The screen state machine, and the rules referee that MenuScreen.runReferee drives.
 *
 * Screens carry the ids MenuScreen names and paints them by (updateScreen): 75 loading, 74 title,
 * 53 main menu, 32 a list of choices (MenuScreen.openMenu(list)), 33 choosing the players,
 * 34 the match screen, 17 the table, 52 career slots, 73 entering a name, 67 the career offer,
 * 69 the career summary, 68 high scores, and the overlays pushed over their caller: 28 options,
 * 29 a yes/no question, 36 the pause menu, 37 a text page. stateStack[stateDepth] is on top.
 *
 * Keys: OK is FIRE, 5 or the left soft key; BACK is the right soft key.
 */
public final class Game {
    /** A frame lasts 66 ms: about 15 frames a second. */
    static final int FRAME_MS = 66;
    static final int OK = 0x204020;
    static final int BACK = 1 << 15;
    static final int UP = 0x20004;
    static final int DOWN = 0x100100;
    static final int LEFT = 0x40010;
    static final int RIGHT = 0x80040;

    // Main menu entries, in the order of string table 72.
    static final int PLAY = 0, CAREER = 1, RULES = 2, OPTIONS = 3, SCORES = 4, HELP = 5, ABOUT = 6,
            EXIT = 7, CHAPTERS = 8;
    // The yes/no questions of string table 69 (MenuScreen.questionId).
    static final int ASK_QUIT = 4521986, ASK_RESTART = 4521987,
            ASK_EXIT = 4521989, ASK_LOST = 4521994, ASK_LESSON = 4521995,
            ASK_AGAIN = 4521996;

    public static int[] stateStack = new int[8];
    public static int stateDepth;
    /** What the loading screen leads to: 0 the title, 1 a match, 2 the next career match. */
    public static int transition;

    /** The list shown by state 32 (an openMenu id), and the question asked by state 29. */
    static int list;
    static int question;
    /** A second player at the keys. */
    static boolean twoPlayers;
    /** Frames left before the match screen starts the match by itself. */
    static int wait;
    /** A new career is being set up in slot MenuScreen.activeSlot. */
    static boolean newCareer;
    /** The last career match was won. */
    static boolean careerWon;

    public static void setState(int id) {
        stateStack[stateDepth] = id;
        enter(id);
    }

    public static void pushState(int id) {
        // An overlay over a menu screen has the menu backdrop behind it, over the table the table.
        MenuScreen.fromMenu = stateStack[stateDepth] != 17 && stateStack[stateDepth] != 36;
        stateStack[++stateDepth] = id;
        enter(id);
    }

    public static void popState() {
        stateDepth--;
        MenuScreen.setRedraw(true);
    }

    /** Start-up: the saved settings, scores and career slots, then the loading screen. */
    public static void start() {
        MenuScreen.shownMessage = -1;
        MenuScreen.markLoaded(22);
        MenuScreen.loadResources(-1);
        MenuScreen.loadSettings();
        Input.soundEnabled = Options.soundEnabled;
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
        // A key held down from the screen before is not taken as a choice on this one.
        Input.clear();
        switch (id) {
            case 75:
                MenuScreen.loadStep = 0;
                MenuScreen.progress = 0;
                MenuScreen.loadSection = MenuScreen.costSection = transition == 0 ? 0 : 1;
                break;
            case 74:
                MenuScreen.pageChoice = 2;
                MenuScreen.loadTextPage();
                MenuScreen.initTextPanel();
                MenuScreen.showSoftKeys(-1, -1);
                Input.playMusic(3);
                break;
            case 53:
                MenuScreen.menuConfirmStage = 0;
                MenuScreen.mainMenuEntered = true;
                break;
            case 32:
                MenuScreen.openMenu(list);
                MenuScreen.showSoftKeys(4784133, 4784134);
                break;
            case 29:
                MenuScreen.questionId = question;
                MenuScreen.openMenu(0);
                MenuScreen.layoutAnswerRows();
                MenuScreen.showSoftKeys(-1, 4784134);
                break;
            case 28:
                MenuScreen.openMenu(3);
                MenuScreen.cursorPosition = 0;
                MenuScreen.updateOptionRows();
                MenuScreen.showSoftKeys(4784133, -1);
                break;
            case 37:
                scroll = 0;
                MenuScreen.loadTextPage();
                MenuScreen.initTextPanel();
                MenuScreen.repaintClipOnly = false;
                MenuScreen.showSoftKeys(4784133, -1);
                break;
            case 17:
                table();
                return;
            case 36:
                MenuScreen.setMenuOpen(true);
                MenuScreen.openMenu(1);
                MenuScreen.showSoftKeys(4784133, 4784134);
                return;
            case 52:
                MenuScreen.cursorPosition = MenuScreen.activeSlot;
                MenuScreen.deleteColumnSelected = false;
                MenuScreen.showSoftKeys(4784133, 4784134);
                break;
            case 73:
                MenuScreen.cursorPosition = 0;
                MenuScreen.showSoftKeys(4784133, 4784134);
                break;
            case 67:
                MenuScreen.wager = 0;
                MenuScreen.showSoftKeys(4784133, 4784134);
                break;
            case 69:
                summary();
                break;
            case 68:
                MenuScreen.markLoaded(71);
                MenuScreen.loadResources(-1);
                MenuScreen.loadHighScores();
                MenuScreen.highScoreScroll = 0;
                MenuScreen.showSoftKeys(4784133, -1);
                MenuScreen.drawHighScores();
                return;
        }
        MenuScreen.setRedraw(true);
    }

    public static void update() {
        if (message()) {
            return;
        }
        int pressed = Input.pressedKeys;
        switch (stateStack[stateDepth]) {
            case 75:
                // A section loaded before is not loaded again: its load cost would be 0.
                if (MenuScreen.sectionLoaded != null && MenuScreen.sectionLoaded[MenuScreen.loadSection]) {
                    loaded();
                    break;
                }
                MenuScreen.updateScreen();
                MenuScreen.updateLoadingBar();
                if (MenuScreen.loadStep == 5 || MenuScreen.loadStep == 4 && MenuScreen.isSectionLoaded(MenuScreen.loadSection)) {
                    loaded();
                }
                break;
            case 74:
                MenuScreen.updateScreen();
                MenuScreen.drawParticles(MenuScreen.graphics);
                drawPageText();
                MenuScreen.blinkCounter++;
                if (pressed != 0) {
                    MenuScreen.titleParticles = false;
                    MenuScreen.textPanel.hide();
                    setState(53);
                }
                break;
            case 53:
                MenuScreen.updateMenuState();
                if (MenuScreen.menuConfirmStage == 5) {
                    MenuScreen.mainMenuChoice = MenuScreen.cursorPosition;
                    MenuScreen.menuConfirmStage = 0;
                    MenuScreen.closeMenu();
                    mainMenu(MenuScreen.mainMenuChoice);
                }
                break;
            case 32:
                if (MenuScreen.moveSelection(false, false) != 0) {
                    MenuScreen.setRedraw(true);
                }
                if ((pressed & OK) != 0) {
                    MenuScreen.closeMenu();
                    chosen(list, MenuScreen.cursorPosition);
                } else if ((pressed & BACK) != 0) {
                    MenuScreen.closeMenu();
                    if (list == 11) {
                        setState(52);
                    } else {
                        toMainMenu();
                    }
                }
                break;
            case 29:
                MenuScreen.moveSelection();
                if ((pressed & OK) != 0) {
                    boolean yes = MenuScreen.cursorPosition == 0;
                    closeQuestion();
                    answered(question, yes);
                } else if ((pressed & BACK) != 0) {
                    closeQuestion();
                    answered(question, false);
                }
                break;
            case 28:
                if (MenuScreen.moveSelection(false, true) != 0) {
                    MenuScreen.updateOptionRows();
                    MenuScreen.setRedraw(true);
                }
                if ((pressed & (OK | LEFT | RIGHT)) != 0 && MenuScreen.cursorPosition < 3) {
                    MenuScreen.handleMenuInput(0);
                    MenuScreen.updateOptionRows();
                } else if ((pressed & BACK) != 0) {
                    MenuScreen.saveSettings();
                    for (int i = 3; i < 6; i++) {
                        MenuScreen.menuRows[i].highlighted = false;
                    }
                    MenuScreen.closeMenu();
                    leaveOverlay();
                }
                break;
            case 37:
                if ((pressed & (UP | DOWN)) != 0) {
                    scroll += (pressed & UP) != 0 ? -3 : 3;
                    int last = MenuScreen.countFields(MenuScreen.pageText) - 3;
                    scroll = scroll > last ? last : scroll;
                    scroll = scroll < 0 ? 0 : scroll;
                }
                MenuScreen.updateScreen();
                drawPageText();
                if ((pressed & (OK | BACK)) != 0) {
                    MenuScreen.textPanel.hide();
                    leaveOverlay();
                }
                break;
            case 68:
                if ((pressed & (UP | DOWN)) != 0) {
                    MenuScreen.highScoreScroll += (pressed & UP) != 0 ? -1 : 1;
                    if (MenuScreen.highScoreScroll < 0) {
                        MenuScreen.highScoreScroll = 0;
                    } else if (MenuScreen.highScoreScroll > 2) {
                        MenuScreen.highScoreScroll = 2;
                    }
                    MenuScreen.drawHighScores();
                }
                if ((pressed & (OK | BACK)) != 0) {
                    MenuScreen.highlightedRow = -1;
                    toMainMenu();
                }
                break;
            case 33:
                choosePlayer(pressed);
                break;
            case 17:
                play(pressed);
                break;
            case 52:
                if (repaintBackground()) {
                    MenuScreen.drawSlotList(MenuScreen.graphics);
                }
                MenuScreen.updateCareerSlotInput();
                MenuScreen.blinkCounter++;
                if ((pressed & OK) != 0) {
                    slotChosen(MenuScreen.cursorPosition);
                } else if ((pressed & BACK) != 0) {
                    toMainMenu();
                }
                break;
            case 73:
                nameEntry(pressed);
                break;
            case 67:
                offer(pressed);
                break;
            case 69:
                if (repaintBackground()) {
                    MenuScreen.drawBonusDialog(MenuScreen.graphics, MenuScreen.activeSlot);
                }
                if ((pressed & OK) != 0) {
                    summaryDone();
                }
                break;
            case 36:
                if (MenuScreen.moveSelection(false, false) != 0) {
                    MenuScreen.setRedraw(true);
                }
                if ((pressed & OK) != 0) {
                    pauseMenu(MenuScreen.cursorPosition);
                } else if ((pressed & BACK) != 0) {
                    pauseMenu(0);
                }
                break;
            case 34:
                if ((pressed & OK) != 0 || --wait <= 0) {
                    MenuScreen.closeMenu();
                    MenuScreen.hideAllWidgets();
                    MenuScreen.startGame();
                    setState(17);
                }
                break;
        }
    }

    /**
     * The message box over every screen: a queued message is shown, UP and DOWN scroll it, OK
     * turns its pages and closes it. While it is up, the screen under it takes no keys.
     */
    private static boolean message() {
        if (MenuScreen.shownMessage < 0) {
            if (MenuScreen.isQueueEmpty()) {
                return false;
            }
            MenuScreen.shownMessage = MenuScreen.popQueue();
            MenuScreen.showMessage(MenuScreen.messageTexts[MenuScreen.shownMessage]);
            MenuScreen.layoutMessageBox();
            return true;
        }
        int pressed = Input.pressedKeys;
        if ((pressed & UP) != 0) {
            MenuScreen.scrollUp();
        } else if ((pressed & DOWN) != 0) {
            MenuScreen.scrollDown();
        } else if ((pressed & OK) != 0) {
            if (MenuScreen.messagePanel.offset >= MenuScreen.messageLineCount - 3) {
                MenuScreen.hideMessageBox();
                MenuScreen.shownMessage = -1;
                MenuScreen.setRedraw(true);
                Input.pressedKeys = 0;
                return false;
            }
            MenuScreen.scrollDown();
        }
        return true;
    }

    private static void loaded() {
        if (transition == 0) {
            MenuScreen.tableColorData = MenuScreen.getByteResource(107);
            for (int n = 0; n < 8; n++) {
                for (int k = 0; k < 4; k++) {
                    Widget.colorSchemes[n][k] = MenuScreen.readInt(MenuScreen.tableColorData, n * 24 + k * 4);
                }
            }
            setState(74);
        } else if (MenuScreen.matchType == 5) {
            MenuScreen.setupChapter();
            setState(17);
        } else {
            if (transition == 2) {
                MenuScreen.sideControllers[0] = -1;
                MenuScreen.sideControllers[1] = 0;
                MenuScreen.setupCareerMatch();
                MenuScreen.selectedMode = MenuScreen.careerSlots[MenuScreen.activeSlot][2];
            }
            MenuScreen.layoutMatchScreen();
            wait = 30;
            setState(34);
        }
    }

    private static void mainMenu(int item) {
        switch (item) {
            case PLAY:
                showList(9);
                break;
            case CAREER:
                setState(52);
                break;
            case RULES:
            case HELP:
            case ABOUT:
                MenuScreen.pageChoice = (byte) (item == HELP ? 0 : item == RULES ? 1 : 2);
                pushState(37);
                break;
            case OPTIONS:
                pushState(28);
                break;
            case SCORES:
                setState(68);
                break;
            case EXIT:
                ask(ASK_EXIT);
                break;
            case CHAPTERS:
                showList(8);
                break;
            default:
                toMainMenu();
                break;
        }
    }

    private static void showList(int id) {
        list = id;
        setState(32);
    }

    /** Row choice was taken in list id. */
    private static void chosen(int id, int choice) {
        switch (id) {
            case 9:
                twoPlayers = choice == 1;
                showList(7);
                break;
            case 7:
                MenuScreen.selectedMode = choice;
                if (newCareer) {
                    MenuScreen.careerSlots[MenuScreen.activeSlot][2] = choice;
                    MenuScreen.sideControllers[0] = -1;
                } else {
                    MenuScreen.setupQuickMatch(true);
                    if (twoPlayers) {
                        MenuScreen.matchType = 2;
                        MenuScreen.sideControllers[1] = -1;
                    }
                }
                MenuScreen.currentSide = 0;
                setState(33);
                MenuScreen.buildPlayerMenu();
                break;
            case 11:
                // The delete column of a career slot: Delete or Keep.
                if (choice == 0) {
                    MenuScreen.resetRecord(MenuScreen.activeSlot);
                    MenuScreen.saveRecord(MenuScreen.activeSlot);
                }
                setState(52);
                break;
            case 8:
                MenuScreen.chapter = choice;
                MenuScreen.matchType = 5;
                load(1);
                break;
        }
    }

    /** Side currentSide picks its player with LEFT and RIGHT; OK takes it. */
    private static void choosePlayer(int pressed) {
        int step = (pressed & LEFT) != 0 ? -1 : (pressed & RIGHT) != 0 ? 1 : 0;
        if (step != 0) {
            int old = MenuScreen.cursorPosition;
            int a = old;
            do {
                a = (a + step + 7) % 7;
            } while (!MenuScreen.isCharacterSelectable(a) && a != old);
            MenuScreen.portraits[old].hide();
            MenuScreen.cursorPosition = a;
            MenuScreen.portraits[a].show();
            MenuScreen.setWidgetText(MenuScreen.menuRows[0], MenuScreen.getString(4194304 + a));
            MenuScreen.setWidgetText(MenuScreen.menuRows[5], MenuScreen.getString(4194313 + a));
            MenuScreen.setRedraw(true);
        }
        if ((pressed & (OK | BACK)) == 0) {
            return;
        }
        closePlayers();
        if ((pressed & BACK) != 0) {
            if (MenuScreen.currentSide == 0) {
                toMainMenu();
                return;
            }
            MenuScreen.previousSide();
        } else {
            MenuScreen.selectCharacter(MenuScreen.cursorPosition);
            if (newCareer) {
                startCareer(MenuScreen.cursorPosition);
                return;
            }
            if (MenuScreen.currentSide == 1) {
                load(1);
                return;
            }
            MenuScreen.nextSide();
        }
        MenuScreen.buildPlayerMenu();
        MenuScreen.setRedraw(true);
    }

    private static void closePlayers() {
        MenuScreen.playerChoiceMarker.hide();
        MenuScreen.portraits[MenuScreen.cursorPosition].hide();
        for (int i = 0; i < 6; i++) {
            MenuScreen.menuRows[i].visible = false;
            MenuScreen.freeWidget(MenuScreen.menuRows[i]);
        }
    }

    /** Loads the table game's resources, then goes on to the match (transition 1 or 2). */
    static void load(int how) {
        transition = how;
        MenuScreen.showSoftKeys(-1, -1);
        setState(75);
    }

    static void ask(int id) {
        question = id;
        pushState(29);
    }

    private static void closeQuestion() {
        MenuScreen.closeMenu();
        for (int i = 0; i < 3; i++) {
            MenuScreen.answerRows[i].hide();
        }
        MenuScreen.menuCursorSprite.hide();
        MenuScreen.menuFrame.hide();
        stateDepth--;
    }

    /** The answer to a yes/no question; the question is already closed. */
    private static void answered(int id, boolean yes) {
        switch (id) {
            case ASK_EXIT:
                if (yes) {
                    MenuScreen.saveSettings();
                    GloftMDPLC.exit();
                    return;
                }
                toMainMenu();
                break;
            case ASK_QUIT:
                if (yes) {
                    quitMatch();
                } else {
                    backToPause();
                }
                break;
            case ASK_RESTART:
                if (yes) {
                    MenuScreen.setMenuOpen(false);
                    stateDepth = 0;
                    restartMatch();
                } else {
                    backToPause();
                }
                break;
            case ASK_LOST:
                // Retry, give up, or (third row) the main menu.
                if (MenuScreen.cursorPosition == 2) {
                    quitMatch();
                } else if (MenuScreen.matchType == 5) {
                    if (yes) {
                        lesson();
                    } else {
                        quitMatch();
                        showList(8);
                    }
                } else {
                    setState(yes ? 67 : 52);
                }
                break;
            case ASK_LESSON:
                if (yes && MenuScreen.chapter < 4) {
                    MenuScreen.chapter++;
                }
                if (MenuScreen.cursorPosition == 2) {
                    quitMatch();
                } else {
                    lesson();
                }
                break;
            case ASK_AGAIN:
                if (yes) {
                    restartMatch();
                } else {
                    quitMatch();
                }
                break;
            default:
                MenuScreen.setRedraw(true);
                break;
        }
    }

    /** The same match again, from the match screen. */
    private static void restartMatch() {
        MenuScreen.releaseSprites();
        load(1);
    }

    /** Pops an overlay; over the main menu the menu is built again. */
    private static void leaveOverlay() {
        MenuScreen.menuFrame.hide();
        MenuScreen.menuCursorSprite.hide();
        stateDepth--;
        if (stateStack[stateDepth] == 53) {
            toMainMenu();
        } else if (stateStack[stateDepth] == 36) {
            backToPause();
        } else {
            MenuScreen.setRedraw(true);
        }
    }

    static void toMainMenu() {
        newCareer = false;
        MenuScreen.showSoftKeys(-1, 4784134);
        stateDepth = 0;
        setState(53);
    }

    // ------------------------------------------------------------------ the table (state 17)

    // Phases of a turn.
    static final int TURN = 0, PLACE = 1, AIM = 2, SPIN = 3, POWER = 4, SHOT = 5, BREAK = 6,
            CPU = 7, END = 8, RESULT = 9;
    /** FIRE or 5: the shot keys (the left soft key opens the pause menu at the table). */
    static final int STRIKE = 0x200020;
    static final int SOFT_LEFT = 1 << 14;

    static int phase;
    /** Frames left of the bonus popup. */
    static int popup;
    /** The side that won the match, once it is decided. */
    static int winner;
    /** The aim line is drawn over the table. */
    private static boolean aimDrawn;
    /** The table colour the table picture was built with. */
    private static int builtColour = -1;

    /** Sets the table up: its picture in the chosen colour, the balls and the HUD. */
    private static void table() {
        int colour = MenuScreen.tableColors[0];
        if (colour != builtColour) {
            MenuScreen.markLoaded(19);
            MenuScreen.loadResources(-1);
            int rgb = MenuScreen.readInt(MenuScreen.tableColorData, colour * 24);
            MenuScreen.replacePalette(MenuScreen.getByteResource(19),
                    new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            MenuScreen.tableImage = null;
            builtColour = colour;
        }
        MenuScreen.buildTableImage(colour);
        // The balls were placed before the table's origin was settled: their sprites follow it.
        for (Actor a = MenuScreen.actorListHead; a != null; a = a.next) {
            a.setPosition(a.x, a.y);
        }
        MenuScreen.placementStep = 1 << 14;
        // No ball in hand is left from the match before: the layout puts the cue ball.
        MenuScreen.ballInHand = false;
        MenuScreen.updateHud();
        MenuScreen.updateHints();
        phase = TURN;
        winner = -1;
        MenuScreen.setRedraw(true);
        redrawBalls();
    }

    /** Paints every ball over the table, after the table was painted again. */
    private static void redrawBalls() {
        int[] c = MenuScreen.clipRect;
        c[0] = 0;
        c[1] = 0;
        c[2] = 128;
        c[3] = 160;
        MenuScreen.drawBalls(MenuScreen.graphics, paintMask(), 1);
        aimDrawn = false;
    }

    /** computeClipBallMask less the balls off the table (hidden): those the rack or the lesson left off. */
    private static int paintMask() {
        int mask = MenuScreen.computeClipBallMask();
        int bit = 2;
        for (Actor a = MenuScreen.actorListHead; a != null; a = a.next, bit <<= 1) {
            if (a.hidden) {
                mask &= ~bit;
            }
        }
        return mask;
    }

    /** Erases the balls where they were drawn and draws them where they are. */
    private static void moveBalls() {
        int mask = paintMask();
        MenuScreen.drawBalls(MenuScreen.graphics, mask, 0);
        MenuScreen.drawBalls(MenuScreen.graphics, mask, 1);
    }

    private static boolean cpuSide() {
        return MenuScreen.sideControllers[MenuScreen.currentSide] != -1 && MenuScreen.matchType != 5;
    }

    private static void play(int pressed) {
        if (repaintBackground()) {
            // The table was painted again: so are the balls.
            redrawBalls();
        }
        if ((pressed & SOFT_LEFT) != 0 && phase != SHOT && phase != BREAK && phase < END) {
            eraseAim();
            pushState(36);
            redrawBalls();
            return;
        }
        if (popup > 0 && --popup == 0) {
            closePopup();
        }
        switch (phase) {
            case TURN:
                turn();
                break;
            case PLACE:
                MenuScreen.updateBallScreenPositions();
                if (MenuScreen.moveCueBallInHand()) {
                    moveBalls();
                }
                MenuScreen.drawPulsingZone();
                if ((pressed & OK) != 0 && !Actor.overlapsOtherBall(MenuScreen.cueBall)) {
                    MenuScreen.ballInHand = false;
                    MenuScreen.placementRestricted = false;
                    MenuScreen.setRedraw(true);
                    aim();
                }
                break;
            case AIM:
                aiming(pressed);
                break;
            case SPIN:
                int step = 1 << 14;
                MenuScreen.moveCueTip((pressed & LEFT) != 0 ? -step : (pressed & RIGHT) != 0 ? step : 0,
                        (pressed & UP) != 0 ? -step : (pressed & DOWN) != 0 ? step : 0);
                if ((pressed & (1 << 11)) != 0) {
                    MenuScreen.jumpShot = !MenuScreen.jumpShot;
                }
                MenuScreen.drawSpinPanel(MenuScreen.graphics, 0, 90);
                if ((pressed & (OK | BACK | 1)) != 0) {
                    MenuScreen.setRedraw(true);
                    phase = AIM;
                }
                break;
            case POWER:
                MenuScreen.updatePowerMeter();
                drawPower();
                if ((pressed & STRIKE) != 0) {
                    MenuScreen.shotPower = MenuScreen.powerMeter < 0x331 ? 0x331 : MenuScreen.powerMeter;
                    shoot();
                } else if ((pressed & BACK) != 0) {
                    MenuScreen.setRedraw(true);
                    phase = AIM;
                }
                break;
            case CPU:
                cpu();
                break;
            case SHOT:
                MenuScreen.updateBallScreenPositions();
                int moving = Actor.sweep(Actor.sweepBuf, 1024, true, true, true);
                moveBalls();
                if (moving == 0) {
                    resolve();
                }
                break;
            case BREAK:
                MenuScreen.updateBallScreenPositions();
                MenuScreen.runBreakScript();
                moveBalls();
                if (MenuScreen.scriptPosition >= MenuScreen.scriptBytes.length) {
                    // The recording moved the balls' sprites: the balls take their places.
                    for (Actor a = MenuScreen.actorListHead; a != null; a = a.next) {
                        if (a.kind == 1 && !a.hidden) {
                            a.setPosition((a.sprite.x - MenuScreen.originX) << 14,
                                    -((a.sprite.y - MenuScreen.originY) << 14));
                        }
                    }
                    MenuScreen.breakPending = false;
                    afterShot();
                }
                break;
            case END:
                if (MenuScreen.isDeadlinePassed()) {
                    MenuScreen.showResult();
                    phase = RESULT;
                }
                break;
            case RESULT:
                if ((pressed & OK) != 0) {
                    matchOver();
                }
                break;
        }
    }

    /** The start of a visit to the table: aim, place the cue ball, or let the CPU play. */
    private static void turn() {
        if (MenuScreen.matchType == 5 && MenuScreen.currentSide != 0) {
            MenuScreen.nextSide();
        }
        boolean inHand = MenuScreen.ballInHand || MenuScreen.breakPending;
        if (inHand && !MenuScreen.breakPending && MenuScreen.cueBall.pocket != null) {
            // The cue ball went down: it comes back on its spot.
            MenuScreen.resetCueBall();
        }
        MenuScreen.placementRestricted = MenuScreen.restrictNextPlacement || MenuScreen.breakPending;
        if (cpuSide() && inHand && !MenuScreen.breakPending) {
            placeCpu();
        }
        MenuScreen.resetRound();
        MenuScreen.collectTargets();
        MenuScreen.showHint();
        // The HUD of the side at the table.
        MenuScreen.updatePanels();
        MenuScreen.updateHints();
        MenuScreen.setRedraw(true);
        if (cpuSide()) {
            MenuScreen.searchStage = MenuScreen.candidateCount = 0;
            MenuScreen.bestQuality = 0;
            MenuScreen.bestCandidate = -1;
            // Banks and kicks, and combinations, as the opponent's row of resource 81 allows.
            int row = MenuScreen.sideCharacters[MenuScreen.currentSide] * 14;
            MenuScreen.allowBanks = MenuScreen.cpuProfiles[row + 12] != 0;
            MenuScreen.allowCombinations = MenuScreen.cpuProfiles[row + 13] != 0;
            MenuScreen.initSearch();
            wait = 8;
            phase = CPU;
        } else if (inHand && !MenuScreen.breakPending || MenuScreen.breakPending && MenuScreen.matchType != 5) {
            phase = PLACE;
        } else {
            aim();
        }
    }

    private static void aim() {
        if (MenuScreen.targetCount > 0) {
            MenuScreen.cycleTarget(1);
        }
        MenuScreen.showSoftKeys(-1, 4784138);
        phase = AIM;
    }

    private static void aiming(int pressed) {
        boolean moved = false;
        if (MenuScreen.isKeyDown(LEFT) || MenuScreen.isKeyDown(RIGHT)) {
            int step = MenuScreen.isRecent() ? 1 << 14 : 1 << 15;
            MenuScreen.rotateAim(MenuScreen.isKeyDown(LEFT) ? step : -step);
            moved = true;
        }
        if ((pressed & (UP | DOWN)) != 0) {
            MenuScreen.cycleTarget((pressed & UP) != 0 ? -1 : 1);
            moved = true;
        }
        if ((pressed & 1) != 0) {
            eraseAim();
            phase = SPIN;
            return;
        }
        if ((pressed & STRIKE) != 0) {
            eraseAim();
            MenuScreen.powerMeter = 0;
            MenuScreen.powerRising = true;
            phase = POWER;
            return;
        }
        if (moved || !aimDrawn) {
            eraseAim();
            drawAim();
        }
        if (MenuScreen.targetIndex >= 0) {
            MenuScreen.drawTargetRing(MenuScreen.graphics, MenuScreen.targetAngles[MenuScreen.targetIndex][1]);
        }
    }

    /** The aim line from the cue ball along the view direction, to the first rail. */
    private static void drawAim() {
        Actor cue = MenuScreen.cueBall;
        int x0 = cue.sprite.x;
        int y0 = cue.sprite.y;
        int[] d = MenuScreen.aimDirection;
        int len = MenuScreen.vectorLength(d);
        if (len == 0) {
            return;
        }
        int x1 = x0;
        int y1 = y0;
        for (int t = 1; t < 200; t++) {
            int x = x0 + (int) ((long) d[0] * t / len);
            int y = y0 - (int) ((long) d[1] * t / len);
            if (x < MenuScreen.originX + 11 || x > MenuScreen.originX + 79 || y < MenuScreen.originY + 10 || y > MenuScreen.originY + 149
                    || ballAt(x, y)) {
                break;
            }
            x1 = x;
            y1 = y;
        }
        MenuScreen.graphics.setClip(0, 0, 128, 160);
        MenuScreen.graphics.setColor(0xFFFFFF);
        MenuScreen.graphics.setStrokeStyle(javax.microedition.lcdui.Graphics.DOTTED);
        MenuScreen.graphics.drawLine(x0, y0, x1, y1);
        MenuScreen.graphics.setStrokeStyle(javax.microedition.lcdui.Graphics.SOLID);
        aimDrawn = true;
    }

    /** An object ball on the table touches the screen point (x, y). */
    private static boolean ballAt(int x, int y) {
        for (Actor a = MenuScreen.actorListHead; a != null; a = a.next) {
            if (a != MenuScreen.cueBall && a.kind == 1 && !a.hidden && a.sprite != null
                    && Math.abs(a.sprite.x - x) < 4 && Math.abs(a.sprite.y - y) < 4) {
                return true;
            }
        }
        return false;
    }

    /** Paints the table and the balls again over the aim line and ring. */
    private static void eraseAim() {
        if (aimDrawn) {
            MenuScreen.setRedraw(true);
            MenuScreen.backgroundRepainted = false;
            redrawBalls();
        }
    }

    /** The power meter under the table: its length follows powerMeter. */
    private static void drawPower() {
        javax.microedition.lcdui.Graphics g = MenuScreen.graphics;
        int x = MenuScreen.originX + 13;
        g.setClip(x, 152, 66, 6);
        g.setColor(0);
        g.fillRect(x, 152, 66, 6);
        g.setColor(0xFFFFFF);
        g.drawRect(x, 152, 65, 5);
        g.setColor(0xFF3333);
        g.fillRect(x + 1, 153, (int) ((64L * MenuScreen.powerMeter) >> 14), 4);
    }

    /** Strikes the cue ball, or plays the break from its recording. */
    private static void shoot() {
        MenuScreen.setRedraw(true);
        MenuScreen.contactCount = 0;
        MenuScreen.resetCollisionState();
        if (MenuScreen.breakPending && MenuScreen.matchType != 5) {
            MenuScreen.loadBreakScript();
            MenuScreen.resetBallOffsets();
            MenuScreen.scriptPosition = 0;
            phase = BREAK;
            return;
        }
        MenuScreen.breakPending = false;
        MenuScreen.applyStroke(MenuScreen.cueBall.body, false);
        MenuScreen.cueBall.busy = 1;
        phase = SHOT;
    }

    /** The balls are at rest: the referee judges the shot and the game goes on. */
    private static void resolve() {
        MenuScreen.runReferee();
        if ((MenuScreen.shotFlags & 0x4000) != 0 && MenuScreen.gameMode != 2) {
            MenuScreen.foulMessageId = 4390915;
            MenuScreen.shotFlags |= 0x200;
        }
        afterShot();
    }

    private static void afterShot() {
        int side = MenuScreen.currentSide;
        int flags = MenuScreen.shotFlags;
        MenuScreen.isLosing = false;
        MenuScreen.bonusType = -1;
        MenuScreen.applyJumpShotFoul();
        MenuScreen.applyShotResult();
        MenuScreen.setRedraw(true);
        if (MenuScreen.bonusType != -1) {
            // The bonus popup: its icon and captions, for bonusPopupMillis.
            MenuScreen.openBonusPopup();
            popup = MenuScreen.bonusPopupMillis / FRAME_MS;
        }
        if (MenuScreen.matchType == 5 && (MenuScreen.chapterGoalMet || MenuScreen.chapterGoalMissed)) {
            if (MenuScreen.chapterGoalMet) {
                MenuScreen.showResult();
            }
            ask(MenuScreen.chapterGoalMet ? ASK_LESSON : ASK_LOST);
            phase = RESULT;
            return;
        }
        if ((flags & 0x1) != 0 && MenuScreen.matchType != 5) {
            winner = (flags & 0x10) != 0 ? 1 - side : side;
            if (MenuScreen.sideControllers[0] == -1 && MenuScreen.sideControllers[1] != -1 || MenuScreen.matchType == 2) {
                if (winner == 0) {
                    MenuScreen.showWinBanner();
                } else {
                    MenuScreen.showLossBanner();
                }
            } else {
                MenuScreen.showWinBanner();
            }
            phase = END;
            return;
        }
        phase = TURN;
    }

    private static void closePopup() {
        String[] captions = MenuScreen.captions;
        for (int i = 0; i < captions.length; i++) {
            if (captions[i] != null) {
                MenuScreen.menuRows[i].visible = false;
                MenuScreen.freeWidget(MenuScreen.menuRows[i]);
            }
        }
        MenuScreen.bonusIcon.hide();
        MenuScreen.portraits[MenuScreen.sideCharacters[MenuScreen.currentSide]].visible = true;
        MenuScreen.setRedraw(true);
    }

    /**
     * Ball in hand for the CPU. Mode 2: behind the lowest ball, on the line of one of its pots
     * (range 1 of the search, walked by placeCueBallBehindTarget). Otherwise, or if that finds nothing: a
     * free random spot near the head spot (randomCueBallSpot), then the first free one of them all.
     */
    private static void placeCpu() {
        Actor cue = MenuScreen.cueBall;
        boolean placed = false;
        if (MenuScreen.gameMode == 2) {
            MenuScreen.initSearch();
            MenuScreen.searchStage = MenuScreen.candidateCount = 0;
            while (MenuScreen.searchStage == 0) {
                MenuScreen.runStages(1);
            }
            MenuScreen.placementIndex = 0;
            while (!placed && MenuScreen.placementIndex >= 0) {
                int x = cue.x;
                int y = cue.y;
                MenuScreen.placeCueBallBehindTarget();
                placed = MenuScreen.placementIndex >= 0 && (cue.x != x || cue.y != y) && freeSpot(cue);
                MenuScreen.placementIndex++;
            }
        }
        int[] v = new int[2];
        for (int i = 0; i < 40 && !placed; i++) {
            MenuScreen.randomCueBallSpot(v);
            cue.setPosition(v[0], v[1]);
            placed = freeSpot(cue);
        }
        for (int i = 0; i < 10 && !placed; i++) {
            for (int j = 0; j < 10 - i && !placed; j++) {
                for (int s = -1; s <= 1 && !placed; s += 2) {
                    cue.setPosition((45 + s * i) << 14, -(114 + j) << 14);
                    placed = freeSpot(cue);
                }
            }
        }
        MenuScreen.ballInHand = false;
        MenuScreen.placementRestricted = false;
    }

    /** Inside the cushions (the search's region) and clear of every ball. */
    private static boolean freeSpot(Actor a) {
        return a.x > 221184 && a.x < 1253376 && a.y > -2400256 && a.y < -204800 && !Actor.overlapsOtherBall(a);
    }

    /** The CPU's turn: its search runs over a few frames, then it plays the best shot found. */
    private static void cpu() {
        if (MenuScreen.breakPending) {
            if (--wait <= 0) {
                MenuScreen.shotPower = MenuScreen.jitter(0x4000);
                shoot();
            }
            return;
        }
        if (MenuScreen.searchStage <= 9) {
            MenuScreen.runStages(2);
            return;
        }
        if (--wait > 0) {
            return;
        }
        if (MenuScreen.bestCandidate >= 0) {
            MenuScreen.aimAtCandidate(MenuScreen.bestCandidate);
        } else {
            MenuScreen.aimAtChapterBall();
            MenuScreen.cycleTarget(1);
            MenuScreen.shotPower = MenuScreen.jitter(8192);
        }
        shoot();
    }

    /** The result was shown: what follows the match. */
    private static void matchOver() {
        MenuScreen.hideMessageBox();
        if (MenuScreen.matchType == 1) {
            setState(69);
        } else {
            ask(ASK_AGAIN);
        }
    }

    private static void pauseMenu(int item) {
        // The pause menu makes way for what it opens, and is laid out again on the way back.
        // Options and the questions stand over the table painted again, without the marks that
        // the menu's cursor left; a text page has the menu backdrop, painted on every frame.
        MenuScreen.closeMenu();
        MenuScreen.setMenuOpen(false);
        if (item == 1 || item > 3) {
            MenuScreen.setMenuOpen(true);
            redrawBalls();
        }
        switch (item) {
            case 0:
                MenuScreen.menuFrame.hide();
                popState();
                redrawBalls();
                break;
            case 1:
                pushState(28);
                break;
            case 2:
            case 3:
                MenuScreen.pageChoice = (byte) (item - 2);
                pushState(37);
                break;
            case 4:
                ask(ASK_RESTART);
                break;
            case 5:
                ask(ASK_QUIT);
                break;
        }
    }

    /** Back to the pause menu from what it opened, with the table under it. */
    private static void backToPause() {
        MenuScreen.setMenuOpen(false);
        enter(36);
        redrawBalls();
    }

    /** Leaves the table for the main menu. */
    static void quitMatch() {
        MenuScreen.closeMenu();
        MenuScreen.setMenuOpen(false);
        MenuScreen.releaseSprites();
        stateDepth = 0;
        toMainMenu();
    }

    // ------------------------------------------------------------------ career and chapters

    /**
     * Paints the screen's background when a redraw was asked for (setRedraw): true when it was
     * painted again, so the caller draws what goes over it (a menu page, or the balls).
     */
    private static boolean repaintBackground() {
        if (MenuScreen.redrawRequested) {
            MenuScreen.updateScreen();
        }
        if (MenuScreen.backgroundRepainted) {
            MenuScreen.backgroundRepainted = false;
            return true;
        }
        return false;
    }

    /** OK on the career slot list: delete, start a new career, or go on with one. */
    private static void slotChosen(int slot) {
        MenuScreen.activeSlot = slot;
        if (MenuScreen.deleteColumnSelected) {
            showList(11);
        } else if (MenuScreen.isRecordEmpty(slot)) {
            MenuScreen.careerSlots[slot][0] = 1;
            setState(73);
        } else {
            MenuScreen.selectRecord(slot);
            pushState(67);
        }
    }

    /** The player's name: UP and DOWN change the letter at the cursor, LEFT and RIGHT move it. */
    private static void nameEntry(int pressed) {
        int slot = MenuScreen.activeSlot;
        StringBuffer name = MenuScreen.playerNames[slot][0];
        int at = MenuScreen.cursorPosition;
        if ((pressed & (UP | DOWN)) != 0) {
            if (at == name.length()) {
                name.append('A');
            } else {
                int c = name.charAt(at) - 'A' + ((pressed & UP) != 0 ? 1 : 25);
                name.setCharAt(at, (char) ('A' + c % 26));
            }
        } else if ((pressed & RIGHT) != 0 && at < name.length() && at < 4) {
            MenuScreen.cursorPosition++;
        } else if ((pressed & LEFT) != 0 && at > 0) {
            MenuScreen.cursorPosition--;
        }
        repaintBackground();
        javax.microedition.lcdui.Graphics g = MenuScreen.graphics;
        MenuScreen.drawSlot(g, slot);
        MenuScreen.drawNameField(g, slot);
        MenuScreen.drawCursor(g, slot, MenuScreen.cursorPosition);
        MenuScreen.blinkCounter++;
        if ((pressed & OK) != 0 && name.length() > 0) {
            newCareer = true;
            showList(7);
        } else if ((pressed & BACK) != 0) {
            MenuScreen.resetRecord(slot);
            setState(52);
        }
    }

    /** A new career: its mode and player were chosen. */
    private static void startCareer(int item) {
        int[] record = MenuScreen.careerSlots[MenuScreen.activeSlot];
        record[0] = 2;
        record[1] = item;
        record[3] = 150;
        record[4] = 0;
        record[5] = 3;
        newCareer = false;
        MenuScreen.saveRecord(MenuScreen.activeSlot);
        MenuScreen.selectRecord(MenuScreen.activeSlot);
        setState(52);
        pushState(67);
    }

    /** The offer before a career match: LEFT and RIGHT set the stake, OK plays. */
    private static void offer(int pressed) {
        int[] record = MenuScreen.careerSlots[MenuScreen.activeSlot];
        int fee = MenuScreen.stagePrices[record[4] >> 1][0];
        if ((pressed & (LEFT | RIGHT)) != 0) {
            MenuScreen.changeWager((pressed & LEFT) != 0 ? -1 : 1);
            if (MenuScreen.wager < 0) {
                MenuScreen.wager = 0;
            } else if (MenuScreen.wager > record[3] - fee) {
                MenuScreen.wager = Math.max(0, record[3] - fee);
            }
            MenuScreen.setRedraw(true);
        }
        if (repaintBackground()) {
            MenuScreen.drawOfferDialog(MenuScreen.graphics);
            MenuScreen.graphics.setClip(0, 0, 128, 160);
            MenuScreen.drawCentered(MenuScreen.graphics, MenuScreen.getString(4390925) + ": "
                    + Strings.format(MenuScreen.getString(4784160), MenuScreen.wager), 64, 130, 0);
        }
        if ((pressed & OK) != 0) {
            if (record[3] >= fee) {
                record[3] -= fee;
                MenuScreen.saveRecord(MenuScreen.activeSlot);
                MenuScreen.pageChoice = 0;
            } else {
                record[0] = 3;
                MenuScreen.pageChoice = 1;
            }
            MenuScreen.handleCareerCommand();
            MenuScreen.saveRecord(MenuScreen.activeSlot);
        } else if ((pressed & BACK) != 0) {
            // Back to the slot list under the offer.
            MenuScreen.pageChoice = 2;
            MenuScreen.handleCareerCommand();
        }
    }

    /** After a career match: the level goes up on a win, unlocks are saved, the stake settled. */
    private static void summary() {
        int slot = MenuScreen.activeSlot;
        int[] record = MenuScreen.careerSlots[slot];
        careerWon = winner == 0;
        MenuScreen.unlockFlags = 0;
        if (careerWon) {
            if (MenuScreen.unlockRewards(record[4] >> 1, true)) {
                MenuScreen.saveSettings();
            }
            record[5]++;
        } else {
            record[3] = Math.max(0, record[3] - MenuScreen.wager);
        }
        MenuScreen.saveRecord(slot);
        MenuScreen.showSoftKeys(-1, 4784134);
    }

    /** OK on the summary: the unlocks, then the next offer, a retry, or the career's end. */
    private static void summaryDone() {
        int[] record = MenuScreen.careerSlots[MenuScreen.activeSlot];
        if (MenuScreen.unlockFlags != 0) {
            MenuScreen.setRedraw(true);
            MenuScreen.drawUnlockLines(MenuScreen.graphics, 7, 20);
            MenuScreen.unlockFlags = 0;
            MenuScreen.backgroundRepainted = false;
            return;
        }
        if (careerWon) {
            // The summary showed the stage just played; the career moves on to the next match.
            record[4]++;
            MenuScreen.saveRecord(MenuScreen.activeSlot);
        }
        if (record[4] >= 12 || record[5] <= 0 || record[3] < MenuScreen.stagePrices[record[4] >> 1][0]) {
            record[0] = 3;
            MenuScreen.pageChoice = 1;
            MenuScreen.handleCareerCommand();
            MenuScreen.saveRecord(MenuScreen.activeSlot);
        } else if (careerWon) {
            setState(67);
        } else {
            ask(ASK_LOST);
        }
    }

    /** Starts the current chapter's exercise again, or the next one. */
    private static void lesson() {
        MenuScreen.releaseSprites();
        MenuScreen.setupChapter();
        stateDepth = 0;
        setState(17);
    }

    /**
     * The text of the title and text pages, in the band that initTextPanel clips to, from line
     * scroll on.
     */
    private static void drawPageText() {
        String text = MenuScreen.pageText;
        if (text != null) {
            for (int line = 0; line < scroll; line++) {
                text = text.substring(text.indexOf('|') + 1);
            }
            // Three lines fill the band.
            for (int line = 0, end = -1; line < 3; line++) {
                end = text.indexOf('|', end + 1);
                if (end < 0) {
                    break;
                }
                if (line == 2) {
                    text = text.substring(0, end);
                }
            }
            MenuScreen.graphics.setClip(0, 80, 128, 40);
            MenuScreen.drawLines(MenuScreen.graphics, text, 64, 82, 0);
        }
    }

    /** First line of the text page shown. */
    static int scroll;

    // ------------------------------------------------------------------ the rules referee
    //
    // MenuScreen.runReferee drives it: visit(0, 0) once, then visit(stack[depth], 1) until
    // stack[depth] == -1. The first phase-1 call comes before any event has been loaded; every
    // later one sees one event of collisionPairs[0..contactCount-1] in time order (contactMoverId = the
    // mover's ball id, contactOtherId = the id of what it met, contactKind = that actor's kind: 1 ball,
    // 2 pocket, 8 cushion segment, 16 cushion point), and the last one sees the end of input
    // (currentContact == null). It then leaves the shot's flags in MenuScreen.shotFlags for
    // applyShotResult (after applyJumpShotFoul) and for scoreNode (the CPU's hypothetical paths).
    // It writes nothing but MenuScreen.contactReadIndex, MenuScreen.shotFlags, stack, depth and its
    // own scratch below.
    //
    // shotFlags bits written (reader in brackets):
    //   0x1     frame decided (modes 0, 1, 2): re-rack, next shot is the break [applyShotResult]
    //   0x2     turn passes: no legal pot, a foul, or the frame lost (the winner breaks)
    //           [applyShotResult nextSide; scoreNode /2]
    //   0x8     the side at the table won the frame [applyShotResult frameOutcome = 2; scoreNode x4]
    //   0x10    the side at the table lost the frame: 8 (mode 2: frame ball) potted early or on
    //           a foul, or a third foul in a row in mode 2 [applyShotResult frameOutcome = 3, no bonus;
    //           scoreNode rejects the path]
    //   0x40    frame lost by a pot without a foul (the 8 early) [applyShotResult isLosing]
    //   0x1000  frame lost on a foul (with 0x4000) [applyShotResult isLosing]
    //   0x80    open table, first legal pot: groups are given out [applyShotResult assignGroups]
    //   0x100   ... and the side at the table takes 9..15 (else 1..7)
    //   0x2000  legal pot, the side stays at the table [applyShotResult bonuses; scoreNode]
    //   0x4000  foul, ball in hand: cue ball potted, no ball hit, wrong ball first (mode 1 also
    //           a lift shot) [applyShotResult ballInHand, mode 1 the D, mode 2 foul count]
    //   0x20000 mode 2: a ball was potted, the lowest ball was hit first, or the frame ended:
    //           applyShotResult re-reads the lowest ball into requiredBall and legalBallMasks [+ scoreNode]
    //   0x40000 mode 1 foul: the opponent gets two visits [applyShotResult visitsLeft = 2; scoreNode]
    // Not written: 0x20, 0x200, 0x400, 0x800, 0x8000, 0x10000.

    /** The automaton's state store; stack[depth] is the current node. */
    public static int[] stack = new int[8];
    public static int depth;

    /** Node: phase 0 done, no event loaded yet. */
    private static final int R_START = 0;
    /** Node: waiting for the cue ball's first contact with a ball. */
    private static final int R_WAIT_CONTACT = 1;
    /** Node (pushed over R_WAIT_CONTACT): the first contact has been seen. */
    private static final int R_AFTER_CONTACT = 2;
    /** Node: finished, runReferee stops. */
    private static final int R_DONE = -1;

    /** Balls 1..7 and 9..15: what an open table lets a side hit first and pot. */
    private static final int R_OPEN = 0xFEFE;

    // Per-shot scratch, reset in phase 0.
    /** Ball the cue ball touched first, -1 none. */
    private static int rFirstHit;
    /** Bit n: object ball n was potted on this shot. */
    private static int rPotted;
    /** First ball of 1..7 / 9..15 potted on this shot, -1 none (picks the group). */
    private static int rFirstPot;
    /** The cue ball was potted. */
    private static boolean rScratch;

    public static void visit(int node, int pass) {
        if (pass == 0) {
            MenuScreen.contactReadIndex = 0;
            MenuScreen.shotFlags = 0;
            rFirstHit = -1;
            rPotted = 0;
            rFirstPot = -1;
            rScratch = false;
            depth = 0;
            stack[0] = R_START;
            return;
        }
        if (node == R_START) {
            // Nothing loaded yet: the event fields still hold the previous run's values.
            stack[depth] = R_WAIT_CONTACT;
            return;
        }
        if (MenuScreen.currentContact == null) {
            // End of input.
            MenuScreen.shotFlags = judge();
            stack[depth] = R_DONE;
            return;
        }
        int a = MenuScreen.contactMoverId;
        int b = MenuScreen.contactOtherId;
        switch (MenuScreen.contactKind) {
            case 2: // a ball in a pocket
                if (a == 0) {
                    rScratch = true;
                } else if (a > 0 && a < 16) {
                    if ((rPotted & (1 << a)) == 0 && rFirstPot < 0 && (R_OPEN & (1 << a)) != 0) {
                        rFirstPot = a;
                    }
                    rPotted |= 1 << a;
                }
                break;
            case 1: // ball meets ball; the cue ball's first contact may come as (0,n) or (n,0)
                if (node == R_WAIT_CONTACT && (a == 0) != (b == 0)) {
                    rFirstHit = a == 0 ? b : a;
                    stack[++depth] = R_AFTER_CONTACT;
                }
                break;
            default: // cushions: no reader asks for a cushion after contact
                break;
        }
    }

    /** The shot's shotFlags from the scratch and the rules state. */
    private static int judge() {
        int mode = MenuScreen.gameMode;
        int side = MenuScreen.currentSide;
        int flags = 0;
        boolean foul = rScratch || rFirstHit < 0;
        boolean win = false;
        boolean lose = false;
        boolean legalPot;
        if (mode == 2) {
            // Lowest ball first; the highest ball on the table is the frame ball (9 in rack 109).
            int onTable = ballsOnTable() | rPotted;
            int lowest = -1;
            int highest = -1;
            for (int i = 1; i < 16; i++) {
                if ((onTable & (1 << i)) != 0) {
                    if (lowest < 0) {
                        lowest = i;
                    }
                    highest = i;
                }
            }
            if (lowest < 0) {
                lowest = MenuScreen.requiredBall;
            }
            if (!foul && rFirstHit != lowest) {
                foul = true;
            }
            if (highest > 0 && (rPotted & (1 << highest)) != 0) {
                if (foul) {
                    lose = true;
                } else {
                    win = true;
                }
            }
            // applyShotResult counts this foul as the third one in a row (consecutiveFouls) and queues its texts.
            if (foul && MenuScreen.consecutiveFouls[side] == 2) {
                lose = true;
            }
            legalPot = !foul && rPotted != 0;
            if (!foul || rPotted != 0 || win || lose) {
                flags |= 0x20000;
            }
        } else {
            // Modes 0, 1 and the chapters (21). The table is open until assignGroups has run
            // (groupsAssigned); the masks are not trusted then, a mode-0 re-rack leaves them stale.
            boolean open = !MenuScreen.groupsAssigned;
            int hitMask = open ? R_OPEN : MenuScreen.legalBallMasks[(side << 2) + 1];
            int potMask = open ? R_OPEN : MenuScreen.legalBallMasks[(side << 2) + 0];
            if (mode == 1 && MenuScreen.jumpShotPlayed) {
                foul = true; // a lift shot, as applyJumpShotFoul rules
            }
            if (!foul && (hitMask & (1 << rFirstHit)) == 0) {
                foul = true;
            }
            if ((rPotted & (1 << 8)) != 0) {
                if (!foul && (potMask & (1 << 8)) != 0) {
                    win = true;
                } else {
                    lose = true;
                }
            }
            legalPot = !foul && (rPotted & potMask) != 0;
            if (legalPot && open && !lose && mode != 21 && rFirstPot > 0) {
                flags |= 0x80;
                if (rFirstPot > 8) {
                    flags |= 0x100;
                }
            }
        }
        boolean reracks = mode == 0 || mode == 1 || mode == 2; // the chapters do not re-rack
        if (win) {
            flags |= 0x8 | 0x2000;
            if (reracks) {
                flags |= 0x1;
            }
        } else if (lose) {
            flags |= 0x10 | 0x2 | (foul ? 0x4000 | 0x1000 : 0x40);
            if (reracks) {
                flags |= 0x1;
            }
        } else if (foul) {
            flags |= 0x4000 | 0x2;
            if (mode == 1) {
                flags |= 0x40000;
            }
        } else if (legalPot) {
            flags |= 0x2000;
        } else {
            flags |= 0x2;
        }
        return flags;
    }

    /** Bit n: ball n (1..15) is on the table (not hidden) in the MenuScreen.actorListHead chain. */
    private static int ballsOnTable() {
        int m = 0;
        for (Actor c = MenuScreen.actorListHead; c != null; c = c.next) {
            if (c.kind == 1 && c.id > 0 && c.id < 16 && !c.hidden) {
                m |= 1 << c.id;
            }
        }
        return m;
    }
}
