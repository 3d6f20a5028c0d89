import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Selectable list of options or items, also used as a paged or scrolling text box

public final class ListMenu
{
	//Current width and height of the object
	public int width;
	public int height;

	//Position on screen
	public int x;
	public int y;

	/* Class members */

	//Colors cycled through by the highlight box
	public static final int[] highlightColors =
	{
			50, 230, 255,
			30, 210, 255,
			15, 170, 250,
			30, 210, 255
	};

	/**
	 * Colors are RGB triples, so the 12 values give 4 highlight colors.
	 */
	public static final int highlightColorCount = highlightColors.length / 3;

	//First color used when drawing the gradient in the list box
	public static final int[] gradientStartRgb = {0, 60, 88};

	//End color used when drawing the gradient in the list box
	public static final int[] gradientEndRgb = {0, 10, 30};

	/* Graphics */
	public static Image scrollDownIcon = GameDataManager.loadImage (46);
	public static Image scrollUpIcon = GameDataManager.loadImage (48);

	//For the text box widget, holds the text that will be displayed
	public String messageText;
	public String fullText;

	//True if a text message is shown in the box
	public boolean messageOpen;

	//Index of the page being displayed
	public int pageIndex;
	int pageCount;

	//True if it should be scrolled automatically and then disappear
	public boolean scrollMode;
	
	//Offset of screen during scroll mode
	public int scrollOffset;
	
	//If true, pressing up on page 0 scrolls to the last page, and pressing down at the last page scrolls to page 0
	public boolean wrapAround;
	
	//If true, left and right move the selection 4 items at a time
	public boolean fastScroll;

	//Counter used to create a simple bobbing animation effect
	public int bobOffset;
	public int bobStep;

	//Menu style
	public int menuStyle;

	//Action taken when the user presses up at the top of a game menu or text box
	public int actionMode;

	//Holds the title text
	public String titleText;

	//Target width and height and the speed of the size animation
	public int targetWidth;
	public int targetHeight;
	public int widthSpeed;
	public int heightSpeed;

	//Hides and shows the marker on the selected object
	public SelectionMarker anchor;

	//Holds the object data
	//Each index holds properties for the item represented by the label at the same index inside the "itemLabels" array.
	//Format is: [0] = label text id, [1] = object activated when selected, [2] = item count, [3] = value stored on selection, [4] = unlimited uses, [5] = object activated when highlighted, [6] = extra value, [7] = icon image id
	public int[][] itemData;
	public String[] itemLabels;

	//Copies of the selected text position, taken by exportPositions
	public static int exportedTextX;
	public static int exportedTextY;
	public static int exportedTextWidth;

	//Each time the list is drawn, these variables store the location of the selected text inside the list box
	public static int selectedTextX;
	public static int selectedTextY;
	public static int selectedTextWidth;

	//When 1, drawing stores the last item's extra value as the current quest id
	public int mode;

	//Index of item that is currently highlighted by the user
	int selectedIndex;

	//Used for scrolling down the list
	int scrollPixels;

	//Number of columns drawn in the menu
	int columns;

	//Counter updated once per frame to use as a timer
	public int frameCounter;

	//Value of the last selected item
	int lastChosen;

	//Highlight color index
	public int highlightIndex;

	//Index of first and last item drawn in the menu
	public int firstVisibleRow;
	public int lastVisibleRow;

	//If true, items are drawn centered in a single column
	public boolean centered;

	//Last index number in object array
	public int lastIndex;

	//True if an option has been selected by the user
	boolean activated;

	//True if we should show the counter next to items
	boolean showCounts;

	//True if the object is currently hidden. Will not be updated or drawn if true.
	public boolean hidden;

	//True if the highlight box is drawn inside the list menu
	public boolean highlightEnabled;

	//True when no width or height transition animation is taking place
	boolean settled;
	
	//If locked, the player cannot input anything
	boolean locked;

	//If true, pressing the soft key left on this object enacts the "select" object function.
	public static boolean softKeyEnabled = false;
	
	//Only play item selection sounds when this is true
	boolean playSelectSound = true;

