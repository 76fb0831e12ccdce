/*
 * Manages a fixed pool of 300 display entries that can be linked into eight draw buckets, each a
 * doubly linked list kept in sortKey order. A spawn method takes a free entry (state -1), loads
 * its fields through setState from the shared scratch array, and normally inserts it into a
 * bucket; recycle frees it and unlinks it. Each frame, updateAll runs update on every linked
 * entry, which ticks its animator and advances its state, and drawBucket renders one bucket in
 * list order. The state picks the kind: engine effect 1, priority marker 2, moving sprite 3,
 * floating text 4, gradient 5, and animation 100, with 101 meaning a follow-up animation is
 * queued. initPool must run before any spawn.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

public final class SpriteObject implements ScreenSize {
	/**
	 * Heads of the eight lists. An entry's bucket field holds its list index, or -1 while
	 * unlinked.
	 */
	static SpriteObject[] buckets;
	SpriteObject next;
	private SpriteObject prev;
	int x;
	int y;
	private int state;
	/**
	 * In states 1, 2, 5 and 100 this is the depth given at spawn and the top part of sortKey.
	 * State 3 uses it as its elapsed-time counter, and state 4 fixes it at 1100.
	 */
	private int age;
	private int orientation;
	private int frameTag;
	private int flags;
	private int mode;
	private int tagFrame;
	private int timerB;
	private int effectId;
	private int bucket;
	private int targetX;
	private int targetY;
	private int fromX;
	private int fromY;
	/**
	 * Palette index for animation and effect entries, and the start color for gradients.
	 */
	private int frame;
	private int endColor;
	private int lifeTicks;
	private int textId;
	private int endEvent;
	private int queuedAnim;
	private int queuedMode;
	FrameAnimator animator;
	/**
	 * Every entry that can ever be used; an entry with state -1 is free.
	 */
	private static SpriteObject[] pool;
	/**
	 * Shared argument buffer: each spawn fills it and passes it straight to setState, which copies
	 * out what it needs.
	 */
	private static int[] scratch;

	static void clearAllBuckets() {
		int n = 0;
		while (n < 8) {
			SpriteObject.clearBucket(n++);
		}
	}

	// Draw order: depth first, then row, then column.
	private int sortKey() {
		// Example: depth 2 with y rounding to 100 and x to 30 gives (2 << 20) + (100 << 10) + 30 =
		// 2199582. The ordering holds only while rounded x and y stay within 0..1023.
		return (this.age << 20) + (GameEngine2.roundFixed(this.y) << 10) + GameEngine2.roundFixed(this.x);
	}

	/**
	 * Checks only bucket 1, and only entries with flag bit 1 set. An entry whose raw y is out of
	 * order with either neighbour is unlinked and reinserted into the same bucket, where
	 * insertBucket places it by its full sortKey.
	 */
	static void resortMoved() {
		SpriteObject s = buckets[1];
		while (s != null) {
			if (((s.flags & 1) != 0) && ((s.next != null && s.y > s.next.y) || (s.prev != null && s.y < s.prev.y))) {
				int oldBucket = s.bucket;
				s.unlink();
				SpriteObject.insertBucket(s, oldBucket);
			}
			s = s.next;
		}
	}

	/**
	 * With bucket -1 it only clears the links. When the entry is a list head, the bucket head
	 * moves to its successor.
	 */
	private void unlink() {
		if (this.bucket >= 0) {
			if (this.prev != null) {
				this.prev.next = this.next;
			} else {
				SpriteObject.buckets[this.bucket] = this.next;
			}
			if (this.next != null) {
				this.next.prev = this.prev;
			}
		}
		this.bucket = -1;
		this.next = null;
		this.prev = null;
	}

	/**
	 * Removes and returns the head of bucket 6, the list used by spawnLinked, or returns null when
	 * it is empty. The entry keeps its state, so it is still in use.
	 */
	static SpriteObject takeFirst() {
		SpriteObject sb = buckets[6];
		if (sb != null) {
			sb.unlink();
		}
		return sb;
	}

	static boolean isSixEmpty() {
		return buckets[6] == null;
	}

	/**
	 * Each timer fires once, when the animator reaches its frame index, and is then disarmed with
	 * -1. tagFrame sends frameTag and timerB sends event 0.
	 */
	private void checkTimers() {
		if (this.tagFrame == this.animator.frameIndex) {
			GameEngine.triggerEvent(this.frameTag);
			this.frameTag = 0;
			this.tagFrame = -1;
		}
		if (this.timerB == this.animator.frameIndex) {
			GameEngine.triggerEvent(0);
			this.timerB = -1;
		}
	}

	/**
	 * Pool slots start null, so this must run before any spawn. Every entry begins free (state -1)
	 * with no effect and no links.
	 */
	public static final void initPool() {
		int i = 0;
		while (i < 300) {
			SpriteObject.pool[i] = new SpriteObject();
			SpriteObject.pool[i].animator = new FrameAnimator();
			SpriteObject.pool[i].frameTag = 0;
			SpriteObject.pool[i].bucket = -1;
			SpriteObject.pool[i].next = null;
			SpriteObject.pool[i].prev = null;
			SpriteObject.pool[i].state = -1;
			SpriteObject.pool[i].effectId = -1;
			++i;
		}
	}

	/**
	 * recycle skips entries that are already free, so this frees only the entries in use and keeps
	 * all objects for reuse.
	 */
	public static final void releasePool() {
		int n = 0;
		while (n < 300) {
			SpriteObject.recycle(pool[n++]);
		}
	}

	// Returns the first pooled object not in use, or null if the pool is exhausted.
	private static final SpriteObject findFree() {
		SpriteObject s = null;
		int i = 0;
		while (i < 300 && s == null) {
			SpriteObject sb = pool[i++];
			if (sb.state != -1) continue;
			s = sb;
		}
		return s;
	}

	/**
	 * Creates floating text (state 4) showing string id at x, y, and links it into bucket 1.
	 */
	public static final SpriteObject spawnAt(int id, int x, int y) {
		SpriteObject s = SpriteObject.findFree();
		scratch[0] = x;
		scratch[1] = y;
		scratch[2] = id;
		s.setState(4, scratch);
		s.bucket = -1;
		s.next = null;
		s.prev = null;
		SpriteObject.insertBucket(s, 1);
		return s;
	}

	/**
	 * Creates an engine effect entry (state 1). Argument y becomes the entry's x, kind becomes its
	 * y, cat becomes its depth, x is passed to createEffect, and age is stored as the palette
	 * frame. When createEffect returns a negative id, the entry is left free (state -1) and
	 * unlinked but is still returned.
	 */
	public static final SpriteObject spawnTimed(int x, int age, int kind, int y, int cat, int bucket) {
		SpriteObject s = SpriteObject.findFree();
		scratch[0] = y;
		scratch[1] = kind;
		scratch[2] = cat;
		scratch[3] = x;
		s.frame = age;
		s.setState(1, scratch);
		if (s.effectId >= 0) {
			s.bucket = -1;
			s.next = null;
			s.prev = null;
			SpriteObject.insertBucket(s, bucket);
		}
		return s;
	}

	/**
	 * Gradient entry (state 5) in bucket 4. scratch[7] becomes orientation, which is passed to
	 * drawGradient.
	 */
	public static final SpriteObject spawnGradient(int x, int y, int width, int height, int startColor, int endColor, int depth) {
		SpriteObject s = SpriteObject.findFree();
		scratch[0] = x;
		scratch[1] = y;
		scratch[2] = depth;
		scratch[3] = width;
		scratch[4] = height;
		scratch[5] = startColor;
		scratch[6] = endColor;
		scratch[7] = 0x20;
		s.setState(5, scratch);
		s.bucket = -1;
		s.next = null;
		s.prev = null;
		SpriteObject.insertBucket(s, 4);
		return s;
	}

	/**
	 * Creates a marker (state 2) at the actor's position with depth priority, and asks the engine
	 * for a conflicting entry. When the new marker is kept, the actor takes target and priority,
	 * and the new marker takes the place of any conflicting one in bucket 6. A dropped marker is
	 * still returned, with state -1.
	 */
	public static final SpriteObject spawnLinked(Actor actor, int priority, Actor target) {
		SpriteObject s = SpriteObject.findFree();
		scratch[0] = actor.posX;
		scratch[1] = actor.posY;
		scratch[2] = priority;
		s.setState(2, scratch);
		SpriteObject existing = GameEngine.findConflicting(s);
		s.bucket = -1;
		s.next = null;
		s.prev = null;
		// Keep the existing marker unless the new one has a lower priority value.
		if (existing != null && actor.priority <= priority) {
			SpriteObject.recycle(s);
		} else {
			actor.link = target;
			actor.priority = priority;
			if (existing == null) {
				SpriteObject.insertBucket(s, 6);
			} else {
				SpriteObject.recycle(existing);
				SpriteObject.insertBucket(s, 6);
			}
		}
		return s;
	}

	public static final SpriteObject spawnAnim(AnimationSet pSet, int frame, int x, int y, int anim, int depth, int mode, int bucket) {
		return spawnAnimFull(pSet, frame, x, y, anim, depth, mode, bucket, 0);
	}

	/**
	 * A negative bucket leaves the entry unlinked, so updateAll and drawBucket never reach it.
	 */
	public static final SpriteObject spawnAnimFull(AnimationSet pSet, int frame, int x, int y, int anim, int depth, int mode, int bucket, int endEvent) {
		SpriteObject s = SpriteObject.findFree();
		scratch[0] = x;
		scratch[1] = y;
		scratch[2] = depth;
		// State 100 clears the flags and disarms both frame timers.
		s.setState(100, scratch);
		// Used as the palette index that render passes to setPalette.
		s.frame = frame;
		s.mode = mode;
		s.animator.setAnimSet(pSet);
		FrameAnimator ba = s.animator;
		ba.x = scratch[0];
		ba.y = scratch[1];
		// Mode 20 loops forever, and every other mode plays once.
		if (mode == 20) {
			s.animator.play(anim, -1);
		} else {
			s.animator.play(anim, 1);
		}
		s.bucket = -1;
		s.next = null;
		s.prev = null;
		if (bucket >= 0) {
			SpriteObject.insertBucket(s, bucket);
		}
		// endEvent is the event id that update sends through triggerEvent when the animation
		// ends.
		s.endEvent = endEvent;
		return s;
	}

	/**
	 * Reads d with a layout that differs per state. Unknown states, and state 1 when createEffect
	 * fails, fall through to state -1 and leave the entry free.
	 */
	private void setState(int s, int[] d) {
		this.state = s;
		switch (this.state) {
			case 1: {
				this.x = d[0];
				this.y = d[1];
				this.age = d[2];
				this.effectId = GameEngine.createEffect(this.x, this.y, d[3], -1, this.state);
				if (this.effectId >= 0) {
					return;
				}
				this.effectId = -1;
				break;
			}
			case 2: {
				this.x = d[0];
				this.y = d[1];
				this.age = d[2];
				return;
			}
			case 3: {
				// d[0] equal to 2 starts the sprite at the left edge, and any other value at the
				// right; y starts at height. The waypoint lies a quarter of the way from the start
				// toward fromX and a quarter of the way back from fromY. Example: with width 480
				// and fromX 80, targetX = 480 + (-400 >> 2) = 380.
				this.fromX = d[1];
				this.fromY = d[2];
				if (d[0] == 2) {
					this.x = 0;
				} else {
					this.x = width;
				}
				this.y = height;
				this.targetX = this.x + (this.fromX - this.x >> 2);
				this.targetY = this.fromY - (this.fromY - this.y >> 2);
				this.age = 0;
				return;
			}
			case 4: {
				this.x = d[0];
				this.y = d[1];
				// A fixed depth for text entries, which places them by this value in sortKey.
				this.age = 1100;
				this.textId = d[2];
				this.fromX = this.x;
				this.fromY = this.y;
				GameEngine.fonts[3].prepareText(GameEngine2.getString(this.textId), null);
				// Reads AnimationSet.textWidth right after prepareText for this string, then
				// clamps the text centre so that half the width, plus the padding and 4, stays on
				// screen. Example: a margin of 60 moves an x of 10 to 60.
				int margin = (AnimationSet.textWidth >> 1) + GameEngine.textPadding + 4;
				if (this.fromX < margin) {
					this.fromX = margin;
				} else if (this.fromX > GameEngine2.screenWidth - margin) {
					this.fromX = GameEngine2.screenWidth - margin;
				}
				this.lifeTicks = 0;
				return;
			}
			case 5: {
				this.x = d[0];
				this.y = d[1];
				this.age = d[2];
				this.targetX = d[3];
				this.targetY = d[4];
				this.frame = d[5];
				this.endColor = d[6];
				this.orientation = d[7];
				return;
			}
			case 100: {
				this.x = d[0];
				this.y = d[1];
				this.age = d[2];
				this.flags = 0;
				this.tagFrame = -1;
				this.timerB = -1;
				return;
			}
		}
		this.state = -1;
	}

	public static final void releaseEntity(SpriteObject o) {
		SpriteObject.recycle(o);
	}

	// Inserts into the bucket's list, keeping it sorted by sortKey.
	private static final void insertBucket(SpriteObject k, int bucket) {
		k.bucket = bucket;
		SpriteObject p = null;
		SpriteObject n = SpriteObject.buckets[bucket];
		// The scan stops at the first key that is not smaller, so a new entry goes before existing
		// entries with an equal key.
		while (n != null && k.sortKey() > n.sortKey()) {
			p = n;
			n = n.next;
		}
		k.prev = p;
		k.next = n;
		if (p == null) {
			SpriteObject.buckets[bucket] = k;
		} else {
			p.next = k;
		}
		if (n != null) {
			n.prev = k;
		}
	}

	public static final void playAt(SpriteObject s, int anim, int mode) {
		SpriteObject.startAnim(s, anim, mode, true);
	}

	/**
	 * Plays anim once in the given mode. When nextAnim is not -1, it switches to nextAnim with
	 * mode nextMode at the last frame.
	 */
	public static final void playDelayed(SpriteObject pAnim, int anim, int mode, int nextAnim, int nextMode) {
		if (pAnim != null) {
			pAnim.frameTag = 0;
			pAnim.endEvent = 0;
			SpriteObject.startAnim(pAnim, anim, mode, true);
			SpriteObject.setFrameAt(pAnim, anim, 0);
			pAnim.mode = mode;
			pAnim.queuedAnim = nextAnim;
			pAnim.queuedMode = nextMode;
			if (pAnim.queuedAnim != -1) {
				pAnim.state = 101;
			}
			if (pAnim != null) {
				// Clears bit 8, set by pauseAnim, so the animator ticks again.
				pAnim.flags &= -9;
			}
		}
	}

	/**
	 * With restart set and an unchanged anim, play(-1, 1) first makes the animator idle, so the
	 * next play sees a different index and restarts at frame 0. Otherwise the same anim continues
	 * unless it has finished.
	 */
	public static final void startAnim(SpriteObject s, int anim, int mode, boolean restart) {
		s.state = 100;
		s.mode = mode;
		if (anim == s.animator.animIndex && restart) {
			s.animator.play(-1, 1);
		}
		if (mode == 20) {
			s.animator.play(anim, -1);
		} else {
			s.animator.play(anim, 1);
		}
	}

	/**
	 * Mode 10 makes update send endEvent and free the entry once the animation finishes.
	 */
	public static final void setAnimAt(SpriteObject s, AnimationSet a, int idx) {
		s.animator.setAnimSet(a);
		SpriteObject.startAnim(s, idx, 10, true);
	}

	/**
	 * Flag bit 4 hides the entry only in states 100 and 101; render ignores it for other states.
	 */
	public static final void setVisible(SpriteObject obj, boolean visible) {
		if (obj != null) {
			if (visible) {
				obj.flags &= -5;
			} else {
				obj.flags |= 4;
			}
		}
	}

	/**
	 * An entry that is already free is left untouched, so calling this twice has no further
	 * effect. Any engine effect is stopped and released before effectId is cleared.
	 */
	public static final void recycle(SpriteObject gb) {
		if (gb != null && gb.state != -1) {
			gb.state = -1;
			gb.unlink();
			if (gb.animator != null) {
				gb.animator.reset();
			}
			if (gb.effectId >= 0) {
				GameEngine.stopEffect(gb.effectId);
				GameEngine.releaseEffect(gb.effectId);
				gb.effectId = -1;
			}
		}
	}

	/**
	 * Stores event as endEvent, the event id sent when the animation ends.
	 */
	public static final void setEndEvent(SpriteObject s, int event) {
		s.endEvent = event;
	}

	public static final void setPos(SpriteObject s, int x, int y) {
		s.x = x;
		s.y = y;
	}

	public static final int getAnimId(SpriteObject o) {
		return o.animator.animIndex;
	}

	public static final void setAnimMode(SpriteObject s, int m) {
		s.state = 100;
		s.mode = m;
	}

	public static final void setNextAnim(SpriteObject obj, int animIdx, int nextMode) {
		obj.queuedAnim = animIdx;
		obj.queuedMode = nextMode;
		obj.state = 101;
	}

	public static final AnimationSet getAnimSet(SpriteObject s) {
		return s.animator.animSet;
	}

	/**
	 * Queues a looping follow-up (mode 20) and switches to state 101, unless the same looping
	 * follow-up is already queued.
	 */
	public static final void queueAnim(SpriteObject o, int idx) {
		if (o.queuedAnim != idx || o.queuedMode != 20) {
			o.queuedAnim = idx;
			o.queuedMode = 20;
			o.state = 101;
		}
	}

	public static final void setTag(SpriteObject o, int tag, int frame) {
		if (o != null) {
			// The cast keeps only 16 bits, so a tag of 70000 is stored as 4464.
			o.frameTag = (short)tag;
			o.tagFrame = frame;
		}
	}

	public static final int getX(SpriteObject o) {
		return o.x;
	}

	public static final void setPalette(SpriteObject s, int palette) {
		if (s != null) {
			s.frame = palette;
		}
	}

	public static final void setFrameAt(SpriteObject o, int idx, int frame) {
		if (o != null) {
			if (o.mode == 20) {
				o.animator.play(idx, -1);
			} else {
				o.animator.play(idx, 1);
			}
			// seekFrame wraps values at or above the frame count.
			o.animator.seekFrame(frame);
		}
	}

	public static final int getY(SpriteObject o) {
		return o.y;
	}

	public static final void clearQueue(SpriteObject o) {
		o.queuedAnim = -1;
		o.queuedMode = -1;
	}

	/**
	 * Saves next before render and walks from the lowest sortKey to the highest, so later entries
	 * draw on top.
	 */
	static final void drawBucket(int b) {
		SpriteObject b2 = buckets[b];
		while (b2 != null) {
			SpriteObject a = b2.next;
			b2.render();
			b2 = a;
		}
	}

	public static final void pauseAnim(SpriteObject s) {
		if (s != null) {
			s.flags |= 8;
		}
	}

	static final void clearBucket(int k) {
		// Ends because each recycle unlinks the current head and moves buckets[k] to the next
		// entry.
		while (buckets[k] != null) {
			SpriteObject.recycle(buckets[k]);
		}
	}

	/**
	 * Saves next before update because update may recycle or unlink the entry, which clears its
	 * links. An entry inserted during the pass is visited only if it lands after the saved next
	 * entry.
	 */
	static final void updateAll() {
		int k = 0;
		while (k < 8) {
			SpriteObject gb = SpriteObject.buckets[k];
			while (gb != null) {
				SpriteObject a = gb.next;
				gb.update();
				gb = a;
			}
			++k;
		}
	}

	final void update() {
		// The animator does not advance while bit 8, set by pauseAnim, is on.
		if (this.animator != null && (this.flags & 8) == 0) {
			this.animator.tick(GameEngine2.frameDelta);
		}
		switch (this.state) {
			case -1: {
				this.unlink();
				break;
			}
			case 1: {
				if (this.effectId >= 0 && !GameEngine.isEffectActive(this.effectId)) {
					SpriteObject.recycle(this);
				}
				break;
			}
			case 3: {
				// Runs for 1000 time units, then spawns a timed effect using fromX and fromY into
				// bucket 1 and frees itself. t scales elapsed time to 0..256, so age 500 gives
				// (500 << 8) / 1000 = 128. The result of computeOffset becomes the new position.
				this.age += GameEngine2.frameDelta;
				if (this.age > 1000) {
					SpriteObject.spawnTimed(GameEngine2.randomInRange(2, 5), 0, this.fromX, this.fromY, 0, 1);
					SpriteObject.recycle(this);
					break;
				}
				int t = (this.age << 8) / 1000;
				GameEngine2.computeOffset(this.x, this.y, this.targetX, this.targetY, this.fromX, this.fromY, t);
				this.x = GameEngine2.offsetX;
				this.y = GameEngine2.offsetY;
				break;
			}
			case 4: {
				// Text lives 1500 units. For the first 1000 it blinks in render, then fromY rises
				// 32 pixels over the last 500. Example: lifeTicks 1250 gives fromY = y - (250 <<
				// 5) / 500 = y - 16.
				this.lifeTicks += GameEngine2.frameDelta;
				if (this.lifeTicks > 1500) {
					SpriteObject.recycle(this);
					break;
				}
				if (this.lifeTicks <= 1000) break;
				this.fromY = this.y - (this.lifeTicks - 1000 << 5) / 500;
				break;
			}
			case 100: {
				if (this.animator == null) break;
				switch (this.mode) {
					// Mode 10 sends the event when finished and frees the entry. Mode 30 sends it
					// and zeroes endEvent. Mode 20 sends it on every tick spent on the last
					// frame.
					case 10: {
						this.checkTimers();
						if (!this.animator.isDone()) break;
						GameEngine.triggerEvent(this.endEvent);
						SpriteObject.recycle(this);
						break;
					}
					case 30: {
						this.checkTimers();
						if (!this.animator.isDone()) break;
						GameEngine.triggerEvent(this.endEvent);
						this.endEvent = 0;
						break;
					}
					case 20: {
						this.checkTimers();
						if (this.animator.frameCount() - 1 != this.animator.frameIndex) break;
						GameEngine.triggerEvent(this.endEvent);
						break;
					}
				}
				break;
			}
			case 101: {
				if (this.animator == null) break;
				this.checkTimers();
				// Waits for the last frame, then plays the queued anim in the queued mode; mode 20
				// loops it, and other modes play it once.
				if (this.animator.frameCount() - 1 != this.animator.frameIndex) break;
				this.state = 100;
				this.mode = this.queuedMode;
				if (this.mode == 20) {
					this.animator.play(this.queuedAnim, -1);
					break;
				}
				this.animator.play(this.queuedAnim, 1);
			}
		}
	}

	/**
	 * States 2 and -1 draw nothing. For animated states, the entry's x, y are copied into the
	 * animator before drawing, and state 3 ignores the hidden bit.
	 */
	public final void render() {
		switch (this.state) {
			case 1: {
				GameEngine.drawEffect(this.effectId, this.frame);
				break;
			}
			case 4: {
				// Before 1000 the text shows only while bit 0x100 of lifeTicks is set, for example
				// from 256 to 511.
				if (this.lifeTicks > 1000 || (this.lifeTicks & 0x100) != 0) {
					GameEngine.fonts[3].drawText(GameEngine2.painter, GameEngine2.getString(this.textId), this.fromX, this.fromY, 3, true);
				}
				break;
			}
			case 5: {
				GameEngine2.drawGradient(this.x, this.y, this.targetX, this.targetY, this.frame, this.endColor, this.orientation);
				break;
			}
			case 100: 
			case 101: {
				if ((this.flags & 4) != 0) break;
				this.animator.animSet.setPalette(this.frame);
				FrameAnimator ba = this.animator;
				ba.x = this.x;
				ba.y = this.y;
				this.animator.applyFrame();
				break;
			}
			case 3: {
				this.animator.animSet.setPalette(this.frame);
				FrameAnimator ba = this.animator;
				ba.x = this.x;
				ba.y = this.y;
				this.animator.applyFrame();
			}
		}
	}

	static {
		SpriteObject.buckets = new SpriteObject[8];
		pool = new SpriteObject[300];
		scratch = new int[8];
	}

	SpriteObject() {
		this.bucket = -1;
	}
}
