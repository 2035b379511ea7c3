/*
 * Holds one scheduled session: its type, a session start and a race start parsed from text, and
 * countdown strings. setDate and setRaceDate keep both the raw text and a Date parsed in UTC.
 * getCurrentRace scans an array for the first session still ahead that the caller's filters allow,
 * and fills its countdown through updateDelta. Country, location, title and image come from the
 * attached RaceInfo, so setRaceInfo must be called before those getters.
 */
package com.ElteVia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Race {
    private String type;
    private String days;
    private String hours;
    private String minutes;
    private String seconds;
    private Date date;
    private Date raceDate;
    private String dateStr;
    private String raceDateStr;
    private String label;
    private RaceInfo raceInfo;

    public Race(String type)
    {
        this.type = type;
    }

    /**
     * includeSessions needs at least 4 entries, for p1, p2, p3 and q. True includes that session
     * type; false skips it. Returns the first match in array order, or null.
     */
    public static Race getCurrentRace(Race[] races, Long curTime,boolean[] includeSessions) {
        if(races==null) return null;

        Date mdate = new Date();
        for(int i=0; i<races.length; i++)
        {
            // Each filter flag that is false excludes its type; any type other than p1, p2, p3 and
            // q always passes this check.
            if(races[i]!=null && (includeSessions[0] || !races[i].getType().equals("p1")) && (includeSessions[1] || !races[i].getType().equals("p2")) &&
                    (includeSessions[2] || !races[i].getType().equals("p3")) && (includeSessions[3] || !races[i].getType().equals("q"))) {
                Date rdate = races[i].getDate();
                Date mRaceDate = races[i].getRaceDate();
                if(rdate!=null && mRaceDate!=null) {
                    // When curTime is not in the past, offset moves "now" forward to curTime less
                    // one second; for example, curTime 60000 ms ahead gives an offset of 59000.
                    long offset = 0;
                    if(curTime-mdate.getTime()>=0)
                        offset = curTime-mdate.getTime()-1000;

                    // With any session type enabled, a session counts if the shifted time is
                    // before the race start and the real time has not passed the session start;
                    // with all of them disabled, only the race-start condition applies.
                    if (mdate.getTime() + offset<mRaceDate.getTime() && ((includeSessions[0] || includeSessions[1] || includeSessions[2] || includeSessions[3]) && mdate.getTime()<=rdate.getTime() || (!includeSessions[0] && !includeSessions[1] && !includeSessions[2] && !includeSessions[3]))) {
                        races[i].updateDelta();
                        return races[i];
                    }
                }
            }
        }
        return null;
    }

    public String getCountry() {
        return raceInfo.getCountry();
    }

    public String getLocation() {
        return raceInfo.getLocation();
    }

    public String getTitle(String lang) {
        return raceInfo.getTitle(lang);
    }

    public String getImage() {
        return raceInfo.getImage();
    }

    public Date getDate() {
        return date;
    }

    public String getDays() {
        return days;
    }

    public String getHours() {
        return hours;
    }

    public String getLabel() {
        return label;
    }

    public String getMinutes() {
        return minutes;
    }

    public Date getRaceDate() {
        return raceDate;
    }

    public String getSeconds() {
        return seconds;
    }

    public String getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRaceInfo(RaceInfo raceInfo) {
        this.raceInfo = raceInfo;
    }

    public String getShortDate() {
        // Drops the first five and last seven characters, leaving the part that "d MMM yyyy HH:mm"
        // parses; the text needs at least 12 characters or substring throws.
        return this.dateStr.substring(5,this.dateStr.length()-7);
    }

    public String getShortRaceDate() {
        return this.raceDateStr.substring(5,this.raceDateStr.length()-7);
    }

    public void setDate(String date) {
        this.dateStr = date;
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // On a parse error date stays null, and getCurrentRace skips any race with a null date.
        this.date = null;
        try {
            this.date = sdf.parse(getShortDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setRaceDate(String raceDate) {
        this.raceDateStr = raceDate;
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.raceDate = null;
        try {
            this.raceDate = sdf.parse(getShortRaceDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // Computes the countdown fields until the session start
    private void updateDelta() {
        Date curDate = new Date();
        long diff = date.getTime()-curDate.getTime();
        // A session that has already started leaves the previous countdown strings as they were.
        if(diff<0) return;
        long delta = diff/1000;

        // For example, a diff of 93784000 ms gives delta 93784, minutes 1563, hours 26 and days 1,
        // so the fields become "1", "2", "03" and "04"; hours and days are not zero-padded.
        long minutes = delta / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        this.seconds = String.format("%02d", (delta % 60));
        this.minutes = String.format("%02d", (minutes % 60));
        this.days = days + "";
        this.hours = hours % 24 + "";
    }
}
