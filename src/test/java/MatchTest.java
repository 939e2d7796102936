import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/** Main menu Play: a match of level 0 of /lv (hold'em, two opponents) played with the keys. */
public class MatchTest {
    static MainCanvas canvas;

    /**
     * From the main menu: Play, the level intro, then 5 to close the deal prompt and deal. The
     * game's random source is seeded so the cards and the computer's choices repeat.
     */
    static void play() throws Exception {
        canvas = Emulator.start();
        Field rng = CardGame.class.getDeclaredField("rng");
        rng.setAccessible(true);
        rng.set(null, new Random(1));
        if (canvas.currentMenu != canvas.mainMenu) {
            Emulator.keys(-6);
        }
        Emulator.waitFor("main menu", () -> canvas.currentMenu == canvas.mainMenu);
        Emulator.keys(-5);
        Emulator.waitFor("level intro", () -> MainCanvas.state == 1 && GameScreen.screenMode == 9);
        Emulator.keys(53, 53);
        Emulator.waitFor("player's turn", () -> GameScreen.screenMode == 0);
    }

    /** Checks or calls on each of the player's turns until the pots are paid (screen 6). */
    static void finishHand() {
        while (true) {
            Emulator.waitFor("turn or showdown",
                    () -> GameScreen.screenMode == 0 || GameScreen.screenMode == 6 && CardGame.waiting);
            if (GameScreen.screenMode == 6) {
                return;
            }
            Emulator.keys(53);
        }
    }

    static int chips() {
        int sum = 0;
        for (int i = 0; i < CardGame.seats.length; i++) {
            if (CardGame.seats[i] != null) {
                sum += CardGame.seats[i].chips;
            }
        }
        return sum;
    }

    /** The chips stay 600, and all the hand's stakes went to the best hand still in. */
    static void assertPotPaidToBestHand() {
        assertEquals(600, chips());
        int best = 0;
        int paid = 0;
        for (int i = 0; i < CardGame.seats.length; i++) {
            CombatUnit seat = CardGame.seats[i];
            if (seat != null && seat.actionState != 0) {
                best = Math.max(best, seat.handRank[0]);
            }
            paid += CardGame.scores[i];
        }
        assertEquals(best, CardGame.winningScore);
        assertEquals(CardGame.potTotal, paid);
        for (int i = 0; i < CardGame.seats.length; i++) {
            if (CardGame.scores[i] > 0) {
                assertEquals(best, CardGame.seats[i].handRank[0]);
            }
        }
    }

    @Test
    public void matchIsPlayedThroughShowdownsToTheLastSeatAndBackToTheMainMenu() throws Exception {
        play();
        // seat 0 deals, seats 1 and 4 post the blinds (level 5 and 10), five board cards
        assertEquals(5, CardGame.seats[1].handBet);
        assertEquals(10, CardGame.seats[4].handBet);
        assertEquals(15, CardGame.potTotal);
        assertEquals(5, CardGame.handCards.length);
        assertEquals(2, CardGame.player.slotCodes.length);
        Emulator.keys(42);
        assertTrue(GameScreen.showDetails);
        Emulator.keys(-7);
        assertEquals(8, GameScreen.screenMode);
        Emulator.keys(-7, 42);
        assertEquals(0, GameScreen.screenMode);

        // raise: down to the slider, one step right, 5: calls 10 and raises 11
        Emulator.keys(-2, -4, 53);
        assertEquals(2, CardGame.player.actionState);
        assertEquals(21, CardGame.player.handBet);
        assertEquals(179, CardGame.player.chips);
        finishHand();
        assertPotPaidToBestHand();

        // next hand: seat 1 deals, the player folds when the turn comes
        Emulator.keys(53);
        Emulator.waitFor("next hand", () -> CardGame.handsDealt == 1 && GameScreen.screenMode != 6);
        assertEquals(1, CardGame.leaderIdx);
        Emulator.waitFor("turn or showdown",
                () -> GameScreen.screenMode == 0 || GameScreen.screenMode == 6 && CardGame.waiting);
        if (GameScreen.screenMode == 0) {
            Emulator.keys(-1, -1, 53);
            assertEquals(0, CardGame.player.actionState);
        }
        finishHand();
        assertPotPaidToBestHand();

        // the opponents are out of chips at the next deal: the player wins the match
        for (int i = 1; i < CardGame.seats.length; i++) {
            if (CardGame.seats[i] != null) {
                CardGame.seats[i].chips = 0;
            }
        }
        Emulator.keys(53);
        Emulator.waitFor("result", () -> CardGame.menuItems != null && GameScreen.screenMode == 23);
        assertEquals(MainCanvas.helpStrings[124], CardGame.menuItems[0]);
        Emulator.keys(53);
        Emulator.waitFor("main menu", () -> canvas.currentMenu == canvas.mainMenu && MainCanvas.game == null);
    }

