/*
 * Drives every screen of the game and interprets the script instruction set. setScreen only
 * records a request; tick applies it on the next update call, runs that screen's init method once,
 * then hands each later update and draw call to the matching update or draw method. runInstruction
 * executes one script opcode against the calling Animation's registers, the GameCanvas.menus slots
 * and GameCore or GameWorld state. Scripts started with GameCore.addEntity report back through
 * opcodes 120 and 121, which set pendingOp and pendingFlag. The battle is a state machine in
 * battleState, stepped by updateBattle over the shared combatants, turnOrder and targetQueue
 * arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the menu, intro, save summary and battle screens and executes the
 * script instruction set.
 */
final class GameScreen
{
  /**
   * Opcode 104 fills these three fields with unsigned bytes and opcode 105 passes them to
   * setBeamColors, so a script must run 104 before 105.
   */
  static int scriptArg0;
  static int scriptArg1;
  static int scriptArg2;
  /**
   * Opcode 181 sizes this pool, 182 writes ids into it, and 183 draws one entry at random as a
   * pickup.
   */
  static int[] pendingIds;
  /**
   * Every label is read from the text table while the class initializes, so GameCore's text data
   * must be loaded before anything first touches GameScreen.
   */
  public static final String labelMenu = new String(GameCore.getText(125));
  public static final String labelNext = new String(GameCore.getText(36));
  /**
   * Bit 1 lets updateMenuScreen step the message box, bit 2 stops menu key handling, bit 4 marks a
   * shop listing (the activate key then switches heroes) and bit 8 marks an inventory listing.
   * Opcode 49 sets one of bits 4 and 8 and clears the other.
   */
  public static int stateFlags;
  /**
   * Intro images; each splash is set to null after its fade and before System.gc so its memory can
   * be reclaimed.
   */
  static Image titleImage;
  static Image splashImage1;
  static Image splashImage2;
  /**
   * Intro phase, 0 through 8, stepped by updateIntro; phase 8 is reached once the title has been
   * shown in full.
   */
  public static int introState;
  /**
   * Frames spent in the current intro phase; it is reset to 0 at each phase change, and every fade
   * and reveal is computed from it.
   */
  static int phaseTimer;
  /**
   * Frames the fully revealed title has been held; past 30 the intro moves on to phase 8.
   */
  static int fadeCounter;
  static boolean showTitle;
  static boolean showSplash1;
  static boolean showSplash2;
  static boolean fadeOut;
  static boolean startGame;
  /**
   * Clip rectangle through which drawIntro shows the title. Phase 6 widens it around the screen
   * centre and phase 7 grows it around row 21.
   */
  static int clipX;
  static int clipY;
  static int clipW;
  static int clipH;
  /**
   * Width of the black bar drawIntro paints from the left edge while fadeOut is true.
   */
  static int fadeWidth;
  /**
   * Pan target for the intro's background map. -1 means no target has been picked yet, so the
   * first target is jumped to directly instead of scrolled to.
   */
  static int touchX;
  static int touchY;
  /**
   * Frame created by opcode 63 over the rectangle of menus[2]; drawStatusScreen paints it behind
   * the hero pages or the save summary.
   */
  public static OptionList infoPanel;
  /**
   * Set by the status preview methods; while true, updateStatusScreen steps the message box every
   * frame.
   */
  public static boolean battleActive;
  /**
   * The status screen's hero pages (menuOpen) and save summary (itemMenuOpen) are opened by opcode
   * 63 and closed by the list keys in handleStatusInput.
   */
  public static boolean menuOpen;
  public static boolean itemMenuOpen;
  public static boolean skipInput;
  /**
   * Recomputed by every status draw: false while both heroes share the panel, true while one hero
   * is drawn with the equipment list.
   */
  public static boolean enemyInfoShown;
  /**
   * Set after a hero swap starts a row script, so that the next update either returns to the main
   * menu or refocuses menus[2].
   */
  public static boolean pendingAction;
  /**
   * Set by opcode 81 after saving, so that the next update reads the save summary again.
   */
  public static boolean needReload;
  /**
   * Recomputed every status update; while true, the 131072 key swaps heroes and the active hero's
   * name is drawn at the bottom.
   */
  public static boolean turnLocked;
  /**
   * Status screen mode, 0 to 2. Opcode 65 sets it directly or steps it with nextMenuMode.
   */
  public static int menuMode;
  public static String headerText;
  /**
   * Offset in GameCore.statValues of the first equipment slot; the hero index is added to it, so
   * hero 0's weapon is at 16 and hero 1's at 17.
   */
  public static int listOffset;
  public static int weaponId;
  /**
   * True only when the save record loads and its first byte is 1; drawSaveSummary draws nothing
   * otherwise.
   */
  public static boolean hasStats;
  public static int saveArea;
  /**
   * The 34 ints read from the save record; drawSaveSummary shows entries 0 and 1.
   */
  public static int[] statsValues;
  public static int saveMapId;
  public static int savePlayerX;
  public static int savePlayerY;
  /**
   * Two-digit or clamped strings built by loadSaveSummary for drawSaveSummary.
   */
  public static String timeHour;
  public static String timeMinute;
  public static String dateDay;
  public static String dateMonth;
  public static String dateYear;
  /**
   * Names of the three equipped items, or labelNone, for whichever hero loadHeroStats handled
   * last. Both heroes share it, which is why initStatusScreen loads the active hero last.
   */
  public static String[] dialogLines = new String[3];
  /**
   * Per-hero copies (index 0 or 1) of statValues, adjusted by equipment effects in loadHeroStats.
   * resistValues is indexed hero + 2 * element over six elements.
   */
  public static int[] atkStats = new int[2];
  public static int[] defStats = new int[2];
  public static int[] resistValues = new int[12];
  public static int[] hpCurrent = new int[2];
  public static int[] hpMaxValue = new int[2];
  public static int[] mpCurrent = new int[2];
  public static int[] mpMaxValue = new int[2];
  /**
   * Animation of the status screen's scene script, started in initStatusScreen and released when
   * the player leaves to the world.
   */
  static Animation sceneData;
  public static final String labelOverlayA = new String(GameCore.getText(20));
  public static final String labelOverlayB = new String(GameCore.getText(21));
  public static final String labelExit = new String(GameCore.getText(125));
  public static final String labelRetreat;
  public static final String labelNone;
  public static final String labelLevel;
  public static final String labelHp;
  public static final String labelMp;
  public static final String labelAttack;
  public static final String labelBattleHeader;
  public static final String labelExpPrefix;
  public static final String labelGoldPrefix;
  public static final String labelSlash;
  public static final String labelGlyph;
  /**
   * True while the acting combatant is a hero, meaning activeIndex is 0 or 1.
   */
  public static boolean playerTurn;
  public static int activeIndex;
  /**
   * Battle state machine: -1 start of turn, 0 command choice, 1 attack target, 2 spell target, 3
   * item without a target, 22 spell list, 23 item list, 12 action script running, 14 and 15 enemy
   * stepping out and back, 10, 11 and 16 number display, 17 and 18 death animation, 100 next turn,
   * 4 after a successful flee.
   */
  public static int battleState;
  /**
   * Command icon chosen in state 0: 0 attack, 1 spell list, 2 item list, 3 flee. It is clamped to
   * 0..3 without wrapping.
   */
  public static int cursorIndex;
  /**
   * Indexes 0 and 1 are the heroes and 2 onward the enemies, in enemyIds order; each Warrior's
   * warriorIndex equals its index here.
   */
  public static Warrior[] combatants;
  /**
   * Combatant indexes sorted by level; turnCursor walks it cyclically.
   */
  public static int[] turnOrder;
  public static int turnCursor;
  public static int combatantCount;
  /**
   * Combatant indexes targeted by the current action, ended by -1. It has combatantCount entries,
   * so a list that fills it has no terminator, and loops also stop at combatantCount.
   */
  public static int[] targetQueue;
  /**
   * -1-terminated list of combatants found dead by the last showDamage; the death script is
   * centred on them.
   */
  public static int[] deadIds;
  /**
   * Top-left screen position of each combatant's sprite after slot placement in createEnemies.
   */
  public static int[] screenX;
  public static int[] screenY;
  /**
   * Damage number display per entry: the target index, how many digits show, the digits least
   * significant first, or 10001 in digit 0 to show the note text instead.
   */
  public static int[] actionTargets;
  public static int[] actionCounts;
  public static int[][] actionDigits;
  /**
   * Reset to 0 by initBattle; createEnemies places a hero's sprite only while it is 0.
   */
  public static int resultFlag;
  /**
   * Frames since numbers were shown; they animate while it is below 10.
   */
  public static int stateTimer;
  /**
   * Targeting kind used by moveTarget: 0 one enemy, 1 one hero, 2 all enemies, 3 all heroes, 4
   * everyone alive, 5 one fallen hero.
   */
  public static int actionKind;
  /**
   * When true, drawBattleField skips the HUD for one frame; every draw resets it.
   */
  public static boolean skipDraw;
  /**
   * Non-zero ends the battle and is copied to GameCore.mapTransitionState. 1 is set on victory and
   * on the battleMode limits, 2 when both heroes are dead (no quest progress is counted), 3 on a
   * flee or on battleEnded without a boss.
   */
  public static int endReason;
  /**
   * How resolveAction settles the pending action: 0 as a weapon attack, 1 as a spell.
   */
  public static int targetMode;
  /**
   * Sixteen slots, filled from the front by drop rolls and ended by the first -1; at victory they
   * go into the inventory and into GameWorld.rewardItems.
   */
  public static int[] dropItems;
  /**
   * Sums over all enemies from createEnemies, scaled by the multipliers and difficulty on victory.
   */
  public static int expReward;
  public static int goldReward;
  /**
   * Item id reserved from the battle item list, or -1. The item leaves the inventory only when its
   * target is confirmed; cancelling calls bumpSelectedCount on the list.
   */
  public static int pendingTargetId;
  /**
   * GameCore combatant handle for each combatant index, with room for five combatants.
   */
  public static int[] combatantIds;
  /**
   * Upward lift of each command icon, 0 down to -5, while it is selected.
   */
  public static int[] bounceOffsets;
  /**
   * Entity index of the running action script; the battle does not end while that script is
   * unfinished.
   */
  public static int actionEntity;
  /**
   * Horizontal wobble of the unselected target arrow: it drops by 2 per draw and is reset to 0
   * once below -6.
   */
  public static int bounceX;
  /**
   * Each hero's last command icon, restored when that hero's turn starts.
   */
  public static int[] lastCursor;
  /**
   * Remembered targets at hero * 2 + actionKind, for kinds 0 and 1. They start at 2, the first
   * enemy, for attacks, and at 0 and 1, each hero itself, for the hero-side kind.
   */
  public static int[] defaultActions;
  /**
   * A flee succeeds when nextRandom() % 100 is no greater than this value and no boss is present.
   */
  public static int fleeChance;
  /**
   * Two icon slots per combatant: index k for its good status and k + 5 for its bad status;
   * statusIcon2 holds a small overlay drawn 4 px to the right.
   */
  public static int[] statusIcon1;
  /**
   * Icons bob between -1 and 1, stepping every second frame and turning back at either end.
   */
  public static int bobOffset;
  public static int bobStep;
  public static int[] statusIcon2;
  /**
   * Battle frame counter; it times the flashing and the 15-frame death pause.
   */
  public static int frameCount;
  /**
   * Percent multipliers for the rewards, reset to 100 per battle and scaled by equipment effects
   * 28 and 29.
   */
  public static int goldMultiplier;
  public static int expMultiplier;
  /**
   * Indexes of the current RGB triple in flashColors and flashPalette.
   */
  public static int flashIndex;
  public static int paletteIndex;
  /**
   * Number animation state, indexed digit * 2 + side, where side 0 is damage and 1 is healing.
   * hpHistory is a digit's rise, damageOffset its sideways drift, historyCount the highest digit
   * index per side and historyDelta the rise speed per side.
   */
  public static int[] hpHistory;
  public static int[] historyCount;
  public static int[] historyDelta;
  public static int[] damageOffset;
  /**
   * Per-combatant draw adjustments; createEnemies sets -32 and 12 for enemies 101 and 102.
   */
  public static int[] offsetX;
  public static int[] offsetY;
  /**
   * Frame on which the death script started, or -1 while none is pending.
   */
  public static int deathFrame;
  /**
   * -10000 means no drain; any other value is summed over the targets and shown as an extra number
   * on the attacker.
   */
  public static int drainAmount;
  /**
   * True on the player's turn in states 0, 1 and 2, which makes drawBattleField draw the command
   * icons.
   */
  public static boolean turnRunning;
  /**
   * Set by opcode 154. Mode 1 ends the battle once item 120 is missing from the inventory; mode 2
   * removes the first hero and ends the battle when the second falls to a tenth of its HP.
   */
  public static int battleMode;
  /**
   * True when the confirmed action came from the item list; scripts read it through opcode 186.
   */
  public static boolean itemSelected;
  public static boolean[] hasTarget;
  /**
   * Blocks fleeing and stops battleEnded from setting endReason 3.
   */
  public static boolean bossPresent;
  /**
   * Spell and item lists take 80% of the width and 70% of the height minus 45, centred
   * horizontally; with a width of 240, panelWidth is 192 and panelX is (240 - 192) >> 1 = 24.
   */
  public static final int panelWidth;
  public static final int panelHeight;
  public static final int panelX;
  /**
   * The one shared description of the current skill. loadSkill overwrites it, including silent
   * calls from sortEnemySpells; on an enemy turn a non-zero cost makes drawBattle show its name
   * box.
   */
  public static GameObject defaultOp;
  /**
   * Opcode 120 sets this to 1 from the action script; the next updateBattle then settles the
   * action with resolveAction(targetMode).
   */
  public static int pendingOp;
  /**
   * Opcode 121 sets this, letting the number display end after its 10 frames instead of waiting.
   */
  public static int pendingFlag;
  /**
   * RGB triples cycled under the active hero's half of the banner; flashCount is the number of
   * triples, 6 here.
   */
  public static final int[] flashColors;
  public static final int flashCount;
  /**
   * RGB triples cycled on the frame of the selected command icon; 4 triples.
   */
  public static final int[] flashPalette;
  public static final int flashPaletteCount;
  /**
   * Digit sprite handles created by initBattle: 4 display rows, each with 4 digits times 2 kinds
   * at index digit * 2 + side.
   */
  public static int[][] actionSlots;
  /**
   * Per display entry: 0 draws damage digits, 1 draws healing digits or the note.
   */
  public static int[] activeSide;
  /**
   * The banner starts at 70% of the screen height and reaches to 15 px above the bottom; with a
   * height of 320, bannerTop is 224 and bannerHeight is 320 - 224 - 15 + 1 = 82.
   */
  public static final int bannerTop;
  public static final int bannerHeight;
  public static final int iconY1;
  public static final int iconY2;
  public static final int iconX;
  public static final int iconY;
  /**
   * Bar anchors as percentages of the screen, first hero on the left and second at 55% of the
   * width.
   */
  public static final int hpBarX1;
  public static final int hpBarY1;
  public static final int mpBarX1;
  public static final int mpBarY1;
  public static final int hpBarX2;
  public static final int hpBarY2;
  public static final int mpBarX2;
  public static final int mpBarY2;
  public static final String labelSelect;
  public static final String labelLeft;
  public static final String labelRight;
  public static final String labelBack;
  public static final String labelNote;
  /**
   * Width of labelNote, used to centre the note over its target.
   */
  public static final int noteWidth;
  /**
   * The two heroes' spell lists; itemPanel is the battle's consumable list.
   */
  public static OptionList[] panels;
  public static OptionList itemPanel;
  /**
   * Frame of the enemy skill name box: full width, 22 px tall, just above the banner.
   */
  public static int fadeStart;
  public static int infoY;
  public static int infoWidth;
  public static int infoHeight;
  /**
   * Opcode 153 sizes these with every id set to -1, and opcode 155 fills the first free slot and
   * takes the level from enemy record field 3. initBattle creates one enemy per entry.
   */
  public static int[] enemyIds;
  public static int[] enemyLevels;
  /**
   * Victory exp scaling: 0 halves it, 2 gives 110% and 3 gives 130%; other values leave it
   * unchanged.
   */
  public static int difficulty;
  /**
   * When set, the next update outside the animation states ends the battle with reason 3 unless a
   * boss is present.
   */
  public static boolean battleEnded;
  /**
   * nextScreen holds a request from setScreen and pendingScreen the screen now running; tick moves
   * one into the other at the start of an update.
   */
  static int pendingScreen;
  static int nextScreen;

  /**
   * Runs once on first use; it needs GameCanvas.screenWidth and screenHeight already set, because
   * all the layout constants are derived from them.
   */
  static
  {
    GameCore.measureWidth(labelExit);
    labelRetreat = new String(GameCore.getText(36));
    labelNone = new String(GameCore.getText(528));
    labelLevel = new String(GameCore.getText(529));
    labelHp = new String(GameCore.getText(530));
    labelMp = new String(GameCore.getText(531));
    labelAttack = new String(GameCore.getText(532));
    labelBattleHeader = new String(GameCore.getText(533));
    new String(GameCore.getText(534));
    new String(GameCore.getText(535));
    labelExpPrefix = new String(GameCore.getText(526));
    labelGoldPrefix = new String(GameCore.getText(527));
    labelSlash = new String(GameCore.getText(536));
    GameCore.measureWidth(labelSlash);
    new String("\u00c1");
    labelGlyph = new String("\u00c0");
    int[] colorTable = { 255, 0, 0, 182, 0, 0, 64, 207, 237, 0, 143, 234, 255, 239, 0, 207, 175, 0, 0, 255, 0, 0, 191, 0,
        255, 255, 255, 168, 198, 207, 255, 0, 215, 180, 0, 152 };
    lastCursor = new int[2];
    defaultActions = new int[4];
    statusIcon1 = new int[10];
    statusIcon2 = new int[10];
    hpHistory = new int[8];
    historyCount = new int[2];
    historyDelta = new int[2];
    damageOffset = new int[8];
    turnRunning = false;
    battleMode = 0;
    int[] widthTable = { 110, 110, 180, 120, 120, 150, 80, 75, 90, 65, 50, 80, 70, 10, 20, 80, 75, 90, 65, 50, 80 };
    int[] heightTable = { 200, 215, 255, 235, 185, 120, 170, 200, 150, 155, 165, 195, 120, 110, 150, 170, 180, 150, 155, 165,
        195 };
    // Percentages use integer division, so the results are rounded down.
    panelWidth = GameCanvas.screenWidth * 8 / 10;
    panelHeight = GameCanvas.screenHeight * 7 / 10 - 45;
    panelX = GameCanvas.screenWidth - panelWidth >> 1;
    pendingOp = -1;
    pendingFlag = 0;
    flashColors = new int[] { 0, 68, 85, 0, 84, 105, 0, 105, 111, 0, 121, 125, 0, 105, 111, 0, 84, 105 };
    // Each palette is a flat list of RGB triples, so the colour count is its length divided by 3.
    flashCount = flashColors.length / 3;
    flashPalette = new int[] { 255, 255, 255, 30, 210, 255, 15, 170, 250, 30, 210, 255 };
    flashPaletteCount = flashPalette.length / 3;
    actionSlots = new int[4][8];
    // The "+ 0" keeps the banner starting exactly at 70% of the height.
    bannerTop = GameCanvas.screenHeight * 70 / 100 + 0;
    bannerHeight = GameCanvas.screenHeight - bannerTop - 15 + 1;
    iconY1 = GameCanvas.screenHeight * 77 / 100;
    iconY2 = GameCanvas.screenHeight * 77 / 100;
    iconX = GameCanvas.screenWidth >> 1;
    iconY = GameCanvas.screenHeight * 70 / 100;
    hpBarX1 = GameCanvas.screenWidth * 23 / 100;
    hpBarY1 = GameCanvas.screenHeight * 83 / 100;
    mpBarX1 = GameCanvas.screenWidth * 23 / 100;
    mpBarY1 = GameCanvas.screenHeight * 89 / 100;
    hpBarX2 = GameCanvas.screenWidth * 55 / 100;
    hpBarY2 = GameCanvas.screenHeight * 83 / 100;
    mpBarX2 = GameCanvas.screenWidth * 55 / 100;
    mpBarY2 = GameCanvas.screenHeight * 89 / 100;
    labelSelect = new String(GameCore.getText(35));
    labelLeft = new String(GameCore.getText(20));
    labelRight = new String(GameCore.getText(21));
    labelBack = new String(GameCore.getText(36));
    labelNote = new String(GameCore.getText(39));
    noteWidth = GameCore.measureWidth(labelNote);
    panels = new OptionList[2];
    fadeStart = 0;
    // The info box sits 22 px above the banner so that it ends where the banner starts.
    infoY = bannerTop - 22;
    infoWidth = GameCanvas.screenWidth;
    infoHeight = 22;
    pendingScreen = 0;
    nextScreen = 0;
  }

