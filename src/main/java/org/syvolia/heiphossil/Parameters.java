package org.syvolia.heiphossil;

public class Parameters {
    public String edit;
    public String text;
    public int id;
    public boolean flag = false;

    public Parameters() {
    }

    /**
     * Initialize parameter object for editing
     * @param value Value for edit
     * @param title String title
     * @param hash_code Hash-code of parameter
     */
    public Parameters(String value, String title, int hash_code) {
        edit = value;
        text = title;
        id = hash_code;
    }

    public int getValue() {
        return Float.floatToRawIntBits(Float.parseFloat(edit));
    }
}
