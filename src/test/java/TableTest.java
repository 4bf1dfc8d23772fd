/*
 * Plays rounds through the Phone helpers with rigged cards and checks bet, totals and wallet.
 * Phone.rig fixes the deal order: the player's two cards, the dealer's up and hole cards, then the
 * player's draws, then the dealer's. While betting, choose 0..3 adds a $1, $5, $10 or $25 chip, 4
 * deals and 5 takes the bet back; on a turn 0..3 are double, stand, hit and split. Phone.wallet
 * counts cents, so a $10 result moves it by 1000.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The betting and the rounds at the table. Cards are 0..51: card % 13 of 0..7 is 2..9, of
 * 8..11 a ten and of 12 an ace.
 */
public class TableTest {

    /**
     * Plays a $10 round with the given cards in which the player stands on the first two.
     */
    private static void standOnTheDeal(int... cards) throws Exception {
        Phone.rig(cards);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(1);
        Phone.waitBetting();
    }

    @Test
    public void chipsMoveFromTheWalletToTheBetAndBackAndDealPlacesTheLastBet() throws Exception {
        Phone.betting();
        int chips = BlackjackCanvas.chips;
        for (int chip = 0; chip < 4; chip++) {
            Phone.choose(chip);
        }
        assertEquals(1 + 5 + 10 + 25, BlackjackCanvas.bet1Dollars);
        assertEquals(chips - 41, BlackjackCanvas.chips);
        Phone.choose(5);
        assertEquals(0, BlackjackCanvas.bet1Dollars);
        assertEquals(chips, BlackjackCanvas.chips);

        // No more than the wallet holds
        while (BlackjackCanvas.chips > 0) {
            Phone.choose(3);
        }
        // One more $25 press on an empty wallet must leave the bet at the whole starting wallet.
        Phone.choose(3);
        assertEquals(chips, BlackjackCanvas.bet1Dollars);
        Phone.choose(5);

        // A $10 round that is a push, then deal with no bet places $10 again
        Phone.rig(8, 6, 7, 20);
        Phone.bet(2);
        assertEquals(5, BlackjackCanvas.state);
        Phone.waitTurn();
        Phone.choose(1);
        Phone.waitBetting();
        assertEquals(chips, BlackjackCanvas.chips);
        Phone.choose(4);
        assertEquals(10, BlackjackCanvas.bet1Dollars);
        assertEquals(chips - 10, BlackjackCanvas.chips);
        Phone.choose(5);
    }

    @Test
    public void theDealerDrawsBelow17AndWinsPayLossesTakeAndPushesReturn() throws Exception {
        Phone.betting();
        // 10 + 5, hit 4: 19 against 9 + 6 drawing 5: 20, a loss
        int wallet = Phone.wallet();
        // The player gets 8 and 3 (10 + 5), the dealer 7 and 4 (9 + 6); 2 is the hit and 16 (16 %
        // 13 = 3) the dealer's 5.
        Phone.rig(8, 3, 7, 4, 2, 16);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(2);
        Phone.waitTurn();
        assertEquals(19, BlackjackCanvas.playerTotal1);
        Phone.choose(1);
        Phone.waitBetting();
        assertEquals(wallet - 1000, Phone.wallet());

        // 18 against 17, which stands (a 4 would give 21): a win
        wallet = Phone.wallet();
        // Dealer 7 and 19 (19 % 13 = 6) make 9 + 8 = 17; the trailing 2, a 4, stays undrawn.
        standOnTheDeal(8, 6, 7, 19, 2);
        assertEquals(wallet + 1000, Phone.wallet());

        // 18 against 18: a push
        standOnTheDeal(8, 6, 7, 20);
        assertEquals(wallet + 1000, Phone.wallet());
    }

    @Test
    public void aBlackjackPaysThreeToTwo() throws Exception {
        Phone.betting();
        int wallet = Phone.wallet();
        // 12 is an ace and 24 (24 % 13 = 11) a ten; on a $5 bet 3:2 pays $7.50, and the round ends
        // without a turn.
        Phone.rig(12, 24, 7, 6);
        Phone.bet(1);
        Phone.waitBetting();
        assertEquals(wallet + 750, Phone.wallet());
    }

    @Test
    public void theDealerChecksForBlackjackBehindATenUp() throws Exception {
        Phone.betting();
        int wallet = Phone.wallet();
        // Player 10 + 8 against the dealer's 8, a ten up, over 12, an ace.
        Phone.rig(21, 19, 8, 12);
        Phone.bet(2);
        Phone.waitFor("the dealer's blackjack", () -> BlackjackCanvas.dealerHoleRevealed && BlackjackCanvas.dealerTotal == 100);
        assertEquals("no turn for the player", 0, BlackjackCanvas.moveKind);
        Phone.waitBetting();
        assertEquals(wallet - 1000, Phone.wallet());

        // Without a blackjack the player plays on
        standOnTheDeal(21, 19, 8, 7);
        // Hole 7 is a 9: 19 beats 18, so the wallet is $20 below its first read.
        assertEquals(wallet - 2000, Phone.wallet());
    }

