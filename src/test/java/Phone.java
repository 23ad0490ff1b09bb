import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs MainMidlet in MicroEmulator's headless mode, as org.microemu.app.Headless does,
 * and steps a screen's frames on the test thread once its own loop thread has been stopped.
 */
final class Phone {
    private static Graphics graphics;

    private Phone() {
    }

    /** Starts a new MIDlet with an empty record store and returns it. */
    static MainMidlet start() throws Exception {
        // The emulator setup is private to Headless, so it is taken by reflection and driven
        // directly.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List args = new ArrayList();
        // Record stores are kept in memory, and MainMidlet loads from the test class path.
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add("MainMidlet");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // This starts the MIDlet on the default device, which then becomes the current MIDlet.
        emulator.initMIDlet(true);
        return (MainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** The screen on show, with its loop thread stopped so that the test steps its frames. */
    static Displayable current(MainMidlet midlet) throws Exception {
        Displayable screen = shown(midlet);
        // Only the two game canvases run their own loop thread.
        if (screen instanceof GameScreen || screen instanceof GameScreen2) {
            hold(screen);
        }
        return screen;
    }

    /**
     * The screen on show, once the phone has handled the screen changes asked of it so far: the
     * phone makes them on its event thread, and runs callSerially's task after them. A second
     * round lets the hide event that a change queues for the old screen run too.
     */
    static Displayable shown(MainMidlet midlet) throws Exception {
        Display display = Display.getDisplay(midlet);
        for (int round = 0; round < 2; round++) {
            final Object done = new Object();
            final boolean[] ran = new boolean[1];
            // The lock is taken before callSerially. The task cannot notify until wait has
            // released it, and the ran flag covers spurious wakeups.
            synchronized (done) {
                display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                });
                while (!ran[0]) {
                    done.wait();
                }
            }
        }
        return display.getCurrent();
    }

    /** Stops the screen's own loop thread and waits for it, so that frames run only on the test thread. */
    static void hold(Object screen) throws Exception {
        // A screen that is already stopped has no thread, so there is nothing to join.
        Thread thread = (Thread) get(screen, "thread");
        set(screen, "running", Boolean.FALSE);
        if (thread != null) {
            // Joining means no frame of the screen's own loop overlaps one run by the test.
            thread.join();
        }
    }

    /** Runs one frame of a menu screen (GameScreen) or a game screen (GameScreen2). */
    static void frame(Object screen) throws Exception {
        // Both draw methods are private and are called by reflection. GameScreen draws in
        // drawScreen, GameScreen2 in render.
        Method draw = screen.getClass().getDeclaredMethod(screen instanceof GameScreen ? "drawScreen" : "render", new Class[] { Graphics.class });
        draw.setAccessible(true);
        if (graphics == null) {
            // One 176×220 off-screen image serves every frame of every test.
            graphics = Image.createImage(176, 220).getGraphics();
        }
        draw.invoke(screen, new Object[] { graphics });
    }

    /** A key press as the phone makes it: down, one frame, up. */
    static void press(GameScreen screen, int key) throws Exception {
        // The key is still down during the frame, so frame logic that reads held keys sees it.
        screen.keyPressed(key);
        frame(screen);
        screen.keyReleased(key);
    }

    static void press(GameScreen2 screen, int key) throws Exception {
        screen.keyPressed(key);
        frame(screen);
        screen.keyReleased(key);
    }

    /**
     * Plays until the level is left, Tiny dies or the game is over, pressing FIRE (where fire is
     * set) once each time Tiny's centre comes over a blue action icon and at no other time.
     * Returns the frames played.
     */
    static int play(GameScreen2 game, int most, boolean fire) throws Exception {
        int level = game.levelIndex, deaths = game.deaths, lastX = -1, lastY = -1;
        for (int frames = 0; frames < most; frames++) {
            // + binds before >>, so the whole sum is shifted into a 16-pixel tile. For example, x
            // 40 with scroll 100 gives (40 + 16 + 100) >> 4 = 9.
            int x = game.playerX + 16 + game.level.getScrollX() >> 4, y = game.playerY + 16 + game.level.getScrollY() >> 4;
            int tile = game.level.getTile(x, y);
            // Fire only on entering an icon tile. Staying on the same tile on the next frame fires
            // no second time.
            boolean icon = (tile == 68 || tile == 71 || tile == 82 || tile == 100 || tile == 102) && (x != lastX || y != lastY);
            lastX = x;
            lastY = y;
            if (fire && icon) {
                press(game, Canvas.KEY_NUM5);
            } else {
                frame(game);
            }
            // The loop stops at the first level change, death or game over, so the caller can
            // check that one event.
            if (game.levelIndex != level || game.deaths != deaths || game.gameOver) {
                return frames;
            }
        }
        // If nothing happened, most is returned and the caller's asserts catch it.
        return most;
    }

    static Object get(Object screen, String name) throws Exception {
        // getDeclaredField sees only the screen's own class, not its superclasses.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    static void set(Object screen, String name, Object value) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }
}