  /**
   * Executes opcode i with three operand bytes. opcode is byte0 low and byte1 high; opcode2 is
   * byte1 low and byte2 high, both as signed 16-bit values. For example, byte0 = 0x10 and byte1 =
   * 0x01 give opcode = 0x0110 = 272. Many even cases set int_only and fall into the next case,
   * which then works with registers instead of an immediate.
   */
  static void runInstruction(Animation event, int i, byte byte0, byte byte1, byte byte2)
  {
    // Set by the "register" case of each pair before it falls into its partner.
    boolean int_only = false;
    // -3 means not set. The comparison cases store in it the opcode whose relation they test, and
    // the jump case stores -2 to mean unconditional.
    int num = -3;
    short opcode = (short)((short)(byte0 & 0xff) << 0 | (short)(byte1 & 0xff) << 8);
    short opcode2 = (short)((short)(byte1 & 0xff) << 0 | (short)(byte2 & 0xff) << 8);

    switch (i)
    {
      // 0 stores register byte0 + register byte1 into register byte2; 1 adds the immediate opcode2
      // to register byte0. Example: case 1 with byte0 = 3, byte1 = 5, byte2 = 0 gives opcode2 = 5,
      // so register 3 grows by 5.
      case 0:
        int_only = true;
      case 1:
        if (int_only)
        {
          event.registers[byte2] = event.registers[byte0] + event.registers[byte1];
          return;
        }
        event.registers[byte0] += opcode2;
        return;
      // Subtraction in the same two forms as the addition above.
      case 2:
        int_only = true;
      case 3:
        if (int_only)
        {
          event.registers[byte2] = event.registers[byte0] - event.registers[byte1];
          return;
        }
        event.registers[byte0] -= opcode2;
        return;
      // Division in the same two forms; Java integer division truncates toward zero, and a zero
      // divisor throws ArithmeticException.
      case 4:
        int_only = true;
      case 5:
        if (int_only)
        {
          event.registers[byte2] = event.registers[byte0] / event.registers[byte1];
          return;
        }
        event.registers[byte0] /= opcode2;
        return;
      // Multiplication in the same two forms.
      case 6:
        int_only = true;
      case 7:
        if (int_only)
        {
          event.registers[byte2] = event.registers[byte0] * event.registers[byte1];
          return;
        }
        event.registers[byte0] *= opcode2;
        return;
      // 8 loads the immediate opcode2 into register byte0; 9 copies register byte1 into it.
      case 8:
        int_only = true;
      case 9:
        event.registers[byte0] = int_only ? (int)opcode2 : event.registers[byte1];
        return;
      // Writes the global counter at byte0, from the immediate for 10 or from register byte1 for
      // 11.
      case 10:
        int_only = true;
      case 11:
        GameCore.gameCounters[byte0] = int_only ? (int)opcode2 : event.registers[byte1];
        return;
      // 12 loads the immediate into register byte0; 13 copies global counter byte1 into it.
      case 12:
        int_only = true;
      case 13:
        event.registers[byte0] = int_only ? (int)opcode2 : GameCore.gameCounters[byte1];
        return;
      case 15:
        int_only = true;
      case 14:
        // 14 jumps always, 15 only when register 0 holds 1
        if (!int_only)
        {
          // Marks the unconditional jump so the test below takes it whatever register 0 holds.
          num = -2;
        }
        if (((int_only) && (event.registers[0] == 1)) || (num == -2))
        {
          event.index = opcode;
          event.index -= 2;
        }
        break;
      // Traced through the fall-throughs: 20 and 17 test greater, 19 and 16 test equal, and 21 and
      // 18 test less. For example, 17 with register byte0 = 7 and immediate 5 gives num = 20 and 7
      // > 5, so register 0 becomes 1. Any relation other than the one tested writes 0.
      case 20:
        int_only = true;
      case 17:
        num = 20;
      case 19:
        int_only = num == -3 ? true : int_only;
      case 16:
        if (num == -3)
        {
          num = 19;
        }
      case 21:
        int_only = num == -3 ? true : int_only;
      case 18:
      {
        // comparisons: 20/21/19 against a register, 17/18/16 against the immediate value
        if (num == -3)
        {
          num = 21;
        }
        int j = int_only ? event.registers[byte1] : (int)opcode2;
        if (event.registers[byte0] > j)
        {
          event.registers[0] = (num == 20 ? 1 : 0);
          return;
        }
        if (event.registers[event.data[event.offset + 1]] < j)
        {
          event.registers[0] = (num == 21 ? 1 : 0);
          return;
        }
        event.registers[0] = (num == 19 ? 1 : 0);
        return;
      }
      case 22:
        new StringBuffer().append("REG").append(byte0).append(": ").append(event.registers[byte0]).toString();
        break;
      // 23 ends the script, 24 and 25 switch blocking on and off, and 27 sets a delay from the
      // 16-bit opcode.
      case 23:
        event.finished = true;
        break;
      case 24:
        event.blocking = true;
        break;
      case 25:
        event.blocking = false;
        break;
      case 26:
        break;
      case 27:
        event.delay = opcode;
        break;
      // 28 to 31 copy screen metrics into register byte0, so scripts can lay out menus for any
      // display size.
      case 28:
        event.registers[byte0] = GameCanvas.screenWidth;
        break;
      case 29:
        event.registers[byte0] = GameCanvas.screenHeight;
        break;
      case 30:
        event.registers[byte0] = GameCanvas.halfWidth;
        break;
      case 31:
        event.registers[byte0] = GameCanvas.halfHeight;
        break;
      // Builds menu slot byte0 from registers 10 to 13 (rectangle) and 14 (columns), makes it the
      // active menu and stores its slot in register 15; register 25 equal to 1 turns on
      // wraparound.
      case 32:
      {
        int columns = event.registers[14];
        GameCanvas.menus[byte0] = new OptionList(event.registers[10], event.registers[11], event.registers[12], event.registers[13], columns);
        GameCanvas.activeMenu = byte0;
        event.registers[15] = byte0;
        if (event.registers[25] == 1)
        {
          GameCanvas.menus[byte0].wrapAround = true;
        }
        break;
      }
      // 33 hides a menu, 34 shows it, and 35 also drops its frame; all three skip an empty slot.
      case 33:
        if (GameCanvas.menus[byte0] != null)
        {
          GameCanvas.menus[byte0].hide();
        }
        break;
      case 34:
        if (GameCanvas.menus[byte0] != null)
        {
          GameCanvas.menus[byte0].show();
        }
        break;
      case 35:
        if (GameCanvas.menus[byte0] != null)
        {
          GameCanvas.menus[byte0].showFrame = false;
          GameCanvas.menus[byte0].hide();
        }
        break;
      // Moves focus to menu byte0, refused when that menu has no rows and is not in text mode. The
      // old menu loses its frame unless it is menu 0 while GameCore.menuMode is non-zero, which
      // keeps the main menu framed under a submenu.
      case 36:
        if ((GameCanvas.menus[byte0].lastIndex < 0) && (!GameCanvas.menus[byte0].textMode))
        {
          break;
        }
        if ((GameCanvas.activeMenu != 0) || (GameCore.menuMode == 0))
        {
          GameCanvas.menus[GameCanvas.activeMenu].showFrame = false;
        }
        GameCanvas.menus[byte0].showFrame = true;
        GameCanvas.activeMenu = byte0;
        break;
      // Writes a menu's left, right, top, bottom, width or height, chosen by byte1 0 to 5, into
      // register byte2; other selectors write nothing.
      case 43:
        switch (byte1)
        {
          case 0:
            event.registers[byte2] = GameCanvas.menus[byte0].posX;
            break;
          case 1:
            event.registers[byte2] = GameCanvas.menus[byte0].posX + GameCanvas.menus[byte0].width;
            break;
          case 2:
            event.registers[byte2] = GameCanvas.menus[byte0].posY;
            break;
          case 3:
            event.registers[byte2] = GameCanvas.menus[byte0].posY + GameCanvas.menus[byte0].height;
            break;
          case 4:
            event.registers[byte2] = GameCanvas.menus[byte0].width;
            break;
          case 5:
            event.registers[byte2] = GameCanvas.menus[byte0].height;
            break;
          default:
            break;
        }
        break;
      // Percentage of the screen width or height: opcode2 = 50 on a 240-wide screen gives 50 * 240
      // / 100 = 120.
      case 44:
        event.registers[byte0] = opcode2 * GameCanvas.screenWidth / 100;
        break;
      case 45:
        event.registers[byte0] = opcode2 * GameCanvas.screenHeight / 100;
        break;
      // 46 sets row byte1 to text id byte2 and reloads its label; 47 reads that id back into
      // register byte2.
      case 46:
        GameCanvas.menus[byte0].itemData[byte1][0] = byte2;
        GameCanvas.menus[byte0].labels[byte1] = new String(GameCore.getText(byte2));
        break;
      case 47:
        event.registers[byte2] = GameCanvas.menus[byte0].itemData[byte1][0];
        break;
      // Appends a row built from registers 20 to 26: text, action, count, value, flag, script.
      case 48:
        GameCanvas.menus[byte0].addItemWithOffsets(event.registers[20], event.registers[21], event.registers[22], event.registers[24], event.registers[23] == 1, event.registers[26], -1);
        break;
      // Fills menu byte0 from the inventory (byte1 0) or the shop (byte1 1). byte2 selects the
      // kind shown: 4 lists the active hero's spells instead of items, 6 and 7 accept any type, 6
      // also ignores which hero may use the item, and 3 treats every item as type 3.
      case 49:
      {
        int unusedCount = 0;
        GameCanvas.menus[byte0].reset();
        GameCanvas.menus[byte0].showFrame = false;
        // A register 14 value of zero or less still gives one column.
        if (event.registers[14] > 0)
          GameCanvas.menus[byte0].columns = event.registers[14];
        else
          GameCanvas.menus[byte0].columns = 1;

        byte byte3 = byte2;
        // A filter of -1 leaves the list reset and empty.
        if (byte2 == -1)
          return;
        int[] ids = new int[0];
        byte[] counts = new byte[0];

        if (byte1 == 0)
        {
          stateFlags &= ~4;
          stateFlags |= 8;
          if (byte3 != 4)
          {
            ids = GameCore.inventoryIds;
            counts = GameCore.inventoryCounts;
          }
          else
          {
            ids = GameCore.heroSpells;
            // Spells have no stack size, so each row shows a count of 1.
            counts = new byte[ids.length];
            for (int p = 0; p < counts.length; p++)
            {
              counts[p] = 1;
            }
          }
        }
        else if (byte1 == 1)
        {
          ids = GameCore.shopItemIds;
          counts = new byte[ids.length];
          for (int p = 0; p < counts.length; p++)
          {
            counts[p] = 1;
          }
          // Shop listing: bit 4 on and bit 8 off, which updateMenuScreen and drawMenuScreen read
          // to offer the hero switch.
          stateFlags |= 4;
          stateFlags &= ~8;
        }

        for (int idx = 0; idx < ids.length; idx++)
        {
          if (ids[idx] != -1)
          {
            int name;
            int desc;
            int category;
            int type;
            if (byte3 != 4)
            {
              GameCore.loadItem(ids[idx]);
              name = GameCore.dataRecord[0];
              desc = GameCore.dataRecord[5];
              category = GameCore.dataRecord[9];
              // Equipment slot from record field 6 (0 to 2 wearable, 3 consumable), except under
              // filter 3, which forces 3.
              if (byte3 != 3)
              {
                type = GameCore.dataRecord[6];
                // skip equipment the other hero is wearing
                if ((desc == 3) && (counts[idx] == 1))
                {
                  // Hero equipment is interleaved in statValues at 16, 18 and 20 plus the hero
                  // index. With activeHero 0, the other hero's weapon is statValues[17].
                  int slotStat = -1;
                  if (type == 0)
                    slotStat = 16;
                  else if (type == 1)
                    slotStat = 18;
                  else if (type == 2)
                    slotStat = 20;
                  int otherHero = (GameCore.activeHero + 1) % 2;
                  if ((slotStat != -1) && (GameCore.statValues[otherHero + slotStat] == ids[idx]))
                  {
                    continue;
                  }
                }
              }
              else
              {
                type = 3;
              }

              // Register 21 becomes the row's action: 12 when the item casts a spell of type 8 or
              // 9, 121 otherwise. Codes 7, 134 and 22 preset by the script are kept. Once
              // rewritten, the register holds a value outside those three, so it is recomputed for
              // each later item.
              if ((event.registers[21] != 7) && (event.registers[21] != 134) && (event.registers[21] != 22))
              {
                int effect = GameCore.dataRecord[3];
                int spellId = GameCore.dataRecord[4];
                int restores = 0;
                if (effect == 1)
                {
                  GameCore.loadSpell(spellId);
                  if ((GameCore.dataRecord[7] == 8) || (GameCore.dataRecord[7] == 9))
                  {
                    restores = 1;
                  }
                }
                if (restores != 0)
                  event.registers[21] = 12;
                else
                  event.registers[21] = 121;
              }
            }
            else
            {
              // Spell rows take their name from record field 1 and their icon category from field
              // 9. The owning hero follows from the interleaved heroSpells layout: odd indexes
              // belong to the second hero (2) and even ones to the first (1).
              GameCore.loadSpell(ids[idx]);
              category = GameCore.dataRecord[9];
              name = GameCore.dataRecord[1];
              type = 4;
              desc = (idx & 1) == 1 ? 2 : 1;
              int spellType;
              // Spell types 8 and 9 get action 13, type 31 gets 229, and every other type uses the
              // script's default in register 26.
              switch (spellType = GameCore.dataRecord[7])
              {
                case 8:
                case 9:
                  event.registers[21] = 13;
                  break;
                case 31:
                  event.registers[21] = 229;
                  break;
                default:
                  event.registers[21] = event.registers[26];
                  break;
              }
            }

            // The row is kept when its type matches the filter (6 and 7 accept any) and when its
            // owner (1 first hero, 2 second, 3 both) fits the active hero; filter 6 skips the
            // owner test.
            if (((type == byte3) || (byte3 == 6) || (byte3 == 7))
                && ((byte3 == 6) || (desc - 1 == GameCore.activeHero) || (desc == 3)))
            {
              GameCanvas.menus[byte0].addItemWithOffsets(name, event.registers[21], counts[idx], ids[idx], event.registers[23] == 1, event.registers[26], -1);
              // The icon is applied to the row just appended, so it must follow addItemWithOffsets
              // directly.
              GameCanvas.menus[byte0].setItemIcon(category);
            }
          }
        }
        break;
      }
      // Rebuilds menu byte0 from the 16 quest slots. A quest that can be completed shows fixed
      // text 566 and a detail text chosen by quest type (0 or 2; other types add no row); an open
      // quest shows its own name and record field 1. Each row keeps the quest id as its value.
      case 50:
      {
        OptionList menu;
        (menu = GameCanvas.menus[byte0]).reset();
        menu.showFrame = false;
        menu.itemFlag = 1;
        for (int p = 0; p < 16; p++)
        {
          if (GameCore.questSlotIds[p] != -1)
          {
            // currentItemIndex is set before loadQuest and canCompleteQuest, so it ends the loop
            // at the last listed quest.
            GameCore.currentItemIndex = GameCore.questSlotIds[p];
            GameCore.loadQuest(GameCore.questSlotIds[p]);
            int name = GameCore.dataRecord[0];
            int category = GameCore.dataRecord[1];
            int type = GameCore.dataRecord[5];

            if (GameCore.canCompleteQuest(p, false))
            {
              if (type == 0)
              {
                menu.addItemWithOffsets(566, -1, 1, 567, true, 43, GameCore.questSlotIds[p]);
                GameCanvas.menus[byte0].setItemIcon(-1);
              }
              else if (type == 2)
              {
                menu.addItemWithOffsets(566, -1, 1, 568, true, 43, GameCore.questSlotIds[p]);
                GameCanvas.menus[byte0].setItemIcon(-1);
              }
            }
            else
            {
              menu.addItemWithOffsets(name, -1, 1, category, true, 43, GameCore.questSlotIds[p]);
              GameCanvas.menus[byte0].setItemIcon(-1);
            }
          }
        }
        break;
      }
      // 51 places and shows the HUD and 52 the message box, both from registers 10 to 13; byte0 =
      // 1 also sets messageSelfFlag.
      case 51:
        GameCore.setHudBounds(event.registers[10], event.registers[11], event.registers[12], event.registers[13]);
        GameCore.hudVisible = true;
        break;
      case 52:
        GameCore.setMessageBounds(event.registers[10], event.registers[11], event.registers[12], event.registers[13]);
        GameCore.messageVisible = true;
        if (byte0 == 1)
          GameCore.messageSelfFlag = true;
        break;
      // Previews an item or spell. byte0 selects the target: 0 plain text, 1 menu screen (it also
      // sets stateFlags bit 1), 2 status screen, 4 battle. A non-negative opcode2 is a text id. -2
      // and -4 preview the active row's value, -3 a spell, and any other negative value an item
      // from menus[2] or the battle item list.
      case 53:
      {
        boolean enemy = byte0 == 4;
        if (opcode2 >= 0)
        {
          short itemId = opcode2;
          if (byte0 == 1)
          {
            GameCore.showTextById(itemId, true);
            stateFlags |= 1;
          }
          else if (byte0 == 2)
          {
            previewStatusEquip(itemId, true);
          }
          else if (byte0 == 0)
          {
            GameCore.showTextById(itemId, true);
          }
          break;
        }
        // Outside battle there is nothing to preview while menus[2] is empty.
        if ((!enemy) && (GameCanvas.menus[2].lastIndex < 0))
          break;
        if (opcode2 == -2)
        {
          // Row field 6 becomes currentItemIndex before the preview so that the preview reads the
          // right entry.
          int[] entry = GameCanvas.menus[GameCanvas.activeMenu].itemData[GameCanvas.menus[GameCanvas.activeMenu].selectedIndex];
          GameCore.currentItemIndex = entry[6];
          previewStatusEquip(entry[3], false);
          break;
        }
        if (opcode2 == -4)
        {
          previewStatusEquip(GameCanvas.menus[GameCanvas.activeMenu].itemData[GameCanvas.menus[GameCanvas.activeMenu].selectedIndex][3], false);
          break;
        }
        int order = -1;
        int itemid;
        if (opcode2 == -3)
        {
          if (enemy)
          {
            int side = activeIndex;
            if (panels[side].lastIndex < 0)
              break;
            itemid = panels[side].itemData[panels[side].selectedIndex][3];
          }
          else
          {
            itemid = GameCanvas.menus[2].itemData[GameCanvas.menus[2].selectedIndex][3];
          }
          GameCore.loadSpell(itemid);
          int type = GameCore.dataRecord[7];
          int power = GameCore.dataRecord[8];
          int cost = GameCore.dataRecord[3];
          int targetCount = GameCore.dataRecord[5];
          if (byte0 == 2)
            previewStatusSpell(type, power, cost, targetCount);
          else if (enemy)
            GameCore.showQuestText(type, power, cost * combatants[activeIndex].manaCost / 100, targetCount);
          break;
        }
        if (!enemy)
        {
          itemid = GameCanvas.menus[2].itemData[GameCanvas.menus[2].selectedIndex][3];
          order = GameCanvas.menus[2].itemData[GameCanvas.menus[2].selectedIndex][1];
        }
        else
        {
          if (itemPanel.lastIndex < 0)
            break;
          itemid = itemPanel.itemData[itemPanel.selectedIndex][3];
        }

        GameCore.loadItem(itemid);
        int nameText = GameCore.dataRecord[0];
        int descText = GameCore.dataRecord[1];
        int price = GameCore.dataRecord[2];
        // Action 134 marks a selling list, where the price shown is half; 75 becomes 37.
        if (order == 134)
          price >>= 1;
        int effect = GameCore.dataRecord[3];
        int effectValue = GameCore.dataRecord[4];
        int slot = GameCore.dataRecord[6];
        int attackBonus = GameCore.dataRecord[7];
        int defenseBonus = GameCore.dataRecord[8];
        boolean equipment = false;
        // Record slots 0 to 2 are wearable gear and 3 a consumable, so only 0 to 2 count as
        // equipment.
        if ((slot == 0) || (slot == 1) || (slot == 2))
        {
          equipment = true;
        }

        if (byte0 == 1)
          previewMenuItem(itemid, nameText, descText, price, attackBonus, defenseBonus, equipment, slot, effect, effectValue);
        else if (byte0 == 2)
          previewStatusItem(itemid, nameText, descText, price, attackBonus, defenseBonus, equipment, slot, effect, effectValue);
        else if (enemy)
          GameCore.showDialog(itemid, descText, price, attackBonus, defenseBonus, equipment, slot, effect, effectValue);
        break;
      }
      case 54:
        GameCanvas.menus[2].bumpSelectedCount();
        break;
      // Buys the selected shop item when the gold is at least the price (an exact amount is
      // enough): the cursor is saved, script 6 starts, the item is added and paid for, and clip 0
      // plays. Otherwise the row's count is bumped and script 113 starts.
      case 55:
      {
        int item;
        GameCore.loadItem(item = GameCanvas.menus[GameCanvas.activeMenu].lastValue);
        int price = GameCore.dataRecord[2];
        // buy the item if there is enough money
        if (GameCore.goldAmount[0] >= price)
        {
          OptionList.saveCursor();
          GameCore.addEntity(6);
          GameCore.addInventoryItem(item);
          GameCore.goldAmount[0] -= price;
          GameCanvas.audio.playClip(0, false);
          break;
        }
        GameCanvas.menus[GameCanvas.activeMenu].bumpSelectedCount();
        GameCore.addEntity(113);
        break;
      }
      case 56:
      {
        // sell the item for half its price
        OptionList.saveCursor();
        GameCore.addEntity(133);
        int item;
        GameCore.loadItem(item = GameCanvas.menus[GameCanvas.activeMenu].lastValue);
        int power;
        // price >> 1 rounds down: 75 sells for 37.
        int bonus = (power = GameCore.dataRecord[2]) >> 1;
        // A true result removes the row; once the list is empty, focus goes back to the main menu.
        if (GameCore.removeInventoryItem(item, 1))
        {
          GameCanvas.menus[GameCanvas.activeMenu].removeItem(GameCanvas.menus[GameCanvas.activeMenu].selectedIndex);
          if (GameCanvas.menus[GameCanvas.activeMenu].lastIndex < 0)
          {
            backToMainMenu();
          }
          // worn gear comes off also when the sale empties the list
          {
            if (GameCore.dataRecord[6] != 3)
            {
              // Checks both heroes' weapon, armour and third slot (statValues 16, 18 and 20 plus
              // the hero index) and unequips any slot holding the sold id.
              for (int ti = 0; ti < 2; ti++)
              {
                for (int didx = 16; didx <= 20; didx += 2)
                {
                  if (item == GameCore.statValues[ti + didx])
                  {
                    GameCore.unequipSlot(ti, didx);
                  }
                }
              }
            }
            GameCore.addEntity(40);
          }
        }
        // The gold is paid whether or not the row was removed.
        GameCore.addGold(bonus);
        GameCanvas.audio.playClip(1, false);
        break;
      }
      // Moves a menu to the x (57) or y (58) held in register byte1, passing -1 for the other
      // axis; byte2 is passed through.
      case 57:
        GameCanvas.menus[byte0].moveTo(event.registers[byte1], -1, byte2);
        break;
      case 58:
        GameCanvas.menus[byte0].moveTo(-1, event.registers[byte1], byte2);
        break;
      case 59:
        GameCanvas.menus[byte0].attachTarget(event);
        break;
      // Equips the selected item on the active hero, stores the result in GameCore.messageIsSelf
      // and refreshes the cached stats drawn on the status screen.
      case 60:
      {
        int listIndex = GameCanvas.menus[GameCanvas.activeMenu].lastValue;
        GameCore.messageIsSelf = GameCore.equipItem(GameCore.activeHero, listIndex, true);
        loadHeroStats(GameCore.activeHero);
        break;
      }
      // Uses the selected item on the hero chosen in menus[4]. Effect 1 items cast their spell
      // outside battle. The row's count drops by one; when the stack is gone, the row is removed
      // and script 56 starts, and an empty list returns to the main menu.
      case 61:
      {
        int target = GameCanvas.menus[4].selectedIndex;
        int listIndex;
        GameCore.loadItem(listIndex = GameCanvas.menus[2].lastValue);
        int effect = GameCore.dataRecord[3];
        int spellId = GameCore.dataRecord[4];
        if (effect == 1)
        {
          GameCore.castFieldSpell(spellId, target, false);
        }
        GameCanvas.menus[2].itemData[GameCanvas.menus[2].selectedIndex][2]--;
        if (GameCore.removeInventoryItem(listIndex, 1))
        {
          GameCanvas.menus[2].removeItem(GameCanvas.menus[2].selectedIndex);
          GameCore.addEntity(56);
          if (GameCanvas.menus[2].lastIndex < 0)
          {
            returnToMainMenu();
          }
        }
        loadHeroStats(target);
        break;
      }
      // Casts the selected spell outside battle on the hero chosen in menus[4], or on hero 0 when
      // that menu does not exist.
      case 62:
      {
        int target = 0;
        if (GameCanvas.menus[4] != null)
        {
          target = GameCanvas.menus[4].selectedIndex;
        }
        int listIndex;
        GameCore.castFieldSpell(listIndex = GameCanvas.menus[2].lastValue, target, true);
        break;
      }
      // Hides menus[2] and opens the info frame in its place: byte0 0 opens the hero pages and 1
      // the save summary.
      case 63:
        GameCanvas.menus[2].hide();
        infoPanel = new OptionList(GameCanvas.menus[2].posX, GameCanvas.menus[2].posY, GameCanvas.menus[2].width, GameCanvas.menus[2].height, 1);
        if (byte0 == 0)
          menuOpen = true;
        else if (byte0 == 1)
          itemMenuOpen = true;
        if (byte0 == 1)
          menuOpen = false; // the save summary is drawn only while the hero pages are closed
        break;
      // Copies the action code of the active menu's selected row into register byte0.
      case 64:
        if (GameCanvas.menus[GameCanvas.activeMenu] != null)
        {
          event.registers[byte0] = GameCanvas.menus[GameCanvas.activeMenu].itemData[GameCanvas.menus[GameCanvas.activeMenu].selectedIndex][1];
        }
        break;
      // Only byte0 = 2 acts: byte1 -1 steps menuMode, -2 runs the current mode's script, and any
      // other value becomes menuMode.
      case 65:
        if (byte0 == 2)
        {
          if (byte1 == -1)
          {
            nextMenuMode();
            break;
          }
          if (byte1 == -2)
          {
            openModeScript();
            break;
          }
          menuMode = byte1;
        }
        break;
      // Modes 3 and 5 show a caption from the text id in register 0; other modes take byte1 as the
      // action code. Mode 2 also draws the list while empty.
      case 66:
        if ((byte2 != 3) && (byte2 != 5))
        {
          GameCanvas.menus[byte0].actionCode = byte1;
        }
        else
        {
          GameCanvas.menus[byte0].captionText = new String(GameCore.getText(event.registers[0]));
        }
        GameCanvas.menus[byte0].mode = byte2;
        if (byte2 == 2)
        {
          GameCanvas.menus[byte0].showEmpty = true;
        }
        break;
      // Opens a prompt of opcode2 on menu byte0; 68 passes true and 67 false. Zero or negative
      // values do nothing.
      case 67:
      case 68:
        if (opcode2 > 0)
        {
          if (i == 68)
            GameCanvas.menus[byte0].openPrompt(opcode2, true);
          else
            GameCanvas.menus[byte0].openPrompt(opcode2, false);
        }
        break;
      case 69:
      {
        // destination menu
        GameCanvas.menus[5] = new OptionList(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 5);
        GameCanvas.menus[5].wrapAround = true;
        int unused = 0;
        if ((GameCore.gameCounters[9] == 0) && (GameWorld.mapArea != 1))
          GameCanvas.menus[5].addItem(537, 109, 1, 0, true);
        GameCanvas.activeMenu = 5;
        for (int target = 0; target < 4; target++)
        {
          if ((GameCore.gameCounters[6 + target] != 0) && (GameWorld.mapArea - 2 != target))
          {
            GameCanvas.menus[5].addItem(537 + target + 1, 109, 1, target + 1, true);
          }
        }
        int action = byte0 == 0 ? 109 : 110;
        GameCanvas.menus[5].addItem(542, action, 1, 5, true);
        // The world switches to state 3 and the soft keys are rebound while the list is open.
        GameWorld.worldState = 3;
        InputCanvas.setCommand(36, 0);
        InputCanvas.setSoftKeyScript(109, 0);
        break;
      }
      // Warps to the destination stored in the selected row's field 3 and closes the list.
      case 70:
      {
        int temp;
        GameWorld.selectWarp(temp = GameCanvas.menus[5].itemData[GameCanvas.menus[5].selectedIndex][3]);
        GameCanvas.menus[5].hide();
        break;
      }
      case 71:
        if (GameCanvas.menus[GameCanvas.activeMenu] != null)
        {
          GameCanvas.menus[GameCanvas.activeMenu].activate();
        }
        break;
      case 72:
        // The sound flag is true only for byte1 = 1.
        GameCanvas.menus[byte0].hasSound = (byte1 == 1);
        break;
      case 73:
        GameMidlet.requestExit();
        break;
      // Starts a fresh game and enters the world on the next update.
      case 74:
        GameCore.newGame();
        setScreen(2);
        break;
      // Loads the save, then checks it against the present content: a quest id at or above entry
      // limit 12, or a pending or return map at or above limit 6, rejects it through script 60 and
      // clears the pending map. Otherwise the main menu closes and the world opens.
      case 75:
      {
        GameCore.loadGame(false);
        boolean spells = false;
        int spell = GameCore.getBinEntryLimit(12);
        for (int k1 = 0; k1 < 16; k1++)
        {
          int item;
          if (((item = GameCore.questSlotIds[k1]) != -1) && (item >= spell))
          {
            spells = true;
            break;
          }
        }
        int item = GameCore.getBinEntryLimit(6);
        if (((GameCore.pendingMapId != -1) && (GameCore.pendingMapId >= item)) || ((GameWorld.returnMapId != -1) && (GameWorld.returnMapId >= item)) || (spells))
        {
          GameCore.addEntity(60);
          GameCore.pendingMapId = -1;
          break;
        }
        GameCanvas.menus[0].showFrame = false;
        GameCanvas.menus[0].hide();
        setScreen(2);
        break;
      }
      case 76:
        // addEntity returns the new script's index, kept in register 31 so the script can refer to
        // it later.
        event.registers[31] = GameCore.addEntity(opcode);
        break;
      // Screen selector: 0 intro (4), 1 menu (3), 2 status (5), 3 world (2); other values are
      // ignored.
      case 77:
        switch (byte0)
        {
          case 0:
            setScreen(4);
            break;
          case 1:
            setScreen(3);
            break;
          case 2:
            setScreen(5);
            break;
          case 3:
            setScreen(2);
            break;
          default:
            break;
        }
        break;
      case 78:
        setScreen(4);
        break;
      case 79:
        // Side swap is on for byte0 = 0; the keys are committed twice after the change.
        GameCanvas.swapSides = byte0 == 0;
        InputCanvas.commitKeys();
        InputCanvas.commitKeys();
        break;
      case 80:
        // Probes the save, writing 1 into register 31 if data exists, and clears the pending map
        // so that the probe changes no destination.
        GameCore.loadGame(true);
        event.registers[31] = (GameCore.hasSaveData ? 1 : 0);
        GameCore.pendingMapId = -1;
        break;
      case 81:
        GameCore.saveGame();
        // The status screen reads its summary again on the next update.
        needReload = true;
        break;
      case 82:
        GameCanvas.audio.playClip(byte0, byte1 == 1);
        break;
      // Turning sound off stops the playing clip first; the new setting is saved at once.
      case 83:
        if (SoundPlayer.soundEnabled)
        {
          GameCanvas.audio.stopClip();
        }
        SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
        GameCore.saveSoundSetting();
        break;
      case 84:
        event.registers[byte0] = (SoundPlayer.soundEnabled ? 1 : 0);
        break;
      case 85:
        // Always reports 1.
        event.registers[byte0] = 1;
        break;
      // The server list is fetched once and kept in GameCore.serverPacks; it holds pairs with the
      // name at each even index. A null result shows caption 556, an empty list caption 557;
      // otherwise each pack whose name does not match an installed pack becomes a row whose value
      // is its pair index.
      case 86:
      {
        byte menuIndex = byte0;
        if (GameCore.serverPacks == null)
        {
          GameCore.serverPacks = GameCore.fetchServerPacks();
        }
        String[] names;
        if ((names = GameCore.serverPacks) != null)
        {
          if (names.length == 0)
          {
            GameCanvas.menus[menuIndex].mode = 3;
            GameCanvas.menus[menuIndex].captionText = new String(GameCore.getText(557));
          }
          else
          {
            for (int id = 0; id < names.length / 2; id++)
            {
              boolean exists = false;
              for (int er = 0; er < GameCore.packKeys.length; er++)
              {
                if (GameCore.readPackName(er, 0).compareTo(names[id * 2 + 0]) == 0)
                {
                  exists = true;
                  break;
                }
              }
              if (!exists)
              {
                GameCanvas.menus[menuIndex].addTextItem(names[id * 2 + 0], 124, id, id, true);
              }
            }
          }
        }
        else
        {
          GameCanvas.menus[menuIndex].mode = 3;
          GameCanvas.menus[menuIndex].captionText = new String(GameCore.getText(556));
        }
        GameCanvas.resumeClip = true;
        break;
      }
      // Downloads the pack whose pair index is in register byte0 and stores the pack data; nothing
      // happens before the list has been fetched.
      case 87:
        if (GameCore.serverPacks != null)
        {
          String name;
          GameCore.fetchDataFor(name = GameCore.serverPacks[event.registers[byte0] * 2 + 0]);
          GameCore.savePack();
        }
        break;
      // Lists the installed packs with their slot index as value; opcode 89 removes the pack at
      // the index in register byte0.
      case 88:
      {
        byte menuIndex = byte0;
        for (int name = 0; name < GameCore.packKeys.length; name++)
        {
          GameCanvas.menus[menuIndex].addTextItem(GameCore.readPackName(name, 0), 19, 1, name, true);
        }
        break;
      }
      case 89:
        GameCore.removePack(event.registers[byte0]);
        GameCore.savePack();
        break;
      case 90:
        // Only byte0 = 0 hides the message box.
        if (byte0 == 0)
          GameCore.messageVisible = false;
        break;
      case 91:
        InputCanvas.setCommand(opcode2, byte0);
        break;
      case 92:
        InputCanvas.setSoftKeyScript(event.registers[byte1], byte0);
        break;
      case 93:
        event.registers[31] = GameCore.addEntity(event.registers[byte0]);
        break;
      case 94:
        InputCanvas.clearCommands();
        break;
      case 95:
        InputCanvas.clearSoftKeyScripts();
        break;
      // Spawn helpers: each stores the new combatant handle in register 31. 98 and 99 also
      // position it with mode 1.
      case 96:
        event.registers[31] = GameCore.addCombatant(opcode, byte2, 0);
        break;
      case 97:
        event.registers[31] = GameCore.addCombatant(opcode, byte2, 1);
        break;
      case 98:
        event.registers[31] = GameCore.addCombatant(0, byte0, 3);
        GameCore.initCombatantPos(event.registers[31], byte1, 1);
        break;
      case 99:
        event.registers[31] = GameCore.addCombatant(0, byte0, 2);
        GameCore.initCombatantPos(event.registers[31], byte1, 1);
        break;
      case 100:
        event.registers[31] = GameCore.addCombatant(0, byte0, 4);
        break;
      case 101:
        GameCore.removeCombatant(event.registers[byte0]);
        break;
      case 102:
        GameCore.initCombatantPos(event.registers[byte0], byte1, 0);
        break;
      case 103:
        GameCore.initCombatantPos(event.registers[byte0], byte1, 1);
        break;
      // Stored unsigned (0 to 255) so that colour bytes above 127 do not turn negative.
      case 104:
        scriptArg0 = byte0 & 0xff;
        scriptArg1 = byte1 & 0xff;
        scriptArg2 = byte2 & 0xff;
        break;
      case 105:
        GameCore.setBeamColors(event.registers[byte0], byte1, scriptArg0, scriptArg1, scriptArg2);
        break;
      case 106:
        GameCore.setBeamOffset(event.registers[byte0], byte1, byte2);
        break;
      case 107:
        GameCore.setTrailMode(event.registers[byte0], byte1);
        break;
      case 108:
        GameCore.setTrailVelocity(event.registers[byte0], byte1, byte2);
        break;
      case 109:
        GameCore.setCombatantTarget(event.registers[byte0], byte1, byte2, 0);
        break;
      case 110:
        GameCore.setCombatantTarget(event.registers[byte0], byte1, byte2, 1);
        break;
      case 111:
        GameCore.attachEntity(event.registers[byte0], event);
        break;
      case 112:
        GameCore.setAnimationMode(event.registers[byte0], byte1);
        break;
      case 113:
        GameCore.stopAnimation(event.registers[byte0]);
        break;
      case 114:
        GameCore.setAnimationFrame(event.registers[byte0], byte1);
        break;
      case 115:
        GameCore.attachEntityAsTarget(event.registers[byte0], event);
        break;
      case 116:
        GameCore.setCombatantOffset(event.registers[byte0], byte1, byte2);
        break;
      case 117:
        GameCore.moveCombatantSlot(event.registers[byte0], byte1);
        break;
      case 118:
        GameCore.setSpawnMode(byte0);
        break;
      case 119:
        GameCore.setCombatantImage(event.registers[byte0], byte1);
        break;
      case 120:
      {
        // Tells updateBattle the action script has reached its hit, so that damage is settled on
        // the next update.
        int unused = 0;
        pendingOp = 1;
        break;
      }
      case 121:
        pendingFlag = 1;
        break;
      // The script waits only when the referenced entity still exists.
      case 122:
        event.subScript = GameCore.entities[event.registers[byte0]];
        if (event.subScript != null)
        {
          event.waiting = true;
        }
        break;
      // Register byte0 receives the handle of the actor (byte1 0) or of the first target (byte1
      // 1).
      case 123:
        switch (byte1)
        {
          case 0:
            event.registers[byte0] = combatantIds[activeIndex];
            break;
          case 1:
            event.registers[byte0] = combatantIds[targetQueue[0]];
            break;
          default:
            break;
        }
        break;
      case 124:
        break;
      case 125:
        GameCore.addTrailSuck(event.registers[byte0], byte1);
        break;
      case 126:
        // computePosition leaves its result in GameCore.targetY, which becomes the default speed.
        GameCore.computePosition(-1, byte0);
        GameCore.defaultSpeed = GameCore.targetY;
        break;
      case 127:
        GameCore.defaultAngle = byte0;
        GameCore.defaultScale = byte1;
        break;
      case 128:
        GameCore.defaultLife = byte0;
        GameCore.defaultSlot = byte1;
        GameCore.defaultDelay = byte2;
        break;
      case 129:
        GameCore.defaultCount = byte0;
        break;
      case 130:
        GameCore.defaultSpread = byte0;
        GameCore.defaultHeight = byte1;
        break;
      case 131:
        GameCore.defaultDrift = byte0;
        GameCore.defaultDrift2 = byte1;
        break;
      case 132:
        // Masked to 0 to 255 so these two bytes read as unsigned.
        GameCore.defaultMin = byte0 & 0xff;
        GameCore.defaultMax = byte1 & 0xff;
        break;
      case 133:
        GameCore.trailFlagA = byte0 == 1;
        break;
      case 134:
        GameCore.trailFlagB = byte0 == 1;
        break;
      case 135:
        GameCore.trailFlagC = byte0 == 1;
        break;
      case 136:
        GameCore.trailFlagD = byte0 == 1;
        break;
      case 137:
        GameCore.trailFlagE = byte0 == 1;
        break;
      case 138:
        // Packs three unsigned bytes as 0xRRGGBB; bytes 0x20, 0x40 and 0x60 give 0x204060.
        GameCore.defaultColor = (byte0 & 0xff) << 16 | (byte1 & 0xff) << 8 | (byte2 & 0xff) << 0;
        break;
      case 139:
        GameCore.cursorPosX = opcode;
        break;
      case 140:
        GameCore.cursorPosY = opcode;
        break;
      case 141:
        event.x += byte0;
        event.y += byte1;
        break;
      case 142:
        // Tile to pixel: tiles are 16 px, so tile 3 becomes pixel 48.
        event.x = byte0 * 16;
        event.y = byte1 * 16;
        break;
      case 143:
        GameWorld.removeSprite(byte2, event.registers[opcode]);
        break;
      case 144:
        event.registers[31] = GameWorld.addSprite(event.x, event.y, 0, 0, opcode, byte2);
        GameWorld.scrollCamera(0, 0, true);
        break;
      case 145:
        GameWorld.addTrigger(event, byte0, byte1, byte2, true);
        break;
      case 146:
        GameWorld.showDialog(opcode, GameWorld.scriptPortrait, event);
        break;
      case 147:
        GameWorld.scriptPortrait = opcode;
        break;
      case 148:
        GameWorld.setState(0);
        break;
      case 149:
        GameWorld.mapReady = byte0 == 1;
        break;
      case 150:
        // Marks the script's own tile solid (1) or clear (0): x 40 and y 35 on a map 20 tiles wide
        // give index 2 * 20 + 2 = 42.
        GameWorld.collisionMap[event.y / 16 * GameWorld.mapTileWidth + event.x / 16] = (byte)(byte0 == 1 ? 1 : 0);
        break;
      case 151:
        GameCore.playerTileX = byte0;
        GameCore.playerTileY = byte1;
        break;
      case 152:
      {
        // A later map change reads the pending map id; byte2 supplies the target x.
        short item = opcode;
        byte count = byte2;
        GameCore.pendingMapId = item;
        GameCore.mapTargetX = count;
        break;
      }
      case 153:
        // Ids start at -1 so that opcode 155 can find the first free slot; once every slot is
        // used, further ids are dropped.
        enemyIds = new int[byte0];
        enemyLevels = new int[byte0];
        for (int l = 0; l < byte0; l++)
        {
          enemyIds[l] = -1;
        }
        break;
      case 154:
        battleMode = byte0;
        break;
      case 155:
        for (int found = 0; found < enemyIds.length; found++)
        {
          if (enemyIds[found] == -1)
          {
            enemyIds[found] = opcode;
            GameCore.loadEnemy(opcode);
            enemyLevels[found] = GameCore.dataRecord[3];
            return;
          }
        }
        break;
      // Switches the world to state 1 with its transition counter reset to 0.
      case 156:
        GameWorld.setState(1);
        GameWorld.transitionTicks = 0;
        break;
      case 157:
        // The script waits until the world releases the held entity.
        GameWorld.heldEntity = event;
        event.waiting = true;
        break;
      case 158:
        event.registers[31] = GameWorld.currentMapId;
        break;
      case 159:
        event.registers[31] = GameWorld.mapArea;
        break;
      case 160:
        GameWorld.movePlayerTo(byte0 * 16, byte1 * 16);
        break;
      case 161:
        GameWorld.playerDirection = byte0;
        break;
      case 162:
        GameWorld.cameraFollows = byte0 != 0;
        if (GameWorld.cameraFollows)
        {
          GameWorld.centerCamera(GameWorld.playerX, GameWorld.playerY);
        }
        break;
      case 163:
        GameWorld.centerCamera(byte0 * 16, byte1 * 16);
        break;
      case 164:
        // 164 empties the shop; 165 appends at the first -1 slot and drops the id when the shop is
        // full.
        for (int id = 0; id < GameCore.shopItemIds.length; id++)
        {
          GameCore.shopItemIds[id] = -1;
        }
        break;
      case 165:
        for (int id = 0; id < GameCore.shopItemIds.length; id++)
        {
          if (GameCore.shopItemIds[id] == -1)
          {
            GameCore.shopItemIds[id] = opcode;
            return;
          }
        }
        break;
      case 166:
        // Leaves the world for the menu screen: world state is saved, the map released and the
        // transition state set to 4.
        GameWorld.saveWorldState(-1);
        GameWorld.releaseMap();
        GameCore.mapTransitionState = 4;
        setScreen(3);
        break;
      case 167:
        setScreen(2);
        break;
      case 168:
        // The entry direction is the opposite side: (byte0 + 2) & 3 maps 0 to 2, 1 to 3, 2 to 0
        // and 3 to 1.
        GameWorld.beginExit(GameWorld.exitTarget[byte0], byte0 + 2 & 3);
        break;
      case 169:
        // Adds byte2 copies of item opcode, one call per copy.
        for (int id = 0; id < byte2; id++)
        {
          GameCore.addInventoryItem(opcode);
        }
        break;
      case 170:
        GameCore.addHeroSpell(byte0, opcode2);
        break;
      case 171:
        event.registers[31] = GameCore.statValues[byte0 + 0];
        break;
      // 172 and 174 complete the quest whose id is the immediate or register value; 173 reports 1
      // if such a quest is held, and 175 reports 1 only if it can also be completed now.
      case 172:
        for (int id = 0; id < 16; id++)
        {
          if (GameCore.questSlotIds[id] == opcode)
          {
            GameCore.completeQuest(id, true);
            return;
          }
        }
        break;
      case 173:
        event.registers[31] = 0;
        for (int id = 0; id < 16; id++)
        {
          if (GameCore.questSlotIds[id] == opcode)
          {
            event.registers[31] = 1;
            return;
          }
        }
        break;
      case 174:
        for (int id = 0; id < 16; id++)
        {
          if (GameCore.questSlotIds[id] == event.registers[opcode])
          {
            GameCore.completeQuest(id, true);
            return;
          }
        }
        break;
      case 175:
        event.registers[31] = 0;
        for (int id = 0; id < 16; id++)
        {
          if (GameCore.questSlotIds[id] == event.registers[opcode])
          {
            if (GameCore.canCompleteQuest(id, false))
            {
              event.registers[31] = 1;
            }
            break;
          }
        }
        break;
      case 176:
      {
        int id;
        // A -1 slot means the kill quest could not be added; otherwise register 31 gets the new
        // quest's id.
        if ((id = GameCore.addKillQuest(opcode, GameWorld.mapArea)) == -1)
        {
          event.registers[31] = -1;
          return;
        }
        event.registers[31] = GameCore.questSlotIds[id];
        break;
      }
      case 177:
        GameCore.currentItemIndex = event.registers[opcode];
        break;
      case 178:
        GameCore.addQuest(opcode, -1);
        break;
      case 179:
        event.registers[31] = (GameCore.hasExpansion(byte0) ? 1 : 0);
        break;
      case 180:
      {
        // Highest level of the two heroes (statValues 0 and 1); the search starts at 0.
        int id = 0;
        for (int k = 0; k < 2; k++)
        {
          if (GameCore.statValues[k + 0] > id)
          {
            id = GameCore.statValues[k + 0];
          }
        }
        event.registers[31] = id;
        break;
      }
      case 181:
        // The pool is later drawn from by opcode 183 using nextRandom() modulo its length.
        pendingIds = new int[byte0];
        for (int l = 0; l < opcode; l++)
        {
          pendingIds[l] = -1;
        }
        break;
      case 182:
        for (int found = 0; found < pendingIds.length; found++)
        {
          if (pendingIds[found] == -1)
          {
            pendingIds[found] = opcode;
            return;
          }
        }
        break;
      case 183:
        GameWorld.lastPickupItem = pendingIds[GameCanvas.nextRandom() % pendingIds.length];
        GameCore.addInventoryItem(GameWorld.lastPickupItem);
        GameWorld.showDialog(277, -1, event);
        break;
      case 184:
        // 184 reports 1 on an enemy turn, 185 reports 1 when the second hero acts, and 186 reports
        // itemSelected.
        event.registers[byte1] = (playerTurn ? 0 : 1);
        break;
      case 185:
        event.registers[byte1] = (activeIndex == 1 ? 1 : 0);
        break;
      case 186:
        event.registers[byte1] = (itemSelected ? 1 : 0);
        break;
      case 187:
        break;
      case 188:
        break;
      case 189:
        break;
      case 190:
        break;
      case 191:
        break;
      case 192:
        GameWorld.worldState = 7;
        break;
      case 193:
        break;
      case 194:
        break;
      case 195:
        break;
      default:
        break;
    }
  }

