import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Reads the packs from a settings resource, one line a pack: a service number, a space, the
 * message text. Sending a pack's text by SMS is what unlocks it.
 */
public final class LevelLoader {

    private MIDlet midlet;
    private String path;

    public LevelLoader(MIDlet midlet, String path) {
        this.midlet = midlet;
        this.path = path;
    }

    /**
     * With send false, answers whether the resource holds line pack (1..4); with send true,
     * answers whether that line's text went out.
     */
    public final boolean loadPack(int pack, boolean send) {
        String line = readLine(pack);
        // A null line, a line with no space (-1) and a line that starts with a space (0) all fail
        // here. For "10660001 STREET PACK1" space is 8, which gives the number "10660001" and the
        // text "STREET PACK1".
        int space = (line == null) ? -1 : line.indexOf(' ');
        if (space <= 0) {
            return false;
        }
        if (!send) {
            return true;
        }
        return sendSms(line.substring(0, space), line.substring(space + 1));
    }

    private String readLine(int pack) {
        // The resource is loaded through the MIDlet's class; a missing resource gives null, so
        // loadPack answers false.
        InputStream is = midlet.getClass().getResourceAsStream(path);
        if (is == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int line = 1;
        try {
            int c;
            // Lines count from 1, and reading stops once line pack has ended. Carriage returns are
            // dropped, and each byte becomes one char.
            while ((c = is.read()) != -1 && line <= pack) {
                if (c == '\n') {
                    line++;
                } else if (line == pack && c != '\r') {
                    sb.append((char) c);
                }
            }
            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        // The resource ended before line pack began, as with pack 4 in a three-line file.
        if (line < pack) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Sends text as one SMS to number; false on any failure, such as the user refusing the
     * phone's prompt.
     */
    public static boolean sendSms(String number, String text) {
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            conn.close();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        return false;
    }
}
