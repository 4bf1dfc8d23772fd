Beat the dealer: get closer to 21 than the dealer without going over. 
 You start with $200. 
 BETTING: left and right choose a chip of $1, $5, $10 or $25; fire moves it from your wallet to the bet. Down goes to the deal and take back buttons. Deal with no bet places your last bet again; deal with a bet deals the cards. Take back returns the bet to your wallet. 
 PLAYING: left and right choose an action; fire plays it. Hit draws a card. Stand ends your hand. Double doubles the bet and draws one last card; it needs the money and two cards. Split turns a pair into two hands, each with half the bet, played in turn. 
 Cards two to nine count their value, tens and figures count ten, an ace counts eleven or one. 
 The dealer draws below 17. A win pays the bet, a push returns it, a loss takes it. A blackjack, 21 with two cards, pays 3:2. 
 GOALS: reach $5000, then start again from $200 and reach $20000. The fewer rounds you play, the higher your score. At $0 the game is over. 
 KEYS: 2 4 6 8 or the arrows move, 5 or fire selects, the soft keys pause the game.