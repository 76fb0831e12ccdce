/*
 * Manages a fixed pool of 170 actors that serve both as shots in flight and as bubbles anchored to
 * the hex cells of levels. Each frame, update moves flying shots in sub-steps and uses sweepHit
 * over a coarse 8-pixel spatial grid to find the bubble a shot strikes. It then attaches the shot
 * to the neighbouring cell and fires the special kinds around it. Bursts are scheduled by setTimer
 * as a millisecond delay; when the delay runs out, the burst code pops the actor and sets
 * FLAG_DELETE. The next update compacts active, so the slots from activeCount upward stay free for
 * acquire. Positions are 16.16 fixed point, and much shared state lives in statics that sweepHit
 * and computePathPos fill for their callers. reset must run first, because it fills pool and
 * active and fetches the sprite sheets that drawSelf uses.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

import com.solsatra.android.GAND.GloftBUB2.Level;

public final class Actor
{
    /**
     * tmpX and tmpY carry the result of computePathPos, the 16.16 position of a hex cell, and
     * callers read them right after the call.
     */
    static int tmpX;
    static int tmpY;
    /**
     * Position in 16.16 fixed-point pixels; updateScreen copies the integer parts into screenX and
     * screenY.
     */
    int posX;
    int posY;
    /**
     * Velocity in 16.16 pixels per second: each update moves by vel / 1000 * frameDelta, so a velX
     * of 100 << 16 moves about 5 px in a 50 ms frame.
     */
    int velX;
    int velY;
    /**
     * Direction 0 to 5 of the current motion as chosen by chooseFacing, or -1 until a shot has
     * been aimed.
     */
    private int facing;
    int screenX;
    int screenY;
    /**
     * Kinds 0 to 6 are plain colours (see isFree); higher values select special behaviour in
     * update and special frames in drawSelf.
     */
    int kind;
    /**
     * The frame drawn last. stun copies it into savedKind so the old look stays on screen during
     * the first half of the stun animation.
     */
    int shownKind;
    /**
     * Index into GameEngine.levels while attached, -1 for a shot in flight, and -2 for an actor
     * that no longer sticks and only moves by its own velocity.
     */
    int owner;
    /**
     * Hex cell coordinates inside the owning level, which computePathPos turns into a screen
     * position.
     */
    int anchorX;
    int anchorY;
    /**
     * Milliseconds left before this actor bursts: -1 means not scheduled, and 0 means it bursts on
     * its next pass through update.
     */
    int delay;
    int flags;
    /**
     * Order passed to setTimer by scoreMatch for actors marked FLAG_MATCHED, so that their bursts
     * follow one another about 62 ms apart.
     */
    int burstOrder;
    /**
     * stun, setTimer and startBounce follow parent links up to the root and act only on that root.
     */
    Actor parent;
    Actor link;
    int priority;
    /**
     * Index used with GameEngine.itemTiers and collectItem for item bubbles of kind 36; -1
     * otherwise.
     */
    int itemIndex;
    int exitY;
    /**
     * Updates to wait before the stun animation starts counting down stunFrames.
     */
    private int stunTimer;
    /**
     * relX and relY hold the shot's velocity at impact for a struck shot, or the offset from the
     * bursting actor for an actor launched by a burst; kinds 21 to 27 read them to pick the
     * direction they convert.
     */
    private int relX;
    private int relY;
    /**
     * Screen position saved when FLAG_DIRTY is cleared. update compares it with the new screen
     * position to detect that an anchored actor moved.
     */
    private int prevX;
    private int prevY;
    /**
     * angle, speed, bounceLeft and bounceTotal are set by startBounce and consumed by drawSelf,
     * which uses up one frame of bounceLeft per draw.
     */
    private int angle;
    private int speed;
    private int bounceLeft;
    private int bounceTotal;
    /**
     * Owner as it stood when this actor's pass in update began; after a burst, that level is
     * refreshed.
     */
    private int prevOwner;
    /**
     * Look saved by stun and drawn while stunFrames is still 5 or more.
     */
    private int savedKind;
    /**
     * Remaining frames of the stun animation; stun starts it at 9.
     */
    private int stunFrames;
    /**
     * Six links indexed by direction 0 to 5. The link back from the neighbour at index i sits at
     * its slotIndexMap[i].
     */
    Actor[] neighbours;
    /**
     * Grid cell the actor occupies, or -1 when it has none.
     */
    private int cellX;
    private int cellY;
    /**
     * The actor's own index into pool, set once by the constructor.
     */
    private short poolIndex;
    /**
     * For each of the six directions, five (dx, dy) hex offsets stored in pairs. The burst of
     * kinds 21 to 27 reads the row for its direction and recolours plain bubbles found at those
     * cells.
     */
    private static final int[][] hexNeighbors = {
        {
            1,
            0,
            1,
            -1,
            2,
            -1,
            2,
            0,
            2,
            -2
        },
        {
            0,
            -1,
            1,
            -1,
            1,
            -2,
            0,
            -2,
            2,
            -2
        },
        {
            -1,
            0,
            0,
            -1,
            -1,
            -1,
            -2,
            0,
            0,
            -2
        },
        {
            -1,
            0,
            -1,
            1,
            -2,
            1,
            -2,
            0,
            -2,
            2
        },
        {
            -1,
            1,
            0,
            1,
            -1,
            2,
            -2,
            2,
            0,
            2
        },
        {
            0,
            1,
            1,
            0,
            1,
            1,
            0,
            2,
            2,
            0
        }
    };
    /**
     * Bit values for flags. Other bits are tested by value: 0x80000 adds gravity to velY, 0x800000
     * marks the retreat state, and 0x20, 0x40 and 0x80 mark the three targets.
     */
    public static final byte FLAG_LOCKED = 1;
    public static final byte FLAG_STUNNED = 2;
    public static final byte FLAG_ROOTED = 8;
    public static final int FLAG_DELETE = 65536;
    /**
     * Marks actors counted in the current match. clearSpawnFlags removes it, and scoreMatch
     * schedules every actor that still carries it.
     */
    public static final int FLAG_MATCHED = 32768;
    /**
     * FLAG_NEW is set whenever an actor moves and cleared by drawSelf. FLAG_DIRTY makes the next
     * update copy the screen position into prevX and prevY and refresh the grid cell.
     */
    public static final int  FLAG_NEW           = 131072;
    public static final int  FLAG_DIRTY         = 262144;
    public static AnimationSet spriteSheet;
    private static AnimationSet splashSheet;
    public static AnimationSet hudSheet;
    /**
     * Sprite of the rising effect started when a kind 40 bubble is struck; ropeX and ropeY are
     * 24.8 fixed point. releaseRope and clearAll drop it.
     */
    private static SpriteObject ropeEffect;
    private static int ropeX;
    private static int ropeY;
    private static int ropeVelX;
    private static int ropeRiseSpeed;
    /**
     * The insets are set by computeBounds. minX and maxX are the 16.16 limits for a shot centre,
     * and update reflects shots off them.
     */
    private static int leftInset;
    private static int rightInset;
    public static int minX;
    public static int maxX;
    /**
     * Cells are 8 px square (a 16.16 position >> 19 is pixels >> 3), plus one spare cell, so a 480
     * px wide screen gives 61 columns.
     */
    private static int gridWidth = (GameEngine2.screenWidth >> 3) + 1;
    private static int gridHeight = (GameEngine2.screenHeight >> 3) + 1;
    /**
     * The actor struck in the previous sub-step. A locked target reflects the shot only when it
     * differs from this one, so a single contact does not flip the velocity twice.
     */
    private static Actor lastTarget;
    /**
     * Anchored actors indexed by cell, kept current by updateCell or rebuilt by rebuildGrid. A
     * cell holds one actor, and a later write replaces an earlier one.
     */
    private static Actor[][] grid;
    /**
     * queryBuf and queryCount hold the actors gathered by the last queryCells call.
     */
    private static Actor[] queryBuf;
    private static int queryCount;
    /**
     * Set by sweepHit: the side of target that the shot touched, as a direction 0 to 5, and the
     * 16.16 point of contact.
     */
    private static int slot;
    private static int hitX;
    private static int hitY;
    /**
     * Counts down in milliseconds from 500 or 1250 after each landing. The death-line check in
     * update waits until it reaches zero.
     */
    private static int timer;
    /**
     * Burst effects still playing: spawnEffect raises the count, decrementPending lowers it, and
     * isBusy reports it.
     */
    private static int pendingCount;
    /**
     * Number of bubbles of each plain colour 0 to 6, rebuilt by updateCounts.
     */
    private static int[] typeCounts = new int[7];
    public static int  activeCount;
    /**
     * lowCount, midCount, highCount and topCount count anchored actors per depth band, split by
     * GameEngine.depthLimitLow, depthLimitMid and depthLimitHigh.
     */
    private static int lowCount;
    private static int midCount;
    private static int highCount;
    private static int topCount;
    public static boolean anyFree;
    /**
     * Anchored actors that had a delay set at the last updateCounts. A drop from above zero to
     * zero posts event 31.
     */
    private static int scheduledCount;
    public static int lastKind;
    public static int hitCount;
    public static boolean hitSomething;
    public static int comboCount;
    public static int missStreak;
    /**
     * Set when a shot in flight leaves the screen, and cleared by acquire.
     */
    public static boolean escaped;
    /**
     * Cycles 0 to 4, one step per update; render uses frame >> 1 as the highlight animation frame.
     */
    private static int frame;
    public static int overCount;
    public static boolean alerted;
    public static boolean dirty;
    public static int burstX;
    public static int burstY;
    public static int eventX;
    public static int eventY;
    public static boolean hitThisFrame;
    public static boolean needsRebuild;
    public static int lostCount;
    public static int exitSide;
    private static int movedCount;
    /**
     * Offset into active at which the per-actor pass starts. It is advanced once for each moved
     * actor, so the processing order shifts from frame to frame.
     */
    private static int rotation;
    /**
     * Smallest screenY of any anchored actor, or the screen height when there is none. The rope
     * effect is released once it rises more than 18 px above it.
     */
    private static int topOwnedY;
    /**
     * Set when a shot reflects off a side wall, and cleared when no shot is in flight;
     * resolveMatch nudges a level after a failed match only when this is set.
     */
    private static boolean bounced;
    /**
     * One bit per plain colour found on an unlocked, unscheduled actor: colours 0 and 3 give 9.
     */
    public static int typeMask;
    private static int elapsed;
    /**
     * Hex steps for directions 0 to 5 in cell coordinates. Through computePathPos they point
     * right, down-right, down-left, left, up-left and up-right on screen.
     */
    public static byte dirX[] = {1, 1, 0, -1, -1, 0};
    public static byte dirY[] = {0, -1, -1, 0, 1, 1};
    /**
     * Opposite of each direction, (i + 3) % 6: a neighbour linked at index 1 links back through
     * index 4.
     */
    public static byte slotIndexMap[] = {3, 4, 5, 0, 1, 2};
    public static Actor target;
    /**
     * Inverse of dirX and dirY, indexed by [dx + 1][dy + 1]: (1, -1) gives 1, while (0, 0), (1, 1)
     * and (-1, -1), which are not hex neighbours, give -1.
     */
    private static byte[][] directionTable = {{-1, 3, 4}, {2, -1, 5}, {1, 0, -1}};

    /**
     * Only reset creates actors, one per pool index. cellX and cellY are set before init so that
     * its updateCell finds no cell to clear.
     */
    private Actor(short idx) {
        this.poolIndex = idx;
        this.neighbours = new Actor[6];
        this.cellX = -1;
        this.cellY = -1;
        this.init();
    }

    public static final void computeBounds() {
        Actor.leftInset = GameEngine.leftMargin + 18;
        Actor.rightInset = GameEngine.rightMargin + 18;
        // The centre must stay at least 18 px inside the margins. The shift binds after the
        // subtraction, so maxX is (screenWidth - rightInset) << 16.
        Actor.minX = Actor.leftInset << 16;
        Actor.maxX = GameEngine2.screenWidth - Actor.rightInset << 16;
    }

    public static final void clearSpawnFlags() {
        for (int i = 0; i < activeCount; ++i) {
            // scoreMatch schedules every actor with FLAG_MATCHED, so the flag must be cleared before a
            // new match is counted.
            active[i].flags&=~FLAG_MATCHED;
        }
    }

    /**
     * Pool objects are created only on the first call, while pool is still empty. Later calls keep
     * the existing actors and the current order of active. Counters and the grid are then cleared,
     * and the sheets drawSelf and the effects use are fetched from GameEngine.animations.
     */
    public static final void reset() {
        activeCount = 0;
        for (short i = 0; i < 170; ++i) {
            if (pool[i] == null) {
                Actor obj = new Actor(i);
                pool[i] = obj;
                active[i] = obj;
            }
        }
        pendingCount = 0;
        GameEngine.initBoard();
        anyFree = false;
        Actor.timer = 0;
        Actor.lostCount = 0;
        Actor.comboCount = 0;
        Actor.missStreak = 0;
        Actor.hitCount = 0;
        Actor.lastKind = -1;
        Actor.clearGrid();
        GameEngine.initRound();
        spriteSheet = GameEngine.animations[25];
        splashSheet = GameEngine.animations[38];
        hudSheet = GameEngine.animations[39];
    }

    /**
     * Drops the sheet references, so drawSelf must not run again until reset fetches them anew.
     */
    public static final void release() {
        pendingCount = 0;
        GameEngine.releaseRound();
        spriteSheet = null;
        splashSheet = null;
        hudSheet = null;
    }

    /**
     * Returns the actor to its free state. posX and posY become -1000 px (-65536000 is -1000 <<
     * 16), off any screen, and owner, delay and itemIndex of -1 mark it as unattached, unscheduled
     * and holding no item.
     */
    private void init() {
        this.posX = -65536000;
        this.posY = -65536000;
        this.velX = 0;
        this.velY = 0;
        this.facing = -1;
        this.screenX = 0;
        this.screenY = 0;
        this.prevX = 0;
        this.prevY = 0;
        this.bounceLeft = 0;
        // updateCell runs while the position is negative, so the old grid cell is cleared whether
        // or not the actor was still anchored.
        this.updateCell();
        this.kind = 0;
        this.shownKind = 0;
        this.owner = -1;
        this.anchorX = 0;
        this.anchorY = 0;
        this.delay = -1;
        this.stunFrames = 0;
        this.stunTimer = 0;
        this.itemIndex = -1;
        this.parent = null;
        this.flags = 0;
        // FLAG_DIRTY makes the next update take a fresh reference position for this slot.
        this.flags |= FLAG_DIRTY;
        for (int i = 0; i < 6; ++i) {
            this.neighbours[i] = null;
        }
    }

    /**
     * Picks a frame from kind and flags, adds any bounce offset, draws it and records it in
     * shownKind. Deleted actors and kind 39 draw nothing.
     */
    private void drawSelf() {
        if ((this.flags & Actor.FLAG_DELETE) != 0 || this.kind == 39) {
            return;
        }
        int cx = this.screenX;
        int cy = this.screenY;
        if (this.bounceLeft > 0) {
            // t rises toward 768 as bounceLeft falls: with bounceTotal 8 the first frame uses t 0
            // and the last uses t 672.
            final int t = (this.bounceTotal - this.bounceLeft) * 768 / this.bounceTotal;
            final int wave = GameEngine.sin(t);
            // after the first half-turn the bounce is damped to half height
            final int bounce = ((t > 256) ? wave / 2 + 32768 : wave) * this.speed >> 16;
            final int sinAngle = GameEngine.sin(this.angle);
            // sin(angle + 256) is the cosine. The bounce is pushed along the angle that startBounce
            // chose.
            cx += (GameEngine.sin(this.angle + 256) * bounce >> 16);
            cy += (bounce * sinAngle >> 16);
            --this.bounceLeft;
        }
        // Item bubbles of kind 36 draw as 45 or 46 depending on their tier, and a lock overrides
        // any kind with frame 41.
        int drawKind = this.kind;
        if (this.kind == 36) {
            final int tier = GameEngine.itemTiers[this.itemIndex];
            if (tier == 1) {
                drawKind = 45;
            } else if (tier >= 2) {
                drawKind = 46;
            }
        }
        if ((this.flags & Actor.FLAG_LOCKED) != 0x0) {
            drawKind = 41;
        }
        // While stunFrames is 5 or more, an unlocked actor still shows savedKind. Otherwise a
        // retreating or stunned actor shows frame 42.
        if (this.stunFrames < 5) {
            if ((this.flags & 0x800000) != 0x0 || (this.flags & Actor.FLAG_STUNNED) != 0x0) {
                drawKind = 42;
            }
        } else if (!this.isLocked()) {
            drawKind = this.savedKind;
        }
        // Rooted actors use their own frame range: colour c becomes 47 + c, and frame 42 becomes
        // 54.
        if ((this.flags & Actor.FLAG_ROOTED) != 0x0) {
            if (drawKind < 7) {
                drawKind += 47;
            } else if (drawKind == 42) {
                drawKind = 54;
            }
        }
        Actor.spriteSheet.drawFrame(GameEngine2.painter, drawKind, cx, cy, 0, 0, 0);
        // Kinds 29 to 35 get an overlay, frame 5 of sheet 49, with the palette set to kind - 29.
        if (drawKind >= 29 && drawKind <= 35) {
            final AnimationSet specialSheet = GameEngine.animations[49];
            specialSheet.setPalette(drawKind - 29);
            specialSheet.drawFrame(GameEngine2.painter, 5, cx, cy, 0, 0, 0);
        }
        this.shownKind = drawKind;
        // In an anchored level of type 0, actors with bit 0x4000 or 0x10 get frame 62 drawn over
        // them.
        if (this.owner >= 0) {
            final Level lvl = GameEngine.levels[this.owner];
            if (lvl.type == 0 && lvl.anchored && ((this.flags & 0x4000) != 0x0 || (this.flags & 0x10) != 0x0)) {
                Actor.spriteSheet.drawFrame(GameEngine2.painter, 62, cx, cy, 0, 0, 0);
            }
        }
        // The stun animation is drawn only after its start delay has run out, using stunFrames as
        // the animation frame.
        if (this.stunFrames > 0 && this.stunTimer <= 0) {
            Actor.hudSheet.drawAnimFrame(GameEngine2.painter, ((this.flags & Actor.FLAG_ROOTED) != 0x0) ? 4 : 0, this.stunFrames, cx, cy, 0);
        }
        this.flags &= ~Actor.FLAG_NEW;
    }

    /**
     * The shift rounds toward negative infinity, so -0.5 px gives -1.
     */
    private void updateScreen() {
        this.screenX = this.posX >> 16;
        this.screenY = this.posY >> 16;
    }

    /**
     * Recounts the board from scratch over every active actor and publishes several results to
     * GameEngine. dirty ends true only when no anchored actor has a nonzero anchorY.
     */
    public static final void updateCounts() {
        dirty = true;
        for (int i = 0; i < 7; ++i) {
            typeCounts[i] = 0;
        }
        anyFree = false;
        typeMask = 0;
        overCount = 0;
        topCount = 0;
        highCount = 0;
        midCount = 0;
        lowCount = 0;
        final int prev = scheduledCount;
        scheduledCount = 0;
        topOwnedY = GameEngine2.screenHeight;
        boolean lowEntity = false;
        for (int j = 0; j < activeCount; ++j) {
            final Actor a = active[j];
            if (a.kind < 7) {
                ++typeCounts[a.kind];
                if (!a.isLocked() && a.delay < 0) {
                    typeMask |= 1 << a.kind;
                }
            }
            if (a.owner != -1 && a.delay != -1) {
                ++scheduledCount;
            }
            if (a.owner >= 0) {
                if (a.anchorY != 0) {
                    dirty = false;
                }
                // 18 * 64 * 1024 is 18 << 16, so depth is measured 18 px below the actor's centre;
                // that point is then sorted into one of four bands.
                final int relDepth = a.posY + 18 * 64 * 1024;
                if (relDepth < GameEngine.depthLimitLow) {
                    ++lowCount;
                }
                else if (relDepth < GameEngine.depthLimitMid) {
                    ++midCount;
                }
                else if (relDepth < GameEngine.depthLimitHigh) {
                    ++highCount;
                }
                else {
                    ++topCount;
                }
                if (relDepth > GameEngine.dangerDepth) {
                    ++overCount;
                }
                // An anchored actor whose lower edge (screenY + 18) passes deathLineY sets
                // GameEngine.nearDeathLine.
                if (a.screenY + 18 > GameEngine.deathLineY) {
                    lowEntity = true;
                }
                if (a.screenY < topOwnedY) {
                    topOwnedY = a.screenY;
                }
            }
            if (a.owner == -1) {
                anyFree = true;
                if (GameEngine.gameMode == 2) {
                    alerted = true;
                }
            }
        }
        GameEngine.nearDeathLine = lowEntity;
        // bounced survives only while some shot is in flight.
        if (!anyFree) {
            bounced = false;
        }
        if (prev > 0 && scheduledCount == 0) {
            GameEngine.postEvent(31);
        }
    }

    /**
     * Advances one frame. It handles posted events, removes deleted actors and moves each actor in
     * a rotating order. It resolves shot impacts, counts down and runs bursts and stun animations,
     * then updates the counts, the rope effect, wave progress and the hit timer.
     */
    public static final void update() {
        frame = ++frame % 5;
        // Events 44 and 45 switch the retreat state on and off for every actor.
        if (GameEngine.pollEvent(44)) {
            setRetreat(true, false);
        }
        if (GameEngine.pollEvent(45)) {
            setRetreat(false, false);
        }
        // Event 24 unlocks every locked actor, keeping each level's lockedCount in step, and
        // schedules every kind 12 actor to burst at once.
        if (GameEngine.pollEvent(24)) {
            boolean changed = false;
            for (int i = 0; i < activeCount; ++i) {
                final Actor aux = active[i];
                if ((aux.flags & Actor.FLAG_LOCKED) != 0x0) {
                    aux.stun(0);
                    aux.flags &= ~Actor.FLAG_LOCKED;
                    changed = true;
                    if (aux.owner >= 0) {
                        final Level level = GameEngine.levels[aux.owner];
                        --level.lockedCount;
                    }
                }
                if (aux.kind == 12) {
                    setTimer(aux, 0, false);
                }
            }
            if (changed) {
                GameEngine.playSound(16);
            }
        }
        GameEngine.updateLevels();
        // A deleted actor is swapped to the tail and re-initialised. This keeps
        // active[activeCount..169] as the free slots that acquire() hands out. The actor swapped
        // in from the tail is checked next.
        for (int j = 0; j < activeCount; ++j) {
            final Actor a = active[j];
            if ((a.flags & Actor.FLAG_DELETE) != 0x0) {
                // An actor's poolIndex leads back to that same actor in pool.
                short poolIndex = a.poolIndex;
                Actor actor = (poolIndex == -1) ? null : pool[poolIndex];
                Actor.activeCount--;
                if (actor.kind == 12) {
                    GameEngine.postEvent(24);
                }
                GameEngine.unlinkActor(actor);
                GameEngine.removeActor(actor);
                // detachNeighbours must run before init, which would erase the links needed to
                // clear the neighbours' back-links.
                actor.detachNeighbours();
                int slot;
                // The search ends at the slot holding the actor, which is j.
                for (slot = 0; active[slot] != actor; ++slot) {}
                active[slot] = active[Actor.activeCount];
                active[Actor.activeCount] = actor;
                actor.init();
                --j;
            }
        }
        for (int j = 0; j < activeCount; ++j) {
            final Actor actor = active[j];
            // Actors that moved take their current screen position as the new reference. Their
            // grid cell is refreshed one by one, except in stage type 8, where the whole grid is
            // rebuilt instead.
            if ((actor.flags & Actor.FLAG_DIRTY) != 0x0) {
                actor.flags &= ~Actor.FLAG_DIRTY;
                actor.prevX = actor.screenX;
                actor.prevY = actor.screenY;
                if (GameEngine.stageType != 8) {
                    actor.updateCell();
                }
            }
        }
        if (GameEngine.stageType == 8) {
            rebuildGrid();
        }
        hitThisFrame = false;
        Actor.movedCount = 0;
        // Taking rotation modulo activeCount keeps the start index valid after actors were
        // removed.
        if (activeCount > 0) {
            Actor.rotation %= activeCount;
        }
        final int startRotation = Actor.rotation;
        actors:
        for (int k = 0; k < activeCount; ++k) {
            final Actor cur = active[(k + startRotation) % activeCount];
            cur.prevOwner = cur.owner;
            // Unattached actors more than 37 px beyond any screen edge are deleted; a lost shot
            // adds to lostCount unless it is kind 28.
            if ((cur.owner == -2 || cur.owner == -1) && (cur.screenX < -37 || cur.screenX > GameEngine2.screenWidth + 37 || cur.screenY < -37 || cur.screenY > GameEngine2.screenHeight + 37)) {
                cur.flags |= Actor.FLAG_DELETE;
                if (cur.owner == -1 && cur.kind != 28) {
                    ++Actor.lostCount;
                    Actor.escaped = true;
                }
            }
            if (cur.owner == -1) {
                cur.flags |= Actor.FLAG_NEW;
                cur.flags |= Actor.FLAG_DIRTY;
                Actor.lastKind = cur.kind;
                if ((cur.flags & 0x80000) != 0x0) {
                    // 26738688 is 408 << 16, so with bit 0x80000 set, velY gains 408 px per second
                    // every second.
                    cur.velY += 26738688 * GameEngine2.frameDelta / 1000;
                }
                // the flight is split into sub-steps so fast shots do not tunnel through bubbles
                int steps = GameEngine2.frameDelta * 800 / 1000 / 4;
                // With frameDelta 50 the shot moves in 10 sub-steps (50 * 800 / 1000 / 4); below 5
                // ms the count rounds to 0 and is raised to 1.
                if (steps <= 0) {
                    steps = 1;
                }
                // velX is divided by 1000 before the multiply, and stepX drops the remainder of
                // moveX / steps, so a step may cover slightly less than the full move.
                int moveX = cur.velX / 1000 * GameEngine2.frameDelta;
                int moveY = cur.velY / 1000 * GameEngine2.frameDelta;
                int stepX = moveX / steps;
                int stepY = moveY / steps;
                for (int step = 0; step < steps; ++step) {
                    cur.posX += stepX;
                    cur.posY += stepY;
                    int wallHit = 0;
                    // The overshoot is mirrored about the limit: with minX at 30 px and posX at 27
                    // px, posX becomes 33 px. Velocity, step and remaining move then all change
                    // sign.
                    if (cur.posX < Actor.minX) {
                        cur.posX += (Actor.minX - cur.posX) * 2;
                        stepX = -stepX;
                        moveX = -moveX;
                        cur.velX = -cur.velX;
                        cur.chooseFacing();
                        wallHit = 1;
                        bounced = true;
                    }
                    else if (cur.posX > Actor.maxX) {
                        cur.posX -= (cur.posX - Actor.maxX) * 2;
                        stepX = -stepX;
                        moveX = -moveX;
                        cur.velX = -cur.velX;
                        cur.chooseFacing();
                        wallHit = 1;
                        bounced = true;
                    }
                    if (wallHit != 0) {
                        // Bit 0x1000000 lets each shot add at most one to GameEngine.wallBounces,
                        // while the bounce sound plays on every reflection.
                        if ((cur.flags & 0x1000000) == 0x0) {
                            ++GameEngine.wallBounces;
                            cur.flags |= 0x1000000;
                        }
                        GameEngine.playSound(17);
                    }
                    // Outside stage types 2 and 3, two splashes appear: one at the wall the shot
                    // left and one 30 px further along its new heading.
                    if (wallHit != 0 && GameEngine.stageType != 2 && GameEngine.stageType != 3) {
                        int px = (cur.velX < 0) ? (GameEngine2.screenWidth - Actor.rightInset) : Actor.leftInset;
                        SpriteObject.spawnAnim(Actor.splashSheet, 0, px, cur.screenY, 0, 0, 10, 1);
                        int theta = GameEngine.atan2(cur.velY, -moveX);
                        px += GameEngine.sin(theta + 256) * 30 >> 16;
                        int py = cur.screenY + (GameEngine.sin(theta + 256 + 256) * -30 >> 16);
                        SpriteObject.spawnAnim(Actor.splashSheet, 0, px, py, 1, 0, 10, 1);
                    }
                    // Collisions are tested only once the shot's centre is below the top edge of
                    // the screen.
                    if (cur.posY > 0) {
                        final boolean hit = sweepHit(cur.posX, cur.posY, stepX, stepY);
                        if (!hit) {
                            Actor.lastTarget = null;
                        }
                        if (hit) {
                            // Shots of kind 28 never stick. They go on to the code after this
                            // block, which reflects them off locked bubbles and schedules any
                            // other bubble they touch.
                            if (cur.kind != 28) {
                                Actor.hitThisFrame = true;
                                final Actor tStruck = Actor.target;
                                final int tStruckOwner = Actor.target.owner;
                                GameEngine.postEvent(21);
                                ++Actor.hitCount;
                                GameEngine.shotLanded = true;
                                Actor.eventX = cur.screenX;
                                Actor.eventY = cur.screenY;
                                Actor.hitSomething = false;
                                // After a landing, a plain colour shot holds off the death-line
                                // check for 500 ms, and any other shot for 1250 ms.
                                Actor.timer = (cur.isFree() ? 500 : 1250);
                                cur.relX = cur.velX;
                                cur.relY = cur.velY;
                                boolean tSpawnEffect = false;
                                resolveHit: {
                                    // Levels of type 7, 5 and 15 catch the shot instead of
                                    // growing: the shot is detached with owner -2 and is either
                                    // consumed or sent falling.
                                    if (tStruckOwner >= 0) {
                                        final Level l = GameEngine.levels[tStruckOwner];
                                        if (tStruck != null) {
                                            if (l.type == 7) {
                                                final int side = l.side;
                                                final int matchKind = SpriteObject.getAnimId(l.parts[1]);
                                                cur.owner = -2;
                                                if ((cur.flags & Actor.FLAG_DELETE) == 0x0) {
                                                    // Type 7 accepts a shot only when it has charges,
                                                    // its timer has reached threshold, it is off
                                                    // cooldown and the shot's facing suits the side.
                                                    // Side 0 needs facing 4 or 5, side 1 needs 5 or 0,
                                                    // and side 2 needs 4 or 3. A matching colour empties
                                                    // it, a wrong colour starts a 1000 cooldown, and the
                                                    // shot is deleted either way.
                                                    if (l.charges > 0 && l.timer >= l.threshold && l.cooldown <= 0 && (side != 0 || cur.facing == 4 || cur.facing == 5) && (side != 1 || cur.facing == 5 || cur.facing == 0) && (side != 2 || cur.facing == 4 || cur.facing == 3)) {
                                                        if (cur.kind == matchKind && l.cooldown <= 0) {
                                                            l.timer = 0;
                                                            cur.flags |= Actor.FLAG_DELETE;
                                                            SpriteObject.setVisible(l.parts[0], false);
                                                            SpriteObject.setVisible(l.parts[1], false);
                                                            GameEngine.playSound(23);
                                                        }
                                                        else {
                                                            l.cooldown = 1000;
                                                            cur.flags |= Actor.FLAG_DELETE;
                                                            SpriteObject.playAt(l.sprite, (l.side == 1) ? 8 : 17, 20);
                                                        }
                                                    }
                                                    else {
                                                        // A rejected shot is thrown away from the level
                                                        // origin under gravity, with a velocity of four
                                                        // times its offset from that origin.
                                                        cur.velX = cur.posX - l.originX << 2;
                                                        cur.velY = cur.posY - l.originY << 2;
                                                        cur.flags |= 0x80000;
                                                    }
                                                }
                                                break resolveHit;
                                            }
                                            else if (l.type == 5) {
                                                cur.owner = -2;
                                                // Type 5 takes the shot's colour into heldKind when
                                                // heldKind is negative but not -2, resetting its
                                                // timer; otherwise it throws the shot away.
                                                if (l.heldKind < 0 && l.heldKind != -2) {
                                                    l.timer = 0;
                                                    l.heldKind = cur.kind;
                                                    cur.flags |= Actor.FLAG_DELETE;
                                                    GameEngine.playSound(23);
                                                }
                                                else {
                                                    cur.velX = cur.posX - l.originX << 2;
                                                    cur.velY = cur.posY - l.originY << 2;
                                                    cur.flags |= 0x80000;
                                                }
                                                break resolveHit;
                                            }
                                            else if (l.type == 15) {
                                                // Type 15 keeps a quarter of the horizontal speed
                                                // and throws the shot downward under gravity at 148
                                                // << 16 (9699328) px per second.
                                                cur.owner = -2;
                                                cur.velX >>= 2;
                                                cur.velY = 9699328;
                                                cur.flags |= 0x80000;
                                                break resolveHit;
                                            }
                                            else {
                                                // Other levels attach the shot at the cell beside
                                                // the struck bubble on the touched side;
                                                // computePathPos yields that cell's position for the
                                                // wall checks.
                                                final int targetOwner = Actor.target.owner;
                                                final int ax = Actor.target.anchorX + Actor.dirX[Actor.slot];
                                                final int ay = Actor.target.anchorY + Actor.dirY[Actor.slot];
                                                computePathPos(targetOwner, ax, ay, true, true);
                                                // a slot beyond a side wall is moved to a free neighbouring slot
                                                if (Actor.tmpX < Actor.minX) {
                                                    // A cell beyond the left wall turns the slot by one
                                                    // step if that neighbour slot is empty: (slot + 5) %
                                                    // 6 when the shot is at or below the target, (slot +
                                                    // 1) % 6 when above. The right wall uses the
                                                    // opposite turns.
                                                    if (cur.posY >= Actor.target.posY) {
                                                        if (Actor.target.neighbours[(Actor.slot + 5) % 6] == null) {
                                                            Actor.slot = (Actor.slot + 5) % 6;
                                                        }
                                                    }
                                                    else if (Actor.target.neighbours[(Actor.slot + 1) % 6] == null) {
                                                        Actor.slot = (Actor.slot + 1) % 6;
                                                    }
                                                }
                                                if (Actor.tmpX > Actor.maxX) {
                                                    if (cur.posY >= Actor.target.posY) {
                                                        if (Actor.target.neighbours[(Actor.slot + 1) % 6] == null) {
                                                            Actor.slot = (Actor.slot + 1) % 6;
                                                        }
                                                    }
                                                    else if (Actor.target.neighbours[(Actor.slot + 5) % 6] == null) {
                                                        Actor.slot = (Actor.slot + 5) % 6;
                                                    }
                                                }
                                                GameEngine.attachTo(cur, tStruck, Actor.slot);
                                            }
                                        }
                                        else {
                                            GameEngine.attachAt(cur, tStruckOwner, 0, 0);
                                        }
                                        // Once attached, the shot's grid cell is refreshed. The
                                        // loop then sums the new neighbours' positions for
                                        // applyImpact and reacts to each neighbour by its kind.
                                        cur.updateCell();
                                        int cx2 = 0;
                                        int cy2 = 0;
                                        int count2 = 0;
                                        for (int ci = 0; ci < 6; ++ci) {
                                            final Actor child = cur.neighbours[ci];
                                            if (child != null) {
                                                cx2 += child.posX;
                                                cy2 += child.posY;
                                                ++count2;
                                                if (!child.isLocked()) {
                                                    // Each unlocked neighbour bounces away in the
                                                    // direction it lies from the shot.
                                                    child.startBounce(ci, false);
                                                }
                                                // Bits 0x20, 0x40 and 0x80 mark the three targets;
                                                // touching the one selected by targetIndex records
                                                // it as found.
                                                if ((child.flags & 0x20) != 0x0 && GameEngine.targetIndex == 0) {
                                                    GameEngine.targetsFound[0] = true;
                                                }
                                                if ((child.flags & 0x40) != 0x0 && GameEngine.targetIndex == 1) {
                                                    GameEngine.targetsFound[1] = true;
                                                }
                                                if ((child.flags & 0x80) != 0x0 && GameEngine.targetIndex == 2) {
                                                    GameEngine.targetsFound[2] = true;
                                                }
                                                if ((child.flags & Actor.FLAG_STUNNED) != 0x0) {
                                                    child.shownKind = 42;
                                                    child.stun(0);
                                                    child.flags &= ~Actor.FLAG_STUNNED;
                                                }
                                                // Kinds 7, 8, 9, 37, 38 and 21 to 27 burst when
                                                // touched unless locked. They inherit the shot's
                                                // impact velocity, so the directional kinds aim
                                                // along the shot.
                                                if (child.kind == 7 || child.kind == 9 || child.kind == 8 || child.kind == 37 || child.kind == 38 || (child.kind >= 21 && child.kind <= 27)) {
                                                    if (child.isLocked()) {
                                                        continue;
                                                    }
                                                    child.relX = cur.relX;
                                                    child.relY = cur.relY;
                                                    setTimer(child, 0, false);
                                                }
                                                else if (child.kind >= 14 && child.kind <= 20) {
                                                    int delay = 0;
                                                    final int elemKind = child.kind - 14;
                                                    for (int li = 0; li < l.memberCount; ++li) {
                                                        final Actor member = l.members[li];
                                                        if (member.kind == elemKind) {
                                                            if (!member.isLocked()) {
                                                                setTimer(member, delay, true);
                                                                ++delay;
                                                            }
                                                        }
                                                    }
                                                    setTimer(child, 0, false);
                                                }
                                                else if (child.kind == 10) {
                                                    if (cur.isFree()) {
                                                        child.kind = cur.kind;
                                                        if ((child.flags & 0x4000) != 0x0) {
                                                            child.flags = (cur.flags & ~0x408000);
                                                            child.flags |= 0x4000;
                                                        }
                                                        else {
                                                            child.flags = (cur.flags & ~0x408000);
                                                        }
                                                        child.flags |= Actor.FLAG_DIRTY;
                                                        child.stun(0);
                                                        GameEngine.playSound(16);
                                                    }
                                                }
                                                else if (child.kind == 13) {
                                                    if ((child.flags & Actor.FLAG_LOCKED) == 0x0) {
                                                        child.kind = 40;
                                                    }
                                                }
                                                else if (child.kind == 40) {
                                                    final int px2 = child.screenX;
                                                    final int py2 = child.screenY;
                                                    Actor.ropeEffect = SpriteObject.spawnAnimFull(Actor.spriteSheet, 0, px2, py2, 35, 500, 30, 1, 0);
                                                    SpriteObject.playAt(Actor.ropeEffect, 34, 20);
                                                    Actor.ropeX = px2 << 8;
                                                    Actor.ropeY = py2 << 8;
                                                    Actor.ropeVelX = 0;
                                                    Actor.ropeRiseSpeed = 3840;
                                                    GameEngine.postEvent(40);
                                                    child.kind = 39;
                                                    GameEngine.popActor(child);
                                                    tSpawnEffect = true;
                                                }
                                                else if (child.kind == 12 && !child.isLocked()) {
                                                    setTimer(child, 0, false);
                                                }
                                                else if (child.kind == 36) {
                                                    GameEngine.collectItem(child.itemIndex);
                                                }
                                                else {
                                                    // Kinds 29 to 35 apply their special effect, passing
                                                    // the direction from the neighbour back to the shot,
                                                    // and then burst. They are skipped when the shot
                                                    // itself is kind 7, 8 or 9.
                                                    if (child.kind < 29 || child.kind > 35 || cur.kind == 7 || cur.kind == 9 || cur.kind == 8) {
                                                        continue;
                                                    }
                                                    GameEngine.applySpecial(child, Actor.slotIndexMap[ci]);
                                                    setTimer(child, 0, false);
                                                }
                                            }
                                        }
                                        // With at least one neighbour, the impact is applied at
                                        // their average position and the shot's own effect
                                        // resolves; a shot with no neighbours skips all of this.
                                        if (count2 != 0) {
                                            GameEngine.applyImpact(tStruckOwner, cx2 / count2, cy2 / count2, cur.relX, cur.relY);
                                            if (cur.isFree()) {
                                                cur.resolveMatch(cur.relX);
                                            }
                                            else if (cur.kind == 10) {
                                                // takes the colour of the closest coloured neighbour
                                                Actor match = null;
                                                int md = 6;
                                                // dd is the circular distance between the shot's
                                                // facing and the neighbour's direction: facing 0 and
                                                // index 5 give 5, folded to 1. The smallest dd wins,
                                                // and ties keep the lower index. A neighbour with a
                                                // coloured parent also qualifies, and the parent's
                                                // colour is used.
                                                for (int mi = 0; mi < 6; ++mi) {
                                                    final Actor candidate = cur.neighbours[mi];
                                                    if (candidate != null) {
                                                        if (candidate.isFree() || (candidate.parent != null && candidate.parent.isFree())) {
                                                            int dd = Math.abs(cur.facing - mi);
                                                            if (dd > 3) {
                                                                dd = 6 - dd;
                                                            }
                                                            if (md == 6 || dd < md) {
                                                                match = candidate;
                                                                md = dd;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (match != null && match.parent != null) {
                                                    match = match.parent;
                                                }
                                                if (match != null) {
                                                    cur.kind = match.kind;
                                                    cur.flags = (match.flags & ~0x408008);
                                                    cur.flags |= Actor.FLAG_DIRTY;
                                                    cur.stun(0);
                                                    GameEngine.playSound(16);
                                                    cur.resolveMatch(cur.relX);
                                                }
                                            }
                                            // Special shots burst as they land, and kinds 21 to 27
                                            // first repaint every neighbour with colour kind - 21.
                                            if (cur.kind == 7 || cur.kind == 9 || cur.kind == 8 || cur.kind == 37 || cur.kind == 38) {
                                                setTimer(cur, 0, true);
                                            }
                                            else if (cur.kind >= 21 && cur.kind <= 27) {
                                                final int cleared = cur.kind - 21;
                                                for (int tk = 0; tk < 6; ++tk) {
                                                    final Actor neighbor = cur.neighbours[tk];
                                                    if (neighbor != null) {
                                                        neighbor.kind = cleared;
                                                        neighbor.stun(0);
                                                    }
                                                }
                                                setTimer(cur, 0, true);
                                            }
                                            // setTimer sets hitSomething, so a shot that scheduled
                                            // any burst extends the combo; otherwise the miss
                                            // streak grows.
                                            if (Actor.hitSomething) {
                                                ++Actor.comboCount;
                                                Actor.missStreak = 0;
                                            }
                                            else {
                                                Actor.comboCount = 0;
                                                ++Actor.missStreak;
                                            }
                                            // The shot bounces away from the side it touched.
                                            cur.startBounce(Actor.slotIndexMap[Actor.slot], true);
                                            if (tSpawnEffect) {
                                                GameEngine.refreshLevel(tStruckOwner);
                                            }
                                            if (!Actor.hitSomething) {
                                                GameEngine.playSound(16);
                                            }
                                            else {
                                                GameEngine.playSound(15);
                                            }
                                        }
                                    }
                                }
                                // Remembering the target and leaving for the next actor ends this
                                // shot's movement for the frame.
                                Actor.lastTarget = Actor.target;
                                continue actors;
                            }
                            if ((Actor.target.flags & Actor.FLAG_LOCKED) != 0x0) {
                                if (Actor.target != Actor.lastTarget) {
                                    // reflect off a locked bubble
                                    cur.posX = Actor.hitX;
                                    cur.posY = Actor.hitY;
                                    // The new heading is the old one turned by 128 minus twice its
                                    // difference from the direction to the target, and the speed
                                    // resets to GameEngine.shotSpeed. Move and step sizes are
                                    // recomputed for the remaining sub-steps.
                                    final int vec1 = GameEngine2.angleOf(Actor.target.posX - cur.posX >> 16, Actor.target.posY - cur.posY >> 16);
                                    final int vec2 = GameEngine2.angleOf(cur.velX >> 16, cur.velY >> 16);
                                    final int v = vec2 + 128 - (GameEngine.angleDiff(vec2, vec1) << 1);
                                    cur.velX = GameEngine2.cosLookup(v) * GameEngine.shotSpeed << 8;
                                    cur.velY = GameEngine2.cosLookup(GameEngine2.quarter - v) * GameEngine.shotSpeed << 8;
                                    moveX = cur.velX / 1000 * GameEngine2.frameDelta;
                                    moveY = cur.velY / 1000 * GameEngine2.frameDelta;
                                    stepX = moveX / steps;
                                    stepY = moveY / steps;
                                    cur.chooseFacing();
                                }
                            }
                            else {
                                setTimer(Actor.target, 0, false);
                            }
                            Actor.lastTarget = Actor.target;
                        }
                        else if (GameEngine.hitsCeiling(cur.posX, cur.posY)) {
                            if (cur.kind != 28) {
                                setTimer(cur, 0, true);
                            }
                            GameEngine.stickAt(GameEngine.contactX, GameEngine.contactY, cur.kind);
                        }
                        else if (GameEngine.hitsObstacle(cur.posX, cur.posY)) {
                            // An obstacle stops the shot dead and detaches it under gravity,
                            // ending its movement for this frame.
                            cur.velX = 0;
                            cur.velY = 0;
                            cur.flags |= 0x80000;
                            cur.owner = -2;
                            continue actors;
                        }
                    }
                    // After each sub-step the screen position is refreshed and the mode-specific
                    // checks run. The sub-steps stop as soon as the shot is attached or scheduled.
                    cur.updateScreen();
                    if (GameEngine.gameMode == 3) {
                        GameEngine.checkSwitches(cur);
                        GameEngine.checkTeleports(cur);
                    }
                    else if (GameEngine.stageType == 4) {
                        GameEngine.checkFlow(cur);
                    }
                    GameEngine.checkPickups(cur);
                    GameEngine.checkTriggers(cur);
                    if (cur.owner != -1 || cur.delay >= 0) {
                        break;
                    }
                }
                // Crossing exitLineY records the side by horizontal direction: 0 when moving
                // right, 3 otherwise.
                if (cur.screenY > GameEngine.exitLineY) {
                    Actor.exitSide = ((cur.velX > 0) ? 0 : 3);
                }
            }
            else {
                if ((cur.flags & Actor.FLAG_DELETE) != 0x0) {
                    continue;
                }
                // Anchored actors follow their level cell each frame. Detached ones move by their
                // velocity, with gravity when bit 0x80000 is set.
                if (cur.owner >= 0) {
                    cur.updatePos();
                }
                else {
                    cur.posX += cur.velX / 1000 * GameEngine2.frameDelta;
                    cur.posY += cur.velY / 1000 * GameEngine2.frameDelta;
                    if ((cur.flags & 0x80000) != 0x0) {
                        cur.velY += 26738688 * GameEngine2.frameDelta / 1000;
                    }
                }
                cur.updateScreen();
                // An anchored actor below deathLineY ends the round by a mode-specific path. This
                // happens only when the game is not already ending, its level is not type 15 and
                // the post-landing timer has run out.
                if (!GameEngine.gameEnding && cur.owner >= 0 && GameEngine.levels[cur.owner].type != 15 && timer <= 0 && cur.screenY > GameEngine.deathLineY) {
                    if (GameEngine.gameMode == 3) {
                        GameEngine.postEvent(51);
                    }
                    else if (GameEngine.stageType == 6) {
                        GameEngine.onWatchFall(cur);
                    }
                    else if (GameEngine.gameMode != 2) {
                        GameEngine.postEvent(51);
                    }
                    else {
                        GameEngine.onCoopFall();
                    }
                }
                // Any change of screen position since the reference counts as movement and shifts
                // the next frame's starting point in the rotation.
                final int dx = cur.prevX - cur.screenX;
                final int dy = cur.prevY - cur.screenY;
                if (dx != 0 || dy != 0) {
                    ++Actor.movedCount;
                    ++Actor.rotation;
                    cur.flags |= Actor.FLAG_NEW;
                    cur.flags |= Actor.FLAG_DIRTY;
                }
            }
            // The delay counts down in milliseconds and stops at 0, so an actor bursts on the
            // update after its delay runs out, never on the same one.
            if (cur.delay > 0) {
                cur.delay -= GameEngine2.frameDelta;
                if (cur.delay < 0) {
                    cur.delay = 0;
                }
            }
            else if (cur.delay == 0) {
                if ((cur.flags & 0x80000) == 0x0) {
                    // burstX/burstY record where the last burst happened, but only for actors that
                    // are not falling.
                    Actor.burstX = cur.screenX;
                    Actor.burstY = cur.screenY;
                }
                boolean doBurst;
                // The burst depends on kind. doBurst stays false only for a locked anchored actor
                // outside game mode 3, whose delay then drops back to -1.
                switch (cur.kind) {
                    case 7: {
                        // Kind 7 launches every unlocked neighbour with orders 1, 2, 3 and so on,
                        // so they burst about 62 ms apart. Each carries its offset from this
                        // actor.
                        int order = 1;
                        for (int ci = 0; ci < 6; ++ci) {
                            final Actor child = cur.neighbours[ci];
                            if (child != null && !child.isLocked()) {
                                child.relX = child.posX - cur.posX;
                                child.relY = child.posY - cur.posY;
                                setTimer(child, order++, true);
                                GameEngine.launchActor(child);
                            }
                        }
                        GameEngine.popActor(cur);
                        spawnEffect(cur, 1);
                        ++GameEngine.specialPops;
                        doBurst = true;
                        break;
                    }
                    case 8:
                    case 9: {
                        if (cur.owner >= 0) {
                            // clears the line through the bubble in both directions
                            int dir = (cur.kind == 9) ? 3 : 5;
                            // Kind 9 walks direction 3 and then 0, left and right; kind 8 walks 5
                            // and then 2, up-right and down-left. Each walk stops at the first
                            // empty or locked cell and restarts its order at 1.
                            int order = 1;
                            for (int pass = 0; pass < 2; ++pass) {
                                for (Actor child = cur.neighbours[dir]; child != null && (child.flags & Actor.FLAG_LOCKED) == 0x0; child = child.neighbours[dir]) {
                                    child.relX = child.posX - cur.posX;
                                    child.relY = child.posY - cur.posY;
                                    setTimer(child, order, true);
                                    GameEngine.launchActor(child);
                                    ++order;
                                }
                                dir = (cur.kind == 9) ? 0 : 2;
                                order = 1;
                            }
                        }
                        GameEngine.popActor(cur);
                        spawnEffect(cur, 1);
                        ++GameEngine.specialPops;
                        doBurst = true;
                        break;
                    }
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27: {
                        if (cur.owner >= 0) {
                            final int vx = cur.relX >> 16;
                            final int vy = cur.relY >> 16;
                            final int dirKind = cur.kind - 21;
                            // angleOf is scaled into six sectors: an angle of 128 gives 128 * 6 /
                            // 256 = 3, and a result of 6 folds back to 0.
                            int dir = GameEngine2.angleOf(vx, vy) * 6 / 256;
                            if (dir == 6) {
                                dir = 0;
                            }
                            boolean converted = false;
                            // The five hexNeighbors offsets for that direction are tried, and each
                            // plain unlocked bubble found there takes colour kind - 21.
                            for (int ring = 0; ring < 5; ++ring) {
                                final int hx2 = cur.anchorX + Actor.hexNeighbors[dir][ring << 1];
                                final int hy2 = cur.anchorY + Actor.hexNeighbors[dir][(ring << 1) + 1];
                                final Actor neighbor = GameEngine.findActor(cur.owner, hx2, hy2);
                                if (neighbor != null && neighbor.isFree()) {
                                    neighbor.kind = dirKind;
                                    neighbor.stun(0);
                                    converted = true;
                                }
                            }
                            if (converted) {
                                GameEngine.playSound(16);
                            }
                        }
                        GameEngine.popActor(cur);
                        spawnEffect(cur, 0);
                        doBurst = true;
                        break;
                    }
                    case 37:
                    case 38: {
                        // Kinds 37 and 38 spawn a bonus unless the game is ending without
                        // endingBonus or no level is current.
                        if ((!GameEngine.gameEnding || GameEngine.endingBonus) && GameEngine.currentLevel >= 0) {
                            GameEngine.playSound(19);
                            GameEngine.spawnBonus(cur.screenX, cur.screenY, false);
                        }
                        GameEngine.popActor(cur);
                        spawnEffect(cur, 1);
                        doBurst = true;
                        break;
                    }
                    default: {
                        if ((cur.flags & Actor.FLAG_LOCKED) != 0x0 && cur.owner >= 0 && GameEngine.gameMode != 3) {
                            doBurst = false;
                            break;
                        }
                        // A rooted actor also pops its anchored neighbours.
                        if ((cur.flags & Actor.FLAG_ROOTED) != 0x0) {
                            for (int chi = 0; chi < 6; ++chi) {
                                final Actor child = cur.neighbours[chi];
                                if (child != null && child.owner >= 0) {
                                    GameEngine.popActor(child);
                                }
                            }
                        }
                        GameEngine.popActor(cur);
                        spawnEffect(cur, 0);
                        doBurst = true;
                        break;
                    }
                }
                if (doBurst) {
                    // A burst marks the actor for deletion and refreshes its former level. A type
                    // 2 level resets its timer and cooldown when one of the six cells around (0,
                    // 0) bursts, and a type 3 level resets its timer on any burst.
                    cur.flags |= Actor.FLAG_DELETE;
                    if (cur.prevOwner >= 0) {
                        GameEngine.refreshLevel(cur.prevOwner);
                        final Level l2 = GameEngine.levels[cur.prevOwner];
                        if (l2.type == 2) {
                            // The six pairs allowed here are exactly the dirX and dirY steps; (0,
                            // 0), (1, 1) and (-1, -1) are excluded by anchorX != anchorY.
                            if (cur.anchorX >= -1 && cur.anchorX <= 1 && cur.anchorY >= -1 && cur.anchorY <= 1 && cur.anchorX != cur.anchorY) {
                                l2.timer = (l2.cooldown = GameEngine.timings[7]);
                            }
                        }
                        else if (l2.type == 3) {
                            l2.timer = 0;
                        }
                    }
                    GameEngine.onActorPopped(cur);
                }
                else {
                    cur.delay = -1;
                }
            }
            if (cur.stunFrames <= 0) {
                continue;
            }
            // Once stunTimer is used up, each update removes one frame: with stunTimer 2, the
            // first frame drops on the third update.
            if (cur.stunTimer-- <= 0) {
                --cur.stunFrames;
                cur.flags |= Actor.FLAG_DIRTY;
            }
            if (cur.stunFrames <= 0) {
                continue;
            }
            // While frames remain, a redraw is requested every update.
            GameEngine.redrawNeeded = true;
        }
        updateCounts();
        GameEngine.updateEffects();
        GameEngine.updateScores();
        GameEngine.updateHud();
        Actor.elapsed += GameEngine2.frameDelta;
        if (Actor.ropeEffect != null) {
            // ropeX and ropeY hold the effect's x and y in 24.8 fixed point (pixel << 8).
            // ropeRiseSpeed is the upward speed, and it grows by 2048 per second.
            Actor.ropeY -= Actor.ropeRiseSpeed * GameEngine2.frameDelta / 1000;
            Actor.ropeRiseSpeed += GameEngine2.frameDelta * 2048 / 1000;
            // The rope stays active while its y is no more than 18 px above the topmost anchored
            // bubble. Keys 10 or 3 and 12 or 4, or the pointer, accelerate it sideways by 12800
            // per second. With no input it slows to zero at that same rate.
            if (GameEngine2.roundFixed(Actor.ropeY) >= Actor.topOwnedY - 18) {
                if (GameEngine.pointerX == -1) {
                    if (GameEngine2.isKeyDown(10) || GameEngine2.isKeyDown(3)) {
                        Actor.ropeVelX -= GameEngine2.frameDelta * 12800 / 1000;
                    }
                    else if (GameEngine2.isKeyDown(12) || GameEngine2.isKeyDown(4)) {
                        Actor.ropeVelX += GameEngine2.frameDelta * 12800 / 1000;
                    }
                    else if (Actor.ropeVelX > 0) {
                        Actor.ropeVelX -= GameEngine2.frameDelta * 12800 / 1000;
                        if (Actor.ropeVelX < 0) {
                            Actor.ropeVelX = 0;
                        }
                    }
                    else if (Actor.ropeVelX < 0) {
                        Actor.ropeVelX += GameEngine2.frameDelta * 12800 / 1000;
                        if (Actor.ropeVelX > 0) {
                            Actor.ropeVelX = 0;
                        }
                    }
                }
                else if (GameEngine.pointerX < GameEngine2.roundFixed(Actor.ropeX)) {
                    Actor.ropeVelX -= GameEngine2.frameDelta * 12800 / 1000;
                }
                else if (GameEngine.pointerX > GameEngine2.roundFixed(Actor.ropeX)) {
                    Actor.ropeVelX += GameEngine2.frameDelta * 12800 / 1000;
                }
                // two slow oscillations make the rope drift sideways
                final int f1 = (Actor.elapsed << 8) / 4000 % 256;
                // f1 completes a cycle every 4000 ms of elapsed time and f2 every 1200 ms; their
                // weighted cosines are added to ropeX.
                int force = 8 * GameEngine2.cosLookup(GameEngine2.quarter - f1);
                final int f2 = (Actor.elapsed << 8) / 1200 % 256;
                force += 12 * GameEngine2.cosLookup(GameEngine2.quarter - f2);
                Actor.ropeX += force * GameEngine2.frameDelta / 1000;
                // Sideways speed is limited to 10240 in 24.8 units, which is 40 px per second, and
                // touching a wall stops it.
                if (Actor.ropeVelX > 10240) {
                    Actor.ropeVelX = 10240;
                }
                else if (Actor.ropeVelX < -10240) {
                    Actor.ropeVelX = -10240;
                }
                Actor.ropeX += Actor.ropeVelX * GameEngine2.frameDelta / 1000;
                // minX >> 8 converts the 16.16 limit to the rope's 24.8 scale.
                if (Actor.ropeX < Actor.minX >> 8) {
                    Actor.ropeX = Actor.minX >> 8;
                    Actor.ropeVelX = 0;
                }
                else if (Actor.ropeX > Actor.maxX >> 8) {
                    Actor.ropeX = Actor.maxX >> 8;
                    Actor.ropeVelX = 0;
                }
                SpriteObject.setPos(Actor.ropeEffect, GameEngine2.roundFixed(Actor.ropeX), GameEngine2.roundFixed(Actor.ropeY));
                // The rope's position and motion are shifted back to 16.16 for sweepHit. An
                // unlocked bubble it touches is popped and its level refreshed, while a locked one
                // ends the rope.
                if (sweepHit(Actor.ropeX << 8, Actor.ropeY << 8, Actor.ropeVelX << 8, -Actor.ropeRiseSpeed << 8)) {
                    if ((Actor.target.flags & Actor.FLAG_LOCKED) == 0x0) {
                        final int scoredOwner = Actor.target.owner;
                        GameEngine.popActor(Actor.target);
                        GameEngine.refreshLevel(scoredOwner);
                    }
                    else {
                        releaseRope();
                    }
                }
            }
            else {
                releaseRope();
            }
        }
        // In stage types 0 and 8 of game mode 1, an emptied board with no pending work moves on to
        // the next wave, or posts event 50 after the last.
        if ((GameEngine.stageType == 0 || GameEngine.stageType == 8) && GameEngine.gameMode == 1 && GameEngine.countRemaining(false) == 0 && !GameEngine.hasPendingWork() && !GameEngine.gameEnding) {
            if (++GameEngine.wave >= GameEngine.waveCount) {
                GameEngine.postEvent(50);
            }
            else {
                GameEngine.nextWave();
            }
        }
        // The post-landing timer keeps falling below zero; only its sign is tested.
        Actor.timer -= GameEngine2.frameDelta;
        // needsRebuild defers a full grid rebuild to the end of the frame.
        if (needsRebuild) {
            rebuildGrid();
            needsRebuild = false;
        }
    }

    /**
     * Draws the background and then the actors in three passes: rooted actors first, plain colours
     * next and special kinds last, so each later group appears on top. The target highlight comes
     * after.
     */
    public static final void render() {
        GameEngine.drawBackground();
        for (int i = 0; i < activeCount; ++i) {
            final Actor a = active[i];
            if ((a.flags & Actor.FLAG_ROOTED) != 0x0) {
                a.drawSelf();
            }
        }
        for (int i = 0; i < activeCount; ++i) {
            final Actor a = active[i];
            if ((a.flags & Actor.FLAG_ROOTED) == 0x0 && a.kind < 7) {
                a.drawSelf();
            }
        }
        for (int i = 0; i < activeCount; ++i) {
            final Actor a = active[i];
            if ((a.flags & Actor.FLAG_ROOTED) == 0x0) {
                if (a.kind >= 7) {
                    a.drawSelf();
                }
            }
        }
        // The test passes only in game mode 2 with a nonzero highlightMode.
        if (GameEngine.gameMode == 2 && (GameEngine.gameMode != 2 || GameEngine.highlightMode != 0)) {
            for (int i = 0; i < activeCount; ++i) {
                final Actor a = active[i];
                if (a.kind != 39) {
                    if (((a.flags & 0x20) != 0x0 && GameEngine.targetIndex == 0) || ((a.flags & 0x40) != 0x0 && GameEngine.targetIndex == 1) || ((a.flags & 0x80) != 0x0 && GameEngine.targetIndex == 2)) {
                        final int cx = a.screenX;
                        final int cy = a.screenY;
                        Actor.hudSheet.drawAnimFrame(GameEngine2.painter, 2, Actor.frame >> 1, cx, cy, 0);
                    }
                }
            }
        }
    }

    private static void clearGrid() {
        for (int r = 0; r < gridHeight; ++r) {
            for (int c = 0; c < gridWidth; ++c) {
                grid[c][r] = null;
            }
        }
    }

    /**
     * Rebuilds the grid from scratch. Every anchored actor inside it claims its cell, a later
     * actor in the same cell replacing an earlier one, and every other actor gets cell -1.
     */
    private static void rebuildGrid() {
        clearGrid();
        for (int i = 0; i < activeCount; ++i) {
            final Actor a = active[i];
            if (a != null) {
                if (a.owner >= 0) {
                    a.cellX = a.posX >> 19;
                    a.cellY = a.posY >> 19;
                    if (a.cellX >= 0 && a.cellX < grid.length && a.cellY >= 0 && a.cellY < grid[0].length) {
                        grid[a.cellX][a.cellY] = a;
                    }
                    else {
                        a.cellY = -1;
                        a.cellX = -1;
                    }
                }
                else {
                    a.cellY = -1;
                    a.cellX = -1;
                }
            }
        }
    }

    /**
     * Each event 26 marks one finished burst effect. When the last pending one is consumed,
     * hitSomething is cleared.
     */
    public static final void decrementPending() {
        while (GameEngine.pollEvent(26)) {
            if (Actor.pendingCount == 1) {
                Actor.hitSomething = false;
            }
            --pendingCount;
        }
    }

    /**
     * Returns the direction whose step is (i, j), or -1. Both arguments must be -1, 0 or 1, or the
     * array index fails.
     */
    public static final int lookupDirection(int i, int j) {
        return directionTable[i + 1][j + 1];
    }

    /**
     * Manhattan distance in 16.16 units: an actor 3 px right of and 4 px below another gives 7 <<
     * 16.
     */
    public static final int distance(final Actor actor, final Actor otherActor) {
        int x = otherActor.posX - actor.posX;
        int y = otherActor.posY - actor.posY;
        return ((y < 0) ? (-y) : y) + ((x < 0) ? (-x) : x);
    }

    /**
     * Each step in anchorX moves 37 px right (2424832 is 37 << 16), and each step in anchorY moves
     * 18.5 px right and 33 px up. Cell (1, 1) gives 55.5 px and -33 px before rotation, flooring
     * and the origin.
     */
    static final void computePathPos(final int ownerId, final int anchorX, final int anchorY, final boolean addOrigin, final boolean useRotation) {
        final Level lv = GameEngine.levels[ownerId];
        // 16.16 fixed-point offset of a hex cell from the level origin
        Actor.tmpX = 2424832 * anchorX + 1212416 * anchorY;
        Actor.tmpY = -2162688 * anchorY + 0;
        if (useRotation) {
            if (lv.rotation != 0) {
                // The offset is shifted down 8 bits around the mulFixed products and restored
                // after. It is rotated as x cos - y sin and x sin + y cos by the level's rotation.
                Actor.tmpX >>= 8;
                Actor.tmpY >>= 8;
                final int sx = GameEngine2.mulFixed(Actor.tmpX, lv.cosRotation) - GameEngine2.mulFixed(Actor.tmpY, lv.sinRotation);
                final int sy = GameEngine2.mulFixed(Actor.tmpX, lv.sinRotation) + GameEngine2.mulFixed(Actor.tmpY, lv.cosRotation);
                Actor.tmpX = sx << 8;
                Actor.tmpY = sy << 8;
            }
        }
        // Masking drops the fraction and floors to a whole pixel: 55.5 px becomes 55 and -0.5 px
        // becomes -1.
        Actor.tmpX &= 0xFFFF0000;
        Actor.tmpY &= 0xFFFF0000;
        if (addOrigin) {
            Actor.tmpX += lv.originX;
            Actor.tmpY = lv.originY + Actor.tmpY;
        }
    }

    /**
     * Bounces the root of the parent chain, and does nothing in stage types 2 and 3. The angle is
     * 170 * index - 85 plus random(170) on a 1024-step circle, turned by the level's rotation.
     * Speed comes from randomRange(6, 12) for the landing shot or randomRange(12, 24) for struck
     * neighbours, and the bounce lasts randomRange(6, 8) frames.
     */
    private void startBounce(final int index, final boolean isLinked) {
        int n = 12;
        Actor root = this;
        while (GameEngine.stageType != 2 && GameEngine.stageType != 3) {
            if (root.parent != null) {
                root = root.parent;
                continue;
            }
            root.angle = 170 * index - 85 + GameEngine.random(170);
            if (root.owner >= 0) {
                final Level lv = GameEngine.levels[root.owner];
                if (lv.rotation != 0) {
                    root.angle += (GameEngine2.roundFixed(lv.rotation) << 10) / 360;
                }
            }
            int i;
            if (isLinked) {
                i = 6;
            }
            else {
                i = 12;
                n = 24;
            }
            root.speed = GameEngine.randomRange(i, n);
            root.bounceTotal = (root.bounceLeft = GameEngine.randomRange(6, 8));
            break;
        }
    }

    /**
     * Posts event 22 and plays a sound by kind: 20 for kinds 7 to 9, none for kinds 14 to 27, and
     * 15 otherwise. anim 1 sets a duration of 100 and anim 0 a duration of 200. When the pop
     * sprite spawns, it adds to pendingCount and also spawns a timed sprite of the actor's colour.
     */
    private static void spawnEffect(final Actor actor, int anim) {
        GameEngine.postEvent(22);
        if (actor.kind != 7 && actor.kind != 8 && actor.kind != 9) {
            if ((actor.kind < 21 || actor.kind > 27) && (actor.kind < 14 || actor.kind > 20)) {
                GameEngine.playSound(15);
            }
        }
        else {
            GameEngine.playSound(20);
        }
        final int duration = (anim > 0) ? 100 : 200;
        // During an ending without endingBonus, animation 2 replaces the requested one.
        if (GameEngine.gameEnding && !GameEngine.endingBonus) {
            anim = 2;
        }
        if (SpriteObject.spawnAnimFull(GameEngine.animations[35], 0, actor.screenX, actor.screenY, anim, duration, 10, 1, 282) != null) {
            ++pendingCount;
            SpriteObject.spawnTimed(1, (actor.kind < 7) ? actor.kind : 0, actor.screenX, actor.screenY, duration, 1);
        }
        if ((actor.flags & Actor.FLAG_ROOTED) != 0x0) {
            for (int i = 0; i < 6; ++i) {
                // These are the same 37, 18.5 and 33 px offsets computePathPos uses, unrotated,
                // placing six extra pops around a rooted actor.
                final int spawnX = actor.screenX + (Actor.dirX[i] * 2424832 + Actor.dirY[i] * 1212416 >> 16);
                final int spawnY = actor.screenY + (Actor.dirY[i] * -2162688 + 0 >> 16);
                SpriteObject.spawnAnimFull(GameEngine.animations[35], 0, spawnX, spawnY, anim, duration, 10, 1, 0);
            }
        }
    }

    /**
     * Schedules the root of the parent chain to burst after index * 1000 / 16 ms: index 3 gives
     * 187. A root already due sooner keeps its delay. With stop, a newly scheduled root also loses
     * its velocity and gravity. The walk does nothing if it meets an actor with bit 0x4; otherwise
     * it always sets hitSomething.
     */
    public static final void setTimer(final Actor actor, final int index, final boolean stop) {
        Actor root = actor;
        while ((root.flags & 0x4) == 0x0) {
            if (root.parent != null) {
                root = root.parent;
            }
            else {
                final int delay = index * 1000 / 16;
                Actor.hitSomething = true;
                if ((root.flags & Actor.FLAG_STUNNED) != 0x0) {
                    root.shownKind = 42;
                    root.stun(0);
                    root.flags &= ~Actor.FLAG_STUNNED;
                }
                if (root.delay < 0 || root.delay > delay) {
                    root.delay = delay;
                    if (stop) {
                        root.velX = 0;
                        root.velY = 0;
                        root.flags &= ~0x80000;
                    }
                }
                break;
            }
        }
    }

    /**
     * With state true, every anchored actor not yet retreating, except kind 43, saves kind as
     * shownKind and gains bit 0x800000; with false the bit is removed and shownKind becomes 42. A
     * stun animation plays unless instant is set, and every actor is marked dirty.
     */
    public static final void setRetreat(final boolean state, final boolean instant) {
        for (int i = 0; i < activeCount; ++i) {
            final Actor a = active[i];
            if (state) {
                if ((a.flags & 0x800000) == 0x0 && a.owner >= 0 && a.kind != 43) {
                    a.shownKind = a.kind;
                    if (!instant) {
                        a.stun(0);
                    }
                    a.flags |= 0x800000;
                }
            }
            else if ((a.flags & 0x800000) != 0x0) {
                a.shownKind = 42;
                if (!instant) {
                    a.stun(0);
                }
                a.flags &= ~0x800000;
            }
            a.flags |= Actor.FLAG_DIRTY;
        }
    }

    /**
     * Hands out the first free slot, active[activeCount], with bit 0x2000 added, or null when all
     * 170 are in use. The actor arrives as init left it.
     */
    public static final Actor acquire() {
        Actor obj = null;
        if (activeCount < 170) {
            obj = active[Actor.activeCount];
            Actor.escaped = false;
            Actor.activeCount++;
            obj.flags |= 0x2000;
        }
        return obj;
    }

    /**
     * Re-initialises all 170 actors, empties the levels and the grid, and releases the rope sprite
     * if one exists.
     */
    public static final void clearAll() {
        for (short i = 0; i < 170; ++i) {
            pool[i].init();
        }
        Actor.activeCount = 0;
        GameEngine.clearLevels();
        Actor.clearGrid();
        if (Actor.ropeEffect != null) {
            SpriteObject.releaseEntity(Actor.ropeEffect);
        }
        Actor.ropeEffect = null;
    }

    /**
     * Switches the rope sprite to animation 4 of sheet 24, forgets it and posts event 41; the rope
     * code in update stops running.
     */
    private static void releaseRope() {
        SpriteObject.setAnimAt(Actor.ropeEffect, GameEngine.animations[24], 4);
        Actor.ropeEffect = null;
        GameEngine.ropeState = 0;
        GameEngine.postEvent(41);
    }

    /**
     * active holds every pooled actor, with the first activeCount in use; pool maps poolIndex back
     * to the actor.
     */
    static Actor[] active;
    static Actor[] reserve;
    private static Actor pool[];

    /**
     * Counts the match made by the landed shot, adding same-colour bubbles of the first nearby
     * actor in another level (Manhattan distance under 74 px; 4849664 is 74 << 16). Below three, a
     * wall-bounced shot nudges a type 0 level 12 px in its horizontal direction. Three or more
     * lowers popBalance, pushes type 0 levels and scores the match.
     */
    private void resolveMatch(int velocityX)
    {
        int pushLeft = -12;
        // FLAG_MATCHED is cleared first so that scoreMatch schedules only the actors this count
        // marks.
        clearSpawnFlags();
        int matched;

        if (GameEngine.stageType == 8)
        {
            matched = GameEngine.countMatchesFloating(this);
        }
        else
        {
            matched = GameEngine.countMatches(this, 1);
            // The cross-level search runs only when countRemaining reports more than one bubble
            // left.
            if (GameEngine.countRemaining(false) > 1)
            {
                for (int i = 0; i < activeCount; ++i)
                {
                    Actor other = active[i];

                    if (other.owner != owner && other.kind == kind && !other.isLocked() && distance(this, other) < 4849664)
                    {
                        matched = GameEngine.countMatchesFrom(other, 1, 0, kind) + matched;
                        break;
                    }
                }
            }
        }

        Level level = GameEngine.levels[owner];
        if (matched < 3)
        {
            if (bounced && level.type == 0)
            {
                int push = (velocityX < 0 ? -12 : 12) << 16;
                GameEngine.pushLevel(owner, push, 0, 0);
            }
        }
        else
        {
            --level.popBalance;

            if (level.type == 0)
            {
                // The push is +12 px when the target lies at or left of the level origin, -12 px
                // otherwise.
                int push = (level.originX - target.posX >= 0 ? 12 : pushLeft) << 16;
                int shift = level.originX - target.posX >> 2 << 16;
                GameEngine.pushLevel(owner, push, 0, shift);
            }

            scoreMatch(matched);
        }
    }

    /**
     * Walks level data in the layout loadLevel reads without creating anything, only marking which
     * feature groups the level types use; type 7, for example, sets groups 4 and 5. Any exception,
     * such as running off the end, stops the walk with the flags set so far.
     */
    public static final void loadFlags(byte data[])
    {
        try
        {
            byte count = GameEngine.readByte(data);

            for (int i = 0; i < count; i++)
            {
                GameEngine.readShort(data);
                GameEngine.readShort(data);
                GameEngine.readByte(data);
                byte type = GameEngine.readByte(data);
                GameEngine.readByte(data);
                GameEngine.readByte(data);
                GameEngine.readByte(data);
                GameEngine.readShort(data);
                GameEngine.readByte(data);
                switch (type)
                {
                	case 1: 
                	case 6:
                	case 9:
                	case 11:
                        GameEngine.featuresUsed[0] = true; break;
                    case 2:
                        GameEngine.featuresUsed[1] = true;
                        GameEngine.featuresUsed[2] = true; break;
                    case 3:
                        GameEngine.featuresUsed[3] = true; break;
                    case 5:
                        GameEngine.featuresUsed[6] = true; break;
                    case 7:
                        GameEngine.featuresUsed[4] = true;
                        GameEngine.featuresUsed[5] = true; break;
                    default:
                        break;
                }
                int members = GameEngine.readInt(data);
                for (int k = 0; k < members; k++)
                {
                    GameEngine.readByte(data);
                    GameEngine.readByte(data);
                    GameEngine.readByte(data);
                    GameEngine.readInt(data);
                }
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Each level record holds x and y in thousandths of the screen size, then wave, type, the
     * setup values and the members. x = 500 on a 480 px screen gives an origin at 240 px. Only
     * members of the current wave become actors. After the first wave, outside game mode 2, they
     * appear one by one.
     */
    public static final void loadLevel(byte data[])
    {
        try
        {
            boolean animate;
            if (GameEngine.gameMode == 2)
            {
                animate = false;
            }
            else
            {
                animate = GameEngine.wave > 0;
            }
            // The level count is a signed byte, so it must stay below 128.
            byte count = (byte) (GameEngine.levelCount = GameEngine.readByte(data));
            GameEngine.totalBubbles = 0;
            GameEngine.loadedBubbles = 0;
            int movers = 0;

            for (int lv = 0; lv < count; lv++)
            {
                short x = GameEngine.readShort(data);
                short y = GameEngine.readShort(data);
                GameEngine.setLevelOrigin(lv, x * GameEngine2.screenWidth / 1000 << 16, y * GameEngine2.screenHeight / 1000 << 16);
                byte wave = GameEngine.readByte(data);
                byte type = GameEngine.readByte(data);
                // Java evaluates the arguments left to right, so the reads follow the stream
                // order.
                GameEngine.setupLevel(lv, type, GameEngine.readByte(data), GameEngine.readByte(data), GameEngine.readByte(data), GameEngine.readShort(data), GameEngine.readByte(data));
                if (type == 7 || type == 5)
                {
                    movers++;
                }
                // waveCount grows to the highest wave seen plus one.
                if (wave >= GameEngine.waveCount)
                {
                    GameEngine.waveCount = wave + 1;
                }
                int members = GameEngine.readInt(data);
                GameEngine.totalBubbles += members;

                for (int i = 0; i < members; i++)
                {
                    // Members of other waves are still read, keeping the stream aligned with the
                    // next record.
                    if (wave != GameEngine.wave)
                    {
                        GameEngine.readByte(data);
                        GameEngine.readByte(data);
                        GameEngine.readByte(data);
                        GameEngine.readInt(data);
                        continue;
                    }
                    GameEngine.loadedBubbles++;
                    Actor actor = acquire();
                    byte ax = GameEngine.readByte(data);
                    byte ay = GameEngine.readByte(data);
                    actor.kind = GameEngine.readByte(data);
                    actor.flags|=GameEngine.readInt(data);
                    // Bits 0x800 and 0x1000 turn the bubble into kind 37 or 38 when the current
                    // level is not unlocked.
                    if ((actor.flags & 0x800) != 0)
                    {
                        if (!GameEngine.isUnlocked(GameEngine.currentLevel))
                        {
                            actor.kind = 37;
                        }
                    }
                    else if ((actor.flags & 0x1000) != 0 && !GameEngine.isUnlocked(GameEngine.currentLevel))
                    {
                        actor.kind = 38;
                    }
                    // Each target bit present on this wave resets that target to not found.
                    if ((actor.flags & 0x20) != 0)
                    {
                        GameEngine.targetsFound[0] = false;
                    }
                    if ((actor.flags & 0x40) != 0)
                    {
                        GameEngine.targetsFound[1] = false;
                    }
                    if ((actor.flags & 0x80) != 0)
                    {
                        GameEngine.targetsFound[2] = false;
                    }
                    if (actor.kind == 36)
                    {
                        GameEngine.registerItem(actor);
                    }
                    GameEngine.attachAt(actor, lv, ax, ay);
                    actor.flags|=0x400000;
                    actor.rememberPos();
                    actor.updateCell();
                    // When animating, each bubble starts hidden as kind 39 with its stun delayed
                    // by its member index, so the bubbles pop in one update apart.
                    if (animate)
                    {
                        actor.shownKind = 39;
                        actor.stun(i);
                    }
                }

                GameEngine.finishLevelSetup(lv);
                Level level = GameEngine.levels[lv];
                // The level's starting size and its shot and pop tallies are reset now that all
                // members are attached.
                level.initialCount = level.memberCount;
                level.shotCount = 0;
                level.popBalance = 0;
            }

            if (movers > 0)
            {
                GameEngine.initMovers(movers);
            }
        }
        catch (Exception exception) { }
        // Runs even if parsing stopped early, placing every actor at its cell.
        for (int i = 0; i < activeCount; i++)
        {
            active[i].updatePos();
        }

        updateCounts();
        // The depth band counts taken by updateCounts are zeroed again for the new board.
        overCount = 0;
        topCount = 0;
        highCount = 0;
        midCount = 0;
        lowCount = 0;
        // shuffle the update order
        for (int i = 0; i < activeCount; i++)
        {
            int swap = GameEngine.random(activeCount - 1);
            Actor actor = active[i];
            active[i] = active[swap];
            active[swap] = actor;
        }
    }

    /**
     * Scores 100 per popped bubble, 200 per match, and 200 for each bubble beyond the previous
     * best. Popping 6 with bestPop at 4 scores 600 + 200 + 400 = 1200 and makes bestPop 6. Each
     * marked actor is scheduled by its burstOrder.
     */
    static final void scoreMatch(int popped)
    {
        GameEngine.addScore(100 * popped, false);
        GameEngine.poppedTotal += popped;
        for (int i = 0; i < activeCount; i++)
        {
            Actor actor = active[i];
            if ((actor.flags & FLAG_MATCHED) != 0)
            {
                setTimer(actor, actor.burstOrder, true);
            }
        }

        GameEngine.popCount++;
        // Matches of five or more count as big pops. In challenge mode the third one unlocks
        // achievement 2 once.
        if (popped >= 5)
        {
            GameEngine.bigPopCount++;
            if (GameEngine.isChallengeMode() && GameEngine.bigPopCount == 3 && GameEngine.achievements[2] == 0)
            {
                GameEngine.achievements[2] = 1;
                GameEngine.unlockAchievement(2);
                GameEngine.achievementUnlocked = true;
            }
        }
        GameEngine.addScore(200, false);
        if (popped > GameEngine.bestPop)
        {
            GameEngine.addScore((popped - GameEngine.bestPop) * 200, false);
            GameEngine.bestPop = popped;
        }
    }

    public static final boolean isBusy()
    {
        return pendingCount > 0;
    }

    /**
     * Takes the current position as the movement reference and marks the actor dirty.
     */
    final void rememberPos()
    {
        updateScreen();
        this.prevX = this.screenX;
        this.prevY = this.screenY;
        this.flags |= Actor.FLAG_DIRTY;
    }

    final boolean isLocked()
    {
        return (flags & FLAG_LOCKED) != 0;
    }

    /**
     * Plain colours 0 to 6 that are not locked.
     */
    final boolean isFree()
    {
        return kind < 7 && !isLocked();
    }

    /**
     * Only anchored actors move here; detached ones keep their position.
     */
    final void updatePos()
    {
        if (owner >= 0)
        {
            Actor.computePathPos(owner, anchorX, anchorY, true, true);
            posX = Actor.tmpX;
            posY = Actor.tmpY;
            updateScreen();
        }
    }

    /**
     * Cuts links in both directions, using slotIndexMap to find the back-link in each neighbour.
     */
    final void detachNeighbours()
    {
        for (int i = 0; i < 6; i++)
        {
            Actor obj = neighbours[i];
            if (obj != null)
            {
                neighbours[i] = null;
                obj.neighbours[Actor.slotIndexMap[i]] = null;
            }
        }
    }

    /**
     * Keeps grid in step with the actor's position. Unattached actors always end with cell -1
     * after freeing any old cell. An anchored actor moves to cell (posX >> 19, posY >> 19) when
     * both are positive and inside the grid: 100 px gives column 12.
     */
    final void updateCell()
    {
        int newX = -1;
        int newY = -1;
        if (owner < 0)
        {
            int cx = cellX;
            int cy = cellY;
            if (cx >= 0 && cy >= 0)
            {
                grid[cx][cy] = null;
            }
            cellX = -1;
            cellY = -1;
        }
        int px = cellX;
        int py = cellY;
        if (posX > 0 && posY > 0)
        {
            newX = posX >> 19;
            newY = posY >> 19;
        }
        if (px != newX || py != newY)
        {
            if (px >= 0)
            {
                grid[px][py] = null;
            }
            if (owner >= 0 && newX >= 0 && newX < grid.length && newY >= 0 && newY < grid[0].length)
            {
                grid[newX][newY] = this;
            }
            else
            {
                newY = -1;
                newX = -1;
            }
            cellX = newX;
            cellY = newY;
        }
    }

    /**
     * True when the screen centre lies inside the rectangle widened by 18 px on each side.
     */
    final boolean isInside(int rx, int ry, int rw, int rh)
    {
        return screenX >= rx - 18 && screenX <= rx + rw + 18 && screenY >= ry - 18 && screenY <= ry + rh + 18;
    }

    /**
     * Converts whole pixels to 16.16; screenX and screenY change only at the next updateScreen.
     */
    final void setWorldPos(int ax, int ay)
    {
        posX = ax << 16;
        posY = ay << 16;
    }

    /**
     * Starts the 9-frame stun animation on the root of the parent chain after delayFrames updates.
     * The current shownKind becomes the look for its first half.
     */
    final void stun(int delayFrames)
    {
        Actor root;
        for (root = this; root.parent != null; root = root.parent) {}
        root.stunTimer = delayFrames;
        root.savedKind = root.shownKind;
        root.stunFrames = 9;
        GameEngine.redrawNeeded = true;
    }

    /**
     * True only for an anchored actor in a level that is not type 7 or 5, whose neighbour cell in
     * dir lies between the ceiling, the death line and the side limits, and not above the level
     * origin. In type 14 levels the cell must also be off row 0, with no actor within 18 px.
     */
    final boolean canMoveTo(int dir)
    {
        boolean ok = false;
        if (owner >= 0) {
           Level level = GameEngine.levels[this.owner];
           if (level.type != 7 && level.type != 5) {
              int nx = this.anchorX + Actor.dirX[dir];
              int ny = this.anchorY + Actor.dirY[dir];
              computePathPos(this.owner, nx, ny, true, true);
              int px = Actor.tmpX;
              int py = Actor.tmpY;
              if ((level.type != 14 || ny != 0 && !hitTest(px, py, 18)) && py <= GameEngine.deathLineY << 16 && py >= GameEngine.ceilingY << 16 && py >= level.originY && px >= minX && px <= maxX) {
                 ok = true;
              }
           }
        }

        return ok;
    }

    /**
     * Maps velocity to the hex direction of travel. Upward motion picks 4 or 5 and downward 2 or
     * 1; velX = -3, velY = -1 gives 3, and velX = -1, velY = -3 keeps 4. A vertical shot picks its
     * side at random.
     */
    final void chooseFacing()
    {
        int abs = Math.abs(velY);
        int dir = velY < 0 ? 4 : 2;
        int alt = velY < 0 ? 5 : 1;
        if (velX < 0)
        {
            if (-velX > abs)
            {
                dir = 3;
            }
        }
        else if (velX > 0)
        {
            if (velX > abs)
            {
                dir = 0;
            }
            else
            {
                dir = alt;
            }
        }
        else if (GameEngine.random(2) != 0)
        {
            dir = alt;
        }
        facing = dir;
    }

    /**
     * Manhattan distance between two points, in whatever unit the inputs share.
     */
    public static final int distanceXY(final int x1, final int y1, final int x2, final int y2) {
        int dx = x2 - x1;
        final int dy = y2 - y1;
        int dis = dx;
        if (dx < 0) {
        	dis = -dx; 
        }
        dis += ((dy < 0) ? (-dy) : dy);
        return dis;
    }

    /**
     * True when some actor in the 4 by 4 block of cells around the point lies within radius px,
     * measured as Manhattan distance in 16.16.
     */
    public static final boolean hitTest(final int tx, final int ty, final int radius) {
        if (queryCells(tx, ty, 4)) {
            for (int i = 0; i < queryCount; ++i) {
                final Actor actor = queryBuf[i];
                int dx = tx - actor.posX;
                int dy = ty - actor.posY;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                if (dy + dx <= radius << 16) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gathers grid actors from a span by span block of cells that starts span / 2 cells left of
     * and above the point's cell, clipped to the grid. Span 8 at cell (10, 10) covers columns and
     * rows 6 to 13.
     */
    private static boolean queryCells(final int x, final int y, final int span) {
        boolean found = false;
        final int cellY = y >> 19;
        Actor.queryCount = 0;
        int startX = (x >> 19) - (span >> 1);
        int endX = startX + span;
        if (startX < 0) {
            startX = 0;
        }
        if (endX >= Actor.gridWidth) {
            endX = Actor.gridWidth;
        }
        int startY = cellY - (span >> 1);
        int endY = startY + span;
        if (startY < 0) {
            startY = 0;
        }
        if (endY >= Actor.gridHeight) {
            endY = Actor.gridHeight;
        }
        while (startX < endX) {
            for (int i = startY; i < endY; ++i) {
                final Actor actor = Actor.grid[startX][i];
                if (actor != null) {
                    Actor.queryBuf[Actor.queryCount] = actor;
                    ++Actor.queryCount;
                }
            }
            ++startX;
        }
        if (Actor.queryCount > 0) {
            found = true;
        }
        return found;
    }

    // Traces the last step back from the current position and finds the anchored actor it touched.
    private static boolean sweepHit(final int startX, final int startY, final int deltaX, final int deltaY) {
        boolean found = false;
        // Candidates come from an 8 by 8 block of cells; only anchored, unscheduled actors are
        // tested, and the first one accepted wins.
        queryCells(startX, startY, 8);
        for (int i = 0; i < Actor.queryCount; ++i) {
            final Actor actor = Actor.queryBuf[i];
            if (!found && actor.owner >= 0 && actor.delay < 0) {
                int dx = actor.screenX - (startX >> 16);
                if (((dx < 0) ? -dx : dx) <= 42) {
                    int dy = actor.screenY - (startY >> 16);
                    // 1296 is 36 squared, so centres closer than 36 px touch.
                    if (((dy < 0) ? -dy : dy) <= 42 && dx * dx + dy * dy < 1296) {
                        // The step is replayed from startX - deltaX toward the start, one pixel
                        // along its longer axis at a time, so the first touching point is found
                        // even when the full step went deeper.
                        int steps = ((deltaX < 0) ? -deltaX : deltaX) >> 16;
                        final int stepsY = ((deltaY < 0) ? -deltaY : deltaY) >> 16;
                        if (steps <= stepsY) {
                            steps = stepsY;
                        }
                        int x = startX - deltaX;
                        int y = startY - deltaY;
                        final int stepX = deltaX / steps;
                        final int stepY = deltaY / steps;
                        while (steps-- > 0) {
                            final int px = x >> 16;
                            final int py = y >> 16;
                            final int ox = actor.screenX - px;
                            final int oy = actor.screenY - py;
                            if (ox * ox + oy * oy < 1296) {
                                final Level level = GameEngine.levels[actor.owner];
                                // The side is the angle from the bubble to the contact point on a
                                // 1024-step circle, corrected for level rotation, plus 85, divided
                                // by 170. An angle of 0 gives slot 0, and 512 gives 597 / 170 = 3.
                                int a = GameEngine.atan2(py - actor.screenY, px - actor.screenX);
                                if (level.rotation != 0) {
                                    a -= (GameEngine2.roundFixed(level.rotation) << 10) / 360;
                                    if (a < 0) {
                                        a += 1024;
                                    }
                                }
                                a += 85;
                                Actor.slot = a / 170 % 6;
                                // Sides 4 and 5 of a bubble with anchorY of 0 or more are ignored
                                // in a type 0 level unless it is anchored with anchorMode 0; the
                                // walk then goes on.
                                if (level.type != 0 || level.anchorMode == 0 && level.anchored || actor.anchorY < 0 || Actor.slot != 4 && Actor.slot != 5) {
                                    Actor.target = actor;
                                    found = true;
                                    Actor.hitX = x;
                                    Actor.hitY = y;
                                    break;
                                }
                            }
                            x += stepX;
                            y += stepY;
                        }
                    }
                }
            }
        }
        return found;
    }

    static 
    {
        Actor.grid = new Actor[gridWidth][gridHeight];
        // queryBuf holds at most 25 actors per query.
        Actor.queryBuf = new Actor[25];
        Actor.pool = new Actor[170];
        Actor.active = new Actor[170];
        Actor.reserve = new Actor[170];
    }

}