    @Test
    public void anOpponentWhoseAimedDrawFailsStillGetsCards() throws Exception {
        // the player's seven cards are dealt with no pair, run or three of a suit, and every
        // opponent aims at a straight flush, which such a board can't give
        byte[][] table = CombatUnit.outcomeChanceTable;
        byte[][] saved = new byte[table.length][];
        for (int row = 0; row < table.length; row++) {
            saved[row] = table[row].clone();
            table[row][0] = 100;
            for (int column = 1; column < table[row].length; column++) {
                table[row][column] = (byte) (row == 8 ? 100 : 0);
            }
        }
        try {
            play();
        } finally {
            for (int row = 0; row < table.length; row++) {
                System.arraycopy(saved[row], 0, table[row], 0, saved[row].length);
            }
        }
        for (int i = 1; i < CardGame.seats.length; i++) {
            if (CardGame.seats[i] != null) {
                assertTrue(CardGame.seats[i].slotCodes[0] >= 0 && CardGame.seats[i].slotCodes[1] >= 0);
                assertTrue(CardGame.seats[i].handRank[1] >= 0);
            }
        }
        quit();
    }

    /** Moves the pause menu's selection down to the item with this command and picks it. */
    static void choose(int command) {
        for (int i = 0; i < 6 && canvas.currentMenu.selectedItem.command != command; i++) {
            Emulator.keys(-2);
        }
        assertEquals(command, canvas.currentMenu.selectedItem.command);
        Emulator.keys(-5);
    }

    static void pause() {
        Emulator.keys(-6);
        Emulator.waitFor("pause menu", () -> canvas.currentMenu == canvas.pauseMenu && MainCanvas.state != 1);
    }

    /** Pause menu Quit, confirmed: back to the main menu. */
    static void quit() {
        pause();
        choose(5);
        Emulator.waitFor("confirm", () -> canvas.currentMenu != canvas.pauseMenu);
        Emulator.keys(-5);
        Emulator.waitFor("main menu", () -> canvas.currentMenu == canvas.mainMenu);
    }

    static Object firstCommand() throws Exception {
        Vector items = Emulator.items(canvas.currentMenu);
        return ((UiItem) items.elementAt(0)).command;
    }

    @Test
    public void pauseMenuResumesRestartsOpensOptionsAndHelpAndQuits() throws Exception {
        play();
        pause();
        Vector items = Emulator.items(canvas.pauseMenu);
        int[] commands = { 16, 17, 7, 13, 5 };
        assertEquals(commands.length, items.size());
        for (int i = 0; i < commands.length; i++) {
            assertEquals(commands[i], ((UiItem) items.elementAt(i)).command);
        }
        choose(16);
        Emulator.waitFor("game again", () -> MainCanvas.state == 1 && canvas.runState == 5);
        assertEquals(0, GameScreen.screenMode);

        // hiding the app pauses too
        GMIDlet.instance.pauseApp();
        GMIDlet.instance.startApp();
        Emulator.waitFor("pause menu", () -> canvas.currentMenu == canvas.pauseMenu && MainCanvas.state != 1);
        choose(7);
        Emulator.waitFor("options", () -> firstCommand().equals(8));
        Emulator.keys(-7);
        Emulator.waitFor("pause menu", () -> canvas.currentMenu == canvas.pauseMenu);
        choose(13);
        Emulator.waitFor("help", () -> firstCommand().equals(110));
        Emulator.keys(-7);
        Emulator.waitFor("pause menu", () -> canvas.currentMenu == canvas.pauseMenu);

        CardGame game = MainCanvas.game;
        choose(17);
        Emulator.waitFor("level intro", () -> MainCanvas.state == 1 && GameScreen.screenMode == 9);
        assertNotSame(game, MainCanvas.game);
        assertEquals(200, CardGame.player.chips);

        quit();
        assertNull(MainCanvas.game);
    }
}
