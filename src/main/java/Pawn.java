/*
 * Holds one seat at the table, human or computer: its cards in slots and faceUp, its chips in
 * budget, what it has put in this hand, and a state code that picks the text of its speech bubble.
 * reset sizes the hand for the current gameMode and calls layout to place the seat, and
 * readItemAttributes loads seat settings from a stream. The computer decision methods chooseMove,
 * planMove, evaluate, pickAction and checkReserve set state and then call the payment helpers
 * holdBet, step, raise, skip, fold, spend and endTurn, which move chips from budget into the
 * shared pileTotal. draw paints the seat each frame from those fields, so a decision reaches the
 * screen through state, amount, counter and bubbleTimer.
 */
import java.io.DataInputStream;

public class Pawn extends Game
{
	public static final byte probabilities[][] = {
		{
			0x14, 0x2d, 0x2a, 0x21
		}, {
			0x26, 0x51, 0x40, 0x37
		}, {
			0x35, 0x57, 0x4f, 0x46
		}, {
			0x41, 0x5b, 0x57, 0x50
		}, {
			0x4C, 0x5f, 0x5d, 0x58
		}, {
			0x55, 0x62, 0x61, 0x5d
		}, {
			0x5c, 0x64, 0x63, 0x61
		}, {
			0x61, 0, 0x64, 0x63
		}, {
			0x64, 0, 0, 0x64
		}
	};

	/**
	 * foldOdds, foldOddsHidden, raiseOdds and raiseOddsHidden are indexed by history[1] in evaluate,
	 * so history[1] must stay in 0..8.
	 */
	public static byte foldOdds[] = {
		60, 40, 20, 15, 10, 5, 3, 0, 0
	};

	/**
	 * Replaces foldOdds when hideOpponent is set; from index 4 up it gives a base fold chance of
	 * zero, to which evaluate still adds the hand's weakness.
	 */
	public static byte foldOddsHidden[] = {
		30, 20, 10, 7, 0, 0, 0, 0, 0
	};

	/**
	 * Base chance, by history[1], that evaluate raises after the first betting round; the same
	 * entry is reused there as the chance that the raise is a share of the pot rather than steps
	 * of 2 × difficulty.
	 */
	public static byte raiseOdds[] = {
		30, 33, 37, 40, 50, 55, 60, 70, 70
	};

	/**
	 * Used instead of raiseOdds when hideOpponent is set; each entry is higher than its raiseOdds
	 * counterpart, so those seats raise more often.
	 */
	public static byte raiseOddsHidden[] = {
		35, 40, 45, 50, 60, 65, 70, 80, 90
	};

	/**
	 * Card codes of the hand; every method takes a card's rank as code % 13, and dealCard grows
	 * the array one card at a time up to seven.
	 */
	public int slots[];

	/**
	 * Parallel to slots and of the same length; draw shows a card's face only where its flag is
	 * set, unless debugMode is on.
	 */
	public boolean faceUp[];

	/**
	 * Read only by chooseMove, where it is compared with history[7] and subtracted from
	 * diceInPlay; both constructors set it to 5.
	 */
	public int tier;

	/**
	 * Seat position read by layout and draw; 0 is the seat centred horizontally.
	 */
	public int side;

	/**
	 * Index of the seat's label in Resources.table, used by describe; a value of -1 read by
	 * readItemAttributes ends the read early.
	 */
	public int kind;

	/**
	 * Read from attribute tag 0; evaluate adds foldChance / (3 - bonus) in the first betting
	 * round, so 0 adds a third and 1 adds a half.
	 */
	public int bonus;

	/**
	 * Chips this seat still holds; each payment helper moves chips from here into pileTotal, and
	 * endTurn empties it.
	 */
	public int budget;

	/**
	 * Size of the current raise or bid; reset, planMove and evaluate restore it to 2 × difficulty,
	 * and the bubble shows it for states 2 and 7.
	 */
	public int amount;

	/**
	 * Chips this seat has committed, drawn as its stack; skip sets it outright, the other payment
	 * helpers add to it, and chooseMove reuses it as the index paired with its bid.
	 */
	public int counter;

	/**
	 * Part of turnStep already paid by this seat, so turnStep - taken is what it still owes;
	 * endTurn clears it.
	 */
	public int taken;

	/**
	 * Only an active seat gets the turn prompt and timer bar in draw; the two constructors start
	 * it at opposite values.
	 */
	public boolean active;

	public int bubbleTimer;

	/**
	 * Action code, -1 for none: fold sets 0, endTurn 3, holdBet 1 or 4, step 2, chooseMove 7 or 8,
	 * raise and skip 9, pickAction 10, spend 12, and planMove or evaluate also set 6; draw turns
	 * it into bubble text.
	 */
	public int state;

	/**
	 * Nine entries of hand data: dealCard writes two totals to 0 and 1 and the best total of at
	 * most 21 to 2, evaluate and pickAction read 1, evaluate and contains read 4 to 8, and
	 * chooseMove reads 0 to 7.
	 */
	public int history[];

	/**
	 * Matched against bestScoreOwner in draw and contains to find the winning seat in gameMode 2.
	 */
	public int id;

	public Game linked;

	/**
	 * Loaded by attribute tag 3; endTurn hands it to the shared pileBet, and draw moves pileBet
	 * back here when this seat wins.
	 */
	public int pendingBet;

	/**
	 * Where draw puts the chip stack; layout sets it per seat.
	 */
	public int drawX;

	public int drawY;

	/**
	 * Bubble offsets added to stateCounter and visibleCount; layout picks them so a side seat's
	 * bubble stays inside the screen.
	 */
	public int bubbleX;

	public int bubbleY;

	public byte btype;

	/**
	 * Bubble width in pixels; layout computes it from the widest bubble text.
	 */
	public int width;

	static
	{
		byte splitOdds[][] = {
			{
				70, 0
			}, {
				50, 10
			}, {
				30, 30
			}
		};
	}

	/**
	 * Used without a seat type; slots and faceUp stay null until reset runs, and unlike the other
	 * constructor this one starts the seat active.
	 */
	public Pawn()
	{
		super((byte) 0);
		state = -1;
		history = new int[9];
		btype = 5;
		active = true;
		tier = 5;
		pendingBet = 0;
	}

	/**
	 * reset must run last: it sizes the hand from gameMode and calls layout, which reads side, set
	 * to 0 just above.
	 */
	public Pawn(int type, int col, int row, int startBudget)
	{
		super(Game.typeTable[type]);
		amount = 0;
		active = false;
		state = -1;
		history = new int[9];
		id = 0;
		linked = null;
		pendingBet = 0;
		btype = 5;
		side = 0;
		kind = 0;
		bonus = 0;
		budget = startBudget;
		active = false;
		tier = 5;
		pendingBet = 0;
		reset();
	}

