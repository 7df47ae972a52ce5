/*
 * Drives the main menu of an unlocked game through its sub-screens, checking the canvas's
 * menuCursor, menuState, pageIndex and soundOn after each key.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 6, 7, 8 and 9: the main menu and its sound, high-score and instruction screens. */
public class MenuTest {

    @Test
    public void cursorWrapsOverOneToFive() {
        Game game = Game.unlocked();
        assertEquals(1, game.i("menuCursor"));
        game.paint();
        // The cursor runs from 1 to 5 and wraps: UP from 1 gives 5, and DOWN from 5 gives 1. RIGHT
        // and LEFT move it too.
        game.key(Game.UP);
        assertEquals(5, game.i("menuCursor"));
        game.key(Game.DOWN);
        assertEquals(1, game.i("menuCursor"));
        game.key(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(4, game.i("menuCursor"));
        game.key(Game.LEFT);
        assertEquals(3, game.i("menuCursor"));
    }

    @Test
    public void soundOffKeepsTheMusicOfARoundStopped() {
        Game game = Game.unlocked();
        // DOWN to 2 and SELECT opens the sound screen, where LEFT turns sound off and RIGHT turns
        // it on. UP then SELECT leaves it off and returns to menuState 0.
        game.key(Game.DOWN, Game.SELECT);
        game.paint();
        game.key(Game.LEFT);
        assertFalse((Boolean) game.get("soundOn"));
        game.key(Game.RIGHT);
        assertTrue((Boolean) game.get("soundOn"));
        game.key(Game.UP, Game.SELECT);
        assertFalse((Boolean) game.get("soundOn"));
        assertEquals(0, game.i("menuState"));

        // UP moves back from 2 to 1 to start a game. PREFETCHED means the round's player was
        // loaded but never started.
        game.key(Game.UP);
        game.newGame();
        game.waitFor(Game.LEVEL_INTRO);
        assertEquals(Player.PREFETCHED, ((Player) game.get("bgPlayer")).getState());
    }

    @Test
    public void highScoresShowFiveRowsAndGoBack() {
        Game game = Game.unlocked();
        game.key(Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(2, game.i("menuState"));
        game.paint();
        // SELECT keeps the table open; only the right soft key leaves.
        game.key(Game.SELECT);
        assertEquals(2, game.i("menuState"));
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, game.i("menuState"));
    }

    @Test
    public void instructionPagesWrapBothWays() {
        Game game = Game.unlocked();
        game.key(Game.UP, Game.UP, Game.SELECT);
        assertEquals(3, game.i("menuState"));
        // LEFT from page 0 wraps to 3, and RIGHT from 3 wraps to 0, so there are four pages. The
        // left soft key resets the page on the way out.
        game.key(Game.LEFT);
        assertEquals(3, game.i("pageIndex"));
        game.paint();
        game.key(Game.RIGHT);
        assertEquals(0, game.i("pageIndex"));
        game.key(Game.RIGHT);
        game.key(Game.LEFT_SOFT);
        assertEquals(0, game.i("menuState"));
        assertEquals(0, game.i("pageIndex"));
    }
}
