/*
 * Drives the emulated game end to end through the Game helper. Each test launches the MIDlet jar,
 * where a fresh launch wipes earlier record stores. It then walks through screens by pressing key
 * codes, waiting for screen states, and asserting on fields of the live screen, panel and engine
 * read by reflection. Several tests relaunch mid-way to prove that settings or progress written to
 * the record stores survive a restart. The @After method ends the frame loop so the next launch
 * starts from a stopped game.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Plays the game through the running MIDlet and its keys, one test for each thing a player does. */
public class PlayTest {

    /**
     * Eleven keys that solve board levelNumber 0, and the test on it counts only five of them as
     * moves. The same sequence solves board 50, which the word-screen test reaches. It matches
     * RulesTest's "RRRDFLLDDFR" for layout 0 in an even round.
     */
    private static final int[] SOLVE_BOARD_1 = {Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.FIRE, Game.LEFT, Game.LEFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.RIGHT};

    /**
     * Tests and continueAt replace this with each relaunch, so stop() always acts on the game
     * launched last.
     */
    private Game game;

    /**
     * Runs after every test, failed ones included; game stays null only if the launch itself
     * threw.
     */
    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    private Object player(int slot) throws Exception {
        // players is static, so the Class object is passed and Game.get reads it without an
        // instance. The class must come from the MIDlet's class loader through cls, not from the
        // test's own class path. Slot 3 is the player the tests treat as the music.
        return ((Object[]) Game.get(game.cls("GameEngine"), "players"))[slot];
    }

    /** Saves progress as the game does, then starts the game again and continues it. */
    private void continueAt(int board, int chapter, int level, int stage) throws Exception {
        // Writes the four progress fields through the game's own saveProgress, so the record has
        // exactly the layout loadProgress later reads.
        Game.set(game.screen, "maxProgress", board);
        Game.set(game.screen, "chapter", chapter);
        Game.set(game.screen, "level", level);
        Game.set(game.screen, "stage", stage);
        Game.call(game.screen, "saveProgress");
        game.stop();
        // Relaunching with fresh false keeps the record store just written.
        game = Game.launch(false);
        game.toMenu();
        // With saved progress the menu starts on entry 1, continue, rather than on new game.
        assertEquals("continue is preselected", 1, Game.get(game.screen, "cursor"));
        // FIRE continues straight onto the board (state 16); closeBox then dismisses the hint box
        // shown on arrival.
        game.key(Game.FIRE);
        game.waitState(16);
        game.closeBox();
    }

    /** Waits until a hint box opens and returns its path. */
    private int waitBox() throws Exception {
        // activePath -1 means no box is open. until gives up after 15 s without failing, so the
        // value returned can still be -1.
        Game.until(() -> (Integer) Game.get(game.screen, "activePath") != -1);
        return (Integer) Game.get(game.screen, "activePath");
    }

    @Test
    public void launchAsksForSoundAndKeepsTheChoice() throws Exception {
        // launch stops at state 4, the sound question, with sound on by default. DOWN toggles it
        // off, and SOFT_LEFT confirms and moves to the logos (state 1). The relaunch without
        // wiping shows the choice was stored.
        game = Game.launch(true);
        assertTrue((Boolean) Game.get(game.screen, "soundEnabled"));
        game.key(Game.DOWN);
        assertFalse((Boolean) Game.get(game.screen, "soundEnabled"));
        game.key(Game.SOFT_LEFT);
        assertEquals(1, game.state());
        game.stop();
        game = Game.launch(false);
        assertFalse((Boolean) Game.get(game.screen, "soundEnabled"));
    }

    @Test
    public void introShowsLogosTypedLineAndSplashThenMenu() throws Exception {
        game = Game.launch(true);
        // FIRE answers the sound question; two more FIREs then skip the logos to state 5, where
        // the music player is already started.
        game.key(Game.FIRE);
        assertEquals(1, game.state());
        game.waitState(2);
        game.keys(Game.FIRE, Game.FIRE);
        game.waitState(5);
        assertEquals(Player.STARTED, ((Player) player(3)).getState());
        // Slot 1000 holds the line typed so far. Early in state 5 it differs from the full string
        // 27, and once phase reaches 2 it equals it.
        Object typed = game.callStatic("GameEngine", "getString", 1000);
        assertNotEquals(game.callStatic("GameEngine", "getString", 27), typed);
        Game.until(() -> (Integer) Game.get(game.screen, "phase") == 2);
        assertEquals(game.callStatic("GameEngine", "getString", 27), game.callStatic("GameEngine", "getString", 1000));
        // No keys are pressed here: states 6 and then 7 follow on their own.
        game.waitState(6);
        game.waitState(7);
    }

