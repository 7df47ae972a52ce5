/*
 * Plays all ten levels with right answers only, reading the "street" autosave after each. It
 * passes the picture and dialog screens that follow every second level, then leaves the name form
 * by its back command.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: ten levels, the autosave, the pictures and dialogs, and YOU WIN. */
public class ProgressTest {

    @Test
    public void clearingAllTenLevelsAutosavesShowsTheDialogsAndWins() throws Exception {
        Game game = Game.unlocked();
        game.newGame();
        for (int level = 1; level <= 10; level++) {
            game.playRound(true);
            game.key(Game.SELECT);
            int cleared = level;
            // The canvas's level field counts the levels cleared, so it must reach the loop's
            // level before the autosave is read.
            Game.waitUntil(() -> game.i("level") == cleared, "level " + cleared);
            int saved[] = autosave();
            // The saved level stops at 9: after level 10 it still reads 9.
            assertEquals(Math.min(level, 9), saved[0]);
            assertEquals(game.i("score"), saved[1]);
            if (level % 2 == 0) {
                game.waitFor(Game.PIC);
                game.paint();
                game.key(Game.SELECT);
                game.waitFor(Game.DIALOG);
                game.paint();
                // At most three SELECTs page through the dialog.
                for (int page = 1; game.screen() == Game.DIALOG; page++) {
                    assertTrue(page <= 3);
                    game.key(Game.SELECT);
                }
            }
        }
        game.waitFor(Game.GAME_WIN);
        game.paint();
        game.key(Game.SELECT);
        game.waitFor(Game.NAME_WINDOW);

        // Back leaves the name form for the menu and adds nothing.
        game.canvas.commandAction((javax.microedition.lcdui.Command) game.get("backCommand"),
                                  null);
        game.waitFor(Game.MENU);
        // An empty top name shows that nothing was added to the scores store.
        assertEquals("", new ScoreBoard().names[0]);
    }

    private static int[] autosave() throws Exception {
        RecordStore rms = RecordStore.openRecordStore("street", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
        rms.closeRecordStore();
        return new int[] {in.readInt(), in.readInt()};
    }
}
