import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen object with three faces:
 * <ul>
 * <li>a text label (widgetId -2 or 39): the text is MenuScreen.widgetTexts[animation];</li>
 * <li>a box panel (kinds 55 and 60, or any widget without a painter, width and height above 0);</li>
 * <li>a sprite: a sprite definition (painter) plus the sheet image images[0], animated through
 * animation / frame / tick.</li>
 * </ul>
 * Graphics come from the kind record kindTable[9*k]: int def at +0, int image at +4 (big-endian,
 * -1 = none), flag byte at +8. A definition is parsed when it is bound and kept in a cache, so the
 * callers may release the resource right after.
 *
 * Visible widgets are those whose list node (MenuScreen.lineHead ... lineTail) is not disabled and
 * whose visible flag is set. paintAll draws all of them every frame, in layer order, on top of
 * the finished frame: give it the Graphics of an image that is first filled with a copy of
 * MenuScreen's offscreen image, not MenuScreen.graphics itself. MenuScreen erases and repaints its
 * backgrounds only where its own logic draws, so widget pixels left in the offscreen image would
 * stay behind when a widget moves (the menu cursor), hides (soft-key labels), changes text or
 * steps a transparent animation.
 */
public final class Widget {

    /** Kind id: -1 free pool item, -2 freshly allocated text, 39 text, otherwise a kind record. */
    public int widgetId = -1;
    public int x;
    public int y;
    /** Pixel size of the box panels. */
    public int width;
    public int height;
    /** Current animation; for text the slot in MenuScreen.widgetTexts. */
    public int animation;
    /** Step within the current animation (a frame id when the animation has no such step). */
    public short frame;
    /** Game frames spent in the current step. */
    public int tick;
    /** Animation that follows the current one when it ends; -1 = wrap to its first step. */
    public int nextAnimation = -1;
    /** Added to tick on each advance(). */
    public int rate = 1;
    /** Text: bit 0 = x is the centre. Sprites: draw flags for the painter (bit 0 is the mirror). */
    public int flags;
    /** Text: number of lines skipped at the top (the message box scrolls three at a time). */
    public int offset;
    /** setup argument 6; used as the paint layer (low first). */
    public int paintLayer;
    /** 0 inert, 1 animated (advance steps it), 2 static UI or text. */
    public int mode;
    /** Text wrap width; a text with a wrap width shows one page of three lines from offset. */
    public int wrapWidth;
    public boolean dirty = true;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean highlighted;
    /** While set, advance() keeps the current step. */
    public boolean phaseLocked;
    /** images[0] is the sheet image the painter draws from. */
    public Image[] images;
    /** The parsed sprite definition; null for text and box panels. */
    public SpriteDef painter;

    /** Colour schemes (table colours 0..7), the first four ints of each MenuScreen.tableColorData row;
     *  colorSchemes[n][3] is the scheme's RGB swatch colour. */
    public static int[][] colorSchemes = new int[8][4];

    /** Lines shown at once by a text with a wrap width (the message box page). */
    private static final int PAGE_LINES = 3;
    /** Layer bonus that keeps text above every sprite and box. */
    private static final int TEXT_LAYER = 1 << 16;

    /** Parsed definitions by resource id, shared by every widget that binds them. */
    private static SpriteDef[] definitions = new SpriteDef[128];
    /** paintAll's sort buffer. */
    private static Widget[] order = new Widget[64];

    /** This widget's node in the display list, created by the first show(). */
    private MoveLine node;
    /** Bound definition and image resources, -1 when none. */
    private int defId = -1;
    private int imageId = -1;
    /** Draw mirrored (painter flag bit 0). */
    private boolean mirror;
    /** Set by advance(), cleared by paintAll: a widget steps at most once per painted frame. */
    private boolean advanced;

    public Widget() {
        images = new Image[1];
    }

    public Widget(int def, int img) {
        this(def, img, -1, 0, false, (byte) 0);
    }

    /**
     * @param pal   palette variant, always -1 in the code; not used
     * @param slot  always 0 in the code; not used
     * @param mirror draw mirrored horizontally
     * @param flags the kind record's flag byte, kept as the draw flags
     */
    public Widget(int def, int img, int pal, int slot, boolean mirror, byte flags) {
        images = new Image[1];
        loadFrames(def, img, pal, mirror);
        this.flags = flags;
    }

    // ------------------------------------------------------------------ configuration

