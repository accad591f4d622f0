import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight, played with keys from GloftLEGO's start on the level. */
public class FightTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The enemy section: zones 300-304 at x 1280..1570 wake enemies 200-204. */
    private static final int ENEMIES_X = 1250;
    /** Battle zone 400 starts here: knocked past it, the hero would be shut in. */
    private static final int ZONE_X = 1760;

    private static Sprite hero() {
        return GameCanvas.player;
    }

    private static void tap(int key) {
        GloftLEGO.canvas.keyPressed(key);
        GloftLEGO.canvas.keyReleased(key);
    }

    /** Starts the game with the hero put down before the enemy section, then walks right past px. */
    private static void walkIn(int px) {
        walkIn(ENEMIES_X, px);
    }

    private static void walkIn(int from, int px) {
        Emulator.startGame();
        hero().posX = from << 8;
        hero().posY = 130 << 8;
        Emulator.frames(2);
        GloftLEGO.canvas.keyPressed(RIGHT);
        // Gives up after 400 frames. Health is kept at 4 or more so the hero does not die on the
        // way in.
        for (int i = 0; i < 400 && hero().posX < px << 8; i++) {
            hero().health = Math.max(hero().health, 4);
            Emulator.frames(1);
        }
        GloftLEGO.canvas.keyReleased(RIGHT);
        Emulator.frames(1);
    }

    /** Frames since the bot last pressed fire. */
    private static int sinceFire;

    /**
     * One frame of a player fighting e: line up on it with the arrows, face it (or, with back,
     * walk past it) and punch; during the first punch dir (a key, or 0 to keep punching; FIRE:
     * single punches a second apart) is tapped. Returns the hero's state after the frame.
     */
    private static int fight(Sprite e, int dir, boolean back) {
        sinceFire++;
        Sprite p = hero();
        int dx = (e.posX - p.posX) >> 8, dy = (e.posY - p.posY) >> 8;
        // With facing 1, an enemy to the left (dx < 0) is behind; otherwise one to the right is.
        boolean behind = p.facing == 1 ? dx < 0 : dx > 0;
        // The bot steers only in states 0 and 11. Near the battle zone it steps left first, so it
        // is never shut in.
        if ((p.state == 0 || p.state == 11) && p.posX > ZONE_X - 30 << 8) {
            tap(LEFT);
        } else if (p.state == 0 || p.state == 11) {
            // the back attack wants the enemy within 7 px of depth, a punch reaches 23
            if (Math.abs(dy) > (back ? 5 : 8)) {
                tap(dy > 0 ? DOWN : UP);
            } else if (back ? behind && Math.abs(dx) <= 18 : !behind && Math.abs(dx) <= 34) {
                // In FIRE mode it punches only after more than 24 frames, that is at least 25 * 50
                // = 1250 ms apart.
                if (dir != FIRE || sinceFire > 24) {
                    tap(FIRE);
                    sinceFire = 0;
                }
            } else {
                // For a back attack with the enemy in front and closer than 30 px, the hero walks
                // on the way he faces to get past it. Otherwise he walks towards it.
                tap(back && !behind && Math.abs(dx) < 30 ? (p.facing == 1 ? RIGHT : LEFT) : dx > 0 ? RIGHT : LEFT);
            }
        } else if (p.state >= 63 && p.state <= 65 && dir != FIRE) {
            // In the punch states 63-65, dir is tapped only in state 63; after that fire keeps the
            // combo going. In FIRE mode nothing is tapped here.
            tap(dir != 0 && p.state == 63 ? dir : FIRE);
        }
        // the hero is kept alive: these tests watch the fight, the hurt test watches him die
        if (p.health < 4) {
            p.health = 8;
        }
        Emulator.frames(1);
        return hero().state;
    }

    /** Fights e until the hero reaches state want (at most max frames); true when it did. */
    private static boolean fightUntil(Sprite e, int dir, boolean back, int want, int max) {
        for (int i = 0; i < max; i++) {
            if (fight(e, dir, back) == want) {
                return true;
            }
        }
        return false;
    }

    /** The states enemies 200-204 were seen in since the last clear. */
    private static final java.util.BitSet enemyStates = new java.util.BitSet();

    private static void watchEnemies() {
        // Only serials 200-204 of type 6 are recorded.
        for (int serial = 200; serial <= 204; serial++) {
            Sprite e = Sprite.findSprite(serial);
            if (e != null && e.type == 6) {
                enemyStates.set(e.state);
            }
        }
    }

    /** The states of list not seen yet, as text ("" when all were). */
    private static String unseen(int[] list) {
        String out = "";
        for (int i = 0; i < list.length; i++) {
            // Each missing state adds " " and its number, so assertEquals with "" shows what was
            // never seen.
            out += enemyStates.get(list[i]) ? "" : " " + list[i];
        }
        return out;
    }

    private static boolean sparkShown() {
        for (Sprite s = Sprite.activeList[1]; s != null; s = s.next) {
            if (s.type == -4 && s.serial == 66666) {
                return true;
            }
        }
        return false;
    }

    /** Fire punches 63 -> 64 -> 65; fire then a direction picks a finisher; the back attack. */
    @Test
    public void comboFinishersAndBackAttackLandWithSparksAndSounds() {
        walkIn(1285);
        Sprite e = Sprite.findSprite(200);
        assertTrue("zone 300 woke enemy 200", !e.dead && !e.hidden);
        // held fire: each punch that lands leads to the next
        assertTrue("punch 1", fightUntil(e, 0, false, 63, 400));
        GameCanvas.soundPlayer.reset();
        boolean spark = false;
        boolean second = false;
        // At most 40 frames to reach the third punch.
        for (int i = 0; i < 40 && hero().state != 65; i++) {
            second |= fight(e, 0, false) == 64;
            spark |= sparkShown();
        }
        assertTrue("punch 2", second);
        assertEquals("punch 3", 65, hero().state);
        assertTrue("a hit shows sparks", spark);
        assertEquals("a hit sounds", 36, GameCanvas.soundPlayer.getCurrentIndex());

        // fire, then up (or down): the finisher
        walkIn(1285);
        assertTrue("up finisher", fightUntil(Sprite.findSprite(200), UP, false, 122, 600));
        walkIn(1285);
        assertTrue("down finisher", fightUntil(Sprite.findSprite(200), DOWN, false, 124, 600));

        // fire with the enemy close behind: the back attack (attack row 6) stuns it
        // (another enemy's hit may cut it short: then the player tries again)
        walkIn(1285);
        enemyStates.clear();
        boolean back = false;
        // Up to 4 tries. Each one fights until state 12, then watches the enemies for up to 12
        // frames while the hero stays in it.
        for (int tries = 0; tries < 4 && !enemyStates.get(32); tries++) {
            back |= fightUntil(Sprite.findSprite(200), 0, true, 12, 400);
            for (int i = 0; i < 12 && hero().state == 12; i++) {
                Emulator.frames(1);
                watchEnemies();
            }
        }
        assertTrue("back attack", back);
        assertTrue("stunned", enemyStates.get(32));
    }

    /** Runs frames until the hero is in state want (at most max); true when he is. */
    private static boolean waitFor(int want, int max) {
        for (int i = 0; i < max && hero().state != want; i++) {
            Emulator.frames(1);
        }
        return hero().state == want;
    }

    /** Hurt, knocked back, blinking; dies and respawns for 100 coins; game over with no lives. */
    @Test
    public void hurtRespawnAndGameOver() {
        walkIn(1285);
        assertEquals("lives in reserve", 3, Sprite.extraLives);
        // 150 coins, so the 100-coin respawn leaves 50.
        GameCanvas.coins = 150;
        // the hero stands; enemy 200 comes from the right and punches
        GameCanvas.soundPlayer.reset();
        assertTrue("hurt", waitFor(4, 600));
        assertEquals("hurt sound", 11, GameCanvas.soundPlayer.getCurrentIndex());
        assertTrue("health went down", hero().health < 8);
        assertTrue("blinks", hero().actionTimer > 0);
        int x = hero().posX;
        int blinks = 0;
        // Watches for up to 40 frames while he is in state 4, counting frames with actionTimer
        // above 0.
        for (int i = 0; i < 40 && hero().state == 4; i++) {
            Emulator.frames(1);
            blinks += hero().actionTimer > 0 ? 1 : 0;
        }
        assertTrue("knocked back, away from the enemy", hero().posX < x);
        assertTrue(blinks > 0 && hero().actionTimer == 0);

        // dies: the death, then the respawn where he last stood safely, for 100 coins
        hero().health = 1;
        assertTrue("dies", waitFor(2, 600));
        int safeX = Sprite.respawnX, safeY = Sprite.respawnY;
        assertTrue("respawns", waitFor(132, 200));
        assertEquals(safeX, hero().posX);
        assertEquals(safeY, hero().posY);
        assertTrue("drops in", hero().airTime > 0);
        assertEquals(8, hero().health);
        assertEquals(50, GameCanvas.coins);
        assertEquals("a life less", 2, Sprite.extraLives);

        // two more deaths use up the reserve (the coins do not go below 0); the next is game over,
        // and fire starts again
        GameCanvas.coins = 60;
        // Two lives are left, so deaths 0 and 1 respawn (screen 14) and death 2 ends the game
        // (screen 20). The bound of 4 only stops a runaway loop.
        for (int deaths = 0; deaths < 4 && GameCanvas.screenState != 20; deaths++) {
            // Waits for state 0 before setting health to 1 again.
            waitFor(0, 200);
            hero().health = 1;
            for (int i = 0; i < 900 && hero().state != 132 && GameCanvas.screenState != 20; i++) {
                Emulator.frames(1);
            }
            assertEquals(deaths == 2 ? 20 : 14, GameCanvas.screenState);
            assertEquals(0, GameCanvas.coins);
        }
        assertEquals("game over sound", 12, GameCanvas.soundPlayer.getCurrentIndex());
        GloftLEGO.canvas.keyPressed(FIRE);
        Emulator.frames(2);
        GloftLEGO.canvas.keyReleased(FIRE);
        assertEquals(14, GameCanvas.screenState);
        assertEquals("a new game", 3, Sprite.extraLives);
        // A new game puts the hero back at x 100 px.
        assertEquals(100, hero().posX >> 8);
    }

    /**
     * The woken enemies walk up (1) and line up or keep their distance (5, 28, 98), attack
     * one at a time (6) and punch, jump-kick (99, 100) and throw (8: a projectile, type -3); some
     * block a punch (71).
     */
    @Test
    public void enemiesChaseTakeTurnsPunchKickThrowAndBlock() {
        // From 1495 to 1575, the walk crosses zones 302-304 but not 300-301.
        walkIn(1495, 1575);
        for (int serial = 202; serial <= 204; serial++) {
            assertTrue("zones 302-304 woke " + serial, !Sprite.findSprite(serial).dead);
        }
        enemyStates.clear();
        int most = 0;
        boolean punched = false;
        boolean shot = false;
        boolean walked204 = false;
        // walk up, line up, attack, throw, keep away, run up, jump-kick
        int[] want = {1, 5, 6, 8, 28, 98, 99, 100};
        // Runs up to 1200 frames, until every wanted state and all three flags are seen.
        for (int i = 0; i < 1200 && (unseen(want).length() > 0 || !shot || !punched || !walked204); i++) {
            int health = hero().health;
            if (health < 4) {
                hero().health = 8;
            }
            // Stays 70 px short of the battle zone.
            if (hero().posX > ZONE_X - 70 << 8) {
                tap(LEFT);
            }
            Emulator.frames(1);
            watchEnemies();
            walked204 |= Sprite.findSprite(204).state == 1;
            int attackers = 0;
            for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
                attackers += s.type == 6 && s.state == 6 ? 1 : 0;
                shot |= s.type == -3;
            }
            most = Math.max(most, attackers);
            // A health drop counts as a punch only while exactly one enemy is attacking.
            punched |= attackers == 1 && hero().health < health;
        }
        assertEquals("", unseen(want));
        assertTrue("a thrown projectile", shot);
        assertTrue("a punch hurts", punched);
        assertEquals("one attacker at a time", 1, most);
        assertTrue("204 acts too", walked204);

        // punched, the enemies of class 87 (kinds 3 and 19: 202-204) sometimes block: 204 alone
        // (zone 304); it walks and strikes, so a try lands only a few punches
        enemyStates.clear();
        for (int tries = 0; tries < 10 && !enemyStates.get(71); tries++) {
            // Starting at 1560 crosses only zone 304, so 203 stays asleep.
            walkIn(1560, 1600);
            Sprite e = Sprite.findSprite(204);
            assertTrue("zone 304 woke 204 only", !e.dead && Sprite.findSprite(203).dead);
            // Ends when 204 stops being type 6, that is, once it is beaten.
            for (int i = 0; i < 600 && !enemyStates.get(71) && e.type == 6; i++) {
                fight(e, FIRE, false);
                watchEnemies();
            }
        }
        assertTrue("a block", enemyStates.get(71));
    }

    /** Fights enemy serial (dir as in fight) until it is gone or want is seen; true when it is gone. */
    private static boolean fightOut(int serial, int dir, int want, int max) {
        Sprite e = Sprite.findSprite(serial);
        // A want of -1 fights on until the enemy is gone.
        for (int i = 0; i < max && e != null && e.type == 6 && (want < 0 || !enemyStates.get(want)); i++) {
            fight(e, dir, false);
            watchEnemies();
            for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
                // Counts per frame, so one item seen over several frames counts several times;
                // only drops > 0 is checked. Serials from firstDrop on are sprites made after the
                // fight started.
                drops += s.type == 24 && s.serial >= firstDrop && !s.dead ? 1 : 0;
            }
        }
        return e == null || e.type != 6;
    }

    private static int drops, firstDrop;

    /**
     * Punched, enemies flinch (2), are stunned (32), knocked down (9, the down finisher),
     * launched and juggled (35, the up finisher and a hit in the air), die (3, 4, removed) and
     * drop items; the last of a group brings the group's pickup.
     */
    @Test
    public void enemiesFlinchStunFallJuggleDieAndDrop() {
        enemyStates.clear();
        // Up to 3 tries to see a juggle (35).
        for (int tries = 0; tries < 3 && !enemyStates.get(35); tries++) {
            walkIn(1285);
            drops = 0;
            firstDrop = GameCanvas.nextSerial;
            fightOut(200, UP, 35, 600);
        }
        assertTrue("200 is beaten", fightOut(200, 0, -1, 900));
        assertTrue("drops", drops > 0);
        // 200 and 201 (group 117) again, the down finisher first
        walkIn(1305);
        assertTrue("zone 301 woke 201", !Sprite.findSprite(201).dead);
        Sprite pickup = Sprite.findSprite(117);
        // The group's pickup stays dead until the group is beaten.
        assertTrue("the group's pickup waits", pickup.dead);
        fightOut(200, DOWN, 9, 600);
        assertTrue("200 is beaten", fightOut(200, 0, -1, 900));
        assertTrue("201 is beaten", fightOut(201, 0, -1, 900));
        assertEquals("", unseen(new int[] {2, 32, 9, 35, 3, 4}));
        // Two frames for the pickup to come out.
        Emulator.frames(2);
        assertTrue("the group's pickup is out", !pickup.dead);
    }
}
