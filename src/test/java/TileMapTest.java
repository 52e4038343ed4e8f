/*
 * Exercises TileMap without the emulator on an empty 7 by 7 board built by the constructor. Tests
 * place tiles with put and call propagate to trace beams. They read results from tile low bytes,
 * where 1 is an unlit and 2 a lit candle, and from the solved and locked flags, and they drive
 * move and updateMode to handle pieces.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The beam and piece rules of TileMap, on small boards set up in place. */
public class TileMapTest {

    private final TileMap map = new TileMap();

    public TileMapTest() {
        // Every per-cell array is sized to the 49 cells, since propagate indexes them as x + y *
        // width.
        int size = 7 * 7;
        map.width = 7;
        map.height = 7;
        map.tiles = new short[size];
        map.overlayTiles = new short[size];
        map.wallBits = new int[size];
        map.wallLife = new int[size];
        map.flags = new short[size];
        map.pending = new int[80][10];
        map.effects = new short[40];
        map.moveLimit = 20;
    }

    private void put(int x, int y, int tile, int rotation) {
        // A cell packs the tile id in the low byte and its rotation from bit 8; for example
        // put(2,1,40,4) stores 40 | 4 << 8 = 1064.
        map.tiles[x + y * map.width] = (short) (tile | rotation << 8);
    }

    private int tile(int x, int y) {
        return map.tiles[x + y * map.width] & 0xFF;
    }

    @Test
    public void mirrorTurnsTheBeamAndCandleLightsOnlyInItsColour() {
        // A source at (2,1) shines down to the mirror at (2,3), which turns the beam right to the
        // candle at (4,3).
        put(2, 1, 40, 4);
        put(2, 3, 3, 1);
        put(4, 3, 1, 0);
        map.propagate();
        assertEquals(2, tile(4, 3));
        assertTrue(map.solved);

        put(2, 1, 41, 4);
        map.propagate();
        assertEquals("a green beam leaves a red candle unlit", 1, tile(4, 3));
        assertFalse(map.solved);

        put(2, 1, 40, 4);
        put(2, 3, 3, 0);
        map.propagate();
        assertFalse("a mirror turned away blocks the beam", map.solved);
    }

    @Test
    public void splitterAndFilter() {
        put(3, 1, 40, 4);
        put(3, 3, 5, 4);
        put(1, 3, 1, 0);
        put(5, 3, 1, 0);
        map.propagate();
        assertEquals(2, tile(1, 3));
        assertEquals(2, tile(5, 3));

        put(3, 3, 5, 2);
        map.propagate();
        assertEquals("hit off its axis it only stops the beam", 1, tile(1, 3));
        assertEquals(1, tile(5, 3));

        // A new array clears the board before the filter cases.
        map.tiles = new short[49];
        put(3, 1, 46, 4);
        put(3, 3, 9, 0);
        put(3, 5, 1, 0);
        map.propagate();
        assertEquals("white through a red filter", 2, tile(3, 5));
        put(3, 3, 9, 1);
        map.propagate();
        assertEquals("white through a green filter", 1, tile(3, 5));
    }

    @Test
    public void anchorLocksTheBoardAndRamGivesMovesBack() {
        put(2, 1, 40, 4);
        // The ram at (2,3) breaks in the beam and takes moveCount from 12 to 2. An anchor placed
        // past the candle then locks the board.
        put(2, 3, 25, 0);
        put(2, 5, 1, 0);
        map.moveCount = 12;
        map.propagate();
        assertEquals("the ram breaks", 0, tile(2, 3));
        assertEquals(2, map.moveCount);
        assertTrue(map.solved);

        put(2, 6, 26, 0);
        map.propagate();
        assertTrue(map.locked);
        assertFalse("a locked board is not solved, its candles lit or not", map.solved);
    }

    @Test
    public void piecesAreCarriedOnlyIntoEmptyCellsAndTurnWithinTheirVariants() {
        // Mode 0 moves the cursor, 1 carries and 2 turns. Carrying into the candle's cell is
        // refused without counting a move. Turning steps rotation 3 to 0 and back, each turn
        // counting, so moveCount reaches 3.
        put(1, 2, 4, 3);
        put(2, 2, 1, 0);
        map.move(0, 0);
        map.updateMode();
        assertEquals("carrying", 1, map.mode);
        map.move(1, 0);
        assertEquals("the candle's cell is taken", 4, tile(1, 2));
        assertEquals(0, map.moveCount);
        map.move(0, 1);
        assertEquals(0, tile(1, 2));
        assertEquals(4, tile(1, 3));
        assertEquals(1, map.moveCount);

        map.updateMode();
        assertEquals("turning", 2, map.mode);
        map.move(1, 0);
        assertEquals("four variants: 3 turns to 0", 0, map.tiles[1 + 3 * 7] >> 8);
        map.move(-1, 0);
        assertEquals(3, map.tiles[1 + 3 * 7] >> 8);
        assertEquals(3, map.moveCount);
        map.updateMode();
        assertEquals(0, map.mode);
    }
}
