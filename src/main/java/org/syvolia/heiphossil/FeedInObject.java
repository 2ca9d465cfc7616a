package org.syvolia.heiphossil;

/**
 * Holds one float value per data axis; missing values are stored as NaN.
 */
public class FeedInObject {

    public float[] values = new float[71];
    public int id;

    public FeedInObject(int ident) {
        // Mark all values as missing
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.NaN;
        }
        id = ident;
    }

    /**
     * Get data for chart from the FeedInObject, missing values are returned as 0
     */
    public float getChartData(int register) {
        if (Float.isNaN(values[register])) {
            return 0.0f;
        }

        return values[register];
    }

    public float getData(int offset) {
        try {
            return values[offset];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    public void setData(float value, int offset) {
        if ((offset >= 0) && (offset < values.length))
            values[offset] = value;
    }

    public void setData(FeedInObject obj, int offset) {
        values[offset] = obj.getData(offset);
    }

    public FeedInObject(int ident, float value, int offset) {
        // Mark all other values as missing
        for (int i = 0; i < values.length; i++) {
            if (i != offset) {
                values[i] = Float.NaN;
            }
        }
        try {
            values[offset] = value;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        id = ident;
    }

    public boolean isDataExists(int index) {
        return (!Float.isNaN(values[index]));
    }
}
