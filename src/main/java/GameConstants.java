/**
 * Holds shared tuning numbers and screen-based sizes as fields that are implicitly static and
 * final. Implementing classes read them without qualification. The view sizes are copied from the
 * GameCanvas screen size when the interface is first initialized.
 */
interface GameConstants extends BaseConstants {
    int maxSpeed = 250 << 8;
    int jumpForce = 9216;
    int viewWidth = GameCanvas.screenWidth;
    int viewHeight = GameCanvas.screenHeight;
    /**
     * Ceiling division by the 12-pixel cell plus spare cells: a 240-wide view gives (240+11)/12 =
     * 20, plus 2 = 22 columns.
     */
    int columnCount = (viewWidth + 12 - 1) / 12 + 2;
    int rowCount = (viewHeight + 12 - 1) / 12 + 4;
    /**
     * 1023 is 2^10 − 1, so masking wraps any angle into 0..1023.
     */
    int angleMask = 1023;
    int[] frameOffsets = {
            0,
            9,
            18,
            38};
    int gravity = 6144;
    int maxFallSpeed = 7680;
    int rightEdge = GameCanvas.screenWidth - 20;
    int centerY = (GameCanvas.screenHeight >> 1) + 40;
    int wallSpeed = 2560;
    int floorSpeed = 2560;
    int zeroOffset = 0;
    int slowSpeed = 1792;
    int smallStep = 512;
    int tinyStep = 512;
    int negStep = -512;
    int negStepAlt = -512;
    int stepLarge = 1024;
    int stepMedium = 512;
    int heavyLimit = 20480;
    int lightLimit = 21760;
    int fastSpeed = 200 << 8;
    int mediumSpeed = 12800;
    int boostSpeed = 8192;
    int terminalSpeed = 25600;
    int sprintSpeed = 300 << 8;
    int dashSpeed = 400 << 8;
    int riseSpeed = 2560;
    int fallMinSpeed = 3840;
    int maxJumpSpeed = 250 << 8;
    int highLimit = 3840;
    int midLimit = 10240;
    int lowLimit = 7680;
    int hitLimit = 10240;
    int hurtLimit = 10240;
    int bounceSpeed = 5120;
}
