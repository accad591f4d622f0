import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle zone, the boss, and the victory pose with the walk back, played with keys. */
public class ZoneTest {
    /**
     * Which arrow keys are down between frames, so swap can release a key before pressing its
     * replacement.
     */
    private static int heldX, heldY;

    /** One frame of play: the arrows walk toward (x, y) in pixels; there, fire is tapped if asked. */
    private static void playToward(int x, int y, boolean fire) {
        Sprite p = GameCanvas.player;
        int dx = x - (p.posX >> 8);
        int dy = y - (p.posY >> 8);
        // Dead bands: more than 25 px sideways or 4 px vertically presses an arrow. Take dx 30:
        // right (-4). Take dx 20: no key, so fire can start.
        int kx = dx > 25 ? -4 : dx < -25 ? -3 : 0;
        int ky = dy > 4 ? -2 : dy < -4 ? -1 : 0;
        heldX = swap(heldX, kx);
        heldY = swap(heldY, ky);
        // kept alive: these tests are about the zone and the boss, not the player's death
        p.health = p.maxHealth;
        // Fire only while standing, on every 4th frame, as a full press and release so each is a
        // separate tap.
        if (fire && kx == 0 && ky == 0 && GameCanvas.frameCount % 4 == 0) {
            int face = dx > 0 ? -4 : -3;
            // A facing of 1 means right. A tap on the arrow turns the player toward the target
            // first.
            if (p.facing != (dx > 0 ? 1 : 0)) {
                GloftLEGO.canvas.keyPressed(face);
                GloftLEGO.canvas.keyReleased(face);
            }
            GloftLEGO.canvas.keyPressed(-5);
            GloftLEGO.canvas.keyReleased(-5);
        }
        Emulator.frames(1);
    }

    /**
     * Events go out only when the wanted key changes, so an unchanged key stays held across
     * frames.
     */
    private static int swap(int held, int key) {
        if (key != held) {
            if (held != 0) {
                GloftLEGO.canvas.keyReleased(held);
            }
            if (key != 0) {
                GloftLEGO.canvas.keyPressed(key);
            }
        }
        return key;
    }

    private static void letGo() {
        heldX = swap(heldX, 0);
        heldY = swap(heldY, 0);
    }

