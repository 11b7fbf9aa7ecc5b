/*
 * Holds one request parameter: a key plus a String, File or long value. HttpClient reads it
 * through getValue to fill RequestParams.
 */
package com.renrevex.app.http;

import java.io.File;

public class Par {
    private String key;
    private String valueString;
    private File valueFile;
    private Long valueLong;

    public Par(String key, String value) {
        this.key = key;
        this.valueString = value;
    }

    public Par(String key, File value) {
        this.key = key;
        this.valueFile = value;
    }

    public Par(String key, long value) {
        this.key = key;
        this.valueLong = value;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Checks String, then File, then Long. Each constructor sets only one of them, so the order
     * matters only when a null String or File was passed, and then the result is null.
     */
    public Object getValue() {
        if (this.valueString != null) {
            return this.valueString;
        } else if (this.valueFile != null) {
            return this.valueFile;
        } else if (this.valueLong != null) {
            return this.valueLong;
        } else {
            return null;
        }
    }

    /**
     * Prints "key:value", or "key:null" when no value is set. For example, new Par("id", 5L) gives
     * "id:5".
     */
    public String toString() {
        Object value = getValue();

        return getKey() + ":" + (value == null ? "null" : value.toString());
    }
}
