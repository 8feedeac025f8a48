import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
  private static Object[] cache;
  private static byte[] dataBuffer;
  private static int[] xTable;
  private static DataInputStream dataStream;
  private static Font font;
  private static Widget currentItem;
  private static Image[] images;
  private static byte lineHeight;
  private static byte colorMode;
  public static byte difficulty2Stored;
  public static int[] itemIds;
  public static Actor currentModel;
  public static Actor currentPiece;
  public static Actor currentTask;
  public static int menuHeight;
  public static int chapter;
  public static int[] cells;
  public static int body;
  public static int tileIds2;
  public static int[] blockedMask;
  public static int[] coords;
  public static int colorB;
  public static int frameStart;
  public static int enemyX;
  public static int enemyY;
  public static int keyState;
  public static int bestQuality;
  public static int gridY;
  public static int queueCount;
  private static byte[] keyBuffer;
  public static byte inputMode;
  public static boolean[] enabledItems;
  public static boolean isfilling;
  public static boolean isfilling2;
  public static int failures;
  public static int numberOfPlayers;
  public static int[][][] levelData;
  public static int retries;
  public static boolean hasLoadedSave;
  public static boolean effectPlaying;
  public static byte[] kindTable;
  public static byte difficulty2;
  public static int stage;
  public static int difficulty;
  public static int gameMode;
  public static int currentScreenId;
  public static int activePlayer;
  public static boolean isDirty;
  public static byte lastInput;
  public static boolean isRunning;
  public static int[] animOffsets;
  public static boolean buttonUp;
  public static boolean buttonDown;
  public static int animFrame;
  public static int animTimer;
  public static int[] cameraTable;
  public static int cameraZoom;
  public static Actor bgSprite;
  public static Actor bottomPanel;
  public static Widget activePart;
  public static Widget backButton;
  public static Widget[] arrowButtons;
  public static Widget[] arrowSprites;
  public static Widget[] iconSprites;
  public static Widget[] helpButtons;
  public static Widget[] iconPanels;
  public static int cursorX;
  public static int cursorY;
  public static int cursorCount;
  public static boolean iconSelected;
  public static int cursor;
  public static Widget cursorButton;
  public static Widget messagePanel;
  public static int anchorFlags;
  public static Widget confirmPanel;
  public static Widget cancelPanel;
  public static String[] headers;
  public static int bestTarget;
  public static Actor[][] collisionPairs;
  public static int collisionCount;
  public static int endX;
  public static int loadedUnits;
  public static int imageId;
  public static int bestScore2;
  public static boolean gridFocused;
  public static int bestScore;
  public static int[] gridOffsets;
  public static String[] itemNames;
  public static int currentIndex;
  public static int lastSide;
  public static boolean autoTarget;
  public static boolean isSaving;
  public static boolean awaitingRetry;
  public static boolean isBlocked;
  public static boolean isTouching;
  public static int[][] bonusTable;
  public static int cellTotal;
  public static boolean bitsA;
  public static boolean bitsB;
  public static int lineStart;
  public static int heldMask;
  public static int comboCount2;
  public static int hitCount2;
  public static int[] itemIds2;
  public static Actor[] actorTemplates;
  public static boolean enemyAlive;
  public static boolean[] actorEnabled;
  public static int[] actorX;
  public static int[] actorY;
  public static Actor[] actorSlots;
  public static int[] projectileX;
  public static int[] columnOrder;
  public static boolean hasUnlocked;
  public static Widget hudLeft;
  public static Widget bottomBar;
  public static Widget frameLabel;
  public static boolean hasOverlay;
  public static int comboMeter;
  public static int originX;
  public static int originY;
  public static int captionY;
  public static boolean endRequested;
  public static boolean[] footerFlags;
  public static int[][] buttonStates;
  public static StringBuffer[][] labelBuffers;
  public static int queueHead;
  public static int queueTail;
  public static int menuIndex;
  public static String[] dialogs;
  public static int[] dialogIds;
  public static Graphics graphics;
  public static int bonusPoints;
  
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
    messagePanel.anchor = 2;
    messagePanel.style = 1;
    messagePanel.active = true;
    // scrollDown and scrollUp treat this countFields result as the number of wrapped lines.
    anchorFlags = countFields(res);
    
    messagePanel.show();
    bottomBar.width = 90;
    bottomBar.height = 54;
    bottomBar.enabled = false;
    bottomBar.active = true;
    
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
  public static void queueEntry(int kind, int slot) {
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
    if (messagePanel.offset < anchorFlags - 1) {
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
    frameLabel.anchor = 2;
    frameLabel.show();
  }

  private static void layoutBlock(int n, int res, boolean caps, boolean center, int filltext) {
    int width, width2 = 0;
    // The last of the n strings is not measured. With caps it becomes the title moved to the top
    // centre below.
    for (int i = 0; i < n - 1; i++) {
      width = textWidth(getString(res + i));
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
      iconPanels[n - 1].offset |= 1;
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
    
    cursorButton.active = true;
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
    cursor = 0;
    cursorX = flags;
    
    frameLabel.active = true;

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
          iconPanels[i].offset = 1;
          iconPanels[i].x = 64;
          iconPanels[i].active = true;
        }
        frameLabel.enabled = true;
        break;
      case 1:
        layoutRow(7, 4390962, true, true);
        layoutBlock(7, 4390962, true, true, -1);
       
        cursorCount = 6;
        effectPlaying = false;
        for (int i = 0; i < 8; i++) {
          iconPanels[i].active = true;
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
          iconPanels[i].active = true;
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
        iconPanels[3].offset |= 1;
        iconPanels[4].offset |= 1;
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
      iconPanels[i].active = false;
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
        if (State.stack[State.top] != 37) {
          cursorButton.draw(graphics, 0, 0);
        }
       
        iconPanels[cursor].dirty = true;
        // Adding cursorCount before the modulo keeps the index non-negative, since Java's % keeps
        // the sign of the dividend: cursor 0, direction -1, count 6 gives 5. Direction reaches ±2
        // when both key pairs are held, which still wraps for counts of 2 or more. cursorCount
        // must not be zero.
        cursor = (cursor + direction + cursorCount) % cursorCount;
        cursorButton.x = iconPanels[cursor].x - 5 - 2;
        cursorButton.y = iconPanels[cursor].y + 1;
        cursorButton.dirty = true;
        iconPanels[cursor].dirty = true;
      } else if (!two) {
        iconPanels[cursor].hide();
        cursor = (cursor + direction + cursorCount) % cursorCount;
        iconPanels[cursor].show();
      } else {
        if (direction < 0) {
          iconPanels[(cursor - 2 + cursorCount) % cursorCount].show();
          cursor--;
        } else {
          iconPanels[(cursor + 2 + cursorCount) % cursorCount].show();
          cursor++;
        }
        cursor = (cursor + cursorCount) % cursorCount;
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
    if (collisionCount >= 200) {
      System.err.println("WARNING: Cannot add to collision list: full.");
      return;
    }
    
    /* skip a pair that repeats the last entry */
    if (collisionCount > 0 && actor == collisionPairs[collisionCount - 1][0] && hittable == collisionPairs[collisionCount - 1][1]) {
      return;
    }
  
    // Only the last entry is compared, so the sequence A-B, C-D, A-B still stores A-B twice.
    collisionPairs[collisionCount][0] = actor;
    collisionPairs[collisionCount][1] = hittable;
    collisionCount++;
  }

  private static void resetCollisionState() {
    cellTotal = 0;
    bitsA = bitsB = false;
    lineStart = 0;
    heldMask = 0;
    hitCount2 = 0;
  }
  
  public static void resetState() {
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
    footerFlags[0] = false;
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
    iconSprites[itemIds2[0]].active = true;
    iconSprites[itemIds2[1]].active = true;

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
        bgSprite.sprite.active = false;
      }
    }
    if (backButton != null) {
      backButton.hide();
      if (MenuScreen.hasOverlay) {
        backButton.active = false;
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
}
