/*
 * Drives GameScreen2 with the Phone helper: each test reaches a level from the main menu through
 * New Game or Continue over chosen saved progress, then presses keys and steps frames on the test
 * thread and checks the screen's fields and the saved records. newGame and cont each leave a game
 * screen on show, and begin expects one of them to have run first. Frame counts passed to
 * Phone.play only bound a run, so a level that never ends fails its assertions instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The levels as the menu opens them: dialogue, intro, play, deaths and tries, game over, the rank
 * screen, the pause menu, and a play-through of every level.
 */
public class GameTest {
    /**
     * The keypad digits the game reads: 5 fires or confirms, 2 and 8 move through a menu, 4 and 6
     * change a value or a choice.
     */
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;

    /** New Game from the main menu. */
    static GameScreen2 newGame(MainMidlet midlet) throws Exception {
        GameScreen menu = MenuTest.menu(midlet, 0, 2, 50, 0);
        Phone.press(menu, FIRE);
        return (GameScreen2) Phone.current(midlet);
    }

    /** Continue from the main menu into the highest unlocked level, with this progress saved. */
    static GameScreen2 cont(MainMidlet midlet, int level, int lives, int coins, int stars) throws Exception {
        GameScreen menu = MenuTest.menu(midlet, level, lives, coins, stars);
        Phone.press(menu, FIRE);
        Phone.press(menu, FIRE);
        Phone.frame(menu);
        return (GameScreen2) Phone.current(midlet);
    }

    /** Skips any dialogue and starts play from the intro. */
    static void begin(GameScreen2 game) throws Exception {
        Phone.press(game, Canvas.KEY_NUM0);
        Phone.press(game, FIRE);
        assertFalse(game.levelIntro);
    }

