import java.util.Random;

/**
 * Everything placed in the world: kinds 1-15 are Session, 16-32 Monster, every other kind a plain
 * Entity (shots, strikes, effects, partners and linked bodies). Positions are 4096 a tile, >> 8 a
 * pixel.
 */
public class Entity
{
	public int id, type, action, frame, role, hp, posX, posY, speed, velX, velY, goalX, goalY;
	public int homeX, homeY, checkX, checkY, guardX, guardY, targetIndex = -1, moving, hidden;
	public int depth, spawnKind, radius, attackCount, shotIndex, idleTimer, aimX, aimY;
	public long formationX, formationY;
	/** 0 = up, clockwise to 7; lastFacing is the one drawn. */
	public byte facing, lastFacing;
	public boolean arrived, active, visible, thinking, alive, needsReset, triggered, persistent, busy;
	/** [0] hp, [1] role, [2] [3] [4] [6] entity ids, -1 = none ([4]: the partner the level gives). */
	public byte[] spawnData;
	/** Hit box left, top, right, bottom in pixels from the position. */
	public int[] offsets = new int[4];
	public Entity target, partner, leader, bestTarget, owner;

	public static Entity localPlayer, escort, controlled, anchor, tempEntity;
	public static Session linkedSession;
	public static boolean linkedActive;
	public static int focusEntity = -1, cameraX, cameraY, cameraRange;
	/** Two per kind: [kind << 1] the highest action grouped in bands of five, [kind << 1 | 1] frames. */
	public static int[] stepThresholds = new int[128];
	/** One step per facing, in pixels. */
	public static int[][] stepOffsets = { {0, -16}, {16, -16}, {16, 0}, {16, 16}, {0, 16}, {-16, 16}, {-16, 0}, {-16, -16} };
	/** Read as [1 +- d], [2 +- d]: the corners beside the position, in pixels. */
	public static int[] neighborOffsets = { -8, -8, 8, 8 };
	private static final Random random = new Random();

	public void update()
	{
		// type 11 animates itself
		if ( type != 11 ) animate( action < 10 );
		// Sessions and monsters below kind 32 sort by their feet; other kinds keep the depth they
		// were given, and shots set theirs below.
		if ( type < 32 ) depth = posY;
		switch ( type )
		{
			case 33: case 34: case 35: case 45: case 46: case 49: case 56:
				// shots and strikes fly at their target and hit it; a high wall or their range ends them
				if ( target == null || idleTimer++ > 24 || GameMap.tileAt( posX >> 12, posY >> 12 ) >= 6 )
					thinking = false;
				else if ( turnToward( target.posX, target.posY ) )
				{
					target.takeHit( owner, type == 56 || type == 46 ? 15 : type == 35 ? 10 : 5 );
					if ( type == 35 && target instanceof Monster ) ( (Monster) target ).engaged = true;
					thinking = false;
				}
				// Set after the move, so the shot sorts by where it now is.
				depth = posY;
				break;
			case 36: case 37: case 39: case 40: case 50:
				// These end once their animation has played through.
				if ( arrived ) thinking = false;
				break;
		}
	}

	public void initState()
	{
		alive = thinking = true;
		// The byte is signed, so & 255 reads ids 128 to 255 back from their negative bytes.
		if ( type >= 1 && type <= 15 ) targetIndex = spawnData[6] == -1 ? -1 : spawnData[6] & 255;
		// A size of 16 gives a box of -8, -16, 8 and a bottom of 0 at the feet. The >> rounds
		// down, so an odd size leans one pixel left.
		int size = GameMap.kindTable[GameMap.kindOffset[id] + 1];
		offsets[0] = -size >> 1;
		offsets[1] = -size;
		offsets[2] = size >> 1;
		// Only when no speed is set yet: 2048 is half a tile a frame, 768 three pixels.
		if ( speed == 0 ) speed = type > 32 ? 2048 : 768;
		// The first frame is then drawn with the placed facing.
		lastFacing = facing;
	}

