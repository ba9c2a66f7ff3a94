/*
 * Plays championship flows from the main menu with an in-memory record store: keys go through
 * Phone, Phone.drive steers the player's car, and RevsCanvas statics and the cars array are read
 * by reflection. Each key sequence only works if the game sits in the state the previous assertion
 * confirmed, so the state checks also guard the later presses. Fields are written directly with
 * set and setCar to reach cases such as the last race or a new high score without racing through
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A championship race, the standings, the prize, the garage, the series' end. */
public class ChampionshipTest {

    @Test
    public void aWonRaceScoresPaysThePrizeAndLeadsThroughTheGarageToTheNextRace() throws Exception {
        Phone p = Phone.atMenu("memory");
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals(1, p.get("RevsCanvas", "gameMode"));
        // RIGHT then FIRE makes car 1 the player's car instead of car 0, and every later check on
        // car 1 relies on this.
        p.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, p.get("RevsCanvas", "activeCarIndex"));
        assertEquals(13, p.state());
        p.press(Phone.FIRE);
        assertEquals(15, p.state());
        // The 60 seconds are only a limit: drive returns as soon as the state leaves the race
        // state it started in.
        p.drive(true, 60);
        assertEquals(26, p.state());
        assertEquals(4, p.car(1, "position"));
        for (int c = 0; c < 4; c++) {
            assertTrue(p.car(c, "lastProgress") > 0);
        }
        // The prize is read before FIRE pays it: it must be positive and a multiple of ten.
        int prize = p.car(1, "prize");
        assertTrue(prize > 0 && prize % 10 == 0);
        p.press(Phone.FIRE);
        assertEquals(17, p.state());
        // Right after the result, the score holds 600 and no prize has been added yet.
        assertEquals(3, p.car(1, "points"));
        assertEquals(600, p.car(1, "score"));
        p.press(Phone.FIRE);
        assertEquals(16, p.state());
        // Waits prize + 4 frames before FIRE. The checks that follow expect money to equal the
        // prize and the score to gain ten per unit; for example, a prize of 150 gives money 150
        // and a score of 600 + 1500 = 2100.
        p.frames(prize + 4);
        p.press(Phone.FIRE);
        assertEquals(18, p.state());
        assertEquals(prize, p.car(1, "money"));
        assertEquals(600 + 10 * prize, p.car(1, "score"));
        for (int c = 0; c < 4; c++) {
            assertEquals(c == 1 ? 4 : 5, p.car(c, "boost") + p.car(c, "engine"));
        }
        // DOWN, FIRE buys a boost only when money is at least 100. A prize of 150 leaves boost 3
        // and money 50, while a prize of 90 leaves both unchanged.
        p.press(Phone.DOWN, Phone.FIRE);
        assertEquals(prize >= 100 ? 3 : 2, p.car(1, "boost"));
        assertEquals(prize >= 100 ? prize - 100 : prize, p.car(1, "money"));
        // Boost 2 and money 400 give a known starting point: three FIREs end at boost 4 and money
        // 200, which is two boosts at 100 each.
        p.setCar(1, "boost", (byte) 2);
        p.setCar(1, "money", 400);
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(4, p.car(1, "boost"));
        assertEquals(200, p.car(1, "money"));
        p.press(Phone.UP, Phone.FIRE);
        assertEquals(13, p.state());
        assertEquals(1, p.get("RevsCanvas", "raceIndex"));
    }

    /** The name of a new high score is entered letter by letter. */
    @Test
    public void theLastRaceShowsTheFinalResultAndANewHighScoreTakesAName() throws Exception {
        Phone p = Phone.atMenu("memory");
        // raceIndex is forced to 7 before the race starts, so the test reaches the final race
        // without playing the earlier ones.
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        p.set("RevsCanvas", "raceIndex", (byte) 7);
        p.press(Phone.FIRE);
        p.drive(false, 60);
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals(16, p.state());
        p.press(Phone.FIRE);
        assertEquals(25, p.state());
        // A score of 9000 lands between the default 10000 and 8000, so it takes entry 1 and pushes
        // the entry named DAN down to 2.
        p.setCar(0, "score", 9000);
        p.press(Phone.FIRE);
        assertEquals(23, p.state());
        assertEquals(1, p.car(0, "highEntryIndex"));
        // The presses on this line and the next must spell BDB; changing any one of them changes
        // the name checked below.
        p.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT);
        p.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        String[] names = (String[]) p.getObject("RevsCanvas", "highScoreNames");
        assertEquals("BDB", names[1]);
        assertEquals("DAN", names[2]);
        assertEquals("9000", ((String[]) p.getObject("RevsCanvas", "highScores"))[1]);
        p.press(Phone.FIRE);
        assertEquals(22, p.state());
        p.press(Phone.FIRE);
        assertEquals(4, p.state());
    }

    @Test
    public void finishingLastEndsTheSeries() throws Exception {
        Phone p = Phone.atMenu("memory");
        // Four FIREs start a race with car 0 still the player's car.
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(15, p.state());
        // The player waits until cars 1 to 3 have each done three laps, so it finishes behind all
        // of them.
        for (int c = 1; c < 4; c++) {
            while (p.car(c, "laps") < 3) {
                Thread.sleep(5);
            }
        }
        p.drive(false, 60);
        assertEquals(26, p.state());
        // Position 1 is the rear here, as RulesTest's ranking of four cars shows.
        assertEquals(1, p.car(0, "position"));
        p.press(Phone.FIRE);
        assertEquals(19, p.state());
        p.press(Phone.FIRE);
        assertEquals(22, p.state());
        // -1 means the score took no place in the high score table.
        assertEquals(-1, p.car(0, "highEntryIndex"));
    }
}
