/*
 * Test harness around the running game. The constructor boots StreetMid headless and takes its
 * canvas, and key feeds codes straight into keyPressed on the test thread. Every read of game
 * state goes by reflection through get and i on the canvas's private fields. waitFor and waitUntil
 * poll for changes the game's own thread makes, and newGame, enterRound, answer and playRound
 * chain these into the keys a player would press.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives its canvas. */
final class Game {

    /**
     * Values the canvas keeps in its screen field, one per screen.
     */
    static final int START = 5, HELP = 20, LEVEL_INTRO = 25, GAME = 30, RESULT = 35,
        GAME_OVER = 40, DIALOG = 45, GAME_WIN = 50, PIC = 55, MENU = 60, PAUSE = 70,
        NAME_WINDOW = 80, SMS_NOTICE = 90;
    /**
     * Negative key codes, as keyPressed receives them, for the arrows, the centre key and the soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
        RIGHT_SOFT = -7;

    final StreetMid midlet;
    final StreetCanvas canvas;

    /** A fresh start: new in-memory record stores, the SMS stand-in refusing. */
    Game() {
        // Reset before the boot, so that no delivery setting or message carries over from an
        // earlier test.
        Connection.setDelivering(false);
        Connection.delivered.removeAllElements();
        Headless.main(new String[] {"--appclassloader", "system", "StreetMid"});
        midlet = (StreetMid) MIDletBridge.getCurrentMIDlet();
        canvas = (StreetCanvas) get(midlet, "canvas");
    }

    /** The game of a MIDlet that the emulator started again. */
    Game(StreetMid midlet) {
        this.midlet = midlet;
        canvas = (StreetCanvas) get(midlet, "canvas");
    }

    /** A fresh start, unlocked through the SMS stand-in, on the main menu. */
    static Game unlocked() {
        Game game = new Game();
        Connection.setDelivering(true);
        game.key(SELECT);
        game.waitFor(MENU);
        return game;
    }

    void key(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
        }
    }

    int screen() {
        return i("screen");
    }

    void waitFor(int screen) {
        waitUntil(() -> screen() == screen, "screen " + screen + ", still " + screen());
    }

    static void waitUntil(Check check, String what) {
        // Polls every 20 ms for at most 60 seconds, then fails the test with the given
        // description.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    interface Check {
        boolean ok();
    }

    /** Paints the current screen, as the phone would, so that a drawing fault fails the test. */
    void paint() {
        canvas.paint(Image.createImage(128, 128).getGraphics());
    }

    /** From the menu (cursor 1, no autosave): new game and the help picture. */
    void newGame() {
        key(SELECT);
        waitFor(HELP);
        key(SELECT);
    }

    /** Waits out the level intro's demonstration and starts the round. */
    void enterRound() {
        waitFor(LEVEL_INTRO);
        waitUntil(() -> i("tick") > 10, "the end of the demonstration");
        key(SELECT);
        waitFor(GAME);
    }

    /** Moves the cursor to the target of this step, or to another slot, and selects it. */
    void answer(boolean right) {
        int step = i("step");
        int target = ((int[]) get("targets"))[step];
        // A wrong choice is the next slot round the ring: target 3 of 4 slots gives 0.
        int choice = right ? target : (target + 1) % i("slotCount");
        while (i("cursor") < choice) {
            key(RIGHT);
        }
        while (i("cursor") > choice) {
            key(LEFT);
        }
        key(SELECT);
        // Done once the next step is waiting for input, or once the round has left GAME, as after
        // its last answer.
        waitUntil(() -> i("step") > step && (boolean) get("awaitingInput") || screen() != GAME,
                  "the answer");
    }

    /** Plays the round from its start; with right false, every answer is wrong. */
    void playRound(boolean right) {
        enterRound();
        while (screen() == GAME && i("step") < i("slotCount")) {
            answer(right);
        }
        waitFor(RESULT);
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    Object get(String name) {
        return get(canvas, name);
    }

    static Object get(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
