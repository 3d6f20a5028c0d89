/*
 * Builds label and description strings for menu entries, and assembles a palette PNG in memory
 * that it then decodes. fillItemLabels reads a record from recordData and takes its low five bits
 * as an entry type. For that type it fills one cell of itemTexts and itemDescriptions, reading
 * dropTable after calls to loadItem, loadSkill or countMatchingItems. createImage writes
 * headerBytes chunk by chunk, moving the shared cursor checksumSeed through writeInt and direct
 * stores, and closes each chunk with crc32 from checksumLength. All state is in static fields, so
 * every call shares one buffer and one cursor.
 */
import javax.microedition.lcdui.Image;

// Fills the item labels of the menus and builds PNG images from palette pixel data.
public final class BattleScreen
{

	/**
	 * fillItemLabels reads each used entry as an id in the high 16 bits and a count in the low 16
	 * bits.
	 */
	public static int[] itemData = new int[ 130 ];
	public static int gold;
	
	public static int columnOffset;
	
	public static int[] statValues = new int[38];
	
	
	/**
	 * fillItemLabels reads this as 128 pairs of ids: column 0 serves type-5 menus, column 1 serves
	 * type-6 menus, and -1 marks an empty slot.
	 */
	public static int[] charWidths2 = new int[ 256 ];
	
	
	public static byte colorMode;
	
	public static int[] dropTable;

	public static int[] frameData;
	
	public static boolean flag;
	
	public static final int[] bitMasks;
	
	public static int[] dropIds;

	public static int lastEventId;

	public static int itemCount2;

	public static boolean[] exitEnabled;
	public static int[] itemOffsets;
	public static int[] slotIndices;
	public static int[] recordData;
	public static int[] itemTable;
	public static int[] animState;
	public static int[] animLoop;
	public static String[][] itemTexts;
	public static String[][] itemDescriptions;
	public static int[] itemCount;
	public static int[] itemTypes;
	public static int hitFlag;
	public static int currentSlot;
	/**
	 * Must hold 256 entries, because crc32 masks its index to 8 bits.
	 */
	public static int[] crcTable;
	/**
	 * Write cursor into headerBytes. Every store moves it forward, so once createImage finishes it
	 * equals the PNG's byte length.
	 */
	public static int checksumSeed;
	/**
	 * Index where the current chunk's type field starts, so each CRC covers type and data but not
	 * the length field.
	 */
	public static int checksumLength;
	public static int bufferSize;
	public static byte[] headerBytes;
	/**
	 * Copied to the start of every image; createImage then patches positions 19 and 23 and
	 * checksums positions 12 to 28.
	 */
	public static byte[] pngHeader;
	/**
	 * Appended after the IDAT chunk, so bufferSize must leave room for it.
	 */
	public static byte[] pngFooter;
	
	
	
	
	