	/* Methods */
	public ListMenu (int x, int y, int width, int height, int columns)
	{
		/* Initialize object members */
		this.x = x;
		this.y = y;

		targetWidth = width;
		targetHeight = height;

		this.width = width;
		this.height = height;

		// columns can later shrink in drawItems when items overlap, and update forces it to 1 for
		// centered menus.
		this.columns = columns;

		widthSpeed = 0;
		heightSpeed = 0;

		scrollOffset = 0;

		frameCounter = 0;

		highlightIndex = 0;

		centered = false;
		showCounts = true;
		hidden = false;
		highlightEnabled = true;
		settled = true;
		locked = false;
		scrollMode = false;
		menuStyle = 0;
		actionMode = -1;
		// softKeyEnabled is static, so creating any ListMenu turns soft-key selection off for
		// every instance.
		softKeyEnabled = false;
		wrapAround = false;
		fastScroll = false;

		bobOffset = 0;
		bobStep = 1;

		anchor = null;

		pageIndex = 0;
		messageOpen = false;
		pageCount = 0;
		playSelectSound = true;

		/* Initialize list data */
		reset();
	}

	//Adds an item with the given label text
	public final void addItem (String str, int actionOrSpell, int count, int value, boolean unlimited)
	{
		if (lastIndex < 129) lastIndex++;
		else return;

		// -1 in slot 0 marks a label given as text instead of a text id. Slot 6 is left as it was.
		itemData[lastIndex][0] = -1;
		itemLabels[lastIndex] = GameDataManager.wrapText (400, 400, 0, str);
		itemData[lastIndex][1] = actionOrSpell;
		itemData[lastIndex][2] = count;
		itemData[lastIndex][3] = value;
		itemData[lastIndex][4] = unlimited ? 1 : 0;
		itemData[lastIndex][5] = -1;
		itemData[lastIndex][7] = -1;
	}

	//Adds a new item whose label is loaded from a text id
	public final void addItemById (int nameId, int actionOrSpell, int count, int value, boolean unlimited)
	{
		if (lastIndex < 129) lastIndex++;
		else return;

		itemData[lastIndex][0] = nameId;

		itemData[lastIndex][1] = actionOrSpell;
		itemData[lastIndex][2] = count;
		itemData[lastIndex][3] = value;
		itemData[lastIndex][4] = unlimited ? 1 : 0;
		itemData[lastIndex][5] = -1;
		itemData[lastIndex][7] = -1;

		String name = new String (GameDataManager.loadByteBlob (nameId));
		itemLabels[lastIndex] = GameDataManager.wrapText (400, 400, 0, name);
	}

	//Adds a new item whose label is loaded from a text id, with two extra values
	public final void addItemWithData (int nameId, int actionOrSpell, int count, int value, boolean unlimited, int highlightObject, int extraValue)
	{
		addItemById(nameId, actionOrSpell, count, value, unlimited);
		itemData[lastIndex][5] = highlightObject;
		// Runs after addItemById has set slot 5 to -1, so the description object given here wins.
		itemData[lastIndex][6] = extraValue;
	}

	//Sets the icon that will be drawn for this item
	public final void setItemIcon (int imageId)
	{
		// Applies to the most recently added item.
		itemData[lastIndex][7] = imageId;
	}

	//Removes an item
	public final void removeItem (int index)
	{
		//Fix view if we're removing the last item when we're currently scrolled to the bottom of the list
		if (lastVisibleRow == lastIndex && firstVisibleRow != 0)
			scrollPixels -= 20;

		//Move items after the item being removed back one to keep it contiguous
		int i;

		for (i = index; i < lastIndex; i++)
		{
			itemData[i] = itemData[i + 1];
			itemLabels[i] = itemLabels[i + 1];
		}

		//Clear the last item
		itemData[i] = new int[8];
		itemLabels[i] = null;

		lastIndex--;

		//Update selected index if we were at the end
		if (selectedIndex > lastIndex) selectedIndex--;
	}

	//Clears the array
	public final void reset()
	{
		//Hold up to 130 entries
		itemData = new int[130][8];
		itemLabels = new String[130];

		//Clear all object indices
		for (int i = 0; i < 130; i++)
		{
			itemData[i][1] = -1;
		}

		//Default mode
		mode = 0;

		lastIndex = -1;
		activated = false;

		scrollPixels = 0;
		selectedIndex = 0;
	}

	//Increments the count of the item at the currently selected index
	public final void incrementSelectedCount()
	{
		itemData[selectedIndex][2]++;
	}

