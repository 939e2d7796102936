/*
 * Models one seat at the card table: its hand, chips, on-screen position, computer-player
 * decisions for each game variant, and how it is drawn. GameState.variant selects which decision
 * method and card layout apply, and GameState.animFrame holds the amount to match (or the current
 * bid count), which every payment method compares with bettedThisRound. Seats move chips toward
 * the pot point (TableScreen.tableX, centerY - cardHeight/4) through TableScreen.animateValue and
 * record each action as a state code. draw reads that code, the cards and the bubble geometry that
 * layoutBubble computed, so layoutBubble must run (resetHand does this) before the seat is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Sprite, so posX/posY, side, facing, imageIndex and the frame and anchor helpers used
 * below come from the sprite base.
 */
public final class PlayerSeat extends Sprite {
    /**
     * Card codes; every rank test in this class uses code % 13, and a first card of -1 makes
     * decideBet fold at once.
     */
    public int[] cards;
    /**
     * Parallel to cards: true where that card may be drawn face up. addCard copies it entry by
     * entry, so the two arrays must always have the same length.
     */
    public boolean[] cardShown;
    /**
     * Starts at 5 in both constructors; decideBid compares it with stats[7] and subtracts it when
     * judging whether the current bid is believable.
     */
    public int lastAction;
    public int seatIndex;
    public int nameIndex;
    public int difficulty;
    public int chips;
    /**
     * Size of this seat's pending raise in betting variants, or the bid count in decideBid;
     * raise() adds it to GameState.animFrame, and draw shows it after the raise text.
     */
    public int decisionValue = 0;
    /**
     * Chips this seat has put in during the hand, added to by every payment method except
     * payDelay, which sets it. decideBid reuses it for the bid face (1 to 6), and draw shows it as
     * the badge when the table is not paused.
     */
    public int moveCount;
    /**
     * Chips paid in the current betting round; GameState.animFrame minus this value is what the
     * seat still owes. allIn clears it to 0.
     */
    public int bettedThisRound;
    public boolean showBubble;
    public boolean isDealerSeat;
    public int timer;
    /**
     * Action code: -1 none yet, 0 fold, 1 call, 2 raise, 3 all in, 4 and 6 check, 7 bid, 8 end of
     * bidding, 9 set by delayTurn and payDelay, 10 first-turn ante in decideSplit, 12 after the
     * player's payIntoPot. The bubble text in draw is chosen from it.
     */
    public int state = -1;
    /**
     * Nine values about the hand, filled in per variant. addCard writes the two totals into [0]
     * and [1] and the best total into [2]; decideBid treats [0..5] as counts per face; the betting
     * methods use [1] as an index into the nine-entry chance tables, so it must stay within 0..8;
     * hasValue searches [4..8].
     */
    public int[] stats = new int[9];
    /**
     * Compared with GameState.bestOther in variant 2 to mark the seat whose hand is scored through
     * evaluateFive.
     */
    public int roundFlag = 0;
    /**
     * Optional second sprite created by tag 2 of readState. On table image 12 it is drawn instead
     * of this seat, and layout 2 positions it first, then copies its position onto this seat.
     */
    public Sprite splitSeat = null;
    /**
     * Carried out of the seat by allIn through GameState.marker, and taken back from the marker by
     * a winning seat in draw.
     */
    public int pendingBonus = 0;
    /**
     * Bubble anchor point on screen: source of this seat's chip animations and position of its
     * chip badge.
     */
    public int bubbleX;
    public int bubbleY;
    /**
     * Offset from posX/posY to the speech bubble frame drawn in draw.
     */
    public int bubbleOffsetX;
    public int bubbleOffsetY;
    /**
     * Pointer style passed to drawFrame: 1 top middle, 3 right middle, 4 bottom near the right, 5
     * bottom middle, 6 bottom near the left, 7 left middle.
     */
    public byte bubbleAnchor = 5;
    /**
     * Bubble frame width in pixels; always a whole number of 14-pixel tiles after layoutBubble.
     */
    public int bubbleWidth;
    public String label;

    public static final byte[][] HIT_CHANCE_TABLE = new byte[][]{
            {20, 45, 42, 33}, {38, 81, 64, 55}, {53, 87, 79, 70},
            {65, 91, 87, 80}, {76, 95, 93, 88}, {85, 98, 97, 93},
            {92, 100, 99, 97}, {97, 0, 100, 99}, {100, 0, 0, 100}};
    /**
     * Base fold chance in percent for later betting turns, indexed by stats[1] (0 to 8). The B row
     * is used when GameState.hasBonus is set.
     */
    public static final byte[] FOLD_CHANCE_A = new byte[]{60, 40, 20, 15, 10, 5, 3, 0, 0};
    public static final byte[] FOLD_CHANCE_B = new byte[]{30, 20, 10, 7, 0, 0, 0, 0, 0};
    /**
     * Base raise chance in percent, indexed by stats[1]. decideBet also uses it to choose between
     * a percentage-of-base raise and a small raise.
     */
    public static final byte[] RAISE_CHANCE_A = new byte[]{30, 33, 37, 40, 50, 55, 60, 70, 70};
    public static final byte[] RAISE_CHANCE_B = new byte[]{35, 40, 45, 50, 60, 65, 70, 80, 90};
    /**
     * One row per difficulty (0 to 2), so difficulty must stay in that range. chooseLayout
     * compares one roll against column 0 first and column 1 second.
     */
    public static final byte[][] STAND_THRESHOLDS = new byte[][]{{70, 0}, {50, 10}, {30, 30}};

    /**
     * Dealer-seat constructor: does not call resetHand, so cards stays null until resetHand runs.
     */
    public PlayerSeat() {
        this.isDealerSeat = true;
        this.lastAction = 5;
        this.pendingBonus = 0;
    }

    /**
     * The type argument selects the sprite definition from types. resetHand runs last so the hand
     * and bubble geometry exist before the seat is first drawn.
     */
    public PlayerSeat(int type, int nameIndex, int seatIndex, int chips) {
        super(types[type]);
        this.isDealerSeat = false;
        this.lastAction = 5;
        this.pendingBonus = 0;
        this.seatIndex = seatIndex;
        this.nameIndex = nameIndex;
        this.difficulty = 0;
        this.chips = chips;
        resetHand();
    }

    /**
     * Builds a fresh empty hand sized for GameState.variant: 4 cards for variants 1 and 2, 5 for
     * variant 4, 1 for variant 3, otherwise 2. It then clears this seat's betting totals and
     * recomputes the bubble layout.
     */
    public final void resetHand() {
        this.cards = new int[2];
        this.cardShown = new boolean[2];
        if (GameState.variant == 2 || GameState.variant == 1) {
            this.cards = new int[4];
            this.cardShown = new boolean[4];
        } else if (GameState.variant == 4) {
            this.cards = new int[5];
            this.cardShown = new boolean[5];
        } else if (GameState.variant == 3) {
            this.cards = new int[1];
            this.cardShown = new boolean[1];
            // In variant 3 every seat's single card is face up except the player's own.
            if (this != GameState.player) {
                this.cardShown[0] = true;
            }
        } else if (GameState.variant == 6) {
            this.cards = new int[2];
            this.cardShown = new boolean[2];
        }
        // The default pending raise is two units, the same value the decision methods start from.
        this.decisionValue = GameState.unit * 2;
        this.moveCount = 0;
        this.bettedThisRound = 0;
        // state -1 makes draw show an empty bubble text until the seat acts.
        this.state = -1;
        layoutBubble(TableScreen.layout);
    }

