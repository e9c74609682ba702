/*
 * Checks that a level fills GameMap with entities grouped by type and registered by id, and that
 * an effect removes itself once it has played. Each test starts from a fresh Game.start.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WorldTest
{
	@Before
	public void start() throws Exception
	{
		Game.start();
	}

	@Test
	public void theLevelPlacesItsKindsInGroupsAndMonstersMoveByThemselves()
	{
		int[] bounds = GameMap.rangeBounds;
		assertSame( Entity.localPlayer, GameMap.entityList[0] );
		for ( int i = 0; i < GameMap.entityCount; i++ )
		{
			int type = GameMap.entityList[i].type;
			// rangeBounds splits entityList into four groups: type 1, types up to 15, types up to
			// 31, and the rest, and each entry must lie in the group its type gives.
			assertEquals( i < bounds[1] ? 0 : i < bounds[2] ? 1 : i < bounds[3] ? 2 : 3, type == 1 ? 0 : type <= 15 ? 1 : type <= 31 ? 2 : 3 );
			assertSame( GameMap.entityList[i], GameMap.entities[GameMap.entityList[i].id] );
		}
		assertTrue( GameMap.entities[6] instanceof Session && GameMap.entities[13] instanceof Monster );
		assertSame( GameMap.entities[7], GameMap.entities[6].partner );

		Entity chaser = GameMap.entities[13];
		int x = chaser.posX, y = chaser.posY;
		Game.steps( 10 );
		// Game.steps(10) from the start leaves the tick count at exactly 10.
		assertEquals( 10, GameMap.tick );
		assertTrue( chaser.posX != x || chaser.posY != y );
	}

	@Test
	public void anEffectLeavesTheWorldOnceItsAnimationHasPlayed()
	{
		int count = GameMap.entityCount, monsters = GameMap.rangeBounds[3];
		Entity effect = Entity.localPlayer.spawnChild( 36, 1, 0 );
		assertSame( effect, GameMap.entities[effect.id] );
		assertEquals( count + 1, GameMap.entityCount );
		Game.steps( 6 );
		assertNull( GameMap.entities[effect.id] );
		for ( int i = 0; i < GameMap.entityCount; i++ ) assertNotSame( effect, GameMap.entityList[i] );
		// Removing the effect must leave the start of the last group, rangeBounds[3], where it
		// was.
		assertEquals( monsters, GameMap.rangeBounds[3] );
	}
}
