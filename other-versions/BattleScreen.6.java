/*
 * Builds and draws the framed panels of a menu screen, keeping every widget's state in static
 * arrays indexed by widget number. loadWidget decodes a widget's rectangle and kind from two
 * packed words and a record in recordData. It then works out the entry count from the data source
 * that record names and resets selection and scroll state. countMatchingItems filters itemData for
 * those counts. paintWidget draws a widget by its kind in animState (lists, a marquee, a gold
 * line, tiles, status panels, a party summary), then adds scroll arrows, so loadWidget must run
 * for a widget before it is painted.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {

    /**
     * 130 entries; -65536 marks an empty one, and for a used one the upper 16 bits give the slot
     * id that countMatchingItems passes to loadItem.
     */
    public static int[] itemData = new int[130];
    public static int gold;
    public static int columnOffset;
    public static int[] statValues = new int[38];
    /**
     * Read by loadWidget as 128 pairs; list kinds 5 and 6 count pairs whose first or second entry
     * is not -1.
     */
    public static int[] charWidths2 = new int[256];
    public static int baseValue;
    public static int gridWidth;
    public static int charSpacing = -1;
    public static byte colorMode;
    public static int fontGlyphs;
    public static int fontHeight;
    public static int cursorX;
    public static int[] statusFlags;
    public static boolean hasAlerts;
    public static boolean flag;
    public static boolean dirtyFlag;
    public static final int[] bitMasks;
    public static int coinCount;
    public static int dropCount;
    public static boolean canBuy;
    public static int screenWidth;
    public static int screenHeight;
    public static int animPhase;
    public static byte[] flagBits;
    public static int itemCount2;
    public static int currentStage;
    public static int comboCount;
    public static int cursorAnchorY;
    public static boolean[] exitEnabled;
    public static int focusedWidget;
    public static int[] itemOffsets;
    public static int[] slotIndices;
    public static int[] recordData;
    public static int[] itemTable;
    public static int[] animOffsetX;
    public static int[] animOffsetY;
    public static int[] animSpeed;
    public static int[] animTimer;
    /**
     * Per-widget kind copied from recordData by loadWidget; paintWidget chooses its drawing branch
     * by this value.
     */
    public static int[] animState;
    /**
     * Per-widget selected index, reset to 0 by loadWidget; kind 1 uses it as a scroll position
     * bounded by maxScroll.
     */
    public static int[] animLoop;
    public static boolean[] highlightable;
    /**
     * Per-widget first visible entry for list kinds, and the text's horizontal pixel offset for
     * kind 2.
     */
    public static int[] scrollOffset;
    /**
     * Per-widget visible rows or columns minus one; 999 means not yet measured, so kinds 9 and 10
     * compute their column width on the next paint.
     */
    public static int[] slotY;
    public static String[][] itemTexts;
    public static String[][] itemDescriptions;
    public static int[] itemCount;
    public static int[] maxScroll;
    public static boolean[] slotSelected;
    public static int[] itemTypes;
    public static boolean[] dirtyFlags;
    public static int[] columnWidth;
    /**
     * Number of matches counted by the last countMatchingItems call.
     */
    public static int hitFlag;
    public static int currentSlot;
    /**
     * Text drawn by the kind 2 marquee on the previous paint, compared with the current text to
     * decide when to restart scrolling.
     */
    public static String errorText;
    /**
     * Paints left before kind 2 text starts moving; once below zero the text scrolls each paint.
     */
    public static int scrollDelay;
    public static String overrideLabel;

    /**
     * Sets up a widget: the rectangle comes from two words of readWord, while kind, entry count
     * and the two trailing texts come from the record at itemOffsets[item]. All per-widget display
     * state is then reset.
     */
    private static void loadWidget(int widget, int item) {
        int s1 = readWord(item, 0);
        int s2 = readWord(item, 1);
        // each word holds two signed 16-bit values
        int tmp;
        // Sign-extends each 16-bit half by hand, for example 0xFFFE = 65534 gives (65534 & 0x7FFF)
        // - 32767 - 1 = 32766 - 32768 = -2.
        tmp = (s1 >> 16) & 0xFFFF;
        animOffsetX[widget] = tmp > 32767 ? (tmp & 0x7FFF) - 32767 - 1 : tmp;
        tmp = s1 & 0xFFFF;
        animOffsetY[widget] = tmp > 32767 ? (tmp & 0x7FFF) - 32767 - 1 : tmp;
        tmp = (s2 >> 16) & 0xFFFF;
        animSpeed[widget] = tmp > 32767 ? (tmp & 0x7FFF) - 32767 - 1 : tmp;
        tmp = s2 & 0xFFFF;
        animTimer[widget] = tmp > 32767 ? (tmp & 0x7FFF) - 32767 - 1 : tmp;
        // The second word holds the far corner, so subtracting the origin turns it into width and
        // height; x from 10 to 110 gives width 100, which paintWidget passes straight to fillRect.
        animSpeed[widget] = animSpeed[widget] - animOffsetX[widget];
        animTimer[widget] = animTimer[widget] - animOffsetY[widget];
        itemTypes[widget] = item;
        // Record layout used here: j+4 and j+5 hold text ids for the two trailing entries, j+6 the
        // widget kind, j+7 the packed count and data type.
        int j = itemOffsets[item];
        animState[widget] = recordData[j + 6];
        int textId1 = recordData[j + 7];
        // Bits 5 to 12 give the entry count and bits 0 to 4 the data type; for example 163 gives
        // count 5 and type 3.
        itemCount[widget] = (textId1 >> 5) & 255;
        int dataType = textId1 & 31;
        if (item == 1 && !GameMidlet.hasSave) itemCount[widget]--;
        // Types 2 to 9 replace the packed count with one computed from live data; any other type
        // keeps the count from the record.
        if (dataType == 2) {
            int listCount = 0;
            for (int k = 0; k < 130; k++) {
                if (itemData[k] != -65536) listCount++;
            }
            itemCount[widget] = listCount;
        } else if (dataType == 3) {
            // slotIndices holds start offsets of groups picked by itemCount2 * 4 + columnOffset;
            // the count is the next start minus this start minus 1 (starts 10 and 15 give 4). For
            // the last group, itemTable.length serves as the next start.
            int k2 = itemCount2 * 4 + columnOffset + 1;
            int k3 = k2 >= slotIndices.length ? itemTable.length : slotIndices[k2];
            itemCount[widget] = k3 - slotIndices[(itemCount2 * 4) + columnOffset] - 1;
        } else if (dataType == 4) {
            int typeCount = 1;
            // One entry plus one for each nonzero flagBits byte among the first three.
            for (int j2 = 0; j2 < 3; j2++) if (flagBits[j2] != 0) typeCount++;
            if (typeCount > 5) typeCount = 5;
            itemCount[widget] = typeCount;
        }
        else if (dataType == 7) {
            // targetIndex -1 never matches a hit number, so the call counts every match. A zero
            // count still yields one entry, so the list is never empty.
            countMatchingItems(-1, animLoop[indexOf(37)], animLoop[indexOf(38)]);
            itemCount[widget] = hitFlag == 0 ? 1 : hitFlag;
        }
        else if (dataType == 8) {
            countMatchingItems(-1, -1, 3);
            itemCount[widget] = hitFlag == 0 ? 1 : hitFlag;
        }
        else if (dataType == 5 || dataType == 6) {
            // Type 5 checks the even entries of each charWidths2 pair and type 6 the odd entries.
            int compareValue = dataType == 5 ? 0 : 1;
            int countLocations = 0;
            for (int j2 = 0; j2 < 128; j2++) if (charWidths2[compareValue + (j2 * 2)] != -1) countLocations++;
            itemCount[widget] = countLocations;
        } else if (dataType == 9) {
            itemCount[widget] = dropCount;
        }
        // Two extra slots follow the entries for the texts read from the record words j+4 and j+5.
        itemTexts[widget] = new String[itemCount[widget] + 2];
        itemDescriptions[widget] = new String[itemCount[widget] + 2];
        // Kind 0 widgets skip this; paintWidget calls fillItemLabels for their rows only while
        // they are visible.
        if (animState[widget] != 0) {
            for (int j2 = 0; j2 < itemCount[widget]; j2++) fillItemLabels(widget, j2, 1023);
        }
        for (int j2 = 0; j2 < 2; j2++) {
            int txt2 = (recordData[j + 4 + j2] >> 0) & 65535;
            itemTexts[widget][itemCount[widget] + j2] = getString(txt2);
        }
        // Both flags must be true for paintWidget to draw the widget at all.
        slotSelected[widget] = true;
        dirtyFlags[widget] = true;
        highlightable[widget] = false;
        animLoop[widget] = 0;
        scrollOffset[widget] = 0;
        // 999 forces kinds 9 and 10 to measure their column width on the next paint.
        slotY[widget] = 999;
    }

    /**
     * Walks the non-empty itemData entries and counts into hitFlag those whose statusFlags, read
     * right after loadItem for that slot, pass both filters. With targetIndex n ≥ 0 it stops on
     * the (n+1)th match and leaves currentSlot there.
     */
    private static void countMatchingItems(int targetIndex, int itemType, int rarity) {
        hitFlag = 0;

        for (int k = 0; k < 130; k++) {
            if (itemData[k] != -65536) {
                currentSlot = (itemData[k] >> 16) & 0xFFFF;
                loadItem(currentSlot);

                int t = statusFlags[5];
                if (t == 0) continue;
                // Type 0 is always rejected and type 3 matches any itemType. itemType 0 needs type
                // 1 and itemType 1 needs type 2, while any other itemType, such as -1, accepts
                // every nonzero type.
                if (t != 3 && ((itemType == 0 && t != 1) || (itemType == 1 && t != 2))) continue;

                t = statusFlags[6];
                // rarity 0 to 3 must equal statusFlags[6]; any other value, such as -1, skips this
                // filter.
                if (rarity == 0 && t != 0) continue;
                if (rarity == 1 && t != 1) continue;
                if (rarity == 2 && t != 2) continue;
                if (rarity == 3 && t != 3) continue;

                hitFlag++;
                // For example, targetIndex 2 returns on the third match with hitFlag 3.
                if (hitFlag - 1 == targetIndex) return;
            }
        }
    }

    /**
     * Draws nothing unless loadWidget or other code has set both the dirty and selected flags for
     * this widget.
     */
    private static void paintWidget(int widget, Graphics g) {
        if (!dirtyFlags[widget] || !slotSelected[widget]) return;

        // Kinds 3, 4, 8 and 14 get no filled background or white frame.
        if (animState[widget] != 3
                && animState[widget] != 4
                && animState[widget] != 8
                && animState[widget] != 14) {
            g.setColor(0, 60, 88);
            g.fillRect(animOffsetX[widget], animOffsetY[widget], animSpeed[widget], animTimer[widget]);
            g.setColor(255, 255, 255);
            g.drawRect(animOffsetX[widget], animOffsetY[widget], animSpeed[widget], animTimer[widget]);
        }

        int px = animOffsetX[widget];
        int py = animOffsetY[widget];
        int pw = animSpeed[widget];
        int ph = animTimer[widget];

        int upArrow = 0;
        int downArrow = 0;
        int lineH = fontHeight + 2;
        // Modulo binds tighter than the shift, so half the space left over after whole lines pads
        // the top. With ph 60 and fontHeight 10, lineH is 12, 50 % 12 = 2, and y = py + 5 + 1.
        int y = py + 5 + ((ph - 10) % lineH >> 1);

        if (animState[widget] == 0) {
            // With 50 inner pixels and 12-pixel lines, 4 rows fit and slotY becomes 3, so rows
            // scrollOffset to scrollOffset + 3 are drawn.
            slotY[widget] = (ph - 10) / lineH;
            if (slotY[widget] > 0) slotY[widget] = slotY[widget] - 1;

            // With fewer entries than rows, the block is moved down by half the unused rows; 2
            // entries in 4 rows shift y by 12.
            int extra = slotY[widget] + 1 - itemCount[widget];
            if (extra > 0) y += extra * lineH >> 1;

            g.setColor(255, 255, 255);
            if (itemCount[widget] > 0) {
                for (int i = scrollOffset[widget]; i < itemCount[widget] && i <= scrollOffset[widget] + slotY[widget]; i++) {
                    int i2 = i - scrollOffset[widget];

                    // Labels are built on demand here, because loadWidget fills them up front only
                    // for kinds other than 0.
                    if (itemDescriptions[widget] == null || itemDescriptions[widget][i] == null)
                        fillItemLabels(widget, i, 1023);

                    if (itemTexts[widget][i] != null) {
                        int textWidth = measureText(itemTexts[widget][i]);
                        // Subtraction binds tighter than the shift, so each entry is centred as
                        // (pw - textWidth) / 2.
                        drawText(g, itemTexts[widget][i], px + (pw - textWidth >> 1), y + i2 * lineH);
                    }

                    if (highlightable[widget]) {
                        if (animState[widget] == 0 && i == animLoop[widget]) {
                            g.drawRect(px + 4, y + i2 * lineH, pw - 8, lineH);
                        }
                    } else {
                        // Clearing the entry after drawing makes the next paint call
                        // fillItemLabels for this row again.
                        itemTexts[widget][i] = null;
                        itemDescriptions[widget][i] = null;
                    }
                }
            }

            if (scrollOffset[widget] > 0) upArrow = 1;
            if (scrollOffset[widget] + slotY[widget] + 1 < itemCount[widget]) downArrow = 1;

        } else if (animState[widget] == 1) {
            int innerH = ph - 10;
            g.setColor(255, 255, 255);

            if (itemCount[widget] > 0) {
                String tmp = itemTexts[widget][0];

                if (animLoop[widget] > 0) upArrow = 1;
                if (animLoop[widget] < maxScroll[widget]) downArrow = 1;

                if (tmp != null) {
                    // The whole list is the single string in entry 0, handed to drawListItem with
                    // the selection as its scroll position inside the padded area.
                    drawListItem(g, animLoop[widget], px + 4, py + 5, pw - 8, innerH, tmp);
                }
            }

            // frame around the text area of the focused widget
            if (focusedWidget == widget) {
                g.drawRect(px + 4 - 2, py + 5 - 2, (pw - 8) + 4, innerH + 4);
            }

        } else if (animState[widget] == 3) {
            drawHud(g);

        } else if (animState[widget] == 4) {
            drawSummary(g);

        } else if (animState[widget] == 7) {
            drawBox(g, px, py, pw, ph);

        } else if (animState[widget] == 2) {
            int textY = py + 2;
            // Shows the description of the selected entry in the focused widget unless
            // overrideLabel is set; nothing is drawn without a focused widget or a selection.
            if (focusedWidget != -1 && animLoop[focusedWidget] != -1) {
                String t = itemDescriptions[focusedWidget][animLoop[focusedWidget]];
                if (overrideLabel != null) t = overrideLabel;

                if (t != null) {
                    int textWidth = measureText(t);

                    // scroll long text after a short delay
                    if (scrollDelay < 0) {
                        scrollOffset[widget] = scrollOffset[widget] - 2;
                        if (scrollOffset[widget] < -textWidth) {
                            // Once the text has fully left the left edge, it restarts from the
                            // widget's width at the right.
                            scrollOffset[widget] = animSpeed[widget];
                        }
                    } else {
                        scrollDelay--;
                    }

                    // Text that fits is centred again on every paint and never moves. With pw 100
                    // and width 40 the offset is 50 - 20 - 4 = 26, so it spans px+30 to px+70. New
                    // text restarts from offset 0 with a delay of 15 that counts down to -1 before
                    // scrolling begins.
                    if (textWidth <= pw - 8 || errorText != t) {
                        if (textWidth <= pw - 8) {
                            scrollOffset[widget] = (pw >> 1) - (textWidth >> 1) - 4;
                        } else {
                            scrollOffset[widget] = 0;
                        }
                        scrollDelay = 15;
                    }
                    errorText = t;

                    // Clips to the inner area so scrolling text is cut at the padding, then
                    // restores the full-screen clip for later drawing.
                    g.setClip(px + 4, py, pw - 8, ph);
                    drawText(g, t, px + scrollOffset[widget] + 4, textY);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }

        } else if (animState[widget] == 5) {
            String goldText = "G" + gold;
            int textWidth = measureText(goldText);
            drawText(g, goldText, px + (pw - textWidth >> 1), py + (ph - fontGlyphs >> 1));

        } else if (animState[widget] == 6) {
            // Integer division snaps both values down to multiples of 96; for example, 40 becomes
            // 2 * 96 = 192.
            drawTiles(g, currentStage, comboCount / 16 * 6 * 16, cursorAnchorY / 16 * 6 * 16, px + 8, py + 8, pw - 16, ph - 16);

        } else if (animState[widget] == 9 || animState[widget] == 10) {
            // horizontal list: type 10 shows icons instead of texts
            int iconMode = animState[widget] == 10 ? 1 : 0;
            // Width is measured once after loadWidget and reused until slotY is reset. Icon mode
            // uses the width of image 4 for every column.
            if (slotY[widget] == 999) {
                int widest = 0;
                for (int i = 0; i < itemCount[widget]; i++) {
                    if (itemTexts[widget][i] != null) {
                        int textWidth = measureText(itemTexts[widget][i]);
                        if (iconMode != 0) {
                            textWidth = loadImage(4).getWidth();
                        }
                        if (textWidth > widest) {
                            widest = textWidth;
                        }
                    }
                }
                columnWidth[widget] = widest + 4;
                // With pw 120 and widest 20, colW is 24 and 104 / 24 = 4 columns fit, stored as 3.
                slotY[widget] = (pw - 16) / columnWidth[widget];
                if (slotY[widget] > 0) slotY[widget] = slotY[widget] - 1;
            }
            int colW = columnWidth[widget];
            // Puts the unused width to the left of the columns; in the example above this is 8 +
            // (104 - 96) = 16.
            int startX = 8 + (pw - 16 - (slotY[widget] + 1) * columnWidth[widget]);
            int extra = slotY[widget] + 1 - itemCount[widget];
            if (extra > 0) {
                // With fewer entries than columns, the entries are centred around the middle of
                // the widget instead.
                startX = (pw >> 1) - (itemCount[widget] * colW >> 1);
            }
            int rowX = px + startX;
            int rowY = py + (ph - fontGlyphs >> 1);
            if (itemCount[widget] > 0) {
                for (int i = scrollOffset[widget]; i < itemCount[widget] && i <= scrollOffset[widget] + slotY[widget]; i++) {
                    if (itemTexts[widget][i] != null) {
                        int textWidth = measureText(itemTexts[widget][i]);
                        if (iconMode != 0) {
                            textWidth = loadImage(4).getWidth();
                        }
                        int col = i - scrollOffset[widget];
                        if (iconMode != 0) {
                            // Icons come from image 4 plus the entry index, each centred in its
                            // column.
                            g.drawImage(loadImage(4 + i), rowX + colW * col + (colW - 4 - textWidth >> 1), rowY, 0);
                        } else {
                            drawText(g, itemTexts[widget][i], rowX + colW * col + (colW - 4 - textWidth >> 1), rowY);
                        }
                        if (highlightable[widget] && i == animLoop[widget]) {
                            if (iconMode != 0) {
                                g.drawRect(rowX + colW * col - 2, rowY - 2, colW - 1, fontGlyphs + 5);
                            } else {
                                g.drawRect(rowX + colW * col - 2, rowY, colW, fontGlyphs);
                            }
                        }
                    }
                }
            }
            if (scrollOffset[widget] > 0) {
                // left arrow
                g.setColor(255, 0, 0);
                int len = 8;
                for (int k = 3; k >= 0; k--) {
                    g.drawLine(px + 1 + k, py + (ph >> 1) - (len >> 1), px + 1 + k,
                            py + (ph >> 1) + (len >> 1));
                    len >>= 1;
                }
            }
            if (scrollOffset[widget] + slotY[widget] + 1 < itemCount[widget]) {
                // right arrow
                g.setColor(255, 0, 0);
                int len = 8;
                for (int k = 0; k < 3; k++) {
                    g.drawLine(px - 1 + k + pw - 3, py + (ph >> 1) - (len >> 1),
                            px - 1 + k + pw - 3, py + (ph >> 1) + (len >> 1));
                    len >>= 1;
                }
            }
        } else if (animState[widget] == 11 || animState[widget] == 12) {
            // Kind 11 shows the first character and kind 12 the second. statValues keeps two
            // entries per field, so idx + 2k selects this character's value.
            int idx = animState[widget] == 11 ? 0 : 1;
            int x = px + 3;
            int y2 = py + 3;

            g.drawImage(loadImage(211 + idx), x, y2, 0);
            x += loadImage(211 + idx).getWidth() + 4;

            String name = new StringBuffer().append(getString(idx == 0 ? 271 : 270)).append(" ").toString();
            drawText(g, name, x, y2);
            x += measureText(name);

            String level = new StringBuffer().append(getString(413)).append(Integer.toString(statValues[idx + 0])).append(" ").toString();
            drawText(g, level, x, y2);
            x += measureText(level);

            String barLabel = getString(409);
            drawText(g, barLabel, x, y2);
            x += measureText(barLabel) + 3;

            // The bar fills by how far statValues[idx + 2] has passed getPreviousUnitValue(idx),
            // out of the span up to getUnitValue(idx).
            drawBar(g, x, y2 + (fontGlyphs >> 1) - 3, pw - x - 4, 3, statValues[idx + 2] - getPreviousUnitValue(idx), getUnitValue(idx) - getPreviousUnitValue(idx), 255, 124, 234, true);

            x = px + 3;
            y2 += fontGlyphs;

            String firstPoints = new StringBuffer().append(getString(407)).append(" ").append(Integer.toString(statValues[idx + 4]))
                    .append("/").append(Integer.toString(statValues[idx + 6])).append(" ").toString();
            drawText(g, firstPoints, x, y2);

            int stat1 = computeStat(idx);
            int stat2 = computeSecondaryStat(idx);
            // resistances, adjusted by the three equipped items
            int[] resist = new int[8];
            // Six of the eight entries start at 100; each equipped slot that is not -1 adds its
            // statusFlags[7] and [8] to the stats and may change these values.
            for (int i = 0; i < 6; i++) {
                resist[i] = 100;
            }
            for (int i = 0; i < 3; i++) {
                if (statValues[16 + idx + i * 2] == -1) continue;
                loadItem(statValues[16 + idx + i * 2]);
                int effect = statusFlags[3];
                int amount = statusFlags[4];
                stat1 += statusFlags[7];
                stat2 += statusFlags[8];
                switch (effect) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        {
                            int element = effect - 2;
                            // Effects 2 to 7 lower element effect - 2 by amount, but only when
                            // statusFlags[6] is nonzero.
                            if (statusFlags[6] != 0) {
                                resist[element] -= amount;
                            }
                            break;
                        }
                    case 11:
                        // Effect 11 sets the element named by amount to 0.
                        resist[amount] = 0;
                        break;
                    case 27:
                        // Effect 27 lowers all six by 50, so two such items bring 100 down to 0.
                        for (int k = 0; k < 6; k++) {
                            resist[k] -= 50;
                        }
                        break;
                    default:
                        break;
                }
            }

            int statX = x + measureText(firstPoints) + 5;
            String stat1Text = new StringBuffer().append(getString(404)).append(" ").append(stat1).toString();
            drawText(g, stat1Text, statX, y2);
            measureText(stat1Text);

            y2 += fontGlyphs;

            drawText(g, new StringBuffer().append(getString(408))
                            .append(" ").append(Integer.toString(statValues[idx + 8])).append("/")
                            .append(Integer.toString(statValues[idx + 10])).toString(),
                    x, y2);

            String stat2Text = new StringBuffer().append(getString(403)).append(" ").append(stat2).toString();
            drawText(g, stat2Text, statX, y2);
            measureText(stat2Text);

            y2 += fontGlyphs;

            // cycles through the three equipment slots
            int magicIdx = (animPhase >> 4) % 3;
            String magic;
            if (statValues[idx + 16 + magicIdx * 2] == -1) {
                magic = getString(410 + magicIdx);
            } else {
                loadItem(statValues[idx + 16 + magicIdx * 2]);
                magic = new StringBuffer().append(getString(410 + magicIdx)).append(" ").append(getString(statusFlags[0])).toString();
            }
            drawText(g, magic, x, y2);

            y2 += fontGlyphs;

            int resX = x;
            for (int i = 0; i < 6; i++) {
                switch (i) {
                    case 0:
                        g.setColor(255, 0, 0);
                        break;
                    case 1:
                        g.setColor(160, 160, 255);
                        break;
                    case 2:
                        g.setColor(255, 255, 0);
                        break;
                    case 3:
                        g.setColor(30, 255, 30);
                        break;
                    case 4:
                        g.setColor(255, 255, 255);
                        break;
                    case 5:
                        g.setColor(200, 0, 200);
                        break;
                    default:
                        break;
                }
                g.fillRect(resX, y2 + 4, 2, 2);
                drawText(g, new StringBuffer().append("").append(resist[i]).toString(), resX + 4, y2);
                // Each value gets five digit widths plus 6 pixels; after the third value the row
                // wraps back to x, 8 pixels lower, giving two rows of three.
                resX += measureText("8") * 5 + 6;
                if (i == 2) {
                    resX = x;
                    y2 += 8;
                }
            }
        } else if (animState[widget] == 13) {
            int left = px + 3;
            int x = left;
            int rowY = py + 3;
            for (int i = 0; i < 2; i++) {
                String name = new StringBuffer().append(getString(i == 0 ? 271 : 270)).append(" ").toString();
                measureText(name);
                drawText(g, name, x, rowY);
                String level = new StringBuffer().append(getString(413)).append(Integer.toString(statValues[i + 0]))
                        .toString();
                int levelWidth = measureText(level);
                drawText(g, level, px + pw - 3 - levelWidth, rowY);
                // The bar starts at fixed x 43 and ends before the right-aligned level text.
                drawBar(g, 43, rowY + (fontGlyphs >> 1) - 3, pw - 35 - levelWidth - 16, 3, statValues[i + 2] - getPreviousUnitValue(i),
                        getUnitValue(i) - getPreviousUnitValue(i), 255, 124, 234, true);
                rowY += fontGlyphs;
                x = left;
            }
            String firstLabel = getString(432);
            String secondLabel = getString(431);
            // Uses the wider label plus four spaces so the coin figure keeps the same x whichever
            // label is shown.
            int firstWidth = measureText(new StringBuffer().append(firstLabel).append("    ").toString());
            int secondWidth = measureText(new StringBuffer().append(secondLabel).append("    ").toString());
            int labelWidth;
            if (firstWidth > secondWidth) {
                labelWidth = firstWidth;
            } else {
                labelWidth = secondWidth;
            }
            // alternate between the two labels every 16 frames
            if ((animPhase & 0x1f) > 15 && canBuy || dropCount <= 0) {
                if (((animPhase & 0x1f) > 15 || dropCount == 0) && canBuy) {
                    drawText(g, secondLabel, x, rowY);
                }
            } else {
                drawText(g, firstLabel, x, rowY);
            }
            drawText(g, new StringBuffer().append("\u00be").append(coinCount).toString(), x + labelWidth, rowY);
        }

        // Scroll arrows set by kinds 0 and 1 are drawn in red, centred on the top and bottom
        // edges.
        g.setColor(255, 0, 0);
        if (upArrow != 0) {
            int len = 8;
            for (int k = 3; k >= 0; k--) {
                g.drawLine(px + (pw >> 1) - (len >> 1), py + 1 + k,
                        px + (pw >> 1) + (len >> 1), py + 1 + k);
                len >>= 1;
            }
        }
        if (downArrow != 0) {
            int len = 8;
            for (int k = 0; k < 3; k++) {
                g.drawLine(px + (pw >> 1) - (len >> 1), py + ph - 3 - 1 + k,
                        px + (pw >> 1) + (len >> 1), py + ph - 3 - 1 + k);
                len >>= 1;
            }
        }
    }
}
