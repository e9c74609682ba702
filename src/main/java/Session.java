/**
 * Runs the per-update behaviour of several entity kinds, chosen by the inherited type field. Type
 * 1 entities other than the escort turn the one-update request in pendingAction into walking,
 * strikes, a cooldown-limited special strike or a timed boost, and clear it at the end of the
 * update. Types 2 and 3 react to type 16 entities, types 4 and 5 heal, and types 9 and 11 only
 * switch actions. Much of the state is static and shared: timers, counters, the current action
 * step and the link to another Session in Entity.linkedSession. update moves and poses the linked
 * entities, and toggleLink sets or clears the link. Targets are found by scanning slices of
 * GameMap.entityList bounded by GameMap.rangeBounds and the camera range, which often spawns a
 * partner for a candidate that has none.
 */
public final class Session extends Entity {

    public static int hitCount = 0;
    /**
     * Counted up when an automatic strike starts while the action step is 0, that is from
     * standing.
     */
    public static int moveCount = 0;
    /**
     * Counted up once for each strike that reaches a target, right after lastTargetId is set.
     */
    public static int attackCount = 0;
    public static int spawnCount = 0;
    /**
     * Counted up in each update in which a type 4 or type 5 entity gives the local player one hit
     * point.
     */
    public static int followCount = 0;

    public static long timerStart = 0L;
    public static long frameTime;
    public static long startTime;
    public static long elapsed = 0L;
    public static long nextTime;
    public static long lastUpdate;

    /**
     * Holds the id of the last entity struck, and -100 until the first strike lands.
     */
    public static int lastTargetId = -100;
    /**
     * -1 means no cooldown. A strike sets it to 0 and it counts up toward the limit checked after
     * the action switch; automatic strikes start only while it is -1.
     */
    private static int attackCooldown = -1;
    /**
     * -1 means the special strike is ready. Using one sets it to 0, update counts it up, and at
     * 160 it returns to -1, so specials are at least 160 updates apart.
     */
    public static int specialTimer = -1;
    /**
     * -1 means idle. A potion request sets it to 0 and each update counts it up while boostActive,
     * so the boost covers counts 0 to 79 and a new potion is possible only after it reaches 380
     * and returns to -1.
     */
    public static int potionTimer = -1;

    /**
     * When false, the potion timer neither starts nor advances, and a potion request is dropped.
     */
    public static boolean boostActive = false;

    /** Returns true while the boost is active and its timer is still running. */
    public static boolean canUseBoost() {
        // A link in Entity.linkedSession blocks the boost even while the timer is in range.
        return Entity.linkedSession == null && boostActive && potionTimer >= 0 && potionTimer < 80;
    }

    /** Combat is phase 2, which an attack made while following a link starts. */
    public static boolean inCombat() {
        return GameMap.phase == 2;
    }

    /**
     * One-update request code for the type-1 entity: 1 stops and triggers, 2 walks to goalX/goalY,
     * 3 asks for a special strike, 4 for a potion, 10 stops and drives the link handoff, and 11
     * toggles the link.
     */
    public static byte pendingAction;
    /**
     * Set by requests 3 and 4 and kept across updates until the triggered branch consumes it,
     * where it takes priority over automatic strikes.
     */
    public static boolean attackPending;
    /**
     * Static, so it holds the step of whichever entity ran update last; it is computed near the
     * top of the type-1 path and zeroed by resetAction.
     */
    private static int actionStep;

