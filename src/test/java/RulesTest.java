/*
 * Checks single rules by building small fixtures and calling the rule's method directly. The
 * fixtures are actors registered with addUnit, shots made by hand, units placed in Unit.units, and
 * tiles written into the live tile map. The cases cover stage status, bullet and area hits,
 * walking over walls and water, shells against walls, pickups and targets, scoring and the saved
 * record, text layout, and the angle function. Tests that edit the map first call newGame so that
 * a stage is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, each case through the game's own classes inside the MIDlet. */
public class RulesTest extends Play {

    /**
     * Creates an actor of the given team and registers it, so that the hit and status rules find
     * it.
     */
    static ActorManager actor(int x, int y, int team) {
        ActorManager a = new ActorManager(new Point(x, y), (byte) team);
        ActorManager.addUnit(a);
        return a;
    }

    /**
     * Builds a still shot centred on the pixel of (x, y) for the given team. The cases below use
     * last byte 0 for a bullet, 2 for a time bomb and 4 for an explosion.
     */
    static Bomb shot(int x, int y, int team, int life) {
        return new Bomb(new Point(x, y).toPixel(), 0, 0, 1, (byte) team, (byte) life, false);
    }

    @Test
    public void computeStatusAnswersPlayOnClearedLostAndNoExplosivesLeft() {
        // Status codes run 0 play on, 1 cleared, 2 lost, 3 no explosives left. A squad of 0 gives
        // 2 whatever else stands, and a standing neutral unit keeps the status at 0. With a hut
        // up, no rockets and no pickup, it gives 3.
        ActorManager.initUnits(0);
        ActorManager.playerCount = 2;
        ActorManager.enemyCount = 1;
        GameScreen.hutCount = 1;
        GameScreen.pickupCount = 0;
        GameScreen.rockets = 1;
        assertEquals("play on", 0, ActorManager.computeStatus());
        GameScreen.rockets = 0;
        assertEquals("no explosives left for the huts", 3, ActorManager.computeStatus());
        GameScreen.pickupCount = 1;
        assertEquals("a pickup is left", 0, ActorManager.computeStatus());
        ActorManager.playerCount = 0;
        assertEquals("lost", 2, ActorManager.computeStatus());
        ActorManager.enemyCount = 0;
        assertEquals("lost, with nobody left", 2, ActorManager.computeStatus());
        ActorManager.playerCount = 1;
        ActorManager.neutralCount = 1;
        assertEquals("a hut or target stands", 0, ActorManager.computeStatus());
        ActorManager.neutralCount = 0;
        assertEquals("cleared", 1, ActorManager.computeStatus());
    }

    @Test
    public void applyHitLetsEachSideHitTheOtherAndOnlyBulletsHurt() {
        ActorManager.initUnits(4);
        ActorManager squad = actor(100, 100, 0);
        ActorManager soldier = actor(200, 100, 1);
        ActorManager towerGunner = actor(300, 100, 4);
        // A team-0 shot on the squad member is not taken. One 7 right and 4 down of the tower
        // gunner is taken, and the gunner stays unhurt.
        assertFalse("own side", ActorManager.applyHit(shot(100, 100, 0, 0)));
        assertTrue(ActorManager.applyHit(shot(300 + 7, 100 + 4, 0, 0)));
        assertTrue("a tower gunner stops bullets unhurt", towerGunner.isActive());
        // A shot with last byte 2 is taken by the soldier without killing it, and a plain bullet
        // kills it. A team-3 shot kills the squad member.
        assertTrue(ActorManager.applyHit(shot(200, 100, 0, 2)));
        assertTrue("a time bomb hurts by its explosion only", soldier.isActive());
        assertTrue(ActorManager.applyHit(shot(200, 100, 0, 0)));
        assertFalse("shot", soldier.isActive());
        assertTrue(ActorManager.applyHit(shot(100, 100, 3, 0)));
        assertFalse("the enemy's shots hit the squad", squad.isActive());
    }

