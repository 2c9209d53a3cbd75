import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Units: huts, targets, pickups, hidden posts and towers all live here.
public final class Unit {

    public byte type;     // what kind of unit we are
    public int health;
    public int healthB;
    public int facing;    // rotation frame
    public int rise;

    public Point pos;         // world pos
    public Point velocityA;   // first death animation velocity
    public Point pieceA;      // position of piece A (hut)
    public Point pieceB;      // position of piece B (hut)
    public Point velocityB;   // second death animation velocity (hut)

    // shared art for units
    public static Image image;
    public static SpriteSheet sheet;

    // all units in play
    public static Unit[] units;

    // tower picked by selectTower
    public static Unit selected = null;

    // deaths flags and timers
    public boolean flyingA;
    public boolean flyingB;
    public boolean doneA;
    public boolean doneB;
    private boolean rising;   // hut piece B's hop
    public int stepA;        // frame counters for death payloads
    public int stepB;
    /**
     * sendSoldier compares against this time, so a new unit waits a full interval before it first
     * sends a soldier.
     */
    private long lastSent;   // time of the last sendSoldier

    // constructor: both pieces at full health, home position, piece start positions
    public Unit(Point _pos, byte _type) {
        type = _type;
        pos = _pos;
        health = 100;
        healthB = 100;
        flyingA = false;
        flyingB = false;
        doneA = false;
        doneB = false;
        resetTimer();
        facing = 0;
        rise = 0;

        // towers are offset slightly down-right
        if (_type == 8) {
            pos.x += 7;
            pos.y += 4;
        }

        // hut pieces start at the unit position
        if (_type == 0) {
            // The pieces are copies, so moving them leaves the unit's home position unchanged.
            pieceA = new Point(_pos);
            pieceB = new Point(_pos);
        }
    }

    // toss all units and art
    public static final void clearAll() {
        units = null;
        image = null;
        sheet = null;
    }

