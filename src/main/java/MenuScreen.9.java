import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    private static byte[] dataBuffer;
    private static DataInputStream dataStream;
    private static Font font;
    private static Widget rootWidget;
    private static Image[] images;
    private static byte mode;
    private static byte subMode;
    public static byte colorMode;
    public static int[] hudValues;
    private static long[] accumulators;
    public static int height;
    public static int[] levelScores;
    public static int keyState;
    public static boolean dirty2;
    public static int[] blockedMask;
    public static int hudOffset;
    public static int maxLayerCount;
    public static int comboCount;
    public static int menuOffset;
    private static Random random;
    public static byte lineHeight;
    public static boolean[] mask;
    public static int fadeLevel;
    public static boolean isPaused;
    public static boolean autoScroll;
    public static int menuHeight;
    public static int startX;
    public static Actor playerActor;
    public static byte playerState;
    public static int perfectCount;
    public static int bonus;
    public static int ammo;
    public static int hitCount;
    public static int timerB;
    public static int selectedMode;
    public static int missCount;
    public static int bestScore2;
    public static int colCount2;
    public static boolean hasLoadedSave;
    public static byte difficulty2;
    public static int difficulty;
    public static int gameMode;
    public static int activePlayer;
    public static int[] fixedSteps;
    public static boolean isDirty2;
    public static boolean isDirty;
    public static byte excludedKind;
    public static boolean isRunning;
    public static int animTimer;
    public static boolean animRising;
    public static Actor bgSprite;
    public static Actor bottomPanel;
    public static String[] labels;
    public static Widget[] hudPanels;
    public static Widget activePart;
    public static Widget backButton;
    public static Widget[] arrowSprites;
    public static Widget[] iconSprites;
    public static Widget overlayPanel;
    public static Widget[] helpButtons;
    public static Widget[] buttons;
    public static Widget[] listPanels;
    public static Widget[] iconPanels;
    public static int menuItemCount;
    public static int anchorX;
    public static Widget cursorButton;
    public static Widget textPanel;
    public static boolean textVisible;
    public static boolean textDone;
    public static int[] clipRect;
    public static int anchorY;
    public static int currentColor;
    public static int headerCount;
    public static int entryIndex;
    public static int cursorIndex;
    public static int scrollX;
    public static int scrollY;
    public static int[][] gridValues;
    public static int bestTime;
    public static int bestScore;
    public static int changeFlags;
    public static int[] gridOffsets;
    public static String[] itemNames;
    public static int currentIndex;
    public static boolean active;
    public static int cellLimit;
    public static int bonusBase;
    public static int[][] bonusTable;
    public static int[][] cellBounds;
    public static int[] itemIds2;
    public static short[] spriteFrames;
    public static Actor activeEntity;
    public static Actor[] actorTemplates;
    public static boolean hasUnlocked;
    public static long lastTick2;
    public static int[] itemTargets;
    public static int defaultColor;
    public static boolean transitioning;
    public static int comboMeter;
    public static int originX;
    public static int originY;
    public static boolean endRequested;
    public static boolean[] footerFlags;
    public static int[][] cellStates;
    public static int footerRowCount;
    public static int statusCode;

    /** Draws the bonus summary: four bonus rows with their values, then the totals block. */
    public static void drawBonusDialog(Graphics graphics, int i) {
        int i_15_ = measureMaxLabelWidth();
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
        int i_16_ = stringWidth(Strings.format(new StringBuffer().append(": ").append(getString(4784160)).toString(), cellStates[i][3]));
        // The footer labels are centred on the width of the largest figure, the final total. Their
        // values still use the column from i_18_, so both blocks line up.
        int i_24_ = 64 - ((measureFooterLabelWidth() + 4 + i_16_) >> 1);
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
        i_20_ = cellBounds[cellStates[i][4] >> 1][2];
        string_23_ = getString(4390926);
        i_19_ += 13;
        drawMarkupText(graphics, string_23_, i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), i_20_)).toString(), i_18_, i_19_, 0);
        i_19_ += 13;
        drawMarkupText(graphics, getString(4390930), i_24_, i_19_, 0);
        drawMarkupText(graphics, new StringBuffer().append(": ").append(Strings.format(getString(4784160), cellStates[i][3])).toString(), i_18_, i_19_, 0);
    }

    public static void drawBonusHint(Graphics graphics) {
        // Shown only while the active player's state index 4 is 11.
        if (cellStates[activePlayer][4] == 11) {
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
            Widget.setFrame(i_151_ + 1);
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
            iconPanels[i_161_].layer = 1;
            iconPanels[i_161_].style = 2;
            iconPanels[i_161_].margin = 6;
            iconPanels[i_161_].redraw = true;
            iconPanels[i_161_].refresh();
        }
        int i_162_ = stringWidth(labels[iconPanels[1].labelIndex]);
        // Sets the cursor 7 px to the left of the middle panel's centred label.
        cursorButton.x = iconPanels[1].x - (i_162_ >> 1) - 5 - 2;
        cursorButton.y = iconPanels[1].y + 1;
        cursorButton.refresh();
        cursorButton.redraw = true;
    }

    public static void updatePanels() {
        stopAll();
        resetHud();
        if (activeEntity != null) {
            Actor target;
            // Only a pressed entity keeps its input; otherwise the back button and background are
            // reset in its place.
            if (activeEntity.input.isPressed()) {
                target = activeEntity;
            } else {
                backButton.reset();
                target = bgSprite;
            }
            target.input.reset();
        }
    }

    public static void updateHints() {
        tickAll();
        updateHud();
        if (autoScroll) {
            activeEntity.input.refresh();
            backButton.reset();
            bgSprite.input.reset();
        } else {
            // When the current grid entry is -1, the back button switches to label 0 and both it
            // and the background are shown.
            if (gridOffsets[comboMeter] == -1) {
                backButton.labelIndex = 0;
                backButton.refresh();
                backButton.redraw = true;
                bgSprite.input.refresh();
                bgSprite.input.redraw = true;
            }
            // The bottom panel redraws exactly when the back button does.
            bottomPanel.input.redraw = backButton.redraw;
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
            case 0 -> {
                // Toggled and latched are flipped together, so they keep whatever relation they
                // had.
                Input.toggled = !Input.toggled;
                Input.latched = !Input.latched;
                if (!Input.toggled) {
                    Input.reset();
                } else {
                    Input.set(3);
                }
                setWidgetText(iconPanels[3], getString(Input.toggled ? 4784155 : 4784156));
                setRedraw(true);
            }
            case 1 -> {
                hasUnlocked = !hasUnlocked;
                if (backButton != null) {
                    backButton.enabled = hasUnlocked;
                }
                setWidgetText(iconPanels[4], getString(hasUnlocked ? 4784155 : 4784156));
                setRedraw(true);
            }
            case 2 -> {
                // Either key group steps the selection through 0 to 7, wrapping at each end.
                if ((Input.pressedMask & 0x284060) != 0) {
                    fadeLevel++;
                    if (fadeLevel >= 8) {
                        fadeLevel = 0;
                    }
                    // fadeLevel still steps through locked entries, but itemTargets[i] only takes
                    // entries whose bestTime bit is set and otherwise keeps the last unlocked one.
                    if ((bestTime & (1 << fadeLevel)) != 0) {
                        itemTargets[i] = fadeLevel;
                    }
                } else if ((Input.pressedMask & 0x40010) != 0) {
                    fadeLevel--;
                    if (fadeLevel < 0) {
                        fadeLevel = 7;
                    }
                    if ((bestTime & (1 << fadeLevel)) != 0) {
                        itemTargets[i] = fadeLevel;
                    }
                }
                setRedraw(true);
                Widget.setFrame(itemTargets[i]);
                bgSprite.update();
                bgSprite.input.redraw = true;
            }
            default -> {
            }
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
        arrowSprites[i].align = 3;
        arrowSprites[i_537_].align = 11;
        // Mode 1 replaces the alignments set just above.
        if (gameMode == 1) {
            arrowSprites[i].align = 1;
            arrowSprites[i_537_].align = 3;
        }
        arrowSprites[0].enabled = false;
        arrowSprites[1].enabled = false;
        arrowSprites[0].refresh();
        arrowSprites[1].refresh();
    }

    public static void initPanels() {
        // Creates all 50 HUD panels up front, each marked with widgetId -1.
        for (int i = 0; i < 50; i++) {
            hudPanels[i] = new Widget();
            hudPanels[i].widgetId = -1;
        }
        if (helpButtons == null) {
            helpButtons = new Widget[2];
        }
        for (int i = 0; i < 2; i++) {
            helpButtons[i] = allocWidget("");
            helpButtons[i].setBounds(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int i = 0; i < 2; i++) {
            buttons[i] = allocWidget("");
            buttons[i].setBounds(39, 0, 147, -99, -99, 0, 8, 2, false);
            listPanels[i] = allocWidget("");
            listPanels[i].setBounds(39, listPanels[i].x, 147, -99, -99, 0, 8, 2, listPanels[i].redraw);
            listPanels[i] = allocWidget("");
        }
        listPanels[2] = allocWidget("");
        listPanels[2].setBounds(39, 64, 147, -99, -99, 0, 8, 2, listPanels[0].redraw);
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
            loadLevel(i);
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
            loadLevel(90);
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
    private static void layoutButtons() {
        for (int i = 0; i < menuItemCount; i++) {
            iconPanels[i].redraw = false;
            iconPanels[i].reset();
        }
        // Adding menuItemCount before the modulo keeps the previous index from going negative:
        // with 5 items and anchorX 0 this gives 4. With 2 items the previous and next panels are
        // the same one, and it ends at y 115. menuItemCount must not be 0.
        int i = (anchorX + menuItemCount - 1) % menuItemCount;
        iconPanels[i].refresh();
        iconPanels[i].redraw = true;
        iconPanels[i].y = 85;
        iconPanels[anchorX].refresh();
        iconPanels[anchorX].redraw = true;
        iconPanels[anchorX].y = 100;
        i = (anchorX + 1) % menuItemCount;
        iconPanels[i].refresh();
        iconPanels[i].redraw = true;
        iconPanels[i].y = 115;
        cursorButton.y = iconPanels[anchorX].y + 1;
        cursorButton.redraw = true;
    }

    public static void updateMenuState() {
        if (textVisible || hasLoadedSave) {
            markUnloaded(53);
            loadResources(-1);
            setScreen(6);
            cursorButton.refresh();
            anchorX = difficulty;
            iconPanels[0].reset();
            layoutButtons();
            setRedraw(true);
            setFooterVisible(false, true);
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
            if (Input.pressedMask != 0) {
                setRedraw(true);
                transitioning = true;
                setFooterVisible(false, false);
                layoutButtons();
            }
            if ((Input.heldMask & 0x204020) != 0) {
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
            loadStageData(108);
            preloadResources(8);
        } else if (gameMode == 1) {
            loadSpriteImages();
            loadStageData(108);
            loadTileImages();
            preloadResources(8);
        } else if (gameMode == 2) {
            loadSpriteImages();
            loadStageData(109);
            preloadResources(9);
        }
        active = false;
        isRunning = false;
        clearFailures();
        if (difficulty == 1) {
            // Difficulty 1 uses up one count in cellStates[activePlayer][5] per start, never
            // letting it fall below 0.
            if (cellStates[activePlayer][5] > 0) {
                cellStates[activePlayer][5]--;
            } else {
                cellStates[activePlayer][5] = 0;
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
            arrowSprites[0].align = (short) excludedKind;
            arrowSprites[1].align = (short) excludedKind;
            showMessage(4390929, 0);
        } else {
            excludedKind = 0;
        }
        updateHud();
        isDirty = true;
        setRedraw(true);
        checkCollisions();
        if (difficulty == 0) {
            showMessage(3604480 + fixedSteps[itemIds2[1]], 1);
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
        graphics.drawArc(actorTemplates[i].input.x - 3, actorTemplates[i].input.y - 3, 6, 6, 0, 360);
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
        helpButtons[0].setBounds(39, 7, 96, -99, -99, -99, -99, 2, false);
        helpButtons[0].refresh();
        // Right-aligns the item with a 7 px margin on the 128 px screen.
        helpButtons[1].setBounds(39, (128 - stringWidth(itemNames[1]) - 7), 96, -99, -99, -99, -99, 2, false);
        helpButtons[1].refresh();
        String string = getString(4784148);
        iconPanels[0] = allocWidget(string);
        iconPanels[0].setBounds(39, 7, 40, -99, -99, -99, -99, 2, false);
        iconPanels[0].refresh();
        String string_278_ = getString(gridOffsets[1] == -1 ? 4784149 : 4390938);
        iconPanels[1] = allocWidget(string_278_);
        iconPanels[1].setBounds(39, (128 - stringWidth(string_278_) - 7), 40, -99, -99, -99, -99, 2, false);
        iconPanels[1].refresh();
        overlayPanel.align = 0;
        overlayPanel.style = 0;
        overlayPanel.refresh();
        int i_279_ = itemIds2[0];
        iconSprites[i_279_].setBounds(iconSprites[i_279_].widgetId, 7, 91, -99, 0, -99, -99, 2, false);
        setBlockEnabled(false, i_279_);
        iconSprites[i_279_].refresh();
        i_279_ = itemIds2[1];
        iconSprites[i_279_].setBounds(iconSprites[i_279_].widgetId, 99, 91, -99, 0, -99, -99, 2, false);
        setBlockEnabled(true, i_279_);
        iconSprites[i_279_].refresh();
    }

    public static void initTextPanel() {
        textPanel = new Widget();
        textPanel.setBounds(82, 0, 0, -99, -99, -99, 7, 2, true);
        // Limits drawing to the lower band, y 80 to 120, until updateMenuState restores the full
        // screen.
        clipRect[0] = 0;
        clipRect[1] = 80;
        clipRect[2] = 128;
        clipRect[3] = 40;
        textPanel.refresh();
    }
}
