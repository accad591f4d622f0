import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameCanvasTest {
    @BeforeClass
    public static void device() throws Exception {
        Emulator.setUp();
    }

    @Test
    public void startRunsTheLoopAndPauseStopsIt() throws Exception {
        GloftLEGO midlet = new GloftLEGO();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        int start = GameCanvas.frameCount;
        long until = System.currentTimeMillis() + 3000;
        while (GameCanvas.frameCount < start + 3 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue(GameCanvas.frameCount >= start + 3);
        assertTrue(GameCanvas.deltaTime > 0 && GameCanvas.deltaTime <= GameCanvas.MAX_FRAME_MS);
        assertEquals(14, GameCanvas.screenState);

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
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
        assertTrue(GameCanvas.deltaTime <= GameCanvas.MAX_FRAME_MS);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(200);
        int ended = GameCanvas.frameCount;
        Thread.sleep(200);
        assertEquals(ended, GameCanvas.frameCount);
        GameCanvas.state = 0;
    }

    /** A canvas that is not started: frames are run by hand with no level loaded. */
    private static GameCanvas idleCanvas() {
        GameCanvas canvas = new GameCanvas(null, null);
        GameCanvas.player = null;
        GameCanvas.gameState = 0;
        GameCanvas.inputBlocked = false;
        GameCanvas.screenState = 14;
        return canvas;
    }

    @Test
    public void keyCodesBecomeActionCodesAndMasks() {
        GameCanvas canvas = idleCanvas();
        canvas.keyPressed(-3);
        canvas.keyPressed(Canvas.KEY_NUM6);
        GameCanvas.step(50);
        assertTrue(GameCanvas.isPressed(3));
        assertTrue(GameCanvas.isHeld(12));
        assertTrue(GameCanvas.isDown(4112));
        assertTrue(GameCanvas.isDown(8256));
        assertFalse(GameCanvas.isDown(1028 | 2304));
        assertEquals(3, GameCanvas.getPressedKey());

        GameCanvas.step(50);
        assertFalse(GameCanvas.isPressed(3));
        assertTrue(GameCanvas.isHeld(3));
        assertEquals(-1, GameCanvas.getPressedKey());

        canvas.keyReleased(-3);
        canvas.keyReleased(Canvas.KEY_NUM6);
        canvas.keyPressed(Canvas.KEY_POUND);
        canvas.keyReleased(Canvas.KEY_POUND);
        GameCanvas.step(50);
        assertFalse(GameCanvas.isHeld(3));
        assertFalse(GameCanvas.isDown(8256));
        assertTrue(GameCanvas.isPressed(18));
        assertEquals(Canvas.KEY_NUM5 - Canvas.KEY_NUM0 + 6, GameCanvas.actionOf(Canvas.KEY_NUM5));
        assertEquals(5, GameCanvas.actionOf(-5));

        canvas.keyPressed(-1);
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

    @Test
    public void cameraFollowsThePlayerInsideTheBattleZone() {
        Sprite hero = new Sprite();
        hero.posX = 900 << 8;
        hero.posY = 100 << 8;
        GameCanvas.player = hero;
        GameCanvas.focus = hero;
        GameCanvas.camera = new Sprite();
        LookupTables.tables[1][2] = 2000 / LookupTables.TILE;
        LookupTables.tables[1][3] = 20;
        GameCanvas.levelId = -1;
        GameCanvas.updateCamera();
        assertEquals(900 - 88, LookupTables.tables[1][13]);

        GameCanvas.levelId = 7;
        GameCanvas.boundLeft = 600 << 8;
        GameCanvas.boundRight = 850 << 8;
        GameCanvas.updateCamera();
        assertEquals(850 - 176, LookupTables.tables[1][13]);
        assertEquals((850 - 176) << 8, GameCanvas.camera.posX);
        hero.posX = 50 << 8;
        GameCanvas.updateCamera();
        assertEquals(600, LookupTables.tables[1][13]);

        // the zone ends: the bounds are the level's again
        GameCanvas.levelId = -1;
        GameCanvas.updateCamera();
        assertEquals(0, LookupTables.tables[1][13]);
        assertEquals(LookupTables.tables[1][2] * LookupTables.TILE << 8, GameCanvas.boundRight);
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
        s.unlink();
    }

    @Test
    public void gameOverShowsItsScreenThenTheLevelStartsAgain() {
        idleCanvas();
        spriteInLayer(4343);
        GameCanvas.score = 500;
        GameCanvas.respawnState = 14;
        GameCanvas.changeScene(20);
        assertEquals(20, GameCanvas.screenState);
        GameCanvas.step(50);
        assertEquals(20, GameCanvas.screenState);
        for (int t = 0; t < GameCanvas.GAME_OVER_MS; t += 100) {
            GameCanvas.step(100);
        }
        assertEquals(14, GameCanvas.screenState);
        assertEquals(0, GameCanvas.score);
        assertEquals(0, GameCanvas.gameState);
        assertNull(Sprite.findSprite(4343));
        assertSame(GameCanvas.player, GameCanvas.focus);
    }
}