    // update every unit
    public static final void updateAll() {
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i].update();
            }
        }
    }

    public static final void drawAll(Graphics g) {
        if (units != null) {
            for (int i = 0; i < units.length; i++) units[i].draw(g);
        }
    }

    private void resetTimer() {
        lastSent = System.currentTimeMillis();
    }

    private void sendSoldier(Point _pos) {
        // every 20s a dead actor comes back as a soldier at the given position
        if (System.currentTimeMillis() - lastSent > 20000L) {
            ActorManager soldier;
            if ((soldier = ActorManager.findDead()) != null) {
                soldier.setPosition(_pos);
                if (soldier.findTarget(50, (byte)0))
                    soldier.convert();
            }
            resetTimer();
        }
    }

    private void update() {
        // Type 9 means dead or removed. Update, draw and all the lookups skip it.
        if (type == 9) return;

        switch (type) {
        // hut: piece A flies off, piece B hops; each explodes after 12 steps
        case 0: {
            if (flyingA) {
                // At step 12 the piece explodes. The +12 shift on both axes moves the blast point
                // before spawning, and doneA stops any further drawing of piece A.
                if (stepA == 12) { // explode at the end
                    pieceA.x += 12;
                    pieceA.y += 12;
                    Bomb.spawn(pieceA.toPixel(), 0, 0, 0, (byte)0, (byte)4, false);
                    flyingA = false;
                    doneA = true;
                    // Both counters drop only here, once per hut, and not when piece B
                    // finishes.
                    ActorManager.neutralCount--;
                    GameScreen.hutCount--;
                }
                stepA++;
                // The position goes to pixel space, takes the velocity, then comes back to tiles,
                // so velocity is in pixel units.
                pieceA = pieceA.toPixel().add(velocityA).toTile();
                Point center = new Point(pieceA.x + GameAssets.sheetLayout[type][3] + 3,
                                     pieceA.y + GameAssets.sheetLayout[type][4] + 6);
                if (ActorManager.hitAtPoint(center.toPixel()) ||
                    GameAssets.getCollisionAt(center) == 2) {
                    // Setting the step to 12 makes the piece explode on the next update instead of
                    // flying on through a collision.
                    stepA = 12;
                }
            }

            if (flyingB) {
                if (stepB == 12) {
                    pieceB.x += 12;
                    pieceB.y += 12;
                    Bomb.spawn(pieceB.toPixel(), 0, 0, 0, (byte)0, (byte)4, false);
                    flyingB = false;
                    doneB = true;
                }
                stepB++;
                if (rising) {
                    rise = 2;
                    // Piece B rises by 2 for the first six steps and then falls by 2. The shift by
                    // 8 turns the speed into pixel units before the subtraction.
                    if (stepB == 6) rising = false;
                } else {
                    rise = -2;
                }
                Point moved = pieceB.toPixel().add(velocityB);
                moved.y -= (rise << 8);
                pieceB = moved.toTile();
            }

            // The hut counts as dead only once both pieces have exploded.
            if (doneA && doneB) type = 9;

            // The hut keeps sending soldiers until piece A is done.
            if (!doneA) {
                Point sendPos = new Point(pos);
                sendPos.x += GameAssets.sendOffsets[0][0];
                sendPos.y += GameAssets.sendOffsets[0][1];
                sendSoldier(sendPos);
            }
            break;
        }

        // target: flies off when dying and is removed after 12 steps
        case 1:
            if (flyingA) {
                if (stepA == 12) {
                    // Targets end straight away at step 12, with no explosion.
                    type = 9;
                    flyingA = false;
                ActorManager.neutralCount--;
                }
                stepA++;
                pos = pos.toPixel().add(velocityA).toTile();
            } else {
                Point sendPos = new Point(pos);
                sendPos.x += GameAssets.sendOffsets[1][0];
                sendPos.y += GameAssets.sendOffsets[1][1];
                sendSoldier(sendPos);
            }
            break;

        // hidden post: only sends soldiers from its position
        case 7:
            sendSoldier(pos);
            break;

        // towers face the heading of an active tower gunner sitting on them
        case 8: {
            for (ActorManager a = ActorManager.firstOfTeam(4); a != null;
                 a = ActorManager.nextOfTeam()) {
                if (a.state != ActorManager.DEAD && a.state != ActorManager.DYING) {
                    Point actorPos = a.getPosition();
                    if (pos.x == actorPos.x && pos.y == actorPos.y)
                        facing = 6 + (a.angle + 22) / 45 & 7;
                }
            }
            // The leader is checked on its own after the loop, and without the state filter, so the
            // squad in the tower turns it. A null result from findLeader would throw here.
            ActorManager leader = ActorManager.findLeader();
            Point actorPos = leader.getPosition();
            if (pos.x == actorPos.x && pos.y == actorPos.y)
                facing = 6 + (leader.angle + 22) / 45 & 7;
            break;
        }

        default:
            break;
        }
    }

    // true when no active tower gunner sits on the given position
    private static boolean isFree(Point unitPos) {
        for (ActorManager a = ActorManager.firstOfTeam(4); a != null;
             a = ActorManager.nextOfTeam()) {
            if (a.state != ActorManager.DEAD && a.state != ActorManager.DYING) {
                Point actorPos = a.getPosition();
                if (unitPos.x == actorPos.x && unitPos.y == actorPos.y) {
                    return false;
                }
            }
        }
        return true;
    }

    private void draw(Graphics g) {
        if (type == 9) return;

        Point _pos = GameAssets.worldToScreen(pos);

        if (type == 8) {
            // towers draw their rotation frame with a per-direction offset
            int dx = 0, dy = 0;
            // Each facing frame has its own hand-tuned screen offset. Any other value draws with
            // no offset.
            switch (facing) {
            case 0: dx = 5; dy = 11; break;
            case 1: dx = -4; dy = 10; break;
            case 2: dx = -5; dy = 5; break;
            case 3: dx = -2; dy = 0; break;
            case 4: dx = 5; dy = -2; break;
            case 5: dx = 8; dy = 0; break;
            case 6: dx = 15; dy = 6; break;
            case 7: dx = 12; dy = 10; break;
            default: break;
            }
            sheet.draw(g, _pos.x + dx, _pos.y + dy, facing);
            return;
        }

        if (type == 0) {
            // a hut draws each piece until it is done
            if (!doneA) {
                Point aPos = GameAssets.worldToScreen(pieceA);
                drawSprite(g,
                        aPos.x + GameAssets.sheetLayout[type][3],
                        aPos.y + GameAssets.sheetLayout[type][4],
                        type);
            }
            if (!doneB) {
                Point bPos = GameAssets.worldToScreen(pieceB);
                drawSprite(g,
                    bPos.x + GameAssets.sheetLayout[6][3],
                    bPos.y + GameAssets.sheetLayout[6][4],
                    (byte)6);
            }
        } else {
            drawSprite(g,
                    _pos.x + GameAssets.sheetLayout[type][3],
                    _pos.y + GameAssets.sheetLayout[type][4],
                    type);
        }
    }

    public final boolean contains(Point _pos) {
        // inside a 3x3 tile box starting at our position
        if (_pos.x > pos.x && _pos.x < pos.x + (GameAssets.tileWidth * 3) &&
            _pos.y > pos.y && _pos.y < pos.y + (GameAssets.tileHeight * 3)) return true;
        return false;
    }

    // draw one cell of the shared unit image
    public static final void drawSprite(Graphics g, int x, int y, byte index) {
        g.setClip(
                x,
                y,
                GameAssets.sheetLayout[index][1],
                GameAssets.sheetLayout[index][2]
            );
        // Layout row: 0 is the x offset in the shared image, and 1 and 2 are the cell width and
        // height. The cell is assumed to start at image y 0.
        g.drawImage(image, x - GameAssets.sheetLayout[index][0], y, Graphics.TOP | Graphics.LEFT);
    }

    public static final boolean tryHit(Bomb b) {
        if (units != null) {
            Point bPos = b.getPos();
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                // Shots from a bunker never hit. A hut absorbs the shot (returning true) but takes no
                // damage here.
                if ((u.type != 9) && (u.type == 0 || u.type == 1) &&
                        u.contains(bPos.toTile()) && !b.fromBunker) {
                    if (u.type == 1) u.hit(b.getDamage(), b.team, u.type, b.kind);
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean tryCollect(Point _pos) {
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                if ((u.type != 9) && (u.type == 5 || u.type == 4) && u.collect(_pos))
                    return true;
            }
        }
        return false;
    }

    public static final boolean selectTower(Point _pos) {
        // pick the first tower near the position that has no tower gunner on it
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                // isFree keeps a tower from being selected while a tower gunner sits on it.
                if (u.type == 8 && u.isNear(_pos) && isFree(u.pos)) {
                    selected = u;
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isNear(Point _pos) {
        if (_pos.x > pos.x - 12 && _pos.x < pos.x + 12 &&
            _pos.y > pos.y - 12 && _pos.y < pos.y + 12) return true;
        return false;
    }

    public final boolean collect(Point _pos) {
        // hit box reaches one sprite size around the sprite
        if (_pos.x > pos.x - GameAssets.sheetLayout[type][1] && _pos.x < pos.x + (GameAssets.sheetLayout[type][1] << 1) &&
            _pos.y > pos.y - GameAssets.sheetLayout[type][2] && _pos.y < pos.y + (GameAssets.sheetLayout[type][2] << 1)) {
            if (type == 5) GameScreen.rockets += 4;
            if (type == 4) GameScreen.timeBombs += 4;
            // Collecting sets type to 9, so a pickup can be counted only once.
            GameScreen.pickupCount--;
            type = 9;
            return true;
        }
        return false;
    }

    public final void takeDamage(int d, int s) {
        // s selects piece A's health (0) or piece B's (1)
        if (s == 0)
            health -= d;
        else if (s == 1)
            healthB -= d;

        // start piece A's death once
        if (health <= 0) {
            health = 0;
            // These flags make sure a death starts only once, even if damage keeps arriving.
            if (!doneA && !flyingA) {
                velocityA = Rand.polarOffset(Rand.toFixed(135), 10);
                stepA = 0;
                flyingA = true;
            }
        }
        // start piece B's death once
        if (healthB <= 0) {
            healthB = 0;
            if (!doneB && !flyingB) {
                // The argument to Rand.toFixed is the random value minus one, so it can be -1.
                velocityB = Rand.polarOffset(Rand.toFixed(Rand.nextRandom(360) - 1), 5);
                rising = true;
                stepB = 0;
                flyingB = true;
            }
        }
    }

    public final void hit(int damage, byte team, byte unitType, byte kind) {
        health -= damage;
        if (health <= 0) {
            health = 0;
            // a target already flying off keeps its course and step count
            if (flyingA) return;
            // targets only die to kind 3 hits (the tower gun) and fly off at 90 degrees
            if (unitType == 1) {
                // A target hit by any kind other than 3 stays at zero health, is not removed, and
                // does not start its death.
                if (kind != 3) return;
                else velocityA = Rand.polarOffset(Rand.toFixed(90), 10);
            }
            stepA = 0;
            flyingA = true;
        }
    }
}
