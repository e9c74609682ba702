/**
 * Runs the per-tick behaviour of several monster types through a switch on type in update(), where
 * each type treats its action value as a state and handles death before anything else. initState
 * sets speed, ranges, roles, linked entities and hp from spawnData, and for types 16 and 17 it
 * allocates the waypoint buffer that their movement needs. Movement for those types goes through
 * moveTo, which tests straight lines with probeLine, walks around obstacles with trackPath and
 * stores waypoints through pathCommand. probeLine hands its findings to the others through
 * detourX/detourY and hitTileX/hitTileY, so it must run before those fields are read. Types 27 to
 * 31 call fireVolley, which spawns more children as hp falls and records in shotIndex how many
 * stages have fired.
 */
public final class Monster extends Entity {

	/**
	 * Set false on the type 17 death path; while true, types 17 and 21 skip all behaviour after
	 * their death check.
	 */
	public boolean engaged = false;
	/**
	 * Distance in position units within which the monster attacks; initState sets it per type, and
	 * type 16 overwrites it every tick.
	 */
	private int attackRange;

	/**
	 * Eight offsets in steps of 80, in order from (0, -80) round through (80, 0); type 30 picks
	 * one by role and shifts it left by 8, so role 2 places its revived entity at (20480, 0) from
	 * itself.
	 */
	private static int[][] directionOffsets = new int[][]{
			{0, -80}, {80, -80}, {80, 0}, {80, 80},
			{0, 80}, {-80, 80}, {-80, 0}, {-80, -80}
	};

	/**
	 * Read from bit 16 of the kind table in initState; when true, a walking type 16 monster never
	 * increments stuckTimer and keeps walking without re-running its targeting.
	 */
	private boolean isFlying = false;
	/**
	 * Starts at 1 and becomes -1 when moveTo fails; a walking non-flying type 16 monster
	 * increments it and re-runs targeting whenever it is nonzero, so -1 climbs to 0 after one
	 * tick.
	 */
	private int stuckTimer;

	// Two three-slot ring buffers of waypoints, one in the low and one in the high byte of each entry
	private short[] pathBuffer = null;
	/**
	 * Low byte indexes the low ring and high byte the high ring; each index is 0, 3 or 6, the
	 * start of an x, y, direction triple, and a ring is empty when its head and tail bytes match.
	 */
	private short pathHead = 0;
	/**
	 * Tail is one triple past the last stored waypoint; one triple always stays free, so a ring
	 * holds at most two waypoints.
	 */
	private short pathTail = 0;

	/**
	 * Copied from the last trackPath success: true when its final store found the ring full or
	 * pushed the tail back, in which case moveTo re-runs trackPath from the saved direction once
	 * the path empties.
	 */
	private boolean pathBlocked = false;
	/**
	 * Used only by type 16: a failed replan turns it off, after which moveTo returns false and
	 * turns it back on when randomRange(0, 100) is below 20.
	 */
	private boolean canRetarget = true;

	/**
	 * Tile coordinates (position >> 12) of the sample just before the first one failing
	 * isWalkable, written by probeLine in findClear mode and used as the start of both walkers in
	 * trackPath.
	 */
	private short detourX;
	private short detourY;
	/**
	 * Tile of the first sample passing isWalkable in probeLine's other mode; moveTo moves an
	 * unusable goal to that tile's centre.
	 */
	private short hitTileX;
	private short hitTileY;