    /**
     * Configures the widget; every int argument equal to -99 keeps the current value. A new kind
     * id (not a text id) rebinds the graphics from its kind record. Does not show the widget.
     */
    public void setup(int id, int px, int py, int anim, int frm, int flg, int layer, int mod,
            boolean drt) {
        if (id != -99) {
            if ((id != widgetId || painter == null) && !isTextId(id)) {
                bindKind(id);
            }
            widgetId = id;
        }
        if (px != -99) {
            x = px;
        }
        if (py != -99) {
            y = py;
        }
        if (anim != -99) {
            animation = anim;
        }
        if (frm != -99) {
            frame = (short) frm;
            tick = 0;
        }
        if (flg != -99) {
            flags = flg;
        }
        if (layer != -99) {
            paintLayer = layer;
        }
        if (mod != -99) {
            mode = mod;
        }
        dirty = drt;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
        dirty = true;
    }

    public void setFrame(int n) {
        frame = (short) n;
        tick = 0;
        dirty = true;
    }

    /** Starts animation n from its first step; does nothing when n is already playing. */
    public void setAnimation(int n) {
        if (n != animation) {
            animation = n;
            frame = 0;
            tick = 0;
            dirty = true;
        }
    }

    public void setNextAnimation(int n) {
        nextAnimation = n;
    }

    /**
     * Binds definition def (parsed now, or taken from the cache) and image img into images[0].
     * A negative id leaves that part as it is. Resources that are not loaded yet are bound later,
     * on show() or paint().
     */
    public void loadFrames(int def, int img, int pal, boolean mirror) {
        this.mirror = mirror;
        if (def >= 0) {
            defId = def;
            painter = definition(def);
        }
        if (img >= 0) {
            imageId = img;
            if (images == null || images.length == 0) {
                images = new Image[1];
            }
            images[0] = MenuScreen.getImage(img);
        }
        dirty = true;
    }

    // ------------------------------------------------------------------ animation

    /**
     * One game frame: when mode is 1, enabled and not phase-locked, tick grows by rate and the
     * step moves on once tick reaches the step's duration. After the last step the animation
     * switches to nextAnimation (which stays set) or wraps to step 0. A step whose duration is 0
     * or less is held. A frame outside the animation is a fixed frame id and is kept.
     */
    public void advance() {
        advanced = true;
        if (mode != 1 || !enabled || phaseLocked || painter == null) {
            return;
        }
        short[][] table = painter.animations;
        int steps = AnimTable.stepCount(table, animation);
        if (steps == 0 || frame < 0 || frame >= steps) {
            return;
        }
        tick += rate;
        boolean changed = false;
        for (int guard = 0; guard < 64; guard++) {
            int duration = AnimTable.duration(table, animation, frame);
            if (duration <= 0) {
                tick = 0;
                break;
            }
            if (tick < duration) {
                break;
            }
            tick -= duration;
            changed = true;
            if (frame + 1 < steps) {
                frame++;
            } else {
                if (nextAnimation >= 0 && AnimTable.stepCount(table, nextAnimation) > 0) {
                    animation = nextAnimation;
                    steps = AnimTable.stepCount(table, animation);
                }
                frame = 0;
            }
        }
        if (changed) {
            dirty = true;
        }
    }

    /** Rewinds the current animation; keeps animation and nextAnimation. */
    public void reset() {
        frame = 0;
        tick = 0;
        dirty = true;
    }

    public void restart() {
        reset();
        show();
    }

    // ------------------------------------------------------------------ display list

    /**
     * Puts the widget on screen: creates its list node on first use (appended at
     * MenuScreen.lineTail), enables the node and sets visible and dirty.
     */
    public void show() {
        if (node == null) {
            node = new MoveLine(this);
            if (MenuScreen.lineHead == null) {
                MenuScreen.lineHead = node;
            } else {
                MoveLine tail = MenuScreen.lineTail;
                if (tail == null) {
                    tail = MenuScreen.lineHead;
                }
                while (tail.next != null) {
                    tail = tail.next;
                }
                tail.next = node;
            }
            MenuScreen.lineTail = node;
        }
        node.disabled = false;
        visible = true;
        dirty = true;
        bindLazily();
    }

    /** Takes the widget off screen; its node stays in the list for the next show(). */
    public void hide() {
        if (node != null) {
            node.disabled = true;
        }
        dirty = true;
    }

