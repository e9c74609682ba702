import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and the world: loads the data, places the level's entities, runs the frame loop
 * and draws the play area (x 0..176, y 18..190) between the two HUD bars.
 */
public final class GameMap extends Canvas implements Runnable
{
	/**
	 * 80 ms a frame, 12.5 frames a second.
	 */
	private static final int FRAME_MS = 80;
	private static final int[] TILE_COLORS = { 0x3C6E2E, 0x4A7A34, 0x6B5A3A, 0x7A6A48, 0x2E5A9A, 0x3A6AAA, 0x707070, 0x606060, 0x505050, 0x202020 };
	// held direction keys (1 up, 2 right, 4 down, 8 left) to a facing, -1 for none
	private static final int[] KEY_FACINGS = { -1, 0, 2, 1, 4, -1, 3, 2, 6, 7, -1, 0, 5, 6, 4, -1 };

	/** By id. */
	static Entity[] entities = new Entity[256];
	/** The entities in the world: hero [0, rangeBounds[1]), allies to rangeBounds[2], monsters 16-31 to rangeBounds[3], the rest to entityCount. */
	static Entity[] entityList = new Entity[256];
	/**
	 * rangeBounds[0] stays 0; addToList and step keep [1] to [3] as the group ends.
	 */
	static int[] rangeBounds = new int[4];
	static int entityCount;
	static int gameState, phase, tick;
	static Entity focused;
	/** A record of four bytes per kind: sprite (an effect's first frame), hit box size, 0 turning sprite / 1 plain sprite / 2 effect, flags (16 flies). */
	static byte[] kindTable = new byte[256];
	/** By id: where that entity's kind record starts in kindTable. */
	static int[] kindOffset = new int[256];
	static Image[] images;
	static Sprite[] sprites;
	static SpriteRenderer effects;
	static Graphics graphics;
	static String[] messages;
	static String[] messageQueue = new String[3];
	static int messageHead, messageCount;
	private static int[] messageTimes = new int[3];

	private static byte[] tiles;
	private static int mapWidth, mapHeight;
	private static int[][] records = new int[256][];
	private static Entity[] drawOrder = new Entity[256];
	/** The entities of this frame's updates; those they spawn update from the next frame on. */
	private static Entity[] updateOrder = new Entity[256];
	private static byte[] text;
	private static int textPos;
	private static int heldKeys;

	private final MIDlet midlet;
	private boolean running = true;

	GameMap( MIDlet midlet )
	{
		this.midlet = midlet;
		setFullScreenMode( true );
		try
		{
			loadData();
			loadLevel( "/level1" );
		}
		catch ( IOException ex )
		{
			throw new RuntimeException( ex.toString() );
		}
		Display.getDisplay( midlet ).setCurrent( this );
		MusicPlayer.play( 1 );
		new Thread( this ).start();
	}

	public void run()
	{
		Session.startTime = System.currentTimeMillis();
		while ( running )
		{
			Session.frameTime = System.currentTimeMillis();
			Session.nextTime = Session.frameTime + FRAME_MS;
			step();
			repaint();
			serviceRepaints();
			Session.lastUpdate = System.currentTimeMillis();
			Session.elapsed = Session.lastUpdate - Session.startTime;
			// A frame that overran its 80 ms starts the next at once.
			if ( Session.nextTime > Session.lastUpdate )
				try
				{
					Thread.sleep( Session.nextTime - Session.lastUpdate );
				}
				catch ( InterruptedException ex ) {}
		}
	}

