/*
 * Tests the field status menu: opening it from the world with the left soft key, the hero pages,
 * the Use and Equip modes, using items and spells, the Return spell, and saving and continuing.
 * Other tests call GameCore's equip and save routines directly. Each test starts a new game with
 * hero A active. The static helpers menu, hold, warp and count are also used by ShopTest.
 * openStatus must run before entries are chosen, and heroBSpells expects the Use menu to be open
 * already.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/** Jobs 13-16: the status menu opened from the world, equipment, items and spells in the field, save. */
public class StatusMenuTest {

    /**
     * Item ids as GameCore stores them in inventory, equipment slots and shop lists.
     */
    static final int POTION = 1, ETHER = 2, IRON_SWORD = 11, IRON_ARMOUR = 12, VITAL_RING = 20, FIRE_RING = 22,
            OAK_STAFF = 43;

    @Before
    public void newGame() {
        Player.newGame();
        GameCore.activeHero = 0;                         // a new game keeps the last hero chosen
    }

    /**
     * The tests read slot 0 as the top-level entries and slot 2 as the item or gear list.
     */
    static OptionList menu(int n) {
        return GameCanvas.menus[n];
    }

    static void openStatus() {
        // SOFT_LEFT in the world opens the status menu. The helper waits up to 30 s for
        // pendingScreen 5, loadingMode 0 and Save in menu 0, then lets two frames pass.
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(() -> GameScreen.pendingScreen == 5 && GameWorld.loadingMode == 0
                && Player.indexOf(menu(0), "Save") >= 0, 30000);
        Player.frames(2);
    }

    /** Moves the cursor of the active menu onto the entry, without choosing it. */
    static void highlight(String label) {
        int index = Player.indexOf(menu(GameCanvas.activeMenu), label);
        // A missing entry fails the test with the label as the message.
        assertTrue(label, index >= 0);
        // Each press moves the cursor one entry toward the index and is checked again, so it works
        // from either side.
        while (menu(GameCanvas.activeMenu).selectedIndex != index) {
            Player.press(menu(GameCanvas.activeMenu).selectedIndex < index ? Player.DOWN : Player.UP);
        }
        Player.frames(2);
    }

    static void hold(int key, Player.Condition until) {
        // The key stays pressed, so the player keeps walking until the condition holds or 10 s
        // pass, and is then released.
        GameCanvas.instance.keyPressed(key);
        Player.waitFor(until, 10000);
        GameCanvas.instance.keyReleased(key);
        Player.frames(2);
    }

    /** Walks from the start tile onto the warp stone of map 136 and takes a warp. */
    static void warp(String destination, int mapId) {
        // + binds tighter than >>, so this is the tile column of the point 12 pixels right of
        // playerX; at playerX 52, (52 + 12) >> 4 = 4 stops the walk. Walking down then continues
        // until worldState is 3 and the destination menu can be chosen.
        hold(Player.LEFT, () -> GameWorld.playerX + 12 >> 4 <= 4);      // the feet on the stone's column
        hold(Player.DOWN, () -> GameWorld.worldState == 3);
        Player.choose(destination);
        Player.waitForMap(mapId);
    }

    /** In the Use menu (mode 1): the spell list of hero B. */
    static void heroBSpells() {
        highlight("Spells");
        // SOFT_LEFT switches from hero A to hero B; it is skipped when B is already active, since
        // a press would switch back to A.
        if (GameCore.activeHero == 0) {
            Player.press(Player.SOFT_LEFT);
        }
        Player.press(Player.FIRE);
        Player.frames(2);
    }

    static int count(int item) {
        int i = GameCore.findInventorySlot(item);
        // Items without an inventory slot count as 0.
        return i < 0 ? 0 : GameCore.inventoryCounts[i];
    }

