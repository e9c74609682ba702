import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test support: MicroEmulator's device without a window, then the game's data and level as GameMap loads them. */
final class Game
{
	private static boolean deviceReady;

	static void start() throws Exception
	{
		// The device is set up once per JVM. Everything else resets on each call because the
		// game's state is static.
		if ( !deviceReady )
		{
			// The headless emulator's field is private, so it is reached by reflection.
			Field emulator = Headless.class.getDeclaredField( "emulator" );
			emulator.setAccessible( true );
			( (Common) emulator.get( new Headless() ) ).initParams( new ArrayList(),
					new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
			deviceReady = true;
		}
		Session.pendingAction = 0;
		Session.attackPending = false;
		Session.specialTimer = Session.potionTimer = -1;
		// Any value below 0 means no target.
		Session.lastTargetId = -100;
		// attackCooldown is private, so it is reached by reflection.
		Field cooldown = Session.class.getDeclaredField( "attackCooldown" );
		cooldown.setAccessible( true );
		cooldown.setInt( null, -1 );
		Entity.linkedSession = null;
		Entity.linkedActive = false;
		GameMap.phase = GameMap.tick = GameMap.messageCount = 0;
		GameMap.loadData();
		GameMap.loadLevel( "/level1" );
	}

	static void steps( int n )
	{
		for ( int i = 0; i < n; i++ ) GameMap.step();
	}

	/** Keeps only these ids in the world (with the hero), so a test sees one job at a time. */
	static void only( int[] ids )
	{
		for ( int i = GameMap.entityCount - 1; i >= 0; i-- )
		{
			Entity e = GameMap.entityList[i];
			boolean keep = e == Entity.localPlayer;
			for ( int k = 0; k < ids.length; k++ ) keep |= e.id == ids[k] || e.owner != null && e.owner.id == ids[k];
			// Not thinking, so the step below removes it. Children of a kept id stay.
			if ( !keep ) e.thinking = false;
		}
		GameMap.step();
	}

	/** Puts entity id dx, dy tiles from near (from the centre of tile 0, 0 when near is null), standing still. */
	static Entity at( int id, Entity near, int dx, int dy )
	{
		Entity e = GameMap.entities[id];
		// Its goal is its position, so it does not walk off.
		e.posX = e.goalX = ( near == null ? 2048 : near.posX ) + ( dx << 12 );
		e.posY = e.goalY = ( near == null ? 2048 : near.posY ) + ( dy << 12 );
		return e;
	}

	static Object call( Object target, String name, Class[] types, Object[] args ) throws Exception
	{
		// getDeclaredMethod looks only at the runtime class, not its superclasses.
		Method m = target.getClass().getDeclaredMethod( name, types );
		m.setAccessible( true );
		return m.invoke( target, args );
	}

	static Object get( Object target, String name ) throws Exception
	{
		Field f = target.getClass().getDeclaredField( name );
		f.setAccessible( true );
		return f.get( target );
	}
}
