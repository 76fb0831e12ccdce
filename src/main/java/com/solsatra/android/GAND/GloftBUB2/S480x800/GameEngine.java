package com.solsatra.android.GAND.GloftBUB2.S480x800;

import com.solsatra.android.GAND.GloftBUB2.Level;
import com.solsatra.android.wrapper.ResourceLoader;
import java.util.Arrays;
import javax.microedition.media.Manager;

/**
 * The game: loads the packs and the saved progress, plays a stage of bubble groups (levels) with
 * the launcher, and keeps the events, effects, score and HUD that Actor and SpriteObject report to.
 */
public final class GameEngine extends GameEngine2 {
    // string table ids
    static final int S_SCORE = 0, S_LEVEL = 1, S_NEXT = 2, S_DANGER = 3, S_PAUSED = 4, S_GO_ON = 5, S_QUIT = 6,
            S_CLEAR = 7, S_FAILED = 8, S_NEXT_LEVEL = 9, S_RETRY = 10, S_NICE = 11, S_GREAT = 12, S_AMAZING = 13,
            S_BONUS = 14, S_ACHIEVEMENT = 15, S_ALL_CLEAR = 16, S_COMBO = 17, S_ITEM = 18, S_ACHIEVEMENTS = 19,
            S_WAVE = 20, S_BEST = 21;
    static final int PLAY = 0, HELD = 1, RESULT = 2;
    /** The sprite sets in the gfx pack's entries 0..4; entry 5 is the font, entry 6 the bubbles. */
    private static final int[] SET_INDICES = {24, 35, 38, 39, 49};
    static final String PROGRESS = "progress";
    /** An Actor flag bit the engine uses while it walks a level. */
    private static final int REACHED = 0x2000000;
    private static final int MAX_EFFECTS = 32, PARTICLES = 8, MAX_PICKUPS = 4;

    static Level[] levels = new Level[8];
    static int levelCount;
    static int wave;
    static int waveCount;
    static int totalBubbles;
    static int loadedBubbles;
    static boolean[] featuresUsed = new boolean[7];
    static int[] events = new int[256];
    static int readPos;

    static AnimationSet[] animations = new AnimationSet[50];
    static AnimationSet[] fonts = new AnimationSet[4];
    static int textPadding = 4;
    static int[][] dataTables;
    static int[] timings;
    private static int[] colours;
    static byte[][] stages;
    private static byte[] stageData;

    static int shotSpeed;
    static boolean shotLanded;
    static int wallBounces;
    static int exitLineY;
    static int ceilingY;
    private static int ceilingTop;
    static int deathLineY;
    static int leftMargin;
    static int rightMargin;
    static int launcherX;
    static int launcherY;
    static int depthLimitLow;
    static int depthLimitMid;
    static int depthLimitHigh;
    static int dangerDepth;
    static boolean nearDeathLine;
    static int pointerX = -1;
    private static int pointerY;
    private static boolean tapped;
    static int ropeState;
    static int contactX;
    static int contactY;

    static boolean gameEnding;
    static boolean endingBonus;
    static int gameMode = 1;
    static int stageType;
    static int currentLevel;
    static int highlightMode;
    static int targetIndex;
    static boolean[] targetsFound = new boolean[3];
    static int[] itemTiers = new int[16];
    private static Actor[] items = new Actor[16];
    private static int itemCount;

    static int score;
    static int shownScore;
    static int bestScore;
    static int poppedTotal;
    static int popCount;
    static int bigPopCount;
    static int bestPop;
    static int specialPops;
    static int[] achievements = new int[8];
    static boolean achievementUnlocked;
    private static int bannerTime;
    static boolean redrawNeeded;
    static int completed;

    static int state;
    static int aim;
    static int heldKind;
    static int nextKind;
    private static int nextStage;
    private static boolean won;
    private static int resultTime;
    private static int volley;
    private static int blink;
    private static Actor[] queue = new Actor[170];
    private static volatile boolean soundBusy;

    private static boolean[] fxUsed = new boolean[MAX_EFFECTS];
    private static int[] fxLife = new int[MAX_EFFECTS];
    private static int[][] fxX = new int[MAX_EFFECTS][PARTICLES];
    private static int[][] fxY = new int[MAX_EFFECTS][PARTICLES];
    private static int[][] fxVX = new int[MAX_EFFECTS][PARTICLES];
    private static int[][] fxVY = new int[MAX_EFFECTS][PARTICLES];
    private static SpriteObject[] pickups = new SpriteObject[MAX_PICKUPS];
    private static int[] pickupValue = new int[MAX_PICKUPS];

    public GameEngine(Object midlet, Object display) {
        super(midlet, display);
    }