    @Test
    public void mainMenuWrapsAndAsksBeforeQuitting() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        game.key(Game.UP);
        assertEquals(4, Game.get(game.screen, "cursor"));
        game.key(Game.DOWN);
        assertEquals(0, Game.get(game.screen, "cursor"));
        game.key(Game.SOFT_RIGHT);
        assertEquals(13, game.state());
        game.key(Game.SOFT_RIGHT);
        game.waitState(7);
    }

    @Test
    public void newGameStartsBoardOneAndAsksWhenThereIsProgress() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        // Saved progress of 3 makes new game ask first (state 13). SOFT_RIGHT declines, and asking
        // again leaves phase at 2 as the assertion message states.
        Game.set(game.screen, "maxProgress", 3);
        Game.call(game.screen, "saveProgress");
        game.key(Game.FIRE);
        assertEquals(13, game.state());
        game.key(Game.SOFT_RIGHT);
        game.waitState(7);
        game.keys(Game.UP, Game.FIRE);
        assertEquals("asked again after backing out", 2, Game.get(game.screen, "phase"));
        game.stop();
        game = Game.launch(false);
        game.toMenu();
        // After the relaunch continue is preselected, so UP moves to new game. SOFT_LEFT confirms
        // into the story (state 20), and the saved maxProgress is already reset to 0.
        game.keys(Game.UP, Game.FIRE);
        assertEquals(13, game.state());
        game.key(Game.SOFT_LEFT);
        assertEquals(20, game.state());
        assertTrue((Boolean) Game.call(game.screen, "loadProgress"));
        assertEquals(0, Game.get(game.screen, "maxProgress"));
        // Two FIREs page through the story onto board levelNumber 0, whose first hint box is path
        // 0.
        game.keys(Game.FIRE, Game.FIRE);
        game.waitState(16);
        assertEquals(0, Game.get(game.panel(), "levelNumber"));
        assertEquals(0, Game.get(game.screen, "activePath"));
    }

    @Test
    public void continuePlaysTheSavedBoard() throws Exception {
        game = Game.launch(true);
        // FIRE answers the sound question before continueAt saves. The saved level 2 loads board
        // levelNumber 2, shown as "Level 3" and 9 cells wide.
        game.key(Game.FIRE);
        continueAt(2, 0, 2, 1);
        assertEquals("the loading screen's text", "Level 3", game.callStatic("GameEngine", "getString", 1000));
        assertEquals(2, Game.get(game.panel(), "levelNumber"));
        assertEquals(9, Game.get(game.panel(), "width"));
        assertEquals(2, Game.get(game.screen, "level"));
    }

    @Test
    public void settingsToggleSoundAndVibrationAndAreSaved() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        // The third menu entry opens settings (state 8). The first FIRE turns sound off and stops
        // the music, and the second turns it back on. DOWN then FIRE turns vibration off.
        game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(8);
        game.key(Game.FIRE);
        assertFalse((Boolean) Game.get(game.screen, "soundEnabled"));
        assertNotEquals(Player.STARTED, ((Player) player(3)).getState());
        game.key(Game.FIRE);
        assertEquals(Player.STARTED, ((Player) player(3)).getState());
        game.keys(Game.DOWN, Game.FIRE);
        assertFalse((Boolean) Game.get(game.screen, "vibrationEnabled"));
        game.key(Game.SOFT_RIGHT);
        game.waitState(7);
        // Leaving with SOFT_RIGHT saved the settings. Forcing the field to true and calling
        // loadSettings shows false came back from the record store.
        Game.set(game.screen, "vibrationEnabled", true);
        Game.call(game.screen, "loadSettings");
        assertFalse((Boolean) Game.get(game.screen, "vibrationEnabled"));
    }

    @Test
    public void infoMenuShowsHelpThatScrollsAndAboutWithVersion() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        // The fourth entry opens info (state 9), and FIRE opens help (state 10). DOWN scrolls
        // until atListEnd, with at most 40 presses.
        game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(9);
        game.key(Game.FIRE);
        assertEquals(10, game.state());
        for (int i = 0; i < 40 && !(Boolean) Game.get(game.screen, "atListEnd"); i++) {
            game.key(Game.DOWN);
        }
        int end = (Integer) Game.get(game.screen, "textPos");
        assertTrue(end > 0);
        // At the end a further DOWN leaves textPos unchanged, while UP moves back exactly one
        // line.
        game.key(Game.DOWN);
        assertEquals(end, Game.get(game.screen, "textPos"));
        game.key(Game.UP);
        assertEquals(end - 1, Game.get(game.screen, "textPos"));
        game.key(Game.SOFT_RIGHT);
        assertEquals(9, game.state());
        // The second info entry opens about (state 12), whose string 28 ends with the version. Two
        // SOFT_RIGHTs lead back to the menu.
        game.keys(Game.DOWN, Game.FIRE);
        assertEquals(12, game.state());
        assertTrue(((String) game.callStatic("GameEngine", "getString", 28)).endsWith("~v 1.0.0"));
        game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        game.waitState(7);
    }

    @Test
    public void playingTheFirstBoardLightsItsCandleAndShowsTheWord() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        game.toFirstBoard();
        Object panel = game.panel();
        // Image 15 must be loaded once the board is shown.
        assertNotNull("the board's tiles are loaded", game.callStatic("GameEngine", "getImage", 15));
        assertFalse((Boolean) Game.get(panel, "solved"));
        game.keys(SOLVE_BOARD_1);
        assertTrue((Boolean) Game.get(panel, "solved"));
        assertEquals(5, Game.get(panel, "moveCount"));
        short[] tiles = (short[]) Game.get(panel, "tiles");
        // Cell (5,5) on the 7-wide board is index 40, and a low byte of 2 marks the candle lit, as
        // in TileMapTest.
        assertEquals("the candle is lit", 2, tiles[5 + 5 * 7] & 0xFF);
        int box = waitBox();
        // Closing the solved-board box leads to the word screen (state 19) at stage 0, which opens
        // box 21.
        assertTrue("a solved-board box", box >= 18 && box <= 20);
        game.closeBox();
        game.waitState(19);
        assertEquals(0, Game.get(game.screen, "stage"));
        assertEquals(21, Game.get(game.screen, "activePath"));
    }

    @Test
    public void losingABoardByAnchorOrMovesStartsItAgain() throws Exception {
        game = Game.launch(true);
        game.key(Game.FIRE);
        // Continues at board levelNumber 1, whose solution in RulesTest is RRDDFFL. Ending with
        // RIGHT instead of LEFT locks the board unsolved instead.
        continueAt(1, 0, 0, 1);
        Object panel = game.panel();
        game.keys(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.RIGHT);
        assertTrue((Boolean) Game.get(panel, "locked"));
        assertFalse((Boolean) Game.get(panel, "solved"));
        // The lock vibrates, recording 200 in lastVibration, and starts the shake timer. After box
        // 28 closes, the board restarts unlocked.
        assertTrue("vibrated", Game.until(() -> Long.valueOf(200).equals(Game.get(game.screen, "lastVibration"))));
        assertTrue("shaking", (Long) Game.get(game.screen, "stateTimer") >= 0);
        assertEquals(28, waitBox());
        game.closeBox();
        game.waitState(16);
        assertFalse((Boolean) Game.get(panel, "locked"));
        // After picking a piece up, fifteen alternating moves bring moveCount to 15 and open box
        // 27. Closing that box restarts the board with moveCount 0.
        game.keys(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.FIRE);
        for (int i = 0; i < 15; i++) {
            game.key(i % 2 == 0 ? Game.RIGHT : Game.LEFT);
        }
        assertEquals(15, Game.get(panel, "moveCount"));
        assertEquals(27, waitBox());
        game.closeBox();
        game.waitState(16);
        assertEquals(0, Game.get(panel, "moveCount"));
    }

    @Test
    public void wordScreenAddsLettersSavesProgressAndEndsAfterTheLastBoard() throws Exception {
        game = Game.launch(true);
        game.key(Game.FIRE);
        // Board 49 uses layout 49 % 5 = 4, solved by RRDDFFL, and the word screen then opens at
        // stage 3. FIRE after phase -1 moves on to board 50 at stage 4, and 50 is saved as the
        // highest board.
        continueAt(49, 3, 4, 3);
        game.keys(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.LEFT);
        assertTrue((Boolean) Game.get(game.panel(), "solved"));
        waitBox();
        game.closeBox();
        game.waitState(19);
        assertEquals(3, Game.get(game.screen, "stage"));
        waitFor("phase", -1);
        game.key(Game.FIRE);
        game.waitState(16);
        assertEquals(4, Game.get(game.screen, "stage"));
        Game.set(game.screen, "maxProgress", 0);
        Game.call(game.screen, "loadProgress");
        assertEquals("the new highest board is saved", 50, Game.get(game.screen, "maxProgress"));
        game.closeBox();
        // Board 50 is layout 0 in round 10, an even round, so SOLVE_BOARD_1 solves it. Solving it
        // shows box 26; phase then passes through 3 and -2, and the game returns to the menu.
        game.keys(SOLVE_BOARD_1);
        waitBox();
        game.closeBox();
        game.waitState(19);
        assertEquals("the phrase's closing box", 26, Game.get(game.screen, "activePath"));
        waitFor("phase", 3);
        waitFor("phase", -2);
        game.closeBox();
        game.waitState(7);
    }

    private void waitFor(String field, int value) throws Exception {
        // until times out silently, so this assertion names the field when the wait failed.
        Game.until(() -> (Integer) Game.get(game.screen, field) == value);
        assertEquals(field, value, Game.get(game.screen, field));
    }

    @Test
    public void hintBoxesPageThroughLongTexts() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        game.key(Game.FIRE);
        game.waitState(20);
        game.keys(Game.FIRE, Game.FIRE);
        game.waitState(16);
        assertEquals(0, Game.get(game.screen, "activePath"));
        int keys = 0;
        boolean paged = false;
        while ((Integer) Game.get(game.screen, "activePath") != -1 && keys < 30) {
            game.key(Game.FIRE);
            keys++;
            paged |= (Integer) Game.get(game.screen, "pathDelay") > 0;
        }
        assertTrue("a long text pages on", paged);
        assertTrue("six boxes and a page", keys > 6);
    }

    @Test
    public void inGameMenuResumesRestartsOpensScreensAndLeaves() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        game.toFirstBoard();
        Object panel = game.panel();
        // RRRDF picks a piece up, and LEFT is the one counted move. SOFT_RIGHT opens the in-game
        // menu (state 15); FIRE resumes with the move kept, while DOWN then FIRE restarts the
        // board with moves reset.
        game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.FIRE, Game.LEFT);
        assertEquals(1, Game.get(panel, "moveCount"));
        game.key(Game.SOFT_RIGHT);
        game.waitState(15);
        game.key(Game.FIRE);
        game.waitState(16);
        assertEquals(1, Game.get(panel, "moveCount"));
        game.key(Game.SOFT_RIGHT);
        game.waitState(15);
        game.keys(Game.DOWN, Game.FIRE);
        game.waitState(16);
        assertEquals("restarted", 0, Game.get(panel, "moveCount"));
        game.closeBox();
        game.key(Game.SOFT_RIGHT);
        game.waitState(15);
        // The third and fourth entries open settings (8) and info (9), and SOFT_RIGHT from each
        // returns to the in-game menu. UP wraps to the leave entry, which asks (13); SOFT_LEFT
        // then goes to the main menu.
        game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(8, game.state());
        game.key(Game.SOFT_RIGHT);
        game.waitState(15);
        game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(9, game.state());
        game.key(Game.SOFT_RIGHT);
        game.waitState(15);
        game.keys(Game.UP, Game.FIRE);
        assertEquals(13, game.state());
        game.key(Game.SOFT_LEFT);
        game.waitState(7);
    }

    @Test
    public void pauseDuringABoardOpensTheGameMenu() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        game.toFirstBoard();
        // Pausing and resuming through MIDletAccess during a board lands in the in-game menu.
        game.access().pauseApp();
        game.access().startApp();
        game.waitState(15);
    }

    @Test
    public void quitShowsGoodbyeEndsTheLoopAndClosesPlayers() throws Exception {
        game = Game.launch(true);
        game.toMenu();
        Object music = player(3);
        // Quitting via the question reaches goodbye (state 21), and FIRE ends the frame loop. The
        // music slot is then null and its old player closed; destroyApp(true) after a relaunch
        // does the same.
        game.key(Game.SOFT_RIGHT);
        game.key(Game.SOFT_LEFT);
        assertEquals(21, game.state());
        game.key(Game.FIRE);
        assertTrue("the frame loop ended", Game.until(() -> Game.get(game.midlet, "gameThread") == null));
        assertNull(player(3));
        assertEquals(Player.CLOSED, ((Player) music).getState());
        game = Game.launch(false);
        game.toMenu();
        music = player(3);
        game.access().destroyApp(true);
        assertNull(player(3));
        assertEquals(Player.CLOSED, ((Player) music).getState());
    }
}
