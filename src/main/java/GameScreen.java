/*
 * Runs a game-loop thread that redraws a title splash, a training splash, the main menu and a
 * level-select screen, chosen by the static screenState (0 to 3). Key handlers on the event thread
 * only set flags and indices (firePressed, fireHeld, selectedItem), and drawScreen acts on them
 * during the next frame. The constructor loads images and saved progress from a SettingsStore,
 * start must be called to begin drawing, and stop ends the loop and releases music and images
 * before control passes back to the midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen class which holds most of the game
 * logic (simple 2D animations) along with the menu screen.
 * This screen is used to render the menu and used for scrolling
 * the page bouncers.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Fire is edge-triggered: keyPressed sets firePressed and keyReleased clears fireHeld, and
     * drawScreen acts only when firePressed is set and fireHeld is not, then sets fireHeld so a
     * held key advances just once; loading marks that the next frame must stop and navigate.
     */
    boolean running = false,
            fireHeld = false,
            firePressed = false,
            loading = false,
            soundOn = false;

    MainMidlet midlet = null;

    /**
     * Static, so the player outlives a single screen; the constructor and the sound toggle create
     * one only when it is null, which keeps a second screen from starting a second player.
     */
    private static SoundPlayer music = null;

    static Image trainingImage = null,
            bottomLeftImage = null,
            selectorImage = null,
            startImage = null,
            bouncerImage = null,
            bottomRightImage = null,
            backgroundImage = null;


    Command backCommand = null,
            soundCommand = null;

    private StringBuffer textBuffer = null;

    /**
     * Fixed at 128 chars, so drawText on a longer string makes getChars throw, and drawScreen's
     * catch reports it.
     */
    private char[] charBuffer = null;

    /**
     * Computed once in the constructor from the loaded score and level, then only shown beside the
     * Continue item.
     */
    private char rank;

    /**
     * halfLineHeight is lineHeight shifted right by one, e.g. 15 gives 7; both place menu rows
     * vertically.
     */
    static final int lineHeight = Resources.boldFont.getHeight(),
            halfLineHeight = lineHeight >> 1;

    /**
     * Static state shared by drawing and key handling: in state 2 selectedItem indexes menuLabels,
     * while in state 3 it is a zero-based level index shown as selectedItem + 1.
     */
    static int screenState = 0,
            menuItemCount = 6,
            unlockedLevel = 0,
            lives = 0,
            coinCount = 0,
            firstMenuIndex = 0,
            animStep = 0,
            scrollX = 0,
            bobOffset = 0,
            screenWidth,
            screenHeight,
            menuTop,
            selectedItem,
            centerY,
            centerX,
            totalScore = 0;

    /**
     * Index 0 is skipped when no level is unlocked, because firstMenuIndex is then 1.
     */
    static final String[] menuLabels = {
            "Continue", "New Game", "Help", "Exit"
    };

    Thread thread = null;

    /**
     * Primary constructor.
     * Sets screen dimensions and loads the title screen images.
     *
     * @param midlet
     * @param state
     * @param soundOn
     * @param settingsStore
     */
    public GameScreen(MainMidlet midlet, int state, boolean soundOn, SettingsStore settingsStore) {
        // Passing false keeps key events flowing, so keyPressed and keyReleased are called.
        super(false);

        screenState = state;
        this.midlet = midlet;
        this.soundOn = soundOn;

        if (this.soundOn) {
            if (this.music == null) {
                this.music = new SoundPlayer();
                this.music.play("a.mid", -1);
            }
        }
        // Full-screen mode is set before reading width and height so the centre and layout use the
        // full display.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        centerY = screenHeight >> 1;
        centerX = screenWidth >> 1;
        backCommand = new Command("Back", Command.BACK, 1);
        soundCommand = new Command("Sound", Command.SCREEN, 1);
        addCommand(backCommand);
        addCommand(soundCommand);
        setCommandListener(this);
        startImage = Resources.loadImage("/b.png");
        trainingImage = Resources.loadImage("/c.png");
        bottomLeftImage = Resources.loadImage("/a.png");
        selectorImage = Resources.loadImage("/e.png");
        bouncerImage = Resources.loadImage("/d.png");
        bottomRightImage = Resources.loadImage("/f.png");
        backgroundImage = Resources.loadImage("/i.png");
        // If loading fails, showError is called and the counters keep their previous static
        // values; the buffers may then stay null, so drawText draws nothing.
        try {
            settingsStore.load();
            unlockedLevel = settingsStore.getUnlockedLevel();
            lives = settingsStore.getLives();
            this.coinCount = settingsStore.getCoinCount();
            this.totalScore = settingsStore.getTotalScore();
            if (textBuffer == null) {
                textBuffer = new StringBuffer();
            }
            if (charBuffer == null) {
                charBuffer = new char[128];
            }
        } catch (Exception e) {
            midlet.showError("menuScreen", e);
        }
        // Rank compares score against multiples of the unlocked level, e.g. level 5 gives A above
        // 15, B above 10, C above 5, else D; with level 0 any positive score gives A.
        if (this.totalScore > (this.unlockedLevel * 3)) {
            this.rank = 'A';
        } else if (this.totalScore > (this.unlockedLevel * 2)) {
            this.rank = 'B';
        } else if (this.totalScore > this.unlockedLevel) {
            this.rank = 'C';
        } else {
            this.rank = 'D';
        }
        menuItemCount = 4;
        if (unlockedLevel != 0) {
            firstMenuIndex = 0;
        } else {
            firstMenuIndex = 1;
        }
        // Height of four rows plus three half-line gaps, centred with 5 pixels added; e.g.
        // lineHeight 16 on a 320-pixel screen gives 64 + 24 = 88, then 5 + (232 >> 1) = 121.
        menuTop = ((lineHeight * menuItemCount) + (menuItemCount - 1) * halfLineHeight);
        menuTop = 5 + ((screenHeight - menuTop) >> 1);
        selectedItem = firstMenuIndex;
    }

    /**
     * Start game loop (thread)
     */
    public final void start() {
        // Each call builds a new thread; running is set before start so its loop is entered.
        this.thread = new Thread(this);
        running = true;
        this.thread.start();
    }

    /**
     * Stop game loop (thread) and clear resources
     */
    public final void stop() {
        // Clearing running ends the loop after the frame in progress. The images are set to null,
        // so a frame still in progress skips them; nothing recreates them except a new
        // GameScreen.
        running = false;
        trainingImage = null;
        startImage = null;
        bouncerImage = null;
        selectorImage = null;

        textBuffer = null;
        charBuffer = null;
        if (music != null) {
            music.close();
            music = null;
        }
        thread = null;
    }

    /**
     * Game loop thread
     */
    public final void run() {
        while (running) {
            try {
                // Each pass draws into the off-screen buffer, flushes it, then sleeps 30 ms; an
                // exception is logged and the loop carries on.
                drawScreen(getGraphics());
                flushGraphics();
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                    // do nothing.
                }
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    /**
     * Debug method.
     *
     * @param e
     */
    private static void logError(Exception e) {
        System.out.println(e.getMessage());
        System.out.println(e);
        e.printStackTrace();
    }

    /**
     * Draw text to the given graphics context.
     *
     * @param text
     * @param x
     * @param y
     * @param attr
     * @param g
     */
    private void drawText(String text, int x, int y, int attr, Graphics g) {
        // After stop the buffers are null, so a frame still in progress skips its text instead of
        // failing.
        if (text == null || g == null || textBuffer == null || charBuffer == null) {
            return;
        }
        // The same buffers are reused on every call, so drawing text does not allocate a new char
        // array each time.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        textBuffer.getChars(0, textBuffer.length(), charBuffer, 0);
        g.drawChars(charBuffer, 0, textBuffer.length(), x, y, attr);
    }

    /**
     * Main screen drawing method.
     * Used for the Level selection and Menu screen.
     *
     * @param g graphics context.
     */
    private void drawScreen(Graphics g) {
        try {
            // Tiles the background in 128-pixel steps, e.g. 240 by 320 needs columns 0 and 128 and
            // rows 0, 128 and 256, six tiles.
            for (int i = 0; i < screenHeight; i += 128)
                for (int j = 0; j < screenWidth; j += 128) {
                    g.drawImage(backgroundImage, j, i, Graphics.LEFT | Graphics.TOP);
                }
            // loading was set during the previous frame in state 3, so the Loading screen has
            // already been flushed before stop and navigate run.
            if (loading) {
                stop();
                midlet.navigate(0, this.soundOn,
                        selectedItem);
                return;
            }
            if (screenState == 0) {
                g.setColor(0x000000);
                g.fillRect(0, (centerY - 64), screenWidth - 1, 128);
                // Reveal effect: animStep climbs to 128 while two black squares of side 127 -
                // animStep shrink along the diagonal; at animStep 64 they cover the top-left and
                // bottom-right quarters of the 128-pixel box.
                if (animStep < 128) {
                    animStep++;
                }
                if (startImage != null) {
                    g.drawImage(startImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0x000000);
                g.fillRect((centerX - 64), (centerY - 64), 127 - animStep, 127 - animStep);
                g.fillRect(((centerX - 64) + animStep), ((centerY - 64) + animStep), 127 - animStep, 127 - animStep);
                if (firePressed && !fireHeld) {
                    firePressed = false;
                    fireHeld = true;
                    screenState++;
                    // animStep is reset because every later state reuses it for its own animation.
                    animStep = 0;
                }
            } else if (screenState == 1) {
                if (trainingImage != null) {
                    g.drawImage(trainingImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setFont(Resources.smallFont);
                g.setColor(0xffff00);
                drawText("Ninja in Training", (centerX - 53), centerY + 64, Graphics.BOTTOM | Graphics.LEFT, g);
                if (firePressed && !fireHeld) {
                    firePressed = false;
                    fireHeld = true;
                    screenState++;
                }
            } else {
                // Bouncers move 6 pixels a frame and wrap to -16 once past the right edge; the
                // second is anchored bottom-right at screenWidth - scrollX, so it moves the
                // opposite way.
                if (scrollX >= screenWidth) {
                    scrollX = -16;
                }
                scrollX += 6;
                bobOffset++;
                // Negating at each multiple of 4 makes the bob run 1, 2, 3, -4, -3, -2, -1, 0 and
                // repeat.
                if ((bobOffset % 4) == 0) {
                    bobOffset *= -1;
                }
                if (bouncerImage != null) {
                    g.drawImage(bouncerImage, scrollX, 15 + bobOffset, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(bouncerImage, screenWidth - scrollX, screenHeight - 15 - bobOffset, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (screenState == 2) {
                    g.setFont(Resources.boldFont);
                    g.setColor(0x000000);
                    // A black copy 3 pixels left is drawn first as a shadow; the white copy is
                    // drawn after the items.
                    drawText("T I N Y  N I N J A", centerX - 3, 0, Graphics.HCENTER | Graphics.TOP, g);
                    for (int i = firstMenuIndex; i < menuItemCount; i++) {
                        if (i == selectedItem) {
                            g.setColor(0x6666ff);
                            // Grows by 4 per frame until it passes 50, ending at 52, so the
                            // highlight bars widen from the centre in both directions.
                            if (animStep < 50) {
                                animStep += 4;
                            }
                            g.fillRect(centerX, (menuTop + (i * lineHeight) + halfLineHeight), animStep, lineHeight - 1);
                            g.fillRect(centerX - animStep, (menuTop + (i * lineHeight) + halfLineHeight), animStep, lineHeight - 1);
                            if (selectorImage != null) {
                                g.drawImage(selectorImage, (centerX - animStep), (menuTop + (i * lineHeight) + halfLineHeight) - 2, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(selectorImage, animStep + centerX, (menuTop + (i * lineHeight) + halfLineHeight) - 2, Graphics.HCENTER | Graphics.TOP);
                            }
                            g.setColor(0x000000);
                            drawText(menuLabels[i], (centerX - 2), (menuTop + (i * lineHeight) + halfLineHeight), Graphics.HCENTER | Graphics.TOP, g);
                            g.setColor(0xccff00);
                            drawText(menuLabels[i], centerX, (menuTop + (i * lineHeight) + halfLineHeight), Graphics.HCENTER | Graphics.TOP, g);
                            if (selectedItem == 0) {
                                g.setColor(0x6666ff);
                                // Width (animStep - 20) * 2 is zero or negative until animStep
                                // passes 20, and fillRect draws nothing then, so the rank strip
                                // appears after the highlight has started growing.
                                g.fillRect((centerX - (animStep - 20)), screenHeight - lineHeight, (animStep - 20) << 1, lineHeight - 1);
                                g.setColor(0x000000);
                                drawText("Rank: " + this.rank, (centerX - 2), screenHeight - lineHeight, Graphics.HCENTER | Graphics.TOP, g);
                                g.setColor(0xffffff);
                                drawText("Rank: " + this.rank, centerX, screenHeight - lineHeight, Graphics.HCENTER | Graphics.TOP, g);
                            }
                        } else {
                            g.setColor(0x33ff00);
                            drawText(menuLabels[i], centerX, (menuTop + (i * lineHeight) + halfLineHeight), Graphics.HCENTER | Graphics.TOP, g);
                        }
                    }
                    g.setColor(0xffffff);
                    drawText("T I N Y  N I N J A", centerX, 0, Graphics.HCENTER | Graphics.TOP, g);
                    if (firePressed && !fireHeld) {
                        firePressed = false;
                        fireHeld = true;
                        // Continue with progress opens level select: the lowest selectable level
                        // is the start of the rank tier (16, 9 or 0) and the highest is
                        // unlockedLevel, e.g. level 11 allows indices 9 to 11, shown as Levels 10
                        // to 12, starting at 11.
                        if (selectedItem == 0 && unlockedLevel != 0) {
                            screenState++;
                            if (unlockedLevel >= 16) {
                                firstMenuIndex = 16;
                            } else if (unlockedLevel >= 9) {
                                firstMenuIndex = 9;
                            } else {
                                firstMenuIndex = 0;
                            }
                            menuItemCount = unlockedLevel + 1;
                            selectedItem = unlockedLevel;
                            animStep = 0;
                        } else {
                            // stop runs before navigate so the loop ends and music is closed;
                            // selectedItem and unlockedLevel are passed on.
                            stop();
                            midlet.navigate(selectedItem, this.soundOn, unlockedLevel);
                        }
                    }
                } else if (screenState == 3) {
                    g.setFont(Resources.boldFont);
                    g.setColor(0xcc3300);
                    // The tier thresholds match those that set firstMenuIndex when level select
                    // was entered.
                    if (unlockedLevel >= 16) {
                        g.setColor(0x000000);
                        drawText("Kage Rank", centerX, 0, Graphics.HCENTER | Graphics.TOP, g);
                        g.setColor(0xff0000);
                        drawText("Kage Rank", centerX - 2, 0, Graphics.HCENTER | Graphics.TOP, g);
                    } else if (unlockedLevel >= 9) {
                        g.setColor(0x000000);
                        drawText("Jounin Rank", centerX - 2, 0, Graphics.HCENTER | Graphics.TOP, g);
                        g.setColor(0xff0000);
                        drawText("Jounin Rank", centerX, 0, Graphics.HCENTER | Graphics.TOP, g);
                    } else {
                        g.setColor(0x000000);
                        drawText("Chuunin Rank", centerX - 2, 0, Graphics.HCENTER | Graphics.TOP, g);
                        g.setColor(0xff0000);
                        drawText("Chuunin Rank", centerX, 0, Graphics.HCENTER | Graphics.TOP, g);
                    }
                    g.setColor(0x66ff00);
                    g.drawRect(0, 40, screenWidth - 1, screenHeight - 80);
                    g.setColor(0xccff00);
                    drawText("Select A Level", centerX, 45, Graphics.HCENTER | Graphics.TOP, g);
                    g.setColor(0x6633ff);
                    drawText("Level: " + (selectedItem + 1), centerX, centerY - 5, Graphics.HCENTER | Graphics.TOP, g);
                    // Coins are drawn yellow-green at 50 or more and red below; lives likewise
                    // turn red at zero.
                    if (this.coinCount >= 50) {
                        g.setColor(0xccff00);
                    } else {
                        g.setColor(0xff0000);
                    }
                    drawText("x" + this.coinCount, 16, screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT, g);
                    g.drawImage(bouncerImage, 0, screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
                    if (lives > 0) {
                        g.setColor(0xccff00);
                    } else {
                        g.setColor(0xff0000);
                    }
                    drawText(lives + "x", screenWidth - 16, screenHeight - 40, Graphics.BOTTOM | Graphics.RIGHT, g);
                    g.drawImage(selectorImage, (screenWidth), (screenHeight - 40), Graphics.BOTTOM | Graphics.RIGHT);
                    // Fire only sets loading and paints the Loading screen over this frame;
                    // stopping and navigating wait for the next frame.
                    if (firePressed && !fireHeld) {
                        firePressed = false;
                        fireHeld = true;
                        loading = true;
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0xccff00);
                        drawText("Loading...", centerX, (centerY - 8), Graphics.HCENTER | Graphics.TOP, g);
                    }
                }
            }
            // Corner images are drawn last, so they sit on top in every state.
            if (bottomLeftImage != null) {
                g.drawImage(bottomLeftImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (bottomRightImage != null) {
                g.drawImage(bottomRightImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception e) {
            // Frame errors go to showError, and the loop keeps running.
            midlet.showError("draw2D", e);
        }
    }

    /**
     * Soft menu button handler.
     *
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            // Back from level select rebuilds the main-menu layout exactly as the constructor does
            // and resets the highlight; from any other state it stops and quits.
            if (screenState == 3) {
                screenState = 2;
                menuItemCount = 4;
                if (unlockedLevel != 0) {
                    firstMenuIndex = 0;
                } else {
                    firstMenuIndex = 1;
                }
                menuTop = ((lineHeight * menuItemCount) + (menuItemCount - 1) * halfLineHeight);
                menuTop = 5 + ((screenHeight - menuTop) >> 1);
                selectedItem = firstMenuIndex;
                animStep = 0;
            } else {
                this.stop();
                this.midlet.quit();
            }
        }
        // Toggles sound and creates or closes the shared static player to match.
        if (c == this.soundCommand) {
            if (!this.soundOn) {
                this.soundOn = true;
                if (this.music == null) {
                    this.music = new SoundPlayer();
                    this.music.play("a.mid", -1);
                }
            } else {
                this.soundOn = false;
                if (this.music != null) {
                    this.music.close();
                    this.music = null;
                }
            }
        }
    }

    /**
     * Key pressed event, mostly used by devices with key pads.
     *
     * @param keyCode
     */
    protected final void keyPressed(int keyCode) {
        // Up and down move the selection only in the two menu states, and each move resets
        // animStep so the highlight grows again.
        if (screenState > 1) {
            if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                if (screenState == 2) {
                    // The main menu wraps both ways, e.g. up from firstMenuIndex goes to the last
                    // item and down from the last goes back to firstMenuIndex.
                    if ((selectedItem - 1) >= firstMenuIndex) {
                        selectedItem--;
                    } else if ((selectedItem - 1) < firstMenuIndex) {
                        selectedItem = menuItemCount - 1;
                    }
                } else if (screenState == 3) {
                    // In level select up raises the level and down lowers it, clamped between
                    // firstMenuIndex and menuItemCount - 1 with no wrap.
                    if ((selectedItem + 1) < menuItemCount) {
                        selectedItem++;
                    }
                }
                animStep = 0;
            } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                if (screenState == 2) {
                    if ((selectedItem + 1) < menuItemCount) {
                        selectedItem++;
                    } else if ((selectedItem + 1) >= menuItemCount) {
                        selectedItem = firstMenuIndex;
                    }
                } else if (screenState == 3) {
                    if ((selectedItem - 1) >= firstMenuIndex) {
                        selectedItem--;
                    }
                }
                animStep = 0;
            }
        }
        // Fire is recorded in every state; drawScreen consumes it on its next frame.
        if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
            firePressed = true;
        }
        // In full-screen mode the soft keys arrive here, left -6 and right -7, not as commands.
        if (keyCode == -6) {
            commandAction(soundCommand, this);
        } else if (keyCode == -7) {
            commandAction(backCommand, this);
        }
    }

    /**
     * Key released event (see Key pressed event)
     *
     * @param keyCode
     */
    protected final void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == FIRE
                || keyCode == KEY_NUM5) {
            // Clearing fireHeld lets the next press count as a new fire.
            this.fireHeld = false;
        }
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
