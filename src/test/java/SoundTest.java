/*
 * Checks which numbered clip SoundPlayer plays, and whether it loops, as the game moves through
 * the title, maps, battles and the shop, together with the sound toggle and pause and resume.
 * Device supplies a fake mixer through the Java Sound provider lookup so clips can open without
 * audio hardware, and its on flag decides whether any mixer is offered. The game starts once for
 * the class with the device on. Each test begins at the main menu with sound enabled, drives the
 * game with Player and reads currentClip and looping from GameCanvas.audio.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 26 and 29: the clip each job plays, sound on/off, pause and resume. */
public class SoundTest {

    /**
     * A silent sound card for this test's JVM (test machines have none), registered in
     * META-INF/services: with it MicroEmulator's player opens the game's WAV clips.
     */
    public static final class Device extends MixerProvider {
        /**
         * Volatile so a write from the test thread is seen by any other thread that asks the
         * provider for mixers.
         */
        static volatile boolean on;
        /**
         * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed to
         * create one.
         */
        private static final Mixer.Info INFO = new Mixer.Info("silent", "SoundTest", "", "") { };

        /**
         * When on is false the list is empty, so the lookup finds no mixer and playback gets no
         * line.
         */
        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        /**
         * Each call returns a fresh proxy whatever info is passed.
         */
        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class);
        }

        /**
         * Builds a proxy of the given interface that answers by method name. getLine returns a
         * Clip proxy built the same way, so the mixer and its clips share this handler.
         */
        private static Object line(final Class<?> type) {
            return Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
                Class<?> r = m.getReturnType();
                switch (m.getName()) {
                    case "getLine": return line(Clip.class);
                    case "getMixerInfo": return INFO;
                    // Identity equality and hash code keep proxies usable as map keys or set
                    // members.
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    case "toString": return "silent line";
                    // Any other method returns true if it returns boolean, -1 for int, 0 for long,
                    // and null otherwise, which covers void methods.
                    default: return r == boolean.class ? (Object) true : r == int.class ? (Object) (-1) : r == long.class ? (Object) 0L : null;
                }
            });
        }
    }

    @BeforeClass
    public static void game() {
        // The device must be on before Player.start so the player finds a mixer from the first
        // clip.
        Device.on = true;
        Player.start();
    }

    @Before
    public void mainMenu() {
        // Reset because one test turns sound off through the menu.
        SoundPlayer.soundEnabled = true;
        Player.toMainMenu();
    }

    private static void assertClip(int clip, boolean loop) {
        assertEquals(clip, GameCanvas.audio.currentClip);
        assertEquals(loop, GameCanvas.audio.looping);
    }

    private static void newGame() {
        Player.choose("New game");
        Player.waitForMap(136);
    }

    /** Steps on the warp stone of map 136 and chooses a destination. */
    private static void warp(String destination) {
        // Tiles are 16 pixels, so tile (4, 12) is pixel (64, 192).
        GameWorld.playerX = 4 << 4;
        GameWorld.playerY = 12 << 4;
        // Waits up to 10 s until menu 5 is active and shown.
        Player.waitFor(() -> GameCanvas.activeMenu == 5 && !GameCanvas.menus[5].hidden, 10000);
        Player.choose(destination);
    }

    @Test
    public void titleMusicLoopsAndAChoicePlaysTheSelectEffect() {
        // The title music is clip 5 and loops; choosing Help plays clip 2 once.
        assertClip(5, true);
        Player.choose("Help");
        assertClip(2, false);
    }

    @Test
    public void mapMusicFollowsTheMapsMusicType() {
        newGame();
        assertClip(7, true);                        // music type 0
        warp("Inn");
        Player.waitForMap(22);
        assertClip(6, true);                        // music type 2
    }

    @Test
    public void encounterBattleAndVictoryPlayTheirClipsThenTheMapMusic() throws Exception {
        newGame();
        Player.encounter();
        // The encounter plays clip 9 once, then the battle loops clip 8.
        assertClip(9, false);
        Player.waitForBattle();
        assertClip(8, true);
        // Marks every combatant from index 2 on as dead, leaving the first two, so the battle ends
        // in victory with clip 10.
        for (int k = 2; k < GameScreen.combatantCount; k++) {
            GameScreen.combatants[k].dead = true;
        }
        Player.waitFor(() -> GameScreen.pendingScreen == 2 && GameWorld.loadingMode == 2, 30000);
        assertClip(10, false);
        // Presses FIRE at most 50 times, stopping once loadingMode returns to 0.
        for (int i = 0; i < 50 && GameWorld.loadingMode != 0; i++) {
            Player.press(Player.FIRE);               // dismiss the results
        }
        Player.waitForMap(2);
        assertClip(7, true);
    }

    @Test
    public void shopBuySellAndBackPlayTheirEffects() {
        newGame();
        warp("Town");
        Player.waitForMap(1);
        // Tile (13, 5), that is pixel (208, 80).
        GameWorld.playerX = 13 << 4;                // next to the shopkeeper
        GameWorld.playerY = 5 << 4;
        // Presses FIRE at most 20 times until pendingScreen becomes 3.
        for (int i = 0; i < 20 && GameScreen.pendingScreen != 3; i++) {
            Player.press(Player.FIRE);
        }
        Player.waitFor(() -> GameScreen.pendingScreen == 3 && GameCanvas.activeMenu == 0, 10000);
        Player.choose("Buy");
        Player.choose("Potion");
        // Buying plays clip 0, going back plays clip 3 and selling plays clip 1, each once.
        assertClip(0, false);
        Player.press(Player.SOFT_RIGHT);
        assertClip(3, false);
        Player.choose("Sell");
        Player.choose("Potion");
        assertClip(1, false);
    }

    @Test
    public void soundOffSilencesEverythingUntilItIsOn() {
        // The entry reads "Sound: on" while sound is on, and choosing it turns sound off; a new
        // game then leaves currentClip where it was.
        Player.choose("Sound: on");
        assertFalse(SoundPlayer.soundEnabled);
        int clip = GameCanvas.audio.currentClip;
        newGame();
        assertEquals(clip, GameCanvas.audio.currentClip);
        Player.toMainMenu();
        Player.choose("Sound: off");
        assertTrue(SoundPlayer.soundEnabled);
        newGame();
        assertClip(7, true);
    }

    @Test
    public void pauseStopsTheClipAndResumePlaysItAgain() {
        newGame();
        GameMidlet midlet = (GameMidlet) GameCanvas.midlet;
        midlet.pauseApp();
        midlet.startApp();
        // startApp sets resumeClip; a later frame clears it and the map music, clip 7, loops
        // again.
        assertTrue(GameCanvas.resumeClip);
        Player.waitFor(() -> !GameCanvas.resumeClip, 5000);
        assertClip(7, true);
    }

    @Test
    public void everyClipPlaysByItsTagWithItsLoopModeAndNothingWithoutSound() {
        // Even clips are played looping and odd ones once, so clip 10 ends looping.
        for (int clip = 0; clip <= 10; clip++) {
            GameCanvas.audio.playClip(clip, clip % 2 == 0);
            assertClip(clip, clip % 2 == 0);
        }
        GameCanvas.audio.playClip(-1, false);       // the replay when no clip is current
        // The replay keeps clip 10 looping even though false is passed.
        assertClip(10, true);
        SoundPlayer.soundEnabled = false;
        GameCanvas.audio.playClip(3, false);
        // With sound disabled the request is ignored and clip 10 stays current.
        assertClip(10, true);
        SoundPlayer.soundEnabled = true;
        Device.on = false;                          // no audio line: silent, the game goes on
        GameCanvas.audio.playClip(4, false);
        Device.on = true;
        // When no line can be opened, currentClip becomes -1 and no exception reaches the test.
        assertEquals(-1, GameCanvas.audio.currentClip);
    }
}
