/**
 * Shows the splash, then the registration form until the app is registered, else the main menu.
 */
final class StartupThread extends Thread {
    private MainCanvas canvas;

    StartupThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        MainCanvas.sleep(2000);
        if (canvas.getSetting(0).equals("0")) {
            canvas.gotoPage(10);
        } else {
            canvas.gotoPage(1);
        }
    }
}
