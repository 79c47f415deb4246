/*
 * Stand-in for JACOB's ComException (the Java-COM bridge). Real JACOB needs Windows COM and
 * QuickBooks, which no machine here has. Only what this project calls is here.
 */
package com.jacob.com;

public class ComException extends RuntimeException {

    public ComException(String strMessage) {
        super(strMessage);
    }
}