    /**
     * Runs the inherited update first and then the branch for this entity's type; nothing follows
     * the type switch, so a return inside a branch only ends that branch.
     */
    public final void update() {
        super.update();
        // The local player is shown only while a link exists or its hp is 0 or less; render may
        // override this for the unlinked player.
        if(Entity.linkedSession != null || Entity.localPlayer.hp <= 0) {
            Entity.localPlayer.visible = true;
        } else {
            Entity.localPlayer.visible = false;
        }
        // Speed follows that visibility: 768 when shown, 1024 when hidden.
        Entity.localPlayer.speed = Entity.localPlayer.visible ? 768 : 1024;
        int step;
        label0:
        switch(super.type) {
        default:
            break;

        case 1: // '\001'
            // the escort walks after the local player
            if(this == Entity.escort) {
                // An idleTimer of -1 marks an escort that has not started following. It waits
                // until the local player is within 8192 position units, then sets 0 and follows
                // from then on.
                if(super.idleTimer == -1) {
                    if(distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) > 8192) {
                        break;
                    }
                    super.idleTimer = 0;
                }
                // The goal is reset to the player's position on each update, so the escort chases
                // the player's current spot.
                super.goalX = Entity.localPlayer.posX;
                super.goalY = Entity.localPlayer.posY;
                steerTo(super.goalX, super.goalY, true);
                // It walks (action 5) only while it is more than 8192 units away and canPassTo
                // returns false for the player's spot; otherwise it stands with action 0.
                if(distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) > 8192 && !canPassTo(Entity.localPlayer.posX, Entity.localPlayer.posY, 4, true)) {
                    setAction(5, 0);
                    turnToward(super.goalX, super.goalY);
                    break;
                }
                setAction(0, 0);
                break;
            }
            // The alive flag makes this run once per death. It shows the local player with child
            // 40, deactivates the linked session and its target entity if a link exists (else
            // plays effect 10), and forces the player's hp to 0.
            if(super.hp <= 0 && super.alive) {
                Entity.localPlayer.visible = true;
                Entity.localPlayer.spawnChild(40, 1, 0);
                super.alive = false;
                if(Entity.linkedSession != null) {
                    spawnChild(50, 1, 0);
                    Entity.linkedSession.active = false;
                    GameMap.entities[Entity.linkedSession.targetIndex].active = false;
                } else {
                    GameMap.playEffect(10);
                }
                Entity.localPlayer.hp = 0;
                break;
            }
            // The per-type threshold sits at index type*2 of stepThresholds. Actions up to it
            // round down to a multiple of 5, so with a threshold of 14 an action of 12 gives step
            // 10; actions above it are used unchanged.
            if(super.action <= Entity.stepThresholds[super.type << 1]) {
                actionStep = super.action / 5 * 5;
            } else {
                actionStep = super.action;
            }
            if(pendingAction != 0) {
                // Requests 3 and 4 flag attackPending and then fall into case 1, which zeroes
                // velocity and marks the entity triggered; request 2 drops the target and 10 only
                // zeroes velocity.
                switch(pendingAction) {
                case 3: // '\003'
                case 4: // '\004'
                    attackPending = true;
                    // fall through
                case 1: // '\001'
                    super.velX = 0;
                    super.velY = 0;
                    if(!super.triggered) {
                        super.triggered = true;
                    }
                    break;
                case 2: // '\002'
                    super.target = null;
                    break;
                case 10: // '\n'
                    super.velX = 0;
                    super.velY = 0;
                    break;
                default:
                    break;
                }
                if(pendingAction == 2) {
                    super.target = null;
                } else if(pendingAction == 1) {
                    super.velX = 0;
                    super.velY = 0;
                    if(!super.triggered) {
                        super.triggered = true;
                    }
                }
            }
            // Request 11 is consumed here and ends the update at once, so neither the timers nor
            // the action switch run on that update.
            if(pendingAction == 11) {
                pendingAction = 0;
                toggleLink();
                break;
            }
            // Advances the special cooldown; at 160 it returns to -1 and message 23 is shown.
            if(specialTimer != -1 && ++specialTimer >= 160) {
                specialTimer = -1;
                GameMap.showMessage(0, GameMap.messages[23], 5);
            }
            // Advances the potion timer only while boostActive; at 380 it returns to -1 and
            // message 30 is shown.
            if(boostActive && potionTimer != -1 && ++potionTimer >= 380) {
                potionTimer = -1;
                GameMap.showMessage(0, GameMap.messages[30], 5);
            }
            label1:
            {
                // Only steps 0 and 5 use a plain break and go on to the cooldown, request and link
                // handling below; every other step breaks label1 and skips all of it.
                switch(actionStep) {
                case 0: // '\0'
                    break;

                // While walking, a running cooldown is cancelled unless an active link is in
                // place.
                case 5: // '\005'
                    if(Entity.linkedSession != null && Entity.linkedActive) {
                        break;
                    }
                    attackCooldown = -1;
                    break;

                // Strike step: it starts the cooldown on its first update and keeps triggered set
                // until the strike finishes.
                case 10: // '\n'
                    if(attackCooldown == -1) {
                        attackCooldown = 0;
                    }
                    super.triggered = true;
                    // Damage is applied on frame 1, or on any update while linked; clearing target
                    // afterwards makes each strike hit at most once.
                    if(super.frame == 1 || Entity.linkedSession != null) {
                        if(super.target != null) {
                            if(Entity.linkedSession != null && Entity.linkedActive) {
                                // During an active link the hit lands only while the linked
                                // session is shown and the target entity's partner is in action 2.
                                // The target takes 45, and the local player also takes 10 if it is
                                // within 12288 units of the target.
                                if(Entity.linkedSession.visible && GameMap.entities[Entity.linkedSession.targetIndex].partner.action == 2) {
                                    super.target.spawnChild(50, 0, 0);
                                    super.target.takeHit(this, 45);
                                    if(Entity.localPlayer.distanceTo(super.target.posX, super.target.posY) < 12288) {
                                        Entity.localPlayer.takeHit(this, 10);
                                    }
                                }
                            } else {
                                spawnChild(39, 0, 0);
                                // Without an active link, type 22 targets take 2 damage and others
                                // take 10, or 15 when a link exists but is not yet active.
                                if(super.target.type == 22) {
                                    super.target.takeHit(this, 2);
                                } else {
                                    super.target.takeHit(this, Entity.linkedSession == null ? 10 : 15);
                                }
                            }
                            lastTargetId = super.target.id;
                            attackCount++;
                            // Type 19 targets turn on the local player (target set, action 10)
                            // when their idleTimer is positive and either the tick is odd or their
                            // moving field is 1; otherwise they retreat.
                            if(super.target.type == 19) {
                                if(super.target.idleTimer > 0 && (GameMap.tick % 2 == 1 || super.target.moving == 1)) {
                                    super.target.target = Entity.localPlayer;
                                    super.target.steerTo(Entity.localPlayer.posX, Entity.localPlayer.posY, true);
                                    super.target.setAction(10, 1);
                                } else {
                                    super.target.steerTo(Entity.localPlayer.posX, Entity.localPlayer.posY, true);
                                    // Adding 4 on the 8-direction ring turns the target round:
                                    // facing 6 becomes (6 + 4) % 8 = 2.
                                    super.target.facing = (byte)((super.target.facing + 4) % 8);
                                    // The goal mirrors the attacker through the target: an
                                    // attacker at x 1000 and a target at 1500 give a goal of 2000,
                                    // straight away from the attacker.
                                    super.target.goalX = super.target.posX + (super.target.posX - super.posX);
                                    super.target.goalY = super.target.posY + (super.target.posY - super.posY);
                                    super.target.setAction(5, 0);
                                }
                            }
                        }
                        super.target = null;
                    }
                    // Before the link becomes active, the linked session copies this entity's last
                    // facing and starts action 5; the check for an action below 5 keeps this from
                    // repeating.
                    if(Entity.linkedSession != null && !Entity.linkedActive && Entity.linkedSession.action < 5) {
                        Entity.linkedSession.facing = super.lastFacing;
                        Entity.linkedSession.setAction(5, 1);
                    }
                    if(Entity.linkedSession != null) {
                        // The strike ends when the moving entity arrives: the linked session
                        // before activation, or the target entity at targetIndex after it.
                        if(!Entity.linkedActive && Entity.linkedSession.arrived || Entity.linkedActive && GameMap.entities[Entity.linkedSession.targetIndex].arrived) {
                            resetAction();
                            super.triggered = false;
                        }
                        break label1;
                    }
                    // Without a link, the strike ends when this entity's own action arrives.
                    if(super.arrived) {
                        resetAction();
                        super.triggered = false;
                    }
                    break label1;

                // Special strike: the first update starts the special cooldown. A missing target
                // cancels the strike at once, but the cooldown keeps running.
                case 15: // '\017'
                    if(specialTimer == -1) {
                        specialTimer = 0;
                    }
                    if(super.target == null) {
                        resetAction();
                        attackPending = false;
                        super.triggered = false;
                        break label1;
                    }
                    super.triggered = true;
                    // Frame 2 spawns child 35 and plays effect 8.
                    if(super.frame == 2) {
                        spawnChild(35, 4, 6);
                        GameMap.playEffect(8);
                    }
                    if(super.arrived) {
                        resetAction();
                        attackPending = false;
                        super.triggered = false;
                    }
                    break label1;

                // This is the idle turn started by the fidget below; the entity goes back to
                // standing once the turn arrives.
                case 20: // '\024'
                    if(super.arrived) {
                        setAction(0, 0);
                    }
                    break label1;

                default:
                    break label1;
                }
                // The cooldown limit is 10, or 25 while an active link has the target entity's
                // partner in action 2. It counts only on updates that reach this point, so from 0
                // it takes 10 such updates before automatic strikes resume.
                if(attackCooldown != -1 && ++attackCooldown >= (Entity.linkedSession != null && Entity.linkedActive && Entity.linkedSession.visible
                        && GameMap.entities[Entity.linkedSession.targetIndex].partner.action == 2 ? 25 : 10)) {
                    attackCooldown = -1;
                }
                // A pending request is served first. Otherwise an automatic strike starts if the
                // cooldown is idle, and if not, the trigger is dropped.
                if(super.triggered) {
                    if(attackPending) {
                        if(pendingAction == 3) {
                            // A special needs an idle special cooldown; chooseTarget(true) limits
                            // the search to the kinds a special can hit.
                            if(specialTimer == -1) {
                                attackPending = false;
                                chooseTarget(true);
                                if(super.target != null) {
                                    steerTo(super.target.posX, super.target.posY, true);
                                    setAction(15, 0);
                                    // drop the queued warning if it is the newest message
                                    if(GameMap.messageQueue[(GameMap.messageHead + GameMap.messageCount + 3 - 1) % 3] == GameMap.messages[22]
                                            || GameMap.messageQueue[(GameMap.messageHead + GameMap.messageCount + 3 - 1) % 3] == GameMap.messages[24]) {
                                        GameMap.messageCount = 0;
                                    }
                                } else {
                                    // With no eligible target, message 22 is shown and the entity
                                    // returns to standing.
                                    GameMap.showMessage(0, GameMap.messages[22], 10);
                                    resetAction();
                                    attackPending = false;
                                }
                            } else {
                                // While the special is still cooling down, effect 20 plays,
                                // message 24 is shown and the request is dropped.
                                GameMap.playEffect(20);
                                GameMap.showMessage(0, GameMap.messages[24], 10);
                                resetAction();
                                attackPending = false;
                            }
                        } else if(boostActive && pendingAction == 4) {
                            // The first request starts the timer and withdraws a queued message 31
                            // if it is the newest. A repeat while the timer runs shows message 31
                            // instead.
                            if(potionTimer == -1) {
                                potionTimer = 0;
                                // The queue is a ring of 3, and (head + count + 3 - 1) % 3 is its
                                // newest slot, with the +3 keeping the value non-negative: head 2
                                // and count 1 give slot 2. Setting messageCount to 0 empties the
                                // queue.
                                if(GameMap.messageQueue[(GameMap.messageHead + GameMap.messageCount + 3 - 1) % 3] == GameMap.messages[31]) {
                                    GameMap.messageCount = 0;
                                }
                            } else {
                                GameMap.showMessage(0, GameMap.messages[31], 10);
                            }
                            attackPending = false;
                        }
                        // A request that none of the above took (a potion without the boost)
                        // is dropped too, so later strikes are not held back.
                        attackPending = super.triggered = false;
                    } else if(attackCooldown == -1) {
                        chooseTarget(false);
                        if(super.target != null) {
                            steerTo(super.target.posX, super.target.posY, true);
                        }
                        if(Entity.linkedSession != null && Entity.linkedActive) {
                            if(Entity.linkedSession.visible && GameMap.entities[Entity.linkedSession.targetIndex].partner.action == 2) {
                                setAction(10, 1);
                                GameMap.playEffect(15);
                            }
                        } else {
                            setAction(10, 1);
                            GameMap.playEffect(Entity.linkedSession == null ? 7 : 16);
                        }
                        // Only strikes started from standing count in moveCount.
                        if(actionStep == 0) {
                            moveCount++;
                        }
                    } else {
                        super.triggered = false;
                    }
                }
                // Before activation, the linked session and its partner turn toward this entity's
                // facing. After activation, the linked pair and the target entity are moved and
                // posed according to the target's partner action.
                if(Entity.linkedSession != null) {
                    if(!Entity.linkedActive) {
                        // Request 10 switches the link to its active phase.
                        if(pendingAction == 10) {
                            Entity.linkedActive = true;
                        } else {
                            // On every other tick the linked session turns one step toward this
                            // entity's last facing, the shorter way round. With d = this
                            // lastFacing minus its lastFacing, d in 0..4 or d of -4 or less turns
                            // +1, and anything else turns -1. Facing 7 against 1 gives d = -6,
                            // which turns 7 to 0.
                            if(GameMap.tick % 2 == 0 && Entity.linkedSession.lastFacing != super.lastFacing) {
                                if(super.lastFacing - Entity.linkedSession.lastFacing <= 4
                                        && (super.lastFacing - Entity.linkedSession.lastFacing <= -4 || super.lastFacing - Entity.linkedSession.lastFacing >= 0)) {
                                    Entity.linkedSession.facing = (byte)((Entity.linkedSession.facing + 1) % 8);
                                } else {
                                    // Adding 8 before subtracting keeps the modulo non-negative,
                                    // so facing 0 turns to 7.
                                    Entity.linkedSession.facing = (byte)((Entity.linkedSession.facing + 8 - 1) % 8);
                                }
                            }
                            // The partner follows the same rule but turns on every tick.
                            if(Entity.linkedSession.partner.lastFacing != super.lastFacing) {
                                if(super.lastFacing - Entity.linkedSession.partner.lastFacing <= 4
                                        && (super.lastFacing - Entity.linkedSession.partner.lastFacing <= -4 || super.lastFacing - Entity.linkedSession.partner.lastFacing >= 0)) {
                                    Entity.linkedSession.partner.facing = (byte)((Entity.linkedSession.partner.facing + 1) % 8);
                                } else {
                                    Entity.linkedSession.partner.facing = (byte)((Entity.linkedSession.partner.facing + 8 - 1) % 8);
                                }
                            }
                        }
                    } else if(!Entity.linkedSession.visible) {
                        // Active, but the linked session is hidden: it and its partner step their
                        // facing by one per update until lastFacing reads 3.
                        if(Entity.linkedSession.lastFacing != 3) {
                            Entity.linkedSession.facing = (byte)((Entity.linkedSession.lastFacing + 1) % 8);
                            Entity.linkedSession.setAction(0, 0);
                        }
                        if(Entity.linkedSession.partner.lastFacing != 3) {
                            Entity.linkedSession.partner.facing = (byte)((Entity.linkedSession.partner.lastFacing + 1) % 8);
                            Entity.linkedSession.partner.setAction(0, 0);
                        }
                        // Once both face 3, the target entity and its partner move onto this
                        // entity, the target's partner is hidden and restarted in action 0, and
                        // the linked pair is shown again.
                        if(Entity.linkedSession.lastFacing == 3 && Entity.linkedSession.partner.lastFacing == 3) {
                            GameMap.entities[Entity.linkedSession.targetIndex].posX = GameMap.entities[Entity.linkedSession.targetIndex].partner.posX = super.posX;
                            GameMap.entities[Entity.linkedSession.targetIndex].posY = GameMap.entities[Entity.linkedSession.targetIndex].partner.posY = super.posY;
                            GameMap.entities[Entity.linkedSession.targetIndex].partner.visible = false;
                            GameMap.entities[Entity.linkedSession.targetIndex].partner.setAction(0, 1);
                            Entity.linkedSession.visible = true;
                            Entity.linkedSession.partner.visible = true;
                        }
                    } else {
                        // Otherwise the target's partner action picks the stage: 0 places the
                        // target, 1 ends the active phase, and 2 keeps the target beside this
                        // entity.
                        switch(GameMap.entities[Entity.linkedSession.targetIndex].partner.action) {
                        case 0: // '\0'
                            // When that action arrives, the target entity is put 3840 units to the
                            // left, both face 7, the target is hidden and stands, and its partner
                            // goes to action 2.
                            if(GameMap.entities[Entity.linkedSession.targetIndex].partner.arrived) {
                                Entity linked = GameMap.entities[Entity.linkedSession.targetIndex];
                                super.facing = 7;
                                linked.facing = 7;
                                GameMap.entities[Entity.linkedSession.targetIndex].posX = super.posX - 3840;
                                GameMap.entities[Entity.linkedSession.targetIndex].posY = super.posY;
                                GameMap.entities[Entity.linkedSession.targetIndex].setAction(0, 0);
                                GameMap.entities[Entity.linkedSession.targetIndex].partner.setAction(2, 0);
                                GameMap.entities[Entity.linkedSession.targetIndex].visible = false;
                            }
                            break;

                        case 1: // '\001'
                            // When the partner's action arrives, the partner is shown and the
                            // linked pair moves onto this entity, hidden and facing 3 like the
                            // local player; linkedActive then falls back to false.
                            if(GameMap.entities[Entity.linkedSession.targetIndex].partner.arrived) {
                                GameMap.entities[Entity.linkedSession.targetIndex].partner.visible = true;
                                Entity.linkedSession.posX = Entity.linkedSession.partner.posX = super.posX;
                                Entity.linkedSession.posY = Entity.linkedSession.partner.posY = super.posY;
                                Entity.linkedSession.visible = false;
                                Entity.linkedSession.partner.visible = false;
                                Entity.linkedSession.facing = 3;
                                Entity.linkedSession.partner.facing = 3;
                                Entity.localPlayer.facing = 3;
                                Entity.linkedSession.setAction(0, 0);
                                Entity.linkedSession.partner.setAction(0, 0);
                                Entity.linkedActive = false;
                            }
                            break;

                        case 2: // '\002'
                            GameMap.entities[Entity.linkedSession.targetIndex].facing = super.facing;
                            // The target copies this facing and follows 3840 units to the left
                            // when the facing is above 4, or at the same x otherwise; y is not
                            // changed here.
                            GameMap.entities[Entity.linkedSession.targetIndex].posX = super.posX - (super.facing > 4 ? 3840 : 0);
                            // Request 10 shows the target and starts its partner's action 1, which
                            // leads to the stage above.
                            if(pendingAction == 10) {
                                GameMap.entities[Entity.linkedSession.targetIndex].visible = true;
                                GameMap.entities[Entity.linkedSession.targetIndex].partner.setAction(1, 1);
                                break;
                            }
                            // A strike (action 10 or more) puts the target entity in action 5 and
                            // sets phase 2.
                            if(super.action >= 10) {
                                GameMap.entities[Entity.linkedSession.targetIndex].setAction(5, 1);
                                GameMap.phase = 2;
                                break;
                            }
                            GameMap.entities[Entity.linkedSession.targetIndex].setAction(0, 0);
                            break;

                        default:
                            break;
                        }
                    }
                }
                // Any request other than 2 settles a walking step or a facing change back to
                // standing; while the link is not active, the linked pair stands too.
                if(pendingAction != 2) {
                    if(actionStep == 5 || super.lastFacing != super.facing) {
                        resetAction();
                    }
                    if(Entity.linkedSession != null && !Entity.linkedActive) {
                        Entity.linkedSession.setAction(0, 0);
                        Entity.linkedSession.partner.setAction(0, 0);
                    }
                } else {
                    // Request 2 walks toward goalX/goalY, and actionStep is recomputed from the
                    // new action; a link that is not yet active keeps the session standing while
                    // its partner walks.
                    turnToward(super.goalX, super.goalY);
                    setAction(5, 0);
                    actionStep = super.action / 5 * 5;
                    if(Entity.linkedSession != null && !Entity.linkedActive) {
                        Entity.linkedSession.setAction(0, 0);
                        Entity.linkedSession.partner.setAction(5, 0);
                    }
                }
                // Idle fidget, only when unlinked and standing: after more than 60 plus
                // randomRange(2, 10) updates, facing turns by randomRange(2, 6) steps and action
                // 20 starts; lastFacing 5 plus 4 gives (5 + 4) % 8 = 1.
                if(Entity.linkedSession == null && actionStep == 0 && super.idleTimer++ > 60 + Entity.randomRange(2, 10)) {
                    super.facing = (byte)((super.lastFacing + Entity.randomRange(2, 6)) % 8);
                    setAction(20, 1);
                }
            }
            // Every path through the labelled block reaches this line, so a request acts for one
            // update only.
            pendingAction = 0;
            break;

