/*
 * Runs a poker-style card table. loadLevel reads a level's seats and options from a resource
 * stream. Each hand, dealHand deals from a shuffled deck or builds the player's cards towards a
 * randomly rolled hand category, and advanceTurn runs the betting seat by seat. scoreRound splits
 * the stakes into tiered pots, and showResult reports the outcome in a paged text box. loadLevel
 * must run first; dealHand then calls beginRound, and update, paced to at least 90 ms a frame,
 * moves computer turns and showdowns along through GameScreen.screenMode. Nearly all state is
 * static and shared with GameScreen, MainCanvas and CombatUnit. Cards are ints 0–51, with rank
 * card % 13 and suit card / 13.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class CardGame {
   /**
    * Canvas given to the constructor; used for repaints, menu changes and the class that text
    * resources are loaded through.
    */
   private static MainCanvas host;
   /**
    * While true, update skips all game logic and key input is dropped; pause and resume both clear
    * pendingKey.
    */
   static boolean paused;
   /**
    * Frames counted since loadLevel reset it to 0; the first update after it passes 1 clears the
    * menu and plays the opening sound.
    */
   static int frameCount;
   /**
    * Set once a hand's payout is on screen (in mode 5 only after the reveal has cycled back to the
    * leader); update's cases 6 and 16 set or clear it.
    */
   static boolean waiting;
   /**
    * When true, hands come from assignHands' shuffled deck; when false, dealHand builds the
    * player's cards towards a rolled category.
    */
   static boolean randomDeal;
   static CardGame instance;
   /**
    * Action code from keyToAction, or -1 for none; update hands it to GameScreen.handleKey each
    * frame and then clears it.
    */
   private static int pendingKey = -1;
   private boolean started;
   /**
    * Returned by every update call; finishRound sets it and releaseResources clears it.
    */
   private static boolean finished = false;
   /**
    * Index of the first wrapped line shown in the text box; processInput moves it in steps of
    * textBoxLines and never below 0.
    */
   static int scrollOffset;
   /**
    * Wrapped lines of the open text box, or null when none is open; while it is non-null, update
    * skips the game logic and keyToAction returns scroll actions.
    */
   static String[] menuItems;
   /**
    * Pixel height of the text box; -1 means no box is open.
    */
   static int textBoxHeight = -1;
   static int textBoxY;
   static int textOffset;
   static int textBoxLines = 4;
   /**
    * Tells processInput what to do when the text box closes: 1 calls finishRound, 0 sends action 4
    * to GameScreen, 2 steps round, and -1 does nothing.
    */
   static byte pendingAction = -1;
   /**
    * Table seats indexed by each unit's sideIndex; null marks an empty seat, and every turn and
    * blind search skips nulls while stepping modulo the array length.
    */
   static CombatUnit[] seats = new CombatUnit[8];
   /**
    * The human seat; loadLevel puts it in seats[0], and dealHand never removes it from seats even
    * when it runs out of chips.
    */
   static CombatUnit player;
   /**
    * Seats in GameScreen.cardOrder order, used for drawing; dealHand nulls an entry when its seat
    * leaves the table.
    */
   static CombatUnit[] displayed = new CombatUnit[8];
   static Sprite[] cardViews = new CombatUnit[8];
   /**
    * Added to coins together with the player's chips when a level is won; dealHand and loadLevel
    * reset it to 0.
    */
   static int potTotal;
   /**
    * Amount to match in the current betting round; beginRound sets it to the larger blind on the
    * first round and to 0 on later ones.
    */
   static int currentBet;
   /**
    * Collects the chips of seats knocked out and the odd chips left over when a pot does not split
    * evenly; finishRound adds it to coins on a win and then clears it.
    */
   private static int pendingScore;
   /**
    * Betting round within the hand, compared against maxRounds; loadLevel starts it at -1 and
    * beginRound(true) at 0.
    */
   static int round;
   /**
    * Times the turn has passed the leader seat in the current betting round; beginRound and
    * dealHand reset it.
    */
   private static int lapCount;
   static int pendingLoot;
   /**
    * Betting rounds per hand, set by loadLevel: 1 in mode 3, 2 in mode 5 and 4 otherwise.
    */
   static int maxRounds;
   /**
    * Hands dealt since the level began: a new game sets it to 0 and each later hand adds 1; mode 6
    * only auto-deals once it is positive.
    */
   static int handsDealt;
   /**
    * Frames left before the current computer move or showdown step fires; update decrements it.
    */
   static int countdown;
   /**
    * Frames per computer move. dealHand and loadLevel set it from setting 2 by integer division:
    * 1000 / 90 = 11 or 500 / 90 = 5, which at 90 ms a frame is about 0.99 s or 0.45 s.
    */
   static int framesPerTurn = 11;
   /**
    * Highest hand score found in any pot by the last scoreRound.
    */
   static int winningScore;
   static int lastState;
   /**
    * First occupied seat after leaderIdx; posts the blind of level chips.
    */
   private static byte smallBlindIdx;
   /**
    * Seat whose turn it is.
    */
   static byte currentIdx;
   /**
    * Seat that leads the hand; it moves on each hand except in modes 5 and 6, where it stays until
    * that seat leaves the table.
    */
   static byte leaderIdx;
   /**
    * Next occupied seat after smallBlindIdx; it posts the blind of 2 * level chips.
    */
   static byte nextIdx;
   /**
    * One row per stake tier in scoreRound, holding the indices of the seats that contend for that
    * tier's pot; -1 marks an empty or losing entry.
    */
   private static byte[][] potContenders = new byte[8][8];
   /**
    * Chips each seat won in the last scoreRound, indexed like seats.
    */
   static int[] scores = new int[8];
   /**
    * Five shared board cards that combine with each seat's hole cards; null in mode 5, where each
    * seat holds five cards of its own.
    */
   static int[] handCards;
   /**
    * During an arranged deal deck[c] is c while card c is free and -1 once it is used, so
    * returning a card is deck[c] = c; after assignHands it is a shuffled order read from cardPos.
    */
   private static int[] deck = new int[52];
   private static Random rng = new Random();
   /**
    * Next deck index for assignHands, and the read position into the dealt array during an
    * arranged deal; shuffle resets it to 0.
    */
   private static int cardPos = 0;
   /**
    * Table variant read from the level file; modes 5 and 6 change turn order, blinds and scoring
    * throughout.
    */
   static int mode;
   /**
    * Level price from GameScreen.levelCosts; subtracted from coins after a win and passed to the
    * player's CombatUnit.
    */
   static int buyIn;
   /**
    * Read from level option tag 2; when non-zero, finishRound leaves coins unchanged after a win
    * or a loss.
    */
   static int skipBonus;
   /**
    * Chip unit for the level, from GameScreen.unitCosts: blinds are level and 2 * level, a human
    * raise is preset to 2 * level, and a mode 5 payout is (category + 1) * 3 * level.
    */
   static int level;
   /**
    * Base step of 1, or 10 when level is at least 100; onKeyPress raises it to ten times the base
    * and onKeyHold sets it back to the base.
    */
   static int multiplier;
   private static byte[] patterns;
   static byte gameKind = 0;
   /**
    * Level option bits: bit value 2 keeps jokerCard out of every deal, and bit value 1 gives each
    * opponent a chance to have one slotEnabled entry set.
    */
   static int flags;
   /**
    * Card kept out of deals while flags has bit value 2; a negative value becomes 12 before
    * dealing, and assignHands sets it to -1 when the bit is clear.
    */
   static int jokerCard = -1;
   static int jokerSwapIndex = 0;
   /**
    * Seats that have acted in this betting round; advanceTurn keeps passing the turn while it is
    * below activeCount - allInCount.
    */
   static int actedCount;
   /**
    * Seats taking part in the hand; a value of 1 sends the hand to the showdown screen, and
    * dealHand ends the level when only one seat is left.
    */
   static int activeCount;
   static int allInCount;
   static int phase;
   /**
    * Result stored by showResult so processInput can pass it to finishRound when the result text
    * is closed.
    */
   private static boolean lastWin;

   /**
    * Stores the canvas in a static field, so every static method uses the canvas of the latest
    * instance.
    */
   CardGame(MainCanvas canvas) {
      host = canvas;
   }

   /**
    * Passes the turn to the next seat that can still act and sets GameScreen.screenMode for it: 0
    * waits for the human, and 1 makes update count down and then call decideAction, which leads
    * back here. When every seat that can act has acted, or only one seat is left, it closes the
    * betting round through beginRound(false).
    */
   static void advanceTurn() {
      // Each turn restarts the countdown, so a computer seat waits framesPerTurn frames before it
      // decides.
      countdown = framesPerTurn;
      GameScreen.menuItems = null;
      // Mode 6 has no seat-by-seat betting here; only the leader's label timer is restarted.
      if (mode == 6) {
         if (seats[leaderIdx] != null) {
            seats[leaderIdx].labelTimer = 22;
         }

      } else {
         // Example: with 5 seats active, 1 counted in allInCount and 3 that have acted, 3 < 4, so
         // the turn moves on; once 4 have acted, the round closes.
         if (actedCount < activeCount - allInCount && activeCount > 1) {
            byte start = currentIdx;
            // The seat giving up the turn gets paletteIndex 0, unless it is 1, which is kept.
            if (seats[currentIdx] != null && seats[currentIdx].paletteIndex != 1) {
               seats[currentIdx].paletteIndex = 0;
            }

            // The scan skips empty seats and seats whose actionState is 3 or 0; in scoreRound,
            // actionState 0 is what keeps a seat out of every pot.
            do {
               // Passing the leader counts a lap in lapCount; mode 5 also skips the leader's own
               // seat.
               if ((currentIdx = (byte)(++currentIdx % seats.length)) == leaderIdx) {
                  ++lapCount;
                  if (mode == 5) {
                     currentIdx = (byte)(++currentIdx % seats.length);
                  }
               }

               // Coming back round to the start seat means no other seat can act; outside mode 5
               // this forces activeCount to 1, so beginRound moves straight to the showdown.
               if (start == currentIdx && mode != 5) {
                  activeCount = 1;
                  beginRound(false);
                  return;
               }
            } while (seats[currentIdx] == null || seats[currentIdx].actionState == 3 || seats[currentIdx].actionState == 0);

            if (!seats[currentIdx].isComputer) {
               // A seat's raise is 2 * level, capped at the chips it has left. Example: level 10
               // with 15 left gives 15.
               seats[currentIdx].raiseAmount = 2 * level;
               if (seats[currentIdx].chips < 2 * level) {
                  seats[currentIdx].raiseAmount = seats[currentIdx].chips;
               }

               GameScreen.scrollDistance = seats[currentIdx].raiseAmount;
               // screenMode 0 waits for the human's choice; update has no case for it, so nothing
               // moves on by itself.
               GameScreen.screenMode = 0;
            } else {
               // screenMode 1 makes update count countdown down and then call decideAction for
               // this seat.
               GameScreen.screenMode = 1;
            }
         } else {
            // Every seat able to act has acted, or a single seat remains, so this betting round is
            // over.
            beginRound(false);
         }

      }
   }

   /**
    * firstDeal resets round to 0 and sets the opening turn; later calls clear per-round seat
    * fields and increase round. The next screen then follows from activeCount, allInCount and
    * round.
    */
   static void beginRound(boolean firstDeal) {
      if (firstDeal) {
         GameScreen.cheatMode = false;
         round = 0;
         // Mode 5 posts no blinds and starts at the leader; because advanceTurn skips the leader's
         // seat, actedCount starts at 1 below.
         if (mode == 5) {
            currentIdx = leaderIdx;
         } else {
            // The two seats after the leader receive postBlind(level) and postBlind(2 * level);
            // currentBet is set to the larger amount.
            seats[smallBlindIdx].postBlind(level);
            seats[nextIdx].postBlind(2 * level);
            // The closing advanceTurn steps past this seat before anyone acts, so the first seat
            // to act is the one after the seat that posted 2 * level.
            currentIdx = nextIdx;
            currentBet = 2 * level;
         }
      } else {
         // Later rounds clear each seat's bet for the round and its label timer, so currentBet can
         // start again at 0.
         for (int seat = 0; seat < seats.length; ++seat) {
            if (seats[seat] != null) {
               seats[seat].roundBet = 0;
               seats[seat].labelTimer = 0;
            }
         }

         ++round;
         // Outside game modes 4 and 5, every seat whose actionState is not 0, 3 or 9 gets -1, so
         // it acts again this round.
         if (GameScreen.gameMode != 5 && GameScreen.gameMode != 4) {
            for (int seat = 0; seat < seats.length; ++seat) {
               if (seats[seat] != null && seats[seat].actionState != 0 && seats[seat].actionState != 3 && seats[seat].actionState != 9) {
                  seats[seat].actionState = -1;
               }
            }
         }

         currentBet = 0;
      }

      if (mode == 5) {
         actedCount = 1;
      } else {
         actedCount = 0;
      }

      lapCount = 0;
      // One seat left: the showdown screen 16 follows. cheatMode is set only when allInCount is
      // positive, player.actionState is not 0 and round has not passed maxRounds; otherwise round
      // is stepped back by one.
      if (activeCount == 1) {
         if (allInCount > 0 && player.actionState != 0 && round <= maxRounds) {
            GameScreen.cheatMode = true;
         } else {
            GameScreen.cheatMode = false;
            --round;
         }

         countdown = framesPerTurn;
         if (seats[currentIdx] != null) {
            seats[currentIdx].labelTimer = 22;
         }

         GameScreen.screenMode = 16;
      } else if (activeCount == allInCount && round < maxRounds) {
         if (round < maxRounds && allInCount == 1) {
            --round;
            GameScreen.cheatMode = false;
         } else {
            GameScreen.cheatMode = true;
         }

         countdown = framesPerTurn;
         if (seats[currentIdx] != null) {
            seats[currentIdx].labelTimer = 22;
         }

         GameScreen.screenMode = 16;
      } else if (round >= maxRounds) {
         GameScreen.cheatMode = true;
         if (mode != 5 && MainCanvas.tickCount != GameScreen.levelCount) {
            scoreRound();
            waiting = true;
            GameScreen.showDetails = true;
            GameScreen.screenMode = 6;
         } else {
            countdown = framesPerTurn;
            seats[currentIdx].labelTimer = 22;
            GameScreen.screenMode = 16;
         }
      } else if (activeCount > 1 && mode != 6) {
         advanceTurn();
      }

   }

   /**
    * Starts a hand. It drops seats below the minimum stake and may end the level through
    * showResult. It then picks the leader and the two blind seats, deals cards randomly or
    * arranged, and calls beginRound(true). With newGame the hand counters reset and the first
    * leader is searched for; otherwise the leader moves on.
    */
   static void dealHand(boolean newGame) {
      allInCount = 0;
      activeCount = 0;
      lastState = -1;
      // Recomputed every hand, so a change to setting 2 applies from the next hand.
      framesPerTurn = (MainCanvas.getSetting(2) == 0 ? 1000 : 500) / 90;
      GameScreen.animTick = GameScreen.animFrames.length;
      boolean playerOut = false;
      // Game modes 0–2 take the deal style from setting 3 every hand; other game modes keep what
      // loadLevel chose.
      if (GameScreen.gameMode == 0 || GameScreen.gameMode == 1 || GameScreen.gameMode == 2) {
         randomDeal = MainCanvas.getSetting(3) != 0;
      }

      // Once tickCount reaches levelCount, the deal is always arranged.
      if (MainCanvas.tickCount >= GameScreen.levelCount) {
         randomDeal = false;
      }

      for (int seat = 0; seat < seats.length; ++seat) {
         if (seats[seat] != null) {
            seats[seat].labelTimer = 0;
            seats[seat].handBet = 0;
            seats[seat].paletteIndex = 0;
            // Example: level 10 gives 2 * 10 + 1 = 21 outside mode 5 and 4 * 10 + 1 = 41 in mode
            // 5.
            int minStake = (mode == 5 ? 4 : 2) * level + 1;
            // In game mode 0, a computer seat carrying loot is topped up to minStake + 1 so it
            // stays at the table. This happens only when tickCount has reached currentLevel,
            // outside mode 5, and not when tickCount is 4.
            if (GameScreen.gameMode == 0 && seats[seat].carriedLoot > 0 && seats[seat].chips < minStake && seats[seat] != player && MainCanvas.tickCount >= GameScreen.currentLevel && mode != 5 && MainCanvas.tickCount != 4) {
               seats[seat].chips = minStake + 1;
            }

            // A seat short of minStake leaves: its chips go to pendingScore, a sound plays, and
            // unless it is the player its sprite is released and its seat nulled.
            if (seats[seat].chips < minStake) {
               pendingScore += seats[seat].chips;
               if (seats[seat] == player) {
                  playerOut = true;
               }

               // When the mode 5 leader leaves, a new leader is chosen. In game mode 0 it is the
               // remaining active seat with the highest handRank[0], with ties going to the later
               // seat, and it takes over any carried loot. Otherwise it is the highest-indexed
               // occupied seat other than the one leaving.
               if (mode == 5 && seat == leaderIdx) {
                  if (GameScreen.gameMode == 0) {
                     byte newLeader = leaderIdx;
                     for (byte other = 0; other < seats.length; ++other) {
                        if (other != seat && seats[other] != null && seats[other].actionState != 0 && seats[other].handRank[0] >= seats[newLeader].handRank[0]) {
                           newLeader = other;
                        }
                     }

                     if (seats[leaderIdx].carriedLoot > 0) {
                        seats[newLeader].carriedLoot = seats[leaderIdx].carriedLoot;
                     }

                     leaderIdx = newLeader;
                  } else {
                     leaderIdx = (byte)(seats.length - 1);

                     while (leaderIdx > 0 && (leaderIdx == seat || seats[leaderIdx] == null)) {
                        --leaderIdx;
                     }
                  }
               }

               // The leaving seat's drawing entry is found by matching its sideIndex against
               // GameScreen.cardOrder.
               for (int order = 0; order < GameScreen.cardOrder.length; ++order) {
                  if (seats[seat].sideIndex == GameScreen.cardOrder[order]) {
                     displayed[order] = null;
                     break;
                  }
               }

               if (seats[seat] != player) {
                  Sprite.release(((Sprite) seats[seat]).spriteIndex);
                  seats[seat] = null;
               }

               System.gc();
               EffectPlayer.playSound(9);
            } else {
               // A seat that stays gets actionState -1 and counts towards activeCount.
               seats[seat].actionState = -1;
               ++activeCount;
            }
         }
      }

      // In game mode 0 on tickCount 8, 9, 11 or 12, a player carrying loot wins the level at once.
      if (GameScreen.gameMode == 0 && player != null && player.carriedLoot > 0 && (MainCanvas.tickCount == 8 || MainCanvas.tickCount == 9 || MainCanvas.tickCount == 11 || MainCanvas.tickCount == 12)) {
         showResult(true);
         return;
      }

      if (playerOut) {
         showResult(false);
         return;
      }

      // With a single seat left, the level ends, and it counts as a win whenever player is set.
      if (activeCount == 1) {
         showResult(player != null);
         return;
      }

      if (newGame) {
         handsDealt = 0;
         phase = 0;
         leaderIdx = 0;
         // Modes 5 and 6 search downwards from seat 4 for the first occupied seat, wrapping from 0
         // to 7. Seat 0 itself is never picked here. Example: with seats 0 and 6 occupied, seats 4
         // to 1 are empty, 0 wraps to 7, and 6 becomes the leader.
         if (mode == 5 || mode == 6) {
            leaderIdx = 5;

            do {
               if (--leaderIdx <= 0) {
                  leaderIdx = (byte)(seats.length - 1);
               }
            } while (seats[leaderIdx] == null);
         }
      } else {
         ++handsDealt;
         // Other modes move the leader on to the next occupied seat each hand.
         if (mode != 5 && mode != 6) {
            do {
               leaderIdx = (byte)(++leaderIdx % seats.length);
            } while (seats[leaderIdx] == null);
         }
      }

      // the next two occupied seats after the leader
      smallBlindIdx = leaderIdx;
      // Each search stops at leaderIdx if it comes round again. Example: with seats 0, 2 and 5
      // occupied and leader 5, smallBlindIdx is 0 and nextIdx is 2; with only seats 0 and 5,
      // nextIdx comes back to 5.
      while ((smallBlindIdx = (byte)(++smallBlindIdx % seats.length)) != leaderIdx && seats[smallBlindIdx] == null) {
      }

      nextIdx = smallBlindIdx;
      while ((nextIdx = (byte)(++nextIdx % seats.length)) != leaderIdx && seats[nextIdx] == null) {
      }

      potTotal = 0;
      currentBet = 0;
      pendingLoot = 0;
      lapCount = 0;
      // Mode 6 starts the turn at seat 0; other modes start at the leader.
      currentIdx = mode == 6 ? (byte) 0 : leaderIdx;
      if (activeCount >= 2) {
         GameScreen.initImages(GameScreen.tableLayout, true);
      }

      if (GameScreen.gameMode != 4 && GameScreen.gameMode != 5) {
         if (randomDeal) {
            assignHands(seats, mode);
         } else {
            // arranged deal: the player's hand is built towards a rolled outcome
            int handMode = mode;
            // Arranged deal: the built cards form category plannedOutcome, where 0–8 are the same
            // values as bestHand's result[1]. The remaining slots get random cards, and then
            // opponents draw from what is left.
            if (seats != null && deck != null) {
               handCards = new int[5];
               // Mode 5 reads column 3 of the chance table, and the other modes column 0; the
               // starting suit is random from 0 to 3.
               int plannedOutcome = rollOutcome(handMode == 5 ? 3 : 0);
               int suit = randomRange(0, 4);

               // The deck starts as the identity, so deck[c] == c until card c is taken and set to
               // -1.
               for (int card = 0; card < deck.length; ++card) {
                  deck[card] = card;
               }

               // shuffle writes its own 0–12 into the array before mixing it, so the fresh array's
               // zeros do not matter; each case takes distinct ranks from the front of the result.
               int[] ranks = shuffle(new int[13]);
               // pivotRank is 0–11 here. Cases 4 and 8 draw it again, case 7 uses it, and the
               // filler below avoids it.
               int pivotRank = randomRange(0, 12);
               int cardCount = 7;
               int[] slotOrder;
               // Modes other than 1 and 2 use seven cards (five board and two hole), or five cards
               // with no board in mode 5; their slotOrder is a plain shuffle.
               if (handMode != 2 && handMode != 1) {
                  if (handMode == 5) {
                     cardCount = 5;
                     slotOrder = shuffle(new int[5]);
                     GameScreen.optionIndex = 1;
                     handCards = null;
                  } else {
                     slotOrder = shuffle(new int[7]);
                  }
               } else {
                  // Modes 1 and 2 use nine cards. Slot values 0–3 come from holeOrder and 4–8 from
                  // boardOrder + 4, so the first two and last two built cards get hole values and
                  // the middle five get board values.
                  cardCount = 9;
                  int[] holeOrder = shuffle(new int[4]);
                  int[] boardOrder = shuffle(new int[5]);
                  slotOrder = new int[9];
                  slotOrder[0] = holeOrder[0];
                  slotOrder[1] = holeOrder[1];
                  slotOrder[2] = boardOrder[0] + 4;
                  slotOrder[3] = boardOrder[1] + 4;
                  slotOrder[4] = boardOrder[2] + 4;
                  slotOrder[5] = boardOrder[3] + 4;
                  slotOrder[6] = boardOrder[4] + 4;
                  slotOrder[7] = holeOrder[2];
                  slotOrder[8] = holeOrder[3];
               }

               // The i-th built card goes to dealt[slotOrder[i]], so the same built hand comes out
               // in a different arrangement each deal.
               int[] dealt = new int[cardCount];
               int dealtCount = 0;
               switch (plannedOutcome) {
               // Seven distinct ranks, each in the next suit, give no pair and at most two cards
               // of any suit; the loop repeats while the cards still hold a five-rank run. Each
               // pass first returns the previous pass's card in that slot to the deck.
               case 0:
                  do {
                     dealtCount = 0;
                     ranks = shuffle(ranks);

                     for (int r = 6; r >= 0 && dealtCount < cardCount; --r) {
                        deck[dealt[slotOrder[dealtCount]]] = dealt[slotOrder[dealtCount]];
                        suit = (suit + 1) % 4;
                        int card = ranks[r] + suit * 13;
                        dealt[slotOrder[dealtCount++]] = card;
                        deck[card] = -1;
                     }
                  } while (highestRun(dealt, -1) > 0);
                  break;
               // A pair: ranks[0] in suit and in a suit one or two steps on, never the same. Then
               // up to five more ranks, ranks[5] down to ranks[1], follow in rotating suits,
               // retried while a run shows up.
               case 1:
                  do {
                     dealtCount = 0;
                     int card = (ranks = shuffle(ranks))[0] + suit * 13;
                     ++dealtCount;
                     dealt[slotOrder[0]] = card;
                     deck[card] = -1;
                     suit = (suit + randomRange(1, 3)) % 4;
                     card = ranks[0] + suit * 13;
                     ++dealtCount;
                     dealt[slotOrder[1]] = card;
                     deck[card] = -1;

                     for (int r = 4; r >= 0 && dealtCount < cardCount; --r) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 1] + suit * 13;
                        dealt[slotOrder[dealtCount++]] = card;
                        deck[card] = -1;
                     }
                  } while (highestRun(dealt, -1) > 0);
                  break;
               // Two pairs of ranks[0] and ranks[1], then singles of ranks[4], ranks[3] and
               // ranks[2]. pairSuit is random, so the second pair may share a suit with the first
               // pair.
               case 2:
                  do {
                     dealtCount = 0;
                     int card = (ranks = shuffle(ranks))[0] + suit * 13;
                     ++dealtCount;
                     dealt[slotOrder[0]] = card;
                     deck[card] = -1;
                     int secondSuit = (suit + randomRange(1, 3)) % 4;
                     card = ranks[0] + secondSuit * 13;
                     ++dealtCount;
                     dealt[slotOrder[1]] = card;
                     deck[card] = -1;
                     int pairSuit = randomRange(0, 4);
                     card = ranks[1] + pairSuit * 13;
                     ++dealtCount;
                     dealt[slotOrder[2]] = card;
                     deck[card] = -1;
                     suit = (pairSuit + randomRange(1, 3)) % 4;
                     card = ranks[1] + suit * 13;
                     ++dealtCount;
                     dealt[slotOrder[3]] = card;
                     deck[card] = -1;

                     for (int r = 2; r >= 0 && dealtCount < cardCount; --r) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 2] + suit * 13;
                        dealt[slotOrder[dealtCount++]] = card;
                        deck[card] = -1;
                     }
                  } while (highestRun(dealt, -1) > 0);
                  break;
               // Three of ranks[0]. The empty for loop steps thirdSuit on from secondSuit until it
               // differs from both earlier suits; for example, suits 1 and 2 give 3. Up to four
               // single ranks follow.
               case 3:
                  do {
                     dealtCount = 0;
                     int card = (ranks = shuffle(ranks))[0] + suit * 13;
                     ++dealtCount;
                     dealt[slotOrder[0]] = card;
                     deck[card] = -1;
                     int secondSuit = (suit + randomRange(1, 3)) % 4;
                     card = ranks[0] + secondSuit * 13;
                     ++dealtCount;
                     dealt[slotOrder[1]] = card;
                     deck[card] = -1;
                     int thirdSuit;
                     for (thirdSuit = secondSuit; thirdSuit == suit || thirdSuit == secondSuit; thirdSuit = (thirdSuit + 1) % 4) {
                     }

                     card = ranks[0] + thirdSuit * 13;
                     ++dealtCount;
                     dealt[slotOrder[2]] = card;
                     deck[card] = -1;

                     for (int r = 3; r >= 0 && dealtCount < cardCount; --r) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 1] + suit * 13;
                        dealt[slotOrder[dealtCount++]] = card;
                        deck[card] = -1;
                     }
                  } while (highestRun(dealt, -1) > 0);
                  break;
               // Five consecutive ranks ending at pivotRank 4–12, in rotating suits. Example:
               // pivotRank 8 deals ranks 8, 7, 6, 5 and 4 and leaves pivotRank at 3.
               case 4:
                  pivotRank = randomRange(4, 13);

                  for (int r = 4; r >= 0 && dealtCount < cardCount; --r) {
                     suit = (suit + 1) % 4;
                     int card = pivotRank + suit * 13;
                     dealt[slotOrder[dealtCount++]] = card;
                     deck[card] = -1;
                     --pivotRank;
                  }
                  break;
               // Five distinct ranks, ranks[4] down to ranks[0], all in one suit, then ranks[6]
               // and ranks[5] in the next two suits; retried while any five-rank run appears
               // across all suits.
               case 5:
                  do {
                     dealtCount = 0;
                     ranks = shuffle(ranks);

                     for (int r = 4; r >= 0 && dealtCount < cardCount; --r) {
                        int card = ranks[r] + suit * 13;
                        dealt[slotOrder[dealtCount++]] = card;
                        deck[card] = -1;
                     }

                     for (int r = 1; r >= 0 && dealtCount < cardCount; --r) {
                        suit = (suit + 1) % 4;
                        int card = ranks[r + 5] + suit * 13;
                        dealt[slotOrder[dealtCount++]] = card;
                        deck[card] = -1;
                     }
                  } while (highestRun(dealt, -1) > 0);
                  break;
               // Three of ranks[0], then two of ranks[1] in suits suit + 1 and suit + 2, then
               // singles of ranks[3] and ranks[2]; built once with no retry.
               case 6: {
                  int card = ranks[0] + suit * 13;
                  ++dealtCount;
                  dealt[slotOrder[0]] = card;
                  deck[card] = -1;
                  int secondSuit = (suit + randomRange(1, 3)) % 4;
                  card = ranks[0] + secondSuit * 13;
                  ++dealtCount;
                  dealt[slotOrder[1]] = card;
                  deck[card] = -1;
                  int thirdSuit;
                  for (thirdSuit = secondSuit; thirdSuit == suit || thirdSuit == secondSuit; thirdSuit = (thirdSuit + 1) % 4) {
                  }

                  card = ranks[0] + thirdSuit * 13;
                  ++dealtCount;
                  dealt[slotOrder[2]] = card;
                  deck[card] = -1;
                  int pairSuit = (suit + 1) % 4;
                  card = ranks[1] + pairSuit * 13;
                  ++dealtCount;
                  dealt[slotOrder[3]] = card;
                  deck[card] = -1;
                  suit = (pairSuit + 1) % 4;
                  card = ranks[1] + suit * 13;
                  ++dealtCount;
                  dealt[slotOrder[4]] = card;
                  deck[card] = -1;

                  for (int r = 1; r >= 0 && dealtCount < cardCount; --r) {
                     suit = (suit + 1) % 4;
                     card = ranks[r + 2] + suit * 13;
                     dealt[slotOrder[dealtCount++]] = card;
                     deck[card] = -1;
                  }
                  break;
               }
               // All four suits of pivotRank, from suit 3 down to 0.
               case 7:
                  for (int s = 3; s >= 0 && dealtCount < cardCount; --s) {
                     int card = pivotRank + s * 13;
                     dealt[slotOrder[dealtCount++]] = card;
                     deck[card] = -1;
                  }
                  break;
               // Five consecutive ranks ending at pivotRank 4–12, all in the same suit.
               case 8:
                  pivotRank = randomRange(4, 13);

                  for (int r = 4; r >= 0 && dealtCount < cardCount; --r) {
                     int card = pivotRank + suit * 13;
                     dealt[slotOrder[dealtCount++]] = card;
                     deck[card] = -1;
                     --pivotRank;
                  }
                  break;
               default:
                  break;
               }

               // fill the remaining slots with random cards that avoid the pivot rank
               int deckPos = 0;
               // Random deck positions are tried until one holds a free card of another rank, and
               // that position is then marked used. After cases 4 and 8, pivotRank has been
               // lowered five times, so the rank avoided is the one just below the run.
               for (int slot = dealtCount; slot < dealt.length; ++slot) {
                  int card;
                  for (card = -1; card == -1 || card % 13 == pivotRank; card = deck[deckPos]) {
                     deckPos = randomRange(0, 52);
                  }

                  dealt[slotOrder[slot]] = card;
                  deck[deckPos] = -1;
               }

               // From here cardPos is the read position into dealt for the hand-out below.
               cardPos = 0;
               // Replacement cards for the joker come from drawCard, while the deck still marks
               // every built and filler card as used.
               if ((flags & 2) == 2) {
                  if (jokerCard < 0) {
                     jokerCard = 12;
                  }

                  for (int slot = 0; slot < dealt.length; ++slot) {
                     if (dealt[slot] == jokerCard) {
                        dealt[slot] = drawCard(-1, -1);
                     }
                  }
               }

               // The deck is rebuilt and every dealt card, plus the joker, is marked used, so
               // opponent draws below take only cards that nobody holds.
               for (int card = 0; card < deck.length; ++card) {
                  deck[card] = card;
               }

               for (int slot = 0; slot < dealt.length; ++slot) {
                  deck[dealt[slot]] = -1;
               }

               if ((flags & 2) == 2) {
                  deck[jokerCard] = -1;
               }

               // Cards leave dealt in index order. In mode 5 the player gets all five. Modes 0, 3,
               // 4 and 6 send dealt[0..4] to the board and the next two to the player. Modes 1 and
               // 2 send two to hole slots, five to the board and two more to hole slots, each
               // placed at the slot that slotOrder names.
               if (handMode != 2 && handMode != 1) {
                  if (handMode == 5) {
                     player.slotCodes = new int[5];
                     player.slotEnabled = new boolean[5];

                     for (int k = 0; k < player.slotCodes.length; ++k) {
                        player.slotCodes[k] = dealt[cardPos++];
                     }

                     player.handRank = bestHand(player.slotCodes, (int[]) null);
                  } else {
                     for (int k = 0; k < handCards.length; ++k) {
                        handCards[k] = dealt[cardPos++];
                     }

                     player.slotCodes = new int[2];
                     player.slotCodes[0] = dealt[cardPos++];
                     player.slotCodes[1] = dealt[cardPos++];
                     player.handRank = bestHand(player.slotCodes, handCards);
                  }
               } else {
                  player.slotCodes = new int[4];
                  player.slotCodes[slotOrder[0]] = dealt[cardPos++];
                  player.slotCodes[slotOrder[1]] = dealt[cardPos++];

                  for (int k = 0; k < handCards.length; ++k) {
                     handCards[slotOrder[k + 2] - 4] = dealt[cardPos++];
                  }

                  player.slotCodes[slotOrder[7]] = dealt[cardPos++];
                  player.slotCodes[slotOrder[8]] = dealt[cardPos++];
                  // Modes 1 and 2 rank the player with bestCombo: two of the four hole cards plus
                  // three board cards.
                  player.handRank = bestCombo(player.slotCodes, handCards, false);
                  player.fieldMode = 0;
               }

               // opponents try up to three times to get a hand of their rolled outcome
               for (int seat = 0; seat < seats.length; ++seat) {
                  // Only opponents are dealt here. Each gets a slotEnabled array of 2 or 4 entries
                  // (5 in mode 5) and up to three attempts at its own rolled target.
                  if (seats[seat] != player && seats[seat] != null) {
                     seats[seat].slotEnabled = new boolean[handMode != 2 && handMode != 1 ? 2 : 4];

                     for (int attempt = 0; attempt < 3; ++attempt) {
                        // Each opponent rolls its own target category; its pendingBonus picks the
                        // table column.
                        int target = rollOutcome(seats[seat].pendingBonus + 1);
                        if (handMode != 2 && handMode != 1) {
                           if (handMode == 5) {
                              seats[seat].slotCodes = new int[5];
                              seats[seat].slotEnabled = new boolean[5];
                              // Mode 5 opponents take five random cards in a single pass: attempt
                              // jumps to 3, so the loop ends after it.
                              attempt = 3;
                           } else {
                              seats[seat].slotCodes = new int[2];
                           }
                        } else {
                           seats[seat].slotCodes = new int[4];
                        }

                        // Slots start at -1 so the checks after the switch can tell which draws
                        // succeeded.
                        for (int k = 0; k < seats[seat].slotCodes.length; ++k) {
                           seats[seat].slotCodes[k] = -1;
                        }

                        if (handMode == 5) {
                           for (int k = 0; k < seats[seat].slotCodes.length; ++k) {
                              seats[seat].slotCodes[k] = drawCard(-1, -1);
                           }

                           seats[seat].handRank = bestHand(seats[seat].slotCodes, (int[]) null);
                        } else {
                           // boardPos is a random starting board position; the cases walk the
                           // board from there, wrapping round.
                           int boardPos = randomRange(0, handCards.length);
                           switch (target) {
                           // Category 0 needs nothing special, so both hole cards are random.
                           case 0:
                              seats[seat].slotCodes[0] = drawCard(-1, -1);
                              seats[seat].slotCodes[1] = drawCard(-1, -1);
                              break;
                           // A pair: the first hole card must match the rank at boardPos, moving
                           // on through the board positions while that draw fails; the second card
                           // is random.
                           case 1: {
                              int tries = 0;
                              seats[seat].slotCodes[0] = drawCard(-1, handCards[boardPos] % 13);
                              for (; seats[seat].slotCodes[0] == -1 && tries < handCards.length; ++tries) {
                                 ++boardPos;
                                 boardPos %= handCards.length;
                                 seats[seat].slotCodes[0] = drawCard(-1, handCards[boardPos] % 13);
                              }

                              if (seats[seat].slotCodes[0] != -1) {
                                 seats[seat].slotCodes[1] = drawCard(-1, -1);
                              }
                              break;
                           }
                           // Two pairs: one hole card matches a board rank, and the second matches
                           // the rank at a later board position, walking on until it comes back to
                           // the first one.
                           case 2: {
                              int tries = 0;
                              seats[seat].slotCodes[0] = drawCard(-1, handCards[boardPos] % 13);
                              for (; seats[seat].slotCodes[0] == -1 && tries < handCards.length - 1; ++tries) {
                                 ++boardPos;
                                 boardPos %= handCards.length;
                                 seats[seat].slotCodes[0] = drawCard(-1, handCards[boardPos] % 13);
                              }

                              if (seats[seat].slotCodes[0] != -1) {
                                 int nextPos = (boardPos + 1) % handCards.length;
                                 seats[seat].slotCodes[1] = drawCard(-1, handCards[nextPos] % 13);

                                 while (seats[seat].slotCodes[1] == -1 && nextPos != boardPos) {
                                    ++nextPos;
                                    nextPos %= handCards.length;
                                    seats[seat].slotCodes[1] = drawCard(-1, handCards[nextPos] % 13);
                                 }
                              }
                              break;
                           }
                           // Three of a kind: board ranks are tried in turn. A rank qualifies when
                           // the board holds it and the board and the free deck together hold at
                           // least three; used deck entries are -1, and -1 % 13 is -1, so they
                           // match no rank. Two board copies need one matching hole card, one copy
                           // needs two, and three on the board leave both hole cards random.
                           case 3: {
                              int checked = 0;
                              while (checked < handCards.length) {
                                 pivotRank = handCards[boardPos] % 13;
                                 int deckMatches = 0;
                                 int boardMatches = 0;

                                 for (int k = 0; k < handCards.length; ++k) {
                                    if (handCards[k] % 13 == pivotRank) {
                                       ++boardMatches;
                                    }
                                 }

                                 ++checked;
                                 ++boardPos;
                                 boardPos %= handCards.length;

                                 for (int k = 0; k < deck.length; ++k) {
                                    if (deck[k] % 13 == pivotRank) {
                                       ++deckMatches;
                                    }
                                 }

                                 if (boardMatches > 0 && boardMatches + deckMatches >= 3) {
                                    if (boardMatches >= 3) {
                                       seats[seat].slotCodes[0] = drawCard(-1, -1);
                                       seats[seat].slotCodes[1] = drawCard(-1, -1);
                                       break;
                                    }

                                    if (boardMatches == 2) {
                                       seats[seat].slotCodes[0] = drawCard(-1, pivotRank);
                                       seats[seat].slotCodes[1] = drawCard(-1, -1);
                                       break;
                                    }

                                    seats[seat].slotCodes[0] = drawCard(-1, pivotRank);
                                    seats[seat].slotCodes[1] = drawCard(-1, pivotRank);
                                    break;
                                 }
                              }
                              break;
                           }
                           // A straight: ranks 0–12 are walked upwards, counting board ranks in
                           // boardRun and deck-only ranks in deckRun. A rank found in neither
                           // place, or a third deck-only rank, restarts the count. At five, the
                           // hole cards are drawn for the missing ranks. Example: board 3, 4, 6,
                           // 9, 12 with 0, 1, 2, 5 and 7 free: rank 2 restarts the count, then 3–7
                           // reach five, and a 5 and a 7 are drawn.
                           case 4: {
                              int boardRun = 0;
                              int deckRun = 0;
                              int firstMissing = -1;
                              int secondMissing = -1;
                              boolean[] onBoard = new boolean[13];

                              for (int k = 0; k < handCards.length; ++k) {
                                 onBoard[handCards[k] % 13] = true;
                              }

                              boolean[] inDeck = new boolean[13];

                              for (int k = 0; k < deck.length; ++k) {
                                 if (deck[k] != -1) {
                                    inDeck[deck[k] % 13] = true;
                                 }
                              }

                              for (int rank = 0; rank <= 12; ++rank) {
                                 if (!onBoard[rank] && !inDeck[rank]) {
                                    boardRun = 0;
                                    deckRun = 0;
                                    firstMissing = -1;
                                    secondMissing = -1;
                                 } else {
                                    if (onBoard[rank]) {
                                       ++boardRun;
                                    } else if (inDeck[rank]) {
                                       ++deckRun;
                                       if (firstMissing == -1) {
                                          firstMissing = rank;
                                       } else if (secondMissing == -1) {
                                          secondMissing = rank;
                                       }

                                       if (deckRun > 2) {
                                          boardRun = 0;
                                          deckRun = 0;
                                          firstMissing = -1;
                                          secondMissing = -1;
                                       }
                                    }

                                    if (boardRun + deckRun == 5) {
                                       seats[seat].slotCodes[0] = drawCard(-1, firstMissing);
                                       seats[seat].slotCodes[1] = drawCard(-1, secondMissing);
                                       break;
                                    }
                                 }
                              }
                              break;
                           }
                           // A flush: the suit of each board card is tried in turn, needing at
                           // least three board cards of it and five with the free deck. The deck
                           // count checks deck[k] != -1 because -1 / 13 is 0, which would count as
                           // suit 0. Four suited board cards need one hole card of the suit; three
                           // need two.
                           case 5: {
                              int checked = 0;
                              while (checked < handCards.length) {
                                 suit = handCards[boardPos] / 13;
                                 int deckMatches = 0;
                                 int boardMatches = 0;

                                 for (int k = 0; k < handCards.length; ++k) {
                                    if (handCards[k] / 13 == suit) {
                                       ++boardMatches;
                                    }
                                 }

                                 ++checked;
                                 ++boardPos;
                                 boardPos %= handCards.length;

                                 for (int k = 0; k < deck.length; ++k) {
                                    if (deck[k] != -1 && deck[k] / 13 == suit) {
                                       ++deckMatches;
                                    }
                                 }

                                 if (boardMatches > 2 && boardMatches + deckMatches >= 5) {
                                    if (boardMatches > 4) {
                                       seats[seat].slotCodes[0] = drawCard(-1, -1);
                                       seats[seat].slotCodes[1] = drawCard(-1, -1);
                                       break;
                                    }

                                    if (boardMatches == 4) {
                                       seats[seat].slotCodes[0] = drawCard(suit, -1);
                                       seats[seat].slotCodes[1] = drawCard(-1, -1);
                                       break;
                                    }

                                    seats[seat].slotCodes[0] = drawCard(suit, -1);
                                    seats[seat].slotCodes[1] = drawCard(suit, -1);
                                    break;
                                 }
                              }
                              break;
                           }
                           // A full house. The first loop looks for a board rank that can reach
                           // three. With two board copies, one hole card completes it and slot 1
                           // is left to pair another board rank; with one copy, both hole cards
                           // take that rank. If slot 0 is still empty, a hole card pairs a board
                           // rank other than pivotRank and the second card is random.
                           case 6: {
                              int checked = 0;
                              while (checked < handCards.length) {
                                 pivotRank = handCards[boardPos] % 13;
                                 int deckMatches = 0;
                                 int boardMatches = 0;

                                 for (int k = 0; k < handCards.length; ++k) {
                                    if (handCards[k] % 13 == pivotRank) {
                                       ++boardMatches;
                                    }
                                 }

                                 ++checked;
                                 ++boardPos;
                                 boardPos %= handCards.length;

                                 for (int k = 0; k < deck.length; ++k) {
                                    if (deck[k] % 13 == pivotRank) {
                                       ++deckMatches;
                                    }
                                 }

                                 if (boardMatches <= 0 || boardMatches + deckMatches < 3) {
                                    continue;
                                 }

                                 if (boardMatches == 2) {
                                    seats[seat].slotCodes[0] = drawCard(-1, pivotRank);
                                 } else if (boardMatches == 1) {
                                    seats[seat].slotCodes[0] = drawCard(-1, pivotRank);
                                    seats[seat].slotCodes[1] = drawCard(-1, pivotRank);
                                 }
                                 break;
                              }

                              int tries = 0;
                              if (seats[seat].slotCodes[0] == -1) {
                                 for (; seats[seat].slotCodes[0] == -1 && tries < handCards.length; ++tries) {
                                    ++boardPos;
                                    boardPos %= handCards.length;
                                    if (handCards[boardPos] % 13 != pivotRank) {
                                       seats[seat].slotCodes[0] = drawCard(-1, handCards[boardPos] % 13);
                                    }
                                 }

                                 if (seats[seat].slotCodes[0] != -1) {
                                    seats[seat].slotCodes[1] = drawCard(-1, -1);
                                 }
                                 break;
                              }

                              if (seats[seat].slotCodes[1] == -1) {
                                 for (int retry = 0; seats[seat].slotCodes[1] == -1 && retry < handCards.length; ++retry) {
                                    ++boardPos;
                                    boardPos %= handCards.length;
                                    if (handCards[boardPos] % 13 != pivotRank) {
                                       seats[seat].slotCodes[1] = drawCard(-1, handCards[boardPos] % 13);
                                    }
                                 }
                              }
                              break;
                           }
                           // Four of a kind: the same walk as case 3 with a target of four. Two
                           // board copies need both hole cards and three need one.
                           case 7: {
                              int checked = 0;
                              while (checked < handCards.length) {
                                 pivotRank = handCards[boardPos] % 13;
                                 int deckMatches = 0;
                                 int boardMatches = 0;

                                 for (int k = 0; k < handCards.length; ++k) {
                                    if (handCards[k] % 13 == pivotRank) {
                                       ++boardMatches;
                                    }
                                 }

                                 ++checked;
                                 ++boardPos;
                                 boardPos %= handCards.length;

                                 for (int k = 0; k < deck.length; ++k) {
                                    if (deck[k] % 13 == pivotRank) {
                                       ++deckMatches;
                                    }
                                 }

                                 if (boardMatches > 1 && boardMatches + deckMatches >= 4) {
                                    if (boardMatches >= 4) {
                                       seats[seat].slotCodes[0] = drawCard(-1, -1);
                                       seats[seat].slotCodes[1] = drawCard(-1, -1);
                                       break;
                                    }

                                    if (boardMatches == 3) {
                                       seats[seat].slotCodes[0] = drawCard(-1, pivotRank);
                                       seats[seat].slotCodes[1] = drawCard(-1, -1);
                                       break;
                                    }

                                    seats[seat].slotCodes[0] = drawCard(-1, pivotRank);
                                    seats[seat].slotCodes[1] = drawCard(-1, pivotRank);
                                    break;
                                 }
                              }
                              break;
                           }
                           // A straight flush: the case 4 run search is repeated per suit,
                           // counting only cards of that suit. Missing ranks are drawn in that
                           // suit, and the first suit that yields both hole cards ends the search.
                           case 8:
                              for (int flushSuit = 0; flushSuit < 4; ++flushSuit) {
                                 int boardRun = 0;
                                 int deckRun = 0;
                                 int firstMissing = -1;
                                 int secondMissing = -1;
                                 boolean[] onBoard = new boolean[13];

                                 for (int k = 0; k < handCards.length; ++k) {
                                    if (handCards[k] / 13 == flushSuit) {
                                       onBoard[handCards[k] % 13] = true;
                                    }
                                 }

                                 boolean[] inDeck = new boolean[13];

                                 for (int k = 0; k < deck.length; ++k) {
                                    if (deck[k] != -1 && deck[k] / 13 == flushSuit) {
                                       inDeck[deck[k] % 13] = true;
                                    }
                                 }

                                 for (int rank = 0; rank <= 12; ++rank) {
                                    if (!onBoard[rank] && !inDeck[rank]) {
                                       boardRun = 0;
                                       deckRun = 0;
                                       firstMissing = -1;
                                       secondMissing = -1;
                                    } else {
                                       if (onBoard[rank]) {
                                          ++boardRun;
                                       } else if (inDeck[rank]) {
                                          ++deckRun;
                                          if (firstMissing == -1) {
                                             firstMissing = rank;
                                          } else if (secondMissing == -1) {
                                             secondMissing = rank;
                                          }

                                          if (deckRun > 2) {
                                             boardRun = 0;
                                             deckRun = 0;
                                             firstMissing = -1;
                                             secondMissing = -1;
                                          }
                                       }

                                       if (boardRun + deckRun == 5) {
                                          // A missing rank of -1 also sends suit -1, so drawCard
                                          // then takes any free card.
                                          seats[seat].slotCodes[0] = drawCard(firstMissing != -1 ? flushSuit : -1, firstMissing);
                                          seats[seat].slotCodes[1] = drawCard(secondMissing != -1 ? flushSuit : -1, secondMissing);
                                          break;
                                       }
                                    }
                                 }

                                 if (seats[seat].slotCodes[0] != -1 && seats[seat].slotCodes[1] != -1) {
                                    break;
                                 }
                              }
                              break;
                           default:
                              break;
                           }

                           // Both hole cards were drawn. Hitting the target sets attempt to 2, so
                           // the loop's increment ends it. Otherwise attempts 0 and 1 put the
                           // cards back with deck[c] = c for another roll, and attempt 2 keeps
                           // them.
                           if (seats[seat].slotCodes[0] != -1 && seats[seat].slotCodes[1] != -1) {
                              seats[seat].handRank = bestHand(new int[] { seats[seat].slotCodes[0], seats[seat].slotCodes[1] }, handCards);
                              if (seats[seat].handRank[1] == target) {
                                 attempt = 2;
                              } else if (attempt < 2) {
                                 // return the cards and try again
                                 deck[seats[seat].slotCodes[0]] = seats[seat].slotCodes[0];
                                 deck[seats[seat].slotCodes[1]] = seats[seat].slotCodes[1];
                                 seats[seat].slotCodes[0] = -1;
                                 seats[seat].slotCodes[1] = -1;
                              }
                           } else {
                              // A failed case gives back whichever of the two cards it did draw.
                              if (seats[seat].slotCodes[0] != -1) {
                                 deck[seats[seat].slotCodes[0]] = seats[seat].slotCodes[0];
                                 seats[seat].slotCodes[0] = -1;
                              }

                              if (seats[seat].slotCodes[1] != -1) {
                                 deck[seats[seat].slotCodes[1]] = seats[seat].slotCodes[1];
                                 seats[seat].slotCodes[1] = -1;
                              }

                              // A failed draw leaves no cards; handRank[1] = -1 marks no
                              // category. The last attempt deals two random cards instead.
                              seats[seat].handRank[1] = -1;
                              if (attempt == 2) {
                                 seats[seat].slotCodes[0] = drawCard(-1, -1);
                                 seats[seat].slotCodes[1] = drawCard(-1, -1);
                                 seats[seat].handRank = bestHand(new int[] { seats[seat].slotCodes[0], seats[seat].slotCodes[1] }, handCards);
                              }
                           }
                        }
                     }
                  }
               }

               // In modes 1 and 2, each opponent with a first hole card gets two more random hole
               // cards and is ranked again with bestCombo once all four are present.
               if (handMode == 2 || handMode == 1) {
                  for (int seat = 0; seat < seats.length; ++seat) {
                     if (seats[seat] != player && seats[seat] != null) {
                        seats[seat].fieldMode = 0;
                        if (seats[seat].slotCodes[0] != -1) {
                           seats[seat].slotCodes[2] = drawCard(-1, -1);
                           seats[seat].slotCodes[3] = drawCard(-1, -1);
                           if (seats[seat].slotCodes[1] != -1 && seats[seat].slotCodes[2] != -1 && seats[seat].slotCodes[3] != -1) {
                              seats[seat].handRank = bestCombo(seats[seat].slotCodes, handCards, false);
                           }
                        }
                     }
                  }
               }

               // Each opponent's slots are tried in order with a 20% chance each, stopping at the
               // first hit; with two slots, one is set about 36% of the time (1 - 0.8 × 0.8).
               if ((flags & 1) == 1) {
                  for (int seat = 0; seat < seats.length; ++seat) {
                     if (seats[seat] != null && seats[seat] != player) {
                        for (int k = 0; k < seats[seat].slotCodes.length; ++k) {
                           if (randomRange(0, 100) < 20) {
                              seats[seat].slotEnabled[k] = true;
                              break;
                           }
                        }
                     }
                  }
               }

               if (player.handRank[1] == plannedOutcome) {
               }
            }
         }
      } else {
         // Game modes 4 and 5 always deal from a shuffle.
         GameScreen.optionIndex = 1;
         assignHands(seats, mode);
      }

      GameScreen.showDetails = false;
      // beginRound(true) posts the blinds and starts the first betting turn.
      beginRound(true);
   }

   /**
    * Ends the level after the result text and sets finished, which update returns. Outside game
    * mode 0 it goes back to the main menu. In game mode 0, a win pays chips into coins, unlocks
    * levels and opens menu 20 (menu 38 after the last level), and a loss costs the level's price
    * and opens menu 26.
    */
   private static void finishRound(boolean won) {
      finished = true;
      if (GameScreen.gameMode != 0) {
         host.setCurrentMenu(host.mainMenu);
      } else if (won) {
         if (GameScreen.gameMode == 0) {
            if (skipBonus == 0) {
               // Example: 200 left, pendingScore 30, potTotal 0 and buyIn 50 add 180 coins. The
               // total never drops below 0.
               GameScreen.coins += player.chips + pendingScore + potTotal;
               pendingScore = 0;
               GameScreen.coins -= buyIn;
               if (GameScreen.coins < 0) {
                  GameScreen.coins = 0;
               }
            }

            // GameScreen.difficulty takes the coin total only once tickCount has reached
            // currentLevel.
            if (MainCanvas.tickCount >= GameScreen.currentLevel) {
               GameScreen.difficulty = GameScreen.coins;
            }
         }

         // If the next level index would reach levelCount, menu 38 opens instead of menu 20.
         if (MainCanvas.tickCount + 1 >= GameScreen.levelCount) {
            host.setCurrentMenu(host.createMenu(38, (Menu) null));
         } else {
            if (GameScreen.gameMode == 0) {
               if (GameScreen.mapLevel(MainCanvas.tickCount) >= GameScreen.currentLevel) {
                  // Winning tickCount 7 with unlockCount below 2 raises unlockCount, loads that
                  // text and sends command 12 to the canvas, returning before the unlock steps
                  // below. Example: with levelCount 13 and unlockCount now 1, the text index is 12
                  // + 13 × 3 + 1 = 52.
                  if (MainCanvas.tickCount == 7 && GameScreen.unlockCount < 2) {
                     ++GameScreen.unlockCount;
                     GameScreen.messages = GameScreen.loadText(12 + (GameScreen.levelCount + GameScreen.unlockCount - 1) * 3 + 1, MainCanvas.instance.getClass());
                     Thread.yield();
                     Fonts.getFontHeight(2);
                     GameScreen.resetPopup();
                     GameScreen.messageIndex = -1;
                     UiItem item = new UiItem(0, -1, -1);
                     item.command = 12;
                     MainCanvas.instance.handleCommand(item, (Menu) null);
                     return;
                  }

                  // Only a first clear moves currentLevel on, to the mapped level + 1.
                  GameScreen.currentLevel = (byte)(GameScreen.mapLevel(MainCanvas.tickCount) + 1);
                  // On these levels, a player carrying loot now owns ownedCards entry carriedLoot
                  // - 1.
                  if ((MainCanvas.tickCount == 12 || MainCanvas.tickCount == 7 || MainCanvas.tickCount == 4 || MainCanvas.tickCount == 9 || MainCanvas.tickCount == 11 || MainCanvas.tickCount == 8) && player.carriedLoot > 0) {
                     GameScreen.ownedCards[player.carriedLoot - 1] = 1;
                  }

                  // After level 12, currentLevel is held at 12 while any ownedCards entry is still
                  // 0.
                  if (MainCanvas.tickCount == 12) {
                     for (int k = 0; k < GameScreen.ownedCards.length; ++k) {
                        if (GameScreen.ownedCards[k] == 0) {
                           GameScreen.currentLevel = 12;
                        }
                     }
                  }

                  // reverseOrder picks a different chain of unlocks; the levels not listed unlock
                  // tickCount + 1.
                  if (GameScreen.reverseOrder) {
                     if (MainCanvas.tickCount == 8) {
                        GameScreen.levelUnlocked[6] = 0;
                        GameScreen.levelUnlocked[9] = 1;
                     } else if (MainCanvas.tickCount == 9) {
                        GameScreen.levelUnlocked[6] = 1;
                     } else if (MainCanvas.tickCount == 6) {
                        GameScreen.levelUnlocked[7] = 1;
                     } else if (MainCanvas.tickCount == 7) {
                        GameScreen.levelUnlocked[10] = 1;
                     } else {
                        GameScreen.levelUnlocked[MainCanvas.tickCount + 1] = 1;
                     }
                  } else {
                     if (MainCanvas.tickCount == 5) {
                        GameScreen.levelUnlocked[8] = 1;
                     } else if (MainCanvas.tickCount == 6) {
                        GameScreen.levelUnlocked[8] = 0;
                     }

                     GameScreen.levelUnlocked[MainCanvas.tickCount + 1] = 1;
                  }
               }

               // Levels 3 and 5 are locked again after they are won.
               if (MainCanvas.tickCount == 3 || MainCanvas.tickCount == 5) {
                  GameScreen.levelUnlocked[MainCanvas.tickCount] = 0;
               }
            }

            host.setCurrentMenu(host.createMenu(20, (Menu) null));
         }
      } else {
         // A loss in game mode 0 costs levelCosts for the level, floored at 0, unless skipBonus is
         // set.
         if (GameScreen.gameMode == 0 && skipBonus == 0) {
            GameScreen.coins -= GameScreen.levelCosts[MainCanvas.tickCount];
            if (GameScreen.coins < 0) {
               GameScreen.coins = 0;
            }
         }

         EffectPlayer.playSound(8);
         host.setCurrentMenu(host.createMenu(26, (Menu) null));
      }

   }

   /**
    * Replaces the pattern table and turns the seats with sideIndex 2 and 3 into copies of sprites
    * 19 and 11, with new name indices. Each new sprite is retained before unloadUnused runs, and
    * adjustUsage then matches it to the table layout. loadLevel calls this only on tickCount 7
    * when unlockCount is 1.
    */
   private static void applyBonus() {
      patterns = new byte[]{3, 0, 2, 4, 3, 0, 2, 4, 7, 6, 8, 9};

      for (int seat = 0; seat < seats.length; ++seat) {
         if (seats[seat] != null) {
            if (seats[seat].sideIndex == 2) {
               seats[seat].copyFrom(Sprite.sprites[19]);
               seats[seat].nameIndex = 50;
               Sprite.retain(19);
               Sprite.unloadUnused();
               seats[seat].adjustUsage(GameScreen.tableLayout);
            } else if (seats[seat].sideIndex == 3) {
               seats[seat].copyFrom(Sprite.sprites[11]);
               seats[seat].nameIndex = 37;
               Sprite.retain(11);
               Sprite.unloadUnused();
               seats[seat].adjustUsage(GameScreen.tableLayout);
            }
         }
      }

   }

   /**
    * Shows the end-of-level text and sets pendingAction to 1, so closing the text in processInput
    * calls finishRound with lastWin. In game mode 0 it first settles loot on levels 4, 7 and 12
    * and loads level text; other game modes show a fixed win or loss string.
    */
   private static void showResult(boolean won) {
      lastWin = won;
      GameScreen.messageIndex = 0;
      GameScreen.messages = null;
      if (won) {
         EffectPlayer.playSound(3);
      } else {
         EffectPlayer.playSound(2);
      }

      if (GameScreen.gameMode == 0) {
         boolean lastCardWon = false;
         // In mode 4, winning tickCount 7 carries loot 2. On tickCount 12, a win carries the last
         // unowned card, and a loss gives up the first owned card.
         if (mode == 4) {
            if (MainCanvas.tickCount == 7) {
               if (won) {
                  player.carriedLoot = 2;
               }
            } else if (MainCanvas.tickCount == 12) {
               if (won) {
                  // Scanning down from the end, the first unowned entry k sets carriedLoot to k +
                  // 1; if that entry is k == 0, lastCardWon allows the level text below.
                  for (int k = GameScreen.ownedCards.length - 1; k >= 0; --k) {
                     if (GameScreen.ownedCards[k] == 0) {
                        player.carriedLoot = k + 1;
                        if (k == 0) {
                           lastCardWon = true;
                        }
                        break;
                     }
                  }
               } else {
                  for (int k = 0; k < GameScreen.ownedCards.length; ++k) {
                     if (GameScreen.ownedCards[k] == 1) {
                        GameScreen.ownedCards[k] = 0;
                        break;
                     }
                  }
               }
            }
         }

         if (MainCanvas.tickCount == 4 && won) {
            player.carriedLoot = 3;
         }

         // The text index is 12 + 3 × level, plus 2 for a win or 3 for a loss; for example,
         // tickCount 4 won gives 26. Level 7 after an unlock uses levelCount + unlockCount - 1 in
         // place of the level.
         if (MainCanvas.tickCount == 7 && GameScreen.unlockCount > 0) {
            GameScreen.messages = GameScreen.loadText(12 + (GameScreen.levelCount + GameScreen.unlockCount - 1) * 3 + (won ? 2 : 3), host.getClass());
         } else if ((MainCanvas.tickCount != 12 || lastCardWon) && MainCanvas.tickCount >= GameScreen.currentLevel) {
            GameScreen.messages = GameScreen.loadText(12 + MainCanvas.tickCount * 3 + (won ? 2 : 3), host.getClass());
         }

         Thread.yield();
         // When no level text was loaded, a single help string is used: 124 for a win, 128 for
         // winning tickCount 12 once it has been reached, and 125 for a loss.
         if (GameScreen.messages == null || GameScreen.messages.length == 0) {
            GameScreen.messages = new String[1];
            if (won) {
               if (MainCanvas.tickCount == 12 && MainCanvas.tickCount >= GameScreen.currentLevel) {
                  GameScreen.messages[0] = MainCanvas.helpStrings[128];
               } else {
                  GameScreen.messages[0] = MainCanvas.helpStrings[124];
               }
            } else {
               GameScreen.messages[0] = MainCanvas.helpStrings[125];
            }
         }

         if (GameScreen.messages != null && GameScreen.messages.length > 0) {
            GameScreen.screenMode = 23;
            Fonts.getFontHeight(2);
            GameScreen.resetPopup();
            showText(GameScreen.stripMarkup(GameScreen.messages[GameScreen.messageIndex]), -1, -1);
            // Set after showText, because showText clears pendingAction.
            pendingAction = 1;
         } else {
            finishRound(won);
         }
      } else {
         GameScreen.screenMode = 23;
         showText(MainCanvas.helpStrings[won ? 124 : 125], -1, -1);
         pendingAction = 1;
      }

   }

   /**
    * Wraps text into menuItems and sizes the box: textBoxHeight is its pixel height, textBoxLines
    * its lines per page and textBoxY a y position taken from screen height. pendingAction is always
    * cleared, so callers set it afterwards.
    */
   public static void showText(String text, int anchor, int layout) {
      pendingAction = -1;
      // The height starts as one line of font 2 plus 2 pixels, and each layout multiplies it by
      // its line count.
      textBoxHeight = Fonts.getFontHeight(2) + 2;
      // Layout -1: four lines placed imageHeight plus five font heights above the bottom, but
      // never above the middle of the screen. Example: font height 12 gives a box of (12 + 2) × 4
      // = 56 pixels.
      if (layout == -1) {
         textBoxHeight <<= 2;
         textBoxLines = 4;
         textBoxY = MainCanvas.screenHeight - GameScreen.imageHeight - 5 * Fonts.getFontHeight(2);
         if (textBoxY < MainCanvas.screenHeight / 2) {
            textBoxY = MainCanvas.screenHeight / 2 - 2 * Fonts.getFontHeight(2);
         }
      } else if (layout == 1) {
         textBoxY = 2;
         textBoxHeight <<= 1;
         textBoxLines = 2;
      } else if (layout != 3 && layout != 4) {
         textBoxHeight *= 3;
         textBoxLines = 3;
         textBoxY = MainCanvas.screenHeight - 5 * Fonts.getFontHeight(2) - 15;
      } else {
         // Layouts 3 and 4 give four lines: layout 3 above the image strip, layout 4 at the top.
         textBoxHeight <<= 2;
         if (layout == 3) {
            textBoxY = GameScreen.layoutHeight - GameScreen.imageHeight - textBoxHeight - 4 - 9;
         } else {
            textBoxY = 2;
         }

         textBoxLines = 4;
      }

      textOffset = 0;
      menuItems = Menu.wrapText(text, -1, 2);
   }

   /**
    * Both resume and pause clear pendingKey, so a key queued before the change is never acted on.
    */
   protected static void resume() {
      pendingKey = -1;
      paused = false;
   }

   protected static void pause() {
      pendingKey = -1;
      paused = true;
   }

   /**
    * Stores the mapped action for the next update; with a text box open it is a scroll or close
    * action for processInput.
    */
   static void queueKey(int keyCode) {
      if (paused) {
         return;
      }

      pendingKey = keyToAction(keyCode);
   }

   /**
    * Acts only on screenMode 0 when optionIndex is 2, or 0 in mode 6. It queues the key and sets
    * multiplier to ten times its base, which onKeyHold sets back to the base. Example: level 150
    * gives 100 on a press and 10 while the key is held.
    */
   public static void onKeyPress(int keyCode) {
      if (paused) {
         return;
      }

      if (GameScreen.screenMode == 0) {
         if (mode != 6) {
            if (GameScreen.optionIndex == 2) {
               multiplier = 10 * (level >= 100 ? 10 : 1);
               pendingKey = keyToAction(keyCode);
            }
         } else if (GameScreen.optionIndex == 0) {
            multiplier = 10 * (level >= 100 ? 10 : 1);
            pendingKey = keyToAction(keyCode);
         }
      }

   }

   /**
    * Uses the same screen and option checks as onKeyPress but queues nothing.
    */
   public static void onKeyHold() {
      if (paused) {
         return;
      }

      if (GameScreen.screenMode == 0) {
         if (mode != 6) {
            if (GameScreen.optionIndex == 2) {
               multiplier = level >= 100 ? 10 : 1;
            }
         } else if (GameScreen.optionIndex == 0) {
            multiplier = level >= 100 ? 10 : 1;
         }
      }

   }

   /**
    * Prepares a level. It resets per-level state, reads the seats and options from the resource
    * /lv in game modes 0–2, loads the table resource, sets multiplier, maxRounds and tableLayout,
    * and opens the first screen with intro text. GameScreen.dotCount steps from 3 to 9 with
    * repaints as loading progresses. Any exception stops the load at that point without a report,
    * so later steps are skipped.
    */
   final void loadLevel() {
      try {
         GameScreen.screenMode = -1;
         GMIDlet.images[9] = null;
         GameScreen.layoutWidth = MainCanvas.screenWidth;
         GameScreen.layoutHeight = MainCanvas.screenHeight;
         GameScreen.centerX = GameScreen.layoutWidth / 2;
         GameScreen.centerY = GameScreen.layoutHeight / 2;
         GameScreen.rowCount = 0;
         handsDealt = -1;
         round = -1;
         potTotal = 0;
         GameScreen.showDetails = false;
         framesPerTurn = (MainCanvas.getSetting(2) == 0 ? 1000 : 500) / 90;
         // The deal style comes from setting 3, from record value 4 in game mode 3, and is always
         // random in game modes 4 and 5; a level whose mode is 4 also forces it below.
         randomDeal = MainCanvas.getSetting(3) != 0;
         if (GameScreen.gameMode == 3) {
            randomDeal = GameScreen.recordValues[4] != 0;
         } else if (GameScreen.gameMode == 4 || GameScreen.gameMode == 5) {
            randomDeal = true;
         }

         EffectPlayer.stopSound();
         GameScreen.dotCount = 3;
         // instance now refers to this object for static callers.
         instance = this;
         host.repaintScreen();
         flags = 0;
         activeCount = 1;
         allInCount = 0;
         jokerCard = -1;
         skipBonus = 0;
         // unlockCount is kept only when entering tickCount 7.
         if (MainCanvas.tickCount != 7) {
            GameScreen.unlockCount = 0;
         }

         patterns = null;
         patterns = new byte[]{2, 3, 4, 6, 2, 3, 4, 6, 9, 10, 10, 11};
         gameKind = 1;
         if (GameScreen.gameMode != 0) {
            GameScreen.messages = null;
         }

         if (GameScreen.gameMode == 0 || GameScreen.gameMode == 1 || GameScreen.gameMode == 2) {
            gameKind = 0;
            // skipLevelHeader positions the stream at this level's entry, which holds the player's
            // sprite, the mode, tagged options and then the seat units.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lv"));
            skipLevelHeader(stream, MainCanvas.tickCount);
            byte playerSprite = stream.readByte();
            if ((mode = stream.readByte()) == 4) {
               randomDeal = true;
            }

            // level and buyIn are taken from per-level tables indexed by tickCount.
            level = GameScreen.unitCosts[MainCanvas.tickCount];
            buyIn = GameScreen.levelCosts[MainCanvas.tickCount];
            seats[0] = new CombatUnit(playerSprite, 0, 0, buyIn);
            player = seats[0];
            player.start();
            player.setVisible(true);
            Sprite.retain(playerSprite);
            // Each option is a tag byte followed by its value. Tag 0 sets flags, 2 sets skipBonus,
            // 5 gives a short length and then that many pattern bytes, and 7 sets gameKind. Tags
            // 1, 3, 4 and 6 carry one byte that is read and dropped, and any other tag carries no
            // value.
            int optionCount = stream.readShort();

            while (--optionCount >= 0) {
               switch (stream.readByte()) {
               case 0:
                  flags = stream.readByte();
                  break;
               case 1:
                  stream.readByte();
                  break;
               case 2:
                  skipBonus = stream.readByte();
                  break;
               case 3:
                  stream.readByte();
                  break;
               case 4:
                  stream.readByte();
                  break;
               case 5:
                  patterns = new byte[stream.readShort()];

                  for (int k = 0; k < patterns.length; ++k) {
                     patterns[k] = stream.readByte();
                  }
                  break;
               case 6:
                  stream.readByte();
                  break;
               case 7:
                  gameKind = stream.readByte();
                  break;
               default:
                  break;
               }
            }

            short unitCount = stream.readShort();

            // Each unit goes to seats[sideIndex], so a later unit with the same sideIndex replaces
            // an earlier one; every unit adds 1 to activeCount, which started at 1 for the player.
            for (int k = 0; k < unitCount; ++k) {
               CombatUnit unit = new CombatUnit();
               unit.readProperties(stream);
               // On tickCount 3, every unit is forced into seat 3 with sprite 9.
               if (MainCanvas.tickCount == 3) {
                  unit.sideIndex = 3;
                  ((Sprite) unit).spriteIndex = 9;
               }

               Sprite.retain(((Sprite) unit).spriteIndex);
               seats[unit.sideIndex] = unit;
               seats[unit.sideIndex].setSequence(0);
               seats[unit.sideIndex].start();
               seats[unit.sideIndex].setVisible(true);
               ++activeCount;
            }

            if (MainCanvas.tickCount == 7 && GameScreen.unlockCount == 1) {
               applyBonus();
            }

            stream.close();
            System.gc();
         }

         GameScreen.dotCount = 4;
         host.repaintScreen();
         GameScreen.dotCount = 5;
         host.repaintScreen();
         GameScreen.dotCount = 6;
         host.repaintScreen();
         GameScreen.dotCount = 7;
         host.repaintScreen();
         // Loads the resource /tb1 into image slot 10.
         MainCanvas.instance.loadResource(new StringBuffer().append("/tb").append(1).toString(), 10, true);
         Sprite.unloadUnused();
         GameScreen.dotCount = 8;
         host.repaintScreen();
         if (level >= 100) {
            multiplier = 10;
         } else {
            multiplier = 1;
         }

         if (mode == 3) {
            maxRounds = 1;
         } else if (mode == 5) {
            maxRounds = 2;
         } else {
            maxRounds = 4;
         }

         GameScreen.tableLayout = 0;
         // The table layout is picked from the number of seats.
         if (GameScreen.gameMode != 4 && GameScreen.gameMode != 5) {
            // Example: more than five seats give layout 0, or 5 if a seat has sideIndex 4; exactly
            // five give 4; three or four give 1, or 4 if a seat has sideIndex 2 or 3; fewer give
            // 1.
            if (activeCount > 5) {
               GameScreen.tableLayout = 0;

               for (int seat = 0; seat < seats.length; ++seat) {
                  if (seats[seat] != null && seats[seat].sideIndex == 4) {
                     GameScreen.tableLayout = 5;
                     break;
                  }
               }
            } else if (activeCount == 5) {
               GameScreen.tableLayout = 4;
            } else if (activeCount > 2) {
               GameScreen.tableLayout = 1;
               boolean hasSideTwo = false;
               boolean hasSideThree = false;

               for (int seat = 0; seat < seats.length; ++seat) {
                  if (seats[seat] != null) {
                     if (seats[seat].sideIndex == 2) {
                        hasSideTwo = true;
                     }

                     if (seats[seat].sideIndex == 3) {
                        hasSideThree = true;
                     }
                  }
               }

               if (hasSideTwo || hasSideThree) {
                  GameScreen.tableLayout = 4;
               }
            } else {
               GameScreen.tableLayout = 1;
            }
         }

         GameScreen.initImages(GameScreen.tableLayout, true);
         GameScreen.animTick = 0;
         GameScreen.popup = null;
         int nextScreen;
         // Other game modes show help string 93 (94 in mode 4) with pendingAction 0, so closing it
         // sends action 4 to GameScreen; game modes 0–2 put the level's own help text into
         // GameScreen.menuItems and open screen 9.
         if (GameScreen.gameMode != 0 && GameScreen.gameMode != 1 && GameScreen.gameMode != 2) {
            showText(MainCanvas.helpStrings[mode == 4 ? 94 : 93], -1, 0);
            pendingAction = 0;
            nextScreen = mode == 4 ? 14 : 2;
         } else {
            GameScreen.menuItems = Menu.wrapText(MainCanvas.helpStrings[MainCanvas.tickCount], GameScreen.layoutWidth - 8, 0);
            nextScreen = 9;
         }

         GameScreen.screenMode = nextScreen;
         displayed = new CombatUnit[8];
         cardViews = new Sprite[8];

         // Each seat is matched to its drawing position in GameScreen.cardOrder and gets its own
         // Sprite copy shown at sequence 1, which hideCard turns back to 0.
         for (int order = 0; order < GameScreen.cardOrder.length; ++order) {
            for (int seat = 0; seat < seats.length; ++seat) {
               if (seats[seat] != null && seats[seat].sideIndex == GameScreen.cardOrder[order]) {
                  displayed[order] = seats[seat];
                  cardViews[order] = new Sprite(Sprite.sprites[((Sprite) displayed[order]).spriteIndex]);
                  cardViews[order].start();
                  cardViews[order].visible = true;
                  cardViews[order].setSequence(1);
               }
            }
         }

         GameScreen.dotCount = 9;
         host.repaintScreen();
         // With frameCount 0 and started false, update runs its start-up step again on the second
         // frame.
         frameCount = 0;
         started = false;
      } catch (Exception e) {
      }

   }

   /**
    * Undoes a level. It releases and nulls the sprites of every seat, drawing entry and card view,
    * releases every loaded sprite except the popup's, unloads unused sprites, and clears the text
    * box, board cards, pendingAction and finished.
    */
   static void releaseResources() {
      instance = null;
      GMIDlet.images[27] = null;

      for (int k = 0; k < seats.length; ++k) {
         if (seats[k] != null) {
            Sprite.release(((Sprite) seats[k]).spriteIndex);
            seats[k] = null;
         }
      }

      if (displayed != null) {
         for (int k = 0; k < displayed.length; ++k) {
            if (displayed[k] != null) {
               Sprite.release(((Sprite) displayed[k]).spriteIndex);
               displayed[k] = null;
            }
         }
      }

      if (cardViews != null) {
         for (int k = 0; k < cardViews.length; ++k) {
            if (cardViews[k] != null) {
               Sprite.release(((Sprite) cardViews[k]).spriteIndex);
               cardViews[k] = null;
            }
         }
      }

      if (Sprite.sprites != null) {
         for (int k = 0; k < Sprite.sprites.length; ++k) {
            if (Sprite.sprites[k] != null) {
               int spriteId = ((Sprite) Sprite.sprites[k]).spriteIndex;
               if (GameScreen.popup == null || ((Sprite) GameScreen.popup).spriteIndex != spriteId) {
                  Sprite.release(((Sprite) Sprite.sprites[k]).spriteIndex);
               }
            }
         }
      }

      Sprite.unloadUnused();
      menuItems = null;
      finished = false;
      handCards = null;
      pendingAction = -1;
      cardPos = 0;
      System.gc();
      Thread.yield();
   }

   /**
    * 8 scrolls back by textBoxLines lines, 7 and 6 scroll forward or close on the last page, and 9
    * closes.
    */
   public static void processInput() {
      boolean closeText = false;
      if (pendingKey != -1) {
         if (pendingKey == 8) {
            scrollOffset -= textBoxLines;
            if (scrollOffset < 0) {
               scrollOffset = 0;
            }
         } else if (pendingKey == 7 || pendingKey == 6) {
            // Example: 10 lines with textBoxLines 4 page at offsets 0, 4 and 8; a forward key at
            // offset 8 closes the box, since 8 + 4 is not below 10.
            if (scrollOffset + textBoxLines < menuItems.length) {
               scrollOffset += textBoxLines;
            } else {
               closeText = true;
            }
         } else if (pendingKey == 9) {
            closeText = true;
         }

         pendingKey = -1;
      }

      // Closing resets the box to its defaults, clears popup and messages, and then acts on
      // pendingAction.
      if (closeText) {
         scrollOffset = 0;
         menuItems = null;
         textBoxHeight = -1;
         textBoxLines = 4;
         GameScreen.popup = null;
         GameScreen.messages = null;
         if (pendingAction == 1) {
            pendingAction = -1;
            finishRound(lastWin);
         } else if (pendingAction == 0) {
            GameScreen.handleKey(4);
         } else if (pendingAction == 2) {
            // pendingAction 2 steps round and puts help string 92 into GameScreen.menuItems, until
            // round reaches maxRounds - 1, where cheatMode is set instead.
            ++round;
            if (round >= maxRounds - 1) {
               GameScreen.cheatMode = true;
               GameScreen.menuItems = null;
               return;
            }

            GameScreen.menuItems = Menu.wrapText(MainCanvas.helpStrings[92], -1, 0);
         }
      }

   }

   /**
    * Runs one frame and returns finished. While not paused, the pending key goes to
    * GameScreen.handleKey. With a text box open, update then only repaints and waits 70 ms.
    * Otherwise the screenMode case advances computer turns, the mode 6 auto deal, the mode 5
    * reveal or the showdown countdown.
    */
   final boolean update() {
      // Runs once, on the first frame after frameCount has passed 1.
      if (!started && frameCount > 1) {
         started = true;
         host.setCurrentMenu((Menu) null);
         host.repaintScreen();
         EffectPlayer.playSound(0);
      }

      long frameStart = System.currentTimeMillis();
      ++frameCount;
      if (!paused) {
         GameScreen.handleKey(pendingKey);
         pendingKey = -1;
         if (menuItems != null) {
            host.repaintScreen();
            // This wait and early return take the place of the 90 ms pacing at the end.
            synchronized (this) {
               try {
                  this.wait(70L);
               } catch (Exception e) {
               }
            }

            return finished;
         }

         switch (GameScreen.screenMode) {
         // Computer turn: after framesPerTurn frames the seat decides and advanceTurn passes the
         // turn on, which sets countdown again.
         case 1:
            --countdown;
            if (countdown == 0) {
               if (seats[currentIdx] != null) {
                  seats[currentIdx].decideAction();
                  seats[currentIdx].labelTimer = 22;
               }

               advanceTurn();
            }
            break;
         // After the first hand, mode 6 deals the next one by itself once autoDealFrames passes
         // 25, which is 26 frames or about 2.3 s at 90 ms a frame.
         case 2:
            if (mode == 6 && handsDealt > 0) {
               ++GameScreen.autoDealFrames;
               if (GameScreen.autoDealFrames > 25) {
                  GameScreen.handleKey(4);
               }
            }
            break;
         // Mode 5 after scoring: every 22 frames the next seat still in the hand becomes current,
         // until the turn comes back to the leader and waiting is set. Other modes set waiting at
         // once.
         case 6:
            if (mode == 5 && !waiting) {
               --countdown;
               if (countdown <= 0) {
                  do {
                     currentIdx = (byte)(++currentIdx % seats.length);
                     countdown = 22;
                     if (currentIdx == leaderIdx) {
                        waiting = true;
                        break;
                     }
                  } while (seats[currentIdx] == null || seats[currentIdx].actionState == 0);
               }
               break;
            }

            waiting = true;
            break;
         // Showdown: countdown stands still only while every remaining seat is counted in
         // allInCount, round is below maxRounds, cheatMode is off and more than one seat remains.
         // Once countdown drops below 0, the hand is scored and screen 6 follows; in mode 5 with
         // more than one seat left, the reveal then starts at the leader.
         case 16:
            if (activeCount != allInCount || round >= maxRounds || GameScreen.cheatMode || activeCount <= 1) {
               --countdown;
            }

            if (countdown < 0) {
               countdown = 0;
               scoreRound();
               if (mode == 5 && activeCount > 1) {
                  waiting = false;
                  currentIdx = leaderIdx;
               } else {
                  waiting = true;
               }

               GameScreen.showDetails = true;
               GameScreen.screenMode = 6;
            }
            break;
         default:
            break;
         }

         host.repaintScreen();
      }

      long remaining;
      // Pads each frame to 90 ms: 30 ms of work waits 60 ms more, and a frame already past 90 ms
      // only yields.
      if ((remaining = frameStart + 90L - System.currentTimeMillis()) > 0L) {
         synchronized (this) {
            try {
               this.wait(remaining);
            } catch (InterruptedException e) {
            }
         }
      } else {
         Thread.yield();
      }

      return finished;
   }

   /**
    * Maps a raw key code to an action. With a text box open, -1 or 50 give 8, -2 or 56 give 7, -5,
    * 0 or 53 give 6, -7 gives 9, and anything else gives -1; these are the codes processInput
    * reads. Otherwise codes become GameScreen actions, with several raw codes sharing one action;
    * for example, -3, 49 and 52 all give 2.
    */
   private static int keyToAction(int keyCode) {
      if (menuItems != null) {
         if (keyCode != -1 && keyCode != 50) {
            if (keyCode != -2 && keyCode != 56) {
               return keyCode != -5 && keyCode != 0 && keyCode != 53 ? (keyCode == -7 ? 9 : -1) : 6;
            } else {
               return 7;
            }
         } else {
            return 8;
         }
      } else if (keyCode == -3) {
         return 2;
      } else if (keyCode == -4) {
         return 3;
      } else if (keyCode == -1) {
         return 0;
      } else if (keyCode == -2) {
         return 1;
      } else if (keyCode != -5 && keyCode != 0) {
         if (keyCode == -7) {
            // -7 gives 11 while player.actionState is 0 outside screen 6, and 10 otherwise.
            return player.actionState == 0 && GameScreen.screenMode != 6 ? 11 : 10;
         } else if (keyCode == 42) {
            return 12;
         } else {
            switch (keyCode) {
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
      } else {
         return 4;
      }
   }

   /**
    * Puts a card view back to sequence 0; loadLevel shows card views at sequence 1.
    */
   static void hideCard(Sprite sprite) {
      sprite.setSequence(0);
   }

   /**
    * Random deal. It reshuffles the whole deck, which also resets cardPos, and deals from cardPos.
    * Each hand gets five board cards and two hole cards per seat (four in modes 1 and 2), or five
    * cards per seat with no board in mode 5, and every seat is ranked as it is dealt. A card equal
    * to jokerCard is skipped by taking the next one; each card appears once in the shuffled deck,
    * so one skip is enough.
    */
   private static void assignHands(CombatUnit[] units, int handMode) {
      if (units == null) {
         return;
      }

      // Without flags bit value 2, jokerCard becomes -1, which matches no card.
      if ((flags & 2) == 2) {
         if (jokerCard < 0) {
            jokerCard = 12;
         }
      } else {
         jokerCard = -1;
      }

      deck = shuffle(deck);
      switch (handMode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
         // Board cards are dealt first, then each occupied seat in index order; at most 5 + 8 × 4
         // = 37 cards plus skips are used.
         handCards = new int[5];

         for (int k = 0; k < 5; ++k) {
            int card;
            if ((card = deck[cardPos++]) == jokerCard) {
               card = deck[cardPos++];
            }

            handCards[k] = card;
         }

         for (int u = 0; u < units.length; ++u) {
            if (units[u] != null) {
               if (handMode != 2 && handMode != 1) {
                  units[u].slotCodes = new int[2];
                  units[u].slotEnabled = new boolean[2];

                  for (int k = 0; k < 2; ++k) {
                     int card;
                     if ((card = deck[cardPos++]) == jokerCard) {
                        card = deck[cardPos++];
                     }

                     units[u].slotCodes[k] = card;
                  }

                  units[u].handRank = bestHand(units[u].slotCodes, handCards);
               } else {
                  units[u].slotCodes = new int[4];
                  units[u].slotEnabled = new boolean[4];

                  for (int k = 0; k < 4; ++k) {
                     int card;
                     if ((card = deck[cardPos++]) == jokerCard) {
                        card = deck[cardPos++];
                     }

                     units[u].slotCodes[k] = card;
                  }

                  units[u].handRank = bestCombo(units[u].slotCodes, handCards, false);
                  units[u].fieldMode = 0;
               }
            }
         }

         return;
      // Mode 5 clears jokerCard, so no card is skipped, and 8 seats take at most 40 of the 52
      // cards.
      case 5:
         handCards = null;
         jokerCard = -1;
         GameScreen.optionIndex = 1;

         for (int u = 0; u < units.length; ++u) {
            if (units[u] != null) {
               units[u].slotCodes = new int[5];
               units[u].slotEnabled = new boolean[5];
               units[u].slotCodes[0] = deck[cardPos++];
               units[u].slotCodes[1] = deck[cardPos++];
               units[u].slotCodes[2] = deck[cardPos++];
               units[u].slotCodes[3] = deck[cardPos++];
               units[u].slotCodes[4] = deck[cardPos++];
               units[u].handRank = bestHand(units[u].slotCodes, (int[]) null);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Takes a free card matching suit and rank, where -1 for either means any. The scan starts at a
    * random position and moves through the deck circularly, marks the card used and returns it, or
    * returns -1 when nothing matches. Example: suit 2 and rank 5 can only return 2 × 13 + 5 = 31.
    */
   private static int drawCard(int suit, int rank) {
      if (deck == null) {
         return -1;
      } else {
         int checked = 0;
         int pos = randomRange(0, 52);

         // checked runs up to 52 inclusive, so all 52 positions are looked at before giving up.
         do {
            if (deck[pos] != -1 && (suit == deck[pos] / 13 || suit == -1) && (rank == deck[pos] % 13 || rank == -1)) {
               int card = deck[pos];
               deck[pos] = -1;
               return card;
            }

            ++pos;
            pos %= 52;
            ++checked;
         } while (checked <= deck.length);

         return -1;
      }
   }

   /**
    * Each row of outcomeChanceTable is read as a rising cumulative percentage for one column: the
    * first row whose value exceeds a 0-99 roll is the result. A roll past row 8 gives 0.
    */
   private static int rollOutcome(int column) {
      int outcome = 0;
      int roll;
      // Example: if a column reads 50, 80, 90 and so on, a roll of 65 gives outcome 1.
      if ((roll = randomRange(0, 100)) < CombatUnit.outcomeChanceTable[0][column]) {
         outcome = 0;
      } else if (roll < CombatUnit.outcomeChanceTable[1][column]) {
         outcome = 1;
      } else if (roll < CombatUnit.outcomeChanceTable[2][column]) {
         outcome = 2;
      } else if (roll < CombatUnit.outcomeChanceTable[3][column]) {
         outcome = 3;
      } else if (roll < CombatUnit.outcomeChanceTable[4][column]) {
         outcome = 4;
      } else if (roll < CombatUnit.outcomeChanceTable[5][column]) {
         outcome = 5;
      } else if (roll < CombatUnit.outcomeChanceTable[6][column]) {
         outcome = 6;
      } else if (roll < CombatUnit.outcomeChanceTable[7][column]) {
         outcome = 7;
      } else if (roll < CombatUnit.outcomeChanceTable[8][column]) {
         outcome = 8;
      }

      return outcome;
   }

   /**
    * Overwrites values with 0 to n - 1 and then swaps each position with a random later one (a
    * Fisher–Yates shuffle), so the array's earlier contents never matter. Because cardPos is reset
    * to 0, any shuffle, even of ranks or slotOrder, restarts dealing from the front of the deck.
    */
   private static int[] shuffle(int[] values) {
      for (int k = 0; k < values.length; ++k) {
         values[k] = k;
      }

      for (int k = 0; k < values.length; ++k) {
         int pick = k + randomRange(0, values.length - k);
         int swap = values[pick];
         values[pick] = values[k];
         values[k] = swap;
      }

      cardPos = 0;
      return values;
   }

   /**
    * Returns a value from the lower bound up to but not including the upper bound, in whichever
    * order the bounds are passed; equal bounds return 0 rather than the bound. Example:
    * randomRange(1, 3) gives 1 or 2, and randomRange(0, 52) gives a deck index 0–51.
    */
   static final int randomRange(int low, int high) {
      if (low == high) {
         return 0;
      } else {
         int span = low > high ? low - high : high - low;
         return (low > high ? high : low) + Math.abs(rng.nextInt() % span);
      }
   }

   /**
    * Pays out the hand. Mode 5 settles each seat against the leader alone. Other modes build one
    * pot per distinct stake among the seats still in, from lowest to highest, and split each pot
    * among its best hands; scores records what each seat won.
    */
   private static void scoreRound() {
      if (GameScreen.gameMode == 5 && seats[0] != null) {
         player = seats[0];
      }

      winningScore = 0;
      lastState = -1;

      for (int row = 0; row < potContenders.length; ++row) {
         for (int col = 0; col < potContenders[row].length; ++col) {
            potContenders[row][col] = -1;
         }
      }

      for (int k = 0; k < scores.length; ++k) {
         scores[k] = 0;
      }

      // A seat whose actionState is not 0 and whose handRank[0] is at least the leader's wins. An
      // equal score returns its stake; a higher one adds the stake plus (category + 1) × 3 × level
      // taken from the leader, so category 2 at level 10 pays 90. Any other seat's stake goes to
      // the leader.
      if (mode == 5) {
         for (int seat = 0; seat < seats.length; ++seat) {
            if (seats[seat] != null && seat != leaderIdx) {
               int stake = seats[seat].handBet;
               if (seats[seat].actionState != 0 && seats[seat].handRank[0] >= seats[leaderIdx].handRank[0]) {
                  if (seats[seat].handRank[0] == seats[leaderIdx].handRank[0]) {
                     seats[seat].chips += stake;
                     scores[seat] += stake;
                  } else {
                     int payout = (seats[seat].handRank[1] + 1) * (3 * level);
                     seats[leaderIdx].chips -= payout;
                     scores[seat] += stake + payout;
                     seats[seat].chips += stake + payout;
                     EffectPlayer.playSound(13);
                  }
               } else {
                  seats[leaderIdx].chips += stake;
                  scores[leaderIdx] += stake;
               }
            }
         }

         return;
      }

      // distinct stake levels of the players still in the hand
      int[] stakeLevels = new int[8];
      int levelCount = 0;

      // The duplicate search also checks slot levelCount, which still holds 0, so a stake of 0 is
      // never added as a level.
      for (byte seat = 0; seat < seats.length; ++seat) {
         if (seats[seat] != null && seats[seat].actionState != 0) {
            boolean isNew = true;

            for (int k = levelCount; k >= 0; --k) {
               if (seats[seat].handBet == stakeLevels[k]) {
                  isNew = false;
               }
            }

            if (isNew) {
               stakeLevels[levelCount] = seats[seat].handBet;
               ++levelCount;
            }
         }
      }

      int length;
      // A bubble sort over all eight entries; unused entries are 0 and sort to the front, where
      // the tier loop skips them.
      if ((length = stakeLevels.length) > 1) {
         boolean swapped;
         do {
            swapped = false;
            --length;

            for (int k = 0; k < length; ++k) {
               if (stakeLevels[k] > stakeLevels[k + 1]) {
                  int swap = stakeLevels[k];
                  stakeLevels[k] = stakeLevels[k + 1];
                  stakeLevels[k + 1] = swap;
                  swapped = true;
               }
            }
         } while (swapped);
      }

      // each stake level forms a pot shared by the best hands that reached it
      int settled = 0;

      // Example: a seat at 50 and two at 120 still in, plus a folded seat at 80. Tier 50 takes a
      // step of 50 from all four, a pot of 200 for three contenders. Tier 120 takes 70 from each
      // 120 seat plus the folded seat's last 30, a pot of 170 for those two.
      for (int tier = 0; tier < stakeLevels.length; ++tier) {
         if (stakeLevels[tier] > 0) {
            int step = stakeLevels[tier] - settled;
            int pot = 0;
            int contenders = 0;

            for (byte seat = 0; seat < seats.length; ++seat) {
               if (seats[seat] != null) {
                  // A folded seat pays into each tier up to its own stake; once it is fully
                  // counted, its handBet is cleared.
                  if (seats[seat].actionState == 0 && seats[seat].handBet > 0) {
                     if (seats[seat].handBet > stakeLevels[tier]) {
                        pot += step;
                     } else {
                        pot += seats[seat].handBet - settled;
                        seats[seat].handBet = 0;
                     }
                  } else if (seats[seat].handBet >= stakeLevels[tier]) {
                     pot += step;
                     potContenders[tier][contenders] = seat;
                     ++contenders;
                  }
               }
            }

            settled += step;
            int best = -1;

            // best is the highest handRank[0] among this tier's contenders.
            for (byte k = 0; k < potContenders[tier].length; ++k) {
               if (potContenders[tier][k] != -1 && seats[potContenders[tier][k]].handRank[0] > best) {
                  best = seats[potContenders[tier][k]].handRank[0];
               }
            }

            // winningScore ends as the best hand score in any pot; effect 13 plays when that score
            // is the player's.
            if (best > winningScore) {
               winningScore = best;
            }

            int winners = 0;

            // Contenders below best are struck out, leaving only the tied winners.
            for (byte k = 0; k < potContenders[tier].length; ++k) {
               if (potContenders[tier][k] != -1) {
                  if (seats[potContenders[tier][k]].handRank[0] == best) {
                     ++winners;
                  } else {
                     potContenders[tier][k] = -1;
                  }
               }
            }

            // Example: a pot of 200 with three winners pays 66 each and adds 2 to pendingScore.
            int share = pot / winners;
            pendingScore += pot % winners;

            for (byte k = 0; k < potContenders[tier].length; ++k) {
               if (potContenders[tier][k] != -1) {
                  seats[potContenders[tier][k]].chips += share;
                  scores[potContenders[tier][k]] += share;
               }
            }
         }
      }

      if (winningScore == player.handRank[0]) {
         EffectPlayer.playSound(13);
      }

   }

   // result: [0] score, [1] hand category, [2] tie-break value, [4..8] indices of the cards used
   static final int[] bestHand(int[] hole, int[] board) {
      int[] result = new int[9];

      for (int k = 0; k < result.length; ++k) {
         result[k] = -1;
      }

      int total = 0;
      if (board != null) {
         total = board.length;
      }

      if (hole != null) {
         total += hole.length;
      }

      if (total == 0) {
         return result;
      }

      int[] cards = new int[total];
      if (hole != null) {
         System.arraycopy(hole, 0, cards, 0, hole.length);
      }

      if (board != null) {
         System.arraycopy(board, 0, cards, hole.length, board.length);
      }

      for (int k = 0; k < cards.length; ++k) {
         if (cards[k] == -1) {
            return result;
         }
      }

      boolean hasStraight = false;
      boolean hasFlush = false;
      // At most five cards count towards the kicker values, even when seven are given.
      byte handSize = (byte)(cards.length > 5 ? 5 : cards.length);
      byte[] groupCounts = new byte[6];
      byte[] rankCounts = new byte[13];
      byte[][] groupRanks = new byte[6][2];
      byte straightHigh = 0;
      byte[] suitCounts = new byte[4];
      byte flushSuit = 0;

      // groupCounts[n] ends as the number of ranks held exactly n times, since each new copy moves
      // its rank from count n - 1 to n. Example: ranks 5, 5, 9 leave groupCounts[1] = 1 and
      // groupCounts[2] = 1; groupCounts[0] goes negative and is never read.
      for (int k = 0; k < cards.length; ++k) {
         int card = cards[k];
         byte rank = (byte)(card % 13);
         byte suit = (byte)(card / 13);
         rankCounts[rank]++;
         groupCounts[rankCounts[rank]]++;
         if (rankCounts[rank] != 0) {
            groupCounts[rankCounts[rank] - 1]--;
         }

         // Five cards of one suit set hasFlush; flushSuit is the suit that reached five.
         if (++suitCounts[suit] >= 5) {
            hasFlush = true;
            flushSuit = suit;
         }
      }

      // A present rank 12 starts the run at 1, so it also counts below rank 0: 12, 0, 1, 2, 3 make
      // a run with straightHigh 3.
      byte run = (byte)(rankCounts[12] != 0 ? 1 : 0);

      for (int k = 0; k < 6; ++k) {
         groupRanks[k][0] = 13;
         groupRanks[k][1] = 13;
      }

      // Walking upwards, groupRanks[n][0] ends as the highest rank held n times and
      // groupRanks[n][1] as the next one; 13 means none.
      for (int k = 0; k < 13; ++k) {
         if (rankCounts[k] != 0) {
            if (++run >= 5) {
               hasStraight = true;
               straightHigh = (byte)k;
            }
         } else {
            run = 0;
         }

         byte count;
         if ((count = rankCounts[k]) != 0) {
            groupRanks[count][1] = groupRanks[count][0];
            groupRanks[count][0] = (byte)k;
         }
      }

      int picked = 0;
      int flushRunHigh;
      // A run and five of one suit may come from different cards, so highestRun checks for a run
      // within flushSuit alone.
      if (hasStraight && hasFlush && (flushRunHigh = highestRun(cards, flushSuit)) > 0) {
         result[0] = 2970344 + flushRunHigh;
         result[1] = 8;

         for (int k = 0; k < cards.length; ++k) {
            // Picks the flushSuit cards of the run's five ranks; when the high rank is 3, rank 12
            // is taken as the low end.
            if (cards[k] / 13 == flushSuit && cards[k] % 13 > flushRunHigh - 5 && (cards[k] % 13 <= flushRunHigh || flushRunHigh == 3 && cards[k] % 13 == 12)) {
               result[picked + 4] = k;
               ++picked;
            }
         }

         return result;
      }

      int score;
      // Four of a kind: groupRanks[4][1] is set to 13 so that sumRanks excludes only the four's
      // rank and adds the best other rank. The kicker index is the highest-ranked card outside the
      // four.
      if (groupCounts[4] != 0) {
         result[1] = 7;
         int base = 2599051 + groupRanks[4][0] * 13;
         groupRanks[4][1] = 13;
         result[2] = sumRanks(rankCounts, 1, groupRanks[4]);
         score = base + result[2];
         int kicker = -1;

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 == groupRanks[4][0] && picked < 4) {
               result[picked + 4] = k;
               ++picked;
            } else if (kicker == -1) {
               kicker = k;
            } else if (cards[k] % 13 >= cards[kicker] % 13) {
               kicker = k;
            }
         }

         result[8] = kicker;
      } else if (groupCounts[3] >= 2) {
         result[1] = 6;
         int base = 2227758 + groupRanks[3][0] * 13;
         result[2] = groupRanks[3][1];
         score = base + result[2];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 == groupRanks[3][0]) {
               result[picked + 4] = k;
               ++picked;
            }
         }

         for (int k = 0; k < cards.length && picked < 5; ++k) {
            if (cards[k] % 13 == groupRanks[3][1]) {
               result[picked + 4] = k;
               ++picked;
            }
         }
      } else if (groupCounts[3] == 1 && groupCounts[2] != 0) {
         result[1] = 6;
         int base = 2227758 + groupRanks[3][0] * 13;
         result[2] = groupRanks[2][0];
         score = base + result[2];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 == groupRanks[3][0]) {
               result[picked + 4] = k;
               ++picked;
            }
         }

         for (int k = 0; k < cards.length && picked < 5; ++k) {
            if (cards[k] % 13 == groupRanks[2][0]) {
               result[picked + 4] = k;
               ++picked;
            }
         }
      } else if (hasFlush) {
         result[1] = 5;
         int remaining = 5;
         int ranksValue = 0;
         boolean[] inSuit = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] / 13 == flushSuit) {
               inSuit[cards[k] % 13] = true;
            }
         }

         int rank = 12;
         while (remaining != 0) {
            for (; !inSuit[rank]; --rank) {
            }

            --remaining;
            ranksValue += power(13, remaining) * rank;
            --rank;
         }

         result[2] = ranksValue;
         score = 1856465 + result[2];
         boolean[] suited = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] / 13 == flushSuit) {
               suited[cards[k] % 13] = true;
            }
         }

         for (int r = 12; r >= 0 && picked < 5; --r) {
            if (suited[r]) {
               for (int k = 0; k < cards.length; ++k) {
                  if (cards[k] % 13 == r && cards[k] / 13 == flushSuit) {
                     result[picked + 4] = k;
                     ++picked;
                     break;
                  }
               }
            }
         }
      } else if (hasStraight) {
         result[1] = 4;
         result[2] = straightHigh;
         score = 1485172 + straightHigh;
         boolean[] inRun = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 > straightHigh - 5 && (cards[k] % 13 <= straightHigh || straightHigh == 3 && cards[k] % 13 == 12)) {
               inRun[cards[k] % 13] = true;
            }
         }

         for (int r = 12; r >= 0 && picked < 5; --r) {
            if (inRun[r]) {
               for (int k = 0; k < cards.length; ++k) {
                  if (cards[k] % 13 == r) {
                     result[picked + 4] = k;
                     ++picked;
                     break;
                  }
               }
            }
         }
      } else if (groupCounts[3] == 1) {
         result[1] = 3;
         int base = 1113879 + groupRanks[3][0] * 13 * 13;
         result[2] = sumRanks(rankCounts, handSize - 3, groupRanks[3]);
         score = base + result[2];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 == groupRanks[3][0]) {
               result[picked + 4] = k;
               ++picked;
            }
         }

         boolean[] kickers = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 != groupRanks[3][0]) {
               kickers[cards[k] % 13] = true;
            }
         }

         for (int r = 12; r >= 0 && picked < 5; --r) {
            if (kickers[r]) {
               for (int k = 0; k < cards.length; ++k) {
                  if (cards[k] % 13 == r) {
                     result[picked + 4] = k;
                     ++picked;
                  }
               }
            }
         }
      } else if (groupCounts[2] >= 2) {
         result[1] = 2;
         int base = 742586 + groupRanks[2][0] * 13 * 13 + groupRanks[2][1] * 13;
         result[2] = sumRanks(rankCounts, handSize - 4, groupRanks[2]);
         score = base + result[2];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 == groupRanks[2][0] || cards[k] % 13 == groupRanks[2][1]) {
               result[picked + 4] = k;
               ++picked;
            }
         }

         boolean[] kickers = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 != groupRanks[2][0] && cards[k] % 13 != groupRanks[2][1]) {
               kickers[cards[k] % 13] = true;
            }
         }

         for (int r = 12; r >= 0 && picked < 5; --r) {
            if (kickers[r]) {
               for (int k = 0; k < cards.length; ++k) {
                  if (cards[k] % 13 == r) {
                     result[picked + 4] = k;
                     ++picked;
                     break;
                  }
               }
            }
         }
      } else if (groupCounts[2] == 1) {
         result[1] = 1;
         int base = 371293 + groupRanks[2][0] * 13 * 13 * 13;
         result[2] = sumRanks(rankCounts, handSize - 2, groupRanks[2]);
         score = base + result[2];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 == groupRanks[2][0]) {
               result[picked + 4] = k;
               ++picked;
            }
         }

         boolean[] kickers = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            if (cards[k] % 13 != groupRanks[2][0]) {
               kickers[cards[k] % 13] = true;
            }
         }

         for (int r = 12; r >= 0 && picked < 5; --r) {
            if (kickers[r]) {
               for (int k = 0; k < cards.length; ++k) {
                  if (cards[k] % 13 == r) {
                     result[picked + 4] = k;
                     ++picked;
                  }
               }
            }
         }
      } else {
         result[1] = 0;
         result[2] = sumRanks(rankCounts, handSize, groupRanks[2]);
         score = result[2];
         boolean[] present = new boolean[13];

         for (int k = 0; k < cards.length; ++k) {
            present[cards[k] % 13] = true;
         }

         for (int r = 12; r >= 0 && picked < 5; --r) {
            if (present[r]) {
               for (int k = 0; k < cards.length; ++k) {
                  if (cards[k] % 13 == r) {
                     result[picked + 4] = k;
                     ++picked;
                  }
               }
            }
         }
      }

      result[0] = score;
      return result;
   }

   /**
    * Multiplies 13 into 1 exponent times, so exponent 3 gives 2197 and exponent 0 gives 1; callers
    * here pass 13 as the base.
    */
   private static int power(int base, int exponent) {
      int result = 1;
      while (exponent-- > 0) {
         result *= 13;
      }

      return result;
   }

   // base-13 value of the highest present ranks, skipping the excluded ones
   private static int sumRanks(byte[] rankCounts, int count, byte[] excluded) {
      int rank = 12;
      int sum = 0;

      while (count != 0) {
         for (; rankCounts[rank] == 0 || rank == excluded[0] || rank == excluded[1]; --rank) {
         }

         --count;
         sum += power(13, count) * rank;
         --rank;
      }

      return sum;
   }

   // top rank of a five-card run (ace may count low), 0 if none
   private static int highestRun(int[] cards, int suit) {
      boolean[] present = new boolean[13];

      for (int k = 0; k < cards.length; ++k) {
         int card = cards[k];
         if (suit == -1 || card / 13 == suit) {
            present[card % 13] = true;
         }
      }

      int run = present[12] ? 1 : 0;
      int high = 0;

      for (int r = 0; r < 13; ++r) {
         if (present[r]) {
            if (++run >= 5) {
               high = r;
            }
         } else {
            run = 0;
         }
      }

      return high;
   }

   // best (or, with lowest set, lowest low-card) five-card hand from two of four hole cards and three board cards
   static final int[] bestCombo(int[] hole, int[] board, boolean lowest) {
      int[] result = new int[9];
      if (lowest) {
         result[0] = Integer.MAX_VALUE;

         for (int hole1 = 0; hole1 < 3; ++hole1) {
            if (hole[hole1] % 13 <= 6) {
               for (int hole2 = hole1 + 1; hole2 < 4; ++hole2) {
                  if (hole[hole2] % 13 <= 6) {
                     for (int board1 = 0; board1 < 3; ++board1) {
                        if (board[board1] % 13 <= 6) {
                           for (int board2 = board1 + 1; board2 < 5; ++board2) {
                              if (board[board2] % 13 <= 6) {
                                 for (int board3 = board2 + 1; board3 < 5; ++board3) {
                                    int[] rank;
                                    if (board[board3] % 13 <= 6 && (rank = bestHand(new int[]{hole[hole1], hole[hole2], board[board1], board[board2], board[board3]}, (int[]) null))[0] < result[0]) {
                                       result[0] = rank[0];
                                       result[1] = rank[1];
                                       result[2] = rank[2];
                                       result[3] = rank[3];
                                       result[4] = hole1;
                                       result[5] = hole2;
                                       result[6] = board1 + 4;
                                       result[7] = board2 + 4;
                                       result[8] = board3 + 4;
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
         result[0] = 0;

         for (int hole1 = 0; hole1 < 3; ++hole1) {
            for (int hole2 = hole1 + 1; hole2 < 4; ++hole2) {
               for (int board1 = 0; board1 < board.length - 2; ++board1) {
                  for (int board2 = board1 + 1; board2 < board.length - 1; ++board2) {
                     for (int board3 = board2 + 1; board3 < board.length; ++board3) {
                        int[] rank;
                        if ((rank = bestHand(new int[]{hole[hole1], hole[hole2], board[board1], board[board2], board[board3]}, (int[]) null))[0] > result[0]) {
                           result[0] = rank[0];
                           result[1] = rank[1];
                           result[2] = rank[2];
                           result[3] = rank[3];
                           result[4] = hole1;
                           result[5] = hole2;
                           result[6] = board1 + 4;
                           result[7] = board2 + 4;
                           result[8] = board3 + 4;
                        }
                     }
                  }
               }
            }
         }
      }

      if (lowest && result[0] == Integer.MAX_VALUE) {
         result[0] = 0;
      }

      return result;
   }

   /**
    * Positions the stream at the data of level levelIndex. The resource starts with a short count
    * N and N int sizes, so the data begins after 2 + 4N bytes, and level k lies past the sizes of
    * levels 0 to k - 1; consumed counts the header bytes already read. Example: N = 13, levelIndex
    * 2 and sizes 100 and 80 give target 234 and consumed 10, so 224 bytes are skipped.
    */
   private static void skipLevelHeader(DataInputStream stream, int levelIndex) throws IOException {
      int target = 2 + (stream.readShort() << 2);
      int consumed = 2;

      for (int k = 0; k < levelIndex; ++k) {
         consumed += 4;
         target += stream.readInt();
      }

      // skipBytes may skip fewer bytes than asked, so the loop repeats with whatever is left.
      for (int left = target - consumed; left > 0; left -= stream.skipBytes(left)) {
      }

   }
}
