/*
 * Runs one HTTP exchange for the canvas. It waits until the canvas is on page 22, takes and clears
 * the shared pending request, and sends it as the body to the URL in setting 1, using the method,
 * content type and encoding from the canvas' config. It then reads the whole reply. The reply goes
 * to handleResponse, or an I/O failure becomes an alert on page 25, but only while page 22 is
 * still shown. An opened connection is closed in every case.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends the pending request to the mall's server and hands the reply to the canvas.
 */
final class RequestThread extends Thread {
    private MainCanvas canvas;

    RequestThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        //gotoPage(22) notes its page after it starts this thread: act once it has
        while (canvas.page != 22) {
            MainCanvas.sleep(10);
        }
        // The request is copied into a local before the shared field is emptied, so later writes
        // to that field do not change what is sent.
        String request = MainCanvas.pendingRequest;
        MainCanvas.pendingRequest = "";
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(canvas.getSetting(1));
            connection.setRequestMethod(canvas.config.method);
            connection.setRequestProperty("Content-Type", canvas.config.contentType);
            OutputStream out = connection.openOutputStream();
            // The body and the reply are both converted with the same configured encoding.
            out.write(request.getBytes(canvas.config.encoding));
            out.close();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            // The reply is read one byte at a time until end of stream. A server that never
            // finishes keeps this thread here, and leaving page 22 only stops the result from
            // being used.
            while ((b = in.read()) != -1) {
                reply.write(b);
            }
            in.close();
            //a reply that comes after the user cancelled is dropped
            if (canvas.page == 22) {
                canvas.handleResponse(new String(reply.toByteArray(), canvas.config.encoding));
            }
        } catch (IOException e) {
            if (canvas.page == 22) {
                MainCanvas.alertTitle = "Connection Error";
                MainCanvas.alertBody = "Unable to reach the server: " + e.toString();
                canvas.gotoPage(25);
            }
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
