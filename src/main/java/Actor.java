/**
 * A table object: a ball (kind 1), a pocket (kind 2), a cushion segment (kind 8), a cushion point
 * (kind 16) or a screen holder (kind 512, a Widget with no physics), plus the ball physics.
 *
 * Coordinates are world fixed point with 14 fraction bits (16384 = one table pixel); world y is
 * screen y negated, so a ball at world (x, y) is drawn at screen ((x+8192)>>14, (-y+8192)>>14).
 * The ball radius is 2.5 px (40960).
 *
 * Motion state of a ball (body == this):
 *   linear velocity V = heading * speed (heading unit length, speed >= 0, px per second << 14);
 *   roll vector     W = rollVelocity (the surface speed of the ball's roll, same units). V == W is
 *                   natural roll; W ahead of V is top spin (follow), W behind V is back spin (draw),
 *                   a sideways W curves the path (masse);
 *   side spin       spin (14-bit, +1.0 = full right english, i.e. counter-clockwise seen from above);
 *   jump            lift, liftDecay (per jump tick), height jumpHeight (a ball with jumpHeight > 0 is in the
 *                   air: it has no table friction, flies over balls and pockets, cushions still hold it).
 * busy != 0 means the ball is moving (setting busy = 1 starts it; speed alone never does).
 *
 * The game runs at about 15 frames per second; one sweep(..., true, ...) call is one frame.
 *
 * Driving a shot: after the final applyStroke(cue, false), set cue.busy = 1; then, once per
 * frame, call Actor.sweep(Actor.sweepBuf, 1024, true, true, true) (it reports every contact to
 * MenuScreen.handleCollision and moves the sprites) until it returns 0: all balls are at rest
 * (busy == 0, atRest), pocketed ones have pocket/pocketed set, state 2, hidden unless id 0.
 */
public class Actor {

    // ---------------------------------------------------------------- tunables (private)

    /** Frames per second of the game loop; one live sweep advances 1/FPS s. */
    private static final int FPS = 15;
    /** Ball radius, 2.5 px. */
    private static final int RADIUS = 40960;
    /** Sliding friction deceleration, px/s^2. */
    private static final int A_SLIDE = 80;
    /** Rolling friction deceleration, px/s^2. powerForLeg is the inverse of this. */
    private static final int A_ROLL = 24;
    /** Ball-ball restitution (14-bit). */
    private static final int E_BALL = 15565;          // 0.95
    /** Cushion: V and W are mirrored about the contact normal and scaled by this (14-bit). */
    private static final int E_CUSHION = 12288;       // 0.75
    /** Side-spin throw off a cushion: tangential speed added per unit spin, times |V.n| (14-bit). */
    private static final int K_ENGLISH = 8192;        // 0.5
    /** Jump ticks per frame (each tick: jumpHeight += lift; lift -= liftDecay). */
    private static final int JUMP_TICKS = 3;
    /** Speed a pocketed ball moves towards the pocket centre, per frame (1.5 px). */
    private static final int DROP_STEP = 24576;
    /** Frames after which a pocketed ball is finished in any case. */
    private static final int DROP_FRAMES = 8;
    /** Extra capture radius of a pocket beyond |aim point - pocket| (0.625 px). */
    private static final int POCKET_SLACK = RADIUS / 4;
    /** Contact solving works in 1/256 px ("q" units): world >> Q_SHIFT. */
    private static final int Q_SHIFT = 6;
    private static final int R_Q = RADIUS >> Q_SHIFT;            // 640
    private static final int MAX_EVENTS = 64;
    private static final int MAX_BALLS = 32;

    // ---------------------------------------------------------------- static members

    /** Pocket list (kind 2 actors, linked through next by the constructor). */
    public static Actor firstPocket;
    /** Cushion segments (kind 8), filled by spawnEntry; null entries are skipped. */
    public static Actor[] lines = new Actor[24];
    /** Cushion points (kind 16), filled by spawnEntry; null entries are skipped. 24 segments in up
     *  to 6 chains give at most 30 points. */
    public static Actor[] markers = new Actor[48];
    /** Owner of the AI's bank frames: an unlinked cushion-type actor. */
    public static Actor sentinel = new Actor(8, null);
    /** The shared ghost ball of the AI's test sweeps (x, y, delta, busy). Not a table ball. */
    public static Actor probe = new Actor(1, null);
    /**
     * Small scratch. A live sweep writes [0] = balls still moving, [1] = contacts reported in that
     * frame (when the buffer passed has room); setAnchor writes [2], [3]. A test sweep writes nothing.
     */
    public static int[] sweepBuf = new int[4];
    /** Scratch int[2] stack for MenuScreen: push coordStack[++stackSize], pop stackSize--. */
    public static int[][] coordStack = new int[8][];
    public static int stackSize = -1;

