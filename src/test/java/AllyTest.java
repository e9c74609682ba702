/*
 * Each test reloads the data and level1 through Game.start, keeps only the entities it studies
 * with Game.only, and places them whole tiles from the hero with Game.at. Game.at sets the goal to
 * the new position, so a placed entity starts standing still. Game.steps then runs GameMap.step
 * frame by frame. Every check reads plain fields afterwards: action, facing, position, hp,
 * targetIndex and the size of entityList.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class AllyTest
{
	private Entity hero;

	@Before
	public void start() throws Exception
	{
		Game.start();
		hero = Entity.localPlayer;
	}

	@Test
	public void theEscortWaitsForTheHeroThenFollowsIt()
	{
		Entity escort = Entity.escort;
		// Game.only stops every other entity thinking and runs one step, so that step's removal
		// pass drops them from entityList.
		Game.only( new int[] { escort.id } );
		Game.at( escort.id, hero, 4, 0 );
		Game.steps( 5 );
		// 4 << 12 is four tiles, at 4096 position units a tile.
		assertEquals( hero.posX + ( 4 << 12 ), escort.posX );
		Game.at( escort.id, hero, 1, 0 );
		Game.steps( 1 );
		// The escort stood one tile right of the hero, so after this jump it is five tiles behind.
		// The next check only needs it to have closed some of that gap.
		hero.posX += 6 << 12;
		Game.steps( 10 );
		assertEquals( 5, escort.action );
		assertTrue( escort.posX > hero.posX - ( 5 << 12 ) );
		Game.steps( 30 );
		assertEquals( 0, escort.action );
		// 8192 is two tiles.
		assertTrue( escort.distanceTo( hero.posX, hero.posY ) <= 8192 );
	}

	@Test
	public void aFighterMarksItsTargetAndDropsItWhenItDies()
	{
		Game.only( new int[] { 2, 12 } );
		// Two tiles straight to the right, which is why the fighter is expected to face 2.
		Entity fighter = GameMap.entities[2], monster = Game.at( 12, fighter, 2, 0 );
		// step updates only entities that are both active and thinking, so the monster holds still
		// but stays in the list and stays targetable.
		monster.active = false;
		Game.steps( 2 );
		assertEquals( 12, fighter.targetIndex );
		assertEquals( 10, fighter.action );
		assertEquals( 2, fighter.facing );
		assertEquals( 48, monster.partner.type );
		monster.hp = 0;
		// With thinking false, the next step removes it from entityList and clears entities[12].
		monster.thinking = false;
		Game.steps( 2 );
		assertEquals( -1, fighter.targetIndex );
		assertEquals( 0, fighter.action );
	}

	@Test
	public void watchersChangeActionWhileAType16IsInView()
	{
		Game.only( new int[] { 3, 10, 13 } );
		Entity watcher = GameMap.entities[3], tower = GameMap.entities[10], monster = Game.at( 13, hero, 0, 1 );
		monster.active = false;
		Game.steps( 1 );
		assertEquals( 10, watcher.action );
		assertEquals( 4, tower.action );
		// Twenty tiles is far beyond the 176-pixel, eleven-tile-wide view.
		monster.posX += 20 << 12;
		Game.steps( 1 );
		assertEquals( 0, watcher.action );
		assertEquals( 0, tower.action );
	}

	@Test
	public void aHealerHealsTheHeroThenAWoundedAlly()
	{
		Game.only( new int[] { 4, 2 } );
		Entity healer = Game.at( 4, hero, 1, 0 ), ally = Game.at( 2, hero, 0, 5 );
		// Inactive, so the ally neither moves nor heals anything itself, but it stays in the world
		// as a patient.
		ally.active = false;
		hero.hp = 50;
		Game.steps( 10 );
		assertTrue( hero.hp > 55 );
		hero.hp = 100;
		ally.hp = 20;
		Game.steps( 5 );
		assertTrue( ally.hp > 20 );

	}

	@Test
	public void theControlledHealerFollowsTheHeroInGameState3()
	{
		Game.only( new int[] { 4 } );
		GameMap.gameState = 3;
		Entity healer = Game.at( 4, hero, 5, 0 );
		Game.steps( 20 );
		assertTrue( healer.distanceTo( hero.posX, hero.posY ) <= 8192 );
	}

	@Test
	public void type5HealsTheLinkedHeroWithItsPartnerBesideIt()
	{
		// 11 is the request key 9 makes; it links the hero before the healer is placed.
		Session.pendingAction = 11;
		Game.steps( 1 );
		Entity healer = Game.at( 5, hero, 1, 0 );
		hero.hp = 50;
		Game.steps( 10 );
		assertTrue( hero.hp > 55 );
		assertEquals( 55, healer.partner.type );
		// The partner stands one step ahead in the healer's drawn facing; stepOffsets are pixels,
		// so << 8 turns them into position units.
		assertEquals( healer.posX + ( Entity.stepOffsets[healer.lastFacing][0] << 8 ), healer.partner.posX );
	}

	@Test
	public void type9WalksUntilItArrivesAndAnIdleAllyTurnsNowAndThen()
	{
		Game.only( new int[] { 2, 6 } );
		Entity walker = GameMap.entities[6], fighter = GameMap.entities[2];
		// restart 1 replays action 5 from frame 0, even if the walker already had that action.
		walker.setAction( 5, 1 );
		Game.steps( 4 );
		assertEquals( 0, walker.action );
		int facing = fighter.facing;
		Game.steps( 75 );
		assertTrue( fighter.facing != facing );
	}

	@Test
	public void alliesDieWithTheirEffectsAtZeroHp()
	{
		Game.only( new int[] { 2, 4 } );
		Game.at( 2, hero, 1, 0 ).hp = 0;
		Game.at( 4, hero, 0, 1 ).hp = 0;
		int count = GameMap.entityCount;
		Game.steps( 1 );
		// addToList puts every kind above 31 at the end of entityList. The two dead allies stay
		// listed, so the two new kind-40 effects land at count and count + 1.
		assertFalse( GameMap.entities[2].active || GameMap.entities[4].active );
		assertEquals( count + 2, GameMap.entityCount );
		assertEquals( 40, GameMap.entityList[count].type );
		assertEquals( 40, GameMap.entityList[count + 1].type );
	}
}
