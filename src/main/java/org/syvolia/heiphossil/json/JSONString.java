/*
 * The contract for objects that can turn themselves into JSON text.
 */
package org.syvolia.heiphossil.json;

public interface JSONString {
    String toJSONString();
}
