/*
 * Drives the main menu by key presses through Player and checks what its entries do: a new game's
 * map, party, gold, equipment, spells and first quest; Continue with a save and with an empty
 * record store; the sound and soft-key toggles; and a Help menu whose right soft key runs a
 * script. One test runs a single script instruction directly. The emulator starts once per run, so
 * GameCore's static state carries from test to test and each test first returns to the title's
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3-5, 26 and 28: the main menu's entries, chosen by keys. */
public class MainMenuTest {

    @Before
    public void mainMenu() {
        // Only the first call starts the emulator; later calls return at once, so toMainMenu is
        // what resets each test.
        Player.start();
        Player.toMainMenu();
    }

    /**
     * Checks every step-th element from index from up to the array's end; with from 16 and step 2
     * it checks 16, 18, 20 and so on past the equipment slots too.
     */
    private static boolean holds(int[] values, int value, int from, int step) {
        for (int i = from; i < values.length; i += step) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameOpensMap136WithTheStartingParty() {
        Player.choose("New game");
        Player.waitForMap(136);
        // A shift by 4 turns the position into a tile, so any playerX from 144 to 159 gives tile
        // 9.
        assertEquals(9, GameWorld.playerX >> 4);
        assertEquals(8, GameWorld.playerY >> 4);
        assertEquals(500, GameCore.goldAmount[0]);
        // equipment slots 16..21: even = hero 0, odd = hero 1
        assertTrue(holds(GameCore.statValues, 75, 16, 2) && holds(GameCore.statValues, 80, 16, 2));
        assertTrue(holds(GameCore.statValues, 43, 17, 2) && holds(GameCore.statValues, 98, 17, 2));
        // spells, interleaved by hero
        assertTrue(holds(GameCore.heroSpells, 4, 0, 2));
        assertTrue(holds(GameCore.heroSpells, 25, 1, 2) && holds(GameCore.heroSpells, 45, 1, 2)
                && holds(GameCore.heroSpells, 68, 1, 2));
        assertTrue(holds(GameCore.questSlotIds, 43, 0, 1));
    }

    @Test
    public void continueRestoresTheSavedGame() {
        Player.choose("New game");
        Player.waitForMap(136);
        // Changed after the map has loaded and before saveGame, then gold is set to 1, so 1234
        // after Continue can only come from the saved record.
        GameCore.goldAmount[0] = 1234;
        GameWorld.playerX = 5 << 4;
        GameCore.saveGame();
        GameCore.goldAmount[0] = 1;
        Player.toMainMenu();
        Player.choose("Continue");
        Player.waitForMap(136);
        assertEquals(1234, GameCore.goldAmount[0]);
        assertEquals(5, GameWorld.playerX >> 4);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        // as on a first start: the store is there, with no record
        RecordStore store = RecordStore.openRecordStore("BBB_EC", true);
        // Each record is deleted but the store is kept, so the menu sees an existing store with
        // nothing in it.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
        }
        store.closeRecordStore();
        Player.toMainMenu();
        // With no record the menu has no Continue entry at all.
        assertEquals(-1, Player.indexOf(GameCanvas.menus[0], "Continue"));
        // With no save data the load falls back to a new game's values: map 136 and 500 gold.
        GameCore.loadGame(false);
        assertFalse(GameCore.hasSaveData);
        assertEquals(136, GameCore.pendingMapId);
        assertEquals(500, GameCore.goldAmount[0]);
    }

    @Test
    public void soundChoiceAndSavedGameKeepEachOther() {
        // A save record exists first, so the test shows that writing the sound choice does not
        // lose it and that a later saveGame does not undo the choice.
        GameCore.saveGame();
        Player.toMainMenu();
        Player.choose("Sound: on");
        assertFalse(SoundPlayer.soundEnabled);
        assertTrue(Player.labels(GameCanvas.menus[0]).contains("Sound: off"));
        // The in-memory flag is forced back on; only the stored setting can turn it off again.
        SoundPlayer.soundEnabled = true;
        GameCore.loadSoundSetting();
        assertFalse(SoundPlayer.soundEnabled);
        GameCore.loadGame(true);
        assertTrue(GameCore.hasSaveData);
        GameCore.saveGame();
        SoundPlayer.soundEnabled = true;
        GameCore.loadSoundSetting();
        assertFalse(SoundPlayer.soundEnabled);
    }

    @Test
    public void softKeySwapChangesSides() {
        // The label names the current state, so choosing "normal" swaps the sides and the label
        // then reads "swapped".
        Player.choose("Soft keys: normal");
        assertTrue(InputCanvas.swapSides);
        Player.choose("Soft keys: swapped");
        assertFalse(InputCanvas.swapSides);
    }

    @Test
    public void scriptSetSoftKeyRunsItsScript() {
        Player.choose("Help");
        assertEquals(1, GameCanvas.activeMenu);
        // The frames give the script time to run: it hides menu 1 and makes menu 0 active.
        Player.press(Player.SOFT_RIGHT);
        Player.frames(4);
        assertEquals(0, GameCanvas.activeMenu);
        assertTrue(GameCanvas.menus[1].hidden);
    }

    @Test
    public void registerMultiplyTakesTheSecondSourceRegister() {
        Animation script = new Animation(57);
        script.registers[1] = 6;
        script.registers[2] = 7;
        // Instruction 6 multiplies registers 1 and 2 into register 3: 6 times 7 gives 42.
        GameScreen.runInstruction(script, 6, (byte) 1, (byte) 2, (byte) 3);
        assertEquals(42, script.registers[3]);
    }
}
