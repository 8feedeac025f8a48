/*
 * Holds the shared static state of a table game with sixteen balls, six pockets and cushion
 * segments, together with the routines that drive it on a 128 by 160 screen. Callers request
 * resources with markLoaded and release them with markUnloaded. loadResources then reads them from
 * four group files into objectCache, where getString, getImage and getByteResource find them.
 * spawnEntry and loadLevel place the level, applyShotResult applies the turn result held in
 * shotFlags, and runStages runs a staged search over searchFrames to pick a computer shot. The
 * rest builds menus, message boxes and HUD panels from a pool of Widgets, draws text with a small
 * markup, and keeps career, high-score and settings records through SaveStore.
 */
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
     * Loader phase. It is 1 when nothing has been requested or released and 2 once markLoaded or
     * markUnloaded has changed something. loadResources sets 3 while it frees released entries and
     * 4 while it reads files. After a complete pass it goes back to 1; it stays at 2 when a pass
     * stops on its time budget with work left.
     */
    public static int loadState;

    /**
     * One slot per global resource index, 0..116. loadResources stores a String[] for record type
     * 3, an Image for type 4 and the raw bytes for any other type. The getters cast the slot to
     * whatever type the caller expects.
     */
    private static Object[] objectCache;
    // per resource: bit 0 requested, bit 1 held in objectCache
    private static byte[] resourceFlags;
    // [0..3] resources per group, [4..7] loads pending per group, [8..11] unloads pending per group
    private static int[] groupCounts;

    /**
     * Where a loadResources pass stopped by its time budget resumes: the group being read, the
     * next global index and how many records of that group are left. A pass that runs to its end
     * resets all three to 0.
     */
    private static int loadGroup;
    private static int loadIndex;
    private static int loadRemaining;

    /**
     * Stream on the group file being read. It stays open between calls while a budgeted pass is
     * paused and is closed when its group or the pass is done.
     */
    private static DataInputStream dataStream;

    /**
     * Resources requested with markLoaded that loadResources has not read yet. loadResources
     * lowers it by one for each record it reads, and updateLoadingBar adds it to loadTotal and
     * progress.
     */
    private static int pendingCount;
    /**
     * Resources released with markUnloaded whose objectCache slot may still be filled.
     * loadResources runs its freeing walk only while this is above 0.
     */
    private static int releaseCount;

    private static boolean initialized;
	// 이미지 및 폰트 리소스 배열

    private static Font font;

    /**
     * Draws the icon frames that '^' escapes put into text. ensureImagesLoaded builds it with the
     * image of resource 45 as its one image.
     */
    private static Widget textIconWidget;
    /**
     * The two images used for text: [0] from resource 45 and [1] from resource 46. A non-null [0]
     * tells ensureImagesLoaded that its work is already done.
     */
    private static Image[] images;
    /**
     * Style of the text being drawn: the style passed to drawMarkupText, or 0, 1 or 2 from a '_'
     * escape. drawLines hands it on to every line after the first.
     */
    private static int textStyle;

    /**
     * Text metrics set by setTextMetrics and resetTextMetrics. drawLines and the '|' separator in
     * drawMarkupText move down by lineHeight; getMode, getGapX and getGapY return the other three.
     */
    private static byte mode;
    private static byte gapX;
    private static byte gapY;
    public static byte lineHeight;

    /**
     * Cursor of nextToken over one string. tokenStart is where the next field begins, or -1 after
     * the last field has been returned. A tokenEnd of 0 makes the next call start again at the
     * first field.
     */
    private static int tokenEnd;
    private static int tokenStart;

    /**
     * Quarter wave that initMathTables reads from resource 100 as big-endian ints. sinLookup and
     * cosLookup fold every angle onto indexes 0..64 of it.
     */
    public static int[] sineTable;
    /**
     * Root table that initMathTables reads from resource 101. sqrtFixed indexes it with its input
     * shifted down into the table's range.
     */
    public static int[] sqrtTable;
    /**
     * CRC-32 lookup table, built on the first crc32Update call and kept afterwards.
     */
    private static long[] crcTable;

    /**
     * Singly linked list through Actor.next of the actors spawnEntry links, in file order. Ball
     * records are linked, while records of kinds 25 and 26 return before the linking step.
     */
    public static Actor actorListHead;
    /**
     * Sprite and actor made by the last spawnEntry call. Either is null when that record's kind
     * makes none.
     */
    public static Widget spawnedSprite;
    public static Actor spawnedActor;
    public static Actor actorListTail;

    /**
     * Read position inside the level resource spawnEntry is walking. 0 means no resource is open,
     * so the next call reads the count byte first. spawnEntry sets it back to 0 after the last
     * record, and readRecordCount always leaves it at 0.
     */
    public static int byteIndex;
    /**
     * Record count of the open level resource. It sets the stride between spawnEntry's seven
     * columns.
     */
    public static int recordCount;
    /**
     * Byte offset of the next record's extra bytes. It starts right after the seven columns and
     * moves forward as records consume their extras.
     */
    public static int extraOffset;
    /**
     * Previous point of the current cushion chain in 14-bit world units, or null at the start of a
     * chain. Each kind-26 record read while it is set adds a segment ending at that record's
     * point.
     */
    public static int[] previousCushionPoint;

    /**
     * segmentCount counts every segment. firstSegmentCount and otherSegmentCount are the next free
     * slots in the two parts of Actor.lines, and markerCount is the next free slot of
     * Actor.markers.
     */
    public static int segmentCount;
    public static int firstSegmentCount;
    public static int otherSegmentCount;
    public static int markerCount;
    /** The referee's result flags for the last shot. */
    public static int shotFlags;
    public static int colCount;
    /**
     * Bit i is set once checkOutOfBounds has found balls[i] off the playfield. Balls already
     * marked are skipped by later checks.
     */
    public static int outOfBoundsMask;
    /**
     * True while neither side owns a ball group. The two ball-image loaders set it and
     * assignGroups clears it; updateHud shows the ball-on indicators while it is set or
     * groupsAssigned is clear.
     */
    public static boolean tableOpen;
    /**
     * Four words per side: word 0 holds the balls the side may pot, word 1 the balls it may hit
     * first.
     */
    public static int[] legalBallMasks;
    /**
     * Per side, the consecutive game-mode-2 turns that carried flag 0x4000. applyShotResult counts
     * them, and resetMatchState and setupCareerMatch clear them.
     */
    public static int[] consecutiveFouls;
    public static int menuState;
    public static int menuCursor;
    /**
     * Pair from collisionPairs that runReferee is handing on. Its kind and ids are copied into
     * contactKind, contactMoverId and contactOtherId, which become 0, -1 and -1 once the pairs run
     * out.
     */
    public static Actor[] currentContact;
    public static int contactKind;
    public static int contactMoverId;
    public static int contactOtherId;
    public static int cursor;
    /**
     * Stage counter of the shot search. runStages dispatches on 0..9, and enqueueRange and
     * processRange move it on when they finish a range.
     */
    public static int searchStage;
    public static int shieldPoints;
    /**
     * Rows of 14 ints per opponent. Fields 2, 5, 6 and 11 feed bias, variance scale, minimum
     * quality and rotation.
     */
    public static int[] cpuProfiles;
    /**
     * Inclusive [start, end] searchFrames index pairs, one per stage.
     */
    public static int[][] ranges;
    /**
     * Gates for runStages: allowBanks alone enables stages 2, 3 and 4, and allowCombinations alone
     * stages 5 and 6. Stages 7, 8 and 9 need both. A stage that is gated off counts no work and is
     * passed over.
     */
    public static boolean allowBanks;
    public static boolean allowCombinations;
    /**
     * Loop variable that searchAround and enqueueRange share. It is left on the actor visited
     * last.
     */
    public static Actor searchBall;
    /** Score of the best-scoring candidate. */
    public static int bestQuality;
    /** Index of the best-scoring candidate. */
    public static int bestCandidate;
    /**
     * Frames of the shot search, five slots each: [0] the actor, [1] its target point, [2] its
     * move, [3] the frame it leads into (null for a seed) and [4] the cached int[] score that
     * pathQuality fills. addFrame allocates the two vector arrays of a row once and reuses them.
     */
    public static Object[][] searchFrames;
    /**
     * Next free row of searchFrames. searchBankPaths and tryDirectPath lower it again to drop the
     * rows of a path they reject.
     */
    public static int searchFrameCount;
    /**
     * Triples of frame index, quality and multiplier, one per candidate, for up to
     * MAX_SEARCH_RESULTS candidates.
     */
    public static int[] candidates;
    public static int candidateCount;
    public static byte alignment;
    /**
     * When set, enqueueRange tries an actor even if it is hidden, already skipped or the source
     * frame's own actor.
     */
    public static boolean forceSearch;
    /**
     * Offset into range 1 that placeCueBallBehindTarget tries next. It becomes -1 once the range
     * is used up.
     */
    public static int placementIndex;
    /**
     * One bit per actor of the list, set by enqueueRange for actors ruled out against the current
     * source range. It is cleared when that range is finished.
     */
    public static int skippedBalls;
    /**
     * Title-screen dots: x and y in pixels, a fall speed in pixels per frame and a size flag.
     * initParticles allocates them on the first drawParticles call.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleLarge;
    private static Random random;
    /**
     * When set, drawParticles draws the title dots. updateScreen sets it for state 74.
     */
    public static boolean titleParticles;
    public static boolean running;
    public static int hoverIndex;
    /**
     * Set by drawSlotList when both career slots are in state 0 or 1. The slot drawings then move
     * 6 px to the right.
     */
    public static boolean noCareerSaved;
    public static boolean isLoaded;
    public static byte pageChoice;
    /**
     * Per side, set by applyShotResult once that side's group is cleared and both of its mask
     * words are narrowed to bit 8.
     */
    public static boolean[] onEightBall;
    /**
     * Row of the high-score table drawn with a red frame. addHighScore sets it to the new entry's
     * row, or to -1 when the score did not place.
     */
    public static int highlightedRow;
    /**
     * Colour entry 0..7 under the options cursor. handleMenuInput moves it, and updateOptionRows
     * reads tableColorData at 24 bytes per entry.
     */
    public static int tableColorChoice;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean dirty3;
    public static boolean isPaused;
    public static boolean placementRestricted;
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
    public static int careerGameMode;
    /**
     * While set, updateScreen returns at once without drawing. setMenuOpen changes it.
     */
    public static boolean pauseMenuOpen;
    /** Per-layer tables: loadLists[layer][section] lists the resource ids of that section. */
    public static int[][][] loadLists;
    /**
     * Per section, set once updateLoadingBar has worked through all five layers for it. It is
     * sized to the largest section count among the layers.
     */
    public static boolean[] sectionLoaded;
    /**
     * Section that updateLoadingBar is loading; computeLoadCost counts its cost into loadTotal.
     */
    public static int loadSection;
    public static int maxSectionCount;
    /**
     * Units the loading bar divides progress by: the spawn steps and list lengths from
     * countStreamUnits plus the resources of layers 0 to 2 still pending.
     */
    public static int loadTotal;
    public static int shieldCount;
    /**
     * Layer and item index that step 4 of updateLoadingBar works on. The layer starts at 3, and
     * the section is finished when it reaches 5.
     */
    public static int currentLoadLayer;
    public static int loadItemIndex;
    /**
     * Adjusted while a section streams in. streamSpawnStep lowers it on each step except an
     * entry's last, and updateLoadingBar adds loadItemIndex - 1 when a layer ends.
     */
    public static int maxShield;
    /**
     * Entry being spawned across several updateLoadingBar calls: its resource id, the next record
     * index and the record count from readRecordCount.
     */
    public static int streamResource;
    public static int streamStep;
    public static int streamStepCount;
    /**
     * Step of the updateLoadingBar state machine: 0 reads pending resources, 1 builds the load
     * lists, 2 counts the section's cost, 3 reads its resources, 4 spawns and builds its items,
     * and 5 means done.
     */
    public static int loadStep;
    /**
     * False until the opening shot of a rack has been judged. applyShotResult sets it after a shot
     * that does not restart the rack, and several flags are read differently before it is set.
     */
    public static boolean breakPlayed;
    public static boolean sfxMuted;
    /**
     * Nine-byte rows per kind id, kept loaded by initLoadLists from resource 11. The big-endian
     * int at +0 is the definition id and the one at +4 the image resource; the byte at +8 is
     * passed on as widget flags. The row of id n starts at 9 * n.
     */
    public static byte[] kindTable;
    /**
     * 24-byte rows, one per table colour. updateOptionRows reads the int at the start of the
     * chosen row as panel flags.
     */
    public static byte[] tableColorData;
    /**
     * How the current game was started: 4 by startGame, 3 by startNextRack and 56 by setupChapter.
     * Turn bonuses are skipped for 3 and 56, and judgeChapterShot acts only for 56.
     */
    public static byte gameStartKind;
    /**
     * Set to 0 by setupQuickMatch, 1 by setupCareerMatch and 5 by setupChapter. applyBonus pays
     * out for 1.
     */
    public static int matchType;
    public static int mainMenuChoice;
    /**
     * Rule variant. The values 0, 1 and 2 are tested throughout applyShotResult and the search.
     * setupChapter sets 21, which matches none of those tests.
     */
    public static int gameMode;
    public static int questionId;
    public static int killCount;
    public static boolean sfxPaused;
    /**
     * Career slot, 0 or 1, whose data in careerSlots and playerNames belongs to the player.
     */
    public static int activeSlot;
    /**
     * Names of the five high-score rows. highScores holds per row [0] the character id, [1] the
     * score and [2] the progress percent.
     */
    public static String[] highScoreNames;
    public static int[][] highScores;
    /**
     * Added to a greeting string id per character. Each step is 65536, which is one string table
     * in getString's encoding, so character n reads the same entry from the table n places further
     * on.
     */
    public static int[] greetingTableOffsets;
    /**
     * Visits the shooter has left. applyShotResult lowers it on every call and hands the turn over
     * when 0x2 is set and it is 0 or less. It then refills to 1, or to 2 in mode 1 with autoTarget
     * and 0x40000.
     */
    public static byte visitsLeft;
    /**
     * When set, drawPlacementZone draws the smaller placement zone. A shot that keeps the break in
     * modes 0 and 2 clears it.
     */
    public static boolean restrictNextPlacement;
    public static boolean jumpShotPlayed;
    public static boolean breakPending;
    /**
     * Ball number the shooter is held to. In mode 2 it is the lowest visible ball; in modes 0 and
     * 1 resetRound sets it to the single legal ball, or 0 when there are several or none.
     */
    public static byte requiredBall;
    /**
     * Frame result: 1, 2 or 3 from shot flags 0x20, 0x8 and 0x10, and 0 after resetMatchState.
     */
    public static byte frameOutcome;
    /**
     * Set when the cue ball is to be placed by hand. A foul, a rack restart or the cue ball
     * leaving the playfield sets it.
     */
    public static boolean ballInHand;
    public static boolean flagChanged;
    public static boolean isRunning;
    public static boolean jumpShot;
    /**
     * Where the cue tip strikes, as x,y in 14-bit units. moveCueTip keeps its length at most
     * 147456 (9.0), and applyStroke turns it into spin.
     */
    public static int[] cueTipOffset;
    public static boolean buttonDown;
    public static boolean buttonUp;
    /**
     * Stroke strength in 14-bit units, 0..16384. jitter clamps it, and loadBreakScript replaces it
     * with the script's own value.
     */
    public static int shotPower;
    /**
     * Animated power gauge in 0..16384 that updatePowerMeter swings back and forth.
     */
    public static int powerMeter;
    public static boolean autoScroll;
    /**
     * Stroke direction in 14-bit units. applyStroke normalizes it before use.
     */
    public static int[] aimDirection;
    /**
     * Zoom in 14-bit fixed point; 131072 is 8.0.
     */
    public static int cameraZoom;
    public static Actor currentModel2;
    public static Actor selectedActor;
    public static Actor previousActor;
    public static Actor hoverActor;
    /**
     * Text of each pooled widget. It is indexed by the pool slot that allocWidget stores in the
     * widget's animation field.
     */
    public static String[] widgetTexts;
    /**
     * Fifty reusable text widgets plus the overflow widget at [50]. initPanels creates all 51.
     */
    public static Widget[] widgetPool;
    public static Widget backgroundPanel;
    public static Widget activePart;
    public static Widget optionsPanel;
    public static Widget spinMarker;
    public static Widget backButton;
    public static Widget[] turnMarkers;
    public static Widget[] ballOnIndicators;
    public static Widget[] portraits;
    public static boolean[] portraitMirrored;
    public static Widget versusMark;
    public static Widget[] nameLabels;
    public static Widget[] softKeys;
    public static Widget[] answerRows;
    public static Widget resultBanner;
    public static Widget backWidget;
    public static Widget playerChoiceMarker;
    public static Widget bombPanel;
    public static boolean canSkip2;
    public static boolean canPause2;
    /**
     * Text rows of the open menu or prompt. The first menuRowCount of them belong to the current
     * menu layout.
     */
    public static Widget[] menuRows;
    public static int cursorIndexX;
    public static int cursorIndexY;
    public static int cursorTotal;
    public static boolean iconSelected2;
    public static int posX;
    /**
     * Menu cursor, placed 7 px left of the selected row and 1 px below its top.
     */
    public static Widget menuCursorSprite;
    public static Widget textPanel;
    public static boolean mainMenuEntered;
    public static boolean drawingPreview;
    public static boolean repaintClipOnly;
    /**
     * x, y, width and height of the area that updateScreen repaints when repaintClipOnly is set.
     * computeClipBallMask also tests balls against it.
     */
    public static int[] clipRect;
    public static int[] offsetsB;
    public static int posY;
    public static Widget messagePanel;
    public static int anchorFlags2;
    /**
     * Kind passed to openMenu. layoutMenuFrame and closeMenu read it.
     */
    public static int menuKind;
    public static int menuRowCount;
    public static Widget softKeyIcon;
    public static Widget moreBelowMark;
    public static Widget moreAboveMark;
    /**
     * Placeholders that showMessage replaces: %a by the current side's name and %p by the other
     * side's.
     */
    public static String[] namePlaceholders;
    public static int colorIndex;
    public static int rowIndex;
    public static int colorIndex2;
    public static int colorIndex3;
    /**
     * Up to 200 contact pairs in contact order: [0] the moving actor and [1] the one it touched.
     * contactCount is the fill, and runReferee reads them from contactReadIndex on.
     */
    public static Actor[][] collisionPairs;
    public static int colorIndex4;
    public static int colorIndex5;
    public static int colorIndex6;
    /**
     * Number of selectable rows and the selected one. Moves wrap modulo cursorCount.
     */
    public static int cursorCount;
    public static int cursorPosition;
    /**
     * Main-menu confirm state: 0 while waiting for input, 3 once the confirm key is held, then 5
     * on the next call.
     */
    public static int menuConfirmStage;
    /**
     * Cleared when a shot carries flag 0x800. Several rules in applyShotResult and resetRound
     * apply only while it is set.
     */
    public static boolean autoTarget;
    /**
     * When set, the next resetMatchState or setupCareerMatch keeps the actors and the origin, then
     * clears it.
     */
    public static boolean skipActorReset;
    public static boolean soundLoaded;
    public static boolean awaitingRetry;
    public static int[][] chapterTables;
    public static int bossIndex;
    public static int bossIndex2;
    public static int messageLineCount;
    public static int[] sideCharacters;
    public static String[] sideNames;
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
    public static boolean noShotSnapshotSaved;
    public static boolean enemyVisible;
    public static boolean turnMarkerEnabled;
    public static boolean hudAnimating;
    /**
     * String ids that queueMessage receives when shot flags 0x200 and 0x400 are set.
     * applyShotResult chooses them per foul.
     */
    public static int foulMessageId;
    public static int thirdFoulMessageId;
    /**
     * The colour the pulsing zone or ring is drawn in and the colour it is moving towards. When
     * they meet, the target swaps.
     */
    public static int pulseTargetColor;
    public static int pulseColor;
    /**
     * The two colours drawPulsingZone swings between. resetCueBall sets them to defaultColor and
     * white.
     */
    public static int placementZoneColor;
    public static boolean fromMenu;
    public static int[][] boxBounds;
    public static int[][] boxOffsets;
    public static int placementZoneFlashColor;
    public static boolean backgroundRepainted;
    public static boolean weaponLocked;
    /**
     * Number of pairs filled in collisionPairs, and the next one runReferee hands on.
     */
    public static int contactCount;
    public static int contactReadIndex;
    /**
     * Chapter number 0..4, which indexes chapterTables. judgeChapterShot counts chapterShots and
     * chapterGoals.
     */
    public static int chapter;
    public static int chapterShots;
    public static int[] scoreSlots;
    public static short[] queueX;
    public static short[] queueY;
    public static byte[] queueFlags;
    public static int chapterGoals;
    /**
     * balls index of the chapter's target ball, set by setupChapter. A value of 0 or less makes
     * aimAtChapterBall return at once.
     */
    public static int chapterBall;
    /**
     * Bit n is set once colour n is unlocked; bit 0 is set from the start.
     */
    public static int unlockedColors;
    public static Actor bossActor;
    public static Actor[] partyActors;
    public static Actor[] poolActors;
    public static int[][] spawnPoints;
    /**
     * Bit n is set once character n is unlocked; the start value 7 unlocks characters 0, 1 and 2.
     */
    public static int unlockedCharacters;
    public static int spawnDelay;
    public static boolean weaponHidden;
    public static boolean bonusIconHighlighted;
    public static boolean[] poolActive;
    public static int[] poolX;
    public static int[] poolY;
    public static Actor[] poolTargets;
    public static int[] sideScores;
    public static int[] sideCounts;
    public static boolean showSummary;
    /**
     * Side, 0 or 1, whose turn it is.
     */
    public static int currentSide;
    public static boolean captionVisible;
    public static Widget captionPanel;
    public static Widget summaryPanel;
    public static Widget footerPanel;
    /**
     * Set once ball groups or the required ball are fixed. updateHud hides the ball-on indicators
     * while it is set and tableOpen is clear.
     */
    public static boolean groupsAssigned;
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
    public static boolean resultShown;
    public static boolean redrawRequested;
    public static boolean ballNumbersRequested;
    public static boolean weaponReady;
    public static int lastSide;
    public static int cellSize;
    public static int placementStep;
    public static Widget[] previewPanels;
    public static Widget previewPanel;
    /**
     * Amount at stake. changeWager steps it and applyBonus adds it to the slot.
     */
    public static int wager;
    public static int cellPadding;
    public static int cellSpacing;
    public static boolean weaponFiring;
    public static boolean weaponReloading;
    public static String[] messageLines;
    public static int cellTotal;
    /**
     * objectContactMask has a bit per ball id that touched another non-cue ball this shot.
     * cushionTouchMask has a bit per ball id that touched a cushion or took the mark from a ball
     * that had. resetCollisionState clears both.
     */
    public static int objectContactMask;
    public static boolean initialized2;
    public static int cushionTouchMask;
    public static Image backgroundImage;
    public static String[] menuItems;
    public static String titleText;
    public static String subtitleText;
    /**
     * Consecutive shots without flag 0x2. A shot that passes the turn resets it to 0.
     */
    public static int shotStreak;
    public static boolean canSkip;
    public static boolean[] sideReady;
    public static boolean canPause;
    public static int[] statValues;
    public static boolean[] sideActive;
    public static int[][] sideStats;
    /**
     * Balls counted into pockets by handleCollision during this shot.
     */
    public static int potCount;
    public static StringBuffer[][] nameBuffers;
    public static int levelWidth;
    public static int levelHeight;
    public static int frameCounter;
    public static String[] optionLabels;
    public static int[] optionValues;
    public static int targetCount;
    public static long startMillis;
    public static int targetIndex;
    public static int projectileCount;
    public static boolean usesCursor;
    public static boolean soundOn;
    public static Graphics offscreenGraphics;
    public static int defaultColor;
    public static Random sharedRandom;
    public static boolean vibrateOn;
    public static boolean paused;
    public static int highScoreScroll;
    private static boolean plainRun;
    private static int textFlags;
    public static GameCanvas canvas;
    public static Widget activeWidget;
    public static int stringWidthCache;
    public static boolean visible;
    public static int menuX;
    public static int menuY;
    public static int cursorIndex;
    public static int fadeTimer;
	/**
	 * Actors of kinds 0 and 8, set by spawnEntry.
	 */
	public static Actor cueBall;
	public static Actor eightBall;
	/**
	 * Per side, -1 on the side that setupQuickMatch and setupChapter give to the player and 0 on
	 * the other. Bonuses, hints and labels test for -1.
	 */
	public static int[] sideControllers;
	/**
	 * Bonus rows: [0][i] is the count and [1][i] the points of bonus i, where 0 is bank, 1
	 * combination, 2 streak and 3 several pots in one shot.
	 */
	public static int[][] bonusTable;
	/**
	 * Pocket actors by slot, filled from kind-25 records.
	 */
	public static Actor[] pockets;
	/**
	 * Ball actors by number, filled from records of kinds 0..15. spawnEntry keeps a copy of each
	 * in savedBalls, and saveShotSnapshot refreshes those copies.
	 */
	public static Actor[] balls;
	public static Actor[] savedBalls;
	/**
	 * 0 when this turn earned any bonus and -1 otherwise. openBonusPopup uses it to pick the icon.
	 */
	public static int bonusType;
	public static int bonusIconFrame;
	/**
	 * Up to five caption lines for the turn's bonuses, null where unused.
	 */
	public static String[] captions;
	public static int bonusPoints;
    /**
     * Row count of searchFrames.
     */
    private static final int SEARCH_BUDGET_MAX = 60;
    /**
     * Bank paths stop two rows short of SEARCH_BUDGET_MAX so that the two frames each path adds
     * still fit: 58 + 2 = 60.
     */
    private static final int BANK_SEARCH_BUDGET_MAX = 58;
    /**
     * Cap on candidates, matching the 18 ints of candidates at three per candidate.
     */
    private static final int MAX_SEARCH_RESULTS = 6;
    /**
     * Value that searchFrameCount restarts at when a new search is seeded.
     */
    private static final int SEARCH_BUDGET_RESET = 0;
    /** 1.0 in 14-bit fixed point. */
    private static final int SCORE_FULL = 1 << 14; // 16384
    /**
     * Actor.kind values compared by pathQuality, scoreNode and the range walks.
     */
    private static final int KIND_BALL = 1;
    private static final int KIND_CUSHION = 8;

    // -- Search region bounding box --
    /** Left edge of the search region. */
    private static final int REGION_LEFT = 0x36000;      // 221184
    /** Right edge of the search region. */
    private static final int REGION_RIGHT = 0x132000;    // 1253376
    /** Lowest y of the search region (the region lies at negative y). */
    private static final int REGION_MIN_Y = -0x24A000;     // -2400256
    /** Highest y of the search region. */
    private static final int REGION_MAX_Y = -0x32000;   // -204800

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
    public static int sourceOffset;
    private static int[] slotValues;
    private static byte[] byteBuffer;
    public static boolean flagValue;
    public static int countValue;
    /**
     * The generator behind randomInt, jitter, aimAtCandidate and runBreakScript.
     */
    public static Random rng;
    private static byte byteA;
    private static byte byteB;
    private static byte byteC;
    private static int[] particleSpeeds;
    public static Actor bgSprite;
    public static boolean chapterBallAimed;
    public static boolean gridEditable;
    public static int[][] stagePrices;
    /**
     * Ball-in-hand marker actor, built by kind 66.
     */
    public static Actor ballInHandMarker;
    /**
     * Up to 15 pairs of {angle, balls index}. collectTargets builds them and sorts them by angle.
     */
    public static int[][] targetAngles;
    public static Widget hudLeft;
    public static Widget messageFrame;
    public static Widget menuFrame;
    /**
     * Colour id per side, applied with Widget.selectColorScheme.
     */
    public static int[] tableColors;
    /**
     * Pixel offset of the table on screen. The HUD, the break script and the message boxes are
     * placed relative to it.
     */
    public static int originX;
    public static int originY;
    public static Widget[] bonusIcons;
    /**
     * Two career slots of six ints each. [0] is the state: 0 empty, and 1 to 4 each drawn
     * differently by drawSlot. [1] is the character and [2] the game mode. [3] is the amount shown
     * with string 4784160 and ranked in the high scores. [4] is the progress, whose half picks the
     * stagePrices row. [5] is a count that startGame lowers.
     */
    public static int[][] careerSlots;
    /**
     * Per slot, the name as a StringBuffer. saveRecord writes one byte per character.
     */
    public static StringBuffer[][] playerNames;

    private static DataInputStream resourceStream;
    private static Object[] resourceCache;
    /**
     * List of MoveLine nodes whose widgets showAllWidgets shows and hideAllWidgets hides.
     */
    public static MoveLine lineHead;
    public static MoveLine lineTail;
    private static byte fontStyle;
    public static int entryCount;
    public static int[] entries;
    public static int[] entryValues;
    public static int selectedRow;
    public static boolean listDirty;
    /**
     * Time of the last key press. isRecent and the repeat delay of isKeyDown read it.
     */
    public static long lastPressTime;
    /**
     * The 90 by 160 table picture that buildTableImage builds once.
     */
    public static Image tableImage;
    /**
     * Per soft key, true while showSoftKeys has put a text label on it.
     */
    public static boolean[] softKeyShown;
    public static int[][] states;
    public static Graphics graphics;
    /**
     * Frame counter that drives cursor and frame blinking.
     */
    public static int blinkCounter;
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
  public static boolean mainMenuClosed;
  public static boolean pauseMenuClosed;
  public static int collisionCount;
  public static int imageId;
  public static boolean bankPot;
  public static boolean combinationPot;
  /**
   * Ball visibility and positions, the tip offset and the aim saved by saveShotSnapshot.
   */
  public static boolean[] savedBallHidden;
  public static int[] savedBallX;
  public static int[] savedBallY;
  public static int[] savedCueTipOffset;
  public static int[] savedAimDirection;
  /**
   * Side whose controller decides whether updateHints shows the back button.
   */
  public static int hintSide;
  public static int captionY;
  /**
   * Per side, a group hint still waiting to be shown by showHint.
   */
  public static boolean[] groupHintPending;
  /**
   * Ring of four pending messages. queueMessage writes at queueHead and popQueue reads at
   * queueTail; equal indexes mean the queue is empty.
   */
  public static int queueHead;
  public static int queueTail;
  /**
   * Queue slot of the message on screen, or negative for none. Its placement picks the box layout.
   */
  public static int shownMessage;
  public static String[] messageTexts;
  public static int[] messagePlacements;

    private static int[] tempInts;

    private static byte resourceMode;

    private static int[] cellBuffer;

    private static int[] cellTemp;

    /**
     * Section whose loaded state decides in computeLoadCost whether the stream units and pending
     * count are added to loadTotal.
     */
    public static int costSection;

    public static int spare;

    public static int loadBase;

    public static int streamedSteps;

    /** 9-byte rows; the ints at +0 and +4 are resource ids, -1 if absent. */
    public static byte[] kindTable2;

    /**
     * The 16 x,y start offsets read by loadBreakScript.
     */
    public static short[] ballStartOffsets;

    /**
     * The running x,y offsets that runBreakScript adds to; resetBallOffsets restores them from
     * ballStartOffsets.
     */
    public static short[] ballOffsets;

    /**
     * Break animation bytes that follow the loadBreakScript header. scriptPosition walks through
     * them.
     */
    public static byte[] scriptBytes;

    /**
     * Templates that runBreakScript assigns to the balls it activates.
     */
    public static Actor[] templatePool;

    /** offset within scriptBytes. */
    public static int scriptPosition;

    /**
     * Time, in Input.currentTime units, after which isDeadlinePassed is true; 0 when cleared.
     */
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
    public static boolean powerRising;
    public static int menuItemCount;
    public static int entryIndex;
    public static int scrollX;
    public static int scrollY;
    public static int unlockFlags;
    public static int[][] cellStates;
    public static int footerRowCount;
    public static int statusCode;
    private static byte step;
    private static byte section;
    public static int progress;
    public static boolean deleteColumnSelected;
    public static boolean chapterGoalMet;
    public static boolean chapterGoalMissed;
    public static Widget bonusIcon;
    /**
     * Time the bonus popup stays up; openBonusPopup sets it to 1500.
     */
    public static int bonusPopupMillis;
    public static String pageText;
    public static String footerText;
    /**
     * Eight sizes, set by initBufferSizes.
     */
    public static int[] bufferSizes;

    static
    {
        new Bootstrap();
        loadGroup = 0;
        loadIndex = 0;
        loadRemaining = 0;
        dataStream = null;
        pendingCount = 0;
        releaseCount = 0;
        initialized = false;
        // Face, style and size 0 are the system face, the plain style and the medium size.
        font = Font.getFont(0, 0, 0);
        images = new Image[]{null, null};
        textStyle = -1;
        tokenEnd = 0;
        tokenStart = 0;
        actorListHead = null;
        actorListTail = null;
        byteIndex = 0;
        previousCushionPoint = null;
        // Four words per side, for two sides.
        legalBallMasks = new int[8];
        consecutiveFouls = new int[2];
        // Five search ranges: 0 holds the seeds, 1 and 2 hold paths to the seeds, and 3 and 4 hold
        // paths to range 1 frames.
        ranges = new int[5][2];
        searchFrames = new Object[SEARCH_BUDGET_MAX][5];
        candidates = new int[18];
        skippedBalls = 0;
        titleParticles = false;
        running = false;
        hoverIndex = -1;
        onEightBall = new boolean[2];
        highlightedRow = -1;
        keyRepeat = true;
        wasHeld = false;
        idleFrames = makeVector(0, 0);
        greetingTableOffsets = new int[]{0, 65536, 131072, 196608, 262144, 327680, 393216};
        cueTipOffset = makeVector(0, 0);
        autoScroll = true;
        aimDirection = makeVector(0, 0);
        cameraZoom = 131072;
        widgetTexts = new String[50];
        // 51 slots: the 50 pooled widgets and the overflow widget that allocWidget shares.
        widgetPool = new Widget[51];
        portraits = new Widget[7];
        portraitMirrored = new boolean[7];
        softKeys = new Widget[2];
        answerRows = new Widget[3];
        menuRows = new Widget[12];
        clipRect = new int[4];
        offsetsB = new int[4];
        namePlaceholders = new String[]{"%a", "%p"};
        collisionPairs = new Actor[200][2];
        unlockedColors = 1;
        // Bits 0, 1 and 2, so the first three characters start unlocked.
        unlockedCharacters = 7;
        sideCharacters = new int[2];
        sideNames = new String[2];
        foulMessageId = 4096;
        thirdFoulMessageId = 16384;
        bonusTable = new int[2][4];
        savedAimDirection = new int[2];
        // Sixteen x,y pairs, one per ball.
        ballStartOffsets = new short[32];
        ballOffsets = new short[32];
        pockets = new Actor[6];
        balls = new Actor[16];
        targetAngles = new int[15][2];
        savedBallHidden = new boolean[16];
        savedBallX = new int[16];
        savedBallY = new int[16];
        savedBalls = new Actor[16];
        sideControllers = new int[2];
        tableColors = new int[2];
        showSummary = true;
        savedCueTipOffset = new int[2];
        weaponDelay = 750;
        // itemIndex still holds its default 0 here, so cellSize starts at 37.
        cellSize = 37 - itemIndex * 37;
        bonusIcons = new Widget[1];
        captions = new String[5];
        groupHintPending = new boolean[2];
        bufferSizes = new int[8];
        softKeyShown = new boolean[2];
        careerSlots = new int[2][6];
        // Two slots with one name each. The capacity of 5 matches the five cells that
        // drawNameField draws.
        playerNames = new StringBuffer[2][1];
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 1; j++)
            {
                playerNames[i][j] = new StringBuffer(5);
            }
        }
        messageTexts = new String[4];
        messagePlacements = new int[4];
        rng = new Random();
    }

    public static byte[] getByteResource(int resourceIndex)
    {
        // A slot that was never loaded, or has since been freed, yields null.
        return (byte[])objectCache[resourceIndex];
    }
    public static Image getImage(int resourceIndex)
    {
        return (Image)objectCache[resourceIndex];
    }
    // high 16 bits select the string table, low 16 bits the entry
    public static String getString(int stringId)
    {
        // For example, 4390936 is table 67, entry 24, since 67 * 65536 = 4390912. The table must
        // be loaded as a type-3 record.
        return ((String[])objectCache[stringId >>> 16])[stringId & 0xFFFF];
    }
    private static int getPendingCount()
    {
        return pendingCount;
    }
    /**
     * Maps a global resource index to its group by subtracting the group sizes in
     * groupCounts[0..3]. With sizes 12, 41, 55 and 9, index 11 gives 0, index 12 gives 1 and
     * index 53 gives 2. The index must lie in 0..116, or the loop runs on into the pending
     * counters.
     */
    private static int findGroup(int resourceIndex)
    {
        // group starts at -1, so the first pass through the loop tests group 0.
        int group = -1;
        do
        {
            group++;
        }
        while ((resourceIndex -= groupCounts[group]) >= 0);
        return group;
    }
    // big-endian base-128 varint, high bit set on all bytes but the last
    private static int readVarInt(DataInputStream dataInputStream)
    {
        // For example, the bytes 0x81 0x00 give 1 after the first byte and then 1 << 7 | 0 = 128.
        // The first byte is negative as a signed byte, which keeps the loop going. A read error
        // ends the loop and returns what has been gathered so far.
        int value = 0;
        try
        {
            int b;
            do
            {
                b = dataInputStream.readByte();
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
        // Must run before the first markLoaded call: it allocates the flag and cache arrays and
        // the twelve group counters.
        loadState = 1;
        objectCache = new Object[117];
        resourceFlags = new byte[117];
        groupCounts = new int[12];
        // The four group sizes must add up to the 117 slots of objectCache and resourceFlags: 12 + 41
        // + 55 + 9 = 117.
        groupCounts[0] = 12;
        groupCounts[1] = 41;
        groupCounts[2] = 55;
        groupCounts[3] = 9;
    }
    public static void markLoaded(int resourceIndex)
    {
        // A resource that is already requested is left alone, so repeated requests count once.
        if ((resourceFlags[resourceIndex] & 1) == 0)
        {
            resourceFlags[resourceIndex] = (byte)(resourceFlags[resourceIndex] | 1);
            pendingCount++;
            int group = findGroup(resourceIndex);
            // A resource still held from before only cancels its pending free; otherwise it joins
            // its group's pending loads.
            if ((resourceFlags[resourceIndex] & 2) == 0)
            {
                groupCounts[group + 4]++;
            }
            else
            {
                groupCounts[group + 8]--;
            }
            // Any change moves an idle loader to state 2, so the next loadResources call does
            // work.
            if (loadState == 1)
            {
                loadState = 2;
            }
        }
    }
    public static void markUnloaded(int resourceIndex)
    {
        // Only a requested resource can be released; its request bit is cleared first.
        if ((resourceFlags[resourceIndex] & 1) != 0)
        {
            resourceFlags[resourceIndex] = (byte)(resourceFlags[resourceIndex] & -2);
            releaseCount++;
            int group = findGroup(resourceIndex);
            // A held resource is queued for freeing. One not yet read is taken off its group's
            // pending loads instead.
            if ((resourceFlags[resourceIndex] & 2) != 0)
            {
                groupCounts[group + 8]++;
            }
            else
            {
                groupCounts[group + 4]--;
            }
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
        // State 1 means nothing was requested or released since the last complete pass. The call
        // then returns -1 without touching any file.
        if (loadState != 1)
        {
            loadState = 3;
            int freeIndex = 0;
            // Freeing runs group by group. Within each group it walks the indexes until that
            // group's pending-free counter reaches 0, clearing every slot that is held (bit 1) but
            // no longer requested (bit 0).
            if (releaseCount > 0)
            {
                int freeGroup = 0;
                while (freeGroup < 4)
                {
                    int unvisitedInGroup = groupCounts[freeGroup];
                    while (groupCounts[freeGroup + 8] > 0)
                    {
                        if ((resourceFlags[freeIndex] & 3) == 2)
                        {
                            releaseCount--;
                            objectCache[freeIndex] = null;
                            resourceFlags[freeIndex] = (byte)(resourceFlags[freeIndex] & -3);
                            groupCounts[freeGroup + 8]--;
                        }
                        freeIndex++;
                        unvisitedInGroup--;
                    }
                    // Skip the unvisited rest of the group so freeIndex starts the next group at its
                    // first global index.
                    freeIndex += unvisitedInGroup;
                    freeGroup++;
                }
                // Collects the freed objects before new ones are read.
                System.gc();
            }
            loadState = 4;
            // Resumes where a budgeted pass stopped, or starts at group 0, index 0.
            int resourceIndex = loadIndex;
            long startTime = System.currentTimeMillis();
            int firstGroup = loadGroup;
            groups:
            for (int g = loadGroup; ; g++)
            {
                if (g >= 4)
                {
                    // A pass resumed at a later group goes round once more from group 0 for what
                    // was requested in the earlier groups while it was paused.
                    if (firstGroup > 0 && groupCounts[4] + groupCounts[5] + groupCounts[6] > 0)
                    {
                        firstGroup = resourceIndex = 0;
                        g = -1;
                        continue;
                    }
                    loadState = 1;
                    break;
                }
                int remaining;
                // The group is still open from a paused pass, so its count of remaining records
                // carries over.
                if (loadGroup == g && dataStream != null)
                {
                    remaining = loadRemaining;
                }
                else
                {
                    remaining = groupCounts[g];
                    loadRemaining = remaining;
                }
                // A group with nothing requested is never opened; its indexes are skipped at the
                // bottom of the loop.
                if (groupCounts[g + 4] > 0)
                {
                    try
                    {
                        if (loadGroup != g || dataStream == null)
                        {
                            // Group g is the class resource named "/" followed by its number, so
                            // group 2 is read from "/2".
                            dataStream = new DataInputStream(
                                new Object().getClass().getResourceAsStream(
                                    new StringBuffer().append("/").append(String.valueOf(g)).toString()));
                            loadGroup = g;
                        }
                        // Records must appear in the file in resource index order, because resourceIndex
                        // advances by one per record. Reading stops once the group's last
                        // requested resource is in; the rest of the group is skipped at the bottom
                        // of the loop.
                        while (groupCounts[g + 4] > 0)
                        {
                            // Each record starts with a varint byte length that covers the type
                            // byte and the payload.
                            int recordLength = readVarInt(dataStream);
                            // Only records that are requested (bit 0) and not yet held (bit 1) are
                            // read; every other record is skipped by its length.
                            if ((resourceFlags[resourceIndex] & 3) == 1)
                            {
                                newlyLoaded++;
                                pendingCount--;
                                int bytesLeft = recordLength;
                                type = dataStream.readUnsignedByte();
                                bytesLeft--;
                                switch (type)
                                {
                                // Type 3 is a string table: a varint count, then per string a
                                // varint byte length and that many UTF-8 bytes.
                                case 3:
                                {
                                    int strCount = readVarInt(dataStream);
                                    String[] strings = new String[strCount];
                                    for (int si = 0; si < strings.length; si++)
                                    {
                                        byte[] stringBytes = new byte[readVarInt(dataStream)];
                                        dataStream.readFully(stringBytes);
                                        strings[si] = new String(stringBytes, "UTF-8");
                                    }
                                    objectCache[resourceIndex] = strings;
                                    break;
                                }
                                // Type 4 is an image: the rest of the record goes to
                                // Image.createImage.
                                case 4:
                                {
                                    byte[] imgBytes = new byte[bytesLeft];
                                    dataStream.readFully(imgBytes);
                                    objectCache[resourceIndex] = Image.createImage(imgBytes, 0, bytesLeft);
                                    break;
                                }
                                // Any other type is stored as the raw payload bytes.
                                default:
                                {
                                    byte[] rawBytes = new byte[bytesLeft];
                                    dataStream.readFully(rawBytes);
                                    objectCache[resourceIndex] = rawBytes;
                                    break;
                                }
                                }
                                // Marks the slot as held; the next line also sets value 4 in the
                                // flags.
                                resourceFlags[resourceIndex] = (byte)(resourceFlags[resourceIndex] | 2);
                                resourceFlags[resourceIndex] = (byte)(resourceFlags[resourceIndex] | 4);
                                groupCounts[g + 4]--;
                                // Collects garbage and yields after each record, so other threads
                                // get time between reads.
                                System.gc();
                                Thread.yield();
                                long elapsed = System.currentTimeMillis() - startTime;
                                // A budget of -1 never stops the pass. Otherwise the pass stops
                                // once the elapsed time reaches the budget, always after a whole
                                // record.
                                boolean dueToBudget = budgetMs != -1 && elapsed >= budgetMs;
                                // On a stop the resume state is saved. If the group is finished as
                                // well, the pass ends; otherwise the call returns the number of
                                // records read so far and loadState stays at 2.
                                if (dueToBudget)
                                {
                                    resourceIndex++;
                                    loadIndex = resourceIndex;
                                    remaining--;
                                    loadRemaining = remaining;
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
                                        return newlyLoaded;
                                    }
                                }
                            }
                            else
                            {
                                // Records that are not wanted are skipped by their length without
                                // being read.
                                dataStream.skip(recordLength);
                            }
                            resourceIndex++;
                            remaining--;
                            loadRemaining = remaining;
                        }
                        // All requested records of this group are in, so the file is closed and
                        // the rest of the group is skipped below.
                        dataStream.close();
                        dataStream = null;
                        System.gc();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Move past whatever is left of this group so resourceIndex is the first index of the
                // next group; a group with no pending loads moves it by its full size, for example
                // 0 to 12 for group 0.
                resourceIndex += remaining;
                loadIndex = resourceIndex;
                loadRemaining = remaining;
            }
        }
        else
        {
            // A return of -1 tells callers such as updateLoadingBar that nothing was pending.
            newlyLoaded = -1;
        }
        // A pass that ran to its end clears the resume point and closes any stream still open.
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
        // Two bytes, low byte first, read as 0..65535.
        return ((data[offset] & 255) << 0) +((data[offset + 1] & 255) << 8);
    }
    public static int readInt(byte[] data, int offset)
    {
        // Four bytes, high byte first.
        return ((data[offset] & 255) << 24) +((data[offset + 1] & 255) << 16) +
               ((data[offset + 2] & 255) << 8) +((data[offset + 3] & 255) << 0);
    }
    public static int randomInt(int bound)
    {
        // Every call draws from the one shared generator rng. For bound > 0 the result lies in
        // 0..bound-1.
        int result = rng.nextInt();
        if (bound > 0)
        {
            // Java's % keeps the sign of the dividend, so -7 % 5 is -2, and the next step turns
            // that into 2.
            result %= bound;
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
        // For example, 0x804020 with target 255 has channels 128, 64 and 32 and a brightest
        // channel of 128. The result channels are 255, 127 and 63.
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
        // Counts set bits. The unsigned shift brings negative values to 0 as well.
        int count = 0;
        while (n != 0)
        {
            if ((n & 1) != 0)
            {
                count++;
            }
            n >>>= 1;
        }
        return count;
    }
    private static int highestBit(int n)
    {
        // Index of the highest set bit, scanning down from bit 31: 0x40 gives 6 and 0 gives -1.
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
        // A text with n separators has n + 1 fields, so "a|b" gives 2. The empty string gives 0.
        int count = 1;
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] == 124 || bytes[i] == 127)
            {
                count++;
            }
        }
        if (bytes.length == 0)
        {
            return 0;
        }
        return count;
    }
    // returns the next field of text, or null when none is left; restart by setting tokenEnd to 0
    private static String nextToken(String text)
    {
        // A tokenEnd of 0 restarts at the first field.
        if (tokenEnd == 0)
        {
            tokenStart = 0;
        }
        if (tokenStart == -1)
        {
            return null;
        }
        boolean separatorFound = false;
        tokenEnd = tokenStart;
        int pipeIndex = text.indexOf(124, tokenEnd);
        int deleteIndex = text.indexOf(127, tokenEnd);
        // When both separators are present, the nearer one ends the field. With one or none, the
        // larger of the two indexes is the one found, or -1.
        if (pipeIndex != -1 && deleteIndex != -1)
        {
            tokenEnd = pipeIndex < deleteIndex ? pipeIndex : deleteIndex;
        }
        else
        {
            tokenEnd = pipeIndex > deleteIndex ? pipeIndex : deleteIndex;
        }
        if (tokenEnd != -1)
        {
            separatorFound = true;
        }
        String token;
        if (separatorFound)
        {
            if (tokenEnd - tokenStart == 0)
            {
                token = "";
                tokenStart = tokenEnd + 1;
                // Keeps tokenEnd off 0 after an empty first field, so the next call is not taken
                // as a restart.
                tokenEnd++;
                return token;
            }
            token = text.substring(tokenStart, tokenEnd);
            tokenStart = tokenEnd + 1;
        }
        else
        {
            // With no separator left, the rest of the text is the last field, and tokenStart -1
            // makes the next call return null. For "ab|c" the calls return "ab", then "c", then
            // null.
            token = text.substring(tokenStart, text.length());
            tokenStart = -1;
        }
        return token;
    }
    public static int measureMaxWidth(String text)
    {
        // Returns the widest field of a '|'-separated text, restarting nextToken first.
        if (text.length() == 0)
        {
            return 0;
        }
        int maxW = 0;
        tokenEnd = 0;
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
    public static int drawLines(Graphics gfx, String text, int x, int y, int style)
    {
        // Draws each field centred on x, each one lineHeight below the one before, and returns how
        // many were drawn.
        int count = 0;
        tokenEnd = 0;
        String token;
        while ((token = nextToken(text)) != null)
        {
            drawCentered(gfx, token, x, y, style);
            // Each following line takes its value from the static textStyle rather than from the
            // argument.
            style = textStyle;
            y += lineHeight;
            count++;
        }
        return count;
    }
    public static int drawCentered(Graphics gfx, String text, int x, int y, int style)
    {
        // Starts the text half its width to the left of x, so x is its centre, and returns the
        // width.
        int w = stringWidth(text);
        drawMarkupText(gfx, text, x - (w >> 1), y, style);
        return w;
    }

    public static void drawMarkupText(Graphics g, String text, int x, int y, int style) {
        if (style == 1) {
            // With style 1 the first run is drawn without the offset copy and in the other color.
            // The flag is cleared after that first run.
            plainRun = true;
        }
        // lineStartX is where a line break returns the pen to. lineStartY is the top of the
        // current line, one pixel above y.
        int lineStartX = x;
        int lineStartY = y - 1;
        textStyle = style;
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        boolean hasText = true;
        boolean runEmpty = true;
        int charIdx = 0;
        int iconId = 0;
        String runText = null;
        int runLength = 0;
        // Holds the bytes of the current run; bytes past 800 are not stored.
        byte[] runBytes = new byte[800];
        byte[] textBytes = null;
        // Working on UTF-8 bytes keeps multi-byte characters whole: their bytes are negative and
        // match none of the markup characters.
        try { textBytes = text.getBytes("UTF-8"); } catch (Exception e) {}
        // Each pass collects one run of plain bytes, ending at a line break or at the end of the
        // text, and then draws it.
        while (hasText) {
            // The pen moves by the last run's width so the next run or icon follows it.
            if (runText != null) {
                x += stringWidth(runText);
            }
            while (charIdx < textBytes.length) {
                // '_' followed by '1' or '2' sets style 1 or 2, and followed by any other
                // character sets style 0. It is read when a new run starts.
                if (textBytes[charIdx] == 95) { // '_'
                    if (!runEmpty) { break; }
                    charIdx += 1;
                    if (charIdx >= textBytes.length) { break; }
                    int newStyle = 0;
                    if (textBytes[charIdx] == 49) { newStyle = 1; } // '1'
                    else if (textBytes[charIdx] == 50) { newStyle = 2; } // '2'
                    textStyle = newStyle;
                } else if (textBytes[charIdx] == 92) { // backslash
                    // A backslash draws character 169 in white five pixels left of the pen and
                    // adds nothing to the run.
                    g.setColor(16777215);
                    g.drawChar((char) 169, x - 5, lineStartY, 0);
                } else if (textBytes[charIdx] == 37 && charIdx + 1 < textBytes.length && textBytes[charIdx + 1] == 116) { // '%', 't'
                    // "%t" is dropped: the index steps onto 't' here and past it at the end of the
                    // loop.
                    charIdx++;
                } else if (textBytes[charIdx] == 124 || textBytes[charIdx] == 127) { // '|' or DEL
                    // With no run pending, a separator starts a new line at lineStartX. With text
                    // pending, the index steps back by one so that the separator is read again
                    // after the run is drawn.
                    if (runEmpty) {
                        x = lineStartX;
                        lineStartY += lineHeight;
                    } else {
                        charIdx--;
                        break;
                    }
                } else if (textBytes[charIdx] == 94) { // '^'
                    System.out.println(x + "~~~" + lineStartY);
                    charIdx += 1;
                    if (charIdx >= textBytes.length) { break; }
                    // '^' followed by '?', 'd', 'l', 'r' or 'u' draws frame 77, 74, 75, 76 or 73
                    // of textIconWidget at the pen and moves the pen 12 px. Any other letter
                    // reuses the frame chosen last, which is 0 at first.
                    switch (textBytes[charIdx]) {
                        case 63: // '?'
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
                    textIconWidget.painter.drawFrame(textIconWidget, iconId, x, lineStartY, 0, g);
                    x += 12;
                } else {
                    try {
                        runBytes[runLength++] = textBytes[charIdx];
                    } catch (Exception e) {
                    	System.out.println(new StringBuffer().append("strTmpIndex = ").append(runLength).append("  iIndex = ").append(charIdx).toString());
                    }
                    runEmpty = false;
                }
                charIdx++;
            }
            if (charIdx >= textBytes.length) {
                hasText = false;
            }
            // Unless plainRun is set, a copy in colour 606105 is drawn one pixel right and down
            // first, and the run is then drawn in white on top. Each is clipped to the run's width
            // and 16 px of height.
            if (!runEmpty) {
                try { runText = new String(runBytes, 0, runLength, "UTF-8"); } catch (Exception e2) {}
                if (!plainRun) {
                    g.setColor(606105);
                    g.setClip(x + 1, lineStartY + 1, font.stringWidth(runText), 16);
                    g.drawString(runText, x + 1, lineStartY + 1, 20);
                }
                g.setColor(plainRun ? 606105 : 16777215);
                g.setClip(x, lineStartY, font.stringWidth(runText), 16);
                g.drawString(runText, x, lineStartY, 20);
                runLength = 0;
                // Steps over the byte that ended the run; after a separator this lands on the
                // separator again.
                charIdx++;
                runEmpty = true;
                // plainRun affects only the first run drawn after a call with style 1.
                plainRun = false;
            }
        }
    }

    private static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    private static void setTextMetrics(int newMode, int newGapX, int newGapY, int newLineHeight) {
    	mode = (byte)newMode;
    	gapX = (byte)newGapX;
    	gapY = (byte)newGapY;
    	lineHeight = (byte)newLineHeight;
    }

    private static void resetTextMetrics() {
        // Default metrics: mode -1, gaps 3 and 8, line height 13. initKindWidget case 35 sets the
        // same values.
        mode = -1;
        gapX = 3;
        gapY = 8;
        lineHeight = 13;
    }

    private static void ensureImagesLoaded() {
    	// Builds the text images once; later calls return at once.
    	if (MenuScreen.images[0] != null) {
    		return;
    	}
    	markLoaded(6);
    	markLoaded(45);
    	loadResources(-1);
    	MenuScreen.images[0] = getImage(45);
    	textIconWidget = new Widget(6, -1);
    	textIconWidget.images = new Image[1];
    	// The widget keeps its own reference to the image, so the image stays usable after
    	// markUnloaded lets loadResources clear its cache slot.
    	textIconWidget.images[0] = MenuScreen.images[0];
    	markUnloaded(45);
    	markUnloaded(6);
    	markLoaded(46);
    	loadResources(-1);
    	MenuScreen.images[1] = getImage(46);
    	loadResources(-1);
    	resetTextMetrics();
    }

    // fixed-point square root (result scaled by 128) using the lookup table
    public static int sqrtFixed(int value)
    {
        // Returns the integer square root of |value| shifted left by 7, negated for negative
        // input. For a 14-bit value v * 16384 that root is sqrt(v) * 128, so the shift gives
        // sqrt(v) in 14-bit units: 409600 (25.0) has root 640, which becomes 81920 (5.0). Zero
        // returns 1.
        int magnitude = Math.abs(value);
        if(magnitude == 0)
            return 1;
        // Large inputs: the magnitude is shifted into sqrtTable's range, the table root is shifted
        // back up by the matching amount, one Newton step refines it, and it is lowered by one if
        // its square overshoots.
        if(magnitude >= 65536)
        {
            int shift = 0;
            int root = 0;
            if(magnitude >= 0x1000000)
            {
                if(magnitude >= 0x10000000)
                {
                    if(magnitude >= 0x40000000)
                    {
                        // The top of the int range returns 1023 without the shift by 7.
                        if(magnitude >= 0x7fffffff)
                            return 1023;
                        shift = 8;
                        root = sqrtTable[magnitude >> 24];
                    } else
                    {
                        shift = 7;
                        root = sqrtTable[magnitude >> 22];
                    }
                } else
                if(magnitude >= 0x4000000)
                {
                    shift = 6;
                    root = sqrtTable[magnitude >> 20];
                } else
                {
                    shift = 5;
                    root = sqrtTable[magnitude >> 18];
                }
            } else
            if(magnitude >= 0x100000)
            {
                if(magnitude >= 0x400000)
                {
                    shift = 4;
                    root = sqrtTable[magnitude >> 16];
                } else
                {
                    shift = 3;
                    root = sqrtTable[magnitude >> 14];
                }
            } else
            if(magnitude >= 262144)
            {
                shift = 2;
                root = sqrtTable[magnitude >> 12];
            } else
            {
                shift = 1;
                root = sqrtTable[magnitude >> 10];
            }
            root <<= shift;
            root = (root + 1 + magnitude / root) / 2;
            if(root * root > magnitude)
                root--;
            return value <= 0 ? -(root << 7) : root << 7;
        }
        // Middle inputs: the table is read with a smaller shift and the root scaled down. It is
        // then raised by one and lowered again if its square is too large.
        if(magnitude >= 256)
        {
            int shift = 0;
            int root = 0;
            if(magnitude >= 4096)
            {
                if(magnitude >= 16384)
                {
                    shift = 0;
                    root = sqrtTable[magnitude >> 8];
                } else
                {
                    shift = 1;
                    root = sqrtTable[magnitude >> 6];
                }
            } else
            if(magnitude >= 1024)
            {
                shift = 2;
                root = sqrtTable[magnitude >> 4];
            } else
            {
                shift = 3;
                root = sqrtTable[magnitude >> 2];
            }
            root >>= shift;
            root++;
            if(root * root > magnitude)
                root--;
            return value <= 0 ? -(root << 7) : root << 7;
        } else
        {
            // Inputs below 256 index the table directly, and the entry shifted right by 4 is the
            // root.
            int root = sqrtTable[magnitude];
            root = (root >> 4) << 7;
            return value <= 0 ? -root : root;
        }
    }

    public static int sinLookup(int angle)
    {
        // Angles are in 256ths of a turn. sineTable holds one quarter wave indexed 0..64, so it
        // needs at least 65 entries.
        angle &= 0xff;
        // For example, angle 70 reads sineTable[58] and angle 200 reads -sineTable[56].
        if(angle < 64)
            return sineTable[angle];
        if(angle < 128)
            return sineTable[128 - angle];
        if(angle < 192)
            return -sineTable[angle - 128];
        else
            return -sineTable[256 - angle];
    }

    public static int cosLookup(int angle)
    {
        angle &= 0xff;
        // The cosine is the wave shifted by a quarter turn: angle 0 reads sineTable[64] and angle
        // 100 reads -sineTable[36].
        if(angle < 64)
            return sineTable[64 - angle];
        if(angle < 128)
            return -sineTable[angle - 64];
        if(angle < 192)
            return -sineTable[192 - angle];
        else
            return sineTable[angle - 192];
    }

    /**
     * 1048576 is 64 << 14, a quarter turn in cosInterp's units, so sin(a) = cos(quarter turn - a).
     */
    private static int sinInterp(int angle) { return cosInterp(1048576 - angle); }

    // angle has 14 fractional bits; interpolates between table entries
    private static int cosInterp(int angle)
    {
        // The low 14 bits are the fraction between table steps, and bits 14..21 are the angle in
        // 256ths of a turn. For (10 << 14) + 8192 the result lies halfway between cosLookup(10)
        // and cosLookup(11). Index 255 plus one wraps to 0 inside cosLookup.
        int frac = angle & 16383;
        angle >>= 14;
        int index = angle & 0xff;
        int lo = cosLookup(index);
        lo = lo + (int)((long)frac * (cosLookup(index + 1) - lo) >> 14);
        return lo;
    }

    public static void initMathTables()
    {
        // Both tables are requested together, so a single pass reads them.
        if(sineTable == null)
        {
            markLoaded(100);
            markLoaded(101);
            loadResources(-1);
            byte sineBytes[] = getByteResource(100);
            // Four bytes per big-endian int.
            int sineCount = sineBytes.length >> 2;
            sineTable = new int[sineCount];
            int offset = 0;
            for(int l = 0; l < sineCount; offset += 4)
            {
            	sineTable[l] = readInt(sineBytes, offset);
                l++;
            }
        }
        if(sqrtTable == null)
        {
            byte sqrtBytes[] = getByteResource(101);
            int sqrtCount = sqrtBytes.length >> 2;
            sqrtTable = new int[sqrtCount];
            int offset = 0;
            for(int j1 = 0; j1 < sqrtCount; offset += 4) {
            	sqrtTable[j1] = readInt(sqrtBytes, offset);
                j1++;
            }
            // Both resources are released here, only when sqrtTable was built in this call.
            markUnloaded(101);
            markUnloaded(100);
        }
    }

    // polynomial arctangent approximation, result in 256ths of a turn
    private static int atanFixed(int tangent)
    {
        // Above 1.0 the identity atan(t) = quarter turn - atan(1/t) keeps the polynomial within
        // -1..1. 0x40000000000 is 2^42, so 2^42 / t >> 14 is 1/t in 14-bit units.
        if(tangent > 16384)
            return 64 - atanFixed((int)(0x40000000000L / (long)tangent >> 14));
        if(tangent < -16384)
            return 192 - atanFixed((int)(0x40000000000L / (long)tangent >> 14));
        // Shifting by 2 gives t 16 fraction bits for the polynomial, whose terms are nested as in
        // Horner's rule.
        tangent <<= 2;
        long sq = (long)tangent * (long)tangent >> 16;
        long poly = 1365L * sq >> 16;
        poly = (poly - 5579L) * sq >> 16;
        poly = (poly + 11805L) * sq >> 16;
        poly = (poly - 21646L) * sq >> 16;
        poly = (poly + 65527L) * (long)tangent >> 16;
        // The & 255 wraps negative angles into 0..255.
        return (int)((poly << 8) / 0x6487fL & 255L);
    }

    public static int atan2Fixed(int y, int x)
    {
        // x of 0 gives 64 for non-negative y and 192 for negative y. Otherwise ((long) y << 28) /
        // x >> 14 is y / x in 14-bit units, and a negative x reflects the angle about 64 into the
        // half of the turn around 128.
        if(x == 0)
            if(y < 0)
                return 192;
            else
                return 64;
        if(x < 0)
            return (128 - atanFixed((int)(((long)y << 28) / (long)(-x) >> 14))) & 255;
        else
            return atanFixed((int)(((long)y << 28) / (long)x >> 14)) & 255;
    }

    public static int[] makeVector(int x, int y)
    {
        return (new int[] { x, y });
    }

    public static int[] copyVector(int vector[])
    {
        return (new int[] { vector[0], vector[1] });
    }

    private static void setVector(int target[], int source[])
    {
        target[0] = source[0];
        target[1] = source[1];
    }

    public static void setVectorXY(int vector[], int x, int y) {
    	vector[0] = x;
    	vector[1] = y;
    }

    public static int vectorLength(int vector[])
    {
        // Axis-aligned vectors skip sqrtFixed. Otherwise each square is shifted right by 14 so the
        // sum stays in 14-bit units, and sqrtFixed returns the length in those units: (3.0, 4.0)
        // gives squares 147456 and 262144 and a length of 81920, which is 5.0.
        if(vector[0] == 0)
            return Math.abs(vector[1]);
        if(vector[1] == 0)
            return Math.abs(vector[0]);
        else
            return sqrtFixed((int)((long)vector[0] * (long)vector[0] >> 14) + (int)((long)vector[1] * (long)vector[1] >> 14));
    }

    public static int vectorLengthSquared(int vector[])
    {
        // Same sum of squares as vectorLength, in 14-bit units, without the root.
        return (int)((long)vector[0] * (long)vector[0] >> 14) + (int)((long)vector[1] * (long)vector[1] >> 14);
    }

    public static void normalizeVector(int vector[])
    {
        // A zero vector stays zero instead of being divided by zero.
        int length = vectorLength(vector);
        if(length != 0)
        {
            // Each component shifted left by 28, divided by the length and shifted right by 14 is
            // component / length in 14-bit units.
            vector[0] = (int)(((long)vector[0] << 28) / (long)length >> 14);
            vector[1] = (int)(((long)vector[1] << 28) / (long)length >> 14);
        } else
        {
            vector[0] = 0;
            vector[1] = 0;
        }
    }

    public static void addVector(int target[], int addend[])
    {
        target[0] += addend[0];
        target[1] += addend[1];
    }

    public static void subtractVector(int target[], int subtrahend[])
    {
        target[0] -= subtrahend[0];
        target[1] -= subtrahend[1];
    }

    public static void scaleVector(int vector[], int factor)
    {
        // Multiplies both components by a 14-bit factor; 8192 halves the vector.
        vector[0] = (int)((long)vector[0] * (long)factor >> 14);
        vector[1] = (int)((long)vector[1] * (long)factor >> 14);
    }

    public static void divideVector(int vector[], int divisor)
    {
        // Divides both components by a 14-bit divisor; 32768 halves the vector.
        vector[0] = (int)(((long)vector[0] << 28) / (long)divisor >> 14);
        vector[1] = (int)(((long)vector[1] << 28) / (long)divisor >> 14);
    }

    public static int dotVector(int a[], int b[])
    {
        // Dot product, with each product brought back to 14-bit units.
        return (int)((long)a[0] * (long)b[0] >> 14) + (int)((long)a[1] * (long)b[1] >> 14);
    }

    public static void rotateQuarter(int vector[])
    {
        // (x, y) becomes (-y, x), a quarter turn.
        int oldX = vector[0];
        vector[0] = -vector[1];
        vector[1] = oldX;
    }

    private static void rotateVector(int vector[], int i)
    {
        // The angle uses cosInterp's units, 256 << 14 per full turn.
        int cosine = cosInterp(i);
        i = sinInterp(i);
        int oldX = vector[0];
        vector[0] = (int)((long)oldX * (long)cosine >> 14) - (int)((long)vector[1] * (long)i >> 14);
        vector[1] = (int)((long)oldX * (long)i >> 14) + (int)((long)vector[1] * (long)cosine >> 14);
    }

    private static long adler32Update(long l, byte data[], int offset, int length)
    {
        // Adler-32 update: the low half of l carries sum A and the high half sum B, both modulo
        // 65521. A fresh checksum starts from 1.
        long sumA = l & 65535L;
        for(l = l >> 16 & 65535L; length-- > 0;)
        {
            sumA += (long)data[offset++] & 255L;
            l += sumA;
            sumA %= 65521L;
            l %= 65521L;
        }

        return l << 16 | sumA;
    }

    private static void initCrcTable()
    {
        if(crcTable != null)
            return;
        // CRC-32 table for the reflected polynomial 0xedb88320.
        crcTable = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long j = i;
            for(int k = 0; k < 8; k++)
                if((j & 1L) != 0L)
                    j = 0xedb88320L ^ j >> 1;
                else
                    j >>= 1;

            crcTable[i] = j;
        }
    }

    private static long crc32Update(long crc, byte[] data, int offset, int length)
    {
        initCrcTable();
        for(int i = offset; i < offset + length; i++)
        {
            // Each byte picks a table row by the low byte of crc xor the data byte.
            int j = ((int)crc ^ data[i]) & 0xff;
            crc = crcTable[j] ^ crc >> 8;
        }
        return crc;
    }

    private static int crc32(byte data[], int offset, int length)
    {
        // Starts from all ones and inverts the result, as PNG chunk CRCs require.
        return (int)(crc32Update(4294967295L, data, offset, length) ^ 0xffffffffL);
    }

    private static int readInt32(byte data[], int index)
    {
        return ((data[index] & 0xFF) << 24) + ((data[index + 1] & 0xFF) << 16) + ((data[index + 2] & 0xFF) << 8) + (data[index + 3] & 0xFF);
    }

    private static int writeInt32(byte data[], int index, int value) {
    	data[index] = (byte)((value >> 24) & 0xFF);
        data[index + 1] = (byte)((value >> 16) & 0xFF);
        data[index + 2] = (byte)((value >> 8) & 0xFF);
        data[index + 3] = (byte)(value & 0xFF);
        return index + 4;
    }

    public static void replacePalette(byte[] png, byte[] palette)
    {
        // The offsets follow the PNG layout. The 8-byte signature and the 25-byte IHDR chunk put
        // the next chunk's length at 33, its type at 37 and its data at 41, where the new palette
        // is copied.
        int chunkLength = readInt32(png, 33);
        System.arraycopy(palette, 0, png, 41, Math.min(chunkLength, palette.length));
        // The CRC is written directly after the chunk's data and covers the 4 type bytes plus the
        // declared length.
        writeInt32(png, 41 + chunkLength, crc32(png, 37, chunkLength + 4));
    }

    // Mirrors (mode 1) or vertically flips (mode 2) an uncompressed PNG in place
    // and rewrites the Adler-32 and CRC checksums of the image data.
    public static void flipPng(byte[] png, int flipMode) {
    	try {
    		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(png));
            int imageHeight = 0;
            int rowStride = 0;
            boolean swapNibbles = false;
            // Skips the 8-byte PNG signature; each pass of the loop then reads one chunk's length
            // and type.
            stream.skip(8L);
            do {
            	int chunkLength = stream.readInt();
                int chunkType = stream.readInt();
                switch(chunkType) {
                    case 1229472850: // IHDR
                        // IHDR gives the width, height and bit depth; the colour type and the
                        // three method bytes are skipped. Each row holds a filter byte and then
                        // width * depth / 8 bytes, so width 44 at depth 4 gives 23.
                        int imageWidth = stream.readInt();
                        imageHeight = stream.readInt();
                        byte bitDepth = stream.readByte();
                        stream.readByte();
                        stream.skip(3L);
                        rowStride = 1 + imageWidth * bitDepth / 8;
                        swapNibbles = bitDepth == 4;
                        break;
                    case 1229209940: // IDAT
                        // Position of the IDAT type field: the stream has read just past the type,
                        // and png.length - available is that point.
                        int typeOffset = png.length - stream.available() - 4;
                        // The pixel rows start 11 bytes past the type field: the 4 type bytes, the
                        // 2-byte zlib header and the 5-byte stored-block header.
                        int rowOffset = 11 + typeOffset;
                        int pairsPerRow = (rowStride - 1) >> 1;
                        int dataEnd = rowOffset + (imageHeight * rowStride);
                        int halfHeight = imageHeight >> 1;
                        byte swapBuffer[] = new byte[flipMode == 2 ? rowStride : 1];
                        int row;
                        stream.skip(chunkLength);
                        for(row = 0; row < imageHeight; row++) {
                            // Mode 1 swaps bytes from both ends of each row inward, leaving the
                            // filter byte alone. At depth 4 each byte's two nibbles are swapped as
                            // well, so the pixel order reverses.
                            if(flipMode == 1) {
                                int rightIndex = (rowOffset + rowStride) - 1;
                                int leftIndex = rowOffset + 1;
                                for(int j6 = 0; j6 < pairsPerRow; j6++)
                                {
                                    swapBuffer[0] = png[rightIndex];
                                    byte leftByte = png[leftIndex];
                                    png[leftIndex++] = swapNibbles ? (byte)((swapBuffer[0] & 0xf) << 4 | (swapBuffer[0] & 0xf0) >> 4) : swapBuffer[0];
                                    png[rightIndex--] = swapNibbles ? (byte)((leftByte & 0xf) << 4 | (leftByte & 0xf0) >> 4) : leftByte;
                                }
                            } else {
                                // Any mode other than 1 and 2 leaves the rows as they are.
                                if(flipMode != 2) {
                                    rowOffset = dataEnd;
                                    break;
                                }
                                // Mode 2 swaps row r with the row r places up from the bottom and
                                // stops at half the height.
                                int mirrorRowOffset = dataEnd - (row + 1) * rowStride;
                                System.arraycopy(png, rowOffset, swapBuffer, 0, rowStride);
                                System.arraycopy(png, mirrorRowOffset, png, rowOffset, rowStride);
                                System.arraycopy(swapBuffer, 0, png, mirrorRowOffset, rowStride);
                                if(row + 1 >= halfHeight) {
                                    rowOffset = dataEnd;
                                    break;
                                }
                            }
                            rowOffset += rowStride;
                        }

                        // After the loop rowOffset is the end of the rows. The Adler-32 of the
                        // rows is written there, followed by the chunk CRC over the type and the
                        // data.
                        int dataLength = rowStride * imageHeight;
                        rowOffset = writeInt32(png, rowOffset, (int)adler32Update(1L, png, rowOffset - dataLength, dataLength));
                        writeInt32(png, rowOffset, crc32(png, typeOffset, chunkLength + 4));
                        break;
                    // IEND ends the walk; any exception, such as running past the end of the
                    // array, ends it as well.
                    case 1229278788: // IEND
                    	 return;
                    default:
                    	stream.skip(chunkLength);
                        break;
                }
                // skip chunk CRC
                stream.skip(4L);
            } while(true);
		} catch (Exception e) {
			return;
		}
    }

    private static int readRecordCount(int index) {
    	 // Reads the count byte at the head of a level resource. byteIndex must be 0 on entry and
    	 // is 0 again on return.
    	 int value = 0;
         byte[] data = getByteResource(index);
         value = (data[byteIndex++] & 0xff);
         byteIndex = 0;
         return value;
    }

	// Reads the next placement record of a level resource and creates its actor.
	// Returns the next record index, or -1 once the last record has been read.
	private static int spawnEntry(int resource, int index) {
		byte[] data = getByteResource(resource);
		byte[] extra = null;
		// The first call for a resource reads the count and points extraOffset past the seven
		// columns; 5 records put the first extra bytes at 1 + 35 = 36.
		if (byteIndex == 0) {
			recordCount = data[byteIndex++] & 0xff;
			extraOffset = byteIndex + recordCount * 7;
		}
		int next = index;
		if (index < recordCount) {
			// Records are stored column by column. After the count byte come seven columns of
			// recordCount bytes each: extra length, animation, kind, x low, x high, y low, y high.
			// byteIndex starts at 1 and picks the same row in every column.
			int animation = data[byteIndex + recordCount * 1] & 0xf;
			byte kind = data[byteIndex + recordCount * 2];
			// x and y are 16-bit values, with the low byte in the lower of the two columns.
			int x = (data[byteIndex + recordCount * 3] & 0xff) | (data[byteIndex + recordCount * 4] & 0xff) << 8;
			int y = (data[byteIndex + recordCount * 5] & 0xff) | (data[byteIndex + recordCount * 6] & 0xff) << 8;
			// Extra bytes are taken in record order from one shared block, so the records must be
			// read in order.
			int extraLength = data[byteIndex + recordCount * 0] & 0xff;
			if (extraLength > 0) {
				extra = new byte[extraLength];
				for (int j = 0; j < extraLength; j++) {
					extra[j] = data[extraOffset++];
				}
			}
			byteIndex++;
			spawnedSprite = null;
			// Kinds 25 and 26 make no sprite. Every other kind builds a widget from its kindTable
			// row.
			if (kind != 25 && kind != 26) {
				int offset = 9 * kind;
				int sequenceId = readInt(kindTable, offset + 4);
				int graphicId = readInt(kindTable, offset + 0);
				byte flags = kindTable[offset + 8];
				spawnedSprite = new Widget(graphicId, sequenceId, -1, 0, false, flags);
				spawnedSprite.widgetId = kind;
				spawnedSprite.frame = 0;
				spawnedSprite.animation = animation;
				spawnedSprite.x = x;
				spawnedSprite.y = y;
			}
			spawnedActor = null;
			// Kinds 0..15 are balls. World y is the negated screen y, and both coordinates are
			// shifted into 14-bit units; origin keeps the start point.
			if (kind >= 0 && kind <= 15) {
				spawnedSprite.mode = 1;
				spawnedSprite.visible = true;
				spawnedActor = new Actor(1, null);
				spawnedActor.setPosition(x << 14, -y << 14);
				setVectorXY(spawnedActor.origin, x << 14, -y << 14);
				balls[kind] = spawnedActor;
				// savedBalls keeps a copy of each ball for saveShotSnapshot.
				savedBalls[kind] = new Actor(balls[kind]);
			} else {
				if (kind == 25) {
					// A kind-25 record needs three extra bytes: dx and dy, which are added to the
					// origin, and the pockets slot. It is not linked into the actor list.
					byte dx = extra[0];
					byte dy = extra[1];
					byte slot = extra[2];
					spawnedActor = new Actor(2, null);
					spawnedActor.setPosition(x << 14, -y << 14);
					setVectorXY(spawnedActor.origin, x + dx << 14, -(y + dy) << 14);
					pockets[slot] = spawnedActor;
					next++;
					if (next >= recordCount) {
						next = -1;
						byteIndex = 0;
					}
					return next;
				}
				if (kind == 26) {
					// A line segment from the previous point to this one
					if (previousCushionPoint != null) {
						spawnedActor = new Actor(8, null);
						setVector(spawnedActor.origin, previousCushionPoint);
						setVectorXY(spawnedActor.endPoint, x << 14, -y << 14);
						// Segments 0, 4, 8 and so on go into Actor.lines from slot 18 upward; the
						// rest fill it from slot 0.
						if (segmentCount++ % 4 == 0) {
							Actor.lines[18 + firstSegmentCount++] = spawnedActor;
						} else {
							Actor.lines[otherSegmentCount++] = spawnedActor;
						}
						// direction is the unit vector along the segment, and normal is that
						// vector turned a quarter.
						setVector(spawnedActor.direction, spawnedActor.endPoint);
						subtractVector(spawnedActor.direction, previousCushionPoint);
						normalizeVector(spawnedActor.direction);
						setVector(spawnedActor.normal, spawnedActor.direction);
						rotateQuarter(spawnedActor.normal);
					}
					if ((extra[0] & 2) == 0) {
						spawnedActor = new Actor(16, null);
						spawnedActor.setPosition(x << 14, -y << 14);
						Actor.markers[markerCount++] = spawnedActor;
					}
					// Bit 0 of extra[0] ends the chain, so the next segment needs a fresh first
					// point; bit 1 suppresses the marker.
					previousCushionPoint = (extra[0] & 1) != 0 ? null : makeVector(x << 14, -y << 14);
					// A chain's first point with no marker makes no actor.
					if (spawnedActor != null)
						spawnedActor.id = kind;
					if (++next >= recordCount) {
						next = -1;
						byteIndex = 0;
					}
					return next;
				}
			}
			// Ball records reach this point: the actor gets its sprite and id and is appended to
			// the list.
			spawnedActor.sprite = spawnedSprite;
			spawnedActor.id = kind;
			// Actors are appended in file order, with actorListHead as the head and actorListTail as
			// the tail.
			if (actorListTail == null) {
				actorListHead = spawnedActor;
				actorListTail = actorListHead;
				spawnedActor.next = null;
			} else {
				actorListTail.next = spawnedActor;
				spawnedActor.next = null;
				actorListTail = spawnedActor;
			}
			switch (kind) {
			case 0:
				cueBall = spawnedActor;
				break;
			case 8:
				eightBall = spawnedActor;
				break;
			default:
				break;
			}
		}
		// A return of -1 tells the caller that the resource is exhausted, and byteIndex 0 readies
		// the next resource.
		next++;
		if (next >= recordCount) {
			next = -1;
			byteIndex = 0;
		}
		return next;
	}

	// Hides all actors, then places the ones listed in the level resource again.
	public static void loadLevel(int level) {
		// Every listed actor is first hidden and put out of play; the records found below bring
		// their actors back.
		for (Actor c = actorListHead; c != null; c = c.next) {
			c.outOfPlay = true;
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
		// Levels 108 and 109 add 3 to each x low byte, because xShift -3 is subtracted.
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
			// The first actor whose id equals the record's kind is reused, so every kind in the
			// level needs an actor already spawned.
			Actor c = actorListHead;
			while (c.id != kind) {
				c = c.next;
			}
			c.hidden = false;
			c.pocket = null;
			c.phase = 3;
			if (kind != 25 && kind != 26) {
				c.sprite.animation = animation;
				c.sprite.x = x;
				c.sprite.y = y;
				c.sprite.frame = 0;
				c.sprite.tick = 0;
				c.sprite.nextAnimation = -1;
			}
			// Balls also get their world position and origin back and return to play.
			if (kind >= 0 && kind <= 15) {
				c.setPosition(x << 14, -y << 14);
				setVectorXY(c.origin, x << 14, -y << 14);
				c.outOfPlay = false;
			}
			c.reset();
			done++;
		}
	}

	// Whether the actor is a ball in play other than the cue ball.
	public static boolean isObjectBallOnTable(Actor actor) {
		// True for an actor in state 1 that is in play and is not cueBall.
		if (actor.state == 1 && !actor.outOfPlay && actor != MenuScreen.cueBall)
			return true;
		return false;
	}

	// Marks pieces that left the playfield; returns whether the last one found got newly marked
	private static boolean checkOutOfBounds() {
		boolean result = false;
		// Pieces already marked in outOfBoundsMask, or held by a pocket, are skipped.
		for (int i = 15; i >= 0; --i) {
			if ((outOfBoundsMask >> i & 1) != 0)
				continue;
			if (balls[i].pocket != null)
				continue;
			Actor c = balls[i];
			// These bounds are the search region widened by 40960 on each side, and the test adds
			// another 40960, so a ball stays on the playfield while its centre is within 81920 of
			// the region. For example, 180224 is REGION_LEFT - 40960.
			if (c.x + 40960 >= 180224 && c.x - 40960 <= 1294336 && -c.y + 40960 >= 163840 && -c.y - 40960 <= 2441216)
				continue;
			// The cue ball leaving the playfield always gives ball in hand.
			if (i == 0) {
				ballInHand = true;
				isWinning = false;
			}
			if (i == 0 && (shotFlags & 4096) != 0) {
				result = false;
				continue;
			}
			outOfBoundsMask |= 1 << i;
			flagChanged = true;
			result = true;
		}
		return result;
	}

	// Applies the turn's result flags in shotFlags: restarts, side changes, bonuses and messages
	public static void applyShotResult() {
		// Kept because nextSide may change currentSide before the bonus test below.
		int shooterSide = currentSide;
		// visitsLeft counts down once per call, and the board refresh in the 0x2 branch waits
		// until it reaches 0.
		--visitsLeft;
		if ((shotFlags & 1) == 0 && autoTarget && checkOutOfBounds()) {
			// Leaving the playfield sets 0x4000, 0x2 and 0x200, which applies foulMessageId at the
			// end.
			shotFlags |= 0x4202;
			foulMessageId = 4390915;
		}
		if ((shotFlags & 0x4000) != 0 && gameMode == 2) {
			ballInHand = true;
			isWinning = false;
			// In mode 2, consecutiveFouls counts consecutive 0x4000 turns per side. The third one queues
			// both choice screens, and any other turn resets the count.
			if (++consecutiveFouls[shooterSide] == 3) {
				foulMessageId = 4390916;
				thirdFoulMessageId = 4390922;
				shotFlags |= 0x608;
			} else if ((shotFlags & 0x40) == 0) {
				foulMessageId = 4390915;
				shotFlags |= 0x200;
			}
		} else {
			consecutiveFouls[shooterSide] = 0;
		}
		if ((shotFlags & 0x10000) != 0) {
			jumpShotPlayed = false;
		}
		// Flag 0x8 restarts both portraits and sets frameOutcome 2; flag 0x10 below does the same
		// with 3, and 0x20 sets 1.
		if ((shotFlags & 8) != 0) {
			portraits[sideCharacters[currentSide]].animation = 0;
			portraits[sideCharacters[currentSide]].dirty = true;
			portraits[sideCharacters[1 - currentSide]].animation = 0;
			portraits[sideCharacters[1 - currentSide]].dirty = true;
			if (matchType == 5) {
				portraits[sideCharacters[1 - currentSide]].animation = 0;
			}
			frameOutcome = 2;
		}
		if ((shotFlags & 0x10) != 0) {
			portraits[sideCharacters[currentSide]].animation = 0;
			portraits[sideCharacters[currentSide]].dirty = true;
			portraits[sideCharacters[1 - currentSide]].animation = 0;
			portraits[sideCharacters[1 - currentSide]].dirty = true;
			if (matchType == 5) {
				portraits[sideCharacters[1]].animation = 0;
			} else if (sideCharacters[1] == 5) {
				portraits[sideCharacters[1]].animation = 0;
			}
			frameOutcome = 3;
		}
		if ((shotFlags & 0x20) != 0)
			frameOutcome = 1;
		// Flag 0x1, or 0x10000 before the break, restarts the rack with the cue ball in hand.
		if ((shotFlags & 0x1) != 0 || (!breakPlayed && (shotFlags & 0x10000) != 0)) {
			breakPlayed = false;
			if (gameMode == 1)
				restrictNextPlacement = true;
			ballInHand = true;
			isWinning = false;
			breakPending = true;
			// cueBall's position is kept on the actor stack across the reload and restored
			// after showAllWidgets. Actor.stackSize must be decremented afterwards to keep the stack balanced.
			int[] savedCueBallPosition = Actor.coordStack[++Actor.stackSize];
			savedCueBallPosition[0] = cueBall.x;
			savedCueBallPosition[1] = cueBall.y;
			if (gameMode == 0) {
				startNextRack();
				loadLevel(108);
			} else if (gameMode == 1) {
				startNextRack();
				loadLevel(108);
				loadGroupBallImages();
			} else if (gameMode == 2) {
				loadLevel(109);
			}
			showAllWidgets();
			cueBall.setPosition(savedCueBallPosition[0], savedCueBallPosition[1]);
			cueBall.sprite.hide();
			--Actor.stackSize;
		}
		// Flags 0x40 and 0x4000 give ball in hand. 0x40, or 0x1000 together with either of them,
		// also sets isLosing.
		if ((shotFlags & 0x40) != 0 || (shotFlags & 0x4000) != 0) {
			if (gameMode == 1)
				restrictNextPlacement = true;
			ballInHand = true;
			isWinning = false;
			if ((shotFlags & 0x1000) != 0) {
				isLosing = true;
			}
			if ((shotFlags & 0x40) != 0) {
				isLosing = true;
			}
		}
		// Flag 0x80 assigns the groups. With 0x100 the shooter takes the high group, otherwise the
		// low one; for currentSide 1 with 0x100, side 1 gets 65024 and side 0 gets 254.
		if ((shotFlags & 0x80) != 0) {
			int lowGroupSide = 0, highGroupSide = 0;
			if ((shotFlags & 0x100) != 0) {
				highGroupSide = currentSide;
				lowGroupSide = 1 - currentSide;
			} else {
				lowGroupSide = currentSide;
				highGroupSide = 1 - currentSide;
			}
			assignGroups(lowGroupSide, highGroupSide);
		}
		if (autoTarget && breakPlayed && (gameMode == 0 || gameMode == 1)) {
			boolean shooterGroupCleared = true;
			boolean opponentGroupCleared = true;
			for (Actor c = actorListHead; c != null; c = c.next) {
				if (c.state == 1 && !c.outOfPlay) {
					// legalBallMasks holds four ints per side, starting at side << 2. A side whose
					// mask matches no active piece is given kind 8 instead.
					if ((legalBallMasks[(currentSide << 2) + 0] & (1 << c.id)) != 0) {
						shooterGroupCleared = false;
					}
					if ((legalBallMasks[((1 - currentSide) << 2) + 0] & (1 << c.id)) != 0) {
						opponentGroupCleared = false;
					}
				}
			}
			// A cleared group narrows both mask words of that side to bit 8 alone and shows
			// indicator frame 8, unless 0x8 or 0x10 ended the frame.
			if (shooterGroupCleared && (shotFlags & 0x8) == 0 && (shotFlags & 0x10) == 0) {
				onEightBall[currentSide] = true;
				legalBallMasks[(currentSide << 2) + 1] = 1 << 8;
				legalBallMasks[(currentSide << 2) + 0] = 1 << 8;
				ballOnIndicators[currentSide].frame = 8;
			}
			if (opponentGroupCleared && (shotFlags & 0x10) == 0 && (shotFlags & 0x8) == 0) {
				onEightBall[1 - currentSide] = true;
				legalBallMasks[((1 - currentSide) << 2) + 1] = 1 << 8;
				legalBallMasks[((1 - currentSide) << 2) + 0] = 1 << 8;
				ballOnIndicators[1 - currentSide].frame = 8;
			}
		}
		// Flag 0x2 ends the shooter's visit. The streak resets, and once visitsLeft has run out
		// the portraits and turn markers move to the other side.
		if ((shotFlags & 0x2) != 0) {
			shotStreak = 0;
			if (visitsLeft <= 0) {
				portraits[sideCharacters[currentSide]].animation = 0;
				portraits[sideCharacters[currentSide]].dirty = true;
				turnMarkers[currentSide].hide();
				nextSide();
				portraits[sideCharacters[currentSide]].animation = 0;
				portraits[sideCharacters[currentSide]].dirty = true;
				turnMarkers[currentSide].show();
				visitsLeft = (byte) ((gameMode == 1) && autoTarget && (shotFlags & 0x40000) != 0 ? 2 : 1);
			}
		} else {
			// A shot without 0x2 keeps the turn and lengthens the streak.
			++shotStreak;
			lastSide = currentSide;
			if (visitsLeft <= 0) {
				visitsLeft = 1;
			}
		}
		autoTarget = (shotFlags & 0x800) == 0;
		// In mode 2, flag 0x20000 sets the required ball to the lowest visible one and points both
		// sides' hit masks at it.
		if ((shotFlags & 0x20000) != 0 && gameMode == 2) {
			groupsAssigned = true;
			byte previousRequiredBall = requiredBall;
			requiredBall = 15;
			// Walks the actors after cueBall up to the first kind above 15 and keeps the
			// lowest visible kind. Pieces must come first in the chain.
			for (Actor c = cueBall; c.next != null; c = c.next) {
				if (c.next.id > 15) {
					break;
				}
				if (c.next.id <= requiredBall && !c.next.hidden) {
					requiredBall = (byte) c.next.id;
				}
			}
			ballOnIndicators[currentSide].frame = (short) requiredBall;
			ballOnIndicators[1 - currentSide].frame = (short) requiredBall;
			if (breakPlayed) {
				if (previousRequiredBall != requiredBall || requiredBall == 1) {
					ballOnIndicators[0].phaseLocked = false;
					ballOnIndicators[currentSide].show();
					ballOnIndicators[1 - currentSide].show();
					ballOnIndicators[currentSide].dirty = true;
					ballOnIndicators[1 - currentSide].dirty = true;
					legalBallMasks[(currentSide << 2) + 1] = 1 << requiredBall;
					legalBallMasks[((1 - currentSide) << 2) + 1] = 1 << requiredBall;
				}
			} else if (previousRequiredBall != requiredBall || requiredBall == 1) {
				legalBallMasks[(currentSide << 2) + 1] = 1 << requiredBall;
				legalBallMasks[((1 - currentSide) << 2) + 1] = 1 << requiredBall;
			}
		}
		// Bonuses need all of these: a shooter with controller -1, mode 2 or flag 0x2000, no 0x2,
		// at least one pot, the break played, no 0x10, and a game not started as kind 3 or 56.
		if (sideControllers[shooterSide] == -1 && (gameMode == 2 || (shotFlags & 0x2000) != 0) && (shotFlags & 0x2) == 0 && potCount > 0 && breakPlayed && (shotFlags & 0x10) == 0 && gameStartKind != 3 && gameStartKind != 56) {
			int bonusWeight = 0;
			bonusType = -1;
			int captionIndex = 0;
			// The lines of an earlier turn's bonuses are cleared first.
			for (int i = 0; i < captions.length; i++) {
				captions[i] = null;
			}
			if (potCount > 1) {
				// For example, potCount = 3 adds 2 to the count and 1000 to the score in column
				// 3.
				bonusTable[0][3] += potCount - 1;
				bonusTable[1][3] += 500 * (potCount - 1);
				bonusWeight += potCount - 1;
				captions[captionIndex] = getString(4390936) + " X" + potCount;
				captionIndex++;
				showSummary = true;
			}
			// A streak of exactly 2 adds 2 and 200 to column 2; each longer streak adds 1 and 100.
			if (shotStreak > 1) {
				if (shotStreak == 2) {
					bonusTable[0][2] += 2;
					bonusTable[1][2] += 200;
				} else {
					bonusTable[0][2]++;
					bonusTable[1][2] += 100;
				}
				bonusWeight += shotStreak - 1;
				captions[captionIndex] = getString(4390935) + " x" + shotStreak;
				captionIndex++;
				showSummary = true;
			}
			if (bankPot) {
				bonusTable[0][0]++;
				bonusTable[1][0] += 100;
				bonusWeight++;
				captions[captionIndex] = getString(4390933) + "!";
				captionIndex++;
				showSummary = true;
			}
			if (combinationPot) {
				bonusTable[0][1]++;
				bonusTable[1][1] += 200;
				bonusWeight += 2;
				captions[captionIndex] = getString(4390934) + "!";
				showSummary = true;
			}
			// Any nonzero bonusWeight selects bonus type 0.
			switch (bonusWeight) {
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
				bonusIconFrame = 0;
				bonusIconHighlighted = false;
			}
		}
		judgeChapterShot();
		// Flag 0x8000 or 0x1, or 0x40000 before the break, resets the break and gives ball in
		// hand; otherwise the break counts as played.
		if ((shotFlags & 0x8000) != 0 || (shotFlags & 0x1) != 0 || (!breakPlayed && (shotFlags & 0x40000) != 0)) {
			breakPlayed = false;
			if (gameMode == 1)
				restrictNextPlacement = true;
			ballInHand = true;
			isWinning = false;
		} else {
			if (!breakPlayed && autoTarget && gameMode == 2) {
				awaitingRetry = true;
			}
			if (!breakPlayed && autoTarget && gameMode == 1) {
				firstMove = true;
			}
			breakPlayed = true;
			if (gameMode == 0 || gameMode == 2) {
				restrictNextPlacement = false;
			}
			if (isTouching && gameMode == 2) {
				isTouching = false;
				awaitingRetry = false;
				isBlocked = ((shotFlags & 0x40) == 0);
			}
		}
		if ((shotFlags & 0x200) != 0) {
			// Choice screens are applied last, after breakPlayed and restrictNextPlacement are settled.
			queueMessage(foulMessageId, 0);
		}
		if ((shotFlags & 0x400) != 0) {
			queueMessage(thirdFoulMessageId, 0);
		}
	}

	public static void applyJumpShotFoul() {
		// Acts only in mode 1 after a jump shot: a second visit still owed is cut to one, and the
		// foul flags go into shotFlags for applyShotResult.
		if (gameMode == 1 && jumpShotPlayed) {
			if (visitsLeft == 2) {
				--visitsLeft;
			}
			// 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and 0x2 for applyShotResult to act on.
			shotFlags |= 0x50242;
			foulMessageId = 4390915;
		}
	}

	private static void initCpuProfiles() {
		// Each character's row in resource 81 takes 50 bytes. Fields 0..6 and 11 are percents
		// turned into 14-bit values (75 becomes 12288), fields 7..10 are whole numbers shifted
		// into 14-bit units, and fields 12 and 13 are single bytes.
		int offset = 0;
		byte[] data = getByteResource(81);
		cpuProfiles = new int[7 * 14];
		for (int character = 0; character < 7; ++character) {
			for (int field = 0; field < 14; ++field) {
				if (field <= 6) {
					cpuProfiles[character * 14 + field] = readInt(data, offset) << 14;
					cpuProfiles[character * 14 + field] /= 100;
					offset += 4;
				} else if (field == 11) {
					cpuProfiles[character * 14 + field] = readInt(data, offset) << 14;
					cpuProfiles[character * 14 + field] /= 100;
					offset += 4;
				} else if (field <= 10) {
					cpuProfiles[character * 14 + field] = readInt(data, offset) << 14;
					offset += 4;
				} else {
					cpuProfiles[character * 14 + field] = data[offset++] & 0xff;
				}
			}
		}
		// Seeds the search once the profiles exist.
		initSearch();
	}

	// Fills the next searchFrames row with the actor, two points and extra data; returns the row index
	public static int addFrame(Actor actor, int[] start, int[] delta, int[] scoreCache, Object[] previousFrame) {
		// Copies the vectors into the row's own arrays, so callers may reuse theirs; a null vector
		// is stored as (0, 0).
		Object[] entry = searchFrames[searchFrameCount];
		entry[0] = actor;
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
		if (delta != null) {
			setVector((int[]) entry[2], delta);
		} else {
			setVectorXY((int[]) entry[2], 0, 0);
		}
		entry[4] = scoreCache;
		// previousFrame links this frame to the one it leads into. A null scoreCache leaves the
		// score for pathQuality to compute.
		entry[3] = previousFrame;
		// The caller must keep searchFrameCount below searchFrames.length.
		return searchFrameCount++;
	}

	private static int addCandidate(int frameIndex) {
		// Stores only the frame index; scoreNode fills in the quality and multiplier afterwards.
		candidates[candidateCount * 3 + 0] = frameIndex;
		return candidateCount++;
	}

    private static int pathQuality(Object[] frame) {
        // The cached scores are {quality, path length, power, ...}. A filled [4] ends the
        // recursion, and seed frames carry their seedScores there.
        if (frame[4] != null) {
            return ((int[])frame[4])[0];
        }
        int[] cached = new int[4];
        // The cache is stored before the recursion, so each frame of the chain toward the seed is
        // scored once.
        frame[4] = cached;
        Object[] nextFrame = (Object[])frame[3];
        cached[0] = pathQuality(nextFrame);
        if (cached[0] == 0) {
            cached[0] = 0;
            return 0;
        }
        // curCached is the next frame's cache, filled by the recursive call.
        int[] curCached = (int[])nextFrame[4];
        int[] dstVecCopy = copyVector((int[])frame[2]);
        Actor prevOwner = (Actor)nextFrame[0];
        int[] prevVec = copyVector((int[])nextFrame[2]);
        cached[1] = vectorLength(dstVecCopy);
        cached[2] = curCached[2];
        normalizeVector(dstVecCopy);
        normalizeVector(prevVec);
        int dot = SCORE_FULL;

        // After a cushion the power needed doubles: the value is divided by 8192, which is 0.5 in
        // 14-bit units.
        if (prevOwner.kind == KIND_CUSHION) {
            long numer = ((long)curCached[2]) << 28;
            cached[2] = (int)((numer / 8192L) >> 14);
        } else if (prevOwner.kind == KIND_BALL) {
            if (prevVec[0] != 0 || prevVec[1] != 0) {
                dot = dotVector(dstVecCopy, prevVec);
            }
            if (dot <= 0) {
                cached[0] = 0;
                return 0;
            }
            cached[2] = (int)((((long)cached[2]) << 28) / dot >> 14);
            long denom = curCached[0];
            long prod = (long)dot;
            cached[0] = (int)((denom * prod) >> 14);
        }
        // Actor.powerForLeg adjusts the power for this leg's length. A result above 0x8000 (2.0)
        // makes the path score 0.
        cached[2] = Actor.powerForLeg(cached[2], cached[1]);
        cached[1] = cached[1] + curCached[1];
        if (cached[2] > 0x8000) {
            cached[0] = 0;
        }
        frame[4] = cached;
        return cached[0];
    }

    private static int scoreNode(int candidate) {
        // candidates holds one triple per scored candidate: frame index, quality, multiplier.
        int nodeOff = candidate * 3 + 0;
        // leaf is the cue ball's frame, and source is the frame it strikes into.
        Object[] leaf = searchFrames[candidates[nodeOff]];
        Object[] source = (Object[])leaf[3];
        Actor prev = (Actor)source[0];
        candidates[nodeOff+1] = pathQuality(leaf);
        if (candidates[nodeOff+1] == 0) {
            candidates[nodeOff+2] = 0;
            return 0;
        }
        // Paths below the character's minimum quality, profile field 6, are dropped.
        int minQuality = cpuProfiles[sideCharacters[currentSide]*14+6];
        if (candidates[nodeOff+1] < minQuality) {
            candidates[nodeOff+2] = 0;
            return 0;
        }
        int lengthSum = 0;
        int count = -1;
        boolean usesCushion = false;
        Object[] frame = searchFrames[candidates[nodeOff]];
        // contactCount is reset so that the pairs recorded below describe only this path.
        contactCount = 0;
        for (; frame != null; frame = (Object[])frame[3]) {
            Actor cur = (Actor)frame[0];
            lengthSum += vectorLength((int[])frame[2]);
            count++;
            if (cur.kind == KIND_CUSHION) {
                usesCushion = true;
            }

            // Each link adds a contact pair with the ball first. A non-ball link hands the ball on
            // as prev, so the next pair still starts from a ball.
            if (prev != null && cur != null) {
                if (cur.kind != KIND_BALL) {
                    addCollisionEntry(prev, cur);
                    cur = prev;
                } else {
                    addCollisionEntry(cur, prev);
                }
            }
            prev = cur;
        }

        // The referee then judges this imagined path, and the multiplier below reads the flags it
        // leaves in shotFlags.
        runReferee();
        candidates[nodeOff+2] = SCORE_FULL;
        // Flag 0x8 quadruples the multiplier. Otherwise each of these halves it: 0x40; a missing
        // 0x2000 (in mode 2, missing both 0x2000 and 0x20000); 0x40000 or 0x4000; and 0x2. Flag
        // 0x20 quarters it, and 0x10 rejects the path.
        if ((shotFlags & 0x8) != 0) {
            candidates[nodeOff+2] <<= 2;
        } else {
            if ((shotFlags & 0x40) != 0) {
                candidates[nodeOff+2] >>= 1;
            }
            if ((shotFlags & 0x2000) == 0 && gameMode != 2
                || (shotFlags & 0x2000) == 0 && (shotFlags & 0x20000) == 0 && gameMode == 2) {
                candidates[nodeOff+2] >>= 1;
            }
            if ((shotFlags & 0x40000) != 0 || (shotFlags & 0x4000) != 0) {
                candidates[nodeOff+2] >>= 1;
            }
            if ((shotFlags & 0x2) != 0) {
                candidates[nodeOff+2] >>= 1;
            }
            if ((shotFlags & 0x20) != 0) {
                candidates[nodeOff+2] >>= 2;
            } else if ((shotFlags & 0x10) != 0) {
                candidates[nodeOff+2] = 0;
                return 0;
            }
        }

        // A path that uses a cushion has its quality halved.
        if (usesCushion) {
            candidates[nodeOff+1] = (int)((8192L * (long)(candidates[nodeOff+1])) >> 14);
        }
        // Longer paths and paths with more segments score lower
        if (lengthSum > 0) {
            // 20971520 is 1280 << 14, so the quality falls by lengthSum / 1280.0; a total length
            // of 640.0 halves it.
            candidates[nodeOff+1] = (int)((long)candidates[nodeOff+1] * (SCORE_FULL - (int)(((long)lengthSum << 28) / 20971520L >> 14)) >> 14);
        }
        // The factor is 1 / (count - 1), since 2^42 / ((count - 1) << 14) >> 14 is that value in
        // 14-bit units. A direct path has count 1 and a bank path count 2, and neither is reduced;
        // count 3 halves the quality.
        if (count > 1) {
            candidates[nodeOff+1] = (int)((long)candidates[nodeOff+1] * (int)(4398046511104L / (count - 1 << 14) >> 14) >> 14);
        }

        // The score is the quality times the multiplier, both in 14-bit units.
        int score = candidates[nodeOff+1];
        for (int i = 2; i < 3; i++) {
            score = (int)((long)score * candidates[nodeOff+i] >> 14);
        }
        return score;
    }

    public static void aimAtCandidate(int candidate) {
        // With ball in hand the aim points from the cue ball to the actor of the next frame;
        // otherwise it takes the candidate frame's move.
        Object[] entry = searchFrames[candidates[candidate*3+0]];
        int[] pathScores = (int[])entry[4];
        Actor owner;
        if (ballInHand) {
            Object[] nextFrame = (Object[])entry[3];
            if (nextFrame != null) {
                owner = (Actor)nextFrame[0];
                setVectorXY(aimDirection, owner.x-cueBall.x, owner.y-cueBall.y);
            } else {
                setVector(aimDirection, (int[])entry[2]);
            }
        } else {
            setVector(aimDirection, (int[])entry[2]);
        }
        // Profile field 11 turns the aim by a random amount from -(rotation - 2) up to rotation,
        // so a rotation of 10 gives -8..10.
        int rotation = cpuProfiles[sideCharacters[currentSide]*14+11];
        if (rotation != 0) {
            rotation = rotation - ((rng.nextInt()&0xFFFFFF) % ((rotation<<1)-1));
            rotateVector(aimDirection, rotation);
        }
        // The power is the path's power passed through jitter, and tip offset and jump are
        // cleared.
        shotPower = jitter(pathScores[2]);
        setVectorXY(cueTipOffset, 0, 0);
        jumpShot = false;
    }

    private static boolean canReach(Actor ent) {
        int sweepResult;
        // busy marks the probe while Actor.sweep runs. A sweep result of 1016 or more counts as a
        // clear path.
        ent.probe.busy = 1;
        // A long vertical move, more than 27 << 16, is swept in two halves: the first from the
        // start and, if that is clear, the second from the midpoint. The probe position and delta
        // are restored afterwards.
        if (Math.abs(ent.probe.delta[1]) > 27*(1<<16)) {
            setVectorXY(ent.probe.delta, ent.probe.delta[0]>>1, ent.probe.delta[1]>>1);
            sweepResult = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
            if (sweepResult >= 1016) {
                ent.probe.setPosition(ent.probe.x+ent.probe.delta[0], ent.probe.y+ent.probe.delta[1]);
                sweepResult = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
                ent.probe.setPosition(ent.x, ent.y);
            }
            setVectorXY(ent.probe.delta, ent.probe.delta[0]<<1, ent.probe.delta[1]<<1);
        } else {
            sweepResult = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
        }
        ent.probe.busy = 0;
        if (sweepResult >= 1016) {
            return true;
        }
        return false;
    }

    private static void searchBankPaths(Actor ent, Object[] targetFrame) {
        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;

        int[] targetPoint = (int[])targetFrame[1];
        // A target outside the search region gets no bank path.
        if (targetPoint[0] < REGION_LEFT
            || targetPoint[0] > REGION_RIGHT
            || targetPoint[1] < REGION_MIN_Y
            || targetPoint[1] > REGION_MAX_Y) {
            return;
        }

        int[] bankPoint = new int[2];

        for (int i = 0; i < 4; i++) {
            // Each path adds two frames, so the loop stops two rows short of the searchFrames
            // size.
            if (searchFrameCount >= BANK_SEARCH_BUDGET_MAX) {
                ent.probe.delta[0] = 0;
                ent.probe.delta[1] = 0;
                return;
            }
            ent.probe.setPosition(ent.x, ent.y);

            // Bank point on one border of the region (left, bottom, right, top)
            switch (i) {
                case 0: {
                    int dy = targetPoint[1]-ent.probe.y;
                    int dx = REGION_LEFT-ent.probe.x;
                    // span is the x distance from the probe to the target mirrored across the left
                    // edge. bankPoint is where a straight line to that mirror crosses the edge, the bank
                    // point for one bounce.
                    int span = dx+REGION_LEFT-targetPoint[0];
                    bankPoint[0] = REGION_LEFT;
                    bankPoint[1] = ent.probe.y+(int)((long)dy*(int)(((long)dx<<28)/span>>14)>>14);
                    break;
                }
                case 1: {
                    int dx = targetPoint[0]-ent.probe.x;
                    int dy = REGION_MAX_Y-ent.probe.y;
                    int span = dy+REGION_MAX_Y-targetPoint[1];
                    bankPoint[0] = ent.probe.x+(int)((long)dx*(int)(((long)dy<<28)/span>>14)>>14);
                    bankPoint[1] = REGION_MAX_Y;
                    break;
                }
                case 2: {
                    int dy = targetPoint[1]-ent.probe.y;
                    int dx = REGION_RIGHT-ent.probe.x;
                    int span = dx+REGION_RIGHT-targetPoint[0];
                    bankPoint[0] = REGION_RIGHT;
                    bankPoint[1] = ent.probe.y+(int)((long)dy*(int)(((long)dx<<28)/span>>14)>>14);
                    break;
                }
                case 3: {
                    int dx = targetPoint[0]-ent.probe.x;
                    int dy = REGION_MIN_Y-ent.probe.y;
                    int span = dy+(REGION_MIN_Y-targetPoint[1]);
                    bankPoint[0] = ent.probe.x+(int)((long)dx*(int)(((long)dy<<28)/span>>14)>>14);
                    bankPoint[1] = REGION_MIN_Y;
                    break;
                }
            }

            // Bank points on the left or right edge are kept only for y in -73..-17 or -149..-86,
            // in units of 16384; other points are skipped.
            if ((i == 0 || i == 2) && (bankPoint[1] > -17*(1<<14) || bankPoint[1] < -73*(1<<14) && bankPoint[1] > -86*(1<<14) || bankPoint[1] < -149*(1<<14))) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            // Bank points on the top or bottom edge are kept only for x in 11..79, in units of
            // 16384.
            if ((i == 1 || i == 3) && (bankPoint[0] < 11*(1<<14) || bankPoint[0] > 79*(1<<14))) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            if (bankPoint[0] < REGION_LEFT || bankPoint[0] > REGION_RIGHT || bankPoint[1] < REGION_MIN_Y || bankPoint[1] > REGION_MAX_Y) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            setVectorXY(ent.probe.delta, bankPoint[0]-ent.probe.x, bankPoint[1]-ent.probe.y);
            // The bank point must be reachable from the ball, and the target from the bank point,
            // before any frame is added.
            if (bankPoint[0] > REGION_LEFT-40960 && bankPoint[0] < REGION_RIGHT+40960 && bankPoint[1] > REGION_MIN_Y-40960 && bankPoint[1] < REGION_MAX_Y+40960 && canReach(ent)) {
                ent.probe.setPosition(bankPoint[0], bankPoint[1]);
                setVectorXY(ent.probe.delta, targetPoint[0]-bankPoint[0], targetPoint[1]-bankPoint[1]);
                if (canReach(ent)) {
                    ent.probe.setPosition(bankPoint[0], bankPoint[1]);
                    setVectorXY(ent.probe.delta, targetPoint[0]-bankPoint[0], targetPoint[1]-bankPoint[1]);
                    // The chain becomes actor frame, then bank frame, then targetFrame, which is the order
                    // scoreNode walks.
                    int pathId = addFrame(Actor.sentinel, bankPoint, ent.probe.delta, null, targetFrame);

                    ent.probe.setPosition(ent.x, ent.y);
                    setVectorXY(ent.probe.delta, bankPoint[0]-ent.probe.x, bankPoint[1]-ent.probe.y);
                    pathId = addFrame(ent, null, ent.probe.delta, null, searchFrames[pathId]);

                    // Scored here only for cueBall while candidateCount is under the cap. Other
                    // paths are kept only if a point 2*40960 back from the actor, against the
                    // move, is still inside the region.
                    if (ent == cueBall && candidateCount < MAX_SEARCH_RESULTS) {
                        int candidate = addCandidate(pathId);
                        int score = scoreNode(candidate);
                        if (score != 0) {
                            if (bestQuality < score) {
                                bestQuality = score;
                                bestCandidate = candidate;
                            }
                            continue;
                        }
                        candidateCount--;
                    } else {
                        // ghostBall is the row's target point [1], so a later stage aims at the
                        // spot 2 * 40960 behind the ball, against its move.
                        int[] ghostBall = (int[])searchFrames[pathId][1];
                        setVectorXY(ent.probe.delta, (bankPoint[0])-ent.probe.x, bankPoint[1]-ent.probe.y);
                        ent.probe.x = ent.x;
                        ent.probe.y = ent.y;

                        setVector(ghostBall, ent.probe.delta);
                        normalizeVector(ghostBall);
                        scaleVector(ghostBall, -2*40960);
                        setVectorXY(ghostBall, ent.probe.x+ghostBall[0], ent.probe.y+ghostBall[1]);
                        if (ghostBall[0] >= REGION_LEFT && ghostBall[0] <= REGION_RIGHT && ghostBall[1] >= REGION_MIN_Y && ghostBall[1] <= REGION_MAX_Y) {
                            continue;
                        }
                    }
                    // Reached when the path was dropped (zero score or no room behind). Lowers
                    // searchFrameCount by the two frames this path added.
                    searchFrameCount-=2;
                }
            }
        }

        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        setVectorXY(ent.probe.delta, 0, 0);
    }

    private static void tryDirectPath(Actor ent, Object[] targetFrame) {
        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;

        int[] targetPoint = (int[])targetFrame[1];
        // One leg, straight from the actor to the target point.
        setVectorXY(ent.probe.delta, targetPoint[0]-ent.probe.x, targetPoint[1]-ent.probe.y);
        if (canReach(ent)) {
            int[] ghostBall;

            int pathId = addFrame(ent, null, ent.probe.delta, null, targetFrame);
            // The cue ball's path is scored at once and dropped if it scores 0. Paths of other
            // actors become targets for later stages instead.
            if (ent == cueBall) {
                int candidate = addCandidate(pathId);
                int score = scoreNode(candidate);
                if (score != 0) {
                    if (bestQuality < score) {
                        bestQuality = score;
                        bestCandidate = candidate;
                    }
                } else {
                    candidateCount--;
                    searchFrameCount--;
                }
            } else {
                // As in searchBankPaths, slot [1] becomes the spot behind the actor that a later
                // stage aims at.
                ghostBall = (int[])searchFrames[pathId][1];
                ghostBall[0] = ent.probe.delta[0];
                ghostBall[1] = ent.probe.delta[1];
                normalizeVector(ghostBall);
                scaleVector(ghostBall, -2*40960);
                ghostBall[0] = ent.probe.x+ghostBall[0];
                ghostBall[1] = ent.probe.y+ghostBall[1];
                if (ghostBall[0] < REGION_LEFT || ghostBall[0] > REGION_RIGHT || ghostBall[1] < REGION_MIN_Y || ghostBall[1] > REGION_MAX_Y) {
                    // One frame was added, so searchFrameCount drops by one when the path is dropped.
                    searchFrameCount--;
                }
            }
        }
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;
    }

    public static int jitter(int pathPower) {
        // Field 2 scales the path power, and field 5 adds a random share of up to about its own
        // value. For pathPower 8192, bias 16384, variance 1638 and a draw of 512, 8192 plus 8192 *
        // 1638 >> 14 = 819 gives 9011.
        int type = sideCharacters[currentSide];
        int bias = cpuProfiles[type*14+2];
        long biasedPower = (long)pathPower * bias;
        int power = (int)(biasedPower >> 14);
        long varianceScale = (long)cpuProfiles[type*14+5];
        // The low 10 bits of a draw, times 16, make a 14-bit fraction from 0 to just under 1.0.
        long randomFraction = ((rng.nextInt() & 0x3FF) << 14) >> 10;
        long randomPower = randomFraction * varianceScale;
        power += (int)(randomPower >> 14);
        // A negative result becomes 0x331, and anything above 1.0 is capped at 1.0.
        if (power < 0) {
            power = 0x331;
        } else if (power > 0x4000) {
            power = 0x4000;
        }
        return power;
    }

    // Seeds the first search range with one frame for every actor
    public static void initSearch() {
        int lastFrame = 0;
        // Seed score: quality 1.0, length 0, and power 0x666, which is 1638 or about 0.1.
        int[] seedScores = {SCORE_FULL, 0, 0x666, SCORE_FULL};
        searchFrameCount = SEARCH_BUDGET_RESET;
        for (Actor pocket = Actor.firstPocket; pocket != null; pocket = pocket.next) {
            // lastFrame ends as the last frame index, so range 0 covers every seeded frame. With
            // no actors it stays 0.
            lastFrame = addFrame(pocket, pocket.origin, null, seedScores, null);
        }

        ranges[0][0] = 0;
        ranges[0][1] = lastFrame;
    }

    // Seeds the first search range with frames at and around the actor in the given slot
    public static void searchAround(int ballId) {
        int lastFrame = 0;
        int[] seedScores = {SCORE_FULL, 0, 0x666, SCORE_FULL};
        searchFrameCount = SEARCH_BUDGET_RESET;
        for (searchBall = actorListHead; searchBall != null; searchBall = searchBall.next) {
            if (searchBall.id != ballId) continue;

            // Seeds the ball's own point and four points 40960 away along each axis, all sharing
            // one seed score array.
            int[] seedPoint = makeVector(searchBall.x, searchBall.y);
            addFrame(searchBall, seedPoint, null, seedScores, null);

            seedPoint[0] = searchBall.x+40960;
            seedPoint[1] = searchBall.y;
            addFrame(searchBall, seedPoint, null, seedScores, null);
            seedPoint[0] = searchBall.x-40960;
            seedPoint[1] = searchBall.y;
            addFrame(searchBall, seedPoint, null, seedScores, null);
            seedPoint[0] = searchBall.x;
            seedPoint[1] = searchBall.y+40960;
            addFrame(searchBall, seedPoint, null, seedScores, null);
            seedPoint[0] = searchBall.x;
            seedPoint[1] = searchBall.y-40960;
            lastFrame = addFrame(searchBall, seedPoint, null, seedScores, null);
            break;
        }

        ranges[0][0] = 0;
        ranges[0][1] = lastFrame;
    }

    public static void processRange(int idx, boolean bankShots) {
        // Start 0 marks an empty range. searchStage advances even then, so the stages move on.
        if (ranges[idx][0] != 0) {
            // The walk also stops when the frame budget or the candidate cap is reached.
            for (int i = ranges[idx][0]; i <= ranges[idx][1] && searchFrameCount < SEARCH_BUDGET_MAX && candidateCount < MAX_SEARCH_RESULTS; i++) {
                Object[] frame = searchFrames[i];
                Actor owner = (Actor)frame[0];
                // Skip entries whose owner slot is not enabled in the mask
                if (owner.kind == KIND_BALL && (legalBallMasks[(currentSide<<2)+1]&(1<<owner.id)) == 0) continue;
                // Sentinel frames are bank points, which are never aimed at directly.
                if (owner != Actor.sentinel)
                    if (bankShots) {
                        searchBankPaths(cueBall, frame);
                    } else {
                        tryDirectPath(cueBall, frame);
                    }
            }
        }
        searchStage++;
        sourceOffset = 0;
    }

    private static void enqueueRange(int targetRange, int sourceRange, boolean bankShots) {
        if (sourceOffset == 0) {
            // A range opens at the current searchFrameCount, which is where its first frame goes.
            ranges[targetRange][0] = searchFrameCount;
        }
        // One source frame is handled per call; sourceOffset moves on to the next one until the
        // range's last frame.
        int sourceIndex = sourceOffset+ranges[sourceRange][0];
        // Range 0 starts at 0 yet holds the seeds, so it is the one range whose start of 0 does
        // not mean empty.
        if (ranges[sourceRange][0] != 0 || sourceRange == 0) {
            Object[] sourceFrame = searchFrames[sourceIndex];
            Actor actor = actorListHead;
            int ballBit = 1;

            while (true) {
                searchBall = actor;
                if (searchBall == null) {
                    break;
                }
                // Shifted before use, so the first actor in the list owns bit 2 of skippedBalls.
                ballBit <<= 1;
                int ballId = searchBall.id;
                // forceSearch passes the lock, mark and owner tests, but the mode checks below
                // still apply. When sourceRange is 0, slot-0 actors are left out.
                if ((((!searchBall.hidden && (ballBit & skippedBalls) == 0) && searchBall != sourceFrame[0]) && (sourceRange != 0 || ballId != 0)) || forceSearch) {
                    Actor owner;
                    switch (gameMode) {
                        case 0:
                        case 1:
                            owner = (Actor)sourceFrame[0];
                            if (owner.kind == KIND_BALL) {
                                int ownerId = owner.id;
                                // In modes 0 and 1 the cue ball is left out when the frame's ball
                                // is a legal first hit, because processRange aims the cue ball at
                                // it. From the seeds, only balls the shooter may pot are tried.
                                if (ballId == 0 && (legalBallMasks[(currentSide<<2)+1]&(1<<ownerId)) != 0) {
                                    skippedBalls |= ballBit;
                                    actor = searchBall.next;
                                    continue;
                                }
                            }

                            if (sourceRange == 0 && (legalBallMasks[(currentSide<<2)+0]&(1<<ballId)) == 0) {
                                skippedBalls |= ballBit;
                                actor = searchBall.next;
                                continue;
                            }

                            break;

                        case 2:
                            owner = (Actor)sourceFrame[0];
                            if (owner.kind == KIND_BALL) {
                                int ownerId = owner.id;
                                // In mode 2 the cue ball may only be sent at the required ball.
                                if (ballId == 0 && ownerId != requiredBall) {
                                    actor = searchBall.next;
                                    continue;
                                }
                            }
                            break;
                    }

                    // Reaching the budget ends the actor walk early, and the source frame still
                    // counts as done.
                    if (searchFrameCount >= SEARCH_BUDGET_MAX || candidateCount >= MAX_SEARCH_RESULTS) break;
                    if (bankShots) {
                        searchBankPaths(searchBall, sourceFrame);
                    } else {
                        tryDirectPath(searchBall, sourceFrame);
                    }
                }

                actor = searchBall.next;
            }
        }

        // After the last source frame the target range is closed. If no frames were added it
        // becomes 0,0 (empty); otherwise it ends at the last added frame.
        if (sourceIndex >= ranges[sourceRange][1]) {
            if (ranges[targetRange][0] == searchFrameCount) {
                ranges[targetRange][0] = 0;
                ranges[targetRange][1] = 0;
            } else {
                ranges[targetRange][1] = searchFrameCount-1;
            }
            searchStage++;
            sourceOffset = 0;
            skippedBalls = 0;
        } else {
            sourceOffset++;
        }
    }

    // Runs search stages until the given amount of stage work has been done
    public static void runStages(int stageLimit) {
        // Stage order: 0 sends balls to the seeds into range 1; 1 aims the cue ball straight at
        // range 1; 2 aims it by bank at range 1; 3 banks balls to the seeds into range 2; 4 aims
        // the cue ball at range 2; 5 sends balls to range 1 points into range 3; 6 and 7 aim the
        // cue ball at range 3 straight and by bank; 8 banks balls to range 1 points into range 4;
        // and 9 aims the cue ball at range 4.
        int total = 0;
        while (total < stageLimit) {
            int stageWork = 0;
            switch (searchStage) {
                case 0:
                    // enqueueRange handles one source frame per call and moves the stage on only
                    // at the end of its range, so stage 0 repeats across calls.
                    enqueueRange(1, 0, false);
                    stageWork++;
                    break;
                case 1:
                    processRange(1, false);
                    stageWork++;
                    break;
                case 2:
                    if (allowBanks) {
                        processRange(1, true);
                        stageWork++;
                    }
                    break;
                case 3:
                    if (allowBanks) {
                        enqueueRange(2, 0, true);
                        stageWork++;
                    }
                    break;
                case 4:
                    if (allowBanks) {
                        processRange(2, false);
                        stageWork++;
                    }
                    break;
                case 5:
                    if (allowCombinations) {
                        enqueueRange(3, 1, false);
                        stageWork++;
                    }
                    break;
                case 6:
                    if (allowCombinations) {
                        processRange(3, false);
                        stageWork++;
                    }
                    break;
                case 7:
                    if (allowCombinations && allowBanks) {
                        processRange(3, true);
                        stageWork++;
                    }
                    break;
                case 8:
                    if (allowCombinations && allowBanks) {
                        enqueueRange(4, 1, true);
                        stageWork++;
                    }
                    break;
                case 9:
                    if (allowCombinations && allowBanks) {
                        processRange(4, false);
                        stageWork++;
                    }
                    break;
            }
            total += stageWork;
            // Past the last stage, 9, the call ends and the stage counter moves on.
            if (searchStage > 9) {
                total = stageLimit;
                searchStage++;
            }
            // A stage that is gated off does no work and is passed at once.
            if (stageWork == 0) {
                searchStage++;
            }
        }
    }

    public static void placeCueBallBehindTarget() {
        Actor ball;
        Object[] frame;
        // Tries the frames of range 1 in turn, starting from placementIndex.
        if (ranges[1][0] != 0) {
            if (gameMode == 2) {
                int frameIndex = ranges[1][0]+placementIndex;
                frame = searchFrames[frameIndex];
                ball = (Actor)frame[0];
                // placementIndex -1 marks the walk over range 1 as done.
                if (frameIndex > ranges[1][1]) {
                    placementIndex = -1;
                }
                // In mode 2 only frames of the required ball are used.
                if (ball == null || ball.id != requiredBall || placementIndex == -1) {
                    return;
                }
            } else {
                int frameIndex = ranges[1][0]+placementIndex;
                if (frameIndex > ranges[1][1]) {
                    placementIndex = -1;
                    return;
                }
                frame = searchFrames[frameIndex];
                ball = (Actor)frame[0];
            }

            // Steps back from the ball against its move, 4 * 40960 at a time, until the cue ball
            // overlaps no other ball. Leaving the region moves on to the next frame.
            int[] backStep = copyVector((int[])frame[2]);
            normalizeVector(backStep);
            scaleVector(backStep, -40960*4);
            cueBall.setPosition(ball.x, ball.y);
            while (backStep != null) {
                if (placementIndex == -1) {
                    break;
                }
                cueBall.x = cueBall.x+backStep[0];
                cueBall.y = cueBall.y+backStep[1];
                if (-cueBall.y <= -REGION_MAX_Y || -cueBall.y >= -REGION_MIN_Y || cueBall.x <= REGION_LEFT || cueBall.x >= REGION_RIGHT) {
                    placementIndex++;
                    backStep = null;
                    placeCueBallBehindTarget();
                }
                if (!Actor.overlapsOtherBall(cueBall)) {
                    break;
                }
            }
        } else {
            placementIndex = -1;
        }
    }

    private static void initParticles() {
        particleX = new int[25];
        particleY = new int[25];
        particleSpeeds = new int[25];
        particleLarge = new byte[25];
        random = new Random();
        for (int i = 0; i < 25; i++) {
            // random % 100 lies in -99..99, giving x in -126..126 and y in -158..158;
            // drawParticles wraps negative values onto the screen. Speeds are 4..8, and a nonzero
            // size flag draws a 2 by 2 dot.
            particleX[i] = (random.nextInt() % 100 * 128) / 100;
            particleY[i] = (random.nextInt() % 100 * 160) / 100;
            particleSpeeds[i] = 8 - Math.abs(random.nextInt() % 5);
            particleLarge[i] = (byte) (random.nextInt() % 2);
        }
    }

    /**
     * Does nothing unless titleParticles is set, and allocates the dots on the first call. Each dot's
     * first coordinate is drawn as x across 128 pixels and its second as y down 160.
     */
    public static void drawParticles(Graphics graphics) {
        if (!titleParticles) {
            return;
        }
        if (particleX == null) {
            initParticles();
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0x00ffffff);
        int sign = 1;
        for (int i = 0; i < 25; i++) {
            // x jitters by 1 in alternating directions while y falls by the dot's speed.
            particleX[i] += sign;
            sign = -sign;
            particleY[i] += particleSpeeds[i];
            int x = particleX[i];
            int y = particleY[i];
            // wrap around the 128x160 screen
            if (x < 0) {
                x += 128;
            }
            if (x >= 128) {
                x -= 128;
            }
            if (y < 0) {
                y += 160;
            }
            if (y >= 160) {
                y -= 160;
            }
            particleX[i] = x;
            particleY[i] = y;
            if (particleLarge[i] != 0) {
                graphics.fillRect(x, y, 2, 2);
            } else {
                graphics.fillRect(x, y, 1, 1);
            }
        }
    }

    private static void initKindWidget(int id) {
        int imageResource;
        int definitionId;
        byte flags;
        int recordOffset;
        // Builds or refreshes the widget, actor or table that belongs to a kind id. loadKind
        // requests the id's resources before calling it.
        switch (id) {
        case 16:
            playerChoiceMarker = new Widget();
            playerChoiceMarker.widgetId = 16;
            playerChoiceMarker.mode = 1;
            playerChoiceMarker.dirty = true;
            break;
        case 24:
            if (bgSprite == null) {
                bgSprite = new Actor(512, new Widget());
            }
            bgSprite.id = 24;
            bgSprite.sprite.setup(24, 0, 0, -99, 0, 0, 3, 1, false);
            break;
        case 27:
            turnMarkers = new Widget[2];
            for (int i = 0; i < 2; i++) {
                turnMarkers[i] = new Widget();
                turnMarkers[i].setup(27, 0, 0, 0, 0, 0, 1, 1, false);
            }
            break;
        case 35:
            ensureImagesLoaded();
            setTextMetrics(-1, 3, 8, 13);
            break;
        case 41:
            if (menuCursorSprite == null) {
                menuCursorSprite = new Widget();
            }
            menuCursorSprite.setup(41, 0, 0, -99, -99, -99, 5, 2, true);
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
            // Ids 46..52 map to portraits slots 0..6.
            initPortrait(id - 46);
            break;
        case 55:
            if (messageFrame == null) {
                messageFrame = new Widget();
            }
            messageFrame.visible = false;
            messageFrame.setup(55, 14, 60, 0, -99, -99, 0, 2, false);
            break;
        case 58:
            // Offsets 522 and 526 are the +0 and +4 ints of row 58 (9 * 58 = 522), and the byte at
            // 530 is its flags.
            imageResource = readInt(kindTable, 526);
            definitionId = readInt(kindTable, 522);
            flags = kindTable[530];
            if (moreAboveMark == null) {
                moreAboveMark = new Widget(definitionId, imageResource, -1, 0, false, flags);
            }
            moreAboveMark.setFrame(0);
            moreAboveMark.mode = 2;
            moreAboveMark.paintLayer = 2;
            if (moreBelowMark == null) {
                moreBelowMark = new Widget(definitionId, imageResource, -1, 0, false, flags);
            }
            moreBelowMark.setFrame(1);
            moreBelowMark.mode = 2;
            moreBelowMark.paintLayer = 2;
            if (softKeyIcon == null) {
                softKeyIcon = new Widget(definitionId, imageResource, -1, 0, false, flags);
            }
            softKeyIcon.setFrame(1);
            softKeyIcon.mode = 2;
            softKeyIcon.paintLayer = 2;
            break;
        case 59:
            // Row 59, which starts at 531 = 9 * 59.
            imageResource = readInt(kindTable, 535);
            definitionId = readInt(kindTable, 531);
            flags = kindTable[539];
            if (spinMarker == null) {
                spinMarker = new Widget(definitionId, imageResource, -1, 0, false, flags);
            }
            spinMarker.setup(59, 59, 50, 0, -99, -99, -99, 2, spinMarker.dirty);
            break;
        case 60:
            if (menuFrame == null) {
                menuFrame = new Widget();
            }
            menuFrame.setup(60, 0, 0, 0, 0, 0, 4, 2, true);
            break;
        case 61:
            ballOnIndicators = new Widget[2];
            for (int i = 0; i < 2; i++) {
                ballOnIndicators[i] = new Widget();
                ballOnIndicators[i].setup(61, 0, 0, 0, -99, -99, 1, 1, true);
            }
            ballOnIndicators[0].setPosition(originX - 37 + 2, originY + 134);
            ballOnIndicators[1].setPosition(originX + 114, originY + 134);
            break;
        case 66:
            // Row 66, which starts at 594 = 9 * 66.
            imageResource = readInt(kindTable, 598);
            definitionId = readInt(kindTable, 594);
            flags = kindTable[602];
            if (ballInHandMarker == null) {
                ballInHandMarker = new Actor(512, new Widget(definitionId, imageResource, -1, 0, false, flags));
            }
            ballInHandMarker.id = 66;
            ballInHandMarker.sprite.mode = 1;
            ballInHandMarker.sprite.widgetId = 66;
            ballInHandMarker.sprite.setPosition(45, 119);
            break;
        case 67:
            // Kind ids from 67 up map to bonus icons 0 and up, each read from its own row.
            recordOffset = 9 * id;
            imageResource = readInt(kindTable, recordOffset + 4);
            definitionId = readInt(kindTable, recordOffset + 0);
            flags = kindTable[recordOffset + 8];
            int index = id - 67;
            if (bonusIcons[index] == null) {
                bonusIcons[index] = new Widget(definitionId, imageResource, -1, 0, false, flags);
            }
            bonusIcons[index].setup(id, 64, 80, 0, 0, -99, -99, 2, false);
            break;
        case 73:
            if (versusMark == null) {
                versusMark = new Widget(10, 50);
            }
            versusMark.setPosition(64, 91);
            versusMark.mode = 1;
            versusMark.visible = false;
            break;
        case 77:
            backWidget = new Widget();
            backWidget.widgetId = 77;
            backWidget.mode = 1;
            backWidget.paintLayer = 2;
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
            // Resource 81 is marked only while initCpuProfiles runs. The second loadResources pass
            // runs after it has been unmarked.
            markLoaded(81);
            loadResources(-1);
            initCpuProfiles();
            markUnloaded(81);
            loadResources(-1);
            break;
        case 87:
            initMathTables();
            break;
        case 88:
            loadGameTables();
            break;
        case 91:
            if (resultBanner == null) {
                resultBanner = new Widget(4, 44);
            }
            resultBanner.setPosition(64, 80);
            resultBanner.mode = 1;
            resultBanner.visible = false;
            break;
        default:
            break;
        }
    }

    private static void initPortrait(int index) {
        if (portraits[index] == null) {
            portraits[index] = new Widget();
        }
        portraits[index].setup(46, 0, 0, -99, -99, -99, 1, 1, true);
    }

    public static void loadPortrait(boolean mirrored, int index) {
        // A portrait already loaded with the same mirroring is kept as it is.
        if (portraitMirrored[index] == mirrored && portraits[index].images != null && portraits[index].images[0] != null) {
            return;
        }
        portraitMirrored[index] = mirrored;
        // Same 9-byte kindTable layout as initKindWidget, with ids 46.. for slots 0...
        int recordOffset = 9 * (46 + index);
        int imageResource = readInt(kindTable, recordOffset + 4);
        int definitionId = readInt(kindTable, recordOffset + 0);
        markLoaded(imageResource);
        markLoaded(definitionId);
        loadResources(-1);
        portraits[index].loadFrames(definitionId, imageResource, -1, mirrored);
        // Table 91 lists one more resource per character. It is requested along with the portrait
        // and released by unloadUnusedPortraits, and resource 91 itself must already be loaded.
        markLoaded(readResourceInt(91, index));
        loadResources(-1);
    }

    public static int readResourceInt(int resourceId, int index) {
        // Reads the big-endian int at index * 4 of a loaded byte resource.
        byte[] table = getByteResource(resourceId);
        return readInt(table, index * 4);
    }

    // little-endian
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xFF);
        stream.write(value >> 8 & 0xFF);
        stream.write(value >> 16 & 0xFF);
        stream.write(value >> 24 & 0xFF);
    }

    public static void saveRecord(int slot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Record 1 + slot holds six little-endian ints, then a length byte and one byte per name
        // character (its low 8 bits), for 24 + 1 + length bytes.
        for (int i = 0; i < 6; i++) {
            writeInt(stream, careerSlots[slot][i]);
        }
        for (int i = 0; i < 1; i++) {
            byte len = (byte) playerNames[slot][i].length();
            char[] chars = new char[len];
            playerNames[slot][i].getChars(0, len, chars, 0);
            stream.write(len);
            for (int j = 0; j < len; j++) {
                stream.write(chars[j]);
            }
        }
        byte[] block = stream.toByteArray();
        SaveStore.write(1 + slot, block, block.length);
    }

    private static void clearRecordText(int slot, int field) {
        playerNames[slot][field].delete(0, playerNames[slot][field].length());
    }

    public static boolean isRecordEmpty(int slot) {
        return careerSlots[slot][0] == 0;
    }

    public static boolean loadRecord(int slot) {
        if (!SaveStore.exists(1 + slot)) {
            return false;
        }
        byte[] block = SaveStore.read(1 + slot);
        int pos = 0;
        // Reads back the layout that saveRecord writes.
        for (int i = 0; i < 6; i++) {
            careerSlots[slot][i] = ((block[pos] & 0xFF))
                    | ((block[(pos + 1)] & 0xFF) << 8)
                    | ((block[(pos + 2)] & 0xFF) << 16)
                    | ((block[(pos + 3)] & 0xFF) << 24);
            pos += 4;
        }
        for (int i = 0; i < 1; i++) {
            byte len = block[(pos++)];
            clearRecordText(slot, i);
            for (int j = 0; j < len; j++) {
                playerNames[slot][i].append((char) block[(pos++)]);
            }
        }
        return true;
    }

    public static void selectRecord(int slot) {
        // selectCharacter puts the slot's character on currentSide.
        activeSlot = slot;
        selectCharacter(careerSlots[activeSlot][1]);
        // Field 2 sets both gameMode and careerGameMode.
        gameMode = careerSlots[activeSlot][2];
        careerGameMode = careerSlots[activeSlot][2];
        setWidgetText(nameLabels[currentSide], playerNames[activeSlot][0].toString());
    }

    public static void resetRecord(int slot) {
        // A fresh slot has state 0, amount 150, progress 0 and count 3; the character and mode are
        // kept.
        careerSlots[slot][0] = 0;
        careerSlots[slot][3] = 150;
        careerSlots[slot][4] = 0;
        careerSlots[slot][5] = 3;
        for (int i = 0; i < 1; i++) {
            clearRecordText(slot, i);
        }
    }

    private static void applyBonus(int slot, int type) {
        // Type 1 is career play (matchType 1). The slot gains the wager, the stage prize in
        // stagePrices column 2 and every bonus point total.
        switch (type) {
        case 1:
            // Field 4 halved selects the stagePrices row, so values 6 and 7 both use row 3.
            int index = careerSlots[slot][4] >> 1;
            careerSlots[slot][3] += wager;
            careerSlots[slot][3] += stagePrices[index][2];
            for (int i = 0; i < 4; i++) {
                careerSlots[slot][3] += bonusTable[1][i];
            }
            break;
        default:
            break;
        }
    }

    private static void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Per row: the score and the percent as little-endian ints, the character byte, the name
        // length and the name bytes.
        for (int slot = 0; slot < 5; slot++) {
            writeInt(stream, highScores[slot][1]);
            writeInt(stream, highScores[slot][2]);
            stream.write(highScores[slot][0]);
            byte[] nameBytes = highScoreNames[slot].getBytes();
            stream.write((byte) nameBytes.length);
            for (int i = 0; i < nameBytes.length; i++) {
                stream.write(nameBytes[i]);
            }
        }
        byte[] block = stream.toByteArray();
        SaveStore.write(4, block, block.length);
    }

    /**
     * Loads only once, because a non-null highScores means the table is already in memory. Without
     * a saved record, the defaults come from resource 94.
     */
    public static void loadHighScores() {
        if (highScores != null) {
            return;
        }
        highScoreNames = new String[5];
        highScores = new int[5][3];
        if (!SaveStore.exists(4)) {
            // no saved table yet: read the defaults from resource 94
            markLoaded(71);
            loadResources(-1);
            markLoaded(94);
            loadResources(-1);
            // The defaults take 10 bytes per row: a big-endian string id, the score, then the
            // character and percent bytes. Resource 71 is requested before the names are looked
            // up.
            byte[] iniData2 = getByteResource(94);
            int iniPos2 = 0;
            for (int slot2 = 0; slot2 < 5; slot2++) {
                int strId = readInt(iniData2, iniPos2);
                iniPos2 += 4;
                highScoreNames[slot2] = getString(strId);
                highScores[slot2][1] = readInt(iniData2, iniPos2);
                iniPos2 += 4;
                highScores[slot2][0] = iniData2[(iniPos2++)];
                highScores[slot2][2] = iniData2[(iniPos2++)];
            }
            markLoaded(94);
            loadResources(-1);
            byte[] iniData = getByteResource(94);
            int iniPos = 0;
            for (int slot = 0; slot < 5; slot++) {
                int strId = readInt(iniData, iniPos);
                iniPos += 4;
                highScoreNames[slot] = getString(strId);
                highScores[slot][1] = readInt(iniData, iniPos);
                iniPos += 4;
                highScores[slot][0] = iniData[(iniPos++)];
                highScores[slot][2] = iniData[(iniPos++)];
            }
            return;
        }
        int pos = 0;
        // Reads back the layout that saveHighScores writes.
        byte[] block = SaveStore.read(4);
        for (int i = 0; i < 5; i++) {
            highScores[i][1] = ((block[pos] & 0xFF))
                    | ((block[(pos + 1)] & 0xFF) << 8)
                    | ((block[(pos + 2)] & 0xFF) << 16)
                    | ((block[(pos + 3)] & 0xFF) << 24);
            pos += 4;
            highScores[i][2] = ((block[pos] & 0xFF))
                    | ((block[(pos + 1)] & 0xFF) << 8)
                    | ((block[(pos + 2)] & 0xFF) << 16)
                    | ((block[(pos + 3)] & 0xFF) << 24);
            pos += 4;
            highScores[i][0] = block[(pos++)];
            int len = block[(pos++)];
            highScoreNames[i] = "";
            for (int j = 0; j < len; j++) {
                highScoreNames[i] = new StringBuffer().append(highScoreNames[i]).append((char) block[(pos++)]).toString();
            }
        }
    }

    public static boolean addHighScore() {
        loadHighScores();
        int slot = 0;
        while (slot < 5) {
            // The first row whose score is at most the new amount takes it, so a tie goes above
            // the older entry.
            if (careerSlots[activeSlot][3] >= highScores[slot][1]) {
                break;
            }
            slot++;
        }
        if (slot >= 5) {
            highlightedRow = -1;
            return false;
        }
        // The rows below move down by one, and the last row drops out.
        for (int i = 4; i > slot; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i][1] = highScores[i - 1][1];
            highScores[i][0] = highScores[i - 1][0];
            highScores[i][2] = highScores[i - 1][2];
        }
        int careerStage = careerSlots[activeSlot][4] >> 1;
        int evenProgress = careerStage * 2;
        // Example: field 4 = 7 gives careerStage 3, evenProgress 6 and skillPercent 100*6/12 = 50.
        int skillPercent = 100 * evenProgress / 12;
        highScoreNames[slot] = playerNames[activeSlot][0].toString();
        highScores[slot][1] = careerSlots[activeSlot][3];
        highScores[slot][0] = sideCharacters[0];
        highScores[slot][2] = skillPercent;
        saveHighScores();
        highlightedRow = slot;
        return true;
    }

    /**
     * Writes 17 bytes to record 6: a flag byte (bit 0 turnMarkerEnabled, bit 1 gridEditable), then four
     * little-endian ints. loadSettings reads them back at offsets 1, 5, 9 and 13.
     */
    public static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int value = 0;
        if (turnMarkerEnabled) {
            value = 1;
        }
        if (gridEditable) {
            value |= 2;
        }
        stream.write((byte) value);
        writeInt(stream, unlockedColors);
        writeInt(stream, unlockedCharacters);
        writeInt(stream, tableColors[0]);
        writeInt(stream, Options.soundEnabled ? 1 : 0);
        byte[] block = stream.toByteArray();
        SaveStore.write(6, block, block.length);
    }

    public static void loadSettings() {
        // Without a record both flags default to true, and the other settings keep their current
        // values.
        if (!SaveStore.exists(6)) {
            turnMarkerEnabled = true;
            gridEditable = true;
            return;
        }
        byte[] block = SaveStore.read(6);
        byte b = block[0];
        turnMarkerEnabled = (b & 0x1) != 0;
        gridEditable = (b & 0x2) != 0;
        unlockedColors = ((block[1] & 0xFF))
                | ((block[2] & 0xFF) << 8)
                | ((block[3] & 0xFF) << 16)
                | ((block[4] & 0xFF) << 24);
        unlockedCharacters = ((block[5] & 0xFF))
                | ((block[6] & 0xFF) << 8)
                | ((block[7] & 0xFF) << 16)
                | ((block[8] & 0xFF) << 24);
        tableColors[0] = ((block[9] & 0xFF))
                | ((block[10] & 0xFF) << 8)
                | ((block[11] & 0xFF) << 16)
                | ((block[12] & 0xFF) << 24);
        int flag = ((block[13] & 0xFF))
                | ((block[14] & 0xFF) << 8)
                | ((block[15] & 0xFF) << 16)
                | ((block[16] & 0xFF) << 24);
        Options.soundEnabled = flag == 1;
    }

    public static int identity(int value) {
        return value;
    }

    /**
     * Values are 14-bit fixed point, so 16384 is 1.0 and 12288 is 0.75. 2949120 is 180*16384, so
     * speed is 180*power.
     */
    public static void applyStroke(Actor actor, boolean fullPower) {
        int power = fullPower ? 16384 : shotPower;
        int[] off = cueTipOffset;
        normalizeVector(aimDirection);
        setVector(actor.heading, aimDirection);
        // Full power gives 2949120, which is 180.0.
        actor.speed = (int) ((2949120L * (long) power) >> 14);
        // The lift branch runs only when jumpShot is set, the pan offset's squared length is at most
        // 262144 and power is at least 0.75. Otherwise rollVelocity is set from the pan offset.
        if (!jumpShot || vectorLengthSquared(off) > 262144 || power < 12288) {
            // 147456 is 9.0, the largest tip-offset length, so each spin lies in -1..1. Negating
            // off[1] makes a negative y give positive top spin.
            int topSpin = (int) (((long) -off[1] << 28) / 147456L >> 14);
            int sideSpin = (int) (((long) off[0] << 28) / 147456L >> 14);
            setVector(actor.rollVelocity, aimDirection);
            // 2981888 is 182.0, so a top spin of 0.5 gives a roll factor of 91.0 along the aim.
            scaleVector(actor.rollVelocity, (int) ((2981888L * (long) topSpin) >> 14));
            // When a jump was asked for but not granted, the side spin steers rollVelocity
            // sideways instead of setting spin.
            if (jumpShot) {
                // Borrows a scratch vector from the shared pool. Actor.stackSize must come back to its old
                // value before returning.
                int[] tmp = Actor.coordStack[(++Actor.stackSize)];
                setVector(tmp, aimDirection);
                rotateQuarter(tmp);
                scaleVector(tmp, (int) ((2981888L * (long) sideSpin) >> 14));
                subtractVector(actor.rollVelocity, tmp);
                Actor.stackSize -= 1;
            } else {
                // A normal stroke scales the roll by the power and sets spin from side spin times
                // power.
                scaleVector(actor.rollVelocity, power);
                actor.spin = (int) (((long) sideSpin * (long) power) >> 14);
            }
        } else {
            // Example: at power 16384, lift is 1500*4096>>14 = 375 and liftDecay is 125.
            int lift = 1500 * (power - 12288) >> 14;
            actor.lift = lift;
            actor.liftDecay = (lift / 3);
            jumpShotPlayed = true;
        }
    }

    /**
     * Resetting targetIndex to -1 makes the next cycleTarget search again by angle from the new
     * view direction.
     */
    public static void rotateAim(int angle) {
        rotateVector(aimDirection, angle);
        targetIndex = -1;
        aimAtChapterBall();
    }

    public static void aimAtChapterBall() {
        if (chapterBall <= 0) {
            return;
        }
        // chapterBall is used as an index into balls. In chapter 2 the view points at
        // actor 3 instead.
        Actor target = balls[chapterBall];
        applyStroke(cueBall.body, true);
        chapterBallAimed = Actor.measureDistance(Integer.MAX_VALUE, balls[0].body, target) < Integer.MAX_VALUE;
        if (chapterBallAimed) {
            target = chapter == 2 ? balls[3] : target;
            setVectorXY(aimDirection, target.x - cueBall.x, target.y - cueBall.y);
        }
    }

    public static void cycleTarget(int delta) {
        if (targetCount <= 0) {
            return;
        }
        if (targetIndex < 0) {
            int aimAngle = atan2Fixed(aimDirection[1], aimDirection[0]);
            targetIndex = -1;
            for (targetIndex++;; targetIndex++) {
                if (aimAngle <= targetAngles[targetIndex][0]) {
                    break;
                }
                if (targetIndex >= targetCount) {
                    break;
                }
            }
            targetIndex += delta;
            if (delta > 0) {
                targetIndex -= 1;
            }
        } else {
            targetIndex += delta;
        }
        // Adding targetCount before % keeps negative indexes in range. Example: -1 with 4 targets
        // becomes 3.
        targetIndex = ((targetIndex + targetCount) % targetCount);
        Actor target = balls[targetAngles[targetIndex][1]];
        setVectorXY(aimDirection, target.x - cueBall.x, target.y - cueBall.y);
        if (chapterBall > 0) {
            target = balls[(chapter == 2 ? 3 : chapterBall)];
            chapterBallAimed = target.id == targetAngles[targetIndex][1];
        }
    }

    public static void collectTargets() {
        targetCount = 0;
        targetIndex = -1;
        for (int i = 0; i < 16; i++) {
            Actor a = balls[i];
            if (a.hidden || a == cueBall) {
                continue;
            }
            // legalBallMasks holds 4 words per currentSide. Word +1 selects which actor ids count as
            // targets, tested by bit a.id.
            if ((legalBallMasks[(currentSide << 2) + 1] & 1 << a.id) != 0) {
                int angle = atan2Fixed(a.y - cueBall.y, a.x - cueBall.x);
                targetAngles[targetCount][1] = i;
                targetAngles[targetCount][0] = angle;
                targetCount++;
            }
        }
        // selection sort by angle
        for (int i = 0; i < targetCount; i++) {
            int swapWith = i;
            for (int j = i + 1; j < targetCount; j++) {
                if (targetAngles[j][0] < targetAngles[swapWith][0]) {
                    swapWith = j;
                }
            }
            int[] tmp = targetAngles[i];
            targetAngles[i] = targetAngles[swapWith];
            targetAngles[swapWith] = tmp;
        }
    }

    public static void moveCueTip(int dx, int dy) {
        cueTipOffset[0] += dx;
        cueTipOffset[1] += dy;
        int length;
        if ((length = vectorLength(cueTipOffset)) > 147456) {
            scaleVector(cueTipOffset, 147456);
            divideVector(cueTipOffset, length);
        }
        hudLeft.dirty = true;
    }

    public static void resetRound() {
        contactCount = 0;
        cameraZoom = 131072;
        if (!breakPlayed) {
            // Before the break the view points at a fixed spot. After it the current direction is
            // kept, and rotateAim then refocuses it.
            setVectorXY(aimDirection, 737280 - cueBall.x, -720896 - cueBall.y);
        }
        rotateAim(0);
        setVectorXY(cueTipOffset, 0, 0);
        jumpShot = false;
        shotPower = 0;
        powerMeter = 0;
        autoScroll = true;
        byte pottableCount = 0;
        byte onlyPottable = 0;
        // Records the actor index when exactly one live actor is flagged in word +0 of
        // legalBallMasks. The loop stops once a second one is found, and 0 means none or several.
        // Outside modes 0 and 1, or without autoTarget, requiredBall is left as it was.
        if (autoTarget && (gameMode == 0 || gameMode == 1)) {
            for (int i = 1; i < 16 && pottableCount <= 1; i++) {
                boolean pottable;
                if (!balls[i].hidden) {
                    pottable = (legalBallMasks[(currentSide << 2) + 0] & 1 << balls[i].id) != 0;
                } else {
                    pottable = false;
                }
                if (pottable) {
                    pottableCount = (byte) (pottableCount + 1);
                    onlyPottable = (byte) i;
                }
            }
            requiredBall = pottableCount == 1 ? onlyPottable : 0;
        }
    }

    /**
     * Counts as recent until 300 ms after lastPressTime, the same window isKeyDown uses before a held
     * key repeats.
     */
    public static boolean isRecent() {
        return lastPressTime + 300L >= Input.currentTime;
    }

    /**
     * A fresh press always counts, but a held key counts only once more than 300 ms have passed
     * since lastPressTime, which gives a key-repeat delay.
     */
    public static boolean isKeyDown(int keyMask) {
        return (((Input.pressedKeys & keyMask) != 0)
                || (((Input.heldKeys & keyMask) != 0) && (lastPressTime + 300L < Input.currentTime)));
    }

    /**
     * Reads the flag showSoftKeys sets when it puts text on a button and hideSoftKey clears, so true
     * means that button is showing.
     */
    public static boolean isSoftKeyShown(int idx) {
        return softKeyShown[idx];
    }

    /**
     * The label id 4784138 does not put text on a button: it moves softKeyIcon to the left (x 5)
     * or right (x 122) corner instead. -1 hides the matching button.
     */
    public static void showSoftKeys(int rightKeyLabel, int leftKeyLabel) {

        if (leftKeyLabel != -1) {
            if (leftKeyLabel == 4784138) {
                hideSoftKey(0);
                softKeyIcon.setPosition(5, 150);
                softKeyIcon.show();
            } else {
                softKeyIcon.hide();
                MenuScreen.softKeyShown[0] = true;
                MenuScreen.setWidgetText(MenuScreen.softKeys[0], getString(leftKeyLabel));
                softKeys[0].x = 2;
                softKeys[0].y = 148;
                softKeys[0].flags = 0;
                softKeys[0].show();
            }
        } else {
            hideSoftKey(0);
            System.out.println("kSoftTextRight");
        }

        if (rightKeyLabel != -1) {
            if (rightKeyLabel == 4784138) {
                softKeys[1].hide();
                softKeyIcon.setPosition(122, 150);
                softKeyIcon.show();
            } else {
                softKeyIcon.hide();
                MenuScreen.softKeyShown[1] = true;
                MenuScreen.setWidgetText(MenuScreen.softKeys[1], getString(rightKeyLabel));
                softKeys[1].x = 126 - stringWidth(MenuScreen.getString(rightKeyLabel)) - 2;
                softKeys[1].y = 148;
                softKeys[1].flags = 0;
                softKeys[1].show();
            }
        } else {
            hideSoftKey(1);

        }
    }

    public static void hideSoftKey(int idx) {
        if (isSoftKeyShown(idx)) {
            softKeys[idx].hide();
            softKeyShown[idx] = false;
        }
    }

    public static void drawSlotList(Graphics g) {
        int emptyCount = 0;
        for (int i = 0; i < 2; i++) {
            // States 0 and 1 both count here; when both slots are in one of them, noCareerSaved is set.
            if (careerSlots[i][0] == 0 || careerSlots[i][0] == 1) {
                emptyCount++;
            }
        }
        noCareerSaved = emptyCount == 2;

        for (int i = 0; i < 2; i++) {
            drawSlot(g, i);
        }
    }

    private static void drawSlotFrame(Graphics g, int i, boolean deleteColumn, boolean animate) {
        g.setColor(0);
        if (animate) {
            // The low 4 bits of blinkCounter step the red level from 255 down to 15 in steps of 16,
            // then it wraps back to 255.
            g.setColor(scaleColor(16711680, 255 - (blinkCounter & 0xF) * 16));
        }

        int gfxLeft = 3 + (noCareerSaved ? 6 : 0);
        g.setClip(0, 0, 128, 160);
        if (deleteColumn) {
            g.drawRoundRect(gfxLeft + 100, 15 + i * 65, 22, 64, 10, 10);
            g.drawRoundRect(gfxLeft + 100 + 1, 15 + i * 65 + 1, 22 - 2, 64 - 2, 7, 7);
        } else {
            g.drawRoundRect(gfxLeft, 15 + i * 65, 99, 64, 10, 10);
            g.drawRoundRect(gfxLeft + 1, 15 + i * 65 + 1, 97, 64 - 2, 7, 7);
        }
    }

    public static void drawSlot(Graphics g, int i) {

        int top = 15 + i * 65;
        int gfxLeft = 3 + (noCareerSaved ? 6 : 0);
        int level = careerSlots[i][4] >> 1;
        int progress = level * 2 * 100 / 12;
        int opponent = level;
        // Levels from careerSlots[i][1] upward are shifted by one, so the name lookup skips that entry.
        if (level >= careerSlots[i][1]) {
            opponent = level + 1;
        }
        switch (careerSlots[i][0]) {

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
                        + getString(4915200 + opponent), gfxLeft + 6, top + 43,
                        0);
                break;

            case 1:
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 16777215);
                g.setColor(3355545);
                g.setClip(gfxLeft + 4, top + 4, 22, 30);
                g.drawRect(gfxLeft + 4, top + 4, 21, 29);

                return;

            case 0:
                fillRoundBox(g, gfxLeft, top, 100, 65, 0, 16777215);
                drawCentered(g, Strings.format(getString(4718606), i + 1),
                        gfxLeft + 50, top + 32, 0);

                return;

            default:
                break;
        }

        loadPortrait(false, careerSlots[i][1]);
        MenuScreen.drawingPreview = true;
        g.setClip(gfxLeft + 4, top + 4, 22, 30);
        MenuScreen.portraits[careerSlots[i][1]].draw(0, gfxLeft + 4, top + 4 + 30, g);
        MenuScreen.drawingPreview = false;
        g.setColor(3355545);
        g.setClip(gfxLeft + 4, top + 4, 22, 30);
        g.drawRect(gfxLeft + 4, top + 4, 21, 29);

        drawMarkupText(g, playerNames[i][0].toString(), gfxLeft + 28, top + 3, 0);
        drawMarkupText(g, getString(4718610 + careerSlots[i][2]), gfxLeft + 28, top + 17, 0);
        drawMarkupText(g, Strings.format(getString(4784160), careerSlots[i][3]), gfxLeft + 28, top + 30, 0);

        drawMarkupText(g, progress + "%", gfxLeft + 82 - 6, top + 30, 0);
        fillRoundBox(g, gfxLeft + 100, top + 0, 23, 65, 0, 16777215);
        drawMarkupText(g, "删|除|档|案", gfxLeft + 100 + 5, top + 0 + 4 + 1, 0);
    }

    public static void drawNameField(Graphics g, int i) {
        int top = 15 + i * 65;
        int gfxLeft = 3 + (noCareerSaved ? 6 : 0);

        g.setColor(3355545);
        int nameX = gfxLeft + 24 + 4;
        for (int nameCharIdx = 0; nameCharIdx < 5; nameCharIdx++) {
            g.setClip(nameX, top + 14, 7, 1);
            g.fillRect(nameX, top + 14, 6, 1);
            // the character under the cursor blinks
            if (nameCharIdx < playerNames[i][0].length() && !((nameCharIdx == cursorPosition) && ((blinkCounter & 0x7) == 0))) {
                drawCentered(g,
                        new StringBuffer().append("").append(playerNames[i][0].charAt(nameCharIdx)).toString(),
                        nameX + 3, top + 5, 0);

            }
            nameX += 8;
        }

    }

    public static void drawCursor(Graphics g, int i, int nameCharIdx) {
        // Places the cursor at the center of a name cell, matching drawNameField: 3 + 28 + 3 = 34
        // for the first cell when noCareerSaved is false.
        int cursorX = 34 + nameCharIdx * 8;
        int cursorY = 15 + i * 65 + 14 + 2;
        int x = cursorX + (noCareerSaved ? 6 : 0);
        int y = cursorY;
        g.setClip(0, 0, 128, 160);
        // The color switches between grey and red each time blinkCounter changes parity, so the
        // cursor flashes.
        g.setColor(((blinkCounter & 0x1) != 0) ? 3355545 : 16711680);

        g.fillRect(x - 1, y, 2, 1);
        g.fillRect(x, y, 1, 2);

        g.fillRect(x - 1, y - 14, 2, 1);
        g.fillRect(x, y - 15, 1, 2);
    }

    public static void drawHighScores() {

        setRedraw(true);
        int scoreIndex = highScoreScroll * 2;

        for (int i = 1; i >= 0; i--) {
            if (scoreIndex <= 0 && i != 0) {
                scoreIndex++;
            }

            if (scoreIndex > 5) {
                scoreIndex--;
                i++;
            } else {
                graphics.setClip(0, 10 + i * 55 + i * 7, 128, 56);
                drawHighScoreRow(graphics, 0, 10 + i * 55 + i * 7, 55, scoreIndex--);

                if (highlightedRow == scoreIndex + 1) {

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

    private static void drawHighScoreRow(Graphics graphics, int x, int y,
            int height, int idx) {
        int top = y + 10;
        int left = x + 10;
        int contentX = left;
        // Sets the spacing between text lines. With height 55 it is (55 - 4) / 4 + 3 = 15 px, and each
        // of the four lines is drawn that much higher than the one before.
        int lineSpacing = (height - 4) / 4 + 2 + 1;

        // The low 16 bits of highScores[idx][0] pick the icon sprite; the high bits are not used
        // here.
        loadPortrait(false, highScores[idx][0] & 65535);
        Widget widget = portraits[highScores[idx][0] & 65535];
        widget.draw(0, contentX, top + (height - 4), graphics);

        StringBuffer buf = new StringBuffer();
        String str = getString(4653058);
        buf.append(str.trim()).append(" ");
        str = Strings.format(buf.toString(), highScores[idx][2]);

        contentX += 27 + 10;
        int txtY = (top + (height - 4)) - AnimTable.textLineHeight(35, 0);
        drawMarkupText(graphics, str, contentX, txtY, 0);
        txtY -= lineSpacing;
        buf = new StringBuffer();
        str = getString(4653056);
        buf.append(str.trim()).append(" ").append(Strings.format(getString(4784160), highScores[idx][1]));
        drawMarkupText(graphics, buf.toString(), contentX, txtY, 0);
        txtY -= lineSpacing;
        buf = new StringBuffer();
        str = getString(4718602);
        buf.append(str.trim()).append(" ").append(highScoreNames[idx]);
        drawMarkupText(graphics, buf.toString(), contentX, txtY, 0);
        txtY -= lineSpacing;
        buf = new StringBuffer();
        str = getString(4653057);
        buf.append(str.trim()).append(" ").append(getString(4653059 + idx));
        drawMarkupText(graphics, buf.toString(), contentX, txtY, 0);
    }

    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(7902195);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(16775679);
        g.drawRect(x, y, w, h);
    }

    public static void fillFramed(Graphics g, int x, int y, int w, int h, int fillRgb) {
        g.setClip(x, y, w + 1, h);
        g.setColor(16777215);
        g.drawRect(x, y, w, h - 1);
        g.setColor(fillRgb);
        g.fillRect(x, y + 1, w, h - 2);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setClip(x, y, w, h);
        g.setColor(fill);
        g.fillRoundRect(x, y, w - 1, h - 1, 10, 10);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    public static void drawOfferDialog(Graphics g) {

        int top = 48;
        int height = 63;
        // When careerSlots[activeSlot][3] is below cellSpacing, the box grows 2 px upward.
        if (careerSlots[activeSlot][3] < cellSpacing) {
            top -= 2;
            height += 2;
        }

        fillFramed(g, 0, top, 128, height + 10, 0);

        String prompt = getString(4456448);
        int x = 128 >> 1;
        drawLines(g, prompt, x, top + 5, 0);

        int level = careerSlots[activeSlot][4] >> 1;
        // The three cost lines and the arrows appear only when careerSlots[activeSlot][3] reaches the
        // first stagePrices value for this level.
        if (careerSlots[activeSlot][3] >= stagePrices[level][0]) {

            StringBuffer buf = new StringBuffer();
            prompt = getString(4456449);
            buf.append(prompt).append(Strings.format(getString(4784160), stagePrices[level][0]));
            drawLines(g, buf.toString(), x, top + 29, 0);

            buf = new StringBuffer();
            prompt = getString(4456450);
            buf.append(prompt).append(Strings.format(getString(4784160), stagePrices[level][1]));
            drawLines(g, buf.toString(), x, top + 42, 0);

            buf = new StringBuffer();
            prompt = getString(4456451);
            buf.append(prompt).append(Strings.format(getString(4784160), careerSlots[activeSlot][3]));
            drawLines(g, buf.toString(), x, top + 55, 0);

            drawMarkupText(graphics, "^l", 40, 67, 0);
            drawMarkupText(graphics, "^r", 82, 67, 0);
        }
    }

    public static void changeWager(int direction) {
        // the step grows with the current amount
        if (wager < 100) {
            wager += direction * 10;
        } else if (wager < 500) {
            wager += direction * 25;
        } else if (wager < 1000) {
            wager += direction * 50;
        } else {
            wager += direction * 100;
        }
    }

    private static void drawPlacementZone() {
        int top = 10;
        if (gameMode == 1) {
            // In mode 1 with restrictNextPlacement set, a line and a circle are drawn instead of the box.
            if (restrictNextPlacement) {
                graphics.setClip(11 + originX, 114, 68, 36);
                graphics.drawLine(34 + originX, 114, 54 + originX, 114);
                graphics.drawArc(34 + originX, 105, 20, 20, 180, 360);
                return;
            }
        } else if (restrictNextPlacement) {
            top = 113;
        }

        graphics.setClip(11 + originX, top, 68, 149 - top + 1);
        graphics.drawRect(11 + originX, top, 67, 149 - top);
    }

    public static void drawPulsingZone() {
        // fade the drawn color halfway toward the target, then swap targets
        if (pulseTargetColor != pulseColor) {
            int[] target = new int[3];
            int[] source = new int[3];
            target[0] = (pulseTargetColor & 0xff0000) >> 16;
            target[1] = (pulseTargetColor & 0xff00) >> 8;
            target[2] = pulseTargetColor & 0xff;
            source[0] = (pulseColor & 0xff0000) >> 16;
            source[1] = (pulseColor & 0xff00) >> 8;
            source[2] = pulseColor & 0xff;
            for (int i = 0; i < 3; i++) {
                if (source[i] < target[i]) {
                    source[i] += ((target[i] - source[i]) >> 1) + 1;
                } else if (source[i] > target[i]) {
                    source[i] -= ((source[i] - target[i]) >> 1) + 1;
                }
            }
            pulseColor = (source[0] << 16) | (source[1] << 8) | source[2];
        } else {
            pulseTargetColor = pulseTargetColor == placementZoneColor ? placementZoneFlashColor : placementZoneColor;
        }

        graphics.setColor(pulseColor);
        drawPlacementZone();
    }

    private static void drawBaulkLine(Graphics g, int x1, int y1, int x2, int y2, int arcX, int arcY, int color) {
        g.setColor(color);
        g.drawLine(x1 + 1, y1, x2 - 2, y2);
        g.drawArc(arcX, arcY, 20, 20, 180, 360);
    }

    public static void drawTable(Graphics g) {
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

        g.drawImage(tableImage, originX, originY, 20);
    }

    private static void drawTableScreen() {
        markLoaded(20);
        markLoaded(21);
        loadResources(-1);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        Widget.markAllDirty();
        drawTable(graphics);
    }

    private static void drawBackdrop(Graphics graphics) {
        markLoaded(22);
        loadResources(-1);
        graphics.drawImage(getImage(22), 0, 0, 20);
        graphics.setColor(4350852);
        MenuScreen.graphics
                .drawImage(getImage(22), 0, 0,
                20);
        for (int row = 0; row < 160; row += 2) {
            graphics.drawLine(0, row, 128, row);
        }

    }

    public static void setRedraw(boolean redraw) {
        redrawRequested = redraw;
        updateScreen();
    }

    /**
     * Draws nothing while pauseMenuOpen is set. backgroundRepainted is cleared first and set again only on the
     * branches that redraw the whole background.
     */
    static public void updateScreen() {
        if (pauseMenuOpen) {
            return;
        }
        backgroundRepainted = false;
        switch (Game.stateStack[Game.stateDepth]) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:

                if ((mainMenuChoice != Game.SCORES) && (Game.stateStack[Game.stateDepth] == 38)) {
                    if (killCount != 4) {
                        backgroundRepainted = true;
                        redrawRequested = false;
                        graphics.setClip(0, 0, 128, 160);
                        drawBackdrop(graphics);

                        return;
                    }
                }
                if (Game.stateDepth != 0) {
                    if ((Game.stateStack[Game.stateDepth - 1] != 53) || ((mainMenuChoice != Game.CAREER) && (mainMenuChoice != Game.RULES))) {
                        if (!fromMenu && (Game.stateStack[Game.stateDepth - 1] != 53)) {
                            backgroundRepainted = true;
                            redrawRequested = false;
                            drawTableScreen();
                            break;
                        }
                    }
                }
                backgroundRepainted = true;
                redrawRequested = false;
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
                if (redrawRequested) {
                    backgroundRepainted = true;
                    redrawRequested = false;
                    int x, y, width, height;
                    // When repaintClipOnly is set, only clipRect is repainted; otherwise the full 128x160
                    // screen is.
                    if (repaintClipOnly) {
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
                titleParticles = true;
                // falls through
            case 37:
            case 75: {
                redrawRequested = false;
                int x, y, width, height;
                if (repaintClipOnly) {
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
                if (redrawRequested) {
                    backgroundRepainted = true;
                    redrawRequested = false;
                    drawTableScreen();
                }
                if (ballNumbersRequested) {
                    drawBallNumbers(graphics);
                    ballNumbersRequested = false;
                    return;
                }
                break;
        }
    }

    static public void drawSpinPanel(Graphics graphics, int x, int y) {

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
        graphics.fillRect(viewX, viewY, 127, 69);

        Widget.drawCircle(graphics, 0, centerX - 11, centerY - 11, 22);
        graphics.setClip(viewX, viewY, viewW, viewH);
        drawCrosshair(graphics, centerX, centerY);

        int offsetX = cueTipOffset[0] >> 14;
        int offsetY = cueTipOffset[1] >> 14;
        graphics.setColor(31886);
        graphics
                .fillArc(centerX - 2 + offsetX,
                centerY - 2 + offsetY, 5, 5, 0, 360);
        // The animation and the label on the right both follow jumpShot.
        spinMarker.setAnimation(jumpShot ? 1 : 0);
        MenuScreen.drawingPreview = true;
        int spriteIdx = AnimTable.frameIndex(
                spinMarker.painter.animations, spinMarker.animation,
                spinMarker.frame);
        spinMarker.draw(spriteIdx, centerX + offsetX, centerY + offsetY, graphics);

        MenuScreen.drawingPreview = false;
        drawMarkupText(graphics, getString(4784151), 7 + x, 14 + y, 0);
        drawMarkupText(graphics, getString(jumpShot ? 4784153 : 4784152), 75 + x, 14 + y, 0);
        drawCentered(graphics, getString(4784154), 64, 57 + y, 0);
    }

    static private void showAllWidgets() {
        MoveLine node = MenuScreen.lineHead;
        while (node != null) {
            if (!node.disabled) {
                // Widgets with widgetId 0 are set to mode 1 before every update.
                if (node.widget.widgetId == 0) {
                    node.widget.mode = 1;
                }
                node.widget.show();
            }
            node = node.next;
        }
    }

    static public void hideAllWidgets() {
        // Stops every widget in the list, including disabled ones, which showAllWidgets skips.
        MoveLine node = MenuScreen.lineHead;
        while (node != null) {
            node.widget.hide();
            node = node.next;
        }
    }

    /**
     * Takes the first of 50 pooled widgets whose widgetId is -1. When all are in use, it returns
     * widgetPool[50], which every such call shares, so the array needs at least 51 entries.
     */
    public static Widget allocWidget(String text) {
        // -1 marks a free slot, -2 a text widget
        for (int i = 0; i < 50; i++) {
            if (widgetPool[i].widgetId == -1) {
                widgetTexts[i] = text;
                widgetPool[i].widgetId = -2;
                widgetPool[i].animation = i;
                widgetPool[i].flags = 0;
                return widgetPool[i];
            }
        }
        return widgetPool[50];
    }

    public static void setWidgetText(Widget widget, String text) {
        if (widget != null) {
            widgetTexts[widget.animation] = text;
        }
    }

    /**
     * Puts the widget back in the pool (widgetId -1) and drops its text. It does nothing when
     * widgetTexts has not been set.
     */
    public static void freeWidget(Widget widget) {
        if (widget == null || widgetTexts == null) {
            return;
        }
        widget.hide();
        widgetTexts[widget.animation] = null;
        widget.widgetId = -1;
        widget.flags = 0;
        widget.frame = 0;
    }
  
  public static void hideMessageBox() {
    moreAboveMark.hide();
    moreBelowMark.hide();
    freeWidget(messagePanel);
    messageFrame.hide();
  }

  public static void showMessage(String res) {
    String t[] = new String[2];
    
    // t[0] names the current side and t[1] the other. With mainMenuChoice 1, the active player's label
    // takes the place of sideNames[0] in whichever slot it falls.
    if (currentSide == 0) {
      t[0] = (mainMenuChoice == Game.CAREER) ? playerNames[activeSlot][0].toString() : sideNames[currentSide];
      t[1] = sideNames[1 - currentSide];
    } else {
      t[0] = sideNames[currentSide];
      t[1] = (mainMenuChoice == Game.CAREER) ? playerNames[activeSlot][0].toString() : sideNames[1 - currentSide];
    }
    
    messagePanel = allocWidget(res = Strings.wrap(res = Strings.replace(res, namePlaceholders, t), 80));
    messagePanel.wrapWidth = 79;
    messagePanel.offset = 0;
    messagePanel.mode = 2;
    messagePanel.flags = 1;
    messagePanel.visible = true;
    messageLineCount = countFields(res);
    
    messagePanel.show();
    messageFrame.width = 90;
    messageFrame.height = 54;
    messageFrame.enabled = false;
    messageFrame.visible = true;
    
    messageFrame.show();
    // moreBelowMark marks that more than one page of three lines exists. scrollDown hides it on the
    // last page and scrollUp brings it back.
    if (messageLineCount > 3) {
      moreBelowMark.show();
    }
    
    if (shownMessage >= 0) {
      if (messagePlacements[shownMessage] == 0) {
        messagePanel.width = 0;
        messageFrame.enabled = true;
        messageFrame.height = (messageLineCount < 3 ? messageLineCount : 3) * 19 + 4;
      } else {
        messagePanel.width = 1;
      }
    }
  }

  /* pending dialogs are kept in a ring buffer of four entries */
  public static void queueMessage(int kind, int slot) {
    messageTexts[queueHead] = getString(kind);
    messagePlacements[queueHead] = slot;
    if (++queueHead >= 4) {
      queueHead = 0;
    }
  }

  public static int popQueue() {
    // Returns the slot index to read from messageTexts and messagePlacements, or -1 when the queue is empty.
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
  
  private static void clearQueue() {
    queueHead = queueTail;
  }

  public static void scrollDown() {
    if (messagePanel.offset < messageLineCount - 3) {
      // Scrolling moves a whole page of three lines. With 7 lines the offset goes 0, 3, 6;
      // reaching 6 hides moreBelowMark, and the check above then stops further steps.
      messagePanel.offset += 3;
      // moreAboveMark appears on leaving the first page, and scrollUp hides it again at offset 0.
      if (messagePanel.offset == 3) {
        moreAboveMark.show();
      }
      if (messagePanel.offset >= messageLineCount - 3) {
        moreBelowMark.hide();
      }
    }
    layoutMessageBox();
  }

  public static void scrollUp() {
    if (messagePanel.offset > 0) {
      messagePanel.offset -= 3;
      if (messagePanel.offset == 0) {
        moreAboveMark.hide();
      }
      if (messagePanel.offset <= messageLineCount - 3) {
        moreBelowMark.show();
      }
    }
    layoutMessageBox();
  }

  private static void layoutMenuFrame(int n, int res, boolean hasTitle, boolean centered) {
    int height = 8 + n * 13 + 8;
    
    if (hasTitle) {
      height += (countFields(Strings.wrap(getString(res + n - 1), 100)) + 1) * 4;
    }
    menuFrame.x = 0;

    if (menuKind == 3) {
      menuFrame.x = 19;
    } else if (menuKind == 0) {
      height += 13;
      if (questionId == 4521990 || questionId == 4521991 || questionId == Game.ASK_LOST || questionId == Game.ASK_LESSON) {
        height += 13;
      }
    } else if (menuKind == 11) {
      height -= 5;
    }
    
    if (!centered) {
      menuFrame.y = 35;
    } else {
      menuFrame.y = 75 - (height >> 1);
    }
    menuFrame.width = 128;
    menuFrame.height = height;
    menuFrame.enabled = false;
    menuFrame.mode = 2;
    menuFrame.show();
  }

  private static void layoutRowList(int n, int res, boolean hasTitle, boolean withText, int top) {
    int width, widest = 0;
    // The last of the n strings is not measured. With hasTitle it becomes the title moved to the top
    // centre below.
    for (int i = 0; i < n - 1; i++) {
      width = stringWidth(getString(res + i));
      if (width > widest) {
        widest = width;
      }
    }
    // Centres the widest row on x = 64, measured relative to menuFrame.x.
    int x = 64 - menuFrame.x - (widest >> 1);
    int y;
    int contentTop;
    
    // A value of -1 takes the top from menuFrame.y; any other value is used as the top directly.
    // With hasTitle the top is inset 8 px and the first row sits 17 px below it; otherwise the gap is
    // 8 px.
    if (top == -1) {
      if (hasTitle) {
        contentTop = menuFrame.y + 8;
        top = 17;
      } else {
        contentTop = menuFrame.y;
        top = 8;
      }
    } else {
      if (hasTitle) {
        contentTop = top + 8;
        top = 17;
      } else {
        contentTop = top;
        top = 8;
      }
    }
    y = contentTop + top;
    
    for (int i = 0; i < n; i++) {
      if (withText) {
        menuRows[i] = allocWidget(Strings.wrap(getString(res + i), 100));
      } else {
        menuRows[i] = allocWidget(null);
      }
      // Rows sit 13 px apart, matching the per-row height layoutMenuFrame reserves.
      menuRows[i].setup(39, x, y + i * 13, -99, -99, 0, 6, 2, true);
      menuRows[i].show();
    }
    
    if (hasTitle) {
      menuRows[n - 1].x = 64;
      menuRows[n - 1].y = menuFrame.y + 8;
      menuRows[n - 1].flags |= 1;
    }
    
    // menuRowCount records how many panels exist, so closeMenu frees exactly these.
    menuRowCount = n;
    if (res != 4521984) {
      menuCursorSprite.x = menuRows[0].x - 5 - 2;
      menuCursorSprite.y = menuRows[0].y + 1;
      menuCursorSprite.show();
    }
    
    menuCursorSprite.visible = true;
    usesCursor = true;
  }

  private static void buildCarousel(int n, int res, boolean withText) {
    for (int i = 0; i < n; i++) {
      if (withText) {
        menuRows[i] = allocWidget(getString(res + i));
      } else {
        menuRows[i] = allocWidget(null);
      }
      // All rows share one position and only the first is shown. With usesCursor false,
      // moveSelection swaps the shown panel instead of moving a cursor.
      menuRows[i].setup(39, 64, 120, -99, -99, 1, 6, 2, false);
    }

    menuRows[0].show();
    menuRowCount = n;
    usesCursor = false;
  }

  public static void openMenu(int kind) {
    cursorPosition = 0;
    menuKind = kind;
    
    menuFrame.visible = true;

    switch (kind) {
      case 0:
        int panelCount = 1;
        
        switch (questionId) {
          case 4521984:
            layoutMenuFrame(1, 4521984, true, true);
            layoutRowList(1, 4521984, false, false, -1);
            
            Widget panel;
            String text;
            cursorCount = 0;
            
            if (mainMenuChoice == Game.CAREER && gameStartKind != 3 && MenuScreen.matchType != 5) {
              panelCount = 3;
              layoutMenuFrame(3, 4521984, false, true);
              layoutRowList(3, 4521984, false, false, -1);
              
              setWidgetText(menuRows[0], Strings.wrap(getString(4521984), 100));
              panel = menuRows[2];
              text = Integer.toString(careerSlots[activeSlot][5]) + getString(4521985);
            } else {
              panel = menuRows[0];
              text = Strings.wrap(getString(4521984), 100);
            }
            setWidgetText(panel, text);
            menuFrame.height += 15;
            break;
          default:
            layoutMenuFrame(1, questionId, true, true);
            layoutRowList(1, questionId, false, false, -1);
            cursorCount = 0;
            
            setWidgetText(menuRows[0], Strings.wrap(getString(questionId), 100));
        }
       
        for (int i = 0; i < panelCount; i++) {
          menuRows[i].flags = 1;
          menuRows[i].x = 64;
          menuRows[i].visible = true;
        }
        menuFrame.enabled = true;
        break;
      case 1:
        layoutMenuFrame(7, 4390962, true, true);
        layoutRowList(7, 4390962, true, true, -1);
       
        cursorCount = 6;
        pauseMenuClosed = false;
        for (int i = 0; i < 7; i++) {
          menuRows[i].visible = true;
        }
        break;
      case 3:
        layoutMenuFrame(4, 4784128, true, true);
        layoutRowList(8, 4784128, true, false, -1);
       
        cursorCount = 3;
        for (int i = 0; i < 8; i++) {
          if (i < 3) {
            setWidgetText(menuRows[i], getString(4784128 + i));
          }
          menuRows[i].visible = true;
        }

        if (backButton != null && !backButton.enabled) {
          turnMarkerEnabled = false;
        }
        setWidgetText(menuRows[3], getString(Input.soundEnabled ? 4784155 : 4784156));
        setWidgetText(menuRows[4], getString(MenuScreen.turnMarkerEnabled ? 4784155 : 4784156));

        for (int i = 0; i < 3; i++) {
          menuRows[3 + i].x = 96;
          menuRows[3 + i].y = menuRows[i].y;
        }
        
        menuRows[3].wrapWidth = 90;
        menuRows[4].wrapWidth = 90;
        menuRows[3].x = 101;
        menuRows[4].x = 101;
        menuRows[3].flags |= 1;
        menuRows[4].flags |= 1;
        menuRows[5].wrapWidth = 81;
        
        setWidgetText(menuRows[7], getString(4784132));
       
        menuFrame.x = 0;
        menuFrame.dirty = true;
        menuRows[4].enabled = false;
        break;
      case 4:
        layoutMenuFrame(6, 4587520, true, true);
        layoutRowList(6, 4587520, true, true, -1);
      
        cursorCount = 5;
        menuFrame.dirty = true;
        break;
      case 6:
        buildCarousel(9, 4718592, true);
      
        cursorCount = 9;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(getImage(22), 0, 0, 20);
        mainMenuClosed = false;
        break;
      case 7:
        layoutMenuFrame(4, 4718610, true, true);
        layoutRowList(4, 4718610, true, true, -1);
      
        cursorCount = 3;
        break;
      case 8:
        layoutMenuFrame(6, 4718619, true, true);
        layoutRowList(6, 4718619, true, true, -1);
      
        cursorCount = 5;
        break;
      case 9:
        layoutMenuFrame(3, 4718614, true, true);
        layoutRowList(3, 4718614, true, true, -1);
       
        cursorCount = 2;
        break;
      case 11:
        layoutMenuFrame(2, 0, false, true);
        layoutRowList(2, 4718625, false, true, -1);
      
        cursorCount = 2;
        break;
    }
  }
  
  public static void closeMenu() {
    if (menuKind == 1) {
      pauseMenuClosed = true;
    } else if (menuKind == 6) {
      mainMenuClosed = true;
    }
    
    for (int i = 0; i < menuRowCount; i++) {
      menuRows[i].visible = false;
      freeWidget(menuRows[i]);
    }
    
    if (usesCursor) {
      menuFrame.hide();
    }
    if (menuKind != 0) {
      menuCursorSprite.hide();
    }
  }

  public static int moveSelection(boolean two, boolean verticalOnly) {
    int direction = directionPressed(Game.UP, Game.DOWN);
    if (!verticalOnly) {
      // Without verticalOnly, a second pair of keys also moves the selection, and opposite presses cancel
      // out.
      direction += directionPressed(Game.LEFT, Game.RIGHT);
    }

    if (direction != 0) {
      if (usesCursor) {
        if (Game.stateStack[Game.stateDepth] != 37) {
          menuCursorSprite.paint(graphics, 0, 0);
        }
       
        menuRows[cursorPosition].dirty = true;
        cursorPosition = (cursorPosition + direction + cursorCount) % cursorCount;
        menuCursorSprite.x = menuRows[cursorPosition].x - 5 - 2;
        menuCursorSprite.y = menuRows[cursorPosition].y + 1;
        menuCursorSprite.dirty = true;
        menuRows[cursorPosition].dirty = true;
      } else if (!two) {
        menuRows[cursorPosition].hide();
        cursorPosition = (cursorPosition + direction + cursorCount) % cursorCount;
        menuRows[cursorPosition].show();
      } else {
        if (direction < 0) {
          menuRows[(cursorPosition - 2 + cursorCount) % cursorCount].show();
          cursorPosition--;
        } else {
          menuRows[(cursorPosition + 2 + cursorCount) % cursorCount].show();
          cursorPosition++;
        }
        cursorPosition = (cursorPosition + cursorCount) % cursorCount;
      }
    }
    return direction;
  }
  
  private static int directionPressed(int backKeys, int forwardKeys) {
    if (isKeyDown(backKeys)) {
      return -1;
    }
    if (isKeyDown(forwardKeys)) {
      return 1;
    }
    return 0;
  }
  
  private static void saveShotSnapshot() {
    for (int i = 0; i < 16; i++) {
      savedBalls[i].copyFrom(balls[i]);
      savedBallHidden[i] = balls[i].hidden;
      savedBallX[i] = balls[i].x;
      savedBallY[i] = balls[i].y;
    }
    setVector(savedCueTipOffset, cueTipOffset);
    setVector(savedAimDirection, aimDirection);
   
    if (noShotSnapshotSaved) {
      noShotSnapshotSaved = false;
    }
  }
  
  public static void nextSide() {
    // currentSide toggles between 0 and 1, and lastSide keeps the value it held before.
    lastSide = currentSide;
    if (++currentSide > 1) {
      currentSide = 0;
    }
  }
  
  public static void previousSide() {
    lastSide = currentSide;
    if (--currentSide < 0) {
      currentSide = 1;
    }
  }

  public static void handleCollision(Actor actor, Actor hittable) {
    addCollisionEntry(actor, hittable);
    if (actor.body == null) {
      return;
    }
    
    switch (hittable.kind) {
      case 1:
        int moverId = actor.id;
        int otherId = hittable.id;
        
        int bit = cushionTouchMask >> moverId & 1;
        if (bit != 0) {
          cushionTouchMask |= bit << otherId;
        } else {
          bit = cushionTouchMask >> otherId & 1;
          if (bit != 0) {
            cushionTouchMask |= bit << moverId;
          }
        }
        
        // Id 0 never enters objectContactMask. A contact between two other ids marks both ends.
        if (moverId != 0 && otherId != 0) {
          objectContactMask |= (1 << otherId);
          objectContactMask |= (1 << moverId);
        }
        break;
      case 2:
        moverId = actor.id;
        // legalBallMasks keeps four ints per side, and only the first of the side's group is tested
        // here.
        if (gameMode == 2 || (legalBallMasks[(currentSide << 2) + 0] & (1 << moverId)) != 0) { 
          potCount++;
          if (moverId != 0 && (cushionTouchMask & (1 << moverId)) != 0) {
            bankPot = true;
          }
          if (moverId != 0 && (objectContactMask & (1 << moverId)) != 0) {
            combinationPot = true;
          }
        }
        break;
      case 8:
      case 16:
      case 32:
      case 64:
        moverId = actor.id;
        cushionTouchMask |= (1 << moverId);
        break;
    }

    int sound;
    
    switch (hittable.kind) {
      case 1:
        sound = 1;
        break;
      case 2:
        sound = 2;
        break;
      default:
        return;
    }
    
    Input.playContactSound(sound);
  }

  private static void addCollisionEntry(Actor actor, Actor hittable) {
    if (contactCount >= 200) {
      System.err.println("WARNING: Cannot add to collision list: full.");
      return;
    }
    
    /* skip a pair that repeats the last entry */
    if (contactCount > 0 && actor == collisionPairs[contactCount - 1][0] && hittable == collisionPairs[contactCount - 1][1]) {
      return;
    }
  
    collisionPairs[contactCount][0] = actor;
    collisionPairs[contactCount][1] = hittable;
    contactCount++;
  }

  public static void resetCollisionState() {
    cellTotal = 0;
    bankPot = combinationPot = false;
    objectContactMask = 0;
    cushionTouchMask = 0;
    potCount = 0;
  }
  
  public static void resetMatchState() {
    // skipActorReset keeps positions and actors through one reset and is cleared afterwards.
    if (!skipActorReset) {
      hintSide = 1;
      currentSide = 0;
      originX = 0;
      originY = 0;
      for (Actor actor = actorListHead; actor != null; actor = actor.next) {
        actor.reset();
      }
    }
    skipActorReset = false;
    clearQueue();
    groupHintPending[0] = false;
    groupHintPending[1] = false;
    groupsAssigned = false;
    
    consecutiveFouls[0] = 0;
    consecutiveFouls[1] = 0;
    isTouching = false;
    awaitingRetry = false;
    isBlocked = false;
    
    // With gameStartKind at 56, the button, focus and second score and combo values survive the
    // reset.
    if (gameStartKind != 56) {
      buttonUp = false;
      buttonDown = false;
      chapterBallAimed = false;
      chapterBall = 0;
      shotStreak = 0;
    }
  
    for (int i = 0; i < 4; i++) {
      bonusTable[0][i] = 0;
      bonusTable[1][i] = 0;
    }

    portraits[sideCharacters[0]].setFrame(0);
    portraits[sideCharacters[1]].setFrame(0);

    cameraZoom = 128 * 1024;
    setVectorXY(aimDirection, 0, 16 * 1024);
    rotateAim(0);

    showAllWidgets();

    frameOutcome = 0;

    resetCollisionState();

    noShotSnapshotSaved = true;

    ballOnIndicators[0].setPosition(originX - 37 + 2, originY + 134);
    ballOnIndicators[1].setPosition(originX + 114, originY + 134);

    turnMarkers[0].setPosition(29, 27);
    turnMarkers[1].setPosition(92, 27);

    ballOnIndicators[0].width = 0;
    ballOnIndicators[1].width = 0;
    portraits[sideCharacters[0]].visible = true;
    portraits[sideCharacters[1]].visible = true;

    breakPending = false;
    shotPower = 0;
    powerMeter = 0;
    
    setBallsVisible(true, true, true, false);

    unloadUnusedPortraits();
  }

  public static void setupQuickMatch(boolean withHumanPlayer) {
    clearQueue();
    
    matchType = 0;
    gameMode = 0;
    careerGameMode = 0;
    autoTarget = true;
    currentSide = 1;
    
    int opponentId = bitcount(unlockedCharacters) - 1;
    sideControllers[1] = 0;
    selectCharacter(opponentId);
    int unlockedCount = bitcount(unlockedCharacters);
    
    if (withHumanPlayer) {
      currentSide = 0;
      // With unlockedCount 3 and opponentId 2, a draw of 0 gives (2 + 0 + 1) % 3 = 0. unlockedCharacters needs at least
      // one set bit, or the modulo divides by zero.
      int playerId = (opponentId + randomInt(unlockedCount - 1) + 1) % unlockedCount;
      sideControllers[0] = -1;
      selectCharacter(playerId);
    }

    currentSide = 0;
    lastSide = 1;
  
    captionY = 4;
    breakPending = false;
    shotPower = 0;
    powerMeter = 0;
    unloadUnusedPortraits();
  }
 
  public static void setupCareerMatch() {
    if (!skipActorReset) {
      hintSide = 1;
      currentSide = 0;
      
      originX = 0;
      originY = 0;
      
      for (Actor actor = actorListHead; actor != null; actor = actor.next) {
        actor.reset();
      }
    } else {
      skipActorReset = false;
    }
    
    clearQueue();

    int opponentId = careerSlots[activeSlot][4] >> 1;

    if (portraits[sideCharacters[1]] != null) {
      portraits[sideCharacters[1]].hide();
    }
   
    sideCharacters[1] = opponentId;
    // Skips over the item already on side 0 so the two sides never share an item. With sideCharacters[0]
    // = 2, opponentId 1 stays 1 and opponentId 2 becomes 3. unloadUnusedPortraits scans ids 0 to 6, so opponentId should stay
    // at most 5.
    if (opponentId >= sideCharacters[0]) {
      sideCharacters[1]++;
    }
   
    currentSide = 1;
    lastSide = 0;
    selectCharacter(sideCharacters[1]);
    
    matchType = 1;
    gameMode = careerSlots[activeSlot][2];

    consecutiveFouls[0] = 0;
    consecutiveFouls[1] = 0;
    captionY = 60;
    breakPending = false;
    shotPower = 0;
    powerMeter = 0;
    unloadUnusedPortraits();
  }
  
  /* unloads the resources of every item that is not one of the two in play */
  private static void unloadUnusedPortraits() {
    byte[] data = getByteResource(91);
    for (int i = 0; i < 7; i++) {
      if (i == sideCharacters[0] || i == sideCharacters[1]) {
        continue;
      }
      markUnloaded(readInt(kindTable, 9 * (46 + i) + 4));
      markUnloaded(readInt(data, i << 2));

      if (portraits[i].images != null) {
        portraits[i].images[0] = null;
      }
    }
    loadResources(-1);
  }
  
  public static void releaseSprites() {
    hideAllWidgets();
    if (ballOnIndicators != null) {
      if (ballOnIndicators[0] != null) ballOnIndicators[0].hide();
      if (ballOnIndicators[1] != null) ballOnIndicators[1].hide();
    }
    if (bgSprite != null && bgSprite.sprite != null) {
      bgSprite.sprite.hide();
      if (MenuScreen.resultShown) {
        bgSprite.sprite.visible = false;
      }
    }
    if (backButton != null) {
      backButton.hide();
      if (MenuScreen.resultShown) {
        backButton.visible = false;
      }
    }
    
    dismissMessageBox();
    if (nameLabels != null) {
      if (nameLabels[0] != null) nameLabels[0].hide();
      if (nameLabels[1] != null) nameLabels[1].hide();
    }
    if (portraits != null) {
      for (int i = 0; i < portraits.length; i++) {
        if (portraits[i] != null) {
          portraits[i].hide();
        }
      }
    }
    // resultShown is cleared only after it has decided whether the widgets above are also
    // deactivated.
    if (MenuScreen.resultShown) {
      if (MenuScreen.hudLeft != null) {
        MenuScreen.hudLeft.hide();
      }
      MenuScreen.resultShown = false;
    }
    resetBallMotion();
    cameraZoom = 128 * 1024;
    
    isRunning = false;
    shotPower = 0;
    powerMeter = 0;
  }

  private static void drawBallNumbers(Graphics g) {
    // Walks the actors after cueBall and stops at the end of the list or at the first id above
    // 15. Each label is drawn 2 px above its sprite.
    for (Actor next, actor = cueBall; (next = actor.next) != null && next.id <= 15; actor = next) { 
      if (!next.hidden) {
        drawCentered(g, Integer.toString(next.id), next.sprite.x, next.sprite.y - 2, 0);
      }
    }
  }

    private static void drawBox(Graphics graphics, int x, int y, int color) {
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
    public static void runBreakScript() {
        while (true) {
            // The op and the actor index come from the same byte, so the op is read before the
            // index read advances scriptPosition.
            int op = scriptBytes[scriptPosition] & 240;
            int idx = scriptBytes[scriptPosition++] & 15;
            // The actor is looked up before the terminator test, so even the 0xE0 byte's low
            // nibble must be a valid balls index.
            Actor a = balls[idx];
            if (op == 224) break;
            if (op == 0) {
                // move: signed 4-bit dx in the high nibble, dy in the low nibble
                byte move = scriptBytes[scriptPosition++];
                int tx = move >> 4, ty = (move << 28) >> 28;
                // Positions accumulate in ballOffsets as x,y pairs per actor; 16 actors fill
                // the 32 entries that resetBallOffsets restores.
                short px = (ballOffsets[idx << 1] += tx), py = (ballOffsets[(idx << 1) + 1] += ty);
                a.sprite.setPosition(px + originX, py + originY);
                if (a.sprite.height != 0) { a.sprite.setFrame(0); };
            } else if (op == 16) {
                a.sprite.setFrame(a.id > 8 ? (rng.nextInt() & 3) + 2 : 2);
            } else if (op == 32) {
                a.template = templatePool[0];
                a.sprite.height = 1;
                a.active = true; a.sprite.rate = 1; a.ready = true;
                a.sprite.show();
            }
        }
        frameCounter++;
    }

    public static void resetBallOffsets() {
        System.arraycopy(ballStartOffsets, 0, ballOffsets, 0, 32);
    }

    public static void loadBreakScript() {
    	int scriptId;
    	if (gameMode == 2) {
    	    scriptId = 86;
    	    if (randomInt(3) == 2) {
    		scriptId = 87;}
    	    if (shotPower < 0x3CCC) { // 15564
    		scriptId = 89;}
    	    if (shotPower < 0x2666) { // 9830
    		scriptId = 88;}
    	} else {
    	    scriptId = 82;
    	    if (randomInt(3) == 2) {
    		scriptId = 83;}
    	    if (shotPower < 0x3CCC) { // 15564
    		scriptId = 85;}
    	    if (shotPower < 0x2666) { // 9830
    		scriptId = 84;}
    	}
    	if (scriptBytes != null)
    	    scriptBytes = null;
    	byte[] d = getByteResource(scriptId);
    	int off = 0;
    	// shotPower picks the resource above and is then replaced by the first header word.
    	shotPower = readInt(d, off);
    	off += 4;
    	cueTipOffset[0] = readInt(d, off);
    	off += 4;
    	cueTipOffset[1] = readInt(d, off);
    	off += 4;
    	shotFlags = readInt(d, off);
    	off += 4;
    	off += 2;
    	levelWidth = readInt(d, off);
    	off += 4;
    	levelHeight = readInt(d, off);
    	off += 4;
    	frameCounter = 0;
    	jumpShot = false;
    	for (int i = 0; i < 32; i++) {
    	    ballStartOffsets[i] = d[off++];
    	}
    	scriptBytes = new byte[d.length - off];
    	System.arraycopy(d, off, scriptBytes, 0, scriptBytes.length);
        }

    private static void preloadBreakScripts(int scriptSet) {
    	// Set 8 uses resources 82..85 and set 9 uses 86..89, the same sets loadBreakScript chooses
    	// from for the two game modes.
    	if (scriptSet == 8) {
    	    markLoaded(82);
    	    markLoaded(83);
    	    markLoaded(85);
    	    markLoaded(84);
    	}
    	if (scriptSet == 9) {
    	    markLoaded(86);
    	    markLoaded(87);
    	    markLoaded(89);
    	    markLoaded(88);
    	}
    	loadResources(-1);
    }

    public static void unloadBreakScripts(int scriptSet) {
        if (scriptSet == 8) {
            markUnloaded(82);
            markUnloaded(83);
            markUnloaded(85);
            markUnloaded(84);
        }
        if (scriptSet == 9) {
            markUnloaded(86);
            markUnloaded(87);
            markUnloaded(89);
            markUnloaded(88);
        }
        loadResources(-1);
    }

    public static void showBallSprites(Actor ball) {
        for (; ball != null && ball.id <= 15; ball = ball.next)
            if (!ball.active)
                ball.sprite.show();
    }

    public static void hideBallSprites(Actor ball) {
        for (; ball != null && ball.id <= 15; ball = ball.next)
            if (!ball.active)
                ball.sprite.hide();
    }

    private static void loadGroupBallImages() {
    	for (Actor a = MenuScreen.cueBall; a.next != null && a.next.id <= 15; a = a.next) {
    	    if (a.next.id == 8) {
    	    } else if (a.next.id >= 1 && a.next.id < 8) {
    		a.next.sprite.images[0] = getImage(26);
    	    } else {
    		a.next.sprite.images[0] = getImage(28);
    	    }
    	}
    	legalBallMasks[1] = 65278;
    	legalBallMasks[5] = 65278;
    	legalBallMasks[0] = 65278;
    	legalBallMasks[4] = 65278;
    	tableOpen = true;
        }

    private static void loadBallImages() {
    	int row = 1;
    	for (Actor a = MenuScreen.cueBall, a2 = a.next; a2 != null && a2.id <= 15; a = a2, a2 = a.next) {
    	    // row starts at 1, so the first actor after cueBall takes kindTable row 1
    	    // rather than row 0.
    	    a2.sprite.images[0] = getImage(readInt(kindTable, 9 * row + 4));
    	    row++;
    	}
    	legalBallMasks[1] = 65278;
    	legalBallMasks[5] = 65278;
    	legalBallMasks[0] = 65278;
    	legalBallMasks[4] = 65278;
    	tableOpen = true;
        }

    public static void runReferee() {
    	Game.depth = 0;
    	Game.stack[Game.depth] = 0;
    	Game.visit(Game.stack[Game.depth], 0);
    	// Each pass takes the next collision pair while contactReadIndex is below contactCount; once
    	// they run out, the menu fields are cleared to -1, null and 0.
    	while (Game.stack[Game.depth] != -1) {
    	    Game.visit(Game.stack[Game.depth], 1);
    	    if (contactReadIndex < contactCount) {
    		contactKind = collisionPairs[contactReadIndex][1].kind;
    		contactMoverId = collisionPairs[contactReadIndex][0].id;
    		contactOtherId = collisionPairs[contactReadIndex][1].id;
    		currentContact = collisionPairs[contactReadIndex++];
    	    } else {
    		contactMoverId = contactOtherId = -1;
    		currentContact = null;
    		contactKind = 0;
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

    public static void layoutHud() {
    	portraits[sideCharacters[0]].setPosition(originX + 2 - 37, originY + 132 - 13);
    	portraits[sideCharacters[1]].setPosition(originX + 103, originY + 132 - 13);
    	loadPortrait(false, sideCharacters[0]);
    	loadPortrait(true, sideCharacters[1]);
    	turnMarkers[0].setPosition(29, 27);
    	turnMarkers[1].setPosition(92, 27);
    	ballOnIndicators[0].setPosition(originX - 37 + 2, originY + 134);
    	ballOnIndicators[1].setPosition(originX + 114, originY + 134);
    	nameLabels[0].setPosition(originX + 5 - 37, originY + 135 - 13);
    	nameLabels[1].setPosition(originX + 95, originY + 135 - 13);
    	bgSprite.update();
        }

    public static void updateHud() {
    	portraits[sideCharacters[0]].hide();
    	portraits[sideCharacters[1]].hide();
    	if (Game.stateStack[Game.stateDepth] == 17) {
    	    turnMarkers[currentSide].hide();
    	}
    	// The arrows are disabled only when an end is requested and tableOpen is clear.
    	if (!tableOpen && groupsAssigned) {
    	    ballOnIndicators[0].enabled = false;
    	    ballOnIndicators[1].enabled = false;
    	    ballOnIndicators[0].hide();
    	    ballOnIndicators[1].hide();
    	} else {
    	    ballOnIndicators[0].show();
    	    ballOnIndicators[1].show();
    	}
    	nameLabels[0].hide();
    	nameLabels[1].hide();
    	layoutHud();
        }

    public static void resetHud() {
    	portraits[sideCharacters[0]].show();
    	portraits[sideCharacters[1]].show();
    	// The arrow and help arrays may be null here; portraits and sideCharacters must not be.
    	if (turnMarkers != null) {
    	    turnMarkers[0].show();
    	    turnMarkers[1].show();
    	}
    	if (ballOnIndicators != null) {
    	    ballOnIndicators[0].show();
    	    ballOnIndicators[1].show();
    	}
    	if (nameLabels != null) {
    	    nameLabels[0].show();
    	    nameLabels[1].show();
    	}
        }

    public static void layoutMessageBox() {
    	if (shownMessage >= 0) {
    	    switch (messagePlacements[shownMessage]) {
    	    case 0:
    		// Case 0 centres the bar on y = 80 in absolute coordinates; the other cases are
    		// relative to originX and originY. The bar is placed first because the panels read
    		// messageFrame.top.
    		messageFrame.setPosition(19, 80 - (messageFrame.height >> 1));
    		messagePanel.setPosition(64, messageFrame.y + 6);
    		moreAboveMark.setPosition(64, messageFrame.y + 1);
    		MenuScreen.moreBelowMark.setPosition(64, messageFrame.y + messageFrame.height - 1);
    		break;
    	    case 1:
    		messageFrame.setPosition(14 + originX, 60 + originY);
    		messagePanel.setPosition(59 + originX, messageFrame.y + 3);
    		moreAboveMark.setPosition(59 + originX, messageFrame.y + 1);
    		MenuScreen.moreBelowMark.setPosition(59 + originX, messageFrame.y + 54 - 1);
    		break;
    	    case 2:
    		messageFrame.setPosition(-8 + originX, 74 + originY);
    		messagePanel.setPosition(37 + originX, messageFrame.y + 3);
    		moreAboveMark.setPosition(37 + originX, messageFrame.y + 1);
    		MenuScreen.moreBelowMark.setPosition(37 + originX, messageFrame.y + 54 - 1);
    		break;
    	    }
    	}
        }

    public static void selectCharacter(int characterId) {
    	sideCharacters[currentSide] = characterId;
    	// A side whose controller is -1 reuses side 0's colour; otherwise the colour is characterId +
    	// 1.
    	tableColors[currentSide] = sideControllers[currentSide] == -1 ? tableColors[0] : characterId + 1;
    	Widget.selectColorScheme(tableColors[currentSide]);
    	sideNames[currentSide] = getString(0x4b0000 + characterId);
    	// On mainMenuChoice 1, slot 0 shows the player's label, yet sideNames is still updated.
    	if (mainMenuChoice == Game.CAREER && currentSide == 0) {
    	    setWidgetText(nameLabels[currentSide], playerNames[activeSlot][0].toString());
    	} else {
    	    setWidgetText(nameLabels[currentSide], sideNames[currentSide]);
    	}
        }
    public static boolean isCharacterSelectable(int id) {
    	if (currentSide == 0) {
    	    return isCharacterUnlocked(id);
    	}
		else if (isCharacterUnlocked(id) && id != sideCharacters[0])
    	    return true;
    	return false;
        }

    private static boolean isCharacterUnlocked(int characterId) { return (unlockedCharacters & (1 << characterId)) != 0; }

    public static void setDeadline(long ms) { deadline = Input.currentTime + ms; }

    /**
     * The test is strict, and a cleared deadline of 0 reads as passed once Input.currentTime is positive.
     */
    public static boolean isDeadlinePassed() { if (deadline < Input.currentTime) return true; return false; }

    public static void clearDeadline() { deadline = 0; }

    /** Counts the {@code -1} section dividers in a table of 4-byte words. */
    private static int countSections(byte[] data) {
        int count = 0;
        for (int i = 0; i < data.length - 1; i += 4) {
            if (readInt(data, i) == -1) count++;
        }
        return count;
    }

    /** Items for section {@code n}. Same divider scan as {@link #countSections}. */
    private static int countSectionItems(byte[] data, int n) {
        int sectionsSeen = 0, items = 0;
        for (int i = 0; i < data.length - 1 && sectionsSeen <= n; i += 4) {
            if (readInt(data, i) == -1) { if (++sectionsSeen > n) ; else { items = 0; } }
            else items++;
        }
        return items;
    }

    /** Byte offset of the start of section {@code n}'s items. */
    private static int sectionOffset(byte[] data, int n) {
        int sectionsSeen = 0, items = 0, here = 0, found = 0;
        for (int i = 0; i < data.length - 1 && sectionsSeen <= n; i += 4) {
            if (readInt(data, i) == -1) { if (++sectionsSeen > n) { found = 1; } else { items = 0; } }
            else if (found == 0) { items++; here++; }
        }
        return (here - items + n) * 4;
    }

    private static byte[] loadKindTableLayer(int layer, int kindTableId, int idListId, boolean release) {
        byte[] kinds = null, ids = null;
        markLoaded(kindTableId);
        markLoaded(idListId);
        loadResources(-1);
        kinds = getByteResource(kindTableId);
        ids = getByteResource(idListId);
        // Built once per layer: the first pass sizes each section from the non -1 ids in its kind
        // rows, the second fills them in the same +4 then +0 order. Sections with no ids stay
        // null.
        if (loadLists[layer] == null && loadLists[layer] == null) {
            loadLists[layer] = new int[countSections(ids)][];
            for (int i = 0; i < loadLists[layer].length; i++) {
                int items = 0, start = sectionOffset(ids, i), itemsOfSection = countSectionItems(ids, i);
                for (int j = start; j < start + itemsOfSection * 4; j += 4) {
                    int id = readInt(ids, j), off = id * 9;
                    int kindA = readInt(kinds, off + 4), kindB = readInt(kinds, off + 0);
                    if (kindA != -1) items++;
                    if (kindB != -1) items++;
                }
                if (loadLists[layer][i] == null && items > 0) loadLists[layer][i] = new int[items];
            }
            for (int i = 0; i < loadLists[layer].length; i++) {
                int items = 0, start = sectionOffset(ids, i), itemsOfSection = countSectionItems(ids, i);
                for (int j = start; j < start + itemsOfSection * 4; j += 4) {
                    int id = readInt(ids, j), off = id * 9;
                    int kindA = readInt(kinds, off + 4), kindB = readInt(kinds, off + 0);
                    if (kindA != -1) loadLists[layer][i][items++] = kindA;
                    if (kindB != -1) loadLists[layer][i][items++] = kindB;
                }
            }
        }
        if (maxSectionCount < loadLists[layer].length) maxSectionCount = loadLists[layer].length;
        // With release set the kind table is released and null is returned; otherwise the caller
        // keeps the table, as initLoadLists does with kindTable.
        if (release) { markUnloaded(kindTableId); loadResources(-1); kinds = null; }
        return kinds;
    }

    private static byte[] loadLayer(int layer, int listId, boolean release) {
        byte[] ids = null;
        markLoaded(listId);
        loadResources(-1);
        ids = getByteResource(listId);
        if (loadLists[layer] == null) {
            if (loadLists[layer] == null) {
                loadLists[layer] = new int[countSections(ids)][];
                for (int i = 0; i < loadLists[layer].length; i++)
                    if (countSectionItems(ids, i) != 0) loadLists[layer][i] = new int[countSectionItems(ids, i)];
            }
            int items = 0, section = 0;
            for (int i = 0; i < ids.length - 1; i += 4) {
                if (readInt(ids, i) == -1) { section++; items = 0; }
                else { loadLists[layer][section][items] = readInt(ids, i); items++; }
            }
            if (maxSectionCount < loadLists[layer].length) maxSectionCount = loadLists[layer].length;
        }
        if (release) { markUnloaded(listId); loadResources(-1); ids = null; }
        return ids;
    }

    private static int countStreamUnits(int sectionIndex) {
        if (loadLists == null) return 0;
        int items = 0, section = sectionIndex;
        for (int i = 3; i < loadLists.length; i++) {
            if (loadLists[i] == null) continue;
            if (section < loadLists[i].length) {
                if (loadLists[i][section] == null) continue;
                // Each layer from 3 up adds its section length minus one; layer 3 also loads each
                // listed resource and adds its readRecordCount value.
                items += loadLists[i][section].length - 1;
                if (i == 3) {
                    for (int j = 0; j < loadLists[i][section].length; j++) {
                        markLoaded(loadLists[i][section][j]);
                        loadResources(-1);
                        items += readRecordCount(loadLists[i][section][j]);
                    }
                }
            }
        }
        return items;
    }

    private static void computeLoadCost(int section) {
    	loadBase = streamedSteps = loadTotal = spare = streamStep = streamStepCount = 0;
        if (!isSectionLoaded(costSection)) {
            loadTotal = countStreamUnits(section);
        }
        for (int i = 0; i < 3; i++) {
            if (hasLayerItem(i, section, 0)) {
                for (int j = 0; j < loadLists[i][section].length; j++) {
                    markLoaded(loadLists[i][section][j]);
                }
            }
        }
        if (!isSectionLoaded(costSection)) {
            loadTotal += getPendingCount();
         }
    }

    private static void streamSpawnStep(int layer, int section, int itemIndex) {
        if (!hasLayerItem(layer, section, itemIndex)) {
        	return;
        }
        // A new entry starts when streamStep is 0: its id and step count are latched, and maxShield
        // drops on every step but the last.
        if (streamStep == 0) {
            streamResource = loadLists[layer][section][itemIndex];
            streamStepCount = readRecordCount(streamResource);
        }
        spawnEntry(streamResource, streamStep);
        if (++streamStep < streamStepCount) {
        	maxShield--;
        }
        else {
        	// When an entry finishes, its step count is added to streamedSteps and the next call
        	// starts a fresh entry.
        	streamedSteps += streamStep;
        	streamStep = 0;
        }
    }

    private static void requestLayerItem(int layer, int section, int itemIndex) {
    	if (!hasLayerItem(layer, section, itemIndex)) {
    	    return;
    	}
    	markLoaded(loadLists[layer][section][itemIndex]);
    	// loadTotal must be at least 4 whenever itemIndex is non-zero, since loadTotal / 4 is the divisor;
    	// pending marks are applied every loadTotal / 4 items.
    	if (itemIndex != 0 && itemIndex % (loadTotal / 4) == 0) {
    	loadResources(-1);
    	}
        }

    private static void initLoadLists() {
    	if (loadLists == null) {
    	    loadLists = new int[5][][];
    	    kindTable = loadKindTableLayer(1, 11, 96, false);
    	    loadLayer(0, 97, true);
    	    loadLayer(2, 99, true);
    	    loadLayer(3, 98, true);
    	    loadLayer(4, 96, true);
    	
    	sectionLoaded = new boolean[maxSectionCount];
    	}
        }

    private static void loadKind(int id) {
    	int rowOffset = id * 9;
    	int idA = readInt(kindTable, rowOffset + 4), idB = readInt(kindTable, rowOffset + 0);
    	if (idA != -1) markLoaded(idA);
    	if (idB != -1) markLoaded(idB);
    	loadResources(-1);
    	initKindWidget(id);
        }

    public static void unloadKind(int id) {
    	int rowOffset = id * 9;
    	int idA = readInt(kindTable, rowOffset + 4), idB = readInt(kindTable, rowOffset + 0);
    	if (idA != -1) markUnloaded(idA);
    	if (idB != -1) markUnloaded(idB);
    	loadResources(-1);
        }

    private static boolean hasLayerItem(int layer, int section, int itemIndex) {
        if (loadLists != null && layer < loadLists.length)
            if (loadLists[layer] != null && section < loadLists[layer].length)
                if (loadLists[layer][section] != null && itemIndex < loadLists[layer][section].length)
                    return true;
                else
                    return false;
            else
                return false;
        else
            return false;
    }

    public static boolean isSectionLoaded(int section) {
        return sectionLoaded == null || section >= sectionLoaded.length || sectionLoaded[section];
    }

    public static void buildTableImage(int color) {
    	// A built logo needs neither resource, so nothing is marked for it.
    	if (tableImage != null) return;
    	markLoaded(19);
    	markLoaded(52);
    	loadResources(-1);
    	byte[] d = getByteResource(19);
    	tableImage = Image.createImage(90, 160);
    	Graphics g = tableImage.getGraphics();
    	g.setColor(13191168);
    	g.fillRect(0, 0, 4, 4);
    	g.drawImage(Image.createImage(d, 0, d.length), 0, 0, 20);
    	g.setColor(10166528);
    	g.fillRect(0, 160 - 4, 4, 4);
    	flipPng(d, 2);
    	g.drawImage(Image.createImage(d, 0, d.length), 0, 80, 20);
    	g.setColor(3539840);
    	g.fillRect(90 - 4, 160 - 4, 4, 4);
    	flipPng(d, 1);
    	g.drawImage(Image.createImage(d, 0, d.length), 44, 80, 20);
    	g.setColor(8932246);
    	g.fillRect(90 - 4, 0, 4, 4);
    	flipPng(d, 2);
    	g.drawImage(Image.createImage(d, 0, d.length), 44, 0, 20);
    	g.drawImage(getImage(52), 21, 80 + originY - 54, 20);
    	g.setClip(11, 114, 68, 36);
    	drawBaulkLine(g, 11, 114, 79, 114, 34, 105, 12381900);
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
    public static void drawBonusDialog(Graphics graphics, int slot) {
        int labelWidth = measureMaxWidth();
        int labelX = 64 - ((labelWidth + 4 + 15) >> 1);
        int valueX = labelX + labelWidth + 4;
        int y = 20;
        int amount = 0;
        drawCentered(graphics, getString(4587522), 64, 7, 0);
        for (int row = 0; row < 4; row++) {
            String string = new StringBuffer().append(getString(4390933 + row)).append(" x").append(bonusTable[0][row]).toString();
            drawMarkupText(graphics, string, labelX, y, 0);
            String string_22_ = new StringBuffer().append(": ").append(Strings.format(getString(4784160), bonusTable[1][row])).toString();
            drawMarkupText(graphics, string_22_, valueX, y, 0);
            amount += bonusTable[1][row];
            y += 13;
        }
        int totalWidth = stringWidth(Strings.format(new StringBuffer().append(": ").append(getString(4784160)).toString(), careerSlots[slot][3]));
        // The footer labels are centred on the width of the largest figure, the final total. Their
        // values still use the column from valueX, so both blocks line up.
        int totalsLabelX = 64 - ((measureMaxLabelWidth() + 4 + totalWidth) >> 1);
        y += 16;
        y -= 17;
        drawCentered(graphics, getString(4390923), 64, y, 0);
        String label = getString(4390924);
        y += 13;
        drawMarkupText(graphics, label, totalsLabelX, y, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), footerRowCount)).toString(), valueX, y, 0);
        label = getString(4390925);
        y += 13;
        drawMarkupText(graphics, label, totalsLabelX, y, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), wager)).toString(), valueX, y, 0);
        label = getString(4390937);
        y += 13;
        drawMarkupText(graphics, label, totalsLabelX, y, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), amount)).toString(), valueX, y, 0);
        // amount held the bonus sum printed above; from here it holds the figure from stagePrices
        // for this state.
        amount = stagePrices[careerSlots[slot][4] >> 1][2];
        label = getString(4390926);
        y += 13;
        drawMarkupText(graphics, label, totalsLabelX, y, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), amount)).toString(), valueX, y, 0);
        y += 13;
        drawMarkupText(graphics, getString(4390930), totalsLabelX, y, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), careerSlots[slot][3])).toString(), valueX, y, 0);
    }

    public static void drawBonusHint(Graphics graphics) {
        if (careerSlots[activeSlot][4] == 11) {
            String string = Strings.format(getString(4390927), 5000);
            drawLines(graphics, Strings.wrap(string, 90), 64, 54, 0);
        }
    }

    /** Records the given item as unlocked; returns whether anything new was unlocked. */
    public static boolean unlockRewards(int careerStage, boolean skipPlayerCharacter) {
        unlockFlags = 0;
        // With skipPlayerCharacter set, indices from sideCharacters[0] upward shift up by one, so that entry is
        // skipped. For example, sideCharacters[0] = 2 and i = 2 gives 3, which sets bit 4 of unlockedColors.
        int opponent = careerStage < sideCharacters[0] ? careerStage : careerStage + 1;
        if (!skipPlayerCharacter) {
            opponent = careerStage;
        }
        int characterIndex = opponent;
        // The index just below sideCharacters[0] is bumped for unlockedCharacters only; the check below keeps
        // unlockedCharacters to bits 1 through 6.
        if (opponent == sideCharacters[0] - 1) {
            characterIndex++;
        }
        int previousMask = unlockedColors;
        unlockedColors |= 1 << opponent + 1;
        // Only a bit that was not already set counts as new, so repeating an unlock returns false
        // and leaves unlockFlags at 0.
        if (unlockedColors != previousMask) {
            Widget.selectColorScheme(opponent + 1);
            unlockFlags |= 1;
            tableColors[0] = opponent + 1;
        }
        previousMask = unlockedCharacters;
        if (characterIndex < 6) {
            unlockedCharacters |= 1 << characterIndex + 1;
        }
        if (unlockedCharacters != previousMask) {
            unlockFlags |= 4;
        }
        if (unlockFlags != 0) {
            return true;
        }
        return false;
    }

    public static void drawUnlockLines(Graphics graphics, int x, int top) {
        int y = 4;
        y += top;
        drawCentered(graphics, getString(4390939), x + 57, y, 0);
        y += 19;
        if ((unlockFlags & 0x1) != 0) {
            // Lines appear only for the flags unlockRewards set, each taking 15 px, so the final
            // text moves up when fewer apply.
            int newColor = 1 + sideCharacters[1];
            String label = getString(4390940);
            int labelWidth = stringWidth(label);
            drawMarkupText(graphics, label, x, y, 0);
            drawBox(graphics, x + labelWidth + 2, y, Widget.colorSchemes[newColor][3]);
            y += 15;
        }
        if ((unlockFlags & 0x4) != 0) {
            int newCharacter = highestBit(unlockedCharacters);
            String label = getString(4390942);
            int labelWidth = stringWidth(label);
            drawMarkupText(graphics, label, x, y, 0);
            drawMarkupText(graphics, getString(4915200 + newCharacter), x + labelWidth + 2, y, 0);
            y += 15;
        }
        y += 15;
        drawMarkupText(graphics, Strings.wrap(getString(4390943), 118), x, y, 0);
    }

    public static void layoutYesNoPrompt() {
        int rowSpacing = AnimTable.textLineHeight(35, 0);
        menuRows[0] = allocWidget(getString(4784157));
        menuRows[0].widgetId = 39;
        menuRows[0].x = 64;
        menuRows[0].y = 80 - (rowSpacing >> 1);
        menuRows[1] = allocWidget(getString(4784135));
        menuRows[1].widgetId = 39;
        menuRows[1].x = 64;
        menuRows[1].y = 80 + (rowSpacing << 1);
        menuRows[2] = allocWidget(getString(4784136));
        menuRows[2].widgetId = 39;
        menuRows[2].x = 64;
        menuRows[2].y = 80 + (rowSpacing << 2);
        for (int row = 0; row < 3; row++) {
            menuRows[row].flags = 1;
            menuRows[row].mode = 2;
            menuRows[row].paintLayer = 6;
            menuRows[row].dirty = true;
            menuRows[row].show();
        }
        int labelWidth = stringWidth(widgetTexts[menuRows[1].animation]);
        menuCursorSprite.x = menuRows[1].x - (labelWidth >> 1) - 5 - 2;
        menuCursorSprite.y = menuRows[1].y + 1;
        menuCursorSprite.show();
        menuCursorSprite.dirty = true;
    }

    public static void updatePanels() {
        hideAllWidgets();
        resetHud();
        if (ballInHandMarker != null) {
            Actor target;
            if (ballInHandMarker.sprite.isShown()) {
                target = ballInHandMarker;
            } else {
                backButton.hide();
                target = bgSprite;
            }
            target.sprite.hide();
        }
    }

    public static void updateHints() {
        showAllWidgets();
        updateHud();
        if (autoScroll) {
            ballInHandMarker.sprite.show();
            backButton.hide();
            bgSprite.sprite.hide();
        } else {
            // When the hint side is played at the keys, the back button switches to label 0 and both it
            // and the background are shown.
            if (sideControllers[hintSide] == -1) {
                backButton.animation = 0;
                backButton.show();
                backButton.dirty = true;
                bgSprite.sprite.show();
                bgSprite.sprite.dirty = true;
            }
            // The cue ball redraws exactly when the back button does.
            cueBall.sprite.dirty = backButton.dirty;
        }
    }

    /**
     * Moves the cue ball in hand with the direction keys and keeps it within its bounds;
     * in game mode 1 a move that leaves the allowed radius is undone.
     */
    public static boolean moveCueBallInHand() {
        boolean moved = false;
        int oldX = cueBall.x;
        int oldY = cueBall.y;
        if (isKeyDown(Game.RIGHT)) {
            moved = true;
            cueBall.move(placementStep, 0);
            if (placementRestricted && gameMode == 1) {
                Actor.coordStack[++Actor.stackSize][0] = cueBall.x - 737280;
                Actor.coordStack[Actor.stackSize][1] = cueBall.y + 1867776;
                if (vectorLength(Actor.coordStack[Actor.stackSize]) > 163840) {
                    cueBall.x = oldX;
                    cueBall.y = oldY;
                }
                Actor.stackSize--;
            } else if (cueBall.x > 1253376) {
                cueBall.x = 1253376;
            }
        } else if (isKeyDown(Game.LEFT)) {
            moved = true;
            cueBall.move(-placementStep, 0);
            if (placementRestricted && gameMode == 1) {
                Actor.coordStack[++Actor.stackSize][0] = cueBall.x - 737280;
                Actor.coordStack[Actor.stackSize][1] = cueBall.y + 1867776;
                if (vectorLength(Actor.coordStack[Actor.stackSize]) > 163840) {
                    cueBall.x = oldX;
                    cueBall.y = oldY;
                }
                Actor.stackSize--;
            } else if (cueBall.x < 221184) {
                cueBall.x = 221184;
            }
        } else if (isKeyDown(Game.UP)) {
            moved = true;
            cueBall.move(0, placementStep);
            if (placementRestricted) {
                // This limit is applied whenever placementRestricted is set, in every game mode, unlike the
                // radius check on the other keys.
                if (cueBall.y > -1884160) {
                    cueBall.y = -1884160;
                }
            } else if (cueBall.y > -204800) {
                cueBall.y = -204800;
            }
        } else if (isKeyDown(Game.DOWN)) {
            moved = true;
            cueBall.move(0, -placementStep);
            if (placementRestricted && gameMode == 1) {
                if (gameMode == 1) {
                    Actor.coordStack[++Actor.stackSize][0] = cueBall.x - 737280;
                    Actor.coordStack[Actor.stackSize][1] = cueBall.y + 1867776;
                    if (vectorLength(Actor.coordStack[Actor.stackSize]) > 163840) {
                        cueBall.x = oldX;
                        cueBall.y = oldY;
                    }
                    Actor.stackSize--;
                }
            } else if (cueBall.y < -2400256) {
                cueBall.y = -2400256;
            }
        }
        return moved;
    }

    public static void handleMenuInput(int side) {
        switch (cursorPosition) {
            case 0: {
                Input.soundEnabled = !Input.soundEnabled;
                Options.soundEnabled = !Options.soundEnabled;
                if (!Input.soundEnabled) {
                    Input.reset();
                } else {
                    Input.playMusic(3);
                }
                setWidgetText(menuRows[3], getString(Input.soundEnabled ? 4784155 : 4784156));
                setRedraw(true);
                break;
            }
            case 1: {
                turnMarkerEnabled = !turnMarkerEnabled;
                if (backButton != null) {
                    backButton.enabled = turnMarkerEnabled;
                }
                setWidgetText(menuRows[4], getString(turnMarkerEnabled ? 4784155 : 4784156));
                setRedraw(true);
                break;
            }
            case 2: {
                if ((Input.pressedKeys & (Game.OK | Game.RIGHT)) != 0) {
                    tableColorChoice++;
                    if (tableColorChoice >= 8) {
                        tableColorChoice = 0;
                    }
                    // tableColorChoice still steps through locked entries, but tableColors[i] only takes
                    // entries whose unlockedColors bit is set and otherwise keeps the last unlocked one.
                    if ((unlockedColors & (1 << tableColorChoice)) != 0) {
                        tableColors[side] = tableColorChoice;
                    }
                } else if ((Input.pressedKeys & Game.LEFT) != 0) {
                    tableColorChoice--;
                    if (tableColorChoice < 0) {
                        tableColorChoice = 7;
                    }
                    if ((unlockedColors & (1 << tableColorChoice)) != 0) {
                        tableColors[side] = tableColorChoice;
                    }
                }
                setRedraw(true);
                Widget.selectColorScheme(tableColors[side]);
                bgSprite.update();
                bgSprite.sprite.dirty = true;
                break;
            }
            default:
                break;
        }
    }

    public static void assignGroups(int lowGroupSide, int highGroupSide) {
        tableOpen = false;
        groupsAssigned = true;
        groupHintPending[0] = true;
        groupHintPending[1] = true;
        // legalBallMasks keeps four ints per slot. 254 covers bits 1 to 7 and 65024 covers bits 9 to
        // 15, so the two slots get masks with no bits in common.
        legalBallMasks[(lowGroupSide << 2) + 0] = 254;
        legalBallMasks[(highGroupSide << 2) + 0] = 65024;
        legalBallMasks[(lowGroupSide << 2) + 1] = 254;
        legalBallMasks[(highGroupSide << 2) + 1] = 65024;
        ballOnIndicators[lowGroupSide].frame = 3;
        ballOnIndicators[highGroupSide].frame = 11;
        if (gameMode == 1) {
            ballOnIndicators[lowGroupSide].frame = 1;
            ballOnIndicators[highGroupSide].frame = 3;
        }
        ballOnIndicators[0].enabled = false;
        ballOnIndicators[1].enabled = false;
        ballOnIndicators[0].show();
        ballOnIndicators[1].show();
    }

    public static void initPanels() {
        // Creates all 50 HUD panels up front, each marked with widgetId -1, and widgetPool[50],
        // the overflow widget that allocWidget hands out when all 50 are in use.
        for (int i = 0; i < 51; i++) {
            widgetPool[i] = new Widget();
            widgetPool[i].widgetId = -1;
        }
        if (nameLabels == null) {
            nameLabels = new Widget[2];
        }
        for (int i = 0; i < 2; i++) {
            nameLabels[i] = allocWidget("");
            nameLabels[i].setup(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int i = 0; i < 2; i++) {
            softKeys[i] = allocWidget("");
            softKeys[i].setup(39, 0, 147, -99, -99, 0, 8, 2, false);
            answerRows[i] = allocWidget("");
            answerRows[i].setup(39, answerRows[i].x, 147, -99, -99, 0, 8, 2, answerRows[i].dirty);
        }
        answerRows[2] = allocWidget("");
        answerRows[2].setup(39, 64, 147, -99, -99, 0, 8, 2, answerRows[0].dirty);
        if (Actor.coordStack[0] == null) {
            for (int i = 0; i < 7; i++) {
                Actor.coordStack[i] = new int[2];
            }
        }
    }

    public static void randomCueBallSpot(int[] position) {
        int i = randomInt(10);
        int ySpread = randomInt(10 - i);
        // The x offset is 45 plus or minus i, and the y offset is -(114 + ySpread); both are scaled
        // by 16384. For example, i = 3 with a negative sign and ySpread = 2 gives (42 << 14, -116
        // << 14) = (688128, -1900544).
        setVectorXY(position, ((randomInt(2) >= 1 ? i : -i) + 45) << 14, (-ySpread - 114) << 14);
    }

    /** Loads the resource as big-endian ints unless the array is already loaded. */
    public static int[] loadIntArray(int[] values, int resourceId) {
        if (values == null) {
            markLoaded(resourceId);
            loadResources(-1);
            byte[] bytes = getByteResource(resourceId);
            values = new int[bytes.length >> 2];
            int offset = 0;
            for (int index = 0; index < values.length; index++) {
                values[index] = MenuScreen.readInt(bytes, offset);
                offset += 4;
            }
            markUnloaded(resourceId);
            loadResources(-1);
            return values;
        }
        return values;
    }

    private static void loadGameTables() {
        // A new array leaves every slot null, so all five tables are read from their resources
        // again on every call. stagePrices is read only once.
        chapterTables = new int[5][];
        chapterTables[0] = loadIntArray(chapterTables[0], 102);
        chapterTables[1] = loadIntArray(chapterTables[1], 103);
        chapterTables[2] = loadIntArray(chapterTables[2], 104);
        chapterTables[3] = loadIntArray(chapterTables[3], 105);
        chapterTables[4] = loadIntArray(chapterTables[4], 106);
        defaultColor = 49216;
        if (stagePrices == null) {
            markLoaded(90);
            loadResources(-1);
            byte[] bytes = MenuScreen.getByteResource(90);
            stagePrices = new int[6][4];
            int offset = 0;
            for (int row = 0; row < 6; row++) {
                for (int column = 0; column < 4; column++) {
                    stagePrices[row][column] = MenuScreen.readInt(bytes, offset);
                    offset += 4;
                }
            }
            markUnloaded(90);
            loadResources(-1);
        }
    }

    /** Shows the selected menu entry with its two neighbours and places the cursor beside it. */
    private static void layoutMenuRows() {
        for (int i = 0; i < cursorCount; i++) {
            menuRows[i].dirty = false;
            menuRows[i].hide();
        }
        // Adding cursorCount before the modulo keeps the previous index from going negative:
        // with 5 items and cursorPosition 0 this gives 4. With 2 items the previous and next panels are
        // the same one, and it ends at y 115. cursorCount must not be 0.
        int i = (cursorPosition + cursorCount - 1) % cursorCount;
        menuRows[i].show();
        menuRows[i].dirty = true;
        menuRows[i].y = 85;
        menuRows[cursorPosition].show();
        menuRows[cursorPosition].dirty = true;
        menuRows[cursorPosition].y = 100;
        i = (cursorPosition + 1) % cursorCount;
        menuRows[i].show();
        menuRows[i].dirty = true;
        menuRows[i].y = 115;
        menuCursorSprite.y = menuRows[cursorPosition].y + 1;
        menuCursorSprite.dirty = true;
    }

    public static void updateMenuState() {
        if (mainMenuEntered || mainMenuClosed) {
            markUnloaded(53);
            loadResources(-1);
            openMenu(6);
            menuCursorSprite.show();
            cursorPosition = mainMenuChoice;
            menuRows[0].hide();
            layoutMenuRows();
            setRedraw(true);
            moveSelection(false, true);
            backgroundRepainted = true;
        }
        if (mainMenuEntered) {
            menuConfirmStage = 0;
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 128;
            clipRect[3] = 160;
            mainMenuEntered = false;
            showSoftKeys(-1, 4784134);
        } else {
            repaintClipOnly = true;
        }
        // menuConfirmStage works as a state: 0 waits for input, a held confirm key moves it to 3, and the
        // next call moves it to 5.
        if (menuConfirmStage == 0) {
            if (Input.pressedKeys != 0) {
                setRedraw(true);
                backgroundRepainted = true;
                moveSelection(false, false);
                layoutMenuRows();
            }
            if ((Input.heldKeys & Game.OK) != 0) {
                menuConfirmStage = 3;
            }
        } else if (menuConfirmStage == 3) {
            menuConfirmStage = 5;
            setRedraw(true);
        }
    }

    public static void startGame() {
        gameMode = selectedMode;
        gameStartKind = 4;
        if (gameMode == 0) {
            loadBallImages();
            loadLevel(108);
            preloadBreakScripts(8);
        } else if (gameMode == 1) {
            loadBallImages();
            loadLevel(108);
            loadGroupBallImages();
            preloadBreakScripts(8);
        } else if (gameMode == 2) {
            loadBallImages();
            loadLevel(109);
            preloadBreakScripts(9);
        }
        breakPlayed = false;
        isRunning = false;
        resetMatchState();
        if (mainMenuChoice == Game.CAREER) {
            // A career uses up one count in careerSlots[activeSlot][5] per start, never
            // letting it fall below 0.
            if (careerSlots[activeSlot][5] > 0) {
                careerSlots[activeSlot][5]--;
            } else {
                careerSlots[activeSlot][5] = 0;
            }
        }
        if (gameMode == 2) {
            groupsAssigned = true;
            tableOpen = false;
            requiredBall = 1;
            // In mode 2 both slots get the same mask, bit 1 << requiredBall, in their second
            // entry.
            legalBallMasks[(currentSide << 2) + 1] = 1 << requiredBall;
            legalBallMasks[((1 - currentSide) << 2) + 1] = 1 << requiredBall;
            ballOnIndicators[0].frame = (short) requiredBall;
            ballOnIndicators[1].frame = (short) requiredBall;
            queueMessage(4390929, 0);
        } else {
            requiredBall = 0;
        }
        updateHud();
        breakPending = true;
        setRedraw(true);
        resetCueBall();
        if (mainMenuChoice == Game.PLAY) {
            queueMessage(3604480 + greetingTableOffsets[sideCharacters[1]], 1);
            Input.reset();
        }
    }

    /** Swings the animation timer between 0 and 16384, reversing at either end. */
    public static void updatePowerMeter() {
        int step = 491 + (int) ((powerMeter * 1474L) >> 14);
        if (powerRising) {
            powerMeter += step;
            if (powerMeter > 16384) {
                powerMeter = 16384;
                powerRising = false;
            }
        } else {
            powerMeter -= step;
            if (powerMeter < 0) {
                powerMeter = 0;
                powerRising = true;
            }
        }
    }

    /** Moves the ring colour halfway towards its target each frame and draws a ring around the actor. */
    public static void drawTargetRing(Graphics graphics, int ball) {
        if (pulseTargetColor != pulseColor) {
            int[] target = { (pulseTargetColor & 16711680) >> 16, (pulseTargetColor & 65280) >> 8, pulseTargetColor & 255 };
            int[] current = { (pulseColor & 16711680) >> 16, (pulseColor & 65280) >> 8, pulseColor & 255 };
            for (int channel = 0; channel < 3; channel++) {
                if (current[channel] < target[channel]) {
                    current[channel] += 1 + ((target[channel] - current[channel]) >> 1);
                } else if (current[channel] > target[channel]) {
                    current[channel] -= 1 + ((current[channel] - target[channel]) >> 1);
                }
            }
            pulseColor = (current[0] << 16) | (current[1] << 8) | current[2];
        } else {
            pulseTargetColor = pulseTargetColor == defaultColor ? 16777215 : defaultColor;
        }
        graphics.setColor(pulseColor);
        graphics.setClip(0, 0, 128, 160);
        // The 6 px circle is centred on the ball's sprite position.
        graphics.drawArc(balls[ball].sprite.x - 3, balls[ball].sprite.y - 3, 6, 6, 0, 360);
    }

    public static void layoutMatchScreen() {
        int viewX;
        // With a second player at the keys the view starts 37 px in, and the right-hand label text
        // changes.
        if (sideControllers[1] != -1) {
            hintSide = 1;
            currentSide = 0;
            viewX = 0;
        } else {
            hintSide = 0;
            currentSide = 0;
            viewX = 37;
        }
        originX = viewX;
        originY = 0;
        nameLabels[0].setup(39, 7, 96, -99, -99, -99, -99, 2, false);
        nameLabels[0].show();
        nameLabels[1].setup(39, (128 - stringWidth(sideNames[1]) - 7), 96, -99, -99, -99, -99, 2, false);
        nameLabels[1].show();
        String string = getString(4784148);
        menuRows[0] = allocWidget(string);
        menuRows[0].setup(39, 7, 40, -99, -99, -99, -99, 2, false);
        menuRows[0].show();
        String rightTitle = getString(sideControllers[1] == -1 ? 4784149 : 4390938);
        menuRows[1] = allocWidget(rightTitle);
        menuRows[1].setup(39, (128 - stringWidth(rightTitle) - 7), 40, -99, -99, -99, -99, 2, false);
        menuRows[1].show();
        versusMark.frame = 0;
        versusMark.mode = 0;
        versusMark.show();
        int character = sideCharacters[0];
        portraits[character].setup(portraits[character].widgetId, 7, 91, -99, 0, -99, -99, 2, false);
        loadPortrait(false, character);
        portraits[character].show();
        character = sideCharacters[1];
        portraits[character].setup(portraits[character].widgetId, 99, 91, -99, 0, -99, -99, 2, false);
        loadPortrait(true, character);
        portraits[character].show();
    }

    public static void initTextPanel() {
        textPanel = new Widget();
        textPanel.setup(82, 0, 0, -99, -99, -99, 7, 2, true);
        clipRect[0] = 0;
        clipRect[1] = 80;
        clipRect[2] = 128;
        clipRect[3] = 40;
        textPanel.show();
    }

    public static void layoutAnswerRows() {
        cursorCount = 2;
        cursorPosition = 1;
        // Screen 4521984 or 4521988, under any of these conditions, starts the cursor on row 0
        // instead of row 1. startNextRack sets gameStartKind to 3, which is one of them.
        if((questionId == 4521984 || questionId == 4521988) && (mainMenuChoice == Game.PLAY || mainMenuChoice == Game.CHAPTERS || mainMenuChoice == Game.CAREER || matchType == 5 || gameStartKind == 3))
            cursorPosition = 0;
        int secondRowText;
        int firstRowText;
        if(questionId == Game.ASK_LOST)
        {
            secondRowText = 4784143;
            firstRowText = 4784144;
        } else
        if(questionId == Game.ASK_AGAIN)
        {
            if(portraits[sideCharacters[1]] != null)
                portraits[sideCharacters[1]].visible = true;
            if(portraits[sideCharacters[0]] != null)
                portraits[sideCharacters[0]].visible = true;
            secondRowText = 4784145;
            firstRowText = 4784146;
        } else
        {
            secondRowText = 4784136;
            firstRowText = 4784135;
        }
        int thirdRowShift = 0;
        if(questionId == 4521990 || questionId == 4521991 || questionId == Game.ASK_LOST || questionId == Game.ASK_LESSON)
        {
            cursorCount = 3;
            setWidgetText(answerRows[2], getString(4390928));
            // The rows are stacked upward from the bottom of menuFrame, 13 px apart. When this
            // third row exists, thirdRowShift moves rows 1 and 0 up by one more line.
            answerRows[2].setup(39, 64, menuFrame.y + menuFrame.height - 13 - 4 + thirdRowShift, -99, -99, 1, 8, 2, true);
            answerRows[2].show();
            thirdRowShift += 13;
        }
        setWidgetText(answerRows[1], getString(secondRowText));
        answerRows[1].setup(39, 64, menuFrame.y + menuFrame.height - 13 - 4 - thirdRowShift, -99, -99, 1, 8, 2, true);
        answerRows[1].show();
        setWidgetText(answerRows[0], getString(firstRowText));
        answerRows[0].setup(39, 64, menuFrame.y + menuFrame.height - 13 - 13 - 4 - thirdRowShift, -99, -99, 1, 8, 2, true);
        answerRows[0].show();
        // The cursor sits 1 px below the top of the selected row. cursorPosition must be a valid
        // answerRows index.
        menuCursorSprite.y = answerRows[cursorPosition].y + 1;
        menuCursorSprite.visible = true;
        menuCursorSprite.show();
    }

    public static void moveSelection() {
        byte direction = 0;
        if((Input.pressedKeys & 0x180140) != 0)
            direction = 1;
        else
        if((Input.pressedKeys & 0x60014) != 0)
            direction = -1;
        if(Input.softKeyHit)
        {
            switch(questionId)
            {
            case 4521984: 
            case Game.ASK_QUIT: 
            case Game.ASK_RESTART: 
            case 4521988: 
            case Game.ASK_EXIT: 
            case 4521992: 
                if(cursorPosition == 0)
                    direction = 1;
                break;

            default:
                break;
            }
            Input.softKeyHit = false;
        }
        if(direction != 0)
        {
            menuCursorSprite.paint(graphics, 0, 0);
            answerRows[cursorPosition].dirty = true;
            // Adding cursorCount before the modulo keeps the index non-negative when stepping up:
            // with cursorPosition 0, direction -1 and cursorCount 3, (0 - 1 + 3) % 3 = 2, so the cursor wraps
            // to the last row.
            cursorPosition = (cursorPosition + direction + cursorCount) % cursorCount;
            menuCursorSprite.y = answerRows[cursorPosition].y + 1;
            menuCursorSprite.dirty = true;
            answerRows[cursorPosition].dirty = true;
        }
    }

    public static void resetBallMotion() {
        if(balls != null)
        {
            // Requires at least 16 entries in balls. Only motion state is cleared.
            // Sprites are untouched.
            for(int i = 0; i < 16; i++)
            {
                balls[i].timer = 0;
                setVectorXY(balls[i].rollVelocity, 0, 0);
                setVectorXY(balls[i].acceleration, 0, 0);
                balls[i].moveX = 0;
                balls[i].moveY = 0;
                balls[i].jumpHeight = 0;
            }

        }
    }

    public static void buildPlayerMenu() {
        cursorCount = 7;
        for(cursorPosition = 0; !isCharacterSelectable(cursorPosition) && cursorPosition < 7; cursorPosition++);
        playerChoiceMarker.setPosition(3, 46);
        playerChoiceMarker.show();
        for(int i = 6; i >= 0; i--)
        {
            portraits[i].setPosition(89, 84);
            portraits[i].setFrame(0);
            loadPortrait(false, i);
        }

        portraits[cursorPosition].show();
        if(sideControllers[currentSide] == -1)
        {
            if(matchType == 2)
            {
                menuRows[1] = allocWidget(getString(currentSide != 0 ? 4784149 : 4784148) + '|' + getString(4194320));
                menuRows[1].setPosition(64, 2);
            } else
            {
                menuRows[1] = allocWidget(getString(4194320));
                menuRows[1].setPosition(64, 12);
            }
        } else
        {
            menuRows[1] = allocWidget(getString(4194321));
            menuRows[1].setPosition(64, 12);
        }
        menuRows[1].flags = 1;
        menuRows[0] = allocWidget(getString(4194304 + cursorPosition));
        menuRows[0].setPosition(5, 56);
        menuRows[2] = allocWidget(getString(4194322));
        menuRows[2].setPosition(6, 31);
        menuRows[3] = allocWidget(getString(4194323));
        menuRows[3].setPosition(6, 131);
        String heading = getString(4194312);
        String description = getString(4194313 + cursorPosition);
        menuRows[4] = allocWidget(heading);
        menuRows[4].setPosition(93, 90);
        menuRows[5] = allocWidget(description);
        menuRows[5].setPosition(93, 90 + lineHeight);
        for(int j = 0; j < 6; j++)
        {
            menuRows[j].widgetId = 39;
            menuRows[j].visible = true;
            menuRows[j].show();
        }

    }

    public static void resetCueBall() {
        placementRestricted = false;
        ballInHandMarker.sprite.reset();
        ballInHandMarker.sprite.visible = false;
        showSoftKeys(-1, 4784138);
        bgSprite.sprite.animation = 0;
        cueBall.atRest = false;
        cueBall.pocket = null;
        cueBall.pocketed = false;
        cueBall.moveY = 0;
        cueBall.jumpHeight = 0;
        cueBall.sprite.setAnimation(2);
        cueBall.sprite.setNextAnimation(2);
        cueBall.sprite.reset();
        cueBall.state = 3;
        // The background restarts only when breakPending is set before the break is played.
        // Otherwise the cue ball is placed at its start position unless the game has finished.
        if(breakPending && !breakPlayed)
        {
            bgSprite.sprite.restart();
            restrictNextPlacement = true;
            setRedraw(true);
        } else
        if(!isFinished)
        {
            cueBall.x = 737280;
            cueBall.y = -1949696;
        }
        placementZoneColor = defaultColor;
        placementZoneFlashColor = 0xffffff;
    }

    public static void showBonusCaptions() {
        for(int i = 0; i < captions.length; i++)
            if(captions[i] != null)
            {
                menuRows[i] = allocWidget(captions[i]);
                menuRows[i].widgetId = 39;
                menuRows[i].setPosition(64, 103 + i * 14);
                menuRows[i].flags = 1;
                menuRows[i].visible = true;
                menuRows[i].show();
            }

    }

    public static void openBonusPopup() {
        setRedraw(true);
        if(bonusType != -1)
        {
            loadKind(67 + bonusType);
            bonusIcon = bonusIcons[bonusType];
            bonusIcon.setFrame(bonusIconFrame);
            bonusIcon.highlighted = bonusIconHighlighted;
            bonusIcon.show();
        }
        bonusPopupMillis = 1500;
        showBonusCaptions();
        switch(bonusType)
        {
        default:
            break;

        case 0: // '\0'
            portraits[sideCharacters[currentSide]].height = 0;
            break;
        }
        portraits[sideCharacters[currentSide]].visible = false;
    }

    public static void showResult() {
        moveCueTip(0, 0);
        hudLeft.show();
        bgSprite.sprite.visible = true;
        resultShown = true;
        hudAnimating = true;
        // Prompts appear only in games started by setupChapter, which sets gameStartKind to 56, and
        // only for chapters 1 and 2.
        if(gameStartKind == 56 && !jumpShot)
            if(chapter == 1)
                queueMessage(4980744, hudLeft.isShown() ? 2 : 1);
            else
            if(chapter == 2)
                queueMessage(5046274, hudLeft.isShown() ? 2 : 1);
    }

    public static void showWinBanner() {
        applyBonus(activeSlot, matchType);
        updateHud();
        hideAllWidgets();
        bgSprite.sprite.restart();
        canSkip = false;
        setDeadline(3000L);
        loadKind(91);
        resultBanner.show();
        resultBanner.height = 2;
    }

    public static void showLossBanner() {
        updateHud();
        hideAllWidgets();
        bgSprite.sprite.restart();
        canPause = false;
        setDeadline(3000L);
        loadKind(91);
        resultBanner.show();
        resultBanner.height = 0;
    }

    public static void startNextRack() {
        skipActorReset = true;
        backButton.show();
        turnMarkers[lastSide].show();
        gameStartKind = 3;
        loadLevel(110);
        resetMatchState();
        updateHud();
        setVectorXY(cueTipOffset, 0, 0);
        jumpShot = false;
        autoTarget = false;
        breakPlayed = true;
        eightBall.setPosition(0, 0);
        setRedraw(true);
        bgSprite.sprite.reset();
        bgSprite.sprite.animation = 1;
        bgSprite.update();
        eightBall.sprite.animation = 2;
        contactCount = 0;
        showSoftKeys(-1, 4784138);
        shotPower = 0;
        powerMeter = 0;
        portraits[sideCharacters[currentSide]].setFrame(0);
        if(sideControllers[1] != -1)
            queueMessage(3604480 + greetingTableOffsets[sideCharacters[1]], 1);
    }

    public static void setupChapter() {
        currentSide = 0;
        // Slot 0 takes item 0 instead of its stored item on mainMenuChoice 8 or when the stored item
        // is 5. Slot 1 always takes item 5. currentSide is set before each call to choose the
        // slot.
        selectCharacter(mainMenuChoice != Game.CHAPTERS && sideCharacters[0] != 5 ? sideCharacters[0] : 0);
        currentSide = 1;
        selectCharacter(5);
        loadBallImages();
        loadLevel(chapterTables[chapter][0]);
        resetCueBall();
        buttonDown = chapter < 1;
        buttonUp = chapter < 2;
        switch(chapter)
        {
        case 0: // '\0'
        case 1: // '\001'
            chapterBall = 3;
            break;

        case 2: // '\002'
        case 3: // '\003'
            chapterBall = 9;
            break;

        case 4: // '\004'
            chapterBall = 2;
            break;

        // Chapters above 4 keep the previous chapterBall.
        default:
            break;
        }
        chapterShots = 0;
        chapterGoals = 0;
        breakPlayed = true;
        gameMode = 21;
        matchType = 5;
        gameStartKind = 56;
        sideControllers[0] = -1;
        sideControllers[1] = 0;
        currentSide = 0;
        lastSide = 1;
        chapterGoalMet = false;
        chapterGoalMissed = false;
        breakPending = false;
        shotPower = 0;
        powerMeter = 0;
        resetMatchState();
        updateHud();
        setRedraw(true);
        queueMessage(4718619 + chapter, 0);
        if(mainMenuChoice == Game.CHAPTERS)
            showSoftKeys(4784133, 4784138);
        else
        {
            showSoftKeys(-1, 4784138);
            if(chapter == 0)
                queueMessage(4980736, 1);
        }
        queueMessage(chapterTables[chapter][1], 1);
    }

    public static void updateLoadingBar() {
        switch(loadStep)
        {
        default:
            break;

        case 0: // '\0'
            int loadedNow;
            if((loadedNow = loadResources(500)) == -1)
                loadStep++;
            else
                progress += loadedNow;
            break;

        case 1: // '\001'
            initLoadLists();
            loadStep++;
            break;

        case 2: // '\002'
            computeLoadCost(loadSection);
            loadStep++;
            break;

        case 3: // '\003'
            if((loadedNow = loadResources(500)) == -1)
            {
                progress += getPendingCount();
                currentLoadLayer = 3;
                loadItemIndex = 0;
                loadStep++;
            } else
            {
                progress += loadedNow;
            }
            break;

        case 4: // '\004'
            if(!isSectionLoaded(loadSection))
            {
                switch(currentLoadLayer)
                {
                case 3: // '\003'
                    streamSpawnStep(currentLoadLayer, loadSection, loadItemIndex);
                    break;

                case 4: // '\004'
                    if(hasLayerItem(currentLoadLayer, loadSection, loadItemIndex))
                        initKindWidget(loadLists[currentLoadLayer][loadSection][loadItemIndex]);
                    break;

                default:
                    requestLayerItem(currentLoadLayer, loadSection, loadItemIndex);
                    break;
                }
                loadItemIndex++;
                progress++;
                // When the next unit of this section is not loaded, the loader moves to the next
                // section. Loading ends at section 5, which also marks sectionLoaded[loadSection].
                if(!hasLayerItem(currentLoadLayer, loadSection, loadItemIndex))
                {
                    currentLoadLayer++;
                    maxShield += loadItemIndex - 1;
                    loadItemIndex = 0;
                }
                if(isSectionLoaded(loadSection))
                    loadStep++;
                else
                if(currentLoadLayer == 5)
                {
                    loadStep++;
                    sectionLoaded[loadSection] = true;
                }
            }
            break;
        }
        if(loadStep >= 3)
        {
            // The fill width grows with progress / loadTotal. With progress 50 and loadTotal 100 it is 17
            // px, and it reaches 34 px when progress equals loadTotal. loadTotal must not be zero. The bar
            // is drawn only from loadStep 3 on.
            int fillWidth = (34 * progress) / loadTotal;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0xff3333);
            graphics.drawRect(46, 97, 36, 6);
            graphics.setColor(0xffffff);
            graphics.fillRect(47, 98, fillWidth, 5);
        }
    }

    public static void updateCareerSlotInput() {
        int oldSlot = cursorPosition;
        boolean oldDeleteFlag = deleteColumnSelected;
        if(isKeyDown(Game.UP))
        {
            cursorPosition--;
            if(cursorPosition < 0)
                cursorPosition = 1;
            deleteColumnSelected = false;
        } else
        if(isKeyDown(Game.DOWN))
        {
            cursorPosition++;
            if(cursorPosition > 1)
                cursorPosition = 0;
            deleteColumnSelected = false;
        } else
        if((Input.pressedKeys & Game.LEFT) != 0 && deleteColumnSelected)
            deleteColumnSelected = false;
        else
        if((Input.pressedKeys & Game.RIGHT) != 0 && !isRecordEmpty(cursorPosition) && !deleteColumnSelected)
            deleteColumnSelected = true;
        if((careerSlots[cursorPosition][0] == 4 || careerSlots[cursorPosition][0] == 3) && !deleteColumnSelected)
            deleteColumnSelected = true;
        if(deleteColumnSelected && isRecordEmpty(cursorPosition))
            deleteColumnSelected = false;
        if(cursorPosition != oldSlot || deleteColumnSelected != oldDeleteFlag)
            drawSlot(graphics, oldSlot);
        drawSlotFrame(graphics, cursorPosition, deleteColumnSelected, true);
    }

    public static void updateOptionRows() {
        // Each record is 24 bytes wide. tableColorChoice 2 reads the int at offset 48.
        int index = tableColorChoice * 24;
        int colorFlags = readInt(tableColorData, index);
        menuRows[5].frame = 0;
        menuRows[3].highlighted = false;
        menuRows[4].highlighted = false;
        if(cursorPosition == 0)
            menuRows[3].highlighted = true;
        else
        if(cursorPosition == 1)
            menuRows[4].highlighted = true;
        else
        if(cursorPosition == 2)
        {
            menuRows[5].frame = 1;
            try
            {
                Thread.sleep(350L);
            }
            catch(Exception exception) { }
        }
        menuRows[5].dirty = true;
        menuRows[4].dirty = true;
        menuRows[3].dirty = true;
        menuRows[5].flags = colorFlags;
        // The panel is highlighted while bit tableColorChoice of unlockedColors is still clear.
        menuRows[5].highlighted = (unlockedColors & (1 << tableColorChoice)) == 0;
    }

    public static void showHint() {
        if(matchType == 2 && groupHintPending[currentSide] || currentSide == 0 && groupHintPending[0])
        {
            groupHintPending[currentSide] = false;
            int hintId;
            switch(ballOnIndicators[currentSide].frame)
            {
            default:
                return;

            case 1: // '\001'
                hintId = 4390955;
                break;

            case 3: // '\003'
                hintId = gameMode != 1 ? 4390957 : 4390954;
                break;

            case 11: // '\013'
                hintId = 4390956;
                break;
            }
            queueMessage(hintId, 0);
        }
    }

    public static void initBufferSizes() {
        bufferSizes[0] = 2;
        bufferSizes[1] = 4 * 128;
        bufferSizes[2] = 128;
        bufferSizes[3] = 8;
        bufferSizes[4] = 2;
        bufferSizes[5] = 4 * 128;
        bufferSizes[6] = 128;
        bufferSizes[7] = 8;
    }

    public static void handleCareerCommand() {
        switch(pageChoice)
        {
        default:
            Game.popState();
            break;

        case 0: // '\0'
            cellVisible = true;
            selectCharacter(sideCharacters[0]);
            Game.transition = 2;
            Game.setState(75);
            break;

        case 1: // '\001'
            if(addHighScore())
            {
                markLoaded(71);
                loadResources(-1);
                queueMessage(4390961, 0);
                // A successful high-score entry sets the current player's slot to state 4.
                // updateCareerSlotInput then treats that slot as flagged.
                careerSlots[activeSlot][0] = 4;
                Game.setState(68);
            } else
            {
                Game.setState(52);
            }
            break;
        }
    }

    public static void loadTextPage() {
        markLoaded(22);
        loadResources(-1);
        // Modes other than 0 to 2 return after loading, leaving pageText and footerText as they
        // were.
        switch(pageChoice)
        {
        default:
            return;

        case 0: // '\0'
            footerText = " ";
            pageText = Strings.wrap(getString(4259840), 5000);
            break;

        case 1: // '\001'
            footerText = " ";
            pageText = Strings.wrap(getString(4259841), 5000);
            Input.clear();
            break;

        case 2: // '\002'
            footerText = " ";
            markLoaded(53);
            loadResources(-1);
            pageText = Strings.replace(getString(3473408), "%s", ((MIDlet) GloftMDPLC.instance).getAppProperty("MIDlet-Version"));
            break;
        }
    }

    // Returns one "%t" for each occurrence of "%t" after the last '|' in s.
    public static String formatTabs(String s) {
        if(s == null)
            return "";
        String tabToken = "" + '%' + 't';
        String result = "";
        int end = s.length();
        for(int j = s.lastIndexOf('|', end); (j = s.indexOf(tabToken, j)) != -1 && j <= end; j++)
            result = result + tabToken;

        return result;
    }

    public static void setBallsVisible(boolean visible, boolean includeCueBall, boolean enabled, boolean restart) {
        // When includeCueBall is false, entry 0 is left unchanged. balls must hold at least 16
        // entries.
        for(int i = includeCueBall ? 0 : 1; i < 16; i++)
        {
            balls[i].sprite.visible = visible;
            balls[i].sprite.enabled = enabled;
            if(restart)
                balls[i].sprite.restart();
        }

    }

    public static void setMenuOpen(boolean open) {
        // A redraw is requested only when opening, and pauseMenuOpen follows the argument either way.
        if(open)
            setRedraw(true);
        pauseMenuOpen = open;
    }

    public static void updateBallScreenPositions() {
        // The walk stops at the first actor whose slot exceeds 15, even if later actors have lower
        // slots. drawBalls mode 0 clips around the screenPos copied here.
        for(Actor actor = cueBall; actor != null && actor.id <= 15; actor = actor.next)
        {
            actor.screenPos[0] = actor.sprite.x;
            actor.screenPos[1] = actor.sprite.y;
        }

    }

    // Each actor of the active list maps to one bit of mask, starting at bit 1.
    public static void drawBalls(Graphics pGraphics, int mask, int mode) {
        int remainingBits = mask;
        // The mask is shifted before each test, so bit 0 is never used and the first active actor
        // takes bit 1. This matches computeClipBallMask. The loop stops early once no set bits remain.
        for(Actor actor = actorListHead; actor != null; actor = actor.next)
        {
            if(((remainingBits >>= 1) & 1) != 0)
            {
                switch(mode)
                {
                default:
                    break;

                case 0: // '\0'
                    pGraphics.setClip(actor.screenPos[0] - 2, actor.screenPos[1] - 2, 5, 5);
                    drawTable(pGraphics);
                    break;

                case 1: // '\001'
                    if(actor.pocketed)
                        Actor.setAnchor(actor.sprite.x, actor.sprite.y);
                    actor.sprite.advance();
                    int frameIndex = AnimTable.frameIndex(actor.sprite.painter.animations, actor.sprite.animation, actor.sprite.frame);
                    actor.sprite.drawFrame(frameIndex, pGraphics);
                    break;
                }
            } else
            if(remainingBits == 0)
                break;
        }

    }

    public static int computeClipBallMask() {
        int mask = 0;
        int bits = 1;
        int left = (clipRect[0] - 5) - 1;
        int right = clipRect[0] + clipRect[2] + 5 + 2;
        int top = (clipRect[1] - 5) - 1;
        int bottom = clipRect[1] + clipRect[3] + 5 + 2;
        for(Actor actor = actorListHead; actor != null; actor = actor.next)
        {
            // The shift comes before the test, so the first actor gets bit 1 (value 2), the same
            // layout drawBalls reads.
            bits <<= 1;
            // An actor is skipped only when it is both pocketed and atRest.
            if((!actor.pocketed || !actor.atRest) && actor.sprite.x > left && actor.sprite.x < right && actor.sprite.y > top && actor.sprite.y < bottom)
                mask |= bits;
        }

        return mask & 0x1ffff;
    }

    public static int setTokenEnd(int position) {
        tokenEnd = position;
        return position;
    }

    public static String nextTextField(String s) {
        return nextToken(s);
    }

    public static byte getGapY() {
        return gapY;
    }

    public static Font getFont() {
        return font;
    }

    public static byte getMode() {
        return mode;
    }

    public static byte getGapX() {
        return gapX;
    }

    /** Hides the message box group, when it has been built, and drops the prompt deadline. */
    private static void dismissMessageBox() {
        if (messageFrame != null) {
            hideMessageBox();
        }
        clearDeadline();
    }

    /**
     * Judges a shot of a chapter, the games setupChapter starts with gameStartKind 56: the goal is
     * to pot the chapter's ball, chapterBall, without a foul. chapterShots counts the shots taken and
     * chapterGoals the goals met; chapterGoalMet tells that this shot met the goal, chapterGoalMissed that it
     * missed.
     */
    private static void judgeChapterShot() {
        if (gameStartKind != 56) {
            return;
        }
        chapterShots++;
        chapterGoalMet = (shotFlags & 0x4000) == 0 && balls[chapterBall].pocket != null;
        chapterGoalMissed = !chapterGoalMet;
        if (chapterGoalMet) {
            chapterGoals++;
        }
    }
}
