/*
 * Checks engine and screen rules against one game launched fresh and brought to the main menu once
 * for the whole class. Tests therefore put state, cursor and progress back before they end. Calls
 * that poke internals run inside betweenFrames, which holds the MIDlet's monitor while the frame
 * loop is blocked on it, so no frame runs between them. Utf8Decoder is called directly without the
 * emulator.
 */
import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameEngine and GameScreen in the running MIDlet, and Utf8Decoder. */
public class RulesTest {

    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.launch(true);
        game.toMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /** Runs the body while the frame loop waits, so that no frame comes in between. */
    private interface Body {
        void run() throws Exception;
    }

    private static void betweenFrames(Body body) throws Exception {
        // The loop thread's id lets ThreadMXBean report its state and the lock it waits for.
        long loop = ((Thread) Game.get(game.midlet, "gameThread")).getId();
        synchronized (game.midlet) {
            // Outside a frame once it is blocked on the lock that its wait between frames takes.
            Game.until(() -> {
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(loop);
                // BLOCKED alone would not do, since blocked on some other lock could mean
                // mid-frame. until may time out, and the body then runs anyway.
                return info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(game.midlet);
            });
            // The loop stays blocked while the body runs and only resumes once this synchronized
            // block exits.
            body.run();
        }
    }

    @Test
    public void keysPressedWithinOneFrameLatchOnlyTheLast() throws Exception {
        betweenFrames(() -> {
            // Three presses are queued within one frame, and received waits until the display has
            // delivered them while the loop is still held.
            game.access().getDisplayAccess().keyPressed(Game.SOFT_RIGHT);
            game.access().getDisplayAccess().keyPressed(Game.UP);
            game.access().getDisplayAccess().keyPressed(Game.DOWN);
            game.received();
        });
        Game.until(() -> !game.latched());
        // Only DOWN acted, once: the cursor goes 0 to 1 and the state stays 7, so SOFT_RIGHT's
        // quit question never opened. UP then restores cursor 0.
        assertEquals(7, game.state());
        assertEquals("only DOWN, and only once", 1, Game.get(game.screen, "cursor"));
        game.key(Game.UP);
    }

    @Test
    public void textWrapsAtSpacesAndTildesAndPagesOn() throws Exception {
        String text = "one~two~three~four~five~six~and then a line long enough to wrap at its spaces";
        short[] lines = new short[300];
        int[] pages = new int[2];
        betweenFrames(() -> {
            game.callStatic("GameEngine", "setFontMode", 1);
            game.callStatic("GameEngine", "setCustomString", 1000, text);
            game.callStatic("GameEngine", "wrapText", 1000, 24, lines);
            pages[0] = (Integer) game.callStatic("GameEngine", "drawWrappedText", 1000, 24, 0, 0, 11, lines, 0);
            pages[1] = (Integer) game.callStatic("GameEngine", "drawWrappedText", 1000, 24, pages[0], 0, 11, lines, 0);
        });
        int count = lines[0];
        assertTrue(count >= 8);
        assertEquals(4, lines[2]);
        assertEquals(8, lines[3]);
        for (int i = 1; i < count; i++) {
            char before = text.charAt(lines[1 + i] - 1);
            assertTrue("line " + i + " starts after a break", before == ' ' || before == '~');
        }
        assertEquals(text.length(), lines[1 + count]);
        assertEquals("five lines fit the box", 5, pages[0]);
        assertEquals("the last page", 0, pages[1]);
    }

    @Test
    public void switchesIntoSomeStatesTakeTwoStepsAndIgnoreKeysUntilThen() throws Exception {
        betweenFrames(() -> {
            // Each listed state is deferred. setState leaves state 7 with a pending transition,
            // and a key meanwhile leaves the cursor at 0. The pending fields are reset by hand to
            // cancel the switch.
            for (int s : new int[]{6, 14, 15, 16, 19}) {
                Game.call(game.screen, "setState", s);
                assertEquals(7, game.state());
                assertEquals(s, Game.get(game.screen, "pendingState"));
                assertEquals(1, Game.get(game.screen, "pendingTransition"));
                Game.call(game.screen, "handleKeyPress", 0, 6);
                assertEquals("keys are ignored", 0, Game.get(game.screen, "cursor"));
                Game.set(game.screen, "pendingState", 7);
                Game.set(game.screen, "pendingTransition", 0);
            }
            Game.call(game.screen, "setState", 8);
            assertEquals("other states switch at once", 8, game.state());
            // Returning to 7 is deferred too, so state stays 8 until waitState lets the loop
            // finish the switch after the lock is released.
            Game.call(game.screen, "setState", 7);
            assertEquals(8, game.state());
        });
        game.waitState(7);
    }

