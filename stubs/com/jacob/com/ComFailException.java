/*
 * Stand-in for JACOB's ComFailException: a COM call that failed. Only what this project calls is
 * here.
 */
package com.jacob.com;

public class ComFailException extends ComException {

    public ComFailException(String strMessage) {
        super(strMessage);
    }
}
