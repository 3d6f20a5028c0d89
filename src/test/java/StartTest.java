import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1-3: the MIDlet starts, loads, runs the intro and the title, and shows the main menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() {
        Player.start();
        Player.toMainMenu();
        String labels = Player.labels(GameCanvas.menus[GameCanvas.activeMenu]);
        assertTrue(labels, labels.contains("New game"));
        assertTrue(labels, labels.contains("Sound"));
        assertTrue(labels, labels.contains("Exit"));
        assertTrue(GameWorld.mapPixelWidth > GameCanvas.screenWidth);
    }
}
