/*
 * Plays animations from the char0 sheet to check their rules. Setting the animation already
 * playing keeps its frame, while a different id starts at frame 0. A play-once animation stops on
 * its last frame, and a looping one never finishes. reset allows the same animation to start over.
 * A last test checks that Point.toScreen subtracts the view set with setView.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LookupTablesTest {
    private static LookupTables player() {
        return new LookupTables(Font.loadSheet("/sheets/char0.txt"), 0, 0);
    }

    @Test
    public void settingThePlayingAnimDoesNotRestartIt() {
        LookupTables anim = player();
        anim.setAnimation(1, -1);
        // 170 ms into animation 1 lands on frame 2.
        anim.update(170);
        assertEquals(2, anim.frame);
        anim.setAnimation(1, -1);
        assertEquals(2, anim.frame);
        anim.setAnimation(2, -1);
        assertEquals(0, anim.frame);
    }

    @Test
    public void onceEndsOnItsLastFrameAndLoopsNeverEnd() {
        LookupTables anim = player();
        // With 1 as the second argument, animation 9 plays once: it is unfinished at 399 ms and
        // finished at exactly 400 ms, held on frame 7.
        anim.setAnimation(9, 1);
        anim.update(399);
        assertFalse(anim.isFinished());
        anim.update(1);
        assertTrue(anim.isFinished());
        assertEquals(7, anim.frame);
        anim.update(1000);
        assertEquals(7, anim.frame);
        anim.setAnimation(1, -1);
        anim.update(10000);
        assertFalse(anim.isFinished());
    }

    @Test
    public void resetLetsTheSameAnimStartAgain() {
        LookupTables anim = player();
        anim.setAnimation(5, 1);
        anim.update(5000);
        anim.reset();
        anim.setAnimation(5, 1);
        assertFalse(anim.isFinished());
        assertEquals(0, anim.frame);
    }

    @Test
    public void pointToScreenUsesTheView() {
        // With the view at (100, 40), the point at 150, 80 pixels maps to x 50 and y 80 - 40 + 24
        // = 64, so y carries an extra 24.
        LookupTables.setView(100, 40);
        Point p = new Point(150 << 8, 80 << 8);
        p.toScreen();
        assertEquals(50, p.x);
        assertEquals(80 - 40 + 24, p.y);
    }
}
