import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// J2ME Canvas with a fixed-time-step game loop
// Provides timing, input handling, and rendering for J2ME games

/**
 * Extended J2ME Canvas with fixed-time-step game loop.
 * Manages screen rendering, input polling, sprite management, and audio.
 */
public final class GameCanvas extends InputCanvas implements Runnable {

    public static GameCanvas instance = null;

    static boolean running = false;
    static volatile boolean stopRequested = false;
    public static MIDlet midlet;
    public static volatile Thread gameThread;
    static int frameTime;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static boolean cheatsEnabled = false;
    public static String version;
    public static String language = "en";
    public static boolean softkeySwap = false;
    public static boolean resumeClip = false;
    static boolean loading = false;
    public static Random random = new Random();

    public static int activeMenu = 0;
    public static OptionList[] menus = null;
    public static boolean initialized = false;

    private long lastFpsTime;
    private int frameCount;

    // Countdown before the application exits
    boolean exitPending;
    int exitTimer;

    static int tickCount = 0;

    // Update/paint handshake flags
    static boolean painting = false;
    static boolean updating = false;
    static boolean needsUpdate;
    static boolean needsPaint = false;

    // Audio
    public static SoundPlayer audio;

    /**
     * Construct the game canvas with the specified MIDlet.
     * Reads screen dimensions and timing from application properties.
     *
     * @param gameMidlet the MIDlet instance that owns this canvas
     */
    public GameCanvas(GameMidlet gameMidlet) {
        this.instance = this;
        initialized = false;
        stopRequested = false;
        midlet = gameMidlet;
        initSoftKeys();

        screenWidth = 176;
        screenHeight = 220;
        frameTime = 66;
        resumeClip = false;

        // Read configuration from JAD properties
        try {
            String val;
            if ((val = gameMidlet.getAppProperty("SCREENWIDTH")) != null) {
                screenWidth = Integer.parseInt(val);
            }
            String heightVal;
            if ((heightVal = gameMidlet.getAppProperty("SCREENHEIGHT")) != null) {
                screenHeight = Integer.parseInt(heightVal);
            }
            // If FRAMETIME is absent, parseInt(null) throws NumberFormatException and the default
            // of 66 is kept. A malformed SCREENWIDTH skips reading both later properties.
            frameTime = Integer.parseInt(
                    gameMidlet.getAppProperty("FRAMETIME"));
        } catch (NumberFormatException e) {
        }

        String linkUrl;
        if ((linkUrl = gameMidlet.getAppProperty("EPLINK")) != null) {
            GameCore.serverUrl = linkUrl;
        }

        // Halves are taken by shifting: 176 by 220 gives 88 and 110.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        version = gameMidlet.getAppProperty("MIDlet-Version");
        // Only the presence of SOFTKEY_SWAP counts; its value is ignored.
        swapSides = gameMidlet.getAppProperty("SOFTKEY_SWAP") != null;

        painting = false;
        updating = false;
        needsUpdate = true;
        needsPaint = false;
    }

