/*
 * Starts a new game, walks from map 136 into town and opens the shop by talking to the shopkeeper
 * before every test. The tests then pick entries through Player and check gold, inventory counts
 * and worn-gear stats in GameCore. The pixel position saved in x and y is where the player stood
 * when the shop opened, and the leave test expects the player back on it. The last test builds an
 * OptionList directly, without the shop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Job 17: the shop of map 1, opened by talking to the shopkeeper. */
public class ShopTest {

    /**
     * Item ids as GameCore stores them in inventory and shop arrays.
     */
    static final int ETHER = 2, ELIXIR = 3, IRON_SWORD = 11, CLOTH_ROBE = 98;

    /**
     * Pixel position beside the shopkeeper, saved before openShop so both ways out of the shop can
     * be checked against it.
     */
    int x, y;

    @Before
    public void talkToTheShopkeeper() {
        Player.newGame();
        StatusMenuTest.warp("Town", 1);
        // Holds UP until playerY drops below 88, then LEFT until playerX drops below 242.
        StatusMenuTest.hold(Player.UP, () -> GameWorld.playerY < 88);
        StatusMenuTest.hold(Player.LEFT, () -> GameWorld.playerX < 242);   // below the shopkeeper
        x = GameWorld.playerX;
        y = GameWorld.playerY;
        openShop();
    }

    static void openShop() {
        Player.press(Player.FIRE);
        // The first FIRE starts the talk; the test waits up to 10 s for worldState 2.
        Player.waitFor(() -> GameWorld.worldState == 2, 10000);            // "Welcome to my shop!"
        Player.press(Player.FIRE);
        // The second FIRE opens the shop; waiting until menu 0 contains Buy ensures the shop's top
        // menu is built before any choice.
        Player.waitFor(() -> GameScreen.pendingScreen == 3 && GameWorld.loadingMode == 0
                && Player.indexOf(StatusMenuTest.menu(0), "Buy") >= 0, 30000);
        Player.frames(2);
    }

    static int gold() {
        return GameCore.goldAmount[0];
    }

    @Test
    public void shopkeeperFillsTheShopListAndOpensTheShop() {
        assertArrayEquals(new int[] {1, 2, 3, 11, 12, 30, 31, 20, 21, 22}, Arrays.copyOf(GameCore.shopItemIds, 10));
        // The slot after the ten wares holds -1, which ends the list.
        assertEquals(-1, GameCore.shopItemIds[10]);
        assertTrue(Player.labels(StatusMenuTest.menu(2)).startsWith("Potion|Ether|Elixir|Iron Sword|"));
    }

    @Test
    public void buyTakesThePriceAndNothingWithTooLittleGold() {
        Player.choose("Buy");
        Player.choose("Iron Sword");
        // The Iron Sword costs 150 of the starting 500 gold.
        assertEquals(500 - 150, gold());
        assertEquals(1, StatusMenuTest.count(IRON_SWORD));
        // 199 gold is below the Elixir price, so buying must leave both gold and the count
        // unchanged.
        GameCore.goldAmount[0] = 199;
        Player.choose("Elixir");
        assertEquals(199, gold());
        assertEquals(0, StatusMenuTest.count(ELIXIR));
    }

    @Test
    public void sellAddsHalfThePriceAndTakesOffWornGear() {
        GameCore.addInventoryItem(ETHER);
        Player.choose("Sell");
        Player.choose("Ether");
        // An Ether sells for 20, half its price; with the added unit two were held and one
        // remains.
        assertEquals(500 + 20, gold());
        assertEquals(1, StatusMenuTest.count(ETHER));
        Player.choose("Ether");                                              // the last unit
        assertEquals(0, StatusMenuTest.count(ETHER));
        // Once the count reaches zero the entry leaves the sell list in menu 2.
        assertEquals(-1, Player.indexOf(StatusMenuTest.menu(2), "Ether"));
        Player.choose("Bronze Sword");                                       // worn by hero A
        // The Bronze Sword brings 25 (540 + 25); selling it sets hero A's weapon slot
        // statValues[16] to -1 and the attack at [12] to 0.
        assertEquals(540 + 25, gold());
        assertEquals(-1, GameCore.statValues[16]);
        assertEquals(0, GameCore.statValues[12]);
    }

    @Test
    public void sellingTheLastEntryOfTheListTakesItOff() {
        // With the inventory emptied, the robe is the only sell entry; selling it empties the list
        // and the shop falls back to menu 0.
        Arrays.fill(GameCore.inventoryIds, -1);
        GameCore.addInventoryItem(CLOTH_ROBE);                                    // worn by hero B
        Player.choose("Sell");
        Player.choose("Cloth Robe");
        assertEquals(500 + 15, gold());
        assertEquals(0, GameCanvas.activeMenu);
        assertEquals(-1, GameCore.statValues[19]);
        assertEquals(0, GameCore.statValues[15]);
    }

    @Test
    public void softKeysSwitchHeroAndGoBackAndLeavingReturnsWhereThePlayerStood() {
        int hero = GameCore.activeHero;
        OptionList wares = StatusMenuTest.menu(2);
        // SOFT_LEFT flips activeHero between 0 and 1 and rebuilds the ware list as a new
        // OptionList.
        Player.press(Player.SOFT_LEFT);                                      // script 8 again
        Player.frames(2);
        assertEquals(1 - hero, GameCore.activeHero);
        assertNotSame(wares, StatusMenuTest.menu(2));
        Player.choose("Buy");
        // SOFT_RIGHT in the buy list goes back to menu 0; a second one leaves the shop.
        Player.press(Player.SOFT_RIGHT);
        assertEquals(0, GameCanvas.activeMenu);
        Player.press(Player.SOFT_RIGHT);
        Player.waitForMap(1);
        assertEquals(x, GameWorld.playerX);
        assertEquals(y, GameWorld.playerY);
        // Reopening checks that the Leave entry takes the same way out.
        openShop();
        Player.choose("Leave");
        Player.waitForMap(1);
        assertEquals(x, GameWorld.playerX);
        assertEquals(y, GameWorld.playerY);
    }

    @Test
    public void aListTakesEntriesAgainOnceEmptiedAndIgnoresThoseBeyond160() {
        // A list emptied by removing its only entry must accept entries again. Of the 162 added
        // afterwards, only 160 are kept, so lastIndex stops at 159, and painting that full list
        // must not throw.
        OptionList list = new OptionList(0, 0, 100, 60, 1);
        list.addTextItem("Ether", -1, 1, ETHER, true);
        list.removeItem(0);                                                  // as a sale of the last entry
        for (int i = 0; i < 160; i++) {
            list.addItem(1, -1, 1, ETHER, true);
        }
        list.addTextItem("Ether", -1, 1, ETHER, true);
        list.addItem(1, -1, 1, ETHER, true);
        assertEquals(159, list.lastIndex);
        list.paint(Image.createImage(100, 60).getGraphics());
    }
}