	/**
	 * Runs only for active monsters, and only for roles below 10 unless the type is 20. Each case
	 * works out an action step, where actions up to the type's step threshold are rounded down to a
	 * multiple of 5, then deals with death before behaviour.
	 */
	public final void update() {
		if(!active)
			return;
		if(role < 10 || type == 20) {
			int step;
			super.update();
			stateSwitch:
			switch(type) {
				case 16: {
					// stepThresholds is indexed by type * 2. Up to the threshold, actions collapse
					// into groups of five, so action 7 becomes step 5 and 10 to 14 become step 10;
					// above it the action is used as is.
					if(action <= stepThresholds[type << 1])
						step = (action / 5) * 5;
					else
						step = action;
					// The sound plays only within camera range. Role 5 goes inactive yet stays
					// visible, as it was at spawn, and other roles stop thinking. The break leaves
					// the type switch at once.
					if(hp <= 0) {
						spawnChild(36, 0, 0);
						if(inRange(cameraX, cameraY, cameraRange))
							GameMap.playEffect(17);
						setBusy(false);
						velY = 0;
						velX = 0;
						if(role == 5) {
							active = false;
							visible = true;
						} else
							thinking = false;
						break;
					}
					// Two tiles alone, three with a leader, at 4096 units per tile.
					attackRange = leader == null ? 8192 : 12288;
					// Step 0 and the plain breaks in step 5 fall through to the targeting code
					// after this switch; labelled breaks skip it for this tick.
					switch(step) {
						case 0:
							break;
						case 5:{
							setBusy(false);
							if(!moveTo(goalX, goalY))
								stuckTimer = -1;
							// Stops walking when a led monster is within attackRange of the
							// player, when the goal is reached, or when nothing threatens and the
							// target is the player; it then faces the target, goes idle and
							// retargets in the same tick.
							if((leader != null && distanceTo(localPlayer.posX, localPlayer.posY) < attackRange) || (posX == goalX && posY == goalY) || (!isThreatNearby() && target == localPlayer)) {
								steerTo(target != null ? target.posX : localPlayer.posX, target != null ? target.posY : localPlayer.posY, true);
								setAction(0, 0);
								break;
							}
							if(posX == goalX && posY == goalY)
								break;
							setAction(5, 0);
							if(!isFlying && stuckTimer != 0) {
								stuckTimer++;
								break;
							}
							break stateSwitch;
						}
						case 10:{
							setBusy(false);
							// The hit lands only once the attack animation has arrived, and only
							// on the player or types 2 and 5 still within attackRange; the monster
							// goes idle either way.
							if(arrived) {
								if(target != null && (target == localPlayer || target.type == 2 || target.type == 5) && distanceTo(target.posX, target.posY) <= attackRange)
									target.takeHit(this, 10);
								setAction(0, 0);
							}
							break stateSwitch;
						}
						default:
							break stateSwitch;
					}
					// Role 1 with a living linked entity targets it; otherwise the player is
					// chosen only when alive and a threat is nearby, and if not the monster stays
					// busy with no new plan.
					setBusy(true);
					if(role != 1 || targetIndex == -1 || GameMap.entities[targetIndex] == null || GameMap.entities[targetIndex].hp <= 0) {
						if(localPlayer.hp > 0 && isThreatNearby()) {
							target = localPlayer;
						} else
							break;
					} else
						target = GameMap.entities[targetIndex];
					// Out of range the monster scatters around the target, though role 5 does so
					// only within 53248 (13 tiles). In range it acts every 18th tick: it faces the
					// target and, when canPassTo fails, attacks unless randomRange returns 1.
					if(role != 1 || targetIndex == -1 || GameMap.entities[targetIndex] == null) {
						if(distanceTo(target.posX, target.posY) > attackRange) {
							if(role != 5 || distanceTo(target.posX, target.posY) < 53248)
								scatterAroundTarget();
						} else if(GameMap.tick % 18 == 0) {
							steerTo(target.posX, target.posY, true);
							if(!canPassTo(target.posX, target.posY, 4, true) && randomRange(0, 4) != 1)
								setAction(10, 0);
						}
					} else
						switch(GameMap.entities[targetIndex].type) {
							case 2:
							case 4:
							case 5: {
								if(distanceTo(target.posX, target.posY) > 8192) {
									scatterAroundTarget();
								} else {
									steerTo(target.posX, target.posY, true);
									if(randomRange(0, 4) != 1)
										setAction(10, 0);
								}
								break;
							}
							case 11: {
								if(distanceTo(target.posX, target.posY) > 12288) {
									scatterAroundTarget();
								} else {
									steerTo(target.posX, target.posY, true);
									if(randomRange(0, 4) != 1)
										setAction(10, 0);
								}
								break;
							}
						}
					break;
				}
				case 17: {
					if(action <= stepThresholds[type << 1])
						step = (action / 5) * 5;
					else
						step = action;
					// Step 9 is the death action, so this block runs once. Role 1 spawns child 50
					// and sends its linked entity to action 5; role 2 hides itself and shows its
					// companion again, which stops thinking.
					if(hp <= 0 && step != 9) {
						GameMap.playEffect(18);
						if(role == 1) {
							spawnChild(50, 1, 0);
							if(targetIndex != -1 && GameMap.entities[targetIndex] != null)
								GameMap.entities[targetIndex].setAction(5, 1);
						}
						velY = 0;
						velX = 0;
						setAction(9, 1);
						needsReset = true;
						engaged = false;
						setBusy(false);
						if(role == 2) {
							visible = false;
							if(GameMap.entities[targetIndex] != null) {
								GameMap.entities[targetIndex].visible = true;
								GameMap.entities[targetIndex].thinking = false;
							}
						}
						break;
					}
					if(engaged)
						break;
					// Role 4 heals back to 50 hp when randomRange(0, 16) returns 1, only while
					// hurt below 50 and while both its linked entity and that entity's own link
					// are alive; it also spawns child 39 and puts the linked entity into action 2.
					if(role == 4 && hp > 0 && hp < 50 && randomRange(0, 16) == 1 && targetIndex != -1 && GameMap.entities[targetIndex] != null && GameMap.entities[targetIndex].hp > 0 && GameMap.entities[GameMap.entities[targetIndex].targetIndex] != null && GameMap.entities[GameMap.entities[targetIndex].targetIndex].hp > 0) {
						hp = 50;
						spawnChild(39, 1, 0);
						if(GameMap.entities[targetIndex].action != 2)
							GameMap.entities[targetIndex].setAction(2, 1);
					}
					switch(step) {
						case 0:{
							setBusy(false);
							// Role 2 swaps display with its companion: it shows itself and hides
							// the companion while chasing, copying hp, position and facing into
							// the companion each tick. Failing to move, coming within 16384,
							// reaching the goal or losing all threats swaps back and drops to
							// action 5.
							if(role == 2 && target != null) {
								visible = true;
								GameMap.entities[targetIndex].visible = false;
								if(!moveTo(target.posX, target.posY) || distanceTo(target.posX, target.posY) < 16384 || (posX == goalX && posY == goalY) || !isThreatNearby()) {
									visible = false;
									GameMap.entities[targetIndex].visible = true;
									setAction(5, 0);
								} else {
									steerTo(goalX, goalY, true);
									scatterAroundTarget();
									GameMap.entities[targetIndex].hp = hp;
									GameMap.entities[targetIndex].posX = posX;
									GameMap.entities[targetIndex].posY = posY;
									GameMap.entities[targetIndex].setAction(facing, 0);
								}
							}
							setBusy(true);
							break;
						}
						case 5:
						case 6: {
							// Role 3 waits until the player is within 49152 (12 tiles) and then
							// becomes role 2; role 2 targets the player and scatters towards it
							// while farther than 16384 and a threat exists.
							if(role == 3 && distanceTo(localPlayer.posX, localPlayer.posY) < 49152) {
								role = 2;
								break;
							}
							setBusy(true);
							if(role == 2) {
								visible = false;
								GameMap.entities[targetIndex].visible = true;
								target = localPlayer;
								if(distanceTo(target.posX, target.posY) > 16384 && isThreatNearby()) {
									scatterAroundTarget();
									break;
								}
							}
							// A found target leads to action 7, whose animation leads to 8, which
							// spawns child 33 every 20th tick until findTarget fails and the
							// monster returns to 5.
							if(findTarget())
								setAction(7, 0);
							break;
						}
						case 7:{
							if(arrived)
								setAction(8, 0);
							break;
						}
						case 8:{
							if(!findTarget())
								setAction(5, 0);
							else if(GameMap.tick % 20 == 0)
								spawnChild(33, 0, 0);
							break;
						}
						case 9:{
							if(arrived)
								thinking = false;
							break;
						}
					}
					break;
				}
				case 19: {
					if(action <= stepThresholds[type << 1])
						step = (action / 5) * 5;
					else
						step = action;
					// Death only switches to action 15; the monster stops thinking once that
					// animation arrives.
					if(hp <= 0 && step != 15) {
						setAction(15, 1);
						break;
					}
					switch(step) {
						case 0:{
							if(attackCount <= 0)
								break;
							target = localPlayer;
							// && binds tighter than ||, so outside combat a player passing
							// canTarget within 24576 triggers an attack, while in combat only role
							// 1 with attackCount above 10 attacks.
							if(canTarget(target, 24576, 6) && (!Session.inCombat() || role == 1 && attackCount > 10)) {
								steerTo(localPlayer.posX, localPlayer.posY, true);
								setAction(10, 1);
							}
							break;
						}
						case 5: {
							if(posX == goalX && posY == goalY) {
								steerTo(localPlayer.posX, localPlayer.posY, true);
								setAction(0, 0);
							} else {
								steerTo(goalX, goalY, true);
								turnToward(goalX, goalY);
								// Looks one velocity step ahead in tile units (>> 12); a tile
								// value of 4 or more cancels the walk by making the current
								// position the goal.
								if(GameMap.tileAt(posX + velX >> 12, posY + velY >> 12) >= 4) {
									goalY = posY;
									goalX = posX;
									velY = 0;
									velX = 0;
								}
							}
							break;
						}
						case 10: {
							if(arrived) {
								setAction(0, 0);
								spawnChild(49, 0, 0);
								if(attackCount > 10)
									spawnChild(56, 0, 0);
								// With attackCount at zero, step 0 does nothing until attackCount
								// is positive again.
								attackCount = 0;
							}
							break;
						}
						case 15:{
							if(arrived)
								thinking = false;
							break;
						}
					}
					break;
				}
				case 20: {
					if(action <= stepThresholds[type << 1])
						step = (action / 5) * 5;
					else
						step = action;
					if(hp <= 0) {
						spawnChild(37, 1, 0);
						thinking = false;
						break;
					}
					// Role 10 is the final idle role set below once the linked entity is gone.
					if(role == 10)
						break;
					// guardX of -1 from initState marks the first tick: the linked entity is
					// spawned if missing, a guard point is picked within (±20) << 8 of it and a
					// formation point around the target shifted by stepOffsets[role]. For example
					// randomRange(0, 40) = 25 gives (25 - 20) << 8 = 1280 units.
					if(guardX == -1) {
						if(GameMap.entities[targetIndex] == null)
							GameMap.spawnEntity(spawnData[3] + 256 & 0xff);
						if(target == null)
							target = GameMap.entities[spawnData[2] + 256 & 0xff];
						guardX = GameMap.entities[targetIndex].posX + (randomRange(0, 40) - 20 << 8);
						guardY = GameMap.entities[targetIndex].posY + (randomRange(0, 40) - 20 << 8);
						formationX = target.posX + (randomRange(0, 20) - 10 - stepOffsets[role][0] << 8);
						formationY = target.posY + (randomRange(0, 20) - 10 - stepOffsets[role][1] << 8);
						// Actions 0 to 9 head for the formation point; later actions go to the
						// guard point.
						if(action >= 0 && action <= 9) {
							goalX = (int) formationX;
							goalY = (int) formationY;
						} else {
							goalX = guardX;
							goalY = guardY;
						}
					}
					if(target == null)
						target = GameMap.entities[spawnData[2] + 256 & 0xff];
					if(partner == null)
						partner = spawnChild(55, 1, 0);
					// Without its linked entity the monster halts, becomes role 10 and leaves
					// walking or attacking (steps 5 and 10) for idle and step 20 for 15.
					if(GameMap.entities[targetIndex] == null) {
						goalX = posX;
						goalY = posY;
						role = 10;
						switch(step) {
							case 5:
							case 10:
								setAction(0, 0);
								break;
							case 20:
								setAction(15, 0);
								break;
							case 0:
							default:
								break;
						}
						break;
					}
					switch(step) {
						case 0:{
							steerTo(goalX, goalY, true);
							// Turns one direction step per tick until lastFacing matches facing,
							// then walks.
							if(lastFacing == facing) {
								setAction(5, 0);
							} else {
								facing = (byte) ((lastFacing + 1) % 8);
								setAction(0, 0);
							}
							break stateSwitch;
						}
						case 5:{
							// Starting an attack resets attackCount and places the partner one
							// stepOffsets entry ahead in the last facing; the plain break then
							// reaches the line that hides the partner.
							if(distanceTo(target.posX, target.posY) < attackRange || (posX == goalX && posY == goalY)) {
								attackCount = 0;
								steerTo(target.posX, target.posY, true);
								setAction(10, 0);
								partner.posX = posX + (stepOffsets[lastFacing][0] << 8);
								partner.posY = posY + (stepOffsets[lastFacing][1] << 8);
								break;
							}
							goalX = (int) formationX;
							goalY = (int) formationY;
							turnToward(goalX, goalY);
							steerTo(goalX, goalY, true);
							setAction(5, 0);
							break stateSwitch;
						}
						case 10:{
							// attackCount counts attack ticks here: after 50 the partner is shown,
							// a fresh guard point is chosen and the monster turns (15) and walks
							// back (20); until then the plain break keeps the partner hidden.
							attackCount++;
							if(attackCount > 50) {
								partner.visible = true;
								guardX = GameMap.entities[targetIndex].posX + (randomRange(0, 40) - 20 << 8);
								guardY = GameMap.entities[targetIndex].posY + (randomRange(0, 40) - 20 << 8);
								goalX = guardX;
								goalY = guardY;
								setAction(15, 0);
								break stateSwitch;
							}
							break;
						}
						case 15:{
							if(GameMap.entities[targetIndex] != null) {
								steerTo(goalX, goalY, true);
								if(lastFacing == facing) {
									setAction(20, 0);
								} else {
									facing = (byte) ((lastFacing + 1) % 8);
									setAction(15, 0);
								}
							}
							break stateSwitch;
						}
						case 20:{
							// Within 16384 of the guard point or at the goal, a new formation
							// point is drawn and the cycle starts again at 0.
							if((posX == goalX && posY == goalY) || distanceTo(guardX, guardY) < 16384) {
								formationX = target.posX + (randomRange(0, 20) - 10 - stepOffsets[role][0] << 8);
								formationY = target.posY + (randomRange(0, 20) - 10 - stepOffsets[role][1] << 8);
								goalX = (int) formationX;
								goalY = (int) formationY;
								setAction(0, 0);
							} else {
								turnToward(goalX, goalY);
								steerTo(goalX, goalY, true);
								setAction(20, 0);
							}
							break stateSwitch;
						}
						default:
							break stateSwitch;
					}
					// Reached only through plain breaks, that is at the start of an attack and on
					// each attack tick up to 50.
					partner.visible = false;
					break;
				}
				case 21: {
					if(hp <= 0) {
						spawnChild(37, 1, 0);
						thinking = false;
					} else if(!engaged) {
						// attackCount starts at 1 in initState, so the monster fires child 35 only
						// once, and only when below 25 hp with a threat nearby and the player
						// within 24576.
						if(attackCount <= 0)
							break;
						if(hp < 25 && isThreatNearby()) {
							target = localPlayer;
							if(distanceTo(target.posX, target.posY) < 24576) {
								steerTo(target.posX, target.posY, true);
								if(lastFacing == facing) {
									spawnChild(35, 5, 6);
									attackCount--;
								} else {
									// Adding tick % 2 turns one step on odd ticks and holds on
									// even ones.
									facing = (byte) ((lastFacing + GameMap.tick % 2) % 8);
									setAction(0, 0);
								}
							}
						}
					}
					break;
				}
				case 22: {
					if(action <= stepThresholds[type << 1])
						step = (action / 5) * 5;
					else
						step = action;
					// Death also stops the linked entity created in initState from thinking.
					if(hp <= 0) {
						spawnChild(37, 2, 0);
						thinking = false;
						GameMap.entities[targetIndex].thinking = false;
						setBusy(false);
					} else {
						steerTo(localPlayer.posX, localPlayer.posY, true);
						switch(step) {
							case 0:
							case 5: {
								setBusy(true);
								// Switches to the display swap (10) when the player is alive,
								// within 20480 and either a threat exists or hp is below 40;
								// otherwise role 1 walks to the player, dragging its partner chain
								// along with the partner at depth - 1.
								if(distanceTo(localPlayer.posX, localPlayer.posY) < 20480 && (isThreatNearby() || hp < 40) && localPlayer.hp > 0)
									setAction(10, 0);
								else if(role == 1) {
									goalX = localPlayer.posX;
									goalY = localPlayer.posY;
									steerTo(goalX, goalY, true);
									turnToward(goalX, goalY);
									setAction(5, 0);
									partner.posX = posX;
									partner.posY = posY;
									partner.depth = depth - 1;
									partner.partner.posX = posX;
									partner.partner.posY = posY;
								}
								break;
							}
							case 10: {
								// While the same condition holds, this monster is shown and the
								// linked entity hidden, and each tick copies hp, position and
								// facing into the linked entity and its chain. The chain's last
								// member is shown only for spawnKind 0 or 5, placed on the target
								// at a fixed depth; spawnKind 3 hits the target for 15 per tick.
								if(distanceTo(localPlayer.posX, localPlayer.posY) < 20480 && (isThreatNearby() || hp < 40) && localPlayer.hp > 0) {
									visible = true;
									GameMap.entities[targetIndex].visible = false;
									partner.posX = posX;
									partner.posY = posY;
									partner.depth = depth - 1;
									partner.partner.posX = posX;
									partner.partner.posY = posY;
									GameMap.entities[targetIndex].hp = hp;
									GameMap.entities[targetIndex].posX = posX;
									GameMap.entities[targetIndex].posY = posY;
									GameMap.entities[targetIndex].partner.posX = posX;
									GameMap.entities[targetIndex].partner.posY = posY;
									GameMap.entities[targetIndex].lastFacing = (byte) (GameMap.entities[targetIndex].facing = facing);
									GameMap.entities[targetIndex].partner.visible = GameMap.entities[targetIndex].partner.partner.visible = GameMap.entities[targetIndex].spawnKind == 0 || GameMap.entities[targetIndex].spawnKind == 5;
									GameMap.entities[targetIndex].partner.lastFacing = (byte) (GameMap.entities[targetIndex].partner.facing = facing);
									GameMap.entities[targetIndex].setAction(0, 0);
									GameMap.entities[targetIndex].partner.setAction(0, 0);
									if(target != null && GameMap.entities[targetIndex].partner.partner.visible) {
										GameMap.entities[targetIndex].partner.partner.posX = target.posX;
										GameMap.entities[targetIndex].partner.partner.posY = target.posY;
										GameMap.entities[targetIndex].partner.partner.depth = 2559744;
									}
									if(GameMap.entities[targetIndex].spawnKind == 3)
										target.takeHit(this, 15);
								} else {
									// When the condition fails, the linked entity and its chain
									// are shown again and this monster hides and goes idle.
									visible = false;
									GameMap.entities[targetIndex].visible = true;
									GameMap.entities[targetIndex].partner.visible = true;
									GameMap.entities[targetIndex].partner.partner.visible = true;
									setAction(0, 0);
								}
								break;
							}
						}
					}
					break;
				}
				case 23: {
					if(hp <= 0) {
						spawnChild(37, 1, 0);
						thinking = false;
					}
					break;
				}
				case 26: {
					if(action <= stepThresholds[type << 1])
						step = (action / 5) * 5;
					else
						step = action;
					// Walks to the goal set at spawn, the player's position then, and goes idle
					// there.
					switch(step) {
						case 5:{
							if(posX == goalX && posY == goalY)
								setAction(0, 0);
							else {
								steerTo(goalX, goalY, true);
								turnToward(goalX, goalY);
							}
							break;
						}
					}
					break;
				}
				case 27: {
					// Types 27 and 28 act only within the camera range, so outside it they neither
					// die nor fire.
					if(inRange(cameraX, cameraY, cameraRange)) {
						if(hp <= 0) {
							spawnChild(37, 2, 0);
							thinking = false;
							if(targetIndex != -1 && GameMap.entities[targetIndex] != null)
								GameMap.entities[targetIndex].thinking = false;
						} else
							fireVolley(60);
					}
					break;
				}
				case 28: {
					if(inRange(cameraX, cameraY, cameraRange)) {
						// Type 28 uses the action directly, without the step rounding of other
						// types.
						step = action;
						if(hp <= 0) {
							spawnChild(37, 2, 0);
							setBusy(false);
							thinking = false;
						} else {
							fireVolley(90);
							// Idles while its linked entity is missing or dead; otherwise goes 0
							// to 1 on a ranged target, 1 to 2 when the animation arrives, fires
							// child 34 at the player every 18th tick in 2, goes to 3 when the
							// target is lost and back to 0.
							if(targetIndex == -1 || GameMap.entities[targetIndex] == null || GameMap.entities[targetIndex].hp <= 0)
								setAction(0, 0);
							else
								switch(step) {
									case 0: {
										if(findRangedTarget())
											setAction(1, 0);
										break;
									}
									case 1: {
										if(arrived)
											setAction(2, 0);
										break;
									}
									case 2: {
										if(!findRangedTarget())
											setAction(3, 0);
										else if(GameMap.tick % 18 == 0) {
											target = localPlayer;
											spawnChild(34, 0, 0);
										}
										break;
									}
									case 3: {
										if(arrived)
											setAction(0, 0);
										break;
									}
								}
						}
					}
					break;
				}
				case 29: {
					if(hp <= 0) {
						setBusy(false);
						thinking = false;
						spawnChild(37, 2, 0);
					} else
						fireVolley(1000);
					break;
				}
				case 30: {
					if(hp <= 0) {
						setBusy(false);
						spawnChild(37, 2, 0);
						thinking = false;
					} else {
						// Action 1 uses range 100 and the others 500, matching the hp defaults
						// initState gives those actions.
						fireVolley(action == 1 ? 100 : 500);
						if(targetIndex != -1 && GameMap.entities[targetIndex] != null && GameMap.entities[targetIndex].hp > 0) {
							switch(action) {
								case 0: {
									// Revives the inactive entity named by spawnData[3] with 50
									// hp, hidden, at directionOffsets[role] from this monster.
									if(spawnData[3] != -1) {
										// The entity index of spawnData[3]: adding 256
										// and masking with 0xff turns a signed byte into 0..255.
										int index = spawnData[3] + 256 & 0xff;
										if(GameMap.entities[index] != null && !GameMap.entities[index].active) {
											GameMap.entities[index].active = true;
											GameMap.entities[index].hp = 50;
											GameMap.entities[index].posX = posX + (directionOffsets[role][0] << 8);
											GameMap.entities[index].posY = posY + (directionOffsets[role][1] << 8);
											GameMap.entities[index].visible = false;
										}
									}
									break;
								}
								case 1: {
									// This case runs only when action is 1, so the check for 2
									// can never be true.
									if(action == 2 && arrived)
										setAction(1, 0);
									break;
								}
							}
						} else if(action == 1)
							setAction(1, 0);
					}
					break;
				}
				case 31: {
					if(hp <= 0) {
						setBusy(false);
						spawnChild(37, 2, 0);
						thinking = false;
					} else
						fireVolley(100);
					break;
				}
				default:
					break;
			}
			// Clears the session's remembered target once this monster is dead, using -100 as the
			// cleared value.
			if(id == Session.lastTargetId && hp <= 0) {
				Session.lastTargetId = -100;
				return;
			}
		}
	}

