/*
 * Plays one looping WAV resource through a single static Player shared by all calls. play builds
 * the player on first use, realizes it, registers a listener and starts it. The listener starts
 * the player again whenever it reports end of media, so the track repeats until stop closes and
 * clears the player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MusicPlayer implements PlayerListener 
{


	private static Player player;
	private static int trackIndex;
	private static MusicPlayer instance;


	public final void playerUpdate(Player player, String event, Object eventData) 
	{
		try
		{
			// resume acts only in the REALIZED or PREFETCHED state, which is where the player sits
			// after stopping at end of media.
			if ( event.equals(END_OF_MEDIA) )
				MusicPlayer.resume();
		} 
		catch (Exception ex){}
	}


public static void play (int index)
{	
	// only one track is used, whatever index is passed
	trackIndex = 1;
	instance = new MusicPlayer();
	
	if(player==null)
	{
		
		InputStream stream = null;
		try
		{
			stream = "".getClass().getResourceAsStream( "/"+"bgm"+
				trackIndex +".wav" );
			player = Manager.createPlayer(stream,"audio/x-wav");
			
			 while ( player.getState() != Player.UNREALIZED )  Thread.yield();

			 player.realize();

			 while ( player.getState() != Player.REALIZED ) Thread.yield();

				player.addPlayerListener(instance);
		}
		catch (Exception ex)
		{
			// Clearing player lets a later play call try loading again. If the lookup left stream
			// null, close throws and that exception is swallowed.
			player = null;
			try
			{
				stream.close();
			}
			catch (Exception closeEx){}
		}

	}

	// A player already STARTED is left running, so a repeated play call does not restart the
	// track.
	if (player != null && player.getState() != Player.STARTED )
		resume();	}

	private static void resume() 
	{
		if (player != null && (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED) )
			try
			{
				player.start();
			}
			catch (Exception ex){}
	}


	static void stop() 
	{

		// The attempt repeats until player is cleared, so an exception from stop or close leads to
		// another try.
		while(player != null)
			try 
			{
				if (player.getState() == Player.STARTED)	player.stop();
				player.close();
				player = null;
			}
			catch (Exception ex){}
			instance = null;
	}

	
}
