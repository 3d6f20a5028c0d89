/*
 * Runs the overworld. It loads a map from its header, sprite set and chunk layout records, places
 * 6 by 6 tile chunks, moves the player and the roaming enemy groups with tile collision, and hands
 * control to the battle, map change or menu screens through GameScreen.nextScreen and
 * GameCore.pendingMapId. All state is static and shared: loadMap fills the per-layer sprite
 * arrays, the 64-pixel buckets and collisionMap, scrollCamera rebuilds the visible lists from
 * those buckets, and paintWorld draws the lists layer by layer. Each tick, update reads keys,
 * steps the player through moveSprite, drives enemies, pickups and triggers, and advances the
 * worldState machine. Long loads must call startLoading first and then advanceLoading per step,
 * which repaints at once so paintLoading can show progress. Generated layouts draw only from a
 * generator seeded per map, so a given map rebuilds the same way each time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    /**
     * Only phase 0 runs the per-tick logic in update and the overlays in paint; in any other phase
     * only the world drawing and the menus remain.
     */
    static int worldPhase;
    private static int spareCounter = 0;
    /**
     * Pixel position and facing copied by saveWorldState; enterWorld puts them back when the
     * transition state is 1, 3 or 4.
     */
    static int savedPlayerX;
    static int savedPlayerY;
    /**
     * Group that started the battle, or -1 when the snapshot came from the menu key; on a battle
     * return (state 1) that group is marked defeated.
     */
    static int savedEnemyIndex;
    static int savedPlayerDirection;
    /**
     * Two entries per enemy group, x at 2 * group and y right after it, for all 16 groups; null
     * means loadMap keeps the freshly spawned positions.
     */
    static int[] savedEnemyPositions;
    /**
     * True for groups that had no sprite when saved or that were just beaten; loadMap removes
     * those sprites again after spawning.
     */
    static boolean[] savedEnemyDefeated;
    /**
     * Three members per group (48 entries), -1 for an empty member; when non-null, loadMap adopts
     * these arrays as its live party arrays in place of its fresh rolls.
     */
    static int[] savedEnemyTypes;
    static int[] savedEnemyLevels;
    /**
     * Entity kept paused across a screen change; enterWorld releases it by clearing its waiting
     * flag on every entry except a plain state 0 entry.
     */
    static Animation heldEntity;
    /**
     * False while loadMap runs; paint and paintWorld skip sprites and overlays until it is set at
     * the end of a successful load.
     */
    static boolean mapReady;
    /**
     * Counts ticks toward the next regeneration step, which happens every fifth tick while
     * walking.
     */
    private static int regenTicks = 0;
    /**
     * Clip ids chosen by musicIndex: map music type 2 picks index 0, types 0 and 255 pick index 1,
     * type 1 picks index 2; other types keep the previous index.
     */
    private static int[] musicTracks = {6, 7, 5};
    private static int musicIndex;
    /**
     * Tile position and map recorded by toggleReturnWarp before it warps away; returnMapId -1
     * means no return point is held.
     */
    static int returnTileX;
    static int returnTileY;
    static int returnMapId = -1;
    /**
     * Warp choice handed to selectWarp by toggleReturnWarp; loadMap copies it from
     * GameCore.gameCounters[20] when the new map's start-up scripts set that counter.
     */
    static int warpDestination = -1;
    /**
     * Set once loadingProgress reaches loadingTotal; from then on paintLoading draws every frame
     * instead of only after a step.
     */
    private static boolean loadingDone;
    private static int loadingProgress;
    /**
     * Step count that ends a load. startLoading sets it to 0, so every caller sets a real total
     * before the first advanceLoading; otherwise the first step would already end the load.
     */
    static int loadingTotal;
    /**
     * 0 runs the world normally, 1 shows only the progress bar, 2 adds the battle results panel,
     * which stays up after loading until a key dismisses it.
     */
    static int loadingMode;
    /**
     * Raised by advanceLoading and cleared by paintLoading, so the loading screen is only redrawn
     * for a new step until loading is done.
     */
    private static boolean repaintPending;
    /**
     * Stays true until paintLoading starts the level-up effect; while it is false, dismissal and
     * the prompt wait for levelUpEffect.finished.
     */
    private static boolean effectIdle;
    private static Animation levelUpEffect;
    /**
     * Copied from GameCore.lineHeight by startLoading; it sizes the progress bar and the space
     * left under the results frame.
     */
    private static int lineHeight = 5;
    public static int rewardGold;
    public static int rewardExp;
    /**
     * Bits read per hero by paintLoading; bits 1 and 2 also decide whether the level-up effect
     * starts once loading ends.
     */
    public static int resultFlags;
    /**
     * Item ids listed on the results panel, read up to the first -1 or the end of the array.
     */
    public static int[] rewardItems;
    private static String[] rewardItemNames;
    private static String loadingText;
    private static String levelUpLabel = GameCore.getText(642);
    /**
     * Read from GameCanvas.screenWidth once, when the class initialises; the dialog box and its
     * text column are sized from this value.
     */
    private static int dialogWidth = GameCanvas.screenWidth;
    private static int dialogTextX;
    private static int dialogTextWidth;
    /**
     * Size in chunks of the window cut from a fixed layout when the layout record asks for a
     * random section; loadMap divides the header column count by this width to get the number of
     * windows.
     */
    public static int randomRoomWidth = 3;
    public static int randomRoomHeight = 3;
    /**
     * Cleared by releaseMap and set near the end of loadMap; while false, paintWorld draws nothing
     * and update skips the map logic.
     */
    private static boolean mapLoaded;
    /**
     * Top-left of the view in map pixels, kept inside the map by scrollCamera and reset to 0 by
     * loadMap.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Map size in 16-pixel tiles, six per chunk; the pixel sizes below are the tile sizes times
     * 16.
     */
    static int mapTileWidth;
    private static int mapTileHeight;
    static int mapPixelWidth;
    static int mapPixelHeight;
    /**
     * Four layers of parallel sprite slot arrays. Layer 2 holds the player, enemies and pickups;
     * it is the only layer moveSprite moves and sortLayer orders.
     */
    private static short[][] spriteX = new short[4][];
    private static short[][] spriteY = new short[4][];
    private static short[][] spriteImage = new short[4][];
    /**
     * Bucket range each sprite was registered in, packed left << 12 | top << 8 | right << 4 |
     * bottom with four bits each, so unregisterSprite can find its entries again.
     */
    private static short[][] spriteCells = new short[4][];
    // bit 0: slot in use, remaining bits: index in the visible list (-1 when not visible)
    private static short[][] spriteState = new short[4][];
    /**
     * Number of slots addSprite scans for a free one in each layer; loadMap resets it to 0
     * together with the arrays.
     */
    private static int[] spriteCapacity = new int[4];
    /**
     * Slot lists per layer for the buckets in view, rebuilt by scrollCamera; removeSprite leaves
     * -1 holes that painting and sorting skip.
     */
    private static int[][] visibleSprites = new int[4][];
    private static int[] visibleCount = new int[4];
    /**
     * One byte per tile, indexed tileY * mapTileWidth + tileX; nonzero blocks movement. placeChunk
     * copies each chunk's collision cells in, and an uncollected pickup marks its own tile
     * blocked.
     */
    static byte[] collisionMap = new byte[5184];
    /**
     * Number of 64-pixel buckets across and down the map, rounded up: a 384-pixel map gives 6
     * buckets, a 400-pixel one gives 7.
     */
    private static int gridColumns;
    private static int gridRows;
    // each entry packs (layer << 16 | slot), -1 marks a free entry
    private static int[][] gridCells;
    /**
     * Bucket rectangle the visible lists were last built from; loadMap sets all four to -1 so the
     * first scroll always rebuilds the lists.
     */
    private static int visibleLeft;
    private static int visibleTop;
    private static int visibleRight;
    private static int visibleBottom;
    /**
     * Item id of the latest pickup, set just before its message dialog opens.
     */
    static int lastPickupItem;
    /**
     * Top-left of the player sprite in map pixels. The feet box used for collision, triggers and
     * pickups is 16 by 10 pixels at offset (4, 14).
     */
    static int playerX;
    static int playerY;
    /**
     * 0 up, 1 right, 2 down, 3 left, as set by stepPlayer; it picks one of four rows of three
     * player images.
     */
    static int playerDirection;
    /**
     * Cycles 0 to 3 while walking and rests at 1; frame 3 reuses image 1, which gives the sequence
     * 0, 1, 2, 1.
     */
    private static int walkFrame;
    private static int playerFrame;
    private static int walkFrameDelay;
    private static int walkFrameTimer;
    /**
     * Ticks left during which enemies only wander and cannot start a battle; loadMap sets 40 for
     * transition state 3, and paintLayer blinks the player while it runs.
     */
    private static int invulnerableTicks;
    private static boolean playerMoved;
    /**
     * Slot of the player in layer 2, or -1 when the map was loaded without a player.
     */
    private static int playerSprite;
    /**
     * When false the camera stays put and paintLayer hides the player sprite.
     */
    static boolean cameraFollows;
    /**
     * Sixteen roaming enemy groups. Each has a layer-2 slot (-1 when empty or beaten), a
     * difficulty 0 to 3, a home tile, a facing and a countdown to its next heading choice.
     */
    private static int[] enemySprite = new int[16];
    private static int[] enemyDifficulty = new int[16];
    private static int[] enemyHomeX = new int[16];
    private static int[] enemyHomeY = new int[16];
    private static int[] enemyDirection = new int[16];
    private static int[] enemyThinkTimer = new int[16];
    /**
     * Three party members per group at index group * 3 + member, -1 for an empty member;
     * enemyLevels uses the same layout.
     */
    private static int[] enemyTypes = new int[48];
    private static int[] enemyLevels = new int[48];
    /**
     * Counts 0 to 5; halved, it selects one of three walk frames, so each enemy frame shows for
     * two ticks.
     */
    private static int enemyAnimTick;
    /**
     * Layer-2 slot of each of 16 pickups, -1 when free; pickupItem holds the item id, or -1 for a
     * pickup already collected on an earlier visit.
     */
    private static int[] pickupSprite = new int[16];
    private static int[] pickupItem = new int[16];
    /**
     * Up to 16 entities that react to the player; the entity's x and y with triggerWidth and
     * triggerHeight form the hit box.
     */
    static Animation[] triggerEntities = new Animation[16];
    private static int[] triggerWidth = new int[16];
    private static int[] triggerHeight = new int[16];
    /**
     * Byte 0 is the arm state of a touch trigger (2 armed but the player must be outside first, 1
     * ready, 0 spent), byte 1 the mode (1 means press to talk), and byte 2 is 1 while the player
     * stands in a talk trigger's range.
     */
    private static int[] triggerFlags = new int[16];
    /**
     * Set by moveSprite; update re-sorts layer 2 once at the end of the tick rather than after
     * every move.
     */
    private static boolean sortPending;
    /**
     * 0 walking, 1 battle intro, 2 dialog open, 3 after a dialog tied to an entity, 4 leaving the
     * map, 5 world map shown.
     */
    static int worldState;
    /**
     * Counts ticks of the battle intro or exit wipe; after 15 the change is committed.
     */
    static int transitionTicks;
    private static boolean battlePending;
    private static int battleEnemy;
    /**
     * Target map and the side of it the player enters by, as passed to beginExit.
     */
    private static int exitMapId;
    private static int exitDirection;
    static int currentMapId;
    /**
     * Area number from the map header; it selects the world-map region and is compared with quest
     * areas.
     */
    static int mapArea;
    private static int musicType;
    /**
     * Map position in world-map units from the header; loadWorldMap reads the same bytes for every
     * map.
     */
    static int mapWorldX;
    static int mapWorldY;
    /**
     * Record ids from the header for the sprite set (background colour and image ids), the chunk
     * layout and the area data.
     */
    private static int spriteSetRecord;
    private static int layoutRecord;
    private static int mapDataRecord;
    /**
     * Map size in chunks. The header values are replaced by the random-section size, or by the
     * fixed layout's own size when the layout is fixed and not sectioned.
     */
    private static int roomColumns;
    private static int roomRows;
    /**
     * Header column count kept before roomColumns may be overwritten; fixed layouts index their
     * chunks row by row with this stride.
     */
    private static int roomStride;
    /**
     * Fixed layouts place stored chunks in order and carry no spawn masks; otherwise
     * generateLayout builds the map from chunk types.
     */
    private static boolean fixedLayout;
    /**
     * Read from the layout record; when set, loadMap shows only one randomRoomWidth by
     * randomRoomHeight window of the stored chunks.
     */
    private static boolean randomSection;
    private static int sectionCount;
    /**
     * Read from the area record as entry 5 for the battle screen.
     */
    static int battleMapId = 0;
    private static int backgroundRed;
    private static int backgroundGreen;
    private static int backgroundBlue;
    /**
     * Variant count and first global variant index for each of the 14 chunk types; every other
     * chunk table is indexed by chunkVariantStart[type] + variant.
     */
    private static int[] chunkVariantCount;
    private static int[] chunkVariantStart;
    /**
     * Sprite count per layer for each variant, four entries per variant.
     */
    private static int[] chunkLayerSpriteCount;
    private static int[] chunkTriggerCount;
    /**
     * Start offsets of each variant's data in the flat sprite, collision, spawn and trigger
     * arrays; loadMap advances all offsets in step while reading.
     */
    private static int[] chunkSpriteStart;
    private static int[] chunkCollisionStart;
    private static int[] chunkEnemySpawnStart;
    private static int[] chunkPickupSpawnStart;
    private static int[] chunkTriggerStart;
    /**
     * Four edge ids per variant in the order top, right, bottom, left, -1 for an edge stored as
     * 255; two neighbouring chunks fit when their facing edges hold the same id.
     */
    private static int[] chunkEdges;
    /**
     * Sprite positions in tiles relative to the chunk corner, and image ids already mapped through
     * the sprite set; an image of 65535 is skipped when loading and placing.
     */
    private static int[] chunkSpriteX;
    private static int[] chunkSpriteY;
    private static int[] chunkSpriteImage;
    /**
     * 36 cells per variant, row-major over the 6 by 6 chunk, each 0 or 1; the spawn masks use the
     * same layout.
     */
    private static byte[] chunkCollision;
    private static byte[] chunkEnemySpawn;
    private static byte[] chunkPickupSpawn;
    /**
     * Three ints per trigger: tile x, tile y within the chunk, and the entity id passed to
     * GameCore.addEntity.
     */
    private static int[] chunkTriggers;
    /**
     * Spawn thresholds compared as roll <= chance with a roll of 0 to 99, so a chance of 30 passes
     * 31 of the 100 roll values.
     */
    private static int pickupChance;
    private static int enemyChance;
    /**
     * Upper bound of the random party size, which runs from 1 to this value.
     */
    private static int maxPartySize;
    /**
     * Pairs of (kind, threshold). A roll of 0 to 99 takes the last pair in order whose threshold
     * is at most the roll, and falls back to the first kind; pickupTable works the same way with
     * item ids.
     */
    private static short[] enemyTable;
    private static short[] pickupTable;
    /**
     * Level range from the area record for rolling each group's level.
     */
    private static int minEnemyLevel;
    private static int maxEnemyLevel;
    /**
     * Seed from GameCore.mapSeeds for the map; nextMapRandom also overwrites it with each value
     * drawn.
     */
    static int mapSeed;
    /**
     * Generator for layout, spawn and pickup rolls, reseeded from the map's seed by every loadMap,
     * so those results repeat on each load of the same map.
     */
    static Random mapRandom;
    /**
     * Per side, 0 top, 1 right, 2 bottom, 3 left: whether the header names a target map for that
     * side.
     */
    private static boolean[] exitOpen = new boolean[4];
    static int[] exitTarget = new int[4];
    /**
     * Exit corner on the path grid, chosen by generateLayout; multiplied by six it gives the
     * arrival tile.
     */
    private static int[] exitCellX = new int[4];
    private static int[] exitCellY = new int[4];
    /**
     * Arrival tile in the target map for each side from the header; 255 means use the target map's
     * own exit corner instead.
     */
    private static int[] exitArrivalX = new int[4];
    private static int[] exitArrivalY = new int[4];
    /**
     * Chunk grid of a generated map; pathColumns and pathRows are one larger because pathGrid
     * holds the corners between chunks.
     */
    private static int layoutColumns;
    private static int layoutRows;
    private static int pathColumns;
    private static int pathRows;
    /**
     * Chunk type and variant per layout cell, -1 while unset; placement skips cells still at -1.
     */
    private static int[] layoutChunkType;
    private static byte[] layoutVariant;
    /**
     * 1 marks a corner that lies on a path; each chunk's type comes from its four corners.
     */
    private static int[] pathGrid;
    /**
     * Image drawn at the dialog's left, -1 for none.
     */
    private static int dialogPortrait;
    private static String dialogPage;
    private static String dialogText;
    /**
     * Page shown and total pages, counted once by showDialog.
     */
    private static int dialogPageIndex;
    private static int dialogPageCount;
    /**
     * Entity paused while its dialog is open and released once the last page is passed.
     */
    private static Animation dialogEntity;
    /**
     * True for dialogs without an entity, which return to state 0 on closing instead of 3.
     */
    private static boolean dialogReturnsToWorld;
    static int scriptPortrait;
    /**
     * Keeps returnMapId through the next loadMap, which otherwise clears it when the new map sets
     * no warp.
     */
    static boolean keepReturnPoint = false;
    /**
     * Clip playing for the map, -1 when music is off; loadMap restarts music only when the
     * selected track differs from this.
     */
    static int currentTrack = -1;
    /**
     * Track held back when the map loads on a battle return; it starts only when the results panel
     * is dismissed.
     */
    private static int deferredTrack = -1;
    /**
     * Scratch keys for sortLayer, doubled in size until they hold the visible count.
     */
    private static int[] sortKeys = new int[32];
    private static int floodCounter;
    /**
     * Value floodFill stamps into floodTarget over cells where floodSource is 0, within floodWidth
     * by floodHeight.
     */
    private static int floodValue;
    private static int floodWidth;
    private static int floodHeight;
    private static int[] floodSource;
    private static int[] floodTarget;
    /**
     * Largest variant count over all chunk types; it sizes the candidate arrays in generateLayout.
     */
    private static int maxVariants;
    /**
     * Number of map records, -1 until loadWorldMap runs.
     */
    private static int mapCount = -1;
    /**
     * Position, size and area of every map in world-map units, plus four exit targets each;
     * loadWorldMap fills them and closeWorldMap drops them.
     */
    private static int[] worldMapX;
    private static int[] worldMapY;
    private static int[] worldMapWidth;
    private static int[] worldMapHeight;
    private static int[] worldMapExits;
    private static int[] worldMapArea;
    /**
     * Bounding box of the maps in the area being shown, used to scale the world map.
     */
    private static int areaMinX;
    private static int areaMinY;
    private static int areaMaxX;
    private static int areaMaxY;
    private static boolean worldMapLoaded;
    private static String worldMapHint = GameCore.getText(18);

    /**
     * Sets up the world mode after another screen, according to GameCore.mapTransitionState, then loads
     * GameCore.pendingMapId (or reloads currentMapId) and centres the camera on the player's feet.
     */
    public static void enterWorld() {
        // Menu mode 3 and cleared commands and soft-key scripts give the world its own input set
        // before anything loads.
        GameCore.menuMode = 3;
        InputCanvas.clearCommands();
        InputCanvas.clearSoftKeyScripts();
        scriptPortrait = -1;
        GameScreen.battleMode = 0;
        worldPhase = 0;
        // State 1 is the return from a battle: the group that started it is marked beaten, so
        // loadMap removes its sprite.
        if (GameCore.mapTransitionState == 1) {
            if (savedEnemyIndex != -1) {
                savedEnemyDefeated[savedEnemyIndex] = true;
            }
            GameCanvas.audio.playClip(10, false);
        } else {
            // State 2 leaves the world entirely: the map is released and screen 6 takes over
            // without loading anything.
            if (GameCore.mapTransitionState == 2) {
                releaseMap();
                GameCore.mapTransitionState = 0;
                GameCore.pendingMapId = -1;
                GameScreen.nextScreen = 6;
                mapReady = false;
                return;
            }
            // Only states 1, 3 and 4 keep the snapshot; any other entry forgets it, so loadMap
            // uses fresh rolls and spawn positions.
            if (GameCore.mapTransitionState != 3 && GameCore.mapTransitionState != 4) {
                savedEnemyPositions = null;
                savedEnemyDefeated = null;
                savedEnemyTypes = null;
                savedEnemyLevels = null;
            }
        }
        // A plain entry clears all combatants; the others release only the entity held from
        // before.
        if (GameCore.mapTransitionState == 0) {
            GameCore.clearCombatants();
        } else if (heldEntity != null) {
            heldEntity.waiting = false;
            heldEntity = null;
        }
        // A battle return uses results mode, so the reward fields show over the load.
        startLoading(GameCore.mapTransitionState == 1 ? 2 : 1);
        // A large provisional total keeps this first step from ending the load; loadMap then sets
        // the real total with a base of 2, which covers this step and the one after the load.
        loadingTotal = 1000;
        advanceLoading();
        // With no pending map the current one is reloaded.
        if (GameCore.pendingMapId == -1) {
            GameCore.pendingMapId = currentMapId;
        }
        // mapTargetX is passed as the exit side to arrive by; transition state 3 makes the player
        // start invulnerable.
        loadMap(GameCore.pendingMapId, GameCore.mapTargetX, savedEnemyPositions, savedEnemyDefeated, savedEnemyTypes,
                savedEnemyLevels, false, GameCore.mapTransitionState == 3, 2, 0);
        GameCore.pendingMapId = -1;
        // Restoring goes through movePlayerTo, so the saved position passes the usual collision
        // checks.
        if (GameCore.mapTransitionState == 1 || GameCore.mapTransitionState == 3
                || GameCore.mapTransitionState == 4) {
            movePlayerTo(savedPlayerX, savedPlayerY);
            playerDirection = savedPlayerDirection;
        }
        // Centres on the middle of the player's 16 by 10 feet box.
        centerCamera(playerX + 4 + 8, playerY + 14 + 5);
        GameCore.mapTransitionState = 0;
        GameCore.runScript(0, false);
        // The second step covered by loadMap's base of 2; it brings the progress to the total and
        // ends the load.
        advanceLoading();
    }

    public static void setState(int state) {
        worldState = state;
    }

    /**
     * Runs one world tick. While a loading screen is up it only waits for the results panel to be
     * dismissed. Otherwise, in phase 0, it handles the world-map and menu keys, moves the player,
     * runs the map logic for the current worldState, and finally switches screen when a map change
     * or a battle is pending, always releasing the map first.
     */
    public static void update() {
        if (loadingMode != 0) {
            // The panel closes on any key, but only after loading has finished and any level-up
            // effect has played; the map's music then starts if it was held back.
            if (loadingMode == 2 && loadingDone && InputCanvas.pressedKeys != 0
                    && (effectIdle || levelUpEffect.finished)) {
                loadingMode = 0;
                if (deferredTrack != -1) {
                    GameCanvas.audio.stopClip();
                    GameCanvas.audio.playClip(deferredTrack, true);
                    deferredTrack = -1;
                }
            }
            return;
        }
        // Nothing in the world runs while screen 4 is the next screen.
        if (GameScreen.nextScreen == 4) {
            return;
        }
        if (worldPhase == 0) {
            // Key 0x40000 toggles the world map, only while walking or already on the map; reading
            // every map header is shown as a two-step load.
            if ((InputCanvas.pressedKeys & 0x40000) != 0 && (worldState == 0 || worldState == 5)) {
                if (!worldMapLoaded) {
                    worldState = 5;
                    startLoading(1);
                    loadingTotal = 2;
                    advanceLoading();
                    loadWorldMap(mapArea);
                    advanceLoading();
                } else {
                    worldState = 0;
                    closeWorldMap();
                }
            }
            // Horizontal and vertical keys go through separate calls, so a diagonal press moves 6
            // pixels on each axis with its own collision check, and the vertical call sets the
            // final facing.
            if ((InputCanvas.heldKeys & 0x804) != 0) {
                stepPlayer(-1, 0);
            } else if ((InputCanvas.heldKeys & 0x2008) != 0) {
                stepPlayer(1, 0);
            }
            if ((InputCanvas.heldKeys & 0x201) != 0) {
                stepPlayer(0, -1);
            } else if ((InputCanvas.heldKeys & 0x8002) != 0) {
                stepPlayer(0, 1);
            }
            if (worldState == 0) {
                // Every 5 ticks each hero's two pools gain 1 point, capped at the stat
                // two entries later.
                if (++regenTicks >= 5) {
                    regenTicks = 0;
                    for (int hero = 0; hero < 2; hero++) {
                        for (int pool = 0; pool < 2; pool++) {
                            // Pools sit at 4 + hero and 8 + hero: hero 0 gains entry 4 capped by
                            // entry 6 and entry 8 capped by entry 10.
                            int index = hero + 4 + (pool << 2);
                            int cap = GameCore.statValues[index + 2];
                            GameCore.statValues[index] += 1;
                            if (GameCore.statValues[index] > cap) {
                                GameCore.statValues[index] = cap;
                            }
                        }
                    }
                }
                // Key 0x20000 opens screen 5 with a full snapshot; savedEnemyIndex -1 beats no
                // group, and transition state 4 restores everything on the way back.
                if ((InputCanvas.pressedKeys & 0x20000) != 0 && GameScreen.nextScreen == 0) {
                    saveWorldState(-1);
                    GameCore.mapTransitionState = 4;
                    releaseMap();
                    GameScreen.nextScreen = 5;
                    return;
                }
            }
            if (mapLoaded) {
                if (cameraFollows) {
                    centerCamera(playerX + 4 + 8, playerY + 14 + 5);
                }
                if (worldState == 0) {
                    // The walk cycle advances one frame every walkFrameDelay ticks, only on ticks
                    // where stepPlayer ran; standing still resets it to the resting frame 1.
                    if (playerMoved) {
                        if (++walkFrameTimer >= walkFrameDelay) {
                            walkFrameTimer = 0;
                            if (++walkFrame >= 4) {
                                walkFrame = 0;
                            }
                        }
                        playerMoved = false;
                    } else {
                        walkFrame = 1;
                    }
                    // Frame 3 maps back to frame 1: facing 2 with walkFrame 3 gives playerFrame 7
                    // and image 14.
                    if (walkFrame < 3) {
                        playerFrame = playerDirection * 3 + walkFrame;
                    } else {
                        playerFrame = playerDirection * 3 + (walkFrame - 2);
                    }
                    if (invulnerableTicks > 0) {
                        invulnerableTicks--;
                    }
                    if (playerSprite != -1) {
                        spriteImage[2][playerSprite] = (short) (7 + playerFrame);
                    }
                    GameCore.processQueue();
                    // A quest finished during the queue run is announced with text 647.
                    if (GameCore.finishedQuestSlot != -1) {
                        GameCore.finishedQuestSlot = -1;
                        showDialog(647, -1, null);
                    }
                    // The active quest completes while the player is in its area.
                    if (GameCore.activeQuestIndex != -1 && mapArea == GameCore.questArea[GameCore.activeQuestIndex]) {
                        GameCore.completeQuest(GameCore.activeQuestIndex, false);
                    }
                    if (++enemyAnimTick >= 6) {
                        enemyAnimTick = 0;
                    }
                    // Only groups whose sprite sits in a visible list think and move, so groups
                    // outside the buckets in view stay frozen.
                    for (int enemy = 0; enemy < 16; enemy++) {
                        if (enemySprite[enemy] != -1) {
                            int sprite = enemySprite[enemy];
                            if (spriteState[2][sprite] >> 1 != -1) {
                                short enemyX = spriteX[2][sprite];
                                short enemyY = spriteY[2][sprite];
                                int direction = enemyDirection[enemy];
                                int dx = enemyX - playerX;
                                int dy = enemyY - playerY;
                                // Within 96 pixels (96 squared is 9216) counts as near; the same
                                // radius limits how far a group may stray from its home tile.
                                boolean near = dx * dx + dy * dy <= 9216;
                                int speed;
                                int behaviour;
                                // Difficulty sets speed and mood: 0 flees when near, 1 chases when
                                // near on 9 of 16 rolls, 2 chases when near, 3 always chases at
                                // speed 6; otherwise the group wanders (behaviour 1).
                                switch (enemyDifficulty[enemy]) {
                                    case 0:
                                        speed = 2;
                                        if (near) {
                                            behaviour = 0;
                                            break;
                                        }
                                        behaviour = 1;
                                        break;
                                    case 1:
                                        speed = 4;
                                        if (near && (GameCanvas.nextRandom() & 0xf) < 9) {
                                            behaviour = 2;
                                            break;
                                        }
                                        behaviour = 1;
                                        break;
                                    case 2:
                                        speed = 5;
                                        if (near) {
                                            behaviour = 2;
                                            break;
                                        }
                                        behaviour = 1;
                                        break;
                                    default:
                                        speed = 6;
                                        behaviour = 2;
                                        break;
                                }
                                // While the player is invulnerable every group wanders.
                                if (invulnerableTicks > 0) {
                                    behaviour = 1;
                                }
                                // A new heading is picked only when the countdown runs out; it
                                // then restarts at 5 to 20 ticks.
                                enemyThinkTimer[enemy]--;
                                if (enemyThinkTimer[enemy] <= 0) {
                                    enemyThinkTimer[enemy] = 5 + (GameCanvas.nextRandom() & 0xf);
                                    if (behaviour != 1) {
                                        // Chasing picks an axis weighted by distance: with dx 60
                                        // and dy 20, 60 times one roll is compared with 20 times
                                        // another, so the horizontal gap usually closes first. dx
                                        // is enemy minus player, so a negative dx turns the group
                                        // right (1), toward the player.
                                        int bias = Math.abs(dx) * (GameCanvas.nextRandom() % 100)
                                                - Math.abs(dy) * (GameCanvas.nextRandom() % 100);
                                        if (dx != 0 && bias >= 0) {
                                            if (dx != 0) {
                                                if (dx < 0) {
                                                    direction = 1;
                                                } else if (dx > 0) {
                                                    direction = 3;
                                                }
                                            }
                                        } else if (dy < 0) {
                                            direction = 2;
                                        } else if (dy > 0) {
                                            direction = 0;
                                        }
                                    } else if (behaviour == 1) {
                                        direction = GameCanvas.nextRandom() % 5;
                                    }
                                    // Fleeing turns the chase heading around: (1 + 2) & 3 gives 3.
                                    if (behaviour == 0) {
                                        direction = direction + 2 & 3;
                                    }
                                }
                                // Wandering halves the speed: 5 becomes 2.
                                if (behaviour == 1) {
                                    speed >>= 1;
                                }
                                int offset;
                                // directionOffset stores each component plus one, so subtracting
                                // one gives -1, 0 or 1; times the speed this is the step in
                                // pixels.
                                int unitX = ((offset = directionOffset(direction)) >> 16 & 0xfff) - 1;
                                int unitY = (offset & 0xfff) - 1;
                                int stepX = unitX * speed;
                                int stepY = unitY * speed;
                                // The step is dropped when it would end more than 96 pixels from
                                // the home tile (home tile times 16), which keeps each group near
                                // where it spawned.
                                int homeDx = (enemyHomeX[enemy] << 4) - (enemyX + stepX);
                                int homeDy = (enemyHomeY[enemy] << 4) - (enemyY + stepY);
                                if (homeDx * homeDx + homeDy * homeDy > 9216) {
                                    stepY = 0;
                                    stepX = 0;
                                }
                                if (direction != 4) {
                                    enemyDirection[enemy] = direction;
                                }
                                int baseImage;
                                switch (enemyDifficulty[enemy]) {
                                    case 0:
                                        baseImage = 1324;
                                        break;
                                    case 1:
                                        baseImage = 1336;
                                        break;
                                    case 2:
                                        baseImage = 1348;
                                        break;
                                    default:
                                        baseImage = 1360;
                                        break;
                                }
                                // Twelve images per difficulty, three per facing, and
                                // enemyAnimTick >> 1 gives frame 0 to 2: difficulty 1 facing left
                                // at tick 5 shows 1336 + 9 + 2 = 1347.
                                spriteImage[2][sprite] = (short) (baseImage + enemyDirection[enemy] * 3 + (enemyAnimTick >> 1));
                                moveSprite(sprite, enemyX + stepX, enemyY + stepY);
                                // Contact is within 16 pixels (16 squared is 256), measured from
                                // the position before this tick's step.
                                if (dx * dx + dy * dy < 256) {
                                    // The intro starts once. Members are filled from the front by
                                    // loadMap, so the count of non-empty entries equals the number
                                    // copied into GameScreen.
                                    if (invulnerableTicks <= 0 && worldState != 1) {
                                        worldState = 1;
                                        transitionTicks = 0;
                                        battleEnemy = enemy;
                                        GameCanvas.audio.playClip(9, false);
                                        int partySize = 0;
                                        for (int member = 0; member < 3; member++) {
                                            if (enemyTypes[enemy * 3 + member] != -1) {
                                                partySize++;
                                            }
                                        }
                                        GameScreen.enemyIds = new int[partySize];
                                        GameScreen.enemyLevels = new int[partySize];
                                        GameScreen.difficulty = enemyDifficulty[enemy];
                                        for (int member = 0; member < partySize; member++) {
                                            GameScreen.enemyIds[member] = enemyTypes[enemy * 3 + member];
                                            GameScreen.enemyLevels[member] = enemyLevels[enemy * 3 + member];
                                        }
                                    }
                                    // Once one group is in contact, the remaining groups are not
                                    // checked this tick.
                                    break;
                                }
                            }
                        }
                    }
                    collectPickups();
                } else if (worldState == 1) {
                    // The battle intro runs 16 ticks; then battlePending sends the world to the
                    // battle screen at the end of this call.
                    if (++transitionTicks > 15) {
                        battlePending = true;
                    }
                } else if (worldState == 4) {
                    // After the exit wipe the target map becomes pending; the arrival tile comes
                    // from this map's header for the side left through, and when that is 255
                    // mapTargetX tells loadMap to use the target map's exit corner on the entry
                    // side.
                    if (++transitionTicks > 15) {
                        GameCore.pendingMapId = exitMapId;
                        // exitDirection is the entry side, so turning it around gives the side
                        // left through: leaving right (1) stores exitDirection 3, and arrival is 1
                        // again.
                        int arrival = exitDirection + 2 & 3;
                        if (exitArrivalX[arrival] == 255) {
                            GameCore.mapTargetX = exitDirection;
                        } else {
                            GameCore.mapTargetX = -1;
                            GameCore.playerTileX = exitArrivalX[arrival];
                            GameCore.playerTileY = exitArrivalY[arrival];
                        }
                    }
                } else if (worldState == 2 && (InputCanvas.pressedKeys & 0x10) != 0) {
                    if (++dialogPageIndex >= dialogPageCount) {
                        worldState = 3;
                        dialogText = null;
                        dialogPage = null;
                        if (dialogEntity != null) {
                            dialogEntity.waiting = false;
                        }
                        dialogEntity = null;
                        if (dialogReturnsToWorld) {
                            worldState = 0;
                        }
                    } else {
                        dialogPage = GameCore.getTextPage(dialogTextWidth, 46, dialogPageIndex, dialogText);
                    }
                }
                // Triggers are not checked while a dialog is open.
                if (worldState != 2) {
                    updateTriggers();
                }
                if (sortPending) {
                    sortPending = false;
                    sortLayer(2);
                }
            }
            // A pending map from an exit, warp or script leaves through screen 2 after the map is
            // released.
            if (GameCore.pendingMapId != -1) {
                releaseMap();
                GameScreen.nextScreen = 2;
            }
            // The snapshot records battleEnemy, so that group is marked beaten when the world is
            // entered again with transition state 1.
            if (battlePending) {
                saveWorldState(battleEnemy);
                releaseMap();
                GameScreen.nextScreen = 1;
            }
        }
    }

    /**
     * Sets up a warp to one of five fixed map and tile pairs. Any other value only returns to
     * state 0. A warp to the current map is dropped by clearing pendingMapId.
     */
    public static void selectWarp(int destination) {
        // mapTargetX -1 makes loadMap place the player by tile.
        GameCore.mapTargetX = -1;
        switch (destination) {
            case 0:
                GameCore.playerTileX = 18;
                GameCore.playerTileY = 12;
                GameCore.pendingMapId = 1;
                break;
            case 1:
                GameCore.playerTileX = 15;
                GameCore.playerTileY = 7;
                GameCore.pendingMapId = 22;
                break;
            case 2:
                GameCore.playerTileX = 10;
                GameCore.playerTileY = 7;
                GameCore.pendingMapId = 47;
                break;
            case 3:
                GameCore.playerTileX = 9;
                GameCore.playerTileY = 10;
                GameCore.pendingMapId = 79;
                break;
            case 4:
                GameCore.playerTileX = 18;
                GameCore.playerTileY = 12;
                GameCore.pendingMapId = 116;
                break;
            default:
                worldState = 0;
                return;
        }
        if (currentMapId == GameCore.pendingMapId) {
            GameCore.pendingMapId = -1;
        }
    }

    /**
     * Works as a two-way switch. With a return point held it sends the player back there, or only
     * clears it when already on that map; otherwise, if the map offered a warp destination, it
     * records the current tile and map and warps away. keepReturnPoint carries the point through
     * the next loadMap.
     */
    public static void toggleReturnWarp() {
        if (returnMapId != -1) {
            if (returnMapId != currentMapId) {
                GameCore.playerTileX = returnTileX;
                GameCore.playerTileY = returnTileY;
                GameCore.pendingMapId = returnMapId;
                keepReturnPoint = true;
            }
            returnMapId = -1;
            return;
        }
        if (warpDestination != -1) {
            // Tile of the sprite's top-left corner: pixel 100 gives tile 6.
            returnTileX = playerX / 16;
            returnTileY = playerY / 16;
            returnMapId = currentMapId;
            keepReturnPoint = true;
            selectWarp(warpDestination);
            // A warp that selectWarp dropped starts no load, so there is nothing to carry the
            // point through.
            if (GameCore.pendingMapId == -1) {
                keepReturnPoint = false;
            }
        }
    }

    /**
     * Stores the player position and direction, plus each enemy slot's position and whether it is
     * empty, and copies of the enemy parties and levels, which loadMap rerolls in the live arrays.
     * It sets pendingMapId to the current map so the next entry reloads it.
     */
    public static void saveWorldState(int enemyIndex) {
        savedEnemyIndex = enemyIndex;
        savedPlayerX = playerX;
        savedPlayerY = playerY;
        savedPlayerDirection = playerDirection;
        // New arrays each time: loadMap adopts the saved party arrays as its live ones, so reusing
        // them would let the next roll write into a later snapshot.
        savedEnemyPositions = new int[32];
        savedEnemyDefeated = new boolean[16];
        savedEnemyTypes = new int[48];
        savedEnemyLevels = new int[48];
        System.arraycopy(enemyTypes, 0, savedEnemyTypes, 0, 48);
        System.arraycopy(enemyLevels, 0, savedEnemyLevels, 0, 48);
        for (int enemy = 0; enemy < 16; enemy++) {
            int sprite = enemySprite[enemy];
            // A group without a sprite was empty or already beaten; saving it as defeated keeps it
            // gone after the reload.
            savedEnemyDefeated[enemy] = sprite == -1;
            if (sprite != -1) {
                savedEnemyPositions[enemy << 1] = spriteX[2][sprite];
                savedEnemyPositions[(enemy << 1) + 1] = spriteY[2][sprite];
            }
        }
        GameCore.pendingMapId = currentMapId;
    }

    /**
     * Draws the world, then, in phase 0 with a ready map and no loading screen, the talk-trigger
     * markers, combat overlays, the two corner buttons and both heroes' two stat bars, and finally
     * the menus on top.
     */
    public static void paint(Graphics graphics) {
        paintWorld(graphics);
        if (loadingMode != 0) {
            return;
        }
        if (!mapReady) {
            return;
        }
        if (GameScreen.nextScreen == 4) {
            return;
        }
        if (worldPhase == 0) {
            int bob;
            // Triangle wave 0, 1, 2, 3, 4, 3, 2, 1 over eight ticks, halved below for the marker
            // bob.
            if ((bob = GameCanvas.tickCount & 7) >= 4) {
                bob = 8 - bob;
            }
            if (worldState == 0) {
                for (int trigger = 0; trigger < 16; trigger++) {
                    Animation entity;
                    // A marker floats above each talk trigger whose in-range byte is 1.
                    if ((entity = triggerEntities[trigger]) != null && (triggerFlags[trigger] >> 16 & 0xff) == 1) {
                        graphics.drawImage(GameCore.loadImage(1519), entity.x - cameraX + 7,
                                entity.y - cameraY + (bob >> 1) - 14, 0);
                    }
                }
            }
            GameCore.drawCombat(graphics, -cameraX, -cameraY);
            if (worldState == 0 && currentMapId != 136) {
                Image image;
                int width = (image = GameCore.loadImage(1589)).getWidth();
                int height = image.getHeight();
                int buttonY = GameCanvas.screenHeight - height - 2;
                // swapSides mirrors which bottom corner gets which button.
                int firstButtonX = InputCanvas.swapSides ? 2 : GameCanvas.screenWidth - 2 - width;
                graphics.drawImage(image, firstButtonX, buttonY, 0);
                GameCore.drawString(graphics, firstButtonX + 2, buttonY + 3, "|");
                int secondButtonX = InputCanvas.swapSides ? GameCanvas.screenWidth - 2 - width : 2;
                graphics.drawImage(image, secondButtonX, buttonY, 0);
                GameCore.drawString(graphics, secondButtonX + 2, buttonY + 3, "`");
                int panelX = GameCanvas.screenWidth - width - 2;
                graphics.drawImage(GameCore.loadImage(1589), panelX, 0, 0);
                graphics.drawImage(GameCore.loadImage(1587), panelX + 1, 3, 0);
                int panelY = height;
                graphics.drawImage(GameCore.loadImage(1589), panelX, panelY, 0);
                graphics.drawImage(GameCore.loadImage(1588), panelX + 1, panelY + 3, 0);
                // Each bar is 20 pixels wide and right-aligned: value * 20 / max is the bright
                // part, so 30 of 120 gives 5 bright pixels with 15 dark ones to their left. pool 0
                // is the green bar, pool 4 the blue one.
                for (int hero = 0; hero < 2; hero++) {
                    for (int pool = 0; pool <= 4; pool += 4) {
                        int barRight = GameCanvas.screenWidth - width - 4;
                        int barY = height / 2 - 2 + hero * height + (pool == 0 ? 0 : 3);
                        int filled = GameCore.statValues[hero + 4 + pool] * 20 / GameCore.statValues[hero + 6 + pool];
                        graphics.setColor(0, 0, 0);
                        graphics.drawRect(barRight - 20 - 1, barY - 1, 22, 2);
                        int fillX = barRight - filled;
                        if (pool == 0) {
                            graphics.setColor(0, 255, 0);
                        } else {
                            graphics.setColor(128, 128, 200);
                        }
                        graphics.drawLine(fillX, barY, fillX + filled, barY);
                        int empty;
                        if ((empty = 20 - filled) > 0) {
                            int emptyX = fillX - empty;
                            if (pool == 0) {
                                graphics.setColor(0, 128, 0);
                            } else {
                                graphics.setColor(64, 64, 148);
                            }
                            graphics.drawLine(emptyX, barY, emptyX + empty, barY);
                        }
                    }
                }
            }
        }
        GameCanvas.paintMenus(graphics);
    }

    /**
     * Counts one loading step and repaints at once. repaint plus serviceRepaints on this thread
     * draws the bar during long blocking work, with GameCanvas.updating cleared for the call and
     * restored after. At the total, results mode (2) stays up until dismissed; other modes end.
     */
    public static final void advanceLoading() {
        // Each step counts, and the synchronous repaint below draws it before the caller's
        // blocking work continues.
        loadingProgress++;
        repaintPending = true;
        GameCanvas.needsPaint = true;
        GameCanvas.needsUpdate = false;
        boolean paintActive = GameCanvas.updating;
        GameCanvas.updating = false;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        GameCanvas.updating = paintActive;
        if (loadingProgress >= loadingTotal) {
            loadingDone = true;
            if (loadingMode != 2) {
                loadingMode = 0;
            }
            InputCanvas.keyBuffer = 0;
            InputCanvas.commitKeys();
        }
    }

    /**
     * Resets the loading counters and captures the text and line height for the loading screen. In
     * results mode it also resolves the names of the reward items up to the first -1, loading each
     * item record so its name text id can be read from GameCore.dataRecord[0]; with no items the
     * name list is null and the panel omits that section.
     */
    public static final void startLoading(int mode) {
        loadingMode = mode;
        loadingDone = false;
        loadingProgress = 0;
        loadingTotal = 0;
        repaintPending = false;
        effectIdle = true;
        levelUpEffect = null;
        lineHeight = GameCore.lineHeight;
        loadingText = GameCore.getText(41);
        if (loadingMode == 2) {
            int count = 0;
            if (rewardItems != null) {
                for (int i = 0; i < rewardItems.length && rewardItems[i] != -1; i++) {
                    count++;
                }
            }
            if (count == 0) {
                rewardItemNames = null;
                return;
            }
            rewardItemNames = new String[count];
            // count covered every leading entry before -1, so this loop fills exactly the name
            // array before it returns at the first -1 or the array end.
            for (int i = 0; i < rewardItems.length; i++) {
                if (rewardItems[i] == -1) {
                    return;
                }
                GameCore.loadItem(rewardItems[i]);
                rewardItemNames[i] = GameCore.getText(GameCore.dataRecord[0]);
            }
        }
    }

    /**
     * Ends the results panel under the same conditions as the start of update: any key after
     * loading has finished and the level-up effect, if started, has finished; a held-back track
     * then begins.
     */
    private static void dismissResults() {
        if (loadingMode == 2 && loadingDone && InputCanvas.pressedKeys != 0
                && (effectIdle || levelUpEffect.finished)) {
            loadingMode = 0;
            if (deferredTrack != -1) {
                GameCanvas.audio.stopClip();
                GameCanvas.audio.playClip(deferredTrack, true);
                deferredTrack = -1;
            }
        }
    }

    /**
     * Draws only after advanceLoading asked for it or once loading is done. Results mode shows
     * both heroes' levels and experience within their level, the reward gold and item names, a
     * level-up effect and a blinking prompt.
     */
    public static final void paintLoading(Graphics graphics) {
        // Between steps nothing is redrawn, so a load does not keep repainting the same frame.
        if (!repaintPending && !loadingDone) {
            return;
        }
        repaintPending = false;
        GameCanvas.fillScreen(graphics, 0, 0, 0);
        if (loadingMode == 2) {
            int frameWidth = GameCanvas.screenWidth - 10;
            // The frame leaves four line heights at the bottom for the progress bar.
            int frameHeight = GameCanvas.screenHeight - (lineHeight << 2) - 10;
            int innerWidth = frameWidth - 20;
            int innerHeight = frameHeight - 20;
            OptionList.drawFrame(graphics, 5, 5, frameWidth, frameHeight);
            GameCore.drawString(graphics, 15, 15, GameScreen.labelOverlayA);
            // Entries 0 and 1 are the heroes' levels and entries 2 and 3 their experience.
            String firstLevel = new StringBuffer().append(GameScreen.labelLevel).append(" ").append(GameCore.statValues[0])
                    .toString();
            // Flag 1 (and 2 for the second hero) blinks the level after loading; flag 4 (and 8)
            // adds the level-up label; flag 0x10 (and 0x20) shows the experience reward.
            if ((resultFlags & 1) == 0 || GameCanvas.tickCount % 10 < 5 || !loadingDone) {
                if ((resultFlags & 4) != 0) {
                    firstLevel = new StringBuffer().append("(").append(levelUpLabel).append(") ").append(firstLevel)
                            .toString();
                }
                GameCore.drawString(graphics, 15 + innerWidth - GameCore.measureWidth(firstLevel), 15, firstLevel);
            }
            // The gauge shows experience within the current level: with 150 experience, 100 needed
            // for this level and 250 for the next, it fills 50 of 150.
            GameScreen.drawGauge(graphics, 20, 29, innerWidth - 10, 5,
                    GameCore.statValues[2] - GameCore.getPrevExpNeeded(0),
                    GameCore.getExpNeeded(0) - GameCore.getPrevExpNeeded(0), 255, 124, 234, 2);
            if ((resultFlags & 0x10) != 0) {
                GameCore.drawString(graphics, 15 + (innerWidth >> 1), 25,
                        new StringBuffer().append("+").append(Integer.toString(rewardExp)).toString());
            }
            GameCore.drawString(graphics, 15, 45, GameScreen.labelOverlayB);
            String secondLevel = new StringBuffer().append(GameScreen.labelLevel).append(" ").append(GameCore.statValues[1])
                    .toString();
            if ((resultFlags & 2) == 0 || GameCanvas.tickCount % 10 < 5 || !loadingDone) {
                if ((resultFlags & 8) != 0) {
                    secondLevel = new StringBuffer().append("(").append(levelUpLabel).append(") ").append(secondLevel)
                            .toString();
                }
                GameCore.drawString(graphics, 15 + innerWidth - GameCore.measureWidth(secondLevel), 45, secondLevel);
            }
            GameScreen.drawGauge(graphics, 20, 59, innerWidth - 10, 5,
                    GameCore.statValues[3] - GameCore.getPrevExpNeeded(1),
                    GameCore.getExpNeeded(1) - GameCore.getPrevExpNeeded(1), 255, 124, 234, 2);
            if ((resultFlags & 0x20) != 0) {
                GameCore.drawString(graphics, 15 + (innerWidth >> 1), 55,
                        new StringBuffer().append("+").append(Integer.toString(rewardExp)).toString());
            }
            String rewardLine;
            GameCore.drawString(graphics, 15 + (innerWidth >> 1)
                    - (GameCore.measureWidth(rewardLine = new StringBuffer().append("\u00be +").append(rewardGold)
                            .toString()) >> 1),
                    68, rewardLine);
            // The effect starts once, when loading ends and either hero levelled (bit 1 or 2);
            // clearing effectIdle stops a second start.
            if (loadingDone && effectIdle && (resultFlags & 3) != 0) {
                int entityIndex = GameCore.addEntity(117);
                levelUpEffect = GameCore.entities[entityIndex];
                effectIdle = false;
            }
            if (rewardItemNames != null) {
                GameCore.drawString(graphics, 15, 78, GameCore.getText(640));
                for (int i = 0; i < rewardItemNames.length; i++) {
                    GameCore.drawString(graphics, 35, 88 + i * 10, rewardItemNames[i]);
                }
            }
            // The blinking prompt appears only once the panel can be dismissed.
            if (loadingDone && (effectIdle || levelUpEffect.finished)) {
                String prompt;
                int promptWidth = GameCore.measureWidth(prompt = GameCore.getText(641));
                if (GameCanvas.tickCount % 10 < 5) {
                    GameCore.drawString(graphics, GameCanvas.halfWidth - (promptWidth >> 1), 15 + innerHeight - 10,
                            prompt);
                }
            }
            if (!effectIdle) {
                GameCore.drawCombat(graphics, 0, 0);
            }
        }
        // The bar is 100 pixels wide: progress 15 of 60 fills 25 pixels.
        if (!loadingDone) {
            int barX = GameCanvas.halfWidth - 50;
            int barY = GameCanvas.screenHeight - (GameCanvas.halfHeight >> 1);
            if (loadingMode == 2) {
                barY = GameCanvas.screenHeight - lineHeight * 3;
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRect(barX - 1, barY - 1, 102, lineHeight + 2);
            graphics.setColor(0, 0, 255);
            graphics.fillRect(barX, barY, loadingProgress * 100 / loadingTotal, lineHeight);
            GameCore.drawString(graphics, barX + 1 + (100 - GameCore.measureWidth(loadingText) >> 1), barY + 1,
                    loadingText);
        }
    }

    /**
     * Drops the map's triggers and chunk tables and stops the per-tick map logic through
     * mapLoaded; sprite layers and enemy and pickup state remain until loadMap resets them.
     */
    public static final void releaseMap() {
        mapLoaded = false;
        if (triggerEntities != null) {
            for (int i = 0; i < 16; i++) {
                if (triggerEntities[i] != null) {
                    GameCore.removeEntityRef(triggerEntities[i]);
                    triggerEntities[i] = null;
                }
            }
        }
        gridCells = null;
        enemyTable = null;
        pickupTable = null;
        chunkVariantCount = null;
        chunkVariantStart = null;
        chunkLayerSpriteCount = null;
        chunkTriggerCount = null;
        chunkSpriteStart = null;
        chunkCollisionStart = null;
        chunkEnemySpawnStart = null;
        chunkPickupSpawnStart = null;
        chunkTriggerStart = null;
        chunkEdges = null;
        chunkSpriteX = null;
        chunkSpriteY = null;
        chunkSpriteImage = null;
        chunkCollision = null;
        chunkEnemySpawn = null;
        chunkPickupSpawn = null;
        chunkTriggers = null;
    }

    /**
     * Seeds the map generator with 1; loadMap reseeds it from the map's own seed.
     */
    public static final void resetRandom() {
        mapRandom = new Random(1L);
    }

    /**
     * Reads a map and builds everything the world needs: header, sprite set, chunk layout tables
     * and area data, then generates or copies the layout, places the chunks, rolls enemy parties,
     * restores a snapshot when given one, and centres the view. loadingBase counts the caller's
     * own steps in the progress total, and musicMode 0 selects music. Returns false if a record
     * read throws IOException, with mapReady left false.
     */
    public static boolean loadMap(int mapId, int exitIndex, int[] enemyPositions, boolean[] enemyDefeated,
            int[] partyTypes, int[] partyLevels, boolean noPlayer, boolean invulnerable, int loadingBase,
            int musicMode) {
        // The generator is reseeded before anything draws from it, so layout, spawns and pickup
        // items repeat for this map.
        mapSeed = GameCore.mapSeeds[mapId];
        mapReady = false;
        releaseMap();
        GameCore.gameCounters[20] = -1;
        mapRandom = new Random(mapSeed);
        worldMapLoaded = false;
        cameraFollows = !noPlayer;
        try {
            DataInputStream stream = GameCore.openBinEntry(mapId, 6);
            currentMapId = mapId;
            mapWorldX = stream.readUnsignedByte();
            mapWorldY = stream.readUnsignedByte();
            roomColumns = stream.readUnsignedByte();
            roomRows = stream.readUnsignedByte();
            // sectionCount windows fit across the stored layout: 9 header columns with a window
            // width of 3 give 3 windows.
            sectionCount = (roomStride = roomColumns) / randomRoomWidth;
            mapArea = stream.readUnsignedByte();
            musicType = stream.readUnsignedByte();
            spriteSetRecord = stream.readUnsignedShort();
            layoutRecord = stream.readUnsignedShort();
            mapDataRecord = stream.readUnsignedShort();
            for (int exit = 0; exit < 4; exit++) {
                int target = stream.readUnsignedShort();
                stream.readUnsignedByte();
                exitArrivalX[exit] = stream.readUnsignedByte();
                exitArrivalY[exit] = stream.readUnsignedByte();
                // A target of 65535 marks a closed side; exitTarget keeps its old value for that
                // side.
                exitOpen[exit] = target != 65535;
                if (exitOpen[exit]) {
                    exitTarget[exit] = target;
                }
            }
            stream.close();
            // Music changes only when the chosen track differs from the one playing.
            if (musicMode == 0 && SoundPlayer.soundEnabled) {
                if (musicType != 255 && musicType != 0) {
                    if (musicType == 1) {
                        musicIndex = 2;
                    } else if (musicType == 2) {
                        musicIndex = 0;
                    }
                } else {
                    musicIndex = 1;
                }
                if (currentTrack != musicTracks[musicIndex]) {
                    currentTrack = musicTracks[musicIndex];
                    // On a battle return the new track waits until the results panel is dismissed.
                    if (GameCore.mapTransitionState == 1) {
                        deferredTrack = currentTrack;
                    } else {
                        GameCanvas.audio.stopClip();
                        GameCanvas.audio.playClip(currentTrack, true);
                    }
                }
            } else {
                // With music off or a non-zero musicMode the track is forgotten, so the next load
                // with music starts it again.
                currentTrack = -1;
            }
            DataInputStream spriteSetStream;
            // The sprite set holds the background colour and a table of image ids; layout sprite
            // entries refer to positions in this table.
            backgroundRed = (spriteSetStream = GameCore.openBinEntry(spriteSetRecord, 7)).readUnsignedByte();
            backgroundGreen = spriteSetStream.readUnsignedByte();
            backgroundBlue = spriteSetStream.readUnsignedByte();
            int imageCount;
            int[] imageIds = new int[imageCount = spriteSetStream.readInt()];
            for (int i = 0; i < imageCount; i++) {
                imageIds[i] = spriteSetStream.readInt();
            }
            spriteSetStream.close();
            DataInputStream layoutStream;
            fixedLayout = (layoutStream = GameCore.openBinEntry(layoutRecord, 8)).readUnsignedByte() == 1;
            randomSection = layoutStream.readUnsignedByte() == 1;
            int sectionOffset = 0;
            // The window is chosen with GameCanvas's generator, not mapRandom, so it can differ
            // between loads; the map then is randomRoomWidth by randomRoomHeight chunks.
            if (randomSection) {
                sectionOffset = GameCanvas.nextRandom() % sectionCount * randomRoomWidth;
            }
            if (randomSection) {
                roomColumns = randomRoomWidth;
                roomRows = randomRoomHeight;
            }
            int variantTotal = layoutStream.readInt();
            int spriteTotal = layoutStream.readInt();
            int triggerTotal = layoutStream.readInt();
            int layoutWidth = layoutStream.readUnsignedShort();
            int layoutHeight = layoutStream.readUnsignedShort();
            // A fixed, unsectioned layout takes its chunk size from its own dimensions divided by
            // 6.
            if (!randomSection && fixedLayout) {
                roomColumns = layoutWidth / 6;
                roomRows = layoutHeight / 6;
            }
            // For example, 4 by 3 chunks give 24 by 18 tiles, 384 by 288 pixels and a 6 by 5
            // bucket grid.
            mapTileWidth = roomColumns * 6;
            mapTileHeight = roomRows * 6;
            mapPixelWidth = mapTileWidth << 4;
            mapPixelHeight = mapTileHeight << 4;
            gridColumns = (mapPixelWidth >> 6) + ((mapPixelWidth & 0x3f) != 0 ? 1 : 0);
            gridRows = (mapPixelHeight >> 6) + ((mapPixelHeight & 0x3f) != 0 ? 1 : 0);
            gridCells = new int[gridColumns * gridRows][];
            for (int i = 0; i < gridCells.length; i++) {
                gridCells[i] = null;
            }
            chunkVariantCount = new int[14];
            chunkVariantStart = new int[14];
            chunkLayerSpriteCount = new int[variantTotal << 2];
            chunkTriggerCount = new int[variantTotal];
            chunkSpriteStart = new int[variantTotal];
            chunkCollisionStart = new int[variantTotal];
            chunkEnemySpawnStart = new int[variantTotal];
            chunkPickupSpawnStart = new int[variantTotal];
            chunkTriggerStart = new int[variantTotal];
            chunkEdges = new int[variantTotal << 2];
            chunkSpriteX = new int[spriteTotal];
            chunkSpriteY = new int[spriteTotal];
            chunkSpriteImage = new int[spriteTotal];
            chunkCollision = new byte[variantTotal * 6 * 6];
            chunkEnemySpawn = new byte[variantTotal * 6 * 6];
            chunkPickupSpawn = new byte[variantTotal * 6 * 6];
            chunkTriggers = new int[triggerTotal * 3];
            int spriteIndex = 0;
            int variantIndex = 0;
            int collisionIndex = 0;
            int enemyIndex = 0;
            int pickupIndex = 0;
            int triggerIndex = 0;
            byte[] bits = new byte[5];
            // Fourteen chunk types, each a run of variants read in order; the global variant index
            // and the flat-array offsets advance together.
            for (int type = 0; type < 14; type++) {
                chunkVariantCount[type] = layoutStream.readInt();
                chunkVariantStart[type] = variantIndex;
                for (int variant = 0; variant < chunkVariantCount[type]; variant++) {
                    chunkSpriteStart[variantIndex] = spriteIndex;
                    chunkCollisionStart[variantIndex] = collisionIndex;
                    chunkEnemySpawnStart[variantIndex] = enemyIndex;
                    chunkPickupSpawnStart[variantIndex] = pickupIndex;
                    chunkTriggerStart[variantIndex] = triggerIndex;
                    for (int layer = 0; layer < 4; layer++) {
                        int count = layoutStream.readUnsignedByte();
                        chunkLayerSpriteCount[(variantIndex << 2) + layer] = count;
                        for (int s = 0; s < count; s++) {
                            int packed;
                            // The position byte has tile x in the high nibble and tile y in the
                            // low one; generated chunks store them shifted by 3, so 0x00 means
                            // (-3, -3) from the chunk corner and sprites can extend past their
                            // chunk.
                            int tileX = (packed = layoutStream.readUnsignedByte()) >> 4 & 0xf;
                            int tileY = packed & 0xf;
                            int image = layoutStream.readUnsignedByte();
                            chunkSpriteX[spriteIndex] = tileX - (fixedLayout ? 0 : 3);
                            chunkSpriteY[spriteIndex] = tileY - (fixedLayout ? 0 : 3);
                            chunkSpriteImage[spriteIndex] = imageIds[image];
                            spriteIndex++;
                        }
                    }
                    // Five bytes hold the 36 bits, lowest bit first: cell 10 is bit 2 of byte 1.
                    layoutStream.readFully(bits);
                    for (int cell = 0; cell < 36; cell++) {
                        chunkCollision[collisionIndex] = (byte) (bits[cell >> 3] >> (cell & 7) & 1);
                        collisionIndex++;
                    }
                    // Only generated layouts carry enemy and pickup masks; a fixed layout leaves
                    // them all zero, so it spawns neither.
                    if (!fixedLayout) {
                        layoutStream.readFully(bits);
                        for (int cell = 0; cell < 36; cell++) {
                            chunkEnemySpawn[enemyIndex] = (byte) (bits[cell >> 3] >> (cell & 7) & 1);
                            enemyIndex++;
                        }
                    }
                    if (!fixedLayout) {
                        layoutStream.readFully(bits);
                        for (int cell = 0; cell < 36; cell++) {
                            chunkPickupSpawn[pickupIndex] = (byte) (bits[cell >> 3] >> (cell & 7) & 1);
                            pickupIndex++;
                        }
                    }
                    chunkTriggerCount[variantIndex] = layoutStream.readUnsignedByte();
                    for (int t = 0; t < chunkTriggerCount[variantIndex]; t++) {
                        chunkTriggers[triggerIndex] = layoutStream.readUnsignedByte();
                        chunkTriggers[triggerIndex + 1] = layoutStream.readUnsignedByte();
                        chunkTriggers[triggerIndex + 2] = layoutStream.readInt();
                        triggerIndex += 3;
                    }
                    // Edge ids are kept for matching neighbours in generateLayout; 255 becomes -1.
                    for (int edge = 0; edge < 4; edge++) {
                        int edgeType;
                        if ((edgeType = layoutStream.readUnsignedByte()) == 255) {
                            edgeType = -1;
                        }
                        chunkEdges[(variantIndex << 2) + edge] = edgeType;
                    }
                    variantIndex++;
                }
            }
            layoutStream.close();
            // Keeps cached images in the fixed ranges, including the player images 7 to 18 and
            // enemy images 1324 to 1371 loaded below, plus every image this map's sprite set
            // names; all other cache entries are cleared.
            for (int image = 0; image < GameCore.imageCount; image++) {
                boolean keep = image >= 7 && image <= 18 || image >= 1324 && image <= 1371
                        || image >= 0 && image <= 6 || image >= 20 && image <= 24
                        || image >= 1566 && image <= 1586 || image >= 1590 && image <= 1597
                        || image >= 1428 && image <= 1437 || image >= 1438 && image <= 1456;
                if (!keep) {
                    for (int i = 0; i < imageCount; i++) {
                        if (image == imageIds[i]) {
                            keep = true;
                            break;
                        }
                    }
                }
                if (!keep) {
                    GameCore.imageCache[image] = null;
                }
            }
            // The 31 fixed steps match the calls below: 6 for player images, 1, 12 for enemy
            // images, 1, 1 after the area data, 4 in generateLayout or the fixed branch, and 6
            // more up to the end; one more comes per 8 chunk sprites. With 40 sprites and base 2
            // the total is 2 + 5 + 31 = 38.
            loadingTotal = loadingBase + (spriteTotal / 8 + 6 + 1 + 12 + 1 + 1 + 1 + 1 + 3 + 4 + 1);
            for (int s = 0; s < spriteTotal; s++) {
                if (chunkSpriteImage[s] != 65535) {
                    GameCore.loadImage(chunkSpriteImage[s]);
                }
                if ((s + 1 & 7) == 0) {
                    advanceLoading();
                }
            }
            int playerImages = 0;
            for (int image = 7; image <= 18; image++) {
                GameCore.loadImage(image);
                playerImages++;
                if ((playerImages & 1) == 0) {
                    advanceLoading();
                }
            }
            advanceLoading();
            int enemyImages = 0;
            for (int image = 1324; image <= 1371; image++) {
                GameCore.loadImage(image);
                enemyImages++;
                if ((enemyImages & 3) == 0) {
                    advanceLoading();
                }
            }
            advanceLoading();
            GameCore.loadImage(1372);
            // The area record sets the spawn chances, party size, level range and battle map in
            // entries 0 to 5, the enemy kind count in entry 6 with pairs from entry 7, and the
            // pickup kind count in entry 17 with pairs from entry 18.
            GameCore.loadMapArea(mapDataRecord);
            pickupChance = GameCore.dataRecord[0];
            enemyChance = GameCore.dataRecord[1];
            maxPartySize = GameCore.dataRecord[2];
            minEnemyLevel = GameCore.dataRecord[3];
            maxEnemyLevel = GameCore.dataRecord[4];
            battleMapId = GameCore.dataRecord[5];
            int enemyKinds;
            enemyTable = new short[(enemyKinds = GameCore.dataRecord[6]) << 1];
            for (int i = 0; i < enemyKinds; i++) {
                enemyTable[i << 1] = (short) GameCore.dataRecord[7 + (i << 1)];
                enemyTable[(i << 1) + 1] = (short) GameCore.dataRecord[7 + (i << 1) + 1];
            }
            int pickupKinds;
            pickupTable = new short[(pickupKinds = GameCore.dataRecord[17]) << 1];
            for (int i = 0; i < pickupKinds; i++) {
                pickupTable[i << 1] = (short) GameCore.dataRecord[18 + (i << 1)];
                pickupTable[(i << 1) + 1] = (short) GameCore.dataRecord[18 + (i << 1) + 1];
            }
            advanceLoading();
            // The path grid is one corner larger than the chunk grid each way, and every cell
            // starts unset.
            if (!fixedLayout) {
                layoutColumns = roomColumns;
                layoutRows = roomRows;
                pathColumns = layoutColumns + 1;
                pathRows = layoutRows + 1;
                pathGrid = new int[pathColumns * pathRows];
                layoutChunkType = new int[layoutColumns * layoutRows];
                layoutVariant = new byte[layoutColumns * layoutRows];
                for (int i = 0; i < layoutColumns * layoutRows; i++) {
                    layoutChunkType[i] = -1;
                    layoutVariant[i] = -1;
                }
                for (int i = 0; i < pathColumns * pathRows; i++) {
                    pathGrid[i] = 0;
                }
                generateLayout();
                // The path grid is only needed while generating.
                pathGrid = null;
            } else {
                // Fixed layouts advance the same four steps generateLayout would, so loadingTotal
                // is reached either way.
                advanceLoading();
                advanceLoading();
                advanceLoading();
                advanceLoading();
            }
            advanceLoading();
            // Collision starts clear because chunk placement writes only the tiles it covers.
            for (int i = 0; i < mapTileWidth * mapTileHeight; i++) {
                collisionMap[i] = 0;
            }
            // All groups start empty, so placement fills slots from 0 in mapRandom order.
            for (int enemy = 0; enemy < 16; enemy++) {
                enemySprite[enemy] = -1;
                for (int member = 0; member < 3; member++) {
                    enemyTypes[enemy * 3 + member] = -1;
                }
            }
            advanceLoading();
            for (int i = 0; i < 16; i++) {
                triggerEntities[i] = null;
            }
            for (int i = 0; i < 16; i++) {
                pickupSprite[i] = -1;
            }
            // Layers are emptied here; addSprite grows each array from null as chunks are placed.
            for (int layer = 0; layer < 4; layer++) {
                spriteCapacity[layer] = 0;
                visibleCount[layer] = 0;
                spriteX[layer] = null;
                spriteY[layer] = null;
                spriteImage[layer] = null;
                spriteCells[layer] = null;
                spriteState[layer] = null;
                visibleSprites[layer] = null;
            }
            // 40 ticks of invulnerability only for transition state 3.
            if (invulnerable) {
                invulnerableTicks = 40;
            } else {
                invulnerableTicks = 0;
            }
            // 99 makes the first tick wrap the counter to 0.
            enemyAnimTick = 99;
            battlePending = false;
            advanceLoading();
            // Fixed chunks are variants of type 0, numbered row by row: stride 9, offset 3, row 1
            // and column 2 give variant 14.
            if (fixedLayout) {
                for (int row = 0; row < roomRows; row++) {
                    for (int column = 0; column < roomColumns; column++) {
                        placeChunk(column, row, 0, row * roomStride + (column + sectionOffset));
                    }
                }
            } else {
                for (int row = 0; row < layoutRows; row++) {
                    for (int column = 0; column < layoutColumns; column++) {
                        int type = layoutChunkType[row * layoutColumns + column];
                        byte variant = layoutVariant[row * layoutColumns + column];
                        if (type != -1 && variant != -1) {
                            placeChunk(column, row, type, variant);
                        }
                    }
                }
            }
            advanceLoading();
            // Placement is done, so the per-chunk tables other than the sprite lists are freed.
            chunkCollision = null;
            chunkEnemySpawn = null;
            chunkPickupSpawn = null;
            chunkTriggers = null;
            layoutChunkType = null;
            layoutVariant = null;
            chunkVariantCount = null;
            chunkVariantStart = null;
            chunkLayerSpriteCount = null;
            chunkTriggerCount = null;
            chunkSpriteStart = null;
            chunkCollisionStart = null;
            chunkEnemySpawnStart = null;
            chunkPickupSpawnStart = null;
            chunkTriggerStart = null;
            chunkEdges = null;
            advanceLoading();
            // A zero camera and a -1 bucket rectangle make the forced scroll below rebuild all
            // visible lists.
            cameraY = 0;
            cameraX = 0;
            visibleBottom = -1;
            visibleRight = -1;
            visibleTop = -1;
            visibleLeft = -1;
            if (GameCore.mapTargetX == -1) {
                // Arrival by tile from playerTileX/Y, set by warps or a header arrival tile.
                playerX = GameCore.playerTileX << 4;
                playerY = GameCore.playerTileY << 4;
            } else {
                // Exit corners are in path-grid units of six tiles; a corner on the far border
                // equals the chunk count and would lie one tile past the map, so it is pulled to
                // the last tile.
                int tileX = exitCellX[exitIndex] * 6;
                int tileY = exitCellY[exitIndex] * 6;
                if (tileX >= mapTileWidth) {
                    tileX = mapTileWidth - 1;
                }
                if (tileY >= mapTileHeight) {
                    tileY = mapTileHeight - 1;
                }
                playerX = tileX << 4;
                playerY = tileY << 4;
                // Moving left 12 pixels puts the feet box centre (x + 12) on the corner for top
                // and bottom exits; moving up 19 does the same vertically (y + 19) for side exits.
                if (exitIndex != 0 && exitIndex != 2) {
                    playerY -= 19;
                } else {
                    playerX -= 12;
                }
                // The player faces into the map: entering by the bottom (2) faces up (0).
                playerDirection = exitIndex + 2 & 3;
            }
            walkFrame = 1;
            playerMoved = false;
            walkFrameDelay = 2;
            walkFrameTimer = 0;
            playerSprite = -1;
            if (!noPlayer) {
                playerSprite = addSprite(playerX, playerY, 0, 0, 7, 2);
            }
            worldState = 0;
            // Each spawned group gets a level, a difficulty image and a fresh party here.
            for (int enemy = 0; enemy < 16; enemy++) {
                if (enemySprite[enemy] != -1) {
                    for (int member = 0; member < 3; member++) {
                        enemyTypes[enemy * 3 + member] = -1;
                    }
                    int level;
                    if (minEnemyLevel < 255) {
                        // With a minimum of 3 and a maximum of 5 the range is 3 and the level 3, 4
                        // or 5.
                        int range = maxEnemyLevel - minEnemyLevel + 1;
                        level = minEnemyLevel;
                        if (range > 1) {
                            level += GameCanvas.nextRandom() % range;
                        }
                    } else {
                        level = GameCore.dataRecord[3];
                    }
                    // Difficulty compares against the higher of the two hero levels.
                    int heroLevel = GameCore.statValues[0];
                    if (GameCore.statValues[1] > heroLevel) {
                        heroLevel = GameCore.statValues[1];
                    }
                    int difference;
                    int difficulty;
                    int image;
                    // Hero level 10 against level 13 gives -3, difficulty 2 and image set 1348;
                    // against level 7 it gives +3, difficulty 0 and image set 1324.
                    if ((difference = heroLevel - level) <= -4) {
                        difficulty = 3;
                        image = 1360;
                    } else if (difference <= -2) {
                        difficulty = 2;
                        image = 1348;
                    } else if (difference <= 2) {
                        difficulty = 1;
                        image = 1336;
                    } else {
                        difficulty = 0;
                        image = 1324;
                    }
                    enemyDifficulty[enemy] = difficulty;
                    spriteImage[2][enemySprite[enemy]] = (short) image;
                    // Bigger parties are weaker per member: level 10 with 3 members gives each
                    // member level 6, never below 1.
                    int partySize = GameCanvas.nextRandom() % maxPartySize + 1;
                    int memberLevel;
                    if ((memberLevel = level - (partySize - 1 << 1)) < 1) {
                        memberLevel = 1;
                    }
                    for (int member = 0; member < partySize; member++) {
                        int roll = GameCanvas.nextRandom() % 100;
                        // Threshold lookup: with pairs (5, 0) and (8, 60), a roll of 70 picks kind
                        // 8 and a roll of 30 kind 5.
                        short kind = enemyTable[0];
                        for (int k = 0; k < enemyTable.length / 2; k++) {
                            if (roll >= enemyTable[(k << 1) + 1]) {
                                kind = enemyTable[k << 1];
                            }
                        }
                        enemyTypes[enemy * 3 + member] = kind;
                        enemyLevels[enemy * 3 + member] = memberLevel;
                    }
                }
            }
            // The saved arrays themselves become the live party arrays, replacing the rolls just
            // made.
            if (partyTypes != null) {
                enemyTypes = partyTypes;
                enemyLevels = partyLevels;
            }
            // Spawning repeats in the same slot order for a map, so each saved slot matches its
            // group; beaten groups are moved, then removed.
            if (enemyPositions != null) {
                for (int enemy = 0; enemy < 16; enemy++) {
                    if (enemySprite[enemy] != -1) {
                        moveSprite(enemySprite[enemy], enemyPositions[enemy << 1], enemyPositions[(enemy << 1) + 1]);
                        if (enemyDefeated[enemy]) {
                            removeSprite(2, enemySprite[enemy]);
                            enemySprite[enemy] = -1;
                        }
                    }
                }
            }
            // The forced scroll centres the view and builds the visible lists; sprites added
            // during the load appear only from here on.
            scrollCamera(-(cameraX + GameCanvas.halfWidth - playerX), -(cameraY + GameCanvas.halfHeight - playerY), true);
            mapLoaded = true;
            advanceLoading();
            mapReady = true;
            // Eight rounds of scripts and entity updates run before the first frame. Any value
            // they leave in GameCore.gameCounters[20], cleared to -1 at the start, becomes
            // warpDestination.
            for (int i = 0; i < 8; i++) {
                GameCore.processQueue();
            }
            for (int i = 0; i < 8; i++) {
                GameCore.updateEntities();
            }
            if (GameCore.gameCounters[20] != -1) {
                warpDestination = GameCore.gameCounters[20];
            } else if (!keepReturnPoint) {
                returnMapId = -1;
            }
            keepReturnPoint = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the exit wipe; update commits the map change after 15 ticks. direction is the side of
     * the target map the player enters by.
     */
    static final void beginExit(int mapId, int direction) {
        worldState = 4;
        exitMapId = mapId;
        exitDirection = direction;
        transitionTicks = 0;
    }

    /**
     * Opens the world map as a two-step load or closes it, in the same way as the key handling in
     * update.
     */
    private static void setWorldMapOpen(boolean open) {
        if (open) {
            worldState = 5;
            startLoading(1);
            loadingTotal = 2;
            advanceLoading();
            loadWorldMap(mapArea);
            advanceLoading();
            return;
        }
        worldState = 0;
        closeWorldMap();
    }

    /**
     * Draws the loading screen while one is active. Otherwise, in state 5 with the world map
     * loaded, it draws only that map; else it fills the background colour, draws the four layers
     * in order so higher layers cover lower ones, and adds the dialog box or the battle or exit
     * wipe.
     */
    public static final void paintWorld(Graphics graphics) {
        if (loadingMode != 0) {
            paintLoading(graphics);
            return;
        }
        if (!mapLoaded) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (worldState == 5 && worldMapLoaded) {
            paintWorldMap(graphics, mapArea, false, currentMapId, playerX, playerY, 10, 20,
                    GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 40);
            return;
        }
        graphics.setColor(backgroundRed, backgroundGreen, backgroundBlue);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!mapReady) {
            return;
        }
        paintLayer(graphics, 0);
        paintLayer(graphics, 1);
        paintLayer(graphics, 2);
        paintLayer(graphics, 3);
        if (worldState == 2) {
            OptionList.drawFrame(graphics, 0, 0, dialogWidth, 56);
            if (dialogPortrait != -1) {
                graphics.drawImage(GameCore.loadImage(dialogPortrait), 8, 9, 0);
            }
            GameCore.drawString(graphics, dialogTextX, 5, dialogPage);
            Image image = GameCore.loadImage(46);
            int bob;
            if ((bob = GameCanvas.tickCount & 7) > 4) {
                bob = 8 - bob;
            }
            graphics.drawImage(image, dialogWidth - 3 - image.getWidth(), 59 + bob, 0);
            return;
        }
        if (worldState == 1 || worldState == 4) {
            if (worldState == 1) {
                int originX = playerX + 12 - cameraX;
                int originY = playerY + 8 - cameraY;
                // The burst grows by three lines from the player per tick of the intro.
                for (int i = 0; i < transitionTicks * 3; i++) {
                    int colour;
                    if ((colour = GameCanvas.nextRandom() % 3) == 0) {
                        graphics.setColor(64, 200, 255 - GameCanvas.nextRandom() % 64);
                    } else if (colour == 1) {
                        graphics.setColor(255 - GameCanvas.nextRandom() % 32, 255 - GameCanvas.nextRandom() % 32, 0);
                    } else if (colour == 2) {
                        graphics.setColor(255 - GameCanvas.nextRandom() % 64, 255, 255);
                    }
                    graphics.drawLine(originX, originY, originX + GameCanvas.nextRandom() % 64 - 32,
                            originY + GameCanvas.nextRandom() % 64 - 32);
                }
            }
            graphics.setColor(0, 0, 0);
            int width;
            // The black wipe grows twice as fast as the intro lasts: on a 240-pixel screen it is
            // 128 pixels wide at tick 4 and covers the screen from tick 8.
            if ((width = (GameCanvas.screenWidth * transitionTicks << 1) / 15) > GameCanvas.screenWidth) {
                width = GameCanvas.screenWidth;
            }
            graphics.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws one layer's visible list in list order, skipping holes and sprites wholly off screen;
     * layer 2's order comes from sortLayer.
     */
    private static void paintLayer(Graphics graphics, int layer) {
        short[] xs = spriteX[layer];
        short[] ys = spriteY[layer];
        short[] images = spriteImage[layer];
        // the player blinks while invulnerable and is hidden when the camera does not follow it
        boolean playerVisible = !(layer == 2
                && (!cameraFollows || invulnerableTicks > 0 && (invulnerableTicks & 1) != 0));
        for (int i = 0; i < visibleCount[layer]; i++) {
            int sprite;
            if ((sprite = visibleSprites[layer][i]) != -1
                    && (playerSprite != sprite || playerVisible)) {
                Image image = GameCore.loadImage(images[sprite]);
                int drawX = xs[sprite] - cameraX;
                int drawY = ys[sprite] - cameraY;
                if (GameCore.rectsIntersect(drawX, drawY, image.getWidth(), image.getHeight(), 0, 0,
                        GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                    graphics.drawImage(image, drawX, drawY, 0);
                }
            }
        }
    }

    // orders the visible sprites of layer 2 by their bottom edge
    private static void sortLayer(int layer) {
        int count = visibleCount[2];
        while (sortKeys.length < count) {
            sortKeys = new int[sortKeys.length << 1];
        }
        short[] xs = spriteX[2];
        short[] ys = spriteY[2];
        short[] images = spriteImage[2];
        for (int i = 0; i < count; i++) {
            int sprite;
            if ((sprite = visibleSprites[2][i]) == -1) {
                // Holes get key 0 and collect at the front.
                sortKeys[i] = 0;
            } else {
                int bottom = ys[sprite] + GameCore.loadImage(images[sprite]).getHeight();
                short left = xs[sprite];
                // Key is bottom << 16 plus left, so lower sprites draw later and cover those
                // above, with ties going left to right: bottom 120 and left 40 give 7864360.
                sortKeys[i] = (bottom << 16) + left;
            }
        }
        int[] keys = sortKeys;
        int[] sprites = visibleSprites[2];
        int last = count - 1;
        // quickSort leaves ranges of five or fewer unsorted; the insertion pass that follows
        // finishes them.
        quickSort(keys, sprites, 0, last);
        for (int i = 1; i <= last; i++) {
            int key = keys[i];
            int sprite = sprites[i];
            int j;
            for (j = i; j > 0 && keys[j - 1] > key; j--) {
                keys[j] = keys[j - 1];
                sprites[j] = sprites[j - 1];
            }
            keys[j] = key;
            sprites[j] = sprite;
        }
        // Each sprite's state takes its new list position, so removeSprite still finds the right
        // entry.
        for (int i = 0; i < count; i++) {
            int sprite;
            if ((sprite = visibleSprites[2][i]) != -1) {
                spriteState[2][sprite] = (short) (i << 1 | spriteState[2][sprite] & 1);
            }
        }
    }

    /**
     * Returns a larger copy: null becomes length 4, lengths below 256 double, longer ones grow by
     * 256, so 128 becomes 256 and 256 becomes 512.
     */
    private static int[] growIntArray(int[] array) {
        int length = 2;
        if (array != null) {
            length = array.length;
        }
        if (length < 256) {
            length <<= 1;
        } else {
            length += 256;
        }
        int[] grown = new int[length];
        if (array != null) {
            System.arraycopy(array, 0, grown, 0, array.length);
        }
        return grown;
    }

    /**
     * Same growth rule as growIntArray, for short arrays.
     */
    private static short[] growShortArray(short[] array) {
        int length = 2;
        if (array != null) {
            length = array.length;
        }
        if (length < 256) {
            length <<= 1;
        } else {
            length += 256;
        }
        short[] grown = new short[length];
        if (array != null) {
            System.arraycopy(array, 0, grown, 0, array.length);
        }
        return grown;
    }

    /**
     * Puts a sprite in the first free slot of a layer, growing its arrays when no slot is free,
     * marks it in use but unlisted, takes its size from its image (width and height count only for
     * image -1) and registers it in the buckets. It joins a visible list only when scrollCamera
     * next rebuilds.
     */
    public static final int addSprite(int x, int y, int width, int height, int image, int layer) {
        int capacity = spriteCapacity[layer];
        int slot;
        for (slot = 0; slot < capacity && (spriteState[layer][slot] & 1) != 0; slot++) {}
        if (slot == capacity) {
            int newCapacity;
            if (capacity < 256) {
                newCapacity = capacity << 1;
            } else {
                newCapacity = capacity + 256;
            }
            if (newCapacity == 0) {
                newCapacity = 2;
            }
            spriteX[layer] = growShortArray(spriteX[layer]);
            spriteY[layer] = growShortArray(spriteY[layer]);
            spriteImage[layer] = growShortArray(spriteImage[layer]);
            spriteCells[layer] = growShortArray(spriteCells[layer]);
            spriteState[layer] = growShortArray(spriteState[layer]);
            for (int i = capacity; i < newCapacity; i++) {
                spriteState[layer][i] = 0;
            }
            spriteCapacity[layer] = newCapacity;
        }
        spriteX[layer][slot] = (short) x;
        spriteY[layer][slot] = (short) y;
        spriteImage[layer][slot] = (short) image;
        // -1 sets the in-use bit and an index of -1, meaning not listed.
        spriteState[layer][slot] = -1;
        if (image != -1) {
            width = GameCore.loadImage(image).getWidth();
            height = GameCore.loadImage(image).getHeight();
        }
        registerSprite(layer, slot, x, y, width, height);
        return slot;
    }

    /**
     * Records a sprite in every 64-pixel bucket its rectangle touches, clamped to the grid: x 100
     * with width 40 spans pixels 100 to 139, buckets 1 and 2. Each entry takes the first -1 hole
     * in its bucket, and a full bucket grows with its new room set to -1.
     */
    private static void registerSprite(int layer, int slot, int x, int y, int width, int height) {
        int left = x >> 6;
        int top = y >> 6;
        int right = x + width - 1 >> 6;
        int bottom = y + height - 1 >> 6;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= gridColumns) {
            right = gridColumns - 1;
        }
        if (bottom >= gridRows) {
            bottom = gridRows - 1;
        }
        spriteCells[layer][slot] = (short) (left << 12 | top << 8 | right << 4 | bottom);
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                int free = -1;
                int[] cell;
                if ((cell = gridCells[row * gridColumns + column]) != null) {
                    for (int i = 0; i < cell.length; i++) {
                        if (cell[i] == -1) {
                            free = i;
                            break;
                        }
                    }
                }
                if (free == -1) {
                    int oldLength;
                    if (cell == null) {
                        oldLength = 0;
                    } else {
                        oldLength = cell.length;
                    }
                    cell = growIntArray(cell);
                    gridCells[row * gridColumns + column] = cell;
                    for (int i = oldLength; i < cell.length; i++) {
                        cell[i] = -1;
                    }
                    free = oldLength;
                }
                // Layer 2, slot 5 gives the entry 0x20005.
                cell[free] = ~0xffff & layer << 16 | slot & 0xffff;
            }
        }
    }

    /**
     * Clears the sprite's entry from each bucket in its stored range; the range must still be the
     * one registerSprite stored, so this runs before any re-registration.
     */
    private static void unregisterSprite(int layer, int slot) {
        short cells = spriteCells[layer][slot];
        int left = 0xf & cells >> 12;
        int top = 0xf & cells >> 8;
        int right = 0xf & cells >> 4;
        int bottom = 0xf & cells;
        int entry = ~0xffff & layer << 16 | slot & 0xffff;
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                int[] cell;
                if ((cell = gridCells[row * gridColumns + column]) != null) {
                    for (int i = 0; i < cell.length; i++) {
                        if (cell[i] == entry) {
                            cell[i] = -1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves a hole in the visible list when the sprite is listed, removes it from its buckets and
     * frees the slot for addSprite.
     */
    public static final void removeSprite(int layer, int slot) {
        int visibleIndex;
        if ((visibleIndex = spriteState[layer][slot] >> 1) != -1) {
            visibleSprites[layer][visibleIndex] = -1;
            spriteState[layer][slot] = -2;
        }
        unregisterSprite(layer, slot);
        spriteState[layer][slot] = 0;
    }

    /**
     * Moves the player through the normal collision path and reads back where it ended; it needs
     * an existing player sprite.
     */
    static final void movePlayerTo(int x, int y) {
        moveSprite(playerSprite, x, y);
        playerX = spriteX[2][playerSprite];
        playerY = spriteY[2][playerSprite];
    }

    /**
     * Moves the player 6 pixels on one axis while walking and sets the facing, then starts an exit
     * when the stored position has crossed an open map edge. Top and bottom are checked last, so
     * crossing at a corner counts as a top or bottom exit.
     */
    private static void stepPlayer(int horizontal, int vertical) {
        if (worldState == 0) {
            int dy = 0;
            int dx = 0;
            if (horizontal < 0) {
                dx -= 6;
                playerDirection = 3;
            } else if (horizontal > 0) {
                dx += 6;
                playerDirection = 1;
            } else if (vertical < 0) {
                dy -= 6;
                playerDirection = 0;
            } else if (vertical > 0) {
                dy += 6;
                playerDirection = 2;
            }
            playerMoved = true;
            moveSprite(playerSprite, spriteX[2][playerSprite] + dx, spriteY[2][playerSprite] + dy);
            playerX = spriteX[2][playerSprite];
            playerY = spriteY[2][playerSprite];
            int exit = -1;
            if (playerX < 0) {
                exit = 3;
            } else if (playerX >= mapPixelWidth) {
                exit = 1;
            }
            if (playerY < 0) {
                exit = 0;
            } else if (playerY >= mapPixelHeight) {
                exit = 2;
            }
            if (exit != -1 && exitOpen[exit]) {
                // (exit + 2) & 3 is the side of the target map entered: leaving by the bottom (2)
                // enters by the top (0).
                beginExit(exitTarget[exit], exit + 2 & 3);
            }
        }
    }

    /**
     * Moves a layer-2 sprite toward (x, y) with tile collision on its 16 by 10 feet box at (4,
     * 14). The target is clamped to the map for the probes and bucket registration, and for each
     * axis of motion only the leading row or column of tiles is probed. A fully blocked line
     * cancels the move; a partly blocked one turns it into a 2-pixel sidestep on the other axis.
     * The stored position advances by the resulting deltas, not to the clamped target.
     */
    private static void moveSprite(int slot, int x, int y) {
        short image = spriteImage[2][slot];
        int dx = x - spriteX[2][slot];
        int dy = y - spriteY[2][slot];
        int width = GameCore.loadImage(image).getWidth();
        int height = GameCore.loadImage(image).getHeight();
        if (x < 0) {
            x = 0;
        } else if (x + width >= mapPixelWidth) {
            x = mapPixelWidth - width - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y + height >= mapPixelHeight) {
            y = mapPixelHeight - height - 1;
        }
        // Feet box tiles: x 100 gives columns 104 >> 4 = 6 to 119 >> 4 = 7.
        int left = x + 4 >> 4;
        int top = y + 14 >> 4;
        int right = x + 4 + 16 - 1 >> 4;
        int bottom = y + 14 + 10 - 1 >> 4;
        // The original deltas are kept because the vertical probe may rewrite dx before the
        // horizontal check.
        int originalDx = dx;
        int originalDy = dy;
        if (dy < 0) {
            int slide;
            if ((slide = probeCollision(left, right, top, true)) == 0) {
                return;
            }
            if (slide != 255) {
                dx = slide;
                dy = 0;
            }
        } else if (originalDy > 0) {
            int slide;
            if ((slide = probeCollision(left, right, bottom, true)) == 0) {
                return;
            }
            if (slide != 255) {
                dx = slide;
                dy = 0;
            }
        }
        if (originalDx < 0) {
            int slide;
            if ((slide = probeCollision(top, bottom, left, false)) == 0) {
                return;
            }
            if (slide != 255) {
                dy = slide;
                dx = 0;
            }
        } else if (originalDx > 0) {
            int slide;
            if ((slide = probeCollision(top, bottom, right, false)) == 0) {
                return;
            }
            if (slide != 255) {
                dy = slide;
                dx = 0;
            }
        }
        spriteX[2][slot] += dx;
        spriteY[2][slot] += dy;
        unregisterSprite(2, slot);
        registerSprite(2, slot, x, y, width, height);
        sortPending = true;
    }

    // returns 255 when the line is free, 0 when blocked, otherwise a sideways nudge of -2 or 2
    private static int probeCollision(int from, int to, int line, boolean horizontal) {
        // Free cells below the middle push the balance down and those above push it up; the middle
        // itself counts toward the low side when it lies an even distance from the start. With
        // cells 6 and 7 and cell 7 blocked, the middle is 6 and the balance -1, so the nudge is
        // -2, toward the free cell.
        int middle = from + (to - from >> 1);
        boolean allBlocked = true;
        boolean anyBlocked = false;
        int balance = 0;
        for (int i = from; i <= to; i++) {
            boolean blocked;
            if (horizontal) {
                blocked = collisionMap[line * mapTileWidth + i] != 0;
            } else {
                blocked = collisionMap[i * mapTileWidth + line] != 0;
            }
            if (blocked) {
                anyBlocked = true;
            } else {
                if (i < middle) {
                    balance--;
                } else if (i > middle) {
                    balance++;
                } else if (i == middle && (middle - from & 1) == 0) {
                    balance--;
                }
                allBlocked = false;
            }
        }
        if (allBlocked) {
            return 0;
        }
        if (anyBlocked) {
            // An even balance gives no side to slide toward, so the move is blocked: three cells
            // with the middle blocked and both ends free give -1 + 1 = 0.
            if (balance == 0) {
                return 0;
            }
            if (balance < 0) {
                return -2;
            }
            return 2;
        }
        return 255;
    }

    /**
     * Scrolls so the given map point sits at the screen centre, as far as scrollCamera's clamps
     * allow; the visible lists are rebuilt only when the view crosses a bucket edge.
     */
    static final void centerCamera(int x, int y) {
        scrollCamera(-(cameraX + GameCanvas.halfWidth - x), -(cameraY + GameCanvas.halfHeight - y), false);
    }

    /**
     * Performs the same map work as the mapLoaded block inside update: camera follow, walk
     * animation, scripts and quests, the enemy pass, pickups, the worldState transitions, triggers
     * and sorting.
     */
    private static void updateMap() {
        if (!mapLoaded) {
            return;
        }
        if (cameraFollows) {
            centerCamera(playerX + 4 + 8, playerY + 14 + 5);
        }
        if (worldState == 0) {
            if (playerMoved) {
                if (++walkFrameTimer >= walkFrameDelay) {
                    walkFrameTimer = 0;
                    if (++walkFrame >= 4) {
                        walkFrame = 0;
                    }
                }
                playerMoved = false;
            } else {
                walkFrame = 1;
            }
            if (walkFrame < 3) {
                playerFrame = playerDirection * 3 + walkFrame;
            } else {
                playerFrame = playerDirection * 3 + (walkFrame - 2);
            }
            if (invulnerableTicks > 0) {
                invulnerableTicks--;
            }
            if (playerSprite != -1) {
                spriteImage[2][playerSprite] = (short) (7 + playerFrame);
            }
            GameCore.processQueue();
            if (GameCore.finishedQuestSlot != -1) {
                GameCore.finishedQuestSlot = -1;
                showDialog(647, -1, null);
            }
            if (GameCore.activeQuestIndex != -1 && mapArea == GameCore.questArea[GameCore.activeQuestIndex]) {
                GameCore.completeQuest(GameCore.activeQuestIndex, false);
            }
            if (++enemyAnimTick >= 6) {
                enemyAnimTick = 0;
            }
            for (int enemy = 0; enemy < 16; enemy++) {
                if (enemySprite[enemy] != -1) {
                    int sprite = enemySprite[enemy];
                    if (spriteState[2][sprite] >> 1 != -1) {
                        short enemyX = spriteX[2][sprite];
                        short enemyY = spriteY[2][sprite];
                        int direction = enemyDirection[enemy];
                        int dx = enemyX - playerX;
                        int dy = enemyY - playerY;
                        boolean near = dx * dx + dy * dy <= 9216;
                        int speed;
                        int behaviour;
                        switch (enemyDifficulty[enemy]) {
                            case 0:
                                speed = 2;
                                if (near) {
                                    behaviour = 0;
                                    break;
                                }
                                behaviour = 1;
                                break;
                            case 1:
                                speed = 4;
                                if (near && (GameCanvas.nextRandom() & 0xf) < 9) {
                                    behaviour = 2;
                                    break;
                                }
                                behaviour = 1;
                                break;
                            case 2:
                                speed = 5;
                                if (near) {
                                    behaviour = 2;
                                    break;
                                }
                                behaviour = 1;
                                break;
                            default:
                                speed = 6;
                                behaviour = 2;
                                break;
                        }
                        if (invulnerableTicks > 0) {
                            behaviour = 1;
                        }
                        enemyThinkTimer[enemy]--;
                        if (enemyThinkTimer[enemy] <= 0) {
                            enemyThinkTimer[enemy] = 5 + (GameCanvas.nextRandom() & 0xf);
                            if (behaviour != 1) {
                                int bias = Math.abs(dx) * (GameCanvas.nextRandom() % 100)
                                        - Math.abs(dy) * (GameCanvas.nextRandom() % 100);
                                if (dx != 0 && bias >= 0) {
                                    if (dx != 0) {
                                        if (dx < 0) {
                                            direction = 1;
                                        } else if (dx > 0) {
                                            direction = 3;
                                        }
                                    }
                                } else if (dy < 0) {
                                    direction = 2;
                                } else if (dy > 0) {
                                    direction = 0;
                                }
                            } else if (behaviour == 1) {
                                direction = GameCanvas.nextRandom() % 5;
                            }
                            if (behaviour == 0) {
                                direction = direction + 2 & 3;
                            }
                        }
                        if (behaviour == 1) {
                            speed >>= 1;
                        }
                        int offset;
                        int unitX = ((offset = directionOffset(direction)) >> 16 & 0xfff) - 1;
                        int unitY = (offset & 0xfff) - 1;
                        int stepX = unitX * speed;
                        int stepY = unitY * speed;
                        int homeDx = (enemyHomeX[enemy] << 4) - (enemyX + stepX);
                        int homeDy = (enemyHomeY[enemy] << 4) - (enemyY + stepY);
                        if (homeDx * homeDx + homeDy * homeDy > 9216) {
                            stepY = 0;
                            stepX = 0;
                        }
                        if (direction != 4) {
                            enemyDirection[enemy] = direction;
                        }
                        int baseImage;
                        switch (enemyDifficulty[enemy]) {
                            case 0:
                                baseImage = 1324;
                                break;
                            case 1:
                                baseImage = 1336;
                                break;
                            case 2:
                                baseImage = 1348;
                                break;
                            default:
                                baseImage = 1360;
                                break;
                        }
                        spriteImage[2][sprite] = (short) (baseImage + enemyDirection[enemy] * 3 + (enemyAnimTick >> 1));
                        moveSprite(sprite, enemyX + stepX, enemyY + stepY);
                        if (dx * dx + dy * dy < 256) {
                            if (invulnerableTicks <= 0 && worldState != 1) {
                                worldState = 1;
                                transitionTicks = 0;
                                battleEnemy = enemy;
                                GameCanvas.audio.playClip(9, false);
                                int partySize = 0;
                                for (int member = 0; member < 3; member++) {
                                    if (enemyTypes[enemy * 3 + member] != -1) {
                                        partySize++;
                                    }
                                }
                                GameScreen.enemyIds = new int[partySize];
                                GameScreen.enemyLevels = new int[partySize];
                                GameScreen.difficulty = enemyDifficulty[enemy];
                                for (int member = 0; member < partySize; member++) {
                                    GameScreen.enemyIds[member] = enemyTypes[enemy * 3 + member];
                                    GameScreen.enemyLevels[member] = enemyLevels[enemy * 3 + member];
                                }
                            }
                            break;
                        }
                    }
                }
            }
            collectPickups();
        } else if (worldState == 1) {
            if (++transitionTicks > 15) {
                battlePending = true;
            }
        } else if (worldState == 4) {
            if (++transitionTicks > 15) {
                GameCore.pendingMapId = exitMapId;
                int arrival = exitDirection + 2 & 3;
                if (exitArrivalX[arrival] == 255) {
                    GameCore.mapTargetX = exitDirection;
                } else {
                    GameCore.mapTargetX = -1;
                    GameCore.playerTileX = exitArrivalX[arrival];
                    GameCore.playerTileY = exitArrivalY[arrival];
                }
            }
        } else if (worldState == 2 && (InputCanvas.pressedKeys & 0x10) != 0) {
            if (++dialogPageIndex >= dialogPageCount) {
                worldState = 3;
                dialogText = null;
                dialogPage = null;
                if (dialogEntity != null) {
                    dialogEntity.waiting = false;
                }
                dialogEntity = null;
                if (dialogReturnsToWorld) {
                    worldState = 0;
                }
            } else {
                dialogPage = GameCore.getTextPage(dialogTextWidth, 46, dialogPageIndex, dialogText);
            }
        }
        if (worldState != 2) {
            updateTriggers();
        }
        if (sortPending) {
            sortPending = false;
            sortLayer(2);
        }
    }

    /**
     * Checks each trigger against the player. Talk triggers (mode 1) use the feet box grown by 6
     * pixels on every side, 28 by 22, mark themselves in range and release their entity when key
     * 0x10 is pressed. Other triggers fire once by touch: at arm state 1 an overlap with the feet
     * box releases the entity and sets the state to 0, and stepping off moves a nonzero state to
     * 1; a spent trigger stays at 0.
     */
    private static void updateTriggers() {
        for (int trigger = 0; trigger < 16; trigger++) {
            Animation entity;
            if ((entity = triggerEntities[trigger]) != null) {
                if ((triggerFlags[trigger] >> 8 & 0xff) == 1) {
                    if (GameCore.rectsIntersect(playerX + 4 - 6, playerY + 14 - 6, 28, 22, entity.x, entity.y,
                            triggerWidth[trigger], triggerHeight[trigger])) {
                        triggerFlags[trigger] = triggerFlags[trigger] & ~0xff0000 | 0x10000;
                        if ((InputCanvas.pressedKeys & 0x10) != 0) {
                            triggerEntities[trigger].waiting = false;
                        }
                    } else {
                        triggerFlags[trigger] = triggerFlags[trigger] & ~0xff0000;
                    }
                } else if ((triggerFlags[trigger] & 0xff) != 0) {
                    if (GameCore.rectsIntersect(playerX + 4, playerY + 14, 16, 10, entity.x, entity.y,
                            triggerWidth[trigger], triggerHeight[trigger])) {
                        if ((triggerFlags[trigger] & 0xff) == 1) {
                            triggerEntities[trigger].waiting = false;
                            triggerFlags[trigger] = triggerFlags[trigger] & ~0xff;
                        }
                    } else {
                        triggerFlags[trigger] = triggerFlags[trigger] & ~0xff | 1;
                    }
                }
            }
        }
    }

    /**
     * Registers or updates an entity's trigger, reusing its slot if it has one and otherwise
     * taking the first free one; with all 16 taken nothing happens. mode goes into byte 1. waiting
     * pauses the entity and arms a touch trigger at 2, so it cannot fire before the player has
     * been outside its box.
     */
    static final void addTrigger(Animation entity, int width, int height, int mode, boolean waiting) {
        int slot = -1;
        for (int i = 0; i < 16; i++) {
            if (triggerEntities[i] == entity) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            for (int i = 0; i < 16; i++) {
                if (triggerEntities[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot != -1) {
            triggerEntities[slot] = entity;
            triggerWidth[slot] = width;
            triggerHeight[slot] = height;
            triggerFlags[slot] = mode << 8 | (waiting ? 2 : 0);
            entity.waiting = waiting;
        }
    }

    /**
     * Moves the camera, clamps it so the view stays inside the map (at 0 when the map is smaller
     * than the screen), and, when the bucket rectangle in view changes or force is set, rebuilds
     * every layer's visible list from those buckets and sorts layer 2.
     */
    public static final void scrollCamera(int dx, int dy, boolean force) {
        cameraX += dx;
        cameraY += dy;
        // A 384-pixel map on a 240-pixel screen allows cameraX from 0 to 143.
        cameraX = GameCore.clampInt(cameraX, 0, mapPixelWidth - GameCanvas.screenWidth - 1);
        cameraY = GameCore.clampInt(cameraY, 0, mapPixelHeight - GameCanvas.screenHeight - 1);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        int left = cameraX >> 6;
        int top = cameraY >> 6;
        int right = cameraX + GameCanvas.screenWidth - 1 >> 6;
        int bottom = cameraY + GameCanvas.screenHeight - 1 >> 6;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= gridColumns) {
            right = gridColumns - 1;
        }
        if (bottom >= gridRows) {
            bottom = gridRows - 1;
        }
        if (left != visibleLeft || top != visibleTop || right != visibleRight || bottom != visibleBottom || force) {
            for (int layer = 0; layer < 4; layer++) {
                for (int i = 0; i < visibleCount[layer]; i++) {
                    if (visibleSprites[layer][i] != -1) {
                        // 0xfffffffe keeps only the in-use bit and sets the index to -1, unlisting
                        // the sprite.
                        spriteState[layer][visibleSprites[layer][i]] = (short) (0xfffffffe
                                | spriteState[layer][visibleSprites[layer][i]] & 1);
                    }
                }
                visibleCount[layer] = 0;
            }
            visibleLeft = left;
            visibleTop = top;
            visibleRight = right;
            visibleBottom = bottom;
            for (int row = visibleTop; row <= visibleBottom; row++) {
                for (int column = visibleLeft; column <= visibleRight; column++) {
                    int[] cell;
                    if ((cell = gridCells[row * gridColumns + column]) != null) {
                        for (int i = 0; i < cell.length; i++) {
                            int entry;
                            if ((entry = cell[i]) != -1) {
                                int layer = 0xffff & entry >> 16;
                                int slot = 0xffff & entry;
                                // The index test lists a sprite that spans several buckets only
                                // once.
                                if (spriteState[layer][slot] >> 1 == -1) {
                                    int index = visibleCount[layer];
                                    if (visibleSprites[layer] == null || index >= visibleSprites[layer].length) {
                                        visibleSprites[layer] = growIntArray(visibleSprites[layer]);
                                    }
                                    spriteState[layer][slot] = (short) (index << 1 | spriteState[layer][slot] & 1);
                                    visibleSprites[layer][index] = slot;
                                    visibleCount[layer]++;
                                }
                            }
                        }
                    }
                }
            }
            sortLayer(2);
            sortPending = false;
        }
    }

    /**
     * Places an enemy group on a tile when a mapRandom roll passes enemyChance, in the first empty
     * group slot, facing right with its countdown expired so it picks a heading on its first tick.
     * It starts with image 1360 until loadMap sets its difficulty image.
     */
    private static void spawnEnemy(int tileX, int tileY) {
        if (nextMapRandom() % 100 > enemyChance) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < 16; i++) {
            if (enemySprite[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        enemyHomeX[slot] = tileX;
        enemyHomeY[slot] = tileY;
        enemyDirection[slot] = 1;
        enemyThinkTimer[slot] = 0;
        enemySprite[slot] = addSprite(tileX << 4, tileY << 4, 0, 0, 1360, 2);
    }

    /**
     * Places a pickup on a tile when a mapRandom roll passes pickupChance and the table is not
     * empty, in the first free slot, choosing the item by threshold roll. A pickup whose collected
     * bit is set is recorded without a sprite; otherwise its sprite is added and its tile blocked.
     */
    private static void spawnPickup(int tileX, int tileY) {
        if (nextMapRandom() % 100 > pickupChance) {
            return;
        }
        if (pickupTable.length == 0) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < 16; i++) {
            if (pickupSprite[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        int roll = nextMapRandom() % 100;
        short item = pickupTable[0];
        for (int i = 0; i < pickupTable.length / 2; i++) {
            if (roll >= pickupTable[(i << 1) + 1]) {
                item = pickupTable[i << 1];
            }
        }
        if (item == -1) {
            return;
        }
        // Each map has 16 collected bits, one per slot: map 5, slot 3 uses bit 83, which is bit 3
        // of byte 10.
        int bit = (currentMapId << 4) + slot;
        if ((GameCore.flagBits[bit >> 3] >> (bit & 7) & 1) == 1) {
            pickupSprite[slot] = 1;
            pickupItem[slot] = -1;
            return;
        }
        pickupSprite[slot] = addSprite(tileX << 4, tileY << 4, 0, 0, 1372, 2);
        collisionMap[tileY * mapTileWidth + tileX] = 1;
        pickupItem[slot] = item;
    }

    /**
     * Runs the same enemy pass as the loop inside update, except that contact ends the pass with a
     * return.
     */
    private static void updateEnemies() {
        if (++enemyAnimTick >= 6) {
            enemyAnimTick = 0;
        }
        for (int enemy = 0; enemy < 16; enemy++) {
            if (enemySprite[enemy] != -1) {
                int sprite = enemySprite[enemy];
                if (spriteState[2][sprite] >> 1 != -1) {
                    short enemyX = spriteX[2][sprite];
                    short enemyY = spriteY[2][sprite];
                    int direction = enemyDirection[enemy];
                    int dx = enemyX - playerX;
                    int dy = enemyY - playerY;
                    boolean near = dx * dx + dy * dy <= 9216;
                    int speed;
                    int behaviour;
                    switch (enemyDifficulty[enemy]) {
                        case 0:
                            speed = 2;
                            if (near) {
                                behaviour = 0;
                                break;
                            }
                            behaviour = 1;
                            break;
                        case 1:
                            speed = 4;
                            if (near && (GameCanvas.nextRandom() & 0xf) < 9) {
                                behaviour = 2;
                                break;
                            }
                            behaviour = 1;
                            break;
                        case 2:
                            speed = 5;
                            if (near) {
                                behaviour = 2;
                                break;
                            }
                            behaviour = 1;
                            break;
                        default:
                            speed = 6;
                            behaviour = 2;
                            break;
                    }
                    if (invulnerableTicks > 0) {
                        behaviour = 1;
                    }
                    enemyThinkTimer[enemy]--;
                    if (enemyThinkTimer[enemy] <= 0) {
                        enemyThinkTimer[enemy] = 5 + (GameCanvas.nextRandom() & 0xf);
                        if (behaviour != 1) {
                            int bias = Math.abs(dx) * (GameCanvas.nextRandom() % 100)
                                    - Math.abs(dy) * (GameCanvas.nextRandom() % 100);
                            if (dx != 0 && bias >= 0) {
                                if (dx != 0) {
                                    if (dx < 0) {
                                        direction = 1;
                                    } else if (dx > 0) {
                                        direction = 3;
                                    }
                                }
                            } else if (dy < 0) {
                                direction = 2;
                            } else if (dy > 0) {
                                direction = 0;
                            }
                        } else if (behaviour == 1) {
                            direction = GameCanvas.nextRandom() % 5;
                        }
                        if (behaviour == 0) {
                            direction = direction + 2 & 3;
                        }
                    }
                    if (behaviour == 1) {
                        speed >>= 1;
                    }
                    int offset;
                    int unitX = ((offset = directionOffset(direction)) >> 16 & 0xfff) - 1;
                    int unitY = (offset & 0xfff) - 1;
                    int stepX = unitX * speed;
                    int stepY = unitY * speed;
                    int homeDx = (enemyHomeX[enemy] << 4) - (enemyX + stepX);
                    int homeDy = (enemyHomeY[enemy] << 4) - (enemyY + stepY);
                    if (homeDx * homeDx + homeDy * homeDy > 9216) {
                        stepY = 0;
                        stepX = 0;
                    }
                    if (direction != 4) {
                        enemyDirection[enemy] = direction;
                    }
                    int baseImage;
                    switch (enemyDifficulty[enemy]) {
                        case 0:
                            baseImage = 1324;
                            break;
                        case 1:
                            baseImage = 1336;
                            break;
                        case 2:
                            baseImage = 1348;
                            break;
                        default:
                            baseImage = 1360;
                            break;
                    }
                    spriteImage[2][sprite] = (short) (baseImage + enemyDirection[enemy] * 3 + (enemyAnimTick >> 1));
                    moveSprite(sprite, enemyX + stepX, enemyY + stepY);
                    if (dx * dx + dy * dy < 256) {
                        if (invulnerableTicks <= 0 && worldState != 1) {
                            worldState = 1;
                            transitionTicks = 0;
                            battleEnemy = enemy;
                            GameCanvas.audio.playClip(9, false);
                            int partySize = 0;
                            for (int member = 0; member < 3; member++) {
                                if (enemyTypes[enemy * 3 + member] != -1) {
                                    partySize++;
                                }
                            }
                            GameScreen.enemyIds = new int[partySize];
                            GameScreen.enemyLevels = new int[partySize];
                            GameScreen.difficulty = enemyDifficulty[enemy];
                            for (int member = 0; member < partySize; member++) {
                                GameScreen.enemyIds[member] = enemyTypes[enemy * 3 + member];
                                GameScreen.enemyLevels[member] = enemyLevels[enemy * 3 + member];
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Collects a listed, not yet collected pickup when its centre (x + 8, y + 8) is less than 20
     * pixels (400 = 20 squared) from the feet box centre: the sprite goes, the tile unblocks, the
     * map's bit for the slot is set, the item enters the inventory and message 353 opens.
     */
    private static void collectPickups() {
        for (int pickup = 0; pickup < 16; pickup++) {
            if (pickupSprite[pickup] != -1) {
                int sprite = pickupSprite[pickup];
                if (pickupItem[pickup] != -1 && spriteState[2][sprite] >> 1 != -1) {
                    short pickupX = spriteX[2][sprite];
                    short pickupY = spriteY[2][sprite];
                    int dx = pickupX + 8 - (playerX + 4 + 8);
                    int dy = pickupY + 8 - (playerY + 14 + 5);
                    if (dx * dx + dy * dy < 400) {
                        removeSprite(2, sprite);
                        pickupSprite[pickup] = -1;
                        int tileX = pickupX / 16;
                        int tileY = pickupY / 16;
                        collisionMap[tileY * mapTileWidth + tileX] = 0;
                        int bit = (currentMapId << 4) + pickup;
                        GameCore.flagBits[bit >> 3] |= 1 << (bit & 7);
                        GameCore.addInventoryItem(lastPickupItem = pickupItem[pickup]);
                        showDialog(353, -1, null);
                    }
                }
            }
        }
    }

    /**
     * Draws the next int from mapRandom, keeps it in mapSeed and returns it without its sign, so
     * callers can use % 100 as a roll.
     */
    private static int nextMapRandom() {
        if ((mapSeed = mapRandom.nextInt()) < 0) {
            return -mapSeed;
        }
        return mapSeed;
    }

    /**
     * Puts one chunk variant on a chunk cell: adds its sprites per layer at the chunk's pixel
     * corner, copies its collision cells, rolls enemy and pickup spawns on its marked cells with
     * the same rules as spawnEnemy and spawnPickup, and creates its trigger entities as 16 by 16
     * triggers with mode 0 and arm state 0, which updateTriggers does not fire.
     */
    private static void placeChunk(int column, int row, int type, int variantIndex) {
        // Chunk column 2 starts at 2 * 6 * 16 = 192 pixels.
        int originX = column * 6 << 4;
        int originY = row * 6 << 4;
        int variant = chunkVariantStart[type] + variantIndex;
        int sprite = chunkSpriteStart[variant];
        for (int layer = 0; layer < 4; layer++) {
            int count = chunkLayerSpriteCount[(variant << 2) + layer];
            for (int i = 0; i < count; i++) {
                if (chunkSpriteImage[sprite] != 65535) {
                    addSprite(originX + (chunkSpriteX[sprite] << 4), originY + (chunkSpriteY[sprite] << 4), 0, 0,
                            chunkSpriteImage[sprite], layer);
                }
                sprite++;
            }
        }
        for (int cellY = 0; cellY < 6; cellY++) {
            for (int cellX = 0; cellX < 6; cellX++) {
                int tileX = column * 6 + cellX;
                int tileY = row * 6 + cellY;
                collisionMap[tileY * mapTileWidth + tileX] = chunkCollision[cellY * 6 + cellX + chunkCollisionStart[variant]];
                if (chunkEnemySpawn[cellY * 6 + cellX + chunkEnemySpawnStart[variant]] != 0) {
                    // Every marked cell draws from mapRandom in a fixed order, which is why spawns
                    // and pickup slots repeat for a map.
                    if (nextMapRandom() % 100 <= enemyChance) {
                        int slot = -1;
                        for (int i = 0; i < 16; i++) {
                            if (enemySprite[i] == -1) {
                                slot = i;
                                break;
                            }
                        }
                        if (slot != -1) {
                            enemyHomeX[slot] = tileX;
                            enemyHomeY[slot] = tileY;
                            enemyDirection[slot] = 1;
                            enemyThinkTimer[slot] = 0;
                            enemySprite[slot] = addSprite(tileX << 4, tileY << 4, 0, 0, 1360, 2);
                        }
                    }
                }
                if (chunkPickupSpawn[cellY * 6 + cellX + chunkPickupSpawnStart[variant]] != 0) {
                    if (nextMapRandom() % 100 <= pickupChance && pickupTable.length != 0) {
                        int slot = -1;
                        for (int i = 0; i < 16; i++) {
                            if (pickupSprite[i] == -1) {
                                slot = i;
                                break;
                            }
                        }
                        if (slot != -1) {
                            int roll = nextMapRandom() % 100;
                            short item = pickupTable[0];
                            for (int i = 0; i < pickupTable.length / 2; i++) {
                                if (roll >= pickupTable[(i << 1) + 1]) {
                                    item = pickupTable[i << 1];
                                }
                            }
                            if (item != -1) {
                                int bit = (currentMapId << 4) + slot;
                                if ((GameCore.flagBits[bit >> 3] >> (bit & 7) & 1) == 1) {
                                    pickupSprite[slot] = 1;
                                    pickupItem[slot] = -1;
                                    continue;
                                }
                                pickupSprite[slot] = addSprite(tileX << 4, tileY << 4, 0, 0, 1372, 2);
                                collisionMap[tileY * mapTileWidth + tileX] = 1;
                                pickupItem[slot] = item;
                            }
                        }
                    }
                }
            }
        }
        int triggerCount = chunkTriggerCount[variant];
        for (int i = 0; i < triggerCount; i++) {
            int base = chunkTriggerStart[variant] + i * 3;
            int tileX = chunkTriggers[base];
            int tileY = chunkTriggers[base + 1];
            // Each trigger gets its own entity, placed on its tile within the chunk.
            int entityIndex = GameCore.addEntity(chunkTriggers[base + 2]);
            GameCore.entities[entityIndex].x = originX + (tileX << 4);
            GameCore.entities[entityIndex].y = originY + (tileY << 4);
            addTrigger(GameCore.entities[entityIndex], 16, 16, 0, false);
        }
    }

    // median-of-three quicksort that leaves short runs for the insertion pass
    private static void quickSort(int[] keys, int[] values, int low, int high) {
        if (high - low > 4) {
            int middle = high + low >> 1;
            // After these three compares, keys[low] <= keys[middle] <= keys[high].
            if (keys[low] > keys[middle]) {
                swap(keys, low, middle);
                swap(values, low, middle);
            }
            if (keys[low] > keys[high]) {
                swap(keys, low, high);
                swap(values, low, high);
            }
            if (keys[middle] > keys[high]) {
                swap(keys, middle, high);
                swap(values, middle, high);
            }
            // The median goes to high - 1 as the pivot; keys[low] and keys[high] then stop the two
            // scans without bounds checks.
            int right = high - 1;
            swap(keys, middle, right);
            swap(values, middle, right);
            int left = low;
            int pivot = keys[right];
            while (true) {
                left++;
                if (keys[left] >= pivot) {
                    do {
                        right--;
                    } while (keys[right] > pivot);
                    if (right >= left) {
                        swap(keys, left, right);
                        swap(values, left, right);
                        continue;
                    }
                    // The pivot moves to its final place and both sides are sorted the same way.
                    swap(keys, left, high - 1);
                    swap(values, left, high - 1);
                    quickSort(keys, values, low, right);
                    quickSort(keys, values, left + 1, high);
                    return;
                }
            }
        }
    }

    /**
     * Sorts keys ascending and carries values along, finishing quickSort's short ranges with an
     * insertion pass in the same way as sortLayer.
     */
    private static void sortPairs(int[] keys, int[] values, int count) {
        int last = count - 1;
        quickSort(keys, values, 0, last);
        for (int i = 1; i <= last; i++) {
            int key = keys[i];
            int value = values[i];
            int j;
            for (j = i; j > 0 && keys[j - 1] > key; j--) {
                keys[j] = keys[j - 1];
                values[j] = values[j - 1];
            }
            keys[j] = key;
            values[j] = value;
        }
    }

    private static void swap(int[] array, int first, int second) {
        int value = array[first];
        array[first] = array[second];
        array[second] = value;
    }

    /**
     * Returns, packed as column << 16 | row, the chunk beside a border exit corner: leaving picks
     * the chunk that follows the corner clockwise along the border, arriving the one before it. A
     * top exit at corner x 3 gives chunk (3, 0) when leaving and (2, 0) when arriving.
     */
    private static int exitApproach(int side, int cellX, int cellY, boolean leaving) {
        if (side == 0) {
            cellX -= leaving ? 0 : 1;
        } else if (side == 1) {
            cellX--;
            cellY -= leaving ? 0 : 1;
        } else if (side == 2) {
            cellX -= leaving ? 1 : 0;
            cellY--;
        } else if (side == 3) {
            cellY -= leaving ? 1 : 0;
        }
        return cellX << 16 | cellY;
    }

    // packs (dx + 1) << 16 | (dy + 1) for a direction 0 up, 1 right, 2 down, 3 left
    private static int directionOffset(int direction) {
        int x;
        int y;
        if (direction == 0) {
            x = 1;
            y = 0;
        } else if (direction == 1) {
            x = 2;
            y = 1;
        } else if (direction == 2) {
            x = 1;
            y = 2;
        } else {
            x = 0;
            y = 1;
        }
        return x << 16 | y;
    }

    /**
     * Stamps floodValue into floodTarget over the 4-connected area of cells whose floodSource
     * value is 0, stopping at cells already holding the value; the recursion can go as deep as the
     * area has cells.
     */
    private static void floodFill(int x, int y) {
        if (x >= 0 && y >= 0 && x < floodWidth && y < floodHeight) {
            int index = y * floodWidth + x;
            if (floodSource[index] == 0 && floodTarget[index] != floodValue) {
                floodTarget[index] = floodValue;
                floodFill(x + 1, y);
                floodFill(x - 1, y);
                floodFill(x, y + 1);
                floodFill(x, y - 1);
            }
        }
    }

    /**
     * Builds a generated map's chunk layout from corners: one border corner per open exit, random
     * walks linking the exits, then a chunk type per cell from which of its corners lie on a path.
     * Variants are then picked so facing edges match, first beside each exit, then for filler
     * regions from flood fills, then by repeatedly settling the unassigned neighbour with the
     * fewest fits. Every random choice comes from mapRandom.
     */
    private static void generateLayout() {
        for (int side = 0; side < 4; side++) {
            if (exitOpen[side]) {
                // Top and bottom exits land on x from 2 to pathColumns - 2 and side exits likewise
                // on y: with pathColumns 5 a top exit lands at 2 or 3; a grid 3 corners wide uses
                // its middle corner 1.
                int spanX = GameCore.clampInt(pathColumns - 3, 1, 999);
                int spanY = GameCore.clampInt(pathRows - 3, 1, 999);
                if (side == 0) {
                    exitCellX[side] = 2 + nextMapRandom() % spanX;
                    exitCellY[side] = 0;
                    if (pathColumns == 3) {
                        exitCellX[side] = 1;
                    }
                } else if (side == 1) {
                    exitCellX[side] = pathColumns - 1;
                    exitCellY[side] = 2 + nextMapRandom() % spanY;
                    if (pathRows == 3) {
                        exitCellY[side] = 1;
                    }
                } else if (side == 2) {
                    exitCellX[side] = 2 + nextMapRandom() % spanX;
                    exitCellY[side] = pathRows - 1;
                    if (pathColumns == 3) {
                        exitCellX[side] = 1;
                    }
                } else if (side == 3) {
                    exitCellX[side] = 0;
                    exitCellY[side] = 2 + nextMapRandom() % spanY;
                    if (pathRows == 3) {
                        exitCellY[side] = 1;
                    }
                }
                if (exitCellX[side] >= pathColumns) {
                    exitCellX[side] = pathColumns - 1;
                }
                if (exitCellY[side] >= pathRows) {
                    exitCellY[side] = pathRows - 1;
                }
            }
        }
        for (int row = 0; row < pathRows; row++) {
            for (int column = 0; column < pathColumns; column++) {
                boolean isExit = false;
                for (int side = 0; side < 4; side++) {
                    if (exitOpen[side] && exitCellX[side] == column && exitCellY[side] == row) {
                        isExit = true;
                        break;
                    }
                }
                if (!isExit) {
                    pathGrid[row * pathColumns + column] = 0;
                } else {
                    pathGrid[row * pathColumns + column] = 1;
                }
            }
        }
        // carve winding paths between consecutive open exits
        boolean linked = false;
        // Open exits are visited clockwise and each is linked to the next open one; the pair that
        // wraps from the last back to the first is skipped, so n exits get n - 1 links. A lone
        // exit instead walks to random interior corners.
        for (int side = 0; side < 4; side++) {
            if (exitOpen[side]) {
                int next = side;
                do {
                    next++;
                    next &= 3;
                } while (!exitOpen[next]);
                boolean onlyExit = next == side && !linked;
                linked = true;
                if (next <= side && !onlyExit) {
                    break;
                }
                // One to three segments, the earlier ones ending at random interior corners from 2
                // to pathColumns - 3.
                int segments = 1 + nextMapRandom() % 3;
                int cellX = exitCellX[side];
                int cellY = exitCellY[side];
                for (int segment = 0; segment < segments; segment++) {
                    int fromX = cellX;
                    int fromY = cellY;
                    int toX;
                    int toY;
                    if (!onlyExit && segment + 1 >= segments) {
                        toX = exitCellX[next];
                        toY = exitCellY[next];
                    } else {
                        toX = 2;
                        if (pathColumns > 4) {
                            toX = 2 + nextMapRandom() % (pathColumns - 4);
                        }
                        toY = 2;
                        if (pathRows > 4) {
                            toY = 2 + nextMapRandom() % (pathRows - 4);
                        }
                    }
                    cellX = toX;
                    cellY = toY;
                    pathGrid[fromY * pathColumns + fromX] = 1;
                    pathGrid[toY * pathColumns + toX] = 1;
                    // The walk starts one corner inward from the start exit and ends one corner
                    // inward from the target exit, both taken from directionOffset of the opposite
                    // side. Example: leaving the top (side 0) starts with direction 2, one step
                    // down. The end is held in the walk's clamp range: with pathColumns 4 the
                    // interior corner 2 plus one step would lie on the border, which the walk never
                    // reaches.
                    int startOffset = directionOffset(side + 2 & 3);
                    int walkX = fromX + ((startOffset >> 16 & 0xffff) - 1);
                    int walkY = fromY + ((startOffset & 0xffff) - 1);
                    int endOffset = directionOffset(next + 2 & 3);
                    int endX = GameCore.clampInt(toX + ((endOffset >> 16 & 0xffff) - 1), 1, pathColumns - 2);
                    int endY = GameCore.clampInt(toY + ((endOffset & 0xffff) - 1), 1, pathRows - 2);
                    pathGrid[walkY * pathColumns + walkX] = 1;
                    while (walkX != endX || walkY != endY) {
                        int direction = -1;
                        if (walkX > endX) {
                            direction = 3;
                        } else if (walkX < endX) {
                            direction = 1;
                        } else if (walkY > endY) {
                            direction = 0;
                        } else if (walkY < endY) {
                            direction = 2;
                        }
                        int chosen;
                        // Half the steps head toward the end, x first, and the other half go any
                        // of four ways; clamping keeps the walk off the border, where only exit
                        // corners are set.
                        if (nextMapRandom() % 4 >= 2) {
                            chosen = direction;
                        } else {
                            chosen = nextMapRandom() % 4;
                        }
                        if (chosen != -1) {
                            int step = directionOffset(chosen & 3);
                            int nextX = walkX + ((step >> 16 & 0xffff) - 1);
                            int nextY = walkY + ((step & 0xffff) - 1);
                            walkX = GameCore.clampInt(nextX, 1, pathColumns - 2);
                            walkY = GameCore.clampInt(nextY, 1, pathRows - 2);
                        }
                        pathGrid[walkY * pathColumns + walkX] = 1;
                    }
                }
            }
        }
        advanceLoading();
        // fill diagonal-only connections so every 2x2 block can be matched by a chunk type
        for (int row = 0; row < pathRows - 1; row++) {
            for (int column = 0; column < pathColumns - 1; column++) {
                if (pathGrid[row * pathColumns + column] == pathGrid[(row + 1) * pathColumns + (column + 1)]
                        && pathGrid[row * pathColumns + (column + 1)] == pathGrid[(row + 1) * pathColumns + column]
                        && pathGrid[row * pathColumns + column] != pathGrid[(row + 1) * pathColumns + column]) {
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            pathGrid[(row + dy) * pathColumns + (column + dx)] = 1;
                        }
                    }
                }
            }
        }
        // Mask bits: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right corner on a path. Two
        // corners give types 0 to 3 (both top, mask 3, is type 2), one corner types 4 to 7, three
        // corners 8 to 11, all four type 12; masks 6 and 9 were removed by the pass above, and
        // cells with no path corner become type 13 below.
        for (int row = 0; row < layoutRows; row++) {
            for (int column = 0; column < layoutColumns; column++) {
                int mask = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int pathX = column + dx;
                        int pathY = row + dy;
                        if (pathX >= 0 && pathX < pathColumns && pathY >= 0 && pathY < pathRows
                                && pathGrid[pathY * pathColumns + pathX] != 0) {
                            mask |= 1 << (dy << 1) + dx;
                        }
                    }
                }
                int type = -1;
                if (mask == 3) {
                    type = 2;
                } else if (mask == 12) {
                    type = 0;
                } else if (mask == 5) {
                    type = 1;
                } else if (mask == 10) {
                    type = 3;
                } else if (mask == 1) {
                    type = 6;
                } else if (mask == 2) {
                    type = 7;
                } else if (mask == 4) {
                    type = 4;
                } else if (mask == 8) {
                    type = 5;
                } else if (mask == 11) {
                    type = 11;
                } else if (mask == 7) {
                    type = 10;
                } else if (mask == 14) {
                    type = 9;
                } else if (mask == 13) {
                    type = 8;
                } else if (mask == 15) {
                    type = 12;
                }
                if (type != -1) {
                    layoutChunkType[row * layoutColumns + column] = type;
                }
            }
        }
        advanceLoading();
        for (int row = 0; row < layoutRows; row++) {
            for (int column = 0; column < layoutColumns; column++) {
                if (layoutChunkType[row * layoutColumns + column] == -1) {
                    layoutChunkType[row * layoutColumns + column] = 13;
                }
            }
        }
        int most = 0;
        for (int type = 0; type < 14; type++) {
            if (chunkVariantCount[type] > most) {
                most = chunkVariantCount[type];
            }
        }
        maxVariants = most;
        int[] regions = new int[pathColumns * pathRows];
        for (int i = 0; i < pathColumns * pathRows; i++) {
            regions[i] = -1;
        }
        int[] solid = new int[pathColumns * pathRows];
        for (int row = 0; row < layoutRows; row++) {
            for (int column = 0; column < layoutColumns; column++) {
                if (layoutChunkType[row * layoutColumns + column] == 13) {
                    for (int dy = 0; dy < 1; dy++) {
                        for (int dx = 0; dx < 1; dx++) {
                            if (row + dy < pathRows && column + dx < pathColumns) {
                                solid[(row + dy) * pathColumns + column + dx] = 1;
                            }
                        }
                    }
                }
            }
        }
        int[] candidates = new int[maxVariants];
        int[] candidateVariants = new int[maxVariants];
        // For each open exit and the next open one clockwise, the chunk leaving the first and the
        // chunk arriving at the next get variants that share an edge id.
        for (int side = 0; side < 4; side++) {
            if (exitOpen[side]) {
                int next = side;
                do {
                    next++;
                    next &= 3;
                } while (!exitOpen[next]);
                int leave;
                int fromColumn = (leave = exitApproach(side, exitCellX[side], exitCellY[side], true)) >> 16 & 0xffff;
                int fromRow = leave & 0xffff;
                int arrive;
                int toColumn = (arrive = exitApproach(next, exitCellX[next], exitCellY[next], false)) >> 16 & 0xffff;
                int toRow = arrive & 0xffff;
                int fromType = layoutChunkType[fromRow * layoutColumns + fromColumn];
                int fromVariants = chunkVariantCount[fromType];
                int toType = layoutChunkType[toRow * layoutColumns + toColumn];
                int toVariants = chunkVariantCount[toType];
                int fromTurn;
                // The edge checked depends on the chunk class: three-corner types turn by 1,
                // two-corner types by 2, all others by 3, added to the exit side for the leaving
                // chunk and subtracted from the next side for the arriving one. Leaving the top
                // (0) through a two-corner chunk reads its edge 2, the bottom.
                if (fromType >= 8 && fromType <= 11) {
                    fromTurn = 1;
                } else if (fromType >= 0 && fromType <= 3) {
                    fromTurn = 2;
                } else {
                    fromTurn = 3;
                }
                int fromEdge = side + fromTurn & 3;
                int toTurn;
                if (toType >= 8 && toType <= 11) {
                    toTurn = 1;
                } else if (toType >= 0 && toType <= 3) {
                    toTurn = 2;
                } else {
                    toTurn = 3;
                }
                int toEdge = next - toTurn & 3;
                int edgeCount = 0;
                for (int v = 0; v < fromVariants; v++) {
                    int fromVariant = chunkVariantStart[fromType] + v;
                    int edge = chunkEdges[(fromVariant << 2) + fromEdge];
                    for (int w = 0; w < toVariants; w++) {
                        int toVariant = chunkVariantStart[toType] + w;
                        if (edge == chunkEdges[(toVariant << 2) + toEdge]) {
                            boolean known = false;
                            for (int k = 0; k < edgeCount; k++) {
                                if (candidates[k] == edge) {
                                    known = true;
                                    break;
                                }
                            }
                            if (!known) {
                                candidates[edgeCount] = edge;
                                edgeCount++;
                            }
                        }
                    }
                }
                // Without a shared edge generation ends here and later assignments are not made;
                // placement skips any cell whose variant is still -1.
                if (edgeCount == 0) {
                    return;
                }
                int edge = candidates[nextMapRandom() % edgeCount];
                int fromMatches = 0;
                for (int v = 0; v < fromVariants; v++) {
                    int fromVariant = chunkVariantStart[fromType] + v;
                    int variantEdge = chunkEdges[(fromVariant << 2) + fromEdge];
                    if (variantEdge == edge) {
                        candidates[fromMatches] = v;
                        fromMatches++;
                    }
                }
                layoutVariant[fromRow * layoutColumns + fromColumn] = (byte) candidates[nextMapRandom() % fromMatches];
                int toMatches = 0;
                for (int w = 0; w < toVariants; w++) {
                    int toVariant = chunkVariantStart[toType] + w;
                    int variantEdge = chunkEdges[(toVariant << 2) + toEdge];
                    if (variantEdge == edge) {
                        candidates[toMatches] = w;
                        toMatches++;
                    }
                }
                layoutVariant[toRow * layoutColumns + toColumn] = (byte) candidates[nextMapRandom() % toMatches];
                // Floods start at the border corner beside each exit, clockwise from the leaving
                // exit and counter-clockwise from the arriving one, and stamp the chosen edge id
                // over the connected non-path corners, so filler chunks there take a variant with
                // that edge.
                floodCounter = 0;
                floodValue = edge;
                floodSource = pathGrid;
                floodTarget = regions;
                floodWidth = pathColumns;
                floodHeight = pathRows;
                int sideOffset;
                int sideX = ((sideOffset = directionOffset(side + 1 & 3)) >> 16 & 0xffff) - 1;
                int sideY = (sideOffset & 0xffff) - 1;
                if (regions[(exitCellY[side] + sideY) * pathColumns + (exitCellX[side] + sideX)] == -1) {
                    floodFill(exitCellX[side] + sideX, exitCellY[side] + sideY);
                }
                int nextOffset;
                int nextX = ((nextOffset = directionOffset(next - 1 & 3)) >> 16 & 0xffff) - 1;
                int nextY = (nextOffset & 0xffff) - 1;
                if (regions[(exitCellY[next] + nextY) * pathColumns + (exitCellX[next] + nextX)] == -1) {
                    floodFill(exitCellX[next] + nextX, exitCellY[next] + nextY);
                }
            }
        }
        advanceLoading();
        // Collects the distinct edge ids found on filler (type 13) variants, each with the first
        // variant that has it.
        int fillerVariants = chunkVariantCount[13];
        int fillerEdges = 0;
        for (int v = 0; v < fillerVariants; v++) {
            int variant = chunkVariantStart[13] + v;
            for (int e = 0; e < 4; e++) {
                int edge = chunkEdges[(variant << 2) + e];
                boolean fresh = true;
                for (int k = 0; k < fillerEdges; k++) {
                    if (candidates[k] == edge) {
                        fresh = false;
                        break;
                    }
                }
                if (fresh) {
                    candidates[fillerEdges] = edge;
                    candidateVariants[fillerEdges] = v;
                    fillerEdges++;
                }
            }
        }
        // Every remaining non-path area gets a random filler edge id.
        for (int row = 0; row < pathRows; row++) {
            for (int column = 0; column < pathColumns; column++) {
                if (pathGrid[row * pathColumns + column] == 0 && regions[row * pathColumns + column] == -1) {
                    floodCounter = 0;
                    floodValue = candidates[nextMapRandom() % fillerEdges];
                    floodSource = pathGrid;
                    floodTarget = regions;
                    floodWidth = pathColumns;
                    floodHeight = pathRows;
                    floodFill(column, row);
                }
            }
        }
        // A chunk whose four corners share one region id has no path corner, so it is a filler
        // chunk; it takes the variant listed for that id, or 0 if none matches.
        for (int row = 0; row < pathRows - 1; row++) {
            for (int column = 0; column < pathColumns - 1; column++) {
                int region;
                if ((region = regions[row * pathColumns + column]) != -1) {
                    boolean uniform = true;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            if (regions[(row + dy) * pathColumns + (column + dx)] != region) {
                                uniform = false;
                                break;
                            }
                        }
                    }
                    if (uniform) {
                        int variant = 0;
                        for (int k = 0; k < fillerEdges; k++) {
                            if (candidates[k] == region) {
                                variant = candidateVariants[k];
                                break;
                            }
                        }
                        layoutVariant[row * layoutColumns + column] = (byte) variant;
                    }
                }
            }
        }
        advanceLoading();
        // repeatedly fix the unassigned neighbour with the fewest matching variants
        int[] matches = new int[256];
        int[] localBest = new int[256];
        int[] best = new int[256];
        boolean changed = true;
        while (changed) {
            changed = false;
            int bestColumn = -1;
            int bestRow = -1;
            int bestCount = 999999;
            for (int row = 0; row < layoutRows; row++) {
                for (int column = 0; column < layoutColumns; column++) {
                    int type = layoutChunkType[row * layoutColumns + column];
                    byte variant;
                    if ((variant = layoutVariant[row * layoutColumns + column]) != -1 && type != -1) {
                        int chunk = chunkVariantStart[type] + variant;
                        int localCount = 999999;
                        int localColumn = -1;
                        int localRow = -1;
                        for (int edge = 0; edge < 4; edge++) {
                            int edgeType = chunkEdges[(chunk << 2) + edge];
                            int offset;
                            int offsetX = ((offset = directionOffset(edge)) >> 16 & 0xff) - 1;
                            int offsetY = (offset & 0xff) - 1;
                            int neighbourColumn = column + offsetX;
                            int neighbourRow = row + offsetY;
                            int count = 0;
                            if (neighbourColumn >= 0 && neighbourRow >= 0 && neighbourColumn < layoutColumns
                                    && neighbourRow < layoutRows) {
                                int neighbourType = layoutChunkType[neighbourRow * layoutColumns + neighbourColumn];
                                if (layoutVariant[neighbourRow * layoutColumns + neighbourColumn] == -1
                                        && neighbourType != -1) {
                                    int neighbourVariants = chunkVariantCount[neighbourType];
                                    for (int v = 0; v < neighbourVariants; v++) {
                                        int neighbourChunk = chunkVariantStart[neighbourType] + v;
                                        if (edgeType == chunkEdges[(neighbourChunk << 2) + (edge + 2 & 3)]) {
                                            matches[count] = v;
                                            count++;
                                        }
                                    }
                                }
                            }
                            if (count < localCount && count > 0) {
                                changed = true;
                                localCount = count;
                                localColumn = neighbourColumn;
                                localRow = neighbourRow;
                                System.arraycopy(matches, 0, localBest, 0, count);
                            }
                        }
                        if (localCount < bestCount) {
                            bestCount = localCount;
                            bestColumn = localColumn;
                            bestRow = localRow;
                            System.arraycopy(localBest, 0, best, 0, bestCount);
                        }
                    }
                }
            }
            if (changed) {
                layoutVariant[bestRow * layoutColumns + bestColumn] = (byte) best[nextMapRandom() % bestCount];
            }
        }
    }

    /**
     * Opens a dialog: loads the text, narrows the text column by the portrait width plus 2, counts
     * the pages and shows page 0. A given entity stays paused until the last page is passed, after
     * which the state becomes 3 instead of 0.
     */
    static final void showDialog(int textId, int portrait, Animation entity) {
        worldState = 2;
        dialogPortrait = portrait;
        dialogText = GameCore.getText(textId);
        dialogTextX = 5;
        dialogTextWidth = dialogWidth - 10;
        if (dialogPortrait != -1) {
            int portraitWidth = GameCore.loadImage(dialogPortrait).getWidth() + 2;
            dialogTextWidth -= portraitWidth;
            dialogTextX += portraitWidth;
        }
        GameCore.pageIndex = 0;
        // Wraps to a page far past the end, only for the GameCore.pageIndex it sets, read on the
        // next line.
        GameCore.getTextPage(dialogTextWidth, 46, 999, dialogText);
        dialogPageCount = GameCore.pageIndex;
        dialogPageIndex = 0;
        dialogPage = GameCore.getTextPage(dialogTextWidth, 46, 0, dialogText);
        dialogEntity = entity;
        if (entity != null) {
            dialogEntity.waiting = true;
            dialogReturnsToWorld = false;
            return;
        }
        dialogReturnsToWorld = true;
    }

    /**
     * Reads the header of every map record into the world-map tables and computes the bounding box
     * of the maps in the given area; a map whose record cannot be opened keeps zeros.
     */
    static void loadWorldMap(int areaId) {
        mapCount = GameCore.getBinEntryLimit(6);
        worldMapX = new int[mapCount];
        worldMapY = new int[mapCount];
        worldMapWidth = new int[mapCount];
        worldMapHeight = new int[mapCount];
        worldMapExits = new int[mapCount << 2];
        worldMapArea = new int[mapCount];
        areaMinX = 9999;
        areaMinY = 9999;
        areaMaxX = 0;
        areaMaxY = 0;
        for (int map = 0; map < mapCount; map++) {
            try {
                DataInputStream stream;
                if ((stream = GameCore.openBinEntry(map, 6)) == null) {
                    continue;
                }
                worldMapX[map] = stream.readUnsignedByte();
                worldMapY[map] = stream.readUnsignedByte();
                worldMapWidth[map] = stream.readUnsignedByte();
                worldMapHeight[map] = stream.readUnsignedByte();
                worldMapArea[map] = stream.readUnsignedByte();
                // Skipped: music type and the three record ids; for each exit, one byte and the
                // arrival tile.
                stream.readUnsignedByte();
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                for (int exit = 0; exit < 4; exit++) {
                    int target = stream.readUnsignedShort();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    worldMapExits[(map << 2) + exit] = target;
                }
                stream.close();
            } catch (IOException e) {}
            if (worldMapArea[map] == areaId) {
                if (worldMapX[map] < areaMinX) {
                    areaMinX = worldMapX[map];
                }
                if (worldMapY[map] < areaMinY) {
                    areaMinY = worldMapY[map];
                }
                if (worldMapX[map] + worldMapWidth[map] > areaMaxX) {
                    areaMaxX = worldMapX[map] + worldMapWidth[map];
                }
                if (worldMapY[map] + worldMapHeight[map] > areaMaxY) {
                    areaMaxY = worldMapY[map] + worldMapHeight[map];
                }
            }
        }
        worldMapLoaded = true;
    }

    /**
     * Frees the world-map tables; the area box stays until the next loadWorldMap.
     */
    static void closeWorldMap() {
        worldMapX = null;
        worldMapY = null;
        worldMapWidth = null;
        worldMapHeight = null;
        worldMapExits = null;
        worldMapArea = null;
        worldMapLoaded = false;
    }

    /**
     * Draws an area's maps as outlines scaled into (left, top, width, height) with one uniform
     * 16.16 fixed-point scale, the smaller of the two axes: an area 20 units wide in 220 pixels
     * and 10 high in 200 gives 11 and 20, so 11 is used. With minimal false it adds the frame,
     * pulsing boxes for the current area's quests and the hint button.
     */
    static void paintWorldMap(Graphics graphics, int areaId, boolean minimal, int highlightMap, int positionX,
            int positionY, int left, int top, int width, int height) {
        if (!minimal) {
            OptionList.drawFrame(graphics, 1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
        }
        int scaleX = GameCore.fixedDiv(width << 16, areaMaxX - areaMinX << 16);
        int scaleY = GameCore.fixedDiv(height << 16, areaMaxY - areaMinY << 16);
        if (scaleX < scaleY) {
            scaleY = scaleX;
        }
        if (scaleY < scaleX) {
            scaleX = scaleY;
        }
        graphics.setColor(0, 255, 255);
        if (!minimal) {
            for (int quest = 0; quest < 16; quest++) {
                if (GameCore.questSlotIds[quest] != -1 && GameCore.questArea[quest] == mapArea) {
                    int pulse;
                    // The pulse runs 0, 1, 2, 1, changing every two ticks.
                    if ((pulse = GameCanvas.tickCount / 2 & 3) > 2) {
                        pulse = 4 - pulse;
                    }
                    graphics.drawRect(left + (GameCore.fixedMul(GameCore.questMinX[quest] - areaMinX << 16, scaleX) >> 16) - pulse,
                            top + (GameCore.fixedMul(GameCore.questMinY[quest] - areaMinY << 16, scaleY) >> 16) - pulse,
                            (GameCore.fixedMul(GameCore.questMaxX[quest] - GameCore.questMinX[quest] << 16, scaleX) >> 16)
                                    + (pulse << 1),
                            (GameCore.fixedMul(GameCore.questMaxY[quest] - GameCore.questMinY[quest] << 16, scaleY) >> 16)
                                    + (pulse << 1));
                }
            }
        }
        int markerX = -1;
        int markerY = -1;
        for (int map = 0; map < mapCount; map++) {
            if (worldMapArea[map] == areaId) {
                int mapX = GameCore.fixedMul(worldMapX[map] - areaMinX << 16, scaleX) >> 16;
                int mapY = GameCore.fixedMul(worldMapY[map] - areaMinY << 16, scaleY) >> 16;
                graphics.setColor(255, 255, 255);
                graphics.drawRect(left + mapX, top + mapY, GameCore.fixedMul(worldMapWidth[map] << 16, scaleX) >> 16,
                        GameCore.fixedMul(worldMapHeight[map] << 16, scaleY) >> 16);
                if (highlightMap == map) {
                    // Player pixels divided by 96 give chunks of six 16-pixel tiles, the unit map
                    // sizes use, so the marker sits in the right chunk of the highlighted map.
                    markerX = left + mapX + (GameCore.fixedMul(positionX / 96 << 16, scaleX) >> 16);
                    markerY = top + mapY + (GameCore.fixedMul(positionY / 96 << 16, scaleY) >> 16);
                }
            }
        }
        if (markerX >= 0) {
            graphics.setColor(255, 0, 255);
            graphics.fillRect(markerX, markerY, 4, 4);
        }
        if (!minimal) {
            Image image = GameCore.loadImage(1589);
            // Wrapping at 999 by 999 returns the whole hint as one page.
            String hint = GameCore.getTextPage(999, 999, 0, worldMapHint);
            graphics.drawImage(image, InputCanvas.swapSides ? GameCanvas.screenWidth - image.getWidth() - 6 : 6,
                    GameCanvas.screenHeight - 18 - 3, 0);
            GameCore.drawString(graphics,
                    InputCanvas.swapSides ? GameCanvas.screenWidth - image.getWidth() - 5 : 7,
                    GameCanvas.screenHeight - 18, hint);
        }
    }
}