  /**
   * Starts the menu screen behind a four-step loading bar: script 8 builds the menus, and images
   * 1386 to 1427 are loaded up front. Eight entity updates run before the bar closes, so the
   * scripts have set up their lists before the first drawn frame.
   */
  private static void initMenuScreen()
  {
    GameCanvas.audio.currentClip = -1;
    GameWorld.startLoading(1);
    GameWorld.loadingTotal = 4;
    GameWorld.advanceLoading();
    GameCore.addEntity(8);
    GameWorld.advanceLoading();
    for (int id = 1386; id <= 1427; id++)
    {
      GameCore.loadImage(id);
    }
    GameWorld.advanceLoading();
    GameCore.menuMode = 1;
    GameCore.hudVisible = false;
    GameCore.messageVisible = false;
    stateFlags = 0;
    // Bit 1 on means the message box is stepped each update.
    stateFlags |= 1;
    if (SoundPlayer.soundEnabled)
    {
      GameCanvas.audio.stopClip();
      GameWorld.currentTrack = -1;
    }
    for (int k = 0; k < 8; k++)
    {
      GameCore.updateEntities();
    }
    GameWorld.advanceLoading();
  }

  /**
   * Steps the message and HUD, then handles keys unless stateFlags bit 2 is set. Key 262144 leaves
   * to the world from the main menu or else returns to it; key 131072 activates the focused menu,
   * or switches heroes in the shop.
   */
  private static void updateMenuScreen()
  {
    if ((stateFlags & 1) != 0)
    {
      GameCore.updateMessage();
    }
    GameCore.updateHud();
    if ((stateFlags & 2) == 0)
    {
      if (InputCanvas.isPressed(262144) != 0)
      {
        GameCanvas.audio.playClip(3, false);
        if (GameCanvas.activeMenu == 0)
        {
          GameCanvas.menus[0].hide();
          GameCanvas.menus[2].hide();
          setScreen(2);
          return;
        }
        backToMainMenu();
      }
      if (InputCanvas.isPressed(131072) != 0)
      {
        // in the shop the key switches heroes
        if (((stateFlags & 4) != 0) && (GameCanvas.activeMenu != 2) && (GameCanvas.activeMenu != 4))
        {
          GameCore.activeHero = (GameCore.activeHero + 1) % 2;
          GameCore.addEntity(8);
          return;
        }
        GameCanvas.menus[GameCanvas.activeMenu].activate();
      }
    }
  }

