/*
 * Checks the main menu screen, GameScreen, from the phone's start until it hands over to the game
 * or quits, mostly through its static state fields screenState, selectedItem and firstMenuIndex.
 * The menu helper writes saved progress into MainMidlet.records, then pauses and resumes the
 * MIDlet so that a fresh menu screen reads it; the game tests build on the same helper. In the
 * states seen here screenState 0 is the splash, 1 training, 2 the menu and 3 the level list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet as the phone starts it: splash, menu, New Game, Continue, Help, Exit, Sound, saved
 * progress and the error form.
 */
public class MenuTest {
    /**
     * Keypad 5 confirms; 2 and 8 move the selection up and down.
     */
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
    /** The soft keys, as the phone hands them to a full-screen Canvas. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The main menu, reached through the splash and training screens once the MIDlet resumes with this progress saved. */
    static GameScreen menu(MainMidlet midlet, int level, int lives, int coins, int stars) throws Exception {
        // Waits for the start-up screen and halts its loop thread before the progress is written.
        Phone.current(midlet);
        MainMidlet.records.update(level, lives, coins, stars);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing and resuming puts up a new menu screen, which reads the progress just written.
        access.pauseApp();
        access.startApp();
        GameScreen screen = (GameScreen) Phone.current(midlet);
        // The first FIRE leaves the splash, the second the training screen.
        Phone.press(screen, FIRE);
        Phone.press(screen, FIRE);
        return screen;
    }

