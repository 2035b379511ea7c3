/*
 * Plain JUnit tests of Race.getCurrentRace and its countdown fields, on calendars built by
 * Host.race and parsed through CalendarParserTest.parse. The four flags choose which sessions
 * before the race count; with all of them false, only the race remains.
 */
package com.ElteVia;

import static com.ElteVia.Host.DAY;
import static com.ElteVia.Host.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /**
     * All four optional sessions included.
     */
    static final boolean[] ALL = {true, true, true, true};
    final long now = System.currentTimeMillis();

    private Race[] calendar() throws Exception {
        // Past ended a day ago, Next's P1 is one day and five minutes ahead, and Later's P1 is
        // eight days ahead.
        return CalendarParserTest.parse("<Calendar>" + Host.race("Past", "past", now - DAY)
                + Host.race("Next", "next", now + 3 * DAY + 5 * 60000) + Host.race("Later", "later", now + 10 * DAY) + "</Calendar>");
    }

    @Test
    public void currentRaceIsTheFirstUpcomingIncludedSession() throws Exception {
        Race[] races = calendar();
        Race race = Race.getCurrentRace(races, now, ALL);
        assertEquals("Next", race.getTitle("en"));
        assertEquals("p1", race.getType());
        // Turning off sessions moves the result to the first one still included.
        assertEquals("p2", Race.getCurrentRace(races, now, new boolean[] {false, true, true, true}).getType());
        assertEquals("q", Race.getCurrentRace(races, now, new boolean[] {false, false, false, true}).getType());
        assertEquals("r", Race.getCurrentRace(races, now, new boolean[] {false, false, false, false}).getType());
    }

    @Test
    public void storedTimeAheadGivesTheFirstUpcomingSessionOfItsWeekend() throws Exception {
        // The given time falls on Later's weekend, after its P1 at eight days, yet P1 is returned
        // as the first session of that weekend still ahead.
        Race race = Race.getCurrentRace(calendar(), now + 9 * DAY, ALL);
        assertEquals("Later", race.getTitle("en"));
        assertEquals("p1", race.getType());
    }

    @Test
    public void noUpcomingSessionGivesNull() throws Exception {
        assertNull(Race.getCurrentRace(CalendarParserTest.parse("<Calendar>" + Host.race("Past", "past", now - DAY) + "</Calendar>"), now, ALL));
    }

    @Test
    public void countdownPadsMinutesAndSecondsOnly() throws Exception {
        // P1 is 1 day, 2 hours, 3 minutes and 30 seconds away. Days and hours are not padded.
        // Minutes read 02 or 03 depending on how much time has passed, and seconds are always two
        // digits.
        long p1 = now + DAY + 2 * HOUR + 3 * 60000 + 30000;
        Race race = Race.getCurrentRace(CalendarParserTest.parse("<Calendar>" + Host.race("R", "r", p1 + 2 * DAY) + "</Calendar>"), now, ALL);
        assertEquals("1", race.getDays());
        assertEquals("2", race.getHours());
        assertTrue(race.getMinutes(), race.getMinutes().matches("0[23]"));
        assertTrue(race.getSeconds(), race.getSeconds().matches("[0-5]\\d"));
    }
}
