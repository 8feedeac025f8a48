import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    private static DataInputStream resourceStream;
    private static Object[] resourceCache;
    public static MoveLine lineHead;
    public static MoveLine lineTail;
    private static byte fontStyle;
    public static byte lineHeight;
    public static int entryCount;
    public static int[] entries;
    public static int entryIndexA;
    public static int[] entryValues;
    public static int menuCursor;
    public static int menuOffset;
    public static int menuWidth;
    public static int menuHeight;
    public static byte alignment;
    private static Random random;
    public static boolean bgmFlag;
    public static boolean gameOver;
    public static byte colorMode;
    public static boolean[] enabledItems;
    public static int selectedRow;
    public static boolean listDirty;
    public static boolean dirty3;
    public static boolean busy;
    public static int difficulty;
    public static int gameMode;
    public static int killCount;
    public static int activePlayer;
    public static String[] labels;
    public static int[][] colorTable;
    public static boolean canContinue;
    public static boolean dirty;
    public static int[] animOffsets;
    public static String[] labels2;
    public static Widget[] hudPanels;
    public static Widget helpPanel;
    public static Widget[] iconSprites;
    public static Widget[] buttons;
    public static int anchorX;
    public static boolean drawingPreview;
    public static boolean textDone;
    public static int[] clipRect;
    public static Widget choicePanel;
    public static int currentColor;
    public static int headerCount;
    public static int colorA;
    public static int colorB;
    public static int bonusBase;
    public static int cellSpacing;
    public static int[][] cellBounds;
    public static long lastTick2;
    public static boolean pauseRequested;
    public static boolean fromMenu;
    public static boolean exitRequested;
    public static int animOffset;
    public static boolean transitioning;
    private static Image[] images;
    private static Font font;
    public static int originX;
    public static int originY;
    public static Image logoImage;
    public static boolean[] footerHidden;
    public static int[][] states;
    public static StringBuffer[][] labelBuffers;
    public static Graphics graphics;
    public static int clipDepth;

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
                buttons[1].stop();
                choicePanel.setPosition(5, 150);
                choicePanel.update();
            } else {
                choicePanel.stop();
                MenuScreen.footerHidden[0] = true;
                MenuScreen.setWidgetText(MenuScreen.buttons[0], getString(rightLabel));
                buttons[0].x = 2;
                buttons[0].y = 148;
                buttons[0].flags = 0;
                buttons[0].update();
            }
        } else {
            hideButton(1);
            System.out.println("kSoftTextRight");
        }

        if (leftLabel != -1) {
            if (leftLabel == 4784138) {
                buttons[1].stop();
                choicePanel.setPosition(122, 150);
                choicePanel.update();
            } else {
                choicePanel.stop();
                MenuScreen.footerHidden[1] = true;
                MenuScreen.setWidgetText(MenuScreen.buttons[1], getString(leftLabel));
                // Right-aligns the label: its right edge sits 2 px inside x 126.
                buttons[1].x = 126 - stringWidth(MenuScreen.getString(leftLabel)) - 2;
                buttons[1].y = 148;
                buttons[1].flags = 0;
                buttons[1].update();
            }
        } else {
            // When the right side already took the choice panel, button 0 is hidden instead of
            // button 1.
            hideButton((rightLabel == 4784138 ? 0 : 1));

        }
    }

    /**
     * Stops the button only if it is showing, so calling this twice is harmless.
     */
    public static void hideButton(int idx) {
        if (isSlotActive(idx)) {
            buttons[idx].stop();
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
            if (states[i][0] == 0 || states[i][0] == 1) {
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
        int level = states[i][4] >> 1;
        // Two steps per level out of 12, so level 3 gives 3 * 2 * 100 / 12 = 50%.
        int progress = level * 2 * 100 / 12;
        int levelDisplay = level;
        // Levels from states[i][1] upward are shifted by one, so the name lookup skips that entry.
        if (level >= states[i][1]) {
            levelDisplay = level + 1;
        }
        switch (states[i][0]) {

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

        setBlockEnabled(false, states[i][1]);
        // The flag is held only while the icon sprite is drawn and is cleared right after it.
        MenuScreen.drawingPreview = true;
        g.setClip(gfxLeft + 4, top + 4, 22, 30);
        MenuScreen.iconSprites[states[i][1]].draw(0, gfxLeft + 4, top + 4 + 30, g);
        MenuScreen.drawingPreview = false;
        g.setColor(3355545);
        g.setClip(gfxLeft + 4, top + 4, 22, 30);
        g.drawRect(gfxLeft + 4, top + 4, 21, 29);

        drawMarkupText(g, labelBuffers[i][0].toString(), gfxLeft + 28, top + 3, 0);
        drawMarkupText(g, getString(4718610 + states[i][2]), gfxLeft + 28, top + 17, 0);
        drawMarkupText(g, Strings.format(getString(4784160), states[i][3]), gfxLeft + 28, top + 30, 0);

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

                if (selectedRow == value + 1) {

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
        int txtY = (top + (bc - 4)) - AnimTable.getOffset(35, 0);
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
        if (states[activePlayer][3] < cellSpacing) {
            top -= 2;
            bc += 2;
        }

        fillFramed(g, 0, top, 128, bc + 10, 0);

        String prompt = getString(4456448);
        int x = 128 >> 1;
        drawLines(g, prompt, x, top + 5, 0);

        int level = states[activePlayer][4] >> 1;
        // The three cost lines and the arrows appear only when states[activePlayer][3] reaches the
        // first cellBounds value for this level.
        if (states[activePlayer][3] >= cellBounds[level][0]) {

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
            buf.append(prompt).append(Strings.format(getString(4784160), states[activePlayer][3]));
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
        loadResources(20);
        loadResources(21);
        loadQueued(-1);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        Widget.resetAll();
        drawCorners(graphics);
    }

    private static void drawBackdrop(Graphics graphics) {
        loadResources(22);
        loadQueued(-1);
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
                    drawHints(graphics);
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
        int spriteIdx = AnimTable.getFrame(
                helpPanel.animId, helpPanel.index,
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
                if (node.widget.animId == 0) {
                    node.widget.mode = 1;
                }
                node.widget.update();
            }
            node = node.next;
        }
    }

    static public void stopAll() {
        // Stops every widget in the list, including disabled ones, which tickAll skips.
        MoveLine node = MenuScreen.lineHead;
        while (node != null) {
            node.widget.stop();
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
            if (hudPanels[i].animId == -1) {
                labels2[i] = text;
                hudPanels[i].animId = -2;
                hudPanels[i].index = i;
                hudPanels[i].flags = 0;
                return hudPanels[i];
            }
        }
        return hudPanels[50];
    }

    public static void setWidgetText(Widget widget, String text) {
        if (widget != null) {
            labels2[widget.index] = text;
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
        widget.stop();
        labels2[widget.index] = null;
        widget.animId = -1;
        widget.flags = 0;
        widget.frame = 0;
    }
}