    public final synchronized void start() {
        // Only one game thread runs at a time. A call while it is running does nothing.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public static synchronized void stop() {
        gameThread = null;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        // Sound is set up first so clip 5 can loop during loading. The clip loop below loads clip
        // 5 again.
        initSound();
        GameCore.loadSoundSetting();
        audio.loadClip(5);
        audio.playClip(5, true);

        loading = true;

        GameWorld.startLoading(1);

        // Pre-load all required resources, advancing the progress each step
        GameWorld.loadingTotal = 23;
        GameWorld.advanceLoading();

        GameCore.loadPack();
        GameCore.initImageTable();
        GameCore.loadImage(1455);
        GameCore.loadImage(1456);
        for (int i = 0; i <= 6; i++) {
            GameCore.loadImage(i);
        }

        GameWorld.advanceLoading();
        for (int i = 20; i <= 24; i++) {
            GameCore.loadImage(i);
        }

        GameWorld.advanceLoading();
        for (int i = 1566; i <= 1586; i++) {
            GameCore.loadImage(i);
        }

        GameWorld.advanceLoading();
        for (int i = 1590; i <= 1597; i++) {
            GameCore.loadImage(i);
        }

        GameWorld.advanceLoading();
        for (int i = 1428; i <= 1437; i++) {
            GameCore.loadImage(i);
        }

        GameWorld.advanceLoading();
        for (int i = 1438; i <= 1456; i++) {
            GameCore.loadImage(i);
        }

        GameWorld.advanceLoading();
        GameWorld.advanceLoading();
        GameCore.initBattle();

        GameWorld.advanceLoading();
        GameCore.loadFont();

        GameWorld.advanceLoading();
        GameCore.resetTransientState();

        GameWorld.advanceLoading();

        GameWorld.advanceLoading();
        menus = new OptionList[6];

        GameWorld.advanceLoading();
        GameCore.loadSoundSetting();
        for (int i = 0; i < 9; i++) {
            audio.loadClip(i);
            GameWorld.advanceLoading();
        }
        audio.loadClip(9);
        audio.loadClip(10);

        GameScreen.setScreen(4);

        GameWorld.advanceLoading();

        loading = false;

        try {
            running = true;
            // The loop ends when stop() nulls gameThread, when start() has replaced the thread, or
            // when stopRequested is set. destroyApp runs after the loop in every case, including
            // after an exception.
            while (gameThread != null
                    && currentThread == gameThread
                    && !stopRequested) {
                long frameStart = System.currentTimeMillis();
                update();
                tickCount++;
                // The mask keeps the counter in 0..8388607, so it wraps to 0 and never turns
                // negative.
                tickCount &= 0x7FFFFF;

                repaint();
                serviceRepaints();

                long elapsed = System.currentTimeMillis() - frameStart;
                int sleepTime;
                // Only the unused part of the frame is slept. With frameTime 66 and a 20 ms update
                // and paint, the sleep is 46 ms. A frame longer than frameTime runs the next one
                // at once, with no catch-up.
                if ((sleepTime = (int) (frameTime - elapsed)) > 0) {
                    // The sleep holds this canvas's monitor, so the synchronized start() waits
                    // until the sleep ends.
                    synchronized (this) {
                        Thread.sleep(sleepTime);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((GameMidlet) midlet).destroyApp(true);
    }

    /**
     * Called when the canvas is hidden. Stops any playing sound.
     */
    protected final void hideNotify() {
        if (audio != null) {
            audio.stopClip();
        }
    }

    /**
     * Called when the canvas becomes visible. Flags the current clip
     * to be resumed on the next paint.
     */
    protected final void showNotify() {
        needsPaint = true;
        InputCanvas.clearKeyBuffer();
        // currentClip must be above 0, so clip index 0 is never resumed.
        if (running
                && audio != null
                && SoundPlayer.soundEnabled
                && audio.currentClip > 0) {
            resumeClip = true;
        }
    }

    /**
     * Fill the entire screen with the specified RGB color.
     *
     * @param gfx   the graphics context
     * @param red   red component (0-255)
     * @param green green component (0-255)
     * @param blue  blue component (0-255)
     */
    public static void fillScreen(Graphics gfx, int red, int green, int blue) {
        gfx.setColor(red, green, blue);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paint callback invoked by the J2ME framework.
     * Renders the current scene and any letterbox bars.
     *
     * @param gfx the graphics context provided by the system
     */
    protected final void paint(Graphics gfx) {
        // paint draws only after an update has set needsPaint, so repeated repaints between
        // updates draw nothing.
        if (!needsPaint) {
            return;
        }
        if (updating) {
            return;
        }

        painting = true;

        if (loading) {
            GameWorld.paintLoading(gfx);
            // The loading path returns with painting and needsPaint still set. The first full
            // paint after loading clears both before update can run.
            return;
        }

        GameScreen.tick(false, gfx);
        paintCommands(gfx);

        // A clip interrupted by hideNotify is replayed here with its previous loop mode.
        if (resumeClip) {
            audio.playClip(audio.currentClip, audio.looping);
            resumeClip = false;
        }

        int letterboxHeight;
        // When the real canvas is taller than screenHeight, the strip below the game area is
        // blacked out. Only the first screenWidth pixels are filled.
        if ((letterboxHeight = getHeight() - screenHeight) > 0) {
            gfx.setClip(0, 0, getWidth(), getHeight());
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, screenHeight, screenWidth, letterboxHeight);
        }

        painting = false;
        needsPaint = false;
        needsUpdate = true;
    }

    /**
     * Draw all active sprite menus onto the graphics context.
     *
     * @param gfx the graphics context
     */
    public static void paintMenus(Graphics gfx) {
        if (menus == null) {
            return;
        }

        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].paint(gfx);
            }
        }
    }

    /**
     * Update game state each frame. Polls input, updates sprites and
     * actors, and sets the paint-ready flag.
     */
    private void update() {
        // update and paint alternate through these flags. update runs only after paint has set
        // needsUpdate, and it hands over by setting needsPaint. Each is skipped while the other is
        // marked as running.
        if (!needsUpdate) {
            return;
        }
        if (painting) {
            return;
        }

        updating = true;

        if (!initialized) {
            InputCanvas.commitKeys();
        }

        if (exitPending) {
            exitTimer--;
            if (exitTimer < 0) {
                GameMidlet.requestExit();
            }
            // This return comes before the flags at the end are reset, so updating and needsUpdate
            // stay set while the countdown runs.
            return;
        }

        GameScreen.tick(true, null);

        // frameCount counts updates within the current one-second window and restarts at 0 when it
        // rolls over.
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            lastFpsTime = System.currentTimeMillis();
            frameCount = 0;
        } else {
            frameCount++;
        }

        // Update sprite menus
        if (menus != null) {
            // The count is fixed at 6, so menus must have at least six entries, as allocated in
            // run.
            for (int i = 0; i < 6; i++) {
                if (menus[i] != null) {
                    // Only the slot at activeMenu is unlocked. Every other non-null slot is locked
                    // each frame.
                    if (i == activeMenu) {
                        menus[i].busy = false;
                    } else {
                        menus[i].busy = true;
                    }
                    menus[i].update();
                }
            }
        }

        GameCore.updateEntities();
        GameCore.updateCombat();
        InputCanvas.runSoftKeyScripts();

        updating = false;
        needsUpdate = false;
        needsPaint = true;
    }

    /**
     * Generate a random number in the range [0, bound).
     *
     * @param bound the upper bound (exclusive)
     * @return a non-negative random integer less than bound
     */
    public static int randomBelow(int bound) {
        // bound must be positive; 0 throws ArithmeticException. The result lies in [0, bound)
        // because nextRandom is never negative.
        return nextRandom() % bound;
    }

    /**
     * Generate a positive 31-bit random value by swapping high and low
     * 16-bit halves of a random int.
     *
     * @return a non-negative random integer
     */
    public static int nextRandom() {
        int raw;
        // This swaps the 16-bit halves and then clears the sign bit. For example, 0x12345678
        // becomes 0x56781234.
        return ((((raw = random.nextInt()) >> 16) & 0xFFFF) | (raw << 16))
                & 0x7FFFFFFF;
    }

    /**
     * Initialize the SoundPlayer instance and resize its clip storage.
     * Creates the sound player on first call; subsequent calls are no-ops.
     */
    private static void initSound() {
        if (audio == null) {
            audio = new SoundPlayer();
            // 11 slots cover the clip indices 0 to 10 that the game plays.
            audio.setClipCount(11);
        }
    }
}