    static {
        for (int i = 0; i < coordStack.length; i++) {
            coordStack[i] = new int[2];
        }
    }

    // ---------------------------------------------------------------- instance members

    /** Object type: 1 ball, 2 pocket, 8 cushion segment, 16 cushion point, 512 screen holder. */
    public int kind;
    /** Ball number 0..15 (0 = cue ball) / record kind / resource id of a holder; -1 if unset. */
    public int id;
    public Widget sprite;
    /** Ball chain (from MenuScreen.actorListHead) or pocket list (from firstPocket). */
    public Actor next;
    /** World position, 14-bit fixed point. */
    public int x, y;
    /** Ball: rack spot. Pocket: aim point. Segment: start point. */
    public int[] origin;
    public int[] endPoint, direction, normal;
    /** Physics state holder: this for balls, null otherwise. */
    public Actor body;
    /** Displacement of a test sweep (probe) / of the current frame (live balls). */
    public int[] delta;
    /** Non-zero while moving. Setting busy = 1 on a ball starts it with its shot state. */
    public int busy;
    public int[] heading;
    public int speed;
    public int[] rollVelocity;
    public int spin, lift, liftDecay;
    public int[] acceleration;
    public int timer, moveX, moveY, jumpHeight;
    public boolean hidden;
    public boolean outOfPlay;
    /** 1 on the table, 2 pocketed. */
    public int state;
    public int phase;
    /** The pocket that captured this ball, else null. */
    public Actor pocket;
    public boolean atRest;
    public boolean pocketed;
    public int[] screenPos;
    public boolean active, ready;
    public Actor template;

    public Actor(int kind, Widget sprite) {
        this.kind = kind;
        this.sprite = sprite;
        id = -1;
        state = 1;
        origin = new int[2];
        endPoint = new int[2];
        direction = new int[2];
        normal = new int[2];
        heading = new int[2];
        rollVelocity = new int[2];
        acceleration = new int[2];
        screenPos = new int[2];
        delta = new int[2];
        if (kind == 1) {
            body = this;
        } else if (kind == 2) {
            next = firstPocket;
            firstPocket = this;
        }
    }

    /** A new, unlinked copy of src's state (see copyFrom). */
    public Actor(Actor src) {
        this(0, null);
        copyFrom(src);
        if (kind == 1) {
            body = this;
        }
    }

    /** Sets the world position; moves the sprite along when there is one. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        syncSprite();
    }

    public void move(int dx, int dy) {
        setPosition(x + dx, y + dy);
    }

    /** Clears motion and capture; keeps position, origin, hidden, outOfPlay, id, kind and links. */
    public void reset() {
        speed = spin = lift = liftDecay = 0;
        timer = moveX = moveY = jumpHeight = 0;
        rollVelocity[0] = rollVelocity[1] = 0;
        acceleration[0] = acceleration[1] = 0;
        delta[0] = delta[1] = 0;
        busy = 0;
        pocket = null;
        pocketed = false;
        atRest = false;
        state = 1;
    }

    /** Copies state by value (own arrays); never next, body, probe or sprite. */
    public void copyFrom(Actor s) {
        x = s.x;
        y = s.y;
        id = s.id;
        kind = s.kind;
        hidden = s.hidden;
        outOfPlay = s.outOfPlay;
        state = s.state;
        phase = s.phase;
        pocket = s.pocket;
        pocketed = s.pocketed;
        atRest = s.atRest;
        busy = s.busy;
        speed = s.speed;
        spin = s.spin;
        lift = s.lift;
        liftDecay = s.liftDecay;
        timer = s.timer;
        moveX = s.moveX;
        moveY = s.moveY;
        jumpHeight = s.jumpHeight;
        copy2(origin, s.origin);
        copy2(heading, s.heading);
        copy2(rollVelocity, s.rollVelocity);
        copy2(acceleration, s.acceleration);
    }

    /** Holder: shows its widget. Ball: moves its sprite to its position. */
    public void update() {
        if (sprite == null) {
            return;
        }
        if (kind == 512) {
            sprite.show();
        } else if (kind == 1) {
            syncSprite();
        }
    }

