/*
 * Runs the game canvas on an emulated device. It checks that starting the MIDlet drives the frame
 * loop while pausing or destroying it stops the frame count. It also checks how key codes become
 * action codes, pressed/held states and isDown masks across step calls. Finally it checks how
 * queued events reach sprites, including a repeated pair being handed on only once. GameCanvas and
 * Sprite state is static and shared between tests, so tests restore what they change (state,
 * gameState, the sprite's link) before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameCanvasTest {
    /**
     * The device is set up once for the class, before any canvas is created.
     */
    @BeforeClass
    public static void device() throws Exception {
        Emulator.setUp();
    }

    @Test
    public void startRunsTheLoopAndPauseStopsIt() throws Exception {
        GloftLEGO midlet = new GloftLEGO();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        int start = GameCanvas.frameCount;
        // The three-second deadline makes a stalled loop fail the assertion instead of hanging the
        // test.
        long until = System.currentTimeMillis() + 3000;
        while (GameCanvas.frameCount < start + 3 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue(GameCanvas.frameCount >= start + 3);
        // Each frame's deltaTime must be positive and no larger than maxFrameMs.
        assertTrue(GameCanvas.deltaTime > 0 && GameCanvas.deltaTime <= GameCanvas.maxFrameMs);
        assertEquals(14, GameCanvas.screenState);

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The first sleep lets a frame already under way finish before the count is sampled. The
        // unchanged count after a further 200 ms then shows the loop stopped.
        Thread.sleep(150);
        int paused = GameCanvas.frameCount;
        Thread.sleep(200);
        assertEquals(paused, GameCanvas.frameCount);

        MIDletBridge.getMIDletAccess(midlet).startApp();
        until = System.currentTimeMillis() + 3000;
        while (GameCanvas.frameCount == paused && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue(GameCanvas.frameCount > paused);
        // the first frame after the pause is capped
        assertTrue(GameCanvas.deltaTime <= GameCanvas.maxFrameMs);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(200);
        int ended = GameCanvas.frameCount;
        Thread.sleep(200);
        assertEquals(ended, GameCanvas.frameCount);
        // Resets the static state so later tests do not start with this lifecycle's leftovers.
        GameCanvas.state = 0;
    }

    @Test
    public void keyCodesBecomeActionCodesAndMasks() {
        GameCanvas canvas = Emulator.startGame();
        canvas.keyPressed(-3);
        canvas.keyPressed(Canvas.KEY_NUM6);
        GameCanvas.step(50);
        assertTrue(GameCanvas.isPressed(3));
        assertTrue(GameCanvas.isHeld(12));
        assertTrue(GameCanvas.isDown(4112));
        assertTrue(GameCanvas.isDown(8256));
        assertFalse(GameCanvas.isDown(1028 | 2304));
        assertEquals(3, GameCanvas.getPressedKey());

        // A second step with no new key event turns action 3 from pressed into held, and
        // getPressedKey falls back to -1.
        GameCanvas.step(50);
        assertFalse(GameCanvas.isPressed(3));
        assertTrue(GameCanvas.isHeld(3));
        assertEquals(-1, GameCanvas.getPressedKey());

        canvas.keyReleased(-3);
        canvas.keyReleased(Canvas.KEY_NUM6);
        // Pound is pressed and released before the step, yet action 18 still reads as pressed on
        // that step.
        canvas.keyPressed(Canvas.KEY_POUND);
        canvas.keyReleased(Canvas.KEY_POUND);
        GameCanvas.step(50);
        assertFalse(GameCanvas.isHeld(3));
        assertFalse(GameCanvas.isDown(8256));
        assertTrue(GameCanvas.isPressed(18));
        // Digit keys map to their digit plus 6, so KEY_NUM5 gives action 11.
        assertEquals(Canvas.KEY_NUM5 - Canvas.KEY_NUM0 + 6, GameCanvas.actionOf(Canvas.KEY_NUM5));
        assertEquals(5, GameCanvas.actionOf(-5));

        canvas.keyPressed(-1);
        // While gameState is 7 the held up key (-1) is not seen at all. Back at gameState 0, the
        // same key, still down, shows on the next step without a new press.
        GameCanvas.gameState = 7;
        GameCanvas.step(50);
        assertFalse(GameCanvas.isHeld(1));
        assertFalse(GameCanvas.isDown(1028));
        assertEquals(-1, GameCanvas.getInput());
        GameCanvas.gameState = 0;
        GameCanvas.step(50);
        assertTrue(GameCanvas.isDown(1028));
        assertEquals(1, GameCanvas.getInput());
        canvas.keyReleased(-1);
    }

    private static Sprite spriteInLayer(int serial) {
        Sprite s = new Sprite();
        s.type = 1;
        s.serial = serial;
        Sprite.insertIntoLayer(s, 0);
        Sprite.lastFindKey = Integer.MIN_VALUE;
        return s;
    }

    @Test
    public void event100ReachesItsSpriteOnce() {
        Sprite s = spriteInLayer(4242);
        // Event 100 carries command 22 for serial 4242 and changes nothing until processEvents
        // runs.
        GameCanvas.queueEvent(100, 22, 4242, -1, -1);
        assertFalse(s.hidden);
        GameCanvas.processEvents();
        assertTrue(s.hidden);

        // the same pair, queued again every frame by the boss, is handed on once
        s.hidden = false;
        GameCanvas.queueEvent(100, 22, 4242, -1, -1);
        GameCanvas.processEvents();
        assertFalse(s.hidden);
        // asked for again after a frame without it, it goes out again
        GameCanvas.processEvents();
        GameCanvas.queueEvent(100, 22, 4242, -1, -1);
        GameCanvas.processEvents();
        assertTrue(s.hidden);
        s.hidden = false;

        // a sprite command names its sprite first
        GameCanvas.queueEvent(22, 4242, -1, -1, -1);
        GameCanvas.processEvents();
        assertTrue(s.hidden);
        // Unlinks the sprite so layer 0 holds no leftover from this test.
        s.unlink();
    }
}
