/*
 * Implements a boxed, animated menu that shows up to 160 selectable items in one or more columns,
 * or pages of a text prompt, inside a gradient frame. Items are added as fixed eight-slot records
 * in itemData: text id, action entity, count, value, unlimited flag, on-select entity, extra value
 * and icon. update runs once per tick: it grows or shrinks the box toward the size set by moveTo,
 * then reads InputCanvas.pressedKeys to move the selection, turn pages or call activate. paint
 * draws the frame, then either the item list or the prompt. drawList also adjusts scrollPos and
 * the static cursor fields that saveCursor publishes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList {
   /**
    * RGB triples for the flashing cursor and prompt border; drawing code steps through the four
    * triples every second tick.
    */
   private static int[] colorTable = new int[]{50, 230, 255, 30, 210, 255, 15, 170, 250, 30, 210, 255};
   /**
    * Number of colour triples in colorTable, set in the static block.
    */
   private static int colorCount;
   private static int[] gradientStart;
   private static int[] gradientEnd;
   /**
    * Arrow images loaded once; openPrompt and the page turns subtract their heights from the text
    * area.
    */
   private static Image arrowDownImage;
   private static Image arrowUpImage;
   public int width;
   public int height;
   public int posX;
   public int posY;
   public int lastIndex;
   /**
    * Current prompt page, from 0 to pageCount.
    */
   private int pageIndex;
   private String pageText;
   private String promptText;
   public boolean textMode;
   /**
    * Highest prompt page index, or 0 for a scrolling prompt.
    */
   private int pageCount;
   private boolean scrolling;
   private int promptScroll;
   public boolean wrapAround;
   public boolean fastStep;
   /**
    * Pixel offset that update swings through 1, 0, -1, 0 so the arrows bob.
    */
   private int wobbleOffset;
   private int wobbleStep;
   /**
    * Layout style read by paint, drawList and the key handlers: 1 is a horizontal selector, 2 and
    * 0 are paged lists, 3 and 5 draw a caption above a single bottom row, 5 also draws stat bars,
    * and 4 changes how up behaves on the first page.
    */
   public int mode;
   public int actionCode;
   public String captionText;
   /**
    * Size that update animates width and height toward; set by moveTo.
    */
   private int targetWidth;
   private int targetHeight;
   public int velocityX;
   public int velocityY;
   public Animation target;
   public String[] labels;
   public static int cursorX;
   public static int cursorY;
   public static int cursorWidth;
   private static int cursorLeft;
   private static int cursorTop;
   private static int cursorLabelWidth;
   private int tickCounter;
   private int colorIndex;
   /**
    * First and last item indexes drawn by the last drawList; removeItem reads them to pull the
    * view back.
    */
   private int firstVisible;
   private int lastVisible;
   public static boolean softKeySelects;
   public boolean compact;
   boolean hasSound;
   int columns;
   int selectedIndex;
   /**
    * Vertical scroll in pixels; each item row is 20 pixels tall.
    */
   private int scrollPos;
   int lastValue;
   boolean showCounts;
   public boolean hidden;
   boolean confirmed;
   public boolean showFrame;
   /**
    * True once no resize is running; paint shows the list only then, and the prompt only while it
    * is false.
    */
   private boolean settled;
   boolean busy;
   boolean showEmpty;
   public int itemFlag;
   public int[][] itemData;

   /**
    * Starts at the requested size, so no resize runs until moveTo is called; reset then allocates
    * empty item storage.
    */
   public OptionList(int x, int y, int width, int height, int columns) {
      this.posX = x;
      this.posY = y;
      this.targetWidth = width;
      this.targetHeight = height;
      this.width = width;
      this.height = height;
      this.columns = columns;
      this.velocityX = 0;
      this.velocityY = 0;
      this.promptScroll = 0;
      this.tickCounter = 0;
      this.colorIndex = 0;
      this.compact = false;
      this.showCounts = true;
      this.hidden = false;
      this.showFrame = true;
      this.settled = true;
      this.busy = false;
      this.scrolling = false;
      this.mode = 0;
      this.actionCode = -1;
      // softKeySelects is static, so building any list clears it for all lists.
      softKeySelects = false;
      this.wrapAround = false;
      this.fastStep = false;
      this.wobbleOffset = 0;
      this.wobbleStep = 1;
      this.target = null;
      this.pageIndex = 0;
      this.textMode = false;
      this.pageCount = 0;
      this.hasSound = true;
      this.showEmpty = false;
      this.reset();
   }

   /**
    * Adds a label taken directly from text with no text id, so slot 0 is -1. Slot 4 is stored as
    * 1, so the item counts as unlimited whatever the last argument is. Once 160 items exist,
    * further adds are dropped.
    */
   public final void addTextItem(String text, int action, int count, int value, boolean unlimited) {
      if (this.lastIndex < 159) {
         ++this.lastIndex;
         (this.itemData[this.lastIndex])[0] = -1;
         // The 900 by 900 area lets a normal label fit on its one page.
         this.labels[this.lastIndex] = GameCore.getTextPage(900, 900, 0, text);
         (this.itemData[this.lastIndex])[1] = action;
         (this.itemData[this.lastIndex])[2] = count;
         (this.itemData[this.lastIndex])[3] = value;
         (this.itemData[this.lastIndex])[4] = 1;
         (this.itemData[this.lastIndex])[5] = -1;
         (this.itemData[this.lastIndex])[7] = -1;
      }

   }

   /**
    * Appends an item whose label comes from textId. Slot 4 makes the item unlimited, otherwise
    * activate consumes one count per use. Slots 5 and 7 start at -1, meaning no on-select entity
    * and no icon.
    */
   public final void addItem(int textId, int action, int count, int value, boolean unlimited) {
      if (this.lastIndex < 159) {
         ++this.lastIndex;
         (this.itemData[this.lastIndex])[0] = textId;
         (this.itemData[this.lastIndex])[1] = action;
         (this.itemData[this.lastIndex])[2] = count;
         (this.itemData[this.lastIndex])[3] = value;
         (this.itemData[this.lastIndex])[4] = unlimited ? 1 : 0;
         (this.itemData[this.lastIndex])[5] = -1;
         (this.itemData[this.lastIndex])[7] = -1;
         String text = GameCore.getText(textId);
         this.labels[this.lastIndex] = GameCore.getTextPage(900, 900, 0, text);
      }

   }

   /**
    * Adds an item that raises entity onSelect whenever the selection moves onto it; extraValue
    * goes to slot 6.
    */
   public final void addItemWithOffsets(int textId, int action, int count, int value, boolean unlimited, int onSelect, int extraValue) {
      this.addItem(textId, action, count, value, unlimited);
      (this.itemData[this.lastIndex])[5] = onSelect;
      (this.itemData[this.lastIndex])[6] = extraValue;
   }

   /**
    * Applies to the most recently added item; drawList draws the icon image at the row's left
    * edge.
    */
   public final void setItemIcon(int icon) {
      (this.itemData[this.lastIndex])[7] = icon;
   }

   /**
    * Closes the gap by shifting later records and labels down one place.
    */
   public final void removeItem(int index) {
      // If the end of the list was on screen and the view was scrolled, the view moves back one
      // 20-pixel row so the rows do not slide up past the shortened list.
      if (this.lastVisible == this.lastIndex && this.firstVisible != 0) {
         this.scrollPos = this.scrollPos - 20;
      }

      int i;
      for(i = index; i < this.lastIndex; ++i) {
         this.itemData[i] = this.itemData[i + 1];
         this.labels[i] = this.labels[i + 1];
      }

      // After the shift, the last two slots point to the same array, so a fresh blank record
      // replaces the vacated one.
      this.itemData[i] = new int[]{0, -1, 0, 0, 0, 0, 0, 0};
      this.labels[i] = null;
      --this.lastIndex;
      // Keeps the selection on a valid item when the last one is removed, and at 0, as reset
      // leaves it, when the list becomes empty.
      if (this.selectedIndex > this.lastIndex && this.lastIndex >= 0) {
         --this.selectedIndex;
      }

   }

   /**
    * Drops all items and scrolling. Action -1 in every slot marks it as having no entity to raise.
    */
   public final void reset() {
      this.itemData = new int[160][8];
      this.labels = new String[160];

      for(int i = 0; i < 160; ++i) {
         (this.itemData[i])[1] = -1;
      }

      this.itemFlag = 0;
      this.lastIndex = -1;
      this.confirmed = false;
      this.scrollPos = 0;
      this.selectedIndex = 0;
      this.showEmpty = false;
   }

   /**
    * Adds one use to the selected item's count.
    */
   public final void bumpSelectedCount() {
      (this.itemData[this.selectedIndex])[2]++;
   }

   /**
    * Must run once per tick before paint. It advances the resize and the wobble first, so a hidden
    * list still finishes resizing but ignores keys.
    */
   public final void update() {
      ++this.tickCounter;
      this.wobbleOffset = this.wobbleOffset + this.wobbleStep;
      if (this.wobbleOffset >= 1 || this.wobbleOffset <= -1) {
         this.wobbleStep = -this.wobbleStep;
      }

      int previousIndex = this.selectedIndex;
      // Each axis moves by its velocity. Once it passes the target it is snapped to the target and
      // marked settled, and any attached Animation is released from waiting.
      this.width += this.velocityX;
      if (this.velocityX > 0) {
         if (this.width > this.targetWidth) {
            this.velocityX = 0;
            this.width = this.targetWidth;
            this.settled = true;
            if (this.target != null) {
               this.target.waiting = false;
               this.target = null;
            }
         }
      } else if (this.velocityX < 0 && this.width < this.targetWidth) {
         this.velocityX = 0;
         this.width = this.targetWidth;
         this.settled = true;
         if (this.target != null) {
            this.target.waiting = false;
            this.target = null;
         }
      }

      this.height += this.velocityY;
      if (this.velocityY > 0) {
         if (this.height > this.targetHeight) {
            this.velocityY = 0;
            this.height = this.targetHeight;
            this.settled = true;
            if (this.target != null) {
               this.target.waiting = false;
               this.target = null;
            }
         }
      } else if (this.velocityY < 0 && this.height < this.targetHeight) {
         this.velocityY = 0;
         this.height = this.targetHeight;
         this.settled = true;
         if (this.target != null) {
            this.target.waiting = false;
            this.target = null;
         }
      }

      if (this.hidden) {
         return;
      }

      // Compact layout always uses one column.
      if (this.compact) {
         this.columns = 1;
      }

      // Keys are ignored with nothing to select or page through, while busy, and while a prompt is
      // auto-scrolling. Each direction reacts to either of two key bits.
      if ((this.lastIndex >= 0 || this.textMode) && !this.busy && !this.scrolling) {
         if ((InputCanvas.pressedKeys & 513) != 0) {
            this.scrollUp();
         }

         if ((InputCanvas.pressedKeys & 32770) != 0) {
            this.scrollDown();
         }

         if ((InputCanvas.pressedKeys & 2052) != 0) {
            this.movePrevious();
         }

         if ((InputCanvas.pressedKeys & 8200) != 0) {
            this.moveNext();
         }

         // Activation comes from key bit 16, or from bit 131072 only while softKeySelects is set.
         if (this.selectedIndex >= 0 && ((InputCanvas.pressedKeys & 16) != 0 || (InputCanvas.pressedKeys & 131072) != 0 && softKeySelects)) {
            this.activate();
         }
      }

      // notify when the selection moved onto an item with a selection action
      if (previousIndex != this.selectedIndex && this.itemData[this.selectedIndex][5] != -1) {
         GameCore.addEntity(this.itemData[this.selectedIndex][5]);
      }
   }

   /**
    * A negative target keeps that dimension as it is. Speed is pixels per tick. A dimension
    * already at its target keeps its previous velocity, so the box only becomes unsettled when
    * some velocity is nonzero.
    */
   public final void moveTo(int targetWidth, int targetHeight, int speed) {
      this.targetWidth = targetWidth;
      this.targetHeight = targetHeight;
      if (this.targetWidth < 0) {
         this.targetWidth = this.width;
      } else if (this.targetWidth > this.width) {
         this.velocityX = speed;
      } else if (this.targetWidth < this.width) {
         this.velocityX = -speed;
      }

      if (this.targetHeight < 0) {
         this.targetHeight = this.height;
      }

      if (this.targetHeight > this.height) {
         this.velocityY = speed;
      } else if (this.targetHeight < this.height) {
         this.velocityY = -speed;
      }

      if (this.velocityX != 0 || this.velocityY != 0) {
         this.settled = false;
      }

   }

   /**
    * Holds the animation in waiting until update finishes a resize in either dimension.
    */
   public final void attachTarget(Animation animation) {
      this.target = animation;
      this.target.waiting = true;
   }

   public final boolean isMoving() {
      return !(this.velocityY == 0 && this.velocityX == 0);
   }

   /**
    * Draws a frame inset by one pixel: a gradient fill, then black, mid-blue and light-blue
    * outlines from inside out, then corner images 41, 43, 44 and 45. It is static and uses only
    * the gradient colours, so it can frame any rectangle.
    */
   public static void drawFrame(Graphics graphics, int x, int y, int frameWidth, int frameHeight) {
      int left = x + 1;
      int innerWidth = frameWidth - 2;
      int top = y + 1;
      int innerHeight = frameHeight - 2;
      GameCore.drawGradientRect(graphics, left, top, left + innerWidth, top, innerHeight, 0, gradientStart[0], gradientStart[1], gradientStart[2], gradientEnd[0], gradientEnd[1], gradientEnd[2], 255, 255, 255, 8, true);
      graphics.setColor(0, 0, 0);
      graphics.drawRect(left + 1, top + 1, innerWidth - 2, innerHeight - 2);
      graphics.setColor(70, 164, 187);
      graphics.drawRect(left, top, innerWidth, innerHeight);
      graphics.setColor(73, 205, 241);
      graphics.drawRect(left - 1, top - 1, innerWidth + 2, innerHeight + 2);
      Image topLeft = GameCore.loadImage(41);
      Image topRight = GameCore.loadImage(43);
      Image bottomLeft = GameCore.loadImage(44);
      Image bottomRight = GameCore.loadImage(45);
      graphics.drawImage(topLeft, left - 1, top - 1, 0);
      graphics.drawImage(bottomLeft, left - 1, top + 2 + innerHeight - bottomLeft.getWidth(), 0);
      graphics.drawImage(bottomRight, innerWidth + left + 1 - bottomRight.getWidth(), top + 2 + innerHeight - bottomRight.getWidth(), 0);
      graphics.drawImage(topRight, innerWidth + left + 1 - topRight.getWidth(), top - 1, 0);
   }

   /**
    * Mode 5 is one line taller so its stats fit. While a resize runs, the list is not drawn, and a
    * prompt shows instead if one is open.
    */
   public final void paint(Graphics graphics) {
      if (!this.hidden) {
         int extraHeight = 0;
         if (this.mode == 5) {
            extraHeight += GameCore.lineHeight;
         }

         drawFrame(graphics, this.posX, this.posY, this.width, this.height + extraHeight);
         if (this.settled) {
            this.drawList(graphics);
         } else if (this.textMode && this.pageText != null) {
            this.drawPrompt(graphics);
         }
      }
   }

   public final void show() {
      this.hidden = false;
      this.confirmed = false;
   }

   public final void hide() {
      this.hidden = true;
   }

   /**
    * Opens a prompt: settled becomes false, so paint draws the prompt until a later resize settles
    * the box. Pages fit a text area 20 pixels narrower than the box and two arrow heights shorter.
    * A scrolling prompt is laid out as a single tall page instead.
    */
   public final void openPrompt(int textId, boolean scroll) {
      GameCore.pageIndex = 0;
      this.settled = false;
      this.textMode = true;
      this.pageIndex = 0;
      this.scrolling = scroll;
      this.promptText = GameCore.getText(textId);
      if (!this.scrolling) {
         // layout pass to count the pages
         GameCore.getTextPage(this.width - 20, this.height - (arrowUpImage.getHeight() << 1), 999, this.promptText);
         // The page count comes from the pageIndex that GameCore leaves after that pass.
         this.pageCount = GameCore.pageIndex - 1;
         this.pageText = GameCore.getTextPage(this.width - 20, this.height - (arrowUpImage.getHeight() << 1), this.pageIndex, this.promptText);
      } else {
         this.pageText = GameCore.getTextPage(this.width - 10, this.height * 10, this.pageIndex, this.promptText);
         this.pageCount = 0;
      }

   }

   /**
    * Paged prompts draw the current page with a flashing border and up/down arrows that show only
    * where another page exists. Scrolling prompts draw the text inside a clip window and move it
    * up 2 pixels per paint.
    */
   private void drawPrompt(Graphics graphics) {
      String text = this.pageText;
      if (!this.scrolling) {
         GameCore.drawString(graphics, this.posX + 10, this.posY + arrowUpImage.getHeight(), text);
         if (this.showFrame) {
            if (this.tickCounter % 2 == 0) {
               // Advances the flashing colour every second tick, cycling 0 to 3 and back to 0.
               this.colorIndex = (this.colorIndex + 1) % colorCount;
            }

            graphics.setColor(colorTable[this.colorIndex * 3], colorTable[this.colorIndex * 3 + 1], colorTable[this.colorIndex * 3 + 2]);
            graphics.drawRect(this.posX + 5, this.posY + 5, this.width - 10, this.height - 10);
         }

         if (this.pageIndex < this.pageCount) {
            graphics.drawImage(arrowDownImage, this.posX + this.width / 2 - arrowDownImage.getWidth() / 2, this.posY + this.height - 5 - arrowDownImage.getHeight() / 2 + this.wobbleOffset, 0);
         }

         if (this.pageIndex != 0) {
            graphics.drawImage(arrowUpImage, this.posX + this.width / 2 - arrowDownImage.getWidth() / 2, this.posY + 5 - arrowDownImage.getHeight() / 2 - this.wobbleOffset, 0);
         }
      } else {
         int clipWidth = this.width - 10;
         int clipHeight = this.height - 10 - (arrowUpImage.getHeight() << 1);
         graphics.setClip(this.posX + 5, this.posY + 5 + arrowDownImage.getHeight(), clipWidth, clipHeight);
         // The text starts below the clip window and rises by promptScroll, so it scrolls up into
         // view.
         GameCore.drawString(graphics, this.posX + 5, this.posY + 5 + arrowDownImage.getHeight() + clipHeight - this.promptScroll + arrowDownImage.getHeight() - this.wobbleOffset, text);
         this.promptScroll += 2;
         // Restores the full-screen clip so later drawing is not cut off.
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // promptScroll grows from 0 in steps of 2, so it reaches 570 after 285 paints. The scroll
         // then stops and entity 58 is raised.
         if (this.promptScroll == 570) {
            this.scrolling = false;
            this.promptScroll = 0;
            GameCore.addEntity(58);
         }
      }

   }

   private void drawList(Graphics graphics) {
      if (this.lastIndex < 0) {
         // An empty list draws nothing, except the centred text 645 in mode 2 when showEmpty is
         // set.
         if (this.mode == 2 && this.showEmpty) {
            String emptyText = GameCore.getText(645);
            GameCore.drawString(graphics, this.posX + (this.width - GameCore.measureWidth(emptyText) >> 1), this.posY + 5, emptyText);
         }

         return;
      }

      Image nextArrow;
      Image previousArrow;
      // Mode 1 uses sideways arrow images 47 and 49; other modes use 46 and 48.
      if (this.mode != 1) {
         nextArrow = GameCore.loadImage(46);
         previousArrow = GameCore.loadImage(48);
      } else {
         nextArrow = GameCore.loadImage(47);
         previousArrow = GameCore.loadImage(49);
      }

      boolean showPrevious = false;
      boolean showNext = false;
      int column = 0;
      int row = 0;
      int itemX = this.posX + 4;
      int itemWidth = 10;
      int cursorRectX = 0;
      int cursorRectY = 0;
      int cursorRectWidth = 0;
      int listTop = this.posY;
      // Caption modes draw the wrapped caption at the top, then move the item row to listTop =
      // posY + height + extra - 25, just above the bottom edge.
      if (this.mode == 3 || this.mode == 5) {
         int textX = this.posX + 5;
         listTop += 5;
         this.captionText = GameCore.getTextPage(this.width - 12, this.height, 0, this.captionText);
         GameCore.drawString(graphics, textX, listTop, this.captionText);
         int statsY = listTop + GameCore.scrollLineHeight;
         int extraHeight = 0;
         if (this.mode == 5) {
            extraHeight += GameCore.lineHeight;
         }

         // Two rows of current/maximum pairs, left and right, each with a 40-pixel bar below: stat
         // values 4/6 and 5/7 use bar style 0, and 8/10 and 9/11 use style 1.
         if (this.mode == 5) {
            int rowY = statsY + extraHeight;
            GameCore.drawString(graphics, textX, rowY, "" + GameCore.statValues[4] + "/" + GameCore.statValues[6]);
            String rightText = "" + GameCore.statValues[5] + "/" + GameCore.statValues[7];
            GameCore.drawString(graphics, this.posX + this.width - 5 - GameCore.measureWidth(rightText), rowY, rightText);
            rowY += GameCore.lineHeight;
            GameScreen.drawBar(graphics, this.posX + 5, rowY, 40, 2, GameCore.statValues[4], GameCore.statValues[6], 0);
            GameScreen.drawBar(graphics, this.posX + this.width - 5 - 40, rowY, 40, 2, GameCore.statValues[5], GameCore.statValues[7], 0);
            rowY += 2;
            GameCore.drawString(graphics, textX, rowY, "" + GameCore.statValues[8] + "/" + GameCore.statValues[10]);
            rightText = "" + GameCore.statValues[9] + "/" + GameCore.statValues[11];
            GameCore.drawString(graphics, this.posX + this.width - 5 - GameCore.measureWidth(rightText), rowY, rightText);
            int gaugeY = rowY + (GameCore.lineHeight + 3);
            GameScreen.drawBar(graphics, this.posX + 5, gaugeY - 3, 40, 2, GameCore.statValues[8], GameCore.statValues[10], 1);
            GameScreen.drawBar(graphics, this.posX + this.width - 5 - 40, gaugeY - 3, 40, 2, GameCore.statValues[9], GameCore.statValues[11], 1);
         }

         listTop = this.posY + this.height + extraHeight - 20 - 5;
      }

      // modes 0 and 2 only draw the visible window of items
      boolean paged = this.mode == 2 || this.mode == 0;
      // Window example: height 105, columns 2, scrollPos 40 gives skippedRows 2, firstVisible 4,
      // visibleRows 5 and lastVisible 4 + 10 - 1 = 13, clamped to lastIndex.
      int skippedRows = this.scrollPos / 20;
      this.firstVisible = skippedRows * this.columns;
      int visibleRows = (this.height - 5) / 20;
      this.lastVisible = visibleRows * this.columns;
      this.lastVisible += this.firstVisible - 1;
      this.lastVisible = this.lastVisible > this.lastIndex ? this.lastIndex : this.lastVisible;
      int offset;
      // Other modes draw every item shifted up by scrollPos and hide rows outside the box.
      if (!paged) {
         this.firstVisible = 0;
         this.lastVisible = this.lastIndex;
         offset = this.scrollPos;
      } else {
         // Paged modes place the cursor from the selected item's row and column before the loop.
         // Rows in the loop count from firstVisible, so their offset is 0.
         int selectedColumn = this.selectedIndex % this.columns;
         int selectedRow = this.selectedIndex / this.columns;
         String label = this.labels[this.selectedIndex];
         // Limited items show their remaining count as " x<n>"; a count of -999 hides it.
         if (this.showCounts && this.itemData[this.selectedIndex][4] == 0 && this.itemData[this.selectedIndex][2] != -999) {
            label = new StringBuffer().append(label).append(" x").append(this.itemData[this.selectedIndex][2]).toString();
         }

         itemWidth = GameCore.measureWidth(label);
         if (!this.compact) {
            itemX = this.posX + selectedColumn * (this.width / this.columns) + 4;
         } else {
            itemX = this.posX + (this.width >> 1) - (itemWidth >> 1);
         }

         cursorRectX = itemX;
         cursorRectY = listTop + 5 + 20 * selectedRow - this.scrollPos;
         cursorRectWidth = itemWidth;
         cursorLeft = itemX + (this.width / this.columns - 10 >> 1) - (itemWidth >> 1);
         cursorTop = listTop + 7 + 20 * selectedRow - this.scrollPos;
         cursorLabelWidth = itemWidth;
         offset = 0;
      }

      int index = this.firstVisible;

      while(index <= this.lastVisible) {
         boolean fitsBottom = false;
         boolean fitsTop = false;
         boolean clipped = false;
         int previousWidth = itemWidth;
         String label = this.labels[index];
         if (this.showCounts && this.itemData[index][4] == 0 && this.itemData[index][2] != -999) {
            label = new StringBuffer().append(label).append(" x").append(this.itemData[index][2]).toString();
         }

         if (this.itemFlag == 1) {
            // itemFlag 1 copies the last item's slot 6 to GameCore.currentItemIndex.
            GameCore.currentItemIndex = this.itemData[this.lastIndex][6];
         }

         itemWidth = GameCore.measureWidth(label);
         int previousX = itemX;
         if (!this.compact) {
            itemX = this.posX + column * (this.width / this.columns) + 4;
         } else {
            itemX = this.posX + (this.width >> 1) - (itemWidth >> 1);
         }

         // A column after the first must start more than 4 pixels past the previous label and end
         // 4 pixels inside the box. Otherwise the fallback below applies.
         if (itemX > previousX + previousWidth + 4 && itemX + itemWidth + 4 < this.posX + this.width || column == 0) {
            if (!paged && index == this.selectedIndex) {
               cursorRectX = itemX;
               cursorRectY = listTop + 5 + 20 * row - this.scrollPos;
               cursorRectWidth = itemWidth;
               cursorLeft = itemX + (this.width / this.columns - 10 >> 1) - (itemWidth >> 1);
               cursorTop = listTop + 7 + 20 * row - this.scrollPos;
               cursorLabelWidth = itemWidth;
            }

            // A row shows only if its top lies below listTop + 5 and its 13-pixel text ends inside
            // the box. A row cut off at one edge turns on the arrow for the other direction.
            if (listTop + 5 <= listTop + 5 + 20 * row - offset) {
               fitsTop = true;
            }

            if (listTop + 5 + 20 * row - offset + 13 <= listTop + this.height) {
               fitsBottom = true;
            }

            if (fitsTop && fitsBottom || paged) {
               int textX = itemX;
               if (!this.compact) {
                  textX += (this.width / this.columns - 10 >> 1) - (itemWidth >> 1);
               }

               int icon;
               if ((icon = this.itemData[index][7]) != -1) {
                  graphics.drawImage(GameCore.loadImage(icon), this.posX + 10, listTop + 7 + 20 * row - offset, 0);
               }

               GameCore.drawString(graphics, textX, listTop + 7 + 20 * row - offset, label);
            } else {
               clipped = true;
            }

            // Paged modes show arrows when items lie outside the window.
            if (paged && this.lastVisible < this.lastIndex || clipped && fitsTop) {
               showNext = true;
            }

            if (paged && this.firstVisible > 0 || clipped && fitsBottom) {
               showPrevious = true;
            }

            ++column;
            // Compact lists put one item per row.
            if (column >= this.columns || this.compact) {
               itemX = this.posX + 4;
               column = 0;
               ++row;
            }

            ++index;
         } else {
            // items do not fit side by side: use fewer columns next frame
            this.columns -= 1;
            if (this.columns == 1) {
               this.compact = true;
            }

            // Returning here skips the cursor and arrows for this frame; the next paint lays out
            // again with fewer columns.
            return;
         }
      }

      // Scrolls to follow the cursor: one row at a time, or two rows when it is at least 40 pixels
      // out of view. For example, 45 pixels above gives 45 / 20 = 2, so the step is 40. The cursor
      // box is drawn only once the selection is in view.
      if (cursorRectY < listTop + 5) {
         int overflow = listTop + 5 - cursorRectY;
         int step = 20;
         if (overflow / 20 >= 2) {
            step = 40;
         }

         this.scrollPos -= step;
      } else if (cursorRectY + 20 > listTop + this.height) {
         int overflow = cursorRectY + 20 - (listTop + this.height);
         int step = 20;
         if (overflow / 20 >= 2) {
            step = 40;
         }

         this.scrollPos += step;
      } else {
         int rectWidth;
         if (!this.compact) {
            // The cursor box is a column width minus 10. If the label is wider, the box grows to
            // the label and shifts left by half the extra width to stay centred.
            if ((rectWidth = this.width / this.columns - 10) < cursorRectWidth) {
               cursorRectX -= cursorRectWidth - rectWidth >> 1;
               rectWidth = cursorRectWidth;
            }
         } else {
            // In compact layout the cursor box hugs the label, with 5 pixels of padding on each
            // side.
            rectWidth = cursorRectWidth + 10;
            cursorRectX -= 5;
         }

         if (this.showFrame && this.lastIndex >= 0) {
            if (this.tickCounter % 2 == 0) {
               this.colorIndex = (this.colorIndex + 1) % colorCount;
            }

            graphics.setColor(colorTable[this.colorIndex * 3], colorTable[this.colorIndex * 3 + 1], colorTable[this.colorIndex * 3 + 2]);
            graphics.drawRect(cursorRectX, cursorRectY, rectWidth, GameCore.lineHeight);
         }
      }

      if (showPrevious) {
         // Mode 1 puts the arrows at the left and right middle; other modes put them at the top
         // and bottom right. The wobble moves them along the direction they point.
         if (this.mode != 1) {
            graphics.drawImage(previousArrow, this.posX + this.width - 5 - previousArrow.getWidth(), listTop + 5 + this.wobbleOffset, 0);
         } else {
            graphics.drawImage(previousArrow, this.posX + 5 + this.wobbleOffset, this.posY + (this.height >> 1) - (nextArrow.getHeight() >> 1), 0);
         }
      }

      if (showNext) {
         if (this.mode != 1) {
            graphics.drawImage(nextArrow, this.posX + this.width - 5 - nextArrow.getWidth(), listTop - 5 + this.height - nextArrow.getHeight() - this.wobbleOffset, 0);
         } else {
            graphics.drawImage(nextArrow, this.posX + this.width - 5 - nextArrow.getWidth() + this.wobbleOffset, this.posY + (this.height >> 1) - (nextArrow.getHeight() >> 1), 0);
         }
      }

   }

   /**
    * Mode 2 on its top row does not move: actionCode 2 or 1 picks which GameScreen menu call is
    * made. Mode 1 ignores up. Mode 4 on page 0 raises entity 35 only when actionCode is 0.
    */
   private void scrollUp() {
      if (this.mode == 2) {
         if (this.selectedIndex < this.columns) {
            if (this.actionCode == 2) {
               GameScreen.returnToMainMenu();
            } else if (this.actionCode == 1) {
               GameScreen.backToMainMenu();
            }

            return;
         }
      } else {
         if (this.mode == 1) {
            return;
         }

         if (this.mode == 4 && this.pageIndex == 0) {
            if (this.actionCode == 0) {
               GameCore.addEntity(35);
            }

            return;
         }
      }

      if (this.textMode) {
         if (this.wrapAround) {
            // wrapAround sends page 0 to the last page; otherwise it stays at 0.
            this.pageIndex = this.pageIndex > 0 ? this.pageIndex - 1 : this.pageCount;
         } else {
            this.pageIndex = this.pageIndex > 0 ? this.pageIndex - 1 : 0;
         }

         if (!this.scrolling) {
            this.pageText = GameCore.getTextPage(this.width - 20, this.height - (arrowUpImage.getHeight() << 1), this.pageIndex, this.promptText);
         }
      } else {
         int previous = this.selectedIndex;
         // Moves up a row. With no row above, it steps back one item instead. Example with 3
         // columns: index 1 goes to -2, then to 0. Index 0 goes to -1, then to lastIndex with
         // wrapAround, otherwise it stays at 0.
         this.selectedIndex -= this.columns;
         if (this.selectedIndex < 0) {
            this.selectedIndex = previous;
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = this.wrapAround ? this.lastIndex : 0;
            }
         }
      }

   }

   /**
    * In mode 1, down activates the selected item instead of moving.
    */
   private void scrollDown() {
      if (this.mode == 1) {
         this.activate();
      } else {
         if (this.textMode) {
            if (this.wrapAround) {
               this.pageIndex = this.pageIndex < this.pageCount ? this.pageIndex + 1 : 0;
            } else {
               this.pageIndex = this.pageIndex < this.pageCount ? this.pageIndex + 1 : this.pageIndex;
            }

            if (!this.scrolling) {
               this.pageText = GameCore.getTextPage(this.width - 20, this.height - (arrowUpImage.getHeight() << 1), this.pageIndex, this.promptText);
            }
         } else {
            int previous = this.selectedIndex;
            // Moves down a row. Past the end, it steps forward one item instead, then wraps to 0
            // or clamps. Example with lastIndex 4 and 3 columns: index 3 goes to 6, then to 4.
            // Index 4 goes to 7, then 5, then to 0 or stays at 4.
            this.selectedIndex += this.columns;
            if (this.selectedIndex >= this.lastIndex + 1) {
               this.selectedIndex = previous;
               ++this.selectedIndex;
               if (this.selectedIndex >= this.lastIndex + 1) {
                  this.selectedIndex = this.wrapAround ? 0 : this.lastIndex;
               }
            }

         }
      }
   }

   /**
    * Steps back 1, or 4 with fastStep. Mode 1 wraps to the last item; other modes stop at 0. Text
    * mode ignores it.
    */
   private void movePrevious() {
      if (!this.textMode) {
         this.selectedIndex = this.fastStep ? this.selectedIndex - 4 : this.selectedIndex - 1;
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.mode == 1 ? this.lastIndex : 0;
         }

      }
   }

   /**
    * Steps forward 1, or 4 with fastStep. Mode 1 wraps to 0; other modes stop at the last item.
    */
   private void moveNext() {
      if (!this.textMode) {
         this.selectedIndex = this.fastStep ? this.selectedIndex + 4 : this.selectedIndex + 1;
         if (this.selectedIndex >= this.lastIndex + 1) {
            this.selectedIndex = this.mode == 1 ? 0 : this.lastIndex;
         }

      }
   }

   /**
    * The click plays even when the item cannot be used. An item is used only if it is unlimited or
    * has a count above 0. A limited item with count 1 drops to 0, so the next activation only
    * plays the sound.
    */
   public final void activate() {
      if (this.hasSound) {
         GameCanvas.audio.playClip(2, false);
      }

      if (this.itemData[this.selectedIndex][2] > 0 || this.itemData[this.selectedIndex][4] == 1) {
         // The item's value is published in gameCounters[100] and kept in lastValue for the
         // caller.
         GameCore.gameCounters[100] = this.itemData[this.selectedIndex][3];
         this.lastValue = this.itemData[this.selectedIndex][3];
         if (this.itemData[this.selectedIndex][4] == 0) {
            (this.itemData[this.selectedIndex])[2]--;
         }

         if (this.itemData[this.selectedIndex][1] >= 0) {
            GameCore.addEntity(this.itemData[this.selectedIndex][1]);
         }

         // Set only when an item was actually used; show and reset clear it.
         this.confirmed = true;
      }

   }

   /**
    * Copies the selected label's position from the last drawList into the public cursor fields. It
    * returns stale values if no list has been drawn since the selection changed.
    */
   public static void saveCursor() {
      cursorX = cursorLeft;
      cursorY = cursorTop;
      // cursorLabelWidth holds the selected label's width from the last drawList, so this copies a
      // width.
      cursorWidth = cursorLabelWidth;
   }

   static {
      // colorTable holds 12 numbers, so colorCount is 4.
      colorCount = colorTable.length / 3;
      gradientStart = new int[]{0, 60, 88};
      gradientEnd = new int[]{0, 10, 30};
      arrowDownImage = GameCore.loadImage(46);
      arrowUpImage = GameCore.loadImage(48);
   }
}
