/*
 * Checks that settings, records and high scores survive a restart through the record store.
 * user.home points to a new temporary directory before the file-backed MIDlet starts; the test
 * changes values, quits, and starts a second MIDlet that must read them back. The second test uses
 * the in-memory store and turns RevsMidlet.record off to reach a notice screen before the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

/** The record store "RevsRS" keeps the game's data between runs. */
public class SavingTest {

    @Test
    public void quittingSavesWhatTheNextStartReadsBack() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone p = Phone.atMenu("file");
        // In options, FIRE sets numRaces to 4 and DOWN, FIRE turns vibration off, and SOFT_RIGHT
        // returns to the menu.
        p.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        ((short[]) p.getObject("RevsCanvas", "recordTimes"))[2] = 123;
        ((byte[]) p.getObject("RevsCanvas", "trackLocked"))[1] = 0;
        ((String[]) p.getObject("RevsCanvas", "highScoreNames"))[0] = "ZED";
        ((String[]) p.getObject("RevsCanvas", "highScores"))[0] = "12345";
        // Quitting through SOFT_RIGHT, DOWN, FIRE ends the first MIDlet before the second one
        // starts.
        p.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);

        Phone q = Phone.atMenu("file");
        assertEquals(4, q.get("RevsCanvas", "numRaces"));
        assertFalse((Boolean) q.getObject("RevsMidlet", "vibrate"));
        // Only index 2 of the record times and index 1 of the lock flags were changed; the other
        // values are what a fresh start holds.
        assertArrayEquals(new short[] {253, 303, 123, 345}, (short[]) q.getObject("RevsCanvas", "recordTimes"));
        assertArrayEquals(new byte[] {0, 0, 1, 1}, (byte[]) q.getObject("RevsCanvas", "trackLocked"));
        assertEquals("ZED", ((String[]) q.getObject("RevsCanvas", "highScoreNames"))[0]);
        assertEquals("12345", ((String[]) q.getObject("RevsCanvas", "highScores"))[0]);
    }

    @Test
    public void withSavingOffTheNoticeComesBeforeTheMenu() throws Exception {
        Phone p = new Phone("memory");
        // With record false, the three intro presses lead to state 28 instead of the menu, and
        // FIRE there reaches the menu.
        p.set("RevsMidlet", "record", false);
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(28, p.state());
        p.press(Phone.FIRE);
        assertEquals(4, p.state());
    }
}
