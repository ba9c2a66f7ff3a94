import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a screen, presses its keys and reads its state. */
public class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;
    final DisplayAccess display;

    Phone(String rms) {
        Headless.main(new String[] {"--rms", rms, "RevsMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet and skips the three intro screens with a key each. */
    static Phone atMenu(String rms) throws Exception {
        Phone phone = new Phone(rms);
        phone.await(1, 5);
        phone.press(FIRE, FIRE, FIRE);
        phone.await(4, 5);
        return phone;
    }

    Field field(String cls, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int get(String cls, String name) throws Exception {
        return ((Number) field(cls, name).get(null)).intValue();
    }

    Object getObject(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** A field of car i (RevsCanvas.cars). */
    int car(int i, String name) throws Exception {
        return carField(i, name).getInt(java.lang.reflect.Array.get(getObject("RevsCanvas", "cars"), i));
    }

    void setCar(int i, String name, Object value) throws Exception {
        carField(i, name).set(java.lang.reflect.Array.get(getObject("RevsCanvas", "cars"), i), value);
    }

    Field carField(int i, String name) throws Exception {
        Field f = field("RevsCanvas", "cars").getType().getComponentType().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int state() throws Exception {
        return get("RevsCanvas", "state");
    }

    /** Presses and holds the key until the game has painted a few frames, then releases it. */
    void press(int key) throws Exception {
        display.keyPressed(key);
        frames(3);
        display.keyReleased(key);
        frames(2);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Waits until the game has painted n more frames, menu or race, at ten a second or faster. */
    void frames(int n) throws Exception {
        int start = get("RevsCanvas", "frameCtr") + tick();
        long end = System.currentTimeMillis() + 5000 + n * 100L;
        while (get("RevsCanvas", "frameCtr") + tick() < start + n && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }

    int tick() throws Exception {
        Object canvas = display.getCurrent();
        if (canvas == null) {
            return 0;
        }
        Field f = canvas.getClass().getDeclaredField("tick");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /**
     * Steers the player's car with left/right, as a player would, clockwise around the island
     * through four corners close to it or, with pickups, on the first lap through the track's
     * pickups instead, until the state is left or the seconds run out. A point not
     * reached within 150 frames is passed over.
     */
    void drive(boolean pickups, int seconds) throws Exception {
        int track = ((byte[]) getObject("RevsCanvas", "raceTracks"))[get("RevsCanvas", "trackIndex")];
        int[] xs = ((int[][]) getObject("RevsCanvas", "pickupXs"))[track];
        int[] ys = ((int[][]) getObject("RevsCanvas", "pickupYs"))[track];
        java.util.TreeMap<Double, int[]> tight = new java.util.TreeMap<Double, int[]>(), full;
        int[][] corners = {{128, 98, 40}, {320, 98, 40}, {320, 206, 40}, {128, 206, 40}};
        for (int[] p : corners) {
            tight.put(bearing(p[0], p[1]), p);
        }
        full = new java.util.TreeMap<Double, int[]>();
        for (int i = 0; i < 4; i++) {
            full.put(bearing(xs[i] >> 8, ys[i] >> 8), new int[] {xs[i] >> 8, ys[i] >> 8, 7});
        }
        int player = get("RevsCanvas", "activeCarIndex"), state = state(), held = 0, since = tick();
        double bearing = bearing(car(player, "x") >> 8, car(player, "y") >> 8);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (state() == state && System.currentTimeMillis() < end) {
            java.util.TreeMap<Double, int[]> route = pickups && car(player, "laps") == 0 ? full : tight;
            java.util.Map.Entry<Double, int[]> target = route.higherEntry(bearing);
            int[] p = (target != null ? target : route.firstEntry()).getValue();
            int x = car(player, "x") >> 8, y = car(player, "y") >> 8;
            if (Math.abs(p[0] - x) < p[2] && Math.abs(p[1] - y) < p[2] || tick() > since + 150) {
                bearing = bearing(p[0], p[1]);
                since = tick();
            }
            int want = (int) Math.round(Math.atan2(p[0] - x, y - p[1]) * 128 / Math.PI);
            int diff = (want - car(player, "dir")) & 255;
            int key = diff > 8 && diff < 128 ? RIGHT : diff >= 128 && diff < 248 ? LEFT : 0;
            if (key != held) {
                if (held != 0) {
                    display.keyReleased(held);
                }
                if (key != 0) {
                    display.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(1);
        }
        if (held != 0) {
            display.keyReleased(held);
        }
    }

    /** The compass bearing of a map pixel from the island's centre, clockwise from north. */
    static double bearing(int x, int y) {
        return Math.atan2(x - 224, 156 - y);
    }

    /** Waits for the state, up to the given seconds; returns the state reached. */
    int await(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        return state();
    }
}
