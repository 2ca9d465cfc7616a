package org.syvolia.heiphossil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Lines of /data/log.txt of the AT, PT and NT inverters (after the header line), fields separated by ';':
 * date "dd.MM.yyyy" and time "HH:mm" (UTC), then the values, '.' or ',' as decimal mark:
 *   5 minutes (TYPE=3): date;time;Pdc [W];Udc [V];Idc [A];Pac [W];Uac [V];Iac [A];Temp [°C]
 *   days (TYPE=4):      date;time;Eac [Wh]
 *   months (TYPE=5):    date;time;Eac [Wh]
 *   years (TYPE=6):     date;time;Eac [Wh]
 * Missing values at the end of a line stay NaN.
 */
public class DataLogATParser extends DataLogParser {
    public static final int[] CHANNELS_5MIN = {MainActivity.CHN_PDC, MainActivity.CHN_UDC_A, MainActivity.CHN_IDC,
            MainActivity.CHN_PAC, MainActivity.CHN_UAC_1, MainActivity.CHN_IAC, MainActivity.CHN_TEMP};
    public static final int[] CHANNELS_DAY = {MainActivity.CHN_EAC_DAY};
    public static final int[] CHANNELS_MONTH = {MainActivity.CHN_EAC_MONTH};
    public static final int[] CHANNELS_YEAR = {MainActivity.CHN_EAC_YEAR};

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public DataLogATParser(int view) {
        super(view);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(false);
    }

    @Override
    public void parse5min(StringTokenizer tokenizer) throws ParseException {
        parse(tokenizer, CHANNELS_5MIN);
    }

    @Override
    public void parseDay(StringTokenizer tokenizer) throws ParseException {
        parse(tokenizer, CHANNELS_DAY);
    }

    @Override
    public void parseMonth(StringTokenizer tokenizer) throws ParseException {
        parse(tokenizer, CHANNELS_MONTH);
    }

    @Override
    public void parseYear(StringTokenizer tokenizer) throws ParseException {
        parse(tokenizer, CHANNELS_YEAR);
    }

    // date and time into date_time, the following fields into the given channels
    private void parse(StringTokenizer tokenizer, int[] channels) throws ParseException {
        Arrays.fill(values, Float.NaN);
        String text = tokenizer.nextToken().trim() + " " + tokenizer.nextToken().trim();
        date_time = (int) (dateFormat.parse(text).getTime() / 1000L);
        for (int i = 0; i < channels.length && tokenizer.hasMoreTokens(); i++) {
            String token = tokenizer.nextToken().trim();
            try {
                values[channels[i]] = Float.parseFloat(token.replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new ParseException("Unparseable value: \"" + token + "\"", i + 2);
            }
        }
    }
}
