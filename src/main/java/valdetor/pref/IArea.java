package valdetor.pref;

import java.sql.SQLException;

/**
 * One area of a user's preferences.
 */
public interface IArea {

    /** The stored value, or strDefault when none is stored. */
    String get(String strKey, String strDefault) throws SQLException;

    void set(String strKey, String strValue) throws SQLException;

    void set(String strKey, long lgValue) throws SQLException;
}
