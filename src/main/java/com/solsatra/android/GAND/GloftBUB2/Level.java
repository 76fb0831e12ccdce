package com.solsatra.android.GAND.GloftBUB2;

import com.solsatra.android.GAND.GloftBUB2.S480x800.Actor;
import com.solsatra.android.GAND.GloftBUB2.S480x800.SpriteObject;

/**
 * One bubble group of a stage: its members sit in hex cells around the origin (16.16), which the
 * engine nudges and the rotation (degrees, 8.8) turns. The level record sets type, anchorMode,
 * anchored, charges, threshold and side.
 */
public final class Level {
    public int type;
    public int side;
    public SpriteObject[] parts = new SpriteObject[2];
    public SpriteObject sprite;
    public int charges;
    public int timer;
    public int threshold;
    public int cooldown;
    public int heldKind;
    public int memberCount;
    public Actor[] members = new Actor[170];
    public int originX;
    public int originY;
    /** Where the record puts the origin; nudges spring back to it. */
    public int homeX;
    public int homeY;
    public int anchorMode;
    public boolean anchored;
    public int initialCount;
    public int lockedCount;
    public int popBalance;
    public int shotCount;
    public int rotation;
    public int cosRotation = 256;
    public int sinRotation;
}
