import java.util.Random;

public final class MenuScreen {
    private static final int SEARCH_BUDGET_MAX = 60;
    /**
     * Two below SEARCH_BUDGET_MAX, matching the two frames each bank path adds.
     */
    private static final int OPT_SEARCH_BUDGET_MAX = 58;
    private static final int MAX_SEARCH_RESULTS = 6;
    private static final int SEARCH_BUDGET_RESET = 0;
    /** 1.0 in 14-bit fixed point. */
    private static final int SCORE_FULL = 1 << 14; // 16384
    private static final int LICENSE_WALK = 1;
    private static final int LICENSE_DROP = 8;

    // -- Search region bounding box --
    /** Left edge of the search region. */
    private static final int REGION_LEFT = 0x36000;      // 221184
    /** Right edge of the search region. */
    private static final int REGION_RIGHT = 0x132000;    // 1253376
    /** Lowest y of the search region (the region lies at negative y). */
    private static final int REGION_TOP = -0x24A000;     // -2400256
    /** Highest y of the search region. */
    private static final int REGION_BOTTOM = -0x32000;   // -204800

    private static byte stateByte;
    public static int[] workValues;
    private static long[] longValues;
    public static Actor auxActor;
    public static GameState gameState;
    public static int stateValue;
    public static int stageValue;
    /** Flag word that scales a path's score. */
    public static int anchorY2;
    /**
     * Four words per currentIndex: word 0 enables target slots, word 1 enables owner slots.
     */
    public static int[] blockedMask;
    public static int[] auxValues;
    public static int sequenceValue;
    public static int queueValue;
    public static int rowCount;
    public static int colCount2;
    /**
     * Rows of 14 ints per item type. Fields 2, 5, 6 and 11 feed bias, variance scale, minimum
     * quality and rotation.
     */
    public static int[] menuIndices;
    /**
     * Inclusive [start, end] dataTable index pairs, one per stage.
     */
    public static int[][] ranges;
    public static boolean hasTargets;
    public static boolean blinking;
    public static Actor activeTarget;
    /** Score of the best-scoring candidate. */
    public static int bestQuality;
    /** Index of the best-scoring candidate. */
    public static int bestTarget;
    public static Object[][] dataTable;
    public static int budget;
    public static int[] indexStack;
    public static int failures;
    public static boolean forceSearch;
    public static int levelIndex;
    public static int height2;
    private static int[] slotValues;
    private static byte[] byteBuffer;
    public static boolean flagValue;
    public static int countValue;
    public static int gameMode;
    public static byte excludedKind;
    public static boolean followingPath;
    public static boolean dirty;
    public static int[] animOffsets;
    public static int animFrame;
    public static int[] cameraTable;
    public static Actor bottomPanel;
    public static int animFrame2;
    public static int currentIndex;
    public static int[] itemIds2;
    public static Random rng;

    /**
     * Returns a frame's path quality and caches {quality, summed length, factor, ...} in slot 4. A
     * quality of zero means the path is rejected.
     */
    private static int mixVoice(Object[] dst) {
        if (dst[4] != null) {
            return ((int[])dst[4])[0];
        }
        int[] cached = new int[4];
        dst[4] = cached;
        Object[] cur = (Object[])dst[3];
        // Slot 4 is filled before recursing, so a frame reached again through its own chain reads
        // the still-zero quality and the recursion ends. It also ends at any frame whose slot 4
        // was already filled.
        cached[0] = mixVoice(cur);
        if (cached[0] == 0) {
            cached[0] = 0;
            return 0;
        }
        int[] curCached = (int[])cur[4];
        int[] dstVecCopy = copyVector((int[])dst[2]);
        Actor prevOwner = (Actor)cur[0];
        int[] prevVec = copyVector((int[])cur[2]);
        cached[1] = vectorLength(dstVecCopy);
        cached[2] = curCached[2];
        normalizeVector(dstVecCopy);
        normalizeVector(prevVec);
        int dot = SCORE_FULL;

        if (prevOwner.enemyState == LICENSE_DROP) {
            long numer = ((long)curCached[2]) << 28;
            // Dividing by 8192 (0.5 in 14-bit fixed point) doubles the factor, e.g. 0x666 (1638)
            // becomes 3276.
            cached[2] = (int)((numer / 8192L) >> 14);
        } else if (prevOwner.enemyState == LICENSE_WALK) {
            if (prevVec[0] != 0 || prevVec[1] != 0) {
                // The dot of two unit vectors is the cosine of the turn. A turn of 90 degrees or
                // more gives 0 or less and rejects the path.
                dot = dotVector(dstVecCopy, prevVec);
            }
            if (dot <= 0) {
                cached[0] = 0;
                return 0;
            }
            // The factor is divided by the cosine and the quality multiplied by it. At dot 8192
            // (60 degrees) the factor doubles and the quality halves.
            cached[2] = (int)((((long)cached[2]) << 28) / dot >> 14);
            long denom = curCached[0];
            long prod = (long)dot;
            cached[0] = (int)((denom * prod) >> 14);
        }
        cached[2] = Actor.scaleFixed(cached[2], cached[1]);
        cached[1] = cached[1] + curCached[1];
        // 0x8000 is 2.0 in fixed point. Above it the quality is zeroed, but the length and factor
        // stay cached.
        if (cached[2] > 0x8000) {
            cached[0] = 0;
        }
        dst[4] = cached;
        return cached[0];
    }

