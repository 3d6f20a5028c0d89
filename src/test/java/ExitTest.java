import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 30: Exit in the main menu ends the MIDlet through its exit path. */
public class ExitTest {

    @Test
    public void exitEndsTheGameLoop() {
        Player.start();
        Player.toMainMenu();
        OptionList menu = GameCanvas.menus[0];
        while (menu.selectedIndex != Player.indexOf(menu, "Exit")) {
            Player.press(Player.DOWN);
        }
        // the game loop ends on this key, so no frame follows it
        GameCanvas.instance.keyPressed(Player.FIRE);
        Player.waitFor(new Player.Condition() {
            public boolean holds() {
                return GameCanvas.gameThread == null;
            }
        }, 10000);
        assertTrue(GameCanvas.stopRequested);
    }
}