    @Test
    public void aBustLosesAndTheDealerDrawsNoMore() throws Exception {
        Phone.betting();
        int wallet = Phone.wallet();
        // Player 10 + 6 hits 21 (21 % 13 = 8), a ten, to 26 against the dealer's 9 + 5.
        Phone.rig(8, 4, 7, 3, 21);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(2);
        Phone.waitFor("the settlement", () -> BlackjackCanvas.dealPhase >= 5);
        assertEquals(0, BlackjackCanvas.playerTotal1);
        assertEquals(-1979, BlackjackCanvas.dealerHand[2]);
        Phone.waitBetting();
        assertEquals(wallet - 1000, Phone.wallet());
    }

    @Test
    public void doubleDrawsOneCardForTwiceTheBetOnlyWithTheMoneyAndTwoCards() throws Exception {
        Phone.betting();
        // 5 + 6 doubled draws 7: 18 against 17
        int wallet = Phone.wallet();
        Phone.rig(3, 4, 7, 6, 5);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(0);
        Phone.waitBetting();
        // The doubled stake is $20, so the win adds 2000, not 1000.
        assertEquals(wallet + 2000, Phone.wallet());

        // Not after a third card
        Phone.rig(0, 1, 7, 6, 2);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(2);
        Phone.waitTurn();
        // After the hit the hand holds three cards, so two holds left leave the selection on hit,
        // index 2, without reaching double.
        Phone.hold(Phone.LEFT);
        Phone.hold(Phone.LEFT);
        assertEquals(2, BlackjackCanvas.actionIndex);
        Phone.choose(1);
        Phone.waitBetting();

        // Not without the money
        Phone.choose(3);
        // Adds $25 chips until the wallet holds less than the bet, so a double cannot be covered.
        while (BlackjackCanvas.chips >= BlackjackCanvas.bet1Dollars) {
            Phone.choose(3);
        }
        Phone.rig(8, 7, 20, 6);
        Phone.choose(4);
        Phone.waitTurn();
        Phone.hold(Phone.LEFT);
        Phone.hold(Phone.LEFT);
        assertEquals(2, BlackjackCanvas.actionIndex);
        Phone.choose(1);
        Phone.waitBetting();
    }

    @Test
    public void aSplitHalvesTheBetOverTwoHandsPlayedInTurn() throws Exception {
        Phone.betting();
        int wallet = Phone.wallet();
        // 8 + 8 split: 8 + 10 and 8 + 2, hit 10, against 9 + 8
        Phone.rig(6, 19, 7, 32, 8, 0, 21);
        // Chips $5 + $1 + $1 make $7, which the split halves into two $3.50 stakes instead of
        // adding one.
        Phone.bet(1, 0, 0);
        Phone.waitTurn();
        Phone.choose(3);
        assertEquals(3, BlackjackCanvas.bet1Dollars);
        assertEquals(50, BlackjackCanvas.bet1Cents);
        assertEquals(3, BlackjackCanvas.bet2Dollars);
        assertEquals(50, BlackjackCanvas.bet2Cents);
        Phone.waitTurn();
        assertEquals(1, BlackjackCanvas.activeHand);
        assertEquals(18, BlackjackCanvas.playerTotal1);
        assertEquals(10, BlackjackCanvas.playerTotal2);

        Phone.choose(1);
        assertEquals(2, BlackjackCanvas.activeHand);
        Phone.choose(2);
        Phone.waitTurn();
        assertEquals(20, BlackjackCanvas.playerTotal2);
        Phone.choose(1);
        Phone.waitBetting();
        // Both hands, 18 and 20, beat the dealer's 17: two $3.50 wins add 700.
        assertEquals(wallet + 700, Phone.wallet());

        // 8 + 8 split: 8 + 8 is not split again and busts on a 10, 8 + 10 stands, against 9 + 6
        // drawing 10: the bust loses though the dealer busts too
        wallet = Phone.wallet();
        // After the split 32 (32 % 13 = 6) gives hand 1 another 8 and 9 gives hand 2 a ten; 10 and
        // 11 are the hit and the dealer's draw.
        Phone.rig(6, 19, 7, 4, 32, 9, 10, 11);
        Phone.bet(2);
        Phone.waitTurn();
        Phone.choose(3);
        Phone.waitTurn();
        Phone.hold(Phone.RIGHT);
        assertEquals("double, not split", 0, BlackjackCanvas.actionIndex);
        Phone.choose(2);
        Phone.waitFor("the second hand", () -> BlackjackCanvas.activeHand == 2);
        Phone.choose(1);
        Phone.waitBetting();
        assertEquals(0, BlackjackCanvas.dealerTotal);
        // Hand 1 loses its $5 and hand 2 wins $5, leaving the wallet unchanged.
        assertEquals(wallet, Phone.wallet());
    }
}
