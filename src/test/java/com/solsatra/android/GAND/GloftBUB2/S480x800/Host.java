package com.solsatra.android.GAND.GloftBUB2.S480x800;

import a.a.b.Screen;
import java.io.ByteArrayOutputStream;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (480x800, records in memory),
 * waits for its first frame, then holds the loop so a test drives the engine frame by frame.
 */
final class Host {
    static GameEngine engine;
    static Screen screen;

    static GameEngine start() throws Exception {
        if (engine == null) {
            new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "480",
                    "800", "--appclassloader", "system", GloftBUB2.class.getName()})).start();
            for (int i = 0; i < 400 && (Actor.spriteSheet == null || GameEngine2.painter == null); i++) {
                Thread.sleep(50);
            }
            engine = GloftBUB2.engine;
            GameEngine2.suspend();
            Thread.sleep(200);
            screen = new Screen(480, 800);
            GameEngine2.setGraphics(screen);
        }
        return engine;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameEngine2.frameDelta = 40;
            engine.update();
        }
    }

    static void press(int key) {
        GameEngine2.keyStates[key] = 1;
        frames(1);
        GameEngine2.keyStates[key] = 0;
    }

    /** Plays stage n with the given held bubble. */
    static void play(int n, int held) {
        GameEngine.startLevel(n);
        GameEngine.heldKind = held;
    }

    /** Fires the held bubble at the aim (256 steps a turn, 192 straight up) and flies it until it lands. */
    static Actor shoot(int aim) {
        GameEngine.aim = aim << 8;
        press(5);
        Actor shot = null;
        for (int i = 0; i < Actor.activeCount; i++) {
            if (Actor.active[i].owner == -1) {
                shot = Actor.active[i];
            }
        }
        for (int i = 0; i < 100 && shot.owner == -1; i++) {
            frames(1);
        }
        return shot;
    }

    /** Wins stage 0 with a pair of the held colour and the shot that joins it. */
    static void winAPair() throws Exception {
        GameEngine.stages[0] = stage("2 2 . . . . . . . . .");
        play(0, 2);
        shoot(GameEngine2.angleOf(100 - 240, 111 - 720));
        frames(40);
    }

    /** A stage record as the packs hold it: one anchored group at the usual origin; rows of cells, kind or kind/flags, '.' empty. */
    static byte[] stage(String... rows) throws Exception {
        ByteArrayOutputStream members = new ByteArrayOutputStream();
        int count = 0;
        for (int r = 0; r < rows.length; r++) {
            String[] cells = rows[r].split(" ");
            for (int c = 0; c < cells.length; c++) {
                if (!cells[c].equals(".")) {
                    String[] cell = (cells[c] + "/0").split("/");
                    int flags = Integer.parseInt(cell[1]);
                    members.write(new byte[]{(byte) (c + (r + r % 2) / 2), (byte) -r, (byte) Integer.parseInt(cell[0]),
                            (byte) flags, (byte) (flags >> 8), 0, 0});
                    count++;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{1, 94, 0, 98, 0, 0, 0, 0, 1, 0, 0, 0, 0, (byte) count, 0, 0, 0});
        members.writeTo(bytes);
        return bytes.toByteArray();
    }

    static Actor at(int row, int col) {
        return GameEngine.findActor(0, col + (row + row % 2) / 2, -row);
    }
}
