import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6-12: maps, exits and doors, walking, talk, encounters, pickups, warps and the area map. */
public class WorldTest {

    /** Field (map 2) seeds: 3 has enemies beside the way down; 4 has one enemy far off and herbs at (10,10), (4,4). */
    static final short CROWDED = 3, QUIET = 4;

    @Before
    public void newGame() {
        Player.newGame();
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, Player.Condition until) {
        GameCanvas.instance.keyPressed(key);
        try {
            Player.waitFor(until, 20000);
        } finally {
            GameCanvas.instance.keyReleased(key);
            Player.frames(3);
        }
    }

    static void leave(int key, int mapId) {
        hold(key, () -> GameWorld.worldState == 4);
        Player.waitForMap(mapId);
    }

    /** From map 136 by the right exit into the town, then by its bottom exit into the field. */
    static void toField(short seed) {
        GameCore.mapSeeds[2] = seed;
        leave(Player.RIGHT, 1);
        hold(Player.RIGHT, () -> GameWorld.playerX >= 178);
        leave(Player.DOWN, 2);
    }

    /** Loads a map as a scripted door does (op 151/152): at tile (9,8), or at exit cell exit when it is not -1. */
    static void goTo(int mapId, int exit) {
        GameCore.playerTileX = 9;
        GameCore.playerTileY = 8;
        GameCore.mapTargetX = exit;
        GameCore.pendingMapId = mapId;
        Player.waitForMap(mapId);
    }

    /** The flag bit that marks the pickup in a slot of a map as collected. */
    static int pickupBit(int mapId, int slot) {
        int bit = (mapId << 4) + slot;
        return GameCore.flagBits[bit >> 3] >> (bit & 7) & 1;
    }

    static int tile(int x, int y) {
        return GameWorld.collisionMap[y * GameWorld.mapTileWidth + x];
    }

    static int count(int item) {
        int slot = GameCore.findInventorySlot(item);
        return slot < 0 ? 0 : GameCore.inventoryCounts[slot];
    }

    static int pixels(int rgb) {
        return pixels(rgb, 0, GameCanvas.screenHeight);
    }

