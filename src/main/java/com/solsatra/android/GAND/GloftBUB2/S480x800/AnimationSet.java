package com.solsatra.android.GAND.GloftBUB2.S480x800;

import java.util.Arrays;

/**
 * A sprite set from the gfx pack. Row 0 holds the counts of modules, frames, anims and palettes;
 * then each module is [w, h, palette indices...], each palette a row of colours (index 0 clear),
 * each frame [module, ox, oy, flags]... around its anchor, and each anim [frame, duration]...
 * A set without modules is a font: it draws text with the host's font in its palette's colour.
 */
final class AnimationSet {
    /** Width of the text last prepared. */
    static int textWidth;
    private static final int[] bufferA = new int[64 * 64];
    private static final int[] bufferB = new int[64 * 64];
    private final int[][] modules;
    private final int[][] palettes;
    private final int[][] frames;
    private final int[][] anims;
    private final a.a.b.r[][] images;
    private int palette;

    AnimationSet(int[][] data) {
        int m = 1 + data[0][0];
        int p = m + data[0][3];
        int f = p + data[0][1];
        modules = Arrays.copyOfRange(data, 1, m);
        palettes = Arrays.copyOfRange(data, m, p);
        frames = Arrays.copyOfRange(data, p, f);
        anims = Arrays.copyOfRange(data, f, f + data[0][2]);
        images = new a.a.b.r[palettes.length][modules.length];
    }

    final void setPalette(int p) {
        palette = p >= 0 && p < palettes.length ? p : 0;
    }

    final int frameCount(int anim) {
        return anims[anim].length >> 1;
    }

    final int frameDuration(int anim, int frame) {
        return anims[anim][(frame << 1) + 1];
    }

    final void drawAnimFrame(a.a.b.q g, int anim, int frame, int x, int y, int flags) {
        drawFrame(g, anims[anim][frame << 1], x, y, flags, 0, 0);
    }

    final void drawFrame(a.a.b.q g, int frame, int x, int y, int flags, int dx, int dy) {
        int[] f = frames[frame];
        for (int i = 0; i < f.length; i += 4) {
            drawModule(g, f[i], x + f[i + 1] + dx, y + f[i + 2] + dy, f[i + 3] ^ flags);
        }
    }

    /**
     * The module's pixels go through GameEngine2.drawImage with the filter flag on, which hands
     * back the transformed pixels unless its scale or opacity filter drew them already.
     */
    private void drawModule(a.a.b.q g, int m, int x, int y, int mode) {
        int w = modules[m][0];
        int h = modules[m][1];
        if (images[palette][m] == null) {
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = palettes[palette][modules[m][i + 2]];
            }
            images[palette][m] = GameEngine2.createSprite(argb, w, h, true);
        }
        boolean own = !GameEngine2.hasFilter();
        if (own) {
            GameEngine2.setStateFlag(11);
        }
        int[] px = GameEngine2.drawImage(g, images[palette][m], x, y, w, h, mode, true, false);
        if (px != null) {
            GameEngine2.drawPixels(g, px, GameEngine2.imageWidth, x, y, GameEngine2.imageWidth, GameEngine2.imageHeight, true);
        }
        if (own) {
            GameEngine2.clearStateFlag(11);
        }
    }

    final void prepareText(String text, int[] unused) {
        textWidth = a.a.b.q.stringWidth(text == null ? "" : text);
    }

    /**
     * Anchor bit 1 centres the text across x, bit 2 centres it on y; the flag adds a shadow.
     */
    final void drawText(a.a.b.q g, String text, int x, int y, int anchor, boolean shadow) {
        if (text == null) {
            return;
        }
        prepareText(text, null);
        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        }
        if ((anchor & 2) != 0) {
            y -= a.a.b.q.fontHeight() >> 1;
        }
        if (shadow) {
            g.setColor(0xFF000000);
            g.drawString(text, x + 2, y + 2, 20);
        }
        g.setColor(palettes[palette][0]);
        g.drawString(text, x, y, 20);
    }

    /**
     * Of the two scratch buffers, the one that is not in use.
     */
    static int[] getTempBuffer(int[] inUse) {
        return inUse == bufferA ? bufferB : bufferA;
    }

    /**
     * Mode bit 1 mirrors across, bit 2 mirrors down, bit 4 turns a quarter clockwise. w and h are
     * the size of the result: applyFilter swaps them before it calls here when the image turns.
     * The result goes into the other scratch buffer.
     */
    static int[] transform(int[] px, int w, int h, int mode) {
        if ((mode & 7) == 0) {
            return px;
        }
        int[] out = getTempBuffer(px);
        boolean turn = (mode & 4) != 0;
        int sw = turn ? h : w;
        int sh = turn ? w : h;
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int sx = turn ? oy : ox;
                int sy = turn ? sh - 1 - ox : oy;
                if ((mode & 1) != 0) {
                    sx = sw - 1 - sx;
                }
                if ((mode & 2) != 0) {
                    sy = sh - 1 - sy;
                }
                out[oy * w + ox] = px[sy * sw + sx];
            }
        }
        return out;
    }
}