    private static Sprite nearestEnemy() {
        Sprite best = null;
        int bestD = Integer.MAX_VALUE;
        for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
            if (s.type == 6 && !s.dead && !s.hidden && s.health > 0) {
                // Manhattan distance in 1/256 px. Dead, hidden or zero-health enemies are skipped.
                int d = Math.abs(s.posX - GameCanvas.player.posX) + Math.abs(s.posY - GameCanvas.player.posY);
                if (d < bestD) {
                    bestD = d;
                    best = s;
                }
            }
        }
        return best;
    }

    private static void startAt(int x, int y) {
        Emulator.startGame();
        heldX = 0;
        heldY = 0;
        // zone 2 at the start hides the text 520 first
        Emulator.frames(2);
        // The player is moved only after the first 2 frames, then 2 more settle him.
        GameCanvas.player.posX = x << 8;
        GameCanvas.player.posY = y << 8;
        Emulator.frames(2);
    }

    /** Walk into zone 400, beat the spawner's 4 enemies (2 at a time): the zone ends and runs its event. */
    @Test
    public void battleZoneLocksTheCameraUntilItsWavesAreBeaten() {
        startAt(1700, 130);
        Emulator.hold(-4, 20);
        assertEquals(400, GameCanvas.levelId);
        assertFalse(Sprite.findSprite(401).hidden);
        java.util.Vector seen = new java.util.Vector();
        int most = 0;
        // Plays until the zone ends, with at most 4000 frames so a stuck fight fails instead of
        // hanging.
        for (int i = 0; i < 4000 && GameCanvas.levelId == 400; i++) {
            Sprite e = nearestEnemy();
            if (e == null) {
                playToward(1850, 130, false);
            } else {
                playToward(e.posX >> 8, e.posY >> 8, true);
            }
            int alive = 0;
            for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
                // stats[13] == 400 picks out the enemies that belong to zone 400.
                if (s.type == 6 && s.stats[13] == 400 && !s.dead && s.health > 0) {
                    alive++;
                    // Serials are collected to count distinct enemies: 4 in total, with at most 2
                    // alive at any time.
                    Integer k = new Integer(s.serial);
                    if (!seen.contains(k)) {
                        seen.addElement(k);
                    }
                    // enemies stay near the zone
                    assertTrue(s.posX >> 8 >= 1720 && s.posX >> 8 <= 1970);
                }
            }
            most = Math.max(most, alive);
            if (GameCanvas.levelId == 400) {
                // While the zone is active, the camera x in tables[1][13] must stay within
                // 1750..1760.
                int camX = LookupTables.tables[1][13];
                assertTrue("camera " + camX, camX >= 1750 && camX <= 1760);
            }
        }
        // Held arrows are released so they don't carry into later frames.
        letGo();
        assertEquals(-1, GameCanvas.levelId);
        assertEquals(4, seen.size());
        assertEquals(2, most);
        // its event (100, 10, 405) ran zone 405, which sends the player back to marker 406
        Emulator.frames(1);
        assertSame(Sprite.findSprite(406), GameCanvas.spawnPoint);
    }

    /**
     * Past zone 400, walk into zone 500; the boss shows its text, warps, shoots, reloads,
     * opens up, is beaten with fire and explodes into coins; its event starts the victory pose.
     */
    @Test
    public void theBossFightsAndFallsIntoCoins() {
        startAt(2000, 130);
        Sprite boss = Sprite.findSprite(510);
        assertTrue(boss.hidden);
        assertTrue(Sprite.findSprite(520).hidden);
        int states = 0;
        boolean arrow = false;
        boolean text = false;
        boolean shot = false;
        for (int i = 0; i < 3000 && boss.state != 10; i++) {
            // Fire is only wanted in states 6 and 0. In other states the player just walks toward
            // the boss.
            playToward(boss.posX >> 8, boss.posY >> 8, boss.state == 6 || boss.state == 0);
            // its shots are all that can hurt the player here
            shot |= GameCanvas.player.health < GameCanvas.player.maxHealth;
            if (!boss.hidden) {
                // A bitmask of every state the boss showed, checked against the wanted bits after
                // the fight.
                states |= 1 << boss.state;
                text |= GameCanvas.messageVisible && GameCanvas.getString(113).equals(GameCanvas.shownMessage);
                // kept in its arena, the zone (a knock back may push it a little past)
                assertTrue(boss.posX >> 8 >= 2020 && boss.posX >> 8 <= 2400);
                // A negative drawX means the boss is left of the screen, which is when the arrow
                // should point to it.
                if (!arrow && boss.state == 4 && boss.drawX < 0 && boss.drawY > 70) {
                    // off screen to the left: the arrow (sheet 10, a 16 px box) at x 16
                    arrow = Emulator.pixel(16, boss.drawY - 40) == 0xf0f0f0;
                }
            }
        }
        assertEquals(10, boss.state);
        assertEquals(0, boss.health);
        assertTrue(text);
        // its line fits the 176 px bar
        assertTrue(Font.deviceFont().stringWidth(GameCanvas.getString(113)) + 4 <= GameCanvas.screenWidth);
        // warp, shoot, reload, open window, hit
        int want = 1 << 3 | 1 << 5 | 1 << 12 | 1 << 6 | 1 << 7;
        assertTrue(shot);
        assertEquals(want, states & want);
        assertTrue(arrow);
        int coins = 0;
        for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
            if (s.type == 24 && s.stats[1] == 7 && !s.dead && s.serial > 726) {
                coins++;
            }
        }
        assertTrue("coins " + coins, coins >= 30);
        letGo();
        // its event runs zone 502: the victory pose
        Emulator.frames(20);
        assertEquals(106, GameCanvas.player.state);
    }

    /**
     * In zone 500 the beaten boss's event (1, 502) runs zone 502, which starts the victory
     * pose (event 106; keys do nothing in it); after it the pose fires the zone's pair: the text 520.
     * Zone 400's clearing event (10, 405) walks the player back to marker 406 with the keys locked.
     */
    @Test
    public void theVictoryPoseFiresTheZoneEventAndWalksBack() {
        startAt(2030, 130);
        Emulator.hold(-4, 4);
        assertEquals(500, GameCanvas.levelId);
        Sprite p = GameCanvas.player;
        Sprite text = Sprite.findSprite(520), boss = Sprite.findSprite(510);
        // as the beaten boss does; right is held all the while
        GameCanvas.queueEvent(100, 1, 502, -1, -1);
        GloftLEGO.canvas.keyPressed(-4);
        int pose = 0;
        int x = -1;
        for (int i = 0; i < 200 && text.hidden; i++) {
            p.health = p.maxHealth;
            Emulator.frames(1);
            if (p.state == 106) {
                pose++;
                assertEquals(121, p.sprite.animId);
                // The x stays fixed for the whole pose although right is held.
                assertTrue(x == -1 || x == p.posX);
                x = p.posX;
            }
        }
        GloftLEGO.canvas.keyReleased(-4);
        assertTrue("pose " + pose, pose > 20);
        assertFalse(text.hidden);
        assertEquals(7, GameCanvas.gameState);
        // as the text scrolls up into zone 503, the boss is taken off (24) and its line with it
        Emulator.frames(3);
        assertEquals(-1, boss.type);
        assertFalse(GameCanvas.messageVisible && GameCanvas.getString(113).equals(GameCanvas.shownMessage));

        // A fresh game for the second half, so nothing from the pose carries over.
        startAt(1500, 130);
        GameCanvas.queueEvent(100, 10, 405, -1, -1);
        Emulator.frames(2);
        assertEquals(5, GameCanvas.gameState);
        // left is held: the walk back goes on to the right all the same
        GloftLEGO.canvas.keyPressed(-3);
        x = GameCanvas.player.posX;
        for (int i = 0; i < 200 && GameCanvas.gameState == 5; i++) {
            Emulator.frames(1);
            // posX must never decrease while left is held during the walk back.
            assertTrue(GameCanvas.player.posX >= x);
            x = GameCanvas.player.posX;
        }
        GloftLEGO.canvas.keyReleased(-3);
        assertEquals(0, GameCanvas.gameState);
        // The walk ends at 1780, 130 px, and the game returns to state 0.
        assertEquals(1780 << 8, GameCanvas.player.posX);
        assertEquals(130 << 8, GameCanvas.player.posY);
        // the keys work again (before zone 400, entered at 406, sends its enemies)
        Emulator.hold(-3, 3);
        assertTrue(GameCanvas.player.posX < 1780 << 8);
    }
}
