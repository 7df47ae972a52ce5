/*
 * Plays a game to game over, then checks the name form, the score table and the score SMS. It also
 * checks ScoreBoard's ordering against its record store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Jobs 8, 13, 14 and 19: game over, name entry, the score table and the score upload. */
public class ScoreTest {

    @Test
    public void gameOverAfterAClearedLevelEntersTheNameSavesAndSendsTheScore() {
        Game game = Game.unlocked();
        game.newGame();
        game.playRound(true);
        game.key(Game.SELECT);
        // With level 1 cleared, three lost rounds end the game on 160 points.
        for (int life = 3; life > 0; life--) {
            game.playRound(false);
            game.key(Game.SELECT);
        }
        game.waitFor(Game.GAME_OVER);
        game.paint();
        game.key(Game.SELECT);
        game.waitFor(Game.NAME_WINDOW);
        // Name entry swaps the canvas for the name form on the display.
        assertSame(game.get("nameForm"), game.midlet.display.getCurrent());

        TextField name = (TextField) game.get("nameField");
        assertEquals("AAAA", name.getString());
        // A blank name is refused and the form stays; OK is sent through ok below.
        name.setString("  ");
        ok(game);
        assertEquals(Game.NAME_WINDOW, game.screen());
        name.setString("BOB");
        ok(game);
        game.waitFor(Game.MENU);
        assertSame(game.canvas, game.midlet.display.getCurrent());
        // The upload comes from ScoreBoard.send; the stub records number, name and score joined by
        // spaces.
        assertEquals("10660009 BOB 160", Connection.delivered.lastElement());

        game.key(Game.DOWN, Game.DOWN, Game.SELECT);
        ScoreBoard shown = (ScoreBoard) game.get("scores");
        assertEquals("BOB", shown.names[0]);
        assertEquals(160, shown.values[0]);
        game.paint();
        // A fresh ScoreBoard reads BOB back from the store, so the entry was saved.
        assertEquals("BOB", new ScoreBoard().names[0]);
    }

    @Test
    public void gameOverWithNoLevelClearedGoesToTheMenu() {
        Game game = Game.unlocked();
        game.newGame();
        for (int life = 3; life > 0; life--) {
            game.playRound(false);
            game.key(Game.SELECT);
        }
        game.waitFor(Game.GAME_OVER);
        game.key(Game.SELECT);
        game.waitFor(Game.MENU);
        // With no level cleared there is no name form, and the menu cursor is back on 1.
        assertEquals(1, game.i("menuCursor"));
    }

    @Test
    public void entriesStayBestFirstAndTheFifthDropsOff() {
        new Game();
        ScoreBoard board = new ScoreBoard();
        String names[] = {"A", "B", "C", "D", "E", "F", "G"};
        // After A to E the table is E400 B300 C200 A100 D50. F10 beats no row and is not placed;
        // G250 enters at row 2 and D drops off. Saving after each add also covers overwriting the
        // record.
        int scores[] = {100, 300, 200, 50, 400, 10, 250};
        for (int i = 0; i < names.length; i++) {
            board.add(names[i], scores[i]);
            board.save();
        }
        ScoreBoard read = new ScoreBoard();
        assertArrayEquals(new String[] {"E", "B", "G", "C", "A"}, read.names);
        assertArrayEquals(new int[] {400, 300, 250, 200, 100}, read.values);
    }

    private static void ok(Game game) {
        // The form is passed as the displayable, as the phone would pass it.
        game.canvas.commandAction((Command) game.get("okCommand"), game.midlet.display.getCurrent());
    }
}
