import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    private static Object[] objectCache;

    private static int[] tempInts;

    private static DataInputStream dataStream;

    private static Font font;

    private static Widget currentItem;

    private static Image[] images;

    private static byte resourceMode;

    public static Actor currentPiece;
    public static int keyState;
    public static int anchorY2;
    public static boolean dirty2;
    public static int[] blockedMask;
    public static Actor[] activeSprites;
    public static int menuOffset;
    public static int menuWidth;
    public static int menuHeight;
    public static int rowCount;
    public static int colCount2;
    public static Actor activeTarget;

    public static int bestQuality;

    public static int failures;

    public static boolean forceSearch;

    private static int[] cellBuffer;

    private static int[] cellTemp;

    public static boolean bgmFlag;

    public static boolean gameOver;

    public static int fadeLevel;

    public static boolean isDirty2;

    public static boolean isBusy;

    public static boolean isFinished;

    public static boolean fastMode;

    public static int lastResult;

    public static int offsetY;

    public static int startX;

    public static int height;

    public static int endX;

    public static int endY;

    public static Actor focusSprite;

    /** Per-layer tables: levelData[layer][section] lists the resource ids of that section. */
    public static int[][][] levelData;

    public static boolean[] completed;

    public static int currentLevel;

    public static int maxLayerCount;

    public static int ammo;

    public static int spare;

    public static int loadBase;

    public static int loadedTotal;

    public static int maxShield;

    public static int armor;

    public static int lastTick;

    public static int exp;

    /** 9-byte rows; the ints at +0 and +4 are resource ids, -1 if absent. */
    public static byte[] kindTable2;

    public static int difficulty;

    public static int gameMode;

    public static int activePlayer;

    public static String[] labels;

    public static byte stage;

    public static boolean dirty;

    public static int[] animOffsets;

    public static int animFrame;

    public static Actor bgSprite;

    public static Actor bottomPanel;

    public static Widget[] hudPanels;

    public static Widget[] arrowButtons;

    public static Widget[] arrowSprites;

    public static Widget[] iconSprites;

    public static Widget[] helpButtons;

    public static Widget messagePanel;

    public static Widget confirmPanel;

    public static Widget cancelPanel;

    public static Actor[][] collisionPairs;

    public static int animFrame2;

    public static int collisionCheck;

    public static int gridWidth;

    public static int bestScore2;

    public static int bestTime;

    public static int bestScore;

    public static int[] gridOffsets;

    public static String[] itemNames;

    public static int currentIndex;

    public static int[][] bonusTable;

    public static int[] itemIds2;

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

    public static int levelWidth;

    public static int levelHeight;

    public static int frameCounter;

    public static Actor[] templatePool;

    public static Actor[] actorTemplates;

    public static Widget bottomBar;

    public static int[] itemTargets;

    public static int originX;

    public static int originY;

    public static Image logoImage;

    public static boolean endRequested;

    public static StringBuffer[][] labelBuffers;

    public static int menuIndex;

    public static int[] dialogIds;

    /** offset within scriptBytes. */
    public static int dialogIndex;

    public static long deadline;

    public static Random rng;

    public static int bonusPoints;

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
                a.sprite.setFrame(a.layer > 8 ? (rng.nextInt() & 3) + 2 : 2);
            } else if (raw == 32) {
                a.template = templatePool[0];
                a.sprite.height = 1;
                a.active = true; a.sprite.rate = 1; a.ready = true;
                a.sprite.start();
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

    private static void resetState(int level) {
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
        for (; sprite != null && sprite.layer <= 15; sprite = sprite.next)
            if (!sprite.active)
                sprite.sprite.start();
    }

    public static void stopChain(Actor sprite) {
        for (; sprite != null && sprite.layer <= 15; sprite = sprite.next)
            if (!sprite.active)
                sprite.sprite.stop();
    }

    private static void loadTileImages() {
    	for (Actor a = MenuScreen.bottomPanel; a.next != null && a.next.layer <= 15; a = a.next) {
    	    // Layer 8 keeps its frame; layers 1..7 get image 26 and every other layer up to 15
    	    // gets image 28.
    	    if (a.next.layer == 8) {
    	    } else if (a.next.layer >= 1 && a.next.layer < 8) {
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
    	for (Actor a = MenuScreen.bottomPanel, a2 = a.next; a2 != null && a2.layer <= 15; a = a2, a2 = a.next) {
    	    // index starts at 1, so the first actor after bottomPanel takes kindTable2 row 1
    	    // rather than row 0.
    	    a2.sprite.frames[0] = getImage(readInt(kindTable2, 9 * index + 4));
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
    		menuOffset = collisionPairs[collisionCheck][1].value;
    		menuWidth = collisionPairs[collisionCheck][0].layer;
    		menuHeight = collisionPairs[collisionCheck][1].layer;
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
    	positionItemLabel(false, itemIds2[0]);
    	positionItemLabel(true, itemIds2[1]);
    	arrowButtons[0].setPosition(29, 27);
    	arrowButtons[1].setPosition(92, 27);
    	arrowSprites[0].setPosition(originX - 37 + 2, originY + 134);
    	arrowSprites[1].setPosition(originX + 114, originY + 134);
    	helpButtons[0].setPosition(originX + 5 - 37, originY + 135 - 13);
    	helpButtons[1].setPosition(originX + 95, originY + 135 - 13);
    	bgSprite.update();
        }

    public static void updateHud() {
    	iconSprites[itemIds2[0]].stop();
    	iconSprites[itemIds2[1]].stop();
    	if (Game.values[Game.cursor] == 17) {
    	    arrowButtons[currentIndex].stop();
    	}
    	// The arrows are disabled only when an end is requested and dirty2 is clear.
    	if (!dirty2 && endRequested) {
    	    arrowSprites[0].enabled = false;
    	    arrowSprites[1].enabled = false;
    	    arrowSprites[0].stop();
    	    arrowSprites[1].stop();
    	} else {
    	    arrowSprites[0].start();
    	    arrowSprites[1].start();
    	}
    	helpButtons[0].stop();
    	helpButtons[1].stop();
    	drawHud();
        }

    public static void resetHud() {
    	iconSprites[itemIds2[0]].start();
    	iconSprites[itemIds2[1]].start();
    	// The arrow and help arrays may be null here; iconSprites and itemIds2 must not be.
    	if (arrowButtons != null) {
    	    arrowButtons[0].start();
    	    arrowButtons[1].start();
    	}
    	if (arrowSprites != null) {
    	    arrowSprites[0].start();
    	    arrowSprites[1].start();
    	}
    	if (helpButtons != null) {
    	    helpButtons[0].start();
    	    helpButtons[1].start();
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
    		messagePanel.setPosition(64, bottomBar.top + 6);
    		cancelPanel.setPosition(64, bottomBar.top + 1);
    		MenuScreen.confirmPanel.setPosition(64, bottomBar.top + bottomBar.height - 1);
    		break;
    	    case 1:
    		bottomBar.setPosition(14 + originX, 60 + originY);
    		messagePanel.setPosition(59 + originX, bottomBar.top + 3);
    		cancelPanel.setPosition(59 + originX, bottomBar.top + 1);
    		MenuScreen.confirmPanel.setPosition(59 + originX, bottomBar.top + 54 - 1);
    		break;
    	    case 2:
    		bottomBar.setPosition(-8 + originX, 74 + originY);
    		messagePanel.setPosition(37 + originX, bottomBar.top + 3);
    		cancelPanel.setPosition(37 + originX, bottomBar.top + 1);
    		MenuScreen.confirmPanel.setPosition(37 + originX, bottomBar.top + 54 - 1);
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

    public static void setDeadline(long ms) { deadline = Input.time + ms; }

    /**
     * The test is strict, and a cleared deadline of 0 reads as passed once Input.time is positive.
     */
    public static boolean isDeadlinePassed() { if (deadline < Input.time) return true; return false; }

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
        loadSpriteEntry(armor, lastTick);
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
    	    kindTable2 = loadTileLayers(1, 11, 96, false);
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
    	int idA = readInt(kindTable2, idOff + 4), idB = readInt(kindTable2, idOff + 0);
    	if (idA != -1) markLoaded(idA);
    	if (idB != -1) markLoaded(idB);
    	loadResources(-1);
    	initStage(id);
        }

    public static void unloadTile(int id) {
    	int idOff = id * 9;
    	int idA = readInt(kindTable2, idOff + 4), idB = readInt(kindTable2, idOff + 0);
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
    	markLoaded(19);
    	markLoaded(52);
    	loadResources(-1);
    	// The marks above are applied before this return, so they stay in place when the logo
    	// already exists.
    	if (logoImage != null) return;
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
    	fillRoundBox(g, 11, 114, 79, 114, 34, 105, 12381900);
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

}
