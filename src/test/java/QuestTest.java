import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 18: quests added by a new game and by the elder and the hunter, their progress, completion
 * with the next quest and the reward, save and continue, the quest list and the world map's box;
 * then the rules they rest on.
 */
public class QuestTest {

    static final int ELDER = 43, SLIMES = 44, HERBS = 45, CAVE = 46, HUNT = 47;
    static final int SLIME = 0, BAT = 1, BIG_SLIME = 5, POTION = 1, ETHER = 2, ELIXIR = 3, HERB = 5;

    // ------------------------------------------------------------------ helpers

    /** A new game, then the main menu again, where the world does not run: for the rules. */
    static void quietNewGame() {
        Player.newGame();
        Player.toMainMenu();
    }

    /** Arrives at the tile of a map as after a map exit. */
    static void toMap(int id, int tileX, int tileY) {
        GameCore.mapTargetX = -1;
        GameCore.playerTileX = tileX;
        GameCore.playerTileY = tileY;
        GameCore.pendingMapId = id;
        Player.waitForMap(id);
    }

    /** Stands on the tile above an NPC, talks and pages through what it says. */
    static void talkTo(int map, int tileX, int tileY) {
        toMap(map, tileX, tileY - 1);
        Player.press(Player.FIRE);
        for (int i = 0; GameWorld.worldState != 0; i++) {
            assertTrue("the talk does not end", i < 20);
            Player.press(Player.FIRE);
        }
        Player.frames(2);
    }

    /** Talks to the elder, then steps away: fire on a notice would talk to him again. */
    static void talkToElder() {
        talkTo(1, 4, 7);
        toMap(1, 12, 14);
    }

    static int slot(int quest) {
        for (int i = 0; i < 16; i++) {
            if (GameCore.questSlotIds[i] == quest) {
                return i;
            }
        }
        return -1;
    }

