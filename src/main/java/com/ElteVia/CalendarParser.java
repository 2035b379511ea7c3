/*
 * Turns a calendar XML file into a flat list of Race sessions. parseCalendar runs a SAX parse
 * whose RaceHandler collects per-race values in parallel arrays. It then expands each race into up
 * to five Race objects (p1, p2, p3, q and r) that share one RaceInfo, and getRaces returns them in
 * that order. parseCalendar must run before getRaces, which otherwise returns an empty array.
 */
package com.ElteVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CalendarParser {
    private static final String TAG = CalendarParser.class.getSimpleName();
    private List<Race> races;
    private File file;

    public CalendarParser(File f) {
        races = new ArrayList<>();
        file = f;
    }

    public void parseCalendar() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance() ;
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser() ;
            XMLReader xmlReader = parser.getXMLReader() ;
            // never resolve external entities
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            RaceHandler raceHandler = new RaceHandler() ;
            xmlReader.setContentHandler(raceHandler) ;
            // The reader uses the platform default charset, and try-with-resources closes the file
            // even when parsing fails.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file))) {
                xmlReader.parse(new InputSource(reader));
            }
            // Clearing only after a successful parse means a failed parse leaves the previous list
            // intact, while a second successful call replaces the list instead of appending to it.
            races.clear();
            // The bound is inclusive, so raceHandler.i is taken as the index of the last filled
            // entry, not as a count.
            for(int i=0; i<=raceHandler.i; i++){
                RaceInfo raceInfo = new RaceInfo();
                raceInfo.setTitles(raceHandler.titles[i],raceHandler.titlesEs[i],raceHandler.titlesDe[i],raceHandler.titlesFr[i],raceHandler.titlesIt[i]);
                raceInfo.setImage(raceHandler.images[i]);
                raceInfo.setCountry(raceHandler.countries[i]);
                raceInfo.setLocation(raceHandler.locations[i]);
                // Session labels are taken by position from a comma list. For example,
                // "FP1,FP2,FP3,Q" labels p1 "FP1" and q "Q". A list with fewer than four items
                // keeps the default labels for the sessions it leaves out.
                String stages = "P1,P2,P3,Q";
                if (raceHandler.stages[i]!=null&&!raceHandler.stages[i].isEmpty())
                    stages = raceHandler.stages[i];
                String[] stg = "P1,P2,P3,Q".split(",");
                String[] given = stages.split(",");
                // Items beyond the fourth are dropped: "A,B,C,D,E" yields A, B, C and D.
                System.arraycopy(given, 0, stg, 0, Math.min(given.length, stg.length));
                // Each session is added only when its date is present. The session's own date goes
                // to setDate, while the race day always goes to setRaceDate.
                if (raceHandler.datesP1[i] != null) {
                    Race race = new Race("p1");
                    race.setLabel(stg[0]);
                    race.setRaceDate(raceHandler.dates[i]);
                    race.setDate(raceHandler.datesP1[i]);
                    race.setRaceInfo(raceInfo);
                    races.add(race);
                }
                if (raceHandler.datesP2[i] != null) {
                    Race race = new Race("p2");
                    race.setLabel(stg[1]);
                    race.setRaceDate(raceHandler.dates[i]);
                    race.setDate(raceHandler.datesP2[i]);
                    race.setRaceInfo(raceInfo);
                    races.add(race);
                }
                if (raceHandler.datesP3[i] != null) {
                    Race race = new Race("p3");
                    race.setLabel(stg[2]);
                    race.setRaceDate(raceHandler.dates[i]);
                    race.setDate(raceHandler.datesP3[i]);
                    race.setRaceInfo(raceInfo);
                    races.add(race);
                }
                if (raceHandler.datesQ[i] != null) {
                    Race race = new Race("q");
                    race.setLabel(stg[3]);
                    race.setRaceDate(raceHandler.dates[i]);
                    race.setDate(raceHandler.datesQ[i]);
                    race.setRaceInfo(raceInfo);
                    races.add(race);
                }
                // The race itself gets an empty label and uses the race day for both dates.
                if (raceHandler.dates[i] != null) {
                    Race race = new Race("r");
                    race.setLabel("");
                    race.setRaceDate(raceHandler.dates[i]);
                    race.setDate(raceHandler.dates[i]);
                    race.setRaceInfo(raceInfo);
                    races.add(race);
                }
            }
        } catch (Exception e) {
            // Errors are only printed, so a failure while building can leave races holding the
            // sessions added so far.
            e.printStackTrace();
        }

    }

    /**
     * Returns a new array ordered by race, and within each race by p1, p2, p3, q, r.
     */
    public Race[] getRaces () {
        Race[] raceArray = new Race[races.size()];
        return races.toArray(raceArray);
    }

}