    /**
     * Loads the tables, the string table for the language, the sprite sets and the stages, reads
     * the saved progress and fills the sprite pool. The first stage not yet completed starts with
     * the loop, which seeds the random numbers it needs.
     */
    public final void initialize() {
        loadTables("t");
        dataTables = (int[][]) readObjectAt(2);
        closeResource();
        timings = dataTables[0];
        colours = dataTables[1];
        int[] layout = dataTables[11];
        leftMargin = layout[0];
        rightMargin = layout[1];
        ceilingTop = layout[2];
        deathLineY = layout[3];
        launcherY = layout[4];
        shotSpeed = layout[5];
        stages = new byte[layout[6]][];
        launcherX = screenWidth >> 1;
        exitLineY = screenHeight;
        depthLimitLow = deathLineY / 4 << 16;
        depthLimitMid = deathLineY / 2 << 16;
        depthLimitHigh = deathLineY * 3 / 4 << 16;
        dangerDepth = deathLineY - 66 << 16;
        loadStrings("txt_" + getLanguageCode(language()), 0);
        openChunk("gfx");
        for (int i = 0; i < SET_INDICES.length; i++) {
            animations[SET_INDICES[i]] = new AnimationSet((int[][]) readObjectAt(i));
        }
        fonts[3] = new AnimationSet((int[][]) readObjectAt(5));
        animations[25] = new AnimationSet((int[][]) readObjectAt(6));
        closeResource();
        openChunk("lvl");
        for (int i = 0; i < stages.length; i++) {
            stages[i] = decodeChunk(i);
        }
        closeResource();
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new Level();
        }
        loadProgress();
        SpriteObject.initPool();
        resetState();
        Actor.computeBounds();
        stageData = null;
        nextStage = 0;
        while (nextStage < stages.length && isUnlocked(nextStage)) {
            nextStage++;
        }
        nextStage %= stages.length;
    }

    /**
     * The language whose code the host's locale starts with, where its string table ships;
     * English (0) otherwise.
     */
    private static int language() {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && getLanguageCode(i) != null; i++) {
            if (locale.toUpperCase().startsWith(getLanguageCode(i))
                    && ResourceLoader.getResourceAsStream("txt_" + getLanguageCode(i)) != null) {
                return i;
            }
        }
        return 0;
    }

    static void loadProgress() {
        byte[] data = readRecord(PROGRESS);
        boolean saved = data != null && data.length >= 8 + achievements.length;
        completed = saved ? readIntLE(data, 0) : 0;
        bestScore = saved ? readIntLE(data, 4) : 0;
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = saved ? data[8 + i] : 0;
        }
    }

    static void saveProgress() {
        byte[] data = new byte[8 + achievements.length];
        writeIntLE(data, 0, completed);
        writeIntLE(data, 4, bestScore);
        for (int i = 0; i < achievements.length; i++) {
            data[8 + i] = (byte) achievements[i];
        }
        writeRecord(PROGRESS, data);
    }

    static boolean isUnlocked(int level) {
        return level >= 0 && (completed & 1 << level) != 0;
    }

    static void startLevel(int n) {
        if (Actor.spriteSheet != null) {
            Actor.clearAll();
            Actor.release();
        }
        currentLevel = n;
        score = 0;
        shownScore = 0;
        ceilingY = ceilingTop;
        Actor.reset();
        stageData = stages[n];
        readPos = 0;
        Actor.loadFlags(stageData);
        readPos = 0;
        Actor.loadLevel(stageData);
        heldKind = pickKind();
        nextKind = pickKind();
        aim = 192 << 8;
        state = PLAY;
    }

    // ---------------------------------------------------------------- the loop

    final void update() {
        if (stageData == null) {
            startLevel(nextStage);
        }
        boolean tap = tapped;
        tapped = false;
        if (isKeyPressed(19)) {
            runState = -1;
            return;
        }
        if (state == HELD) {
            if (isKeyPressed(5) || isKeyPressed(18) || tap) {
                state = PLAY;
            }
        } else {
            if (state == PLAY && isKeyPressed(18)) {
                state = HELD;
            } else {
                if (state == PLAY) {
                    aimAndShoot(tap);
                }
                step();
                resultTime += frameDelta;
                if (state == RESULT && resultTime > 1000 && (isKeyPressed(5) || tap)) {
                    startLevel(nextStage);
                }
            }
        }
        draw();
    }

    private static void aimAndShoot(boolean tap) {
        if (ropeState != 0) {
            return;
        }
        if (pointerX >= 0) {
            int a = angleOf(pointerX - launcherX, pointerY - launcherY);
            aim = (a < 64 ? 248 : a < 136 ? 136 : a > 248 ? 248 : a) << 8;
        } else if (isKeyDown(3)) {
            aim = Math.max(136 << 8, aim - frameDelta * 96 * 256 / 1000);
        } else if (isKeyDown(4)) {
            aim = Math.min(248 << 8, aim + frameDelta * 96 * 256 / 1000);
        }
        if ((isKeyPressed(5) || tap) && !gameEnding && !Actor.anyFree) {
            shoot();
        }
    }

    /**
     * Sends the held bubble from the launcher at the aim; the next one takes its place.
     */
    static Actor shoot() {
        Actor a = Actor.acquire();
        if (a != null) {
            if (Actor.typeMask != 0 && (Actor.typeMask & 1 << heldKind) == 0) {
                heldKind = pickKind();
            }
            int angle = aim >> 8;
            a.owner = -1;
            a.kind = heldKind;
            a.setWorldPos(launcherX, launcherY);
            a.velX = cosLookup(angle) * shotSpeed << 8;
            a.velY = cosLookup(quarter - angle) * shotSpeed << 8;
            a.chooseFacing();
            heldKind = nextKind;
            nextKind = pickKind();
            playSound(1);
        }
        return a;
    }

    /**
     * A colour still on the board (Actor.typeMask), or one of the first four when none is.
     */
    static int pickKind() {
        int n = Integer.bitCount(Actor.typeMask);
        if (n == 0) {
            return random(4);
        }
        int k = random(n);
        for (int i = 0; i < 7; i++) {
            if ((Actor.typeMask & 1 << i) != 0 && k-- == 0) {
                return i;
            }
        }
        return 0;
    }

    private static void step() {
        Actor.update();
        Actor.decrementPending();
        SpriteObject.updateAll();
        SpriteObject.resortMoved();
        if (pollEvent(21) && Actor.missStreak > 0 && Actor.missStreak % 5 == 0) {
            // every fifth miss in a row lowers the hanging groups and the ceiling by a row
            ceilingY += 33;
            for (int i = 0; i < levelCount; i++) {
                if (levels[i].anchored) {
                    levels[i].homeY += 33 << 16;
                }
            }
        }
        if (pollEvent(31)) {
            int text = volley >= 8 ? S_AMAZING : volley >= 5 ? S_GREAT : volley >= 3 ? S_NICE : -1;
            if (text >= 0 && !gameEnding) {
                SpriteObject.spawnAt(Actor.comboCount >= 2 ? S_COMBO : text, Actor.burstX, Actor.burstY);
            }
            volley = 0;
        }
        while (pollEvent(40)) {
            ropeState = 1;
        }
        while (pollEvent(41)) {
            ropeState = 0;
        }
        if (pollEvent(50)) {
            endLevel(true);
        } else if (pollEvent(51) && !gameEnding) {
            endLevel(false);
        }
    }

    /**
     * A won stage is saved as completed and the next one follows; a lost one bursts what is left
     * and is tried again.
     */
    static void endLevel(boolean win) {
        gameEnding = true;
        endingBonus = win;
        won = win;
        state = RESULT;
        resultTime = 0;
        if (score > bestScore) {
            bestScore = score;
        }
        if (win) {
            completed |= 1 << currentLevel;
            nextStage = (currentLevel + 1) % stages.length;
            playSound(21);
        } else {
            nextStage = currentLevel;
            for (int i = 0; i < Actor.activeCount; i++) {
                if (Actor.active[i].owner >= 0) {
                    Actor.setTimer(Actor.active[i], i, true);
                }
            }
            playSound(22);
        }
        saveProgress();
    }

    static void hold() {
        if (state == PLAY) {
            state = HELD;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = -1;
        tapped = true;
    }

    // ---------------------------------------------------------------- drawing

    private static void draw() {
        Actor.render();
        for (int b = 0; b < 8; b++) {
            SpriteObject.drawBucket(b);
        }
        AnimationSet font = fonts[3];
        int w = screenWidth;
        if (state != RESULT) {
            painter.setColor(0xFFFFFFFF);
            int dx = cosLookup(aim >> 8);
            int dy = cosLookup(quarter - (aim >> 8));
            for (int d = 30; d < 150; d += 12) {
                int x = launcherX + (dx * d >> 8);
                int y = launcherY + (dy * d >> 8);
                drawLine(x, y, x + (dx * 5 >> 8), y + (dy * 5 >> 8));
            }
            if (ropeState == 0 && !Actor.anyFree) {
                Actor.spriteSheet.drawFrame(painter, heldKind, launcherX, launcherY, 0, 0, 0);
            }
            Actor.spriteSheet.drawFrame(painter, nextKind, launcherX - 100, launcherY + 40, 0, 0, 0);
            font.setPalette(0);
            font.drawText(painter, getString(S_NEXT), launcherX - 100, launcherY + 6, 3, true);
        }
        font.setPalette(0);
        font.drawText(painter, getString(S_SCORE) + " " + formatNumber(shownScore, 0), 10, 14, 2, true);
        font.drawText(painter, getString(S_LEVEL) + " " + (currentLevel + 1), w - 130, 14, 2, true);
        if (waveCount > 1) {
            font.drawText(painter, getString(S_WAVE) + " " + Math.min(wave + 1, waveCount) + "/" + waveCount, w - 130, 40, 2, true);
        }
        font.drawText(painter, getString(S_BEST) + " " + formatNumber(bestScore, 0), 10, screenHeight - 24, 2, true);
        if ((nearDeathLine || Actor.overCount > 0) && (blink & 256) != 0 && state == PLAY) {
            font.setPalette(1);
            font.drawText(painter, getString(S_DANGER), w >> 1, deathLineY + 24, 3, true);
        }
        if (bannerTime > 0) {
            font.setPalette(2);
            font.drawText(painter, getString(S_ACHIEVEMENT), w >> 1, screenHeight / 3, 3, true);
        }
        if (state != PLAY) {
            setFillColor(0x90000000);
            drawBuffered(painter, 0, 0, w, screenHeight);
            int y = screenHeight / 2 - 60;
            font.setPalette(2);
            if (state == HELD) {
                font.drawText(painter, getString(S_PAUSED), w >> 1, y, 3, true);
                font.setPalette(0);
                font.drawText(painter, getString(S_GO_ON), w >> 1, y + 50, 3, true);
                font.drawText(painter, getString(S_QUIT), w >> 1, y + 90, 3, true);
            } else {
                boolean all = won && completed == (1 << stages.length) - 1 && nextStage == 0;
                font.drawText(painter, getString(all ? S_ALL_CLEAR : won ? S_CLEAR : S_FAILED), w >> 1, y, 3, true);
                font.setPalette(0);
                font.drawText(painter, getString(S_SCORE) + " " + formatNumber(score, 0), w >> 1, y + 50, 3, true);
                int count = 0;
                for (int i = 0; i < achievements.length; i++) {
                    count += achievements[i];
                }
                font.drawText(painter, getString(S_ACHIEVEMENTS) + " " + count + "/" + achievements.length, w >> 1, y + 90, 3, true);
                font.drawText(painter, getString(won ? S_NEXT_LEVEL : S_RETRY), w >> 1, y + 130, 3, true);
            }
        }
    }

    static void drawBackground() {
        int w = screenWidth;
        drawGradient(0, 0, w, screenHeight, 0x102040, 0x406090, 32);
        painter.setColor(0xFF506070);
        fillRect(0, 0, leftMargin, screenHeight);
        fillRect(w - rightMargin, 0, rightMargin, screenHeight);
        fillRect(0, 0, w, ceilingY);
        painter.setColor(nearDeathLine || Actor.overCount > 0 ? 0xFFFF4040 : 0xFF8090A0);
        for (int x = leftMargin; x < w - rightMargin; x += 16) {
            drawLine(x, deathLineY, x + 8, deathLineY);
        }
    }

    // ---------------------------------------------------------------- events and data

    static void postEvent(int e) {
        events[e & 0xFF]++;
    }

    static boolean pollEvent(int e) {
        if (events[e] > 0) {
            events[e]--;
            return true;
        }
        return false;
    }

    /**
     * A sprite's event code: the low byte is the event, 0 is none.
     */
    static void triggerEvent(int code) {
        if (code != 0) {
            postEvent(code);
        }
    }

    static byte readByte(byte[] data) {
        return data[readPos++];
    }

    static short readShort(byte[] data) {
        return (short) (data[readPos++] & 0xFF | data[readPos++] << 8);
    }

    static int readInt(byte[] data) {
        readPos += 4;
        return readIntLE(data, readPos - 4);
    }

    static void playSound(final int id) {
        if (!soundBusy) {
            soundBusy = true;
            new Thread() {
                public void run() {
                    try {
                        Manager.playTone(60 + id % 24, 60, 50);
                    } catch (Throwable e) {
                    }
                    soundBusy = false;
                }
            }.start();
        }
    }

    // ---------------------------------------------------------------- levels

    static void initBoard() {
        clearLevels();
        wave = 0;
        waveCount = 0;
        itemCount = 0;
        Arrays.fill(featuresUsed, false);
    }

    static void initRound() {
        Arrays.fill(events, 0);
        shotLanded = false;
        wallBounces = 0;
        ropeState = 0;
        nearDeathLine = false;
        gameEnding = false;
        endingBonus = false;
        volley = 0;
        popCount = 0;
        bestPop = 0;
    }

    static void releaseRound() {
        SpriteObject.releasePool();
        Arrays.fill(fxUsed, false);
        Arrays.fill(fxLife, 0);
        Arrays.fill(pickups, null);
    }

    static void clearLevels() {
        for (int i = 0; i < levels.length; i++) {
            emptyLevel(levels[i]);
        }
        levelCount = 0;
    }

    private static void emptyLevel(Level l) {
        for (int i = 0; i < l.memberCount; i++) {
            l.members[i] = null;
        }
        l.memberCount = 0;
        SpriteObject.recycle(l.parts[0]);
        SpriteObject.recycle(l.parts[1]);
        SpriteObject.recycle(l.sprite);
        l.parts[0] = l.parts[1] = l.sprite = null;
    }

    static void setLevelOrigin(int lv, int x, int y) {
        Level l = levels[lv];
        l.originX = l.homeX = x;
        l.originY = l.homeY = y;
    }

    static void setupLevel(int lv, int type, int anchorMode, int anchored, int charges, int threshold, int side) {
        Level l = levels[lv];
        emptyLevel(l);
        l.type = type;
        l.anchorMode = anchorMode;
        l.anchored = anchored != 0;
        l.charges = charges;
        l.threshold = threshold;
        l.side = side;
        l.timer = 0;
        l.cooldown = 0;
        l.heldKind = -1;
        l.lockedCount = 0;
        l.rotation = 0;
        l.cosRotation = 256;
        l.sinRotation = 0;
    }

    static void finishLevelSetup(int lv) {
        Level l = levels[lv];
        for (int i = 0; i < l.memberCount; i++) {
            if (l.members[i].isLocked()) {
                l.lockedCount++;
            }
        }
    }

    /**
     * Gives each of the first n levels of type 7 or 5 its body, and type 7 the bubble it wants.
     */
    static void initMovers(int n) {
        for (int i = 0; i < levelCount && n > 0; i++) {
            Level l = levels[i];
            if (l.type == 7 || l.type == 5) {
                n--;
                int x = l.originX >> 16;
                int y = l.originY >> 16;
                l.sprite = SpriteObject.spawnAnim(animations[25], 0, x, y, 43, 0, 20, 2);
                if (l.type == 7) {
                    l.parts[0] = SpriteObject.spawnAnim(animations[25], 0, x, y - 36, 11, 0, 20, 2);
                    l.parts[1] = SpriteObject.spawnAnim(animations[25], 0, x, y - 36, random(7), 0, 20, 2);
                }
            }
        }
    }

    /**
     * Runs the level timers and springs nudged levels back to their home position and rotation.
     */
    static void updateLevels() {
        for (int i = 0; i < levelCount; i++) {
            Level l = levels[i];
            l.timer += frameDelta;
            l.cooldown -= frameDelta;
            l.originX -= (l.originX - l.homeX) * frameDelta / 200;
            l.originY -= (l.originY - l.homeY) * frameDelta / 200;
            if (l.rotation != 0) {
                l.rotation -= l.rotation * frameDelta / 400;
                int a = (roundFixed(l.rotation) << 8) / 360;
                l.cosRotation = cosLookup(a);
                l.sinRotation = cosLookup(quarter - a);
            }
            if (l.type == 7 && l.timer >= l.threshold) {
                SpriteObject.setVisible(l.parts[0], true);
                SpriteObject.setVisible(l.parts[1], true);
            } else if (l.type == 5 && l.heldKind >= 0 && l.timer >= l.threshold) {
                l.heldKind = -1;
            }
        }
    }

    /**
     * Bubbles that no longer hang from a root of their level (the top row of an anchored level,
     * else its centre cell, or a bubble flagged 0x10) fall; bubbles about to burst stay.
     */
    static void refreshLevel(int owner) {
        if (owner < 0) {
            return;
        }
        Level l = levels[owner];
        int tail = 0;
        for (int i = 0; i < l.memberCount; i++) {
            Actor m = l.members[i];
            if ((m.flags & 0x10) != 0 || (l.anchored ? m.anchorY == 0 : m.anchorX == 0 && m.anchorY == 0)) {
                m.flags |= REACHED;
                queue[tail++] = m;
            }
        }
        for (int head = 0; head < tail; head++) {
            for (int s = 0; s < 6; s++) {
                Actor c = queue[head].neighbours[s];
                if (c != null && c.owner == owner && (c.flags & REACHED) == 0) {
                    c.flags |= REACHED;
                    queue[tail++] = c;
                }
            }
        }
        for (int i = l.memberCount - 1; i >= 0; i--) {
            Actor m = l.members[i];
            boolean reached = (m.flags & REACHED) != 0;
            m.flags &= ~REACHED;
            if (!reached && m.delay < 0) {
                takeOff(m);
                m.velX = randomInRange(-60, 61) << 16;
                m.velY = -randomInRange(0, 100) << 16;
                m.flags |= 0x80000;
            }
        }
    }

    static void pushLevel(int owner, int dx, int dy, int spin) {
        Level l = levels[owner];
        l.originX += dx;
        l.originY += dy;
        if (!l.anchored) {
            l.rotation += spin >> 16;
        }
    }

    /**
     * The shot pushes its level along its velocity (a full-speed shot about 3 px); a free level
     * also turns by the impact's moment about its origin.
     */
    static void applyImpact(int owner, int x, int y, int vx, int vy) {
        Level l = levels[owner];
        l.originX += vx >> 8;
        l.originY += vy >> 8;
        if (!l.anchored) {
            l.rotation += (x - l.originX >> 16) * (vy >> 16) - (y - l.originY >> 16) * (vx >> 16) >> 6;
        }
    }

    /**
     * The next wave's groups start from their record's origins, under the first ceiling.
     */
    static void nextWave() {
        ceilingY = ceilingTop;
        readPos = 0;
        Actor.loadLevel(stageData);
    }

    /**
     * The levels that still hold bubbles; shield levels (type 15) count only when all is set.
     */
    static int countRemaining(boolean all) {
        int n = 0;
        for (int i = 0; i < levelCount; i++) {
            if (levels[i].memberCount > 0 && (all || levels[i].type != 15)) {
                n++;
            }
        }
        return n;
    }

    static boolean hasPendingWork() {
        return Actor.isBusy() || ropeState != 0;
    }

    // ---------------------------------------------------------------- cells

    static void attachAt(Actor a, int lv, int ax, int ay) {
        Level l = levels[lv];
        for (int s = 0; s < 6; s++) {
            Actor n = findActor(lv, ax + Actor.dirX[s], ay + Actor.dirY[s]);
            if (n != null) {
                a.neighbours[s] = n;
                n.neighbours[Actor.slotIndexMap[s]] = a;
            }
        }
        a.owner = lv;
        a.anchorX = ax;
        a.anchorY = ay;
        l.members[l.memberCount++] = a;
        a.updatePos();
    }

    /**
     * Puts the shot in the cell on the struck side of the struck bubble, or the nearest free
     * cell around it.
     */
    static void attachTo(Actor shot, Actor struck, int slot) {
        int[] order = {0, 1, 5, 2, 4, 3};
        int s = slot;
        for (int i = 0; i < 6; i++) {
            int t = (slot + order[i]) % 6;
            if (findActor(struck.owner, struck.anchorX + Actor.dirX[t], struck.anchorY + Actor.dirY[t]) == null) {
                s = t;
                break;
            }
        }
        shot.velX = 0;
        shot.velY = 0;
        shot.flags &= ~0x80000;
        levels[struck.owner].shotCount++;
        attachAt(shot, struck.owner, struck.anchorX + Actor.dirX[s], struck.anchorY + Actor.dirY[s]);
    }

    static Actor findActor(int lv, int ax, int ay) {
        Level l = levels[lv];
        for (int i = 0; i < l.memberCount; i++) {
            Actor a = l.members[i];
            if (a.anchorX == ax && a.anchorY == ay) {
                return a;
            }
        }
        return null;
    }

    /**
     * Takes the actor out of its level's members.
     */
    static void unlinkActor(Actor a) {
        if (a.owner >= 0) {
            Level l = levels[a.owner];
            for (int i = 0; i < l.memberCount; i++) {
                if (l.members[i] == a) {
                    l.members[i] = l.members[--l.memberCount];
                    l.members[l.memberCount] = null;
                    break;
                }
            }
        }
    }

    /**
     * Forgets a deleted actor as the item it was (Actor itself clears its neighbours' links).
     */
    static void removeActor(Actor a) {
        if (a.kind == 36 && a.itemIndex >= 0 && items[a.itemIndex] == a) {
            items[a.itemIndex] = null;
        }
    }

    /**
     * Takes the actor out of its level and away from its neighbours; its owner becomes -2.
     */
    private static void takeOff(Actor a) {
        unlinkActor(a);
        a.detachNeighbours();
        a.owner = -2;
    }

    /**
     * Takes the actor off the board (its owner becomes -2) and marks it for deletion. One that
     * was not scheduled to burst shows a burst of its colour here.
     */
    static void popActor(Actor a) {
        if (a.owner >= 0) {
            takeOff(a);
        }
        if (a.delay < 0) {
            SpriteObject.spawnTimed(1, a.kind < 7 ? a.kind : 0, a.screenX, a.screenY, 0, 1);
            playSound(15);
        }
        a.flags |= Actor.FLAG_DELETE;
    }

    /**
     * Knocks the actor loose, away from the burst (Actor.burstX/burstY) at four times its offset;
     * it keeps its links until it bursts.
     */
    static void launchActor(Actor a) {
        unlinkActor(a);
        a.owner = -2;
        a.velX = a.screenX - Actor.burstX << 18;
        a.velY = a.screenY - Actor.burstY << 18;
        a.flags |= 0x80000;
    }

    static int countMatches(Actor a, int order) {
        return countMatchesFrom(a, order, 0, a.kind);
    }

    /**
     * Flags with FLAG_MATCHED the bubbles of the kind joined to a in its level, each with its burst
     * order (order plus its distance from a) in burstOrder, and adds their number to count.
     */
    static int countMatchesFrom(Actor a, int order, int count, int kind) {
        return count + flood(a, order, kind, true);
    }

    static int countMatchesFloating(Actor a) {
        return flood(a, 1, a.kind, false);
    }

    private static int flood(Actor a, int order, int kind, boolean sameLevel) {
        if (!matches(a, kind) || (a.flags & Actor.FLAG_MATCHED) != 0) {
            return 0;
        }
        a.flags |= Actor.FLAG_MATCHED;
        a.burstOrder = order;
        queue[0] = a;
        int tail = 1;
        for (int head = 0; head < tail; head++) {
            Actor m = queue[head];
            for (int s = 0; s < 6; s++) {
                Actor c = m.neighbours[s];
                if (c != null && (c.flags & Actor.FLAG_MATCHED) == 0 && matches(c, kind) && (!sameLevel || c.owner == a.owner)) {
                    c.flags |= Actor.FLAG_MATCHED;
                    c.burstOrder = m.burstOrder + 1;
                    queue[tail++] = c;
                }
            }
        }
        return tail;
    }

    private static boolean matches(Actor a, int kind) {
        return a.owner >= 0 && a.kind == kind && !a.isLocked() && a.delay < 0
                && (a.flags & (Actor.FLAG_STUNNED | Actor.FLAG_DELETE)) == 0;
    }

    // ---------------------------------------------------------------- flight

    static boolean hitsCeiling(int x, int y) {
        if (y >> 16 < ceilingY + 18) {
            contactX = x;
            contactY = ceilingY + 18 << 16;
            return true;
        }
        return false;
    }

    /**
     * A shot that reaches the ceiling bursts there (Actor schedules it); it leaves a splash.
     */
    static void stickAt(int x, int y, int kind) {
        SpriteObject.spawnAnim(animations[38], 0, x >> 16, y >> 16, 1, 0, 10, 1);
    }

    /**
     * The bodies of levels of type 7 and 5 are obstacles.
     */
    static boolean hitsObstacle(int x, int y) {
        for (int i = 0; i < levelCount; i++) {
            Level l = levels[i];
            if (l.sprite != null && Math.abs(x - l.originX) < 24 << 16 && Math.abs(y - l.originY) < 24 << 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * A shot that flies through a bonus collects it.
     */
    static void checkPickups(Actor shot) {
        for (int i = 0; i < MAX_PICKUPS; i++) {
            SpriteObject p = pickups[i];
            if (p != null && Math.abs(p.x - shot.screenX) < 30 && Math.abs(p.y - shot.screenY) < 30) {
                addScore(pickupValue[i], false);
                SpriteObject.spawnAt(S_BONUS, p.x, p.y);
                SpriteObject.recycle(p);
                pickups[i] = null;
                playSound(19);
            }
        }
    }

    /**
     * In game mode 2 a shot that passes over the current target marks it found.
     */
    static void checkTriggers(Actor shot) {
        if (gameMode == 2) {
            for (int i = 0; i < Actor.activeCount; i++) {
                Actor a = Actor.active[i];
                if ((a.flags & 0x20 << targetIndex) != 0 && Actor.distance(a, shot) < 36 << 16) {
                    targetsFound[targetIndex] = true;
                }
            }
        }
    }

    /**
     * Game mode 3: a shot touching a switch (kind 43) turns the bubbles' retreat on or off.
     */
    static void checkSwitches(Actor shot) {
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor a = Actor.active[i];
            if (a.kind == 43 && a.owner >= 0 && Actor.distance(a, shot) < 36 << 16) {
                postEvent((a.flags & 0x800000) != 0 ? 45 : 44);
            }
        }
    }

    /**
     * Game mode 3: a shot touching a teleport (kind 11) comes out above the next one.
     */
    static void checkTeleports(Actor shot) {
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor a = Actor.active[i];
            if (a.kind == 11 && a.owner >= 0 && Actor.distance(a, shot) < 36 << 16) {
                for (int j = 1; j < Actor.activeCount; j++) {
                    Actor b = Actor.active[(i + j) % Actor.activeCount];
                    if (b.kind == 11 && b.owner >= 0) {
                        shot.posX = b.posX;
                        shot.posY = b.posY - (40 << 16);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stage type 4: the first level's side sets a current that drifts shots left (0) or right (2).
     */
    static void checkFlow(Actor shot) {
        shot.velX += (levels[0].side - 1) * (200 << 16) / 1000 * frameDelta / 4;
    }

    // ---------------------------------------------------------------- ends and specials

    /**
     * Stage type 6: a bubble past the line falls off and costs points instead of the stage.
     */
    static void onWatchFall(Actor a) {
        takeOff(a);
        a.flags |= 0x80000;
        addScore(-100, false);
    }

    static void onCoopFall() {
        postEvent(51);
    }

    /**
     * A coloured special (kinds 29..35) paints the line of bubbles behind it, away from the shot
     * (side is where the shot sits), in its colour.
     */
    static void applySpecial(Actor a, int side) {
        int dir = Actor.slotIndexMap[side];
        for (Actor c = a.neighbours[dir]; c != null && c.owner >= 0; c = c.neighbours[dir]) {
            if (c.isFree()) {
                c.kind = a.kind - 29;
                c.stun(0);
            }
        }
        playSound(16);
    }

    static void registerItem(Actor a) {
        if (itemCount < items.length) {
            a.itemIndex = itemCount;
            items[itemCount] = a;
            itemTiers[itemCount++] = 0;
        }
    }

    /**
     * Each landing beside an item raises its tier; past tier 2 it bursts for 300 points a tier.
     */
    static void collectItem(int i) {
        if (i >= 0 && items[i] != null) {
            Actor a = items[i];
            SpriteObject.spawnAt(S_ITEM, a.screenX, a.screenY - 30);
            if (++itemTiers[i] > 2) {
                addScore(300 * itemTiers[i], false);
                Actor.setTimer(a, 1, true);
            }
            playSound(18);
        }
    }

    /**
     * A burst bonus bubble leaves a bonus that sinks slowly; a shot through it collects 500
     * points (1000 when big).
     */
    static void spawnBonus(int x, int y, boolean big) {
        for (int i = 0; i < MAX_PICKUPS; i++) {
            if (pickups[i] == null) {
                pickups[i] = SpriteObject.spawnAnim(animations[25], 0, x, y, big ? 38 : 37, 0, 20, 3);
                pickupValue[i] = big ? 1000 : 500;
                return;
            }
        }
    }

    static void onActorPopped(Actor a) {
        volley++;
        // a knocked-loose bubble (gravity flag) has no owner left for Actor to refresh
        if ((a.flags & 0x80000) != 0) {
            for (int i = 0; i < levelCount; i++) {
                refreshLevel(i);
            }
        }
    }

    // ---------------------------------------------------------------- score

    static void addScore(int points, boolean combo) {
        score += combo ? points * Math.max(1, Actor.comboCount) : points;
    }

    static boolean isChallengeMode() {
        return gameMode == 1;
    }

    static void unlockAchievement(int i) {
        achievements[i] = 1;
        saveProgress();
        SpriteObject.spawnAt(S_ACHIEVEMENT, screenWidth >> 1, screenHeight >> 1);
        bannerTime = 3000;
        playSound(19);
    }

    static void updateScores() {
        if (shownScore != score) {
            shownScore += (score - shownScore) / 4 != 0 ? (score - shownScore) / 4 : score > shownScore ? 1 : -1;
        }
    }

    static void updateHud() {
        blink += frameDelta;
        if (bannerTime > 0 && (bannerTime -= frameDelta) <= 0) {
            achievementUnlocked = false;
        }
    }

    // ---------------------------------------------------------------- effects

    /**
     * Starts a burst of particles at (x, y): type 1 is a full burst, others a few sparks. Returns
     * its id, or -1 when all are in use.
     */
    static int createEffect(int y, int x, int type, int unused, int state) {
        for (int id = 0; id < MAX_EFFECTS; id++) {
            if (!fxUsed[id]) {
                fxUsed[id] = true;
                fxLife[id] = type == 1 ? 500 : 300;
                for (int p = 0; p < PARTICLES; p++) {
                    int angle = p * 32 + random(16);
                    int speed = (type == 1 ? 140 : 50) + random(60);
                    fxX[id][p] = x << 8;
                    fxY[id][p] = y << 8;
                    fxVX[id][p] = cosLookup(angle) * speed;
                    fxVY[id][p] = cosLookup(quarter - angle) * speed;
                }
                return id;
            }
        }
        return -1;
    }

    static boolean isEffectActive(int id) {
        return fxLife[id] > 0;
    }

    static void drawEffect(int id, int palette) {
        painter.setColor(colours[palette % colours.length]);
        int size = 2 + fxLife[id] / 100;
        for (int p = 0; p < PARTICLES; p++) {
            fillRect((fxX[id][p] >> 8) - (size >> 1), (fxY[id][p] >> 8) - (size >> 1), size, size);
        }
    }

    static void stopEffect(int id) {
        fxLife[id] = 0;
    }

    static void releaseEffect(int id) {
        fxUsed[id] = false;
    }

    /**
     * Moves the particles (falling at 300 px/s²) and sinks the bonuses, which go at the line.
     */
    static void updateEffects() {
        for (int id = 0; id < MAX_EFFECTS; id++) {
            if (fxUsed[id] && fxLife[id] > 0) {
                fxLife[id] -= frameDelta;
                for (int p = 0; p < PARTICLES; p++) {
                    fxX[id][p] += fxVX[id][p] * frameDelta / 1000;
                    fxY[id][p] += fxVY[id][p] * frameDelta / 1000;
                    fxVY[id][p] += 300 * 256 * frameDelta / 1000;
                }
            }
        }
        for (int i = 0; i < MAX_PICKUPS; i++) {
            SpriteObject p = pickups[i];
            if (p != null) {
                SpriteObject.setPos(p, p.x, p.y + 1);
                if (p.y > deathLineY) {
                    SpriteObject.recycle(p);
                    pickups[i] = null;
                }
            }
        }
    }

    /**
     * Another bucket-6 marker at the same place as this one.
     */
    static SpriteObject findConflicting(SpriteObject marker) {
        for (SpriteObject s = SpriteObject.buckets[6]; s != null; s = s.next) {
            if (s != marker && s.x == marker.x && s.y == marker.y) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- maths

    /**
     * 1024 steps a turn, 16.16: sin(256) is 1.
     */
    static int sin(int a) {
        return cosLookup(quarter - (a >> 2)) << 8;
    }

    /**
     * The direction of (dx, dy) in 1024 steps a turn, 0 along +x and 256 along +y.
     */
    static int atan2(int dy, int dx) {
        while (Math.abs(dx) > 0x3FFFFF || Math.abs(dy) > 0x3FFFFF) {
            dx >>= 1;
            dy >>= 1;
        }
        return angleOf(dx, dy) << 2;
    }

    /**
     * a - b in 256 steps a turn, folded into -128..127.
     */
    static int angleDiff(int a, int b) {
        return (a - b + 128 & 255) - 128;
    }

    static int random(int n) {
        return randomInRange(0, n);
    }

    /**
     * lo..hi, both included.
     */
    static int randomRange(int lo, int hi) {
        return randomInRange(lo, hi + 1);
    }
}
