/**
 * The quit screen: shows the cover a moment, stops the timer and ends the MIDlet.
 */
final class SyncThread extends Thread {
    private MainCanvas canvas;

    SyncThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        MainCanvas.sleep(1000);
        canvas.timer.cancel();
        canvas.midlet.notifyDestroyed();
    }
}
