import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The playing screen for five solitaire variants, chosen by gameType. Each column is an int array:
 * cell 0 holds the column's rules and selection state, and cells 1 up hold its cards. Every move,
 * deal and redeal keeps cardCount and visibleCount in step with those arrays.
 */
public final class SolitaireGame extends GameCanvas
{
    private JAMDATSolitaire2 app;
    /**
     * Record store key of the last save or load: one key per game type, or "SDO" for the options
     * record.
     */
    public String storageKey = "";
    private static int instanceCount = 0;

    private static int baseId = 1;

    /** Whether three cards at a time are dealt from the stock in game type 0. */
    private boolean threeCardDeal;

    /** The current score. */
    public int score;

    /** The part of the score that has already been added to the running totals. */
    public int lastScore;

    /** The playing time, in seconds, restored from the saved game. */
    public long baseTime;

    /** The number of seconds elapsed in the current game. */
    public long elapsedTime;

    /** The game variant being played (0 to 4). */
    public int gameType;

    /** Whether the game uses Vegas scoring instead of recording the playing time. */
    public boolean scoringEnabled;

    /** 0 while dealing, 1 while playing, 2 while paused and 3 when leaving the game. */
    private int state;

    /** The time at which the clock started, moved forward by the time spent paused. */
    private long pausedTime;
    private long pauseStart;

    /**
     * Rule bits of cell 0, as tested by canMove. FLAG_FREE_ON_EMPTY lets any card onto an empty
     * column. FLAG_DESCENDING and FLAG_ASCENDING require the moved card to be one lower or one
     * higher than the top card. FLAG_EMPTY_LOCKED keeps the suit test on an empty column and marks
     * a foundation for finishMove.
     */
    private final int FLAG_FREE_ON_EMPTY = 0x10000000;
    private final int FLAG_DESCENDING = 0x20000000;
    private final int FLAG_ASCENDING = 0x40000000;
    private final int FLAG_EMPTY_LOCKED = 0x80000000;
    /**
     * FLAG_SUIT_LOCK compares getCardSuit, so colours must alternate. FLAG_COLOR_LOCK compares
     * getCardColor, so suits must match.
     */
    private final int FLAG_SUIT_LOCK = 0x01000000;
    private final int FLAG_COLOR_LOCK = 0x02000000;
    /**
     * Either of these two flags replaces the columnTopRun and columnMaxRun limits with a limit
     * based on empty columns.
     */
    private final int FLAG_SEQUENCE_RUN = 0x04000000;
    private final int FLAG_SUITED_RUN = 0x08000000;
    /**
     * Stock behaviour read by autoMoveCards. FLAG_DEAL_TO_WASTE deals to the waste, FLAG_REDEAL
     * allows a redeal once the stock is empty, and FLAG_DEAL_TO_COLUMNS deals one card to each of
     * columns 1 to 3. FLAG_DISCARD_SUITS makes finishMove discard complete suits.
     */
    private final int FLAG_DEAL_TO_WASTE = 0x00100000;
    private final int FLAG_REDEAL = 0x00200000;
    private final int FLAG_DEAL_TO_COLUMNS = 0x00400000;
    private final int FLAG_DISCARD_SUITS = 0x00800000;

    /**
     * The cards of each column, bottom card at index 1. The low byte of a card holds its
     * value, bits 8-11 its suit and bits 12-15 its face-down, turning or face-up state.
     * <p>
     * Cell 0 of each column holds the rules for moves onto that column and, in bits
     * 16-19, whether the column can currently be selected.
     */
    public int[][] cards;

    /** The column under the cursor. */
    private int selectedColumn;

    /** The row under the cursor within the selected column. */
    private int selectedRow;

    /** The largest number of cards that may be moved onto each column. */
    private int[] columnMaxRun;

    /** The largest number of cards that may be picked up from each column. */
    private int[] columnTopRun;

    /** The number of columns used by the current game. */
    private int columnCount;

    /** The column and row from which the carried cards were picked up. */
    private int sourceColumn, sourceRow;

    /** The number of cards in each column. */
    private int[] cardCount;

    /**
     * The number of cards shown in each column while cards are being carried; the
     * carried cards are copied onto the column under the cursor until the move is made.
     */
    private int[] visibleCount;

    /** Foundation cards needed to win with normal scoring. */
    private static int NORMAL_GOAL = 52;

    /** Score needed to win with Vegas scoring. */
    private static int VEGAS_GOAL = 260;

    /** Vegas points for each card on the foundations. */
    private static int VEGAS_CARD_POINTS = 5;

    /** The cost of a game with Vegas scoring. */
    private static int DEDUCT_START = 52;

    /** The number of cards already on the foundations at the start of game type 3. */
    private static int BONUS_PENALTY = 4;

    /** Added to the Vegas score for display. */
    private static int SCORE_OFFSET = -52;

    /** Added to the Vegas score for display in game type 3. */
    private static int SCORE_OFFSET_TIMED = -48;

    /** Redeal allowance in game type 0 with Vegas scoring and three-card deals. */
    private static int REDEALS_THREE_CARD = 2;

    /** Redeal allowance in game type 0 with Vegas scoring and one-card deals. */
    private static int REDEALS_ONE_CARD = 0;

    /** No selection. */
    private static int NO_SELECTION = -1;

    /**
     * The screen positions of the cards, indexed like <code>cards</code>. Cell 0 of each
     * column holds the position of the column itself.
     */
    public int[][] cardX, cardY;

    private int[] columnLinkB;

    /** The columns whose top card is being turned over. */
    private int[] pickedColumns;

    /** The first card of each column that is drawn spread out. */
    private int firstVisible[];

    private int[] columnLinkK;

    /** The column reached by moving left from a given column. */
    private int[] leftLink;

    /** The horizontal spread, in pixels, of the cards of each column. */
    private int[] columnPenalty;

    /** The vertical spread, in pixels, of the cards of each column. */
    private int[] columnSpacing;

    /** The column reached by moving up or down from a given column. */
    private int[] upLink;

    /** The column reached by moving right from a given column. */
    private int[] rightLink;

    /** Progress of the deal animation: current column, current row and row limit. */
    private int hintColumn, hintRow, hintLimit;

    /** The x position at which the status bar is drawn. */
    private static int statusBarX;

    private Object[] headerImages;
    private Object[] bannerImages;
    private Object[] cardImages;
    private Object[] suitImages;
    private Object[] digitImages;
    public Object[] fontGlyphs;

    /** Display options and the colours and sounds loaded for them. */
    public int colorIndex;
    public int cardStyle;
    public boolean fastMode;
    public int backgroundColor, highlightColor, borderColor;
    public int soundMove, soundPlace, soundDeal;

    /** Set while the waste fan is narrowed because its top card is being carried. */
    private boolean wasteNarrowed = false;

    /** State of the deal and card turning animation; 0 when idle. */
    private int timerState = 0;

    /** Whether the game clock is running. */
    private int clockRunning = 0;

    /** The delay, in milliseconds, between animation steps. */
    private int timerDelay = 0;

    /** The times of the last animation step and of the last clock update. */
    private long lastTickTime = 0, lastSecondTime = 0;

    /** The screen to show after leaving the game. */
    public int screenId = 23;

    private String message1, message2, scorePrefix, scoreSuffix;

    private boolean titleShown;

    /** Digits that, typed after '#', win the current game. */
    private static final int[] cheatSequence = {
        6, 9, 6, 4, 6
    };

    private static boolean cheatActive = false;
    private static int cheatIndex = 0;

    /** Redeals left in game type 0 with Vegas scoring. */
    private int redealsLeft = 0;
    private boolean pendingInit = false;

    /** Creates the game screen for the given MIDlet. */
    public SolitaireGame(JAMDATSolitaire2 app)
    {
        this.app = app;

        this.baseTime = -1;

        this.state = 1;

        SolitaireGame.statusBarX = 0;
        this.titleShown = false;
    }

    /** Adds a card to the top of a column. */
    private void pushCard(int column, int cardNum, int cardSuit, int cardType)
    {
        // Index 0 is the rule cell, so the first card lands at 1, and 53 cells hold at most 52
        // cards. visibleCount rises as well, so the new card is shown.
        cards[column][++cardCount[column]] = cardNum | cardSuit | cardType;

        visibleCount[column]++;
    }

    /** Copies the top <code>count</code> cards of one column onto another without committing the move. */
    private void copyRun(int fromColumn, int toColumn, int count)
    {
        // cardCount of the target stays unchanged, so the copy is only a preview that finishMove
        // commits later. Example: with 4 cards on the target and count 2, the cards land in cells
        // 5 and 6 and visibleCount becomes 6.
        System.arraycopy(cards[fromColumn], cardCount[fromColumn] - count + 1, cards[toColumn], cardCount[toColumn] + 1, count);

        visibleCount[toColumn] = cardCount[toColumn] + count;
    }

    /**
     * Builds one of two records: the game in progress when full is true, otherwise the options,
     * totals and best times. Field order must match loadState exactly. Returns null if writing
     * fails.
     */
    private byte[] serializeState(boolean full)
    {
        byte[] data = null;

        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            if(full)
            {
                dataOut.writeBoolean(this.scoringEnabled);

                dataOut.writeLong(this.elapsedTime);
                dataOut.writeInt(this.score);

                // Cards are written from the top down, and loadState fills the same indices in the
                // same order, so every card returns to its cell.
                for(int col = 0; col < this.columnCount; col++)
                {
                    // The number of cards for this column.
                    dataOut.writeInt(this.cardCount[col]);

                    // Now write the card values.
                    for(int idx = this.cardCount[col]; idx >= 1; idx--)
                    {
                        dataOut.writeInt(this.cards[col][idx]);
                    }
                }

                // Only game type 0 has the three-card option, the waste spread and the redeal
                // allowance.
                if(this.gameType == 0)
                {
                    dataOut.writeBoolean(this.threeCardDeal);
                    dataOut.writeInt(this.columnPenalty[1]);
                    dataOut.writeInt(this.redealsLeft);
                }
            }
            else
            {
                // Add the change in score to the running totals so it is not added twice.
                if(this.scoringEnabled && (this.lastScore != this.score))
                {
                    int delta = this.score - this.lastScore;
                    this.app.counts[this.gameType] = this.app.counts[this.gameType] + delta;
                    this.app.counts[5] = this.app.counts[5] + delta;
                    this.lastScore = this.score;
                }

                dataOut.writeInt(this.colorIndex);
                dataOut.writeInt(this.cardStyle);
                dataOut.writeBoolean(this.app.threeCardDeal);
                dataOut.writeBoolean(this.fastMode);
                dataOut.writeBoolean(this.app.soundOn);
                dataOut.writeBoolean(this.app.vibrationOn);
                dataOut.writeBoolean(this.app.vegasScoring);
                dataOut.writeInt(this.app.moveCount);

                // Five game types, each with a saved-game marker, five best times and a running
                // total. counts[5] is the total over all types.
                for(int col = 0; col < 5; col++)
                {
                    dataOut.writeBoolean(this.app.selected[col]);

                    for(int idx = 0; idx < 5; idx++)
                    {
                        dataOut.writeLong(this.app.cards[col][idx]);
                    }

                    dataOut.writeInt(this.app.counts[col]);
                }

                dataOut.writeInt(this.app.counts[5]);
            }

            data = byteOut.toByteArray();

            dataOut.close();
            byteOut.close();
        }
        catch(Exception ex)
        {
        }

