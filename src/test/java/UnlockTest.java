/*
 * Unlocks the packs through the SMS stub. One SELECT on the title sends every pack still locked,
 * in order, and the count of delivered packs is kept in the first byte of record 1 of the "sms"
 * store, where a restarted MIDlet reads it back. A refused or cancelled send returns to the title.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.cldc.sms.Connection;

/** Jobs 3, 4 and 5: unlocking the four packs by SMS, cancelling it, and the unlocked title. */
public class UnlockTest {

    /**
     * Each entry is the number and text of one pack as the stub records them, in pack order.
     */
    private static final String PACKS[] = {"10660001 STREET PACK1", "10660002 STREET PACK2",
        "10660003 STREET PACK3", "10660004 STREET PACK4"};

    @Test
    public void deliveredPacksReachTheMenuAndStayUnlockedAfterARestart() throws Exception {
        Game game = new Game();
        Connection.setDelivering(true);
        game.key(Game.SELECT);
        game.waitFor(Game.MENU);
        assertEquals(Arrays.asList(PACKS), Connection.delivered);
        assertEquals(4, storedFlags());

        game.key(Game.UP, Game.SELECT);
        // initMIDlet(true) starts a new StreetMid in the same emulator, whose record stores
        // survive. The count of 4 is read back, and SELECT goes to the menu without sending again.
        Game.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, "the exit");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        StreetMid again = (StreetMid) MIDletBridge.getCurrentMIDlet();
        assertNotSame(game.midlet, again);
        Game restarted = new Game(again);
        assertEquals(Game.START, restarted.screen());
        assertEquals(4, restarted.i("packCount"));
        restarted.paint();
        restarted.key(Game.SELECT);
        restarted.waitFor(Game.MENU);
        assertEquals(4, Connection.delivered.size());
    }

    @Test
    public void aRefusedPackGoesBackToTheTitleAndRecordsNothing() throws Exception {
        Game game = new Game();
        game.key(Game.SELECT);
        // With the stub refusing, the SMS notice shows at once, and the refused first pack leads
        // back to the title.
        assertEquals(Game.SMS_NOTICE, game.screen());
        game.paint();
        game.waitFor(Game.START);
        assertEquals(0, game.i("packCount"));
        assertEquals(0, storedFlags());
        assertTrue(Connection.delivered.isEmpty());
    }

    @Test
    public void cancelStopsTheSendingAndALaterKeySendsTheRest() throws Exception {
        Game game = new Game();
        Connection.setDelivering(true);
        // Holding the stand-in's list keeps the first send waiting until after the cancel.
        synchronized (Connection.delivered) {
            game.key(Game.SELECT);
            Game.waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
                e -> e.getKey().getState() == Thread.State.BLOCKED
                && Arrays.toString(e.getValue()).contains("sendSms")), "the first send");
            game.key(Game.RIGHT_SOFT);
            assertEquals(Game.START, game.screen());
        }
        // Once the lock is released, the first pack finishes and is counted, and no further pack
        // is sent. The later SELECT sends only the other three.
        Game.waitUntil(() -> game.i("packCount") == 1, "the first pack");
        Thread.sleep(500);
        assertEquals(Game.START, game.screen());
        assertEquals(1, Connection.delivered.size());
        assertEquals(1, storedFlags());

        game.key(Game.SELECT);
        game.waitFor(Game.MENU);
        assertEquals(Arrays.asList(PACKS), Connection.delivered);
    }

    private static int storedFlags() throws Exception {
        RecordStore rms = RecordStore.openRecordStore("sms", true);
        // Opening with create true makes a missing store read as 0.
        int flags = rms.getNumRecords() == 0 ? 0 : rms.getRecord(1)[0];
        rms.closeRecordStore();
        return flags;
    }
}