	/** One frame: the camera on the hero, the hero's request from the held keys, every active entity's update, departures, messages. */
	static void step()
	{
		tick++;
		Entity hero = Entity.localPlayer;
		// The view's top left is the hero less half the view, held inside the map (45056 = 176 px,
		// 44032 = 172 px). min comes before max, so a map smaller than the view pins the camera at
		// 0.
		Entity.cameraX = Math.max( 0, Math.min( hero.posX - 22528, ( mapWidth << 12 ) - 45056 ) );
		Entity.cameraY = Math.max( 0, Math.min( hero.posY - 22016, ( mapHeight << 12 ) - 44032 ) );
		// Six tiles.
		Entity.cameraRange = 24576;
		// Opposite keys give -1. Held keys ask for a move only while no other request waits.
		if ( KEY_FACINGS[heldKeys] != -1 && Session.pendingAction == 0 )
		{
			// One tile ahead in that facing. The hero turns even when that step is blocked.
			int x = hero.posX + ( Entity.stepOffsets[KEY_FACINGS[heldKeys]][0] << 8 );
			int y = hero.posY + ( Entity.stepOffsets[KEY_FACINGS[heldKeys]][1] << 8 );
			hero.steerTo( x, y, true );
			if ( isWalkable( x >> 8, y >> 8, false ) )
			{
				hero.goalX = x;
				hero.goalY = y;
				Session.pendingAction = 2;
			}
		}
		// The list is copied at a fixed size because addToList shifts entityList when updates
		// spawn; new entities wait a frame.
		int count = entityCount;
		System.arraycopy( entityList, 0, updateOrder, 0, count );
		for ( int i = 0; i < count; i++ )
			if ( updateOrder[i].active && updateOrder[i].thinking ) updateOrder[i].update();

		// Runs backward so a removal does not skip the next entry. An entity that stopped thinking
		// during the updates leaves here.
		for ( int i = entityCount - 1; i >= 0; i-- )
		{
			Entity e = entityList[i];
			if ( e.thinking ) continue;
			// The slot may hold a newer entity by now; only this one's entry is cleared.
			if ( entities[e.id] == e ) entities[e.id] = null;
			System.arraycopy( entityList, i + 1, entityList, i, entityCount - i - 1 );
			entityList[--entityCount] = null;
			// Each group end past the removed entry moves down by one.
			for ( int k = 1; k < 4; k++ )
				if ( i < rangeBounds[k] ) rangeBounds[k]--;
		}

		// Only the shown message counts down; the others wait their turn.
		if ( messageCount > 0 && --messageTimes[messageHead] <= 0 )
		{
			messageHead = ( messageHead + 1 ) % 3;
			messageCount--;
		}
	}

	protected void paint( Graphics g )
	{
		graphics = g;
		clipRect( g, 0, 18, 176, 172 );
		int cx = Entity.cameraX >> 8, cy = Entity.cameraY >> 8;
		// Tiles are 16 pixels, and the loops include tiles cut by the edges. Every tile id must be
		// 0 to 9 to index TILE_COLORS; off the map reads 9.
		for ( int ty = cy >> 4; ty <= ( cy + 172 ) >> 4; ty++ )
			for ( int tx = cx >> 4; tx <= ( cx + 176 ) >> 4; tx++ )
			{
				g.setColor( TILE_COLORS[tileAt( tx, ty )] );
				g.fillRect( ( tx << 4 ) - cx, ( ty << 4 ) - cy + 18, 16, 16 );
			}

		// Insertion sort by depth, rebuilt on every paint. Using > keeps list order among equal
		// depths, so later entries draw on top. pointerPressed reads this order.
		int n = entityCount;
		for ( int i = 0; i < n; i++ )
		{
			Entity e = entityList[i];
			int j = i;
			for ( ; j > 0 && drawOrder[j - 1].depth > e.depth; j-- ) drawOrder[j] = drawOrder[j - 1];
			drawOrder[j] = e;
		}
		for ( int i = 0; i < n; i++ )
			drawOrder[i].render( ( drawOrder[i].posX - Entity.cameraX ) >> 8, ( ( drawOrder[i].posY - Entity.cameraY ) >> 8 ) + 18 );

		// Full screen again for the two bars.
		clipRect( g, 0, 0, 176, 208 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 176, 18 );
		g.fillRect( 0, 190, 176, 18 );
		g.setColor( 0xFFFFFF );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		// A lastTargetId below 0 shows no foe.
		Entity foe = Session.lastTargetId >= 0 ? entities[Session.lastTargetId] : null;
		g.drawString( "HP " + Entity.localPlayer.hp + ( foe != null ? "  FOE " + foe.hp : "" ) + "  " + Session.elapsed / 1000 + "s", 2, 2, Graphics.TOP | Graphics.LEFT );
		if ( messageCount > 0 ) g.drawString( messageQueue[messageHead], 2, 192, Graphics.TOP | Graphics.LEFT );
	}

