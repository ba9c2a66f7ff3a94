/*
 * Calls static game code directly in the test JVM, without the emulator, by filling the static
 * arrays it reads and checking what it returns or writes. MapRenderer reads tileFlags and tileIds
 * as a grid 64 cells wide. RevsCanvas and RaceHud share the static cars array, finishTimer and the
 * high score tables, so each test sets what it depends on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the races and the score table rest on, called directly outside the emulator. */
public class RulesTest {

    @Test
    public void tileFlagsWallBeforeSlowAndRightBeforeLeftOutsideIsWall() {
        MapRenderer.tileFlags = new byte[2048];
        MapRenderer.tileIds = new byte[2048];
        // Cell 64 * 3 + 5 is column 5 of row 3. With 0x8 and 0x10 both set the type is 1, while
        // 0x10 alone gives 2; with 0x1 and 0x4 both set the hint is 1, while 0x4 alone gives 2.
        MapRenderer.tileFlags[64 * 3 + 5] = 0x8 | 0x10 | 0x1 | 0x4;
        MapRenderer.tileFlags[64 * 3 + 6] = 0x10 | 0x4;
        MapRenderer.tileIds[64 * 3 + 6] = 7;
        assertEquals(1, MapRenderer.getTileType(5, 3));
        assertEquals(2, MapRenderer.getTileType(6, 3));
        assertEquals(0, MapRenderer.getTileType(7, 3));
        assertEquals(1, MapRenderer.getTurnHint(5, 3));
        assertEquals(2, MapRenderer.getTurnHint(6, 3));
        assertEquals(7, MapRenderer.getTileId(6, 3));
        // Column 64 and row -1 fall outside the grid and read as type 1 and hint 1. Row 32 starts
        // at cell 32 * 64 = 2048, past the 2048 cells, and its id reads as 99.
        assertEquals(1, MapRenderer.getTileType(64, 0));
        assertEquals(1, MapRenderer.getTurnHint(0, -1));
        assertEquals(99, MapRenderer.getTileId(0, 32));
    }

    @Test
    public void newHighScoreShiftsTheTableAndALowOneIsLeftOut() {
        // The default table is 10000, 8000, 6000, 4000 in its first four places. A new 6000 goes
        // in ahead of the equal 6000 already there, the entries below it move down and the last
        // one drops out.
        RevsCanvas.resetToDefaults();
        RevsCanvas.activeCarIndex = 1;
        RevsCanvas.cars[1] = new Car(null);
        RevsCanvas.cars[1].score = 6000;
        assertTrue(RevsCanvas.checkNewHighScore());
        assertEquals(2, RevsCanvas.cars[1].highEntryIndex);
        assertArrayEquals(new String[] {"10000", "8000", "6000", "6000", "4000"}, RevsCanvas.highScores);
        assertArrayEquals(new String[] {"ALX", "DAN", "???", "STF", "ADM"}, RevsCanvas.highScoreNames);

        // 3999 is below the last entry, 4000, so the table stays as it is.
        RevsCanvas.cars[1].score = 3999;
        assertFalse(RevsCanvas.checkNewHighScore());
        assertEquals(-1, RevsCanvas.cars[1].highEntryIndex);
        assertEquals("4000", RevsCanvas.highScores[4]);
    }

    @Test
    public void carsRankByLapThenProgressAndRanksFreezeWhileTheFinishRuns() {
        // Each pair is laps, then lastProgress. Positions count up from the rear: car 0 with 2
        // laps gets 4, car 3 with 0 laps gets 1, and cars 1 and 2 tie on laps and are split by
        // progress, 9 ahead of 3.
        int[][] laps = {{2, 0}, {1, 3}, {1, 9}, {0, 15}};
        for (int i = 0; i < 4; i++) {
            RevsCanvas.cars[i] = new Car(null);
            RevsCanvas.cars[i].laps = (byte) laps[i][0];
            RevsCanvas.cars[i].lastProgress = laps[i][1];
        }
        RevsCanvas.finishTimer = 0;
        RaceHud.rankCars(false);
        int[] expected = {4, 2, 3, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], RevsCanvas.cars[i].position);
        }
        RevsCanvas.cars[3].laps = 3;
        // While finishTimer is negative, rankCars(false) keeps car 3 at 1 despite its 3 laps, and
        // only rankCars(true) moves it to 4.
        RevsCanvas.finishTimer = -5;
        RaceHud.rankCars(false);
        assertEquals(1, RevsCanvas.cars[3].position);
        RaceHud.rankCars(true);
        assertEquals(4, RevsCanvas.cars[3].position);
        // finishTimer is static, so it is put back to 0 for any later test.
        RevsCanvas.finishTimer = 0;
    }
}
