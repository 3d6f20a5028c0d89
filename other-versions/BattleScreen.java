/*
 * Holds the game's global state in static fields, along with helpers for inventory and gold, hero
 * levelling and skill lists, bitmap-font text measuring and drawing, and reading packed resources
 * and text. The static initializer runs first. It loads the font, reads resources 3, 5, 6 and 10
 * whole into resourceData, reads the int at byte offset 8 of every resource whose header is still
 * unread, then fills the fixed tables, window arrays and a CRC-32 table. resetGame sets up a new
 * game, and addExperience and learnSkill keep each hero's interleaved skill list sorted through
 * sortSkills. getText reads a text entry and expands escape codes, several of which read the
 * shared record array left by the last loadItem or loadSkill call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    // Each slot holds (item id << 16) | count; an empty slot is -65536.
    public static int[] inventory = new int[130];
    /**
     * Capped at 99999 by addGold.
     */
    public static int gold;
    public static int currentScreen;
    // Per-hero stats, interleaved for the two heroes (index + hero):
    // 0 level, 2 experience, 4 hp, 6 max hp, 8 mp, 10 max mp, 16..20 equipment, 22..36 percentages.
    public static int[] heroStats = new int[38];
    // Skill lists of the two heroes, interleaved (hero + slot * 2); -1 marks a free slot.
    public static int[] heroSkills = new int[256];
    public static int currentMap;
    public static int playerX;
    public static int playerY;
    public static Image fontImage;
    /**
     * Added to every glyph width when advancing the pen, so -1 places each character one pixel
     * closer to the previous one.
     */
    public static int letterSpacing = -1;
    /**
     * Horizontal position of each glyph inside the single-row font strip, indexed by character
     * code; only codes below 256 fit.
     */
    public static short[] glyphOffsets;
    /**
     * Advance width of each glyph by character code; entry 32 holds the space width, so spaces
     * still move the pen.
     */
    public static short[] glyphWidths;
    public static byte spaceWidth;
    public static int lineSpacing;
    public static int fontHeight;
    /**
     * Clip rectangle saved by storeClip; there is only one saved copy, so a second save overwrites
     * the first.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Scratch buffer used by the first, size-counting pass of readResource.
     */
    public static byte[] readBuffer = new byte[1024];
    /**
     * Stays -1 for a resource until the int at its byte offset 8 has been read.
     */
    public static int[] resourceHeaders = new int[14];
    /**
     * Indexed by resource number; when its header is read, index 0 has "0" appended to its name.
     */
    public static String[] resourceNames = {"", "p", "ani.bin", "s", "e", "i", "m", "", "", "", "t", "r", "", "audio.bin0"};
    /**
     * Only entries 3, 5, 6 and 10 are filled by the static initializer.
     */
    public static byte[][] resourceData = new byte[14][];
    public static int loadStep;
    private static byte[] cachedBytes;
    public static Image[] spriteImages;
    public static int spriteCount;
    // Fields of the record most recently loaded by loadItem or loadSkill.
    public static int[] record;
    public static int[] tileLayer;
    public static int[] objectLayer;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] eventFlags;
    public static String[] menuLabels;
    public static Image[] portraitImages;
    public static Image[] iconImages;
    public static boolean paused;
    public static boolean redrawAll;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean inBattle;
    public static final int[] effectTimings;
    public static int[] keyStates;
    public static int cameraX;
    public static int cameraY;
    public static int frameCounter;
    public static boolean scrolling;
    public static int cursorIndex;
    public static int scrollOffset;
    public static int selectedOption;
    public static int optionCount;
    public static int timer;
    public static int fadeLevel;
    public static int fadeStep;
    public static String statusMessage;
    public static int messageTimer;
    public static int[][] mapGrid;
    public static int encounterCounter;
    public static int encounterRate;
    public static int stepCount;
    public static int playTimeSeconds;
    public static int playTimeFrames;
    public static final short[] enemyBaseValues;
    public static final short[] enemyScaleValues;
    public static String debugText;
    public static int targetX;
    public static int targetY;
    public static int[] partyOrder;
    public static int activeHero;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean saveExists;
    public static int debugLevel;
    public static String[] debugCategories;
    public static int battleTurn;
    public static int battleState;
    public static int battleTimer;
    public static int battleResult;
    public static boolean firstFrame;
    public static int randomSeed;
    public static Random random;
    public static int enemyCount;
    public static int enemyIndex;
    public static int targetIndex;
    public static int actionIndex;
    public static int damageValue;
    public static int rewardExp;
    public static boolean escapeAllowed;
    public static int[][] tableIndices;
    // Data tables; table 3 lists (level << 16) | skill id, the first 13 entries for hero 0.
    public static int[][] dataTables;
    public static boolean tablesLoaded;
    public static int tableCount;
    public static byte[] progressFlags;
    public static int chapter;
    public static int[] shopItems;
    public static int shopItemCount;
    public static final byte[] signatureBytes;
    public static int animFrame;
    public static int animTimer;
    public static int shakeX;
    public static int shakeY;
    public static int flashTimer;
    public static int transitionStep;
    public static int[] npcX;
    public static int[] npcY;
    public static int npcCount;
    public static int npcFacing;
    public static int npcTalkIndex;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleLife;
    public static int particleCount;
    public static boolean weatherActive;
    public static int weatherType;
    public static boolean nightMode;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewOffset;
    public static boolean[] heroActed;
    public static int[] heroAction;
    public static int[] heroTarget;
    public static int[] heroDelay;
    public static int currentItem;
    public static boolean itemMenuOpen;
    public static int itemCursor;
    public static int itemScroll;
    public static int itemCount;
    public static boolean confirmPending;
    public static String defaultName;
    public static byte[] saveBuffer;
    public static int textSpeed;
    public static int musicVolume;
    public static int effectVolume;
    public static int currentMusic;
    public static int[] enemyHp;
    public static int[] enemyMaxHp;
    public static int[] enemyAttack;
    public static int[] enemyDefense;
    public static int[] enemySpeed;
    public static int enemyGroup;
    public static int enemyLevel;
    public static int goldReward;
    public static int expReward;
    public static int dropItem;
    public static int dropChance;
    public static int promptTextId;
    public static int promptResult;
    public static int promptCursor;
    public static int promptOptions;
    public static int[] enemySprites;
    public static int[] enemyStates;
    public static int[] enemyTimers;
    public static int[] enemyOffsetX;
    public static int[] enemyOffsetY;
    public static int[] enemySkills;
    public static int[] windowX;
    public static int[] windowY;
    public static int[] windowWidth;
    public static int[] windowHeight;
    public static int[] windowCursor;
    public static int[] windowScroll;
    public static boolean[] windowVisible;
    public static int[] windowType;
    public static int[] windowTextId;
    public static String[][] windowLines;
    public static String[][] windowOptions;
    public static int[] windowOptionCount;
    public static int[] windowResult;
    public static boolean[] windowCancelable;
    public static int[] windowTimer;
    public static boolean[] windowClosing;
    public static int[] windowParent;
    public static int activeWindow;
    public static int windowCount;
    public static int focusWindow;
    public static String inputText;
    public static int inputLength;
    public static String pendingMessage;
    public static int[] crcTable;
    public static int crcValue;
    public static int pngWidth;
    public static int pngHeight;
    public static byte[] pngData;
    public static byte[] pngHeader;
    public static byte[] pngEnd;

    static {
        loadFont();
        // Every header starts at -1, so the loop below treats each one as unread.
        for (int index = 0; index < 14; index++) {
            resourceHeaders[index] = -1;
        }
        resourceData[10] = readResource(resourceNames[10]);
        resourceData[3] = readResource(resourceNames[3]);
        resourceData[5] = readResource(resourceNames[5]);
        resourceData[6] = readResource(resourceNames[6]);
        // A missing resource gives a null stream, and the resulting exception is swallowed, so
        // that header simply stays -1.
        for (int index = 0; index < 14; index++) {
            if (resourceHeaders[index] == -1) {
                try {
                    DataInputStream stream = new DataInputStream(GameApp.instance.getClass()
                            .getResourceAsStream(new StringBuffer().append(resourceNames[index])
                            .append(index == 0 ? "0" : "").toString()));
                    // The header is the big-endian int at bytes 8 to 11.
                    stream.skip(8L);
                    resourceHeaders[index] = stream.readInt();
                    stream.close();
                } catch (Exception ex) {}
            }
        }
        loadStep = 0;
        cachedBytes = null;
        record = new int[37];
        eventFlags = new int[265];
        menuLabels = new String[5];
        portraitImages = new Image[5];
        iconImages = new Image[20];
        effectTimings = new int[]{37, 25, 37, 25, 13, 25, 37, 25, 13, 25, 58, 33, 90, 18, 90, 18, 90, 40, 30, 30, 10,
                10, 40, 40, 15, 30};
        keyStates = new int[4];
        enemyBaseValues = new short[]{110, 110, 180, 120, 120, 150, 80, 75, 90, 65, 50, 80, 70, 10, 20, 80, 75, 90, 65,
                50, 80};
        enemyScaleValues = new short[]{200, 215, 255, 235, 185, 120, 170, 200, 150, 155, 165, 195, 120, 110, 150, 170,
                180, 150, 155, 165, 195};
        partyOrder = new int[4];
        dialogOpen = false;
        debugCategories = new String[]{"Default", "Map", "BattleContext", "Warrior", "SpriteManager", "Menus", "Audio",
                "BattleBalance", "MAPGEN"};
        firstFrame = true;
        random = new Random();
        escapeAllowed = false;
        tableIndices = new int[5][];
        dataTables = new int[5][];
        tablesLoaded = false;
        progressFlags = new byte[9];
        signatureBytes = new byte[]{-51, -41, -21, -79, -108, 98, 65, 75, 70, -106, 125, 110, 70, 75, 85};
        transitionStep = 0;
        particleX = new int[16];
        particleY = new int[16];
        particleLife = new int[16];
        heroActed = new boolean[4];
        heroAction = new int[4];
        heroTarget = new int[4];
        heroDelay = new int[4];
        // Text entry 37 is read and expanded while the class is still initializing.
        defaultName = getText(37);
        textSpeed = 3;
        musicVolume = 0;
        effectVolume = 0;
        currentMusic = -1;
        windowX = new int[16];
        windowY = new int[16];
        windowWidth = new int[16];
        windowHeight = new int[16];
        windowCursor = new int[16];
        windowScroll = new int[16];
        windowVisible = new boolean[16];
        windowType = new int[16];
        windowTextId = new int[16];
        windowLines = new String[16][];
        windowOptions = new String[16][];
        windowOptionCount = new int[16];
        windowResult = new int[16];
        windowCancelable = new boolean[16];
        windowTimer = new int[16];
        windowClosing = new boolean[16];
        windowParent = new int[16];
        activeWindow = -1;
        pendingMessage = null;
        // PNG signature and IHDR chunk start; width and height are filled in later.
        pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
                3, 0, 0, 0};
        // Empty IEND chunk with its CRC.
        pngEnd = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // CRC-32 lookup table.
        crcTable = new int[256];
        // Each entry is the byte value shifted through eight rounds of the reflected polynomial
        // 0xEDB88320; for example, index 1 yields 0x77073096 and index 0 yields 0.
        for (int index = 0; index < 256; index++) {
            int value = index;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    // The shift binds tighter than the XOR, so this is the polynomial XOR (value
                    // >>> 1).
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[index] = value;
        }
    }

    /**
     * Negative amounts are subtracted with no floor; only the upper cap applies, so 99990 + 50
     * stores 99999.
     */
    private static void addGold(int amount) {
        gold += amount;
        if (gold > 99999) {
            gold = 99999;
        }
    }

    /**
     * An existing stack of the same id is preferred; only when none exists is the first empty slot
     * used.
     */
    private static void addItem(int itemId) {
        int slot;
        // An empty slot reads as id 0xffff because -65536 >> 16 & 0xffff is 0xffff, so ordinary
        // ids never match it.
        for (slot = 0; slot < 130 && (inventory[slot] >> 16 & 0xffff) != itemId; slot++) {}
        if (slot == 130) {
            for (slot = 0; slot < 130 && inventory[slot] != -65536; slot++) {}
        }
        // A stack stops growing at 65535, and a new item finds no slot in a full inventory; either
        // way the addition is dropped without notice. In an empty slot the count goes from 0 to 1.
        if (slot < 130 && (inventory[slot] & 0xffff) < 65535) {
            // Example: adding id 75 to an empty slot gives 75 << 16 | 1; adding it again gives 75
            // << 16 | 2.
            inventory[slot] = itemId << 16 | (inventory[slot] & 0xffff) + 1;
        }
    }

    /**
     * The caller passes a slot that holds an item. A count of 1 turns the slot back into the empty
     * marker, and any larger count is decremented with the id kept.
     */
    private static void removeItemAt(int slot) {
        int itemId = inventory[slot] >> 16 & 0xffff;
        if ((inventory[slot] & 0xffff) == 1) {
            inventory[slot] = -65536;
            return;
        }
        inventory[slot] = itemId << 16 | (inventory[slot] & 0xffff) - 1;
    }

    /**
     * Returns the first slot whose id field matches, or -1 if no slot does.
     */
    private static int findItemSlot(int itemId) {
        for (int slot = 0; slot < 130; slot++) {
            if ((inventory[slot] >> 16 & 0xffff) == itemId) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Experience is cumulative, so the threshold for the next level is expForLevel applied to the
     * current level number.
     */
    private static int expForNextLevel(int hero) {
        return expForLevel(heroStats[hero + 0]);
    }

    /**
     * Uses the previous level number, giving the cumulative amount at which the current level
     * began.
     */
    private static int expForCurrentLevel(int hero) {
        return expForLevel(heroStats[hero + 0] - 1);
    }

    /**
     * Heroes at level 99 gain nothing and the method returns false. Otherwise the gain is added,
     * and the loop below may raise several levels from a single call.
     */
    private static boolean addExperience(int hero, int amount) {
        if (heroStats[hero + 0] < 99) {
            heroStats[hero + 2] += amount;
            boolean leveledUp = false;
            while (true) {
                int needed = expForNextLevel(hero);
                // The loop also stops at level 99, and any surplus experience stays in the
                // counter.
                if (heroStats[hero + 2] < needed || heroStats[hero + 0] >= 99) {
                    break;
                }
                leveledUp = true;
                heroStats[hero + 0]++;
                // Max HP and MP come from the new level, with the hero == 0 flag selecting the
                // first hero's curve; current HP and MP are then refilled to those maxima.
                heroStats[hero + 6] = maxHpForLevel(heroStats[hero + 0], hero == 0);
                heroStats[hero + 10] = maxMpForLevel(heroStats[hero + 0], hero == 0);
                heroStats[hero + 4] = heroStats[hero + 6];
                heroStats[hero + 8] = heroStats[hero + 10];
            }
            if (leveledUp) {
                // For every level from 0 to the new level, all entries of the hero's part of table
                // 3 whose level field is at most that level are learned. learnSkill ignores
                // duplicates, so only newly unlocked skills are added.
                for (int level = 0; level <= heroStats[hero + 0]; level++) {
                    int start;
                    int end;
                    // Hero 0 owns entries 0 to 12 of table 3, and hero 1 owns every entry from 13
                    // to the end.
                    if (hero == 0) {
                        start = 0;
                        end = 13;
                    } else {
                        start = 13;
                        end = dataTables[3].length;
                    }
                    for (int index = start; index < end; index++) {
                        int entry;
                        if (((entry = dataTables[3][index]) >> 16 & 0xffff) <= level) {
                            learnSkill(hero, entry & 0xffff);
                        }
                    }
                }
            }
            // True only if at least one level was gained.
            return leveledUp;
        }
        return false;
    }

    /**
     * Skill id 68 is never stored. A skill the hero already has is ignored, and a new one goes
     * into the first free slot (hero + slot * 2). If all 128 slots are full it is dropped, but the
     * list is still re-sorted.
     */
    private static void learnSkill(int hero, int skillId) {
        if (skillId == 68) {
            return;
        }
        for (int slot = 0; slot < 128; slot++) {
            if (heroSkills[hero + slot * 2] == skillId) {
                return;
            }
        }
        for (int slot = 0; slot < 128; slot++) {
            if (heroSkills[hero + slot * 2] == -1) {
                heroSkills[hero + slot * 2] = skillId;
                break;
            }
        }
        // Calls loadSkill for every stored skill, so record afterwards holds the last skill loaded
        // here.
        sortSkills();
    }

    /**
     * Inventory and skill lists are cleared first, so the duplicate check in learnSkill sees only
     * free slots.
     */
    public static void resetGame() {
        for (int index = 0; index < 130; index++) {
            inventory[index] = -65536;
        }
        for (int index = 0; index < 256; index++) {
            heroSkills[index] = -1;
        }
        for (int index = 0; index < 9; index++) {
            progressFlags[index] = 0;
        }
        gold = 500;
        learnSkill(0, 4);
        learnSkill(1, 25);
        learnSkill(1, 45);
        // Passing 68 returns early in learnSkill, so hero 1 starts with skills 25 and 45 only.
        learnSkill(1, 68);
        for (int hero = 0; hero < 2; hero++) {
            heroStats[hero + 0] = 1;
            heroStats[hero + 6] = maxHpForLevel(1, hero == 0);
            heroStats[hero + 10] = maxMpForLevel(1, hero == 0);
            heroStats[hero + 2] = 0;
            heroStats[hero + 4] = heroStats[hero + 6];
            heroStats[hero + 8] = heroStats[hero + 10];
            heroStats[hero + 12] = 0;
            heroStats[hero + 14] = 0;
            // -1 marks an empty equipment slot for indices 16, 18 and 20.
            heroStats[hero + 16] = -1;
            heroStats[hero + 18] = -1;
            heroStats[hero + 20] = -1;
            // Each of the eight percentage stats starts at 100.
            heroStats[hero + 22] = 100;
            heroStats[hero + 24] = 100;
            heroStats[hero + 26] = 100;
            heroStats[hero + 28] = 100;
            heroStats[hero + 30] = 100;
            heroStats[hero + 32] = 100;
            heroStats[hero + 34] = 100;
            heroStats[hero + 36] = 100;
        }
        // Each starting item is added once, so each inventory count is 1.
        addItem(75);
        addItem(80);
        addItem(43);
        addItem(98);
        // Because of the interleaving, index 16 and 18 belong to hero 0 (items 75 and 80), and 17
        // and 19 belong to hero 1 (items 43 and 98).
        heroStats[16] = 75;
        heroStats[18] = 80;
        heroStats[17] = 43;
        heroStats[19] = 98;
        // New games start on map 2 at tile position (30, 35).
        currentMap = 2;
        playerX = 30;
        playerY = 35;
    }

    // Sorts each hero's skills by category; the category is packed above the low byte
    // during sorting and masked off afterwards.
    private static void sortSkills() {
        // Used slots are contiguous from slot 0 because learnSkill fills the first free slot, so
        // counting them gives the range to sort.
        int[] skills = heroSkills;
        for (int hero = 0; hero < 2; hero++) {
            int count = 0;
            for (int slot = 0; slot < 128; slot++) {
                if (skills[hero + slot * 2] != -1) {
                    count++;
                }
            }
            for (int slot = 0; slot < count; slot++) {
                // record[7] of the loaded skill is the type that picks the category and order.
                loadSkill(skills[hero + slot * 2]);
                int type = record[7];
                int order = 0;
                int category;
                if (type >= 0 && type <= 7 || type == 10 || type == 11 || type >= 12 && type <= 15) {
                    category = 1;
                    order = type - 0;
                } else if (type != 8 && type != 9 && type != 16 && type != 23) {
                    if (type >= 17 && type <= 22 || type == 24 || type == 25 || type == 32) {
                        category = 3;
                    } else {
                        category = 3;
                        order = 1;
                    }
                } else {
                    category = 2;
                }
                // Because + binds tighter than <<, the key is ((category << 4) + order) << 8 OR
                // the id in the low byte. For example, type 3 gives category 1 and order 3, so id
                // 25 becomes 0x1300 | 25 = 0x1319.
                skills[hero + slot * 2] |= (category << 4) + order << 8;
            }
            // Exchange sort in ascending key order, so category 1 skills come first, then category
            // 2, then category 3, each ordered by the order value and then by id.
            for (int first = 0; first < count; first++) {
                for (int second = first + 1; second < count; second++) {
                    if (skills[hero + first * 2] > skills[hero + second * 2]) {
                        swap(skills, hero + first * 2, hero + second * 2);
                    }
                }
            }
            for (int slot = 0; slot < count; slot++) {
                // Masking keeps only the id, so skill ids must fit in 8 bits; a value of 255 is
                // mapped back to the free-slot marker -1.
                skills[hero + slot * 2] &= 0xff;
                if (skills[hero + slot * 2] == 255) {
                    skills[hero + slot * 2] = -1;
                }
            }
        }
    }

    /**
     * Returns true at once if the font image is already loaded. It returns false if the image
     * cannot be created or the metrics cannot be read, and in that case the glyph arrays may be
     * partly filled.
     */
    private static boolean loadFont() {
        if (fontImage != null) {
            return true;
        }
        try {
            fontImage = Image.createImage("/f.png");
        } catch (IOException ex) {}
        if (fontImage == null) {
            return false;
        }
        try {
            // The strip is one row high, so the image height is the line height of every glyph.
            fontHeight = fontImage.getHeight();
            DataInputStream stream = new DataInputStream(GameApp.canvas.getClass().getResourceAsStream("g"));
            glyphOffsets = new short[256];
            glyphWidths = new short[256];
            // The first byte of "g" is skipped; then come the glyph count, line spacing and space
            // width, each one byte.
            stream.readByte();
            int glyphCount = stream.readByte() & 0xff;
            lineSpacing = stream.readByte() & 0xff;
            spaceWidth = stream.readByte();
            glyphWidths[32] = (short) spaceWidth;
            for (int index = 0; index < glyphCount; index++) {
                // Each glyph record is its code byte, its width byte and a big-endian short giving
                // its x position in the strip.
                int code = stream.readByte() & 0xff;
                glyphWidths[code] = (short) (stream.readByte() & 0xff);
                glyphOffsets[code] = stream.readShort();
            }
            // Character 146 reuses the glyph of code 27.
            glyphWidths[146] = glyphWidths[27];
            glyphOffsets[146] = glyphOffsets[27];
            stream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sums width plus letterSpacing for each character. For example, widths 5 and 6 with spacing
     * -1 give 4 + 5 = 9. Character codes must be below 256.
     */
    public static int stringWidth(String text) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            char charAt = text.charAt(index);
            width += glyphWidths[charAt] + letterSpacing;
        }
        return width;
    }

    private static int charWidth(char ch) {
        return glyphWidths[ch] + letterSpacing;
    }

    /**
     * Clips to the glyph's cell and draws the whole strip shifted left by the glyph's offset, so
     * only that glyph shows. The clip is left changed for the caller to restore.
     */
    private static void drawChar(Graphics graphics, char ch, int x, int y) {
        if (graphics == null) {
            return;
        }
        if (ch != ' ') {
            graphics.setClip(x, y, glyphWidths[ch], fontHeight);
            graphics.drawImage(fontImage, x - glyphOffsets[ch], y, 0);
        }
    }

    /**
     * Id 1023 yields an empty string without reading any resource.
     */
    public static String getText(int textId) {
        if (textId == 1023) {
            return "";
        }
        return expandText(readTextBytes(textId));
    }

    /**
     * An entry in resource 10 is an unsigned 16-bit length followed by that many bytes; any
     * IOException returns null.
     */
    private static byte[] readTextBytes(int textId) {
        try {
            DataInputStream stream = openEntry(textId, 10);
            byte[] bytes = new byte[stream.readUnsignedShort()];
            stream.readFully(bytes);
            stream.close();
            return bytes;
        } catch (IOException ex) {
            return null;
        }
    }

    // Saves the current clip when save is true, otherwise restores the saved clip.
    private static void storeClip(Graphics graphics, boolean save) {
        if (graphics == null) {
            return;
        }
        if (save) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawString(Graphics graphics, String text, int x, int y) {
        // Saving the caller's clip first lets each glyph be intersected with it and lets the clip
        // be restored at the end.
        storeClip(graphics, true);
        for (int index = 0; index < text.length(); index++) {
            char charAt;
            if ((charAt = text.charAt(index)) != ' ') {
                int glyphX = x;
                int glyphY = y;
                int glyphWidth = glyphWidths[charAt];
                int glyphHeight = fontHeight;
                // Glyph cells lying wholly outside the saved clip are skipped, but the pen still
                // advances below.
                if (glyphX < clipX + clipWidth && glyphY < clipY + clipHeight && glyphX + glyphWidth >= clipX
                        && glyphY + glyphHeight >= clipY) {
                    // Trims the cell to the saved clip. For example, with the clip starting at x
                    // 0, a 6-pixel glyph at x -3 becomes 3 pixels wide starting at 0.
                    if (glyphX < clipX) {
                        glyphWidth -= clipX - glyphX;
                        glyphX = clipX;
                    }
                    if (glyphY < clipY) {
                        glyphHeight -= clipY - glyphY;
                        glyphY = clipY;
                    }
                    if (glyphX + glyphWidth > clipX + clipWidth) {
                        glyphWidth = clipX + clipWidth - glyphX;
                    }
                    if (glyphY + glyphHeight > clipY + clipHeight) {
                        glyphHeight = clipY + clipHeight - glyphY;
                    }
                    graphics.setClip(glyphX, glyphY, glyphWidth, glyphHeight);
                    // The strip is drawn at the unclipped pen position, so trimming the clip cuts
                    // the glyph rather than shifting it.
                    graphics.drawImage(fontImage, x - glyphOffsets[charAt], y, 0);
                }
            }
            // Spaces are never drawn, but they advance the pen by the space width plus
            // letterSpacing.
            x += glyphWidths[charAt] + letterSpacing;
        }
        storeClip(graphics, false);
    }

    // Byte 1 starts an escape code; the following byte selects a special character or variable.
    private static String expandText(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < bytes.length; index++) {
            if (bytes[index] == 1) {
                index++;
                byte code;
                switch (code = bytes[index]) {
                    case 1:
                        {
                            // Reads the current item's record and appends its name text, whose id
                            // is record[0]. Nested texts in this method are appended as raw bytes
                            // without escape expansion.
                            loadItem(currentItem);
                            buffer.append(new String(readTextBytes(record[0])));
                            break;
                        }
                    case 2:
                        {
                            buffer.append('%');
                            break;
                        }
                    case 3:
                        {
                            buffer.append('&');
                            break;
                        }
                    case 4:
                        {
                            buffer.append('*');
                            break;
                        }
                    case 5:
                        {
                            buffer.append('~');
                            break;
                        }
                    case 6:
                        {
                            buffer.append('<');
                            break;
                        }
                    case 7:
                        {
                            buffer.append('>');
                            break;
                        }
                    case 8:
                        {
                            buffer.append('=');
                            break;
                        }
                    case 9:
                        {
                            buffer.append('[');
                            break;
                        }
                    case 10:
                        {
                            buffer.append(']');
                            break;
                        }
                    case 11:
                        {
                            buffer.append('^');
                            break;
                        }
                    case 12:
                        {
                            buffer.append('\u00fe');
                            break;
                        }
                    case 13:
                        {
                            buffer.append('|');
                            break;
                        }
                    case 14:
                        {
                            buffer.append('`');
                            break;
                        }
                    case 15:
                        {
                            buffer.append('\u00ff');
                            break;
                        }
                    case 16:
                        {
                            buffer.append('\u00fd');
                            break;
                        }
                    case 17:
                        {
                            buffer.append('\u00c2');
                            break;
                        }
                    case 18:
                        {
                            buffer.append('\u00be');
                            break;
                        }
                    // These codes produce no output.
                    case 19:
                    case 20:
                    case 41:
                    case 42:
                    case 43:
                        break;
                    case 26:
                        {
                            // Text id is 394 + record[3] - 2; for example, record[3] = 5 reads
                            // entry 397.
                            buffer.append(new String(readTextBytes(394 + record[3] - 2)));
                            break;
                        }
                    case 27:
                        {
                            buffer.append(record[4]);
                            break;
                        }
                    case 28:
                        {
                            buffer.append(new String(readTextBytes(394 + record[4])));
                            break;
                        }
                    case 29:
                        {
                            int value;
                            // Appends how far record[4] is from 100; for example, 130 gives 30 and
                            // 80 gives 20.
                            buffer.append((value = record[4]) > 100 ? value - 100 : 100 - value);
                            break;
                        }
                    case 31:
                        {
                            buffer.append("v1.0.8");
                            break;
                        }
                    case 34:
                        {
                            buffer.append(record[3]);
                            break;
                        }
                    case 35:
                        {
                            buffer.append(record[7]);
                            break;
                        }
                    case 36:
                        {
                            buffer.append(record[8]);
                            break;
                        }
                    case 37:
                        {
                            // Chapter selects the entry, for example chapter 2 reads 416.
                            buffer.append(new String(readTextBytes(414 + chapter)));
                            break;
                        }
                    case 38:
                        {
                            // Replaces the whole text with a progress-dependent message.
                            int textId;
                            // progressFlags[chapter] is read only when chapter is not 4 and flag 4
                            // is clear, and chapter must lie from 0 to 8 for that index.
                            if (progressFlags[4] != 0) {
                                textId = 469;
                            } else if (chapter == 4) {
                                textId = 467;
                            } else if (progressFlags[chapter] == 0) {
                                textId = 466;
                            } else {
                                textId = 468;
                            }
                            // Returns at once, discarding everything built so far and the rest of
                            // the input.
                            return expandText(readTextBytes(textId));
                        }
                    case 39:
                        {
                            buffer.append(new String(readTextBytes(315 + chapter)));
                            break;
                        }
                    case 44:
                        {
                            buffer.append(new String(readTextBytes(promptTextId)));
                            break;
                        }
                    default:
                        {
                            // Any escape code without its own case, such as 21 or 30, becomes the
                            // literal "VAR".
                            buffer.append("VAR");
                            break;
                        }
                }
            } else {
                buffer.append((char) (bytes[index] & 0xff));
            }
        }
        return buffer.toString();
    }

    // Reads a resource fully: one pass to measure its size, a second to fill the array.
    private static byte[] readResource(String name) {
        InputStream resourceAsStream = GameApp.instance.getClass().getResourceAsStream(name);
        int size = 0;
        try {
            int read;
            // The first pass only counts bytes, using the shared readBuffer, so the array can be
            // allocated at its exact size.
            while ((read = resourceAsStream.read(readBuffer)) != -1) {
                size += read;
            }
            resourceAsStream.close();
        } catch (IOException ex) {}
        // Garbage collection runs before the allocation so the full-size array has the most free
        // memory available.
        System.gc();
        byte[] bytes = new byte[size];
        InputStream secondStream = GameApp.instance.getClass().getResourceAsStream(name);
        try {
            int offset = 0;
            int read;
            // Stops when the array is full or the stream ends; if the second stream gives fewer
            // bytes, the rest of the array stays zero.
            while (offset < bytes.length && (read = secondStream.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            secondStream.close();
        } catch (IOException ex) {}
        return bytes;
    }
}
