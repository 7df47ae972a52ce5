/*
 * Follows rounds from the help picture through the level intro's demonstration into play, checking
 * score, combo, lives and result codes against fixed numbers. It also checks pause, leaving to the
 * menu, continuing, loading the autosave and the states of the music player.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 10, 11, 15, 16, 17 and 18: a round from its start, its rules, pause, continue, load. */
public class RoundTest {

    @Test
    public void newGameShowsHelpThenActsOutTheTargetsBeforeTheRound() {
        Game game = Game.unlocked();
        game.key(Game.SELECT);
        game.waitFor(Game.HELP);
        game.paint();
        game.key(Game.SELECT);
        game.waitFor(Game.LEVEL_INTRO);
        // The first level is 0, and a SELECT during the demonstration does not skip it.
        assertEquals(0, game.i("level"));
        game.key(Game.SELECT);
        assertEquals(Game.LEVEL_INTRO, game.screen());
        // visibleParts drops below 7 while a target is acted out and is 7 again once the round
        // starts; the first round has three targets.
        Game.waitUntil(() -> game.i("visibleParts") < 7, "a target acted out");
        game.paint();
        game.enterRound();
        assertEquals(0, game.i("step"));
        assertEquals(7, game.i("visibleParts"));
        assertEquals(3, ((int[]) game.get("targets")).length);
    }

    @Test
    public void rightAnswersScoreAndComboWrongOnesCostALifeAndTimeUpKeepsLives() {
        Game game = Game.unlocked();
        game.newGame();
        game.playRound(true);
        // Three right answers give resultCode 2: the first is worth 20 and each later one 70, so
        // 160 in all, with combo 2.
        assertEquals(2, game.i("resultCode"));
        assertEquals(20 + 70 + 70, game.i("score"));
        assertEquals(2, game.i("combo"));
        assertEquals(4, game.i("visibleParts"));
        game.paint();
        game.key(Game.SELECT);

        game.enterRound();
        // The second round has four slots. Two right answers add 20 and 70 for 250, with combo
        // read as 0 and four lives.
        assertEquals(4, game.i("slotCount"));
        game.answer(true);
        game.answer(true);
        assertEquals(160 + 20 + 70, game.i("score"));
        assertEquals(0, game.i("combo"));
        assertEquals(4, game.i("lives"));
        game.answer(false);
        game.paint();
        // Two wrong answers end the round with resultCode 1, one life fewer and the score
        // unchanged.
        game.answer(false);
        game.waitFor(Game.RESULT);
        assertEquals(1, game.i("resultCode"));
        assertEquals(3, game.i("lives"));
        assertEquals(250, game.i("score"));
        game.key(Game.SELECT);
        game.playRound(false);
        assertEquals(2, game.i("lives"));
        game.key(Game.SELECT);

        game.enterRound();
        // With no answer the clock runs out: resultCode 0, then the level intro again with lives
        // still 2.
        game.waitFor(Game.RESULT);
        assertEquals(0, game.i("resultCode"));
        game.key(Game.SELECT);
        game.waitFor(Game.LEVEL_INTRO);
        assertEquals(2, game.i("lives"));
    }

    @Test
    public void pauseStopsTheRoundAndTheMusicAndResumeRestartsThem() throws Exception {
        Game game = Game.unlocked();
        game.newGame();
        game.enterRound();
        game.key(Game.RIGHT_SOFT);
        assertEquals(Game.PAUSE, game.screen());
        game.paint();
        Player music = (Player) game.get("bgPlayer");
        // While paused, the music is stopped back to PREFETCHED and timeLeft holds for half a
        // second.
        assertEquals(Player.PREFETCHED, music.getState());
        int time = game.i("timeLeft");
        Thread.sleep(500);
        assertEquals(time, game.i("timeLeft"));
        game.key(Game.RIGHT_SOFT);
        assertEquals(Game.GAME, game.screen());
        assertEquals(Player.STARTED, music.getState());
        Game.waitUntil(() -> game.i("timeLeft") < time, "the clock");

        // hideNotify, called when the canvas leaves the screen, pauses just as the soft key does.
        game.canvas.hideNotify();
        assertEquals(Game.PAUSE, game.screen());
        assertEquals(Player.PREFETCHED, music.getState());
    }

    @Test
    public void leftSoftKeyLeavesTheRoundAndContinueResumesIt() {
        Game game = Game.unlocked();
        game.newGame();
        game.enterRound();
        game.answer(true);
        int targets[] = ((int[]) game.get("targets")).clone();
        game.key(Game.LEFT_SOFT);
        game.waitFor(Game.MENU);
        // With a round in progress the menu cursor starts at 0, the continue entry, and wraps
        // between 0 and 5. Continuing keeps the targets, step 1 and score 20.
        assertEquals(0, game.i("menuCursor"));
        game.key(Game.UP);
        assertEquals(5, game.i("menuCursor"));
        game.key(Game.DOWN);
        assertEquals(0, game.i("menuCursor"));
        game.key(Game.SELECT);
        game.waitFor(Game.GAME);
        assertArrayEquals(targets, (int[]) game.get("targets"));
        assertEquals(1, game.i("step"));
        assertEquals(20, game.i("score"));
    }

    @Test
    public void newGameWithAnAutosaveOffersToLoadItsLevelAndScore() {
        Game game = Game.unlocked();
        game.newGame();
        game.playRound(true);
        game.key(Game.SELECT);
        game.enterRound();
        game.answer(true);
        // 160 from level 1, plus 20 for the first right answer of level 2.
        assertEquals(180, game.i("score"));
        game.key(Game.LEFT_SOFT);
        game.waitFor(Game.MENU);
        game.key(Game.DOWN, Game.SELECT);
        // New game with an autosave opens menuState 4 at cursor 6. DOWN then SELECT loads the
        // level 1 autosave (160 and combo 2, not the 180 reached since) and starts at step 0.
        assertEquals(4, game.i("menuState"));
        assertEquals(6, game.i("menuCursor"));
        game.key(Game.DOWN);
        game.paint();
        game.key(Game.SELECT);
        game.waitFor(Game.LEVEL_INTRO);
        assertEquals(1, game.i("level"));
        assertEquals(160, game.i("score"));
        assertEquals(2, game.i("combo"));
        assertEquals(0, game.i("step"));
    }

    @Test
    public void musicPlaysInTheRoundAndIsReleasedWithItsImages() {
        Game game = Game.unlocked();
        game.newGame();
        game.waitFor(Game.LEVEL_INTRO);
        Player music = (Player) game.get("bgPlayer");
        // The music starts with the level intro; leaving to the menu closes the player and clears
        // the field.
        assertEquals(Player.STARTED, music.getState());
        game.enterRound();
        game.key(Game.LEFT_SOFT);
        game.waitFor(Game.MENU);
        assertNull(game.get("bgPlayer"));
        assertEquals(Player.CLOSED, music.getState());
    }
}