	protected void keyPressed( int keyCode )
	{
		switch ( keyCode )
		{
			case KEY_NUM1: Session.pendingAction = 3; return;
			case KEY_NUM3: Session.pendingAction = 4; return;
			case KEY_NUM7: Session.pendingAction = 10; return;
			case KEY_NUM9: Session.pendingAction = 11; return;
			case KEY_NUM0:
				running = false;
				MusicPlayer.stop();
				midlet.notifyDestroyed();
				return;
		}
		if ( getGameAction( keyCode ) == FIRE ) Session.pendingAction = 1;
		else heldKeys |= keyBit( keyCode );
	}

	protected void keyReleased( int keyCode )
	{
		heldKeys &= ~keyBit( keyCode );
	}

	private int keyBit( int keyCode )
	{
		switch ( getGameAction( keyCode ) )
		{
			case UP: return 1;
			case RIGHT: return 2;
			case DOWN: return 4;
			case LEFT: return 8;
		}
		return 0;
	}

	/** The topmost drawn entity under the pointer handles the click. */
	protected void pointerPressed( int x, int y )
	{
		// Screen to world pixels, undoing the 18-pixel bar.
		int px = ( Entity.cameraX >> 8 ) + x, py = ( Entity.cameraY >> 8 ) + y - 18;
		// From the last drawn down, so the topmost entity wins. The entries are from the last
		// paint.
		for ( int i = entityCount - 1; i >= 0; i-- )
		{
			Entity e = drawOrder[i];
			if ( e != null && e.visible && px >= ( e.posX >> 8 ) + e.offsets[0] && px <= ( e.posX >> 8 ) + e.offsets[2]
					&& py >= ( e.posY >> 8 ) + e.offsets[1] && py <= ( e.posY >> 8 ) + e.offsets[3] )
			{
				// Passed in position units.
				e.handleClick( px << 8, py << 8 );
				return;
			}
		}
	}

	/** Messages, the kinds table, the sprites with their images and the effects renderer. */
	static void loadData() throws IOException
	{
		text = loadResource( "/messages.txt" );
		// There is one more line than newlines, so a trailing newline leaves an empty last
		// message. Only \n splits lines, so a \r stays in its line.
		int lines = 1;
		for ( int i = 0; i < text.length; i++ )
			if ( text[i] == '\n' ) lines++;
		messages = new String[lines];
		for ( int i = 0, start = 0; i < lines; i++ )
		{
			int end = start;
			while ( end < text.length && text[end] != '\n' ) end++;
			messages[i] = new String( text, start, end - start );
			start = end + 1;
		}

		text = loadResource( "/kinds" );
		textPos = 0;
		// Per kind: its number, four record bytes, then its two step values. Kinds run 0 to 63,
		// since kind << 2 indexes the 256 bytes of kindTable and kind << 1 | 1 indexes the 128 of
		// stepThresholds.
		for ( int n = readInt(); n > 0; n-- )
		{
			int kind = readInt();
			for ( int i = 0; i < 4; i++ ) kindTable[kind << 2 | i] = (byte) readInt();
			Entity.stepThresholds[kind << 1] = readInt();
			Entity.stepThresholds[kind << 1 | 1] = readInt();
		}

		DataInputStream in = new DataInputStream( new ByteArrayInputStream( loadResource( "/sprites" ) ) );
		sprites = new Sprite[in.readShort()];
		images = new Image[sprites.length];
		for ( int i = 0; i < sprites.length; i++ )
		{
			byte[] png = loadResource( "/i" + i + ".png" );
			images[i] = Image.createImage( png, 0, png.length );
			sprites[i] = new Sprite();
			sprites[i].read( in );
			sprites[i].loadImage();
		}

		in = new DataInputStream( new ByteArrayInputStream( loadResource( "/effects" ) ) );
		effects = new SpriteRenderer();
		// A one-byte count, then four info bytes and an unsigned short offset per frame, so 1 + 6
		// bytes a frame come before the rest.
		effects.frameCount = in.read();
		effects.frameInfo = new byte[effects.frameCount << 2];
		readFully( in, effects.frameInfo, 0, effects.frameInfo.length );
		effects.frameOffsets = new int[effects.frameCount];
		for ( int i = 0; i < effects.frameCount; i++ ) effects.frameOffsets[i] = in.readUnsignedShort();
		effects.load( in );
	}

