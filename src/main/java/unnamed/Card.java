package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//----------------------------------------------------------------------------------------------    
// Card data type. 
//----------------------------------------------------------------------------------------------
/* Common playing card. */
public final class Card {

    /* Card layout type. */
    public int layout, depth;

    /* Drawing location. */
    public int drawX, drawY;

    /* Suit index. */
    public final int suit;

    /* Rank value. */
    public final int rank;

    /* Bit masks of card, suit and rank. */
    public final int cardBit, suitBit, rankBit;

    /* Color index. */
    public final int colorIndex;

    /* Reference to next card in pile. */
    public Card nextCard;

    /* Reference to previous card in pile. */
    public Card previousCard;

    /* Face-up state flag. */
    public boolean faceUp;

    /* Selection mark. */
    public boolean highlighted;

    /* Selection mark. */
    public boolean selected;

    //----------------------------------------------------------------------------------------------    
    // Card resource images. 
    //----------------------------------------------------------------------------------------------
    /* Card face images. */
    public static Image[][] cardFaces = new Image[2][13];

    /* Suit icon images. */
    public static Image[] suitIcons = new Image[4];

    /* Standard backside image. */
    public static Image backImage;

    /* Empty slot image. */
    public static Image emptySlotImage;

    /* Joker image. */
    public static Image jokerImage;

    /* Joker mark for an empty slot that takes a joker. */
    public static Image jokerMarkImage;

    /* Face image. */
    public static Image faceImage;

    /* Selected face image. */
    public static Image selectedFaceImage;

    /* Suit graphic image. */
    public static Image suitSheet;

    //----------------------------------------------------------------------------------------------    
    // Constructor. 
    //----------------------------------------------------------------------------------------------
    /* Construct new card. 
     * suit = suit index
     * rank = rank value*/
    public Card(int suit, int rank) {
        // Cards are immutable in suit and rank; layout, position and flags can change.
        this.suit = suit;
        this.rank = rank;
        // Two suits share each color index, which selects a row in cardFaces.
        colorIndex = suit / 2;
        rankBit = 1 << rank;
        // Rank bits take the low bits and suit bits start at bit 16, so cardBit holds both without
        // overlap; e.g. suit 1, rank 5 gives 0x20020.
        suitBit = 65536 << suit;
        cardBit = rankBit | suitBit;
    }

    //----------------------------------------------------------------------------------------------    
    // Method. 
    //----------------------------------------------------------------------------------------------
    /* Draw card. */
    public final void draw(Graphics g) {
        // Select card image.
        Image image = (!faceUp ? backImage: highlighted ? selectedFaceImage: faceImage);

        // Draw card image or a part of it depending on layout.
        switch (layout) {
            // Layouts 1 to 4 draw half of a 16x22 card: the top 11 rows, bottom 11 rows, left 9
            // columns, or right 9 columns.
            case 1: {
                g.drawRegion(image, 0, 0, 16, 11, Sprite.TRANS_NONE, drawX, drawY, 0);
                break;
            }
            case 2: {
                g.drawRegion(image, 0, 11, 16, 11, Sprite.TRANS_NONE, drawX, drawY + 11, 0);
                break;
            }
            case 3: {
                g.drawRegion(image, 0, 0, 9, 22, Sprite.TRANS_NONE, drawX, drawY, 0);
                break;
            }
            case 4: {
                g.drawRegion(image, 7, 0, 9, 22, Sprite.TRANS_NONE, drawX + 7, drawY, 0);
                break;
            }
            default: {
                g.drawImage(image, drawX, drawY, 0);
                break;
            }
        }
        // Face-down cards show only the back, with no rank or suit.
        if (!faceUp) {
            return;
        }

        // Rank 0 is a joker, which gets the joker image instead of faces.
        if (rank > 0) {
            // Draw card rank.
            Image rankImage = cardFaces[colorIndex][rank - 1];
            int x, y;
            switch (layout) {
                case 0:
                case 1:
                case 3: {
                    x = drawX + 2;
                    y = drawY + 2;
                    break;
                }
                default: {
                    // Layouts 2 and 4 put the rank in the lower-right corner, 2 pixels in from the
                    // card edge.
                    x = drawX + 16 - 2 - rankImage.getWidth();
                    y = drawY + 22 - 2 - rankImage.getHeight();
                    break;
                }
            }
            g.drawImage(rankImage, x, y, 0);

            // Draw suit icon.
            Image suitIcon = suitIcons[suit];
            switch (layout) {
                case 0:
                case 1:
                case 4: {
                    x = drawX + 16 - 2 - suitIcon.getWidth();
                    y = drawY + 2;
                    break;
                }
                default: {
                    x = drawX + 2;
                    y = drawY + 22 - 2 - suitIcon.getHeight();
                    break;
                }
            }
            g.drawImage(suitIcon, x, y, 0);

            // Draw suit graphic.    
            if (layout == 0) {
                // The suit sheet holds four suits side by side, and suit times width picks the
                // column.
                int width = suitSheet.getWidth() / 4;
                int height = suitSheet.getHeight();
                int offsetX = drawX + (16 - width) / 2;
                // Centered on a 32 pixel height, not the 22 pixel frame used elsewhere.
                int offsetY = drawY + (32 - height) / 2;
                g.drawRegion(suitSheet, suit * width, 0, width, height, Sprite.TRANS_NONE, offsetX, offsetY, 0);
            }
            return;
        }

        // Draw joker image.
        g.drawImage(jokerImage, drawX + (16 - jokerImage.getWidth()) / 2, drawY + (22 - jokerImage.getHeight()) / 2, 0);
    }

    /* Draw a foundation slot with its rank mark. */
    public static final void drawFoundationSlot(Graphics g, int x, int y, int rank) {
        // Draw card cell background.
        g.drawImage(emptySlotImage, x, y, 0);

        // Draw card rank.
        if (rank > 0 && rank <= 13) {
            // Foundation ranks always use face row 0; ranks outside 0 to 13 draw only the
            // background.
            g.drawImage(cardFaces[0][rank - 1], x + 2, y + 2, 0);
        }
        else if (rank == 0) {
            g.drawImage(jokerMarkImage, x + 2, y + 2, 0);
        }
    }
}
