import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends FullCanvas {

	public static int screenW;
	public static int screenH;
	public static int centerX;
	public static int centerY;
	public static int pendingKey = 0;
	public static int[] keyHistory = new int[4];
	public static int[] secretCode = {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM1};
	public static String [] keyNames = {"", "", "", ""};
	public static int keyHistoryIndex = 0;
	public static long timeLastKey;
	public static boolean track = false;
	public static boolean gamePaused = false;
	private static CannonFodder midlet = null;
	private static byte state;
	private static byte prevState;
	// per level: { colour index, number of stages }
	public static final byte[][] levelTable = {
		{0, 1}, {0, 2}, {1, 1}, {0, 3}, {1, 2}, {2, 1}, {1, 2}, {0, 3}, {2, 3}, {1, 2},
	};
	// starting angle of the leader for every stage of every level
	public static final int[][] startAngles = {
		{190}, {242, 173}, {88}, {100, 40, 0}, {90, 55}, {55}, {160, 140},
		{160, 128, 80}, {335, 263, 300}, {40, 150},
	};
	private static GameAssets world;
	private static Point cameraPan;
	public static SpriteSheet squadIndicator;
	private static boolean levelLoaded = false;
	public static boolean titleLoaded = false;
	public static long fireStart = 0L;
	public static long soundTimeStart = 0L;
	public static int fireHoldTime = 600;
	public static boolean isSoundRepeating = false;
	public static String msg = null;
	public static int titleY = 0;
	public static int textHeight = 0;
	public static boolean end = false;
	public static boolean squadSplit = false;
	public static boolean leaderSwitchEnabled = false;
	public static boolean newHighScore = false;
	public static int frameIndex = 0;
	public static int frames = 0;

	//menu variables
	static public int menuSelected;
	static public int subMenuID;
	static public int prevSubMenuID;
	static public byte subMenu;
	static public byte prevMenuID;
	static public boolean hasBackSoft;
	static public boolean hasSkipSoft;
	static public final byte[][] menuItems = {
		{ 3, 18, 4, 7, 5, 6},
		{ 18, 23, 22 },
		{ 13, 12 },
		{ 8 },
		{ },
		{ },
		{ 15, 16, 20, 21 },
	};
	public static final int[] barColors = {
		0x406500,
		0x124552,
		0x762024,
	};
	private long prevTime;
	private long lastStatusCheck;
	private int splashIndex;

	public static SpriteSheet aimSprite;
	public static Point aim;
	public static byte aimFrame;
	public static int turnFactor;
	public static boolean aimVisible;

	public static int helpPage = 0;
	public static int creditsY = 0;
	public static final int[] creditLines = {
			65, -1,
			66, -1,
			67, 68, -1,
			69, 70, -1,
			71, 72,-1,
			73, 74, -1,
			75, 76, -1,
			77, 78, -1,
			79, 80, 81, 82, -1,
			83, -1,
			84, 85, 86, -1,
			87, 88, -1,
			89
	};
	public static boolean noExplosives;
	public static boolean soundEnabled = true;
	public static byte bestLevel = 0;
	public static byte bestStage = 0;
	public static int bestScore = 0;
	public static int bestLosses = 0;
	public static String version = "";
	private static BitmapFont[] fonts = null;
	public static BitmapFont fontSmall;
	public static byte level;
	public static byte stage;
	public static int score;
	public static int losses;
	public static int troops;
	public static int rockets;
	public static int timeBombs;
	public static int hutCount;
	public static int pickupCount;
	public static int startCol;
	public static int startRow;
	public static boolean fixedStart;
	public static boolean hasSave;
	public static boolean invincible = false;
	public static boolean infiniteAmmo = false;
	public static SpriteSheet vehicleSprite;
	public static Point vehiclePos;
	public static int vehicleState;
	public static int vehicleHealth;
	public static int vehicleAngle;

	public final void keyPressed(int keyCode) {
		try {
			// keyHistory is a 4-slot ring buffer that is filled only while the main menu is shown
			// (see setScreen). The index wraps from 3 back to 0.
			if (track) {
				keyHistory[keyHistoryIndex] = keyCode;
				keyHistoryIndex++;
				timeLastKey = System.currentTimeMillis();
				if (keyHistoryIndex > keyHistory.length - 1)
					keyHistoryIndex = 0;
			}

			int gameAction = getGameAction(keyCode);
			switch (gameAction) {
				case UP:
					pendingKey = 1;
					break;
				case LEFT:
					pendingKey = 3;
					break;
				case RIGHT:
					pendingKey = 4;
					break;
				case DOWN:
					pendingKey = 2;
					break;
				case FIRE:
				case GAME_A:
				case GAME_B:
					pendingKey = 5;
					break;
				case GAME_C:
				case GAME_D:
					pendingKey = 6;
					break;
				default:
					break;
			}
			// The raw key code is checked after the game action, so the soft keys and 0 override
			// any game action mapped to the same key.
			switch (keyCode) {
				case -7: // right soft key
					pendingKey = 9;
					break;
				case -6: // left soft key
					pendingKey = 8;
					break;
				case Canvas.KEY_NUM0:
					pendingKey = 7;
					break;
				default:
					break;
			}
		} catch (IllegalArgumentException e) {
		}
	}
	/**
	 * True for fire/A/B (5), C/D (6), key 0 (7) and the right soft key (9). The left soft key (8)
	 * does not count.
	 */
	public static final boolean isFireHeld() {
		if (pendingKey != 9 && pendingKey != 5 && pendingKey != 6 && pendingKey != 7) {
			return false;
		}
		return true;
	}
	public static final void setClipToScreen(Graphics g) {
		g.setClip(0, 0, screenW, screenH);
	}
	/**
	 * Any release clears the pending key, so only the most recent key is ever held.
	 */
	public final void keyReleased(int keyCode) {
		pendingKey = 0;
	}
	public final void loadKeyNames() {
		int scanKeys[] = { GAME_A, GAME_B, GAME_C, GAME_D };
		for (int i = 0; i < scanKeys.length; i++) {
			String name = getKeyName(getKeyCode(scanKeys[i]));
			// A name of "0" is skipped, which leaves the empty default.
			if (name.equals("0"))
				continue;
			keyNames[i] = name;
		}
	}
	/**
	 * Sound stops and the game pauses whenever the canvas is hidden.
	 */
	public final void hideNotify() {
		GameAssets.stopSound();
		midlet.pauseApp();
	}
	public GameScreen(CannonFodder app) {
		midlet = app;
		try {
			// version stays "" if the property cannot be read.
			version = midlet.getAppProperty("MIDlet-Version");
		} catch (NullPointerException e) {
		}
		screenW = getWidth();
		screenH = getHeight();
		centerX = screenW >> 1;
		centerY = screenH >> 1;
		loadKeyNames();
	}
	/**
	 * The random tables are loaded before the world is created and before the splash sequence
	 * starts.
	 */
	public final void startGame() {
		GameAssets.loadStartup();
		Rand.loadTables();
		world = new GameAssets();
		turnFactor = 1;
		aimVisible = true;
		showSplash();
	}
	public final void showSplash() {
		splashIndex = 0;
		resetTime();
		state = 1;
	}
	private void startNewGame(boolean reset) {
		if (reset) {
			level = 0;
			stage = 0;
			score = 0;
			losses = 0;
		}

		resetCounters();
		GameAssets.stopSound();
		endRound();
		end = false;
	}
	/**
	 * With levelLoaded false, state 0 loads the level exactly once on the next update. The
	 * repaint is serviced at once, so the state-0 screen is drawn before that load begins.
	 */
	public final void endRound() {
		levelLoaded = false;
		track = false;
		state = 0;
		repaintScreen();
	}
	public static final void repaintScreen() {
		frames++;
		CannonFodder.screen.repaint();
		CannonFodder.screen.serviceRepaints();
	}
	public final void startLevel() {
		unloadWorld();
		world.updateTiles();
		world.loadMap();
		world.loadObjects();
		GameAssets.loadGameImages();
		loadLevel();
	}
	/**
	 * stage is the stage index within the level and must stay below levelTable[level][1]. The
	 * intro screen (state 5) is shown only for a level's first stage and is skipped when the
	 * previous state was 9.
	 */
	private void loadLevel() {
		aimFrame = 0;
		ActorManager heroLeader = ActorManager.findLeader();
		heroLeader.angle = startAngles[level][stage];
		aim = new Point(heroLeader.getPosition());
		scrollTo(computeTargetPos(20));
		updateCamera(computeTargetPos(40));

		cameraPan = GameAssets.getCameraPos().toPixel();
		Bomb.clearAll();
		squadSplit = false;
		if (stage <= 0 && prevState != 9) {
			state = 5;
			resetTime();
		} else {
			state = 4;
		}
		prevState = state;
		noExplosives = false;
		fireStart = 0;
		pendingKey = 0;
	}
	public final void unloadWorld() {
		GameAssets.releaseGameImages();
	}
	/**	Reset the time check counter */
	public final void resetTime() {
		prevTime = System.currentTimeMillis();
	}
	public final void enterMainMenu() {
		setScreen((byte) 0, false, true, 2);
		state = 3;
		pendingKey = 0;
	}
	/**
	 * p becomes aim itself and is clamped in place, 8 pixels inside the visible area. When
	 * clamping happens, turnFactor becomes 2, which doubles the leader's turning step in
	 * updateGameplay.
	 */
	public final void scrollTo(Point p) {
		aim = p;

		Point scroll = GameAssets.getCameraPos();
		int leftEdge = -scroll.x;
		int topEdge = -scroll.y;
		int rightEdge = leftEdge + screenW - 8;
		int bottomEdge = topEdge + screenH - 8;

		boolean outside = false;

		// check left
		if (aim.x < leftEdge) {
			aim.x = leftEdge;
			outside = true;
		}
		// check right
		if (aim.x > rightEdge) {
			aim.x = rightEdge;
			outside = true;
		}
		// check if up off-screen
		if (aim.y < topEdge) {
			aim.y = topEdge;
			outside = true;
		}
		// check if down off-screen
		if (aim.y > bottomEdge) {
			aim.y = bottomEdge;
			outside = true;
		}

		if (outside == true) {
			turnFactor = 2;
		} else {
			turnFactor = 1;
		}

		// turn the other units towards the target
		for (	ActorManager actor = ActorManager.firstOfTeam(0);
				actor != null;
				actor = ActorManager.nextOfTeam()
		) {
			// The leader, members in RETREAT and members with a non-zero waiting keep their own
			// heading.
			if (	actor.leader
			||	actor.state == ActorManager.RETREAT
			||	actor.waiting != 0
			) {
				continue;
			}
			Point playerIcon = actor.getPosition();
			int i = Rand.atan2(aim.x - playerIcon.x, aim.y - playerIcon.y);
			actor.angle = Rand.fromFixed(i);
		}
	}
	public final void drawAim(Graphics g) {
		if (aimVisible == true) {
			if (ActorManager.findLeader().isActive() == true) {
				Point screenPos = GameAssets.worldToScreen(aim);
				aimSprite.draw(g, screenPos.x - GameAssets.aimOffsets[aimFrame][0], screenPos.y - GameAssets.aimOffsets[aimFrame][1], aimFrame);
			}
		}
	}
	public final void updateScreen() {
		switch (state) {
			case 0:
				if (levelLoaded == false) {
					levelLoaded = true;
					startLevel();
				}
				break;
			case 1:
				// Each splash screen advances after 3 s or on fire. After the last one splashIndex
				// is held at splashCount - 1, so drawBackground still receives a valid index.
				if (System.currentTimeMillis() - prevTime > 3000L || isFireHeld()) {
					++splashIndex;
					if (splashIndex >= GameAssets.splashCount) {
						splashIndex = GameAssets.splashCount - 1;
						state = 2;
					}
					resetTime();
					pendingKey = 0;
				}
				break;
			case 2:
				if (titleLoaded == false) {
					titleLoaded = true;
					GameAssets.loadTitle();
				} else if (frames > 9){
					if (System.currentTimeMillis() - prevTime > 3000L || isFireHeld()) {
						GameAssets.releaseBackground();
						GameAssets.playSound(0);
						enterMainMenu();
					}
				}
				break;
			case 3:
				handleMenuInput();
				break;
			case 4:
				if (isFireHeld()) {
					pendingKey = 0;
					// Starting lastStatusCheck here delays the first round-status check by 1.5 s.
					lastStatusCheck = System.currentTimeMillis();
					state = 6;
				}
				break;
			case 5:
				if (System.currentTimeMillis() - prevTime > 1500L || isFireHeld()) {
					pendingKey = 0;
					state = 4;
				}
				break;
			case 6:
				if (gamePaused == true) {
					handleMenuInput();
					break;
				}
				Bomb.tickAll();
				updateGameplay();
				Unit.updateAll();
				break;
			case 7:
			case 9:
				ActorManager.updateAll();
				scrollText();
				if (System.currentTimeMillis() - prevTime > 4000L || isFireHeld()) {
					pendingKey = 0;
					prevState = state;
					endRound();
				}
				break;
			case 8:
				ActorManager.updateAll();
				scrollText();
				if (System.currentTimeMillis() - prevTime > 4000L || isFireHeld()) {
					// Past the last level the game is complete. level is clamped back to the last
					// index so later table lookups stay in range, and the end screen (state 10) is
					// shown instead of loading a level.
					level++;
					pendingKey = 0;
					if (level >= levelTable.length) {
						end = true;
						level = (byte) (levelTable.length - 1);
						newHighScore = updateScore();
						resetCounters();
						state = 10;
						break;
					}
					// The next level starts at stage 0, progress is saved, and endRound triggers
					// the load.
					stage = 0;
					saveProgress();
					endRound();
				}
				break;
			case 10:
				ActorManager.updateAll();
				scrollText();
				if (isFireHeld()) {
					unloadWorld();
					enterMainMenu();
					stage = 0;
					pendingKey = 0;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * textHeight is the y returned by drawWrapped, so textHeight - titleY is the text height. The
	 * text rises until it is centred: with centerY 104 and a 40-pixel block it stops once titleY
	 * reaches 84.
	 */
	public final void scrollText() {
		if (titleY > centerY - (textHeight - titleY) / 2)
			titleY -= GameAssets.tileWidth / 2;
	}

	/**
	 * Only one previous screen is remembered, which is enough for the back choice on the confirm
	 * screen (subMenu 2).
	 */
	private void setScreen(byte screen, boolean backSoft, boolean skipSoft, int id) {
		prevMenuID = subMenu;
		subMenu = screen;

		menuSelected = 0;
		hasBackSoft = backSoft;
		hasSkipSoft = skipSoft;
		prevSubMenuID = subMenuID;
		subMenuID = id;

		// the secret key code is only accepted on the main menu
		if (subMenu == 0) {
			track = true;
		} else {
			track = false;
		}
	}
	private void handleMenuInput() {
		if (track) {
			// A gap of more than 4 s between key presses clears the history, so the four keys must
			// follow each other quickly.
			if (System.currentTimeMillis() - timeLastKey > 4000L) {
				for (int i = 0; i < keyHistory.length; i++)
					keyHistory[i] = 0;
				keyHistoryIndex = 0;
			}
			// The code is compared slot by slot, so it matches only when its first key lands in
			// slot 0. That means entering it after a 4 s pause or after a multiple of four
			// presses.
			int matched = 0;
			while (matched < keyHistory.length && secretCode[matched] == keyHistory[matched])
				matched++;
			if (matched == keyHistory.length) {
				setScreen((byte) 6, true, true, 3);
			}
			// A key of the code acts on nothing here, since 7 and 1 are also fire keys.
			if (matched > 0 && matched % keyHistory.length == keyHistoryIndex) {
				pendingKey = 0;
			}
		}
		if (isFireHeld() == true) {
			switch (subMenu) {
				case 0:
					switch (menuSelected) {
						case 0:
							// If a save exists, a confirm screen is shown before a new game
							// overwrites it.
							if (hasSave) {
								setScreen((byte) 2, false, true, 19);
								break;
							}
							startNewGame(true);
							break;
						case 1:
							loadProgress();
							startNewGame(false);
							break;
						case 2:
							setScreen((byte) 3, true, false, 4);
							break;
						case 3:
							setScreen((byte) 4, true, false, 7);
							break;
						case 4:
							helpPage = 0;
							creditsY = screenH - 16;
							setScreen((byte) 5, true, false, 5);
							break;
						case 5:
							setScreen((byte) 2, false, true, 6);
							break;
						default:
							break;
					}
					break;
				case 1:
					switch (menuSelected) {
						case 0:
							gamePaused = false;
							break;
						case 1:
							setScreen((byte) 2, false, true, 23);
							break;
						case 2:
							setScreen((byte) 2, false, true, 22);
							break;
						default:
							break;
					}
					break;
				case 2:
					switch (menuSelected) {
						case 0: //back
							setScreen(prevMenuID, false, true, prevSubMenuID);
							break;
						case 1:
							if (subMenuID == 19) {
								startNewGame(true);
								return;
							}
							if (subMenuID == 6) {
								midlet.exit();
								return;
							}
							if (subMenuID == 23) {
								troops += ActorManager.playerCount;
								resetTime();
								titleY = screenH;
								state = 9;
								gamePaused = false;
							}
							if (subMenuID == 22) {
								state = 10;
								gamePaused = false;
							}
							break;
						default:
							break;
					}
					break;
				case 3:
					setScreen((byte) 0, false, true, 2);
					break;
				// helpPage may reach helpPages.length, one past the last page; drawMenu treats
				// that value as the scrolling credits.
				case 5:
					helpPage++;
					if (helpPage > GameAssets.helpPages.length - 1)
						helpPage = GameAssets.helpPages.length;
					break;
				case 6:
					startNewGame(false);
					break;
				default:
					break;
			}
		} else if (pendingKey == 1) {
			menuSelected--;
			if (menuSelected < 0) {
				menuSelected = menuItems[subMenu].length - 1;
			}
			if (ActorManager.sprites != null) {
				frameIndex--;
				if (frameIndex < 0) {
					frameIndex = ActorManager.sprites.getFrameCount() - 1;
				}
			}
		} else if (pendingKey == 2) {
			menuSelected++;
			if (menuSelected > menuItems[subMenu].length - 1) {
				menuSelected = 0;
			}

			if (ActorManager.sprites != null) {
				frameIndex++;
				if (frameIndex >= ActorManager.sprites.getFrameCount()) {
					frameIndex = 0;
				}
			}
		} else if (pendingKey == 3) {
			if (subMenu == 3) {
				toggleSound();
			}
			if (subMenu == 6) {
				switch (menuSelected) {
					case 0:
						// Changing the level resets the stage to 0, because the new level may have
						// fewer stages.
						level--;
						if (level < 0) {
							level = (byte)(levelTable.length - 1);
						}
						stage = 0;
						break;
					case 1:
						stage--;
						if (stage < 0) {
							stage = (byte)(levelTable[level][1] - 1);
						}
						break;
					case 2:
						invincible = !invincible;
						break;
					case 3:
						infiniteAmmo = !infiniteAmmo;
						break;
					default:
						break;
				}
			}
		} else if (pendingKey == 4) {
			if (subMenu == 3) {
				toggleSound();
			}
			if (subMenu == 6) { //debug options
				switch (menuSelected) {
					case 0:
						level++;
						if (level > levelTable.length - 1) {
							level = 0;
						}
						stage = 0;
						break;
					case 1:
						stage++;
						if (stage > levelTable[level][1] - 1) {
							stage = 0;
						}
						break;
					case 2:
						invincible = !invincible;
						break;
					case 3:
						infiniteAmmo = !infiniteAmmo;
						break;
					default:
						break;
				}
			}
		} else if (pendingKey == 8 && hasBackSoft) {
			// On the pages screen, back steps one page back until the first page; from there, and
			// on every other screen, it returns to the main menu.
			if ( (subMenu == 5 && helpPage == 0) || subMenu != 5) {
				if (subMenu == 3 && soundEnabled == false) {
					GameAssets.stopSound();
				}
				setScreen((byte) 0, false, true, 2);
			} else {
				helpPage--;
			}
		}
		// Clearing the key makes each press act once per update.
		pendingKey = 0;
	}
	/**
	 * Returns the point dist along the leader's heading from the leader's position.
	 */
	private Point computeTargetPos(int dist) {
		ActorManager heroLeader = ActorManager.findLeader();

		Point p = Rand.polarOffset(Rand.toFixed(heroLeader.angle), dist);
		return heroLeader.getPosition().add(p.toTile());
	}
	private boolean isAimOnVehicle() {
		return isTouchingVehicle(aim);
	}
	private boolean isAimNearTower() {
		return Unit.selectTower(aim);
	}
	/**
	 * The leader moves toward a point 10 ahead unless it is in a tower. Each other
	 * free member gets range 8, 16, 24 and so on in team order, while members in the vehicle get 0.
	 */
	private void updateUnits(ActorManager heroLeader, ActorManager object) {
		if (heroLeader.isActive() == true) {
			if (heroLeader.inTower == false) {
				heroLeader.range = 0;
				heroLeader.setState(ActorManager.CHASE, computeTargetPos(10));
			}
		}

		// A lone leader has no followers to arrange.
		if (ActorManager.playerCount <= 1) {
			return;
		}

		ActorManager entry = ActorManager.firstOfTeam(0);
		int index = 1;
		for (; entry != null; entry = ActorManager.nextOfTeam()) {
			if (entry.isActive() == false || entry.state == ActorManager.RETREAT) {
				continue;
			}
			if (entry.leader == false && entry.waiting == 0) {
				if (entry.inVehicle == true) {
					entry.range = 0;
				} else {
					entry.range = index * 8;
				}
				entry.setState(ActorManager.FOLLOW, null);
				index++;
			}
		}
	}
	private void updateGameplay() {
		ActorManager heroLeader = ActorManager.findLeader();
		Unit.tryCollect(heroLeader.getPosition());

		boolean aimOnVehicle = false;
		boolean aimNearTower = false;

		if ((isAimOnVehicle() == false && isAimNearTower() == false) || heroLeader.inVehicle == true) {
			aimFrame = 0;
		} else {
			if (isAimOnVehicle() == true) {
				aimOnVehicle = true;
			}

			if (isAimNearTower() == true) {
				aimNearTower = true;
			}

			aimFrame = 2;
		}

		//center
		scrollTo(computeTargetPos(20));

		//rotation
		if (pendingKey == 3) {
			// Turns 5 degrees per update, or 10 while the camera is clamped, wrapping at 0 and
			// 360.
			heroLeader.angle -= 5 * turnFactor;
			if (heroLeader.angle < 0) {
				heroLeader.angle = 359;
			}
		}

		if (pendingKey == 4) {
			heroLeader.angle += 5 * turnFactor;
			if (heroLeader.angle >= 360) {
				heroLeader.angle = 0;
			}
		}

		//move
		if (pendingKey == 1) {
			updateUnits(heroLeader, null);
		} else

		//stop
		if (pendingKey == 2) {
			if (heroLeader.isActive() == true) {
				heroLeader.setState(ActorManager.IDLE, null);
			}
			fireStart = 0;
		} else

		if (pendingKey == 5) {
			if (aimOnVehicle == true) {
				ActorManager.enterVehicle(getVehiclePos());
				heroLeader.angle = getVehicleAngle();

				if (ActorManager.allInVehicle() == true) {
					squadSplit = false;
					leaderSwitchEnabled = false;
				}
				pendingKey = 0;
				fireStart = 0;
			} else if (aimNearTower == true) {
				if (Unit.selected != null) {
					ActorManager.enterTower(Unit.selected.pos);

					pendingKey = 0;
					fireStart = 0;
				}
			} else if (heroLeader.inVehicle == true) {
				ActorManager.leaveVehicle();

				for (int i = 0; i < 5; i++) {
					updateUnits(heroLeader, null);
				}

				pendingKey = 0;
				fireStart = 0;
			} else if (heroLeader.inTower == true) {
				ActorManager.leaveTower();

				pendingKey = 0;
				fireStart = 0;
			} else if (heroLeader.inVehicle == false) {
				// Starts a hold: the team fires while less than fireHoldTime ms have passed
				// since this time. A value of 0 means no hold.
				fireStart = System.currentTimeMillis();
			}
		} else

		//fire rockets
		if (pendingKey == 6) {
			if (heroLeader.inVehicle == true) {
				fireStart = System.currentTimeMillis();
			} else if (heroLeader.inTower == true) {
				heroLeader.setState(ActorManager.ATTACK_TOWER, aim);
				pendingKey = 0;
			} else if (rockets > 0 && heroLeader.inWater == false && heroLeader.isActive() == true && fireStart == 0) {
				heroLeader.setState(ActorManager.ATTACK_ROCKET, aim);

				if (infiniteAmmo == false) {
					rockets--;
				}
			}
			pendingKey = 0;
		} else

		//drop time bombs
		if (pendingKey == 7) {
			if (heroLeader.inVehicle == true) {
				ActorManager.leaveVehicle();

				for (int i = 0; i < 5; i++){
					updateUnits(heroLeader, null);
				}

				pendingKey = 0;
				fireStart = 0;
			} else if (heroLeader.inTower == true) {
				ActorManager.leaveTower();
			} else if (timeBombs > 0 && heroLeader.inWater == false && heroLeader.isActive() == true && fireStart == 0) {
				GameAssets.playSound(7);
				heroLeader.setState(ActorManager.ATTACK_BOMB, aim);

				if (infiniteAmmo == false) {
					timeBombs--;
				}
			}
			pendingKey = 0;
		} else

		//switch leader
		if (pendingKey == 8) {
			if (ActorManager.playerCount > 1) {
				if (squadSplit == false) {
					if (heroLeader.inVehicle == false) {
						fireStart = 0;

						ActorManager.holdBackRear();
						squadSplit = true;
						leaderSwitchEnabled = true;
						updateUnits(heroLeader, null);
						updateUnits(heroLeader, null);
					}
				} else if (leaderSwitchEnabled == true) {
					cameraPan = GameAssets.getCameraPos().toPixel();
					fireStart = 0;

					ActorManager.rotateLeader();
				}
				pendingKey = 0;
			}
		} else

		//pause menu
		if (pendingKey == 9) {
			requestMenu();
		}

		//update
		ActorManager.updateAll();

		Point pos = computeTargetPos(40);

		//move the camera
		if (System.currentTimeMillis() - prevTime > 800L)
			updateCamera(pos);

		//fire at the enemy in view, or at the target
		if (System.currentTimeMillis() - fireStart < fireHoldTime) {

			aimFrame = 1;

			Point point = aim;
			Point origin = heroLeader.getPosition().toPixel();

			for (	ActorManager closestActor = ActorManager.firstOfTeam(1);
					closestActor != null;
					closestActor = ActorManager.nextOfTeam()
			) {
				if (closestActor.isActive() == false)
					continue;

				Point offset = closestActor.getPosition().toPixel().subtract(origin);
				int angle = Rand.atan2(offset.x, offset.y);
				angle = Rand.fromFixed(angle);

				angle = heroLeader.angle - angle;
				angle = Rand.abs(angle);
				int offsetX = Rand.abs(offset.x);
				int offsetY = Rand.abs(offset.y);

				if (offsetX <= 12800 && offsetY <= 12800 && angle < 20) {
					point = closestActor.getPosition();
					break;
				}
			}

			for (	ActorManager unit = ActorManager.firstOfTeam(0);
					unit != null;
					unit = ActorManager.nextOfTeam()
			) {
				if (unit.inWater ||	unit.isActive() == false ||	unit.state == ActorManager.RETREAT) {
					continue;
				}
				// The firing sound starts at most once every 1500 ms, no matter how many units
				// fire.
				if (isSoundRepeating == false) {
					GameAssets.playSound(4);
					isSoundRepeating = true;
					soundTimeStart = System.currentTimeMillis();
				}

				unit.setState(ActorManager.ATTACK, point);
			}
		} else {
			fireStart = 0;
		}

		if (System.currentTimeMillis() - soundTimeStart > 1500L) {
			isSoundRepeating = false;
		}

		// The switch mode ends when a ready member touches the leader, or when no unit is still
		// held back.
		if (squadSplit == true) {
			if (isUnitReady() == true) {
				ActorManager.releaseRear();
				squadSplit = false;
				leaderSwitchEnabled = false;
			}

			if (ActorManager.anyHeldBack() == false) {
				squadSplit = false;
				leaderSwitchEnabled = false;
			}
		}
		if (ActorManager.replaceFallenLeader() == true) {
			cameraPan = GameAssets.getCameraPos().toPixel();
			prevTime = System.currentTimeMillis();
		}

		if (heroLeader.inVehicle == true) {
			moveVehicle(heroLeader.getPosition(), heroLeader.state);
		}

		//check the round status
		if (System.currentTimeMillis() - lastStatusCheck > 1500L) {
			checkStageStatus();
			lastStatusCheck = System.currentTimeMillis();
		}
	}

	public final void requestMenu() {
		if (state == 6 && gamePaused == false) {
			gamePaused = true;
			setScreen((byte) 1, false, true, 24);
			pendingKey = 0;
		}
	}
	private void checkStageStatus() {
		if (ActorManager.computeStatus() != 0) {
			if (ActorManager.computeStatus() == 1){ //stage cleared
				GameAssets.playSound(1);
				// stage advances to the next stage. After the last stage it is clamped back, the
				// level-clear state 8 follows, and 5 extra troops are added.
				stage++;
				troops += ActorManager.playerCount;
				for (	ActorManager actor = ActorManager.firstOfTeam(0);
						actor != null;
						actor = ActorManager.nextOfTeam()
				) {
					actor.setState(ActorManager.STANDING, null);
				}

				if (stage >= levelTable[level][1]) {
					stage = (byte)(levelTable[level][1] - 1);
					state = 8;
					troops += 5;
				} else {
					state = 7;
				}
			} else if (ActorManager.computeStatus() == 2){
				GameAssets.playSound(2);
				// With no troops left the game is over, and the score is checked for a new best.
				if (troops <= 0) {
					newHighScore = updateScore();
					state = 10;
				} else {
					state = 9;
				}
			} else if (ActorManager.computeStatus() == 3) {
				GameAssets.playSound(2);
				noExplosives = true;
				troops += ActorManager.playerCount;
				resetTime();
				state = 9;
			}
			// The message text then starts at the bottom of the screen and scrolls up, and the 4 s
			// timer starts now.
			resetTime();
			titleY = screenH;
			pendingKey = 0;
		}
	}
	/**
	 * Only the first active member outside the vehicle in RETREAT is tested against the leader.
	 */
	public final boolean isUnitReady() {
		ActorManager actor = ActorManager.findLeader();

		if (actor.inVehicle == true) {
			return false;
		}

		for (	ActorManager check = ActorManager.firstOfTeam(0);
				check != null;
				check = ActorManager.nextOfTeam()
		) {
			if (check.isActive() == true && check.state == ActorManager.RETREAT && check.inVehicle == false) {
				return check.isTouching(actor.getPosition().toPixel());
			}
		}
		return false;
	}
	/**
	 * While a pan is in progress (cameraPan not null), the scroll moves 10 units per call toward the
	 * wanted view, and the aim stays hidden. Once both axes are within 10, the pan ends,
	 * and the next call jumps the scroll straight to the view.
	 */
	private void updateCamera(Point position) {
		//get the middle of the screen
		Point centre = new Point(centerX, centerY);
		Point repositioned = centre.subtract(position).toPixel();

		if (cameraPan != null) {
			aimVisible = false;

			int offsetX = repositioned.x - cameraPan.x;
			int offsetY = repositioned.y - cameraPan.y;

			if (Rand.abs(Rand.fromFixed(offsetX)) < 10 && Rand.abs(Rand.fromFixed(offsetY)) < 10) {
				cameraPan = null;
				aimVisible = true;
				return;
			}

			//offset x,y into a direction then add to the pan
			int direction = Rand.atan2(offsetX, offsetY);
			cameraPan = cameraPan.add(Rand.polarOffset(direction, 10));

			//set the pan as the map's scroll
			GameAssets.setCameraPos(cameraPan.toTile());
			return;
		}
		GameAssets.setCameraPos(repositioned.toTile());
	}

	public static final void clearScreen(Graphics g) {
		setClipToScreen(g);
		g.setColor(0x0);
		g.fillRect(0, 0, screenW, screenH);
		g.setColor(0xFFFFFF);
	}
	public final void paint(Graphics g) {
		switch (state) {
			case 0:
				clearScreen(g);
				setTextMode((byte) 0);
				fontSmall.drawHighlighted(g, centerX, centerY - 5, TextTable.getString(26));
				return;
			case 1:
				GameAssets.drawBackground(g, splashIndex);
				return;
			case 2:
				GameAssets.drawTitle(g);
				return;
			case 3:
				clearScreen(g);
				drawMenu(g);
				return;
			case 4:
				clearScreen(g);
				GameAssets.drawStatusBar(g);
				drawBottomBar(g, -1, 25);
				return;
			case 5:
				clearScreen(g);
				msg = TextTable.formatText(TextTable.getString(15), level + 1, -1);
				setTextMode((byte) 1);
				drawBackdrop(g, centerY - 12);
				fontSmall.drawHighlighted(g, centerX, centerY - 5, msg);
				return;
			case 6:
				if (gamePaused == true) {
					drawWorld(g);
					drawMenu(g);
					return;
				}
				drawWorld(g);
				Bomb.drawAll(g);
				drawAim(g);
				drawHud(g);
				return;
			case 7:
				drawWorld(g);
				msg = TextTable.getString(31);
				setTextMode((byte) 1);
				textHeight = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW);
				return;
			case 8:
				drawWorld(g);
				msg = TextTable.getString(32);
				setTextMode((byte) 1);
				textHeight = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW);
				return;
			case 9:
				drawWorld(g);

				if (noExplosives == true) {
					msg = TextTable.getString(63);
				} else {
					msg = TextTable.getString(33);
				}
				setTextMode((byte) 1);
				textHeight = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW - 10);
				return;
			case 10:
				drawWorld(g);

				titleY = 15;
				//create text box 1
				msg = TextTable.getString(34);
				setTextMode((byte) 1);
				// titleY is used here as the running y for stacking the text boxes, and it is
				// reset to 15 on each paint.
				titleY = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW) + 10;

				//create text box 2
				if (end == true) {
					msg = TextTable.getString(35);
					titleY = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW);
				} else {
					msg = TextTable.getString(36);
					titleY = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW - 10) + 10;
				}

				if (newHighScore == true) {
					//create text box 3
					msg = TextTable.getString(37);
					titleY = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW);

					//create text box 4
					msg = TextTable.getString(38);
					titleY = fontSmall.drawWrapped(g, centerX, titleY, msg, screenW - 10);
				}
				drawBottomBar(g, -1, 25);
				break;
			default:
				break;
		}
	}
	/**
	 * titleY is reused as the bar height: one line plus 2 pixels, with a white line above it. -1
	 * leaves that soft-key label out.
	 */
	public final void drawBottomBar(Graphics g,int strLeft, int strRight){
		setClipToScreen(g);
		setTextMode((byte) 0);
		titleY = fontSmall.height;
		g.setColor(0xffffff);
		titleY +=2;
		g.drawLine(0,screenH-titleY-1,screenW,screenH-titleY-1);
		g.setColor(0x0);
		g.fillRect(0,screenH-titleY,screenW,titleY);
		if (strLeft != -1) {
			msg = TextTable.getString(strLeft);
			fontSmall.drawString(g,1,screenH - fontSmall.height-1,msg);
		}
		if (strRight != -1) {
			msg = TextTable.getString(strRight);
			fontSmall.drawString(g,screenW-fontSmall.stringWidth(msg)-2,screenH - fontSmall.height-1,msg);
		}
	}

	public static final void drawBackdrop(Graphics g,int y){
		if (GameAssets.titleImage == null)
			return;

		setClipToScreen(g);
		g.drawImage(GameAssets.titleImage,1,y,Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameAssets.titleImage,screenW-2,y,Graphics.TOP | Graphics.RIGHT);
	}
	public final void drawMenu(Graphics g) {
		int left = -1;
		int right = -1;

		if (subMenu == 5) {
			if (helpPage > GameAssets.helpPages.length - 1) {
				// scrolling credits text
				titleY = creditsY;
				// creditLines lists string ids, and -1 adds a 20-pixel gap. Drawing stops below the
				// screen, and the list restarts at the bottom once all of it has passed above the
				// top.
				for (int i = 0; i < creditLines.length; i++) {
					if (creditLines[i] != -1) {
						titleY = fontSmall.drawWrapped(g, centerX, titleY, TextTable.getString(creditLines[i]), screenW - 20);
					} else {
						titleY += 20;
					}
					if (titleY > screenH) {
						break;
					}
				}

				creditsY -= 3;
				if (titleY < 0) {
					creditsY = screenH - 16;
				}
			} else {
				titleY = fontSmall.drawHighlighted(g, centerX, 3, TextTable.getString(subMenuID)) + 3;
				titleY = fontSmall.drawWrapped(g, centerX, titleY, TextTable.getString(GameAssets.helpPages[helpPage]), screenW - 10);
				if (helpPage == GameAssets.helpPages.length - 1){
					titleY = fontSmall.drawWrapped(g, centerX, titleY, TextTable.getString(41) + " " + version, screenW);
				}

				fontSmall.drawString(g,screenW-fontSmall.stringWidth(msg)-2,screenH-fontSmall.height-1,msg);
				right = 42;
				if (helpPage == GameAssets.helpPages.length - 1) {
					right = 64;
				}
			}
			drawBottomBar(g, 10, right);
			return;
		}
		if (hasBackSoft) {
			left = 10;
		}
		if (hasSkipSoft) {
			right = 9;
		}
		drawBottomBar(g,left,right);

		if (subMenu == 4) {
			GameAssets.drawResults(g,subMenuID);
			return;
		}
		setTextMode((byte) 1);
		// Centres the block vertically: with centerY 104, 6 items and height 10, the header
		// goes at 104 - 30 - 10 = 64.
		titleY = centerY - menuItems[subMenu].length * fontSmall.height / 2 - fontSmall.height;
		if (subMenu == 0){
			drawBackdrop(g,titleY-7);
		}
		//draw menu header
		titleY = fontSmall.drawHighlighted(g,centerX,titleY,TextTable.getString(subMenuID)) + fontSmall.height;
		titleY-=2;
		setTextMode((byte) 0);
		//draw menu items
		for (int i = 0; i < menuItems[subMenu].length; i++) {
			if (i == menuSelected) {
				// The selection bar uses the current level's colour, which is always 0 to 2 from
				// levelTable.
				g.setColor(barColors[levelTable[level][0]]);
				setClipToScreen(g);
				g.fillRect(10, titleY, screenW - 20, fontSmall.height);
			}
			if (subMenu == 3) {
				msg = TextTable.getString(0);
				if (soundEnabled == true)
					msg = " " + TextTable.getString(1);
				fontSmall.drawStringCentered(g, centerX, titleY, TextTable.getString(menuItems[subMenu][i]) + " " + msg);
			} else if (subMenu == 6){
				if (i == 1) {
					msg = "" + (stage + 1);
				} else if (i == 2) {
					if (invincible == true) {
						msg = TextTable.getString(1);
					} else {
						msg = TextTable.getString(0);
					}
				} else if (i == 3) {
					if (infiniteAmmo == true) {
						msg = TextTable.getString(1);
					} else {
						msg = TextTable.getString(0);
					}
				}
				if (i==0){
					titleY = fontSmall.drawStringCentered(g, centerX, titleY, TextTable.formatText(TextTable.getString(menuItems[subMenu][i]), level + 1, -1));
				} else {
					titleY = fontSmall.drawStringCentered(g, centerX, titleY, TextTable.getString(menuItems[subMenu][i])+" "+msg);
				}
			} else {
				titleY = fontSmall.drawStringCentered(g, centerX, titleY, TextTable.getString(menuItems[subMenu][i]));
			}
		}
	}
	private void drawWorld(Graphics g) {
		world.drawMap(g);
		Unit.drawAll(g);
		drawVehicle(g);
		ActorManager.renderAll(g);
	}
	public final void drawHud(Graphics g) {
		if (squadIndicator != null) {
			//draw rocket and time bomb icons with their counts
			Unit.drawSprite(g, 2, 2, (byte) 2);
			Unit.drawSprite(g, screenW - 10 - 2, 2, (byte) 3);

			fontSmall.drawString(g, 14, 2, rockets + "");
			// A two-digit count is moved 4 pixels further left so it does not run off the right
			// edge.
			int i = 9;
			if (timeBombs > 9)
				i = 13;

			fontSmall.drawString(g, screenW - 10 - i, 2, timeBombs+"");

			//indicator at the bottom
			if (ActorManager.playerCount > 1) {
				if (squadSplit == false) {
					squadIndicator.draw(g, 2, screenH - squadIndicator.tileHeight - 2, 0);
					return;
				}
				if (leaderSwitchEnabled == true)
					squadIndicator.draw(g, 2, screenH - squadIndicator.tileHeight - 2, 1);
			}
		}
	}
	public final static void initGame() {
		initFonts();
		TextTable.loadStrings();
		resetCounters();
		hasSave = false;
	}

	public static final void initFonts() {
		fonts = new BitmapFont [1];
		fonts[0] = new BitmapFont();
		fonts[0].load("f1.dat");

		if (fonts.length>1) {
			fonts[1] = new BitmapFont();
			fonts[1].load("f2.dat");
		}
		fontSmall = fonts[0];
	}
	public static final void setTextMode(byte mode) {
		fontSmall = fonts[0];
	}

	/**
	 * Every new game, continued game or completed game starts again with 15 troops and no rockets
	 * or time bombs.
	 */
	public static final void resetCounters() {
		troops = 15;
		rockets = 0;
		timeBombs = 0;
	}

	public static final void toggleSound() {
		soundEnabled = !soundEnabled;
	}

	/**
	 * A new best is recorded only when level and stage are not lower and score minus losses is
	 * strictly higher; it is then saved at once.
	 */
	public static final boolean updateScore() {
		if (level >= bestLevel && stage >= bestStage && score - losses > bestScore - bestLosses) {
			bestLevel = level;
			bestStage = stage;
			bestScore = score;
			bestLosses = losses;
			saveProgress();
			return true;
		}
		return false;
	}

	/**
	 * Save layout is fixed-width decimal text: best level (1), best stage (1), best score (10),
	 * best losses (10), level (1), stage (1), score (10), losses (10), 44 bytes in all. hasSave
	 * ends true only when a record exists and every field parses. A parse failure part way through
	 * leaves the fields read so far already overwritten.
	 */
	public static final void loadProgress() {
		byte[] data = null;

		try {
			RecordStore recordStore = RecordStore.openRecordStore("cfmsave", true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			if (recordEnum.numRecords() > 0) {
				data = recordStore.getRecord(recordEnum.nextRecordId());
			}
			recordStore.closeRecordStore();
		} catch (Exception err) {
			err.printStackTrace();
		}
		try {
			if (data == null) {
				hasSave = false;
				return;
			} //exit if no saved data
			int index = 0;
			bestLevel = (byte) Integer.parseInt(new String(data, index, 1));
			index += 1;
			bestStage = (byte) Integer.parseInt(new String(data, index, 1));
			index += 1;
			bestScore = Integer.parseInt(new String(data, index, 10));
			index += 10;
			bestLosses = Integer.parseInt(new String(data, index, 10));
			index += 10;
			level = (byte) Integer.parseInt(new String(data, index, 1));
			index += 1;
			stage = (byte) Integer.parseInt(new String(data, index, 1));
			index += 1;
			score = Integer.parseInt(new String(data, index, 10));
			index += 10;
			losses = Integer.parseInt(new String(data, index, 10));
		} catch (Exception errr) {
			hasSave = false;
			errr.printStackTrace();
			return;
		}
		hasSave = true;
	}

	/**
	 * The store is deleted first so it only ever holds one record, which is the one loadProgress
	 * reads back. level and stage are written as single digits, which fits the 10 levels and at
	 * most 3 stages per level.
	 */
	public static final void saveProgress() {
		//delete the old save
		try {
			RecordStore.deleteRecordStore("cfmsave");
		} catch (RecordStoreNotFoundException error_4) {
		} catch (RecordStoreException err1) {}

		RecordStore recordStore1 = null;
		try {
			recordStore1 = RecordStore.openRecordStore("cfmsave", true);

			String outString = "";
			outString = new StringBuffer().append(outString).append(padNumber(bestLevel,1)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(bestStage,1)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(bestScore,10)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(bestLosses,10)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(level,1)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(stage,1)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(score,10)).toString();
			outString = new StringBuffer().append(outString).append(padNumber(losses,10)).toString();
			byte[] data = outString.getBytes();
			recordStore1.addRecord(data, 0,data.length);
			recordStore1.closeRecordStore();
			System.gc();
			hasSave = true;
		} catch (Exception error) {
			error.printStackTrace();
			try { recordStore1.closeRecordStore(); } catch (Exception err) { }
		}
	}

	/**
	 * Left-pads with zeros up to digitCount, so padNumber(42, 10) gives "0000000042". A longer
	 * value is returned whole, not cut.
	 */
	private static String padNumber(int num, int digitCount) {
		String message = Integer.toString(num);
		for (; message.length() < digitCount;)
			message = new StringBuffer().append("0").append(message).toString();
		return message;
	}
	/**
	 * A new vehicle has a health of 80 and a heading of 90, and is not exploded.
	 */
	public static final void placeVehicle(Point position) {
		vehiclePos = position.toPixel();
		vehicleState = 0;
		vehicleHealth = 80;
		vehicleAngle = 90;
	}
	public static final void removeVehicle() {
		vehicleSprite = null;
		vehiclePos = null;
	}
	public static final Point getVehiclePos() {
		return vehiclePos.toTile();
	}
	public static final int getVehicleAngle() {
		return vehicleAngle;
	}
	/**
	 * Does nothing without a vehicle or once it has exploded. Status CHASE (driving) also damages units
	 * under the vehicle.
	 */
	public static final void moveVehicle(Point pos, int status) {
		if (vehiclePos != null) {
			if (vehicleState == 2) {
				return;
			}
			vehiclePos = pos.toPixel();

			if (status == ActorManager.CHASE) {
				runOverEnemies();
			}
		}
	}
	public static final void drawVehicle(Graphics g) {
		if (vehiclePos != null) {
			if (vehicleState == 2) {
				return;
			}
			ActorManager heroLeader = ActorManager.findLeader();
			if (heroLeader.inVehicle == true) {
				vehicleAngle = heroLeader.angle;
			}

			// one of 8 frames, by the angle rounded to 45 degrees
			int frameIndex = (vehicleAngle + 22) / 45 + 6;

			frameIndex = frameIndex & 7;

			Point position = GameAssets.worldToScreen(vehiclePos.toTile());

			vehicleSprite.draw(g,position.x,position.y,frameIndex);
		}
	}
	/**
	 * Uses a 20 by 20 box whose corner is the vehicle shifted by the sprite offsets, with edges
	 * excluded. An exploded vehicle (vehicleState 2) never matches. The caller must have checked
	 * vehiclePos for null.
	 */
	public static final boolean isPointInVehicle(Point point) {
		if (vehicleState == 2) {
			return false;
		}

		Point position = vehiclePos.toTile();
		position.x -= vehicleSprite.meta[3];
		position.y -= vehicleSprite.meta[4];

		if (point.x > position.x && point.x < position.x + 20 && point.y > position.y && point.y < position.y + 20) {
			return true;
		}
		return false;
	}
	/**
	 * When the health reaches zero the team gets out, an explosion is spawned at the vehicle, and
	 * state 2 stops it from drawing or matching.
	 */
	public static final void damageVehicle(int amount, byte team) {
		vehicleHealth -= amount;

		if (vehicleHealth <= 0) {
			ActorManager.leaveVehicle();
			vehicleHealth = 0;
			//explode
			Bomb.spawn(vehiclePos, 0, 0, 0, (byte)0, (byte)4, false);
			vehicleState = 2;
		}
	}
	public static final boolean isTouchingVehicle(Point target) {
		if (vehiclePos != null) {
			return isPointInVehicle(target);
		}
		return false;
	}
	/**
	 * Team 1 and team 3 actors inside the vehicle's box, other than DYING or DEAD ones, take 20
	 * damage in a random direction.
	 */
	public static final void runOverEnemies() {
		if (vehiclePos != null) {
			Point position;

			//enemies
			ActorManager object = ActorManager.firstOfTeam(1);
			for (; object != null; object = ActorManager.nextOfTeam()) {
				if (object.state == ActorManager.DYING || object.state == ActorManager.DEAD) {
					continue;
				}
				position = object.getPosition();
				if (isPointInVehicle(position) == true) {
					object.takeDamage(20, Rand.toFixed(Rand.nextRandom(360) - 1));
				}
			}

			object = ActorManager.firstOfTeam(3);
			for (; object != null; object = ActorManager.nextOfTeam()) {
				if (object.state == ActorManager.DYING || object.state == ActorManager.DEAD) {
					continue;
				}
				position = object.getPosition();
				if (isPointInVehicle(position) == true) {
					object.takeDamage(20, Rand.toFixed(Rand.nextRandom(360) - 1));
				}
			}
		}
	}
	public static final boolean tryHitVehicle(Bomb projectile) {
		if (vehiclePos != null && isPointInVehicle(projectile.getPos().toTile()) == true) {
			damageVehicle(projectile.getDamage(),projectile.team);
			return true;
		}
		return false;
	}
}