    /** True while the widget is shown: it has an enabled node and is visible. */
    public boolean isShown() {
        return node != null && !node.disabled && visible;
    }

    // ------------------------------------------------------------------ drawing

    /**
     * Draws frame frameId of the definition at the pivot (px, py), with the full clip unless a
     * preview (MenuScreen.drawingPreview) keeps the caller's. Draws nothing without a
     * definition, an image or such a frame.
     */
    public void draw(int frameId, int px, int py, Graphics g) {
        bindLazily();
        SpriteDef p = painter;
        if (p == null || images == null || images.length == 0 || images[0] == null) {
            return;
        }
        short[] rects = p.rects;
        if (rects == null || frameId < 0 || frameId * 6 + 5 >= rects.length) {
            return;
        }
        if (!MenuScreen.drawingPreview) {
            // Only a preview (a portrait in its box) keeps the caller's clip.
            g.setClip(0, 0, 128, 160);
        }
        p.drawFrame(this, frameId, px, py, (flags & ~1) | (mirror ? 1 : 0), g);
    }

    public void drawFrame(int frameId, Graphics g) {
        draw(frameId, x, y, g);
    }

    /**
     * Draws the whole widget moved by (dx, dy) with the full clip, and clears dirty. Text goes
     * through MenuScreen's text routines, a box panel is a framed black box, a sprite draws the
     * frame of its current animation step.
     */
    public void paint(Graphics g, int dx, int dy) {
        g.setClip(0, 0, 176, 220);
        if (isTextId(widgetId)) {
            paintText(g, x + dx, y + dy);
        } else {
            bindLazily();
            if (isBox()) {
                MenuScreen.fillRoundBox(g, x + dx, y + dy, width, height, 0x000000,
                        enabled ? 0xFFFFFF : 0x7F7F7F);
            } else if (painter != null) {
                draw(AnimTable.frameIndex(painter.animations, animation, frame), x + dx, y + dy, g);
            }
        }
        dirty = false;
    }

    private void paintText(Graphics g, int px, int py) {
        String[] texts = MenuScreen.widgetTexts;
        if (texts == null || animation < 0 || animation >= texts.length) {
            return;
        }
        String s = texts[animation];
        if (s == null && flags != 0) {
            // A label with no text and a colour in flags is a colour swatch (the options' table
            // colour): framed white while its row is selected (frame 1), crossed while locked.
            g.setColor(flags & 0xFFFFFF);
            g.fillRect(px - 9, py + 2, 18, 9);
            g.setColor(frame == 1 ? 0xFFFFFF : 0x7F7F7F);
            g.drawRect(px - 10, py + 1, 19, 10);
            if (highlighted) {
                g.drawLine(px - 10, py + 11, px + 9, py + 1);
            }
            return;
        }
        if (s == null || s.length() == 0) {
            return;
        }
        // Skip offset lines; an offset past the last line shows the text from its start.
        int start = 0;
        for (int skip = offset; skip > 0; skip--) {
            int k = lineEnd(s, start);
            if (k < 0) {
                start = 0;
                break;
            }
            start = k + 1;
        }
        int end = s.length();
        if (wrapWidth > 0) {
            // One page: at most three lines from start.
            int from = start;
            for (int line = 1; line <= PAGE_LINES; line++) {
                int k = lineEnd(s, from);
                if (k < 0) {
                    break;
                }
                if (line == PAGE_LINES) {
                    end = k;
                    break;
                }
                from = k + 1;
            }
        }
        if (start > 0 || end < s.length()) {
            s = s.substring(start, end);
        }
        int v = highlighted ? 1 : 0;
        if ((flags & 1) != 0) {
            MenuScreen.drawLines(g, s, px, py, v);
        } else {
            MenuScreen.drawMarkupText(g, s, px, py, v);
        }
    }

    /** Index of the next line break ('|' or DEL) at or after from, or -1. */
    private static int lineEnd(String s, int from) {
        int a = s.indexOf('|', from);
        int b = s.indexOf(127, from);
        if (a < 0) {
            return b;
        }
        if (b < 0) {
            return a;
        }
        return a < b ? a : b;
    }

    // ------------------------------------------------------------------ statics

