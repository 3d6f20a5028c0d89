/*
 * Runs a tile-map exploration mode on a 128-by-128 byte grid held in shared static fields.
 * loadTriggers reads every entry of data group 6, stamps the rooms of the chosen level into
 * tileMap and adds doorway tiles. loadLevel reads the same entry layout to set room size, exits,
 * the zone value, the player's pixel position and the tile set; loadSprites then loads the player,
 * monster and tile images. updateWorld runs once per tick for movement, collisions, zone
 * encounters, object contacts, monster spawning and monster chases. drawHud paints the background,
 * calls drawMap and draws the four status bars, and drawLoadingScreen draws progress while loading
 * runs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
	public static int gameState;
	/**
	 * Index 4+i+j holds a current value and index 6+i+j its maximum, for i in 0..1 and j in {0,4};
	 * drawHud and the regeneration step in updateWorld read these four pairs.
	 */
	public static int[] statValues = new int[38];
	public static int[] valueTable = new int[256];
	public static int gridWidth;
	public static int colCount;
	public static int frameCount;
	public static int selection;
	public static int scrollOffset;
	public static int delay;
	public static int[] entrySizes = new int[14];
	public static byte[][] entryData = new byte[14][];
	public static int pendingCount;
	/**
	 * Filled by loadTrait: [2] maximum group size, [3]..[4] level range, [6] count of enemy (id,
	 * threshold) pairs from [7], [17] count of zone pairs from [18].
	 */
	public static int[] statusFlags;
	/**
	 * Enemy ids of the battle being set up, parallel to queuedLevels; chests queue one id with
	 * level -1.
	 */
	public static int[] queuedEnemies;
	public static int[] queuedLevels;
	public static int cursorX;
	public static int cursorY;
	public static Image[] images;
	public static boolean running;
	public static String statusText;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int animPhase;
	public static Random random;
	/**
	 * Indexes 0..4 mark opened chests; 7 and 8 latch the one-time checks at the end of
	 * updateWorld.
	 */
	public static byte[] flagBits;
	public static int lastEventId;
	public static int[] levelTiles;
	public static int levelIndex;
	public static final byte[] keyTable;
	public static int currentLevel;
	public static int itemCount2;
	/**
	 * Zone value read at offset 10 of the loaded entry, returned by findZoneValue when no room
	 * matches.
	 */
	public static int defaultZoneValue;
	public static int roomWidth;
	public static int roomHeight;
	public static int ambientTick;
	/**
	 * Flat (x, y) pixel pairs, one per monster slot; x of -1 marks a free slot.
	 */
	public static int[] equipIds;
	/**
	 * Target pair for each slot in equipIds, rewritten every 16 ticks; -1 means the monster stays
	 * put.
	 */
	public static int[] monsterTargets;
	/**
	 * Packed by addObject: x pixels in the upper 16 bits, y pixels in the lower 16.
	 */
	public static int[] objectPositions;
	public static int[] objectSprites;
	public static int[] objectActions;
	public static int objectCount;
	/**
	 * Stays true while the player overlaps any object, so an object's action fires once per
	 * contact.
	 */
	public static boolean eventPending;
	public static boolean battleActive2;
	/**
	 * Monster slot that started the current battle, or -1; updateWorld clears that slot on the
	 * next tick.
	 */
	public static int activeMonster;
	public static int lightLevel;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int mapOffX;
	public static int mapOffY;
	public static int anchorSelect;
	/**
	 * Walk frame, 0 or 1, added to the player sprite id.
	 */
	public static int burnTimer;
	public static int critBonus;
	/**
	 * While positive it counts down once per tick; the player blinks on odd values, and monsters
	 * cannot start a battle.
	 */
	public static int dodgeBonus;
	public static boolean[] exitEnabled;
	public static int[] exitTargets;
	public static int[] exitX;
	public static int[] exitY;
	public static int currentEncounter;
	public static boolean loadingDone;
	public static int loadProgress;
	public static int loadSteps;
	public static boolean loadingRepaint;
	public static String loadingCaption;
	/**
	 * Cell (x, y) sits at (y << 7) + x; -1 is empty, 0..7 block movement, 8..10 allow spawns, 11
	 * fires a zone encounter, 13 is a doorway.
	 */
	public static byte[] tileMap;
	public static int walkSpeed;
	public static int aiTick;
	public static int hpRegenTick;
	/**
	 * Number of entries in group 6, the length of the five room arrays built by loadTriggers.
	 */
	public static int lastBgm;
	public static int[] triggerX;
	public static int[] armorIds;
	public static int[] accessoryIds;
	public static int[] potionCounts;
	public static int[] spellIds;
	/**
	 * These four collect min x, min y, max x+w and max y+h of the rooms stamped for the loaded
	 * level.
	 */
	public static int battleSpeed;
	public static int encounterRate;
	public static int fleeChance;
	public static int itemDropCount;
	public static int musicCue;

	private static void drawLoadingScreen(Graphics g)
	{
		int len;

		// Nothing is drawn until a repaint is asked or loading ends. The flag is cleared so a request
		// redraws only once.
		if (!BattleScreen.loadingRepaint && !loadingDone)
		{ 
			return;
		}

		BattleScreen.loadingRepaint = false;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Once loading is done the screen stays black, with no caption or bar.
		if (!loadingDone)
		{
			len = 50;
			int startx = centerX - (len / 2);
			// The caption sits 30 px above a 50 by 5 bar, the bar's top about a quarter of the
			// height above the bottom edge.
			int starty = screenHeight - (centerY >> 1) - 5 - 25;
			drawText(g, BattleScreen.loadingCaption, centerX - (measureText(BattleScreen.loadingCaption) >> 1), starty);
			starty += 30;
			g.setColor(255, 255, 255);
			g.drawRect(startx - 1, starty - 1, len + 1, 5 + 1);
			g.setColor(0, 0, 0xFF);
			// The fill width is loadProgress*50/loadSteps, and loadSteps must be nonzero. For
			// example, 3 of 10 gives 15 px.
			g.fillRect(startx, starty, loadProgress * len / BattleScreen.loadSteps, 5);
		}
	}

	private static boolean loadLevel(int level)
	{
		DataInputStream dis;

		unloadImages();

		eventPending = true;

		try
		{
			// Entry layout, as read here: byte 2 width, byte 3 height, byte 4 level number (the
			// value loadTriggers matches), 4 skipped bytes, a short at offset 10, then four 5-byte
			// exit records.
			dis = openEntry(level, 6);

			BattleScreen.currentLevel = level;

			dis.readUnsignedByte(); // unk
			dis.readUnsignedByte(); // unk
			roomWidth = dis.readUnsignedByte();
			roomHeight = dis.readUnsignedByte();
			itemCount2 = dis.readUnsignedByte();
			dis.readUnsignedByte(); // unk

			mapPixelWidth = roomWidth * 6;
			mapPixelHeight = roomHeight * 6;

			dis.skip(4);
			
			defaultZoneValue = dis.readUnsignedShort();
			
			for (int i = 0; i < 4; ++i)
			{
				int mapId = dis.readUnsignedShort();
				dis.readUnsignedByte();
				exitX[i] = dis.readUnsignedByte();
				exitY[i] = dis.readUnsignedByte();
				// An exit whose map id is 0xFFFF is disabled and keeps its old target.
				exitEnabled[i] = mapId != 0xFFFF;
				if (exitEnabled[i])
				{
					exitTargets[i] = mapId;
				}
			}

			// On an IOException the fields read so far keep their new values and the rest keep old
			// ones; the steps below still run.
			dis.close();
		} catch (IOException e)
		{
		}

		// The player's start tile (gridWidth, colCount) becomes pixels at 16 per tile.
		mapOffX = gridWidth;
		mapOffY = colCount;
		mapOffX *= 16;
		mapOffY *= 16;

		// Level numbers map to a tile set: 6 to 2, 7 to 3, any other n to n-1, and a negative
		// result to 1, so level 0 uses set 1.
		if (itemCount2 == 6)
		{
			levelIndex = 2;
		}
		else
		{
			if (itemCount2 == 7)
			{
				levelIndex = 3;
			}
			else
			{
				levelIndex = itemCount2 - 1;
			}
		}

		if (levelIndex < 0)
		{
			levelIndex = 1;
		}

		activeMonster = -1;
		
		return true;
	}

	private static void loadSprites()
	{
		// Ids 17..27 cover the player frames 17..24 and the monster frames 25..27 used by drawMap.
		for (int i = 17; i <= 27; ++i)
		{
			loadImage(i);
		}
		advanceWait();
		for (int i = 0; i < 12; ++i)
		{
			// Each tile set is 12 consecutive entries of levelTiles, indexed by the tile values
			// 0..11.
			loadImage(levelTiles[levelIndex * 12 + i]);
		}
		advanceWait();
	}

	private static void addObject(int x, int y, int sprite, int action)
	{
		// x in the upper 16 bits, y in the lower 16 bits
		objectPositions[objectCount] = ((x * 16) << 16) | (y * 16);
		// No capacity check: objectCount must stay below the length of the three object arrays.
		objectSprites[objectCount] = sprite;
		objectActions[objectCount] = action;
		++objectCount;
	}

	private static void drawHud(Graphics g)
	{
		Image img;
		int x, y;
		int w, h;
		int barW2;

		g.setClip(0, 0, screenWidth, screenHeight);

		// keyTable holds three bytes per tile set, masked to 0..255 and used as the red, green and
		// blue of the background.
		g.setColor(((int) keyTable[levelIndex * 3 + 0]) & 0xFF, ((int) keyTable[levelIndex * 3 + 1]) & 0xFF, ((int) keyTable[levelIndex * 3 + 2]) & 0xFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawMap(g);

		// The 213 image is drawn twice, one above the other, and its size spaces the bars and the
		// 211 and 212 icons.
		img = loadImage(213);
		w = img.getWidth();
		h = img.getHeight();
		int sx = 0;
		int sy = 0;
		int px = screenWidth - w - 2;

		g.drawImage(loadImage(213), px, sy + 0, 0);
		g.drawImage(loadImage(211), px + 1, sy + 3, 0);
		g.drawImage(loadImage(213), px, sy + h, 0);
		g.drawImage(loadImage(212), px + 1, sy + h + 3, 0);

		// health bars
		for (int i = 0; i < 2; ++i)
		{
			for (int j = 0; j <= 4; j += 4)
			{
				x = screenWidth - w - 4;
				y = sy + (h / 2) - 2 + i * h + (j == 0 ? 0 : 3);
				// Bar length is 20*current/max, so max must be nonzero; for example 30 of 60 gives
				// 10 px bright and 10 px dark.
				barW2 = 20 * statValues[i + 4 + j + 0] / statValues[i + 4 + j + 2];

				g.setColor(0, 0, 0);
				g.drawRect(x - 20 - 1, y - 1, 20 + 2, 2);

				// The bar's right end is fixed at x and it grows leftwards; the dark part
				// continues to its left.
				x -= barW2;

				if (j == 0)
				{
					g.setColor(0,0xFF,0);
				}
				else
				{
					g.setColor(128, 128, 200);
				}
				g.drawLine(x, y, x + barW2, y);

				if ((barW2 = 20 - barW2) > 0)
				{
					x -= barW2;

					if (j == 0)
					{
						g.setColor(0, 0x80, 0);
					}
					else
					{
						g.setColor(64, 64, 148);
					}
					g.drawLine(x, y, x + barW2, y);
				}
			}
		}
	}

	private static void drawMap(Graphics g)
	{
		int tileX;
		int tileY;
		int x, y;
		int w, h;
		
		// The camera offset puts the player's position at the screen centre.
		x = mapOffX - centerX;
		y = mapOffY - centerY;

		tileX = x / 16;
		tileY = y / 16;
		w = (x + screenWidth) / 16;
		h = (y + screenHeight) / 16;

		// chunk w mapie
		--tileX;
		--tileY;
		++w;
		++h;

		tileX = clamp(tileX, 0, 127);
		tileY = clamp(tileY, 0, 127);
		w = clamp(w, 0, 127);
		h = clamp(h, 0, 127);

		// mapa
		int tmap;
		int camX = x;
		int camY = y;
		
		int spriteId;

		for (y = tileY; y < h; ++y)
		{
			for (x = tileX; x < w; ++x)
			{
				spriteId = -1;
				if ((tmap = (((int) tileMap[(y << 7) + x])))!= (-1))
				{
					// A tile value picks one of the current tile set's 12 sprites; cells holding
					// -1 draw nothing.
					spriteId = levelTiles[levelIndex * 12 + tmap];
				}
				if (spriteId >= 0)g.drawImage(loadImage(spriteId), (x * 16) - camX, (y * 16) - camY, 0);
			}
		}

		// przedmioty
		for (int i = 0; i < objectCount; ++i)
		{
			if (objectSprites[i] == (-1))
			{
				continue;
			}
			
			g.drawImage(loadImage(objectSprites[i]), ((objectPositions[i] >> 16) & 0xFFFF) - camX, ((objectPositions[i] >> 0) & 0xFFFF) - camY, 0);
		}
		
		// przeciwnicy
		int spriteBase = 25 + (animPhase % 3);

		if (equipIds != null)
		{
			for (int i = 0; i < (equipIds.length >> 1); ++i)
			{
				x = equipIds[i * 2 + 0];
				y = equipIds[i * 2 + 1];
				if (x == (-1))
				{
					continue;
				}
				
				g.drawImage(loadImage(spriteBase), x - camX, y - camY, 0);
			}
		}

		// milo
		if (!(dodgeBonus > 0 && (dodgeBonus & 1) != 0))
		{
			// anchorSelect (0 up, 1 right, 2 down, 3 left) times 2 plus the walk frame gives ids
			// 17..24.
			spriteId = 17 + (anchorSelect * 2) + burnTimer;
			g.drawImage(loadImage(spriteId), mapOffX - camX, mapOffY - camY, 0);
		}
	}

	private static int findZoneValue(int x, int y)
	{
		DataInputStream dis;
		int value = defaultZoneValue;

		// Only rooms of the loaded level (spellIds equal to itemCount2) are checked; the first one
		// whose rectangle overlaps the tile returns its short at offset 10, and a read error moves
		// on to the next room.
		for (int i = 0; i < lastBgm; ++i)
		{
			if (spellIds[i] != itemCount2)
			{
				continue;
			}

			if (rectsOverlap(triggerX[i], armorIds[i], accessoryIds[i], potionCounts[i], x, y, 1, 1))
			{
				try
				{
					dis = openEntry(i, 6);

					dis.skip(10);
					value = dis.readUnsignedShort();

					dis.close();
					return value;
				}
				catch (Exception e)
				{
				}
			}
		}

		return value;
	}

	// poruszanie postacia/potworami 
	private static void updateWorld()
	{
		int i, j;
		int indx;
		int type;
		int x, y;
		int mid;
		int prevMapOffX, prevMapOffY;

		// hp milo
		++hpRegenTick;
		if (hpRegenTick >= 5)
		{
			hpRegenTick = 0;
			for (i = 0; i < 2; ++i)
			{
				for (j = 0; j < 2; ++j)
				{
					mid = i + 4 + j * 4;
					// The product is always 0, so each of the four current values gains exactly 1
					// every fifth call, never past its maximum.
					type = statValues[mid + 2] * 0;
					if (type < 1)
					{
						type = 1;
					}
					statValues[mid + 0] += type;
					if (statValues[mid + 0] > statValues[mid + 2])
					{
						statValues[mid + 0] = statValues[mid + 2];
					}
				}
			}
		}

		// ruch
		prevMapOffX = mapOffX;
		prevMapOffY = mapOffY;

		// One direction per tick, tried in the order left, right, up, down.
		if (isHeld(0x0804))
		{
			mapOffX -= walkSpeed;
			anchorSelect = 3;
		}
		else if (isHeld(0x2008))
		{
			mapOffX += walkSpeed;
			anchorSelect = 1;
		}
		else if (isHeld(0x0201))
		{
			mapOffY -= walkSpeed;
			anchorSelect = 0;
		}
		else if (isHeld(0x8002))
		{
			mapOffY += walkSpeed;
			anchorSelect = 2;
		}

		// kolizje
		for (i = 0; i < 2; ++i)
		{
			for (j = 0; j < 2; ++j)
			{
				// The four sample points lie at offsets 3 and 8 from the player's pixel position;
				// for mapOffX 40 the columns are 43/16=2 and 48/16=3.
				indx = ((((mapOffY + 3) + i * (8 - 3)) / 16) << 7) + (((mapOffX + 3) + j * (8 - 3)) / 16);
				if (((type = tileMap[indx])) >= 0 && type <= 7)
				{
					// Any blocking tile undoes the whole step on both axes.
					mapOffX = prevMapOffX;
					mapOffY = prevMapOffY;
				}
				else
				{
					if (type == 11) // exit
					{
						// Setting the tile to 8 makes each zone trigger fire only once.
						tileMap[indx] = 8; 

						mid = findZoneValue(mapOffX / 16, mapOffY / 16);
						loadTrait(mid);

						// losowanie spotkania z tabeli strefy
						int roll = nextRandom() % 100;
						int encounter = statusFlags[18];

						for (int k = 0; k < statusFlags[17]; ++k)
						{
							if (roll >= statusFlags[18 + k * 2 + 1])
							{
								encounter = statusFlags[18 + k * 2 + 0];
							}
						}

						currentEncounter = encounter;
						loadEncounter(currentEncounter);

						musicCue = 30;
					}
				}
			}
		}

		// animacja chodu
		if (mapOffY != prevMapOffY ||
			mapOffX != prevMapOffX)
		{
			// Every third moving tick flips the walk frame between 0 and 1.
			critBonus += 1;
			if (critBonus > 2)
			{
				critBonus = 0;
				burnTimer += 1;
				if (burnTimer > 1)
				{
					burnTimer = 0;
				}
			}
		}

		if (dodgeBonus > 0)
		{
			dodgeBonus -= 1;
		}

		// kontakt z przedmiotami
		boolean isDouble = false;
		boolean oneClear = false;

		for (i = 0; i < objectCount; ++i)
		{
			if (objectSprites[i] == (-1))
			{
				continue;
			}

			j = objectSprites[i];
			Image image = loadImage(j);
			if (rectsOverlap(mapOffX, mapOffY, 8, 8, (objectPositions[i] >> 16) & 0xFFFF, (objectPositions[i] >> 0) & 0xFFFF, image.getWidth() - 1, image.getHeight() - 1))
			{
				oneClear = true;

				if (!eventPending && objectActions[i] != (-1))
				{
					if (objectActions[i] == 0)
					{
						musicCue = 31;
						lastEventId = 0;
					}
					if (objectActions[i] == 1)
					{
						lastEventId = 1;
						musicCue = 31;
					}
					if (objectActions[i] == 2)
					{
						lastEventId = 2;
                    
						musicCue = 31;
					}
					if (objectActions[i] == 3)
					{
						lastEventId = 3;
						musicCue = 31;
					}
					if (objectActions[i] == 4)
					{
						lastEventId = 4;
						musicCue = 31;
					}

					// chest
					if (objectActions[i] >= 5 &&
						objectActions[i] <= 9)
					{
						int chestId = objectActions[i] - 5;
						objectSprites[i] = -1;

						flagBits[chestId] = 1;

						battleActive2 = true;

						queuedEnemies = new int[1];
						queuedLevels = new int[1];

						// Chest n queues enemy 96+n; chest 4 queues 0x66 and sets isDouble, which
						// skips the battle wrap-up at the end of this method.
						queuedEnemies[0] =  0x003 * 32 + chestId;

						if (chestId == 4)
						{
							musicCue = 0x71;
							isDouble = true;

							queuedEnemies[0] = 0x066;
						}

						queuedLevels[0] = -1;
					}

					eventPending = true;
				}
			}
		}

		// The contact latch clears only after a tick with no overlapping object.
		if (oneClear == false)
		{
			eventPending = false;
		}

		// tworzenie potworow
		for (i = 0; i < 32; ++i)
		{
			ambientTick += 1;
			if (ambientTick >= (128 * 128))
			{
				ambientTick = 0;
			}

			if ((type = tileMap[ambientTick]) < 8 || type > 10)
			{
				continue;
			}

			int spawn_probability = 950;

			x = ambientTick & 127;
			y = (ambientTick >> 7);

			oneClear = false;

			// near an object with action 0-4 no monster spawns
			for (indx = 0; indx < objectCount; ++indx)
			{

				if (objectActions[indx] < 0 || objectActions[indx] > 4)
				{
					continue;
				}

				int dx, dy;
				dx = (objectPositions[indx] >> 16) & 0xFFFF;
				dy = (objectPositions[indx] >> 0) & 0xFFFF;
				dx /= 16; dy /= 16;
				dx = x - dx;
				dy = y - dy;
				// Within 4 tiles of an object with action 0..4 this whole tick's scan stops, not
				// just this cell.
				if (((dx * dx) + (dy * dy)) < (4 * 4))
				{
					oneClear = true; 
					break;
				}
			}

			if (oneClear)
			{
				break;
			}

			for (j = 0; j < (equipIds.length >> 1); ++j)
			{
				int x2 = equipIds[j * 2 + 0];
				int y2 = equipIds[j * 2 + 1];

				if (x2 == (-1))
				{
					continue;
				}

				x2 /= 16; y2 /= 16;

				int dx = x2 - x;
				int dy = y2 - y;

				if (((dx * dx) + (dy * dy)) < (4 * 4))
				{
					// A monster within 4 tiles lowers the spawn chance from 49 in 1000 to 4 in
					// 1000 for a non-negative random value.
					spawn_probability = 995;
					break;
				}
			}

			if ((nextRandom() % 1000) > spawn_probability)
			{
				j = -1;

				// The first free slot takes the monster, and the scan ends after that spawn; with
				// no free slot the scan goes on.
				for (indx = 0; indx < (equipIds.length >> 1); ++indx)
				{
					if (equipIds[indx * 2 + 0] == (-1))
					{
						j = indx;
						break;
					}
				}

				if (j != (-1))
				{
					equipIds[j * 2 + 0] = x * 16;
					equipIds[j * 2 + 1] = y * 16;
					
					break;
				}
			}
		}

		// potwory ruch
		aiTick += 1;
		// aiTick runs 0..15, so targets are chosen once every 16 ticks.
		aiTick &= 15;

		// The monster from the last battle is removed here unless dodgeBonus is still running.
		if (activeMonster != (-1))
		{
			if (dodgeBonus <= 0)
			{
				equipIds[activeMonster * 2 + 0] = -1;
			}

			activeMonster = -1;
		}

		for (i = 0; i < (equipIds.length >> 1); ++i)
		{
			x = equipIds[i * 2 + 0];
			y = equipIds[i * 2 + 1];

			if (x == (-1))
			{
				continue;
			}

			// spotkanie?
			int dist = (mapOffX - x) * (mapOffX - x) + (mapOffY - y) * (mapOffY - y);
			// Squared distance below 64 means within 8 px; the break ends the monster loop at the
			// first such contact.
			if (dodgeBonus <= 0 && dist < 8 * 8)
			{
				if (dodgeBonus <= 0 && !battleActive2)
				{
					activeMonster = i;

					battleActive2 = true;

					mid = findZoneValue(x / 16, y / 16);
					loadTrait(mid);

					// Group size is 1 to statusFlags[2]; the enemy ids then come from the pair
					// table at [6]..[7].
					int count = nextRandom() % statusFlags[2] + 1;

					queuedEnemies = new int[count];
					queuedLevels = new int[count];

					for (int k = 0; k < count; ++k)
					{
						int roll = nextRandom() % 100;
						int enc = statusFlags[7];

						for (int o = 0; o < statusFlags[6]; ++o)
						{
							if (roll >= statusFlags[7 + o * 2 + 1])
							{
								enc = statusFlags[7 + o * 2 + 0];
							}
						}

						queuedEnemies[k] = enc;

						// poziom potworka
						if (lightLevel < 0xFF)
						{
							// Below light level 255 the level is random in [statusFlags[3],
							// statusFlags[4]]; otherwise loadEnemy runs first and statusFlags[3]
							// is used as is.
							type = statusFlags[4] - statusFlags[3] + 1;
							indx = statusFlags[3];
							if (type > 1)
							{
								indx += nextRandom() % type;
							}
						}
						else
						{
							loadEnemy(enc); 
							indx = statusFlags[3];
						}

						// Each extra enemy lowers the level by 2, floor 1; range 5..8, roll 7 and
						// 3 enemies give 7-4=3.
						indx -= (count - 1) * 2;
						if (indx < 1)
						{
							indx = 1;
						}
						queuedLevels[k] = indx;
					}
				}
				break;
			}

			// ruch potwora
			j = -1;
			mid = -1;

			if (aiTick == 1)
			{
				// Within 50 px a monster chases the player on 102 of 128 rolls; otherwise, within
				// 128 px, it picks a random point on the map.
				if (dist < 50 * 50 &&
					(nextRandom() & 127) < 102)
				{
					j = mapOffX;
					mid = mapOffY;
				}
				else
				{
					if (dist < 128 * 128)
					{
						j = nextRandom() % (128 * 16);
						mid = nextRandom() % (128 * 16);
					}
				}

				monsterTargets[i * 2 + 0] = j;
				monsterTargets[i * 2 + 1] = mid;
			}
			else
			{
				j = monsterTargets[i * 2 + 0];
				mid = monsterTargets[i * 2 + 1];
			}

			if (j == -1)
			{
				continue;
			}

			prevMapOffY = 0;
			prevMapOffX = 0;

			// A 2 px step per axis with a ±2 px dead zone, then one axis is dropped so monsters
			// never move diagonally.
			if (x > j + 2)
			{
				prevMapOffX -= 2;
			}
			else if (x < j - 2)
			{
				prevMapOffX += 2;
			}
			if (y > mid + 2)
			{
				prevMapOffY -= 2;
			}
			else if (y < mid - 2)
			{
				prevMapOffY += 2;
			}

			if ((nextRandom() & 1) == 0 &&
				prevMapOffX != 0)
			{
				prevMapOffY = 0;
			}
			else if (prevMapOffY != 0)
			{
				prevMapOffX = 0;
			}

			x += prevMapOffX;
			y += prevMapOffY;

			// kolizja z przedmiotami
			for (int o2 = 0; o2 < objectCount; ++o2)
			{
				if (objectActions[o2] < 0 ||
					objectActions[o2] > 4)
				{
					continue;
				}

				int dx, dy;
				dx = (objectPositions[o2] >> 16) & 0xFFFF;
				dy = (objectPositions[o2] >> 0) & 0xFFFF;
				dx /= 16; dy /= 16;
				dx = dx - x / 16;
				dy = dy - y / 16;
				if (((dx * dx) + (dy * dy)) < (4 * 4))
				{
					// x set to -1 marks the move as refused, so the slot keeps its old position.
					x = -1;
					break;
				}
			}

			// kolizja z otoczeniem
			for (indx = 0; indx < 2; ++indx)
			{
				for (j = 0; j < 2; ++j)
				{
					// Monsters test their corners at offsets 0 and 8 and also treat exit tile 11
					// as a wall.
					mid = (((y + indx * 8) / 16) << 7) + ((x + j * 8) / 16);
					if ((((type = tileMap[mid])) >= 0 && type <= 7) ||
						type == 11)
					{
						x = -1;
					}
				}
			}

			if (x != (-1))
			{
				equipIds[i * 2 + 0] = x;
				equipIds[i * 2 + 1] = y;
			}
		}

		if (isDouble == true)
		{
			return;
		}

		// po spotkaniu
		if (battleActive2 == true)
		{
			battleActive2 = false;
			// This runs the tick after a battle was queued; activeMonster is -1 when a chest
			// started it.
			restoreCursor(activeMonster);
			musicCue = 29;
		}
		else
		{
			// sprawdzenie flag
			if (flagBits[7] == 0 &&
			    flagBits[5] == 2)
			{
				musicCue = 121;
				flagBits[7] = 1;
			}
			if (flagBits[8] == 0 &&
			    flagBits[6] == 2)
			{
				musicCue = 121;
				flagBits[8] = 1;
			}
		}
	}

	private static void loadTriggers(int level)
	{
		DataInputStream dis;
		int i, j, k;
		int tmid;
		int[] regexits = new int[4];
		boolean found;

		lastBgm = readEntryTotal(6);

		triggerX = new int[lastBgm];
		armorIds = new int[lastBgm];
		accessoryIds = new int[lastBgm];
		potionCounts = new int[lastBgm];
		spellIds = new int[lastBgm];

		battleSpeed = 9999;
		encounterRate = 9999;
		fleeChance = 0;
		itemDropCount = 0;

		int levelEntryIdx = level;

		for (int ell = 0; ell < lastBgm; ++ell)
		{
			try
			{
				// Every entry is read so the arrays cover all rooms; only those whose level byte
				// matches the argument are stamped.
				dis = openEntry(ell, 6);

				triggerX[ell] = dis.readUnsignedByte();
				armorIds[ell] = dis.readUnsignedByte();
				accessoryIds[ell] = dis.readUnsignedByte();
				potionCounts[ell] = dis.readUnsignedByte();
				spellIds[ell] = dis.readUnsignedByte();

				dis.skip(7);

				for (i = 0; i < 4; ++i)
				{
					tmid = dis.readUnsignedShort();
					dis.skip(3);
					regexits[i] = -1;

					if (tmid != 0xFFFF)
					{
						regexits[i] = tmid;
					}
				}

				if (spellIds[ell] != levelEntryIdx)
				{
					dis.close();
					continue;
				}

				// aktualizacja mapy
				for (i = armorIds[ell]; i < armorIds[ell] + potionCounts[ell]; ++i)
				{
					for (j = triggerX[ell]; j < triggerX[ell] + accessoryIds[ell]; ++j)
					{
						boolean left = j == triggerX[ell];
						boolean top = i == armorIds[ell];
						boolean right = j == triggerX[ell] + accessoryIds[ell] - 1;
						boolean bottom = i == armorIds[ell] + potionCounts[ell] - 1;
						int k2;

						if (left && top)
						{
							k2 = 0;
						}
						else if (right && top)
						{
							k2 = 1;
						}
						else if (left && bottom)
						{
							k2 = 2;
						}
						else if (right && bottom)
						{
							k2 = 3;
						}
						else if (right)
						{
							k2 = 5;
						}
						else if (bottom)
						{
							k2 = 6;
						}
						else if (left)
						{
							k2 = 7;
						}
						else if (top)
						{
							k2 = 4;
						}
						else
						{
							k2 = 8;
						}

						// Only cells still holding -1 are written, so an earlier room wins where
						// rooms overlap; edge and corner tiles get 0..7 and inner cells 8.
						if (tileMap[(i << 7) + j] == (-1))
						{
							tileMap[(i << 7) + j] = (byte) k2;
						}
					}
				}

				// up
				if (regexits[0] >= 0)
				{
					// A doorway is two 13 tiles, the row above and the room's top row, centred;
					// x=10 and width 6 give column 13. It is skipped if that row already has a 13.
					k = armorIds[ell] - 1;
					found = false;

					for (j = triggerX[ell]; j < triggerX[ell] + accessoryIds[ell]; ++j)
					{
						if (tileMap[(k << 7) + j] == 13)
						{
							found = true;
							break;
						}
					}

					if (found == false)
					{
						j = triggerX[ell] + accessoryIds[ell] / 2;
						tileMap[(k << 7) + j] = 13;
						++k;
						tileMap[(k << 7) + j] = 13;
					}
				}

				// left
				if (regexits[3] >= 0)
				{
					// The same applies on the left: the column left of the room and its first
					// column, centred on the height.
					k = triggerX[ell] - 1;
					found = false;

					for (i = armorIds[ell]; i < armorIds[ell] + potionCounts[ell]; ++i)
					{
						if (tileMap[(i << 7) + k] == 13)
						{
							found = true;
							break;
						}
					}

					if (found == false)
					{
						i = armorIds[ell] + potionCounts[ell] / 2;
						tileMap[(i << 7) + k] = 13;
						++k;
						tileMap[(i << 7) + k] = 13;
					}
				}

				if (triggerX[ell] < battleSpeed) battleSpeed = triggerX[ell];
				if (armorIds[ell] < encounterRate) encounterRate = armorIds[ell];
				if (triggerX[ell] + accessoryIds[ell] > fleeChance) fleeChance = triggerX[ell] + accessoryIds[ell];
				if (armorIds[ell] + potionCounts[ell] > itemDropCount) itemDropCount = armorIds[ell] + potionCounts[ell];
				
				dis.close();

			} catch (IOException e)
			{
			}
		}
	}
}
