/*
 * MIDlet that creates the one GameMap on its first start, passing itself, and reports pause and
 * destroy straight back to the platform.
 */
import javax.microedition.midlet.MIDlet;

public class SCC extends MIDlet 
{

	private static GameMap game;

	
	protected final void pauseApp()
	{
		notifyPaused();
	}

	
	protected final void startApp()
	{
		if( game == null )
			game = new GameMap(this);
	}


	protected final void destroyApp(boolean unconditional)
	{	
		notifyDestroyed();
	}
}