  /**
   * menus[4] is a sub-list over menus[2]: closing it returns focus to menus[2]. Any other submenu
   * hands focus and its frame to menus[0], and leaving menus[2] also clears its preview text.
   */
  public static void backToMainMenu()
  {
    if (GameCanvas.activeMenu == 4)
    {
      GameCanvas.menus[4].hide();
      GameCanvas.activeMenu = 2;
      return;
    }
    GameCore.messageActive = false;
    if (GameCanvas.activeMenu == 2)
    {
      GameCore.showTextById(-1, false);
    }
    GameCanvas.menus[GameCanvas.activeMenu].showFrame = false;
    GameCanvas.menus[0].showFrame = true;
    GameCanvas.activeMenu = 0;
  }

  /**
   * While the loading bar is up, only the bar is drawn. Otherwise the HUD, message and bottom
   * labels are drawn before the menus so that menus stay on top.
   */
  private static void drawMenuScreen(Graphics g)
  {
    if (GameWorld.loadingMode != 0)
    {
      GameWorld.paintLoading(g);
      return;
    }
    GameCanvas.fillScreen(g, 0, 0, 0);
    GameCore.drawHud(g);
    GameCore.drawMessage(g);
    GameCore.drawString(g, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 13 + 1, labelMenu);
    // In the shop, the bottom-left label names the hero the switch key gives; otherwise it shows
    // the generic next label.
    if (((stateFlags & 4) != 0) && (GameCanvas.activeMenu != 2) && (GameCanvas.activeMenu != 4))
    {
      if (GameCore.activeHero == 0)
        GameCore.drawString(g, 5, GameCanvas.screenHeight - 13 + 1, labelOverlayA);
      else
        GameCore.drawString(g, 5, GameCanvas.screenHeight - 13 + 1, labelOverlayB);
    }
    else
    {
      GameCore.drawString(g, 5, GameCanvas.screenHeight - 13 + 1, labelNext);
    }
    GameCanvas.paintMenus(g);
    GameCore.drawCombat(g, 0, 0);
  }

  private static void previewMenuItem(int itemId, int nameText, int descText, int price, int attackBonus, int defenseBonus, boolean equipment, int slot, int effect, int effectValue)
  {
    GameCore.showDialog(itemId, descText, price, attackBonus, defenseBonus, equipment, slot, effect, effectValue);
    stateFlags |= 1;
  }

  /**
   * Resets the intro phases and plays clip 5 on loop, unless clip 5 is already the current clip,
   * so the music does not restart.
   */
  private static void initIntro()
  {
    GameCore.initBattle();
    if (GameCanvas.audio.currentClip != 5)
    {
      GameCanvas.audio.stopClip();
      GameCanvas.audio.playClip(5, true);
    }
    GameCore.menuMode = 0;
    splashImage1 = GameCore.loadImage(1521);
    introState = 0;
    showSplash1 = true;
    showSplash2 = false;
    showTitle = false;
    fadeOut = false;
    startGame = false;
    phaseTimer = 0;
    touchX = -1;
    touchY = -1;
    fadeWidth = 0;
    GameCore.hudVisible = false;
    GameCore.messageVisible = false;
    titleImage = GameCore.loadImage(1520);
  }

  /**
   * Steps the intro one frame. Phases 0 and 2 hold a splash for 30 frames; 1 and 3 wipe it to
   * black over seven frames; 3 also loads map 79 as a backdrop; 4 wipes the black away; 5 waits 20
   * frames; 6 and 7 reveal the title; 8 runs script 57.
   */
  private static void updateIntro()
  {
    switch (introState)
    {
      case 0:
        phaseTimer++;
        if (phaseTimer >= 30)
        {
          introState = 1;
          phaseTimer = 0;
          fadeOut = true;
        }
        break;
      case 1:
        phaseTimer++;
        // Bar width grows by a sixth of the screen per frame: with a width of 240, frame 3 gives
        // 120, and frame 7 passes the full width and ends the phase.
        fadeWidth = GameCanvas.screenWidth * phaseTimer / 6;
        if (phaseTimer > 6)
        {
          introState = 2;
          splashImage1 = null;
          phaseTimer = 0;
          fadeWidth = 0;
          // The first splash is dropped before the second is loaded so that both are never held at
          // once; a failed load leaves splashImage2 null.
          System.gc();
          try
          {
            splashImage2 = Image.createImage("/globalfun_logo.png");
          }
          catch (Exception exception4)
          {
          }
          showSplash2 = true;
          showSplash1 = false;
          fadeOut = false;
        }
        break;
      case 2:
        phaseTimer++;
        if (phaseTimer >= 30)
        {
          introState = 3;
          phaseTimer = 0;
          fadeOut = true;
        }
        break;
      case 3:
        phaseTimer++;
        fadeWidth = GameCanvas.screenWidth * phaseTimer / 6;
        if (phaseTimer > 6)
        {
          introState = 4;
          splashImage2 = null;
          System.gc();
          showSplash2 = false;
          phaseTimer = 0;
          startGame = true;
          GameWorld.startLoading(1);
          GameWorld.loadMap(79, 0, null, null, null, null, true, false, 1, 2);
          GameWorld.advanceLoading();
        }
        break;
      case 4:
        phaseTimer++;
        // Counts down from a full bar; on the last frame the width goes negative just before
        // fadeOut turns off.
        fadeWidth = GameCanvas.screenWidth * (6 - phaseTimer) / 6;
        if (phaseTimer > 6)
        {
          introState = 5;
          fadeOut = false;
          phaseTimer = 0;
        }
        break;
      case 5:
        phaseTimer++;
        if (phaseTimer >= 20)
        {
          introState = 6;
          phaseTimer = 0;
          showTitle = true;
          clipX = GameCanvas.halfWidth;
          clipY = 21;
          clipW = 0;
          clipH = 2;
        }
        break;
      case 6:
      {
        phaseTimer++;
        // Opens the title line horizontally around the centre; it reaches the full width on frame
        // 8.
        int w = GameCanvas.screenWidth * phaseTimer / 8;
        clipX = GameCanvas.halfWidth - w / 2;
        clipW = w;
        if (w >= GameCanvas.screenWidth)
        {
          phaseTimer = 0;
          fadeCounter = 0;
          introState = 7;
        }
        break;
      }
      case 7:
      {
        phaseTimer++;
        // Opens vertically around row 21. With a title 40 px high, frame 4 gives h = 20 and clipY
        // = 11; at full height the clip snaps to the top of the image.
        int h = titleImage.getHeight() * phaseTimer / 8;
        clipY = 21 - h / 2;
        clipH = h;
        if (h >= titleImage.getHeight())
        {
          clipH = titleImage.getHeight();
          clipY = 0;
          fadeCounter++;
          if (fadeCounter > 30)
          {
            introState = 8;
            GameCore.addEntity(57);
          }
        }
        break;
      }
      default:
        break;
    }

    // the map in the background pans towards random points
    if (startGame)
    {
      // Once the map is loaded, the camera pans toward a random point one step per axis per frame.
      // Within 3 px (squared distance 9 or less) a new point is drawn, so the map must be larger
      // than the screen on both axes, since a zero divisor in % throws.
      int dx = touchX - GameWorld.cameraX;
      int dy = touchY - GameWorld.cameraY;
      if ((touchX != -1) && (dx * dx + dy * dy > 9))
      {
        int diry = 0;
        int dirx = 0;
        if (GameWorld.cameraX + 1 < touchX)
          dirx = 1;
        else if (GameWorld.cameraX - 1 > touchX)
          dirx = -1;
        if (GameWorld.cameraY + 1 < touchY)
          diry = 1;
        else if (GameWorld.cameraY - 1 > touchY)
          diry = -1;
        GameWorld.scrollCamera(dirx, diry, false);
      }
      else
      {
        // On the first pick the camera jumps to the point; later picks are scrolled to.
        boolean touch = touchX == -1;
        touchX = GameCanvas.nextRandom() % (GameWorld.mapPixelWidth - GameCanvas.screenWidth);
        touchY = GameCanvas.nextRandom() % (GameWorld.mapPixelHeight - GameCanvas.screenHeight);
        if (touch)
          GameWorld.centerCamera(touchX, touchY);
      }
      GameCore.updateMessage();
    }
  }

