/*
 * Runs a slot-based menu and widget system: up to 16 slots keep their state in parallel static
 * arrays indexed by slot, and `transition` names the one focused slot. `updateWidgets` reads input
 * only for the focused slot, moves its selection and calls `runScript` with script ids packed into
 * `recordData`. `runScript` interprets `scriptData` opcodes that open, close, focus and fill
 * slots, and that start levels, trade items and apply actions. `paintWidgets` draws every open
 * slot plus two labels for the focused one. `drawWrappedText` and `resolveField` supply text
 * layout and packed widget positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

  // -------------------------------------------------------------------------
  // text/widget helpers
  // -------------------------------------------------------------------------

  private static void resetLayout() {
    // `slotCountTop` becomes the right screen edge and `titleX` the top of a bottom strip
    // `lineHeight + 4` tall; `resolveField` adds these as the screen's corners. With width 176,
    // height 208 and `lineHeight` 12: `slotCountTop` 175, `slotCountBottom` 16, `titleX` 192.
    slotCountTop    = screenWidth - 1;
    slotCountBottom = lineHeight + 4;
    titleX          = screenHeight - slotCountBottom;
    transition      = -1;
    titleY          = 0;
  }

  private static void focusWidget(int slot) {
    // A -1 from `findSlot` is ignored, so callers can pass its result straight in.
    if (slot == -1) return;
    // Only one slot keeps its focus flag set at a time.
    if (transition != -1) focusFlags[transition] = false;
    transition = slot;
    focusFlags[slot] = true;
    // Focusing a slot with a current selection runs that entry's selection script, the upper 16
    // bits of the entry's first record word; this is the same lookup `updateWidgets` uses when the
    // selection moves.
    if (animLoop[slot] != -1 && itemCount[slot] > 0) {
      int newSel = animLoop[slot];
      int type   = itemOffsets[itemTypes[slot]];
      // A nonzero low five bits in word 7 of the type record make every entry share entry 0's
      // scripts. With type base t and selection 3, flags 0 reads `recordData[t + 14]`; with flags
      // set it reads `recordData[t + 8]`.
      int flags  = recordData[type + 7] & 31;
      if (flags != 0) newSel = 0;
      runScript((recordData[type + 8 + newSel * 2 + 0] >> 16) & 65535);
    }
  }

  /**
   * Linear search over the 16 slots; the first open slot whose type equals `code` wins, else -1.
   */
  private static int findSlot(int code) {
    for (int i = 0; i < 16; i++)
      if (slotSelected[i] && itemTypes[i] == code) return i;
    return -1;
  }

  private static void clearSlot(int slot) {
    if (slot == -1) return;
    // Dropping focus here stops `paintWidgets` and `updateWidgets` from indexing the cleared
    // slot's text arrays.
    if (transition == slot) transition = -1;
    slotSelected[slot] = false;
    itemTexts[slot] = null;
    itemDescriptions[slot] = null;
    System.gc();
  }

  /**
   * Picks the lowest free slot; when all 16 are open, `slot` stays 0 and slot 0 is reloaded.
   * `loadWidget` fills it from record `index`.
   */
  private static int allocSlot(int index) {
    int slot = 0;
    for (int i = 0; i < 16; i++) {
      if (!slotSelected[i]) { slot = i; break; }
    }
    loadWidget(slot, index);
    return slot;
  }

  /**
   * Word-wraps {@code text} to lines no wider than {@code maxPixelWidth}.
   *
   * <ul>
   *   <li>If {@code g} is {@code null} the method only measures and returns
   *       the number of lines.</li>
   *   <li>Otherwise it draws the lines after the first {@code lineOffset}
   *       ones, starting at {@code y}. When the next line would end below
   *       {@code maxHeight} it stops and returns that line's pixel offset;
   *       else it returns the number of lines.</li>
   * </ul>
   *
   * @param g             Graphics context, or {@code null} for measure-only mode.
   * @param lineOffset    Number of lines scrolled past.
   * @param x             Left edge to start drawing.
   * @param y             Top Y coordinate of the drawing window.
   * @param maxPixelWidth Maximum pixel width of a single line.
   * @param maxHeight     Pixel height available for drawing.
   * @param text          Text to render.
   */
  private static int drawWrappedText(Graphics g, int lineOffset, int x, int y,
                                     int maxPixelWidth, int maxHeight, String text) {
    if (text == null || text.length() == 0) return 0;

    int height     = lineHeight;
    setClipState(g, true);
    int cursor     = 0;
    int lineWidth  = 0;
    int lineX      = 0;
    int lineY      = 0;
    // `hasWord` means a word is pending from `wordStart`; `hasWs` means the current line already
    // holds a finished word, so an overflowing word can move down whole instead of being split.
    boolean hasWord = false;
    boolean hasWs  = false;
    int wordStart  = 0;
    int scrollY    = lineOffset * height;
    int baseY      = y - scrollY;

    for (; cursor < text.length(); cursor++) {
      char ch = text.charAt(cursor);
      if (ch == '\n') {
        // Newline flushes the current word and starts a new line
        if (hasWord && scrollY <= lineY && g != null)
          for (int i = wordStart; i < cursor; i++) {
            char c = text.charAt(i);
            drawChar(g, c, x + lineX, baseY + lineY);
            lineX += charWidth(c);
          }
        hasWord = false;
        lineWidth = 0;
        lineX = 0;
        lineY += height;
        // Stops only in drawing mode when the next line would pass `maxHeight`, returning a pixel
        // offset; measuring mode always counts every line.
        if (lineY + height - scrollY > maxHeight && g != null) {
          setClipState(g, false);
          return lineY;
        }
        hasWs = false;
      } else {
        if (ch == ' ') {
          // Whitespace terminates the current word
          if (hasWord) {
            hasWs = true;
            for (int i = wordStart; i < cursor; i++) {
              char c = text.charAt(i);
              if (scrollY <= lineY && g != null)
                drawChar(g, c, x + lineX, baseY + lineY);
              lineX += charWidth(c);
            }
          }
          // The space's width is added even with no word before it, so leading and repeated spaces
          // take room.
          lineX += charWidth(' ');
          hasWord = false;
        } else {
          // Accumulate a glyph
          if (!hasWord) wordStart = cursor;
          hasWord = true;
        }

        // `lineWidth` counts every character including spaces, while `lineX` advances only as
        // characters are drawn.
        lineWidth += charWidth(ch);
        if (lineWidth > maxPixelWidth) {
          // The current character overflows: break the line
          if (hasWord && !hasWs) {
            if (scrollY <= lineY && g != null) {
              for (int i = wordStart; i < cursor; i++) {
                char c = text.charAt(i);
                drawChar(g, c, x + lineX, baseY + lineY);
                lineX += charWidth(c);
              }
            }
            cursor--;
          } else if (hasWord) {
            cursor = wordStart - 1;
          }
          lineX = 0;
          hasWs = false;
          lineWidth = 0;
          lineY += height;
          if (lineY + height - scrollY > maxHeight && g != null) {
            setClipState(g, false);
            return lineY;
          }
          hasWord = false;
        }
      }
    }

    // Flush the final partial word
    if (!hasWord) wordStart = cursor - 1;
    // The last word is drawn only if its line is at or below the scroll offset.
    if (scrollY <= lineY && g != null) {
      for (int i = wordStart; i < cursor; i++) {
        char c = text.charAt(i);
        drawChar(g, c, x + lineX, baseY + lineY);
        lineX += charWidth(c);
      }
    }

    setClipState(g, false);
    // Line count: with `lineY` 24 and height 12, (24 + 12) / 12 gives 3 lines.
    return (lineY + height) / height;
  }

  private static void paintWidgets(Graphics g) {
    // Open slots paint in index order, so higher slots draw over lower ones.
    for (int i = 0; i < 16; i++) {
      if (slotSelected[i]) paintWidget(i, g);
    }
    if (transition != -1) {
      g.setColor(0xFF, 0xFF, 0xFF);
      // The focused slot's two labels sit right after its entries, at `itemCount` and `itemCount +
      // 1`. Label 0 goes at x 2; label 1 is right-aligned at `screenWidth - w - 2` (176 - 40 - 2 =
      // 134 for width 40), inside the bottom strip.
      for (int i = 0; i < 2; i++) {
        if (itemTexts[transition][itemCount[transition] + i] != null) {
          int w = measureText(itemTexts[transition][itemCount[transition] + i]);
          drawText(g, itemTexts[transition][itemCount[transition] + i],
                   2 + i * (screenWidth - w - 4),
                   screenHeight - slotCountBottom + 2);
        }
      }
    }
  }

  private static void updateWidgets() {
    boolean itemChanged = false;
    boolean enterPressed = false;
    // Input mask 393231 clears the message that opcode 21 leaves in `titleCache`.
    if (isPressed(393231)) titleCache = null;
    for (int i = 0; i < 16; i++) {
      if (!slotSelected[i]) continue;
      // Only the focused slot reacts to input.
      if (transition != i) continue;
      itemChanged = false;
      enterPressed = false;
      int state = animState[i];
      // States 9 and 10 ignore inputs 1 and 2 and move one entry on inputs 8 and 4; state 0 moves
      // one entry on 1 and 2, and a page of `slotY[i]` entries (at least 1) on 8 and 4.
      if (state == 0 || state == 9 || state == 10) {
        // Scrollable list mode
        boolean scrollMode = animState[i] == 9 || animState[i] == 10;
        int oldSel = animLoop[i];
        if (!scrollMode) {
          if (isPressed(1)) animLoop[i]--;
          else if (isPressed(2)) animLoop[i]++;
        }
        int step = slotY[i];
        if (step < 1) step = 1;
        if (isPressed(8))
          animLoop[i] += scrollMode ? 1 : step;
        else if (isPressed(4))
          animLoop[i] -= scrollMode ? 1 : step;
        // Input 2 on type 6, or on type 16 with selection at most 1, confirms like input 16 below.
        if ((itemTypes[i] == 6
                || itemTypes[i] == 16 && animLoop[i] <= 1) && isPressed(2))
          itemChanged = true;
        // Checked before clamping, so it sees the -1 reached by stepping above entry 0; that fires
        // the second soft-key script.
        if ((itemTypes[i] == 17 || itemTypes[i] == 18) && isPressed(1)
                && animLoop[i] == -1) enterPressed = true;
        // Clamps to 0..itemCount-1; the checks run in this order, so an empty list ends at -1,
        // which the later tests treat as no selection.
        if (animLoop[i] < 0) animLoop[i] = 0;
        if (animLoop[i] >= itemCount[i]) animLoop[i] = itemCount[i] - 1;
        // Keeps the selection within `scrollOffset..scrollOffset + slotY`. With `slotY` 4 and
        // offset 0, moving to 5 sets offset 1.
        if (animLoop[i] < scrollOffset[i]) scrollOffset[i] = animLoop[i];
        else if (animLoop[i] > scrollOffset[i] + slotY[i]) {
          scrollOffset[i] = animLoop[i] - slotY[i];
          if (scrollOffset[i] < 0) scrollOffset[i] = 0;
        }
        // The non-short-circuit `&` still gives the right result here, since both sides are plain
        // comparisons.
        boolean selChanged = oldSel != animLoop[i] & animLoop[i] != -1;
        if (selChanged) {
          int sel = animLoop[i];
          int type = itemOffsets[itemTypes[i]];
          int flags = recordData[type + 7] & 31;
          if (flags != 0) sel = 0;
          runScript((recordData[type + 8 + sel * 2 + 0] >> 16) & 65535);
        }
      } else if (animState[i] == 1) {
        // Multi-line text mode: scroll through a paragraph
        if (itemCount[i] > 0) {
          String text = itemTexts[i][0];
          int listScroll = (drawWrappedText(null, 0, 0, 0,
                animSpeed[i] - 8, 0, text))
                - (animTimer[i] - 10) / lineHeight;
          if (listScroll < 0) listScroll = 0;
          maxScroll[i] = listScroll;
          if (isPressed(1)) {
            // On a type 7 slot, input 1 at the top line also fires the second soft-key script.
            if (itemTypes[i] == 7 && animLoop[i] == 0)
              enterPressed = true;
            animLoop[i]--;
          } else if (isPressed(2)) animLoop[i]++;
          if (animLoop[i] < 0) animLoop[i] = 0;
          else if (animLoop[i] > maxScroll[i])
            animLoop[i] = maxScroll[i];
        }
      } else if (animState[i] == 3) {
        updateWorld();
      } else if (animState[i] == 4) {
        handleAnimation();
      } else if (animState[i] == 8) {
        // Targeting mode
        if (isPressed(16))
          applyAction(actionKind, false, actionArg);
        if (isPressed(5))
          cursorSlot = cycleTarget(cursorSlot, action, 1);
        else if (isPressed(10))
          cursorSlot = cycleTarget(cursorSlot, action, -1);
      }
    }
    if (transition != -1) {
      // Confirming runs the selected entry's lower 16-bit script; the upper half is its selection
      // script.
      if (isPressed(16) || itemChanged) {
        if (animLoop[transition] != -1
                && animLoop[transition] < itemCount[transition]) {
          int sel = animLoop[transition];
          int type = itemOffsets[itemTypes[transition]];
          int flags = recordData[type + 7] & 31;
          if (flags != 0) sel = 0;
          int code = recordData[type + 8 + sel * 2 + 0];
          runScript((code >> 0) & 65535);
        }
      }
      // Soft-key scripts come from words 4 and 5 of the type record, upper 16 bits; `break` lets
      // only one run per frame.
      for (int i = 0; i < 2; i++) {
        if (isPressed(i == 0 ? 131072 : 262144)
                || enterPressed && i == 1) {
          int code = recordData[itemOffsets[itemTypes[transition]] + 4 + i];
          runScript((code >> 16) & 65535);
          break;
        }
      }
    }
    if (actionId != -1) {
      int id = actionId;
      // Cleared before running so the script can queue another id for a later frame.
      actionId = -1;
      runScript(id);
    }
  }

  private static void runScript(int id) {
    // 65535 is the all-ones 16-bit field, meaning no script.
    if (id == 65535) return;
    int pc = scriptOffsets[id];
    int[] code = scriptData;
    // Runs from the script's offset to the sentinel 1234567. `arg` is always read from the next
    // word, but only opcodes that do `pc++` consume it. Opcodes 10 and 15 take three words, opcode
    // 9 takes four, and the rest take one or two.
    for (; code[pc] != 1234567; pc++) {
      int op = code[pc];
      int arg = code[pc + 1];
      switch (op) {
        case 0:
          pc++;
          if (arg == -1) {
            // An argument of -1 closes all 16 slots.
            for (int j = 0; j < 16; j++) clearSlot(j);
          } else clearSlot(findSlot(arg));
          break;
        case 1:
          pc++;
          allocSlot(arg);
          break;
        case 2: {
          pc++;
          int slot = findSlot(arg);
          if (slot != -1 && animLoop[slot] != -1)
            fillItemLabels(slot, animLoop[slot], 1023);
          break;
        }
        case 3: {
          pc++;
          int slot = findSlot(arg);
          if (slot != -1) focusWidget(slot);
          break;
        }
        case 4: {
          pc++;
          int slot = findSlot(arg);
          focusWidget(slot);
          // Restores the selection that opcode 6 saved in `titleY`.
          animLoop[slot] = titleY;
          break;
        }
        case 5:
          if (transition != -1 && animLoop[transition] != -1) {
            int sel = animLoop[transition];
            int type = itemOffsets[itemTypes[transition]];
            int flags = recordData[type + 7] & 31;
            if (flags != 0) sel = 0;
            runScript((recordData[type + 8 + sel * 2 + 0] >> 0) & 65535);
          }
          break;
        case 6:
          if (transition != -1) titleY = animLoop[transition];
          break;
        case 7:
          GameCanvas.exitRequested = true;
          break;
        case 8: {
          pc++;
          // Argument 0 starts fresh; anything else loads saved state and runs script 116 instead
          // if `baseValue` is not below `readEntryTotal(6)`, resetting it to -1.
          boolean fresh = arg == 0;
          init();
          boolean ok = true;
          if (!fresh) {
            EC.loadState();
            int total = readEntryTotal(6);
            if (baseValue != -1 && baseValue >= total) {
              baseValue = -1;
              ok = false;
            }
          }
          if (ok) {
            loadLevel();
            // All slots close before widget record 10 opens and takes focus.
            for (int j = 0; j < 16; j++) clearSlot(j);
            focusWidget(allocSlot(10));
          } else runScript(116);
          break;
        }
        case 9: {
          pc++;
          pc++;
          int first = code[pc];
          pc++;
          int second = code[pc];
          int slot = findSlot(arg);
          fillItemLabels(slot, first, second);
          break;
        }
        case 10: {
          pc++;
          pc++;
          int value = code[pc];
          int slot = findSlot(arg);
          if (slot != -1) dirtyFlags[slot] = value == 1;
          break;
        }
        case 11:
          introPlaying = !introPlaying;
          break;
        case 12: {
          // Maps the visible row to an `items` index; the sale adds half the price loaded by
          // `loadItem`, so a price of 75 gives 37.
          int tmp = findItemIndex(animLoop[transition]);
          loadItem(items[tmp] >> 16 & 65535);
          int price = statusFlags[2];
          addGold(price / 2);
          removeFromTally(tmp);
          // When the item's entry becomes the empty marker, its row leaves the list. The shift
          // runs through index `itemCount + 1`, so the two labels move down and stay just after
          // the entries.
          if (items[tmp] == -65536) {
            for (int j = animLoop[transition];
                 j < itemCount[transition] + 2 - 1; j++) {
              itemTexts[transition][j] = itemTexts[transition][j + 1];
              itemDescriptions[transition][j] =
                      itemDescriptions[transition][j + 1];
            }
            itemCount[transition]--;
            if (animLoop[transition] >= itemCount[transition])
              animLoop[transition] = itemCount[transition] - 1;
          }
          break;
        }
        case 13:
          initStage();
          break;
        case 15:
          pc++;
          pc++;
          // Nested call; the outer script continues once it returns.
          runScript(arg);
          break;
        case 16: {
          // The last entry runs script 39 instead of starting a stage.
          if (animLoop[transition] == itemCount[transition] - 1) {
            runScript(39);
            break;
          }
          int nextLevel = animLoop[transition];
          if (progressFlags[3] != 0 && nextLevel == 0 && chapter != 5) {
            setStageParams(4);
          } else {
            // List index maps to stage by skipping stage `chapter - 1` unless `chapter` is 5. With
            // chapter 3, indexes 0 and 1 give stages 0 and 1, and index 2 gives stage 3.
            if (nextLevel >= chapter - 1 || chapter == 5)
              nextLevel++;
            setStageParams(nextLevel);
          }
          loadLevel();
          runScript(24);
          break;
        }
        case 18:
          pc++;
          columnOffset = arg;
          break;
        case 19: {
          // The shop list starts at `resourceTable[townIndex * 4 + columnOffset]`; the purchase
          // happens only when `gold` covers the loaded price.
          int tmp = itemTable[resourceTable[townIndex * 4 + columnOffset]
                  + animLoop[transition]];
          loadItem(tmp);
          int price = statusFlags[2];
          if (gold >= price) {
            addToTally(tmp);
            gold -= price;
          }
          break;
        }
        case 20:
          applyAction(0, true, 0);
          break;
        case 21: {
          int sel = animLoop[transition];
          int tmp = 0;
          int unit = activeUnit;
          int count = 0;
          // Picks the `sel`-th id that is not -1 among the 128 entries interleaved by unit. For
          // unit 1 it reads odd indexes 1, 3, 5, and so on.
          for (int k = 0; k < 128; k++) {
            int entry = itemIds[unit + k * 2];
            if (entry != -1) {
              if (count == sel) {
                tmp = entry;
                break;
              }
              count++;
            }
          }
          loadSkill(tmp);
          // Acts only if unit word 4 reaches the loaded `statusFlags[3]` and bit 2 of word 34 is
          // clear. If an action leaves a target, the focused slot and slot 34 hide and slot 30
          // shows; otherwise a message string is cached.
          if (unitData[unit * 53 + 4] >= statusFlags[3]
                  && (unitData[activeUnit * 53 + 34] & 2) == 0) {
            int slot = transition;
            applyAction(1, true, tmp);
            if (cursorSlot != -1) {
              dirtyFlags[slot] = false;
              dirtyFlags[findSlot(34)] = false;
              dirtyFlags[findSlot(30)] = true;
            } else titleCache
                      = getString(483);
          } else titleCache
                    = getString(482);
          break;
        }
        case 22:
          countMatchingItems(animLoop[transition], -1, 3);
          if (hitFlag != 0) {
            int tmp = findTallySlot(currentSlot);
            int slot = transition;
            applyAction(2, true, tmp);
            if (cursorSlot != -1) {
              dirtyFlags[slot] = false;
              dirtyFlags[findSlot(34)] = false;
              dirtyFlags[findSlot(30)] = true;
            }
          }
          break;
        case 23:
          applyAction(3, true, 0);
          break;
        case 24: {
          int slot;
          if (activeUnit == 0) slot = findSlot(32);
          else slot = findSlot(33);
          dirtyFlags[slot] = true;
          focusWidget(slot);
          break;
        }
        case 25:
          applyAction(actionKind, false, actionArg);
          break;
        case 26: {
          int row = animLoop[findSlot(37)];
          int col = animLoop[findSlot(38)];
          countMatchingItems(animLoop[findSlot(39)], row, col);
          // Toggles a cell at `row + 16 + col * 2` (row 1, col 2 gives 21) between `currentSlot`
          // and empty.
          if (equipSlots[row + 16 + col * 2] == currentSlot)
            equipSlots[row + 16 + col * 2] = -1;
          else equipSlots[row + 16 + col * 2] = currentSlot;
          break;
        }
        case 27:
          EC.saveState();
          break;
        case 28:
          busy = false;
          break;
        case 29:
          if (unitCount == 0) {
            focusWidget(findSlot(49));
            dirtyFlags[findSlot(50)] = false;
          }
          break;
        case 30:
          pc++;
          setWaitMode(1);
          waitFrames = arg;
          break;
        case 31:
          advanceWait();
          break;
        case 32:
          if (EC.hasSave) allocSlot(1);
          else allocSlot(2);
          break;
        case 33:
          pc++;
          // Deferred until the end of `updateWidgets`, not run inside this script.
          actionId = arg;
          break;
        case 36:
          focusWidget(allocSlot(22));
          break;
        case 44: {
          int slot = findSlot(15);
          if (slot != -1) dirtyFlags[slot] = false;
          break;
        }
        case 45: {
          int slot = findSlot(34);
          if (slot != -1) dirtyFlags[slot] = false;
          break;
        }
        case 46:
          setStageParams(chapter - 1);
          loadLevel();
          runScript(24);
          break;
        case 47:
          allocSlot(12);
          break;
        // Unknown opcodes consume one word.
        default:
          break;
      }
    }
  }

  private static int findItemIndex(int itemId) {
    // Returns the index of the `itemId`-th entry that is not -65536. With entries [a, -65536, b],
    // position 1 gives index 2; returns -1 when there are fewer.
    for (int i = 0; i < 130; i++) {
      if (items[i] != -65536) {
        if (--itemId < 0)
          return i;
      }
    }
    return -1;
  }

  /**
   * Resolves a widget's packed layout point; returns x << 16 | y.
   * Packed format of each coordinate:
   * bits  0-8  : signed offset
   * bits  9-10 : unit (1 = text lines plus margin, 2 = line-height steps)
   * bits 11-12 : which corner of the reference to add
   * bits 13-18 : reference widget (31 = the screen)
   */
  private static int resolveField(int anchor, int id) {
    int[] ds = recordData;
    int ptr = itemOffsets[anchor];
    int result = 0, total = 0;
    for (int j = 0; j < 2; j++) {
      int rec = ds[ptr + id * 2 + j];
      int mode  = rec >> 9  & 3;
      int addr  = rec >> 11 & 3;
      int vid   = rec >> 13 & 63;
      int raw   = rec >> 0 & 511;
      // reinterpret as signed integer
      int value = raw > 255 ? (raw & 255) - 256 : raw;

      // Unit 1 scales by `lineHeight + 3`, then adds 10 away from zero: 2 with `lineHeight` 12
      // gives 36 + 10 = 46.
      if (value != 0 && mode == 1) {
        value *= lineHeight + 2 + 1;
        if (value > 0) value += 10;
        else value -= 10;
      }
      if (mode == 2) value *= lineHeight + 4;

      // On the screen, corner 0 adds nothing, corner 2 adds the right edge to x, corner 3 adds the
      // strip top to y, and corner 1 adds both.
      if (vid == 31) {
        if (addr != 0)
          if (addr == 2) { if (j == 0) value += slotCountTop; }
          else if (addr == 1) {
            if (j == 0) value += slotCountTop;
            else value += titleX;
          } else if (addr == 3 && j == 1) value += titleX;
      } else {
        // Another widget's points are resolved recursively. Corner 2 takes x from its point 0 and
        // y from its point 1; corner 3 takes x from point 1 and y from point 0; corners 0 and 1
        // use that point whole.
        int hi, lo;
        if (addr == 2) {
          int first  = resolveField(vid, 0);
          int second = resolveField(vid, 1);
          hi   = second >> 16 & 65535;
          lo   = first        & 65535;
        } else if (addr == 3) {
          int first  = resolveField(vid, 0);
          int second = resolveField(vid, 1);
          hi   = first >> 16 & 65535;
          lo   = second      & 65535;
        } else {
          int both = resolveField(vid, addr);
          hi   = both >> 16 & 65535;
          lo   = both       & 65535;
        }
        // Sign-extends the 16-bit halves, so 65535 becomes -1.
        if (j == 0)
          value += hi > 32767
                  ? (hi & 32767) - 32767 - 1
                  : hi;
        else
          value += lo > 32767
                  ? (lo & 32767) - 32767 - 1
                  : lo;
      }
      if (j == 0)
        result = value;
      else
        total  = value;
    }
    // y is masked so a negative value does not spread into the x half.
    return result << 16 | total & 65535;
  }

  private static void drawMarker(Graphics g, int code, int px, int py, int sx, int sy, int w, int h) {
    int id = code;
    // Scales are the spans `dialogState..flashCountdown` over `w` and `partyY..flashSpeed` over
    // `h`, computed through `divFixed` with 16-bit shifts.
    int tx2 = divFixed(((flashCountdown) - (dialogState)) << 16, (w) << 16);
    int ty2 = divFixed(((flashSpeed) - (partyY)) << 16, (h) << 16);

    // After both lines each scale holds the larger value, so both axes use the same scale.
    if (tx2 > ty2) ty2 = tx2;  // choose larger scale
    if (ty2 > tx2) tx2 = ty2;  // choose larger scale

    // Only the first `lastBgm` entries are checked; each match draws a white rectangle offset from
    // origin (`dialogState`, `partyY`) and sized by its `accessoryIds` and `potionCounts` values.
    for (int i = 0; i < lastBgm; i++) {
      if (spellIds[i] == id) {
        int cx = ((divFixed((((triggerX[i]) - (dialogState)) << 16), (tx2))) >> 16);
        int cy = ((divFixed((((armorIds[i]) - (partyY)) << 16), (ty2))) >> 16);
            g.setColor(255, 255, 255);
            g.drawRect(sx  + cx, sy  + cy,
                    (((divFixed(((accessoryIds[i]) << 16), (tx2))) >> 16)),
                    (((divFixed(((potionCounts[i]) << 16), (ty2))) >> 16)));
      }
    }

    // --- Player marker in minimap coords ---
    int mx = (divFixed(((((px / (16 * 6))) - (dialogState)) << 16), (tx2)) >> 16);
    int my = (divFixed(((((py / (16 * 6))) - (partyY)) << 16), (ty2)) >> 16);

    int finalX = sx  + mx;
    int finalY = sy  + my;
    g.setColor(255, 0, 255);
    // Drawn last, so the 4x4 marker sits above the rectangles.
    g.fillRect(finalX, finalY, 4, 4);
  }

  /**
   * -65536 marks an empty entry; the upper 16 bits hold the id passed to `loadItem`.
   */
  public static int items[] = new int[130];
  public static int gold;
  public static int columnOffset;
  /**
   * Written by opcode 26 at `row + 16 + col * 2`.
   */
  public static int equipSlots[] = new int[38];
  /**
   * 128 pairs interleaved by unit, read at `unit + k * 2`; -1 is empty.
   */
  public static int itemIds[] = new int[256];
  public static int baseValue;
  public static int counter;
  public static Image image;
  public static int pendingId = -1;
  public static byte mode;
  public static int lineHeight;
  public static int frame;
  public static int timer;
  public static int phase;
  public static int offsetX;
  public static int offsetY;
  public static int selection;
  private static byte rawData[];
  public static int param;
  public static int statusFlags[];
  public static int extraData[];
  public static int activeUnit;
  public static int unitData[];
  public static String strings[];
  public static boolean enabled;
  public static boolean loaded;
  public static int lookupTable[];
  public static int values[];
  public static int count;
  public static int index;
  public static int cursorSlot;
  public static boolean busy;
  public static int action;
  public static int actionKind;
  public static int actionArg;
  public static int buffer[];
  public static int unitCount;
  public static int screenWidth;
  public static int screenHeight;
  public static boolean introPlaying;
  public static byte progressFlags[];
  public static int townIndex;
  public static int chapter;
  public static boolean marks[];
  public static int waitFrames;
  public static int lastBgm;
  public static int triggerX[];
  public static int armorIds[];
  public static int accessoryIds[];
  public static int potionCounts[];
  public static int spellIds[];
  public static int dialogState;
  public static int partyY;
  public static int flashCountdown;
  public static int flashSpeed;
  /**
   * Index of the focused slot, or -1 when none has focus.
   */
  public static int transition;
  /**
   * Selection saved by opcode 6 and restored by opcode 4.
   */
  public static int titleY;
  public static int slotCountTop;
  public static int titleX;
  public static int slotCountBottom;
  public static int scriptOffsets[];
  public static int itemOffsets[];
  public static int resourceTable[];
  public static int scriptData[];
  public static int recordData[];
  public static int itemTable[];
  public static int animSpeed[];
  public static int animTimer[];
  public static int animState[];
  /**
   * Per-slot selection in list modes, first visible line in paragraph mode; -1 means none.
   */
  public static int animLoop[];
  public static boolean focusFlags[];
  /**
   * First visible entry of a list slot.
   */
  public static int scrollOffset[];
  /**
   * Page size of a list slot, also the step for inputs 8 and 4 in state 0.
   */
  public static int slotY[];
  /**
   * Per slot: the entries, then two label strings at `itemCount` and `itemCount + 1`.
   */
  public static String itemTexts[][];
  public static String itemDescriptions[][];
  public static int itemCount[];
  public static int maxScroll[];
  /**
   * True while the slot is open.
   */
  public static boolean slotSelected[];
  public static int itemTypes[];
  public static boolean dirtyFlags[];
  /**
   * Script queued by opcode 33, or -1.
   */
  public static int actionId;
  public static int hitFlag;
  public static int currentSlot;
  /**
   * Message set by opcode 21; cleared by input mask 393231.
   */
  public static String titleCache;

}
