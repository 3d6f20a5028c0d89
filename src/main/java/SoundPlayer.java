/*
 * Keeps raw sound clips read from the binary pack, one slot per clip index with a format tag, and
 * plays them one at a time through a single MIDP Player. setClipCount must size the slots before
 * loadClip fills them. playClip stops the current sound, builds a player unless the clip is
 * already the current one, and starts it once or looping. Turning sound off or a player error
 * releases the player and resets currentClip to -1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
	private Player player;
	private byte sounds[][];
	private int soundTypes[];
	private int soundCount;
	
	public int currentClip;
	public boolean looping;
	public static boolean soundEnabled;
	public boolean playing = false;
	
	public SoundPlayer()
	{
		player = null;
		soundEnabled = true;
		currentClip = -1;
		looping = false;
		
		soundTypes = null;
		sounds = null;
		soundCount = 0;
	}

	/**
	 * Clips are kept up to the smaller of the old and new counts, and added slots start empty, so
	 * growing from 0 to 11 leaves all 11 slots null.
	 */
	public final void setClipCount(int count)
	{
		byte[][] tempSounds = sounds;
		int[] tempSoundsTypes = soundTypes;
		
		sounds = new byte[count][];
		soundTypes = new int[count];
		if(tempSounds != null)
		{
			for(int i = 0; i < soundCount && i < count; i++)
			{
				sounds[i] = tempSounds[i];
				soundTypes[i] = tempSoundsTypes[i];
			}
		}
		
		for(int i = soundCount; i < count; i++)
		{
			sounds[i] = null;
			soundTypes[i] = 0;
		}
		soundCount = count;
	}
	
	public final void setSoundEnabled(boolean isEnabled)
	{
		if(!isEnabled)
			releasePlayer();
		
		soundEnabled = isEnabled;
	}
	
	private void releasePlayer()
	{
		stopClip();
		currentClip = -1;
		looping = false;
		playing = false;
		if(player != null)
		{
			try
			{
				player.deallocate();
				player.close();
			}
			catch(IllegalStateException e){}
			player = null;
		}
	}
	
	public final boolean loadClip(int clipIndex)
	{
		if(clipIndex >= soundCount)
			return false;
			
		try
		{
			DataInputStream stream = GameCore.openBinEntry(clipIndex, 13);
			int length = stream.readInt(); 
			// The length field counts the 4-byte type int, so the payload is length minus 4. A
			// length below 4, a bad index or a read failure is caught and returns false.
			byte[] data = new byte[length - 4];
			int dataType = stream.readInt();
			stream.readFully(data);
				
			sounds[clipIndex] = data;
			soundTypes[clipIndex] = dataType;
			return true;
		}
		catch (Exception e){ return false; }
	}
	
	
	private void preparePlayer(int clipIndex)
	{
		// A clip that is already current reuses its prepared player instead of being rebuilt.
		if(!soundEnabled || sounds[clipIndex] == null || currentClip == clipIndex)
			return;
			
		String soundType = null;
		// format tags hold the ASCII bytes of the file extension
		switch(soundTypes[clipIndex])
		{
			case 6385010:
				soundType = "audio/amr";
			break;
			
			case 7170404:
				soundType = "audio/midi";
			break;
			
			case 7823734:
				soundType = "audio/x-wav";
			break;
		};	
			
		// currentClip is set again only after realize and prefetch succeed, so a failure leaves it
		// at -1.
		releasePlayer();
		
		try 
		{
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[clipIndex]), soundType);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			currentClip = clipIndex;
		}
		catch(IOException e)
		{
			releasePlayer();
		}
		catch(MediaException e)
		{
			releasePlayer();
		}
		catch(RuntimeException e)
		{
			releasePlayer();
		}
	}
	
	public final void playClip(int clipIndex, boolean loop)
	{
		if(!soundEnabled || clipIndex < 0 || sounds[clipIndex] == null)
			return;
		
		stopClip();
		preparePlayer(clipIndex);
		looping = loop;
		try
		{
			// A loop count of -1 repeats without end and 1 plays once.
			if(player.getState() != Player.STARTED && player.getState() != Player.CLOSED)
			{
				if(loop)
					player.setLoopCount(-1);
				else
					player.setLoopCount(1);
			}
			
			// Only a prefetched player is started; any other state leaves playing false.
			if(player.getState() == Player.PREFETCHED && player.getState() != Player.CLOSED)
			{
				player.start();
				playing = true;
			}
		}
		catch(Exception e)
		{
			releasePlayer();
		}
	}

	public final void stopClip()
	{
		if(!soundEnabled)
			return;
			
		if(playing)
		{
			try{
				if(player != null)
				{
					if(player.getState() == Player.STARTED)
					{
						if(player.getState() != Player.CLOSED)
						{
							// stop is called repeatedly until the player reports PREFETCHED.
							while(player.getState() != Player.PREFETCHED)
								player.stop();
						}
						playing = false;
					}
					else
						currentClip = -1;
				}
			}
			catch (IllegalStateException e){ releasePlayer(); }
			catch (MediaException e){ releasePlayer(); }
		}
	}	
	
	public final void playerUpdate(Player source, String event, Object eventData)
	{
		if(event == PlayerListener.ERROR)
			releasePlayer();
	}
}
