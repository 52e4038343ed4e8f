/*
 * Runs the game's screens as one integer state machine: render, handleKeyPress and tick each
 * dispatch on state to a draw, key or timer method, and those methods change screen only through
 * setState. setState frees what the old screen loaded, loads what the new one needs and records
 * previousState. For some targets it first only records pendingState and raises pendingTransition,
 * and nothing is drawn or handled until a later call with the same target completes the switch.
 * Play cycles between the tile board (16), a loading bar (14) and a letter-decoding screen (19)
 * that walks wordTable by chapter, level and stage. Speech boxes scripted in pathData appear over
 * several screens, and settings and progress each live as one record in their own RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameScreen {

    /**
     * Board model. It is created only when state 5 is entered, and it is reset and set to null
     * when state 0 is entered.
     */
    private TileMap panel;
    /**
     * Line-break buffer that wrapText fills and drawWrappedText reads. Text screens and speech
     * boxes all wrap into it, so it holds only the string wrapped most recently.
     */
    private short[] lineOffsets = new short[300];
    /**
     * Working copy of string 27 for the intro reveal in state 5. Its letters start scrambled and
     * are replaced by the real ones as textPos advances; it is dropped when state 5 is left.
     */
    private StringBuffer hiddenText;
    public int optionBits;
    /**
     * Highest board levelNumber reached, saved with chapter, level and stage. A value of 0 means
     * no progress: a new game then starts without confirmation and the word screen shows its
     * first-run box.
     */
    public int maxProgress;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean tutorialSeen;
    /**
     * Current screen. It is -1 only before the first tick, which moves to state 4.
     */
    public int state;
    public int phase;
    /**
     * Screen left by the last completed setState. The back key of the help, about, chart, question
     * and settings screens returns here.
     */
    public int previousState;
    public int cursor;
    public int textPos;
    /**
     * Target of the last setState call. It differs from state while a deferred switch waits, and
     * render and handleKeyPress do nothing until the two match.
     */
    public int pendingState;
    /**
     * Index into pathData of the open speech box, or -1 when none is open. While it is set, the
     * board and word screens send keys to advancePath.
     */
    private int activePath;
    /**
     * Even index of the current (layout, text) pair in pathData[activePath].
     */
    private int pathStep;
    /**
     * Line on which the box text starts drawing. advancePath copies pathProgress into it when the
     * text did not fit, which turns the page.
     */
    private int pathDelay;
    /**
     * Last drawWrappedText result for the box: 0 once the last line is visible, otherwise the line
     * where the next page starts.
     */
    private int pathProgress;
    /**
     * Row of wordTable in play.
     */
    private int chapter;
    private int level;
    /**
     * Number of letters of the current scrambled word already decoded. It grows by one on each
     * pass from the word screen to the loading bar.
     */
    private int stage;
    private boolean dirty;
    private boolean atListEnd;
    /**
     * True when the loading bar was entered from the board itself, as in a retry. Entering 16 then
     * opens no level intro box.
     */
    private boolean returnToMap;
    /**
     * Sets where the back key of the more menu (9) returns: 15 when the menu was opened from the
     * game menu, 7 when opened from the main menu.
     */
    private boolean continueGame;
    /**
     * Per-screen timer in milliseconds, advanced with dt. -1 means the count has not started, or
     * on the word screen that letters are hidden. The logo screens store a
     * System.currentTimeMillis start time here instead.
     */
    private long stateTimer;
    private long lastVibration;
    // Each path is a list of (box layout, text offset) pairs, terminated by -1.
    private short[][] pathData = {{1, 0, 0, 1, 1, 2, 0, 3, 1, 5, 0, 6, -1}, {1, 65, 0, 66, -1}, {1, 9, -1}, {0, 7, 1, 8, -1},
            {0, 10, 1, 11, -1}, {1, 12, 0, 13, -1}, {0, 14, 1, 15, -1}, {1, 16, 0, 17, -1}, {1, 27, 0, 28, -1},
            {1, 20, 0, 21, 1, 22, -1}, {0, 18, 1, 19, -1}, {0, 23, 1, 24, 0, 25, 1, 26, -1}, {0, 29, 1, 30, -1},
            {1, 31, 0, 32, -1}, {0, 33, 1, 34, -1}, {0, 35, 1, 36, -1}, {1, 37, -1}, {0, 38, 1, 39, -1},
            {1, 40, 0, 41, -1}, {1, 43, -1}, {0, 44, 1, 45, -1}, {1, 46, 0, 47, 1, 48, -1}, {1, 50, -1},
            {0, 51, 1, 52, -1}, {0, 53, 1, 54, -1}, {0, 55, 1, 56, -1}, {0, 57, 1, 58, 0, 59, 1, 60, -1},
            {0, 62, 1, 63, -1}, {1, 64, -1}};
    /**
     * Each chapter row holds three pairs: a scrambled word at even index 0, 2 or 4, followed by
     * its answer of the same length. level is that even index. The scrambled lengths add up to 51
     * (12 + 13 + 15 + 11), one board level per letter. That is why levelNumber 51 ends the game in
     * handleWordKey.
     */
    public String[][] wordTable = {{"ELAA", "ALEA", "ATCAI", "IACTA", "TES", "EST"},
            {"TIOGOC", "COGITO", "ROGE", "ERGO", "MSU", "SUM"}, {"ROTNAFU", "FORTUNA", "SET", "EST", "ACCEA", "CAECA"},
            {"EN", "NE", "DEEC", "CEDE", "LIMAS", "MALIS"}};
    /**
     * Nonzero while a deferred switch waits. setState sets it to 1 for targets 6, 7, 14, 15, 16
     * and 19 and returns before any cleanup or loading; handleKeyPress ignores keys until it is 0
     * again.
     */
    public int pendingTransition;

    /**
     * Reopens "/intro.mid" into player 3 only when asked, then plays player 3. Entering state 14
     * stops that player, so the main menu reopens the music after a game is quit.
     */
    private void playIntro(boolean forceReload) {
        if (forceReload) {
            GameEngine.openMidi("/intro.mid", 2, 3);
        }
        GameEngine.playSound(3);
    }

    /**
     * Draws string ids as the left and right soft-key labels in sprite record 12, skipping a side
     * passed as -1. Canvases at least 140 high get white text in font mode -1. A canvas exactly
     * 116 high gets a 4-pixel vertical offset that is undone afterwards, and font mode always
     * returns to 0.
     */
    private void drawButtons(int leftLabel, int rightLabel) {
        if (GameEngine.getCanvasHeight() >= 140) {
            GameEngine.setColor(255, 255, 255);
            GameEngine.setFontMode(-1);
        } else if (GameEngine.getCanvasHeight() == 116) {
            GameEngine.setOffset(0, 4);
        }
        if (leftLabel != -1) {
            GameEngine.drawStringAt(leftLabel, 12, 0);
        }
        if (rightLabel != -1) {
            GameEngine.drawStringAt(rightLabel, 12, GameEngine.TEXT_RIGHT);
        }
        GameEngine.setFontMode(0);
        if (GameEngine.getCanvasHeight() == 116) {
            GameEngine.setOffset(0, 0);
        }
    }

    /**
     * Must run before the first tick. It restores or creates settings, restores progress, sets
     * state to -1 so the first tick opens the sound screen (4), and loads the strings and the
     * images that stay loaded.
     */
    public void initGame() {

        // When no settings record can be read, defaults are set and written at once, so later
        // loads succeed.
        if (!loadSettings())
        {
            optionBits = 0;
            soundEnabled = true;
            vibrationEnabled = true;
            tutorialSeen = true;
            GameEngine.setSoundEnabled(true);
            saveSettings();
        }

        // Progress is cleared before loading, so a missing or unreadable record leaves a fresh
        // game.
        stage = 0;
        chapter = 0;
        level = 0;
        maxProgress = 0;
        loadProgress();
        dirty = true;
        state = -1;
        pathStep = -1;
        activePath = -1;
        pathDelay = 0;
        lastVibration = -1L;
        GameEngine.setOffset(0, 0);
        GameEngine.setFontMode(0);

        GameEngine.loadStrings("/str.txt", 200);

        GameEngine.loadImage("/overlay.png", 2);
        GameEngine.loadImage("/chars.png", 10);
        GameEngine.loadImage("/misc.png", 11);
        GameEngine.loadImage("/map01.png", 6);
        GameEngine.loadImage("/map02.png", 9);
    }

    public boolean isStartState() {
        return state == 0;
    }

    /**
     * Draws nothing while a switch is pending.
     */
    public void render() {
        if (pendingState != state) {
            return;
        }

        // States 1 to 5 paint their whole background themselves; every other screen starts on a
        // black canvas.
        switch (state) {
            case 1: // fall through
            case 2: // fall through
            case 3: // fall through
            case 4: // fall through
            case 5:
                break;
            default:
                GameEngine.resetClip();
                GameEngine.drawRectColor(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight(), 0, 0, 0, true);
        }

        switch (state) {
            case 0:
                break;
            case 1: // fall through
            case 2: // fall through
            case 3:
                drawLogo();
                break;
            case 4:
                drawOptions();
                break;
            case 5:
                drawFade();
                break;
            case 6:
                drawSplash();
                break;
            case 7:
                drawMainMenu();
                break;
            case 8:
                drawOptionsMenu();
                break;
            case 9:
                drawMoreMenu();
                break;
            case 10:
                drawHelp();
                break;
            case 11:
                drawChart();
                break;
            case 12:
                drawAbout();
                break;
            case 13:
                drawQuestion();
                break;
            case 14:
                drawProgressBar();
                break;
            case 15:
                drawGameMenu();
                break;
            case 16:
                drawBoard();
                break;
            case 17: // fall through
            case 18:
                break;
            case 19:
                drawWordGrid();
                break;
            case 20:
                drawStory();
                break;
            case 21:
                drawGoodbye();
                break;
            case 22:
                drawLeaderboard();
        }
    }

    /**
     * Keys are dropped while a switch is pending, so one press cannot act on a screen that is
     * being left.
     */
    public void handleKeyPress(int k, int action) {
        if (pendingState != state || pendingTransition != 0) {
            return;
        }
        switch (state) {
            case 1: // fall through
            case 2: // fall through
            case 3:
                advanceLogo(k, action);
                break;
            case 4:
                handleOptions(k, action);
                break;
            case 5:
                skipToMenu(k, action);
                break;
            case 6:
                if (action == 8) {
                    setState(7);
                }
                break;
            case 7:
                handleMainMenu(k, action);
                break;
            case 8:
                handleOptionsMenu(k, action);
                break;
            case 9:
                handleMoreMenu(k, action);
                break;
            case 10:
                handleHelp(k, action);
                break;
            case 11:
                handleChart(k, action);
                break;
            case 12:
                handleAbout(k, action);
                break;
            case 13:
                handleQuestion(k, action);
                break;
            case 14:
                break;
            case 15:
                handleGameMenu(k, action);
                break;
            case 16:
                handleBoardKey(k, action);
                break;
            case 17: // fall through
            case 18:
                break;
            case 19:
                handleWordKey(k, action);
                break;
            case 20:
                handleTap(k, action);
                break;
            case 21:
                handleAnyKey(k, action);
                break;
            case 22:
                handleLeaderboard(k, action);
                break;
        }
    }

    /**
     * Advances only screens with timed behaviour. Unlike render and handleKeyPress, it runs even
     * while a switch is pending.
     */
    public void tick(long now, long dt) {
        switch (state) {
            case -1:
                setState(4);
                break;
            case 1: // fall through
            case 2: // fall through
            case 3:
                tickLogo(dt);
                break;
            case 4:
                break;
            case 5:
                tickTyping(dt);
                break;
            case 6:
                stateTimer += dt;
                if (stateTimer > 3000L) {
                    setState(7);
                    stateTimer = 0L;
                }
                break;
            case 7:
                break;
            case 14:
                tickProgress(dt);
                break;
            case 16:
                tickGameplay(dt);
                break;
            case 17: // fall through
            case 18:
                break;
            case 19:
                tickWord(dt);
                break;
            case 20:
                tickStory(dt);
                break;
            case 21:
                tickTimer(dt);
        }
    }

    /**
     * Completes a switch in order: release what the current state holds, request System.gc, then
     * load and reset for the target. Asking for the current state does nothing. For a deferred
     * target the first call only records it and returns. A later call with the same target skips
     * the recording block and, once pendingTransition is 0, performs the switch. For example,
     * setState(14) from 16 leaves state at 16 until then.
     */
    public void setState(int state)
    {
        if (state == this.state) {
            return;
        }
        dirty = true;
        if (pendingState != state) {
            pendingState = state;
            if ((state == 6 || state == 7 || state == 14 || state == 16 || state == 19 || state == 15)) {
                pendingTransition = 1;
                return;
            }
        }
        if (pendingTransition != 0) {
            return;
        }
        // Cleanup for the state being left. Several cases release image slots that the matching
        // entry case below loads.
        switch (this.state) {
            case 0:
                break;
            case 1: // fall through
            case 2: // fall through
            case 3:
                GameEngine.releaseImage(7);
                break;
            case 4:
                break;
            case 5:
                hiddenText = null;
                break;
            case 6:
                GameEngine.releaseImage(7);
                break;
            case 9:
                // Image 22 stays loaded when the more menu opens help, chart or about, because
                // those return to state 9, and entering 9 loads it only when coming from 7 or 15.
                if (state == 7 || state == 15) {
                    GameEngine.releaseImage(22);
                }
                break;
            case 14:
                GameEngine.releaseImage(8);
                break;
            case 16:
                // Leaving the board frees its tile images and reloads menu images 3 and 4, which
                // entering 16 releases.
                panel.releaseTileImages();
                GameEngine.loadImage("/menu_title.png", 3);
                GameEngine.loadImage("/menu_back.png", 4);
                break;
            case 19:
                GameEngine.releaseImage(12);
                GameEngine.releaseImage(13);
                break;
            case 20:
                GameEngine.releaseImage(8);
        }
        System.gc();
        switch (state) {
            case 0:
                // Entering 0 turns sound off and discards the board.
                GameEngine.setSoundEnabled(false);
                panel.reset();
                panel = null;
                break;
            case 1: // fall through
            case 2: // fall through
            case 3:
                // Logo screens store the wall-clock start time. tickLogo compares
                // System.currentTimeMillis against it instead of adding up dt.
                stateTimer = System.currentTimeMillis();
                GameEngine.loadImageSlot(state == 1 ? "/logo0.png" : state == 2 ? "/logo1.png" : "/logo2.png", 7);
                break;
            case 4:
                GameEngine.loadImageSlot("/snd.png", 7);
                break;
            case 5:
                playIntro(true);
                // Sprite record 52 is widened to the canvas and given the height left below its
                // top edge, and the board is built in that rectangle.
                GameEngine.setSpriteField(52, 2, GameEngine.getCanvasWidth());
                GameEngine.setSpriteField(52, 3, GameEngine.getCanvasHeight() - GameEngine.getSpriteField(52, 1));
                panel = new TileMap();
                panel.initialize(GameEngine.getSpriteField(52, 0), GameEngine.getSpriteField(52, 1), GameEngine.getSpriteField(52, 2), GameEngine.getSpriteField(52, 3));
                phase = 0;
                textPos = 0;
                stateTimer = 0L;
                GameEngine.setFontMode(1);
                // The real string 27 is wrapped here. drawFade then draws the scrambled custom
                // string 1000 with these offsets; it has the same length and keeps every '~' in
                // place.
                GameEngine.wrapText(27, 13, lineOffsets);
                GameEngine.setFontMode(0);

                hiddenText = new StringBuffer(GameEngine.getString(27));
                // Every character except '~' becomes a random code from 65 to 90, the range 'A' to
                // 'Z'.
                for (int i = 0; i < hiddenText.length(); i++) {
                    if (hiddenText.charAt(i) != '~') {
                        hiddenText.setCharAt(i, (char) GameEngine.randomRange(65, 90));
                    }
                }
                GameEngine.setCustomString(1000, hiddenText.toString());
                break;
            case 6:
                stateTimer = 0L;
                GameEngine.loadImageSlot("/splash.png", 7);
                GameEngine.setCustomString(1000, GameEngine.canvas.getAppProperty("Demo-Txt"));
                break;
            case 7:
                // playIntro is called here only when arriving from the in-game quit question (13,
                // phase 1).
                if (this.state == 13 && phase == 1) {
                    playIntro(true);
                }
                // Position and board level are reset here. The load-game entry restores them with
                // loadProgress.
                level = 0;
                chapter = 0;
                stage = 0;
                panel.levelNumber = 0;
                cursor = 0;
                if (this.state == 6) {
                    GameEngine.loadImage("/menu_title.png", 3);
                    GameEngine.loadImage("/menu_back.png", 4);
                    GameEngine.loadImage("/red_line.png", 5);
                }
                // openRecordStore with create set to false throws when the game store does not
                // exist. The load row is therefore preselected only when the store exists and
                // maxProgress is above 0.
                try {
                    RecordStore rs = RecordStore.openRecordStore("dvc_game", false);
                    rs.closeRecordStore();
                    if (maxProgress > 0) {
                        cursor = 1;
                    }
                } catch (Exception ex) {
                }
                break;
            case 8:
                cursor = 0;
                break;
            case 9:
                // The cursor returns to the row that opened the screen. The state-11 row is row 1.
                // The about row is row 2 only while image 7 is loaded, because drawMoreMenu shows
                // the state-11 row only then.
                if (this.state == 11) {
                    cursor = 1;
                } else if (this.state == 12) {
                    cursor = GameEngine.getImage(7) == null ? 1 : 2;
                } else {
                    cursor = 0;
                }
                if (this.state == 7 || this.state == 15) {
                    GameEngine.loadImage("/menu_chart.png", 22);
                }
                break;
            case 10:
                cursor = 0;
                textPos = 0;
                atListEnd = false;
                GameEngine.setFontMode(1);
                GameEngine.wrapText(29, 8, lineOffsets);
                GameEngine.setFontMode(0);
                break;
            case 11:
                cursor = 0;
                break;
            case 12:
                cursor = 0;
                textPos = 0;
                atListEnd = false;
                GameEngine.setFontMode(1);
                GameEngine.wrapText(28, 8, lineOffsets);
                GameEngine.setFontMode(0);
                break;
            case 13:
                GameEngine.setFontMode(1);
                // Uses string 15 for phase 2, 21 for phase 1 and 14 otherwise, matching
                // drawQuestion.
                GameEngine.wrapText((phase == 2 ? 15 : phase == 1 ? 21 : 14), 11, lineOffsets);
                GameEngine.setFontMode(0);
                break;
            case 14:
                stateTimer = -1L;
                activePath = -1;
                returnToMap = this.state == 16;
                GameEngine.loadImage("/map03.png", 8);
                // Intro music stops and sound effects open into players 0, 1, 4, 5 and 6;
                // tickGameplay stops these once the board ends.
                GameEngine.stopPlayer(3);
                GameEngine.openMidi("/tool", 1, 0);
                GameEngine.openMidi("/crys", 1, 1);
                GameEngine.openMidi("/move", 1, 4);
                GameEngine.openMidi("/rotate", 1, 5);
                GameEngine.openMidi("/select", 1, 6);
                // After a word-screen visit one more letter counts as decoded. When stage reaches
                // the word length, the next pair in the row begins, or the next chapter after the
                // pair at index 4. Example: chapter 0, level 0, "ELAA" at stage 3 gives stage 4,
                // which equals length 4, so stage becomes 0 and level 2.
                if (this.state == 19 && ++stage >= wordTable[chapter][level].length()) {
                    stage = 0;
                    if (level == 4) {
                        chapter++;
                        level = 0;
                        stage = 0;
                    } else {
                        level += 2;
                    }
                }
                // Progress is saved only when the level about to be built is past the best so far,
                // together with the chapter, level and stage just updated.
                if (maxProgress < panel.levelNumber) {
                    maxProgress = panel.levelNumber;
                    saveProgress();
                }
                panel.buildLevel();
                // Custom string 1000 becomes string 22, a space and the level counted from 1;
                // levelNumber 4 shows 5. drawProgressBar draws it.
                GameEngine.setCustomString(1000, new StringBuffer().append(GameEngine.getString(22)).append(" ").append(panel.levelNumber + 1).toString());
                break;
            case 15:
                cursor = 0;
                break;
            case 16:
                stateTimer = -1L;
                GameEngine.releaseImage(3);
                GameEngine.releaseImage(4);
                panel.loadTileImages();
                activePath = -1;
                pathStep = 0;
                pathProgress = 0;
                pathDelay = 0;
                panel.updateMode();
                // A level intro box opens only on a fresh arrival from the loading bar. Level 0
                // uses path 0 and level 3 uses path 1. Levels 4 to 37 where level - 4 is a
                // multiple of 3 use path 2 + (level - 4) / 3, so level 7 gets path 3 and level 37
                // gets path 13. Other levels get a path from randomRange(15, 17).
                if (this.state == 14 && !returnToMap) {
                    if (panel.levelNumber == 0) {
                        startPath(0);
                    } else if (panel.levelNumber == 3) {
                        startPath(1);
                    } else if( panel.levelNumber>3 &&  panel.levelNumber<38 &&  (panel.levelNumber-4)%3 == 0){     
                        startPath(2 + (panel.levelNumber-4)/3);
                    } else {
                        startPath(GameEngine.randomRange(15, 17));
                    }
                }
                break;
            case 17: // fall through
            case 18:
                break;
            case 19:
                GameEngine.loadImage("/crypto.png", 12);
                GameEngine.loadImage("/ft_code.png", 13);
                // Letters stay hidden, with the timer at -1, only when a word's first letter is
                // being decoded; later visits start the animation at once.
                stateTimer = stage == 0 ? -1L : 0L;
                phase = 0;
                // With no progress the first-run box 21 starts. A box chosen below replaces it
                // when this is the word's last letter.
                if (maxProgress == 0) {
                    startPath(21);
                }
                // On a word's last letter path 22 follows. Path 23 + chapter follows instead when
                // the word is the row's third one (level 4), so paths 23 to 26 cover chapters 0 to
                // 3.
                if (stage == wordTable[chapter][level].length() - 1) {
                    if (level == 4) {
                        startPath( 23 + chapter);
                    } else{
                        startPath(22);
                    }
                }
                break;
            case 20:
                phase = 0;
                stateTimer = 0L;
                textPos = 0;
                GameEngine.loadImage("/map03.png", 8);
                GameEngine.setFontMode(1);
                // String 12 is wrapped for the story, and sprite record 14 is copied into 55,
                // which drawStory uses as the text area.
                GameEngine.wrapText(12, 14, lineOffsets);
                GameEngine.setFontMode(0);
                GameEngine.copySpriteRecord(14, 55);
                break;
            case 21:
                stateTimer = -1L;
                GameEngine.setFontMode(-1);
                GameEngine.wrapText(30, 57, lineOffsets);
                break;
            case 22:
                cursor = 0;
                textPos = 0;
                atListEnd = false;
                // Custom string 1000 becomes the scrollable text and 1001 the left soft-key label
                // of drawLeaderboard, taken from the Demo-Msg and Demo-Sk application properties.
                GameEngine.setCustomString(1000, GameEngine.canvas.getAppProperty("Demo-Msg"));
                GameEngine.setCustomString(1001, GameEngine.canvas.getAppProperty("Demo-Sk"));
                GameEngine.setFontMode(1);
                GameEngine.wrapText(1000, 8, lineOffsets);
                GameEngine.setFontMode(0);
        }

        // state changes only here, after both switch blocks, so the cleanup and entry cases read
        // the old screen through this.state.
        previousState = this.state;
        this.state = state;
        System.gc();
    }

    /**
     * Reads the newest record, getNextRecordID() - 1, which is the only one saveProgress leaves.
     * It holds four ints in save order: maxProgress, chapter, level and stage. Any failure,
     * including a missing store, returns false and leaves the fields not yet read unchanged.
     */
    private boolean loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dvc_game", false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1));
            DataInputStream in = new DataInputStream(bytes);
            maxProgress = in.readInt();
            chapter = in.readInt();
            level = in.readInt();
            stage = in.readInt();
            in.close();
            bytes.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Uses the same layout as saveSettings, an int then three booleans, and passes the sound flag
     * to GameEngine at once.
     */
    private boolean loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dvc_opts", false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1));
            DataInputStream in = new DataInputStream(bytes);
            optionBits = in.readInt();
            soundEnabled = in.readBoolean();
            vibrationEnabled = in.readBoolean();
            tutorialSeen = in.readBoolean();
            
            GameEngine.setSoundEnabled(soundEnabled);    
            in.close();
            bytes.close();
            rs.closeRecordStore();
            
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Deletes the whole store first, ignoring one that is missing. The new record is then the only
     * one, and loadProgress finds it at getNextRecordID() - 1.
     */
    private boolean saveProgress() {
        try {
            RecordStore.deleteRecordStore("dvc_game");
        } catch (Exception ex) {
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(maxProgress);
            out.writeInt(chapter);
            out.writeInt(level);
            out.writeInt(stage);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("dvc_game", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();

            out.close();
            bytes.close();

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Same delete-then-write scheme as saveProgress. The field order must match loadSettings.
     */
    private boolean saveSettings() {
        try {
            RecordStore.deleteRecordStore("dvc_opts");
        } catch (Exception ex) {
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(optionBits);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(tutorialSeen);

            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("dvc_opts", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            out.close();
            bytes.close();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public void drawLogo() {
        GameEngine.resetClip();
        GameEngine.drawRectColor(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight(), 255, 255, 255, true);
        GameEngine.drawSpriteRecord(9);
    }

    /**
     * Brightness follows the stateTimer that tickTyping advances. In phase 0 it rises by 13 every
     * 100 ms, so 1500 ms gives 195 and 2000 ms is capped at 255. Phase 1 stays white. In phase 2
     * it holds for 1000 ms, then falls at the same rate and reaches 0 at 3000 ms, when tickTyping
     * leaves the screen.
     */
    public void drawFade()
    {
        GameEngine.drawSpriteRecord(56);
        int brightness = 255;
        if (phase == 0)// state = 5
        {
            brightness = (int) (13L * (stateTimer / 100L));
            if (brightness > 255) {
                brightness = 255;
            }
        }
        else if (phase == 2 && stateTimer >= 1000L) {
            int alpha = (int) (13L * ((stateTimer - 1000L) / 100L));
            if (alpha > 255) {
                alpha = 255;
            }
            brightness = 255 - alpha;
        }
        GameEngine.resetClip();
        GameEngine.drawRectColor(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight(), brightness, brightness, brightness, true);
        GameEngine.setFontMode(1);
        GameEngine.drawWrappedText(1000, 13, 0, GameEngine.TEXT_HCENTER, -1, lineOffsets, 0);
        GameEngine.setFontMode(0);
    }

    public void drawSplash()// state = 6 
    {
        GameEngine.drawSpriteRecord(10);
    }

    /**
     * Draws both sound choices, records 46 and 47, and outlines the one that matches soundEnabled
     * with two grey rectangles.
     */
    public void drawOptions()//state = 4
    {
        GameEngine.resetClip();
        GameEngine.drawRectColor(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight(), 254, 226, 210, true);
        GameEngine.drawSpriteRecord(46);
        GameEngine.drawSpriteRecord(47);
        int frameIndex = soundEnabled ? 46 : 47;
        GameEngine.resetClip();
        GameEngine.drawRectColor(GameEngine.getSpriteField(frameIndex, 0) - 1, GameEngine.getSpriteField(frameIndex, 1) - 1, GameEngine.getSpriteField(frameIndex, 2), GameEngine.getSpriteField(frameIndex, 3), 180, 180, 180, false);
        GameEngine.drawRectColor(GameEngine.getSpriteField(frameIndex, 0) - 2, GameEngine.getSpriteField(frameIndex, 1) - 2, GameEngine.getSpriteField(frameIndex, 2) + 2, GameEngine.getSpriteField(frameIndex, 3) + 2, 150, 150, 150, false);
    }

    /**
     * Over the 6000 ms of phase 0 the last drawWrappedText argument is interpolated from field 3
     * of record 14 down to 0. When image 9 is loaded, sprite 16 slides in from off the left edge
     * in phase 2 and sprite 17 from the canvas width in phase 3, each over 1000 ms. Both stay
     * drawn in later phases.
     */
    public void drawStory()//state = 20
    {
        GameEngine.drawSpriteRecord(56);
        if (GameEngine.getImage(9) == null) {
            GameEngine.resetClip();
            GameEngine.drawRectColor(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight(), 255, 255, 255, true);
            int alpha = phase == 0 ? GameEngine.interpolate(GameEngine.getSpriteField(14, 3), 0, 6000L, stateTimer) : 0;
            GameEngine.setFontMode(1);
            GameEngine.drawWrappedText(12, 55, 0, GameEngine.TEXT_HCENTER, -1, lineOffsets, alpha);
            GameEngine.setFontMode(0);
        } else {
            GameEngine.drawSpriteRecord(15);
            int alpha = phase == 0 ? GameEngine.interpolate(GameEngine.getSpriteField(14, 3), 0, 6000L, stateTimer) : 0;
            GameEngine.setFontMode(1);
            GameEngine.drawWrappedText(12, 55, 0, GameEngine.TEXT_HCENTER, -1, lineOffsets, alpha);
            GameEngine.setFontMode(0);
            int x = GameEngine.getSpriteField(16, 0);
            if (phase == 2) {
                x = GameEngine.interpolate(-GameEngine.getSpriteField(16, 2), x, 1000L, stateTimer);
            }
            if (phase >= 2) {
                GameEngine.drawSpriteAt(x, GameEngine.getSpriteField(16, 1), 16);
            }
            int y = GameEngine.getSpriteField(17, 0);
            if (phase == 3) {
                y = GameEngine.interpolate(GameEngine.getCanvasWidth(), y, 1000L, stateTimer);
            }
            if (phase >= 3) {
                GameEngine.drawSpriteAt(y, GameEngine.getSpriteField(17, 1), 17);
            }
        }
    }

    /**
     * Any key skips the current logo; after the third logo the intro reveal (5) starts.
     */
    public void advanceLogo(int kc, int action)// state 1~3 
    {
        setState(state == 3 ? 5 : state + 1);
    }

    //state = 5
    public void skipToMenu(int kc, int action) {
        setState(6);
    }

    /**
     * Action 8 or key -1 saves settings and starts the logos. Actions 1 and 6 both toggle sound.
     */
    public void handleOptions(int kc, int action)//state = 4
    {
        if (action == 8 || kc == -1) {
            saveSettings();
            setState(1);
        } else if (action == 1 || action == 6) {
            soundEnabled = !soundEnabled;
            GameEngine.setSoundEnabled(soundEnabled);
        }
    }

    /**
     * A key during phase 0 or 1 starts the slide-ins (phase 2) with a fresh timer. A key in any
     * later phase opens the loading bar.
     */
    public void handleTap(int kc, int action)// state = 20
    {
        if (phase <= 1) {
            phase = 2;
            stateTimer = 0L;
        } else {
            setState(14);
        }
    }

    /**
     * dt is ignored. Each logo lasts 2000 ms of wall-clock time from the start stored on entry.
     */
    public void tickLogo(long dt)// state = 1 2 3
    {
        if (System.currentTimeMillis() - stateTimer > 2000L) {
            setState(state == 3 ? 5 : state + 1);
        }
    }

    /**
     * Three phases: wait 2000 ms, reveal one character every 200 ms, then wait 3000 ms and open
     * the splash.
     */
    public void tickTyping(long dt)// state = 5
    {
        stateTimer += dt;
        if (phase == 0) {
            if (stateTimer >= 2000L) {
                phase = 1;
                stateTimer = 0L;
            }
        } else if (phase == 2) {
            if (stateTimer >= 3000L) {
                setState(6);
            }
        }
        // Not an else branch, so the tick that ends phase 0 also runs the first reveal step.
        if (phase == 1) {
            if (stateTimer >= 200L) {
                stateTimer = 0L;
                textPos++;
            }
            // When textPos reaches the length, only the last character is still scrambled.
            // Example: length 5; at textPos 4 characters 0 to 3 were copied, and at textPos 5
            // character 4 is copied and phase 2 begins.
            if (textPos >= hiddenText.length()) {
                String s = GameEngine.getString(27);
                hiddenText.setCharAt(textPos - 1, s.charAt(textPos - 1));
                GameEngine.setCustomString(1000, hiddenText.toString());
                phase = 2;
                stateTimer = 0L;
            } else {
                String s = GameEngine.getString(27);
                // Characters before textPos take their real values. The one at textPos gets a new
                // random letter every tick unless it is '~'.
                for (int i = 0; i < textPos; i++) {
                    hiddenText.setCharAt(i, s.charAt(i));
                }
                if (hiddenText.charAt(textPos) != '~') {
                    hiddenText.setCharAt(textPos, (char) GameEngine.randomRange(65, 90));
                }
                GameEngine.setCustomString(1000, hiddenText.toString());
            }
        }
    }

    /**
     * Counting starts only after drawProgressBar has turned setState's -1 into 0, so the 1500 ms
     * run from the first drawn frame and match the bar's fill time.
     */
    public void tickProgress(long dt)// state = 14 
    {
        if (stateTimer < 0L) {
            return;
        }
        stateTimer += dt;
        if (stateTimer >= 1500L) {
            setState(16);
        }
    }

    /**
     * Phase 1 waits for handleTap without counting. Phase 4 keeps counting but nothing reads it
     * here.
     */
    public void tickStory(long dt)//state = 20 
    {
        if (phase >= 0 && phase != 1) {
            stateTimer += dt;
        }
        switch (phase)
        {
            case 0:
                if (stateTimer >= 6000L) {
                    phase = 1;
                    stateTimer = 0L;
                }
                break;
            case 2:
                if (stateTimer >= 1000L) {
                    phase = 3;
                    stateTimer = 0L;
                }
                break;
            case 3:
                if (stateTimer >= 1000L) {
                    phase = 4;
                    stateTimer = 0L;
                }
                break;
        }
    }

    /**
     * Draws strings 0 to 4 in records 2 to 6 and marks the cursor row with sprite 7 at that row's
     * bottom edge. With pay false the shift for i >= 2 never applies and five rows show.
     */
    public void drawMainMenu()// state = 7 
    {
        boolean pay = false;
        int size = pay ? 4 : 5;
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        int n = 2;
        for (int i = 0; i < size; i++, n++) {
            GameEngine.drawStringAt(i + (pay && i >= 2 ? 1 : 0), n, 0);
            if (cursor == i) {
                GameEngine.drawSpriteAt(-3, GameEngine.getSpriteField(n, 1) + GameEngine.getSpriteField(n, 3), 7);
            }
        }

        GameEngine.setOffset(0, 0);

       drawButtons(18,4);
    }

    /**
     * Rows: 0 new game, 1 load, 2 settings, 3 more menu, 4 the question in phase 0, which the rsk
     * key also opens. Actions 1 and 6 move the cursor with wrap-around; action 1 on row 0 goes to
     * row 4.
     */
    public void handleMainMenu(int kc, int action)//state = 7
    {
        boolean pay = false;
        int size = pay ? 4 : 5;
        if (kc == -4)// rsk
        {
            phase = 0;
            setState(13);
        } else if (action == 8 || kc == -1) {        
            if (cursor == 0)// new game
            {
                // With no progress a new game starts at once. Otherwise the confirmation screen
                // (13, phase 2) opens; progress is cleared only if the player confirms.
                panel.levelNumber = 0;
                if (maxProgress == 0) {
                    setState(20);
                }
                else
                {
                    phase = 2;
                    setState(13);
                }
            } else if (cursor == 1) {// load game
                // Restores the chapter, level and stage that entering state 7 cleared, and resumes
                // at the best level reached.
                loadProgress();
                panel.levelNumber = maxProgress;
                setState(14);
            } else if (pay) {
                if (cursor == 2) {
                    continueGame = false;
                    setState(9);
                } else if (cursor == 3) {
                    phase = 0;
                    setState(13);
                }
            } else if (cursor == 2) {   //settings
                setState(8);
                phase = 0;
            } else if (cursor == 3) {
                continueGame = false;
                setState(9);
            } else if (cursor == 4)
            {
                phase = 0;
                setState(13);
            }
        } else if (action == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = size - 1;
            }
        } else if (action == 6) {
            cursor++;
            if (cursor > size - 1) {
                cursor = 0;
            }
        }
    }

    
    /**
     * Each row picks its string from the current flag: 6 or 7 for sound, 8 or 9 for vibration.
     */
    private void drawOptionsMenu()//state = 8
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        int i = 2;
        GameEngine.drawStringAt(6 + (soundEnabled ? 0 : 1), i++, 0);
        GameEngine.drawStringAt(8 + (vibrationEnabled ? 0 : 1), i, 0);
        for (i = 0; i < 2; i++) {
            if (cursor == i) {
                GameEngine.drawSpriteAt(-3, GameEngine.getSpriteField(i + 2, 1) + GameEngine.getSpriteField(i + 2, 3), 7);
            }
        }
        GameEngine.setOffset(0, 0);
        drawButtons(18, 19);
    }

   
    /**
     * The rsk key saves and returns to the screen that opened settings. Turning sound on restarts
     * the intro music only when that screen was the main menu.
     */
    private void handleOptionsMenu(int kc, int action)//state = 8
    {
        int size = 2;
        if (kc == -4)// rsk
        {
            saveSettings();
            setState(previousState);
        } else if (action == 8 || kc == -1) {
            
            switch (cursor) {
                case 0:
                    soundEnabled = !soundEnabled;
                    GameEngine.setSoundEnabled(soundEnabled);
                    if (soundEnabled && previousState == 7) {
                        playIntro(true);
                    }
                    break;
                case 1:
                    vibrationEnabled = !vibrationEnabled;
                    break;
            }
        } else if (action == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = size - 1;
            }
        } else if (action == 6) {
            cursor++;
            if (cursor > size - 1) {
                cursor = 0;
            }
        }
    }

    /**
     * Row 0 is string 24. The state-11 row (string 25) appears only while image 7 is loaded;
     * otherwise string 26 moves up to row 1. handleMoreMenu keeps the cursor within the rows
     * shown.
     */
    private void drawMoreMenu()//state = 9
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        GameEngine.drawStringAt(24, 2, 0);
        if (GameEngine.getImage(7) != null) {
            GameEngine.drawStringAt(25, 3, 0);
            GameEngine.drawStringAt(26, 4, 0);
        } else {
            GameEngine.drawStringAt(26, 3, 0);
        }
        for (int i = 0; i < 3; i++) {
            if (cursor == i) {
                GameEngine.drawSpriteAt(-3, GameEngine.getSpriteField(i + 2, 1) + GameEngine.getSpriteField(i + 2, 3), 7);
            }
        }

        GameEngine.setOffset(0, 0);

        drawButtons(18, 19);
    }




    /**
     * Shows string 29 from line textPos. Arrow 49 appears when text lies above and arrow 50 when
     * text lies below.
     */
    private void drawHelp()//state = 10
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        GameEngine.setFontMode(1);
        // drawWrappedText returns 0 when the last line is on screen, which stops scrolling down in
        // handleHelp.
        atListEnd = GameEngine.drawWrappedText(29, 8, textPos, 0, 12, lineOffsets, 0) == 0;
        GameEngine.setFontMode(0);
        if (textPos > 0) {
            GameEngine.drawSpriteRecord(49);
        }
        if (!atListEnd) {
            GameEngine.drawSpriteRecord(50);
        }
        GameEngine.setOffset(0, 0);
        drawButtons(-1, 19);
    }

    private void drawChart()//state = 11
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(51);
        drawButtons(-1, 19);
    }

    /**
     * Works like drawHelp for string 28, with the text centred.
     */
    private void drawAbout()//state = 12
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        GameEngine.setFontMode(1);
        atListEnd = GameEngine.drawWrappedText(28, 8, textPos, GameEngine.TEXT_HCENTER, 12, lineOffsets, 0) == 0;
        GameEngine.setFontMode(0);
        if (textPos > 0) {
            GameEngine.drawSpriteRecord(49);
        }
        if (!atListEnd) {
            GameEngine.drawSpriteRecord(50);
        }
        GameEngine.setOffset(0, 0);
        drawButtons(-1, 19);
    }

    /**
     * The row count follows drawMoreMenu: 2 rows without image 7, 3 with it. Row 0 opens help.
     * With three rows, row 1 opens the chart and row 2 opens about; with two rows, row 1 opens
     * about.
     */
    private void handleMoreMenu(int kc, int action)// state = 9
    {
        int size = GameEngine.getImage(7) == null ? 2 : 3;
        if (kc == -4)// rsk
        {
            setState(this.continueGame ? 15 : 7);
        } else if (action == 8 || kc == -1) {

            if (cursor == 0) {
                {
                    setState(10);                
                }
            
            } else if (size == 3) {
                {
                    setState(cursor == 1 ? 11 : 12);
                }
            }    
            else   
            {
                   setState(12);
            }
        } else if (action == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = size - 1;
            }
        } else if (action == 6) {
            cursor++;
            if (cursor > size - 1) {
                cursor = 0;
            }
        }
    }

    private void handleHelp(int kc, int action)//state = 10
    {
        if (kc == -4) {
            setState(previousState);
        } else if (action == 1) {
            if (textPos > 0) {
                textPos--;
            }
        } else if (action == 6 && !atListEnd) {
            textPos++;
        }
    }

    /**
     * Only the rsk key acts here.
     */
    private void handleChart(int kc, int action)
    {
        if (kc == -4) {
            setState(previousState);
        }
    }

    private void handleAbout(int kc, int action)//state = 12
    {
        if (kc == -4) {
            setState(previousState);
        } else if (action == 1) {
            if (textPos > 0) {
                textPos--;
            }
        } else if (action == 6 && !atListEnd) {
            textPos++;
        }
    }

    /**
     * The fill grows from 0 to the width of record 20 over 1500 ms and is clamped to that width.
     * The unfilled rest is drawn in a second colour; halfway through, at 750 ms, about half the
     * bar is filled.
     */
    private void drawProgressBar() {

        int step = 0;
        if (stateTimer >= 0L) {
            step = GameEngine.interpolate(0, GameEngine.getSpriteField(20, 2), 1500L, stateTimer);
        }
        if (step > GameEngine.getSpriteField(20, 2)) {
            step = GameEngine.getSpriteField(20, 2);
        }
        int x = GameEngine.getSpriteField(20, 0);
        int y = GameEngine.getSpriteField(20, 1);
        GameEngine.drawRectColor(x, y, GameEngine.getSpriteField(20, 2), GameEngine.getSpriteField(20, 3), 0, 0, 0, false);
        GameEngine.drawRectColor(x + 1, y + 1, step, GameEngine.getSpriteField(20, 3) - 2, 255, 220, 81, true);
        GameEngine.drawRectColor(x + 1 + step, y + 1, GameEngine.getSpriteField(20, 2) - step - 1, GameEngine.getSpriteField(20, 3) - 2, 186, 149, 0, true);
        GameEngine.drawRectColor(GameEngine.getSpriteField(18, 0), GameEngine.getSpriteField(18, 1) - 2, GameEngine.getSpriteField(18, 2), GameEngine.getSpriteField(18, 3), 238, 218, 182, true);
        GameEngine.drawRectColor(GameEngine.getSpriteField(18, 0), GameEngine.getSpriteField(18, 1) - 2, GameEngine.getSpriteField(18, 2), GameEngine.getSpriteField(18, 3), 124, 88, 0, false);
        GameEngine.drawStringAt(1000, 18, GameEngine.TEXT_HCENTER);
        GameEngine.drawSpriteRecord(19);
        // Turns the -1 set on entry into 0 after the first frame, which starts the count in
        // tickProgress.
        if (stateTimer < 0) {
            stateTimer = 0;
        }
    }

    /**
     * The rsk key returns to the screen that opened the question. Confirming acts by phase: 0
     * opens the goodbye screen, 1 goes to the main menu, and 2 clears progress, saves it and
     * starts a new game with the story.
     */
    private void handleQuestion(int kc, int action)//state = 13
    {
        if (kc == -4)// rsk
        {
            setState(previousState);//menu
        } else if (kc == -1 || action == 8) {
            switch (phase) {
                case 0:
                    setState(21);
                    break;
                case 1:
                    setState(7);
                    break;
                case 2:
                    {                         
                        panel.levelNumber = 0;
                        maxProgress = 0;
                        level = 0;
                        stage = 0;
                        chapter = 0;
                        saveProgress();
                        setState(20);
                        break;
                    }
            }
        }
    }

    /**
     * Draws five rows, strings 1, 13, 2, 3 and 23 in records 2 to 6, in the order handleGameMenu
     * reads the cursor.
     */
    public void drawGameMenu() {
        boolean pay = false;
        int size = pay ? 4 : 5;
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        GameEngine.drawStringAt(1, 2, 0);
        GameEngine.drawStringAt(13, 3, 0);
        if (pay) {
            GameEngine.drawStringAt(3, 4, 0);
            GameEngine.drawStringAt(23, 5, 0);
        } else {
            GameEngine.drawStringAt(2, 4, 0);
            GameEngine.drawStringAt(3, 5, 0);
            GameEngine.drawStringAt(23, 6, 0);
        }
        int i = 0;
        for (int n = 2; i < size; i++, n++) {
            if (cursor == i) {
                GameEngine.drawSpriteAt(-3, GameEngine.getSpriteField(n, 1) + GameEngine.getSpriteField(n, 3), 7);
            }
        }
        GameEngine.setOffset(0, 0);

        drawButtons(18,19);
    }

    /**
     * rsk and row 0 return to the board. Row 1 rebuilds the current level through the loading bar,
     * and row 2 opens settings. Row 3 opens the more menu with continueGame set, so its back key
     * comes here. Row 4 opens the question in phase 1, which leads to the main menu.
     */
    public void handleGameMenu(int kc, int action)// state = 15
    {
        boolean pay = false;
        int size = pay ? 4 : 5;
        if (kc == -4)// rsk
        {
            setState(16);
        } else if (action == 8 || kc == -1) {
            if (cursor == 0)// continue 
            {
                setState(16);
            } else if (cursor == 1) {
                setState(14);
            } else if (pay) {
                if (cursor == 2) {
                    continueGame = true;
                    setState(9);
                } else if (cursor == 3) {
                    phase = 1;
                    setState(13);
                }
            } else if (cursor == 2) {// settings
                setState(8);
            } else if (cursor == 3) {
                continueGame = true;
                setState(9);
            } else if (cursor == 4) {
                phase = 1;
                setState(13);
            }
        } else if (action == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = size - 1;
            }
        } else if (action == 6) {
            cursor++;
            if (cursor > size - 1) {
                cursor = 0;
            }
        }
    }

    public void drawQuestion() {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        // Drawn in the small font that setState(13) laid the question out in.
        GameEngine.setFontMode(1);
        GameEngine.drawWrappedText((phase == 2 ? 15 : phase == 1 ? 21 : 14), 11, 0, 24, -2, lineOffsets, 0);
        GameEngine.setFontMode(0);
        drawButtons(16, 17);
    }

    /**
     * Draws one row for each scrambled word of the chapter (indexes 0, 2 and 4), with frame
     * sprites and one cell per letter. Rows before level show their answers, rows after it stay
     * empty, and the current row shows letters by the phase that tickWord sets.
     */
    private void drawWordGrid()// state = 19
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        if (GameEngine.getCanvasHeight() >= 120) {
            drawButtons(1, -1);
        }
        for (int n = 0, i = 0; n < 3; n++, i += 2) {
            int x = GameEngine.getSpriteField(34 + n, 0);
            int y = GameEngine.getSpriteField(34 + n, 1);
            int len = wordTable[chapter][n << 1].length();
            int w = GameEngine.getSpriteField(37, 2);
            if (n == 0) {
                GameEngine.drawSpriteAt(x, y, 28);
                x += GameEngine.getSpriteField(28, 2);
            } else {
                GameEngine.drawSpriteAt(x, y, 33);
                x += GameEngine.getSpriteField(33, 2);
                GameEngine.drawSpriteAt(x, y, 30);
                x += GameEngine.getSpriteField(30, 2);
            }
            for (int p = 0; p < len; p++) {
                int ch = -1;
                // Phase -1 shows the letters up to stage. Phases -2 and 3 show the answer. Phase 0
                // shows decoded letters plus a random letter flickering at stage. Phase 1 blinks
                // the letters up to stage every 200 ms. Phase 2 turns the word into the answer
                // from left to right, one letter per 500 ms.
                if (i == level) {
                    if (phase == -1) {
                        ch = p <= stage ? wordTable[chapter][i].charAt(p) : -1;
                    } else if (phase == -2 || phase == 3) {
                        ch = wordTable[chapter][i + 1].charAt(p);
                    } else if (phase == 0) {
                        if (p == stage) {
                            ch = GameEngine.randomRange(65, 90);
                        } else if (p < stage) {
                            ch = wordTable[chapter][i].charAt(p);
                        }
                    } else if (phase == 1) {
                        if (p <= stage && ((stateTimer / 200L) & 1) != 0) {
                            ch = wordTable[chapter][i].charAt(p);
                        }
                    } else if (phase == 2) {
                        // Example: at 1200 ms chPos is 2. Cells 0 and 1 show the answer, cell 2 a
                        // random letter, and cells from 3 on the scrambled word.
                        int chPos = (int) (stateTimer / 500L);
                        if (p > chPos) {
                            ch = wordTable[chapter][i].charAt(p);
                        } else if (p < chPos) {
                            ch = wordTable[chapter][i + 1].charAt(p);
                        } else {
                            ch = GameEngine.randomRange(65, 90);
                        }
                    }
                } else if (i < level) {
                    ch = wordTable[chapter][i + 1].charAt(p);
                }
                GameEngine.drawSpriteAt(x, y, 29);
                // No letters are drawn while stateTimer is -1. Letters come from image 13 as a
                // strip offset by (ch - 65) times the cell width, or from the font when that image
                // is missing.
                if (stateTimer >= 0L && ch != -1) {
                    if (GameEngine.getImage(13) != null) {
                        GameEngine.setSpriteField(37, GameEngine.SPRITE_INDEX_SOURCE_X, (ch - 65) * w);
                        GameEngine.drawSpriteAt(x + 1, y + GameEngine.getSpriteField(37, 1), 37);
                    } else {
                        GameEngine.drawChar(ch, x, y + GameEngine.getSpriteField(29, 1) + 8, GameEngine.getSpriteField(29, 2));
                    }
                }
                x += GameEngine.getSpriteField(29, 2);
            }
            GameEngine.drawSpriteAt(x, y, 30);
            x += GameEngine.getSpriteField(30, 2);
            if (n == 2) {
                // The end piece of a row is drawn only if it fits inside the canvas width.
                if (x + GameEngine.getSpriteField(31, 2) <= GameEngine.getCanvasWidth()) {
                    GameEngine.drawSpriteAt(x, y, 31);
                }
            } else {
                if (x + GameEngine.getSpriteField(32, 2) <= GameEngine.getCanvasWidth()) {
                    GameEngine.drawSpriteAt(x, y, 32);
                }
            }
        }
        // A box is drawn only once the animation has ended (phase below 0) or before it starts
        // (timer at -1).
        if ((phase < 0 || stateTimer < 0L) && activePath != -1) {
            drawPathStep();
        }
    }

    /**
     * Before the letters start on a run with no progress, keys step the box, and the step that
     * closes it starts the animation. Once the animation has ended (phase below 0), a key steps
     * any open box. When no box remains, the level number rises and the loading bar or the main
     * menu follows.
     */
    private void handleWordKey(int kc, int action)// state = 19
    {
        if (maxProgress == 0 && stateTimer < 0L) {
            if (advancePath()) {
                stateTimer = 0L;
            }
            return;
        }
        if (phase < 0 && (activePath == -1 || advancePath())) {
            if (++panel.levelNumber == 51) {
                setState(7);
            } else {
                setState(14);
            }
        }
    }

    /**
     * Phase 0 lasts 1500 ms, then phase 1 lasts 2000 ms. Next comes phase 2 if the word's last
     * letter was just decoded, otherwise -1. Phase 2 lasts 2000 ms and phase 3 just over 1000 ms
     * before -2. Negative phases wait for handleWordKey, and with no progress the timer stays at
     * -1 until that method starts it.
     */
    private void tickWord(long dt)// state = 19
    {
        if (maxProgress == 0 && stateTimer < 0L) {
            return;
        }
        stateTimer += dt;
        switch (phase) {
            case 0:
                if (stateTimer >= 1500L) {
                    phase = 1;
                    stateTimer = 0L;
                }
                break;
            case 1:
                if (stateTimer >= 2000L) {
                    // stage + 1 equal to the length means this visit decoded the last letter, so
                    // the answer reveal follows; for example, length 4 with stage 3.
                    if (wordTable[chapter][level].length() == stage + 1) {
                        phase = 2;
                    } else {
                        phase = -1;
                    }
                    stateTimer = 0L;
                }
                break;
            case 2:
                if (stateTimer >= 2000L) {
                    phase = 3;
                    stateTimer = 0L;
                }
                break;
            case 3:
                if (stateTimer > 1000L) {
                    phase = -2;
                    stateTimer = 0L;
                }
                break;
        }
    }

    /**
     * A locked board shakes together with the move counter. The amplitude lv starts at 4 and drops
     * by 1 every 400 ms, so 900 ms gives 4 - 2 = 2 and an offset from randomRange(-2, 2). The
     * translation is undone before overlay record 54 and any box are drawn, so those stay still.
     * Image 16, when loaded, tiles the background with record 38.
     */
    private void drawBoard()// state = 16
    {
        int sx = 0;
        int sy = 0;
        int lv = (int) (4L - stateTimer / 400L);
        if (panel.locked && stateTimer >= 0L) {
            sx = GameEngine.randomRange(-lv, lv);
            sy = GameEngine.randomRange(-lv, lv);
        }

        GameEngine.translate(sx, sy);
        if (GameEngine.getImage(16) != null) {
            int w = GameEngine.getSpriteField(38, 2);
            int h = GameEngine.getSpriteField(38, 3);
            for (int y = 0; y < GameEngine.getCanvasHeight(); y += h) {
                for (int x = 0; x < GameEngine.getCanvasWidth(); x += w) {
                    GameEngine.drawSpriteAt(x, y, 38);
                }
            }
        }

        panel.render();
        drawMoves();

        GameEngine.translate(-sx, -sy);

        GameEngine.drawSpriteRecord(54);

        if (activePath != -1) {
            drawPathStep();
        }
    }

    private void drawMoves()//state = 16 
    {
        int w = GameEngine.getSpriteField(43, 2);
        int gap = GameEngine.getSpriteField(42, 2);
        // Number of w-wide segments that fill the gap; a gap of 60 with w 10 gives 6.
        int pieces = gap / w;
        // Integer division comes first. Example: gap 60, w 10 and moveLimit 25 give (50 / 25) *
        // moveCount, which is 2 px per move and reaches 50 when all moves are used.
        int pos = (gap - w) / panel.moveLimit * panel.moveCount;
        // factor picks the strip frames from pos and a sixth of the gap. In the example, gap / 6
        // is 10 and pos 50 gives factor 5. The bar then uses frame 7, and the marker uses the
        // second frame because factor is at least 4.
        int factor = pos / (gap / 6);
        GameEngine.setSpriteField(43, GameEngine.SPRITE_INDEX_SOURCE_X, (factor + 2) * w);

        int scrollX = GameEngine.getSpriteField(42, 0);
        for (int i = 0; i < pieces; i++) {
            GameEngine.setSpriteField(43, 0, scrollX);
            GameEngine.drawSpriteRecord(43);
            scrollX += w;
        }
        GameEngine.drawSpriteRecord(41);
        GameEngine.setSpriteField(43, GameEngine.SPRITE_INDEX_SOURCE_X, factor < 4 ? 0 : w); 

        GameEngine.drawSpriteAt(pos + GameEngine.getSpriteField(42, 0), GameEngine.getSpriteField(43, 1), 43);

        // Moves left are moveLimit minus moveCount. They are drawn one digit at a time from a
        // strip, at offset digit * gap3.
        String moves = new StringBuffer().append(panel.moveLimit - panel.moveCount).toString();
        int gap3 = GameEngine.getSpriteField(45, 2);
        if (1 == 1) {
            GameEngine.setSpriteField(45, 1, GameEngine.getSpriteField(44, 1));
            int x3 = GameEngine.getSpriteField(44, 0);
            for (int i = 0; i < moves.length(); i++) {
                char ch = moves.charAt(i);
                GameEngine.setSpriteField(45, 0, x3);
                GameEngine.setSpriteField(45, GameEngine.SPRITE_INDEX_SOURCE_X, (ch - '0') * gap3);
                GameEngine.drawSpriteRecord(45);
                x3 += gap3;
            }
        } else {
            GameEngine.setCustomString(1000, moves);
            GameEngine.drawStringAt(1000, 44, 24);
        }
    }

    /**
     * While a box is open, keys only step it. When it closes, the board's result picks the next
     * screen: solved leads to the word screen, and locked or out of moves leads back through the
     * loading bar to the same level. On a live board the rsk key opens the game menu, and actions
     * 1, 2, 5 and 6 move by (0,-1), (-1,0), (1,0) and (0,1). Key -1 is ignored.
     */
    private void handleBoardKey(int kc, int action)//state = 16
    {
        if (activePath != -1) {
            if (advancePath()) {
                activePath = -1;
                if (panel.solved) {
                    setState(19);
                } else if (panel.locked) {
                    setState(14);
                } else if (panel.moveCount == panel.moveLimit) {
                    setState(14);
                }
            }
        } else if (!panel.solved && !panel.locked && panel.moveCount != panel.moveLimit) {
            if (kc == -4) // rsk
            {
                setState(15);
            } else if(kc != -1){
                switch (action) {
                    case 1:
                        panel.move(0, -1);
                        break;
                    case 2:
                        panel.move(-1, 0);
                        break;
                    case 5:
                        panel.move(1, 0);
                        break;
                    case 6:
                        panel.move(0, 1);
                        break;
                    case 8:
                        panel.updateMode();
                        break;
                }
            }
        }
    }

    private void tickGameplay(long dt)// state = 16
    {
        // An interrupted app is sent to the game menu.
        if (GameEngine.wasInterrupted()) {
            setState(15);
            GameEngine.clearInterrupted();
        }
        // Once the board has ended, the effect players opened on entering 14 are stopped on every
        // tick.
        if (panel.solved || panel.locked || panel.moveCount == panel.moveLimit) {
            GameEngine.stopPlayer(0);
            GameEngine.stopPlayer(1);
            GameEngine.stopPlayer(4);
            GameEngine.stopPlayer(5);
            GameEngine.stopPlayer(6);
        }
        // While a box is shown the board is not ticked; handleBoardKey acts once the box closes.
        if (activePath != -1) {
        } else if (panel.solved) {
            // A solved board keeps ticking for 1500 ms. Then the timer returns to -1, a box from
            // randomRange(18, 20) opens and "/end" plays in player 2. The open box keeps this
            // branch from running again.
            panel.tick(dt);
            stateTimer += dt;
            if (stateTimer >= 1500L) {
                stateTimer = -1L;
                startPath(GameEngine.randomRange(18, 20));
                GameEngine.openMidi("/end", 1, 2);
                GameEngine.playSound(2);
            }
        } else if (panel.locked) {
            // -1 marks the first tick after locking. The device vibrates once if vibration is on,
            // then 1500 ms are counted before path 28 is shown. Setting the timer back to -1 stops
            // both the count and the shake.
            if (stateTimer == -1L) {
                stateTimer = 0L;
                if (vibrationEnabled) {
                    GameEngine.vibrate(200);
                    lastVibration = 200;
                }
            } else if (stateTimer >= 0L) {
                stateTimer += dt;
                if (stateTimer > 1500L) {
                    stateTimer = -1L;
                    startPath(28);
                }
            }
       
       
        } else if (panel.moveCount == panel.moveLimit) {    
               // Running out of moves opens box 27. handleBoardKey leaves the board when that box
               // closes.
               startPath(27);

        } else {
            // Only a live board with no box open is ticked.
            panel.tick(dt);
        }
    }

    /**
     * Draws string 30 centred on a filled background. The first frame turns stateTimer's -1 into
     * 0, and tickTimer counts 2000 ms from there before going to state 0.
     */
    private void drawGoodbye()// state = 21
    {
        int scale = (int) (GameEngine.toFixed(2000L) / stateTimer);
        GameEngine.resetClip();
        GameEngine.setFontMode(-1);
        GameEngine.drawRectColor(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight(), 81, 51, 2, true);
        GameEngine.setColor(227, 159, 51);
        GameEngine.drawWrappedText(30, 57, 0, GameEngine.TEXT_HCENTER, -1, lineOffsets, 0);
        if (stateTimer < 0) {
            stateTimer = 0;
        }
    }

    /**
     * Any key ends the goodbye screen at once instead of waiting for the timer.
     */
    private void handleAnyKey(int kc, int action)// state = 21
    {
        setState(0);
    }

  
    private void tickTimer(long dt)// state = 21
    {
        if (stateTimer >= 0L) {
            stateTimer += dt;
        }
        if (stateTimer >= 2000L) {
            setState(0);
        }
    }


    

    /**
     * Scrolls custom string 1000 the way drawHelp scrolls its text. The left soft key shows custom
     * string 1001.
     */
    private void drawLeaderboard()// state = 22
    {
        GameEngine.drawSpriteRecord(0);
        GameEngine.drawSpriteRecord(1);
        GameEngine.setFontMode(1);
        atListEnd = GameEngine.drawWrappedText(1000, 8, textPos, 0, 12, lineOffsets, 0) == 0;
        GameEngine.setFontMode(0);
        if (textPos > 0) {
            GameEngine.drawSpriteRecord(49);
        }
        if (!atListEnd) {
            GameEngine.drawSpriteRecord(50);
        }
        GameEngine.setOffset(0, 0);
        drawButtons(1001, 4);
    }

    /**
     * The rsk key goes to state 0. Action 8 or key -1 asks the platform to open the Demo-URL
     * application property and stays on this screen; actions 1 and 6 scroll.
     */
    private void handleLeaderboard(int kc, int action)// state = 22
    {
        if (kc == -4)// rsk
        {
            setState(0);
        } else if (action == 8 || kc == -1) {
            GameEngine.canvas.openPlatformUrl(GameEngine.canvas.getAppProperty("Demo-URL"));
        } else if (action == 1) {
            if (textPos > 0) {
                textPos--;
            }
        } else if (action == 6 && !atListEnd) {
            textPos++;
        }
    }

    /**
     * Draws a rounded speech box with a pointer at the bottom.
     *
     * @param x
     * @param y
     * @param w
     * @param h
     * @param factor pointer style
     */
    private void drawFrame(int x, int y, int w, int h, int factor) {
        // Corners are 15 by 9 pieces from image 11. White fills and drawShade edge lines join
        // them, and the pointer piece sits under the bottom edge.
        GameEngine.drawImage(x, y, 0, 0, 15, 9, 0, 11);
        GameEngine.drawImage(x + w - 15 + 1, y, 16, 0, 15, 9, 0, 11);
        GameEngine.drawImage(x, y + h - 9 + 1, 0, 10, 15, 9, 0, 11);
        GameEngine.drawImage(x + w - 15 + 1, y + h - 9 + 1, 16, 10, 15, 9, 0, 11);
        GameEngine.resetClip();
        GameEngine.drawRectColor(x, y + 9, w, h - 17, 255, 255, 255, true);
        GameEngine.drawRectColor(x + 15, y, w - 29, 9, 255, 255, 255, true);
        GameEngine.drawRectColor(x + 15, y + h - 9, w - 29, 9, 255, 255, 255, true);
        GameEngine.drawShade(x, y + 9, x, y + h - 9, 0, 0, 0);
        GameEngine.drawShade(x + w, y + 9, x + w, y + h - 9, 0, 0, 0);
        GameEngine.drawShade(x + 15, y, x + w - 15, y, 0, 0, 0);
        GameEngine.drawShade(x + 15, y + h, x + w - 15, y + h, 0, 0, 0);
        GameEngine.drawImage(x + w >> 1, y + h, 31, (factor == 0 ? 0 : 10), 13, 9, 0, 11);
    }

    /**
     * Replaces any box already open and starts at its first pair and first line.
     */
    private void startPath(int id) {
        activePath = id;
        pathStep = 0;
        pathProgress = 0;
        pathDelay = 0;
    }

    /**
     * Handles one key step. It returns true when no box is open or the box has just closed, and
     * false while the box stays open. If the last draw left text unshown, the next page starts
     * there; otherwise the next pair is taken, and the box closes at -1. Example: path 2 is {1, 9,
     * -1}; a step after its text fits moves pathStep to 2, finds -1 and closes.
     */
    private boolean advancePath() {
        dirty = true;
        if (activePath == -1) {
            return true;
        }
        if (pathProgress != 0) {
            pathDelay = pathProgress;
        } else {
            pathStep += 2;
            if (pathData[activePath][pathStep] == -1) {
                activePath = -1;
                return true;
            }
            pathProgress = 0;
            pathDelay = 0;
        }
        return false;
    }

    /**
     * Layout 0 uses box rects 23 and 24 and sprite 21; layout 1 uses 25, 26 and sprite 22. The
     * string id is 31 plus the stored offset. The text is laid out again every frame because
     * lineOffsets is shared with other screens.
     */
    private void drawPathStep() {
        // Example: the first pair of path 0 is (1, 0), which gives layout 1, rects 25 and 26,
        // sprite 22 and string 31.
        short factor = pathData[activePath][pathStep];
        int boxId = (factor == 0 ? 23 : 25);
        int id = 31 + pathData[activePath][pathStep + 1];
        drawFrame(GameEngine.getSpriteField(boxId, 0), GameEngine.getSpriteField(boxId, 1), GameEngine.getSpriteField(boxId, 2), GameEngine.getSpriteField(boxId, 3), pathData[activePath][pathStep]);
        int boxId2 = (factor == 0 ? 24 : 26);
        GameEngine.setFontMode(1);
        GameEngine.wrapText(id, boxId2, lineOffsets);
        pathProgress = GameEngine.drawWrappedText(id, boxId2, pathDelay, 16, 11, lineOffsets, 0);
        GameEngine.setFontMode(0);
        GameEngine.drawSpriteRecord((factor == 0 ? 21 : 22));
        if (factor == 0) {
            GameEngine.drawSpriteRecord(54);
        }
    }
}
