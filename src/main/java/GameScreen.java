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
  static int scriptArg0;
  static int scriptArg1;
  static int scriptArg2;
  static int[] pendingIds;
  public static final String labelMenu = new String(Engine.getText(125));
  public static final String labelNext = new String(Engine.getText(36));
  public static int stateFlags;
  static Image titleImage;
  static Image splashImage1;
  static Image splashImage2;
  public static int introState;
  static int phaseTimer;
  static int fadeCounter;
  static boolean showTitle;
  static boolean showSplash1;
  static boolean showSplash2;
  static boolean fadeOut;
  static boolean startGame;
  static int clipX;
  static int clipY;
  static int clipW;
  static int clipH;
  static int fadeWidth;
  static int touchX;
  static int touchY;
  public static ListMenu infoPanel;
  public static boolean battleActive;
  public static boolean menuOpen;
  public static boolean itemMenuOpen;
  public static boolean skipInput;
  public static boolean enemyInfoShown;
  public static boolean pendingAction;
  public static boolean needReload;
  public static boolean turnLocked;
  public static int menuMode;
  public static String headerText;
  public static int listOffset;
  public static int encounterId;
  public static boolean hasStats;
  public static int statsCode;
  public static int[] statsValues;
  public static int statsA;
  public static int statsB;
  public static int statsC;
  public static String timeHour;
  public static String timeMinute;
  public static String dateDay;
  public static String dateMonth;
  public static String dateYear;
  public static String[] dialogLines = new String[3];
  public static int[] atkStats = new int[2];
  public static int[] defStats = new int[2];
  public static int[] resistValues = new int[12];
  public static int[] hpCurrent = new int[2];
  public static int[] hpMaxValue = new int[2];
  public static int[] mpCurrent = new int[2];
  public static int[] mpMaxValue = new int[2];
  static Script sceneData;
  public static final String labelOverlayA = new String(Engine.getText(20));
  public static final String labelOverlayB = new String(Engine.getText(21));
  public static final String labelExit = new String(Engine.getText(125));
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
  public static boolean playerTurn;
  public static int activeIndex;
  public static int battleState;
  public static int cursorIndex;
  public static Combatant[] combatants;
  public static int[] turnOrder;
  public static int turnCursor;
  public static int combatantCount;
  public static int[] targetQueue;
  public static int[] deadIds;
  public static int[] screenX;
  public static int[] screenY;
  public static int[] actionTargets;
  public static int[] actionCounts;
  public static int[][] actionDigits;
  public static int resultFlag;
  public static int stateTimer;
  public static int actionKind;
  public static boolean skipDraw;
  public static int endReason;
  public static int targetMode;
  public static int[] dropItems;
  public static int expReward;
  public static int goldReward;
  public static int pendingTargetId;
  public static int[] combatantIds;
  public static int[] bounceOffsets;
  public static int menuId;
  public static int bounceX;
  public static int[] lastCursor;
  public static int[] defaultActions;
  public static int hitChance;
  public static int[] statusIcon1;
  public static int bobOffset;
  public static int bobStep;
  public static int[] statusIcon2;
  public static int frameCount;
  public static int goldMultiplier;
  public static int expMultiplier;
  public static int flashIndex;
  public static int paletteIndex;
  public static int[] hpHistory;
  public static int[] historyCount;
  public static int[] historyDelta;
  public static int[] damageOffset;
  public static int[] offsetX;
  public static int[] offsetY;
  public static int pendingIdx;
  public static int tempBonus;
  public static boolean turnRunning;
  public static int battleMode;
  public static boolean itemSelected;
  public static boolean[] hasTarget;
  public static boolean bossPresent;
  public static final int panelWidth;
  public static final int panelHeight;
  public static final int panelX;
  public static Skill defaultOp;
  public static int pendingOp;
  public static int pendingFlag;
  public static final int[] flashColors;
  public static final int flashCount;
  public static final int[] flashPalette;
  public static final int flashPaletteCount;
  public static int[][] actionSlots;
  public static int[] activeSide;
  public static final int bannerTop;
  public static final int bannerHeight;
  public static final int iconY1;
  public static final int iconY2;
  public static final int iconX;
  public static final int iconY;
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
  public static final int noteWidth;
  public static ListMenu[] panels;
  public static ListMenu itemPanel;
  public static int fadeStart;
  public static int infoY;
  public static int infoWidth;
  public static int infoHeight;
  public static int[] enemyIds;
  public static int[] enemyLevels;
  public static int difficulty;
  public static boolean battleEnded;
  static int pendingScreen;
  static int nextScreen;

  static
  {
    Engine.stringWidth(labelExit);
    labelRetreat = new String(Engine.getText(36));
    labelNone = new String(Engine.getText(528));
    labelLevel = new String(Engine.getText(529));
    labelHp = new String(Engine.getText(530));
    labelMp = new String(Engine.getText(531));
    labelAttack = new String(Engine.getText(532));
    labelBattleHeader = new String(Engine.getText(533));
    new String(Engine.getText(534));
    new String(Engine.getText(535));
    labelExpPrefix = new String(Engine.getText(526));
    labelGoldPrefix = new String(Engine.getText(527));
    labelSlash = new String(Engine.getText(536));
    Engine.stringWidth(labelSlash);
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
    panelWidth = GameCanvas.width * 8 / 10;
    panelHeight = GameCanvas.height * 7 / 10 - 45;
    panelX = GameCanvas.width - panelWidth >> 1;
    pendingOp = -1;
    pendingFlag = 0;
    flashColors = new int[] { 0, 68, 85, 0, 84, 105, 0, 105, 111, 0, 121, 125, 0, 105, 111, 0, 84, 105 };
    flashCount = flashColors.length / 3;
    flashPalette = new int[] { 255, 255, 255, 30, 210, 255, 15, 170, 250, 30, 210, 255 };
    flashPaletteCount = flashPalette.length / 3;
    actionSlots = new int[4][8];
    bannerTop = GameCanvas.height * 70 / 100 + 0;
    bannerHeight = GameCanvas.height - bannerTop - 15 + 1;
    iconY1 = GameCanvas.height * 77 / 100;
    iconY2 = GameCanvas.height * 77 / 100;
    iconX = GameCanvas.width >> 1;
    iconY = GameCanvas.height * 70 / 100;
    hpBarX1 = GameCanvas.width * 23 / 100;
    hpBarY1 = GameCanvas.height * 83 / 100;
    mpBarX1 = GameCanvas.width * 23 / 100;
    mpBarY1 = GameCanvas.height * 89 / 100;
    hpBarX2 = GameCanvas.width * 55 / 100;
    hpBarY2 = GameCanvas.height * 83 / 100;
    mpBarX2 = GameCanvas.width * 55 / 100;
    mpBarY2 = GameCanvas.height * 89 / 100;
    labelSelect = new String(Engine.getText(35));
    labelLeft = new String(Engine.getText(20));
    labelRight = new String(Engine.getText(21));
    labelBack = new String(Engine.getText(36));
    labelNote = new String(Engine.getText(39));
    noteWidth = Engine.stringWidth(labelNote);
    panels = new ListMenu[2];
    fadeStart = 0;
    infoY = bannerTop - 22;
    infoWidth = GameCanvas.width;
    infoHeight = 22;
    pendingScreen = 0;
    nextScreen = 0;
  }

  static void runInstruction(Script event, int i, byte byte0, byte byte1, byte byte2)
  {
    boolean int_only = false;
    int num = -3;
    short opcode = (short)((short)(byte0 & 0xff) << 0 | (short)(byte1 & 0xff) << 8);
    short opcode2 = (short)((short)(byte1 & 0xff) << 0 | (short)(byte2 & 0xff) << 8);

    switch (i)
    {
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
      case 6:
        int_only = true;
      case 7:
        if (int_only)
        {
          event.registers[byte2] = event.registers[byte0] * event.registers[byte2];
          return;
        }
        event.registers[byte0] *= opcode2;
        return;
      case 8:
        int_only = true;
      case 9:
        event.registers[byte0] = int_only ? (int)opcode2 : event.registers[byte1];
        return;
      case 10:
        int_only = true;
      case 11:
        Engine.gameVars[byte0] = int_only ? (int)opcode2 : event.registers[byte1];
        return;
      case 12:
        int_only = true;
      case 13:
        event.registers[byte0] = int_only ? (int)opcode2 : Engine.gameVars[byte1];
        return;
      case 15:
        int_only = true;
      case 14:
        // 14 jumps always, 15 only when register 0 holds 1
        if (!int_only)
        {
          num = -2;
        }
        if (((int_only) && (event.registers[0] == 1)) || (num == -2))
        {
          event.programCounter = opcode;
          event.programCounter -= 2;
        }
        break;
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
        if (event.registers[event.code[event.opcodeIndex + 1]] < j)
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
        event.waitFrames = opcode;
        break;
      case 28:
        event.registers[byte0] = GameCanvas.width;
        break;
      case 29:
        event.registers[byte0] = GameCanvas.height;
        break;
      case 30:
        event.registers[byte0] = GameCanvas.centerX;
        break;
      case 31:
        event.registers[byte0] = GameCanvas.centerY;
        break;
      case 32:
      {
        int RightSoftKeyIndex = event.registers[14];
        GameCanvas.menus[byte0] = new ListMenu(event.registers[10], event.registers[11], event.registers[12], event.registers[13], RightSoftKeyIndex);
        GameCanvas.activeMenu = byte0;
        event.registers[15] = byte0;
        if (event.registers[25] == 1)
        {
          GameCanvas.menus[byte0].showBorder = true;
        }
        break;
      }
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
          GameCanvas.menus[byte0].focused = false;
          GameCanvas.menus[byte0].hide();
        }
        break;
      case 36:
        if ((GameCanvas.menus[byte0].cursor < 0) && (!GameCanvas.menus[byte0].alwaysFocusable))
        {
          break;
        }
        if ((GameCanvas.activeMenu != 0) || (Engine.mode == 0))
        {
          GameCanvas.menus[GameCanvas.activeMenu].focused = false;
        }
        GameCanvas.menus[byte0].focused = true;
        GameCanvas.activeMenu = byte0;
        break;
      case 43:
        switch (byte1)
        {
          case 0:
            event.registers[byte2] = GameCanvas.menus[byte0].x;
            break;
          case 1:
            event.registers[byte2] = GameCanvas.menus[byte0].x + GameCanvas.menus[byte0].width;
            break;
          case 2:
            event.registers[byte2] = GameCanvas.menus[byte0].y;
            break;
          case 3:
            event.registers[byte2] = GameCanvas.menus[byte0].y + GameCanvas.menus[byte0].height;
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
      case 44:
        event.registers[byte0] = opcode2 * GameCanvas.width / 100;
        break;
      case 45:
        event.registers[byte0] = opcode2 * GameCanvas.height / 100;
        break;
      case 46:
        GameCanvas.menus[byte0].entries[byte1][0] = byte2;
        GameCanvas.menus[byte0].labels[byte1] = new String(Engine.getText(byte2));
        break;
      case 47:
        event.registers[byte2] = GameCanvas.menus[byte0].entries[byte1][0];
        break;
      case 48:
        GameCanvas.menus[byte0].addItem(event.registers[20], event.registers[21], event.registers[22], event.registers[24], event.registers[23] == 1, event.registers[26], -1);
        break;
      case 49:
      {
        int unusedCount = 0;
        GameCanvas.menus[byte0].clear();
        GameCanvas.menus[byte0].focused = false;
        if (event.registers[14] > 0)
          GameCanvas.menus[byte0].softKeyIndex = event.registers[14];
        else
          GameCanvas.menus[byte0].softKeyIndex = 1;

        byte byte3 = byte2;
        if (byte2 == -1)
          return;
        int[] COLS = new int[0];
        byte[] my_flags = new byte[0];

        if (byte1 == 0)
        {
          stateFlags &= ~4;
          stateFlags |= 8;
          if (byte3 != 4)
          {
            COLS = Engine.inventoryIds;
            my_flags = Engine.inventoryCounts;
          }
          else
          {
            COLS = Engine.spellSlots;
            my_flags = new byte[COLS.length];
            for (int p = 0; p < my_flags.length; p++)
            {
              my_flags[p] = 1;
            }
          }
        }
        else if (byte1 == 1)
        {
          COLS = Engine.shopItems;
          my_flags = new byte[COLS.length];
          for (int p = 0; p < my_flags.length; p++)
          {
            my_flags[p] = 1;
          }
          stateFlags |= 4;
          stateFlags &= ~8;
        }

        for (int idx = 0; idx < COLS.length; idx++)
        {
          if (COLS[idx] != -1)
          {
            int name;
            int desc;
            int category;
            int type;
            if (byte3 != 4)
            {
              Engine.loadItem(COLS[idx]);
              name = Engine.data[0];
              desc = Engine.data[5];
              category = Engine.data[9];
              if (byte3 != 3)
              {
                type = Engine.data[6];
                // skip equipment the other hero is wearing
                if ((desc == 3) && (my_flags[idx] == 1))
                {
                  int itemid = -1;
                  if (type == 0)
                    itemid = 16;
                  else if (type == 1)
                    itemid = 18;
                  else if (type == 2)
                    itemid = 20;
                  int face = (Engine.currentHero + 1) % 2;
                  if ((itemid != -1) && (Engine.heroStats[face + itemid] == COLS[idx]))
                  {
                    continue;
                  }
                }
              }
              else
              {
                type = 3;
              }

              if ((event.registers[21] != 7) && (event.registers[21] != 134) && (event.registers[21] != 22))
              {
                int TA = Engine.data[3];
                int RA = Engine.data[4];
                int RF = 0;
                if (TA == 1)
                {
                  Engine.loadSpell(RA);
                  if ((Engine.data[7] == 8) || (Engine.data[7] == 9))
                  {
                    RF = 1;
                  }
                }
                if (RF != 0)
                  event.registers[21] = 12;
                else
                  event.registers[21] = 121;
              }
            }
            else
            {
              Engine.loadSpell(COLS[idx]);
              category = Engine.data[9];
              name = Engine.data[1];
              type = 4;
              desc = (idx & 1) == 1 ? 2 : 1;
              int spellType;
              switch (spellType = Engine.data[7])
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

            if (((type == byte3) || (byte3 == 6) || (byte3 == 7))
                && ((byte3 == 6) || (desc - 1 == Engine.currentHero) || (desc == 3)))
            {
              GameCanvas.menus[byte0].addItem(name, event.registers[21], my_flags[idx], COLS[idx], event.registers[23] == 1, event.registers[26], -1);
              GameCanvas.menus[byte0].setIcon(category);
            }
          }
        }
        break;
      }
      case 50:
      {
        ListMenu menu;
        (menu = GameCanvas.menus[byte0]).clear();
        menu.focused = false;
        menu.style = 1;
        for (int p = 0; p < 16; p++)
        {
          if (Engine.keyItems[p] != -1)
          {
            Engine.selectedItem = Engine.keyItems[p];
            Engine.loadKeyItem(Engine.keyItems[p]);
            int name = Engine.data[0];
            int category = Engine.data[1];
            int type = Engine.data[5];

            if (Engine.checkKeyItem(p, false))
            {
              if (type == 0)
              {
                menu.addItem(566, -1, 1, 567, true, 43, Engine.keyItems[p]);
                GameCanvas.menus[byte0].setIcon(-1);
              }
              else if (type == 2)
              {
                menu.addItem(566, -1, 1, 568, true, 43, Engine.keyItems[p]);
                GameCanvas.menus[byte0].setIcon(-1);
              }
            }
            else
            {
              menu.addItem(name, -1, 1, category, true, 43, Engine.keyItems[p]);
              GameCanvas.menus[byte0].setIcon(-1);
            }
          }
        }
        break;
      }
      case 51:
        Engine.openTextBox(event.registers[10], event.registers[11], event.registers[12], event.registers[13]);
        Engine.textBoxOpen = true;
        break;
      case 52:
        Engine.openDescriptionBox(event.registers[10], event.registers[11], event.registers[12], event.registers[13]);
        Engine.descriptionOpen = true;
        if (byte0 == 1)
          Engine.descriptionVisible = true;
        break;
      case 53:
      {
        boolean enemy = byte0 == 4;
        if (opcode2 >= 0)
        {
          short itemId = opcode2;
          if (byte0 == 1)
          {
            Engine.previewItem(itemId, true);
            stateFlags |= 1;
          }
          else if (byte0 == 2)
          {
            previewStatusEquip(itemId, true);
          }
          else if (byte0 == 0)
          {
            Engine.previewItem(itemId, true);
          }
          break;
        }
        if ((!enemy) && (GameCanvas.menus[2].cursor < 0))
          break;
        if (opcode2 == -2)
        {
          int[] entry = GameCanvas.menus[GameCanvas.activeMenu].entries[GameCanvas.menus[GameCanvas.activeMenu].selected];
          Engine.selectedItem = entry[6];
          previewStatusEquip(entry[3], false);
          break;
        }
        if (opcode2 == -4)
        {
          previewStatusEquip(GameCanvas.menus[GameCanvas.activeMenu].entries[GameCanvas.menus[GameCanvas.activeMenu].selected][3], false);
          break;
        }
        int order = -1;
        int itemid;
        if (opcode2 == -3)
        {
          if (enemy)
          {
            int side = activeIndex;
            if (panels[side].cursor < 0)
              break;
            itemid = panels[side].entries[panels[side].selected][3];
          }
          else
          {
            itemid = GameCanvas.menus[2].entries[GameCanvas.menus[2].selected][3];
          }
          Engine.loadSpell(itemid);
          int type = Engine.data[7];
          int effect1 = Engine.data[8];
          int effect1_target = Engine.data[3];
          int effect1_percent = Engine.data[5];
          if (byte0 == 2)
            previewStatusSpell(type, effect1, effect1_target, effect1_percent);
          else if (enemy)
            Engine.previewSpell(type, effect1, effect1_target * combatants[activeIndex].manaCost / 100, effect1_percent);
          break;
        }
        if (!enemy)
        {
          itemid = GameCanvas.menus[2].entries[GameCanvas.menus[2].selected][3];
          order = GameCanvas.menus[2].entries[GameCanvas.menus[2].selected][1];
        }
        else
        {
          if (itemPanel.cursor < 0)
            break;
          itemid = itemPanel.entries[itemPanel.selected][3];
        }

        Engine.loadItem(itemid);
        int ef1 = Engine.data[0];
        int ef2 = Engine.data[1];
        int power = Engine.data[2];
        if (order == 134)
          power >>= 1;
        int effect1 = Engine.data[3];
        int effect2 = Engine.data[4];
        int target = 0;
        int range = Engine.data[6];
        int element = Engine.data[7];
        int firePriority = Engine.data[8];
        boolean fire = false;
        if ((range == 0) || (range == 1) || (range == 2))
        {
          fire = true;
        }

        if (byte0 == 1)
          previewMenuItem(itemid, ef1, ef2, power, element, firePriority, fire, range, effect1, effect2);
        else if (byte0 == 2)
          previewStatusItem(itemid, ef1, ef2, power, element, firePriority, fire, range, effect1, effect2);
        else if (enemy)
          Engine.previewItemStats(itemid, ef1, ef2, power, element, firePriority, fire, range, effect1, effect2);
        break;
      }
      case 54:
        GameCanvas.menus[2].refresh();
        break;
      case 55:
      {
        int item;
        Engine.loadItem(item = GameCanvas.menus[GameCanvas.activeMenu].selectedId);
        int bonus = 0;
        int power = 0;
        int energy = Engine.data[2];
        // buy the item if there is enough money
        if (Engine.money[0] >= energy)
        {
          ListMenu.playConfirm();
          Engine.runScript(6);
          Engine.addItem(item);
          Engine.money[0] -= energy;
          GameCanvas.audio.playEffect(0);
          break;
        }
        GameCanvas.menus[GameCanvas.activeMenu].refresh();
        Engine.runScript(113);
        break;
      }
      case 56:
      {
        // sell the item for half its price
        ListMenu.playConfirm();
        Engine.runScript(133);
        int item;
        Engine.loadItem(item = GameCanvas.menus[GameCanvas.activeMenu].selectedId);
        int power;
        int bonus = (power = Engine.data[2]) >> 1;
        if (Engine.removeItem(item))
        {
          GameCanvas.menus[GameCanvas.activeMenu].removeEntry(GameCanvas.menus[GameCanvas.activeMenu].selected);
          if (GameCanvas.menus[GameCanvas.activeMenu].selected < 0)
          {
            backToMainMenu();
          }
          else
          {
            if (Engine.data[6] != 3)
            {
              for (int ti = 0; ti < 2; ti++)
              {
                for (int didx = 16; didx <= 20; didx += 2)
                {
                  if (item == Engine.heroStats[ti + didx])
                  {
                    Engine.unequip(ti, didx);
                  }
                }
              }
            }
            Engine.runScript(40);
          }
        }
        Engine.addGold(bonus);
        GameCanvas.audio.playEffect(1);
        break;
      }
      case 57:
        GameCanvas.menus[byte0].setEntryValues(event.registers[byte1], -1, byte2);
        break;
      case 58:
        GameCanvas.menus[byte0].setEntryValues(-1, event.registers[byte1], byte2);
        break;
      case 59:
        GameCanvas.menus[byte0].bindScript(event);
        break;
      case 60:
      {
        int listIndex = GameCanvas.menus[GameCanvas.activeMenu].selectedId;
        Engine.equipResult = Engine.equip(Engine.currentHero, listIndex, true);
        loadHeroStats(Engine.currentHero);
        break;
      }
      case 61:
      {
        int target = GameCanvas.menus[4].selected;
        int listIndex;
        Engine.loadItem(listIndex = GameCanvas.menus[2].selectedId);
        int a1 = Engine.data[3];
        int b1 = Engine.data[4];
        if (a1 == 1)
        {
          Engine.useItemOn(b1, target, false);
        }
        GameCanvas.menus[2].entries[GameCanvas.menus[2].selected][2]--;
        if (Engine.removeItem(listIndex))
        {
          GameCanvas.menus[2].removeEntry(GameCanvas.menus[2].selected);
          Engine.runScript(56);
          if (GameCanvas.menus[2].selected < 0)
          {
            returnToMainMenu();
          }
        }
        loadHeroStats(target);
        break;
      }
      case 62:
      {
        int target = 0;
        if (GameCanvas.menus[4] != null)
        {
          target = GameCanvas.menus[4].selected;
        }
        int listIndex;
        Engine.useItemOn(listIndex = GameCanvas.menus[2].selectedId, target, true);
        break;
      }
      case 63:
        GameCanvas.menus[2].hide();
        infoPanel = new ListMenu(GameCanvas.menus[2].x, GameCanvas.menus[2].y, GameCanvas.menus[2].width, GameCanvas.menus[2].height, 1);
        if (byte0 == 0)
          menuOpen = true;
        else if (byte0 == 1)
          itemMenuOpen = true;
        break;
      case 64:
        if (GameCanvas.menus[GameCanvas.activeMenu] != null)
        {
          event.registers[byte0] = GameCanvas.menus[GameCanvas.activeMenu].entries[GameCanvas.menus[GameCanvas.activeMenu].selected][1];
        }
        break;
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
      case 66:
        if ((byte2 != 3) && (byte2 != 5))
        {
          GameCanvas.menus[byte0].contentId = byte1;
        }
        else
        {
          GameCanvas.menus[byte0].message = new String(Engine.getText(event.registers[0]));
        }
        GameCanvas.menus[byte0].displayType = byte2;
        if (byte2 == 2)
        {
          GameCanvas.menus[byte0].scrollable = true;
        }
        break;
      case 67:
      case 68:
        if (opcode2 > 0)
        {
          if (i == 68)
            GameCanvas.menus[byte0].setLimit(opcode2, true);
          else
            GameCanvas.menus[byte0].setLimit(opcode2, false);
        }
        break;
      case 69:
      {
        // destination menu
        GameCanvas.menus[5] = new ListMenu(1, 1, GameCanvas.width - 3, GameCanvas.height - 3, 5);
        GameCanvas.menus[5].showBorder = true;
        int unused = 0;
        if ((Engine.gameVars[9] == 0) && (WorldMap.mapId != 1))
          GameCanvas.menus[5].addEntry(537, 109, 1, 0, true);
        GameCanvas.activeMenu = 5;
        for (int target = 0; target < 4; target++)
        {
          if ((Engine.gameVars[6 + target] != 0) && (WorldMap.mapId - 2 != target))
          {
            GameCanvas.menus[5].addEntry(537 + target + 1, 109, 1, target + 1, true);
          }
        }
        int action = byte0 == 0 ? 109 : 110;
        GameCanvas.menus[5].addEntry(542, action, 1, 5, true);
        WorldMap.inputState = 3;
        Input.setSoftKeyLabel(36, 0);
        Input.setSoftKeyAction(109, 0);
        break;
      }
      case 70:
      {
        int temp;
        WorldMap.teleport(temp = GameCanvas.menus[5].entries[GameCanvas.menus[5].selected][3]);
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
        GameCanvas.menus[byte0].cancelable = (byte1 == 1);
        break;
      case 73:
        EC.open();
        break;
      case 74:
        Engine.newGame();
        setScreen(2);
        break;
      case 75:
      {
        Engine.loadGame(false);
        boolean spells = false;
        int spell = Engine.itemIdBase(12);
        for (int k1 = 0; k1 < 16; k1++)
        {
          int item;
          if (((item = Engine.keyItems[k1]) != -1) && (item >= spell))
          {
            spells = true;
            break;
          }
        }
        int item = Engine.itemIdBase(6);
        if (((Engine.pendingItem != -1) && (Engine.pendingItem >= item)) || ((WorldMap.carriedItem != -1) && (WorldMap.carriedItem >= item)) || (spells))
        {
          Engine.runScript(60);
          Engine.pendingItem = -1;
          break;
        }
        GameCanvas.menus[0].focused = false;
        GameCanvas.menus[0].hide();
        setScreen(2);
        break;
      }
      case 76:
        event.registers[31] = Engine.runScript(opcode);
        break;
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
        GameCanvas.swapSoftKeys = byte0 == 0;
        Input.resetKeys();
        Input.resetKeys();
        break;
      case 80:
        Engine.loadGame(true);
        event.registers[31] = (Engine.loadSucceeded ? 1 : 0);
        Engine.pendingItem = -1;
        break;
      case 81:
        Engine.refreshRecords();
        needReload = true;
        break;
      case 82:
        GameCanvas.audio.play(byte0, byte1 == 1);
        break;
      case 83:
        if (Settings.soundEnabled)
        {
          GameCanvas.audio.stop();
        }
        Settings.soundEnabled = !Settings.soundEnabled;
        Engine.saveSettings();
        break;
      case 84:
        event.registers[byte0] = (Settings.soundEnabled ? 1 : 0);
        break;
      case 85:
        event.registers[byte0] = 1;
        break;
      case 86:
      {
        byte menuIndex = byte0;
        if (Engine.recordNames == null)
        {
          Engine.recordNames = Engine.listRecords();
        }
        String[] names;
        if ((names = Engine.recordNames) != null)
        {
          if (names.length == 0)
          {
            GameCanvas.menus[menuIndex].displayType = 3;
            GameCanvas.menus[menuIndex].message = new String(Engine.getText(557));
          }
          else
          {
            for (int id = 0; id < names.length / 2; id++)
            {
              boolean exists = false;
              for (int er = 0; er < Engine.profiles.length; er++)
              {
                if (Engine.profileName(er, 0).compareTo(names[id * 2 + 0]) == 0)
                {
                  exists = true;
                  break;
                }
              }
              if (!exists)
              {
                GameCanvas.menus[menuIndex].addTextEntry(names[id * 2 + 0], 124, id, id, true);
              }
            }
          }
        }
        else
        {
          GameCanvas.menus[menuIndex].displayType = 3;
          GameCanvas.menus[menuIndex].message = new String(Engine.getText(556));
        }
        GameCanvas.menuDirty = true;
        break;
      }
      case 87:
        if (Engine.recordNames != null)
        {
          String name;
          Engine.importRecord(name = Engine.recordNames[event.registers[byte0] * 2 + 0]);
          Engine.saveProfiles();
        }
        break;
      case 88:
      {
        byte menuIndex = byte0;
        for (int name = 0; name < Engine.profiles.length; name++)
        {
          GameCanvas.menus[menuIndex].addTextEntry(Engine.profileName(name, 0), 19, 1, name, true);
        }
        break;
      }
      case 89:
        Engine.removeProfile(event.registers[byte0]);
        Engine.saveProfiles();
        break;
      case 90:
        if (byte0 == 0)
          Engine.descriptionOpen = false;
        break;
      case 91:
        Input.setSoftKeyLabel(opcode2, byte0);
        break;
      case 92:
        Input.setSoftKeyAction(event.registers[byte1], byte0);
        break;
      case 93:
        event.registers[31] = Engine.runScript(event.registers[byte0]);
        break;
      case 94:
        Input.disableInput();
        break;
      case 95:
        Input.enableInput();
        break;
      case 96:
        event.registers[31] = Engine.createSprite(opcode, byte2, 0);
        break;
      case 97:
        event.registers[31] = Engine.createSprite(opcode, byte2, 1);
        break;
      case 98:
        event.registers[31] = Engine.createSprite(0, byte0, 3);
        Engine.setSpriteAttribute(event.registers[31], byte1, 1);
        break;
      case 99:
        event.registers[31] = Engine.createSprite(0, byte0, 2);
        Engine.setSpriteAttribute(event.registers[31], byte1, 1);
        break;
      case 100:
        event.registers[31] = Engine.createSprite(0, byte0, 4);
        break;
      case 101:
        Engine.removeSprite(event.registers[byte0]);
        break;
      case 102:
        Engine.setSpriteAttribute(event.registers[byte0], byte1, 0);
        break;
      case 103:
        Engine.setSpriteAttribute(event.registers[byte0], byte1, 1);
        break;
      case 104:
        scriptArg0 = byte0 & 0xff;
        scriptArg1 = byte1 & 0xff;
        scriptArg2 = byte2 & 0xff;
        break;
      case 105:
        Engine.tintSprite(event.registers[byte0], byte1, scriptArg0, scriptArg1, scriptArg2);
        break;
      case 106:
        Engine.moveSpriteBy(event.registers[byte0], byte1, byte2);
        break;
      case 107:
        Engine.setSpriteAnimation(event.registers[byte0], byte1);
        break;
      case 108:
        Engine.moveSpriteTo(event.registers[byte0], byte1, byte2);
        break;
      case 109:
        Engine.slideSprite(event.registers[byte0], byte1, byte2, 0);
        break;
      case 110:
        Engine.slideSprite(event.registers[byte0], byte1, byte2, 1);
        break;
      case 111:
        Engine.attachSprite(event.registers[byte0], event);
        break;
      case 112:
        Engine.setSpriteSpeed(event.registers[byte0], byte1);
        break;
      case 113:
        Engine.refreshSprite(event.registers[byte0]);
        break;
      case 114:
        Engine.setSpriteFrame(event.registers[byte0], byte1);
        break;
      case 115:
        Engine.waitForSprite(event.registers[byte0], event);
        break;
      case 116:
        Engine.setSpritePosition(event.registers[byte0], byte1, byte2);
        break;
      case 117:
        Engine.setSpriteFacing(event.registers[byte0], byte1);
        break;
      case 118:
        Engine.selectSprite(byte0);
        break;
      case 119:
        Engine.setSpriteVisible(event.registers[byte0], byte1);
        break;
      case 120:
      {
        int unused = 0;
        pendingOp = 1;
        break;
      }
      case 121:
        pendingFlag = 1;
        break;
      case 122:
        event.subScript = Engine.scripts[event.registers[byte0]];
        if (event.subScript != null)
        {
          event.suspended = true;
        }
        break;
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
        Engine.setSpriteScale(event.registers[byte0], byte1);
        break;
      case 126:
        Engine.locateSprite(-1, byte0);
        Engine.effectOrigin = Engine.lastSpriteY;
        break;
      case 127:
        Engine.effectStartX = byte0;
        Engine.effectStartY = byte1;
        break;
      case 128:
        Engine.effectShape = byte0;
        Engine.effectSpeedX = byte1;
        Engine.effectSpeedY = byte2;
        break;
      case 129:
        Engine.effectCount = byte0;
        break;
      case 130:
        Engine.effectLife = byte0;
        Engine.effectSpread = byte1;
        break;
      case 131:
        Engine.effectGravityX = byte0;
        Engine.effectGravityY = byte1;
        break;
      case 132:
        Engine.effectWidth = byte0 & 0xff;
        Engine.effectHeight = byte1 & 0xff;
        break;
      case 133:
        Engine.effectLoop = byte0 == 1;
        break;
      case 134:
        Engine.effectFade = byte0 == 1;
        break;
      case 135:
        Engine.effectFlash = byte0 == 1;
        break;
      case 136:
        Engine.effectShake = byte0 == 1;
        break;
      case 137:
        Engine.effectAdditive = byte0 == 1;
        break;
      case 138:
        Engine.effectColor = (byte0 & 0xff) << 16 | (byte1 & 0xff) << 8 | (byte2 & 0xff) << 0;
        break;
      case 139:
        Engine.effectDuration = opcode;
        break;
      case 140:
        Engine.effectDelay = opcode;
        break;
      case 141:
        event.x += byte0;
        event.y += byte1;
        break;
      case 142:
        event.x = byte0 * 16;
        event.y = byte1 * 16;
        break;
      case 143:
        WorldMap.setObjectVariable(byte2, event.registers[opcode]);
        break;
      case 144:
        event.registers[31] = WorldMap.findObject(event.x, event.y, 0, 0, opcode, byte2);
        WorldMap.scrollCamera(0, 0, true);
        break;
      case 145:
        WorldMap.moveActor(event, byte0, byte1, byte2, true);
        break;
      case 146:
        WorldMap.startEvent(opcode, WorldMap.eventParam, event);
        break;
      case 147:
        WorldMap.eventParam = opcode;
        break;
      case 148:
        WorldMap.setControlMode(0);
        break;
      case 149:
        WorldMap.paused = byte0 == 1;
        break;
      case 150:
        WorldMap.blockMap[event.y / 16 * WorldMap.mapColumns + event.x / 16] = (byte)(byte0 == 1 ? 1 : 0);
        break;
      case 151:
        Engine.returnX = byte0;
        Engine.returnY = byte1;
        break;
      case 152:
      {
        short item = opcode;
        byte count = byte2;
        Engine.pendingItem = item;
        Engine.pendingItemCount = count;
        break;
      }
      case 153:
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
            Engine.loadEnemy(opcode);
            enemyLevels[found] = Engine.data[3];
            return;
          }
        }
        break;
      case 156:
        WorldMap.setControlMode(1);
        WorldMap.stepCounter = 0;
        break;
      case 157:
        WorldMap.activeScript = event;
        event.suspended = true;
        break;
      case 158:
        event.registers[31] = WorldMap.lastTrigger;
        break;
      case 159:
        event.registers[31] = WorldMap.mapId;
        break;
      case 160:
        WorldMap.setPlayerPosition(byte0 * 16, byte1 * 16);
        break;
      case 161:
        WorldMap.playerDirection = byte0;
        break;
      case 162:
        WorldMap.followPlayer = byte0 != 0;
        if (WorldMap.followPlayer)
        {
          WorldMap.setCamera(WorldMap.playerX, WorldMap.playerY);
        }
        break;
      case 163:
        WorldMap.setCamera(byte0 * 16, byte1 * 16);
        break;
      case 164:
        for (int id = 0; id < Engine.shopItems.length; id++)
        {
          Engine.shopItems[id] = -1;
        }
        break;
      case 165:
        for (int id = 0; id < Engine.shopItems.length; id++)
        {
          if (Engine.shopItems[id] == -1)
          {
            Engine.shopItems[id] = opcode;
            return;
          }
        }
        break;
      case 166:
        WorldMap.selectEntry(-1);
        WorldMap.reset();
        Engine.battleResult = 4;
        setScreen(3);
        break;
      case 167:
        setScreen(2);
        break;
      case 168:
        WorldMap.faceNpc(WorldMap.npcIds[byte0], byte0 + 2 & 3);
        break;
      case 169:
        for (int id = 0; id < byte2; id++)
        {
          Engine.addItem(opcode);
        }
        break;
      case 170:
        Engine.setHeroStat(byte0, opcode2);
        break;
      case 171:
        event.registers[31] = Engine.heroStats[byte0 + 0];
        break;
      case 172:
        for (int id = 0; id < 16; id++)
        {
          if (Engine.keyItems[id] == opcode)
          {
            Engine.markKeyItem(id, true);
            return;
          }
        }
        break;
      case 173:
        event.registers[31] = 0;
        for (int id = 0; id < 16; id++)
        {
          if (Engine.keyItems[id] == opcode)
          {
            event.registers[31] = 1;
            return;
          }
        }
        break;
      case 174:
        for (int id = 0; id < 16; id++)
        {
          if (Engine.keyItems[id] == event.registers[opcode])
          {
            Engine.markKeyItem(id, true);
            return;
          }
        }
        break;
      case 175:
        event.registers[31] = 0;
        for (int id = 0; id < 16; id++)
        {
          if (Engine.keyItems[id] == event.registers[opcode])
          {
            if (Engine.checkKeyItem(id, false))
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
        if ((id = Engine.findKeyItem(opcode, WorldMap.mapId)) == -1)
        {
          event.registers[31] = -1;
          return;
        }
        event.registers[31] = Engine.keyItems[id];
        break;
      }
      case 177:
        Engine.selectedItem = event.registers[opcode];
        break;
      case 178:
        Engine.addKeyItem(opcode, -1);
        break;
      case 179:
        event.registers[31] = (Engine.checkFlag(byte0) ? 1 : 0);
        break;
      case 180:
      {
        int id = 0;
        for (int k = 0; k < 2; k++)
        {
          if (Engine.heroStats[k + 0] > id)
          {
            id = Engine.heroStats[k + 0];
          }
        }
        event.registers[31] = id;
        break;
      }
      case 181:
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
        WorldMap.rewardItem = pendingIds[GameCanvas.nextRandom() % pendingIds.length];
        Engine.addItem(WorldMap.rewardItem);
        WorldMap.startEvent(277, -1, event);
        break;
      case 184:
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
        WorldMap.inputState = 7;
        break;
      case 193:
        break;
      case 194:
        break;
      case 195:
        break;
      default:
        new StringBuffer().append("Unimplimented instruction called ").append(event.code[event.opcodeIndex]).toString();
        break;
    }
  }

  private static void initMenuScreen()
  {
    GameCanvas.audio.track = -1;
    WorldMap.beginLoading(1);
    WorldMap.loadingTarget = 4;
    WorldMap.stepLoading();
    Engine.runScript(8);
    WorldMap.stepLoading();
    for (int id = 1386; id <= 1427; id++)
    {
      Engine.getImage(id);
    }
    WorldMap.stepLoading();
    Engine.mode = 1;
    Engine.textBoxOpen = false;
    Engine.descriptionOpen = false;
    stateFlags = 0;
    stateFlags |= 1;
    if (Settings.soundEnabled)
    {
      GameCanvas.audio.stop();
      WorldMap.currentTrack = -1;
    }
    for (int k = 0; k < 8; k++)
    {
      Engine.preloadChunk();
    }
    WorldMap.stepLoading();
  }

  private static void updateMenuScreen()
  {
    if ((stateFlags & 1) != 0)
    {
      Engine.updateWorld();
    }
    Engine.updateDialog();
    if ((stateFlags & 2) == 0)
    {
      if (Input.keyPressed(262144) != 0)
      {
        GameCanvas.audio.playEffect(3);
        if (GameCanvas.activeMenu == 0)
        {
          GameCanvas.menus[0].hide();
          GameCanvas.menus[2].hide();
          setScreen(2);
          return;
        }
        backToMainMenu();
      }
      if (Input.keyPressed(131072) != 0)
      {
        // in the shop the key switches heroes
        if (((stateFlags & 4) != 0) && (GameCanvas.activeMenu != 2) && (GameCanvas.activeMenu != 4))
        {
          Engine.currentHero = (Engine.currentHero + 1) % 2;
          Engine.runScript(8);
          return;
        }
        GameCanvas.menus[GameCanvas.activeMenu].activate();
      }
    }
  }

  public static void backToMainMenu()
  {
    if (GameCanvas.activeMenu == 4)
    {
      GameCanvas.menus[4].hide();
      GameCanvas.activeMenu = 2;
      return;
    }
    Engine.cursorVisible = false;
    if (GameCanvas.activeMenu == 2)
    {
      Engine.previewItem(-1, false);
    }
    GameCanvas.menus[GameCanvas.activeMenu].focused = false;
    GameCanvas.menus[0].focused = true;
    GameCanvas.activeMenu = 0;
  }

  private static void drawMenuScreen(Graphics g)
  {
    if (WorldMap.loadingState != 0)
    {
      WorldMap.drawLoading(g);
      return;
    }
    GameCanvas.clear(g, 0, 0, 0);
    Engine.drawScene(g);
    Engine.drawDialog(g);
    Engine.drawString(g, GameCanvas.width - 40, GameCanvas.height - 13 + 1, labelMenu);
    if (((stateFlags & 4) != 0) && (GameCanvas.activeMenu != 2) && (GameCanvas.activeMenu != 4))
    {
      if (Engine.currentHero == 0)
        Engine.drawString(g, 5, GameCanvas.height - 13 + 1, labelOverlayA);
      else
        Engine.drawString(g, 5, GameCanvas.height - 13 + 1, labelOverlayB);
    }
    else
    {
      Engine.drawString(g, 5, GameCanvas.height - 13 + 1, labelNext);
    }
    GameCanvas.drawOverlay(g);
    Engine.drawEffects(g);
  }

  private static void previewMenuItem(int grid, int target, int coat, int healthBar, int healthColor, int size, boolean showForEnemies, int battlecontext, int effect1, int vEffect1)
  {
    Engine.previewItemStats(grid, target, coat, healthBar, healthColor, size, showForEnemies, battlecontext, effect1, vEffect1);
    stateFlags |= 1;
  }

  private static void initIntro()
  {
    Engine.resetScene();
    if (GameCanvas.audio.track != 5)
    {
      GameCanvas.audio.stop();
      GameCanvas.audio.play(5, true);
    }
    Engine.mode = 0;
    splashImage1 = Engine.getImage(1521);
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
    Engine.textBoxOpen = false;
    Engine.descriptionOpen = false;
    titleImage = Engine.getImage(1520);
  }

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
        fadeWidth = GameCanvas.width * phaseTimer / 6;
        if (phaseTimer > 6)
        {
          introState = 2;
          splashImage1 = null;
          phaseTimer = 0;
          fadeWidth = 0;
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
        fadeWidth = GameCanvas.width * phaseTimer / 6;
        if (phaseTimer > 6)
        {
          introState = 4;
          splashImage2 = null;
          System.gc();
          showSplash2 = false;
          phaseTimer = 0;
          startGame = true;
          WorldMap.beginLoading(1);
          WorldMap.loadMap(79, 0, null, null, null, null, true, false, 1, 2);
          WorldMap.stepLoading();
        }
        break;
      case 4:
        phaseTimer++;
        fadeWidth = GameCanvas.width * (6 - phaseTimer) / 6;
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
          clipX = GameCanvas.centerX;
          clipY = 21;
          clipW = 0;
          clipH = 2;
        }
        break;
      case 6:
      {
        phaseTimer++;
        int w = GameCanvas.width * phaseTimer / 8;
        clipX = GameCanvas.centerX - w / 2;
        clipW = w;
        if (w >= GameCanvas.width)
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
            Engine.runScript(57);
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
      int dx = touchX - WorldMap.cameraX;
      int dy = touchY - WorldMap.cameraY;
      if ((touchX != -1) && (dx * dx + dy * dy > 9))
      {
        int diry = 0;
        int dirx = 0;
        if (WorldMap.cameraX + 1 < touchX)
          dirx = 1;
        else if (WorldMap.cameraX - 1 > touchX)
          dirx = -1;
        if (WorldMap.cameraY + 1 < touchY)
          diry = 1;
        else if (WorldMap.cameraY - 1 > touchY)
          diry = -1;
        WorldMap.scrollCamera(dirx, diry, false);
      }
      else
      {
        boolean touch = touchX == -1;
        touchX = GameCanvas.nextRandom() % (WorldMap.mapWidth - GameCanvas.width);
        touchY = GameCanvas.nextRandom() % (WorldMap.mapHeight - GameCanvas.height);
        if (touch)
          WorldMap.setCamera(touchX, touchY);
      }
      Engine.updateWorld();
    }
  }

  private static void drawIntro(Graphics g)
  {
    if (showSplash1)
    {
      GameCanvas.clear(g, 0, 0, 0);
      g.drawImage(splashImage1, GameCanvas.centerX - (splashImage1.getWidth() >> 1), GameCanvas.centerY - (splashImage1.getHeight() >> 1), 0);
    }
    if (showSplash2)
    {
      GameCanvas.clear(g, 0, 0, 0);
      g.drawImage(splashImage2, GameCanvas.centerX - (splashImage2.getWidth() >> 1), GameCanvas.centerY - (splashImage2.getHeight() >> 1), 0);
    }
    if (startGame)
    {
      WorldMap.drawMap(g);
      if (WorldMap.loadingState != 0)
      {
        return;
      }
    }
    if (showTitle)
    {
      g.setClip(clipX, clipY, clipW, clipH);
      g.drawImage(titleImage, GameCanvas.centerX - (titleImage.getWidth() >> 1), 0, 0);
    }
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    if (fadeOut)
    {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, fadeWidth, GameCanvas.height);
    }
    Engine.drawDialog(g);
    GameCanvas.drawOverlay(g);
  }

  public static void startTitleScript()
  {
    Engine.runScript(34);
  }

  private static void initStatusScreen()
  {
    GameCanvas.audio.track = -1;
    WorldMap.beginLoading(1);
    WorldMap.loadingTarget = 5;
    WorldMap.stepLoading();
    int sceneId = Engine.runScript(224);
    sceneData = Engine.scripts[sceneId];
    WorldMap.stepLoading();
    Engine.mode = 2;
    Engine.textBoxOpen = false;
    Engine.descriptionOpen = false;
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
    encounterId = Engine.heroStats[Engine.currentHero + listOffset];
    statsValues = new int[34];
    if (encounterId == -1)
    {
      headerText = new StringBuffer().append(labelBattleHeader).append(labelNone).toString();
    }
    else
    {
      Engine.loadItem(encounterId);
      headerText = new String(Engine.getText(Engine.data[0]));
      headerText = new StringBuffer().append(labelBattleHeader).append(headerText).toString();
    }
    if (Settings.soundEnabled)
    {
      GameCanvas.audio.stop();
      WorldMap.currentTrack = -1;
    }
    WorldMap.stepLoading();
    loadSaveSummary();
    WorldMap.stepLoading();
    for (int id = 1386; id <= 1427; id++)
      Engine.getImage(id);
    Engine.getImage(52);
    Engine.getImage(50);
    WorldMap.stepLoading();
    for (int k = 0; k < 8; k++)
    {
      Engine.preloadChunk();
    }
    if (Engine.currentHero == 0)
    {
      loadHeroStats(1);
      loadHeroStats(0);
      return;
    }
    loadHeroStats(0);
    loadHeroStats(1);
  }

  private static void loadSaveSummary()
  {
    byte[] buf = new byte[3362];
    if (!Engine.readRecord("BBB_EC", buf))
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
      dateMonth = Integer.toString(cal.get(2) + 1);
      dateDay = Integer.toString(cal.get(5));
      dateYear = Integer.toString(cal.get(1));

      int totalMinutes = dataInput.readInt();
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

      statsCode = dataInput.readInt();
      for (int k = 0; k < 34; k++)
      {
        statsValues[k] = dataInput.readInt();
      }
      statsA = dataInput.readInt();
      dataInput.readInt();
      statsB = dataInput.readInt();
      statsC = dataInput.readInt();
      dataInput.close();
      WorldMap.loadMinimap(statsCode);
    }
    catch (IOException e)
    {
      new StringBuffer().append("This would explain a lot: ").append(e).toString();
    }
  }

  private static void updateStatusScreen()
  {
    if (battleActive)
    {
      Engine.updateWorld();
    }
    Engine.updateDialog();
    if (((menuOpen) && (GameCanvas.menus[0].selected != 0)) || (menuMode == 2) || ((menuMode == 1) && (GameCanvas.menus[0].selected == 2)))
    {
      turnLocked = true;
      if (Engine.descriptionOpen)
        Engine.descriptionVisible = false;
    }
    else
    {
      turnLocked = false;
      if (Engine.descriptionOpen)
        Engine.descriptionVisible = true;
    }
    if (pendingAction)
    {
      if (GameCanvas.activeMenu == 2)
      {
        if (GameCanvas.menus[2].cursor < 0)
        {
          returnToMainMenu();
        }
        else
        {
          GameCanvas.menus[2].focused = true;
          Engine.runScript(GameCanvas.menus[2].entries[0][5]);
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

  private static void handleStatusInput()
  {
    if (Input.keyPressed(262144) != 0)
    {
      if (GameCanvas.activeMenu == 4)
      {
        if (GameCanvas.menus[4].displayType == 5)
        {
          GameCanvas.menus[4].hide();
          GameCanvas.activeMenu = 2;
          return;
        }
        returnToMainMenu();
        return;
      }
      GameCanvas.audio.playEffect(3);
      Engine.cursorVisible = false;
      if ((menuMode == 0) && (GameCanvas.activeMenu == 0))
      {
        GameCanvas.menus[0].hide();
        GameCanvas.menus[2].hide();
        WorldMap.restore();
        Engine.resumeScript(sceneData);
        setScreen(2);
        return;
      }
      if (GameCanvas.activeMenu != 0)
      {
        returnToMainMenu();
        return;
      }
      if (!GameCanvas.menus[0].goBack())
      {
        openModeScript();
        return;
      }
    }
    else if (Input.keyPressed(131072) != 0)
    {
      if (GameCanvas.activeMenu == 4)
      {
        GameCanvas.menus[GameCanvas.activeMenu].activate();
        return;
      }
      if (turnLocked)
      {
        GameCanvas.audio.playEffect(4);
        Engine.currentHero = (Engine.currentHero + 1) % 2;
        loadHeroStats(Engine.currentHero);
        int ti = GameCanvas.menus[0].selected;
        if ((menuMode == 2) || ((menuMode == 1) && ((ti == 1) || (ti == 2))))
        {
          Engine.runScript(GameCanvas.menus[0].entries[ti][5]);
          pendingAction = true;
          return;
        }
      }
    }
    else if (Input.keyPressed(2052) != 0)
    {
      if (((menuOpen) || (itemMenuOpen)) && (GameCanvas.activeMenu != 4))
      {
        GameCanvas.menus[2].show();
        menuOpen = false;
        itemMenuOpen = false;
        return;
      }
    }
    else if (Input.keyPressed(8200) != 0)
    {
      if (((menuOpen) || (itemMenuOpen)) && (GameCanvas.activeMenu != 4))
      {
        GameCanvas.menus[2].show();
        menuOpen = false;
        itemMenuOpen = false;
        return;
      }
    }
    else if (((Input.keyPressed(16) != 0) || (Input.keyPressed(32770) != 0)) && (menuOpen) && (menuMode == 1) && (GameCanvas.menus[0].selected == 0))
    {
      menuOpen = false;
      GameCanvas.menus[2].show();
    }
  }

  private static void nextMenuMode()
  {
    menuMode++;
    if (menuMode >= 3)
      menuMode = 2;
  }

  private static void openModeScript()
  {
    if (menuMode == 1)
    {
      Engine.runScript(223);
      return;
    }
    if (menuMode == 2)
      Engine.runScript(221);
  }

  public static void returnToMainMenu()
  {
    if (GameCanvas.activeMenu == 4)
    {
      GameCanvas.menus[4].hide();
      GameCanvas.activeMenu = 0;
      return;
    }
    GameCanvas.menus[GameCanvas.activeMenu].focused = false;
    GameCanvas.menus[0].focused = true;
    GameCanvas.activeMenu = 0;
    Engine.previewItem(-1, false);
  }

  private static void drawStatusScreen(Graphics g)
  {
    if (WorldMap.loadingState != 0)
    {
      WorldMap.drawLoading(g);
      return;
    }
    GameCanvas.clear(g, 0, 0, 0);
    Engine.drawScene(g);
    Engine.drawDialog(g);
    if (GameCanvas.activeMenu == 4)
    {
      Engine.drawString(g, 5, GameCanvas.height - Engine.fontHeight - 1, labelRetreat);
    }
    else if (turnLocked)
    {
      if (Engine.currentHero == 0)
        Engine.drawString(g, 5, GameCanvas.height - Engine.fontHeight - 1, labelOverlayA);
      else
        Engine.drawString(g, 5, GameCanvas.height - Engine.fontHeight - 1, labelOverlayB);
    }
    int textW = Engine.stringWidth(labelExit);
    if ((GameCanvas.activeMenu == 4) && (GameCanvas.menus[4].displayType == 5))
    {
      Engine.drawString(g, GameCanvas.width - textW - 5, GameCanvas.height - Engine.fontHeight - 1, labelExit);
    }
    else
    {
      Engine.drawString(g, GameCanvas.width - textW - 5, GameCanvas.height - Engine.fontHeight - 1, labelExit);
    }
    if (menuOpen)
    {
      if (infoPanel != null)
      {
        infoPanel.draw(g);
      }
      if (GameCanvas.menus[0].selected == 0)
      {
        enemyInfoShown = false;
        drawHeroStats(g, 0);
        drawHeroStats(g, 1);
      }
      else
      {
        enemyInfoShown = true;
        drawHeroStats(g, Engine.currentHero);
      }
    }
    else if (itemMenuOpen)
    {
      if (infoPanel != null)
      {
        infoPanel.draw(g);
      }
      drawSaveSummary(g);
    }
    GameCanvas.drawOverlay(g);
  }

  private static void drawHeroStats(Graphics g, int page)
  {
    int x = GameCanvas.menus[2].x;
    int y = GameCanvas.menus[2].y;
    int w = GameCanvas.menus[2].width;
    Image ic = Engine.getImage(52);
    if (page == 1)
    {
      ic = Engine.getImage(50);
      // both heroes share the panel, the second one uses its lower half
      if (!enemyInfoShown)
      {
        x = GameCanvas.menus[2].x;
        y = GameCanvas.menus[2].y + (GameCanvas.menus[2].height >> 1) - 3;
        w = GameCanvas.menus[2].width;
      }
    }
    int left = x + 5;
    String goldtext = new StringBuffer().append(labelGoldPrefix).append(Integer.toString(atkStats[page])).toString();
    String exptext = new StringBuffer().append(labelExpPrefix).append(Integer.toString(defStats[page])).toString();
    g.drawImage(ic, left, y + 5, 20);
    int textOffset = y + ic.getHeight() + 5;
    Engine.drawString(g, left, textOffset, goldtext);
    Engine.drawString(g, left, textOffset + 10, exptext);

    int column = x + ic.getWidth() + 10;
    int row = y + 5;
    int tw1 = Engine.stringWidth(goldtext);
    int tw2;
    if ((tw2 = Engine.stringWidth(exptext)) > tw1)
    {
      tw1 = tw2;
    }
    if (x + 5 + tw1 > column)
    {
      column = x + 5 + tw1 + 4;
    }
    int hpw = Engine.drawString(g, column, row + 10, labelHp);
    Engine.drawString(g, column, row, labelLevel);
    Engine.drawString(g, column + hpw + 3, row, new StringBuffer().append(": ").append(Integer.toString(Engine.heroStats[page + 0])).toString());

    int hpRow = row + 10;
    int slashw = Engine.stringWidth("/");
    int defw = Engine.drawString(g, column + hpw + 3, hpRow, new StringBuffer().append(": ").append(Integer.toString(hpCurrent[page])).toString());
    Engine.drawString(g, column + hpw + 3 + defw, hpRow, "/");
    Engine.drawString(g, column + hpw + 3 + defw + slashw, hpRow, Integer.toString(hpMaxValue[page]));

    int mpRow = hpRow + 10;
    Engine.drawString(g, column, mpRow, labelMp);
    int manaw = Engine.drawString(g, column + hpw + 3, mpRow, new StringBuffer().append(": ").append(Integer.toString(mpCurrent[page])).toString());
    Engine.drawString(g, column + hpw + 3 + manaw, mpRow, "/");
    Engine.drawString(g, column + hpw + 3 + manaw + slashw, mpRow, Integer.toString(mpMaxValue[page]));

    column += 5;
    int resistRow = mpRow + 10;
    int resw = Engine.stringWidth("0") * 3;
    int ox = column;
    column += 10;
    g.drawImage(Engine.getImage(1380), column, resistRow, 20);
    column += 10;
    Engine.drawString(g, column, resistRow, Integer.toString(200 - resistValues[page + 0]));
    int cell = column + resw;
    g.drawImage(Engine.getImage(1382), cell, resistRow, 20);
    cell += 10;
    Engine.drawString(g, cell, resistRow, Integer.toString(200 - resistValues[page + 4]));
    int cell2 = cell + resw;
    g.drawImage(Engine.getImage(1384), cell2, resistRow, 20);
    cell2 += 10;
    Engine.drawString(g, cell2, resistRow, Integer.toString(200 - resistValues[page + 8]));

    int second = ox;
    int secondRow = resistRow + 10;
    second += 10;
    g.drawImage(Engine.getImage(1381), second, secondRow, 20);
    second += 10;
    Engine.drawString(g, second, secondRow, Integer.toString(200 - resistValues[page + 2]));
    int second2 = second + resw;
    g.drawImage(Engine.getImage(1383), second2, secondRow, 20);
    second2 += 10;
    Engine.drawString(g, second2, secondRow, Integer.toString(200 - resistValues[page + 6]));
    int second3 = second2 + resw;
    g.drawImage(Engine.getImage(1385), second3, secondRow, 20);
    second3 += 10;
    Engine.drawString(g, second3, secondRow, Integer.toString(200 - resistValues[page + 10]));

    int barX = ox;
    int atk = Engine.heroStats[page + 2] - Engine.expForLevel(page);
    int atkMax = Engine.expForNextLevel(page) - Engine.expForLevel(page);
    int barY = secondRow + 8;
    int labelW = Engine.drawString(g, barX, barY, labelAttack) + 3;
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
      int hHeight = (normal = Engine.getImage(1376)).getHeight();
      if (10 > hHeight)
      {
        hHeight = 10;
      }
      int picw = normal.getWidth();
      g.drawImage(normal, listX, listY, 0);
      Engine.drawString(g, listX + picw + 3, listY, dialogLines[0]);
      int listY2 = listY + hHeight;
      g.drawImage(Engine.getImage(1377), listX, listY2, 0);
      Engine.drawString(g, listX + picw + 3, listY2, dialogLines[1]);
      int listY3 = listY2 + hHeight;
      g.drawImage(Engine.getImage(1379), listX, listY3, 0);
      Engine.drawString(g, listX + picw + 3, listY3, dialogLines[2]);
    }
  }

  private static void drawSaveSummary(Graphics g)
  {
    int x = GameCanvas.menus[2].x;
    int y = GameCanvas.menus[2].y;
    int w = GameCanvas.menus[2].width;
    int h = GameCanvas.menus[2].height;
    int left = x + 5;
    int row = y + ((h >> 1) - 23);
    if (!hasStats)
    {
      return;
    }
    int sizew;
    Engine.drawString(g, (sizew = left + Engine.drawString(g, left, row, dateDay))
        + Engine.drawString(g, sizew, row, new StringBuffer().append("/").append(dateMonth).toString()), row,
        new StringBuffer().append("/").append(dateYear).toString());
    row += 10;
    int timeX = x + 5;
    int hourw = timeX + Engine.drawString(g, timeX, row, timeHour);
    Engine.drawString(g, hourw + Engine.drawString(g, hourw, row, ":"), row, timeMinute);

    int iconLeft = x + 5;
    row += 13;
    g.drawImage(Engine.getImage(1587), iconLeft, row, 20);
    int textX = iconLeft + (Engine.getImage(1587).getWidth() + 3);
    Engine.drawString(g, textX + Engine.drawString(g, textX, row, labelSlash), row, Integer.toString(statsValues[0]));
    row += 13;
    int iconLeft2 = x + 5;
    g.drawImage(Engine.getImage(1588), iconLeft2, row, 20);
    int textX2 = iconLeft2 + (Engine.getImage(1588).getWidth() + 3);
    Engine.drawString(g, textX2 + Engine.drawString(g, textX2, row, labelSlash), row, Integer.toString(statsValues[1]));

    int moneyX = x + 5;
    int moneyY = y + h - 5 - 10;
    Engine.drawString(g, moneyX + (Engine.drawString(g, moneyX, moneyY, "\u00c3") + 3), moneyY, Integer.toString(Engine.money[0]));

    int mapX = x + 55;
    int mapY = y + 5;
    WorldMap.drawMinimap(g, statsCode, true, statsA, statsB, statsC, mapX, mapY, x + w - mapX - 5, y + h - mapY - 5);
  }

  public static void drawGauge(Graphics g, int barX, int barY, int barW, int barH, int curVal, int maxVal, int red, int green, int blue,
      int coat)
  {
    int fillW = curVal * barW / maxVal;
    if (coat == 2)
    {
      g.setColor(180, 0, 152);
    }
    else if (coat == 0)
    {
      g.setColor(0, 142, 0);
    }
    else if (coat == 1)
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

  private static void loadHeroStats(int page)
  {
    for (int k = 0; k < 3; k++)
    {
      atkStats[page] = Engine.heroStats[page + 12];
      defStats[page] = Engine.heroStats[page + 14];
      hpCurrent[page] = Engine.heroStats[page + 4];
      hpMaxValue[page] = Engine.heroStats[page + 6];
      mpCurrent[page] = Engine.heroStats[page + 8];
      mpMaxValue[page] = Engine.heroStats[page + 10];
      for (int z = 0; z < 12; z += 2)
      {
        resistValues[page + z] = Engine.heroStats[page + (22 + z)];
      }
      int slot = 16 + k * 2;
      if (Engine.heroStats[page + slot] != -1)
      {
        Engine.loadItem(Engine.heroStats[page + slot]);
        dialogLines[k] = new String(Engine.getText(Engine.data[0]));
        int effect = Engine.data[3];
        int power = Engine.data[4];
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

  private static void previewStatusItem(int grid, int targeting, int target, int coat, int healthBar, int healthColor, boolean showForEnemies, int battlecontext, int effect1, int vEffect1)
  {
    Engine.previewItemStats(grid, targeting, target, coat, healthBar, healthColor, showForEnemies, battlecontext, effect1, vEffect1);
    battleActive = true;
  }

  private static void previewStatusSpell(int type, int effect, int target, int percent)
  {
    Engine.previewSpell(type, effect, target, percent);
    battleActive = true;
  }

  private static void previewStatusEquip(int itemid, boolean enemy)
  {
    Engine.previewItem(itemid, enemy);
    battleActive = true;
  }

  private static void initBattle()
  {
    GameCanvas.audio.track = -1;
    battleEnded = false;
    GameCanvas.audio.stop();
    GameCanvas.audio.play(8, true);
    Engine.mode = 4;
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
    menuId = -1;
    bounceX = 0;
    lastCursor[0] = cursorIndex;
    lastCursor[1] = cursorIndex;
    defaultActions[0] = 2;
    defaultActions[1] = 0;
    defaultActions[2] = 2;
    defaultActions[3] = 1;
    hitChance = 74;
    bobOffset = 0;
    bobStep = 1;
    frameCount = 0;
    goldMultiplier = 100;
    expMultiplier = 100;
    flashIndex = 0;
    paletteIndex = 0;
    pendingIdx = -1;
    itemSelected = false;
    tempBonus = -10000;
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
    defaultOp = new Skill(0, -1, 0, 0, 0, 0, 0);
    WorldMap.beginLoading(1);
    WorldMap.loadingTarget = 2;
    int name = WorldMap.mapId;
    WorldMap.loadMap(WorldMap.battleMap, 0, null, null, null, null, true, false, WorldMap.loadingTarget, 1);
    WorldMap.mapId = name;
    WorldMap.setCamera(152, 152);
    WorldMap.stepLoading();
    setupCombatants(enemyIds.length);
    WorldMap.stepLoading();
    // digit sprites for the damage numbers
    for (int k = 0; k < 4; k++)
    {
      for (int n = 0; n < 4; n++)
      {
        actionSlots[k][n * 2 + 0] = Engine.createSprite(0, 9, 1);
        Engine.setSpritePosition(actionSlots[k][n * 2 + 0], 0 - (n + 1) * 14, 0);
        Engine.refreshSprite(actionSlots[k][n * 2 + 0]);
        Engine.spriteHidden[actionSlots[k][n * 2 + 0]] = true;
        actionSlots[k][n * 2 + 1] = Engine.createSprite(1, 9, 1);
        Engine.setSpritePosition(actionSlots[k][n * 2 + 1], 0 - (n + 1) * 14, 0);
        Engine.refreshSprite(actionSlots[k][n * 2 + 1]);
        Engine.spriteHidden[actionSlots[k][n * 2 + 1]] = true;
      }
    }
  }

  private static void setupCombatants(int enemyCount)
  {
    combatantCount = enemyCount + 2;
    combatants = new Combatant[combatantCount];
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
    if (battleMode == 2)
    {
      combatants[0].dead = true;
      Engine.removeSprite(combatantIds[0]);
      combatants[1].active = false;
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

  private static void buildBattleMenus()
  {
    for (int k = 0; k < 2; k++)
    {
      panels[k] = new ListMenu(panelX, 10, panelWidth, panelHeight, 1);
      for (int j = 0; j < combatants[k].spells.length; j++)
      {
        new StringBuffer().append("Bc 4:").append(j).toString();
        if (combatants[k].spells[j] != 255)
        {
          Engine.loadSpell(combatants[k].spells[j]);
          if (Engine.data[7] != 31)
          {
            panels[k].addItem(Engine.data[1], -1, 99, combatants[k].spells[j], true, 44, -1);
            panels[k].setIcon(Engine.data[9]);
          }
        }
      }
      panels[k].showQuantity = false;
      panels[k].showBorder = true;
      panels[k].hide();
      ListMenu.softKeyEnabled = true;
      panels[k].compact = true;
      panels[k].scrollable = true;
      panels[k].cancelable = false;
    }
    Engine.openDescriptionBox(panelX, 10 + panelHeight + 4, panelWidth, 22);
    itemPanel = new ListMenu(panelX, 10, panelWidth, panelHeight, 1);
    for (int k = 0; k < 130; k++)
    {
      new StringBuffer().append("Bc 6: ").append(k).toString();
      if (Engine.inventoryIds[k] != -1)
      {
        Engine.loadItem(Engine.inventoryIds[k]);
        int type;
        if ((type = Engine.data[6]) == 3)
        {
          itemPanel.addItem(Engine.data[0], -1, Engine.inventoryCounts[k], Engine.inventoryIds[k], false, 41, -1);
          itemPanel.setIcon(Engine.data[9]);
        }
      }
    }
    itemPanel.showQuantity = true;
    itemPanel.showBorder = true;
    ListMenu.softKeyEnabled = true;
    itemPanel.compact = true;
    itemPanel.scrollable = true;
    itemPanel.cancelable = false;
    itemPanel.hide();
  }

  private static void sortTurnOrder()
  {
    for (int k = 0; k < combatantCount; k++)
    {
      turnOrder[k] = combatants[k].index;
    }
    // higher level acts first, ties between heroes are decided randomly
    for (int k = 0; k < combatantCount; k++)
    {
      for (int j = k + 1; j < combatantCount; j++)
      {
        if ((combatants[turnOrder[k]].level < combatants[turnOrder[j]].level) || ((combatants[turnOrder[k]].level == combatants[turnOrder[j]].level) && (combatants[turnOrder[j]].player)))
        {
          boolean swap = true;
          if ((combatants[turnOrder[k]].player) && (combatants[turnOrder[k]].level == combatants[turnOrder[j]].level))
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

  private static void createEnemies()
  {
    bossPresent = false;
    int index = 0;
    for (int j = 2; j < combatantCount; j++)
    {
      int id = GameCanvas.randomInt(8);
      int level = 99;
      if (enemyIds != null)
      {
        id = enemyIds[j - 2];
        if (enemyLevels == null)
          level = -1;
        else
          level = enemyLevels[j - 2];
      }
      new StringBuffer().append("enemy level=").append(level).toString();
      Combatant e = new Combatant();
      Engine.loadEnemy(id);
      e.typeId = id;
      e.spriteId = Engine.data[0];
      Engine.getImage(e.spriteId);
      int nameId = Engine.data[1];
      int lvl;
      if (level == -1)
        lvl = Engine.data[3];
      else
        lvl = level;
      e.boss = Engine.data[2] == 1;
      if (e.boss)
      {
        bossPresent = true;
        e.immunities[3] = true;
        e.immunities[1] = true;
      }
      e.name = new StringBuffer()
          .append(bossPresent ? "" : new StringBuffer().append("Lvl ").append(lvl).append(" ").toString())
          .append(new String(Engine.getText(nameId))).toString();
      e.level = lvl;
      e.agility = Engine.data[4];
      int hp = Engine.scaleHealth(lvl, Engine.data[6]);
      e.maxHp = hp;
      e.hp = hp;
      int mp = Engine.scaleMana(lvl, Engine.data[7]);
      e.maxMp = mp;
      e.mp = mp;
      e.attack = Engine.scaleAttack(lvl, Engine.data[8]);
      e.defense = Engine.scaleDefense(0, Engine.data[9]);
      Engine.enemyTypes[j - 2] = Engine.data[5];
      goldReward += Engine.scaleGold(lvl, Engine.data[10]);
      expReward += Engine.scaleExp(lvl, Engine.data[11]);
      e.resistances[0] = Engine.data[12];
      e.resistances[1] = Engine.data[13];
      e.resistances[2] = Engine.data[14];
      e.resistances[3] = Engine.data[15];
      e.resistances[4] = Engine.data[18];
      e.resistances[5] = Engine.data[19];
      e.resistances[6] = Engine.data[16];
      e.resistances[7] = Engine.data[17];
      int count = Engine.data[20];
      for (int k = 0; k < count; k++)
      {
        int itemid = Engine.data[21 + k];
        int percent = Engine.data[24 + k];
        if (GameCanvas.randomInt(100) < percent)
        {
          dropItems[index] = itemid;
          index++;
        }
      }
      int spellCount = Engine.data[27];
      e.healSpells = new int[spellCount];
      e.statusSpells = new int[spellCount];
      e.attackSpells = new int[spellCount];
      e.basicSpells = new int[spellCount];
      e.spells = new int[spellCount];
      for (int k = 0; k < spellCount; k++)
      {
        e.spells[k] = Engine.data[28 + k];
      }
      e.index = j;
      e.player = false;
      if (e.typeId == 101)
      {
        e.active = false;
      }
      else if (e.typeId == 103)
      {
        e.active = false;
      }
      combatants[j] = e;
    }
    Engine.facingLeft = false;
    for (int k = 0; k < combatantCount; k++)
    {
      if ((k > 1) || ((!combatants[k].dead) && (resultFlag == 0)))
      {
        if ((combatants[k].typeId != 101) && (combatants[k].typeId != 102))
        {
          if (combatants[k].typeId == 103)
            combatantIds[k] = Engine.createSprite(combatants[k].spriteId, 35, 0);
          else
            combatantIds[k] = Engine.createSprite(combatants[k].spriteId, 9 + k, 0);
        }
        else
        {
          combatantIds[k] = Engine.createSprite(combatants[k].spriteId, 34, 0);
          offsetX[k] = -32;
          offsetY[k] = 12;
        }
        int direction = 1;
        if (k < 2)
        {
          direction = 2;
        }
        Engine.setSpriteFacing(combatantIds[k], direction);
        screenX[k] = Engine.lastSpriteX;
        screenY[k] = Engine.lastSpriteY;
      }
    }
    sortEnemySpells();
  }

  private static void sortEnemySpells()
  {
    for (int k = 2; k < combatantCount; k++)
    {
      new StringBuffer().append("Create battlecontext_spell list for: ").append(k).toString();
      for (int j = 0; j < 4; j++)
      {
        combatants[k].spellCounts[j] = 0;
      }
      if (!combatants[k].dead)
      {
        int max = combatants[k].spells.length;
        for (int j = 0; j < max; j++)
        {
          loadSkill(combatants[k].spells[j], k, true);
          // only spells the enemy can currently afford
          if (defaultOp.cost <= combatants[k].mp)
          {
            if (defaultOp.kind == 4)
            {
              combatants[k].healSpells[combatants[k].spellCounts[0]] = combatants[k].spells[j];
              combatants[k].spellCounts[0]++;
            }
            else if (defaultOp.cost == 0)
            {
              new StringBuffer().append("Enemy has deafult ... ID is ").append(combatants[k].spells[j]).toString();
              combatants[k].basicSpells[combatants[k].spellCounts[3]] = combatants[k].spells[j];
              combatants[k].spellCounts[3]++;
            }
            else if (defaultOp.kind == 0)
            {
              combatants[k].attackSpells[combatants[k].spellCounts[2]] = combatants[k].spells[j];
              combatants[k].spellCounts[2]++;
            }
            else if (defaultOp.targetsEnemies)
            {
              combatants[k].statusSpells[combatants[k].spellCounts[1]] = combatants[k].spells[j];
              combatants[k].spellCounts[1]++;
            }
          }
        }
      }
    }
  }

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
      if (!panels[activeIndex].idle)
      {
        panels[activeIndex].update();
        Engine.updateWorld();
      }
      else if (!itemPanel.idle)
      {
        itemPanel.update();
        Engine.updateWorld();
        if (itemPanel.hasSelection)
        {
          itemPanel.hide();
        }
      }
    }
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
          if ((menuId != -1) && (Engine.scripts[menuId] != null) && (!Engine.scripts[menuId].finished))
          {
            return;
          }
          if (endReason != 2)
          {
            for (int k = 2; k < combatantCount; k++)
            {
              if (combatants[k].dead)
              {
                Engine.recordKill(combatants[k].typeId);
              }
            }
          }
          Engine.battleResult = endReason;
          Engine.endBattle();
          Engine.facingLeft = false;
          setScreen(2);
          return;
        }
        if (battleMode == 1)
        {
          int index = -1;
          for (int k = 0; k < 130; k++)
          {
            if (Engine.inventoryIds[k] == 120)
            {
              index = k;
              break;
            }
          }
          if ((index == -1) || (Engine.inventoryCounts[index] == 0))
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
          new StringBuffer().append("Gold Recieved: ").append(goldReward).append("\n").toString();
          new StringBuffer().append("Exp Recieved: ").append(expReward).append("\n").toString();
          boolean hasMouse = false;
          for (int k = 0; k < 16; k++)
          {
            if (Engine.keyItems[k] == 24)
            {
              hasMouse = true;
              break;
            }
          }
          if ((hasMouse) && (WorldMap.mapId == 5))
          {
            for (int k = 0; k < dropItems.length; k++)
            {
              if (dropItems[k] == -1)
              {
                int itemCount = 0;
                int[] availableQuestItems = new int[3];
                int slot;
                if (((slot = Engine.findItem(117)) == -1) || (Engine.inventoryCounts[slot] < 5))
                {
                  availableQuestItems[0] = 117;
                  itemCount++;
                }
                int slot2;
                if (((slot2 = Engine.findItem(118)) == -1) || (Engine.inventoryCounts[slot2] < 5))
                {
                  availableQuestItems[itemCount] = 118;
                  itemCount++;
                }
                int slot3;
                if (((slot3 = Engine.findItem(119)) == -1) || (Engine.inventoryCounts[slot3] < 5))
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
          for (int k = 0; (k < dropItems.length) && (dropItems[k] != -1); k++)
          {
            new StringBuffer().append("Item Recieved: ").append(dropItems[k]).append("\n").toString();
            Engine.addItem(dropItems[k]);
          }
          storeHeroStats();
          // count the spells learned by levelling up
          int maxNew = 0;
          int weaponSlotsLast = 0;
          for (int k = 0; k < 256; k++)
          {
            if (Engine.spellSlots[0 + k * 2] != -1)
              maxNew--;
          }
          for (int k = 0; k < 256; k++)
          {
            if (Engine.spellSlots[1 + k * 2] != -1)
              weaponSlotsLast--;
          }
          boolean leveledUp = false;
          int levelUpType = 0;
          if (!combatants[0].dead)
          {
            levelUpType = 1;
            leveledUp = Engine.addExperience(0, expReward);
          }
          boolean swLevelUp = false;
          int swLevelUpType = 0;
          if (!combatants[1].dead)
          {
            swLevelUpType = 1;
            swLevelUp = Engine.addExperience(1, expReward);
          }
          Engine.refreshSpells();
          for (int k = 0; k < 256; k++)
          {
            if (Engine.spellSlots[0 + k * 2] != -1)
              maxNew++;
          }
          for (int k = 0; k < 256; k++)
          {
            if (Engine.spellSlots[1 + k * 2] != -1)
              weaponSlotsLast++;
          }
          Engine.addGold(goldReward);
          WorldMap.rewardGold = goldReward;
          WorldMap.rewardExp = expReward;
          WorldMap.rewardFlags = 0;
          if (levelUpType != 0)
          {
            WorldMap.rewardFlags |= 0x10;
            if (leveledUp)
            {
              WorldMap.rewardFlags |= 1;
            }
          }
          if (swLevelUpType != 0)
          {
            WorldMap.rewardFlags |= 0x20;
            if (swLevelUp)
            {
              WorldMap.rewardFlags |= 2;
            }
          }
          if (maxNew > 0)
          {
            WorldMap.rewardFlags |= 4;
          }
          if (weaponSlotsLast > 0)
          {
            WorldMap.rewardFlags |= 8;
          }
          WorldMap.rewardItems = dropItems;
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
      stateTimer++;
      if (stateTimer >= 10)
      {
        for (int k = 0; k < 4; k++)
        {
          for (int j = 0; j < 4; j++)
          {
            Engine.spriteHidden[actionSlots[k][j * 2 + 0]] = true;
            Engine.spriteHidden[actionSlots[k][j * 2 + 1]] = true;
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
    if (pendingIdx == -1)
    {
      int[] best;
      Engine.targetX = (best = centerOf(deadIds))[0];
      Engine.targetY = best[1];
      Engine.runScript(181);
      pendingIdx = frameCount;
    }
    if (frameCount == pendingIdx + 15)
    {
      if (battleState == 17)
        battleState = 10;
      else
        battleState = 16;
      pendingIdx = -1;
    }
  }

  private static void storeHeroStats()
  {
    Engine.heroStats[4] = combatants[0].hp;
    Engine.heroStats[8] = combatants[0].mp;
    Engine.heroStats[5] = combatants[1].hp;
    Engine.heroStats[9] = combatants[1].mp;
  }

  private static void handleBattleInput()
  {
    if (Input.keyPressed(513) != 0)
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
    if (Input.keyPressed(8200) != 0)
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
    if (Input.keyPressed(2052) != 0)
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
    if (Input.keyPressed(32770) != 0)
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
    if (Input.keyPressed(262144) != 0)
    {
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
          itemPanel.refresh();
          pendingTargetId = -1;
        }
        return;
      }
      if (pendingTargetId != -1)
      {
        itemPanel.refresh();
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
    if (Input.keyPressed(135184) != 0)
    {
      if (battleState == 0)
      {
        if (cursorIndex == 0)
        {
          battleState = 1;
          actionKind = 0;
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
          Engine.runScript(44);
          Engine.descriptionOpen = true;
          battleState = 22;
          return;
        }
        if (cursorIndex == 2)
        {
          itemPanel.show();
          if (itemPanel.cursor < 0)
          {
            Engine.cursorVisible = false;
          }
          Engine.runScript(41);
          Engine.descriptionOpen = true;
          battleState = 23;
          return;
        }
        if (cursorIndex == 3)
        {
          // flee attempt, impossible against a boss
          int rand;
          if (((rand = GameCanvas.nextRandom() % 100) <= hitChance) && (!bossPresent))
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
          Engine.sourceX = spriteCenterX(activeIndex);
          Engine.sourceY = spriteCenterY(activeIndex);
          Engine.targetX = spriteCenterX(activeIndex);
          Engine.targetY = spriteCenterY(activeIndex);
          Engine.targetSprite = combatantIds[activeIndex];
          Engine.facingLeft = false;
        }
      }
      else
      {
        itemSelected = false;
        Engine.sourceX = spriteCenterX(activeIndex);
        Engine.sourceY = spriteCenterY(activeIndex);
        int[] info;
        Engine.targetX = (info = centerOf(targetQueue))[0];
        Engine.targetY = info[1];
        Engine.targetSprite = combatantIds[targetQueue[0]];
        Engine.facingLeft = Engine.sourceX < Engine.targetX;
        if (actionKind < 2)
        {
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
          menuId = Engine.runScript(213);
          return;
        }
        menuId = Engine.runScript(215);
        return;
      }
      if (battleState == 2)
      {
        battleState = 12;
        if (pendingTargetId != -1)
        {
          if (Engine.removeItem(pendingTargetId))
          {
            itemPanel.removeEntry(itemPanel.selected);
          }
          pendingTargetId = -1;
        }
        targetMode = 1;
        lastCursor[activeIndex] = cursorIndex;
        menuId = Engine.runScript(defaultOp.scriptId);
        return;
      }
      if (battleState == 22)
      {
        if ((combatants[activeIndex].secondaryStatus.kind == 6) && (activeIndex == 1))
        {
          panels[activeIndex].show();
          return;
        }
        loadSkill(panels[activeIndex].selectedId, activeIndex, false);
        if (combatants[activeIndex].mp < defaultOp.cost)
        {
          panels[activeIndex].show();
          return;
        }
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
        if (!itemPanel.hasSelection)
        {
          return;
        }
        if ((itemPanel.selectedId == 120) && (activeIndex == 1))
        {
          itemPanel.show();
          itemPanel.refresh();
          return;
        }
        Engine.loadItem(itemPanel.selectedId);
        int TA = Engine.data[3];
        int RA = Engine.data[4];
        if (TA == 1)
        {
          loadSkill(RA, activeIndex, false);
          if ((defaultOp.kind == 17) && (!combatants[0].dead) && (!combatants[1].dead))
          {
            itemPanel.show();
            itemPanel.refresh();
            return;
          }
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
          battleState = 3;
        }
        pendingTargetId = itemPanel.selectedId;
        cursorIndex = 2;
        return;
      }
    }
  }

  private static int[] centerOf(int[] coatIds)
  {
    int count = 0;
    int sumX = 0;
    int sumY = 0;
    for (int k = 0; (k < combatantCount) && (coatIds[k] != -1); k++)
    {
      count++;
      sumX += spriteCenterX(coatIds[k]);
      sumY += spriteCenterY(coatIds[k]);
    }
    int[] info;
    (info = new int[2])[0] = sumX / count;
    info[1] = sumY / count;
    return info;
  }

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
          if (tempBonus != -10000)
          {
            total += tempBonus;
          }
          if ((damage[k] > 0) && (damage[k] < 9999))
          {
            Engine.spriteTimers[combatantIds[targetQueue[k]]] = 0;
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
            defaultOp.cost = 0;
          }
          damage[k] = combatants[activeIndex].cast(combatants[targetQueue[k]], defaultOp);
          if (tempBonus != -10000)
          {
            total += tempBonus;
          }
          if ((damage[k] > 0) && (damage[k] < 9999))
          {
            Engine.spriteTimers[combatantIds[targetQueue[k]]] = 0;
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

  public static void loadSkill(int spellId, int casterIndex, boolean silent)
  {
    Engine.loadSpell(spellId);
    defaultOp.scriptId = Engine.data[0];
    defaultOp.name = silent ? null : new String(Engine.getText(Engine.data[1]));
    int cost = Engine.data[3];
    int targetSide = Engine.data[4];
    int targetCount = Engine.data[5];
    int area = Engine.data[6];
    int type = Engine.data[7];
    defaultOp.power = Engine.data[8];
    defaultOp.targetsEnemies = targetSide == 1;
    Engine.areaEffect = area == 1;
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
    if (defaultOp.kind == 17)
    {
      defaultOp.targetsEnemies = false;
      defaultOp.targeting = 5;
    }
  }

  private static void applyEquipment(Combatant hero, int slot)
  {
    int effect = Engine.data[3];
    int value = Engine.data[4];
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
          hero.weaponElement = effect - 2;
          return;
        }
        break;
      case 8:
        hero.attack = hero.attack * value / 100;
        new StringBuffer().append("Equipped Item - New Attack Power: ").append(hero.attack).toString();
        return;
      case 9:
        hero.defense = hero.defense * value / 100;
        new StringBuffer().append("Equipped Item - New Defence Power: ").append(hero.defense).toString();
        return;
      case 10:
        hero.immunities[0] = true;
        return;
      case 11:
        hero.resistances[value] = 0;
        new StringBuffer().append("Equipped Item - Resist Immunity - Type: ").append(value).toString();
        return;
      case 12:
        hero.immunities[1] = true;
        return;
      case 13:
        hero.immunities[2] = true;
        return;
      case 14:
        hero.spellAttackBonus = value;
        new StringBuffer().append("Equipped Item - Spell ATK Bonus: ").append(hero.spellAttackBonus).toString();
        return;
      case 15:
        hero.spellDefenseBonus = value;
        new StringBuffer().append("Equipped Item - Spell DEF Bonus: ").append(hero.spellDefenseBonus).toString();
        return;
      case 16:
        hero.instantKill += value;
        new StringBuffer().append("Equipped Item - Instant Kill Chance: ").append(hero.instantKill).toString();
        return;
      case 17:
        hero.healBonus = value;
        new StringBuffer().append("Equipped Item - Heal Bonus: ").append(hero.healBonus).toString();
        return;
      case 18:
        hero.missChance = value;
        new StringBuffer().append("Equipped Item - Miss Chance: ").append(hero.missRate).toString();
        return;
      case 19:
        hero.critChance += value;
        new StringBuffer().append("Equipped Item - Crit Chance: ").append(hero.critChance).toString();
        return;
      case 20:
        hero.reflectMagic = true;
        return;
      case 21:
        hero.absorbMagic = true;
        return;
      case 24:
        hero.hpRegen = value;
        new StringBuffer().append("Equipped Item - Health Regen: ").append(hero.hpRegen).toString();
        return;
      case 25:
        hero.mpRegen = value;
        new StringBuffer().append("Equipped Item - Mana Regen: ").append(hero.mpRegen).toString();
        return;
      case 26:
        hero.manaCost = value;
        new StringBuffer().append("Equipped Item - Mana Cost: ").append(value).toString();
        return;
      case 27:
        for (int k = 0; k < 6; k++)
        {
          hero.resistances[k] -= 50;
        }
        return;
      case 28:
        goldMultiplier = goldMultiplier * value / 100;
        new StringBuffer().append("Equipped Item - Gold Multiplier: ").append(value).toString();
        return;
      case 29:
        expMultiplier = expMultiplier * value / 100;
        new StringBuffer().append("Equipped Item - Exp Multiplier: ").append(value).toString();
        break;
      default:
        break;
    }
  }

  private static void createHero(int n)
  {
    int sprite = n == 0 ? 5 : 23;
    combatants[n] = new Combatant();
    combatants[n].spellDefenseBonus = 75;
    combatants[n].spriteId = sprite;
    combatants[n].index = n;
    combatants[n].player = true;
    int count = 0;
    for (int k = 0; k < 256; k++)
    {
      if (Engine.spellSlots[k * 2 + n] != -1)
      {
        count++;
      }
    }
    combatants[n].spells = new int[count];
    for (int k = 0; k < 0 + count; k++)
    {
      if ((Engine.spellSlots[k * 2 + n] != -1) && (Engine.spellSlots[k * 2 + n] != 255))
      {
        combatants[n].spells[k] = Engine.spellSlots[k * 2 + n];
      }
    }
    int level = Engine.heroStats[n + 0];
    combatants[n].level = level;
    combatants[n].hp = Engine.heroStats[n + 4];
    combatants[n].maxHp = Engine.heroStats[n + 6];
    combatants[n].mp = Engine.heroStats[n + 8];
    combatants[n].maxMp = Engine.heroStats[n + 10];
    combatants[n].attack = Engine.heroAttack(n);
    combatants[n].defense = Engine.heroDefense(n);
    int[] equipment;
    (equipment = new int[3])[0] = Engine.heroStats[n + 16];
    equipment[1] = Engine.heroStats[n + 18];
    equipment[2] = Engine.heroStats[n + 20];
    combatants[n].resistances[0] = Engine.heroStats[n + 22];
    combatants[n].resistances[1] = Engine.heroStats[n + 24];
    combatants[n].resistances[2] = Engine.heroStats[n + 26];
    combatants[n].resistances[3] = Engine.heroStats[n + 28];
    combatants[n].resistances[4] = Engine.heroStats[n + 30];
    combatants[n].resistances[5] = Engine.heroStats[n + 32];
    for (int k = 0; k < 3; k++)
    {
      if (equipment[k] != -1)
      {
        Engine.loadItem(equipment[k]);
        applyEquipment(combatants[n], k);
      }
    }
  }

  private static void drawBattleField(Graphics g)
  {
    WorldMap.drawMap(g);
    Engine.drawEffects(g);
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
      Engine.drawString(g, 5, 5, combatants[activeIndex].name);
    }
    skipDraw = false;
  }

  private static void drawBattle(Graphics g)
  {
    if (WorldMap.loadingState != 0)
    {
      WorldMap.drawLoading(g);
      return;
    }
    drawBattleField(g);
    if (playerTurn)
    {
      panels[activeIndex].draw(g);
      drawBattleDialog(g);
      itemPanel.draw(g);
    }
    if ((!playerTurn) && (defaultOp.cost != 0))
    {
      ListMenu.drawFrame(g, fadeStart, infoY, infoWidth, infoHeight);
      Engine.drawString(g, (GameCanvas.width >> 1) - (Engine.stringWidth(defaultOp.name) >> 1), infoY + (infoHeight >> 1) - (Engine.fontHeight >> 1), defaultOp.name);
    }
  }

  private static void drawHud(Graphics g)
  {
    g.setColor(0, 60, 88);
    g.fillRect(0, bannerTop, GameCanvas.width, bannerHeight);
    int half = 0;
    if (activeIndex == 1)
    {
      half = GameCanvas.width >> 1;
    }
    if (frameCount % 2 == 0)
    {
      flashIndex = (flashIndex + 1) % flashCount;
    }
    if (playerTurn)
    {
      g.setColor(flashColors[flashIndex * 3 + 0], flashColors[flashIndex * 3 + 1], flashColors[flashIndex * 3 + 2]);
      g.fillRect(0 + half, bannerTop, GameCanvas.width >> 1, bannerHeight - 1);
    }
    g.setColor(0, 20, 40);
    g.fillRect(0, GameCanvas.height - 15, GameCanvas.width, 15);
    if ((battleState == 1) || (battleState == 2) || (battleState == 22) || (battleState == 3) || (battleState == 23))
    {
      Engine.drawString(g, GameCanvas.width - Engine.stringWidth(labelSelect) - 2, GameCanvas.height - Engine.fontHeight, labelSelect);
    }
    Engine.drawString(g, 2, GameCanvas.height - Engine.fontHeight, labelBack);
    g.drawImage(Engine.getImage(52), 2, iconY1, 0);
    g.drawImage(Engine.getImage(51), GameCanvas.width - 5 - Engine.getImage(51).getWidth(), iconY2, 0);
    Engine.drawString(g, 10, bannerTop + 3, labelLeft);
    Engine.drawString(g, GameCanvas.width - 10 - Engine.stringWidth(labelRight), bannerTop + 3, labelRight);
    Engine.drawString(g, 40, hpBarY1 - Engine.fontHeight + 3, new StringBuffer().append(combatants[0].hp).append("/").append(combatants[0].maxHp).toString());
    String hpText = new StringBuffer().append(combatants[1].hp).append("/").append(combatants[1].maxHp).toString();
    Engine.drawString(g, GameCanvas.width - 40 - Engine.stringWidth(hpText), hpBarY2 - Engine.fontHeight + 3, hpText);
    Engine.drawString(g, 40, mpBarY1 - Engine.fontHeight + 3, new StringBuffer().append(combatants[0].mp).append("/").append(combatants[0].maxMp).toString());
    String mpText = new StringBuffer().append(combatants[1].mp).append("/").append(combatants[1].maxMp).toString();
    Engine.drawString(g, GameCanvas.width - 40 - Engine.stringWidth(mpText), mpBarY2 - Engine.fontHeight + 3, mpText);
    drawHudBorder(g);
  }

  private static void drawHudBorder(Graphics g)
  {
    g.setColor(15, 170, 250);
    g.drawRect(0, bannerTop, GameCanvas.width - 1, bannerHeight - 2);
    g.drawRect(1, bannerTop + 1, GameCanvas.width - 3, bannerHeight - 4);
    g.setColor(0, 0, 0);
    g.drawRect(2, bannerTop + 2, GameCanvas.width - 5, bannerHeight - 6);
    g.drawImage(Engine.getImage(41), 0, bannerTop, 20);
    g.drawImage(Engine.getImage(43), GameCanvas.width - 10, bannerTop, 20);
    g.drawImage(Engine.getImage(44), 0, bannerTop + bannerHeight - 11, 20);
    g.drawImage(Engine.getImage(45), GameCanvas.width - 10, bannerTop + bannerHeight - 11, 20);
  }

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
    g.drawImage(Engine.getImage(37), iconX - 34, iconY - 8 + bounceOffsets[0], 20);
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
    g.drawImage(Engine.getImage(39), iconX, iconY - 8 + bounceOffsets[2], 20);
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
    g.drawImage(Engine.getImage(40), iconX + 17, iconY - 8 + bounceOffsets[3], 20);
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
    g.drawImage(Engine.getImage(38), iconX - 17, iconY - 8 + bounceOffsets[1], 20);
    g.drawRect(iconX - 17, iconY + bounceOffsets[1] - 8, 16, 16);
  }

  private static boolean drawTargetCursor(Graphics g, int target, boolean selected)
  {
    if ((battleState != 12) && (battleState != 10) && (battleState != 11) && (battleState != 100) && (battleState != -1) && (battleState != 17) && (battleState != 18) && (battleState != 22) && (battleState != 23))
    {
      if (!playerTurn)
      {
        return false;
      }
      int index = combatants[target].index;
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
        g.drawImage(Engine.getImage(image), px, py, 20);
      }
      else
      {
        int cy = py + Engine.spriteHeight(combatantIds[target]);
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
          cx = px + ((Engine.spriteWidth(combatantIds[target]) << 1) - bounceX);
          bounceX -= 2;
          image = 49;
        }
        else
        {
          cx = px + (Engine.spriteWidth(combatantIds[target]) << 1);
          image = 1374;
        }
        int drawX = cx + offsetX[target];
        g.drawImage(Engine.getImage(image), drawX, cy, 20);
      }
      if (bounceX < -6)
      {
        bounceX = 0;
      }
      return true;
    }
    return false;
  }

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
        Engine.drawString(g, 5, 5 + Engine.fontHeight * k, combatants[target].name);
      }
    }
    activeIndex = saved;
  }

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
            g.drawImage(Engine.getImage(statusIcon1[k + 0]), x, y, 20);
            if (statusIcon2[k + 0] != -1)
            {
              g.drawImage(Engine.getImage(statusIcon2[k + 0]), x + 4, y, 20);
            }
          }
          if (statusIcon1[k + 5] != -1)
          {
            g.drawImage(Engine.getImage(statusIcon1[k + 5]), x + 12, y, 20);
            if (statusIcon2[k + 5] != -1)
            {
              g.drawImage(Engine.getImage(statusIcon2[k + 5]), x + 12 + 4, y, 20);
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
            int h = 6 + Engine.getImage(statusIcon1[k + 0]).getHeight();
            g.drawImage(Engine.getImage(statusIcon1[k + 0]), cx - 12, y - h + bobOffset, 20);
            if (statusIcon2[k + 0] != -1)
            {
              g.drawImage(Engine.getImage(statusIcon2[k + 0]), cx - 12 + 4, y - h + bobOffset, 20);
            }
          }
          if (statusIcon1[k + 5] != -1)
          {
            int h = 6 + Engine.getImage(statusIcon1[k + 5]).getHeight();
            g.drawImage(Engine.getImage(statusIcon1[k + 5]), cx, y - h + bobOffset, 20);
            if (statusIcon2[k + 5] != -1)
            {
              g.drawImage(Engine.getImage(statusIcon2[k + 5]), cx + 4, y - h + bobOffset, 20);
            }
          }
        }
      }
    }
  }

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

  public static void drawBar(Graphics g, int barX, int barY, int barW, int barH, int curVal, int maxVal, int coat)
  {
    int fillW = barW * curVal / maxVal;
    g.setColor(0, 0, 0);
    g.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
    if (coat == 0)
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

  private static void drawBattleDialog(Graphics g)
  {
    if ((!panels[0].idle) || (!panels[1].idle) || (!itemPanel.idle))
    {
      Engine.drawDialog(g);
    }
  }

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
            if (Engine.facingLeft)
              damageOffset[0 + side]++;
            else
              damageOffset[historyCount[side] * 2 + side]--;
          }
          for (int n = 0; n < historyCount[side]; n++)
          {
            if (Engine.facingLeft)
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
          if (Engine.facingLeft)
            hpHistory[0 + side] += historyDelta[side];
          else
            hpHistory[historyCount[side] * 2 + side] += historyDelta[side];
        }
        int width = actionCounts[k] * 14 >> 1;
        if ((actionTargets[k] == 0) || (actionTargets[k] == 1))
        {
          width = 14;
        }
        if (actionDigits[k][0] != 10001)
        {
          for (int n = actionCounts[k] - 1; n >= 0; n--)
          {
            Engine.spriteHidden[actionSlots[slot][n * 2 + side]] = false;
            Engine.setSpriteFrame(actionSlots[slot][n * 2 + side], actionDigits[k][n]);
            Engine.spritePosX[actionSlots[slot][n * 2 + side] * 2] = spriteCenterX(actionTargets[k]) + width + damageOffset[n * 2 + side] << 16;
            Engine.spritePosY[actionSlots[slot][n * 2 + side] * 2] = spriteCenterY(actionTargets[k]) - hpHistory[n * 2 + side] << 16;
          }
        }
        else
        {
          Engine.drawString(g, spriteCenterX(actionTargets[k]) - (noteWidth >> 1) + damageOffset[side], spriteCenterY(actionTargets[k]) - 10 - hpHistory[side], labelNote);
        }
        k++;
        slot++;
      }
    }
  }

  private static void showDamage(int[] damage, int[] targets)
  {
    int dead = 0;
    battleState = 10;
    stateTimer = 9;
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
        if (combatants[target].player)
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
            if (combatants[target].player)
            {
              continue;
            }
          }
          else if (actionKind == 3)
          {
            if (!combatants[target].player)
            {
              continue;
            }
          }
          else if ((actionKind != 4) && (actionKind == 5))
          {
            if ((combatants[target].dead) && (combatants[target].player))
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
        if (!combatants[target].player)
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

  private static int spriteCenterX(int coatID)
  {
    return screenX[coatID] + (Engine.getImage(combatants[coatID].spriteId).getWidth() >> 1);
  }

  private static int spriteCenterY(int coatID)
  {
    return screenY[coatID] + (Engine.getImage(combatants[coatID].spriteId).getHeight() >> 1);
  }

  private static void startTurn()
  {
    new StringBuffer().append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- Warrior's Turn: ").append(activeIndex).append("\n").toString();
    if (combatants[activeIndex].dead)
      battleState = 100;
    else
      battleState = 0;
    skipDraw = false;
  }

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
        Engine.targetX = (info = centerOf(targetQueue))[0];
        Engine.targetY = info[1];
        damage[0] = combatants[activeIndex].statusTick();
        targets[0] = combatants[activeIndex].index;
        targets[1] = -1;
        showDamage(damage, targets);
      }
    }
    while ((dead) || (combatants[activeIndex].skipTurn));

    for (int k = 0; k < combatantCount; k++)
    {
      setStatusIcon(k, combatants[k].primaryStatus, 0);
      setStatusIcon(k, combatants[k].secondaryStatus, 5);
      targetQueue[k] = -1;
    }
    bounceOffsets[cursorIndex] = 0;
    bounceX = 0;
    skipDraw = false;
    playerTurn = combatants[activeIndex].player;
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

  private static void runEnemyTurn()
  {
    if ((!combatants[activeIndex].dead) && (battleState != 1))
    {
      sortEnemySpells();
      chooseEnemyAction();
      Engine.sourceX = spriteCenterX(activeIndex);
      Engine.sourceY = spriteCenterY(activeIndex);
      int[] info;
      Engine.targetX = (info = centerOf(targetQueue))[0];
      Engine.targetY = info[1];
      Engine.targetSprite = combatantIds[targetQueue[0]];
      Engine.facingLeft = Engine.sourceX < Engine.targetX;
      targetMode = 1;
      battleState = 14;
    }
  }

  private static void stepForward()
  {
    Engine.spriteStep[combatantIds[activeIndex]] += 2;
    if (Engine.spriteStep[combatantIds[activeIndex]] < 8)
    {
      return;
    }
    Engine.spriteStep[combatantIds[activeIndex]] = 8;
    battleState = 1;
    menuId = Engine.runScript(defaultOp.scriptId);
  }

  private static void stepBack()
  {
    Engine.spriteStep[combatantIds[activeIndex]] -= 2;
    if (Engine.spriteStep[combatantIds[activeIndex]] > 0)
    {
      return;
    }
    Engine.spriteStep[combatantIds[activeIndex]] = 0;
    battleState = 100;
  }

  private static void chooseEnemyAction()
  {
    int highChanceCounter = 0;
    int[] actions = new int[4];
    int[] actionIndex;
    (actionIndex = new int[2])[0] = -1;
    actionIndex[1] = -1;
    actions[0] = 3;
    highChanceCounter++;
    // heal a wounded ally
    for (int k = 2; k < combatantCount; k++)
    {
      if ((!combatants[k].dead) && (combatants[k].hp <= combatants[k].maxHp >> 1) && (combatants[activeIndex].spellCounts[0] > 0))
      {
        if (actionIndex[0] != activeIndex)
        {
          actionIndex[0] = k;
        }
        if (highChanceCounter == 1)
        {
          actions[highChanceCounter] = 0;
          highChanceCounter++;
        }
      }
    }
    // afflict a hero without a status effect
    for (int k = 0; k < 2; k++)
    {
      if ((!combatants[k].dead) && (combatants[k].secondaryStatus.kind == -1) && (combatants[activeIndex].spellCounts[1] > 0))
      {
        if (actionIndex[1] == 0)
        {
          actionIndex[1] = (GameCanvas.nextRandom() >> 16) % 2;
        }
        else
        {
          actionIndex[1] = k;
        }
        if (actions[highChanceCounter - 1] != 1)
        {
          actions[highChanceCounter] = 1;
          highChanceCounter++;
        }
      }
    }
    int target = (GameCanvas.nextRandom() >> 16) % 2;
    if (combatants[target].dead)
    {
      target = (target + 1) % 2;
    }
    targetQueue[0] = target;
    targetQueue[1] = -1;
    new StringBuffer().append("TARGET IS: ").append(targetQueue[0]).append("\n").toString();
    if (combatants[activeIndex].spellCounts[2] > 0)
    {
      actions[highChanceCounter] = 2;
      highChanceCounter++;
    }
    if (combatants[activeIndex].secondaryStatus.kind == 6)
    {
      highChanceCounter = 1;
    }
    if (highChanceCounter > 0)
    {
      int randAction = GameCanvas.randomInt(highChanceCounter);
      new StringBuffer().append("Total: ").append(highChanceCounter).append(" Random: ").append(randAction).toString();
      if (actions[randAction] == 0)
      {
        int id = GameCanvas.randomInt(combatants[activeIndex].spellCounts[0]);
        loadSkill(combatants[activeIndex].healSpells[id], activeIndex, false);
        targetQueue[0] = actionIndex[0];
        targetQueue[1] = -1;
        new StringBuffer().append(id).append("\n").toString();
        return;
      }
      if (actions[randAction] == 1)
      {
        int id = GameCanvas.randomInt(combatants[activeIndex].spellCounts[1]);
        loadSkill(combatants[activeIndex].statusSpells[id], activeIndex, false);
        targetQueue[0] = actionIndex[1];
        targetQueue[1] = -1;
        new StringBuffer().append(id).append("\n").toString();
        return;
      }
      if (actions[randAction] == 2)
      {
        int id = GameCanvas.randomInt(combatants[activeIndex].spellCounts[2]);
        loadSkill(combatants[activeIndex].attackSpells[id], activeIndex, false);
        new StringBuffer().append(id).append("\n").toString();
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
          int id = GameCanvas.randomInt(combatants[activeIndex].spellCounts[3]);
          loadSkill(combatants[activeIndex].basicSpells[id], activeIndex, false);
        }
        else
        {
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

  private static void setStatusIcon(int target, Skill skillD, int index)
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
          new StringBuffer().append("Good - ").append(target).toString();
        }
        else
        {
          slot = index;
          statusIcon2[target + index] = 1597;
          new StringBuffer().append("Bad - ").append(target).toString();
        }
        if ((skillD.icon >= 0) && (skillD.icon >= 5))
        {
          statusIcon1[target + slot] = 1380 + skillD.icon - 1380;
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
          new StringBuffer().append("Good - ").append(target).toString();
        }
        else
        {
          statusIcon2[target + index] = 1597;
          new StringBuffer().append("Bad - ").append(target).toString();
        }
        statusIcon1[target + index] = 1598;
        return;
      default:
        statusIcon1[target + index] = -1;
        statusIcon2[target + index] = -1;
        break;
    }
  }

  static void setScreen(int screen)
  {
    nextScreen = screen;
  }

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
          WorldMap.init();
        }
        if (update)
        {
          WorldMap.update();
          return;
        }
        WorldMap.draw(graphics);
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
      default:
        break;
    }
  }
}
