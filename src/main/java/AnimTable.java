/**
 * Static helpers over a sprite definition's animation table.
 *
 * The table is SpriteDef.animations: table[anim] = {frameId, duration, frameId, duration, ...}, with
 * durations in game frames. A step is one (frameId, duration) pair.
 */
public final class AnimTable {

    private AnimTable() {
    }

    /**
     * Returns the frame id shown at step {@code step} of animation {@code anim}. When the table,
     * the animation or the step does not exist, the step itself is returned as the frame id:
     * static sprites rely on that (the scroll arrows use setFrame(0/1), the ball indicators use
     * frame = ball number).
     */
    public static int frameIndex(short[][] table, int anim, int step) {
        if (table == null || anim < 0 || anim >= table.length) {
            return step;
        }
        short[] steps = table[anim];
        if (steps == null || step < 0 || 2 * step >= steps.length) {
            return step;
        }
        return steps[2 * step];
    }

    /**
     * Number of steps of animation {@code anim}, or 0 when it does not exist.
     */
    public static int stepCount(short[][] table, int anim) {
        if (table == null || anim < 0 || anim >= table.length || table[anim] == null) {
            return 0;
        }
        return table[anim].length >> 1;
    }

    /**
     * Duration in game frames of step {@code step} of animation {@code anim}; 0 when the step
     * does not exist or has no duration (a step of duration 0 or less is held).
     */
    public static int duration(short[][] table, int anim, int step) {
        if (table == null || anim < 0 || anim >= table.length) {
            return 0;
        }
        short[] steps = table[anim];
        if (steps == null || step < 0 || 2 * step + 1 >= steps.length) {
            return 0;
        }
        return steps[2 * step + 1];
    }

    /**
     * Vertical text metric of a text kind (kind 35, variant 0 is the menu font): the line height
     * the text routines use, 13 px with the default metrics.
     */
    public static int textLineHeight(int kind, int variant) {
        int h = MenuScreen.lineHeight;
        return h > 0 ? h : 13;
    }
}
