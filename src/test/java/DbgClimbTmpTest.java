import org.junit.Test;
public class DbgClimbTmpTest {
    @Test
    public void t() {
        Emulator.startGame();
        GloftLEGO.canvas.keyPressed(-4);
        for (int i = 0; i < 400 && (GameCanvas.player.posX >> 8) < 1018; i++) Emulator.frames(1);
        GloftLEGO.canvas.keyReleased(-4);
        Emulator.frames(1);
        Sprite p = GameCanvas.player;
        System.out.println("at " + (p.posX >> 8) + "," + (p.posY >> 8) + " st " + p.state + " air " + p.airTime);
        GloftLEGO.canvas.keyPressed(-5);
        for (int i = 0; i < 4; i++) {
            Emulator.frames(1);
            System.out.println("f at " + (p.posX >> 8) + "," + (p.posY >> 8) + " st " + p.state + " air " + p.airTime + " hid " + GameCanvas.playerHidden);
            if (i == 0) GloftLEGO.canvas.keyReleased(-5);
        }
    }
}
