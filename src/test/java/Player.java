import java.io.File;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test run in MicroEmulator's headless mode, in this process, and
 * presses keys on its canvas the way a player does.
 */
final class Player {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    private static boolean started;

    interface Condition {
        boolean holds();
    }

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        final String jad = new File("target/classes/GameMidlet.jad").getAbsolutePath();
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", jad, "GameMidlet"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.running;
            }
        }, 60000);
    }

    /** Goes to the title screen unless it is showing, and waits for the main menu. */
    static void toMainMenu() {
        if (GameScreen.pendingScreen != 4) {
            GameScreen.setScreen(4);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.pendingScreen == 4 && GameScreen.introState == 8
                        && GameCanvas.menus[GameCanvas.activeMenu] != null
                        && GameCanvas.menus[GameCanvas.activeMenu].lastIndex >= 0;
            }
        }, 60000);
    }

    /** Waits until the condition holds; fails after the timeout. */
    static void waitFor(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(10);
        }
    }

    static void frames(int n) {
        final int end = GameCanvas.tickCount + n;
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.tickCount >= end;
            }
        }, 30000 + 200L * n);
    }

    /** Presses and releases a key, one frame each. */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
