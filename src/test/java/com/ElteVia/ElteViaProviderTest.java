/*
 * Robolectric tests of ElteViaProvider's short and full date formats. English uses ordinal
 * suffixes; German, Italian, French and Spanish use their own day forms. The full form adds the
 * time after a bullet.
 */
package com.ElteVia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ElteViaProviderTest {

    /**
     * Builds 14:00 on the given March day in the default time zone, so the time reads 2:00pm
     * (2:00PM in French).
     */
    private static Date march(int day) {
        Calendar c = Calendar.getInstance();
        c.set(2027, Calendar.MARCH, day, 14, 0, 0);
        return c.getTime();
    }

    @Test
    public void englishDatesTakeOrdinals() {
        // 11 to 13 take th even though they end in 1, 2 and 3, while 21 to 23 take st, nd and rd.
        int[] days = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23};
        String[] ends = {"1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd"};
        for (int i = 0; i < days.length; i++)
            assertEquals("Mar " + ends[i], ElteViaProvider.getFormattedDateSmall(march(days[i]), "en"));
        assertEquals("Mar 22nd • 2:00pm", ElteViaProvider.getFormattedDate(march(22), "en"));
    }

    @Test
    public void otherLanguagesTakeTheirOwnForms() {
        assertEquals("1. Mar", ElteViaProvider.getFormattedDateSmall(march(1), "de"));
        assertEquals("1 Mar", ElteViaProvider.getFormattedDateSmall(march(1), "it"));
        assertEquals("1er Mar", ElteViaProvider.getFormattedDateSmall(march(1), "fr"));
        assertEquals("2 Mar", ElteViaProvider.getFormattedDateSmall(march(2), "fr"));
        // Spanish marks only the first of the month with a superscript o, and French marks only
        // the first with er.
        assertEquals("1<sup>o</sup> de Mar", ElteViaProvider.getFormattedDateSmall(march(1), "es"));
        assertEquals("2 de Mar", ElteViaProvider.getFormattedDateSmall(march(2), "es"));
        assertEquals("2. Mar • 2:00pm", ElteViaProvider.getFormattedDate(march(2), "de"));
        // French is the only language here that shows the time with capital PM.
        assertEquals("1er Mar • 2:00PM", ElteViaProvider.getFormattedDate(march(1), "fr"));
        assertEquals("1<sup>o</sup> de Mar • 2:00pm", ElteViaProvider.getFormattedDate(march(1), "es"));
    }
}
