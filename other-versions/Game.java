/*
 * Keeps the game's state in static fields and drives it: init reads resource tables behind a
 * loading screen, tick runs one frame of about 66 ms (input, update, repaint, sleep), and paint
 * draws the loading screen, the game and an overlay. Key events reach handleKey, which collects
 * bits that updateKeys turns into pressed and held sets once per tick. In battle, executeAction
 * first moves the target cursor (selectOnly) and then applies an attack, skill, item or escape to
 * the per-unit records in tileFlags and statusIcons. loadMap rebuilds the 128 by 128 tile map, its
 * random tile variants and spawn points.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Global game state. Each battle unit owns 53 consecutive ints in tileFlags (unit * 53) and 4
 * consecutive slots in statusIcons (unit * 4).
 */
public final class Game {
    /**
     * Each used entry keeps an item id in its high 16 bits, read as inventory[arg] >> 16 & 0xffff;
     * after removeItem an entry equal to -65536 (high half 0xFFFF, low half 0) counts as emptied
     * and its menu line is dropped.
     */
    public static int[] inventory = new int[130];
    public static int menuState;
    public static int[] heroSkills = new int[256];
    public static int mapId;
    public static int spawnX;
    public static int spawnY;
    public static int charSpacing = -1;
    public static short[] glyphTable;
    public static byte flagByte;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    private static byte[] dataBuffer;
    public static int transitionMode;
    public static int[] effectData;
    public static int[] skillTable;
    public static int unitCount;
    public static int actorIndex;
    /**
     * Per-unit records of 53 ints at unit * 53; in battle, word 10 holds the pending change
     * (negative for damage, positive for restore, 65535 for a miss), word 34 pairs with icon slots
     * 0 and 2 and counter word 36, word 35 with icon slots 1 and 3 and counter word 38.
     */
    public static int[] tileFlags;
    public static String[] labels;
    public static Image[] portraitImages;
    /**
     * Four icons per unit at unit * 4; clearSlot empties slots 0 and 2 together with word 34, or
     * slots 1 and 3 together with word 35.
     */
    public static Image[] statusIcons;
    public static boolean escapeBlocked;
    public static boolean escaped;
    public static final int[] bitMasks;
    public static int scriptIndex;
    public static int battlePhase;
    /**
     * Target unit index; -1 means no target chosen yet and -2 means every eligible unit.
     */
    public static int cursorSlot;
    public static boolean selectingTarget;
    public static int targetMode;
    public static int actionKind;
    public static int actionArg;
    public static String statusText;
    public static int[][] eventTable;
    public static boolean missed;
    public static int damageDealt;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int frameCounter;
    public static Random random;
    public static int softKeyLeft;
    public static int softKeyRight;
    /**
     * Collects bits from handleKey between ticks; updateKeys moves them into pressedKeys and
     * clears them.
     */
    public static int pendingPresses;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static boolean initialized;
    /**
     * Five pairs of int tables read by init from resource a; init gives indexes 0, 1 and 2 of
     * both, and value table 4, the shorter names below.
     */
    public static int[][] offsetTables;
    public static int[][] valueTables;
    public static boolean overlayActive;
    public static int overlayTicks;
    public static byte[] chapterFlags;
    public static int cachedMapId;
    public static int[] tilesetSprites;
    public static int returnMapId;
    public static int chapter;
    /**
     * x and y pixel pairs at index * 2, at most 64 pairs, -1 where unused.
     */
    public static int[] spawnPoints;
    public static int[] spawnStates;
    public static int savedPosX;
    public static int savedPosY;
    public static int savedDirection;
    /**
     * x in the high 16 bits and y in the low 16 bits, in pixels; loadMap divides each by 16 to get
     * the tile.
     */
    public static int[] objectPositions;
    public static int[] objectTypes;
    public static int objectCount;
    public static int mapMode;
    public static int posX;
    public static int posY;
    public static int direction;
    public static int escapeDelay;
    public static boolean loadingDone;
    public static int loadStep;
    public static int loadSteps;
    public static int loadingMode;
    public static boolean loadingRepaint;
    /**
     * 128 by 128 tiles in row order, indexed (row << 7) + col.
     */
    public static byte[] tileMap;
    public static int[] scriptOffsets;
    public static int[] widgetOffsets;
    public static int[] shopOffsets;
    public static int[] scriptCode;
    public static int[] widgetRecords;
    public static int[] shopItems;
    public static int[] menuSelection;
    public static String[][] itemTexts;
    public static String[][] itemDescriptions;
    public static int[] menuItemCount;
    public static boolean[] dirtyFlags;

