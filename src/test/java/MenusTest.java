/*
 * Tests the main menu, options, saved data, help text, high scores and typed key codes against the
 * shared emulator. The tests run in name order, and the exit test is prefixed z_ so it runs last,
 * because it ends the game loop. BeforeClass answers the sound prompt once, and Before puts the
 * main menu back before each test. choose, text, type and the reflection helpers drive the menus
 * and read what they hold.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menus, options, saved data, language switch and typed codes, from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void startWithoutSound() {
        // The key -7 dismisses the sound prompt with music left off, so setting 1 stays 0.
        canvas = Emulator.start();
        Emulator.keys(-7);
        Emulator.waitFor("main menu", () -> canvas.currentMenu == canvas.mainMenu);
        assertEquals(0, MainCanvas.getSetting(1));
    }

    @Before
    public void backToMainMenu() {
        // Each test starts on a refreshed main menu, whatever menu the previous test left open.
        canvas.setCurrentMenu(canvas.mainMenu);
        canvas.mainMenu.refresh();
    }

    /** Moves down to the main menu row with this command and selects it. */
    static void choose(int command) throws Exception {
        Menu menu = canvas.currentMenu;
        // The command must be a row of this menu, because the selection moves down one row per key
        // until it matches.
        while (menu.selectedItem.command != command) {
            Emulator.keys(-2);
        }
        Emulator.keys(53);
        // menu is captured before the key so the wait ends when a different menu is shown.
        Emulator.waitFor("menu after " + command, () -> canvas.currentMenu != menu);
    }

    /**
     * Joins each row's data with a newline, so callers can test where the text starts or ends.
     */
    static String text(Menu menu) throws Exception {
        StringBuffer text = new StringBuffer();
        Vector items = Emulator.items(menu);
        for (int i = 0; i < items.size(); i++) {
            text.append(((UiItem) items.elementAt(i)).data).append('\n');
        }
        return text.toString();
    }

    @Test
    public void helpHasTwoPagesAndAboutShowsTheVersion() throws Exception {
        choose(13);
        Menu help = canvas.currentMenu;
        assertEquals(2, Emulator.items(help).size());
        Emulator.keys(53);
        assertTrue(text(canvas.currentMenu).startsWith("Rules\n"));
        // Going straight back to the help list, rather than pressing back, lets -2 and 53 open its
        // second row.
        canvas.setCurrentMenu(help);
        Emulator.keys(-2, 53);
        assertTrue(text(canvas.currentMenu).startsWith("Controls\n"));

        backToMainMenu();
        choose(14);
        assertTrue(text(canvas.currentMenu).endsWith("Version: 1.0.0\n"));
    }

    @Test
    public void optionsAreSavedOnBackAndReadAgain() throws Exception {
        choose(7);
        Emulator.keys(53);
        assertEquals(1, MainCanvas.getSetting(1));
        assertEquals(0, Emulator.soundSlot());
        // The first 53 turns the music off again. Each -2, -4 pair moves down a row and changes
        // it, and the asserts expect settings 2 and 3 to end at 1.
        Emulator.keys(53, -2, -4, -2, -4);
        assertEquals(0, MainCanvas.getSetting(1));
        assertEquals(-1, Emulator.soundSlot());
        assertEquals(1, MainCanvas.getSetting(2));
        assertEquals(1, MainCanvas.getSetting(3));
        Emulator.keys(-7);
        Emulator.waitFor("main menu", () -> canvas.currentMenu == canvas.mainMenu);
        // Integer division: 500 / 90 gives 5.
        assertEquals(500 / 90, CardGame.framesPerTurn);

        // The first four bytes of record 1 hold the settings: a 0, then the music off and settings
        // 2 and 3 on.
        RecordStore store = RecordStore.openRecordStore("op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        byte[] settings = new byte[4];
        in.readFully(settings);
        assertArrayEquals(new byte[] { 0, 0, 1, 1 }, settings);
    }

    @Test
    public void savedDataRoundTrip() throws Exception {
        canvas.addHighScore(9500);
        MainCanvas.langIndex = 1;
        canvas.saveSettings();
        // These changes come after the save, so the load below must replace them with 9500 and
        // language 1.
        MainCanvas.langIndex = 0;
        canvas.addHighScore(9900);
        // the start-up order: loadData, then loadLanguages keeps the saved language
        assertFalse(canvas.loadData());
        canvas.loadLanguages();
        assertEquals(1, MainCanvas.langIndex);
        assertEquals(9500, highScores()[0]);
        // Puts language 0 back for the tests that run after this one.
        MainCanvas.langIndex = 0;

        // saved progress read at start-up still lays out the screen
        canvas.onGameExit();
        // Zeroing the width first shows that onGameInit sets it from the screen width.
        GameScreen.layoutWidth = 0;
        canvas.onGameInit();
        assertEquals(MainCanvas.screenWidth, GameScreen.layoutWidth);
    }

    @Test
    public void textWithABlankLineKeepsTheLinesAfterIt() throws Exception {
        Menu menu = new Menu(160, 200, 0, -1);
        // The empty line must not end the text: the last row is the line after it.
        menu.appendLines(2, -1, "Sound?\n\nYes turns the music on.");
        Vector items = Emulator.items(menu);
        assertEquals("Yes turns the music on.", ((UiItem) items.lastElement()).data);
    }

    @Test
    public void highScoreTable() throws Exception {
        // Reloading first gives the table the known scores the asserts count from.
        canvas.loadData();
        String me = MainCanvas.strings[9];
        // A score of 0 makes no entry, while 1000 takes fifth place. Adding 4000 then pushes 1000
        // out.
        canvas.addHighScore(0);
        canvas.addHighScore(1000);
        assertArrayEquals(new int[] { 8000, 5000, 3000, 2000, 1000 }, highScores());
        canvas.addHighScore(4000);
        assertArrayEquals(new int[] { 8000, 5000, 4000, 3000, 2000 }, highScores());
        // the player's entry is raised and moves up, never added twice
        canvas.addHighScore(3500);
        // The player's 4000 entry is raised to 9000 and moves to the top rather than being added
        // again. 3500 changes nothing, so the table ends at 9000, 8000, 5000, 3000, 2000.
        canvas.addHighScore(9000);
        assertArrayEquals(new int[] { 9000, 8000, 5000, 3000, 2000 }, highScores());
        assertEquals(me, names()[0]);
        assertFalse(me.equals(names()[1]));
    }

    @Test
    public void typedCodes() {
        String play = MainCanvas.strings[4];
        // Each code toggles or undoes itself: 33* adds and removes the prefix, 63* and 62* add and
        // take back 1000 coins, and 99* is typed twice.
        type("33*");
        assertEquals("[de] " + play, MainCanvas.strings[4]);
        type("33*");
        assertEquals(play, MainCanvas.strings[4]);

        int coins = GameScreen.coins;
        type("63*");
        assertEquals(coins + 1000, GameScreen.coins);
        type("62*");
        assertEquals(coins, GameScreen.coins);
        boolean cheat = GameScreen.cheatMode;
        type("99*");
        assertEquals(!cheat, GameScreen.cheatMode);
        type("99*");

        canvas.saveSettings();
        type("57*");
        // loadData returns true after the 57* code.
        assertTrue(canvas.loadData());
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        // Command 79 opens the exit question and -6 answers it. The loop's runState of -1 shows
        // the game has ended.
        choose(79);
        Emulator.keys(-6);
        Emulator.waitFor("loop end", () -> canvas.runState == -1);
    }

    static void type(String code) {
        // Sends 35, the code of '#', then each character of the code as its own key code, so "33*"
        // sends 51, 51 and 42.
        Emulator.keys(35, code.charAt(0), code.charAt(1), code.charAt(2));
    }

    static int[] highScores() throws Exception {
        // Field.get returns the live array, not a copy.
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("highScores");
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    static String[] names() throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("highScoreNames");
        f.setAccessible(true);
        return (String[]) f.get(null);
    }
}
