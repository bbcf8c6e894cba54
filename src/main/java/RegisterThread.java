import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

/**
 * Registers the user: makes the user's key and sends the registration by SMS to the mall's number.
 */
final class RegisterThread extends Thread {
    private MainCanvas canvas;

    RegisterThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        //gotoPage(26) notes its page after it starts this thread: act once it has
        while (canvas.page != 26) {
            MainCanvas.sleep(10);
        }
        String name = ((TextField) canvas.registerForm.get(1)).getString();
        String dob = ((TextField) canvas.registerForm.get(2)).getString();
        ChoiceGroup genderGroup = (ChoiceGroup) canvas.registerForm.get(3);
        String gender = genderGroup.getString(genderGroup.getSelectedIndex());
        String key = MainCanvas.randomString(50);
        canvas.setSetting(key, 4);
        canvas.sms.text = "REG:-:" + name + ":-:" + dob + ":-:" + gender + ":-:" + key;
        String error = canvas.sms.send(canvas.getSetting(2), 1);
        if (error == null) {
            canvas.setSetting("1", 0);
            canvas.gotoPage(11);
        } else {
            MainCanvas.alertTitle = "Registration Failed";
            MainCanvas.alertBody = "The registration SMS could not be sent: " + error;
            canvas.gotoPage(25);
        }
    }
}