	public void reset()
	{
		slots = new int[2];
		faceUp = new boolean[2];
		// Hand size by gameMode: four cards in modes 1 and 2, five in mode 4, one in mode 3 and
		// two otherwise, mode 6 included.
		if (gameMode == 2 || gameMode == 1)
		{
			slots = new int[4];
			faceUp = new boolean[4];
		}
		else if (gameMode == 4)
		{
			slots = new int[5];
			faceUp = new boolean[5];
		}
		else if (gameMode == 3)
		{
			slots = new int[1];
			faceUp = new boolean[1];
			// With one card per seat, computer seats show theirs face up from the start while
			// humanPawn's stays hidden.
			if (this != humanPawn)
				faceUp[0] = true;
		}
		else if (gameMode == 6)
		{
			slots = new int[2];
			faceUp = new boolean[2];
		}
		// Per-hand values start over; amount gets the same 2 × difficulty default that planMove
		// and evaluate use.
		amount = 2 * difficulty;
		counter = 0;
		taken = 0;
		state = -1;
		layout(CardGameScreen.layoutMode);
	}

	public void layout(int l)
	{
		width = 0;
		// Bubble width fits the widest of table entries 77 to 87 in font 2; entry 80 also gets
		// room for five digits, since the raise text appends the amount to it.
		for (int ii = 77; ii <= 87; ii++)
		{
			int wr = Game.measureString(2, Resources.table[ii]);
			if (ii == 80)
				wr += Game.measureString(2, "00000");
			if (wr > width)
				width = wr;
		}
		// Rounds up to the next multiple of 10, always adding something: 43 becomes 50 and 50
		// becomes 60.
		width = (width / 10 + 1) * 10;
		btype = 5;
		// Side 0 sits at the horizontal centre, half a slot height past slotY, with its bubble
		// centred on it by bubbleX = -width / 2.
		if (side == 0)
		{
			super.stateCounter = Resources.width / 2;
			super.visibleCount = CardGameScreen.slotY +
				CardGameScreen.slotHeight / 2;
			bubbleX = -width / 2;
			bubbleY = getFrameWidth();
			btype = 5;
			drawX = super.stateCounter + getOffsetY();
			drawY = super.visibleCount + getFrameHeight();
		}
		else
		{
			super.visibleCount = CardGameScreen.slotY -
				CardGameScreen.slotHeight / 2;
			// Layouts 1 and 4 place side seats 1 to 4; every other layout places side seats 1 to
			// 7.
			switch (l)
			{
			case 1:
			case 4:
				switch (side)
				{
				case 1:
					super.focusIndex = 1;
					super.stateCounter = CardGameScreen.slotX -
						CardGameScreen.bannerWidth / 2 + 5;
					super.visibleCount = CardGameScreen.slotY - 20;
					// Since draw puts the bubble at stateCounter + bubbleX, this pins a left
					// seat's bubble 5 pixels from the left edge wherever the seat is.
					bubbleX = -super.stateCounter + 5;
					drawX = super.stateCounter + getOffsetY();
					drawY = super.visibleCount + getFrameHeight();
					break;
				case 2:
					super.focusIndex = 1;
					super.stateCounter = Resources.width / 2 - getOffsetY() +
						getOffsetX();
					bubbleX = -super.stateCounter + 5;
					btype = 4;
					drawX = super.stateCounter;
					drawY = super.visibleCount;
					break;
				case 3:
					super.focusIndex = 3;
					super.stateCounter = Resources.width / 2 + getOffsetY() -
						getOffsetX();
					// Right seats anchor the bubble so its right edge is 10 pixels inside
					// screenWidth: with screenWidth 176, stateCounter 150 and width 60, bubbleX is
					// -44 and the bubble spans 106 to 166.
					bubbleX = CardGameScreen.screenWidth - super.stateCounter -
						10 - width;
					btype = 6;
					drawX = super.stateCounter - 5;
					drawY = super.visibleCount;
					break;
				case 4:
					super.focusIndex = 3;
					super.stateCounter = CardGameScreen.slotX +
						CardGameScreen.bannerWidth / 2 - 5;
					super.visibleCount = CardGameScreen.slotY - 20;
					bubbleX = CardGameScreen.screenWidth - super.stateCounter -
						10 - width;
					drawX = super.stateCounter + getOffsetX();
					drawY = super.visibleCount + getFrameHeight();
					break;
				}
				// Applied to every side of layouts 1 and 4 after its own case.
				drawX -= 5;
				drawY -= 7;
				bubbleY = getFrameWidth();
				break;
			default:
				bubbleY = 0;
				switch (side)
				{
				case 1:
					super.focusIndex = 1;
					super.stateCounter = CardGameScreen.slotX -
						CardGameScreen.bannerWidth / 2;
					super.visibleCount = CardGameScreen.slotY;
					bubbleX = -super.stateCounter + 5;
					btype = 6;
					drawX = super.stateCounter + getOffsetY();
					drawY = super.visibleCount + getFrameHeight();
					break;
				case 2:
					super.focusIndex = 1;
					super.stateCounter = CardGameScreen.slotX -
						CardGameScreen.bannerWidth / 2 + 7;
					super.visibleCount = CardGameScreen.slotY -
						CardGameScreen.slotHeight / 3;
					bubbleX = -super.stateCounter + 5;
					drawX = super.stateCounter + getOffsetY();
					drawY = super.visibleCount + getFrameHeight();
					break;
				case 3:
					super.focusIndex = 1;
					// Layout 5 puts sides 3 and 5 at one and two thirds of the screen width
					// instead of beside the centre.
					if (l == 5)
						super.stateCounter = (Resources.width / 3 - getOffsetY());
					else
						super.stateCounter = Resources.width / 2 - getOffsetY() +
							getOffsetX();
					super.stateCounter -= 7;
					bubbleX = -super.stateCounter + 5;
					btype = 4;
					drawX = super.stateCounter - 5;
					drawY = super.visibleCount;
					break;
				case 4:
					super.stateCounter = Resources.width / 2;
					// Side 4 of the larger layouts has its bubble centred on the screen and lifted
					// by half a font height.
					bubbleX = CardGameScreen.screenWidth / 2 -
						super.stateCounter - width / 2;
					bubbleY = -Game.getFontHeight(2) / 2;
					drawX = super.stateCounter;
					drawY = super.visibleCount;
					break;
				case 5:
					super.focusIndex = 3;
					if (l == 5)
						super.stateCounter = (2 * Resources.width / 3 - getOffsetX());
					else
						super.stateCounter = Resources.width / 2 +
							getOffsetY() - getOffsetX();
					bubbleX = CardGameScreen.screenWidth -
						super.stateCounter - 5 - width;
					btype = 6;
					drawX = super.stateCounter + 5;
					drawY = super.visibleCount;
					break;
				case 6:
					super.focusIndex = 3;
					super.stateCounter = CardGameScreen.slotX +
						CardGameScreen.bannerWidth / 2 - 7;
					super.visibleCount = CardGameScreen.slotY -
						CardGameScreen.slotHeight / 3;
					bubbleX = CardGameScreen.screenWidth -
						super.stateCounter - 5 - width;
					drawX = super.stateCounter + getOffsetX();
					drawY = super.visibleCount + getFrameHeight();
					break;
				case 7:
					super.focusIndex = 3;
					super.stateCounter = CardGameScreen.slotX +
						CardGameScreen.bannerWidth / 2;
					super.visibleCount = CardGameScreen.slotY;
					bubbleX = CardGameScreen.screenWidth -
						super.stateCounter - 5 - width;
					btype = 4;
					drawX = super.stateCounter + getOffsetX();
					drawY = super.visibleCount + getFrameHeight();
					break;
				}
				drawY -= 7;
				bubbleY += getFrameWidth();
				break;
			}
		}
		super.offsetX = (short) super.stateCounter;
		super.offsetY = (short) super.visibleCount;
	}

