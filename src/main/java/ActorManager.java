/*
 * Keeps every actor's state plus one static roster through which all actors are updated, drawn,
 * hit and grouped. update dispatches on state to the movement, scanning or firing routines; fire
 * hands shots to Bomb, and hits come back through applyHit, applyAreaHit or hitAtPoint into
 * takeDamage, which starts DYING and, 500 ms later, DEAD with the counters adjusted. Team-0 actors
 * move as a group: followers chase the leader, and the static group routines reshuffle the leader
 * and waiting flags. initUnits must run before addUnit, and firstOfTeam and nextOfTeam share one
 * cursor, so a scan over a team must not call anything that restarts it.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorManager {

    /**
     * Values of state; update and render switch on them, and setState and takeDamage move actors
     * between them.
     */
    public static final int IDLE = 0;
    public static final int CHASE = 1;
    public static final int ATTACK = 2;
    public static final int FOLLOW = 3;
    public static final int DYING = 4;
    public static final int DEAD = 5;
    public static final int PATROL = 6;
    public static final int STANDING = 7;
    public static final int RETREAT = 9;
    public static final int ATTACK_ROCKET = 10;
    public static final int ATTACK_BOMB = 11;
    public static final int ATTACK_TOWER = 12;
    public static final int DEFENSE = 13;

    /**
     * Step multiplier passed to move, which scales the sine and cosine table values by it.
     */
    public static final int MOVE_DIST = 2;
    public static final int HP_MAX = 10;
    /**
     * fire sets shotCooldown to this and update lowers it by one per call, so the fourth update
     * after a shot is the first that may fire again.
     */
    public static final int RELOAD_TM = 4;
    /**
     * Degrees turned per scanForTarget step, taken at most once every 200 ms.
     */
    public static final int ANGLE_CHANGE = 5;

    /**
     * Shared by all actors; render picks a frame index and a palette from it.
     */
    public static SpriteSheet sprites;

    /**
     * Changed through setState, which ignores every change once the value is DEAD.
     */
    public int state;
    /**
     * Heading in whole degrees: move converts it with toFixed, findTarget stores fromFixed of
     * atan2, and render maps it to one of eight directions.
     */
    public int angle;
    /**
     * Team 0 is counted in playerCount and teams 1, 3 and 4 in enemyCount; other values are
     * counted in neither.
     */
    public byte team;
    /**
     * For a follower in chase, the stop distance from the leader in toTile units; it is shifted by
     * 8 to compare with fixed-point differences.
     */
    public int range;
    /**
     * Set to 1 for a team-0 actor held back by holdBackRear or rotateLeader, and 0 while it moves
     * with the group.
     */
    public byte waiting;
    /**
     * Marks the actor the team-0 followers chase; findLeader returns the first team-0 actor with
     * it set, whatever its state.
     */
    public boolean leader;
    public boolean inBunker;
    public boolean inTower;
    public boolean inWater;
    public boolean inVehicle;

    /**
     * Animation frame: advanceFrame cycles 0 to 4, wobble keeps 0 to 2, and render takes it modulo
     * 2 or 3 or adds it directly.
     */
    private int frame;
    private int health;
    private int shotCooldown;
    /**
     * Delay in updates between the shots of scanForTarget, patrol and retreat; they set it to 100
     * and update counts it down.
     */
    private int actionCooldown;
    private boolean wobbleUp;
    /**
     * Vertical offset in toTile units applied by wobble each update, -3 while going up and 3 while
     * going down.
     */
    private int wobbleStep;

    /**
     * Offset from takeDamage, polarOffset of the hit angle and 5, added to the position on every
     * DYING update.
     */
    private Point knockback;
    /**
     * Signed counter: scanForTarget turns by its sign and moves it toward zero one step per 200
     * ms; wander counts it down per step and picks a new heading once it is not positive.
     */
    private int turnTimer;
    private Point position;
    /**
     * Fixed-point point aimed at by fire and headed for by chase; set by setState, by findTarget,
     * and for followers by chase from the leader.
     */
    private Point target;
    /**
     * Time in ms of the last throttled step; DYING, scanForTarget and wander measure their delays
     * from it.
     */
    private long lastTick;

    /**
     * Sized by initUnits and filled from index 0 by addUnit; only the first count entries are
     * read.
     */
    private static ActorManager[] units;
    private static int count;
    /**
     * Iteration state of firstOfTeam and nextOfTeam; findTarget, findLeader and every group
     * routine restart it, so no call that restarts it may sit inside another team scan's loop.
     */
    private static int cursor;
    private static int cursorTeam;

    /**
     * Kept by initUnits, addUnit, convert and the DYING-to-DEAD step of update, and read by
     * computeStatus and the group routines.
     */
    public static int playerCount;
    public static int enemyCount;
    public static int neutralCount;

    /**
     * Team 4 shifts the given point by 7 and 4 before storing it, which changes the caller's Point
     * object too; position is held in the toPixel form, which the code treats as 8-bit fixed
     * point.
     */
    public ActorManager(Point p, byte team) {
        if (team == 4) {
            p.x += 7;
            p.y += 4;
        }
        this.team = team;
        state = IDLE;
        position = p.toPixel();
        reset();
    }
    
    /**
     * Turns the actor into a team-1 patrol with full health; among the counters only enemyCount
     * changes.
     */
    public final void convert() {
        team = 1;
        enemyCount++;
        state = PATROL;
        reset();
    }

    /**
     * Position, team, leader, inTower and inVehicle are left as they are.
     */
    private void reset() {
        angle = 90;
        frame = 0;
        shotCooldown = 0;
        inWater = false;
        actionCooldown = 0;
        waiting = 0;
        health = HP_MAX;
        wobbleUp = true;
        inBunker = false;
        resetTimer();
    }

    private void resetTimer() {
        lastTick = System.currentTimeMillis();
    }
    
    /**
     * getPosition returns the toTile form and setPosition stores the toPixel form, so callers work
     * in toTile units.
     */
    public final Point getPosition() {
        return position.toTile();
    }

    public final void setPosition(Point p) {
        position = p.toPixel();
    }
    
    /**
     * Cooldowns drop before the state logic runs, so a shot on this update already counts from the
     * reduced values.
     */
    public final void update() {
        if (shotCooldown > 0) shotCooldown--;
        if (actionCooldown > 0) actionCooldown--;

        switch (state) {
        case IDLE:
            break;

        case CHASE:
        case FOLLOW:
            chase();
            break;

        case ATTACK:
            // Arguments are kind, speed and flight frames, handed on to Bomb.spawn.
            fire((byte) 0, 8, 8);
            break;

        case DYING:
            position = position.add(knockback);
            // The 500 ms run from takeDamage's resetTimer; the counters change only once because
            // the actor then becomes DEAD and updateAll skips it.
            if (System.currentTimeMillis() - lastTick > 500) {
                if (team == 1 || team == 3 || team == 4) {
                    GameScreen.score++;
                    enemyCount--;
                }
                if (team == 0) {
                    GameScreen.losses++;
                    playerCount--;
                }
                setState(DEAD, null);
            }
            break;
            
        case DEAD:
            break;
                    
        case PATROL:
            patrol();
            break;

        case STANDING:
            wobble();
            break;

        case DEFENSE:
            scanForTarget();
            break;    
            
        case RETREAT:
            retreat();
            break;
            
        case ATTACK_ROCKET:
            fire((byte) 1, 4, 16);
            break;

        case ATTACK_BOMB:
            fire((byte) 2, 8, 11);
            break;
            
        case ATTACK_TOWER:
            fire((byte) 3, 8, 20);
            break;
             
        default:
            break;
        }
    }

    /**
     * Runs for DEFENSE: when turnTimer is 0 and the cooldown has run out, a team-0 actor within 60
     * gets a kind-3 shot and a 100-update pause; otherwise a new sweep of -10..9 steps is drawn.
     * Each step turns 5 degrees, so turnTimer 4 turns the angle 20 degrees over about 800 ms.
     */
    private void scanForTarget() {
        if (turnTimer == 0 && actionCooldown <= 0) {
            if (findTarget(60, (byte) 0)) {
                GameAssets.playSound(6);
                fire((byte) 3, 8, 8);
                // fire drops to IDLE after a shot, so DEFENSE is set back here; patrol and retreat
                // do the same with their own states.
                state = DEFENSE;
                actionCooldown = 100;
            } else {
                turnTimer = -10 + Rand.nextRandom(20);
            }
        }

        // Only the turning below is throttled; the scan above runs on every update.
        if (System.currentTimeMillis() - lastTick < 200) return;

        if (turnTimer > 0) {
            angle += ANGLE_CHANGE;
            if (angle >= 360) angle = 0;

            turnTimer--;
        }

        if (turnTimer < 0) {
            angle -= ANGLE_CHANGE;
            if (angle < 0) angle = 359;

            turnTimer++;
        }

        resetTimer();
    }

    /**
     * Bobs a STANDING actor unless it is in water: three moves of -3 while frame climbs 0, 1, 2
     * and is held at 2, then three of +3 back to 0, so the net vertical shift over a cycle is
     * zero.
     */
    private void wobble() {
        if (inWater) return;
        if (wobbleUp) {
            frame++;
            wobbleStep = -3;
            if (frame > 2) {
                frame = 2;
                wobbleUp = false;
            }
        } else {
            frame--;
            wobbleStep = 3;
            if (frame < 0) {
                frame = 0;
                wobbleUp = true;
            }
        }

        // wobbleStep is in toTile units and is shifted by 8 into the fixed-point position.
        position.y += wobbleStep << 8;
    }

    /**
     * The axes are tried one at a time, so a blocked axis is undone while the other still moves
     * and the actor slides along walls; any block or clamp picks a new random heading of -1..358.
     */
    public final void move(int dist, int angle) {
        Point d = Rand.polarOffset(Rand.toFixed(angle), dist);

        position.x += d.x;
        if (GameAssets.isBlocked(position)) {
            position.x -= d.x;
            this.angle = Rand.nextRandom(360) - 1;
        }

        position.y += d.y;
        if (GameAssets.isBlocked(position)) {
            position.y -= d.y;
            this.angle = Rand.nextRandom(360) - 1;
        }

        if (clampToBounds()) this.angle = Rand.nextRandom(360) - 1;
    }

    /**
     * Keeps a heading for 20..29 steps, each step at most once per 250 ms, then draws a new one.
     */
    private void wander() {
        if (turnTimer <= 0) {
            turnTimer = 20 + Rand.nextRandom(10);
            
            angle = Rand.nextRandom(360) - 1;
        }

        if (System.currentTimeMillis() - lastTick < 250) return;

        if (turnTimer >= 0) move(MOVE_DIST, angle);

        // Collision value 3 marks water here, in chase and in the vehicle check.
        inWater = GameAssets.getCollisionAt(position) == 3;

        turnTimer--;

        advanceFrame();
        resetTimer();
    }

    /**
     * Only team 1 moves here: it wanders while no team-0 actor is within 20, or while in water,
     * where a target within 10 zeroes turnTimer so wander draws a new heading at once. Then any
     * team may fire at a team-0 actor within 50 on a 1-in-5 draw, when the cooldown is over and it
     * is not in water: kind 0 for team 1, kind 2 otherwise.
     */
    private void patrol() {
        if (team == 1) {
            if (!findTarget(20, (byte) 0)) {
                wander();
            } else if (inWater) {
                if (findTarget(10, (byte) 0)) {
                    turnTimer = 0;
                }
                wander();
            }
        }

        if (findTarget(50, (byte) 0) && Rand.nextRandom(5) == 1 && actionCooldown <= 0 && !inWater) {
            if (team == 1) {
                GameAssets.playSound(3);
                fire((byte) 0, 8, 8);
            } else {
                GameAssets.playSound(7);
                fire((byte) 2, 8, 11);
            }

            state = PATROL;
            actionCooldown = 100;
        }
    }

    /**
     * Runs for RETREAT: with a team-1 actor within 40, a 1-in-15 draw and the cooldown over, it
     * fires a kind-0 shot and keeps RETREAT.
     */
    private void retreat() {
        if (findTarget(40, (byte) 1) && Rand.nextRandom(15) == 1 && actionCooldown <= 0) {
            fire((byte) 0, 8, 8);
            state = RETREAT;
            actionCooldown = 100;
        }
    }

    /**
     * Takes the first active actor of the given team, in roster order, inside a square of
     * half-width range toTile units; range 20 is 5120 in fixed point. Each candidate, rejected or
     * not, is stored in target, so after a false result target holds the last one checked.
     */
    public final boolean findTarget(int range, byte team) {
        ActorManager target = firstOfTeam(team);
        while (target != null) {

            if (target.state == DYING || target.state == DEAD) {
                target = nextOfTeam();
                continue;
            }

            this.target = target.getPosition().toPixel();
            Point diff = this.target.subtract(this.position);

            if (Rand.abs(diff.x) > range << 8 || Rand.abs(diff.y) > range << 8) {
                target = nextOfTeam();
                continue;
            }

            if (!inWater) {
                Point p1 = target.getPosition();
                Point p2 = this.position.toTile();
                // atan2 of the toTile differences gives fixed-point degrees, and fromFixed turns
                // them into the whole degrees angle uses.
                this.angle = Rand.fromFixed(Rand.atan2(p1.x - p2.x, p1.y - p2.y));
            }

            return true;
        }

        return false;
    }

    /**
     * Walking animation cycle of five frames, 0 to 4.
     */
    private void advanceFrame() {
        frame++;
        if (frame > 4) frame = 0;
    }
    
    /**
     * The leader heads for its own target until within 256 (one toTile unit) on both axes; a
     * follower heads for the leader until within range. It takes up to two steps per update, one
     * in water, each moving 256 on the larger axis and a proportional amount on the other.
     */
    private void chase() {
        Point p;

        Point old = new Point(position);

        int stepCount = 2;
        if (inWater) stepCount = 1;

        int stopRange;
        if (leader) {
            stopRange = 256;
        } else {
            stopRange = range << 8;
            // A follower needs a team-0 leader to exist, since findLeader's result is
            // dereferenced; the call also restarts the shared team cursor.
            target = new Point(findLeader().position);
        }

        for (int j = 0; j < stepCount; j++) {
            Point diff = target.subtract(position);

            if (Rand.abs(diff.x) <= stopRange && Rand.abs(diff.y) <= stopRange) {
                setState(IDLE, null);
                break;
            }

            p = new Point(position);

            if (Rand.abs(diff.x) >= Rand.abs(diff.y)) {
                // divFixed gives the minor-axis step per 256 on the major axis: diff (2560, 1280)
                // gives stepy (1280 << 8) / 2560 = 128, so the step is (256, 128).
                int stepy = Rand.divFixed(diff.y, Rand.abs(diff.x));

                int stepx = diff.x >= 0 ? 256 : -256;
                p.x += stepx;
                // An actor in the vehicle also treats water as blocked.
                if (GameAssets.isBlocked(p) || (inVehicle && GameAssets.getCollisionAt(p) == 3)) {
                    p.x -= stepx;
                }

                p.y += stepy;
                if (GameAssets.isBlocked(p) || (inVehicle && GameAssets.getCollisionAt(p) == 3)) {
                    p.y -= stepy;
                }
            } else {
                int stepx = Rand.divFixed(diff.x, Rand.abs(diff.y));

                int stepy = diff.y >= 0 ? 256 : -256;
                p.y += stepy;
                if (GameAssets.isBlocked(p) || (inVehicle && GameAssets.getCollisionAt(p) == 3)) {
                    p.y -= stepy;
                }

                p.x += stepx;
                if (GameAssets.isBlocked(p) || (inVehicle && GameAssets.getCollisionAt(p) == 3)) {
                    p.x -= stepx;
                }

            }

            // Both axes blocked, so no further step can help this update.
            if (position.x == p.x && position.y == p.y) break;

            position = new Point(p);
        }

        inWater = GameAssets.getCollisionAt(position) == 3;

        // A leader that moved less than one unit on both axes this update is stuck or has arrived,
        // and stops.
        if (Rand.abs(position.x - old.x) < 256 && Rand.abs(position.y - old.y) < 256) {
            if (leader) setState(IDLE, null);
        }

        // Reaching the map border also stops the chase.
        if (clampToBounds()) setState(IDLE, null);

        advanceFrame();
    }

    /**
     * Keeps the toTile position at least 5 units inside each edge, with mapPixelWidth and
     * mapPixelHeight as the far limits, and reports whether it had to move it.
     */
    private boolean clampToBounds() {
        Point p = position.toTile();
        boolean isClamping = false;

        if (p.x > GameAssets.mapPixelWidth - 5) {
            p.x = GameAssets.mapPixelWidth - 5;
            isClamping = true;
        } 
        if (p.x < 5) {
            p.x = 5;
            isClamping = true;
        }

        if (p.y > GameAssets.mapPixelHeight - 5) {
            p.y = GameAssets.mapPixelHeight - 5;
            isClamping = true;
        }
        if (p.y < 5) {
            p.y = 5;
            isClamping = true;
        }

        if (isClamping) {
            this.position = p.toPixel();
            return true;
        }
        
        return false;
    }

    /**
     * Aims at the current target. Enemy teams get a spread of -d..d-1 degrees with d = 20 -
     * level; level 5 gives -15..14. At level 20 the modulus in nextRandom is zero.
     */
    private void fire(byte kind, int speed, int flightFrames) {
        if (shotCooldown == 0) {
            // dir is in fixed-point degrees from the actor toward target; the spread is shifted by
            // 8 to match.
            int dir = Rand.atan2(target.x - position.x, target.y - position.y);
            int spread;

            if (team == 1 || team == 4 || team == 3) {
                spread = 20 - GameScreen.level;
                dir += (Rand.nextRandom(2 * spread) - spread) << 8;
            }

            // A team-0 actor in a tower fires from the aim instead of its own position.
            if (team == 0 && inTower)
                Bomb.spawn(GameScreen.aim.toPixel(), dir, speed, flightFrames, team, kind, inBunker);
            else
                Bomb.spawn(position, dir, speed, flightFrames, team, kind, inBunker);

            shotCooldown = RELOAD_TM;
            // Dropping to IDLE means ATTACK fires once, while a shot still on cooldown leaves the
            // state unchanged so the attack states try again next update; callers that keep their
            // state set it back afterwards.
            this.state = IDLE;
        }
    }
    
    /**
     * Draws nothing while in the vehicle. Frame indexes sit in blocks: 0..23 walking (three per
     * direction), 24..31 dying, 32..47 in water (two per direction), 48..55 tower or DEFENSE, and
     * 56 plus frame standing; states not listed draw index 0.
     */
    public final void render(Graphics g) {
        if (inVehicle) return;

        int sx = 0;
        byte palette = 0;

        Point screen = GameAssets.worldToScreen(position.toTile());

        // one of eight facing directions derived from the angle in degrees
        int oa = 6 + (angle + 22) / 45 & 7;

        // oa is (6 + (angle + 22) / 45) & 7, so angle 90 gives direction 0 and angle 0 gives 6.
        switch (state) {
        case IDLE: 
        case FOLLOW: 
        case PATROL:
        case CHASE:
        case ATTACK:
        case RETREAT:
            if (inWater) {
                sx = 32 + 2 * oa + (frame % 2);
            } else if (inTower) {
                sx = 48 + oa;
            } else {
                sx = 3 * oa + (frame % 3);
            }
            break;

        case DYING:
            sx = 24 + oa;
            break;            

        case STANDING:
            sx = 56 + frame;
            break;
            
        case DEFENSE:
            sx = 48 + oa;
            break;
        }

        // Team 0 uses palette 0 and every other team palette 1.
        switch (team) {
        case 0:
            palette = 0;
            break;
            
        default:
            palette = 1;
            break;
        }
        
        sprites.drawFrame(g, screen.x, screen.y, sx, palette);
    }

    /**
     * DEAD is final: no state change is accepted after it. tg, when given, is in toTile units and
     * is stored as fixed point.
     */
    public final void setState(int state, Point tg) {
        if (this.state == DEAD) return;

        this.state = state;
        if (tg != null) this.target = tg.toPixel();
    }

    public final boolean isActive() {
        return !(state == DYING || state == DEAD);
    }

    /**
     * Hit box 8 wide and 16 high in toTile units around the position: at fromFixed (100, 50) it
     * covers x 96..103 and y 43..58.
     */
    public final boolean isTouching(Point t) {
        t = t.toTile();

        int x = Rand.fromFixed(position.x) - 4;
        int y = Rand.fromFixed(position.y) - 7;
        
        return t.x >= x && t.y >= y
           && t.x <= x + 8 - 1 
           && t.y <= y + 16 - 1;
    }

    /**
     * Hits are ignored while in the vehicle, and for team 0 while GameScreen.invincible is set.
     */
    public final void takeDamage(int points, int hitAngle) {
        if (inVehicle) return;

        if (team == 0 && GameScreen.invincible) {
            return;
        }

        // Health stops at 0; the hit that reaches it sets a knockback of 5 along hitAngle and
        // restarts the timer DYING waits 500 ms on.
        health -= points;

        if (health <= 0) {
            health = 0;
            knockback = Rand.polarOffset(hitAngle, 5);

            resetTimer();
            GameAssets.playSound(5);

            setState(DYING, null);
        }
    }
    
    
    /**
     * Must precede addUnit; the array does not grow, so size bounds how many actors can be added,
     * and the counters start again from zero.
     */
    public static final void initUnits(int size) {
        units = new ActorManager[size];
        count = 0;
        playerCount = enemyCount = neutralCount = 0;
    }

    /**
     * The counters are left as they are.
     */
    public static final void clearUnits() {
        units = null;
        count = 0;
    }

    public static final void addUnit(ActorManager actor) {
        units[count++] = actor;

        if (actor.team == 0) playerCount++;
        if (actor.team == 1 || actor.team == 3 || actor.team == 4) enemyCount++;
    }
    
    /**
     * updateAll and renderAll skip only DEAD actors, so DYING ones still move and draw.
     */
    public static final void updateAll() {
        for (int i = 0; i < count; i++) {
            if (units[i].state == DEAD) continue;
            units[i].update();
        }
    }


    public static final void renderAll(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (units[i].state == DEAD) continue;
            units[i].render(g);
        }
    }

    /**
     * Returns the first DEAD actor in roster order, or null when there is none.
     */
    public static final ActorManager findDead() {
        for (int i = 0; i < count; i++) {
            if (units[i].state == DEAD) return units[i];
        }
        return null;
    }

    /**
     * Starts a scan over one team; nextOfTeam then returns each later roster entry of that team in
     * order, and null at the end.
     */
    public static final ActorManager firstOfTeam(int team) {
        cursor = -1;
        cursorTeam = team;
        return nextOfTeam();
    }

    public static final ActorManager nextOfTeam() {
        while (++cursor < count) {
            if (units[cursor].team == cursorTeam) return units[cursor];
        }
        return null;
    }

    /**
     * The leader is looked for regardless of state, so a DYING or DEAD leader is still returned;
     * null when no team-0 actor has the flag.
     */
    public static final ActorManager findLeader() {
        ActorManager actor = firstOfTeam(0);
        while (actor != null && !actor.leader) actor = nextOfTeam();
        return actor;
    }

    /**
     * Skips the leader and inactive actors and numbers the rest from 1; those numbered at least
     * limit are held back and retreat unless in the vehicle. With a leader and A, B, C
     * (playerCount 4), A stays and B and C are held; with playerCount 2 the single follower is
     * held.
     */
    public static final void holdBackRear() {
        if (playerCount <= 1) return;

        int limit = 2;
        if (playerCount == 2) limit = 1;

        ActorManager actor = firstOfTeam(0);
        for (int i = 1; actor != null; actor = nextOfTeam()) {
            if (actor.state == DYING || actor.state == DEAD) continue;
            if (actor.leader) continue;

            if (i >= limit) {
                actor.waiting = 1;
                if (!actor.inVehicle) actor.setState(RETREAT, null);
            }
            i++;
        }
    }

    /**
     * Swaps group and rear among active team-0 actors: held-back ones rejoin as IDLE and the first
     * of them in roster order becomes leader, while those that were with the group lose the flag
     * and are held back in RETREAT. With L leading and A and B held, A leads, B follows and L
     * retreats.
     */
    public static final void rotateLeader() {
        if (playerCount <= 1) return;

        ActorManager actor;
        boolean leaderSet = true;
        actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.state == DYING || actor.state == DEAD) {
                actor = nextOfTeam();
                continue;
            }

            if (actor.waiting == 1) {
                actor.leader = leaderSet;
                leaderSet = false;
                actor.waiting = 0;
                actor.setState(IDLE, null);
            } else {
                actor.leader = false;
                actor.waiting = 1;
                actor.setState(RETREAT, null);
            }

            actor = nextOfTeam();
        }
    }

    /**
     * Brings every active non-leader back into the group; those in the vehicle keep their state.
     */
    public static final void releaseRear() {
        if (playerCount <= 1) return;

        ActorManager actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.state == DYING || actor.state == DEAD || actor.leader) {
                actor = nextOfTeam();
                continue;
            }

            actor.waiting = 0;
            if (!actor.inVehicle) actor.setState(IDLE, null);
            actor = nextOfTeam();
        }
    }

    /**
     * The leader gets in first and findLeader must find one. With more players, every active
     * team-0 actor gets in and is moved to p, and any actor in the vehicle is set active and IDLE.
     */
    public static final void enterVehicle(Point p) {
        ActorManager actor = findLeader();
        actor.inVehicle = true;

        // With one player only the leader is flagged, and no position changes.
        if (playerCount == 1) return;

        actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.waiting == 0) {
                actor.inVehicle = true;
                actor.setPosition(p);
            }
            if (actor.inVehicle) {
                actor.waiting = 0;
                actor.setState(IDLE, null);
            }
            actor = nextOfTeam();
        }
    }
    
    /**
     * Clears the flag for every team-0 actor, inactive ones included, without moving any of them.
     */
    public static final void leaveVehicle() {
        ActorManager actor = firstOfTeam(0);
        while (actor != null) {
            actor.inVehicle = false;
            actor = nextOfTeam();
        }
    }

    /**
     * Only actors with waiting 0 are moved to p, and the leader gets inTower either way.
     */
    public static final void enterTower(Point p) {
        ActorManager actor = findLeader();
        actor.inTower = true;

        actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.waiting == 0) {
                actor.inTower = true;
                // inWater is cleared because render checks it before inTower.
                actor.inWater = false;
                actor.setPosition(p);
            }
            actor = nextOfTeam();
        }
    }

    /**
     * Spreads the actors leaving the tower along x from their shared position: the first moves 12
     * toTile units, the next 24, then 36.
     */
    public static final void leaveTower() {
        int i = 1;

        ActorManager actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.waiting == 0) {
                actor.inTower = false;
                Point p = actor.getPosition();
                p.x = p.x + 12 * i++;
                actor.setPosition(p);
            }
            actor = nextOfTeam();
        }
    }

    /**
     * Acts only when more than one player is counted and the leader is DYING or DEAD, and
     * findLeader must find one. The first active non-waiting team-0 actor becomes leader and goes
     * IDLE, and the rest of the group lose the flag; if none is found, rotateLeader brings the
     * rear in. Returns true whenever it acted.
     */
    public static final boolean replaceFallenLeader() {
        if (playerCount <= 1) return false;

        ActorManager oldLeader = findLeader();
        boolean isLeaderDead = oldLeader.state == DYING || oldLeader.state == DEAD;
        if (isLeaderDead) {
            boolean isLeaderSet = true;
            boolean isBalanced = false;

            ActorManager actor = firstOfTeam(0);
            while (actor != null) {
                if (actor.state == DYING || actor.state == DEAD || actor.waiting != 0) {
                    actor = nextOfTeam();
                    continue;
                }

                oldLeader.leader = false;
                actor.leader = isLeaderSet;
                isBalanced = true;

                if (isLeaderSet) actor.setState(IDLE, null);
                isLeaderSet = false;

                actor = nextOfTeam();
            }

            if (!isBalanced) {
                rotateLeader();
                isBalanced = true;
            }

            return isBalanced;
        }

        return false;
    }

    /**
     * True when some active team-0 actor is held back.
     */
    public static final boolean anyHeldBack() {
        ActorManager actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.state == DYING || actor.state == DEAD) {
                actor = nextOfTeam();
                continue;
            }
            if (actor.waiting == 1) return true;
            
            actor = nextOfTeam();
        }

        return false;
    }


    /**
     * True when every active team-0 actor is in the vehicle, and also when none is active.
     */
    public static final boolean allInVehicle() {
        ActorManager actor = firstOfTeam(0);
        while (actor != null) {
            if (actor.state == DYING || actor.state == DEAD) {
                actor = nextOfTeam();
                continue;
            }
            if (!actor.inVehicle) return false;

            actor = nextOfTeam();
        }

        return true;
    }

    /**
     * Team-0 shots hit teams 1, 3 and 4; shots of teams 1, 3 and 4 hit team 0. The first touching
     * actor always stops the shot, but takes damage only for kind 0 and a team other than 4.
     */
    public static final boolean applyHit(Bomb b) {
        Point p = b.getPos();
        byte shotTeam = b.team;
        byte shotKind = b.kind;

        // Only DYING and DEAD actors are skipped; among overlapping actors, roster order decides
        // which one the shot stops on.
        for (int i = 0; i < ActorManager.count; i++) {
            ActorManager actor = units[i];
            if (actor.state == DEAD || actor.state == DYING) continue;

            byte actorTeam = actor.team;
            if (shotTeam == 0 && (actorTeam == 1 || actorTeam == 3 || actorTeam == 4)
                || (shotTeam == 1 || shotTeam == 3 || shotTeam == 4)
                && actorTeam == 0) {
                if (actor.isTouching(p)) {
                    if (shotKind == 0 && actorTeam != 4) actor.takeDamage(b.getDamage(), b.angle);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hits the first non-DEAD actor of any team touching p with 10 points, a full HP_MAX, at a hit
     * angle of 135 degrees in fixed point.
     */
    public static final boolean hitAtPoint(Point p) {
        for (int i = 0; i < ActorManager.count; i++) {
            ActorManager actor = units[i];
            if (actor.state == DEAD) continue;
            if (actor.isTouching(p)) {
                actor.takeDamage(10, Rand.toFixed(135));
                return true;
            }
        }

        return false;
    }

    /**
     * The blast is a square of half-width getStep * 3 toTile units around the bomb, so step 4 at
     * (100, 80) covers 88..112 by 68..92. The first actor inside, of any team, takes maxDamage and
     * ends the search, so one call hits at most one actor or unit.
     */
    public static final boolean applyAreaHit(Bomb b) {
        Point p = b.getPos().toTile();
        int area = b.getStep() * 3;

        int x1 = p.x - area, y1 = p.y - area, x2 = p.x + area, y2 = p.y + area;

        for (int i = 0; i < ActorManager.count; i++) {
            ActorManager actor = units[i];
            if (actor.state == DEAD || actor.state == DYING) continue;
            Point unitpos = actor.getPosition();
            if (unitpos.x < x1 || unitpos.y < y1 || unitpos.x > x2 || unitpos.y > y2) continue;

            actor.takeDamage(Bomb.maxDamage(), b.angle);
            return true;
        }
        
        // With no actor hit, Unit entries are tried: type 9 is skipped, types 4 and 5 are set to 9
        // and lower pickupCount, and type 0 is tested at each hutPieces offset, whose third value
        // goes to takeDamage.
        if (Unit.units != null) {
            for (int i = 0; i < Unit.units.length; i++) {
                Unit unit = Unit.units[i];
                if (unit.type == 9) continue; 

                Point unitpos = unit.pos;
                
                if (unit.type == 5 || unit.type == 4) {
                    if (unitpos.x < x1 || unitpos.y < y1 || unitpos.x > x2 || unitpos.y > y2) continue;
                    unit.type = 9;
                    GameScreen.pickupCount--;
                    return true;
                }
                if (unit.type == 0) {
                    for (int j = 0; j < GameAssets.hutPieces.length; j++) {
                        if (unitpos.x + GameAssets.hutPieces[j][0] < x1 || unitpos.y + GameAssets.hutPieces[j][1] < y1 
                                ||  unitpos.x + GameAssets.hutPieces[j][0] > x2 || unitpos.y + GameAssets.hutPieces[j][1] > y2) continue;
                        unit.takeDamage(Bomb.maxDamage(), GameAssets.hutPieces[j][2]);
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Returns 1 when only players remain and 2 when no players remain. While both sides remain it
     * returns 3 if hutCount > 0, rockets plus time bombs is 0 and pickupCount is 0, else 0.
     */
    public static final int computeStatus() {
        // neutralCount counts with the enemies here.
        int enemies = enemyCount + neutralCount;

        if (enemies > 0) {
            if (playerCount > 0) {
                if (GameScreen.hutCount > 0 && GameScreen.rockets + GameScreen.timeBombs == 0 && GameScreen.pickupCount == 0) return 3;
                return 0;
            }
            return 2;
        }

        if (playerCount > 0) return 1;

        return 2;
    }
    
}
