/*
 * Holds the Units enum, each value with its short display string.
 */
package com.renneria.kenjoycnc.model;

public class UnitUtils {

    public enum Units {
        MM("mm"),
        INCH("in");

        public final String abbreviation;

        Units(String abbreviation) {
            this.abbreviation = abbreviation;
        }
    }
}
