/**
 * Loads packed game data and builds the opening state of a battle. Resources are split into
 * numbered slots. openEntry and seekEntry position a stream at one entry, and the loadEnemy,
 * loadItem, loadSkill and loadTrait readers decode that entry into the shared dropTable array,
 * which the next loader call overwrites. loadImage turns a 4-byte record from indexTable, filled
 * by loadIndex, into a pixel entry, a palette entry and an offset, then caches the built image.
 * initStage resets five 53-int unit records in tileFlags, calls spawnUnit for two heroes and the
 * enemies, places them on screen and fills a random background grid, calling advanceWait once per
 * step counted in loadSteps.
 */
public final class BattleScreen {
	public static int	columnOffset;
	/**
	 * Hero values kept in pairs indexed by base + unitType (0 or 1), so the two heroes' values sit
	 * side by side: level at 0/1, current and max values at 4–11, bonuses at 12–15, and three
	 * equipped item ids each at 16+unitType+2k, with -1 for an empty slot.
	 */
	public static int []	statValues = new int [38];
	public static int []	charWidths2 = new int [256];
	public static int	gridWidth;
	public static int	colCount;
	public static int	charSpacing = -1;
	public static byte	colorMode;
	public static int	fontGlyphs;
	public static int	fontHeight;
	public static int	savedClipX;
	public static int	pendingAction;
	public static int	cursorX;
	/**
	 * Scratch space used only by seekEntry to skip bytes; its contents are never read back.
	 */
	public static byte [] copyBuffer = new byte [1024];
	/**
	 * Per-slot shift: the id bits above it select a bucket (a file, for slot 0) and the low bits
	 * give the entry number within it.
	 */
	public static int []	entryOffsets = new int [14];
	/**
	 * Base resource name for each of the 14 slots, indexed by slot in openEntry and
	 * readEntryTotal.
	 */
	public static String [] resourceNames = {
		"",
		"p",
		"ani.bin",
		"s",
		"e",
		"i",
		"m",
		"",
		"",
		"",
		"t",
		"r",
		"",
		"audio.bin0",
	};
	/**
	 * When a slot has a byte array here, openEntry reads from it instead of opening the resource.
	 */
	public static byte [][] entryBytes = new byte [14][];
	public static int	imageCacheSize;
	/**
	 * Four big-endian bytes per image, decoded by loadImage.
	 */
	private static byte []	indexTable;
	public static javax.microedition.lcdui.Image []	imageCache;
	public static int	enemyCount;
	/**
	 * Filled by the loaders; spawnUnit reads it right after each load, before the next load
	 * overwrites it.
	 */
	public static int []	dropTable;
	/**
	 * Parallel to queuedLevels: enemy ids and levels for the next initStage, which spawns them and
	 * then clears both. When it is null, a single enemy 4 is spawned at its default level.
	 */
	public static int []	queuedEnemies;
	public static int []	queuedLevels;
	public static int	unitCount;
	public static int	activeUnit;
	/**
	 * Unit records of 53 ints, with record n starting at n*53. Entries 0–1 hold screen position,
	 * 2–5 current/max pairs, 7 flag bits, 8 group, 9 layout code (offset in the high 16 bits,
	 * position in group in the low 16) and 11 level.
	 */
	public static int []	tileFlags;
	public static String [] labels;
	public static javax.microedition.lcdui.Image []	portraitImages;
	public static javax.microedition.lcdui.Image []	buttonImages;
	public static boolean	hasAlerts;
	public static boolean	flag;
	public static boolean	dirtyFlag;
	public static boolean	battleActive;
	public static boolean	bossSpawned;
	/**
	 * Pairs of screen percentages, x then y, read by initStage to place each unit.
	 */
	public static final int [] bitMasks;
	/**
	 * Unit count per group, indexed by record entry 8: group 0 holds heroes and group 2 enemies.
	 * initStage uses the count to choose a layout.
	 */
	public static int []	partyHp;
	public static int	cameraY;
	public static int	cursorSlot;
	public static boolean	busy;
	public static int	battleRound;
	public static int	focusIndex;
	public static int	goldScale;
	public static int	expScale;
	public static int	selectedSlot;
	public static int [][]	grid;
	public static int	cellWidth;
	public static int	cellHeight;
	public static int	gridCols;
	public static int	gridRows;
	public static int	gridTop;
	public static String lastMessage;
	public static int	baseExp;
	public static int	coinCount;
	public static int	dropCount;
	public static int []	dropIds;
	public static boolean	initialized;
	public static int	screenWidth;
	public static int	screenHeight;
	public static java.util.Random	random;
	/**
	 * Twelve ints per level, starting at levelIndex*12; entries 8–10 are the image ids of the
	 * three background tiles.
	 */
	public static int []	levelTiles;
	public static int	levelIndex;
	/**
	 * Number of advanceWait calls initStage makes: six fixed ones plus one per queued enemy.
	 */
	public static int	loadSteps;
	/**
	 * Opens the slot's data from entryBytes or from the resource and hands it to seekEntry. For
	 * slot 0 the bucket number id>>entryOffsets[0] is appended to the name, so each slot 0 file
	 * holds one bucket of ids. Any exception, a missing resource included, yields null, so the
	 * caller's first read throws NullPointerException.
	 */
	private static java.io.DataInputStream openEntry(int id, int slot){
		try
		{
			java.io.DataInputStream i;
			if (entryBytes[slot]!=null)
			{
				i=new java.io.DataInputStream(new java.io.ByteArrayInputStream(entryBytes[slot]));
			}
			else
			{
				i=new java.io.DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(resourceNames[slot]+(slot==0? ""+(id>>entryOffsets[slot]):"")));
			}
			return seekEntry(id,slot,i);

		}
		catch (Exception e)
		{
			return null;
		}
	}
	// skips the header and the offset table, then moves the stream to the start of the entry
	private static java.io.DataInputStream seekEntry(int id,int slot,java.io.DataInputStream i){
		try
		{

			int dwD;
			int a4;
			// Layout: a 12-byte header, then one int offset per entry, measured from the start of
			// the file.
			i.readInt();
			i.readInt();
			i.readInt();
			// Slot -1 keeps id as given. Otherwise id becomes id mod 2^entryOffsets[slot]: shift 4
			// and id 37 give 37-32=5.
			if (slot!=-1)
			{
				id-=(id>>entryOffsets[slot])<<entryOffsets[slot];
			}
			// Skip the id table ints that come before this entry's offset, 1024 bytes at a time,
			// with the last chunk trimmed to what remains.
			dwD=id<<2;

			while(dwD>0)
			{
				a4=1024;

				i.readFully(copyBuffer,0,a4>dwD?dwD:1024);
				dwD-=1024;

			}

			// The stream now sits at 4*id+16: the 12 header bytes plus id+1 table ints. For id 3
			// with offset 100, 100-28=72 bytes are skipped; an offset at or before the current
			// position skips nothing.
			dwD=i.readInt()-((id<<2)+16);		
			while(dwD>0)
			{
				a4=1024;

				i.readFully(copyBuffer,0,a4>dwD?dwD:1024);
				dwD-=1024;
			}
			return i;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Sums the first two header ints of a slot's resource (slot 0 reads bucket file 0), returning
	 * 0 when it cannot be read.
	 */
	private static int readEntryTotal(int slot){
		try
		{
			java.io.DataInputStream d=new java.io.DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(resourceNames[slot]+(slot==0?"0":"")));
			int tot=d.readInt()+d.readInt();
			d.close();
			return tot;	
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	/**
	 * Turns the height surplus into a step of 1/25 of the remaining width. For 240 by 320, the
	 * surplus 80 is 33 percent, which maps back to 79 pixels; 240-79=161 and 161/25=6. With no
	 * surplus the result is stageW/25. A surplus of stageW or more is held to stageW-10, giving
	 * 10/25=0. A stageW of 0 throws ArithmeticException.
	 */
	private static int calcSlideStep(int stageW,int stageH){
		int dx=stageH-stageW;
		dx=dx*100/stageW;
		dx=dx*stageW/100;
		dx=dx<0?0:dx;
		dx=dx>=stageW?stageW-10:dx;
		dx=stageW-dx;
		dx/=25;
		return dx;
	}
	/**
	 * costOf and costOfAlt give level*base*10, so level 5 with base 12 gives 600; costTimes20
	 * doubles that. encodeIndex packs level*100+offset, so level 3 with offset 7 gives 307.
	 */
	private static int costOf(int level,int baseVal){
		return level * baseVal * 10;
	}
	private static int costTimes20(int level,int baseVal){
		return level * baseVal * 20;
	}
	private static int encodeIndex(int level,int offset){
		return level * 100 + offset;
	}
	private static int encodeIndexAlt(int level,int offset){
		return level * 100 + offset;
	}
	/**
	 * Level 4 with bonus 5 gives 60.
	 */
	private static int scaleByBonus(int level,int bonus){
		return level * (10 + bonus);
	}
	private static int costOfAlt(int level,int baseVal){
		return level * baseVal * 10;
	}
	/**
	 * Adds n*320 for each n down to 1, which equals 160*n*(n+1): n 3 gives 1920, and n 0 or less
	 * gives 0.
	 */
	private static int triangularSum(int n){
		int sum = 0;
		for (; n > 0; n--) {
			sum += n * 80 * 4;
		}
		return sum;
	}
	/**
	 * Level 10 gives 205 when isLow, else 156.
	 */
	private static int levelHp(int level,boolean isLow){
		return isLow? 55 + level * 15: 36 + level * 12;
	}
	/**
	 * Level 10 gives 60 when isLow, else 90.
	 */
	private static int levelSpeed(int level,boolean isLow){
		return isLow? 20 + level * 4: 40 + level * 5;
	}
	/**
	 * For a hero, level*100+1 plus the bonus at 12+unitType: level 4 with bonus 20 gives 421.
	 * computeStatAlt reads its bonus from 14+unitType instead.
	 */
	private static int computeStat(int idx){
		return encodeIndex(statValues[idx + 0], 1) + statValues[idx + 12];
	}
	private static int computeStatAlt(int idx){
		return encodeIndexAlt(statValues[idx + 0], 1) + statValues[idx + 14];
	}
	/**
	 * Drops the cached images but keeps the array and its size, then System.gc lets the memory be
	 * reclaimed. Needs imageCache set whenever imageCacheSize is above 0.
	 */
	private static void unloadImages(){
		for (int i = 0; i<imageCacheSize; i++)
		{
			imageCache[i] = null;
		}
		System.gc();
	}
	/**
	 * Resource "n" starts with two unsigned shorts. It is reopened because the first pass consumed
	 * them. The table is sized for both counts, but only the second count's 4-byte records are
	 * read; the cache gets room for both counts. An IOException is swallowed, keeping whatever was
	 * assigned before it.
	 */
	private static void loadIndex(){
		try{
			indexTable=null;
			imageCache=null; System.gc();
			java.io.DataInputStream is=new java.io.DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("n"));
			int size;
			size=(is.readUnsignedShort()+is.readUnsignedShort())<<2;
			indexTable=new byte[size];
			is.close();
			is=new java.io.DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("n"));
			int size1=is.readUnsignedShort();
			int size2=is.readUnsignedShort();
			int size3=size2<<2;
			is.read(indexTable,0,size3);
			is.close();
			imageCacheSize=size1+size2;
			imageCache=new javax.microedition.lcdui.Image[imageCacheSize];
		}
		catch(java.io.IOException e){}
	}
	/**
	 * Returns null on any failure, such as a missing index table or entry.
	 */
	private static javax.microedition.lcdui.Image loadImage(int index){
		try
		{
			javax.microedition.lcdui.Image img;
			if (imageCache[index]!=null)
			{
				img=imageCache[index];
				return img;
			}
			// each index entry is a big-endian int: image entry, palette entry and palette offset
			int Index=index<<2;
			index=0xFF&indexTable[Index];
			Index++;
			index=(index<<8) | (0xFF&indexTable[Index]);
			Index++;
			index=(index<<8) | (0xFF&indexTable[Index]);
			Index++;
			index=(index<<8) | (0xFF&indexTable[Index]);
			// Bits 31–18 pick the pixel entry in slot 0, bits 17–4 the palette entry in slot 1,
			// and bits 3–0 go to createImage. The record 0x000C0052 gives pixel entry 3, palette
			// entry 5 and offsetIndex 2.
			int paletteIndex=0x3fff&(index>>18);
			int index2=0x3fff&(index>>4);
			int offsetIndex=0xf&index;
			java.io.DataInputStream is=openEntry(index2,1);
			// The palette is a count byte followed by three bytes per colour.
			int size=is.readUnsignedByte();
			byte []palette=new byte[size*3];
			is.readFully(palette);
			is.close();
			is=openEntry(paletteIndex,0);
			int format=is.readUnsignedByte();
			int width=is.readUnsignedShort();
			int height=is.readUnsignedShort();
			boolean indexed=format==1;
			byte []bytes;
			// Format 0 stores one byte per pixel and any other format two pixels per byte, so 16
			// by 16 needs 256 or 128 bytes.
			if (format==0)
			{
				bytes=new byte[width*height];
			}
			else
			{
				bytes=new byte[(width*height)>>1];
			}
			is.readFully(bytes);
			is.close();
			img=createImage(width,height,size,bytes,palette,0,offsetIndex,0,0,indexed==true);
			// Index was advanced three times from index*4, so Index>>2 is still the requested
			// index, while index now holds the decoded record.
			imageCache[Index>>2]=img;
			return img;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Decodes a slot 4 entry into dropTable. Entry 0 is the portrait image, 2 an alert flag, 3 the
	 * default level, 5 a signed value and 6–11 level bases. Entries 12–19 are eight signed values;
	 * 20 is the drop count, with ids at 21+ and percent chances at 24+; 27 is a count with ids at
	 * 28+. Only IOException is caught.
	 */
	private static void loadEnemy(int id){
		try
		{
			java.io.DataInputStream is=openEntry(id,4);
			dropTable[0]=is.readUnsignedShort();

			dropTable[1]=is.readUnsignedShort();
			dropTable[36]=is.readUnsignedShort();

			dropTable[2]=is.readUnsignedByte();
			dropTable[3]=is.readUnsignedByte();
			dropTable[4]=is.readUnsignedByte();
			dropTable[5]=is.readByte();

			dropTable[6]=is.readUnsignedShort();
			dropTable[7]=is.readUnsignedShort();
			dropTable[8]=is.readUnsignedShort();
			dropTable[9]=is.readUnsignedShort();
			dropTable[10]=is.readUnsignedShort();
			dropTable[11]=is.readUnsignedShort();

			dropTable[12]=is.readShort();
			dropTable[13]=is.readShort();
			dropTable[14]=is.readShort();
			dropTable[15]=is.readShort();
			dropTable[16]=is.readShort();
			dropTable[17]=is.readShort();
			dropTable[18]=is.readShort();
			dropTable[19]=is.readShort();

			dropTable[20]=is.readUnsignedByte();
			// The id and chance blocks start three apart, so three drop pairs fit before they
			// overlap.
			for (int i=0;i<dropTable[20];i++)
			{
				dropTable[21+i]=is.readUnsignedShort();
				dropTable[24+i]=is.readUnsignedByte();

			}
			dropTable[27]=is.readUnsignedByte();
			for (int i=0;i<dropTable[27];i++)
			{
				dropTable[28+i]=is.readUnsignedShort();

			}
			is.close();
		}
		catch (java.io.IOException e)
		{

		}
	}
	/**
	 * Decodes a slot 5 entry. An id of -1 means no item and leaves dropTable untouched. spawnUnit
	 * reads entry 3 as kind, 4 as amount, 6 as mode, and 7 and 8 as additions.
	 */
	private static void loadItem(int id){
		if (id==-1)
		{
			return;	
		}
		try
		{

			java.io.DataInputStream i=openEntry(id,5);
			dropTable[0]=i.readUnsignedShort();
			dropTable[1]=i.readUnsignedShort();
			dropTable[2]=i.readUnsignedShort();
			dropTable[3]=i.readUnsignedByte();
			dropTable[4]=i.readUnsignedByte();
			dropTable[5]=i.readUnsignedByte();
			dropTable[6]=i.readUnsignedByte();
			dropTable[7]=i.readShort();
			dropTable[8]=i.readShort();
			dropTable[9]=i.readUnsignedShort();
			// 65535 is stored as -1, the same none marker these loaders accept as an id.
			if(dropTable[9]==65535)
			{
				dropTable[9]=-1;

			}
			i.close();
		}
		catch (Exception error)
		{

		}
	}
	/**
	 * A slot 3 entry in the same shape as loadItem, but with a byte at 7 and one signed short at
	 * 8.
	 */
	private static void loadSkill(int id){
		if (id==-1)
		{
			return;	
		}
		try
		{

			java.io.DataInputStream i=openEntry(id,3);
			dropTable[0]=i.readUnsignedShort();
			dropTable[1]=i.readUnsignedShort();
			dropTable[2]=i.readUnsignedShort();
			dropTable[3]=i.readUnsignedByte();
			dropTable[4]=i.readUnsignedByte();
			dropTable[5]=i.readUnsignedByte();
			dropTable[6]=i.readUnsignedByte();
			dropTable[7]=i.readUnsignedByte();
			dropTable[8]=i.readShort();
			dropTable[9]=i.readUnsignedShort();
			if(dropTable[9]==65535)
			{
				dropTable[9]=-1;

			}
			i.close();
		}
		catch (Exception error)
		{

		}
	}
	/**
	 * A slot 11 entry: five bytes, an int, then two lists of (int, byte) pairs with counts at 6
	 * and 17. The first list has room for five pairs, at 7–16, before the second count.
	 */
	private static void loadTrait(int id){
		try
		{

			java.io.DataInputStream i=openEntry(id,11);
			dropTable[0]=i.readUnsignedByte();
			dropTable[1]=i.readUnsignedByte();
			dropTable[2]=i.readUnsignedByte();
			dropTable[3]=i.readUnsignedByte();
			dropTable[4]=i.readUnsignedByte();
			dropTable[5]=i.readInt();
			dropTable[6]=i.readUnsignedByte();
			for (int j=0;j<dropTable[6];j++)
			{
				dropTable[7+j*2+0]=i.readInt();

				dropTable[7+j*2+1]=i.readUnsignedByte();

			}
			dropTable[17]=i.readUnsignedByte();
			for (int j=0;j<dropTable[17];j++)
			{
				dropTable[18+j*2+0]=i.readInt();

				dropTable[18+j*2+1]=i.readUnsignedByte();

			}
			i.close();
		}
		catch (java.io.IOException error)
		{

		}
	}
	private static void swap(int []array,int x,int y){
		   int tmp=array[x];
        array[x]=array[y];
        array[y]=tmp;
	}
	/**
	 * If lo exceeds hi, values below lo return lo and all others return hi.
	 */
	private static int clamp(int v,int lo,int hi){
		 if (v<lo) return lo;
    	 if (v>hi) return hi;
    	 return v;
	}
	/**
	 * Strict comparisons make rectangles that only touch count as overlapping: x1 0 with width 10
	 * overlaps x2 10.
	 */
	private static boolean rectsOverlap(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2){
    	if (x1+w1<x2) return false;
    	if (x1>x2+w2) return false;
    	if (y1+h1<y2) return false;
    	if (y1>y2+h2) return false;
    	return true;
	}
	/**
	 * 16.16 fixed point: 1.5 (0x18000) times 2.0 (0x20000) gives 3.0 (0x30000). The long product
	 * keeps the value from overflowing before the shift.
	 */
	private static int mulFixed(int a,int b){
		return (int)((((long)a*b))>>16);
	}
	/**
	 * Computes a*65536/b in 16.16, so 3.0 over 2.0 gives 1.5. A b of 0 throws ArithmeticException.
	 */
	private static int divFixed(int a,int b){
		return (int)(((((long)a)<<32)/b)>>16);
	}
	/**
	 * Needs loadIndex first, since unloadImages and loadImage use imageCache and indexTable.
	 */
	private static void initStage(){
		setWaitMode(1);
		int total=6;
		if (queuedEnemies!=null)
		{
			total+=queuedEnemies.length;
		}
		loadSteps = total;
		advanceWait();
		unloadImages();
		// The grid starts 20 percent down the screen, so 320 pixels gives 64.
		gridTop=screenHeight*(100-80)/100;
		lastMessage=getString(36);
		advanceWait();
        cursorSlot=-1;
        busy = false;
        battleRound = 0;
        focusIndex = -1;
        goldScale=100;
        expScale=100;
        hasAlerts = false;
        flag = false;
        dirtyFlag = false;
        battleActive = false;
        bossSpawned = false;
        baseExp=0;
        coinCount=0;
        dropCount=0;
        selectedSlot=0;
        // Resets only records 0–4: entry 40 to 4, several entries to 100 and entry 52 (the enemy
        // id) to -1.
        for (int i = 0;i<5;i++)
		{
			int idx=i*53;
			tileFlags[idx+7]=0x00;
        tileFlags[idx+10]=0xFFFE;
        tileFlags[idx+51]=0x00;
        tileFlags[idx+33]=0x00;
		tileFlags[idx+34]=0x00;
		tileFlags[idx+35]=0x00;
		tileFlags[idx+36]=0x00;
		tileFlags[idx+37]=0x00;
		tileFlags[idx+38]=0x00;
		tileFlags[idx+39]=0x00;
        tileFlags[idx+40]=2*2;
        tileFlags[idx+41]=100;
        tileFlags[idx+42]=100;
        tileFlags[idx+43]=3;
        tileFlags[idx+44]=3;
        tileFlags[idx+45]=100;
        tileFlags[idx+46]=0;
        tileFlags[idx+47]=0;
        tileFlags[idx+48]=0;
        tileFlags[idx+49]=0;
        tileFlags[idx+50]=100;
        tileFlags[idx+52]=-1;
		}
		// Clears the button images and the per-group counts; spawning rebuilds the counts.
		for (int i = 0; i<4*5; i++)
		{
			buttonImages[i]=null;
		}
		for (int i = 0;i<4;i++)
		{
			partyHp[i]=0;
		}
		unitCount=0;
		// Heroes spawn first, so they take records 0 and 1 and group 0.
		spawnUnit(0,-1,true);
		advanceWait();
		spawnUnit(1,-1,true);
		advanceWait();
		if (queuedEnemies==null)
		{
			spawnUnit(4,-1,false);	
		}
		else
		{
			for (int i=0;i<queuedEnemies.length;i++)
			{
				spawnUnit(queuedEnemies[i],queuedLevels[i],false);
				advanceWait();
			}
			// Clearing the queue makes the next stage fall back to enemy 4 unless new ids are
			// queued.
			queuedEnemies=null;
			queuedLevels=null;
		}
		// Places every record with flag bit 0, which spawnUnit sets. Layouts for a group of n
		// units start at (n-1)n/2, so dx is that start plus the unit's position, doubled into x/y
		// pairs, plus the group offset. For the second of two heroes, 1+1=2, times 2 is 4, plus 12
		// gives bitMasks[16] and [17].
		for (int i = 0;i<5;i++)
		{
			int idx=i*53;
			if ((tileFlags[idx+7]&0x01)!=0)
			{
				 int dx=tileFlags[idx+9]&0xFFFF;
            for (int j=partyHp[tileFlags[idx+8]]-1;j>0;j--)
            {
                dx+=j;
            }
            dx*=2;
			dx+=(tileFlags[idx+9]>>16)&0xFFFF;
			// A percentage of the screen size minus half the portrait centres the portrait on that
			// point.
			tileFlags[idx+0]=((bitMasks[dx])*screenWidth/100)-(portraitImages[i].getWidth()/2);
			tileFlags[idx+1]=((bitMasks[dx+1])*screenHeight/100)-(portraitImages[i].getHeight()/2);
            if (screenWidth>132 && dx==24)
            {
                tileFlags[idx+0]-=10;
            }
			}
		}
		activeUnit=-1;
		cameraY=0;
		// The grid area ends at the low 16 bits of this value.
		int tileH=lookupValue(30,0)&0xffff;
		advanceWait();
		// The second loadImage call returns the cached image.
		cellWidth=loadImage(levelTiles[levelIndex*12+8]).getWidth();
		cellHeight=loadImage(levelTiles[levelIndex*12+8]).getHeight();
		// Rounds up so partial cells cover the edge: width 250 with 16-pixel cells gives 16
		// columns.
		gridCols=screenWidth/cellWidth;
		gridCols+=(screenWidth%cellWidth)>0 ? 1:0;
		gridRows=(tileH-gridTop)/cellHeight;
		gridRows+=((tileH-gridTop)%cellHeight)>0 ? 1:0;
		grid=new int[gridCols][gridRows];
		for (int j=0;j<gridRows;j++)
		{
			for (int i=0;i<gridCols;i++)
			{
				int r;
				// About 70 percent of cells use tile 8; the rest are split between tiles 9 and 10.
				if ((nextRandom()%100)<70)
				{
					r=0;
				}
				else
				{
					r=(nextRandom()%2)+1;
				}
				grid[i][j]=levelTiles[levelIndex*12+8+r];
			}
		}
		advanceWait();
		initialized=true;

	}
	/**
	 * Fills the next record, unitCount*53, and always advances unitCount. initStage resets and
	 * places only five records.
	 */
	private static void spawnUnit(int unitType,int unitCode,boolean raining){
		 int base=unitCount*53;
      // Bits 0 and 1 mark the record as used, and bit 0 makes initStage place it.
      tileFlags[base+7]=0x03;
	  if (raining==false)
	  {
		  loadEnemy(unitType);
	
		  tileFlags[base+52]=unitType;
		  // Enemies 102 and 111 use layout offset 18, 96–99 use offset 24 and all others 0. The
		  // low half holds the enemy's position in group 2, read before the count is incremented,
		  // so the first enemy gets 0.
		  if (unitType==102||unitType==111)
		  {
			  tileFlags[base+9]=0x120000;
		  }
		  else if (unitType>=96 && unitType<=99)
		  {
			  tileFlags[base+9]=0x180000;
		  }
		  else
		  {
			  tileFlags[base+9]=0x0;	  
		  }
		  tileFlags[base+9]|=partyHp[2];
		  tileFlags[base+8]=2;
		  partyHp[2]++;
		  tileFlags[base+13]=dropTable[5];
		  // A unitCode of -1 means the default level from the data.
		  int level=unitCode==-1? dropTable[3]:unitCode;
		  tileFlags[base+11]=level;
	        for (int i = 0; i<8; i++)
        {
            tileFlags[base+16+i] = dropTable[12+i];
        }
        tileFlags[base+24] = dropTable[27];
        for (int i = 0; i<tileFlags[base+24]; i++)
        {
            tileFlags[base+25+i] = dropTable[28+i];
        }
        // A nonzero alert flag sets bit 2, ORs 0xA into entry 33 and sets hasAlerts for the stage.
        if (dropTable[2]!=0)
        {
            tileFlags[base+7]=tileFlags[base+7]|0x04;
            tileFlags[base+33]=tileFlags[base+33]|0xA;
            hasAlerts = true;
        }
        labels[unitCount]="";
        portraitImages[unitCount]=loadImage(dropTable[0]);
        tileFlags[base+14] = encodeIndex(level, dropTable[8]);
		tileFlags[base+15]=encodeIndexAlt(0, dropTable[9]);
        // Max values: level 5 with bases 12 and 3 gives 600 and 300. The current values start at
        // the max.
        tileFlags[base+3] = costOf(level, dropTable[6]);
        tileFlags[base+5] = costTimes20(level, dropTable[7]);
        tileFlags[base+2] = tileFlags[base+3];
        tileFlags[base+4] = tileFlags[base+5];
        baseExp += costOfAlt(level, dropTable[11]);
        coinCount += scaleByBonus(level, dropTable[10]);
        // Each drop rolls its percent chance. At most four drops are kept across all enemies of a
        // stage, since dropCount is reset only in initStage.
        for (int i = 0; i<dropTable[20]; i++)
        {
            if ((nextRandom()%100)<dropTable[24+i] && dropCount<4)
            {
                dropIds[dropCount]=dropTable[21+i];
                dropCount++;
            }
        }
	  }
	  else
	  {
		  // unitType 0 or 1 selects the label, the portrait and the statValues column. Heroes go
		  // into group 0 with layout offset 12.
		  boolean flag=(unitType==0)?true:false;
		tileFlags[base+9]= 0xc0000 | partyHp[0];
        labels[unitCount] = getString(flag? 271: 270);
        partyHp[0]++;
        tileFlags[base+8] = 0x00;
        tileFlags[base+24] = 0;
        tileFlags[base+13] = 0;
        portraitImages[unitCount] = loadImage(flag? 0: 2);
        tileFlags[base+11] = statValues[unitType+0];
        tileFlags[base+14] = computeStat(unitType);
        tileFlags[base+15] = computeStatAlt(unitType);
        tileFlags[base+3] = statValues[unitType+6];
        tileFlags[base+5] = statValues[unitType+10];
        tileFlags[base+2] = statValues[unitType+4];
        tileFlags[base+4] = statValues[unitType+8];
		for (int i = 0; i<8; i++)
        {
            tileFlags[base+16+i] = statValues[unitType+22+i]=100;
        }
		
        // Three equipment slots per hero, with empty ones (-1) skipped. Each item adds its entries
        // 7 and 8 to entries 14 and 15, then its kind applies one effect using the amount from
        // dropTable[4].
        for (int i = 0; i<3; i++)
        {
            if (statValues[unitType+16+i*2]==-1) continue;
            loadItem(statValues[unitType+16+i*2]);
			int kind=dropTable[3];
			int amount=dropTable[4];
                                tileFlags[base+14] += dropTable[7];
                    tileFlags[base+15] += dropTable[8];

                    switch (kind)
                    {
                                case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
			{
// Kinds 2–5 map to slots 0–3, and kinds 6–7 map to slots 6–7. Mode 0 records the slot in entry 40;
// any other mode subtracts the amount from that slot's value.
int slot=(kind-2)+(kind>=6?2:0);
				if (dropTable[6]==0)
				{
					tileFlags[base+40]=slot;
				}
				else
				{
					tileFlags[base+16+slot]-=amount;
				}
			}
			break;

                            case 8:

                                // Percent scaling: amount 150 turns 200 into 300, with integer
                                // division truncating.
                                tileFlags[base+14] = tileFlags[base+14]*dropTable[4]/100;
                                break;

                            case 9:

                                tileFlags[base+15] = tileFlags[base+15]*dropTable[4]/100;
                                break;

                            case 10:

                                tileFlags[base+33]=tileFlags[base+33]|0x1e;
                                break;

                            case 11:

                                tileFlags[base+16+dropTable[4]] = 0;
                                break;

                            case 12:

                                tileFlags[base+33]=tileFlags[base+33]|0x02;
                                break;

                            case 13:

                                tileFlags[base+33]=tileFlags[base+33]|0x04;
                                break;

                            case 14:

                                tileFlags[base+41] = dropTable[4];
                                break;

                            case 15:

                                tileFlags[base+42] = dropTable[4];
                                break;

                            case 17:

                                tileFlags[base+50] = dropTable[4];
                                break;

                            case 18:

                                tileFlags[base+43] = dropTable[4];
                                break;

                            case 19:

                                tileFlags[base+44] = dropTable[4];
                                break;

                            case 20:

                                tileFlags[base+48] = 1;
                                break;

                            case 21:

                                tileFlags[base+49] = 1;
                                break;

                            case 22:

                                tileFlags[base+3] = tileFlags[base+3]*dropTable[4]/100;
                                break;

                            case 23:

                                tileFlags[base+5] = tileFlags[base+5]*dropTable[4]/100;
                                break;

                            case 24:

                                tileFlags[base+46] = dropTable[4];
                                break;

                            case 25:

                                tileFlags[base+47] = dropTable[4];
                                break;

                            case 26:

                                tileFlags[base+45] = dropTable[4];
                                break;

                            case 27:

                                for (int i1 = 0; i1<8; i1++)
                                {

                                    tileFlags[base+16+i1] -= 50;

                                }

                                break;

                            case 28:

                                // goldScale and expScale are stage-wide, so both heroes' modifiers
                                // multiply: 100 with 120 and then 150 gives 180.
                                goldScale = goldScale*dropTable[4]/100;
                                break;

                            case 29:

                                expScale = expScale*dropTable[4]/100;

                                break;

                        }
        }
	  }
	  // Incremented on both branches, so each call uses up one record.
	  unitCount++;
	}
}
