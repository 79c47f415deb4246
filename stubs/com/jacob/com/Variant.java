/*
 * Stand-in for JACOB's Variant: a COM value. Only what this project calls is here.
 */
package com.jacob.com;

public class Variant {
    private final Object value;

    Variant(Object value) {
        this.value = value;
    }

    public Variant(int n) {
        this((Object) n);
    }

    public Variant(short n) {
        this((Object) n);
    }

    public String getString() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return getString();
    }
}
