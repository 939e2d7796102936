/*
 * Models one seat in a card betting game: its cards, its chips, what it has put in the pot, and
 * where its sprite and label sit on screen. resolveDirection sizes the card slots for
 * CardGame.mode, resets the per-round counters and calls adjustUsage, which places the seat by
 * sideIndex and the table layout. decideAction runs the computer's choice through random rolls and
 * hands off to checkOrCall, raise, fold or allIn. Those four move chips into the static CardGame
 * pot and update its shared counters (currentBet, actedCount, activeCount, allInCount). drawUnit
 * draws the sprite, value tag, cards and status label from that state. slotCodes must exist and
 * handRank[1] must be set before decideAction runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class CombatUnit extends Sprite {
    static final byte[][] outcomeChanceTable = {
        {20, 45, 42, 33},
        {38, 81, 64, 55},
        {53, 87, 79, 70},
        {65, 91, 87, 80},
        {76, 95, 93, 88},
        {85, 98, 97, 93},
        {92, 100, 99, 97},
        {97, 0, 100, 99},
        {100, 0, 0, 100} 
    };

    /**
     * These four tables are indexed by handRank[1], so it must stay within 0 to 8.
     */
    private static byte[] foldChanceTable = {60, 40, 20, 15, 10, 5, 3, 0, 0};
    /**
     * decideAction uses the randomDeal variants whenever CardGame.randomDeal is set. The fold
     * tables fall from 60 to 0 as handRank[1] rises, so higher ranks fold less often in later
     * rounds.
     */
    private static byte[] randomDealFoldChanceTable = {30, 20, 10, 7, 0, 0, 0, 0, 0};
    /**
     * The raise tables serve twice in decideAction: as the chance of choosing to raise, and as the
     * threshold that picks a raise sized from buyIn over a multiple of 2*level.
     */
    private static byte[] raiseChanceTable = {30, 33, 37, 40, 50, 55, 60, 70, 70};
    private static byte[] randomDealRaiseChanceTable = {35, 40, 45, 50, 60, 65, 70, 80, 90};

    /**
     * Holds card codes. decideAction reads code % 13 as a rank within a suit, and a -1 in slot 0
     * means there are no cards, which forces a fold.
     */
    int[] slotCodes;
    /**
     * Marks per slot whether drawUnit may show that card face when no cheat rule already allows
     * it.
     */
    boolean[] slotEnabled;
    int moveBudget;
    /**
     * Seat position. 0 is the bottom centre seat, and sideIndex also picks the layout branch in
     * adjustUsage and the scores entry drawUnit reads.
     */
    int sideIndex;
    /**
     * Index into MainCanvas.helpStrings used by describe. A stored -1 also ends readProperties
     * early.
     */
    int nameIndex;
    /**
     * Read from stream tag 0. decideAction divides by 3 - pendingBonus when it adds the extra fold
     * weight.
     */
    int pendingBonus;
    int chips;
    /**
     * Size of this unit's last raise. drawUnit shows it after the raise string in state 2.
     */
    int raiseAmount = 0;
    /**
     * Total committed over the whole hand. allIn keeps adding to it even after it clears roundBet.
     */
    public int handBet;
    /**
     * Committed in the current betting round. Every betting method works out what is owed as
     * CardGame.currentBet - roundBet.
     */
    public int roundBet;
    public boolean isComputer = false;
    /**
     * Frames the status label stays up. drawUnit counts it down.
     */
    public int labelTimer;
    /**
     * Only these methods write it: fold sets 0, raise 2, allIn 3, postBlind 9, and checkOrCall
     * sets 1, or 4 when nothing is owed. decideAction also uses 6. drawUnit gives states 7, 8, 10
     * and 11 text, but no method here writes them.
     */
    public int actionState = -1;
    /**
     * Entry 1 is a rank class that indexes the chance tables (0 to 8). Entry 0 is compared with
     * CardGame.winningScore. Entries 4 to 8 hold five indexes, and an index below slotCodes.length
     * counts as one of this unit's own slots.
     */
    public int[] handRank = new int[9];
    public int fieldMode = 0;
    public Sprite target = null;
    public int carriedLoot = 0;
    private int labelX;
    private int labelY;
    private int offsetX;
    private int offsetY;
    private byte anchorMode = 5;
    /**
     * Width of the status box: the widest label among helpStrings 77 to 87, rounded up to tens by
     * adjustUsage.
     */
    public int barWidth;

    static {
        byte[][] raw = {{70, 0}, {50, 10}, {30, 30}}; 
    }

    /**
     * Builds a computer unit without calling resolveDirection, so slotCodes and slotEnabled stay
     * null until something calls it. decideAction would fail on the null array before then.
     */
    public CombatUnit() {
        isComputer = true;
        moveBudget = 5;
        carriedLoot = 0;
    }

    /**
     * Starts on side 0 with startChips as chips, then sizes the slots and lays out for the
     * current mode.
     */
    public CombatUnit(int spriteIndex, int posX, int posY, int startChips) {
        super(Sprite.sprites[spriteIndex]);
        sideIndex = 0;
        nameIndex = 0;
        pendingBonus = 0;
        chips = startChips;
        isComputer = false;
        moveBudget = 5;
        carriedLoot = 0;
        // This must run last because it reads sideIndex, which was just set to 0, and it sizes the
        // slots for the current mode.
        resolveDirection();
    }

    public final void resolveDirection() {
        // Two slots is the default for any mode not matched below. Every call makes new zeroed
        // arrays, so earlier cards are dropped.
        slotCodes = new int[2];
        slotEnabled = new boolean[2];
        if (CardGame.mode == 2 || CardGame.mode == 1) {
            slotCodes = new int[4];
            slotEnabled = new boolean[4];
        } else if (CardGame.mode == 4) {
            slotCodes = new int[5];
            slotEnabled = new boolean[5];
        } else if (CardGame.mode == 3) {
            slotCodes = new int[1];
            slotEnabled = new boolean[1];
            // In mode 3 only the non-player seats have their single slot enabled, so drawUnit
            // shows their card. The player's slot stays hidden unless a cheat rule applies.
            if (this != CardGame.player) {
                slotEnabled[0] = true;
            }
        } else if (CardGame.mode == 6) {
            slotCodes = new int[2];
            slotEnabled = new boolean[2];
        }
        // Resets the per-round counters, and raiseAmount returns to its 2*level default.
        raiseAmount = 2 * CardGame.level;
        handBet = 0;
        roundBet = 0;
        actionState = -1;
        // Placement depends on GameScreen.tableLayout at this moment, so a change of layout needs
        // adjustUsage (or this method) to run again.
        adjustUsage(GameScreen.tableLayout);
    }

    public final void adjustUsage(int kind) {
        barWidth = 0;
        // The box must fit every status string in the range. String 80 is the raise label, which
        // drawUnit follows with a number, so room for five extra digits is added to it.
        for (int i = 77; i <= 87; i++) {
            int width = Fonts.getTextWidth(2, MainCanvas.helpStrings[i]);
            if (i == 80) {
                width += Fonts.getTextWidth(2, "00000");
            }
            if (width > barWidth) {
                barWidth = width;
            }
        }
        // round the label width up to the next multiple of ten
        barWidth = barWidth / 10 + 1;
        barWidth *= 10;
        anchorMode = 5;
        // Seat 0 is centred across the screen below the image centre, with its status box centred
        // under it.
        if (sideIndex == 0) {
            x = MainCanvas.screenWidth / 2;
            super.y = GameScreen.imageY + GameScreen.imageHeight / 2;
            offsetX = -barWidth / 2;
            offsetY = getOffsetY();
            anchorMode = 5;
            labelX = x + getFrameWidth();
            labelY = super.y + getFrameHeight();
        } else {
            super.y = GameScreen.imageY - GameScreen.imageHeight / 2;
            // Layouts 1 and 4 arrange sides 1 to 4. Every other layout arranges sides 1 to 7. A
            // side outside the handled range keeps its earlier x and offsetX.
            switch (kind) {
            case 1:
            case 4:
                switch (sideIndex) {
                case 1:
                    forcedDirection = 1;
                    x = GameScreen.imageCenterX - GameScreen.backdropWidth / 2 + 5;
                    super.y = GameScreen.imageY - 20;
                    offsetX = -x + 5;
                    labelX = x + getFrameWidth();
                    labelY = super.y + getFrameHeight();
                    break;
                case 2:
                    forcedDirection = 1;
                    x = MainCanvas.screenWidth / 2 - getFrameWidth() + getOffsetX();
                    offsetX = -x + 5;
                    anchorMode = 4;
                    labelX = x - 10;
                    labelY = super.y;
                    break;
                case 3:
                    forcedDirection = 3;
                    x = MainCanvas.screenWidth / 2 + getFrameWidth() - getOffsetX();
                    offsetX = GameScreen.layoutWidth - x - 10 - barWidth;
                    anchorMode = 6;
                    labelX = x + 5;
                    labelY = super.y;
                    break;
                case 4:
                    forcedDirection = 3;
                    x = GameScreen.imageCenterX + GameScreen.backdropWidth / 2 - 5;
                    super.y = GameScreen.imageY - 20;
                    offsetX = GameScreen.layoutWidth - x - 10 - barWidth;
                    labelX = x + getOffsetX();
                    labelY = super.y + getFrameHeight();
                    break;
                }
                // These shifts apply to every side in the four-seat layouts, after the per-side
                // placement.
                labelX -= 5;
                labelY -= 5 + 2;
                offsetY = getOffsetY();
                break;
            default:
                // offsetY starts at 0 so that the shift for side 4 and the later getOffsetY() can
                // both be added to it.
                offsetY = 0;
                switch (sideIndex) {
                case 1:
                    forcedDirection = 1;
                    x = GameScreen.imageCenterX - GameScreen.backdropWidth / 2;
                    super.y = GameScreen.imageY;
                    offsetX = -x + 5;
                    anchorMode = 6;
                    labelX = x + getFrameWidth();
                    labelY = super.y + getFrameHeight();
                    break;
                case 2:
                    forcedDirection = 1;
                    x = GameScreen.imageCenterX - GameScreen.backdropWidth / 2 + 7;
                    super.y = GameScreen.imageY - GameScreen.imageHeight / 3;
                    offsetX = -x + 5;
                    labelX = x + getFrameWidth();
                    labelY = super.y + getFrameHeight();
                    break;
                case 3:
                    forcedDirection = 1;
                    // Layout 5 spreads sides 3 and 5 to a third and two thirds of the screen
                    // width, not beside the centre.
                    if (kind == 5) {
                        x = MainCanvas.screenWidth / 3 - getFrameWidth();
                    } else {
                        x = MainCanvas.screenWidth / 2 - getFrameWidth() + getOffsetX();
                    }
                    x -= 7;
                    offsetX = -x + 5;
                    anchorMode = 4;
                    labelX = x - 5;
                    labelY = super.y;
                    break;
                case 4: 
                    x = MainCanvas.screenWidth / 2;
                    // Side 4 is the top centre seat. Its box is centred on half of layoutWidth and
                    // lifted by half a font height, and forcedDirection is left as it was.
                    offsetX = GameScreen.layoutWidth / 2 - x - barWidth / 2;
                    offsetY = -Fonts.getFontHeight(2) / 2;
                    labelX = x;
                    labelY = super.y;
                    break;
                case 5:
                    forcedDirection = 3;
                    if (kind == 5) {
                        x = 2 * MainCanvas.screenWidth / 3 - getOffsetX();
                    } else {
                        x = MainCanvas.screenWidth / 2 + getFrameWidth() - getOffsetX();
                    }
                    offsetX = GameScreen.layoutWidth - x - 5 - barWidth;
                    anchorMode = 6;
                    labelX = x + 5;
                    labelY = super.y;
                    break;
                case 6:
                    forcedDirection = 3;
                    x = GameScreen.imageCenterX + GameScreen.backdropWidth / 2 - 7;
                    super.y = GameScreen.imageY - GameScreen.imageHeight / 3;
                    offsetX = GameScreen.layoutWidth - x - 5 - barWidth;
                    labelX = x + getOffsetX();
                    labelY = super.y + getFrameHeight();
                    break;
                case 7:
                    forcedDirection = 3;
                    x = GameScreen.imageCenterX + GameScreen.backdropWidth / 2;
                    super.y = GameScreen.imageY;
                    offsetX = GameScreen.layoutWidth - x - 5 - barWidth;
                    anchorMode = 4;
                    labelX = x + getOffsetX();
                    labelY = super.y + getFrameHeight();
                    break;
                }
                labelY -= 5 + 2;
                offsetY += getOffsetY();
            }
        }
        // The anchor takes the final position, stored as shorts.
        anchorX = (short) x;
        anchorY = (short) super.y;
    }

    /**
     * Reads a side byte and a name byte, then a short count of tagged entries and the base
     * Sprite properties. A name of -1 stops reading before the entries and the base properties.
     */
    public final void readProperties(DataInputStream stream) throws IOException {
        sideIndex = stream.readByte();
        nameIndex = stream.readByte();
        if (nameIndex == -1) {
            return;
        }
        pendingBonus = 0;
        // chips defaults to buyIn and pendingBonus to 0 unless tags 1 or 0 supply them.
        // Without tag 3, carriedLoot keeps its old value.
        chips = CardGame.buyIn;
        short count = stream.readShort();
        // The pre-decrement loop runs count times. A count of zero or less reads no entries.
        while (--count >= 0) {
            // Each entry is one tag byte followed by its payload. Tag 2's byte is read and thrown
            // away so that the next tag lines up.
            byte code = stream.readByte();
            switch (code) {
            case 0:
                pendingBonus = stream.readByte();
                break;
            case 1:
                chips = stream.readShort();
                break;
            case 2:
                stream.readByte();
                break;
            case 3:
                carriedLoot = stream.readByte();
                break;
            }
        }
        // The base Sprite properties come after the entries in the stream, so this call has to
        // come last.
        super.readProperties(stream);
    }

    // Chooses the next action state from the held cards and the table state.
    public final void decideAction() {
        // This runs before the early returns, so raiseAmount is back at 2*level even for a unit
        // that has folded or gone all in.
        raiseAmount = 2 * CardGame.level;
        // States 0 and 3 are final for the unit. fold and allIn set them.
        if (actionState == 0 || actionState == 3) {
            return;
        }
        // No cards means no choice to make, so the unit folds at once.
        if (slotCodes[0] == -1) {
            fold();
            return;
        }
        // State 6 folds once currentBet is set and otherwise advances.
        if (actionState == 6) {
            if (CardGame.currentBet != 0) {
                fold();
            } else {
                checkOrCall();
            }
            return;
        }
        // points adds 8 - rank for each slot. For example, codes 12 and 0 give (8 - 12) + (8 - 0)
        // = 4. Low remainders raise the fold chance and lower the raise chance.
        int points = 0;
        for (int i = 0; i < slotCodes.length; i++) {
            points += 8 - slotCodes[i] % 13;
        }
        // The base fold chance is 30, or 20 with randomDeal. In round 0 a pair of equal ranks
        // lowers it to 20, or to 0 with randomDeal. Later rounds read the fold tables instead.
        int probability = 30;
        if (CardGame.randomDeal) {
            probability = 20;
        }
        if (CardGame.round == 0) {
            if (slotCodes[0] % 13 == slotCodes[1] % 13) {
                probability = 20;
                if (CardGame.randomDeal) {
                    probability = 0;
                }
            }
        } else {
            if (CardGame.randomDeal) {
                probability = randomDealFoldChanceTable[handRank[1]];
            } else {
                probability = foldChanceTable[handRank[1]];
            }
        }
        probability += points;
        // Late in round 0 (phase above 2), the fold chance doubles.
        if (CardGame.round == 0 && CardGame.phase > 2) {
            probability <<= 1;
        }
        // Doubles when the player's raiseAmount has been raised above the 2*level default.
        if (CardGame.round == 0 && CardGame.player != null && CardGame.player.raiseAmount > 2 * CardGame.level) {
            probability <<= 1;
        }
        // When the player holds a higher rank and has raised past 8*level, a share is added: a
        // third for pendingBonus 0, a half for 1 and all of it for 2. For example, with
        // pendingBonus 0 a chance of 30 becomes 40.
        if (CardGame.round == 0 && CardGame.player.handRank[1] > handRank[1] && CardGame.player.raiseAmount > 8 * CardGame.level) {
            probability += probability / (3 - pendingBonus);
        }
        // Ranks 7 and 8 never fold. Each later step scales probability, so 0 stays 0.
        if (handRank[1] == 8 || handRank[1] == 7) {
            probability = 0;
        }
        // Facing an outstanding bet over 2*level after round 0 adds half. For example, 40 becomes
        // 60.
        if (CardGame.currentBet > 2 * CardGame.level && CardGame.currentBet - roundBet > 0 && CardGame.round != 0) {
            probability += probability / 2;
        }
        boolean usesOwnCard = false;
        // usesOwnCard turns true once one of handRank[4..8] is below the slot count. Only when
        // none is does probability double and chance lose a quarter.
        for (int j = 0; j < 5; j++) {
            if (handRank[j + 4] < slotCodes.length) {
                usesOwnCard = true;
                break;
            }
        }
        if (!usesOwnCard) {
            probability <<= 1;
        }
        // The thresholds scale with level. With level 5, a handBet over 120 zeroes probability,
        // over 80 quarters it and over 40 halves it.
        if (handBet > 24 * CardGame.level) {
            probability = 0;
        } else if (handBet > 16 * CardGame.level) {
            probability /= 4;
        } else if (handBet > 8 * CardGame.level) {
            probability -= probability / 2;
        }
        // The default is 1, a plain step. The fold and raise rolls may replace it.
        actionState = 1;
        if (CardGame.randomRange(0, 100) < probability) {
            // A hit folds, unless nothing is owed, in which case state 6 keeps the unit in for
            // now.
            if (CardGame.currentBet - roundBet <= 0) {
                actionState = 6;
            } else {
                actionState = 0;
            }
        } else if (chips > CardGame.currentBet - roundBet) {
            int chance = 10;
            if (CardGame.randomDeal) {
                chance = 15;
            }
            if (CardGame.round == 0) {
                if (slotCodes[0] % 13 == slotCodes[1] % 13) {
                    chance = 20;
                    if (CardGame.randomDeal) {
                        chance = 25;
                    }
                }
            } else {
                if (CardGame.randomDeal) {
                    chance = randomDealRaiseChanceTable[handRank[1]];
                } else {
                    chance = raiseChanceTable[handRank[1]];
                }
            }
            // For example, a table value of 40 and points of 4 give 36. If more than 8*level is
            // owed, a quarter comes off, giving 27.
            chance -= points;
            if (CardGame.currentBet - roundBet > 8 * CardGame.level) {
                chance -= chance / 4;
            }
            if (!usesOwnCard) {
                chance -= chance / 4;
            }
            if (CardGame.randomRange(0, 100) < chance) {
                actionState = 2;
            }
        }
        // A plain step becomes state 4 when currentBet is 0, or in round 1 when this unit is the
        // next seat.
        if (actionState == 1 && (CardGame.currentBet == 0 || CardGame.round == 1 && this == CardGame.seats[CardGame.nextIdx])) {
            actionState = 4;
        }
        // States 1, 4 and 6 all go through checkOrCall, which turns 1 or 4 into the state that
        // fits the amount owed and leaves 6 as it is.
        switch (actionState) {
        case 6:
        case 4:
        case 1:
            checkOrCall();
            break;
        case 0:
            fold();
            break;
        case 2:
            // points is reused for the roll because the card sum is no longer needed. A roll under
            // the table value raises by a percentage of buyIn (buyIn 200 with a roll of 10
            // gives 20). Otherwise the raise is a multiple of 2*level (level 5 with a roll of 2
            // gives 20).
            if ((points = CardGame.randomRange(0, 100)) < (CardGame.randomDeal ? randomDealRaiseChanceTable[handRank[1]] : raiseChanceTable[handRank[1]])) {
                raiseAmount = CardGame.randomRange(5, 21) * CardGame.buyIn / 100;
            } else {
                raiseAmount = CardGame.randomRange(1, 4) * (2 * CardGame.level);
            }
            // Caps the raise so that owed plus raise equals chips. For example,
            // chips 50, currentBet 30 and roundBet 10 allow at most 30. At the cap,
            // raise sees equal amounts, fails its strict test and commits everything
            // through allIn.
            if (chips < CardGame.currentBet - roundBet + raiseAmount) {
                raiseAmount = chips - (CardGame.currentBet - roundBet);
            }
            raise();
            break;
        }
    }

    public final void checkOrCall() {
        // owed is 0 when this unit has already matched currentBet, and then no chips move.
        int owed = CardGame.currentBet - roundBet;
        // The comparison is strict, so chips equal to the amount owed are all committed
        // through allIn.
        if (chips > owed) {
            if (owed != 0) {
                CardGame.potTotal += owed;
                roundBet += owed;
                handBet += owed;
                chips -= owed;
            }
            // State 6 is kept so that the next decideAction sees it and folds if a bet has
            // appeared since.
            if (actionState != 6) {
                actionState = owed == 0 ? 4 : 1;
            }
            // actedCount counts units that have matched since the last raise. raise resets it.
            CardGame.actedCount++;
        } else {
            allIn();
        }
    }

    public final void raise() {
        // The payment is taken before currentBet is raised, so it covers what is still owed plus
        // the raise. After a payment, roundBet equals the new currentBet.
        int payment = CardGame.currentBet + raiseAmount - roundBet;
        CardGame.currentBet += raiseAmount;
        // Resetting actedCount makes every other unit act again. It becomes 1 after a payment so
        // that the raiser counts as having acted. For example, currentBet 20, raiseAmount 10 and
        // roundBet 5 give a payment of 25, and both currentBet and roundBet end at 30.
        CardGame.actedCount = 0;
        if (chips > payment) {
            CardGame.potTotal += payment;
            roundBet += payment;
            handBet += payment;
            chips -= payment;
            CardGame.actedCount = 1;
            actionState = 2;
        } else {
            // On this path currentBet has already risen by the full raise, and allIn puts in only
            // the chips left.
            allIn();
        }
    }

    /**
     * The blind is taken without comparing it with chips. State 9 is not final for decideAction,
     * so the unit still acts later.
     */
    public final void postBlind(int amount) {
        CardGame.potTotal += amount;
        // This assigns rather than adds, so earlier handBet and roundBet values are
        // discarded.
        handBet = amount;
        roundBet = amount;
        chips -= amount;
        actionState = 9;
    }

    public final void fold() {
        stopSequence();
        actionState = 0;
        // Each call decrements activeCount. decideAction returns early for state 0, so it never
        // folds the same unit twice.
        CardGame.activeCount--;
        EffectPlayer.playSound(6);
    }

    private void allIn() {
        // Every remaining chip goes to the pot and into handBet. State 3 then makes decideAction
        // skip this unit from now on.
        CardGame.potTotal += chips;
        handBet += chips;
        chips = 0;
        // roundBet is cleared, while handBet keeps the full amount committed.
        roundBet = 0;
        actionState = 3;
        CardGame.allInCount++;
        // The carried loot is handed over only in gameMode 0, when tickCount has reached
        // currentLevel and is not 7. At tickCount 4 it also needs exactly two non-null seats.
        if (carriedLoot > 0 && GameScreen.gameMode == 0 && MainCanvas.tickCount >= GameScreen.currentLevel && MainCanvas.tickCount != 7) {
            boolean canPick = false;
            if (MainCanvas.tickCount == 4) {
                int count = 0;
                for (int i = 0; i < CardGame.seats.length; i++) {
                    if (CardGame.seats[i] != null) {
                        count++;
                    }
                }
                if (count == 2) {
                    canPick = true;
                }
            } else {
                canPick = true;
            }
            if (canPick) {
                // The loot is parked in CardGame.pendingLoot. drawUnit later gives it to the unit
                // it shows as the winner on screenMode 6.
                CardGame.pendingLoot = carriedLoot;
                carriedLoot = 0;
                // For example, a screen width of 240 gives 236 / 2 - 15 = 103.
                GameScreen.popupScroll = (MainCanvas.screenWidth - 4) / 2 - 15;
                GameScreen.popup = null;
                CardGame.showText(MainCanvas.helpStrings[126], -1, -1);
            }
        }
    }

    // flags: 1 draws the sprite, 2 the value tag and the cards, 4 the status label
    public final boolean drawUnit(int i, int j, int flags) {
        if ((flags & 1) == 1) {
            update();
            super.draw(0, 0);
        }
        // Screen modes 2, 14 and 20 draw only the sprite and skip the tag, the cards and the
        // label.
        if (GameScreen.screenMode == 2 || GameScreen.screenMode == 14 || GameScreen.screenMode == 20) {
            return true;
        }
        int FONT_HEIGHT2 = Fonts.getFontHeight(2);
        if ((flags & 2) == 2) {
            // The tag shows chips when showDetails is set and handBet otherwise. It uses colour -1
            // in mode 4 or when the value is 0 or below.
            int data = chips;
            if (!GameScreen.showDetails) {
                data = handBet;
            }
            byte color = 2;
            if (CardGame.mode == 4 || data <= 0) {
                color = -1;
            }
            GameScreen.drawValueTag(data, labelX, labelY, color);
        }
        if ((flags & 2) == 2) {
            // The player's own cards at side 0 are skipped here except in gameMode 4. In gameMode
            // 5 a non-player still draws its cards.
            if ((sideIndex != 0 && GameScreen.gameMode != 5) || GameScreen.gameMode == 4 || CardGame.player != this) {
                // These locals hide the offsetX and offsetY fields only inside this block. The
                // label code below uses the fields again.
                int offsetX = 0;
                int offsetY = 0;
                if (CardGame.mode == 4) {
                    offsetX = sideIndex == 0 ? getOffsetX() : -13;
                    offsetY = sideIndex == 0 ? getFrameHeight() : -4;
                } else if (CardGame.mode == 5) {
                    offsetX = sideIndex == 0 ? getOffsetX() : -(slotCodes.length * 11) / 4;
                    if (GameScreen.screenMode != 6 && GameScreen.screenMode != 16) {
                        offsetX /= 2;
                    }
                    offsetY = sideIndex == 0 ? getFrameHeight() : labelY - super.y - 16 - 2;
                } else if (CardGame.mode == 3) {
                    offsetX = labelX - x - (forcedDirection == 1 ? 12 : -5);
                    offsetY = labelY - super.y - 16 - 2;
                } else {
                    // For example, two slots away from side 0 start at -(2 * 11) / 2 = -11. Four
                    // slots give -22, halved to -11.
                    offsetX = sideIndex == 0 ? getOffsetX() : -(slotCodes.length * 11) / 2;
                    if (slotCodes.length > 2) {
                        offsetX /= 2;
                    }
                    offsetY = sideIndex == 0 ? getFrameHeight() : labelY - super.y - 16 - 3;
                }
                if (slotCodes != null) {
                    for (int k = 0; k < slotCodes.length; k++) {
                        // A folded unit shows no cards, and in mode 5 neither does the leader
                        // seat.
                        if (actionState != 0 && (CardGame.mode != 5 || this != CardGame.seats[CardGame.leaderIdx])) {
                            // A card face is shown under cheatMode outside mode 5, under cheatMode
                            // for the current seat, or when its slot is enabled. It is never shown
                            // on screenMode 17, and in mode 3 only on screen modes 0, 1 and 6.
                            if ((GameScreen.cheatMode && CardGame.mode != 5 || (GameScreen.cheatMode && this == CardGame.seats[CardGame.currentIdx]) || slotEnabled[k]) && GameScreen.screenMode != 17 && (CardGame.mode != 3 || (CardGame.mode == 3 && (GameScreen.screenMode == 0 || GameScreen.screenMode == 1 || GameScreen.screenMode == 6)))) {
                                GameScreen.drawCard(slotCodes[k], x + offsetX, super.y + offsetY, 2);
                                // Each card drawn moves the next one 5 pixels right, so the cards
                                // overlap.
                                offsetX += 5;
                            }
                        }
                    }
                }
            }
        }
        if ((flags & 4) == 4) {
            if (labelTimer > 0 && (GameScreen.gameMode != 5 && GameScreen.gameMode != 4 || GameScreen.screenMode == 0 || GameScreen.screenMode == 11)) {
                // Counts down once per status draw. The computer branch below resets it to 22 on
                // every draw while that seat is the current one.
                labelTimer--;
            }
            // The empty branch skips the box and label on screen modes 6, 12 and 16, for side 0,
            // or when framesPerTurn is 1 (gameMode 5 adds its own screen checks), and whenever a
            // menu is open.
            if ((((GameScreen.screenMode == 6 || GameScreen.screenMode == 16 || GameScreen.screenMode == 12) || (sideIndex == 0 || CardGame.framesPerTurn == 1)) && (GameScreen.gameMode != 5 || (GameScreen.screenMode == 6 || GameScreen.screenMode == 12 || GameScreen.screenMode == 14))) || CardGame.menuItems != null) {
                ;
            } else {
                int cooled = 0;
                // The box is drawn while a label is timing out, behind the current seat on most
                // screens outside gameMode 5, and always in gameMode 4.
                if (actionState != -1 && labelTimer > 0 || (this == CardGame.seats[CardGame.currentIdx] && GameScreen.screenMode != 17 && GameScreen.screenMode != 20 && GameScreen.screenMode != 15 && GameScreen.gameMode != 5) || (GameScreen.gameMode == 5 && (labelTimer > 0)) || (GameScreen.gameMode == 4)) {
                    int cx = x + offsetX;
                    int cy1 = super.y - FONT_HEIGHT2 + offsetY;
                    int cx2 = barWidth;
                    int cy2 = FONT_HEIGHT2;
                    GMIDlet.graphics.setColor(16442041);
                    GMIDlet.graphics.fillRect(cx, cy1 - 2, cx2, cy2 + 2);
                    GMIDlet.graphics.setColor(16777215 & 0xFFFFFF);
                    GMIDlet.graphics.drawRect(cx, cy1 - 2, cx2, cy2 + 2);
                }
                // On a computer's turn the label shows string 97 with a countdown bar, in place of
                // its last action.
                if (isComputer && (this == CardGame.seats[CardGame.currentIdx] && actionState != 8) && GameScreen.screenMode != 16 && GameScreen.screenMode != 15) {
                    labelTimer = 22;
                    Fonts.drawText(2, MainCanvas.helpStrings[97], x + offsetX + barWidth / 2, super.y + offsetY, 33);
                    GMIDlet.graphics.setColor(10291726);
                    // The bar shrinks as countdown falls. barWidth 60, framesPerTurn 10 and
                    // countdown 4 give 60 - 36 = 24.
                    GMIDlet.graphics.fillRect(x + offsetX + 2, super.y - FONT_HEIGHT2 + offsetY - 1, barWidth - (CardGame.framesPerTurn - CardGame.countdown) * barWidth / CardGame.framesPerTurn, 2);
                } else if (labelTimer > 0 || GameScreen.gameMode == 4) {
                    // Each actionState maps to one helpStrings entry. The raise and state 7 texts
                    // add raiseAmount (and handBet for state 7).
                    String info = "";
                    switch (actionState) {
                    case -1:
                        info = "";
                        break;
                    case 0:
                        info = MainCanvas.helpStrings[77];
                        break;
                    case 1:
                        info = MainCanvas.helpStrings[79];
                        break;
                    case 2:
                        info = MainCanvas.helpStrings[80] + " +" + raiseAmount;
                        break;
                    case 3:
                        info = MainCanvas.helpStrings[87];
                        break;
                    case 4:
                    case 6:
                        info = MainCanvas.helpStrings[78];
                        break;
                    case 7:
                        info = MainCanvas.helpStrings[88] + " " + raiseAmount + "x" + handBet;
                        break;
                    case 8:
                        info = MainCanvas.helpStrings[89];
                        break;
                    case 9:
                        info = MainCanvas.helpStrings[81];
                        break;
                    case 10:
                        info = MainCanvas.helpStrings[82];
                        break;
                    case 11:
                        info = MainCanvas.helpStrings[164];
                        break;
                    }
                    if (actionState == 8) {
                        // State 8 blinks: it is drawn on 5 frames out of every 10 of frameCount.
                        if (CardGame.frameCount % 10 < 5) {
                            Fonts.drawText(0, info, x + offsetX + barWidth / 2, super.y + offsetY - Fonts.getFontHeight(0) / 2 + 8, 33);
                        }
                    } else {
                        Fonts.drawText(2, info, x + offsetX + barWidth / 2, super.y + offsetY, 33);
                    }
                }
            }
            if (GameScreen.screenMode == 6) {
                if (CardGame.mode == 5 && this == CardGame.seats[CardGame.currentIdx] && CardGame.currentIdx != CardGame.leaderIdx) {
                    // At exactly 4*level the current seat gets string 98 and the leader 134.
                    Fonts.drawText(1, MainCanvas.helpStrings[CardGame.scores[sideIndex] >= 4 * CardGame.level ? 98 : 134], x + offsetX, super.y + offsetY, 36);
                    Fonts.drawText(1, MainCanvas.helpStrings[CardGame.scores[sideIndex] < 4 * CardGame.level ? 98 : 134], CardGame.seats[CardGame.leaderIdx].x + CardGame.seats[CardGame.leaderIdx].offsetX, ((Sprite) CardGame.seats[CardGame.leaderIdx]).y + CardGame.seats[CardGame.leaderIdx].offsetY, 36);
                } else if (CardGame.scores[sideIndex] > 0 && CardGame.mode != 5 && (handRank[0] == CardGame.winningScore || (CardGame.mode == 2 && CardGame.lastState > 0 && 0 == CardGame.lastState))) {
                    // Loot parked in CardGame.pendingLoot by allIn moves to the unit shown
                    // here, and pendingLoot is cleared.
                    if (CardGame.pendingLoot > 0) {
                        carriedLoot = CardGame.pendingLoot;
                        CardGame.pendingLoot = 0;
                    }
                    String v1 = MainCanvas.helpStrings[98];
                    int len = Fonts.getTextWidth(1, v1);
                    int cx = 0;
                    // Shifts the text left by its overflow past layoutWidth. With x+offsetX at
                    // 200, a width of 50 and layoutWidth at 230, cx is -20.
                    if (x + offsetX + len > GameScreen.layoutWidth) {
                        cx = GameScreen.layoutWidth - (x + offsetX + len);
                    }
                    Fonts.drawText(1, v1, x + offsetX + cx, super.y + offsetY, 36);
                }
            }
        }
        return true;
    }

    /**
     * value is compared with the five stored indexes. While handRank still holds its first zeros,
     * only a value of 0 matches.
     */
    final boolean openFrameStream(int value) {
        if (CardGame.mode == 2 && CardGame.lastState > 0 && 0 == CardGame.lastState) {
            int[] bestCodes = CardGame.bestCombo(slotCodes, CardGame.handCards, true);
            for (int i = 0; i < 5; i++) {
                if (bestCodes[i + 4] == value) {
                    return true;
                }
            }
            return false;
        }
        // True when value is one of handRank[4..8].
        for (int i = 0; i < 5; i++) {
            if (handRank[i + 4] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" for null, otherwise the name followed by a space. sideIndex 0 always uses the
     * player name, and other units use helpStrings at nameIndex.
     */
    public static String describe(CombatUnit unit) {
        String s = "";
        if (unit != null) {
            String name;
            // && binds tighter than ||, so in gameMode 5 the player is named from helpStrings
            // unless it sits at side 0.
            if (unit == CardGame.player && GameScreen.gameMode != 5 || unit.sideIndex == 0) {
                name = MainCanvas.getPlayerName();
            } else {
                name = MainCanvas.helpStrings[unit.nameIndex];
            }
            s = name + " ";
        }
        return s;
    }
}
