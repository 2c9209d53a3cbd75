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
        GameScreen.saveProgress();
        press(FIRE);
        assertEquals("asks first", 2, GameScreen.subMenu);
        assertEquals(19, GameScreen.subMenuID);
        press(DOWN);
        press(FIRE);
        assertEquals("loading", 0, state());
        step();
        assertEquals("the level's intro", 5, state());
        press(FIRE);
        assertEquals("status screen", 4, state());
        press(FIRE);
        assertEquals("play", 6, state());
        assertEquals(0, GameScreen.level);
        assertEquals(3, ActorManager.playerCount);
        assertEquals(12, GameScreen.troops);
    }

    @Test
    public void theSquadTurnsWalksStopsAndFollowsInALine() {
        newGame();
        int angle = leader().angle;
        press(LEFT);
        assertEquals(angle - 5 * GameScreen.chaseCamera, leader().angle);
        leader().angle = 270;
        Point start = leader().getPosition();
        hold(UP, 20);
        Point walked = leader().getPosition();
        assertTrue("walked up", walked.y < start.y - 20);
        press(DOWN);
        steps(20);
        assertEquals("stopped", walked.y, leader().getPosition().y, 2);
        int lastY = walked.y;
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
        Thread.sleep(550);
        step();
    }

    @Test
    public void holdingFireShootsTheEnemyInViewAndTheScoreCountsKillsAndOwnDead() throws Exception {
        newGame();
        ActorManager enemy = firstEnemy();
        enemy.setState(ActorManager.IDLE, null);
        leader().angle = 0;
        Point p = leader().getPosition();
        enemy.setPosition(new Point(p.x + 40, p.y));
        hold(FIRE, 12);
        assertFalse("hit", enemy.isActive());
        settle();
        assertEquals(1, GameScreen.score);
        ActorManager member = ActorManager.firstOfTeam(0);
        Bomb.spawn(member.getPosition().toPixel(), 0, 0, 1, (byte) 1, (byte) 0, false);
        step();
        settle();
        assertEquals("own dead", 1, GameScreen.rank);
        assertEquals(2, ActorManager.playerCount);
    }

    static Unit unit(int type) {
        for (int i = 0; i < Unit.units.length; i++) {
            if (Unit.units[i].type == type) {
                return Unit.units[i];
            }
        }
        return null;
    }

    @Test
    public void pickupsGiveRocketsAndTimeBombsWhoseExplosionsDestroyHutsAndEnemies() throws Exception {
        playStage(1, 1);
        assertEquals(1, GameScreen.mineCount);
        assertEquals(2, GameScreen.pickupCount);
        leader().setPosition(unit(4).pos);
        step();
        leader().setPosition(unit(5).pos);
        step();
        assertEquals(4, GameScreen.rockets);
        assertEquals(4, GameScreen.timeBombs);
        assertEquals(0, GameScreen.pickupCount);
        Unit hut = unit(0);
        GameScreen.musicEnabled = true;
        moveLeader(new Point(hut.pos.x + 18, hut.pos.y + 84), 270);
        press(KEY_ROCKET);
        assertEquals(3, GameScreen.rockets);
        steps(60);
        assertEquals("hut destroyed", 0, GameScreen.mineCount);
        assertEquals(0, ActorManager.neutralCount);
        ActorManager enemy = firstEnemy();
        enemy.setState(ActorManager.IDLE, null);
        moveLeader(new Point(60, 300), 0);
        enemy.setPosition(new Point(130, 300));
        press(Canvas.KEY_NUM0);
        assertEquals(3, GameScreen.timeBombs);
        steps(30);
        assertFalse("blown up", enemy.isActive());
    }
}