  /**
   * Draws the splashes, then the backdrop map. While the map is still loading, nothing later is
   * drawn that frame; otherwise the clipped title, the fade bar, the message and the menus follow
   * in that order.
   */
  private static void drawIntro(Graphics g)
  {
    if (showSplash1)
    {
      GameCanvas.fillScreen(g, 0, 0, 0);
      g.drawImage(splashImage1, GameCanvas.halfWidth - (splashImage1.getWidth() >> 1), GameCanvas.halfHeight - (splashImage1.getHeight() >> 1), 0);
    }
    if (showSplash2)
    {
      GameCanvas.fillScreen(g, 0, 0, 0);
      g.drawImage(splashImage2, GameCanvas.halfWidth - (splashImage2.getWidth() >> 1), GameCanvas.halfHeight - (splashImage2.getHeight() >> 1), 0);
    }
    if (startGame)
    {
      GameWorld.paintWorld(g);
      if (GameWorld.loadingMode != 0)
      {
        return;
      }
    }
    if (showTitle)
    {
      g.setClip(clipX, clipY, clipW, clipH);
      g.drawImage(titleImage, GameCanvas.halfWidth - (titleImage.getWidth() >> 1), 0, 0);
    }
    // The clip is reset before the fade and menus so they are not cut to the title rectangle.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (fadeOut)
    {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, fadeWidth, GameCanvas.screenHeight);
    }
    GameCore.drawMessage(g);
    GameCanvas.paintMenus(g);
  }

  /**
   * Starts script 34.
   */
  public static void startTitleScript()
  {
    GameCore.addEntity(34);
  }

  /**
   * Opens the status screen behind a five-step loading bar: scene script 224 is kept in sceneData,
   * the header names the active hero's weapon or labelNone, the save summary is read and icons are
   * loaded. Eight entity updates then let the scene build its menus.
   */
  private static void initStatusScreen()
  {
    GameCanvas.audio.currentClip = -1;
    GameWorld.startLoading(1);
    GameWorld.loadingTotal = 5;
    GameWorld.advanceLoading();
    int sceneId = GameCore.addEntity(224);
    sceneData = GameCore.entities[sceneId];
    GameWorld.advanceLoading();
    GameCore.menuMode = 2;
    GameCore.hudVisible = false;
    GameCore.messageVisible = false;
    battleActive = true;
    menuOpen = false;
    itemMenuOpen = false;
    enemyInfoShown = false;
    pendingAction = false;
    needReload = false;
    menuMode = 0;
    skipInput = false;
    turnLocked = false;
    listOffset = 16;
    weaponId = GameCore.statValues[GameCore.activeHero + listOffset];
    // Must be allocated before loadSaveSummary fills it.
    statsValues = new int[34];
    if (weaponId == -1)
    {
      headerText = new StringBuffer().append(labelBattleHeader).append(labelNone).toString();
    }
    else
    {
      GameCore.loadItem(weaponId);
      headerText = new String(GameCore.getText(GameCore.dataRecord[0]));
      headerText = new StringBuffer().append(labelBattleHeader).append(headerText).toString();
    }
    if (SoundPlayer.soundEnabled)
    {
      GameCanvas.audio.stopClip();
      GameWorld.currentTrack = -1;
    }
    GameWorld.advanceLoading();
    loadSaveSummary();
    GameWorld.advanceLoading();
    for (int id = 1386; id <= 1427; id++)
      GameCore.loadImage(id);
    GameCore.loadImage(52);
    GameCore.loadImage(50);
    GameWorld.advanceLoading();
    for (int k = 0; k < 8; k++)
    {
      GameCore.updateEntities();
    }
    // Both heroes' stats are cached, the active hero last, because dialogLines holds only the last
    // hero's equipment names.
    if (GameCore.activeHero == 0)
    {
      loadHeroStats(1);
      loadHeroStats(0);
      return;
    }
    loadHeroStats(0);
    loadHeroStats(1);
  }

  /**
   * Reads the save summary record into the status fields. Layout: flag byte, save time as a long
   * in milliseconds, minutes played, area, 34 stats, map id, one skipped int, player x and y. A
   * missing record or a flag other than 1 clears hasStats. An IOException stops reading at the
   * failing field and keeps the values read so far.
   */
  private static void loadSaveSummary()
  {
    byte[] buf = new byte[3362];
    if (!GameCore.loadRecord("BBB_EC", buf))
    {
      hasStats = false;
      return;
    }
    try
    {
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buf));
      hasStats = (1 == dataInput.readByte());
      if (!hasStats)
      {
        return;
      }
      Date inDate = new Date();
      Calendar cal = Calendar.getInstance();
      inDate.setTime(dataInput.readLong());
      cal.setTime(inDate);
      // Calendar fields 2, 5 and 1 are MONTH (counted from 0, hence + 1), DAY_OF_MONTH and YEAR.
      dateMonth = Integer.toString(cal.get(2) + 1);
      dateDay = Integer.toString(cal.get(5));
      dateYear = Integer.toString(cal.get(1));

      int totalMinutes = dataInput.readInt();
      // Minutes played become hh:mm with a leading zero: 125 minutes show as 02:05, and 6000
      // minutes (100 hours) clamp to 99.
      int hours = totalMinutes / 60;
      int minutes = totalMinutes % 60;
      if (hours < 10)
        timeHour = new StringBuffer().append("0").append(Integer.toString(hours)).toString();
      else if (hours > 99)
        timeHour = "99";
      else
        timeHour = Integer.toString(hours);
      if (minutes < 10)
        timeMinute = new StringBuffer().append("0").append(Integer.toString(minutes)).toString();
      else
        timeMinute = Integer.toString(minutes);

      saveArea = dataInput.readInt();
      for (int k = 0; k < 34; k++)
      {
        statsValues[k] = dataInput.readInt();
      }
      saveMapId = dataInput.readInt();
      dataInput.readInt();
      savePlayerX = dataInput.readInt();
      savePlayerY = dataInput.readInt();
      dataInput.close();
      // The world map of the saved area is loaded so that drawSaveSummary can draw it.
      GameWorld.loadWorldMap(saveArea);
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Steps message and HUD, decides whether the hero-swap key applies, finishes a swap started on
   * the previous frame, re-reads the summary after a save, then handles keys unless skipInput is
   * set.
   */
  private static void updateStatusScreen()
  {
    if (battleActive)
    {
      GameCore.updateMessage();
    }
    GameCore.updateHud();
    // The swap applies on a single-hero page (main row other than 0), in mode 2, or on row 2 in
    // mode 1; messageSelfFlag is set to the opposite of turnLocked while the message is visible.
    if (((menuOpen) && (GameCanvas.menus[0].selectedIndex != 0)) || (menuMode == 2) || ((menuMode == 1) && (GameCanvas.menus[0].selectedIndex == 2)))
    {
      turnLocked = true;
      if (GameCore.messageVisible)
        GameCore.messageSelfFlag = false;
    }
    else
    {
      turnLocked = false;
      if (GameCore.messageVisible)
        GameCore.messageSelfFlag = true;
    }
    // A swap started the row's script on the previous frame; now an empty menus[2] returns to the
    // main menu, and a filled one gets its frame back and starts the script of its first row.
    if (pendingAction)
    {
      if (GameCanvas.activeMenu == 2)
      {
        if (GameCanvas.menus[2].lastIndex < 0)
        {
          returnToMainMenu();
        }
        else
        {
          GameCanvas.menus[2].showFrame = true;
          GameCore.addEntity(GameCanvas.menus[2].itemData[0][5]);
        }
      }
      pendingAction = false;
    }
    if (needReload)
    {
      loadSaveSummary();
      needReload = false;
    }
    if (!skipInput)
      handleStatusInput();
  }

  /**
   * Handles one key per frame; the first key found pressed in the order below wins.
   */
  private static void handleStatusInput()
  {
    if (InputCanvas.isPressed(262144) != 0)
    {
      // Inside menus[4], mode 5 steps back to menus[2]; other modes go straight to the main menu.
      if (GameCanvas.activeMenu == 4)
      {
        if (GameCanvas.menus[4].mode == 5)
        {
          GameCanvas.menus[4].hide();
          GameCanvas.activeMenu = 2;
          return;
        }
        returnToMainMenu();
        return;
      }
      GameCanvas.audio.playClip(3, false);
      GameCore.messageActive = false;
      // Back on the main menu in mode 0 leaves to the world, closing the world map and releasing
      // the scene script.
      if ((menuMode == 0) && (GameCanvas.activeMenu == 0))
      {
        GameCanvas.menus[0].hide();
        GameCanvas.menus[2].hide();
        GameWorld.closeWorldMap();
        GameCore.removeEntityRef(sceneData);
        setScreen(2);
        return;
      }
      if (GameCanvas.activeMenu != 0)
      {
        returnToMainMenu();
        return;
      }
      // On the main menu in modes 1 and 2, back runs the mode's script, but only once the menu has
      // stopped moving.
      if (!GameCanvas.menus[0].isMoving())
      {
        openModeScript();
        return;
      }
    }
    else if (InputCanvas.isPressed(131072) != 0)
    {
      if (GameCanvas.activeMenu == 4)
      {
        GameCanvas.menus[GameCanvas.activeMenu].activate();
        return;
      }
      // Switches to the other hero, reloads that hero's stats, and, in mode 2 or on rows 1 and 2
      // of mode 1, reruns the row's script and marks pendingAction.
      if (turnLocked)
      {
        GameCanvas.audio.playClip(4, false);
        GameCore.activeHero = (GameCore.activeHero + 1) % 2;
        loadHeroStats(GameCore.activeHero);
        int ti = GameCanvas.menus[0].selectedIndex;
        if ((menuMode == 2) || ((menuMode == 1) && ((ti == 1) || (ti == 2))))
        {
          GameCore.addEntity(GameCanvas.menus[0].itemData[ti][5]);
          pendingAction = true;
          return;
        }
      }
    }
    else if (InputCanvas.isPressed(2052) != 0)
    {
      // These list keys close the hero pages or save summary and show menus[2] again; they are
      // ignored while menus[4] has focus.
      if (((menuOpen) || (itemMenuOpen)) && (GameCanvas.activeMenu != 4))
      {
        GameCanvas.menus[2].show();
        menuOpen = false;
        itemMenuOpen = false;
        return;
      }
    }
    else if (InputCanvas.isPressed(8200) != 0)
    {
      if (((menuOpen) || (itemMenuOpen)) && (GameCanvas.activeMenu != 4))
      {
        GameCanvas.menus[2].show();
        menuOpen = false;
        itemMenuOpen = false;
        return;
      }
    }
    else if (((InputCanvas.isPressed(16) != 0) || (InputCanvas.isPressed(32770) != 0)) && (menuOpen) && (menuMode == 1) && (GameCanvas.menus[0].selectedIndex == 0))
    {
      menuOpen = false;
      GameCanvas.menus[2].show();
    }
  }

  /**
   * Steps 0 to 1 to 2; from 2 it stays at 2.
   */
  private static void nextMenuMode()
  {
    menuMode++;
    if (menuMode >= 3)
      menuMode = 2;
  }

  /**
   * Mode 1 starts script 223 and mode 2 script 221; mode 0 starts nothing.
   */
  private static void openModeScript()
  {
    if (menuMode == 1)
    {
      GameCore.addEntity(223);
      return;
    }
    if (menuMode == 2)
      GameCore.addEntity(221);
  }

  /**
   * Like backToMainMenu, but menus[4] returns straight to menus[0] and the preview text is always
   * cleared.
   */
  public static void returnToMainMenu()
  {
    if (GameCanvas.activeMenu == 4)
    {
      GameCanvas.menus[4].hide();
      GameCanvas.activeMenu = 0;
      return;
    }
    GameCanvas.menus[GameCanvas.activeMenu].showFrame = false;
    GameCanvas.menus[0].showFrame = true;
    GameCanvas.activeMenu = 0;
    GameCore.showTextById(-1, false);
  }

  /**
   * While the loading bar is up, only the bar is drawn. Otherwise the bottom row shows retreat in
   * menus[4] or the active hero's name while swapping is possible, then the open page and the
   * menus on top.
   */
  private static void drawStatusScreen(Graphics g)
  {
    if (GameWorld.loadingMode != 0)
    {
      GameWorld.paintLoading(g);
      return;
    }
    GameCanvas.fillScreen(g, 0, 0, 0);
    GameCore.drawHud(g);
    GameCore.drawMessage(g);
    if (GameCanvas.activeMenu == 4)
    {
      GameCore.drawString(g, 5, GameCanvas.screenHeight - GameCore.lineHeight - 1, labelRetreat);
    }
    else if (turnLocked)
    {
      if (GameCore.activeHero == 0)
        GameCore.drawString(g, 5, GameCanvas.screenHeight - GameCore.lineHeight - 1, labelOverlayA);
      else
        GameCore.drawString(g, 5, GameCanvas.screenHeight - GameCore.lineHeight - 1, labelOverlayB);
    }
    int textW = GameCore.measureWidth(labelExit);
    if ((GameCanvas.activeMenu == 4) && (GameCanvas.menus[4].mode == 5))
    {
      GameCore.drawString(g, GameCanvas.screenWidth - textW - 5, GameCanvas.screenHeight - GameCore.lineHeight - 1, labelExit);
    }
    else
    {
      GameCore.drawString(g, GameCanvas.screenWidth - textW - 5, GameCanvas.screenHeight - GameCore.lineHeight - 1, labelExit);
    }
    if (menuOpen)
    {
      if (infoPanel != null)
      {
        infoPanel.paint(g);
      }
      // Main row 0 shows both heroes in halves of the panel; other rows show the active hero alone
      // with the equipment list.
      if (GameCanvas.menus[0].selectedIndex == 0)
      {
        enemyInfoShown = false;
        drawHeroStats(g, 0);
        drawHeroStats(g, 1);
      }
      else
      {
        enemyInfoShown = true;
        drawHeroStats(g, GameCore.activeHero);
      }
    }
    else if (itemMenuOpen)
    {
      if (infoPanel != null)
      {
        infoPanel.paint(g);
      }
      drawSaveSummary(g);
    }
    GameCanvas.paintMenus(g);
  }

  /**
   * Draws one hero's page inside menus[2]'s rectangle: portrait, two stat lines, level, HP and MP
   * as current/max, six resistances, a progress bar and, in single-hero view, the three equipped
   * items. The x positions chain on the widths drawString returns.
   */
  private static void drawHeroStats(Graphics g, int page)
  {
    int x = GameCanvas.menus[2].posX;
    int y = GameCanvas.menus[2].posY;
    int w = GameCanvas.menus[2].width;
    Image ic = GameCore.loadImage(52);
    if (page == 1)
    {
      ic = GameCore.loadImage(50);
      // both heroes share the panel, the second one uses its lower half
      if (!enemyInfoShown)
      {
        x = GameCanvas.menus[2].posX;
        y = GameCanvas.menus[2].posY + (GameCanvas.menus[2].height >> 1) - 3;
        w = GameCanvas.menus[2].width;
      }
    }
    int left = x + 5;
    // The first line shows atkStats after labelGoldPrefix and the second defStats after
    // labelExpPrefix.
    String goldtext = new StringBuffer().append(labelGoldPrefix).append(Integer.toString(atkStats[page])).toString();
    String exptext = new StringBuffer().append(labelExpPrefix).append(Integer.toString(defStats[page])).toString();
    g.drawImage(ic, left, y + 5, 20);
    int textOffset = y + ic.getHeight() + 5;
    GameCore.drawString(g, left, textOffset, goldtext);
    GameCore.drawString(g, left, textOffset + 10, exptext);

    int column = x + ic.getWidth() + 10;
    int row = y + 5;
    int tw1 = GameCore.measureWidth(goldtext);
    int tw2;
    if ((tw2 = GameCore.measureWidth(exptext)) > tw1)
    {
      tw1 = tw2;
    }
    // The stat column moves right when the longer of the two stat lines would run into it.
    if (x + 5 + tw1 > column)
    {
      column = x + 5 + tw1 + 4;
    }
    int hpw = GameCore.drawString(g, column, row + 10, labelHp);
    GameCore.drawString(g, column, row, labelLevel);
    GameCore.drawString(g, column + hpw + 3, row, new StringBuffer().append(": ").append(Integer.toString(GameCore.statValues[page + 0])).toString());

    int hpRow = row + 10;
    int slashw = GameCore.measureWidth("/");
    int defw = GameCore.drawString(g, column + hpw + 3, hpRow, new StringBuffer().append(": ").append(Integer.toString(hpCurrent[page])).toString());
    GameCore.drawString(g, column + hpw + 3 + defw, hpRow, "/");
    GameCore.drawString(g, column + hpw + 3 + defw + slashw, hpRow, Integer.toString(hpMaxValue[page]));

    int mpRow = hpRow + 10;
    GameCore.drawString(g, column, mpRow, labelMp);
    int manaw = GameCore.drawString(g, column + hpw + 3, mpRow, new StringBuffer().append(": ").append(Integer.toString(mpCurrent[page])).toString());
    GameCore.drawString(g, column + hpw + 3 + manaw, mpRow, "/");
    GameCore.drawString(g, column + hpw + 3 + manaw + slashw, mpRow, Integer.toString(mpMaxValue[page]));

    column += 5;
    int resistRow = mpRow + 10;
    int resw = GameCore.measureWidth("0") * 3;
    int ox = column;
    column += 10;
    g.drawImage(GameCore.loadImage(1380), column, resistRow, 20);
    column += 10;
    // Resistances are shown as 200 minus the stored value: 150 shows 50. The top row holds
    // elements 0, 2 and 4 and the second row elements 1, 3 and 5, each cell three digit widths
    // apart.
    GameCore.drawString(g, column, resistRow, Integer.toString(200 - resistValues[page + 0]));
    int cell = column + resw;
    g.drawImage(GameCore.loadImage(1382), cell, resistRow, 20);
    cell += 10;
    GameCore.drawString(g, cell, resistRow, Integer.toString(200 - resistValues[page + 4]));
    int cell2 = cell + resw;
    g.drawImage(GameCore.loadImage(1384), cell2, resistRow, 20);
    cell2 += 10;
    GameCore.drawString(g, cell2, resistRow, Integer.toString(200 - resistValues[page + 8]));

    int second = ox;
    int secondRow = resistRow + 10;
    second += 10;
    g.drawImage(GameCore.loadImage(1381), second, secondRow, 20);
    second += 10;
    GameCore.drawString(g, second, secondRow, Integer.toString(200 - resistValues[page + 2]));
    int second2 = second + resw;
    g.drawImage(GameCore.loadImage(1383), second2, secondRow, 20);
    second2 += 10;
    GameCore.drawString(g, second2, secondRow, Integer.toString(200 - resistValues[page + 6]));
    int second3 = second2 + resw;
    g.drawImage(GameCore.loadImage(1385), second3, secondRow, 20);
    second3 += 10;
    GameCore.drawString(g, second3, secondRow, Integer.toString(200 - resistValues[page + 10]));

    int barX = ox;
    // Bar fill is the share of the current level's span: xp 150 between the thresholds 100 and
    // 200, on an 80 px bar, gives (150 - 100) * 80 / (200 - 100) = 40 px.
    int atk = GameCore.statValues[page + 2] - GameCore.getPrevExpNeeded(page);
    int atkMax = GameCore.getExpNeeded(page) - GameCore.getPrevExpNeeded(page);
    int barY = secondRow + 8;
    int labelW = GameCore.drawString(g, barX, barY, labelAttack) + 3;
    int barWidth = x + w - 10 - barX - labelW;
    int attkw = atk * barWidth / atkMax;
    g.setColor(100, 150, 250);
    g.drawRect(barX + labelW, barY + 5, barWidth, 3);
    g.setColor(250, 150, 100);
    g.drawRect(barX + labelW + 1, barY + 7, attkw - 1, 0);

    int listY = barY + 10;
    int listX = x + 5;
    if (enemyInfoShown)
    {
      Image normal;
      // Rows are at least 10 px high even when the icon is shorter.
      int hHeight = (normal = GameCore.loadImage(1376)).getHeight();
      if (10 > hHeight)
      {
        hHeight = 10;
      }
      int picw = normal.getWidth();
      g.drawImage(normal, listX, listY, 0);
      GameCore.drawString(g, listX + picw + 3, listY, dialogLines[0]);
      int listY2 = listY + hHeight;
      g.drawImage(GameCore.loadImage(1377), listX, listY2, 0);
      GameCore.drawString(g, listX + picw + 3, listY2, dialogLines[1]);
      int listY3 = listY2 + hHeight;
      g.drawImage(GameCore.loadImage(1379), listX, listY3, 0);
      GameCore.drawString(g, listX + picw + 3, listY3, dialogLines[2]);
    }
  }

  /**
   * Draws the save summary inside menus[2]: date, time played, two stats with icons and gold at
   * the bottom left, and the saved world map with the player's position to the right of x + 55.
   */
  private static void drawSaveSummary(Graphics g)
  {
    int x = GameCanvas.menus[2].posX;
    int y = GameCanvas.menus[2].posY;
    int w = GameCanvas.menus[2].width;
    int h = GameCanvas.menus[2].height;
    int left = x + 5;
    int row = y + ((h >> 1) - 23);
    if (!hasStats)
    {
      return;
    }
    int sizew;
    // Each drawString returns the drawn width, so day, "/month" and "/year" are placed one after
    // another.
    GameCore.drawString(g, (sizew = left + GameCore.drawString(g, left, row, dateDay))
        + GameCore.drawString(g, sizew, row, new StringBuffer().append("/").append(dateMonth).toString()), row,
        new StringBuffer().append("/").append(dateYear).toString());
    row += 10;
    int timeX = x + 5;
    int hourw = timeX + GameCore.drawString(g, timeX, row, timeHour);
    GameCore.drawString(g, hourw + GameCore.drawString(g, hourw, row, ":"), row, timeMinute);

    int iconLeft = x + 5;
    row += 13;
    g.drawImage(GameCore.loadImage(1587), iconLeft, row, 20);
    int textX = iconLeft + (GameCore.loadImage(1587).getWidth() + 3);
    GameCore.drawString(g, textX + GameCore.drawString(g, textX, row, labelSlash), row, Integer.toString(statsValues[0]));
    row += 13;
    int iconLeft2 = x + 5;
    g.drawImage(GameCore.loadImage(1588), iconLeft2, row, 20);
    int textX2 = iconLeft2 + (GameCore.loadImage(1588).getWidth() + 3);
    GameCore.drawString(g, textX2 + GameCore.drawString(g, textX2, row, labelSlash), row, Integer.toString(statsValues[1]));

    int moneyX = x + 5;
    int moneyY = y + h - 5 - 10;
    GameCore.drawString(g, moneyX + (GameCore.drawString(g, moneyX, moneyY, "\u00c3") + 3), moneyY, Integer.toString(GameCore.goldAmount[0]));

    int mapX = x + 55;
    int mapY = y + 5;
    GameWorld.paintWorldMap(g, saveArea, true, saveMapId, savePlayerX, savePlayerY, mapX, mapY, x + w - mapX - 5, y + h - mapY - 5);
  }

  /**
   * Fills a bar of barW by barH: the style sets the background colour, the given colour covers
   * curVal * barW / maxVal, and a 1 px white mark sits at the fill's end unless the bar is full.
   * Example: 30 of 120 on 40 px fills 10 px. maxVal must be non-zero.
   */
  public static void drawGauge(Graphics g, int barX, int barY, int barW, int barH, int curVal, int maxVal, int red, int green, int blue,
      int style)
  {
    int fillW = curVal * barW / maxVal;
    if (style == 2)
    {
      g.setColor(180, 0, 152);
    }
    else if (style == 0)
    {
      g.setColor(0, 142, 0);
    }
    else if (style == 1)
    {
      g.setColor(0, 0, 255);
    }
    else
    {
      g.setColor(255, 255, 255);
    }
    g.fillRect(barX, barY, barW, barH);
    g.setColor(red, green, blue);
    g.fillRect(barX, barY, fillW, barH);
    if (fillW != barW)
    {
      g.setColor(255, 255, 255);
      g.fillRect(barX + fillW, barY, 1, barH);
    }
  }

  /**
   * Caches hero page's stats from GameCore.statValues and applies equipment effects. The loop
   * visits the slots at 16, 18 and 20 plus the hero index and records each item's name in
   * dialogLines. Effects: 8 scales attack and 9 defence by power percent (attack 40 at 150 gives
   * 60); 11 clears the resistance of element power; 27 clears all six.
   */
  private static void loadHeroStats(int page)
  {
    for (int k = 0; k < 3; k++)
    {
      atkStats[page] = GameCore.statValues[page + 12];
      defStats[page] = GameCore.statValues[page + 14];
      hpCurrent[page] = GameCore.statValues[page + 4];
      hpMaxValue[page] = GameCore.statValues[page + 6];
      mpCurrent[page] = GameCore.statValues[page + 8];
      mpMaxValue[page] = GameCore.statValues[page + 10];
      for (int z = 0; z < 12; z += 2)
      {
        resistValues[page + z] = GameCore.statValues[page + (22 + z)];
      }
      int slot = 16 + k * 2;
      if (GameCore.statValues[page + slot] != -1)
      {
        GameCore.loadItem(GameCore.statValues[page + slot]);
        dialogLines[k] = new String(GameCore.getText(GameCore.dataRecord[0]));
        int effect = GameCore.dataRecord[3];
        int power = GameCore.dataRecord[4];
        switch (effect)
        {
          case 8:
            atkStats[page] = atkStats[page] * power / 100;
            break;
          case 9:
            defStats[page] = defStats[page] * power / 100;
            break;
          case 11:
            resistValues[page + power * 2] = 0;
            break;
          case 27:
            for (int z = 0; z < 12; z += 2)
            {
              resistValues[page + z] = 0;
            }
            break;
          default:
            break;
        }
      }
      else
      {
        dialogLines[k] = labelNone;
      }
    }
  }

  /**
   * The three preview helpers set battleActive so that the status screen keeps stepping the
   * message box that shows them.
   */
  private static void previewStatusItem(int itemId, int nameText, int descText, int price, int attackBonus, int defenseBonus, boolean equipment, int slot, int effect, int effectValue)
  {
    GameCore.showDialog(itemId, descText, price, attackBonus, defenseBonus, equipment, slot, effect, effectValue);
    battleActive = true;
  }

  private static void previewStatusSpell(int type, int power, int cost, int targetCount)
  {
    GameCore.showQuestText(type, power, cost, targetCount);
    battleActive = true;
  }

  private static void previewStatusEquip(int itemid, boolean enemy)
  {
    GameCore.showTextById(itemid, enemy);
    battleActive = true;
  }

  /**
   * Prepares a battle: counters and reward state are reset, battle music plays, and the battle map
   * is loaded. The area is saved around the load so the world area survives it. setupCombatants
   * then creates the fighters, and the digit sprites are built last.
   */
  private static void initBattle()
  {
    GameCanvas.audio.currentClip = -1;
    battleEnded = false;
    GameCanvas.audio.stopClip();
    GameCanvas.audio.playClip(8, true);
    GameCore.menuMode = 4;
    battleState = -1;
    cursorIndex = 0;
    skipDraw = false;
    turnCursor = 0;
    resultFlag = 0;
    stateTimer = 0;
    actionKind = 0;
    endReason = 0;
    targetMode = 1;
    expReward = 0;
    goldReward = 0;
    pendingTargetId = -1;
    dropItems = new int[16];
    combatantIds = new int[5];
    actionEntity = -1;
    bounceX = 0;
    lastCursor[0] = cursorIndex;
    lastCursor[1] = cursorIndex;
    defaultActions[0] = 2;
    defaultActions[1] = 0;
    defaultActions[2] = 2;
    defaultActions[3] = 1;
    fleeChance = 74;
    bobOffset = 0;
    bobStep = 1;
    frameCount = 0;
    goldMultiplier = 100;
    expMultiplier = 100;
    flashIndex = 0;
    paletteIndex = 0;
    deathFrame = -1;
    itemSelected = false;
    // -10000 is the "no drain" value that resolveAction checks.
    drainAmount = -10000;
    for (int k = 0; k < 4; k++)
    {
      for (int j = 0; j < 2; j++)
      {
        hpHistory[k * 2 + j] = 0;
        damageOffset[k + 2 + j] = 0;
        historyDelta[j] = 7;
        historyCount[j] = 0;
      }
    }
    for (int k = 0; k < 5; k++)
    {
      statusIcon1[k + 0] = -1;
      statusIcon1[k + 5] = -1;
      statusIcon2[k + 0] = -1;
      statusIcon2[k + 5] = -1;
    }
    for (int k = 0; k < 16; k++)
    {
      dropItems[k] = -1;
    }
    bounceOffsets = new int[4];
    for (int k = 0; k < 4; k++)
    {
      bounceOffsets[k] = 0;
    }
    defaultOp = new GameObject(0, -1, 0, 0, 0, 0, 0);
    GameWorld.startLoading(1);
    GameWorld.loadingTotal = 2;
    // loadMap overwrites GameWorld.mapArea, so it is saved here and restored right after.
    int name = GameWorld.mapArea;
    GameWorld.loadMap(GameWorld.battleMapId, 0, null, null, null, null, true, false, GameWorld.loadingTotal, 1);
    GameWorld.mapArea = name;
    GameWorld.centerCamera(152, 152);
    GameWorld.advanceLoading();
    setupCombatants(enemyIds.length);
    GameWorld.advanceLoading();
    // digit sprites for the damage numbers
    for (int k = 0; k < 4; k++)
    {
      for (int n = 0; n < 4; n++)
      {
        // Each of the 4 display rows gets 4 digit places in both kinds (image 0 for damage, 1 for
        // healing), parked and marked done until drawDamageNumbers positions them.
        actionSlots[k][n * 2 + 0] = GameCore.addCombatant(0, 9, 1);
        GameCore.setCombatantOffset(actionSlots[k][n * 2 + 0], 0 - (n + 1) * 14, 0);
        GameCore.stopAnimation(actionSlots[k][n * 2 + 0]);
        GameCore.animDone[actionSlots[k][n * 2 + 0]] = true;
        actionSlots[k][n * 2 + 1] = GameCore.addCombatant(1, 9, 1);
        GameCore.setCombatantOffset(actionSlots[k][n * 2 + 1], 0 - (n + 1) * 14, 0);
        GameCore.stopAnimation(actionSlots[k][n * 2 + 1]);
        GameCore.animDone[actionSlots[k][n * 2 + 1]] = true;
      }
    }
  }

  /**
   * Sizes every per-combatant array to the enemy count + 2, creates both heroes and the enemies,
   * sorts the turn order and picks the first actor before building the battle lists.
   */
  private static void setupCombatants(int enemyCount)
  {
    combatantCount = enemyCount + 2;
    combatants = new Warrior[combatantCount];
    turnOrder = new int[combatantCount];
    screenX = new int[combatantCount];
    screenY = new int[combatantCount];
    targetQueue = new int[combatantCount];
    deadIds = new int[combatantCount];
    actionTargets = new int[combatantCount];
    actionCounts = new int[combatantCount];
    actionDigits = new int[combatantCount][4];
    hasTarget = new boolean[combatantCount];
    activeSide = new int[combatantCount];
    offsetX = new int[combatantCount];
    offsetY = new int[combatantCount];
    for (int k = 0; k < combatantCount; k++)
    {
      actionCounts[k] = 0;
      actionTargets[k] = -1;
      targetQueue[k] = -1;
      deadIds[k] = -1;
      actionDigits[k][0] = 0;
      actionDigits[k][1] = 0;
      actionDigits[k][2] = 0;
      actionDigits[k][3] = 0;
      hasTarget[k] = false;
      offsetX[k] = 0;
      offsetY[k] = 0;
      activeSide[k] = 0;
    }
    createHero(0);
    createHero(1);
    // In mode 2 the first hero is out of the fight and the second cannot die; the battle instead
    // ends when the second falls to a tenth of its HP.
    if (battleMode == 2)
    {
      combatants[0].dead = true;
      GameCore.removeCombatant(combatantIds[0]);
      combatants[1].canDie = false;
    }
    createEnemies();
    sortTurnOrder();
    activeIndex = turnOrder[turnCursor];
    if (activeIndex <= 1)
      playerTurn = true;
    else
      playerTurn = false;
    buildBattleMenus();
  }

  /**
   * Builds one spell list per hero from its spell ids, skipping the 255 filler and type-31 spells,
   * and one item list of consumables (record slot 3) from the 160 inventory slots. Every list
   * starts hidden, and the message box sits just below them.
   */
  private static void buildBattleMenus()
  {
    for (int k = 0; k < 2; k++)
    {
      panels[k] = new OptionList(panelX, 10, panelWidth, panelHeight, 1);
      for (int j = 0; j < combatants[k].spellIds.length; j++)
      {
        if (combatants[k].spellIds[j] != 255)
        {
          GameCore.loadSpell(combatants[k].spellIds[j]);
          if (GameCore.dataRecord[7] != 31)
          {
            panels[k].addItemWithOffsets(GameCore.dataRecord[1], -1, 99, combatants[k].spellIds[j], true, 44, -1);
            panels[k].setItemIcon(GameCore.dataRecord[9]);
          }
        }
      }
      panels[k].showCounts = false;
      panels[k].wrapAround = true;
      panels[k].hide();
      OptionList.softKeySelects = true;
      panels[k].compact = true;
      panels[k].showEmpty = true;
      panels[k].hasSound = false;
    }
    GameCore.setMessageBounds(panelX, 10 + panelHeight + 4, panelWidth, 22);
    itemPanel = new OptionList(panelX, 10, panelWidth, panelHeight, 1);
    for (int k = 0; k < 160; k++)
    {
      if (GameCore.inventoryIds[k] != -1)
      {
        GameCore.loadItem(GameCore.inventoryIds[k]);
        int type;
        if ((type = GameCore.dataRecord[6]) == 3)
        {
          itemPanel.addItemWithOffsets(GameCore.dataRecord[0], -1, GameCore.inventoryCounts[k], GameCore.inventoryIds[k], false, 41, -1);
          itemPanel.setItemIcon(GameCore.dataRecord[9]);
        }
      }
    }
    itemPanel.showCounts = true;
    itemPanel.wrapAround = true;
    OptionList.softKeySelects = true;
    itemPanel.compact = true;
    itemPanel.showEmpty = true;
    itemPanel.hasSound = false;
    itemPanel.hide();
  }

  /**
   * Exchange sort by level, highest first. On a tie with a hero later in the order, the hero moves
   * ahead, except that two heroes of equal level swap only when (nextRandom() >> 16) % 100 exceeds
   * 50. Example: heroes at level 5 and an enemy at level 7 give the enemy first, then the heroes
   * in random order.
   */
  private static void sortTurnOrder()
  {
    for (int k = 0; k < combatantCount; k++)
    {
      turnOrder[k] = combatants[k].warriorIndex;
    }
    // higher level acts first, ties between heroes are decided randomly
    for (int k = 0; k < combatantCount; k++)
    {
      for (int j = k + 1; j < combatantCount; j++)
      {
        if ((combatants[turnOrder[k]].level < combatants[turnOrder[j]].level) || ((combatants[turnOrder[k]].level == combatants[turnOrder[j]].level) && (combatants[turnOrder[j]].isHero)))
        {
          boolean swap = true;
          if ((combatants[turnOrder[k]].isHero) && (combatants[turnOrder[k]].level == combatants[turnOrder[j]].level))
          {
            swap = (GameCanvas.nextRandom() >> 16) % 100 > 50;
          }
          if (swap)
          {
            int tp = turnOrder[k];
            turnOrder[k] = turnOrder[j];
            turnOrder[j] = tp;
          }
        }
      }
    }
  }

  /**
   * Builds the enemies from their records: name, level, scaled HP, MP, attack, defence, rewards,
   * resistances, drops and spells. It then places every sprite and sorts the spells by use.
   */
  private static void createEnemies()
  {
    bossPresent = false;
    int index = 0;
    for (int j = 2; j < combatantCount; j++)
    {
      // Without enemyIds, a random id below 8 is used at level 99; without enemyLevels, the
      // record's own level (field 3) is used.
      int id = GameCanvas.randomBelow(8);
      int level = 99;
      if (enemyIds != null)
      {
        id = enemyIds[j - 2];
        if (enemyLevels == null)
          level = -1;
        else
          level = enemyLevels[j - 2];
      }
      Warrior e = new Warrior();
      GameCore.loadEnemy(id);
      e.enemyId = id;
      e.imageId = GameCore.dataRecord[0];
      GameCore.loadImage(e.imageId);
      int nameId = GameCore.dataRecord[1];
      int lvl;
      if (level == -1)
        lvl = GameCore.dataRecord[3];
      else
        lvl = level;
      e.isBoss = GameCore.dataRecord[2] == 1;
      // Bosses are immune to effects 1 and 3 and are named without the level prefix; others read,
      // for example, "Lvl 12 " followed by the name.
      if (e.isBoss)
      {
        bossPresent = true;
        e.immunities[3] = true;
        e.immunities[1] = true;
      }
      e.name = new StringBuffer()
          .append(e.isBoss ? "" : new StringBuffer().append("Lvl ").append(lvl).append(" ").toString())
          .append(new String(GameCore.getText(nameId))).toString();
      e.level = lvl;
      e.positionMode = GameCore.dataRecord[4];
      int hp = GameCore.scaleHealth(lvl, GameCore.dataRecord[6]);
      e.maxHp = hp;
      e.hp = hp;
      int mp = GameCore.scaleMana(lvl, GameCore.dataRecord[7]);
      e.maxMp = mp;
      e.mp = mp;
      e.baseAttack = GameCore.scaleAttack(lvl, GameCore.dataRecord[8]);
      e.defense = GameCore.scaleDefense(0, GameCore.dataRecord[9]);
      GameCore.hudOffsets[j - 2] = GameCore.dataRecord[5];
      goldReward += GameCore.scaleGold(lvl, GameCore.dataRecord[10]);
      expReward += GameCore.scaleExp(lvl, GameCore.dataRecord[11]);
      e.baseStats[0] = GameCore.dataRecord[12];
      e.baseStats[1] = GameCore.dataRecord[13];
      e.baseStats[2] = GameCore.dataRecord[14];
      e.baseStats[3] = GameCore.dataRecord[15];
      e.baseStats[4] = GameCore.dataRecord[18];
      e.baseStats[5] = GameCore.dataRecord[19];
      e.baseStats[6] = GameCore.dataRecord[16];
      e.baseStats[7] = GameCore.dataRecord[17];
      int count = GameCore.dataRecord[20];
      // Up to three drops per enemy: items in fields 21 to 23 and chances in fields 24 to 26. A 25
      // gives 25 of the 100 possible randomBelow(100) results.
      for (int k = 0; k < count; k++)
      {
        int itemid = GameCore.dataRecord[21 + k];
        int percent = GameCore.dataRecord[24 + k];
        if (GameCanvas.randomBelow(100) < percent)
        {
          dropItems[index] = itemid;
          index++;
        }
      }
      int spellCount = GameCore.dataRecord[27];
      e.healSpells = new int[spellCount];
      e.harmfulSpells = new int[spellCount];
      e.attackSpells = new int[spellCount];
      e.basicSpells = new int[spellCount];
      e.spellIds = new int[spellCount];
      for (int k = 0; k < spellCount; k++)
      {
        e.spellIds[k] = GameCore.dataRecord[28 + k];
      }
      e.warriorIndex = j;
      e.isHero = false;
      if (e.enemyId == 101)
      {
        e.canDie = false;
      }
      else if (e.enemyId == 103)
      {
        e.canDie = false;
      }
      combatants[j] = e;
    }
    GameCore.combatStarted = false;
    for (int k = 0; k < combatantCount; k++)
    {
      // Enemies always get a sprite; a hero gets one only while alive and resultFlag is 0.
      if ((k > 1) || ((!combatants[k].dead) && (resultFlag == 0)))
      {
        // Enemies 101 and 102 use sprite slot 34 with a shifted position, 103 uses slot 35, and
        // all others use slot 9 + index.
        if ((combatants[k].enemyId != 101) && (combatants[k].enemyId != 102))
        {
          if (combatants[k].enemyId == 103)
            combatantIds[k] = GameCore.addCombatant(combatants[k].imageId, 35, 0);
          else
            combatantIds[k] = GameCore.addCombatant(combatants[k].imageId, 9 + k, 0);
        }
        else
        {
          combatantIds[k] = GameCore.addCombatant(combatants[k].imageId, 34, 0);
          offsetX[k] = -32;
          offsetY[k] = 12;
        }
        int direction = 1;
        if (k < 2)
        {
          direction = 2;
        }
        // Heroes are placed in direction 2 and enemies in 1; the resulting position is read back
        // from GameCore.targetX and targetY.
        GameCore.moveCombatantSlot(combatantIds[k], direction);
        screenX[k] = GameCore.targetX;
        screenY[k] = GameCore.targetY;
      }
    }
    sortEnemySpells();
  }

  /**
   * Sorts each living enemy's spells by use: heals (kind 4), free spells (cost 0), kind-0 attacks,
   * and harmful spells aimed at enemies, in that order of tests, so a free heal counts as a heal.
   * Spells costing more than the current MP are left out. Each call overwrites defaultOp through
   * silent loadSkill calls.
   */
  private static void sortEnemySpells()
  {
    for (int k = 2; k < combatantCount; k++)
    {
      for (int j = 0; j < 4; j++)
      {
        combatants[k].spellCounts[j] = 0;
      }
      if (!combatants[k].dead)
      {
        int max = combatants[k].spellIds.length;
        for (int j = 0; j < max; j++)
        {
          loadSkill(combatants[k].spellIds[j], k, true);
          // only spells the enemy can currently afford
          if (defaultOp.cost <= combatants[k].mp)
          {
            if (defaultOp.kind == 4)
            {
              combatants[k].healSpells[combatants[k].spellCounts[0]] = combatants[k].spellIds[j];
              combatants[k].spellCounts[0]++;
            }
            else if (defaultOp.cost == 0)
            {
              combatants[k].basicSpells[combatants[k].spellCounts[3]] = combatants[k].spellIds[j];
              combatants[k].spellCounts[3]++;
            }
            else if (defaultOp.kind == 0)
            {
              combatants[k].attackSpells[combatants[k].spellCounts[2]] = combatants[k].spellIds[j];
              combatants[k].spellCounts[2]++;
            }
            else if (defaultOp.targetsEnemies)
            {
              combatants[k].harmfulSpells[combatants[k].spellCounts[1]] = combatants[k].spellIds[j];
              combatants[k].spellCounts[1]++;
            }
          }
        }
      }
    }
  }

  /**
   * One battle frame. Player lists update first, then a pending hit is settled. Death animation
   * states pause for 15 frames; number display states wait out their 10 frames; all other states
   * check the end conditions and then advance the turn.
   */
  private static void updateBattle()
  {
    frameCount++;
    turnRunning = false;
    if (playerTurn)
    {
      if ((battleState == 0) || (battleState == 2) || (battleState == 1))
      {
        turnRunning = true;
      }
      // Only one of the two lists is stepped per frame; the spell list wins when both are open.
      if (!panels[activeIndex].hidden)
      {
        panels[activeIndex].update();
        GameCore.updateMessage();
      }
      else if (!itemPanel.hidden)
      {
        itemPanel.update();
        GameCore.updateMessage();
        if (itemPanel.confirmed)
        {
          itemPanel.hide();
        }
      }
    }
    // pendingOp is cleared after resolveAction, which runs once per signal from the action script.
    if (pendingOp != -1)
    {
      resolveAction(targetMode);
      pendingOp = -1;
    }
    if ((battleState != 17) && (battleState != 18))
    {
      if ((battleState != 10) && (battleState != 11) && (battleState != 16))
      {
        if (battleEnded)
        {
          if (!bossPresent)
          {
            endReason = 3;
          }
          battleEnded = false;
        }
        if (endReason != 0)
        {
          // wait for the running script before leaving the battle
          if ((actionEntity != -1) && (GameCore.entities[actionEntity] != null) && (!GameCore.entities[actionEntity].finished))
          {
            return;
          }
          if (endReason != 2)
          {
            // Enemies that died count toward kill quests unless the battle ended in defeat (reason
            // 2).
            for (int k = 2; k < combatantCount; k++)
            {
              if (combatants[k].dead)
              {
                GameCore.advanceQuestsAll(combatants[k].enemyId);
              }
            }
          }
          GameCore.mapTransitionState = endReason;
          GameCore.clearCombatants();
          GameCore.combatStarted = false;
          setScreen(2);
          return;
        }
        if (battleMode == 1)
        {
          int index = -1;
          // In mode 1 the battle continues only while item 120 is held with a non-zero count.
          for (int k = 0; k < 160; k++)
          {
            if (GameCore.inventoryIds[k] == 120)
            {
              index = k;
              break;
            }
          }
          if ((index == -1) || (GameCore.inventoryCounts[index] == 0))
          {
            endReason = 1;
            return;
          }
        }
        if ((battleMode == 2) && (combatants[1].hp <= combatants[1].maxHp / 10))
        {
          endReason = 1;
          return;
        }
        if ((combatants[0].dead) && (combatants[1].dead))
        {
          endReason = 2;
          return;
        }
        boolean allenemiesdead = true;
        for (int k = 2; k < combatantCount; k++)
        {
          if (!combatants[k].dead)
          {
            allenemiesdead = false;
          }
        }
        if (allenemiesdead)
        {
          // Multipliers are percentages: 200 gold at 150 gives 300. Difficulty then scales exp
          // alone.
          goldReward = goldReward * goldMultiplier / 100;
          expReward = expReward * expMultiplier / 100;
          switch (difficulty)
          {
            case 0:
              expReward = expReward * 50 / 100;
              break;
            case 2:
              expReward = expReward * 110 / 100;
              break;
            case 3:
              expReward = expReward * 130 / 100;
              break;
            default:
              break;
          }
          boolean questActive = false;
          for (int k = 0; k < 16; k++)
          {
            // While quest 24 is held in area 5, the first free drop slot gets one of items 117,
            // 118 and 119, picked at random among those held fewer than 5 times.
            if (GameCore.questSlotIds[k] == 24)
            {
              questActive = true;
              break;
            }
          }
          if ((questActive) && (GameWorld.mapArea == 5))
          {
            for (int k = 0; k < dropItems.length; k++)
            {
              if (dropItems[k] == -1)
              {
                int itemCount = 0;
                int[] availableQuestItems = new int[3];
                int slot;
                if (((slot = GameCore.findInventorySlot(117)) == -1) || (GameCore.inventoryCounts[slot] < 5))
                {
                  availableQuestItems[0] = 117;
                  itemCount++;
                }
                int slot2;
                if (((slot2 = GameCore.findInventorySlot(118)) == -1) || (GameCore.inventoryCounts[slot2] < 5))
                {
                  availableQuestItems[itemCount] = 118;
                  itemCount++;
                }
                int slot3;
                if (((slot3 = GameCore.findInventorySlot(119)) == -1) || (GameCore.inventoryCounts[slot3] < 5))
                {
                  availableQuestItems[itemCount] = 119;
                  itemCount++;
                }
                if (itemCount > 0)
                {
                  dropItems[k] = availableQuestItems[GameCanvas.nextRandom() % itemCount];
                }
                break;
              }
            }
          }
          // Drops are added up to the first -1.
          for (int k = 0; (k < dropItems.length) && (dropItems[k] != -1); k++)
          {
            GameCore.addInventoryItem(dropItems[k]);
          }
          storeHeroStats();
          // count the spells learned by levelling up
          int newSpells0 = 0;
          int newSpells1 = 0;
          for (int k = 0; k < 256; k++)
          {
            if (GameCore.heroSpells[0 + k * 2] != -1)
              newSpells0--;
          }
          for (int k = 0; k < 256; k++)
          {
            if (GameCore.heroSpells[1 + k * 2] != -1)
              newSpells1--;
          }
          // Only living heroes receive exp; addLevelXp reports whether a level was gained.
          boolean leveledUp = false;
          int levelUpType = 0;
          if (!combatants[0].dead)
          {
            levelUpType = 1;
            leveledUp = GameCore.addLevelXp(0, expReward);
          }
          boolean swLevelUp = false;
          int swLevelUpType = 0;
          if (!combatants[1].dead)
          {
            swLevelUpType = 1;
            swLevelUp = GameCore.addLevelXp(1, expReward);
          }
          GameCore.sortHeroSpells();
          // the sort loads spells silently, without a label: no action box on an enemy's turn
          defaultOp.cost = 0;
          for (int k = 0; k < 256; k++)
          {
            if (GameCore.heroSpells[0 + k * 2] != -1)
              newSpells0++;
          }
          for (int k = 0; k < 256; k++)
          {
            if (GameCore.heroSpells[1 + k * 2] != -1)
              newSpells1++;
          }
          GameCore.addGold(goldReward);
          GameWorld.rewardGold = goldReward;
          GameWorld.rewardExp = expReward;
          // Result bits: 0x10 and 0x20 mark that hero 0 or 1 received exp, 1 and 2 that it
          // levelled, and 4 and 8 that it learned spells.
          GameWorld.resultFlags = 0;
          if (levelUpType != 0)
          {
            GameWorld.resultFlags |= 0x10;
            if (leveledUp)
            {
              GameWorld.resultFlags |= 1;
            }
          }
          if (swLevelUpType != 0)
          {
            GameWorld.resultFlags |= 0x20;
            if (swLevelUp)
            {
              GameWorld.resultFlags |= 2;
            }
          }
          if (newSpells0 > 0)
          {
            GameWorld.resultFlags |= 4;
          }
          if (newSpells1 > 0)
          {
            GameWorld.resultFlags |= 8;
          }
          GameWorld.rewardItems = dropItems;
          endReason = 1;
          return;
        }
        if (battleState == 14)
        {
          stepForward();
          return;
        }
        if (battleState == 15)
        {
          stepBack();
          return;
        }
        if (battleState == -1)
        {
          startTurn();
        }
        else if (battleState == 100)
        {
          nextTurn();
          return;
        }
        if (playerTurn)
        {
          handleBattleInput();
          return;
        }
        runEnemyTurn();
        return;
      }
      // After 10 frames the digit sprites are parked. The wait ends only once the action script
      // signalled (pendingFlag) or the numbers came from turn-start effects (states 11 and 16).
      // After an action, the player goes to the next turn and an enemy steps back; 16 goes to the
      // next turn and 11 starts the turn.
      stateTimer++;
      if (stateTimer >= 10)
      {
        for (int k = 0; k < 4; k++)
        {
          for (int j = 0; j < 4; j++)
          {
            GameCore.animDone[actionSlots[k][j * 2 + 0]] = true;
            GameCore.animDone[actionSlots[k][j * 2 + 1]] = true;
          }
        }
        if ((pendingFlag != 0) || (battleState == 11) || (battleState == 16))
        {
          pendingFlag = 0;
          if (battleState == 10)
          {
            if (playerTurn)
              battleState = 100;
            else
              battleState = 15;
          }
          else if (battleState == 16)
          {
            battleState = 100;
          }
          else
          {
            battleState = -1;
          }
          stateTimer = 0;
          actionTargets[0] = -1;
        }
      }
      return;
    }
    // someone died: play the death script, then continue after 15 frames
    if (deathFrame == -1)
    {
      int[] best;
      // The death script is centred on the average position of everyone who just died.
      GameCore.battleMidX = (best = centerOf(deadIds))[0];
      GameCore.battleMidY = best[1];
      GameCore.addEntity(181);
      deathFrame = frameCount;
    }
    // After 15 frames, an enemy death (17) resumes the action's number display (10) and a
    // turn-start death (18) resumes the turn-start display (16).
    if (frameCount == deathFrame + 15)
    {
      if (battleState == 17)
        battleState = 10;
      else
        battleState = 16;
      deathFrame = -1;
    }
  }

  /**
   * Writes the heroes' HP and MP back into statValues (HP at 4 and 5, MP at 8 and 9) so they
   * persist after the battle.
   */
  private static void storeHeroStats()
  {
    GameCore.statValues[4] = combatants[0].hp;
    GameCore.statValues[8] = combatants[0].mp;
    GameCore.statValues[5] = combatants[1].hp;
    GameCore.statValues[9] = combatants[1].mp;
  }

  /**
   * Player keys. Keys 513 and 8200 step forward and keys 2052 and 32770 step back through the
   * command icons in state 0, or through the targets in states 1 and 2. Key 262144 cancels, and
   * key 135184 confirms according to battleState.
   */
  private static void handleBattleInput()
  {
    if (InputCanvas.isPressed(513) != 0)
    {
      if (battleState == 0)
      {
        cursorIndex++;
        if (cursorIndex == 4)
        {
          cursorIndex = 3;
        }
        return;
      }
      if ((battleState != 1) && (battleState != 2))
      {
        return;
      }
      moveTarget(1);
      return;
    }
    if (InputCanvas.isPressed(8200) != 0)
    {
      if (battleState == 0)
      {
        cursorIndex++;
        if (cursorIndex == 4)
        {
          cursorIndex = 3;
        }
        return;
      }
      if ((battleState != 1) && (battleState != 2))
      {
        return;
      }
      moveTarget(1);
      return;
    }
    if (InputCanvas.isPressed(2052) != 0)
    {
      if (battleState == 0)
      {
        cursorIndex--;
        if (cursorIndex == -1)
        {
          cursorIndex = 0;
        }
        return;
      }
      if ((battleState != 1) && (battleState != 2))
      {
        return;
      }
      moveTarget(-1);
      return;
    }
    if (InputCanvas.isPressed(32770) != 0)
    {
      if (battleState == 0)
      {
        cursorIndex--;
        if (cursorIndex == -1)
        {
          cursorIndex = 0;
        }
        return;
      }
      if ((battleState != 1) && (battleState != 2))
      {
        return;
      }
      moveTarget(-1);
      return;
    }
    if (InputCanvas.isPressed(262144) != 0)
    {
      // Cancelling in the lists or attack targeting returns to the command choice and releases any
      // reserved item.
      if ((battleState != 2) && (battleState != 3))
      {
        if ((battleState != 1) && (battleState != 22) && (battleState != 23))
        {
          return;
        }
        battleState = 0;
        targetQueue[0] = -1;
        panels[activeIndex].hide();
        itemPanel.hide();
        if (pendingTargetId != -1)
        {
          itemPanel.bumpSelectedCount();
          pendingTargetId = -1;
        }
        return;
      }
      // Cancelling a target choice returns to the list it came from: the item list when an item is
      // reserved, otherwise the spell list.
      if (pendingTargetId != -1)
      {
        itemPanel.bumpSelectedCount();
        pendingTargetId = -1;
        battleState = 23;
        panels[activeIndex].hide();
        itemPanel.show();
      }
      else
      {
        battleState = 22;
        panels[activeIndex].show();
      }
      targetQueue[0] = -1;
      return;
    }
    if (InputCanvas.isPressed(135184) != 0)
    {
      if (battleState == 0)
      {
        if (cursorIndex == 0)
        {
          battleState = 1;
          actionKind = 0;
          // Setting the queue to 1 and stepping forward finds the first living enemy after the
          // heroes; the remembered target replaces it unless that one has died.
          targetQueue[0] = 1;
          moveTarget(1);
          targetQueue[0] = defaultActions[activeIndex * 2 + 0];
          if (combatants[targetQueue[0]].dead)
          {
            targetQueue[0] = 1;
            moveTarget(1);
          }
          return;
        }
        if (cursorIndex == 1)
        {
          panels[activeIndex].show();
          GameCore.addEntity(44);
          GameCore.messageVisible = true;
          battleState = 22;
          return;
        }
        if (cursorIndex == 2)
        {
          itemPanel.show();
          if (itemPanel.lastIndex < 0)
          {
            GameCore.messageActive = false;
          }
          GameCore.addEntity(41);
          GameCore.messageVisible = true;
          battleState = 23;
          return;
        }
        if (cursorIndex == 3)
        {
          // flee attempt, impossible against a boss
          int rand;
          // The party escapes when the roll passes and no boss is present; HP and MP are stored
          // before leaving. A failed attempt costs the turn.
          if (((rand = GameCanvas.nextRandom() % 100) <= fleeChance) && (!bossPresent))
          {
            endReason = 3;
            battleState = 4;
            storeHeroStats();
            return;
          }
          battleState = 100;
          lastCursor[activeIndex] = cursorIndex;
          return;
        }
      }
      if ((battleState != 1) && (battleState != 2))
      {
        if (battleState == 23)
        {
          itemSelected = true;
          // For an item without a target the actor is both the source and the centre of the
          // effect.
          GameCore.battleCenterX = spriteCenterX(activeIndex);
          GameCore.battleCenterY = spriteCenterY(activeIndex);
          GameCore.battleMidX = spriteCenterX(activeIndex);
          GameCore.battleMidY = spriteCenterY(activeIndex);
          GameCore.cursorIndex = combatantIds[activeIndex];
          GameCore.combatStarted = false;
        }
      }
      else
      {
        itemSelected = false;
        // The script's start and end points are the actor and the centre of the targets;
        // combatStarted records whether the actor is left of the targets, which decides the
        // direction the numbers drift.
        GameCore.battleCenterX = spriteCenterX(activeIndex);
        GameCore.battleCenterY = spriteCenterY(activeIndex);
        int[] info;
        GameCore.battleMidX = (info = centerOf(targetQueue))[0];
        GameCore.battleMidY = info[1];
        GameCore.cursorIndex = combatantIds[targetQueue[0]];
        GameCore.combatStarted = GameCore.battleCenterX < GameCore.battleMidX;
        if (actionKind < 2)
        {
          // Only single-target kinds 0 and 1 remember their target for the next turn.
          defaultActions[activeIndex * 2 + actionKind] = targetQueue[0];
        }
      }
      if (battleState == 1)
      {
        battleState = 12;
        targetMode = 0;
        lastCursor[activeIndex] = cursorIndex;
        if (activeIndex == 0)
        {
          // Hero 0 attacks with script 213 and hero 1 with 215.
          actionEntity = GameCore.addEntity(213);
          return;
        }
        actionEntity = GameCore.addEntity(215);
        return;
      }
      if (battleState == 2)
      {
        battleState = 12;
        if (pendingTargetId != -1)
        {
          // The reserved item is spent only now that the target is confirmed.
          if (GameCore.removeInventoryItem(pendingTargetId, 1))
          {
            itemPanel.removeItem(itemPanel.selectedIndex);
          }
          pendingTargetId = -1;
        }
        targetMode = 1;
        lastCursor[activeIndex] = cursorIndex;
        actionEntity = GameCore.addEntity(defaultOp.scriptId);
        return;
      }
      if (battleState == 22)
      {
        // While the second hero carries a kind-6 bad status, the spell list simply reopens.
        if ((combatants[activeIndex].badSpell.kind == 6) && (activeIndex == 1))
        {
          panels[activeIndex].show();
          return;
        }
        loadSkill(panels[activeIndex].lastValue, activeIndex, false);
        if (combatants[activeIndex].mp < defaultOp.cost)
        {
          panels[activeIndex].show();
          return;
        }
        // A kind-17 spell is refused unless a hero has fallen; an MP shortfall is refused the same
        // way.
        if ((defaultOp.kind == 17) && (!combatants[0].dead) && (!combatants[1].dead))
        {
          panels[activeIndex].show();
          return;
        }
        panels[activeIndex].hide();
        battleState = 2;
        cursorIndex = 1;
        actionKind = defaultOp.targeting;
        targetQueue[0] = 1;
        moveTarget(1);
        if (actionKind < 2)
        {
          targetQueue[0] = defaultActions[activeIndex * 2 + actionKind];
          if (combatants[targetQueue[0]].dead)
          {
            targetQueue[0] = 1;
            moveTarget(1);
          }
        }
        return;
      }
      if (battleState == 23)
      {
        if (!itemPanel.confirmed)
        {
          return;
        }
        // Item 120 cannot be used by the second hero.
        if ((itemPanel.lastValue == 120) && (activeIndex == 1))
        {
          itemPanel.show();
          itemPanel.bumpSelectedCount();
          return;
        }
        GameCore.loadItem(itemPanel.lastValue);
        int TA = GameCore.dataRecord[3];
        int RA = GameCore.dataRecord[4];
        if (TA == 1)
        {
          loadSkill(RA, activeIndex, false);
          if ((defaultOp.kind == 17) && (!combatants[0].dead) && (!combatants[1].dead))
          {
            itemPanel.show();
            itemPanel.bumpSelectedCount();
            return;
          }
          // A spell cast from an item costs no MP.
          defaultOp.cost = 0;
          battleState = 2;
          actionKind = defaultOp.targeting;
          targetQueue[0] = 1;
          moveTarget(1);
          if (actionKind < 2)
          {
            targetQueue[0] = defaultActions[activeIndex * 2 + actionKind];
            if (combatants[targetQueue[0]].dead)
            {
              targetQueue[0] = 1;
              moveTarget(1);
            }
          }
        }
        else
        {
          // Items without a spell wait in state 3; a confirm there does nothing, and itemSelected
          // stays true for opcode 186.
          battleState = 3;
        }
        pendingTargetId = itemPanel.lastValue;
        cursorIndex = 2;
        return;
      }
    }
  }

  /**
   * Averages the sprite centres of a -1-terminated list of combatants: centres (100, 50) and (140,
   * 70) give (120, 60).
   */
  private static int[] centerOf(int[] ids)
  {
    int count = 0;
    int sumX = 0;
    int sumY = 0;
    for (int k = 0; (k < combatantCount) && (ids[k] != -1); k++)
    {
      count++;
      sumX += spriteCenterX(ids[k]);
      sumY += spriteCenterY(ids[k]);
    }
    int[] info;
    (info = new int[2])[0] = sumX / count;
    info[1] = sumY / count;
    return info;
  }

  /**
   * Applies the pending action to every queued target and shows the results. Mode 0 uses a weapon
   * attack and mode 1 the spell in defaultOp. A total drain becomes one extra entry on the actor:
   * two hits draining 5 each add 10.
   */
  private static void resolveAction(int mode)
  {
    int k = 0;
    int[] damage = new int[targetQueue.length + 1];
    int total = 0;
    switch (mode)
    {
      case 0:
        for (; (k < combatantCount) && (targetQueue[k] != -1); k++)
        {
          damage[k] = combatants[activeIndex].attack(combatants[targetQueue[k]]);
          if (drainAmount != -10000)
          {
            total += drainAmount;
          }
          // Only real hits from 1 to 9998 reset the target's animation state; other values are
          // special markers.
          if ((damage[k] > 0) && (damage[k] < 9999))
          {
            GameCore.animState[combatantIds[targetQueue[k]]] = 0;
          }
        }
        if (total != 0)
        {
          damage[k] = total;
          targetQueue[k] = activeIndex;
        }
        showDamage(damage, targetQueue);
        return;
      case 1:
        for (; (k < combatantCount) && (targetQueue[k] != -1); k++)
        {
          if (k > 0)
          {
            // Later targets are cast with cost 0, so the MP is paid once per cast.
            defaultOp.cost = 0;
          }
          damage[k] = combatants[activeIndex].castSpell(combatants[targetQueue[k]], defaultOp);
          if (drainAmount != -10000)
          {
            total += drainAmount;
          }
          if ((damage[k] > 0) && (damage[k] < 9999))
          {
            GameCore.animState[combatantIds[targetQueue[k]]] = 0;
          }
        }
        if (total != 0)
        {
          damage[k] = total;
          targetQueue[k] = activeIndex;
        }
        showDamage(damage, targetQueue);
        break;
      default:
        break;
    }
  }

  /**
   * Loads spell spellId into defaultOp. Record fields: 0 script, 1 name text (skipped when
   * silent), 3 cost, 4 target side, 5 target count, 6 area, 7 type, 8 power. The type selects the
   * effect kind, duration and icon; side and count select the targeting.
   */
  public static void loadSkill(int spellId, int casterIndex, boolean silent)
  {
    GameCore.loadSpell(spellId);
    defaultOp.scriptId = GameCore.dataRecord[0];
    defaultOp.name = silent ? null : new String(GameCore.getText(GameCore.dataRecord[1]));
    int cost = GameCore.dataRecord[3];
    int targetSide = GameCore.dataRecord[4];
    int targetCount = GameCore.dataRecord[5];
    int area = GameCore.dataRecord[6];
    int type = GameCore.dataRecord[7];
    defaultOp.power = GameCore.dataRecord[8];
    defaultOp.targetsEnemies = targetSide == 1;
    GameCore.combatReady = area == 1;
    // Cost is scaled by the caster's manaCost percent: 30 at 120 gives 36.
    defaultOp.cost = cost * combatants[casterIndex].manaCost / 100;
    defaultOp.kind = 0;
    defaultOp.duration = 0;
    defaultOp.icon = type;
    switch (type)
    {
      case 8:
        defaultOp.kind = 4;
        defaultOp.duration = 1;
        defaultOp.icon = 4;
        break;
      case 9:
        defaultOp.kind = 5;
        defaultOp.duration = 1;
        defaultOp.icon = 4;
        break;
      case 10:
        defaultOp.kind = 10;
        defaultOp.icon = 5;
        break;
      case 11:
        defaultOp.kind = 11;
        defaultOp.icon = 5;
        break;
      case 12:
        defaultOp.kind = 6;
        defaultOp.duration = defaultOp.power;
        defaultOp.icon = 5;
        break;
      case 13:
        defaultOp.kind = 3;
        defaultOp.duration = 5;
        defaultOp.icon = 5;
        break;
      case 14:
        defaultOp.kind = 2;
        defaultOp.duration = 6;
        defaultOp.icon = 3;
        break;
      case 15:
        defaultOp.kind = 1;
        defaultOp.duration = defaultOp.power;
        defaultOp.icon = 6;
        break;
      case 16:
        defaultOp.kind = 13;
        defaultOp.duration = 1;
        defaultOp.icon = 4;
        break;
      case 17:
        defaultOp.kind = 12;
        defaultOp.duration = 4;
        defaultOp.icon = 0;
        break;
      case 18:
        defaultOp.kind = 12;
        defaultOp.duration = 4;
        defaultOp.icon = 1;
        break;
      case 19:
        defaultOp.kind = 12;
        defaultOp.duration = 4;
        defaultOp.icon = 2;
        break;
      case 20:
        defaultOp.kind = 12;
        defaultOp.duration = 4;
        defaultOp.icon = 3;
        break;
      case 21:
        defaultOp.kind = 12;
        defaultOp.duration = 4;
        defaultOp.icon = 4;
        break;
      case 22:
        defaultOp.kind = 12;
        defaultOp.duration = 4;
        defaultOp.icon = 5;
        break;
      case 23:
        defaultOp.kind = 17;
        defaultOp.duration = 1;
        defaultOp.icon = 4;
        break;
      case 24:
        defaultOp.kind = 14;
        defaultOp.duration = 5;
        // Types 24 and 25 gain 2 power per caster level above 17: level 20 adds 6, level 10
        // subtracts 14. The sign of the result picks the icon.
        defaultOp.power += 2 * (combatants[casterIndex].level - 17);
        if (defaultOp.power >= 0)
        {
          defaultOp.icon = 4;
          break;
        }
        defaultOp.icon = 5;
        break;
      case 25:
        defaultOp.kind = 15;
        defaultOp.duration = 5;
        defaultOp.power += 2 * (combatants[casterIndex].level - 17);
        if (defaultOp.power >= 0)
        {
          defaultOp.icon = 4;
          break;
        }
        defaultOp.icon = 5;
        break;
      case 26:
        defaultOp.kind = 16;
        defaultOp.duration = 1;
        defaultOp.icon = 4;
        break;
      case 27:
        defaultOp.kind = 18;
        defaultOp.duration = defaultOp.power;
        defaultOp.icon = 4;
        break;
      case 28:
        defaultOp.kind = 19;
        defaultOp.duration = defaultOp.power;
        defaultOp.icon = 6;
        break;
      case 31:
        defaultOp.kind = -1;
        defaultOp.duration = 0;
        defaultOp.icon = 4;
        break;
      case 32:
        defaultOp.kind = 20;
        defaultOp.duration = 4;
        if (defaultOp.power <= 0)
        {
          defaultOp.icon = 4;
          break;
        }
        defaultOp.icon = 5;
        break;
      case 33:
        defaultOp.kind = 21;
        defaultOp.duration = 0;
        defaultOp.icon = 4;
        break;
      default:
        break;
    }
    // Side 0 targets heroes (1 single, 3 all) and side 1 targets enemies (0 single, 2 all).
    if (targetSide == 0)
    {
      if (targetCount == 0)
        defaultOp.targeting = 1;
      else
        defaultOp.targeting = 3;
    }
    else if (targetCount == 0)
    {
      defaultOp.targeting = 0;
    }
    else
    {
      defaultOp.targeting = 2;
    }
    // Kind 17 targets a fallen hero instead.
    if (defaultOp.kind == 17)
    {
      defaultOp.targetsEnemies = false;
      defaultOp.targeting = 5;
    }
  }

  /**
   * Applies the item most recently loaded into GameCore.dataRecord to hero, so it must be called
   * right after loadItem. Effects 2 to 7 set the damage type (0 to 5) when worn in slot 0.
   * Percentages scale attack or defence, and other effects set immunities, chances, regeneration
   * or mana cost.
   */
  private static void applyEquipment(Warrior hero, int slot)
  {
    int effect = GameCore.dataRecord[3];
    int value = GameCore.dataRecord[4];
    switch (effect)
    {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        if (slot == 0)
        {
          hero.damageType = effect - 2;
          return;
        }
        break;
      case 8:
        hero.baseAttack = hero.baseAttack * value / 100;
        return;
      case 9:
        hero.defense = hero.defense * value / 100;
        return;
      case 10:
        hero.immunities[0] = true;
        return;
      case 11:
        hero.baseStats[value] = 0;
        return;
      case 12:
        hero.immunities[1] = true;
        return;
      case 13:
        hero.immunities[2] = true;
        return;
      case 14:
        hero.spellPower = value;
        return;
      case 15:
        hero.magicDefense = value;
        return;
      case 16:
        hero.instantKillChance += value;
        return;
      case 17:
        hero.healPower = value;
        return;
      case 18:
        hero.missChance = value;
        return;
      case 19:
        hero.critChance += value;
        return;
      case 20:
        hero.drainsHp = true;
        return;
      case 21:
        hero.drainsMp = true;
        return;
      case 24:
        hero.hpRegen = value;
        return;
      case 25:
        hero.mpRegen = value;
        return;
      case 26:
        hero.manaCost = value;
        return;
      case 27:
        for (int k = 0; k < 6; k++)
        {
          hero.baseStats[k] -= 50;
        }
        return;
      case 28:
        // These multiply the battle-wide reward multipliers: two items at 150 give 225.
        goldMultiplier = goldMultiplier * value / 100;
        return;
      case 29:
        expMultiplier = expMultiplier * value / 100;
        break;
      default:
        break;
    }
  }

  /**
   * Builds hero n from statValues: level at n, HP at 4 + n, max HP at 6 + n, MP at 8 + n, max MP
   * at 10 + n, gear at 16, 18 and 20 plus n, resistances at 22 to 32 plus n. Equipment is applied
   * after the ratings so that its percentages scale them. Spells come from heroSpells, where entry
   * k * 2 + n belongs to hero n.
   */
  private static void createHero(int n)
  {
    int sprite = n == 0 ? 5 : 23;
    combatants[n] = new Warrior();
    // Default of 75 before equipment effect 15 may replace it.
    combatants[n].magicDefense = 75;
    combatants[n].imageId = sprite;
    combatants[n].warriorIndex = n;
    combatants[n].isHero = true;
    int count = 0;
    for (int k = 0; k < 256; k++)
    {
      if (GameCore.heroSpells[k * 2 + n] != -1)
      {
        count++;
      }
    }
    combatants[n].spellIds = new int[count];
    for (int k = 0; k < 0 + count; k++)
    {
      if ((GameCore.heroSpells[k * 2 + n] != -1) && (GameCore.heroSpells[k * 2 + n] != 255))
      {
        combatants[n].spellIds[k] = GameCore.heroSpells[k * 2 + n];
      }
    }
    int level = GameCore.statValues[n + 0];
    combatants[n].level = level;
    combatants[n].hp = GameCore.statValues[n + 4];
    combatants[n].maxHp = GameCore.statValues[n + 6];
    combatants[n].mp = GameCore.statValues[n + 8];
    combatants[n].maxMp = GameCore.statValues[n + 10];
    combatants[n].baseAttack = GameCore.getAttackRating(n);
    combatants[n].defense = GameCore.getDefenseRating(n);
    int[] equipment;
    (equipment = new int[3])[0] = GameCore.statValues[n + 16];
    equipment[1] = GameCore.statValues[n + 18];
    equipment[2] = GameCore.statValues[n + 20];
    combatants[n].baseStats[0] = GameCore.statValues[n + 22];
    combatants[n].baseStats[1] = GameCore.statValues[n + 24];
    combatants[n].baseStats[2] = GameCore.statValues[n + 26];
    combatants[n].baseStats[3] = GameCore.statValues[n + 28];
    combatants[n].baseStats[4] = GameCore.statValues[n + 30];
    combatants[n].baseStats[5] = GameCore.statValues[n + 32];
    for (int k = 0; k < 3; k++)
    {
      if (equipment[k] != -1)
      {
        GameCore.loadItem(equipment[k]);
        applyEquipment(combatants[n], k);
      }
    }
  }

  /**
   * Draws the map, sprites, HUD and bars, then the target arrows, status icons and numbers; during
   * an enemy turn the actor's name goes at the top left.
   */
  private static void drawBattleField(Graphics g)
  {
    GameWorld.paintWorld(g);
    GameCore.drawCombat(g, 0, 0);
    if (!skipDraw)
    {
      drawHud(g);
      if (turnRunning)
      {
        drawCommandIcons(g);
      }
    }
    for (int k = 0; k < combatantCount; k++)
    {
      drawCombatantBars(g, k);
    }
    drawTargetCursor(g, activeIndex, false);
    drawTargetCursors(g);
    drawStatusIcons(g);
    drawDamageNumbers(g);
    if ((!playerTurn) && (combatants[activeIndex].name != null))
    {
      GameCore.drawString(g, 5, 5, combatants[activeIndex].name);
    }
    skipDraw = false;
  }

  private static void drawBattle(Graphics g)
  {
    if (GameWorld.loadingMode != 0)
    {
      GameWorld.paintLoading(g);
      return;
    }
    drawBattleField(g);
    if (playerTurn)
    {
      panels[activeIndex].paint(g);
      drawBattleDialog(g);
      itemPanel.paint(g);
    }
    // The enemy skill name box shows while defaultOp.cost is non-zero; nextTurn and the silent
    // spell sorting zero the cost so that no box, and no null name, appears.
    if ((!playerTurn) && (defaultOp.cost != 0))
    {
      OptionList.drawFrame(g, fadeStart, infoY, infoWidth, infoHeight);
      GameCore.drawString(g, (GameCanvas.screenWidth >> 1) - (GameCore.measureWidth(defaultOp.name) >> 1), infoY + (infoHeight >> 1) - (GameCore.lineHeight >> 1), defaultOp.name);
    }
  }

  /**
   * Banner with each hero's HP and MP. On the player's turn the active hero's half (left for hero
   * 0, right for hero 1) flashes, stepping one colour every second frame.
   */
  private static void drawHud(Graphics g)
  {
    g.setColor(0, 60, 88);
    g.fillRect(0, bannerTop, GameCanvas.screenWidth, bannerHeight);
    int half = 0;
    if (activeIndex == 1)
    {
      half = GameCanvas.screenWidth >> 1;
    }
    if (frameCount % 2 == 0)
    {
      flashIndex = (flashIndex + 1) % flashCount;
    }
    if (playerTurn)
    {
      g.setColor(flashColors[flashIndex * 3 + 0], flashColors[flashIndex * 3 + 1], flashColors[flashIndex * 3 + 2]);
      g.fillRect(0 + half, bannerTop, GameCanvas.screenWidth >> 1, bannerHeight - 1);
    }
    g.setColor(0, 20, 40);
    g.fillRect(0, GameCanvas.screenHeight - 15, GameCanvas.screenWidth, 15);
    // The select label appears only in states where a confirm does something.
    if ((battleState == 1) || (battleState == 2) || (battleState == 22) || (battleState == 3) || (battleState == 23))
    {
      GameCore.drawString(g, GameCanvas.screenWidth - GameCore.measureWidth(labelSelect) - 2, GameCanvas.screenHeight - GameCore.lineHeight, labelSelect);
    }
    GameCore.drawString(g, 2, GameCanvas.screenHeight - GameCore.lineHeight, labelBack);
    g.drawImage(GameCore.loadImage(52), 2, iconY1, 0);
    g.drawImage(GameCore.loadImage(51), GameCanvas.screenWidth - 5 - GameCore.loadImage(51).getWidth(), iconY2, 0);
    GameCore.drawString(g, 10, bannerTop + 3, labelLeft);
    GameCore.drawString(g, GameCanvas.screenWidth - 10 - GameCore.measureWidth(labelRight), bannerTop + 3, labelRight);
    GameCore.drawString(g, 40, hpBarY1 - GameCore.lineHeight + 3, new StringBuffer().append(combatants[0].hp).append("/").append(combatants[0].maxHp).toString());
    String hpText = new StringBuffer().append(combatants[1].hp).append("/").append(combatants[1].maxHp).toString();
    GameCore.drawString(g, GameCanvas.screenWidth - 40 - GameCore.measureWidth(hpText), hpBarY2 - GameCore.lineHeight + 3, hpText);
    GameCore.drawString(g, 40, mpBarY1 - GameCore.lineHeight + 3, new StringBuffer().append(combatants[0].mp).append("/").append(combatants[0].maxMp).toString());
    String mpText = new StringBuffer().append(combatants[1].mp).append("/").append(combatants[1].maxMp).toString();
    GameCore.drawString(g, GameCanvas.screenWidth - 40 - GameCore.measureWidth(mpText), mpBarY2 - GameCore.lineHeight + 3, mpText);
    drawHudBorder(g);
  }

  private static void drawHudBorder(Graphics g)
  {
    g.setColor(15, 170, 250);
    g.drawRect(0, bannerTop, GameCanvas.screenWidth - 1, bannerHeight - 2);
    g.drawRect(1, bannerTop + 1, GameCanvas.screenWidth - 3, bannerHeight - 4);
    g.setColor(0, 0, 0);
    g.drawRect(2, bannerTop + 2, GameCanvas.screenWidth - 5, bannerHeight - 6);
    g.drawImage(GameCore.loadImage(41), 0, bannerTop, 20);
    g.drawImage(GameCore.loadImage(43), GameCanvas.screenWidth - 10, bannerTop, 20);
    g.drawImage(GameCore.loadImage(44), 0, bannerTop + bannerHeight - 11, 20);
    g.drawImage(GameCore.loadImage(45), GameCanvas.screenWidth - 10, bannerTop + bannerHeight - 11, 20);
  }

  /**
   * Draws the four command icons; the selected one rises up to 5 px and its frame cycles colours
   * each frame. Positions from the centre: attack at -34, spells at -17, items at 0, flee at +17.
   */
  private static void drawCommandIcons(Graphics g)
  {
    if (frameCount % 1 == 0)
    {
      paletteIndex = (paletteIndex + 1) % flashPaletteCount;
    }
    // the selected command bounces up and flashes its frame
    if ((cursorIndex == 0) && (playerTurn))
    {
      g.setColor(flashPalette[paletteIndex * 3 + 0], flashPalette[paletteIndex * 3 + 1], flashPalette[paletteIndex * 3 + 2]);
      bounceOffsets[0]--;
      if (bounceOffsets[0] < -5)
      {
        bounceOffsets[0] = -5;
      }
    }
    else
    {
      g.setColor(0, 0, 0);
      bounceOffsets[0] = 0;
    }
    g.drawImage(GameCore.loadImage(37), iconX - 34, iconY - 8 + bounceOffsets[0], 20);
    g.drawRect(iconX - 34, iconY - 8 + bounceOffsets[0], 16, 16);
    if ((cursorIndex == 2) && (playerTurn))
    {
      g.setColor(flashPalette[paletteIndex * 3 + 0], flashPalette[paletteIndex * 3 + 1], flashPalette[paletteIndex * 3 + 2]);
      bounceOffsets[2]--;
      if (bounceOffsets[2] < -5)
      {
        bounceOffsets[2] = -5;
      }
    }
    else
    {
      g.setColor(0, 0, 0);
      bounceOffsets[2] = 0;
    }
    g.drawImage(GameCore.loadImage(39), iconX, iconY - 8 + bounceOffsets[2], 20);
    g.drawRect(iconX, iconY - 8 + bounceOffsets[2], 16, 16);
    if ((cursorIndex == 3) && (playerTurn))
    {
      g.setColor(flashPalette[paletteIndex * 3 + 0], flashPalette[paletteIndex * 3 + 1], flashPalette[paletteIndex * 3 + 2]);
      bounceOffsets[3]--;
      if (bounceOffsets[3] < -5)
      {
        bounceOffsets[3] = -5;
      }
    }
    else
    {
      g.setColor(0, 0, 0);
      bounceOffsets[3] = 0;
    }
    g.drawImage(GameCore.loadImage(40), iconX + 17, iconY - 8 + bounceOffsets[3], 20);
    g.drawRect(iconX + 17, iconY - 8 + bounceOffsets[3], 16, 16);
    if ((cursorIndex == 1) && (playerTurn))
    {
      g.setColor(flashPalette[paletteIndex * 3 + 0], flashPalette[paletteIndex * 3 + 1], flashPalette[paletteIndex * 3 + 2]);
      bounceOffsets[1]--;
      if (bounceOffsets[1] < -5)
      {
        bounceOffsets[1] = -5;
      }
    }
    else
    {
      g.setColor(0, 0, 0);
      bounceOffsets[1] = 0;
    }
    g.drawImage(GameCore.loadImage(38), iconX - 17, iconY - 8 + bounceOffsets[1], 20);
    g.drawRect(iconX - 17, iconY + bounceOffsets[1] - 8, 16, 16);
  }

  /**
   * Draws a target arrow beside one combatant and returns whether it drew. It draws only in the
   * choosing states on the player's turn. The unselected arrow is skipped when target is already
   * queued, and it wobbles through bounceX. Hero arrows sit left of the sprite; enemy arrows sit
   * past its right edge at the sprite's foot.
   */
  private static boolean drawTargetCursor(Graphics g, int target, boolean selected)
  {
    if ((battleState != 12) && (battleState != 10) && (battleState != 11) && (battleState != 100) && (battleState != -1) && (battleState != 17) && (battleState != 18) && (battleState != 22) && (battleState != 23))
    {
      if (!playerTurn)
      {
        return false;
      }
      int index = combatants[target].warriorIndex;
      int px = screenX[index];
      int py = screenY[index];
      if (index < 2)
      {
        py += 10;
        int image;
        if (!selected)
        {
          for (int k = 0; targetQueue[k] != -1; k++)
          {
            if (targetQueue[k] == target)
            {
              return false;
            }
          }
          px -= 16 + bounceX;
          bounceX -= 2;
          image = 47;
        }
        else
        {
          px -= 16;
          image = 1375;
        }
        g.drawImage(GameCore.loadImage(image), px, py, 20);
      }
      else
      {
        int cy = py + GameCore.getCombatantHeight(combatantIds[target]);
        int cx;
        int image;
        if (!selected)
        {
          for (int k = 0; targetQueue[k] != -1; k++)
          {
            if (targetQueue[k] == target)
            {
              return false;
            }
          }
          cx = px + ((GameCore.getCombatantWidth(combatantIds[target]) << 1) - bounceX);
          bounceX -= 2;
          image = 49;
        }
        else
        {
          cx = px + (GameCore.getCombatantWidth(combatantIds[target]) << 1);
          image = 1374;
        }
        int drawX = cx + offsetX[target];
        g.drawImage(GameCore.loadImage(image), drawX, cy, 20);
      }
      if (bounceX < -6)
      {
        bounceX = 0;
      }
      return true;
    }
    return false;
  }

  /**
   * Draws a selected arrow for every queued target and lists their names at the top left, one line
   * each.
   */
  private static void drawTargetCursors(Graphics g)
  {
    if (targetQueue[0] == -1)
    {
      return;
    }
    int saved = activeIndex;
    for (int k = 0; targetQueue[k] != -1; k++)
    {
      int target = targetQueue[k];
      if ((drawTargetCursor(g, target, true)) && (combatants[target].name != null))
      {
        GameCore.drawString(g, 5, 5 + GameCore.lineHeight * k, combatants[target].name);
      }
    }
    activeIndex = saved;
  }

  /**
   * Draws status icons while the player is choosing: above each hero's sprite, and centred above
   * each enemy. The good status is drawn at slot k and the bad one at k + 5, each with its overlay
   * 4 px to the right. The icons bob every second frame.
   */
  private static void drawStatusIcons(Graphics g)
  {
    if ((battleState != 12) && (battleState != 10) && (battleState != 11) && (battleState != 100) && (battleState != -1) && (playerTurn) && (battleState != 17) && (battleState != 18))
    {
      if (frameCount % 2 == 0)
      {
        bobOffset += bobStep;
        if ((bobOffset >= 1) || (bobOffset <= -1))
        {
          bobStep = -bobStep;
        }
      }
      for (int k = 0; k < 2; k++)
      {
        if (!combatants[k].dead)
        {
          int x = screenX[k] - 1;
          int y = screenY[k] - 5 + bobOffset + offsetY[k];
          if (statusIcon1[k + 0] != -1)
          {
            g.drawImage(GameCore.loadImage(statusIcon1[k + 0]), x, y, 20);
            if (statusIcon2[k + 0] != -1)
            {
              g.drawImage(GameCore.loadImage(statusIcon2[k + 0]), x + 4, y, 20);
            }
          }
          if (statusIcon1[k + 5] != -1)
          {
            g.drawImage(GameCore.loadImage(statusIcon1[k + 5]), x + 12, y, 20);
            if (statusIcon2[k + 5] != -1)
            {
              g.drawImage(GameCore.loadImage(statusIcon2[k + 5]), x + 12 + 4, y, 20);
            }
          }
        }
      }
      for (int k = 2; k < combatantCount; k++)
      {
        if (!combatants[k].dead)
        {
          int cx = spriteCenterX(k);
          int y = screenY[k] + offsetY[k];
          if (statusIcon1[k + 0] != -1)
          {
            int h = 6 + GameCore.loadImage(statusIcon1[k + 0]).getHeight();
            g.drawImage(GameCore.loadImage(statusIcon1[k + 0]), cx - 12, y - h + bobOffset, 20);
            if (statusIcon2[k + 0] != -1)
            {
              g.drawImage(GameCore.loadImage(statusIcon2[k + 0]), cx - 12 + 4, y - h + bobOffset, 20);
            }
          }
          if (statusIcon1[k + 5] != -1)
          {
            int h = 6 + GameCore.loadImage(statusIcon1[k + 5]).getHeight();
            g.drawImage(GameCore.loadImage(statusIcon1[k + 5]), cx, y - h + bobOffset, 20);
            if (statusIcon2[k + 5] != -1)
            {
              g.drawImage(GameCore.loadImage(statusIcon2[k + 5]), cx + 4, y - h + bobOffset, 20);
            }
          }
        }
      }
    }
  }

  /**
   * Hero bars sit at fixed places in the banner; an enemy's 40 px HP bar is centred on its sprite
   * (centre - 20) above it. Dead enemies get no bar, and no bar is drawn while a kind-21 skill's
   * script runs.
   */
  private static void drawCombatantBars(Graphics g, int index)
  {
    if ((battleState == 12) && (defaultOp.kind == 21))
    {
      return;
    }
    if ((combatants[index].dead) && (index > 1))
    {
      return;
    }
    int barOffset = spriteCenterX(index) - 20 - screenX[index];
    int lift = 4 - offsetY[index];
    if (index == 0)
    {
      drawBar(g, hpBarX1, hpBarY1 + 0, 40, 2, combatants[0].hp, combatants[0].maxHp, 0);
      drawBar(g, mpBarX1, mpBarY1 + 0, 40, 2, combatants[0].mp, combatants[0].maxMp, 1);
      return;
    }
    if (index == 1)
    {
      drawBar(g, hpBarX2, hpBarY2 + 0, 40, 2, combatants[1].hp, combatants[1].maxHp, 0);
      drawBar(g, mpBarX2, mpBarY2 + 0, 40, 2, combatants[1].mp, combatants[1].maxMp, 1);
      return;
    }
    drawBar(g, screenX[index] + barOffset, screenY[index] - lift, 40, 2, combatants[index].hp, combatants[index].maxHp, 0);
  }

  /**
   * Fills barW * curVal / maxVal of a bar, green for style 0 and cyan otherwise, inside a 1 px
   * black border with a white tick at the fill's end. Example: 75 of 100 on 40 px fills 30 px.
   */
  public static void drawBar(Graphics g, int barX, int barY, int barW, int barH, int curVal, int maxVal, int style)
  {
    int fillW = barW * curVal / maxVal;
    g.setColor(0, 0, 0);
    g.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
    if (style == 0)
    {
      g.setColor(0, 152, 15);
      g.fillRect(barX, barY, barW, barH);
      g.setColor(0, 255, 25);
      g.fillRect(barX, barY, fillW, barH);
    }
    else
    {
      g.setColor(0, 112, 131);
      g.fillRect(barX, barY, barW, barH);
      g.setColor(0, 218, 255);
      g.fillRect(barX, barY, fillW, barH);
    }
    g.setColor(255, 255, 255);
    g.fillRect(barX + fillW - 1, barY, 1, barH);
  }

  /**
   * The message box is drawn only while a list is open.
   */
  private static void drawBattleDialog(Graphics g)
  {
    if ((!panels[0].hidden) || (!panels[1].hidden) || (!itemPanel.hidden))
    {
      GameCore.drawMessage(g);
    }
  }

  /**
   * Moves the damage and healing numbers for one frame. Each kind is moved once per frame: its
   * rise speed shrinks by 3 every second frame (damage) or by 2 every third frame (healing), so
   * the numbers arc up and fall. Each digit takes over its neighbour's earlier position, so the
   * digits trail one another. Sprites are positioned in 16.16 fixed point.
   */
  private static void drawDamageNumbers(Graphics g)
  {
    if ((actionTargets[0] != -1) && (stateTimer < 10) && (battleState != 17) && (battleState != 18))
    {
      int k = 0;
      int slot = 0;
      boolean damageMoved = false;
      boolean healMoved = false;
      while ((k < combatantCount) && (actionTargets[k] != -1))
      {
        int side = activeSide[k];
        // move each kind of number only once per frame
        if (((side == 0) && (!damageMoved)) || ((side == 1) && (!healMoved)))
        {
          if (side == 0)
            damageMoved = true;
          else
            healMoved = true;
          if ((side == 0) && (stateTimer % 2 == 0))
          {
            historyDelta[side] -= 3;
          }
          else if ((side == 1) && (stateTimer % 3 == 0))
          {
            historyDelta[side] -= 2;
          }
          if ((stateTimer % 2 == 0) && (side == 0))
          {
            if (GameCore.combatStarted)
              damageOffset[0 + side]++;
            else
              damageOffset[historyCount[side] * 2 + side]--;
          }
          for (int n = 0; n < historyCount[side]; n++)
          {
            if (GameCore.combatStarted)
            {
              hpHistory[(historyCount[side] - n) * 2 + side] = hpHistory[(historyCount[side] - n - 1) * 2 + side];
              damageOffset[(historyCount[side] - n) * 2 + side] = damageOffset[(historyCount[side] - n - 1) * 2 + side];
            }
            else
            {
              hpHistory[n * 2 + side] = hpHistory[(n + 1) * 2 + side];
              damageOffset[n * 2 + side] = damageOffset[(n + 1) * 2 + side];
            }
          }
          if (GameCore.combatStarted)
            hpHistory[0 + side] += historyDelta[side];
          else
            hpHistory[historyCount[side] * 2 + side] += historyDelta[side];
        }
        // Digits are centred on the target by half their total width at 14 px per digit; hero
        // targets use a fixed 14.
        int width = actionCounts[k] * 14 >> 1;
        if ((actionTargets[k] == 0) || (actionTargets[k] == 1))
        {
          width = 14;
        }
        if (actionDigits[k][0] != 10001)
        {
          for (int n = actionCounts[k] - 1; n >= 0; n--)
          {
            GameCore.animDone[actionSlots[slot][n * 2 + side]] = false;
            GameCore.setAnimationFrame(actionSlots[slot][n * 2 + side], actionDigits[k][n]);
            GameCore.combatPosX[actionSlots[slot][n * 2 + side] * 2] = spriteCenterX(actionTargets[k]) + width + damageOffset[n * 2 + side] << 16;
            GameCore.combatPosY[actionSlots[slot][n * 2 + side] * 2] = spriteCenterY(actionTargets[k]) - hpHistory[n * 2 + side] << 16;
          }
        }
        else
        {
          // Entries marked 10001 draw the note text instead of digits.
          GameCore.drawString(g, spriteCenterX(actionTargets[k]) - (noteWidth >> 1) + damageOffset[side], spriteCenterY(actionTargets[k]) - 10 - hpHistory[side], labelNote);
        }
        k++;
        slot++;
      }
    }
  }

  /**
   * Turns the results into the number display: values from -9998 to 0 heal and are shown as
   * positive, 1 to 9998 are damage, and 10001 shows the note. Each value is split into up to four
   * digits without leading zeros: 1234 gives 4, 3, 2, 1; 50 gives 0, 5 with two places; 0 shows
   * one 0. Dead targets are collected, and an enemy death switches to state 17.
   */
  private static void showDamage(int[] damage, int[] targets)
  {
    int dead = 0;
    battleState = 10;
    stateTimer = 9;
    // -10000 means nothing to show: the timer is left at 9, so the wait ends on the next frame.
    if (damage[0] == -10000)
    {
      return;
    }
    for (int k = 0; k < 4; k++)
    {
      for (int j = 0; j < 2; j++)
      {
        hpHistory[k * 2 + j] = 0;
        damageOffset[k * 2 + j] = 0;
        historyCount[j] = 0;
      }
    }
    int k;
    for (k = 0; (k < combatantCount) && (targets[k] != -1) && (activeSide[k] != 10001); k++)
    {
      // negative values are healing, 10001 shows the note text
      if ((damage[k] <= 0) && (damage[k] > -9999))
      {
        damage[k] = -damage[k];
        activeSide[k] = 1;
        historyDelta[activeSide[k]] = 6;
      }
      else if ((damage[k] > 0) && (damage[k] < 9999))
      {
        activeSide[k] = 0;
        historyDelta[activeSide[k]] = 7;
      }
      else if (damage[k] == 10001)
      {
        activeSide[k] = 1;
        historyDelta[activeSide[k]] = 6;
        actionDigits[k][0] = 10001;
        actionDigits[k][1] = 0;
        actionDigits[k][2] = 0;
        actionDigits[k][3] = 0;
      }
      if (combatants[targets[k]].dead)
      {
        deadIds[dead++] = targets[k];
        if ((targets[k] != 0) && (targets[k] != 1))
        {
          battleState = 17;
        }
      }
      actionTargets[k] = targets[k];
      if ((damage[k] > -9999) && (damage[k] < 9999))
      {
        actionDigits[k][0] = damage[k] % 10;
        actionDigits[k][1] = damage[k] % 100 / 10;
        actionDigits[k][2] = damage[k] % 1000 / 100;
        actionDigits[k][3] = damage[k] / 1000;
      }
      actionCounts[k] = 4;
      while ((actionCounts[k] != 1) && (actionDigits[k][actionCounts[k] - 1] == 0))
      {
        actionCounts[k]--;
      }
      // historyCount keeps the highest digit index seen per kind, so each kind's trail covers its
      // longest number.
      if ((k == 0) || (actionCounts[k] - 1 > historyCount[activeSide[k]]))
      {
        historyCount[activeSide[k]] = actionCounts[k] - 1;
      }
    }
    if (k < combatantCount)
    {
      actionTargets[k] = -1;
    }
    if (dead < combatantCount)
    {
      deadIds[dead] = -1;
    }
    stateTimer = 0;
  }

  /**
   * Rebuilds targetQueue by walking the combatants in direction dir from the current target,
   * wrapping at both ends and skipping the dead except for kind 5. Single kinds stop at the first
   * match; group kinds 2 to 4 go round once and collect every match. Example: enemies 2, 3 and 4
   * with 3 dead, from 2 forward, give 4. With no match, the last index visited is queued.
   */
  private static void moveTarget(int dir)
  {
    int step = dir;
    int target;
    int start = target = targetQueue[0];
    for (int k = 0; k < combatantCount; k++)
    {
      targetQueue[k] = -1;
    }
    int j = 0;
    if ((actionKind >= 2) && (actionKind <= 5))
    {
      // For group kinds the first index reached becomes the stop point, so every combatant is
      // visited exactly once.
      start = -1;
    }
    while (true)
    {
      if ((target += step) >= combatantCount)
        target = 0;
      else if (target < 0)
        target = combatantCount - 1;
      if (target == start)
      {
        break;
      }
      if (start == -1)
      {
        start = target;
      }
      if ((combatants[target].dead) && (actionKind != 5))
      {
        continue;
      }
      if (actionKind == 0)
      {
        if (combatants[target].isHero)
        {
          continue;
        }
        targetQueue[j] = target;
        j++;
      }
      else
      {
        if (actionKind != 1)
        {
          // group targets collect every match
          if (actionKind == 2)
          {
            if (combatants[target].isHero)
            {
              continue;
            }
          }
          else if (actionKind == 3)
          {
            if (!combatants[target].isHero)
            {
              continue;
            }
          }
          else if ((actionKind != 4) && (actionKind == 5))
          {
            if ((combatants[target].dead) && (combatants[target].isHero))
            {
              targetQueue[j] = target;
              j++;
              break;
            }
            continue;
          }
          targetQueue[j] = target;
          j++;
          continue;
        }
        if (!combatants[target].isHero)
        {
          continue;
        }
        targetQueue[j] = target;
        j++;
      }
      break;
    }
    if (j == 0)
    {
      targetQueue[j] = target;
    }
  }

  /**
   * Centre from the sprite's top-left plus half its image size.
   */
  private static int spriteCenterX(int index)
  {
    return screenX[index] + (GameCore.loadImage(combatants[index].imageId).getWidth() >> 1);
  }

  private static int spriteCenterY(int index)
  {
    return screenY[index] + (GameCore.loadImage(combatants[index].imageId).getHeight() >> 1);
  }

  /**
   * A dead actor skips to the next turn; a living one chooses a command.
   */
  private static void startTurn()
  {
    if (combatants[activeIndex].dead)
      battleState = 100;
    else
      battleState = 0;
    skipDraw = false;
  }

  /**
   * Advances to the next actor that is alive and not stunned. Every living actor passed, stunned
   * ones included, first regenerates by percent of current HP and MP (80 HP at 10 gives 88, capped
   * at the maximum) and has its status effects applied and shown. Status icons are then refreshed
   * and the turn starts through state 11 once the numbers finish.
   */
  private static void nextTurn()
  {
    boolean dead;
    do
    {
      turnCursor = (turnCursor + 1) % combatantCount;
      activeIndex = turnOrder[turnCursor];
      dead = combatants[activeIndex].dead;
      int[] damage = new int[1];
      int[] targets = new int[2];
      if (!dead)
      {
        // regeneration and status effects at the start of the turn
        int hp = combatants[activeIndex].hp;
        int maxhp = combatants[activeIndex].maxHp;
        int newHp;
        if ((newHp = hp + hp * combatants[activeIndex].hpRegen / 100) > maxhp)
          newHp = maxhp;
        combatants[activeIndex].hp = newHp;
        int mp = combatants[activeIndex].mp;
        int maxmp = combatants[activeIndex].maxMp;
        int newMp;
        if ((newMp = mp + mp * combatants[activeIndex].mpRegen / 100) > maxmp)
          newMp = maxmp;
        combatants[activeIndex].mp = newMp;
        targetQueue[0] = activeIndex;
        targetQueue[1] = -1;
        int[] info;
        GameCore.battleMidX = (info = centerOf(targetQueue))[0];
        GameCore.battleMidY = info[1];
        damage[0] = combatants[activeIndex].applyEffects();
        targets[0] = combatants[activeIndex].warriorIndex;
        targets[1] = -1;
        showDamage(damage, targets);
      }
    }
    while ((dead) || (combatants[activeIndex].stunned));

    for (int k = 0; k < combatantCount; k++)
    {
      setStatusIcon(k, combatants[k].goodSpell, 0);
      setStatusIcon(k, combatants[k].badSpell, 5);
      targetQueue[k] = -1;
    }
    bounceOffsets[cursorIndex] = 0;
    bounceX = 0;
    skipDraw = false;
    playerTurn = combatants[activeIndex].isHero;
    // Zeroing the cost hides the enemy skill name box until a new skill is loaded.
    defaultOp.cost = 0;
    if (playerTurn)
    {
      cursorIndex = lastCursor[activeIndex];
    }
    if (!combatants[activeIndex].dead)
    {
      battleState = 11;
      return;
    }
    if (playerTurn)
    {
      battleState = 16;
      return;
    }
    battleState = 18;
  }

  /**
   * Chooses an enemy's action and steps it forward. Nothing happens while battleState is 1, so the
   * enemy waits there for its script; the action then resolves, the numbers show, and state 15
   * steps it back.
   */
  private static void runEnemyTurn()
  {
    if ((!combatants[activeIndex].dead) && (battleState != 1))
    {
      // Spells are re-sorted against the current MP before each choice.
      sortEnemySpells();
      chooseEnemyAction();
      GameCore.battleCenterX = spriteCenterX(activeIndex);
      GameCore.battleCenterY = spriteCenterY(activeIndex);
      int[] info;
      GameCore.battleMidX = (info = centerOf(targetQueue))[0];
      GameCore.battleMidY = info[1];
      GameCore.cursorIndex = combatantIds[targetQueue[0]];
      GameCore.combatStarted = GameCore.battleCenterX < GameCore.battleMidX;
      targetMode = 1;
      battleState = 14;
    }
  }

  /**
   * Steps the actor out 2 px per frame; at 8 px (four frames) it starts its skill script.
   */
  private static void stepForward()
  {
    GameCore.combatOffsetX[combatantIds[activeIndex]] += 2;
    if (GameCore.combatOffsetX[combatantIds[activeIndex]] < 8)
    {
      return;
    }
    GameCore.combatOffsetX[combatantIds[activeIndex]] = 8;
    battleState = 1;
    actionEntity = GameCore.addEntity(defaultOp.scriptId);
  }

  /**
   * Steps back 2 px per frame to its place, then ends the turn.
   */
  private static void stepBack()
  {
    GameCore.combatOffsetX[combatantIds[activeIndex]] -= 2;
    if (GameCore.combatOffsetX[combatantIds[activeIndex]] > 0)
    {
      return;
    }
    GameCore.combatOffsetX[combatantIds[activeIndex]] = 0;
    battleState = 100;
  }

  /**
   * Picks an enemy action uniformly from a pool. Basic (3) is always in it; heal (0) is added when
   * a living enemy is at half HP or below and heals are known; afflict (1) when a hero has no bad
   * status and harmful spells are known; attack (2) when attack spells are known. A kind-6 bad
   * status leaves only basic. Example: a wounded ally and attack spells give the pool 3, 0, 2,
   * each a third.
   */
  private static void chooseEnemyAction()
  {
    int actionCount = 0;
    int[] actions = new int[4];
    int[] actionIndex;
    (actionIndex = new int[2])[0] = -1;
    actionIndex[1] = -1;
    actions[0] = 3;
    actionCount++;
    // heal a wounded ally
    for (int k = 2; k < combatantCount; k++)
    {
      if ((!combatants[k].dead) && (combatants[k].hp <= combatants[k].maxHp >> 1) && (combatants[activeIndex].spellCounts[0] > 0))
      {
        if (actionIndex[0] != activeIndex)
        {
          actionIndex[0] = k;
        }
        if (actionCount == 1)
        {
          actions[actionCount] = 0;
          actionCount++;
        }
      }
    }
    // afflict a hero without a status effect
    for (int k = 0; k < 2; k++)
    {
      if ((!combatants[k].dead) && (combatants[k].badSpell.kind == -1) && (combatants[activeIndex].spellCounts[1] > 0))
      {
        if (actionIndex[1] == 0)
        {
          actionIndex[1] = (GameCanvas.nextRandom() >> 16) % 2;
        }
        else
        {
          actionIndex[1] = k;
        }
        if (actions[actionCount - 1] != 1)
        {
          actions[actionCount] = 1;
          actionCount++;
        }
      }
    }
    // The default target is a random hero, switched to the other if the one drawn is dead.
    int target = (GameCanvas.nextRandom() >> 16) % 2;
    if (combatants[target].dead)
    {
      target = (target + 1) % 2;
    }
    targetQueue[0] = target;
    targetQueue[1] = -1;
    if (combatants[activeIndex].spellCounts[2] > 0)
    {
      actions[actionCount] = 2;
      actionCount++;
    }
    if (combatants[activeIndex].badSpell.kind == 6)
    {
      actionCount = 1;
    }
    if (actionCount > 0)
    {
      int randAction = GameCanvas.randomBelow(actionCount);
      if (actions[randAction] == 0)
      {
        int id = GameCanvas.randomBelow(combatants[activeIndex].spellCounts[0]);
        loadSkill(combatants[activeIndex].healSpells[id], activeIndex, false);
        targetQueue[0] = actionIndex[0];
        targetQueue[1] = -1;
        return;
      }
      if (actions[randAction] == 1)
      {
        int id = GameCanvas.randomBelow(combatants[activeIndex].spellCounts[1]);
        loadSkill(combatants[activeIndex].harmfulSpells[id], activeIndex, false);
        targetQueue[0] = actionIndex[1];
        targetQueue[1] = -1;
        return;
      }
      if (actions[randAction] == 2)
      {
        int id = GameCanvas.randomBelow(combatants[activeIndex].spellCounts[2]);
        loadSkill(combatants[activeIndex].attackSpells[id], activeIndex, false);
        // A group skill also hits the other hero when that hero is alive.
        if ((defaultOp.targeting == 2) && (!combatants[(targetQueue[0] + 1) % 2].dead))
        {
          targetQueue[1] = (targetQueue[0] + 1) % 2;
          targetQueue[2] = -1;
        }
        return;
      }
      if (actions[randAction] == 3)
      {
        if (combatants[activeIndex].spellCounts[3] > 0)
        {
          int id = GameCanvas.randomBelow(combatants[activeIndex].spellCounts[3]);
          loadSkill(combatants[activeIndex].basicSpells[id], activeIndex, false);
        }
        else
        {
          // Without affordable free spells the enemy falls back to spell 1.
          loadSkill(1, activeIndex, false);
        }
        if ((defaultOp.targeting == 2) && (!combatants[(targetQueue[0] + 1) % 2].dead))
        {
          targetQueue[1] = (targetQueue[0] + 1) % 2;
          targetQueue[2] = -1;
        }
        return;
      }
    }
  }

  /**
   * Sets a combatant's status icons at index (0 good, 5 bad) from the effect kind. Kinds 12, 14,
   * 15 and 20 choose the overlay by the sign of power: 14 and 15 test power >= 0, while 12 and 20
   * test power <= 0. Kinds without an icon clear both slots.
   */
  private static void setStatusIcon(int target, GameObject skillD, int index)
  {
    switch (skillD.kind)
    {
      case 1:
        statusIcon1[target + index] = 1594;
        statusIcon2[target + index] = -1;
        return;
      case 2:
        statusIcon1[target + index] = 1591;
        statusIcon2[target + index] = -1;
        return;
      case 3:
        statusIcon1[target + index] = 1590;
        statusIcon2[target + index] = -1;
        return;
      case 6:
        statusIcon1[target + index] = 1592;
        statusIcon2[target + index] = -1;
        return;
      case 12:
      {
        int slot;
        if (skillD.power <= 0)
        {
          slot = index;
          statusIcon2[target + index] = 1596;
        }
        else
        {
          slot = index;
          statusIcon2[target + index] = 1597;
        }
        if ((skillD.icon >= 0) && (skillD.icon >= 5))
        {
          statusIcon1[target + slot] = 1380 + skillD.icon;
          return;
        }
        break;
      }
      case 14:
        if (skillD.power >= 0)
        {
          statusIcon2[target + index] = 1596;
        }
        else
        {
          statusIcon2[target + index] = 1597;
        }
        statusIcon1[target + index] = 1377;
        return;
      case 15:
        if (skillD.power >= 0)
        {
          statusIcon2[target + index] = 1596;
        }
        else
        {
          statusIcon2[target + index] = 1597;
        }
        statusIcon1[target + index] = 1376;
        return;
      case 18:
        statusIcon1[target + index] = 1599;
        statusIcon2[target + index] = -1;
        return;
      case 19:
        statusIcon1[target + index] = 1595;
        statusIcon2[target + index] = -1;
        return;
      case 20:
        if (skillD.power <= 0)
        {
          statusIcon2[target + index] = 1596;
        }
        else
        {
          statusIcon2[target + index] = 1597;
        }
        statusIcon1[target + index] = 1598;
        return;
      default:
        statusIcon1[target + index] = -1;
        statusIcon2[target + index] = -1;
        break;
    }
  }

  /**
   * Only records the request; tick applies it on the next update call, so a screen can be
   * requested in the middle of its own update.
   */
  static void setScreen(int screen)
  {
    nextScreen = screen;
  }

  /**
   * Called once with update true and once with it false each frame. A pending switch is applied at
   * the start of an update, which runs the new screen's init before its first update. A draw call
   * while a switch is waiting returns without drawing, so an uninitialized screen is never
   * painted.
   */
  static void tick(boolean update, Graphics graphics)
  {
    boolean firstIt = false;
    if ((update) && (nextScreen != 0))
    {
      pendingScreen = nextScreen;
      nextScreen = 0;
      firstIt = true;
    }
    if ((!update) && (nextScreen != 0))
    {
      return;
    }
    switch (pendingScreen)
    {
      case 1:
        if (firstIt)
        {
          initBattle();
        }
        if (update)
        {
          updateBattle();
          return;
        }
        drawBattle(graphics);
        return;
      case 2:
        if (firstIt)
        {
          GameWorld.enterWorld();
        }
        if (update)
        {
          GameWorld.update();
          return;
        }
        GameWorld.paint(graphics);
        return;
      case 3:
        if (firstIt)
        {
          initMenuScreen();
        }
        if (update)
        {
          updateMenuScreen();
          return;
        }
        drawMenuScreen(graphics);
        return;
      case 4:
        if (firstIt)
        {
          initIntro();
        }
        if (update)
        {
          updateIntro();
          return;
        }
        drawIntro(graphics);
        return;
      case 5:
        if (firstIt)
        {
          initStatusScreen();
        }
        if (update)
        {
          updateStatusScreen();
          return;
        }
        drawStatusScreen(graphics);
        break;
      // Screen 6 immediately requests the intro screen instead.
      case 6:
        setScreen(4);
        return;
      default:
        break;
    }
  }
}