    /** Pixels of one colour in rows top..bottom-1 of a picture of the world screen. */
    static int pixels(int rgb, int top, int bottom) {
        int w = GameCanvas.screenWidth, h = bottom - top;
        Image image = Image.createImage(w, GameCanvas.screenHeight);
        GameWorld.paint(image.getGraphics());
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, top, w, h);
        int n = 0;
        for (int p : argb) {
            if ((p & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void rightEdgeOfHomeLeadsToTheTownAtTheHeaderTile() {
        assertEquals(7, GameWorld.currentTrack);           // musicType 0
        leave(Player.RIGHT, 1);
        assertEquals(1, GameWorld.playerX >> 4);
        assertEquals(9, GameWorld.playerY >> 4);
    }

    @Test
    public void innDoorLeadsInAndBackOut() {
        leave(Player.RIGHT, 1);
        hold(Player.UP, () -> GameWorld.playerY <= 100);
        hold(Player.RIGHT, () -> GameWorld.playerX >= 58);
        hold(Player.UP, () -> GameCore.pendingMapId != -1);
        Player.waitForMap(22);
        assertEquals(9, GameWorld.playerX >> 4);
        assertEquals(8, GameWorld.playerY >> 4);
        assertEquals(6, GameWorld.currentTrack);           // musicType 2
        hold(Player.DOWN, () -> GameCore.pendingMapId != -1);
        Player.waitForMap(1);
        assertEquals(4, GameWorld.playerX >> 4);
        assertEquals(5, GameWorld.playerY >> 4);
        assertEquals(7, GameWorld.currentTrack);
    }

    @Test
    public void walkingMovesSixPixelsATickUntilAWallAndRegenerates() {
        assertEquals(144 + 12 - GameCanvas.halfWidth, GameWorld.cameraX);   // centred on the feet
        int[] seen = new int[1];
        hold(Player.LEFT, () -> {
            int x = GameWorld.playerX;
            assertEquals(0, (144 - x) % 6);
            boolean still = x == seen[0];
            seen[0] = x;
            Player.frames(2);
            return still && GameWorld.playerX == x;
        });
        assertEquals(12, GameWorld.playerX);               // the trees of column 0 stop the feet at x 16
        assertEquals(0, GameWorld.cameraX);
        GameCore.statValues[4] = 1;
        GameCore.statValues[9] = GameCore.statValues[11];
        Player.frames(12);
        assertTrue(GameCore.statValues[4] > 1);
        assertEquals(GameCore.statValues[11], GameCore.statValues[9]);
        assertEquals(0, pixels(0x00ff00));                 // no HUD on map 136
        leave(Player.RIGHT, 1);
        assertTrue(pixels(0x00ff00) > 0);                  // HP bars
        assertTrue(pixels(0x8080c8) > 0);                  // MP bars
    }

    @Test
    public void talkingToMotherShowsAPagedDialogWithHerPortrait() {
        assertEquals(0, pixels(0xffffff));
        hold(Player.UP, () -> GameWorld.playerY <= 100);
        assertTrue(pixels(0xffffff) > 0);                  // marker 1519 over her
        Player.press(Player.FIRE);
        assertEquals(2, GameWorld.worldState);
        assertEquals(60, GameWorld.scriptPortrait);
        assertTrue(pixels(0xc08040) >= 32 * 32);           // the portrait in the box
        int pages = 0;
        while (GameWorld.worldState == 2 && pages < 10) {
            Player.press(Player.FIRE);
            pages++;
        }
        assertTrue(pages >= 2);
        Player.frames(3);
        assertEquals(0, GameWorld.worldState);
    }

    @Test
    public void touchingAnEnemyStartsABattle() {
        toField(CROWDED);
        hold(Player.DOWN, () -> GameWorld.playerY >= 100 || GameWorld.worldState == 1);
        Player.waitFor(() -> GameScreen.pendingScreen == 1, 30000);
        assertTrue(GameScreen.enemyIds.length >= 1 && GameScreen.enemyIds.length <= 2);
        for (int id : GameScreen.enemyIds) {
            assertTrue(id == 0 || id == 1 || id == 2 || id == 4);  // the field's enemy table
        }
    }

    @Test
    public void pickupAddsItsItemAndStaysCollected() {
        toField(QUIET);
        // arrival at the top exit cell the generator made (header arrival 255), facing down
        assertEquals(0, GameWorld.playerY);
        assertEquals(0, tile(GameWorld.playerX + 12 >> 4, 0));
        assertEquals(2, GameWorld.playerDirection);
        assertEquals(1, tile(10, 10));
        hold(Player.LEFT, () -> GameWorld.playerX <= 174);
        hold(Player.DOWN, () -> GameWorld.worldState == 2);
        assertEquals(1, count(5));                         // a herb
        assertEquals(0, tile(10, 10));
        assertEquals(1, pickupBit(2, 1));
        Player.press(Player.FIRE);
        leave(Player.UP, 1);
        assertEquals(12, GameWorld.playerX >> 4);          // the field's header tile for its top side
        assertEquals(16, GameWorld.playerY >> 4);
        leave(Player.DOWN, 2);
        assertEquals(0, tile(10, 10));
        assertEquals(1, tile(10, 16));
        hold(Player.LEFT, () -> GameWorld.playerX <= 174);
        hold(Player.DOWN, () -> GameWorld.playerY >= 200);
        assertEquals(1, count(5));
    }

    @Test
    public void warpStoneOffersTheUnlockedPlacesAndWarps() {
        hold(Player.DOWN, () -> GameWorld.playerY >= 176);
        hold(Player.LEFT, () -> GameWorld.worldState == 3);
        assertEquals("Town|Inn|Cave|Valley|Cancel|", Player.labels(GameCanvas.menus[5]));
        assertTrue(pixels(0xffffff, 24, 44) > 0);          // all five shown: Cancel on a second row
        pick("Cancel");
        assertEquals(0, GameWorld.worldState);
        GameCore.gameCounters[9] = 1;                      // the tower's flag; it also hides the town
        hold(Player.RIGHT, () -> GameWorld.playerX >= 90);
        hold(Player.LEFT, () -> GameWorld.worldState == 3);
        assertEquals("Inn|Cave|Valley|Tower|Cancel|", Player.labels(GameCanvas.menus[5]));
        pick("Cave");
        Player.waitForMap(47);
        assertEquals(10, GameWorld.playerX >> 4);
        assertEquals(7, GameWorld.playerY >> 4);
        assertEquals(6, GameWorld.currentTrack);           // musicType 2
    }

    /** Moves along the rows of the warp menu's grid to the entry, and fires. */
    static void pick(String label) {
        OptionList menu = GameCanvas.menus[5];
        int index = Player.indexOf(menu, label);
        for (int i = 0; menu.selectedIndex != index && i <= menu.lastIndex; i++) {
            Player.press(Player.RIGHT);
        }
        assertEquals(index, menu.selectedIndex);
        Player.press(Player.FIRE);
    }

    @Test
    public void warpsGoToTheirFixedMapsAndTiles() {
        int[][] warps = {{1, 18, 12}, {22, 15, 7}, {47, 10, 7}, {79, 9, 10}, {116, 18, 12}};
        for (int d = 0; d < warps.length; d++) {
            GameWorld.selectWarp(d);
            Player.waitForMap(warps[d][0]);
            assertEquals(warps[d][1], GameWorld.playerX >> 4);
            assertEquals(warps[d][2], GameWorld.playerY >> 4);
        }
    }

    @Test
    public void areaMapShowsTheMapsThePlayerAndTheQuestBox() {
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(() -> GameWorld.worldState == 5 && GameWorld.loadingMode == 0, 10000);
        assertEquals(16, pixels(0xff00ff));                // the player marker
        Set<Integer> box = new HashSet<Integer>();         // quest 43's box pulses round the town
        for (int i = 0; i < 8; i++) {
            box.add(pixels(0x00ffff));
            Player.frames(1);
        }
        assertTrue(box.size() > 1);
        Player.press(Player.SOFT_RIGHT);
        assertEquals(0, GameWorld.worldState);
    }

    @Test
    public void collisionFollowsTheChunkCellBits() {
        assertEquals("#..######........#", row(2));          // the house over two chunks
        assertEquals("#.......#........#", row(6));          // mother
        assertEquals("#.................", row(8));           // the open right edge
        assertEquals("#.....####.......#", row(14));         // the pond
    }

    static String row(int y) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < GameWorld.mapTileWidth; x++) {
            s.append(tile(x, y) != 0 ? '#' : '.');
        }
        return s.toString();
    }

    /** The field's cells for a seed, entered at its top exit cell; then back home. */
    static byte[] field(short seed) {
        GameCore.mapSeeds[2] = seed;
        goTo(2, 0);
        byte[] cells = Arrays.copyOf(GameWorld.collisionMap, 24 * 24);
        goTo(136, -1);
        return cells;
    }

    @Test
    public void fieldLayoutRepeatsForItsSeedAndJoinsTheExits() {
        byte[] quiet = field(QUIET);
        assertTrue(Arrays.equals(quiet, field(QUIET)));
        byte[] crowded = field(CROWDED);
        assertFalse(Arrays.equals(quiet, crowded));
        for (byte[] cells : new byte[][] {quiet, crowded, field((short) 6)}) {
            // flood the open cells from the top row: the bottom row is reached
            boolean[] seen = new boolean[24 * 24];
            int[] stack = new int[24 * 24];
            int n = 0;
            for (int x = 0; x < 24; x++) {
                if (cells[x] == 0) {
                    seen[x] = true;
                    stack[n++] = x;
                }
            }
            boolean bottom = false;
            while (n > 0) {
                int c = stack[--n];
                bottom |= c >= 23 * 24;
                int[] next = {c - 24, c + 24, c % 24 > 0 ? c - 1 : -1, c % 24 < 23 ? c + 1 : -1};
                for (int d : next) {
                    if (d >= 0 && d < 24 * 24 && !seen[d] && cells[d] == 0) {
                        seen[d] = true;
                        stack[n++] = d;
                    }
                }
            }
            assertTrue(bottom);
        }
    }

    @Test
    public void pickupBitsCountPerMapAndSlot() {
        GameCore.flagBits[(1 << 4) + 1 >> 3] |= 1 << ((1 << 4) + 1 & 7);   // map 1, slot 1
        GameCore.flagBits[(2 << 4) + 2 >> 3] |= 1 << ((2 << 4) + 2 & 7);   // map 2, slot 2
        GameCore.mapSeeds[2] = QUIET;
        goTo(2, 0);
        assertEquals(1, tile(4, 4));                         // slot 0
        assertEquals(1, tile(10, 10));                       // slot 1: only map 1's slot 1 is taken
        assertEquals(0, tile(10, 16));                       // slot 2 is gone
        assertEquals(1, tile(13, 16));                       // slot 3 keeps its place
    }
}