        // Type 3 switches to action 10 and hides its partner while any type 16 entity is in camera
        // range, and goes back to standing with its partner shown when none is.
        case 3: // '\003'
            if (super.action <= Entity.stepThresholds[super.type << 1]) {
                step = super.action / 5 * 5;
            } else {
                step = super.action;
            }
            switch(step) {
            case 0: // '\0'
                if(hasNearbyTarget()) {
                    // targetIndex is used here as a facing value, cast to a byte.
                    super.lastFacing = super.facing = (byte)super.targetIndex;
                    setAction(10, 0);
                    // The partner (child 53) is spawned once and reused afterwards.
                    if(super.partner == null) {
                        super.partner = spawnChild(53, 0, 0);
                    }
                    super.partner.visible = false;
                }
                // This is the same idle fidget as for type 1, ending in action 15.
                if(super.idleTimer++ > 60 + Entity.randomRange(2, 10)) {
                    super.facing = (byte)((super.lastFacing + Entity.randomRange(2, 6)) % 8);
                    setAction(15, 1);
                }
                break;

            case 10: // '\n'
                if(!hasNearbyTarget()) {
                    setAction(0, 0);
                    if(super.partner != null) {
                        super.partner.visible = true;
                    }
                }
                break;

            case 15: // '\017'
                if(super.arrived) {
                    setAction(0, 0);
                }
                break;
            }
            break;