    // ---------------------------------------------------------------- static methods

    /** Stores the screen point of a captured ball being drawn (sweepBuf[2], sweepBuf[3]). */
    public static void setAnchor(int sx, int sy) {
        sweepBuf[2] = sx;
        sweepBuf[3] = sy;
    }

    /**
     * The AI's power for one leg of a path (MenuScreen.pathQuality): the speed a ball needs at the
     * start of a leg of the given length (14-bit px) to still have speed {@code factor} at its end,
     * both 14-bit with 1.0 = full power (180 px/s). The inverse of the friction model:
     * factor' = 7/5 * sqrt(factor^2 + 2*A_ROLL*length/180^2); the 7/5 is the speed a struck ball
     * (no roll yet) loses sliding into a roll, and the faster sliding part is counted as rolling,
     * so the ball arrives a little faster than asked. From 0.1 (0x666): a straight pot with a
     * 130 px object-ball leg and a 20 px cue leg needs 0.91; the same at a 60 degree cut (factor /
     * cos) needs 1.78, under the AI's rejection limit 2.0 (0x8000), and MenuScreen.jitter plays
     * at most 1.0. The AI's bank rule (factor x 2 at a cushion, then 7/5 again) asks about twice
     * what a bank really takes (cushions keep 3/4 of the speed and a rolling ball keeps rolling),
     * so the banks and kicks it accepts can be played.
     */
    public static int powerForLeg(int factor, int length) {
        if (length < 0) {
            length = -length;
        }
        long a2 = (long) factor * factor;                                   // 28-bit
        long add = (long) length * ((long) (2 * A_ROLL) << 14) / (180L * 180L); // 28-bit
        long r = isqrt(a2 + add) * 7 / 5;                                   // 14-bit
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
    }

    /** True iff a's disc overlaps another ball on the table; also moves a's sprite to it. */
    public static boolean overlapsOtherBall(Actor a) {
        a.syncSprite();
        long lim = 2L * RADIUS;
        lim *= lim;
        for (Actor b = MenuScreen.actorListHead; b != null; b = b.next) {
            if (b == a || !onTable(b)) {
                continue;
            }
            long dx = a.x - b.x;
            long dy = a.y - b.y;
            if (dx * dx + dy * dy < lim) {
                return true;
            }
        }
        return false;
    }

    /**
     * Casts body's disc from its position along body.heading. If the first ball on the table it
     * touches is target, at a travel distance <= limit, returns that distance (14-bit px);
     * otherwise Integer.MAX_VALUE. Cushions are ignored.
     */
    public static int measureDistance(int limit, Actor body, Actor target) {
        long hx = body.heading[0], hy = body.heading[1];
        long hl = isqrt(hx * hx + hy * hy);
        if (hl == 0) {
            return Integer.MAX_VALUE;
        }
        long rad2 = 4L * RADIUS * RADIUS;
        long best = Long.MAX_VALUE;
        Actor hit = null;
        for (Actor b = MenuScreen.actorListHead; b != null; b = b.next) {
            if (b == body || !onTable(b)) {
                continue;
            }
            long px = body.x - b.x, py = body.y - b.y;
            long ph = (px * hx + py * hy) / hl;          // 14-bit px
            long c = px * px + py * py - rad2;
            long s;
            if (c <= 0) {
                if (ph >= 0) {
                    continue;
                }
                s = 0;
            } else {
                if (ph >= 0) {
                    continue;
                }
                long disc = ph * ph - c;
                if (disc < 0) {
                    continue;
                }
                s = -ph - isqrt(disc);
            }
            if (s < best) {
                best = s;
                hit = b;
            }
        }
        if (hit == null || hit != target || best > limit) {
            return Integer.MAX_VALUE;
        }
        return (int) best;
    }

    /**
     * live == false: the AI's test. Sweeps the probe (when probe.busy != 0) from (x, y) by
     * delta*frac1024/1024 and returns floor(1024*t) of its first contact with a ball on the table
     * (vsBalls) or a cushion segment/point (vsCushions), 1024 when the way is clear. Contacts that
     * are touching/overlapping but not approaching at t = 0 are ignored (the probe starts inside
     * its own ball). No side effects at all.
     *
     * live == true: one physics frame (frac1024/1024 of a frame, normally 1024) for every moving
     * ball of the chain MenuScreen.actorListHead: jump, friction, ball/cushion contacts, pockets,
     * MenuScreen.handleCollision(ball, other) once per impact in time order, sprite sync. Returns the
     * number of balls still moving (busy != 0, pocket drops included): 0 = everything is at rest and
     * the shot is over.
     */
    public static int sweep(int[] buf, int frac1024, boolean live, boolean vsBalls, boolean vsCushions) {
        if (!live) {
            return testSweep(frac1024, vsBalls, vsCushions);
        }
        return liveFrame(buf, frac1024, vsBalls, vsCushions);
    }