	//Updates animation and input, called once per frame
	public final void update()
	{
		//Increases frame counter by one every frame
		frameCounter++;

		//Updates the bob offset every frame
		if (frameCounter % 1 == 0)
		{
			bobOffset += bobStep;

			if (bobOffset >= 1 || bobOffset <= -1)
				bobStep = -bobStep;
		}

		//Process selection menu control update
		int origIndex = selectedIndex;

		//Update width

		width = width + widthSpeed;
		
		if (widthSpeed > 0)
		{
			if (width > targetWidth)
			{
				widthSpeed = 0;
				width = targetWidth;
				settled = true;
				if (anchor != null)
				{
					anchor.active = false;
					anchor = null;
				}
			}
		} else if (widthSpeed < 0)
		{
			if (width < targetWidth)
			{
				widthSpeed = 0;
				width = targetWidth;
				settled = true;
				if (anchor != null)
				{
					anchor.active = false;
					anchor = null;
				}
			}
		}
	
		//Update height
		
		height = height + heightSpeed;
		
		if (heightSpeed > 0)
		{
			if (height > targetHeight)
			{
				heightSpeed = 0;
				height = targetHeight;
				settled = true;
				if (anchor != null)
				{
					anchor.active = false;
					anchor = null;
				}
			}
		} else if (heightSpeed < 0)
		{
			if (height < targetHeight)
			{
				heightSpeed = 0;
				height = targetHeight;
				settled = true;
				if (anchor != null)
				{
					anchor.active = false;
					anchor = null;
				}
			}
		}

		//Can't be updated if it was just hidden
		if (hidden)
			return;

		//Centered menus use a single column
		if (centered)
			columns = 1;

		// Each mask pairs a digit with a direction: 0x201 is 2 or UP, 0x8002 is 8 or DOWN, 0x804
		// is 4 or LEFT, and 0x2008 is 6 or RIGHT. A locked or auto-scrolling box takes no input.
		if ((lastIndex >= 0 || messageOpen) && !locked && !scrollMode)
		{
			//Up and down move by a row or a page
			if (GameCanvas.isJustPressed(0x201) != 0)
				moveSelectionUp();

			if (GameCanvas.isJustPressed(0x8002) != 0)
				moveSelectionDown();

			//Left and right move the selection by one item
			if (GameCanvas.isJustPressed(0x804) != 0)
				stepBack();

			if (GameCanvas.isJustPressed(0x2008) != 0)
				stepForward();

			//If the fire button was pressed, then execute the event action
			if (selectedIndex >= 0 && (GameCanvas.isJustPressed(0x10) != 0 || GameCanvas.isJustPressed(0x20000) != 0 && ListMenu.softKeyEnabled))
				select();
		}

		/* Process item description */
		if (origIndex != selectedIndex && itemData [selectedIndex][5] != -1)
		{
			//The highlighted item changed, activate its description object
			GameDataManager.allocObjectSlot (itemData [selectedIndex][5]);
		}

	}

	//Sets the target width and animation speed of the object
	public final void setTarget (int targetWidth, int targetHeight, int speed)
	{
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;

		//Set up animation
		if (this.targetWidth < 0)
			this.targetWidth = width;
		else if (this.targetWidth > this.width) widthSpeed = speed;
		else if (this.targetWidth < this.width) widthSpeed = -speed;

		if (this.targetHeight < 0)
			this.targetHeight = height;
		if (this.targetHeight > this.height) heightSpeed = speed;
		else if (this.targetHeight < this.height) heightSpeed = -speed;

		//Wait for animation to finish to unhide object
		if (widthSpeed != 0 || heightSpeed != 0) settled = false;
	}

	//Anchors a selection marker to this object; it is released when the size animation ends
	public final void attachAnchor (SelectionMarker m)
	{
		// The marker stays active until update finishes a size animation, which clears active and
		// drops the reference.
		anchor = m;
		anchor.active = true;
	}

	//Returns true if the object is currently expanding or contracting (the animation is playing)
	public final boolean isAnimating()
	{
		if (heightSpeed != 0 || widthSpeed != 0) return true;
		return false;
	}