    static int count(int item) {
        int i = GameCore.findInventorySlot(item);
        return i < 0 ? 0 : GameCore.inventoryCounts[i];
    }

    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits for the world's dialog box with the text. */
    static void waitForDialog(final int text) {
        Player.waitFor(() -> {
            try {
                return GameWorld.worldState == 2 && GameCore.getText(text).equals(field(GameWorld.class, "dialogText"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    /** Waits for a reward script's item, then closes its dialog (text 277). */
    static void reward(Player.Condition given) {
        Player.waitFor(given, 10000);
        Player.frames(2);
        closeDialog();
    }

    static void closeDialog() {
        while (GameWorld.worldState == 2) {
            Player.press(Player.FIRE);
        }
        Player.frames(2);
    }

    /**
     * Opens the status menu by keys, chooses Quests, reads each entry with the description that the
     * message box shows while it is highlighted, and goes back to the world.
     */
    static String[] questList() throws Exception {
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(() -> GameScreen.pendingScreen == 5 && GameWorld.loadingMode == 0
                && Player.indexOf(GameCanvas.menus[0], "Quests") >= 0, 30000);
        Player.frames(2);
        Player.choose("Quests");
        Player.frames(2);
        OptionList list = GameCanvas.menus[2];
        String[] labels = new String[list.lastIndex + 1];
        for (int i = 0; i <= list.lastIndex; i++) {
            assertEquals(43, list.itemData[i][5]);           // script 43 runs on highlight
            if (i > 0) {
                Player.press(Player.DOWN);
            }
            assertEquals(i, list.selectedIndex);
            labels[i] = list.labels[i] + ": " + field(GameCore.class, "scrollText");   // the message box
        }
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(() -> GameScreen.pendingScreen == 2 && GameWorld.loadingMode == 0, 30000);
        Player.frames(2);
        return labels;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void newGameStartsQuest43AndTheElderAddsTheNextQuests() {
        Player.newGame();
        assertEquals(ELDER, GameCore.questSlotIds[0]);
        assertEquals(0, GameCore.activeQuestIndex);
        talkToElder();
        assertEquals(-1, slot(ELDER));                      // op 172
        assertTrue(slot(SLIMES) >= 0 && slot(HERBS) >= 0);  // op 178
        assertEquals(slot(SLIMES), GameCore.activeQuestIndex);
    }

    @Test
    public void hunterGivesAKillQuestNearThePartyLevelInThisArea() {
        Player.newGame();
        talkTo(1, 22, 9);
        int s = slot(HUNT);
        assertTrue(s >= 0);
        // the field (area 0 like the town) holds slimes, bats, goblins and wisps
        assertTrue(Arrays.asList(SLIME, BAT, 2, 4).contains(GameCore.questArg0[s]));
        assertTrue(GameCore.questArg1[s] >= 2 && GameCore.questArg1[s] <= 5);
        assertEquals(GameWorld.mapArea, GameCore.questArea[s]);
        assertEquals(3, GameCore.questMinX[s]);
        assertEquals(4, GameCore.questMinY[s]);
        assertEquals(7, GameCore.questMaxX[s]);
        assertEquals(8, GameCore.questMaxY[s]);
    }

    @Test
    public void killsCountAtBattleEndAndTheElderChainsToTheCaveWithAReward() {
        Player.newGame();
        talkToElder();
        int s = slot(SLIMES);
        for (int i = 0; i < 3; i++) {
            GameCore.advanceQuestsAll(SLIME);                // as the battle's end does for each dead enemy
        }
        waitForDialog(647);
        closeDialog();
        assertEquals(SLIMES, GameCore.questSlotIds[s]);      // a kill quest waits for the elder
        int rewards = count(POTION) + count(ETHER);
        talkToElder();
        assertEquals(CAVE, GameCore.questSlotIds[s]);
        assertEquals(s, GameCore.activeQuestIndex);
        reward(() -> count(POTION) + count(ETHER) == rewards + 1);   // reward script 278
    }

    @Test
    public void collectedHerbsCountAndMotherRewards() {
        Player.newGame();
        talkToElder();
        int s = slot(HERBS);
        GameCore.addInventoryItem(POTION);
        GameCore.addInventoryItem(HERB);
        GameCore.addInventoryItem(HERB);
        assertEquals(1, GameCore.questArg1[s]);
        GameCore.addInventoryItem(HERB);                          // as a pickup or a drop does
        waitForDialog(647);
        closeDialog();
        int elixirs = count(ELIXIR);
        talkTo(136, 8, 6);
        assertEquals(-1, slot(HERBS));
        reward(() -> count(ELIXIR) == elixirs + 1);          // reward script 279
    }

    @Test
    public void reachingTheCaveCompletesTheActiveQuest() {
        Player.newGame();
        talkToElder();
        int s = slot(SLIMES);
        GameCore.addQuest(CAVE, s);                     // as the elder's chain does
        Player.frames(5);
        assertEquals(CAVE, GameCore.questSlotIds[s]);        // the town lies outside the cave's box
        int potions = count(POTION);
        toMap(47, 9, 1);
        Player.waitFor(() -> slot(CAVE) == -1 && count(POTION) == potions + 2, 10000);   // reward script 280
        assertEquals(slot(HERBS), GameCore.activeQuestIndex);
    }

    @Test
    public void questsSurviveSaveAndContinue() {
        Player.newGame();
        talkToElder();                                       // slot 0 is free again
        int s = slot(SLIMES), h = slot(HERBS);
        GameCore.advanceQuestsAll(SLIME);
        GameCore.saveGame();
        Player.toMainMenu();
        Player.choose("Continue");
        Player.waitForMap(1);
        assertEquals(-1, GameCore.questSlotIds[0]);
        assertEquals(SLIMES, GameCore.questSlotIds[s]);
        assertEquals(HERBS, GameCore.questSlotIds[h]);
        assertEquals(-1, slot(ELDER));
        assertEquals(s, GameCore.activeQuestIndex);
        assertEquals(2, GameCore.questArg1[s]);
        GameCore.advanceQuestsAll(SLIME);                    // still a kill quest of its area
        GameCore.advanceQuestsAll(SLIME);
        waitForDialog(647);
        closeDialog();
    }

    @Test
    public void questListAndTheWorldMapBoxShowTheQuests() throws Exception {
        Player.newGame();
        String[] list = questList();
        assertEquals(1, list.length);
        assertEquals("Meet the elder: Walk east to the town and talk to the elder.", list[0]);
        talkToElder();
        for (int i = 0; i < 3; i++) {
            GameCore.advanceQuestsAll(SLIME);
        }
        waitForDialog(647);
        closeDialog();
        list = questList();
        assertEquals(Arrays.asList("Done!: " + GameCore.getText(567), "Herbs for mother: Bring 3 herbs home to mother."),
                Arrays.asList(list));                        // 566 and 567: a finished kill quest
        // world map: the quests of this area pulse as cyan boxes
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(() -> GameWorld.worldState == 5 && GameWorld.loadingMode == 0, 10000);
        Player.frames(2);
        assertTrue(drawsCyan());
        for (int i = 0; i < 16; i++) {
            GameCore.questArea[i] = 250;                // quests of another area
        }
        assertFalse(drawsCyan());
        Player.press(Player.SOFT_RIGHT);
    }

    /** Paints the world over a few frames, so that the box's pulse leaves the maps' outlines. */
    static boolean drawsCyan() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        for (int frame = 0; frame < 8; frame++) {
            GameWorld.paintWorld(image.getGraphics());
            image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int p : rgb) {
                if ((p & 0xFFFFFF) == 0x00FFFF) {
                    return true;
                }
            }
            Player.frames(1);
        }
        return false;
    }

    // ------------------------------------------------------------------ rules

    static int lastQueued() throws Exception {
        return ((int[]) field(GameCore.class, "queueItems"))[(Integer) field(GameCore.class, "queueSize") - 1];
    }

    @Test
    public void killQuestsCountTheirFamilyInTheirAreaAndCompleteOnlyWhenAsked() throws Exception {
        quietNewGame();
        int s = GameCore.addQuest(SLIMES, -1);
        GameCore.questArea[s] = GameWorld.mapArea + 1;
        GameCore.advanceQuestsAll(SLIME);                    // in another area
        GameCore.questArea[s] = GameWorld.mapArea;
        GameCore.advanceQuestsAll(BAT);                      // another family
        assertEquals(3, GameCore.questArg1[s]);
        GameCore.advanceQuestsAll(BIG_SLIME);
        GameCore.advanceQuestsAll(SLIME);
        assertEquals(-1, GameCore.finishedQuestSlot);
        assertFalse(GameCore.completeQuest(s, true));
        GameCore.advanceQuestsAll(SLIME);
        GameCore.advanceQuestsAll(SLIME);
        assertEquals(0, GameCore.questArg1[s]);
        assertEquals(s, GameCore.finishedQuestSlot);
        assertFalse(GameCore.completeQuest(s, false));      // only a script completes a kill quest
        assertTrue(GameCore.completeQuest(s, true));
        assertEquals(CAVE, GameCore.questSlotIds[s]);        // the next quest takes the slot
        assertEquals(3, GameCore.questTypes[s]);
        assertEquals(278, lastQueued());
    }

    @Test
    public void collectedAndExplicitQuestsCompleteOnlyTheirWay() throws Exception {
        quietNewGame();                                      // quest 43 in slot 0, the active one
        int h = GameCore.addQuest(HERBS, -1);
        GameCore.addInventoryItem(POTION);
        for (int i = 0; i < 4; i++) {
            GameCore.addInventoryItem(HERB);
        }
        assertEquals(0, GameCore.questArg1[h]);
        assertEquals(h, GameCore.finishedQuestSlot);
        assertFalse(GameCore.completeQuest(h, false));
        assertFalse(GameCore.completeQuest(0, false));      // quest 43 waits for its script
        assertTrue(GameCore.completeQuest(0, true));
        assertEquals(-1, GameCore.questSlotIds[0]);         // no next quest: the slot is free
        assertEquals(h, GameCore.activeQuestIndex);         // and the first quest left is active
        assertTrue(GameCore.completeQuest(h, true));
        assertEquals(-1, GameCore.activeQuestIndex);
        assertEquals(279, lastQueued());
    }

    /** Every draw of GameCanvas.nextRandom returns r, whichever thread draws. */
    static void rolls(final int r) {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return r << 16 | r >>> 16;
            }
        };
    }

    @Test
    public void randomKillQuestPicksAnEnemyNearThePartyLevel() {
        quietNewGame();
        Random random = GameCanvas.random;
        try {
            rolls(2);
            GameCore.statValues[1] = 5;                      // 4 levels above the field's level 1
            assertEquals(-1, GameCore.addKillQuest(HUNT, 0));
            assertEquals(-1, slot(HUNT));
            GameCore.statValues[1] = 4;
            int s = GameCore.addKillQuest(HUNT, 0);
            assertEquals(4, GameCore.questArg0[s]);          // roll 2 of slime, bat, wisp, goblin
            assertEquals(2 + 2, GameCore.questArg1[s]);
            rolls(3);
            s = GameCore.addKillQuest(HUNT, 0);
            assertEquals(2, GameCore.questArg0[s]);
            assertEquals(2 + 3, GameCore.questArg1[s]);
            assertEquals(-1, GameCore.addKillQuest(HUNT, 1));   // no enemies in the inn's area
        } finally {
            GameCanvas.random = random;
        }
    }
}
