/*
 * Checks the intro timing, the main menu and the screens it opens, using Phone key presses and
 * reads of RevsCanvas, RevsMidlet and Messages statics. Each test starts a new MIDlet with an
 * in-memory store, and Phone.atMenu waits for state 4, the main menu. currentOption serves as the
 * cursor on menus and as the scroll offset on text screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The intro, the main menu and the screens it opens. */
public class MenusTest {

    @Test
    public void theIntroLogosLeadToTheMainMenuAfterTwoSecondsEach() throws Exception {
        Phone p = new Phone("memory");
        assertEquals(1, p.state());
        // One second in, the first intro screen is still shown; await then allows up to ten
        // seconds for the intro to reach the menu with no key pressed.
        Thread.sleep(1000);
        assertEquals(1, p.state());
        assertEquals(4, p.await(4, 10));
    }

    @Test
    public void theMainMenuMovesWrapsAndQuitsAfterYes() throws Exception {
        Phone p = Phone.atMenu("memory");
        p.press(Phone.DOWN);
        assertEquals(1, p.get("RevsCanvas", "currentOption"));
        // From option 1, two UPs go to 0 and then wrap to 5, so the menu has options 0 to 5.
        p.press(Phone.UP, Phone.UP);
        assertEquals(5, p.get("RevsCanvas", "currentOption"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(9, p.state());
        p.press(Phone.FIRE);
        assertEquals(4, p.state());
        // Quitting is confirmed by the bridge no longer returning this MIDlet as the current one.
        p.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void recordsStepThroughTheTracks() throws Exception {
        Phone p = Phone.atMenu("memory");
        p.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, p.state());
        // Four RIGHTs wrap the track cursor back to 0 and LEFT wraps it to 3, so there are four
        // tracks.
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, p.get("RevsCanvas", "currentOption"));
        p.press(Phone.LEFT);
        assertEquals(3, p.get("RevsCanvas", "currentOption"));
        p.press(Phone.FIRE);
        assertEquals(4, p.state());
    }

    @Test
    public void instructionsScrollAndStopAtBothEnds() throws Exception {
        Phone p = Phone.atMenu("memory");
        p.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(7, p.state());
        p.press(Phone.UP);
        assertEquals(0, p.get("RevsCanvas", "currentOption"));
        // The last scroll offset is the line count of strings[5] minus 8; for example, 20 lines
        // allow offsets 0 to 12. DOWN is pressed last + 1 times, so the extra press must leave the
        // offset where it is.
        int last = ((String[][]) p.getObject("Messages", "strings"))[5].length - 8;
        for (int i = 0; i <= last; i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(last, p.get("RevsCanvas", "currentOption"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(4, p.state());
    }

    @Test
    public void optionsCycleRacesToggleVibrationResetAndShowHelp() throws Exception {
        Phone p = Phone.atMenu("memory");
        p.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(8, p.state());
        // The first FIRE sets numRaces to 4; the next FIRE sets it to 6, and DOWN, FIRE turns
        // vibration off.
        p.press(Phone.FIRE);
        assertEquals(4, p.get("RevsCanvas", "numRaces"));
        p.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(6, p.get("RevsCanvas", "numRaces"));
        assertFalse((Boolean) p.getObject("RevsMidlet", "vibrate"));
        // trackLocked is cleared first, so finding track 3 locked afterwards shows that the reset
        // writes that array.
        p.set("RevsCanvas", "trackLocked", new byte[4]);
        p.press(Phone.DOWN, Phone.FIRE);
        assertEquals(24, p.state());
        p.press(Phone.FIRE);
        assertEquals(8, p.state());
        p.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(4, p.state());
        // After the reset, numRaces is back to 8, vibration is on again and track 3 is locked.
        assertEquals(8, p.get("RevsCanvas", "numRaces"));
        assertTrue((Boolean) p.getObject("RevsMidlet", "vibrate"));
        assertEquals(1, ((byte[]) p.getObject("RevsCanvas", "trackLocked"))[3]);
        p.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(27, p.state());
        assertTrue(((String[][]) p.getObject("Messages", "strings"))[4][0].endsWith(" 1.0.36"));
        // Nine DOWNs scroll past the end of strings[4], so the offset must stop at its length
        // minus 8.
        for (int i = 0; i < 9; i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(((String[][]) p.getObject("Messages", "strings"))[4].length - 8, p.get("RevsCanvas", "currentOption"));
        p.press(Phone.FIRE);
        assertEquals(8, p.state());
    }
}
