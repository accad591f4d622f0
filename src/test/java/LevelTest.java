/*
 * Loads the level with all sixteen font sheets and compares the live sprite layers against the
 * records read straight from the level text. It then checks that enemies take values from their
 * definition sprites. It also checks that a second load rebuilds sprites, positions and types from
 * the file. The helpers walk one layer's linked list from Sprite.activeList through next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    @BeforeClass
    public static void sheets() {
        Emulator.setUp();
        // All sixteen sheets, bank0 to bank15, are in place before any test loads the level.
        GameCanvas.fonts = new Font[16];
        for (int i = 0; i < 16; i++) {
            GameCanvas.fonts[i] = Font.loadSheet("/sheets/bank" + i + ".txt");
        }
    }

    /** The records of the level file, each as its ints. */
    private static List<int[]> records() {
        List<int[]> out = new ArrayList<int[]>();
        for (String line : new String(Resources.read("/level.txt")).split("\n")) {
            line = line.trim();
            // records start with a number; the map's rows have no spaces
            if (line.indexOf(' ') > 0 && (line.charAt(0) == '-' || Character.isDigit(line.charAt(0)))) {
                // Splitting on runs of whitespace avoids empty tokens from repeated spaces; any
                // non-integer token fails the test with NumberFormatException.
                String[] t = line.split("\\s+");
                int[] v = new int[t.length];
                for (int i = 0; i < t.length; i++) {
                    v[i] = Integer.parseInt(t[i]);
                }
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Returns the first sprite with that serial in the layer, or null if none has it.
     */
    private static Sprite inLayer(int serial, int layer) {
        for (Sprite s = Sprite.activeList[layer]; s != null; s = s.next) {
            if (s.serial == serial) {
                return s;
            }
        }
        return null;
    }

    private static int count(int layer) {
        int n = 0;
        for (Sprite s = Sprite.activeList[layer]; s != null; s = s.next) {
            n++;
        }
        return n;
    }

    @Test
    public void eachRecordBecomesASpriteOfItsTypeInItsLayer() {
        GameCanvas.loadLevel();
        List<int[]> records = records();
        assertTrue(records.size() > 70);
        for (int[] r : records) {
            // The record's type picks the layer: 14 and 15 go to layer 3, 7 to layer 2, 29 to
            // layer 4, and every other type to layer 0. A record starting with 7 is therefore
            // looked up in layer 2.
            int layer = r[0] == 14 || r[0] == 15 ? 3 : r[0] == 7 ? 2 : r[0] == 29 ? 4 : 0;
            Sprite s = inLayer(r[1], layer);
            assertNotNull("record " + r[1], s);
            assertEquals("record " + r[1], r[0], s.type);
        }
        assertEquals(100, GameCanvas.player.serial);
        // a zone record with no fields loads as well
        assertEquals(4, Sprite.createFromData(new int[] {4, 999, 10, 10, 0}).type);
        assertEquals(34, GameCanvas.attackTable.length);
        assertTrue(LookupTables.tables[1][3] > 0);
        assertTrue(GameCanvas.levelRight > GameCanvas.levelLeft);
    }

    @Test
    public void anEnemyFindsItsDefinition() {
        GameCanvas.loadLevel();
        int enemies = 0;
        for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
            if (s.type == 6) {
                // stats[15] and stats[16] hold the serials of two layer-3 sprites, and both must
                // exist.
                Sprite behaviour = Sprite.findSpriteIn(s.stats[15], 3);
                Sprite kind = Sprite.findSpriteIn(s.stats[16], 3);
                assertNotNull(behaviour);
                assertNotNull(kind);
                // the init pass copies the class's damage and reach into the enemy
                assertEquals(kind.stats[0], s.stats[4]);
                // Shift binds looser than plus, so this is (kind.stats[2] + 6) << 8. A value of 10
                // expects 16 << 8 = 4096.
                assertEquals(kind.stats[2] + 6 << 8, s.stats[6]);
                enemies++;
            }
        }
        assertEquals(5, enemies);
        // an enemy set up facing right, left of the player (as a spawner's left entrance does),
        // holds its facing in stats[2]
        Sprite left = Sprite.findSprite(200);
        left.facing = 1;
        // Positions are 8-bit fixed point, so this places the player at 1500 pixels.
        GameCanvas.player.posX = 1500 << 8;
        // Reruns the init pass so the changed facing and player position are taken into account.
        Sprite.initAll();
        assertEquals(1, left.stats[2]);
    }

    @Test
    public void aRestartLoadsTheSameLevelAgain() {
        GameCanvas.loadLevel();
        int[] before = new int[6];
        for (int i = 0; i < 6; i++) {
            before[i] = count(i);
        }
        Sprite first = GameCanvas.player;
        first.posX += 200 << 8;
        // Changing sprite 640's type checks that the reload restores it from the file as 12.
        Sprite.findSprite(640).type = -1;
        GameCanvas.loadLevel();
        for (int i = 0; i < 6; i++) {
            assertEquals("layer " + i, before[i], count(i));
        }
        // The reload builds a new player object at the file's x of 100 pixels rather than keeping
        // the moved one.
        assertNotSame(first, GameCanvas.player);
        assertEquals(100 << 8, GameCanvas.player.posX);
        assertEquals(12, Sprite.findSprite(640).type);
        // findSpriteIn must agree with a plain walk of layer 3, and the player's serial 100 must
        // not appear there.
        assertSame(inLayer(8, 3), Sprite.findSpriteIn(8, 3));
        assertNull(inLayer(100, 3));
    }
}