    // ---------------------------------------------------------------- internals

    private static final Actor[] balls = new Actor[MAX_BALLS];
    private static final long[] vx = new long[MAX_BALLS];
    private static final long[] vy = new long[MAX_BALLS];
    private static final boolean[] moving = new boolean[MAX_BALLS];
    private static final boolean[] airborne = new boolean[MAX_BALLS];
    private static final long[] displacement = new long[2 * MAX_BALLS];   // per-ball displacement, 14-bit
    private static Actor hitObj;                                // cushion found by hitCushions

    private static void copy2(int[] d, int[] s) {
        d[0] = s[0];
        d[1] = s[1];
    }

    private void syncSprite() {
        if (sprite != null) {
            // The table is drawn at (MenuScreen.originX, MenuScreen.originY) on the screen.
            int sx = ((x + 8192) >> 14) + MenuScreen.originX;
            int sy = ((-y + 8192) >> 14) + MenuScreen.originY;
            if (sprite.x != sx || sprite.y != sy) {
                sprite.x = sx;
                sprite.y = sy;
                sprite.dirty = true;
            }
        }
    }

    /** A ball on the table: can be hit and can move. */
    private static boolean onTable(Actor b) {
        return b.kind == 1 && !b.hidden && !b.outOfPlay && b.pocket == null;
    }

