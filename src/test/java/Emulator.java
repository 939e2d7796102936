/*
 * Boots the game MIDlet in headless MicroEmulator once per JVM and hands every test the same
 * MainCanvas, so tests share whatever state earlier tests left behind. keys drives the game by
 * pressing and releasing each code with a pause. waitFor polls a condition until a deadline, and
 * two reflection helpers read private fields for assertions. start must run before keys, which
 * uses the cached canvas.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/** Starts GMIDlet once per JVM in MicroEmulator (headless) and presses the phone's keys. */
final class Emulator {
    static MainCanvas canvas;

    /**
     * The lock and the null check together make repeated or concurrent callers reuse the one
     * running emulator.
     */
    static synchronized MainCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "cardgame.jad",
                    "GMIDlet" });
            // Startup counts as done once the canvas exists and shows its first menu, the sound
            // prompt.
            waitFor("sound prompt", () -> MainCanvas.instance != null && MainCanvas.instance.currentMenu != null);
            canvas = MainCanvas.instance;
        }
        return canvas;
    }

    static void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            pause(250);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        // A fixed 20-second deadline, checked every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            pause(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** EffectPlayer's current sound slot, -1 for none. */
    static int soundSlot() throws Exception {
        Field f = EffectPlayer.class.getDeclaredField("currentIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** The rows of a menu, which Menu keeps private. */
    static Vector items(Menu menu) throws Exception {
        Field f = Menu.class.getDeclaredField("items");
        f.setAccessible(true);
        return (Vector) f.get(menu);
    }
}