	/** A new action, or restart 1, plays its animation from frame 0; the drawn facing catches up. */
	public void setAction( int newAction, int restart )
	{
		lastFacing = facing;
		if ( newAction != action || restart == 1 )
		{
			action = newAction;
			frame = 0;
			arrived = false;
			idleTimer = 0;
		}
	}

	/** One frame on; arrived once the animation has played, then it starts again or holds its last frame. */
	public void animate( boolean loop )
	{
		int frames = stepThresholds[type << 1 | 1];
		if ( ++frame >= frames )
		{
			// arrived stays true until setAction clears it.
			arrived = true;
			frame = loop ? 0 : frames - 1;
		}
	}

	/** Draws the entity at screen pixel (x, y): its feet, or an effect's centre. */
	public void render( int x, int y )
	{
		if ( !visible ) return;
		int k = GameMap.kindOffset[id], draw = GameMap.kindTable[k + 2];
		if ( draw == 2 )
		{
			// an effect (at most 14 pixels, drawn above its position) is drawn only inside the play area
			if ( x < 7 || x > 169 || y < 32 || y > 190 ) return;
			GameMap.clipRect( GameMap.graphics, 0, 18, 176, 172 );
			GameMap.effects.selectPalette( spawnKind );
			GameMap.effects.drawFrame( GameMap.kindTable[k] + frame, x, y, GameMap.graphics );
			return;
		}
		Sprite sprite = GameMap.sprites[GameMap.kindTable[k]];
		if ( sprite.parts == null ) return;
		// sprites that turn hold five facings, 0 to 4; 5 to 7 are 3 to 1 mirrored
		int dir = draw == 1 ? 0 : lastFacing <= 4 ? lastFacing : 8 - lastFacing;
		// A turning sprite holds parts / 5 poses a facing; a plain sprite uses all its parts as
		// one facing.
		int poses = sprite.parts.length / ( draw == 1 ? 1 : 5 );
		// (action + frame) picks the pose within the facing. Only turning sprites facing 5 to 7
		// are mirrored.
		sprite.paint( dir * poses + ( action + frame ) % poses, x, y, lastFacing > 4 && draw == 0, false );
	}

	/** Places a new entity of that kind here with this one as its owner; param packs a pixel offset and a mirror bit. */
	public Entity spawnChild( int kind, int variant, int param )
	{
		Entity e = GameMap.create( kind, -1 );
		e.owner = this;
		e.spawnKind = variant;
		// Bits 8-15 hold a signed x offset in pixels, bit 16 negates it, and bits 0-7 hold a
		// signed y offset. For example 0x10304 puts the child 3 pixels left and 4 pixels below.
		e.posX = posX + ( ( ( param >> 16 & 1 ) == 0 ? (byte) ( param >> 8 ) : -(byte) ( param >> 8 ) ) << 8 );
		e.posY = posY + ( (byte) param << 8 );
		e.facing = lastFacing;
		// A child always has a target: the owner's, else the hero.
		e.target = target != null ? target : localPlayer;
		// One more than the owner, so it draws over it until it sets its own depth.
		e.depth = depth + 1;
		// Before addToList, the same order loadLevel uses.
		e.initState();
		GameMap.addToList( e );
		// the mark a fighter puts on its monster is that monster's partner
		if ( kind == 48 ) partner = e;
		return e;
	}

	/** Sets facing toward (x, y), in eight steps or four. */
	public void steerTo( int x, int y, boolean eightWay )
	{
		int dx = x - posX, dy = y - posY;
		int ax = Math.abs( dx ), ay = Math.abs( dy );
		if ( ax == 0 && ay == 0 ) return;
		// Eight ways: straight up or down when |dy| is over 2.4 times |dx|, sideways when |dx| is
		// over 2.4 times |dy|, and a diagonal between; dx 1, dy -3 gives up. Four ways: a tie goes
		// up or down.
		if ( eightWay ? ay * 5 > ax * 12 : ay >= ax ) facing = (byte) ( dy < 0 ? 0 : 4 );
		else if ( !eightWay || ax * 5 > ay * 12 ) facing = (byte) ( dx > 0 ? 2 : 6 );
		else facing = (byte) ( dx > 0 ? ( dy < 0 ? 1 : 3 ) : ( dy < 0 ? 7 : 5 ) );
	}

