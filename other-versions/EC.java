/*
 * Runs the game's MIDlet lifecycle and keeps its data across runs: game state, downloaded content
 * packs and the sound setting each go to their own record store, one record per store. Packs
 * arrive over HTTP POST, where fetchDataList gets a list of ids with descriptions and downloadData
 * fetches one pack by id and hands it to addPack. packs and packsHeaders are parallel arrays that
 * addPack, removePack and loadPacks replace whole. Each writer and its reader, such as saveState
 * and loadState or savePacks and loadPacks, must agree on field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class EC extends MIDlet
{
	public GameCanvas canvas;
	
	
	/**
	 * Entry i of packs is the body whose 96-byte header is entry i of packsHeaders, so both arrays
	 * always change together.
	 */
	public static byte packs[][] = new byte[0][];
	public static byte packsHeaders[][] = new byte[0][];
	
	public static boolean isGameSaved = false;
	
	public EC()
	{
	}
	
	public void pauseApp()
	{
		if(canvas != null)
			canvas.hideNotify();
	}
	
	public void startApp()
	{
		// The first call builds the canvas, and later calls after a pause only notify it again.
		if(canvas == null)
			canvas = new GameCanvas(this);
		else
			canvas.showNotify();
		
		Display.getDisplay(this).setCurrent(canvas);
	}

	public synchronized void destroyApp(boolean unconditional)
	{
		if(canvas != null)
			GameCanvas.stopThread();
			
		notifyDestroyed();
	}
	
	
	public static void setPaused(boolean isPaused)
	{
		// Repeated calls with an unchanged state return early, so the stored clip is not
		// overwritten by a second pause.
		if(isPaused == Battle.isAutoplay)
			return;

		Battle.isAutoplay = isPaused;
		// On pause the playing clip index is kept in menuRows and playback stops, and on resume it
		// is restored and replayed only when sound is enabled and the index is not negative.
		if(Battle.isAutoplay)
		{
			Battle.menuOffset = 0;
			Battle.menuRows = Battle.canvasControl.currentClip;
			Battle.canvasControl.stopClip();
		}
		else
		{
			Battle.canvasControl.currentClip = Battle.menuRows;
			if(Battle.canvasControl != null && SoundPlayer.soundEnabled && Battle.canvasControl.currentClip >= 0)
				Battle.canvasControl.playClip(Battle.canvasControl.currentClip, Battle.canvasControl.looping);
		}
	}
	
	public static void drawOverlay(Graphics g)
	{
		String str1 = new String(Battle.getString(325));
		String str2 = new String(Battle.getString(326));
		
		g.setColor(0x000000);
		g.fillRect(0, 0, Battle.screenWidth, Battle.screenHeight);
		
		int w = Battle.measureText(str2);
		int x = Battle.cameraOffsetX - (w >> 1) - 7;
		int y = Battle.cameraOffsetY - (Battle.fileIndex >> 1) - 7;
		// The box fits the second string plus 7 pixels per side and is two text lines tall.
		int w1 = w + 14;
		int h1 = Battle.fileIndex * 2 + 14;
		
		g.setColor(0x003C58);
		g.fillRect(x, y, w1, h1);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w1, h1);
		
		// The first string shows on frames 8 to 15 of each 16, so it blinks.
		if((Battle.menuOffset & 0xF) >= 8)
			Battle.drawText(g, str1, Battle.cameraOffsetX - (Battle.measureText(str1) >> 1), Battle.cameraOffsetY - (Battle.fileIndex >> 1));
		
		Battle.drawText(g, str2, Battle.cameraOffsetX - (Battle.measureText(str2) >> 1), Battle.cameraOffsetY - (Battle.fileIndex >> 1) + Battle.fileIndex);		
	}
	
	
	public static byte[] postRequest(String url, String data) throws IOException
	{
		HttpConnection httpConnection = null;
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		try 
		{
			byte[] body = data.getBytes();
			httpConnection = (HttpConnection)Connector.open(url);
			httpConnection.setRequestMethod(HttpConnection.POST);
			httpConnection.setRequestProperty("User-Agent", "Mozilla/4.0");
			httpConnection.setRequestProperty("Connection", "close");
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConnection.setRequestProperty("Content-Length", "" + Integer.toString(body.length));
			
			dataOutputStream = httpConnection.openDataOutputStream();
			dataOutputStream.write(body);
			
			// Any status other than 200 ends the request as an IOException.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) 
			{
				throw new IOException("HTTP response code: " + responseCode);
			}
			
			dataInputStream = new DataInputStream(httpConnection.openInputStream());
			try { Thread.sleep(10000); } catch (Exception e) {}
			
			// The body starts with a 4-byte length, and exactly that many bytes are read in chunks
			// of up to 1024, so a stream that ends early throws.
			int length = dataInputStream.readInt();
			if (length < 0)
				throw new IOException();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int remaining = length;
			while (remaining > 0)
			{
				int read = dataInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
				if (read < 0)
					throw new IOException();
				buffer.write(chunk, 0, read);
				remaining -= read;
			}
			return buffer.toByteArray();
		} 
		catch (Exception e) { throw new IOException(); }
		finally 
		{
			if (dataInputStream != null){ dataInputStream.close();}
			if (dataOutputStream != null){dataOutputStream.close();}
			if (httpConnection != null) { httpConnection.close();}
		}
	}
	
	public static String[] fetchDataList()
	{
		DataInputStream stream = null;
		try
		{
			byte[] result = postRequest("http://ext.publisher.example/index.php", "platform=j2me&lang=" + "EN".toLowerCase() + "&build=" + "res100k" + "&version=" + "1.0.8");
			stream = new DataInputStream(new ByteArrayInputStream(result));
			
			// A status other than 0 or any read failure gives null.
			int status = stream.readInt();
			if(status != 0)
			{
				stream.close();
				return null;
			}

			int count = stream.readInt();
			// Each entry holds at least two 4-byte lengths, so after the 8 bytes of status and
			// count a body of 40 bytes allows at most (40 - 8) / 8 = 4 entries.
			if(count < 0 || count > (result.length - 8) / 8)
			{
				stream.close();
				return null;
			}
			// Ids go to even slots and descriptions to the odd slot after them.
			String[] dataList = new String[count * 2];
				
			for(int i = 0; i < count; i++)
			{
				String dataId = "";
				String desc = "";
				
				int length = stream.readInt();
				for(;length > 0; length--)
					dataId += (char)stream.readUnsignedByte();
					
				length = stream.readInt();
				for(;length > 0; length--)
					desc += (char)stream.readUnsignedByte();
				
				dataList[i * 2 + 0] = dataId;
				dataList[i * 2 + 1] = desc;
			}
			
			stream.close();
			return dataList;
				
		}
		catch(IOException e)
		{
			return null;
		}
	}


	public static boolean downloadData(String dataId)
	{
		DataInputStream stream = null;
		try
		{
			byte[] result = postRequest("http://ext.publisher.example/index.php", "platform=j2me&lang=" + "EN".toLowerCase() + "&build=" + "res100k" + "&version=" + "1.0.8" + "&dataid=" + dataId);
			stream = new DataInputStream(new ByteArrayInputStream(result));
			int status = stream.readInt();
			
			// Status 1 means everything after the 4-byte status is the pack body, and any other
			// status returns false without changing packs.
			if(status == 1)
			{
				byte[] data = new byte[result.length - 4];
				System.arraycopy(result, 4, data, 0, result.length - 4);
				stream.close();
				
				// header: 32 bytes of the data id, then 64 zeroed bytes
				byte[] header = new byte[96];
				// Ids longer than 32 characters are cut to 32, and each character keeps only its
				// low 8 bits.
				for(int i = 0; i < 32; i++)
				{
					if(i < dataId.length())
						header[i] = (byte)dataId.charAt(i);
				}
				// The last 64 bytes form the description part, which readHeaderString with part 2
				// reads back as empty.
				for(int i = 32; i < 96; i++)
					header[i] = 0;
				
				addPack(header, data);
				return true;
			}	
		
			stream.close();
			return false;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	
	public static void addPack(byte[] header, byte[] data)
	{
		byte[][] tempPacksData = packs;
		byte[][] tempPacksHeaders = packsHeaders;
		
		packs = new byte[tempPacksData.length + 1][];
		packsHeaders = new byte[tempPacksData.length + 1][];
		
		int i = 0;
		for(i = 0; i < tempPacksData.length; i++)
		{
			packs[i] = tempPacksData[i];
			packsHeaders[i] = tempPacksHeaders[i];
		}
		
		packs[i] = data;
		packsHeaders[i] = header;
		// Called after both arrays hold the new pack, so the index is rebuilt from the full list.
		Battle.loadImageIndex();
	}
	
	public static void removePack(int index)
	{
		byte[][] tempPacksData = packs;
		byte[][] tempPacksHeaders = packsHeaders;
	
		// index must lie from 0 to length - 1, and the second loop moves each later pack down one
		// slot.
		packs = new byte[tempPacksData.length - 1][];
		packsHeaders = new byte[tempPacksData.length - 1][];
	
		int i = 0;
		for(i = 0; i < index; i++)
		{
			packs[i] = tempPacksData[i];
			packsHeaders[i] = tempPacksHeaders[i];
		}
		
		for(i = index; i < tempPacksData.length - 1; i++)
		{
			packs[i] = tempPacksData[i + 1];
			packsHeaders[i] = tempPacksHeaders[i + 1];
		}
		System.gc();
		Battle.loadImageIndex();
	}
	
	
	public static String readHeaderString(int index, int headerPart)
	{
		String str = "";
		int len = 0, start = 0;
		
		// Part 0 reads bytes 0 to 31 and part 2 bytes 32 to 95, and any other part gives an empty
		// string; reading stops at the first zero byte.
		if(headerPart == 0)
		{
			len = 32;
			start = 0;
		}
		else if(headerPart == 2)
		{
			len = 64;
			start = 32;
		}
		for(int i = 0; i < len; i++)
		{
			byte ch = packsHeaders[index][start + i];
			if(ch == 0)
				break;
			str += (char)ch;
		}
		return str;
	}
	
	public static boolean isPackExists(int packId)
	{
		String str = "";
		for(int i = 0; i < packs.length; i++)
		{
			str = readHeaderString(i, 0);
			// Only ids 1 and 2 can match, by the exact header names, and any other packId returns
			// false.
			if(str.compareTo("expansion1") == 0 && packId == 1)
				return true;
			if(str.compareTo("expansion2") == 0 && packId == 2)
				return true;
		}
		return false;
	}


	public static void writeRecord(String recordName, byte[] data)
	{
		try
		{
			// Deleting the store first leaves the new data as its only record.
			try { RecordStore.deleteRecordStore(recordName); } catch (RecordStoreNotFoundException rse){}
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			try { rs.addRecord(data, 0, data.length); }
			finally { rs.closeRecordStore(); }
		}
		catch (RecordStoreException rse){}
	}

	public static byte[] readRecord(String recordName)
	{
		try
		{
			byte[] data = null;
			// Creating a missing store makes it return null as no record, and any exception also
			// gives null.
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			if(re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				data = rs.getRecord(recordId);
			}
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e){ return null; }
	}


	public static void saveState()
	{
		try
		{
			int id = 0;
		
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
		
			// The record is 1298 bytes: the flag byte, 4 + 152 for cursorPos and stats, 16 for
			// four ints, 512 for the skills, 4 + 520 for coins and entries, 9 flag bytes and 80
			// for the ten id and score pairs.
			dataStream.writeByte(1);
			dataStream.writeInt(Battle.cursorPos);//cursorPos
			for(id = 0; id < 38; id++)
				dataStream.writeInt(Battle.stats[id]);//stats
		
			dataStream.writeInt(Battle.mapId);//mapid
			// These are saved 4 above the held values and loaded without subtracting, so an animX
			// of 28 is stored as 32 and loads back as 32.
			dataStream.writeInt(Battle.animX + 4);//animx
			dataStream.writeInt(Battle.animY + 4);//animy
				
			dataStream.writeInt(Battle.viewRows);//viewSize
		
			for(id = 0; id < 256; id++)
				dataStream.writeShort(Battle.skillList[id]);//skills
				
			dataStream.writeInt(Battle.coinCount);//coins
			for(id = 0; id < 130; id++)//entries
				dataStream.writeInt(Battle.entries[id]);
					
			for(id = 0; id < 9; id++)//playerFlags
				dataStream.write(Battle.playerFlags[id]);
					
			for(id = 0; id < 10; id++)//enemyid, enemyscore
			{
				dataStream.writeInt(Battle.enemyIds[id]);
				dataStream.writeInt(Battle.highScoreLevels[id]);
			}
				
			dataStream.close();
			writeRecord("BBB_EC", byteStream.toByteArray());
			byteStream.close();
				
			isGameSaved = true;
		}
		catch (IOException e){	}
	}

	public static void loadState()
	{
		byte[] data = readRecord("BBB_EC");
		if(data == null)
		{
			Battle.resetState();
			isGameSaved = false;
			return;
		}
		
		// Defaults come first, so if the record ends early the caught EOFException leaves the
		// fields not yet read at their reset values.
		Battle.resetState();
		try
		{
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
			int id = 0;
			
			isGameSaved = dataStream.readByte() != 0;
			Battle.cursorPos = dataStream.readInt();
			for(id = 0; id < 38; id++)
				Battle.stats[id] = dataStream.readInt();
			Battle.mapId = dataStream.readInt();
			Battle.animX = dataStream.readInt();
			Battle.animY = dataStream.readInt();
			// The saved map id goes into deadline while mapId becomes -1.
			Battle.deadline = Battle.mapId;
			Battle.mapId = -1;
				
			// With the loaded animX of 32 this gives 32 / 16 = 2, and any remainder below 16 is
			// dropped.
			Battle.cursorRow2 = Battle.animX / 16;
			Battle.dataIndex = Battle.animY / 16;
			Battle.viewRows = dataStream.readInt();
			for(id = 0; id < 256; id++)
				Battle.skillList[id] = (short)dataStream.readShort();
			Battle.coinCount = dataStream.readInt();
			for(id = 0; id < 130; id++)
				Battle.entries[id] = dataStream.readInt();
			for(id = 0; id < 9; id++)
				Battle.playerFlags[id] = (byte)dataStream.readByte();
			for(id = 0; id < 10; id++)
			{
				Battle.enemyIds[id] = dataStream.readInt();
				Battle.highScoreLevels[id] = dataStream.readInt();
			}
				
			dataStream.close();
		}
		catch (IOException e){}
	}
	
	public static void savePacks()
	{
		try
		{
			int i = 0;
			
			int size = 0;
			// The buffer size is exact: 4 for the count plus, per pack, 4 + body + 4 + header, so
			// one pack of 1000 bytes with a 96-byte header needs 1108.
			size += 4;
			for(i = 0; i < packs.length; i++)
			{
				size += packs[i].length;			
				size += 4;
				size += packsHeaders[i].length;	
				size += 4;
			}
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size);
			DataOutputStream dataStream = new DataOutputStream(byteStream);
		
			dataStream.writeInt(packs.length);
			for(i = 0; i < packs.length; i++)
			{
				dataStream.writeInt(packs[i].length);
				dataStream.write(packs[i], 0, packs[i].length);
				dataStream.writeInt(packsHeaders[i].length);
				dataStream.write(packsHeaders[i], 0, packsHeaders[i].length);				
			}
				
			dataStream.close();
			writeRecord("BBB_EPACK", byteStream.toByteArray());
			byteStream.close();
		}
		catch (IOException e){	}
	}

	public static void loadPacks()
	{
		try
		{
			DataInputStream stream = null;
		
			RecordStore rs = RecordStore.openRecordStore("BBB_EPACK", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			// With no record the stream stays null, so the read below throws and the catch leaves
			// both arrays empty, as it does for a short or bad record.
			if(re.hasNextElement())
			{
				int recordId = re.nextRecordId(); 
				stream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
			}
			rs.closeRecordStore();
		
			packs = new byte[stream.readInt()][];
			packsHeaders = new byte[packs.length][];
			for(int i = 0; i < packs.length; i++)
			{
				int length = stream.readInt();
				byte[] temp = new byte[length];
				stream.readFully(temp);
				packs[i] = temp;
			
				length = stream.readInt();
				temp = new byte[length];
				stream.readFully(temp);
				packsHeaders[i] = temp;		
			}
		
			stream.close();
		}
		catch (Exception e){	packs = new byte[0][]; packsHeaders = new byte[0][];		}
	}
	
	public static void saveSound()
	{
		byte[] data = new byte[1];
		data[0] = (byte)(SoundPlayer.soundEnabled ? 1 : 0);
		writeRecord("BBB_EC_SOUND", data);
	}
	
	public static void loadSound()
	{
		byte[] data = EC.readRecord("BBB_EC_SOUND");
		// A missing record means sound on, and otherwise only a stored 1 enables it.
		SoundPlayer.soundEnabled = data == null ? true : data[0] == 1;
	}
}
