/*
 * Drives the game's menus and between-race screens as a state machine on a 128x128 full-screen
 * canvas, and hands painting to a RaceHud while a race runs. A thread started by startGame calls
 * repaint in a loop, and paint then runs renderMenu, which draws the background, applies menu
 * navigation and calls the draw method for the current state byte. Each draw method first reads
 * the static key flags set by keyPressed, clears them with cleanKeys and changes state through
 * transitionTo or switchScene; otherwise it draws its text with the glyph font. Most data is
 * static and shared: the four cars, the high score table, track locks, record times and timing
 * values. switchScene and initRace swap the menu tiles and images for a track's tiles and back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RevsCanvas extends FullCanvas implements Runnable {
	/**
	 * currentTime is sampled by run at the start of each loop pass, and stateStartTime is set by
	 * transitionTo for some states. Timed screens compare the two, for example the intro logos for
	 * 2000 ms and the main menu idle timer for 20000 ms.
	 */
	static long currentTime = -1;
	static long stateStartTime = 1;

	int tick = 0;
	/**
	 * state selects the screen, and renderMenu dispatches on it while topLevel is true. prevState
	 * is the state left by the latest transitionTo call, and checkPause, drawMenu and
	 * drawHighEntry also set it by hand. The pause, notice and score screens read it to know where
	 * to return.
	 */
	static byte state = 0x00;
	static byte prevState = 0x00;
	/**
	 * gameMode 1 is set by the first option of drawMenuChoose and 2 by the second. Mode 1 goes
	 * from car select straight to the race intro, and mode 2 goes through track select.
	 */
	static byte gameMode = 0x02;
	/**
	 * Counts rendered menu frames; its low bits drive the blinking of rows.
	 */
	static int frameCtr = 0;
	final static int[][] pickupXs = { { 0x7200, 0x1B800, 0x6400, 0x15400 },
			{ 0x2D00, 0xBE00, 0x19A00, 0x1CE00 },
			{ 0x7C00, 0x4E00, 0xE800, 0x17200 },
			{ 0x8600, 0x13A00, 0x15E00, 0x17C00 } };
	final static int[][] pickupYs = { { 0x4000, 0xD000, 0xD200, 0x2400 },
			{ 0xD800, 0xCC00, 0xCC00, 0x6E00 },
			{ 0x1A00, 0x6600, 0x6C00, 0x6400 },
			{ 0xC800, 0xD400, 0x9B00, 0x2400 } };
	static int pickupIndex;
	static int[] bonusXs = new int[4];
	static int[] bonusYs = new int[4];
	static int bonusCount;
	final static int[] bonusValues = { 0x14, 0x14, 0x32, 0x32, 0x32, 0x14,
			0x14, 0x32 };
	/**
	 * Maps a track number to its column in mapsImage and its tile file number. With the identity
	 * values shown, track n uses column n and tile file n + 1.
	 */
	final static byte[] trackIndices = { 0, 1, 2, 3 };
	final static byte[] raceTracks = { 0, 1, 2, 3, 0, 1, 2, 3 };
	final static String[] defaultHighScores = { "10000", "8000", "6000",
			"4000", "2000" };
	final static String[] defaultHighScoreNames = { "ALX", "DAN", "STF", "ADM",
			"ALI" };
	final static byte[] steerHoldFrames = { 0x13, 0x13, 0x13, 0x13, 0x14, 0x15,
			0x16, 0x16 };
	/**
	 * The five scores as decimal strings, best first; checkNewHighScore parses them with
	 * Integer.parseInt to compare.
	 */
	static String[] highScores = new String[5];
	static String[] highScoreNames = new String[5];
	/**
	 * A 0 entry lets drawTrackSelect start that track.
	 */
	static byte[] trackLocked = new byte[4];
	static byte trackIndex = 0;
	static byte raceIndex = 0;
	static byte numRaces = 8;
	/**
	 * Record times in tenths: drawRecords splits them into whole and tenth parts, showing 253 as
	 * "25.3".
	 */
	static short[] recordTimes = new short[4];
	/**
	 * One counter shared by every animation on a screen (car spin, trophy, arrows). Each draw
	 * method wraps it at its own limit: 16, 8 or the arrow frame count.
	 */
	static byte animIndex;
	static Image carImage;
	static Image fontImage;
	static Image logoImage;
	static Image mapsImage;
	static Image arrowsImage;
	static Image logoAuxImage;
	static Image trophyImage;
	static Image furnitureImage;
	static Image spannerImage;
	/**
	 * Key flags are set by keyPressed and cleared by keyReleased or cleanKeys. Screens act on a
	 * flag that is true in a frame and then clear all flags, so one press acts once.
	 */
	static boolean keyUp = false;
	static boolean keyDown = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean keyFire = false;
	static boolean keyPause = false;
	/**
	 * softkeys[0] is set by key code -6 and softkeys[1] by -7.
	 */
	static boolean[] softkeys = new boolean[2];
	static int selectedCarIndex = 0;
	static int activeCarIndex = 0;
	public static Car[] cars = new Car[4];
	static RevsMidlet midlet;
	/**
	 * volatile because stopThread clears it from another thread; run keeps looping only while it
	 * still equals the thread it runs on.
	 */
	private volatile Thread thread = null;
	private volatile boolean suspended = false;
	static boolean preloading;
	static Random rnd = new Random();
	static byte recordBlink;
	static int finishTimer = 0;
	static boolean autoDemoMode = false;
	RaceHud hud;
	/**
	 * true routes paint to renderMenu and false routes it to hud.paint; switchScene sets it true
	 * and initRace sets it false.
	 */
	static boolean topLevel = true;
	static boolean menuDrawn = true;
	/**
	 * The highlighted item, or the first visible line on the scrolling text screens; transitionTo
	 * resets it to 0.
	 */
	static byte currentOption;
	/**
	 * Cycles 0, 1, 2 once per menu frame and serves as the font color row of the highlighted item,
	 * while other items use row 1, so the highlight flickers.
	 */
	static byte blinkColor;
	static byte itemColor;
	static byte letterSlot = 0;
	/**
	 * Glyph indices into the font string; 10 is the first letter, so a fresh entry shows "AAA".
	 */
	static byte[] nameLetters = { 10, 10, 10 };
	/**
	 * The highest value moveMenu lets currentOption take; transitionTo sets it for each state.
	 */
	byte menuMaxOption;
	/**
	 * Shared by several draw methods and by getHighScoreText, each of which clears it with
	 * setLength(0) first.
	 */
	StringBuffer sb = new StringBuffer();
	int offsetX;
	int offsetY;

	/**
	 * Loads the defaults into the static tables; no images or thread exist until startGame runs.
	 */
	public RevsCanvas(RevsMidlet midlet) {
		RevsCanvas.midlet = midlet;
		resetToDefaults();
	}

	/**
	 * The font and car sprites load before the cars are made, so each car gets the shared
	 * carImage. switchScene(1) sets state before the thread starts, and paint does nothing until
	 * thread is set.
	 */
	public synchronized void startGame() {
		preloading = true;
		currentTime = System.currentTimeMillis();
		carImage = RevsMidlet.loadImage("/res/cars.png");
		fontImage = RevsMidlet.loadImage("/res/fonte.png");
		for (byte i = 0; i < 4; i++) {
			cars[i] = new Car(this);
			cars[i].img = carImage;
			cars[i].index = i;
			cars[i].visible = true;
		}

		switchScene((byte) 1);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The HUD's assets are released and collected before loadCoreResources, so the menu assets
	 * load after the race assets are freed.
	 */
	void switchScene(byte newState) {
		if (hud != null) {
			hud.releaseAssets();
			hud = null;
			System.gc();
		}
		topLevel = true;
		loadCoreResources();
		transitionTo(newState);
	}

	/**
	 * Fills MapRenderer with the menu's tile pixels and map bytes and loads the menu images.
	 * Called by switchScene and on leaving the intro.
	 */
	public void loadCoreResources() {
		MapRenderer.reset();
		MapRenderer.pixels = new short[0x1700];
		RevsMidlet.readShortArrayResource("/res/fetiles.bin", MapRenderer.pixels);
		MapRenderer.mapTiles = new byte[64];
		RevsMidlet.readResourceBytes("/res/fetiles.dat", MapRenderer.mapTiles);
		logoImage = RevsMidlet.loadImage("/res/revslogo.EN.png");
		mapsImage = RevsMidlet.loadImage("/res/mapplans.png");
		arrowsImage = RevsMidlet.loadImage("/res/arrows.png");
	}

	/**
	 * Drops the menu images and the MapRenderer buffers so the garbage collector can reclaim them
	 * before intro or race images load.
	 */
	public void unloadCoreResources() {
		logoImage = null;
		mapsImage = null;
		arrowsImage = null;
		MapRenderer.pixels = null;
		MapRenderer.mapTiles = null;
		System.gc();
	}

	/**
	 * Frees the menu assets and the font first, then allocates a tile buffer sized for this track
	 * from MapRenderer.tileSheetSizes; trackIndex 2 reads "/res/tiles3.bin". The font reloads
	 * afterwards, and a RaceHud is then created, loaded and initialised. State 15 is what
	 * hideNotify and the pause screen test for a race in progress, and with topLevel false, later
	 * paints go to hud.paint.
	 */
	void initRace() {
		unloadCoreResources();
		fontImage = null;
		System.gc();
		MapRenderer.pixels = new short[MapRenderer.tileSheetSizes[trackIndices[trackIndex]]];
		RevsMidlet.readShortArrayResource((new StringBuffer())
				.append("/res/tiles").append(trackIndices[trackIndex] + 1)
				.append(".bin").toString(), MapRenderer.pixels);
		fontImage = RevsMidlet.loadImage("/res/fonte.png");
		System.gc();
		topLevel = false;
		hud = new RaceHud(this);
		hud.loadAssets();
		hud.initRace();
		state = 15;
	}

	/**
	 * Does nothing before startGame has created the thread.
	 */
	public void paint(Graphics g) {
		if (thread == null) {
			return;
		}
		if (preloading) {
			preloading = false;
		}
		if (topLevel) {
			renderMenu(g);
		} else {
			hud.paint(g);
		}
	}

	/**
	 * Runs three switches each frame: the background, then navigation through moveMenu, then the
	 * screen's draw method. Navigation runs before drawing, so the highlight already reflects this
	 * frame's key press. States 9, 10, 24 and 28 get a black fill instead of a map or
	 * checkerboard.
	 */
	void renderMenu(Graphics g) {
		// offsetX 0 means not yet set, so the first paint fixes 13 and 24.
		if (offsetX == 0) {
			offsetX = 13;
			offsetY = 24;
		}
		switch (state) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
		case 12:
		case 22:
		case 27:
			MapRenderer.drawScrollingMap(g);
			break;

		case 9:
		case 10:
		case 24:
		case 28:
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			break;

		case 13:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 23:
		case 25:
		case 26:
			MapRenderer.drawCheckerboard(g);
			break;

		default:
			break;
		}
		// Only these states use the shared up/down navigation; others, such as high score entry
		// and the pause screens, read the arrow keys themselves.
		switch (state) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
		case 12:
		case 18:
		case 24:
		case 27:
			moveMenu();
			break;

		default:
			break;
		}
		switch (state) {
		case 1:
		case 2:
		case 3:
			drawIntro(g);
			break;

		case 4:
			drawMenu(g);
			break;

		case 5:
			drawMenuChoose(g);
			break;

		case 6:
			drawRecords(g);
			break;

		case 7:
			drawInstructions(g);
			break;

		case 8:
			drawOptions(g);
			break;

		case 9:
		case 10:
			drawSuspended(g);
			break;

		case 11:
			drawCarSelect(g);
			break;

		case 12:
			drawTrackSelect(g);
			break;

		case 13:
			drawRaceIntro(g);
			break;

		// Reaching state 15 here runs initRace, which switches painting to the HUD.
		case 15:
			initRace();
			break;

		case 16:
			drawPrize(g);
			break;

		case 17:
			drawLeaders(g);
			break;

		case 18:
			drawUpgrades(g);
			break;

		case 19:
			drawGameOver(g);
			break;

		case 20:
			drawNewRecord(g);
			break;

		case 22:
			drawScores(g);
			break;

		case 23:
			drawHighEntry(g);
			break;

		case 24:
			drawResetConfirm(g);
			break;

		case 25:
			drawRaceResult(g);
			break;

		case 26:
			drawPositions(g);
			break;

		case 27:
			drawHelp(g);
			break;

		case 28:
			drawNotice(g);
			break;

		default:
			break;
		}
		// Both counters advance once per rendered menu frame.
		blinkColor++;
		if (blinkColor >= 3) {
			blinkColor = 0;
		}
		frameCtr++;
	}

	/**
	 * Sets menuMaxOption for the target, resets currentOption, stores the state being left in
	 * prevState, and then does the per-state loading and bookkeeping. A case can call transitionTo
	 * again; for example, 23 falls through to 22 when no high score was made, and that inner call
	 * stores 23 in prevState.
	 */
	void transitionTo(byte newState) {
		switch (newState) {
		case 4:
			menuMaxOption = 5;
			break;

		case 5:
		case 9:
		case 10:
		case 24:
			menuMaxOption = 1;
			break;

		case 6:
			menuMaxOption = 3;
			break;

		case 7:
			// The instructions and help screens show eight lines, so the top line may go from 0 to
			// the length minus 8; a 20-line text gives 0..12. moveMenu does not wrap in these two
			// states.
			menuMaxOption = (byte) (Messages.strings[5].length - 8);
			break;

		case 8:
			menuMaxOption = 3;
			break;

		case 11:
			menuMaxOption = 3;
			break;

		case 12:
			menuMaxOption = (byte) (trackLocked.length - 1);
			break;

		case 18:
			menuMaxOption = 3;
			break;

		case 27:
			menuMaxOption = (byte) (Messages.strings[4].length - 8);
			break;

		default:
			break;
		}
		currentOption = 0;
		prevState = state;
		switch (newState) {
		case 1:
			// The intro drops the menu assets and holds only the logo sheet; drawIntro reloads
			// them when it leaves state 3.
			unloadCoreResources();
			logoAuxImage = RevsMidlet.loadImage("/res/logos.EN.png");
			state = 1;
			stateStartTime = currentTime;
			break;

		case 2:
			state = 2;
			stateStartTime = currentTime;
			break;

		case 3:
			state = 3;
			stateStartTime = currentTime;
			break;

		case 4:
			if (logoAuxImage != null) {
				logoAuxImage = null;
				System.gc();
			}
			state = 4;
			stateStartTime = currentTime;
			break;

		case 13:
			finishTimer = 0;
			// raceTracks maps the race number in the series to a track, repeating 0..3. raceIndex
			// must stay below its 8 entries here.
			trackIndex = raceTracks[raceIndex];
			state = 13;
			break;

		case 15:
			initRace();
			break;

		case 17:
			// Race results are applied only when coming from state 26. raceIndex advances here, so
			// later screens see the count of finished races. If the player's car has position 1
			// and raceIndex is at most numRaces, state 19 (drawGameOver) opens instead and no
			// points are added.
			if (state == 26) {
				finishTimer = 0;
				raceIndex++;
				animIndex = 0;
				if (cars[activeCarIndex].position == 1
						&& raceIndex <= numRaces) {
					transitionTo((byte) 19);
					return;
				}
				// Each car gains position minus 1 points and (position minus 1) times 200 score,
				// so position 3 adds 2 points and 400 score.
				for (int i = 0; i < 4; i++) {
					cars[i].points += cars[i].position - 1;
					cars[i].score += (cars[i].position - 1) * 200;
				}

			}
			state = 17;
			break;

		case 18:
			if (state == 16) {
				spannerImage = RevsMidlet.loadImage("/res/spanner.png");
				// computer opponents get one random upgrade after each race
				for (int i = 0; i < 4; i++) {
					if (i != activeCarIndex) {
						// Math.abs of nextInt % 4 is 0..3. A 2 or 3 tries an engine level and a 0
						// or 1 tries a boost level, each capped at 4; a capped pick does nothing.
						if (Math.abs(rnd.nextInt() % 4) > 1) {
							if (cars[i].engine < 4) {
								cars[i].engine++;
							}
						} else if (cars[i].boost < 4) {
							cars[i].boost++;
						}
					}
				}

			}
			state = 18;
			break;

		case 19:
			MapRenderer.reset();
			state = 19;
			break;

		case 20:
			MapRenderer.reset();
			state = 20;
			break;

		// Opening the scores from the main menu clears highEntryIndex so no row blinks.
		case 22:
			if (state == 4) {
				cars[activeCarIndex].highEntryIndex = -1;
			}
			state = 22;
			break;

		case 23:
			state = 23;
			currentOption = 0;
			letterSlot = 0;
			// checkNewHighScore inserts the score and returns true only if it enters the table;
			// otherwise the scores screen opens directly.
			if (!checkNewHighScore()) {
				transitionTo((byte) 22);
			}
			break;

		case 25:
			furnitureImage = RevsMidlet.loadImage("/res/gfurn.EN.png");
			trophyImage = RevsMidlet.loadImage("/res/cup.png");
			state = 25;
			break;

		case 26:
			furnitureImage = RevsMidlet.loadImage("/res/gfurn.EN.png");
			MapRenderer.reset();
			state = 26;
			break;

		case 28:
			// On leaving the intro (prevState 3), the notice is skipped when RevsMidlet.record is
			// set. From the pause screens (9, 10), the same flag stops the MIDlet at once. From
			// any other state, state stays unchanged, though prevState and currentOption have
			// already been overwritten above.
			if (prevState == 3) {
				if (RevsMidlet.record) {
					transitionTo((byte) 4);
					break;
				}
				state = 28;
				break;
			}
			if (prevState != 9 && prevState != 10) {
				break;
			}
			if (RevsMidlet.record) {
				midlet.stop();
				break;
			}
			state = 28;
			break;

		default:
			state = newState;
			break;
		}
	}

	/**
	 * Runs both pause screens, 9 over the main menu and 10 elsewhere, as chosen by checkPause.
	 * Down or right moves forward and up or left moves back. With prevState 4 there are two items
	 * that toggle; otherwise three items cycle, so back from 0 gives 2.
	 */
	void drawSuspended(Graphics g) {
		if (!keyDown && !keyRight) {
			if (!keyUp && !keyLeft) {
				if (softkeys[1]) {
					cleanKeys();
					currentOption = 0;
					switch (prevState) {
					case 4:
						transitionTo((byte) 4);
						break;

					case 15:
						// Resuming a race sets state directly rather than calling transitionTo,
						// whose case 15 would rerun initRace and restart the race.
						RaceHud.suspended = false;
						state = 15;
						break;

					default:
						currentOption = 0;
						transitionTo(prevState);
						break;
					}
					return;
				}
				if (softkeys[0] || keyFire) {
					cleanKeys();
					switch (state) {
					case 9:
						if (currentOption == 0) {
							transitionTo((byte) 4);
						} else {
							transitionTo((byte) 28);
						}
						break;

					// Option 0 resumes and option 1 leaves through switchScene, which frees the
					// HUD. Option 2 goes through switchScene to case 28, which with prevState 10
					// either stops the MIDlet or shows the notice.
					case 10:
						if (currentOption == 0) {
							if (prevState == 15) {
								state = 15;
								RaceHud.suspended = false;
								break;
							}
							transitionTo(prevState);
						} else if (currentOption == 1) {
							currentOption = 0;
							RaceHud.suspended = false;
							// Leaving a gameMode 2 series goes to the new record screen instead of
							// the main menu when the player's car set a record and the track index is
							// not 3.
							if ((gameMode == 2)
									&& cars[activeCarIndex].newrec
									&& trackIndex != 3) {
								switchScene((byte) 20);
							} else {
								switchScene((byte) 4);
							}
						} else if (currentOption == 2) {
							switchScene((byte) 28);
						}
						break;

					default:
						if (currentOption == 0) {
							transitionTo(prevState);
						} else {
							currentOption = 0;
							transitionTo((byte) 4);
						}
						break;
					}
					return;
				}
			} else {
				cleanKeys();
				if (prevState == 4) {
					if (currentOption == 1) {
						currentOption = 0;
					} else {
						currentOption = 1;
					}
				} else {
					switch (currentOption) {
					case 0:
						currentOption = 2;
						break;

					case 1:
						currentOption = 0;
						break;

					case 2:
						currentOption = 1;
						break;
					}
				}
			}
		} else {
			cleanKeys();
			if (prevState == 4) {
				if (currentOption == 0) {
					currentOption = 1;
				} else {
					currentOption = 0;
				}
			} else {
				switch (currentOption) {
				case 0:
					currentOption = 1;
					break;

				case 1:
					currentOption = 2;
					break;

				case 2:
					currentOption = 0;
					break;
				}
			}
		}
		// The heading is strings[34] when hideNotify paused the race (RaceHud.interrupted),
		// otherwise strings[36].
		if (state == 10) {
			if (RaceHud.interrupted) {
				drawColoredText(g, Messages.strings[34][0], 64, 34, (byte) 0, 0,
						0);
			} else {
				drawColoredText(g, Messages.strings[36][0], 64, 34, (byte) 0, 0,
						0);
			}
			for (int k = 0; k < Messages.strings[0].length; k++) {
				if (currentOption == k) {
					itemColor = blinkColor;
				} else {
					itemColor = 1;
				}
				drawColoredText(g, Messages.strings[0][k], 64, 64 + k * 11,
						(byte) 0, itemColor, 0);
			}

		} else {
			drawColoredText(g, Messages.strings[36][0], 64, 34, (byte) 0, 0, 0);
			for (int l = 0; l < Messages.strings[1].length; l++) {
				if (currentOption == l) {
					itemColor = blinkColor;
				} else {
					itemColor = 1;
				}
				drawColoredText(g, Messages.strings[1][l], 64, 64 + l * 11,
						(byte) 0, itemColor, 0);
			}

		}
		blinkColor++;
		if (blinkColor >= 3) {
			blinkColor = 0;
		}
		drawSelectBackKeys(g, true, 1, true, 1);
	}

	/**
	 * Each intro state lasts 2000 ms from stateStartTime, or until any key is pressed, and then
	 * moves on from 1 to 2 to 3. Leaving 3 frees the logos, reloads the menu assets and goes to
	 * 28. State 1 draws only the white fill.
	 */
	void drawIntro(Graphics g) {
		if (!softkeys[0] && !softkeys[1] && !keyLeft && !keyRight && !keyUp
				&& !keyDown && !keyFire && stateStartTime + 2000L > currentTime) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 128);
			switch (state) {
			case 2:
				g.setClip(15, 10, 97, 109);
				g.drawImage(logoAuxImage, 15, 10, 0);
				break;

			case 3:
				g.setClip(4, 31, 120, 59);
				// The logo sheet is drawn twice through different clips, showing two separate
				// regions of it.
				g.drawImage(logoAuxImage, 4, -78, 0);
				g.setClip(4, 107, 128, 47);
				g.drawImage(logoAuxImage, 4, -63, 0);
				break;
			}
			return;
		}
		cleanKeys();
		switch (state) {
		case 1:
			transitionTo((byte) 2);
			break;

		case 2:
			transitionTo((byte) 3);
			break;

		case 3:
			logoAuxImage = null;
			System.gc();
			loadCoreResources();
			transitionTo((byte) 28);
			break;
		}
		g.setClip(0, 0, 128, 128);
	}

	void drawRaceIntro(Graphics g) {
		if (checkPause()) {
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			autoDemoMode = false;
			transitionTo((byte) 15);
			return;
		}
		sb.setLength(0);
		sb.append(Messages.strings[23][0]);
		// Both 'X' placeholders become single ASCII digits (48 is '0'), so raceIndex 2 of numRaces
		// 8 shows 3 and 8. This holds only for values up to 9, which numRaces 4, 6 or 8 keeps.
		sb.setCharAt(Messages.strings[23][0].indexOf('X'), (char) (raceIndex + 1 + 48));
		sb.setCharAt(Messages.strings[23][0].lastIndexOf('X'), (char) (numRaces + 48));
		drawColoredText(g, sb.toString(), 64, 24, (byte) 0, 0);
		sb.setLength(0);
		sb.append(Messages.strings[46][0]);
		sb.append(" ");
		sb.append(raceTracks[raceIndex] + 1);
		drawColoredText(g, sb.toString(), 64, 84, (byte) 0, 2);
		// mapsImage holds the track plans side by side, 64 px each. Drawing it at 32 minus 64
		// times the track puts that plan in the 64x32 clip; track 2 is drawn at x -96.
		g.setClip(32, 44, 64, 32);
		g.drawImage(mapsImage, 32 - trackIndices[raceTracks[raceIndex]] * 64, 44,
				0);
		drawConfirmKeys(g, true, blinkColor, true, 1);
	}

	/**
	 * Any confirm key goes to high score entry (23). The logo and text positions depend on
	 * Messages.language, and language 3 draws no logo.
	 */
	void drawGameOver(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			cleanKeys();
			transitionTo((byte) 23);
			return;
		}
		int logoTop;
		switch (Messages.language) {
		case 1:
			logoTop = 5;
			break;

		case 2:
			logoTop = 14;
			break;

		case 3:
			logoTop = 20;
			break;

		case 4:
			logoTop = 5;
			break;

		default:
			logoTop = 5;
			break;
		}
		if (Messages.language != 3) {
			g.drawImage(logoImage, 64 - (logoImage.getWidth() >> 1), logoTop, 0);
		}
		int textTop;
		switch (Messages.language) {
		case 1:
			textTop = 40;
			break;

		case 2:
			textTop = 50;
			break;

		case 3:
			textTop = 20;
			break;

		case 4:
			textTop = 40;
			break;

		default:
			textTop = 40;
			break;
		}
		for (int j = 0; j < Messages.strings[7].length; j++) {
			drawColoredText(g, Messages.strings[7][j], 64, textTop + 11 * j, (byte) 0, 2);
		}

		drawConfirmKeys(g, true, blinkColor, false, 1);
	}

	void drawNewRecord(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			cleanKeys();
			transitionTo((byte) 4);
			return;
		}
		g.setClip(0, 0, 128, 128);
		g.drawImage(logoImage, 64 - (logoImage.getWidth() >> 1), 10, 0);
		for (int j = 0; j < Messages.strings[6].length; j++) {
			drawColoredText(g, Messages.strings[6][j], 64, 44 + j * 9, (byte) 0, 2);
		}

		drawConfirmKeys(g, true, blinkColor, false, 1);
	}

	/**
	 * Option 0 returns to the options screen, and option 1 restores all defaults and opens the
	 * menu. The back key also returns to the options screen.
	 */
	void drawResetConfirm(Graphics g) {
		if (softkeys[1]) {
			cleanKeys();
			transitionTo((byte) 8);
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			if (currentOption == 0) {
				transitionTo((byte) 8);
			} else {
				resetToDefaults();
				transitionTo((byte) 4);
			}
			return;
		}
		int i = 16;
		if (Messages.language == 3) {
			i = 8;
		} else if (Messages.language == 1 || Messages.language == 2
				|| Messages.language == 4) {
			i = 10;
		}
		drawColoredText(g, Messages.strings[38][0], 64, i, (byte) 0, 0);
		int j = 36;
		if (Messages.language == 3) {
			j = 26;
		} else if (Messages.language == 1 || Messages.language == 2
				|| Messages.language == 4) {
			j = 28;
		}
		for (int k = 0; k < Messages.strings[8].length; k++) {
			drawColoredText(g, Messages.strings[8][k], 64, j + 11 * k, (byte) 0, 2);
		}

		int l = 99;
		if (Messages.language == 3) {
			l = 96;
		} else if (Messages.language == 1) {
			l = 92;
		} else if (Messages.language == 2) {
			l = 96;
		}
		for (int i1 = 0; i1 < Messages.strings[1].length; i1++) {
			byte color;
			if (currentOption == i1) {
				color = blinkColor;
			} else {
				color = 1;
			}
			drawColoredText(g, Messages.strings[1][i1], 64, l + i1 * 10,
					(byte) 0, color, 0);
		}

		drawSelectBackKeys(g, true, 1, true, 1);
	}

	/**
	 * Options 0..3 are race count, vibration, reset and help. Choosing reset returns at once, so
	 * nothing of this screen is drawn over the confirm screen in that frame.
	 */
	void drawOptions(Graphics g) {
		if (softkeys[1]) {
			cleanKeys();
			transitionTo((byte) 4);
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			switch (currentOption) {
			case 0:
				// numRaces cycles 4, 6, 8. Any other value is left as it is.
				switch (numRaces) {
				case 4:
					numRaces = 6;
					break;

				case 6:
					numRaces = 8;
					break;

				case 8:
					numRaces = 4;
					break;
				}
				break;

			case 1:
				RevsMidlet.vibrate = !RevsMidlet.vibrate;
				if (RevsMidlet.vibrate) {
					// Turning vibration on gives a short test vibration.
					RevsMidlet.vibrate(100, 500L);
				}
				break;

			case 2:
				transitionTo((byte) 24);
				return;

			case 3:
				transitionTo((byte) 27);
				break;

			default:
				transitionTo((byte) 4);
				return;
			}
		}
		drawColoredText(g, Messages.strings[32][0], 64, 24, (byte) 0, 0);
		int i = 20;
		if (currentOption == 0) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		// A two-entry strings[16] puts the label and the count on separate rows and shifts the
		// rows below down 11 px.
		if (Messages.strings[16].length > 1) {
			drawColoredText(g, Messages.strings[16][0], 64, offsetY + i, (byte) 0,
					itemColor);
			i += 11;
			drawColoredText(g, (new StringBuffer()).append(Messages.strings[16][1])
					.append(numRaces).toString(), 64, offsetY + i, (byte) 0,
					itemColor);
			i += 11;
		} else {
			drawColoredText(g, (new StringBuffer()).append(Messages.strings[16][0])
					.append(numRaces).toString(), 64, offsetY + i, (byte) 0,
					itemColor);
			i += 11;
		}
		if (currentOption == 1) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		if (RevsMidlet.vibrate) {
			drawColoredText(g, Messages.strings[50][0], 64, offsetY + i, (byte) 0,
					itemColor);
		} else {
			drawColoredText(g, Messages.strings[51][0], 64, offsetY + i, (byte) 0,
					itemColor);
		}
		i += 11;
		if (currentOption == 2) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[38][0], 64, offsetY + i, (byte) 0,
				itemColor);
		i += 11;
		if (currentOption == 3) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[10][0], 64, offsetY + i, (byte) 0,
				itemColor);
		drawSelectBackKeys(g, true, 1, true, 1);
	}

	/**
	 * Works in two modes: currentOption 0 edits the three letters and 1 confirms. Up or down
	 * toggles the mode and writes the name into the table on entering 1. highEntryIndex must be a
	 * valid row here; state 23 is kept only when checkNewHighScore has placed the score.
	 */
	void drawHighEntry(Graphics g) {
		if (keyUp || keyDown) {
			cleanKeys();
			if (currentOption == 0) {
				currentOption = 1;
			} else {
				currentOption = 0;
			}
			if (currentOption == 1) {
				highScoreNames[cars[activeCarIndex].highEntryIndex] = getHighScoreText(nameLetters);
			}
		}
		if (currentOption == 0) {
			// letters cycle through A-Z, the space and, after the first letter, the end marker
			if (keyLeft) {
				cleanKeys();
				// Glyph 10 is the first letter and 35 the last. Moving left from 10 wraps to 37 in
				// slot 0 and to 48 in later slots. From 37 it skips 36 to reach 35, and from 48 it
				// skips 47 to reach 37.
				nameLetters[letterSlot]--;
				if (nameLetters[letterSlot] == 47) {
					nameLetters[letterSlot] = 37;
				} else if (nameLetters[letterSlot] == 36) {
					nameLetters[letterSlot] = 35;
				} else if (nameLetters[letterSlot] < 10) {
					if (letterSlot == 0) {
						nameLetters[letterSlot] = 37;
					} else {
						nameLetters[letterSlot] = 48;
					}
				}
			}
			if (keyRight) {
				cleanKeys();
				// Moving right from 35 skips 36 to reach 37. From 37, slot 0 wraps to 10 and later
				// slots go to 48, and from 48 it wraps to 10.
				nameLetters[letterSlot]++;
				if (nameLetters[letterSlot] == 38) {
					if (letterSlot == 0) {
						nameLetters[letterSlot] = 10;
					} else {
						nameLetters[letterSlot] = 48;
					}
				} else if (nameLetters[letterSlot] == 49) {
					nameLetters[letterSlot] = 10;
				} else if (nameLetters[letterSlot] >= 36) {
					nameLetters[letterSlot] = 37;
				}
			}
		}
		// The back key moves to the previous slot, or returns from confirm to editing.
		if (softkeys[1]) {
			cleanKeys();
			if (currentOption == 0) {
				if (letterSlot > 0) {
					letterSlot--;
				}
			} else {
				currentOption = 0;
			}
		}
		// Fire in confirm mode opens the scores with prevState 23, so drawScores draws only the
		// confirm key. Otherwise fire advances the slot, and in slot 2 it writes the name and
		// switches to confirm.
		if (keyFire || softkeys[0]) {
			cleanKeys();
			if (currentOption != 0) {
				prevState = 23;
				transitionTo((byte) 22);
				return;
			}
			// 48 is reachable only in slots 1 and 2, so this step back never makes letterSlot
			// negative. The slot reverts to 37.
			if (nameLetters[letterSlot] == 48) {
				nameLetters[letterSlot] = 37;
				letterSlot--;
			} else if (letterSlot == 2) {
				highScoreNames[cars[activeCarIndex].highEntryIndex] = getHighScoreText(nameLetters);
				currentOption = 1;
			} else {
				letterSlot++;
			}
		}
		for (int i = 0; i < Messages.strings[25].length; i++) {
			drawColoredText(g, Messages.strings[25][i], 64, 4 + 11 * i, (byte) 0, 0);
		}

		for (int j = 0; j < highScoreNames.length; j++) {
			// (frameCtr & 0xc) is 0 for 4 of every 16 frames, and the new row is hidden then, so
			// it blinks.
			if (cars[activeCarIndex].highEntryIndex != j
					|| (frameCtr & 0xc) != 0) {
				drawColoredText(g, highScoreNames[j], 39, 7 + offsetY + 13 * j,
						(byte) 0, 0);
				drawColoredText(g, highScores[j], 74, 7 + offsetY + 13 * j,
						(byte) -1, 2);
			}
		}

		if (currentOption == 0) {
			itemColor = 0;
		} else {
			itemColor = 1;
		}
		drawGlyphChar(g, nameLetters[0], 47, 96, itemColor);
		drawGlyphChar(g, nameLetters[1], 62, 96, itemColor);
		drawGlyphChar(g, nameLetters[2], 77, 96, itemColor);
		if (currentOption == 0) {
			drawColoredText(g, "_", 47 + letterSlot * 15, 98, (byte) -1,
					itemColor, 5);
			drawArrows(g, 25, 98, 15);
		}
		if (currentOption == 1) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		if (currentOption == 0) {
			if (letterSlot > 0) {
				drawSelectBackKeys(g, true, 1, true, 1);
			} else {
				drawSelectBackKeys(g, true, 1, false, 1);
			}
		} else {
			drawConfirmKeys(g, true, blinkColor, false, 1);
		}
	}

	/**
	 * i counts the opponents the player's car beats on points, with a tie won by the lower index;
	 * beating all three gives 3. It picks the strings[3] line and the furniture cell 64 + (3 - i)
	 * * 18 px into the image, so i = 3 shows the cell at 64.
	 */
	void drawRaceResult(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			// Leaving frees the trophy and furniture images.
			cleanKeys();
			transitionTo((byte) 23);
			furnitureImage = null;
			trophyImage = null;
			System.gc();
			return;
		}
		int i = 0;
		for (int j = 0; j < 4; j++) {
			if (j == activeCarIndex) {
				continue;
			}
			if (cars[activeCarIndex].points > cars[j].points) {
				i++;
			}
			if (cars[activeCarIndex].points == cars[j].points
					&& activeCarIndex < j) {
				i++;
			}
		}

		g.setClip(48, 20, 32, 32);
		// The trophy strip holds 32 px frames, stepped by animIndex, which wraps at 8 below.
		g.drawImage(trophyImage, 48 - animIndex * 32, 20, 0);
		drawColoredText(g, Messages.strings[3][i], 64, 58, (byte) 0, 2);
		drawColoredText(g, Messages.strings[9][0], 64, 76, (byte) 0, 2, 0);
		drawColoredText(g, Messages.strings[9][1], 64, 88, (byte) 0, 2);
		switch (Messages.language) {
		case 1:
			g.setClip(72, 75, 18, 11);
			g.drawImage(furnitureImage, 72 - (3 - i) * 18 - 64, 67, 0);
			break;

		case 2:
			g.setClip(79, 75, 18, 11);
			g.drawImage(furnitureImage, 79 - (3 - i) * 18 - 64, 67, 0);
			break;

		case 3:
			g.setClip(79, 75, 18, 11);
			g.drawImage(furnitureImage, 79 - (3 - i) * 18 - 64, 67, 0);
			break;

		case 4:
			g.setClip(71, 75, 18, 11);
			g.drawImage(furnitureImage, 71 - (3 - i) * 18 - 64, 67, 0);
			break;

		default:
			g.setClip(60, 74, 18, 11);
			g.drawImage(furnitureImage, 60 - (3 - i) * 18 - 64, 66, 0);
			break;
		}
		drawConfirmKeys(g, true, blinkColor, false, 1);
		animIndex++;
		if (animIndex >= 8) {
			animIndex = 0;
		}
	}

	/**
	 * Continuing needs the prize fully paid out. Once raceIndex has reached numRaces it opens the
	 * results (25); otherwise it opens the upgrades (18).
	 */
	void drawPrize(Graphics g) {
		if (checkPause()) {
			return;
		}
		if (cars[activeCarIndex].prize == 0 && (softkeys[0] || keyFire)) {
			cleanKeys();
			if (raceIndex >= numRaces) {
				transitionTo((byte) 25);
			} else {
				transitionTo((byte) 18);
			}
			return;
		}
		for (int i = 0; i < Messages.strings[14].length; i++) {
			drawColoredText(g, Messages.strings[14][i], 64, offsetY - 10 + 11 * i,
					(byte) 0, 3);
		}

		// While a prize remains, only the right softkey label is drawn, so no confirm label shows.
		if (cars[activeCarIndex].prize > 0) {
			drawColoredText(g, (new StringBuffer())
					.append(Messages.strings[15][0]).append(cars[activeCarIndex].prize).toString(), 64,
					36 + offsetY, (byte) 0, 2, 0);
			drawConfirmKeys(g, false, 1, true, 1);
		} else {
			drawConfirmKeys(g, true, blinkColor, true, 1);
		}
		drawColoredText(g, (new StringBuffer()).append(Messages.strings[45][0])
				.append(cars[activeCarIndex].money).toString(), 64, 50 + offsetY, (byte) 0,
				2, 0);
		drawColoredText(g, (new StringBuffer()).append(Messages.strings[48][0])
				.append(cars[activeCarIndex].score).toString(), 64, 61 + offsetY,
				(byte) 0, 2, 0);
		g.setClip(42 + offsetX, 11 + offsetY, 16, 16);
		// The car's frames lie 16 px apart after Car.spriteOffsets of the active car, and
		// animIndex steps through 16 of them.
		g.drawImage(carImage, 42 + offsetX - (Car.spriteOffsets[activeCarIndex] + (animIndex * 16)), 11 + offsetY, 0);
		animIndex++;
		if (animIndex >= 16) {
			animIndex = 0;
		}
		// the prize is paid out step by step into money and score
		if ((frameCtr & 1) == 0 && cars[activeCarIndex].prize > 0) {
			// Runs every second frame, so a prize of 20 pays out over 8 frames.
			cars[activeCarIndex].money += 5;
			cars[activeCarIndex].prize -= 5;
			cars[activeCarIndex].score += 50;
		}
	}

	/**
	 * Option 0 frees the spanner image and opens the next race intro (13). Options 1..3 each buy
	 * one level of boost, engine or drag for 100 money, up to level 4; with less than 100 money
	 * nothing happens.
	 */
	void drawUpgrades(Graphics g) {
		if (checkPause()) {
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			if (currentOption == 0) {
				spannerImage = null;
				System.gc();
				transitionTo((byte) 13);
				return;
			}
			if (cars[activeCarIndex].money >= 100) {
				switch (currentOption) {
				case 1:
					if (cars[activeCarIndex].boost < 4) {
						cars[activeCarIndex].boost++;
						cars[activeCarIndex].money -= 100;
					}
					break;

				case 2:
					if (cars[activeCarIndex].engine < 4) {
						cars[activeCarIndex].engine++;
						cars[activeCarIndex].money -= 100;
					}
					break;

				case 3:
					if (cars[activeCarIndex].drag < 4) {
						cars[activeCarIndex].drag++;
						cars[activeCarIndex].money -= 100;
					}
					break;

				default:
					break;
				}
			}
		}
		drawColoredText(g, Messages.strings[47][0], 64, 10, (byte) 0, 3);
		switch (Messages.language) {
		case 1:
		case 2:
		case 3:
		case 4:
			drawColoredText(g, (new StringBuffer()).append(Messages.strings[52][0])
					.append(cars[activeCarIndex].money).toString(), 2, 45, (byte) -1, 2);
			drawColoredText(g, Messages.strings[22][0], 126, 45, (byte) 1, 2);
			break;

		default:
			drawColoredText(g, (new StringBuffer()).append(Messages.strings[52][0])
					.append(cars[activeCarIndex].money).toString(), 8, 45, (byte) -1, 2);
			drawColoredText(g, Messages.strings[22][0], 63, 45, (byte) -1, 2);
			break;
		}
		g.setClip(56, 25, 16, 16);
		g.drawImage(carImage, 56 - (Car.spriteOffsets[activeCarIndex] + animIndex * 16), 25, 0);
		animIndex++;
		if (animIndex >= 16) {
			animIndex = 0;
		}
		g.setClip(0, 0, 128, 128);
		g.drawImage(spannerImage, 75 + offsetX, 78, 0);
		byte doneColor = currentOption == 0 ? blinkColor : (byte) 1;
		drawColoredText(g, Messages.strings[19][0], 64, 60, (byte) 0, doneColor, 0);
		byte turboColor = currentOption == 1 ? blinkColor : (byte) 1;
		drawColoredText(g, Messages.strings[54][0], 27 + offsetX, 75, (byte) 0, turboColor, 0);
		byte driverColor = currentOption == 2 ? blinkColor : (byte) 1;
		drawColoredText(g, Messages.strings[53][0], 27 + offsetX, 86, (byte) 0, driverColor, 0);
		byte aeroColor = currentOption == 3 ? blinkColor : (byte) 1;
		drawColoredText(g, Messages.strings[55][0], 27 + offsetX, 97, (byte) 0, aeroColor, 0);
		byte level = cars[activeCarIndex].boost;
		// Bar j shows rows 0..2 of arrowsImage when j is below the level and rows 3..5 otherwise,
		// so level 2 uses the first set for bars 0 and 1.
		for (int j = 0; j < 4; j++) {
			g.setClip(49 + 8 * j, 78, 9, 3);
			if (j <= level - 1) {
				g.drawImage(arrowsImage, 49 + 8 * j - 11, 78, 0);
			} else {
				g.drawImage(arrowsImage, 49 + 8 * j - 11, 75, 0);
			}
		}

		level = cars[activeCarIndex].engine;
		for (int k = 0; k < 4; k++) {
			g.setClip(49 + 8 * k, 89, 6, 3);
			if (k <= level - 1) {
				g.drawImage(arrowsImage, 49 + 8 * k - 11, 89, 0);
			} else {
				g.drawImage(arrowsImage, 49 + 8 * k - 11, 86, 0);
			}
		}

		level = cars[activeCarIndex].drag;
		for (int l = 0; l < 4; l++) {
			g.setClip(49 + 8 * l, 100, 6, 3);
			if (l <= level - 1) {
				g.drawImage(arrowsImage, 49 + 8 * l - 11, 100, 0);
			} else {
				g.drawImage(arrowsImage, 49 + 8 * l - 11, 97, 0);
			}
		}

		drawSoftkeys(g, true, true);
	}

	/**
	 * The arrow keys pick the track through moveMenu (0..3). The record shows with '.' for
	 * language 0 and ',' for the others, so 303 reads "30.3" or "30,3".
	 */
	void drawRecords(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			cleanKeys();
			transitionTo((byte) 4);
			return;
		}
		drawColoredText(g, Messages.strings[13][0], 64, 24, (byte) 0, 0);
		drawColoredText(g, (new StringBuffer()).append(Messages.strings[46][0])
				.append(" ").append(currentOption + 1).toString(), 64, 79, (byte) 0, 0, 0);
		if (Messages.strings[28].length > 1) {
			drawColoredText(g, Messages.strings[28][0], 64, 90, (byte) 0, 2);
			sb.setLength(0);
			sb.append(Messages.strings[28][1]);
			sb.append(recordTimes[trackIndices[currentOption]] / 10);
			if(Messages.language==0){
				sb.append('.');
			}else{
				sb.append(',');
			}
			sb.append(recordTimes[trackIndices[currentOption]] % 10);
			drawColoredText(g, sb.toString(), 64, 100, (byte) 0, 2);
		} else {
			sb.setLength(0);
			sb.append(Messages.strings[28][0]);
			sb.append(recordTimes[trackIndices[currentOption]] / 10);
			if(Messages.language==0){
				sb.append('.');
			}else{
				sb.append(',');
			}
			sb.append(recordTimes[trackIndices[currentOption]] % 10);
			drawColoredText(g, sb.toString(), 64, 90, (byte) 0, 2, 0);
		}
		g.setClip(32, 39, 64, 32);
		g.drawImage(mapsImage, 32 - trackIndices[currentOption] * 64, 39, 0);
		drawArrows(g, 40, 50, 10);
		drawSelectBackKeys(g, false, 1, true, blinkColor);
	}

	/**
	 * Both options reset raceIndex and every car. Option 0 sets gameMode 1 and starts from track
	 * 0, and option 1 sets gameMode 2.
	 */
	void drawMenuChoose(Graphics g) {
		if (softkeys[1]) {
			cleanKeys();
			transitionTo((byte) 4);
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			raceIndex = 0;
			if (currentOption == 0) {
				trackIndex = 0;
				gameMode = 1;
				transitionTo((byte) 11);
			} else {
				gameMode = 2;
				transitionTo((byte) 11);
			}
			for (int i = 0; i < 4; i++) {
				cars[i].reset();
			}
			return;
		}
		for (int i = 0; i < Messages.strings[42].length; i++) {
			drawColoredText(g, Messages.strings[42][i], 64, 34 + i * 11, (byte) 0, 0);
		}

		for (int j = 0; j < Messages.strings[2].length; j++) {
			byte color = 1;
			if (currentOption == j) {
				color = blinkColor;
			}
			drawColoredText(g, Messages.strings[2][j], 64, 64 + j * 11, (byte) 0, color);
		}

		drawSelectBackKeys(g, true, 1, true, 1);
	}

	/**
	 * The stats and sprite shown belong to car currentOption, and confirming makes it both the
	 * selected and the active car. gameMode 1 then opens the race intro, and other modes open
	 * track select.
	 */
	void drawCarSelect(Graphics g) {
		if (softkeys[1]) {
			cleanKeys();
			transitionTo((byte) 5);
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			activeCarIndex = selectedCarIndex = currentOption;
			if (gameMode == 1) {
				transitionTo((byte) 13);
			} else {
				transitionTo((byte) 12);
			}
			return;
		}
		for (int i = 0; i < Messages.strings[40].length; i++) {
			drawColoredText(g, Messages.strings[40][i], 64, 14 + i * 10, (byte) 0, 0);
		}

		drawColoredText(g, Messages.strings[54][0], 41, 67, (byte) -1, 0);
		drawColoredText(g, Messages.strings[53][0], 41, 78, (byte) -1, 0);
		drawColoredText(g, Messages.strings[55][0], 41, 89, (byte) -1, 0);
		byte level = cars[currentOption].boost;
		for (int j = 0; j < 4; j++) {
			g.setClip(49 + 8 * j, 70, 6, 3);
			if (j <= level - 1) {
				g.drawImage(arrowsImage, 49 + 8 * j - 11, 70, 0);
			} else {
				g.drawImage(arrowsImage, 49 + 8 * j - 11, 67, 0);
			}
		}

		level = cars[currentOption].engine;
		for (int k = 0; k < 4; k++) {
			g.setClip(49 + 8 * k, 81, 6, 3);
			if (k <= level - 1) {
				g.drawImage(arrowsImage, 49 + 8 * k - 11, 81, 0);
			} else {
				g.drawImage(arrowsImage, 49 + 8 * k - 11, 78, 0);
			}
		}

		level = cars[currentOption].drag;
		for (int l = 0; l < 4; l++) {
			g.setClip(49 + 8 * l, 92, 6, 3);
			if (l <= level - 1) {
				g.drawImage(arrowsImage, 49 + 8 * l - 11, 92, 0);
			} else {
				g.drawImage(arrowsImage, 49 + 8 * l - 11, 89, 0);
			}
		}

		g.setClip(56, 44, 16, 16);
		g.drawImage(carImage, 56 - (Car.spriteOffsets[currentOption]
				+ (animIndex * 16)), 44, 0);
		drawArrows(g, 20, 49, 16);
		drawSelectBackKeys(g, true, blinkColor, true, 1);
	}

	/**
	 * Shows eight lines of strings[5] starting at currentOption, with a scrollbar at x 115. The
	 * thumb moves 1 px per line by default and 3 px per 4 lines for languages 1 to 4, and its
	 * height depends on the language.
	 */
	void drawInstructions(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			cleanKeys();
			transitionTo((byte) 4);
			return;
		}
		g.setClip(0, 0, 128, 128);
		g.setColor(0xffffff);
		g.drawRect(115, 16, 5, 84);
		switch (Messages.language) {
		case 1:
			g.fillRect(117, currentOption / 4 * 3 + 18, 2, 18);
			break;

		case 2:
			g.fillRect(117, currentOption / 4 * 3 + 18, 2, 18);
			break;

		case 3:
			g.fillRect(117, currentOption / 4 * 3 + 18, 2, 11);
			break;

		case 4:
			g.fillRect(117, currentOption / 4 * 3 + 18, 2, 15);
			break;

		default:
			g.fillRect(117, currentOption + 18, 2, 7);
			break;
		}
		drawColoredText(g, Messages.strings[27][0], 64, 3, (byte) 0, 0);
		if (Messages.language == 4) {
			for (int i = 0; i < 8; i++) {
				drawColoredText(g, Messages.strings[5][currentOption + i], 3, 16 + 11 * i, (byte) -1, 2);
			}
		} else {
			for (int i = 0; i < 8; i++) {
				drawColoredText(g, Messages.strings[5][currentOption + i], 5, 16 + 11 * i, (byte) -1, 2);
			}
		}
		drawSelectBackKeys(g, false, 1, true, blinkColor);
	}

	/**
	 * Confirming an unlocked track starts the race at once (15), while on a locked one it is
	 * ignored. Back returns to car select.
	 */
	void drawTrackSelect(Graphics g) {
		if (softkeys[1]) {
			cleanKeys();
			transitionTo((byte) 11);
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			// trackLocked 0 means selectable. 1 locks the entry, and strings[29] blinks
			// instead.
			if (trackLocked[currentOption] == 0) {
				trackIndex = currentOption;
				autoDemoMode = false;
				transitionTo((byte) 15);
				return;
			}
		}
		for (int i = 0; i < Messages.strings[41].length; i++) {
			drawColoredText(g, Messages.strings[41][i], 64, 14 + i * 10, (byte) 0, 0, 0);
		}

		if (trackLocked[currentOption] == 1) {
			if ((frameCtr & 0xf) < 8) {
				drawColoredText(g, Messages.strings[29][0], 64, 84, (byte) 0, 2, 0);
			}
		} else {
			drawColoredText(g, (new StringBuffer())
					.append(Messages.strings[46][0]).append(" ").append(currentOption + 1).toString(), 64,
					84, (byte) 0, 2, 0);
		}
		g.setClip(32, 44, 64, 32);
		g.drawImage(mapsImage, 32 - trackIndices[currentOption] * 64, 44, 0);
		drawArrows(g, 40, 54, 10);
		if (trackLocked[currentOption] != 0) {
			drawSelectBackKeys(g, false, 1, true, blinkColor);
		} else {
			drawSelectBackKeys(g, true, blinkColor, true, 1);
		}
	}

	/**
	 * Uses the same scrolling layout as drawInstructions over strings[4], with the thumb moving 3
	 * px per line; any key returns to the options screen.
	 */
	void drawHelp(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			cleanKeys();
			transitionTo((byte) 8);
			return;
		}
		g.setClip(0, 0, 128, 128);
		g.setColor(0xffffff);
		g.drawRect(115, 16, 5, 84);
		if (Messages.language == 3) {
			g.fillRect(117, currentOption * 3 + 18, 2, 42);
		} else {
			g.fillRect(117, currentOption * 3 + 18, 2, 45);
		}
		drawColoredText(g, Messages.strings[10][0], 64, 3, (byte) 0, 0);
		for (int i = 0; i < 8; i++) {
			drawColoredText(g, Messages.strings[4][currentOption + i], 3, 16 + 11 * i, (byte) -1, 2);
		}
		drawSelectBackKeys(g, false, 1, true, blinkColor);
	}

	/**
	 * Wraps from 0 to menuMaxOption and back, except in the scrolling states 7 and 27, which stop
	 * at the ends. Any move on the main menu restarts its idle timer.
	 */
	void moveMenu() {
		if (keyUp || keyLeft) {
			cleanKeys();
			if (currentOption == 0) {
				if (state != 7 && state != 27) {
					currentOption = menuMaxOption;
				}
			} else {
				currentOption--;
			}
			if (state == 4) {
				stateStartTime = currentTime;
			}
		} else if (keyDown || keyRight) {
			cleanKeys();
			if (currentOption == menuMaxOption) {
				if (state != 7 && state != 27) {
					currentOption = 0;
				}
			} else {
				currentOption++;
			}
			if (state == 4) {
				stateStartTime = currentTime;
			}
		}
	}

	/**
	 * After 20000 ms without a move, the menu starts a demo race with a random track, gameMode and
	 * car; & 3 and & 1 on nextInt give 0..3 and 0..1 even for negative values. Otherwise confirm
	 * opens the screen for the highlighted option: options 0..5 go to states 5, 22, 6, 7, 8 and 9.
	 */
	void drawMenu(Graphics g) {
		if (checkPause()) {
			return;
		}
		// after 20 seconds without input a random demo race starts
		if (stateStartTime + 20000L <= currentTime) {
			trackIndex = (byte) (rnd.nextInt() & 3);
			if ((rnd.nextInt() & 1) == 0) {
				gameMode = 1;
			} else {
				gameMode = 2;
			}
			selectedCarIndex = activeCarIndex = rnd.nextInt() & 3;
			raceIndex = 0;
			autoDemoMode = true;
			for (int i = 0; i < 4; i++) {
				cars[i].reset();
			}

			transitionTo((byte) 15);
			return;
		}
		if (keyFire || softkeys[0]) {
			cleanKeys();
			prevState = 4;
			switch (currentOption) {
			case 0:
				transitionTo((byte) 5);
				break;

			case 1:
				transitionTo((byte) 22);
				break;

			case 2:
				transitionTo((byte) 6);
				break;

			case 3:
				transitionTo((byte) 7);
				break;

			case 4:
				transitionTo((byte) 8);
				break;

			case 5:
				transitionTo((byte) 9);
				break;
			}
			return;
		}
		g.setClip(0, 0, 128, 128);
		g.drawImage(logoImage, 64 - (logoImage.getWidth() >> 1), 10, 0);
		int j = 5;
		if (currentOption == 0) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[30][0], 64, 40 + j, (byte) 0, itemColor);
		if (currentOption == 1) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[26][0], 64, 51 + j, (byte) 0, itemColor);
		if (currentOption == 2) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[13][0], 64, 62 + j, (byte) 0, itemColor);
		if (currentOption == 3) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[27][0], 64, 73 + j, (byte) 0, itemColor);
		if (currentOption == 4) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[32][0], 64, 84 + j, (byte) 0, itemColor);
		if (currentOption == 5) {
			itemColor = blinkColor;
		} else {
			itemColor = 1;
		}
		drawColoredText(g, Messages.strings[36][0], 64, 95 + j, (byte) 0, itemColor);
		drawSoftkeys(g, true, true);
	}

	/**
	 * Any key opens the menu when the previous state was the intro, stops the MIDlet when it was a
	 * pause screen, and otherwise changes nothing.
	 */
	void drawNotice(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyLeft || keyRight || keyUp
				|| keyDown || keyFire) {
			cleanKeys();
			switch (prevState) {
			case 3:
				transitionTo((byte) 4);
				break;

			case 9:
			case 10:
				midlet.stop();
				break;

			default:
				break;
			}
		}
		for (int i = 0; i < Messages.strings[49].length; i++) {
			drawColoredText(g, Messages.strings[49][i], 64, 5 + 11 * i, (byte) 0, 2, 0);
		}
		drawConfirmKeys(g, true, blinkColor, false, 1);
	}

	/**
	 * glyph is the glyph column and color the color row, as in drawColoredText.
	 */
	void drawGlyphChar(Graphics g, int glyph, int x, int y, int color) {
		g.setClip(x, y, 6, 9);
		g.drawImage(fontImage, x - 6 * glyph, y - 9 * color, 0);
	}

	/**
	 * Draws text from the font strip, one 6x9 cell per character. Right alignment: "ABC" at x 127
	 * starts at 127 - 18 + 1 = 110, and its last glyph ends at 126. A character missing from the
	 * glyph string gets index -1, which places the strip 6 px right of the clip, so nothing shows.
	 */
	static void drawColoredText(Graphics g, String text, int x, int y, byte align, int color,
			int l) {
		// Glyphs are 6 px wide but advance 5 px (6 + spacing), so neighbours overlap by one column.
		int spacing = -1;
		// 0 centres on x, 1 right-aligns to x, any other value starts at x. Example: "ABC" centred
		// at 64 starts at 64 - 9 + 1 = 56, and its last glyph ends at 72.
		switch (align) {
		case 0:
			x = x
					- ((text.length() * 6) >> 1) - ((spacing * (text.length() - 2)) >> 1);
			break;

		case 1:
			x = x - text.length() * 6 - spacing * (text.length() - 2);
			break;

		default:
			break;
		}
		int start = 0;
		// a leading 'i' followed by a digit selects the font color row
		if (text.length() > 1 && text.charAt(0) == 'i'
				&& (text.charAt(1) >= '0') && (text.charAt(1) <= '9')) {
			start = 2;
			// "i2GO" draws "GO" in color row 2.
			color = text.charAt(1) - 48;
		}
		for (int n = start; n < text.length(); n++) {
			int glyph = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ,.!:-+()/@$_¬'ÀÙÁÉ¡ÍÑÓÚ "
					.indexOf(text.charAt(n));
			// the last glyph is the space and is not drawn
			if (glyph != "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ,.!:-+()/@$_¬'ÀÙÁÉ¡ÍÑÓÚ "
					.length() - 1) {
				g.setClip(x, y, 6, 9);
				// Column glyph of the font strip picks the glyph, and row color picks the color.
				// Each cell is 6x9.
				g.drawImage(fontImage, x - 6 * glyph, y - 9 * color, 0);
			}
			x += 6 + spacing;
		}

	}

	/**
	 * Passes 0 as the last argument.
	 */
	void drawColoredText(Graphics g, String text, int x, int y, byte align, int color) {
		drawColoredText(g, text, x, y, align, color, 0);
	}

	/**
	 * The arrows slide outward one pixel per frame and snap back after the given frames.
	 * animIndex is shared with other animations on the same screen.
	 */
	void drawArrows(Graphics g, int spread, int y, int frames) {
		// The left arrow moves left and the right arrow moves right by animIndex. With spread 40
		// and animIndex 3, the left clip starts at 21 and the right one at 104.
		g.setClip((64 - spread) - animIndex, y, 5, 9);
		g.drawImage(arrowsImage, (64 - spread) - animIndex, y, 0);
		g.setClip((64 + spread) + animIndex - 3, y, 5, 9);
		g.drawImage(arrowsImage, ((64 + spread) - 6) - 3 + animIndex, y, 0);
		animIndex++;
		if (animIndex >= frames) {
			animIndex = 0;
		}
	}

	/**
	 * After the final race the title is strings[18]. Otherwise the count of finished races
	 * replaces the 'X', and language 1 adds a suffix: "1ER" for 1 and "2EME" for 2. Leaving frees
	 * the furniture image and opens the prize screen (16).
	 */
	void drawLeaders(Graphics g) {
		if (checkPause()) {
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			furnitureImage = null;
			System.gc();
			transitionTo((byte) 16);
			return;
		}
		if (raceIndex >= numRaces) {
			drawColoredText(g, Messages.strings[18][0], 64, 10, (byte) 0, 3);
		} else {
			sb.setLength(0);
			if (Messages.language == 1) {
				sb.append(Messages.strings[11][0].substring(0,
						Messages.strings[11][0].indexOf('X')));
				if (raceIndex == 1) {
					sb.append(raceIndex + "ER");
				} else {
					sb.append(raceIndex + "EME");
				}
				sb.append(Messages.strings[11][0].substring(
						Messages.strings[11][0].indexOf('X') + 1,
						Messages.strings[11][0].length()));
			} else {
				sb.append(Messages.strings[11][0]);
				sb.setCharAt(Messages.strings[11][0].indexOf('X'), (char) (raceIndex + 48));
			}
			drawColoredText(g, sb.toString(), 64, 10, (byte) 0, 3);
		}
		drawColoredText(g, (new StringBuffer()).append(Messages.strings[48][0])
				.append(cars[activeCarIndex].score).toString(), 64,
				offsetY + 70, (byte) 0, 3);
		// k is the car's row: cars with more points, and cars with equal points and a lower index,
		// are placed above it. Points {3, 5, 3, 0} give rows 1, 0, 2, 3.
		for (int j = 0; j < 4; j++) {
			int k = 0;
			for (int l = 0; l < 4; l++) {
				if (l == j) {
					continue;
				}
				if (cars[l].points > cars[j].points) {
					k++;
				}
				if (cars[l].points == cars[j].points && l < j) {
					k++;
				}
			}

			// The player's row is drawn in 4 of every 8 frames, so it blinks.
			if (j != activeCarIndex || (frameCtr & 7) <= 3) {
				drawColoredText(g, Integer
						.toString(cars[j].points), 29 + offsetX, 4 + k
						* 16 + offsetY, (byte) -1, 2);
				if (Messages.language == 3 && cars[j].points == 1) {
					drawColoredText(g, Messages.strings[35][1], 42 + offsetX, 4
							+ k * 16 + offsetY, (byte) -1, 2, 0);
				} else {
					drawColoredText(g, Messages.strings[35][0], 42 + offsetX, 4
							+ k * 16 + offsetY, (byte) -1, 2, 0);
				}
				// Each row's car sprite is offset by 4 of the 16 frames, so the cars spin out of
				// step.
				int i1 = (animIndex + k * 4) % 16;
				g.setClip(4 + offsetX, offsetY + k * 16, 16, 16);
				g.drawImage(carImage, (4 + offsetX) - (Car.spriteOffsets[j] + (i1 * 16)),
						offsetY + k * 16, 0);
				g.setClip(80 + offsetX, 3 + k * 16 + offsetY, 18, 8);
				g.drawImage(furnitureImage, (80 + offsetX) - k * 18 - 64,
						(2 + k * 16 + offsetY) - 8, 0);
			}
		}

		drawConfirmKeys(g, true, blinkColor, true, 1);
		animIndex++;
		if (animIndex >= 16) {
			animIndex = 0;
		}
	}

	/**
	 * Any key returns to the menu and clears highEntryIndex. A new entry blinks as it does in
	 * drawHighEntry. When coming from high score entry (prevState 23), only the confirm key is
	 * drawn.
	 */
	void drawScores(Graphics g) {
		if (softkeys[0] || softkeys[1] || keyFire) {
			cleanKeys();
			cars[activeCarIndex].highEntryIndex = -1;
			transitionTo((byte) 4);
			return;
		}
		for (int i = 0; i < Messages.strings[17].length; i++) {
			drawColoredText(g, Messages.strings[17][i], 64, 11 + 11 * i, (byte) 0, 0);
		}

		for (int j = 0; j < highScoreNames.length; j++) {
			if (cars[activeCarIndex].highEntryIndex != j
					|| (frameCtr & 0xc) != 0) {
				drawColoredText(g, highScoreNames[j], 39, 14 + offsetY + 13 * j,
						(byte) 0, 2);
				drawColoredText(g, highScores[j], 74, 14 + offsetY + 13 * j,
						(byte) -1, 3);
			}
		}

		if (prevState == 23) {
			drawConfirmKeys(g, true, blinkColor, false, 1);
		} else {
			drawSelectBackKeys(g, false, 1, true, blinkColor);
		}
	}

	/**
	 * Rows are ranked by position value: a car with a larger position is drawn higher, and ties go
	 * to the lower index. Confirm opens the standings (17), which apply the race results because
	 * the state being left is 26.
	 */
	void drawPositions(Graphics g) {
		if (checkPause()) {
			return;
		}
		if (softkeys[0] || keyFire) {
			cleanKeys();
			transitionTo((byte) 17);
			return;
		}
		drawColoredText(g, Messages.strings[37][0], 64, offsetY - 11, (byte) 0, 0);
		sb.setLength(0);
		sb.append(Messages.strings[23][0]);
		sb.setCharAt(Messages.strings[23][0].indexOf('X'), (char) (raceIndex + 1 + 48));
		sb.setCharAt(Messages.strings[23][0].lastIndexOf('X'), (char) (numRaces + 48));
		drawColoredText(g, sb.toString(), 64, offsetY + 3, (byte) 0, 2);
		for (int j = 0; j < 4; j++) {
			boolean visible = true;
			int k = 0;
			for (int l = 0; l < 4; l++) {
				if (l == j) {
					continue;
				}
				if (cars[l].position > cars[j].position) {
					k++;
				}
				if (cars[l].position == cars[j].position && l < j) {
					k++;
				}
			}

			if (j == activeCarIndex && (frameCtr & 7) > 3) {
				visible = false;
			}
			if (visible) {
				int i1 = (animIndex + k * 4) % 16;
				g.setClip(30, 50 + k * 16, 16, 16);
				g.drawImage(carImage, 30 - (Car.spriteOffsets[j] + (i1 * 16)),
						50 + k * 16, 0);
				g.setClip(80, k * 16 + 52, 18, 9);
				g.drawImage(furnitureImage, 80 - k * 18 - 64, (52 + k * 16) - 8,
						0);
			}
		}

		drawConfirmKeys(g, true, blinkColor, true, 1);
		animIndex++;
		if (animIndex >= 16) {
			animIndex = 0;
		}
	}

	void drawSoftkeys(Graphics g, boolean left, boolean right) {
		if (left) {
			drawColoredText(g, Messages.strings[39][0], 2, 118, (byte) -1, 1, 0);
		}
		if (right) {
			drawColoredText(g, Messages.strings[36][0], 127, 118, (byte) 1, 1, 0);
		}
	}

	/**
	 * drawSoftkeys, drawConfirmKeys and drawSelectBackKeys all draw the two softkey labels on row
	 * 118, left-aligned at x 2 and right-aligned at x 127. They differ only in the strings used
	 * and in whether the colors are passed in.
	 */
	void drawConfirmKeys(Graphics g, boolean left, int leftColor, boolean right, int rightColor) {
		if (left) {
			drawColoredText(g, Messages.strings[31][0], 2, 118, (byte) -1, leftColor, 0);
		}
		if (right) {
			drawColoredText(g, Messages.strings[36][0], 127, 118, (byte) 1, rightColor, 0);
		}
	}

	void drawSelectBackKeys(Graphics g, boolean left, int leftColor, boolean right, int rightColor) {
		if (left) {
			drawColoredText(g, Messages.strings[39][0], 2, 118, (byte) -1, leftColor, 0);
		}
		if (right) {
			drawColoredText(g, Messages.strings[12][0], 127, 118, (byte) 1, rightColor, 0);
		}
	}

	/**
	 * Reverses the glyph lookup in drawColoredText, turning each index into its character, so {10,
	 * 10, 10} gives "AAA". An index outside the string throws StringIndexOutOfBoundsException.
	 */
	String getHighScoreText(byte[] offsets) {
		sb.setLength(0);
		for (int i = 0; i < offsets.length; i++) {
			sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ,.!:-+()/@$_¬'ÀÙÁÉ¡ÍÑÓÚ "
					.charAt(offsets[i]));
		}

		return sb.toString();
	}

	/**
	 * highEntryIndex counts the table scores strictly greater than the player's, so a tie places
	 * the player above. With the default table a score of 5000 gets index 3: rows 3 and below
	 * shift down one, the last drops off, and "???" fills row 3 until a name is entered. A score
	 * below all five gives index 5, which resets to -1 and returns false.
	 */
	static boolean checkNewHighScore() {
		cars[activeCarIndex].highEntryIndex = 0;
		for (int i = 0; i < highScores.length; i++) {
			if (Integer.parseInt(highScores[i]) > cars[activeCarIndex].score) {
				cars[activeCarIndex].highEntryIndex++;
			}
		}
		if (cars[activeCarIndex].highEntryIndex < highScores.length) {
			for (int i = highScores.length - 1; i > cars[activeCarIndex].highEntryIndex; i--) {
				highScores[i] = highScores[i - 1];
				highScoreNames[i] = highScoreNames[i - 1];
			}
			highScores[cars[activeCarIndex].highEntryIndex] = Integer.toString(cars[activeCarIndex].score);
			highScoreNames[cars[activeCarIndex].highEntryIndex] = "???";
			return true;
		}
		cars[activeCarIndex].highEntryIndex = -1;
		return false;
	}

	/**
	 * Restores the five default scores and names, unlocks only track 0, sets the record times, and
	 * sets vibration on and 8 races. Runs in the constructor and from the reset confirm screen.
	 */
	static void resetToDefaults() {
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = new String(defaultHighScores[i]);
		}

		for (int j = 0; j < highScoreNames.length; j++) {
			highScoreNames[j] = new String(defaultHighScoreNames[j]);
		}

		trackLocked[0] = 0;
		for (int l = 1; l < trackLocked.length; l++) {
			trackLocked[l] = 1;
		}

		recordTimes[0] = 253;
		recordTimes[1] = 303;
		recordTimes[2] = 315;
		recordTimes[3] = 345;
		RevsMidlet.vibrate = true;
		numRaces = 8;
	}

	protected void showNotify() {
	}

	/**
	 * Hiding the canvas during a race sends a demo race back to the menu. A player's race is
	 * paused into state 10 with the RaceHud flags set, so the pause heading uses strings[34].
	 */
	protected void hideNotify() {
		if (state == 15) {
			if (autoDemoMode) {
				autoDemoMode = false;
				switchScene((byte) 4);
			} else {
				currentOption = 0;
				RaceHud.interrupted = true;
				RaceHud.suspended = true;
				state = 10;
			}
		}
	}

	/**
	 * The back key opens a pause screen, 9 over the main menu and 10 elsewhere. Returning true
	 * tells the caller to skip the rest of its frame.
	 */
	boolean checkPause() {
		if (softkeys[1]) {
			cleanKeys();
			prevState = state;
			if (state == 4) {
				transitionTo((byte) 9);
			} else {
				transitionTo((byte) 10);
			}
			return true;
		} else {
			return false;
		}
	}

	static void cleanKeys() {
		softkeys[1] = softkeys[0] = keyFire = keyRight = keyLeft = keyDown = keyUp = false;
	}

	/**
	 * Key codes -6 and -7 are handled before getGameAction, so they set only softkeys and never a
	 * game action flag. Other keys map through the Canvas constants UP, DOWN, LEFT, RIGHT and
	 * FIRE.
	 */
	public void keyPressed(int keyCode) {
		boolean gameKey = true;
		switch (keyCode) {
		case -7:
			softkeys[1] = true;
			gameKey = false;
			break;

		case -6:
			softkeys[0] = true;
			gameKey = false;
			break;
		}
		if (gameKey) {
			switch (getGameAction(keyCode)) {
			case 1:
				keyUp = true;
				break;

			case 6:
				keyDown = true;
				break;

			case 2:
				keyLeft = true;
				break;

			case 5:
				keyRight = true;
				break;

			case 8:
				keyFire = true;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Mirrors keyPressed, clearing the flag of the released key.
	 */
	public void keyReleased(int keyCode) {
		boolean gameKey = true;
		switch (keyCode) {
		case -7:
			softkeys[1] = false;
			gameKey = false;
			break;

		case -6:
			softkeys[0] = false;
			gameKey = false;
			break;
		}
		if (gameKey) {
			switch (getGameAction(keyCode)) {
			case 1:
				keyUp = false;
				break;

			case 6:
				keyDown = false;
				break;

			case 2:
				keyLeft = false;
				break;

			case 5:
				keyRight = false;
				break;

			case 8:
				keyFire = false;
				break;
			}
		}
	}

	/**
	 * Each pass stamps currentTime, requests a full repaint, and then waits 1 ms minus the time
	 * the request took, or yields if it took 1 ms or more. The loop ends when stopThread replaces
	 * thread or the wait is interrupted.
	 */
	public void run() {
		Thread current = Thread.currentThread();
		try {
			while (current == thread) {
				currentTime = System.currentTimeMillis();
				if (!suspended && isShown()) {
					repaint(0, 0, getWidth(), getHeight());
				}
				long elapsed = System.currentTimeMillis() - currentTime;
				// Only a repaint that took under 1 ms sleeps. 1 - elapsed is then at least 1, so
				// wait never gets 0, which would block until notified.
				if (elapsed < 1L) {
					// wait needs the canvas monitor, which the synchronized block takes.
					synchronized (this) {
						wait(1L - elapsed);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException _ex) {
		}
	}

	/**
	 * Clearing thread makes run exit after its current pass.
	 */
	public synchronized void stopThread() {
		thread = null;
	}
}