    @Test
    public void startRevealsTheSplashThenTrainingThenMenu() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen screen = (GameScreen) Phone.current(midlet);
        assertEquals(0, GameScreen.screenState);
        // Each frame raises animStep by one up to 128, so 130 more frames leave it at exactly 128.
        int step = GameScreen.animStep;
        Phone.frame(screen);
        assertEquals(Math.min(step + 1, 128), GameScreen.animStep);
        for (int i = 0; i < 130; i++) {
            Phone.frame(screen);
        }
        assertEquals(128, GameScreen.animStep);
        // A frame alone does not move training on; only the second FIRE reaches the menu.
        Phone.press(screen, FIRE);
        assertEquals(1, GameScreen.screenState);
        Phone.frame(screen);
        assertEquals(1, GameScreen.screenState);
        Phone.press(screen, FIRE);
        assertEquals(2, GameScreen.screenState);
        assertEquals(1, GameScreen.selectedItem);
    }

    @Test
    public void menuWrapsAndShowsContinueOnlyWithProgress() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen screen = menu(midlet, 0, 2, 50, 0);
        // Without progress Continue, item 0, is hidden: the menu starts at 1, UP from 1 wraps to
        // Exit at 3, and DOWN from 3 wraps back to 1.
        assertEquals(1, GameScreen.firstMenuIndex);
        screen.keyPressed(UP);
        assertEquals(3, GameScreen.selectedItem);
        screen.keyPressed(DOWN);
        assertEquals(1, GameScreen.selectedItem);
        screen.keyPressed(DOWN);
        assertEquals(2, GameScreen.selectedItem);

        // With a level unlocked Continue is shown and selected, and the wrap runs over 0 to 3.
        screen = menu(midlet, 3, 2, 50, 10);
        assertEquals(0, GameScreen.firstMenuIndex);
        assertEquals(0, GameScreen.selectedItem);
        screen.keyPressed(UP);
        assertEquals(3, GameScreen.selectedItem);
        screen.keyPressed(DOWN);
        assertEquals(0, GameScreen.selectedItem);
    }

    @Test
    public void newGameClearsProgressAndOpensTheFirstLevelWithItsDialogue() throws Exception {
        MainMidlet midlet = Phone.start();
        // New Game is item 1; it replaces whatever was saved, here level 7, 5 lives, 400 coins and
        // 20 stars, with level 0, 2 lives, 50 coins and no stars.
        GameScreen screen = menu(midlet, 7, 5, 400, 20);
        screen.keyPressed(DOWN);
        Phone.press(screen, FIRE);
        GameScreen2 game = (GameScreen2) Phone.current(midlet);
        assertEquals(0, game.levelIndex);
        assertTrue(game.showingDialogue);
        assertEquals(0, game.listStart);
        SettingsStore store = new SettingsStore("TinySaveRMS");
        store.load();
        assertEquals(0, store.getUnlockedLevel());
        assertEquals(2, store.getLives());
        assertEquals(50, store.getCoinCount());
        assertEquals(0, store.getTotalScore());
    }

    @Test
    public void continueChoosesAnUnlockedLevelAndBackReturnsToTheMenu() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen screen = menu(midlet, 10, 2, 50, 0);
        // Continue opens the level list, state 3. With level 10 unlocked the list runs from 9 and
        // starts on 10; UP stays at 10, the highest unlocked, and DOWN stops at 9.
        Phone.press(screen, FIRE);
        assertEquals(3, GameScreen.screenState);
        assertEquals(9, GameScreen.firstMenuIndex);
        assertEquals(10, GameScreen.selectedItem);
        screen.keyPressed(UP);
        assertEquals(10, GameScreen.selectedItem);
        screen.keyPressed(DOWN);
        screen.keyPressed(DOWN);
        assertEquals(9, GameScreen.selectedItem);
        // The right soft key goes back to the menu, on Continue.
        screen.keyPressed(RIGHT_SOFT);
        assertEquals(2, GameScreen.screenState);
        assertEquals(0, GameScreen.selectedItem);

        // Continue, DOWN to level 9, FIRE: the screen first sets loading, and the next frame hands
        // over to the game, which opens on its intro.
        Phone.press(screen, FIRE);
        screen.keyPressed(DOWN);
        Phone.press(screen, FIRE);
        assertTrue(screen.loading);
        Phone.frame(screen);
        GameScreen2 game = (GameScreen2) Phone.current(midlet);
        assertEquals(9, game.levelIndex);
        assertTrue(game.levelIntro);

        // Where the list starts depends on the unlocked level: 16 starts it at 16, and 8 starts it
        // at 0 with 8 selected.
        midlet = Phone.start();
        Phone.press(menu(midlet, 16, 2, 50, 0), FIRE);
        assertEquals(16, GameScreen.firstMenuIndex);
        Phone.press(menu(midlet, 8, 2, 50, 0), FIRE);
        assertEquals(0, GameScreen.firstMenuIndex);
        assertEquals(8, GameScreen.selectedItem);
    }

    @Test
    public void helpShowsItsFormAndBackReturnsToTheMenu() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen screen = menu(midlet, 0, 2, 50, 0);
        screen.keyPressed(DOWN);
        Phone.press(screen, FIRE);
        Form help = (Form) Phone.current(midlet);
        assertEquals("Help", help.getTitle());
        // The back command of the MIDlet's errorScreen also closes the help form and shows the
        // menu again.
        midlet.errorScreen.commandAction(midlet.errorScreen.backCommand, help);
        assertEquals(2, GameScreen.screenState);
        assertTrue(Phone.current(midlet) instanceof GameScreen);
    }

    @Test
    public void exitAndBackOnTheMenuQuitTheMidlet() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen screen = menu(midlet, 0, 2, 50, 0);
        // UP from New Game wraps to Exit; FIRE destroys the MIDlet, so the emulator no longer
        // reports it as current and inMenu is cleared.
        screen.keyPressed(UP);
        Phone.press(screen, FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(midlet.inMenu);

        midlet = Phone.start();
        screen = menu(midlet, 0, 2, 50, 0);
        // The right soft key on the menu quits too.
        screen.keyPressed(RIGHT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundTogglesTheMenuMusicAndFollowsIntoTheGameAndBack() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen screen = menu(midlet, 0, 2, 50, 0);
        // The left soft key toggles sound: the first press starts the menu music, the second
        // closes it and clears the field.
        screen.keyPressed(LEFT_SOFT);
        SoundPlayer music = (SoundPlayer) Phone.get(screen, "music");
        assertEquals(Player.STARTED, music.player.getState());
        screen.keyPressed(LEFT_SOFT);
        assertNull(Phone.get(screen, "music"));
        // The player field may be null once closed, which counts as closed.
        assertEquals(Player.CLOSED, music.player == null ? Player.CLOSED : music.player.getState());

        // Sound on, then New Game: the game gets its own player and the menu's is cleared.
        screen.keyPressed(LEFT_SOFT);
        Phone.press(screen, FIRE);
        GameScreen2 game = (GameScreen2) Phone.current(midlet);
        assertTrue(game.musicEnabled);
        assertNull(Phone.get(screen, "music"));
        assertNotNull(Phone.get(game, "soundPlayer"));
        // Two DOWNs select row 3, whose FIRE quits to the menu with sound still on and its music
        // started again.
        game.keyPressed(Canvas.KEY_STAR);
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        assertEquals(3, game.menuSelection);
        Phone.press(game, FIRE);
        assertNull(Phone.get(game, "soundPlayer"));
        screen = (GameScreen) Phone.current(midlet);
        assertTrue(screen.soundOn);
        assertEquals(Player.STARTED, ((SoundPlayer) Phone.get(screen, "music")).player.getState());
    }

    @Test
    public void progressIsReadBackByANewStoreAndGivesContinueAndRank() throws Exception {
        MainMidlet midlet = Phone.start();
        // A second store on the same record store name reads back the written progress.
        MainMidlet.records.update(5, 3, 120, 16);
        SettingsStore store = new SettingsStore("TinySaveRMS");
        store.load();
        assertEquals(5, store.getUnlockedLevel());
        assertEquals(3, store.getLives());
        assertEquals(120, store.getCoinCount());
        assertEquals(16, store.getTotalScore());
        // Level 5 shows Continue as item 0, and this progress gives rank A.
        GameScreen screen = menu(midlet, 5, 3, 120, 16);
        assertEquals(0, GameScreen.firstMenuIndex);
        assertEquals('A', ((Character) Phone.get(screen, "rank")).charValue());

        // Reset through one store clears the shared records, so after load the defaults come back:
        // level 0, 2 lives, 50 coins, no stars.
        store.reset();
        MainMidlet.records.load();
        assertEquals(0, MainMidlet.records.getUnlockedLevel());
        assertEquals(2, MainMidlet.records.getLives());
        assertEquals(50, MainMidlet.records.getCoinCount());
        assertEquals(0, MainMidlet.records.getTotalScore());
    }

    @Test
    public void anErrorShowsTheOopsFormAndBackReturnsToTheMenu() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen old = (GameScreen) Phone.current(midlet);
        // The form's text holds both the context and the exception message.
        midlet.showError("scene", new Exception("broken"));
        Form oops = (Form) Phone.current(midlet);
        assertEquals("Oops!", oops.getTitle());
        String text = ((StringItem) oops.get(0)).getText();
        assertTrue(text.indexOf("scene") >= 0 && text.indexOf("broken") >= 0);
        // Back returns to the menu state on the MIDlet's introScreen, and the screen shown before
        // the error has had its loop thread cleared.
        midlet.errorScreen.commandAction(midlet.errorScreen.backCommand, oops);
        GameScreen now = (GameScreen) Phone.current(midlet);
        assertEquals(2, GameScreen.screenState);
        assertSame(now, midlet.introScreen);
        assertNull(old.thread);
    }

    @Test
    public void anErrorBeforeStartAppStillShowsTheOopsForm() throws Exception {
        Phone.start();
        // This MIDlet is built directly and never started, yet showError still puts the form on
        // its display.
        MainMidlet midlet = new MainMidlet();
        midlet.showError("main", new Exception("broken"));
        assertEquals("Oops!", ((Form) Phone.shown(midlet)).getTitle());
    }

    @Test
    public void resumeOnTheMenuStopsTheOldMenuScreen() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen old = (GameScreen) Phone.current(midlet);
        assertNotNull(old.thread);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing and resuming builds a new menu screen as introScreen; the old one's thread is
        // cleared while the new one runs.
        access.pauseApp();
        access.startApp();
        GameScreen now = (GameScreen) Phone.shown(midlet);
        assertNotSame(old, now);
        assertSame(now, midlet.introScreen);
        assertNull(old.thread);
        assertTrue(now.running);
        // Stops the new screen's loop thread and waits for it before the test ends.
        Phone.hold(now);
    }
}
