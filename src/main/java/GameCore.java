import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCore {
  // Primary I/O buffer used for stream reads.
  private static byte[] readBuffer;
  // Per-bundle bit shift for virtual index -> bundle file index.
  private static int[] binShifts;
  // Base names of bundle files.
  private static String[] binFileNames;
  // Cached raw bundle bytes for the bundles kept in memory.
  private static byte[][] binCache;
  // Font image + metrics.
  private static Image fontImage;
  private static int fontCharCount;
  // Per-glyph offsets/widths (indexed by character).
  private static short[] glyphOffsets;
  /**
   * Indexed by character code below 256; codes the font file does not list keep width 0.
   */
  private static short[] glyphWidths;
  /**
   * Read from the font header; it is also stored as glyphWidths[32], and getTextPage uses it for
   * non-breaking spaces.
   */
  private static byte spaceWidth;
  // Line height in pixels for the current font.
  static int lineHeight;
  // Scroll marquee clip/position.
  private static int scrollClipX;
  private static int scrollClipY;
  private static int scrollClipW;
  private static int scrollClipH;
  // Line height used by the last getTextPage call.
  static int scrollLineHeight;
  // Page count computed by getTextPage.
  static int pageIndex;
  /**
   * Text shown by the marquee, set by startScroll and drawn by drawScroll and drawMessage.
   */
  private static String scrollText;
  /**
   * Frames to wait before the marquee moves; it counts down through 0 to -1 before scrollPos
   * starts changing, so a value of 10 means eleven still frames.
   */
  private static int scrollDelay;
  private static int scrollStep; // per-frame step (pixels)
  private static int scrollPos;  // current x position (pixels)
  private static int scrollWidth; // total text width (pixels)
  private static boolean scrollActive;
  // Image count (from i_inf.dat header and installed packs).
  static int imageCount;
  // Image index table; 4-byte entries per image id, split into bit fields.
  private static byte[] imageTableData;
  // Decoded/cached sprite images (indexed by image id, null when unloaded).
  public static Image[] imageCache;
  // PNG assembly helpers (used when building images from palette/pixel data).
  private static int[] crcTable;
  /**
   * Write cursor into pngBuffer, advanced by writeBigEndian and by the byte loops of the PNG
   * builders.
   */
  private static int pngPos;
  /**
   * Offset of the current chunk's type field; each chunk CRC runs from here up to pngPos.
   */
  private static int pngChunkStart;
  /**
   * Exact byte size of the PNG being built, computed before the buffer is allocated.
   */
  private static int pngSize;
  /**
   * Buffer that writeBigEndian writes into; it points at the image under construction and is
   * cleared once Image.createImage has decoded it.
   */
  private static byte[] pngBuffer;
  /**
   * Fixed leading bytes copied into every built image; only offsets 19 and 23 are patched with the
   * size.
   */
  private static byte[] pngHeader;
  /**
   * Closing bytes appended after the pixel data chunk.
   */
  private static byte[] pngTrailer;
  // Persistent game counters (saved).
  public static int[] gameCounters;
  // Entity slots.
  public static Animation[] entities;
  // Combatant state: two position tracks per combatant (16.16 fixed point).
  static int[] combatPosX;
  static int[] combatPosY;
  /**
   * Per-track velocity in 16.16, added to the position each tick while combatMoving for that track
   * is 1.
   */
  private static int[] combatVelX;
  private static int[] combatVelY;
  /**
   * Per-slot draw offset in whole pixels, added to both tracks when drawing and changed by the
   * shake sequence in updateCombat.
   */
  static int[] combatOffsetX;
  private static int[] combatOffsetY;
  // 0/1 = sprite, 2 = lightning, 3 = gradient beam, 4 = particle emitter.
  private static int[] combatKind;
  /**
   * Per-track destination in whole pixels, set by setCombatantTarget and used by the arrival
   * check.
   */
  private static int[] combatTargetX;
  private static int[] combatTargetY;
  /**
   * 1 while a track is sliding toward its target, 0 once it has arrived or never started.
   */
  private static int[] combatMoving;
  // Per-combatant sprite/emitter id.
  static int[] combatSpellId;
  /**
   * 1 when the slot faces the other way: drawCombat then draws image id + 1 and mirrors frame x
   * offsets, and new emitters mirror their angles.
   */
  private static int[] combatFlip;
  // Draw layers (5 layers).
  private static int[][] combatSlots;
  /**
   * Four ints per frame: image id, delay in ticks, x offset and y offset; null for slots that are
   * not animated.
   */
  private static int[][] combatAnimFrames;
  // Per-combatant animation state.
  static int[] animLoop;
  static int[] animTimer;
  static int[] animFrame;
  /**
   * Shake step: -1 means idle, and 0 to 3 are the steps of the offset sequence in updateCombat.
   */
  static int[] animState;
  /**
   * While true the sprite of the slot is skipped in drawCombat.
   */
  static boolean[] animDone;
  // Beam data: 6 ints per combatant slot.
  static int[] beamData;
  // Layer on which particles are drawn.
  static int activeLayer;
  /**
   * Vertical adjustments added to markers 11, 12, 13, 34 and 35 in computePosition.
   */
  static int[] hudOffsets;
  /**
   * Together with combatReady decides whether combatants added from now on start flipped.
   */
  static boolean combatStarted;
  static boolean combatReady;
  public static int battleCenterX;
  public static int battleCenterY;
  public static int battleMidX;
  public static int battleMidY;
  /**
   * Combatant slot whose image height positions markers 27 to 30.
   */
  public static int cursorIndex;
  /**
   * Animation that waits on a slot; updateCombat clears its waiting flag once the condition chosen
   * by attachMode holds.
   */
  static Animation[] attachedEntities;
  static int[] attachMode;
  /**
   * Output of computePosition; callers read targetX and targetY right after the call, because the
   * next call overwrites them.
   */
  static int targetX;
  static int targetY;
  /**
   * Fixed-point tables read from fixedtables.dat, indexed by an angle from 0 to 255.
   */
  private static int[] sinTable;
  private static int[] cosTable;
  /**
   * Point used by marker 25.
   */
  static int cursorPosX;
  static int cursorPosY;

  // Particle slots (256 max) + free list.
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleVelX;
  private static int[] particleVelY;
  private static int[] particleLife;
  /**
   * Emitter index each particle belongs to; its flags, colour and floor apply to the particle.
   */
  private static int[] particleOwner;
  private static boolean[] particleActive;
  /**
   * Stack of free particle indices whose top is at particleFreeCount - 1.
   */
  private static int[] particleFreeList;
  private static int particleFreeCount;

  // Defaults used when allocating emitters.
  static int defaultSpeed;
  /**
   * allocParticle copies each default into the new emitter: defaultSpeed into slotMaxY,
   * defaultAngle and defaultScale shifted by 16 into slotVelX and slotVelY, defaultSlot into
   * slotLifeLeft, defaultDelay into slotTimer and slotPeriod, defaultCount into slotSpawnCount,
   * defaultSpread and defaultHeight into the speed range, defaultDrift and defaultDrift2 into the
   * drift, defaultMin and defaultMax into the angle range, defaultLife into the particle life and
   * defaultColor into slotColor.
   */
  static int defaultAngle;
  static int defaultScale;
  static int defaultLife;
  static int defaultSlot;
  static int defaultDelay;
  static int defaultCount;
  static int defaultSpread;
  static int defaultHeight;
  static int defaultDrift;
  static int defaultDrift2;
  static int defaultMin;
  static int defaultMax;
  /**
   * Flags A to E become bits 1, 2, 4, 8 and 16 of slotFlags, which turn on particle expiry, the
   * pull toward the second track, acceleration, the floor bounce and absorption near the target.
   */
  static boolean trailFlagA;
  static boolean trailFlagB;
  static boolean trailFlagC;
  static boolean trailFlagD;
  static boolean trailFlagE;
  static int defaultColor;

  // Emitter slots (16 max) + per-emitter params.
  private static int[] particleSource;
  /**
   * True while an emitter index is taken; removeTrailSlot clears it.
   */
  private static boolean[] slotUsed;
  /**
   * Floor line in pixels for the flag-8 bounce.
   */
  private static int[] slotMaxY;
  private static int[] slotVelX;
  private static int[] slotVelY;
  private static int[] slotPosX;
  private static int[] slotPosY;
  private static int[] slotFlags;
  /**
   * Remaining bursts of an emitter: -1 emits forever, and 0 stops emitting while the emitter stays
   * allocated.
   */
  private static int[] slotLifeLeft;
  private static int[] slotTimer;
  /**
   * Ticks between bursts; slotTimer counts up to this value.
   */
  private static int[] slotPeriod;
  /**
   * Particles spawned per burst.
   */
  private static int[] slotSpawnCount;
  /**
   * Lower speed limit of a burst particle, in whole pixels per tick.
   */
  private static int[] slotSpawnRate;
  /**
   * Upper speed limit of a burst particle; the actual speed is picked at random between the two
   * limits.
   */
  private static int[] slotSpreadA;
  private static int[] slotDriftX;
  private static int[] slotDriftY;
  /**
   * Range of angles, as indices into sinTable and cosTable, that burst directions are picked from.
   */
  private static int[] slotAngleMin;
  private static int[] slotAngleMax;
  private static int[] slotLifeMax;
  private static int[] slotColor;
  /**
   * Shift applied to the distance divisor in the flag-2 pull; each step up doubles the pull.
   */
  static int[] slotSuckAmount;

  // Network: server URL plus downloaded packs (content blobs + keys).
  public static String serverUrl;
  /**
   * Label and description pairs from the last fetchServerPacks call.
   */
  static String[] serverPacks;
  /**
   * Each entry is a whole downloaded pack; seekBinEntry, getBinEntryLimit, initImageTable and
   * runScript each open one of its entries by number.
   */
  private static byte[][] packData;
  /**
   * Parallel to packData; the first 32 bytes hold the pack name, zero padded.
   */
  static byte[][] packKeys;

  // Save timing for play-time accumulation.
  private static long lastSaveTime;
  // Accumulated playtime in minutes from the save record.
  private static int savedPlayTime;

  // Inventory: item ids and counts.
  public static int[] inventoryIds;
  /**
   * Count for the id at the same index; sorting keeps it parallel to inventoryIds.
   */
  public static byte[] inventoryCounts;
  public static int[] shopItemIds;
  public static int mapTransitionState;
  /**
   * Map to enter next; -1 stands for none.
   */
  public static int pendingMapId;
  public static int mapTargetX;
  public static int playerTileX;
  public static int playerTileY;
  // Last quest slot whose objective count reached zero.
  public static int finishedQuestSlot;

  // Persistent story flags and per-map random seeds (saved + reset in newGame).
  static byte[] flagBits;
  /**
   * Per-map seeds filled from nextRandom by newGame and saved with the game.
   */
  static short[] mapSeeds;
  // Shared gold.
  static int[] goldAmount;
  // Hero stats (two heroes interleaved).
  static int[] statValues;

  /**
   * Hero, 0 or 1, whose MP pays for field spells and whose equipment the shop dialog compares
   * against.
   */
  public static int activeHero;
  /**
   * Read by equipItem (mode 2) and showDialog (mode 4).
   */
  public static int menuMode;
  // Spell lists of both heroes (interleaved).
  static int[] heroSpells;
  /**
   * Quest slot shown as the current one; -1 when no quest is active.
   */
  static int activeQuestIndex;
  /**
   * Quest id that the quest placeholders in getTextPage look up.
   */
  static int currentItemIndex;
  // Active quests (max 16).
  static int[] questSlotIds;
  /**
   * Inclusive tile rectangle that type-3 quests check the player against.
   */
  static int[] questMinX;
  static int[] questMinY;
  static int[] questMaxX;
  static int[] questMaxY;
  /**
   * 0 and 1 count kills, 2 counts collected items or areas, 3 needs the player inside the
   * rectangle, and 4 completes only on request.
   */
  static int[] questTypes;
  /**
   * Target enemy or item id for counting quests.
   */
  static int[] questArg0;
  /**
   * Remaining count for counting quests; reaching 0 sets finishedQuestSlot.
   */
  static int[] questArg1;
  private static int[] questStartScripts;
  /**
   * Map area a counted kill has to happen in.
   */
  static int[] questArea;
  // Queue of script ids to run.
  private static int queueCapacity;
  /**
   * Used as a stack: queueScript pushes at queueSize and processQueue pops from the top, so
   * scripts start in reverse order of queueing.
   */
  private static int[] queueItems;
  private static int queueSize;
  // Scratch record filled by the data loaders.
  static int[] dataRecord;
  /**
   * Handle reused by every record store open; each method closes it before returning.
   */
  private static RecordStore recordStore;

  /**
   * Set from the first byte of the save record by loadGame.
   */
  public static boolean hasSaveData;
  // HUD: animated gold display.
  public static boolean hudVisible;
  public static int hudX;
  public static int hudY;
  public static int hudW;
  public static int hudH;
  public static int hudDisplayValue;
  /**
   * Gold amount at the previous updateHud, used to detect changes.
   */
  public static int hudLastValue;
  /**
   * Asks updateHud to compute a new step size on its next call.
   */
  public static boolean hudDirty;
  /**
   * Amount the displayed gold moves per frame.
   */
  private static int hudStep;
  // Message window state.
  public static boolean messageVisible;
  public static int messageX;
  public static int messageY;
  public static int messageW;
  private static int messageH;
  private static int messageItemId;
  private static String messageText;
  private static int messageArg1;
  private static int messageArg2;
  private static int messageArg3;
  /**
   * Equipment slot type (0, 1 or 2) that the dialog compares against.
   */
  private static int messageKind;
  /**
   * Selects the effect text in showDialog and, for placeholder code 26, labelTable[messageSubKind
   * - 2].
   */
  private static int messageSubKind;
  private static int messageArg4;
  /**
   * Attack of the equipped item that messageArg2 is compared with; 0 when messageSelfFlag is set.
   */
  private static int messageBase1;
  /**
   * Defense of the equipped item that messageArg3 is compared with; 0 when messageSelfFlag is set.
   */
  private static int messageBase2;
  private static String arg2Prefix;
  private static String arg3Prefix;
  /**
   * True when the shown item is already worn; drawMessage then shows labelText3 instead of the
   * differences.
   */
  public static boolean messageIsSelf;
  /**
   * Makes showDialog also check the other hero's equipment and zero the comparison bases.
   */
  public static boolean messageSelfFlag;
  private static int lastTextId;
  private static boolean messageHasStats;
  /**
   * False hides the text, while drawMessage still draws the frame.
   */
  public static boolean messageActive;
  /**
   * Suppresses the stat line under the text.
   */
  private static boolean messageShowInline;
  /**
   * Draws labelText1 followed by messageArg1 instead of the stat line.
   */
  private static boolean messageShowNumber;
  /**
   * Labels read once from text ids 601 to 605 in the static initializer.
   */
  private static String labelText1;
  private static String labelText2;
  private static String labelText3;
  private static String labelText4;
  private static String labelText5;
  /**
   * Six labels from text ids 595 to 600, indexed by placeholder codes 26 and 28.
   */
  private static String[] labelTable;
  /**
   * While true drawMessage stops after drawing the frame.
   */
  static boolean wasLoaded;
  // Glyph pack state.
  private static byte[] cnPakCache = null;
  private static byte[] enPakCache = null;
  /**
   * Maps a one-character string to its glyph number in the CN pack; loaded once by loadIndexTable.
   */
  private static Hashtable indexTable = null;
  private static int[] bitMasks;
  private static int[] bitColors;
  /**
   * Replaced by the first byte of the index file; it is then the CN glyph height, the row stride
   * of the CN pixel buffer and part of the CN pack file name, and glyphCellW takes the same value.
   */
  private static int cnStart = 10;
  /**
   * Row count of EN glyphs and part of the EN pack file name; each EN record is enStart + glyphGap
   * bytes.
   */
  private static int enStart = 10;
  private static int glyphCellW = 10;
  /**
   * Advance glyphAdvance returns for ASCII characters and for characters missing from the index.
   */
  private static int glyphCellH = 6;
  private static int glyphGap = 1;
  /**
   * Characters from asciiMin up to, but not including, asciiMax map to EN glyphs; their index is
   * stored negated.
   */
  private static int asciiMin = 32;
  private static int asciiMax = 126;

  static {
    // Bitmask table used by the glyph renderer.
    bitMasks = new int[8];
    // Entry i selects bit 7 - i, so pixel column 0 of a glyph row is the top bit of its byte.
    bitMasks[0] = 128;
    bitMasks[1] = 64;
    bitMasks[2] = 32;
    bitMasks[3] = 16;
    bitMasks[4] = 8;
    bitMasks[5] = 4;
    bitMasks[6] = 2;
    bitMasks[7] = 1;
    // White palette for glyph rows.
    bitColors = new int[12];
    // Twelve entries, one colour per glyph row; -1 is opaque white in ARGB.
    int[] white = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    System.arraycopy(white, 0, bitColors, 0, white.length);
    // The skip loops in seekBinEntry read at most these 1024 bytes per call.
    readBuffer = new byte[1024];
    binShifts = new int[14];
    // Array index is the bundle id used by openBinEntry; each resource file is named by its base
    // name followed by a file number.
    binFileNames = new String[] {"i_img.bin","i_pal.bin","ani.bin","spells.bin","enemies.bin","items.bin","maps.bin","spritesets.bin","megatiles.bin","scripts.bin","testres.trz","maparea.bin","quests.bin","audio.bin"};
    binCache = new byte[14][];
    // The font loads before the bundle caches, and the getText calls at the end of this block need
    // bundle 10, which is cached just below.
    loadFont();
    // -1 marks a bundle whose shift has not been read yet.
    for (int i = 0; i < 14; i++) {
      binShifts[i] = -1;
    }
    // Bundles 10, 9, 3, 5, 11 and 6 keep their file 0 in memory; for those bundles openBinEntry
    // reads that array for every index.
    binCache[10] = readResourceBytes(new StringBuffer().append(binFileNames[10]).append("0").toString());
    binCache[9] = readResourceBytes(new StringBuffer().append(binFileNames[9]).append("0").toString());
    binCache[3] = readResourceBytes(new StringBuffer().append(binFileNames[3]).append("0").toString());
    binCache[5] = readResourceBytes(new StringBuffer().append(binFileNames[5]).append("0").toString());
    binCache[11] = readResourceBytes(new StringBuffer().append(binFileNames[11]).append("0").toString());
    binCache[6] = readResourceBytes(new StringBuffer().append(binFileNames[6]).append("0").toString());
    // Read the bin shift (records per bin file) from each bundle header.
    for (int i = 0; i < 14; i++) {
      // The third int of file 0's header is the shift; when the file cannot be read, the shift
      // stays -1.
      if (binShifts[i] == -1) {
        try {
          DataInputStream in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append(binFileNames[i]).append("0").toString()));
          // Skips the first two header ints.
          in.readInt();
          in.readInt();
          binShifts[i] = in.readInt();
          in.close();
        } catch (Exception e) {
        }
      }
    }
    scrollClipX = 0;
    scrollClipY = 0;
    // Until startScroll runs, the marquee clip covers the whole screen.
    scrollClipW = GameCanvas.screenWidth;
    scrollClipH = GameCanvas.screenHeight;
    imageCount = 0;
    imageTableData = null;
    // PNG header/trailer and CRC table for custom PNG assembly.
    pngHeader = new byte[] {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0};
    pngTrailer = new byte[] {0,0,0,0,73,69,78,68,-82,66,96,-126};
    // Table-driven CRC-32: each entry is the CRC of one byte value after eight shift-and-xor
    // rounds, and crc32 then applies the table one byte at a time.
    crcTable = new int[256];
    int crc;
    for (int n = 0; n < 256; n++) {
      crc = n;
      int k = 8;
      while (--k >= 0) {
        if ((crc & 1) != 0) {
          crc = 0xEDB88320 ^ crc >>> 1;
        } else {
          crc >>>= 1;
        }
      }
      crcTable[n] = crc;
    }
    // Starts with 16 slots; addEntity doubles the array when it is full.
    entities = new Animation[16];
    // 128 ints, saved with the game and zeroed by newGame.
    gameCounters = new int[128];
    hudOffsets = new int[3];
    sinTable = new int[256];
    cosTable = new int[256];
    serverUrl = "http://server.example/index.php";
    serverPacks = null;
    packData = new byte[0][];
    packKeys = new byte[0][];
    inventoryIds = new int[160];
    inventoryCounts = new byte[160];
    shopItemIds = new int[160];
    finishedQuestSlot = -1;
    // 512 bytes hold 4096 story flags, addressed by isFlagSet and setFlag.
    flagBits = new byte[512];
    mapSeeds = new short[256];
    activeHero = 0;
    menuMode = 0;
    questSlotIds = new int[16];
    questMinX = new int[16];
    questMinY = new int[16];
    questMaxX = new int[16];
    questMaxY = new int[16];
    questTypes = new int[16];
    questArg0 = new int[16];
    questArg1 = new int[16];
    questStartScripts = new int[16];
    questArea = new int[16];
    queueCapacity = 16;
    queueItems = new int[queueCapacity];
    // 37 ints, because loadEnemy writes up to index 36, the most of all the loaders.
    dataRecord = new int[37];
    recordStore = null;
    hasSaveData = false;
    hudStep = 1;
    labelText1 = getText(601);
    labelText2 = getText(602);
    labelText3 = getText(603);
    labelText4 = getText(604);
    labelText5 = getText(605);
    labelTable = new String[] {getText(595),getText(596),getText(597),getText(598),getText(599),getText(600)};
    wasLoaded = false;
  }

  // Reads a whole resource into memory (first pass sizes it).
  private static byte[] readResourceBytes(String resourceName) {
    // Opens the resource twice: the first stream only counts bytes through readBuffer, and the
    // second fills an array of exactly that size.
    InputStream in = GameCanvas.instance.getClass().getResourceAsStream(resourceName);
    int size = 0;
    try {
      int read;
      while ((read = in.read(readBuffer)) != -1) {
        size += read;
      }
      in.close();
    } catch (IOException e) {
    }
    byte[] data = new byte[size];
    in = GameCanvas.instance.getClass().getResourceAsStream(resourceName);
    try {
      // Loops because a single read may return fewer bytes than asked for; it stops early at end
      // of stream.
      for (int off = 0, read; off < size && (read = in.read(data, off, size - off)) != -1; off += read) {
        // read until the buffer is full or EOF
      }
      in.close();
    } catch (IOException e) {
    }
    return data;
  }

  // Open a bin entry by virtual index; supports per-bundle bin shift.
  static final DataInputStream openBinEntry(int index, int binId) {
    // Cached bundles are parsed from memory. Other bundles open file index >> shift: with shift 6,
    // index 130 opens file 2, and seekBinEntry keeps the low six bits, giving entry 2 within it.
    try {
      DataInputStream in;
      if (binCache[binId] != null) {
        in = new DataInputStream(new ByteArrayInputStream(binCache[binId]));
      } else {
        in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append(binFileNames[binId]).append(index >> binShifts[binId]).toString()));
      }
      return seekBinEntry(index, binId, in);
    } catch (Exception e) {
      return null;
    }
  }

  // Seek to entry data and position the stream before the record payload.
  private static DataInputStream seekBinEntry(int index, int binId, DataInputStream binStream) {
    try {
      // The header is three ints; the second is the number of entries this file holds and is
      // compared with the index.
      binStream.readInt();
      int binCount = binStream.readInt();
      binStream.readInt();
      // Indices past this file are looked for in the installed packs.
      if (index >= binCount) {
        binStream.close();
        // Walk installed packs to locate the entry when it lives in an extension bundle.
        for (int p = 0; p < packData.length; p++) {
          binStream = new DataInputStream(new ByteArrayInputStream(packData[p]));
          binStream = seekBinEntry(binId, -1, binStream);
          int extraCount = binStream.readInt();
          int extraFirst = binStream.readInt();
          binStream.readInt();
          if (index < extraCount + extraFirst && index >= extraCount) {
            index -= extraCount;
            break;
          }
          binStream.close();
        }
      } else if (binId != -1) {
        // Apply per-bundle shift to convert the virtual index.
        index -= index >> binShifts[binId] << binShifts[binId];
      }
      // Skips index 4-byte entries of the offset table to reach this entry's offset.
      int skip = index << 2;
      while (skip > 0) {
        int chunk = skip <= 1024 ? skip : 1024;
        binStream.readFully(readBuffer, 0, chunk);
        skip -= chunk;
      }
      // The stored offset counts from the start of the block, and the 12 header bytes, the index*4
      // table bytes and the 4-byte offset itself are already consumed. Example: index 3 with
      // offset 100 skips 100 - 28 = 72 more bytes.
      skip = binStream.readInt() - ((index << 2) + 4 + 4 + 4 + 4);
      while (skip > 0) {
        int chunk = skip <= 1024 ? skip : 1024;
        binStream.readFully(readBuffer, 0, chunk);
        skip -= chunk;
      }
      return binStream;
    } catch (Exception e) {
      // Any failure, including a missing file, yields null instead of a stream.
      return null;
    }
  }

  // Returns the max virtual index for a bundle (includes pack extensions).
  static int getBinEntryLimit(int binId) {
    try {
      // The limit is the sum of the first two ints of file 0's header; each pack block for this
      // bundle whose sum reaches further raises it.
      DataInputStream resourceStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append(binFileNames[binId]).append("0").toString()));
      int limit = resourceStream.readInt() + resourceStream.readInt();
      resourceStream.close();
      for (int p = 0; p < packData.length; p++) {
        resourceStream = new DataInputStream(new ByteArrayInputStream(packData[p]));
        resourceStream = seekBinEntry(binId, -1, resourceStream);
        int count = resourceStream.readInt();
        count += resourceStream.readInt();
        if (limit < count) {
          limit = count;
        }
        resourceStream.close();
      }
      return limit;
    } catch (Exception e) {
      return 0;
    }
  }

  // String table lookup (text bin).
  public static final String getText(int textId) {
    // readUtfEntry catches its own failures and returns "", so an unreadable entry usually gives
    // "" rather than null.
    try {
      return readUtfEntry(textId);
    } catch (Exception e) {
      return null;
    }
  }

  // Reads the raw bytes of text entry 38 (the argument is not used).
  public static final byte[] readBlob(int entryId) {
    try {
      // Entry 38 of the text bundle holds an unsigned short length followed by that many raw
      // bytes.
      DataInputStream textStream = openBinEntry(38, 10);
      int length = textStream.readUnsignedShort();
      byte[] data = new byte[length];
      textStream.readFully(data);
      textStream.close();
      return data;
    } catch (IOException e) {
      return null;
    }
  }

  // Loads the bitmap font image and its glyph metrics.
  public static boolean loadFont() {
    // Returns at once when the font is already loaded.
    if (fontImage != null) {
      return true;
    }
    try {
      // A missing image leaves fontImage null, and the method then reports false without reading
      // the metrics.
      fontImage = Image.createImage("/EC-Font.png");
    } catch (IOException e) {
    }
    if (fontImage == null) {
      return false;
    }
    try {
      // Metrics file: a skipped byte, the glyph count, the line height and the space width, then
      // for each glyph its code, its width and its x offset into the font image.
      DataInputStream font = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("ECFont.font"));
      glyphOffsets = new short[256];
      glyphWidths = new short[256];
      font.readByte();
      int charCount = font.readUnsignedByte();
      lineHeight = font.readByte() & 0xFF;
      spaceWidth = font.readByte();
      glyphWidths[32] = (short) spaceWidth;
      // Codes the file does not list keep width 0 and offset 0.
      for (int i = 0; i < charCount; i++) {
        int ch = font.readByte() & 0xFF;
        glyphWidths[ch] = (short) (font.readByte() & 0xFF);
        glyphOffsets[ch] = font.readShort();
      }
      // Glyph 146 reuses the metrics of glyph 27.
      glyphWidths[146] = glyphWidths[27];
      glyphOffsets[146] = glyphOffsets[27];
      font.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Measures the string width using font metrics.
  public static int measureWidth(String text) {
    // Every character below 256, spaces included, adds its width minus one, and other characters
    // add glyphAdvance. Example: widths 6, 5 and 6 measure 5 + 4 + 5 = 14.
    int total = 0;
    for (int i = 0; i < text.length(); i++) {
      char glyph;
      if ((glyph = text.charAt(i)) < 256) {
        total += glyphWidths[glyph] - 1;
      } else {
        total += glyphAdvance(new StringBuffer().append(glyph).append("").toString());
      }
    }
    return total;
  }

  // Draws text with the bitmap font (or only measures it when g is null); returns the advance.
  public static int drawString(Graphics g, int x, int y, String text) {
    int cursorX = x;
    int cursorY = y;
    int clipX2 = 0;
    int clipY2 = 0;
    int clipW2 = 0;
    int clipH2 = 0;
    // The caller's clip is saved so each glyph can narrow it and the loop can restore it
    // afterwards.
    if (g != null) {
      clipX2 = g.getClipX();
      clipY2 = g.getClipY();
      clipW2 = g.getClipWidth();
      clipH2 = g.getClipHeight();
    }
    for (int i = 0; i < text.length(); i++) {
      char glyph;
      // Spaces advance by their full width; other font glyphs overlap the next one by a pixel.
      if ((glyph = text.charAt(i)) == ' ') {
        cursorX += glyphWidths[glyph];
      } else if (glyph == '\n') {
        // A newline returns to the starting x and moves down one lineHeight.
        cursorX = x;
        cursorY += lineHeight;
      } else if (g != null) {
        // Characters from 256 up come from the glyph packs and advance by the width
        // drawGlyphString returns.
        if (glyph >= 256) {
          cursorX += drawGlyphString(g, new StringBuffer().append(glyph).append("").toString(), cursorX, cursorY, 20);
        } else if (fontImage != null) {
          // The font is one wide image: clipping to the glyph's cell and shifting the image left
          // by the glyph's offset shows just that glyph.
          int prevX = cursorX;
          g.clipRect(prevX, cursorY, glyphWidths[glyph], lineHeight);
          g.drawImage(fontImage, prevX - glyphOffsets[glyph], cursorY, 20);
          cursorX += glyphWidths[glyph] - 1;
        } else {
          // Without a font image, glyphs advance by glyphCellW and draw nothing.
          cursorX += glyphCellW;
        }
      } else if (glyph >= 256) {
        // When only measuring (g null), pack characters count glyphCellW and font glyphs count
        // their width minus one.
        cursorX += glyphCellW;
      } else {
        cursorX += glyphWidths[glyph] - 1;
      }
      if (g != null) {
        g.setClip(clipX2, clipY2, clipW2, clipH2);
      }
    }
    // Returns the advance from x; after a newline it is measured from the start of the last line.
    return cursorX - x;
  }

  // Expands control codes, word-wraps the text and returns the requested page.
  public static String getTextPage(int maxWidth, int maxHeight, int page, String text) {
    // Works on a copy so that placeholders can be expanded and newlines inserted in place.
    StringBuffer sb = new StringBuffer(text);
    int pos;
    // A placeholder is char 1 followed by a code char; both are removed and replaced by the
    // expansion, and the search restarts from the front, so an expansion that contains a
    // placeholder is expanded too.
    while ((pos = sb.toString().indexOf(1)) != -1) {
      char code = sb.charAt(pos + 1);
      sb.delete(pos, pos + 2);
      String insert = "";
      switch (code) {
        // Loads the last picked-up item, which overwrites dataRecord, and inserts the item's name
        // text.
        case 1:
          loadItem(GameWorld.lastPickupItem);
          insert = getText(dataRecord[0]);
          break;
        // Codes 2 to 18 each insert one fixed character.
        case 2:
          insert = new StringBuffer().append(insert).append('%').toString();
          break;
        case 3:
          insert = new StringBuffer().append(insert).append('&').toString();
          break;
        case 4:
          insert = new StringBuffer().append(insert).append('*').toString();
          break;
        case 5:
          insert = new StringBuffer().append(insert).append('~').toString();
          break;
        case 6:
          insert = new StringBuffer().append(insert).append('<').toString();
          break;
        case 7:
          insert = new StringBuffer().append(insert).append('>').toString();
          break;
        case 8:
          insert = new StringBuffer().append(insert).append('=').toString();
          break;
        case 9:
          insert = new StringBuffer().append(insert).append('[').toString();
          break;
        case 10:
          insert = new StringBuffer().append(insert).append(']').toString();
          break;
        case 11:
          insert = new StringBuffer().append(insert).append('^').toString();
          break;
        case 12:
          insert = new StringBuffer().append(insert).append('\u00fe').toString();
          break;
        case 13:
          insert = new StringBuffer().append(insert).append('|').toString();
          break;
        case 14:
          insert = new StringBuffer().append(insert).append('`').toString();
          break;
        case 15:
          insert = new StringBuffer().append(insert).append('\u00ff').toString();
          break;
        case 16:
          insert = new StringBuffer().append(insert).append('\u00fd').toString();
          break;
        case 17:
          insert = new StringBuffer().append(insert).append('\u00c2').toString();
          break;
        case 18:
          insert = new StringBuffer().append(insert).append('\u00be').toString();
          break;
        // Codes 19 to 22 and 45 look up the quest slot that holds currentItemIndex; when no slot
        // matches, nothing is inserted.
        case 19:
          for (int i = 0; i < 16; i++) {
            if (questSlotIds[i] == currentItemIndex) {
              insert = new StringBuffer().append(insert).append("").append(questArg1[i]).toString();
              break;
            }
          }
          break;
        // Loads the quest's target enemy, which overwrites dataRecord, and inserts its name text.
        case 20:
          for (int i = 0; i < 16; i++) {
            if (questSlotIds[i] == currentItemIndex) {
              loadEnemy(questArg0[i]);
              insert = new StringBuffer().append(insert).append("").append(getText(dataRecord[1])).toString();
              break;
            }
          }
          break;
        case 21:
          for (int i = 0; i < 16; i++) {
            if (questSlotIds[i] == currentItemIndex) {
              insert = new StringBuffer().append(insert).append("").append(questArg1[i]).toString();
              break;
            }
          }
          break;
        case 22:
          for (int i = 0; i < 16; i++) {
            if (questSlotIds[i] == currentItemIndex) {
              loadItem(questArg0[i]);
              insert = new StringBuffer().append(insert).append("").append(getText(dataRecord[0])).toString();
              break;
            }
          }
          break;
        // Inserts messageArg2 as a number.
        case 23:
          insert = new StringBuffer().append(insert).append(messageArg2).toString();
          break;
        // Codes 24 and 25 choose by the sign of messageArg2: the raw bytes of entry 38 when it is
        // positive (24) or negative (25), and text 37 otherwise.
        case 24:
          insert = new StringBuffer().append(insert).append(messageArg2 > 0 ? new String(readBlob(38)) : getText(37)).toString();
          break;
        case 25:
          insert = new StringBuffer().append(insert).append(messageArg2 < 0 ? new String(readBlob(38)) : getText(37)).toString();
          break;
        // Needs messageSubKind from 2 to 7, since labelTable has six entries.
        case 26: // 595..600 table
          insert = new StringBuffer().append(insert).append(labelTable[messageSubKind - 2]).toString();
          break;
        case 27:
          insert = new StringBuffer().append(insert).append(Integer.toString(messageArg4)).toString();
          break;
        // messageArg4 indexes labelTable directly, so it must be 0 to 5.
        case 28:
          insert = new StringBuffer().append(insert).append(labelTable[messageArg4]).toString();
          break;
        // Inserts the distance of messageArg4 from 100: both 80 and 120 insert 20.
        case 29:
          {
            int raw = messageArg4;
            int val = raw <= 100 ? 100 - raw : raw - 100;
            insert = new StringBuffer().append(insert).append(Integer.toString(val)).toString();
            break;
          }
        // Inserts messageArg2 minus one.
        case 30:
          insert = new StringBuffer().append(insert).append(messageArg2 - 1).toString();
          break;
        case 31: // version
          insert = GameCanvas.version;
          break;
        case 32:
          insert = new StringBuffer().append(insert).append(Integer.toString(5)).toString();
          break;
        case 33:
          insert = new StringBuffer().append(insert).append(Integer.toString(5)).toString();
          break;
        // Recurses with a 999-pixel box so the quest description is fully expanded before
        // insertion; loadQuest overwrites dataRecord, and the nested call's pageIndex is reset
        // below.
        case 45:
          for (int i = 0; i < 16; i++) {
            if (questSlotIds[i] == currentItemIndex) {
              loadQuest(questSlotIds[i]);
              insert = new StringBuffer().append(insert).append(getTextPage(999, 999, 999, getText(dataRecord[1]))).toString();
              break;
            }
          }
          break;
        // Unknown codes insert the literal text VAR.
        default:
          insert = "VAR";
          break;
      }
      sb.insert(pos, insert);
    }
    // Lines per page come from maxHeight over the line height: for example 36 / 12 gives 3.
    scrollLineHeight = lineHeight;
    int linesPerPage = maxHeight / scrollLineHeight;
    int str = 0;
    int linesOnPage = 0;
    pageIndex = 0;
    int pageStart = 0;
    int pageEnd = 0;
    // Each pass lays out one line starting at str.
    while (str < sb.length()) {
      int tempStr = str;
      int tempEnd = str;
      int lineWidth = 0;
      int scan = str;
      boolean seenGlyph = false;
      // A full page starts a new one before this line. The requested page begins at the first line
      // counted while pageIndex equals page, and ends at the first line of page + 1; page 0 keeps
      // pageStart at 0.
      if (linesOnPage >= linesPerPage) {
        pageIndex++;
        linesOnPage = 0;
        if (pageIndex == page) {
          pageStart = str;
        } else if (pageIndex == page + 1) {
          pageEnd = str;
        }
      }
      boolean hardBreak = false;
      // Adds character widths until the line reaches maxWidth; the character that crosses the
      // limit stays on this line.
      for (; lineWidth < maxWidth && scan < sb.length(); scan++) {
        if (!seenGlyph) {
          tempStr = scan;
        }
        short charWidth;
        char c;
        if ((c = sb.charAt(scan)) < 256) {
          charWidth = glyphWidths[c];
        } else {
          charWidth = (short) glyphAdvance(new StringBuffer().append(c).append("").toString());
        }
        // Leading spaces add no width. A space moves the candidate end to the character before it,
        // so a break there pushes the space to the next line, where it counts as leading.
        if (c == ' ') {
          if (seenGlyph) {
            lineWidth += charWidth;
          }
          tempEnd = scan - 1;
        } else if (c == '\n') {
          // An explicit newline fills the line and marks a hard break, so no further newline is
          // inserted.
          lineWidth = maxWidth;
          tempEnd = scan;
          hardBreak = true;
        } else if (c == '\u00a0') {
          // A non-breaking space counts spaceWidth but is never a break point.
          lineWidth += spaceWidth;
        } else {
          seenGlyph = true;
          // Font glyphs overlap by a pixel as in drawString, while pack glyphs add their full
          // advance.
          if (c < 256) {
            lineWidth += charWidth - 1;
          } else {
            lineWidth += charWidth;
          }
          tempEnd = scan;
        }
      }
      if (tempStr < 0) {
        return null;
      }
      // The last line runs to the end of the text.
      if (scan >= sb.length()) {
        tempEnd = sb.length() - 1;
      }
      int next = tempEnd + 1;
      // A soft break inserts a newline after the line's last kept character, shifting the rest of
      // the buffer by one.
      if (!hardBreak && next < sb.length()) {
        sb.insert(next, new StringBuffer().append("").append('\n').toString());
        next++;
      }
      str = next;
      linesOnPage++;
    }
    // Afterwards pageIndex holds the page count. Example: 3 lines per page and 5 lines give 2
    // pages; page 0 returns the first three lines with their newlines and page 1 the last two.
    if (linesOnPage > 0) {
      pageIndex++;
      if (pageIndex == page) {
        pageStart = str;
      } else if (pageIndex == page + 1) {
        pageEnd = str;
      }
    }
    // A pageEnd not past pageStart means the page runs to the end; a page number beyond the last
    // one leaves both at 0 and returns the whole text.
    if (pageEnd <= pageStart) {
      return sb.toString().substring(pageStart, sb.length());
    }
    return sb.toString().substring(pageStart, pageEnd);
  }

  // UI scroll: horizontal text scroller inside a one-line clip.
  public static void startScroll(int x, int y, int w, int lineCount, String s) {
    // Text starts at the clip's left edge. It only moves when wider than the clip, and then only
    // after a pause of eleven updates, at 5 pixels per frame.
    scrollPos = x;
    scrollClipX = x;
    scrollClipY = y;
    scrollClipW = w;
    scrollClipH = lineHeight;
    scrollText = s;
    scrollWidth = measureWidth(s);
    scrollStep = 5;
    scrollDelay = 10;
    scrollActive = scrollWidth > scrollClipW;
  }

  // UI scroll: draw the current marquee frame.
  private static void drawScroll(Graphics g) {
    // Limits drawing to the single marquee line; afterwards the clip is set to the full screen,
    // not back to the caller's clip.
    g.setClip(scrollClipX, scrollClipY, scrollClipW, scrollClipH);
    drawString(g, scrollPos, scrollClipY, scrollText);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  // UI scroll: advance and wrap around.
  private static void updateScroll() {
    if (!scrollActive) {
      return;
    }
    if (scrollDelay >= 0) {
      scrollDelay--;
    } else {
      scrollPos = scrollPos - scrollStep;
      // Once the text's right end has passed the clip's left edge, it restarts just past the right
      // edge. Example: a clip at x 10 and 100 wide with text 200 wide wraps when scrollPos reaches
      // -191, jumping to 111.
      if (scrollClipX - scrollPos >= scrollWidth + 1) {
        scrollPos = scrollClipX + scrollClipW + 1;
      }
    }
  }

  // Damage math: applies mitigation using attacker/defender stats.
  public static int calcMitigation(int stat1, int stat2) {
    int z;
    // z is how far stat2 exceeds stat1, rounded through integer percent steps; stat1 must be
    // nonzero. Example: 100 and 150 give z 50 and a result of (100 - 50) / 25 = 2, while 100 and
    // 50 give z 0 and a result of 4.
    if ((z = (stat2 - stat1) * 100 / stat1 * stat1 / 100) < 0) {
      z = 0;
    }
    // Caps z so that at least 10 stays in the numerator, which yields 0 for stat1 below 35.
    if (z >= stat1) {
      z = stat1 - 10;
    }
    return (stat1 - z) / 25;
  }

  public static int scaleHealth(int a, int b) {
    return a * b * 10;
  }

  public static int scaleMana(int a, int b) {
    return a * b * 20;
  }

  public static int scaleAttack(int a, int b) {
    return a * 100 + b;
  }

  public static int scaleDefense(int a, int b) {
    return a * 100 + b;
  }

  public static int scaleGold(int base, int bonus) {
    // bonus adds tenths of base: base 30 with bonus 5 gives 30 * 15 = 450.
    return base * (bonus + 10);
  }

  public static int scaleExp(int a, int b) {
    return a * b * 10;
  }

  // Experience needed to reach the level after n.
  private static int sumTriangle(int n) {
    // Adds 320 * k for k from n down to 1, which is 160 * n * (n + 1); n = 2 gives 960, and n of 0
    // or less gives 0.
    int sum = 0;
    while (n > 0) {
      int level = n;
      sum += (level * 80) << 2;
      n--;
    }
    return sum;
  }

  /**
   * Hero 0 (isPlayer) gets 55 plus 15 per level, 70 at level 1; the other hero gets 36 plus 12 per
   * level, 48 at level 1.
   */
  private static int hpForLevel(int level, boolean isPlayer) {
    if (isPlayer) {
      return 55 + 15 * level;
    } else {
      return 36 + 12 * level;
    }
  }

  /**
   * Hero 0 gets 20 plus 4 per level, 24 at level 1; the other hero gets 40 plus 5 per level, 45 at
   * level 1.
   */
  private static int mpForLevel(int level, boolean isPlayer) {
    if (isPlayer) {
      return 20 + (level << 2);
    } else {
      return 40 + 5 * level;
    }
  }

  public static int getAttackRating(int hero) {
    // Level times 100, plus 1, plus the equipment attack at statValues[hero + 12]; level 3 with a
    // bonus of 5 rates 306.
    return statValues[hero] * 100 + 1 + statValues[hero + 12];
  }

  public static int getDefenseRating(int hero) {
    // Same rule as getAttackRating, with the equipment defense at statValues[hero + 14].
    return statValues[hero] * 100 + 1 + statValues[hero + 14];
  }

  // Image cache flush.
  public static final void clearImageCache() {
    // Cleared images are rebuilt by loadImage the next time they are used.
    for (int i = 0; i < imageCount; i++) {
      imageCache[i] = null;
    }
  }

  // Reads i_inf.dat (and pack tables) into imageTableData (4 bytes per image).
  public static void initImageTable() {
    try {
      // Both are cleared first, so a failed read leaves them null and loadImage then returns null
      // for every id.
      imageTableData = null;
      imageCache = null;
      DataInputStream infStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("i_inf.dat"));
      // The two shorts are a first image id and an entry count; their sum is one past the last id.
      int baseCount = infStream.readUnsignedShort();
      int baseFirst = infStream.readUnsignedShort();
      int maxIndex = baseCount + baseFirst;
      infStream.close();
      // Each pack keeps its own table in entry 2 with the same two shorts; the largest end decides
      // the table size.
      for (int p = 0; p < packData.length; p++) {
        infStream = seekBinEntry(2, -1, new DataInputStream(new ByteArrayInputStream(packData[p])));
        int packCount = infStream.readUnsignedShort();
        int packFirst = infStream.readUnsignedShort();
        infStream.close();
        if (packCount + packFirst > maxIndex) {
          maxIndex = packCount + packFirst;
        }
      }
      // Four bytes per image id.
      imageTableData = new byte[maxIndex << 2];
      infStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("i_inf.dat"));
      infStream.readUnsignedShort();
      baseCount = infStream.readUnsignedShort();
      // The base table goes in at offset 0 for its count of entries.
      infStream.read(imageTableData, 0, baseCount << 2);
      infStream.close();
      for (int p = 0; p < packData.length; p++) {
        infStream = seekBinEntry(2, -1, new DataInputStream(new ByteArrayInputStream(packData[p])));
        int packCount = infStream.readUnsignedShort();
        int packFirst = infStream.readUnsignedShort();
        // Pack entries land at their first id times 4, replacing base entries with the same ids; a
        // later pack replaces an earlier one.
        infStream.read(imageTableData, packCount << 2, packFirst << 2);
        infStream.close();
      }
      imageCount = maxIndex;
      imageCache = new Image[maxIndex];
    } catch (IOException e) {
    }
  }

  // Decodes a sprite into a PNG image and caches it.
  public static final Image loadImage(int imageId) {
    try {
      // Decoded images are cached, so each id is built only once.
      if (imageCache[imageId] != null) {
        return imageCache[imageId];
      }
      // Scaled to a byte offset into the 4-byte table; it is shifted back when caching at the end.
      imageId <<= 2;
      int packed = (0xFF & imageTableData[imageId]) << 24 | (0xFF & imageTableData[imageId + 1]) << 16 | (0xFF & imageTableData[imageId + 2]) << 8 | 0xFF & imageTableData[imageId + 3];
      // The top 14 bits give the pixel entry in bundle 0, the next 14 bits from bit 4 the palette
      // entry in bundle 1, and the low 4 bits the orientation. Example: 0x00140032 gives sprite 5,
      // palette 3 and orientation 2.
      int spriteIndex = 0x3FFF & packed >> 18;
      int paletteIndex = 0x3FFF & packed >> 4;
      int flip = 0xF & packed;
      DataInputStream paletteStream = openBinEntry(paletteIndex, 1);
      // A palette entry is a colour count byte followed by that many RGB triples.
      int numColors = paletteStream.readUnsignedByte();
      byte[] palette = new byte[numColors * 3];
      paletteStream.readFully(palette);
      paletteStream.close();
      DataInputStream spriteStream = openBinEntry(spriteIndex, 0);
      // A pixel entry is a format byte and the width and height as unsigned shorts, followed by
      // the pixels: one byte per pixel for format 0, otherwise two per byte.
      int format = spriteStream.readUnsignedByte();
      int width = spriteStream.readUnsignedShort();
      int height = spriteStream.readUnsignedShort();
      byte[] stripData;
      if (format == 0) {
        stripData = new byte[width * height];
      } else {
        stripData = new byte[width * height >> 1];
      }
      spriteStream.readFully(stripData);
      spriteStream.close();
      // Format 1 stores two 4-bit pixels per byte.
      boolean nibblePacked = format == 1;
      int imgHeight = height;
      int imgWidth = width;
      // Orientations 4 to 7 read the source column by column, so the output swaps width and
      // height.
      if (flip > 3) {
        int tmp = imgWidth;
        imgWidth = imgHeight;
        imgHeight = tmp;
      }
      // Exact size: the palette bytes, a filter byte plus one byte per pixel in each row, and 93
      // fixed bytes of signature, chunk framing and zlib wrapping. Example: 16x16 with 16 colours
      // gives 48 + 272 + 93 = 413.
      pngSize = numColors * 3 + (imgWidth + 1) * imgHeight + 80;
      pngSize += 13;
      byte[] out = new byte[pngSize];
      pngBuffer = out;
      for (int m = 0; m < pngHeader.length; m++) {
        out[m] = pngHeader[m];
      }
      // Only the last byte of each 4-byte size field is written, which holds the whole value for
      // sizes up to 255.
      out[19] = (byte) imgWidth;
      out[23] = (byte) imgHeight;
      // Writing resumes after the copied header; the CRC over the 17 bytes from offset 12 closes
      // the header chunk, covering its type and 13 data bytes.
      pngPos = 29;
      writeBigEndian(crc32(out, 12, 17));
      // Palette chunk: its length, its type, the RGB bytes, then a CRC over the type and data
      // starting at pngChunkStart.
      writeBigEndian(numColors * 3);
      pngChunkStart = pngPos;
      writeBigEndian(0x504C5445L);
      for (int m = 0; m < numColors * 3; m++) {
        out[pngPos++] = palette[m];
      }
      writeBigEndian(crc32(out, pngChunkStart, pngPos - pngChunkStart));
      // A one-byte chunk whose single data byte is 0.
      writeBigEndian(1L);
      pngChunkStart = pngPos;
      writeBigEndian(0x74524E53L);
      out[pngPos++] = 0;
      writeBigEndian(crc32(out, pngChunkStart, pngPos - pngChunkStart));
      int scanlineSize = (imgWidth + 1) * imgHeight;
      // The data chunk's length is the raw pixel rows plus 11: 2 zlib header bytes, 5 stored-block
      // header bytes and 4 checksum bytes.
      writeBigEndian(scanlineSize + 11);
      pngChunkStart = pngPos;
      writeBigEndian(0x49444154L);
      // zlib header followed by a stored block header (length + its complement).
      out[pngPos++] = 120;
      out[pngPos++] = -38;
      // Final stored block; its 16-bit length and complement limit the raw rows to 65535 bytes.
      out[pngPos++] = 1;
      out[pngPos++] = (byte) scanlineSize;
      out[pngPos++] = (byte) (scanlineSize >>> 8);
      // Each complement byte is taken from the length byte two positions back.
      out[pngPos] = (byte) ~out[pngPos - 2];
      pngPos++;
      out[pngPos] = (byte) ~out[pngPos - 2];
      pngPos++;
      int pixelOffset = pngPos;
      // Each output row starts with filter byte 0. Orientation 0 copies rows as stored, 1 mirrors
      // each row, 2 takes rows bottom to top, and 3 does both.
      switch (flip) {
        case 0:
          {
            int index = 0;
            for (int y = 0; y < imgHeight; y++) {
              out[pngPos++] = 0;
              for (int x = 0; x < imgWidth; x++) {
                if (nibblePacked) {
                  // For nibble-packed data, even pixel indices use the high nibble and odd ones
                  // the low nibble.
                  out[pngPos] = (byte) (stripData[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
                } else {
                  out[pngPos] = stripData[index];
                }
                pngPos++;
                index++;
              }
            }
            break;
          }
        case 1:
          for (int y = 0; y < imgHeight; y++) {
            int index = (y + 1) * imgWidth - 1;
            out[pngPos++] = 0;
            for (int x = 0; x < imgWidth; x++) {
              if (nibblePacked) {
                out[pngPos] = (byte) (stripData[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
              } else {
                out[pngPos] = stripData[index];
              }
              pngPos++;
              index--;
            }
          }
          break;
        case 2:
          for (int y = 0; y < imgHeight; y++) {
            int index = (imgHeight - y - 1) * imgWidth;
            out[pngPos++] = 0;
            for (int x = 0; x < imgWidth; x++) {
              if (nibblePacked) {
                out[pngPos] = (byte) (stripData[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
              } else {
                out[pngPos] = stripData[index];
              }
              pngPos++;
              index++;
            }
          }
          break;
        case 3:
          for (int y = 0; y < imgHeight; y++) {
            int index = (imgHeight - y) * imgWidth - 1;
            out[pngPos++] = 0;
            for (int x = 0; x < imgWidth; x++) {
              if (nibblePacked) {
                out[pngPos] = (byte) (stripData[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
              } else {
                out[pngPos] = stripData[index];
              }
              pngPos++;
              index--;
            }
          }
          break;
        // Here imgHeight is the source width, i.e. the source row stride; output row y is source
        // column y, read from the last source row upward.
        case 4:
          {
            int index = (imgWidth - 1) * imgHeight;
            for (int y = 0; y < imgHeight; y++) {
              int pos = index + y;
              out[pngPos++] = 0;
              for (int x = 0; x < imgWidth; x++) {
                if (nibblePacked) {
                  out[pngPos] = (byte) (stripData[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
                } else {
                  out[pngPos] = stripData[pos];
                }
                pngPos++;
                pos -= imgHeight;
              }
            }
            break;
          }
        // Output row y is source column y, read from the top down.
        case 5:
          {
            int index = imgHeight - 1;
            for (int y = 0; y < imgHeight; y++) {
              int pos = index - (imgHeight - y - 1);
              out[pngPos++] = 0;
              for (int x = 0; x < imgWidth; x++) {
                if (nibblePacked) {
                  out[pngPos] = (byte) (stripData[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
                } else {
                  out[pngPos] = stripData[pos];
                }
                pngPos++;
                pos += imgHeight;
              }
            }
            break;
          }
        // Output row y is source column (source width - 1 - y), read from the bottom up.
        case 6:
          {
            int index = (imgWidth - 1) * imgHeight;
            for (int y = 0; y < imgHeight; y++) {
              int pos = index + (imgHeight - y - 1);
              out[pngPos++] = 0;
              for (int x = 0; x < imgWidth; x++) {
                if (nibblePacked) {
                  out[pngPos] = (byte) (stripData[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
                } else {
                  out[pngPos] = stripData[pos];
                }
                pngPos++;
                pos -= imgHeight;
              }
            }
            break;
          }
        // Output row y is source column (source width - 1 - y), read from the top down.
        case 7:
          {
            int index = imgHeight - 1;
            for (int y = 0; y < imgHeight; y++) {
              int pos = index - y;
              out[pngPos++] = 0;
              for (int x = 0; x < imgWidth; x++) {
                if (nibblePacked) {
                  out[pngPos] = (byte) (stripData[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
                } else {
                  out[pngPos] = stripData[pos];
                }
                pngPos++;
                pos += imgHeight;
              }
            }
            break;
          }
        default:
          break;
      }
      // Adler-32 over the stored pixel data.
      int s1 = 1;
      int s2 = 0;
      // Both sums are reduced modulo 65521 after every byte, which keeps them within int range.
      for (int n = 0; n < scanlineSize; n++) {
        s1 += out[pixelOffset + n] & 0xFF;
        s2 += s1;
        s1 %= 65521;
        s2 %= 65521;
      }
      // The checksum is written high sum first and is followed by the data chunk's CRC over its
      // type and all its data.
      writeBigEndian(s2 << 16 | s1);
      writeBigEndian(crc32(out, pngChunkStart, pngPos - pngChunkStart));
      for (int n = 0; n < pngTrailer.length; n++) {
        out[pngPos++] = pngTrailer[n];
      }
      // pngPos has reached pngSize here, so the whole buffer is decoded.
      Image image = Image.createImage(out, 0, pngPos);
      // Drops the working buffer so that only the decoded Image stays referenced.
      pngBuffer = null;
      imageCache[imageId >> 2] = image;
      return image;
    } catch (Exception e) {
      new StringBuffer().append("image load error in Sys.ImageMan_loadImage: ").append(e).append(" imgid=").append(imageId).append(" maximg=").append(imageCache.length);
      // Any failure, including a null stream for a missing entry, returns null without caching, so
      // the next call tries again.
      return null;
    }
  }

  // Builds a PNG from raw pixel data + palette.
  private static Image buildPng(int width, int height, int paletteSize, byte[] pixels, byte[] palette, int format, int decodeMode, int pngW, int pngH, boolean nibblePacked) {
    // Same construction as loadImage, but from caller-supplied pixels and palette, and the result
    // is not cached; a decodeMode above 3 swaps width and height.
    if (decodeMode > 3) {
      int tmp = width;
      width = height;
      height = tmp;
    }
    pngSize = paletteSize * 3 + (width + 1) * height + 80;
    pngSize += 13;
    byte[] out = new byte[pngSize];
    pngBuffer = out;

    for (int i = 0; i < pngHeader.length; i++) {
      out[i] = pngHeader[i];
    }
    out[19] = (byte) width;
    out[23] = (byte) height;
    pngPos = 29;
    writeBigEndian(crc32(out, 12, 17));
    writeBigEndian(paletteSize * 3);
    pngChunkStart = pngPos;
    writeBigEndian(0x504C5445L);
    for (int i = 0; i < paletteSize * 3; i++) {
      out[pngPos++] = palette[i];
    }
    writeBigEndian(crc32(out, pngChunkStart, pngPos - pngChunkStart));
    writeBigEndian(1L);
    pngChunkStart = pngPos;
    writeBigEndian(0x74524E53L);
    out[pngPos++] = 0;
    writeBigEndian(crc32(out, pngChunkStart, pngPos - pngChunkStart));
    int scanlineSize = (width + 1) * height;
    writeBigEndian(scanlineSize + 11);
    pngChunkStart = pngPos;
    writeBigEndian(0x49444154L);
    // zlib header followed by a stored block header (length + its complement).
    out[pngPos++] = 120;
    out[pngPos++] = -38;
    out[pngPos++] = 1;
    out[pngPos++] = (byte) scanlineSize;
    out[pngPos++] = (byte) (scanlineSize >>> 8);
    out[pngPos] = (byte) ~out[pngPos - 2];
    pngPos++;
    out[pngPos] = (byte) ~out[pngPos - 2];
    pngPos++;
    int pixelOffset = pngPos;
    int index;
    switch (decodeMode) {
      case 0: // Normal
        index = 0;
        for (int y = 0; y < height; y++) {
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[index];
            }
            pngPos++;
            index++;
          }
        }
        break;
      case 1: // Horizontal flip
        for (int y = 0; y < height; y++) {
          index = (y + 1) * width - 1;
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[index];
            }
            pngPos++;
            index--;
          }
        }
        break;
      case 2: // Vertical flip
        for (int y = 0; y < height; y++) {
          index = (height - y - 1) * width;
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[index];
            }
            pngPos++;
            index++;
          }
        }
        break;
      case 3: // 180 rotation
        for (int y = 0; y < height; y++) {
          index = (height - y) * width - 1;
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[index >> 1] >> ((index & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[index];
            }
            pngPos++;
            index--;
          }
        }
        break;
      case 4: // Rotated variants (axes swapped)
        index = (width - 1) * height;
        for (int y = 0; y < height; y++) {
          int pos = index + y;
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[pos];
            }
            pngPos++;
            pos -= height;
          }
        }
        break;
      case 5:
        index = height - 1;
        for (int y = 0; y < height; y++) {
          int pos = index - (height - y - 1);
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[pos];
            }
            pngPos++;
            pos += height;
          }
        }
        break;
      case 6:
        index = (width - 1) * height;
        for (int y = 0; y < height; y++) {
          int pos = index + (height - y - 1);
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[pos];
            }
            pngPos++;
            pos -= height;
          }
        }
        break;
      case 7:
        index = height - 1;
        for (int y = 0; y < height; y++) {
          int pos = index - y;
          out[pngPos++] = 0;
          for (int x = 0; x < width; x++) {
            if (nibblePacked) {
              out[pngPos] = (byte) (pixels[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xF);
            } else {
              out[pngPos] = pixels[pos];
            }
            pngPos++;
            pos += height;
          }
        }
        break;
      default:
        break;
    }
    int s1 = 1;
    int s2 = 0;
    for (int n = 0; n < scanlineSize; n++) {
      s1 += out[pixelOffset + n] & 0xFF;
      s2 += s1;
      s1 %= 65521;
      s2 %= 65521;
    }
    writeBigEndian(s2 << 16 | s1);
    writeBigEndian(crc32(out, pngChunkStart, pngPos - pngChunkStart));
    for (int i = 0; i < pngTrailer.length; i++) {
      out[pngPos++] = pngTrailer[i];
    }
    Image img = Image.createImage(out, 0, pngPos);
    pngBuffer = null;
    return img;
  }

  private static void writeBigEndian(long value) {
    // Writes the low 32 bits at pngPos in pngBuffer, most significant byte first.
    pngBuffer[pngPos++] = (byte) ((value >>> 24) & 0xFF);
    pngBuffer[pngPos++] = (byte) ((value >>> 16) & 0xFF);
    pngBuffer[pngPos++] = (byte) ((value >>> 8) & 0xFF);
    pngBuffer[pngPos++] = (byte) (value & 0xFF);
  }

  private static long crc32(byte[] data, int offset, int length) {
    // Starts from all ones and inverts at the end; the mask returns the 32-bit value as a
    // non-negative long.
    int crc = -1;
    while (--length >= 0) {
      crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
    }
    return ~crc & 0xFFFFFFFFL;
  }

  // Entity pool: allocate a free Animation slot (auto-grow).
  public static int addEntity(int animId) {
    // The first empty slot is used. When none is free the array doubles, for example from 16 to 32
    // slots, and i equals the old length, the first new slot.
    int i = 0;
    while (i < entities.length && entities[i] != null) {
      i++;
    }
    if (i == entities.length) {
      Animation[] old = entities;
      entities = new Animation[old.length << 1];
      System.arraycopy(old, 0, entities, 0, old.length);
    }
    entities[i] = new Animation(animId);
    return i;
  }

  private static void releaseEntity(int index) {
    // Marks the animation finished before dropping it, so loops that test finished stop on it.
    if (entities[index] != null) {
      entities[index].finished = true;
    }
    entities[index] = null;
  }

  // Remove a specific entity reference from the pool.
  public static final void removeEntityRef(Animation ref) {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i] == ref) {
        releaseEntity(i);
        return;
      }
    }
  }

  // Entity loop: step all active entities and remove finished ones.
  public static void updateEntities() {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i] != null) {
        entities[i].step();
        // The slot is tested for null again because it may have been emptied during step.
        if (entities[i] != null && entities[i].finished) {
          entities[i] = null;
        }
      }
    }
  }

  // Allocate combat state tables and load the sin/cos tables.
  static final void initBattle() {
    // 110 entries per track array: two tracks for each of the 55 combatant slots.
    combatPosX = new int[110];
    combatPosY = new int[110];
    combatVelX = new int[110];
    combatVelY = new int[110];
    combatOffsetX = new int[55];
    combatOffsetY = new int[55];
    combatTargetX = new int[110];
    combatTargetY = new int[110];
    combatMoving = new int[110];
    combatKind = new int[55];
    combatSpellId = new int[55];
    combatSlots = new int[5][55];
    combatAnimFrames = new int[55][];
    animLoop = new int[55];
    animTimer = new int[55];
    animFrame = new int[55];
    animState = new int[55];
    combatFlip = new int[55];
    animDone = new boolean[55];
    // Six ints per slot, read by beams and lightning.
    beamData = new int[330];
    combatStarted = false;
    combatReady = false;
    attachedEntities = new Animation[55];
    attachMode = new int[55];
    // A combatSpellId of -1 marks a free slot.
    for (int i = 0; i < 55; i++) {
      combatSpellId[i] = -1;
      attachMode[i] = 0;
      combatOffsetX[i] = 0;
      combatOffsetY[i] = 0;
      animState[i] = -1;
      combatFlip[i] = 0;
      animDone[i] = false;
    }
    // Fill combat layer slots with -1 (empty).
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 55; j++) {
        combatSlots[i][j] = -1;
      }
    }
    // battleCenterX lies three quarters of the way across the screen and battleMidX a quarter of
    // the way.
    battleCenterX = GameCanvas.screenWidth - GameCanvas.halfWidth / 2;
    battleCenterY = GameCanvas.halfHeight;
    battleMidX = GameCanvas.halfWidth / 2;
    battleMidY = GameCanvas.halfHeight;
    // Load fixed-point sin/cos tables (256 entries each).
    try {
      DataInputStream in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("fixedtables.dat"));
      // Each table is 256 ints read in order, sines first; a read error leaves the remaining
      // entries at zero.
      for (int i = 0; i < 256; i++) {
        sinTable[i] = in.readInt();
      }
      for (int i = 0; i < 256; i++) {
        cosTable[i] = in.readInt();
      }
      in.close();
    } catch (Exception e) {
    }
    // The particle tables are reallocated here, so every battle starts with all emitters and
    // particles free.
    initCombatTables();
  }

  // Add a combatant to layer 2 and load its animation frames; returns the slot.
  static final int addCombatant(int imgId, int posId, int type) {
    int slot = 0;
    // When all 55 slots are taken, slot stays 0 and that slot is overwritten.
    for (int i = 0; i < 55; i++) {
      if (combatSpellId[i] == -1) {
        slot = i;
        break;
      }
    }
    // New combatants always join layer 2; moveCombatantSlot changes the layer later.
    for (int i = 0; i < 55; i++) {
      if (combatSlots[2][i] == -1) {
        combatSlots[2][i] = slot;
        break;
      }
    }
    combatKind[slot] = type;
    combatSpellId[slot] = imgId;
    combatVelX[slot << 1] = 0;
    combatVelY[slot << 1] = 0;
    combatVelX[(slot << 1) + 1] = 0;
    combatVelY[(slot << 1) + 1] = 0;
    combatMoving[slot << 1] = 0;
    combatMoving[(slot << 1) + 1] = 0;
    animDone[slot] = false;
    animLoop[slot] = 0;
    animTimer[slot] = 0;
    animFrame[slot] = 0;
    attachMode[slot] = 0;
    if (combatStarted && combatReady) {
      combatFlip[slot] = 1;
    } else {
      combatFlip[slot] = 0;
    }
    if (type == 4) {
      // Emitters keep their emitter slot in combatSpellId.
      combatSpellId[slot] = allocParticle(slot);
    } else if (type == 3) {
      // Beams start with no decay.
      setTrailMode(slot, 0);
    }
    if (type == 1) {
      try {
        // Animation entry: a frame count byte, then for each frame an image id, a delay and signed
        // x and y offsets.
        DataInputStream in = openBinEntry(imgId, 2);
        int frameCount = in.readUnsignedByte();
        combatAnimFrames[slot] = new int[frameCount << 2];
        for (int i = 0; i < frameCount; i++) {
          combatAnimFrames[slot][i << 2] = in.readUnsignedShort();
          combatAnimFrames[slot][(i << 2) + 1] = in.readUnsignedByte();
          combatAnimFrames[slot][(i << 2) + 2] = in.readByte();
          combatAnimFrames[slot][(i << 2) + 3] = in.readByte();
        }
        in.close();
      } catch (IOException e) {
        combatAnimFrames[slot] = null;
      }
    } else {
      combatAnimFrames[slot] = null;
    }
    // Both tracks start at the same marker; this runs after the frames are loaded because
    // computePosition takes the half size from the current frame's image.
    initCombatantPos(slot, posId, 0);
    initCombatantPos(slot, posId, 1);
    return slot;
  }

  // Clear a combatant slot and remove it from layers.
  static final void removeCombatant(int slot) {
    // An emitter releases its particles and its emitter index first, while combatSpellId still
    // holds that index.
    if (combatKind[slot] == 4) {
      removeTrailSlot(combatSpellId[slot]);
    }
    combatSpellId[slot] = -1;
    combatAnimFrames[slot] = null;
    combatOffsetX[slot] = 0;
    combatOffsetY[slot] = 0;
    combatFlip[slot] = 0;
    animState[slot] = -1;
    attachedEntities[slot] = null;
    // A slot occupies one layer entry, so the search stops at the first match; setting layer to 5
    // also ends the outer loop.
    for (int layer = 0; layer < 5; layer++) {
      for (int i = 0; i < 55; i++) {
        if (combatSlots[layer][i] == slot) {
          combatSlots[layer][i] = -1;
          layer = 5;
          break;
        }
      }
    }
  }

  // Clear all combatants from all layers.
  static final void clearCombatants() {
    for (int i = 0; i < 55; i++) {
      if (combatSpellId[i] != -1) {
        removeCombatant(i);
      }
    }
  }

  // Rebinds the sprite id of an active combatant.
  static final void setCombatantImage(int slot, int newImgId) {
    // Free slots are left alone, so this cannot bring one back into use.
    if (combatSpellId[slot] != -1) {
      combatSpellId[slot] = newImgId;
    }
  }

  // Move a combatant between layers.
  static final void moveCombatantSlot(int slot, int newLayer) {
    // One pass both clears the first entry of the slot and claims the first free entry of
    // newLayer, returning once both are done; a slot found in no layer is still added.
    boolean found = false;
    boolean added = false;
    for (int layer = 0; layer < 5; layer++) {
      for (int i = 0; i < 55; i++) {
        if (combatSlots[layer][i] == slot && !found) {
          combatSlots[layer][i] = -1;
          found = true;
        }
        if (layer == newLayer && combatSlots[layer][i] == -1 && !added) {
          combatSlots[layer][i] = slot;
          added = true;
        }
        if (found && added) {
          return;
        }
      }
    }
  }

  // Place a position track of a combatant at a predefined marker.
  static final void initCombatantPos(int slot, int posId, int canvasId) {
    // Positions are stored in 16.16, so whole pixels are shifted up by 16.
    computePosition(slot, posId);
    combatPosX[(slot << 1) + canvasId] = targetX << 16;
    combatPosY[(slot << 1) + canvasId] = targetY << 16;
  }

  // Set draw offset for a combatant.
  static final void setCombatantOffset(int formIndex, int offsetX, int offsetY) {
    combatOffsetX[formIndex] = offsetX;
    combatOffsetY[formIndex] = offsetY;
  }

  // Half width of the combatant's current image.
  static final int getCombatantWidth(int formIndex) {
    // Lightning, beams and emitters have no image and report 0.
    if (combatKind[formIndex] != 2 && combatKind[formIndex] != 3 && combatKind[formIndex] != 4) {
      int imgId;
      if (combatAnimFrames[formIndex] != null) {
        // Animated slots measure the current frame's image; loadImage decodes and caches it when
        // needed.
        imgId = combatAnimFrames[formIndex][animFrame[formIndex] << 2];
      } else if (combatSpellId[formIndex] == -1) {
        return 0;
      } else {
        imgId = combatSpellId[formIndex];
      }
      return loadImage(imgId).getWidth() >> 1;
    }
    return 0;
  }

  // Half height of the combatant's current image.
  static final int getCombatantHeight(int formIndex) {
    if (combatKind[formIndex] != 2 && combatKind[formIndex] != 3 && combatKind[formIndex] != 4) {
      int imgId;
      if (combatAnimFrames[formIndex] != null) {
        imgId = combatAnimFrames[formIndex][animFrame[formIndex] << 2];
      } else if (combatSpellId[formIndex] == -1) {
        return 0;
      } else {
        imgId = combatSpellId[formIndex];
      }
      return loadImage(imgId).getHeight() >> 1;
    }
    return 0;
  }

  // Translate a marker id into targetX/Y, centred on the combatant's image.
  static final void computePosition(int slot, int offId) {
    // Each marker names a point, and the result is the top-left corner that centres the slot's
    // image on it, so half the size is subtracted; with slot -1 nothing is subtracted.
    int halfW = 0;
    int halfH = 0;
    if (slot != -1) {
      halfW = getCombatantWidth(slot);
      halfH = getCombatantHeight(slot);
    }
    int enemyStatus = 0;
    // Markers 9 to 13 refer to GameScreen.combatants[marker - 9]; when that combatant's
    // positionMode is 1, targetX is forced to -8 after the switch.
    if (offId >= 9 && offId <= 13) {
      enemyStatus = GameScreen.combatants[offId - 9].positionMode;
    }
    switch (offId) {
      // Marker 0 is the battleCenter point and 1 the battleMid point; 2 to 6 sit above it (top
      // edge, -32, -64, -96) or below it (+32).
      case 0:
        targetX = battleCenterX - halfW;
        targetY = battleCenterY - halfH;
        break;
      case 1:
        targetX = battleMidX - halfW;
        targetY = battleMidY - halfH;
        break;
      case 2:
        targetX = battleMidX - halfW;
        targetY = 0;
        break;
      case 3:
        targetX = battleMidX - halfW;
        targetY = battleMidY - 32 - halfH;
        break;
      case 4:
        targetX = battleMidX - halfW;
        targetY = battleMidY - 64 - halfH;
        break;
      case 5:
        targetX = battleMidX - halfW;
        targetY = battleMidY - 96 - halfH;
        break;
      case 6:
        targetX = battleMidX - halfW;
        targetY = battleMidY + 32 - halfH;
        break;
      case 7:
        targetX = GameCanvas.halfWidth - halfW;
        targetY = GameCanvas.halfHeight - halfH;
        break;
      case 8:
        targetX = battleCenterX - halfW;
        targetY = battleCenterY - 15 - halfH;
        break;
      case 9:
        targetX = GameCanvas.screenWidth * 90 / 100 - halfW;
        targetY = GameCanvas.halfHeight + 76 - 104 - halfH;
        break;
      case 10:
        targetX = GameCanvas.screenWidth * 90 / 100 - halfW;
        targetY = GameCanvas.halfHeight + 108 - 104 - halfH;
        break;
      case 11:
        targetX = GameCanvas.screenWidth * 49 / 100 - halfW;
        targetY = GameCanvas.halfHeight + (-25 + hudOffsets[0]) - halfH;
        break;
      case 12:
        targetX = (GameCanvas.screenWidth << 4) / 100 - halfW;
        targetY = GameCanvas.halfHeight + (-48 + hudOffsets[1]) - halfH;
        break;
      case 13:
        targetX = (GameCanvas.screenWidth << 4) / 100 - halfW;
        targetY = GameCanvas.halfHeight + (4 + hudOffsets[2]) - halfH;
        break;
      // Markers 14 and 15 lie just off the screen, 14 on the edge nearer battleMidX and 15 on the
      // opposite edge.
      case 14:
        if (battleMidX <= battleCenterX) {
          targetX = 0 - (halfW << 1);
        } else {
          targetX = GameCanvas.screenWidth;
        }
        targetY = battleMidY - halfH;
        break;
      case 15:
        if (battleMidX >= battleCenterX) {
          targetX = 0 - (halfW << 1);
        } else {
          targetX = GameCanvas.screenWidth;
        }
        targetY = battleMidY - halfH;
        break;
      case 16:
        targetX = battleCenterX - halfW;
        targetY = battleMidY - halfH;
        break;
      case 17:
        targetX = battleCenterX - halfW;
        targetY = battleMidY - 15 - halfH;
        break;
      case 18:
        targetX = battleMidX + 32 - halfW;
        targetY = battleMidY - halfH;
        break;
      case 19:
        targetX = battleMidX + 64 - halfW;
        targetY = battleMidY - halfH;
        break;
      case 20:
        targetX = battleMidX - halfW;
        targetY = 0 - (halfH << 1);
        break;
      case 21:
        targetX = battleCenterX - halfW;
        targetY = battleCenterY + 12 - halfH;
        break;
      case 22:
        targetX = battleCenterX - 12 - halfW;
        targetY = battleCenterY - halfH;
        break;
      case 23:
        targetX = battleCenterX + 12 - halfW;
        targetY = battleCenterY - halfH;
        break;
      case 24:
        targetX = battleMidX - 32 - halfW;
        targetY = battleMidY - halfH;
        break;
      case 25:
        targetX = cursorPosX - halfW;
        targetY = cursorPosY - halfH;
        break;
      case 26:
        targetX = battleCenterX - halfW;
        targetY = battleCenterY - 12 - halfH;
        break;
      // Markers 27 to 30 are offset from battleMidX vertically by half the height of cursorIndex's
      // sprite image.
      case 27:
        {
          int size = loadImage(combatSpellId[cursorIndex]).getHeight() >> 1;
          targetX = battleMidX - halfW;
          targetY = battleMidY + size - halfH;
          break;
        }
      case 28:
        {
          int size = loadImage(combatSpellId[cursorIndex]).getHeight() >> 1;
          targetX = battleMidX - halfW;
          targetY = battleMidY - size - halfH;
          break;
        }
      case 29:
        {
          int size = loadImage(combatSpellId[cursorIndex]).getHeight() >> 1;
          targetX = battleMidX + 24 - halfW;
          targetY = battleMidY + size - halfH;
          break;
        }
      case 30:
        {
          int size = loadImage(combatSpellId[cursorIndex]).getHeight() >> 1;
          targetX = battleMidX + 24 - halfW;
          targetY = battleMidY - size - halfH;
          break;
        }
      // With more than one target, the point is the middle of the area from 16% to 49% of the
      // width and 22% to 50% of the height; otherwise it is 12 pixels right of
      // GameScreen.screenX[0], halfway between screenY[0] + 24 and screenY[1].
      case 31:
        if (GameScreen.targetQueue[0] > 1) {
          // More than one enemy: aim at the middle of the enemy area.
          int minX = (GameCanvas.screenWidth << 4) / 100 - halfW;
          int maxX = GameCanvas.screenWidth * 49 / 100 - halfW;
          int minY = GameCanvas.screenHeight * 22 / 100 - halfH;
          int maxY = GameCanvas.screenHeight * 50 / 100 - halfH;
          targetX = minX + (maxX - minX >> 1) - halfW;
          targetY = minY + (maxY - minY >> 1) - halfH;
        } else {
          int xLoc = GameScreen.screenX[0] + 12;
          int yLoc = GameScreen.screenY[0] + 24 + (GameScreen.screenY[1] - (GameScreen.screenY[0] + 24) >> 1);
          targetX = xLoc - halfW;
          targetY = yLoc - halfH;
        }
        break;
      // Centre of the OptionList cursor line.
      case 32:
        {
          int cx = OptionList.cursorX;
          int cy = OptionList.cursorY;
          targetX = cx + (OptionList.cursorWidth >> 1) - halfW;
          targetY = cy + (lineHeight >> 1) - halfH;
          break;
        }
      // Centre of the gold HUD box.
      case 33:
        targetX = hudX + (hudW >> 1) - halfW;
        targetY = hudY + (hudH >> 1) - halfH;
        break;
      case 34:
        targetX = GameCanvas.screenWidth * 38 / 100 - halfW;
        targetY = GameCanvas.screenHeight * 34 / 100 + hudOffsets[0] - halfH;
        break;
      case 35:
        targetX = GameCanvas.screenWidth * 60 / 100 - halfW;
        targetY = GameCanvas.screenHeight * 51 / 100 + hudOffsets[1] - halfH;
        break;
      case 36:
        targetX = battleMidX + 20 - halfW;
        targetY = battleMidY - 32 - halfH;
        break;
      case 37:
        targetX = battleMidX + 55 - halfW;
        targetY = battleMidY + 32 - halfH;
        break;
      case 38:
        targetX = battleMidX - 20 - halfW;
        targetY = battleMidY + 32 - halfH;
        break;
      case 39:
        targetX = battleMidX - 55 - halfW;
        targetY = battleMidY - 32 - halfH;
        break;
      // 50 pixels below the bottom of the screen.
      case 40:
        targetX = battleMidX - halfW;
        targetY = GameCanvas.screenHeight + 50;
        break;
      // Markers 41 and 42 are random points on the screen, 42 on its top edge.
      case 41:
        targetX = GameCanvas.nextRandom() % GameCanvas.screenWidth - halfW;
        targetY = GameCanvas.nextRandom() % GameCanvas.screenHeight - halfH;
        break;
      case 42:
        targetX = GameCanvas.nextRandom() % GameCanvas.screenWidth - halfW;
        targetY = 0;
        break;
      default:
        break;
    }
    if (enemyStatus == 1) {
      targetX = -8;
    }
  }

  // Approximate vector length (max + ~0.4 * min).
  private static int approxMagnitude(int dx, int dy) {
    int ax = dx < 0 ? -dx : dx;
    int ay = dy < 0 ? -dy : dy;
    int min, max;
    if (ax < ay) {
      min = ax;
      max = ay;
    } else {
      min = ay;
      max = ax;
    }
    // The coefficients are 246/256 for the larger component and 102/256 for the smaller. Example:
    // 30 and 40 give (40*246 + 30*102) >> 8 = 50, the exact length.
    return (max * 256 + max * 8 - max * 16 - max * 2 + min * 128 - min * 32 + min * 8 - min * 2) >> 8;
  }

  // Initiate a slide (velocity) toward a computed marker position.
  static final void setCombatantTarget(int slot, int posId, int speed, int mode) {
    // Starts the chosen track (mode 0 or 1) moving; updateCombat snaps it onto the target once it
    // is within one step.
    combatMoving[(slot << 1) + mode] = 1;
    computePosition(slot, posId);
    int x = targetX;
    int y = targetY;
    combatTargetX[(slot << 1) + mode] = x;
    combatTargetY[(slot << 1) + mode] = y;
    int targetXFixed = x << 16;
    int targetYFixed = y << 16;
    int dx = targetXFixed - combatPosX[(slot << 1) + mode];
    int dy = targetYFixed - combatPosY[(slot << 1) + mode];
    int dxInt = dx >> 16;
    int dyInt = dy >> 16;
    // The length uses whole pixels, and a zero distance counts as 1 so that the division below
    // cannot fail.
    int magnitude = approxMagnitude(dxInt, dyInt);
    int magnitudeFixed = (magnitude == 0 ? 1 : magnitude) << 16;
    // Velocity is distance * speed / length in 16.16. Example: from (0,0) to (30,40) at speed 5
    // gives length 50 and a velocity of (3,4) pixels per tick, arriving after 10 ticks.
    int nx = fixedDiv(fixedMul(dx, speed << 16), magnitudeFixed);
    int ny = fixedDiv(fixedMul(dy, speed << 16), magnitudeFixed);
    combatVelX[(slot << 1) + mode] = nx;
    combatVelY[(slot << 1) + mode] = ny;
  }

  // Attach an entity that waits until the combatant stops moving.
  static final void attachEntity(int slot, Animation anim) {
    // updateCombat clears the waiting flag once both tracks of the slot have stopped.
    attachMode[slot] = 1;
    attachedEntities[slot] = anim;
    attachedEntities[slot].waiting = true;
  }

  // Attach an entity that waits until the combatant's animation ends.
  static final void attachEntityAsTarget(int slot, Animation anim) {
    // Released when the slot has no frames or its animation loop is off.
    attachMode[slot] = 2;
    attachedEntities[slot] = anim;
    attachedEntities[slot].waiting = true;
  }

  // Restart the animation with the given loop mode.
  static final void setAnimationMode(int slot, int mode) {
    // Mode 1 plays once and holds the last frame, any other nonzero mode loops, and 0 freezes the
    // animation.
    animFrame[slot] = 0;
    animLoop[slot] = mode;
    animTimer[slot] = 0;
  }

  static final void stopAnimation(int slot) {
    // Holds the current frame; attachEntityAsTarget also treats this as the animation having
    // ended.
    animLoop[slot] = 0;
  }

  // Set frame index + reset timer.
  static final void setAnimationFrame(int slot, int row) {
    animFrame[slot] = row;
    animTimer[slot] = 0;
  }

  // Beam: pack an RGB color (8 bits per channel).
  static final void setBeamColors(int slot, int index, int r, int g, int b) {
    // Index 0, 1 and 2 are the start, middle and end colours of the gradient; each channel must be
    // 0 to 255.
    beamData[slot * 6 + index] = r << 16 | g << 8 | b;
  }

  // Beam: packed segment lengths.
  static final void setBeamOffset(int slot, int x, int y) {
    // Lengths of the outer and inner gradient segments; each must be 0 to 255, because drawCombat
    // masks them to 8 bits.
    beamData[slot * 6 + 3] = x << 16 | y;
  }

  // Beam: set decay rate and reset its timer.
  static final void setTrailMode(int slot, int mode) {
    // Mode is the number of pixels both lengths shrink every two ticks; 0 turns decay off.
    beamData[slot * 6 + 4] = mode;
    beamData[slot * 6 + 5] = 0;
  }

  public static final void setTrailVelocity(int slot, int x, int y) {
    // For lightning slots these two ints are the bolt count and the jitter passed to drawTrail;
    // they share storage with the first two beam colours.
    beamData[slot * 6] = x;
    beamData[slot * 6 + 1] = y;
  }

  // Main combat update per tick.
  static final void updateCombat() {
    for (int slot = 0; slot < 55; slot++) {
      if (combatSpellId[slot] != -1) {
        // Short shake sequence on the x offset.
        if (animState[slot] >= 0) {
          // The offsets -2, +4, -3 and +1 sum to zero, so the slot ends where it began; state 3
          // falls into default, which sets -2 so that the increment below lands on -1, idle.
          switch (animState[slot]) {
            case 0:
              combatOffsetX[slot] -= 2;
              break;
            case 1:
              combatOffsetX[slot] += 4;
              break;
            case 2:
              combatOffsetX[slot] -= 3;
              break;
            case 3:
              combatOffsetX[slot]++;
            default:
              animState[slot] = -2;
              break;
          }
          animState[slot]++;
        }
        // Both tracks move independently, and even a stopped track is snapped when it lies within
        // one step of its target.
        for (int pass = 0; pass < 2; pass++) {
          if (combatMoving[(slot << 1) + pass] == 1) {
            combatPosX[(slot << 1) + pass] += combatVelX[(slot << 1) + pass];
            combatPosY[(slot << 1) + pass] += combatVelY[(slot << 1) + pass];
          }
          int curX = combatPosX[(slot << 1) + pass] >> 16;
          int curY = combatPosY[(slot << 1) + pass] >> 16;
          int velXCheck = combatVelX[(slot << 1) + pass] >> 16;
          int velYCheck = combatVelY[(slot << 1) + pass] >> 16;
          // Arrival is checked in whole pixels: once within one velocity step on both axes, the
          // track snaps to its target and stops, so it never overshoots by more than a step.
          if (Math.abs(curX - combatTargetX[(slot << 1) + pass]) <= Math.abs(velXCheck)
              && Math.abs(curY - combatTargetY[(slot << 1) + pass]) <= Math.abs(velYCheck)) {
            combatPosX[(slot << 1) + pass] = combatTargetX[(slot << 1) + pass] << 16;
            combatPosY[(slot << 1) + pass] = combatTargetY[(slot << 1) + pass] << 16;
            combatMoving[(slot << 1) + pass] = 0;
          }
        }
        if (combatAnimFrames[slot] != null && animLoop[slot] != 0) {
          int frameDelay = combatAnimFrames[slot][(animFrame[slot] << 2) + 1];
          animTimer[slot]++;
          if (animTimer[slot] >= frameDelay) {
            animTimer[slot] = 0;
            animFrame[slot]++;
            // The frame count is the array length divided by four.
            if (animFrame[slot] == combatAnimFrames[slot].length / 4) {
              // Mode 1 plays once and holds the last frame; other modes loop.
              if (animLoop[slot] == 1) {
                animFrame[slot]--;
                animLoop[slot] = 0;
              } else {
                animFrame[slot] = 0;
              }
            }
          }
        }
        boolean complete = false;
        // Mode 1 waits for both tracks to stop; mode 2 waits for the animation to end or be
        // absent.
        if (attachMode[slot] == 1 ? combatMoving[slot << 1] == 0 && combatMoving[(slot << 1) + 1] == 0
            : attachMode[slot] == 2 && (combatAnimFrames[slot] == null || animLoop[slot] == 0)) {
          complete = true;
        }
        if (complete) {
          attachMode[slot] = 0;
          attachedEntities[slot].waiting = false;
          attachedEntities[slot] = null;
        }
        // Beam decay: shrink both segments every other tick.
        if (combatKind[slot] == 3) {
          int mode = beamData[slot * 6 + 4];
          // The counter is post-incremented, so it reads 1 on the second tick after a reset; both
          // lengths then drop by mode and the counter restarts. Example: lengths 10 and 6 with
          // mode 2 become 8 and 4 two ticks later.
          int tickCounter = beamData[slot * 6 + 5]++;
          if (mode > 0 && tickCounter == 1) {
            int x = beamData[slot * 6 + 3] >> 16 & 255;
            int y = beamData[slot * 6 + 3] & 255;
            if ((x -= mode) <= 0) {
              x = 0;
            }
            if ((y -= mode) <= 0) {
              y = 0;
            }
            setBeamOffset(slot, x, y);
            beamData[slot * 6 + 5] = 0;
          }
        }
      }
    }
    // Emitters: spawn particle batches.
    for (int emitter = 0; emitter < 16; emitter++) {
      // Emitters with a life of -1 run forever; others stop bursting at 0 but keep their particles
      // alive.
      if (slotUsed[emitter] && (slotLifeLeft[emitter] == -1 || slotLifeLeft[emitter] > 0)) {
        slotTimer[emitter]++;
        // With period 0, the default, the emitter bursts every tick.
        if (slotTimer[emitter] >= slotPeriod[emitter]) {
          slotTimer[emitter] = 0;
          if (slotLifeLeft[emitter] != -1) {
            slotLifeLeft[emitter]--;
          }
          // Particles start at the source's first track; the second track is stored as the pull
          // target for flag 2.
          int p1x = combatPosX[particleSource[emitter] << 1] >> 16;
          int p1y = combatPosY[particleSource[emitter] << 1] >> 16;
          // Particles are pulled toward the source's second track.
          slotPosX[emitter] = combatPosX[(particleSource[emitter] << 1) + 1] >> 16;
          slotPosY[emitter] = combatPosY[(particleSource[emitter] << 1) + 1] >> 16;
          int particlesPerTick = slotSpawnCount[emitter];
          int spreadN = slotSpawnRate[emitter];
          int spreadMax = slotSpreadA[emitter];
          int driftX = slotDriftX[emitter] << 16;
          int driftY = slotDriftY[emitter] << 16;
          int angleMin = slotAngleMin[emitter];
          int angleMax = slotAngleMax[emitter];
          int life = slotLifeMax[emitter];
          for (int i = 0; i < particlesPerTick; i++) {
            int angle;
            // Flipped sources pick within the wrapped range from angleMax up to angleMin, modulo
            // 256; otherwise the angle is angleMin plus a random offset below angleMax - angleMin,
            // which therefore must be positive.
            if (combatFlip[particleSource[emitter]] != 0) {
              int range = (angleMin - angleMax - 1 & 0xFF) + 1;
              angle = angleMax + GameCanvas.nextRandom() % range & 0xFF;
            } else {
              angle = angleMin + GameCanvas.nextRandom() % (angleMax - angleMin);
            }
            int s = sinTable[angle];
            int c = cosTable[angle];
            // Interpolate between spreadN and spreadMax by a random ratio.
            int t = (GameCanvas.nextRandom() & 1023) << 16;
            // t runs from 0 to 1023 in 16.16, and 67043328 is 1023 << 16, so the ratio runs from 0
            // to 1.0. Example: a random 511 gives about 0.5, a speed halfway between the two
            // limits.
            int ratio = fixedDiv(t, 67043328);
            int speed = (spreadN << 16) + fixedMul(spreadMax - spreadN << 16, ratio);
            int dx = fixedMul(s, speed);
            int dy = fixedMul(c, speed);
            int vx = dx + driftX;
            int vy = dy + driftY;
            // When the pool is empty, the rest of the burst is skipped.
            if (particleFreeCount == 0) {
              continue;
            }
            // Pops the top of the free stack.
            int slot = particleFreeList[particleFreeCount - 1];
            particleFreeCount--;
            particleX[slot] = p1x << 16;
            particleY[slot] = p1y << 16;
            particleVelX[slot] = vx;
            particleVelY[slot] = vy;
            particleLife[slot] = life;
            particleOwner[slot] = emitter;
            particleActive[slot] = true;
          }
        }
      }
    }
    // Particle physics update: integrate velocity + apply behaviors.
    for (int slot = 0; slot < 256; slot++) {
      if (!particleActive[slot]) {
        continue;
      }
      int owner = particleOwner[slot];
      // The behaviour bits come from the emitter that owns the particle.
      int flags = slotFlags[owner];
      // Flag 4: accelerate velocity.
      if ((flags & 4) != 0) {
        // Flag 4 adds the emitter's acceleration to the velocity every tick.
        particleVelX[slot] = particleVelX[slot] + slotVelX[owner];
        particleVelY[slot] = particleVelY[slot] + slotVelY[owner];
      }
      // Flag 2: pull toward emitter position.
      if ((flags & 2) != 0) {
        int dx = (slotPosX[owner] << 16) - particleX[slot];
        int dy = (slotPosY[owner] << 16) - particleY[slot];
        int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
        // Direction to the target divided by dist >> slotSuckAmount, a unit vector doubled for
        // each suck step; multiplying by 65536 (1.0) below leaves it unchanged.
        int dxN = fixedDiv(dx, dist >> slotSuckAmount[owner]);
        int dyN = fixedDiv(dy, dist >> slotSuckAmount[owner]);
        // Flag 16: absorb particles that came close enough.
        if ((flags & 16) != 0 && dist >> 16 <= 16) {
          // Particles within 16 pixels of the target are freed here but still finish this tick's
          // update.
          freeParticle(slot);
        }
        int vx = fixedMul(dxN, 65536);
        int vy = fixedMul(dyN, 65536);
        particleVelX[slot] = particleVelX[slot] + vx;
        particleVelY[slot] = particleVelY[slot] + vy;
      }
      particleX[slot] = particleX[slot] + particleVelX[slot];
      particleY[slot] = particleY[slot] + particleVelY[slot];
      // Flag 8: floor bounce at slotMaxY, halving vertical speed.
      if ((flags & 8) != 0 && (particleY[slot] >> 16) > slotMaxY[owner]) {
        particleY[slot] = slotMaxY[owner] << 16;
        // 131072 is 2.0 in 16.16, so the bounce reverses the vertical speed and halves it.
        particleVelY[slot] = -fixedDiv(particleVelY[slot], 131072);
      }
      // Flag 1: particle expiration.
      if ((flags & 1) != 0) {
        particleLife[slot] = particleLife[slot] - 1;
        // particleActive is tested because flag 16 may already have freed this particle in this
        // tick, and freeing it twice would put it on the free stack twice.
        if (particleLife[slot] < 0 && particleActive[slot]) {
          freeParticle(slot);
        }
      }
    }
  }

  // Rendering: draw all active combatants, beams and particles.
  static final void drawCombat(Graphics g, int baseX, int baseY) {
    for (int layer = 0; layer < 5; layer++) {
      // Particles are drawn just before the combatants of activeLayer, so those and all later
      // layers cover them.
      if (activeLayer == layer) {
        drawParticles(g, baseX, baseY);
      }
      for (int i = 0; i < 55; i++) {
        int formIndex = combatSlots[layer][i];
        if (formIndex != -1 && combatSpellId[formIndex] != -1) {
          int posX1 = combatPosX[formIndex << 1] >> 16;
          int posY1 = combatPosY[formIndex << 1] >> 16;
          int posX2 = combatPosX[(formIndex << 1) + 1] >> 16;
          int posY2 = combatPosY[(formIndex << 1) + 1] >> 16;
          int pos1x = posX1 + baseX;
          int pos2x = posX2 + baseX;
          int pos1y = posY1 + baseY;
          int pos2y = posY2 + baseY;
          if (combatKind[formIndex] == 2) {
            // Lightning between both tracks.
            drawTrail(g, pos1x + combatOffsetX[formIndex], pos1y + combatOffsetY[formIndex], pos2x + combatOffsetX[formIndex], pos2y + combatOffsetY[formIndex], beamData[formIndex * 6], beamData[formIndex * 6 + 1]);
          } else if (combatKind[formIndex] == 3) {
            // The beam lengths of the outer and inner segments are unpacked, and the colours are
            // split into 8-bit channels below.
            int lenA = beamData[formIndex * 6 + 3] >> 16 & 255;
            int lenB = beamData[formIndex * 6 + 3] & 255;
            int colorStart = beamData[formIndex * 6];
            int colorMid = beamData[formIndex * 6 + 1];
            int colorEnd = beamData[formIndex * 6 + 2];
            drawGradientRect(g, pos1x + combatOffsetX[formIndex], pos1y + combatOffsetY[formIndex], pos2x + combatOffsetX[formIndex], pos2y + combatOffsetY[formIndex], lenA, lenB,
                      (colorStart >> 16) & 255, (colorStart >> 8) & 255, colorStart & 255,
                      (colorMid >> 16) & 255, (colorMid >> 8) & 255, colorMid & 255,
                      (colorEnd >> 16) & 255, (colorEnd >> 8) & 255, colorEnd & 255, 8, false);
          } else if (combatKind[formIndex] == 0 || combatKind[formIndex] == 1) {
            int imgId;
            // Animated sprites add the frame's x offset, which is subtracted instead when flipped
            // so the offsets mirror with the image.
            if (combatAnimFrames[formIndex] != null) {
              imgId = combatAnimFrames[formIndex][animFrame[formIndex] << 2];
              if (combatFlip[formIndex] == 0) {
                pos1x += combatAnimFrames[formIndex][(animFrame[formIndex] << 2) + 2];
              } else {
                pos1x -= combatAnimFrames[formIndex][(animFrame[formIndex] << 2) + 2];
              }
              pos1y += combatAnimFrames[formIndex][(animFrame[formIndex] << 2) + 3];
            } else {
              imgId = combatSpellId[formIndex];
            }
            // Flipped sprites are stored at the next image id.
            if (!animDone[formIndex]) {
              g.drawImage(loadImage(imgId + combatFlip[formIndex]), pos1x + combatOffsetX[formIndex], pos1y + combatOffsetY[formIndex], 0);
            }
          }
        }
      }
    }
  }

  // 16.16 fixed-point multiply.
  public static final int fixedMul(int a, int b) {
    // Multiplies in long so the 32-bit product cannot overflow before the shift. Example: 1.5 *
    // 2.0 is 98304 * 131072 >> 16 = 196608, which is 3.0.
    return (int) (((long) a * b) >> 16);
  }

  // 16.16 fixed-point division with a 64-bit numerator.
  public static final int fixedDiv(int a, int b) {
    // Shifting the numerator up by 32 and the quotient down by 16 keeps extra fraction bits during
    // the division; fixedDiv(1.0, 2.0) gives 32768, i.e. 0.5. b must be nonzero.
    return (int) ((((long) a) << 32) / b >> 16);
  }

  // Fixed-point sqrt via 8 Newton iterations.
  private static int fixedSqrt(int n) {
    // Newton's method starting from (n + 1.0) / 2. Example: for 4.0 the guesses run 2.5, 2.05 and
    // 2.0006, settling at 131072 (2.0).
    int x = (n + 65536) >> 1;
    for (int i = 0; i < 8; i++) {
      x = (x + fixedDiv(n, x)) >> 1;
    }
    return x;
  }

  // Draws jagged lightning bolts between two points.
  private static void drawTrail(Graphics g, int x1, int y1, int x2, int y2, int bolts, int jitter) {
    int dx = (x2 - x1) << 16;
    int dy = (y2 - y1) << 16;
    // Scale down by 4 before squaring to stay in range.
    int qx = fixedDiv(dx, 262144);
    int qy = fixedDiv(dy, 262144);
    // Length of the quarter-size vector; dividing by it gives a unit direction, and multiplying by
    // 4 gives maxLen back in whole pixels.
    int len = fixedSqrt(fixedMul(qx, qx) + fixedMul(qy, qy));
    int dxn = fixedDiv(qx, len);
    int dyn = fixedDiv(qy, len);
    int maxLen = fixedMul(len, 262144) >> 16;
    // Every bolt starts at (x1, y1) in a random one of three colours.
    for (int s = 0; s < bolts; s++) {
      int px = x1 << 16;
      int py = y1 << 16;
      int prevX = px;
      int prevY = py;
      int curLen = 0;
      switch (GameCanvas.nextRandom() % 3) {
        case 0:
          g.setColor(100, 100, 255);
          break;
        case 1:
          g.setColor(255, 255, 255);
          break;
        case 2:
          g.setColor(50, 50, 238);
          break;
        default:
          break;
      }
      // Steps of 10 plus a random amount below 20 continue until their sum reaches the full
      // length, so the last segment can reach past the end point.
      while (curLen < maxLen) {
        int stepLen = 10 + GameCanvas.nextRandom() % 20;
        curLen += stepLen;
        int stepLenFixed = stepLen << 16;
        int stepX = fixedMul(dxn, stepLenFixed);
        int stepY = fixedMul(dyn, stepLenFixed);
        // (jx, jy) is the jitter distance along the perpendicular of the direction.
        int jx = fixedMul(dyn, jitter << 16);
        int jy = -fixedMul(dxn, jitter << 16);
        px += stepX;
        py += stepY;
        int fromX = prevX >> 16;
        int fromY = prevY >> 16;
        int baseX = px - jx;
        int baseY = py - jy;
        // 6553600 is 100 << 16, so amount runs from 0 to 1.99: 0 puts the point one jitter to one
        // side of the line, 1 on the line and 1.99 almost one jitter to the other side.
        int amount = fixedDiv(GameCanvas.nextRandom() % 200 << 16, 6553600);
        prevX = baseX + fixedMul(jx, amount);
        prevY = baseY + fixedMul(jy, amount);
        g.drawLine(fromX, fromY, prevX >> 16, prevY >> 16);
      }
    }
  }

  // Draws a two-stage color gradient band (used for beams).
  static final void drawGradientRect(Graphics g, int x1, int y1, int x2, int y2, int lenA, int lenB, int r1, int g1, int b1, int r2, int g2, int b2, int r3, int g3, int b3, int steps, boolean invert) {
    int segA = lenA;
    int segB = lenB;
    // The corners are sorted so that the band runs from the smaller coordinate.
    if (x1 > x2) {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }
    if (y1 > y2) {
      int tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    // A span wider than it is tall draws horizontal strips across x1 to x2, otherwise vertical
    // strips. Without invert the band starts lenA + lenB before the given line, which centres it
    // there with a total thickness of 2 * (lenA + lenB).
    boolean horizontalBand = Math.abs(x1 - x2) > Math.abs(y1 - y2);
    if (horizontalBand) {
      if (!invert) {
        y1 -= lenA + lenB;
      }
      y2 = y1;
    } else {
      if (!invert) {
        x1 -= lenA + lenB;
      }
      x2 = x1;
    }
    // Full band thickness with both segments mirrored; lengths 6 and 4 give 20.
    int totalSegments = segA + segB << 1;
    // Each segment uses at most 8 colour steps, and a zero-length segment is skipped.
    int limitA = segA <= 8 ? segA : 8;
    int shiftA = limitA << 16;
    if (shiftA != 0) {
      // Colour step per band in 16.16, from the first colour toward the second.
      int stepR = fixedDiv(r2 - r1 << 16, shiftA);
      int stepG = fixedDiv(g2 - g1 << 16, shiftA);
      int stepB = fixedDiv(b2 - b1 << 16, shiftA);
      int red = r1 << 16;
      int green = g1 << 16;
      int blue = b1 << 16;
      // segBand is the band thickness in 16.16, and the last band takes whatever remains. Example:
      // segA 4 gives bands of 1, 1 and 2 pixels at 0%, 25% and 50% of the way to the middle
      // colour.
      int segBand = fixedDiv(segA << 16, shiftA);
      int pos = 0;
      int bandCounter = 0;
      do {
        if (pos >= segA) {
          break;
        }
        g.setColor(red >> 16, green >> 16, blue >> 16);
        red += stepR;
        green += stepG;
        blue += stepB;
        int bh = segBand >> 16;
        if (bandCounter + segBand + segBand >= segA << 16) {
          bh = segA - pos;
        }
        if (horizontalBand) {
          // Unless invert is set, each outer strip is drawn at both edges, mirrored around the
          // centre.
          g.fillRect(x1, y1 + pos, x2 - x1, bh);
          if (!invert) {
            g.fillRect(x1, y1 + totalSegments - pos - bh, x2 - x1, bh);
          }
        } else {
          g.fillRect(x1 + pos, y1, bh, y2 - y1);
          if (!invert) {
            g.fillRect(x1 + totalSegments - pos - bh, y1, bh, y2 - y1);
          }
        }
        pos += bh;
      } while ((bandCounter += segBand) + segBand < segA << 16);
    }
    // The inner segment runs from the middle colour to the end colour and is placed inside the
    // outer one at offset segA.
    int limitB = segB <= 8 ? segB : 8;
    int shiftB = limitB << 16;
    if (shiftB != 0) {
      int stepR = fixedDiv(r3 - r2 << 16, shiftB);
      int stepG = fixedDiv(g3 - g2 << 16, shiftB);
      int stepB = fixedDiv(b3 - b2 << 16, shiftB);
      int red = r2 << 16;
      int green = g2 << 16;
      int blue = b2 << 16;
      int segBand = fixedDiv(segB << 16, shiftB);
      int pos = 0;
      int bandCounter = 0;
      do {
        if (pos >= segB) {
          return;
        }
        g.setColor(red >> 16, green >> 16, blue >> 16);
        red += stepR;
        green += stepG;
        blue += stepB;
        int bh = segBand >> 16;
        if (bandCounter + segBand + segBand >= segB << 16) {
          bh = segB - pos;
        }
        if (horizontalBand) {
          g.fillRect(x1, y1 + segA + pos, x2 - x1, bh);
          if (!invert) {
            g.fillRect(x1, y1 + totalSegments - segA - pos - bh, x2 - x1, bh);
          }
        } else {
          g.fillRect(x1 + segA + pos, y1, bh, y2 - y1);
          if (!invert) {
            g.fillRect(x1 + totalSegments - segA - pos - bh, y1, bh, y2 - y1);
          }
        }
        pos += bh;
      } while ((bandCounter += segBand) + segBand < segB << 16);
    }
  }

  // Allocate emitters/particles, mark the free list and reset emitter defaults.
  private static void initCombatTables() {
    // Every particle and emitter starts free; particleFreeList holds 0 to 255, so the first
    // particle taken is 255.
    particleX = new int[256];
    particleY = new int[256];
    particleVelX = new int[256];
    particleVelY = new int[256];
    particleLife = new int[256];
    particleActive = new boolean[256];
    particleOwner = new int[256];
    particleFreeList = new int[256];
    particleFreeCount = 256;
    particleSource = new int[16];
    slotUsed = new boolean[16];
    slotMaxY = new int[16];
    slotVelX = new int[16];
    slotVelY = new int[16];
    slotPosX = new int[16];
    slotPosY = new int[16];
    slotFlags = new int[16];
    slotLifeLeft = new int[16];
    slotTimer = new int[16];
    slotPeriod = new int[16];
    slotSpawnCount = new int[16];
    slotSpawnRate = new int[16];
    slotSpreadA = new int[16];
    slotDriftX = new int[16];
    slotDriftY = new int[16];
    slotAngleMin = new int[16];
    slotAngleMax = new int[16];
    slotLifeMax = new int[16];
    slotColor = new int[16];
    slotSuckAmount = new int[16];
    for (int i = 0; i < 16; i++) {
      slotUsed[i] = false;
    }
    // Defaults for the next allocParticle; callers can change them before each allocation.
    defaultSpeed = 120;
    defaultAngle = 0;
    defaultScale = 65536;
    defaultSlot = 1;
    defaultDelay = 0;
    defaultCount = 20;
    defaultSpread = 4;
    defaultHeight = 8;
    defaultDrift = 0;
    defaultDrift2 = 0;
    defaultMin = 0;
    defaultMax = 256;
    defaultLife = 120;
    trailFlagA = true;
    trailFlagB = false;
    trailFlagC = false;
    trailFlagD = false;
    trailFlagE = false;
    for (int i = 0; i < 256; i++) {
      particleActive[i] = false;
      particleFreeList[i] = i;
    }
  }

  // Allocate an emitter slot for a combatant using the current defaults.
  private static int allocParticle(int sourceSlot) {
    // Returns -1 when all 16 emitters are in use.
    int slot = -1;
    for (int i = 0; i < 16; i++) {
      if (!slotUsed[i]) {
        slot = i;
        break;
      }
    }
    if (slot == -1) {
      return -1;
    }
    particleSource[slot] = sourceSlot;
    slotUsed[slot] = true;
    slotMaxY[slot] = defaultSpeed;
    slotVelX[slot] = defaultAngle << 16;
    slotVelY[slot] = defaultScale << 16;
    slotPosX[slot] = 0;
    slotPosY[slot] = 0;
    slotSuckAmount[slot] = 0;
    // defaultSlot is the number of bursts, and 1 gives a single burst. The timer starts at the
    // period, so the first burst fires on the next tick.
    slotLifeLeft[slot] = defaultSlot;
    slotTimer[slot] = defaultDelay;
    slotPeriod[slot] = defaultDelay;
    slotSpawnCount[slot] = defaultCount;
    slotSpawnRate[slot] = defaultSpread;
    slotSpreadA[slot] = defaultHeight;
    slotDriftX[slot] = defaultDrift;
    slotDriftY[slot] = defaultDrift2;
    slotAngleMin[slot] = defaultMin;
    slotAngleMax[slot] = defaultMax;
    slotLifeMax[slot] = defaultLife;
    slotColor[slot] = defaultColor;
    // If the source combatant is flipped, mirror the particle motion.
    if (combatFlip[sourceSlot] != 0) {
      slotDriftX[slot] = -slotDriftX[slot];
      slotVelX[slot] = -slotVelX[slot];
      // Mirrors the angles around 64: a becomes 128 - a, wrapped to 0..255. Example: 32 becomes
      // 96, and both 0 and 256 become 128.
      slotAngleMin[slot] += 2 * (64 - slotAngleMin[slot]);
      slotAngleMax[slot] += 2 * (64 - slotAngleMax[slot]);
      slotAngleMin[slot] &= 0xFF;
      slotAngleMax[slot] &= 0xFF;
    }
    int flags2 = 0;
    // Every allocation moves particle drawing back to layer 4, the last one drawn.
    activeLayer = 4;
    if (trailFlagA) {
      flags2 = 1;
    }
    if (trailFlagB) {
      flags2 |= 2;
    }
    if (trailFlagC) {
      flags2 |= 4;
    }
    if (trailFlagD) {
      flags2 |= 8;
    }
    if (trailFlagE) {
      flags2 |= 16;
    }
    slotFlags[slot] = flags2;
    return slot;
  }

  // Free all particles of an emitter and release the emitter slot.
  private static void removeTrailSlot(int slot) {
    // Frees every particle still owned by the emitter before releasing it, so none are left
    // pointing at a reused index.
    for (int j = 0; j < 256; j++) {
      if (particleActive[j] && slot == particleOwner[j]) {
        freeParticle(j);
      }
    }
    slotUsed[slot] = false;
  }

  // Emit a batch of particles for an emitter.
  private static void spawnParticles(int emitter, int x, int y, int count, int speedMin, int speedMax, int driftX, int driftY, int angleMin, int angleMax, int life) {
    // Same angle and speed rules as the burst loop in updateCombat; each particle is handed to
    // spawnParticle.
    for (int i = 0; i < count; i++) {
      int angle;
      if (combatFlip[particleSource[emitter]] != 0) {
        int range = (angleMin - angleMax - 1 & 0xFF) + 1;
        angle = angleMax + GameCanvas.nextRandom() % range & 0xFF;
      } else {
        angle = angleMin + GameCanvas.nextRandom() % (angleMax - angleMin);
      }
      int s = sinTable[angle];
      int c = cosTable[angle];
      int t = (GameCanvas.nextRandom() & 1023) << 16;
      int ratio = fixedDiv(t, 67043328);
      int speed = (speedMin << 16) + fixedMul(speedMax - speedMin << 16, ratio);
      int dx = fixedMul(s, speed);
      int dy = fixedMul(c, speed);
      spawnParticle(emitter, x, y, dx + driftX, dy + driftY, life);
    }
  }

  // Return a particle slot to the free pool.
  private static void freeParticle(int i) {
    // Pushes the index on the free stack, so callers must only free an active particle; freeing
    // one twice would leave a duplicate on the stack.
    particleActive[i] = false;
    particleFreeList[particleFreeCount] = i;
    particleFreeCount++;
  }

  // Spawn a single particle from the pool.
  private static void spawnParticle(int emitter, int x, int y, int vx, int vy, int life) {
    // With no free slot the particle is dropped.
    if (particleFreeCount == 0) {
      return;
    }
    int id = particleFreeList[particleFreeCount - 1];
    particleFreeCount--;
    particleX[id] = x << 16;
    particleY[id] = y << 16;
    particleVelX[id] = vx;
    particleVelY[id] = vy;
    particleLife[id] = life;
    particleOwner[id] = emitter;
    particleActive[id] = true;
  }

  // Update all active emitters and particles for one frame.
  private static void updateParticles() {
    // Runs the same emitter and particle steps that updateCombat runs after its combatant loop,
    // spawning bursts through spawnParticles.
    for (int i = 0; i < 16; i++) {
      if (slotUsed[i] && (slotLifeLeft[i] == -1 || slotLifeLeft[i] > 0)) {
        slotTimer[i]++;
        if (slotTimer[i] >= slotPeriod[i]) {
          slotTimer[i] = 0;
          if (slotLifeLeft[i] != -1) {
            slotLifeLeft[i]--;
          }
          int p1x = combatPosX[particleSource[i] << 1] >> 16;
          int p1y = combatPosY[particleSource[i] << 1] >> 16;
          slotPosX[i] = combatPosX[(particleSource[i] << 1) + 1] >> 16;
          slotPosY[i] = combatPosY[(particleSource[i] << 1) + 1] >> 16;
          spawnParticles(i, p1x, p1y, slotSpawnCount[i], slotSpawnRate[i], slotSpreadA[i], slotDriftX[i] << 16, slotDriftY[i] << 16, slotAngleMin[i], slotAngleMax[i], slotLifeMax[i]);
        }
      }
    }
    for (int i8 = 0; i8 < 256; i8++) {
      if (!particleActive[i8]) {
        continue;
      }
      int owner = particleOwner[i8];
      int flags = slotFlags[owner];
      if ((flags & 4) != 0) {
        particleVelX[i8] = particleVelX[i8] + slotVelX[owner];
        particleVelY[i8] = particleVelY[i8] + slotVelY[owner];
      }
      if ((flags & 2) != 0) {
        int dx = (slotPosX[owner] << 16) - particleX[i8];
        int dy = (slotPosY[owner] << 16) - particleY[i8];
        int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
        int dxN = fixedDiv(dx, dist >> slotSuckAmount[owner]);
        int dyN = fixedDiv(dy, dist >> slotSuckAmount[owner]);
        if ((flags & 16) != 0 && dist >> 16 <= 16) {
          freeParticle(i8);
        }
        int vx = fixedMul(dxN, 65536);
        int vy = fixedMul(dyN, 65536);
        particleVelX[i8] = particleVelX[i8] + vx;
        particleVelY[i8] = particleVelY[i8] + vy;
      }
      particleX[i8] = particleX[i8] + particleVelX[i8];
      particleY[i8] = particleY[i8] + particleVelY[i8];
      if ((flags & 8) != 0 && (particleY[i8] >> 16) > slotMaxY[owner]) {
        particleY[i8] = slotMaxY[owner] << 16;
        particleVelY[i8] = -fixedDiv(particleVelY[i8], 131072);
      }
      if ((flags & 1) != 0) {
        particleLife[i8] = particleLife[i8] - 1;
        if (particleLife[i8] < 0 && particleActive[i8]) {
          freeParticle(i8);
        }
      }
    }
  }

  // Set the layer on which particles are drawn.
  static final void setSpawnMode(int layer) {
    activeLayer = layer;
  }

  // Set the suction strength of an emitter combatant.
  static final void addTrailSuck(int slot, int value) {
    // slot is a combatant slot whose combatSpellId holds the emitter index for kind 4.
    slotSuckAmount[combatSpellId[slot]] = value;
  }

  // Draw active particles as 2x2 dots.
  private static void drawParticles(Graphics g, int baseX, int baseY) {
    for (int i = 0; i < 256; i++) {
      if (!particleActive[i]) {
        continue;
      }
      int owner = particleOwner[i];
      // The colour comes from the emitter, and the source combatant's draw offset moves the
      // particles along with its shake.
      int color = slotColor[owner];
      g.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
      int formIndex = particleSource[owner];
      g.fillRect(baseX + (particleX[i] >> 16) + combatOffsetX[formIndex], baseY + (particleY[i] >> 16) + combatOffsetY[formIndex], 2, 2);
    }
  }

  // Swap two int array entries.
  private static void swapInts(int[] arr, int a, int b) {
    int t = arr[a];
    arr[a] = arr[b];
    arr[b] = t;
  }

  // Clamp helper for int values.
  static int clampInt(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Uses strict comparisons, so rectangles whose edges only touch count as intersecting.
    if (x1 + w1 < x2) {
      return false;
    }
    if (x1 > x2 + w2) {
      return false;
    }
    if (y1 + h1 < y2) {
      return false;
    }
    if (y1 > y2 + h2) {
      return false;
    }
    return true;
  }

  // Fetches the list of downloadable packs (label, description pairs) from the server.
  static String[] fetchServerPacks() {
    String[] result = null;
    byte[] response;
    try {
      // httpPost has already dropped the first four bytes; the next int is a status that must be 0
      // here.
      response = httpPost(serverUrl, new StringBuffer().append("platform=j2me&lang=").append(GameCanvas.language).append("&build=").append("s60").append("&version=").append(GameCanvas.version).toString());
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
      if (stream.readInt() != 0) {
        stream.close();
        return null;
      }
      int packCount = stream.readInt();
      // Each pack entry carries at least its two 4-byte length fields.
      if (packCount < 0 || packCount > stream.available() / 8) {
        stream.close();
        return null;
      }
      // Labels go at even indices, each followed by its description.
      result = new String[packCount << 1];
      for (int i = 0; i < packCount; i++) {
        String label = "";
        String description = "";
        int labelLen = stream.readInt();
        while (labelLen > 0) {
          // Each byte becomes one char, so only single-byte characters come through intact.
          label = new StringBuffer().append(label).append((char) stream.readUnsignedByte()).toString();
          labelLen--;
        }
        int descLen = stream.readInt();
        while (descLen > 0) {
          description = new StringBuffer().append(description).append((char) stream.readUnsignedByte()).toString();
          descLen--;
        }
        result[i << 1] = label;
        result[(i << 1) + 1] = description;
      }
      stream.close();
    } catch (IOException e) {
      return null;
    }
    return result;
  }

  // Downloads one pack by id and installs it.
  static boolean fetchDataFor(String platform) {
    byte[] response;
    try {
      response = httpPost(serverUrl, new StringBuffer().append("platform=j2me&lang=").append(GameCanvas.language).append("&build=").append("s60").append("&version=").append(GameCanvas.version).append("&dataid=").append(platform).toString());
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
      // A status of 1 means pack data follows.
      if (stream.readInt() != 1) {
        stream.close();
        return false;
      }
      // The pack is everything after the status int.
      byte[] data = new byte[response.length - 4];
      System.arraycopy(response, 4, data, 0, response.length - 4);
      stream.close();
      // The key holds the pack id (32 bytes) followed by zero padding.
      byte[] key = new byte[96];
      // Each char is cut to its low byte, and names longer than 32 characters are cut to 32.
      for (int i = 0; i < 32; i++) {
        if (i < platform.length()) {
          key[i] = (byte) platform.charAt(i);
        }
      }
      for (int i = 32; i < 96; i++) {
        key[i] = 0;
      }
      installPack(key, data);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // Installs a downloaded pack into packData/packKeys and re-inits the image table.
  private static void installPack(byte[] key, byte[] data) {
    // Copies into arrays one longer and appends; the image table is rebuilt because the new pack
    // may add or replace image entries.
    byte[][] oldData = packData;
    byte[][] oldKeys = packKeys;
    packData = new byte[oldData.length + 1][];
    packKeys = new byte[oldData.length + 1][];
    int i;
    for (i = 0; i < oldData.length; i++) {
      packData[i] = oldData[i];
      packKeys[i] = oldKeys[i];
    }
    packData[i] = data;
    packKeys[i] = key;
    initImageTable();
  }

  // Removes a pack from packData/packKeys and re-inits the image table.
  static void removePack(int index) {
    // Moves later packs down by one; index must be a valid pack position.
    byte[][] oldData = packData;
    byte[][] oldKeys = packKeys;
    packData = new byte[oldData.length - 1][];
    packKeys = new byte[oldData.length - 1][];
    for (int i = 0; i < index; i++) {
      packData[i] = oldData[i];
      packKeys[i] = oldKeys[i];
    }
    for (int i = index; i < oldData.length - 1; i++) {
      packData[i] = oldData[i + 1];
      packKeys[i] = oldKeys[i + 1];
    }
    initImageTable();
  }

  // Returns the (up to 32 byte) name stored in a pack key.
  static String readPackName(int packIndex, int mapId) {
    String name = "";
    // Stops at the first zero byte or after 32 bytes.
    for (int i = 0; i < 32; i++) {
      byte b = packKeys[packIndex][0 + i];
      if (b == 0) {
        break;
      }
      name = new StringBuffer().append(name).append((char) b).toString();
    }
    return name;
  }

  // Checks if an expansion pack is installed (1=expansion1, 2=expansion2).
  static boolean hasExpansion(int packId) {
    for (int i = 0; i < packData.length; i++) {
      String name = readPackName(i, 0);
      if (name.compareTo("expansion1") == 0 && packId == 1) {
        return true;
      }
      if (name.compareTo("expansion2") == 0 && packId == 2) {
        return true;
      }
    }
    return false;
  }

  static int getExpNeeded(int heroIdx) {
    // Total experience needed for the next level: level 1 needs 320 and level 2 needs 960.
    return sumTriangle(statValues[heroIdx]);
  }

  static int getPrevExpNeeded(int heroIdx) {
    // The threshold of the level already reached, 0 at level 1.
    return sumTriangle(statValues[heroIdx] - 1);
  }

  // Adds experience and levels up (recomputing max HP/MP); runs script 1 on level up.
  static final boolean addLevelXp(int heroIdx, int amount) {
    // A hero at level 99 gains no more experience.
    if (statValues[heroIdx] >= 99) {
      return false;
    }
    statValues[heroIdx + 2] += amount;
    boolean leveled = false;
    // Several levels can be gained at once. Example: level 1 with 0 experience gaining 1000 passes
    // 320 and 960 and stops at level 3, which needs 1920.
    while (true) {
      int needed = getExpNeeded(heroIdx);
      if (statValues[heroIdx + 2] < needed || statValues[heroIdx] >= 99) {
        break;
      }
      leveled = true;
      statValues[heroIdx]++;
      statValues[heroIdx + 6] = hpForLevel(statValues[heroIdx], heroIdx == 0);
      statValues[heroIdx + 10] = mpForLevel(statValues[heroIdx], heroIdx == 0);
      // Each level-up refills current HP and MP to the new maxima.
      statValues[heroIdx + 4] = statValues[heroIdx + 6];
      statValues[heroIdx + 8] = statValues[heroIdx + 10];
    }
    if (leveled) {
      // Script 1 runs to completion before this returns.
      runScript(1, true);
    }
    return leveled;
  }

  // Adds gold to the shared wallet (clamped to 99999).
  static final void addGold(int amount) {
    // Caps the shared gold at 99999.
    goldAmount[0] += amount;
    if (goldAmount[0] > 99999) {
      goldAmount[0] = 99999;
    }
  }

  // Adds an id to a hero's interleaved list unless already present.
  static final void addHeroSpell(int hero, int spellId) {
    // Entries for hero h sit at h, h + 2, h + 4 and so on, 256 per hero, with -1 marking empty; an
    // id already present or a full list leaves the list unchanged.
    for (int i = 0; i < 256; i++) {
      if (heroSpells[hero + (i << 1)] == spellId) {
        return;
      }
    }
    for (int i = 0; i < 256; i++) {
      if (heroSpells[hero + (i << 1)] == -1) {
        heroSpells[hero + (i << 1)] = spellId;
        return;
      }
    }
  }

  // Sorts both heroes' lists by a priority derived from each entry's data.
  static void sortHeroSpells() {
    int[] spells = heroSpells;
    // lc is GameScreen.defaultOp; its icon, kind and power are read after each loadSkill call.
    GameObject lc = new GameObject(0, 0, 0, 0, 0, 0, 0);
    if (GameScreen.defaultOp == null) {
      GameScreen.defaultOp = lc;
    } else {
      lc = GameScreen.defaultOp;
    }
    // Creates GameScreen.combatants when it is missing, before any loadSkill call.
    if (GameScreen.combatants == null) {
      GameScreen.combatants = new Warrior[3];
      for (int i = 0; i < 3; i++) {
        GameScreen.combatants[i] = new Warrior();
      }
    }
    for (int pass = 0; pass < 2; pass++) {
      int total = 0;
      // Counts the non-empty entries; the sort then covers the first total entries.
      for (int i = 0; i < 256; i++) {
        if (heroSpells[pass + (i << 1)] != -1) {
          total++;
        }
      }
      for (int i = 0; i < total; i++) {
        GameScreen.loadSkill(spells[pass + (i << 1)], 0, true);
        int order = lc.icon;
        int priority;
        // Priority is 0 for kind -1, 1 for kinds 0, 2, 10 and 11, 3 for kinds 1, 3 and 6, and
        // otherwise 2; kinds 12 and 20 negate power and fall into the 14/15 rule, where a power of
        // 0 or less gives 3.
        switch (lc.kind) {
          case -1:
            priority = 0;
            break;
          case 0:
          case 2:
          case 10:
          case 11:
            priority = 1;
            break;
          case 1:
          case 3:
          case 6:
            priority = 3;
            break;
          case 12:
          case 20:
            lc.power = -lc.power;
          case 14:
          case 15:
            if (lc.power <= 0) {
              priority = 3;
            } else {
              priority = 2;
            }
            break;
          default:
            priority = 2;
            break;
        }
        // Puts a key above the id, ((priority << 4) + icon) << 8, so the sort orders by priority,
        // then icon, then id. Example: id 25 with priority 1 and icon 3 gives (19 << 8) | 25 =
        // 4889.
        spells[pass + (i << 1)] |= (priority << 4) + order << 8;
      }
      for (int i = 0; i < total; i++) {
        for (int j = i + 1; j < total; j++) {
          // Exchange sort over the keyed values.
          if (spells[pass + (i << 1)] > spells[pass + (j << 1)]) {
            swapInts(spells, pass + (i << 1), pass + (j << 1));
          }
        }
      }
      for (int i = 0; i < total; i++) {
        // Strips the key back to the id; an empty entry of -1 reads 255 after the mask and is
        // turned back into -1.
        spells[pass + (i << 1)] &= 255;
        if (spells[pass + (i << 1)] == 255) {
          spells[pass + (i << 1)] = -1;
        }
      }
    }
  }

  // Session reset: clears flags/inventory and reseeds Random(1).
  public static void resetTransientState() {
    mapTransitionState = 0;
    // Map randomness restarts from seed 1.
    GameWorld.mapRandom = new Random(1L);
    for (int i = 0; i < 512; i++) {
      flagBits[i] = 0;
    }
    for (int i = 0; i < 160; i++) {
      inventoryIds[i] = -1;
      inventoryCounts[i] = 0;
      shopItemIds[i] = -1;
    }
    // Gold, stats and spell lists get fresh arrays; heroSpells stays all zeros here until newGame
    // fills it with -1.
    goldAmount = new int[1];
    statValues = new int[34];
    heroSpells = new int[512];
    activeHero = 0;
  }

  // Starts a fresh game with the initial party, items and quest.
  static void newGame() {
    resetTransientState();
    GameWorld.playerX = 0;
    GameWorld.playerY = 0;
    // Empty entries must be -1 for addHeroSpell and the spell sort.
    heroSpells = new int[512];
    for (int i = 0; i < 512; i++) {
      heroSpells[i] = -1;
    }
    inventoryIds = new int[160];
    for (int i = 0; i < 160; i++) {
      inventoryIds[i] = -1;
    }
    // Starting gold is 500.
    goldAmount[0] = 500;
    addHeroSpell(0, 4);
    addHeroSpell(1, 25);
    addHeroSpell(1, 45);
    addHeroSpell(1, 68);
    for (int p = 0; p < 2; p++) {
      // Layout per hero p: p level, p+2 experience, p+4 and p+6 current and maximum HP, p+8 and
      // p+10 current and maximum MP, p+12 and p+14 the equipment values added to the attack and
      // defense ratings, p+16 to p+20 the equipment slots (-1 empty), and p+22 to p+32 six values
      // starting at 100 that equipment effects lower.
      statValues[p] = 1;
      statValues[p + 6] = hpForLevel(1, p == 0);
      statValues[p + 10] = mpForLevel(1, p == 0);
      statValues[p + 2] = 0;
      statValues[p + 4] = statValues[p + 6];
      statValues[p + 8] = statValues[p + 10];
      statValues[p + 12] = 0;
      statValues[p + 14] = 0;
      statValues[p + 16] = -1;
      statValues[p + 18] = -1;
      statValues[p + 20] = -1;
      statValues[p + 22] = 100;
      statValues[p + 24] = 100;
      statValues[p + 26] = 100;
      statValues[p + 28] = 100;
      statValues[p + 30] = 100;
      statValues[p + 32] = 100;
    }
    // Items go into the inventory before they are equipped below.
    addInventoryItem(75);
    addInventoryItem(80);
    addInventoryItem(43);
    addInventoryItem(98);
    // Hero 0 wears items 75 and 80, hero 1 wears 43 and 98.
    equipItem(0, 75, false);
    equipItem(0, 80, false);
    equipItem(1, 43, false);
    equipItem(1, 98, false);
    for (int i = 0; i < 16; i++) {
      questSlotIds[i] = -1;
    }
    activeQuestIndex = -1;
    finishedQuestSlot = -1;
    for (int i = 0; i < queueCapacity; i++) {
      queueItems[i] = -1;
    }
    queueSize = 0;
    for (int i = 0; i < gameCounters.length; i++) {
      gameCounters[i] = 0;
    }
    // GameWorld.mapSeed comes from the clock and each per-map seed from nextRandom, so every new
    // game differs.
    GameWorld.mapSeed = (short) (int) System.currentTimeMillis();
    for (int i = 0; i < 256; i++) {
      mapSeeds[i] = (short) (GameCanvas.nextRandom() % 32000);
    }
    GameWorld.warpDestination = -1;
    GameWorld.returnMapId = -1;
    // The game starts on map 136 at tile (9, 8).
    pendingMapId = 136;
    mapTargetX = -1;
    playerTileX = 9;
    playerTileY = 8;
    // Adding the first quest may queue its start script; it becomes the active quest.
    addQuest(43, -1);
    activeQuestIndex = 0;
    sortHeroSpells();
    // Play time is counted from this moment.
    lastSaveTime = System.currentTimeMillis();
    savedPlayTime = 0;
    // Script 2 and its counterparts in the packs run to completion.
    runScript(2, true);
  }

  // Runs a script (and its counterparts in installed packs), either to completion now or via the world.
  static final void runScript(int scriptId, boolean immediate) {
    // An immediate script is stepped in a tight loop until finished, and its slot is then cleared;
    // otherwise the entity stays in the pool and is handed to GameWorld.addTrigger.
    int g1 = addEntity(scriptId);
    if (immediate) {
      while (!entities[g1].finished) {
        entities[g1].step();
      }
      entities[g1] = null;
    }
    if (!immediate) {
      GameWorld.addTrigger(entities[g1], 16, 16, 0, false);
    }
    // Entry 9 of each pack starts with an int offset, and the same script id is run again shifted
    // by it; when the read fails the offset stays 0 and the base script runs once more.
    for (int p = 0; p < packData.length; p++) {
      int startId = 0;
      try {
        DataInputStream in = seekBinEntry(9, -1, new DataInputStream(new ByteArrayInputStream(packData[p])));
        startId = in.readInt();
        in.close();
      } catch (Exception e) {
      }
      int g2 = addEntity(startId + scriptId);
      if (immediate) {
        while (!entities[g2].finished) {
          entities[g2].step();
        }
        entities[g2] = null;
      }
      if (!immediate) {
        GameWorld.addTrigger(entities[g2], 16, 16, 0, false);
      }
    }
  }

  // Checks bit (x * 16 + y) of the story flag bitset.
  public static boolean isFlagSet(int x, int y) {
    // Example: (2, 5) is bit 37, which is bit 5 of byte 4. The 512 bytes hold 4096 flags, so x
    // must stay below 256 when y is below 16.
    int bit = (x << 4) + y;
    if (((flagBits[bit >> 3] >> (bit & 7)) & 1) == 1) {
      return true;
    }
    return false;
  }

  // Sets bit (x * 16 + y) of the story flag bitset.
  public static void setFlag(int x, int y) {
    int bit = (x << 4) + y;
    flagBits[bit >> 3] |= 1 << (bit & 7);
  }

  // Equips (or unequips, if already worn) an item on a hero; returns whether the slot is filled.
  public static boolean equipItem(int hero, int itemId, boolean denySound) {
    // Item record fields: 3 effect kind, 4 effect amount, 5 who may use it (1 hero 0, 2 hero 1, 3
    // both), 6 slot type, 7 attack and 8 defense.
    loadItem(itemId);
    int i3 = dataRecord[3];
    int i4 = dataRecord[4];
    int i5 = dataRecord[5];
    int i6 = dataRecord[6];
    int i7 = dataRecord[7];
    int i8 = dataRecord[8];
    int i9 = -1;
    // Slot types 0, 1 and 2 map to statValues offsets 16, 18 and 20; any other type cannot be
    // equipped and the method returns false.
    if (i6 == 0) {
      i9 = 16;
    } else if (i6 == 1) {
      i9 = 18;
    } else if (i6 == 2) {
      i9 = 20;
    }
    if (i9 != -1) {
      // Check if usable by this hero
      if (i5 - 1 != hero && i5 != 3) {
        if (denySound) {
          // Play deny sound
          GameCanvas.audio.playClip(3, false);
        }
      } else {
        // The slot is emptied first, so choosing the item already worn just takes it off.
        int i10 = statValues[hero + i9];
        unequipSlot(hero, i9);
        if (i10 != itemId) {
          statValues[hero + i9] = itemId;
          statValues[hero + 12] += i7;
          statValues[hero + 14] += i8;
          switch (i3) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              {
                // Kinds 2 to 7 lower one of the six values at offset 22 + 2 * (kind - 2), for
                // example offset 26 for kind 4, except for items worn in the slot at offset 16.
                int i11 = (i3 - 2) << 1;
                if (i9 != 16) {
                  statValues[hero + 22 + i11] -= i4;
                }
                break;
              }
            case 22:
              // Kinds 22 and 23 scale maximum HP or MP by amount percent, so 110 turns 70 HP into
              // 77; current values are not changed.
              statValues[hero + 6] = statValues[hero + 6] * i4 / 100;
              break;
            case 23:
              statValues[hero + 10] = statValues[hero + 10] * i4 / 100;
              break;
            default:
              break;
          }
        } else if (menuMode == 2) {
          addEntity(43);
        }
      }
    }
    // Reports whether the slot holds an item after the change.
    if (i9 != -1 && statValues[hero + i9] != -1) {
      return true;
    }
    return false;
  }

  // Removes the item in an equipment slot and reverts its effects.
  public static void unequipSlot(int hero, int slot) {
    // Reverses the item's bonuses. Kinds 22 and 23 are undone by recomputing the maximum from the
    // level rather than by dividing back, and the current value is lowered to the new maximum when
    // above it.
    if (statValues[hero + slot] != -1) {
      loadItem(statValues[hero + slot]);
      statValues[hero + 12] -= dataRecord[7];
      statValues[hero + 14] -= dataRecord[8];
      int i3 = dataRecord[3];
      int i4 = dataRecord[4];
      switch (i3) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          {
            int i5 = (i3 - 2) << 1;
            if (slot != 16) {
              statValues[hero + 22 + i5] += i4;
            }
            break;
          }
        case 22:
          statValues[hero + 6] = hpForLevel(statValues[hero], hero == 0);
          if (statValues[hero + 6] < statValues[hero + 4]) {
            statValues[hero + 4] = statValues[hero + 6];
          }
          break;
        case 23:
          statValues[hero + 10] = mpForLevel(statValues[hero], hero == 0);
          if (statValues[hero + 10] < statValues[hero + 8]) {
            statValues[hero + 8] = statValues[hero + 10];
          }
          break;
        default:
          break;
      }
      statValues[hero + slot] = -1;
    }
  }

  // Adds one unit of an item to the inventory and advances item-collection quests.
  public static boolean addInventoryItem(int itemId) {
    int found = -1;
    // Reuses the entry that already holds the id, or else takes the first -1 entry; returns false
    // when all 160 entries are taken.
    for (int i = 0; i < 160; i++) {
      if (inventoryIds[i] == itemId) {
        found = i;
        break;
      }
    }
    if (found == -1) {
      for (int i = 0; i < 160; i++) {
        if (inventoryIds[i] == -1) {
          found = i;
          break;
        }
      }
      if (found != -1) {
        inventoryCounts[found] = 0;
        inventoryIds[found] = itemId;
      }
    }
    if (found == -1) {
      return false;
    }
    // Each added unit lowers the count of type-2 quests that target this item, and records the
    // slot in finishedQuestSlot when the count reaches 0.
    for (int i5 = 0; i5 < 16; i5++) {
      if (questSlotIds[i5] != -1) {
        switch (questTypes[i5]) {
          case 2:
            if (questArg0[i5] == itemId && questArg1[i5] > 0) {
              questArg1[i5]--;
              completeQuest(i5, false);
              if (questArg1[i5] == 0) {
                finishedQuestSlot = i5;
              }
            }
            break;
          default:
            break;
        }
      }
    }
    inventoryCounts[found]++;
    // Keep the table sorted by id.
    for (int i6 = 0; i6 < 160; i6++) {
      // Exchange sort over all 160 entries that carries the counts along; empty entries (-1) sort
      // to the front.
      for (int i7 = i6 + 1; i7 < 160; i7++) {
        if (inventoryIds[i6] > inventoryIds[i7]) {
          swapInts(inventoryIds, i6, i7);
          byte tmp = inventoryCounts[i6];
          inventoryCounts[i6] = inventoryCounts[i7];
          inventoryCounts[i7] = tmp;
        }
      }
    }
    return true;
  }

  public static int findInventorySlot(int itemId) {
    for (int i2 = 0; i2 < 160; i2++) {
      if (inventoryIds[i2] == itemId) {
        return i2;
      }
    }
    return -1;
  }

  // Removes amt units; frees the entry when none remain.
  public static boolean removeInventoryItem(int itemId, int amt) {
    int idx;
    // Returns true only when the entry became empty; its count stays at zero or below.
    if ((idx = findInventorySlot(itemId)) != -1) {
      inventoryCounts[idx] -= amt;
      if (inventoryCounts[idx] <= 0) {
        inventoryIds[idx] = -1;
        return true;
      }
    }
    return false;
  }

  // Loads a quest record into dataRecord.
  public static void loadQuest(int questIndex) {
    try {
      // Quest record: field 1 is the text, 2 the next quest (65535 none), 3 the reward script, 4
      // the start script, 5 the type, 6 and 7 the target and count, 8 the area, and 9 to 12 the
      // tile rectangle.
      DataInputStream in = openBinEntry(questIndex, 12);
      dataRecord[0] = in.readUnsignedShort();
      dataRecord[1] = in.readUnsignedShort();
      dataRecord[2] = in.readUnsignedShort();
      dataRecord[3] = in.readUnsignedShort();
      dataRecord[4] = in.readUnsignedShort();
      dataRecord[5] = in.readUnsignedByte();
      dataRecord[6] = in.readUnsignedShort();
      dataRecord[7] = in.readUnsignedShort();
      dataRecord[8] = in.readUnsignedByte();
      dataRecord[9] = in.readUnsignedShort();
      dataRecord[10] = in.readUnsignedShort();
      dataRecord[11] = in.readUnsignedShort();
      dataRecord[12] = in.readUnsignedShort();
      in.close();
    } catch (IOException e) {
    }
  }

  // Loads an enemy record into dataRecord.
  public static void loadEnemy(int enemyIndex) {
    try {
      // Field 1 is the name text, 36 is the value kill quests compare (read third but stored at
      // the end), 3 is used as the level by addKillQuest, and fields 20 and 27 give the sizes of
      // the two lists that follow.
      DataInputStream in = openBinEntry(enemyIndex, 4);
      dataRecord[0] = in.readUnsignedShort();
      dataRecord[1] = in.readUnsignedShort();
      dataRecord[36] = in.readUnsignedShort();
      dataRecord[2] = in.readUnsignedByte();
      dataRecord[3] = in.readUnsignedByte();
      dataRecord[4] = in.readUnsignedByte();
      dataRecord[5] = in.readByte();
      dataRecord[6] = in.readUnsignedShort();
      dataRecord[7] = in.readUnsignedShort();
      dataRecord[8] = in.readUnsignedShort();
      dataRecord[9] = in.readUnsignedShort();
      dataRecord[10] = in.readUnsignedShort();
      dataRecord[11] = in.readUnsignedShort();
      dataRecord[12] = in.readShort();
      dataRecord[13] = in.readShort();
      dataRecord[14] = in.readShort();
      dataRecord[15] = in.readShort();
      dataRecord[16] = in.readShort();
      dataRecord[17] = in.readShort();
      dataRecord[18] = in.readShort();
      dataRecord[19] = in.readShort();
      dataRecord[20] = in.readUnsignedByte();
      // Up to three pairs: ids at 21 to 23 and bytes at 24 to 26.
      for (int i = 0; i < dataRecord[20]; i++) {
        dataRecord[21 + i] = in.readUnsignedShort();
        dataRecord[24 + i] = in.readUnsignedByte();
      }
      dataRecord[27] = in.readUnsignedByte();
      // The second list starts at 28 and has room for eight entries before the end of dataRecord.
      for (int i = 0; i < dataRecord[27]; i++) {
        dataRecord[28 + i] = in.readUnsignedShort();
      }
      in.close();
    } catch (IOException e) {
    }
  }

  // Loads an item record into dataRecord.
  public static void loadItem(int itemIndex) {
    // An id of -1 leaves dataRecord untouched, so callers then see the previous record.
    if (itemIndex == -1) {
      return;
    }
    try {
      DataInputStream in = openBinEntry(itemIndex, 5);
      dataRecord[0] = in.readUnsignedShort();
      dataRecord[1] = in.readUnsignedShort();
      dataRecord[2] = in.readUnsignedShort();
      dataRecord[3] = in.readUnsignedByte();
      dataRecord[4] = in.readUnsignedByte();
      dataRecord[5] = in.readUnsignedByte();
      dataRecord[6] = in.readUnsignedByte();
      dataRecord[7] = in.readShort();
      dataRecord[8] = in.readShort();
      dataRecord[9] = in.readUnsignedShort();
      // 65535 in field 9 stands for none and is stored as -1.
      if (dataRecord[9] == 65535) {
        dataRecord[9] = -1;
      }
      in.close();
    } catch (Exception ex) {
    }
  }

  // Casts a spell on a hero: restores HP/MP (paying MP) or warps back.
  public static void castFieldSpell(int spellId, int charIndex, boolean payMp) {
    // Spell fields used here: 3 the MP cost, 7 the effect and 8 the amount, where a negative
    // amount means full.
    loadSpell(spellId);
    if (!payMp) {
      dataRecord[3] = 0;
    }
    // The active hero pays, even when charIndex is the other hero; with too little MP nothing
    // happens.
    if (statValues[activeHero + 8] < dataRecord[3]) {
      return;
    }
    switch (dataRecord[7]) {
      // Effect 8 heals HP up to the maximum: 30 on 50 of 70 HP gives 70.
      case 8:
        if (dataRecord[8] < 0) {
          dataRecord[8] = statValues[charIndex + 6];
        }
        statValues[charIndex + 4] += dataRecord[8];
        if (statValues[charIndex + 4] > statValues[charIndex + 6]) {
          statValues[charIndex + 4] = statValues[charIndex + 6];
        }
        statValues[activeHero + 8] -= dataRecord[3];
        if (statValues[activeHero + 8] < 0) {
          statValues[activeHero + 8] = 0;
        }
        return;
      // Effect 9 restores MP the same way, up to the maximum.
      case 9:
        if (dataRecord[8] < 0) {
          dataRecord[8] = statValues[charIndex + 10];
        }
        statValues[charIndex + 8] += dataRecord[8];
        if (statValues[charIndex + 8] > statValues[charIndex + 10]) {
          statValues[charIndex + 8] = statValues[charIndex + 10];
        }
        statValues[activeHero + 8] -= dataRecord[3];
        if (statValues[activeHero + 8] < 0) {
          statValues[activeHero + 8] = 0;
        }
        return;
      // Effect 31 returns to a stored return point if there is one, otherwise warps to
      // GameWorld.warpDestination and stores the current tile as the return point; MP is paid and
      // the map change started only when a different map is pending.
      case 31:
        if (GameWorld.returnMapId != -1) {
          if (GameWorld.returnMapId != GameWorld.currentMapId) {
            playerTileX = GameWorld.returnTileX;
            playerTileY = GameWorld.returnTileY;
            pendingMapId = GameWorld.returnMapId;
            GameWorld.keepReturnPoint = true;
          }
          GameWorld.returnMapId = -1;
        } else if (GameWorld.warpDestination != -1) {
          // Converts the player's pixel position to tiles by dividing by 16.
          GameWorld.returnTileX = GameWorld.playerX / 16;
          GameWorld.returnTileY = GameWorld.playerY / 16;
          GameWorld.returnMapId = GameWorld.currentMapId;
          GameWorld.keepReturnPoint = true;
          GameWorld.selectWarp(GameWorld.warpDestination);
          if (pendingMapId == -1) {
            GameWorld.keepReturnPoint = false;
          }
        }
        if (pendingMapId != GameWorld.currentMapId && pendingMapId != -1) {
          statValues[activeHero + 8] -= dataRecord[3];
          if (statValues[activeHero + 8] < 0) {
            statValues[activeHero + 8] = 0;
          }
          OptionList menu = GameCanvas.menus[0];
          menu.hidden = true;
          menu = GameCanvas.menus[2];
          menu.hidden = true;
          mapTransitionState = -1;
          GameScreen.nextScreen = 2;
        }
        break;
      default:
        break;
    }
  }

  // Loads a spell record into dataRecord.
  public static void loadSpell(int spellIndex) {
    if (spellIndex == -1) {
      return;
    }
    try {
      DataInputStream in = openBinEntry(spellIndex, 3);
      dataRecord[0] = in.readUnsignedShort();
      dataRecord[1] = in.readUnsignedShort();
      dataRecord[2] = in.readUnsignedShort();
      dataRecord[3] = in.readUnsignedByte();
      dataRecord[4] = in.readUnsignedByte();
      dataRecord[5] = in.readUnsignedByte();
      dataRecord[6] = in.readUnsignedByte();
      dataRecord[7] = in.readUnsignedByte();
      dataRecord[8] = in.readShort();
      dataRecord[9] = in.readUnsignedShort();
      if (dataRecord[9] == 65535) {
        dataRecord[9] = -1;
      }
      in.close();
    } catch (Exception ex) {
    }
  }

  // Loads a map-area record into dataRecord.
  static void loadMapArea(int areaIndex) {
    try {
      DataInputStream in = openBinEntry(areaIndex, 11);
      // Five bytes, the fourth being the level that addKillQuest reads, then an int, then two
      // lists of int and byte pairs.
      dataRecord[0] = in.readUnsignedByte();
      dataRecord[1] = in.readUnsignedByte();
      dataRecord[2] = in.readUnsignedByte();
      dataRecord[3] = in.readUnsignedByte();
      dataRecord[4] = in.readUnsignedByte();
      dataRecord[5] = in.readInt();
      dataRecord[6] = in.readUnsignedByte();
      // Pairs of the first list fill indices from 7 onward; five pairs end at 16, just before the
      // second count at 17.
      for (int i = 0; i < dataRecord[6]; i++) {
        dataRecord[7 + (i << 1)] = in.readInt();
        dataRecord[7 + (i << 1) + 1] = in.readUnsignedByte();
      }
      dataRecord[17] = in.readUnsignedByte();
      for (int i = 0; i < dataRecord[17]; i++) {
        dataRecord[18 + (i << 1)] = in.readInt();
        dataRecord[18 + (i << 1) + 1] = in.readUnsignedByte();
      }
      in.close();
    } catch (IOException e) {
    }
  }

  // Adds a quest to the first free slot (or to slotIndex); returns the slot or -1.
  public static int addQuest(int questId, int slotIndex) {
    for (int slot = 0; slot < 16; slot++) {
      // With slotIndex set, the first iteration jumps to that slot and overwrites it; otherwise
      // the first free slot is used, and -1 is returned when all 16 are taken.
      if (questSlotIds[slot] == -1 || slotIndex != -1) {
        if (slotIndex != -1) {
          slot = slotIndex;
        }
        questSlotIds[slot] = questId;
        loadQuest(questId);
        // dataRecord is read right after loadQuest, before anything else can overwrite it.
        questTypes[slot] = dataRecord[5];
        questArea[slot] = dataRecord[8];
        questMinX[slot] = dataRecord[9];
        questMinY[slot] = dataRecord[10];
        questMaxX[slot] = dataRecord[11];
        questMaxY[slot] = dataRecord[12];
        questArg0[slot] = dataRecord[6];
        questArg1[slot] = dataRecord[7];
        // Queue the quest's start script, if any.
        questStartScripts[slot] = dataRecord[4];
        // 65535 means the quest has no start script.
        if (questStartScripts[slot] != 65535) {
          queueScript(questStartScripts[slot]);
        }
        return slot;
      }
    }
    return -1;
  }

  // Counts a defeated enemy towards matching kill quests.
  public static void advanceQuestsAll(int enemyId) {
    for (int slot = 0; slot < 16; slot++) {
      if (questSlotIds[slot] != -1) {
        switch (questTypes[slot]) {
          case 0:
          case 1:
            {
              // Both enemies are compared by record field 36, so any enemy sharing that value
              // counts; the first value is copied out because the second loadEnemy overwrites
              // dataRecord. The kill must also happen in the quest's map area.
              loadEnemy(questArg0[slot]);
              int i3 = dataRecord[36];
              loadEnemy(enemyId);
              if (i3 == dataRecord[36] && questArea[slot] == GameWorld.mapArea && questArg1[slot] > 0) {
                questArg1[slot]--;
                completeQuest(slot, false);
                if (questArg1[slot] == 0) {
                  finishedQuestSlot = slot;
                }
              }
              break;
            }
          default:
            break;
        }
      }
    }
  }

  private static void advanceQuestKind2(int areaIndex) {
    // Same countdown as for collected items, matched against an area index.
    for (int slot = 0; slot < 16; slot++) {
      if (questSlotIds[slot] != -1) {
        switch (questTypes[slot]) {
          case 2:
            if (questArg0[slot] == areaIndex && questArg1[slot] > 0) {
              questArg1[slot]--;
              completeQuest(slot, false);
              if (questArg1[slot] == 0) {
                finishedQuestSlot = slot;
              }
            }
            break;
          default:
            break;
        }
      }
    }
  }

  // Re-queues the start script of all active quests that have one.
  public static void requeueQuestScripts() {
    for (int i = 0; i < 16; i++) {
      if (questSlotIds[i] != -1 && questStartScripts[i] != 65535) {
        queueScript(questStartScripts[i]);
      }
    }
  }

  // Drains the queue, starting each queued script as an entity.
  public static void processQueue() {
    while (queueSize > 0) {
      // Pops from the top, so the script queued last starts first; each becomes an entity without
      // being waited for.
      int scriptId = queueItems[queueSize - 1];
      queueSize--;
      addEntity(scriptId);
    }
  }

  private static void queueScript(int scriptId) {
    queueItems[queueSize] = scriptId;
    queueSize++;
  }

  // Checks whether a quest's objective is met.
  public static boolean canCompleteQuest(int slot, boolean a) {
    // Divides the player's position by 96 and adds the map's world offset, giving the tile
    // compared with the quest rectangle, whose bounds are inclusive.
    int x = GameWorld.playerX / 96;
    int y = GameWorld.playerY / 96;
    int tileX = GameWorld.mapWorldX + x;
    int tileY = GameWorld.mapWorldY + y;
    switch (questTypes[slot]) {
      case 0:
      case 1:
        if (questArg1[slot] == 0) {
          return true;
        }
        break;
      case 2:
        if (questArg1[slot] == 0) {
          return true;
        }
        break;
      // Player inside the target area
      case 3:
        if (tileX >= questMinX[slot] && tileY >= questMinY[slot] && tileX <= questMaxX[slot] && tileY <= questMaxY[slot]) {
          return true;
        }
        break;
      case 4:
        if (a) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  // Completes a quest if possible, chaining to the next quest and queueing its reward script.
  public static boolean completeQuest(int slot, boolean a) {
    boolean canComplete = canCompleteQuest(slot, a);
    // Counting quests only complete on explicit request.
    if (!a && (questTypes[slot] == 0 || questTypes[slot] == 1 || questTypes[slot] == 2)) {
      return false;
    }
    if (canComplete) {
      // The finished quest's record gives the next quest in its chain and the reward script.
      loadQuest(questSlotIds[slot]);
      int questIndex = dataRecord[2];
      int rewardScript = dataRecord[3];
      // Replace current quest with next in sequence
      if (questIndex != 65535) {
        // The follow-up quest takes the same slot, so activeQuestIndex stays valid.
        addQuest(questIndex, slot);
      } else {
        questSlotIds[slot] = -1;
        if (slot == activeQuestIndex) {
          activeQuestIndex = -1;
        }
        // The first remaining quest becomes active, and with none left activeQuestIndex stays -1.
        if (activeQuestIndex == -1) {
          for (int i = 0; i < 16; i++) {
            if (questSlotIds[i] != -1) {
              activeQuestIndex = i;
              break;
            }
          }
        }
      }
      if (rewardScript != 65535) {
        // The reward script waits in the queue until processQueue runs.
        queueScript(rewardScript);
      }
      return true;
    }
    return false;
  }

  // Writes a record store's single record, creating the store when it is missing.
  private static void saveRecord(String storeName, byte[] data, int length) {
    try {
      // Each store is used as a single-record file: the first existing record is replaced, or else
      // a record is added.
      recordStore = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
      if (en.hasNextElement()) {
        recordStore.setRecord(en.nextRecordId(), data, 0, data.length);
      } else {
        recordStore.addRecord(data, 0, data.length);
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
    }
  }

  // Reads the first record of a store into inBuf.
  public static boolean loadRecord(String storeName, byte[] inBuf) {
    boolean loaded = false;
    try {
      recordStore = RecordStore.openRecordStore(storeName, true);
      // Copies up to inBuf.length bytes of the first record, so a shorter record leaves the rest
      // of inBuf as it was. Opening with create set makes an empty store when none exists, and the
      // method then returns false.
      RecordEnumeration en = recordStore.enumerateRecords(null, null, true);
      if (en.hasNextElement()) {
        int id = en.nextRecordId();
        new ByteArrayInputStream(recordStore.getRecord(id)).read(inBuf, 0, inBuf.length);
        loaded = true;
      }
      recordStore.closeRecordStore();
    } catch (Exception ex) {
    }
    return loaded;
  }

  // Writes the game state to the BBB_EC record.
  public static void saveGame() {
    try {
      // The record is 3451 bytes: an existence byte at 0, a timestamp at 1, play minutes at 9, the
      // map area at 13 and the stats from 17, then the map and player state, quests, spells, gold,
      // flags, seeds, inventory, counters and the return point, followed by 53 zero bytes and the
      // sound flag at 3450.
      ByteArrayOutputStream _baos = new ByteArrayOutputStream(3451);
      DataOutputStream _dos = new DataOutputStream(_baos);
      _dos.writeByte(1); // File exists
      _dos.writeLong(System.currentTimeMillis());
      // savedPlayTime itself is not changed here, so each save writes the loaded total plus all
      // minutes since the load or new game.
      int minutes = (int) ((System.currentTimeMillis() - lastSaveTime) / 60000L);
      _dos.writeInt(savedPlayTime + minutes); // Minutes played
      _dos.writeInt(GameWorld.mapArea);
      for (int i = 0; i < 34; i++) {
        _dos.writeInt(statValues[i]);
      }
      // warpDestination is written again near the end, and loadGame keeps the later copy.
      _dos.writeInt(GameWorld.currentMapId);
      _dos.writeInt(GameWorld.warpDestination);
      _dos.writeInt(GameWorld.playerX);
      _dos.writeInt(GameWorld.playerY);
      _dos.writeInt(GameWorld.mapSeed);
      _dos.writeInt(activeQuestIndex);
      for (int i = 0; i < 16; i++) {
        _dos.writeShort(questSlotIds[i]);
        _dos.writeInt(questArg0[i]);
        _dos.writeInt(questArg1[i]);
      }
      for (int i = 0; i < 512; i++) {
        _dos.writeShort(heroSpells[i]);
      }
      for (int i = 0; i < 1; i++) {
        _dos.writeInt(goldAmount[0]);
      }
      _dos.write(flagBits, 0, flagBits.length);
      for (int i = 0; i < 256; i++) {
        _dos.writeShort(mapSeeds[i]);
      }
      for (int i = 0; i < 160; i++) {
        _dos.writeShort(inventoryIds[i]);
      }
      for (int i = 0; i < 160; i++) {
        _dos.writeByte(inventoryCounts[i]);
      }
      for (int i = 0; i < 128; i++) {
        _dos.writeInt(gameCounters[i]);
      }
      _dos.writeInt(GameWorld.returnTileX);
      _dos.writeInt(GameWorld.returnTileY);
      _dos.writeInt(GameWorld.returnMapId);
      _dos.writeInt(GameWorld.warpDestination);
      _dos.write(new byte[53]); // the sound flag stands at offset 3450, where the sound setting reads it
      _dos.writeByte(SoundPlayer.soundEnabled ? 1 : 0);
      _dos.close();
      saveRecord("BBB_EC", _baos.toByteArray(), 0);
      _baos.close();
    } catch (IOException ex) {
    }
  }

  // Saves all packs and keys to records.
  public static void savePack() {
    try {
      // Sizes the buffer exactly: 4 bytes for the count, plus for each pack a 4-byte length and
      // its data, then a 4-byte length and its key.
      int byteAmount = 0;
      byteAmount += 4; // packData.length
      for (int i = 0; i < packData.length; i++) {
        int size = byteAmount + packData[i].length;
        size += 4;
        byteAmount = size + packKeys[i].length;
        byteAmount += 4;
      }
      ByteArrayOutputStream _baos = new ByteArrayOutputStream(byteAmount);
      DataOutputStream _dos = new DataOutputStream(_baos);
      _dos.writeInt(packData.length);
      for (int i = 0; i < packData.length; i++) {
        _dos.writeInt(packData[i].length);
        _dos.write(packData[i], 0, packData[i].length);
        _dos.writeInt(packKeys[i].length);
        _dos.write(packKeys[i], 0, packKeys[i].length);
      }
      _dos.close();
      saveRecord("BBB_EPACK", _baos.toByteArray(), 0);
      _baos.close();
    } catch (IOException ex) {
    }
  }

  // Loads all packs and keys from records (none on any error).
  public static void loadPack() {
    try {
      // Without a record _dis stays null and the first read throws, so the catch leaves no packs;
      // a truncated record ends the same way.
      DataInputStream _dis = null;
      recordStore = RecordStore.openRecordStore("BBB_EPACK", true);
      RecordEnumeration en = recordStore.enumerateRecords(null, null, true);
      if (en.hasNextElement()) {
        int id = en.nextRecordId();
        _dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id)));
      }
      recordStore.closeRecordStore();
      int packAmount = _dis.readInt();
      packData = new byte[packAmount][];
      packKeys = new byte[packAmount][];
      for (int i = 0; i < packAmount; i++) {
        byte[] data = new byte[_dis.readInt()];
        _dis.readFully(data);
        packData[i] = data;
        byte[] key = new byte[_dis.readInt()];
        _dis.readFully(key);
        packKeys[i] = key;
      }
      _dis.close();
    } catch (Exception ex) {
      packData = new byte[0][];
      packKeys = new byte[0][];
    }
  }

  // Restores the game state from BBB_EC (or only reads whether a save exists).
  public static void loadGame(boolean onlyInfo) {
    // One byte larger than the 3451-byte record.
    byte[] inBuf = new byte[3452];
    // Without a record, a full load starts a new game, while an info-only load clears
    // pendingMapId.
    if (!loadRecord("BBB_EC", inBuf)) {
      if (!onlyInfo) {
        newGame();
      } else {
        pendingMapId = -1;
      }
      hasSaveData = false;
      return;
    }
    if (!onlyInfo) {
      // newGame runs first, its start script included, so every field the record does not hold has
      // its new-game value.
      newGame();
    }
    try {
      DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(inBuf));
      hasSaveData = _dis.readByte() != 0;
      if (onlyInfo) {
        _dis.close();
        return;
      }
      _dis.readLong();
      savedPlayTime = _dis.readInt();
      GameWorld.mapArea = _dis.readInt();
      for (int i = 0; i < 34; i++) {
        statValues[i] = _dis.readInt();
      }
      GameWorld.currentMapId = _dis.readInt();
      GameWorld.warpDestination = _dis.readInt();
      GameWorld.playerX = _dis.readInt();
      GameWorld.playerY = _dis.readInt();
      // The saved map becomes pending and currentMapId is set to -1, so the map is entered fresh
      // at the saved tile (pixels divided by 16).
      pendingMapId = GameWorld.currentMapId;
      GameWorld.currentMapId = -1;
      mapTargetX = -1;
      playerTileX = GameWorld.playerX / 16;
      playerTileY = GameWorld.playerY / 16;
      mapTransitionState = 0;
      GameWorld.mapSeed = _dis.readInt();
      activeQuestIndex = _dis.readInt();
      // Quest ids at or past the quest bundle limit are not reloaded, but their saved id is still
      // put back in the slot.
      int questCount = getBinEntryLimit(12);
      for (int i = 0; i < 16; i++) {
        short questId = _dis.readShort();
        questSlotIds[i] = -1;
        if (questId != -1 && questId < questCount) {
          // addQuest reloads the type, area, bounds and start script into slot i, queueing that
          // script; the saved target and count then replace the quest's defaults.
          addQuest(questId, i);
        }
        questSlotIds[i] = questId;
        questArg0[i] = _dis.readInt();
        questArg1[i] = _dis.readInt();
      }
      for (int i = 0; i < 512; i++) {
        heroSpells[i] = _dis.readShort();
      }
      for (int i = 0; i < 1; i++) {
        goldAmount[0] = _dis.readInt();
      }
      _dis.readFully(flagBits);
      for (int i = 0; i < 256; i++) {
        mapSeeds[i] = _dis.readShort();
      }
      for (int i = 0; i < 160; i++) {
        inventoryIds[i] = _dis.readShort();
      }
      for (int i = 0; i < 160; i++) {
        inventoryCounts[i] = _dis.readByte();
      }
      for (int i = 0; i < 128; i++) {
        gameCounters[i] = _dis.readInt();
      }
      GameWorld.returnTileX = _dis.readInt();
      GameWorld.returnTileY = _dis.readInt();
      GameWorld.returnMapId = _dis.readInt();
      GameWorld.warpDestination = _dis.readInt();
      // Skips the padding to reach the sound flag at offset 3450.
      _dis.skipBytes(53);
      SoundPlayer.soundEnabled = _dis.readByte() == 1;
      _dis.close();
      lastSaveTime = System.currentTimeMillis();
    } catch (IOException ex) {
    }
  }

  // Rewrites the sound flag (last byte) of the save record.
  public static void saveSoundSetting() {
    // Rewrites the record as its first 3450 bytes followed by the current flag. Without a save the
    // buffer stays zeroed, so the existence byte remains 0 and loadGame still reports no save.
    byte[] inBuf = new byte[3451];
    try {
      ByteArrayOutputStream _baos = new ByteArrayOutputStream(3451);
      DataOutputStream _dos = new DataOutputStream(_baos);
      DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(inBuf));
      loadRecord("BBB_EC", inBuf);
      _dis.skipBytes(3450);
      for (int i = 0; i < 3450; i++) {
        _dos.writeByte(inBuf[i]);
      }
      _dos.writeByte(SoundPlayer.soundEnabled ? 1 : 0);
      saveRecord("BBB_EC", _baos.toByteArray(), 0);
      _dis.close();
      _dos.close();
    } catch (Exception ex) {
    }
  }

  // Reads the sound flag from the save record (on by default).
  public static void loadSoundSetting() {
    byte[] inBuf = new byte[3451];
    try {
      if (!loadRecord("BBB_EC", inBuf)) {
        SoundPlayer.soundEnabled = true;
        return;
      }
      DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(inBuf));
      // The flag is the byte at offset 3450.
      _dis.skipBytes(3450);
      SoundPlayer.soundEnabled = _dis.readByte() == 1;
      _dis.close();
    } catch (Exception ex) {
    }
  }

  // Adds a quest with a random target count (2..5).
  static int spawnRandomQuest(int dbId) {
    // Needs a free quest slot, because addQuest returns -1 when all 16 are taken.
    int q2 = addQuest(dbId, -1);
    questArg1[q2] = 2 + GameCanvas.nextRandom() % 4;
    return q2;
  }

  // Adds a kill quest for a random enemy close to the party level, found on a map of the given theme.
  static int addKillQuest(int dbId, int area) {
    try {
      // The higher of the two heroes' levels is the reference.
      int highestLevel = -1;
      for (int p = 0; p < 2; p++) {
        if (statValues[p] > highestLevel) {
          highestLevel = statValues[p];
        }
      }
      Vector enemyIds = new Vector();
      Vector mapIndices = new Vector();
      // Scans every map entry, pack extensions included; entries that cannot be opened are
      // skipped.
      int mapCount = getBinEntryLimit(6);
      for (int i = 0; i < mapCount; i++) {
        DataInputStream mapStream;
        if ((mapStream = openBinEntry(i, 6)) != null) {
          // Map record: x, y, width and height bytes, the theme byte, one more byte, two shorts,
          // then the area id.
          mapStream.readUnsignedByte();
          mapStream.readUnsignedByte();
          mapStream.readUnsignedByte();
          mapStream.readUnsignedByte();
          int mapTheme = mapStream.readUnsignedByte();
          mapStream.readUnsignedByte();
          mapStream.readUnsignedShort();
          mapStream.readUnsignedShort();
          int areaId = mapStream.readUnsignedShort();
          mapStream.close();
          if (mapTheme == area) {
            // Area record: three bytes, the level (255 means each enemy's own level is used), a
            // byte, an int, then the enemy count and (id, byte) pairs.
            DataInputStream areaStream = openBinEntry(areaId, 11);
            areaStream.readUnsignedByte();
            areaStream.readUnsignedByte();
            areaStream.readUnsignedByte();
            int areaLevel = areaStream.readUnsignedByte();
            areaStream.readUnsignedByte();
            areaStream.readInt();
            int enemyCount = areaStream.readUnsignedByte();
            for (int n = 0; n < enemyCount; n++) {
              int enemyId = areaStream.readInt();
              areaStream.readUnsignedByte();
              loadEnemy(enemyId);
              // Enemies within 3 levels qualify, and each match remembers its map so the quest
              // bounds come from the same map; an enemy found on several maps is added once per
              // map.
              if (Math.abs(highestLevel - (areaLevel < 255 ? areaLevel : dataRecord[3])) <= 3) {
                enemyIds.addElement(new Integer(enemyId));
                mapIndices.addElement(new Integer(i));
              }
            }
            areaStream.close();
          }
        }
      }
      if (enemyIds.isEmpty()) {
        return -1;
      }
      // Picks one candidate at random; its map's position and size become the quest rectangle,
      // with the maxima being position plus size.
      int pick = GameCanvas.nextRandom() % enemyIds.size();
      int pickedEnemy = ((Integer) enemyIds.elementAt(pick)).intValue();
      DataInputStream pickedMap = openBinEntry(((Integer) mapIndices.elementAt(pick)).intValue(), 6);
      int mapX = pickedMap.readUnsignedByte();
      int mapY = pickedMap.readUnsignedByte();
      int mapW = pickedMap.readUnsignedByte();
      int mapH = pickedMap.readUnsignedByte();
      pickedMap.close();
      int q2 = addQuest(dbId, -1);
      questArea[q2] = area;
      questMinX[q2] = mapX;
      questMinY[q2] = mapY;
      questMaxX[q2] = mapX + mapW;
      questMaxY[q2] = mapY + mapH;
      questArg0[q2] = pickedEnemy;
      // Number of kills required
      questArg1[q2] = 2 + GameCanvas.nextRandom() % 4;
      return q2;
    } catch (IOException ex) {
      return -1;
    }
  }

  // HTTP POST; returns the response body without its first 4 bytes.
  private static byte[] httpPost(String serverUrl, String data) throws IOException {
    HttpConnection hc = null;
    InputStream is = null;
    DataOutputStream os = null;
    try {
      byte[] bData = data.getBytes();
      // Sends a form-encoded POST with an explicit Content-Length; any status other than 200
      // becomes an IOException.
      hc = (HttpConnection) Connector.open(serverUrl);
      hc.setRequestMethod("POST");
      hc.setRequestProperty("User-Agent", "Mozilla/4.0");
      hc.setRequestProperty("Connection", "close");
      hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      hc.setRequestProperty("Content-Length", new StringBuffer().append("").append(bData.length).toString());
      os = hc.openDataOutputStream();
      os.write(bData);
      int rc = hc.getResponseCode();
      if (rc != HttpConnection.HTTP_OK) {
        throw new IOException(new StringBuffer().append("HTTP response code: ").append(rc).toString());
      }
      is = hc.openInputStream();
      // Reads the body in 1 KB chunks until the end of the stream.
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int read;
      while ((read = is.read(buf)) != -1) {
        ba.write(buf, 0, read);
      }
      byte[] returnData = ba.toByteArray();
      // A body shorter than 4 bytes makes this size negative; like every other failure, it
      // surfaces to the caller as a plain IOException.
      byte[] receivedData = new byte[returnData.length - 4];
      System.arraycopy(returnData, 4, receivedData, 0, receivedData.length);
      return receivedData;
    } catch (Exception e) {
      throw new IOException();
    } finally {
      // The streams and the connection are closed on every path.
      if (is != null) {
        is.close();
      }
      if (os != null) {
        os.close();
      }
      if (hc != null) {
        hc.close();
      }
    }
  }

  // Begins the HUD animation at the current gold amount.
  public static void setHudBounds(int x, int y, int w, int h) {
    hudX = x;
    hudY = y;
    hudW = w;
    hudH = h;
    // The display starts at the current gold, so no count animation plays at first.
    hudLastValue = hudDisplayValue = goldAmount[0];
    hudDirty = true;
  }

  // Advances the HUD gold counter toward the current amount.
  public static void updateHud() {
    if (!hudVisible) {
      return;
    }
    int _iDest;
    // A change in gold since the last update asks for a new step size.
    if ((_iDest = goldAmount[0]) != hudLastValue) {
      hudDirty = true;
    }
    if (hudDisplayValue > _iDest) {
      // Count down
      if (hudDirty) {
        // The step is an eighth of the gap plus one, so a change finishes within about eight
        // frames: from 500 to 1000 it counts in steps of 63 and reaches 1000 on the eighth frame.
        hudStep = (hudDisplayValue - _iDest >> 3) + 1;
        hudDirty = false;
      }
      if ((hudDisplayValue -= hudStep) < _iDest) {
        hudDisplayValue = _iDest;
      }
    } else if (hudDisplayValue < _iDest) {
      // Count up
      if (hudDirty) {
        hudStep = (_iDest - hudDisplayValue >> 3) + 1;
        hudDirty = false;
      }
      if ((hudDisplayValue += hudStep) > _iDest) {
        hudDisplayValue = _iDest;
      }
    }
    hudLastValue = _iDest;
  }

  // Draws the gold HUD.
  public static void drawHud(Graphics g) {
    if (!hudVisible) {
      return;
    }
    OptionList.drawFrame(g, hudX, hudY, hudW, hudH);
    int tY = hudY + 3;
    int tX = hudX + 3;
    // Measures the icon without drawing (g null) to place the number after it; the number is
    // centred vertically in the box.
    int iconWidth = drawString(null, 0, 0, "\u00be");
    drawString(g, tX, tY, "\u00be");
    drawString(g, tX + iconWidth + 1, tY + (hudH >> 1) - (lineHeight >> 1), Integer.toString(hudDisplayValue));
  }

  // Sets up the message window bounds and clears its state.
  public static void setMessageBounds(int x, int y, int w, int h) {
    messageX = x;
    messageY = y;
    messageW = w;
    messageH = h;
    messageActive = false;
    messageShowInline = false;
    messageShowNumber = false;
    messageSelfFlag = false;
    wasLoaded = false;
  }

  // Advances the message scroller.
  public static void updateMessage() {
    if (!messageVisible) {
      return;
    }
    // Same marquee step as updateScroll, run only while a message is visible and active.
    if (messageActive && scrollActive) {
      if (scrollDelay >= 0) {
        scrollDelay--;
        return;
      }
      scrollPos = scrollPos - scrollStep;
      if (scrollClipX - scrollPos >= scrollWidth + 1) {
        scrollPos = scrollClipX + scrollClipW + 1;
      }
    }
  }

  // Draws the message window.
  public static void drawMessage(Graphics g) {
    if (!messageVisible) {
      return;
    }
    OptionList.drawFrame(g, messageX, messageY, messageW, messageH);
    if (!messageActive) {
      return;
    }
    int tX = messageX + 5;
    int tY = messageY;
    // When wasLoaded is set, only the frame is shown.
    if (wasLoaded) {
      return;
    }
    g.setClip(scrollClipX, scrollClipY, scrollClipW, scrollClipH);
    drawString(g, scrollPos, scrollClipY, scrollText);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Number mode shows labelText1 followed by messageArg1; a negative number skips it and
    // continues to the checks below.
    if (messageShowNumber && messageArg1 >= 0) {
      drawString(g, tX + drawString(g, tX, tY, labelText1) + 3, tY, Integer.toString(messageArg1));
      return;
    }
    if (messageShowInline) {
      return;
    }
    // Shows labelText2 with messageArg1; for shop items it then shows either labelText3 when the
    // item is already worn, or the signed differences from the worn item.
    int labelWidth = drawString(g, tX, tY, labelText2);
    int tWidth = labelWidth + (drawString(g, tX + labelWidth + 3, tY, Integer.toString(messageArg1)) + 3);
    if (messageHasStats) {
      if (messageIsSelf) {
        drawString(g, tX + tWidth + 10, tY, labelText3);
        return;
      }
      // The defense difference starts 69 pixels left of the window's right edge and the attack
      // difference 138; a zero difference is not drawn.
      int statX = messageX + messageW - 5 - 64;
      if (messageArg3 - messageBase2 != 0) {
        drawString(g, statX + drawString(g, statX, tY, labelText4), tY, new StringBuffer().append(arg3Prefix).append(Integer.toString(messageArg3 - messageBase2)).toString());
      }
      if (messageArg2 - messageBase1 != 0) {
        int statX2 = messageX + messageW - 5 - 128 - 5;
        drawString(g, statX2 + drawString(g, statX2, tY, labelText5), tY, new StringBuffer().append(arg2Prefix).append(Integer.toString(messageArg2 - messageBase1)).toString());
      }
    }
  }

  // Shows a text by id (a negative id repeats the last remembered one).
  public static void showTextById(int textId, boolean setId) {
    // A negative id reuses the remembered one, and setId false shows a text without remembering
    // it.
    if (textId >= 0) {
      if (setId) {
        lastTextId = textId;
      }
    } else {
      textId = lastTextId;
    }
    // Page 0 of a 1000 by 900 layout, which in practice is the whole text; messageShowInline hides
    // the stat line.
    startScroll(messageX + 5, messageY + lineHeight, messageW - 10, 5, getTextPage(1000, 900, 0, getText(textId)));
    messageActive = true;
    messageShowInline = true;
    messageShowNumber = false;
  }

  // Shows information about an item/spell; with shop stats it compares against the equipped item.
  public static void showDialog(int itemId, int textId, int arg1, int arg2, int arg3, boolean shop, int kind, int subKind, int arg4) {
    messageItemId = itemId;
    messageArg1 = arg1;
    messageArg2 = arg2;
    messageArg3 = arg3;
    messageHasStats = shop;
    messageKind = kind;
    messageSubKind = subKind;
    messageArg4 = arg4;
    // The text is expanded first, which may overwrite dataRecord through placeholders.
    messageText = getTextPage(999, 999, 0, getText(textId));
    // Shop view: compares with the active hero's item in the slot of the same type, where kinds 0,
    // 1 and 2 use offsets 16, 18 and 20.
    if (messageHasStats) {
      arg2Prefix = "";
      arg3Prefix = "";
      messageIsSelf = false;
      if (messageKind == 0 && statValues[activeHero + 16] != -1) {
        if (messageItemId == statValues[activeHero + 16]) {
          messageIsSelf = true;
        }
        // messageSelfFlag also treats the other hero's item as worn and zeroes the bases, so raw
        // values are shown without a plus sign.
        if (messageSelfFlag) {
          int idx2 = (activeHero + 1) % 2;
          if (messageItemId == statValues[idx2 + 16]) {
            messageIsSelf = true;
          }
        }
        // The worn item's attack and defense become the bases, and a higher new value gets a plus
        // prefix.
        loadItem(statValues[activeHero + 16]);
        messageBase1 = messageSelfFlag ? 0 : dataRecord[7];
        messageBase2 = messageSelfFlag ? 0 : dataRecord[8];
        if (messageArg2 > messageBase1 && !messageSelfFlag) {
          arg2Prefix = "+";
        }
        if (messageArg3 > messageBase2 && !messageSelfFlag) {
          arg3Prefix = "+";
        }
      } else if (messageKind == 1 && statValues[activeHero + 18] != -1) {
        if (messageItemId == statValues[activeHero + 18]) {
          messageIsSelf = true;
        }
        if (messageSelfFlag) {
          int idx2 = (activeHero + 1) % 2;
          if (messageItemId == statValues[idx2 + 18]) {
            messageIsSelf = true;
          }
        }
        loadItem(statValues[activeHero + 18]);
        messageBase1 = messageSelfFlag ? 0 : dataRecord[7];
        messageBase2 = messageSelfFlag ? 0 : dataRecord[8];
        if (messageArg2 > messageBase1 && !messageSelfFlag) {
          arg2Prefix = "+";
        }
        if (messageArg3 > messageBase2 && !messageSelfFlag) {
          arg3Prefix = "+";
        }
      } else if (messageKind == 2 && statValues[activeHero + 20] != -1) {
        if (messageItemId == statValues[activeHero + 20]) {
          messageIsSelf = true;
        }
        if (messageSelfFlag) {
          int idx2 = (activeHero + 1) % 2;
          if (messageItemId == statValues[idx2 + 20]) {
            messageIsSelf = true;
          }
        }
        loadItem(statValues[activeHero + 20]);
        messageBase1 = messageSelfFlag ? 0 : dataRecord[7];
        messageBase2 = messageSelfFlag ? 0 : dataRecord[8];
        if (messageArg2 > messageBase1 && !messageSelfFlag) {
          arg2Prefix = "+";
        }
        if (messageArg3 > messageBase2 && !messageSelfFlag) {
          arg3Prefix = "+";
        }
      } else {
        messageBase1 = 0;
        messageBase2 = 0;
        arg2Prefix = "";
        arg3Prefix = "";
      }
      int i2;
      // The effect text replaces the description: sub-kinds 2 to 7 use text 570 or 571 by slot
      // type, sub-kinds from 8 use 572 + sub-kind - 8, and sub-kinds 0 and 1 show none.
      if (messageSubKind >= 2 && messageSubKind <= 7) {
        if (messageKind == 0) {
          i2 = 570;
        } else {
          i2 = 571;
        }
      } else if (messageSubKind != 0 && messageSubKind != 1) {
        i2 = 572 + messageSubKind - 8;
      } else {
        i2 = -1;
      }
      String s4;
      if (i2 == -1) {
        s4 = new String("");
      } else {
        s4 = getTextPage(900, 900, 0, getText(i2));
      }
      messageText = s4;
    } else if (dataRecord[3] == 1) {
      // Outside the shop, dataRecord holds whatever the last load left; when its field 3 is 1,
      // field 4 is loaded as a spell and the spell's effect text is shown.
      loadSpell(dataRecord[4]);
      int questKind = dataRecord[7];
      messageArg2 = dataRecord[8];
      messageText = buildQuestText(questKind);
    }
    int i2 = 0;
    // Menu mode 4 puts the text 5 pixels below the window's top and hides the stat line.
    if (menuMode != 4) {
      messageShowInline = false;
    } else {
      messageShowInline = true;
      i2 = lineHeight - 5;
    }
    messageShowNumber = false;
    messageActive = true;
    startScroll(messageX + 5, messageY + (lineHeight - i2), messageW - 10, 5, messageText);
  }

  // Displays a quest objective string with a number.
  public static void showQuestText(int kindOrStage, int arg, int x, int y) {
    if (!messageVisible) {
      return;
    }
    // messageArg2 selects text variants in buildQuestText, messageArg3 adds the extra sentence,
    // and x becomes the number drawn after labelText1.
    messageArg2 = arg;
    messageArg1 = x;
    messageArg3 = y;
    startScroll(messageX + 5, messageY + lineHeight, messageW - 10, 5, buildQuestText(kindOrStage));
    messageShowNumber = true;
    messageActive = true;
    messageShowInline = false;
  }

  // Builds the objective string for a quest kind.
  private static String buildQuestText(int kindOrStage) {
    // The text id is 532 + kind with overrides: a negative messageArg2 turns kinds 8 and 9 into
    // 565 and 566, kind 33 uses 121, and kind 16 with a positive argument uses 568 + argument - 1.
    // Every kind but 31 appends text 567 after a period when messageArg3 is nonzero.
    int textId = 532 + kindOrStage;
    if (messageArg2 < 0) {
      if (kindOrStage == 8) {
        textId = 565;
      } else if (kindOrStage == 9) {
        textId = 566;
      }
    }
    if (kindOrStage == 33) {
      textId = 121;
    }
    if (kindOrStage == 16 && messageArg2 > 0) {
      textId = 568 + (messageArg2 - 1);
    }
    String s = getText(textId);
    if (kindOrStage != 31 && messageArg3 != 0) {
      s = new StringBuffer().append(s).append(". ").append(getText(567)).toString();
    }
    return getTextPage(900, 900, 0, s);
  }

  private static String buildRewardText() {
    // Same text choice as the end of the shop branch in showDialog.
    int i2;
    if (messageSubKind >= 2 && messageSubKind <= 7) {
      if (messageKind == 0) {
        i2 = 570;
      } else {
        i2 = 571;
      }
    } else if (messageSubKind != 0 && messageSubKind != 1) {
      i2 = 572 + messageSubKind - 8;
    } else {
      i2 = -1;
    }
    String s2;
    if (i2 == -1) {
      s2 = new String("");
    } else {
      s2 = getTextPage(900, 900, 0, getText(i2));
    }
    return s2;
  }

  // Loads the glyph index (character -> glyph number) and the glyph sizes.
  private static Hashtable loadIndexTable() {
    // The index is loaded once and kept.
    if (indexTable != null) {
      return indexTable;
    }
    try {
      // On failure null is returned and nothing is cached, so each later lookup tries again.
      DataInputStream _dis = new DataInputStream(("").getClass().getResourceAsStream("/minisoyo_index.pak"));
      // The first byte sets both the CN glyph height and the cell width, and the second sets the
      // EN height; then come a count and one UTF key per glyph, numbered in file order.
      cnStart = _dis.readByte();
      glyphCellW = cnStart;
      enStart = _dis.readByte();
      short indexCount = _dis.readShort();
      indexTable = new Hashtable(indexCount);
      for (int i = 0; i < indexCount; i++) {
        indexTable.put(_dis.readUTF(), new Integer(i));
      }
      return indexTable;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static byte[] loadCnPak() {
    if (cnPakCache != null) {
      return cnPakCache;
    }
    try {
      // The file name includes cnStart, so the index has to be loaded first, as drawGlyphString
      // does; the whole pack is buffered.
      DataInputStream _dis = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append("/minisoyo_cn_").append(cnStart).append(".pak").toString()));
      byte[] _buf = new byte[1024];
      ByteArrayOutputStream _baos = new ByteArrayOutputStream();
      int len;
      // Reads until read returns 0 or -1.
      while ((len = _dis.read(_buf)) > 0) {
        _baos.write(_buf, 0, len);
      }
      cnPakCache = _baos.toByteArray();
      _dis.close();
      _baos.close();
      return cnPakCache;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static byte[] loadEnPak() {
    if (enPakCache != null) {
      return enPakCache;
    }
    try {
      DataInputStream _dis = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer().append("/minisoyo_en_").append(enStart).append(".pak").toString()));
      byte[] _buf = new byte[1024];
      ByteArrayOutputStream _baos = new ByteArrayOutputStream();
      int len;
      while ((len = _dis.read(_buf)) > 0) {
        _baos.write(_buf, 0, len);
      }
      enPakCache = _baos.toByteArray();
      _dis.close();
      _baos.close();
      return enPakCache;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  // Glyph index: <= 0 for ASCII glyphs, > 0 for indexed glyphs, -255 when missing.
  private static int lookupGlyphIndex(String s) {
    // Example: 'A' (65) gives -33 and a space gives 0; control characters give -255, and 126 and
    // above go through the table, whose hits are shifted up by one so that CN glyph 0 becomes 1.
    Hashtable table = loadIndexTable();
    if (s.charAt(0) < asciiMin) {
      return -255;
    }
    if (s.charAt(0) < asciiMax) {
      return 0 - (s.charAt(0) - asciiMin);
    }
    Integer idx;
    if ((idx = (Integer) table.get(s)) == null) {
      return -255;
    }
    return idx.intValue() + 1;
  }

  private static int glyphAdvance(String s) {
    Hashtable table = loadIndexTable();
    // Advance without drawing: glyphCellW for control characters and indexed glyphs, glyphCellH
    // for ASCII and missing ones.
    if (s.charAt(0) < asciiMin) {
      return glyphCellW;
    }
    if (s.charAt(0) < asciiMax) {
      return glyphCellH;
    }
    Integer idx;
    if ((idx = (Integer) table.get(s)) == null) {
      return glyphCellH;
    }
    return glyphCellW;
  }

  // Draws one character from the glyph packs (or the system font as a fallback); returns its width.
  private static int drawGlyphString(Graphics g, String s, int x, int y, int flags) {
    // DirectGraphics is needed for drawing ARGB pixel arrays.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    Hashtable table = loadIndexTable();
    int idx;
    Integer _idx;
    // Same index rule as lookupGlyphIndex.
    if (s.charAt(0) < asciiMin) {
      idx = -255;
    } else if (s.charAt(0) < asciiMax) {
      idx = 0 - (s.charAt(0) - asciiMin);
    } else if ((_idx = (Integer) table.get(s)) == null) {
      idx = -255;
    } else {
      idx = _idx.intValue() + 1;
    }
    // EN glyph: record number -idx of size enStart + glyphGap, holding a width byte and then one
    // byte per row with the left pixel in the top bit. Example: enStart 10 and idx -3 start at
    // byte 33.
    if (idx <= 0 && idx > -255) {
      int offset = (0 - idx) * (enStart + glyphGap);
      byte[] buf = loadEnPak();
      byte w = buf[offset++];
      int[] pixels = new int[w * enStart];
      try {
        for (int y_idx = 0; y_idx < enStart; y_idx++) {
          byte d;
          if ((d = buf[offset++]) != 0) {
            for (int x_idx = 0; x_idx < w; x_idx++) {
              if ((d & bitMasks[x_idx]) == bitMasks[x_idx]) {
                pixels[y_idx * w + x_idx] = bitColors[y_idx];
              }
            }
          }
        }
        // Drawn 2 pixels lower than CN glyphs; pixels left at 0 have alpha 0 and stay transparent.
        dg.drawPixels(pixels, true, 0, w, x, y + 2, w, enStart, 0, DirectGraphics.TYPE_INT_8888_ARGB);
        return w;
      } catch (Exception e) {
        // A failed draw still reports glyphCellH as the advance.
        return glyphCellH;
      }
    }
    // Characters with no glyph fall back to the system font: four copies offset by a pixel in a
    // dark colour outline the white text drawn on top.
    if (idx == -255) {
      g.setColor(0x205000);
      g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
      g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
      g.setColor(0xFFFFFF);
      g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
      return g.getFont().stringWidth(s);
    }
    // Back to the 0-based CN glyph number.
    idx--;
    try {
      int[] pixels = new int[glyphCellW * cnStart];
      // CN records are 2 bytes per row for cnStart rows: the first byte covers columns 0 to 7 and
      // the second columns 8 onward. Example: cnStart 12 and glyph 5 start at byte 120.
      int offset = (idx << 1) * cnStart;
      byte[] buf = loadCnPak();
      for (int y_idx = 0; y_idx < cnStart; y_idx++) {
        byte d;
        if ((d = buf[offset++]) != 0) {
          for (int x_idx = 0; x_idx < 8; x_idx++) {
            if ((d & bitMasks[x_idx]) == bitMasks[x_idx]) {
              pixels[y_idx * cnStart + x_idx] = bitColors[y_idx];
            }
          }
        }
        if ((d = buf[offset++]) != 0) {
          for (int x_idx = 0; x_idx < cnStart - 8; x_idx++) {
            if ((d & bitMasks[x_idx]) == bitMasks[x_idx]) {
              pixels[y_idx * cnStart + x_idx + 8] = bitColors[y_idx];
            }
          }
        }
      }
      dg.drawPixels(pixels, true, 0, glyphCellW, x, y, glyphCellW, cnStart, 0, DirectGraphics.TYPE_INT_8888_ARGB);
    } catch (Exception e) {
    }
    // CN glyphs always advance glyphCellW, even when drawing failed.
    return glyphCellW;
  }

  public static final String readUtfEntry(int v) {
    try {
      // Text entries of bundle 10 are read as modified UTF-8 strings; any failure returns "".
      return openBinEntry(v, 10).readUTF();
    } catch (Exception e) {
      return "";
    }
  }
}