    // kind: 0 attack, 1 skill, 2 item, 3 escape; selectOnly only moves the target cursor
    private static void executeAction(int kind, boolean selectOnly, int arg) {
        // Two passes: with selectOnly true it only sets targetMode and moves cursorSlot through
        // nextTarget, then the tail opens menu 36 once a target exists; with selectOnly false it
        // applies the action to cursorSlot, or to each eligible unit when that is -2, then sets
        // battlePhase 4 and shows menu 11.
        actionKind = kind;
        actionArg = arg;
        switch (kind) {
            case 0:
                {
                    if (selectOnly) {
                        // Mode 2 is also used below for skills whose effectData[4] is 1; a
                        // leftover -2 is reset to -1 so the search runs from a single-target
                        // value.
                        targetMode = 2;
                        if (cursorSlot == -2) {
                            cursorSlot = -1;
                        }
                        selectingTarget = true;
                        cursorSlot = nextTarget(cursorSlot, targetMode, 0);
                        break;
                    }
                    int targetBase = cursorSlot * 53;
                    // Status bits shift the stats by a flat 100: bit 0x800 in the actor's word 35
                    // adds to attack and in word 34 subtracts, bit 0x1000 does the same to the
                    // target's defense; effects 25 and 24 below set these bits, e.g. attack 120
                    // with 0x800 in word 34 becomes 20.
                    int attackStat = tileFlags[actorIndex * 53 + 14];
                    int defenseStat = tileFlags[cursorSlot * 53 + 15];
                    if ((tileFlags[actorIndex * 53 + 35] & 0x800) != 0) {
                        attackStat += 100;
                    }
                    if ((tileFlags[actorIndex * 53 + 34] & 0x800) != 0) {
                        attackStat -= 100;
                    }
                    if ((tileFlags[cursorSlot * 53 + 35] & 0x1000) != 0) {
                        defenseStat += 100;
                    }
                    if ((tileFlags[cursorSlot * 53 + 34] & 0x1000) != 0) {
                        defenseStat -= 100;
                    }
                    // The third argument gains 40 while the actor's word 34 has bit 0x10, which
                    // effect 13 sets; the result is read back from missed and damageDealt.
                    performAttack(attackStat, tileFlags[actorIndex * 53 + 40],
                            tileFlags[actorIndex * 53 + 43] + ((tileFlags[actorIndex * 53 + 34] & 0x10) != 0 ? 40 : 0),
                            tileFlags[actorIndex * 53 + 11], tileFlags[actorIndex * 53 + 44], -1, 100, defenseStat, 100,
                            cursorSlot > 1, false, tileFlags, cursorSlot * 53 + 16,
                            tileFlags[cursorSlot * 53 + 35], tileFlags[cursorSlot * 53 + 34], tileFlags[cursorSlot * 53 + 11]);
                    if (missed) {
                        // 65535 marks a miss in word 10 in place of a damage value.
                        tileFlags[targetBase + 10] = 65535;
                    } else {
                        tileFlags[targetBase + 10] = -damageDealt;
                        // Drain returns a third of the damage to the actor, e.g. damageDealt 90
                        // gives 90 * 33 / 100 = 29.
                        if (tileFlags[actorIndex * 53 + 48] == 1 || tileFlags[actorIndex * 53 + 49] == 1) {
                            tileFlags[actorIndex * 53 + 10] = damageDealt * 33 / 100;
                            // Word 51 takes the actor's word 49 value next to the drained amount
                            // in word 10.
                            tileFlags[actorIndex * 53 + 51] = tileFlags[actorIndex * 53 + 49];
                        }
                    }
                    battlePhase = 4;
                    showMenu(menuIndex(11));
                    // Cleared here, while the skill path below may set it from effectData[1] or
                    // the item name.
                    statusText = null;
                    break;
                }
            case 1:
            case 2:
                {
                    int nameId = 0;
                    int effectId;
                    if (kind == 2) {
                        // Items look up their record by the id in the entry's high half; the name
                        // id and effect id are kept in locals before loadEffectData is called.
                        loadItemData(inventory[arg] >> 16 & 0xffff);
                        nameId = effectData[0];
                        effectId = effectData[4];
                    } else {
                        effectId = arg;
                    }
                    loadEffectData(effectId);
                    if (selectOnly) {
                        if (cursorSlot == -2) {
                            cursorSlot = -1;
                        }
                        selectingTarget = true;
                        // Target mode: effectData[4] of 1 uses the attack mode 2, with
                        // effectData[5] of 1 choosing all units (-2); effect type 23 uses mode 1;
                        // everything else mode 0.
                        if (effectData[4] == 1) {
                            targetMode = 2;
                            if (effectData[5] == 1) {
                                cursorSlot = -2;
                            }
                        } else if (effectData[7] == 23) {
                            targetMode = 1;
                        } else {
                            targetMode = 0;
                        }
                        cursorSlot = nextTarget(cursorSlot, targetMode, 0);
                        break;
                    }
                    int effectType = effectData[7];
                    int amount = effectData[8];
                    // A positive effectData[3] shows the name here and, for skills, is also the
                    // base of the cost charged to the actor's word 4 at the end.
                    if (effectData[3] > 0) {
                        statusText = getString(kind == 2 ? nameId : effectData[1]);
                    }
                    // With -2 the loop visits every unit and points cursorSlot at each eligible
                    // one; otherwise it runs once for the current cursorSlot and breaks at the
                    // end.
                    boolean allTargets = cursorSlot == -2;
                    for (int unit = 0; unit < unitCount; unit++) {
                        if (allTargets) {
                            // An actor with word 8 of 2 only reaches units with word 8 of 0, and
                            // one with 0 only reaches units with 2; any other actor value reaches
                            // every unit.
                            if (tileFlags[actorIndex * 53 + 8] == 2 && tileFlags[unit * 53 + 8] != 0
                                    || tileFlags[actorIndex * 53 + 8] == 0 && tileFlags[unit * 53 + 8] != 2) {
                                continue;
                            }
                            cursorSlot = unit;
                        }
                        int base = cursorSlot * 53;
                        int iconBase = cursorSlot * 4;
                        // Types 0 to 7, 10 and 11 go through performAttack; a target with bit
                        // 0x80000 in word 35 (set by type 27) loses that whole word instead of
                        // being hit, except against type 6.
                        if (effectType >= 0 && effectType <= 7 || effectType >= 10 && effectType <= 11) {
                            if ((tileFlags[base + 35] & 0x80000) != 0 && effectType != 6) {
                                clearSlot(cursorSlot, true);
                            } else {
                                // Type remap before performAttack: 0 to 3 pass through, 4 and 5
                                // become 6 and 7, 6 and 7 become 4 and 5, 10 and 11 become 7; e.g.
                                // type 5 gives 6 + 5 - 4 = 7.
                                int attackType = effectType;
                                if (effectType >= 10) {
                                    attackType = 7;
                                } else if (effectType >= 4 && effectType <= 5) {
                                    attackType = 6 + effectType - 4;
                                } else if (effectType >= 6 && effectType <= 7) {
                                    attackType = 4 + effectType - 6;
                                }
                                performAttack(tileFlags[actorIndex * 53 + 14], attackType, tileFlags[actorIndex * 53 + 43],
                                        tileFlags[actorIndex * 53 + 11], tileFlags[actorIndex * 53 + 44], effectData[8],
                                        tileFlags[actorIndex * 53 + 41], tileFlags[base + 15], tileFlags[base + 42],
                                        cursorSlot > 1, true, tileFlags, base + 16,
                                        tileFlags[cursorSlot * 53 + 35], tileFlags[cursorSlot * 53 + 34], tileFlags[base + 11]);
                                if (missed) {
                                    tileFlags[base + 10] = 65535;
                                } else {
                                    // Types 10 and 11 give the actor a third of the damage like
                                    // the plain attack, with word 51 set to 1 only for type 11.
                                    if (effectType >= 10) {
                                        tileFlags[actorIndex * 53 + 10] = damageDealt * 33 / 100;
                                        tileFlags[actorIndex * 53 + 51] = effectType == 11 ? 1 : 0;
                                    }
                                    tileFlags[base + 10] = -damageDealt;
                                }
                            }
                        } else if (effectType != 8 && effectType != 9) {
                            if (effectType == 23) {
                                // Type 23 sets a change of amount percent of word 3, e.g. word 3
                                // of 200 and amount 25 give 50.
                                tileFlags[base + 10] = tileFlags[base + 3] * effectData[8] / 100;
                                tileFlags[base + 51] = 0;
                            } else if (effectType == 12) {
                                // Types 12 to 15 share one pattern: bit 0x80000 absorbs them, the
                                // matching bit in word 33 (2, 0x10, 4, 8) blocks them, else icon
                                // slot 0 is set, slot 2 cleared and word 34 overwritten with that
                                // same bit, so only one of these is held at a time.
                                if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else if ((tileFlags[base + 33] & 2) == 0) {
                                    statusIcons[iconBase + 0] = loadImage(216);
                                    statusIcons[iconBase + 2] = null;
                                    tileFlags[base + 34] = 2;
                                    // Word 36 takes amount here, while types 13 and 14 use a fixed
                                    // 5 and 6, type 14 also keeping amount in word 37.
                                    tileFlags[base + 36] = amount;
                                }
                            } else if (effectType == 13) {
                                if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else if ((tileFlags[base + 33] & 0x10) == 0) {
                                    statusIcons[cursorSlot * 4 + 0] = loadImage(214);
                                    statusIcons[iconBase + 2] = null;
                                    tileFlags[base + 34] = 16;
                                    tileFlags[base + 36] = 5;
                                }
                            } else if (effectType == 14) {
                                if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else if ((tileFlags[base + 33] & 4) == 0) {
                                    statusIcons[cursorSlot * 4 + 0] = loadImage(215);
                                    statusIcons[iconBase + 2] = null;
                                    tileFlags[base + 34] = 4;
                                    tileFlags[base + 36] = 6;
                                    tileFlags[base + 37] = amount;
                                }
                            } else if (effectType == 15) {
                                if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else if ((tileFlags[base + 33] & 8) == 0) {
                                    statusIcons[cursorSlot * 4 + 0] = loadImage(217);
                                    statusIcons[iconBase + 2] = null;
                                    tileFlags[base + 34] = 8;
                                    tileFlags[base + 36] = amount;
                                }
                            } else if (effectType == 16) {
                                // Type 16 clears word 34 and its icons: amount 0 only when bit 4
                                // is set, amount 1 when bit 2 or 0x10 is set, any other amount
                                // always.
                                boolean cures;
                                if (amount == 0) {
                                    cures = (tileFlags[base + 34] & 4) != 0;
                                } else if (amount == 1) {
                                    cures = (tileFlags[base + 34] & 0x12) != 0;
                                } else {
                                    cures = true;
                                }
                                if (cures) {
                                    clearSlot(cursorSlot, false);
                                }
                            } else if (effectType >= 17 && effectType <= 22 || effectType == 32) {
                                // For types 17 to 22 and 32, an amount of zero or less overwrites
                                // word 35 with counter 4 and is not absorbed; a positive amount is
                                // absorbed by 0x80000 or overwrites word 34 with counter 4.
                                if (amount <= 0) {
                                    statusIcons[iconBase + 1] = loadImage(221);
                                    statusIcons[iconBase + 3] = loadImage(219);
                                    tileFlags[base + 35] = 516096;
                                    tileFlags[base + 38] = 4;
                                } else if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else {
                                    statusIcons[iconBase + 0] = loadImage(221);
                                    statusIcons[iconBase + 2] = loadImage(220);
                                    tileFlags[base + 34] = 2016;
                                    tileFlags[base + 36] = 4;
                                }
                            } else if (effectType == 24) {
                                // Types 24 and 25 set bit 0x1000 or 0x800, which the plain attack
                                // reads as plus or minus 100 to defense or attack: amount >= 0
                                // goes to word 35 (adds 100), a negative amount to word 34
                                // (subtracts 100) unless absorbed.
                                if (amount >= 0) {
                                    statusIcons[iconBase + 1] = loadImage(82);
                                    statusIcons[iconBase + 3] = loadImage(219);
                                    tileFlags[base + 35] = 4096;
                                    tileFlags[base + 38] = 5;
                                } else if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else {
                                    statusIcons[iconBase + 0] = loadImage(82);
                                    statusIcons[iconBase + 2] = loadImage(220);
                                    tileFlags[base + 34] = 4096;
                                    tileFlags[base + 36] = 5;
                                }
                            } else if (effectType == 25) {
                                if (amount >= 0) {
                                    statusIcons[iconBase + 1] = loadImage(81);
                                    statusIcons[iconBase + 3] = loadImage(219);
                                    tileFlags[base + 35] = 2048;
                                    tileFlags[base + 38] = 5;
                                } else if ((tileFlags[base + 35] & 0x80000) != 0) {
                                    clearSlot(cursorSlot, true);
                                } else {
                                    statusIcons[iconBase + 0] = loadImage(81);
                                    statusIcons[iconBase + 2] = loadImage(220);
                                    tileFlags[base + 34] = 2048;
                                    tileFlags[base + 36] = 5;
                                }
                            } else if (effectType == 26) {
                                // Type 26 only sets escaped, and only while escapeBlocked is
                                // false.
                                if (!escapeBlocked) {
                                    escaped = true;
                                }
                            } else if (effectType == 27) {
                                // Type 27 puts 0x80000 alone in word 35 with counter amount; this
                                // is the bit that absorbs later effects in the branches above.
                                statusIcons[iconBase + 1] = loadImage(222);
                                statusIcons[iconBase + 3] = null;
                                tileFlags[base + 35] = 524288;
                                tileFlags[base + 38] = amount;
                            }
                        } else {
                            // Types 8 and 9 restore, type 9 using words 4 and 5 instead of 2 and
                            // 3; a negative amount fills the whole gap, e.g. word 3 of 120 and
                            // word 2 of 45 give 75, otherwise amount times the actor's word 50
                            // over 100, e.g. 30 and 150 give 45.
                            int statOffset = effectType == 9 ? 2 : 0;
                            int restore;
                            if (amount < 0) {
                                restore = tileFlags[base + 3 + statOffset] - tileFlags[base + 2 + statOffset];
                            } else {
                                restore = amount * tileFlags[actorIndex * 53 + 50] / 100;
                            }
                            tileFlags[base + 10] = restore;
                            tileFlags[base + 51] = effectType == 9 ? 1 : 0;
                        }
                        if (!allTargets) {
                            break;
                        }
                    }
                    // Items are consumed and their menu lines refreshed; skills instead charge the
                    // actor.
                    if (kind == 2) {
                        removeItem(arg);
                        int menu = menuIndex(31);
                        updateMenuEntry(menu, menuSelection[menu], 1023);
                        if (inventory[arg] == -65536) {
                            if (menuItemCount[menu] != 1) {
                                for (int entry = menuSelection[menu]; entry < menuItemCount[menu] + 2 - 1; entry++) {
                                    itemTexts[menu][entry] = itemTexts[menu][entry + 1];
                                    itemDescriptions[menu][entry] = itemDescriptions[menu][entry + 1];
                                }
                            }
                            menuItemCount[menu]--;
                            if (menuItemCount[menu] == 0) {
                                menuItemCount[menu] = 1;
                            }
                            if (menuSelection[menu] >= menuItemCount[menu]) {
                                menuSelection[menu] = menuItemCount[menu] - 1;
                            }
                        }
                        for (int entry = 0; entry < menuItemCount[menu]; entry++) {
                            updateMenuEntry(menu, entry, -1);
                        }
                    } else {
                        // The cost is effectData[3] scaled by the actor's word 45 as a percent,
                        // e.g. 20 at 50 takes 10 from word 4.
                        tileFlags[actorIndex * 53 + 4] -= effectData[3] * tileFlags[actorIndex * 53 + 45] / 100;
                    }
                    // The loop left cursorSlot on the last unit it reached; -2 is put back so it
                    // again reads as all targets.
                    if (allTargets) {
                        cursorSlot = -2;
                    }
                    battlePhase = 4;
                    showMenu(menuIndex(11));
                    break;
                }
            case 3:
                {
                    // nextRandom is never negative, so 0 to 75 of 0 to 99 succeed, a 76 in 100
                    // chance when escape is not blocked; returning here skips the tail even with
                    // selectOnly.
                    if (!escapeBlocked && nextRandom() % 100 <= 75) {
                        escapeDelay = 40;
                        escaped = true;
                    }
                    battlePhase = 6;
                    showMenu(menuIndex(11));
                    selectingTarget = false;
                    return;
                }
            default:
                break;
        }
        // After a selection pass, a target opens menu 36 and flags it for redraw; while cursorSlot
        // is still -1 nothing changes.
        if (selectOnly) {
            if (cursorSlot == -1) {
                return;
            }
            int menu = menuIndex(36);
            showMenu(menu);
            dirtyFlags[menu] = true;
            return;
        }
        selectingTarget = false;
    }

