/*
 * Races started from the menu: a time trial lap, the pause screen reached by a key or by hiding
 * the canvas, and the demo that starts after idle time. Phone.frames and Phone.drive pace the
 * checks by the game's own frame counter and tick rather than by fixed sleeps. The demo test caps
 * MicroEmulator at ten frames a second and restores the default in finally, because
 * EventDispatcher.maxFps is static and would otherwise slow every later test in the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

/** The time trial, the pause screen and the demo race. */
public class RaceTest {

    @Test
    public void aTimeTrialLapUnderTheRecordStoresItAndUnlocksTheNextTrack() throws Exception {
        Phone p = Phone.atMenu("memory");
        // These presses select time trial, gameMode 2, and reach the track choice, state 12.
        p.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(2, p.get("RevsCanvas", "gameMode"));
        assertEquals(12, p.state());
        // Track 1 is still locked at this point, so RIGHT then FIRE stays in state 12, and LEFT
        // back to track 0 starts the race.
        p.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(12, p.state());
        p.press(Phone.LEFT, Phone.FIRE);
        assertEquals(15, p.state());
        p.drive(false, 3);
        // Track 0's record must drop below its start value of 253 and be no worse than the car's
        // best lap, and track 1 must now be unlocked.
        short record = ((short[]) p.getObject("RevsCanvas", "recordTimes"))[0];
        assertTrue(record < 253 && record <= p.car(0, "best"));
        assertEquals(0, ((byte[]) p.getObject("RevsCanvas", "trackLocked"))[1]);
        // SOFT_RIGHT pauses the race, DOWN then FIRE leaves it for state 20, and FIRE from there
        // reaches the menu.
        p.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(20, p.state());
        p.press(Phone.FIRE);
        assertEquals(4, p.state());
    }

    @Test
    public void thePauseScreenContinuesLeavesOrQuitsTheRace() throws Exception {
        Phone p = Phone.atMenu("memory");
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // 100 frames let the car get moving. After that, a y value that stays the same over 20
        // paused frames shows the race is frozen, and a changed y after FIRE shows it runs again.
        p.frames(100);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(10, p.state());
        int y = p.car(0, "y");
        p.frames(20);
        assertEquals(y, p.car(0, "y"));
        p.press(Phone.FIRE);
        assertEquals(15, p.state());
        p.frames(20);
        assertTrue(y != p.car(0, "y"));
        // hideNotify is invoked by reflection, as the emulator would call it when the canvas is
        // hidden. The race must then drop into the pause state and set RaceHud.interrupted.
        java.lang.reflect.Method hide = p.display.getCurrent().getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(p.display.getCurrent());
        assertEquals(10, p.state());
        assertTrue((Boolean) p.getObject("RaceHud", "interrupted"));
        p.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, p.state());
        // A new race is started from the menu, and SOFT_LEFT, UP, FIRE then ends the MIDlet.
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Runs at the phone window's ten frames a second, where a championship demo's three laps
     * outlast its own 20 s; rnd's zeros pick that demo on track 1.
     */
    @Test
    public void twentyIdleSecondsStartADemoThatAKeyOrTwentySecondsEnd() throws Exception {
        EventDispatcher.maxFps = 10;
        try {
            Phone p = Phone.atMenu("memory");
            // A Random whose nextInt always returns 0 fixes which demo is chosen.
            p.set("RevsCanvas", "rnd", new java.util.Random() {
                public int nextInt() {
                    return 0;
                }
            });
            for (int demo = 0; demo < 2; demo++) {
                // Moving stateStartTime 20000 ms before currentTime makes the menu appear to have
                // been idle for 20 s, so the demo starts within await's two seconds.
                p.set("RevsCanvas", "stateStartTime", (Long) p.getObject("RevsCanvas", "currentTime") - 20000L);
                assertEquals(15, p.await(15, 2));
                long start = System.currentTimeMillis();
                assertTrue((Boolean) p.getObject("RevsCanvas", "autoDemoMode"));
                p.frames(80);
                int player = p.get("RevsCanvas", "activeCarIndex");
                // After 80 frames, the player's car must have moved or made progress even though
                // no key was pressed.
                assertTrue(p.car(player, "lastProgress") > 0 || p.car(player, "speed") > 0);
                if (demo == 0) {
                    p.press(Phone.LEFT);
                    assertEquals(4, p.await(4, 2));
                } else {
                    // The second demo is left to run to the end and must take more than 19 s of
                    // wall time.
                    assertEquals(4, p.await(4, 25));
                    assertTrue(System.currentTimeMillis() - start > 19000);
                }
                assertFalse((Boolean) p.getObject("RevsCanvas", "autoDemoMode"));
            }
        } finally {
            EventDispatcher.maxFps = -1;
        }
    }
}
