import java.io.File;
import java.lang.reflect.Field;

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

    /** Starts the title screen again and waits for its main menu. */
    static void toMainMenu() {
        GameScreen.setScreen(4);
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.nextScreen == 0;
            }
        }, 10000);
        frames(1);
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.pendingScreen == 4 && GameScreen.introState == 8
                        && GameCanvas.menus[GameCanvas.activeMenu] != null
                        && GameCanvas.menus[GameCanvas.activeMenu].lastIndex >= 0;
            }
        }, 60000);
        frames(2);
    }

    /** Starts a new game from the main menu and waits for its first map. */
    static void newGame() {
        start();
        toMainMenu();
        choose("New game");
        waitForMap(136);
    }

    /** Moves the cursor of the active menu to the entry whose label holds the text, and fires. */
    static void choose(String label) {
        OptionList menu = GameCanvas.menus[GameCanvas.activeMenu];
        int index = indexOf(menu, label);
        if (index < 0) {
            throw new AssertionError("no entry " + label + " in " + labels(menu));
        }
        for (int i = 0; menu.selectedIndex != index; i++) {
            if (i > 2 * menu.lastIndex + 2) {
                throw new AssertionError("cursor stays at " + menu.selectedIndex + " in " + labels(menu));
            }
            if (menu.columns > 1) {
                press(menu.selectedIndex < index ? RIGHT : LEFT);
            } else {
                press(menu.selectedIndex < index ? DOWN : UP);
            }
        }
        press(FIRE);
    }

    static int indexOf(OptionList menu, String label) {
        for (int i = 0; i <= menu.lastIndex; i++) {
            if (menu.labels[i].indexOf(label) >= 0) {
                return i;
            }
        }
        return -1;
    }

    static String labels(OptionList menu) {
        String labels = "";
        for (int i = 0; i <= menu.lastIndex; i++) {
            labels += menu.labels[i] + "|";
        }
        return labels;
    }

    /** Waits until the world screen shows the given map, loaded. */
    static void waitForMap(final int mapId) {
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.pendingScreen == 2 && GameWorld.currentMapId == mapId
                        && GameWorld.loadingMode == 0 && GameWorld.mapReady;
            }
        }, 30000);
        frames(2);
    }

    /** Leaves by a map exit to the tile given, as GameWorld does when its exit transition ends. */
    static void toMap(int id, int tileX, int tileY) {
        GameCore.mapTargetX = -1;
        GameCore.playerTileX = tileX;
        GameCore.playerTileY = tileY;
        GameCore.pendingMapId = id;
        waitForMap(id);
    }

    /** A private static field of GameWorld. */
    static Object world(String name) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Goes to map 2 and then arrives, by the map's exit path, on the home tile of its first
     * enemy, which meets the player at once; waits for the battle's wipe. Returns the enemy's slot.
     */
    static int encounter() throws Exception {
        toMap(2, 12, 1);
        int[] sprites = (int[]) world("enemySprite");
        int e = 0;
        while (sprites[e] == -1) {
            e++;
        }
        GameCore.mapTargetX = -1;
        GameCore.playerTileX = ((int[]) world("enemyHomeX"))[e];
        GameCore.playerTileY = ((int[]) world("enemyHomeY"))[e];
        GameCore.pendingMapId = 2;
        waitFor(new Condition() {
            public boolean holds() {
                return GameWorld.worldState == 1 || GameWorld.worldState == 2;
            }
        }, 20000);
        if (GameWorld.worldState == 2) {
            press(FIRE);   // a pickup's dialog came first
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameWorld.worldState == 1;
            }
        }, 20000);
        frames(1);
        return (Integer) world("battleEnemy");
    }

    /** Waits until the battle screen has started and its map is loaded. */
    static void waitForBattle() {
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.pendingScreen == 1;
            }
        }, 20000);
        frames(1);   // initBattle runs in the tick that shows the screen
        waitFor(new Condition() {
            public boolean holds() {
                return GameWorld.loadingMode == 0 && GameWorld.currentMapId == GameWorld.battleMapId
                        && GameScreen.battleState >= 0;
            }
        }, 20000);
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
