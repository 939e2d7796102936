/*
 * Serves as a scrolling menu of UiElement rows, an animated sprite drawn from packed frame tables,
 * the static table logic for the card and dice games, a bitmap font renderer and a sound player.
 * Menu and sprite instances share fields with different meanings: stateCounter and visibleCount
 * are the first row and row count for a menu but x and y for a sprite. loadGame seats players,
 * dealNewGame or startDiceRound deals, startRound and advanceState pass turns, and advanceFrame
 * steps the CardGameScreen.phase machine once per call until distributeScores or scoreMove pay out
 * and showResult ends the game. Sprite images are reference-counted through acquireSprite,
 * releaseSprite and unloadUnusedImages.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game.
 */
public class Game implements Runnable, PlayerListener
{
    /**
     * Shared by every menu. paint sets it to null, and run keeps repainting only while it is
     * non-null, so any paint ends the repaint loop at that loop's next check.
     */
    public static Thread thread;

    /**
     * Receives handleAction for the row a key press triggers. It may be null; handleKey still
     * switches screens for kind-3 rows without it.
     */
    public GameCanvas listener;

    /**
     * Canvas that menus repaint after key handling and that handleKey asks to switch screens.
     */
    public static GameCanvas displayCanvas;

    /**
     * Row whose options[0] sets the left soft-key icon and that fires on select keys when the
     * focused row does not take the key.
     */
    public UiElement cursorItem;
    /**
     * Row fired by key -7 when nothing else acts; its options[0] sets the right soft-key icon.
     */
    public UiElement rightSoftItem;
    /**
     * Menu: frame of the nine-frame soft-key strip in image 18, or -1 for none. Sprite: read
     * cursor into currentFrame, 6 when an animation starts and 0 or -1 once it has finished or
     * been stopped.
     */
    public int leftSoftIndex;
    /**
     * Menu: right soft-key frame, or -1. Sprite: ticks left in the current animation step; the
     * next step is read when it drops to -1.
     */
    public int rightSoftIndex;
    /**
     * Menu: passed to each row's paint, 17 by default. Sprite: completed loops of the current
     * animation, reset by startAnimation.
     */
    public int mode;
    /**
     * Menu: horizontal offset for rows, half the width. Sprite: index into frameProps of the frame
     * being shown.
     */
    public int propertyIndex;
    /**
     * Menu: vertical offset of the row list, also taken off the height budget. Sprite: facing 0 to
     * 3 as chosen by resolveDirection.
     */
    public int currentDirection;
    /**
     * Rows in display order; only UiElement values are stored, and layout, scrolling and paint
     * index into it directly.
     */
    public Vector items;
    /**
     * Focused row, or null; handleKey acts on it and updateSoftKeys reads its kind and value.
     */
    public UiElement current;
    /**
     * Menu: index of the focused row, -1 when none. Sprite: a fixed facing when 0 or more
     * (readItemAttributes sets 1 or 3), -1 to let movement choose.
     */
    public int focusIndex;
    /**
     * Menu: index of the first visible row. Sprite: x position, moved by dx each step.
     */
    public int stateCounter;
    /**
     * Menu: number of rows that fit from stateCounter, set by computeVisibleCount. Sprite: y
     * position, moved by dy each step.
     */
    public int visibleCount;
    /**
     * Menu: usable width. Sprite: x velocity per step, set or added to by animation steps.
     */
    public int dx;
    /**
     * Menu: usable height after the top image and title. Sprite: y velocity per step.
     */
    public int dy;
    /**
     * Menu: when positive, the fixed height limit for rows; when negative, its size is added to
     * the computed limit.
     */
    public int maxHeight;
    /**
     * Menu: index of an image shown above the list, or -1.
     */
    public int topIconIndex;
    /**
     * Menu: index into GameCanvas.strings of a title drawn in font 0 above the list, or -1. The
     * sprite constructors set it to 200.
     */
    public int bottomIconIndex;
    /**
     * Menu option bits: 0x100 stops focus wrapping at either end, 0x200000 keeps key -6 from
     * acting on the focused row, and 0x1000000 lets focus reach leading kind-1 rows.
     */
    public int flagSet;

    /**
     * Characters that end a word in wrapText; the separator stays attached to the end of the word
     * it closes.
     */
    public static char[] separators = { '\n', ' ', ',', '?', '-', ':', ';', '.', '!' };

    /**
     * Decoded images by slot. An image with several palettes fills consecutive slots, two per
     * palette when it also has a mirrored copy.
     */
    public static Image[] imageCache;
    /**
     * Per image: the low 7 bits count palettes, and bit 0x80 marks that each palette slot is
     * followed by a mirrored copy.
     */
    public static byte[] imageFlags;
    /**
     * True for images that some frame region uses, as read by readRegions; only these are ever
     * loaded or freed by unloadUnusedImages.
     */
    public static boolean[] imageLoaded;
    /**
     * Per image, how many frame parts of acquired sprite templates use it; zero lets
     * unloadUnusedImages free it.
     */
    public static int[] imageRefs;

    /**
     * Animations. Each holds its loop count, type and end flags in slots 0 to 2, a fixed 32767 in
     * slot 3, and step records from slot 6.
     */
    public short[][] frameData;
    /**
     * Animation being played, or null; advanceAnimation reads it through the leftSoftIndex cursor.
     */
    public short[] currentFrame;
    /**
     * When positive, the number of steps after which advanceAnimation hides and stops the sprite.
     */
    public int maxSteps;
    /**
     * Steps taken since startPlaying; compared with maxSteps.
     */
    public int stepCount;
    /**
     * paintSprite draws only while this and playing are both true.
     */
    public boolean active;
    public short baseX;
    public short baseY;
    /**
     * Read in hundreds from item data; 100 by default.
     */
    public int pixelScale;
    public boolean playing;
    /**
     * Index of the template in sprites this instance copies; also the key for acquireSprite and
     * releaseSprite.
     */
    public int spriteIndex;
    /**
     * Frames. Byte 0's low two bits pick the facing rule, bytes 1 to 4 are the bounds returned by
     * the offset and size getters, and each further 4 bytes are one part: x, y and a 16-bit region
     * number.
     */
    public byte[][] frameProps;
    /**
     * Palette to draw with, used only when the image has that many palettes. The table code also
     * resets it to 0 on seats as a per-hand marker, leaving the value 1 alone.
     */
    public int paletteIndex;
    public boolean dirty;
    /**
     * Index in frameData of the animation being played, -1 when none.
     */
    public int currentAnimation;
    /**
     * The template's copy count at the time this instance was copied; copyFrom increments the
     * template's own count.
     */
    public int useCount;
    /**
     * One bit per frame part; a cleared bit skips that part. -1 draws all parts without testing
     * bits.
     */
    public long frameMask;
    /**
     * When true, the first part of a frame tests the highest bit of frameMask; otherwise it tests
     * bit 0.
     */
    public boolean reverse;

    /**
     * Five bytes per region: x and y within the image, width, height, and the image index.
     */
    public static byte[] frameBlobs;
    /**
     * Templates built from resource data; copies share their frame arrays.
     */
    public static Game[] sprites;
    /**
     * Per template, 1 while acquired and 0 otherwise; acquire and release never move past these
     * two values.
     */
    public static int[] spriteRefs;
    /**
     * Contents of the /sx resource, loaded once by unloadUnusedImages and read through
     * openImageStream.
     */
    public static byte[] resourceBlob;

    public static GameCanvas canvas;
    /**
     * While true, queued keys are ignored and advanceFrame skips the phase machine.
     */
    public static boolean pause;
    /**
     * Ticks run by advanceFrame since loadGame set it to 0; the table screen is shown once it
     * passes 1.
     */
    public static int tickCount;
    /**
     * False while mode 5 reveals seats one at a time in phase 6.
     */
    public static boolean revealDone;
    /**
     * When true the deal is plain random; when false the hero's cards are steered towards a drawn
     * hand type.
     */
    public static boolean hideOpponent;
    /**
     * The Game running the current table, set by loadGame and cleared by releaseResources.
     */
    public static Game activeGame;
    /**
     * Action code from mapKeyToAction, -1 for none. Only one is held, so a newer key replaces one
     * not yet processed.
     */
    public static int pendingCommand = -1;
    /**
     * Returned by advanceFrame; set by finishHand and cleared by releaseResources.
     */
    public static boolean gameOver;
    /**
     * First dialog line shown; processPending moves it by scrollStep.
     */
    public static int scrollIndex;
    /**
     * Wrapped lines of the open dialog, or null when none is shown; while set, advanceFrame skips
     * the phase machine.
     */
    public static String[] dialogLines;
    /**
     * Dialog box height in pixels, -1 while closed.
     */
    public static int dialogHeight = -1;
    public static int dialogY;
    public static int dialogTick;
    /**
     * Lines the dialog scrolls per key press.
     */
    public static int scrollStep = 4;
    /**
     * What closing the dialog does: 1 ends the game through finishHand, 0 sends action 4 to
     * CardGameScreen, 2 counts a betting round, -1 nothing.
     */
    public static byte pendingAction = -1;

    /**
     * Eight seats, null when empty; loadGame puts the hero in seat 0 and each opponent at the seat
     * given by its side.
     */
    public static Pawn[] players = new Pawn[8];
    /**
     * The human player's Pawn, seat 0 after loadGame; distributeScores re-reads seat 0 in playMode
     * 5.
     */
    public static Pawn hero;
    /**
     * Seated players ordered as CardGameScreen.seatSides; an entry is cleared when its player
     * leaves the table.
     */
    public static Pawn[] stored = new Pawn[8];
    /**
     * Per seatSides slot, a copy of that player's sprite template playing animation 1.
     */
    public static Game[] shadows = new Pawn[8];

    /**
     * Chips of players knocked out of the dice game; the last hero standing receives them, and
     * finishHand adds them to the bankroll.
     */
    public static int pileTotal;
    /**
     * Card game: the bet to match, twice difficulty right after the forced bets. Dice game: a
     * human's target is set one above it.
     */
    public static int turnStep;
    /**
     * Chips of players who left, plus pot remainders that did not split evenly; finishHand adds
     * them to the bankroll on a win.
     */
    public static int extraPoints;
    /**
     * Betting rounds played in the hand, -1 before the first deal; the hand ends once it reaches
     * roundLimit.
     */
    public static int bettingRound;
    /**
     * Card game: times the turn passed the dealer seat in this round. Dice game: the face value
     * being claimed, 1 to 6.
     */
    public static int roundCounter;
    public static int pileBet;
    /**
     * Betting rounds per hand: 1 in mode 3, 2 in mode 5, 4 otherwise, set in loadGame.
     */
    public static int roundLimit;
    /**
     * Hands played, -1 after loadGame; a forced deal sets it to 0.
     */
    public static int turnCounter;
    /**
     * Sum of dice held by the seats in the round.
     */
    public static int diceInPlay;
    public static boolean forced;
    /**
     * Seat whose turn it is.
     */
    public static byte currentPlayer;
    /**
     * Ticks left before a computer move or the settlement runs; reset to animDelay at each turn.
     */
    public static int frameDelay;
    /**
     * Tick count for frameDelay: setting 2 at 0 gives 1000 / 90 = 11, otherwise 500 / 90 = 5.
     */
    public static int animDelay = 11;
    /**
     * The dealer's seat. In the dice game it is the seat whose claim stands, and the one that
     * opens the next round.
     */
    public static byte dealerSeat;
    /**
     * First occupied seat after the dealer; posts difficulty chips at a new hand outside modes 5
     * and 6.
     */
    public static byte nextPlayer;
    /**
     * Occupied seat after nextPlayer; posts twice difficulty, and play starts with the seat after
     * it.
     */
    public static byte thirdPlayer;
    /**
     * Per pot level, the seats that contend for it, -1 for none. The dice game uses [1][0] for the
     * claiming seat and [0][0] for the winner.
     */
    public static byte[][] pileTargets = new byte[8][8];
    /**
     * Chips each seat won in the last settlement; the dice game keeps the count of matching dice
     * in slot 0.
     */
    public static int[] pileScores = new int[8];
    /**
     * Highest hand score seen in any pot of the last settlement.
     */
    public static int bestScore;
    /**
     * -1 when unset. In mode 2, the lowest low-hand value that won a share; scoreMove stores a
     * side or 0 here.
     */
    public static int bestScoreOwner;

    /**
     * Five shared board cards, or null in modes without a board.
     */
    public static int[] handCards;
    /**
     * Cards 0 to 51 as rank + 13 × suit, rank 12 being the highest; a dealt card's slot holds -1.
     * Example: 25 is rank 12 of suit 1.
     */
    public static int[] shuffledDeck = new int[52];
    public static Random random = new Random();
    /**
     * Next slot to deal from in shuffledDeck; every call to shuffle resets it to 0.
     */
    public static int deckPosition;
    /**
     * Game kind read from level data; it picks the deal, turn order and settlement rules
     * throughout the static code.
     */
    public static int gameMode;
    /**
     * Chips the hero starts with and pays to enter, from CardGameScreen.levelBuyIns.
     */
    public static int buyIn;
    /**
     * Non-zero keeps finishHand from changing the bankroll.
     */
    public static int practiceMode;
    /**
     * The level's base bet, from CardGameScreen.levelBlinds; forced bets, minimum stakes and
     * mode-5 fines scale with it.
     */
    public static int difficulty;
    /**
     * Chips added per bet key press: 1, or 10 when difficulty is at least 100; a repeated key
     * multiplies it by ten.
     */
    public static int betStep;
    /**
     * Twelve action codes by default; level data may replace it.
     */
    public static byte[] actionTable;
    /**
     * 1 by default, 0 for playModes 0 to 2 unless level option 7 sets it.
     */
    public static byte introMode;
    /**
     * Level rule bits: 1 lets each opponent flag one card at random, 2 keeps wildCard out of the
     * deal.
     */
    public static int ruleFlags;
    /**
     * Card kept out of the deal when rule bit 2 is set; it defaults to card 12 then, and -1 means
     * none.
     */
    public static int wildCard = -1;
    public static int spareSize;
    /**
     * Set by startRound to 1 in mode 5 and 0 otherwise; advanceDiceTurn runs its bidding branch
     * only while it is 0.
     */
    public static int turnPhase;
    /**
     * Seats still playing the hand, counted at each deal.
     */
    public static int activeSeatCount;
    /**
     * Compared with activeSeatCount to tell whether any seat can still bet.
     */
    public static int allInCount;
    /**
     * Set to 1 when the dice turn reaches a seat in phase 7, cleared when the turn resolves.
     */
    public static int specialTurn;
    /**
     * Outcome kept for finishHand until the result dialog closes.
     */
    public static boolean lastResult;

    /**
     * Font slots; a font that needs several images takes several consecutive slots sharing one set
     * of properties.
     */
    public static int fontCount;
    public static Image[] fontImages;
    /**
     * Per slot, how many slots its font spans, filled by readFrameInto.
     */
    public static byte[] fontWidths;

    /**
     * Letter ranges as Unicode code points, Latin by default; selectFontByLocale switches them to
     * Greek or Cyrillic. The counts below are end minus base, 25 for Latin.
     */
    public static int upperBase;
    public static int upperEnd;
    public static int lowerBase;
    public static int lowerEnd;
    public static int upperCount;
    public static int lowerCount;
    public static int letterCount;

    /**
     * Characters with no glyph of their own; the same index in targetChars gives the letter to
     * draw and in charShifts the mark to add.
     */
    public static char[] sourceChars;
    public static char[] targetChars;
    public static byte[] charShifts;

    /**
     * Per slot, the extra characters in glyph order after the letters.
     */
    public static char[][] altChars;
    public static byte[] glyphOffsetX;
    public static byte[] lineHeights;
    public static byte[] glyphKerning;
    public static byte[] glyphOffsetY;
    public static byte[] glyphBaseline;
    /**
     * Per slot, five bytes per glyph: x, y, width, height and y shift within the font image.
     */
    public static byte[][] glyphData;
    /**
     * Fonts holding only upper-case letters; lower case is mapped up before lookup.
     */
    public static boolean[] upperCaseOnly;
    public static boolean[] underlineFlags;
    public static byte[] spaceWidths;
    public static byte[] letterSpacing;

    public static String fontPath;
    /**
     * Reused char buffer for drawString, grown when a string is longer.
     */
    public static char[] textBuffer;

    /**
     * Fourteen sound ids mapped to soundData entries, -1 where none.
     */
    public static int[] soundIndex;
    /**
     * Set from the platform property by the no-argument constructor.
     */
    public static boolean isW910;
    public static boolean isZ750;
    public static boolean isN6288;
    /**
     * Set when a looping sound ends; checkSoundDelay replays it 500 ms after soundStartTime.
     */
    public static boolean soundStarting;
    public static boolean soundLoop;
    public static int currentSound;
    public static long soundStartTime;
    /**
     * Per entry, media bytes with a trailing MIME index byte, or a three-value tone.
     */
    public static Object[] soundData;
    /**
     * Indexed by the last byte of a media entry; the content type used is audio/ plus the name.
     */
    public static final String[] mimeTypes;
    public static Player player;
    /**
     * soundData index of the running player, -1 when none.
     */
    public static volatile int playingSound;
    /**
     * Listener added to every player; creating it runs the no-argument constructor, which also
     * sets the platform flags.
     */
    public static final Game endListener;