	/**
	 * Prefers bestTarget within 32768 (8 tiles); otherwise falls back to the player, who also
	 * needs a threat nearby. target stays set to the player even when false is returned.
	 */
	private final boolean findTarget() {
		if(bestTarget != null && canTarget(bestTarget, 32768, 6))
			target = bestTarget;
		else {
			target = localPlayer;
			if(!isThreatNearby() || !canTarget(target, 32768, 6))
				return false;
		}
		return true;
	}

	/**
	 * Like findTarget but with 24576 for bestTarget and no threat check for the player.
	 */
	private final boolean findRangedTarget() {
		if(bestTarget != null && canTarget(bestTarget, 24576, 6))
			target = bestTarget;
		else {
			target = localPlayer;
			if(!canTarget(target, 32768, 6))
				return false;
		}
		return true;
	}

	/**
	 * Splits the lower half of the range into stages: with range 100, halfRange is 50 and the
	 * divisor 12, so hp 30 gives 3 - 2 = 1 stage, hp 20 gives 2 and hp 10 gives 3, while hp 49
	 * gives -1 and fires nothing. The loop spawns only stages from shotIndex up and shotIndex then
	 * records the count, so stages are not repeated while hp keeps falling. Ranges below 8 make
	 * the divisor zero; the calls here use 60 and up.
	 */
	private final void fireVolley(int range) {
		int halfRange = range >> 1;
		int volleys = 3 - hp / (halfRange >> 2);
		if(hp < halfRange && volleys != 0 && shotIndex < volleys) {
			switch(type) {
				case 27: {
					for(int i = shotIndex; i < volleys; i++)
						if(i == 0)
							spawnChild(45, 0, encodeShot(9, -27, false));
						else if(i == 1)
							spawnChild(46, 0, encodeShot(-11, -24, false));
						else if(i == 2)
							spawnChild(46, 0, encodeShot(-2, -45, false));
					break;
				}
				case 28: {
					for(int i = shotIndex; i < volleys; i++)
						if(i == 0)
							spawnChild(45, 0, encodeShot(16, 2, false));
						else if(i == 1)
							spawnChild(46, 0, encodeShot(-16, 2, false));
						else if(i == 2)
							spawnChild(45, 0, encodeShot(-4, -16, false));
					break;
				}
				case 29:{
					for(int i = shotIndex; i < volleys; i++)
						if(i == 0)
							spawnChild(45, 0, encodeShot(-7, -44, false));
						else if(i == 1)
							spawnChild(45, 0, encodeShot(38, 20, true));
						else if(i == 2)
							spawnChild(46, 0, encodeShot(-10, 20, false));
					break;
				}
				case 30:{
					for(int i = shotIndex; i < volleys; i++) {
						// Action 0 has three stages; other actions fire only at stages 0 and 2.
						if(action == 0) {
							if(i == 0)
								spawnChild(45, 0, encodeShot(-5, -40, false));
							else if(i == 1)
								spawnChild(45, 0, encodeShot(31, 13, true));
							else if(i == 2)
								spawnChild(46, 0, encodeShot(-30, 0, false));
						} else if(i == 0)
							spawnChild(45, 0, encodeShot(-12, -21, false));
						else if(i == 2)
							spawnChild(46, 0, encodeShot(16, -4, false));
					}
					break;
				}
				case 31:{
					for(int i = shotIndex; i < volleys; i++)
						if(action == 3) {
							if(i == 0)
								spawnChild(46, 0, encodeShot(20, 0, false));
							else if(i == 2)
								spawnChild(45, 0, encodeShot(-10, -30, false));
						} else if(action == 2) {
							if(i == 0)
								spawnChild(46, 0, encodeShot(20, 0, false));
							else if(i == 2)
								spawnChild(45, 0, encodeShot(-20, -15, false));
						} else if(action == 0) {
							if(i == 0) {
								spawnChild(45, 0, encodeShot(22, -38, false));
								spawnChild(46, 0, encodeShot(-24, 6, false));
							} else if(i == 2) {
								spawnChild(45, 0, encodeShot(10, -10, true));
							}
						} else if(action == 1) {
							if(i == 0) {
								spawnChild(46, 0, encodeShot(16, -20, false));
							} else if(i == 2)
								spawnChild(45, 0, encodeShot(-22, -7, false));
						}
					break;
				}
			}
			shotIndex = volleys;
		}
	}