	/**
	 * Reads side and kind bytes, then, unless kind is -1, a short count followed by that many
	 * tagged attributes, and last the base fields through super. Tags 0, 2 and 3 carry a byte and
	 * tag 1 a short; any other tag consumes only its tag byte. budget falls back to pot when no
	 * tag 1 appears, and any exception leaves through rethrow unchanged.
	 */
	public void readItemAttributes(DataInputStream dis)
	{
		try
		{
			side = dis.readByte();
			kind = dis.readByte();
			// With kind -1 nothing else is read, not even the base fields, and bonus and budget
			// keep their earlier values.
			if (kind == -1)
				return;
			bonus = 0;
			budget = pot;
			short count = dis.readShort();
			// The pre-decrement runs the body exactly count times; a count of 0 or less reads no
			// tags.
			while (--count >= 0)
			{
				switch (dis.readByte())
				{
				case 0:
					bonus = dis.readByte();
					break;
				case 1:
					budget = dis.readShort();
					break;
				case 2:
					dis.readByte();
					break;
				case 3:
					pendingBet = dis.readByte();
					break;
				}
			}
			super.readItemAttributes(dis);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Picks the next bid in a bidding round from turnStep (the current bid), roundCounter,
	 * diceInPlay and the entries of history. Each branch either passes or sets amount and counter,
	 * mostly through one roll split into bands; a passing seat goes to state 8 and leaves the bid
	 * alone, otherwise amount and counter become turnStep and roundCounter and the seat goes to
	 * state 7.
	 */
	public void chooseMove()
	{
		int current = turnStep;
		int round = roundCounter;
		int roll = randomInt(0, 100);
		counter = round;
		int pass = 0;
		// On an opening bid with tier 1, half the time counter switches to history[7]; amount
		// keeps its previous value.
		if (current == 0 && tier == 1)
		{
			if (randomInt(0, 100) < 50)
				counter = history[7];
		}
		else if (diceInPlay == current)
			pass = 1;
		else if (diceInPlay == current - 1)
		{
			// A bid equal to diceInPlay passes in the branch above. Here the bid is one above
			// diceInPlay: the seat passes unless history[7] equals roundCounter, and amount
			// becomes diceInPlay only when history[7] also equals tier.
			if (history[7] == round)
			{
				if (history[7] == tier)
					amount = diceInPlay;
			}
			else
				pass = 1;
		}
		else if (history[round - 1] + diceInPlay - tier < current + 1)
			pass = 1;
		else if (history[round - 1] > current)
		{
			// The branch before this passes when history[round - 1] + diceInPlay - tier is at most
			// the bid, e.g. 2 + 10 - 5 = 7 passes on a bid of 7. Here the entry for the current
			// index is above the bid, so counter stays and the bid rises in bands split at 30, 60
			// and 80.
			if (roll < 30)
				amount = turnStep + 1;
			else if (roll < 60)
				amount = history[round - 1];
			else if (roll < 80)
				amount = history[round - 1] + diceInPlay / 10;
			else
				amount = history[round - 1] + diceInPlay / 8;
		}
		else if (history[round - 1] == current)
		{
			if (roll < 40)
				amount = turnStep + 1;
			else if (roll < 70)
				amount = history[round - 1] + (diceInPlay / 10 + 1);
			else
				amount = history[round - 1] + (diceInPlay / 8 + 1);
		}
		else if (history[0] > current || history[1] > current || history[2] > current ||
			 history[3] > current || history[4] > current || history[5] > current)
		{
			// Searches forward from roundCounter, wrapping with % 6, for the first of
			// history[0..5] above the bid; the branch test guarantees one within six steps. The
			// extra increment leaves counter one-based, hence history[counter - 1]: from
			// roundCounter 2 with only history[4] above, counter ends at 5.
			for (int i = 0; i < 7; i++)
			{
				counter++;
				counter %= 6;
				if (history[counter] > current)
				{
					counter++;
					break;
				}
			}
			if (roll < 40)
				amount = history[counter - 1];
			else if (roll < 70)
				amount = history[counter - 1] + diceInPlay / 10;
			else if (roll < 90)
				amount = history[counter - 1] + diceInPlay / 8;
			else
				amount = history[counter - 1] + diceInPlay / 6;
		}
		else if (history[0] == current || history[1] == current ||
			 history[2] == current || history[3] == current || history[4] == current ||
			 history[5] == current)
		{
			// Same search for an entry equal to the bid; flagSet lowers the pass band from 20 to
			// 14, and the 50 to 60 band bids one over the current bid while resetting counter to
			// roundCounter.
			for (int i = 0; i < 7; i++)
			{
				counter++;
				counter %= 6;
				if (history[counter] == current)
				{
					counter++;
					break;
				}
			}
			if (roll < (20 - (flagSet ? 6 : 0)))
				pass = 1;
			else if (roll < 50)
				amount = history[counter - 1] + 1;
			else if (roll < 60)
			{
				amount = current + 1;
				counter = round;
			}
			else if (roll < 80)
				amount = history[counter - 1] + diceInPlay / 10 + 1;
			else
				amount = history[counter - 1] + diceInPlay / 8 + 1;
		}
		else if (history[6] + diceInPlay / 5 <= current)
		{
			// No entry of history[0..5] reaches the bid and history[6] + diceInPlay / 5 does not
			// exceed it, so the seat passes below 80 (54 with flagSet) and otherwise bids one more
			// on the same counter.
			if (roll < (80 - (flagSet ? 26 : 0)))
				pass = 1;
			else
				amount = current + 1;
		}
		else if (history[6] + diceInPlay / 8 <= current)
		{
			// Looser version of the previous test using diceInPlay / 8; bands split at 44, 60, 80
			// and 90, and the 60 to 80 band moves counter to history[7].
			if (roll < (44 - (flagSet ? 14 : 0)))
				pass = 1;
			else if (roll < 60)
				amount = current + 1;
			else if (roll < 80)
			{
				amount = current + 1;
				counter = history[7];
			}
			else if (roll < 90)
				amount = current + diceInPlay / 10 + 1;
			else
				amount = current + diceInPlay / 8 + 1;
		}
		else if (roll < (18 - (flagSet ? 6 : 0)))
			pass = 1;
		else if (roll < 44)
			amount = current + 1;
		else if (roll < 70)
		{
			amount = current + 1;
			counter = history[7];
		}
		else if (roll < 90)
			amount = current + diceInPlay / 10 + 1;
		else
			amount = current + diceInPlay / 8 + 1;
		// A pass shows its bubble for 22 paint ticks; draw counts bubbleTimer down.
		if (pass != 0)
		{
			turnPhase = 1;
			state = 8;
			bubbleTimer = 22;
			return;
		}
		else if (roundCounter == counter)
			flagSet = true;
		else
			flagSet = false;
		// flagSet, set just above, records whether the new bid kept roundCounter; a set flag
		// lowers the pass bands on later calls.
		turnStep = amount;
		roundCounter = counter;
		state = 7;
	}

	/**
	 * Betting decision that reads the table rather than this seat's cards: the human's first-card
	 * rank counts double, the first-card ranks of the other live computer seats add once, each
	 * live opponent with amount above 0 adds 5 and each folded one subtracts 5. That sum is the
	 * fold chance and 100 minus it the bet chance, both lowered by 5 per roundCounter; two rolls
	 * then pick state and the matching payment helper runs.
	 */
	public void planMove()
	{
		amount = 2 * difficulty;
		if (state == 0 || state == 3)
			return;
		int humanRank = humanPawn.slots[0] % 13;
		int rankSum = 0;
		int folded = 0;
		int betting = 0;
		boolean highCard = false;
		for (int ii = 0; ii < pawns.length; ii++)
		{
			if (pawns[ii] == null || pawns[ii] == this)
				continue;
			if (pawns[ii].state == 0)
			{
				folded++;
				continue;
			}
			if (pawns[ii].amount > 0)
				betting++;
			if (pawns[ii] != humanPawn)
				rankSum += pawns[ii].slots[0] % 13;
			if (pawns[ii].slots[0] % 13 > 10)
				highCard = true;
		}
		// Example: human rank 10, other ranks summing to 7, one betting and none folded give 20 +
		// 7 + 5 = 32 to fold and 68 to bet; at roundCounter 2 both drop by 10 to 22 and 58.
		int foldChance = (humanRank << 1) + rankSum + betting * 5 - folded * 5;
		int betChance = 100 - foldChance;
		int roundPenalty = -roundCounter * 5;
		foldChance += roundPenalty;
		betChance += roundPenalty;
		// highCard counts any live opponent above rank 10, the human included, doubling the fold
		// chance and halving the bet chance; an all-in human with more than 4 × difficulty
		// committed sets the fold chance to 100.
		if (highCard)
		{
			foldChance <<= 1;
			betChance /= 2;
			if (humanPawn.counter > 4 * difficulty &&
				humanPawn.state == 3)
				foldChance = 100;
		}
		state = 1;
		// A seat that owes nothing takes state 6 instead of folding; betting is tried only when
		// budget exceeds what is owed.
		if (randomInt(0, 100) < foldChance)
		{
			if (turnStep - taken <= 0)
				state = 6;
			else
				state = 0;
		}
		else if (budget > turnStep - taken)
			if (randomInt(0, 100) < betChance)
				state = 2;
		// && binds tighter than ||. State 4 applies when turnStep is 0, or when bettingRound is 1
		// and this pawn is at turnIndex.
		if (state == 1 && (turnStep == 0 || bettingRound == 1 &&
				   this == pawns[turnIndex]))
			state = 4;
		switch (state)
		{
		case 0:
			fold();
			break;
		case 1:
		case 4:
		case 6:
			holdBet();
			break;
		case 2:
			// The raise is either some steps of 2 × difficulty or a percentage of pot.
			if (randomInt(0, 100) < betChance)
				amount = randomInt(1, 4) * (2 * difficulty);
			else
				amount = randomInt(5, 11) * pot / 100;
			// The cap makes turnStep - taken + amount equal budget, so step's budget > due test
			// fails and the seat goes all in: budget 50, owing 10, amount 60 becomes amount 40 and
			// due 50.
			if (budget < turnStep - taken + amount)
				amount = budget - (turnStep - taken);
			step();
			break;
		}
	}

	/**
	 * Betting decision from this seat's own cards. weakness sums 8 - rank over the hand, the base
	 * fold chance comes from a pair test in the first betting round or from the fold tables by
	 * history[1] later, and a series of adjustments scale it; a second chance built the same way
	 * from the raise tables decides a raise. The chosen state then runs fold, holdBet or step as
	 * in planMove.
	 */
	public void evaluate()
	{
		amount = 2 * difficulty;
		if (state == 0 || state == 3)
			return;
		int weakness = 0;
		// A first slot of -1 folds at once; a seat left in state 6 checks while nothing is bet and
		// folds otherwise.
		if (slots[0] == -1)
		{
			fold();
			return;
		}
		else if (state == 6)
		{
			if (turnStep == 0)
				holdBet();
			else
				fold();
			return;
		}
		// Ranks above 8 lower the sum: ranks 12 and 3 give -4 + 5 = 1.
		for (int ii = 0; ii < slots.length; ii++)
			weakness += (8 - slots[ii] % 13);
		byte base = 0;
		if (hideOpponent)
			base = 20;
		else
			base = 30;
		// In betting round 0 only a pair in slots 0 and 1 changes the base.
		if (bettingRound == 0)
		{
			if (slots[0] % 13 == slots[1] % 13)
				if (hideOpponent)
					base = 0;
				else
					base = 20;
		}
		else
		{
			if (hideOpponent)
				base = foldOddsHidden[history[1]];
			else
				base = foldOdds[history[1]];
		}
		int foldChance = base + weakness;
		// spareCount above 2 and a human amount above 2 × difficulty each double the first-round
		// chance.
		if (bettingRound == 0 && spareCount > 2)
			foldChance <<= 1;
		if (bettingRound == 0 && humanPawn != null &&
			humanPawn.amount > 2 * difficulty)
			foldChance <<= 1;
		// When the human's history[1] beats this seat's and the human bet over 8 × difficulty, the
		// chance grows by foldChance / (3 - bonus): 30 becomes 40 with bonus 0 or 45 with bonus 1.
		if (bettingRound == 0 &&
			humanPawn.history[1] > history[1] &&
			humanPawn.amount > 8 * difficulty)
			foldChance += foldChance / (3 - bonus);
		// history[1] of 7 or 8 never folds; every later step keeps zero at zero.
		if (history[1] == 8 || history[1] == 7)
			foldChance = 0;
		if (turnStep > 2 * difficulty &&
			turnStep - taken > 0 && bettingRound != 0)
			foldChance += (foldChance / 2);
		// reachable is true when any of history[4..8] is below the hand size; if none is, the fold
		// chance doubles.
		boolean reachable = false;
		for (int i = 0; i < 5; i++)
		{
			if (history[i + 4] < slots.length)
			{
				reachable = true;
				break;
			}
		}
		if (!reachable)
			foldChance <<= 1;
		// The more this seat has committed, the less it folds: over 24 × difficulty never, over 16
		// × a quarter, over 8 × half rounded up, so 7 becomes 4.
		if (counter > 24 * difficulty)
			foldChance = 0;
		else if (counter > 16 * difficulty)
			foldChance /= 4;
		else if (counter > 8 * difficulty)
			foldChance -= (foldChance / 2);
		state = 1;
		if (randomInt(0, 100) < foldChance)
		{
			if (turnStep - taken <= 0)
				state = 6;
			else
				state = 0;
		}
		else if (budget > turnStep - taken)
		{
			if (hideOpponent)
				base = 15;
			else
				base = 10;
			if (bettingRound == 0)
			{
				if (slots[0] % 13 == slots[1] % 13)
					if (hideOpponent)
						base = 25;
					else
						base = 20;
			}
			else
			{
				if (hideOpponent)
					base = raiseOddsHidden[history[1]];
				else
					base = raiseOdds[history[1]];
			}
			// Raise chance is the base minus weakness, cut by a quarter when over 8 × difficulty
			// is owed and again when nothing is reachable.
			int betChance = base - weakness;
			if (turnStep - taken > 8 * difficulty)
				betChance -= (betChance / 4);
			if (!reachable)
				betChance -= (betChance / 4);
			if (randomInt(0, 100) < betChance)
				state = 2;
		} // End if ()
		if (state == 1 && (turnStep == 0 || bettingRound == 1 &&
				   this == pawns[turnIndex]))
			state = 4;
		switch (state)
		{
		case 0:
			fold();
			break;
		case 1:
		case 4:
		case 6:
			holdBet();
			break;
		case 2:
			// A roll under the raise table entry picks a pot share, the reverse of planMove, where
			// a roll under betChance picks steps of 2 × difficulty; the same budget cap follows.
			if (randomInt(0, 100) <
				(hideOpponent ?
				 raiseOddsHidden[history[1]] :
				 raiseOdds[history[1]]))
				amount = randomInt(5, 21) * pot / 100;
			else
				amount = randomInt(1, 4) * (2 * difficulty);
			if (budget < turnStep - taken + amount)
				amount = budget - (turnStep - taken);
			step();
			break;
		} // End switch()
	}

	/**
	 * Draws while history[2], the best total from dealCard, is below 17, turning every card face
	 * up; otherwise it scores with scoreMove(3). Each call draws at most one card.
	 */
	public void checkReserve()
	{
		if (history[2] < 17)
		{
			dealCard();
			for (int ii = 0; ii < faceUp.length; ii++)
				faceUp[ii] = true;
		}
		else
			scoreMove(3);
	}

	/**
	 * In betting round 0 the seat posts difficulty through skip and moves turnPhase on. Later,
	 * folded or all-in seats do nothing, history[1] of 5 or more always raises, and otherwise the
	 * raise chance grows with history[1] and falls with the rank of the last card at dealerSeat
	 * and with the hand's weakness; a failed roll folds.
	 */
	public void pickAction()
	{
		amount = difficulty;
		if (bettingRound == 0)
		{
			state = 10;
			skip(difficulty);
			turnPhase++;
			return;
		}
		if (state == 0 || state == 3)
			return;
		if (history[1] >= 5)
		{
			raise();
			return;
		}
		int[] pileSlots = pawns[dealerSeat].slots;
		// Example: history[1] 2 and a dealer card of rank 9 give 30 + 40 - 27 = 43; own ranks 10
		// and 4 subtract -2 + 4 = 2, leaving 41.
		int raiseChance = 10 * (history[1] + 1) + 40 -
			3 * (pileSlots[pileSlots.length - 1] % 13);
		for (int ii = 0; ii < slots.length; ii++)
		{
			raiseChance -= (8 - slots[ii] % 13);
		}
		if (randomInt(0, 100) < raiseChance)
			raise();
		else
			fold();
	}

	/**
	 * Pays what is owed to match turnStep; when budget does not exceed that due, endTurn puts the
	 * whole budget in instead, so a budget exactly equal to the due also goes all in.
	 */
	public void holdBet()
	{
		int due = turnStep - taken;
		if (budget > due)
		{
			if (due != 0)
			{
				pileTotal += due;
				taken += due;
				counter += due;
				budget -= due;
			}
			// State 6 survives a payment; otherwise a free match shows as state 4 and a paid one
			// as state 1.
			if (state != 6)
			{
				if (due == 0)
					state = 4;
				else
					state = 1;
			}
			turnPhase++;
		}
		else
			endTurn();
	}

	/**
	 * Pays 3 × difficulty with no budget check, adding to counter but not to taken.
	 */
	public void raise()
	{
		pileTotal += 3 * difficulty;
		counter += 3 * difficulty;
		budget -= 3 * difficulty;
		turnPhase++;
		state = 9;
	}

	public void step()
	{
		// turnStep grows by amount first, so due covers both the unpaid part of the old bet and
		// the raise: turnStep 10, taken 4 and amount 6 give due 12.
		int due = turnStep + amount - taken;
		turnStep += amount;
		// turnPhase stays 0 when the seat goes all in and becomes 1 after a paid raise.
		turnPhase = 0;
		if (budget > due)
		{
			pileTotal += due;
			taken += due;
			counter += due;
			budget -= due;
			turnPhase = 1;
			state = 2;
		}
		else
			endTurn();
	}

	/**
	 * Sets counter and taken to s rather than adding, so any earlier counter and taken for this
	 * seat are overwritten.
	 */
	public void skip(int s)
	{
		pileTotal += s;
		counter = s;
		taken = s;
		budget -= s;
		state = 9;
	}

	public void fold()
	{
		stopAnimation();
		super.paletteIndex = 1;
		state = 0;
		// Each call lowers activeSeatCount. Callers skip pawns already in state 0 so it drops once
		// per pawn.
		activeSeatCount--;
		playSound(6);
	}

	/**
	 * Goes all in: the whole remaining budget moves to the pile and counter, taken restarts at 0
	 * and allInCount rises.
	 */
	private void endTurn()
	{
		pileTotal += budget;
		counter += budget;
		budget = 0;
		taken = 0;
		state = 3;
		allInCount++;
		// A seat loaded with pendingBet hands it to pileBet and shows table entry 126 only in
		// gameMode 0 with recentAmount at least currentLevel and not 7; with recentAmount 4 the
		// table must also hold exactly two non-null seats.
		if (pendingBet > 0 && CardGameScreen.gameMode == 0 &&
			Resources.recentAmount >= CardGameScreen.currentLevel &&
			Resources.recentAmount != 7)
		{
			boolean show = false;
			if (Resources.recentAmount == 4)
			{
				int count = 0;
				for (int ii = 0; ii < pawns.length; ii++)
				{
					if (pawns[ii] != null)
						count++;
				}
				if (count == 2)
					show = true;
			}
			else
				show = true;
			if (show)
			{
				pileBet = pendingBet;
				pendingBet = 0;
				CardGameScreen.panelX =
					(Resources.width - 4) / 2 - 15;
				CardGameScreen.activeDialog = null;
				showMessage(Resources.table[126],
					    -1, -1);
			}
		}
	}

	/**
	 * Pays amt, cut to budget, adding it to taken as well as counter; for humanPawn it also sets
	 * state 12 and advances turnPhase.
	 */
	public void spend(int amt)
	{
		if (amt > budget)
			amt = budget;
		pileTotal += amt;
		counter += amt;
		taken += amt;
		budget -= amt;
		if (this == humanPawn)
		{
			// The human's amount is mirrored onto the pile at dealerSeat. It is mirrored again on
			// a total of 21 in phase 0.
			pawns[dealerSeat].spend(amt);
			state = 12;
			if (turnPhase == 0 &&
				history[2] == 21)
			{
				pawns[dealerSeat].spend(amt);
				history[0] = 21;
				history[1] = 0;
				scoreMove(0);
			}
			turnPhase++;
		}
	}

	/**
	 * Appends one card from the deck, face down, while the hand has fewer than seven, then
	 * recomputes history[0..2] and may end the hand or pass control to the human; at seven cards
	 * nothing happens.
	 */
	public void dealCard()
	{
		if (slots.length < 7)
		{
			int[] newSlots = new int[slots.length + 1];
			boolean[] newFaceUp = new boolean[slots.length + 1];
			for (int ii = 0; ii < slots.length; ii++)
			{
				newSlots[ii] = slots[ii];
				newFaceUp[ii] = faceUp[ii];
			}
			newSlots[slots.length] = drawCardFromDeck(-1, -1);
			deckPosition++;
			slots = newSlots;
			faceUp = newFaceUp;
			history[0] = handTotal(slots, false);
			history[1] = handTotal(slots, true);
			// best is the higher total that stays at or under 21, 0 when both exceed it: totals 25
			// and 15 give 15, totals 18 and 8 give 18.
			int best = 0;
			if (history[0] <= 21 && history[0] >= history[1])
				best = history[0];
			if (history[1] <= 21 && history[1] > best)
				best = history[1];
			history[2] = best;
			// A bust scores at once, with 1 for the human and 2 for other seats. The seven-card
			// test comes before the 21 test, so a seventh card reaching 21 takes the seven-card
			// branch, which does nothing for computer seats; a human 21 otherwise forces history
			// to 21 and 0 and starts the human's turn.
			if (best == 0)
			{
				if (this == humanPawn)
					scoreMove(1);
				else
					scoreMove(2);
			}
			else if (slots.length == 7)
			{
				if (this == humanPawn)
				{
					if (roundCounter == 1)
					{
						if (roundCounter == 1)
							scoreMove(3);
						else
							scoreMove(4);
					}
					else
						startTurn();
				}
			}
			else if (best == 21)
			{
				if (this == humanPawn)
				{
					history[0] = 21;
					history[1] = 0;
					startTurn();
				}
			}
			else if (turnStep > 0 && slots.length == 2)
				startTurn();
		}
	}

	/**
	 * Acts only for humanPawn: moves to betting round 2, points lastPile, the seat draw prompts,
	 * at dealerSeat, fills the timer by setting refreshFrames to lineWidth and switches
	 * screenState to 1.
	 */
	public void startTurn()
	{
		if (this == humanPawn)
		{
			bettingRound = 2;
			lastPile = dealerSeat;
			refreshFrames = lineWidth;
			CardGameScreen.screenState = 1;
		}
	}

	/**
	 * Pays scrollStep, then deals one card, then calls startTurn; dealCard may already have called
	 * startTurn, which only repeats the same assignments.
	 */
	public void update()
	{
		spend(CardGameScreen.scrollStep);
		dealCard();
		startTurn();
	}

	public boolean canDouble()
	{
		// A double is offered only with two cards totalling 9 to 11 while bettingRound is 1.
		if (bettingRound == 1 &&
			slots.length == 2 &&
			history[2] >= 9 && history[2] <= 11)
			return true;
		else
			return false;
	}

	public static boolean isEarlyPhase()
	{
		if (turnPhase <= 1)
			return true;
		else
			return false;
	}

	/**
	 * Paints this seat for one frame and returns true. Besides painting, the bubble layer counts
	 * bubbleTimer down, holds it at 22 while the seat is prompted, and in screenState 6 may move
	 * pileBet into pendingBet.
	 */
	public boolean draw(int g, int h, int layers)
	{
		// layers is a bit set: 1 paints the sprite, 2 the chips and cards, 4 the bubble.
		if ((layers & 1) == 1)
		{
			advanceAnimation();
			super.paintSprite(0, 0);
		}
		// In these screen states only the sprite layer is painted; the call still returns true.
		if (CardGameScreen.screenState == 2 ||
			CardGameScreen.screenState == 14 ||
			CardGameScreen.screenState == 20)
			return true;
		int shown = 0;
		int fontHeight = Game.getFontHeight(2);
		if ((layers & 2) == 2)
		{
			// The stack shows committed chips, or the remaining budget while paused; gameMode 4
			// and an empty stack use style -1.
			shown = counter;
			if (CardGameScreen.paused)
				shown = budget;
			int cx = drawX;
			int cy = drawY;
			if (gameMode != 4 && shown > 0)
				CardGameScreen.drawCard(shown,
							cx, cy, 2);
			else
				CardGameScreen.drawCard(shown, cx, cy, -1);
		} // End if ()
		// For humanPawn, cards are painted here only in gameMode 4 or from a side seat outside
		// gameMode 5; every other seat reaches this block whenever layer 2 is set.
		if ((layers & 2) == 2 &&
			(side != 0 && CardGameScreen.gameMode != 5 ||
			 CardGameScreen.gameMode == 4 || humanPawn != this))
		{
			int drawsX = 0;
			int drawsY = 0;
			if (gameMode == 4)
			{
				if (side == 0)
					drawsX = getOffsetX();
				else
					drawsX = -13;
				if (side == 0)
					drawsY = getFrameHeight();
				else
					drawsY = -4;
			}
			else if (gameMode == 5)
			{
				if (side == 0)
					drawsX = getOffsetX();
				else
					drawsX = -(slots.length * 11) / 4;
				if (CardGameScreen.screenState != 6 &&
					CardGameScreen.screenState != 16)
					drawsX /= 2;
				if (side == 0)
					drawsY = getFrameHeight();
				else
					drawsY = (drawY - super.visibleCount - 16 - 2);
			}
			else if (gameMode == 3)
			{
				drawsX = drawX - super.stateCounter -
					(super.focusIndex == 1 ? 12 : -5);
				drawsY = (drawY - super.visibleCount - 16 - 2);
			}
			else
			{
				if (side == 0)
					drawsX = getOffsetX();
				else
					drawsX = -(slots.length * 11) / 2;
				// Side seats start the cards left of the seat by half their spread, and by a
				// quarter once there are more than two cards.
				if (slots.length > 2)
					drawsX /= 2;
				if (side == 0)
					drawsY = getFrameHeight();
				else
					drawsY = (drawY - super.visibleCount - 16 - 3);
			}
			if (slots != null)
			{
				for (int i = 0; i < slots.length; i++)
				{
					if (state == 0)
						continue;
					if (gameMode == 4)
					{
						if (CardGameScreen.screenState == 15)
							continue;
						int style = 4;
						if (CardGameScreen.screenState == 12)
							if (faceUp[i])
								style = 3;
							else
								style = 2;
						CardGameScreen.drawControl(slots[i],
									   super.stateCounter +
									   drawsX,
									   super.visibleCount +
									   drawsY, style, i);
						// Mode 4 lays cards 9 pixels apart and, after the third, steps back 22 and
						// up 9 for a second row: starting from -13 the first row sits at -13, -4
						// and 5 and the second at -8 and 1.
						drawsX += 9;
						if (i == 2)
						{
							drawsX -= 22;
							drawsY -= 9;
						}
						continue;
					}
					else if (gameMode == 5 && this == pawns[dealerSeat])
						continue;
					else if (gameMode == 6 &&
						 this == pawns[dealerSeat])
					{
						int spacing = 23;
						if (slots.length > 5)
							spacing = 14;
						int card = slots[i];
						// The dealer's row is centred: with screenWidth 176 and four cards 23
						// apart it starts at (176 - 92) / 2 = 42, giving 42, 65, 88 and 111; over
						// five cards the spacing drops to 14.
						int x = (CardGameScreen.screenWidth -
							 slots.length * spacing) / 2 +
							i * spacing;
						if ((faceUp[i] && bettingRound > 0) ||
							bettingRound > 1)
							CardGameScreen.drawCardFace(
								card, x, 0, 0);
						else
							CardGameScreen.drawCardFace(
								card, x, 0, 5);
						if (bettingRound > 1 && history[2] > 0)
						{
							drawString(0,
								   "" + history[2],
								   CardGameScreen.screenWidth - 5, 40,
								   24);
						}
						continue;
					}

					// For other seats a face shows when faceUp is set or debugMode applies, never
					// in screenState 17, and in mode 3 only in screen states 0, 1 and 6; drawsX
					// advances only for cards actually drawn, so hidden cards leave no gap.
					if (((debugMode && gameMode != 5) ||
					     (debugMode &&
					      this == pawns[lastPile]) ||
					     faceUp[i]) &&
					    CardGameScreen.screenState != 17)
					{
						if (gameMode != 3 ||
						    (gameMode == 3 &&
						     (CardGameScreen.screenState == 0 ||
						      CardGameScreen.screenState == 1 ||
						      CardGameScreen.screenState == 6)))
						{
							CardGameScreen.drawCardFace(
								slots[i],
								super.stateCounter +
								drawsX,
								super.visibleCount +
								drawsY, 2);
							drawsX += 5;
						}
					}
				}
			}
		}
		if ((layers & 4) == 4) // Bubble
		{
			// bubbleTimer is a countdown in paint ticks. The bubble shows while it is above zero.
			if (bubbleTimer > 0 &&
				(CardGameScreen.gameMode != 5 &&
				 CardGameScreen.gameMode != 4 ||
				 CardGameScreen.screenState == 0 ||
				 CardGameScreen.screenState == 11))
				bubbleTimer--;
			if (((CardGameScreen.screenState != 6 &&
			      CardGameScreen.screenState != 16 &&
			      CardGameScreen.screenState != 12 &&
			      side != 0 && lineWidth != 1) ||
			     (CardGameScreen.gameMode == 5 &&
			      CardGameScreen.screenState != 6 &&
			      CardGameScreen.screenState != 12 &&
			      CardGameScreen.screenState != 14)) &&
				openingDialog == null)
			{
				if ((state != -1 && bubbleTimer > 0) ||
					(this == pawns[lastPile] &&
					 CardGameScreen.screenState != 17 &&
					 CardGameScreen.screenState != 20 &&
					 CardGameScreen.screenState != 15 &&
					 CardGameScreen.gameMode != 5) ||
					(CardGameScreen.gameMode == 5 &&
					 bubbleTimer > 0) || CardGameScreen.gameMode == 4)
				{
					int x = super.stateCounter + bubbleX;
					int y = super.visibleCount +
						-fontHeight + bubbleY;
					int w = width;
					GMIDlet.graphics.setColor(0xFAE2B9);
					GMIDlet.graphics.fillRect(x, y - 2, w, fontHeight + 2);
					GMIDlet.graphics.setColor(0xFFFFFF);
					GMIDlet.graphics.drawRect(x, y - 2, w, fontHeight + 2);
				}
				// While this seat is prompted, bubbleTimer is held at 22 so the bubble stays up 22
				// ticks after the prompt moves on, and the red bar shrinks as refreshFrames falls:
				// width 60, lineWidth 30 and refreshFrames 15 draw 60 - 15 × 60 / 30 = 30 pixels.
				if (active && this == pawns[lastPile] &&
					state != 8 &&
					CardGameScreen.screenState != 16 &&
					CardGameScreen.screenState != 15)
				{
					bubbleTimer = 22;
					drawString(2, Resources.table[97],
						   super.stateCounter + bubbleX +
						   (width / 2),
						   super.visibleCount + bubbleY,
						   33);
					GMIDlet.graphics.setColor(0x9D0A0E);
					GMIDlet.graphics.fillRect(super.stateCounter +
								  bubbleX + 2,
								  super.visibleCount +
								  -fontHeight + bubbleY - 1,
								  width - (lineWidth -
									   refreshFrames) *
								  width / lineWidth,
								  2);
				}
				else if (bubbleTimer > 0 || CardGameScreen.gameMode == 4)
				{
					String text = "";
					switch (state)
					{
					case -1:
						text = "";
						break;
					case 0:
						text = Resources.table[77];
						break;
					case 1:
						text = Resources.table[79];
						break;
					case 2:
						text = Resources.table[80] + " +" +
							amount;
						break;
					case 3:
						text = Resources.table[87];
						break;
					case 4:
					case 6:
						text = Resources.table[78];
						break;
					case 7:
						text = Resources.table[88] + " " +
							amount + "x" + counter;
						break;
					case 8:
						text = Resources.table[89];
						break;
					case 9:
						text = Resources.table[81];
						break;
					case 10:
						text = Resources.table[82];
						break;
					case 11:
						text = Resources.table[164];
						break;
					} // End switch()
					if (state == 8)
					{
						// State 8 blinks: the text shows for five ticks out of every ten of
						// frameTick.
						if (frameTick % 10 < 5)
							drawString(0, text,
								   super.stateCounter +
								   bubbleX + width / 2,
								   super.visibleCount +
								   bubbleY -
								   Game.getFontHeight(0) /
								   2 + 8,
								   33);
					}
					else
					{
						drawString(2, text,
							   super.stateCounter +
							   bubbleX + width / 2,
							   super.visibleCount + bubbleY,
							   33);
					}
				}
			}
			if (CardGameScreen.screenState == 6)
			{
				if (gameMode == 5 &&
					this == pawns[lastPile] &&
					lastPile != dealerSeat)
				{
					// The two messages are chosen with opposite tests. At exactly 4×difficulty
					// this pawn gets message 98 and the other 134.
					int msg = (chips[side] >=
						  4 * difficulty ? 98 : 134);
					drawString(1, Resources.table[msg],
						   super.stateCounter + bubbleX,
						   super.visibleCount +
						   bubbleY, 36);
					msg = (chips[side] <
					      4 * difficulty ? 98 : 134);
					drawString(1, Resources.table[msg],
						   ((Game) pawns[dealerSeat]).
						   stateCounter +
						   pawns[dealerSeat].bubbleX,
						   ((Game) pawns[dealerSeat]).
						   visibleCount +
						   pawns[dealerSeat].bubbleY,
						   36);
				}
				else if (gameMode == 6)
				{
					// In gameMode 6 the text is entry 98 by default, 134 with no chips, and 73 or
					// 74 when side equals bestScoreOwner; side 0 draws at its bubble, with entry
					// 72 above it when bestScore is 1, and other sides draw at y 35.
					String text = Resources.table[98];
					if (chips[side] == 0)
						text = Resources.table[134];
					if (bestScoreOwner == side)
						text = Resources.table[(side == 0 ? 73 : 74)];
					else if (bestScore == 1 && side == 0)
					{
						String extra = Resources.table[72];
						int extraWidth = measureString(1, extra);
						drawString(1, extra,
							   CardGameScreen.centerX - extraWidth / 2,
							   super.visibleCount +
							   bubbleY -
							   Game.getFontHeight(0),
							   36);
						text = Resources.table[98];
					}
					int textWidth = measureString(1, text);
					int ty = (side == 0 ? super.visibleCount +
						   bubbleY : 35);
					String shownText = text;
					int tx = CardGameScreen.centerX - textWidth / 2;
					if (side == 0)
						drawString(1, shownText, tx, ty,
							   36);
					else
						drawString(1, shownText, tx, ty,
							   20);
				}
				else if (chips[side] > 0 &&
					 gameMode != 5 &&
					 (history[0] == bestScore ||
					  (gameMode == 2 && bestScoreOwner > 0 &&
					   id == bestScoreOwner)))
				{
					// A winning seat takes back the pileBet that endTurn set aside.
					if (pileBet > 0)
					{
						pendingBet =
							pileBet;
						pileBet = 0;
					}
					String text = Resources.table[98];
					int textWidth = measureString(1, text);
					// shift pulls the text left so it ends at the screen edge: x 150 and text
					// width 40 on a 176 screen give shift -14.
					int shift = 0;
					if (super.stateCounter + bubbleX + textWidth > CardGameScreen.screenWidth)
						shift = CardGameScreen.screenWidth -
							(super.stateCounter + bubbleX +
							 textWidth);
					drawString(1, text,
						   super.stateCounter + bubbleX + shift,
						   super.visibleCount + bubbleY,
						   36);
				}
			}
		}
		return true;
	}

	/**
	 * Tells whether i is among history[4..8], or, for the gameMode 2 winner, among entries 4 to 8
	 * of the bestFiveCards result.
	 */
	public boolean contains(int i)
	{
		if (gameMode == 2 && bestScoreOwner > 0 &&
			id == bestScoreOwner)
		{
			int[] os = bestFiveCards(slots, bestHand, true);
			for (int ii = 0; ii < 5; ii++)
			{
				if (os[ii + 4] == i)
					return true;
			}
			return false;
		}
		for (int ii = 0; ii < 5; ii++)
		{
			if (history[ii + 4] == i)
				return true;
		}
		return false;
	}

	/**
	 * Label plus a trailing space: the app title for side 0 or for the human outside gameMode 5,
	 * else the table entry for kind; empty for null. The test reads (human and not mode 5) or side
	 * 0.
	 */
	public static String describe(Pawn pawn)
	{
		String label = "";
		if (pawn != null)
			label = ((pawn == humanPawn && CardGameScreen.gameMode != 5 || pawn.side == 0) ? Resources.getAppTitle() : Resources.table[pawn.kind]) + " ";
		return label;
	}

	// Passes a checked exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original throwable, checked or not, propagates
		// unchanged; the declared return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