        return data;
    }

    /**
     * Pushes the values start to end of one suit, inclusive. Values 1 to 13 give 13 cards with the
     * 1 at the bottom.
     */
    private void pushRange(int column, int start, int end, int cardSuit, int cardType)
    {
        for(int idx = start; idx <= end; idx++)
        {
            pushCard(column, idx, cardSuit, cardType);
        }
    }

    /**
     * Draws one cell of a column. style is a column flag value: 131072 for a column that cannot be
     * selected, 196608 for the selected column, and anything else for the normal look. With
     * isDetail both corners are drawn; otherwise only the top strip is drawn, since the next card
     * covers the rest.
     */
    private void drawCard(Graphics graphics, int col, int row, int style, boolean isDetail)
    {
        int pixelX = cardX[col][row];
        int pixelY = cardY[col][row];

        // Row 0 is the empty column outline. Foundations also show the suit kept in their rule
        // cell by initColumn.
        if(row == 0)
        {
            switch(style)
            {
            case 131072:
                graphics.setColor(backgroundColor);
                graphics.fillRect(pixelX + 1 + 0, pixelY + 1, 13, 21);

                // This draws an empty cell for the column area.
                graphics.setColor(borderColor);
                graphics.drawRect(pixelX + 1 + 0, pixelY + 1, 13, 21);

                break;

            default:

                graphics.setColor(highlightColor);
                graphics.fillRect(pixelX + 1 + 0, pixelY + 1, 13, 21);

                // This draws an empty cell for the column area.
                graphics.setColor(borderColor);
                graphics.drawRect(pixelX + 1 + 0, pixelY + 1, 13, 21);

                break;
            }

            // A rule cell without suit bits draws the outline only.
            switch(getCardColor(col, row))
            {
            case 256:

                GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 5, pixelY + 8, 27);

                break;

            case 512:

                GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 5, pixelY + 8, 28);

                break;

            case 1280:

                GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 5, pixelY + 8, 26);

                break;

            case 1536:

                GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 5, pixelY + 8, 29);

                break;
            }
        }
        else
        {
            // Card states: 0 is face down, 4096 and 8192 are the two steps of turning over, and
            // 12288 is face up.
            switch(getCardType(col, row))
            {
            case 0:

                switch(style)
                {
                case 131072:

                    GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 0 + this.cardStyle);

                    break;

                case 196608:

                    // The top card of the selected column is drawn highlighted.
                    if(row == this.cardCount[col])
                    {
                        GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 4);
                    }
                    else
                    {
                        GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 2 + this.cardStyle);
                    }

                    break;

                default:

                    GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 2 + this.cardStyle);

                    break;
                }

                break;

            case 4096:

                GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 5 + this.cardStyle);

                break;

            case 8192:

                GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 7);

                break;

            case 12288:

                switch(style)
                {
                case 131072:

                    GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX + 0, pixelY, 10);

                    break;

                case 196608:

                    GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX, pixelY, 12);

                    break;

                default:

                    GameCanvas.drawSpriteAt(graphics, this.cardImages, pixelX + 0, pixelY, 11);

                    break;
                }

                // Values 1 to 13 select a frame, with one set of 13 frames for each colour.
                int value = getCardValue(col, row);

                if(isDetail)
                {
                    switch(getCardColor(col, row))
                    {
                    case 256:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 27);
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 1, pixelY + 15, 27);

                        break;

                    case 512:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 28);
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 1, pixelY + 15, 28);

                        break;

                    case 1280:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 26);
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 1, pixelY + 15, 26);

                        break;

                    case 1536:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 29);
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 1, pixelY + 15, 29);

                        break;
                    }

                    // Cards of the second colour use a different set of value frames.
                    if(getCardSuit(col, row) == 512)
                    {
                        // A 12 of suit 1536 uses frame (12 - 1) + 13 = 24. Suits 256 and 1280 use
                        // frames 0 to 12.
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 2, pixelY + 3, (value - 1) + 13);
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 15, (value - 1) + 13);
                    }
                    else
                    {
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 2, pixelY + 3, (value - 1) + 0);
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 15, (value - 1) + 0);
                    }
                }
                else
                {
                    switch(getCardColor(col, row))
                    {
                    case 256:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 27);

                        break;

                    case 512:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 28);

                        break;

                    case 1280:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 26);

                        break;

                    case 1536:

                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 8, pixelY + 3, 29);

                        break;
                    }

                    // Cards of the second colour use a different set of value frames.
                    if(getCardSuit(col, row) == 512)
                    {
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 2, pixelY + 3, (value - 1) + 13);
                    }
                    else
                    {
                        GameCanvas.drawSpriteAt(graphics, this.suitImages, pixelX + 2, pixelY + 3, (value - 1) + 0);
                    }
                }

                break;
            }
        }
    }

    /**
     * Draws rows firstVisible up to lastIndex, with lastIndex in full. Cards below firstVisible
     * sit under it at the column position, so they are skipped. When lastIndex is below
     * firstVisible, for example 0 on an empty column, only that one cell is drawn.
     */
    private void drawColumn(Graphics graphics, int column, int mode, int lastIndex)
    {
        if(lastIndex < this.firstVisible[column])
        {
            drawCard(graphics, column, lastIndex, mode, true);

            return;
        }

        // The type 0 waste fans sideways, so every shown card is drawn in full.
        if((this.gameType == 0) && (column == 1))
        {
            for(int row = this.firstVisible[column]; row < lastIndex; row++)
            {
                drawCard(graphics, column, row, mode, true);
            }
        }
        else
        {
            for(int row = this.firstVisible[column]; row < lastIndex; row++)
            {
                drawCard(graphics, column, row, mode, false);
            }
        }

        drawCard(graphics, column, lastIndex, mode, true);
    }

    /**
     * Sets the screen position of every card of a column. With apply set, the column is laid out
     * to visibleCount, which includes previewed or hidden carried cards; otherwise it uses the
     * committed cardCount.
     */
    private void layoutColumn(int column, boolean apply)
    {
        int itemCount = 0;

        if(apply)
        {
            itemCount = this.visibleCount[column];
        }
        else
        {
            itemCount = this.cardCount[column];
        }

        // If nothing is in this column then there is no point in processing it.
        if(itemCount == 0)
        {
            return;
        }

        int dxTotal, dyTotal, rStart, rEnd, idx, dxStep;

        // The number of spread cards follows the spread. Example: a vertical spread of 50 gives 50
        // / 3 = 16, so a column of 20 cards draws its top 16 spread out and firstVisible is 4.
        rStart = Math.min(itemCount, Math.max((this.columnPenalty[column] / 8), this.columnSpacing[column] / 3));
        rEnd = itemCount;
        this.firstVisible[column] = rEnd - rStart;

        // A column short enough to spread fully would give 0, which is the rule cell; the bottom
        // card is row 1.
        if(this.firstVisible[column] == 0)
        {
            this.firstVisible[column] = 1;
        }

        dxStep = 0;
        dxTotal = 0;
        dyTotal = 0;

        // Example: a waste spread of 16 with 3 cards gives rStart = min(3, 2) = 2, firstVisible 1
        // and steps of min(16 / 2, 8) = 8 pixels.
        if((this.columnPenalty[column] != 0) && (rStart > 0))
        {
            dxStep = Math.min(this.columnPenalty[column] / rStart, 8);
        }

        // Face-up cards step by min(spacing / rStart, 10) pixels and face-down cards by 3.
        // Example: 7 cards under a spread of 50 step by min(7, 10) = 7.
        if((this.columnSpacing[column] != 0) && (rStart > 0))
        {
            dyTotal = Math.min(this.columnSpacing[column] / rStart, 10);
            dxTotal = 3;
        }

        int x = this.cardX[column][0];
        int y = this.cardY[column][0];

        // The cards below the spread-out part all sit at the column's position.
        for(idx = 1; idx < this.firstVisible[column]; idx++)
        {
            this.cardX[column][idx] = x;
            this.cardY[column][idx] = y;
        }

        // Spread out the remaining cards, face-up cards further apart than face-down ones.
        for(idx = this.firstVisible[column]; idx <= rEnd; idx++)
        {
            this.cardX[column][idx] = x;
            this.cardY[column][idx] = y;
            x += dxStep;

            if(getCardType(column, idx) == 12288)
            {
                y += dyTotal;
            }
            else
            {
                y += dxTotal;
            }
        }
    }

    /** Works out which columns can be selected, or accept the carried cards. */
    private void autoMoveCards()
    {
        for(int col = 0; col < this.columnCount; col++)
        {
            // Start each column as not selectable; the branches below raise it.
            setColumnFlag(col, 131072);

            if(this.sourceColumn == NO_SELECTION)
            {
                // A column with cards is selectable if cards may be picked up from it,
                // or if it deals cards.
                if(this.cardCount[col] > 0)
                {
                    if(this.columnTopRun[col] > 0)
                    {
                        setColumnFlag(col, 65536);
                    }
                    else if((this.cards[col][0] & this.FLAG_DEAL_TO_WASTE) == this.FLAG_DEAL_TO_WASTE)
                    {
                        setColumnFlag(col, 327680);
                    }
                    else if((this.cards[col][0] & this.FLAG_DEAL_TO_COLUMNS) == this.FLAG_DEAL_TO_COLUMNS)
                    {
                        setColumnFlag(col, 262144);
                    }
                }
                // An empty stock can be refilled from column 1.
                else if((this.cards[col][0] & this.FLAG_REDEAL) == this.FLAG_REDEAL)
                {
                    if(this.cardCount[1] > 0)
                    {
                        // In game type 0 with Vegas scoring, redeals are limited by redealsLeft.
                        if((this.gameType == 0) && this.scoringEnabled)
                        {
                            if(this.redealsLeft > 0)
                            {
                                setColumnFlag(col, 393216);
                            }
                            else
                            {
                                setColumnFlag(col, 458752);
                            }
                        }
                        else
                        {
                            setColumnFlag(col, 393216);
                        }
                    }
                }
            }
            else if(this.sourceColumn == col)
            {
                setColumnFlag(col, 65536);
            }
            else
            {
                // When the top card is selected outside fastMode, the loop finds the shortest
                // face-up run, ending at the top, that this column accepts. The length of that
                // copy decides how many cards finishMove moves here, which can be more than the
                // card the cursor was on.
                if(!this.fastMode && (this.sourceRow == this.cardCount[this.sourceColumn]))
                {
                    // Find the shortest face-up run ending at the top card that may be moved here.
                    for(int idx = this.cardCount[this.sourceColumn]; idx >= 0; idx--)
                    {
                        if(getCardType(this.sourceColumn, idx) != 12288)
                        {
                            break;
                        }

                        if(canMove(this.sourceColumn, idx, col))
                        {
                            copyRun(this.sourceColumn, col, (this.cardCount[this.sourceColumn] - idx) + 1);

                            setColumnFlag(col, 65536);

                            break;
                        }
                    }
                }
                else
                {
                    // Copy the carried cards onto this column and test whether they may stay there.
                    copyRun(this.sourceColumn, col, (this.cardCount[this.sourceColumn] - this.sourceRow) + 1);

                    if(canMove(this.sourceColumn, this.sourceRow, col))
                    {
                        setColumnFlag(col, 65536);
                    }
                }
            }
        }
    }

    /** Returns bits 8-9 of a card, which are equal for cards of the same colour. */
    private int getCardSuit(int column, int row)
    {
        return this.cards[column][row] & 0x300;
    }

    /** Returns the face-down, turning or face-up state of a card. */
    private int getCardType(int column, int row)
    {
        return this.cards[column][row] & 0xF000;
    }

    /** Returns bits 8-11 of a card, which identify its suit. */
    private int getCardColor(int column, int row)
    {
        return this.cards[column][row] & 0xF00;
    }

    /** Returns the value of a card. */
    private int getCardValue(int column, int row)
    {
        return this.cards[column][row] & 0xFF;
    }

    /**
     * Returns bits 16-19 of the rule cell, the selection state set by autoMoveCards.
     */
    private int getColumnFlags(int column)
    {
        return this.cards[column][0] & 0xF0000;
    }

    /**
     * Sets up the columns for the game type. The saved game is restored unless newGame is set;
     * otherwise a shuffled deck is dealt. Rules, layout and cursor links are then set, the game is
     * saved, and either the deal animation or the clock starts. All arrays are rebuilt, so nothing
     * from the previous game survives.
     */
    public void startGame(int type, boolean newGame)
    {
        this.sourceColumn = NO_SELECTION;
        this.gameType = type;
        this.pausedTime = 0;

        switch(this.gameType)
        {
        case 0:

            this.columnCount = 13;

            break;

        case 1:
            this.columnCount = 8;
            break;

        case 2:
            this.columnCount = 16;
            break;

        case 3:
            this.columnCount = 12;
            break;

        case 4:
            this.columnCount = 11;
            break;
        }

        // 53 cells per column: the rule cell plus up to 52 cards.
        this.cards = new int[this.columnCount][];
        this.cardCount = new int[this.columnCount];
        this.visibleCount = new int[this.columnCount];
        this.columnMaxRun = new int[this.columnCount];
        this.columnTopRun = new int[this.columnCount];
        this.cardX = new int[this.columnCount][];
        this.cardY = new int[this.columnCount][];
        this.columnLinkB = new int[this.columnCount];
        this.firstVisible = new int[this.columnCount];
        this.pickedColumns = new int[3];
        this.columnLinkK = new int[this.columnCount];
        this.leftLink = new int[this.columnCount];
        this.columnSpacing = new int[this.columnCount];
        this.columnPenalty = new int[this.columnCount];
        this.rightLink = new int[this.columnCount];
        this.upLink = new int[this.columnCount];

        for(int col = 0; col < this.columnCount; col++)
        {
            // cardX and cardY share the same indices, with cell 0 holding the column position.
            this.cards[col] = new int[53];
            this.cardX[col] = new int[53];
            this.cardY[col] = new int[53];
        }

        this.pickedColumns[0] = NO_SELECTION;
        this.pickedColumns[1] = NO_SELECTION;
        this.pickedColumns[2] = NO_SELECTION;

        // The saved game is tried only when newGame is false. Otherwise a fresh deck is dealt
        // below.
        if(((!newGame && loadState(true)) ? false : true))
        {
            this.score = 0;
            this.baseTime = 0;
            this.scoringEnabled = this.app.vegasScoring;
            this.threeCardDeal = this.app.threeCardDeal;
            this.wasteNarrowed = false;
            this.hintColumn = -1;
            this.hintRow = 1;
            // State 0 runs the deal animation from onTick before play begins.
            this.state = 0;

            switch(this.gameType)
            {
            case 0:

                pushRange(0, 1, 13, 256, 0);
                pushRange(0, 1, 13, 512, 0);
                pushRange(0, 1, 13, 1536, 0);
                pushRange(0, 1, 13, 1280, 0);

                // Deals 28 cards from column 0; the 24 left stay there face down as the stock.
                // Columns 6 to 12 get 1 to 7 cards, each with only its top card face up.
                shuffleColumn(0);

                // Assign the initial cards to the various columns.
                moveRun(0, 6, 1);

                setCardFlags(6, 1, 1, 12288);

                moveRun(0, 7, 2);

                setCardFlags(7, 2, 2, 12288);

                moveRun(0, 8, 3);

                setCardFlags(8, 3, 3, 12288);

                moveRun(0, 9, 4);

                setCardFlags(9, 4, 4, 12288);

                moveRun(0, 10, 5);

                setCardFlags(10, 5, 5, 12288);

                moveRun(0, 11, 6);

                setCardFlags(11, 6, 6, 12288);

                moveRun(0, 12, 7);

                setCardFlags(12, 7, 7, 12288);

                this.columnPenalty[1] = 0;

                break;

            case 1:

                pushRange(1, 1, 13, 256, 12288);
                pushRange(1, 1, 13, 512, 12288);
                pushRange(1, 1, 13, 1536, 12288);
                pushRange(1, 1, 13, 1280, 12288);

                // Column 1 keeps 52 - 3 - 6 × 7 = 7 cards after the deal.
                shuffleColumn(1);

                // Deal the columns from column 1, turning the lowest three cards of columns 0 to 4 face down.
                moveRun(1, 0, 3);

                setCardFlags(0, 1, 3, 0);
                setCardFlags(1, 1, 3, 0);
                moveRun(1, 2, 7);

                setCardFlags(2, 1, 3, 0);
                moveRun(1, 3, 7);

                setCardFlags(3, 1, 3, 0);
                moveRun(1, 4, 7);

                setCardFlags(4, 1, 3, 0);
                moveRun(1, 5, 7);

                moveRun(1, 6, 7);
                moveRun(1, 7, 7);

                break;

            case 2:

                pushRange(8, 1, 13, 256, 12288);
                pushRange(8, 1, 13, 512, 12288);
                pushRange(8, 1, 13, 1536, 12288);
                pushRange(8, 1, 13, 1280, 12288);

                // Column 8 keeps 52 - 3 × 7 - 4 × 6 = 7 cards, so columns 8 to 11 hold 7 and
                // columns 12 to 15 hold 6.
                shuffleColumn(8);

                // Deal the other columns from column 8.
                moveRun(8, 9, 7);
                moveRun(8, 10, 7);
                moveRun(8, 11, 7);
                moveRun(8, 12, 6);
                moveRun(8, 13, 6);
                moveRun(8, 14, 6);
                moveRun(8, 15, 6);

                break;

            case 3:

                // The four 1s start on the foundations, so only the 48 cards of values 2 to 13 are
                // shuffled. Column 4 keeps 48 - 42 = 6.
                pushCard(0, 1, 512, 12288);
                pushCard(1, 1, 1280, 12288);
                pushCard(2, 1, 1536, 12288);
                pushCard(3, 1, 256, 12288);

                pushRange(4, 2, 13, 256, 12288);
                pushRange(4, 2, 13, 512, 12288);
                pushRange(4, 2, 13, 1536, 12288);
                pushRange(4, 2, 13, 1280, 12288);

                shuffleColumn(4);

                moveRun(4, 5, 6);
                moveRun(4, 6, 6);
                moveRun(4, 7, 6);
                moveRun(4, 8, 6);
                moveRun(4, 9, 6);
                moveRun(4, 10, 6);
                moveRun(4, 11, 6);

                break;

            case 4:

                pushRange(10, 1, 13, 256, 12288);
                pushRange(10, 1, 13, 512, 12288);
                pushRange(10, 1, 13, 1536, 12288);
                pushRange(10, 1, 13, 1280, 12288);

                shuffleColumn(10);

                // Deal columns 4 to 9 from column 10 and turn the lower cards of columns 5 to 10 face down.
                moveRun(10, 4, 1);

                moveRun(10, 5, 6);
                setCardFlags(5, 1, 1, 0);

                moveRun(10, 6, 7);
                setCardFlags(6, 1, 2, 0);

                moveRun(10, 7, 8);
                setCardFlags(7, 1, 3, 0);

                moveRun(10, 8, 9);
                setCardFlags(8, 1, 4, 0);

                moveRun(10, 9, 10);
                setCardFlags(9, 1, 5, 0);
                setCardFlags(10, 1, 6, 0);

                break;
            }

            // With Vegas scoring each game costs DEDUCT_START from the totals up front. counts[5]
            // is the sum over all types.
            if(this.scoringEnabled)
            {
                this.app.counts[this.gameType] = this.app.counts[this.gameType] - DEDUCT_START;
                this.app.counts[5] = this.app.counts[5] - DEDUCT_START;

                // Game type 3 starts with four cards on the foundations, which are refunded.
                if(this.gameType == 3)
                {
                    this.app.counts[this.gameType] = this.app.counts[this.gameType] + BONUS_PENALTY;
                    this.app.counts[5] = this.app.counts[5] + BONUS_PENALTY;
                }

                if(this.gameType == 0)
                {
                    if(this.threeCardDeal)
                    {
                        this.redealsLeft = REDEALS_THREE_CARD;
                    }
                    else
                    {
                        this.redealsLeft = REDEALS_ONE_CARD;
                    }
                }
            }

            // onTick ends the deal when hintRow reaches hintLimit.
            this.hintLimit = 0;

            for(int col = 0; col < this.columnCount; col++)
            {
                if(this.cardCount[col] > this.hintLimit)
                {
                    this.hintLimit = this.cardCount[col] + 1;
                }
            }
        }

        // Rules, layout and links are set for restored games too, since they are not saved.
        switch(this.gameType)
        {
        case 0:

            // Foundations.
            initColumn(2, 1, 0, -1040186880);
            initColumn(3, 1, 0, -1040186112);
            initColumn(4, 1, 0, -1040185856);
            initColumn(5, 1, 0, -1040187136);

            // Stock and waste.
            initColumn(0, 0, 0, 3145728);
            initColumn(1, 0, 1, 0);

            // 553648142 is 0x2100000E: FLAG_DESCENDING and FLAG_SUIT_LOCK, with value 14 in the
            // rule cell. Cards alternate colour downwards, and an empty column takes only a 13 (14
            // - 1).
            initColumn(6, 13, 13, 553648142);
            initColumn(7, 13, 13, 553648142);
            initColumn(8, 13, 13, 553648142);
            initColumn(9, 13, 13, 553648142);
            initColumn(10, 13, 13, 553648142);
            initColumn(11, 13, 13, 553648142);
            initColumn(12, 13, 13, 553648142);

            // Arguments are x, y, horizontal spread and vertical spread. The waste keeps the
            // spread restored with the saved game.
            setColumnLayout(0, 4, 1, 0, 0);
            setColumnLayout(1, 21, 1, this.columnPenalty[1], 0);
            setColumnLayout(2, 55, 1, 0, 0);
            setColumnLayout(3, 72, 1, 0, 0);
            setColumnLayout(4, 89, 1, 0, 0);
            setColumnLayout(5, 106, 1, 0, 0);
            setColumnLayout(6, 4, 25, 0, 50);
            setColumnLayout(7, 21, 25, 0, 50);
            setColumnLayout(8, 38, 25, 0, 50);
            setColumnLayout(9, 55, 25, 0, 50);
            setColumnLayout(10, 72, 25, 0, 50);
            setColumnLayout(11, 89, 25, 0, 50);
            setColumnLayout(12, 106, 25, 0, 50);

            // Arguments are the column reached by up and down, by right, columnLinkB, and by left.
            setNeighbors(0, 6, 1, 6, 5);
            setNeighbors(1, 7, 2, 7, 0);
            setNeighbors(2, 9, 3, 9, 1);
            setNeighbors(3, 10, 4, 10, 2);
            setNeighbors(4, 11, 5, 11, 3);
            setNeighbors(5, 12, 0, 12, 4);
            setNeighbors(6, 0, 7, 0, 12);
            setNeighbors(7, 1, 8, 1, 6);
            setNeighbors(8, 1, 9, 1, 7);
            setNeighbors(9, 2, 10, 2, 8);
            setNeighbors(10, 3, 11, 3, 9);
            setNeighbors(11, 4, 12, 4, 10);
            setNeighbors(12, 5, 6, 5, 11);

            break;

        case 1:

            // Stock.
            initColumn(0, 0, 0, 4194304);

            // 578813966 is 0x2280000E: FLAG_DESCENDING, FLAG_COLOR_LOCK and FLAG_DISCARD_SUITS, with
            // 14 in the rule cell. Runs of one suit go down by one, an empty column takes only a
            // 13, and finishMove discards complete suits. A run of any length may move.
            initColumn(1, 52, 52, 578813966);
            initColumn(2, 52, 52, 578813966);
            initColumn(3, 52, 52, 578813966);
            initColumn(4, 52, 52, 578813966);
            initColumn(5, 52, 52, 578813966);
            initColumn(6, 52, 52, 578813966);
            initColumn(7, 52, 52, 578813966);
            setColumnLayout(0, 4, 1, 0, 0);
            setColumnLayout(1, 19, 1, 0, 75);
            setColumnLayout(2, 34, 1, 0, 75);
            setColumnLayout(3, 49, 1, 0, 75);
            setColumnLayout(4, 64, 1, 0, 75);
            setColumnLayout(5, 79, 1, 0, 75);
            setColumnLayout(6, 94, 1, 0, 75);
            setColumnLayout(7, 109, 1, 0, 75);

            setNeighbors(0, 0, 1, 0, 7);
            // NO_SELECTION stops up and down moves from these columns.
            setNeighbors(1, NO_SELECTION, 2, NO_SELECTION, 0);
            setNeighbors(2, NO_SELECTION, 3, NO_SELECTION, 1);
            setNeighbors(3, NO_SELECTION, 4, NO_SELECTION, 2);
            setNeighbors(4, NO_SELECTION, 5, NO_SELECTION, 3);
            setNeighbors(5, NO_SELECTION, 6, NO_SELECTION, 4);
            setNeighbors(6, NO_SELECTION, 7, NO_SELECTION, 5);
            setNeighbors(7, NO_SELECTION, 0, NO_SELECTION, 6);

            break;

        case 2:

            // Foundations.
            initColumn(4, 1, 0, -1040186880);
            initColumn(5, 1, 0, -1040186112);
            initColumn(6, 1, 0, -1040185856);
            initColumn(7, 1, 0, -1040187136);
            // 1879048192 is 0x70000000: FLAG_FREE_ON_EMPTY with both FLAG_ASCENDING and
            // FLAG_DESCENDING. An empty cell takes any card, but a filled one takes nothing, since
            // no card is both one higher and one lower than another.
            initColumn(0, 1, 1, 1879048192);
            initColumn(1, 1, 1, 1879048192);
            initColumn(2, 1, 1, 1879048192);
            initColumn(3, 1, 1, 1879048192);
            // 956301312 is 0x39000000: FLAG_FREE_ON_EMPTY, FLAG_DESCENDING, FLAG_SUIT_LOCK and
            // FLAG_SUITED_RUN. Colours alternate downwards, and the run length depends on empty
            // cells and columns.
            initColumn(8, 1, 1, 956301312);
            initColumn(9, 1, 1, 956301312);
            initColumn(10, 1, 1, 956301312);
            initColumn(11, 1, 1, 956301312);
            initColumn(12, 1, 1, 956301312);
            initColumn(13, 1, 1, 956301312);
            initColumn(14, 1, 1, 956301312);
            initColumn(15, 1, 1, 956301312);
            setColumnLayout(0, 4, 1, 0, 0);
            setColumnLayout(1, 19, 1, 0, 0);
            setColumnLayout(2, 34, 1, 0, 0);
            setColumnLayout(3, 49, 1, 0, 0);
            setColumnLayout(4, 64, 1, 0, 0);
            setColumnLayout(5, 79, 1, 0, 0);
            setColumnLayout(6, 94, 1, 0, 0);
            setColumnLayout(7, 109, 1, 0, 0);
            setColumnLayout(8, 4, 25, 0, 50);
            setColumnLayout(9, 19, 25, 0, 50);
            setColumnLayout(10, 34, 25, 0, 50);
            setColumnLayout(11, 49, 25, 0, 50);
            setColumnLayout(12, 64, 25, 0, 50);
            setColumnLayout(13, 79, 25, 0, 50);
            setColumnLayout(14, 94, 25, 0, 50);
            setColumnLayout(15, 109, 25, 0, 50);

            setNeighbors(0, 8, 1, 8, 7);
            setNeighbors(1, 9, 2, 9, 0);
            setNeighbors(2, 10, 3, 10, 1);
            setNeighbors(3, 11, 4, 11, 2);
            setNeighbors(4, 12, 5, 12, 3);
            setNeighbors(5, 13, 6, 13, 4);
            setNeighbors(6, 14, 7, 14, 5);
            setNeighbors(7, 15, 0, 15, 6);
            setNeighbors(8, 0, 9, 0, 15);
            setNeighbors(9, 1, 10, 1, 8);
            setNeighbors(10, 2, 11, 2, 9);
            setNeighbors(11, 3, 12, 3, 10);
            setNeighbors(12, 4, 13, 4, 11);
            setNeighbors(13, 5, 14, 5, 12);
            setNeighbors(14, 6, 15, 6, 13);
            setNeighbors(15, 7, 8, 7, 14);

            break;

        case 3:

            // Foundations.
            initColumn(0, 1, 0, -1040186880);
            initColumn(1, 1, 0, -1040186112);
            initColumn(2, 1, 0, -1040185856);
            initColumn(3, 1, 0, -1040187136);
            // 872415232 is 0x34000000: FLAG_FREE_ON_EMPTY, FLAG_DESCENDING and FLAG_SEQUENCE_RUN.
            // An empty column takes any card; otherwise the card must be one lower, whatever its
            // colour.
            initColumn(4, 1, 1, 872415232);
            initColumn(5, 1, 1, 872415232);
            initColumn(6, 1, 1, 872415232);
            initColumn(7, 1, 1, 872415232);
            initColumn(8, 1, 1, 872415232);
            initColumn(9, 1, 1, 872415232);
            initColumn(10, 1, 1, 872415232);
            initColumn(11, 1, 1, 872415232);
            setColumnLayout(0, 34, 1, 0, 0);
            setColumnLayout(1, 49, 1, 0, 0);
            setColumnLayout(2, 64, 1, 0, 0);
            setColumnLayout(3, 79, 1, 0, 0);
            setColumnLayout(4, 4, 25, 0, 50);
            setColumnLayout(5, 19, 25, 0, 50);
            setColumnLayout(6, 34, 25, 0, 50);
            setColumnLayout(7, 49, 25, 0, 50);
            setColumnLayout(8, 64, 25, 0, 50);
            setColumnLayout(9, 79, 25, 0, 50);
            setColumnLayout(10, 94, 25, 0, 50);
            setColumnLayout(11, 109, 25, 0, 50);

            setNeighbors(0, 6, 1, 6, 3);
            setNeighbors(1, 7, 2, 7, 0);
            setNeighbors(2, 8, 3, 8, 1);
            setNeighbors(3, 9, 0, 9, 2);
            setNeighbors(4, 0, 5, 0, 11);
            setNeighbors(5, 0, 6, 0, 4);
            setNeighbors(6, 0, 7, 0, 5);
            setNeighbors(7, 1, 8, 1, 6);
            setNeighbors(8, 2, 9, 2, 7);
            setNeighbors(9, 3, 10, 3, 8);
            setNeighbors(10, 3, 11, 3, 9);
            setNeighbors(11, 3, 4, 3, 10);

            break;

        case 4:

            // Foundations.
            initColumn(0, 1, 0, -1040186880);
            initColumn(1, 1, 0, -1040186112);
            initColumn(2, 1, 0, -1040185856);
            initColumn(3, 1, 0, -1040187136);

            // Same rules as the type 0 tableau, but runs of any length may move.
            initColumn(4, 52, 52, 553648142);
            initColumn(5, 52, 52, 553648142);
            initColumn(6, 52, 52, 553648142);
            initColumn(7, 52, 52, 553648142);
            initColumn(8, 52, 52, 553648142);
            initColumn(9, 52, 52, 553648142);
            initColumn(10, 52, 52, 553648142);
            setColumnLayout(0, 38, 1, 0, 0);
            setColumnLayout(1, 55, 1, 0, 0);
            setColumnLayout(2, 72, 1, 0, 0);
            setColumnLayout(3, 89, 1, 0, 0);
            setColumnLayout(4, 4, 25, 0, 50);
            setColumnLayout(5, 21, 25, 0, 50);
            setColumnLayout(6, 38, 25, 0, 50);
            setColumnLayout(7, 55, 25, 0, 50);
            setColumnLayout(8, 72, 25, 0, 50);
            setColumnLayout(9, 89, 25, 0, 50);
            setColumnLayout(10, 106, 25, 0, 50);

            setNeighbors(0, 6, 1, 6, 3);
            setNeighbors(1, 7, 2, 7, 0);
            setNeighbors(2, 8, 3, 8, 1);
            setNeighbors(3, 9, 0, 9, 2);
            setNeighbors(4, 0, 5, 0, 10);
            setNeighbors(5, 0, 6, 0, 4);
            setNeighbors(6, 0, 7, 0, 5);
            setNeighbors(7, 1, 8, 1, 6);
            setNeighbors(8, 2, 9, 2, 7);
            setNeighbors(9, 3, 10, 3, 8);
            setNeighbors(10, 3, 4, 3, 9);

            break;
        }

        // Column flags must be set before the cursor search below reads them.
        autoMoveCards();

        for(int col = 0; col < this.columnCount; col++)
        {
            layoutColumn(col, false);
        }

        this.selectedColumn = 0;

        if(!this.fastMode)
        {
            // Outside fastMode the cursor starts on the first selectable column.
            while(getColumnFlags(this.selectedColumn) != 65536)
            {
                this.selectedColumn++;
            }
        }

        this.selectedRow = this.cardCount[this.selectedColumn];

        // A restored score is marked as already counted, so it is not added to the totals again.
        if(this.scoringEnabled)
        {
            this.lastScore = this.score;
        }

        // Marks that a saved game exists for this type; finishGame clears the mark.
        this.app.selected[this.gameType] = true;

        saveGame(true);

        // The clock continues from the saved playing time.
        this.elapsedTime = this.baseTime;

        ((GameMidlet)this.app).setScreen(this);

        // A new deal starts the deal animation. Otherwise, with state 1, the clock starts at once.
        if(this.state == 0)
        {
            this.timerState = -1;
            this.timerDelay = 100;
        }
        else if(this.state == 1)
        {
            this.clockRunning = -1;
        }
    }

    /** Restores the default options and clears all saved progress, totals and best times. */
    public void resetProgress()
    {
        this.colorIndex = 1;
        this.cardStyle = 1;
        this.app.threeCardDeal = true;
        this.fastMode = true;
        this.app.soundOn = true;
        this.app.vibrationOn = true;
        this.app.vegasScoring = false;
        this.app.moveCount = 0;

        // Clear the saved-game marker, total and best times of every game type.
        for(int col = 0; col < 5; col++)
        {
            this.app.selected[col] = false;
            this.app.counts[col] = 0;

            // A value of '0' indicates that no time has been recorded yet.
            for(int idx = 0; idx < 5; idx++)
            {
                this.app.cards[col][idx] = 0;
            }
        }
    }

    /** Indicates whether the cards from <code>sourceIndex</code> up may be moved onto the target column. */
    private boolean canMove(int sourceCol, int sourceIndex, int targetCol)
    {
        int targetCardCount = this.cardCount[targetCol];

        // Only on an empty column with FLAG_FREE_ON_EMPTY are the rank tests skipped.
        if(((this.cards[targetCol][0] & this.FLAG_FREE_ON_EMPTY) != this.FLAG_FREE_ON_EMPTY) || (targetCardCount > 0))
        {
            if(((this.cards[targetCol][0] & this.FLAG_DESCENDING) == this.FLAG_DESCENDING) && (getCardValue(sourceCol, sourceIndex) != (getCardValue(targetCol, targetCardCount) - 1)))
            {
                return false;
            }

            if((((this.cards[targetCol][0] & this.FLAG_ASCENDING) == this.FLAG_ASCENDING) && (getCardValue(sourceCol, sourceIndex) != (getCardValue(targetCol, targetCardCount) + 1))))
            {
                return false;
            }
        }

        // Where colours must alternate, a card may not go on one of the same colour.
        if(((this.cards[targetCol][0] & this.FLAG_SUIT_LOCK) == this.FLAG_SUIT_LOCK) && (targetCardCount > 0) && (getCardSuit(sourceCol, sourceIndex) == getCardSuit(targetCol, targetCardCount)))
        {
            return false;
        }

        // Where suits must match, the card must match the top card, or the suit kept in
        // cell 0 of an empty column that requires it.
        if((((targetCardCount > 0) || ((this.cards[targetCol][0] & this.FLAG_EMPTY_LOCKED) == this.FLAG_EMPTY_LOCKED)) && ((this.cards[targetCol][0] & this.FLAG_COLOR_LOCK) == this.FLAG_COLOR_LOCK) && (getCardColor(sourceCol, sourceIndex) != getCardColor(targetCol, targetCardCount))))
        {
            return false;
        }

        // Example: 10 cards with sourceIndex 8 gives a run of 3.
        int cardRunSize = ((this.cardCount[sourceCol] - sourceIndex) + 1);

        // See if there is something special about what can be moved onto this column.
        if((this.cards[targetCol][0] & this.FLAG_SEQUENCE_RUN) == this.FLAG_SEQUENCE_RUN)
        {
            int emptyColumns = 0;

            // Find out how many empty columns we have, as this will determine how
            // many cards we can move at once.
            for(int col = 4; col <= 11; col++)
            {
                if(this.cardCount[col] == 0)
                {
                    emptyColumns++;
                }
            }

            // The target column does not count as free space for the move.
            if(this.cardCount[targetCol] == 0)
            {
                emptyColumns--;
            }

            // Example: 2 empty columns allow 2 × 3 / 2 + 1 = 4 cards.
            if(cardRunSize > ((emptyColumns * (emptyColumns + 1) / 2) + 1))
            {
                return false;
            }

            // Going down from the top, each card must be one higher, as in a 5 on a 6 on a 7.
            int lastValue = getCardValue(sourceCol, this.cardCount[sourceCol]);

            for(int idx = (this.cardCount[sourceCol] - 1); idx >= sourceIndex; idx--)
            {
                int cardValue = getCardValue(sourceCol, idx);

                // If any one card isn't adjacent, then the run isn't valid.
                if(cardValue != (lastValue + 1))
                {
                    return false;
                }

                lastValue = cardValue;
            }
        }
        else if((this.cards[targetCol][0] & this.FLAG_SUITED_RUN) == this.FLAG_SUITED_RUN)
        {
            int emptyColumns = 0;

            // Find out how many empty columns we have.
            for(int col = 8; col <= 15; col++)
            {
                if(this.cardCount[col] == 0)
                {
                    emptyColumns++;
                }
            }

            if(this.cardCount[targetCol] == 0)
            {
                emptyColumns--;
            }

            int emptyFoundation = 0;

            // Empty cells in columns 0 to 3 also allow longer moves.
            for(int col = 0; col <= 3; col++)
            {
                if(this.cardCount[col] == 0)
                {
                    emptyFoundation++;
                }
            }

            // Example: 1 empty column besides the target and 1 empty cell give 1 + 1 + 1 × 2 = 4
            // cards.
            if(cardRunSize > ((emptyColumns * (emptyColumns + 1) / 2) + 1 + (emptyFoundation * (emptyColumns + 1))))
            {
                return false;
            }

            int lastSuit = getCardSuit(sourceCol, this.cardCount[sourceCol]);
            int lastValue = getCardValue(sourceCol, this.cardCount[sourceCol]);

            for(int idx = this.cardCount[sourceCol] - 1; idx >= sourceIndex; idx--)
            {
                int cardSuit = getCardSuit(sourceCol, idx);

                if(cardSuit == lastSuit)
                {
                    return false;
                }

                lastSuit = cardSuit;

                int cardValue = getCardValue(sourceCol, idx);

                // If any one card isn't adjacent, then the run isn't valid.
                if(cardValue != (lastValue + 1))
                {
                    return false;
                }

                lastValue = cardValue;
            }
        }
        else
        {
            // The run must not be longer than the source column lets go of...
            if(cardRunSize > this.columnTopRun[sourceCol])
            {
                return false;
            }

            // ...or than the target column accepts.
            if(cardRunSize > this.columnMaxRun[targetCol])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the record of the current game type when game is true, or the options record
     * otherwise. Field order mirrors serializeState. columnCount and the arrays must already be
     * set up, as startGame does. A read that fails partway leaves the fields read so far in place
     * and returns false, as a missing record does.
     */
    public boolean loadState(boolean game)
    {
        Object data = null;

        byte[] saved = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        if(game)
        {
            switch(this.gameType)
            {
            case 0:
                this.storageKey = "SDK";
                break;

            case 1:
                this.storageKey = "SDS";
                break;

            case 2:
                this.storageKey = "SDF";
                break;

            case 3:

                this.storageKey = "SDC";

                break;

            case 4:

                this.storageKey = "SDY";

                break;
            }
        }
        else
        {
            this.storageKey = "SDO";
        }

        saved = GameMidlet.accessRecordStore((byte) 1, this.storageKey, saved);

        try
        {
            byteIn = new ByteArrayInputStream(saved);
            dataIn = new DataInputStream(byteIn);

            if(game)
            {
                this.scoringEnabled = dataIn.readBoolean();

                this.baseTime = dataIn.readLong();
                this.score = dataIn.readInt();

                for(int col = 0; col < this.columnCount; col++)
                {
                    // The number of cards for this column.
                    this.cardCount[col] = dataIn.readInt();
                    // A loaded column has no preview.
                    this.visibleCount[col] = this.cardCount[col];

                    // Now read the card values.
                    for(int idx = this.cardCount[col]; idx >= 1; idx--)
                    {
                        this.cards[col][idx] = dataIn.readInt();
                    }
                }

                if(this.gameType == 0)
                {
                    this.threeCardDeal = dataIn.readBoolean();
                    this.columnPenalty[1] = dataIn.readInt();
                    this.wasteNarrowed = false;
                    this.redealsLeft = dataIn.readInt();
                }
            }
            else
            {
                this.colorIndex = dataIn.readInt();
                this.cardStyle = dataIn.readInt();
                this.app.threeCardDeal = dataIn.readBoolean();
                this.fastMode = dataIn.readBoolean();
                this.app.soundOn = dataIn.readBoolean();
                this.app.vibrationOn = dataIn.readBoolean();
                this.app.vegasScoring = dataIn.readBoolean();
                this.app.moveCount = dataIn.readInt();

                for(int col = 0; col < 5; col++)
                {
                    this.app.selected[col] = dataIn.readBoolean();

                    for(int idx = 0; idx < 5; idx++)
                    {
                        this.app.cards[col][idx] = dataIn.readLong();
                    }

                    this.app.counts[col] = dataIn.readInt();
                }

                this.app.counts[5] = dataIn.readInt();
            }

            dataIn.close();
            byteIn.close();
        }
        catch(Exception ex)
        {
            return false;
        }

        return true;
    }

    /** Moves the top <code>runSize</code> cards of one column onto another. */
    private void moveRun(int sourceCol, int targetCol, int runSize)
    {
        System.arraycopy(this.cards[sourceCol], this.cardCount[sourceCol] - runSize + 1, this.cards[targetCol], this.cardCount[targetCol] + 1, runSize);

        this.cardCount[targetCol] += runSize;
        this.visibleCount[targetCol] = this.cardCount[targetCol];
        this.cardCount[sourceCol] -= runSize;
        this.visibleCount[sourceCol] = this.cardCount[sourceCol];
    }

    /**
     * Completes the move of the carried cards onto the selected column, updates the
     * score and checks whether the game is won.
     *
     * @return  Returns TRUE if the game was finished, FALSE otherwise.
     */
    private boolean finishMove()
    {
        // The carried cards were already copied onto the selected column; commit the counts.
        this.cardCount[this.sourceColumn] -= (this.visibleCount[this.selectedColumn] - this.cardCount[this.selectedColumn]);
        this.cardCount[this.selectedColumn] = this.visibleCount[this.selectedColumn];

        // Start turning over a face-down card exposed in the source column.
        int cardIndex = this.cardCount[this.sourceColumn];

        // cardIndex > 0 keeps the rule cell from being turned.
        if((cardIndex > 0) && (getCardType(this.sourceColumn, cardIndex) == 0))
        {
            this.pickedColumns[0] = this.sourceColumn;

            setCardFlags(this.sourceColumn, cardIndex, cardIndex, 4096);

            this.timerDelay = 100;
            this.timerState = -1;
        }

        int targetCardCount = this.cardCount[this.selectedColumn];

        // Columns that discard every complete run from 13 down to 1 in one suit.
        if((this.cards[this.selectedColumn][0] & this.FLAG_DISCARD_SUITS) == this.FLAG_DISCARD_SUITS)
        {
            // A 13 on top cannot start a complete run, so the scan stops one card below the top.
            for(int startIndex = 1; startIndex < targetCardCount; startIndex++)
            {
                if((getCardValue(this.selectedColumn, startIndex) == 13) && (getCardType(this.selectedColumn, startIndex) == 12288))
                {
                    int firstIndex = startIndex;
                    int lastSuit = getCardColor(this.selectedColumn, startIndex);
                    int cardValue;

                    // cardValue reaches 0 only when 13 cards of one suit follow in order down to
                    // 1.
                    for(cardValue = 13; (cardValue > 0) && (startIndex <= targetCardCount); cardValue--, startIndex++)
                    {
                        if((getCardValue(this.selectedColumn, startIndex) != cardValue) || (getCardColor(this.selectedColumn, startIndex) != lastSuit))
                        {
                            startIndex--;

                            break;
                        }
                    }

                    if(cardValue == 0)
                    {
                        // Example: a 13 at row 3 gives a run up to row 15; startIndex is 16 after
                        // the loop, so rows 3 to 15 are removed.
                        removeCards(this.selectedColumn, firstIndex, startIndex - 1);

                        // Scan again from the bottom of the column.
                        startIndex = 0;

                        if(this.scoringEnabled)
                        {
                            // 13 cards at 5 or 1 points each, the same rate as foundations, so the
                            // win goals count discarded suits too: 4 × 13 = 52, or 4 × 65 = 260.
                            this.score = this.score + 65;
                        }
                        else
                        {
                            this.score = this.score + 13;
                        }
                    }

                    // Reload the target count, since it may have changed.
                    targetCardCount = this.cardCount[this.selectedColumn];
                }
            }

            // Turn up a face-down card left on top.
            if((targetCardCount > 0) && (getCardType(this.selectedColumn, targetCardCount) == 0))
            {
                setCardFlags(this.selectedColumn, targetCardCount, targetCardCount, 12288);
            }
        }

        // Foundations keep only their top card, and every card placed there scores.
        if(((this.cards[this.selectedColumn][0] & this.FLAG_EMPTY_LOCKED) == this.FLAG_EMPTY_LOCKED))
        {
            // A foundation keeps only its top card: the card below is removed so cardCount stays
            // 1.
            if(targetCardCount > 1)
            {
                this.removeCards(this.selectedColumn, targetCardCount - 1, targetCardCount - 1);
            }

            if(this.scoringEnabled)
            {
                this.score = this.score + 5;
            }
            else
            {
                this.score = this.score + 1;
            }
        }

        layoutColumn(this.selectedColumn, true);

        // Game type 3 starts with four cards already on the foundations.
        int boost = 0;

        if(this.gameType == 3)
        {
            boost = BONUS_PENALTY;
        }

        // The carried waste card has left the waste, so the fan no longer needs widening.
        this.wasteNarrowed = false;

        if(this.scoringEnabled)
        {
            // Example: in type 3 with Vegas scoring, 48 cards placed give 240, plus 5 × 4 for the
            // starting cards, which makes 260.
            if((this.score + (VEGAS_CARD_POINTS * boost)) == VEGAS_GOAL)
            {
                finishGame();

                return true;
            }
        }
        else
        {
            if((this.score + boost) == NORMAL_GOAL)
            {
                finishGame();

                return true;
            }
        }

        return false;
    }

    /**
     * In state 3 only the exit picture is drawn. onTick switches screens only after this has set
     * titleShown.
     */
    public void paintContent(Graphics graphics)
    {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 128, 128);
        GameCanvas.drawSpriteAt(graphics, this.bannerImages, 13, 42, 5);
        GameCanvas.drawSpriteAt(graphics, this.bannerImages, 8, 58, 6);
        GameCanvas.drawSpriteAt(graphics, this.bannerImages, 8, 68, 7);
        GameCanvas.drawSpriteAt(graphics, this.bannerImages, 8, 83, this.gameType);
        GameCanvas.drawSpriteAt(graphics, this.bannerImages, 8, 93, 8);

        int boxX;

        if(this.state == 3)
        {
            GameCanvas.drawSprite(graphics, JAMDATSolitaire2.sprites);
            this.titleShown = true;

            return;
        }

        if(this.state == 0)
        {
            // During the deal every column shows the rows already dealt, and the current row only
            // up to hintColumn.
            int endRow = this.hintRow - 1;

            for(int col = 0; col < this.columnCount; col++)
            {
                drawColumn(graphics, col, 65536, Math.min(endRow, this.cardCount[col]));
            }

            for(int col = 0; col <= this.hintColumn; col++)
            {
                if(this.hintRow <= this.cardCount[col])
                {
                    drawCard(graphics, col, this.hintRow, 65536, true);
                }
            }
        }
        else
        {
            // Draw columns to the screen as they appear in the game.
            for(int col = 0; col < this.columnCount; col++)
            {
                // The selected column is drawn last, over its neighbours.
                if(col != this.selectedColumn)
                {
                    if(col == this.sourceColumn)
                    {
                        // visibleCount hides the carried cards from the source column while the
                        // cursor is elsewhere.
                        drawColumn(graphics, col, 65536, this.visibleCount[col]);
                    }
                    else
                    {
                        if(this.fastMode)
                        {
                            drawColumn(graphics, col, 65536, this.cardCount[col]);
                        }
                        else
                        {
                            // Outside fastMode, columns that cannot be selected are drawn with
                            // style 131072.
                            drawColumn(graphics, col, getColumnFlags(col), this.cardCount[col]);
                        }
                    }
                }
            }

            if(this.sourceColumn == NO_SELECTION)
            {
                drawColumn(graphics, this.selectedColumn, 196608, this.cardCount[this.selectedColumn]);
                drawCard(graphics, this.selectedColumn, this.selectedRow, 196608, true);

                GameCanvas.drawSpriteAt(graphics, this.cardImages, this.cardX[this.selectedColumn][this.selectedRow] + 0, this.cardY[this.selectedColumn][this.selectedRow] + 10, 8);
            }
            else
            {
                // On the source column the carried cards are still in place; elsewhere
                // visibleCount includes the preview.
                if(this.selectedColumn == this.sourceColumn)
                {
                    drawColumn(graphics, this.selectedColumn, 196608, this.cardCount[this.selectedColumn]);
                }
                else
                {
                    drawColumn(graphics, this.selectedColumn, 196608, this.visibleCount[this.selectedColumn]);
                }

                GameCanvas.drawSpriteAt(graphics, this.cardImages, this.cardX[this.selectedColumn][this.selectedRow] + 9, this.cardY[this.selectedColumn][this.selectedRow] + 12, 9);
            }
        }

        int timeOffset = 108;
        int scoreX = 21;
        int scoreY = 115;

        GameCanvas.drawSpriteAt(graphics, this.headerImages, SolitaireGame.statusBarX, 115, 0);

        if(this.scoringEnabled)
        {
            String formatted = null;
            int adjusted = 0;

            // Example: 10 cards on the foundations show 50 - 52 = -2.
            if(this.gameType == 3)
            {
                adjusted = this.score + SCORE_OFFSET_TIMED;
            }
            else
            {
                adjusted = this.score + SCORE_OFFSET;
            }

            formatted = scorePrefix + adjusted + scoreSuffix;

            GameCanvas.drawText(graphics, this.fontGlyphs, formatted, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            GameCanvas.drawText(graphics, this.fontGlyphs, "" + this.score, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
        }

        GameCanvas.drawSpriteAt(graphics, this.digitImages, 52, 103, this.app.moveCount);

        String timeText = JAMDATSolitaire2.formatTime(this.elapsedTime);

        // Draws the formatted time from its fifth character back to its first, so it needs at
        // least five characters. A colon takes 2 pixels and a digit 6.
        for(int digit = 4; digit >= 0; digit--)
        {
            char digitChar = timeText.charAt(digit);

            GameCanvas.drawText(graphics, fontGlyphs, String.valueOf(digitChar), timeOffset, scoreY, Graphics.TOP | Graphics.RIGHT);

            if(digitChar == ':')
            {
                timeOffset -= 2;
            }
            else
            {
                timeOffset -= 6;
            }
        }

        String text = null;

        if(this.state == 2)
        {
            // The box fits the wider message plus 4 pixels, centred on the 128 pixel screen, with
            // room for two lines.
            int boxWidth = Math.max(GameCanvas.getTextWidth(this.fontGlyphs, this.message1), GameCanvas.getTextWidth(this.fontGlyphs, this.message2)) + 4;
            boxX = (128 - boxWidth) / 2;

            graphics.setColor(0x000000);
            graphics.fillRect(boxX, 3, boxWidth, (GameCanvas.getStepCount(fontGlyphs) * 2) + 4);
            graphics.setColor(0xE4DA22);
            graphics.drawRect(boxX, 3, boxWidth, (GameCanvas.getStepCount(fontGlyphs) * 2) + 4);
            GameCanvas.drawText(graphics, this.fontGlyphs, this.message1, 64, 5, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawText(graphics, this.fontGlyphs, this.message2, 64, 5 + GameCanvas.getStepCount(fontGlyphs), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Commands are key codes for '#' (35) and '0' to '9' (48 to 57); -9997 leaves the game and
     * -9996 selects or resumes. 1, 2, 5 and 6 are the MIDP game actions up, left, right and down.
     */
    public void onMenu(int command)
    {
        int oldCol, oldRow;

        if(this.state == 3)
        {
            return;
        }

        // '#' starts the cheat sequence.
        if(command == 35)
        {
            cheatActive = true;
            cheatIndex = 0;

            return;
        }

        // Each matching digit advances the sequence; any other command ends it.
        if(cheatActive)
        {
            if(cheatSequence[cheatIndex] == (command - 48))
            {
                cheatIndex++;

                if(cheatIndex == cheatSequence.length)
                {
                    cheatActive = false;
                    cheatIndex = 0;

                    // At least 1 second, since 0 marks an empty best-time slot in finishGame.
                    if(this.elapsedTime < 1)
                    {
                        this.elapsedTime = 1;
                    }

                    if(this.scoringEnabled)
                    {
                        // Type 3 gets 240 because its 4 starting cards, worth 20, are not part of
                        // the score.
                        this.score = (this.gameType == 3) ? 240 : VEGAS_GOAL;
                    }

                    saveGame(true);
                    finishGame();
                }
            }
            else
            {
                cheatActive = false;
                cheatIndex = 0;
            }
        }

        // Leave the game.
        if(command == -9997)
        {
            // Ignored while paused.
            if(this.state == 2)
            {
                return;
            }

            this.clockRunning = 0;
            this.timerState = 0;

            // Finish turning over any cards that are still turning.
            for(int col = 0; col < 3; col++)
            {
                if(this.pickedColumns[col] != NO_SELECTION)
                {
                    int targetCol = this.pickedColumns[col];

                    if((this.gameType == 0) && (targetCol == 1))
                    {
                        // On the waste, slot col is the card col places below the top.
                        int row = this.cardCount[1] - col;

                        setCardFlags(1, row, row, 12288);
                    }
                    else
                    {
                        int row = this.cardCount[targetCol];

                        setCardFlags(targetCol, row, row, 12288);
                    }
                }
            }

            saveGame(true);

            this.screenId = 1;
            this.state = 3;

            GameCanvas.markFullDirty();

            return;
        }

        if(this.state == 2)
        {
            if(command == -9996)
            {
                this.state = 1;
                // Moves the clock start forward by the length of the pause.
                this.pausedTime += ((GameMidlet)this.app).getElapsedTime() - this.pauseStart;
                this.clockRunning = -1;

                GameCanvas.markFullDirty();
            }

            return;
        }

        // No other input is taken during the deal.
        if(this.state == 0)
        {
            return;
        }

        // Key 5 saves and leaves the game.
        if(command == 53)
        {
            saveGame(true);

            this.screenId = 4;
            this.state = 3;

            GameCanvas.markFullDirty();

            return;
        }

        oldCol = this.selectedColumn;
        oldRow = this.selectedRow;

        // Other digits are ignored.
        if((command >= 48) && (command <= 57))
        {
            return;
        }

        switch(command)
        {
        case -9996:

            if(executeSelect())
            {
                return;
            }

            break;

        case 1:

            moveUp();

            break;

        case 2:

            moveLeft();

            break;

        case 5:

            moveRight();

            break;

        case 6:

            moveDown();

            break;
        }

        // Narrow the waste fan while its top card is carried away from it.
        if(((this.gameType == 0) && (oldCol == 1) && (this.sourceColumn == 1) && (this.selectedColumn != 1)) && (this.columnPenalty[1] > 0))
        {
            this.columnPenalty[1] -= 8;
            layoutColumn(1, false);
            this.wasteNarrowed = true;
        }

        // Widen it again when the card is carried back.
        if(((this.gameType == 0) && (oldCol != 1) && (this.sourceColumn == 1) && (this.selectedColumn == 1)) && this.wasteNarrowed)
        {
            this.columnPenalty[1] += 8;
            layoutColumn(1, false);

            this.wasteNarrowed = false;
        }

        // On the waste the cursor always stays on the top card.
        if((this.gameType == 0) && (this.selectedColumn == 1))
        {
            this.selectedRow = this.cardCount[this.selectedColumn];
        }

        // The cursor moved to another column.
        if(oldCol != this.selectedColumn)
        {
            if(this.sourceColumn == NO_SELECTION)
            {
                if(command != 1)
                {
                    // Pick the card closest in height to the previous selection.
                    int scanRow = this.cardCount[this.selectedColumn];
                    int lastDiff = 0x7fffffff;

                    // The scan goes down from the top while the height difference keeps shrinking,
                    // and stops at the first row that is farther away.
                    for(int searchRow = scanRow; searchRow >= this.firstVisible[this.selectedColumn]; searchRow--)
                    {
                        int thisDiff = Math.abs(this.cardY[this.selectedColumn][searchRow] - this.cardY[oldCol][oldRow]);

                        if(thisDiff >= lastDiff)
                        {
                            break;
                        }

                        lastDiff = thisDiff;

                        this.selectedRow = searchRow;
                    }

                    // Keeps the old row from pointing past the top of the new column.
                    if(this.selectedRow > scanRow)
                    {
                        this.selectedRow = scanRow;
                    }

                    // Skip face-down cards.
                    while((getCardType(this.selectedColumn, this.selectedRow) == 0) && (this.selectedRow < scanRow))
                    {
                        this.selectedRow++;
                    }
                }
                else
                {
                    // Moving up selects the top card of the new column.
                    this.selectedRow = this.cardCount[this.selectedColumn];
                }
            }
            else
            {
                if(this.selectedColumn != this.sourceColumn)
                {
                    // Point just past the top card of the new column.
                    this.selectedRow = this.cardCount[this.selectedColumn] + 1;

                    // Hide the carried cards from the source column.
                    this.visibleCount[this.sourceColumn] = this.cardCount[this.sourceColumn] - (this.visibleCount[this.selectedColumn] - this.cardCount[this.selectedColumn]);

                    this.layoutColumn(this.sourceColumn, true);

                    GameCanvas.markDirtyRect(this.cardX[this.sourceColumn][0], 0, 16, 128);
                }
                else
                {
                    // Back on the source column.
                    this.selectedRow = this.sourceRow;
                    this.visibleCount[this.sourceColumn] = this.cardCount[this.sourceColumn];
                }

                if(oldCol != this.sourceColumn)
                {
                    this.layoutColumn(oldCol, false);
                }

                this.layoutColumn(this.selectedColumn, true);
            }

            if((this.gameType == 0) && (oldCol == 1))
            {
                // The waste fan is wider than one card, so the repaint reaches to column 3.
                GameCanvas.markDirtyRect(this.cardX[1][0], 0, this.cardX[3][0], 128);
            }
            else
            {
                GameCanvas.markDirtyRect(this.cardX[oldCol][0], 0, 31, 128);
            }

            if(this.app.soundOn)
            {
                GameMidlet.getSoundPlayer().play(this.soundDeal, 1, 2);
            }
        }

        if((this.gameType == 0) && (this.selectedColumn == 1))
        {
            GameCanvas.markDirtyRect(this.cardX[1][0], 0, this.cardX[3][0], 128);
        }
        else
        {
            GameCanvas.markDirtyRect(this.cardX[this.selectedColumn][0], 0, 31, 128);
        }
    }

    /**
     * Both moveDown and moveUp follow upLink, which pairs each top-row column with one below it.
     * When nothing is carried, the cursor first steps down the column's rows.
     */
    private void moveDown()
    {
        int oldColumn;

        if(this.sourceColumn == NO_SELECTION)
        {
            this.selectedRow++;

            if(this.selectedRow <= this.cardCount[this.selectedColumn])
            {
                return;
            }

            this.selectedRow--;
        }

        if(this.upLink[this.selectedColumn] == NO_SELECTION)
        {
            return;
        }

        oldColumn = this.selectedColumn;
        this.selectedColumn = this.upLink[this.selectedColumn];

        // If the new column cannot be selected, look along the row to the right for one that can.
        if(!this.fastMode && (getColumnFlags(this.selectedColumn) == 131072))
        {
            int saveColumn = this.selectedColumn;

            moveRight();

            // Stay on the old column if no selectable column was found.
            if(this.selectedColumn == saveColumn)
            {
                this.selectedColumn = oldColumn;
            }
        }
    }

    /**
     * Acts on the selected column: picks up cards, deals, redeals, cancels or completes a move.
     * Returns true only when the move won the game.
     */
    private boolean executeSelect()
    {
        if(this.sourceColumn == NO_SELECTION)
        {
            switch(getColumnFlags(this.selectedColumn))
            {
            case 65536:

                this.sourceColumn = this.selectedColumn;
                this.sourceRow = this.selectedRow;

                if(this.app.soundOn)
                {
                    GameMidlet.getSoundPlayer().play(this.soundMove, 1, 2);
                }

                GameCanvas.markFullDirty();

                break;

            // Each dealt card turns over in onTick, tracked through pickedColumns.
            case 262144:

                // Deal one card from the stock onto each of columns 1 to 3.
                moveRun(0, 1, 1);
                setCardFlags(1, this.cardCount[1], this.cardCount[1], 4096);
                this.pickedColumns[0] = 1;
                layoutColumn(1, false);
                GameCanvas.markDirtyRect(this.cardX[1][this.cardCount[1]], this.cardY[1][this.cardCount[1]], 16, 24);

                moveRun(0, 2, 1);
                setCardFlags(2, this.cardCount[2], this.cardCount[2], 4096);
                this.pickedColumns[1] = 2;
                layoutColumn(2, false);
                GameCanvas.markDirtyRect(this.cardX[2][this.cardCount[2]], this.cardY[2][this.cardCount[2]], 16, 24);
                moveRun(0, 3, 1);
                setCardFlags(3, this.cardCount[3], this.cardCount[3], 4096);
                this.pickedColumns[2] = 3;
                layoutColumn(3, false);
                GameCanvas.markDirtyRect(this.cardX[3][this.cardCount[3]], this.cardY[3][this.cardCount[3]], 16, 24);
                this.selectedRow = 0;
                layoutColumn(0, false);
                layoutColumn(1, false);
                layoutColumn(2, false);
                layoutColumn(3, false);
                GameCanvas.markDirtyRect(this.cardX[0][0], this.cardY[0][0], 16, 24);

                this.timerDelay = 100;
                // Any non-zero timerState makes onTick run the turning animation.
                this.timerState = 2;

                break;

            case 327680:

                // The fan restarts narrow and widens by 8 pixels for each extra card dealt.
                columnPenalty[1] = 0;

                int maxCards = 1;

                // Deal three cards at a time when that option is on.
                if(this.threeCardDeal)
                {
                    maxCards = 3;
                }

                // Cards still turning from the previous deal are set face up at once.
                if(this.pickedColumns[0] == 1)
                {
                    setCardFlags(1, 1, this.cardCount[1], 12288);

                    this.pickedColumns[0] = NO_SELECTION;
                    this.pickedColumns[1] = NO_SELECTION;
                    this.pickedColumns[2] = NO_SELECTION;
                }

                for(int count = 0; count < maxCards; count++)
                {
                    // Stop when the stock runs out.
                    if(this.cardCount[0] > 0)
                    {
                        moveRun(0, 1, 1);
                        setCardFlags(1, this.cardCount[1], this.cardCount[1], 4096);

                        this.pickedColumns[count] = 1;

                        this.selectedRow--;

                        // Widen the waste fan for each extra card.
                        if(count > 0)
                        {
                            this.columnPenalty[1] += 8;
                        }
                    }
                }

                layoutColumn(0, false);
                layoutColumn(1, false);
                GameCanvas.markDirtyRect(this.cardX[0][0], this.cardY[0][0], 80, 24);

                this.timerDelay = 100;
                this.timerState = 2;

                break;

            case 393216:

                // Each redeal uses one of those left with Vegas scoring.
                if(this.scoringEnabled)
                {
                    this.redealsLeft--;
                }

                if(this.pickedColumns[0] == 1)
                {
                    this.pickedColumns[0] = NO_SELECTION;
                    this.pickedColumns[1] = NO_SELECTION;
                    this.pickedColumns[2] = NO_SELECTION;
                }

                // Turn the waste back over onto the stock.
                for(int count = this.cardCount[1]; count > 0; count--)
                {
                    // Moving one card at a time reverses the order, so the bottom card of the
                    // waste becomes the top of the stock.
                    moveRun(1, 0, 1);
                }

                // Cards on the stock are face down.
                setCardFlags(0, 1, this.cardCount[0], 0);

                this.selectedRow = this.cardCount[0];

                layoutColumn(0, false);
                layoutColumn(1, false);
                GameCanvas.markDirtyRect(this.cardX[0][0], this.cardY[0][0], 64, 24);

                if(this.app.soundOn)
                {
                    GameMidlet.getSoundPlayer().play(this.soundPlace, 1, 2);
                }

                break;
            }
        }
        else if(this.sourceColumn == this.selectedColumn)
        {
            // Putting the cards back on their own column cancels the selection.
            this.sourceColumn = NO_SELECTION;
            this.selectedRow = this.cardCount[this.selectedColumn];

            GameCanvas.markFullDirty();

            if(this.app.soundOn)
            {
                GameMidlet.getSoundPlayer().play(this.soundMove, 1, 2);
            }
        }
        else
        {
            // Outside fastMode no test is made here; the move relies on autoMoveCards having
            // copied the run only onto columns that accept it.
            if(this.fastMode && !canMove(this.sourceColumn, this.sourceRow, this.selectedColumn))
            {
                // The move is refused; widen the waste fan again if its card was carried.
                if(((this.gameType == 0) && this.wasteNarrowed) && (this.sourceColumn == 1))
                {
                    this.columnPenalty[1] += 8;
                    layoutColumn(1, false);

                    this.wasteNarrowed = false;
                }

                layoutColumn(this.selectedColumn, false);
                layoutColumn(this.sourceColumn, false);
            }
            else
            {
                if(finishMove())
                {
                    return true;
                }
            }

            this.selectedRow = this.cardCount[this.selectedColumn];

            this.sourceColumn = NO_SELECTION;

            GameCanvas.markFullDirty();

            // Drops the previews left on every column.
            for(int col = 0; col < this.columnCount; col++)
            {
                this.visibleCount[col] = this.cardCount[col];
            }

            if(this.app.soundOn)
            {
                GameMidlet.getSoundPlayer().play(this.soundMove, 1, 2);
            }
        }

        // Flags are recomputed after every select, since counts or the carried state may have
        // changed.
        autoMoveCards();

        return false;
    }

    /**
     * Outside fastMode, columns that cannot be selected are skipped. The search stops back on the
     * starting column if none is selectable.
     */
    private void moveLeft()
    {
        int saveColumn;

        // Skip columns that cannot be selected, unless fastMode is set.
        if(!this.fastMode)
        {
            saveColumn = this.selectedColumn;

            do
            {
                this.selectedColumn = this.leftLink[this.selectedColumn];

            } while((getColumnFlags(this.selectedColumn) == 131072) && (this.selectedColumn != saveColumn));
        }
        else
        {
            this.selectedColumn = this.leftLink[this.selectedColumn];
        }
    }

    public void moveRight()
    {
        int saveColumn;

        // Skip columns that cannot be selected, unless fastMode is set.
        if(!this.fastMode)
        {
            saveColumn = this.selectedColumn;

            do
            {
                this.selectedColumn = this.rightLink[this.selectedColumn];

            } while((getColumnFlags(this.selectedColumn) == 131072) && (this.selectedColumn != saveColumn));
        }
        else
        {
            this.selectedColumn = this.rightLink[this.selectedColumn];
        }
    }

    /**
     * When nothing is carried, steps the cursor toward the bottom of the column over face-up cards
     * only. On the type 0 waste only the top card can be selected.
     */
    private void moveUp()
    {
        int oldColumn;

        if((this.sourceColumn == NO_SELECTION) && ((this.gameType != 0) || (this.selectedColumn != 1)))
        {
            this.selectedRow--;

            if((this.selectedRow > 0) && (getCardType(this.selectedColumn, this.selectedRow) == 12288))
            {
                return;
            }

            this.selectedRow++;
        }

        if(this.upLink[this.selectedColumn] == NO_SELECTION)
        {
            return;
        }

        oldColumn = this.selectedColumn;
        this.selectedColumn = this.upLink[this.selectedColumn];

        // Move on to a selectable column if the new one cannot be selected.
        if(!this.fastMode && (getColumnFlags(this.selectedColumn) == 131072))
        {
            int saveColumn = this.selectedColumn;

            moveRight();

            // Stay on the old column if no selectable column was found.
            if(this.selectedColumn == saveColumn)
            {
                this.selectedColumn = oldColumn;
            }
        }
    }

    /**
     * Leaves the screen once the exit picture is drawn, advances the animation every timerDelay
     * milliseconds and updates the clock once a second. Neither advances while paused.
     */
    public void onTick(long systemTime)
    {
        if(this.pendingInit)
        {
            GameMidlet.setBusy(true);

            this.pendingInit = false;
        }

        if((this.state == 3) && this.titleShown)
        {
            ((GameMidlet)this.app).setScreen(this.app.menu);
        }

        // The first tick after an animation starts sets its reference time.
        if((this.lastTickTime == 0) && (this.timerState == -1))
        {
            this.lastTickTime = systemTime;
        }

        if((this.lastSecondTime == 0) && (this.clockRunning == -1))
        {
            this.lastSecondTime = systemTime;
        }

        if((this.timerState != 0) && ((systemTime - this.lastTickTime) > this.timerDelay) && (this.state != 2))
        {
            this.lastTickTime = systemTime;

            if(this.state == 0)
            {
                // Deal the next card.
                do
                {
                    this.hintColumn++;

                    if(this.hintColumn == this.columnCount)
                    {
                        // Later rows restart at column 1 in types 0 and 1.
                        if((this.gameType == 0) || (this.gameType == 1))
                        {
                            this.hintColumn = 1;
                        }
                        else
                        {
                            this.hintColumn = 0;
                        }

                        this.hintRow++;

                        if(this.hintRow == this.hintLimit)
                        {
                            this.timerDelay = 0;
                            this.timerState = 0;
                            this.state = 1;

                            GameCanvas.markFullDirty();

                            // The clock starts when the deal ends.
                            this.pausedTime = systemTime;
                            this.clockRunning = -1;

                            return;
                        }
                    }

                } while(this.hintRow > this.cardCount[this.hintColumn]);

                GameCanvas.markDirtyRect(this.cardX[this.hintColumn][this.hintRow], this.cardY[this.hintColumn][this.hintRow], 16, 24);

                if(this.app.soundOn)
                {
                    GameMidlet.getSoundPlayer().play(this.soundPlace, 1, 2);
                }
            }
            else
            {
                // Advance the turning of newly exposed or dealt cards.
                for(int col = 0, ref = 0; col < 3; col++)
                {
                    if(this.pickedColumns[col] != NO_SELECTION)
                    {
                        boolean remains = true;

                        int targetCol = this.pickedColumns[col];

                        if((this.gameType == 0) && (targetCol == 1))
                        {
                            int row = this.cardCount[1] - col;

                            // A card turns in two steps, 4096 to 8192 and then to 12288.
                            if(getCardType(1, row) == 4096)
                            {
                                setCardFlags(1, row, row, 8192);

                                if(remains && this.app.soundOn)
                                {
                                    GameMidlet.getSoundPlayer().play(this.soundPlace, 1, 2);
                                }
                            }
                            else
                            {
                                setCardFlags(1, row, row, 12288);

                                this.pickedColumns[col] = NO_SELECTION;

                                // All cards of one deal turn in step, so the animation stops as
                                // soon as one reaches face up.
                                this.timerState = 0;
                            }

                            GameCanvas.markDirtyRect(this.cardX[1][0], this.cardY[1][0], 64, 24);
                        }
                        else
                        {
                            int row = this.cardCount[targetCol];

                            if(getCardType(targetCol, row) == 4096)
                            {
                                setCardFlags(targetCol, row, row, 8192);

                                if(remains && this.app.soundOn)
                                {
                                    GameMidlet.getSoundPlayer().play(this.soundPlace, 1, 2);
                                }
                            }
                            else
                            {
                                setCardFlags(targetCol, row, row, 12288);

                                this.pickedColumns[col] = NO_SELECTION;

                                this.timerState = 0;
                            }

                            GameCanvas.markDirtyRect(this.cardX[targetCol][0], this.cardY[targetCol][row], 16, 24);
                        }
                    }
                }
            }
        }

        // Go ahead and update the 'timer' value -- if we're not paused, of course.
        if((this.clockRunning != 0) && ((systemTime - this.lastSecondTime) > 1000) && (this.state != 2))
        {
            this.lastSecondTime = systemTime;

            // A zero start time means the clock starts now.
            if(this.pausedTime == 0)
            {
                this.pausedTime = systemTime;
            }

            // Example: 30 saved seconds and 45000 ms since the clock started give 75.
            this.elapsedTime = this.baseTime + ((systemTime - this.pausedTime) / 1000);

            GameCanvas.markDirtyRect(0, 115, 128, 13);
        }
    }

    /**
     * Transition 2 pauses the game. pauseStart is taken only on the first pause, so repeated calls
     * do not shorten the pause, and the game is saved each time.
     */
    public void setMode(int transition)
    {
        // 2 pauses the game.
        if(transition == 2)
        {
            if(this.state != 2)
            {
                this.pauseStart = ((GameMidlet)this.app).getElapsedTime();
                this.clockRunning = 0;
            }

            if(this.state == 0)
            {
                this.pauseStart = 0;
            }

            this.state = 2;
            this.clockRunning = 0;

            saveGame(true);
        }
    }

    /**
     * When active, loads graphics, strings, colours and sounds; colorIndex must already be set,
     * since the colours are picked by it. When inactive, everything is released, so startGame must
     * run again before drawing.
     */
    public void onStateChanged(boolean active)
    {
        if(active)
        {
            GameCanvas.loadGroup((short) 2, null);
            GameCanvas.selectGroup((short) 2);
            this.fontGlyphs = GameCanvas.getAnimation((short) 0);
            GameCanvas.loadGroup((short) 15, null);
            GameCanvas.loadGroup((short) 4, null);
            GameCanvas.loadGroup((short) 18, null);
            GameCanvas.loadGroup((short) 11, new short[]{ 15, 4, 18 });
            GameCanvas.selectGroup((short) 20);
            this.scorePrefix = GameCanvas.getString((short) 0);
            this.scoreSuffix = GameCanvas.getString((short) 1);
            GameCanvas.selectGroup((short) 11);
            this.headerImages = GameCanvas.spriteFromFrame((short) 3);
            this.cardImages = GameCanvas.spriteFromFrame((short) 0);
            this.suitImages = GameCanvas.spriteFromFrame((short) 2);
            this.digitImages = GameCanvas.spriteFromFrame((short) 4);
            this.backgroundColor = ((int[])GameCanvas.getValue((short) 7))[this.colorIndex];
            this.highlightColor = ((int[])GameCanvas.getValue((short) 8))[this.colorIndex];
            this.borderColor = ((int[])GameCanvas.getValue((short) 9))[this.colorIndex];
            this.message1 = GameCanvas.getString((short) 5);
            this.message2 = GameCanvas.getString((short) 6);
            Object[] sounds = GameCanvas.getFrameSet((short) 10);
            this.soundMove = GameMidlet.getSoundPlayer().load(GameCanvas.getBytes(sounds), GameCanvas.getMimeType(sounds));
            sounds = GameCanvas.getFrameSet((short) 11);
            this.soundPlace = GameMidlet.getSoundPlayer().load(GameCanvas.getBytes(sounds), GameCanvas.getMimeType(sounds));
            sounds = GameCanvas.getFrameSet((short) 12);
            this.soundDeal = GameMidlet.getSoundPlayer().load(GameCanvas.getBytes(sounds), GameCanvas.getMimeType(sounds));
            cheatActive = false;
            cheatIndex = 0;
            this.bannerImages = GameCanvas.spriteFromFrame((short) 1);
            setSoftKey(0, "", GameCanvas.makeRect(0, 0, 0, 0), 5);
            setSoftKey(1, "", GameCanvas.makeRect(0, 0, 0, 0), 5);

            // The busy flag is set on the next tick.
            this.pendingInit = true;
        }
        else
        {
            // Back to the values the constructor sets.
            this.baseTime = -1;

            this.state = 1;
            this.headerImages = null;
            this.cardImages = null;
            this.suitImages = null;
            this.digitImages = null;
            this.bannerImages = null;
            this.cards = null;
            this.cardCount = null;
            this.visibleCount = null;
            this.columnMaxRun = null;
            this.columnTopRun = null;
            this.cardX = null;
            this.cardY = null;
            this.columnLinkB = null;
            this.firstVisible = null;
            this.pickedColumns = null;
            this.columnLinkK = null;
            this.leftLink = null;
            this.columnSpacing = null;
            this.columnPenalty = null;
            this.rightLink = null;
            this.upLink = null;
            this.fontGlyphs = null;
            this.scorePrefix = null;
            this.scoreSuffix = null;
            this.message1 = null;
            this.message2 = null;

            GameMidlet.getSoundPlayer().releaseAll();
            GameCanvas.unloadGroup((short) 2);
            GameCanvas.unloadGroup((short) 15);
            GameCanvas.unloadGroup((short) 4);
            GameCanvas.unloadGroup((short) 11);
        }
    }

    /**
     * Removes rows fromIndex to toIndex inclusive. Example: removing rows 4 to 5 from 10 cards
     * copies rows 6 to 10 down to 4 to 8 and leaves 8.
     */
    private void removeCards(int column, int fromIndex, int toIndex)
    {
        System.arraycopy(this.cards[column], toIndex + 1, this.cards[column], fromIndex, this.cardCount[column] - toIndex);
        this.cardCount[column] -= (toIndex - fromIndex) + 1;
        this.visibleCount[column] = this.cardCount[column];
    }

    /**
     * With game set, writes the game record under its type's key and then the options record;
     * otherwise only the options record.
     */
    public synchronized void saveGame(boolean game)
    {
        byte[] data = serializeState(game);

        if(game)
        {
            switch(this.gameType)
            {
            case 0:
                this.storageKey = "SDK";
                break;

            case 1:
                this.storageKey = "SDS";
                break;

            case 2:
                this.storageKey = "SDF";
                break;

            case 3:

                this.storageKey = "SDC";

                break;

            case 4:

                this.storageKey = "SDY";

                break;
            }

            // The record keeps the waste fan as wide as it is with the carried card back on it.
            if(this.wasteNarrowed)
            {
                this.columnPenalty[1] += 8;
                data = serializeState(true);
                this.columnPenalty[1] -= 8;
            }

            GameMidlet.accessRecordStore((byte) 0, this.storageKey, data);
            data = serializeState(false);

            this.storageKey = "SDO";
        }

        GameMidlet.accessRecordStore((byte) 0, this.storageKey, data);
    }

    /**
     * Replaces bits 12-15 of rows startIndex to endIndex inclusive, keeping value and suit.
     */
    private void setCardFlags(int column, int startIndex, int endIndex, int type)
    {
        int[] col = this.cards[column];

        for(int idx = startIndex; idx <= endIndex; idx++)
        {
            col[idx] = ((col[idx] & ~0xF000) | (type));
        }
    }

    /**
     * Overwrites the whole rule cell, including the selection bits, so autoMoveCards must run
     * afterwards.
     */
    private void initColumn(int column, int columnMaxRun, int columnTopRun, int flags)
    {
        this.columnMaxRun[column] = columnMaxRun;
        this.columnTopRun[column] = columnTopRun;
        this.cards[column][0] = flags;
    }

    private void setNeighbors(int column, int upLink, int rightLink, int columnLinkB, int leftLink)
    {
        this.upLink[column] = upLink;
        this.rightLink[column] = rightLink;
        this.columnLinkB[column] = columnLinkB;
        this.leftLink[column] = leftLink;
    }

    private void setColumnLayout(int column, int x, int y, int penalty, int spacing)
    {
        this.cardX[column][0] = x;
        this.cardY[column][0] = y;
        this.columnPenalty[column] = penalty;
        this.columnSpacing[column] = spacing;
    }

    /**
     * Replaces bits 16-19 only, keeping the move rules.
     */
    private void setColumnFlag(int column, int type)
    {
        this.cards[column][0] = (this.cards[column][0] & ~0xF0000) | type;
    }

    /**
     * Shuffles the cards of a column by putting each card, from the top down, into a
     * randomly chosen free slot.
     *
     * @param  column  Specifies which column to shuffle.
     */
    private void shuffleColumn(int column)
    {
        Random rng = new Random();
        int[] arr = this.cards[column];
        int[] result = new int[arr.length - 1];

        for(int srcIndex = this.cardCount[column]; srcIndex > 0; srcIndex--)
        {
            int targetIndex = Math.abs(rng.nextInt()) % srcIndex;
            int outCtr = 0;

            while(targetIndex >= 0)
            {
                if(result[outCtr] == 0)
                {
                    targetIndex--;
                }
                outCtr++;
            }
            // outCtr - 1 is the free slot that ended the search.
            result[outCtr - 1] = arr[srcIndex];
        }

        System.arraycopy(result, 0, arr, 1, result.length);
    }

    /**
     * Stops the clock, records the time among the best times without Vegas scoring, clears the
     * saved-game mark, saves them with the totals and leaves the screen.
     */
    private void finishGame()
    {
        this.clockRunning = 0;

        // Without Vegas scoring, the playing time is entered among the five best times.
        if(!this.scoringEnabled)
        {
            // Insert the time before the first slower or empty entry.
            for(int highIndex = 0; highIndex < 5; highIndex++)
            {
                // Example: best times of 40, 60 and three empty slots with a time of 50 give 40,
                // 50, 60 and two empty slots.
                if((this.elapsedTime < this.app.cards[this.gameType][highIndex]) || (this.app.cards[this.gameType][highIndex] == 0))
                {
                    // Shift everything after, if anything, by one and tack
                    // the new one in.
                    for(int k = 3; k >= highIndex; k--)
                    {
                        this.app.cards[this.gameType][k + 1] = this.app.cards[this.gameType][k];
                    }

                    this.app.cards[this.gameType][highIndex] = this.elapsedTime;

                    break;
                }
            }
        }

        this.app.selected[this.gameType] = false;
        saveGame(false);
        this.screenId = 22;
        this.state = 3;

        GameCanvas.markFullDirty();
    }
}
