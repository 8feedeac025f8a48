import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static int anchorY2;
    public static int colCount;
    public static int blockedMask2;
    public static boolean dirty2;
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
    public static int[] menuIndices;
    public static int[][] ranges;
    public static boolean hasTargets;
    public static boolean blinking;
    public static Actor activeTarget;
    public static int bestQuality;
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
    private static int[] cellStates;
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
        idleFrames = newPoint(0, 0);
        // These are the integers 0..6 scaled by 65536 (1 << 16).
        fixedSteps = new int[]{0, 65536, 131072, 196608, 262144, 327680, 393216};
        animOffsets = newPoint(0, 0);
        autoScroll = true;
        cameraTable = newPoint(0, 0);
        cameraZoom = 131072;
        labels2 = new String[50];
        hudPanels = new Widget[50];
        iconSprites = new Widget[7];
        optionChecked = new boolean[7];
        buttons = new Widget[2];
        listPanels = new Widget[3];
        iconPanels = new Widget[12];
        clipRect = new int[4];
        offsetsB = new int[4];
        headers = new String[]{"%a", "%p"};
        collisionPairs = new Actor[200][2];
        bossIndex = 1;
        bossIndex2 = 7;
        itemIds2 = new int[2];
        itemNames = new String[2];
        choiceCount = 4096;
        choiceRows = 16384;
        boxBounds = new int[2][4];
        scoreSlots = new int[2];
        queueX = new short[32];
        queueY = new short[32];
        partyActors = new Actor[6];
        poolActors = new Actor[16];
        spawnPoints = new int[15][2];
        poolActive = new boolean[16];
        poolX = new int[16];
        poolY = new int[16];
        poolTargets = new Actor[16];
        sideScores = new int[2];
        sideCounts = new int[2];
        showSummary = true;
        shakeOffset = new int[2];
        weaponDelay = 750;
        cellSize = 37 - itemIndex * 37;
        previewPanels = new Widget[1];
        messageLines = new String[5];
        sideReady = new boolean[2];
        statValues = new int[8];
        sideActive = new boolean[2];
        sideStats = new int[2][6];
        nameBuffers = new StringBuffer[2][1];
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 1; j++)
            {
                nameBuffers[i][j] = new StringBuffer(5);
            }
        }
        optionLabels = new String[4];
        optionValues = new int[4];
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
            groups:
            for (int g = loadGroup; ; g++)
            {
                if (g >= 4)
                {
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
                                        dataStream.read(sb);
                                        sArr[si] = new String(sb, "UTF-8");
                                    }
                                    objectCache[bufIdx] = sArr;
                                    break;
                                }
                                case 4:
                                {
                                    byte[] imgBytes = new byte[bytesLeft];
                                    dataStream.read(imgBytes);
                                    objectCache[bufIdx] = Image.createImage(imgBytes, 0, bytesLeft);
                                    break;
                                }
                                default:
                                {
                                    byte[] rawBytes = new byte[bytesLeft];
                                    dataStream.read(rawBytes);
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
        // A new Random is created on every call. For seed > 0 the result lies in 0..seed-1.
        Random rnd = new Random();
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
        return (r * target / maxC) << 16 |(g * target / maxC) << 8 |(b * target / maxC) << 0;
    }
    private static int bitCount(int n)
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
}
