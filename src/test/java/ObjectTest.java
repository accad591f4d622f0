import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pickups, carry, throw, dispenser, bomb, breakables and trigger zones, played with keys. */
public class ObjectTest {
    private static Sprite player() {
        return GameCanvas.player;
    }

    /** Runs frames until the player is in state s (at most max frames). */
    private static void until(int s, int max) {
        // The cap lets a wrong state fail on a later assert instead of hanging.
        for (int i = 0; i < max && player().state != s; i++) {
            Emulator.frames(1);
        }
    }

    private static int count(int type, int fromSerial) {
        int n = 0;
        for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
            // Only sprites with a serial at or above fromSerial count, so sprites made before the
            // mark are left out.
            if (s.type == type && s.serial >= fromSerial) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void pickupsFlyToTheHudAndAreCounted() {
        Emulator.startGame();
        Sprite p = player();
        // One below the maximum, so the +2 pickup shows the cap.
        p.health = p.maxHealth - 1;
        // 950 + 111 passes 999, so the cap on coins shows as well.
        GameCanvas.coins = 950;
        Sprite health = Sprite.findSprite(110);
        Sprite one = Sprite.findSprite(111);
        Sprite ten = Sprite.findSprite(112);
        Sprite hundred = Sprite.findSprite(113);
        // down into the lower lane, then right along the pickups
        Emulator.hold(-2, 3);
        GameCanvas.soundPlayer.reset();
        GloftLEGO.canvas.keyPressed(-4);
        // Stops when the health pickup leaves state 0 or the player passes x 200 px.
        while (health.state == 0 && p.posX < 200 << 8) {
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(-4);
        assertEquals(23, GameCanvas.soundPlayer.getCurrentIndex());
        // +2 health, held at the maximum
        assertEquals(p.maxHealth, p.health);
        GloftLEGO.canvas.keyPressed(-4);
        while (one.state == 0 && p.posX < 230 << 8) {
            Emulator.frames(1);
        }
        // the coin flies up to the HUD and is counted when it gets there
        assertEquals(950, GameCanvas.coins);
        int y = one.drawY;
        Emulator.frames(1);
        Emulator.frames(1);
        Emulator.frames(1);
        // Three frames after the pickup, drawY has fallen, so the coin moves up the screen.
        assertTrue(one.drawY < y);
        while (hundred.type != -1 && p.posX < 300 << 8) {
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(-4);
        Emulator.frames(10);
        // A collected pickup ends with type -1.
        assertEquals(-1, ten.type);
        assertEquals(-1, health.type);
        // 950 + 1 + 10 + 100 stops at 999
        assertEquals(999, GameCanvas.coins);
    }

    @Test
    public void objectsAreCarriedThrownHandedOutAndBombsExplode() {
        Emulator.startGame();
        Sprite p = player();
        Sprite bomb = Sprite.findSprite(700);
        // right along y 130 past the block, up to the bomb, fire lifts it
        Emulator.hold(-4, 46);
        Emulator.hold(-1, 5);
        Emulator.hold(-4, 3);
        // lying free (state 0) the bomb and the crate are drawn, in their sheets' colours
        assertEquals(0, bomb.state);
        // The pixel 12 px above the draw point must have the sheet's colour, so the sprite was
        // drawn.
        assertEquals(0x5a9646, Emulator.pixel(bomb.drawX, bomb.drawY - 12));
        Sprite crate = Sprite.findSprite(701);
        assertEquals(0xaa8c28, Emulator.pixel(crate.drawX, crate.drawY - 12));
        Emulator.hold(-5, 1);
        assertEquals(13, p.state);
        assertSame(bomb, p.partner);
        until(14, 40);
        // carried: it goes along, 24 px before the player and 32 px up
        Emulator.hold(-3, 4);
        assertEquals(0, p.facing);
        // Facing 0 puts the bomb 24 px to the left, 24 << 8 = 6144 in 8.8, and 32 px above the
        // player's height.
        assertEquals(p.posX - (24 << 8), bomb.posX);
        assertEquals(p.airTime + (32 << 8), bomb.airTime);
        // '0' throws it: it flies off and lands with sound 36
        GameCanvas.soundPlayer.reset();
        Emulator.hold(48, 1);
        assertEquals(105, p.state);
        for (int i = 0; i < 20 && bomb.state != 12; i++) {
            Emulator.frames(1);
        }
        assertNull(p.partner);
        assertEquals(12, bomb.state);
        // The bomb must land more than 40 px left of the player.
        assertTrue(bomb.posX < p.posX - (40 << 8));
        assertEquals(36, GameCanvas.soundPlayer.getCurrentIndex());
        until(0, 20);

        // the dispenser on the lower ground hands out bomb 703 while fire is held on it
        Sprite given = Sprite.findSprite(703);
        Sprite box = Sprite.findSprite(640);
        // Bomb 703 stays dead until the dispenser hands it out.
        assertTrue(given.dead);
        takeFromDispenser();
        assertSame(given, p.partner);
        assertFalse(given.dead);
        // carried up to the box 640 and put down with fire; the player walks off
        Emulator.hold(-1, 3);
        Emulator.hold(-3, 1);
        Emulator.hold(-5, 1);
        until(0, 20);
        assertNull(p.partner);
        assertEquals(12, given.state);
        // The player walks off so the blast does not touch him, and his health stays at the
        // maximum.
        Emulator.hold(-4, 10);
        // the fuse runs out: sound 21, the blast breaks the box
        GameCanvas.soundPlayer.reset();
        for (int i = 0; i < 250 && given.state == 12; i++) {
            Emulator.frames(1);
        }
        assertEquals(21, GameCanvas.soundPlayer.getCurrentIndex());
        // The sprite at the head of layer 5 must have type -4.
        assertEquals(-4, Sprite.activeList[5].type);
        // The box breaks one frame after the bomb goes off.
        Emulator.frames(1);
        assertEquals(2, box.state);
        assertEquals(p.maxHealth, p.health);

        // the next bomb is carried to the enemies (along the lower ground) and put down; enemy
        // 200 wakes, comes for the player and stands by the bomb when it goes off
        takeFromDispenser();
        assertSame(given, p.partner);
        Emulator.frames(90);
        Emulator.place(1290, 120);
        Emulator.hold(-5, 1);
        until(0, 20);
        Emulator.hold(-3, 9);
        Sprite enemy = Sprite.findSprite(200);
        assertFalse(enemy.dead);
        for (int i = 0; i < 150 && given.state == 12; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(1);
        assertTrue(enemy.health <= 0);
        assertTrue(p.health > 0);
    }

    /** A bomb carried down the ledge (x 550) is dropped in front of the player as he leaps. */
    @Test
    public void aBombCarriedDownTheLedgeIsDroppedInFront() {
        Emulator.startGame();
        Sprite p = player();
        Sprite bomb = Sprite.findSprite(700);
        Emulator.place(380, 105);
        Emulator.hold(-4, 3);
        Emulator.hold(-5, 1);
        until(14, 40);
        assertSame(bomb, p.partner);
        GloftLEGO.canvas.keyPressed(-4);
        until(107, 60);
        GloftLEGO.canvas.keyReleased(-4);
        assertNull(p.partner);
        // The bomb lands more than 24 px in front of the player.
        assertTrue(bomb.posX > p.posX + (24 << 8));
    }

    /** Walks onto the dispenser (on the lower ground) and holds fire until it hands a bomb over. */
    private static void takeFromDispenser() {
        Emulator.place(600, 135);
        Emulator.hold(-2, 4);
        Emulator.hold(-4, 1);
        GloftLEGO.canvas.keyPressed(-5);
        until(14, 80);
        GloftLEGO.canvas.keyReleased(-5);
    }

    @Test
    public void breakablesTakeHitsAndBreakWithSparksAndDrops() {
        Emulator.startGame();
        Sprite p = player();
        Sprite box = Sprite.findSprite(641);
        // nextSerial is taken before the box breaks, so count() sees only the sparks and drops it
        // makes.
        int serials = GameCanvas.nextSerial;
        Emulator.place(615, 150);
        Emulator.hold(-4, 1);
        // the first punch hurts it (50 health, 25 a hit)
        Emulator.hold(-5, 1);
        // Waits for the punch to land: 50 health less 25 a hit leaves 25.
        for (int i = 0; i < 10 && box.health == 50; i++) {
            Emulator.frames(1);
        }
        assertEquals(25, box.health);
        assertEquals(1, box.state);
        assertEquals(0, count(24, serials));
        // the next hit breaks it: sound 31, then sparks and drops
        GameCanvas.soundPlayer.reset();
        for (int i = 0; i < 40 && box.health > 0; i++) {
            // Fire is pressed only back in state 0, so no press is lost in the middle of a punch.
            if (p.state == 0) {
                Emulator.hold(-5, 1);
            } else {
                Emulator.frames(1);
            }
        }
        assertEquals(2, box.state);
        assertEquals(31, GameCanvas.soundPlayer.getCurrentIndex());
        until(0, 20);
        Emulator.frames(2);
        assertEquals(3, box.state);
        // At least 3 sparks of type -13 and exactly 5 drops of type 24.
        assertTrue(count(-13, serials) >= 3);
        assertEquals(5, count(24, serials));
        // once they have landed the player walks round the debris (it stays 6 s) and picks them up
        int coins = GameCanvas.coins;
        int health = p.health;
        // 30 frames let the drops land before the player walks into them.
        Emulator.frames(30);
        Emulator.hold(-1, 2);
        Emulator.hold(-4, 8);
        assertTrue(GameCanvas.coins > coins || p.health > health);
    }

    @Test
    public void triggerZonesRunTheLevel() {
        Emulator.startGame();
        Sprite p = player();
        Sprite door = Sprite.findSprite(57);
        Sprite image = Sprite.findSprite(602);
        Sprite prompt = Sprite.findSprite(610);
        Sprite pusher = Sprite.findSprite(621);
        Sprite coin = Sprite.findSprite(116);
        // zone 2 around the start fires on the first frame: it hides the scrolling text
        Emulator.frames(1);
        assertTrue(Sprite.findSprite(520).hidden);
        // the bomb is lifted and put down by zone 631; its blast (in 10 s) will bring coins 115
        Sprite bomb = liftTheBombAndPutItDown();
        until(0, 20);
        Sprite blastCoins = Sprite.findSprite(115);
        assertEquals(12, bomb.state);
        assertTrue(blastCoins.dead);
        // walking through the lever zone 601 does nothing; fire inside it disables door 57
        Emulator.place(740, 100);
        Emulator.hold(-4, 5);
        // The door keeps bit 0x1000 while the player only walks through the zone; fire inside it
        // clears the bit.
        assertTrue((door.flags & 0x1000) != 0);
        Emulator.hold(-5, 1);
        assertEquals(0, door.flags & 0x1000);
        until(0, 20);
        // through the door, zone 603 hides the image 602; left, it is off (it fires once)
        walkRight(850);
        assertTrue(image.hidden);
        // Zone 603 clears its own bit 0x1000 after firing once.
        assertEquals(0, Sprite.findSprite(603).flags & 0x1000);
        // zone 611 shows the prompt 610 while the player is in it
        assertTrue(prompt.dead);
        walkRight(880);
        assertFalse(prompt.dead);
        walkRight(905);
        assertTrue(prompt.dead);
        // zone 622 enables the pusher 621 (same place): it hurts once, pushes the player back and
        // down out of it, and with nobody in it goes off again
        assertEquals(0, pusher.flags & 0x1000);
        walkRight(952);
        Emulator.frames(3);
        // The pusher takes exactly one health however many frames it touches.
        assertEquals(p.maxHealth - 1, p.health);
        assertTrue(p.posX < 950 << 8 && p.posY > 105 << 8);
        assertEquals(0, pusher.flags & 0x1000);
        // Health goes back to the maximum so the damage floor counts below start from it.
        p.health = p.maxHealth;
        until(0, 20);
        // the repeating zone 623 brings coin 116 after 4 s in it, not before
        Emulator.place(925, 114);
        // 70 frames in the zone fall short of the 4 s, and 85 pass them.
        Emulator.frames(70);
        assertTrue(coin.dead);
        Emulator.frames(15);
        assertFalse(coin.dead);
        // the damage floor 620 takes 1 health on each entry, not while the player stays
        Emulator.hold(-2, 8);
        assertEquals(p.maxHealth - 1, p.health);
        until(0, 20);
        Emulator.frames(10);
        assertEquals(p.maxHealth - 1, p.health);
        // Leaving and entering again takes a second health.
        Emulator.hold(-1, 6);
        Emulator.hold(-2, 8);
        assertEquals(p.maxHealth - 2, p.health);
        // the bomb went off by zone 631
        assertEquals(14, bomb.state);
        assertFalse(blastCoins.dead);
        // zone 630 brings coins 114 once every breakable in it (641, 642) is broken
        Sprite allCoins = Sprite.findSprite(114);
        Emulator.place(615, 150);
        Emulator.hold(-4, 1);
        punchUntilBroken(Sprite.findSprite(641));
        // With only 641 broken, the coins stay dead.
        assertTrue(allCoins.dead);
        Emulator.place(715, 150);
        Emulator.hold(-3, 1);
        punchUntilBroken(Sprite.findSprite(642));
        // One more frame lets zone 630 notice that 642 is broken.
        Emulator.frames(1);
        assertFalse(allCoins.dead);
    }

    /** From the start: right past the block, up to bomb 700, fire lifts it, fire puts it down. */
    private static Sprite liftTheBombAndPutItDown() {
        Emulator.hold(-4, 46);
        Emulator.hold(-1, 5);
        Emulator.hold(-4, 3);
        Emulator.hold(-5, 1);
        until(14, 40);
        Emulator.hold(-5, 1);
        return Sprite.findSprite(700);
    }

    @Test
    public void aLethalBlastKnocksThePlayerBackAtItsSpeed() {
        Emulator.startGame();
        Sprite p = player();
        Sprite bomb = liftTheBombAndPutItDown();
        for (int i = 0; i < 250 && bomb.state != 14; i++) {
            Emulator.frames(1);
        }
        // 15 damage kills; the knock-back is fastSpeed (200 px/s), not 200 << 8 px/s
        Emulator.frames(20);
        assertEquals(2, p.state);
        // With a knock-back of 200 << 8 px/s, the player would be far more than 300 px from the
        // bomb after 20 frames.
        assertTrue(Math.abs(p.posX - bomb.posX) < 300 << 8);
    }

    private static void punchUntilBroken(Sprite box) {
        for (int i = 0; i < 60 && box.health > 0; i++) {
            if (player().state == 0) {
                Emulator.hold(-5, 1);
            } else {
                Emulator.frames(1);
            }
        }
        assertTrue(box.health <= 0);
        // Waits until the punch ends so the next step starts from state 0.
        until(0, 30);
    }

    /** Holds right until the player is past x (pixels). */
    private static void walkRight(int x) {
        GloftLEGO.canvas.keyPressed(-4);
        // The target is shifted into 8.8 to compare with posX.
        for (int i = 0; i < 60 && player().posX < x << 8; i++) {
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(-4);
        Emulator.frames(1);
    }
}
