/*
 * A fixed 128×128 game screen whose behaviour is a state machine on `screen`, advanced by a loop
 * that ticks about every 100 ms on its own thread and steered by key presses. Going from one
 * screen to another goes through state 10: the loop frees what `prevScreen` used, loads what
 * `nextScreen` needs, then sets `screen`, while paint shows loading dots driven by `loadStep`. In
 * play, each level hides a random sequence of slot choices (`targets`). The player picks one slot
 * per step into `answers`, earning score, combo and lives. Correct picks play a short attack
 * animation that removes one body layer. Results lead to the next level, pictures and dialogs,
 * game over, or name entry for the score board. Two record stores keep level progress and the
 * count of loaded packs across runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game loop run by `start()`; CommandListener receives the OK and back
 * commands of the name-entry form.
 */
public final class StreetCanvas extends Canvas implements Runnable, CommandListener {

    // 画面状态（10 为读取/切换中）
    private static final int START = 5;
    /**
     * Screen codes are spaced out so that 10 can serve as the shared transition state; paint,
     * keyPressed and run each switch on the same values.
     */
    private static final int HELP = 20;
    private static final int LEVEL_INTRO = 25;
    private static final int GAME = 30;
    private static final int RESULT = 35;
    private static final int GAME_OVER = 40;
    private static final int DIALOG = 45;
    private static final int GAME_WIN = 50;
    private static final int PIC = 55;
    private static final int MENU = 60;
    private static final int PAUSE = 70;
    private static final int NAME_WINDOW = 80;
    /**
     * Shown while the pack loader thread started from START is running; the exit codes on it set
     * `cancelled`.
     */
    private static final int SMS_NOTICE = 90;

    // 菜单子状态（4 为新游戏/读档选择）
    private static final int MAIN_MENU = 0;
    private static final int MUSIC_OPTION = 1;
    private static final int SCORE_DISPLAY = 2;
    private static final int INSTRUCTIONS = 3;

    /**
     * Used to end the application, to swap between this canvas and the name form on its display,
     * and to build the pack loader.
     */
    private StreetMid midlet;

    /**
     * Set again by every `start()` call and cleared in exitApp; the loop itself ends only when
     * `exiting` turns true.
     */
    private Thread thread;
    /**
     * Read once per loop pass; set from the START exit keys and the last main-menu item.
     */
    private boolean exiting = false;

    /**
     * Built only when the transition enters NAME_WINDOW and dropped again when it leaves, so they
     * are null on every other screen.
     */
    private Form nameForm;
    private TextField nameField;
    private Command okCommand, backCommand;

