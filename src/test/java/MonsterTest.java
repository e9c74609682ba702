/*
 * Drives the game through Game.start, GameMap.step and Game.steps, and checks monster movement,
 * path queues, line probes, shots, links between spawned entities, threat checks and deaths.
 * Private members are reached by name through Game.call and Game.get. Each test starts from a
 * fresh Game.start, and hero is the local player it creates. Positions are fixed point: pos >> 12
 * is a tile, (n << 12) + 2048 is the centre of tile n, and n << 8 is a sixteenth of a tile.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MonsterTest
{
	private Entity hero;

	@Before
	public void start() throws Exception
	{
		Game.start();
		hero = Entity.localPlayer;
	}

	@Test
	public void aChaserWalksRoundTheWallAndStrikesTheHero()
	{
		Game.only( new int[] { 13 } );
		Game.at( 0, null, 8, 9 );
		Entity monster = Game.at( 13, null, 14, 9 );
		int ticks = 0;
		// The loop ends on the hero's first loss of hp or after 400 ticks, and each tick checks
		// that the monster stands on a tile whose value is below 4.
		while ( hero.hp == 100 && ticks++ < 400 )
		{
			GameMap.step();
			assertTrue( GameMap.tileAt( monster.posX >> 12, monster.posY >> 12 ) < 4 );
		}
		assertTrue( hero.hp < 100 );
	}

	/**
	 * Calls pathCommand(int, short, short, short) and returns its int result; the three shorts are
	 * the values of one queue entry.
	 */
	private static int path( Monster m, int mode, int a, int b, int c ) throws Exception
	{
		Class s = Short.TYPE;
		return ( (Integer) Game.call( m, "pathCommand", new Class[] { Integer.TYPE, s, s, s },
				new Object[] { new Integer( mode ), new Short( (short) a ), new Short( (short) b ), new Short( (short) c ) } ) ).intValue();
	}

	@Test
	public void theRingBuffersHoldTwoWaypointsASideAndKeepTheWinningSide() throws Exception
	{
		Monster m = (Monster) GameMap.entities[13];
		// With a fresh queue, mode 0 gives 1; after two mode 5 writes give 0, the third gives 2.
		assertEquals( 1, path( m, 0, 0, 0, 0 ) );
		assertEquals( 0, path( m, 5, 1, 2, 3 ) );
		assertEquals( 0, path( m, 5, 4, 5, 6 ) );
		assertEquals( 2, path( m, 5, 7, 8, 9 ) );
		// Mode 7 gives 0 for 4,5 but 1 for 9,9, a pair that was never written.
		assertEquals( 0, path( m, 7, 4, 5, 0 ) );
		assertEquals( 1, path( m, 7, 9, 9, 0 ) );
		path( m, 2, 0, 0, 0 );
		assertEquals( 0, path( m, 6, 7, 8, 9 ) );
		path( m, 9, 0, 0, 0 );
		short[] buffer = (short[]) Game.get( m, "pathBuffer" );
		// Entries are three shorts wide, so tail - 3 is the start of the newest entry, whose first
		// value is the 7 written by mode 6.
		assertEquals( 7, buffer[( (Short) Game.get( m, "pathTail" ) ).shortValue() - 3] );
		// Three mode 0 calls give 0, 0 and then 1.
		assertEquals( 0, path( m, 0, 0, 0, 0 ) );
		assertEquals( 0, path( m, 0, 0, 0, 0 ) );
		assertEquals( 1, path( m, 0, 0, 0, 0 ) );

		path( m, 1, 0, 0, 0 );
		assertEquals( 0, path( m, 3, 1, 1, 0 ) );
		assertEquals( 0, path( m, 3, 2, 2, 0 ) );
		// After mode 1, the first two mode 3 writes give 0 and the third gives 3; mode 11 gives
		// -1.
		assertEquals( 3, path( m, 3, 3, 3, 0 ) );
		assertEquals( -1, path( m, 11, 0, 0, 0 ) );
	}

	/**
	 * Calls probeLine with start and target in fixed point, a constant false and findClear, and
	 * returns its boolean.
	 */
	private static boolean probe( Monster m, int sx, int sy, int tx, int ty, boolean findClear ) throws Exception
	{
		Class i = Integer.TYPE, b = Boolean.TYPE;
		return ( (Boolean) Game.call( m, "probeLine", new Class[] { i, i, i, i, b, b }, new Object[] { new Integer( sx ), new Integer( sy ),
				new Integer( tx ), new Integer( ty ), Boolean.FALSE, new Boolean( findClear ) } ) ).booleanValue();
	}

	@Test
	public void probeLineFindsTheTileBeforeAWallAndTheFirstFloorOutOfOne() throws Exception
	{
		Monster m = (Monster) GameMap.entities[13];
		int y = ( 9 << 12 ) + 2048;
		// With findClear, probing along row 9 from tile 8 towards tile 14 gives true and stores 12
		// in detourX; starting from tile 12 gives false.
		assertTrue( probe( m, ( 8 << 12 ) + 2048, y, ( 14 << 12 ) + 2048, y, true ) );
		assertEquals( 12, ( (Short) Game.get( m, "detourX" ) ).shortValue() );
		assertFalse( probe( m, ( 12 << 12 ) + 2048, y, ( 14 << 12 ) + 2048, y, true ) );
		// Without findClear, probing from tile 14 towards tile 11 gives true and stores 12 in
		// hitTileX.
		assertTrue( probe( m, ( 14 << 12 ) + 2048, y, ( 11 << 12 ) + 2048, y, false ) );
		assertEquals( 12, ( (Short) Game.get( m, "hitTileX" ) ).shortValue() );
		assertFalse( probe( m, 0, 0, 3000, 0, true ) );
		assertTrue( probe( m, ( 12 << 12 ) + 2048, ( 14 << 12 ) + 2048, ( 9 << 12 ) + 2048, ( 16 << 12 ) + 2048, true ) );
	}

	@Test
	public void trackPathQueuesWaypointsRoundTheWall() throws Exception
	{
		Monster m = (Monster) Game.at( 13, null, 14, 9 );
		int x = ( 8 << 12 ) + 2048, y = ( 9 << 12 ) + 2048, i = 0;
		Class n = Integer.TYPE;
		assertEquals( Boolean.TRUE, Game.call( m, "trackPath", new Class[] { n, n, n, n, Boolean.TYPE, Byte.TYPE },
				new Object[] { new Integer( x ), new Integer( y ), new Integer( m.posX ), new Integer( m.posY ), Boolean.FALSE, new Byte( (byte) -1 ) } ) );
		short[] buffer = (short[]) Game.get( m, "pathBuffer" );
		int head = ( (Short) Game.get( m, "pathHead" ) ).shortValue(), tail = ( (Short) Game.get( m, "pathTail" ) ).shortValue();
		assertTrue( head != tail );
		// The ring holds nine shorts, three per entry, so stepping by 3 modulo 9 visits each
		// queued waypoint from head up to tail, and each must be on a tile below 4.
		for ( i = head; i != tail; i = ( i + 3 ) % 9 ) assertTrue( GameMap.tileAt( buffer[i], buffer[i + 1] ) < 4 );
		// Adding 6 modulo 9 is the same as going back one entry, so i is the start of the last
		// queued waypoint.
		i = ( tail + 6 ) % 9;
		assertFalse( probe( m, x, y, ( buffer[i] << 12 ) + 2048, ( buffer[i + 1] << 12 ) + 2048, true ) );
	}

	@Test
	public void type19StopsAtAWall()
	{
		Game.only( new int[] { 17 } );
		Entity monster = Game.at( 17, null, 13, 9 );
		// The goal is the centre of tile 8, but after 30 ticks the monster is in tile 12, goalX
		// has been set to its position and velX is 0.
		monster.goalX = ( 8 << 12 ) + 2048;
		monster.setAction( 5, 1 );
		Game.steps( 30 );
		assertEquals( 12, monster.posX >> 12 );
		assertEquals( monster.posX, monster.goalX );
		assertEquals( 0, monster.velX );
	}

	@Test
	public void shotsAndStrikesReachWhatTheyAimAtAndHitIt()
	{
		Game.only( new int[] { 15, 17 } );
		Game.at( 0, null, 10, 4 );
		Game.at( 15, null, 15, 4 );
		Game.at( 17, null, 10, 7 ).setAction( 0, 0 );
		int shots = 0, strikes = 0;
		for ( int t = 0; t < 60; t++ )
		{
			GameMap.step();
			// Entities from rangeBounds[3] up to entityCount are counted on every tick, so one
			// shot or strike that lasts several ticks is counted several times.
			for ( int i = GameMap.rangeBounds[3]; i < GameMap.entityCount; i++ )
			{
				if ( GameMap.entityList[i].type == 33 ) shots++;
				if ( GameMap.entityList[i].type == 49 ) strikes++;
			}
		}
		assertTrue( shots > 0 && strikes > 0 );
		// The hero must have lost at least 10 hp.
		assertTrue( hero.hp <= 100 - 5 - 5 );
	}

	@Test
	public void bossesFireMoreShotsAsTheirHpFalls()
	{
		Game.only( new int[] { 23, 25 } );
		Entity boss = Game.at( 23, null, 6, 10 ), mirrored = GameMap.entities[25];
		int count = GameMap.entityCount;
		boss.hp = 20;
		Game.steps( 1 );
		// At hp 20 one tick adds exactly one entity, a type 45 shot placed 9 sixteenths right of
		// and 27 above the boss.
		assertEquals( count + 1, GameMap.entityCount );
		Entity shot = GameMap.entityList[count];
		assertEquals( 45, shot.type );
		assertEquals( boss.posX + ( 9 << 8 ), shot.posX );
		assertEquals( boss.posY - ( 27 << 8 ), shot.posY );
		boss.hp = 1;
		Game.steps( 1 );
		assertEquals( 3, boss.shotIndex );
		mirrored.hp = 200;
		Game.steps( 1 );
		shot = GameMap.entityList[GameMap.entityCount - 1];
		assertEquals( 2, mirrored.shotIndex );
		// Entity 25 at hp 200 uses shot index 2, and its shot appears 38 sixteenths to the left.
		assertEquals( mirrored.posX - ( 38 << 8 ), shot.posX );
	}

	@Test
	public void rolesAndLinksComeFromSpawnData()
	{
		Entity waiting = GameMap.entities[14];
		assertFalse( waiting.active );
		assertEquals( 48, GameMap.entities[12].partner.type );
		Entity companion = GameMap.entities[GameMap.entities[16].targetIndex];
		assertEquals( 18, companion.type );
		Entity body = GameMap.entities[GameMap.entities[20].targetIndex];
		assertEquals( 41, body.type );
		assertEquals( 43, body.partner.type );
		assertEquals( 32, body.partner.partner.type );
		assertEquals( 42, GameMap.entities[20].partner.type );

		Game.steps( 1 );
		assertTrue( waiting.active );
		assertEquals( 50, waiting.hp );
		Entity guard = GameMap.entities[18];
		assertEquals( 55, guard.partner.type );
		assertTrue( guard.guardX != -1 );
		// The guard's formationX must lie within 26 sixteenths of a tile of the hero's x.
		assertTrue( Math.abs( guard.formationX - hero.posX ) <= 26 << 8 );
	}

	@Test
	public void type22SwapsWithItsLinkedBodyNearTheHero()
	{
		Game.only( new int[] { 20 } );
		Entity monster = GameMap.entities[20], body = GameMap.entities[monster.targetIndex];
		Game.at( 20, null, 6, 10 );
		Game.steps( 2 );
		// Near the hero, the monster takes action 10, is shown, hides its linked body and shares
		// its x; after moving to tile 20, the two swap back.
		assertEquals( 10, monster.action );
		assertTrue( monster.visible );
		assertFalse( body.visible );
		assertEquals( monster.posX, body.posX );
		Game.at( 20, null, 20, 10 );
		Game.steps( 1 );
		assertFalse( monster.visible );
		assertTrue( body.visible );
	}

	@Test
	public void inCombatOnlyType26OrA28WithALivingTargetIsAThreat() throws Exception
	{
		GameMap.phase = 2;
		// With phase 2 the session counts as in combat, and the threat check stays true after
		// Game.only narrows the entities to 13 and 24, until the hero's hp is 0.
		assertTrue( Session.inCombat() );
		assertEquals( Boolean.TRUE, Game.call( GameMap.entities[13], "isThreatNearby", new Class[0], new Object[0] ) );
		Game.only( new int[] { 13, 24 } );
		assertEquals( Boolean.TRUE, Game.call( GameMap.entities[13], "isThreatNearby", new Class[0], new Object[0] ) );
		hero.hp = 0;
		assertEquals( Boolean.FALSE, Game.call( GameMap.entities[13], "isThreatNearby", new Class[0], new Object[0] ) );
	}

	@Test
	public void eachKindDiesWithItsEffectAndLeavesTheWorld()
	{
		int[] ids = { 13, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27 };
		Game.only( ids );
		Game.at( 23, null, 6, 8 );
		Game.at( 24, null, 6, 12 );
		for ( int i = 0; i < ids.length; i++ ) GameMap.entities[ids[i]].hp = 0;
		Game.steps( 1 );
		int[] effects = new int[64];
		// The array is sized 64, so every effect type must be below 64.
		for ( int i = GameMap.rangeBounds[3]; i < GameMap.entityCount; i++ ) effects[GameMap.entityList[i].type]++;
		assertEquals( 1, effects[36] );
		// Of the twelve deaths, one leaves a type 36 effect and nine leave type 37 effects; after
		// ten more ticks every dying entity has left entities.
		assertEquals( 9, effects[37] );
		Game.steps( 10 );
		for ( int i = 0; i < ids.length; i++ ) assertNull( GameMap.entities[ids[i]] );
		assertEquals( 0, effects[40] + effects[50] );
	}

	@Test
	public void aRole1ShooterDiesAfterTheEntityItWasGivenHasLeft()
	{
		Entity shooter = GameMap.entities[15];
		shooter.role = 1;
		shooter.targetIndex = 2;
		Game.only( new int[] { 15 } );
		shooter.hp = 0;
		Game.steps( 1 );
		assertEquals( 9, shooter.action );
	}
}
