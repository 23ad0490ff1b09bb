/*
 * Runs a tile-based platform level on a full-screen GameCanvas. A thread started by start()
 * repeatedly calls render, flushGraphics and a sleep of gameDelay milliseconds, and render both
 * advances the game and draws it. Key callbacks only set flags such as actionPressed, paused and
 * menuSelection, which the next render pass reads and clears, so input is acted on in the game
 * thread. Each frame shows exactly one of these: the game-over box, the rank screen, dialogue
 * pages, the level intro card, the pause menu or live play. Live play runs updatePlayer, then
 * scrollMap, then paints the Level; progress is read from and written to the shared SettingsStore.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, CommandListener {

	Command menuCommand = null;
	MainMidlet midlet = null;
	Thread thread = null;
	boolean running = false;
	/**
	 * Static, so it is shared by every screen instance; initResources creates and starts one only
	 * when none exists, and cleanup closes it and sets it back to null.
	 */
	private static SoundPlayer soundPlayer = null;
	Level level = null;
	/**
	 * Static; assigned in the constructor and set to null by cleanup, so the next screen must be
	 * constructed with its own store.
	 */
	static SettingsStore settings = null;
	int width;
	int height;
	/**
	 * playerX/playerY are the player's on-screen position in pixels. The map's own scroll offset
	 * comes from level.getScrollX()/getScrollY(), so world position is playerX + getScrollX() and
	 * playerY + getScrollY().
	 */
	int levelIndex, coins = 50, animFrame = 0, playerX = 0, playerY = 0, velocity = 0, moveStep = 3, mapWidth, mapHeight, facing = 0;
	/**
	 * animState stays -1 until initResources sets it to 0. attemptLimit comes from
	 * level.getTries(), and -1 means there is no limit on tries. jumpHeight is the starting upward
	 * velocity and jumpStep is the horizontal step used while rising.
	 */
	int animState = -1, bonus = 0, hudTimer = 0, lives = 2, jumpHeight = 12, jumpStep = 4, maxLevel, menuSelection = 0, attempts = 0;
	/**
	 * gameDelay is the sleep per frame in ms, kept within 1..30 by keyPressed. detail is kept
	 * within 1..2. listStart..listEnd is an inclusive range of Dialogue line indices.
	 */
	int attemptLimit = 0, gameDelay = 30, detail = 2, listStart = 0, listEnd = 0, starsCollected = 0, deaths = 0, misfires = 0, levelStars = 0;
	int midY = 0, midX = 0, totalStars = 0;
	boolean gameOver = false;
	/**
	 * actionPressed and actionConsumed make one FIRE press act once. keyPressed sets
	 * actionPressed, the handler that uses it clears it and sets actionConsumed, and only
	 * keyReleased clears actionConsumed again, so holding FIRE does not repeat an action.
	 */
	boolean actionConsumed = false, musicEnabled = false, jumping = false, rolling = false, levelIntro = false;
	boolean paused = false, actionPressed = false, showingDialogue = false, slamming = false, showingRank = false;
	private StringBuffer textBuffer = null;
	private char[] textChars = null;
	private char rank;
	private static final int fontHeight = Resources.smallFont.getHeight();
	/**
	 * The dialogue panel is five small-font lines tall, which matches the five lines render shows
	 * per page.
	 */
	private static final int panelHeight = fontHeight * 5;
	Image backgroundImage = null;
	Image coinIcon = null;
	Image lifeIcon = null;
	Image portraitImage = null;
	AnimatedSprite playerSprite = null;
	AnimatedSprite effectSprite = null;
	private Random random = null;

	public GameScreen2(MainMidlet midlet, int levelNum, SettingsStore settingsStore, boolean playMusic, Level level) {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which hold all of
		// the input handling.
		super(false);
		this.midlet = midlet;
		musicEnabled = playMusic;
		try {
			settings = settingsStore;
			this.level = level;
			// If loading throws, the error is shown but construction continues, and the field
			// defaults (50 coins, 2 lives) are used.
			settings.load();
			lives = settings.getLives();
			coins = settings.getCoinCount();
			maxLevel = settings.getUnlockedLevel();
			totalStars = settings.getTotalScore();
		} catch (Exception e1) {
			midlet.showError("Canvas Main", e1);
		}
		levelIndex = levelNum;
		// Levels 0, 9, 16 and 23 open with a story dialogue. checkTileCollisions repeats the 9 and
		// 16 ranges when those levels are reached in play, and the rank screen repeats the level
		// 23 choice.
		if (levelIndex == 0) {
			showingDialogue = true;
			listStart = 0;
			listEnd = 9;
		}
		if (levelIndex == 9) {
			showingDialogue = true;
			listStart = 10;
			listEnd = 19;
		}
		if (levelIndex == 16) {
			showingDialogue = true;
			listStart = 20;
			listEnd = 34;
		}
		if (levelIndex == 23) {
			showingDialogue = true;
			if (totalStars > (levelIndex * 3)) {
				listStart = 35;
				listEnd = 64;
			} else if (totalStars > (levelIndex * 2)) {
				listStart = 65;
				listEnd = 79;
			} else if (totalStars > levelIndex) {
				listStart = 80;
				listEnd = 94;
			} else {
				listStart = 95;
				listEnd = 109;
			}
		}
		menuCommand = new Command("Menu", Command.SCREEN, 1);
		addCommand(menuCommand);
		setCommandListener(this);
		setFullScreenMode(true);
		// Read after setFullScreenMode(true), so width and height are the full-screen area that
		// the HUD and scroll limits use.
		width = getWidth();
		height = getHeight();
		// Screen centre. For example, a height of 320 gives midY 160. Movement code lets the
		// player walk on screen up to the centre and then scrolls the map instead.
		midY = height >> 1;
		midX = width >> 1;
		initResources();
	}

	/**
	 * Builds the sprites, images and level. Any exception is reported through showError, but the
	 * position, counters and levelIntro flag below are reset regardless, so the first frame shows
	 * the intro card.
	 */
	private void initResources() {
		try {
			random = new Random(System.currentTimeMillis());
			if (musicEnabled && soundPlayer == null) {
				soundPlayer = new SoundPlayer();
				soundPlayer.play("b.mid", -1);
			}
			textBuffer = new StringBuffer();
			textChars = new char[128];
			// Frames are 32x32; selectAnimation uses frame indices 0 to 23 of this strip.
			playerSprite = new AnimatedSprite(Image.createImage("/h.png"), 32, 32, 24);
			effectSprite = new AnimatedSprite(Image.createImage("/l.png"), 32, 32, 4);
			effectSprite.setVisible(false);
			// Each of the four effect frames is repeated three times, so the effect advances one
			// image every three nextFrame calls.
			int[] effectFrames = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 };
			effectSprite.setFrames(effectFrames, 12);
			coinIcon = Image.createImage("/d.png");
			lifeIcon = Image.createImage("/e.png");
			portraitImage = Image.createImage("/k.png");
			// pick one of two background images at random
			int backgroundChoice;
			// nextInt() % 2 is -1, 0 or 1, because the remainder keeps the sign. -1 is raised to
			// 0, so 0 selects j.png and 1 selects i.png.
			if ((backgroundChoice = random.nextInt() % 2) < 0) {
				backgroundChoice = 0;
			}
			if (backgroundChoice > 1) {
				backgroundChoice = 1;
			}
			if (backgroundChoice == 0) {
				backgroundImage = Image.createImage("/j.png");
			} else {
				backgroundImage = Image.createImage("/i.png");
			}
			// selectAnimation reads playerSprite's delay, so it must run after the sprite is
			// created.
			animState = 0;
			selectAnimation(animState);
			// The viewport is set before loadLevel. pickupCount is read after loading, so
			// levelStars is this level's star total, which the rank uses later.
			level.setViewport(width, height);
			level.loadLevel(levelIndex);
			levelStars = level.pickupCount;
			mapWidth = level.getPixelWidth();
			mapHeight = level.getPixelHeight();
			attemptLimit = level.getTries();
		} catch (Exception e) {
			logError(e);
			midlet.showError("setup", e);
		}
		playerX = 0;
		playerY = 0;
		attempts = 0;
		deaths = 0;
		starsCollected = 0;
		misfires = 0;
		rank = ' ';
		levelIntro = true;
	}

	/**
	 * The animation is chosen from the state (0 = walking, 1 = airborne or rolling) and from the
	 * sprite delay, which stores the facing: 0 means right and 2 means left. Any other delay value
	 * falls back to the right-walking frames.
	 */
	private void selectAnimation(int state) {
		int animSelect = 0;
		if (state == 0 && playerSprite.getDelay() == 0) {
			animSelect = 0;
		}
		if (state == 0 && playerSprite.getDelay() == 2) {
			animSelect = 2;
		}
		if (state == 1 && playerSprite.getDelay() == 0) {
			animSelect = 1;
		}
		if (state == 1 && playerSprite.getDelay() == 2) {
			animSelect = 3;
		}
		// Frames 0-3 are the right walk, with each frame held for four ticks. Frames 4-11 are the
		// right airborne roll. Frames 20-23 and 12-19 are the same two cycles played in reverse
		// for the left-facing direction.
		if (animSelect == 0) {
			int[] frames = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 };
			playerSprite.setFrames(frames, 16);
			return;
		}
		if (animSelect == 1) {
			int[] frames = { 4, 5, 6, 7, 8, 9, 10, 11 };
			playerSprite.setFrames(frames, 8);
			return;
		}
		if (animSelect == 2) {
			int[] frames = { 23, 23, 23, 23, 22, 22, 22, 22, 21, 21, 21, 21, 20, 20, 20, 20 };
			playerSprite.setFrames(frames, 16);
			return;
		}
		if (animSelect == 3) {
			int[] frames = { 19, 18, 17, 16, 15, 14, 13, 12 };
			playerSprite.setFrames(frames, 8);
			return;
		}
	}

	// maps a raw tile id to its gameplay category; pickup tiles also set the bonus value
	private int classifyTile(int tile) {
		// Checks run in order and a later match overwrites r. Unmatched ids, such as 0, 60-64, 69,
		// 72, 74, 83, 88, 93, 101 and anything above 102, fall through as 0. bonus is changed only
		// for ids 70, 75-80 and 84-86; otherwise it keeps its last value.
		int r = 0;
		if (tile >= 45 && tile <= 59) {
			r = 0;
		}
		if (tile >= 1 && tile <= 44) {
			r = 1;
		}
		if (tile == 68) {
			r = 2;
		}
		if (tile == 71) {
			r = 3;
		}
		if (tile == 73) {
			r = 4;
		}
		if (tile == 82) {
			r = 5;
		}
		if (tile == 87) {
			r = 6;
		}
		if (tile == 90) {
			r = 7;
		}
		if (tile == 91) {
			r = 8;
		}
		if (tile == 92) {
			r = 9;
		}
		if (tile == 100) {
			r = 10;
		}
		if (tile == 102) {
			r = 11;
		}
		if (tile == 70) {
			r = 15;
			bonus = 5;
		}
		if (tile == 84) {
			r = 15;
			bonus = 10;
		}
		if (tile == 85) {
			r = 15;
			bonus = 15;
		}
		if (tile == 86) {
			r = 15;
			bonus = 25;
		}
		if (tile == 89) {
			r = 16;
		}
		if (tile >= 65 && tile <= 67) {
			r = 21;
		}
		if (tile >= 94 && tile <= 99) {
			r = 21;
		}
		if (tile >= 75 && tile <= 80) {
			r = 22;
			bonus = 10;
		}
		if (tile == 81) {
			r = 30;
		}
		return r;
	}

	/**
	 * Tiles 39-42, soft sand, are cleared by a slam. They are a subset of the solid range 1-44.
	 */
	private boolean isSoftSand(int tileX, int tileY) {
		if (level.getTile(tileX, tileY) >= 39 && level.getTile(tileX, tileY) <= 42) {
			return true;
		}
		return false;
	}

	/**
	 * offsetX and offsetY are the map scroll offsets. Tile coordinates are (pixel + offset) >> 4 because
	 * tiles are 16 px; + has higher precedence than >>, so the whole sum is shifted. The sprite is
	 * 32x32, and +16 gives its centre column and row.
	 */
	private void checkTileCollisions(int offsetX, int offsetY) {
		// Facing right, the probe is the tile just past the sprite's right edge at mid-height. For
		// example, playerX 200, playerY 100 and offsets 48 and 0 probe tile ((200+32+48)>>4,
		// (100+16)>>4) = (17, 7). A solid tile, the screen edge or the map edge reverses the
		// direction.
		if (facing == 0) {
			if (classifyTile(level.getTile(playerX + 32 + offsetX >> 4, playerY + 16 + offsetY >> 4)) == 1 || playerX + 32 >= width || playerX + 32 >= mapWidth) {
				facing = 1;
				playerSprite.setDelay(2);
				selectAnimation(animState);
			}
		} else if (facing == 1) {
			if (classifyTile(level.getTile(playerX + offsetX >> 4, playerY + 16 + offsetY >> 4)) == 1 || playerX <= 0) {
				facing = 0;
				playerSprite.setDelay(0);
				selectAnimation(animState);
			}
		}
		int t;
		// The centre tile is classified once into t. The else-if chain then tests categories from
		// highest to lowest: 30 is the exit, 21 and above are hazards and breakables, 15-16 are
		// pickups, 7-9 are switches and 2-11 are action tiles.
		if ((t = classifyTile(level.getTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4))) == 30) {
			try {
				playerSprite.setVisible(false);
				// The level advances in place. The level 23 dialogue is not chosen here, because
				// totalStars changes only when the rank screen is accepted.
				level.resetCounters();
				levelIndex++;
				level.loadLevel(levelIndex);
				if (levelIndex == 9) {
					showingDialogue = true;
					listStart = 10;
					listEnd = 19;
				}
				if (levelIndex == 16) {
					showingDialogue = true;
					listStart = 20;
					listEnd = 34;
				}
				// rank for the finished level from stars, deaths and misfires
				if (starsCollected >= levelStars - 5 && deaths <= 2 && misfires <= 5) {
					rank = 'A';
				} else if (starsCollected >= levelStars - 10 && deaths <= 4 && misfires <= 10) {
					rank = 'B';
				} else if (starsCollected >= levelStars - 15 && deaths <= 10 && misfires <= 15) {
					rank = 'C';
				} else {
					rank = 'D';
				}
				mapWidth = level.getPixelWidth();
				mapHeight = level.getPixelHeight();
				attemptLimit = level.getTries();
				hudTimer = 0;
				rolling = false;
				levelIntro = true;
				showingRank = true;
				jumping = false;
				attempts = 0;
				playerX = 0;
				playerY = 0;
				facing = 0;
				playerSprite.setDelay(0);
				slamming = false;
				effectSprite.setVisible(false);
				playerSprite.setPosition(playerX, playerY);
			} catch (Exception ex) {
				logError(ex);
			}
		} else if (t >= 21 && level.getTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4) != 0) {
			// Rolling into a breakable tile (category 22) pays its bonus of 10 and removes it.
			// Touching it any other way counts as a death, like other hazards.
			if (t == 22 && rolling) {
				hudTimer = 0;
				coins += bonus;
				level.setTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4, 0);
			} else {
				// Tries are counted only when the level sets a limit. For example, with a limit of
				// 3 the third death ends the game. Otherwise a death costs a life, then 100 coins
				// when no lives remain, and it is game over when neither is left.
				if (attemptLimit != -1) {
					attempts++;
				}
				if (attemptLimit != -1 && attempts >= attemptLimit) {
					gameOver = true;
				} else {
					if (lives > 0) {
						lives--;
					} else {
						if (coins >= 100) {
							coins -= 100;
						} else {
							gameOver = true;
						}
					}
				}
				// After a death the player returns to the screen origin facing right, with
				// movement states cleared and the level's counters reset.
				hudTimer = 0;
				deaths++;
				level.resetCounters();
				rolling = false;
				jumping = false;
				slamming = false;
				effectSprite.setVisible(false);
				playerX = 0;
				playerY = 0;
				facing = 0;
				playerSprite.setDelay(0);
				playerSprite.setPosition(playerX, playerY);
			}
		} else if (t >= 15) {
			// The tile is replaced with 0 so it is collected only once. Category 16 gives a life;
			// other pickups add the bonus set by classifyTile and count a star toward the rank.
			if (level.getTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4) != 0) {
				hudTimer = 0;
				if (t == 16) {
					lives++;
				} else {
					coins += bonus;
					starsCollected++;
				}
				level.setTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4, 0);
			}
		} else if (t >= 7 && t <= 9) {
			// switch tile: clears all matching barrier tiles on the map
			if (level.getTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4) != 93) {
				int sw = 0;
				if (t == 7) {
					sw = 94;
				} else if (t == 8) {
					sw = 96;
				} else if (t == 9) {
					sw = 98;
				}
				for (int y = mapHeight >> 4; --y >= 0;) {
					for (int x = mapWidth >> 4; --x >= 0;) {
						if (level.getTile(x, y) == sw || level.getTile(x, y) == (sw + 1)) {
							level.setTile(x, y, 0);
						}
					}
				}
				level.setTile(playerX + 16 + offsetX >> 4, playerY + 16 + offsetY >> 4, 93);
			}
		} else if (t >= 2) {
			// Categories 6 and 4 act on contact. The others below need a fresh FIRE press while
			// the player is over the tile.
			if (t == 6) {
				// A spring: jumpStep 0 makes updateJump set moveStep to 0, so the jump is straight
				// up with a starting velocity of 15.
				jumping = true;
				jumpStep = 0;
				jumpHeight = 15;
				velocity = jumpHeight;
			}
			if (t == 4) {
				rolling = false;
				if (!slamming) {
					effectSprite.setVisible(false);
				}
			}
			if (actionPressed && !actionConsumed) {
				// Category 2 is a forward jump moving 4 px per frame, and category 5 is a
				// straight-up jump of the same height.
				if (t == 2) {
					jumping = true;
					jumpStep = 4;
					jumpHeight = 12;

					velocity = jumpHeight;
				}
				if (t == 5) {
					jumping = true;
					jumpStep = 0;
					jumpHeight = 12;
					velocity = jumpHeight;
				}
				// Rolling lets the player break category-22 tiles and keeps the effect sprite
				// showing until a category-4 tile or a death ends it.
				if (t == 3) {
					if (animState != 1) {
						animState = 1;
						selectAnimation(animState);
					}
					rolling = true;
					effectSprite.setVisible(true);
				}
				if (t == 10) {
					if (facing == 0) {
						facing = 1;
						playerSprite.setDelay(2);
						selectAnimation(animState);
					} else {
						facing = 0;
						playerSprite.setDelay(0);
						selectAnimation(animState);
					}
				}
				if (t == 11) {
					jumping = false;
					jumpStep = 0;
					velocity = jumpHeight;
					slamming = true;
					// Slamming stops horizontal movement until the player lands. updatePlayer then
					// clears any soft sand under the sprite.
					moveStep = 0;
					effectSprite.setVisible(true);
				}
				actionPressed = false;
				actionConsumed = true;
			}
		}
		// fire pressed without a matching tile counts as a misfire
		if (actionPressed && !actionConsumed) {
			// A misfire costs 10 coins. With fewer coins it costs nothing while a life remains,
			// but with 0 lives it ends the game. It is counted for the rank either way.
			hudTimer = 0;
			if (coins >= 10) {
				coins -= 10;
			} else {
				if (!(lives > 0)) {
					gameOver = true;
				}
			}
			actionPressed = false;
			actionConsumed = true;
			misfires++;
		}
	}

	/**
	 * velocity is pixels per frame. Falling speeds up by 1 per frame to at most 8. Rising starts
	 * at jumpHeight and slows by 1 per frame, and jumping ends when it reaches 0. From 12 the
	 * total rise is 11+10+...+1 = 66 px, shared between screen movement and map scrolling.
	 */
	private void updateJump(int offsetX, int offsetY) {
		if (!jumping) {
			if (velocity < 8) {
				velocity++;
			}
			if (slamming) {
				moveStep = 0;
			} else {
				moveStep = 1;
			}
			// The sprite falls on screen only while above the centre, or once the map is scrolled
			// to its bottom. Otherwise scrollMap scrolls the map down by the same velocity.
			if (playerY + 16 < midY || (offsetY >= mapHeight - height && playerY + 32 < height)) {
				playerY += velocity;
			}
		} else {
			if (velocity > 0) {
				velocity--;
			} else {
				jumping = false;
			}
			moveStep = jumpStep;
			// A solid tile above the head stops the upward movement, but velocity still counts
			// down, so the jump ends on schedule.
			if (classifyTile(level.getTile(playerX + 16 + offsetX >> 4, playerY + offsetY >> 4)) != 1) {
				if (playerY + 16 > midY || (offsetY <= 0 && playerY > 0)) {
					playerY -= velocity;
				}
			}
		}
	}

	private void updatePlayer() {
		// animFrame cycles 0..frameCount-1 of whichever sequence selectAnimation last set.
		if (animFrame >= playerSprite.getFrameCount() - 1) {
			animFrame = 0;
		} else {
			animFrame++;
		}
		playerSprite.setFrame(animFrame);
		int offsetX = level.getScrollX();
		int offsetY = level.getScrollY();
		// The player walks on screen until the sprite centre reaches midX, unless the map is
		// already scrolled to that end. For example, with width 240 the player walks right until
		// playerX reaches 104, and scrollMap moves the map from then on.
		if (facing == 0 && (playerX + 16 < midX || (offsetX >= mapWidth - width && playerX + 32 < width))) {
			playerX += moveStep;
		} else if (facing == 1 && (playerX + 16 > midX || (offsetX <= 0 && playerX > 0))) {
			playerX -= moveStep;
		}
		// Nothing solid under the feet means airborne. Otherwise the player is on the ground: it
		// finishes any slam, then snaps to the grid.
		if (classifyTile(level.getTile(playerX + 16 + offsetX >> 4, playerY + 32 + offsetY >> 4)) != 1) {
			if (animState != 1) {
				animState = 1;
				selectAnimation(animState);
			}
			updateJump(offsetX, offsetY);
			checkTileCollisions(offsetX, offsetY);
		} else {
			if (slamming) {
				// Soft sand is cleared under the left edge, the centre and the right edge of the
				// sprite, so a 32 px slam can break up to three tiles.
				if (isSoftSand(playerX + offsetX >> 4, playerY + 32 + offsetY >> 4)) {
					level.setTile(playerX + offsetX >> 4, playerY + 32 + offsetY >> 4, 0);
				}
				if (isSoftSand(playerX + 16 + offsetX >> 4, playerY + 32 + offsetY >> 4)) {
					level.setTile(playerX + 16 + offsetX >> 4, playerY + 32 + offsetY >> 4, 0);
				}
				if (isSoftSand(playerX + 32 + offsetX >> 4, playerY + 32 + offsetY >> 4)) {
					level.setTile(playerX + 32 + offsetX >> 4, playerY + 32 + offsetY >> 4, 0);
				}
				// Landing from a slam bounces the player up at velocity 12 with a forward step of
				// 4.
				slamming = false;
				jumping = true;
				jumpStep = 4;
				jumpHeight = 12;
				velocity = jumpHeight;
				if (!rolling) {
					effectSprite.setVisible(false);
				}
			}
			if (!rolling && animState != 0) {
				animState = 0;
				selectAnimation(animState);
			}
			checkTileCollisions(offsetX, offsetY);
			// The walking speed is restored on the ground. In the air, updateJump sets it to 1
			// when falling, to jumpStep when rising, and to 0 while slamming.
			moveStep = 3;
			// snap the player onto the tile grid; what the map offset then drops, his screen position
			// takes back, so his feet stay on the tile
			if ((playerY + 32 + offsetY) % 16 != 0 && (playerY + 32 + offsetY) % 16 != 1) {
				// For example, with playerY 100 and scroll 0, the feet are at 132, and 132 % 16 =
				// 4 moves playerY to 96. A remainder of 1 is accepted as already aligned. If the
				// scroll is 37, scrollUp(5) brings it to 32 and playerY gains the 5 back.
				playerY -= (playerY + 32 + offsetY) % 16;
				offsetY = level.getScrollY();
				level.scrollUp(offsetY % 16);
				playerY += offsetY - level.getScrollY();
			}
			// On the ground without a jump, velocity resets so the next fall starts from 0. A jump
			// started by checkTileCollisions this frame begins rising at once.
			if (!jumping) {
				velocity = 0;
			} else {
				velocity = jumpHeight;
				updateJump(offsetX, offsetY);
			}
		}
		playerSprite.setPosition(playerX, playerY);
	}

	/**
	 * This scrolls the map instead of the player once the player passes the screen centre, clamped
	 * to the map bounds.
	 */
	private void scrollMap() {
		int offsetX = level.getScrollX();
		int offsetY = level.getScrollY();
		if (facing == 0 && playerX + 16 >= midX && offsetX < mapWidth - width) {
			level.scrollRight(moveStep);
		} else if (facing == 1 && playerX + 16 <= midX && offsetX > 0) {
			level.scrollLeft(moveStep);
		}
		// The probes use the sprite's left edge. The map scrolls only while that tile is not
		// solid, so it stops when the player lands.
		if (!jumping && playerY + 16 >= midY && offsetY < mapHeight - height) {
			if (classifyTile(level.getTile(playerX + offsetX >> 4, playerY + 32 + offsetY >> 4)) != 1) {
				level.scrollDown(velocity);
			}
		}
		if (jumping && playerY + 16 <= midY && offsetY > 0) {
			if (classifyTile(level.getTile(playerX + offsetX >> 4, playerY + offsetY >> 4)) != 1) {
				level.scrollUp(velocity);
			}
		}
	}

	/**
	 * Copies the text into the reusable textChars array before drawing. The text must not be
	 * longer than its 128 chars.
	 */
	private void drawText(String text, int x, int y, int anchor, Graphics g) {
		if (text == null || g == null || textBuffer == null || textChars == null) {
			return;
		}
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(text);
		textBuffer.getChars(0, textBuffer.length(), textChars, 0);
		g.drawChars(textChars, 0, textBuffer.length(), x, y, anchor);
	}

	/**
	 * Advances and draws one frame. The branch is chosen in this order: gameOver, then the intro
	 * states (rank, dialogue, level card) when not paused, then live play or the pause menu.
	 * Exceptions are logged and reported through showError.
	 */
	private void render(Graphics g2D)  {
		try {
			// The pause menu keeps detail within 1..2, so the screen is always cleared to black,
			// and at detail 2 the background is also tiled in 128 px steps.
			if (detail < 3) {
				g2D.setColor(0);
				g2D.fillRect(0, 0, width, height);
			}
			if (detail > 1) {
				for (int y = 0; y < height; y+=128) {
					for (int x = 0; x < width; x+=128) {
						g2D.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			if (gameOver) {
				hudTimer = 0;
				playerSprite.setVisible(false);
				g2D.setColor(0);
				g2D.fillRect(0, midY - 50, width, 100);
				g2D.setColor(0xff0000);
				g2D.drawRect(-1, midY - 50, width + 1, 100);
				g2D.setFont(Resources.boldFont);
				g2D.setColor(0xffff00);
				drawText("Game Over!", midX, midY - 45, Graphics.HCENTER | Graphics.TOP, g2D);
				g2D.setFont(Resources.smallFont);
				g2D.setColor(0x00ff00);
				if (attemptLimit != -1 && attempts >= attemptLimit) {
					drawText("Tiny has failed to", midX, midY - 30, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("complete this level", midX, midY - 18, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("within " + attemptLimit + " tries.", midX, midY - 6, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("Try to stay within", midX, midY + 6, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("the limit next time.", midX, midY + 18, Graphics.HCENTER | Graphics.TOP, g2D);
				} else {
					drawText("Tiny has no more lives", midX, midY - 30, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("and not enough STARS", midX, midY - 18, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("to regenerate. Get", midX, midY - 6, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("some more STARS in a", midX, midY + 6, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText("previous level...", midX, midY + 18, Graphics.HCENTER | Graphics.TOP, g2D);
				}
				g2D.setFont(Resources.boldFont);
				if (menuSelection == 0) {
					g2D.setColor(0xccff00);
				} else {
					g2D.setColor(0xccffff);
				}
				drawText("Retry", midX - 30, midY + 33, Graphics.HCENTER | Graphics.TOP, g2D);
				if (menuSelection == 1) {
					g2D.setColor(0xccff00);
				} else {
					g2D.setColor(0xccffff);
				}
				drawText("Quit", midX + 30, midY + 33, Graphics.HCENTER | Graphics.TOP, g2D);
				if (actionPressed && !actionConsumed) {

					actionPressed = false;
					actionConsumed = true;
					// Retry reloads the same level and restores lives and coins from the saved
					// settings, so changes since the last save are lost.
					if (menuSelection == 0) {
						try {
							level.resetCounters();
							level.loadLevel(levelIndex);
							hudTimer = 0;
							rolling = false;
							levelIntro = true;
							showingRank = false;
							jumping = false;
							attempts = 0;
							playerX = 0;
							playerY = 0;
							facing = 0;
							playerSprite.setDelay(0);
							slamming = false;
							deaths = 0;
							starsCollected = 0;
							misfires = 0;
							rank = ' ';
							effectSprite.setVisible(false);
							playerSprite.setPosition(playerX, playerY);
							lives = settings.getLives();
							coins = settings.getCoinCount();
						} catch (Exception ex) {
							logError(ex);
						}
						gameOver = false;
						menuSelection = 0;
					} else {
						// Quit releases everything. Because cleanup clears running, the run loop
						// stops after this frame.
						cleanup();
						System.gc();
						midlet.showTitle(musicEnabled);
					}
				}
			} else if (levelIntro && !paused) {
				g2D.setClip(0, 0, width, height);
				hudTimer = 0;
				playerSprite.setVisible(false);
				g2D.setFont(Resources.boldFont);
				int portrait;
				// portrait selects a 16 px column from the portrait image, which is drawn through a
				// 16x16 clip.
				if (levelIndex >= 23) {
					portrait = 0;
				} else if (levelIndex >= 16) {
					portrait = 3;
				} else if (levelIndex >= 9) {
					portrait = 2;
				} else {
					portrait = 1;
				}
				if (showingRank) {
					g2D.setColor(0);
					g2D.fillRect(0, midY - 66, width, 116);
					g2D.setColor(0xff0000);
					drawText("> Tiny's Rank <", midX, midY - 60, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.drawLine(0, midY - 45, width - 1, midY - 45);
					g2D.drawImage(coinIcon, midX - 45, midY - 40, Graphics.LEFT | Graphics.TOP);
					g2D.drawImage(lifeIcon, midX - 45, midY - 20, Graphics.LEFT | Graphics.TOP);
					g2D.setColor(0xffff00);
					drawText("Stars: " + starsCollected + "/" + levelStars, midX - 25, midY - 40, Graphics.LEFT | Graphics.TOP, g2D);
					drawText("Deaths: " + deaths, midX - 25, midY - 20, Graphics.LEFT | Graphics.TOP, g2D);
					drawText("MisFires: " + misfires, midX - 25, midY - 0, Graphics.LEFT | Graphics.TOP, g2D);
					g2D.setColor(0x00ff00);
					drawText("Rank: " + rank, midX, midY + 30, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.setColor(0xff0000);
					g2D.drawLine(0, midY + 25, width - 1, midY + 25);
					g2D.setClip(midX - 45, midY, 16, 16);
					g2D.drawImage(portraitImage, midX - 45 - (portrait << 4), midY, Graphics.LEFT | Graphics.TOP);
					// levelIndex already points at the next level here, so levelIndex > maxLevel
					// is true only when that level is newly reached. For example, a B on a new
					// level gives 75 coins and 3 stars; replaying it gives only the coins. A D
					// gives no reward.
					if (actionPressed && !actionConsumed) {

						if (rank == 'A') {
							lives++;
							if (levelIndex > maxLevel) {
								totalStars += 4;
							}
						}
						if (rank == 'B') {
							coins += 75;
							if (levelIndex > maxLevel) {
								totalStars += 3;
							}
						}
						if (rank == 'C') {
							coins += 25;
							if (levelIndex > maxLevel) {
								totalStars += 2;
							}
						}
						if (levelIndex == 23) {
							showingDialogue = true;
							if (totalStars > (levelIndex * 3)) {
								listStart = 35;
								listEnd = 64;
							} else if (totalStars > (levelIndex * 2)) {
								listStart = 65;
								listEnd = 79;
							} else if (totalStars > levelIndex) {
								listStart = 80;
								listEnd = 94;
							} else {
								listStart = 95;
								listEnd = 109;
							}
						}
						try {
							if (levelIndex > maxLevel) {
								maxLevel = levelIndex;
							}
							// Progress is saved each time a rank is accepted, before the next
							// level's intro is shown.
							settings.update(maxLevel, lives, coins, totalStars);
						} catch (Exception e) {
							logError(e);
						}
						actionPressed = false;
						showingRank = false;
						actionConsumed = true;
						deaths = 0;
						starsCollected = 0;
						misfires = 0;
						rank = ' ';
						levelStars = level.pickupCount;
						// Returning skips the rest of this frame, so the dialogue or intro card
						// starts on the next frame.
						return;
					}
				} else if (showingDialogue) {
					g2D.setClip(0, 0, width, height);
					g2D.setFont(Resources.smallFont);
					g2D.setColor(0);
					g2D.fillRoundRect(0, 30 - fontHeight, width - 1, fontHeight, 10, 10);
					g2D.fillRoundRect(0, 30, width - 1, panelHeight, 10, 10);
					g2D.setColor(0x990099);
					g2D.drawRoundRect(0, 30, width - 1, panelHeight, 10, 10);
					g2D.drawRoundRect(0, 30 - fontHeight, width - 1, fontHeight, 10, 10);
					g2D.setColor(0x0fffffff);
					drawText("Next = 5 <|> 0 = Skip", midX, 30 - fontHeight, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.setColor(0xccff00);
					// Each page shows up to five lines from listStart, never past listEnd. For
					// example, the range 10-19 gives pages 10-14 and 15-19; listStart then becomes
					// 20, which is past 19, and the dialogue closes.
					for (int i = listStart; i < listStart + 5; i++) {
						if (i < listEnd + 1) {
							drawText(Dialogue.getLine(i), midX, 30 + fontHeight * (i - listStart), Graphics.HCENTER | Graphics.TOP, g2D);
						}
					}
					g2D.setColor(0x990099);
					g2D.drawRoundRect(midX - 8 - 1, 30 + 9 + panelHeight, 17, 17, 5, 5);
					g2D.drawLine(midX, 30 + 9 + panelHeight, midX, 30 + panelHeight);
					g2D.setClip(midX - 8, 30 + 10 + panelHeight, 16, 16);
					// Dialogue.speaker selects the 16 px portrait column shown under the panel.
					g2D.drawImage(portraitImage, midX - 8 - (Dialogue.speaker << 4), 30 + 10 + panelHeight, Graphics.LEFT | Graphics.TOP);
					if (actionPressed && !actionConsumed) {
						actionPressed = false;
						actionConsumed = true;
						listStart += 5;
						if (listStart > listEnd) {
							showingDialogue = false;
							return;
						}
					}
				} else {
					g2D.setColor(0);
					g2D.fillRect(0, midY - 66, width, 116);
					g2D.setColor(0xff0000);
					g2D.drawRect(-1, midY - 66, width + 1, 116);
					g2D.drawRoundRect(midX - 8 - 1, midY - 66, 17, 17, 5, 5);
					g2D.setColor(0xffff00);
					drawText("Level: " + (levelIndex + 1), midX, midY - 45, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.setFont(Resources.smallFont);
					g2D.setColor(0x00ff00);
					drawText(level.getLine1(), midX, midY - 30, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText(level.getLine2(), midX, midY - 18, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText(level.getLine3(), midX, midY - 6, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText(level.getLine4(), midX, midY + 6, Graphics.HCENTER | Graphics.TOP, g2D);
					drawText(level.getLine5(), midX, midY + 18, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.setColor(0xff0000);
					g2D.setFont(Resources.boldFont);
					drawText("Press FIRE Key", midX, midY + 33, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.setClip(midX - 8, midY - 65, 16, 16);
					g2D.drawImage(portraitImage, midX - 8 - (portrait << 4), midY - 65, Graphics.LEFT | Graphics.TOP);
					level.paint(g2D);
					// FIRE on the intro card starts play: it shows the sprite and activates the
					// level.
					if (actionPressed && !actionConsumed) {
						actionPressed = false;
						levelIntro = false;
						playerSprite.setVisible(true);
						actionConsumed = true;
						level.setActive(true);
					}
				}
			} else {
				if (!paused) {
					updatePlayer();
					scrollMap();
					level.paint(g2D);
					playerSprite.draw(g2D);
					if (effectSprite.isVisible()) {
						effectSprite.setPosition(playerX, playerY);
						effectSprite.draw(g2D);
						effectSprite.nextFrame();
					}
					// The HUD is drawn for 100 frames after any event resets hudTimer to 0, then
					// it hides until the next event.
					if (hudTimer < 100) {
						g2D.setClip(0, 0, width, 16);
						g2D.setFont(Resources.smallFont);
						if (coins >= 100) {
							g2D.setColor(0xccff00);
						} else {
							g2D.setColor(0xff0000);
						}
						drawText("x" + coins, 16, 2, Graphics.LEFT | Graphics.TOP, g2D);
						if (coinIcon != null) {
							g2D.drawImage(coinIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
						}
						if (lives > 0) {
							g2D.setColor(0xccff00);
						} else {
							g2D.setColor(0xff0000);
						}
						drawText(lives + "x", width - 16, 2, Graphics.RIGHT | Graphics.TOP, g2D);
						if (lifeIcon != null) {
							g2D.drawImage(lifeIcon, width, 0, Graphics.RIGHT | Graphics.TOP);
						}
						if (attemptLimit != -1) {
							if (attempts <= attemptLimit / 2) {
								g2D.setColor(0xccff00);
							} else {
								g2D.setColor(0xff0000);
							}
							// Shows the current try as attempts + 1 of the limit. The count turns
							// red once more than half of the limit is used.
							drawText((attempts + 1) + "/" + attemptLimit, midX + 10, 0, Graphics.HCENTER | Graphics.TOP, g2D);
						}
						hudTimer++;
					}
				} else {
					g2D.setColor(0);
					g2D.fillRect(0, 0, width, height);
					g2D.setColor(0xffffff);
					drawText("< GAME PAUSED >", midX, 0, Graphics.HCENTER | Graphics.TOP, g2D);
					if (menuSelection == 0) {
						g2D.setColor(0xccff00);
					} else {
						g2D.setColor(0xccffff);
					}
					drawText("Game Delay: " + gameDelay, midX, midY - 30, Graphics.HCENTER | Graphics.TOP, g2D);
					if (menuSelection == 1) {
						g2D.setColor(0xccff00);
					} else {
						g2D.setColor(0xccffff);
					}
					drawText("Detail: " + detail, midX, midY - 15, Graphics.HCENTER | Graphics.TOP, g2D);
					if (menuSelection == 2) {
						g2D.setColor(0xccff00);
					} else {
						// Restart Level is dimmed while an intro, rank or dialogue is showing, and
						// keyPressed skips over it in those states.
						if (showingRank || levelIntro || showingDialogue) {
							g2D.setColor(0x660066);
						} else {
							g2D.setColor(0xccffff);
						}
					}
					drawText("Restart Level", midX, midY, Graphics.HCENTER | Graphics.TOP, g2D);
					if (menuSelection == 3) {
						g2D.setColor(0xccff00);
					} else {
						g2D.setColor(0xccffff);
					}
					drawText("Quit Game", midX, midY + 15, Graphics.HCENTER | Graphics.TOP, g2D);
					if (menuSelection == 4) {
						g2D.setColor(0xccff00);
					} else {
						g2D.setColor(0xccffff);
					}
					drawText("Back", midX, midY + 30, Graphics.HCENTER | Graphics.TOP, g2D);
					g2D.setColor(0xffff00);
					if (menuSelection == 0 || menuSelection == 1) {
						drawText("Use LEFT/RIGHT Keys", midX, height, Graphics.HCENTER | Graphics.BOTTOM, g2D);
					}
					if (menuSelection == 2 || menuSelection == 3 || menuSelection == 4) {
						drawText("Use FIRE Key", midX, height, Graphics.HCENTER | Graphics.BOTTOM, g2D);
					}
					if (actionPressed && !actionConsumed) {

						actionPressed = false;
						actionConsumed = true;
						if (menuSelection == 2) {
							try {
								level.resetCounters();
								level.loadLevel(levelIndex);
								hudTimer = 0;
								rolling = false;
								levelIntro = true;
								showingRank = false;
								jumping = false;
								attempts = 0;
								playerX = 0;
								playerY = 0;
								facing = 0;
								playerSprite.setDelay(0);
								slamming = false;
								deaths = 0;
								starsCollected = 0;
								misfires = 0;
								rank = ' ';
								effectSprite.setVisible(false);
								playerSprite.setPosition(playerX, playerY);
								lives = settings.getLives();
								coins = settings.getCoinCount();
							} catch (Exception ex) {
								logError(ex);
							}
							paused = false;
							menuSelection = 0;
						}
						// Quitting from pause saves progress first, then releases resources and
						// returns to the title.
						if (menuSelection == 3) {
							try {
								settings.update(maxLevel, lives, coins, totalStars);
							} catch (Exception ex) {
								midlet.showError("Canvas Save", ex);
							}
							cleanup();
							midlet.showTitle(musicEnabled);
						}
						if (menuSelection == 4) {
							paused = false;
							menuSelection = 0;
						}
					}
				}
			}
		} catch (Exception dx) {
			logError(dx);
			midlet.showError("Canvas draw2D", dx);
		}
	}

	public final void start() {
		thread = new Thread(this);
		// running is set before the thread starts, so the loop does not exit on its first check.
		running = true;
		thread.start();
	}

	public final void run() {
		while (running) {
			try {
				// The frame is rendered and flushed before sleeping. Any exception from a frame is
				// logged and the loop goes on to the next frame.
				render(getGraphics());
				flushGraphics();
				try {
					Thread.sleep(gameDelay);
				} catch (Exception e) {
				}
			} catch (Exception e) {
				logError(e);
			}
		}
	}

	private static void logError(Exception ex) {
		System.out.println(ex.getMessage());
		System.out.println(ex);
		ex.printStackTrace();
	}

	/**
	 * Clearing running ends run after its current pass. Static settings and the sound player are
	 * also cleared, so a later screen creates its own.
	 */
	private void cleanup() {
		running = false;
		portraitImage = null;
		lifeIcon = null;
		coinIcon = null;
		backgroundImage = null;
		random = null;
		level.clear();
		level = null;
		playerSprite.clear();
		playerSprite = null;
		effectSprite.clear();
		effectSprite = null;
		settings = null;
		if (soundPlayer != null) {
			soundPlayer.close();
			soundPlayer = null;
		}
		thread = null;
		textBuffer = null;
		textChars = null;
		removeCommand(menuCommand);
		menuCommand = null;
	}

	protected final void keyPressed(int keyCode) {
		if (paused) {
			if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				if (menuSelection > 0) {
					menuSelection--;
					// While an intro, rank or dialogue is showing, moving onto Restart Level skips
					// past it. For example, pressing up from 3 goes to 1.
					if (menuSelection == 2 && (showingRank || levelIntro || showingDialogue)) {
						menuSelection--;
					}
				}
			} else if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				if (menuSelection < 4) {
					menuSelection++;
					if (menuSelection == 2 && (showingRank || levelIntro || showingDialogue)) {
						menuSelection++;
					}
				}
			} else if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				// LEFT and RIGHT change the highlighted setting: gameDelay stays within 1..30 and
				// detail within 1..2.
				if (menuSelection == 0 && gameDelay > 1) {
					gameDelay--;
				}
				if (menuSelection == 1 && detail > 1) {
					detail--;
				}
			} else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
				if (menuSelection == 0 && gameDelay < 30) {
					gameDelay++;
				}
				if (menuSelection == 1 && detail < 2) {
					detail++;
				}
			}
		}
		if (gameOver) {
			// On the game-over box, LEFT and RIGHT pick 0 for Retry and 1 for Quit.
			if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				if (menuSelection > 0) {
					menuSelection--;
				}
			} else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
				if (menuSelection < 1) {
					menuSelection++;
				}
			}
		}
		if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			// FIRE is only recorded here; whichever screen render shows next decides what it does.
			actionPressed = true;
		}
		if (keyCode == Canvas.KEY_STAR) {
			// Pausing is refused on the rank screen, because pressing FIRE there saves progress.
			if (!paused && !showingRank) {
				paused = true;
			}
		}
		if (keyCode == Canvas.KEY_NUM0) {
			if (showingDialogue) {
				showingDialogue = false;
			}
		}
		// In full-screen mode the right soft key arrives here as -7, not as menuCommand.
		if (keyCode == -7) {
			commandAction(menuCommand, this);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			// Re-arms FIRE, so the next press can trigger another action.
			actionConsumed = false;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			// Same rule as the * key: the rank screen cannot be paused.
			if (!paused && !showingRank) {
				paused = true;
			}
		}
	}

	public final void hideNotify() {
		// The game pauses whenever the canvas is hidden. showNotify does not resume it, so play
		// continues only after choosing Back in the pause menu.
		paused = true;
	}

	public final void showNotify() {

	}
}
