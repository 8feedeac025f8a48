import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite definition (the "painter" of a Widget): frame rectangles in a sheet image and the
 * animation table. It is parsed from the raw resource that a kind row's +0 names, all numbers
 * big-endian shorts:
 * <pre>
 * frameCount, frameCount x (sx, sy, w, h, ox, oy),
 * animCount, animCount x (stepCount, stepCount x (frameId, duration))
 * </pre>
 * ox, oy is the offset of the rectangle's top-left corner from the pivot. A definition may
 * have no animations; then a widget's frame number is the frame id itself.
 */
public final class SpriteDef {
    /** 6 shorts per frame: sx, sy, w, h, ox, oy. */
    public short[] rects;
    /** animations[anim] = {frameId, duration, frameId, duration, ...}; durations in game frames. */
    public short[][] animations;

    public SpriteDef(byte[] data) {
        rects = new short[0];
        animations = new short[0][];
        if (data == null || data.length < 2) {
            return;
        }
        int p = 0;
        int n = readShort(data, p);
        p += 2;
        rects = new short[n * 6];
        for (int i = 0; i < rects.length; i++, p += 2) {
            rects[i] = readShort(data, p);
        }
        int anims = p + 2 <= data.length ? readShort(data, p) : 0;
        p += 2;
        animations = new short[anims][];
        for (int a = 0; a < anims; a++) {
            int steps = readShort(data, p);
            p += 2;
            short[] table = new short[steps * 2];
            for (int i = 0; i < table.length; i++, p += 2) {
                table[i] = readShort(data, p);
            }
            animations[a] = table;
        }
    }

    /**
     * Draws frame frameId from w.images[0] with its pivot at (x, y). Flags bit 0 mirrors the
     * frame horizontally about the pivot. Nothing is drawn without an image or for an unknown
     * frame.
     */
    public void drawFrame(Widget w, int frameId, int x, int y, int flags, Graphics g) {
        if (w == null || w.images == null || w.images.length == 0 || w.images[0] == null) {
            return;
        }
        if (frameId < 0 || frameId * 6 + 6 > rects.length) {
            return;
        }
        Image img = w.images[0];
        int o = frameId * 6;
        int sx = rects[o], sy = rects[o + 1], fw = rects[o + 2], fh = rects[o + 3];
        int ox = rects[o + 4], oy = rects[o + 5];
        // drawRegion refuses a region that leaves the image, so clamp it to the sheet.
        if (sx < 0 || sy < 0) {
            return;
        }
        if (sx + fw > img.getWidth()) {
            fw = img.getWidth() - sx;
        }
        if (sy + fh > img.getHeight()) {
            fh = img.getHeight() - sy;
        }
        if (fw <= 0 || fh <= 0) {
            return;
        }
        if ((flags & 1) != 0) {
            g.drawRegion(img, sx, sy, fw, fh, Sprite.TRANS_MIRROR, x - ox - fw, y + oy,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, sx, sy, fw, fh, Sprite.TRANS_NONE, x + ox, y + oy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static short readShort(byte[] d, int p) {
        return (short) ((d[p] << 8) | (d[p + 1] & 0xFF));
    }
}