    static int messageField(String name) throws Exception {
        // Reflection reads a static int field of GameCore that the test cannot reach directly;
        // getInt takes null because the field is static.
        java.lang.reflect.Field f = GameCore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void statusMenuShowsPagesAndModesAndReturnsWhereThePlayerStood() {
        Player.press(Player.LEFT);
        // The position is taken after one step left and compared after leaving the menu.
        int x = GameWorld.playerX, y = GameWorld.playerY;
        openStatus();
        Player.choose("Status");
        Player.frames(2);
        assertTrue(GameScreen.menuOpen);
        // The page values shown mirror the stat entries in GameCore.statValues.
        assertEquals(GameCore.statValues[12], GameScreen.atkStats[0]);
        assertEquals(GameCore.statValues[7], GameScreen.hpMaxValue[1]);
        Player.press(Player.DOWN);                       // one hero's page, with the equipment names
        assertTrue(GameScreen.turnLocked);
        assertEquals("Bronze Sword", GameScreen.dialogLines[0]);
        // SOFT_LEFT switches the page to hero B, whose weapon is the Oak Staff.
        Player.press(Player.SOFT_LEFT);
        assertEquals(1, GameCore.activeHero);
        assertEquals("Oak Staff", GameScreen.dialogLines[0]);
        Player.choose("Use");
        Player.frames(2);
        assertEquals(1, GameScreen.menuMode);
        Player.press(Player.SOFT_RIGHT);                 // script 223
        Player.frames(2);
        assertEquals(0, GameScreen.menuMode);
        Player.choose("Equip");
        Player.frames(2);
        assertEquals(2, GameScreen.menuMode);
        Player.press(Player.SOFT_RIGHT);                 // script 221
        Player.frames(2);
        assertEquals(0, GameScreen.menuMode);
        assertTrue(Player.labels(menu(0)).contains("Save"));
        // SOFT_RIGHT at the top level leaves the menu for map 136 at the stored position.
        Player.press(Player.SOFT_RIGHT);
        Player.waitForMap(136);
        assertEquals(x, GameWorld.playerX);
        assertEquals(y, GameWorld.playerY);
    }

    @Test
    public void equipListsTheHerosGearPreviewsAndChangesTheStats() throws Exception {
        GameCore.addInventoryItem(IRON_SWORD);
        GameCore.addInventoryItem(VITAL_RING);
        GameCore.equipItem(1, VITAL_RING, true);        // the only ring, worn by hero B
        openStatus();
        Player.choose("Equip");
        Player.frames(2);
        String weapons = Player.labels(menu(2));
        assertTrue(weapons, weapons.contains("Bronze Sword") && weapons.contains("Iron Sword"));
        // The weapon list shows only hero A's usable gear, so hero B's Oak Staff is absent.
        assertFalse(weapons, weapons.contains("Oak Staff"));
        highlight("Accessory");
        // The ring is worn by hero B, so it appears in the accessory list only after SOFT_LEFT
        // switches to B.
        assertEquals(-1, Player.indexOf(menu(2), "Vital Ring"));
        Player.press(Player.SOFT_LEFT);
        assertTrue(Player.indexOf(menu(2), "Vital Ring") >= 0);
        Player.press(Player.SOFT_LEFT);
        highlight("Weapon");
        Player.press(Player.FIRE);
        highlight("Bronze Sword");
        highlight("Iron Sword");
        // The preview message holds the new and the current attack: Iron Sword 12 minus Bronze
        // Sword 5 gives 7.
        assertEquals(12 - 5, messageField("messageArg2") - messageField("messageBase1"));
        Player.press(Player.FIRE);
        assertEquals(IRON_SWORD, GameCore.statValues[16]);
        assertEquals(12, GameCore.statValues[12]);
        assertTrue(GameCore.messageIsSelf);
        Player.press(Player.FIRE);                       // the worn item again: off
        assertEquals(-1, GameCore.statValues[16]);
        assertEquals(0, GameCore.statValues[12]);
    }

    @Test
    public void itemsAndSpellsWorkOutsideBattle() {
        // Low HP (10) and MP (1) make the effects visible: a Potion adds 50 to give 60, and 3
        // Potions become 2.
        GameCore.statValues[4] = 10;
        GameCore.statValues[9] = 1;
        openStatus();
        Player.choose("Use");
        Player.choose("Items");
        Player.choose("Potion");
        Player.choose("Hero A");
        assertEquals(60, GameCore.statValues[4]);
        assertEquals(2, count(POTION));
        Player.choose("Ether");                          // the last one
        Player.press(Player.SOFT_RIGHT);                 // a change of mind keeps it
        Player.choose("Items");
        Player.choose("Ether");
        Player.choose("Hero B");
        // An Ether adds 30 MP (1 + 30 = 31); it was the last one, so its entry leaves the list.
        assertEquals(31, GameCore.statValues[9]);
        assertEquals(0, count(ETHER));
        assertEquals(-1, Player.indexOf(menu(2), "Ether"));
        Player.press(Player.SOFT_RIGHT);
        heroBSpells();
        Player.choose("Heal");
        Player.choose("Hero A");
        // Heal fills HP to the maximum held at statValues[6] and costs 5 MP.
        assertEquals(GameCore.statValues[6], GameCore.statValues[4]);
        assertEquals(31 - 5, GameCore.statValues[9]);
    }

    @Test
    public void returnSpellWarpsToTownAndBack() {
        warp("Cave", 47);
        // The tile where the warp to map 47 landed, which the second Return must restore.
        int x = GameWorld.playerX >> 4, y = GameWorld.playerY >> 4;
        openStatus();
        Player.choose("Use");
        heroBSpells();
        int mp = GameCore.statValues[9];
        Player.choose("Return");
        Player.waitForMap(1);
        // Return costs 6 MP; the ints widen to doubles so the assert can allow a delta of 1.0.
        assertEquals(mp - 6, GameCore.statValues[9], 1.0);             // one tick of regeneration at most
        openStatus();
        Player.choose("Use");
        heroBSpells();
        Player.choose("Return");
        Player.waitForMap(47);
        assertEquals(x, GameWorld.playerX >> 4);
        assertEquals(y, GameWorld.playerY >> 4);
    }

    @Test
    public void saveShowsTheNewSummaryAndContinueRestoresIt() {
        // Marked values that must show in the save summary and come back after Continue.
        GameCore.statValues[1] = 7;
        GameCore.goldAmount[0] = 777;
        openStatus();
        Player.choose("Status");
        Player.choose("Save");
        Player.frames(2);
        assertTrue(GameScreen.hasStats && GameScreen.itemMenuOpen);
        assertFalse(GameScreen.menuOpen);                // the hero pages would hide the summary
        assertEquals(7, GameScreen.statsValues[1]);
        assertEquals(GameWorld.mapArea, GameScreen.saveArea);
        // The summary's year comes from the current calendar.
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), GameScreen.dateYear);
        Player.toMainMenu();
        Player.choose("Continue");
        Player.waitForMap(136);
        assertEquals(7, GameCore.statValues[1]);
        assertEquals(777, GameCore.goldAmount[0]);
    }

    @Test
    public void equipChecksOwnerAndSlotAndUndoesBonuses() {
        GameCore.equipItem(0, OAK_STAFF, true);         // hero B's staff: refused
        // The refusal leaves hero A's Bronze Sword and its attack of 5 in place.
        assertEquals(75, GameCore.statValues[16]);
        assertEquals(5, GameCore.statValues[12]);
        GameCore.addInventoryItem(IRON_ARMOUR);
        GameCore.equipItem(0, IRON_ARMOUR, true);       // replaces the leather armour (def 3)
        assertEquals(IRON_ARMOUR, GameCore.statValues[18]);
        // Defence goes from the leather armour's 3 to 10.
        assertEquals(10, GameCore.statValues[14]);
        GameCore.equipItem(0, VITAL_RING, true);        // max HP +10 %
        // The Vital Ring raises max HP from 70 to 77.
        assertEquals(77, GameCore.statValues[6]);
        // HP is set to the raised maximum, so removing the ring must lower it back to 70.
        GameCore.statValues[4] = 77;
        GameCore.equipItem(0, FIRE_RING, true);         // same slot: the ring comes off, fire damage -20 (fire is element 1)
        assertEquals(FIRE_RING, GameCore.statValues[20]);
        assertEquals(70, GameCore.statValues[6]);
        assertEquals(70, GameCore.statValues[4]);
        // The Fire Ring lowers the value at [24] from 100 to 80 and adds 1 defence; unequipSlot(0,
        // 20) undoes both.
        assertEquals(100 - 20, GameCore.statValues[24]);
        assertEquals(10 + 1, GameCore.statValues[14]);
        GameCore.unequipSlot(0, 20);
        assertEquals(100, GameCore.statValues[24]);
        assertEquals(10, GameCore.statValues[14]);
    }

    @Test
    public void saveRecordRoundTrip() {
        GameCore.statValues[2] = 1234;
        GameCore.statValues[20] = FIRE_RING;
        GameCore.addInventoryItem(IRON_SWORD);
        GameCore.heroSpells[7] = 45;
        GameCore.gameCounters[100] = 99;
        GameCore.flagBits[3] = 5;
        GameWorld.returnMapId = 47;
        GameWorld.playerY = 7 << 4;
        // The snapshots are taken before saving, so newGame cannot alter what is compared.
        int[] stats = GameCore.statValues.clone(), items = GameCore.inventoryIds.clone();
        int[] spells = GameCore.heroSpells.clone(), vars = GameCore.gameCounters.clone();
        byte[] counts = GameCore.inventoryCounts.clone(), flags = GameCore.flagBits.clone();
        GameCore.saveGame();
        GameCore.newGame();
        // Clearing returnMapId means only loadGame can bring back 47.
        GameWorld.returnMapId = -1;
        GameCore.loadGame(false);
        assertTrue(java.util.Arrays.equals(stats, GameCore.statValues));
        assertTrue(java.util.Arrays.equals(items, GameCore.inventoryIds));
        assertTrue(java.util.Arrays.equals(counts, GameCore.inventoryCounts));
        assertTrue(java.util.Arrays.equals(spells, GameCore.heroSpells));
        assertTrue(java.util.Arrays.equals(vars, GameCore.gameCounters));
        assertTrue(java.util.Arrays.equals(flags, GameCore.flagBits));
        assertEquals(47, GameWorld.returnMapId);
        // The pending map is 136, and the tile row 7 comes from playerY 7 << 4 = 112 pixels.
        assertEquals(136, GameCore.pendingMapId);
        assertEquals(7, GameCore.playerTileY);
    }
}