	public static void drawBox (Graphics g, int x, int y, int width, int height)
	{
		//Corner images
		Image imgTopLeft;
		Image imgTopRight;
		Image imgBottomLeft;
		Image imgBottomRight;

		//Shrink the box by one pixel on each side
		x++;
		width -= 2;

		y++;
		height -= 2;

		//Fill the background (always dark blue)
		GameDataManager.fillGradientBand (g, x, y, x + width, y, height, 0, gradientStartRgb[0], gradientStartRgb[1], gradientStartRgb[2], gradientEndRgb[0], gradientEndRgb[1], gradientEndRgb[2], 255, 255, 255, 8, true);
		
		//Draw the box outline
		g.setColor (0, 0, 0);
		g.drawRect (x + 1, y + 1, width - 2, height - 2);

		g.setColor (70, 164, 187);
		g.drawRect (x, y, width, height);

		g.setColor (73, 205, 241);
		g.drawRect (x - 1, y - 1, width + 2, height + 2);

		//Get the corner graphics
		imgTopLeft = GameDataManager.loadImage (41);
		imgTopRight = GameDataManager.loadImage (43);
		imgBottomLeft = GameDataManager.loadImage (44);
		imgBottomRight = GameDataManager.loadImage (45);

		//Top-left
		g.drawImage (imgTopLeft, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);

		//Bottom-left
		g.drawImage (imgBottomLeft, x - 1, y + 1 + height + 1 - imgBottomLeft.getWidth(), Graphics.TOP | Graphics.LEFT);

		//Bottom-right
		g.drawImage (imgBottomRight, width + x + 1 - imgBottomRight.getWidth(), y + 1 + height + 1 - imgBottomRight.getWidth(), Graphics.TOP | Graphics.LEFT);

		//Top-right
		g.drawImage (imgTopRight, width + x + 1 - imgTopRight.getWidth(), y - 1, Graphics.TOP | Graphics.LEFT);
	}

	//Renders the selection list to the screen
	public final void draw (Graphics g)
	{

		//If it's hidden, don't draw
		if (hidden)
			return;

		//Draw the box
		drawBox (g, x, y, width, height);

		//Items are drawn once the size animation is done, otherwise the message page
		if (settled)
			drawItems (g);
		else if (messageOpen && messageText != null) drawMessage (g);
	}

	//Show the currently hidden object (causes it to resume updating)
	public final void show()
	{
		hidden = false;

		// Clearing activated lets a new selection be detected after showing again.
		activated = false;
	}

	//Hide the currently showing object
	public final void hide()
	{
		hidden = true;
	}

	//Opens a message in the box
	public final void showMessage (int textId, boolean allowScroll)
	{
		//Reset text page pointer
		GameDataManager.textPageIndex = 0;

		//Parse first line of text
		settled = false;
		messageOpen = true;
		pageIndex = 0;
		scrollMode = allowScroll;

		//Store string
		fullText = new String (GameDataManager.loadByteBlob (textId));

		//Scrolling text isn't split into pages
		if (!scrollMode)
		{
			//To get the page count, we pass it once to get the total # of pages
			GameDataManager.wrapText (width - 20, height - scrollUpIcon.getHeight()*2, 999, fullText);

			pageCount = GameDataManager.textPageIndex - 1;

			//Get first page
			messageText = GameDataManager.wrapText (width - 20, height - scrollUpIcon.getHeight()*2, pageIndex, fullText);
			return;
		}

		//Get the scrolling text
		messageText = GameDataManager.wrapText (width - 10, height * 10, pageIndex, fullText);

		//All text is scrolled in one block
		pageCount = 0;
	}