        case 4: // '\004'
            // Death deactivates it and plays effect 13, but the rest of this update still runs.
            if(super.hp <= 0) {
                super.active = false;
                spawnChild(40, 2, 0);
                GameMap.playEffect(13);
            }
            if(super.action <= Entity.stepThresholds[super.type << 1]) {
                step = super.action / 5 * 5;
            } else {
                step = super.action;
            }
            // With moving 0 it does nothing beyond the death check.
            if(super.moving == 0) {
                break;
            }
            // In game state 3 the controlled entity follows the local player, walking while more
            // than 8192 units away. It regains one hp when its hp is below 40 and randomRange(0,
            // 40) returns 39.
            if(GameMap.gameState == 3 && this == Entity.controlled && super.action < 10) {
                super.goalX = Entity.localPlayer.posX;
                super.goalY = Entity.localPlayer.posY;
                steerTo(super.goalX, super.goalY, true);
                if(distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) > 8192) {
                    setAction(5, 0);
                    turnToward(super.goalX, super.goalY);
                } else {
                    setAction(0, 0);
                }
                if(super.hp < 40 && super.hp > 0 && Entity.randomRange(0, 40) == 39) {
                    super.hp++;
                }
            }
            // Only steps 0 and 5 reach the scan below; every other step returns or leaves the type
            // switch through break label0.
            switch(step) {
            case 0: // '\0'
                break;

            // Far from the local player, the walking step ends the update, so no scan runs.
            case 5: // '\005'
                if(distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) > 8192) {
                    return;
                }
                break;

            case 10: // '\n'
                // With the local player as target, it heals one hp per update while the player's
                // hp is 1..79 and it is within 8192 units. Otherwise it moves to the stored entity
                // if that entity's hp is 1..29, and failing that it stands with no target.
                if(super.target == Entity.localPlayer) {
                    if(Entity.localPlayer.hp > 0 && Entity.localPlayer.hp < 80 && distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) < 8192) {
                        steerTo(super.target.posX, super.target.posY, true);
                        Entity.localPlayer.hp++;
                        followCount++;
                        return;
                    }
                    if(super.targetIndex > 0 && GameMap.entities[super.targetIndex] != null && GameMap.entities[super.targetIndex].hp > 0 && GameMap.entities[super.targetIndex].hp < 30) {
                        super.target = GameMap.entities[super.targetIndex];
                        if(super.target != null) {
                            steerTo(super.target.posX, super.target.posY, true);
                            setAction(10, 0);
                            return;
                        }
                        break label0;
                    }
                    setAction(0, 0);
                    super.target = null;
                    break label0;
                }
                // Any other target gains one hp while its hp is 1..29 or while targetIndex equals
                // its id; a missing target, or one with hp 0 or less that fails this test, is
                // dropped and the entity stands.
                if(super.target != null && (super.target.hp < 30 && super.target.hp > 0 || super.targetIndex == super.target.id)) {
                    steerTo(super.target.posX, super.target.posY, true);
                    setAction(10, 0);
                    super.target.hp++;
                } else if(super.target == null || super.target.hp <= 0) {
                    setAction(0, 0);
                    super.target = null;
                }
                // A hurt local player then takes over: within 8192 units it becomes the target
                // with effect 11 or 12, further away the stored entity is used instead, and if
                // neither applies the entity stands.
                if(Entity.localPlayer.hp > 0 && Entity.localPlayer.hp < 80) {
                    if(distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) < 8192) {
                        super.target = Entity.localPlayer;
                        GameMap.playEffect(Entity.randomRange(0, 10) % 2 != 0 ? 12 : 11);
                    } else if(super.targetIndex > 0 && GameMap.entities[super.targetIndex] != null) {
                        super.target = GameMap.entities[super.targetIndex];
                    } else {
                        setAction(0, 0);
                        super.target = null;
                    }
                    if(super.target != null) {
                        steerTo(super.target.posX, super.target.posY, true);
                        setAction(10, 0);
                        return;
                    }
                }
                break label0;

            case 15: // '\017'
                if(super.arrived) {
                    setAction(0, 0);
                    return;
                }
                break label0;

            default:
                break label0;
            }
            // Scans the entityList slice from rangeBounds[1] up to rangeBounds[2] and takes the
            // first type 2 entity in camera range with hp 1..29.
            super.target = null;
            int index = GameMap.rangeBounds[1];
            boolean found = false;
            do {
                if(index >= GameMap.rangeBounds[2])
                    break;
                Entity.tempEntity = GameMap.entityList[index];
                if(Entity.tempEntity.type == 2 && Entity.tempEntity.inRange(Entity.cameraX, Entity.cameraY, Entity.cameraRange) && Entity.tempEntity.hp < 30 && Entity.tempEntity.hp > 0) {
                    super.target = Entity.tempEntity;
                    found = true;
                    break;
                }
                index++;
            } while(true);
            // With no such entity, a hurt local player within 8192 units is chosen, and failing
            // that the stored entity at targetIndex.
            if(!found && Entity.localPlayer.hp < 80 && Entity.localPlayer.hp > 0 && distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) < 8192) {
                super.target = Entity.localPlayer;
                found = true;
            } else if(!found && super.targetIndex > 0 && GameMap.entities[super.targetIndex] != null) {
                super.target = GameMap.entities[super.targetIndex];
                found = true;
            }
            // A found target starts action 10 toward it, with effect 11 or 12 picked by the parity
            // of randomRange(0, 10).
            if(found) {
                steerTo(super.target.posX, super.target.posY, true);
                setAction(10, 0);
                GameMap.playEffect(Entity.randomRange(0, 10) % 2 != 0 ? 12 : 11);
            }
            // This fidget can override the heal action set just above on the same update.
            if(super.idleTimer++ > 60 + Entity.randomRange(2, 10)) {
                super.facing = (byte)((super.lastFacing + Entity.randomRange(2, 6)) % 8);
                setAction(15, 1);
            }
            break;

        case 2: // '\002'
            // Type 2 chases targets from acquireTarget and runs only within camera range; a
            // persistent entity outside it gets here only with moving 0, which stops right after
            // the death check.
            if(inRange(Entity.cameraX, Entity.cameraY, Entity.cameraRange) || super.persistent && super.moving == 0) {
                if(super.hp <= 0) {
                    super.active = false;
                    spawnChild(40, 0, 0);
                    GameMap.playEffect(10);
                    break;
                }
                if(super.action <= Entity.stepThresholds[super.type << 1]) {
                    step = super.action / 5 * 5;
                } else {
                    step = super.action;
                }
                if(super.moving == 0) {
                    break;
                }
                switch(step) {
                case 0: // '\0'
                case 5: // '\005'
                    // From standing or walking, a found target starts action 10 toward it; the
                    // fidget applies only when standing.
                    if(acquireTarget()) {
                        if(super.targetIndex != -1 && GameMap.entities[super.targetIndex] != null) {
                            steerTo(GameMap.entities[super.targetIndex].posX, GameMap.entities[super.targetIndex].posY, true);
                        }
                        setAction(10, 0);
                    }
                    if(step == 0 && super.idleTimer++ > 60 + Entity.randomRange(2, 10)) {
                        super.facing = (byte)((super.lastFacing + Entity.randomRange(2, 6)) % 8);
                        setAction(15, 1);
                    }
                    break;

                case 10: // '\n'
                    // Losing every target clears targetIndex to -1 and returns the entity to
                    // standing.
                    if(!acquireTarget()) {
                        super.targetIndex = -1;
                        super.target = null;
                        setAction(0, 0);
                        break;
                    }
                    // A live stored target keeps being chased and gets a child 48 partner if it
                    // has none; a dead or missing one clears targetIndex.
                    if(super.targetIndex > 0) {
                        if(GameMap.entities[super.targetIndex] != null && GameMap.entities[super.targetIndex].hp > 0) {
                            steerTo(GameMap.entities[super.targetIndex].posX, GameMap.entities[super.targetIndex].posY, true);
                            setAction(10, 0);
                            if(GameMap.entities[super.targetIndex].partner == null) {
                                GameMap.entities[super.targetIndex].spawnChild(48, 0, 0);
                            }
                        } else {
                            super.targetIndex = -1;
                            setAction(0, 0);
                        }
                    }
                    break;

                case 15: // '\017'
                    if(super.arrived) {
                        setAction(0, 0);
                        return;
                    }
                    break;
                }
                break;
            }
            break;

        case 5: // '\005'
            // Type 5 acts only in game state 2. It approaches and heals the local player while a
            // link exists, the player's hp is 1..79 and the player is within 8192 units.
            if(GameMap.gameState == 2) {
                if(super.hp <= 0) {
                    super.active = false;
                    // After death it deactivates and spawns child 50, but the rest of this update
                    // still runs.
                    spawnChild(50, 1, 0);
                }
                if(super.action <= Entity.stepThresholds[super.type << 1]) {
                    step = super.action / 5 * 5;
                } else {
                    step = super.action;
                }
                // Its partner (child 55) is spawned on the first update and reused afterwards.
                if(super.partner == null) {
                    super.partner = spawnChild(55, 0, 0);
                }
                switch(step) {
                case 0: // '\0'
                    if(Entity.linkedSession != null && Entity.localPlayer.hp > 0 && Entity.localPlayer.hp < 80 && distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) < 8192) {
                        steerTo(Entity.localPlayer.posX, Entity.localPlayer.posY, true);
                        setAction(10, 0);
                        // Places the partner one step ahead along lastFacing, then hides it. The
                        // stepOffsets pair is shifted left 8 bits into position units, so an
                        // offset of 2 becomes 512.
                        super.partner.posX = super.posX + (Entity.stepOffsets[super.lastFacing][0] << 8);
                        super.partner.posY = super.posY + (Entity.stepOffsets[super.lastFacing][1] << 8);
                        super.partner.visible = false;
                    }
                    break;

                // Heals one hp per update while the conditions hold; once any of them fails, it
                // stands and shows its partner again.
                case 10: // '\n'
                    if(Entity.linkedSession != null) {
                        steerTo(Entity.localPlayer.posX, Entity.localPlayer.posY, true);
                        if(Entity.localPlayer.hp > 0 && Entity.localPlayer.hp < 80 && distanceTo(Entity.localPlayer.posX, Entity.localPlayer.posY) < 8192) {
                            Entity.localPlayer.hp++;
                            followCount++;
                            break;
                        }
                    }
                    setAction(0, 0);
                    super.partner.visible = true;
                    break;
                }
            }
            break;

        case 9: // '\t'
            // Type 9 only ends a walk: step 5 returns to standing once it arrives.
            if(super.action <= Entity.stepThresholds[super.type << 1]) {
                step = super.action / 5 * 5;
            } else {
                step = super.action;
            }
            switch(step) {
            case 5: // '\005'
                if(super.arrived) {
                    setAction(0, 0);
                }
                break;
            }
            break;

        case 11: // '\013'
            // Type 11 animates on every update. While moving is non-zero it switches between
            // actions 0 and 4 depending on whether any type 16 entity is in camera range, matching
            // the raw action rather than a rounded step.
            animate(true);
            if(super.moving != 0) {
                switch(super.action) {
                case 0: // '\0'
                    if(hasNearbyTarget()) {
                        setAction(4, 0);
                    }
                    break;

                case 4: // '\004'
                    if(!hasNearbyTarget()) {
                        setAction(0, 0);
                    }
                    break;
                }
                break;
            }
            return;
        }
    }

    /**
     * Returns whether a target exists and stores it in targetIndex. A fixed index from
     * spawnData[6] comes first; otherwise the first live type 16 entity in camera range within the
     * entityList slice rangeBounds[2] to rangeBounds[3] is used.
     */
    private final boolean acquireTarget() {
        // -1 means no fixed target. (value + 256) & 0xff maps any other value into 0..255, so a
        // byte of -56 gives index 200.
        if(spawnData[6] != -1 && GameMap.entities[(spawnData[6] + 256) & 0xff] != null) {
            super.targetIndex = (spawnData[6] + 256) & 0xff;
            // A fixed type 16 target with moving 0 loses its partner: the partner is deactivated
            // and the reference cleared.
            if(GameMap.entities[super.targetIndex].type == 16 && GameMap.entities[super.targetIndex].moving == 0) {
                if(GameMap.entities[super.targetIndex].partner != null) {
                    GameMap.entities[super.targetIndex].partner.active = false;
                }
                GameMap.entities[super.targetIndex].partner = null;
            }
            return true;
        }
        for(int i = GameMap.rangeBounds[2]; i < GameMap.rangeBounds[3]; i++) {
            Entity.tempEntity = GameMap.entityList[i];
            if(Entity.tempEntity.type == 16 && Entity.tempEntity.hp > 0 && Entity.tempEntity.inRange(Entity.cameraX, Entity.cameraY, Entity.cameraRange)) {
                // The chosen entity gets a child 48 partner if it has none, and Entity.tempEntity
                // is left pointing at it.
                if(Entity.tempEntity.partner == null) {
                    Entity.tempEntity.spawnChild(48, 0, 0);
                }
                if(Entity.tempEntity != null) {
                    super.targetIndex = Entity.tempEntity.id;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike acquireTarget, this skips the hp check and goes through the whole slice, so every
     * type 16 entity in camera range gets a child 48 partner before the result comes back.
     */
    private static boolean hasNearbyTarget() {
        int count = 0;
        for(int i = GameMap.rangeBounds[2]; i < GameMap.rangeBounds[3]; i++) {
            Entity.tempEntity = GameMap.entityList[i];
            if(Entity.tempEntity.type == 16 && Entity.tempEntity.inRange(Entity.cameraX, Entity.cameraY, Entity.cameraRange)) {
                count++;
                if(Entity.tempEntity.partner == null) {
                    Entity.tempEntity.spawnChild(48, 0, 0);
                }
            }
        }
        if(count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Ends the current action in place: lastFacing takes the current facing, velocity stops, the
     * goal moves to the current position, and both the shared actionStep and the action go to 0.
     */
    private void resetAction() {
        lastFacing = facing;
        velX = 0;
        velY = 0;
        goalX = posX;
        goalY = posY;
        actionStep = 0;
        setAction(actionStep, 0);
    }

    public final void render(int x, int y) {
        // Adds a pass only for the unlinked local player, when GameMap.focused is null or not in
        // action 1, before the inherited render draws the entity.
        if(this == Entity.localPlayer && Entity.linkedSession == null && (GameMap.focused == null || GameMap.focused.action != 1)) {
            // Subtracting the camera and shifting right 8 bits turns position units into screen
            // pixels; y adds 4608 units (18 pixels) before the shift and 12 pixels after it.
            GameMap.sprites[35].paint(13, Entity.localPlayer.posX - Entity.cameraX >> 8, ((Entity.localPlayer.posY - Entity.cameraY + 4608) >> 8) + 12, false, false);
            // While the boost is usable the player is shown only on even ticks, so it blinks;
            // otherwise it is hidden here, replacing the visibility set in update.
            if(canUseBoost() && GameMap.tick % 2 == 0) {
                visible = true;
            } else {
                visible = false;
            }
        }
        super.render(x, y);
    }

    /**
     * Picks the target and aim point for a strike; with special set, only types 21, 17 and 23 that
     * are not engaged qualify. The first candidate in list order wins, not the nearest.
     */
    private void chooseTarget(boolean special) {
        Entity entity = null;
        target = null;
        // Reach in position units: 49152 while the link is active, else 40960.
        long reach = Entity.linkedSession != null && Entity.linkedActive ? 49152 : 40960;
        int chosen = 0;
        byte savedFacing = facing;
        // With no target found, the aim lies on the line toward Entity.anchor, scaled so that
        // 15360 units toward the anchor map to reach: an anchor 15360 units to the right with
        // reach 40960 gives aimX = posX + 40960.
        aimX = posX + (int)((Entity.anchor.posX - posX) * reach / 15360);
        aimY = posY + (int)((Entity.anchor.posY - posY) * reach / 15360);
        long distance = 0L;
        for(int j = GameMap.rangeBounds[2]; j < GameMap.rangeBounds[3]; j++) {
            entity = Entity.tempEntity = GameMap.entityList[j];
            // Hidden, dead and off-camera entities are skipped, as are types outside 16..31.
            if(entity.hidden == 1 || entity.hp <= 0 || entity.type < 16 || entity.type >= 32 || !entity.inRange(Entity.cameraX, Entity.cameraY, Entity.cameraRange)) {
                continue;
            }
            // Aims at the middle of the entity's offset box: (offsets[0] + offsets[2]) << 7 is
            // half their sum times 256, so offsets 0 and 16 give 2048.
            int tx = entity.posX + (entity.offsets[0] + entity.offsets[2] << 7);
            int ty = entity.posY + (entity.offsets[1] + entity.offsets[3] << 7);
            steerTo(tx, ty, true);
            // steerTo is used here only to read a direction. A facing 3 to 5 steps away from
            // lastFacing means the candidate lies behind and is skipped: lastFacing 0 with facing
            // 4 gives 4 and is skipped, while facing 2 passes.
            if((facing - lastFacing + 8) % 8 > 2 && (facing - lastFacing + 8) % 8 < 6) {
                continue;
            }
            distance = distanceTo(tx, ty);
            // Type 22 counts only within half the reach, which is 20480 units when unlinked.
            if(distance > (entity.type != 22 ? reach : reach / 2L)) {
                continue;
            }
            // The cast to Monster for engaged is reached only for types 21, 17 and 23, because of
            // short-circuit evaluation.
            if(special && ((entity.type != 21 && entity.type != 17 && entity.type != 23) || ((Monster)entity).engaged)) {
                continue;
            }
            // Only candidates for which canPassTo(..., 6, true) is false are taken, and then only
            // if moving is below 10 or the type is 20; while linked, type 23 is skipped.
            if(!canPassTo(entity.posX, entity.posY, 6, true)) {
                if(entity.moving < 10 || entity.type == 20) {
                    if(Entity.linkedSession != null && entity.type == 23) {
                        continue;
                    }
                    chosen = j;
                    break;
                }
            }
        }

        // chosen stays 0 when nothing was found, so index 0 can never be chosen.
        if(chosen != 0) {
            entity = GameMap.entityList[chosen];
            aimX = entity.posX + (entity.offsets[0] + entity.offsets[2] << 7);
            aimY = entity.posY + (entity.offsets[1] + entity.offsets[3] << 7);
            target = entity;
        }
        // Clears the shared scratch pointer and restores the facing changed by steerTo, so
        // choosing a target does not turn the entity.
        Entity.tempEntity = null;
        facing = savedFacing;
        aimX = Entity.clampCoord(aimX, Entity.cameraX, 45056);
        aimY = Entity.clampCoord(aimY, Entity.cameraY, 44032);
    }

    /**
     * Switches the link. With no link, it links to the Session at
     * GameMap.entities[Entity.focusEntity] and moves the local player onto it; otherwise it
     * unlinks.
     */
    public static void toggleLink() {
        if(Entity.linkedSession == null) {
            Entity.linkedSession = (Session)GameMap.entities[Entity.focusEntity];
            Entity.localPlayer.posX = Entity.linkedSession.posX;
            Entity.localPlayer.posY = Entity.linkedSession.posY;
            return;
        }
        // An active link can be broken only while the target entity's partner is in action 2; the
        // target then stands and its partner restarts action 2, and at any other time the call
        // does nothing.
        if(Entity.linkedActive) {
            if(GameMap.entities[Entity.linkedSession.targetIndex].partner.action != 2) {
                return;
            }
            GameMap.entities[Entity.linkedSession.targetIndex].setAction(0, 0);
            GameMap.entities[Entity.linkedSession.targetIndex].partner.setAction(2, 0);
        } else {
            // A link that is not yet active sets the session and its partner standing before
            // unlinking.
            Entity.linkedSession.partner.setAction(0, 0);
            Entity.linkedSession.setAction(0, 0);
        }
        Entity.linkedSession = null;
    }
}