	// Packs the offset bytes and the mirror flag into one spawn parameter
	private static final int encodeShot(int targetX, int targetY, boolean mirror) {
		// Bits 8 to 15 hold the x byte, 0 to 7 the y byte and bit 16 the mirror flag; (-11, -24,
		// false) gives (245 << 8) | 232 = 62952.
		int packed = (targetX & 255) << 8;
		packed |= targetY & 255;
		packed |= (mirror ? 1 : 0) << 16;
		return packed;
	}

	/**
	 * hp comes from the low byte of spawnData[0], except in types 32 and 18. A value of 1 in
	 * types 29–31 is replaced by a fixed default.
	 */
	public final void initState() {
		// Bit 16 of the fourth kind-table byte for this id decides isFlying.
		isFlying = (GameMap.kindTable[GameMap.kindOffset[id] + 3] & 16) != 0;
		radius = 16;
		if(type != 32 && type != 18)
			hp = spawnData[0] & 255;
		goalX = posX;
		goalY = posY;
		homeX = posX;
		homeY = posY;
		switch(type) {
			case 16: {
				idleTimer = 0;
				speed = 640;
				stuckTimer = 1;
				role = spawnData[1];
				if(role == 1) {
					// A linked entity of type 11 or 2 also gets child 48 spawned.
					targetIndex = spawnData[6] + 256 & 255;
					if(targetIndex != -1 && GameMap.entities[targetIndex] != null && (GameMap.entities[targetIndex].type == 11 || GameMap.entities[targetIndex].type == 2))
						spawnChild(48, 0, 0);
				} else if(role == 5) {
					// Role 5 starts inactive but visible and unlinked, so update skips it until
					// something sets active.
					active = false;
					visible = true;
					targetIndex = -1;
				}
				break;
			}
			case 17:
				idleTimer = 0;
				speed = 896;
				attackRange = 32768;
				stuckTimer = 1;
				role = spawnData[1];
				// Roles 1 and 4 link to an existing entity; every other role from 2 up gets its
				// own child 18 as the companion that the display swap in update shows and hides.
				if(role == 1 || role == 4)
					targetIndex = spawnData[6] + 256 & 255;
				else if(role >= 2) {
					needsReset = true;
					targetIndex = spawnChild(18, 0, 0).id;
				}
				break;
			case 19: {
				speed = 384;
				attackRange = 24576;
				role = spawnData[1];
				// Role 2 starts with no attack to spend, so its idle step never attacks until
				// attackCount is raised.
				attackCount = 1;
				if(role == 2)
					attackCount = 0;
				break;
			}
			case 20: {
				speed = 1024;
				attackRange = 8192;
				role = spawnData[1];
				if(role < 10) {
					targetIndex = spawnData[3] + 256 & 255;
					target = GameMap.entities[spawnData[2] + 256 & 255];
				}
				needsReset = true;
				// -1 in guardX is the marker update reads to run its first-tick setup.
				guardX = -1;
				guardY = -1;
				formationX = -1L;
				formationY = -1L;
				break;
			}
			case 21:
				attackCount = 1;
				break;
			case 22: {
				role = spawnData[1];
				speed = 640;
				target = localPlayer;
				// Builds two chains, partner 42 then 44 for this monster and linked entity 41 then
				// 43 then 32; update keeps their positions and visibility in step.
				partner = spawnChild(42, 0, 0);
				partner.partner = spawnChild(44, 0, 0);
				targetIndex = spawnChild(41, 0, 0).id;
				GameMap.entities[targetIndex].partner = spawnChild(43, 0, 0);
				GameMap.entities[targetIndex].partner.partner = spawnChild(32, 0, 0);
				break;
			}
			case 26: {
				speed = 384;
				goalX = localPlayer.posX;
				goalY = localPlayer.posY;
				break;
			}
			case 27: {
				if(spawnData[1] != -1)
					targetIndex = spawnData[1] + 256 & 255;
				needsReset = true;
				break;
			}
			case 28: {
				if(spawnData[3] != -1)
					targetIndex = spawnData[3] + 256 & 255;
				break;
			}
			case 29: {
				// A spawn hp of 1 selects the default; types 29 to 31 use defaults equal to the
				// fireVolley ranges update passes.
				if(hp == 1)
					hp = 1000;
				break;
			}
			case 30:{
				switch(action) {
					case 0:{
						if(hp == 1)
							hp = 500;
						role = spawnData[1];
						break;
					}
					case 1:
						if(hp == 1)
							hp = 100;
						break;
				}
				if(spawnData[2] != -1)
					targetIndex = spawnData[2] + 256 & 255;
				break;
			}
			case 31: {
				if(hp == 1)
					hp = 100;
				break;
			}
		}
		// super.initState runs after the per-type setup; only types 16 and 17 then get the
		// nine-short waypoint buffer, emptied by mode 1.
		super.initState();
		if(16 != type && 17 != type)
			return;
		pathBuffer = new short[9];
		pathCommand(1, (short) 0, (short) 0, (short) 0);
		pathBlocked = false;
	}

