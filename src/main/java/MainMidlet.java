/*
 * Switches the display between a menu screen, a game screen and message forms. The constructor
 * opens the settings store and one Level, which are kept for the whole run and handed to each new
 * game screen. startApp shows a fresh menu while inMenu is set and otherwise puts the existing
 * game screen back. navigate takes a location code: 0 starts play at a given level, 1 resets the
 * store and starts at level 0, 2 shows help, 3 quits and 4 resumes. Failures during setup or
 * navigation are shown on a form built by FormScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
    private Display      display    = null;
    private GameScreen2  gameScreen = null;
    /**
     * Passed to every screen and form created here.
     */
    boolean musicEnabled = false;
    /**
     * Chooses what startApp shows: a new menu screen or the current game screen.
     */
    boolean inMenu = false;
    GameScreen introScreen = null;
    Level level = null;
    FormScreen errorScreen = null;

    /**
     * Static and shared by every screen that the methods here create.
     */
    static SettingsStore records = null;

    /**
     * If opening the store or the Level fails, an error form is shown and the failed field stays
     * null.
     */
    public MainMidlet() {
    	try {
    		records = new SettingsStore("TinySaveRMS");
        	level = new Level();
    	} catch (Exception e) {
    		showError("main",e);
    	}
    	// Set so that the first startApp call builds the menu.
    	inMenu = true;
    }

    /**
     * The platform calls this at launch and again when the application resumes from a pause.
     */
    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        if(inMenu) {
        	if( introScreen != null) {
	        	introScreen.stop();
	        }
        	introScreen = null;
	        introScreen = new GameScreen(this, 0, musicEnabled, records);
	        introScreen.start();
	        display.setCurrent(introScreen);
        } else {
        	display.setCurrent(gameScreen);
        }
    }

    /**
     * Stores the music choice before building the screen, so that the new menu gets it. The mode
     * passed to GameScreen is 2 here, where startApp passes 0.
     */
    protected final void showTitle(boolean music) {
        musicEnabled = music;
        if (introScreen != null) {
            // Stops the old menu screen before it is dropped, as startApp does.
            introScreen.stop();
        }
        introScreen = null;
        introScreen = new GameScreen(this, 2, musicEnabled, records);
        introScreen.start();
        display.setCurrent(introScreen);
        inMenu = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        notifyDestroyed();
    }

    /**
     * Clears inMenu before the platform is told the application has ended.
     */
    protected final void quit() {
    	inMenu = false;
    	notifyDestroyed();
    }

   protected final void showError(String inThisScene, Exception e) {
	   // The constructor can call this before startApp has set display.
	   display = Display.getDisplay(this);
	   errorScreen = null;
       errorScreen = new FormScreen(this);
       display.setCurrent(errorScreen.createForm("Oops!", "Tiny Ninja has encountered the following error in " + inThisScene + ":\n\n" + e + "\n\nPlease report this error to PAT by sending an e-mail containing the message above to tinyninja@mail.example", musicEnabled));
   }

    /**
     * The parameter musicEnabled hides the field, so every form built here uses the value passed
     * in. this.level is the shared Level object, while the int level is the level number to start.
     */
    public final void navigate(int location, boolean musicEnabled, int level) {
    	try {
	        switch (location) {
	            case 0:
	            {
	            	inMenu = false;
	            	// The old game screen is dropped without a stop call before the new one is
	            	// built.
	            	gameScreen = null;
	                display = Display.getDisplay(this);
	                gameScreen = new GameScreen2(this, level, records, musicEnabled, this.level);
	                gameScreen.start();
	                display.setCurrent(gameScreen);
	                break;
	            }
	            case 1:
	            {
	            	inMenu = false;
	            	gameScreen = null;
	                display = Display.getDisplay(this);
	                try {
	                	// A failed reset puts up an error form, after which the code goes on to
	                	// build a game at level 0.
	                	records.reset();
	                } catch (Exception e2) {
	                	errorScreen = null;
	                    errorScreen = new FormScreen(this);
	                    display.setCurrent(errorScreen.createForm("Oops!", "Tiny Ninja has encountered the following error:\n\n" + e2 + "\n\nPlease report this error to PAT by sending an e-mail containing the message above to tinyninja@mail.example", musicEnabled));
	                }
	                gameScreen = new GameScreen2(this, 0, records, musicEnabled, this.level);
	                gameScreen.start();
	                display.setCurrent(gameScreen);
	                break;
	            }
	            case 2:
	            {
	            	// Set so that a later startApp shows the menu rather than a game screen.
	            	inMenu = true;
	                errorScreen = null;
	                errorScreen = new FormScreen(this);
	                display.setCurrent(errorScreen.createForm("Help", "The Story...\n" +
	                		"\n" +
	                		"Ever since Tiny was tiny, he wanted to become a Ninja Master. Born in an old Ninja Village, Tiny begged the four Senseis of his tribe to train him in the Ninja Arts, but always the answer was the same: 'You are too tiny to be a real Ninja...'\n" +
	                		"\n" +
	                		"One day, while meditating deep in the forest, Sensei Jin had a vision... and everything changed. Tiny was summoned by the four Senseis of the tribe and told that his Ninja Training would begin immediately.\n" +
	                		"\n" +
	                		"Surprised, but incredibly happy, Tiny began his training to become a Ninja Master...\n" +
	                		"\n" +
	                		"The Controls...\n" +
	                		"\n" +
	                		"Tiny is capable of moving all on his own, but he needs your help when it comes to... everything else!\n" +
	                		"\n" +
	                		"Press the FIRE key (or 5 on your keypad) when Tiny is over a Blue Action Icon, and Tiny will do the rest.\n" +
	                		"\n" +
	                		"In the main menu, you can use the Left Soft Key to enable or disable music.\n" +
	                		"\n" +
	                		"While playing the game, use the Asterisk (*) key or the Right Soft Key to pause the game and open the pause menu.\n" +
	                		"\n" +
	                		"The game will automatically save your progress at the end of each level. After every level, you will be ranked based on your performance. A high rank gives you bonuses such as an extra life or more stars and it also contributes to your overall Game Rank (which is shown in the Main Menu).\n" +
	                		"\n" +
	                		"The first few levels will teach you the basics of the game. Can you help Tiny overcome the odds and realize his dream of becoming a Ninja Master?\n" +
	                		"\n" +
	                		"Performance...\n" +
	                		"\n" +
	                		"If the game runs slowly on your phone, you can try the following to speed it up. In the pause menu (press Right Soft Key while playing the game to open this menu) try lowering the Game Delay (30 - slowest, 1 - fastest). You can also try lowering the Detail level to 1.\n" +
	                		"\n" +
	                		"The Credits...\n" +
	                		"\n" +
	                		"Tiny Ninja v2.5\n" +
	                		"\n" +
	                		"2007 Acme Studio\n" +
	                		"\n" +
	                		"Programmer: PAT\n" +
	                		"Springfield\n" +
	                		"\n" +
	                		"Map Graphics: Jo Smith\n" +
	                		"\n" +
	                		"Please send any bug reports, comments or criticisms to tinyninja@mail.example", musicEnabled));
	                break;
	            }
	            case 3:
	            {
	            	quit();
	                break;
	            }
	            case 4:
	            {
	                // Shows the game screen that already exists, without creating or restarting
	                // it.
	                inMenu = false;
	                display.setCurrent(gameScreen);
	            }
	        }
    	} catch (Exception e) {
    		// Any exception from the cases above ends on this error form.
    		errorScreen = null;
            errorScreen = new FormScreen(this);
            display.setCurrent(errorScreen.createForm("Oops!", "Tiny Ninja has encountered the following error:\n\n" + e + "\n\nPlease report this error to PAT by sending an e-mail containing the message above to tinyninja@mail.example", musicEnabled));
    	}
    }
}
