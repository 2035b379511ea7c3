/*
 * Plain JUnit tests of CalendarParser. Each weekend written by Host.race becomes five Race entries
 * in session order. Stages replace the session labels, titles fall back to the plain title, and a
 * malformed file yields no races.
 */
package com.ElteVia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class CalendarParserTest {

    /**
     * The parser reads from a file, so the XML goes into a temporary file first.
     */
    static Race[] parse(String xml) throws Exception {
        File f = File.createTempFile("calendar", ".xml");
        f.deleteOnExit();
        Files.writeString(f.toPath(), xml);
        CalendarParser parser = new CalendarParser(f);
        parser.parseCalendar();
        return parser.getRaces();
    }

    @Test
    public void eachRaceGivesItsSessionsInOrderWithLabels() throws Exception {
        long race = System.currentTimeMillis() + 5 * Host.DAY;
        // Race B lists the stages FP1,S1,S2,SQ, which label its first four sessions. The race
        // session's label is empty in both weekends.
        Race[] races = parse("<Calendar>" + Host.race("A", "a", race)
                + Host.race("B", "b", race + 7 * Host.DAY).replace("<Stages></Stages>", "<Stages>FP1,S1,S2,SQ</Stages>") + "</Calendar>");
        assertEquals(10, races.length);
        String[] types = {"p1", "p2", "p3", "q", "r"};
        String[] labels = {"P1", "P2", "P3", "Q", "", "FP1", "S1", "S2", "SQ", ""};
        for (int i = 0; i < 10; i++) {
            assertEquals(types[i % 5], races[i].getType());
            assertEquals(labels[i], races[i].getLabel());
            // i - i % 5 + 4 is the race session of the same weekend. For example, i = 7 gives 9.
            assertEquals(races[i - i % 5 + 4].getDate(), races[i].getRaceDate());
        }
        assertEquals(race / 60000, races[4].getDate().getTime() / 60000);
        // P1 is two days (2880 minutes) before the race. Times are compared in whole minutes
        // because the written dates drop milliseconds.
        assertEquals(race / 60000 - 2 * 24 * 60, races[0].getDate().getTime() / 60000);
    }

    @Test
    public void titleIsTranslatedWhereTheTranslationIsGiven() throws Exception {
        Race race = parse("<Calendar>" + Host.race("Plain", "p", System.currentTimeMillis()).replace("<Title-de>Plain DE</Title-de>",
                "<Title-es>ES</Title-es><Title-de>DE</Title-de><Title-fr>FR</Title-fr><Title-it></Title-it>") + "</Calendar>")[0];
        assertEquals("Plain", race.getTitle("en"));
        assertEquals("ES", race.getTitle("es"));
        assertEquals("DE", race.getTitle("de"));
        assertEquals("FR", race.getTitle("fr"));
        // An empty Title-it falls back to the plain title.
        assertEquals("Plain", race.getTitle("it"));
    }

    @Test
    public void malformedFileLeavesNoRaces() throws Exception {
        // Removing the closing Race tag makes the XML malformed.
        assertEquals(0, parse("<Calendar>" + Host.race("A", "a", System.currentTimeMillis()).replace("</Race>", "")).length);
    }
}
