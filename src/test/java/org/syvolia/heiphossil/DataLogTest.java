package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** The data-log rules: how an answer's records are placed, when a page asks for the next older one, what is refused. */
public class DataLogTest extends AppTest {

    static final int DAY = 1710028800; // 2024-03-10 UTC, the chosen day
    static final int PAC_MINUTES = 1721565950, PDC_A_MINUTES = 1353990593, EAC_DAYS = -531875584, EAC_MONTHS = -226278942,
            EAC_YEARS = 1891466310;

    @Before
    public void chooseDay() {
        start();
        activity.errors_log_date.setTimeInMillis(DAY * 1000L + 43200000L);
    }

    /** An answer: the echoed timestamp, then the words of the records ({time, float} pairs). */
    static char[] answer(int echo, int... words) {
        char[] packet = new char[4 + 4 * words.length];
        put(packet, 0, echo);
        for (int i = 0; i < words.length; i++) put(packet, 4 + 4 * i, words[i]);
        return packet;
    }

    static int f(float v) {
        return Float.floatToIntBits(v);
    }

    static void put(char[] packet, int offset, int v) {
        for (int i = 0; i < 4; i++) packet[offset + i] = (char) (v >> (24 - 8 * i) & 0xff);
    }

    Parameter parse(int id, char[] packet, int command) {
        Parameter p = activity.getParameterById(id);
        p.isUserChanged = false;
        activity.parseHistoryData(p, activity.getDataLoggerIndex(id), packet, packet.length, command);
        return p;
    }

    float value(int time, int slot) {
        FeedInObject f = activity.getFeedInObject(time);
        return f == null ? Float.NaN : f.values[slot];
    }

    // 5-minute records (frame 06: each with its time) go to the chart's slot of their log, newest first; the first
    // missing slot of the chosen day older than the page is asked for next; a record before 2017 ends the answer
    @Test
    public void minuteRecordsArePlacedByTimeAndTheNextPageIsOlder() {
        Parameter pac = parse(PAC_MINUTES, answer(DAY + 86399, DAY + 900, f(4), DAY + 600, f(3), DAY + 300, f(2)), 6);
        assertEquals(4f, value(DAY + 900, 8), 0);
        assertEquals(2f, value(DAY + 300, 8), 0);
        assertEquals(DAY + 900, activity.feedInArray.get(0).id);
        assertEquals(DAY, pac.getIntValue());
        assertTrue(pac.isUserChanged);

        pac = parse(PAC_MINUTES, answer(DAY, DAY, f(1), 1000, f(9)), 6);
        assertEquals(1f, value(DAY, 8), 0);
        assertNull(activity.getFeedInObject(1000));
        assertFalse(pac.isUserChanged);

        // other frames: after the first record, one byte n steps back n * 5 minutes
        char[] stepped = Arrays.copyOf(answer(DAY + 86399, DAY + 900, f(1)), 22);
        stepped[12] = 1;
        put(stepped, 13, f(2));
        stepped[17] = 2;
        put(stepped, 18, f(3));
        parse(PDC_A_MINUTES, stepped, 5);
        assertEquals(1f, value(DAY + 900, 0), 0);
        assertEquals(2f, value(DAY + 600, 0), 0);
        assertEquals(3f, value(DAY, 0), 0);
    }

    // days: a full page within the week asks for the day before its last; a day outside the week ends it.
    // months: the month before the last one received. years: placed, no further page
    @Test
    public void daysMonthsAndYearsPageBackWithinTheView() {
        activity.hs.fiv.feed_view = FeedInView.FEED_VIEW_WEEK;
        Parameter days = parse(EAC_DAYS, answer(DAY + 86399, DAY, f(10), DAY - 86400, f(11)), 6);
        assertEquals(10f, activity.getDayObject(DAY).values[28], 0);
        assertEquals(DAY - 2 * 86400, days.getIntValue());
        assertTrue(days.isUserChanged);
        days = parse(EAC_DAYS, answer(DAY - 2 * 86400, DAY - 2 * 86400, f(12), DAY - 8 * 86400, f(13)), 6);
        assertNull(activity.getDayObject(DAY - 8 * 86400));
        assertFalse(days.isUserChanged);

        activity.hs.fiv.feed_view = FeedInView.FEED_VIEW_YEAR;
        Parameter months = parse(EAC_MONTHS, answer(DAY + 86399, 1709251200, f(300), 1706745600, f(200)), 6); // March, February
        assertEquals(200f, activity.getMonthObject(1706745600).values[40], 0);
        assertEquals(1704067200, months.getIntValue()); // January
        assertTrue(months.isUserChanged);

        activity.hs.fiv.feed_view = FeedInView.FEED_VIEW_TOTAL;
        Parameter years = parse(EAC_YEARS, answer(DAY + 86399, 1704067200, f(3000), 1672531200, f(2000)), 6);
        assertEquals(2000f, activity.getYearObject(1672531200).values[52], 0);
        assertFalse(years.isUserChanged);
    }

    // the answer must echo the time asked for: another time leaves the request open (sent again); the echo alone
    // acknowledges it, places nothing and asks for no further page
    @Test
    public void anAnswerWithoutTheEchoIsNotTakenAndTheEchoAloneEndsTheRequest() {
        Parameter pac = activity.getParameterById(PAC_MINUTES);
        activity.hs.requestPar(pac, DAY + 86399);
        activity.updateParameter(PAC_MINUTES, DAY, answer(DAY), 4, 6, null);
        assertTrue(pac.isUserChanged);

        activity.hs.requestPar(pac, DAY + 86399);
        activity.updateParameter(PAC_MINUTES, DAY + 86399, answer(DAY + 86399), 4, 6, null);
        assertFalse(pac.isUserChanged);
        assertTrue(activity.feedInArray.isEmpty());
    }
}
