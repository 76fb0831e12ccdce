/*
 * Steps one animation of an AnimationSet through its frames and draws the current frame at x, y.
 * play selects an animation and a loop count, tick adds elapsed time and advances frameIndex once
 * the current frame's scaled duration has passed, and applyFrame draws that frame through the
 * engine painter. animIndex -1 marks an idle animator: nothing is drawn, frameCount and seekFrame
 * return -1, tick does nothing, and isDone reports true.
 */
package com.solsatra.android.GAND.GloftBUB2.S480x800;

final class FrameAnimator implements Runnable {
	int x;
	int y;
	private boolean finished;
	private int accum;
	AnimationSet animSet;
	int animIndex;
	int frameIndex;
	private int loopsLeft;
	private int savedCmd;
	private static int defaultDelay;
	private static final int frameFlag = 1;

	FrameAnimator() {
		this.reset();
	}

	FrameAnimator(AnimationSet animationSet, int x, int y) {
		this.reset();
		this.x = x;
		this.y = y;
		this.setAnimSet(animationSet);
	}

	static void pauseHook() {
	}

	static void resumeHook() {
	}

	@Override
	public final void run() {
	}

	final void applyFrame() {
		if (this.animIndex >= 0) {
			if (this.savedCmd != -1) {
				GameEngine2.setStateFlag(11);
				GameEngine2.filterParams[11][1] = this.savedCmd;
			}
			this.animSet.drawAnimFrame(GameEngine2.painter, this.animIndex, this.frameIndex, this.x, this.y, 0);
			GameEngine2.stateFlags &= ~0xde0;
		}
	}

	/**
	 * An animation with a negative loopsLeft loops forever and never reports done.
	 */
	final boolean isDone() {
		if (this.animIndex < 0) {
			return true;
		}
		if (this.loopsLeft < 0) {
			return false;
		}
		return this.finished;
	}

	final int frameCount() {
		if (this.animIndex >= 0) {
			return this.animSet.frameCount(this.animIndex);
		}
		return -1;
	}

	final void advanceTick() {
		this.tick(GameEngine2.frameDelta);
	}

	/**
	 * Wraps positions at or above total, e.g. 12 with 5 frames gives 2 and 5 gives 0.
	 */
	final int seekFrame(int frame) {
		if (this.animIndex < 0) {
			return -1;
		}
		int total = this.frameCount();
		while (frame >= total) {
			frame -= total;
		}
		this.frameIndex = frame;
		this.accum = 0;
		return frame;
	}

	final void setAnimSet(AnimationSet p) {
		this.animSet = p;
		// play(-1, -1) always takes effect here, either because the animator is finished or
		// because the index changes, so a new set leaves the animator idle until play picks an
		// animation.
		this.play(-1, -1);
	}

	/**
	 * Restarts only when finished or when the anim changes. repeats 1 gives loopsLeft 0 (play once);
	 * repeats -1 loops forever.
	 */
	final void play(int anim, int repeats) {
		if (this.finished || anim != this.animIndex) {
			this.animIndex = anim;
			this.seekFrame(0);
			this.loopsLeft = repeats - 1;
			this.finished = false;
		}
	}

	/**
	 * Advances at most one frame per call and keeps the leftover time in accum. Example: a frame
	 * duration of 2 gives d = 40 * 2 = 80, so an accum of 100 moves one frame and keeps 20.
	 */
	final void tick(int dt) {
		if (!this.finished && this.animIndex >= 0) {
			this.accum += dt;
			int d = this.animIndex >= 0 ? FrameAnimator.defaultDelay * this.animSet.frameDuration(this.animIndex, this.frameIndex) : 0;
			if (this.accum >= d) {
				this.accum -= d;
				// On the last frame it finishes if no loops remain; otherwise it wraps to frame 0
				// and counts down only a non-negative loop count.
				if (this.frameIndex < this.animSet.frameCount(this.animIndex) - 1) {
					++this.frameIndex;
				} else if (this.loopsLeft == 0) {
					this.finished = true;
				} else {
					if (this.loopsLeft > 0) {
						--this.loopsLeft;
					}
					this.frameIndex = 0;
				}
			}
		}
	}

	/**
	 * finished true means the next play call always restarts, whatever index it is given.
	 */
	final void reset() {
		this.x = 0;
		this.y = 0;
		this.animIndex = -1;
		this.frameIndex = 0;
		this.animSet = null;
		this.accum = 0;
		this.loopsLeft = 1;
		this.finished = true;
		this.savedCmd = -1;
	}

	static {
		// Multiplier applied to every frame duration that the animation set returns.
		FrameAnimator.defaultDelay = 40;
	}
}