    /**
     * Written by the loop thread, the key handler and the pack loader thread, so a change made by
     * one of them can be replaced by another on its next pass.
     */
    public int screen;
    /**
     * `prevScreen` and `nextScreen` matter only while `screen` is 10. `level` is 0-based and rises
     * by one on each cleared level. `menuState` picks the menu sub-page.
     */
    private int prevScreen, nextScreen, level, menuState;
    /**
     * Main-menu items use 0–5, and the new/load choice page uses 6 and 7, so the two pages never
     * share a value.
     */
    public int menuCursor;
    /**
     * Set again at the start of every paint, because the RESULT screen switches to a large font
     * for its message.
     */
    public final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                    Font.SIZE_SMALL);

    /**
     * Four pages of five lines, paged by `pageIndex` on the INSTRUCTIONS sub-page, with
     * "page/total" drawn in the corner.
     */
    private final String storyLines[][] =
    { {"马上就要毕业了，", "林肯高中的7个死", "党决定给班上的女", "生来个别出心裁的", "恶作剧，他们将在"},
      {"每个女生回家的路", "上假扮劫匪袭击她", "们，不过千万要按", "照原先商定的顺序", "来行动。"},
      {"操作说明：", "导航键左右和数字", "键4 6操作光标的", "移动。导航键中键", "和数字键5为选择"},
      {"连续正确增加Combo", "值，Combo满可以消", "除一次错误。", "左软键:确定/主菜单", "右软键:返回/暂停"} };
    /**
     * One dialog per picture break, picked by (level − 1) / 2. Dialogs are reached only after
     * `level` has risen to an even value: 2 gives index 0, 4 gives 1, and so on up to 10, which
     * gives 4.
     */
    private final String dialogLines[][] =
    { {"讨厌！原来是你们！", "吓死我了！"},
      {"刚买的牛奶都被你", "们给撞掉了！"},
      {"奇怪！我怎么记得", "有8个人撞我了"},
      {"你们不觉得这样很", "无聊么。"},
      {"天啊，是你们！快", "跑吧！刚才我不小", "心按下了报警电话"} };

    /**
     * Menu images live only between loadMenuAssets and releaseMenuAssets; `menuImages[1]` is a
     * vertical strip of 14-pixel rows, shown one row at a time through a clip.
     */
    private Image menuBg, backImage, confirmImage, menuImages[];
    /**
     * The play-screen image set, loaded together in loadGameImages and freed together in
     * releaseGameImages.
     */
    private Image sceneImage, targetImage, timelineImage, headBg, goImage, levelImage,
        levelNumImage, scoreLineImage, scoreNumImage;

    /**
     * `bodyParts` holds the layered figure; its file names depend on level / 2, so a new set is
     * needed every second level.
     */
    private Image bodyParts[], bodyImage, manImage, manHeadImage, boomImage, comboImage,
        correctImage, wrongImage;

    /**
     * How many of the seven optional body layers drawBody still shows. It starts at 7 and drops by
     * one after each finished attack.
     */
    private int visibleParts;
    /**
     * Highlighted slot, kept in the range 0 to slotCount − 1 by the left and right keys.
     */
    private int cursor = 0;
    /**
     * Slot index offset for drawing: slot i is drawn at x = 9 + 28·(i − scroll). It starts at −1,
     * so slot 0 sits in the second position at x = 37.
     */
    private int scroll = 0;
    private Image overImage;
    private Image picImage;
    /**
     * Shared by the instruction pages and the dialog lines; each user sets it back to 0 when
     * leaving.
     */
    private int pageIndex = 0;
    private Random random;
    /**
     * Number of slots and also the length of the target sequence for the level, set by resetRound
     * (3 up to 7).
     */
    private int slotCount;
    /**
     * During the intro it walks through `targets` for the demo; during play it counts the steps
     * already answered.
     */
    private int step;
    private int combo;
    private int lives;
    /**
     * Random slot index per step; the same slot may appear more than once.
     */
    private int[] targets;
    private int[] answers;
    /**
     * Counter whose meaning depends on the screen. It is the blink phase on START (0–60), the
     * intro phase on LEVEL_INTRO, the combo-flash countdown in GAME, and the wait counter on
     * RESULT, GAME_OVER, GAME_WIN and PIC.
     */
    private int tick;
    /**
     * Countdown set to 12 after each step ends; drawFeedback shows the O/X mark on its even
     * values, so the mark blinks six times.
     */
    private int flashTimer;
    /**
     * Bumped once per asset loaded or freed so the loading text cycles its dots; set back to 0
     * when a transition finishes.
     */
    private int loadStep;
    /**
     * Attack animation phase. 0–2 step the man in, 3 is the hit (the explosion runs here), and 4–5
     * step him back out.
     */
    private int animFrame;
    /**
     * Explosion frame 1–4 while the hit phase runs; 0 means nothing is drawn.
     */
    private int boomFrame;
    /**
     * Counts down once per GAME tick. With a 100 ms tick, level 0's start value of 100 gives
     * roughly ten seconds.
     */
    private int timeLeft;
    private int timeMax;
    private int score;
    /**
     * 0 for time up, 1 for a failed sequence, 2 for all steps correct; read by the RESULT paint
     * and the RESULT branch of the loop.
     */
    private int resultCode = 0;
    /**
     * True after leaving a running game for the menu. It lets the menu offer item 0 to go back,
     * and stops loadGameImages from starting a new round.
     */
    private boolean resumed = false;
    private boolean soundOn = true;
    /**
     * False while a correct pick is animating, so the select keys are ignored until the next step
     * begins.
     */
    private boolean awaitingInput = true;
    private boolean answerCorrect = false;
    /**
     * Exists only between loadMusic and releaseMusic; every music helper checks it for null.
     */
    private Player bgPlayer;
    private ScoreBoard scores;
    /**
     * Held only while saveProgress or loadProgress runs, and set back to null at the end of each.
     */
    private RecordStore store;
    /**
     * Two corner images on the start screen; the second is used once `packCount` has reached 4.
     */
    Image[] moneyImages;
    LevelLoader levelLoader;
    /**
     * Number of packs loaded so far, kept in the "sms" store. Once it reaches 4, a key on START
     * goes straight to the menu.
     */
    byte packCount;
    /**
     * Polled by the loader loop before each pack, so a cancel takes effect between packs.
     */
    boolean cancelled;

    /**
     * Draws the text four times, shifted one pixel left, up, right and down, in the outline
     * colour, then once on top in the fill colour, which gives a one-pixel border.
     */
    private static void drawOutlinedString(Graphics g, String s, int x, int y,
                                           int anchor, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Starts the loop in run(); the loop runs until `exiting` is set, so this is meant to be
     * called once.
     */
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * When the canvas is hidden during play, the game is moved to PAUSE so it does not run unseen,
     * and the music stops.
     */
    protected final void hideNotify() {
        if (screen == GAME) {
            screen = PAUSE;
        }
        if (soundOn) {
            stopMusic();
        }
    }

    /**
     * Music comes back on show unless the game is paused; in that case it waits for the resume key
     * in PAUSE.
     */
    protected final void showNotify() {
        if (screen != PAUSE) {
            if (soundOn) {
                startMusic();
            }
        }
    }

    /**
     * Called by run() after the loop ends; a failure to destroy is only printed.
     */
    private void exitApp() {
        thread = null;
        try {
            midlet.destroyApp(true);
            midlet = null;
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The start-screen images and the stored pack count are loaded here, before the first paint
     * can use them; `screen` starts at START.
     */
    public StreetCanvas(StreetMid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        random = new Random();
        screen = START;
        prevScreen = 0;
        nextScreen = 0;
        tick = 0;
        loadStep = 0;
        loadMenuImages();
        loadPackCount();
    }

    /**
     * An IOException stops at the failing image and leaves it and any later ones null.
     */
    private void loadMenuImages() {
        try {
            menuBg = Image.createImage("/menu0.png");
            moneyImages = new Image[2];
            moneyImages[0] = Image.createImage("/money0.png");
            moneyImages[1] = Image.createImage("/money1.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each freed item bumps `loadStep` and repaints, so the loading dots move while the transition
     * runs.
     */
    private void releaseMenuImages() {
        menuBg = null;
        loadStep++;
        repaint();
        moneyImages = null;
        loadStep++;
        repaint();
    }

    /**
     * A fresh ScoreBoard is made for the score page each time the menu is entered. The loop loads
     * "/menu0.png" and "/menu1.png" into slots 0 and 1.
     */
    private void loadMenuAssets() {
        scores = new ScoreBoard();
        tick = 0;
        menuImages = new Image[2];
        try {
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
                loadStep++;
                repaint();
            }
            backImage = Image.createImage("/back.png");
            loadStep++;
            repaint();
            confirmImage = Image.createImage("/confirm.png");
            loadStep++;
            repaint();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Undoes loadMenuAssets and advances the loading dots once per group freed.
     */
    private void releaseMenuAssets() {
        scores = null;
        menuImages = null;
        loadStep++;
        repaint();
        backImage = null;
        loadStep++;
        repaint();
        confirmImage = null;
        loadStep++;
        repaint();
    }

    /**
     * Music is set up before the images. Image files use level / 2, so levels 0–1 share set 0 and
     * levels 2–3 set 1; level 5, for example, loads "/head2.png".
     */
    private void loadGameImages() {
        loadMusic();
        try {
            bodyParts = new Image[9];
            bodyParts[0] = Image.createImage("/head" + level / 2 + ".png");
            bodyParts[1] = Image.createImage("/bar" + level / 2 + ".png");
            bodyParts[2] = Image.createImage("/skirt" + level / 2 + ".png");
            bodyParts[3] = Image.createImage("/tie" + level / 2 + ".png");
            bodyParts[4] = Image.createImage("/shirt" + level / 2 + ".png");
            bodyParts[5] = Image.createImage("/shoe" + level / 2 + ".png");
            bodyParts[6] = Image.createImage("/hand" + level / 2 + ".png");
            bodyParts[7] = Image.createImage("/hat" + level / 2 + ".png");
            bodyParts[8] = Image.createImage("/jew" + level / 2 + ".png");
            loadStep++;
            repaint();
            manImage = Image.createImage("/man.png");
            loadStep++;
            repaint();
            manHeadImage = Image.createImage("/manhead.png");
            loadStep++;
            repaint();
            bodyImage = Image.createImage("/body.png");
            loadStep++;
            repaint();
            sceneImage = Image.createImage("/scene.png");
            loadStep++;
            repaint();
            targetImage = Image.createImage("/target.png");
            loadStep++;
            repaint();
            timelineImage = Image.createImage("/timeline.png");
            loadStep++;
            repaint();
            headBg = Image.createImage("/headbg.png");
            loadStep++;
            repaint();
            goImage = Image.createImage("/go.png");
            loadStep++;
            repaint();
            levelImage = Image.createImage("/level.png");
            loadStep++;
            repaint();
            levelNumImage = Image.createImage("/levelnum.png");
            loadStep++;
            repaint();
            scoreLineImage = Image.createImage("/scoreline.png");
            loadStep++;
            repaint();
            scoreNumImage = Image.createImage("/scorenum.png");
            loadStep++;
            repaint();
            boomImage = Image.createImage("/boom.png");
            loadStep++;
            repaint();
            comboImage = Image.createImage("/combo.png");
            loadStep++;
            repaint();
            correctImage = Image.createImage("/O.png");
            loadStep++;
            repaint();
            wrongImage = Image.createImage("/X.png");
            loadStep++;
            repaint();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // A resumed game keeps its targets, answers, step, lives and time from before the menu
        // visit, so the round is only reset for a fresh start.
        if (!resumed) {
            resetRound(); // 重置顺序
        }
    }

    /**
     * The player is stopped before it is closed; then every play image is dropped, with the
     * loading dots advancing after each.
     */
    private void releaseGameImages() {
        stopMusic();
        releaseMusic();
        bodyParts = null;
        loadStep++;
        repaint();
        manImage = null;
        loadStep++;
        repaint();
        manHeadImage = null;
        loadStep++;
        repaint();
        bodyImage = null;
        loadStep++;
        repaint();
        sceneImage = null;
        loadStep++;
        repaint();
        targetImage = null;
        loadStep++;
        repaint();
        headBg = null;
        loadStep++;
        repaint();
        timelineImage = null;
        loadStep++;
        repaint();
        goImage = null;
        loadStep++;
        repaint();
        levelImage = null;
        loadStep++;
        repaint();
        levelNumImage = null;
        loadStep++;
        repaint();
        scoreLineImage = null;
        loadStep++;
        repaint();
        scoreNumImage = null;
        loadStep++;
        repaint();
        boomImage = null;
        loadStep++;
        repaint();
        comboImage = null;
        loadStep++;
        repaint();
        correctImage = null;
        loadStep++;
        repaint();
        wrongImage = null;
        loadStep++;
        repaint();
    }

    /**
     * Puts the round back to its start and sets the time limit and slot count for `level`. A level
     * outside 0–9 matches no case, so timeMax and slotCount keep their previous values.
     */
    private void resetRound() {
        tick = 0;
        flashTimer = 0;
        cursor = 0;
        scroll = -1;
        step = 0;
        switch (level) {
            case 0:
                timeMax = timeLeft = 100;
                slotCount = 3;
                break;
            case 1:
                timeMax = timeLeft = 100;
                slotCount = 4;
                break;
            case 2:
                timeMax = timeLeft = 120;
                slotCount = 4;
                break;
            case 3:
                timeMax = timeLeft = 150;
                slotCount = 5;
                break;
            case 4:
                timeMax = timeLeft = 200;
                slotCount = 5;
                break;
            case 5:
                timeMax = timeLeft = 200;
                slotCount = 6;
                break;
            case 6:
                timeMax = timeLeft = 250;
                slotCount = 6;
                break;
            case 7:
                timeMax = timeLeft = 300;
                slotCount = 7;
                break;
            case 8:
                timeMax = timeLeft = 300;
                slotCount = 7;
                break;
            case 9:
                timeMax = timeLeft = 200;
                slotCount = 7;
        }
        // Both arrays are rebuilt at the new slot count, because slotCount changes between levels.
        answers = null;
        answers = new int[slotCount];
        targets = null;
        targets = new int[slotCount];
        // Each target is drawn on its own from 0 to slotCount − 1; for example, level 0 might give
        // {2, 0, 2}.
        for (int i = 0; i < targets.length; i++) {
            targets[i] = randomIndex(slotCount);
        }
        // All seven optional body layers and three lives come back on every reset. Callers that
        // need to keep lives save and restore them around the call.
        visibleParts = 7;
        lives = 3;
        awaitingInput = true;
        answerCorrect = false;
    }

    /**
     * The remainder of nextInt() % bound lies between −bound and bound, exclusive. Taking the
     * absolute value maps it into [0, bound); for example, −7 % 3 = −1 becomes 1.
     */
    private int randomIndex(int bound) {
        return Math.abs(random.nextInt() % bound); // 返回[0,bound)间的随机数
    }

    /**
     * The layout is fixed to a 128×128 area whatever the real canvas size. Each frame clears it to
     * white, then draws only the current screen.
     */
    protected final void paint(Graphics g) {
        g.setFont(smallFont);
        g.setClip(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 128);

        switch (screen) {
            case START:
                g.drawImage(menuBg, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0xFF0000);
                // `tick` runs 0–60 on START, so the prompt is hidden on one tick in three and
                // appears to blink.
                if (tick % 3 != 0) {
                    drawOutlinedString(g, "按任意键确定", 64, 64,
                                       Graphics.BOTTOM | Graphics.HCENTER,
                                       0xFFFFFF, 0x000000);

                    drawOutlinedString(g, "开启无限乐趣", 64, 64,
                                       Graphics.TOP | Graphics.HCENTER,
                                       0xFFFFFF, 0x000000);
                }
                // The corner image shows whether all four packs are already loaded.
                if (packCount >= 4) {
                    g.drawImage(moneyImages[1], 0, 128, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(moneyImages[0], 0, 128, Graphics.BOTTOM | Graphics.LEFT);
                }
                return;

            case 10:
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xFFFFFF);
                // The dot count is 3 plus loadStep % 4. For example, loadStep 6 gives 2, so five
                // dots are drawn.
                switch (loadStep % 4) {
                    case 0:
                        g.drawString("读取中...", 25, 50,
                                     Graphics.TOP | Graphics.LEFT);
                        return;

                    case 1:
                        g.drawString("读取中....", 25, 50,
                                     Graphics.TOP | Graphics.LEFT);
                        return;

                    case 2:
                        g.drawString("读取中.....", 25, 50,
                                     Graphics.TOP | Graphics.LEFT);
                        return;

                    case 3:
                        g.drawString("读取中......", 25, 50,
                                     Graphics.TOP | Graphics.LEFT);
                }
                return;

            case HELP:
                g.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;

            // Below tick 10 the level number (level + 1) is shown. At exactly 10 the demo plays
            // each target with the attack animation. Above 10 the GO sign blinks.
            case LEVEL_INTRO:
                drawHud(g); // 背景、头像、数字、成绩、COMBO
                drawSlots(g); // 光标
                if (tick < 10) {
                    drawBody(g);
                    g.drawImage(levelImage, 16, 39,
                                Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, level + 1, 94, 39, 0);
                    return;
                } else {
                    if (tick == 10) {
                        drawMan(g, targets[step]);
                        drawBody(g);
                        if (boomFrame > 0) {
                            drawBoom(g, 25, 37);
                        }
                    } else {
                        drawBody(g);
                        // `goImage` holds two 35-pixel frames side by side. Drawing at x 47 shows
                        // the first and at x 12 the second: tick 14 (14 % 4 = 2) shows the first,
                        // and tick 12 (12 % 4 = 0) the second.
                        g.setClip(47, 47, 35, 35);
                        if (tick % 4 > 1) {
                            g.drawImage(goImage, 47, 47,
                                        Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(goImage, 12, 47,
                                        Graphics.TOP | Graphics.LEFT);
                        }
                        return;
                    }
                }
                return;

            case GAME:
                drawHud(g);
                drawSlots(g);
                // While a correct pick animates, the man drawn is the chosen slot's sprite, and
                // the explosion is added during the hit phase.
                if (answerCorrect) {
                    drawMan(g, answers[step]);
                    drawBody(g);
                    if (boomFrame > 0) {
                        drawBoom(g, 25, 37);
                    }
                } else {
                    drawBody(g);
                }
                drawFeedback(g);
                // submitAnswer sets tick to 8 on a combo, and run counts it down; the combo image
                // shows on the even values, so it blinks four times.
                if (tick > 0) {
                    if (tick % 2 == 0) { // 显示 "Combo" 字样
                        g.drawImage(comboImage, 40, 15, Graphics.TOP | Graphics.LEFT);
                    }
                }
                return;

            case RESULT:
                drawHud(g);
                drawSlots(g);
                drawBody(g);
                drawFeedback(g);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                       Font.SIZE_LARGE));
                // Same result codes as `resultCode`; the message is drawn large, centred just
                // above the middle.
                switch (resultCode) {
                    case 0:
                        drawOutlinedString(g, "时间到",
                                           64, 64,
                                           Graphics.BOTTOM | Graphics.HCENTER,
                                           0xFFFF00, 0xFF0000);
                        return;

                    case 1:
                        drawOutlinedString(g, "失败",
                                           64, 64,
                                           Graphics.BOTTOM | Graphics.HCENTER,
                                           0xFFFF00, 0xFF0000);
                        return;

                    case 2:
                        drawOutlinedString(g, "成功",
                                           64, 64,
                                           Graphics.BOTTOM | Graphics.HCENTER,
                                           0xFFFF00, 0xFF0000);
                }
                return;

            case GAME_OVER:
                g.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;

            case DIALOG:
                g.drawImage(picImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x000000);
                g.fillRect(0, 108, 128, 20);
                g.setColor(0xFFFFFF);
                // One line of the current level's dialog per page; the key handler advances
                // `pageIndex`.
                g.drawString(dialogLines[(level - 1) / 2][pageIndex], 5, 108,
                             Graphics.TOP | Graphics.LEFT);
                return;

            case GAME_WIN:
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xFFFF00);
                g.drawString("YOU WIN", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
                return;

            case PIC:
                g.drawImage(picImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;

            case MENU:
                switch (menuState) {
                    case MAIN_MENU:
                        drawMenu(g);
                        return;

                    case MUSIC_OPTION:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        // The title row is cut from the `menuImages[1]` strip with a 14-pixel clip
                        // at y 10. The visible strip row is 10 minus the draw y, so −18 shows row
                        // 28, the same row drawMenu shows for item 2.
                        g.setClip(39, 10, 50, 14);
                        g.drawImage(menuImages[1], 64, -18, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 128);
                        g.setColor(0xFFFF00);
                        if (soundOn) {
                            g.drawString("声音　　开", 64, 50,
                                         Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("声音　　关", 64, 50,
                                         Graphics.TOP | Graphics.HCENTER);
                        }
                        g.drawImage(confirmImage, 0, 128, Graphics.BOTTOM
                                    | Graphics.LEFT);
                        return;

                    case SCORE_DISPLAY:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        g.setClip(39, 10, 50, 14);
                        g.drawImage(menuImages[1], 64, -46, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 128);
                        drawScores(g);
                        g.drawImage(backImage, 128, 128, Graphics.BOTTOM |
                                    Graphics.RIGHT);
                        return;

                    case INSTRUCTIONS:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        g.setClip(39, 10, 50, 14);
                        g.drawImage(menuImages[1], 64, -32, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 128);
                        g.setColor(0xFFFF00);
                        for (int i = 0;
                                i < storyLines[pageIndex].length; i++) {
                            g.drawString(storyLines[pageIndex][i], 0,
                                         25 + i * 15, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawString((pageIndex + 1) + "/" + storyLines.length,
                                     128, 113, Graphics.BOTTOM |
                                     Graphics.RIGHT);
                        g.drawImage(confirmImage, 0, 128, Graphics.BOTTOM |
                                    Graphics.LEFT);
                        g.drawImage(backImage, 128, 128, Graphics.BOTTOM |
                                    Graphics.RIGHT);
                        return;

                    // Both choices are drawn in white first, then the chosen one is drawn again in
                    // yellow over it.
                    case 4:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                        g.setColor(0xFFFFFF);
                        g.drawString("开始新游戏", 64, 40, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("读取自动存档", 64, 60, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xFFFF00);
                        switch (menuCursor) {
                            case 6:
                                g.drawString("开始新游戏", 64, 40, Graphics.TOP | Graphics.HCENTER);
                                return;

                            case 7:
                                g.drawString("读取自动存档", 64, 60, Graphics.TOP | Graphics.HCENTER);
                                return;
                        }
                        return;
                    default:
                        return;
                }

            case PAUSE:
                drawHud(g);
                drawSlots(g);
                if (answerCorrect) {
                    drawMan(g, answers[step]);
                    drawBody(g);
                    if (boomFrame > 0) {
                        drawBoom(g, 25, 37);
                    }
                } else {
                    drawBody(g);
                }
                drawFeedback(g);
                if (tick > 0) {
                    if (tick % 2 == 0) {
                        g.drawImage(comboImage, 40, 15,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The paused play view is drawn exactly like GAME, with the pause banner on top.
                drawOutlinedString(g, "游戏暂停中",
                                   64, 64,
                                   Graphics.BOTTOM | Graphics.HCENTER,
                                   0xFFFF00, 0xFF0000);
                return;

            case SMS_NOTICE:
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xFFFFFF);
                g.drawString("系统将四次发送文", 64, 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("字短信，请连续按", 64, 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定键，即可开始", 64, 45, Graphics.TOP | Graphics.HCENTER);
                g.drawString("精彩游戏，要有耐", 64, 60, Graphics.TOP | Graphics.HCENTER);
                g.drawString("心哦！", 64, 75, Graphics.TOP | Graphics.HCENTER);
                return;
        }
    }

    /**
     * Every answered step draws its mark at the same spot, so the mark of the latest step (step −
     * 1) is painted last and ends up on top.
     */
    private void drawFeedback(Graphics g) {
        if (flashTimer > 0 && flashTimer % 2 == 0) { // 如果正在显示输出结果标志，则
            for (int i = 0; i < step; i++) { // 输出OX标志
                if (answers[i] == targets[i]) {
                    g.drawImage(correctImage, 128, 15, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawImage(wrongImage, 128, 15, Graphics.RIGHT | Graphics.TOP);
                }
            }
            return;
        }
    }

    /**
     * The highlight is one 14-pixel row of the strip, shown through a clip at y 103; the visible
     * row is 103 minus the draw y. Item 1 therefore shows row 0, item 0 row 14, item 2 row 28,
     * item 4 row 42, item 3 row 56 and item 5 row 70.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(39, 103, 50, 14);
        switch (menuCursor) {
        case 0:
            g.drawImage(menuImages[1], 64, 89, Graphics.TOP | Graphics.HCENTER);
                return;

        case 1:
            g.drawImage(menuImages[1], 64, 103, Graphics.TOP | Graphics.HCENTER);
                return;

        case 2:
            g.drawImage(menuImages[1], 64, 75, Graphics.TOP | Graphics.HCENTER);
                return;

        case 3:
            g.drawImage(menuImages[1], 64, 47, Graphics.TOP | Graphics.HCENTER);
                return;

        case 4:
            g.drawImage(menuImages[1], 64, 61, Graphics.TOP | Graphics.HCENTER);
                return;

        case 5:
            g.drawImage(menuImages[1], 64, 33, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The scene image is shifted up 35 pixels behind the status area at the top. The head
     * background is anchored to the bottom edge.
     */
    private void drawHud(Graphics g) {
        g.setColor(0x000000); // 状态区背景
        g.fillRect(0, 0, 128, 128);
        g.drawImage(sceneImage, 0, -35, Graphics.LEFT | Graphics.TOP);
        g.drawImage(headBg, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        // The time bar is clipped to a share of 128 pixels. For example, 50 of 100 left gives 50 ×
        // 128 / 100 = 64 pixels.
        g.setClip(0, 87, timeLeft * 128 / timeMax, 6); // 时间条
        g.drawImage(timelineImage, 0, 87, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 128, 128);
        // Lives and score are drawn right to left from the given x, so a larger number grows
        // leftwards.
        drawNumber(g, lives, 70, 2, 1); // 剩余生命
        g.setColor(0xFFFF00); // 状态区提示语
        g.drawString("COMBO : " + combo, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(scoreLineImage, 128, 0, Graphics.RIGHT | Graphics.TOP);
        drawNumber(g, score, 117, 2, 1); // 成绩数字
    }

    /**
     * Only slots whose x from 9 + 28·(i − scroll) lies within 0–120 are drawn; that allows
     * positions 0–3. With scroll 0, for example, slot 4 would sit at x 121 and is skipped.
     */
    private void drawSlots(Graphics g) {
        for (int i = 0; i < slotCount; i++) {
            if (9 + 28 * (i - scroll) >= 0 && 9 + 28 * (i - scroll) <= 120) {
                g.setClip(9 + 28 * (i - scroll), 98, 25, 25);
                g.drawImage(manHeadImage, 9 + 3 * i - scroll * 28, 98,
                            Graphics.LEFT | Graphics.TOP); // 男人头
            }
        }
        g.setClip(0, 0, 128, 128);
        // The cursor frame uses the same position formula as the slots, so it stays on the
        // highlighted slot as `scroll` changes.
        g.drawImage(targetImage, 9 + 28 * (cursor - scroll), 98, Graphics.LEFT
                    | Graphics.TOP); // 光标
     }
     /**
      * The whole figure shifts 2 pixels left on the hit frame (animFrame 3). The head, body and
      * `bodyParts[1]` are always drawn.
      */
     private void drawBody(Graphics g) {
         int gx = 5;
         if (animFrame == 3) { // 调整女主角图片位置
             gx = 3;
         }

     g.drawImage(bodyParts[0], gx, 24, Graphics.LEFT | Graphics.TOP);
     g.drawImage(bodyImage, gx, 25, Graphics.LEFT | Graphics.TOP);
     g.drawImage(bodyParts[1], gx, 42, Graphics.LEFT | Graphics.TOP);

     // Each optional layer needs visibleParts to exceed its rank, so lowering the count removes
     // the last-drawn layer first. At 6, `bodyParts[8]` disappears; at 0, only the base three
     // remain.
     if (visibleParts > 0) {
     g.drawImage(bodyParts[2], gx, 54, Graphics.LEFT | Graphics.TOP);
     }

     if (visibleParts > 1) {
     g.drawImage(bodyParts[3], gx, 53, Graphics.LEFT | Graphics.TOP);
     }

     if (visibleParts > 2) {
     g.drawImage(bodyParts[4], gx, 39, Graphics.LEFT | Graphics.TOP);
     }

     if (visibleParts > 3) {
     g.drawImage(bodyParts[5], gx + 31, 85, Graphics.BOTTOM
                     | Graphics.RIGHT);
     }

     if (visibleParts > 4) {
     g.drawImage(bodyParts[6], gx, 25, Graphics.LEFT | Graphics.TOP);
     }

     if (visibleParts > 5) {
     g.drawImage(bodyParts[7], gx, 22, Graphics.LEFT | Graphics.TOP);
     }

     if (visibleParts > 6) {
     g.drawImage(bodyParts[8], gx, 32, Graphics.LEFT | Graphics.TOP);
     }
     }

    private void drawMan(Graphics g, int choice) {
        // Folds phases 0–5 into frames 0,1,2,3,1,0, so the man moves in and then back out along
        // the same path. The x position 73 − 16·frame runs from 73 down to 25.
        int frame = (animFrame > 3) ? 5 - animFrame : animFrame;
        // `manImage` is a horizontal strip of seven figures with widths 48, 34, 41, 30, 24, 28 and
        // 39. Each one's offset is the sum of the widths before it; for example, choice 2 starts
        // at 48 + 34 = 82. A choice of 7 or more draws nothing.
        switch (choice) {
        case 0:
            g.setClip(73 - frame * 16, 25, 48, 62);
            g.drawImage(manImage, 73 - frame * 16, 25,
                        Graphics.LEFT | Graphics.TOP);
            break;

        case 1:
            g.setClip(73 - frame * 16, 25, 34, 62);
            g.drawImage(manImage, 73 - frame * 16 - 48, 25,
                        Graphics.LEFT | Graphics.TOP);
            break;

        case 2:
            g.setClip(73 - frame * 16, 25, 41, 62);
            g.drawImage(manImage, 73 - frame * 16 - 82, 25,
                        Graphics.LEFT | Graphics.TOP);
            break;

        case 3:
            g.setClip(73 - frame * 16, 25, 30, 62);
            g.drawImage(manImage, 73 - frame * 16 - 123, 25,
                        Graphics.LEFT | Graphics.TOP);
            break;

        case 4:
            g.setClip(73 - frame * 16, 25, 24, 62);
            g.drawImage(manImage, 73 - frame * 16 - 153, 25,
                        Graphics.LEFT | Graphics.TOP);
            break;

        case 5:
            g.setClip(73 - frame * 16, 25, 28, 62);
            g.drawImage(manImage, 73 - frame * 16 - 177, 25,
                        Graphics.LEFT | Graphics.TOP);
            break;

        case 6:
            g.setClip(73 - frame * 16, 25, 39, 62);
            g.drawImage(manImage, 73 - frame * 16 - 205, 25,
                        Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * `boomImage` holds four frames with widths 20, 29, 31 and 36 at offsets 0, 20, 49 and 80. The
     * clip shows just the current frame at (x, y).
     */
    private void drawBoom(Graphics g, int x, int y) {
        switch (boomFrame) {
        case 1:
            g.setClip(x, y, 20, 35);
            g.drawImage(boomImage, x,
                        y, Graphics.LEFT | Graphics.TOP);
            break;

        case 2:
            g.setClip(x, y, 29, 35);
            g.drawImage(boomImage, x - 20,
                        y, Graphics.LEFT | Graphics.TOP);
            break;

        case 3:
            g.setClip(x, y, 31, 35);
            g.drawImage(boomImage, x - 49,
                        y, Graphics.LEFT | Graphics.TOP);
            break;

        case 4:
            g.setClip(x, y, 36, 35);
            g.drawImage(boomImage, x - 80,
                        y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 128, 128);
    }

    // 从右向左逐位绘制数字
    private void drawNumber(Graphics g, int n, int x, int y, int which) {
        // Type 0 uses the large 18×25 digit strip for the level; any other value uses the small
        // 7×10 strip for lives and score.
        int m;
        int index = 0, px, py;
        Image img;
        switch (which) {
        case 0:
            img = levelNumImage;
            px = 18;
            py = 25;
            break;

        default:
            img = scoreNumImage;
            px = 7;
            py = 10;
        }
        // Each pass takes the lowest digit and shows its cell from the digit strip one cell
        // further left. For n = 125 with x = 117 and px = 7, the digits are 5 at 117, 2 at 110 and
        // 1 at 103. The do-while makes 0 draw a single digit.
        do {
            m = n % 10;
            n /= 10;
            g.setClip(x - index * px, y, px, py);
            g.drawImage(img, x - index * px - m * px, y,
                        Graphics.LEFT | Graphics.TOP);
            index++;
        } while (n > 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Key codes are handled per screen. Codes listed together in one case group all do the same
     * thing, and any code not listed on a screen is ignored.
     */
    protected final void keyPressed(int keyCode) {
        switch (screen) {
        case START:
            switch (keyCode) {
            // These two codes on the start screen end the loop, and with it the application.
            case -7:
            case 22:
                exiting = true;
                return;

            default:
                // All packs are already there, so the menu opens straight away through the
                // transition.
                if (packCount >= 4) {
                    prevScreen = START;
                    screen = 10;
                    nextScreen = MENU;
                    tick = 0;
                    return;
                }
                cancelled = false;
                // A new loader is made for each attempt; the thread below asks it for packs
                // packCount + 1 up to 4.
                levelLoader = new LevelLoader(midlet, "/game.png");
                Thread thread = new Thread() {
                    // Loader thread. It loads pack packCount+1 until packCount reaches 4, storing
                    // the count after each success so a later start resumes from the next pack. A
                    // false result is turned into an exception that ends the loop. The screen is
                    // then set from this thread, not from the run loop.
                    public synchronized void run() {
                        try {
                            while (packCount < 4 && !cancelled) {
                                if (!levelLoader.loadPack(packCount
                                        + 1, true)) {
                                    throw new Exception();
                                }
                                packCount++;
                                storePackCount();
                            }
                        } catch (Exception e) {
                        }
                        if (cancelled) { // 取消
                            screen = START;
                            return;
                        }
                        // All packs are present, so it moves to the menu through the transition
                        // state, like the packCount >= 4 branch of the START key handler.
                        if (packCount >= 4) { // 完成
                            prevScreen = START;
                            screen = 10;
                            nextScreen = MENU;
                            tick = 0;
                            return;
                        }
                        screen = START; // 失败
                    }
                };
                // The notice is set first, so a loader that finishes at once is not overwritten.
                screen = SMS_NOTICE;
                tick = 0;
                thread.start();
                return;
            }

        // Input is ignored while a transition is in progress.
        case 10:
            return;

        case HELP:
            switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 20:
            case 21:
            case 22:
            case KEY_NUM5:
                // Going through the transition frees `sceneImage` (the help picture) before
                // loadGameImages fills the same field with the play scene.
                prevScreen = HELP;
                screen = 10;
                nextScreen = LEVEL_INTRO;
                return;
            default:
                return;
            }

        case LEVEL_INTRO:
            // Keys are ignored until the demo is over and the GO sign shows (tick above 10).
            if (tick <= 10) {
                return;
            }
            switch (keyCode) {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // Tick is cleared so the combo flash starts off when play begins.
                tick = 0;
                screen = GAME;
            }
            return;

        case GAME:
            switch (keyCode) {
            case -7: // 暂停
            case 22:
                stopMusic();
                screen = PAUSE;
                return;

            case -6: // 主菜单
            case 21:
                // Marking the game as resumed keeps the round intact when it is later reloaded,
                // and lets the menu offer item 0 to return to it.
                resumed = true;
                prevScreen = GAME;
                screen = 10;
                nextScreen = MENU;
                return;

            case -5:
            case 20:
            case KEY_NUM5: // 中键
                // The select keys are ignored while a correct pick is still animating.
                if (awaitingInput) {
                    submitAnswer(cursor);
                }
                return;

            case -4:
            case 5:
            case KEY_NUM6:
                // The cursor stops at the last slot. Scrolling keeps it at no more than position
                // 2: starting from scroll −1, cursor 2 sits at position 3, so scroll goes to 0.
                if (cursor < slotCount - 1) {
                    cursor++;
                    if (cursor - scroll > 2) {
                        scroll++;
                    }
                }
                break;

            case -3:
            case 2:
            case KEY_NUM4:
                // When moving left, the view scrolls back once the cursor would reach position 0,
                // so it stays at position 1 or more while earlier slots exist.
                if (cursor > 0) {
                    cursor--;
                    if (cursor - scroll < 1) {
                        scroll--;
                    }
                }
                break;
            }
            return;

        case RESULT:
            // Any key ends the result wait at once, because the loop moves on once tick reaches
            // 30.
            tick = 30;
            return;

        case GAME_OVER:
            switch (keyCode) {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // Skips the rest of the game-over wait, which ends at tick 40 in the loop.
                tick = 40;
                return;
            default:
                return;
            }

        case DIALOG:
            switch (keyCode) {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // After the last line of the current dialog, play goes on to the next level. Once
                // `level` is above 9, the win screen follows instead.
                pageIndex++;
                if (pageIndex >= dialogLines[(level - 1) / 2].length) {
                    pageIndex = 0;
                    tick = 0;
                    if (level > 9) {
                        prevScreen = DIALOG;
                        screen = 10;
                        nextScreen = GAME_WIN;
                        return;
                    }
                    prevScreen = DIALOG;
                    screen = 10;
                    nextScreen = LEVEL_INTRO;
                }
                return;
            default:
                return;
            }

        case GAME_WIN:
            switch (keyCode) {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                // Skips the rest of the 50-tick wait for this screen; the PIC case below does the
                // same.
                tick = 50;
                return;
            default:
                return;
            }

        case PIC:
            switch (keyCode) {
            case -6:
            case -5:
            case 20:
            case 21:
            case KEY_NUM5:
                tick = 50;
                return;
            default:
                return;
            }

        case MENU:
            switch (menuState) {
            case MAIN_MENU:
                switch (keyCode) {
                case -6:
                case -5:
                case 20:
                case 21:
                case KEY_NUM5:
                    switch (menuCursor) {
                    // Item 0 returns to the paused game. Since `resumed` is still true,
                    // loadGameImages keeps the round as it was.
                    case 0:
                        prevScreen = MENU;
                        screen = 10;
                        nextScreen = GAME;
                        return;

                    case 1:
                        // The new/load choice is offered only when the "street" progress store
                        // exists; otherwise a new game starts at once from the help screen.
                        if (hasRecordStore("street")) { // 有存档时先选择新游戏或读档
                            menuState = 4;
                            menuCursor = 6;
                            return;
                        }
                        resumed = false;
                        level = 0;
                        score = 0;
                        combo = 0;
                        prevScreen = MENU;
                        screen = 10;
                        nextScreen = HELP;
                        return;

                    case 2:
                        menuState = MUSIC_OPTION;
                        return;

                    case 3:
                        menuState = SCORE_DISPLAY;
                        return;

                    case 4:
                        menuState = INSTRUCTIONS;
                        return;

                    case 5:
                        // Setting exiting ends the run loop, which then exits the application.
                        exiting = true;
                        break;
                    }
                    return;

                case -4:
                case -2:
                case 5:
                case 6:
                case KEY_NUM6:
                case KEY_NUM8:
                    // The cursor wraps over items 0–5 when a game can be continued, and over 1–5
                    // otherwise, so item 0 cannot be reached without a game to go back to.
                    menuCursor++;
                    if (resumed) {
                        if (menuCursor > 5) {
                            menuCursor = 0;
                        }
                    } else if (menuCursor > 5) {
                        menuCursor = 1;
                    }
                    break;

                case -3:
                case -1:
                case 1:
                case 2:
                case KEY_NUM2:
                case KEY_NUM4:
                    menuCursor--;
                    if (resumed) {
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                    } else if (menuCursor < 1) {
                        menuCursor = 5;
                    }
                    break;
                }
                break;

            case MUSIC_OPTION:
                switch (keyCode) {
                case -6:
                case -5:
                case 20:
                case 21:
                case KEY_NUM5:
                    menuState = MAIN_MENU;
                    return;

                case -4:
                case -3:
                case -2:
                case -1:
                case 1:
                case 2:
                case 5:
                case 6:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    // Only the flag changes here; its effect comes when startMusic is next called,
                    // which checks it.
                    soundOn = !soundOn;
                    break;
                }
                break;

            case SCORE_DISPLAY:
                switch (keyCode) {
                case -7:
                case 22:
                    menuState = MAIN_MENU;
                    return;
                }
                break;

            case INSTRUCTIONS:
                switch (keyCode) {
                case -7:
                case -6:
                case 21:
                case 22:
                    menuState = MAIN_MENU;
                    pageIndex = 0;
                    return;

                case -4:
                case -2:
                case 5:
                case 6:
                case KEY_NUM6:
                case KEY_NUM8:
                    pageIndex++;
                    // Pages wrap both ways; with four pages, going forward from page index 3 gives
                    // 0.
                    if (pageIndex > storyLines.length - 1) {
                        pageIndex = 0;
                    }
                    break;

                case -3:
                case -1:
                case 1:
                case 2:
                case KEY_NUM2:
                case KEY_NUM4:
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = storyLines.length - 1;
                    }
                    break;
                }
                break;

            case 4:
                switch (keyCode) {
                case -7:
                case 22:
                    menuState = MAIN_MENU;
                    // Going back leaves the cursor on the new-game item, where this page was
                    // opened from.
                    menuCursor = 1;
                    return;

                case -6:
                case -5:
                case 20:
                case 21:
                case KEY_NUM5:
                    switch (menuCursor) {
                    case 6:
                        resumed = false;
                        level = 0;
                        score = 0;
                        combo = 0;
                        prevScreen = MENU;
                        screen = 10;
                        nextScreen = HELP;
                        return;

                    case 7:
                        resumed = false;
                        // The saved level, score and combo are read before the transition.
                        // `resumed` is false, so loadGameImages then starts a fresh round at that
                        // level.
                        loadProgress();
                        prevScreen = MENU;
                        screen = 10;
                        nextScreen = LEVEL_INTRO;
                        break;
                    }
                    return;

                case -2:
                case 6:
                case KEY_NUM8:
                    menuCursor++;
                    // Only the values 6 and 7 are used here, so both directions simply toggle
                    // between the two choices.
                    if (menuCursor > 7) {
                        menuCursor = 6;
                    }
                    break;

                case -1:
                case 1:
                case KEY_NUM2:
                    menuCursor--;
                    if (menuCursor < 6) {
                        menuCursor = 7;
                    }
                    break;
                }
                break;
            }
            return;

        case PAUSE:
            switch (keyCode) {
            case -7:
            case 22:
                // startMusic still checks soundOn, so a muted game stays silent on resume.
                startMusic();
                screen = GAME;
                return;
            default:
                return;
            }

        case SMS_NOTICE:
            switch (keyCode) {
            case -7:
            case 22:
                // The loader loop sees the flag before its next pack and then puts the screen back
                // to START itself.
                cancelled = true;
                screen = START;
                return;
            default:
                return;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
    }

    /**
     * Stores the pick for the current step. A wrong pick moves to the next step at once. A right
     * pick waits for the animation in updateRound to advance the step.
     */
    private void submitAnswer(int choice) {

        answers[step] = choice;
        awaitingInput = false;

        if (answers[step] == targets[step]) { // 回答正确
            answerCorrect = true;
            // A right pick gives 20. If the step before was also right, it gives 50 more and one
            // combo. Three combos give an extra life and start the combo count again.
            score += 20;
            // For example, with four right picks from step 0, the scores are 20, then 70, 70, 70.
            // The combo count goes 1, 2, 3, and the third one adds a life.
            if (step > 0 && answers[step - 1] == targets[step - 1]) {
                combo++;
                score += 50;
                tick = 8;
                if (combo == 3) {
                    combo = 0;
                    lives++;
                }
            }
        } else {
            step++;
            // No animation follows a wrong pick; the O/X flash starts and input is taken again at
            // once.
            flashTimer = 12;
            answerCorrect = false;
            awaitingInput = true;
        }
    }

    /**
     * Called once per GAME tick. It advances a running attack animation, or checks a finished
     * sequence; then it counts down the timers and the clock.
     */
    private void updateRound() {
        if (answerCorrect) {
            // A correct pick runs: three ticks in, five ticks at the hit (the explosion frames 1–4
            // and then one layer removed), one tick out, and one tick to move to the next step.
            // That is ten ticks in all.
            if (animFrame < 3) {
                animFrame++; // 动画显示阶段
            } else {
                if (animFrame == 3) {
                    if (++boomFrame > 4) { // 抽打画面
                        visibleParts--;
                        boomFrame = 0;
                        animFrame++;
                    }
                } else {
                    if (animFrame < 5) {
                        animFrame++; // 归整画面
                    } else {
                        animFrame = 0;
                        step++; // 换人
                        flashTimer = 12;
                        answerCorrect = false;
                        awaitingInput = true;
                    }
                }
            }
        } else if (step >= slotCount) {

            boolean finished = true;

            for (int i = 0; i < slotCount; i++) {
                if (answers[i] != targets[i]) {
                    finished = false;
                    break;
                }
            }
            if (finished) { // 全部正确
                resultCode = 2;
                tick = 0;
                screen = RESULT;
                return;
            } else { // 有错误
                lives--;
                resultCode = 1;
                tick = 0;
                screen = RESULT;
                return;
            }
        }
        // The clock also runs down during the animation, because the animating branch does not
        // return early.
        if (tick > 0) {
            tick--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        timeLeft--;
        // Time runs out on the tick that takes timeLeft below zero; with timeMax 100, that is the
        // 101st tick.
        if (timeLeft < 0) {
            resultCode = 0; // 时间到
            tick = 0;
            screen = RESULT;
        }
    }

    /**
     * Drives LEVEL_INTRO. Tick counts from 0 to 10 while the level number shows, then stays at 10
     * while each target plays through the attack animation. After that it cycles 11–51 for the
     * blinking GO sign.
     */
    private void updateAnim() {
        if (tick < 10) {
            tick++;
        } else if (tick == 10) {
            if (animFrame < 3) {
                animFrame++;
            } else {
                if (animFrame == 3) {
                    if (++boomFrame > 4) {
                        visibleParts--;
                        boomFrame = 0;
                        animFrame++;
                    }
                } else {
                    if (animFrame < 5) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                        // After the last demo target, the step and body layers are reset for play,
                        // and tick moves past 10 to start the GO phase.
                        if (++step >= targets.length) {
                            step = 0;
                            tick++;
                            visibleParts = 7;
                        }
                    }
                }
            }
        } else {
            tick++;
            if (tick > 51) {
                tick = 11;
            }
        }
    }

    /**
     * Each pass updates the current screen, asks for a repaint, then sleeps for what remains of
     * 100 ms; a pass that took 30 ms sleeps 70 ms. Once the loop ends, the application exits.
     */
    public final void run() {
        while (!exiting) {
            long lastTime = System.currentTimeMillis();
            switch (screen) {
                case START:
                    if (tick < 60) {
                        tick++;
                    } else {
                        tick = 0;
                    }
                    break;

                // One pass does the whole transition. Frees come before loads so the two image
                // sets are not held at once. The repaints in between show loading progress.
                case 10:
                    // 之前场景的结束
                    switch (prevScreen) {
                        case START:
                            releaseMenuImages();
                            break;

                        case HELP:
                            sceneImage = null;
                            break;

                        case GAME:
                            releaseGameImages();
                            break;

                        // A result screen still holds the play images, so it is cleaned up the
                        // same way as GAME.
                        case RESULT:
                            releaseGameImages();
                            break;

                        case GAME_OVER:
                            overImage = null;
                            loadStep++;
                            repaint();
                            break;

                        case DIALOG:
                            picImage = null;
                            loadStep++;
                            repaint();
                            break;

                        case MENU:
                            releaseMenuAssets();
                            break;

                        case NAME_WINDOW:
                            // The canvas becomes the current display again before the form and its
                            // commands are dropped.
                            midlet.display.setCurrent(this);
                            nameForm = null;
                            nameField = null;
                            okCommand = null;
                            backCommand = null;
                    }

                    // 下一个场景的准备
                    switch (nextScreen) {
                        case HELP:
                            try {
                                sceneImage = Image.createImage("/help.png");
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            screen = HELP;
                            break;

                        case LEVEL_INTRO:
                            // LEVEL_INTRO and GAME both load the full play set and start the
                            // music; a new round is made only when `resumed` is false.
                            loadGameImages();
                            startMusic();
                            screen = LEVEL_INTRO;
                            break;

                        case GAME:
                            loadGameImages();
                            startMusic();
                            screen = GAME;
                            break;

                        case RESULT:
                            screen = RESULT;
                            break;

                        case GAME_OVER:
                            try {
                                overImage = Image.createImage("/over.png");
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            screen = GAME_OVER;
                            break;

                        case GAME_WIN:
                            screen = GAME_WIN;
                            break;

                        case PIC:
                            // Even levels alternate between two pictures: level 2 gives 2 / 2 % 2
                            // + 1 = 2, and level 4 gives 1.
                            int picIndex = level / 2 % 2 + 1;
                            try {
                                picImage = Image.createImage("/pic" + picIndex +
                                        ".png");
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            screen = PIC;
                            break;

                        case MENU:
                            loadMenuAssets();
                            screen = MENU;
                            menuState = MAIN_MENU;
                            // The menu cursor starts on item 0 when a game can be continued, else
                            // on item 1.
                            if (resumed) {
                                menuCursor = 0;
                            } else {
                                menuCursor = 1;
                            }
                            break;

                        case NAME_WINDOW:
                            nameForm = new Form("请输入姓名");
                            // A text field of at most four characters with default text. The
                            // display switches to the form, and commandAction later starts the way
                            // back to the menu.
                            nameField = new TextField("请输入姓名", "AAAA", 4,
                                                      TextField.ANY);
                            okCommand = new Command("确定", Command.OK, 1);
                            backCommand = new Command("返回", Command.CANCEL, 1);
                            nameForm.append(nameField);
                            nameForm.addCommand(okCommand);
                            nameForm.addCommand(backCommand);
                            nameForm.setCommandListener(this);
                            screen = NAME_WINDOW;
                            midlet.display.setCurrent(nameForm);
                    }
                    loadStep = 0;
                    break;

                case LEVEL_INTRO:
                    updateAnim();
                    break;

                case GAME:
                    updateRound();
                    break;

                case RESULT:
                    // The result shows for 30 ticks, about three seconds, unless a key sets tick
                    // to 30 first.
                    if (tick < 30) {
                        tick++;
                    } else {
                        switch (resultCode) {
                            case 0:
                                // Time up keeps the lives left, as a failure does.
                                int kept = lives;
                                resetRound();
                                lives = kept;
                                screen = LEVEL_INTRO;
                                break;

                            case 1:
                                // Lives were already lowered in updateRound; they are kept across
                                // resetRound. At zero, the game-over screen is reached through the
                                // transition that frees the play images.
                                int tmp = lives;
                                resetRound();
                                lives = tmp;
                                if (lives <= 0) {
                                    tick = 0;
                                    prevScreen = GAME;
                                    screen = 10;
                                    nextScreen = GAME_OVER;
                                } else {
                                    // A retry goes straight back to the intro with the images
                                    // still loaded and a new random sequence.
                                    screen = LEVEL_INTRO;
                                }
                                break;

                            case 2:
                                resumed = false;
                                // The next level is saved at once. When it is even, the body image
                                // set changes (level / 2 rises), so the play images are freed and
                                // the picture and dialog screens come first. When it is odd, play
                                // goes on with the same images.
                                level++;
                                saveProgress();
                                if (level % 2 == 0) {
                                    prevScreen = GAME;
                                    screen = 10;
                                    nextScreen = PIC;
                                } else {
                                    resetRound();
                                    screen = LEVEL_INTRO;
                                }
                        }
                    }
                    break;

                case GAME_OVER:
                    tick++;
                    // After 40 ticks, a player who cleared at least one level goes to name entry;
                    // otherwise the game returns to the menu.
                    if (tick >= 40) {
                        if (level > 0) {
                            prevScreen = GAME_OVER;
                            screen = 10;
                            nextScreen = NAME_WINDOW;
                        } else {
                            resumed = false;
                            prevScreen = GAME_OVER;
                            screen = 10;
                            nextScreen = MENU;
                        }
                    }
                    break;

                case GAME_WIN:
                    tick++;
                    if (tick >= 50) {
                        tick = 0;
                        prevScreen = GAME_WIN;
                        screen = 10;
                        nextScreen = NAME_WINDOW;
                    }
                    break;

                case PIC:
                    tick++;
                    // After 50 ticks, the picture gives way to its dialog, which reuses
                    // `picImage`; the dialog's own transition frees it.
                    if (tick >= 50) {
                        tick = 0;
                        screen = DIALOG;
                    }
                    break;
            }
            repaint();

            long consumedTime = System.currentTimeMillis() - lastTime;

            if (consumedTime < 100) {
                try {
                    Thread.sleep(100 - consumedTime);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        exitApp();
    }

    // 存取自动存档
    private void saveProgress() {
        // Keeps one record in "street": three ints for level, score and combo. A level above 9 is
        // stored as 9, so a loaded game always falls within resetRound's cases.
        try {
            store = RecordStore.openRecordStore("street", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(baos);
            if (level > 9) {
                writer.writeInt(9);
            } else {
                writer.writeInt(level);
            }
            writer.writeInt(score);
            writer.writeInt(combo);

            byte input[] = baos.toByteArray();
            // An empty store gets its first record; otherwise record 1 is overwritten, so there is
            // never more than one save.
            if (store.getNumRecords() == 0) {
                store.addRecord(input, 0, input.length);
            } else {
                store.setRecord(1, input, 0, input.length);
            }
            writer.close();
            store.closeRecordStore();
        } catch (Exception re) {
            re.printStackTrace();
        }
        store = null;
    }

    /**
     * Opens the store without creating it. If it cannot be opened, the exception is printed and
     * level, score and combo keep their current values.
     */
    private void loadProgress() {
        try {
            store = RecordStore.openRecordStore("street", false);
            if (store.getNumRecords() == 0) {
                level = 0; // 数据为空，重置进度
                score = 0;
                combo = 0;
            } else {
                byte data[] = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream reader = new DataInputStream(bais);
                // The three ints are read in the order saveProgress writes them.
                level = reader.readInt();
                score = reader.readInt();
                combo = reader.readInt();
                reader.close();
            }
            store.closeRecordStore();
        } catch (Exception re) {
            re.printStackTrace();
        }
        store = null;
    }

    private static boolean hasRecordStore(String name) {
        boolean hasIt = false;
        // The MIDP API returns null here when the suite has no record stores, so that case means
        // "not found".
        String[] listStores = RecordStore.listRecordStores();
        if (listStores == null) {
            return hasIt;
        }
        for (int index = listStores.length - 1; index >= 0; index--) {
            if (listStores[index].equals(name)) {
                hasIt = true;
                break;
            }
        }
        return hasIt;
    }

    /**
     * Draws rows 1–5 from indices 0–4 of the board's names and values, 15 pixels apart, starting
     * at y 30.
     */
    private void drawScores(Graphics g) {
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 5; i++) {
            g.drawString((i + 1) + "", 0, 30 + i * 15, 0);
            g.drawString(scores.names[i], 20, 30 + i * 15, 0);
            g.drawString("" + scores.values[i], 80, 30 + i * 15, 0);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            String name = nameField.getString();
            // An empty or all-space name is refused, and the form stays open.
            if (name.trim().length() <= 0) {
                return;
            }
            // The commands are removed before the board is saved and sent, so a second press
            // cannot submit the score twice while this runs.
            nameForm.removeCommand(okCommand);
            nameForm.removeCommand(backCommand);
            nameForm.append("请稍候!");
            // A new board is made here, the score is added under the entered name, and the board
            // is then saved and sent, in that order, before the menu transition is requested.
            ScoreBoard board = new ScoreBoard();
            board.add(name, score);
            board.save();
            board.send();
            resumed = false;
            prevScreen = NAME_WINDOW;
            screen = 10;
            nextScreen = MENU;
        } else if (c == backCommand) {
            resumed = false;
            prevScreen = NAME_WINDOW;
            screen = 10;
            nextScreen = MENU;
        }
    }

    private void startMusic() {
        if (soundOn && bgPlayer != null) {
            // Only a prefetched player is started; one already playing, or one that failed to set
            // up, is left as it is.
            if (bgPlayer.getState() == Player.PREFETCHED) {
                try {
                    bgPlayer.start();
                } catch (MediaException me) {
                    me.printStackTrace();
                }
            }
        }
    }

    private void stopMusic() {
        if (bgPlayer != null) {
            // Stopping a started player returns it to PREFETCHED under MMAPI, and rewinding to 0
            // makes the next start play the tune from the beginning.
            if (bgPlayer.getState() == Player.STARTED) {
                try {
                    bgPlayer.stop();
                    bgPlayer.setMediaTime(0);
                } catch (MediaException me) {
                    me.printStackTrace();
                }
            }
        }
    }

    private void loadMusic() {
        // The player is realized and prefetched up front so that startMusic only has to start it.
        // A loop count of −1 repeats without end. A failure is printed, and `bgPlayer` may then be
        // null or not prefetched.
        InputStream is = getClass().getResourceAsStream("/bg.mid");
        try {
            bgPlayer = Manager.createPlayer(is, "audio/midi");
            bgPlayer.realize();
            bgPlayer.prefetch();
            bgPlayer.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseMusic() {
        if (bgPlayer == null) {
            return;
        }
        // Closing frees the player; the null then tells the other music helpers that none exists.
        bgPlayer.close();
        bgPlayer = null;
    }

    // 短信发送次数的存取
    private synchronized void loadPackCount() {
        // Only the first byte is used. With no store, packCount keeps its default of 0.
        byte ret[] = accessRecord(true, null, "sms");
        // If the store has no record, accessRecord returns null and packCount keeps its value.
        if (ret != null) {
            packCount = ret[0];
        }
    }

    /**
     * Called from the loader thread after each pack; it writes `packCount` as a one-byte record
     * into the "sms" store.
     */
    public final synchronized void storePackCount() {
        accessRecord(false, new byte[]{
                     packCount}, "sms");
}

    /**
     * One helper reads or writes record 1 of a named store. In read mode it returns record 1, or
     * null when that record is missing or on any error. In write mode it returns null.
     */
    private static byte[] accessRecord(boolean load, byte save[], String name) {
        // Write mode with nothing to write does nothing.
        if (save == null && !load) {
            return null;
        }
        byte ret[] = null;
        // In write mode the store is deleted first. The open below then creates it empty, so the
        // data is always added as a fresh record 1.
        if (!load) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception exception) {
            }
        }
        try {
            // Opening with create set means a read from a store that does not exist makes an empty
            // one and returns null.
            RecordStore rms = RecordStore.openRecordStore(name, true);
            if (rms.getNumRecords() == 0) {
                if (!load) {
                    rms.addRecord(save, 0, save.length);
                }
            } else {
                if (load) {
                    ret = rms.getRecord(1);
                } else {
                    rms.setRecord(1, save, 0, save.length);
                }
            }
            rms.closeRecordStore();
        }
        catch (Exception e) {
        }
        return ret;
}
}
