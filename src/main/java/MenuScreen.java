import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen
{
    /**
     * Loader state: 1 means nothing has been requested or released since the last full pass, 2
     * means work is waiting, 3 means freeing and 4 means reading.
     */
    public static int loadState;

    private static Object[] objectCache;
    // per resource: bit 0 requested, bit 1 held in objectCache
    private static byte[] dataBuffer;
    // [0..3] resources per group, [4..7] loads pending per group, [8..11] unloads pending per group
    private static int[] continueGame;

    /**
     * loadGroup, loadIndex and loadRemaining keep the resume point of a budget-limited load: the
     * group, the global resource index and the resources left in that group.
     */
    private static int loadGroup;
    private static int loadIndex;
    private static int loadRemaining;

    /**
     * This stays open between calls that stop on the time budget, so the next call can continue in
     * the same group file.
     */
    private static DataInputStream dataStream;

    private static int pendingCount;
    /**
     * This counts releases made by markUnloaded; the freeing pass only runs while it is above
     * zero.
     */
    private static int loadedCount;

    private static boolean initialized;
	// 이미지 및 폰트 리소스 배열

    private static Font font;

    private static Widget currentItem;
    private static Image[] images;
    private static int lineY;

    private static byte mode;
    private static byte gapX;
    private static byte gapY;
    public static byte lineHeight;

    private static int focusIndex;
    private static int tokenStart;

    public static int[] coordStack;
    public static int[] fadeTable;
    private static long[] accumulators;

    public static Actor currentModel;
    public static Widget costModel;
    public static Actor currentPiece;
    public static Actor currentTask;

    public static int byteIndex;
    public static int keyState;
    public static int bestScore3;
    public static int[] itemIds;

    public static int entryCounter;
    public static int entryIndexA;
    public static int entryIndexB;
    public static int anchorX2;
    /** Flag word that scales a path's score. */
    public static int anchorY2;
    public static int colCount;
    public static int blockedMask2;
    public static boolean dirty2;
    /**
     * Four words per currentIndex: word 0 enables target slots, word 1 enables owner slots.
     */
    public static int[] blockedMask;
    public static int[] coords;
    public static int menuState;
    public static int menuCursor;
    public static Actor[] activeSprites;
    public static int menuOffset;
    public static int menuWidth;
    public static int menuHeight;
    public static int cursor;
    public static int rowCount;
    public static int shieldPoints;
    /**
     * Rows of 14 ints per item type. Fields 2, 5, 6 and 11 feed bias, variance scale, minimum
     * quality and rotation.
     */
    public static int[] menuIndices;
    /**
     * Inclusive [start, end] dataTable index pairs, one per stage.
     */
    public static int[][] ranges;
    public static boolean hasTargets;
    public static boolean blinking;
    public static Actor activeTarget;
    /** Score of the best-scoring candidate. */
    public static int bestQuality;
    /** Index of the best-scoring candidate. */
    public static int bestTarget;
    public static Object[][] dataTable;
    public static int budget;
    public static int[] indexStack;
    public static int failures;
    public static byte alignment;
    public static boolean forceSearch;
    public static int levelIndex;
    public static int height2;
    private static int[] cellRows;
    private static int[] cellCols;
    private static byte[] keyBuffer;
    private static Random random;
    public static boolean bgmFlag;
    public static boolean running;
    public static int hoverIndex;
    public static boolean gameOver;
    public static boolean isLoaded;
    public static byte colorMode;
    public static boolean[] enabledItems;
    public static int highlightedRow;
    public static int fadeLevel;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean dirty3;
    public static boolean isPaused;
    public static boolean isDirty2;
    public static boolean isBusy;
    public static boolean isFinished;
    public static boolean fastMode;
    public static boolean downPressed;
    public static boolean firePressed;
    public static boolean startPressed;
    public static boolean selectPressed;
    public static boolean keyRepeat;
    public static boolean wasHeld;
    public static int lastResult;
    public static int offsetY;
    public static int startX;
    public static int height;
    public static int endX;
    public static int endY;
    public static Actor focusSprite;
    public static byte playerState;
    public static boolean bossAlive;
    public static int timerA;
    public static int timerB;
    public static int[] idleFrames;
    public static boolean isWinning;
    public static boolean isLosing;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int numberOfPlayers;
    public static boolean busy;
    /** Per-layer tables: levelData[layer][section] lists the resource ids of that section. */
    public static int[][][] levelData;
    public static boolean[] completed;
    public static int bonus;
    public static int maxLayerCount;
    public static int ammo;
    public static int shieldCount;
    public static int currentSection;
    public static int loadedUnits;
    public static int maxShield;
    public static int armor;
    public static int lastTick;
    public static int exp;
    public static int level;
    public static boolean active;
    public static boolean sfxMuted;
    public static byte[] kindTable;
    public static byte[] tileData;
    public static byte difficulty2;
    public static int stage;
    public static int difficulty;
    public static int gameMode;
    public static int currentScreenId;
    public static int killCount;
    public static boolean sfxPaused;
    public static int activePlayer;
    public static String[] labels;
    public static int[][] colorTable;
    public static int[] fixedSteps;
    public static byte cursorMode;
    public static boolean canContinue;
    public static boolean cameraCapped;
    public static boolean isDirty;
    public static byte excludedKind;
    public static byte lastInput;
    public static boolean followingPath;
    public static boolean flagChanged;
    public static boolean isRunning;
    public static boolean dirty;
    public static int[] animOffsets;
    public static boolean buttonDown;
    public static boolean buttonUp;
    public static int animFrame;
    public static int animTimer;
    public static boolean autoScroll;
    public static int[] cameraTable;
    public static int cameraZoom;
    public static Actor currentModel2;
    public static Actor selectedActor;
    public static Actor previousActor;
    public static Actor hoverActor;
    public static String[] labels2;
    public static Widget[] hudPanels;
    public static Widget backgroundPanel;
    public static Widget activePart;
    public static Widget optionsPanel;
    public static Widget helpPanel;
    public static Widget backButton;
    public static Widget[] arrowButtons;
    public static Widget[] arrowSprites;
    public static Widget[] iconSprites;
    public static boolean[] optionChecked;
    public static Widget overlayPanel;
    public static Widget[] helpButtons;
    public static Widget[] buttons;
    public static Widget[] listPanels;
    public static Widget helpWidget;
    public static Widget backWidget;
    public static Widget lifePanel;
    public static Widget bombPanel;
    public static boolean canSkip2;
    public static boolean canPause2;
    public static Widget[] iconPanels;
    public static int cursorIndexX;
    public static int cursorIndexY;
    public static int cursorTotal;
    public static boolean iconSelected2;
    public static int posX;
    public static Widget cursorButton;
    public static Widget textPanel;
    public static boolean textVisible;
    public static boolean drawingPreview;
    public static boolean textDone;
    public static int[] clipRect;
    public static int[] offsetsB;
    public static int posY;
    public static Widget messagePanel;
    public static int anchorFlags2;
    public static int cursorX;
    public static int cursorY;
    public static Widget choicePanel;
    public static Widget confirmPanel;
    public static Widget cancelPanel;
    public static String[] headers;
    public static int colorIndex;
    public static int rowIndex;
    public static int colorIndex2;
    public static int colorIndex3;
    public static Actor[][] collisionPairs;
    public static int colorIndex4;
    public static int colorIndex5;
    public static int colorIndex6;
    public static int cursorCount;
    public static int anchorX;
    public static int anchorY;
    public static boolean autoTarget;
    public static boolean isSaving;
    public static boolean soundLoaded;
    public static boolean awaitingRetry;
    public static int[][] gridValues;
    public static int bossIndex;
    public static int bossIndex2;
    public static int anchorFlags;
    public static int[] itemIds2;
    public static String[] itemNames;
    public static int itemIndex;
    public static int itemIndex2;
    public static int itemIndex3;
    public static int itemIndex4;
    public static boolean isBlocked;
    public static boolean isTouching;
    public static boolean soundRepeat;
    public static boolean firstMove;
    public static boolean soundSkipped;
    public static boolean cellVisible;
    public static boolean bonusA;
    public static boolean bonusB;
    public static boolean enemyAlive;
    public static boolean enemyVisible;
    public static boolean hasUnlocked;
    public static boolean hudAnimating;
    public static int choiceCount;
    public static int choiceRows;
    public static int currentColor;
    public static int headerCount;
    public static int colorA;
    public static boolean fromMenu;
    public static int[][] boxBounds;
    public static int[][] boxOffsets;
    public static int colorB;
    public static boolean transitioning;
    public static boolean weaponLocked;
    public static int animFrame2;
    public static int collisionCheck;
    public static int chapter;
    public static int gridY;
    public static int[] scoreSlots;
    public static short[] queueX;
    public static short[] queueY;
    public static byte[] queueFlags;
    public static int gridWidth;
    public static int bestScore2;
    public static int bestTime;
    public static Actor bossActor;
    public static Actor[] partyActors;
    public static Actor[] poolActors;
    public static int[][] spawnPoints;
    public static int bestScore;
    public static int spawnDelay;
    public static boolean weaponHidden;
    public static boolean isItemEnabled;
    public static boolean[] poolActive;
    public static int[] poolX;
    public static int[] poolY;
    public static Actor[] poolTargets;
    public static int[] sideScores;
    public static int[] sideCounts;
    public static boolean showSummary;
    public static int currentIndex;
    public static boolean captionVisible;
    public static Widget captionPanel;
    public static Widget summaryPanel;
    public static Widget footerPanel;
    public static boolean endRequested;
    public static boolean footerDirty;
    public static long lastTime;
    public static boolean frameSkip;
    public static boolean frameSync;
    public static boolean shakeEnabled;
    public static int[] shakeOffset;
    public static int tipCount;
    public static int[] tipOffsets;
    public static int tipWidth;
    public static boolean shakeActive;
    public static int weaponDelay;
    public static boolean projectileHit;
    public static boolean hasOverlay;
    public static boolean pauseRequested;
    public static boolean exitRequested;
    public static boolean weaponReady;
    public static int lastSide;
    public static int cellSize;
    public static int cellLimit;
    public static Widget[] previewPanels;
    public static Widget previewPanel;
    public static int bonusBase;
    public static int cellPadding;
    public static int cellSpacing;
    public static boolean weaponFiring;
    public static boolean weaponReloading;
    public static String[] messageLines;
    public static int cellTotal;
    public static int lineStart;
    public static boolean initialized2;
    public static int heldMask;
    public static Image backgroundImage;
    public static String[] menuItems;
    public static String titleText;
    public static String subtitleText;
    public static int comboCount2;
    public static boolean canSkip;
    public static boolean[] sideReady;
    public static boolean canPause;
    public static int[] statValues;
    public static boolean[] sideActive;
    public static int[][] sideStats;
    public static int hitCount2;
    public static StringBuffer[][] nameBuffers;
    public static int levelWidth;
    public static int levelHeight;
    public static int frameCounter;
    public static String[] optionLabels;
    public static int[] optionValues;
    public static int enemyCount;
    public static long startMillis;
    public static int enemyIndex;
    public static int projectileCount;
    public static boolean iconSelected;
    public static boolean soundOn;
    public static Graphics offscreenGraphics;
    public static int defaultColor;
    public static Random sharedRandom;
    public static boolean vibrateOn;
    public static boolean paused;
    public static int animOffset;
    private static boolean skipLineDraw;
    private static int textFlags;
    public static GameCanvas canvas;
    public static Widget activeWidget;
    public static int stringWidthCache;
    public static boolean visible;
    public static int menuX;
    public static int menuY;
    public static int cursorIndex;
    public static int fadeTimer;
	public static Actor bottomPanel;
	public static Actor menuBackItem;
	public static int[] gridOffsets;
	public static int[][] bonusTable;
	public static Actor[] entities;
	public static Actor[] actorTemplates;
	public static Actor[] actorSlots;
	public static int bonusType;
	public static int bonusSlot;
	public static String[] captions;
	public static int bonusPoints;
    private static final int SEARCH_BUDGET_MAX = 60;
    /**
     * Two below SEARCH_BUDGET_MAX, matching the two frames each bank path adds.
     */
    private static final int OPT_SEARCH_BUDGET_MAX = 58;
    private static final int MAX_SEARCH_RESULTS = 6;
    private static final int SEARCH_BUDGET_RESET = 0;
    /** 1.0 in 14-bit fixed point. */
    private static final int SCORE_FULL = 1 << 14; // 16384
    private static final int LICENSE_WALK = 1;
    private static final int LICENSE_DROP = 8;

    // -- Search region bounding box --
    /** Left edge of the search region. */
    private static final int REGION_LEFT = 0x36000;      // 221184
    /** Right edge of the search region. */
    private static final int REGION_RIGHT = 0x132000;    // 1253376
    /** Lowest y of the search region (the region lies at negative y). */
    private static final int REGION_TOP = -0x24A000;     // -2400256
    /** Highest y of the search region. */
    private static final int REGION_BOTTOM = -0x32000;   // -204800

    private static byte stateByte;
    public static int[] workValues;
    private static long[] longValues;
    public static Actor auxActor;
    public static Game gameState;
    public static int stateValue;
    public static int stageValue;
    public static int[] auxValues;
    public static int sequenceValue;
    public static int queueValue;
    public static int colCount2;
    private static int[] slotValues;
    private static byte[] byteBuffer;
    public static boolean flagValue;
    public static int countValue;
    public static Random rng;
    private static byte byteA;
    private static byte byteB;
    private static byte byteC;
    private static int[] speeds;
    public static Actor bgSprite;
    public static boolean gridFocused;
    public static boolean gridEditable;
    public static int[][] cellBounds;
    public static Actor activeEntity;
    public static int[][] enemyStats;
    public static Widget hudLeft;
    public static Widget bottomBar;
    public static Widget frameLabel;
    public static int[] itemTargets;
    public static int originX;
    public static int originY;
    public static Widget[] itemButtons;
    public static int[][] buttonStates;
    public static StringBuffer[][] labelBuffers;

    private static DataInputStream resourceStream;
    private static Object[] resourceCache;
    public static MoveLine lineHead;
    public static MoveLine lineTail;
    private static byte fontStyle;
    public static int entryCount;
    public static int[] entries;
    public static int[] entryValues;
    public static int selectedRow;
    public static boolean listDirty;
    public static long lastTick2;
    public static Image logoImage;
    public static boolean[] footerHidden;
    public static int[][] states;
    public static Graphics graphics;
    public static int clipDepth;
  private static Object[] cache;
  private static int[] xTable;
  public static byte difficulty2Stored;
  public static int[] cells;
  public static int body;
  public static int tileIds2;
  public static int frameStart;
  public static int enemyX;
  public static int enemyY;
  public static int queueCount;
  public static byte inputMode;
  public static boolean isfilling;
  public static boolean isfilling2;
  public static int retries;
  public static boolean hasLoadedSave;
  public static boolean effectPlaying;
  public static int collisionCount;
  public static int imageId;
  public static boolean bitsA;
  public static boolean bitsB;
  public static boolean[] actorEnabled;
  public static int[] actorX;
  public static int[] actorY;
  public static int[] projectileX;
  public static int[] columnOrder;
  public static int comboMeter;
  public static int captionY;
  public static boolean[] footerFlags;
  public static int queueHead;
  public static int queueTail;
  public static int menuIndex;
  public static String[] dialogs;
  public static int[] dialogIds;

    private static int[] tempInts;

    private static byte resourceMode;

    private static int[] cellBuffer;

    private static int[] cellTemp;

    public static int currentLevel;

    public static int spare;

    public static int loadBase;

    public static int loadedTotal;

    /** 9-byte rows; the ints at +0 and +4 are resource ids, -1 if absent. */
    public static byte[] kindTable2;

    /**
     * The 16 x,y start offsets read by loadLevel.
     */
    public static short[] spriteFrames;

    /**
     * The running x,y offsets that runSpriteScript adds to; resetSpriteOffsets restores them from
     * spriteFrames.
     */
    public static short[] spriteDurations;

    public static byte[] scriptBytes;

    public static Actor[] templatePool;

    /** offset within scriptBytes. */
    public static int dialogIndex;

    public static long deadline;
    private static Widget rootWidget;
    private static byte subMode;
    public static int[] hudValues;
    public static int[] levelScores;
    public static int hudOffset;
    public static boolean[] mask;
    public static Actor playerActor;
    public static int perfectCount;
    public static int selectedMode;
    public static boolean animRising;
    public static int menuItemCount;
    public static int entryIndex;
    public static int scrollX;
    public static int scrollY;
    public static int changeFlags;
    public static int[][] cellStates;
    public static int footerRowCount;
    public static int statusCode;
    private static byte step;
    private static byte section;
    public static int progress;
    public static boolean bossDefeated;
    public static boolean gridDirty;
    public static boolean gridVisible;
    public static Widget selectedItem;
    public static int delayTicks;
    public static String statusText;
    public static String footerText;
    public static int[] bufferSizes;

    static
    {
        new Bootstrap();
        loadGroup = 0;
        loadIndex = 0;
        loadRemaining = 0;
        dataStream = null;
        pendingCount = 0;
        loadedCount = 0;
        initialized = false;
        // Font.getFont(0, 0, 0) is the system face, plain style, medium size.
        font = Font.getFont(0, 0, 0);
        images = new Image[]{null, null};
        lineY = -1;
        focusIndex = 0;
        tokenStart = 0;
        currentModel = null;
        currentTask = null;
        byteIndex = 0;
        itemIds = null;
        blockedMask = new int[8];
        coords = new int[2];
        ranges = new int[5][2];
        dataTable = new Object[60][5];
        indexStack = new int[18];
        height2 = 0;
        bgmFlag = false;
        running = false;
        hoverIndex = -1;
        enabledItems = new boolean[2];
        highlightedRow = -1;
        keyRepeat = true;
        wasHeld = false;
        idleFrames = makeVector(0, 0);
        // These are the integers 0..6 scaled by 65536 (1 << 16).
        fixedSteps = new int[]{0, 65536, 131072, 196608, 262144, 327680, 393216};
        animOffsets = makeVector(0, 0);
        autoScroll = true;
        cameraTable = makeVector(0, 0);
        cameraZoom = 131072;
        labels2 = new String[50];
        hudPanels = new Widget[51];
        iconSprites = new Widget[7];
        optionChecked = new boolean[7];
        buttons = new Widget[2];
        listPanels = new Widget[3];
        iconPanels = new Widget[12];
        clipRect = new int[4];
        offsetsB = new int[4];
        headers = new String[]{"%a", "%p"};
        collisionPairs = new Actor[200][2];
        bestTime = 1;
        bestScore = 7;
        itemIds2 = new int[2];
        itemNames = new String[2];
        choiceCount = 4096;
        choiceRows = 16384;
        bonusTable = new int[2][4];
        columnOrder = new int[2];
        spriteFrames = new short[32];
        spriteDurations = new short[32];
        entities = new Actor[6];
        actorTemplates = new Actor[16];
        enemyStats = new int[15][2];
        actorEnabled = new boolean[16];
        actorX = new int[16];
        actorY = new int[16];
        actorSlots = new Actor[16];
        gridOffsets = new int[2];
        itemTargets = new int[2];
        showSummary = true;
        projectileX = new int[2];
        weaponDelay = 750;
        cellSize = 37 - itemIndex * 37;
        itemButtons = new Widget[1];
        captions = new String[5];
        footerFlags = new boolean[2];
        bufferSizes = new int[8];
        footerHidden = new boolean[2];
        buttonStates = new int[2][6];
        labelBuffers = new StringBuffer[2][1];
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 1; j++)
            {
                labelBuffers[i][j] = new StringBuffer(5);
            }
        }
        dialogs = new String[4];
        dialogIds = new int[4];
        rng = new Random();
    }

    /**
     * Returns null while the resource is not loaded, and again once it has been freed.
     */
    public static byte[] getByteResource(int i)
    {
        return (byte[])objectCache[i];
    }
    public static Image getImage(int i)
    {
        return (Image)objectCache[i];
    }
    // high 16 bits select the string table, low 16 bits the entry
    public static String getString(int i)
    {
        // For example, 0x00020005 picks entry 5 of the string table stored at resource 2. That
        // resource must be a loaded type-3 record.
        return ((String[])objectCache[i >>> 16])[i & 0xFFFF];
    }
    private static int getPendingCount()
    {
        return pendingCount;
    }
    /**
     * Maps a global resource index to its group by subtracting the group sizes in
     * continueGame[0..3]. With sizes 12, 41, 55 and 9, index 11 gives 0, index 12 gives 1 and
     * index 53 gives 2. The index must lie in 0..116, or the loop runs on into the pending
     * counters.
     */
    private static int findGroup(int i)
    {
        int group = -1;
        do
        {
            group++;
        }
        while ((i -= continueGame[group]) >= 0);
        return group;
    }
    // big-endian base-128 varint, high bit set on all bytes but the last
    private static int readVarInt(DataInputStream dataInputStream)
    {
        int value = 0;
        try
        {
            int b;
            do
            {
                b = dataInputStream.readByte();
                // For example, 0x81 0x05 gives (1 << 7) | 5 = 133. A read failure returns whatever
                // value has been built so far, which is 0 when the first byte fails.
                value = value << 7 | b & 0x7F;
            }
            while (b < 0);
        }
        catch (Exception exception)
        {
        }
        return value;
    }
    public static void initTables()
    {
        loadState = 1;
        objectCache = new Object[117];
        dataBuffer = new byte[117];
        continueGame = new int[12];
        // The four group sizes must add up to the 117 slots of objectCache and dataBuffer: 12 + 41
        // + 55 + 9 = 117.
        continueGame[0] = 12;
        continueGame[1] = 41;
        continueGame[2] = 55;
        continueGame[3] = 9;
    }
    public static void markLoaded(int bit)
    {
        if ((dataBuffer[bit] & 1) == 0)
        {
            dataBuffer[bit] = (byte)(dataBuffer[bit] | 1);
            pendingCount++;
            int group = findGroup(bit);
            int[] groups;
            int idx;
            int val;
            // A request for a resource that is already held cancels one pending unload instead of
            // queuing a load; a repeat request is ignored by the check above.
            if ((dataBuffer[bit] & 2) == 0)
            {
                groups = continueGame;
                idx = group + 4;
                val = groups[idx] + 1;
            }
            else
            {
                groups = continueGame;
                idx = group + 8;
                val = groups[idx] - 1;
            }
            groups[idx] = val;
            if (loadState == 1)
            {
                loadState = 2;
            }
        }
    }
    public static void markUnloaded(int bit)
    {
        if ((dataBuffer[bit] & 1) != 0)
        {
            dataBuffer[bit] = (byte)(dataBuffer[bit] & -2);
            loadedCount++;
            int group = findGroup(bit);
            int[] groups;
            int idx;
            int val;
            // Releasing a held resource queues an unload, while releasing one that is not yet held
            // cancels its pending load.
            if ((dataBuffer[bit] & 2) != 0)
            {
                groups = continueGame;
                idx = group + 8;
                val = groups[idx] + 1;
            }
            else
            {
                groups = continueGame;
                idx = group + 4;
                val = groups[idx] - 1;
            }
            groups[idx] = val;
            if (loadState == 1)
            {
                loadState = 2;
            }
        }
    }
    // Frees released resources, then reads requested ones from the group files "/0".."/3",
    // pausing once budgetMs milliseconds have passed (-1 for no limit).
    public static int loadResources(int budgetMs)
    {
        int newlyLoaded = 0;
        int type;
        if (loadState != 1)
        {
            loadState = 3;
            int bufIdx2 = 0;
            if (loadedCount > 0)
            {
                int g2 = 0;
                while (g2 < 4)
                {
                    int unloadCount = continueGame[g2];
                    while (continueGame[g2 + 8] > 0)
                    {
                        // Free only entries that are held but no longer requested (flags 2); an
                        // entry requested again before this pass keeps its object.
                        if ((dataBuffer[bufIdx2] & 3) == 2)
                        {
                            loadedCount--;
                            objectCache[bufIdx2] = null;
                            dataBuffer[bufIdx2] = (byte)(dataBuffer[bufIdx2] & -3);
                            continueGame[g2 + 8]--;
                        }
                        bufIdx2++;
                        unloadCount--;
                    }
                    // Skip the unvisited rest of the group so bufIdx2 starts the next group at its
                    // first global index.
                    bufIdx2 += unloadCount;
                    g2++;
                }
                // Reclaim the freed objects before new ones are read.
                System.gc();
            }
            loadState = 4;
            int bufIdx = loadIndex;
            // The budget is measured from the start of the reading phase, so the time spent
            // freeing is not counted.
            long startTime = System.currentTimeMillis();
            int firstGroup = loadGroup;
            groups:
            for (int g = loadGroup; ; g++)
            {
                if (g >= 4)
                {
                    // A pass resumed at a later group goes round once more from group 0 for what
                    // was requested in the earlier groups while it was paused.
                    if (firstGroup > 0 && continueGame[4] + continueGame[5] + continueGame[6] > 0)
                    {
                        firstGroup = bufIdx = 0;
                        g = -1;
                        continue;
                    }
                    loadState = 1;
                    break;
                }
                int pos;
                // The saved position is reused only while the stream for this group is still open;
                // otherwise the group is read from its first record.
                if (loadGroup == g && dataStream != null)
                {
                    pos = loadRemaining;
                }
                else
                {
                    pos = continueGame[g];
                    loadRemaining = pos;
                }
                if (continueGame[g + 4] > 0)
                {
                    try
                    {
                        if (loadGroup != g || dataStream == null)
                        {
                            dataStream = new DataInputStream(
                                new Object().getClass().getResourceAsStream(
                                    new StringBuffer().append("/").append(String.valueOf(g)).toString()));
                            loadGroup = g;
                        }
                        // Records must appear in the file in resource index order, because bufIdx
                        // advances by one per record. Reading stops once the group's last
                        // requested resource is in; the rest of the group is skipped at the bottom
                        // of the loop.
                        while (continueGame[g + 4] > 0)
                        {
                            // The header holds the record length after the header: one type byte
                            // plus the payload. Skipping exactly this many bytes lands on the next
                            // record.
                            int elemHdr = readVarInt(dataStream);
                            // Only resources that are requested but not yet held are read; held or
                            // unrequested records are skipped.
                            if ((dataBuffer[bufIdx] & 3) == 1)
                            {
                                newlyLoaded++;
                                pendingCount--;
                                int bytesLeft = elemHdr;
                                type = dataStream.readUnsignedByte();
                                bytesLeft--;
                                // Type 3 is a string table (count, then length-prefixed UTF-8
                                // strings), type 4 is an image built from the rest of the record,
                                // and any other type is kept as raw bytes.
                                switch (type)
                                {
                                case 3:
                                {
                                    int strCount = readVarInt(dataStream);
                                    String[] sArr = new String[strCount];
                                    for (int si = 0; si < sArr.length; si++)
                                    {
                                        byte[] sb = new byte[readVarInt(dataStream)];
                                        dataStream.readFully(sb);
                                        sArr[si] = new String(sb, "UTF-8");
                                    }
                                    objectCache[bufIdx] = sArr;
                                    break;
                                }
                                case 4:
                                {
                                    byte[] imgBytes = new byte[bytesLeft];
                                    dataStream.readFully(imgBytes);
                                    objectCache[bufIdx] = Image.createImage(imgBytes, 0, bytesLeft);
                                    break;
                                }
                                default:
                                {
                                    byte[] rawBytes = new byte[bytesLeft];
                                    dataStream.readFully(rawBytes);
                                    objectCache[bufIdx] = rawBytes;
                                    break;
                                }
                                }
                                dataBuffer[bufIdx] = (byte)(dataBuffer[bufIdx] | 2);
                                dataBuffer[bufIdx] = (byte)(dataBuffer[bufIdx] | 4);
                                continueGame[g + 4]--;
                                // Collect the temporary arrays before the next record and let
                                // other threads run between records.
                                System.gc();
                                Thread.yield();
                                long elapsed = System.currentTimeMillis() - startTime;
                                boolean dueToBudget = budgetMs != -1 && elapsed >= budgetMs;
                                if (dueToBudget)
                                {
                                    // Step past the record just read before saving the position,
                                    // so the next call starts at the following record.
                                    bufIdx++;
                                    loadIndex = bufIdx;
                                    pos--;
                                    loadRemaining = pos;
                                    if (loadRemaining == 0)
                                    {
                                        if (pendingCount == 0)
                                        {
                                            loadState = 1;
                                        }
                                        else
                                        {
                                            loadGroup++;
                                            loadIndex++;
                                            loadRemaining = 0;
                                            try
                                            {
                                                if (dataStream != null)
                                                {
                                                    dataStream.close();
                                                    dataStream = null;
                                                    System.gc();
                                                }
                                            }
                                            catch (Exception exception)
                                            {
                                            }
                                            loadState = 2;
                                        }
                                        break groups;
                                    }
                                    else
                                    {
                                        loadState = 2;
                                        // Returns here without the reset below, so loadGroup,
                                        // loadIndex, loadRemaining and the open stream carry the
                                        // resume point into the next call.
                                        return newlyLoaded;
                                    }
                                }
                            }
                            else
                            {
                                dataStream.skip(elemHdr);
                            }
                            bufIdx++;
                            pos--;
                            loadRemaining = pos;
                        }
                        dataStream.close();
                        dataStream = null;
                        System.gc();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Move past whatever is left of this group so bufIdx is the first index of the
                // next group; a group with no pending loads moves it by its full size, for example
                // 0 to 12 for group 0.
                bufIdx += pos;
                loadIndex = bufIdx;
                loadRemaining = pos;
            }
        }
        else
        {
            newlyLoaded = -1;
        }
        // After a full pass or an idle call, the next call starts again at group 0 with no open
        // stream.
        loadGroup = 0;
        loadIndex = 0;
        loadRemaining = 0;
        try
        {
            if (dataStream != null)
            {
                dataStream.close();
                dataStream = null;
                System.gc();
            }
        }
        catch (Exception exception)
        {
        }
        return newlyLoaded;
    }
    public static int readUShortLE(byte[] data, int offset)
    {
        // Little-endian, unlike readInt, which is big-endian; bytes 0x34 0x12 give 0x1234.
        return ((data[offset] & 255) << 0) +((data[offset + 1] & 255) << 8);
    }
    public static int readInt(byte[] data, int offset)
    {
        return ((data[offset] & 255) << 24) +((data[offset + 1] & 255) << 16) +
               ((data[offset + 2] & 255) << 8) +((data[offset + 3] & 255) << 0);
    }
    public static int randomInt(int seed)
    {
        // Every call draws from the one shared generator rng. For seed > 0 the result lies in
        // 0..seed-1.
        Random rnd = rng;
        int result = rnd.nextInt();
        if (seed > 0)
        {
            result %= seed;
        }
        if (result < 0)
        {
            result = -result;
        }
        return result;
    }
    // rescales an RGB colour so that its brightest channel becomes target
    public static int scaleColor(int argb, int target)
    {
        int r = (argb & 16711680) >> 16;
        int g = (argb & 65280) >> 8;
        int b = (argb & 255) >> 0;
        int maxC = r > g ? r : g;
        maxC = maxC > b ? maxC : b;
        // Black has no brightest channel to scale and stays black.
        if (maxC == 0)
            return 0;
        return (r * target / maxC) << 16 |(g * target / maxC) << 8 |(b * target / maxC) << 0;
    }
    private static int bitcount(int n)
    {
        int count = 0;
        while (n != 0)
        {
            if ((n & 1) != 0)
            {
                count++;
            }
            // The unsigned shift lets negative values terminate; -1 gives 32.
            n >>>= 1;
        }
        return count;
    }
    /**
     * Returns the index of the highest set bit: 0x10 gives 4, any negative value gives 31 and 0
     * gives -1.
     */
    private static int highestBit(int n)
    {
        int pos = 31;
        while (n != 0)
        {
            if ((n & -2147483648) != 0)
            {
                return pos;
            }
            n <<= 1;
            pos--;
        }
        return -1;
    }
    // fields are separated by '|' (124) or 127
    public static int countFields(String text)
    {
        int count = 1;
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] == 124 || bytes[i] == 127)
            {
                count++;
            }
        }
        // An empty string has no fields, although the count would say 1; "a|b|" gives 3.
        if (bytes.length == 0)
        {
            return 0;
        }
        return count;
    }
    // returns the next field of text, or null when none is left; restart by setting focusIndex to 0
    private static String nextToken(String text)
    {
        if (focusIndex == 0)
        {
            tokenStart = 0;
        }
        if (tokenStart == -1)
        {
            return null;
        }
        boolean isEmpty = false;
        text.getBytes();
        focusIndex = tokenStart;
        int pipe = text.indexOf(124, focusIndex);
        int slash = text.indexOf(127, focusIndex);
        // When both separators occur, the nearer one ends the field. Otherwise the larger index is
        // the one that was found, or -1 when neither was.
        if (pipe != -1 && slash != -1)
        {
            focusIndex = pipe < slash ? pipe : slash;
        }
        else
        {
            focusIndex = pipe > slash ? pipe : slash;
        }
        // isEmpty is true when a separator was found, not when the field is empty.
        if (focusIndex != -1)
        {
            isEmpty = true;
        }
        String token;
        if (isEmpty)
        {
            if (focusIndex - tokenStart == 0)
            {
                token = "";
                tokenStart = focusIndex + 1;
                // Keeps focusIndex off 0 after an empty first field, so the next call is not taken
                // as a restart.
                focusIndex++;
                return token;
            }
            token = text.substring(tokenStart, focusIndex);
            tokenStart = focusIndex + 1;
        }
        else
        {
            token = text.substring(tokenStart, text.length());
            tokenStart = -1;
        }
        return token;
    }
    public static int measureMaxWidth(String text)
    {
        // Without this, an empty string would still produce one empty token.
        if (text.length() == 0)
        {
            return 0;
        }
        int maxW = 0;
        focusIndex = 0;
        String token;
        while ((token = nextToken(text)) != null)
        {
            int w = stringWidth(token);
            if (w > maxW)
            {
                maxW = w;
            }
        }
        return maxW;
    }
    public static int drawLines(Graphics gfx, String text, int x, int y, int lineY_)
    {
        int count = 0;
        focusIndex = 0;
        String token;
        while ((token = nextToken(text)) != null)
        {
            drawCentered(gfx, token, x, y, lineY_);
            // Each following line takes its value from the static lineY rather than from the
            // argument.
            lineY_ = lineY;
            y += lineHeight;
            count++;
        }
        return count;
    }
    public static int drawCentered(Graphics gfx, String text, int x, int y, int lineY_)
    {
        int w = stringWidth(text);
        // x is the horizontal centre; half the width is subtracted, for example x = 60 with width
        // 40 starts at 40.
        drawMarkupText(gfx, text, x - (w >> 1), y, lineY_);
        return w;
    }

    public static void drawMarkupText(Graphics g, String text, int x, int y, int anchor) {
        if (anchor == 1) {
            // With anchor 1 the first run is drawn without the offset copy and in the other color.
            // The flag is cleared after that first run.
            skipLineDraw = true;
        }
        int lineStartX = x;
        int lineStartY = y - 1;
        lineY = anchor;
        // The clip is reset to the full 176x220 area, because each run narrows it below.
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        boolean hasText = true;
        boolean newLine = true;
        int modeOverride = 0;
        int charIdx = 0;
        int iconId = 0;
        String pendingText = null;
        int tmpLen = 0;
        byte[] tmpBuf = new byte[800];
        byte[] textBytes = null;
        try { textBytes = text.getBytes("UTF-8"); } catch (Exception e) {}
        while (hasText) {
            // The pen moves by the last run's width so the next run or icon follows it.
            if (pendingText != null) {
                x += stringWidth(pendingText);
            }
            if (modeOverride == 1) {
                modeOverride = 0;
            }
            // Markup is handled here. An underscore followed by 1 or 2 sets the flags, and any
            // other character after it sets them to 0. A bar or DEL breaks the line, a caret
            // followed by a code draws an icon, and %t is dropped.
            while (charIdx < textBytes.length) {
                if (textBytes[charIdx] == 95) { // '_'
                    // Flags change only before a run has text; otherwise the pending run is
                    // flushed first.
                    if (!newLine) { break; }
                    charIdx += 1;
                    if (charIdx >= textBytes.length) { break; }
                    int newFlags = 0;
                    if (textBytes[charIdx] == 49) { newFlags = 1; } // '1'
                    else if (textBytes[charIdx] == 50) { newFlags = 2; } // '2'
                    modeOverride = 1;
                    lineY = newFlags;
                } else if (textBytes[charIdx] == 92) { // backslash
                    g.setColor(16777215);
                    g.drawChar((char) 169, x - 5, lineStartY, 0);
                } else if (textBytes[charIdx] == 37 && charIdx + 1 < textBytes.length && textBytes[charIdx + 1] == 116) { // '%', 't'
                    charIdx++;
                } else if (textBytes[charIdx] == 124 || textBytes[charIdx] == 127) { // '|' or DEL
                    if (newLine) {
                        x = lineStartX;
                        lineStartY += lineHeight;
                    } else {
                        // Stepping back means the increment after the flush re-reads the line
                        // break, so it is handled once the run has been drawn.
                        charIdx--;
                        break;
                    }
                } else if (textBytes[charIdx] == 94) { // '^'
                    System.out.println(x + "~~~" + lineStartY);
                    charIdx += 1;
                    if (charIdx >= textBytes.length) { break; }
                    switch (textBytes[charIdx]) {
                        case 63: // '?'
                            // An unknown code after the caret reuses the previous icon id.
                            iconId = 77;
                            break;
                        case 100: // 'd'
                            iconId = 74;
                            break;
                        case 108: // 'l'
                            iconId = 75;
                            break;
                        case 114: // 'r'
                            iconId = 76;
                            break;
                        case 117: // 'u'
                            iconId = 73;
                            break;
                        default:
                            break;
                    }
                    currentItem.painter.drawFrame(currentItem, iconId, x, lineStartY, 0, g);
                    // Each icon advances the pen by a fixed 12 pixels.
                    x += 12;
                } else {
                    try {
                        // The buffer holds 800 bytes. Overflowing bytes are logged and dropped
                        // rather than ending the draw.
                        tmpBuf[tmpLen++] = textBytes[charIdx];
                    } catch (Exception e) {
                    	System.out.println(new StringBuffer().append("strTmpIndex = ").append(tmpLen).append("  iIndex = ").append(charIdx).toString());
                    }
                    newLine = false;
                }
                charIdx++;
            }
            if (charIdx >= textBytes.length) {
                hasText = false;
            }
            if (!newLine) {
                try { pendingText = new String(tmpBuf, 0, tmpLen, "UTF-8"); } catch (Exception e2) {}
                if (!skipLineDraw) {
                    g.setColor(606105);
                    // This is a copy offset by one pixel, drawn first so the main text lands on
                    // top of it.
                    g.setClip(x + 1, lineStartY + 1, font.stringWidth(pendingText), 16);
                    g.drawString(pendingText, x + 1, lineStartY + 1, 20);
                }
                g.setColor(skipLineDraw ? 606105 : 16777215);
                g.setClip(x, lineStartY, font.stringWidth(pendingText), 16);
                g.drawString(pendingText, x, lineStartY, 20);
                tmpLen = 0;
                charIdx++;
                newLine = true;
                skipLineDraw = false;
            }
        }
    }

    private static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    private static void setTextMetrics(int i, int j, int k, int l) {
    	// The casts wrap values outside -128..127.
    	mode = (byte)i;
    	gapX = (byte)j;
    	gapY = (byte)k;
    	lineHeight = (byte)l;
    }

    private static void resetDefaults() {
        mode = -1;
        gapX = 3;
        gapY = 8;
        lineHeight = 13;
    }

    private static void ensureImagesLoaded() {
    	// A non-null first image means loading already ran.
    	if (MenuScreen.images[0] != null) {
    		return;
    	}
    	markLoaded(6);
    	markLoaded(45);
    	loadResources(-1);
    	MenuScreen.images[0] = getImage(45);
    	currentItem = new Widget(6, -1);
    	currentItem.frames = new Image[1];
    	currentItem.frames[0] = MenuScreen.images[0];
    	markUnloaded(45);
    	markUnloaded(6);
    	markLoaded(46);
    	loadResources(-1);
    	MenuScreen.images[1] = getImage(46);
    	loadResources(-1);
    	resetDefaults();
    }

    // fixed-point square root (result scaled by 128) using the lookup table
    public static int approxLog(int i)
    {
        int j = Math.abs(i);
        // Zero yields 1, not 0.
        if(j == 0)
            return 1;
        if(j >= 65536)
        {
            int k = 0;
            int l = 0;
            if(j >= 0x1000000)
            {
                if(j >= 0x10000000)
                {
                    if(j >= 0x40000000)
                    {
                        // Only Integer.MAX_VALUE reaches this point; it returns a fixed cap.
                        if(j >= 0x7fffffff)
                            return 1023;
                        k = 8;
                        l = fadeTable[j >> 24];
                    } else
                    {
                        k = 7;
                        l = fadeTable[j >> 22];
                    }
                } else
                if(j >= 0x4000000)
                {
                    k = 6;
                    l = fadeTable[j >> 20];
                } else
                {
                    k = 5;
                    l = fadeTable[j >> 18];
                }
            } else
            if(j >= 0x100000)
            {
                if(j >= 0x400000)
                {
                    k = 4;
                    l = fadeTable[j >> 16];
                } else
                {
                    k = 3;
                    l = fadeTable[j >> 14];
                }
            } else
            if(j >= 262144)
            {
                k = 2;
                l = fadeTable[j >> 12];
            } else
            {
                k = 1;
                l = fadeTable[j >> 10];
            }
            l <<= k;
            l = (l + 1 + j / l) / 2;
            if(l * l > j)
                l--;
            return i <= 0 ? -(l << 7) : l << 7;
        }
        if(j >= 256)
        {
            int i1 = 0;
            int j1 = 0;
            if(j >= 4096)
            {
                if(j >= 16384)
                {
                    i1 = 0;
                    j1 = fadeTable[j >> 8];
                } else
                {
                    i1 = 1;
                    j1 = fadeTable[j >> 6];
                }
            } else
            if(j >= 1024)
            {
                i1 = 2;
                j1 = fadeTable[j >> 4];
            } else
            {
                i1 = 3;
                j1 = fadeTable[j >> 2];
            }
            j1 >>= i1;
            j1++;
            if(j1 * j1 > j)
                j1--;
            return i <= 0 ? -(j1 << 7) : j1 << 7;
        } else
        {
            int k1 = fadeTable[j];
            k1 = (k1 >> 4) << 7;
            return i <= 0 ? -k1 : k1;
        }
    }

    public static int sinLookup(int i)
    {
        // Angles are in 256ths of a turn. coordStack holds one quarter wave indexed 0..64, so it
        // needs at least 65 entries.
        i &= 0xff;
        if(i < 64)
            return coordStack[i];
        if(i < 128)
            return coordStack[128 - i];
        if(i < 192)
            return -coordStack[i - 128];
        else
            return -coordStack[256 - i];
    }

    public static int cosLookup(int i)
    {
        i &= 0xff;
        if(i < 64)
            return coordStack[64 - i];
        if(i < 128)
            return -coordStack[i - 64];
        if(i < 192)
            return -coordStack[192 - i];
        else
            return coordStack[i - 192];
    }

    /**
     * 1048576 is 64 << 14, a quarter turn with 14 fractional bits, so sin(a) = cos(quarter - a).
     */
    private static int sinInterp(int angle) { return cosInterp(1048576 - angle); }

    // angle has 14 fractional bits; interpolates between table entries
    private static int cosInterp(int angle)
    {
        int frac = angle & 16383;
        angle >>= 14;
        int index = angle & 0xff;
        // At index 255, index + 1 is masked back to 0 inside cosLookup, so interpolation wraps
        // across the full turn.
        int lo = cosLookup(index);
        lo = lo + (int)((long)frac * (cosLookup(index + 1) - lo) >> 14);
        return lo;
    }

    public static void initTables2()
    {
        if(coordStack == null)
        {
            markLoaded(100);
            markLoaded(101);
            loadResources(-1);
            byte abyte0[] = getByteResource(100);
            int i = abyte0.length >> 2;
            coordStack = new int[i];
            int k = 0;
            // Table length is the byte count divided by 4; trailing bytes are ignored.
            for(int l = 0; l < i; k += 4)
            {
            	coordStack[l] = readInt(abyte0, k);
                l++;
            }
        }
        if(fadeTable == null)
        {
            byte abyte1[] = getByteResource(101);
            int j = abyte1.length >> 2;
            fadeTable = new int[j];
            int i1 = 0;
            for(int j1 = 0; j1 < j; i1 += 4) {
            	fadeTable[j1] = readInt(abyte1, i1);
                j1++;
            }
            // Both resources are released here, only when fadeTable was built in this call.
            markUnloaded(101);
            markUnloaded(100);
        }
    }

    // polynomial arctangent approximation, result in 256ths of a turn
    private static int atanFixed(int i)
    {
        // Tangents beyond +/-1.0 (16384) use the complementary angle. Here 2^42 / i >> 14 equals
        // the reciprocal with 14 fractional bits.
        if(i > 16384)
            return 64 - atanFixed((int)(0x40000000000L / (long)i >> 14));
        if(i < -16384)
            return 192 - atanFixed((int)(0x40000000000L / (long)i >> 14));
        // This gives 16 fractional bits for the polynomial.
        i <<= 2;
        long sq = (long)i * (long)i >> 16;
        long poly = 1365L * sq >> 16;
        poly = (poly - 5579L) * sq >> 16;
        poly = (poly + 11805L) * sq >> 16;
        poly = (poly - 21646L) * sq >> 16;
        poly = (poly + 65527L) * (long)i >> 16;
        return (int)((poly << 8) / 0x6487fL & 255L);
    }

    public static int atan2Fixed(int i, int j)
    {
        // Here i is y and j is x. A zero x maps straight to a quarter or three-quarter turn, which
        // avoids division by zero.
        if(j == 0)
            if(i < 0)
                return 192;
            else
                return 64;
        if(j < 0)
            return (128 - atanFixed((int)(((long)i << 28) / (long)(-j) >> 14))) & 255;
        else
            return atanFixed((int)(((long)i << 28) / (long)j >> 14)) & 255;
    }

    public static int[] makeVector(int i, int j)
    {
        return (new int[] { i, j });
    }

    public static int[] copyVector(int ai[])
    {
        return (new int[] { ai[0], ai[1] });
    }

    private static void setVector(int ai[], int ai1[])
    {
        ai[0] = ai1[0];
        ai[1] = ai1[1];
    }

    public static void setVectorXY(int aaint[], int x, int y) {
    	aaint[0] = x;
    	aaint[1] = y;
    }

    /**
     * Vectors use 14 fractional bits, so 16384 is 1.0. Axis-aligned vectors skip the square-root
     * approximation.
     */
    public static int vectorLength(int ai[])
    {
        if(ai[0] == 0)
            return Math.abs(ai[1]);
        if(ai[1] == 0)
            return Math.abs(ai[0]);
        else
            return approxLog((int)((long)ai[0] * (long)ai[0] >> 14) + (int)((long)ai[1] * (long)ai[1] >> 14));
    }

    public static int vectorLengthSquared(int ai[])
    {
        return (int)((long)ai[0] * (long)ai[0] >> 14) + (int)((long)ai[1] * (long)ai[1] >> 14);
    }

    public static void normalizeVector(int ai[])
    {
        // A zero-length vector stays zero instead of being divided.
        int i = vectorLength(ai);
        if(i != 0)
        {
            ai[0] = (int)(((long)ai[0] << 28) / (long)i >> 14);
            ai[1] = (int)(((long)ai[1] << 28) / (long)i >> 14);
        } else
        {
            ai[0] = 0;
            ai[1] = 0;
        }
    }

    public static void addVector(int ai[], int ai1[])
    {
        ai[0] += ai1[0];
        ai[1] += ai1[1];
    }

    public static void subtractVector(int ai[], int ai1[])
    {
        ai[0] -= ai1[0];
        ai[1] -= ai1[1];
    }

    public static void scaleVector(int ai[], int i)
    {
        ai[0] = (int)((long)ai[0] * (long)i >> 14);
        ai[1] = (int)((long)ai[1] * (long)i >> 14);
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    public static void divideVector(int ai[], int i)
    {
        ai[0] = (int)(((long)ai[0] << 28) / (long)i >> 14);
        ai[1] = (int)(((long)ai[1] << 28) / (long)i >> 14);
    }

    public static int dotVector(int ai[], int ai1[])
    {
        return (int)((long)ai[0] * (long)ai1[0] >> 14) + (int)((long)ai[1] * (long)ai1[1] >> 14);
    }

    public static void rotateQuarter(int ai[])
    {
        int i = ai[0];
        ai[0] = -ai[1];
        ai[1] = i;
    }

    private static void rotateVector(int ai[], int i)
    {
        int j = cosInterp(i);
        i = sinInterp(i);
        int k = ai[0];
        ai[0] = (int)((long)k * (long)j >> 14) - (int)((long)ai[1] * (long)i >> 14);
        ai[1] = (int)((long)k * (long)i >> 14) + (int)((long)ai[1] * (long)j >> 14);
    }

    private static long adler32Update(long l, byte abyte0[], int i, int j)
    {
        // The low 16 bits hold sum A and the high 16 bits hold sum B. Both are reduced modulo
        // 65521 after every byte; a fresh checksum starts from 1.
        long l1 = l & 65535L;
        for(l = l >> 16 & 65535L; j-- > 0;)
        {
            l1 += (long)abyte0[i++] & 255L;
            l += l1;
            l1 %= 65521L;
            l %= 65521L;
        }

        return l << 16 | l1;
    }

    private static void initCrcTable()
    {
        // The table is built lazily on first use with the reflected CRC-32 polynomial.
        if(accumulators != null)
            return;
        accumulators = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long j = i;
            for(int k = 0; k < 8; k++)
                if((j & 1L) != 0L)
                    j = 0xedb88320L ^ j >> 1;
                else
                    j >>= 1;

            accumulators[i] = j;
        }
    }

    private static long crc32Update(long crc, byte[] data, int offset, int length)
    {
        initCrcTable();
        for(int i = offset; i < offset + length; i++)
        {
            int j = ((int)crc ^ data[i]) & 0xff;
            crc = accumulators[j] ^ crc >> 8;
        }
        return crc;
    }

    private static int crc32(byte abyte0[], int i, int j)
    {
        // This uses the standard CRC-32 preset and final inversion.
        return (int)(crc32Update(4294967295L, abyte0, i, j) ^ 0xffffffffL);
    }

    private static int readInt32(byte data[], int index)
    {
        // Big-endian, the byte order PNG uses.
        return ((data[index] & 0xFF) << 24) + ((data[index + 1] & 0xFF) << 16) + ((data[index + 2] & 0xFF) << 8) + (data[index + 3] & 0xFF);
    }

    /**
     * Returns the index just past the written bytes so writes can be chained.
     */
    private static int writeInt32(byte data[], int index, int value) {
    	data[index] = (byte)((value >> 24) & 0xFF);
        data[index + 1] = (byte)((value >> 16) & 0xFF);
        data[index + 2] = (byte)((value >> 8) & 0xFF);
        data[index + 3] = (byte)(value & 0xFF);
        return index + 4;
    }

    public static void insertPayload(byte[] abyte0, byte[] abyte1)
    {
        // For a PNG, offset 33 is the length field of the chunk after IHDR (8 signature bytes plus
        // 25 IHDR bytes). The type follows at 37 and the data at 41.
        int i = readInt32(abyte0, 33);
        // The copy is capped at the declared length, so the length field never needs rewriting.
        System.arraycopy(abyte1, 0, abyte0, 41, Math.min(i, abyte1.length));
        // The CRC is written directly after the chunk's data and covers the 4 type bytes plus the
        // declared length.
        writeInt32(abyte0, 41 + i, crc32(abyte0, 37, i + 4));
    }

    // Mirrors (mode 1) or vertically flips (mode 2) an uncompressed PNG in place
    // and rewrites the Adler-32 and CRC checksums of the image data.
    public static void decodePng(byte[] abyte0, int i) {
    	try {
    		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(abyte0));
            int j1 = 0;
            int i2 = 0;
            boolean flag5 = false;
            stream.skip(8L);
            do {
            	int k = stream.readInt();
                int l = stream.readInt();
                switch(l) {
                    case 1229472850: // IHDR
                        int i1 = stream.readInt();
                        j1 = stream.readInt();
                        byte b0 = stream.readByte();
                        stream.readByte();
                        stream.skip(3L);
                        // Row stride includes the leading filter byte. Example: width 16 at bit
                        // depth 4 gives 1 + 16*4/8 = 9 bytes per row.
                        i2 = 1 + i1 * b0 / 8;
                        // At 4 bits per sample one byte holds two pixels, so mirroring must also
                        // swap the nibbles inside each byte.
                        flag5 = b0 == 4;
                        break;
                    case 1229209940: // IDAT
                        // This is the offset of the chunk type field. The chunk CRC covers the
                        // type plus the data, which is why it is computed over k + 4 bytes from
                        // here.
                        int j4 = abyte0.length - stream.available() - 4;
                        // The first scanline's filter byte sits 11 bytes after the chunk type: 4
                        // type bytes, a 2-byte zlib header and a 5-byte stored-block header. This
                        // holds only when the image data is one stored block.
                        int j2 = 11 + j4;
                        // This is the number of byte pairs swapped per row. The filter byte is
                        // excluded, and for an odd count the middle byte stays put.
                        int k4 = (i2 - 1) >> 1;
                        int l4 = j2 + (j1 * i2);
                        // Only half the rows are visited, since each swap moves two rows. Example:
                        // with height 4, row 0 swaps with row 3 and row 1 with row 2.
                        int i5 = j1 >> 1;
                        byte abyte1[] = new byte[i == 2 ? i2 : 1];
                        int j5;
                        // Skipping the data leaves the stream at the CRC, so the skip after the
                        // switch lands on the next chunk. The array itself is edited through
                        // offsets.
                        stream.skip(k);
                        for(j5 = 0; j5 < j1; j5++) {
                            if(i == 1) {
                                int k5 = (j2 + i2) - 1;
                                // Starting one past the row start leaves the filter byte in place.
                                int i3 = j2 + 1;
                                for(int j6 = 0; j6 < k4; j6++)
                                {
                                    abyte1[0] = abyte0[k5];
                                    byte b1 = abyte0[i3];
                                    abyte0[i3++] = flag5 ? (byte)((abyte1[0] & 0xf) << 4 | (abyte1[0] & 0xf0) >> 4) : abyte1[0];
                                    abyte0[k5--] = flag5 ? (byte)((b1 & 0xf) << 4 | (b1 & 0xf0) >> 4) : b1;
                                }
                            } else {
                                // Any mode other than 1 or 2 leaves the pixels untouched and only
                                // rewrites the checksums.
                                if(i != 2) {
                                    j2 = l4;
                                    break;
                                }
                                int l3 = l4 - (j5 + 1) * i2;
                                System.arraycopy(abyte0, j2, abyte1, 0, i2);
                                System.arraycopy(abyte0, l3, abyte0, j2, i2);
                                System.arraycopy(abyte1, 0, abyte0, l3, i2);
                                // With height 1, half is 0, so the single row is swapped with
                                // itself and the loop stops.
                                if(j5 + 1 >= i5) {
                                    j2 = l4;
                                    break;
                                }
                            }
                            j2 += i2;
                        }

                        int j3 = i2 * j1;
                        // The Adler-32 covers every row byte, filter bytes included, and is
                        // written directly after the last row. The returned offset then places the
                        // chunk CRC right behind it.
                        j2 = writeInt32(abyte0, j2, (int)adler32Update(1L, abyte0, j2 - j3, j3));
                        writeInt32(abyte0, j2, crc32(abyte0, j4, k + 4));
                        break;
                    case 1229278788: // IEND
                    	 return;
                    default:
                    	stream.skip(k);
                        break;
                }
                // skip chunk CRC
                stream.skip(4L);
            } while(true);
		} catch (Exception e) {
			// Malformed or truncated input ends here silently, and edits already made stay in the
			// array.
			return;
		}
    }

    private static int nextByte(int index) {
    	 int value = 0;
         byte[] data = getByteResource(index);
         value = (data[byteIndex++] & 0xff);
         // byteIndex is reset after every read, so the next call reads from index 0 unless it is
         // set again.
         byteIndex = 0;
         return value;
    }

	// Reads the next placement record of a level resource and creates its actor.
	// Returns the next record index, or -1 once the last record has been read.
	private static int spawnEntry(int resource, int index) {
		byte[] data = getByteResource(resource);
		byte[] extra = null;
		if (byteIndex == 0) {
			keyState = data[byteIndex++] & 0xff;
			// The extra bytes of all records follow the seven columns, starting at 1 + 7 * count.
			// They are consumed in record order, so records must be read one after another.
			bestScore3 = byteIndex + keyState * 7;
		}
		int next = index;
		if (index < keyState) {
			// Records are stored column by column. After the count byte come seven columns of
			// keyState bytes each: extra length, animation, kind, x low, x high, y low, y high.
			// byteIndex starts at 1 and picks the same row in every column.
			int animation = data[byteIndex + keyState * 1] & 0xf;
			byte kind = data[byteIndex + keyState * 2];
			int x = (data[byteIndex + keyState * 3] & 0xff) | (data[byteIndex + keyState * 4] & 0xff) << 8;
			int y = (data[byteIndex + keyState * 5] & 0xff) | (data[byteIndex + keyState * 6] & 0xff) << 8;
			int extraLength = data[byteIndex + keyState * 0] & 0xff;
			if (extraLength > 0) {
				extra = new byte[extraLength];
				for (int j = 0; j < extraLength; j++) {
					extra[j] = data[bestScore3++];
				}
			}
			byteIndex++;
			costModel = null;
			if (kind != 25 && kind != 26) {
				// kindTable holds 9 bytes per kind: graphic id at 0, sequence id at 4 and flags at
				// 8.
				int offset = 9 * kind;
				int sequenceId = readInt(kindTable, offset + 4);
				int graphicId = readInt(kindTable, offset + 0);
				byte flags = kindTable[offset + 8];
				costModel = new Widget(graphicId, sequenceId, -1, 0, false, flags);
				costModel.widgetId = kind;
				costModel.frame = 0;
				costModel.animation = animation;
				costModel.x = x;
				costModel.y = y;
			}
			currentPiece = null;
			if (kind >= 0 && kind <= 15) {
				costModel.mode = 1;
				costModel.visible = true;
				currentPiece = new Actor(1, null);
				// Positions become fixed point with 14 fraction bits and y negated, so x = 100
				// gives 1638400.
				currentPiece.setPosition(x << 14, -y << 14);
				setVectorXY(currentPiece.origin, x << 14, -y << 14);
				actorTemplates[kind] = currentPiece;
				actorSlots[kind] = new Actor(actorTemplates[kind]);
			} else {
				if (kind == 25) {
					// A kind-25 record needs three extra bytes: dx and dy, which are added to the
					// origin, and the entities slot. It is not linked into the actor list.
					byte dx = extra[0];
					byte dy = extra[1];
					byte slot = extra[2];
					currentPiece = new Actor(2, null);
					currentPiece.setPosition(x << 14, -y << 14);
					setVectorXY(currentPiece.origin, x + dx << 14, -(y + dy) << 14);
					entities[slot] = currentPiece;
					next++;
					if (next >= keyState) {
						next = -1;
						// With byteIndex back at 0, the next call starts over by reading a count
						// byte.
						byteIndex = 0;
					}
					return next;
				}
				if (kind == 26) {
					// A line segment from the previous point to this one
					if (itemIds != null) {
						currentPiece = new Actor(8, null);
						setVector(currentPiece.origin, itemIds);
						setVectorXY(currentPiece.endPoint, x << 14, -y << 14);
						// Every fourth segment, starting with the first, goes into lines from
						// index 18. The rest fill lines from index 0.
						if (entryCounter++ % 4 == 0) {
							Actor.lines[18 + entryIndexA++] = currentPiece;
						} else {
							Actor.lines[entryIndexB++] = currentPiece;
						}
						setVector(currentPiece.direction, currentPiece.endPoint);
						subtractVector(currentPiece.direction, itemIds);
						normalizeVector(currentPiece.direction);
						setVector(currentPiece.normal, currentPiece.direction);
						rotateQuarter(currentPiece.normal);
					}
					// A set bit 2 in the first extra byte suppresses the marker.
					if ((extra[0] & 2) == 0) {
						currentPiece = new Actor(16, null);
						currentPiece.setPosition(x << 14, -y << 14);
						Actor.markers[anchorX2++] = currentPiece;
					}
					// This point becomes the start of the next segment, unless bit 1 ends the
					// chain.
					itemIds = (extra[0] & 1) != 0 ? null : makeVector(x << 14, -y << 14);
					// A chain's first point with no marker makes no actor.
					if (currentPiece != null)
						currentPiece.id = kind;
					if (++next >= keyState) {
						next = -1;
						byteIndex = 0;
					}
					return next;
				}
			}
			currentPiece.sprite = costModel;
			currentPiece.id = kind;
			// Actors are appended in file order, with currentModel as the head and currentTask as
			// the tail.
			if (currentTask == null) {
				currentModel = currentPiece;
				currentTask = currentModel;
				currentPiece.next = null;
			} else {
				currentTask.next = currentPiece;
				currentPiece.next = null;
				currentTask = currentPiece;
			}
			switch (kind) {
			case 0:
				bottomPanel = currentPiece;
				break;
			case 8:
				menuBackItem = currentPiece;
				break;
			default:
				break;
			}
		}
		next++;
		if (next >= keyState) {
			next = -1;
			byteIndex = 0;
		}
		return next;
	}

	// Hides all actors, then places the ones listed in the level resource again.
	public static void loadLevel(int level) {
		for (Actor c = currentModel; c != null; c = c.next) {
			c.paused = true;
			c.hidden = true;
			c.sprite.hide();
		}
		int pos = 0;
		markLoaded(level);
		loadResources(-1);
		byte[] data = getByteResource(level);
		pos++;
		int count = data[0] & 0xff;
		int xShift = 0;
		// For these two levels, x is raised by 3 before the high byte is merged.
		if (level == 108 || level == 109) {
			xShift = -3;
		}
		int done = 0;
		while (done < count) {
			byte animation = data[pos + count * 1];
			byte kind = data[pos + count * 2];
			int x = ((data[pos + count * 3] & 0xff) - xShift) | (data[pos + count * 4] & 0xff) << 8;
			int y = (data[pos + count * 5] & 0xff) | (data[pos + count * 6] & 0xff) << 8;
			pos++;
			Actor c = currentModel;
			// Every kind listed here must already exist in the actor chain, and the first actor of
			// that kind is reused.
			while (c.id != kind) {
				c = c.next;
			}
			c.hidden = false;
			c.target = null;
			c.phase = 3;
			if (kind != 25 && kind != 26) {
				c.sprite.animation = animation;
				c.sprite.x = x;
				c.sprite.y = y;
				c.sprite.frame = 0;
				c.sprite.tick = 0;
				c.sprite.nextAnimation = -1;
			}
			if (kind >= 0 && kind <= 15) {
				c.setPosition(x << 14, -y << 14);
				setVectorXY(c.origin, x << 14, -y << 14);
				c.paused = false;
			}
			c.reset();
			done++;
		}
	}

	// Whether the actor is an active piece other than the bottom panel.
	public static boolean isPassive(Actor actor) {
		if (actor.state == 1 && !actor.paused && actor != MenuScreen.bottomPanel)
			return true;
		return false;
	}

	// Marks pieces that left the playfield; returns whether the last one found got newly marked
	private static boolean checkOutOfBounds() {
		boolean result = false;
		// Pieces already marked in blockedMask2, or holding a target, are skipped.
		for (int i = 15; i >= 0; --i) {
			if ((blockedMask2 >> i & 1) != 0)
				continue;
			if (actorTemplates[i].target != null)
				continue;
			Actor c = actorTemplates[i];
			// Bounds use the same 14-bit fixed point. 40960 is 2.5 units, and a piece stays while
			// its 2.5-unit reach overlaps x 11..79 and -y 10..149.
			if (c.x + 40960 >= 180224 && c.x - 40960 <= 1294336 && -c.y + 40960 >= 163840 && -c.y - 40960 <= 2441216)
				continue;
			if (i == 0) {
				followingPath = true;
				isWinning = false;
			}
			// Piece 0 is checked last. With bit 0x1000 set it stays unmarked, and the result is
			// false even when other pieces were just marked.
			if (i == 0 && (anchorY2 & 4096) != 0) {
				result = false;
				continue;
			}
			blockedMask2 |= 1 << i;
			flagChanged = true;
			result = true;
		}
		return result;
	}

	// Applies the turn's result flags in anchorY2: restarts, side changes, bonuses and messages
	public static void updateGame() {
		int l = currentIndex;
		// cursorMode counts down once per call, and the board refresh in the 0x2 branch waits
		// until it reaches 0.
		--cursorMode;
		if ((anchorY2 & 1) == 0 && autoTarget && checkOutOfBounds()) {
			// Leaving the playfield sets 0x4000, 0x2 and 0x200, which applies choiceCount at the
			// end.
			anchorY2 |= 0x4202;
			choiceCount = 4390915;
		}
		if ((anchorY2 & 0x4000) != 0 && gameMode == 2) {
			followingPath = true;
			isWinning = false;
			// In mode 2, coords counts consecutive 0x4000 turns per side. The third one queues
			// both choice screens, and any other turn resets the count.
			if (++coords[l] == 3) {
				choiceCount = 4390916;
				choiceRows = 4390922;
				anchorY2 |= 0x608;
			} else if ((anchorY2 & 0x40) == 0) {
				choiceCount = 4390915;
				anchorY2 |= 0x200;
			}
		} else {
			coords[l] = 0;
		}
		if ((anchorY2 & 0x10000) != 0) {
			cameraCapped = false;
		}
		if ((anchorY2 & 8) != 0) {
			iconSprites[itemIds2[currentIndex]].animation = 0;
			iconSprites[itemIds2[currentIndex]].dirty = true;
			iconSprites[itemIds2[1 - currentIndex]].animation = 0;
			iconSprites[itemIds2[1 - currentIndex]].dirty = true;
			if (stage == 5) {
				Widget[] d = (itemIds2[1] != 6 && itemIds2[1] != 3 ? iconSprites : iconSprites);
				d[itemIds2[1 - currentIndex]].animation = 0;
			}
			lastInput = 2;
		}
		if ((anchorY2 & 0x10) != 0) {
			iconSprites[itemIds2[currentIndex]].animation = 0;
			iconSprites[itemIds2[currentIndex]].dirty = true;
			iconSprites[itemIds2[1 - currentIndex]].animation = 0;
			iconSprites[itemIds2[1 - currentIndex]].dirty = true;
			if (stage == 5) {
				Widget[] d = (itemIds2[1] != 5 && itemIds2[1] != 3 && itemIds2[1] != 6 ? iconSprites : iconSprites);
				d[itemIds2[1]].animation = 0;
			} else if (itemIds2[1] == 5) {
				iconSprites[itemIds2[1]].animation = 0;
			}
			lastInput = 3;
		}
		if ((anchorY2 & 0x20) != 0)
			lastInput = 1;
		if ((anchorY2 & 0x1) != 0 || (!active && (anchorY2 & 0x10000) != 0)) {
			active = false;
			if (gameMode == 1)
				canContinue = true;
			followingPath = true;
			isWinning = false;
			isDirty = true;
			// bottomPanel's position is kept on the actor stack across the reload and restored
			// after tickAll. depth must be decremented afterwards to keep the stack balanced.
			int[] l1 = Actor.coordStack[++Actor.stackSize];
			l1[0] = bottomPanel.x;
			l1[1] = bottomPanel.y;
			if (gameMode == 0) {
				startNewGame();
				loadLevel(108);
			} else if (gameMode == 1) {
				startNewGame();
				loadLevel(108);
				loadTileImages();
			} else if (gameMode == 2) {
				loadLevel(109);
			}
			tickAll();
			bottomPanel.setPosition(l1[0], l1[1]);
			bottomPanel.sprite.hide();
			--Actor.stackSize;
		}
		if ((anchorY2 & 0x40) != 0 || (anchorY2 & 0x4000) != 0) {
			if (gameMode == 1)
				canContinue = true;
			followingPath = true;
			isWinning = false;
			if ((anchorY2 & 0x1000) != 0) {
				isLosing = true;
			}
			if ((anchorY2 & 0x40) != 0) {
				isLosing = true;
			}
		}
		if ((anchorY2 & 0x80) != 0) {
			int l1 = 0, l2 = 0;
			if ((anchorY2 & 0x100) != 0) {
				l2 = currentIndex;
				l1 = 1 - currentIndex;
			} else {
				l1 = currentIndex;
				l2 = 1 - currentIndex;
			}
			setSlots(l1, l2);
		}
		if (autoTarget && active && (gameMode == 0 || gameMode == 1)) {
			boolean t0 = true;
			boolean t1 = true;
			for (Actor c = currentModel; c != null; c = c.next) {
				if (c.state == 1 && !c.paused) {
					// blockedMask holds four ints per side, starting at side << 2. A side whose
					// mask matches no active piece is given kind 8 instead.
					if ((blockedMask[(currentIndex << 2) + 0] & (1 << c.id)) != 0) {
						t0 = false;
					}
					if ((blockedMask[((1 - currentIndex) << 2) + 0] & (1 << c.id)) != 0) {
						t1 = false;
					}
				}
			}
			if (t0 && (anchorY2 & 0x8) == 0 && (anchorY2 & 0x10) == 0) {
				enabledItems[currentIndex] = true;
				blockedMask[(currentIndex << 2) + 1] = 1 << 8;
				blockedMask[(currentIndex << 2) + 0] = 1 << 8;
				arrowSprites[currentIndex].frame = 8;
			}
			if (t1 && (anchorY2 & 0x10) == 0 && (anchorY2 & 0x8) == 0) {
				enabledItems[1 - currentIndex] = true;
				blockedMask[((1 - currentIndex) << 2) + 1] = 1 << 8;
				blockedMask[((1 - currentIndex) << 2) + 0] = 1 << 8;
				arrowSprites[1 - currentIndex].frame = 8;
			}
		}
		if ((anchorY2 & 0x2) != 0) {
			comboCount2 = 0;
			if (cursorMode <= 0) {
				iconSprites[itemIds2[currentIndex]].animation = 0;
				iconSprites[itemIds2[currentIndex]].dirty = true;
				arrowButtons[currentIndex].hide();
				nextItem();
				iconSprites[itemIds2[currentIndex]].animation = 0;
				iconSprites[itemIds2[currentIndex]].dirty = true;
				arrowButtons[currentIndex].show();
				// In mode 1 with autoTarget and 0x40000 set, the next refresh waits one extra
				// call.
				cursorMode = (byte) ((gameMode == 1) && autoTarget && (anchorY2 & 0x40000) != 0 ? 2 : 1);
			}
		} else {
			++comboCount2;
			lastSide = currentIndex;
			if (cursorMode <= 0) {
				cursorMode = 1;
			}
		}
		autoTarget = (anchorY2 & 0x800) == 0;
		if ((anchorY2 & 0x20000) != 0 && gameMode == 2) {
			endRequested = true;
			byte l1 = excludedKind;
			excludedKind = 15;
			// Walks the actors after bottomPanel up to the first kind above 15 and keeps the
			// lowest visible kind. Pieces must come first in the chain.
			for (Actor c = bottomPanel; c.next != null; c = c.next) {
				if (c.next.id > 15) {
					break;
				}
				if (c.next.id <= excludedKind && !c.next.hidden) {
					excludedKind = (byte) c.next.id;
				}
			}
			arrowSprites[currentIndex].frame = (short) excludedKind;
			arrowSprites[1 - currentIndex].frame = (short) excludedKind;
			if (active) {
				// The masks are only rewritten when the lowest kind changed, or when it is 1.
				if (l1 != excludedKind || excludedKind == 1) {
					arrowSprites[0].phaseLocked = false;
					arrowSprites[currentIndex].show();
					arrowSprites[1 - currentIndex].show();
					arrowSprites[currentIndex].dirty = true;
					arrowSprites[1 - currentIndex].dirty = true;
					blockedMask[(currentIndex << 2) + 1] = 1 << excludedKind;
					blockedMask[((1 - currentIndex) << 2) + 1] = 1 << excludedKind;
				}
			} else if (l1 != excludedKind || excludedKind == 1) {
				blockedMask[(currentIndex << 2) + 1] = 1 << excludedKind;
				blockedMask[((1 - currentIndex) << 2) + 1] = 1 << excludedKind;
			}
		}
		if (gridOffsets[l] == -1 && (gameMode == 2 || (anchorY2 & 0x2000) != 0) && (anchorY2 & 0x2) == 0 && hitCount2 > 0 && active && (anchorY2 & 0x10) == 0 && difficulty2 != 3 && difficulty2 != 56) {
			int l1 = 0;
			bonusType = -1;
			int l2 = 0;
			// The lines of an earlier turn's bonuses are cleared first.
			for (int i = 0; i < captions.length; i++) {
				captions[i] = null;
			}
			if (hitCount2 > 1) {
				// For example, hitCount2 = 3 adds 2 to the count and 1000 to the score in column
				// 3.
				bonusTable[0][3] += hitCount2 - 1;
				bonusTable[1][3] += 500 * (hitCount2 - 1);
				l1 += hitCount2 - 1;
				// captions needs room for up to four lines, one per bonus.
				captions[l2] = getString(4390936) + " X" + hitCount2;
				l2++;
				showSummary = true;
			}
			if (comboCount2 > 1) {
				// A combo of exactly 2 adds 2 and 200, and each longer combo adds 1 and 100.
				if (comboCount2 == 2) {
					bonusTable[0][2] += 2;
					bonusTable[1][2] += 200;
				} else {
					bonusTable[0][2]++;
					bonusTable[1][2] += 100;
				}
				l1 += comboCount2 - 1;
				captions[l2] = getString(4390935) + " x" + comboCount2;
				l2++;
				showSummary = true;
			}
			if (bitsA) {
				bonusTable[0][0]++;
				bonusTable[1][0] += 100;
				l1++;
				captions[l2] = getString(4390933) + "!";
				l2++;
				showSummary = true;
			}
			if (bitsB) {
				bonusTable[0][1]++;
				bonusTable[1][1] += 200;
				l1 += 2;
				captions[l2] = getString(4390934) + "!";
				showSummary = true;
			}
			// Any nonzero l1 selects bonus type 0.
			switch (l1) {
				case 0: {
					break;
				}
				default: {
					bonusType = 0;
					break;
				}
			}
			if (bonusType != -1) {
				showSummary = true;
				bonusSlot = 0;
				isItemEnabled = false;
			}
		}
		advanceChapter();
		if ((anchorY2 & 0x8000) != 0 || (anchorY2 & 0x1) != 0 || (!active && (anchorY2 & 0x40000) != 0)) {
			active = false;
			if (gameMode == 1)
				canContinue = true;
			followingPath = true;
			isWinning = false;
		} else {
			if (!active && autoTarget && gameMode == 2) {
				awaitingRetry = true;
			}
			if (!active && autoTarget && gameMode == 1) {
				firstMove = true;
			}
			active = true;
			if (gameMode == 0 || gameMode == 2) {
				canContinue = false;
			}
			if (isTouching && gameMode == 2) {
				isTouching = false;
				awaitingRetry = false;
				isBlocked = ((anchorY2 & 0x40) == 0);
			}
		}
		if ((anchorY2 & 0x200) != 0) {
			// Choice screens are applied last, after active and canContinue are settled.
			showPrompt(choiceCount, 0);
		}
		if ((anchorY2 & 0x400) != 0) {
			showPrompt(choiceRows, 0);
		}
	}

	public static void resumeGame() {
		if (gameMode == 1 && cameraCapped) {
			if (cursorMode == 2) {
				--cursorMode;
			}
			// 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and 0x2 for updateGame to act on.
			anchorY2 |= 0x50242;
			choiceCount = 4390915;
		}
	}

	private static void initScaleTable() {
		int l = 0;
		byte[] tile = getByteResource(81);
		menuIndices = new int[7 * 14];
		for (int l1 = 0; l1 < 7; ++l1) {
			for (int l2 = 0; l2 < 14; ++l2) {
				if (l2 <= 6) {
					// Entries 0-6 and 11 are percentages turned into fixed point: 150 gives (150
					// << 14) / 100 = 24576, which is 1.5. The shift happens first, so stored
					// values must stay below 131072.
					menuIndices[l1 * 14 + l2] = readInt(tile, l) << 14;
					menuIndices[l1 * 14 + l2] /= 100;
					l += 4;
				} else if (l2 == 11) {
					menuIndices[l1 * 14 + l2] = readInt(tile, l) << 14;
					menuIndices[l1 * 14 + l2] /= 100;
					l += 4;
				} else if (l2 <= 10) {
					menuIndices[l1 * 14 + l2] = readInt(tile, l) << 14;
					l += 4;
				} else {
					menuIndices[l1 * 14 + l2] = tile[l++] & 0xff;
				}
			}
		}
		initSearch();
	}

	// Fills the next dataTable row with the actor, two points and extra data; returns the row index
	public static int addFrame(Actor actor, int[] start, int[] end, int[] points, Object[] extra) {
		Object[] entry = dataTable[budget];
		entry[0] = actor;
		// The row's point arrays are reused across calls, and a null point is stored as (0, 0).
		if (entry[1] == null) {
			entry[1] = new int[2];
		}
		if (start != null) {
			setVector((int[]) entry[1], start);
		} else {
			setVectorXY((int[]) entry[1], 0, 0);
		}
		if (entry[2] == null) {
			entry[2] = new int[2];
		}
		if (end != null) {
			setVector((int[]) entry[2], end);
		} else {
			setVectorXY((int[]) entry[2], 0, 0);
		}
		entry[4] = points;
		entry[3] = extra;
		// The caller must keep budget below dataTable.length.
		return budget++;
	}

	private static int addIndex(int value) {
		// Entries are three ints wide, and only the first is written here.
		indexStack[failures * 3 + 0] = value;
		return failures++;
	}

    /**
     * Returns a frame's path quality and caches {quality, summed length, factor, ...} in slot 4. A
     * quality of zero means the path is rejected.
     */
    private static int mixVoice(Object[] dst) {
        if (dst[4] != null) {
            return ((int[])dst[4])[0];
        }
        int[] cached = new int[4];
        dst[4] = cached;
        Object[] cur = (Object[])dst[3];
        // Slot 4 is filled before recursing, so a frame reached again through its own chain reads
        // the still-zero quality and the recursion ends. It also ends at any frame whose slot 4
        // was already filled.
        cached[0] = mixVoice(cur);
        if (cached[0] == 0) {
            cached[0] = 0;
            return 0;
        }
        int[] curCached = (int[])cur[4];
        int[] dstVecCopy = copyVector((int[])dst[2]);
        Actor prevOwner = (Actor)cur[0];
        int[] prevVec = copyVector((int[])cur[2]);
        cached[1] = vectorLength(dstVecCopy);
        cached[2] = curCached[2];
        normalizeVector(dstVecCopy);
        normalizeVector(prevVec);
        int dot = SCORE_FULL;

        if (prevOwner.kind == LICENSE_DROP) {
            long numer = ((long)curCached[2]) << 28;
            // Dividing by 8192 (0.5 in 14-bit fixed point) doubles the factor, e.g. 0x666 (1638)
            // becomes 3276.
            cached[2] = (int)((numer / 8192L) >> 14);
        } else if (prevOwner.kind == LICENSE_WALK) {
            if (prevVec[0] != 0 || prevVec[1] != 0) {
                // The dot of two unit vectors is the cosine of the turn. A turn of 90 degrees or
                // more gives 0 or less and rejects the path.
                dot = dotVector(dstVecCopy, prevVec);
            }
            if (dot <= 0) {
                cached[0] = 0;
                return 0;
            }
            // The factor is divided by the cosine and the quality multiplied by it. At dot 8192
            // (60 degrees) the factor doubles and the quality halves.
            cached[2] = (int)((((long)cached[2]) << 28) / dot >> 14);
            long denom = curCached[0];
            long prod = (long)dot;
            cached[0] = (int)((denom * prod) >> 14);
        }
        cached[2] = Actor.scaleFixed(cached[2], cached[1]);
        cached[1] = cached[1] + curCached[1];
        // 0x8000 is 2.0 in fixed point. Above it the quality is zeroed, but the length and factor
        // stay cached.
        if (cached[2] > 0x8000) {
            cached[0] = 0;
        }
        dst[4] = cached;
        return cached[0];
    }

    private static int scoreNode(int off) {
        // indexStack holds one triple per scored candidate: frame index, quality, multiplier.
        int nodeOff = off * 3 + 0;
        Object[] leaf = dataTable[indexStack[nodeOff]];
        Object[] source = (Object[])leaf[3];
        Actor prev = (Actor)source[0];
        indexStack[nodeOff+1] = mixVoice(leaf);
        if (indexStack[nodeOff+1] == 0) {
            indexStack[nodeOff+2] = 0;
            return 0;
        }
        int threshold = menuIndices[itemIds2[currentIndex]*14+6];
        if (indexStack[nodeOff+1] < threshold) {
            indexStack[nodeOff+2] = 0;
            return 0;
        }
        int lengthSum = 0;
        int count = -1;
        boolean flag = false;
        Object[] cursor = dataTable[indexStack[nodeOff]];
        animFrame2 = 0;
        // Walks from the leaf back to the root through slot 3. count ends at the number of frames
        // minus one.
        for (; cursor != null; cursor = (Object[])cursor[3]) {
            Actor cur = (Actor)cursor[0];
            lengthSum += vectorLength((int[])cursor[2]);
            count++;
            if (cur.kind == LICENSE_DROP) {
                flag = true;
            }

            if (prev != null && cur != null) {
                if (cur.kind != LICENSE_WALK) {
                    addCollisionEntry(prev, cur);
                    cur = prev;
                } else {
                    addCollisionEntry(cur, prev);
                }
            }
            prev = cur;
        }

        buildSequence();
        indexStack[nodeOff+2] = SCORE_FULL;
        // Bit 0x8 quadruples the multiplier and skips every other flag rule. Otherwise the bit
        // tests below halve or quarter it, and 0x10 without 0x20 rejects the path.
        if ((anchorY2 & 0x8) != 0) {
            indexStack[nodeOff+2] <<= 2;
        } else {
            if ((anchorY2 & 0x40) != 0) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x2000) == 0 && gameMode != 2
                || (anchorY2 & 0x2000) == 0 && (anchorY2 & 0x20000) == 0 && gameMode == 2) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x40000) != 0 || (anchorY2 & 0x4000) != 0) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x2) != 0) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x20) != 0) {
                indexStack[nodeOff+2] >>= 2;
            } else if ((anchorY2 & 0x10) != 0) {
                indexStack[nodeOff+2] = 0;
                return 0;
            }
        }

        if (flag) {
            indexStack[nodeOff+1] = (int)((8192L * (long)(indexStack[nodeOff+1])) >> 14);
        }
        // Longer paths and paths with more segments score lower
        if (lengthSum > 0) {
            // (lengthSum<<28)/20971520>>14 is lengthSum/1280. A lengthSum of 10485760 halves the
            // quality, and 20971520 brings it to zero.
            indexStack[nodeOff+1] = (int)((long)indexStack[nodeOff+1] * (SCORE_FULL - (int)(((long)lengthSum << 28) / 20971520L >> 14)) >> 14);
        }
        if (count > 1) {
            // 2^42/((count-1)<<14)>>14 equals SCORE_FULL/(count-1), so three frames halve the
            // quality and four leave a third. The count>1 test keeps the divisor nonzero.
            indexStack[nodeOff+1] = (int)((long)indexStack[nodeOff+1] * (int)(4398046511104L / (count - 1 << 14) >> 14) >> 14);
        }

        int score = indexStack[nodeOff+1];
        // Runs once, for i=2: the score is quality times multiplier in fixed point.
        for (int i = 2; i < 3; i++) {
            score = (int)((long)score * indexStack[nodeOff+i] >> 14);
        }
        return score;
    }

    public static void finishMove(int off) {
        Object[] entry = dataTable[indexStack[off*3+0]];
        int[] bestVec = (int[])entry[4];
        Actor owner;
        if (followingPath) {
            Object[] back = (Object[])entry[3];
            if (back != null) {
                owner = (Actor)back[0];
                setVectorXY(cameraTable, owner.x-bottomPanel.x, owner.y-bottomPanel.y);
            } else {
                setVector(cameraTable, (int[])entry[2]);
            }
        } else {
            setVector(cameraTable, (int[])entry[2]);
        }
        int rotation = menuIndices[itemIds2[currentIndex]*14+11];
        if (rotation != 0) {
            // The mask keeps the random value non-negative. For positive r the result lands in
            // -(r-2)..r, e.g. r=5 gives -3..5.
            rotation = rotation - ((rng.nextInt()&0xFFFFFF) % ((rotation<<1)-1));
            rotateVector(cameraTable, rotation);
        }
        animFrame = jitter(bestVec[2]);
        setVectorXY(animOffsets, 0, 0);
        dirty = false;
    }

    private static boolean canReach(Actor ent) {
        int s;
        ent.probe.busy = 1;
        // Vertical moves longer than 27<<16 are swept as two halves. The second half is swept from
        // the midpoint only if the first passed, and the probe and delta are put back after.
        if (Math.abs(ent.probe.delta[1]) > 27*(1<<16)) {
            setVectorXY(ent.probe.delta, ent.probe.delta[0]>>1, ent.probe.delta[1]>>1);
            s = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
            if (s >= 1016) {
                ent.probe.setPosition(ent.probe.x+ent.probe.delta[0], ent.probe.y+ent.probe.delta[1]);
                s = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
                ent.probe.setPosition(ent.x, ent.y);
            }
            setVectorXY(ent.probe.delta, ent.probe.delta[0]<<1, ent.probe.delta[1]<<1);
        } else {
            s = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
        }
        ent.probe.busy = 0;
        // A sweep result of 1016 or more out of 1024 counts as reachable.
        if (s >= 1016) {
            return true;
        }
        return false;
    }

    private static void searchPaths(Actor ent, Object[] ret) {
        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;

        int[] vec = (int[])ret[1];
        if (vec[0] < REGION_LEFT
            || vec[0] > REGION_RIGHT
            || vec[1] < REGION_TOP
            || vec[1] > REGION_BOTTOM) {
            return;
        }

        int[] alt = new int[2];

        for (int i = 0; i < 4; i++) {
            if (budget >= OPT_SEARCH_BUDGET_MAX) {
                ent.probe.delta[0] = 0;
                ent.probe.delta[1] = 0;
                return;
            }
            ent.probe.setPosition(ent.x, ent.y);

            // Bank point on one border of the region (left, bottom, right, top)
            switch (i) {
                case 0: {
                    int dy = vec[1]-ent.probe.y;
                    int dx = REGION_LEFT-ent.probe.x;
                    // span is the x distance from the probe to the target mirrored across the left
                    // edge. alt is where a straight line to that mirror crosses the edge, the bank
                    // point for one bounce.
                    int span = dx+REGION_LEFT-vec[0];
                    alt[0] = REGION_LEFT;
                    alt[1] = ent.probe.y+(int)((long)dy*(int)(((long)dx<<28)/span>>14)>>14);
                    break;
                }
                case 1: {
                    int dx = vec[0]-ent.probe.x;
                    int dy = REGION_BOTTOM-ent.probe.y;
                    int span = dy+REGION_BOTTOM-vec[1];
                    alt[0] = ent.probe.x+(int)((long)dx*(int)(((long)dy<<28)/span>>14)>>14);
                    alt[1] = REGION_BOTTOM;
                    break;
                }
                case 2: {
                    int dy = vec[1]-ent.probe.y;
                    int dx = REGION_RIGHT-ent.probe.x;
                    int span = dx+REGION_RIGHT-vec[0];
                    alt[0] = REGION_RIGHT;
                    alt[1] = ent.probe.y+(int)((long)dy*(int)(((long)dx<<28)/span>>14)>>14);
                    break;
                }
                case 3: {
                    int dx = vec[0]-ent.probe.x;
                    int dy = REGION_TOP-ent.probe.y;
                    int span = dy+(REGION_TOP-vec[1]);
                    alt[0] = ent.probe.x+(int)((long)dx*(int)(((long)dy<<28)/span>>14)>>14);
                    alt[1] = REGION_TOP;
                    break;
                }
            }

            // Side-edge bank points are kept only for y between -73 and -17 or between -149 and
            // -86, in units of 1<<14. The region spans -146.5 to -12.5.
            if ((i == 0 || i == 2) && (alt[1] > -17*(1<<14) || alt[1] < -73*(1<<14) && alt[1] > -86*(1<<14) || alt[1] < -149*(1<<14))) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            // Top and bottom bank points need x between 11 and 79 units of 1<<14. The region spans
            // 13.5 to 76.5.
            if ((i == 1 || i == 3) && (alt[0] < 11*(1<<14) || alt[0] > 79*(1<<14))) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            if (alt[0] < REGION_LEFT || alt[0] > REGION_RIGHT || alt[1] < REGION_TOP || alt[1] > REGION_BOTTOM) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            setVectorXY(ent.probe.delta, alt[0]-ent.probe.x, alt[1]-ent.probe.y);
            if (alt[0] > REGION_LEFT-40960 && alt[0] < REGION_RIGHT+40960 && alt[1] > REGION_TOP-40960 && alt[1] < REGION_BOTTOM+40960 && canReach(ent)) {
                ent.probe.setPosition(alt[0], alt[1]);
                setVectorXY(ent.probe.delta, vec[0]-alt[0], vec[1]-alt[1]);
                if (canReach(ent)) {
                    // canReach may have moved the probe back to the actor when it split the sweep,
                    // so the probe and delta are set again before the bank frame is added.
                    ent.probe.setPosition(alt[0], alt[1]);
                    setVectorXY(ent.probe.delta, vec[0]-alt[0], vec[1]-alt[1]);
                    // The chain becomes actor frame, then bank frame, then ret, which is the order
                    // scoreNode walks.
                    int pathId = addFrame(Actor.sentinel, alt, ent.probe.delta, null, ret);

                    ent.probe.setPosition(ent.x, ent.y);
                    setVectorXY(ent.probe.delta, alt[0]-ent.probe.x, alt[1]-ent.probe.y);
                    pathId = addFrame(ent, null, ent.probe.delta, null, dataTable[pathId]);

                    // Scored here only for bottomPanel while failures is under the cap. Other
                    // paths are kept only if a point 2*40960 back from the actor, against the
                    // move, is still inside the region.
                    if (ent == bottomPanel && failures < MAX_SEARCH_RESULTS) {
                        int idx = addIndex(pathId);
                        int score = scoreNode(idx);
                        if (score != 0) {
                            if (bestQuality < score) {
                                bestQuality = score;
                                bestTarget = idx;
                            }
                            continue;
                        }
                        failures--;
                    } else {
                        int[] sub = (int[])dataTable[pathId][1];
                        setVectorXY(ent.probe.delta, (alt[0])-ent.probe.x, alt[1]-ent.probe.y);
                        ent.probe.x = ent.x;
                        ent.probe.y = ent.y;

                        setVector(sub, ent.probe.delta);
                        normalizeVector(sub);
                        scaleVector(sub, -2*40960);
                        setVectorXY(sub, ent.probe.x+sub[0], ent.probe.y+sub[1]);
                        if (sub[0] >= REGION_LEFT && sub[0] <= REGION_RIGHT && sub[1] >= REGION_TOP && sub[1] <= REGION_BOTTOM) {
                            continue;
                        }
                    }
                    // Reached when the path was dropped (zero score or no room behind). Lowers
                    // budget by the two frames this path added.
                    budget-=2;
                }
            }
        }

        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        setVectorXY(ent.probe.delta, 0, 0);
    }

    private static void tryPath(Actor ent, Object[] ret) {
        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;

        int[] vec = (int[])ret[1];
        setVectorXY(ent.probe.delta, vec[0]-ent.probe.x, vec[1]-ent.probe.y);
        if (canReach(ent)) {
            int[] sub;

            int pathId = addFrame(ent, null, ent.probe.delta, null, ret);
            if (ent == bottomPanel) {
                int idx = addIndex(pathId);
                int score = scoreNode(idx);
                if (score != 0) {
                    if (bestQuality < score) {
                        bestQuality = score;
                        bestTarget = idx;
                    }
                } else {
                    failures--;
                    budget--;
                }
            } else {
                sub = (int[])dataTable[pathId][1];
                sub[0] = ent.probe.delta[0];
                sub[1] = ent.probe.delta[1];
                normalizeVector(sub);
                scaleVector(sub, -2*40960);
                sub[0] = ent.probe.x+sub[0];
                sub[1] = ent.probe.y+sub[1];
                if (sub[0] < REGION_LEFT || sub[0] > REGION_RIGHT || sub[1] < REGION_TOP || sub[1] > REGION_BOTTOM) {
                    // One frame was added, so budget drops by one when the path is dropped.
                    budget--;
                }
            }
        }
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;
    }

    /**
     * Example: raw 8192, bias 16384, field 5 of 4096 and a random 512 give 8192 + 2048 = 10240.
     */
    public static int jitter(int rawDamage) {
        int type = itemIds2[currentIndex];
        int bias = menuIndices[type*14+2];
        long boostedDamage = (long)rawDamage * bias;
        int damage = (int)(boostedDamage >> 14);
        long biasedScale = (long)menuIndices[type*14+5];
        // (rand & 0x3FF) << 4 gives 0..16368, a fraction in [0,1) that scales field 5 of the item
        // row.
        long variance = ((rng.nextInt() & 0x3FF) << 14) >> 10;
        long difficultyScaledVariance = variance * biasedScale;
        damage += (int)(difficultyScaledVariance >> 14);
        // A negative result is raised to 0x331 (817, about 0.05), not to zero. The cap is 1.0.
        if (damage < 0) {
            damage = 0x331;
        } else if (damage > 0x4000) {
            damage = 0x4000;
        }
        return damage;
    }

    // Seeds the first search range with one frame for every actor
    public static void initSearch() {
        int activeType = 0;
        int[] origin = {SCORE_FULL, 0, 0x666, SCORE_FULL};
        budget = SEARCH_BUDGET_RESET;
        for (Actor actor = Actor.rootActor; actor != null; actor = actor.next) {
            // activeType ends as the last frame index, so range 0 covers every seeded frame. With
            // no actors it stays 0.
            int threatRange = addFrame(actor, actor.origin, null, origin, null);
            activeType=threatRange;
        }

        ranges[0][0] = 0;
        ranges[0][1] = activeType;
    }

    // Seeds the first search range with frames at and around the actor in the given slot
    public static void searchAround(int candidate) {
        int activeType = 0;
        int[] origin = {SCORE_FULL, 0, 0x666, SCORE_FULL};
        budget = SEARCH_BUDGET_RESET;
        for (activeTarget = currentModel; activeTarget != null; activeTarget = activeTarget.next) {
            if (activeTarget.id != candidate) continue;

            int[] exclusionBorder = makeVector(activeTarget.x, activeTarget.y);
            // Five frames are added: one at the actor's spot and one 40960 away on each side along
            // both axes.
            addFrame(activeTarget, exclusionBorder, null, origin, null);

            exclusionBorder[0] = activeTarget.x+40960;
            exclusionBorder[1] = activeTarget.y;
            addFrame(activeTarget, exclusionBorder, null, origin, null);
            exclusionBorder[0] = activeTarget.x-40960;
            exclusionBorder[1] = activeTarget.y;
            addFrame(activeTarget, exclusionBorder, null, origin, null);
            exclusionBorder[0] = activeTarget.x;
            exclusionBorder[1] = activeTarget.y+40960;
            addFrame(activeTarget, exclusionBorder, null, origin, null);
            exclusionBorder[0] = activeTarget.x;
            exclusionBorder[1] = activeTarget.y-40960;
            activeType = addFrame(activeTarget, exclusionBorder, null, origin, null);
            break;
        }

        ranges[0][0] = 0;
        ranges[0][1] = activeType;
    }

    public static void processRange(int idx, boolean isPath) {
        // Start 0 marks an empty range. rowCount advances even then, so the stages move on.
        if (ranges[idx][0] != 0) {
            for (int i = ranges[idx][0]; i <= ranges[idx][1] && budget < SEARCH_BUDGET_MAX && failures < MAX_SEARCH_RESULTS; i++) {
                Object[] obj = dataTable[i];
                Actor owner = (Actor)obj[0];
                // Skip entries whose owner slot is not enabled in the mask
                if (owner.kind == LICENSE_WALK && (blockedMask[(currentIndex<<2)+1]&(1<<owner.id)) == 0) continue;
                owner = (Actor)obj[0];
                // Bank-point frames are owned by the sentinel and are not searched from.
                if (owner != Actor.sentinel)
                    if (isPath) {
                        searchPaths(bottomPanel, obj);
                    } else {
                        tryPath(bottomPanel, obj);
                    }
            }
        }
        rowCount++;
        colCount2 = 0;
    }

    private static void enqueueRange(int cur, int pre, boolean isPath) {
        if (colCount2 == 0) {
            // A range opens at the current budget, which is where its first frame goes.
            ranges[cur][0] = budget;
        }
        int idx = colCount2+ranges[pre][0];
        if (ranges[pre][0] != 0 || pre == 0) {
            Object[] obj = dataTable[idx];
            Actor actor = currentModel;
            int controlledSlot = 1;

            while (true) {
                activeTarget = actor;
                if (activeTarget == null) {
                    break;
                }
                // Shifted before use, so the first actor in the list owns bit 2 of height2.
                controlledSlot <<= 1;
                int targetPlayer = activeTarget.id;
                // forceSearch passes the lock, mark and owner tests, but the mode checks below
                // still apply. When pre is 0, slot-0 actors are left out.
                if ((((!activeTarget.hidden && (controlledSlot & height2) == 0) && activeTarget != obj[0]) && (pre != 0 || targetPlayer != 0)) || forceSearch) {
                    Actor owner;
                    switch (gameMode) {
                        case 0:
                        case 1:
                            owner = (Actor)obj[0];
                            if (owner.kind == LICENSE_WALK) {
                                int controlled = owner.id;
                                if (targetPlayer == 0 && (blockedMask[(currentIndex<<2)+1]&(1<<controlled)) != 0) {
                                    height2 |= controlledSlot;
                                    actor = activeTarget.next;
                                    continue;
                                }
                            }

                            if (pre == 0 && (blockedMask[(currentIndex<<2)+0]&(1<<targetPlayer)) == 0) {
                                height2 |= controlledSlot;
                                actor = activeTarget.next;
                                continue;
                            }

                            break;

                        case 2:
                            owner = (Actor)obj[0];
                            if (owner.kind == LICENSE_WALK) {
                                int controlled = owner.id;
                                if (targetPlayer == 0 && controlled != excludedKind) {
                                    actor = activeTarget.next;
                                    continue;
                                }
                            }
                            break;
                    }

                    // Stops the actor loop only. The range bookkeeping below still runs.
                    if (budget >= SEARCH_BUDGET_MAX || failures >= MAX_SEARCH_RESULTS) break;
                    if (isPath) {
                        searchPaths(activeTarget, obj);
                    } else {
                        tryPath(activeTarget, obj);
                    }
                }

                actor = activeTarget.next;
            }
        }

        // The range closes after the last source entry. If no frame was added, its bounds become
        // 0,0, the empty marker processRange tests.
        if (idx >= ranges[pre][1]) {
            if (ranges[cur][0] == budget) {
                ranges[cur][0] = 0;
                ranges[cur][1] = 0;
            } else {
                ranges[cur][1] = budget-1;
            }
            rowCount++;
            colCount2 = 0;
            height2 = 0;
        } else {
            colCount2++;
        }
    }

    // Runs search stages until the given amount of stage work has been done
    public static void runStages(int budget) {
        int total = 0;
        while (total < budget) {
            int cur = 0;
            switch (rowCount) {
                case 0:
                    enqueueRange(1, 0, false);
                    cur++;
                    break;
                case 1:
                    processRange(1, false);
                    cur++;
                    break;
                case 2:
                    if (hasTargets) {
                        processRange(1, true);
                        cur++;
                    }
                    break;
                case 3:
                    if (hasTargets) {
                        enqueueRange(2, 0, true);
                        cur++;
                    }
                    break;
                case 4:
                    if (hasTargets) {
                        processRange(2, false);
                        cur++;
                    }
                    break;
                case 5:
                    if (blinking) {
                        enqueueRange(3, 1, false);
                        cur++;
                    }
                    break;
                case 6:
                    if (blinking) {
                        processRange(3, false);
                        cur++;
                    }
                    break;
                case 7:
                    if (blinking && hasTargets) {
                        processRange(3, true);
                        cur++;
                    }
                    break;
                case 8:
                    if (blinking && hasTargets) {
                        enqueueRange(4, 1, true);
                        cur++;
                    }
                    break;
                case 9:
                    if (blinking && hasTargets) {
                        processRange(4, false);
                        cur++;
                    }
                    break;
            }
            total += cur;
            // Past the last stage, 9, the call ends and the stage counter moves on.
            if (rowCount > 9) {
                total = budget;
                rowCount++;
            }
            // A stage whose flags are off is passed over without counting as work.
            if (cur == 0) {
                rowCount++;
            }
        }
    }

    public static void advancePath() {
        Actor tmpActor;
        Object[] obj;
        if (ranges[1][0] != 0) {
            if (gameMode == 2) {
                int idx = ranges[1][0]+levelIndex;
                obj = dataTable[idx];
                tmpActor = (Actor)obj[0];
                // levelIndex -1 marks the walk over range 1 as done.
                if (idx > ranges[1][1]) {
                    levelIndex = -1;
                }
                if (tmpActor == null || tmpActor.id != excludedKind || levelIndex == -1) {
                    return;
                }
            } else {
                int idx = ranges[1][0]+levelIndex;
                if (idx > ranges[1][1]) {
                    levelIndex = -1;
                    return;
                }
                obj = dataTable[idx];
                tmpActor = (Actor)obj[0];
            }

            int[] vec = copyVector((int[])obj[2]);
            normalizeVector(vec);
            // Steps of 4*40960 against the frame's direction.
            scaleVector(vec, -40960*4);
            bottomPanel.setPosition(tmpActor.x, tmpActor.y);
            while (vec != null) {
                if (levelIndex == -1) {
                    break;
                }
                bottomPanel.x = bottomPanel.x+vec[0];
                bottomPanel.y = bottomPanel.y+vec[1];
                // The negated comparisons stop the walk on or beyond any edge. The next frame of
                // range 1 is then tried.
                if (-bottomPanel.y <= -REGION_BOTTOM || -bottomPanel.y >= -REGION_TOP || bottomPanel.x <= REGION_LEFT || bottomPanel.x >= REGION_RIGHT) {
                    levelIndex++;
                    vec = null;
                    advancePath();
                }
                if (!Actor.stepActor(bottomPanel)) {
                    break;
                }
            }
        } else {
            levelIndex = -1;
        }
    }

    /**
     * Fills the 25 background dots. Java's % keeps the sign of nextInt(), so starting rows fall in
     * about -126..126 and columns in about -158..158; drawParticles wraps them onto the screen on
     * the first frame. Example: a remainder of -50 gives a row of -50*128/100 = -64.
     */
    private static void initParticles() {
        cellRows = new int[25];
        cellCols = new int[25];
        speeds = new int[25];
        keyBuffer = new byte[25];
        random = new Random();
        for (int i = 0; i < 25; i++) {
            cellRows[i] = (random.nextInt() % 100 * 128) / 100;
            cellCols[i] = (random.nextInt() % 100 * 160) / 100;
            // abs of a remainder in -4..4 gives a speed of 4..8 pixels per frame.
            speeds[i] = 8 - Math.abs(random.nextInt() % 5);
            // The remainder is -1, 0 or 1, and any nonzero value draws a 2x2 dot instead of 1x1.
            keyBuffer[i] = (byte) (random.nextInt() % 2);
        }
    }

    /**
     * Does nothing unless bgmFlag is set, and allocates the dots on the first call. Each dot's
     * first coordinate is drawn as x across 128 pixels and its second as y down 160.
     */
    public static void drawParticles(Graphics graphics) {
        if (!bgmFlag) {
            return;
        }
        if (cellRows == null) {
            initParticles();
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0x00ffffff);
        int delta1 = 0;
        int delta2 = 0;
        // sign restarts at 1 on every call, so even-indexed dots always move +1 and odd-indexed
        // dots -1 in x each frame.
        int sign = 1;
        for (int i = 0; i < 25; i++) {
            cellRows[i] += sign;
            sign = -sign;
            cellCols[i] += speeds[i];
            int row = cellRows[i];
            int col = cellCols[i];
            // wrap around the 128x160 screen
            if (row < 0) {
                row += 128;
            }
            if (row >= 128) {
                row -= 128;
            }
            if (col < 0) {
                col += 160;
            }
            if (col >= 160) {
                col -= 160;
            }
            cellRows[i] = row;
            cellCols[i] = col;
            if (keyBuffer[i] != 0) {
                graphics.fillRect(row, col, 2, 2);
            } else {
                graphics.fillRect(row, col, 1, 1);
            }
        }
    }

    /**
     * Builds or refreshes the widget for one resource id. Most cases reuse an existing widget and
     * only reapply setup. Cases 16, 27, 61, 77 and 83 always allocate new objects.
     */
    private static void initStage(int id) {
        int x;
        int y;
        byte flag;
        int width;
        switch (id) {
        case 16:
            lifePanel = new Widget();
            lifePanel.widgetId = 16;
            lifePanel.mode = 1;
            lifePanel.dirty = true;
            break;
        case 24:
            if (bgSprite == null) {
                bgSprite = new Actor(512, new Widget());
            }
            bgSprite.id = 24;
            bgSprite.sprite.setup(24, 0, 0, -99, 0, 0, 3, 1, false);
            break;
        case 27:
            arrowButtons = new Widget[2];
            for (int i = 0; i < 2; i++) {
                arrowButtons[i] = new Widget();
                arrowButtons[i].setup(27, 0, 0, 0, 0, 0, 1, 1, false);
            }
            break;
        case 35:
            ensureImagesLoaded();
            setTextMetrics(-1, 3, 8, 13);
            break;
        case 41:
            if (cursorButton == null) {
                cursorButton = new Widget();
            }
            cursorButton.setup(41, 0, 0, -99, -99, -99, 5, 2, true);
            break;
        case 43:
            if (hudLeft == null) {
                hudLeft = new Widget();
            }
            hudLeft.setup(43, 0, 45, 0, -99, -99, -99, 2, true);
            break;
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
            // Ids 46..52 map to iconSprites slots 0..6.
            initBlock(id - 46);
            break;
        case 55:
            if (bottomBar == null) {
                bottomBar = new Widget();
            }
            bottomBar.visible = false;
            bottomBar.setup(55, 14, 60, 0, -99, -99, 0, 2, false);
            break;
        case 58:
            // kindTable holds 9-byte records per id: an int at +0, an int at +4 and a flag byte at
            // +8. For id 58 that is offsets 522, 526 and 530.
            x = readInt(kindTable, 526);
            y = readInt(kindTable, 522);
            flag = kindTable[530];
            if (cancelPanel == null) {
                cancelPanel = new Widget(y, x, -1, 0, false, flag);
            }
            cancelPanel.setFrame(0);
            cancelPanel.mode = 2;
            cancelPanel.margin = 2;
            if (confirmPanel == null) {
                confirmPanel = new Widget(y, x, -1, 0, false, flag);
            }
            confirmPanel.setFrame(1);
            confirmPanel.mode = 2;
            confirmPanel.margin = 2;
            if (choicePanel == null) {
                choicePanel = new Widget(y, x, -1, 0, false, flag);
            }
            choicePanel.setFrame(1);
            choicePanel.mode = 2;
            choicePanel.margin = 2;
            break;
        case 59:
            x = readInt(kindTable, 535);
            y = readInt(kindTable, 531);
            flag = kindTable[539];
            if (helpPanel == null) {
                helpPanel = new Widget(y, x, -1, 0, false, flag);
            }
            helpPanel.setup(59, 59, 50, 0, -99, -99, -99, 2, helpPanel.dirty);
            break;
        case 60:
            if (frameLabel == null) {
                frameLabel = new Widget();
            }
            frameLabel.setup(60, 0, 0, 0, 0, 0, 4, 2, true);
            break;
        case 61:
            arrowSprites = new Widget[2];
            for (int i = 0; i < 2; i++) {
                arrowSprites[i] = new Widget();
                arrowSprites[i].setup(61, 0, 0, 0, -99, -99, 1, 1, true);
            }
            // Both arrows sit on the same row, at originX-35 and originX+114.
            arrowSprites[0].setPosition(originX - 37 + 2, originY + 134);
            arrowSprites[1].setPosition(originX + 114, originY + 134);
            break;
        case 66:
            x = readInt(kindTable, 598);
            y = readInt(kindTable, 594);
            flag = kindTable[602];
            if (activeEntity == null) {
                activeEntity = new Actor(512, new Widget(y, x, -1, 0, false, flag));
            }
            activeEntity.id = 66;
            activeEntity.sprite.mode = 1;
            activeEntity.sprite.widgetId = 66;
            activeEntity.sprite.setPosition(45, 119);
            break;
        case 67:
            // 9*67 = 603 is the start of this id's kindTable record.
            width = 9 * id;
            x = readInt(kindTable, width + 4);
            y = readInt(kindTable, width + 0);
            flag = kindTable[width + 8];
            int index = id - 67;
            if (itemButtons[index] == null) {
                itemButtons[index] = new Widget(y, x, -1, 0, false, flag);
            }
            itemButtons[index].setup(id, 64, 80, 0, 0, -99, -99, 2, false);
            break;
        case 73:
            if (overlayPanel == null) {
                overlayPanel = new Widget(10, 50);
            }
            overlayPanel.setPosition(64, 91);
            overlayPanel.mode = 1;
            overlayPanel.visible = false;
            break;
        case 77:
            backWidget = new Widget();
            backWidget.widgetId = 77;
            backWidget.mode = 1;
            backWidget.margin = 2;
            backWidget.dirty = false;
            break;
        case 83:
            backButton = new Widget();
            backButton.setup(83, 0, 0, -99, -99, -99, 0, 0, false);
            backButton.visible = true;
            break;
        case 85:
            break;
        case 86:
            // Resource 81 is marked only while initScaleTable runs. The second loadResources pass
            // runs after it has been unmarked.
            markLoaded(81);
            loadResources(-1);
            initScaleTable();
            markUnloaded(81);
            loadResources(-1);
            break;
        case 87:
            initTables2();
            break;
        case 88:
            initCellBounds();
            break;
        case 91:
            if (helpWidget == null) {
                helpWidget = new Widget(4, 44);
            }
            helpWidget.setPosition(64, 80);
            helpWidget.mode = 1;
            helpWidget.visible = false;
            break;
        default:
            break;
        }
    }

    private static void initBlock(int index) {
        if (iconSprites[index] == null) {
            iconSprites[index] = new Widget();
        }
        iconSprites[index].setup(46, 0, 0, -99, -99, -99, 1, 1, true);
    }

    /**
     * Skips the reload only when the checked state is unchanged and the frames are already
     * present. Any other call reloads the icon frames for the new state.
     */
    public static void setBlockEnabled(boolean enabled, int index) {
        if (optionChecked[index] == enabled && iconSprites[index].frames != null && iconSprites[index].frames[0] != null) {
            return;
        }
        optionChecked[index] = enabled;
        // Same 9-byte kindTable layout as initStage, with ids 46.. for slots 0...
        int n = 9 * (46 + index);
        int someId = readInt(kindTable, n + 4);
        int marker = readInt(kindTable, n + 0);
        markLoaded(someId);
        markLoaded(marker);
        loadResources(-1);
        iconSprites[index].loadFrames(marker, someId, -1, enabled);
        markLoaded(readRecordInt(91, index));
        loadResources(-1);
    }

    /**
     * Reads the index-th little-endian int of a byte resource. Example: index 3 reads bytes
     * 12..15.
     */
    public static int readRecordInt(int kind, int index) {
        byte[] table = getByteResource(kind);
        return readInt(table, index * 4);
    }

    // little-endian
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        // Example: 0x12345678 is written as 78 56 34 12, the order every reader in this class
        // expects.
        stream.write(value & 0xFF);
        stream.write(value >> 8 & 0xFF);
        stream.write(value >> 16 & 0xFF);
        stream.write(value >> 24 & 0xFF);
    }

    /**
     * Stores slot data in record 1+slot, while records 4 and 6 hold the high-score table and the
     * settings. The layout is 6 little-endian ints (24 bytes), then a length byte and one byte per
     * label character. write() keeps only the low 8 bits of each char.
     */
    public static void saveRecord(int slot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            writeInt(stream, buttonStates[slot][i]);
        }
        for (int i = 0; i < 1; i++) {
            byte len = (byte) labelBuffers[slot][i].length();
            char[] chars = new char[len];
            labelBuffers[slot][i].getChars(0, len, chars, 0);
            stream.write(len);
            for (int j = 0; j < len; j++) {
                stream.write(chars[j]);
            }
        }
        byte[] block = stream.toByteArray();
        SaveStore.write(1 + slot, block, block.length);
    }

    private static void clearRecordText(int slot, int field) {
        labelBuffers[slot][field].delete(0, labelBuffers[slot][field].length());
    }

    /**
     * Field 0 being zero marks an unused slot, and resetRecord sets it to zero.
     */
    public static boolean isRecordEmpty(int slot) {
        return buttonStates[slot][0] == 0;
    }

    /**
     * Returns false and leaves the slot untouched when no record exists. The read order must match
     * saveRecord byte for byte.
     */
    public static boolean loadRecord(int slot) {
        if (!SaveStore.exists(1 + slot)) {
            return false;
        }
        byte[] block = SaveStore.read(1 + slot);
        int pos = 0;
        for (int i = 0; i < 6; i++) {
            buttonStates[slot][i] = ((block[pos] & 0xFF))
                    | ((block[(pos + 1)] & 0xFF) << 8)
                    | ((block[(pos + 2)] & 0xFF) << 16)
                    | ((block[(pos + 3)] & 0xFF) << 24);
            pos += 4;
        }
        for (int i = 0; i < 1; i++) {
            byte len = block[(pos++)];
            // The old text is cleared first so the loaded characters replace it rather than append
            // to it.
            clearRecordText(slot, i);
            for (int j = 0; j < len; j++) {
                labelBuffers[slot][i].append((char) block[(pos++)]);
            }
        }
        return true;
    }

    public static void selectRecord(int slot) {
        activePlayer = slot;
        selectItem(buttonStates[activePlayer][1]);
        // Field 2 sets both gameMode and numberOfPlayers.
        gameMode = buttonStates[activePlayer][2];
        numberOfPlayers = buttonStates[activePlayer][2];
        setWidgetText(helpButtons[currentIndex], labelBuffers[activePlayer][0].toString());
    }

    /**
     * Fields 1 and 2 keep their previous values. Field 3 starts at 150, field 4 at 0 and field 5
     * at 3.
     */
    public static void resetRecord(int slot) {
        buttonStates[slot][0] = 0;
        buttonStates[slot][3] = 150;
        buttonStates[slot][4] = 0;
        buttonStates[slot][5] = 3;
        for (int i = 0; i < 1; i++) {
            clearRecordText(slot, i);
        }
    }

    private static void applyBonus(int slot, int type) {
        switch (type) {
        case 1:
            // Field 4 halved selects the cellBounds row, so values 6 and 7 both use row 3.
            int index = buttonStates[slot][4] >> 1;
            buttonStates[slot][3] += bonusBase;
            buttonStates[slot][3] += cellBounds[index][2];
            for (int i = 0; i < 4; i++) {
                buttonStates[slot][3] += bonusTable[1][i];
            }
            break;
        default:
            break;
        }
    }

    /**
     * Per entry: an int from column 1, an int from column 2, a byte from column 0, then a length
     * byte and the name bytes in the platform default encoding. There are 5 entries in rank order,
     * in record 4.
     */
    private static void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int slot = 0; slot < 5; slot++) {
            writeInt(stream, colorTable[slot][1]);
            writeInt(stream, colorTable[slot][2]);
            stream.write(colorTable[slot][0]);
            byte[] nameBytes = labels[slot].getBytes();
            stream.write((byte) nameBytes.length);
            for (int i = 0; i < nameBytes.length; i++) {
                stream.write(nameBytes[i]);
            }
        }
        byte[] block = stream.toByteArray();
        SaveStore.write(4, block, block.length);
    }

    /**
     * Loads only once, because a non-null colorTable means the table is already in memory. Without
     * a saved record, the defaults come from resource 94.
     */
    public static void loadHighScores() {
        if (colorTable != null) {
            return;
        }
        labels = new String[5];
        colorTable = new int[5][3];
        if (!SaveStore.exists(4)) {
            // no saved table yet: read the defaults from resource 94
            markLoaded(71);
            loadResources(-1);
            markLoaded(94);
            loadResources(-1);
            byte[] iniData2 = getByteResource(94);
            int iniPos2 = 0;
            // Each default entry is 10 bytes: a string id int, a column 1 int, and one byte each
            // for columns 0 and 2. This differs from the saved layout, where column 2 is an int.
            for (int slot2 = 0; slot2 < 5; slot2++) {
                int strId = readInt(iniData2, iniPos2);
                iniPos2 += 4;
                labels[slot2] = getString(strId);
                colorTable[slot2][1] = readInt(iniData2, iniPos2);
                iniPos2 += 4;
                colorTable[slot2][0] = iniData2[(iniPos2++)];
                colorTable[slot2][2] = iniData2[(iniPos2++)];
            }
            markLoaded(94);
            loadResources(-1);
            byte[] iniData = getByteResource(94);
            int iniPos = 0;
            for (int slot = 0; slot < 5; slot++) {
                int strId = readInt(iniData, iniPos);
                iniPos += 4;
                labels[slot] = getString(strId);
                colorTable[slot][1] = readInt(iniData, iniPos);
                iniPos += 4;
                colorTable[slot][0] = iniData[(iniPos++)];
                colorTable[slot][2] = iniData[(iniPos++)];
            }
            return;
        }
        int pos = 0;
        byte[] block = SaveStore.read(4);
        // Reads back the saveHighScores layout. Name bytes are turned into chars one at a time.
        for (int i = 0; i < 5; i++) {
            colorTable[i][1] = ((block[pos] & 0xFF))
                    | ((block[(pos + 1)] & 0xFF) << 8)
                    | ((block[(pos + 2)] & 0xFF) << 16)
                    | ((block[(pos + 3)] & 0xFF) << 24);
            pos += 4;
            colorTable[i][2] = ((block[pos] & 0xFF))
                    | ((block[(pos + 1)] & 0xFF) << 8)
                    | ((block[(pos + 2)] & 0xFF) << 16)
                    | ((block[(pos + 3)] & 0xFF) << 24);
            pos += 4;
            colorTable[i][0] = block[(pos++)];
            int len = block[(pos++)];
            labels[i] = "";
            for (int j = 0; j < len; j++) {
                StringBuffer sb = new StringBuffer();
                String[] strArray = labels;
                int n = i;
                strArray[n] = sb.append(strArray[n]).append((char) block[(pos++)]).toString();
            }
        }
    }

    /**
     * The table is kept in descending order of column 1. The first entry the score equals or beats
     * is taken, so a tie ranks above the existing entry. A score below all 5 sets highlightedRow
     * to -1 and saves nothing.
     */
    public static boolean addHighScore() {
        loadHighScores();
        int slot = 0;
        while (slot < 5) {
            if (buttonStates[activePlayer][3] >= colorTable[slot][1]) {
                break;
            }
            slot++;
        }
        if (slot >= 5) {
            highlightedRow = -1;
            return false;
        }
        // Shifts lower entries down one place, dropping the fifth.
        for (int i = 4; i > slot; i--) {
            labels[i] = labels[i - 1];
            colorTable[i][1] = colorTable[i - 1][1];
            colorTable[i][0] = colorTable[i - 1][0];
            colorTable[i][2] = colorTable[i - 1][2];
        }
        int index = buttonStates[activePlayer][4] >> 1;
        int iconId = index * 2;
        // Example: field 4 = 7 gives index 3, iconId 6 and quality 100*6/12 = 50.
        int quality = 100 * iconId / 12;
        labels[slot] = labelBuffers[activePlayer][0].toString();
        colorTable[slot][1] = buttonStates[activePlayer][3];
        colorTable[slot][0] = itemIds2[0];
        colorTable[slot][2] = quality;
        saveHighScores();
        highlightedRow = slot;
        return true;
    }

    /**
     * Writes 17 bytes to record 6: a flag byte (bit 0 hasUnlocked, bit 1 gridEditable), then four
     * little-endian ints. loadSettings reads them back at offsets 1, 5, 9 and 13.
     */
    public static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int value = 0;
        if (hasUnlocked) {
            value = 1;
        }
        if (gridEditable) {
            value |= 2;
        }
        stream.write((byte) value);
        writeInt(stream, bestTime);
        writeInt(stream, bestScore);
        writeInt(stream, itemTargets[0]);
        writeInt(stream, Options.toggleState ? 1 : 0);
        byte[] block = stream.toByteArray();
        SaveStore.write(6, block, block.length);
    }

    public static void loadSettings() {
        // On first run both flags default to true, and the stored ints keep their current values.
        if (!SaveStore.exists(6)) {
            hasUnlocked = true;
            gridEditable = true;
            return;
        }
        byte[] block = SaveStore.read(6);
        byte b = block[0];
        hasUnlocked = (b & 0x1) != 0;
        gridEditable = (b & 0x2) != 0;
        bestTime = ((block[1] & 0xFF))
                | ((block[2] & 0xFF) << 8)
                | ((block[3] & 0xFF) << 16)
                | ((block[4] & 0xFF) << 24);
        bestScore = ((block[5] & 0xFF))
                | ((block[6] & 0xFF) << 8)
                | ((block[7] & 0xFF) << 16)
                | ((block[8] & 0xFF) << 24);
        itemTargets[0] = ((block[9] & 0xFF))
                | ((block[10] & 0xFF) << 8)
                | ((block[11] & 0xFF) << 16)
                | ((block[12] & 0xFF) << 24);
        int flag = ((block[13] & 0xFF))
                | ((block[14] & 0xFF) << 8)
                | ((block[15] & 0xFF) << 16)
                | ((block[16] & 0xFF) << 24);
        Options.toggleState = flag == 1;
    }

    public static int identity(int value) {
        return value;
    }

    /**
     * Values are 14-bit fixed point, so 16384 is 1.0 and 12288 is 0.75. 2949120 is 180*16384, so
     * speed is 180*scale.
     */
    public static void updateCamera(Actor actor, boolean flag) {
        int scale = flag ? 16384 : animFrame;
        int[] off = animOffsets;
        normalizeVector(cameraTable);
        setVector(actor.heading, cameraTable);
        actor.speed = (int) ((2949120L * (long) scale) >> 14);
        // The lift branch runs only when dirty is set, the pan offset's squared length is at most
        // 262144 and scale is at least 0.75. Otherwise velocity is set from the pan offset.
        if (!dirty || vectorLengthSquared(off) > 262144 || scale < 12288) {
            // Shifting in long before dividing avoids int overflow. The result is off/9, meaning
            // the offset as a 14-bit fraction of the 147456 pan limit. Example: 73728 gives 8192,
            // which is 0.5.
            int right = (int) (((long) -off[1] << 28) / 147456L >> 14);
            int rotateBy = (int) (((long) off[0] << 28) / 147456L >> 14);
            setVector(actor.velocity, cameraTable);
            scaleVector(actor.velocity, (int) ((2981888L * (long) right) >> 14));
            if (dirty) {
                // Borrows a scratch vector from the shared pool. poolTop must come back to its old
                // value before returning.
                int[] tmp = Actor.coordStack[(++Actor.stackSize)];
                setVector(tmp, cameraTable);
                rotateQuarter(tmp);
                scaleVector(tmp, (int) ((2981888L * (long) rotateBy) >> 14));
                subtractVector(actor.velocity, tmp);
                Actor.stackSize -= 1;
            } else {
                scaleVector(actor.velocity, scale);
                actor.spin = (int) (((long) rotateBy * (long) scale) >> 14);
            }
        } else {
            // Example: at scale 16384, lift is 1500*4096>>14 = 375 and liftDecay is 125.
            int raw = 1500 * (scale - 12288) >> 14;
            actor.lift = raw;
            actor.liftDecay = (raw / 3);
            cameraCapped = true;
        }
        Actor.stackSize -= 0;
    }

    /**
     * Resetting enemyIndex to -1 makes the next cycleTarget search again by angle from the new
     * view direction.
     */
    public static void setViewOffset(int angle) {
        rotateVector(cameraTable, angle);
        enemyIndex = -1;
        focusNearestTarget();
    }

    public static void focusNearestTarget() {
        if (bestScore2 <= 0) {
            return;
        }
        // bestScore2 is used as an index into actorTemplates. In chapter 2 the view points at
        // actor 3 instead.
        Actor target = actorTemplates[bestScore2];
        updateCamera(bottomPanel.body, true);
        gridFocused = Actor.measureDistance(Integer.MAX_VALUE, actorTemplates[0].body, target) < Integer.MAX_VALUE;
        if (gridFocused) {
            target = chapter == 2 ? actorTemplates[3] : target;
            setVectorXY(cameraTable, target.x - bottomPanel.x, target.y - bottomPanel.y);
        }
    }

    public static void cycleTarget(int delta) {
        if (enemyCount <= 0) {
            return;
        }
        // With no current target, finds the first sorted target whose angle is at or past the view
        // angle. Subtracting 1 for a forward step makes a step of +1 land on that target itself.
        if (enemyIndex < 0) {
            int desiredAngle = atan2Fixed(cameraTable[1], cameraTable[0]);
            enemyIndex = -1;
            for (enemyIndex++;; enemyIndex++) {
                if (desiredAngle <= enemyStats[enemyIndex][0]) {
                    break;
                }
                if (enemyIndex >= enemyCount) {
                    break;
                }
            }
            enemyIndex += delta;
            if (delta > 0) {
                enemyIndex -= 1;
            }
        } else {
            enemyIndex += delta;
        }
        // Adding enemyCount before % keeps negative indexes in range. Example: -1 with 4 targets
        // becomes 3.
        enemyIndex = ((enemyIndex + enemyCount) % enemyCount);
        Actor target = actorTemplates[enemyStats[enemyIndex][1]];
        setVectorXY(cameraTable, target.x - bottomPanel.x, target.y - bottomPanel.y);
        if (bestScore2 > 0) {
            target = actorTemplates[(chapter == 2 ? 3 : bestScore2)];
            gridFocused = target.id == enemyStats[enemyIndex][1];
        }
    }

    public static void collectTargets() {
        enemyCount = 0;
        enemyIndex = -1;
        for (int i = 0; i < 16; i++) {
            Actor a = actorTemplates[i];
            if (a.hidden || a == bottomPanel) {
                continue;
            }
            // blockedMask holds 4 words per currentIndex. Word +1 selects which actor ids count as
            // targets, tested by bit a.id.
            int n = (blockedMask[(currentIndex << 2) + 1] & 1 << a.id) != 0 ? 1 : 0;
            if (n != 0) {
                int angle = atan2Fixed(a.y - bottomPanel.y, a.x - bottomPanel.x);
                enemyStats[enemyCount][1] = i;
                enemyStats[enemyCount][0] = angle;
                enemyCount++;
            }
        }
        // selection sort by angle
        for (int i = 0; i < enemyCount; i++) {
            int swapWith = i;
            for (int j = i + 1; j < enemyCount; j++) {
                if (enemyStats[j][0] < enemyStats[swapWith][0]) {
                    swapWith = j;
                }
            }
            int[] tmp = enemyStats[i];
            enemyStats[i] = enemyStats[swapWith];
            enemyStats[swapWith] = tmp;
        }
    }

    public static void panView(int dx, int dy) {
        animOffsets[0] += dx;
        animOffsets[1] += dy;
        int length;
        // Clamps the offset length to 147456 but keeps its direction. Multiplying before dividing
        // keeps precision. Example: (200000, 0) becomes (147456, 0).
        if ((length = vectorLength(animOffsets)) > 147456) {
            scaleVector(animOffsets, 147456);
            divideVector(animOffsets, length);
        }
        hudLeft.dirty = true;
    }

    public static void resetRound() {
        animFrame2 = 0;
        cameraZoom = 131072;
        if (!active) {
            // An inactive round points the view at a fixed spot. An active one keeps the current
            // direction, and setViewOffset then refocuses it.
            setVectorXY(cameraTable, 737280 - bottomPanel.x, -720896 - bottomPanel.y);
        }
        setViewOffset(0);
        setVectorXY(animOffsets, 0, 0);
        dirty = false;
        animFrame = 0;
        animTimer = 0;
        autoScroll = true;
        byte count = 0;
        byte only = 0;
        // Records the actor index when exactly one live actor is flagged in word +0 of
        // blockedMask. The loop stops once a second one is found, and 0 means none or several.
        // Outside modes 0 and 1, or without autoTarget, excludedKind is left as it was.
        if (autoTarget && (gameMode == 0 || gameMode == 1)) {
            for (int i = 1; i < 16 && count <= 1; i++) {
                boolean blocked;
                if (!actorTemplates[i].hidden) {
                    blocked = (blockedMask[(currentIndex << 2) + 0] & 1 << actorTemplates[i].id) != 0;
                } else {
                    blocked = false;
                }
                if (blocked) {
                    count = (byte) (count + 1);
                    only = (byte) i;
                }
            }
            excludedKind = count == 1 ? only : 0;
        }
    }

    /**
     * Counts as recent until 300 ms after lastTick2, the same window isKeyDown uses before a held
     * key repeats.
     */
    public static boolean isRecent() {
        return lastTick2 + 300L >= Input.currentTime;
    }

    /**
     * A fresh press always counts, but a held key counts only once more than 300 ms have passed
     * since lastTick2, which gives a key-repeat delay.
     */
    public static boolean isKeyDown(int keyMask) {
        return (((Input.pressedKeys & keyMask) != 0)
                || (((Input.heldKeys & keyMask) != 0) && (lastTick2 + 300L < Input.currentTime)));
    }

    /**
     * Reads the flag showChoice sets when it puts text on a button and hideButton clears, so true
     * means that button is showing.
     */
    public static boolean isSlotActive(int idx) {
        return footerHidden[idx];
    }

    /**
     * The label id 4784138 does not put text on a button: it moves choicePanel to the left (x 5)
     * or right (x 122) corner instead. -1 hides the matching button.
     */
    public static void showChoice(int leftLabel, int rightLabel) {

        if (rightLabel != -1) {
            if (rightLabel == 4784138) {
                hideButton(0);
                choicePanel.setPosition(5, 150);
                choicePanel.show();
            } else {
                choicePanel.hide();
                MenuScreen.footerHidden[0] = true;
                MenuScreen.setWidgetText(MenuScreen.buttons[0], getString(rightLabel));
                buttons[0].x = 2;
                buttons[0].y = 148;
                buttons[0].flags = 0;
                buttons[0].show();
            }
        } else {
            hideButton(0);
            System.out.println("kSoftTextRight");
        }

        if (leftLabel != -1) {
            if (leftLabel == 4784138) {
                buttons[1].hide();
                choicePanel.setPosition(122, 150);
                choicePanel.show();
            } else {
                choicePanel.hide();
                MenuScreen.footerHidden[1] = true;
                MenuScreen.setWidgetText(MenuScreen.buttons[1], getString(leftLabel));
                // Right-aligns the label: its right edge sits 2 px inside x 126.
                buttons[1].x = 126 - stringWidth(MenuScreen.getString(leftLabel)) - 2;
                buttons[1].y = 148;
                buttons[1].flags = 0;
                buttons[1].show();
            }
        } else {
            hideButton(1);

        }
    }

    /**
     * Stops the button only if it is showing, so calling this twice is harmless.
     */
    public static void hideButton(int idx) {
        if (isSlotActive(idx)) {
            buttons[idx].hide();
            footerHidden[idx] = false;
        }
    }

    /**
     * The flag must be set before any slot is drawn, because every slot reads it to shift right by
     * 6 px.
     */
    public static void drawSlotList(Graphics g) {
        int blockedCount = 0;
        for (int i = 0; i < 2; i++) {
            // States 0 and 1 both count here; when both slots are in one of them, gameOver is set.
            if (buttonStates[i][0] == 0 || buttonStates[i][0] == 1) {
                blockedCount++;
            }
        }
        gameOver = blockedCount == 2;

        for (int i = 0; i < 2; i++) {
            drawSlot(g, i);
        }
    }

    private static void drawSlotFrame(Graphics g, int i, boolean errVsFree, boolean animate) {
        g.setColor(0);
        if (animate) {
            // The low 4 bits of clipDepth step the red level from 255 down to 15 in steps of 16,
            // then it wraps back to 255.
            g.setColor(scaleColor(16711680, 255 - (clipDepth & 0xF) * 16));
        }

        int byGameOver = gameOver ? 6 : 0;
        int gfxLeft = 3 + byGameOver;
        g.setClip(0, 0, 128, 160);
        if (errVsFree) {
            g.drawRoundRect(gfxLeft + 100, 15 + i * 65, 22, 64, 10, 10);
            g.drawRoundRect(gfxLeft + 100 + 1, 15 + i * 65 + 1, 22 - 2, 64 - 2, 7, 7);
        } else {
            g.drawRoundRect(gfxLeft, 15 + i * 65, 99, 64, 10, 10);
            g.drawRoundRect(gfxLeft + 1, 15 + i * 65 + 1, 97, 64 - 2, 7, 7);
        }
    }

    /**
     * Slots are 65 px tall, starting at y 15, so slot 0 has its top at 15 and slot 1 at 80.
     */
    public static void drawSlot(Graphics g, int i) {

        int top = 15 + i * 65;
        int byGameOver = gameOver ? 6 : 0;
        int gfxLeft = 3 + byGameOver;
        int level = buttonStates[i][4] >> 1;
        // Two steps per level out of 12, so level 3 gives 3 * 2 * 100 / 12 = 50%.
        int progress = level * 2 * 100 / 12;
        int levelDisplay = level;
        // Levels from states[i][1] upward are shifted by one, so the name lookup skips that entry.
        if (level >= buttonStates[i][1]) {
            levelDisplay = level + 1;
        }
        switch (buttonStates[i][0]) {

            case 4: {
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 8355711);

                drawMarkupText(g, getString(4718608), gfxLeft + 6, top + 43, 0);
                break;
            }

            case 3: {
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 8355711);

                drawMarkupText(g, getString(4718607), gfxLeft + 6, top + 43, 0);
                break;
            }

            case 2:
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 16777215);

                drawMarkupText(g, getString(4718604) + (level + 1) + " : "
                        + getString(4915200 + levelDisplay), gfxLeft + 6, top + 43,
                        0);
                break;

            case 1:
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 16777215);
                g.setColor(3355545);
                g.setClip(gfxLeft + 4, top + 4, 22, 30);
                g.drawRect(gfxLeft + 4, top + 4, 21, 29);

                // State 1 draws only the empty icon frame and skips the shared details below.
                return;

            case 0:
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 16777215);
                drawCentered(g, Strings.format(getString(4718606), i + 1),
                        gfxLeft + 50, top + 32, 0);

                // State 0 draws only the centered slot text; only states 2, 3 and 4 reach the
                // details below.
                return;

            default:
                break;
        }

        setBlockEnabled(false, buttonStates[i][1]);
        // The flag is held only while the icon sprite is drawn and is cleared right after it.
        MenuScreen.drawingPreview = true;
        g.setClip(gfxLeft + 4, top + 4, 22, 30);
        MenuScreen.iconSprites[buttonStates[i][1]].draw(0, gfxLeft + 4, top + 4 + 30, g);
        MenuScreen.drawingPreview = false;
        g.setColor(3355545);
        g.setClip(gfxLeft + 4, top + 4, 22, 30);
        g.drawRect(gfxLeft + 4, top + 4, 21, 29);

        drawMarkupText(g, labelBuffers[i][0].toString(), gfxLeft + 28, top + 3, 0);
        drawMarkupText(g, getString(4718610 + buttonStates[i][2]), gfxLeft + 28, top + 17, 0);
        drawMarkupText(g, Strings.format(getString(4784160), buttonStates[i][3]), gfxLeft + 28, top + 30, 0);

        drawMarkupText(g, progress + "%", gfxLeft + 82 - 6, top + 30, 0);
        // The 23 px strip to the right of the 100 px box is the delete column.
        fillRoundBox(g, gfxLeft + 100, top + 0, 23, 65, 0, 16777215);
        drawMarkupText(g, "删|除|档|案", gfxLeft + 100 + 5, top + 0 + 4 + 1, 0);
    }

    public static void drawNameField(Graphics g, int i) {
        int top = 15 + i * 65;
        int gfxLeft = 3 + (gameOver ? 6 : 0);

        g.setColor(3355545);
        // The first character cell starts 28 px into the slot. Cells are 8 px apart with a 6 px
        // underline, for a five-character name.
        int nameX = gfxLeft + 24 + 4;
        for (int nameCharIdx = 0; nameCharIdx < 5; nameCharIdx++) {
            g.setClip(nameX, top + 14, 7, 1);
            g.fillRect(nameX, top + 14, 6, 1);
            // the character under the cursor blinks
            if (nameCharIdx < labelBuffers[i][0].length() && !((nameCharIdx == anchorX) && ((clipDepth & 0x7) == 0))) {
                drawCentered(g,
                        new StringBuffer().append("").append(labelBuffers[i][0].charAt(nameCharIdx)).toString(),
                        nameX + 3, top + 5, 0);

            }
            nameX += 8;
        }

    }

    public static void drawCursor(Graphics g, int i, int nameCharIdx) {
        // Places the cursor at the center of a name cell, matching drawNameField: 3 + 28 + 3 = 34
        // for the first cell when gameOver is false.
        int cursorX = 34 + nameCharIdx * 8;
        int cursorY = 15 + i * 65 + 14 + 2;
        int x = cursorX + (gameOver ? 6 : 0);
        int y = cursorY;
        g.setClip(0, 0, 128, 160);
        // The color switches between grey and red each time clipDepth changes parity, so the
        // cursor flashes.
        g.setColor(((clipDepth & 0x1) != 0) ? 3355545 : 16711680);

        g.fillRect(x - 1, y, 2, 1);
        g.fillRect(x, y, 1, 2);

        g.fillRect(x - 1, y - 14, 2, 1);
        g.fillRect(x, y - 15, 1, 2);
    }

    public static void drawSlotPanel() {

        setRedraw(true);
        int value = animOffset * 2;

        for (int i = 1; i >= 0; i--) {
            if (value <= 0 && i != 0) {
                value++;
            }

            if (value > 5) {
                value--;
                i++;
            } else {
                graphics.setClip(0, 10 + i * 55 + i * 7, 128, 56);
                drawPriceRow(graphics, 0, 10 + i * 55 + i * 7, 55, value--);

                if (highlightedRow == value + 1) {

                    graphics.setColor(16711680);
                    graphics.setClip(0, 9 + (i * (55 + 5) + 3) + i * 7, 128, 65);
                    graphics.drawRect(
                            0,
                            9 + (i * (55 + 5) + 3)
                            + i * 7, 128 - 1, 65 - 2);
                }

            }
        }

    }

    private static void drawPriceRow(Graphics graphics, int arg0, int arg1,
            int bc, int idx) {
        int top = arg1 + 10;
        int left = arg0 + 10;
        int index = left;
        // Sets the spacing between text lines. With bc 55 it is (55 - 4) / 4 + 3 = 15 px, and each
        // of the four lines is drawn that much higher than the one before.
        int num1 = (bc - 4) / 4 + 2 + 1;

        // The low 16 bits of colorTable[idx][0] pick the icon sprite; the high bits are not used
        // here.
        setBlockEnabled(false, colorTable[idx][0] & 65535);
        Widget widget = iconSprites[colorTable[idx][0] & 65535];
        widget.draw(0, index, top + (bc - 4), graphics);

        StringBuffer buf = new StringBuffer();
        String str = getString(4653058);
        buf.append(str.trim()).append(" ");
        str = Strings.format(buf.toString(), colorTable[idx][2]);

        index += 27 + 10;
        int txtY = (top + (bc - 4)) - AnimTable.computeSpacing(35, 0);
        drawMarkupText(graphics, str, index, txtY, 0);
        txtY -= num1;
        buf = new StringBuffer();
        str = getString(4653056);
        buf.append(str.trim()).append(" ").append(Strings.format(getString(4784160), colorTable[idx][1]));
        drawMarkupText(graphics, buf.toString(), index, txtY, 0);
        txtY -= num1;
        buf = new StringBuffer();
        str = getString(4718602);
        buf.append(str.trim()).append(" ").append(labels[idx]);
        drawMarkupText(graphics, buf.toString(), index, txtY, 0);
        txtY -= num1;
        buf = new StringBuffer();
        str = getString(4653057);
        buf.append(str.trim()).append(" ").append(getString(4653059 + idx));
        drawMarkupText(graphics, buf.toString(), index, txtY, 0);
    }

    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(7902195);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(16775679);
        g.drawRect(x, y, w, h);
    }

    public static void fillFramed(Graphics g, int x, int y, int w, int h, int fillRgb) {
        // The clip is 1 px wider than w because drawRect covers w + 1 pixels.
        g.setClip(x, y, w + 1, h);
        g.setColor(16777215);
        g.drawRect(x, y, w, h - 1);
        g.setColor(fillRgb);
        g.fillRect(x, y + 1, w, h - 2);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setClip(x, y, w, h);
        g.setColor(fill);
        // Width and height are reduced by 1 so that the outline, which is drawn 1 px wider than
        // its size, stays inside the clip.
        g.fillRoundRect(x, y, w - 1, h - 1, 10, 10);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    public static void drawPurchaseDialog(Graphics g) {

        int top = 48;
        int bc = 63;
        // When states[activePlayer][3] is below cellSpacing, the box grows 2 px upward.
        if (buttonStates[activePlayer][3] < cellSpacing) {
            top -= 2;
            bc += 2;
        }

        fillFramed(g, 0, top, 128, bc + 10, 0);

        String prompt = getString(4456448);
        int x = 128 >> 1;
        drawLines(g, prompt, x, top + 5, 0);

        int level = buttonStates[activePlayer][4] >> 1;
        // The three cost lines and the arrows appear only when states[activePlayer][3] reaches the
        // first cellBounds value for this level.
        if (buttonStates[activePlayer][3] >= cellBounds[level][0]) {

            StringBuffer buf = new StringBuffer();
            prompt = getString(4456449);
            buf.append(prompt).append(Strings.format(getString(4784160), cellBounds[level][0]));
            drawLines(g, buf.toString(), x, top + 29, 0);

            buf = new StringBuffer();
            prompt = getString(4456450);
            buf.append(prompt).append(Strings.format(getString(4784160), cellBounds[level][1]));
            drawLines(g, buf.toString(), x, top + 42, 0);

            buf = new StringBuffer();
            prompt = getString(4456451);
            buf.append(prompt).append(Strings.format(getString(4784160), buttonStates[activePlayer][3]));
            drawLines(g, buf.toString(), x, top + 55, 0);

            drawMarkupText(graphics, "^l", 40, 67, 0);
            drawMarkupText(graphics, "^r", 82, 67, 0);
        }
    }

    public static void addGold(int userLevel) {
        // the step grows with the current amount
        if (bonusBase < 100) {
            bonusBase += userLevel * 10;
        } else if (bonusBase < 500) {
            bonusBase += userLevel * 25;
        } else if (bonusBase < 1000) {
            bonusBase += userLevel * 50;
        } else {
            bonusBase += userLevel * 100;
        }
    }

    private static void drawSelector() {
        int top = 10;
        if (gameMode == 1) {
            // In mode 1 with canContinue set, a line and a circle are drawn instead of the box.
            if (canContinue) {
                graphics.setClip(11 + originX, 114, 68, 36);
                graphics.drawLine(34 + originX, 114, 54 + originX, 114);
                graphics.drawArc(34 + originX, 105, 20, 20, 180, 360);
                return;
            }
        } else if (canContinue) {
            top = 113;
        }

        // The clip is one pixel taller than the rectangle, so its bottom edge at y 149 is not cut
        // off.
        graphics.setClip(11 + originX, top, 68, 149 - top + 1);
        graphics.drawRect(11 + originX, top, 67, 149 - top);
    }

    public static void cycleColor() {
        // fade the drawn color halfway toward the target, then swap targets
        if (currentColor != headerCount) {
            int[] target = new int[3];
            int[] source = new int[3];
            target[0] = (currentColor & 0xff0000) >> 16;
            target[1] = (currentColor & 0xff00) >> 8;
            target[2] = currentColor & 0xff;
            source[0] = (headerCount & 0xff0000) >> 16;
            source[1] = (headerCount & 0xff00) >> 8;
            source[2] = headerCount & 0xff;
            for (int i = 0; i < 3; i++) {
                if (source[i] < target[i]) {
                    // Each step moves half the gap plus one, which never overshoots, so every
                    // channel reaches the target exactly: 0 toward 255 goes 128, 192, 224, 240,
                    // 248, 252, 254, 255.
                    source[i] += ((target[i] - source[i]) >> 1) + 1;
                } else if (source[i] > target[i]) {
                    source[i] -= ((source[i] - target[i]) >> 1) + 1;
                }
            }
            headerCount = (source[0] << 16) | (source[1] << 8) | source[2];
        } else {
            currentColor = currentColor == colorA ? colorB : colorA;
        }

        graphics.setColor(headerCount);
        drawSelector();
    }

    private static void drawTick(Graphics g, int tickX, int tickY1, int tickY2, int tickY3, int tickX4, int tickY4, int tickColor) {
        g.setColor(tickColor);
        g.drawLine(tickX + 1, tickY1, tickY2 - 2, tickY3);
        g.drawArc(tickX4, tickY4, 20, 20, 180, 360);
    }

    public static void drawCorners(Graphics g) {
        final int cornerSize = 4;
        // upper left
        g.setColor(13191168);
        g.fillRect(originX, originY, cornerSize, cornerSize);
        g.setColor(8932246);
        g.fillRect(originX + 90 - cornerSize, originY, cornerSize, cornerSize);
        g.setColor(10166528);
        g.fillRect(originX, originY + 160 - cornerSize, cornerSize, cornerSize);
        // lower right
        g.setColor(3539840);
        g.fillRect(originX + 90 - cornerSize, originY + 160 - cornerSize, cornerSize, cornerSize);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the logo's top-left corner sits at the
        // origin.
        g.drawImage(logoImage, originX, originY, 20);
    }

    private static void drawMainScreen() {
        // Images 20 and 21 are queued and loaded before anything is drawn.
        markLoaded(20);
        markLoaded(21);
        loadResources(-1);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        Widget.resetAll();
        drawCorners(graphics);
    }

    private static void drawBackdrop(Graphics graphics) {
        markLoaded(22);
        loadResources(-1);
        graphics.drawImage(getImage(22), 0, 0, 20);
        graphics.setColor(4350852);
        MenuScreen.graphics
                .drawImage(getImage(22), 0, 0,
                20);
        // Draws a horizontal line on every second row, over the backdrop image.
        for (int row = 0; row < 160; row += 2) {
            graphics.drawLine(0, row, 128, row);
        }

    }

    public static void setRedraw(boolean cond) {
        pauseRequested = cond;
        updateScreen();
    }

    /**
     * Draws nothing while busy is set. transitioning is cleared first and set again only on the
     * branches that redraw the whole background.
     */
    static public void updateScreen() {
        if (busy) {
            return;
        }
        transitioning = false;
        switch (Game.stateStack[Game.stateDepth]) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:

                if ((difficulty != 4) && (Game.stateStack[Game.stateDepth] == 38)) {
                    if (killCount != 4) {
                        transitioning = true;
                        pauseRequested = false;
                        graphics.setClip(0, 0, 128, 160);
                        drawBackdrop(graphics);

                        return;
                    }
                }
                if (Game.stateDepth != 0) {
                    // Drawing the main screen here is skipped when the previous state is 53, or
                    // when fromMenu is set.
                    if ((Game.stateStack[Game.stateDepth - 1] != 53) || ((difficulty != 1) && (difficulty != 2))) {
                        if (!fromMenu && (Game.stateStack[Game.stateDepth - 1] != 53)) {
                            transitioning = true;
                            pauseRequested = false;
                            drawMainScreen();
                            break;
                        }
                    }
                }
                transitioning = true;
                pauseRequested = false;
                graphics.setClip(0, 0, 128, 160);
                drawBackdrop(graphics);
                return;

            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 67:
            case 68:
            case 69:
            case 73:
                if (pauseRequested) {
                    transitioning = true;
                    pauseRequested = false;
                    int x, y, width, height;
                    // When textDone is set, only clipRect is repainted; otherwise the full 128x160
                    // screen is.
                    if (textDone) {
                        x = clipRect[0];
                        y = clipRect[1];
                        width = clipRect[2];
                        height = clipRect[3];
                    } else {
                        x = 0;
                        y = 0;
                        width = 128;
                        height = 160;
                    }
                    graphics.setClip(x, y, width, height);
                    drawBackdrop(graphics);
                    return;
                }
                break;
            case 74:
                bgmFlag = true;
                // falls through
            case 37:
            case 75: {
                pauseRequested = false;
                int x, y, width, height;
                if (textDone) {
                    x = clipRect[0];
                    y = clipRect[1];
                    width = clipRect[2];
                    height = clipRect[3];
                } else {
                    x = 0;
                    y = 0;
                    width = 128;
                    height = 160;
                }
                graphics.setClip(x, y, width, height);
                graphics.drawImage(getImage(22), 0, 0, 20);
                return;
            }
            default:
                if (pauseRequested) {
                    transitioning = true;
                    pauseRequested = false;
                    drawMainScreen();
                }
                // The hints are drawn once per request; the flag is cleared after drawing.
                if (exitRequested) {
                    drawLabels(graphics);
                    exitRequested = false;
                    return;
                }
                break;
        }
    }

    static public void drawInfoPanel(Graphics graphics, int x, int y) {

        graphics.setClip(x, y, 128, 70);
        drawBorder(graphics, x, y, 127, 69);

        // account for border thickness
        final int viewX = x + 2;
        final int viewY = y + 2;
        final int viewW = 124;
        final int viewH = 66;

        final int centerX = 59 + x;
        final int centerY = 35 + y;

        graphics.setColor(0);
        graphics.setClip(viewX, viewY, viewW, viewH);
        // The fill is larger than the view, but the clip set just above keeps it inside the 124x66
        // area within the border.
        graphics.fillRect(viewX, viewY, 127, 69);

        Widget.drawCircle(graphics, 0, centerX - 11, centerY - 11, 22);
        graphics.setClip(viewX, viewY, viewW, viewH);
        drawCrosshair(graphics, centerX, centerY);

        // The offsets have 14 fractional bits, so 32768 moves the marker 2 px.
        int offsetX = animOffsets[0] >> 14;
        int offsetY = animOffsets[1] >> 14;
        graphics.setColor(31886);
        graphics
                .fillArc(centerX - 2 + offsetX,
                centerY - 2 + offsetY, 5, 5, 0, 360);
        // The animation and the label on the right both follow dirty.
        helpPanel.setAnimation(dirty ? 1 : 0);
        MenuScreen.drawingPreview = true;
        int spriteIdx = AnimTable.frameIndex(
                helpPanel.painter.frames, helpPanel.animation,
                helpPanel.frame);
        helpPanel.draw(spriteIdx, centerX + offsetX, centerY + offsetY, graphics);

        MenuScreen.drawingPreview = false;
        drawMarkupText(graphics, getString(4784151), 7 + x, 14 + y, 0);
        drawMarkupText(graphics, getString(dirty ? 4784153 : 4784152), 75 + x, 14 + y, 0);
        drawCentered(graphics, getString(4784154), 64, 57 + y, 0);
    }

    static private void tickAll() {
        MoveLine node = MenuScreen.lineHead;
        while (node != null) {
            if (!node.disabled) {
                // Widgets with animId 0 are set to mode 1 before every update.
                if (node.widget.widgetId == 0) {
                    node.widget.mode = 1;
                }
                node.widget.show();
            }
            node = node.next;
        }
    }

    static public void stopAll() {
        // Stops every widget in the list, including disabled ones, which tickAll skips.
        MoveLine node = MenuScreen.lineHead;
        while (node != null) {
            node.widget.hide();
            node = node.next;
        }
    }

    /**
     * Takes the first of 50 pooled widgets whose animId is -1. When all are in use, it returns
     * hudPanels[50], which every such call shares, so the array needs at least 51 entries.
     */
    public static Widget allocWidget(String text) {
        // -1 marks a free slot, -2 a text widget
        for (int i = 0; i < 50; i++) {
            if (hudPanels[i].widgetId == -1) {
                labels2[i] = text;
                hudPanels[i].widgetId = -2;
                hudPanels[i].animation = i;
                hudPanels[i].flags = 0;
                return hudPanels[i];
            }
        }
        return hudPanels[50];
    }

    public static void setWidgetText(Widget widget, String text) {
        if (widget != null) {
            labels2[widget.animation] = text;
        }
    }

    /**
     * Puts the widget back in the pool (animId -1) and drops its text. It does nothing when
     * labels2 has not been set.
     */
    public static void freeWidget(Widget widget) {
        if (widget == null || labels2 == null) {
            return;
        }
        widget.hide();
        labels2[widget.animation] = null;
        widget.widgetId = -1;
        widget.flags = 0;
        widget.frame = 0;
    }
  
  public static void hideAllPanels() {
    cancelPanel.hide();
    confirmPanel.hide();
    freeWidget(messagePanel);
    bottomBar.hide();
  }

  public static void showMessage(String res) {
    String t[] = new String[2];
    
    // t[0] names the current side and t[1] the other. With difficulty 1, the active player's label
    // takes the place of itemNames[0] in whichever slot it falls.
    if (currentIndex == 0) {
      t[0] = (difficulty == 1) ? labelBuffers[activePlayer][0].toString() : itemNames[currentIndex];
      t[1] = itemNames[1 - currentIndex];
    } else {
      t[0] = itemNames[currentIndex];
      t[1] = (difficulty == 1) ? labelBuffers[activePlayer][0].toString() : itemNames[1 - currentIndex];
    }
    
    // Names are substituted before wrapping at 80, so the count below reflects the final text.
    messagePanel = allocWidget(res = Strings.wrap(res = Strings.replace(res, headers, t), 80));
    messagePanel.wrapWidth = 79;
    messagePanel.offset = 0;
    messagePanel.mode = 2;
    messagePanel.flags = 1;
    messagePanel.visible = true;
    // scrollDown and scrollUp treat this countFields result as the number of wrapped lines.
    anchorFlags = countFields(res);
    
    messagePanel.show();
    bottomBar.width = 90;
    bottomBar.height = 54;
    bottomBar.enabled = false;
    bottomBar.visible = true;
    
    bottomBar.show();
    // confirmPanel marks that more than one page of three lines exists. scrollDown hides it on the
    // last page and scrollUp brings it back.
    if (anchorFlags > 3) {
      confirmPanel.show();
    }
    
    if (menuIndex >= 0) {
      if (dialogIds[menuIndex] == 0) {
        messagePanel.width = 0;
        bottomBar.enabled = true;
        // Up to three lines show at a time, at 19 px each plus 4 px. Two lines give 42, and five
        // or more give 61.
        bottomBar.height = (anchorFlags < 3 ? anchorFlags : 3) * 19 + 4;
      } else {
        messagePanel.width = 1;
      }
    }
  }

  /* pending dialogs are kept in a ring buffer of four entries */
  public static void showPrompt(int kind, int slot) {
    dialogs[queueHead] = getString(kind);
    dialogIds[queueHead] = slot;
    // Head equal to tail is read as empty, so at most three pending entries can be held at once.
    if (++queueHead >= 4) {
      queueHead = 0;
    }
  }

  public static int popQueue() {
    // Returns the slot index to read from dialogs and dialogIds, or -1 when the queue is empty.
    if (isQueueEmpty()) {
      return -1;
    }
    int ret = queueTail;
    if (++queueTail >= 4) {
      queueTail = 0;
    }
    return ret;
  }
  
  public static boolean isQueueEmpty() {
    return queueHead == queueTail;
  }
  
  private static void resetQueueHead() {
    // Moving head onto tail drops every pending entry.
    queueHead = queueTail;
  }

  public static void scrollDown() {
    if (messagePanel.offset < anchorFlags - 3) {
      // Scrolling moves a whole page of three lines. With 7 lines the offset goes 0, 3, 6;
      // reaching 6 hides confirmPanel, and the check above then stops further steps.
      messagePanel.offset += 3;
      // cancelPanel appears on leaving the first page, and scrollUp hides it again at offset 0.
      if (messagePanel.offset == 3) {
        cancelPanel.show();
      }
      if (messagePanel.offset >= anchorFlags - 3) {
        confirmPanel.hide();
      }
    }
    drawStatusLabel();
  }

  public static void scrollUp() {
    if (messagePanel.offset > 0) {
      messagePanel.offset -= 3;
      if (messagePanel.offset == 0) {
        cancelPanel.hide();
      }
      if (messagePanel.offset <= anchorFlags - 3) {
        confirmPanel.show();
      }
    }
    drawStatusLabel();
  }

  private static void layoutRow(int n, int res, boolean hasTitle, boolean wide) {
    int width = 0;
    // This is an 8 px margin top and bottom plus 13 px per row, so 4 rows give 68. A title adds 4
    // px per wrapped line of string res + n - 1, plus 4.
    int height = 8 + n * 13 + 8;
    
    if (hasTitle) {
      height += (countFields(Strings.wrap(getString(res + n - 1), 100)) + 1) * 4;
    }
    frameLabel.x = 0;

    if (cursorX == 3) {
      frameLabel.x = 19;
    } else if (cursorX == 0) {
      height += 13;
      if (currentScreenId == 4521990 || currentScreenId == 4521991 || currentScreenId == 4521994 || currentScreenId == 4521995) {
        height += 13;
      }
    } else if (cursorX == 11) {
      height -= 5;
    }
    
    if (!wide) {
      frameLabel.y = 35;
    } else {
      // Centres the frame vertically on y = 75, so a height of 68 puts its top at 41.
      frameLabel.y = 75 - (height >> 1);
    }
    frameLabel.width = 128;
    frameLabel.height = height;
    frameLabel.enabled = false;
    frameLabel.mode = 2;
    frameLabel.show();
  }

  private static void layoutBlock(int n, int res, boolean caps, boolean center, int filltext) {
    int width, width2 = 0;
    // The last of the n strings is not measured. With caps it becomes the title moved to the top
    // centre below.
    for (int i = 0; i < n - 1; i++) {
      width = stringWidth(getString(res + i));
      if (width > width2) {
        width2 = width;
      }
    }
    // Centres the widest row on x = 64, measured relative to frameLabel.x.
    int x = 64 - frameLabel.x - (width2 >> 1);
    int y;
    int fillText;
    
    // A value of -1 takes the top from frameLabel.y; any other value is used as the top directly.
    // With caps the top is inset 8 px and the first row sits 17 px below it; otherwise the gap is
    // 8 px.
    if (filltext == -1) {
      if (caps) {
        fillText = frameLabel.y + 8;
        filltext = 17;
      } else {
        fillText = frameLabel.y;
        filltext = 8;
      }
    } else {
      if (caps) {
        fillText = filltext + 8;
        filltext = 17;
      } else {
        fillText = filltext;
        filltext = 8;
      }
    }
    y = fillText + filltext;
    
    for (int i = 0; i < n; i++) {
      if (center) {
        iconPanels[i] = allocWidget(Strings.wrap(getString(res + i), 100));
      } else {
        iconPanels[i] = allocWidget(null);
      }
      // Rows sit 13 px apart, matching the per-row height layoutRow reserves.
      iconPanels[i].setup(39, x, y + i * 13, -99, -99, 0, 6, 2, true);
      iconPanels[i].show();
    }
    
    if (caps) {
      iconPanels[n - 1].x = 64;
      iconPanels[n - 1].y = frameLabel.y + 8;
      iconPanels[n - 1].flags |= 1;
    }
    
    // cursorY records how many panels exist, so updateMenu frees exactly these.
    cursorY = n;
    if (res != 4521984) {
      // The cursor sits 7 px left of the first row and 1 px lower, the same offsets moveSelection
      // uses for every row.
      cursorButton.x = iconPanels[0].x - 5 - 2;
      cursorButton.y = iconPanels[0].y + 1;
      cursorButton.show();
    }
    
    cursorButton.visible = true;
    iconSelected = true;
  }

  private static void buildRows(int n, int res, boolean caps) {
    for (int i = 0; i < n; i++) {
      if (caps) {
        iconPanels[i] = allocWidget(getString(res + i));
      } else {
        iconPanels[i] = allocWidget(null);
      }
      // All rows share one position and only the first is shown. With iconSelected false,
      // moveSelection swaps the shown panel instead of moving a cursor.
      iconPanels[i].setup(39, 64, 120, -99, -99, 1, 6, 2, false);
    }

    iconPanels[0].show();
    cursorY = n;
    iconSelected = false;
  }

  public static void enterState(int flags) {
    anchorX = 0;
    cursorX = flags;
    
    frameLabel.visible = true;

    switch (flags) {
      case 0:
        int panelCount = 1;
        
        switch (currentScreenId) {
          case 4521984:
            layoutRow(1, 4521984, true, true);
            layoutBlock(1, 4521984, false, false, -1);
            
            Widget panel;
            String rows;
            cursorCount = 0;
            
            if (difficulty == 1 && difficulty2 != 3 && MenuScreen.stage != 5) {
              panelCount = 3;
              layoutRow(3, 4521984, false, true);
              layoutBlock(3, 4521984, false, false, -1);
              
              setWidgetText(iconPanels[0], Strings.wrap(getString(4521984), 100));
              panel = iconPanels[2];
              rows = Integer.toString(buttonStates[activePlayer][5]) + getString(4521985);
            } else {
              panel = iconPanels[0];
              rows = Strings.wrap(getString(4521984), 100);
            }
            setWidgetText(panel, rows);
            frameLabel.height += 15;
            break;
          default:
            layoutRow(1, currentScreenId, true, true);
            layoutBlock(1, currentScreenId, false, false, -1);
            cursorCount = 0;
            
            setWidgetText(iconPanels[0], Strings.wrap(getString(currentScreenId), 100));
        }
       
        for (int i = 0; i < panelCount; i++) {
          iconPanels[i].flags = 1;
          iconPanels[i].x = 64;
          iconPanels[i].visible = true;
        }
        frameLabel.enabled = true;
        break;
      case 1:
        layoutRow(7, 4390962, true, true);
        layoutBlock(7, 4390962, true, true, -1);
       
        cursorCount = 6;
        effectPlaying = false;
        for (int i = 0; i < 7; i++) {
          iconPanels[i].visible = true;
        }
        break;
      case 3:
        layoutRow(4, 4784128, true, true);
        layoutBlock(8, 4784128, true, false, -1);
       
        cursorCount = 3;
        for (int i = 0; i < 8; i++) {
          if (i < 3) {
            setWidgetText(iconPanels[i], getString(4784128 + i));
          }
          iconPanels[i].visible = true;
        }

        if (backButton != null && !backButton.enabled) {
          hasUnlocked = false;
        }
        setWidgetText(iconPanels[3], getString(Input.enabled ? 4784155 : 4784156));
        setWidgetText(iconPanels[4], getString(MenuScreen.hasUnlocked ? 4784155 : 4784156));

        for (int i = 0; i < 3; i++) {
          iconPanels[3 + i].x = 96;
          iconPanels[3 + i].y = iconPanels[i].y;
        }
        
        iconPanels[3].wrapWidth = 90;
        iconPanels[4].wrapWidth = 90;
        iconPanels[3].x = 101;
        iconPanels[4].x = 101;
        iconPanels[3].flags |= 1;
        iconPanels[4].flags |= 1;
        iconPanels[5].wrapWidth = 81;
        
        setWidgetText(iconPanels[7], getString(4784132));
       
        frameLabel.x = 0;
        frameLabel.dirty = true;
        iconPanels[4].enabled = false;
        break;
      case 4:
        layoutRow(6, 4587520, true, true);
        layoutBlock(6, 4587520, true, true, -1);
      
        cursorCount = 5;
        frameLabel.dirty = true;
        break;
      case 6:
        buildRows(9, 4718592, true);
      
        cursorCount = 9;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(getImage(22), 0, 0, 20);
        hasLoadedSave = false;
        break;
      case 7:
        layoutRow(4, 4718610, true, true);
        layoutBlock(4, 4718610, true, true, -1);
      
        cursorCount = 3;
        break;
      case 8:
        layoutRow(6, 4718619, true, true);
        layoutBlock(6, 4718619, true, true, -1);
      
        cursorCount = 5;
        break;
      case 9:
        layoutRow(3, 4718614, true, true);
        layoutBlock(3, 4718614, true, true, -1);
       
        cursorCount = 2;
        break;
      case 11:
        layoutRow(2, 0, false, true);
        layoutBlock(2, 4718625, false, true, -1);
      
        cursorCount = 2;
        break;
    }
  }
  
  public static void updateMenu() {
    if (cursorX == 1) {
      effectPlaying = true;
    } else if (cursorX == 6) {
      hasLoadedSave = true;
    }
    
    for (int i = 0; i < cursorY; i++) {
      iconPanels[i].visible = false;
      freeWidget(iconPanels[i]);
    }
    
    if (iconSelected) {
      frameLabel.hide();
    }
    if (cursorX != 0) {
      cursorButton.hide();
    }
  }

  public static int moveSelection(boolean two, boolean left) {
    int direction = directionPressed(131076, 1048832);
    if (!left) {
      // Without left, a second pair of keys also moves the selection, and opposite presses cancel
      // out.
      direction += directionPressed(262160, 524352);
    }

    if (direction != 0) {
      if (iconSelected) {
        if (Game.stateStack[Game.stateDepth] != 37) {
          cursorButton.paint(graphics, 0, 0);
        }
       
        iconPanels[anchorX].dirty = true;
        // Adding cursorCount before the modulo keeps the index non-negative, since Java's % keeps
        // the sign of the dividend: cursor 0, direction -1, count 6 gives 5. Direction reaches ±2
        // when both key pairs are held, which still wraps for counts of 2 or more. cursorCount
        // must not be zero.
        anchorX = (anchorX + direction + cursorCount) % cursorCount;
        cursorButton.x = iconPanels[anchorX].x - 5 - 2;
        cursorButton.y = iconPanels[anchorX].y + 1;
        cursorButton.dirty = true;
        iconPanels[anchorX].dirty = true;
      } else if (!two) {
        iconPanels[anchorX].hide();
        anchorX = (anchorX + direction + cursorCount) % cursorCount;
        iconPanels[anchorX].show();
      } else {
        if (direction < 0) {
          iconPanels[(anchorX - 2 + cursorCount) % cursorCount].show();
          anchorX--;
        } else {
          iconPanels[(anchorX + 2 + cursorCount) % cursorCount].show();
          anchorX++;
        }
        anchorX = (anchorX + cursorCount) % cursorCount;
      }
    }
    return direction;
  }
  
  private static int directionPressed(int a, int b) {
    // The first key mask wins when both are down.
    if (isKeyDown(a)) {
      return -1;
    }
    if (isKeyDown(b)) {
      return 1;
    }
    return 0;
  }
  
  private static void refreshColors() {
    for (int i = 0; i < 16; i++) {
      actorSlots[i].copyFrom(actorTemplates[i]);
      actorEnabled[i] = actorTemplates[i].hidden;
      actorX[i] = actorTemplates[i].x;
      actorY[i] = actorTemplates[i].y;
    }
    setVector(projectileX, animOffsets);
    setVector(columnOrder, cameraTable);
   
    if (enemyAlive) {
      enemyAlive = false;
    }
  }
  
  public static void nextItem() {
    // currentIndex toggles between 0 and 1, and lastSide keeps the value it held before.
    lastSide = currentIndex;
    if (++currentIndex > 1) {
      currentIndex = 0;
    }
  }
  
  public static void previousItem() {
    lastSide = currentIndex;
    if (--currentIndex < 0) {
      currentIndex = 1;
    }
  }

  public static void handleCollision(Actor actor, Actor hittable) {
    addCollisionEntry(actor, hittable);
    // The pair is recorded even when the actor has no body.
    if (actor.body == null) {
      return;
    }
    
    switch (hittable.kind) {
      case 1:
        int i = actor.id;
        int num = hittable.id;
        
        // The held bit spreads across the contact. If the actor holds it, the hittable gets it;
        // otherwise it passes from the hittable to the actor. Ids are used as bit positions, so
        // they must stay within 0 to 31.
        int bit = heldMask >> i & 1;
        if (bit != 0) {
          heldMask |= bit << num;
        } else {
          bit = heldMask >> num & 1;
          if (bit != 0) {
            heldMask |= bit << i;
          }
        }
        
        // Id 0 never enters lineStart. A contact between two other ids marks both ends.
        if (i != 0 && num != 0) {
          lineStart |= (1 << num);
          lineStart |= (1 << i);
        }
        break;
      case 2:
        i = actor.id;
        // blockedMask keeps four ints per side, and only the first of the side's group is tested
        // here.
        if (gameMode == 2 || (blockedMask[(currentIndex << 2) + 0] & (1 << i)) != 0) { 
          hitCount2++;
          if (i != 0 && (heldMask & (1 << i)) != 0) {
            bitsA = true;
          }
          if (i != 0 && (lineStart & (1 << i)) != 0) {
            bitsB = true;
          }
        }
        break;
      case 8:
      case 16:
      case 32:
      case 64:
        i = actor.id;
        heldMask |= (1 << i);
        break;
    }

    int type;
    
    // Only kinds 1 and 2 raise an input trigger, using the same number. Every other kind returns
    // here.
    switch (hittable.kind) {
      case 1:
        type = 1;
        break;
      case 2:
        type = 2;
        break;
      default:
        return;
    }
    
    Input.trigger(type);
  }

  private static void addCollisionEntry(Actor actor, Actor hittable) {
    // The list caps at 200 pairs. Later contacts are dropped from the list with a warning, but
    // handleCollision still applies their effects.
    if (animFrame2 >= 200) {
      System.err.println("WARNING: Cannot add to collision list: full.");
      return;
    }
    
    /* skip a pair that repeats the last entry */
    if (animFrame2 > 0 && actor == collisionPairs[animFrame2 - 1][0] && hittable == collisionPairs[animFrame2 - 1][1]) {
      return;
    }
  
    // Only the last entry is compared, so the sequence A-B, C-D, A-B still stores A-B twice.
    collisionPairs[animFrame2][0] = actor;
    collisionPairs[animFrame2][1] = hittable;
    animFrame2++;
  }

  public static void resetCollisionState() {
    cellTotal = 0;
    bitsA = bitsB = false;
    lineStart = 0;
    heldMask = 0;
    hitCount2 = 0;
  }
  
  public static void resetLoadState() {
    // isSaving keeps positions and actors through one reset and is cleared afterwards.
    if (!isSaving) {
      comboMeter = 1;
      currentIndex = 0;
      originX = 0;
      originY = 0;
      for (Actor actor = currentModel; actor != null; actor = actor.next) {
        actor.reset();
      }
    }
    isSaving = false;
    resetQueueHead();
    footerFlags[0] = false;
    footerFlags[1] = false;
    endRequested = false;
    
    coords[0] = 0;
    coords[1] = 0;
    isTouching = false;
    awaitingRetry = false;
    isBlocked = false;
    
    // With difficulty2 at 56, the button, focus and second score and combo values survive the
    // reset.
    if (difficulty2 != 56) {
      buttonUp = false;
      buttonDown = false;
      gridFocused = false;
      bestScore2 = 0;
      comboCount2 = 0;
    }
  
    for (int i = 0; i < 4; i++) {
      bonusTable[0][i] = 0;
      bonusTable[1][i] = 0;
    }

    iconSprites[itemIds2[0]].setFrame(0);
    iconSprites[itemIds2[1]].setFrame(0);

    // This is the same zoom releaseSprites sets: 128 * 1024 = 131072.
    cameraZoom = 128 * 1024;
    setVectorXY(cameraTable, 0, 16 * 1024);
    setViewOffset(0);

    tickAll();

    lastInput = 0;

    resetCollisionState();

    enemyAlive = true;

    arrowSprites[0].setPosition(originX - 37 + 2, originY + 134);
    arrowSprites[1].setPosition(originX + 114, originY + 134);

    arrowButtons[0].setPosition(29, 27);
    arrowButtons[1].setPosition(92, 27);

    arrowSprites[0].width = 0;
    arrowSprites[1].width = 0;
    iconSprites[itemIds2[0]].visible = true;
    iconSprites[itemIds2[1]].visible = true;

    isDirty = false;
    animFrame = 0;
    animTimer = 0;
    
    setPanelsVisible(true, true, true, false);

    reloadActors();
  }

  public static void startLevel(boolean bol) {
    resetQueueHead();
    
    stage = 0;
    gameMode = 0;
    numberOfPlayers = 0;
    autoTarget = true;
    currentIndex = 1;
    
    int col = 0;
    int num = bitcount(bestScore) - 1;
    gridOffsets[1] = 0;
    selectItem(num);
    int count = bitcount(bestScore);
    
    if (bol) {
      currentIndex = 0;
      // With count 3 and num 2, a draw of 0 gives (2 + 0 + 1) % 3 = 0. bestScore needs at least
      // one set bit, or the modulo divides by zero.
      int other = (num + randomInt(count - 1) + 1) % count;
      gridOffsets[0] = -1;
      selectItem(other);
    }

    currentIndex = 0;
    lastSide = 1;
  
    captionY = 4;
    isDirty = false;
    animFrame = 0;
    animTimer = 0;
    reloadActors();
  }
 
  public static void startNextLevel() {
    if (!isSaving) {
      comboMeter = 1;
      currentIndex = 0;
      
      originX = 0;
      originY = 0;
      
      for (Actor actor = currentModel; actor != null; actor = actor.next) {
        actor.reset();
      }
    } else {
      isSaving = false;
    }
    
    resetQueueHead();

    int side = buttonStates[activePlayer][4] >> 1;

    if (iconSprites[itemIds2[1]] != null) {
      iconSprites[itemIds2[1]].hide();
    }
   
    itemIds2[1] = side;
    // Skips over the item already on side 0 so the two sides never share an item. With itemIds2[0]
    // = 2, side 1 stays 1 and side 2 becomes 3. reloadActors scans ids 0 to 6, so side should stay
    // at most 5.
    if (side >= itemIds2[0]) {
      itemIds2[1]++;
    }
   
    currentIndex = 1;
    lastSide = 0;
    selectItem(itemIds2[1]);
    
    stage = 1;
    gameMode = buttonStates[activePlayer][2];

    coords[0] = 0;
    coords[1] = 0;
    captionY = 60;
    isDirty = false;
    animFrame = 0;
    animTimer = 0;
    reloadActors();
  }
  
  /* unloads the resources of every item that is not one of the two in play */
  private static void reloadActors() {
    int index = 0;
    
    byte[] data = getByteResource(91);
    // Every item not in play has its two resources marked unloaded and its first frame dropped
    // before loadResources(-1) runs.
    for (int i = 0; i < 7; i++) {
      if (i == itemIds2[0] || i == itemIds2[1]) {
        continue;
      }
      index = i << 2;
      
      // kindTable holds 9-byte records, and item i uses record 46 + i, reading the int at byte 4.
      // For i = 2 that is offset 9 * 48 + 4 = 436. The byte resource read above holds one 4-byte
      // int per item at i << 2.
      markUnloaded(readInt(kindTable, 9 * (46 + i) + 4));
      markUnloaded(readInt(data, index));

      if (iconSprites[i].frames != null) {
        iconSprites[i].frames[0 * 3 + 0] = null;
      }
    }
    loadResources(-1);
  }
  
  public static void releaseSprites() {
    stopAll();
    // Each widget is null-checked, so this can run before the sprites and buttons exist.
    if (arrowSprites != null) {
      if (arrowSprites[0] != null) arrowSprites[0].hide();
      if (arrowSprites[1] != null) arrowSprites[1].hide();
    }
    if (bgSprite != null && bgSprite.sprite != null) {
      bgSprite.sprite.hide();
      if (MenuScreen.hasOverlay) {
        bgSprite.sprite.visible = false;
      }
    }
    if (backButton != null) {
      backButton.hide();
      if (MenuScreen.hasOverlay) {
        backButton.visible = false;
      }
    }
    
    stopEffects();
    if (helpButtons != null) {
      if (helpButtons[0] != null) helpButtons[0].hide();
      if (helpButtons[1] != null) helpButtons[1].hide();
    }
    if (iconSprites != null) {
      for (int i = 0; i < iconSprites.length; i++) {
        if (iconSprites[i] != null) {
          iconSprites[i].hide();
        }
      }
    }
    // hasOverlay is cleared only after it has decided whether the widgets above are also
    // deactivated.
    if (MenuScreen.hasOverlay) {
      if (MenuScreen.hudLeft != null) {
        MenuScreen.hudLeft.hide();
      }
      MenuScreen.hasOverlay = false;
    }
    resetPanels();
    cameraZoom = 128 * 1024;
    
    isRunning = false;
    animFrame = 0;
    animTimer = 0;
  }

  private static void drawLabels(Graphics g) {
    // Walks the actors after bottomPanel and stops at the end of the list or at the first id above
    // 15. Each label is drawn 2 px above its sprite.
    for (Actor next, actor = bottomPanel; (next = actor.next) != null && next.id <= 15; actor = next) { 
      if (!next.hidden) {
        drawCentered(g, Integer.toString(next.id), next.sprite.x, next.sprite.y - 2, 0);
      }
    }
  }

    private static void drawBox(Graphics graphics, int x, int y, int color) {
    	// drawRect with width 11 touches 12 columns and height 10 touches 11 rows, hence the 12 by
    	// 11 clip.
    	graphics.setClip(x, y, 12, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 11, 10);
        graphics.setColor(0x333399);
        graphics.drawRect(x, y, 11, 10);
    }

    /**
     * Runs script ops until the 0xE0 terminator: the high nibble is the op,
     * the low nibble the actor index.
     */
    public static void runSpriteScript() {
        while (true) {
            // The op and the actor index come from the same byte, so the op is read before the
            // index read advances dialogIndex.
            int raw = scriptBytes[dialogIndex] & 240;
            int idx = scriptBytes[dialogIndex++] & 15;
            // The actor is looked up before the terminator test, so even the 0xE0 byte's low
            // nibble must be a valid actorTemplates index.
            Actor a = actorTemplates[idx];
            if (raw == 224) break;
            if (raw == 0) {
                // move: signed 4-bit dx in the high nibble, dy in the low nibble
                byte d = scriptBytes[dialogIndex++];
                // Both nibbles are sign-extended: d = 0x1F gives tx = 1, ty = -1; d = (byte) 0xF2
                // gives tx = -1, ty = 2, so each step is -8..7.
                int tx = d >> 4, ty = (d << 28) >> 28;
                // Positions accumulate in spriteDurations as x,y pairs per actor; 16 actors fill
                // the 32 entries that resetSpriteOffsets restores.
                short px = (spriteDurations[idx << 1] += tx), py = (spriteDurations[(idx << 1) + 1] += ty);
                a.sprite.setPosition(px + originX, py + originY);
                if (a.sprite.height != 0) { a.sprite.setFrame(0); };
            } else if (raw == 16) {
                // Actors above layer 8 get a random frame 2..5; masking with 3 keeps the offset
                // non-negative even though nextInt is signed.
                a.sprite.setFrame(a.id > 8 ? (rng.nextInt() & 3) + 2 : 2);
            } else if (raw == 32) {
                a.template = templatePool[0];
                a.sprite.height = 1;
                a.active = true; a.sprite.rate = 1; a.ready = true;
                a.sprite.show();
            }
        }
        frameCounter++;
    }

    public static void resetSpriteOffsets() {
        System.arraycopy(spriteFrames, 0, spriteDurations, 0, 32);
    }

    public static void loadLevel() {
    	int idx;
    	if (gameMode == 2) {
    	    idx = 86;
    	    if (randomInt(3) == 2) {
    		idx = 87;}
    	    // Checked after the random pick and before the lower threshold, so a value under
    	    // 0x2666 always ends on the last choice; reordering changes which resource loads.
    	    if (animFrame < 0x3CCC) { // 15564
    		idx = 89;}
    	    if (animFrame < 0x2666) { // 9830
    		idx = 88;}
    	} else {
    	    idx = 82;
    	    if (randomInt(3) == 2) {
    		idx = 83;}
    	    if (animFrame < 0x3CCC) { // 15564
    		idx = 85;}
    	    if (animFrame < 0x2666) { // 9830
    		idx = 84;}
    	}
    	if (scriptBytes != null)
    	    scriptBytes = null;
    	byte[] d = getByteResource(idx);
    	int off = 0;
    	// animFrame picks the resource above and is then replaced by the first header word.
    	animFrame = readInt(d, off);
    	off += 4;
    	animOffsets[0] = readInt(d, off);
    	off += 4;
    	animOffsets[1] = readInt(d, off);
    	off += 4;
    	anchorY2 = readInt(d, off);
    	off += 4;
    	// The header is four ints, two skipped bytes and two ints, 26 bytes; the 32 offset bytes
    	// follow, and the script starts at byte 58.
    	off += 2;
    	levelWidth = readInt(d, off);
    	off += 4;
    	levelHeight = readInt(d, off);
    	off += 4;
    	frameCounter = 0;
    	dirty = false;
    	for (int i = 0; i < 32; i++) {
    	    // Bytes are sign-extended, so stored offsets range from -128 to 127.
    	    spriteFrames[i] = d[off++];
    	}
    	scriptBytes = new byte[d.length - off];
    	System.arraycopy(d, off, scriptBytes, 0, scriptBytes.length);
        }

    private static void preloadResources(int level) {
    	// Level 8 uses resources 82..85 and level 9 uses 86..89, the same sets loadLevel chooses
    	// from for the two game modes.
    	if (level == 8) {
    	    markLoaded(82);
    	    markLoaded(83);
    	    markLoaded(85);
    	    markLoaded(84);
    	}
    	if (level == 9) {
    	    markLoaded(86);
    	    markLoaded(87);
    	    markLoaded(89);
    	    markLoaded(88);
    	}
    	loadResources(-1);
    }

    public static void unloadResources(int level) {
        if (level == 8) {
            markUnloaded(82);
            markUnloaded(83);
            markUnloaded(85);
            markUnloaded(84);
        }
        if (level == 9) {
            markUnloaded(86);
            markUnloaded(87);
            markUnloaded(89);
            markUnloaded(88);
        }
        loadResources(-1);
    }

    public static void startChain(Actor sprite) {
        // Walks the chain until null or layer above 15; active actors are skipped.
        for (; sprite != null && sprite.id <= 15; sprite = sprite.next)
            if (!sprite.active)
                sprite.sprite.show();
    }

    public static void stopChain(Actor sprite) {
        for (; sprite != null && sprite.id <= 15; sprite = sprite.next)
            if (!sprite.active)
                sprite.sprite.hide();
    }

    private static void loadTileImages() {
    	for (Actor a = MenuScreen.bottomPanel; a.next != null && a.next.id <= 15; a = a.next) {
    	    // Layer 8 keeps its frame; layers 1..7 get image 26 and every other layer up to 15
    	    // gets image 28.
    	    if (a.next.id == 8) {
    	    } else if (a.next.id >= 1 && a.next.id < 8) {
    		a.next.sprite.frames[0] = getImage(26);
    	    } else {
    		a.next.sprite.frames[0] = getImage(28);
    	    }
    	}
    	blockedMask[1] = 65278;
    	blockedMask[5] = 65278;
    	blockedMask[0] = 65278;
    	blockedMask[4] = 65278;
    	dirty2 = true;
        }

    private static void loadSpriteImages() {
    	int index = 1;
    	for (Actor a = MenuScreen.bottomPanel, a2 = a.next; a2 != null && a2.id <= 15; a = a2, a2 = a.next) {
    	    // index starts at 1, so the first actor after bottomPanel takes kindTable2 row 1
    	    // rather than row 0.
    	    a2.sprite.frames[0] = getImage(readInt(kindTable, 9 * index + 4));
    	    index++;
    	}
    	blockedMask[1] = 65278;
    	blockedMask[5] = 65278;
    	blockedMask[0] = 65278;
    	blockedMask[4] = 65278;
    	dirty2 = true;
        }

    public static void buildSequence() {
    	Game.depth = 0;
    	Game.stack[Game.depth] = 0;
    	Game.visit(Game.stack[Game.depth], 0);
    	// Each pass takes the next collision pair while collisionCheck is below animFrame2; once
    	// they run out, the menu fields are cleared to -1, null and 0.
    	while (Game.stack[Game.depth] != -1) {
    	    Game.visit(Game.stack[Game.depth], 1);
    	    if (collisionCheck < animFrame2) {
    		menuOffset = collisionPairs[collisionCheck][1].kind;
    		menuWidth = collisionPairs[collisionCheck][0].id;
    		menuHeight = collisionPairs[collisionCheck][1].id;
    		activeSprites = collisionPairs[collisionCheck++];
    	    } else {
    		menuWidth = menuHeight = -1;
    		activeSprites = null;
    		menuOffset = 0;
    	    }
    	}
        }

    private static void drawCrosshair(Graphics graphics, int x, int y) {
        graphics.setColor(0xFF0000);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }

    public static void drawHud() {
    	iconSprites[itemIds2[0]].setPosition(originX + 2 - 37, originY + 132 - 13);
    	iconSprites[itemIds2[1]].setPosition(originX + 103, originY + 132 - 13);
    	setBlockEnabled(false, itemIds2[0]);
    	setBlockEnabled(true, itemIds2[1]);
    	arrowButtons[0].setPosition(29, 27);
    	arrowButtons[1].setPosition(92, 27);
    	arrowSprites[0].setPosition(originX - 37 + 2, originY + 134);
    	arrowSprites[1].setPosition(originX + 114, originY + 134);
    	helpButtons[0].setPosition(originX + 5 - 37, originY + 135 - 13);
    	helpButtons[1].setPosition(originX + 95, originY + 135 - 13);
    	bgSprite.update();
        }

    public static void updateHud() {
    	iconSprites[itemIds2[0]].hide();
    	iconSprites[itemIds2[1]].hide();
    	if (Game.stateStack[Game.stateDepth] == 17) {
    	    arrowButtons[currentIndex].hide();
    	}
    	// The arrows are disabled only when an end is requested and dirty2 is clear.
    	if (!dirty2 && endRequested) {
    	    arrowSprites[0].enabled = false;
    	    arrowSprites[1].enabled = false;
    	    arrowSprites[0].hide();
    	    arrowSprites[1].hide();
    	} else {
    	    arrowSprites[0].show();
    	    arrowSprites[1].show();
    	}
    	helpButtons[0].hide();
    	helpButtons[1].hide();
    	drawHud();
        }

    public static void resetHud() {
    	iconSprites[itemIds2[0]].show();
    	iconSprites[itemIds2[1]].show();
    	// The arrow and help arrays may be null here; iconSprites and itemIds2 must not be.
    	if (arrowButtons != null) {
    	    arrowButtons[0].show();
    	    arrowButtons[1].show();
    	}
    	if (arrowSprites != null) {
    	    arrowSprites[0].show();
    	    arrowSprites[1].show();
    	}
    	if (helpButtons != null) {
    	    helpButtons[0].show();
    	    helpButtons[1].show();
    	}
        }

    public static void drawStatusLabel() {
    	if (menuIndex >= 0) {
    	    switch (dialogIds[menuIndex]) {
    	    case 0:
    		// Case 0 centres the bar on y = 80 in absolute coordinates; the other cases are
    		// relative to originX and originY. The bar is placed first because the panels read
    		// bottomBar.top.
    		bottomBar.setPosition(19, 80 - (bottomBar.height >> 1));
    		messagePanel.setPosition(64, bottomBar.y + 6);
    		cancelPanel.setPosition(64, bottomBar.y + 1);
    		MenuScreen.confirmPanel.setPosition(64, bottomBar.y + bottomBar.height - 1);
    		break;
    	    case 1:
    		bottomBar.setPosition(14 + originX, 60 + originY);
    		messagePanel.setPosition(59 + originX, bottomBar.y + 3);
    		cancelPanel.setPosition(59 + originX, bottomBar.y + 1);
    		MenuScreen.confirmPanel.setPosition(59 + originX, bottomBar.y + 54 - 1);
    		break;
    	    case 2:
    		bottomBar.setPosition(-8 + originX, 74 + originY);
    		messagePanel.setPosition(37 + originX, bottomBar.y + 3);
    		cancelPanel.setPosition(37 + originX, bottomBar.y + 1);
    		MenuScreen.confirmPanel.setPosition(37 + originX, bottomBar.y + 54 - 1);
    		break;
    	    }
    	}
        }

    public static void selectItem(int itemId) {
    	itemIds2[currentIndex] = itemId;
    	// A slot whose grid offset is -1 reuses slot 0's target; otherwise the target is itemId +
    	// 1.
    	itemTargets[currentIndex] = gridOffsets[currentIndex] == -1 ? itemTargets[0] : itemId + 1;
    	Widget.select(itemTargets[currentIndex]);
    	itemNames[currentIndex] = getString(0x4b0000 + itemId);
    	// On difficulty 1, slot 0 shows the player's label, yet itemNames is still updated.
    	if (difficulty == 1 && currentIndex == 0) {
    	    setWidgetText(helpButtons[currentIndex], labelBuffers[activePlayer][0].toString());
    	} else {
    	    setWidgetText(helpButtons[currentIndex], itemNames[currentIndex]);
    	}
        }
    public static boolean isItemSelected(int id) {
    	if (currentIndex == 0) {
    	    return hasItemFlag(id);
    	}
		else if (hasItemFlag(id) && id != itemIds2[0])
    	    return true;
    	return false;
        }

    /**
     * Java masks the shift to 5 bits, so flags are meaningful only for 0..31; flag 32 would test
     * bit 0.
     */
    private static boolean hasItemFlag(int flag) { return (bestScore & (1 << flag)) != 0; }

    public static void setDeadline(long ms) { deadline = Input.currentTime + ms; }

    /**
     * The test is strict, and a cleared deadline of 0 reads as passed once Input.currentTime is positive.
     */
    public static boolean isDeadlinePassed() { if (deadline < Input.currentTime) return true; return false; }

    public static void clearDeadline() { deadline = 0; }

    /** Counts the {@code -1} section dividers in a table of 4-byte words. */
    private static int countSections(byte[] data) {
        int count = 0;
        // Each section is closed by a -1 word, so [5, 7, -1, 9, -1] counts 2 sections, and words
        // after the last divider form no section.
        for (int i = 0; i < data.length - 1; i += 4) {
            if (readInt(data, i) == -1) count++;
        }
        return count;
    }

    /** Items for section {@code n}. Same divider scan as {@link #countSections}. */
    private static int countSectionItems(byte[] data, int n) {
        int level = 0, items = 0;
        // The loop stops at the divider that closes section n; for [5, 7, -1, 9, -1] section 0 has
        // 2 items and section 1 has 1.
        for (int i = 0; i < data.length - 1 && level <= n; i += 4) {
            if (readInt(data, i) == -1) { if (++level > n) ; else { items = 0; } }
            else items++;
        }
        return items;
    }

    /** Byte offset of the start of section {@code n}'s items. */
    private static int sectionOffset(byte[] data, int n) {
        // here counts items in sections 0..n and items ends as section n's count; for words [5, 7,
        // -1, 9, -1] and n = 1 this gives (3 - 1 + 1) * 4 = 12, the byte offset of 9.
        int level = 0, items = 0, here = 0, found = 0;
        for (int i = 0; i < data.length - 1 && level <= n; i += 4) {
            if (readInt(data, i) == -1) { if (++level > n) { found = 1; } else { items = 0; } }
            else if (found == 0) { items++; here++; }
        }
        return (here - items + n) * 4;
    }

    private static byte[] loadTileLayers(int dataId, int kindId, int idId, boolean ignore) {
        byte[] kinds = null, ids = null;
        markLoaded(kindId);
        markLoaded(idId);
        loadResources(-1);
        kinds = getByteResource(kindId);
        ids = getByteResource(idId);
        // Built once per dataId: the first pass sizes each section from the non -1 ids in its kind
        // rows, the second fills them in the same +4 then +0 order. Sections with no ids stay
        // null.
        if (levelData[dataId] == null && levelData[dataId] == null) {
            levelData[dataId] = new int[countSections(ids)][];
            for (int i = 0; i < levelData[dataId].length; i++) {
                int items = 0, start = sectionOffset(ids, i), itemsOfSection = countSectionItems(ids, i);
                for (int j = start; j < start + itemsOfSection * 4; j += 4) {
                    int id = readInt(ids, j), off = id * 9;
                    int kindA = readInt(kinds, off + 4), kindB = readInt(kinds, off + 0);
                    if (kindA != -1) items++;
                    if (kindB != -1) items++;
                }
                if (levelData[dataId][i] == null && items > 0) levelData[dataId][i] = new int[items];
            }
            for (int i = 0; i < levelData[dataId].length; i++) {
                int items = 0, start = sectionOffset(ids, i), itemsOfSection = countSectionItems(ids, i);
                for (int j = start; j < start + itemsOfSection * 4; j += 4) {
                    int id = readInt(ids, j), off = id * 9;
                    int kindA = readInt(kinds, off + 4), kindB = readInt(kinds, off + 0);
                    if (kindA != -1) levelData[dataId][i][items++] = kindA;
                    if (kindB != -1) levelData[dataId][i][items++] = kindB;
                }
            }
        }
        if (maxLayerCount < levelData[dataId].length) maxLayerCount = levelData[dataId].length;
        // With ignore set the kind table is released and null is returned; otherwise the caller
        // keeps the table, as initTileTables does with kindTable2.
        if (ignore) { markUnloaded(kindId); loadResources(-1); kinds = null; }
        return kinds;
    }

    private static byte[] loadLayer(int dataId, int id, boolean ignore) {
        byte[] ids = null;
        markLoaded(id);
        loadResources(-1);
        ids = getByteResource(id);
        if (levelData[dataId] == null) {
            if (levelData[dataId] == null) {
                levelData[dataId] = new int[countSections(ids)][];
                for (int i = 0; i < levelData[dataId].length; i++)
                    if (countSectionItems(ids, i) != 0) levelData[dataId][i] = new int[countSectionItems(ids, i)];
            }
            int items = 0, section = 0;
            for (int i = 0; i < ids.length - 1; i += 4) {
                if (readInt(ids, i) == -1) { section++; items = 0; }
                else { levelData[dataId][section][items] = readInt(ids, i); items++; }
            }
            if (maxLayerCount < levelData[dataId].length) maxLayerCount = levelData[dataId].length;
        }
        if (ignore) { markUnloaded(id); loadResources(-1); ids = null; }
        return ids;
    }

    private static int countPieces(int in) {
        if (levelData == null) return 0;
        int items = 0, section = in;
        for (int i = 3; i < levelData.length; i++) {
            if (levelData[i] == null) continue;
            if (section < levelData[i].length) {
                if (levelData[i][section] == null) continue;
                // Each layer from 3 up adds its section length minus one; layer 3 also loads each
                // listed resource and adds its nextByte value.
                items += levelData[i][section].length - 1;
                if (i == 3) {
                    for (int j = 0; j < levelData[i][section].length; j++) {
                        markLoaded(levelData[i][section][j]);
                        loadResources(-1);
                        items += nextByte(levelData[i][section][j]);
                    }
                }
            }
        }
        return items;
    }

    private static void computeLoadCost(int section) {
    	loadBase = loadedTotal = ammo = spare = lastTick = exp = 0;
        // Pieces and pending loads are only counted for a level not yet completed.
        if (!isTileEnabled(currentLevel)) {
            ammo = countPieces(section);
        }
        for (int i = 0; i < 3; i++) {
            if (isTileLoaded(i, section, 0)) {
                for (int j = 0; j < levelData[i][section].length; j++) {
                    markLoaded(levelData[i][section][j]);
                }
            }
        }
        if (!isTileEnabled(currentLevel)) {
            ammo += getPendingCount();
         }
    }

    private static void streamTile(int index, int section, int value) {
        if (!isTileLoaded(index, section, value)) {
        	return;
        }
        // A new entry starts when lastTick is 0: its id and step count are latched, and maxShield
        // drops on every step but the last.
        if (lastTick == 0) {
            armor = levelData[index][section][value];
            exp = nextByte(armor);
        }
        spawnEntry(armor, lastTick);
        if (++lastTick < exp) {
        	maxShield--;
        }
        else {
        	// When an entry finishes, its step count is added to loadedTotal and the next call
        	// starts a fresh entry.
        	loadedTotal += lastTick;
        	lastTick = 0;
        }
    }

    private static void streamTileStep(int layer, int section, int itemIndex) {
    	if (!isTileLoaded(layer, section, itemIndex)) {
    	    return;
    	}
    	markLoaded(levelData[layer][section][itemIndex]);
    	// ammo must be at least 4 whenever itemIndex is non-zero, since ammo / 4 is the divisor;
    	// pending marks are applied every ammo / 4 items.
    	if (itemIndex != 0 && itemIndex % (ammo / 4) == 0) {
    	loadResources(-1);
    	}
        }

    private static void initTileTables() {
    	if (levelData == null) {
    	    levelData = new int[5][][];
    	    // Resource 96 serves as the id list for layer 1's kind table and as the plain list for
    	    // layer 4.
    	    kindTable = loadTileLayers(1, 11, 96, false);
    	    loadLayer(0, 97, true);
    	    loadLayer(2, 99, true);
    	    loadLayer(3, 98, true);
    	    loadLayer(4, 96, true);
    	
    	// Sized after every layer is loaded, so it covers the longest layer.
    	completed = new boolean[maxLayerCount];
    	}
        }

    private static void loadTileById(int id) {
    	int idOff = id * 9;
    	int idA = readInt(kindTable, idOff + 4), idB = readInt(kindTable, idOff + 0);
    	if (idA != -1) markLoaded(idA);
    	if (idB != -1) markLoaded(idB);
    	loadResources(-1);
    	initStage(id);
        }

    public static void unloadTile(int id) {
    	int idOff = id * 9;
    	int idA = readInt(kindTable, idOff + 4), idB = readInt(kindTable, idOff + 0);
    	if (idA != -1) markUnloaded(idA);
    	if (idB != -1) markUnloaded(idB);
    	loadResources(-1);
        }

    private static boolean isTileLoaded(int section, int id, int section2) {
        // True only when the layer, the section and the item index are all in range and non-null.
        if (levelData != null && section < levelData.length)
            if (levelData[section] != null && id < levelData[section].length)
                if (levelData[section][id] != null && section2 < levelData[section][id].length)
                    return true;
                else
                    return false;
            else
                return false;
        else
            return false;
    }

    public static boolean isTileEnabled(int section) {
        // A missing table or an out-of-range section counts as enabled.
        return completed == null || section >= completed.length || completed[section];
    }

    public static void buildBackground(int idx) {
    	// A built logo needs neither resource, so nothing is marked for it.
    	if (logoImage != null) return;
    	markLoaded(19);
    	markLoaded(52);
    	loadResources(-1);
    	byte[] d = getByteResource(19);
    	logoImage = Image.createImage(90, 160);
    	Graphics g = logoImage.getGraphics();
    	g.setColor(13191168);
    	g.fillRect(0, 0, 4, 4);
    	// Anchor 20 is Graphics.TOP | Graphics.LEFT; four copies tile the 90 by 160 image at x 0
    	// and 44, y 0 and 80.
    	g.drawImage(Image.createImage(d, 0, d.length), 0, 0, 20);
    	g.setColor(10166528);
    	g.fillRect(0, 160 - 4, 4, 4);
    	decodePng(d, 2);
    	g.drawImage(Image.createImage(d, 0, d.length), 0, 80, 20);
    	g.setColor(3539840);
    	g.fillRect(90 - 4, 160 - 4, 4, 4);
    	decodePng(d, 1);
    	g.drawImage(Image.createImage(d, 0, d.length), 44, 80, 20);
    	g.setColor(8932246);
    	g.fillRect(90 - 4, 0, 4, 4);
    	decodePng(d, 2);
    	g.drawImage(Image.createImage(d, 0, d.length), 44, 0, 20);
    	g.drawImage(getImage(52), 21, 80 + originY - 54, 20);
    	g.setClip(11, 114, 68, 36);
    	drawTick(g, 11, 114, 79, 114, 34, 105, 12381900);
    	g.setClip(0, 0 + originY, 90, 160 + originY);
    	markUnloaded(19);
    	markUnloaded(52);
    	g.setColor(0);
    	g.drawLine(90, 0, 90, 160);
    	loadResources(-1);
        }

    private static int measureMaxWidth() {
    int w;
    int maxw = 0;
    for (int i = 0; i < 4; i++) {
    	String s = getString(4390933 + i) + " x" + bonusTable[0][i];
    	if ((w = stringWidth(s)) > maxw)
    	    maxw = w;
    }
    return maxw;
        }

    private static int measureMaxLabelWidth() {
	int w;
    int maxw = stringWidth(getString(4390937));
    if ((w = stringWidth(getString(4390930))) > maxw) maxw = w;
    for (int i = 0; i < 4; i++)
    	if ((w = stringWidth(getString(4390923 + i))) > maxw) maxw = w;
    return maxw;
        }

    /** Draws the bonus summary: four bonus rows with their values, then the totals block. */
    public static void drawBonusDialog(Graphics graphics, int i) {
        int i_15_ = measureMaxWidth();
        // Centres the label column, a 4 px gap and a 15 px value on x 64. A 60 px label width
        // starts labels at 25 and values at 89.
        int i_17_ = 64 - ((i_15_ + 4 + 15) >> 1);
        int i_18_ = i_17_ + i_15_ + 4;
        int i_19_ = 20;
        int i_20_ = 0;
        drawCentered(graphics, getString(4587522), 64, 7, 0);
        for (int i_21_ = 0; i_21_ < 4; i_21_++) {
            String string = new StringBuffer().append(getString(4390933 + i_21_)).append(" x").append(bonusTable[0][i_21_]).toString();
            drawMarkupText(graphics, string, i_17_, i_19_, 0);
            String string_22_ = new StringBuffer().append(": ").append(Strings.format(getString(4784160), bonusTable[1][i_21_])).toString();
            drawMarkupText(graphics, string_22_, i_18_, i_19_, 0);
            i_20_ += bonusTable[1][i_21_];
            i_19_ += 13;
        }
        int i_16_ = stringWidth(Strings.format(new StringBuffer().append(": ").append(getString(4784160)).toString(), buttonStates[i][3]));
        // The footer labels are centred on the width of the largest figure, the final total. Their
        // values still use the column from i_18_, so both blocks line up.
        int i_24_ = 64 - ((measureMaxLabelWidth() + 4 + i_16_) >> 1);
        // The net move is -1 px: after the four 13 px rows the totals heading sits at y 71.
        i_19_ += 16;
        i_19_ -= 17;
        drawCentered(graphics, getString(4390923), 64, i_19_, 0);
        String string_23_ = getString(4390924);
        i_19_ += 13;
        drawMarkupText(graphics, string_23_, i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), footerRowCount)).toString(), i_18_, i_19_, 0);
        string_23_ = getString(4390925);
        i_19_ += 13;
        drawMarkupText(graphics, string_23_, i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), bonusBase)).toString(), i_18_, i_19_, 0);
        string_23_ = getString(4390937);
        i_19_ += 13;
        drawMarkupText(graphics, string_23_, i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), i_20_)).toString(), i_18_, i_19_, 0);
        // i_20_ held the bonus sum printed above; from here it holds the figure from cellBounds
        // for this state.
        i_20_ = cellBounds[buttonStates[i][4] >> 1][2];
        string_23_ = getString(4390926);
        i_19_ += 13;
        drawMarkupText(graphics, string_23_, i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), i_20_)).toString(), i_18_, i_19_, 0);
        i_19_ += 13;
        drawMarkupText(graphics, getString(4390930), i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), buttonStates[i][3])).toString(), i_18_, i_19_, 0);
    }

    public static void drawBonusHint(Graphics graphics) {
        // Shown only while the active player's state index 4 is 11.
        if (buttonStates[activePlayer][4] == 11) {
            String string = Strings.format(getString(4390927), 5000);
            drawLines(graphics, Strings.wrap(string, 90), 64, 54, 0);
        }
    }

    /** Records the given item as unlocked; returns whether anything new was unlocked. */
    public static boolean updateSelection(int i, boolean bool) {
        changeFlags = 0;
        // With bool set, indices from itemIds2[0] upward shift up by one, so that entry is
        // skipped. For example, itemIds2[0] = 2 and i = 2 gives 3, which sets bit 4 of bestTime.
        int i_151_ = i < itemIds2[0] ? i : i + 1;
        if (!bool) {
            i_151_ = i;
        }
        int i_152_ = i_151_;
        // The index just below itemIds2[0] is bumped for bestScore only; the check below keeps
        // bestScore to bits 1 through 6.
        if (i_151_ == itemIds2[0] - 1) {
            i_152_++;
        }
        int i_153_ = bestTime;
        // Bits are stored one above the index, so bit 0 is never set by this method.
        bestTime |= 1 << i_151_ + 1;
        // Only a bit that was not already set counts as new, so repeating an unlock returns false
        // and leaves changeFlags at 0.
        if (bestTime != i_153_) {
            Widget.select(i_151_ + 1);
            changeFlags |= 1;
            itemTargets[0] = i_151_ + 1;
        }
        i_153_ = bestScore;
        if (i_152_ < 6) {
            bestScore |= 1 << i_152_ + 1;
        }
        if (bestScore != i_153_) {
            changeFlags |= 4;
        }
        if (changeFlags != 0) {
            return true;
        }
        return false;
    }

    public static void drawBonusLines(Graphics graphics, int i, int i_154_) {
        int i_155_ = 4;
        i_155_ += i_154_;
        drawCentered(graphics, getString(4390939), i + 57, i_155_, 0);
        i_155_ += 19;
        if ((changeFlags & 0x1) != 0) {
            // Lines appear only for the flags updateSelection set, each taking 15 px, so the final
            // text moves up when fewer apply.
            int i_156_ = 1 + itemIds2[1];
            String string = getString(4390940);
            int i_157_ = stringWidth(string);
            drawMarkupText(graphics, string, i, i_155_, 0);
            drawBox(graphics, i + i_157_ + 2, i_155_, Widget.cells[i_156_][3]);
            i_155_ += 15;
        }
        if ((changeFlags & 0x4) != 0) {
            int i_158_ = highestBit(bestScore);
            String string_159_ = getString(4390942);
            int i_160_ = stringWidth(string_159_);
            drawMarkupText(graphics, string_159_, i, i_155_, 0);
            drawMarkupText(graphics, getString(4915200 + i_158_), i + i_160_ + 2, i_155_, 0);
            i_155_ += 15;
        }
        i_155_ += 15;
        drawMarkupText(graphics, Strings.wrap(getString(4390943), 118), i, i_155_, 0);
    }

    public static void layoutHelp() {
        int i = AnimTable.computeSpacing(35, 0);
        iconPanels[0] = allocWidget(getString(4784157));
        iconPanels[0].widgetId = 39;
        iconPanels[0].x = 64;
        // Places the three panels at 80 - i/2, 80 + 2i and 80 + 4i, so the gaps between them are
        // uneven.
        iconPanels[0].y = 80 - (i >> 1);
        iconPanels[1] = allocWidget(getString(4784135));
        iconPanels[1].widgetId = 39;
        iconPanels[1].x = 64;
        iconPanels[1].y = 80 + (i << 1);
        iconPanels[2] = allocWidget(getString(4784136));
        iconPanels[2].widgetId = 39;
        iconPanels[2].x = 64;
        iconPanels[2].y = 80 + (i << 2);
        for (int i_161_ = 0; i_161_ < 3; i_161_++) {
            iconPanels[i_161_].flags = 1;
            iconPanels[i_161_].mode = 2;
            iconPanels[i_161_].margin = 6;
            iconPanels[i_161_].dirty = true;
            iconPanels[i_161_].show();
        }
        int i_162_ = stringWidth(labels2[iconPanels[1].animation]);
        // Sets the cursor 7 px to the left of the middle panel's centred label.
        cursorButton.x = iconPanels[1].x - (i_162_ >> 1) - 5 - 2;
        cursorButton.y = iconPanels[1].y + 1;
        cursorButton.show();
        cursorButton.dirty = true;
    }

    public static void updatePanels() {
        stopAll();
        resetHud();
        if (activeEntity != null) {
            Actor target;
            // Only a pressed entity keeps its input; otherwise the back button and background are
            // reset in its place.
            if (activeEntity.sprite.isExpanded()) {
                target = activeEntity;
            } else {
                backButton.hide();
                target = bgSprite;
            }
            target.sprite.hide();
        }
    }

    public static void updateHints() {
        tickAll();
        updateHud();
        if (autoScroll) {
            activeEntity.sprite.show();
            backButton.hide();
            bgSprite.sprite.hide();
        } else {
            // When the current grid entry is -1, the back button switches to label 0 and both it
            // and the background are shown.
            if (gridOffsets[comboMeter] == -1) {
                backButton.animation = 0;
                backButton.show();
                backButton.dirty = true;
                bgSprite.sprite.show();
                bgSprite.sprite.dirty = true;
            }
            // The bottom panel redraws exactly when the back button does.
            bottomPanel.sprite.dirty = backButton.dirty;
        }
    }

    /**
     * Moves the camera actor with the direction keys and keeps it within its bounds;
     * in game mode 1 a move that leaves the allowed radius is undone.
     */
    public static boolean handleCameraInput() {
        boolean bool = false;
        int i = bottomPanel.x;
        int i_163_ = bottomPanel.y;
        // Only the first held key in this order is handled, so a diagonal press moves along one
        // axis only.
        if (isKeyDown(524352)) {
            bool = true;
            bottomPanel.move(cellLimit, 0);
            if (isDirty2 && gameMode == 1) {
                // A coordStack slot is pushed here for vectorLength and popped again below;
                // initPanels creates only seven slots, so these pushes must stay balanced.
                Actor.coordStack[++Actor.stackSize][0] = bottomPanel.x - 737280;
                Actor.coordStack[Actor.stackSize][1] = bottomPanel.y + 1867776;
                // Moves in this mode are measured from the point (737280, -1867776); if the new
                // position lies more than 163840 from it, x and y both return to where they were
                // before the key press, so the actor stays inside that circle.
                if (vectorLength(Actor.coordStack[Actor.stackSize]) > 163840) {
                    bottomPanel.x = i;
                    bottomPanel.y = i_163_;
                }
                Actor.stackSize--;
            } else if (bottomPanel.x > 1253376) {
                bottomPanel.x = 1253376;
            }
        } else if (isKeyDown(262160)) {
            bool = true;
            bottomPanel.move(-cellLimit, 0);
            if (isDirty2 && gameMode == 1) {
                Actor.coordStack[++Actor.stackSize][0] = bottomPanel.x - 737280;
                Actor.coordStack[Actor.stackSize][1] = bottomPanel.y + 1867776;
                if (vectorLength(Actor.coordStack[Actor.stackSize]) > 163840) {
                    bottomPanel.x = i;
                    bottomPanel.y = i_163_;
                }
                Actor.stackSize--;
            } else if (bottomPanel.x < 221184) {
                bottomPanel.x = 221184;
            }
        } else if (isKeyDown(131076)) {
            bool = true;
            bottomPanel.move(0, cellLimit);
            if (isDirty2) {
                // This limit is applied whenever isDirty2 is set, in every game mode, unlike the
                // radius check on the other keys.
                if (bottomPanel.y > -1884160) {
                    bottomPanel.y = -1884160;
                }
            } else if (bottomPanel.y > -204800) {
                bottomPanel.y = -204800;
            }
        } else if (isKeyDown(1048832)) {
            bool = true;
            bottomPanel.move(0, -cellLimit);
            if (isDirty2 && gameMode == 1) {
                if (gameMode == 1) {
                    Actor.coordStack[++Actor.stackSize][0] = bottomPanel.x - 737280;
                    Actor.coordStack[Actor.stackSize][1] = bottomPanel.y + 1867776;
                    if (vectorLength(Actor.coordStack[Actor.stackSize]) > 163840) {
                        bottomPanel.x = i;
                        bottomPanel.y = i_163_;
                    }
                    Actor.stackSize--;
                }
            } else if (bottomPanel.y < -2400256) {
                bottomPanel.y = -2400256;
            }
        }
        // True whenever one of the four key groups was held, even if the move was undone or
        // clamped.
        return bool;
    }

    public static void handleMenuInput(int i) {
        switch (anchorX) {
            case 0: {
                // Toggled and latched are flipped together, so they keep whatever relation they
                // had.
                Input.enabled = !Input.enabled;
                Options.toggleState = !Options.toggleState;
                if (!Input.enabled) {
                    Input.reset();
                } else {
                    Input.set(3);
                }
                setWidgetText(iconPanels[3], getString(Input.enabled ? 4784155 : 4784156));
                setRedraw(true);
                break;
            }
            case 1: {
                hasUnlocked = !hasUnlocked;
                if (backButton != null) {
                    backButton.enabled = hasUnlocked;
                }
                setWidgetText(iconPanels[4], getString(hasUnlocked ? 4784155 : 4784156));
                setRedraw(true);
                break;
            }
            case 2: {
                // Either key group steps the selection through 0 to 7, wrapping at each end.
                if ((Input.pressedKeys & 0x284060) != 0) {
                    fadeLevel++;
                    if (fadeLevel >= 8) {
                        fadeLevel = 0;
                    }
                    // fadeLevel still steps through locked entries, but itemTargets[i] only takes
                    // entries whose bestTime bit is set and otherwise keeps the last unlocked one.
                    if ((bestTime & (1 << fadeLevel)) != 0) {
                        itemTargets[i] = fadeLevel;
                    }
                } else if ((Input.pressedKeys & 0x40010) != 0) {
                    fadeLevel--;
                    if (fadeLevel < 0) {
                        fadeLevel = 7;
                    }
                    if ((bestTime & (1 << fadeLevel)) != 0) {
                        itemTargets[i] = fadeLevel;
                    }
                }
                setRedraw(true);
                Widget.select(itemTargets[i]);
                bgSprite.update();
                bgSprite.sprite.dirty = true;
                break;
            }
            default:
                break;
        }
    }

    public static void setSlots(int i, int i_537_) {
        dirty2 = false;
        endRequested = true;
        footerFlags[0] = true;
        footerFlags[1] = true;
        // blockedMask keeps four ints per slot. 254 covers bits 1 to 7 and 65024 covers bits 9 to
        // 15, so the two slots get masks with no bits in common.
        blockedMask[(i << 2) + 0] = 254;
        blockedMask[(i_537_ << 2) + 0] = 65024;
        blockedMask[(i << 2) + 1] = 254;
        blockedMask[(i_537_ << 2) + 1] = 65024;
        arrowSprites[i].frame = 3;
        arrowSprites[i_537_].frame = 11;
        // Mode 1 replaces the alignments set just above.
        if (gameMode == 1) {
            arrowSprites[i].frame = 1;
            arrowSprites[i_537_].frame = 3;
        }
        arrowSprites[0].enabled = false;
        arrowSprites[1].enabled = false;
        arrowSprites[0].show();
        arrowSprites[1].show();
    }

    public static void initPanels() {
        // Creates all 50 HUD panels up front, each marked with widgetId -1, and hudPanels[50],
        // the overflow widget that allocWidget hands out when all 50 are in use.
        for (int i = 0; i < 51; i++) {
            hudPanels[i] = new Widget();
            hudPanels[i].widgetId = -1;
        }
        if (helpButtons == null) {
            helpButtons = new Widget[2];
        }
        for (int i = 0; i < 2; i++) {
            helpButtons[i] = allocWidget("");
            helpButtons[i].setup(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int i = 0; i < 2; i++) {
            buttons[i] = allocWidget("");
            buttons[i].setup(39, 0, 147, -99, -99, 0, 8, 2, false);
            listPanels[i] = allocWidget("");
            listPanels[i].setup(39, listPanels[i].x, 147, -99, -99, 0, 8, 2, listPanels[i].dirty);
        }
        listPanels[2] = allocWidget("");
        listPanels[2].setup(39, 64, 147, -99, -99, 0, 8, 2, listPanels[0].dirty);
        // Stack slots are created only once; later calls keep the existing arrays.
        if (Actor.coordStack[0] == null) {
            for (int i = 0; i < 7; i++) {
                Actor.coordStack[i] = new int[2];
            }
        }
    }

    public static void randomOffset(int[] is) {
        int i = randomInt(10);
        // The y spread shrinks as the x spread grows, so the two random parts together stay below
        // 10.
        int i_205_ = randomInt(10 - i);
        // The x offset is 45 plus or minus i, and the y offset is -(114 + i_205_); both are scaled
        // by 16384. For example, i = 3 with a negative sign and i_205_ = 2 gives (42 << 14, -116
        // << 14) = (688128, -1900544).
        setVectorXY(is, ((randomInt(2) >= 1 ? i : -i) + 45) << 14, (-i_205_ - 114) << 14);
    }

    /** Loads the resource as big-endian ints unless the array is already loaded. */
    public static int[] loadIntArray(int[] is, int i) {
        if (is == null) {
            markLoaded(i);
            loadResources(-1);
            byte[] is_221_ = getByteResource(i);
            is = new int[is_221_.length >> 2];
            int i_222_ = 0;
            for (int i_223_ = 0; i_223_ < is.length; i_223_++) {
                is[i_223_] = MenuScreen.readInt(is_221_, i_222_);
                i_222_ += 4;
            }
            // Releases the resource once its values are copied, so only the int array stays in
            // memory.
            markUnloaded(i);
            loadResources(-1);
            return is;
        }
        return is;
    }

    private static void initCellBounds() {
        // A new array leaves every slot null, so all five tables are read from their resources
        // again on every call. cellBounds is read only once.
        gridValues = new int[5][];
        gridValues[0] = loadIntArray(gridValues[0], 102);
        gridValues[1] = loadIntArray(gridValues[1], 103);
        gridValues[2] = loadIntArray(gridValues[2], 104);
        gridValues[3] = loadIntArray(gridValues[3], 105);
        gridValues[4] = loadIntArray(gridValues[4], 106);
        defaultColor = 49216;
        if (cellBounds == null) {
            markLoaded(90);
            loadResources(-1);
            byte[] is = MenuScreen.getByteResource(90);
            // Resource 90 must hold at least 96 bytes (6 rows of 4 ints), read row by row.
            cellBounds = new int[6][4];
            int i = 0;
            for (int i_224_ = 0; i_224_ < 6; i_224_++) {
                for (int i_225_ = 0; i_225_ < 4; i_225_++) {
                    cellBounds[i_224_][i_225_] = MenuScreen.readInt(is, i);
                    i += 4;
                }
            }
            markUnloaded(90);
            loadResources(-1);
        }
    }

    /** Shows the selected menu entry with its two neighbours and places the cursor beside it. */
    private static void layoutMenuRows() {
        for (int i = 0; i < cursorCount; i++) {
            iconPanels[i].dirty = false;
            iconPanels[i].hide();
        }
        // Adding menuItemCount before the modulo keeps the previous index from going negative:
        // with 5 items and anchorX 0 this gives 4. With 2 items the previous and next panels are
        // the same one, and it ends at y 115. menuItemCount must not be 0.
        int i = (anchorX + cursorCount - 1) % cursorCount;
        iconPanels[i].show();
        iconPanels[i].dirty = true;
        iconPanels[i].y = 85;
        iconPanels[anchorX].show();
        iconPanels[anchorX].dirty = true;
        iconPanels[anchorX].y = 100;
        i = (anchorX + 1) % cursorCount;
        iconPanels[i].show();
        iconPanels[i].dirty = true;
        iconPanels[i].y = 115;
        cursorButton.y = iconPanels[anchorX].y + 1;
        cursorButton.dirty = true;
    }

    public static void updateMenuState() {
        if (textVisible || hasLoadedSave) {
            markUnloaded(53);
            loadResources(-1);
            enterState(6);
            cursorButton.show();
            anchorX = difficulty;
            iconPanels[0].hide();
            layoutMenuRows();
            setRedraw(true);
            moveSelection(false, true);
            transitioning = true;
        }
        if (textVisible) {
            anchorY = 0;
            // Widens the clip from the lower text band set by initTextPanel to the full 128x160
            // screen.
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 128;
            clipRect[3] = 160;
            textVisible = false;
            showChoice(-1, 4784134);
        } else {
            textDone = true;
        }
        // anchorY works as a state: 0 waits for input, a held confirm key moves it to 3, and the
        // next call moves it to 5.
        if (anchorY == 0) {
            if (Input.pressedKeys != 0) {
                setRedraw(true);
                transitioning = true;
                moveSelection(false, false);
                layoutMenuRows();
            }
            if ((Input.heldKeys & 0x204020) != 0) {
                anchorY = 3;
            }
        } else if (anchorY == 3) {
            anchorY = 5;
            setRedraw(true);
        }
    }

    public static void startGame() {
        gameMode = selectedMode;
        difficulty2 = 4;
        if (gameMode == 0) {
            loadSpriteImages();
            loadLevel(108);
            preloadResources(8);
        } else if (gameMode == 1) {
            loadSpriteImages();
            loadLevel(108);
            loadTileImages();
            preloadResources(8);
        } else if (gameMode == 2) {
            loadSpriteImages();
            loadLevel(109);
            preloadResources(9);
        }
        active = false;
        isRunning = false;
        resetLoadState();
        if (difficulty == 1) {
            // Difficulty 1 uses up one count in cellStates[activePlayer][5] per start, never
            // letting it fall below 0.
            if (buttonStates[activePlayer][5] > 0) {
                buttonStates[activePlayer][5]--;
            } else {
                buttonStates[activePlayer][5] = 0;
            }
        }
        if (gameMode == 2) {
            endRequested = true;
            dirty2 = false;
            excludedKind = 1;
            // In mode 2 both slots get the same mask, bit 1 << excludedKind, in their second
            // entry.
            blockedMask[(currentIndex << 2) + 1] = 1 << excludedKind;
            blockedMask[((1 - currentIndex) << 2) + 1] = 1 << excludedKind;
            arrowSprites[0].frame = (short) excludedKind;
            arrowSprites[1].frame = (short) excludedKind;
            showPrompt(4390929, 0);
        } else {
            excludedKind = 0;
        }
        updateHud();
        isDirty = true;
        setRedraw(true);
        resetAnim();
        if (difficulty == 0) {
            showPrompt(3604480 + fixedSteps[itemIds2[1]], 1);
            Input.reset();
        }
    }

    /** Swings the animation timer between 0 and 16384, reversing at either end. */
    public static void updateAnimTimer() {
        // The step grows with the timer: 491 at 0 and 491 + 1474 = 1965 at 16384. The swing is
        // therefore slow near 0 and fast near the top.
        int i = 491 + (int) ((animTimer * 1474L) >> 14);
        if (animRising) {
            animTimer += i;
            if (animTimer > 16384) {
                animTimer = 16384;
                animRising = false;
            }
        } else {
            animTimer -= i;
            if (animTimer < 0) {
                animTimer = 0;
                animRising = true;
            }
        }
    }

    /** Moves the ring colour halfway towards its target each frame and draws a ring around the actor. */
    public static void drawColorFade(Graphics graphics, int i) {
        if (currentColor != headerCount) {
            int[] is = { (currentColor & 16711680) >> 16, (currentColor & 65280) >> 8, currentColor & 255 };
            int[] is_239_ = { (headerCount & 16711680) >> 16, (headerCount & 65280) >> 8, headerCount & 255 };
            for (int i_240_ = 0; i_240_ < 3; i_240_++) {
                if (is_239_[i_240_] < is[i_240_]) {
                    // Each channel moves one plus half the remaining gap, so it lands exactly on
                    // the target. A gap of 200 closes as 200, 99, 49, 24, 11, 5, 2, 0.
                    is_239_[i_240_] += 1 + ((is[i_240_] - is_239_[i_240_]) >> 1);
                } else if (is_239_[i_240_] > is[i_240_]) {
                    is_239_[i_240_] -= 1 + ((is_239_[i_240_] - is[i_240_]) >> 1);
                }
            }
            headerCount = (is_239_[0] << 16) | (is_239_[1] << 8) | is_239_[2];
        } else {
            // Once the target is reached, it flips between defaultColor and white, so the ring
            // keeps pulsing between them.
            currentColor = currentColor == defaultColor ? 16777215 : defaultColor;
        }
        graphics.setColor(headerCount);
        // Resets the clip to the full screen, so an earlier smaller clip cannot cut the ring off.
        graphics.setClip(0, 0, 128, 160);
        // The 6 px circle is centred on the template actor's input position.
        graphics.drawArc(actorTemplates[i].sprite.x - 3, actorTemplates[i].sprite.y - 3, 6, 6, 0, 360);
    }

    public static void layoutMenu() {
        int i;
        // Without a second grid entry the view starts 37 px in, and the right-hand label text
        // changes.
        if (gridOffsets[1] != -1) {
            comboMeter = 1;
            currentIndex = 0;
            i = 0;
        } else {
            comboMeter = 0;
            currentIndex = 0;
            i = 37;
        }
        originX = i;
        originY = 0;
        helpButtons[0].setup(39, 7, 96, -99, -99, -99, -99, 2, false);
        helpButtons[0].show();
        // Right-aligns the item with a 7 px margin on the 128 px screen.
        helpButtons[1].setup(39, (128 - stringWidth(itemNames[1]) - 7), 96, -99, -99, -99, -99, 2, false);
        helpButtons[1].show();
        String string = getString(4784148);
        iconPanels[0] = allocWidget(string);
        iconPanels[0].setup(39, 7, 40, -99, -99, -99, -99, 2, false);
        iconPanels[0].show();
        String string_278_ = getString(gridOffsets[1] == -1 ? 4784149 : 4390938);
        iconPanels[1] = allocWidget(string_278_);
        iconPanels[1].setup(39, (128 - stringWidth(string_278_) - 7), 40, -99, -99, -99, -99, 2, false);
        iconPanels[1].show();
        overlayPanel.frame = 0;
        overlayPanel.mode = 0;
        overlayPanel.show();
        int i_279_ = itemIds2[0];
        iconSprites[i_279_].setup(iconSprites[i_279_].widgetId, 7, 91, -99, 0, -99, -99, 2, false);
        setBlockEnabled(false, i_279_);
        iconSprites[i_279_].show();
        i_279_ = itemIds2[1];
        iconSprites[i_279_].setup(iconSprites[i_279_].widgetId, 99, 91, -99, 0, -99, -99, 2, false);
        setBlockEnabled(true, i_279_);
        iconSprites[i_279_].show();
    }

    public static void initTextPanel() {
        textPanel = new Widget();
        textPanel.setup(82, 0, 0, -99, -99, -99, 7, 2, true);
        // Limits drawing to the lower band, y 80 to 120, until updateMenuState restores the full
        // screen.
        clipRect[0] = 0;
        clipRect[1] = 80;
        clipRect[2] = 128;
        clipRect[3] = 40;
        textPanel.show();
    }

    public static void layoutButtons() {
        cursorCount = 2;
        anchorX = 1;
        // Screen 4521984 or 4521988, under any of these conditions, starts the cursor on row 0
        // instead of row 1. startNewGame sets difficulty2 to 3, which is one of them.
        if((currentScreenId == 4521984 || currentScreenId == 4521988) && (difficulty == 0 || difficulty == 8 || difficulty == 1 || stage == 5 || difficulty2 == 3))
            anchorX = 0;
        int k;
        int j;
        if(currentScreenId == 4521994)
        {
            k = 4784143;
            j = 4784144;
        } else
        if(currentScreenId == 4521996)
        {
            if(iconSprites[itemIds2[1]] != null)
                iconSprites[itemIds2[1]].visible = true;
            if(iconSprites[itemIds2[0]] != null)
                iconSprites[itemIds2[0]].visible = true;
            k = 4784145;
            j = 4784146;
        } else
        {
            k = 4784136;
            j = 4784135;
        }
        int i = 0;
        if(currentScreenId == 4521990 || currentScreenId == 4521991 || currentScreenId == 4521994 || currentScreenId == 4521995)
        {
            cursorCount = 3;
            setWidgetText(listPanels[2], getString(4390928));
            // The rows are stacked upward from the bottom of frameLabel, 13 px apart. When this
            // third row exists, i shifts rows 1 and 0 up by one more line.
            listPanels[2].setup(39, 64, frameLabel.y + frameLabel.height - 13 - 4 + i, -99, -99, 1, 8, 2, true);
            listPanels[2].show();
            i += 13;
        }
        setWidgetText(listPanels[1], getString(k));
        listPanels[1].setup(39, 64, frameLabel.y + frameLabel.height - 13 - 4 - i + 0, -99, -99, 1, 8, 2, true);
        listPanels[1].show();
        setWidgetText(listPanels[0], getString(j));
        listPanels[0].setup(39, 64, frameLabel.y + frameLabel.height - 13 - 13 - 4 - i + 0 + 0, -99, -99, 1, 8, 2, true);
        listPanels[0].show();
        // The cursor sits 1 px below the top of the selected row. anchorX must be a valid
        // listPanels index.
        cursorButton.y = listPanels[anchorX].y + 1;
        cursorButton.visible = true;
        cursorButton.show();
    }

    public static void moveSelection() {
        byte byte0 = 0;
        // The down keys are tested first, so if both groups are held the cursor moves down.
        if((Input.pressedKeys & 0x180140) != 0)
            byte0 = 1;
        else
        if((Input.pressedKeys & 0x60014) != 0)
            byte0 = -1;
        if(Input.softKeyHit)
        {
            switch(currentScreenId)
            {
            case 4521984: 
            case 4521986: 
            case 4521987: 
            case 4521988: 
            case 4521989: 
            case 4521992: 
                // On these screens the soft key moves the cursor down only from row 0. The hit is
                // consumed on every screen.
                if(anchorX == 0)
                    byte0 = 1;
                break;

            default:
                break;
            }
            Input.softKeyHit = false;
        }
        if(byte0 != 0)
        {
            // The cursor is painted at its old position before moving, and both the old and new
            // rows are marked dirty so they redraw.
            cursorButton.paint(graphics, 0, 0);
            listPanels[anchorX].dirty = true;
            // Adding cursorCount before the modulo keeps the index non-negative when stepping up:
            // with anchorX 0, byte0 -1 and cursorCount 3, (0 - 1 + 3) % 3 = 2, so the cursor wraps
            // to the last row.
            anchorX = (anchorX + byte0 + cursorCount) % cursorCount;
            cursorButton.y = listPanels[anchorX].y + 1;
            cursorButton.dirty = true;
            listPanels[anchorX].dirty = true;
        }
    }

    public static void resetPanels() {
        if(actorTemplates != null)
        {
            // Requires at least 16 entries in actorTemplates. Only motion state is cleared.
            // Sprites are untouched.
            for(int i = 0; i < 16; i++)
            {
                actorTemplates[i].timer = 0;
                setVectorXY(actorTemplates[i].velocity, 0, 0);
                setVectorXY(actorTemplates[i].acceleration, 0, 0);
                actorTemplates[i].moveX = 0;
                actorTemplates[i].moveY = 0;
                actorTemplates[i].moveZ = 0;
            }

        }
    }

    public static void buildLevelMenu() {
        cursorCount = 7;
        // Picks the first selected item among slots 0 to 6 as the initial cursor.
        for(anchorX = 0; !isItemSelected(anchorX) && anchorX < 7; anchorX++);
        lifePanel.setPosition(3, 46);
        lifePanel.show();
        for(int i = 6; i >= 0; i--)
        {
            iconSprites[i].setPosition(89, 84);
            iconSprites[i].setFrame(isItemSelected(i) ? 0 : 0);
            setBlockEnabled(false, i);
        }

        iconSprites[anchorX].show();
        if(gridOffsets[currentIndex] == -1)
        {
            if(stage == 2)
            {
                iconPanels[1] = allocWidget(getString(currentIndex != 0 ? 4784149 : 4784148) + '|' + getString(4194320));
                iconPanels[1].setPosition(64, 2);
            } else
            {
                iconPanels[1] = allocWidget(getString(4194320));
                iconPanels[1].setPosition(64, 12);
            }
        } else
        {
            iconPanels[1] = allocWidget(getString(4194321));
            iconPanels[1].setPosition(64, 12);
        }
        iconPanels[1].flags = 1;
        iconPanels[0] = allocWidget(getString(4194304 + anchorX));
        iconPanels[0].setPosition(5, 56);
        iconPanels[2] = allocWidget(getString(4194322));
        iconPanels[2].setPosition(6, 31);
        iconPanels[3] = allocWidget(getString(4194323));
        iconPanels[3].setPosition(6, 131);
        String s = getString(4194312);
        String s1 = getString(4194313 + anchorX);
        iconPanels[4] = allocWidget(s);
        iconPanels[4].setPosition(93, 90);
        iconPanels[5] = allocWidget(s1);
        // The description sits one text line below its heading.
        iconPanels[5].setPosition(93, 90 + lineHeight);
        for(int j = 0; j < 6; j++)
        {
            iconPanels[j].widgetId = 39;
            iconPanels[j].visible = true;
            iconPanels[j].show();
        }

    }

    public static void resetAnim() {
        isDirty2 = false;
        activeEntity.sprite.reset();
        activeEntity.sprite.visible = false;
        showChoice(-1, 4784138);
        bgSprite.sprite.animation = 0;
        bottomPanel.frozen = false;
        bottomPanel.target = null;
        bottomPanel.anchored = false;
        bottomPanel.moveY = 0;
        bottomPanel.moveZ = 0;
        bottomPanel.sprite.setAnimation(2);
        bottomPanel.sprite.setNextAction(2);
        bottomPanel.sprite.reset();
        bottomPanel.state = 3;
        // The background restarts only when isDirty is set outside an active game. Otherwise the
        // bottom panel is placed at its start position unless the game has finished.
        if(isDirty && !active)
        {
            bgSprite.sprite.restart();
            canContinue = true;
            setRedraw(true);
        } else
        if(!isFinished)
        {
            bottomPanel.x = 737280;
            bottomPanel.y = -1949696;
        }
        colorA = defaultColor;
        colorB = 0xffffff;
    }

    public static void buildMessages() {
        for(int i = 0; i < captions.length; i++)
            if(captions[i] != null)
            {
                iconPanels[i] = allocWidget(captions[i]);
                iconPanels[i].widgetId = 39;
                iconPanels[i].setPosition(64, 103 + i * 14);
                iconPanels[i].flags = 1;
                iconPanels[i].visible = true;
                iconPanels[i].show();
            }

    }

    public static void openItem() {
        setRedraw(true);
        // -1 means no bonus item, so no tile is loaded and no button is selected. The current slot
        // sprite is hidden either way.
        if(bonusType != -1)
        {
            loadTileById(67 + bonusType);
            selectedItem = itemButtons[bonusType];
            selectedItem.setFrame(bonusSlot);
            selectedItem.highlighted = isItemEnabled;
            selectedItem.show();
        }
        delayTicks = 1500;
        buildMessages();
        switch(bonusType)
        {
        default:
            break;

        case 0: // '\0'
            iconSprites[itemIds2[currentIndex]].height = 0;
            break;
        }
        iconSprites[itemIds2[currentIndex]].visible = false;
    }

    public static void showResult() {
        panView(0, 0);
        hudLeft.show();
        bgSprite.sprite.visible = true;
        hasOverlay = true;
        hudAnimating = true;
        // Prompts appear only in games started by setupNewGame, which sets difficulty2 to 56, and
        // only for chapters 1 and 2.
        if(difficulty2 == 56 && !dirty)
            if(chapter == 1)
                showPrompt(4980744, hudLeft.isExpanded() ? 2 : 1);
            else
            if(chapter == 2)
                showPrompt(5046274, hudLeft.isExpanded() ? 2 : 1);
    }

    public static void showRetryPrompt() {
        applyBonus(activePlayer, stage);
        updateHud();
        stopAll();
        bgSprite.sprite.restart();
        canSkip = false;
        setDeadline(3000L);
        loadTileById(91);
        helpWidget.show();
        helpWidget.height = 2;
    }

    public static void showExitPrompt() {
        updateHud();
        stopAll();
        bgSprite.sprite.restart();
        canPause = false;
        setDeadline(3000L);
        loadTileById(91);
        helpWidget.show();
        helpWidget.height = 0;
    }

    public static void startNewGame() {
        isSaving = true;
        backButton.show();
        arrowButtons[lastSide].show();
        difficulty2 = 3;
        loadLevel(110);
        resetLoadState();
        updateHud();
        setVectorXY(animOffsets, 0, 0);
        dirty = false;
        autoTarget = false;
        active = true;
        menuBackItem.setPosition(0, 0);
        setRedraw(true);
        bgSprite.sprite.reset();
        bgSprite.sprite.animation = 1;
        bgSprite.update();
        menuBackItem.sprite.animation = 2;
        animFrame2 = 0;
        showChoice(-1, 4784138);
        animFrame = 0;
        animTimer = 0;
        iconSprites[itemIds2[currentIndex]].setFrame(0);
        if(gridOffsets[1] != -1)
            showPrompt(3604480 + fixedSteps[itemIds2[1]], 1);
    }

    public static void setupNewGame() {
        currentIndex = 0;
        // Slot 0 takes item 0 instead of its stored item on difficulty 8 or when the stored item
        // is 5. Slot 1 always takes item 5. currentIndex is set before each call to choose the
        // slot.
        selectItem(difficulty != 8 && itemIds2[0] != 5 ? itemIds2[0] : 0);
        currentIndex = 1;
        selectItem(5);
        loadSpriteImages();
        loadLevel(gridValues[chapter][0]);
        resetAnim();
        // buttonDown is set only in chapter 0, and buttonUp in chapters 0 and 1.
        buttonDown = chapter < 1;
        buttonUp = chapter < 2;
        switch(chapter)
        {
        case 0: // '\0'
        case 1: // '\001'
            bestScore2 = 3;
            break;

        case 2: // '\002'
        case 3: // '\003'
            bestScore2 = 9;
            break;

        case 4: // '\004'
            bestScore2 = 2;
            break;

        // Chapters above 4 keep the previous bestScore2.
        default:
            break;
        }
        gridY = 0;
        gridWidth = 0;
        active = true;
        gameMode = 21;
        stage = 5;
        difficulty2 = 56;
        gridOffsets[0] = -1;
        gridOffsets[1] = 0;
        currentIndex = 0;
        lastSide = 1;
        gridDirty = false;
        gridVisible = false;
        isDirty = false;
        animFrame = 0;
        animTimer = 0;
        resetLoadState();
        updateHud();
        setRedraw(true);
        showPrompt(4718619 + chapter, 0);
        if(difficulty == 8)
            showChoice(4784133, 4784138);
        else
        {
            showChoice(-1, 4784138);
            if(chapter == 0)
                showPrompt(4980736, 1);
        }
        showPrompt(gridValues[chapter][1], 1);
    }

    public static void updateLoadingBar() {
        switch(level)
        {
        default:
            break;

        case 0: // '\0'
            int i;
            if((i = loadResources(500)) == -1)
                level++;
            else
                progress += i;
            break;

        case 1: // '\001'
            initTileTables();
            level++;
            break;

        case 2: // '\002'
            computeLoadCost(bonus);
            level++;
            break;

        case 3: // '\003'
            // -1 means this batch is finished. The remaining pending count is then added so
            // progress catches up before tile streaming starts at section 3.
            if((i = loadResources(500)) == -1)
            {
                progress += getPendingCount();
                currentSection = 3;
                loadedUnits = 0;
                level++;
            } else
            {
                progress += i;
            }
            break;

        case 4: // '\004'
            if(!isTileEnabled(bonus))
            {
                switch(currentSection)
                {
                case 3: // '\003'
                    streamTile(currentSection, bonus, loadedUnits);
                    break;

                case 4: // '\004'
                    if(isTileLoaded(currentSection, bonus, loadedUnits))
                        initStage(levelData[currentSection][bonus][loadedUnits]);
                    break;

                default:
                    streamTileStep(currentSection, bonus, loadedUnits);
                    break;
                }
                loadedUnits++;
                progress++;
                // When the next unit of this section is not loaded, the loader moves to the next
                // section. Loading ends at section 5, which also marks completed[bonus].
                if(!isTileLoaded(currentSection, bonus, loadedUnits))
                {
                    currentSection++;
                    maxShield += loadedUnits - 1;
                    loadedUnits = 0;
                }
                if(isTileEnabled(bonus))
                    level++;
                else
                if(currentSection == 5)
                {
                    level++;
                    completed[bonus] = true;
                }
            }
            break;
        }
        if(level >= 3)
        {
            // The fill width grows with progress / ammo. With progress 50 and ammo 100 it is 17
            // px, and it reaches 34 px when progress equals ammo. ammo must not be zero. The bar
            // is drawn only from level 3 on.
            int j = (34 * progress) / ammo;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0xff3333);
            graphics.drawRect(46, 97, 36, 6);
            graphics.setColor(0xffffff);
            graphics.fillRect(47, 98, j, 5);
        }
    }

    public static void updateToggleInput() {
        int oldItem = anchorX;
        boolean oldFlag = bossDefeated;
        // Only two slots exist, so moving past either end wraps to the other slot. Moving also
        // clears the flag.
        if(isKeyDown(0x20004))
        {
            anchorX--;
            if(anchorX < 0)
                anchorX = 1;
            bossDefeated = false;
        } else
        if(isKeyDown(0x100100))
        {
            anchorX++;
            if(anchorX > 1)
                anchorX = 0;
            bossDefeated = false;
        } else
        if((Input.pressedKeys & 0x40010) != 0 && bossDefeated)
            bossDefeated = false;
        else
        if((Input.pressedKeys & 0x80040) != 0 && !isRecordEmpty(anchorX) && !bossDefeated)
            bossDefeated = true;
        // Slots whose state is 3 or 4 always show the flag set, unless the record is empty. The
        // next check clears it in that case, so an empty record never keeps the flag.
        if((buttonStates[anchorX][0] == 4 || buttonStates[anchorX][0] == 3) && !bossDefeated)
            bossDefeated = true;
        if(bossDefeated && isRecordEmpty(anchorX))
            bossDefeated = false;
        // The old slot is repainted only when the slot or the flag changed. The current slot frame
        // is drawn every call.
        if(anchorX != oldItem || bossDefeated != oldFlag)
            drawSlot(graphics, oldItem);
        drawSlotFrame(graphics, anchorX, bossDefeated, true);
    }

    public static void updateSpriteStates() {
        // Each record is 24 bytes wide. fadeLevel 2 reads the int at offset 48.
        int index = fadeLevel * 24;
        int value = readInt(tileData, index);
        iconPanels[5].frame = 0;
        iconPanels[3].highlighted = false;
        iconPanels[4].highlighted = false;
        if(anchorX == 0)
            iconPanels[3].highlighted = true;
        else
        if(anchorX == 1)
            iconPanels[4].highlighted = true;
        else
        if(anchorX == 2)
        {
            iconPanels[5].frame = 1;
            try
            {
                // Sleeping here blocks the calling thread for 350 ms. An interruption is ignored.
                Thread.sleep(350L);
            }
            catch(Exception exception) { }
        }
        iconPanels[5].dirty = true;
        iconPanels[4].dirty = true;
        iconPanels[3].dirty = true;
        iconPanels[5].flags = value;
        // The panel is highlighted while bit fadeLevel of bestTime is still clear.
        iconPanels[5].highlighted = (bestTime & (1 << fadeLevel)) == 0;
    }

    public static void showHint() {
        // && binds before ||. Any slot qualifies on stage 2, and slot 0 qualifies on any stage.
        if(stage == 2 && footerFlags[currentIndex] || currentIndex == 0 && footerFlags[0])
        {
            // The hint flag is cleared before the state is checked, so a state with no hint still
            // uses up the flag.
            footerFlags[currentIndex] = false;
            int i = 0;
            int j;
            switch(arrowSprites[currentIndex].frame)
            {
            default:
                return;

            case 1: // '\001'
                j = 4390955;
                break;

            case 3: // '\003'
                j = gameMode != 1 ? 4390957 : 4390954;
                break;

            case 11: // '\013'
                j = 4390956;
                break;
            }
            showPrompt(j, i);
        }
    }

    public static void initBufferSizes() {
        // The two groups of four sizes are identical. 4 * 128 is 512.
        bufferSizes[0] = 2;
        bufferSizes[1] = 4 * 128;
        bufferSizes[2] = 128;
        bufferSizes[3] = 8;
        bufferSizes[4] = 2;
        bufferSizes[5] = 4 * 128;
        bufferSizes[6] = 128;
        bufferSizes[7] = 8;
    }

    public static void handleScreenCommand() {
        switch(colorMode)
        {
        // Any mode other than 0 or 1 returns to the previous state.
        default:
            Game.popState();
            break;

        case 0: // '\0'
            cellVisible = true;
            selectItem(itemIds2[0]);
            Game.transition = 2;
            Game.setState(75);
            break;

        case 1: // '\001'
            if(addHighScore())
            {
                markLoaded(71);
                loadResources(-1);
                showPrompt(4390961, 0);
                // A successful high-score entry sets the current player's slot to state 4.
                // updateToggleInput then treats that slot as flagged.
                buttonStates[activePlayer][0] = 4;
                Game.setState(68);
            } else
            {
                Game.setState(52);
            }
            break;
        }
    }

    public static void loadVersionText() {
        markLoaded(22);
        loadResources(-1);
        // Modes other than 0 to 2 return after loading, leaving statusText and footerText as they
        // were.
        switch(colorMode)
        {
        default:
            return;

        case 0: // '\0'
            footerText = " ";
            statusText = Strings.wrap(getString(4259840), 5000);
            break;

        case 1: // '\001'
            footerText = " ";
            statusText = Strings.wrap(getString(4259841), 5000);
            Input.clear();
            break;

        case 2: // '\002'
            footerText = " ";
            markLoaded(53);
            loadResources(-1);
            // Shows the version declared in the MIDlet-Version property, substituted for "%s".
            statusText = Strings.replace(getString(3473408), "%s", ((MIDlet) GloftMDPLC.instance).getAppProperty("MIDlet-Version"));
            break;
        }
    }

    // Returns one "%t" for each occurrence of "%t" after the last '|' in s.
    public static String formatTabs(String s) {
        // A null string yields an empty result rather than an exception.
        if(s == null)
            return "";
        String s2 = "" + '%' + 't';
        String s1 = "";
        int k = s.length();
        // If s has no '|', lastIndexOf gives -1, and indexOf treats a negative start as 0, so the
        // whole string is counted. j++ after each match resumes the search one character later.
        for(int j = s.lastIndexOf('|', k); (j = s.indexOf(s2, j)) != -1 && j <= k; j++)
            s1 = s1 + s2;

        return s1;
    }

    public static void setPanelsVisible(boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        // When flag1 is false, entry 0 is left unchanged. actorTemplates must hold at least 16
        // entries.
        for(int i = flag1 ? 0 : 1; i < 16; i++)
        {
            actorTemplates[i].sprite.visible = flag;
            actorTemplates[i].sprite.enabled = flag2;
            if(flag3)
                actorTemplates[i].sprite.restart();
        }

    }

    public static void setMenuOpen(boolean auto) {
        // A redraw is requested only when opening, and busy follows the argument either way.
        if(auto)
            setRedraw(true);
        busy = auto;
    }

    public static void updatePanelPositions() {
        // The walk stops at the first actor whose slot exceeds 15, even if later actors have lower
        // slots. drawPanels mode 0 clips around the screenPos copied here.
        for(Actor actor = bottomPanel; actor != null && actor.id <= 15; actor = actor.next)
        {
            actor.screenPos[0] = actor.sprite.x;
            actor.screenPos[1] = actor.sprite.y;
        }

    }

    // Each actor of the active list maps to one bit of mask, starting at bit 1.
    public static void drawPanels(Graphics pGraphics, int mask, int mode) {
        int i = mask;
        // The mask is shifted before each test, so bit 0 is never used and the first active actor
        // takes bit 1. This matches computeHitMask. The loop stops early once no set bits remain.
        for(Actor actor = currentModel; actor != null; actor = actor.next)
        {
            if(((i >>= 1) & 1) != 0)
            {
                switch(mode)
                {
                default:
                    break;

                case 0: // '\0'
                    pGraphics.setClip(actor.screenPos[0] - 2, actor.screenPos[1] - 2, 5, 5);
                    drawCorners(pGraphics);
                    break;

                case 1: // '\001'
                    if(actor.anchored)
                        Actor.setAnchor(actor.sprite.x, actor.sprite.y);
                    actor.sprite.advance();
                    int j = AnimTable.frameIndex(actor.sprite.painter.frames, actor.sprite.animation, actor.sprite.frame);
                    actor.sprite.drawFrame(j, pGraphics);
                    break;
                }
            } else
            if(i == 0)
                break;
        }

    }

    public static int computeHitMask() {
        int mask = 0;
        int bits = 1;
        // The clip rectangle is widened by 6 on the left and top and by 7 on the right and bottom,
        // and the tests are strict. With clipRect x 10 and width 20, i is 4 and j is 37, so sprite
        // x from 5 to 36 counts.
        int i = (clipRect[0] - 5) - 1;
        int j = clipRect[0] + clipRect[2] + 5 + 2;
        int k = (clipRect[1] - 5) - 1;
        int l = clipRect[1] + clipRect[3] + 5 + 2;
        for(Actor actor = currentModel; actor != null; actor = actor.next)
        {
            // The shift comes before the test, so the first actor gets bit 1 (value 2), the same
            // layout drawPanels reads.
            bits <<= 1;
            // An actor is skipped only when it is both anchored and frozen.
            if((!actor.anchored || !actor.frozen) && actor.sprite.x > i && actor.sprite.x < j && actor.sprite.y > k && actor.sprite.y < l)
                mask |= bits;
        }

        // This keeps bits 0 to 16, so only the first 16 active actors can be reported. Bits for
        // later actors are dropped.
        return mask & 0x1ffff;
    }

    /**
     * Returns its argument so the call can be used inside an expression.
     */
    public static int setFocusIndex(int i) {
        focusIndex = i;
        return i;
    }

    public static String toDisplayText(String s) {
        return nextToken(s);
    }

    public static byte getLevel() {
        return gapY;
    }

    public static Font getFont() {
        return font;
    }

    public static byte getMode() {
        return mode;
    }

    public static byte getPhase() {
        return gapX;
    }

    /** Hides the message box group, when it has been built, and drops the prompt deadline. */
    private static void stopEffects() {
        if (bottomBar != null) {
            hideAllPanels();
        }
        clearDeadline();
    }

    /**
     * Judges a shot of a chapter, the games setupNewGame starts with difficulty2 56: the goal is
     * to pot the chapter's ball, bestScore2, without a foul. gridY counts the shots taken and
     * gridWidth the goals met; gridDirty tells that this shot met the goal, gridVisible that it
     * missed.
     */
    private static void advanceChapter() {
        if (difficulty2 != 56) {
            return;
        }
        gridY++;
        gridDirty = (anchorY2 & 0x4000) == 0 && actorTemplates[bestScore2].target != null;
        gridVisible = !gridDirty;
        if (gridDirty) {
            gridWidth++;
        }
    }
}
