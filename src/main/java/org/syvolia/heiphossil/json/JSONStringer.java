/*
 * Builds JSON text in memory with the inherited JSONWriter calls, then hands back the result.
 */
package org.syvolia.heiphossil.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
    public JSONStringer() {
        super(new StringWriter());
    }

    @Override
    public String toString() {
        // Gives the text only when the inherited mode is 'd'; any other mode gives null.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
