import org.junit.Test;

public class JobsMoveTest {
    static String p() {
        Sprite s = GameCanvas.player;
        return "x=" + (s.posX >> 8) + " y=" + (s.posY >> 8) + " air=" + s.airTime + " st=" + s.state
                + " cam=" + LookupTables.tables[1][13] + " gs=" + GameCanvas.gameState + " msg=" + GameCanvas.messageVisible;
    }

    @Test
    public void probe() {
        Emulator.startGame();
        System.out.println("start " + p());
        Emulator.frames(2);
        System.out.println("f2 " + p());
        Emulator.hold(-4, 20);
        System.out.println("right20 " + p());
        Emulator.hold(-1, 20);
        System.out.println("up20 " + p());
        Emulator.hold(-2, 20);
        System.out.println("down20 " + p());
        Emulator.hold(51, 10);
        System.out.println("3 x10 " + p());
        Emulator.hold(55, 10);
        System.out.println("7 x10 " + p());
        Emulator.hold(-4, 60);
        System.out.println("right60 " + p());
        for (int k = 0; k < 10; k++) { Emulator.hold(-4, 20); System.out.println("right20 " + p()); }
    }
}
