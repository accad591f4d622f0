/**
 * Screen width and the top y of a 24-pixel bottom bar.
 */
interface ScreenLayout {
    int bottomBarY = GameCanvas.screenHeight - 24;
    int screenWidth = GameCanvas.screenWidth;
}