    private static void clearSlot(int unit, boolean secondary) {
        // secondary picks word 35 with icon slots 1 and 3, otherwise word 34 with slots 0 and 2;
        // the counters in words 36 to 38 are left as they are.
        int iconBase = unit * 4;
        int base = unit * 53;
        if (secondary) {
            statusIcons[iconBase + 1] = null;
            statusIcons[iconBase + 3] = null;
            tileFlags[base + 35] = 0;
            return;
        }
        statusIcons[iconBase + 0] = null;
        statusIcons[iconBase + 2] = null;
        tileFlags[base + 34] = 0;
    }

    private static void initSoftKeys() {
        // handleKey compares key codes to these by absolute value, so 6 or -6 maps to bit 131072
        // and 7 or -7 to 262144.
        softKeyLeft = 6;
        softKeyRight = 7;
    }

    private static void updateKeys() {
        // Runs once per tick: pressedKeys becomes exactly this tick's new presses, held gains them
        // and loses releases; a key pressed and released within one tick counts as pressed but not
        // held.
        int pressed;
        pressedKeys = pressed = pendingPresses;
        heldKeys = (heldKeys | pressed) & ~releasedKeys;
        releasedKeys = 0;
        pendingPresses = 0;
    }

    private static boolean isKeyHeld(int mask) {
        // True when any bit of the mask is set, so a combined mask such as 4112 matches either of
        // its keys.
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    // maps a key code to the internal key bits and records a press or a release
    public static void handleKey(int keyCode, boolean pressed) {
        // Keys 1 to 9, 0 and * (codes 49 to 57, 48, 42) get their own bit; keys 2, 4, 5, 6 and 8
        // also carry a direction or fire bit, e.g. key 5 gives 4112 = 4096 | 0x10, the same 0x10
        // as FIRE, and key 2 gives 513 = 512 | 1 like UP.
        int bits = 0;
        if (keyCode == 49) {
            bits = 256;
        } else if (keyCode == 50) {
            bits = 513;
        } else if (keyCode == 51) {
            bits = 1024;
        } else if (keyCode == 52) {
            bits = 2052;
        } else if (keyCode == 53) {
            bits = 4112;
        } else if (keyCode == 54) {
            bits = 8200;
        } else if (keyCode == 55) {
            bits = 16384;
        } else if (keyCode == 56) {
            bits = 32770;
        } else if (keyCode == 57) {
            bits = 65536;
        } else if (keyCode == 48) {
            bits = 64;
        } else if (keyCode == 42) {
            bits = 32;
        } else if (Math.abs(keyCode) == Math.abs(softKeyLeft)) {
            bits = 131072;
        } else if (Math.abs(keyCode) == Math.abs(softKeyRight)) {
            bits = 262144;
        }
        // Only unmapped keys ask the canvas for a MIDP game action (UP 1, DOWN 6, LEFT 2, RIGHT 5,
        // FIRE 8); getGameAction throws IllegalArgumentException for an invalid code, which leaves
        // bits at 0 so nothing is recorded.
        if (bits == 0) {
            try {
                int gameAction = GameCanvas.instance.getGameAction(keyCode);
                if (gameAction == 1) {
                    bits |= 1;
                } else if (gameAction == 6) {
                    bits |= 2;
                } else if (gameAction == 2) {
                    bits |= 4;
                } else if (gameAction == 5) {
                    bits |= 8;
                } else if (gameAction == 8) {
                    bits |= 0x10;
                }
            } catch (IllegalArgumentException e) {}
        }
        // Presses and releases are only collected here and take effect at the next updateKeys.
        if (pressed) {
            pendingPresses |= bits;
            return;
        }
        releasedKeys |= bits;
    }

    public static void init() {
        // Shows a five-step loading screen while it loads; loadSteps is set after beginLoading
        // because that call zeroes it, and the fifth loadingStep ends loading mode before
        // finishInit and initialized, so paint draws nothing between them.
        screenWidth = GameCanvas.instance.getWidth();
        screenHeight = GameCanvas.instance.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        beginLoading(1);
        loadSteps = 5;
        initSoftKeys();
        EC.init();
        loadingStep();
        try {
            // Resource a holds five table pairs, each an int count followed by that many ints,
            // offsets first and then values; any exception ends reading without a report.
            DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("a"));
            for (int table = 0; table < 5; table++) {
                int offsetCount = stream.readInt();
                offsetTables[table] = new int[offsetCount];
                for (int index = 0; index < offsetCount; index++) {
                    offsetTables[table][index] = stream.readInt();
                }
                int valueCount = stream.readInt();
                valueTables[table] = new int[valueCount];
                for (int index = 0; index < valueCount; index++) {
                    valueTables[table][index] = stream.readInt();
                }
            }
            stream.close();
        } catch (Exception e) {}
        // Tables 0, 1 and 2 become widget, script and shop data and value table 4 the tileset
        // sprites; table 3 stays only in offsetTables and valueTables.
        scriptOffsets = offsetTables[1];
        widgetOffsets = offsetTables[0];
        shopOffsets = offsetTables[2];
        scriptCode = valueTables[1];
        widgetRecords = valueTables[0];
        shopItems = valueTables[2];
        tilesetSprites = valueTables[4];
        loadingStep();
        initText();
        loadingStep();
        initFont();
        loadingStep();
        initSprites();
        loadingStep();
        finishInit(50);
        initialized = true;
    }

