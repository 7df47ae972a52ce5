/*
 * Checks the first screen and the two ways out of the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the title screen, and leaving the game. */
public class StreetMidTest {

    @Test
    public void startsOnTheBlinkingTitleWithTheLockedBadge() {
        Game game = new Game();
        assertEquals(Game.START, game.screen());
        assertEquals(0, game.i("packCount"));
        int tick = game.i("tick");
        // A changing tick shows that the run loop drives the blinking.
        Game.waitUntil(() -> game.i("tick") != tick, "the prompt to blink");
        game.paint();
    }

    @Test
    public void rightSoftKeyOnTheTitleAndExitOnTheMenuEndTheMidlet() {
        Game game = new Game();
        game.key(Game.RIGHT_SOFT);
        assertEnded(game);

        Game unlocked = Game.unlocked();
        // UP from 1 wraps to 5, the exit entry.
        unlocked.key(Game.UP, Game.SELECT);
        assertEquals(5, unlocked.i("menuCursor"));
        assertEnded(unlocked);
    }

    private static void assertEnded(Game game) {
        // The canvas's midlet field turns null when its run loop ends, and the emulator no longer
        // reports this MIDlet as current.
        Game.waitUntil(() -> game.get("midlet") == null, "the run loop to end");
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