    static {
        byte[] levels = { 33, 66, 100 };
        mimeTypes = new String[] { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
        playingSound = -1;
        endListener = new Game();
        upperBase = 65;
        upperEnd = 90;
        lowerBase = 97;
        lowerEnd = 122;
        upperCount = upperEnd - upperBase;
        lowerCount = lowerEnd - lowerBase;
        letterCount = upperCount + lowerCount;
        textBuffer = new char[64];
    }

    /**
     * Menu screen of width dx and height dy. The height budget loses the top image's height, a
     * font-0 line for the title and a 2-pixel gap when either is present; maxHeight is then set
     * from the screen height, so computeVisibleCount uses it instead of dy while it stays
     * positive.
     */
    public Game( int dx, int dy, int topIconIndex, int bottomIconIndex )
    {
        rightSoftIndex = -1;
        mode = 17;
        items = new Vector();
        focusIndex = -1;
        visibleCount = -1;
        maxHeight = -1;
        this.topIconIndex = -1;
        this.bottomIconIndex = -1;
        this.dx = dx;
        this.dy = dy;

        if( topIconIndex >= 0 ) {
            this.topIconIndex = topIconIndex;
            this.dy -= GMIDlet.getImageHeight( topIconIndex );
        }

        if( bottomIconIndex >= 0 ) {
            this.bottomIconIndex = bottomIconIndex;
            // The title takes one font-0 line.
            this.dy -= Game.getFontHeight( 0 );
        }

        if( bottomIconIndex >= 0 || topIconIndex >= 0 ) {
            this.dy -= 2;
        }

        // paint translates the rows by half the width; a width of 240 gives 120.
        propertyIndex = dx >> 1;
        // Screen height less image 0, a 2-pixel gap and 15 pixels; a 320-pixel screen with a
        // 20-pixel image gives 283.
        maxHeight = GameCanvas.height - GMIDlet.getImageHeight( 0 ) - 2 - 15;

        currentDirection = 0;
    }

    /**
     * textIndex is an index into GameCanvas.strings, and focusState is passed as the font
     * for wrapping.
     */
    public void setItemIndex( UiElement uiElement, int itemIndex )
    {
        // Wraps the header string to the screen width in font focusState and sizes the header by
        // its lines: 3 lines with a 12-pixel font 2 give 3 × 12 + 1 = 37.
        uiElement.index = itemIndex;
        if( uiElement.textIndex > -1 ) {
            uiElement.lines = wrapText( GameCanvas.strings[uiElement.textIndex], -1, uiElement.focusState );
            uiElement.headerHeight = Game.getFontHeight( 2 ) * uiElement.lines.length + 1;
        }
        addItem( uiElement );
    }

    /**
     * Appends and claims the element; layout has to run afterwards for focus and the visible count
     * to include it.
     */
    public void addItem( UiElement element )
    {
        items.addElement( element );
        element.owner = this;
    }

    /**
     * With kind 2 and a String, the text is wrapped in font focusState into kind-1 rows with 2
     * pixels above each, and null is returned; a String[] repeats that per element. Other kinds,
     * or a null value, add one row of that kind owned by this menu and return it. Wrapped rows get
     * no owner.
     */
    public UiElement addOption( int kind, Object val, int focusState )
    {
        if( kind == 2 && val != null ) {
            if( val instanceof String ) {
                String[] strings = wrapText( (String)val, -1, focusState );
                for( int i = 0; i < strings.length; i++ ) {
                    UiElement item;
                    (item = new UiElement( 1, null, strings[i] )).top = 2;
                    item.focusState = focusState;
                    items.addElement( item );
                }
            } else {
                int count = ((String[])val).length;
                for( int i = 0; i < count; i++ ) {
                    addOption( 2, ((String[])val)[i], focusState );
                }
            }
            return null;
        }

        UiElement item = new UiElement( kind, null, val );
        items.addElement( item );
        item.owner = this;
        return item;
    }

    /**
     * Any non-null value becomes wrapped kind-1 rows in font 2 and returns null; only a null value
     * adds a single kind-2 row, which is returned. The kind argument is not read.
     */
    public UiElement addOption( int kind, Object val )
    {
        if( val != null ) {
            if( val instanceof String ) {
                String[] strings = wrapText( (String)val, -1, 2 );
                for( int i = 0; i < strings.length; i++ ) {
                    UiElement item;
                    (item = new UiElement( 1, null, strings[i] )).top = 2;
                    items.addElement( item );
                }
            } else {
                int count = ((String[])val).length;
                for( int i = 0; i < count; i++ ) {
                    addOption( 2, ((String[])val)[i], 2 );
                }
            }
            return null;
        }

        UiElement item = new UiElement( 2, null, val );
        items.addElement( item );
        item.owner = this;
        return item;
    }

    /**
     * Splits text at newlines and wraps each piece in font 2 into plain kind-1 rows; a String[]
     * value repeats this per element. The string at stringsIndex is added the same way afterwards.
     * Returns null in every case, so callers reach the new rows only through items.
     */
    public UiElement addText( int kind, int stringsIndex, Object val )
    {
        if( val != null ) {
            if( val instanceof String ) {
                String str = (String)val;
                int begin = 0;
                int end;
                if( (end = str.indexOf( "\n" )) < 0 ) {
                    end = str.length();
                }
                while( begin < end ) {
                    String[] strings = wrapText( str.substring( begin, end ), -1, 2 );
                    for( int i = 0; i < strings.length; i++ ) {
                        items.addElement( new UiElement( 1, null, strings[i] ) );
                    }
                    // Moves past the newline so the next search starts after it.
                    begin = end + 1;
                    if( (end = str.indexOf( "\n", begin )) < 0 ) {
                        end = str.length();
                    }
                }
            } else {
                int count = ((String[])val).length;
                for( int i = 0; i < count; i++ ) {
                    addText( 2, -1, ((String[])val)[i] );
                }
            }
        }
        if( stringsIndex >= 0 ) {
            String string = GameCanvas.strings[stringsIndex];
            int begin = 0;
            int end;
            if( (end = string.indexOf( "\n" )) < 0 ) {
                end = string.length();
            }
            while( begin < end ) {
                String[] strings = wrapText( string.substring( begin, end ), -1, 2 );
                for( int i = 0; i < strings.length; i++ ) {
                    items.addElement( new UiElement( 1, null, strings[i] ) );
                }
                begin = end + 1;
                if( (end = string.indexOf( "\n", begin )) < 0 ) {
                    end = string.length();
                }
            }
        } else {
            // A negative stringsIndex adds this fixed text instead.
            addText( 2, -1, "Error!" );
        }
        return null;
    }

    /**
     * Resets to the top and focuses the first focusable row among those that fit. If none of them
     * is focusable, the last fitting row gets focus; with no rows focusIndex ends at -1 and
     * current keeps its old value.
     */
    public void layout()
    {
        stateCounter = 0;
        focusIndex = -1;
        if( current != null ) {
            current.blink = 0;
            current.scrollPos = 0;
        }

        computeVisibleCount();

        int count = Math.min( visibleCount, items.size() );
        // Example: rows label, label, option with 3 visible stop at index 2.
        while( ++focusIndex < count && !((UiElement)items.elementAt( focusIndex )).isFocusable() ) {
            // skip until focusable
        }
        if( focusIndex == count ) {
            focusIndex = count - 1;
        }

        if( focusIndex >= 0 ) {
            current = (UiElement)items.elementAt( focusIndex );
            // Measures the newly focused row against the width before it is painted.
            current.measure( dx );
        }

        // Soft-key icons follow the focused row, so they are refreshed after focus is set.
        updateSoftKeys();
    }

    /**
     * Counts rows from stateCounter whose heights plus top gaps fit in the limit. Example: a limit
     * of 100 with 30-pixel rows sums 30, 60, 90, then 120 passes the limit, so visibleCount is 3.
     */
    private void computeVisibleCount()
    {
        int h = 0;
        int last = items.size();
        // Default limit: height less the list offset and a font-2 line plus 12 pixels.
        int limit = dy - currentDirection - (Game.getFontHeight( 2 ) + 12);

        if( maxHeight > 0 ) {
            limit = maxHeight;
        }
        if( maxHeight < 0 ) {
            // Reached only when maxHeight is negative, which raises the limit by its size; -1 adds
            // 1.
            limit -= maxHeight;
        }

        int i;
        for( i = stateCounter; i < last; i++ ) {
            UiElement item = (UiElement)items.elementAt( i );
            if( (h += item.contentHeight() + item.top) > limit ) {
                break;
            }
        }
        visibleCount = i - stateCounter;
    }

    /**
     * Moves focus one focusable row up or down, scrolling the window so focus stays visible. At
     * either end it wraps to the other end unless flag 0x100 is set; a wrap places the window at
     * the top or bottom and returns without refreshing the soft keys.
     */
    public void scrollItems( boolean up )
    {
        if( items == null || items.size() <= 0 ) {
            return;
        }

        if( current != null ) {
            current.blink = 0;
            current.scrollPos = 0;
        }

        // first index past the leading kind-1 items, or 0 when all of them are
        int minIndex = 0;
        leading: {
            // With flag 0x1000000 set, minIndex stays 0 and focus may reach leading labels.
            if( (flagSet & 0x1000000) == 0 ) {
                do {
                    if( ((UiElement)items.elementAt( minIndex )).kind != 1 ) {
                        break leading;
                    }
                    minIndex++;
                } while( minIndex < items.size() - 1 );
                minIndex = 0;
            }
        }

        if( up ) {
            // Focus may not go above minIndex, nor more than one row above the window.
            int start = Math.max( minIndex, stateCounter - 1 );
            if( focusIndex == start && (flagSet & 0x100) == 0 ) {
                focusIndex = items.size() - 1;
                current = (UiElement)items.elementAt( focusIndex );
                current.measure( dx );
                // Shows the last rows: the old visibleCount gives the new first row, then the
                // count is redone for the rows from there.
                stateCounter = items.size() - visibleCount;
                computeVisibleCount();
                return;
            }

            // Steps up to the nearest focusable row; if there is none, focus stops at start even
            // when that row is not focusable.
            while( focusIndex > start ) {
                focusIndex--;
                if( ((UiElement)items.elementAt( focusIndex )).isFocusable() ) {
                    break;
                }
            }
            // Scrolls the window up one row at a time until focus is inside it.
            while( focusIndex < stateCounter ) {
                stateCounter--;
                computeVisibleCount();
            }
        } else {
            // Focus may go at most to the first row past the window, or to the last row.
            int end = Math.min( items.size() - 1, stateCounter + visibleCount );
            if( focusIndex == end && (flagSet & 0x100) == 0 ) {
                focusIndex = minIndex;
                current = (UiElement)items.elementAt( focusIndex );
                current.measure( dx );
                stateCounter = 0;
                computeVisibleCount();
                return;
            }

            while( focusIndex < end ) {
                focusIndex++;
                if( ((UiElement)items.elementAt( focusIndex )).isFocusable() ) {
                    break;
                }
            }
            // Scrolls down one row at a time, recounting after each, until focus fits in the
            // window.
            while( focusIndex >= stateCounter + visibleCount ) {
                stateCounter++;
                computeVisibleCount();
            }
        }

        current = (UiElement)items.elementAt( focusIndex );
        current.measure( dx );
        updateSoftKeys();
    }

    /**
     * Left key: the cursor item's action when it maps to an icon, otherwise frame 3 or 0 chosen by
     * the focused row's kind and value. Right key: the right soft item's action. Both are -1 when
     * nothing applies.
     */
    public void updateSoftKeys()
    {
        leftSoftIndex = -1;
        rightSoftIndex = -1;

        if( current != null ) {
            if( cursorItem != null ) {
                leftSoftIndex = Game.softKeyIndex( cursorItem.options[0] );
            }

            if( leftSoftIndex == -1 ) {
                if( current.kind == 0 ) {
                    // A kind-0 item with a plain value and no option list, or with a header, shows
                    // frame 3. Other kind-0 items and kind-8 items show frame 0.
                    if( !(current.value instanceof String) && !(current.value instanceof UiElement) && current.options == null
                            || current.textIndex != -1 ) {
                        leftSoftIndex = 3;
                    } else {
                        leftSoftIndex = 0;
                    }
                } else if( current.kind == 8 ) {
                    leftSoftIndex = 0;
                }
            }
        }

        // Covers the case with no focused row, where the block above did not run.
        if( leftSoftIndex == -1 && cursorItem != null ) {
            leftSoftIndex = Game.softKeyIndex( cursorItem.options[0] );
        }
        if( rightSoftIndex == -1 && rightSoftItem != null ) {
            rightSoftIndex = Game.softKeyIndex( rightSoftItem.options[0] );
        }
    }

    /**
     * Maps an action code to a frame of the soft-key strip; codes not listed give -1, which hides
     * the icon. Example: 80 gives frame 7.
     */
    private static int softKeyIndex( int code )
    {
        int index = -1;
        switch( code ) {
            case 0:
            case 6:
            case 15:
            case 23:
                index = 0;
                break;
            case 2:
            case 80:
                index = 7;
                break;
            case 14:
            case 17:
            case 56:
                index = 1;
                break;
            case 16:
                index = 3;
                break;
            case 24:
                index = 8;
                break;
            case 63:
                index = 4;
                break;
            case 72:
                index = 2;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Handles one key. Up and down (-1, -2, or the number keys 2 and 8 as 50 and 56) move focus.
     * On a kind-0 or kind-8 row, left and right (-3, -4, or 4 and 6) cycle its choices, and select
     * keys make the row the action. Unused select and right soft keys fall back to the cursor and
     * right soft items. A kind-3 action notifies the listener and then opens the Game held in its
     * value.
     */
    public void handleKey( int key )
    {
        UiElement action = null;

        if( key == -2 || key == 56 ) {
            scrollItems( false );
            displayCanvas.repaintScreen();
        } else if( key == -1 || key == 50 ) {
            scrollItems( true );
            displayCanvas.repaintScreen();
        } else if( current != null && (current.kind == 0 || current.kind == 8) ) {
            if( key == 52 ) {
                key = -3;
            } else if( key == 54 ) {
                key = -4;
            }

            // Keys that act on the row: left, right, -10, -6, -5 and 5 (53).
            if( key == -3 || key == -4 || key == -10 || key == -6 || key == -5 || key == 53 ) {
                action = current;
                // Rows with an Object[] value cycle through it: left steps back and any other
                // acting key steps forward, wrapping at both ends. Example: 3 values at 0 go to 2
                // on left. Rows 95 and 99 are left out of this branch.
                if( current.value instanceof Object[] && current.kind == 0 && current.index != 95 && current.index != 99 ) {
                    if( key == -3 ) {
                        if( --current.selected < 0 ) {
                            current.selected = ((Object[])current.value).length - 1;
                        }
                    } else if( ++current.selected == ((Object[])current.value).length ) {
                        current.selected = 0;
                    }
                    current.measure( dx );
                } else if( current.options != null && current.options.length > 1 && current.kind == 0 ) {
                    if( key == -3 ) {
                        if( --current.selected < 0 ) {
                            current.selected = current.options.length - 1;
                        }
                    } else if( ++current.selected >= current.options.length ) {
                        current.selected = 0;
                    }
                    current.measure( dx );
                } else if( current.value instanceof int[] && current.kind == 0 ) {
                    if( key == -3 ) {
                        if( --current.selected < 0 ) {
                            current.selected = ((int[])current.value).length - 1;
                        }
                    } else if( key == -4 ) {
                        if( ++current.selected >= ((int[])current.value).length ) {
                            current.selected = 0;
                        }
                    } else {
                        action = null;
                    }
                } else if( current.index != 95 && current.index != 99 ) {
                    if( key == -3 || key == -4 ) {
                        action = null;
                    }
                } else if( key == -3 ) {
                    if( --current.selected < 0 ) {
                        current.selected = ((String[])current.value).length - 1;
                    }
                } else if( key == -4 ) {
                    if( ++current.selected >= ((String[])current.value).length ) {
                        current.selected = 0;
                    }
                } else {
                    action = null;
                }
            }

            displayCanvas.repaintScreen();
        }

        // Flag 0x200000 keeps the left soft key from acting on the focused row, so the cursor item
        // can take it below.
        if( key == -6 && (flagSet & 0x200000) != 0 ) {
            action = null;
        }

        if( action == null && (key == -6 || key == -5 || key == -10 || key == 53) && cursorItem != null ) {
            action = cursorItem;
        }

        if( action == null && key == -7 && rightSoftItem != null ) {
            action = rightSoftItem;
        }

        // Kind-3 rows switch screens: the listener sees the action first, then the value becomes
        // the new screen, and the listener is not told a second time.
        if( action != null && action.kind == 3 ) {
            if( listener != null ) {
                listener.handleAction( action, this );
            }
            displayCanvas.setScreen( (Game)action.value );
            action = null;
        }

        if( action != null && listener != null ) {
            listener.handleAction( action, this );
        }
    }

    /**
     * Draws the title, soft-key icons, scroll arrows and then the visible rows. Translations build
     * up on g and are not undone when it returns, and each row gets a full-screen clip in absolute
     * coordinates.
     */
    public void paint( Graphics g )
    {
        thread = null;

        // Only image 0 as the top image shifts the list down.
        if( topIconIndex >= 0 && topIconIndex == 0 && GMIDlet.images[topIconIndex] != null ) {
            g.translate( 0, GMIDlet.getImageHeight( topIconIndex ) );
        }
        if( bottomIconIndex >= 0 ) {
            g.setColor( 16734464 );
            // Title in font 0, centred on the width, 6 pixels down.
            drawString( 0, GameCanvas.strings[bottomIconIndex], dx >> 1, 6, Graphics.TOP | Graphics.HCENTER );
            g.translate( 0, Game.getFontHeight( 0 ) );
        }
        if( topIconIndex >= 0 || bottomIconIndex >= 0 ) {
            g.translate( 0, 2 );
        }

        // One frame of the nine-frame soft-key strip.
        int iw = GMIDlet.getImageWidth( 18 ) / 9;
        int ih = GMIDlet.getImageHeight( 18 );

        if( leftSoftIndex != -1 ) {
            // Subtracting the translation places the icon at the screen's bottom-left corner
            // whatever offset g carries.
            GMIDlet.drawSprite( GMIDlet.images[18], -g.getTranslateX(), -g.getTranslateY() + GameCanvas.height - ih, 9, 1, leftSoftIndex, 0 );
        }
        if( rightSoftIndex != -1 ) {
            GMIDlet.drawSprite( GMIDlet.images[18], -g.getTranslateX() + GameCanvas.width - iw, -g.getTranslateY() + GameCanvas.height - ih, 9, 1, rightSoftIndex, 0 );
        }

        // scroll arrows
        boolean hasDown = hasMoreItems();
        // An up arrow shows when rows are hidden above and a down arrow when hasMoreItems reports
        // rows below; each is one frame of image 4, side by side at the screen centre 7 pixels
        // from the bottom.
        boolean hasUp = stateCounter > 0;
        if( hasDown || hasUp ) {
            int aw = GMIDlet.getImageWidth( 4 );
            GMIDlet.getImageWidth( 4 );
            int x = -g.getTranslateX() + GameCanvas.width / 2;
            if( hasUp ) {
                GMIDlet.drawSprite( GMIDlet.images[4], x - aw, -g.getTranslateY() + GameCanvas.height - 7, 1, 2, 0, 0 );
            }
            if( hasDown ) {
                GMIDlet.drawSprite( GMIDlet.images[4], x, -g.getTranslateY() + GameCanvas.height - 7, 1, 2, 0, 1 );
            }
        }

        g.translate( propertyIndex, currentDirection );

        // Clip size is the canvas size.
        int width = ((Displayable)displayCanvas).getWidth();
        int height = ((Displayable)displayCanvas).getHeight();

        int count = visibleCount;
        for( int i = stateCounter; i < items.size(); i++ ) {
            UiElement item = (UiElement)items.elementAt( i );
            // Only kind-0 and kind-8 rows are selectable, and only they get focusState updated: 1
            // when focused, 0 otherwise.
            boolean selected = current != null && item == current && (current.kind == 0 || current.kind == 8);
            if( item.kind == 0 || item.kind == 8 ) {
                if( i == focusIndex ) {
                    item.focusState = 1;
                } else {
                    item.focusState = 0;
                }
            }

            if( selected ) {
                g.translate( 0, 0 );
            }

            g.setClip( -g.getTranslateX(), -g.getTranslateY(), width, height );
            item.paint( g, mode );

            if( selected ) {
                g.translate( 0, 0 );
            }

            // Stops after visibleCount rows.
            if( --count == 0 ) {
                break;
            }
        }
    }

    /**
     * Wraps text into lines narrower than maxWidth in the given font, defaulting to the screen
     * width less 16; '|' counts as a newline. Words end at a separator, which stays with the word,
     * and join a line while its width plus the word plus a space stays under the limit; wider
     * words are split by character. Lines collect in result separated by newlines, counted in
     * lines, then split and trimmed into lines + 1 strings.
     */
    public static String[] wrapText( String text, int maxWidth, int fontIndex )
    {
        if( maxWidth <= 0 ) {
            maxWidth = GameCanvas.width - 8 - 8;
        }

        String rest = text.replace( '|', '\n' );
        int width = 0;
        int lines = 0;
        String line = "";
        String result = "";

        // Example with maxWidth 50, 20-pixel words and a 4-pixel space: 'one ' ends at 24, 'two '
        // at 48, and a 25-pixel word would pass 50, so 'one two' closes and that word starts the
        // next line.
        while( rest != null && rest.length() > 0 ) {
            int minLength = rest.length();
            for( int i = 0; i < separators.length; i++ ) {
                int index;
                // Finds the earliest separator of any kind in the remaining text.
                if( (index = rest.indexOf( separators[i] )) < minLength && index != -1 ) {
                    minLength = index;
                }
            }

            String word;
            if( minLength == rest.length() ) {
                word = rest.substring( 0, minLength );
                rest = "";
            } else {
                word = rest.substring( 0, minLength + 1 );
                rest = rest.substring( minLength + 1, rest.length() );
            }

            int wordWidth;
            // Words longer than one character are measured without their trailing separator or
            // space.
            if( word.length() <= 1 ) {
                wordWidth = Game.measureString( fontIndex, word );
            } else {
                wordWidth = Game.measureString( fontIndex, word.trim() );
            }

            int spaceWidth = Game.measureString( fontIndex, " " );
            // A line that already holds a newline is closed before anything is added to it.
            if( width + wordWidth + spaceWidth < maxWidth && line.indexOf( '\n' ) == -1 ) {
                line += word;
                width += wordWidth + spaceWidth;
            } else {
                int pos = 0;
                if( wordWidth > maxWidth ) {
                    // the word is wider than a line: break it by characters
                    while( true ) {
                        if( pos >= word.length() ) {
                            break;
                        }
                        // Adds characters while they fit on the line.
                        if( width + charWidth( fontIndex, word.charAt( pos ) ) < maxWidth ) {
                            width += charWidth( fontIndex, word.charAt( pos ) );
                            pos++;
                            continue;
                        }
                        if( pos > 1 ) {
                            line += word.substring( 0, pos - 1 );
                            word = word.substring( pos - 1, word.length() );
                            wordWidth = Game.measureString( fontIndex, word.trim() );
                        }
                        // Once the rest of the word fits, the current line is written out and the
                        // rest starts the next one; otherwise the line is written out and a fresh
                        // line starts at width 0.
                        if( wordWidth < maxWidth ) {
                            if( line.indexOf( '\n' ) == 0 ) {
                                lines++;
                            }
                            result += line;
                            if( line.indexOf( '\n' ) == -1 || line.indexOf( '\n' ) == 0 ) {
                                result += '\n';
                            }
                            line = word;
                            width = wordWidth + spaceWidth;
                            lines++;
                            break;
                        }
                        if( line.indexOf( '\n' ) == 0 ) {
                            lines++;
                        }
                        result += line;
                        if( line.indexOf( "\n" ) == -1 || line.indexOf( '\n' ) == 0 ) {
                            result += '\n';
                        }
                        line = "";
                        lines++;
                        width = 0;
                        pos = 0;
                    }
                } else {
                    // A word that fits on a new line closes the current line first; a word
                    // starting with a newline brings its own break, so no extra newline is added.
                    if( line.length() > 0 ) {
                        result += line;
                        if( line.indexOf( '\n' ) == -1 && word.indexOf( '\n' ) != 0 ) {
                            result += '\n';
                        }
                        if( word.indexOf( '\n' ) != 0 || rest.indexOf( '\n' ) == 0 && word.indexOf( '\n' ) == 0 || line.indexOf( '\n' ) != -1 ) {
                            lines++;
                        }
                    }
                    line = word;
                    width = wordWidth + spaceWidth;
                }
            }
            // Flushes the final line once the text is used up.
            if( rest.length() == 0 && word.length() > 0 ) {
                result += line;
            }
        }

        // lines counts the breaks, so there is one more string than breaks.
        String[] strings = new String[lines + 1];
        int index = 0;
        for( int i = 0; index != -1 && i < strings.length; i++ ) {
            String part;
            if( (index = result.indexOf( "\n" )) == -1 ) {
                part = result.substring( 0, result.length() );
            } else {
                part = result.substring( 0, index );
            }
            // Trims the spaces that separators leave at line ends.
            strings[i] = part.trim();
            if( index >= result.length() || index == -1 ) {
                break;
            }
            result = result.substring( index + 1, result.length() );
        }
        return strings;
    }

    /**
     * True when rows exist below the window.
     */
    public boolean hasMoreItems()
    {
        if( stateCounter + visibleCount < items.size() ) {
            return true;
        }
        return false;
    }

    /**
     * Checks the shared thread field between 100 ms sleeps, so it stops within about one sleep of
     * the field being cleared.
     */
    public void run()
    {
        while( thread != null ) {
            try {
                Thread.sleep( 100L );
            } catch( InterruptedException ex ) {
            }

            if( thread == null ) {
                break;
            }
            displayCanvas.repaintScreen();
        }
    }

    /**
     * Reads the region table: a short with the total region count, then groups of a short region
     * count and an image byte followed by 4 bytes per region. Each region is stored as its 4 bytes
     * plus the image index, so region r lives at frameBlobs[r × 5]. Every image named here is
     * marked as loadable.
     */
    public static void readRegions( DataInputStream in )
    {
        try {
            // Five bytes per region.
            frameBlobs = new byte[in.readShort() * 5];
            int index = 0;
            for( int count = in.readShort(); count > 0; count-- ) {
                short frameCount = in.readShort();
                byte imageIndex = in.readByte();
                for( int i = frameCount; i > 0; i-- ) {
                    in.readFully( frameBlobs, index, 4 );
                    index += 4;
                    frameBlobs[index++] = imageIndex;
                    imageLoaded[imageIndex & 0xFF] = true;
                }
            }
        } catch( Throwable exception ) {
            // Stream errors pass out as unchecked throws.
            throw rethrow( exception );
        }
    }

    /**
     * Sizes the four per-image tables; it has to run before readRegions, which writes imageLoaded.
     */
    public static void initImageCaches( int count )
    {
        Game.imageCache = new Image[count];
        Game.imageLoaded = new boolean[count];
        Game.imageRefs = new int[count];
        Game.imageFlags = new byte[count];
    }

    /**
     * Sprite constructor with defaults: no fixed facing, all parts drawn, first part on the
     * highest mask bit, scale 100. The kind argument is not read.
     */
    public Game( byte kind )
    {
        focusIndex = -1;
        bottomIconIndex = 200;
        flagSet = 5;
        maxSteps = -1;
        active = true;
        pixelScale = 100;
        currentAnimation = -1;
        frameMask = -1L;
        reverse = true;
    }

    /**
     * New sprite instance set up from a template; copyFrom decides what is shared.
     */
    public Game( Game other )
    {
        focusIndex = -1;
        bottomIconIndex = 200;
        flagSet = 5;
        maxSteps = -1;
        active = true;
        pixelScale = 100;
        currentAnimation = -1;
        frameMask = -1L;
        reverse = true;

        copyFrom( other );
    }

    public void readItemAttributes( DataInputStream in )
    {
        try {
            spriteIndex = in.readByte() & 0xFF;
            copyFrom( Game.sprites[spriteIndex] );
            paletteIndex = 0;
            short propertyCount = in.readShort();
            while( --propertyCount >= 0 ) {
                switch( in.readByte() ) {
                    case 0:
                        maxSteps = in.readShort();
                        break;
                    case 1:
                        baseX = in.readShort();
                        break;
                    case 2:
                        baseY = in.readShort();
                        break;
                    case 3:
                        maxHeight = in.readByte();
                        break;
                    case 4:
                        topIconIndex = in.readByte();
                        break;
                    case 5:
                        active = in.readBoolean();
                        break;
                    case 6:
                        stateCounter = in.readShort();
                        break;
                    case 7:
                        visibleCount = in.readShort();
                        break;
                    case 8:
                        bottomIconIndex = in.readByte();
                        break;
                    case 9:
                        pixelScale = in.readByte() * 100;
                        break;
                    case 10:
                        flagSet = in.readByte();
                        break;
                    case 11:
                        paletteIndex = in.readByte();
                        break;
                    case 12:
                        in.readInt();
                        break;
                    case 13:
                        currentAnimation = in.readByte();
                        break;
                    case 14:
                        if( in.readByte() != 0 ) {
                            focusIndex = 3;
                        } else {
                            focusIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch( Throwable exception ) {
            throw rethrow( exception );
        }
    }

    public void readLayoutData( DataInputStream in )
    {
        try {
            in.readShort();
            in.readShort();
            in.readLong();

            short frameCount = in.readShort();
            frameProps = new byte[frameCount][];
            for( int i = 0; i < frameCount; i++ ) {
                byte[] frame = new byte[5 + (in.readShort() << 2)];
                in.readFully( frame );
                frameProps[i] = frame;
            }

            frameData = new short[in.readShort()][];
            for( int i = 0; i < frameData.length; i++ ) {
                short steps = in.readShort();
                byte type = in.readByte();
                short[] animation = new short[6 + (type == 4 ? 2 : 4) * steps];
                animation[1] = (short)type;
                animation[0] = (short)in.readByte();
                animation[2] = (short)in.readByte();
                for( int j = 6; j < animation.length; j++ ) {
                    animation[j] = in.readShort();
                }
                animation[3] = 32767;
                frameData[i] = animation;
            }
        } catch( Throwable exception ) {
            throw rethrow( exception );
        }
    }

    public void startPlaying()
    {
        playing = true;
        stepCount = 0;
    }

    public boolean paintSprite( int x, int y )
    {
        if( playing && active ) {
            int left = x + stateCounter;
            int top = y + visibleCount;
            currentDirection = resolveDirection();
            int transform = 0;
            byte[] frame = frameProps[propertyIndex];
            int mirrorMode = frame[0] & 3;
            switch( currentDirection ) {
                case 1:
                    if( mirrorMode == 4 ) {
                        transform = 270;
                    }
                    break;
                case 2:
                    if( mirrorMode == 3 ) {
                        transform = 1;
                        break;
                    }
                    if( mirrorMode == 4 ) {
                        transform = 180;
                    }
                    break;
                case 3:
                    if( mirrorMode == 2 ) {
                        transform = 2;
                        break;
                    }
                    if( mirrorMode == 4 ) {
                        transform = 90;
                    }
                    break;
                default:
                    break;
            }

            long bitMask;
            if( reverse ) {
                bitMask = 1L << ((frame.length - 5) >> 2) - 1;
            } else {
                bitMask = 1L;
            }
            int i = 5;
            while( i < frame.length ) {
                if( frameMask != -1L && (frameMask & bitMask) == 0L ) {
                    i += 4;
                    if( reverse ) {
                        bitMask >>= 1;
                        continue;
                    }
                    bitMask <<= 1;
                    continue;
                }

                if( reverse ) {
                    bitMask >>= 1;
                } else {
                    bitMask <<= 1;
                }

                int offsetX = frame[i++];
                int offsetY = frame[i++];
                int index = ((short)((short)(frame[i++] & 0xFF) << 8) | (short)(frame[i++] & 0xFF)) * 5;
                int frameX = frameBlobs[index++] & 0xFF;
                int frameY = frameBlobs[index++] & 0xFF;
                byte frameWidth = frameBlobs[index++];
                byte frameHeight = frameBlobs[index++];
                int imageIndex = frameBlobs[index] & 0xFF;
                short flags = (short)imageFlags[imageIndex];
                int palette;
                if( paletteIndex < (flags & 0x7F) ) {
                    palette = paletteIndex;
                } else {
                    palette = 0;
                }
                int cacheIndex = imageIndex + palette;
                if( (flags & 0x80) != 0 ) {
                    cacheIndex += palette;
                }

                Image image;
                if( transform == 2 && (flags & 0x80) != 0 ) {
                    image = Game.imageCache[++cacheIndex];
                    frameX = image.getWidth() - frameX - frameWidth;
                } else {
                    image = Game.imageCache[cacheIndex];
                }

                if( mirrorMode == 2 || mirrorMode == 4 || mirrorMode == 8 ) {
                    switch( currentDirection ) {
                        case 2:
                            offsetY = -offsetY - frameHeight;
                            break;
                        case 3:
                            offsetX = -offsetX - frameWidth;
                            break;
                        default:
                            break;
                    }
                }

                // Transform 0 draws unrotated.
                GameCanvas.graphics.drawRegion( image, frameX, frameY, frameWidth, frameHeight, 0, offsetX + left, offsetY + top, Graphics.TOP | Graphics.LEFT );
            }
            dirty = false;
            return false;
        }
        return false;
    }

    private int resolveDirection()
    {
        if( focusIndex >= 0 ) {
            return currentDirection = focusIndex;
        }

        int result = currentDirection;
        switch( frameProps[propertyIndex][0] & 3 ) {
            case 2:
                if( dx != 0 ) {
                    if( dx >= 0 ) {
                        return 1;
                    }
                    return 3;
                }
                if( result != 1 && result != 3 ) {
                    break;
                }
                return result;
            case 3:
                if( dy != 0 ) {
                    if( dy >= 0 ) {
                        return 2;
                    }
                    return 0;
                }
                if( result != 2 && result != 0 ) {
                    result = 0;
                }
                return result;
            case 4:
                if( Math.abs( dy ) >= Math.abs( dx ) ) {
                    if( dy != 0 ) {
                        if( dy >= 0 ) {
                            return 2;
                        }
                        result = 0;
                    }
                    return result;
                }
                if( dx != 0 ) {
                    if( dx >= 0 ) {
                        return 1;
                    }
                    break;
                }
                return result;
            default:
                return result;
        }
        result = 3;
        return result;
    }

    public void advanceAnimation()
    {
        if( !playing ) {
            return;
        }

        Game scene = this;
        short[] frame;
        if( (frame = this.currentFrame) != null && scene.leftSoftIndex > 0 ) {
            while( --scene.rightSoftIndex == -1 ) {
                if( scene.leftSoftIndex != frame.length ) {
                    scene.rightSoftIndex = frame[scene.leftSoftIndex++];
                    int stepX = 0;
                    short stepY = 0;
                    if( frame[1] != 4 ) {
                        stepX = frame[scene.leftSoftIndex++];
                        stepY = frame[scene.leftSoftIndex++];
                    }
                    if( (frame[1] & 0x10) > 0 || frame[1] == 4 ) {
                        scene.propertyIndex = frame[scene.leftSoftIndex++];
                    }

                    if( (scene.frameProps[scene.propertyIndex][0] & 3) == 2 && scene.resolveDirection() == 3 ) {
                        stepX = -stepX;
                    }
                    switch( frame[1] & 0xF ) {
                        case 0:
                            scene.dx = stepX;
                            scene.dy = stepY;
                            continue;
                        case 1:
                            scene.dx += stepX;
                            scene.dy += stepY;
                            continue;
                        default:
                            continue;
                    }
                }

                // end of the sequence: stop after the given number of loops
                if( ++scene.mode >= frame[0] && frame[0] > 0 ) {
                    scene.leftSoftIndex = 0;
                    scene.currentFrame = null;
                    scene.currentAnimation = -1;
                    if( (frame[2] & 2) > 0 ) {
                        scene.active = false;
                    }
                    if( (frame[2] & 4) > 0 ) {
                        scene.playing = false;
                    }
                    if( (frame[2] & 8) > 0 ) {
                        Game.restartAnimation( scene );
                    }
                    break;
                }
                scene.leftSoftIndex = 6;
                if( frame[1] != 2 && frame[1] != 3 ) {
                    scene.rightSoftIndex = 0;
                }
            }
        }

        stateCounter += dx;
        visibleCount += dy;
        stepCount++;
        if( maxSteps > 0 && stepCount > maxSteps ) {
            active = false;
            playing = false;
        }
    }

    public void startAnimation( int animationIndex )
    {
        if( animationIndex >= frameData.length ) {
            return;
        }
        currentFrame = frameData[animationIndex];
        leftSoftIndex = 6;
        mode = 0;
        rightSoftIndex = 0;
        currentAnimation = animationIndex;
    }

    public void setFrameIndex( int frameIndex, int offsetIndex )
    {
        short[] frame;
        if( ((frame = frameData[frameIndex])[1] & 0x10) > 0 || frame[1] == 4 ) {
            int index;
            if( frame[1] != 4 ) {
                index = 3 + (offsetIndex << 2);
            } else {
                index = 1 + (offsetIndex << 1);
            }
            propertyIndex = frame[index + 6];
        }
    }

    public void stopAnimation()
    {
        if( currentFrame != null ) {
            leftSoftIndex = -1;
            currentFrame = null;
            currentAnimation = -1;
        }
    }

    public int getOffsetX()
    {
        if( propertyIndex >= 0 && propertyIndex < frameProps.length ) {
            if( (focusIndex != -1 ? focusIndex : currentDirection) == 3 ) {
                return -frameProps[propertyIndex][3];
            }
            return frameProps[propertyIndex][1];
        }
        return 0;
    }

    public int getFrameWidth()
    {
        if( propertyIndex >= 0 && propertyIndex < frameProps.length ) {
            return frameProps[propertyIndex][2];
        }
        return 0;
    }

    public int getOffsetY()
    {
        if( propertyIndex >= 0 && propertyIndex < frameProps.length ) {
            if( (focusIndex != -1 ? focusIndex : currentDirection) == 3 ) {
                return -frameProps[propertyIndex][1];
            }
            return frameProps[propertyIndex][3];
        }
        return 0;
    }

    public int getFrameHeight()
    {
        if( propertyIndex >= 0 && propertyIndex < frameProps.length ) {
            return frameProps[propertyIndex][4];
        }
        return 0;
    }

    public static void allocateSprites( int count )
    {
        Game.sprites = new Game[count];
        Game.spriteRefs = new int[count];
    }

    public void copyFrom( Game other )
    {
        spriteIndex = other.spriteIndex;
        if( spriteIndex >= 0 && spriteIndex < Game.sprites.length ) {
            paletteIndex = other.paletteIndex;
            frameProps = other.frameProps;
            active = other.active;
            stateCounter = other.stateCounter;
            visibleCount = other.visibleCount;
            dx = other.dx;
            dy = other.dy;
            baseX = other.baseX;
            baseY = other.baseY;
            maxHeight = other.maxHeight;
            topIconIndex = other.topIconIndex;
            bottomIconIndex = other.bottomIconIndex;
            flagSet = other.flagSet;
            pixelScale = other.pixelScale;
            maxSteps = other.maxSteps;
            useCount = ++Game.sprites[spriteIndex].useCount;
            frameData = other.frameData;
            return;
        }
    }

    public static void acquireSprite( int spriteIndex )
    {
        if( Game.spriteRefs[spriteIndex] == 0 ) {
            Game.spriteRefs[spriteIndex]++;
            Game.sprites[spriteIndex].adjustImageRefs( 1 );
        }
    }

    public static void releaseSprite( int spriteIndex )
    {
        if( Game.spriteRefs[spriteIndex] > 0 ) {
            Game.spriteRefs[spriteIndex]--;
            Game.sprites[spriteIndex].adjustImageRefs( -1 );
        }
    }

    private void adjustImageRefs( int delta )
    {
        for( int i = 0; i < frameProps.length; i++ ) {
            byte[] frame = frameProps[i];
            int pos = 5;
            while( pos < frame.length ) {
                pos += 2;
                int blob = (short)((short)(frame[pos++] & 0xFF) << 8) | (short)(frame[pos++] & 0xFF);
                int imageIndex = frameBlobs[blob * 5 + 4] & 0xFF;
                Game.imageRefs[imageIndex] += delta;
            }
        }
    }

    public static void unloadUnusedImages()
    {
        int count = Game.imageRefs.length;
        for( int i = 0; i < count; i++ ) {
            if( Game.imageLoaded[i] && Game.imageRefs[i] == 0 && Game.imageCache[i] != null ) {
                Game.imageCache[i] = null;
                int flags = Game.imageFlags[i] & 0x7F;
                if( (Game.imageFlags[i] & 0x80) != 0 ) {
                    flags <<= 1;
                }
                Game.imageFlags[i] = 0;
                for( int j = 0; j < flags; j++ ) {
                    Game.imageCache[i + j] = null;
                }
            }
        }

        Class resourceProvider = ((Object)GMIDlet.instance).getClass();
        if( Game.resourceBlob == null ) {
            try {
                DataInputStream ds;
                if( (Game.resourceBlob = new byte[(ds = new DataInputStream( resourceProvider.getResourceAsStream( "/sx" ) )).readInt()]).length > 0 ) {
                    ds.readFully( Game.resourceBlob );
                }
                ds.close();
            } catch( Exception exception ) {
            }
        }

        for( int i = 0; i < count; i++ ) {
            if( Game.imageLoaded[i] && Game.imageRefs[i] > 0 && Game.imageCache[i] == null ) {
                try {
                    DataInputStream ds;
                    GMIDlet.readFrameInto( ds = Game.openImageStream( i ), Game.imageCache, Game.imageFlags, i, -1, true );
                    if( (Game.imageFlags[i] & 0x80) != 0 ) {
                        ds.close();
                        GMIDlet.readFrameInto( ds = Game.openImageStream( i + 1 ), Game.imageCache, Game.imageFlags, i + 1, -1, true );
                    }
                    ds.close();
                } catch( IOException ex ) {
                }
            }
        }
    }

    private static DataInputStream openImageStream( int imgIndex )
            throws IOException
    {
        DataInputStream ds;
        int skip = 2 + ((ds = new DataInputStream( new ByteArrayInputStream( Game.resourceBlob ) )).readShort() << 2);
        int base = 2;
        for( int i = 0; i < imgIndex; i++ ) {
            base += 4;
            skip += ds.readInt();
        }
        for( int left = skip - base; left > 0; left -= ds.skipBytes( left ) ) {
        }
        return ds;
    }

    public void setVisible( boolean visible )
    {
        active = visible;
    }

    public Game( GameCanvas parent )
    {
        Game.canvas = parent;
    }

    public static void advanceState()
    {
        frameDelay = animDelay;
        CardGameScreen.messageLines = null;
        if( gameMode == 6 ) {
            if( players[dealerSeat] != null ) {
                players[dealerSeat].mark = 22;
            }
            return;
        }
        if( turnPhase < activeSeatCount - allInCount && activeSeatCount > 1 ) {
            byte startPlayer = currentPlayer;
            if( players[currentPlayer] != null && ((Game)players[currentPlayer]).paletteIndex != 1 ) {
                ((Game)players[currentPlayer]).paletteIndex = 0;
            }
            do {
                // Passing the dealer seat counts a lap in roundCounter. In mode 5 the
                // dealer seat is skipped.
                if( (currentPlayer = (byte)(++currentPlayer % players.length)) == dealerSeat ) {
                    roundCounter++;
                    if( gameMode == 5 ) {
                        currentPlayer = (byte)(++currentPlayer % players.length);
                    }
                }
                if( startPlayer == currentPlayer && gameMode != 5 ) {
                    activeSeatCount = 1;
                    startRound( false );
                    return;
                }
            } while( players[currentPlayer] == null || players[currentPlayer].phase == 3
                    || players[currentPlayer].phase == 0 );
            if( players[currentPlayer].computer ) {
                CardGameScreen.phase = 1;
                return;
            }
            players[currentPlayer].target = 2 * difficulty;
            if( players[currentPlayer].remaining < 2 * difficulty ) {
                players[currentPlayer].target = players[currentPlayer].remaining;
            }
            CardGameScreen.callAmount = players[currentPlayer].target;
            CardGameScreen.phase = 0;
            return;
        }
        startRound( false );
    }

    public static void startRound( boolean newRound )
    {
        if( newRound ) {
            CardGameScreen.roundOver = false;
            bettingRound = 0;
            if( gameMode == 5 ) {
                currentPlayer = dealerSeat;
            } else if( gameMode == 6 ) {
                currentPlayer = 0;
            } else {
                players[nextPlayer].postBet( difficulty );
                players[thirdPlayer].postBet( 2 * difficulty );
                currentPlayer = thirdPlayer;
                turnStep = 2 * difficulty;
            }
        } else {
            for( int i = 0; i < players.length; i++ ) {
                if( players[i] != null ) {
                    players[i].sequence = 0;
                    players[i].mark = 0;
                }
            }
            bettingRound++;
            if( CardGameScreen.playMode != 5 && CardGameScreen.playMode != 4 ) {
                for( int i = 0; i < players.length; i++ ) {
                    if( players[i] != null && players[i].phase != 0 && players[i].phase != 3
                            && players[i].phase != 9 ) {
                        players[i].phase = -1;
                    }
                }
            }
            turnStep = 0;
        }
        if( gameMode == 5 ) {
            turnPhase = 1;
        } else {
            turnPhase = 0;
        }
        roundCounter = 0;
        if( activeSeatCount == 1 ) {
            if( allInCount > 0 && hero.phase != 0 && bettingRound <= roundLimit ) {
                CardGameScreen.roundOver = true;
            } else {
                CardGameScreen.roundOver = false;
                bettingRound--;
            }
            frameDelay = animDelay;
            if( players[currentPlayer] != null ) {
                players[currentPlayer].mark = 22;
            }
            CardGameScreen.phase = 16;
            return;
        }
        if( activeSeatCount == allInCount && bettingRound < roundLimit ) {
            if( bettingRound < roundLimit && allInCount == 1 ) {
                bettingRound--;
                CardGameScreen.roundOver = false;
            } else {
                CardGameScreen.roundOver = true;
            }
            frameDelay = animDelay;
            if( players[currentPlayer] != null ) {
                players[currentPlayer].mark = 22;
            }
            CardGameScreen.phase = 16;
            return;
        }
        // roundLimit rounds (1, 2 or 4, depending on gameMode and set in loadGame) end the hand.
        if( bettingRound >= roundLimit ) {
            CardGameScreen.roundOver = true;
            if( gameMode != 5 && GameCanvas.currentLevel != CardGameScreen.levelCount ) {
                distributeScores();
                revealDone = true;
                CardGameScreen.revealed = true;
                CardGameScreen.phase = 6;
                return;
            }
            frameDelay = animDelay;
            players[currentPlayer].mark = 22;
            CardGameScreen.phase = 16;
            return;
        }
        if( activeSeatCount > 1 && gameMode != 6 ) {
            advanceState();
        }
    }

    public static void dealNewGame( boolean forced )
    {
        allInCount = 0;
        activeSeatCount = 0;
        bestScoreOwner = -1;
        animDelay = (GameCanvas.getSetting( 2 ) == 0 ? 1000 : 500) / 90;
        CardGameScreen.potCount = CardGameScreen.potChips.length;
        boolean heroOut = false;
        if( CardGameScreen.playMode == 0 || CardGameScreen.playMode == 1 || CardGameScreen.playMode == 2 ) {
            if( GameCanvas.getSetting( 3 ) != 0 ) {
                hideOpponent = true;
            } else {
                hideOpponent = false;
            }
        }
        if( GameCanvas.currentLevel >= CardGameScreen.levelCount ) {
            hideOpponent = false;
        }
        for( int i = 0; i < players.length; i++ ) {
            if( players[i] != null ) {
                players[i].mark = 0;
                players[i].counter = 0;
                ((Game)players[i]).paletteIndex = 0;
                int limit = (gameMode == 5 ? 4 : 2) * difficulty + 1;
                if( CardGameScreen.playMode == 0 && players[i].trophySlot > 0 && players[i].remaining < limit && players[i] != hero
                        && GameCanvas.currentLevel >= CardGameScreen.unlockedLevel && gameMode != 5 && GameCanvas.currentLevel != 4 ) {
                    players[i].remaining = limit + 1;
                }
                if( players[i].remaining < limit ) {
                    // the player cannot afford the next hand and leaves the table
                    extraPoints += players[i].remaining;
                    if( players[i] == hero ) {
                        heroOut = true;
                    }
                    if( gameMode == 5 && i == dealerSeat ) {
                        if( CardGameScreen.playMode == 0 ) {
                            byte newDealer = dealerSeat;
                            for( byte j = 0; j < players.length; j++ ) {
                                if( j != i && players[j] != null && players[j].phase != 0
                                        && players[j].history[0] >= players[newDealer].history[0] ) {
                                    newDealer = j;
                                }
                            }
                            if( players[dealerSeat].trophySlot > 0 ) {
                                players[newDealer].trophySlot = players[dealerSeat].trophySlot;
                            }
                            dealerSeat = newDealer;
                        } else {
                            dealerSeat = (byte)(players.length - 1);
                            while( dealerSeat > 0 && (dealerSeat == i || players[dealerSeat] == null) ) {
                                dealerSeat--;
                            }
                        }
                    }
                    for( int j = 0; j < CardGameScreen.seatSides.length; j++ ) {
                        if( players[i].side == CardGameScreen.seatSides[j] ) {
                            stored[j] = null;
                            break;
                        }
                    }
                    if( players[i] != hero ) {
                        releaseSprite( ((Game)players[i]).spriteIndex );
                        players[i] = null;
                    }
                    System.gc();
                    playSound( 9 );
                    continue;
                }
                players[i].phase = -1;
                activeSeatCount++;
            }
        }
        if( CardGameScreen.playMode == 0 && hero != null && hero.trophySlot > 0
                && (GameCanvas.currentLevel == 8 || GameCanvas.currentLevel == 9 || GameCanvas.currentLevel == 11 || GameCanvas.currentLevel == 12) ) {
            showResult( true );
            return;
        }
        if( heroOut ) {
            showResult( false );
            return;
        }
        if( activeSeatCount == 1 ) {
            if( hero == null ) {
                showResult( false );
                return;
            }
            showResult( true );
            return;
        }
        if( forced ) {
            turnCounter = 0;
            specialTurn = 0;
            dealerSeat = 0;
            if( gameMode == 5 || gameMode == 6 ) {
                dealerSeat = 5;
                do {
                    if( --dealerSeat <= 0 ) {
                        dealerSeat = (byte)(players.length - 1);
                    }
                } while( players[dealerSeat] == null );
            }
        } else {
            turnCounter++;
            if( gameMode != 5 && gameMode != 6 ) {
                do {
                    dealerSeat = (byte)(++dealerSeat % players.length);
                } while( players[dealerSeat] == null );
            }
        }
        nextPlayer = dealerSeat;
        while( (nextPlayer = (byte)(++nextPlayer % players.length)) != dealerSeat && players[nextPlayer] == null ) {
        }
        thirdPlayer = nextPlayer;
        while( (thirdPlayer = (byte)(++thirdPlayer % players.length)) != dealerSeat && players[thirdPlayer] == null ) {
        }
        pileTotal = 0;
        turnStep = 0;
        pileBet = 0;
        roundCounter = 0;
        if( gameMode == 6 ) {
            currentPlayer = 0;
        } else {
            currentPlayer = dealerSeat;
        }
        if( activeSeatCount >= 2 ) {
            CardGameScreen.initLayout( CardGameScreen.layoutIndex, true );
        }
        if( gameMode == 3 ) {
            boolean rig = !hideOpponent;
            if( players != null && hero != null ) {
                handCards = null;
                shuffledDeck = shuffle( shuffledDeck );
                if( rig ) {
                    int suit = randomInt( 0, 4 );
                    hero.intValues = new int[1];
                    int roll = randomInt( 0, 100 );
                    int rank = 12;
                    if( roll < 1 ) {
                        rank = 0;
                    } else if( roll < 3 ) {
                        rank = 1;
                    } else if( roll < 5 ) {
                        rank = 2;
                    } else if( roll < 7 ) {
                        rank = 3;
                    } else if( roll < 9 ) {
                        rank = 4;
                    } else if( roll < 12 ) {
                        rank = 5;
                    } else if( roll < 17 ) {
                        rank = 6;
                    } else if( roll < 24 ) {
                        rank = 7;
                    } else if( roll < 34 ) {
                        rank = 8;
                    } else if( roll < 47 ) {
                        rank = 9;
                    } else if( roll < 62 ) {
                        rank = 10;
                    } else if( roll < 80 ) {
                        rank = 11;
                    }
                    int card = rank + suit * 13;
                    hero.intValues = new int[1];
                    hero.intValues[0] = card;
                    hero.booleanValues = new boolean[1];
                    for( int i = 0; i < shuffledDeck.length; i++ ) {
                        if( shuffledDeck[i] == card ) {
                            shuffledDeck[i] = -1;
                        }
                    }
                }
                for( int i = 0; i < players.length; i++ ) {
                    if( players[i] != null ) {
                        if( !rig || players[i] != hero ) {
                            players[i].intValues = new int[1];
                            if( shuffledDeck[deckPosition] == -1 ) {
                                deckPosition++;
                            }
                            players[i].intValues[0] = shuffledDeck[deckPosition++];
                            players[i].booleanValues = new boolean[1];
                            players[i].booleanValues[0] = true;
                        }
                        players[i].history = new int[9];
                        players[i].history[0] = players[i].intValues[0] % 13;
                    }
                }
            }
        } else if( gameMode == 6 ) {
            CardGameScreen.dealStage = 0;
            if( CardGameScreen.callAmount <= 0 ) {
                CardGameScreen.callAmount = difficulty;
            }
            if( CardGameScreen.callAmount > hero.remaining ) {
                CardGameScreen.callAmount = hero.remaining;
            }
            boolean rig = !hideOpponent;
            if( players != null && hero != null ) {
                handCards = null;
                CardGameScreen.messageLines = null;
                CardGameScreen.phase = 0;
                if( deckPosition == 0 || deckPosition > 2 * shuffledDeck.length / 3 ) {
                    if( deckPosition > 0 ) {
                        CardGameScreen.messageLines = wrapText( GameCanvas.textTable[138], -1, 0 );
                        CardGameScreen.waitTicks = 0;
                        CardGameScreen.phase = 2;
                    }
                    shuffledDeck = shuffle( shuffledDeck );
                }
                hero.intValues = new int[2];
                hero.booleanValues = new boolean[2];
                for( int j = 0; j < hero.intValues.length; j++ ) {
                    int roll = randomInt( 0, 100 );
                    if( rig && roll < 20 ) {
                        hero.intValues[j] = drawCard( -1, randomInt( 8, 13 ) );
                        if( hero.intValues[j] != -1 ) {
                            continue;
                        }
                    }
                    hero.intValues[j] = drawCard( -1, -1 );
                }
                if( players[dealerSeat] != null ) {
                    players[dealerSeat].intValues = new int[2];
                    players[dealerSeat].booleanValues = new boolean[2];
                    for( int j = 0; j < players[dealerSeat].intValues.length; j++ ) {
                        players[dealerSeat].intValues[j] = drawCard( -1, -1 );
                    }
                    players[dealerSeat].booleanValues[0] = true;
                }
                for( int i = 0; i < players.length; i++ ) {
                    if( players[i] != null ) {
                        players[i].history = new int[9];
                        players[i].history[0] = handTotal( players[i].intValues, false );
                        players[i].history[1] = handTotal( players[i].intValues, true );
                        players[i].history[2] = 0;
                        if( players[i].history[0] <= 21 ) {
                            players[i].history[2] = players[i].history[0];
                        }
                        if( players[i].history[1] <= 21 && players[i].history[1] > players[i].history[2] ) {
                            players[i].history[2] = players[i].history[1];
                        }
                    }
                }
                // Cards are drawn at random by drawCard. deckPosition only tracks usage here, for
                // the reshuffle test.
                deckPosition += 4;
            }
        } else if( CardGameScreen.playMode != 4 && CardGameScreen.playMode != 5 ) {
            if( hideOpponent ) {
                dealToPiles( players, gameMode );
            } else {
                int mode = gameMode;
                if( players != null && shuffledDeck != null ) {
                    handCards = new int[5];
                    int handType;
                    // The hand type is drawn from column 0 of Pawn.probabilities (column 3 in mode
                    // 5). Type numbers match rankHand's history[1].
                    int targetType = handType = pickHandType( mode == 5 ? 3 : 0 );
                    int suit = randomInt( 0, 4 );
                    for( int i = 0; i < shuffledDeck.length; i++ ) {
                        shuffledDeck[i] = i;
                    }
                    int[] ranks = shuffle( new int[13] );
                    int rank = randomInt( 0, 12 );
                    int cardCount = 7;
                    int[] seats;
                    if( mode != 2 && mode != 1 ) {
                        if( mode == 5 ) {
                            cardCount = 5;
                            seats = shuffle( new int[5] );
                            CardGameScreen.dealStage = 1;
                            handCards = null;
                        } else {
                            seats = shuffle( new int[7] );
                        }
                    } else {
                        cardCount = 9;
                        int[] holeOrder = shuffle( new int[4] );
                        int[] boardOrder = shuffle( new int[5] );
                        seats = new int[9];
                        seats[0] = holeOrder[0];
                        seats[1] = holeOrder[1];
                        seats[2] = boardOrder[0] + 4;
                        seats[3] = boardOrder[1] + 4;
                        seats[4] = boardOrder[2] + 4;
                        seats[5] = boardOrder[3] + 4;
                        seats[6] = boardOrder[4] + 4;
                        seats[7] = holeOrder[2];
                        seats[8] = holeOrder[3];
                    }
                    int[] cards = new int[cardCount];
                    int dealt = 0;
                    // deal the hero's hand towards the picked hand type
                    switch( handType ) {
                        case 0:
                            do {
                                dealt = 0;
                                ranks = shuffle( ranks );
                                for( int j = 6; j >= 0 && dealt < cardCount; j-- ) {
                                    shuffledDeck[cards[seats[dealt]]] = cards[seats[dealt]];
                                    suit = (suit + 1) % 4;
                                    int card = ranks[j] + suit * 13;
                                    cards[seats[dealt++]] = card;
                                    shuffledDeck[card] = -1;
                                }
                            } while( straightHigh( cards, -1 ) > 0 );
                            break;
                        case 1:
                            do {
                                dealt = 0;
                                int firstCard = (ranks = shuffle( ranks ))[0] + suit * 13;
                                dealt++;
                                cards[seats[0]] = firstCard;
                                shuffledDeck[firstCard] = -1;
                                suit = (suit + randomInt( 1, 3 )) % 4;
                                int secondCard = ranks[0] + suit * 13;
                                dealt++;
                                cards[seats[1]] = secondCard;
                                shuffledDeck[secondCard] = -1;
                                for( int j = 4; j >= 0 && dealt < cardCount; j-- ) {
                                    suit = (suit + 1) % 4;
                                    int card = ranks[j + 1] + suit * 13;
                                    cards[seats[dealt++]] = card;
                                    shuffledDeck[card] = -1;
                                }
                            } while( straightHigh( cards, -1 ) > 0 );
                            break;
                        case 2:
                            do {
                                dealt = 0;
                                int firstCard = (ranks = shuffle( ranks ))[0] + suit * 13;
                                dealt++;
                                cards[seats[0]] = firstCard;
                                shuffledDeck[firstCard] = -1;
                                int otherSuit = (suit + randomInt( 1, 3 )) % 4;
                                int secondCard = ranks[0] + otherSuit * 13;
                                dealt++;
                                cards[seats[1]] = secondCard;
                                shuffledDeck[secondCard] = -1;
                                int pairSuit = randomInt( 0, 4 );
                                int thirdCard = ranks[1] + pairSuit * 13;
                                dealt++;
                                cards[seats[2]] = thirdCard;
                                shuffledDeck[thirdCard] = -1;
                                suit = (pairSuit + randomInt( 1, 3 )) % 4;
                                int fourthCard = ranks[1] + suit * 13;
                                dealt++;
                                cards[seats[3]] = fourthCard;
                                shuffledDeck[fourthCard] = -1;
                                for( int j = 2; j >= 0 && dealt < cardCount; j-- ) {
                                    suit = (suit + 1) % 4;
                                    int card = ranks[j + 2] + suit * 13;
                                    cards[seats[dealt++]] = card;
                                    shuffledDeck[card] = -1;
                                }
                            } while( straightHigh( cards, -1 ) > 0 );
                            break;
                        case 3:
                            do {
                                dealt = 0;
                                int firstCard = (ranks = shuffle( ranks ))[0] + suit * 13;
                                dealt++;
                                cards[seats[0]] = firstCard;
                                shuffledDeck[firstCard] = -1;
                                int otherSuit = (suit + randomInt( 1, 3 )) % 4;
                                int secondCard = ranks[0] + otherSuit * 13;
                                dealt++;
                                cards[seats[1]] = secondCard;
                                shuffledDeck[secondCard] = -1;
                                int thirdSuit;
                                for( thirdSuit = otherSuit; thirdSuit == suit || thirdSuit == otherSuit; thirdSuit = (thirdSuit + 1) % 4 ) {
                                }
                                int thirdCard = ranks[0] + thirdSuit * 13;
                                dealt++;
                                cards[seats[2]] = thirdCard;
                                shuffledDeck[thirdCard] = -1;
                                for( int j = 3; j >= 0 && dealt < cardCount; j-- ) {
                                    suit = (suit + 1) % 4;
                                    int card = ranks[j + 1] + suit * 13;
                                    cards[seats[dealt++]] = card;
                                    shuffledDeck[card] = -1;
                                }
                            } while( straightHigh( cards, -1 ) > 0 );
                            break;
                        case 4:
                            rank = randomInt( 4, 13 );
                            for( int j = 4; j >= 0 && dealt < cardCount; j-- ) {
                                suit = (suit + 1) % 4;
                                int card = rank + suit * 13;
                                cards[seats[dealt++]] = card;
                                shuffledDeck[card] = -1;
                                rank--;
                            }
                            break;
                        case 5:
                            do {
                                dealt = 0;
                                ranks = shuffle( ranks );
                                for( int j = 4; j >= 0 && dealt < cardCount; j-- ) {
                                    int card = ranks[j] + suit * 13;
                                    cards[seats[dealt++]] = card;
                                    shuffledDeck[card] = -1;
                                }
                                for( int j = 1; j >= 0 && dealt < cardCount; j-- ) {
                                    suit = (suit + 1) % 4;
                                    int card = ranks[j + 5] + suit * 13;
                                    cards[seats[dealt++]] = card;
                                    shuffledDeck[card] = -1;
                                }
                            } while( straightHigh( cards, -1 ) > 0 );
                            break;
                        case 6: {
                            int firstCard = ranks[0] + suit * 13;
                            dealt++;
                            cards[seats[0]] = firstCard;
                            shuffledDeck[firstCard] = -1;
                            int otherSuit = (suit + randomInt( 1, 3 )) % 4;
                            int secondCard = ranks[0] + otherSuit * 13;
                            dealt++;
                            cards[seats[1]] = secondCard;
                            shuffledDeck[secondCard] = -1;
                            int thirdSuit;
                            for( thirdSuit = otherSuit; thirdSuit == suit || thirdSuit == otherSuit; thirdSuit = (thirdSuit + 1) % 4 ) {
                            }
                            int thirdCard = ranks[0] + thirdSuit * 13;
                            dealt++;
                            cards[seats[2]] = thirdCard;
                            shuffledDeck[thirdCard] = -1;
                            int pairSuit = (suit + 1) % 4;
                            int fourthCard = ranks[1] + pairSuit * 13;
                            dealt++;
                            cards[seats[3]] = fourthCard;
                            shuffledDeck[fourthCard] = -1;
                            suit = (pairSuit + 1) % 4;
                            int fifthCard = ranks[1] + suit * 13;
                            dealt++;
                            cards[seats[4]] = fifthCard;
                            shuffledDeck[fifthCard] = -1;
                            for( int j = 1; j >= 0 && dealt < cardCount; j-- ) {
                                suit = (suit + 1) % 4;
                                int card = ranks[j + 2] + suit * 13;
                                cards[seats[dealt++]] = card;
                                shuffledDeck[card] = -1;
                            }
                            break;
                        }
                        case 7:
                            for( int j = 3; j >= 0 && dealt < cardCount; j-- ) {
                                int card = rank + j * 13;
                                cards[seats[dealt++]] = card;
                                shuffledDeck[card] = -1;
                            }
                            break;
                        case 8:
                            rank = randomInt( 4, 13 );
                            for( int j = 4; j >= 0 && dealt < cardCount; j-- ) {
                                int card = rank + suit * 13;
                                cards[seats[dealt++]] = card;
                                shuffledDeck[card] = -1;
                                rank--;
                            }
                            break;
                        default:
                            break;
                    }
                    // fill the remaining seats with cards not of the picked rank
                    int deckIndex = 0;
                    for( int j = dealt; j < cards.length; j++ ) {
                        int card;
                        for( card = -1; card == -1 || card % 13 == rank; card = shuffledDeck[deckIndex] ) {
                            deckIndex = randomInt( 0, 52 );
                        }
                        cards[seats[j]] = card;
                        shuffledDeck[deckIndex] = -1;
                    }
                    deckPosition = 0;
                    if( (ruleFlags & 2) == 2 ) {
                        if( wildCard < 0 ) {
                            wildCard = 12;
                        }
                        for( int j = 0; j < cards.length; j++ ) {
                            if( cards[j] == wildCard ) {
                                cards[j] = drawCard( -1, -1 );
                            }
                        }
                    }
                    for( int j = 0; j < shuffledDeck.length; j++ ) {
                        shuffledDeck[j] = j;
                    }
                    for( int j = 0; j < cards.length; j++ ) {
                        shuffledDeck[cards[j]] = -1;
                    }
                    if( (ruleFlags & 2) == 2 ) {
                        shuffledDeck[wildCard] = -1;
                    }
                    if( mode != 2 && mode != 1 ) {
                        if( mode == 5 ) {
                            hero.intValues = new int[5];
                            hero.booleanValues = new boolean[5];
                            for( int j = 0; j < hero.intValues.length; j++ ) {
                                hero.intValues[j] = cards[deckPosition++];
                            }
                            hero.history = rankHand( hero.intValues, null );
                        } else {
                            for( int j = 0; j < handCards.length; j++ ) {
                                handCards[j] = cards[deckPosition++];
                            }
                            hero.intValues = new int[2];
                            hero.intValues[0] = cards[deckPosition++];
                            hero.intValues[1] = cards[deckPosition++];
                            hero.history = rankHand( hero.intValues, handCards );
                        }
                    } else {
                        hero.intValues = new int[4];
                        hero.intValues[seats[0]] = cards[deckPosition++];
                        hero.intValues[seats[1]] = cards[deckPosition++];
                        for( int j = 0; j < handCards.length; j++ ) {
                            handCards[seats[j + 2] - 4] = cards[deckPosition++];
                        }
                        hero.intValues[seats[7]] = cards[deckPosition++];
                        hero.intValues[seats[8]] = cards[deckPosition++];
                        hero.history = rankOmahaHand( hero.intValues, handCards, false );
                        hero.lowHand = 0;
                    }
                    // deal the opponents, trying up to three times to reach their wanted hand type
                    for( int p = 0; p < players.length; p++ ) {
                        if( players[p] != hero && players[p] != null ) {
                            players[p].booleanValues = new boolean[mode != 2 && mode != 1 ? 2 : 4];
                            for( int attempt = 0; attempt < 3; attempt++ ) {
                                int wanted = pickHandType( players[p].tier + 1 );
                                if( mode != 2 && mode != 1 ) {
                                    if( mode == 5 ) {
                                        players[p].intValues = new int[5];
                                        players[p].booleanValues = new boolean[5];
                                        attempt = 3;
                                    } else {
                                        players[p].intValues = new int[2];
                                    }
                                } else {
                                    players[p].intValues = new int[4];
                                }
                                for( int j = 0; j < players[p].intValues.length; j++ ) {
                                    players[p].intValues[j] = -1;
                                }
                                if( mode == 5 ) {
                                    for( int j = 0; j < players[p].intValues.length; j++ ) {
                                        players[p].intValues[j] = drawCard( -1, -1 );
                                    }
                                    players[p].history = rankHand( players[p].intValues, null );
                                } else {
                                    int boardIndex = randomInt( 0, handCards.length );
                                    switch( wanted ) {
                                        case 0:
                                            players[p].intValues[0] = drawCard( -1, -1 );
                                            players[p].intValues[1] = drawCard( -1, -1 );
                                            break;
                                        case 1: {
                                            int tries = 0;
                                            players[p].intValues[0] = drawCard( -1, handCards[boardIndex] % 13 );
                                            for( ; players[p].intValues[0] == -1 && tries < handCards.length; tries++ ) {
                                                boardIndex++;
                                                boardIndex %= handCards.length;
                                                players[p].intValues[0] = drawCard( -1, handCards[boardIndex] % 13 );
                                            }
                                            if( players[p].intValues[0] != -1 ) {
                                                players[p].intValues[1] = drawCard( -1, -1 );
                                            }
                                            break;
                                        }
                                        case 2: {
                                            int tries = 0;
                                            players[p].intValues[0] = drawCard( -1, handCards[boardIndex] % 13 );
                                            for( ; players[p].intValues[0] == -1 && tries < handCards.length - 1; tries++ ) {
                                                boardIndex++;
                                                boardIndex %= handCards.length;
                                                players[p].intValues[0] = drawCard( -1, handCards[boardIndex] % 13 );
                                            }
                                            if( players[p].intValues[0] != -1 ) {
                                                int next = boardIndex;
                                                next++;
                                                int secondIndex = next % handCards.length;
                                                players[p].intValues[1] = drawCard( -1, handCards[secondIndex] % 13 );
                                                while( players[p].intValues[1] == -1 && secondIndex != boardIndex ) {
                                                    secondIndex++;
                                                    secondIndex %= handCards.length;
                                                    players[p].intValues[1] = drawCard( -1, handCards[secondIndex] % 13 );
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            int tries = 0;
                                            while( tries < handCards.length ) {
                                                rank = handCards[boardIndex] % 13;
                                                int inDeck = 0;
                                                int onBoard = 0;
                                                for( int j = 0; j < handCards.length; j++ ) {
                                                    if( handCards[j] % 13 == rank ) {
                                                        onBoard++;
                                                    }
                                                }
                                                tries++;
                                                boardIndex++;
                                                boardIndex %= handCards.length;
                                                for( int j = 0; j < shuffledDeck.length; j++ ) {
                                                    if( shuffledDeck[j] % 13 == rank ) {
                                                        inDeck++;
                                                    }
                                                }
                                                if( onBoard > 0 && onBoard + inDeck >= 3 ) {
                                                    if( onBoard >= 3 ) {
                                                        players[p].intValues[0] = drawCard( -1, -1 );
                                                        players[p].intValues[1] = drawCard( -1, -1 );
                                                        break;
                                                    }
                                                    if( onBoard == 2 ) {
                                                        players[p].intValues[0] = drawCard( -1, rank );
                                                        players[p].intValues[1] = drawCard( -1, -1 );
                                                        break;
                                                    }
                                                    players[p].intValues[0] = drawCard( -1, rank );
                                                    players[p].intValues[1] = drawCard( -1, rank );
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 4: {
                                            int boardRun = 0;
                                            int deckRun = 0;
                                            int firstGap = -1;
                                            int secondGap = -1;
                                            boolean[] onBoard = new boolean[13];
                                            for( int j = 0; j < handCards.length; j++ ) {
                                                onBoard[handCards[j] % 13] = true;
                                            }
                                            boolean[] inDeck = new boolean[13];
                                            for( int j = 0; j < shuffledDeck.length; j++ ) {
                                                if( shuffledDeck[j] != -1 ) {
                                                    inDeck[shuffledDeck[j] % 13] = true;
                                                }
                                            }
                                            for( int j = 0; j <= 12; j++ ) {
                                                if( !onBoard[j] && !inDeck[j] ) {
                                                    boardRun = 0;
                                                    deckRun = 0;
                                                    firstGap = -1;
                                                    secondGap = -1;
                                                } else {
                                                    if( onBoard[j] ) {
                                                        boardRun++;
                                                    } else if( inDeck[j] ) {
                                                        deckRun++;
                                                        if( firstGap == -1 ) {
                                                            firstGap = j;
                                                        } else if( secondGap == -1 ) {
                                                            secondGap = j;
                                                        }
                                                        if( deckRun > 2 ) {
                                                            boardRun = 0;
                                                            deckRun = 0;
                                                            firstGap = -1;
                                                            secondGap = -1;
                                                        }
                                                    }
                                                    if( boardRun + deckRun == 5 ) {
                                                        players[p].intValues[0] = drawCard( -1, firstGap );
                                                        players[p].intValues[1] = drawCard( -1, secondGap );
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 5: {
                                            int tries = 0;
                                            while( tries < handCards.length ) {
                                                suit = handCards[boardIndex] / 13;
                                                int inDeck = 0;
                                                int onBoard = 0;
                                                for( int j = 0; j < handCards.length; j++ ) {
                                                    if( handCards[j] / 13 == suit ) {
                                                        onBoard++;
                                                    }
                                                }
                                                tries++;
                                                boardIndex++;
                                                boardIndex %= handCards.length;
                                                for( int j = 0; j < shuffledDeck.length; j++ ) {
                                                    if( shuffledDeck[j] / 13 == suit ) {
                                                        inDeck++;
                                                    }
                                                }
                                                if( onBoard > 2 && onBoard + inDeck >= 5 ) {
                                                    if( onBoard > 4 ) {
                                                        players[p].intValues[0] = drawCard( -1, -1 );
                                                        players[p].intValues[1] = drawCard( -1, -1 );
                                                        break;
                                                    }
                                                    if( onBoard == 4 ) {
                                                        players[p].intValues[0] = drawCard( suit, -1 );
                                                        players[p].intValues[1] = drawCard( -1, -1 );
                                                        break;
                                                    }
                                                    players[p].intValues[0] = drawCard( suit, -1 );
                                                    players[p].intValues[1] = drawCard( suit, -1 );
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 6: {
                                            int tries = 0;
                                            while( tries < handCards.length ) {
                                                rank = handCards[boardIndex] % 13;
                                                int inDeck = 0;
                                                int onBoard = 0;
                                                for( int j = 0; j < handCards.length; j++ ) {
                                                    if( handCards[j] % 13 == rank ) {
                                                        onBoard++;
                                                    }
                                                }
                                                tries++;
                                                boardIndex++;
                                                boardIndex %= handCards.length;
                                                for( int j = 0; j < shuffledDeck.length; j++ ) {
                                                    if( shuffledDeck[j] % 13 == rank ) {
                                                        inDeck++;
                                                    }
                                                }
                                                if( onBoard <= 0 || onBoard + inDeck < 3 ) {
                                                    continue;
                                                }
                                                if( onBoard == 2 ) {
                                                    players[p].intValues[0] = drawCard( -1, rank );
                                                } else if( onBoard == 1 ) {
                                                    players[p].intValues[0] = drawCard( -1, rank );
                                                    players[p].intValues[1] = drawCard( -1, rank );
                                                }
                                                break;
                                            }
                                            int pairTries = 0;
                                            if( players[p].intValues[0] == -1 ) {
                                                for( ; players[p].intValues[0] == -1 && pairTries < handCards.length; pairTries++ ) {
                                                    boardIndex++;
                                                    boardIndex %= handCards.length;
                                                    if( handCards[boardIndex] % 13 != rank ) {
                                                        players[p].intValues[0] = drawCard( -1, handCards[boardIndex] % 13 );
                                                    }
                                                }
                                                if( players[p].intValues[0] != -1 ) {
                                                    players[p].intValues[1] = drawCard( -1, -1 );
                                                }
                                                break;
                                            }
                                            if( players[p].intValues[1] == -1 ) {
                                                for( int j = 0; players[p].intValues[1] == -1 && j < handCards.length; j++ ) {
                                                    boardIndex++;
                                                    boardIndex %= handCards.length;
                                                    if( handCards[boardIndex] % 13 != rank ) {
                                                        players[p].intValues[1] = drawCard( -1, handCards[boardIndex] % 13 );
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 7: {
                                            int tries = 0;
                                            while( tries < handCards.length ) {
                                                rank = handCards[boardIndex] % 13;
                                                int inDeck = 0;
                                                int onBoard = 0;
                                                for( int j = 0; j < handCards.length; j++ ) {
                                                    if( handCards[j] % 13 == rank ) {
                                                        onBoard++;
                                                    }
                                                }
                                                tries++;
                                                boardIndex++;
                                                boardIndex %= handCards.length;
                                                for( int j = 0; j < shuffledDeck.length; j++ ) {
                                                    if( shuffledDeck[j] % 13 == rank ) {
                                                        inDeck++;
                                                    }
                                                }
                                                if( onBoard > 1 && onBoard + inDeck >= 4 ) {
                                                    if( onBoard >= 4 ) {
                                                        players[p].intValues[0] = drawCard( -1, -1 );
                                                        players[p].intValues[1] = drawCard( -1, -1 );
                                                        break;
                                                    }
                                                    if( onBoard == 3 ) {
                                                        players[p].intValues[0] = drawCard( -1, rank );
                                                        players[p].intValues[1] = drawCard( -1, -1 );
                                                        break;
                                                    }
                                                    players[p].intValues[0] = drawCard( -1, rank );
                                                    players[p].intValues[1] = drawCard( -1, rank );
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 8:
                                            for( int flushSuit = 0; flushSuit < 4; flushSuit++ ) {
                                                int boardRun = 0;
                                                int deckRun = 0;
                                                int firstGap = -1;
                                                int secondGap = -1;
                                                boolean[] onBoard = new boolean[13];
                                                for( int j = 0; j < handCards.length; j++ ) {
                                                    if( handCards[j] / 13 == flushSuit ) {
                                                        onBoard[handCards[j] % 13] = true;
                                                    }
                                                }
                                                boolean[] inDeck = new boolean[13];
                                                for( int j = 0; j < shuffledDeck.length; j++ ) {
                                                    if( shuffledDeck[j] != -1 && shuffledDeck[j] / 13 == flushSuit ) {
                                                        inDeck[shuffledDeck[j] % 13] = true;
                                                    }
                                                }
                                                for( int j = 0; j <= 12; j++ ) {
                                                    if( !onBoard[j] && !inDeck[j] ) {
                                                        boardRun = 0;
                                                        deckRun = 0;
                                                        firstGap = -1;
                                                        secondGap = -1;
                                                    } else {
                                                        if( onBoard[j] ) {
                                                            boardRun++;
                                                        } else if( inDeck[j] ) {
                                                            deckRun++;
                                                            if( firstGap == -1 ) {
                                                                firstGap = j;
                                                            } else if( secondGap == -1 ) {
                                                                secondGap = j;
                                                            }
                                                            if( deckRun > 2 ) {
                                                                boardRun = 0;
                                                                deckRun = 0;
                                                                firstGap = -1;
                                                                secondGap = -1;
                                                            }
                                                        }
                                                        if( boardRun + deckRun == 5 ) {
                                                            players[p].intValues[0] = drawCard( firstGap != -1 ? flushSuit : -1, firstGap );
                                                            players[p].intValues[1] = drawCard( secondGap != -1 ? flushSuit : -1, secondGap );
                                                            break;
                                                        }
                                                    }
                                                }
                                                if( players[p].intValues[0] != -1 && players[p].intValues[1] != -1 ) {
                                                    break;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if( players[p].intValues[0] != -1 && players[p].intValues[1] != -1 ) {
                                        players[p].history = rankHand( players[p].intValues, handCards );
                                        if( players[p].history[1] == wanted ) {
                                            attempt = 2;
                                        } else if( attempt < 2 ) {
                                            shuffledDeck[players[p].intValues[0]] = players[p].intValues[0];
                                            shuffledDeck[players[p].intValues[1]] = players[p].intValues[1];
                                            players[p].intValues[0] = -1;
                                            players[p].intValues[1] = -1;
                                        }
                                    } else {
                                        if( players[p].intValues[0] != -1 ) {
                                            shuffledDeck[players[p].intValues[0]] = players[p].intValues[0];
                                            players[p].intValues[0] = -1;
                                        }
                                        if( players[p].intValues[1] != -1 ) {
                                            shuffledDeck[players[p].intValues[1]] = players[p].intValues[1];
                                            players[p].intValues[1] = -1;
                                        }
                                        players[p].history[1] = -1;
                                    }
                                }
                            }
                        }
                    }
                    if( mode == 2 || mode == 1 ) {
                        for( int p = 0; p < players.length; p++ ) {
                            if( players[p] != hero && players[p] != null ) {
                                players[p].lowHand = 0;
                                if( players[p].intValues[0] != -1 ) {
                                    players[p].intValues[2] = drawCard( -1, -1 );
                                    players[p].intValues[3] = drawCard( -1, -1 );
                                    if( players[p].intValues[1] != -1 && players[p].intValues[2] != -1 && players[p].intValues[3] != -1 ) {
                                        players[p].history = rankOmahaHand( players[p].intValues, handCards, false );
                                    }
                                }
                            }
                        }
                    }
                    if( (ruleFlags & 1) == 1 ) {
                        for( int p = 0; p < players.length; p++ ) {
                            if( players[p] != null && players[p] != hero ) {
                                for( int j = 0; j < players[p].intValues.length; j++ ) {
                                    if( randomInt( 0, 100 ) < 20 ) {
                                        players[p].booleanValues[j] = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if( hero.history[1] == targetType ) {
                    }
                }
            }
        } else {
            CardGameScreen.dealStage = 1;
            dealToPiles( players, gameMode );
        }
        CardGameScreen.revealed = false;
        startRound( true );
    }

    public static void advanceDiceTurn()
    {
        frameDelay = animDelay;
        CardGameScreen.messageLines = null;
        if( turnPhase == 0 ) {
            dealerSeat = currentPlayer;
            do {
                currentPlayer = (byte)(++currentPlayer % players.length);
                if( dealerSeat == currentPlayer ) {
                    activeSeatCount = 1;
                    startDiceRound();
                    return;
                }
            } while( players[currentPlayer] == null );
            if( players[currentPlayer].phase == 7 ) {
                specialTurn = 1;
            }
            if( players[currentPlayer].computer ) {
                CardGameScreen.phase = 10;
                return;
            }
            players[currentPlayer].target = turnStep + 1;
            CardGameScreen.callAmount = roundCounter;
            CardGameScreen.phase = 11;
            return;
        }
        if( CardGameScreen.playMode == 0 && hero != null && players[dealerSeat] == hero ) {
            for( int i = 0; i < hero.intValues.length; i++ ) {
                if( hero.intValues[i] == 7 ) {
                    hero.intValues[i] = roundCounter;
                }
            }
        }
        pileScores[0] = 0;
        for( int i = 0; i < players.length; i++ ) {
            if( players[i] != null ) {
                for( int j = 0; j < players[i].intValues.length; j++ ) {
                    if( roundCounter == players[i].intValues[j] ) {
                        players[i].booleanValues[j] = true;
                        pileScores[0]++;
                    }
                }
            }
        }
        pileTargets[1][0] = dealerSeat;
        // The claim holds when the count reaches dealerSeat's target. pileTargets[1][0] keeps the
        // claiming seat and pileTargets[0][0] the seat that wins.
        if( pileScores[0] >= players[dealerSeat].target ) {
            pileTargets[0][0] = dealerSeat;
            dealerSeat = currentPlayer;
        } else {
            pileTargets[0][0] = currentPlayer;
        }
        specialTurn = 0;
        playSound( 13 );
        CardGameScreen.phase = 13;
    }

    public static void startDiceRound()
    {
        diceInPlay = 0;
        specialTurn = 0;
        activeSeatCount = 0;
        forced = false;
        animDelay = (GameCanvas.getSetting( 2 ) == 0 ? 1000 : 500) / 90;
        CardGameScreen.waitTicks = 0;
        boolean heroOut = false;
        for( int i = 0; i < players.length; i++ ) {
            if( players[i] != null ) {
                if( players[i].diceCount <= 0 ) {
                    pileTotal += players[i].remaining;
                    if( players[i] == hero ) {
                        heroOut = true;
                    }
                    for( int j = 0; j < CardGameScreen.seatSides.length; j++ ) {
                        if( players[i].side == CardGameScreen.seatSides[j] ) {
                            stored[j] = null;
                            break;
                        }
                    }
                    if( players[i] != hero ) {
                        releaseSprite( ((Game)players[i]).spriteIndex );
                        players[i] = null;
                    }
                    System.gc();
                    playSound( 9 );
                    continue;
                }
                players[i].phase = -1;
                players[i].target = 1;
                ((Game)players[i]).paletteIndex = 0;
                activeSeatCount++;
                diceInPlay += players[i].diceCount;
            }
        }
        if( heroOut ) {
            showResult( false );
            return;
        }
        if( activeSeatCount == 1 ) {
            if( hero == null ) {
                showResult( false );
                return;
            }
            hero.remaining += pileTotal;
            showResult( true );
            return;
        }
        if( ++turnCounter == 0 ) {
            do {
                dealerSeat = (byte)(++dealerSeat % players.length);
            } while( players[dealerSeat] == null );
        }
        currentPlayer = dealerSeat;
        CardGameScreen.callAmount = 1;
        turnStep = 0;
        roundCounter = randomInt( 1, 7 );
        turnPhase = 0;
        if( activeSeatCount > 1 ) {
            Pawn[] pawns;
            if( (pawns = players) != null ) {
                for( int i = 0; i < pawns.length; i++ ) {
                    if( pawns[i] != null && pawns[i].diceCount > 0 ) {
                        pawns[i].intValues = new int[pawns[i].diceCount];
                        pawns[i].booleanValues = new boolean[pawns[i].diceCount];
                        pawns[i].history = new int[9];
                        pawns[i].history[6] = 0;
                        pawns[i].phase = -1;
                        for( int j = 0; j < pawns[i].intValues.length; j++ ) {
                            // In playMode 0 above level 2, each hero die has a 10% chance to be a
                            // 7, which history does not count.
                            if( CardGameScreen.playMode == 0 && hero == pawns[i] && GameCanvas.currentLevel > 2 && randomInt( 0, 100 ) < 10 ) {
                                pawns[i].intValues[j] = 7;
                                continue;
                            } else {
                                pawns[i].intValues[j] = randomInt( 1, 7 );
                            }
                            pawns[i].history[pawns[i].intValues[j] - 1]++;
                            if( pawns[i].history[pawns[i].intValues[j] - 1] > pawns[i].history[6] ) {
                                pawns[i].history[6] = pawns[i].history[pawns[i].intValues[j] - 1];
                                pawns[i].history[7] = pawns[i].intValues[j];
                            }
                        }
                    }
                }
            }
            advanceDiceTurn();
        }
    }

    private static void finishHand( boolean won )
    {
        gameOver = true;
        if( CardGameScreen.playMode != 0 ) {
            GameCanvas screen = Game.canvas;
            screen.setScreen( screen.menuScreen );
            return;
        }
        if( won ) {
            if( CardGameScreen.playMode == 0 ) {
                if( practiceMode == 0 ) {
                    CardGameScreen.bankroll += hero.remaining + extraPoints + pileTotal;
                    extraPoints = 0;
                    if( (CardGameScreen.bankroll -= buyIn) < 0 ) {
                        CardGameScreen.bankroll = 0;
                    }
                }
                if( GameCanvas.currentLevel >= CardGameScreen.unlockedLevel ) {
                    CardGameScreen.savedBankroll = CardGameScreen.bankroll;
                }
            }
            if( GameCanvas.currentLevel + 1 >= CardGameScreen.levelCount ) {
                GameCanvas screen = Game.canvas;
                screen.setScreen( screen.createScreen( 38, null ) );
                return;
            }
            if( CardGameScreen.playMode == 0 ) {
                if( CardGameScreen.levelRank( GameCanvas.currentLevel ) >= CardGameScreen.unlockedLevel ) {
                    if( GameCanvas.currentLevel == 7 && CardGameScreen.sparkStage < 2 ) {
                        CardGameScreen.sparkStage++;
                        CardGameScreen.dialogPages = CardGameScreen.loadTextBlock( 12 + (CardGameScreen.levelCount + CardGameScreen.sparkStage - 1) * 3 + 1, ((Object)GameCanvas.instance).getClass() );
                        Thread.yield();
                        CardGameScreen.resetDialog();
                        CardGameScreen.dialogPage = -1;
                        UiElement item;
                        (item = new UiElement( 0, -1, -1 )).index = 12;
                        GameCanvas.instance.handleAction( item, null );
                        return;
                    }
                    CardGameScreen.unlockedLevel = (byte)(CardGameScreen.levelRank( GameCanvas.currentLevel ) + 1);
                    if( (GameCanvas.currentLevel == 12 || GameCanvas.currentLevel == 7 || GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 9
                            || GameCanvas.currentLevel == 11 || GameCanvas.currentLevel == 8) && hero.trophySlot > 0 ) {
                        CardGameScreen.trophies[hero.trophySlot - 1] = 1;
                    }
                    if( GameCanvas.currentLevel == 12 ) {
                        for( int i = 0; i < CardGameScreen.trophies.length; i++ ) {
                            if( CardGameScreen.trophies[i] == 0 ) {
                                CardGameScreen.unlockedLevel = 12;
                            }
                        }
                    }
                    if( CardGameScreen.altUnlock ) {
                        if( GameCanvas.currentLevel == 8 ) {
                            CardGameScreen.unlocks[6] = 0;
                            CardGameScreen.unlocks[9] = 1;
                        } else if( GameCanvas.currentLevel == 9 ) {
                            CardGameScreen.unlocks[6] = 1;
                        } else if( GameCanvas.currentLevel == 6 ) {
                            CardGameScreen.unlocks[7] = 1;
                        } else if( GameCanvas.currentLevel == 7 ) {
                            CardGameScreen.unlocks[10] = 1;
                        } else {
                            CardGameScreen.unlocks[GameCanvas.currentLevel + 1] = 1;
                        }
                    } else {
                        if( GameCanvas.currentLevel == 5 ) {
                            CardGameScreen.unlocks[8] = 1;
                        } else if( GameCanvas.currentLevel == 6 ) {
                            CardGameScreen.unlocks[8] = 0;
                        }
                        CardGameScreen.unlocks[GameCanvas.currentLevel + 1] = 1;
                    }
                }
                if( GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 5 ) {
                    CardGameScreen.unlocks[GameCanvas.currentLevel] = 0;
                }
            }
            GameCanvas screen = Game.canvas;
            screen.setScreen( screen.createScreen( 20, null ) );
            return;
        }
        if( CardGameScreen.playMode == 0 && practiceMode == 0 && (CardGameScreen.bankroll -= CardGameScreen.levelBuyIns[GameCanvas.currentLevel]) < 0 ) {
            CardGameScreen.bankroll = 0;
        }
        playSound( 8 );
        GameCanvas screen = Game.canvas;
        screen.setScreen( screen.createScreen( 26, null ) );
    }

    private static void setupSparkOpponents()
    {
        actionTable = new byte[] { 3, 0, 2, 4, 3, 0, 2, 4, 7, 6, 8, 9 };
        for( int i = 0; i < players.length; i++ ) {
            if( players[i] != null ) {
                if( players[i].side == 2 ) {
                    ((Game)players[i]).copyFrom( sprites[19] );
                    players[i].faceIndex = 50;
                    acquireSprite( 19 );
                    unloadUnusedImages();
                    players[i].applyLayout( CardGameScreen.layoutIndex );
                } else if( players[i].side == 3 ) {
                    ((Game)players[i]).copyFrom( sprites[11] );
                    players[i].faceIndex = 37;
                    acquireSprite( 11 );
                    unloadUnusedImages();
                    players[i].applyLayout( CardGameScreen.layoutIndex );
                }
            }
        }
    }

    private static void showResult( boolean won )
    {
        lastResult = won;
        CardGameScreen.dialogPage = 0;
        CardGameScreen.dialogPages = null;
        if( won ) {
            playSound( 3 );
        } else {
            playSound( 2 );
        }
        if( CardGameScreen.playMode == 0 ) {
            boolean lastTrophy = false;
            if( gameMode == 4 ) {
                if( GameCanvas.currentLevel == 7 ) {
                    if( won ) {
                        hero.trophySlot = 2;
                    }
                } else if( GameCanvas.currentLevel == 12 ) {
                    if( won ) {
                        for( int i = CardGameScreen.trophies.length - 1; i >= 0; i-- ) {
                            if( CardGameScreen.trophies[i] == 0 ) {
                                hero.trophySlot = i + 1;
                                if( i == 0 ) {
                                    lastTrophy = true;
                                }
                                break;
                            }
                        }
                    } else {
                        for( int i = 0; i < CardGameScreen.trophies.length; i++ ) {
                            if( CardGameScreen.trophies[i] == 1 ) {
                                CardGameScreen.trophies[i] = 0;
                                break;
                            }
                        }
                    }
                }
            }
            if( GameCanvas.currentLevel == 4 && won ) {
                hero.trophySlot = 3;
            }
            if( GameCanvas.currentLevel == 7 && CardGameScreen.sparkStage > 0 ) {
                CardGameScreen.dialogPages = CardGameScreen.loadTextBlock( 12 + (CardGameScreen.levelCount + CardGameScreen.sparkStage - 1) * 3 + (won ? 2 : 3), ((Object)canvas).getClass() );
            } else if( (GameCanvas.currentLevel != 12 || lastTrophy) && GameCanvas.currentLevel >= CardGameScreen.unlockedLevel ) {
                CardGameScreen.dialogPages = CardGameScreen.loadTextBlock( 12 + GameCanvas.currentLevel * 3 + (won ? 2 : 3), ((Object)canvas).getClass() );
            }
            Thread.yield();
            if( CardGameScreen.dialogPages == null || CardGameScreen.dialogPages.length == 0 ) {
                CardGameScreen.dialogPages = new String[1];
                if( won ) {
                    if( GameCanvas.currentLevel == 12 && GameCanvas.currentLevel >= CardGameScreen.unlockedLevel ) {
                        CardGameScreen.dialogPages[0] = GameCanvas.textTable[128];
                    } else {
                        CardGameScreen.dialogPages[0] = GameCanvas.textTable[124];
                    }
                } else {
                    CardGameScreen.dialogPages[0] = GameCanvas.textTable[125];
                }
            }
            if( CardGameScreen.dialogPages != null && CardGameScreen.dialogPages.length > 0 ) {
                CardGameScreen.phase = 23;
                CardGameScreen.resetDialog();
                showMessage( CardGameScreen.formatText( CardGameScreen.dialogPages[CardGameScreen.dialogPage] ), -1, -1 );
                pendingAction = 1;
                return;
            }
            finishHand( won );
            return;
        }
        CardGameScreen.phase = 23;
        showMessage( GameCanvas.textTable[won ? 124 : 125], -1, -1 );
        pendingAction = 1;
    }

    public static void showMessage( String text, int x, int style )
    {
        pendingAction = -1;
        dialogHeight = Game.getFontHeight( 2 ) + 2;
        if( style == -1 ) {
            dialogHeight <<= 2;
            scrollStep = 4;
            if( (dialogY = GameCanvas.height - CardGameScreen.panelHeight - 5 * Game.getFontHeight( 2 )) < GameCanvas.height / 2 ) {
                dialogY = GameCanvas.height / 2 - 2 * Game.getFontHeight( 2 );
            }
        } else if( style == 1 ) {
            dialogY = 2;
            dialogHeight <<= 1;
            scrollStep = 2;
        } else if( style != 3 && style != 4 ) {
            dialogHeight *= 3;
            scrollStep = 3;
            dialogY = GameCanvas.height - 5 * Game.getFontHeight( 2 ) - 15;
        } else {
            dialogHeight <<= 2;
            if( style == 3 ) {
                dialogY = CardGameScreen.screenHeight - CardGameScreen.panelHeight - dialogHeight - 4 - 9;
            } else {
                dialogY = 2;
            }
            scrollStep = 4;
        }
        dialogTick = 0;
        dialogLines = wrapText( text, -1, 2 );
    }

    /**
     * Clears pause, so queued and repeated keys are accepted again.
     */
    public static void resumeGame()
    {
        Game.pendingCommand = -1;
        Game.pause = false;
    }

    public static void pauseGame()
    {
        Game.pendingCommand = -1;
        Game.pause = true;
    }

    public static void queueAction( int keyCode )
    {
        if( Game.pause ) {
            return;
        }
        Game.pendingCommand = Game.mapKeyToAction( keyCode );
    }

    public static void queueRepeatedKey( int keyCode )
    {
        if( Game.pause ) {
            return;
        }
        if( CardGameScreen.phase == 0 && (gameMode != 6 && CardGameScreen.dealStage == 2 || gameMode == 6 && CardGameScreen.dealStage == 0) ) {
            Game.betStep = 10 * (Game.difficulty >= 100 ? 10 : 1);
            Game.pendingCommand = Game.mapKeyToAction( keyCode );
        }
    }

    public static void resetBetStep()
    {
        if( Game.pause ) {
            return;
        }
        if( CardGameScreen.phase == 0 && (gameMode != 6 && CardGameScreen.dealStage == 2 || gameMode == 6 && CardGameScreen.dealStage == 0) ) {
            if( Game.difficulty >= 100 ) {
                Game.betStep = 10;
                return;
            }
            Game.betStep = 1;
        }
    }

    public void loadGame()
    {
        try {
            CardGameScreen.phase = -1;
            GMIDlet.images[9] = null;
            CardGameScreen.screenWidth = GameCanvas.width;
            CardGameScreen.screenHeight = GameCanvas.height;
            CardGameScreen.centerX = CardGameScreen.screenWidth / 2;
            int centerY = CardGameScreen.screenHeight / 2;
            CardGameScreen.cursorIndex = 0;
            turnCounter = -1;
            bettingRound = -1;
            pileTotal = 0;
            CardGameScreen.revealed = false;
            animDelay = (GameCanvas.getSetting( 2 ) == 0 ? 1000 : 500) / 90;
            if( GameCanvas.getSetting( 3 ) != 0 ) {
                hideOpponent = true;
            } else {
                hideOpponent = false;
            }
            if( CardGameScreen.playMode == 3 ) {
                if( CardGameScreen.settings[4] != 0 ) {
                    hideOpponent = true;
                } else {
                    hideOpponent = false;
                }
            } else if( CardGameScreen.playMode == 4 || CardGameScreen.playMode == 5 ) {
                hideOpponent = true;
            }
            stopAudio();
            CardGameScreen.loadingState = 3;
            activeGame = this;
            canvas.repaintScreen();
            Game.ruleFlags = 0;
            activeSeatCount = 1;
            allInCount = 0;
            wildCard = -1;
            practiceMode = 0;
            if( GameCanvas.currentLevel != 7 ) {
                CardGameScreen.sparkStage = 0;
            }
            actionTable = null;
            actionTable = new byte[] { 2, 3, 4, 6, 2, 3, 4, 6, 9, 10, 10, 11 };
            introMode = 1;
            if( CardGameScreen.playMode != 0 ) {
                CardGameScreen.dialogPages = null;
            }
            if( CardGameScreen.playMode == 0 || CardGameScreen.playMode == 1 || CardGameScreen.playMode == 2 ) {
                introMode = 0;
                DataInputStream in;
                skipHeaders( in = new DataInputStream( ((Object)this).getClass().getResourceAsStream( "/lv" ) ), GameCanvas.currentLevel );
                byte heroSprite = in.readByte();
                if( (gameMode = in.readByte()) == 4 ) {
                    hideOpponent = true;
                }
                difficulty = CardGameScreen.levelBlinds[GameCanvas.currentLevel];
                buyIn = CardGameScreen.levelBuyIns[GameCanvas.currentLevel];
                players[0] = new Pawn( heroSprite, 0, 0, buyIn );
                ((Game)(hero = players[0])).startPlaying();
                ((Game)hero).setVisible( true );
                acquireSprite( heroSprite );
                int len = in.readShort();
                while( --len >= 0 ) {
                    switch( in.readByte() ) {
                        case 0:
                            Game.ruleFlags = in.readByte();
                            break;
                        case 1:
                            in.readByte();
                            break;
                        case 2:
                            practiceMode = in.readByte();
                            break;
                        case 3:
                            in.readByte();
                            break;
                        case 4:
                            in.readByte();
                            break;
                        case 5:
                            actionTable = new byte[in.readShort()];
                            for( int i = 0; i < actionTable.length; i++ ) {
                                actionTable[i] = in.readByte();
                            }
                            break;
                        case 6:
                            in.readByte();
                            break;
                        case 7:
                            introMode = in.readByte();
                            break;
                        default:
                            break;
                    }
                }
                short npcCount = in.readShort();
                for( int i = 0; i < npcCount; i++ ) {
                    Pawn npc;
                    (npc = new Pawn()).readItemAttributes( in );
                    if( GameCanvas.currentLevel == 3 ) {
                        npc.side = 3;
                        ((Game)npc).spriteIndex = 9;
                    }
                    acquireSprite( ((Game)npc).spriteIndex );
                    players[npc.side] = npc;
                    ((Game)players[npc.side]).startAnimation( 0 );
                    ((Game)players[npc.side]).startPlaying();
                    ((Game)players[npc.side]).setVisible( true );
                    activeSeatCount++;
                }
                if( GameCanvas.currentLevel == 7 && CardGameScreen.sparkStage == 1 ) {
                    setupSparkOpponents();
                }
                in.close();
                System.gc();
            }
            CardGameScreen.loadingState = 4;
            canvas.repaintScreen();
            CardGameScreen.loadingState = 5;
            canvas.repaintScreen();
            CardGameScreen.loadingState = 6;
            canvas.repaintScreen();
            CardGameScreen.loadingState = 7;
            canvas.repaintScreen();
            GameCanvas.instance.loadImage( "/tb1", 10, true );
            GameCanvas.instance.loadImage( "/tb1R", 11, true );
            if( gameMode == 4 ) {
                CardGameScreen.cursorIndex = -1;
                if( CardGameScreen.hud == null ) {
                    CardGameScreen.hud = new Game( sprites[CardGameScreen.hudSprite] );
                    acquireSprite( CardGameScreen.hudSprite );
                }
                CardGameScreen.hud.startPlaying();
                CardGameScreen.hud.active = true;
            }
            unloadUnusedImages();
            CardGameScreen.loadingState = 8;
            canvas.repaintScreen();
            if( difficulty >= 100 ) {
                betStep = 10;
            } else {
                betStep = 1;
            }
            if( gameMode == 3 ) {
                roundLimit = 1;
            } else if( gameMode == 5 ) {
                roundLimit = 2;
            } else {
                roundLimit = 4;
            }
            CardGameScreen.layoutIndex = 0;
            if( CardGameScreen.playMode != 4 && CardGameScreen.playMode != 5 ) {
                if( activeSeatCount > 5 ) {
                    CardGameScreen.layoutIndex = 0;
                    for( int i = 0; i < players.length; i++ ) {
                        if( players[i] != null && players[i].side == 4 ) {
                            CardGameScreen.layoutIndex = 5;
                            break;
                        }
                    }
                } else if( activeSeatCount == 5 ) {
                    CardGameScreen.layoutIndex = 4;
                } else if( activeSeatCount > 2 ) {
                    CardGameScreen.layoutIndex = 1;
                    boolean hasSideTwo = false;
                    boolean hasSideThree = false;
                    for( int i = 0; i < players.length; i++ ) {
                        if( players[i] != null ) {
                            if( players[i].side == 2 ) {
                                hasSideTwo = true;
                            }
                            if( players[i].side == 3 ) {
                                hasSideThree = true;
                            }
                        }
                    }
                    if( hasSideTwo || hasSideThree ) {
                        CardGameScreen.layoutIndex = 4;
                    }
                } else {
                    CardGameScreen.layoutIndex = 1;
                }
            }
            CardGameScreen.initLayout( CardGameScreen.layoutIndex, true );
            CardGameScreen.potCount = 0;
            CardGameScreen.overlay = null;
            if( CardGameScreen.playMode != 0 && CardGameScreen.playMode != 1 && CardGameScreen.playMode != 2 ) {
                showMessage( GameCanvas.textTable[gameMode == 4 ? 94 : 93], -1, 0 );
                pendingAction = 0;
                if( gameMode == 4 ) {
                    CardGameScreen.phase = 14;
                } else {
                    CardGameScreen.phase = 2;
                }
            } else {
                CardGameScreen.messageLines = wrapText( GameCanvas.textTable[GameCanvas.currentLevel], CardGameScreen.screenWidth - 8, 0 );
                CardGameScreen.phase = 9;
            }
            stored = new Pawn[8];
            shadows = new Game[8];
            for( int i = 0; i < CardGameScreen.seatSides.length; i++ ) {
                for( int j = 0; j < players.length; j++ ) {
                    if( players[j] != null && players[j].side == CardGameScreen.seatSides[i] ) {
                        stored[i] = players[j];
                        shadows[i] = new Game( sprites[((Game)stored[i]).spriteIndex] );
                        shadows[i].startPlaying();
                        shadows[i].active = true;
                        shadows[i].startAnimation( 1 );
                    }
                }
            }
            CardGameScreen.loadingState = 9;
            canvas.repaintScreen();
            tickCount = 0;
            active = false;
            return;
        } catch( Exception error ) {
            return;
        }
    }

    public static void releaseResources()
    {
        Game.activeGame = null;
        GMIDlet.images[27] = null;

        for( int i = 0; i < Game.players.length; i++ ) {
            if( Game.players[i] != null ) {
                Game.releaseSprite( ((Game)Game.players[i]).spriteIndex );
                Game.players[i] = null;
            }
        }

        if( Game.stored != null ) {
            for( int i = 0; i < Game.stored.length; i++ ) {
                if( Game.stored[i] != null ) {
                    Game.releaseSprite( ((Game)Game.stored[i]).spriteIndex );
                    Game.stored[i] = null;
                }
            }
        }

        if( Game.shadows != null ) {
            for( int i = 0; i < Game.shadows.length; i++ ) {
                if( Game.shadows[i] != null ) {
                    Game.releaseSprite( Game.shadows[i].spriteIndex );
                    Game.shadows[i] = null;
                }
            }
        }

        if( Game.sprites != null ) {
            for( int i = 0; i < Game.sprites.length; i++ ) {
                if( Game.sprites[i] != null ) {
                    int baseIndex = Game.sprites[i].spriteIndex;
                    if( (CardGameScreen.overlay == null || CardGameScreen.overlay.spriteIndex != baseIndex) &&
                            (CardGameScreen.hud == null || CardGameScreen.hud.spriteIndex != baseIndex) ) {
                        Game.releaseSprite( Game.sprites[i].spriteIndex );
                    }
                }
            }
        }

        Game.unloadUnusedImages();

        if( (GameCanvas.currentLevel != 7 || GameCanvas.currentLevel == 7 && CardGameScreen.sparkStage > 2) &&
                CardGameScreen.unlocks[2] == 1 ) {
            CardGameScreen.dialogPages = null;
        }

        Game.dialogLines = null;
        Game.gameOver = false;
        Game.handCards = null;
        Game.pendingAction = -1;
        Game.deckPosition = 0;
        System.gc();
        Thread.yield();
    }

    public static void processPending()
    {
        boolean closeDialog = false;

        if( Game.pendingCommand != -1 ) {
            if( Game.pendingCommand == 8 ) {
                if( (Game.scrollIndex -= Game.scrollStep) < 0 ) {
                    Game.scrollIndex = 0;
                }
            } else if( Game.pendingCommand != 7 && Game.pendingCommand != 6 ) {
                if( Game.pendingCommand == 9 ) {
                    closeDialog = true;
                }
            } else if( Game.scrollIndex + Game.scrollStep < Game.dialogLines.length ) {
                Game.scrollIndex += Game.scrollStep;
            } else {
                closeDialog = true;
            }

            Game.pendingCommand = -1;
        }

        if( closeDialog ) {
            Game.scrollIndex = 0;
            Game.dialogLines = null;
            Game.dialogHeight = -1;
            Game.scrollStep = 4;
            CardGameScreen.overlay = null;
            CardGameScreen.dialogPages = null;

            if( Game.pendingAction == 1 ) {
                Game.pendingAction = -1;
                Game.finishHand( Game.lastResult );
                return;
            }
            if( Game.pendingAction == 0 ) {
                CardGameScreen.handleAction( 4 );
                return;
            }
            if( Game.pendingAction == 2 ) {
                // pendingAction 2 counts a round; reaching roundLimit - 1 ends the hand.
                if( ++Game.bettingRound >= Game.roundLimit - 1 ) {
                    CardGameScreen.roundOver = true;
                    CardGameScreen.messageLines = null;
                    return;
                }
                CardGameScreen.messageLines = Game.wrapText( GameCanvas.textTable[92], -1, 0 );
            }
        }
    }

    public boolean advanceFrame()
    {
        if( !active && tickCount > 1 ) {
            active = true;
            canvas.setScreen( (Game)null );
            canvas.repaintScreen();
            playSound( 0 );
        }

        long ms = System.currentTimeMillis();
        tickCount++;
        if( !pause ) {
            CardGameScreen.handleAction( pendingCommand );
            pendingCommand = -1;

            if( dialogLines != null ) {
                canvas.repaintScreen();
                synchronized( this ) {
                    try {
                        wait( 70L );
                    } catch( Exception ex ) {
                    }
                }
                return gameOver;
            }

            switch( CardGameScreen.phase ) {
                case 1:
                    if( --frameDelay == 0 ) {
                        if( players[currentPlayer] != null ) {
                            if( gameMode == 3 ) {
                                players[currentPlayer].planMove();
                            } else if( gameMode == 5 ) {
                                players[currentPlayer].pickAction();
                            } else if( gameMode == 6 ) {
                                players[currentPlayer].checkReserve();
                            } else {
                                players[currentPlayer].evaluate();
                            }
                            players[currentPlayer].mark = 22;
                        }
                        advanceState();
                    }
                    break;
                case 2:
                    if( gameMode == 6 && turnCounter > 0 && ++CardGameScreen.waitTicks > 25 ) {
                        CardGameScreen.handleAction( 4 );
                    }
                    break;
                case 6:
                    if( gameMode == 5 && !revealDone ) {
                        if( --frameDelay <= 0 ) {
                            do {
                                currentPlayer = (byte)(++currentPlayer % players.length);
                                frameDelay = 22;
                                if( currentPlayer == dealerSeat ) {
                                    revealDone = true;
                                    break;
                                }
                            } while( players[currentPlayer] == null || players[currentPlayer].phase == 0 );
                        }
                        break;
                    }
                    revealDone = true;
                    break;
                case 10:
                    if( --frameDelay == 0 ) {
                        if( players[currentPlayer] != null ) {
                            players[currentPlayer].chooseMove();
                        }
                        advanceDiceTurn();
                    }
                    break;
                case 15:
                    if( ++CardGameScreen.waitTicks > 25 ) {
                        CardGameScreen.hud.stopAnimation();
                        startDiceRound();
                    }
                    break;
                case 16:
                    if( activeSeatCount != allInCount || bettingRound >= roundLimit || CardGameScreen.roundOver || activeSeatCount <= 1 ) {
                        frameDelay--;
                    }
                    if( frameDelay < 0 ) {
                        frameDelay = 0;
                        distributeScores();
                        if( gameMode == 5 && activeSeatCount > 1 ) {
                            revealDone = false;
                            currentPlayer = dealerSeat;
                        } else {
                            revealDone = true;
                        }
                        CardGameScreen.revealed = true;
                        CardGameScreen.phase = 6;
                    }
                    break;
                default:
                    break;
            }
            canvas.repaintScreen();
        }
        long buffer;
        if( (buffer = ms + 90L - System.currentTimeMillis()) > 0L ) {
            synchronized( this ) {
                try {
                    wait( buffer );
                } catch( InterruptedException ex ) {
                }
            }
        } else {
            Thread.yield();
        }
        return gameOver;
    }

    private static int mapKeyToAction( int keyCode )
    {
        if( Game.dialogLines != null ) {
            if( keyCode == -1 || keyCode == 50 ) {
                return 8;
            }
            if( keyCode == -2 || keyCode == 56 ) {
                return 7;
            }
            if( keyCode == -5 || keyCode == -10 || keyCode == 53 ) {
                return 6;
            }
            if( keyCode == -7 ) {
                return 9;
            }
            return -1;
        }

        if( keyCode == -3 ) {
            return 2;
        }
        if( keyCode == -4 ) {
            return 3;
        }
        if( keyCode == -1 ) {
            return 0;
        }
        if( keyCode == -2 ) {
            return 1;
        }
        if( keyCode == -5 || keyCode == -10 ) {
            return 4;
        }
        if( keyCode == -7 ) {
            if( Game.hero.phase == 0 && CardGameScreen.phase != 6 ) {
                return 11;
            }
            return 10;
        }
        if( keyCode == 42 ) {
            return 12;
        }
        switch( keyCode ) {
            case 48:
                return 5;
            case 49:
            case 52:
                return 2;
            case 50:
                return 0;
            case 51:
            case 54:
                return 3;
            case 53:
                return 4;
            case 56:
                return 1;
            default:
                return -1;
        }
    }

    public static void restartAnimation( Game frame )
    {
        frame.startAnimation( 0 );
    }

    private static void dealToPiles( Pawn[] piles, int mode )
    {
        if( piles == null ) {
            return;
        }

        if( (Game.ruleFlags & 2) == 2 ) {
            if( Game.wildCard < 0 ) {
                Game.wildCard = 12;
            }
        } else {
            Game.wildCard = -1;
        }

        Game.shuffledDeck = Game.shuffle( Game.shuffledDeck );

        switch( mode ) {
            case 0:
            case 1:
            case 2:
                Game.handCards = new int[5];
                for( int i = 0; i < 5; i++ ) {
                    int card;
                    if( (card = Game.shuffledDeck[Game.deckPosition++]) == Game.wildCard ) {
                        card = Game.shuffledDeck[Game.deckPosition++];
                    }
                    Game.handCards[i] = card;
                }
                for( int i = 0; i < piles.length; i++ ) {
                    if( piles[i] != null ) {
                        if( mode != 2 && mode != 1 ) {
                            piles[i].intValues = new int[2];
                            piles[i].booleanValues = new boolean[2];
                            for( int j = 0; j < 2; j++ ) {
                                int card;
                                if( (card = Game.shuffledDeck[Game.deckPosition++]) == Game.wildCard ) {
                                    card = Game.shuffledDeck[Game.deckPosition++];
                                }
                                piles[i].intValues[j] = card;
                            }
                            piles[i].history = Game.rankHand( piles[i].intValues, Game.handCards );
                        } else {
                            piles[i].intValues = new int[4];
                            piles[i].booleanValues = new boolean[4];
                            for( int j = 0; j < 4; j++ ) {
                                int card;
                                if( (card = Game.shuffledDeck[Game.deckPosition++]) == Game.wildCard ) {
                                    card = Game.shuffledDeck[Game.deckPosition++];
                                }
                                piles[i].intValues[j] = card;
                            }
                            piles[i].history = Game.rankOmahaHand( piles[i].intValues, Game.handCards, false );
                            piles[i].lowHand = 0;
                        }
                    }
                }
                return;
            case 5:
                Game.handCards = null;
                Game.wildCard = -1;
                CardGameScreen.dealStage = 1;
                for( int i = 0; i < piles.length; i++ ) {
                    if( piles[i] != null ) {
                        piles[i].intValues = new int[5];
                        piles[i].booleanValues = new boolean[5];
                        piles[i].intValues[0] = Game.shuffledDeck[Game.deckPosition++];
                        piles[i].intValues[1] = Game.shuffledDeck[Game.deckPosition++];
                        piles[i].intValues[2] = Game.shuffledDeck[Game.deckPosition++];
                        piles[i].intValues[3] = Game.shuffledDeck[Game.deckPosition++];
                        piles[i].intValues[4] = Game.shuffledDeck[Game.deckPosition++];
                        piles[i].history = Game.rankHand( piles[i].intValues, null );
                    }
                }
                break;
            default:
                break;
        }
    }

    public static int drawCard( int suit, int rank )
    {
        if( Game.shuffledDeck == null ) {
            return -1;
        }

        int tries = 0;
        int index = Game.randomInt( 0, 52 );
        do {
            if( Game.shuffledDeck[index] != -1 && (suit == Game.shuffledDeck[index] / 13 || suit == -1)
                    && (rank == Game.shuffledDeck[index] % 13 || rank == -1) ) {
                int card = Game.shuffledDeck[index];
                Game.shuffledDeck[index] = -1;
                return card;
            }
            index++;
            index %= 52;
            tries++;
        } while( tries <= Game.shuffledDeck.length );

        return -1;
    }

    private static int pickHandType( int tier )
    {
        int idx = 0;
        int roll;
        if( (roll = Game.randomInt( 0, 100 )) < Pawn.probabilities[0][tier] ) {
            idx = 0;
        } else if( roll < Pawn.probabilities[1][tier] ) {
            idx = 1;
        } else if( roll < Pawn.probabilities[2][tier] ) {
            idx = 2;
        } else if( roll < Pawn.probabilities[3][tier] ) {
            idx = 3;
        } else if( roll < Pawn.probabilities[4][tier] ) {
            idx = 4;
        } else if( roll < Pawn.probabilities[5][tier] ) {
            idx = 5;
        } else if( roll < Pawn.probabilities[6][tier] ) {
            idx = 6;
        } else if( roll < Pawn.probabilities[7][tier] ) {
            idx = 7;
        } else if( roll < Pawn.probabilities[8][tier] ) {
            idx = 8;
        }
        return idx;
    }

    private static int[] shuffle( int[] array )
    {
        for( int i = 0; i < array.length; i++ ) {
            array[i] = i;
        }

        for( int i = 0; i < array.length; i++ ) {
            int r = i + Game.randomInt( 0, array.length - i );
            int tmp = array[r];
            array[r] = array[i];
            array[i] = tmp;
        }

        Game.deckPosition = 0;

        return array;
    }

    public static int randomInt( int start, int end )
    {
        if( start == end ) {
            return 0;
        }

        int range;
        if( start > end ) {
            range = start - end;
        } else {
            range = end - start;
        }
        return (start > end ? end : start) + Math.abs( Game.random.nextInt() % range );
    }

    public static void scoreMove( int result )
    {
        int bounty = hero.counter + players[dealerSeat].counter;
        bestScore = 0;
        bestScoreOwner = -1;

        for( int i = 0; i < pileScores.length; i++ ) {
            pileScores[i] = 0;
        }

        switch( result ) {
            case 0:
            case 2:
                if( result == 2 ) {
                    bestScoreOwner = players[dealerSeat].side;
                } else {
                    bestScore = 1;
                }
                hero.remaining += bounty;
                pileScores[0] += bounty;
                ((Game)players[dealerSeat]).startAnimation( 2 );
                break;
            case 1:
                bestScoreOwner = 0;
                players[dealerSeat].remaining += bounty;
                pileScores[dealerSeat] += bounty;
                players[dealerSeat].counter -= bounty / 2;
                hero.counter -= bounty / 2;
                ((Game)players[dealerSeat]).startAnimation( 1 );
                break;
            case 3:
                if( hero.history[2] <= players[dealerSeat].history[2] ) {
                    if( hero.history[2] < players[dealerSeat].history[2] ) {
                        players[dealerSeat].remaining += bounty;
                        pileScores[dealerSeat] += bounty;
                        ((Game)players[dealerSeat]).startAnimation( 1 );
                        break;
                    }
                    hero.remaining += bounty / 2;
                    pileScores[0] += bounty / 2;
                    players[dealerSeat].remaining += bounty / 2;
                    pileScores[dealerSeat] += bounty / 2;
                    break;
                }
                // the hero's hand is higher: pay out as a win
            case 4:
                hero.remaining += bounty;
                pileScores[0] += bounty;
                ((Game)players[dealerSeat]).startAnimation( 2 );
                break;
            default:
                break;
        }

        CardGameScreen.revealed = true;
        CardGameScreen.phase = 6;
    }

    private static void distributeScores()
    {
        if( CardGameScreen.playMode == 5 && players[0] != null ) {
            hero = players[0];
        }

        bestScore = 0;
        bestScoreOwner = -1;

        for( int i = 0; i < pileTargets.length; i++ ) {
            for( int j = 0; j < pileTargets[i].length; j++ ) {
                pileTargets[i][j] = -1;
            }
        }

        for( int i = 0; i < pileScores.length; i++ ) {
            pileScores[i] = 0;
        }

        if( gameMode == 5 ) {
            for( int i = 0; i < players.length; i++ ) {
                if( players[i] != null && i != dealerSeat ) {
                    int bounty = players[i].counter;
                    // Mode 5 settles each seat against the dealer. A tie refunds the
                    // seat's bet. A better hand gets its bet plus a fine of (type + 1) × 3 ×
                    // difficulty taken from the dealer; type 2 at difficulty 10 pays 90. Otherwise
                    // the dealer takes the bet.
                    if( players[i].phase != 0 && players[i].history[0] >= players[dealerSeat].history[0] ) {
                        if( players[i].history[0] == players[dealerSeat].history[0] ) {
                            players[i].remaining += bounty;
                            pileScores[i] += bounty;
                        } else {
                            int fine = (players[i].history[1] + 1) * (3 * difficulty);
                            players[dealerSeat].remaining -= fine;
                            pileScores[i] += bounty + fine;
                            players[i].remaining += bounty + fine;
                            playSound( 13 );
                        }
                    } else {
                        players[dealerSeat].remaining += bounty;
                        pileScores[dealerSeat] += bounty;
                    }
                }
            }
            return;
        }

        // collect the distinct bets of the players still in the hand
        int[] bets = new int[8];
        int count = 0;
        for( byte p = 0; p < players.length; p++ ) {
            if( players[p] != null && players[p].phase != 0 ) {
                boolean unique = true;
                for( int j = count; j >= 0; j-- ) {
                    if( players[p].counter == bets[j] ) {
                        unique = false;
                    }
                }
                if( unique ) {
                    bets[count] = players[p].counter;
                    count++;
                }
            }
        }

        int[] sorted = bets;
        int numBets;
        if( (numBets = bets.length) > 1 ) {
            boolean swapped;
            do {
                swapped = false;
                numBets--;
                for( int j = 0; j < numBets; j++ ) {
                    if( sorted[j] > sorted[j + 1] ) {
                        int tmp = sorted[j];
                        sorted[j] = sorted[j + 1];
                        sorted[j + 1] = tmp;
                        swapped = true;
                    }
                }
            } while( swapped );
        }

        // each distinct bet level forms a side pot
        int paidLevel = 0;
        for( int level = 0; level < bets.length; level++ ) {
            if( bets[level] > 0 ) {
                int delta = bets[level] - paidLevel;
                int pot = 0;
                int contenders = 0;
                for( byte p = 0; p < players.length; p++ ) {
                    if( players[p] != null ) {
                        if( players[p].phase == 0 && players[p].counter > 0 ) {
                            if( players[p].counter > bets[level] ) {
                                pot += delta;
                            } else {
                                pot += players[p].counter - paidLevel;
                                players[p].counter = 0;
                            }
                        } else if( players[p].counter >= bets[level] ) {
                            pot += delta;
                            pileTargets[level][contenders] = p;
                            contenders++;
                        }
                    }
                }
                paidLevel += delta;
                int bestRank = 0;
                for( byte b = 0; b < pileTargets[level].length; b++ ) {
                    if( pileTargets[level][b] != -1 && players[pileTargets[level][b]].history[0] > bestRank ) {
                        bestRank = players[pileTargets[level][b]].history[0];
                    }
                }
                if( bestRank > bestScore ) {
                    bestScore = bestRank;
                }
                int winners = 0;
                for( byte b = 0; b < pileTargets[level].length; b++ ) {
                    if( pileTargets[level][b] != -1 ) {
                        if( players[pileTargets[level][b]].history[0] == bestRank ) {
                            winners++;
                        } else if( gameMode == 2 ) {
                            // low hand check
                            byte[] targets = pileTargets[level];
                            byte m = pileTargets[level][b];
                            int lowBoard = 0;
                            for( int k = 0; k < handCards.length; k++ ) {
                                if( handCards[k] % 13 <= 6 ) {
                                    lowBoard++;
                                }
                            }
                            int lowValue;
                            lowCheck: {
                                // A low share needs at least three board cards and two hole cards
                                // of rank 6 or below, the same ranks rankOmahaHand accepts in low
                                // mode.
                                if( lowBoard < 3 ) {
                                    lowValue = -1;
                                } else {
                                    int lowHole = 0;
                                    for( int k = 0; k < players[m].intValues.length; k++ ) {
                                        if( players[m].intValues[k] % 13 <= 6 ) {
                                            lowHole++;
                                        }
                                    }
                                    if( lowHole < 2 ) {
                                        lowValue = -1;
                                    } else {
                                        int[] low = rankOmahaHand( players[m].intValues, handCards, true );
                                        players[m].lowHand = low[0];
                                        if( players[m].lowHand > 0 ) {
                                            for( int k = 0; k < targets.length; k++ ) {
                                                int[] other;
                                                if( k != m && targets[k] != -1 && players[targets[k]].history[0] != bestRank
                                                        && (other = rankOmahaHand( players[targets[k]].intValues, handCards, true ))[0] > 0
                                                        && other[0] < players[m].lowHand ) {
                                                    lowValue = -1;
                                                    break lowCheck;
                                                }
                                            }
                                            lowValue = players[m].lowHand;
                                        } else {
                                            lowValue = -1;
                                        }
                                    }
                                }
                            }
                            if( lowValue > 0 ) {
                                winners++;
                                if( lowValue < bestScoreOwner || bestScoreOwner == -1 ) {
                                    bestScoreOwner = lowValue;
                                }
                            } else {
                                pileTargets[level][b] = -1;
                            }
                        } else {
                            pileTargets[level][b] = -1;
                        }
                    }
                }
                int winnings = pot / winners;
                extraPoints += pot % winners;
                for( byte b = 0; b < pileTargets[level].length; b++ ) {
                    if( pileTargets[level][b] != -1 ) {
                        players[pileTargets[level][b]].remaining += winnings;
                        pileScores[pileTargets[level][b]] += winnings;
                    }
                }
            }
        }
        if( bestScore == hero.history[0] ) {
            playSound( 13 );
        }
    }

    public static int[] rankHand( int[] values, int[] hand )
    {
        int[] history = new int[9];
        for( int i = 0; i < history.length; i++ ) {
            history[i] = -1;
        }

        int valueLength = 0;
        if( hand != null ) {
            valueLength = hand.length;
        }
        if( values != null ) {
            valueLength += values.length;
        }
        if( valueLength == 0 ) {
            return history;
        }

        int[] combined = new int[valueLength];
        if( values != null ) {
            System.arraycopy( values, 0, combined, 0, values.length );
        }
        if( hand != null ) {
            System.arraycopy( hand, 0, combined, values.length, hand.length );
        }

        for( int i = 0; i < combined.length; i++ ) {
            if( combined[i] == -1 ) {
                return history;
            }
        }

        boolean hasStraight = false;
        boolean hasFlush = false;
        byte k = (byte)(combined.length > 5 ? 5 : combined.length);
        byte[] valueCounts = new byte[6];
        byte[] rankCounts = new byte[13];
        byte[][] indexes = new byte[6][2];
        byte highestValue = 0;
        byte[] suits = new byte[4];
        byte lastSuit = 0;
        for( int i = 0; i < combined.length; i++ ) {
            int card = combined[i];
            byte rank = (byte)(card % 13);
            byte suit = (byte)(card / 13);
            rankCounts[rank]++;
            valueCounts[rankCounts[rank]]++;
            if( rankCounts[rank] != 0 ) {
                valueCounts[rankCounts[rank] - 1]--;
            }
            if( ++suits[suit] >= 5 ) {
                hasFlush = true;
                lastSuit = suit;
            }
        }

        byte run = (byte)(rankCounts[12] != 0 ? 1 : 0);
        for( int i = 0; i < 6; i++ ) {
            indexes[i][0] = 13;
            indexes[i][1] = 13;
        }
        for( int i = 0; i < 13; i++ ) {
            if( rankCounts[i] != 0 ) {
                if( ++run >= 5 ) {
                    hasStraight = true;
                    highestValue = (byte)i;
                }
            } else {
                run = 0;
            }
            byte count;
            if( (count = rankCounts[i]) != 0 ) {
                indexes[count][1] = indexes[count][0];
                indexes[count][0] = (byte)i;
            }
        }

        int type = 0;
        int rankVal;
        if( hasStraight && hasFlush && (rankVal = Game.straightHigh( combined, lastSuit )) > 0 ) {
            history[0] = 2970344 + rankVal;
            history[1] = 8;
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] / 13 == lastSuit && combined[i] % 13 > rankVal - 5
                        && (combined[i] % 13 <= rankVal || rankVal == 3 && combined[i] % 13 == 12) ) {
                    history[type + 4] = i;
                    type++;
                }
            }
            return history;
        }

        int score;
        if( valueCounts[4] != 0 ) {
            history[1] = 7;
            int base = 2599051 + indexes[4][0] * 13;
            indexes[4][1] = 13;
            history[2] = Game.kickerValue( rankCounts, 1, indexes[4] );
            score = base + history[2];
            int kicker = -1;
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 == indexes[4][0] && type < 4 ) {
                    history[type + 4] = i;
                    type++;
                } else if( kicker == -1 ) {
                    kicker = i;
                } else if( combined[i] % 13 >= combined[kicker] % 13 ) {
                    kicker = i;
                }
            }
            history[8] = kicker;
        } else if( valueCounts[3] >= 2 ) {
            history[1] = 6;
            int base = 2227758 + indexes[3][0] * 13;
            history[2] = indexes[3][1];
            score = base + history[2];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 == indexes[3][0] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
            for( int i = 0; i < combined.length && type < 5; i++ ) {
                if( combined[i] % 13 == indexes[3][1] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
        } else if( valueCounts[3] == 1 && valueCounts[2] != 0 ) {
            history[1] = 6;
            int base = 2227758 + indexes[3][0] * 13;
            history[2] = indexes[2][0];
            score = base + history[2];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 == indexes[3][0] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
            for( int i = 0; i < combined.length && type < 5; i++ ) {
                if( combined[i] % 13 == indexes[2][0] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
        } else if( hasFlush ) {
            history[1] = 5;
            int remaining = 5;
            int value = 0;
            boolean[] inSuit = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] / 13 == lastSuit ) {
                    inSuit[combined[i] % 13] = true;
                }
            }
            int r = 12;
            while( remaining != 0 ) {
                for( ; !inSuit[r]; r-- ) {
                }
                remaining--;
                value += Game.powerOf( 13, remaining ) * r;
                r--;
            }
            history[2] = value;
            score = 1856465 + history[2];
            boolean[] cardState = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] / 13 == lastSuit ) {
                    cardState[combined[i] % 13] = true;
                }
            }
            for( int i = 12; i >= 0 && type < 5; i-- ) {
                if( cardState[i] ) {
                    for( int j = 0; j < combined.length; j++ ) {
                        if( combined[j] % 13 == i && combined[j] / 13 == lastSuit ) {
                            history[type + 4] = j;
                            type++;
                            break;
                        }
                    }
                }
            }
        } else if( hasStraight ) {
            history[1] = 4;
            history[2] = highestValue;
            score = 1485172 + highestValue;
            boolean[] cardState = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 > highestValue - 5 && (combined[i] % 13 <= highestValue || highestValue == 3 && combined[i] % 13 == 12) ) {
                    cardState[combined[i] % 13] = true;
                }
            }
            for( int i = 12; i >= 0 && type < 5; i-- ) {
                if( cardState[i] ) {
                    for( int j = 0; j < combined.length; j++ ) {
                        if( combined[j] % 13 == i ) {
                            history[type + 4] = j;
                            type++;
                            break;
                        }
                    }
                }
            }
        } else if( valueCounts[3] == 1 ) {
            history[1] = 3;
            int base = 1113879 + indexes[3][0] * 13 * 13;
            history[2] = Game.kickerValue( rankCounts, k - 3, indexes[3] );
            score = base + history[2];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 == indexes[3][0] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
            boolean[] cardState = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 != indexes[3][0] ) {
                    cardState[combined[i] % 13] = true;
                }
            }
            for( int i = 12; i >= 0 && type < 5; i-- ) {
                if( cardState[i] ) {
                    for( int j = 0; j < combined.length; j++ ) {
                        if( combined[j] % 13 == i ) {
                            history[type + 4] = j;
                            type++;
                        }
                    }
                }
            }
        } else if( valueCounts[2] >= 2 ) {
            history[1] = 2;
            int base = 742586 + indexes[2][0] * 13 * 13 + indexes[2][1] * 13;
            history[2] = Game.kickerValue( rankCounts, k - 4, indexes[2] );
            score = base + history[2];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 == indexes[2][0] || combined[i] % 13 == indexes[2][1] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
            boolean[] cardState = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 != indexes[2][0] && combined[i] % 13 != indexes[2][1] ) {
                    cardState[combined[i] % 13] = true;
                }
            }
            for( int i = 12; i >= 0 && type < 5; i-- ) {
                if( cardState[i] ) {
                    for( int j = 0; j < combined.length; j++ ) {
                        if( combined[j] % 13 == i ) {
                            history[type + 4] = j;
                            type++;
                            break;
                        }
                    }
                }
            }
        } else if( valueCounts[2] == 1 ) {
            history[1] = 1;
            int base = 371293 + indexes[2][0] * 13 * 13 * 13;
            history[2] = Game.kickerValue( rankCounts, k - 2, indexes[2] );
            score = base + history[2];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 == indexes[2][0] ) {
                    history[type + 4] = i;
                    type++;
                }
            }
            boolean[] cardState = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                if( combined[i] % 13 != indexes[2][0] ) {
                    cardState[combined[i] % 13] = true;
                }
            }
            for( int i = 12; i >= 0 && type < 5; i-- ) {
                if( cardState[i] ) {
                    for( int j = 0; j < combined.length; j++ ) {
                        if( combined[j] % 13 == i ) {
                            history[type + 4] = j;
                            type++;
                        }
                    }
                }
            }
        } else {
            history[1] = 0;
            history[2] = Game.kickerValue( rankCounts, k, indexes[2] );
            score = 0 + history[2];
            boolean[] cardState = new boolean[13];
            for( int i = 0; i < combined.length; i++ ) {
                cardState[combined[i] % 13] = true;
            }
            for( int i = 12; i >= 0 && type < 5; i-- ) {
                if( cardState[i] ) {
                    for( int j = 0; j < combined.length; j++ ) {
                        if( combined[j] % 13 == i ) {
                            history[type + 4] = j;
                            type++;
                        }
                    }
                }
            }
        }

        history[0] = score;
        return history;
    }

    // 13 raised to the given exponent; the first argument is not used
    private static int powerOf( int base, int exponent )
    {
        int result = 1;
        while( true ) {
            int left = exponent;
            exponent = left - 1;
            if( left <= 0 ) {
                return result;
            }
            result *= 13;
        }
    }

    public static int handTotal( int[] hand, boolean aceLow )
    {
        int sum = 0;
        boolean hasAce = false;
        for( int i = 0; i < hand.length; i++ ) {
            int value;
            if( (value = hand[i] % 13) == 12 ) {
                if( aceLow ) {
                    value = -1;
                } else if( hasAce ) {
                    value = -1;
                } else {
                    value = 9;
                }
                hasAce = true;
            } else if( value > 8 ) {
                value = 8;
            }
            sum += value + 2;
        }

        if( aceLow && !hasAce ) {
            return 0;
        }
        return sum;
    }

    private static int kickerValue( byte[] rankCounts, int k, byte[] excluded )
    {
        int i = 12;
        int result = 0;
        while( k != 0 ) {
            for( ; rankCounts[i] == 0 || i == excluded[0] || i == excluded[1]; i-- ) {
            }
            k--;
            result += Game.powerOf( 13, k ) * i;
            i--;
        }
        return result;
    }

    private static int straightHigh( int[] cards, int suit )
    {
        boolean[] present = new boolean[13];
        for( int i = 0; i < cards.length; i++ ) {
            int v = cards[i];
            if( suit == -1 || v / 13 == suit ) {
                present[v % 13] = true;
            }
        }

        int run;
        if( present[12] ) {
            run = 1;
        } else {
            run = 0;
        }
        int highestValue = 0;
        for( int i = 0; i < 13; i++ ) {
            if( present[i] ) {
                if( ++run >= 5 ) {
                    highestValue = i;
                }
            } else {
                run = 0;
            }
        }

        return highestValue;
    }

    public static int[] rankOmahaHand( int[] values, int[] hand, boolean low )
    {
        int[] winningHand = new int[9];

        if( low ) {
            winningHand[0] = Integer.MAX_VALUE;
            for( int i = 0; i < 3; i++ ) {
                if( values[i] % 13 <= 6 ) {
                    for( int j = i + 1; j < 4; j++ ) {
                        if( values[j] % 13 <= 6 ) {
                            for( int k = 0; k < 3; k++ ) {
                                if( hand[k] % 13 <= 6 ) {
                                    for( int m = k + 1; m < 5; m++ ) {
                                        if( hand[m] % 13 <= 6 ) {
                                            for( int n = m + 1; n < 5; n++ ) {
                                                int[] v;
                                                if( hand[n] % 13 <= 6 && (v = Game.rankHand( new int[] { values[i], values[j], hand[k],
                                                        hand[m], hand[n] }, null ))[0] < winningHand[0] ) {
                                                    winningHand[0] = v[0];
                                                    winningHand[1] = v[1];
                                                    winningHand[2] = v[2];
                                                    winningHand[3] = v[3];
                                                    winningHand[4] = i;
                                                    winningHand[5] = j;
                                                    winningHand[6] = k + 4;
                                                    winningHand[7] = m + 4;
                                                    winningHand[8] = n + 4;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            winningHand[0] = 0;
            for( int i = 0; i < 3; i++ ) {
                for( int j = i + 1; j < 4; j++ ) {
                    for( int k = 0; k < hand.length - 2; k++ ) {
                        for( int m = k + 1; m < hand.length - 1; m++ ) {
                            for( int n = m + 1; n < hand.length; n++ ) {
                                int[] v;
                                if( (v = Game.rankHand( new int[] { values[i], values[j], hand[k], hand[m], hand[n] }, null ))[0] > winningHand[0] ) {
                                    winningHand[0] = v[0];
                                    winningHand[1] = v[1];
                                    winningHand[2] = v[2];
                                    winningHand[3] = v[3];
                                    winningHand[4] = i;
                                    winningHand[5] = j;
                                    winningHand[6] = k + 4;
                                    winningHand[7] = m + 4;
                                    winningHand[8] = n + 4;
                                }
                            }
                        }
                    }
                }
            }
        }

        if( low && winningHand[0] == Integer.MAX_VALUE ) {
            winningHand[0] = 0;
        }

        return winningHand;
    }

    private static void skipHeaders( DataInputStream in, int idx )
            throws IOException
    {
        int skipTotal = 2 + (in.readShort() << 2);
        int skip = 2;
        for( int i = 0; i < idx; i++ ) {
            skip += 4;
            skipTotal += in.readInt();
        }
        for( int left = skipTotal - skip; left > 0; left -= in.skipBytes( left ) ) {
        }
    }

    public static void loadFont( Class resources )
    {
        if( Game.selectFontByLocale() ) {
            InputStream in = resources.getResourceAsStream( Game.fontPath );
            try {
                Game.readFontData( new DataInputStream( in ) );
            } catch( Exception ex ) {
            } finally {
                try {
                    in.close();
                } catch( Exception ex ) {
                }
            }
        }
    }

    private static boolean selectFontByLocale()
    {
        String id = GameCanvas.languages[GameCanvas.languageIndex].toLowerCase();
        String path;

        if( id.equals( "el" ) ) {
            path = "/font__el";
            upperBase = 913;
            upperEnd = 937;
            lowerBase = 945;
            lowerEnd = 969;
        } else if( id.equals( "ru" ) ) {
            path = "/font__ru";
            upperBase = 1040;
            upperEnd = 1071;
            lowerBase = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font__".concat( id );
            upperBase = 65;
            upperEnd = 90;
            lowerBase = 97;
            lowerEnd = 122;
        }

        Game.upperCount = Game.upperEnd - Game.upperBase;
        Game.lowerCount = Game.lowerEnd - Game.lowerBase;
        Game.letterCount = Game.upperCount + Game.lowerCount;

        boolean changed;
        if( (changed = !path.equals( Game.fontPath )) && Game.fontImages != null && Game.fontImages.length > 0 ) {
            for( int i = Game.fontImages.length - 1; i > -1; i-- ) {
                Game.fontImages[i] = null;
            }
        }

        Game.fontPath = path;

        return changed;
    }

    public static void readFontData( DataInputStream source )
    {
        try {
            Game.selectFontByLocale();

            Game.fontImages = new Image[Game.fontCount = source.readShort()];
            Game.fontWidths = new byte[Game.fontCount];
            for( int i = 0; i < Game.fontCount; i += Game.fontWidths[i] ) {
                GMIDlet.readFrameInto( source, Game.fontImages, Game.fontWidths, i, -1, false );
            }

            Game.sourceChars = source.readUTF().toCharArray();
            Game.targetChars = source.readUTF().toCharArray();

            if( (Game.charShifts = new byte[source.readShort()]).length > 0 ) {
                source.readFully( Game.charShifts, 0, Game.charShifts.length );
            }
            source.readShort();

            Game.altChars = new char[Game.fontCount][];
            Game.lineHeights = new byte[Game.fontCount];
            Game.glyphOffsetX = new byte[Game.fontCount];
            Game.glyphKerning = new byte[Game.fontCount];
            Game.glyphOffsetY = new byte[Game.fontCount];
            Game.glyphBaseline = new byte[Game.fontCount];
            Game.upperCaseOnly = new boolean[Game.fontCount];
            Game.underlineFlags = new boolean[Game.fontCount];
            Game.glyphData = new byte[Game.fontCount][];
            Game.letterSpacing = new byte[Game.fontCount];
            Game.spaceWidths = new byte[Game.fontCount];
            source.readShort();
            for( int i = 0; i < Game.fontCount; i++ ) {
                int eqCount = Game.fontWidths[i];

                String chars = source.readUTF();
                Game.altChars[i] = chars.toCharArray();

                Game.upperCaseOnly[i] = false;
                Game.glyphData[i] = null;
                Game.letterSpacing[i] = 0;

                int fieldCount = source.readShort();
                while( --fieldCount >= 0 ) {
                    switch( source.readByte() ) {
                        case 0:
                            Game.upperCaseOnly[i] = source.readBoolean();
                            break;
                        case 1: {
                            short dataSize = source.readShort();
                            Game.glyphData[i] = new byte[dataSize];
                            if( dataSize > 0 ) {
                                source.readFully( Game.glyphData[i] );
                            }
                            // lineHeights holds the font's line height, which getFontHeight
                            // returns. Here it is the first glyph record's height plus its y
                            // shift.
                            Game.lineHeights[i] = (byte)(Game.glyphData[i][3] + Game.glyphData[i][4]);
                            break;
                        }
                        case 2:
                            Game.letterSpacing[i] = source.readByte();
                            break;
                        case 3:
                            Game.glyphBaseline[i] = source.readByte();
                            break;
                        case 4:
                            Game.lineHeights[i] = source.readByte();
                            break;
                        case 5:
                            Game.glyphKerning[i] = source.readByte();
                            break;
                        case 6:
                            Game.glyphOffsetY[i] = source.readByte();
                            break;
                        case 7:
                            if( source.readByte() != 0 ) {
                                Game.underlineFlags[i] = true;
                            } else {
                                Game.underlineFlags[i] = false;
                            }
                            break;
                        case 8:
                            Game.spaceWidths[i] = source.readByte();
                            break;
                        default:
                            break;
                    }
                }
                if( Game.spaceWidths[i] <= 0 ) {
                    Game.spaceWidths[i] = Game.glyphData[i][2];
                }
                // copy properties to variant indices
                for( ; eqCount > 1; eqCount-- ) {
                    i++;
                    Game.altChars[i] = Game.altChars[i - 1];
                    Game.lineHeights[i] = Game.lineHeights[i - 1];
                    Game.glyphOffsetX[i] = Game.glyphOffsetX[i - 1];
                    Game.upperCaseOnly[i] = Game.upperCaseOnly[i - 1];
                    Game.glyphData[i] = Game.glyphData[i - 1];
                    Game.letterSpacing[i] = Game.letterSpacing[i - 1];
                    Game.spaceWidths[i] = Game.spaceWidths[i - 1];
                    Game.glyphKerning[i] = Game.glyphKerning[i - 1];
                    Game.glyphOffsetY[i] = Game.glyphOffsetY[i - 1];
                    Game.glyphBaseline[i] = Game.glyphBaseline[i - 1];
                    Game.underlineFlags[i] = Game.underlineFlags[i - 1];
                }
            }
        } catch( Throwable exception ) {
            throw rethrow( exception );
        }
    }

    public static void drawString( int kind, String string, int left, int top, int anchor )
    {
        int textLength = string.length();
        if( Game.textBuffer.length < textLength ) {
            Game.textBuffer = new char[textLength];
        }

        string.getChars( 0, textLength, Game.textBuffer, 0 );

        int x = left;
        int y = top;
        int length = textLength;
        char[] text = Game.textBuffer;
        int activeFont = kind;

        if( Game.glyphData != null && activeFont < Game.glyphData.length ) {
            Image activeImage = Game.fontImages[activeFont];
            byte accentX = Game.glyphKerning[activeFont];
            byte lowerAccentY = Game.glyphOffsetY[activeFont];
            byte baseLine = Game.glyphBaseline[activeFont];
            boolean upperOnly = Game.upperCaseOnly[activeFont];
            int glyphCount = Game.glyphData[activeFont].length / 5;

            if( (anchor & 8) != 0 ) {
                x -= Game.measureChars( activeFont, text, 0, length );
            } else if( (anchor & 1) != 0 ) {
                x -= Game.measureChars( activeFont, text, 0, length ) >> 1;
            }

            if( (anchor & 0x20) != 0 ) {
                y -= Game.lineHeights[activeFont];
            } else if( (anchor & 2) != 0 ) {
                // Vertical centring uses the last glyph record (glyphCount - 10 + 9 = glyphCount -
                // 1): its height minus the baseline.
                y = y - (Game.lineHeights[activeFont] >> 1) + (Game.glyphData[activeFont][(glyphCount - 10 + 9) * 5 + 3] - baseLine);
            } else if( (anchor & 0x10) != 0 ) {
                y += Game.glyphData[activeFont][(glyphCount - 10 + 9) * 5 + 3] - baseLine;
            }

            byte spaceWidth = Game.spaceWidths[activeFont];
            int index = 0;
            byte cspace = Game.letterSpacing[activeFont];

            // Glyph order: upper-case letters first, lower-case from upperCount + 1, other
            // characters from letterCount + 2. With the Latin ranges, 'A' is 0, 'a' is 26 and the
            // first extra glyph is 52. Fonts with upperCaseOnly set hold only upper case, so their
            // extras start at lowerCount + 1 = 26.
            int base = Game.letterCount + 2;
            if( upperOnly ) {
                base = Game.lowerCount + 1;
            }

            int end = length + 0;
            for( int j = 0; j < end; j++ ) {
                char ch = text[j];
                if( upperOnly && (ch >= Game.upperBase && ch <= Game.upperEnd || ch >= Game.lowerBase && ch <= Game.lowerEnd
                        || Game.lowerBase != 97 && ch >= 'a' && ch <= 'z') ) {
                    ch = normalizeChar( ch );
                }

                byte modifierType = 0;
                boolean isUpper = ch >= Game.upperBase && ch <= Game.upperEnd;
                boolean isLower = false;
                if( !isUpper && !upperOnly ) {
                    isLower = ch >= Game.lowerBase && ch <= Game.lowerEnd;
                }

                if( !isUpper && !isLower ) {
                    int count = Game.sourceChars.length;
                    for( int i = 0; i < count; i++ ) {
                        if( Game.sourceChars[i] == ch ) {
                            ch = Game.targetChars[i];
                            modifierType = Game.charShifts[i];
                            if( upperOnly ) {
                                ch = normalizeChar( ch );
                            }
                            break;
                        }
                    }

                    // recheck whether the result lands in the upper or lower range
                    isUpper = ch >= Game.upperBase && ch <= Game.upperEnd;
                    isLower = false;
                    if( !isUpper && !upperOnly ) {
                        isLower = ch >= Game.lowerBase && ch <= Game.lowerEnd;
                    }
                }

                if( isUpper ) {
                    index = ch - Game.upperBase;
                } else if( !isLower ) {
                    if( ch == ' ' || ch == '\u00a0' ) {
                        x += spaceWidth + cspace;
                        continue;
                    }
                    int alen = Game.altChars[activeFont].length;
                    char upperForm = ch;
                    if( upperOnly ) {
                        if( ch == '\u00e7' ) {
                            upperForm = '\u00c7';
                        } else if( ch == '\u0105' ) {
                            upperForm = '\u0104';
                        } else if( ch == '\u0119' ) {
                            upperForm = '\u0118';
                        } else if( ch == '\u0142' ) {
                            upperForm = '\u0141';
                        }
                    }
                    char[] arr = Game.altChars[activeFont];
                    for( int i = 0; i < alen; i++ ) {
                        char alt;
                        if( (alt = arr[i]) == ch || upperOnly && alt == upperForm ) {
                            index = i + base;
                            break;
                        }
                    }
                } else {
                    index = ch - Game.lowerBase + Game.upperCount + 1;
                    if( ch == 'i' && modifierType == 0 ) {
                        modifierType = 10;
                    }
                }

                int pos = index * 5;
                int regionX = Game.glyphData[activeFont][pos++] & 0xFF;
                int regionY = Game.glyphData[activeFont][pos++] & 0xFF;
                byte regionWidth = Game.glyphData[activeFont][pos++];
                byte regionHeight = Game.glyphData[activeFont][pos++];
                byte yShift = Game.glyphData[activeFont][pos];
                GMIDlet.graphics.drawRegion( activeImage, regionX, regionY, regionWidth, regionHeight, 0, x, y + yShift, Graphics.TOP | Graphics.LEFT );
                if( modifierType > 0 ) {
                    // Marks live in the last ten glyph records. Types 1 and 2 both read the first
                    // of them, and type m ≥ 2 reads record glyphCount - 11 + m.
                    int markPos = (glyphCount - 10 + (modifierType > 1 ? modifierType - 1 : 1)) * 5;
                    int markX = Game.glyphData[activeFont][markPos++] & 0xFF;
                    int markY = Game.glyphData[activeFont][markPos++] & 0xFF;
                    byte markWidth = Game.glyphData[activeFont][markPos++];
                    byte markHeight = Game.glyphData[activeFont][markPos];
                    byte glyphShift = yShift;
                    int col;
                    if( modifierType == 1 ) {
                        col = regionWidth - markWidth + 2 >> 1;
                    } else if( modifierType == 2 ) {
                        col = regionWidth - markWidth;
                    } else {
                        col = regionWidth - markWidth + 1 >> 1;
                    }
                    int offsetX = col + accentX;
                    int row;
                    if( isLower ) {
                        row = glyphShift + lowerAccentY;
                    } else {
                        row = glyphShift + baseLine;
                    }
                    GMIDlet.graphics.drawRegion( activeImage, markX, markY, markWidth, markHeight, 0, x + offsetX, y + row - markHeight, Graphics.TOP | Graphics.LEFT );
                }
                x += regionWidth + cspace;
            }
            return;
        }
    }

    public static int measureString( int font, String string )
    {
        if( Game.glyphData != null && font < Game.glyphData.length ) {
            int width = 0;
            int n = string.length();
            for( int i = 0; i < n; i++ ) {
                width += Game.charWidth( font, string.charAt( i ) );
            }
            return width - Game.letterSpacing[font];
        }
        return -1;
    }

    private static int measureChars( int activeFont, char[] text, int offset, int length )
    {
        if( 0 > text.length ) {
            return 0;
        }

        int width = 0;
        for( int i = 0; i < length; i++ ) {
            width += Game.charWidth( activeFont, text[i] );
        }

        return width - Game.letterSpacing[activeFont];
    }

    public static int charWidth( int fontIndex, char c )
    {
        if( Game.glyphData != null && fontIndex < Game.glyphData.length ) {
            boolean upperOnly = Game.upperCaseOnly[fontIndex];
            int index = 0;

            boolean isUpper = c >= Game.upperBase && c <= Game.upperEnd;
            boolean isLower = false;
            if( !isUpper && !upperOnly ) {
                isLower = c >= Game.lowerBase && c <= Game.lowerEnd;
            }

            if( !isUpper && !isLower ) {
                int count = Game.sourceChars.length;
                for( int j = 0; j < count; j++ ) {
                    if( Game.sourceChars[j] == c ) {
                        c = Game.targetChars[j];
                        break;
                    }
                }
            }

            if( upperOnly && (c >= Game.upperBase && c <= Game.upperEnd || c >= Game.lowerBase && c <= Game.lowerEnd
                    || Game.lowerBase != 97 && c >= 'a' && c <= 'z') ) {
                c = Game.normalizeChar( c );
            }

            if( c >= Game.upperBase && c <= Game.upperEnd ) {
                index = c - Game.upperBase;
            } else {
                if( c < Game.lowerBase || c > Game.lowerEnd ) {
                    if( c != ' ' && c != '\u00a0' ) {
                        char[] arr = Game.altChars[fontIndex];
                        int alen = arr.length;
                        for( int j = 0; j < alen; j++ ) {
                            if( arr[j] == c ) {
                                if( upperOnly ) {
                                    index = j + Game.letterCount - Game.lowerCount + 1;
                                    return Game.glyphData[fontIndex][index * 5 + 2] + Game.letterSpacing[fontIndex];
                                }
                                index = j + Game.letterCount + 2;
                                return Game.glyphData[fontIndex][index * 5 + 2] + Game.letterSpacing[fontIndex];
                            }
                        }
                        return Game.glyphData[fontIndex][index * 5 + 2] + Game.letterSpacing[fontIndex];
                    }
                    return Game.spaceWidths[fontIndex] + Game.letterSpacing[fontIndex];
                }
                index = c - Game.lowerBase + Game.upperCount + 1;
                if( upperOnly ) {
                    index -= Game.upperCount + 1;
                }
            }

            return Game.glyphData[fontIndex][index * 5 + 2] + Game.letterSpacing[fontIndex];
        }
        return -1;
    }

    private static char normalizeChar( char c )
    {
        if( c >= Game.upperBase && c <= Game.upperEnd ) {
            return c;
        }

        if( c == '\u03c2' ) {
            return '\u03a3';
        }

        return (char)(c + Game.upperBase - Game.lowerBase);
    }

    /**
     * Returns the font's line height, or -1 before fonts are loaded.
     */
    public static int getFontHeight( int font )
    {
        if( Game.lineHeights != null && font < Game.lineHeights.length ) {
            return Game.lineHeights[font];
        }
        return -1;
    }

    public Game()
    {
        try {
            String platform;
            if( (platform = System.getProperty( "microedition.platform" )) == null ) {
                return;
            }
            platform.toUpperCase().startsWith( "SONYERICSSONK770" );
            platform.toUpperCase().startsWith( "SONYERICSSONK850I" );
            Game.isW910 = platform.toUpperCase().startsWith( "SONYERICSSONW910I" );
            Game.isZ750 = platform.toUpperCase().startsWith( "SONYERICSSONZ750I" );
            Game.isN6288 = platform.toUpperCase().startsWith( "NOKIA6288" );

            if( Game.isW910 || Game.isZ750 ) {
                byte[] levels = { 55, 75, 99 };
            }
            if( Game.isN6288 ) {
                byte[] levels = { 5, 55, 100 };
            }
            return;
        } catch( Exception ex ) {
            return;
        }
    }

    public static void stopAudio()
    {
        Game.soundStarting = false;
        Game.soundLoop = false;
        Game.releasePlayer();
        try {
            Thread.sleep( 150L );
            return;
        } catch( Exception ex ) {
            return;
        }
    }

    private static void releasePlayer()
    {
        if( Game.player != null ) {
            try {
                Game.player.stop();
            } catch( Exception ex ) {
            }
            try {
                Game.player.deallocate();
            } catch( Exception ex ) {
            }
            try {
                Game.player.close();
            } catch( Exception ex ) {
            }
            Game.player = null;
        }

        Game.playingSound = -1;
    }

    public static void playSound( int id )
    {
        if( Game.soundIndex != null && id >= 0 && id < Game.soundIndex.length && Game.soundIndex[id] >= 0 ) {
            if( GameCanvas.getSetting( 1 ) == 0 ) {
                return;
            }

            boolean isEffect = id > 1;
            int i = Game.soundIndex[id];
            Game.soundStarting = false;
            Game.currentSound = id;
            Game.soundLoop = !isEffect;

            try {
                if( Game.playingSound >= 0 ) {
                    // The same entry keeps playing, an effect never interrupts it, and a looping
                    // sound replaces it.
                    if( Game.player != null && Game.player.getState() == Player.STARTED ) {
                        if( i == Game.playingSound ) {
                            return;
                        }
                        if( isEffect ) {
                            return;
                        }
                        Game.releasePlayer();
                    }
                    Game.playingSound = -1;
                }
                if( Game.player != null ) {
                    Game.releasePlayer();
                }

                if( Game.soundData[i] instanceof byte[] ) {
                    if( (Game.player = Game.createPlayerFromBytes( (byte[])Game.soundData[i] )) != null ) {
                        Game.player.setLoopCount( 1 );
                    }

                    if( Game.startPlayer( Game.player ) ) {
                        Game.playingSound = i;
                        return;
                    }
                    Game.playingSound = -1;
                    Game.player.removePlayerListener( Game.endListener );
                    Game.player = null;
                    return;
                }

                short[] note = (short[])Game.soundData[i];
                try {
                    Manager.playTone( note[0], note[1], note[2] );
                    return;
                } catch( Exception ex ) {
                    return;
                }
            } catch( Exception ex ) {
                return;
            }
        }
    }

    private static boolean startPlayer( Player p )
    {
        if( p != null ) {
            try {
                p.prefetch();
                Thread.sleep( 150L );
                p.start();
                Thread.sleep( 150L );
                return true;
            } catch( Exception ex ) {
            }
        }
        if( p != null ) {
            try {
                p.removePlayerListener( Game.endListener );
            } catch( Exception ex ) {
            }
            try {
                p.close();
            } catch( Exception ex ) {
            }
        }
        return false;
    }

    private static Player createPlayerFromBytes( byte[] raw )
    {
        Player player = null;
        InputStream in = new ByteArrayInputStream( raw, 0, raw.length - 1 );
        try {
            try {
                // the last byte selects the MIME type
                player = Manager.createPlayer( in, "audio/" + Game.mimeTypes[raw[raw.length - 1]] );
                player.realize();
                player.addPlayerListener( Game.endListener );
            } catch( Exception ex ) {
                try {
                    player.close();
                    player = null;
                } catch( Exception closeError ) {
                    player = null;
                }
            }
        } finally {
            try {
                in.close();
            } catch( IOException ex ) {
            }
        }

        return player;
    }

    public static void readSoundIndex( DataInputStream in )
    {
        try {
            short count;
            Game.soundData = new Object[count = in.readShort()];
            Game.soundIndex = new int[14];
            for( int i = 0; i < Game.soundIndex.length; i++ ) {
                Game.soundIndex[i] = -1;
            }

            for( int i = 0; i < count; i++ ) {
                try {
                    Object value;
                    switch( in.readByte() ) {
                        case 4:
                            value = new byte[in.readShort() + 1];
                            in.readFully( (byte[])value );
                            break;
                        case 5: {
                            short[] tone = new short[3];
                            tone[0] = (short)in.readByte();
                            tone[1] = in.readShort();
                            tone[2] = (short)in.readByte();
                            value = tone;
                            break;
                        }
                        default:
                            return;
                    }

                    int slots = in.readShort();
                    Game.soundData[i] = value;
                    while( slots-- > 0 ) {
                        byte id = in.readByte();
                        Game.soundIndex[id] = i;
                    }
                    in.readShort();
                } catch( Exception ex ) {
                }
            }
        } catch( Throwable exception ) {
            throw rethrow( exception );
        }
    }

    public void playerUpdate( Player player, String event, Object eventData )
    {
        if( Game.soundLoop && event == "endOfMedia" ) {
            Game.soundStarting = true;
            Game.soundStartTime = System.currentTimeMillis();
        }
    }

    public static void checkSoundDelay()
    {
        if( Game.soundStarting && Math.max( 0, (int)(System.currentTimeMillis() - Game.soundStartTime) ) >= 500 ) {
            Game.soundStarting = false;
            Game.playSound( Game.currentSound );
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T)thrown;
    }
}