    @Test
    public void applyAreaHitHurtsTheFirstActorThenPickupsThenHutsInReach() {
        ActorManager.initUnits(2);
        ActorManager far = actor(200, 200, 1);
        ActorManager near = actor(102, 100, 0);
        Unit pickup = new Unit(new Point(300, 300), (byte) 4);
        Unit hut = new Unit(new Point(500, 500), (byte) 0);
        Unit.units = new Unit[] {pickup, hut};
        GameScreen.pickupCount = 1;
        // A blast with last byte 4 at (100, 100) kills the actor 2 away even on the shot's own
        // team, and spares the one 100 away.
        assertTrue(ActorManager.applyAreaHit(shot(100, 100, 0, 4)));
        assertFalse("anyone in reach", near.isActive());
        assertTrue(far.isActive());
        // A blast 2 from the pickup turns it into type 9 and drops the pickup count to 0.
        assertTrue(ActorManager.applyAreaHit(shot(302, 300, 0, 4)));
        assertEquals("a pickup blown away", 9, pickup.type);
        assertEquals(0, GameScreen.pickupCount);
        // After two blasts the hut is falling. A blast with nothing in reach returns false.
        Bomb blast = shot(500 + 2, 500 + 12, 0, 4);
        assertTrue(ActorManager.applyAreaHit(blast));
        assertTrue(ActorManager.applyAreaHit(blast));
        assertTrue("the hut starts to fall", hut.flyingA);
        assertFalse(ActorManager.applyAreaHit(shot(700, 700, 0, 4)));
    }

    @Test
    public void chaseStopsAtAWallAndWadesHalfAsFastInWater() {
        newGame();
        byte[][] map = (byte[][]) get(GameAssets.class, "tileMap");
        for (int r = 0; r < map.length; r++) {
            // Column 8 becomes tile 24, which stops a walker, and columns 3 and 4 become tile 26,
            // water. Chasing from x 78 toward 150, the walker halts at 95.
            map[r][8] = 24;
            map[r][3] = 26;
            map[r][4] = 26;
        }
        ActorManager walker = ActorManager.findLeader();
        walker.setPosition(new Point(78, 50));
        walker.setState(ActorManager.CHASE, new Point(150, 50));
        for (int i = 0; i < 20; i++) {
            walker.update();
            walker.setState(ActorManager.CHASE, null);
        }
        assertEquals("stopped by the wall", 95, walker.getPosition().x);
        // On land one update moves 2, from 26 to 28. From 40 the first update reaches the water
        // and the second moves only 1, so 40 + 2 + 1 = 43.
        walker.setPosition(new Point(26, 50));
        walker.setState(ActorManager.CHASE, new Point(90, 50));
        walker.update();
        assertEquals("two steps on land", 28, walker.getPosition().x);
        walker.setPosition(new Point(40, 50));
        walker.update();
        assertTrue(walker.inWater);
        walker.update();
        assertEquals("one step in water", 43, walker.getPosition().x);
    }

    @Test
    public void aBunkerGunnersShellFliesThroughAWallThatStopsAnyOtherShell() {
        newGame();
        byte[][] map = (byte[][]) get(GameAssets.class, "tileMap");
        for (int r = 0; r < map.length; r++) {
            // Column 8 becomes tile 25. Actors, units and the vehicle are cleared so that only the
            // wall can stop the shells.
            map[r][8] = 25;
        }
        ActorManager.initUnits(0);
        Unit.units = new Unit[0];
        GameScreen.vehiclePos = null;
        Bomb fromBunker = new Bomb(new Point(100, 50).toPixel(), 0, 0, 5, (byte) 3, (byte) 2, true);
        Bomb other = new Bomb(new Point(100, 50).toPixel(), 0, 0, 5, (byte) 3, (byte) 2, false);
        for (int i = 0; i < 2; i++) {
            fromBunker.tick();
            other.tick();
        }
        // After two ticks the bunker shell is still kind 2, while the other shell has turned to
        // kind 4.
        assertEquals("flies on through the wall", 2, fromBunker.kind);
        assertEquals("stopped by the wall", 4, other.kind);
    }

    @Test
    public void pickupsCountOnceAndATargetDiesOnlyToTheTowerGun() {
        Unit bombs = new Unit(new Point(100, 100), (byte) 4);
        Unit rockets = new Unit(new Point(200, 100), (byte) 5);
        // collect fails 50 away and succeeds on the spot or 5 off on both axes. Afterwards each
        // stock reads 4.
        assertFalse(bombs.collect(new Point(150, 100)));
        assertTrue(bombs.collect(new Point(100, 100)));
        assertTrue(rockets.collect(new Point(205, 105)));
        // Passes when the repeat collect fails or the pickup has already turned into type 9.
        assertFalse("once", bombs.collect(new Point(100, 100)) && bombs.type != 9);
        assertEquals(4, GameScreen.timeBombs);
        assertEquals(4, GameScreen.rockets);
        Unit target = new Unit(new Point(0, 0), (byte) 1);
        // A target ignores a hit with last byte 0 even at 100 damage, but falls (flyingA) from 50
        // with last byte 3.
        target.hit(100, (byte) 0, (byte) 1, (byte) 0);
        assertFalse("bullets do not fell it", target.flyingA);
        target.hit(50, (byte) 0, (byte) 1, (byte) 3);
        assertTrue("the tower gun does", target.flyingA);
    }

