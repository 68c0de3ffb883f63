package setup;

/**
 * Screen layout values; OkeyCanvas.applyLayout fills them from the table that fits the splash
 * image. No table sets the soft keys, so they keep the emulator's codes.
 */
public final class Layout {
    /**
     * These stay zero until applyLayout runs. Effects.paint clips and fills to screenWidth by
     * screenHeight.
     */
    public static short screenWidth, screenHeight;
    public static short menuStartX, textGap, titleStart, ingameMenuHeight;
    public static short fontHeightGap, fontWidthGap;
    public static short tileWidth, tileHeight;
    public static short discard0X, discard0Y, discard1X, discard1Y, discard2X, discard2Y, discard3X, discard3Y;
    public static short centerOpenX, centerOpenY, centerClosedX, centerClosedY;
    public static short animSpeedX, animSpeedY;
    public static short row1Gap, row2Gap, rackXGap;
    public static short arrowHeight, arrowWidth;
    /**
     * A short holds these negative codes, since soft key codes below zero fit its range.
     */
    public static short gameAKeycode = -6;
    public static short gameBKeycode = -7;
}