	//Draws the open message, either as a page with arrows or as scrolling text
	private void drawMessage (Graphics g)
	{
		String str = messageText;
		
		if (scrollMode == false)
		{
			//Draw window message
			GameDataManager.drawText (
									  g,
									  x + 10,
									  y + scrollUpIcon.getHeight(),
									  str
									  );

			//Draw highlight area

			if (highlightEnabled)
			{
				/* Animate the color index */
				if (frameCounter % 2 == 0)
					highlightIndex = (highlightIndex + 1) % highlightColorCount;

				g.setColor (highlightColors[highlightIndex * 3 + 0], highlightColors[highlightIndex * 3 + 1], highlightColors[highlightIndex * 3 + 2]);

				g.drawRect (x + 5, y + 5, width - 10, height - 10);
			}

			//Render down arrow
			if (pageIndex < pageCount)
			{
				g.drawImage (
						   scrollDownIcon,
						   x + width / 2 - scrollDownIcon.getWidth() / 2,
						   y + height - 5 - scrollDownIcon.getHeight() / 2 + bobOffset, Graphics.TOP | Graphics.LEFT
						   );
			}

			//Render up arrow
			if (pageIndex != 0)
			{
				g.drawImage (
						   scrollUpIcon,
						   x + width / 2 - scrollDownIcon.getWidth() / 2,
						   y + 5 - scrollDownIcon.getHeight() /2 - bobOffset, Graphics.TOP | Graphics.LEFT
						   );
			}
		} else
		{
			// The visible strip lies between the two arrow areas: the height minus 10 pixels of
			// margin and two icon heights.
			int heightPart = height - 10 - scrollUpIcon.getHeight()*2;
			
			//Otherwise, draw scrolled text

			//Set up clipping
			g.setClip (
					   x + 5,
					   y + 5 + scrollDownIcon.getHeight(),
					   width - 10,
					   heightPart
					  );

			//Draw window message
			GameDataManager.drawText (
									  g,
									  x + 5,
									  y + 5 + scrollDownIcon.getHeight() + heightPart - scrollOffset + scrollDownIcon.getHeight() - bobOffset,
									  str
									  );

			//Scroll by 2 pixels every frame
			scrollOffset += 2;

			//Restore clipping
			g.setClip (0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

			//End the box after scrolling 430 pixels
			if (scrollOffset == 430)
			{
				//End the box
				scrollMode = false;
				scrollOffset = 0;

				GameDataManager.allocObjectSlot (57);
			}
		}

	}

	//Draws the list items, the optional title and stats, the highlight box and the scroll arrows.
	//Also scrolls the list so the selected item stays in view.
	private void drawItems (Graphics g)
	{
		//Nothing to draw without items
		if (lastIndex < 0)
			return;

		//Define graphics up and down arrows
		Image imgDown;
		Image imgUp;

		if (menuStyle != 1)
		{
			//Regular styles use the up and down arrows
			imgDown = GameDataManager.loadImage (46);
			imgUp = GameDataManager.loadImage (48);
		} else
		{
			//Side scroll style uses the left and right arrows
			imgDown = GameDataManager.loadImage (47);
			imgUp = GameDataManager.loadImage (49);
		}

		//Whether to draw each arrow
		boolean drawUpArrow = false;
		boolean drawDownArrow = false;

		//Column and row of the item being drawn
		int column = 0;
		int row = 0;

		//X position of the item being drawn
		int nextX = x + 4;

		//Placeholder for text width
		int textWidth = 10;

		//Dimensions (in pixels) of the highlighted area of text
		int highlightX = 0;
		int highlightY = 0;
		int highlightWidth = 0;

		//Top of the item list
		int listY = y;

		//Optionally draw window title
		if (menuStyle == 3 || menuStyle == 5)
		{
			int titleX = x + 5;
			listY += 5;

			//Wrap and draw title text
			titleText = GameDataManager.wrapText (width - 12, height, 0, titleText);

			GameDataManager.drawText (
										g,
										titleX,
										listY,
										titleText
										);

			int statsY = listY + GameDataManager.textLineHeight;

			//Draw stats and their bars
			if (menuStyle == 5)
			{
				GameDataManager.drawText (
											g,
											titleX,
											statsY,
											GameDataManager.heroStats [4] + "/" + GameDataManager.heroStats [6]
											);

				String str = GameDataManager.heroStats [5] + "/" + GameDataManager.heroStats [7];

				GameDataManager.drawText (
											g,
											x + width - 5 - GameDataManager.measureText (str),
											statsY,
											str
											);

				int barY = statsY + (GameDataManager.fontLineHeight - 3);

				GameScreen.drawStatBar (g, x + 5, barY, 40, 2, GameDataManager.heroStats [4], GameDataManager.heroStats [6], 0);
				GameScreen.drawStatBar (g, x + width - 5 - 40, barY, 40, 2, GameDataManager.heroStats [5], GameDataManager.heroStats [7], 0);

				barY += 2;

				GameDataManager.drawText (
											g,
											titleX,
											barY,
											GameDataManager.heroStats [8] + "/" + GameDataManager.heroStats [10]
											);

				str = GameDataManager.heroStats [9] + "/" + GameDataManager.heroStats [11];

				GameDataManager.drawText (
											g,
											x + width - 5 - GameDataManager.measureText (str),
											barY,
											str
											);

				int lowerBarY = barY + GameDataManager.fontLineHeight;

				GameScreen.drawStatBar (g, x + 5, lowerBarY - 3, 40, 2, GameDataManager.heroStats [8], GameDataManager.heroStats [10], 1);
				GameScreen.drawStatBar (g, x + width - 5 - 40, lowerBarY - 3, 40, 2, GameDataManager.heroStats [9], GameDataManager.heroStats [11], 1);
			}

			//The item row is placed at the bottom of the box
			listY = y + height - 20 - 5;
		}

		//Default and game menus draw only the rows in view; other styles draw all items and skip the ones outside the box
		boolean windowed = menuStyle == 2 || menuStyle == 0;

		//Find the first and last visible item from the scroll position
		int scrollRows = scrollPixels / 20;

		// Divisions round up, so a partly filled group of columns still counts as a whole row.
		firstVisibleRow = scrollRows / columns + (scrollRows % columns > 0 ? 1 : 0);

		int maxRowsOnscreen = (height - 5) / 20;

		lastVisibleRow = maxRowsOnscreen / columns + (maxRowsOnscreen % columns > 0 ? 1 : 0);
		lastVisibleRow += firstVisibleRow - 1;

		lastVisibleRow = lastVisibleRow > lastIndex ? lastIndex : lastVisibleRow;

		//Vertical scroll offset applied to the drawn items
		int drawOffset;

		if (!windowed)
		{
			// Other styles loop over every item shifted by scrollPixels and decide per row whether
			// it is inside the box.
			firstVisibleRow = 0;
			lastVisibleRow = lastIndex;
			drawOffset = scrollPixels;
		} else
		{
			//Selected item column and row
			int selectedColumn = selectedIndex % columns;
			// Windowed menus place the highlight straight from the selected index. drawOffset
			// stays 0 because the loop already starts at the first visible row.
			int selectedRow = selectedIndex / columns;

			//Get selected item text
			String selText = itemLabels[selectedIndex];

			//Optionally append counter
			if (showCounts && itemData[selectedIndex][4] == 0)
				selText = selText + " X" + itemData[selectedIndex][2];

			textWidth = GameDataManager.measureText (selText);

			if (!centered)
				nextX = x + selectedColumn * (width / columns) + 4;
			else
				nextX = x + (width >> 1) - (textWidth >> 1);

			highlightX = nextX;
			highlightY = listY + 5 + 20 * selectedRow - scrollPixels;
			highlightWidth = textWidth;

			// Subtraction binds tighter than the shift, so this centers the text in its column
			// minus 10 pixels. Width 120, 2 columns and text 30 give 10 pixels in.
			selectedTextX = nextX + (width / columns - 10 >> 1) - (textWidth >> 1);
			selectedTextY = listY + 7 + 20 * selectedRow - scrollPixels;
			selectedTextWidth = textWidth;

			drawOffset = 0;
		}

		//Display loop
		for (int i = firstVisibleRow; i <= lastVisibleRow; i++)
		{
			boolean aboveBottom = false;
			boolean belowTop = false;
			boolean skipped = false;

			//Position and width of the previous item
			int lastTextWidth = textWidth;

			String text = itemLabels[i];

			if (showCounts && 
				itemData[i][4] == 0)
				text = text + " X" + itemData[i][2];

			if (mode == 1)
			{
				GameDataManager.currentQuestId = itemData[lastIndex][6];
			}
			
			//Get the text width
			textWidth = GameDataManager.measureText (text);

			int lastX = nextX;

			if (!centered)
				nextX = x + column * (width / columns) + 4;
			else
				nextX = x + (width >> 1) - (textWidth >> 1);

			//If the item overlaps the previous one or leaves the box, drop a column and stop drawing this frame
			if (!(nextX > lastX + lastTextWidth + 4 && nextX + textWidth + 4 < x + width || column == 0))
			{
				columns--;

				//If there's only one column left, set the centered flag
				if (columns == 1) centered = true;

				return;
			}

			//Set selected text draw coordinates
			if (!windowed && i == selectedIndex)
			{
				highlightX = nextX;
				highlightY = listY + 5 + 20 * row - scrollPixels;
				highlightWidth = textWidth;

				selectedTextX = nextX + (width / columns - 10 >> 1) - (textWidth >> 1);
				selectedTextY = listY + 7 + 20 * row - scrollPixels;
				selectedTextWidth = textWidth;
			}

			//Check whether the row fits inside the box
			if (listY + 5 <= listY + 5 + 20 * row - drawOffset)
				belowTop = true;

			if (listY + 5 + 20 * row - drawOffset + 13 <= listY + height)
				aboveBottom = true;

			if (belowTop && aboveBottom || windowed)
			{
				//Items are centered inside their column unless the whole list is centered
				int textX = nextX;

				if (!centered)
					textX += (width / columns - 10 >> 1) - (textWidth >> 1);
				
				//Draw an item icon
				int imageId;

				if ((imageId = itemData[i][7]) != -1)
				{
					g.drawImage (
								 GameDataManager.loadImage (imageId),
								 x + 10,
								 listY + 7 + 20 * row - drawOffset,
								 Graphics.TOP | Graphics.LEFT
								);
				}
				
				//Draw item text
				GameDataManager.drawText (
										  g,
										  textX,
										  listY + 7 + 20 * row - drawOffset,
										  text
										  );
			} else skipped = true;

			// A skipped row that is still below the top lies past the bottom, so it asks for the
			// down arrow. The up arrow works the same way.
			if (windowed && lastVisibleRow < lastIndex || skipped && belowTop)
				drawDownArrow = true;

			if (windowed && firstVisibleRow > 0 || skipped && aboveBottom)
				drawUpArrow = true;

			//Move to the next column, or the next row
			column++;

			// Centered menus put one item per row.
			if (column >= columns || centered)
			{
				nextX = x + 4;
				column = 0;
				row++;
			}
		}

		//Scroll the list so the highlighted item stays in view, otherwise draw the highlight box
		if (highlightY < listY + 5)
		{
			int distance = listY + 5 - highlightY;
			int step = 20;

			if (distance / 20 >= 2)
				step = 40;

			scrollPixels -= step;
		} else if (highlightY + 20 > listY + height)
		{
			int distance = highlightY + 20 - (listY + height);
			int step = 20;

			if (distance / 20 >= 2)
				step = 40;

			scrollPixels += step;
		} else
		{
			int boxWidth;

			if (!centered)
			{
				// The box is at least the column width minus 10. Wider text grows it and shifts it
				// left by half the excess, so text 70 against 50 moves it 10 pixels.
				if ((boxWidth = width / columns - 10) < highlightWidth)
				{
					highlightX -= highlightWidth - boxWidth >> 1;
					boxWidth = highlightWidth;
				}
			} else
			{
				// Centered items get 5 pixels of padding on each side.
				boxWidth = highlightWidth + 10;
				highlightX -= 5;
			}

			if (highlightEnabled && lastIndex >= 0)
			{
				/* Animate the color index */
				if (frameCounter % 2 == 0)
					highlightIndex = (highlightIndex + 1) % highlightColorCount;

				g.setColor (highlightColors[highlightIndex * 3 + 0], highlightColors[highlightIndex * 3 + 1], highlightColors[highlightIndex * 3 + 2]);

				g.drawRect (highlightX, highlightY, boxWidth, GameDataManager.fontLineHeight);
			}
		}

		//Draw the scroll arrows
		if (drawUpArrow)
		{
			if (menuStyle != 1)
				g.drawImage (imgUp, x + width - 5 - imgUp.getWidth(), listY + 5 + bobOffset, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage (imgUp, x + 5 + bobOffset, y + (height >> 1) - (imgDown.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}

		if (drawDownArrow)
		{
			if (menuStyle != 1)
				g.drawImage (imgDown, x + width - 5 - imgDown.getWidth(), listY - 5 + height - imgDown.getHeight() - bobOffset, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage (imgDown, x + width - 5 - imgDown.getWidth() + bobOffset, y + (height >> 1) - (imgDown.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	//Moves the menu cursor up a row, or a text box up a page
	private void moveSelectionUp() {
		//The first row of a game menu triggers the menu's action instead
		if (menuStyle == 2) {
			// In style 2, up from the first row never moves the cursor. It runs the action chosen
			// by actionMode, and other values do nothing.
			if (selectedIndex < columns)
			{
				if (actionMode == 2)
					GameScreen.goBackToMap();
				else if (actionMode == 1)
					GameScreen.returnToTown();
				return;
			}
		} else if (menuStyle == 1)
			return;
		else if (menuStyle == 4 &&
				 pageIndex == 0)
		{
			//Up on the first page of a text box
			if (actionMode == 0)
				GameScreen.runMenuEvent();

			return;
		}
		
		// Page 0 wraps to the last page only with wrapAround; otherwise it stays on page 0.
		if (messageOpen) {
			//Move up a page in the textbox
			if (wrapAround)
				pageIndex = pageIndex > 0 ? pageIndex - 1 : pageCount;
			else pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;

			//Update the page text buffer
			if (!scrollMode)
				messageText = GameDataManager.wrapText (width - 20, height - scrollUpIcon.getHeight()*2, pageIndex, fullText);

			return;
		}

		int tempIndex = selectedIndex;

		selectedIndex -= columns;

		// If a row up would pass 0, the cursor steps back one item instead: 3 columns and index 1
		// give -2, then 0.
		if (selectedIndex < 0) {
			selectedIndex = tempIndex;
			selectedIndex--;
			
			//Go to the last item only in wrap around mode
			if (selectedIndex < 0) selectedIndex = wrapAround ? lastIndex : 0;
		}
	}

	//Moves the menu cursor down a row, or a text box down a page
	private void moveSelectionDown() {
		//Side scroll menus select on down
		if (menuStyle == 1) {
			select ();
			return;
		}
		
		if (messageOpen) {
			//Move down a page in the textbox
			if (wrapAround)
				pageIndex = pageIndex < pageCount ? pageIndex + 1 : 0;
			else pageIndex = pageIndex < pageCount ? pageIndex + 1 : pageIndex;

			//Update the page text buffer
			if (!scrollMode)
				messageText = GameDataManager.wrapText (width - 20, height - scrollUpIcon.getHeight()*2, pageIndex, fullText);

			return;
		}

		int tempIndex = selectedIndex;
		
		selectedIndex += columns;
		
		// If a row down passes the end, the cursor steps one item instead: lastIndex 4, 3 columns
		// and index 3 give 6, then 4.
		if (selectedIndex >= lastIndex + 1) {
			selectedIndex = tempIndex;
			selectedIndex++;
			
			if (selectedIndex >= lastIndex + 1) {
				selectedIndex = wrapAround ? 0 : lastIndex;
			}
		}
	}

	//Moves the selection back when the LEFT key is pressed
	private void stepBack()
	{
		//No use in a text box
		if (messageOpen)
		{
			return;
		}

		//Move back one slot, or four in fast scroll mode
		selectedIndex = fastScroll ? selectedIndex - 4 : selectedIndex - 1;

		//Side scroll menus wrap to the last item
		if (selectedIndex < 0) {
			selectedIndex = (menuStyle == 1) ? lastIndex : 0;
		}
	}

	//Moves the selection forward when the RIGHT key is pressed
	private void stepForward()
	{
		//No use in a text box
		if (messageOpen)
			return;

		//Move forward one slot, or four in fast scroll mode
		selectedIndex = fastScroll ? selectedIndex + 4 : selectedIndex + 1;

		//Side scroll menus wrap to the first item
		if (selectedIndex >= lastIndex + 1) {
			// The same clamp applies at the end: style 1 wraps to 0, and other styles stay on the
			// last item.
			selectedIndex = (menuStyle == 1) ? 0 : lastIndex;
		}
	}

	//Activates the item currently selected by the user. Adds the item's object id to the object
	//queue so it can be executed later.
	public final void select() {
		//Play the selection sound
		if (playSelectSound)
			GameCanvas2.soundPlayer.playOnce (2);

		//Only allow selectable choice if the item has at least 1 qty
		if (itemData [selectedIndex][2] > 0 ||
			itemData [selectedIndex][4] == 1)
		{
			//Store the item value in event counter 100
			GameDataManager.eventCounters [100] = itemData[selectedIndex][3];

			lastChosen = itemData[selectedIndex][3];

			//Subtract from items count if this type is limited use
			if (itemData[selectedIndex][4] == 0) itemData[selectedIndex][2]--;

			//Activate the item's object if it has one
			if (itemData [selectedIndex][1] >= 0)
				GameDataManager.allocObjectSlot (itemData[selectedIndex][1]);

			activated = true;
		}
	}

	//Copies the selected text location to the exported position variables
	public static void exportPositions()
	{
		// The selected position is static and overwritten by every drawn list, so this copies
		// whichever list drew last.
		ListMenu.exportedTextX = ListMenu.selectedTextX;
		ListMenu.exportedTextY = ListMenu.selectedTextY;
		ListMenu.exportedTextWidth = ListMenu.selectedTextWidth;
	}
}