    @Test
    public void updateScoreKeepsABetterBestInTheSavedRecord() {
        GameScreen.level = 2;
        GameScreen.stage = 1;
        GameScreen.score = 30;
        GameScreen.losses = 10;
        // Score 30 at level 2 beats the best and is kept. Score 25 is not better, and 90 at the
        // earlier level 1 is refused. loadProgress then reads back 30, 10 losses and level 2.
        assertTrue(GameScreen.updateScore());
        GameScreen.score = 25;
        assertFalse("not better", GameScreen.updateScore());
        GameScreen.level = 1;
        GameScreen.score = 90;
        assertFalse("an earlier level", GameScreen.updateScore());
        GameScreen.bestScore = 0;
        GameScreen.loadProgress();
        assertEquals(30, GameScreen.bestScore);
        assertEquals(10, GameScreen.bestLosses);
        assertEquals(2, GameScreen.bestLevel);
    }

    @Test
    public void theSaveIsAFixedWidthRecordAndOneThatDoesNotParseIsNoSave() throws Exception {
        GameScreen.bestLevel = 4;
        GameScreen.bestStage = 1;
        GameScreen.bestScore = 1234567890;
        GameScreen.bestLosses = 7;
        GameScreen.level = 9;
        GameScreen.stage = 2;
        GameScreen.score = 55;
        GameScreen.losses = 3;
        GameScreen.saveProgress();
        RecordStore store = RecordStore.openRecordStore("cfmsave", false);
        // The record is plain digits: the best level and stage take one digit each, and the best
        // score and losses ten zero-padded digits each. The current level, stage, score and losses
        // follow in the same widths, 44 characters in all.
        assertEquals("41" + "1234567890" + "0000000007" + "92" + "0000000055" + "0000000003",
                new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        GameScreen.bestScore = GameScreen.score = GameScreen.level = 0;
        GameScreen.loadProgress();
        assertTrue(GameScreen.hasSave);
        assertEquals(1234567890, GameScreen.bestScore);
        assertEquals(9, GameScreen.level);
        assertEquals(55, GameScreen.score);
        RecordStore.deleteRecordStore("cfmsave");
        store = RecordStore.openRecordStore("cfmsave", true);
        // A record that does not parse, "4X", leaves hasSave false.
        store.addRecord("4X".getBytes(), 0, 2);
        store.closeRecordStore();
        GameScreen.loadProgress();
        assertFalse(GameScreen.hasSave);
    }

    @Test
    public void textBreaksAtTheLastSpaceWithinTheWidthAndIsDrawnFromLeftOfTheScreen() {
        BitmapFont font = GameScreen.fontSmall;
        javax.microedition.lcdui.Graphics g = Image.createImage(176, 220).getGraphics();
        // drawWrapped returns the y below its last line. "SHORT" fits 60 wide on one line, while
        // "AAAA BBBB CCCC" breaks into two.
        assertEquals("one line", 10 + font.height, font.drawWrapped(g, 88, 10, "SHORT", 60));
        assertEquals("two lines", 10 + 2 * font.height, font.drawWrapped(g, 88, 10, "AAAA BBBB CCCC", 60));
        Image image = Image.createImage(176, 220);
        g = image.getGraphics();
        // The image is filled with the default colour, black, so any non-black pixel in the first
        // 20 columns of row 100 shows that text starting at x -2 still draws.
        g.fillRect(0, 0, 176, 220);
        font.drawString(g, -2, 100, "AAAA");
        int[] row = new int[20];
        image.getRGB(row, 0, 20, 0, 100, 20, 1);
        int ink = 0;
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xFFFFFF) != 0) ink++;
        }
        assertTrue("the letters on the screen are drawn", ink > 0);
    }

    @Test
    public void atan2CoversTheFourQuadrants() {
        // Angles are in 1/256 units with the first argument along angle 0. Each 45 around the
        // circle adds 11520 (45 × 256), up to 80640 for 315.
        assertEquals(0, Rand.atan2(5, 0));
        assertEquals(11520, Rand.atan2(5, 5));
        assertEquals(23040, Rand.atan2(0, 5));
        assertEquals(34560, Rand.atan2(-5, 5));
        assertEquals(46080, Rand.atan2(-5, 0));
        assertEquals(57600, Rand.atan2(-5, -5));
        assertEquals(69120, Rand.atan2(0, -5));
        assertEquals(80640, Rand.atan2(5, -5));
    }
}