	/**
	 * Fills the label at itemTexts[slotIndex][entryIndex] and the description beside it;
	 * textOverride of 1023 means the record's own text id is used. Types 7 and 8 can mark the
	 * entry unavailable, and the label then becomes string 484.
	 */
	private static void fillItemLabels( int slotIndex, int entryIndex, int textOverride )
	{
		// itemTypes chooses the menu kind and itemOffsets maps that kind to the start of its
		// record in recordData.
		int itemId = itemOffsets[ itemTypes[ slotIndex ] ];
		int entryType = recordData[ itemId + 7 ] & 31;
		int unavailable = 0;
		if( entryType == 2 )
		{
			int itemSlot = itemIndex(  entryIndex );
			loadItem( BattleScreen.itemData[itemSlot] >> 16 & '\uffff' );
			// Label is the item name plus " x" and the count from the low 16 bits of the itemData
			// entry; the high 16 bits pick what loadItem loads.
			BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( BattleScreen.dropTable[0] ) + " x"
			        + ( BattleScreen.itemData[itemSlot] >> 0 & '\uffff' );
			// Integer division halves dropTable[2], so 150 shows as 75 and 151 also shows as 75.
			BattleScreen.itemDescriptions[slotIndex][entryIndex] = BattleScreen.getString( 401 )
			        + Integer.toString( BattleScreen.dropTable[2] / 2 );
		}
		else if( entryType == 3 )
		{
			// slotIndices is read as rows of four, one row per lastEventId, with columnOffset
			// choosing the column; entryIndex then steps through itemTable from that base.
			loadItem(
			    BattleScreen.itemTable[ BattleScreen.slotIndices[ 4 * BattleScreen.lastEventId + BattleScreen.columnOffset ] + entryIndex] );
			BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( BattleScreen.dropTable[0] );
			BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen.getString( 401 )
			        + Integer.toString( BattleScreen.dropTable[2] );
			// Strings 404 and 403 are appended only for nonzero values, so a zero bonus adds
			// nothing.
			if(  BattleScreen.dropTable [7] != 0 )
			{
				BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen.itemDescriptions[slotIndex][ entryIndex] + " "
				        + BattleScreen.getString( 404 ) +  BattleScreen.dropTable [7];
			}
			if(  BattleScreen.dropTable [8] != 0 )
			{
				BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen.itemDescriptions[slotIndex][ entryIndex] + " "
				        + BattleScreen.getString( 403 ) +  BattleScreen.dropTable [8];
			}
		}
		else if( entryType == 4 )
		{
			// The final entry of a type-4 menu always uses string 420, and the others map to
			// options.
			if( entryIndex == BattleScreen.itemCount[ slotIndex] - 1 )
			{
				BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( 420 );
			}
			else
			{
				int shown = 0;
				// Option itemCount2-1 is skipped, and option 0 is also skipped when itemCount2 is
				// 5. With itemCount2 = 2, entry 1 maps to option 2 and string 416. With itemCount2
				// = 5, entry 0 maps to option 1 and string 415.
				for( int option = 0; option < 5; ++option )
				{
					if( option != BattleScreen.itemCount2 - 1 && ( option != 0 || BattleScreen.itemCount2 != 5 ) )
					{
						if( shown == entryIndex )
						{
							BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen
							        .getString( 414 + option );
							break;
						}
						++shown;
						
					}
					
				}
			}
			BattleScreen.itemDescriptions[slotIndex][ entryIndex] = null;
		}
		else if( entryType == 7 )
		{
			// Both indexes come from animLoop, and countMatchingItems takes them together with
			// entryIndex; the code reads a nonzero hitFlag afterwards as a match.
			int baseIndex = BattleScreen.animLoop[ animIndex( 37 ) ];
			int pairIndex = BattleScreen.animLoop[ animIndex( 38 ) ];
			countMatchingItems( entryIndex, baseIndex, pairIndex );
			if( BattleScreen.hitFlag != 0 )
			{
				BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( BattleScreen.dropTable[0] );
				boolean equipped = false;
				// Three slots at baseIndex+16, +18 and +20 are compared with currentSlot; any
				// match adds string 402 to the description.
				for( int attempt = 0; attempt < 3; ++attempt )
				{
					if( BattleScreen.statValues[ baseIndex + 16 + attempt * 2] == BattleScreen.currentSlot )
					{
						equipped = true;
						break;
					}
				}
				// When dropTable[6] is 2 the description comes from dropTable[1]; otherwise it is
				// the fixed string 481.
				if(  BattleScreen.dropTable [6] == 2 )
				{
					BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen
					        .getString(  BattleScreen.dropTable [1] );
				}
				else
				{
					BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen.getString( 481 );
				}
				
				
				if( equipped )
				{
					BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen.itemDescriptions[slotIndex][ entryIndex] + " "
					        + BattleScreen.getString( 402 );
				}
			}
			else
			{
				unavailable = 1;
			}
		}
		else if( entryType == 8 )
		{
			// Called with -1 and 3 in place of the anim-derived indexes; after a hit,
			// findTallySlot finds the itemData entry whose low 16 bits give the count.
			countMatchingItems( entryIndex, -1, 3 );
			if( BattleScreen.hitFlag != 0 )
			{
				int tallySlot = BattleScreen.findTallySlot( BattleScreen.currentSlot );
				BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( BattleScreen.dropTable[0] ) + " x"
				        + ( BattleScreen.itemData[ tallySlot ] >> 0 & '\uffff' );
			}
			else
			{
				unavailable = 1;
			}
			BattleScreen.itemDescriptions[slotIndex][ entryIndex] = null;
		}
		else if( entryType == 5 || entryType == 6 )
		{
			// Only non -1 ids count toward entryIndex, so the pairs (-1, 7), (4, -1) and (9, 2)
			// make entry 1 of a type-5 menu load skill 9.
			int column = entryType == 5 ? 0 : 1;
			int shown = 0;
			int index = 0;
			while( true )
			{
				// If fewer than entryIndex+1 ids are present, the loop ends at 128 and the labels
				// keep their old values.
				if( index < 128 )
				{
					int id;
					if( ( id = BattleScreen.charWidths2[ column + index * 2] ) != -1 )
					{
						if( shown == entryIndex )
						{
							loadSkill( id );
							BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen
							        .getString( BattleScreen.dropTable[1] );
							BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen
							        .getString( 480 );
							break;
						}
						++shown;
					}
					++index;
					continue;
				}
				break;
			}
		}
		else if( entryType == 9 )
		{
			// dropIds is indexed directly by entryIndex, so it must have at least as many entries
			// as the menu.
			loadItem( BattleScreen.dropIds[ entryIndex] );
			BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( BattleScreen.dropTable[0] );
			BattleScreen.itemDescriptions[slotIndex][ entryIndex] = null;
		}
		// Types 10 and 11 keep the labels they already have
		else if( entryType != 10 && entryType != 11 )
		{
			// Entries are two-word pairs starting at itemId+8, and this uses the second word;
			// entry 2 reads itemId+13.
			int recordIndex = itemId + 8 + entryIndex * 2 + 1;
			// For menu kind 1 when loadGameScreen is false, entries from 1 upward skip one pair,
			// so the pair for entry 1 is never shown.
			if( BattleScreen.itemTypes[slotIndex] == 1 && !GameMidlet.loadGameScreen
			        && entryIndex >= 1 )
			{
				recordIndex += 2;
			}
			// Low 16 bits give the text id and high 16 bits the description id; a word of
			// (402<<16)|300 gives text 300 and description 402.
			BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( ( textOverride == 1023
			                ? BattleScreen.recordData[ recordIndex] : textOverride ) >> 0 & '\uffff' );
			BattleScreen.itemDescriptions[slotIndex][ entryIndex] = BattleScreen
			        .getString( BattleScreen.recordData[ recordIndex] >> 16 & '\uffff' );
		}
		// Resets animLoop for this slot whenever its animState is 1, after the labels are built.
		if( BattleScreen.animState[ slotIndex] == 1 )
		{
			BattleScreen.animLoop[ slotIndex] = 0;
		}
		// Runs last so it replaces whatever type 7 or 8 wrote.
		if( unavailable != 0 )
		{
			BattleScreen.itemTexts[slotIndex][ entryIndex] = BattleScreen.getString( 484 );
			BattleScreen.itemDescriptions[slotIndex][ entryIndex] = null;
		}
	}

