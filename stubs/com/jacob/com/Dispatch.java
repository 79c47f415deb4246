/*
 * Stand-in for JACOB's Dispatch: a COM object and its late-bound calls. The only COM object here
 * is QuickBooks' "QBXMLRP2.RequestProcessor", served by the QuickBooks stand-in
 * qbxmlrp2.RequestProcessor. Only what this project calls is here.
 */
package com.jacob.com;

import qbxmlrp2.RequestProcessor;

public class Dispatch {
    private final RequestProcessor processor;

    public Dispatch(String strProgId) {
        if (!"QBXMLRP2.RequestProcessor".equals(strProgId)) {
            throw new ComFailException("Can't get object clsid from progid " + strProgId);
        }
        processor = new RequestProcessor();
    }

    public static Variant call(Dispatch dispatch, String strMethod, Object... args) {
        return new Variant(dispatch.processor.call(strMethod, args));
    }
}