    /**
     * Computes the bubble width, this seat's screen position, its bubble anchor point and the
     * frame offset for the given table layout. Seat 0 sits at the bottom centre. Layout 2 stacks
     * the other seats on the left edge. Layouts 1 and 4 place seats 1 to 4, and any other layout
     * places seats 1 to 7. Seats with other indexes keep their old position.
     */
    public final void layoutBubble(int layout) {
        this.bubbleWidth = 0;
        // Only named opponents outside mode 4 reserve room for their name plus a 10-pixel margin;
        // seat 0's bubble is sized by the action texts alone.
        if (!(this.seatIndex == 0 || TableScreen.mode == 4)) {
            this.bubbleWidth = 10 + TextRenderer.stringWidth(2, GameCanvas.texts[this.nameIndex]);
            if (GameState.variant == 5) {
                this.bubbleWidth -= 10;
            }
        }
        // The bubble must fit the widest action text (texts 77 to 87). Text 80 is the raise text,
        // which draw follows with an amount, so room for five digits is added.
        for (int textIndex = 77; textIndex <= 87; textIndex++) {
            int width = TextRenderer.stringWidth(2, GameCanvas.texts[textIndex]);
            if (textIndex == 80) {
                width += TextRenderer.stringWidth(2, "00000");
            }
            if (width > this.bubbleWidth) {
                this.bubbleWidth = width;
            }
        }
        // bubble width is rounded up to whole 14 pixel tiles
        this.bubbleWidth = ((this.bubbleWidth / 14) + 1) * 14;
        this.bubbleAnchor = 5;
        if (this.seatIndex == 0) {
            this.posX = GameCanvas.canvasWidth / 2;
            this.posY = TableScreen.centerY + (TableScreen.cardHeight / 2);
            // Centres the frame on posX; bubbleTopOffset comes from the base sprite.
            this.bubbleOffsetX = (-this.bubbleWidth) / 2;
            this.bubbleOffsetY = bubbleTopOffset();
            this.bubbleAnchor = 5;
            if (layout == 2) {
                // In layout 2 the player's bubble sits three quarters of the way across and one
                // card height above the bottom edge.
                this.bubbleX = this.posX + (this.posX / 2);
                this.bubbleY = TableScreen.screenHeight - TableScreen.cardHeight;
                this.bubbleOffsetY = -35;
            } else {
                this.bubbleX = this.posX + anchorX();
                this.bubbleY = this.posY + anchorY();
            }
        } else {
            this.posY = TableScreen.centerY - (TableScreen.cardHeight / 2);
            switch (layout) {
                case 1:
                case 4:
                    switch (this.seatIndex) {
                        case 1:
                            this.side = 1;
                            this.posX = (TableScreen.tableX - (TableScreen.cardWidth / 2)) + 7;
                            this.posY = TableScreen.centerY + -20;
                            // For left-side seats posX + bubbleOffsetX equals 5, so the frame
                            // starts 5 pixels from the left screen edge whatever posX is.
                            this.bubbleOffsetX = (-this.posX) + 5;
                            this.bubbleX = this.posX + anchorX();
                            this.bubbleY = this.posY + anchorY();
                            break;
                        case 2:
                            this.side = 1;
                            this.posX = ((GameCanvas.canvasWidth / 2) - anchorX()) + spriteWidth();
                            this.bubbleOffsetX = (-this.posX) + 5;
                            this.bubbleAnchor = 4;
                            this.bubbleX = this.posX;
                            this.bubbleY = this.posY;
                            break;
                        case 3:
                            this.side = 3;
                            this.posX = ((GameCanvas.canvasWidth / 2) + anchorX()) - spriteWidth();
                            // For right-side seats the frame's right edge lands 10 pixels inside
                            // the screen edge: posX + offset + bubbleWidth equals screenWidth -
                            // 10.
                            this.bubbleOffsetX = (TableScreen.screenWidth - this.posX) + -10 + -this.bubbleWidth;
                            this.bubbleAnchor = 6;
                            this.bubbleX = this.posX + -7;
                            this.bubbleY = this.posY;
                            break;
                        case 4:
                            this.side = 3;
                            this.posX = (TableScreen.tableX + (TableScreen.cardWidth / 2)) - 7;
                            this.posY = TableScreen.centerY + -20;
                            this.bubbleOffsetX = (TableScreen.screenWidth - this.posX) + -10 + -this.bubbleWidth;
                            this.bubbleX = this.posX + spriteWidth();
                            this.bubbleY = this.posY + anchorY();
                            break;
                        default:
                            break;
                    }
                    // Shifts the anchor point up and left by 7 pixels, one frame tile, for every
                    // seat in these layouts.
                    this.bubbleX -= 7;
                    this.bubbleY -= 7;
                    this.bubbleOffsetY = bubbleTopOffset();
                    break;
                case 2:
                    // When a split sprite exists, it is the one placed on screen; this seat then
                    // takes over its position so chip animations and the bubble follow it.
                    Sprite seat = this;
                    if (this.splitSeat != null) {
                        seat = this.splitSeat;
                    }
                    seat.side = -1;
                    // Places the sprite just left of the screen edge (posX = -spriteWidth),
                    // resting on the bottom card row.
                    seat.posY = (TableScreen.screenHeight - TableScreen.cardHeight) - seat.anchorY();
                    seat.posX = -seat.spriteWidth();
                    if (this.splitSeat != null) {
                        this.posY = seat.posY;
                        this.posX = seat.posX;
                    }
                    this.bubbleOffsetX = seat.anchor((byte) 2, 0);
                    this.bubbleOffsetY = seat.anchor((byte) 1, 0);
                    // 32768 marks an anchor that the sprite does not define
                    if (this.bubbleOffsetX == 32768) {
                        this.bubbleOffsetX = anchorX();
                    }
                    if (this.bubbleOffsetY == 32768) {
                        this.bubbleOffsetY = bubbleTopOffset();
                    }
                    this.bubbleAnchor = 7;
                    // The anchor point sits 15 pixels right of the sprite's right edge, at its
                    // vertical anchor.
                    this.bubbleX = (seat.posX + seat.spriteWidth()) + 15;
                    this.bubbleY = seat.posY + seat.anchorY();
                    break;
                default:
                    this.bubbleOffsetY = 0;
                    switch (this.seatIndex) {
                        case 1:
                            this.side = 1;
                            this.posX = TableScreen.tableX - (TableScreen.cardWidth / 2);
                            this.posY = TableScreen.centerY;
                            this.bubbleOffsetX = (-this.posX) + 5;
                            this.bubbleAnchor = 6;
                            this.bubbleX = this.posX + anchorX();
                            this.bubbleY = this.posY + anchorY();
                            break;
                        case 2:
                            this.side = 1;
                            this.posX = (TableScreen.tableX - (TableScreen.cardWidth / 2)) + 10;
                            this.posY = TableScreen.centerY - (TableScreen.cardHeight / 3);
                            this.bubbleOffsetX = (-this.posX) + 5;
                            this.bubbleX = this.posX + anchorX();
                            this.bubbleY = this.posY + anchorY();
                            break;
                        case 3:
                            this.side = 1;
                            // Layout 5 spreads seats 3 and 5 to one third and two thirds of the
                            // canvas width instead of grouping them near the middle.
                            if (layout == 5) {
                                this.posX = (GameCanvas.canvasWidth / 3) - anchorX();
                            } else {
                                this.posX = ((GameCanvas.canvasWidth / 2) - anchorX()) + spriteWidth();
                            }
                            this.bubbleOffsetX = (-this.posX) + 5;
                            this.bubbleAnchor = 4;
                            this.bubbleX = this.posX + -7;
                            this.bubbleY = this.posY;
                            break;
                        case 4:
                            this.posX = GameCanvas.canvasWidth / 2;
                            // Seat 4 gets a frame centred on the screen: posX + offset =
                            // screenWidth / 2 - bubbleWidth / 2. It is raised by half a font
                            // height.
                            this.bubbleOffsetX = (TableScreen.screenWidth / 2) - this.posX - this.bubbleWidth / 2;
                            this.bubbleOffsetY = (-TextRenderer.fontHeight(2)) / 2;
                            this.bubbleX = this.posX;
                            this.bubbleY = this.posY;
                            break;
                        case 5:
                            this.side = 3;
                            if (layout == 5) {
                                this.posX = ((2 * GameCanvas.canvasWidth) / 3) - spriteWidth();
                            } else {
                                this.posX = ((GameCanvas.canvasWidth / 2) + anchorX()) - spriteWidth();
                            }
                            this.bubbleOffsetX = (TableScreen.screenWidth - this.posX) + -5 + -this.bubbleWidth;
                            this.bubbleAnchor = 6;
                            this.bubbleX = this.posX + 7;
                            this.bubbleY = this.posY;
                            break;
                        case 6:
                            this.side = 3;
                            this.posX = (TableScreen.tableX + (TableScreen.cardWidth / 2)) - 10;
                            this.posY = TableScreen.centerY - (TableScreen.cardHeight / 3);
                            this.bubbleOffsetX = (TableScreen.screenWidth - this.posX) + -5 + -this.bubbleWidth;
                            this.bubbleX = this.posX + spriteWidth();
                            this.bubbleY = this.posY + anchorY();
                            break;
                        case 7:
                            this.side = 3;
                            this.posX = TableScreen.tableX + (TableScreen.cardWidth / 2);
                            this.posY = TableScreen.centerY + 5;
                            this.bubbleOffsetX = (TableScreen.screenWidth - this.posX) + -5 + -this.bubbleWidth;
                            this.bubbleAnchor = 4;
                            this.bubbleX = this.posX + spriteWidth();
                            this.bubbleY = this.posY + anchorY();
                            break;
                        default:
                            break;
                    }
                    this.bubbleY -= 7;
                    // Added, not assigned, so the half-font raise set for seat 4 is kept.
                    this.bubbleOffsetY += bubbleTopOffset();
                    break;
            }
        }
        // Copies the position into the base sprite's short draw coordinates, so positions must fit
        // in a short.
        this.drawX = (short) this.posX;
        this.drawY = (short) this.posY;
    }

