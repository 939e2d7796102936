/*
 * Answers the sound prompt with -6, then checks that music is on, that sound slot 0 is playing,
 * and the main menu's five commands in order with the first row selected. It expects the prompt
 * still open, so it must be the first test to use the shared emulator in its JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptYesOpensMainMenuWithMusicOn() throws Exception {
        MainCanvas canvas = Emulator.start();
        assertEquals(0, MainCanvas.getSetting(1));
        Emulator.keys(-6);
        Emulator.waitFor("main menu", () -> canvas.currentMenu == canvas.mainMenu);
        assertEquals(1, MainCanvas.getSetting(1));
        assertEquals(0, Emulator.soundSlot());
        Vector items = Emulator.items(canvas.mainMenu);
        int[] commands = { 85, 7, 13, 14, 79 };
        assertEquals(commands.length, items.size());
        for (int i = 0; i < commands.length; i++) {
            assertEquals(commands[i], ((UiItem) items.elementAt(i)).command);
        }
        assertSame(items.elementAt(0), canvas.mainMenu.selectedItem);
    }
}
