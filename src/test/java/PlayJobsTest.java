/*
 * Plays whole jobs of the game through key presses and frames, the way a player would. The jobs
 * are starting a game, moving and splitting the squad, weapons and pickups, the vehicle and the
 * tower, enemy behaviour, the stage-to-mission flow and sound. Each test reaches play through
 * newGame or playStage. It then puts actors where a job happens with setPosition or moveLeader, so
 * the job takes only a few frames. Some game checks run on elapsed wall time rather than frame
 * count, so several helpers sleep before stepping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayJobsTest extends Play {

    static final int KEY_ROCKET = Canvas.KEY_NUM7;

    static ActorManager leader() {
        return ActorManager.findLeader();
    }

    @Test
    public void newGameAsksOverASaveThenLoadsTheIntroTheStatusAndPlay() {
        toMenu();
        // With a save present, fire on new game first asks whether to start over it (sub-menu 2,
        // dialog 19). Down then fire confirms.
        GameScreen.saveProgress();
        press(FIRE);
        assertEquals("asks first", 2, GameScreen.subMenu);
        assertEquals(19, GameScreen.subMenuID);
        press(DOWN);
        press(FIRE);
        assertEquals("loading", 0, state());
        // State 0 is loading. One frame later the level's intro shows, and two fires lead through
        // the status screen to play.
        step();
        assertEquals("the level's intro", 5, state());
        press(FIRE);
        assertEquals("status screen", 4, state());
        press(FIRE);
        assertEquals("play", 6, state());
        assertEquals(0, GameScreen.level);
        // Level 0 opens with three members on the field and 12 troops in reserve.
        assertEquals(3, ActorManager.playerCount);
        assertEquals(12, GameScreen.troops);
    }

    @Test
    public void theSquadTurnsWalksStopsAndFollowsInALine() {
        newGame();
        int angle = leader().angle;
        press(LEFT);
        // One pressed frame of left turns the leader by 5 × turnFactor.
        assertEquals(angle - 5 * GameScreen.turnFactor, leader().angle);
        // Angle 270 walks up the screen, so 20 held frames must take y down by more than 20.
        leader().angle = 270;
        Point start = leader().getPosition();
        hold(UP, 20);
        Point walked = leader().getPosition();
        assertTrue("walked up", walked.y < start.y - 20);
        press(DOWN);
        steps(20);
        // A single down press stops the walk, and the test allows 2 of drift afterwards.
        assertEquals("stopped", walked.y, leader().getPosition().y, 2);
        int lastY = walked.y;
        // Going down the team list, each member's y must be no smaller than the one before, so the
        // members trail below the leader in order. The last member must still have moved up past
        // the leader's start.
        for (ActorManager a = ActorManager.firstOfTeam(0); a != null; a = ActorManager.nextOfTeam()) {
            assertTrue("follows behind", a.getPosition().y >= lastY);
            lastY = a.getPosition().y;
        }
        assertTrue("caught up", lastY < start.y);
    }

    static ActorManager firstEnemy() {
        return ActorManager.firstOfTeam(1);
    }

    static void settle() throws InterruptedException {
        // The 550 ms of wall time before the frame lets time-gated updates, such as the score
        // after a kill, take effect.
        Thread.sleep(550);
        step();
    }

    @Test
    public void holdingFireShootsTheEnemyInViewAndTheScoreCountsKillsAndOwnDead() throws Exception {
        newGame();
        ActorManager enemy = firstEnemy();
        // The enemy is set IDLE so it stands still 40 to the right of a leader facing angle 0,
        // where 12 frames of fire must hit it.
        enemy.setState(ActorManager.IDLE, null);
        leader().angle = 0;
        Point p = leader().getPosition();
        enemy.setPosition(new Point(p.x + 40, p.y));
        hold(FIRE, 12);
        assertFalse("hit", enemy.isActive());
        settle();
        assertEquals(1, GameScreen.score);
        ActorManager member = ActorManager.firstOfTeam(0);
        // A team-1 bomb spawned on the first member's pixel kills that member. Losses rise to 1
        // and the field count falls from 3 to 2.
        Bomb.spawn(member.getPosition().toPixel(), 0, 0, 1, (byte) 1, (byte) 0, false);
        step();
        settle();
        assertEquals("own dead", 1, GameScreen.losses);
        assertEquals(2, ActorManager.playerCount);
    }

    static Unit unit(int type) {
        // Returns the first unit of the given type in Unit.units, or null when the stage has none.
        for (int i = 0; i < Unit.units.length; i++) {
            if (Unit.units[i].type == type) {
                return Unit.units[i];
            }
        }
        return null;
    }

    @Test
    public void pickupsGiveRocketsAndTimeBombsWhoseExplosionsDestroyHutsAndEnemies() throws Exception {
        // Level 1 stage 1 holds one hut and two pickups, of types 4 and 5. One frame standing on
        // each collects it, leaving 4 rockets and 4 time bombs.
        playStage(1, 1);
        assertEquals(1, GameScreen.hutCount);
        assertEquals(2, GameScreen.pickupCount);
        leader().setPosition(unit(4).pos);
        step();
        leader().setPosition(unit(5).pos);
        step();
        assertEquals(4, GameScreen.rockets);
        assertEquals(4, GameScreen.timeBombs);
        assertEquals(0, GameScreen.pickupCount);
        Unit hut = unit(0);
        // Invincibility keeps the squad alive next to the blast. The leader stands below the hut
        // facing up, so key 7's rocket flies at it.
        GameScreen.invincible = true;
        moveLeader(new Point(hut.pos.x + 18, hut.pos.y + 84), 270);
        press(KEY_ROCKET);
        assertEquals(3, GameScreen.rockets);
        // Sixty frames let the rocket reach the hut and the hut fall, after which no neutral unit
        // remains.
        steps(60);
        assertEquals("hut destroyed", 0, GameScreen.hutCount);
        assertEquals(0, ActorManager.neutralCount);
        ActorManager enemy = firstEnemy();
        enemy.setState(ActorManager.IDLE, null);
        // The time bomb dropped with key 0 at x 60 must destroy the idle enemy 70 to the right
        // within 30 frames.
        moveLeader(new Point(60, 300), 0);
        enemy.setPosition(new Point(130, 300));
        press(Canvas.KEY_NUM0);
        assertEquals(3, GameScreen.timeBombs);
        steps(30);
        assertFalse("blown up", enemy.isActive());
    }

    @Test
    public void theSquadGetsInTheVehicleDrivesRunsEnemiesOverGetsOutAndShotsWearItDown() throws Exception {
        playStage(2, 0);
        GameScreen.invincible = true;
        Point vehicle = GameScreen.getVehiclePos();
        // Fire from 20 below the vehicle, facing up, boards it. Every member is then inside, and
        // the leader takes the vehicle's heading of 90.
        moveLeader(new Point(vehicle.x, vehicle.y + 20), 270);
        press(FIRE);
        assertTrue("in", leader().inVehicle);
        assertTrue(ActorManager.allInVehicle());
        ActorManager enemy = firstEnemy();
        enemy.setState(ActorManager.IDLE, null);
        assertEquals("takes the vehicle's heading", 90, leader().angle);
        enemy.setPosition(new Point(vehicle.x, vehicle.y + 30));
        // At heading 90, holding up drives the vehicle down the screen, over the enemy placed 30
        // below it.
        hold(UP, 15);
        assertTrue("drove", GameScreen.getVehiclePos().y > vehicle.y + 20);
        assertFalse("run over", enemy.isActive());
        // Key 0, which drops a time bomb on foot, lets the squad out of the vehicle here.
        press(Canvas.KEY_NUM0);
        assertFalse("out", leader().inVehicle);
        Point parked = GameScreen.getVehiclePos();
        moveLeader(new Point(parked.x, parked.y + 20), 270);
        press(FIRE);
        assertTrue("in again", leader().inVehicle);
        // Two team-3 bombs spawned 7 beside the vehicle, one per frame, bring vehicleState to 2
        // and put the squad back on foot.
        for (int i = 0; i < 2; i++) {
            Point side = GameScreen.getVehiclePos();
            Bomb.spawn(new Point(side.x + 7, side.y).toPixel(), 0, 0, 1, (byte) 3, (byte) 2, false);
            step();
        }
        assertEquals("exploded", 2, GameScreen.vehicleState);
        assertFalse("let out", leader().inVehicle);
    }

    @Test
    public void theSquadMansAFreeTowerTurnsItFiresItsGunAtTheTargetAndGetsOut() {
        // Level 3 stage 0 has a free tower (type 8) and a target (type 1). Fire from 20 below the
        // tower mans it and moves the leader to the tower's x.
        playStage(3, 0);
        GameScreen.invincible = true;
        Unit tower = unit(8);
        Unit target = unit(1);
        moveLeader(new Point(tower.pos.x, tower.pos.y + 20), 270);
        press(FIRE);
        assertTrue("in", leader().inTower);
        assertEquals(tower.pos.x, leader().getPosition().x);
        press(LEFT);
        press(RIGHT);
        // The tower's facing is the leader's angle rounded to one of eight 45-wide steps, plus 6
        // and masked to 0..7. For example, angle 90 gives (90 + 22) / 45 = 2, then (6 + 2) & 7 =
        // 0.
        assertEquals("turns with the squad", 6 + (leader().angle + 22) / 45 & 7, tower.facing);
        // Key 7 fires the tower gun. Two shots 12 frames apart, then 30 frames of flight, turn the
        // target into type 9.
        press(KEY_ROCKET);
        steps(12);
        press(KEY_ROCKET);
        steps(30);
        assertEquals("target destroyed", 9, target.type);
        assertEquals(0, ActorManager.neutralCount);
        // Fire again leaves the tower, and the leader comes out to the right of it.
        press(FIRE);
        assertFalse("out", leader().inTower);
        assertTrue(leader().getPosition().x > tower.pos.x);
    }

    @Test
    public void theLeftSoftKeyHoldsTheRearBackThenSwitchesLeadersTheyRejoinAndAFallenLeaderIsReplaced() {
        newGame();
        GameScreen.invincible = true;
        ActorManager first = leader();
        // The first left-soft press holds the rear member back (waiting 1) while the others walk
        // on. The loop finds the rear as the last member of the team list.
        press(LEFT_SOFT);
        ActorManager rear = null;
        for (ActorManager a = ActorManager.firstOfTeam(0); a != null; a = ActorManager.nextOfTeam()) {
            rear = a;
        }
        assertEquals("held back", 1, rear.waiting);
        Point held = rear.getPosition();
        first.angle = 270;
        hold(UP, 20);
        assertEquals(held.y, rear.getPosition().y);
        assertTrue(first.getPosition().y < held.y - 20);
        // A second press makes the held member the leader and holds the old leader back. Putting
        // the two together then rejoins them within one frame.
        press(LEFT_SOFT);
        assertTrue("switched", leader() == rear);
        assertEquals(1, first.waiting);
        rear.setPosition(first.getPosition());
        step();
        assertFalse("rejoined", ActorManager.anyHeldBack());
        GameScreen.invincible = false;
        // With invincibility off, 10 damage kills the leader, and the next frame hands the lead to
        // another living member.
        rear.takeDamage(10, 0);
        step();
        assertTrue("replaced", leader() != rear && leader().isActive());
    }

    /** The first flying shot of a team, or null. */
    static Bomb shotOf(int team) {
        // Reads Bomb's private pool by reflection. A flying shot is one of the team whose kind is
        // not 4, the kind a shell takes when a wall stops it, and whose frame is 0.
        Object[] bombs = (Object[]) get(Bomb.class, "bombs");
        for (int i = 0; i < bombs.length; i++) {
            Bomb b = (Bomb) bombs[i];
            if (b != null && b.team == team && b.kind != 4 && b.frame == 0) {
                return b;
            }
        }
        return null;
    }

    static Bomb waitForShot(int team) throws InterruptedException {
        // Polls for up to 200 frames, sleeping 5 ms before each so that time-gated enemy actions
        // can happen. It returns null when no shot appears.
        for (int i = 0; i < 200 && shotOf(team) == null; i++) {
            Thread.sleep(5);
            step();
        }
        return shotOf(team);
    }

    @Test
    public void soldiersWanderAndShootAndABunkerGunnerShootsThroughWalls() throws Exception {
        playStage(3, 2);
        GameScreen.invincible = true;
        ActorManager soldier = firstEnemy();
        Point from = soldier.getPosition();
        // Four frames 260 ms apart give the first enemy time to wander off from where it stood.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(260);
            step();
        }
        assertTrue("wanders", from.x != soldier.getPosition().x || from.y != soldier.getPosition().y);
        moveLeader(new Point(soldier.getPosition().x, soldier.getPosition().y + 30), 270);
        assertNotNull("shoots", waitForShot(1));
        ActorManager gunner = null;
        // The bunker gunner is the team-3 actor with inBunker set, and the collision value under
        // it is 2.
        for (ActorManager a = ActorManager.firstOfTeam(3); a != null; a = ActorManager.nextOfTeam()) {
            if (a.inBunker) {
                gunner = a;
            }
        }
        Point bunker = gunner.getPosition();
        assertEquals("in the bunker", 2, GameAssets.getCollisionAt(bunker.toPixel()));
        moveLeader(new Point(bunker.x - 50, bunker.y + 20), 0);
        // Shots already flying are cleared, so the next team-3 shot found comes from the bunker.
        // It must carry fromBunker and kind 2.
        Bomb.clearAll();
        Bomb shot = waitForShot(3);
        assertTrue("a bunker's shell", shot.fromBunker);
        assertEquals(2, shot.kind);
    }

    @Test
    public void towerGunnersSweepAndShootAndHutsAndHiddenPostsSendOutSoldiers() throws Exception {
        // On level 9 stage 1 the first team-4 actor is a tower gunner. The loop waits up to 20 ×
        // 210 ms for its angle to change.
        playStage(9, 1);
        GameScreen.invincible = true;
        ActorManager gunner = ActorManager.firstOfTeam(4);
        int angle = gunner.angle;
        for (int i = 0; i < 20 && gunner.angle == angle; i++) {
            Thread.sleep(210);
            step();
        }
        assertTrue("sweeps", gunner.angle != angle);
        Point tower = gunner.getPosition();
        // Below the tower, so a shot that misses flies on away from the hut.
        moveLeader(new Point(tower.x, tower.y + 40), 0);
        set(gunner, "turnTimer", new Integer(0));
        // With turnTimer zeroed, the gunner must fire at the leader placed 40 below its tower.
        assertNotNull("shoots", waitForShot(4));
        // From here on the enemies stand and no shot flies, so only the hut and the post change the count.
        for (int team = 1; team <= 4; team++) {
            for (ActorManager a = ActorManager.firstOfTeam(team); a != null; a = ActorManager.nextOfTeam()) {
                a.setState(ActorManager.IDLE, null);
            }
        }
        Bomb.clearAll();
        // There are two rounds, the hut (type 0) and then the hidden post (type 7). Each round
        // kills one active enemy and waits for the death, so findDead has a dead slot. It then
        // zeroes the sender's lastSent and steps once with the leader nearby. The sender must turn
        // that slot into a patrolling soldier and raise enemyCount by one.
        for (int sender = 0; sender < 2; sender++) {
            ActorManager enemy = firstEnemy();
            while (!enemy.isActive()) {
                enemy = ActorManager.nextOfTeam();
            }
            enemy.takeDamage(10, 0);
            settle();
            enemy = ActorManager.findDead();
            int enemies = ActorManager.enemyCount;
            Unit u = unit(sender == 0 ? 0 : 7);
            moveLeader(new Point(u.pos.x + 12, u.pos.y + 40), 90);
            set(u, "lastSent", new Long(0));
            step();
            assertEquals("sent out a soldier", enemies + 1, ActorManager.enemyCount);
            assertEquals(ActorManager.PATROL, enemy.state);
        }
    }

    /** Kills every enemy and destroys every hut and target, as the squad's weapons would. */
    static void clearStage() throws InterruptedException {
        // Gives 10 damage to every actor of teams 1 to 4. Every unit gets heavy damage plus a hit
        // whose last byte is 3, which fells a target. The 15 frames and the settle let the falls
        // finish.
        for (int team = 1; team <= 4; team++) {
            for (ActorManager a = ActorManager.firstOfTeam(team); a != null; a = ActorManager.nextOfTeam()) {
                a.takeDamage(10, 0);
            }
        }
        for (int i = 0; Unit.units != null && i < Unit.units.length; i++) {
            Unit.units[i].takeDamage(100, 0);
            Unit.units[i].hit(100, (byte) 0, (byte) 1, (byte) 3);
        }
        steps(15);
        settle();
    }

    static void killSquad() throws InterruptedException {
        // Kills each squad member on the field; the settle lets the deaths register before a
        // status check.
        for (ActorManager a = ActorManager.firstOfTeam(0); a != null; a = ActorManager.nextOfTeam()) {
            a.takeDamage(10, 0);
        }
        settle();
    }

    @Test
    public void aClearedStageLeadsToTheNextStageThenLevelWhichIsSavedAndTheLastEndsTheMissions() throws Exception {
        // Clearing stage 0 gives state 7, with the three survivors added back to reach 15 troops.
        // The next stage opens on the status screen without an intro.
        playStage(1, 0);
        GameScreen.invincible = true;
        clearStage();
        checkStatus();
        assertEquals("stage complete", 7, state());
        assertEquals("survivors return", 15, GameScreen.troops);
        press(FIRE);
        step();
        assertEquals(1, GameScreen.stage);
        assertEquals("status, no intro", 4, state());
        press(FIRE);
        clearStage();
        checkStatus();
        // Clearing the level's second stage gives state 8. Fire moves on to level 2, which
        // loadProgress shows was saved.
        assertEquals("mission complete", 8, state());
        press(FIRE);
        assertEquals(2, GameScreen.level);
        GameScreen.level = 0;
        GameScreen.loadProgress();
        assertEquals("saved", 2, GameScreen.level);
        // Jumping to level 9 stage 1 and clearing it ends every mission: state 10 with end set.
        GameScreen.level = 9;
        GameScreen.stage = 1;
        step();
        toPlay();
        clearStage();
        checkStatus();
        press(FIRE);
        assertEquals("all missions complete", 10, state());
        assertTrue(GameScreen.end);
    }

    @Test
    public void aLostSquadRetriesWithReinforcementsNoExplosivesRetriesAndNoTroopsIsGameOverWithTheBestSaved() throws Exception {
        // After the squad is lost (state 9), the same stage comes back with four members drawn
        // from reserve, leaving 7 troops.
        playStage(1, 1);
        killSquad();
        checkStatus();
        assertEquals("squad lost", 9, state());
        press(FIRE);
        step();
        toPlay();
        assertEquals("same stage", 1, GameScreen.stage);
        assertEquals("reinforcements", 4, ActorManager.playerCount);
        assertEquals(7, GameScreen.troops);
        // With no pickup left, the status check reports the squad lost with noExplosives set. The
        // four members on the field go back to reserve: 7 + 4 = 11.
        GameScreen.pickupCount = 0;
        checkStatus();
        assertEquals("no explosives left", 9, state());
        assertTrue(GameScreen.noExplosives);
        assertEquals(11, GameScreen.troops);
        // Four troops cover one last retry, leaving 0. Losing that squad is game over, and score
        // 20 beats the zeroed best, so it is saved.
        GameScreen.troops = 4;
        GameScreen.score = 20;
        press(FIRE);
        step();
        toPlay();
        assertEquals(0, GameScreen.troops);
        killSquad();
        checkStatus();
        assertEquals("game over", 10, state());
        assertTrue(GameScreen.newHighScore);
        GameScreen.bestScore = 0;
        GameScreen.loadProgress();
        assertEquals("best saved", 20, GameScreen.bestScore);
    }

    /** The effect the sound stand-in was last given, by its index in GameAssets.soundNames. */
    static int played() {
        // Matches the sound object's data array by identity against each entry of
        // SoundEffects.soundData. It returns -1 when no sound is set.
        Object sound = get(get(GameAssets.class, "soundPlayer"), "sound");
        byte[][] effects = (byte[][]) get(SoundEffects.class, "soundData");
        for (int i = 0; sound != null && i < effects.length; i++) {
            if (effects[i] == get(sound, "data")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void eachEventPlaysItsEffectThroughTheSoundAndNoneWhenSoundIsOff() throws Exception {
        newGame();
        GameScreen.invincible = true;
        assertEquals("title tune", 0, played());
        hold(FIRE, 3);
        assertEquals("squad fire", 4, played());
        GameScreen.timeBombs = 1;
        Thread.sleep(650);
        step();
        press(Canvas.KEY_NUM0);
        assertEquals("time bomb", 7, played());
        steps(15);
        assertEquals("explosion", 8, played());
        firstEnemy().takeDamage(10, 0);
        assertEquals("death", 5, played());
        clearStage();
        checkStatus();
        assertEquals("victory", 1, played());
        // With sound off, the index stays at 1, the victory effect, even though an enemy dies.
        GameScreen.soundEnabled = false;
        press(FIRE);
        step();
        toPlay();
        firstEnemy().takeDamage(10, 0);
        assertEquals("sound off", 1, played());
    }
}