	/**
	 * Picks a random goal within ±4096 (type 16) or ±8192 (type 17) of the target. Other types
	 * get radius 0 and so move straight onto the target.
	 */
	private void scatterAroundTarget() {
		if(target == null)
			return;
		int radius = 0;
		switch(type) {
			case 16:
				radius = 4096;
				break;
			case 17:
				radius = 8192;
				break;
		}
		goalX = target.posX + randomRange(-radius, radius);
		goalY = target.posY + randomRange(-radius, radius);
		// Resets stuckTimer; type 16 starts walking at once, and type 17 returns to step 0, where
		// role 2 calls moveTo.
		stuckTimer = 1;
		switch(type) {
			case 16:
				setAction(5, 0);
				break;
			case 17:
				setAction(0, 0);
				break;
		}
	}

	public final void handleClick(int blendMode, int layer) {
		// Type 22 forwards the click to its partner and, during the display swap (action 10 and
		// up), to its linked entity too; type 20 forwards to its partner. The monster's own
		// handling always runs last.
		if(type == 22) {
			if(partner != null)
				partner.handleClick(blendMode, layer);
			if(action >= 10)
				GameMap.entities[targetIndex].handleClick(blendMode, layer);
		}
		if(type == 20 && partner != null)
			partner.handleClick(blendMode, layer);
		super.handleClick(blendMode, layer);
	}