	/** The map, the level's settings and its entity records; see the README for the layout. */
	static void loadLevel( String name ) throws IOException
	{
		text = loadResource( name );
		textPos = 0;
		// Fresh tables, so a reload starts empty; create rewrites kindOffset.
		entities = new Entity[256];
		entityList = new Entity[256];
		records = new int[256][];
		rangeBounds = new int[4];
		entityCount = 0;
		mapWidth = readInt();
		mapHeight = readInt();
		tiles = new byte[mapWidth * mapHeight];
		for ( int i = 0; i < tiles.length; i++ ) tiles[i] = (byte) readInt();
		gameState = readInt();
		Session.boostActive = readInt() == 1;
		int[] statics = new int[6];
		// Hero, escort, controlled, anchor, focus entity, focused; -1 means none for the escort,
		// controlled and focused.
		for ( int i = 0; i < 6; i++ ) statics[i] = readInt();
		Entity.focusEntity = statics[4];
		for ( int n = readInt(); n > 0; n-- )
		{
			int[] r = new int[16];
			// Sixteen numbers: id, kind, tile x, tile y, facing, action, moving, hidden,
			// persistent, then the seven spawn bytes, with r[13] the partner.
			for ( int i = 0; i < 16; i++ ) r[i] = readInt();
			records[r[0]] = r;
			place( r );
		}
		Entity.localPlayer = entities[statics[0]];
		Entity.escort = statics[1] == -1 ? null : entities[statics[1]];
		Entity.controlled = statics[2] == -1 ? null : entities[statics[2]];
		Entity.anchor = entities[statics[3]];
		focused = statics[5] == -1 ? null : entities[statics[5]];
		// Runs after every record is placed, with partners already linked; initialised and listed
		// in id order.
		for ( int id = 0; id < 256; id++ )
			if ( records[id] != null )
			{
				entities[id].initState();
				addToList( entities[id] );
			}
		if ( Entity.escort != null ) Entity.escort.idleTimer = -1;
	}

	/** Places entity id again from its level record. */
	static void spawnEntity( int id )
	{
		place( records[id] ).initState();
		addToList( entities[id] );
	}

	private static Entity place( int[] r )
	{
		Entity e = create( r[1], r[0] );
		// + 2048 is half a tile: the tile's centre.
		e.posX = ( r[2] << 12 ) + 2048;
		e.posY = ( r[3] << 12 ) + 2048;
		e.depth = e.posY;
		e.facing = (byte) r[4];
		e.action = r[5];
		e.moving = r[6];
		e.hidden = r[7];
		e.persistent = r[8] == 1;
		e.spawnData = new byte[7];
		// Stored as bytes, so values above 127 come back negative.
		for ( int i = 0; i < 7; i++ ) e.spawnData[i] = (byte) r[9 + i];
		e.hp = r[9];
		// the partner is linked once both are placed
		for ( int id = 0; id < 256; id++ )
			if ( records[id] != null && entities[id] != null && records[id][13] == e.id ) entities[id].partner = e;
		if ( r[13] != -1 ) e.partner = entities[r[13]];
		return e;
	}

