import java.util.TimerTask;

/**
 * The canvas' 12 fps tick: the REQUESTING spinner, the running map title and the blinking pin.
 */
final class RepaintTask extends TimerTask {
    private MainCanvas canvas;
    private int ticks = 0;

    RepaintTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        ticks++;
        if (canvas.page == 22 || canvas.page == 26) {
            canvas.spinnerTick++;
        } else {
            canvas.spinnerTick = 0;
        }
        //a title wider than the screen is doubled: run it until the copy stands where the first began
        if (canvas.font.stringWidth(MainCanvas.title) >= canvas.screenWidth) {
            int lap = canvas.font.stringWidth(MainCanvas.title.substring(0, (MainCanvas.title.length() + 6) / 2));
            canvas.labelScroll = (canvas.labelScroll + 2) % lap;
        } else {
            canvas.labelScroll = 0;
        }
        if (ticks % 6 == 0) {
            canvas.showPin = !canvas.showPin;
        }
        if (canvas.isShown()) {
            canvas.repaint();
        }
    }
}