	/**
	 * It also needs canPassTo to be false. The layer parameter is not used.
	 */
	private boolean canTarget(Entity entity, int dist, int layer) {
		return entity != null && entity.hp > 0 && distanceTo(entity.posX, entity.posY) < dist && !canPassTo(entity.posX, entity.posY, 6, true) && entity.inRange(cameraX, cameraY, cameraRange);
	}

	/**
	 * Mode 0 pops the low head (1 if empty), 1 empties both rings, 2 copies low into high, 3 and 4
	 * push a triple before the low or high head, 5 and 6 append at the low or high tail (2 when
	 * full), 7 and 8 drop a matching end entry (1 if none), 9 keeps only the high ring and 10 only
	 * the low; other modes return -1.
	 */
	private final int pathCommand(int mode, short param1, short param2, short param3) {
		int result = 0;
		int tailHigh = pathTail >> 8 & 255;
		int headHigh = pathHead >> 8 & 255;
		int tailLow = pathTail & 255;
		int headLow = pathHead & 255;
		int slot;
		switch(mode) {
			case 0:
				if(pathTail == pathHead) {
					result = 1;
					break;
				}
				// Mode 0 works on the whole short, which matches one ring only after mode 9 or 10
				// has cleared the high byte; from head 6 it wraps to 0.
				pathHead = (short) ((pathHead + 3) % 9);
				result = 0;
				break;
			case 1:
				pathTail = 0;
				pathHead = 0;
				result = 0;
				break;
			case 2:
				// copy the low buffer into the high buffer
				for(int i = 0; i < 9; i++) {
					pathBuffer[i] |= pathBuffer[i] << 8 & 65280;
				}
				pathTail |= pathTail << 8 & 65280;
				pathHead |= pathHead << 8 & 65280;
				break;
			case 3:
				// Moves the head back one triple: from head 0, (0 + 9 - 3) % 9 = 6. If it lands on
				// the tail, the tail also steps back, dropping the last waypoint, and 3 is
				// returned.
				slot = (headLow + 9 - 3) % 9;
				pathHead &= 65280;
				pathHead |= slot;
				pathBuffer[slot] &= 65280;
				pathBuffer[slot] |= param1;
				pathBuffer[slot + 1] &= 65280;
				pathBuffer[slot + 1] |= param2;
				pathBuffer[slot + 2] &= 65280;
				pathBuffer[slot + 2] |= param3;
				if(slot == tailLow) {
					slot = (tailLow + 9 - 3) % 9;
					pathTail &= '\uff00';
					pathTail |= slot;
					result = 3;
				}
				break;
			case 4:
				slot = (headHigh + 9 - 3) % 9;
				pathHead &= '\u00ff';
				pathHead |= slot << 8 & '\uff00';
				pathBuffer[slot] &= '\u00ff';
				pathBuffer[slot] |= param1 << 8 & '\uff00';
				pathBuffer[slot + 1] &= '\u00ff';
				pathBuffer[slot + 1] |= param2 << 8 & '\uff00';
				pathBuffer[slot + 2] &= '\u00ff';
				pathBuffer[slot + 2] |= param3 << 8 & '\uff00';
				if(slot == tailHigh) {
					slot = (tailHigh + 9 - 3) % 9;
					pathTail &= '\u00ff';
					pathTail |= slot << 8 & '\uff00';
					result = 3;
				}
				break;
			case 5: {
				// A ring is full when one more triple would make tail equal head.
				if((tailLow + 3) % 9 == headLow) {
					result = 2;
				} else {
					pathBuffer[tailLow] &= 65280;
					pathBuffer[tailLow] |= param1;
					pathBuffer[tailLow + 1] &= 65280;
					pathBuffer[tailLow + 1] |= param2;
					pathBuffer[tailLow + 2] &= 65280;
					pathBuffer[tailLow + 2] |= param3;
					slot = (tailLow + 3) % 9;
					pathTail &= '\uff00';
					pathTail |= slot;
				}
				break;
			}
			case 6: {
				if((tailHigh + 3) % 9 == headHigh) {
					result = 2;
				} else {
					pathBuffer[tailHigh] &= '\u00ff';
					pathBuffer[tailHigh] |= param1 << 8 & '\uff00';
					pathBuffer[tailHigh + 1] &= '\u00ff';
					pathBuffer[tailHigh + 1] |= param2 << 8 & '\uff00';
					pathBuffer[tailHigh + 2] &= '\u00ff';
					pathBuffer[tailHigh + 2] |= param3 << 8 & '\uff00';
					slot = (tailHigh + 3) % 9;
					pathTail &= '\u00ff';
					pathTail |= slot << 8 & '\uff00';
				}
				break;
			}
			case 7:
				// Matches (x, y) against the last stored entry first, then the first; a match
				// removes that entry and returns 0, so trackPath stores a waypoint only when no
				// end entry matches.
				if(tailLow == headLow)
					result = 1;
				else if(((pathBuffer[(tailLow + 9 - 3) % 9] & 255) == param1) && ((pathBuffer[(tailLow + 9 - 3) % 9 + 1] & 255) == param2)) {
					slot = (tailLow + 9 - 3) % 9;
					pathTail &= '\uff00';
					pathTail |= slot;
				} else if((pathBuffer[headLow] & 255) == param1 && (pathBuffer[headLow + 1] & 255) == param2) {
					slot = (headLow + 3) % 9;
					pathHead &= '\uff00';
					pathHead |= slot;
				} else
					result = 1;
				break;
			case 8:
				if(tailHigh == headHigh)
					result = 1;
				else if(((pathBuffer[(tailHigh + 9 - 3) % 9] >> 8 & 255) == param1) && ((pathBuffer[(tailHigh + 9 - 3) % 9 + 1] >> 8 & 255) == param2)) {
					slot = (tailHigh + 9 - 3) % 9;
					pathTail &= '\u00ff';
					pathTail |= slot << 8 & '\uff00';
				} else if((pathBuffer[headHigh] >> 8 & 255) == param1 && (pathBuffer[headHigh + 1] >> 8 & 255) == param2) {
					slot = (headHigh + 3) % 9;
					pathHead &= '\u00ff';
					pathHead |= slot << 8 & '\uff00';
				} else
					result = 1;
				break;
			case 9:
				// keep the high buffer
				for(int i = 0; i < 9; i++) {
					pathBuffer[i] = (short) (pathBuffer[i] >> 8 & 255);
				}
				pathHead = (short) (pathHead >> 8 & 255);
				pathTail = (short) (pathTail >> 8 & 255);
				break;
			case 10:{
				// keep the low buffer
				for(int i = 0; i < 9; i++) {
					pathBuffer[i] &= 255;
				}
				pathHead &= '\u00ff';
				pathTail &= '\u00ff';
				break;
			}
			default:
				result = -1;
				break;
		}
		return result;
	}