    /**
     * Loads a seat record: seat byte, name byte, then a short tag count followed by tagged values,
     * then the base sprite's own state. A name of -1 marks an empty seat and stops reading at
     * once, so the record ends there and the base state is not read.
     */
    public final void readState(DataInputStream stream) throws IOException {
        this.seatIndex = stream.readByte();
        this.nameIndex = stream.readByte();
        if (this.nameIndex == -1) {
            return;
        }
        // Defaults applied before the tags, so a record without tags 0 or 1 gets difficulty 0 and
        // GameState.baseValue chips.
        this.difficulty = 0;
        this.chips = GameState.baseValue;
        short tagCount = stream.readShort();
        // Each tag is a key byte followed by a value. Unknown keys consume only their key byte, so
        // a value after one would be misread as the next key. A count of 0 or less reads no tags.
        while (--tagCount >= 0) {
            byte key = stream.readByte();
            switch (key) {
                case 0:
                    this.difficulty = stream.readByte();
                    continue;
                case 1:
                    // Chips are stored as a signed short, so saved values are limited to 32767.
                    this.chips = stream.readShort();
                    continue;
                case 2:
                    // Tag 2 creates the split sprite, loads its image and makes it visible before
                    // layoutBubble can position it.
                    byte imgType = stream.readByte();
                    this.splitSeat = new Sprite(imgType);
                    Sprite.loadImage(imgType);
                    this.splitSeat.init();
                    this.splitSeat.visible = true;
                    continue;
                case 3:
                    this.pendingBonus = stream.readByte();
                    continue;
                default:
                    continue;
            }
        }
        super.readState(stream);
    }

    /**
     * Chooses this seat's next bid in the dice-style variant, or decides to end the bidding.
     * GameState.animFrame holds the current bid count and GameState.roundValue its face (1 to 6).
     * The seat either publishes a new count and face (state 7) or ends its turn (state 8, with a
     * 28-frame timer).
     */
    public final void decideBid() {
        int bidCount = GameState.animFrame;
        int bidFace = GameState.roundValue;
        int roll = GameState.randomBetween(0, 100);
        // Starts from the current face; the branches below either keep it, switch to stats[7], or
        // search for another face.
        this.moveCount = bidFace;
        boolean endTurn = false;
        // On the level after the last numbered level the choice is scripted: with bonusFlags 2 or
        // 6 the seat raises the count by one on the same face, otherwise it ends the turn.
        if (GameCanvas.levelIndex == TableScreen.levelCount + 1) {
            if (TableScreen.bonusFlags == 2 || TableScreen.bonusFlags == 6) {
                this.decisionValue = GameState.animFrame + 1;
                GameState.animFrame = this.decisionValue;
                GameState.roundValue = this.moveCount;
                this.state = 7;
                return;
            }
            GameState.actionCount = 1;
            this.state = 8;
            this.timer = 28;
            return;
        }
        // On an opening bid with lastAction 1, half the time the face switches to stats[7].
        // decisionValue is not set in this branch, so its previous value becomes the bid.
        if (bidCount == 0 && this.lastAction == 1) {
            if (GameState.randomBetween(0, 100) < 50) {
                this.moveCount = this.stats[7];
            }
        } else if (GameState.totalCount == bidCount) {
            endTurn = true;
        } else if (GameState.totalCount == bidCount - 1) {
            if (this.stats[7] == bidFace) {
                if (this.stats[7] == this.lastAction) {
                    this.decisionValue = GameState.totalCount;
                }
            } else {
                endTurn = true;
            }
        } else if (((this.stats[bidFace - 1] + GameState.totalCount) - this.lastAction) - 1 < bidCount) {
            endTurn = true;
        } else if (this.stats[bidFace - 1] > bidCount) {
            if (roll < 30) {
                this.decisionValue = GameState.animFrame + 1;
            } else if (roll < 60) {
                this.decisionValue = this.stats[bidFace - 1];
            } else if (roll < 80) {
                this.decisionValue = this.stats[bidFace - 1] + (GameState.totalCount / 10);
            } else {
                this.decisionValue = this.stats[bidFace - 1] + (GameState.totalCount / 8);
            }
        } else if (this.stats[bidFace - 1] == bidCount) {
            if (roll < 40) {
                this.decisionValue = GameState.animFrame + 1;
            } else if (roll < 70) {
                this.decisionValue = this.stats[bidFace - 1] + (GameState.totalCount / 10) + 1;
            } else {
                this.decisionValue = this.stats[bidFace - 1] + (GameState.totalCount / 8) + 1;
            }
        } else if (this.stats[0] > bidCount || this.stats[1] > bidCount || this.stats[2] > bidCount || this.stats[3] > bidCount || this.stats[4] > bidCount || this.stats[5] > bidCount) {
            // Starting at index (bidFace + 1) % 6, steps through the six per-face counts and stops
            // at the first one above the bid. Seven steps wrap all six indexes, so one is always
            // found; the final increment turns the index back into a face number 1 to 6. Example:
            // with face 3, stats[4] is checked first, and a hit there gives face 5.
            for (int i = 0; i < 7; i++) {
                this.moveCount++;
                this.moveCount %= 6;
                if (this.stats[this.moveCount] > bidCount) {
                    this.moveCount++;
                    break;
                }
            }
            if (roll < 40) {
                this.decisionValue = this.stats[this.moveCount - 1];
            } else if (roll < 70) {
                this.decisionValue = this.stats[this.moveCount - 1] + (GameState.totalCount / 10);
            } else if (roll < 90) {
                this.decisionValue = this.stats[this.moveCount - 1] + (GameState.totalCount / 8);
            } else {
                this.decisionValue = this.stats[this.moveCount - 1] + (GameState.totalCount / 6);
            }
        } else if (this.stats[0] == bidCount || this.stats[1] == bidCount || this.stats[2] == bidCount || this.stats[3] == bidCount || this.stats[4] == bidCount || this.stats[5] == bidCount) {
            // Same search as above, but for a face whose count equals the bid.
            for (int i = 0; i < 7; i++) {
                this.moveCount++;
                this.moveCount %= 6;
                if (this.stats[this.moveCount] == bidCount) {
                    this.moveCount++;
                    break;
                }
            }
            // GameState.flag is set when the previous bid kept its face; it lowers the chance of
            // ending the turn here from 20% to 14%.
            if (roll < 20 - (GameState.flag ? 6 : 0)) {
                endTurn = true;
            } else if (roll < 50) {
                this.decisionValue = this.stats[this.moveCount - 1] + 1;
            } else if (roll < 60) {
                this.decisionValue = bidCount + 1;
                this.moveCount = bidFace;
            } else if (roll < 80) {
                this.decisionValue = (this.stats[this.moveCount - 1] + (GameState.totalCount / 10)) + 1;
            } else {
                this.decisionValue = (this.stats[this.moveCount - 1] + (GameState.totalCount / 8)) + 1;
            }
        } else if (this.stats[6] + (GameState.totalCount / 5) <= bidCount) {
            if (roll < 80 - (GameState.flag ? 26 : 0)) {
                endTurn = true;
            } else {
                this.decisionValue = bidCount + 1;
            }
        } else if (this.stats[6] + (GameState.totalCount / 8) <= bidCount) {
            if (roll < 44 - (GameState.flag ? 14 : 0)) {
                endTurn = true;
            } else if (roll < 60) {
                this.decisionValue = bidCount + 1;
            } else if (roll < 80) {
                this.decisionValue = bidCount + 1;
                this.moveCount = this.stats[7];
            } else if (roll < 90) {
                this.decisionValue = (bidCount + (GameState.totalCount / 10)) + 1;
            } else {
                this.decisionValue = (bidCount + (GameState.totalCount / 8)) + 1;
            }
        } else if (roll < 18 - (GameState.flag ? 6 : 0)) {
            endTurn = true;
        } else if (roll < 44) {
            this.decisionValue = bidCount + 1;
        } else if (roll < 70) {
            this.decisionValue = bidCount + 1;
            this.moveCount = this.stats[7];
        } else if (roll < 90) {
            this.decisionValue = (bidCount + (GameState.totalCount / 10)) + 1;
        } else {
            this.decisionValue = (bidCount + (GameState.totalCount / 8)) + 1;
        }
        // The sprite's expression is updated before either outcome is applied.
        chooseLayout(endTurn);
        if (endTurn) {
            GameState.actionCount = 1;
            this.state = 8;
            this.timer = 28;
            return;
        }
        // Records for the next bidder whether this bid kept the previous face.
        if (GameState.roundValue == this.moveCount) {
            GameState.flag = true;
        } else {
            GameState.flag = false;
        }
        // animFrame and roundValue are written only after the flag test, because the test reads
        // the old face.
        GameState.animFrame = this.decisionValue;
        GameState.roundValue = this.moveCount;
        this.state = 7;
    }