	/**
	 * Moves toward (x, y) at speed along the nearest unit vector of the pair table; a Session or Monster
	 * slides along a wall it would enter (4 and up, 6 and up for what flies). True once there.
	 */
	public boolean turnToward( int x, int y )
	{
		int dx = x - posX, dy = y - posY;
		// Within one step it lands exactly on the point, which lets the equality at the end hold.
		if ( distanceTo( x, y ) <= speed )
		{
			velX = dx;
			velY = dy;
		}
		else
		{
			// The entry with the largest dot product lies closest in angle. MIN_VALUE lets the
			// first entry win.
			int best = 0, bestDot = Integer.MIN_VALUE;
			for ( int i = 0; i < 90; i++ )
			{
				int dot = dx * PairTable.pairTable[i][0] + dy * PairTable.pairTable[i][1];
				if ( dot > bestDot )
				{
					bestDot = dot;
					best = i;
				}
			}
			// >> 7 scales an entry of length 128 to speed.
			velX = PairTable.pairTable[best][0] * speed >> 7;
			velY = PairTable.pairTable[best][1] * speed >> 7;
		}
		boolean flies = ( GameMap.kindTable[GameMap.kindOffset[id] + 3] & 16 ) != 0;
		// Kinds above 32 skip walls here; their update ends them on tiles of 6 and up.
		if ( type <= 32 && !GameMap.isWalkable( posX + velX >> 8, posY + velY >> 8, flies ) )
		{
			// Slide by keeping the x step, else the y step, else stop. A blocked mover never
			// reaches the point, so this keeps returning false.
			if ( GameMap.isWalkable( posX + velX >> 8, posY >> 8, flies ) ) velY = 0;
			else if ( GameMap.isWalkable( posX >> 8, posY + velY >> 8, flies ) ) velX = 0;
			else velX = velY = 0;
		}
		posX += velX;
		posY += velY;
		return posX == x && posY == y;
	}

	/** The distance to (x, y) in position units. */
	public int distanceTo( int x, int y )
	{
		// Computed in double: two points 12 tiles apart are 49152 units apart, and that square
		// exceeds the int range.
		double dx = x - posX, dy = y - posY;
		return (int) Math.sqrt( dx * dx + dy * dy );
	}

	/** True when the straight line to (x, y) crosses a tile of id wall or more; the end tile counts when checkEnd. */
	public boolean canPassTo( int x, int y, int wall, boolean checkEnd )
	{
		// One sample each half tile. At 8192 away, n = 5 and the samples fall at fifths 1 to 4,
		// plus the fifth only with checkEnd. The step is divided before it is multiplied, so the
		// last sample may fall a few units short of the end.
		int n = distanceTo( x, y ) / 2048 + 1;
		for ( int i = 1; i < n || checkEnd && i == n; i++ )
			if ( GameMap.tileAt( posX + ( x - posX ) / n * i >> 12, posY + ( y - posY ) / n * i >> 12 ) >= wall )
				return true;
		return false;
	}

	/** Within range of the centre of the view whose top left is (cx, cy). */
	public boolean inRange( int cx, int cy, int range )
	{
		// 22528 and 22016 are half the view (88 by 86 pixels), so the range is measured from its
		// centre.
		return Math.abs( posX - cx - 22528 ) <= range && Math.abs( posY - cy - 22016 ) <= range;
	}

	public void setBusy( boolean isBusy )
	{
		busy = isBusy;
	}

	public void takeHit( Entity from, int damage )
	{
		hp -= damage;
	}

	/** A pointer press on the entity: it plays its action again from the start. */
	public void handleClick( int x, int y )
	{
		setAction( action, 1 );
	}

	public static int randomRange( int lo, int hi )
	{
		// hi is excluded; an empty range gives lo.
		return hi <= lo ? lo : lo + random.nextInt( hi - lo );
	}

	public static int clampCoord( int v, int centre, int range )
	{
		return v < centre - range ? centre - range : v > centre + range ? centre + range : v;
	}
}
