import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    private static Object[] objectCache;
    private static DataInputStream dataStream;
    private static Font font;
    private static Image[] images;
    private static byte byteA;
    private static byte byteB;
    private static byte byteC;
    public static int[] coordStack;
    public static Actor currentModel;
    public static int byteIndex;
    public static int[] itemIds;
    public static int anchorX2;
    public static int anchorY2;
    public static int colCount;
    public static int blockedMask2;
    public static int[] blockedMask;
    public static int menuState;
    public static Actor[] activeSprites;
    public static int menuOffset;
    public static int[][] ranges;
    public static boolean hasTargets;
    public static int bestQuality;
    public static int bestTarget;
    public static Object[][] dataTable;
    public static int[] indexStack;
    private static int[] cellRows;
    private static int[] cellCols;
    private static int[] speeds;
    private static byte[] keyBuffer;
    private static Random random;
    public static boolean bgmFlag;
    public static int highlightedRow;
    public static boolean isBusy;
    public static int numberOfPlayers;
    public static byte[] kindTable;
    public static int gameMode;
    public static int activePlayer;
    public static String[] labels;
    public static int[][] colorTable;
    public static boolean cameraCapped;
    public static byte excludedKind;
    public static boolean dirty;
    public static int[] animOffsets;
    public static int animFrame;
    public static int animTimer;
    public static boolean autoScroll;
    public static int[] cameraTable;
    public static int cameraZoom;
    public static Actor bgSprite;
    public static Actor bottomPanel;
    public static Widget helpPanel;
    public static Widget backButton;
    public static Widget[] arrowButtons;
    public static Widget[] arrowSprites;
    public static Widget[] iconSprites;
    public static boolean[] optionChecked;
    public static Widget overlayPanel;
    public static Widget[] helpButtons;
    public static Widget helpWidget;
    public static Widget backWidget;
    public static Widget lifePanel;
    public static Widget cursorButton;
    public static int anchorY;
    public static int choiceCount;
    public static int choiceRows;
    public static Widget choicePanel;
    public static Widget confirmPanel;
    public static Widget cancelPanel;
    public static int currentColor;
    public static int animFrame2;
    public static int chapter;
    public static int bestScore2;
    public static boolean gridFocused;
    public static boolean gridEditable;
    public static int bestTime;
    public static int bestScore;
    public static int currentIndex;
    public static boolean active;
    public static boolean autoTarget;
    public static int bonusBase;
    public static int[][] bonusTable;
    public static int[][] cellBounds;
    public static int[] itemIds2;
    public static Actor activeEntity;
    public static Actor[] actorTemplates;
    public static int[][] enemyStats;
    public static int enemyCount;
    public static int enemyIndex;
    public static boolean hasUnlocked;
    public static Widget hudLeft;
    public static Widget bottomBar;
    public static Widget frameLabel;
    public static int[] itemTargets;
    public static int originX;
    public static int originY;
    public static Widget[] itemButtons;
    public static int[][] buttonStates;
    public static StringBuffer[][] labelBuffers;
    public static int bonusPoints;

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
            lifePanel.resourceId = 16;
            lifePanel.mode = 1;
            lifePanel.looping = true;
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
            cancelPanel.align = 2;
            if (confirmPanel == null) {
                confirmPanel = new Widget(y, x, -1, 0, false, flag);
            }
            confirmPanel.setFrame(1);
            confirmPanel.mode = 2;
            confirmPanel.align = 2;
            if (choicePanel == null) {
                choicePanel = new Widget(y, x, -1, 0, false, flag);
            }
            choicePanel.setFrame(1);
            choicePanel.mode = 2;
            choicePanel.align = 2;
            break;
        case 59:
            x = readInt(kindTable, 535);
            y = readInt(kindTable, 531);
            flag = kindTable[539];
            if (helpPanel == null) {
                helpPanel = new Widget(y, x, -1, 0, false, flag);
            }
            helpPanel.setup(59, 59, 50, 0, -99, -99, -99, 2, helpPanel.looping);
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
            activeEntity.sprite.resourceId = 66;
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
            backWidget.resourceId = 77;
            backWidget.mode = 1;
            backWidget.align = 2;
            backWidget.looping = false;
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
            restoreDefaults();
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
                int[] tmp = Actor.vectorPool[(++Actor.poolTop)];
                setVector(tmp, cameraTable);
                rotateQuarter(tmp);
                scaleVector(tmp, (int) ((2981888L * (long) rotateBy) >> 14));
                subtractVector(actor.velocity, tmp);
                Actor.poolTop -= 1;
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
        Actor.poolTop -= 0;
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
            if (a.removed || a == bottomPanel) {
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
        hudLeft.needsRedraw = true;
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
                if (!actorTemplates[i].removed) {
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
}
