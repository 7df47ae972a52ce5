/*
 * Keeps a five-row high-score table in memory and in record 1 of the "scores" store. The
 * constructor loads it, add inserts into the arrays, save writes all five rows back, and send
 * uploads the last entry given to add. add changes only memory, so save must follow for an entry
 * to survive a restart.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best names and scores, best first, kept in record 1 of the "scores" record store.
 */
public final class ScoreBoard {

    // 成绩上传的短信号码
    private static final String SCORE_NUMBER = "10660009";

    /**
     * Parallel arrays with index 0 the best row; unused rows hold "" and 0.
     */
    public String names[] = new String[5];
    public int values[] = new int[5];
    /**
     * Set by every add, even when the score did not place, and read only by send.
     */
    private String newName;
    private int newScore;

    public ScoreBoard() {
        for (int i = 0; i < 5; i++) {
            names[i] = "";
        }
        try {
            RecordStore rms = RecordStore.openRecordStore("scores", true);
            // The record is read as five pairs of UTF name and int score, the layout save writes.
            // A failed read is printed, and the rows read before it stay.
            if (rms.getNumRecords() > 0) {
                byte data[] = rms.getRecord(1);
                DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < 5; i++) {
                    names[i] = reader.readUTF();
                    values[i] = reader.readInt();
                }
                reader.close();
            }
            rms.closeRecordStore();
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * Places the entry before the first lower score; the entries below move down and the fifth
     * drops off.
     */
    public final void add(String name, int score) {
        newName = name;
        newScore = score;
        for (int i = 0; i < 5; i++) {
            // The test is strictly greater, so a tie goes below the old entry and a score of 0 or
            // less never enters. For 400,300,200,100,50 and 250, i is 2: rows 2 and 3 move to 3
            // and 4, and 50 drops.
            if (score > values[i]) {
                for (int j = 4; j > i; j--) {
                    names[j] = names[j - 1];
                    values[j] = values[j - 1];
                }
                names[i] = name;
                values[i] = score;
                return;
            }
        }
    }

    public final void save() {
        try {
            RecordStore rms = RecordStore.openRecordStore("scores", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(baos);
            for (int i = 0; i < 5; i++) {
                writer.writeUTF(names[i]);
                writer.writeInt(values[i]);
            }
            byte input[] = baos.toByteArray();
            // The first save adds the record, which is record 1 in a new store; later saves
            // overwrite it.
            if (rms.getNumRecords() == 0) {
                rms.addRecord(input, 0, input.length);
            } else {
                rms.setRecord(1, input, 0, input.length);
            }
            writer.close();
            rms.closeRecordStore();
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * Sends the entry given to add as one text SMS; a failure is printed and passed over.
     */
    public final void send() {
        LevelLoader.sendSms(SCORE_NUMBER, newName + " " + newScore);
    }
}