	/**
	 * Takes the sign of each velocity component (-1, 0 or 1) and tests two pairs of neighbouring
	 * cells through neighborOffsets, which needs at least four entries; if both cells of either
	 * pair return true from isWalkable the result is false. For velX > 0 the first pair uses x
	 * offset neighborOffsets[2] with y offsets [1] and [3].
	 */
	private final boolean isPathClear() {
		int dx = velX > 0 ? 1 : (velX == 0 ? 0 : -1);
		int dy = velY > 0 ? 1 : (velY == 0 ? 0 : -1);

		boolean blocked1, blocked2, blocked3, blocked4;

		blocked1 = GameMap.isWalkable(
				(posX >> 8) + neighborOffsets[1 + dx],
				(posY >> 8) + neighborOffsets[2 - dx],
				false);
		blocked2 = GameMap.isWalkable(
				(posX >> 8) + neighborOffsets[1 + dx],
				(posY >> 8) + neighborOffsets[2 + dx],
				false);
		blocked3 = GameMap.isWalkable(
				(posX >> 8) + neighborOffsets[1 + dy],
				(posY >> 8) + neighborOffsets[2 + dy],
				false);
		blocked4 = GameMap.isWalkable(
				(posX >> 8) + neighborOffsets[1 - dy],
				(posY >> 8) + neighborOffsets[2 + dy],
				false);

		if((blocked1 && blocked2) || (blocked3 && blocked4))
			return false;

		return true;
	}

	/**
	 * Steers toward (tx,ty) in fixed-point position units, where 4096 is one tile. Returns false
	 * and sets goal to the current position when no route can be found. In type 16, it also
	 * returns false while canRetarget is off, even after steering.
	 */
	private boolean moveTo(int tx, int ty) {
		// An unusable goal is moved along the line from goal towards the monster to the first
		// sample probeLine finds, at that tile's centre (+2048); with none found the monster stops
		// where it is.
		if(!GameMap.isWalkable(goalX >> 8, goalY >> 8, false)) {
			if(!probeLine(posX, posY, goalX, goalY, false, false)) {
				checkX = posX;
				checkY = posY;
				goalX = checkX;
				goalY = checkY;
				return false;
			}
			tx = (hitTileX << 12) + 2048;
			ty = (hitTileY << 12) + 2048;
			goalX = tx;
			goalY = ty;
		}

		// Replans only when the destination has moved at least one tile from the last planned
		// point checkX, checkY; trackPath runs from the destination back to the current position.
		if(approxDistance(tx, ty, checkX, checkY) >= 4096) {
			if(type == 16) {
				if(!canRetarget) {
					if(randomRange(0, 100) < 20)
						canRetarget = true;
				} else {
					if(!trackPath(tx, ty, posX, posY, false, (byte) -1)) {
						// Type 16 falls back to the clear sample just before the first blocked one
						// on the line from the monster towards tx, and waits on canRetarget before
						// replanning.
						probeLine(tx, ty, posX, posY, false, true);
						tx = (detourX << 12) + 2048;
						ty = (detourY << 12) + 2048;
						checkX = tx;
						checkY = ty;
						goalX = checkX;
						goalY = checkY;
						canRetarget = false;
					} else {
						checkX = tx;
						checkY = ty;
					}
				}
			} else {
				if(!trackPath(tx, ty, posX, posY, false, (byte) -1)) {
					checkX = posX;
					checkY = posY;
					goalX = checkX;
					goalY = checkY;
					return false;
				}
				checkX = tx;
				checkY = ty;
			}
		}

		// With no waypoints the monster heads straight for the destination, and builds a detour
		// only if turnToward returns false and isPathClear fails.
		if(pathHead == pathTail) {
			if(!turnToward(tx, ty) && !isPathClear() && !trackPath(tx, ty, posX, posY, false, (byte) -1)) {
				checkX = posX;
				checkY = posY;
				goalX = checkX;
				goalY = checkY;
				return false;
			}
			return !(type == 16 && !canRetarget);
		}

		// Waypoints are tile coordinates, so << 12 plus 2048 gives the tile centre, e.g. tile 3
		// becomes 14336. pathHead can index pathBuffer directly because trackPath keeps only one
		// ring before returning.
		int nodeX = (pathBuffer[pathHead] << 12) + 2048;
		int nodeY = (pathBuffer[pathHead + 1] << 12) + 2048;
		// When turnToward returns true the head waypoint is consumed; a path that emptied after
		// being cut short (pathBlocked) is rebuilt from the current tile in that waypoint's stored
		// direction.
		if(turnToward(nodeX, nodeY)) {
			short dir = pathBuffer[pathHead + 2];
			pathCommand(0, (short) 0, (short) 0, (short) 0);
			if(pathHead == pathTail) {
				if(pathBlocked)
					trackPath(tx, ty, posX, posY, false, (byte) dir);
				return !(type == 16 && !canRetarget);
			}
		} else if(isPathClear())
			return !(type == 16 && !canRetarget);
		else if(!trackPath(posX, posY, nodeX, nodeY, true, (byte) -1)) {
			checkX = posX;
			checkY = posY;
			goalX = checkX;
			goalY = checkY;
			return false;
		}

		nodeX = (pathBuffer[pathHead] << 12) + 2048;
		nodeY = (pathBuffer[pathHead + 1] << 12) + 2048;
		turnToward(nodeX, nodeY);
		return !(type == 16 && !canRetarget);
	}