    @Test
    public void everyLevelCanBePlayedThroughByFiringOnTheIcons() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = newGame(midlet);
        // The loop stops once level 23 is reached, which opens on the closing dialogue checked
        // after it.
        while (game.levelIndex < 23) {
            int level = game.levelIndex;
            // FIRE pages through the dialogue and then leaves the intro; the cap of ten presses
            // turns a level that never opens into a failure rather than an endless loop.
            for (int pages = 0; game.levelIntro || game.showingDialogue; pages++) {
                assertTrue("level " + level + " opens", pages < 10);
                Phone.press(game, FIRE);
            }
            // Firing only over action icons gives a clean run: exit reached, no deaths, no
            // misfires and rank A.
            int frames = Phone.play(game, 3000, true);
            assertEquals("level " + level + " ends at its exit after " + frames + " frames", level + 1, game.levelIndex);
            assertEquals("deaths on level " + level, 0, game.deaths);
            assertEquals("misfires on level " + level, 0, game.misfires);
            assertTrue(game.showingRank);
            assertEquals('A', ((Character) Phone.get(game, "rank")).charValue());
            // FIRE on the rank screen saves and opens the next level.
            Phone.press(game, FIRE);
        }
        assertEquals(92, game.totalStars);
        assertTrue(game.showingDialogue);
        assertEquals(35, game.listStart);
        assertEquals(64, game.listEnd);
        // A fresh store reads back what the game saved.
        SettingsStore store = new SettingsStore("TinySaveRMS");
        store.load();
        assertEquals(23, store.getUnlockedLevel());
        assertEquals(92, store.getTotalScore());
    }

    @Test
    public void dialoguePagesAdvanceWithFiveAndZeroSkipsThem() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = newGame(midlet);
        // Each FIRE moves the dialogue five lines on, 0 to 5, and the next FIRE ends it.
        assertEquals(0, game.listStart);
        Phone.press(game, FIRE);
        assertEquals(5, game.listStart);
        assertTrue(game.showingDialogue);
        Phone.press(game, FIRE);
        assertFalse(game.showingDialogue);
        assertTrue(game.levelIntro);

        game = cont(Phone.start(), 16, 2, 50, 0);
        assertTrue(game.showingDialogue);
        assertEquals(20, game.listStart);
        Phone.press(game, Canvas.KEY_NUM0);
        assertFalse(game.showingDialogue);
        assertTrue(game.levelIntro);
    }

    @Test
    public void theClosingDialogueIsPickedByTheTotalStars() throws Exception {
        // Each row is total stars, first line, last line. The rows straddle two boundaries, 70
        // against 69 and 24 against 23, and each side gets a different passage.
        int[][] starsAndLines = { { 70, 35, 64 }, { 69, 65, 79 }, { 24, 80, 94 }, { 23, 95, 109 } };
        for (int i = 0; i < starsAndLines.length; i++) {
            // Continuing at level 23 goes straight to the closing dialogue chosen by the saved
            // stars.
            GameScreen2 game = cont(Phone.start(), 23, 2, 50, starsAndLines[i][0]);
            assertEquals(23, game.levelIndex);
            assertTrue(game.showingDialogue);
            assertEquals(starsAndLines[i][1], game.listStart);
            assertEquals(starsAndLines[i][2], game.listEnd);
        }
    }

    @Test
    public void fireOnTheIntroStartsPlay() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = cont(midlet, 4, 2, 50, 0);
        // A frame on the intro leaves the player at x 0; only FIRE starts the movement.
        Phone.frame(game);
        assertTrue(game.levelIntro);
        assertEquals(0, game.playerX);
        Phone.press(game, FIRE);
        assertFalse(game.levelIntro);
        Phone.frame(game);
        Phone.frame(game);
        assertTrue(game.playerX > 0);
    }

    @Test
    public void fireAwayFromAnIconIsAMisfireThatCostsTenCoins() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = cont(midlet, 1, 2, 50, 0);
        begin(game);
        // The player starts away from any icon, so FIRE is a misfire: 50 coins fall to 40 and both
        // lives are kept.
        Phone.press(game, FIRE);
        assertEquals(40, game.coins);
        assertEquals(1, game.misfires);
        assertEquals(2, game.lives);
    }

    @Test
    public void deathCostsALifeThenAHundredCoinsThenEndsTheGame() throws Exception {
        MainMidlet midlet = Phone.start();
        // One life and 150 coins: the first death takes the life and keeps the coins, the second
        // takes 100 coins, 150 to 50, and the third, with no life and only 50 coins, ends the
        // game.
        GameScreen2 game = cont(midlet, 2, 1, 150, 0);
        begin(game);
        // Without FIRE the player dies within 1000 frames, and the level restarts at the left edge
        // with the view scrolled back to 0.
        Phone.play(game, 1000, false);
        assertEquals(1, game.deaths);
        assertEquals(0, game.lives);
        assertEquals(150, game.coins);
        assertEquals(0, game.playerX);
        assertEquals(0, game.level.getScrollX());
        Phone.play(game, 1000, false);
        assertEquals(50, game.coins);
        assertFalse(game.gameOver);
        Phone.play(game, 1000, false);
        assertTrue(game.gameOver);
        assertEquals(3, game.deaths);
    }

    @Test
    public void runningOutOfTriesEndsTheGameBeforeLivesOrCoins() throws Exception {
        MainMidlet midlet = Phone.start();
        // Level 9 allows six tries. With 2 lives and 1000 coins, deaths one and two take the lives
        // and deaths three to five take 100 coins each, 1000 to 700; the sixth death ends the game
        // on tries alone, with 700 coins still left.
        GameScreen2 game = cont(midlet, 9, 2, 1000, 0);
        begin(game);
        assertEquals(6, game.attemptLimit);
        for (int death = 1; death < 6; death++) {
            Phone.play(game, 1000, false);
            assertEquals(death, game.attempts);
            assertFalse(game.gameOver);
        }
        assertEquals(700, game.coins);
        Phone.play(game, 1000, false);
        assertTrue(game.gameOver);
        assertEquals(700, game.coins);
        assertEquals(0, game.lives);
    }

    @Test
    public void gameOverRetryRestoresTheSaveAndQuitReturnsToTheMenu() throws Exception {
        MainMidlet midlet = Phone.start();
        // No lives and 50 coins: a misfire leaves 40, under the 100 a death costs, so the first
        // death ends the game.
        GameScreen2 game = cont(midlet, 2, 0, 50, 0);
        begin(game);
        Phone.press(game, FIRE);
        Phone.play(game, 1000, false);
        assertTrue(game.gameOver);
        assertEquals(40, game.coins);
        // RIGHT and LEFT switch between retry, 0, and quit, 1, on the game over screen.
        game.keyPressed(RIGHT);
        assertEquals(1, game.menuSelection);
        game.keyPressed(LEFT);
        assertEquals(0, game.menuSelection);
        // Retry reloads the saved progress, so coins go back to 50 and deaths to 0, and the level
        // reopens on its intro.
        Phone.press(game, FIRE);
        assertFalse(game.gameOver);
        assertTrue(game.levelIntro);
        assertEquals(50, game.coins);
        assertEquals(0, game.deaths);

        begin(game);
        // With 0 lives and 50 coins the next death ends the game again; quit then returns to the
        // menu, state 2.
        Phone.play(game, 1000, false);
        assertTrue(game.gameOver);
        game.keyPressed(RIGHT);
        Phone.press(game, FIRE);
        assertTrue(Phone.current(midlet) instanceof GameScreen);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void theExitShowsTheRankAndFireSavesAndOpensTheNextIntro() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = newGame(midlet);
        begin(game);
        Phone.play(game, 3000, true);
        assertEquals(1, game.levelIndex);
        assertTrue(game.showingRank);
        assertEquals('A', ((Character) Phone.get(game, "rank")).charValue());
        // The rank screen ignores the pause key.
        game.keyPressed(Canvas.KEY_STAR);
        assertFalse(game.paused);
        // FIRE saves: rank A on level 0 raises lives from 2 to 3, adds 4 stars and unlocks level
        // 1.
        Phone.press(game, FIRE);
        assertFalse(game.showingRank);
        assertTrue(game.levelIntro);
        assertEquals(3, game.lives);
        SettingsStore store = new SettingsStore("TinySaveRMS");
        store.load();
        assertEquals(1, store.getUnlockedLevel());
        assertEquals(3, store.getLives());
        assertEquals(4, store.getTotalScore());
    }

    @Test
    public void misfiresLowerTheRankAndItsReward() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = newGame(midlet);
        begin(game);
        // Six misfires from 50 coins: five take it to 0, and the sixth leaves it at 0 without
        // ending the game.
        for (int i = 0; i < 6; i++) {
            Phone.press(game, FIRE);
        }
        assertEquals(0, game.coins);
        assertFalse(game.gameOver);
        // The misfires drop the rank to B, whose reward ends at 75 coins, 2 lives and 3 stars,
        // against rank A's extra life and 4 stars.
        Phone.play(game, 3000, true);
        assertEquals('B', ((Character) Phone.get(game, "rank")).charValue());
        Phone.press(game, FIRE);
        assertEquals(75, game.coins);
        assertEquals(2, game.lives);
        assertEquals(3, game.totalStars);
    }

    @Test
    public void pauseMenuSetsDelayAndDetailRestartsQuitsAndPlaysOn() throws Exception {
        MainMidlet midlet = Phone.start();
        GameScreen2 game = cont(midlet, 1, 2, 50, 0);
        begin(game);
        // One frame of play before pausing, so the check below shows that a paused frame leaves
        // the player where it was.
        Phone.frame(game);
        game.keyPressed(Canvas.KEY_STAR);
        int x = game.playerX;
        Phone.frame(game);
        assertTrue(game.paused);
        assertEquals(x, game.playerX);
        // RIGHT and LEFT change the delay by one, to 30 then 29; after DOWN, LEFT sets detail to
        // 1, and the next DOWN selects row 2.
        game.keyPressed(RIGHT);
        assertEquals(30, game.gameDelay);
        game.keyPressed(LEFT);
        assertEquals(29, game.gameDelay);
        game.keyPressed(DOWN);
        game.keyPressed(LEFT);
        assertEquals(1, game.detail);
        game.keyPressed(DOWN);
        // Row 2 restarts the level from its intro.
        assertEquals(2, game.menuSelection);
        Phone.press(game, FIRE);
        assertFalse(game.paused);
        assertTrue(game.levelIntro);

        begin(game);
        // The right soft key pauses too.
        game.keyPressed(MenuTest.RIGHT_SOFT);
        assertTrue(game.paused);
        // UP and four DOWNs land on the row whose FIRE resumes play, so the next frame moves the
        // player.
        game.keyPressed(UP);
        for (int i = 0; i < 4; i++) {
            game.keyPressed(DOWN);
        }
        Phone.press(game, FIRE);
        assertFalse(game.paused);
        x = game.playerX;
        Phone.frame(game);
        assertTrue(game.playerX > x);

        // Hiding the screen pauses it; three DOWNs reach the row whose FIRE returns to the menu.
        game.hideNotify();
        assertTrue(game.paused);
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        game.keyPressed(DOWN);
        Phone.press(game, FIRE);
        assertTrue(Phone.current(midlet) instanceof GameScreen);
        // Quitting mid-level unlocks nothing: the saved level stays 1.
        MainMidlet.records.load();
        assertEquals(1, MainMidlet.records.getUnlockedLevel());
    }
}