    public static void tick() {
        // One frame: keys, then either the overlay (counting ticks, closing on any bit of 4112) or
        // a game update under the canvas lock, then a forced repaint and a sleep that pads the
        // frame to 66 ms.
        long startTime = System.currentTimeMillis();
        updateKeys();
        if (overlayActive) {
            overlayTicks++;
            // Both counters are masked so they wrap without going negative, 23 bits here and 24
            // bits for frameCounter.
            overlayTicks &= 0x7fffff;
            if (isKeyPressed(4112)) {
                EC.setVisible(false);
            }
        } else {
            synchronized (GameCanvas.instance) {
                updateGame();
            }
            frameCounter++;
            frameCounter &= 0xffffff;
        }
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        Thread.yield();
        int delay;
        // The delay is 66 ms minus the time spent, kept between 5 and 66; e.g. 20 ms of work
        // sleeps 46, 70 ms sleeps 5.
        if ((delay = (int) (66L - (System.currentTimeMillis() - startTime))) <= 0) {
            delay = 5;
        }
        if (delay > 66) {
            delay = 66;
        }
        if (delay > 0) {
            synchronized (GameCanvas.instance) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {}
            }
            return;
        }
    }

    public static synchronized void paint(Graphics graphics) {
        // Being static synchronized, it locks the class, not the canvas that tick locks; the
        // loading screen takes over while loadingMode is set, nothing is drawn until init
        // finishes, and the overlay is painted last over a screen cleared to black.
        if (loadingMode != 0) {
            paintLoading(graphics);
            return;
        }
        if (!initialized) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        paintGame(graphics);
        if (overlayActive) {
            EC.paint(graphics);
        }
    }

    private static int randomInt(int bound) {
        // The result lies in 0 to bound - 1 because nextRandom is never negative; a bound of 0
        // throws ArithmeticException.
        return nextRandom() % bound;
    }

    // non-negative random value with the two 16-bit halves swapped
    private static int nextRandom() {
        // The & 0xffff drops sign extension and the final mask clears the sign bit, e.g.
        // 0x80000001 becomes 0x00018000.
        int value;
        return ((value = random.nextInt()) >> 16 & 0xffff | value << 16) & 0x7fffffff;
    }

    public static void showOverlay() {
        EC.setVisible(true);
    }

    public static void clearKeys() {
        // Drops every key state at once, including presses not yet taken up by updateKeys.
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        pendingPresses = 0;
    }

    private static void loadMap() {
        // Rebuilds the current map behind a loading screen: fills tileMap with -1, loads the data
        // for mapId, adds chapter objects and events, varies tiles, makes spawn points if loading
        // left none, and restores the saved position for transition modes 1, 3 and 4; mapId and
        // cachedMapId become -1 once the data is in.
        objectCount = 0;
        System.gc();
        beginLoading(1);
        loadSteps = 6;
        loadingStep();
        tileMap = new byte[16384];
        for (int index = 0; index < tileMap.length; index++) {
            tileMap[index] = -1;
        }
        spawnPoints = null;
        loadMapData(mapId);
        // Chapters 1 to 5 each add an object with third argument 28, and a second one only while
        // chapterFlags[chapter - 1] is still 0.
        if (chapter == 1) {
            placeObject(28, 34, 28, 0);
            if (chapterFlags[0] == 0) {
                placeObject(70, 57, 33, 5);
            }
        }
        if (chapter == 2) {
            placeObject(6, 17, 28, 1);
            if (chapterFlags[1] == 0) {
                placeObject(66, 8, 34, 6);
            }
        }
        if (chapter == 3) {
            placeObject(24, 25, 28, 2);
            if (chapterFlags[2] == 0) {
                placeObject(27, 62, 35, 7);
            }
        }
        if (chapter == 4) {
            placeObject(32, 43, 28, 3);
            if (chapterFlags[3] == 0) {
                placeObject(66, 67, 36, 8);
            }
        }
        if (chapter == 5) {
            placeObject(3, 26, 28, 4);
            if (chapterFlags[4] == 0) {
                placeObject(36, 12, 37, 9);
            }
        }
        loadingStep();
        initObjects();
        mapId = -1;
        cachedMapId = -1;
        loadChapterEvents(chapter);
        loadingStep();
        // randomize the variant of tiles 8 and 13
        for (int row = 0; row < 128; row++) {
            for (int col = 0; col < 128; col++) {
                byte tile;
                if ((tile = tileMap[(row << 7) + col]) == 8 || tile == 13) {
                    int newTile;
                    // nextRandom runs before the tile != 13 test, so tile 13 also uses up a draw;
                    // tile 8 becomes 11 only on 99, otherwise a second roll gives 8 for 0 to 70, 9
                    // for 71 to 85 and 10 for 86 to 99.
                    if (nextRandom() % 100 > 98 && tile != 13) {
                        newTile = 11;
                    } else {
                        int roll;
                        if ((roll = nextRandom() % 100) <= 70) {
                            newTile = 8;
                        } else if (roll <= 85) {
                            newTile = 9;
                        } else {
                            newTile = 10;
                        }
                    }
                    tileMap[(row << 7) + col] = (byte) newTile;
                }
            }
        }
        // Generated only when map loading left spawnPoints null, as it was set just before
        // loadMapData.
        if (spawnPoints == null) {
            spawnPoints = new int[128];
            spawnStates = new int[128];
            for (int index = 0; index < spawnPoints.length; index++) {
                spawnPoints[index] = -1;
                spawnStates[index] = -1;
            }
            int spawnCount = 0;
            for (int row = 0; row < 128; row++) {
                for (int col = 0; col < 128; col++) {
                    byte tile;
                    // Candidates are tiles 8 to 10 with a roll of 96 to 99, at most 64; the tile
                    // and count checks come first, so no draw is made on other tiles or after 64
                    // are found.
                    if ((tile = tileMap[(row << 7) + col]) >= 8 && tile <= 10 && spawnCount < 64 && nextRandom() % 100 > 95) {
                        boolean nearObject = false;
                        for (int object = 0; object < objectCount; object++) {
                            if (objectTypes[object] >= 0 && objectTypes[object] <= 4) {
                                // A candidate is dropped within a squared distance of 16 tiles of
                                // an object of type 0 to 4, e.g. an object at pixel (480, 560) is
                                // tile (30, 35), and tile (32, 37) gives 4 + 4 = 8 < 16 and is
                                // skipped.
                                int objectCol = (objectPositions[object] >> 16 & 0xffff) / 16;
                                int objectRow = (objectPositions[object] & 0xffff) / 16;
                                int dx = col - objectCol;
                                int dy = row - objectRow;
                                if (dx * dx + dy * dy < 16) {
                                    nearObject = true;
                                    break;
                                }
                            }
                        }
                        if (!nearObject) {
                            spawnPoints[spawnCount * 2 + 0] = col * 16;
                            spawnPoints[spawnCount * 2 + 1] = row * 16;
                            spawnCount++;
                        }
                    }
                }
            }
        }
        // Modes 1, 3 and 4 put the player back where savePosition left them; the mode is then
        // reset to 0, and mapMode to 0 unless it is 6.
        if (transitionMode == 1 || transitionMode == 3 || transitionMode == 4) {
            setPosition(savedPosX, savedPosY);
            direction = savedDirection;
        }
        transitionMode = 0;
        if (mapMode != 6) {
            mapMode = 0;
        }
        System.gc();
        loadingStep();
    }

    private static void setupChapter(int chapterIndex) {
        // Sets the start coordinates and map for chapters 0 to 4; any other value changes nothing,
        // and only chapter 4 also clears transitionMode.
        switch (chapterIndex) {
            case 0:
                spawnX = 30;
                spawnY = 35;
                mapId = 1;
                return;
            case 1:
                spawnX = 7;
                spawnY = 20;
                mapId = 22;
                return;
            case 2:
                spawnX = 22;
                spawnY = 26;
                mapId = 47;
                return;
            case 3:
                spawnX = 33;
                spawnY = 42;
                mapId = 79;
                return;
            case 4:
                spawnX = 6;
                spawnY = 27;
                mapId = 116;
                transitionMode = 0;
                break;
            default:
                break;
        }
    }

    private static void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    private static void savePosition(int index) {
        // Stores position and facing for loadMap to restore under transition modes 1, 3 and 4,
        // then points mapId at returnMapId.
        savedPosX = posX;
        savedPosY = posY;
        savedDirection = direction;
        mapId = returnMapId;
    }

    private static void loadingStep() {
        // Each step forces a synchronous repaint so progress shows while loading blocks the
        // thread; when loadStep reaches loadSteps, loading mode ends and presses made during
        // loading are dropped by clearing pendingPresses before updateKeys, which also removes
        // released keys from heldKeys.
        loadStep++;
        loadingRepaint = true;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        if (loadStep >= loadSteps) {
            loadingDone = true;
            loadingMode = 0;
            pendingPresses = 0;
            updateKeys();
        }
    }

    private static void beginLoading(int mode) {
        // Resets the counters, loadSteps included, so callers set loadSteps afterwards as init and
        // loadMap do.
        loadingMode = mode;
        loadingDone = false;
        loadStep = 0;
        loadSteps = 0;
        loadingRepaint = false;
    }
}