	/**
	 * Looks for a way from (tx, ty) to (sx, sy): a clear straight line returns true with an empty
	 * path. Otherwise two walkers start beside the obstacle and follow it turning opposite ways,
	 * one tile per round for up to 20 rounds; the first to reach a tile with a clear line to (sx,
	 * sy) stores its waypoint, its ring is kept and true is returned. On failure both rings are
	 * emptied. clearFirst keeps the existing path and pushes instead of appending.
	 */
	private final boolean trackPath(int sx, int sy, int tx, int ty, boolean clearFirst, byte startDir) {
		if(!clearFirst) {
			pathCommand(1, (short) 0, (short) 0, (short) 0);
			pathBlocked = false;
		}
		if(!probeLine(sx, sy, tx, ty, false, true))
			return true;
		if(clearFirst)
			pathCommand(2, (short) 0, (short) 0, (short) 0);

		int stepCount = 0;
		int failCount;

		byte[] primaryDirs = new byte[2];
		boolean[] active = new boolean[]{true, true};
		boolean[] blocked = new boolean[2];

		int diffX = sx - tx;
		int diffY = sy - ty;

		short[] curX = new short[2];
		short[] curY = new short[2];

		if(-1 != startDir) {
			primaryDirs[0] = primaryDirs[1] = startDir;
			curX[0] = curX[1] = (short) (tx >> 12);
			curY[0] = curY[1] = (short) (ty >> 12);
		} else {
			// The two starting directions are the axes towards (sx, sy); since dy is added to x
			// and dx to y below, code 0 moves x - 1, 1 moves y - 1, 2 moves x + 1 and 3 moves y +
			// 1.
			if(diffX > 0 && diffY > 0) {
				primaryDirs[0] = 2;
				primaryDirs[1] = 3;
			} else if(diffX > 0 && diffY <= 0) {
				primaryDirs[0] = 1;
				primaryDirs[1] = 2;
			} else if(diffX <= 0 && diffY > 0) {
				primaryDirs[0] = 3;
				primaryDirs[1] = 0;
			} else {
				primaryDirs[0] = 0;
				primaryDirs[1] = 1;
			}
			curX[0] = curX[1] = detourX;
			curY[0] = curY[1] = detourY;
		}

		blocked[0] = blocked[1] = pathBlocked;

		// walk both sides of the obstacle, one tile per side per round
		while(stepCount++ < 20 && (active[0] || active[1])) {
			for(int i = 0; i < 2; i++) {
				failCount = 0;
				while(active[i]) {
					int dx = 0, dy = 0;

					if(3 == primaryDirs[i])
						dx++;
					else if(primaryDirs[i] == 0)
						dy--;
					else if(1 == primaryDirs[i])
						dx--;
					else
						dy++;

					if(!GameMap.isWalkable((curX[i] + dy) << 4, (curY[i] + dx) << 4, false)) {
						// A blocked step turns side 0 by +3 and side 1 by +1; after the fourth
						// failure in one round that side stops.
						primaryDirs[i] = (byte) ((primaryDirs[i] + 1 + (1 - i << 1)) % 4);
						if(failCount++ == 3)
							active[i] = false;
						continue;
					}

					curX[i] += dy;
					curY[i] += dx;

					// probeLine returns false when the line to (sx, sy) is clear or shorter than
					// 3840, so this tile ends the path; with clearFirst the stored direction is
					// reversed ((d + 2) % 4). 10 - i then keeps side 0's low ring or side 1's high
					// ring.
					if(!probeLine(sx, sy, (curX[i] << 12) + 2048, (curY[i] << 12) + 2048, false, true)) {
						if(clearFirst) {
							if(pathCommand(3 + i, curX[i], curY[i], (short) ((primaryDirs[i] + 2) % 4)) == 3) {
								blocked[i] = true;
							}
						} else {
							if(pathCommand(5 + i, curX[i], curY[i], (short) primaryDirs[i]) == 2) {
								blocked[i] = true;
							}
						}
						pathCommand(10 - i, (short) 0, (short) 0, (short) 0);
						pathBlocked = blocked[i];
						return true;
					}

					// If the walkers meet, both restart from the detour tile with the starting
					// directions.
					if(curX[0] == curX[1] && curY[0] == curY[1]) {
						if(diffX > 0 && diffY > 0) {
							primaryDirs[0] = 2;
							primaryDirs[1] = 3;
						} else if(diffX > 0 && diffY <= 0) {
							primaryDirs[0] = 1;
							primaryDirs[1] = 2;
						} else if(diffX <= 0 && diffY > 0) {
							primaryDirs[0] = 3;
							primaryDirs[1] = 0;
						} else {
							primaryDirs[0] = 0;
							primaryDirs[1] = 1;
						}
						curX[0] = curX[1] = detourX;
						curY[0] = curY[1] = detourY;
					}

					// After each step a walker tries to turn, side 0 by +1 and side 1 by +3; a
					// usable turn is stored as a waypoint and taken.
					byte branchDir = (byte) ((primaryDirs[i] + 1 + (i << 1)) % 4);

					dx = 0;
					dy = 0;

					if(3 == branchDir)
						dx++;
					else if(branchDir == 0)
						dy--;
					else if(1 == branchDir)
						dx--;
					else
						dy++;

					if(GameMap.isWalkable((curX[i] + dy) << 4, (curY[i] + dx) << 4, false) && pathCommand(7 + i, curX[i], curY[i], (short) 0) != 0) {
						if(clearFirst) {
							if(pathCommand(3 + i, curX[i], curY[i], (short) ((primaryDirs[i] + 2) % 4)) == 3) {
								blocked[i] = true;
							}
						} else {
							if(pathCommand(5 + i, curX[i], curY[i], (short) branchDir) == 2) {
								blocked[i] = true;
							}
						}
						primaryDirs[i] = branchDir;
					}
					break;
				}
			}
		}

		pathCommand(1, (short) 0, (short) 0, (short) 0);
		pathBlocked = false;
		return false;
	}

	/**
	 * Samples the line from (tx, ty) towards (sx, sy) every 3840 units, a little under one tile,
	 * and returns false for lines shorter than that; staleRead is not read. A difference of
	 * (12288, 0) gives a step of (3840, 0) and samples at 0, 3840, 7680 and 11520 from (tx, ty).
	 * findClear stops at the first sample failing isWalkable, the other mode at the first passing
	 * it.
	 */
	private final boolean probeLine(int sx, int sy, int tx, int ty, boolean staleRead, boolean findClear) {
		int diffX = sx - tx;
		int diffY = sy - ty;
		int distance;

		if((distance = approxDistance(sx, sy, tx, ty)) < 3840)
			return false;

		int resultX = diffX * 3840 / distance;
		int resultY = diffY * 3840 / distance;

		int iterationCount = 0;

		if(findClear) {
			while(3840 * iterationCount <= distance) {
				int cx = tx + resultX * iterationCount;
				int cy = ty + resultY * iterationCount;
				if(!GameMap.isWalkable(cx >> 8, cy >> 8, false)) {
					// For the first sample the recorded point lies one step behind (tx, ty).
					detourX = (short) (cx - resultX >> 12);
					detourY = (short) (cy - resultY >> 12);
					return true;
				}
				iterationCount++;
			}
			return false;
		}

		while(3840 * iterationCount <= distance) {
			int cx = tx + resultX * iterationCount;
			int cy = ty + resultY * iterationCount;
			if(GameMap.isWalkable(cx >> 8, cy >> 8, false)) {
				hitTileX = (short) (cx >> 12);
				hitTileY = (short) (cy >> 12);
				return true;
			}
			iterationCount++;
		}
		return false;
	}

	/**
	 * Estimates the straight-line length as the larger difference plus smaller² × 110 / 256 /
	 * larger; (3000, 4000) gives 4000 + 966 = 4966 against 5000 exact. The product is done in long
	 * so large differences do not overflow. shorter and longer start as the x and y differences
	 * and are swapped in role as needed.
	 */
	private static int approxDistance(int sx, int sy, int tx, int ty) {
		int shorter = sx - tx;
		int longer = sy - ty;
		if(shorter < 0)
			shorter = -shorter;
		if(longer < 0)
			longer = -longer;
		if(longer >= shorter) {
			if(longer == 0)
				return 0;
			shorter = (int) ((long) shorter * shorter * 110 / longer >> 8);
			shorter += longer;
			return shorter;
		} else {
			if(shorter == 0)
				return 0;
			longer = (int) ((long) longer * longer * 110 / shorter >> 8);
			longer += shorter;
			return longer;
		}
	}

	/**
	 * Outside combat this is always true. In combat, it is true only if some entity from rangeBounds[2]
	 * to rangeBounds[3] is of type 26, or of type 28 with a living target. The scan also leaves the
	 * last entity checked in Entity.tempEntity.
	 */
	private static boolean isThreatNearby() {
		if(!Session.inCombat())
			return true;
		for(int i = GameMap.rangeBounds[2]; i < GameMap.rangeBounds[3]; i++) {
			if((Entity.tempEntity = GameMap.entityList[i]).type == 28 && Entity.tempEntity.targetIndex != -1 && GameMap.entities[Entity.tempEntity.targetIndex] != null && GameMap.entities[Entity.tempEntity.targetIndex].hp > 0 || Entity.tempEntity.type == 26)
				return true;
		}
		return false;
	}
}