    /** floor(sqrt(n)) for n >= 0. */
    private static long isqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long res = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= res + bit) {
                n -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res >>= 1;
            }
            bit >>= 2;
        }
        return res;
    }

    private static long abs(long v) {
        return v < 0 ? -v : v;
    }

    /**
     * First time (16-bit fraction of the displacement, 0..65536) at which the point p + d*t comes to
     * distance rad of the origin, or -1. All in q units. Starting at distance <= rad counts as a
     * contact at 0 only if approaching (or if inside counts, for pockets).
     */
    private static int hitCircle(long px, long py, long dx, long dy, long rad, boolean insideCounts) {
        if (abs(px) - abs(dx) > rad || abs(py) - abs(dy) > rad) {
            return -1;
        }
        long b = px * dx + py * dy;
        long c = px * px + py * py - rad * rad;
        if (c <= 0) {
            return (insideCounts || b < 0) ? 0 : -1;
        }
        if (b >= 0) {
            return -1;
        }
        long a = dx * dx + dy * dy;
        long disc = b * b - a * c;
        if (disc < 0) {
            return -1;
        }
        long num = -b - isqrt(disc);
        if (num < 0) {
            num = 0;
        }
        if (num > a) {
            return -1;
        }
        return (int) ((num << 16) / a);
    }

    /**
     * First contact time (16-bit fraction) of a ball of radius R at world (bx, by) moving by
     * (ddx, ddy) (14-bit) with segment s (capsule: interior and both ends), or -1.
     */
    private static int hitSegment(Actor s, int bx, int by, long ddx, long ddy) {
        long ax = s.origin[0], ay = s.origin[1];
        long ex = (long) s.endPoint[0] - ax, ey = (long) s.endPoint[1] - ay;
        // bounding boxes, world units
        long minX = Math.min(bx, bx + ddx) - RADIUS, maxX = Math.max(bx, bx + ddx) + RADIUS;
        long minY = Math.min(by, by + ddy) - RADIUS, maxY = Math.max(by, by + ddy) + RADIUS;
        if (maxX < Math.min(ax, ax + ex) || minX > Math.max(ax, ax + ex)
                || maxY < Math.min(ay, ay + ey) || minY > Math.max(ay, ay + ey)) {
            return -1;
        }
        long px = (bx - ax) >> Q_SHIFT, py = (by - ay) >> Q_SHIFT;
        long dx = ddx >> Q_SHIFT, dy = ddy >> Q_SHIFT;
        ex >>= Q_SHIFT;
        ey >>= Q_SHIFT;
        int best = hitCircle(px, py, dx, dy, R_Q, false);
        int t2 = hitCircle(px - ex, py - ey, dx, dy, R_Q, false);
        if (t2 >= 0 && (best < 0 || t2 < best)) {
            best = t2;
        }
        long l2 = ex * ex + ey * ey;
        if (l2 == 0) {
            return best;
        }
        long len = isqrt(l2);
        long s0 = (px * -ey + py * ex) / len;        // signed distance, q
        long ds = (dx * -ey + dy * ex) / len;
        if (s0 < 0) {
            s0 = -s0;
            ds = -ds;
        }
        if (ds >= 0) {
            return best;                             // not approaching the line
        }
        long t;
        if (s0 <= R_Q) {
            t = 0;
        } else {
            if (s0 - R_Q > -ds) {
                return best;
            }
            t = ((s0 - R_Q) << 16) / -ds;
        }
        long u = (px + (dx * t >> 16)) * ex + (py + (dy * t >> 16)) * ey;
        if (u >= 0 && u <= l2 && (best < 0 || t < best)) {
            best = (int) t;
        }
        return best;
    }

    /** First contact of a disc at (bx,by) moving by (dx,dy) (14-bit) with any cushion, or -1;
     *  the cushion actor is left in hitObj. */
    private static int hitCushions(int bx, int by, long dx, long dy) {
        int best = -1;
        hitObj = null;
        for (int k = 0; k < lines.length; k++) {
            Actor s = lines[k];
            if (s == null) {
                continue;
            }
            int t = hitSegment(s, bx, by, dx, dy);
            if (t >= 0 && (best < 0 || t < best)) {
                best = t;
                hitObj = s;
            }
        }
        for (int k = 0; k < markers.length; k++) {
            Actor m = markers[k];
            if (m == null) {
                continue;
            }
            int t = hitCircle(((long) bx - m.x) >> Q_SHIFT, ((long) by - m.y) >> Q_SHIFT,
                    dx >> Q_SHIFT, dy >> Q_SHIFT, R_Q, false);
            if (t >= 0 && (best < 0 || t < best)) {
                best = t;
                hitObj = m;
            }
        }
        return best;
    }

    private static int testSweep(int frac1024, boolean vsBalls, boolean vsCushions) {
        Actor p = probe;
        if (p.busy == 0 || frac1024 <= 0) {
            return 1024;
        }
        long dx = (long) p.delta[0] * frac1024 >> 10;
        long dy = (long) p.delta[1] * frac1024 >> 10;
        int best = -1;
        if (vsBalls) {
            for (Actor b = MenuScreen.actorListHead; b != null; b = b.next) {
                if (b == p || !onTable(b)) {
                    continue;
                }
                int t = hitCircle(((long) p.x - b.x) >> Q_SHIFT, ((long) p.y - b.y) >> Q_SHIFT,
                        dx >> Q_SHIFT, dy >> Q_SHIFT, 2 * R_Q, false);
                if (t >= 0 && (best < 0 || t < best)) {
                    best = t;
                }
            }
        }
        if (vsCushions) {
            int t = hitCushions(p.x, p.y, dx, dy);
            if (t >= 0 && (best < 0 || t < best)) {
                best = t;
            }
        }
        return best < 0 ? 1024 : best >> 6;
    }

    /** Capture radius of a pocket: |aim point - pocket| plus some slack. */
    private static long pocketRadius(Actor pk) {
        long ox = (long) pk.origin[0] - pk.x, oy = (long) pk.origin[1] - pk.y;
        return isqrt(ox * ox + oy * oy) + POCKET_SLACK;
    }

    private static int liveFrame(int[] buf, int frac1024, boolean vsBalls, boolean vsCushions) {
        int n = 0;
        for (Actor a = MenuScreen.actorListHead; a != null && n < MAX_BALLS; a = a.next) {
            if (a.kind == 1) {
                balls[n++] = a;
            }
        }
        int contacts = 0;
        if (frac1024 < 0) {
            frac1024 = 0;
        }
        // ---- per-ball start of frame: drops, jump, friction, rest
        for (int i = 0; i < n; i++) {
            Actor b = balls[i];
            moving[i] = false;
            airborne[i] = false;
            vx[i] = vy[i] = 0;
            if (b.busy == 0) {
                b.atRest = true;
                continue;
            }
            if (b.pocket != null) {
                dropStep(b);
                continue;
            }
            if (b.hidden || b.outOfPlay) {
                b.busy = 0;
                continue;
            }
            b.atRest = false;
            vx[i] = (long) b.heading[0] * b.speed >> 14;
            vy[i] = (long) b.heading[1] * b.speed >> 14;
            airborne[i] = jump(b, frac1024);
            if (!airborne[i]) {
                friction(b, i, frac1024);
            }
            b.spin -= (int) ((long) b.spin * frac1024 >> 15);
            if (b.spin > -64 && b.spin < 64) {
                b.spin = 0;
            }
            if (!airborne[i] && vx[i] == 0 && vy[i] == 0 && b.rollVelocity[0] == 0 && b.rollVelocity[1] == 0
                    && b.lift == 0 && b.jumpHeight == 0) {
                rest(b);
                continue;
            }
            moving[i] = true;
        }
        // ---- event loop over the frame
        long rem = 65536;                       // remaining part of this frame, 16-bit
        long div = 1024L * FPS * 65536L;
        for (int iter = 0; iter < MAX_EVENTS && rem > 0; iter++) {
            for (int i = 0; i < n; i++) {
                if (moving[i]) {
                    displacement[2 * i] = vx[i] * frac1024 * rem / div;
                    displacement[2 * i + 1] = vy[i] * frac1024 * rem / div;
                } else {
                    displacement[2 * i] = displacement[2 * i + 1] = 0;
                }
            }
            int bestT = -1, bestI = -1, bestJ = -1;
            Actor bestObj = null;
            for (int i = 0; i < n; i++) {
                if (!moving[i]) {
                    continue;
                }
                Actor a = balls[i];
                long dx = displacement[2 * i], dy = displacement[2 * i + 1];
                if (vsBalls && !airborne[i]) {
                    for (int j = 0; j < n; j++) {
                        Actor b = balls[j];
                        if (j == i || (moving[j] && j < i) || airborne[j] || !onTable(b)) {
                            continue;
                        }
                        int t = hitCircle(((long) a.x - b.x) >> Q_SHIFT, ((long) a.y - b.y) >> Q_SHIFT,
                                (dx - displacement[2 * j]) >> Q_SHIFT, (dy - displacement[2 * j + 1]) >> Q_SHIFT, 2 * R_Q, false);
                        if (t >= 0 && (bestT < 0 || t < bestT)) {
                            bestT = t; bestI = i; bestJ = j; bestObj = b;
                        }
                    }
                }
                if (vsCushions) {
                    int t = hitCushions(a.x, a.y, dx, dy);
                    if (t >= 0 && (bestT < 0 || t < bestT)) {
                        bestT = t; bestI = i; bestJ = -1; bestObj = hitObj;
                    }
                }
                if (!airborne[i]) {
                    for (Actor pk = firstPocket; pk != null; pk = pk.next) {
                        int t = hitCircle(((long) a.x - pk.x) >> Q_SHIFT, ((long) a.y - pk.y) >> Q_SHIFT,
                                dx >> Q_SHIFT, dy >> Q_SHIFT, pocketRadius(pk) >> Q_SHIFT, true);
                        if (t >= 0 && (bestT < 0 || t < bestT)) {
                            bestT = t; bestI = i; bestJ = -1; bestObj = pk;
                        }
                    }
                }
            }
            int adv = bestT < 0 ? 65536 : bestT;
            for (int i = 0; i < n; i++) {
                if (moving[i]) {
                    balls[i].x += (int) (displacement[2 * i] * adv >> 16);
                    balls[i].y += (int) (displacement[2 * i + 1] * adv >> 16);
                }
            }
            rem -= rem * adv >> 16;
            if (bestT < 0) {
                break;
            }
            Actor a = balls[bestI];
            if (bestObj.kind == 2) {
                capture(a, bestObj);
                moving[bestI] = false;
                vx[bestI] = vy[bestI] = 0;
                MenuScreen.handleCollision(a, bestObj);
                contacts++;
            } else if (bestJ >= 0) {
                if (ballBall(bestI, bestJ)) {
                    Actor b = balls[bestJ];
                    if (!moving[bestJ]) {
                        moving[bestJ] = true;
                        b.busy = 1;
                        b.atRest = false;
                        b.rollVelocity[0] = b.rollVelocity[1] = 0;
                        b.spin = b.lift = b.liftDecay = b.jumpHeight = 0;
                    }
                    MenuScreen.handleCollision(a, b);
                    MenuScreen.handleCollision(b, a);
                    contacts += 2;
                }
            } else {
                if (cushion(bestI, bestObj)) {
                    MenuScreen.handleCollision(a, bestObj);
                    contacts++;
                }
            }
        }
        // ---- write back and sync
        int count = 0;
        for (int i = 0; i < n; i++) {
            Actor b = balls[i];
            if (moving[i]) {
                long sp = isqrt(vx[i] * vx[i] + vy[i] * vy[i]);
                if (sp > 0) {
                    b.heading[0] = (int) ((vx[i] << 14) / sp);
                    b.heading[1] = (int) ((vy[i] << 14) / sp);
                }
                b.speed = (int) sp;
            }
            b.syncSprite();
            if (b.busy != 0) {
                count++;
            }
        }
        if (buf != null && buf.length >= 2) {
            buf[0] = count;
            buf[1] = contacts;
        }
        return count;
    }

    private static void rest(Actor b) {
        b.busy = 0;
        b.atRest = true;
        b.speed = 0;
        b.rollVelocity[0] = b.rollVelocity[1] = 0;
        b.spin = 0;
        b.lift = b.liftDecay = b.jumpHeight = 0;
    }

    /** Advances the jump; returns whether the ball is in the air after it. */
    private static boolean jump(Actor b, int frac1024) {
        if (b.lift == 0 && b.jumpHeight <= 0) {
            b.jumpHeight = 0;
            return false;
        }
        if (b.liftDecay <= 0) {
            b.liftDecay = 1;
        }
        int ticks = (JUMP_TICKS * frac1024 + 512) >> 10;
        if (ticks < 1) {
            ticks = 1;
        }
        for (int k = 0; k < ticks; k++) {
            b.jumpHeight += b.lift;
            b.lift -= b.liftDecay;
            if (b.jumpHeight <= 0) {
                if (overlapsBall(b)) {
                    // no landing on top of a ball: glide on until the cloth below is free
                    b.jumpHeight = 1;
                    b.lift = 0;
                    b.liftDecay = 1;
                } else {
                    b.jumpHeight = 0;
                    b.lift = 0;
                    b.liftDecay = 0;
                }
                break;
            }
        }
        return b.jumpHeight > 0;
    }

    private static boolean overlapsBall(Actor a) {
        long lim = 2L * RADIUS;
        lim *= lim;
        for (Actor b = MenuScreen.actorListHead; b != null; b = b.next) {
            if (b != a && onTable(b)) {
                long dx = a.x - b.x, dy = a.y - b.y;
                if (dx * dx + dy * dy < lim) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Table friction for one frame: sliding pulls V and W together, rolling slows both. */
    private static void friction(Actor b, int i, int frac1024) {
        long wx = b.rollVelocity[0], wy = b.rollVelocity[1];
        long sx = vx[i] - wx, sy = vy[i] - wy;
        long slip = isqrt(sx * sx + sy * sy);
        long dS = ((long) A_SLIDE << 14) * frac1024 / (1024L * FPS);
        long dR = ((long) A_ROLL << 14) * frac1024 / (1024L * FPS);
        if (slip * 2 > dS * 7) {
            vx[i] -= dS * sx / slip;
            vy[i] -= dS * sy / slip;
            wx += dS * 5 * sx / (2 * slip);
            wy += dS * 5 * sy / (2 * slip);
        } else {
            // reaches natural roll within this frame: V = W = (5V + 2W) / 7, then rolling friction
            long rx = (5 * vx[i] + 2 * wx) / 7, ry = (5 * vy[i] + 2 * wy) / 7;
            long sp = isqrt(rx * rx + ry * ry);
            long ns = sp - dR;
            if (ns <= 0) {
                rx = ry = 0;
            } else {
                rx = rx * ns / sp;
                ry = ry * ns / sp;
            }
            vx[i] = rx;
            vy[i] = ry;
            wx = rx;
            wy = ry;
        }
        b.rollVelocity[0] = (int) wx;
        b.rollVelocity[1] = (int) wy;
    }

    /** Resolves a ball-ball contact (equal masses); returns false if they were not approaching. */
    private static boolean ballBall(int i, int j) {
        Actor a = balls[i], b = balls[j];
        long nx = (long) a.x - b.x, ny = (long) a.y - b.y;
        long len = isqrt(nx * nx + ny * ny);
        long rvx = vx[i] - vx[j], rvy = vy[i] - vy[j];
        if (len == 0) {
            long rl = isqrt(rvx * rvx + rvy * rvy);
            if (rl == 0) {
                return false;
            }
            nx = -rvx; ny = -rvy; len = rl;
        }
        nx = (nx << 14) / len;
        ny = (ny << 14) / len;
        long ai = (vx[i] * nx + vy[i] * ny) >> 14;
        long aj = (vx[j] * nx + vy[j] * ny) >> 14;
        if (ai - aj >= 0) {
            return false;
        }
        long half1 = (16384 + E_BALL) / 2, half0 = 16384 - half1;   // (1+e)/2, (1-e)/2
        long ni = (ai * half0 + aj * half1) >> 14;
        long nj = (aj * half0 + ai * half1) >> 14;
        vx[i] += (ni - ai) * nx >> 14;
        vy[i] += (ni - ai) * ny >> 14;
        vx[j] += (nj - aj) * nx >> 14;
        vy[j] += (nj - aj) * ny >> 14;
        return true;
    }

    /** Resolves a cushion contact of ball i with segment/point c; false if not approaching. */
    private static boolean cushion(int i, Actor c) {
        Actor a = balls[i];
        long qx, qy;
        if (c.kind == 8) {
            long ax = c.origin[0], ay = c.origin[1];
            long ex = (long) c.endPoint[0] - ax, ey = (long) c.endPoint[1] - ay;
            long l2 = (ex >> Q_SHIFT) * (ex >> Q_SHIFT) + (ey >> Q_SHIFT) * (ey >> Q_SHIFT);
            long u = l2 == 0 ? 0 : (((a.x - ax) >> Q_SHIFT) * (ex >> Q_SHIFT)
                    + ((a.y - ay) >> Q_SHIFT) * (ey >> Q_SHIFT)) * 65536 / l2;
            if (u < 0) {
                u = 0;
            } else if (u > 65536) {
                u = 65536;
            }
            qx = ax + (ex * u >> 16);
            qy = ay + (ey * u >> 16);
        } else {
            qx = c.x;
            qy = c.y;
        }
        long nx = a.x - qx, ny = a.y - qy;
        long len = isqrt(nx * nx + ny * ny);
        if (len == 0) {
            long vl = isqrt(vx[i] * vx[i] + vy[i] * vy[i]);
            if (vl == 0) {
                return false;
            }
            nx = -vx[i]; ny = -vy[i]; len = vl;
        }
        nx = (nx << 14) / len;
        ny = (ny << 14) / len;
        long vn = (vx[i] * nx + vy[i] * ny) >> 14;
        if (vn >= 0) {
            return false;
        }
        // Mirror V and W about the cushion and scale both by E_CUSHION: the ball leaves at the
        // angle it came in (what the AI's bank points assume), a rolling ball keeps rolling.
        long wn = (a.rollVelocity[0] * nx + a.rollVelocity[1] * ny) >> 14;
        vx[i] = (vx[i] - ((2 * vn) * nx >> 14)) * E_CUSHION >> 14;
        vy[i] = (vy[i] - ((2 * vn) * ny >> 14)) * E_CUSHION >> 14;
        a.rollVelocity[0] = (int) ((a.rollVelocity[0] - ((2 * wn) * nx >> 14)) * E_CUSHION >> 14);
        a.rollVelocity[1] = (int) ((a.rollVelocity[1] - ((2 * wn) * ny >> 14)) * E_CUSHION >> 14);
        // english: right spin (spin > 0) throws the ball along rotateQuarter(n)
        long push = ((long) a.spin * K_ENGLISH >> 14) * -vn >> 14;
        vx[i] += push * -ny >> 14;
        vy[i] += push * nx >> 14;
        a.spin /= 2;
        return true;
    }

    /** A ball drops into pocket pk: it stops and is led to the pocket centre by dropStep. */
    private static void capture(Actor b, Actor pk) {
        b.pocket = pk;
        b.pocketed = true;
        b.state = 2;
        b.speed = 0;
        b.rollVelocity[0] = b.rollVelocity[1] = 0;
        b.spin = b.lift = b.liftDecay = b.jumpHeight = 0;
        b.timer = 0;
        b.busy = 1;
    }

    private static void dropStep(Actor b) {
        Actor pk = b.pocket;
        long dx = (long) pk.x - b.x, dy = (long) pk.y - b.y;
        long len = isqrt(dx * dx + dy * dy);
        b.timer++;
        if (len <= DROP_STEP || b.timer >= DROP_FRAMES) {
            b.x = pk.x;
            b.y = pk.y;
            b.busy = 0;
            b.atRest = true;
            if (b.id != 0) {
                b.hidden = true;
            }
        } else {
            b.x += (int) (dx * DROP_STEP / len);
            b.y += (int) (dy * DROP_STEP / len);
        }
    }
}
