import static org.junit.Assert.*;
import org.junit.Test;

public class JobsZoneTest {
    static void dump(String tag) {
        Sprite p = GameCanvas.player;
        StringBuffer b = new StringBuffer(tag);
        b.append(" f=").append(GameCanvas.frameCount).append(" p=").append(p.posX >> 8).append(',').append(p.posY >> 8)
         .append(" st=").append(p.state).append(" hp=").append(p.health).append(" lvl=").append(GameCanvas.levelId)
         .append(" bL=").append(GameCanvas.boundLeft >> 8).append(" bR=").append(GameCanvas.boundRight >> 8)
         .append(" cam=").append(LookupTables.tables[1][13]).append(" gs=").append(GameCanvas.gameState);
        for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) {
            if (s.type == 6 || s.type == 8 || s.type == 57) {
                b.append("\n   t").append(s.type).append(" #").append(s.serial).append(" ").append(s.posX >> 8).append(',').append(s.posY >> 8)
                 .append(" st=").append(s.state).append(" hp=").append(s.health).append(" dead=").append(s.dead).append(" hid=").append(s.hidden);
            }
        }
        System.out.println(b);
    }

    @Test
    public void explore() {
        Emulator.startGame();
        Emulator.frames(2);
        GameCanvas.player.posX = 1700 << 8;
        GameCanvas.player.posY = 130 << 8;
        Emulator.frames(2);
        dump("start");
        GloftLEGO.canvas.keyPressed(-4);
        java.util.Hashtable last = new java.util.Hashtable();
        for (int i = 0; i < 400; i++) { Emulator.frames(1);
          for (Sprite s = Sprite.activeList[0]; s != null; s = s.next) if (s.type == 6 && !s.dead) {
            Integer k = new Integer(s.serial); Integer o = (Integer) last.get(k);
            if (o != null && Math.abs(o.intValue() - s.posX) > 20 * 256) System.out.println("JUMP #" + s.serial + " " + (o.intValue() >> 8) + "->" + (s.posX >> 8) + " st=" + s.state + " anim=" + s.sprite.animId + " f=" + GameCanvas.frameCount);
            last.put(k, new Integer(s.posX)); } }
        GloftLEGO.canvas.keyReleased(-4);

    }
}
