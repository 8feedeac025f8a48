import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {

    private static Object[] objectCache;
    private static byte[] dataBuffer;
    private static int[] continueGame;
    private static DataInputStream dataStream;
    private static Font font;
    private static Image[] images;
    private static byte mode;
    private static byte step;
    private static byte section;
    public static byte lineHeight;
    private static int focusIndex;
    public static Actor currentPiece;
    public static Actor currentTask;
    public static int byteIndex;
    public static int keyState;
    public static int[] itemIds;
    public static int[] coords;
    public static Actor[] activeSprites;
    public static int menuHeight;
    public static int[][] ranges;
    public static int bestQuality;
    public static Object[][] dataTable;
    public static int failures;
    private static byte[] keyBuffer;
    private static Random random;
    public static boolean bgmFlag;
    public static boolean isLoaded;
    public static byte colorMode;
    public static boolean[] enabledItems;
    public static int fadeLevel;
    public static boolean isDirty2;
    public static boolean isBusy;
    public static boolean isFinished;
    public static int startX;
    public static boolean busy;
    public static int[][][] levelData;
    public static boolean[] completed;
    public static int bonus;
    public static int ammo;
    public static int progress;
    public static int currentSection;
    public static int maxShield;
    public static int loadedUnits;
    public static int armor;
    public static int lastTick;
    public static int exp;
    public static int level;
    public static byte[] tileData;
    public static byte difficulty2;
    public static int stage;
    public static int difficulty;
    public static int gameMode;
    public static int currentScreenId;
    public static int killCount;
    public static boolean bossDefeated;
    public static int activePlayer;
    public static int[][] colorTable;
    public static int[] fixedSteps;
    public static byte cursorMode;
    public static boolean canContinue;
    public static boolean isDirty;
    public static boolean dirty;
    public static int[] animOffsets;
    public static boolean buttonDown;
    public static boolean buttonUp;
    public static int animFrame;
    public static int animTimer;
    public static int cameraZoom;
    public static Actor bgSprite;
    public static Actor bottomPanel;
    public static Actor menuBackItem;
    public static String[] labels2;
    public static Widget activePart;
    public static Widget backButton;
    public static Widget[] arrowButtons;
    public static Widget[] arrowSprites;
    public static Widget[] iconSprites;
    public static boolean[] optionChecked;
    public static Widget[] listPanels;
    public static Widget helpWidget;
    public static Widget lifePanel;
    public static boolean canSkip;
    public static boolean canPause;
    public static Widget[] iconPanels;
    public static int cursorX;
    public static int cursorY;
    public static int cursorCount;
    public static int anchorX;
    public static Widget cursorButton;
    public static int[] clipRect;
    public static int colorA;
    public static int colorB;
    public static Actor[][] collisionPairs;
    public static int animFrame2;
    public static int chapter;
    public static int gridY;
    public static int gridWidth;
    public static int bestScore2;
    public static boolean gridDirty;
    public static boolean gridVisible;
    public static int[][] gridValues;
    public static int bestTime;
    public static int[] gridOffsets;
    public static int currentIndex;
    public static int lastSide;
    public static boolean active;
    public static boolean autoTarget;
    public static boolean isSaving;
    public static boolean cellVisible;
    public static int[] itemIds2;
    public static Actor activeEntity;
    public static Actor[] actorTemplates;
    public static Widget hudLeft;
    public static Widget frameLabel;
    public static boolean hasOverlay;
    public static boolean hudAnimating;
    public static int defaultColor;
    public static Widget[] itemButtons;
    public static Widget selectedItem;
    public static int bonusType;
    public static int bonusSlot;
    public static int delayTicks;
    public static boolean isItemEnabled;
    public static String[] captions;
    public static Image logoImage;
    public static String statusText;
    public static String footerText;
    public static boolean[] footerFlags;
    public static int[] bufferSizes;
    public static int[][] buttonStates;
    public static StringBuffer[][] labelBuffers;
    public static Graphics graphics;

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
            listPanels[2].layout(39, 64, frameLabel.top + frameLabel.height - 13 - 4 + i, -99, -99, 1, 8, 2, true);
            listPanels[2].refresh();
            i += 13;
        }
        setWidgetText(listPanels[1], getString(k));
        listPanels[1].layout(39, 64, frameLabel.top + frameLabel.height - 13 - 4 - i + 0, -99, -99, 1, 8, 2, true);
        listPanels[1].refresh();
        setWidgetText(listPanels[0], getString(j));
        listPanels[0].layout(39, 64, frameLabel.top + frameLabel.height - 13 - 13 - 4 - i + 0 + 0, -99, -99, 1, 8, 2, true);
        listPanels[0].refresh();
        // The cursor sits 1 px below the top of the selected row. anchorX must be a valid
        // listPanels index.
        cursorButton.top = listPanels[anchorX].top + 1;
        cursorButton.visible = true;
        cursorButton.refresh();
    }

    public static void moveSelection() {
        byte byte0 = 0;
        // The down keys are tested first, so if both groups are held the cursor moves down.
        if((Input.keyState & 0x180140) != 0)
            byte0 = 1;
        else
        if((Input.keyState & 0x60014) != 0)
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
            cursorButton.top = listPanels[anchorX].top + 1;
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
        lifePanel.refresh();
        for(int i = 6; i >= 0; i--)
        {
            iconSprites[i].setPosition(89, 84);
            iconSprites[i].setFrame(isItemSelected(i) ? 0 : 0);
            setSlotMarked(false, i);
        }

        iconSprites[anchorX].refresh();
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
        iconPanels[1].value = 1;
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
            iconPanels[j].style = 39;
            iconPanels[j].visible = true;
            iconPanels[j].refresh();
        }

    }

    public static void resetState() {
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
        bottomPanel.sprite.setAction(2);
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
            bottomPanel.posX = 737280;
            bottomPanel.posY = -1949696;
        }
        colorA = defaultColor;
        colorB = 0xffffff;
    }

    public static void buildMessages() {
        for(int i = 0; i < captions.length; i++)
            if(captions[i] != null)
            {
                iconPanels[i] = allocWidget(captions[i]);
                iconPanels[i].style = 39;
                iconPanels[i].setPosition(64, 103 + i * 14);
                iconPanels[i].value = 1;
                iconPanels[i].visible = true;
                iconPanels[i].refresh();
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
            selectedItem.refresh();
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
        hudLeft.refresh();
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
        helpWidget.refresh();
        helpWidget.height = 2;
    }

    public static void showExitPrompt() {
        updateHud();
        stopAll();
        bgSprite.sprite.restart();
        canPause = false;
        setDeadline(3000L);
        loadTileById(91);
        helpWidget.refresh();
        helpWidget.height = 0;
    }

    public static void startNewGame() {
        isSaving = true;
        backButton.activate();
        arrowButtons[lastSide].activate();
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
            progress += loadResources(500);
            if(progress == -1)
                level++;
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
            int i;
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
        if((Input.keyState & 0x40010) != 0 && bossDefeated)
            bossDefeated = false;
        else
        if((Input.keyState & 0x80040) != 0 && !isRecordEmpty(anchorX) && !bossDefeated)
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
        iconPanels[5].state = 0;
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
            iconPanels[5].state = 1;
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
        iconPanels[5].value = value;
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
            switch(arrowSprites[currentIndex].state)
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
        for(Actor actor = bottomPanel; actor != null && actor.slot <= 15; actor = actor.next)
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
        for(Actor actor = Actor.firstActive; actor != null; actor = actor.nextActive)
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
                    int j = AnimTable.frameIndex(actor.sprite.data.frames, actor.sprite.animation, actor.sprite.frame);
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
        for(Actor actor = Actor.firstActive; actor != null; actor = actor.nextActive)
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
        return section;
    }

    public static Font getFont() {
        return font;
    }

    public static byte getMode() {
        return mode;
    }

    public static byte getPhase() {
        return step;
    }

}