    private static int scoreNode(int off) {
        // indexStack holds one triple per scored candidate: frame index, quality, multiplier.
        int nodeOff = off * 3 + 0;
        Object[] leaf = dataTable[indexStack[nodeOff]];
        Object[] source = (Object[])leaf[3];
        Actor prev = (Actor)source[0];
        indexStack[nodeOff+1] = mixVoice(leaf);
        if (indexStack[nodeOff+1] == 0) {
            indexStack[nodeOff+2] = 0;
            return 0;
        }
        int threshold = menuIndices[itemIds2[currentIndex]*14+6];
        if (indexStack[nodeOff+1] < threshold) {
            indexStack[nodeOff+2] = 0;
            return 0;
        }
        int lengthSum = 0;
        int count = -1;
        boolean flag = false;
        Object[] cursor = dataTable[indexStack[nodeOff]];
        animFrame2 = 0;
        // Walks from the leaf back to the root through slot 3. count ends at the number of frames
        // minus one.
        for (; cursor != null; cursor = (Object[])cursor[3]) {
            Actor cur = (Actor)cursor[0];
            lengthSum += vectorLength((int[])cursor[2]);
            count++;
            if (cur.enemyState == LICENSE_DROP) {
                flag = true;
            }

            if (prev != null && cur != null) {
                if (cur.enemyState != LICENSE_WALK) {
                    linkPair(prev, cur);
                    cur = prev;
                } else {
                    linkPair(cur, prev);
                }
            }
            prev = cur;
        }

        buildSequence();
        indexStack[nodeOff+2] = SCORE_FULL;
        // Bit 0x8 quadruples the multiplier and skips every other flag rule. Otherwise the bit
        // tests below halve or quarter it, and 0x10 without 0x20 rejects the path.
        if ((anchorY2 & 0x8) != 0) {
            indexStack[nodeOff+2] <<= 2;
        } else {
            if ((anchorY2 & 0x40) != 0) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x2000) == 0 && gameMode != 2
                || (anchorY2 & 0x2000) == 0 && (anchorY2 & 0x20000) == 0 && gameMode == 2) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x40000) != 0 || (anchorY2 & 0x4000) != 0) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x2) != 0) {
                indexStack[nodeOff+2] >>= 1;
            }
            if ((anchorY2 & 0x20) != 0) {
                indexStack[nodeOff+2] >>= 2;
            } else if ((anchorY2 & 0x10) != 0) {
                indexStack[nodeOff+2] = 0;
                return 0;
            }
        }

        if (flag) {
            indexStack[nodeOff+1] = (int)((8192L * (long)(indexStack[nodeOff+1])) >> 14);
        }
        // Longer paths and paths with more segments score lower
        if (lengthSum > 0) {
            // (lengthSum<<28)/20971520>>14 is lengthSum/1280. A lengthSum of 10485760 halves the
            // quality, and 20971520 brings it to zero.
            indexStack[nodeOff+1] = (int)((long)indexStack[nodeOff+1] * (SCORE_FULL - (int)(((long)lengthSum << 28) / 20971520L >> 14)) >> 14);
        }
        if (count > 1) {
            // 2^42/((count-1)<<14)>>14 equals SCORE_FULL/(count-1), so three frames halve the
            // quality and four leave a third. The count>1 test keeps the divisor nonzero.
            indexStack[nodeOff+1] = (int)((long)indexStack[nodeOff+1] * (int)(4398046511104L / (count - 1 << 14) >> 14) >> 14);
        }

        int score = indexStack[nodeOff+1];
        // Runs once, for i=2: the score is quality times multiplier in fixed point.
        for (int i = 2; i < 3; i++) {
            score = (int)((long)score * indexStack[nodeOff+i] >> 14);
        }
        return score;
    }

    public static void finishMove(int off) {
        Object[] entry = dataTable[indexStack[off*3+0]];
        int[] bestVec = (int[])entry[4];
        Actor owner;
        if (followingPath) {
            Object[] back = (Object[])entry[3];
            if (back != null) {
                owner = (Actor)back[0];
                setVectorXY(cameraTable, owner.x-bottomPanel.x, owner.y-bottomPanel.y);
            } else {
                setVector(cameraTable, (int[])entry[2]);
            }
        } else {
            setVector(cameraTable, (int[])entry[2]);
        }
        int rotation = menuIndices[itemIds2[currentIndex]*14+11];
        if (rotation != 0) {
            // The mask keeps the random value non-negative. For positive r the result lands in
            // -(r-2)..r, e.g. r=5 gives -3..5.
            rotation = rotation - ((rng.nextInt()&0xFFFFFF) % ((rotation<<1)-1));
            rotateVector(cameraTable, rotation);
        }
        animFrame = jitter(bestVec[2]);
        setVectorXY(animOffsets, 0, 0);
        dirty = false;
    }

    private static boolean canReach(Actor ent) {
        int s;
        ent.probe.busy = 1;
        // Vertical moves longer than 27<<16 are swept as two halves. The second half is swept from
        // the midpoint only if the first passed, and the probe and delta are put back after.
        if (Math.abs(ent.probe.delta[1]) > 27*(1<<16)) {
            setVectorXY(ent.probe.delta, ent.probe.delta[0]>>1, ent.probe.delta[1]>>1);
            s = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
            if (s >= 1016) {
                ent.probe.moveTo(ent.probe.x+ent.probe.delta[0], ent.probe.y+ent.probe.delta[1]);
                s = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
                ent.probe.moveTo(ent.x, ent.y);
            }
            setVectorXY(ent.probe.delta, ent.probe.delta[0]<<1, ent.probe.delta[1]<<1);
        } else {
            s = Actor.sweep(Actor.sweepBuf, 1024, false, true, true);
        }
        ent.probe.busy = 0;
        // A sweep result of 1016 or more out of 1024 counts as reachable.
        if (s >= 1016) {
            return true;
        }
        return false;
    }

    private static void searchPaths(Actor ent, Object[] ret) {
        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;

        int[] vec = (int[])ret[1];
        if (vec[0] < REGION_LEFT
            || vec[0] > REGION_RIGHT
            || vec[1] < REGION_TOP
            || vec[1] > REGION_BOTTOM) {
            return;
        }

        int[] alt = new int[2];

        for (int i = 0; i < 4; i++) {
            if (budget >= OPT_SEARCH_BUDGET_MAX) {
                ent.probe.delta[0] = 0;
                ent.probe.delta[1] = 0;
                return;
            }
            ent.probe.moveTo(ent.x, ent.y);

            // Bank point on one border of the region (left, bottom, right, top)
            switch (i) {
                case 0: {
                    int dy = vec[1]-ent.probe.y;
                    int dx = REGION_LEFT-ent.probe.x;
                    // span is the x distance from the probe to the target mirrored across the left
                    // edge. alt is where a straight line to that mirror crosses the edge, the bank
                    // point for one bounce.
                    int span = dx+REGION_LEFT-vec[0];
                    alt[0] = REGION_LEFT;
                    alt[1] = ent.probe.y+(int)((long)dy*(int)(((long)dx<<28)/span>>14)>>14);
                    break;
                }
                case 1: {
                    int dx = vec[0]-ent.probe.x;
                    int dy = REGION_BOTTOM-ent.probe.y;
                    int span = dy+REGION_BOTTOM-vec[1];
                    alt[0] = ent.probe.x+(int)((long)dx*(int)(((long)dy<<28)/span>>14)>>14);
                    alt[1] = REGION_BOTTOM;
                    break;
                }
                case 2: {
                    int dy = vec[1]-ent.probe.y;
                    int dx = REGION_RIGHT-ent.probe.x;
                    int span = dx+REGION_RIGHT-vec[0];
                    alt[0] = REGION_RIGHT;
                    alt[1] = ent.probe.y+(int)((long)dy*(int)(((long)dx<<28)/span>>14)>>14);
                    break;
                }
                case 3: {
                    int dx = vec[0]-ent.probe.x;
                    int dy = REGION_TOP-ent.probe.y;
                    int span = dy+(REGION_TOP-vec[1]);
                    alt[0] = ent.probe.x+(int)((long)dx*(int)(((long)dy<<28)/span>>14)>>14);
                    alt[1] = REGION_TOP;
                    break;
                }
            }

            // Side-edge bank points are kept only for y between -73 and -17 or between -149 and
            // -86, in units of 1<<14. The region spans -146.5 to -12.5.
            if ((i == 0 || i == 2) && (alt[1] > -17*(1<<14) || alt[1] < -73*(1<<14) && alt[1] > -86*(1<<14) || alt[1] < -149*(1<<14))) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            // Top and bottom bank points need x between 11 and 79 units of 1<<14. The region spans
            // 13.5 to 76.5.
            if ((i == 1 || i == 3) && (alt[0] < 11*(1<<14) || alt[0] > 79*(1<<14))) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            if (alt[0] < REGION_LEFT || alt[0] > REGION_RIGHT || alt[1] < REGION_TOP || alt[1] > REGION_BOTTOM) {
                setVectorXY(ent.probe.delta, 0, 0);
                continue;
            }

            setVectorXY(ent.probe.delta, alt[0]-ent.probe.x, alt[1]-ent.probe.y);
            if (alt[0] > REGION_LEFT-40960 && alt[0] < REGION_RIGHT+40960 && alt[1] > REGION_TOP-40960 && alt[1] < REGION_BOTTOM+40960 && canReach(ent)) {
                ent.probe.moveTo(alt[0], alt[1]);
                setVectorXY(ent.probe.delta, vec[0]-alt[0], vec[1]-alt[1]);
                if (canReach(ent)) {
                    // canReach may have moved the probe back to the actor when it split the sweep,
                    // so the probe and delta are set again before the bank frame is added.
                    ent.probe.moveTo(alt[0], alt[1]);
                    setVectorXY(ent.probe.delta, vec[0]-alt[0], vec[1]-alt[1]);
                    // The chain becomes actor frame, then bank frame, then ret, which is the order
                    // scoreNode walks.
                    int pathId = addFrame(Actor.sentinel, alt, ent.probe.delta, null, ret);

                    ent.probe.moveTo(ent.x, ent.y);
                    setVectorXY(ent.probe.delta, alt[0]-ent.probe.x, alt[1]-ent.probe.y);
                    pathId = addFrame(ent, null, ent.probe.delta, null, dataTable[pathId]);

                    // Scored here only for bottomPanel while failures is under the cap. Other
                    // paths are kept only if a point 2*40960 back from the actor, against the
                    // move, is still inside the region.
                    if (ent == bottomPanel && failures < MAX_SEARCH_RESULTS) {
                        int idx = addIndex(pathId);
                        int score = scoreNode(idx);
                        if (score != 0) {
                            if (bestQuality < score) {
                                bestQuality = score;
                                bestTarget = idx;
                            }
                            continue;
                        }
                        failures--;
                    } else {
                        int[] sub = (int[])dataTable[pathId][1];
                        setVectorXY(ent.probe.delta, (alt[0])-ent.probe.x, alt[1]-ent.probe.y);
                        ent.probe.x = ent.x;
                        ent.probe.y = ent.y;

                        setVector(sub, ent.probe.delta);
                        normalizeVector(sub);
                        scaleVector(sub, -2*40960);
                        setVectorXY(sub, ent.probe.x+sub[0], ent.probe.y+sub[1]);
                        if (sub[0] >= REGION_LEFT && sub[0] <= REGION_RIGHT && sub[1] >= REGION_TOP && sub[1] <= REGION_BOTTOM) {
                            continue;
                        }
                    }
                    // Reached when the path was dropped (zero score or no room behind). Lowers
                    // budget by the two frames this path added.
                    budget-=2;
                }
            }
        }

        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        setVectorXY(ent.probe.delta, 0, 0);
    }

    private static void tryPath(Actor ent, Object[] ret) {
        ent.probe.x = ent.x;
        ent.probe.y = ent.y;
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;

        int[] vec = (int[])ret[1];
        setVectorXY(ent.probe.delta, vec[0]-ent.probe.x, vec[1]-ent.probe.y);
        if (canReach(ent)) {
            int[] sub;

            int pathId = addFrame(ent, null, ent.probe.delta, null, ret);
            if (ent == bottomPanel) {
                int idx = addIndex(pathId);
                int score = scoreNode(idx);
                if (score != 0) {
                    if (bestQuality < score) {
                        bestQuality = score;
                        bestTarget = idx;
                    }
                } else {
                    failures--;
                    budget--;
                }
            } else {
                sub = (int[])dataTable[pathId][1];
                sub[0] = ent.probe.delta[0];
                sub[1] = ent.probe.delta[1];
                normalizeVector(sub);
                scaleVector(sub, -2*40960);
                sub[0] = ent.probe.x+sub[0];
                sub[1] = ent.probe.y+sub[1];
                if (sub[0] < REGION_LEFT || sub[0] > REGION_RIGHT || sub[1] < REGION_TOP || sub[1] > REGION_BOTTOM) {
                    // One frame was added, so budget drops by one when the path is dropped.
                    budget--;
                }
            }
        }
        ent.probe.delta[0] = 0;
        ent.probe.delta[1] = 0;
    }

    /**
     * Example: raw 8192, bias 16384, field 5 of 4096 and a random 512 give 8192 + 2048 = 10240.
     */
    public static int jitter(int rawDamage) {
        int type = itemIds2[currentIndex];
        int bias = menuIndices[type*14+2];
        long boostedDamage = (long)rawDamage * bias;
        int damage = (int)(boostedDamage >> 14);
        long biasedScale = (long)menuIndices[type*14+5];
        // (rand & 0x3FF) << 4 gives 0..16368, a fraction in [0,1) that scales field 5 of the item
        // row.
        long variance = ((rng.nextInt() & 0x3FF) << 14) >> 10;
        long difficultyScaledVariance = variance * biasedScale;
        damage += (int)(difficultyScaledVariance >> 14);
        // A negative result is raised to 0x331 (817, about 0.05), not to zero. The cap is 1.0.
        if (damage < 0) {
            damage = 0x331;
        } else if (damage > 0x4000) {
            damage = 0x4000;
        }
        return damage;
    }

    // Seeds the first search range with one frame for every actor
    public static void initSearch() {
        int activeType = 0;
        int[] origin = {SCORE_FULL, 0, 0x666, SCORE_FULL};
        budget = SEARCH_BUDGET_RESET;
        for (Actor actor = Actor.rootActor; actor != null; actor = actor.next) {
            // activeType ends as the last frame index, so range 0 covers every seeded frame. With
            // no actors it stays 0.
            int threatRange = addFrame(actor, actor.pathIn, null, origin, null);
            activeType=threatRange;
        }

        ranges[0][0] = 0;
        ranges[0][1] = activeType;
    }

    // Seeds the first search range with frames at and around the actor in the given slot
    public static void searchAround(int candidate) {
        int activeType = 0;
        int[] origin = {SCORE_FULL, 0, 0x666, SCORE_FULL};
        budget = SEARCH_BUDGET_RESET;
        for (activeTarget = Actor.firstActor; activeTarget != null; activeTarget = activeTarget.next) {
            if (activeTarget.slot != candidate) continue;

            int[] exclusionBorder = makeVector(activeTarget.x, activeTarget.y);
            // Five frames are added: one at the actor's spot and one 40960 away on each side along
            // both axes.
            addFrame(activeTarget, exclusionBorder, null, origin, null);

            exclusionBorder[0] = activeTarget.x+40960;
            exclusionBorder[1] = activeTarget.y;
            addFrame(activeTarget, exclusionBorder, null, origin, null);
            exclusionBorder[0] = activeTarget.x-40960;
            exclusionBorder[1] = activeTarget.y;
            addFrame(activeTarget, exclusionBorder, null, origin, null);
            exclusionBorder[0] = activeTarget.x;
            exclusionBorder[1] = activeTarget.y+40960;
            addFrame(activeTarget, exclusionBorder, null, origin, null);
            exclusionBorder[0] = activeTarget.x;
            exclusionBorder[1] = activeTarget.y-40960;
            activeType = addFrame(activeTarget, exclusionBorder, null, origin, null);
            break;
        }

        ranges[0][0] = 0;
        ranges[0][1] = activeType;
    }

    public static void processRange(int idx, boolean isPath) {
        // Start 0 marks an empty range. rowCount advances even then, so the stages move on.
        if (ranges[idx][0] != 0) {
            for (int i = ranges[idx][0]; i <= ranges[idx][1] && budget < SEARCH_BUDGET_MAX && failures < MAX_SEARCH_RESULTS; i++) {
                Object[] obj = dataTable[i];
                Actor owner = (Actor)obj[0];
                // Skip entries whose owner slot is not enabled in the mask
                if (owner.enemyState == LICENSE_WALK && (blockedMask[(currentIndex<<2)+1]&(1<<owner.slot)) == 0) continue;
                owner = (Actor)obj[0];
                // Bank-point frames are owned by the sentinel and are not searched from.
                if (owner != Actor.sentinel)
                    if (isPath) {
                        searchPaths(bottomPanel, obj);
                    } else {
                        tryPath(bottomPanel, obj);
                    }
            }
        }
        rowCount++;
        colCount2 = 0;
    }

    private static void enqueueRange(int cur, int pre, boolean isPath) {
        if (colCount2 == 0) {
            // A range opens at the current budget, which is where its first frame goes.
            ranges[cur][0] = budget;
        }
        int idx = colCount2+ranges[pre][0];
        if (ranges[pre][0] != 0 || pre == 0) {
            Object[] obj = dataTable[idx];
            Actor actor = Actor.firstActor;
            int controlledSlot = 1;

            while (true) {
                activeTarget = actor;
                if (activeTarget == null) {
                    break;
                }
                // Shifted before use, so the first actor in the list owns bit 2 of height2.
                controlledSlot <<= 1;
                int targetPlayer = activeTarget.slot;
                // forceSearch passes the lock, mark and owner tests, but the mode checks below
                // still apply. When pre is 0, slot-0 actors are left out.
                if ((((!activeTarget.locked && (controlledSlot & height2) == 0) && activeTarget != obj[0]) && (pre != 0 || targetPlayer != 0)) || forceSearch) {
                    Actor owner;
                    switch (gameMode) {
                        case 0:
                        case 1:
                            owner = (Actor)obj[0];
                            if (owner.enemyState == LICENSE_WALK) {
                                int controlled = owner.slot;
                                if (targetPlayer == 0 && (blockedMask[(currentIndex<<2)+1]&(1<<controlled)) != 0) {
                                    height2 |= controlledSlot;
                                    actor = activeTarget.next;
                                    continue;
                                }
                            }

                            if (pre == 0 && (blockedMask[(currentIndex<<2)+0]&(1<<targetPlayer)) == 0) {
                                height2 |= controlledSlot;
                                actor = activeTarget.next;
                                continue;
                            }

                            break;

                        case 2:
                            owner = (Actor)obj[0];
                            if (owner.enemyState == LICENSE_WALK) {
                                int controlled = owner.slot;
                                if (targetPlayer == 0 && controlled != excludedKind) {
                                    actor = activeTarget.next;
                                    continue;
                                }
                            }
                            break;
                    }

                    // Stops the actor loop only. The range bookkeeping below still runs.
                    if (budget >= SEARCH_BUDGET_MAX || failures >= MAX_SEARCH_RESULTS) break;
                    if (isPath) {
                        searchPaths(activeTarget, obj);
                    } else {
                        tryPath(activeTarget, obj);
                    }
                }

                actor = activeTarget.next;
            }
        }

        // The range closes after the last source entry. If no frame was added, its bounds become
        // 0,0, the empty marker processRange tests.
        if (idx >= ranges[pre][1]) {
            if (ranges[cur][0] == budget) {
                ranges[cur][0] = 0;
                ranges[cur][1] = 0;
            } else {
                ranges[cur][1] = budget-1;
            }
            rowCount++;
            colCount2 = 0;
            height2 = 0;
        } else {
            colCount2++;
        }
    }

    // Runs search stages until the given amount of stage work has been done
    public static void runStages(int budget) {
        int total = 0;
        while (total < budget) {
            int cur = 0;
            switch (rowCount) {
                case 0:
                    enqueueRange(1, 0, false);
                    cur++;
                    break;
                case 1:
                    processRange(1, false);
                    cur++;
                    break;
                case 2:
                    if (hasTargets) {
                        processRange(1, true);
                        cur++;
                    }
                    break;
                case 3:
                    if (hasTargets) {
                        enqueueRange(2, 0, true);
                        cur++;
                    }
                    break;
                case 4:
                    if (hasTargets) {
                        processRange(2, false);
                        cur++;
                    }
                    break;
                case 5:
                    if (blinking) {
                        enqueueRange(3, 1, false);
                        cur++;
                    }
                    break;
                case 6:
                    if (blinking) {
                        processRange(3, false);
                        cur++;
                    }
                    break;
                case 7:
                    if (blinking && hasTargets) {
                        processRange(3, true);
                        cur++;
                    }
                    break;
                case 8:
                    if (blinking && hasTargets) {
                        enqueueRange(4, 1, true);
                        cur++;
                    }
                    break;
                case 9:
                    if (blinking && hasTargets) {
                        processRange(4, false);
                        cur++;
                    }
                    break;
            }
            total += cur;
            // Once the stage counter reaches 9 the call ends and the counter moves past it.
            if (rowCount >= 9) {
                total = budget;
                rowCount++;
            }
            // A stage whose flags are off is passed over without counting as work.
            if (cur == 0) {
                rowCount++;
            }
        }
    }

    public static void advancePath() {
        Actor tmpActor;
        Object[] obj;
        if (ranges[1][0] != 0) {
            if (gameMode == 2) {
                int idx = ranges[1][0]+levelIndex;
                obj = dataTable[idx];
                tmpActor = (Actor)obj[0];
                // levelIndex -1 marks the walk over range 1 as done.
                if (idx > ranges[1][1]) {
                    levelIndex = -1;
                }
                if (tmpActor == null || tmpActor.slot != excludedKind || levelIndex == -1) {
                    return;
                }
            } else {
                int idx = ranges[1][0]+levelIndex;
                if (idx > ranges[1][1]) {
                    levelIndex = -1;
                    return;
                }
                obj = dataTable[idx];
                tmpActor = (Actor)obj[0];
            }

            int[] vec = copyVector((int[])obj[2]);
            normalizeVector(vec);
            // Steps of 4*40960 against the frame's direction.
            scaleVector(vec, -40960*4);
            bottomPanel.moveTo(tmpActor.x, tmpActor.y);
            while (vec != null) {
                if (levelIndex == -1) {
                    break;
                }
                bottomPanel.x = bottomPanel.x+vec[0];
                bottomPanel.y = bottomPanel.y+vec[1];
                // The negated comparisons stop the walk on or beyond any edge. The next frame of
                // range 1 is then tried.
                if (-bottomPanel.y <= -REGION_BOTTOM || -bottomPanel.y >= -REGION_TOP || bottomPanel.x <= REGION_LEFT || bottomPanel.x >= REGION_RIGHT) {
                    levelIndex++;
                    vec = null;
                    advancePath();
                }
                if (!Actor.stepActor(bottomPanel)) {
                    break;
                }
            }
        } else {
            levelIndex = -1;
        }
    }

}