	/**
	 * Creates a PNG image from pixel data
	 */

	private static synchronized javax.microedition.lcdui.Image createImage( int offset1, int offset2,
	        int paletteSize, byte[] pixels, byte[] palette, int transparentCount, int transform, int pixelOffset,
	        int paletteOffset, boolean row )
	{
		// Transforms 4 to 7 read the source transposed, so output width and height trade places;
		// from here on offset1 is output width and offset2 is output height.
		if( transform > 3 )
		{
			int i = offset1;
			offset1 = offset2;
			offset2 = i;
		}
		
		// Each scanline takes offset1 pixel bytes plus one filter byte. The palette takes 3 bytes
		// per entry, and the extra 80 hold the fixed header, chunk framing, zlib bytes and footer.
		BattleScreen.bufferSize = paletteSize * 3 + ( offset1 + 1 ) * offset2 + 80;
		if( transparentCount > -1 )
		{
			// A tRNS chunk adds 4 length, 4 type, transparentCount+1 data and 4 CRC bytes, which
			// is 13+transparentCount.
			BattleScreen.bufferSize += 13 + transparentCount;
		}
		BattleScreen.headerBytes = new byte[ BattleScreen.bufferSize];
		for( int i = 0; i < BattleScreen.pngHeader.length; ++i )
		{
			BattleScreen.headerBytes[i] = BattleScreen.pngHeader[i];
		}
		// Only the low byte of each dimension is written, and the higher bytes come from
		// pngHeader.
		BattleScreen.headerBytes[19] = (byte) offset1;
		BattleScreen.headerBytes[23] = (byte) offset2;
		// Moves the cursor past the first chunk's data so its CRC lands there.
		BattleScreen.checksumSeed = 29;
		BattleScreen.writeInt( BattleScreen.crc32( BattleScreen.headerBytes, 12, 17 ) );
		
		// PLTE chunk
		BattleScreen.writeInt( paletteSize * 3 );
		// Marks where the PLTE type starts so the CRC below covers type plus palette.
		BattleScreen.checksumLength = BattleScreen.checksumSeed;
		BattleScreen.writeInt( 1347179589L );
		// paletteOffset counts whole RGB entries, so offset 2 starts copying at palette[6].
		for( int i = 0; i < paletteSize * 3; ++i )
		{
			BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = palette[i + paletteOffset * 3];
		}
		BattleScreen.writeInt(
		    BattleScreen.crc32( BattleScreen.headerBytes, BattleScreen.checksumLength,
		                        BattleScreen.checksumSeed - BattleScreen.checksumLength ) );
		if( transparentCount > -1 )
		{
			// tRNS chunk
			BattleScreen.writeInt( transparentCount + 1 );
			BattleScreen.checksumLength = BattleScreen.checksumSeed;
			BattleScreen.writeInt( 1951551059L );
			// Entries below transparentCount get alpha 255 and entry transparentCount gets 0; with
			// a count of 3, index 3 is the transparent colour.
			for( int i = 0; i < transparentCount; ++i )
			{
				BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = -1;
			}
			BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
			BattleScreen.writeInt(
			    BattleScreen.crc32( BattleScreen.headerBytes, BattleScreen.checksumLength,
			                        BattleScreen.checksumSeed - BattleScreen.checksumLength ) );
		}
		int start;
		// IDAT chunk: zlib header followed by one stored deflate block
		BattleScreen.writeInt( ( offset1 + 1 ) * offset2 + 11 );
		// Chunk length is the scanline bytes plus 11: two zlib bytes, five stored-block header
		// bytes and four Adler-32 bytes.
		BattleScreen.checksumLength = BattleScreen.checksumSeed;
		BattleScreen.writeInt( 1229209940L );
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 120;
		
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = -38;
		// Block header byte 1 marks this as the final block, stored without compression.
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 1;
		// LEN is written little-endian, low byte first, unlike the big-endian PNG fields.
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] =
		    (byte) ( ( offset1 + 1 ) * offset2 & 255 );
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] =
		    (byte) ( ( offset1 + 1 ) * offset2 >>> 8 & 255 );
		// NLEN is the one's complement of LEN; reading two bytes back pairs each complement with
		// its LEN byte.
		BattleScreen.headerBytes[BattleScreen.checksumSeed] =
		    (byte) ~BattleScreen.headerBytes[ BattleScreen.checksumSeed - 2];
		++BattleScreen.checksumSeed;
		BattleScreen.headerBytes[BattleScreen.checksumSeed] =
		    (byte) ~BattleScreen.headerBytes[ BattleScreen.checksumSeed - 2];
		++BattleScreen.checksumSeed;
		// Start of the uncompressed data, which the Adler-32 loop sums.
		int dataStart = BattleScreen.checksumSeed;
		int outer;
		int inner;
		// Cases 0 to 3 copy rows normally, mirrored left-right, flipped top-bottom, or both. Cases
		// 4 to 7 walk source columns, stepping by the source width, which is now offset2.
		switch( transform )
		{
			case 0:
			    outer = pixelOffset;
			    for( inner = 0; inner < offset2; ++inner )
			    {
				    // Filter type 0 at the start of every scanline means the bytes are stored
				    // unfiltered.
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( int column = 0; column < offset1; ++column )
				    {
					    // With row set, pixels are packed two per byte with the even index in the
					    // high nibble, so index 5 reads the low nibble of pixels[2].
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[outer >> 1]
						                 >> ( ( outer & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[ outer];
					    }
					    ++BattleScreen.checksumSeed;
					    ++outer;
				    }
			    }
			    break;
			// Each output row starts at the last pixel of the source row and walks back.
			case 1:
			    outer = 0;
			    while( outer < offset2 )
			    {
				    int source = ( outer + 1 ) * offset1 - 1 + pixelOffset;
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    --source;
				    }
				    ++outer;
			    }
			    break;
			// Output row r reads source row offset2-1-r from left to right.
			case 2:
			    outer = 0;
    			while( outer < offset2 )
			    {
				    int source = ( offset2 - outer - 1 ) * offset1 + pixelOffset;
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    ++source;
				    }
				    ++outer;
			    }
			    break;
			// Starts at the last pixel of source row offset2-1-r and walks back, which combines
			// both flips.
			case 3:
			    outer = 0;
			    while( outer < offset2 )
			    {
				    int source = ( offset2 - outer ) * offset1 - 1 + pixelOffset;
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    --source;
				    }
				    ++outer;
			    }
			    break;
			// Output row r is source column r read from the bottom row up. With a 3-wide, 2-high
			// source, the rows read indexes 3,0 then 4,1 then 5,2.
			case 4:
			    start = ( offset1 - 1 ) * offset2 + pixelOffset;
			    outer = 0;
			    while( outer < offset2 )
			    {
				    int source = start + outer;
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    source -= offset2;
				    }
				    ++outer;
			    }
			    break;
			// Output row r is source column r read from the top down.
			case 5:
			    start = offset2 + pixelOffset - 1;
			    outer = 0;
			    while( outer < offset2 )
			    {
				    int source = start - ( offset2 - outer - 1 );
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    source += offset2;
				    }
				    ++outer;
			    }
			    break;
			// Output row r is source column offset2-1-r read from the bottom up.
			case 6:
			    start = ( offset1 - 1 ) * offset2 + pixelOffset;
			    outer = 0;
			    while( outer < offset2 )
			    {
				    int source = start + ( offset2 - outer - 1 );
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    source -= offset2;
				    }
				    ++outer;
			    }
			    break;
			// Output row r is source column offset2-1-r read from the top down.
			case 7:
			    start = offset2 + pixelOffset - 1;
			    outer = 0;
			    while( outer < offset2 )
			    {
				    int source = start - outer;
				    BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = 0;
				    for( inner = 0; inner < offset1; ++inner )
				    {
					    if( row )
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        (byte) ( pixels[source >> 1]
						                 >> ( ( source & 1 ) == 0 ? 4 : 0 )
						                 & 15 );
					    }
					    else
					    {
						    BattleScreen.headerBytes[ BattleScreen.checksumSeed] =
						        pixels[source];
					    }
					    ++BattleScreen.checksumSeed;
					    source += offset2;
				    }
				    ++outer;
			    }
			    break;
			default:
			    break;
		}
		// Adler-32 of the stored data: outer holds the low sum, start the high sum
		start = 0;
		outer = 1;
		// Sums every filter byte and pixel byte modulo 65521, starting the low sum at 1 as
		// Adler-32 requires.
		for( int column = 0; column < ( offset1 + 1 ) * offset2; ++column )
		{
			outer = ( outer + ( BattleScreen.headerBytes[ dataStart + column] & 255 ) ) % 65521;
			start = ( start + outer ) % 65521;
		}
		// The Adler-32 ends the zlib stream inside IDAT, before the chunk CRC.
		BattleScreen.writeInt( start << 16 | outer );
		BattleScreen.writeInt(
		    BattleScreen.crc32( BattleScreen.headerBytes, BattleScreen.checksumLength,
		                        BattleScreen.checksumSeed - BattleScreen.checksumLength ) );
		for( outer = 0; outer < BattleScreen.pngFooter.length; ++outer )
		{
			BattleScreen.headerBytes[ BattleScreen.checksumSeed++] = BattleScreen.pngFooter[outer];
		}
		// The byte array is decoded as a PNG up to the cursor, so any unused tail of the buffer is
		// ignored.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage( BattleScreen.headerBytes, 0,
		                                       BattleScreen.checksumSeed );
		// Drops the buffer after decoding; the next call allocates a fresh one sized for its
		// image.
		BattleScreen.headerBytes = null;
		return image;
	}

	/**
	 * Writes the low 32 bits big-endian at the cursor and moves it forward by four, as PNG
	 * lengths, types and CRCs need.
	 */
	private static void writeInt( long value )
	{
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] =
		    (byte) ( value >>> 24 & 255L );
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] =
		    (byte) ( value >>> 16 & 255L );
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] =
		    (byte) ( value >>> 8 & 255L );
		BattleScreen.headerBytes[ BattleScreen.checksumSeed++] =
		    (byte) ( value & 255L );
	}

	/**
	 * Table-driven CRC-32 starting from all ones, reading the table with the low byte of crc XOR
	 * data.
	 */
	private static long crc32( byte[] bytes, int start, int length )
	{
		int crc = -1;
		while( --length >= 0 )
		{
			crc = BattleScreen.crcTable[( crc ^ bytes[start++] ) & 255] ^ crc >>> 8;
		}
		// Inverts the result and masks it to an unsigned 32-bit value inside a long, ready for
		// writeInt.
		return ~crc & 4294967295L;
	}

}
