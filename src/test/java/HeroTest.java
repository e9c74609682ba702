/*
 * Drives the hero by putting the same pendingAction values the keys set and running frames. Each
 * test then checks the result. Strikes lower a monster's hp and set Session.lastTargetId, which
 * falls back to -100 once that monster is gone. Other tests cover the special attack's messages,
 * the boost timer, linking to the level's focus entity, and the one effect kind 40 the hero's
 * death adds.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HeroTest
{
	private Entity hero;

	@Before
	public void start() throws Exception
	{
		Game.start();
		hero = Entity.localPlayer;
	}

	/** Puts entity id dx, dy tiles from the hero, with only it (and its children) left in the world. */
	private Entity alone( int id, int dx, int dy )
	{
		Game.only( new int[] { id } );
		return Game.at( id, hero, dx, dy );
	}

	private void request( int action, int frames )
	{
		// FIRE sets 1; keys 1, 3, 7 and 9 set 3, 4, 10 and 11.
		Session.pendingAction = (byte) action;
		Game.steps( frames );
	}

	@Test
	public void strikesLowerAMonsterAheadUntilItDies()
	{
		Entity monster = alone( 21, 3, 0 );
		request( 1, 14 );
		assertEquals( 20, monster.hp );
		assertEquals( 21, Session.lastTargetId );
		request( 1, 14 );
		request( 1, 14 );
		// step clears an entity's slot in entities once it stops thinking.
		assertNull( GameMap.entities[21] );
		assertEquals( -100, Session.lastTargetId );
	}

	@Test
	public void aStruckType19FleesAwayFromTheHero()
	{
		Entity monster = alone( 17, 3, 0 );
		request( 1, 3 );
		assertEquals( 5, monster.action );
		assertEquals( 2, monster.facing );
		assertTrue( monster.goalX > monster.posX );
	}

	@Test
	public void theSpecialAttackEngagesItsTargetThenRecharges()
	{
		request( 3, 2 );
		assertSame( GameMap.messages[22], GameMap.messageQueue[GameMap.messageHead] );
		Monster monster = (Monster) alone( 19, 4, 0 );
		request( 3, 12 );
		assertTrue( monster.engaged );
		assertEquals( 20, monster.hp );
		request( 3, 2 );
		// showMessage writes the newest text at (head + count - 1) % 3.
		assertSame( GameMap.messages[24], GameMap.messageQueue[( GameMap.messageHead + GameMap.messageCount - 1 ) % 3] );
		// Each message lasts five frames a time unit, so older ones may have left the queue by
		// now.
		Game.steps( 160 );
		assertSame( GameMap.messages[23], GameMap.messageQueue[( GameMap.messageHead + GameMap.messageCount - 1 ) % 3] );
	}

	@Test
	public void theBoostBlinksTheHeroUntilItWearsOff()
	{
		Game.only( new int[0] );
		Session.boostActive = false;
		request( 4, 1 );
		request( 1, 1 );
		assertEquals( 10, hero.action );
		Game.steps( 13 );
		Session.boostActive = true;
		request( 4, 1 );
		assertEquals( 0, Session.potionTimer );
		assertTrue( Session.canUseBoost() );
		request( 4, 1 );
		assertSame( GameMap.messages[31], GameMap.messageQueue[GameMap.messageHead] );
		Game.steps( 380 );
		assertEquals( -1, Session.potionTimer );
		assertSame( GameMap.messages[30], GameMap.messageQueue[( GameMap.messageHead + GameMap.messageCount - 1 ) % 3] );
	}

	@Test
	public void linkingMovesTheHeroOntoTheAllyAndAnAttackWhileFollowingStartsCombat()
	{
		// focusEntity comes from the level's fifth setting.
		Session link = (Session) GameMap.entities[Entity.focusEntity];
		Entity body = GameMap.entities[link.targetIndex];
		request( 11, 1 );
		assertSame( link, Entity.linkedSession );
		assertEquals( link.posX, hero.posX );
		request( 10, 1 );
		assertTrue( Entity.linkedActive );
		Game.steps( 6 );
		assertEquals( 2, body.partner.action );
		assertFalse( body.visible );
		request( 1, 3 );
		assertEquals( 2, GameMap.phase );
		assertTrue( Session.inCombat() );
		request( 11, 1 );
		assertNull( Entity.linkedSession );
	}

	@Test
	public void theHerosDeathPlaysItsEffectsOnce()
	{
		Game.only( new int[0] );
		hero.hp = 0;
		int count = GameMap.entityCount;
		Game.steps( 2 );
		assertFalse( hero.alive );
		// Two frames at zero hp add just one entry.
		assertEquals( count + 1, GameMap.entityCount );
		assertEquals( 40, GameMap.entityList[count].type );
	}
}
