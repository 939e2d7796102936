import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules a match rests on: hand ranking, pots at showdown, the random deal, the computer's
 * choice and the card animations.
 */
public class RulesTest {
    /** "Ah Td 2c" -> card ids (rank 0 = two .. 12 = ace, suit * 13). */
    static int[] cards(String text) {
        String[] names = text.split(" ");
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            ids[i] = "23456789TJQKA".indexOf(names[i].charAt(0)) + 13 * "shdc".indexOf(names[i].charAt(1));
        }
        return ids;
    }

    static int[] hand(String hole, String board) {
        return CardGame.bestHand(cards(hole), cards(board));
    }

    @Test
    public void bestHandRanksCategoriesAndKickers() {
        // ascending: each hand beats the one before it; {category, hole, board}
        Object[][] ladder = {
            { 0, "Ac Kd", "7h 8s 3h 9c 2d" },
            { 1, "7c Kd", "7h 8s 3h 9c 2d" },
            { 1, "7c Ad", "7h 8s 3h 9c 2d" }, // same pair, better kicker
            { 2, "3c 2c", "7h 7s 3h 9c 2d" },
            { 2, "Ac Ad", "7h 7s 3h 3c 2d" }, // three pairs: the best two count
            { 3, "7c 7d", "7h 8s 3h 9c 2d" },
            { 4, "Ad 2c", "3h 4s 5h Kc Kd" }, // the wheel, ace low
            { 4, "6d 2c", "3h 4s 5h Kc Kd" },
            { 5, "2h 9h", "Qh 5h 7h Kc 2d" },
            { 6, "9c 9d", "9h 5s 5h 5c 2d" }, // two sets: the lower one is the pair
            { 7, "9c 9d", "9h 9s 5h Kc 2d" },
            { 8, "Ah 2h", "3h 4h 5h Kc Kd" },
            { 8, "Ah Kh", "Qh Jh Th 2c 3d" },
        };
        int previous = -1;
        for (Object[] row : ladder) {
            int[] result = hand((String) row[1], (String) row[2]);
            assertEquals(row[1] + " " + row[2], row[0], result[1]);
            assertTrue(row[1] + " " + row[2], result[0] > previous);
            previous = result[0];
        }
        // straight and flush from different cards are only a flush; equal straights tie
        assertEquals(5, hand("2h 9c", "Th Jh Qh Kc 3h")[1]);
        assertEquals(hand("9c 2d", "Th Jh Qh Kc 3h")[0], hand("9d 4s", "Th Jh Qh Kc 3h")[0]);
    }

    @Test
    public void bestComboUsesTwoHoleCardsAndThreeBoardCards() {
        // one heart in hand and four on the board make no flush in Omaha
        assertEquals(0, CardGame.bestCombo(cards("Ah 2c 3d 4s"), cards("Qh Jh Th 9h 8c"), false)[1]);
        assertEquals(8, CardGame.bestCombo(cards("Ah Kh 2c 3d"), cards("Qh Jh Th 9h 4s"), false)[1]);
        // low: the lowest hand of ranks up to 8; none gives 0
        int[] low = CardGame.bestCombo(cards("7c 2c 3d 4s"), cards("5h 6h 8h Ks Qh"), true);
        assertTrue(low[0] > 0 && low[0] < CardGame.bestHand(cards("8h 6h 5h 4s 3d"), null)[0]);
        assertEquals(0, CardGame.bestCombo(cards("Ac Kc Qd Js"), cards("5h 6h 8h Ks Qh"), true)[0]);
    }

    static CombatUnit seat(int index, int stake, int score, int state) {
        CombatUnit unit = new CombatUnit();
        unit.sideIndex = index;
        unit.handBet = stake;
        unit.handRank[0] = score;
        unit.actionState = state;
        CardGame.seats[index] = unit;
        return unit;
    }

    @Test
    public void scoreRoundPaysSidePotsAndSplitsTies() throws Exception {
        Method scoreRound = CardGame.class.getDeclaredMethod("scoreRound");
        scoreRound.setAccessible(true);
        Field pendingScore = CardGame.class.getDeclaredField("pendingScore");
        pendingScore.setAccessible(true);
        CardGame.mode = 0;

        // seat 0 all-in for 50 with the best hand, 1 and 2 in for 100, 3 folded after 30
        CardGame.seats = new CombatUnit[8];
        CardGame.player = seat(0, 50, 900, 3);
        seat(1, 100, 800, -1);
        seat(2, 100, 700, -1);
        seat(3, 30, 1000, 0);
        scoreRound.invoke(null);
        int[] paid = { 50 * 3 + 30, 100, 0, 0 };
        for (int i = 0; i < paid.length; i++) {
            assertEquals("seat " + i, paid[i], CardGame.seats[i].chips);
            assertEquals("seat " + i, paid[i], CardGame.scores[i]);
        }
        assertEquals(900, CardGame.winningScore);

        // equal hands split the pot; the odd chip goes to pendingScore
        CardGame.seats = new CombatUnit[8];
        CardGame.player = seat(0, 40, 500, -1);
        seat(1, 40, 500, -1);
        seat(2, 21, 100, 0);
        pendingScore.set(null, 0);
        scoreRound.invoke(null);
        assertEquals(50, CardGame.seats[0].chips);
        assertEquals(50, CardGame.seats[1].chips);
        assertEquals(1, pendingScore.get(null));

        // a stake above every hand's goes back to its only contender, even one with no hand
        CardGame.seats = new CombatUnit[8];
        CardGame.player = seat(0, 50, 900, -1);
        seat(1, 100, -1, -1);
        scoreRound.invoke(null);
        assertEquals(100, CardGame.seats[0].chips);
        assertEquals(50, CardGame.seats[1].chips);
    }

    @Test
    public void randomDealOfOneCardGivesABoardAndTwoCardsEach() throws Exception {
        Method assignHands = CardGame.class.getDeclaredMethod("assignHands", CombatUnit[].class, int.class);
        assignHands.setAccessible(true);
        CardGame.seats = new CombatUnit[8];
        CardGame.handCards = null;
        seat(0, 0, 0, -1);
        seat(3, 0, 0, -1);
        assignHands.invoke(null, CardGame.seats, 3);
        assertEquals(5, CardGame.handCards.length);
        assertEquals(2, CardGame.seats[0].slotCodes.length);
        assertEquals(2, CardGame.seats[3].slotCodes.length);
        assertTrue(CardGame.seats[3].handRank[1] >= 0);
    }

    @Test
    public void animationStepsOfFourShortsStayAligned() throws Exception {
        // one empty frame; one animation of mode 0, played once, of two steps (time, dx, dy, frame)
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(0);
        out.writeShort(1);
        out.writeShort(0);
        out.write(new byte[5]);
        out.writeShort(1);
        out.writeShort(2);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        for (int value : new int[] { 0, 2, 0, 0, 5, 3, 0, 0 }) {
            out.writeShort(value);
        }
        Sprite sprite = new Sprite();
        sprite.readFrames(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        sprite.setSequence(0);
        sprite.start();
        sprite.update();
        assertEquals(3, sprite.x);
        assertEquals(0, sprite.y);
    }

    /** Runs decideAction on fresh copies of one table state and counts the states chosen. */
    static int[] choices(int[] hole, int category, int owed, int chips) {
        int[] count = new int[10];
        for (int trial = 0; trial < 300; trial++) {
            CardGame.seats = new CombatUnit[8];
            CardGame.player = seat(0, 0, 0, -1);
            CombatUnit unit = seat(1, 0, 0, -1);
            unit.slotCodes = hole;
            unit.handRank[1] = category;
            for (int k = 4; k < 9; k++) {
                unit.handRank[k] = k - 4; // uses its own cards
            }
            unit.chips = chips;
            CardGame.level = 5;
            CardGame.buyIn = 200;
            CardGame.round = 1;
            CardGame.nextIdx = 2;
            CardGame.currentBet = owed;
            CardGame.activeCount = 2;
            CardGame.allInCount = 0;
            unit.decideAction();
            count[unit.actionState]++;
        }
        return count;
    }

    @Test
    public void decideActionFoldsCallsOrRaisesByHandAndBet() {
        int[] junk = cards("2c 7d");
        // facing a blind-sized bet with nothing: folds (0), calls (1) or raises (2)
        int[] facing = choices(junk, 0, 10, 200);
        assertTrue(facing[0] > facing[1] && facing[1] > 0 && facing[2] > 0);
        // a bet above two blinds makes the same cards always fold
        assertEquals(300, choices(junk, 0, 40, 200)[0]);
        // nothing owed: a fold roll keeps it in (6), otherwise it checks (4) or bets (2)
        int[] free = choices(junk, 0, 0, 200);
        assertEquals(0, free[0]);
        assertTrue(free[6] > 0 && free[4] > 0 && free[2] > 0);
        // four of a kind never folds
        int[] quads = choices(junk, 7, 40, 200);
        assertEquals(0, quads[0]);
        assertTrue(quads[1] > 0 && quads[2] > 0);
        // too few chips to cover the bet: calling puts them all in (3)
        int[] shortStack = choices(junk, 1, 40, 30);
        assertEquals(300, shortStack[0] + shortStack[3]);
        assertTrue(shortStack[3] > 0);
        // no cards: always folds
        assertEquals(300, choices(new int[] { -1, -1 }, -1, 0, 200)[0]);
    }
}
