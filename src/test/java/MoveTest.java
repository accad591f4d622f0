import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Walking, jumping, climbing and the scrolling text, played with keys from GloftLEGO's start on the level. */
public class MoveTest {
    /**
     * Directions and fire are the negative codes the emulator sends; 48 is the '0' key.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY0 = 48;

    private static int x() {
        // Positions are 8.8 fixed point, and the shift gives whole pixels.
        return GameCanvas.player.posX >> 8;
    }

    private static int y() {
        return GameCanvas.player.posY >> 8;
    }

    /** Walks right until the player's x passes px (at most 400 frames), then lets go. */
    private static void walkTo(int px) {
        GloftLEGO.canvas.keyPressed(RIGHT);
        // The 400 frame cap makes a blocked walk fail on the caller's assert instead of looping
        // forever.
        for (int i = 0; i < 400 && x() < px; i++) {
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(RIGHT);
        // The extra frame lets the release be seen before the caller reads the position.
        Emulator.frames(1);
    }

    /** Walks from the start to the foot of the climb (zone 710 at x 1020..1040, y 92..112), fire starts it. */
    private static void walkToClimb() {
        Emulator.startGame();
        walkTo(1018);
        assertTrue(x() > 1020 && x() < 1040);
        GloftLEGO.canvas.keyPressed(UP);
        // Holds up only until y is at most 108, inside the zone's 92..112.
        for (int i = 0; i < 20 && y() > 108; i++) {
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(UP);
        Emulator.hold(FIRE, 1);
        assertEquals(101, GameCanvas.player.state);
        // Starting the climb sets x to 1030, the middle of the zone's 1020..1040.
        assertEquals(1030, x());
    }

    /** Holds up at the climb until the hop off its top. */
    private static void climbUp() {
        GloftLEGO.canvas.keyPressed(UP);
        boolean climbed = false;
        for (int i = 0; i < 40; i++) {
            Emulator.frames(1);
            Sprite p = GameCanvas.player;
            if (p.state == 101) {
                assertTrue(GameCanvas.playerHidden);
                // The first frame after the key goes down shows animation 145, and every later
                // climbing frame shows 244.
                assertEquals(i == 0 ? 145 : 244, p.sprite.animId); // 145 when a key goes down
                climbed = true;
            } else if (climbed) {
                // Once the climb state ends, up is let go so the player does not walk on.
                GloftLEGO.canvas.keyReleased(UP);
            }
        }
        GloftLEGO.canvas.keyReleased(UP);
        Emulator.frames(1);
        assertTrue(climbed);
    }

    /**
     * From (from, 160) walks right 4 frames, presses '0' for hold frames and walks on until x passes
     * stop; returns the jump's peak height in pixels.
     */
    private static int jump(int from, int hold, int stop) {
        Emulator.startGame();
        Emulator.place(from, 160);
        GloftLEGO.canvas.keyPressed(RIGHT);
        Emulator.frames(4);
        // The sound is reset so the index read on the first frame comes from this jump.
        GameCanvas.soundPlayer.reset();
        GloftLEGO.canvas.keyPressed(KEY0);
        int peak = 0;
        for (int i = 0; i < 30; i++) {
            Emulator.frames(1);
            if (i == 0) {
                assertEquals(5, GameCanvas.player.state);
                assertEquals(7, GameCanvas.soundPlayer.getCurrentIndex());
            }
            // hold counts frames from the press, so a hold of 1 lets go after the first frame.
            if (i + 1 == hold) {
                GloftLEGO.canvas.keyReleased(KEY0);
            }
            if (x() >= stop) {
                GloftLEGO.canvas.keyReleased(RIGHT);
            }
            // airTime is the height above the ground in 8.8, so the shift gives the peak in
            // pixels.
            peak = Math.max(peak, GameCanvas.player.airTime >> 8);
        }
        GloftLEGO.canvas.keyReleased(KEY0);
        GloftLEGO.canvas.keyReleased(RIGHT);
        Emulator.frames(1);
        return peak;
    }

    @Test
    public void walkEightWaysStoppedByWallsObjectsAndEdgeCameraFollows() {
        Emulator.startGame();
        Emulator.hold(RIGHT, 16);
        assertEquals(200, x(), 8);
        assertEquals(130, y());
        // The camera keeps the player centred: with a 176 px screen, x 200 gives a camera at 112.
        assertEquals(x() - GameCanvas.screenWidth / 2, LookupTables.tables[1][13]);
        Emulator.hold(56, 30); // '8': down to the bottom wall (y 176)
        assertTrue(y() > 165 && y() < 176);
        Emulator.hold(50, 30); // '2': up to the top wall (y 84)
        assertTrue(y() > 84 && y() < 92);
        Emulator.hold(RIGHT, 20); // the block 55 (x 280..310, y 84..114) stops it
        assertTrue(x() > 250 && x() < 280);
        // Each row is a key, then the expected sign of the x move, then the sign of the y move;
        // '3' goes right and up.
        int[][] diagonals = {{51, 1, -1}, {57, 1, 1}, {55, -1, 1}, {49, -1, -1}, {54, 1, 0}, {52, -1, 0}};
        // Moving down first takes the player off the top wall so the upward diagonals have room.
        Emulator.hold(DOWN, 12);
        for (int i = 0; i < diagonals.length; i++) {
            int x0 = x(), y0 = y();
            Emulator.hold(diagonals[i][0], 4);
            assertEquals("key " + diagonals[i][0] + " at " + x0 + "," + y0, diagonals[i][1], Integer.signum(x() - x0));
            assertEquals(diagonals[i][2], Integer.signum(y() - y0));
        }
        // the right edge of the level (x 2400); the camera stops at it
        GameCanvas.player.posX = 2370 << 8;
        GameCanvas.player.posY = 100 << 8;
        Emulator.hold(RIGHT, 20);
        assertTrue(x() > 2380 && x() < 2400);
        // At the right edge the camera stops at 2400 - screenWidth instead of centring.
        assertEquals(2400 - GameCanvas.screenWidth, LookupTables.tables[1][13]);
    }

    @Test
    public void jumpHeldZeroPlatformLedgeAndPit() {
        // walking right across x 550 steps off strip 41 onto the lower strip 42: a leap (107)
        Emulator.startGame();
        GloftLEGO.canvas.keyPressed(RIGHT);
        boolean leapt = false;
        for (int i = 0; i < 120 && x() < 640; i++) {
            Emulator.frames(1);
            // The leap lasts only some frames, so every frame is checked rather than the last one.
            leapt |= GameCanvas.player.state == 107;
        }
        GloftLEGO.canvas.keyReleased(RIGHT);
        Emulator.frames(20);
        assertTrue(leapt);
        assertEquals(42, GameCanvas.zoneId);
        assertEquals(0, GameCanvas.player.state);
        // '0' while walking jumps (sound 7); held, the jump goes higher
        int low = jump(200, 1, 9999);
        int high = jump(200, 30, 9999);
        assertTrue(low + " " + high, high > low);
        // a jump onto platform 56 (x 330..380, y 140..176, 20 px high) stands on it and walks on it
        jump(275, 30, 345);
        assertEquals(0, GameCanvas.player.state);
        // Standing on the platform keeps a height of 20 px, 20 << 8 = 5120, even while walking on
        // it.
        assertEquals(20 << 8, GameCanvas.player.airTime);
        Emulator.hold(LEFT, 4);
        assertTrue(x() < 370);
        assertEquals(20 << 8, GameCanvas.player.airTime);
        // left from the start: the hidden strip 40 is a pit
        Emulator.startGame();
        Emulator.hold(LEFT, 14);
        assertEquals(40, GameCanvas.zoneId);
        // Either the fall has started (state 2) or it has already ended the game.
        assertTrue(GameCanvas.player.state == 2 || GameCanvas.screenState == GameCanvas.sceneGameOver);
    }

    @Test
    public void climbUpAndDownAndTheGrappleLine() {
        walkToClimb();
        int y0 = y();
        Emulator.hold(UP, 2);
        // Climbing up lowers y and raises the height at the same time.
        assertTrue(y() < y0 && GameCanvas.player.airTime > 0);
        // down lowers the height; at the foot it leaves the climb at the zone's foot (1020, 112)
        GloftLEGO.canvas.keyPressed(DOWN);
        for (int i = 0; i < 10 && GameCanvas.player.state == 101; i++) {
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(DOWN);
        assertEquals(0, GameCanvas.player.state);
        assertEquals(1020, x());
        assertEquals(112, y());
        assertTrue(!GameCanvas.playerHidden);
        Emulator.hold(FIRE, 1);
        climbUp();
        assertEquals(50, y()); // off the top (zone 711) onto the walkway
        assertTrue(!GameCanvas.playerHidden);
        // out through the walkway's opening, down to the grapple spot (zone 720)
        walkTo(1075);
        Emulator.hold(DOWN, 13);
        walkTo(1155);
        assertTrue(y() > 115 && y() < 145);
        GameCanvas.soundPlayer.reset();
        Emulator.hold(FIRE, 1);
        assertEquals(115, GameCanvas.player.state);
        // The grapple sets gameState to 7, and it must be back at 0 once the pull ends.
        assertEquals(7, GameCanvas.gameState);
        int sound = -1;
        for (int i = 0; i < 80 && GameCanvas.player.state != 0; i++) {
            Emulator.frames(1);
            // Only the first frame in state 116 is read, so later sounds cannot hide the pull's
            // sound.
            if (GameCanvas.player.state == 116 && sound == -1) {
                sound = GameCanvas.soundPlayer.getCurrentIndex();
            }
        }
        assertEquals(25, sound);
        // pulled across the fence 58 (x 1200..1210) to the hook 721 (1240, 130)
        assertEquals(1240, x());
        assertEquals(130, y());
        assertEquals(0, GameCanvas.gameState);
        Emulator.hold(RIGHT, 4);
        assertTrue(x() > 1240);
    }

    @Test
    public void scrollingTextRunsToItsEndAndTheStateComesBack() {
        // the grapple leaves previousState 7 behind; the text must still give back play (0)
        Emulator.startGame();
        // its start message fits the 176 px bar
        assertTrue(GameCanvas.messageWidth <= GameCanvas.screenWidth);
        // the hidden text stands below the game's 176 x 208: nothing shows in the screen's strip there
        Image screen = Image.createImage(GloftLEGO.canvas.getWidth(), GloftLEGO.canvas.getHeight());
        GloftLEGO.canvas.paint(screen.getGraphics());
        int[] strip = new int[176 * 12];
        // Reads rows 208..219 of a 176 px wide strip; the mask ignores alpha, and each pixel must
        // be black.
        screen.getRGB(strip, 0, 176, 0, 208, 176, 12);
        for (int i = 0; i < strip.length; i++) {
            assertEquals(0, strip[i] & 0xffffff);
        }
        walkTo(1155);
        Emulator.hold(FIRE, 1);
        Emulator.frames(60);
        assertEquals(0, GameCanvas.gameState);
        // after the boss the victory pose sends zone 500's pair (23, 520): the text 520 shows
        GameCanvas.queueEvent(100, 23, 520, -1, -1);
        Emulator.frames(2);
        Sprite text = Sprite.findSprite(520);
        assertTrue(!text.hidden);
        assertEquals(7, GameCanvas.gameState);
        int n = 0;
        // The text sprite is gone once it has scrolled to its end; 600 frames cap the wait.
        while (Sprite.findSprite(520) != null && n < 600) {
            Emulator.frames(1);
            n++;
        }
        // More than 20 frames shows the text scrolled rather than vanishing at once.
        assertTrue(n > 20 && n < 600);
        assertEquals(0, GameCanvas.gameState);
        int x0 = x();
        Emulator.hold(RIGHT, 4);
        assertTrue(x() > x0);
    }
}
