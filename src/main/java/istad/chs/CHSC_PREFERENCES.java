package istad.chs;

import ingen.oasis.core.preferences.OASIS_PREFERENCES;

/**
 * Company-wide switches, kept in the preferences table under the user COMPANY and the area
 * CHSC_PREFERENCES, as "true" or "false".
 */
public class CHSC_PREFERENCES {
    public static final String COMPANY = "COMPANY", AREA = "CHSC_PREFERENCES";

    public static boolean getPreference(String strName, boolean bDefault) {
        try {
            String strValue = new OASIS_PREFERENCES(UserLogin.getContext().getAnyConnection(), COMPANY, AREA)
                    .get(strName, null);
            return strValue == null ? bDefault : Boolean.parseBoolean(strValue.trim());
        } catch (Exception ex) {
            istad.util.Debug.log(ex);
            return bDefault;
        }
    }
}
