import static org.junit.Assert.*;

import org.junit.Test;

/** The lever spot and button prompt, the lock-on special and the model build, played with keys from GloftLEGO's start. */
public class SpecialTest {
    /** The lever spot shows its hint until fire is pressed in it; the '2' prompt shows in its zone until up. */
    @Test
    public void spotHintAndKeyPrompt() {
        Emulator.startGame();
        Emulator.frames(2);
        // a second spot on screen (x 700..730), left by the player, leaves spot 600 its claim
        Sprite.createFromData(new int[] {46, 605, 715, 100, 0, -15, -15, 30, 30, 0, 1, 0, 0, 1, -1});
        Sprite.initAll();
        // This starts just right of the second spot (700..730) and left of spot 600, so walking
        // right reaches only 600.
        Emulator.place(740, 100);
        Sprite spot = Sprite.findSprite(600), prompt = Sprite.findSprite(610);
        assertNull(Sprite.effectTarget);
        Emulator.hold(-4, 5);                                   // walk right into spot 600 (x 765..795)
        Sprite p = GameCanvas.player;
        // Positions keep 8 fractional bits, so >> 8 gives whole pixels.
        assertTrue(p.posX >> 8 >= 765 && p.posX >> 8 <= 795);
        assertSame(p, Sprite.effectTarget);                     // the hint over the player...
        // Sampled 88 px up, 8 px inside the hint that sits 80 px above the player.
        assertEquals(0xf0f0f0, Emulator.pixel(p.drawX, p.drawY - 88));   // ...is drawn 80 px above
        Emulator.hold(-5, 1);                                   // fire in zone 601
        assertTrue((spot.statusFlags & 0x200) != 0);
        assertNull(Sprite.effectTarget);                        // the hint goes
        assertEquals(0, Sprite.findSprite(57).flags & 0x1000);  // and the door is disabled

        Emulator.place(850, 110);
        assertTrue(prompt.dead);
        Emulator.hold(-4, 4);                                   // into zone 611: the prompt shows
        assertFalse(prompt.dead);
        // 52 is the character code of '4'. The negative codes are the game keys: -1 up, -2 down,
        // -3 left, -4 right, -5 fire.
        Emulator.hold(52, 1);                                   // '4' is not its key
        assertEquals(0, prompt.statusFlags & 0x40);
        Emulator.hold(-1, 1);                                   // up answers a '2' prompt
        assertTrue((prompt.statusFlags & 0x40) != 0);
    }

    /** '0' aims, the arrows move the cursor onto two lock-on breakables, '#' confirms; the helper breaks both. */
    @Test
    public void lockOnSpecial() {
        Emulator.startGame();
        Emulator.frames(2);
        Emulator.place(575, 110);
        Sprite overlay = Sprite.lockOnSelector, a = Sprite.findSprite(640), b = Sprite.findSprite(641);
        Sprite p = GameCanvas.player;
        assertEquals(1, Sprite.phase);                          // zone 643 (event 163): the hint phase...
        assertEquals(0xf0f0f0, Emulator.pixel(p.drawX, p.drawY - 88));   // ...shows over the player
        // Bounded at 20 frames so a regression fails on the assert instead of hanging. The same
        // applies to the loops below.
        for (int i = 0; i < 20 && Sprite.phase != 0; i++) {
            Emulator.hold(-3, 1);                               // leaving the zone ends it
        }
        assertEquals(0, Sprite.phase);
        Emulator.place(575, 110);
        assertEquals(1, Sprite.phase);
        // 48 is the character code of '0'.
        Emulator.hold(48, 1);                                   // '0'
        assertEquals(126, GameCanvas.player.state);
        assertEquals(1, overlay.state);
        Emulator.hold(-2, 2);                                   // cursor down...
        // Status flag 0x80 marks a breakable the cursor has locked on.
        for (int i = 0; i < 20 && (a.statusFlags & 0x80) == 0; i++) {
            Emulator.hold(-4, 1);                               // ...and right onto 640
        }
        assertTrue((a.statusFlags & 0x80) != 0);
        for (int i = 0; i < 20 && (b.statusFlags & 0x80) == 0; i++) {
            // Right stays pressed across one frame of down, so the cursor moves diagonally.
            GloftLEGO.canvas.keyPressed(-4);                    // cursor down and right onto 641
            Emulator.hold(-2, 1);
            GloftLEGO.canvas.keyReleased(-4);
        }
        assertTrue((b.statusFlags & 0x80) != 0);
        assertEquals(575, GameCanvas.player.posX >> 8);         // the player stood still while aiming
        // 35 is the character code of '#'.
        Emulator.hold(35, 1);                                   // '#' confirms
        assertEquals(127, GameCanvas.player.state);
        assertEquals(2, Sprite.phase);                          // the special is used: the hint is done
        boolean flew = false;
        // The overlay must pass through state 2 at least once before it returns to 0, which proves
        // it flew.
        for (int i = 0; i < 100 && overlay.state != 0; i++) {
            Emulator.frames(1);
            flew |= overlay.state == 2;
        }
        assertTrue(flew);
        assertEquals(0, overlay.state);                         // back at the player: done
        assertTrue(a.state >= 2 && b.state >= 2);               // both broke
        assertEquals(0, GameCanvas.player.state);
    }

    /** Break 641 and 642, then hold fire by their 4 bricks: they fly to model 650 one by one and it appears. */
    @Test
    public void buildTheModel() {
        Emulator.startGame();
        Emulator.frames(2);
        Emulator.place(670, 150);
        Sprite model = Sprite.findSprite(650);
        assertTrue(model.dead);
        Emulator.hold(-3, 1);                                   // face 641
        // Fire, then let 3 frames pass, up to 6 times, until 641 reaches state 2 or beyond.
        for (int i = 0; i < 6 && Sprite.findSprite(641).state < 2; i++) {
            Emulator.hold(-5, 1);
            Emulator.frames(3);
        }
        Emulator.frames(10);
        Emulator.hold(-4, 1);                                   // face 642
        for (int i = 0; i < 6 && Sprite.findSprite(642).state < 2; i++) {
            Emulator.hold(-5, 1);
            Emulator.frames(3);
        }
        Emulator.frames(10);                                    // the bricks pop out and light up
        int bricks = 0;
        // Walks layer 0's linked list, in which type -12 are the bricks.
        for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
            if (s.type == -12) {
                bricks++;
                assertEquals(2, s.state);
            }
        }
        assertEquals(4, bricks);
        // Pressed without a release, so fire counts as held on every frame below.
        GloftLEGO.canvas.keyPressed(-5);                        // hold fire in the area
        int mostPlaced = 0;
        // Stops as soon as the model appears, or after 80 frames.
        for (int i = 0; i < 80 && model.dead; i++) {
            Emulator.frames(1);
            int placed = 0, flying = 0;
            for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
                if (s.type == -12) {
                    placed += s.state == 4 ? 1 : 0;
                    flying += s.state == 3 ? 1 : 0;
                }
            }
            // State 3 is a brick in flight and state 4 is a brick placed. Two in flight at once
            // fails.
            assertTrue(flying <= 1);                            // one at a time
            mostPlaced = Math.max(mostPlaced, placed);
        }
        // The peak over all frames is compared, so the check does not depend on the bricks on the
        // frame the model shows.
        assertEquals(4, mostPlaced);
        GloftLEGO.canvas.keyReleased(-5);
        assertFalse(model.dead);                                // the model is there
        assertEquals(0, GameCanvas.player.state);
        assertSame(GameCanvas.player, GameCanvas.focus);
    }
}
