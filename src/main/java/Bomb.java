import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bomb
{
	private Point pos;
	private int frame;
	private boolean bounceup;
	private int aliveframes;
	public boolean isMonster;
	public byte life, type;
	private int lash, hitCount;
	private int rise;
	public int idleframe;
	public static SpriteSheet sprites;
	public static Image img;
	private int lashsmoke;
	public int size;
	private boolean initial;
	/**
	 * Upper bound on the area of any shot; getSize returns at most this value.
	 */
	public static final int maxWeaponSize()
	{
		return 50;
	}

	/**
	 * Bullet lifecycles 1 to 3 cover 50, everything else (bomb 0, explosion 4, unknown) covers 10.
	 */
	public final int getSize()
	{
		switch (life)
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
	public Bomb(Point pos, int size, int frame, int aliveframes, byte type, byte lifecycle, boolean isMonster)
	{
		this.pos = new Point(pos);
		this.size = size;
		this.frame = frame;
		this.aliveframes = aliveframes;
		this.initial = true;
		this.idleframe = 0;
		this.type = type;
		this.life = lifecycle;
		this.rise = 0;
		this.hitCount = 0;
		this.lashsmoke = 0;
		this.lash = 0;
		this.bounceup = true;
		this.isMonster = isMonster;
		if (lifecycle == 4)
			lash();
	}
	/**
	 * Counts up as the explosion burns down: lashsmoke 5 gives 1, lashsmoke 1 gives 5.
	 */
	public final int getStep()
	{
		return 5 - lashsmoke + 1;
	}
	public final void tick()
	{
		switch (life)
		{
			case 0:
				bombTick();
				break;
			case 1:
				bulletTick();
				break;
			case 2:
			case 3:
				basicbullet();
				break;
			case 4:
				if (lashsmoke > 0)
				{

					if (lash > 0)
						lash--;
					else
					{
						// Each explosion step reports to ActorManager once, then waits two ticks
						// (lash = 2) before the next, so the five steps span about fifteen ticks.
						lashsmoke--;
						ActorManager.applyAreaHit(this);
						lash = 2;
						// After the last step the slot is marked finished (idleframe -1) so spawn
						// may reuse it.
						if (lashsmoke == 0)
							idleframe = -1;
					}
				}
				break;
			default:
				// nothing to do here
		}
	}
	/**
	 * Flight phase moves the bomb until it hits solid ground (collision 2), touches an actor or
	 * runs out of frames; then the sprite animation plays once.
	 */
	private void bombTick()
	{
		if (idleframe == -1)
			return;
		if (aliveframes > 0)
		{
			pos = pos.add(Rand.polarOffset(size, frame));
			int collisionval = GameAssets.getCollisionAt(pos);
			if (collisionval == 2 || ActorManager.applyHit(this))
			{
				aliveframes = 0;
				idleframe = 1;
			}
			aliveframes--;
			if (aliveframes == 0)
			{
				idleframe = 1;
			}
			return;
		}
		idleframe++;
		if (idleframe == sprites.columns)
		{
			idleframe = -1;
			// Types 1 and 4 release the combo lock only when their animation finishes.
			if (this.type == 1 || this.type == 4)
				inCombo = false;
		}
	}
	private void basicbullet()
	{
		if (idleframe == -1)
			return;
		if (aliveframes > 0)
		{
			pos = pos.add(Rand.polarOffset(size, frame));
			if (hitCount >= 1 || ActorManager.applyHit(this) || Unit.tryAttack(this) || GameScreen.tryHitVehicle(this))
			{
				aliveframes = 0;
				idleframe = 1;
			}
			if (GameAssets.getCollisionAt(pos) == 2 && !isMonster)
				hitCount++;
			aliveframes--;
			if (aliveframes == 0)
				idleframe = 1;
			if (idleframe == 1 && lashsmoke <= 0)
			{
				lash();
				if (this.type == 3)
					inCombo = false;
			}
		}
	}
	private void bulletTick()
	{
		if (idleframe == -1)
			return;
		if (aliveframes > 0)
		{
			pos = pos.add(Rand.polarOffset(size, frame));
			// Unlike basicbullet, a wall hit here needs more than one counted contact before
			// stopping.
			if (hitCount > 1 || ActorManager.applyHit(this) || Unit.tryAttack(this) || GameScreen.tryHitVehicle(this))
			{
				aliveframes = 0;
				idleframe = 1;
			}
			if (aliveframes <= 4 && GameAssets.getCollisionAt(pos) == 2)
			{
				hitCount++;
			}

			// arc: the bullet climbs first, then falls
			if (aliveframes > 4)
			{
				if (bounceup)
				{
					rise = 2;
					if (aliveframes == 10)
					{
						bounceup = false;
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
					hitCount++;
				}
			}
			aliveframes--;
			if (aliveframes == 0)
				idleframe = 1;
			if (idleframe == 1 && lashsmoke <= 0)
				lash();
		}
	}
	/**
	 * Switches to lifecycle 4 and starts five explosion steps.
	 */
	private void lash()
	{
		lashsmoke = 5;
		GameAssets.playSound(8);
		life = 4;
	}
	public final void draw(Graphics g)
	{
		switch (life)
		{
			case 0:
				drawIdle(g);
				break;
			case 1:
			case 2:
			case 3:
				drawDot(g);
				break;
			case 4:
				// Falls through to default, which does nothing.
				if (lashsmoke > 0)
				{
					drawLash(g);
				}

			default:
				// nothing to do here
		}
	}
	private void drawIdle(Graphics g)
	{
		if (idleframe >= 0)
		{
			// the first frame after spawning is not drawn
			if (initial)
			{
				initial = false;
				return;
			}

			Point p = GameAssets.worldToScreen(pos.toTile());

			sprites.draw(g, p.x - 4, p.y - 4, idleframe);
		}
	}
	private void drawDot(Graphics g)
	{
		if (idleframe == 0)
		{
			Point p = GameAssets.worldToScreen(pos.toTile());
			GameScreen.setClipToScreen(g);
			if (life == 1)
			{
				g.setColor(0xff0000);
				g.fillArc(p.x - 3, p.y - 4, 3, 4, 0, 360);
			}
			else if (life == 2)
			{
				g.setColor(0x00ff00);
				g.fillArc(p.x - 3, p.y - 3, 3, 4, 0, 360);
			}
			else if (life == 3)
			{
				g.setColor(0xf6ff01);
				g.fillArc(p.x - 3, p.y - 3, 3, 4, 0, 360);
			}
		}
	}
	public final void drawLash(Graphics g)
	{
		Point p = GameAssets.worldToScreen(pos.toTile());
		// Index 0 to 4 into explosionFrames, advancing as lashsmoke falls from 5 to 1.
		int k = 5 - lashsmoke;

		g.setClip(p.x - GameAssets.explosionFrames[k][1] / 2, p.y - 16, GameAssets.explosionFrames[k][1], 33);
		if (img != null)
			g.drawImage(img, p.x - GameAssets.explosionFrames[k][0] - GameAssets.explosionFrames[k][1] / 2, p.y - 16,
					Graphics.TOP | Graphics.LEFT);
	}
	private static Bomb bombs[] = new Bomb[8];
	private static int cBombs = 0;
	public static boolean inCombo = false;
	public static final void clearAll()
	{

		while (cBombs > 0)
			bombs[--cBombs] = null;
		inCombo = false;
	}
	public static final void spawn(Point pos, int size, int frame, int aliveframes, byte type, byte lifecycle,
			boolean isMonster)
	{
		// Fills slots in order until eight exist; afterwards a new shot replaces the first
		// finished one, and is dropped if none has finished.
		if (cBombs < bombs.length)
		{
			if (!inCombo)
			{
				// Types 1, 3 and 4 set inCombo; it is cleared by bombTick or basicbullet, or
				// clearAll.
				if (type == 1 || type == 3 || type == 4)
					inCombo = true;
			}
			bombs[cBombs++] = new Bomb(pos, size, frame, aliveframes, type, lifecycle, isMonster);

		}
		else
		{
			for (int i = 0; i < bombs.length; i++)
			{
				if (bombs[i].idleframe == -1)
				{
					if (!inCombo)
					{
						if (type == 1 || type == 3 || type == 4)
							inCombo = true;
					}
					bombs[i] = new Bomb(pos, size, frame, aliveframes, type, lifecycle, isMonster);
					return;
				}
			}
		}
	}
	public static final void tickAll()
	{
		for (int i = 0; i < cBombs; i++)
		{
			bombs[i].tick();
		}
	}
	public static final void drawAll(Graphics g)
	{
		for (int i = 0; i < cBombs; i++)
		{
			bombs[i].draw(g);
		}
	}
}
