import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bomb
{
	private Point pos;
	private int speed;
	private boolean rising;
	private int flightFrames;
	public boolean fromBunker;
	public byte kind, team;
	private int blastDelay, wallHits;
	private int rise;
	public int frame;
	public static SpriteSheet hitSprites;
	public static Image explosionImage;
	private int blastSteps;
	public int angle;
	private boolean initial;
	/**
	 * Upper bound on the damage of any shot; getDamage returns at most this value.
	 */
	public static final int maxDamage()
	{
		return 50;
	}

	/**
	 * Rockets and shells (kinds 1 to 3) do 50, everything else (bullet 0, explosion 4, unknown) does 10.
	 */
	public final int getDamage()
	{
		switch (kind)
		{
			case 1:
			case 2:
			case 3:
				return 50;
			case 0:
			default:
				return 10;
		}
	}

	/**
	 * Returns a copy so callers cannot move the bomb by editing the result.
	 */
	public final Point getPos()
	{
		return new Point(pos);
	}
	public Bomb(Point pos, int angle, int speed, int flightFrames, byte team, byte kind, boolean fromBunker)
	{
		this.pos = new Point(pos);
		this.angle = angle;
		this.speed = speed;
		this.flightFrames = flightFrames;
		this.initial = true;
		this.frame = 0;
		this.team = team;
		this.kind = kind;
		this.rise = 0;
		this.wallHits = 0;
		this.blastSteps = 0;
		this.blastDelay = 0;
		this.rising = true;
		this.fromBunker = fromBunker;
		if (kind == 4)
			explode();
	}
	/**
	 * Counts up as the explosion burns down: blastSteps 5 gives 1, blastSteps 1 gives 5.
	 */
	public final int getStep()
	{
		return 5 - blastSteps + 1;
	}
	public final void tick()
	{
		switch (kind)
		{
			case 0:
				bulletTick();
				break;
			case 1:
				rocketTick();
				break;
			case 2:
			case 3:
				shellTick();
				break;
			case 4:
				if (blastSteps > 0)
				{

					if (blastDelay > 0)
						blastDelay--;
					else
					{
						// Each explosion step reports to ActorManager once, then waits two ticks
						// (blastDelay = 2) before the next, so the five steps span about fifteen ticks.
						blastSteps--;
						ActorManager.applyAreaHit(this);
						blastDelay = 2;
						// After the last step the slot is marked finished (frame -1) so spawn
						// may reuse it.
						if (blastSteps == 0)
							frame = -1;
					}
				}
				break;
			default:
				// nothing to do here
		}
	}
	/**
	 * Flight phase moves the bullet until it hits solid ground (collision 2), touches an actor or
	 * runs out of frames; then the hit animation plays once.
	 */
	private void bulletTick()
	{
		if (frame == -1)
			return;
		if (flightFrames > 0)
		{
			pos = pos.add(Rand.polarOffset(angle, speed));
			if (GameAssets.getCollisionAt(pos) == 2 || ActorManager.applyHit(this))
			{
				flightFrames = 0;
				frame = 1;
			}
			flightFrames--;
			if (flightFrames == 0)
			{
				frame = 1;
			}
			return;
		}
		frame++;
		if (frame == hitSprites.columns)
		{
			frame = -1;
			// Teams 1 and 4 release the combo lock only when their animation finishes.
			if (this.team == 1 || this.team == 4)
				inCombo = false;
		}
	}
	private void shellTick()
	{
		if (frame == -1)
			return;
		if (flightFrames > 0)
		{
			pos = pos.add(Rand.polarOffset(angle, speed));
			if (wallHits >= 1 || ActorManager.applyHit(this) || Unit.tryHit(this) || GameScreen.tryHitVehicle(this))
			{
				flightFrames = 0;
				frame = 1;
			}
			if (GameAssets.getCollisionAt(pos) == 2 && !fromBunker)
				wallHits++;
			flightFrames--;
			if (flightFrames == 0)
				frame = 1;
			if (frame == 1 && blastSteps <= 0)
			{
				explode();
				if (this.team == 3)
					inCombo = false;
			}
		}
	}
	private void rocketTick()
	{
		if (frame == -1)
			return;
		if (flightFrames > 0)
		{
			pos = pos.add(Rand.polarOffset(angle, speed));
			// Unlike shellTick, a wall hit here needs more than one counted contact before
			// stopping.
			if (wallHits > 1 || ActorManager.applyHit(this) || Unit.tryHit(this) || GameScreen.tryHitVehicle(this))
			{
				flightFrames = 0;
				frame = 1;
			}
			if (flightFrames <= 4 && GameAssets.getCollisionAt(pos) == 2)
			{
				wallHits++;
			}

			// arc: the rocket climbs first, then falls
			if (flightFrames > 4)
			{
				if (rising)
				{
					rise = 2;
					if (flightFrames == 10)
					{
						rising = false;
					}
				}
				else
					rise = -2;
				pos.y -= (rise << 8);
			}
			else
			{
				if (GameAssets.getCollisionAt(pos) == 2)
				{
					wallHits++;
				}
			}
			flightFrames--;
			if (flightFrames == 0)
				frame = 1;
			if (frame == 1 && blastSteps <= 0)
				explode();
		}
	}
	/**
	 * Switches to kind 4 and starts five explosion steps.
	 */
	private void explode()
	{
		blastSteps = 5;
		GameAssets.playSound(8);
		kind = 4;
	}
	public final void draw(Graphics g)
	{
		switch (kind)
		{
			case 0:
				drawBullet(g);
				break;
			case 1:
			case 2:
			case 3:
				drawDot(g);
				break;
			case 4:
				// Falls through to default, which does nothing.
				if (blastSteps > 0)
				{
					drawExplosion(g);
				}

			default:
				// nothing to do here
		}
	}
	private void drawBullet(Graphics g)
	{
		if (frame >= 0)
		{
			// the first frame after spawning is not drawn
			if (initial)
			{
				initial = false;
				return;
			}

			Point p = GameAssets.worldToScreen(pos.toTile());

			hitSprites.draw(g, p.x - 4, p.y - 4, frame);
		}
	}
	private void drawDot(Graphics g)
	{
		if (frame == 0)
		{
			Point p = GameAssets.worldToScreen(pos.toTile());
			GameScreen.setClipToScreen(g);
			if (kind == 1)
			{
				g.setColor(0xff0000);
				g.fillArc(p.x - 3, p.y - 4, 3, 4, 0, 360);
			}
			else if (kind == 2)
			{
				g.setColor(0x00ff00);
				g.fillArc(p.x - 3, p.y - 3, 3, 4, 0, 360);
			}
			else if (kind == 3)
			{
				g.setColor(0xf6ff01);
				g.fillArc(p.x - 3, p.y - 3, 3, 4, 0, 360);
			}
		}
	}
	public final void drawExplosion(Graphics g)
	{
		Point p = GameAssets.worldToScreen(pos.toTile());
		// Index 0 to 4 into explosionFrames, advancing as blastSteps falls from 5 to 1.
		int k = 5 - blastSteps;

		g.setClip(p.x - GameAssets.explosionFrames[k][1] / 2, p.y - 16, GameAssets.explosionFrames[k][1], 33);
		if (explosionImage != null)
			g.drawImage(explosionImage, p.x - GameAssets.explosionFrames[k][0] - GameAssets.explosionFrames[k][1] / 2, p.y - 16,
					Graphics.TOP | Graphics.LEFT);
	}
	private static Bomb bombs[] = new Bomb[8];
	private static int bombCount = 0;
	public static boolean inCombo = false;
	public static final void clearAll()
	{

		while (bombCount > 0)
			bombs[--bombCount] = null;
		inCombo = false;
	}
	public static final void spawn(Point pos, int angle, int speed, int flightFrames, byte team, byte kind,
			boolean fromBunker)
	{
		// Fills slots in order until eight exist; afterwards a new shot replaces the first
		// finished one, and is dropped if none has finished.
		if (bombCount < bombs.length)
		{
			if (!inCombo)
			{
				// Teams 1, 3 and 4 set inCombo; it is cleared by bulletTick or shellTick, or
				// clearAll.
				if (team == 1 || team == 3 || team == 4)
					inCombo = true;
			}
			bombs[bombCount++] = new Bomb(pos, angle, speed, flightFrames, team, kind, fromBunker);

		}
		else
		{
			for (int i = 0; i < bombs.length; i++)
			{
				if (bombs[i].frame == -1)
				{
					if (!inCombo)
					{
						if (team == 1 || team == 3 || team == 4)
							inCombo = true;
					}
					bombs[i] = new Bomb(pos, angle, speed, flightFrames, team, kind, fromBunker);
					return;
				}
			}
		}
	}
	public static final void tickAll()
	{
		for (int i = 0; i < bombCount; i++)
		{
			bombs[i].tick();
		}
	}
	public static final void drawAll(Graphics g)
	{
		for (int i = 0; i < bombCount; i++)
		{
			bombs[i].draw(g);
		}
	}
}
