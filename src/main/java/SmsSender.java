import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages through the Wireless Messaging API.
 */
final class SmsSender {
    private String port;
    String text = "";

    /**
     * @param port the SMS application port that the mall's number reads.
     */
    SmsSender(String port) {
        this.port = port;
    }

    /**
     * Sends text to number: to the application port when toPort is not 0, else as an ordinary text message.
     * @return null once sent, else why it was not.
     */
    public String send(String number, int toPort) {
        String address = "sms://" + number;
        if (toPort != 0) {
            address += ":" + port;
        }
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return null;
        } catch (Exception e) {
            return e.toString();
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