	/** A new entity of the right class in slot id, or in a free slot no level record holds when id is -1. */
	static Entity create( int kind, int id )
	{
		Entity e = kind >= 1 && kind <= 15 ? new Session() : kind >= 16 && kind <= 32 ? new Monster() : new Entity();
		if ( id == -1 )
			for ( id = 0; entities[id] != null || records[id] != null; id++ ) ;
		e.id = id;
		e.type = kind;
		e.active = e.visible = true;
		entities[id] = e;
		kindOffset[id] = kind << 2;
		return e;
	}

	/** Adds the entity at the end of its group of entityList. */
	static void addToList( Entity e )
	{
		// Type 1 is group 0, 2-15 group 1, 16-31 group 2, and everything else (32 too) group 3.
		int group = e.type == 1 ? 0 : e.type <= 15 ? 1 : e.type <= 31 ? 2 : 3;
		int at = group < 3 ? rangeBounds[group + 1] : entityCount;
		// Inserted at the end of its group; later groups shift up one, and so do their bounds.
		System.arraycopy( entityList, at, entityList, at + 1, entityCount - at );
		entityList[at] = e;
		entityCount++;
		for ( int k = group + 1; k < 4; k++ ) rangeBounds[k]++;
	}

	/** The tile id at tile coordinates; off the map is a wall. */
	static int tileAt( int tx, int ty )
	{
		return tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight ? 9 : tiles[ty * mapWidth + tx];
	}

	/** Pixel coordinates: true on a tile below 4, or below 6 for what flies. */
	static boolean isWalkable( int px, int py, boolean flies )
	{
		return tileAt( px >> 4, py >> 4 ) < ( flies ? 6 : 4 );
	}

	static void clipRect( Graphics g, int x, int y, int w, int h )
	{
		g.setClip( x, y, w, h );
	}

	/** Queues the text on the message bar for time (about 0.4 s a unit); the first argument is not used. */
	static void showMessage( int line, String message, int time )
	{
		if ( messageCount == 3 )
		{
			messageHead = ( messageHead + 1 ) % 3;
			messageCount--;
		}
		int slot = ( messageHead + messageCount ) % 3;
		messageQueue[slot] = message;
		// Five frames of 80 ms a unit.
		messageTimes[slot] = time * 5;
		messageCount++;
	}

	/** Sound effects 7 to 20, a tone each. */
	static void playEffect( int id )
	{
		try
		{
			// MIDI note 60 + id for 120 ms at volume 60. A failing tone is ignored so play goes
			// on.
			Manager.playTone( 60 + id, 120, 60 );
		}
		catch ( Exception ex ) {}
	}

	static byte[] loadResource( String name ) throws IOException
	{
		InputStream in = GameMap.class.getResourceAsStream( name );
		if ( in == null ) throw new IOException( name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for ( int n; ( n = in.read( buf ) ) > 0; ) out.write( buf, 0, n );
		in.close();
		return out.toByteArray();
	}

	static void readFully( DataInputStream in, byte[] buf, int off, int len ) throws IOException
	{
		in.readFully( buf, off, len );
	}

	/** The next whole number of the text resource; # starts a comment to the end of the line. */
	private static int readInt()
	{
		// Skips anything but a digit or '-'. Reading past the last number runs off text, so a file
		// must hold every number asked for, and a '#' comment needs a newline after it.
		while ( text[textPos] != '-' && ( text[textPos] < '0' || text[textPos] > '9' ) )
			if ( text[textPos++] == '#' )
				while ( text[textPos] != '\n' ) textPos++;
		// A '-' with no digits after it reads as 0.
		boolean negative = text[textPos] == '-';
		if ( negative ) textPos++;
		int v = 0;
		while ( textPos < text.length && text[textPos] >= '0' && text[textPos] <= '9' ) v = v * 10 + text[textPos++] - '0';
		return negative ? -v : v;
	}
}