    /**
     * Paints every shown widget (enabled node, visible) once, after stepping the animated ones
     * (mode 1) that were not already stepped since the last call. Order: ascending paintLayer
     * (layer), text above sprites and boxes, list order among equals. Meant for a Graphics that
     * is rebuilt every frame from MenuScreen's offscreen image (see the class notes); call it on
     * the game thread, as the text routines keep static state.
     */
    public static void paintAll(Graphics g) {
        int n = 0;
        for (MoveLine line = MenuScreen.lineHead; line != null; line = line.next) {
            Widget w = line.widget;
            if (w == null) {
                continue;
            }
            if (!line.disabled && w.visible) {
                if (w.mode == 1 && !w.advanced) {
                    w.advance();
                }
                if (n == order.length) {
                    Widget[] bigger = new Widget[n * 2];
                    System.arraycopy(order, 0, bigger, 0, n);
                    order = bigger;
                }
                // Stable insertion by layer.
                int key = w.layer();
                int i = n;
                while (i > 0 && order[i - 1].layer() > key) {
                    order[i] = order[i - 1];
                    i--;
                }
                order[i] = w;
                n++;
            }
            w.advanced = false;
        }
        for (int i = 0; i < n; i++) {
            order[i].paint(g, 0, 0);
            order[i] = null;
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Colour scheme n (the table colour, 0..7) was chosen: marks every widget for repaint. No
     * widget is drawn differently per scheme; the table's own colour is MenuScreen's.
     */
    public static void selectColorScheme(int n) {
        markAllDirty();
    }

    /** Marks every widget of the list dirty; nothing is hidden. */
    public static void markAllDirty() {
        for (MoveLine line = MenuScreen.lineHead; line != null; line = line.next) {
            if (line.widget != null) {
                line.widget.dirty = true;
            }
        }
    }

    /**
     * A filled ball of diameter d with its bounding box at (x, y): colour 0 is the white cue ball,
     * other colours take the scheme colour colorSchemes[c][3].
     */
    public static void drawCircle(Graphics g, int c, int x, int y, int d) {
        int rgb = 0xFFFFFF;
        if (c > 0 && colorSchemes != null && c < colorSchemes.length && colorSchemes[c] != null && colorSchemes[c].length > 3) {
            rgb = colorSchemes[c][3];
        }
        g.setColor(rgb);
        g.fillArc(x, y, d, d, 0, 360);
        g.setColor(0x808080);
        g.drawArc(x, y, d - 1, d - 1, 0, 360);
    }

    // ------------------------------------------------------------------ binding

    private static boolean isTextId(int id) {
        return id == 39 || id == -2;
    }

    private boolean isBox() {
        return width > 0 && height > 0 && (painter == null || widgetId == 55 || widgetId == 60);
    }

    private int layer() {
        return isTextId(widgetId) ? paintLayer + TEXT_LAYER : paintLayer;
    }

    /** Binds the graphics of kind record k (a missing table or row leaves them as they are). */
    private void bindKind(int k) {
        byte[] table = MenuScreen.kindTable;
        if (k < 0 || table == null || 9 * k + 8 >= table.length) {
            return;
        }
        int def = MenuScreen.readInt(table, 9 * k);
        int img = MenuScreen.readInt(table, 9 * k + 4);
        if (def < 0 && img < 0) {
            return;
        }
        // A kind's record replaces the whole binding.
        mirror = false;
        defId = def;
        painter = def >= 0 ? definition(def) : null;
        imageId = img;
        if (images == null || images.length == 0) {
            images = new Image[1];
        }
        images[0] = img >= 0 ? MenuScreen.getImage(img) : null;
        dirty = true;
    }

    /** Completes a binding whose resources were not loaded before. */
    private void bindLazily() {
        if (painter == null) {
            if (defId >= 0) {
                painter = definition(defId);
            } else if (widgetId >= 0 && !isTextId(widgetId)) {
                bindKind(widgetId);
            }
        }
        if (imageId >= 0 && images != null && images.length > 0 && images[0] == null) {
            images[0] = MenuScreen.getImage(imageId);
        }
    }

    /** The parsed definition of resource id, from the cache or parsed now; null when absent. */
    private static SpriteDef definition(int id) {
        if (id < definitions.length && definitions[id] != null) {
            return definitions[id];
        }
        byte[] data = MenuScreen.getByteResource(id);
        if (data == null) {
            return null;
        }
        SpriteDef def = new SpriteDef(data);
        if (id >= definitions.length) {
            SpriteDef[] bigger = new SpriteDef[id + 32];
            System.arraycopy(definitions, 0, bigger, 0, definitions.length);
            definitions = bigger;
        }
        definitions[id] = def;
        return def;
    }
}