    /**
     * Betting decision for the one-card variant, where each seat sees the other cards but not its
     * own. Folded (0) and all-in (3) seats are skipped. The seat weighs the visible cards, how
     * many seats are betting and how many have folded into a fold chance and a raise chance, then
     * acts through fold, raise or callOrCheck.
     */
    public final void decideOneCardBet() {
        this.decisionValue = GameState.unit * 2;
        if (this.state != 0 && this.state != 3) {
            chooseLayout(false);
            // The seat judges the player's visible card at double weight.
            int handRank = GameState.player.cards[0] % 13;
            int oppRank = 0;
            int folded = 0;
            int betting = 0;
            int highCard = 0;
            // Counts folded seats, seats with a positive pending value, and the visible ranks of
            // other computer seats. It also notes whether any visible card has a rank above 10.
            for (int idx = 0; idx < GameState.pieces.length; idx++) {
                if (!(GameState.pieces[idx] == null || GameState.pieces[idx] == this)) {
                    if (GameState.pieces[idx].state == 0) {
                        folded++;
                    } else {
                        if (GameState.pieces[idx].decisionValue > 0) {
                            betting++;
                        }
                        if (GameState.pieces[idx] != GameState.player) {
                            oppRank += GameState.pieces[idx].cards[0] % 13;
                        }
                        if (GameState.pieces[idx].cards[0] % 13 > 10) {
                            highCard = 1;
                        }
                    }
                }
            }
            // Example: player rank 10, other computer ranks 3 and 5, two seats betting and none
            // folded give strength 20 + 8 + 10 = 38. In round 1 the fold chance is 38 - 5 = 33 and
            // the raise chance is 62 - 5 = 57.
            int strength = handRank * 2 + oppRank + betting * 5 - folded * 5;
            int weakness = 100 - strength;
            int roundPenalty = -GameState.roundValue * 5;
            int chance = strength + roundPenalty;
            int chance2 = weakness + roundPenalty;
            // A visible high card doubles the fold chance and halves the raise chance; a player
            // who is all in with more than four units in the pot makes the fold chance 100.
            if (highCard != 0) {
                chance *= 2;
                chance2 /= 2;
                if (GameState.player.moveCount > 4 * GameState.unit && GameState.player.state == 3) {
                    chance = 100;
                }
            }
            this.state = 1;
            if (GameState.randomBetween(0, 100) < chance) {
                // A seat that owes nothing does not fold; it takes state 6 and checks instead.
                if (GameState.animFrame - this.bettedThisRound > 0) {
                    this.state = 0;
                } else {
                    this.state = 6;
                }
            } else if (this.chips > GameState.animFrame - this.bettedThisRound && GameState.randomBetween(0, 100) < chance2) {
                this.state = 2;
            }
            // A call becomes a check (state 4) when no bet is open, or on turn 1 for the seat at
            // nextNextIndex.
            if (this.state == 1 && (GameState.animFrame == 0 || (GameState.turnCount == 1 && this == GameState.pieces[GameState.nextNextIndex]))) {
                this.state = 4;
            }
            switch (this.state) {
                case 0:
                    fold();
                    return;
                case 2:
                    if (GameState.randomBetween(0, 100) < chance2) {
                        // Raise size: two to eight units in steps of two units, or
                        // randomBetween(5, 11) percent of GameState.baseValue.
                        this.decisionValue = GameState.randomBetween(1, 4) * (GameState.unit * 2);
                    } else {
                        this.decisionValue = ((GameState.randomBetween(5, 11) * GameState.baseValue) / 100);
                    }
                    // Caps the raise so owed amount plus raise does not exceed the seat's chips.
                    // Example: chips 50, owed 20, raise 40 becomes 30.
                    if (this.chips < (GameState.animFrame - this.bettedThisRound) + this.decisionValue) {
                        this.decisionValue = this.chips - (GameState.animFrame - this.bettedThisRound);
                    }
                    raise();
                    return;
                case 1:
                case 4:
                case 6:
                    callOrCheck();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Betting decision for the multi-card variants. On the level equal to levelCount the seat
     * follows a script: raise by 2 on turn 2, otherwise call. Otherwise a fold chance is built
     * from card ranks, table-driven bases and the betting situation, then a raise chance is tried,
     * and the chosen action is taken.
     */
    public final void decideBet() {
        this.decisionValue = GameState.unit * 2;
        if (GameCanvas.levelIndex == TableScreen.levelCount) {
            if (GameState.turnCount == 2) {
                this.decisionValue = 2;
                this.state = 2;
                raise();
                return;
            }
            callOrCheck();
        } else if (this.state != 0 && this.state != 3) {
            int i;
            chooseLayout(false);
            if (this.cards[0] == -1) {
                fold();
            } else if (this.state == 6) {
                if (GameState.animFrame != 0) {
                    fold();
                } else {
                    callOrCheck();
                }
            } else {
                // low cards make folding more likely
                int cardScore = 0;
                for (i = 0; i < this.cards.length; i++) {
                    // Each card adds 8 minus its rank. Example: ranks 2 and 5 add 6 + 3 = 9, while
                    // ranks 12 and 11 add -4 - 3 = -7, which lowers the fold chance.
                    cardScore += 8 - (this.cards[i] % 13);
                }
                byte chance2 = GameState.hasBonus ? (byte) 20 : (byte) 30;
                // On the first turn the base fold chance is 30 (20 with the bonus), reduced to 20
                // (0 with the bonus) for a pair; later turns read the fold table by stats[1].
                if (GameState.turnCount == 0) {
                    if (this.cards[0] % 13 == this.cards[1] % 13) {
                        chance2 = GameState.hasBonus ? (byte) 0 : (byte) 20;
                    }
                } else if (GameState.hasBonus) {
                    chance2 = FOLD_CHANCE_B[this.stats[1]];
                } else {
                    chance2 = FOLD_CHANCE_A[this.stats[1]];
                }
                int prob = chance2 + cardScore;
                if (GameState.turnCount == 0 && GameState.phase > 2) {
                    prob *= 2;
                }
                if (GameState.turnCount == 0 && GameState.player != null && GameState.player.decisionValue > GameState.unit * 2) {
                    prob *= 2;
                }
                if (GameState.turnCount == 0 && GameState.player.stats[1] > this.stats[1] && GameState.player.decisionValue > GameState.unit * 8) {
                    // When the player has the higher stats[1] and bet more than eight units, the
                    // chance grows by a third, a half or a full copy for difficulty 0, 1 or 2.
                    prob += prob / (3 - this.difficulty);
                }
                // With stats[1] of 7 or 8 the seat never folds, although later steps can scale a
                // zero only to zero.
                if (this.stats[1] == 8 || this.stats[1] == 7) {
                    prob = 0;
                }
                // After the first turn, facing an open bet above two units adds half again.
                if (GameState.animFrame > GameState.unit * 2 && GameState.animFrame - this.bettedThisRound > 0 && GameState.turnCount != 0) {
                    prob += prob / 2;
                }
                boolean hasEmpty = false;
                // Checks stats[4] to stats[8] for any value below the card count; if none is, the
                // fold chance doubles and the raise chance later drops by a quarter.
                for (i = 0; i < 5; i++) {
                    if (this.stats[4 + i] < this.cards.length) {
                        hasEmpty = true;
                        break;
                    }
                }
                if (!hasEmpty) {
                    prob *= 2;
                }
                // Seats already deep in the hand fold less: above 24 units never, above 16 a
                // quarter of the chance, above 8 half of it.
                if (this.moveCount > 24 * GameState.unit) {
                    prob = 0;
                } else if (this.moveCount > 16 * GameState.unit) {
                    prob /= 4;
                } else if (this.moveCount > 8 * GameState.unit) {
                    prob -= prob / 2;
                }
                this.state = 1;
                // prob may exceed 100, in which case the roll always selects a fold or check.
                if (GameState.randomBetween(0, 100) < prob) {
                    if (GameState.animFrame - this.bettedThisRound > 0) {
                        this.state = 0;
                    } else {
                        this.state = 6;
                    }
                } else if (this.chips > GameState.animFrame - this.bettedThisRound) {
                    byte chance = GameState.hasBonus ? (byte) 15 : (byte) 10;
                    if (GameState.turnCount == 0) {
                        if (this.cards[0] % 13 == this.cards[1] % 13) {
                            chance = GameState.hasBonus ? (byte) 25 : (byte) 20;
                        }
                    } else if (GameState.hasBonus) {
                        chance = RAISE_CHANCE_B[this.stats[1]];
                    } else {
                        chance = RAISE_CHANCE_A[this.stats[1]];
                    }
                    // The card score works the opposite way here: low cards subtract from the
                    // raise chance.
                    int chance3 = chance - cardScore;
                    if (GameState.animFrame - this.bettedThisRound > 8 * GameState.unit) {
                        chance3 -= chance3 / 4;
                    }
                    if (!hasEmpty) {
                        chance3 -= chance3 / 4;
                    }
                    if (GameState.randomBetween(0, 100) < chance3) {
                        this.state = 2;
                    }
                }
                if (this.state == 1 && (GameState.animFrame == 0 || (GameState.turnCount == 1 && this == GameState.pieces[GameState.nextNextIndex]))) {
                    this.state = 4;
                }
                switch (this.state) {
                    case 0:
                        fold();
                        return;
                    case 2:
                        // With the raise-table chance the raise is randomBetween(5, 21) percent of
                        // GameState.baseValue; otherwise it is two to eight units in steps of two
                        // units.
                        if (GameState.randomBetween(0, 100) < (GameState.hasBonus ? RAISE_CHANCE_B[this.stats[1]] : RAISE_CHANCE_A[this.stats[1]])) {
                            this.decisionValue = ((GameState.randomBetween(5, 21) * GameState.baseValue) / 100);
                        } else {
                            this.decisionValue = GameState.randomBetween(1, 4) * (GameState.unit * 2);
                        }
                        if (this.chips < (GameState.animFrame - this.bettedThisRound) + this.decisionValue) {
                            this.decisionValue = this.chips - (GameState.animFrame - this.bettedThisRound);
                        }
                        raise();
                        return;
                    case 1:
                    case 4:
                    case 6:
                        callOrCheck();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dealer turn: draws one more card and turns the whole hand face up while the best total
     * (stats[2]) is below 17; once it reaches 17 or more it calls GameState.scoreRound(3). Each
     * call makes one step, so the caller repeats it.
     */
    public final void dealerDraw() {
        if (this.stats[2] < 17) {
            addCard();
            for (int card = 0; card < this.cardShown.length; card++) {
                this.cardShown[card] = true;
            }
            return;
        }
        GameState.scoreRound(3);
    }

    /**
     * Decision for the variant with a one-unit ante. On turn 0 the seat pays the ante through
     * payDelay and is marked 10. Later it either pays three units through delayTurn to stay in, or
     * folds. A stats[1] of 5 or more always stays.
     */
    public final void decideSplit() {
        this.decisionValue = GameState.unit;
        if (GameState.turnCount == 0) {
            this.state = 10;
            payDelay(GameState.unit);
            GameState.actionCount++;
        } else if (this.state != 0 && this.state != 3) {
            chooseLayout(false);
            if (this.stats[1] >= 5) {
                delayTurn();
                return;
            }
            // Example: stats[1] = 1 starts at 60. An anchor-seat card of rank 9 subtracts 27,
            // giving 33. Own ranks 10 and 4 change it by +2 and -4, leaving 31%. The anchor seat's
            // hand is indexed with this seat's last card index, so it must hold at least as many
            // cards.
            int prob = 40 + ((this.stats[1] + 1) * 10);
            int i = 0;
            prob -= 3 * (GameState.pieces[GameState.anchorIndex].cards[this.cards.length - 1] % 13);
            while (i < this.cards.length) {
                prob -= 8 - (this.cards[i] % 13);
                i++;
            }
            if (GameState.randomBetween(0, 100) < prob) {
                delayTurn();
            } else {
                fold();
            }
        }
    }

    /**
     * Pays what is owed to match GameState.animFrame, or goes all in when the seat's chips do not
     * exceed that amount (equal chips also go all in). A seat owing nothing is marked as a check
     * (4) and one that pays as a call (1); state 6 is kept so decideBet can recognise it later.
     */
    public final void callOrCheck() {
        int amount = GameState.animFrame - this.bettedThisRound;
        if (this.chips > amount) {
            if (amount != 0) {
                // The chips fly from this seat's anchor point to the pot point. Only when
                // animateValue returns false is the amount added to GameState.pendingBonus here.
                if (!TableScreen.animateValue(1, this.bubbleX, this.bubbleY, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), amount, 10, 1)) {
                    GameState.pendingBonus += amount;
                }
                this.bettedThisRound += amount;
                this.moveCount += amount;
                this.chips -= amount;
            }
            if (this.state != 6) {
                this.state = amount == 0 ? 4 : 1;
            }
            // Counts one more seat that has acted since the last raise.
            GameState.actionCount++;
            return;
        }
        allIn();
    }

    /**
     * Pays a fixed three units toward the pot, adds them to moveCount and marks the seat with
     * state 9.
     */
    public final void delayTurn() {
        if (!TableScreen.animateValue(1, this.bubbleX, this.bubbleY, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), 3 * GameState.unit, 10, 1)) {
            GameState.pendingBonus += 3 * GameState.unit;
        }
        this.moveCount += 3 * GameState.unit;
        this.chips -= 3 * GameState.unit;
        GameState.actionCount++;
        this.state = 9;
    }

    /**
     * Raises the amount to match by decisionValue. What the seat pays is the amount owed plus the
     * raise. Example: animFrame 20, decisionValue 10, bettedThisRound 5 makes the seat pay 25 and
     * the new amount to match 30.
     */
    public final void raise() {
        int amount = (GameState.animFrame + this.decisionValue) - this.bettedThisRound;
        GameState.animFrame += this.decisionValue;
        // The raise resets the acted-seat count; a completed raise leaves it at 1 for the raiser
        // itself. When the seat cannot afford the raise, animFrame has still been raised before
        // allIn runs.
        GameState.actionCount = 0;
        if (this.chips > amount) {
            if (!TableScreen.animateValue(1, this.bubbleX, this.bubbleY, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), amount, 10, 1)) {
                GameState.pendingBonus += amount;
            }
            this.bettedThisRound += amount;
            this.moveCount += amount;
            this.chips -= amount;
            GameState.actionCount = 1;
            this.state = 2;
            return;
        }
        allIn();
    }

    /**
     * Opening payment: unlike the other payment methods it sets moveCount and bettedThisRound to
     * the amount instead of adding to them.
     */
    public final void payDelay(int amount) {
        if (!TableScreen.animateValue(1, this.bubbleX, this.bubbleY, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), amount, 10, 1)) {
            GameState.pendingBonus += amount;
        }
        this.moveCount = amount;
        this.bettedThisRound = amount;
        this.chips -= amount;
        this.state = 9;
    }

    /**
     * Takes this seat out of the hand: stops its animation, turns the sprite for image indexes 0
     * to 22, marks state 0 and reduces GameState.seatsLeft. In variant 5 the seat's chips for the
     * hand are animated from the pot to the anchor seat.
     */
    public final void fold() {
        resetAnimation();
        this.frameTick = 0;
        if (this.imageIndex >= 0 && this.imageIndex <= 22) {
            this.facing = 1;
        }
        // On table image 12, a computer seat with a split sprite outside layout 2 is recorded as
        // TableScreen.lastPlayer and faces direction 0.
        if (!(this == GameState.player || TableScreen.layout == 2 || TableScreen.tableImage != GMIDlet.images[12] || this.splitSeat == null)) {
            TableScreen.lastPlayer = this.seatIndex;
            this.facing = 0;
        }
        this.state = 0;
        GameState.seatsLeft--;
        if (GameState.variant == 5) {
            TableScreen.animateValue(1, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), GameState.pieces[GameState.anchorIndex].bubbleX, GameState.pieces[GameState.anchorIndex].bubbleY, this.moveCount, 10, -1);
        }
        Sound.play(6);
    }

    /**
     * Pushes every remaining chip toward the pot, marks state 3 and counts the seat in
     * GameState.seatsDone. bettedThisRound is cleared because the seat takes no further part in
     * matching bets.
     */
    public final void allIn() {
        if (!TableScreen.animateValue(1, this.bubbleX, this.bubbleY, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), this.chips, 10, 1)) {
            GameState.pendingBonus += this.chips;
        }
        this.moveCount += this.chips;
        this.chips = 0;
        this.bettedThisRound = 0;
        this.state = 3;
        GameState.seatsDone++;
        // A seat holding a bonus passes it into GameState.marker and shows message 126, in mode 0
        // on reached levels other than 7. On level 4 this happens only when exactly two seats are
        // occupied.
        if (this.pendingBonus > 0 && TableScreen.mode == 0 && GameCanvas.levelIndex >= TableScreen.currentLevel && GameCanvas.levelIndex != 7) {
            boolean show = false;
            if (GameCanvas.levelIndex == 4) {
                int count = 0;
                for (int idx = 0; idx < GameState.pieces.length; idx++) {
                    if (GameState.pieces[idx] != null) {
                        count++;
                    }
                }
                if (count == 2) {
                    show = true;
                }
            } else {
                show = true;
            }
            if (show) {
                GameState.marker = this.pendingBonus;
                this.pendingBonus = 0;
                TableScreen.messageScroll = ((GameCanvas.canvasWidth - 12) / 2) - 15;
                TableScreen.messageBox = null;
                // The message shows a copy of the split sprite almost off the left edge, with 5
                // pixels visible.
                if (this.splitSeat != null) {
                    TableScreen.messageBox = new Sprite(this.splitSeat.imageIndex);
                    TableScreen.messageBox.frameTick = 0;
                    TableScreen.messageBox.posY = TableScreen.messageY;
                    TableScreen.messageBox.posX = (-TableScreen.messageBox.spriteWidth()) + 5;
                }
                GameState.showMessage(GameCanvas.texts[126], -1, -1);
            }
        }
    }

    /**
     * Places a stake of up to the seat's chips. For the player, the anchor (dealer) seat pays the
     * same amount through this method; being a different seat, that call does not come back here.
     * A first-action hand already at 21 makes the dealer pay again and scores the round at once
     * with outcome 0.
     */
    public final void payIntoPot(int amount) {
        if (amount > this.chips) {
            amount = this.chips;
        }
        if (!TableScreen.animateValue(1, this.bubbleX, this.bubbleY, TableScreen.tableX, TableScreen.centerY - (TableScreen.cardHeight / 4), amount, 10, 1)) {
            GameState.pendingBonus += amount;
        }
        this.moveCount += amount;
        this.bettedThisRound += amount;
        this.chips -= amount;
        if (this == GameState.player) {
            GameState.pieces[GameState.anchorIndex].payIntoPot(amount);
            this.state = 12;
            if (GameState.actionCount == 0 && this.stats[2] == 21) {
                GameState.pieces[GameState.anchorIndex].payIntoPot(amount);
                this.stats[0] = 21;
                this.stats[1] = 0;
                GameState.scoreRound(0);
            }
            GameState.actionCount++;
        }
    }

    /**
     * Deals one card to the hand, up to seven, by growing both arrays by one. It recomputes the
     * two totals and the best total, and ends the player's turn or scores the round when the hand
     * is bust, reaches seven cards, reaches 21, or is a two-card hand with a stake placed.
     */
    public final void addCard() {
        if (this.cards.length < 7) {
            int[] newCards = new int[(this.cards.length + 1)];
            boolean[] newShown = new boolean[(this.cards.length + 1)];
            for (int card = 0; card < this.cards.length; card++) {
                newCards[card] = this.cards[card];
                newShown[card] = this.cardShown[card];
            }
            newCards[this.cards.length] = GameState.pickCard(-1, -1);
            GameState.deckPos++;
            this.cards = newCards;
            this.cardShown = newShown;
            // Two totals from GameState.countRanks, with its last argument false and true. The
            // best total then takes the larger one not above 21. Example: totals 25 and 15 give
            // 15, totals 17 and 7 give 17, totals 23 and 22 give 0.
            this.stats[0] = GameState.countRanks(this.cards, false);
            this.stats[1] = GameState.countRanks(this.cards, true);
            // best total not above 21, or 0 when busted
            int highest = 0;
            if (this.stats[0] <= 21 && this.stats[0] >= this.stats[1]) {
                highest = this.stats[0];
            }
            if (this.stats[1] <= 21 && this.stats[1] > highest) {
                highest = this.stats[1];
            }
            this.stats[2] = highest;
            // A bust scores outcome 1 for the player and 2 for any other seat.
            if (highest == 0) {
                GameState.scoreRound(this == GameState.player ? 1 : 2);
            } else if (this.cards.length == 7) {
                if (this != GameState.player) {
                    return;
                }
                // A player reaching seven cards scores outcome 3 at once when roundValue is 1;
                // otherwise control passes to the dealer.
                if (GameState.roundValue == 1) {
                    GameState.scoreRound(GameState.roundValue == 1 ? 3 : 4);
                    return;
                }
                passToDealer();
            } else if (highest == 21) {
                if (this != GameState.player) {
                    return;
                }
                // Rewrites the player's totals so that a 21 is always held in stats[0].
                this.stats[0] = 21;
                this.stats[1] = 0;
                passToDealer();
            } else if (GameState.animFrame > 0 && this.cards.length == 2) {
                passToDealer();
            }
        }
    }

    /**
     * Ends the player's turn and hands control to the anchor seat by setting turnCount 2, the
     * active index, a fresh delay and table state 1. Other seats call it with no effect. On level
     * 3 in mode 0, message 145 is shown the first time, with bit 32 of bonusFlags recording that.
     */
    public final void passToDealer() {
        if (this == GameState.player) {
            if (GameCanvas.levelIndex == 3 && (TableScreen.bonusFlags & 32) == 0 && TableScreen.mode == 0) {
                TableScreen.bonusFlags |= 32;
                TableScreen.showMessage(145, false, 4);
            }
            GameState.turnCount = 2;
            GameState.activeIndex = GameState.anchorIndex;
            GameState.delay = GameState.frameDelay;
            TableScreen.state = 1;
        }
    }

    /**
     * Pays a second stake of TableScreen.betAmount, takes exactly one card, then passes control to
     * the dealer.
     */
    public final void doubleDown() {
        payIntoPot(TableScreen.betAmount);
        addCard();
        passToDealer();
    }

    public final boolean canAct() {
        return false;
    }

    /**
     * Allowed only on turn 1 with exactly two cards and a best total of 9, 10 or 11.
     */
    public final boolean canDoubleDown() {
        if (GameState.turnCount != 1 || this.cards.length != 2 || this.stats[2] < 9 || this.stats[2] > 11) {
            return false;
        }
        return true;
    }

    /**
     * True while at most one seat has acted since the last raise.
     */
    public final boolean isLowFunds() {
        if (GameState.actionCount <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws the seat in up to three passes chosen by flag bits: bit 1 the sprite and its action
     * image, bit 2 the chip badge and cards, and bit 4 the speech bubble, its countdown, the timer
     * tick and the round result. It returns true in every case.
     */
    public final boolean draw(int x, int y, int flags) {
        if ((flags & 1) == 1) {
            // On table image 12 a computer seat with a split sprite is drawn through that sprite;
            // seat 0 is not drawn there at all.
            if (this != GameState.player && TableScreen.tableImage == GMIDlet.images[12] && this.splitSeat != null) {
                this.splitSeat.updateFrame();
                this.splitSeat.drawAt(x, y);
            } else if (TableScreen.tableImage != GMIDlet.images[12] || this.seatIndex != 0) {
                updateFrame();
                super.drawAt(x, y);
            }
        }
        // Everything except the sprite is hidden in table states 2, 14 and 20, and for seat 0 in
        // states 18 and 21 while a network session is active.
        if (TableScreen.state != 2 && TableScreen.state != 14
                && (TableScreen.state != 18 || this.seatIndex != 0 || TableScreen.networkSession == null || !TableScreen.networkSession.isActive())
                && (TableScreen.state != 21 || this.seatIndex != 0 || TableScreen.networkSession == null || !TableScreen.networkSession.isActive())
                && TableScreen.state != 20) {
            int fontSize = TextRenderer.fontHeight(2);
            if ((flags & 2) == 2) {
                // While paused the badge shows the seat's chips, otherwise the chips it has put
                // into the hand.
                int amount = TableScreen.pauseFlag ? this.chips : this.moveCount;
                TableScreen.drawBadge(amount,
                        this.bubbleX,
                        this.bubbleY,
                        TableScreen.pauseFlag && amount > 0 ? GameState.highlight : -1,
                        GameState.variant != 4 && amount > 0 ? 2 : -1,
                        TableScreen.tableImage == GMIDlet.images[12]);
            }
            if ((flags & 1) == 1 && this.showBubble) {
                if (TableScreen.tableImage == GMIDlet.images[12]) {
                    GMIDlet.drawImage(29,
                            this.seatIndex == 0 ? TableScreen.screenWidth - GMIDlet.imageWidth(29) : (-GMIDlet.imageWidth(29)) / 2,
                            TableScreen.centerY - (GMIDlet.imageHeight(29) / 2),
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // Uses the left third of image 20; for seats below 3 whose sprite is mirrored
                    // it is shifted right by half that width instead of left by the full width.
                    int width = GMIDlet.images[20].getWidth() / 3;
                    GMIDlet.drawImageRegion(20,
                            this.bubbleX + (this.seatIndex < 3 && this.mirrored == 1 ? width / 2 : -width),
                            this.bubbleY, 0, 0, width, GMIDlet.images[20].getHeight(), 0);
                }
            }
            // Cards are drawn for other seats, for any seat in mode 4 except the player's own
            // seat, and never for state 11.
            if ((flags & 2) == 2
                    && (this.seatIndex != 0 && TableScreen.mode != 5 || TableScreen.mode == 4 || GameState.player != this)
                    && (TableScreen.mode != 4 || this.seatIndex != GameState.player.seatIndex)
                    && this.state != 11) {
                int offsetX;
                int offsetY;
                // The starting offset depends on the variant. Most variants centre the row on the
                // seat by shifting left by half the row width, then halve that shift again for
                // hands of more than two cards.
                if (GameState.variant == 4) {
                    offsetX = this.seatIndex == 0 ? spriteWidth() : -15;
                    offsetY = this.seatIndex == 0 ? anchorY() : -5;
                } else if (GameState.variant == 5) {
                    offsetX = this.seatIndex == 0 ? spriteWidth() : (-(this.cards.length * 16)) / 4;
                    if (TableScreen.state != 6 && TableScreen.state != 16) {
                        offsetX /= 2;
                    }
                    offsetY = this.seatIndex == 0 ? anchorY() : (this.bubbleY - this.posY) + -23 - 2;
                } else if (GameState.variant == 3) {
                    offsetX = (this.bubbleX - this.posX) - (this.side == 1 ? 17 : -8);
                    offsetY = (this.bubbleY - this.posY) + -23 - 2;
                } else {
                    offsetX = this.seatIndex == 0 ? spriteWidth() : (-(this.cards.length * 16)) / 2;
                    if (this.cards.length > 2) {
                        offsetX /= 2;
                    }
                    offsetY = this.seatIndex == 0 ? anchorY() : (this.bubbleY - this.posY) + -23 - 3;
                }
                if (TableScreen.tableImage == GMIDlet.images[12] && this.seatIndex != 0) {
                    offsetX += this.splitSeat != null ? this.splitSeat.anchorX() : anchorX();
                    offsetY += this.splitSeat != null ? this.splitSeat.anchorY() : anchorY();
                }
                if (this.cards != null) {
                    for (int card = 0; card < this.cards.length; card++) {
                        if (this.state != 0) {
                            if (GameState.variant == 4) {
                                if (TableScreen.state != 15) {
                                    int chipType = 4;
                                    if (TableScreen.state == 12) {
                                        chipType = this.cardShown[card] ? 3 : 2;
                                    }
                                    // Variant 4 draws five pieces as a row of three with two
                                    // above. Tracing from offset o: o, o + 10, o + 20, then o + 5
                                    // and o + 15 at 10 pixels higher. They are hidden in table
                                    // state 15.
                                    TableScreen.drawChip(this.cards[card], this.posX + offsetX, this.posY + offsetY, chipType, card);
                                    offsetX += 10;
                                    if (card == 2) {
                                        offsetX += -25;
                                        offsetY += -10;
                                    }
                                }
                            } else if (GameState.variant != 5 || this != GameState.pieces[GameState.anchorIndex]) {
                                // The variant 6 dealer hand is centred at the top of the screen,
                                // 33 pixels apart, or 22 for more than five cards. Example: three
                                // cards start at (screenWidth - 99) / 2. Its cards are face up
                                // once shown after turn 0, or all of them after turn 1.
                                if (GameState.variant == 6 && this == GameState.pieces[GameState.anchorIndex]) {
                                    int spacing = 33;
                                    if (this.cards.length > 5) {
                                        spacing = 22;
                                    }
                                    TableScreen.drawCard(this.cards[card],
                                            (TableScreen.screenWidth - this.cards.length * spacing) / 2 + card * spacing,
                                            0,
                                            (this.cardShown[card] && GameState.turnCount > 0) || GameState.turnCount > 1 ? 0 : 5);
                                    if (GameState.turnCount > 1 && this.stats[2] > 0) {
                                        TextRenderer.drawString(0,
                                                new StringBuffer().append("").append(this.stats[2]).toString(),
                                                TableScreen.screenWidth - 5,
                                                55,
                                                Graphics.TOP | Graphics.RIGHT);
                                    }
                                } else if ((TableScreen.debugMode && GameState.variant != 5
                                        || TableScreen.debugMode && this == GameState.pieces[GameState.activeIndex]
                                        || this.cardShown[card])
                                        && TableScreen.state != 17
                                        && (GameState.variant != 3 || (GameState.variant == 3 && (TableScreen.state == 0 || TableScreen.state == 1 || TableScreen.state == 6)))) {
                                    TableScreen.drawCard(this.cards[card],
                                            this.posX + offsetX,
                                            this.posY + offsetY,
                                            2);
                                    // Only cards actually drawn advance the offset, so hidden
                                    // cards leave no gaps in the row.
                                    offsetX += 8;
                                }
                            }
                        }
                    }
                }
            }
            if ((flags & 4) == 4) {
                // Outside modes 4 and 5 the bubble timer counts down once per drawn frame; in
                // those modes only in table states 0 and 11.
                if (this.timer > 0 && ((TableScreen.mode != 5 && TableScreen.mode != 4) || TableScreen.state == 0 || TableScreen.state == 11)) {
                    this.timer--;
                }
                if ((TableScreen.state != 6 && TableScreen.state != 16 && TableScreen.state != 12 && this.seatIndex != 0 && GameState.frameDelay != 1
                        || (TableScreen.mode == 5 || TableScreen.mode == 4 && (this.seatIndex != 0 || !TableScreen.networkSession.isActive()))
                        && TableScreen.state != 6 && TableScreen.state != 12 && TableScreen.state != 14)
                        && GameState.lines == null) {
                    if ((this.state != -1 && this.timer > 0)
                            || (this == GameState.pieces[GameState.activeIndex]
                            && TableScreen.state != 17 && TableScreen.state != 20 && TableScreen.state != 15 && TableScreen.mode != 5)
                            || (TableScreen.mode == 5 && this.timer > 0) || TableScreen.mode == 4) {
                        // The frame is one text line high only for the active seat that has no
                        // action yet and no timer, while the player is not the active seat;
                        // otherwise it has room for name and action.
                        int singleLine = 1;
                        if (this.state != -1 || this.timer > 0 || GameState.pieces[GameState.activeIndex] == GameState.player) {
                            singleLine = 0;
                        }
                        // The frame's top is two font heights above posY, so the name line ends
                        // one font height above posY and the action line ends at posY.
                        drawFrame(GMIDlet.graphics,
                                this.posX + this.bubbleOffsetX,
                                (this.posY - (fontSize * 2)) + this.bubbleOffsetY,
                                this.bubbleWidth,
                                singleLine != 0 ? fontSize : fontSize * 2,
                                this.bubbleAnchor);
                    }
                    // The active dealer seat keeps its timer at 28 so its bubble stays up. It
                    // shows the name, text 97 and a bar that shrinks as GameState.delay counts
                    // down. Example: width 70, frameDelay 20, delay 5 give 70 - (15 * 70) / 20 =
                    // 18 pixels.
                    if (this.isDealerSeat && this == GameState.pieces[GameState.activeIndex] && this.state != 8 && TableScreen.state != 16 && TableScreen.state != 15) {
                        this.timer = 28;
                        TextRenderer.drawString(2, nameLabel(this),
                                (this.posX + this.bubbleOffsetX) + (this.bubbleWidth / 2),
                                (this.posY - fontSize) + this.bubbleOffsetY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        TextRenderer.drawString(2,
                                GameCanvas.texts[97],
                                (this.posX + this.bubbleOffsetX) + (this.bubbleWidth / 2),
                                this.posY + this.bubbleOffsetY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        // countdown bar for the remaining decision time
                        GMIDlet.graphics.setColor(10291726);
                        GMIDlet.graphics.fillRect((this.posX + this.bubbleOffsetX) + 2,
                                (this.posY - fontSize) + this.bubbleOffsetY - 2,
                                this.bubbleWidth - (((GameState.frameDelay - GameState.delay) * this.bubbleWidth) / GameState.frameDelay),
                                2);
                    } else if (this.timer > 0 || TableScreen.mode == 4) {
                        // In mode 4 the bar measures the timer against 1400 ticks. Example: timer
                        // 700 and width 70 give 70 - 35 = 35 pixels.
                        if (TableScreen.mode == 4 && this.timer > 0) {
                            GMIDlet.graphics.setColor(10291726);
                            GMIDlet.graphics.fillRect((this.posX + this.bubbleOffsetX) + 2,
                                    (this.posY - fontSize) + this.bubbleOffsetY,
                                    this.bubbleWidth - (((1400 - this.timer) * this.bubbleWidth) / 1400),
                                    2);
                        }
                        String bubbleText = "";
                        switch (this.state) {
                            case -1:
                                bubbleText = "";
                                break;
                            case 0:
                                bubbleText = GameCanvas.texts[77];
                                break;
                            case 1:
                                bubbleText = GameCanvas.texts[79];
                                break;
                            case 2:
                                bubbleText = new StringBuffer().append(GameCanvas.texts[80]).append(" +").append(this.decisionValue).toString();
                                break;
                            case 3:
                                bubbleText = GameCanvas.texts[87];
                                break;
                            case 4:
                            case 6:
                                bubbleText = GameCanvas.texts[78];
                                break;
                            case 7:
                                // The bid is shown as text 88 followed by count "x" face, for
                                // example a count of 5 on face 3 shows "5x3".
                                bubbleText = new StringBuffer().append(GameCanvas.texts[88]).append(" ").append(this.decisionValue).append("x").append(this.moveCount).toString();
                                break;
                            case 8:
                                bubbleText = GameCanvas.texts[89];
                                break;
                            case 9:
                                bubbleText = GameCanvas.texts[81];
                                break;
                            case 10:
                                bubbleText = GameCanvas.texts[82];
                                break;
                            case 11:
                                bubbleText = GameCanvas.texts[164];
                                break;
                            default:
                                break;
                        }
                        if (this.state == 8) {
                            // The end-of-bidding text blinks: it is drawn in 5 of every 10 frames.
                            if (GameState.frameCount % 10 < 5) {
                                TextRenderer.drawString(0,
                                        bubbleText,
                                        (this.posX + this.bubbleOffsetX) + (this.bubbleWidth / 2),
                                        ((this.posY + this.bubbleOffsetY) - (TextRenderer.fontHeight(0) / 2)) + 6,
                                        Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else {
                            TextRenderer.drawString(2, nameLabel(this),
                                    (this.posX + this.bubbleOffsetX) + (this.bubbleWidth / 2),
                                    (this.posY - fontSize) + this.bubbleOffsetY,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            TextRenderer.drawString(2,
                                    bubbleText,
                                    (this.posX + this.bubbleOffsetX) + (this.bubbleWidth / 2),
                                    this.posY + this.bubbleOffsetY,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
                // Table state 6 shows results. Variant 5 compares the active seat's round score
                // with four units and labels it and the anchor seat with opposite texts (98 or
                // 134).
                if (TableScreen.state == 6) {
                    String resultText;
                    if (GameState.variant == 5 && this == GameState.pieces[GameState.activeIndex] && GameState.activeIndex != GameState.anchorIndex) {
                        TextRenderer.drawString(1,
                                GameCanvas.texts[GameState.roundScores[this.seatIndex] >= 4 * GameState.unit ? 98 : 134],
                                this.posX + this.bubbleOffsetX,
                                this.posY + this.bubbleOffsetY,
                                Graphics.BOTTOM | Graphics.LEFT);
                        TextRenderer.drawString(1,
                                GameCanvas.texts[GameState.roundScores[this.seatIndex] < 4 * GameState.unit ? 98 : 134],
                                GameState.pieces[GameState.anchorIndex].posX + GameState.pieces[GameState.anchorIndex].bubbleOffsetX,
                                GameState.pieces[GameState.anchorIndex].posY + GameState.pieces[GameState.anchorIndex].bubbleOffsetY,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else if (GameState.variant == 6) {
                        // Variant 6 labels every seat with 98 or, at a round score of 0, 134. The
                        // seat matching bestOther gets text 73 for seat 0 and 74 otherwise, and
                        // seat 0 gets a centred header (text 72) when bestScore is 1.
                        resultText = GameCanvas.texts[98];
                        if (GameState.roundScores[this.seatIndex] == 0) {
                            resultText = GameCanvas.texts[134];
                        }
                        if (GameState.bestOther == this.seatIndex) {
                            resultText = GameCanvas.texts[this.seatIndex == 0 ? 73 : 74];
                        } else if (GameState.bestScore == 1 && this.seatIndex == 0) {
                            String headerText = GameCanvas.texts[72];
                            int textWidth = TextRenderer.stringWidth(1, headerText);
                            TextRenderer.drawString(1,
                                    headerText,
                                    TableScreen.centerX - (textWidth / 2),
                                    (this.posY + this.bubbleOffsetY) - TextRenderer.fontHeight(0),
                                    Graphics.BOTTOM | Graphics.LEFT);
                            resultText = GameCanvas.texts[98];
                        }
                        int textWidth = TextRenderer.stringWidth(1, resultText);
                        TextRenderer.drawString(1, resultText,
                                TableScreen.centerX - (textWidth / 2),
                                this.seatIndex == 0 ? this.posY + this.bubbleOffsetY : 50,
                                this.seatIndex == 0 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.TOP | Graphics.LEFT);
                    } else if (GameState.roundScores[this.seatIndex] > 0 && GameState.variant != 5
                            && (this.stats[0] == GameState.bestScore || (GameState.variant == 2 && GameState.bestOther > 0 && this.roundFlag == GameState.bestOther))) {
                        if (GameState.marker > 0) {
                            this.pendingBonus = GameState.marker;
                            GameState.marker = 0;
                        }
                        resultText = GameCanvas.texts[98];
                        int textWidth = TextRenderer.stringWidth(1, resultText);
                        // keep the text inside the right screen edge
                        int textX = (this.posX + this.bubbleOffsetX) + textWidth > TableScreen.screenWidth
                                ? TableScreen.screenWidth - ((this.posX + this.bubbleOffsetX) + textWidth)
                                : 0;
                        TextRenderer.drawString(1, resultText,
                                (this.posX + this.bubbleOffsetX) + textX,
                                this.posY + this.bubbleOffsetY,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
            return true;
        }
        return true;
    }

    // draws a speech bubble from 7x7 tiles; type selects the side of the pointer
    public final void drawFrame(Graphics g, int x, int y, int width, int height, int type) {
        // Rows and columns run from -1 to height / 7 and width / 7 so that one border tile
        // surrounds the interior. Example: width 70 gives columns -1 to 10, 12 tiles across. Tiles
        // are placed at x + col * 7 + 2, so the left border starts 5 pixels left of x.
        for (int row = -1; row < (height / 7) + 1; row++) {
            for (int col = -1; col < (width / 7) + 1; col++) {
                int frameIndex;
                if (col == -1) {
                    if (row == -1) {
                        frameIndex = 12;
                    } else if (row >= height / 7) {
                        frameIndex = 15;
                    } else {
                        frameIndex = (row & 1) == 1 ? 5 : 3;
                        if (row == (height / 7) / 2 && type == 7) {
                            frameIndex = 4;
                        }
                    }
                } else if (col >= width / 7) {
                    if (row == -1) {
                        frameIndex = 13;
                    } else if (row >= height / 7) {
                        frameIndex = 16;
                    } else {
                        frameIndex = (row & 1) == 0 ? 11 : 9;
                        if (row == (height / 7) / 2 && type == 3) {
                            frameIndex = 10;
                        }
                    }
                } else if (row == -1) {
                    // The plain top and bottom edges vary by column and, on the bottom, by seat;
                    // the variant tiles appear only while the seat's chips masked with animMask
                    // are zero.
                    frameIndex = (col & 3) == 3 && (this.chips & animMask) == 0 ? 2 : 0;
                    if (col == (width / 7) / 2 && type == 1) {
                        frameIndex = 1;
                    }
                } else if (row >= height / 7) {
                    frameIndex = ((col + this.seatIndex) & 3) == 1 && (this.chips & animMask) == 0 ? 8 : 6;
                    if (col == (width / 7) / 2 && type == 5 || col == (width / 7) - 1 && type == 4 || col == 1 && type == 6) {
                        frameIndex = 7;
                    }
                } else {
                    frameIndex = 17;
                }
                // Image 32 is a 3-by-6 tile sheet: frameIndex % 3 gives the column and frameIndex
                // / 3 the row.
                GMIDlet.drawTile(GMIDlet.images[32],
                        x + (col * 7) + 2,
                        y + (row * 7) + 2,
                        3,
                        6,
                        frameIndex % 3,
                        frameIndex / 3);
            }
        }
    }

    /**
     * Picks the sprite's expression layout (0, 2 or 3) from a random roll and how good the hand
     * looks, and applies it to this seat and one step lower to its split sprite. setLayout is
     * called only when the layout actually changes.
     */
    public final void chooseLayout(boolean challenging) {
        int chance = GameState.randomBetween(0, 100);
        int decision = 0;
        // In variant 4 the caller's flag swaps which expression the first threshold gives: 3 when
        // set, 2 otherwise.
        if (GameState.variant == 4) {
            if (challenging) {
                if (chance < STAND_THRESHOLDS[this.difficulty][0]) {
                    decision = 3;
                } else if (chance < STAND_THRESHOLDS[this.difficulty][1]) {
                    decision = 2;
                }
            } else if (chance < STAND_THRESHOLDS[this.difficulty][0]) {
                decision = 2;
            } else if (chance < STAND_THRESHOLDS[this.difficulty][1]) {
                decision = 3;
            }
        } else if (GameState.variant == 3) {
            int totalRank = 0;
            int count = 0;
            for (int i = 0; i < GameState.pieces.length; i++) {
                if (!(GameState.pieces[i] == null || GameState.pieces[i] == this)) {
                    totalRank += GameState.pieces[i].cards[0] % 13;
                    count++;
                }
            }
            int probability = 0;
            if (count != 0) {
                // Seven times the average visible rank of the other seats. Example: ranks 3 and 9
                // give 84 / 2 = 42, so a roll below 42 picks 3, below 58 picks 2, otherwise 0.
                // Above 50 the second range is empty.
                probability = (totalRank * 7) / count;
            }
            if (chance < probability) {
                decision = 3;
            } else if (chance < 100 - probability) {
                decision = 2;
            }
        } else if (this.stats[1] < 2) {
            if (chance < STAND_THRESHOLDS[this.difficulty][0]) {
                decision = 3;
            } else if (chance < STAND_THRESHOLDS[this.difficulty][1]) {
                decision = 2;
            }
        } else if (this.stats[1] >= 3) {
            if (chance < STAND_THRESHOLDS[this.difficulty][0]) {
                decision = 2;
            } else if (chance < STAND_THRESHOLDS[this.difficulty][1]) {
                decision = 3;
            }
        }
        // The decrement runs only for image indexes 23 to 37, because the range checks are
        // evaluated first; those sprites use one layout lower, clamped at 0.
        if (this.imageIndex > 22 && this.imageIndex <= 37 && --decision < 0) {
            decision = 0;
        }
        if (decision != this.layoutIndex) {
            setLayout(decision);
        }
        if (this.splitSeat != null) {
            // The split sprite's layout is one lower again, so from 3 it ends at 1 or 2 depending
            // on this seat's image range.
            if (--decision < 0) {
                decision = 0;
            }
            if (this.splitSeat.layoutIndex != decision) {
                this.splitSeat.setLayout(decision);
            }
        }
    }

    /**
     * Tells whether rank appears among entries 4 to 8 of the hand evaluation. The seat marked by
     * bestOther in variant 2 is re-evaluated from its cards plus GameState.cardHand; every other
     * seat uses its stored stats.
     */
    public final boolean hasValue(int rank) {
        if (GameState.variant == 2 && GameState.bestOther > 0 && this.roundFlag == GameState.bestOther) {
            int[] ranks = GameState.evaluateFive(this.cards, GameState.cardHand, true);
            for (int idx = 0; idx < 5; idx++) {
                if (ranks[4 + idx] == rank) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (this.stats[4 + i] == rank) {
                return true;
            }
        }
        return false;
    }

    /**
     * Name shown in the bubble, always with one trailing space, or an empty string for a null
     * seat. Mode 4 uses the seat's label. The player's stored name is used for the player (outside
     * mode 5) and for seat 0; any other seat uses its text by nameIndex.
     */
    public static final String nameLabel(PlayerSeat seat) {
        String name = "";
        if (seat != null) {
            if (TableScreen.mode == 4) {
                name = seat.label;
            } else if (seat == GameState.player && TableScreen.mode != 5) {
                name = GameCanvas.strings.getString(GameCanvas.strings.playerNameId);
            } else if (seat.seatIndex == 0) {
                name = GameCanvas.strings.getString(GameCanvas.strings.playerNameId);
            } else {
                name = GameCanvas.texts[seat.nameIndex];
            }
            name = new StringBuffer().append(name).append(" ").toString();
        }
        return name;
    }
}
