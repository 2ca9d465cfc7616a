package org.syvolia.heiphossil;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Reads one line of a data log answer of the old inverters into a time stamp and a value per channel
 * (the FeedInObject slots, MainActivity.CHN_*); channels the line does not hold are NaN.
 */
public abstract class DataLogParser {
    // UTC seconds of the line
    public int date_time;
    // the view the log was asked for: 0 errors, 1 5 minutes, 2 days of a week, 3 days of a month, 4 months, 5 years
    public final int view;
    protected final float[] values = new float[MainActivity.CHN_COUNT];

    public DataLogParser(int view) {
        this.view = view;
    }

    public abstract void parse5min(StringTokenizer tokenizer) throws ParseException;

    public abstract void parseDay(StringTokenizer tokenizer) throws ParseException;

    public abstract void parseMonth(StringTokenizer tokenizer) throws ParseException;

    public abstract void parseYear(StringTokenizer tokenizer) throws ParseException;

    public float getValue(int channel) {
        return values[channel];
    }
}
