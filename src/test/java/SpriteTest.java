/*
 * Runs Sprite.updateAll and Sprite.drawAll over small hand-built worlds and checks one behaviour
 * per test: a spark's lifetime, a player falling, a punch landing, enemies picking a side, an
 * enemy stopping at a wall and a zone drawing its rectangle. emptyWorld resets the static game
 * state before each test, and sprite() builds each actor on the SHEET animation. Positions use 8
 * fractional bits, so x << 8 turns pixels into position units and posX >> 8 turns them back.
 * frames(n) runs n ticks of 50 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    /** Every anim id plays one 16x16 frame (feet at the anchor) that never ends. */
    private static final Font SHEET = new Font();

    /** Two 100 ms frames; the second has an attack box reaching 24 px in front. */
    private static final Font PUNCH = new Font();

    static {
        SHEET.load(("9 9 9  1  -8 -16 16 16  -8 -16 16 16  -8 -16 16 16  0 0 0 0"
                + "  1  1 0 1000000  400 0  0").getBytes(), 0);
        PUNCH.load(("9 9 9  2  -8 -16 16 16  -8 -16 16 16  -8 -16 16 16  0 0 0 0"
                + "  -8 -16 16 16  -8 -16 16 16  -8 -16 16 16  0 -16 24 16"
                + "  1  2 0 100 1 100  400 0  0").getBytes(), 0);
    }

    @Before
    public void emptyWorld() {
        Emulator.setUp();
        // Earlier tests leave sprites in the static layer lists, so these are drained before each
        // test inserts its own.
        Sprite.drainLayers();
        Sprite.lastFindKey = Integer.MIN_VALUE;
        LookupTables.tables = new int[2][16];
        GameCanvas.fonts = new Font[16];
        for (int i = 0; i < 16; i++) {
            GameCanvas.fonts[i] = SHEET;
        }
        GameCanvas.deltaTime = 50;
        GameCanvas.gameState = 0;
        GameCanvas.screenState = 14;
        GameCanvas.maxPhase = 256;
        GameCanvas.levelId = -1;
        GameCanvas.boundLeft = 0;
        GameCanvas.boundRight = 2000 << 8;
        GameCanvas.camera = new Sprite();
        GameCanvas.hudAnimation = new LookupTables(SHEET, 0, 0);
        GameCanvas.player = sprite(5, 40, 150);
        GameCanvas.player.health = 8;
        Sprite.lockOnSelector = new Sprite();
    }

    /**
     * Places the sprite at pixel (x, y), starts animation 0 on SHEET and updates its screen
     * position, so it can be drawn before the first tick.
     */
    private static Sprite sprite(int type, int x, int y) {
        Sprite s = new Sprite();
        s.type = type;
        s.posX = x << 8;
        s.posY = y << 8;
        s.sprite = new LookupTables(SHEET, 0, 0);
        s.sprite.setAnimation(0, -1);
        s.updateScreenPos();
        return s;
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Sprite.updateAll();
        }
    }

    @Test
    public void aSparkLiesTwoSecondsOnScreenAndGoes() {
        Sprite spark = sprite(-13, 60, 120);
        Sprite.insertIntoLayer(spark, 0);
        frames(1);
        assertEquals(1, spark.state);
        // Forty ticks at 50 ms make the two seconds. Through tick 40 the spark keeps type -13,
        // tick 41 sets it to -1, and the tick after that empties layer 0.
        frames(39);
        assertEquals(-13, spark.type);
        frames(1);
        assertEquals(-1, spark.type);
        frames(1);
        assertNull(Sprite.activeList[0]);
    }

    @Test
    public void theIdlePlayerAboveTheGroundFalls() {
        Sprite player = GameCanvas.player;
        // Twenty pixels of air time on a sprite set to state 0 moves it to state 60 in a single
        // tick.
        player.airTime = 20 << 8;
        player.setState(0);
        Sprite.insertIntoLayer(player, 0);
        frames(1);
        assertEquals(60, player.state);
    }

    @Test
    public void aConnectedPunchFeedsTheMeterWhenItEnds() {
        Sprite player = GameCanvas.player;
        player.sprite = new LookupTables(PUNCH, 0, 0);
        player.facing = 1;
        GameCanvas.attackTable = new int[34][8];
        GameCanvas.progress = 100;
        Sprite.bonus = 0;
        Sprite ground = sprite(19, 0, 150);
        ground.bounds = new int[] {0, 150 << 8, 1000 << 8, 150 << 8};
        Sprite.insertIntoLayer(ground, 0);
        Sprite.insertIntoLayer(player, 0);
        player.setState(63);
        // The box at x 55 is 15 px from the player at x 40, inside the 24 px reach of PUNCH's
        // attack box.
        Sprite box = sprite(12, 55, 150);
        box.stats = new int[7];
        box.health = 10;
        Sprite.insertIntoLayer(box, 0);
        // Four ticks of 50 ms cover PUNCH's two 100 ms frames, so the punch has ended: the player
        // is back in state 0 and Sprite.bonus has gone from 0 to 3.
        frames(4);
        assertEquals(2, box.state);
        assertEquals(0, player.state);
        assertEquals(3, Sprite.bonus);
    }

    @Test
    public void farRangeEnemiesHeadForTheSideWithRoomOnScreen() {
        // Layer 3 holds templates 901 and 902, the serials that the enemies name in stats[15] and
        // stats[16].
        for (int i = 0; i < 2; i++) {
            Sprite template = new Sprite();
            template.serial = 901 + i;
            template.stats = new int[8];
            template.stats[4] = 99999;
            Sprite.insertIntoLayer(template, 3);
        }
        // the player is 50 px from the screen's left edge: no room for 90 px on his left
        GameCanvas.player.posX = 110 << 8;
        GameCanvas.camera.posX = 60 << 8;
        Sprite[] enemies = new Sprite[2];
        for (int i = 0; i < 2; i++) {
            // The enemies at x 80 and 140 stand on either side of the player at 110, so both
            // moving right shows that the side does not follow where each one stands.
            enemies[i] = sprite(6, 80 + 60 * i, 150);
            enemies[i].stats = new int[22];
            enemies[i].stats[12] = 2;
            enemies[i].stats[15] = 901;
            enemies[i].stats[16] = 902;
            enemies[i].stats[18] = 12800;
            enemies[i].health = 10;
            Sprite.insertIntoLayer(enemies[i], 0);
        }
        frames(2);
        assertTrue(enemies[0].posX > 80 << 8);
        assertTrue(enemies[1].posX > 140 << 8);
    }

    @Test
    public void anEnemyWalkingIntoAWallInABattleZoneStopsAtIt() {
        GameCanvas.levelId = 400;
        Sprite template = new Sprite();
        template.serial = 901;
        template.stats = new int[8];
        template.stats[4] = 99999;
        Sprite.insertIntoLayer(template, 3);
        Sprite.createFromData(new int[] {4, 60, 150, 100, 13, 0, 10, 100, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Sprite enemy = sprite(6, 200, 150);
        enemy.stats = new int[22];
        enemy.stats[15] = 901;
        enemy.stats[16] = 901;
        enemy.stats[18] = 12800;
        enemy.health = 10;
        Sprite.insertIntoLayer(enemy, 0);
        GameCanvas.lastViewX = Integer.MIN_VALUE;
        Sprite.collectVisible(0);
        frames(30);
        // Thirty ticks later, the enemy that started at x 200 is in state 1 and still at x 160 or
        // beyond.
        assertEquals(1, enemy.state);
        assertTrue(enemy.posX >> 8 >= 160);
    }

    @Test
    public void aKind16ZoneDrawsItsRectangle() {
        Sprite zone = Sprite.createFromData(new int[] {4, 7, 10, 20, 10, 16, 30, 12, 0, 0, 0, 0, 255, 0, 0});
        zone.updateScreenPos();
        Image image = Image.createImage(100, 100);
        GameCanvas.graphics = image.getGraphics();
        Sprite.drawAll();
        int[] pixel = new int[1];
        // Pixel (20, 50) lies inside the zone's rectangle, and the alpha byte is masked off so
        // only the red colour is compared.
        image.getRGB(pixel, 0, 1, 20, 50, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }
}
