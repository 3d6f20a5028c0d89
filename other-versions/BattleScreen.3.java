/*
 * Runs a turn-based battle screen, all through static state shared by its methods. drawBattle
 * paints the scene from that state: a gradient sky, a tile grid, unit sprites with bars and effect
 * icons, floating change numbers, cursors and a status box. drawStatus paints the two party
 * panels. updateState is a phase machine, called repeatedly, that picks whose turn it is, applies
 * start-of-turn effects, runs enemy choices, applies pending changes to unit stats and ends the
 * battle with rewards. Most state lives in unitData, and computeDamage reports its result through
 * missed and damageDealt.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
    public static int columnOffset;
    /**
     * In the end phases, indices 4-5 receive field 2 of units 0 and 1 and indices 8-9 receive
     * their field 4.
     */
    public static int[] partyStats = new int[38];
    public static short[] charWidths;
    public static int lineHeight;
    public static int hudY;
    public static int turnIndex;
    public static int selectedCount;
    public static Image[] imageCache;
    /**
     * updateState reads indices 4 and 5 after loadSkill to choose an enemy skill's target.
     */
    public static int[] statusFlags;
    public static int[] queuedEnemies;
    /**
     * Number of records in unitData that the turn, target and update loops walk.
     */
    public static int unitTotal;
    /**
     * Index of the unit holding the turn; -1 means no turn has started yet, and phase 6 then
     * begins with unit 0.
     */
    public static int activeUnit;
    // One record of 53 ints per unit.
    public static int[] unitData;
    public static String[] labels;
    public static Image[] unitImages;
    public static Image[] effectIcons;
    public static boolean hasAlerts;
    public static boolean playerFled;
    /**
     * usedCharge, usedPoison and usedBurn chain the three start-of-turn effects in updateState so
     * that each runs once, in that order, before the next unit is chosen.
     */
    public static boolean usedCharge;
    public static boolean usedPoison;
    public static boolean usedBurn;
    /**
     * Index where the scan for the first present unit of a new round begins.
     */
    public static int firstUnit;
    /**
     * Battle phase, 0 to 9, read by drawBattle and advanced by updateState.
     */
    public static int phase;
    /**
     * Chosen target index; -1 means none and -2 means every unit whose side field is 2.
     */
    public static int targetUnit;
    public static boolean selectingTarget;
    /**
     * Rises by 2 per update in phase 3 and lifts the floating numbers that drawBattle draws; it is
     * reset when it passes 10.
     */
    public static int timer;
    /**
     * -1 until drawStatus first caches the width of "999/999" here.
     */
    public static int labelWidth;
    /**
     * Percentages applied to baseGold and baseExp on victory, e.g. baseGold 50 with goldScale 120
     * gives 60.
     */
    public static int goldScale;
    public static int expScale;
    public static String statusText;
    /**
     * Step counter, 1 to 4, for the phase 4 lunge.
     */
    public static int selectedSlot;
    /**
     * Indexed [col][row]; each entry is an image id passed to loadImage.
     */
    public static int[][] grid;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridCols;
    public static int gridRows;
    public static int gridTop;
    /**
     * Three entries (red, green, blue) per stage, read at (stage - 1) * 3; endColors uses the same
     * layout.
     */
    public static final short[] startColors;
    public static final short[] endColors;
    /**
     * Drawn instead of a number when a unit's pending change holds 65535.
     */
    public static String nameLabel;
    public static int baseExp;
    public static int baseGold;
    public static int[] dropIds;
    public static int dropCount;
    public static boolean levelUp;
    public static boolean visible;
    /**
     * Outputs of computeDamage; missed is reset on every call.
     */
    public static boolean missed;
    public static int damageDealt;
    public static int screenWidth;
    public static int centerX;
    public static int frameCounter;
    public static Random random;
    /**
     * 1-based, since the gradient colors are read at (stage - 1) * 3.
     */
    public static int stage;
    public static int loadSteps;
    public static int pendingScript;

    private static void drawBattle(final Graphics g) {
        if (!BattleScreen.visible) {
            return;
        }
        // Background gradient, drawn in 4-pixel bands down to the top of the grid.
        final int bands = BattleScreen.gridTop >> 2;
        final int colorBase = (BattleScreen.stage - 1) * 3;
        int red = BattleScreen.startColors[colorBase + 0];
        int green = BattleScreen.startColors[colorBase + 1];
        int blue = BattleScreen.startColors[colorBase + 2];
        final int redStep = (BattleScreen.endColors[colorBase + 0] - red) / bands;
        final int greenStep = (BattleScreen.endColors[colorBase + 1] - green) / bands;
        final int blueStep = (BattleScreen.endColors[colorBase + 2] - blue) / bands;
        for (int band = 0; band < bands; ++band) {
            g.setColor(red, green, blue);
            // Each band is 5 pixels tall on a 4-pixel pitch, so it overlaps the next band by one
            // row.
            g.fillRect(0, band << 2, BattleScreen.screenWidth, 5);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
        // The grid is drawn row by row from gridTop, and cellX returns to 0 at each row; anchor 20
        // is Graphics.TOP | Graphics.LEFT.
        for (int cellX = 0, cellY = BattleScreen.gridTop, row = 0; row < BattleScreen.gridRows; ++row) {
            int col = 0;
            while (col < BattleScreen.gridCols) {
                g.drawImage(loadImage(BattleScreen.grid[col][row]), 0 + cellX, cellY, 20);
                cellX += BattleScreen.cellWidth;
                ++col;
            }
            cellY += BattleScreen.cellHeight;
            cellX = 0;
        }
        int base = 0;
        // Only the first five records are drawn; each unit owns four slots in effectIcons,
        // starting at unit * 4.
        for (int unit = 0; unit < 5; ++unit, base += 53) {
            int x = BattleScreen.unitData[base + 0];
            int y = BattleScreen.unitData[base + 1];
            final int iconBase = unit * 4;
            // Units 0 and 1 without the 0x2 flag are drawn with image 1 or 3 instead of their
            // sprite.
            if (unit < 2 && (BattleScreen.unitData[base + 7] & 0x2) == 0x0) {
                g.drawImage(loadImage((unit == 0) ? 1 : 3), x, y, 0);
            }
            if ((BattleScreen.unitData[base + 7] & 0x2) != 0x0) {
                g.drawImage(BattleScreen.unitImages[unit], x, y, 0);
                // The upper 16 bits of field 9 select the sprite kind; kinds 18 and 24 move the
                // anchor for the bar and icons to inside the larger sprite.
                final int spriteKind = BattleScreen.unitData[base + 9] >> 16 & 0xFFFF;
                if (spriteKind == 18) {
                    x += 45;
                    y += 40;
                }
                else if (spriteKind == 24) {
                    x += 30;
                    y += 20;
                }
                // Only side-2 units get a 22-pixel bar of fields 2 and 3 above them, and y then
                // moves up 4 so the icons sit above the bar.
                if (BattleScreen.unitData[base + 8] == 2) {
                    drawBar(g, x, y - 4 - 2, 22, 4, BattleScreen.unitData[base + 2], BattleScreen.unitData[base + 3], 20, 200, 60, true);
                    y -= 4;
                }
                if (y < 11) {
                    y = 11;
                }
                // frameCounter & 7 runs as a triangle 0,1,2,3,4,3,2,1; halved, it adds 0 to 2, so
                // icons bob between 11 and 13 pixels above y, e.g. frame 5 gives 8 - 5 = 3, then
                // 1, so the lift is 12.
                final int lift = 11 + ((((BattleScreen.frameCounter & 0x7) >= 4) ? (8 - (BattleScreen.frameCounter & 0x7)) : (BattleScreen.frameCounter & 0x7)) >> 1);
                final int iconY = y - lift;
                // Icons come in pairs: slots 1 and 3 at x and x + 4, slots 0 and 2 at x + 12 and x
                // + 16; the second icon of a pair is drawn only when the first exists.
                if (BattleScreen.effectIcons[iconBase + 1] != null) {
                    g.drawImage(BattleScreen.effectIcons[iconBase + 1], x, iconY, 0);
                    if (BattleScreen.effectIcons[iconBase + 3] != null) {
                        g.drawImage(BattleScreen.effectIcons[iconBase + 3], x + 4, iconY, 0);
                    }
                }
                if (BattleScreen.effectIcons[iconBase + 0] != null) {
                    g.drawImage(BattleScreen.effectIcons[iconBase + 0], x + 12, iconY, 0);
                    if (BattleScreen.effectIcons[iconBase + 2] != null) {
                        g.drawImage(BattleScreen.effectIcons[iconBase + 2], x + 12 + 4, iconY, 0);
                    }
                }
            }
        }
        // While changes resolve, each present unit's pending value in field 10 floats up by timer;
        // 65534 means nothing pending and 65535 shows nameLabel.
        if (BattleScreen.phase == 3) {
            int recordBase = 0;
            for (int unit = 0; unit < 5; ++unit, recordBase += 53) {
                if ((BattleScreen.unitData[recordBase + 7] & 0x2) != 0x0) {
                    final int unitX = BattleScreen.unitData[recordBase + 0];
                    int textY = BattleScreen.unitData[recordBase + 1];
                    // The text position is kept at least 5 pixels from the top and left edges.
                    if (textY < 5) {
                        textY = 5;
                    }
                    int textX = unitX;
                    if (textX < 5) {
                        textX = 5;
                    }
                    final int change = BattleScreen.unitData[recordBase + 10];
                    if (change != 65534) {
                        if (change == 65535) {
                            drawText(g, BattleScreen.nameLabel, textX, textY - BattleScreen.timer);
                        }
                        else {
                            drawNumber(g, textX, textY - BattleScreen.timer, change, change > 0);
                        }
                    }
                }
            }
        }
        // Same 0 to 4 triangle as the icon lift, used to nudge the cursors sideways.
        final int bounce = ((BattleScreen.frameCounter & 0x7) >= 4) ? (8 - (BattleScreen.frameCounter & 0x7)) : (BattleScreen.frameCounter & 0x7);
        // Image 14 marks the active unit while phase 1 waits and no target is being chosen.
        if (BattleScreen.phase == 1 && !BattleScreen.selectingTarget) {
            g.drawImage(loadImage(14), BattleScreen.unitData[BattleScreen.activeUnit * 53 + 0] - 10 + bounce, BattleScreen.unitData[BattleScreen.activeUnit * 53 + 1] + 8, 0);
        }
        if (BattleScreen.selectingTarget) {
            for (int target = 0; target < BattleScreen.unitTotal; ++target) {
                // With targetUnit -2, every side-2 unit is marked. Units below index 2 get image
                // 80 to the left of the sprite; others get image 79 to its right. Both are
                // vertically centered on the sprite.
                if (target == BattleScreen.targetUnit || (BattleScreen.targetUnit == -2 && BattleScreen.unitData[target * 53 + 8] == 2)) {
                    final boolean isParty = target < 2;
                    final int arrowBase = BattleScreen.unitData[target * 53 + 0] + bounce;
                    final int arrowX = isParty ? (arrowBase - loadImage(79).getWidth()) : (arrowBase + BattleScreen.unitImages[target].getWidth());
                    g.drawImage(loadImage(isParty ? 80 : 79), arrowX, BattleScreen.unitData[target * 53 + 1] + (BattleScreen.unitImages[target].getHeight() >> 1), 0);
                }
            }
        }
        if (BattleScreen.statusText != null) {
            // The low 16 bits of layoutY(30, 0) give the box bottom; the box is lineHeight + 4
            // tall, sits lineHeight + 6 above that bottom and is centered on centerX.
            final int boxBottom = layoutY(30, 0) & 0xFFFF;
            final int boxY = boxBottom - (BattleScreen.lineHeight + 6);
            final int textWidth = measureText(BattleScreen.statusText);
            final int textX = BattleScreen.centerX - (textWidth >> 1);
            g.setColor(0, 0, 255);
            g.fillRect(textX - 3, boxY, textWidth + 6, BattleScreen.lineHeight + 4);
            g.setColor(255, 255, 255);
            g.drawRect(textX - 3, boxY, textWidth + 6, BattleScreen.lineHeight + 4);
            drawText(g, BattleScreen.statusText, textX, boxY + 2);
        }
    }

    private static void drawNumber(final Graphics g, int x, final int y, int value, final boolean positive) {
        // Digit images are consecutive ids starting at 201 or 191, with digit d at base + d.
        final int digitImage = positive ? 201 : 191;
        if (value < 0) {
            value = -value;
        }
        // Ends as the digit count minus one, e.g. 123 gives 2; zero leaves it at -1, so only the
        // single base image drawn below appears.
        int lastDigit = -1;
        for (int rest = value; rest > 0; rest /= 10) {
            ++lastDigit;
        }
        // Digits advance by their image width minus 2, so neighbors overlap by 2 pixels.
        final int digitWidth = loadImage(digitImage).getWidth() - 2;
        if (value == 0) {
            g.drawImage(loadImage(digitImage), x, y, 0);
        }
        // Shift left so the number stays on screen.
        int shift = 0;
        // If the number would reach the right edge, shift goes negative to pull it back, e.g.
        // screenWidth 176, x 170 and three 8-pixel digits give 176 - 194 = -18.
        if (x + (lastDigit + 1) * digitWidth >= BattleScreen.screenWidth) {
            shift = BattleScreen.screenWidth - (x + (lastDigit + 1) * digitWidth);
        }
        // Digits are drawn from least significant, at the rightmost slot, moving left.
        while (value > 0) {
            g.drawImage(loadImage(digitImage + value % 10), x + lastDigit * digitWidth + shift, y, 0);
            value /= 10;
            --lastDigit;
        }
    }

    /**
     * Panels for units 0 and 1 only: unit 0 left-aligned from x + 6, unit 1 right-aligned to x +
     * width - 6, where align -1 subtracts each item's width.
     */
    private static void drawStatus(final Graphics g, final int x, final int y, final int width, final int height) {
        if (!BattleScreen.visible) {
            return;
        }
        if (BattleScreen.labelWidth == -1) {
            BattleScreen.labelWidth = measureText("999/999");
        }
        final int top = y + 3;
        for (int i = 0; i < 2; ++i) {
            final int base = i * 53;
            final boolean leftSide = i == 0;
            final int anchorX = leftSide ? (x + 6) : (x + width - 6);
            final int align = leftSide ? 0 : -1;
            // The frame is drawn only when unit 0 or 1 holds the turn.
            if (i == BattleScreen.activeUnit) {
                g.setColor(255, 255, 255);
                final int frameWidth = width / 2 - 6;
                final int frameShift = leftSide ? -1 : 1;
                g.drawRect(anchorX + align * frameWidth + 3 * frameShift, top, frameWidth, height - 6);
            }
            final int nameWidth = measureText(BattleScreen.labels[i]);
            drawText(g, BattleScreen.labels[i], anchorX + align * nameWidth, top);
            // Row j = 0 shows the pair at fields 2/3 and row j = 1 the pair at fields 4/5; each
            // value text sits 10 pixels above its bar, and the bar width fits "999/999".
            for (int j = 0; j < 2; ++j) {
                int green;
                int blue;
                if (j == 0) {
                    green = 255;
                    blue = 25;
                }
                else {
                    green = 218;
                    blue = 255;
                }
                drawBar(g, anchorX + align * BattleScreen.labelWidth, top + 10 + 10 + 14 * j, BattleScreen.labelWidth, 3, BattleScreen.unitData[base + 2 + j * 2], BattleScreen.unitData[base + 3 + j * 2], 0, green, blue, false);
                final String string = new StringBuffer().append(Integer.toString(BattleScreen.unitData[base + 2 + j * 2])).append("/").append(Integer.toString(BattleScreen.unitData[base + 3 + j * 2])).toString();
                final int valueWidth = measureText(string);
                drawText(g, string, anchorX + align * valueWidth, top + 10 * j + 4 * j + 10);
            }
        }
    }

    /**
     * Draws an outline at full size and fills one pixel inside it. The background uses the color
     * at half intensity, and the filled part uses the full color.
     */
    private static void drawBar(final Graphics g, int x, int y, int width, int height, final int value, final int max, final int red, final int green, final int blue, final boolean marker) {
        g.setColor(0, 0, 0);
        g.drawRect(x, y, width, height);
        ++x;
        ++y;
        --width;
        --height;
        int filled;
        if (max != 0 && value >= 0) {
            // The fill is proportional: e.g. an outer width of 22 leaves 21 inside, and value 30
            // of max 60 fills 10; a zero max or a negative value leaves the bar empty.
            filled = width * value / max;
        }
        else {
            filled = 0;
        }
        g.setColor(red >> 1, green >> 1, blue >> 1);
        g.fillRect(x, y, width, height);
        g.setColor(red, green, blue);
        g.fillRect(x, y, filled, height);
        // The white marker sits on the last filled column; with nothing filled, it lands on the
        // left border.
        if (marker) {
            g.setColor(255, 255, 255);
            g.drawLine(x + filled - 1, y, x + filled - 1, y + height - 1);
        }
    }

    private static void updateState() {
        switch (BattleScreen.phase) {
            case 6: {
                // Only units with the 0x2 flag count; side 0 is the party and side 2 the enemies,
                // while 1 and 3 mark downed units.
                int partyAlive = 0;
                int enemiesAlive = 0;
                for (int i = 0; i < BattleScreen.unitTotal; ++i) {
                    if ((BattleScreen.unitData[i * 53 + 7] & 0x2) != 0x0) {
                        if (BattleScreen.unitData[i * 53 + 8] == 0) {
                            ++partyAlive;
                        }
                        else if (BattleScreen.unitData[i * 53 + 8] == 2) {
                            ++enemiesAlive;
                        }
                    }
                }
                // Defeat is checked before victory, so if both sides are empty the result is phase
                // 7.
                if (partyAlive == 0) {
                    BattleScreen.phase = 7;
                    return;
                }
                if (enemiesAlive == 0) {
                    BattleScreen.phase = 8;
                    return;
                }
                if (BattleScreen.playerFled) {
                    BattleScreen.phase = 9;
                    return;
                }
                // The start-of-turn effects below act on the unit that has just held the turn, and
                // each one sends its change through phase 3 and back here.
                if (BattleScreen.activeUnit != -1) {
                    if ((BattleScreen.unitData[BattleScreen.activeUnit * 53 + 34] & 0x4) != 0x0 && !BattleScreen.usedCharge && !BattleScreen.usedPoison && !BattleScreen.usedBurn) {
                        BattleScreen.usedCharge = true;
                        // The change is the percentage in field 37 of the maximum in field 3,
                        // negated, raised by nextRandom() % 11 percent and scaled by field 19,
                        // e.g. 10% of 200 is -20, a roll of 5 gives -21 and field 19 at 100 keeps
                        // -21.
                        int change = -(BattleScreen.unitData[BattleScreen.activeUnit * 53 + 37] * BattleScreen.unitData[BattleScreen.activeUnit * 53 + 3] / 100);
                        change = change * (100 + nextRandom() % 11) / 100;
                        change = change * BattleScreen.unitData[BattleScreen.activeUnit * 53 + 19] / 100;
                        BattleScreen.unitData[BattleScreen.activeUnit * 53 + 10] = change;
                        BattleScreen.phase = 3;
                        return;
                    }
                    BattleScreen.usedCharge = false;
                    if (BattleScreen.unitData[BattleScreen.activeUnit * 53 + 2] > 0) {
                        // This effect and the next run only while field 2 is above zero, and they
                        // add positive amounts: field 51 = 0 aims phase 3 at the pair 2/3, and
                        // field 51 = 1 aims it at the pair 4/5.
                        if (BattleScreen.unitData[BattleScreen.activeUnit * 53 + 46] > 0 && !BattleScreen.usedPoison && !BattleScreen.usedBurn) {
                            BattleScreen.usedPoison = true;
                            BattleScreen.unitData[BattleScreen.activeUnit * 53 + 10] = BattleScreen.unitData[BattleScreen.activeUnit * 53 + 3] * BattleScreen.unitData[BattleScreen.activeUnit * 53 + 46] / 100;
                            BattleScreen.unitData[BattleScreen.activeUnit * 53 + 51] = 0;
                            BattleScreen.phase = 3;
                            return;
                        }
                        BattleScreen.usedPoison = false;
                        if (BattleScreen.unitData[BattleScreen.activeUnit * 53 + 47] > 0 && !BattleScreen.usedBurn) {
                            BattleScreen.usedBurn = true;
                            BattleScreen.unitData[BattleScreen.activeUnit * 53 + 10] = BattleScreen.unitData[BattleScreen.activeUnit * 53 + 5] * BattleScreen.unitData[BattleScreen.activeUnit * 53 + 47] / 100;
                            BattleScreen.unitData[BattleScreen.activeUnit * 53 + 51] = 1;
                            BattleScreen.phase = 3;
                            return;
                        }
                        BattleScreen.usedBurn = false;
                    }
                    // Mark the current unit as having acted and pick the next one.
                    BattleScreen.unitData[BattleScreen.activeUnit * 53 + 7] |= 8;
                    // Unacted present units on the same side as the current one come first; after
                    // them, any unacted present unit.
                    int next = -1;
                    for (int j = 0; j < BattleScreen.unitTotal; ++j) {
                        if ((BattleScreen.unitData[j * 53 + 7] & 0x8) == 0x0 && BattleScreen.unitData[j * 53 + 8] == BattleScreen.unitData[BattleScreen.activeUnit * 53 + 8] && (BattleScreen.unitData[j * 53 + 7] & 0x2) != 0x0) {
                            next = j;
                            break;
                        }
                    }
                    if (next == -1) {
                        for (int k = 0; k < BattleScreen.unitTotal; ++k) {
                            if ((BattleScreen.unitData[k * 53 + 7] & 0x8) == 0x0 && (BattleScreen.unitData[k * 53 + 7] & 0x2) != 0x0) {
                                next = k;
                                break;
                            }
                        }
                    }
                    if (next == -1) {
                        // Everyone has acted: start a new round.
                        for (int l = 0; l < BattleScreen.unitTotal; ++l) {
                            final int base = l * 53;
                            BattleScreen.unitData[base + 7] &= 0xFFFFFFF7;
                        }
                        // This scan stops only at a present unit found at or after firstUnit.
                        next = BattleScreen.firstUnit;
                        while ((BattleScreen.unitData[next * 53 + 7] & 0x2) == 0x0) {
                            ++next;
                        }
                    }
                    BattleScreen.activeUnit = next;
                    final int activeBase = BattleScreen.activeUnit * 53;
                    // Fields 38 and 36 count down once per turn taken; going below zero calls
                    // clearSlot with true or false respectively.
                    BattleScreen.unitData[activeBase + 38]--;
                    if (BattleScreen.unitData[activeBase + 38] < 0) {
                        clearSlot(BattleScreen.activeUnit, true);
                    }
                    BattleScreen.unitData[activeBase + 36]--;
                    if (BattleScreen.unitData[activeBase + 36] < 0) {
                        clearSlot(BattleScreen.activeUnit, false);
                    }
                    // With bit 0x8 of field 34, the switch is left with phase still 6, so the
                    // unit's turn is skipped and the next call moves on.
                    if ((BattleScreen.unitData[activeBase + 34] & 0x8) != 0x0) {
                        break;
                    }
                }
                else {
                    BattleScreen.activeUnit = 0;
                }
                // A party unit waits in phase 1 with pendingScript 48, and any other unit goes to
                // phase 2.
                if (BattleScreen.unitData[BattleScreen.activeUnit * 53 + 8] == 0) {
                    BattleScreen.pendingScript = 48;
                    BattleScreen.phase = 1;
                    return;
                }
                BattleScreen.phase = 2;
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                final int base = BattleScreen.activeUnit * 53;
                BattleScreen.targetUnit = -1;
                // Each side-0 unit in turn becomes the target, with a 50% chance of stopping
                // there, so earlier units are favored; the last side-0 unit is kept if no stop
                // happens.
                for (int i = 0; i < BattleScreen.unitTotal; ++i) {
                    if (BattleScreen.unitData[i * 53 + 8] == 0) {
                        BattleScreen.targetUnit = i;
                        if (nextRandom() % 2 == 0) {
                            break;
                        }
                    }
                }
                if (BattleScreen.targetUnit != -1) {
                    // A basic action is used on a coin flip, when the unit has no skills in field
                    // 24, or when bit 0x2 of field 34 is set.
                    if (nextRandom() % 2 != 0 || BattleScreen.unitData[base + 24] <= 0 || (BattleScreen.unitData[base + 34] & 0x2) != 0x0) {
                        applyAction(0, false, 0);
                        return;
                    }
                    final int skillId = BattleScreen.unitData[base + 25 + nextRandom() % BattleScreen.unitData[base + 24]];
                    loadSkill(skillId);
                    // If statusFlags[4] is 1, the party target is kept, or it becomes -2 when
                    // statusFlags[5] is also 1; otherwise the target is redrawn from the side-2
                    // units.
                    if (BattleScreen.statusFlags[4] == 1) {
                        if (BattleScreen.statusFlags[5] == 1) {
                            BattleScreen.targetUnit = -2;
                        }
                    }
                    else {
                        for (int i = 0; i < BattleScreen.unitTotal; ++i) {
                            if (BattleScreen.unitData[i * 53 + 8] == 2) {
                                BattleScreen.targetUnit = i;
                                if (nextRandom() % 2 == 0) {
                                    break;
                                }
                            }
                        }
                    }
                    applyAction(1, false, skillId);
                    return;
                }
                // With no side-0 unit left, control returns to phase 6, which then ends the
                // battle.
                BattleScreen.phase = 6;
                return;
            }
            case 0: {
                BattleScreen.phase = 6;
                return;
            }
            case 3: {
                BattleScreen.timer += 2;
                // The change lands on the sixth update (timer 2, 4, ... 12).
                if (BattleScreen.timer > 10) {
                    BattleScreen.timer = 0;
                    for (int i = 0; i < BattleScreen.unitTotal; ++i) {
                        final int base = i * 53;
                        // Field 51 picks the stat pair: 0 gives fields 2/3 and 1 gives fields 4/5.
                        final int statOffset = BattleScreen.unitData[base + 51] * 2;
                        final boolean wasDown = BattleScreen.unitData[base + 2] == 0;
                        if (BattleScreen.unitData[base + 10] != 65535 && BattleScreen.unitData[base + 10] != 65534) {
                            final int statIndex = 2 + statOffset;
                            BattleScreen.unitData[base + statIndex] += BattleScreen.unitData[base + 10];
                        }
                        // Values are clamped to between 0 and the pair's maximum; only the first
                        // pair reaching 0 downs a unit, by moving side 0 to 1 or 2 to 3, clearing
                        // 0x2 and setting 0x10.
                        if (BattleScreen.unitData[base + 2 + statOffset] <= 0) {
                            BattleScreen.unitData[base + 2 + statOffset] = 0;
                            if (statOffset == 0) {
                                if (BattleScreen.unitData[base + 8] == 0) {
                                    BattleScreen.unitData[base + 8] = 1;
                                }
                                else if (BattleScreen.unitData[base + 8] == 2) {
                                    BattleScreen.unitData[base + 8] = 3;
                                }
                                final int flagsIndex = base + 7;
                                BattleScreen.unitData[flagsIndex] &= 0xFFFFFFFD;
                                final int flagsIndex2 = base + 7;
                                BattleScreen.unitData[flagsIndex2] |= 0x10;
                            }
                        }
                        else if (BattleScreen.unitData[base + 2 + statOffset] > BattleScreen.unitData[base + 3 + statOffset]) {
                            BattleScreen.unitData[base + 2 + statOffset] = BattleScreen.unitData[base + 3 + statOffset];
                        }
                        // A downed unit raised above 0 returns to its side and gets 0x2 and 0x8
                        // (0xA), so it is present again but counts as having acted this round.
                        if (wasDown && BattleScreen.unitData[base + 2] > 0) {
                            if (BattleScreen.unitData[base + 8] == 1) {
                                BattleScreen.unitData[base + 8] = 0;
                            }
                            else if (BattleScreen.unitData[base + 8] == 3) {
                                BattleScreen.unitData[base + 8] = 2;
                            }
                            final int flagsIndex = base + 7;
                            BattleScreen.unitData[flagsIndex] |= 0xA;
                        }
                    }
                    for (int i = 0; i < BattleScreen.unitTotal; ++i) {
                        final int base = i * 53;
                        // Resetting every pending value to 65534 and field 51 to 0 keeps a change
                        // from being applied twice.
                        BattleScreen.unitData[base + 10] = 65534;
                        BattleScreen.unitData[base + 51] = 0;
                    }
                    BattleScreen.phase = 5;
                    BattleScreen.statusText = null;
                    return;
                }
                return;
            }
            case 5: {
                for (int i = 0; i < BattleScreen.unitTotal; ++i) {
                    final int base = i * 53;
                    // The 0x10 mark set when a unit goes down lasts only until this phase.
                    BattleScreen.unitData[base + 7] &= 0xFFFFFFEF;
                }
                BattleScreen.phase = 6;
                return;
            }
            case 4: {
                ++BattleScreen.selectedSlot;
                final int base = BattleScreen.activeUnit * 53;
                // Steps 1 and 2 move 2 pixels forward and steps 3 and 4 move back; party units
                // move left and others right, e.g. x 100 becomes 98, 96, 98 and then 100.
                final int step = (BattleScreen.selectedSlot <= 2) ? 2 : -2;
                if (BattleScreen.unitData[base + 8] == 0) {
                    BattleScreen.unitData[base + 0] -= step;
                }
                else {
                    BattleScreen.unitData[base + 0] += step;
                }
                if (BattleScreen.selectedSlot >= 4) {
                    BattleScreen.selectedSlot = 0;
                    BattleScreen.timer = 0;
                    BattleScreen.phase = 3;
                    return;
                }
                // Leaving the switch keeps phase 4, so the lunge continues on the next call.
                break;
            }
            case 7:
            case 8:
            case 9: {
                for (int i = 0; i < 5; ++i) {
                    BattleScreen.unitImages[i] = null;
                }
                for (int i = 0; i < 20; ++i) {
                    BattleScreen.effectIcons[i] = null;
                }
                unloadImages();
                BattleScreen.visible = false;
                BattleScreen.levelUp = false;
                // Phase 7 skips setWaitMode, loadSteps and loadSprites.
                if (BattleScreen.phase != 7) {
                    setWaitMode(1);
                    BattleScreen.loadSteps = 2;
                    loadSprites();
                }
                for (int i = 0; i < 2; ++i) {
                    // The value copied from field 2 is stored as at least 1, so a downed party
                    // unit keeps 1.
                    BattleScreen.partyStats[i + 4] = BattleScreen.unitData[i * 53 + 2];
                    if (BattleScreen.partyStats[i + 4] < 1) {
                        BattleScreen.partyStats[i + 4] = 1;
                    }
                    BattleScreen.partyStats[i + 8] = BattleScreen.unitData[i * 53 + 4];
                }
                if (BattleScreen.phase == 7) {
                    BattleScreen.pendingScript = 119;
                    return;
                }
                if (BattleScreen.phase == 8) {
                    BattleScreen.pendingScript = 69;
                    addGold(BattleScreen.baseGold * BattleScreen.goldScale / 100);
                    for (int i = 0; i < 2; ++i) {
                        // levelUp is set if either party unit's gainExperience returns true; both
                        // units are always called.
                        if (gainExperience(i, BattleScreen.baseExp * BattleScreen.expScale / 100)) {
                            BattleScreen.levelUp = true;
                        }
                    }
                    for (int i = 0; i < BattleScreen.dropCount; ++i) {
                        addToTally(BattleScreen.dropIds[i]);
                    }
                    return;
                }
                if (BattleScreen.phase == 9) {
                    BattleScreen.pendingScript = 24;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Walks the records in a circle by step and returns the first unit whose side field equals
     * side, or -1 after unitTotal + 1 checks. The value -2 is returned unchanged, and -1 is
     * treated as 0, so with step 1 the search starts at index 1 and reaches 0 only after wrapping.
     */
    private static int findNextUnit(int unit, final int side, final int step) {
        if (unit == -2) {
            return unit;
        }
        if (unit == -1) {
            unit = 0;
        }
        int tries = 0;
        do {
            if ((unit += step) < 0) {
                unit = BattleScreen.unitTotal - 1;
            }
            else if (unit >= BattleScreen.unitTotal) {
                unit = 0;
            }
            if (BattleScreen.unitData[unit * 53 + 8] == side) {
                return unit;
            }
            // With step 0, the current index is checked first and then the index is moved forward
            // by hand.
            if (step == 0) {
                unit++;
            }
            tries++;
        } while (tries <= BattleScreen.unitTotal);
        return -1;
    }

    private static void computeDamage(final int attack, final int element, final int evadeChance, final int accuracy, final int critChance, final int spellDamage, final int attackerFactor, final int defense, final int defenderFactor, final boolean ignoreDefense, final boolean isSpell, final int[] resistances, final int resistOffset, final int sourceFlags, final int targetFlags, final int evadeBonus) {
        int damage = 0;
        int value;
        if (ignoreDefense) {
            // Ignoring defense runs calcSlideStep against 0 and then uses defense as a percentage
            // instead.
            value = calcSlideStep(attack, 0) * defense / 100;
        }
        else {
            value = calcSlideStep(attack, defense);
        }
        if (isSpell) {
            // Spell damage adds 10% per point, e.g. spellDamage 3 gives 130%.
            value = value * (spellDamage * 10 + 100) / 100;
        }
        // The spread is 10% of the value, at least 1; e.g. value 50 gives spread 5, so the roll is
        // 45 plus randomBelow(10).
        int spread = value * 10 / 100;
        if (spread <= 0) {
            spread = 1;
        }
        final int rolled = value - spread + randomBelow(spread * 2);
        int result = clamp(rolled, 1, 999);
        int elementBonus = 0;
        // Element 6 skips both flag adjustments: source flags in 0x7E000 take 50 points off the
        // resistance percentage, and target flags in 0x7E0 add 50.
        if (element != 6) {
            if ((sourceFlags & 0x7E000) != 0x0) {
                elementBonus += -50;
            }
            if ((targetFlags & 0x7E0) != 0x0) {
                elementBonus += 50;
            }
        }
        result = result * (resistances[resistOffset + element] + elementBonus) / 100;
        BattleScreen.missed = false;
        // The miss chance is evadeChance plus evadeBonus minus accuracy, in percent; a miss leaves
        // damageDealt at 0.
        if (randomBelow(100) < evadeChance + (evadeBonus - accuracy)) {
            BattleScreen.missed = true;
            BattleScreen.damageDealt = 0;
            return;
        }
        if (randomBelow(100) < critChance) {
            result <<= 1;
        }
        // Both factors are percentages, so 100 and 100 leave the result unchanged.
        damage = result * attackerFactor * defenderFactor / 10000;
        BattleScreen.damageDealt = damage;
    }
}
