package org.syvolia.heiphossil;

/**
 * What MainActivity.getDataLoggerIndex finds for a data logger id.
 */
public class DataLogIndex {
    // 0 = error log, 1 = 5 minutes, 2 = days, 3 = months, 4 = years
    public int period;
    // index into array_5min_select, the value slot of the FeedInObject; -1 if none
    public int valueIndex;
}