    @Test
    public void settingsAndProgressRecordsReadBackInOrder() throws Exception {
        Object s = game.screen;
        // Non-default values are saved, overwritten with others, then loaded, so each field must
        // come back from its own record position. maxProgress is reset to 0 afterwards.
        Object[][] fields = {{"optionBits", 5}, {"soundEnabled", false}, {"vibrationEnabled", true}, {"tutorialSeen", false},
                {"maxProgress", 7}, {"chapter", 1}, {"level", 2}, {"stage", 3}};
        for (Object[] f : fields) {
            Game.set(s, (String) f[0], f[1]);
        }
        Game.call(s, "saveSettings");
        Game.call(s, "saveProgress");
        Game.set(s, "optionBits", 0);
        Game.set(s, "soundEnabled", true);
        Game.set(s, "vibrationEnabled", false);
        Game.set(s, "tutorialSeen", true);
        for (int i = 4; i < fields.length; i++) {
            Game.set(s, (String) fields[i][0], 0);
        }
        assertTrue((Boolean) Game.call(s, "loadSettings"));
        assertTrue((Boolean) Game.call(s, "loadProgress"));
        for (Object[] f : fields) {
            assertEquals((String) f[0], f[1], Game.get(s, (String) f[0]));
        }
        Game.set(s, "maxProgress", 0);
    }

    @Test
    public void everyBoardLoadsUnsolvedAndIsSolvableWithinItsMoves() throws Exception {
        // The boards repeat five layouts, mirrored in every other round of five.
        String[][] solutions = {{"RRRDFLLDDFR", "RDFRRDDFL"}, {"RRDDFFL", "RRRDDFFR"}, {"RRRRFLLLDDD", "RRFRRRDDD"},
                {"RRRRRFLLDD", "RFRRDD"}, {"RRDDFFL", "RRDDFFL"}};
        betweenFrames(() -> {
            Object panel = game.panel();
            // Board n uses layout n % 5 and variant n / 5 % 2; for example n = 7 gives
            // "RRFRRRDDD". F calls updateMode, and R, L and D move by (1,0), (-1,0) and (0,1).
            for (int n = 0; n < 51; n++) {
                Game.set(panel, "levelNumber", n);
                Game.call(panel, "buildLevel");
                assertFalse("board " + n + " is solved when built", (Boolean) Game.get(panel, "solved"));
                for (char c : solutions[n % 5][n / 5 % 2].toCharArray()) {
                    if (c == 'F') {
                        Game.call(panel, "updateMode");
                    } else {
                        Game.call(panel, "move", c == 'R' ? 1 : c == 'L' ? -1 : 0, c == 'D' ? 1 : 0);
                    }
                }
                assertTrue("board " + n, (Boolean) Game.get(panel, "solved"));
                assertTrue((Integer) Game.get(panel, "moveCount") < (Integer) Game.get(panel, "moveLimit"));
            }
            Game.set(panel, "levelNumber", 0);
        });
    }

    @Test
    public void utf8DecodesOneToThreeBytesAndRejectsTheRest() throws Exception {
        // Checks valid one-, two- and three-byte sequences. The rejected inputs are a lone
        // continuation byte, a four-byte sequence, a two-byte lead cut off at the end, and a lead
        // byte followed by ASCII.
        byte[] ok = {'A', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
        assertEquals("A\u00e9\u20ac", Utf8Decoder.decodeUtf8(ok, 0, ok.length));
        byte[][] bad = {{(byte) 0x80}, {(byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80}, {'A', (byte) 0xC3}, {(byte) 0xC3, 'A'}};
        for (byte[] b : bad) {
            try {
                Utf8Decoder.decodeUtf8(b, 0, b.length);
                fail("accepted " + b.length + " bytes");
            } catch (Exception expected) {
            }
        }
    }
}
