package istad.chs;

import ingen.oasis.core.preferences.OASIS_PREFERENCES;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import valdetor.pref.IArea;

/**
 * A user's session on the company database, over one connection of its own.
 */
public class UserContext implements AutoCloseable {
    private final String strURL, strUser, strPassword, strUserID;
    private final Connection conn;

    public UserContext(String strURL, String strUser, String strPassword, String strUserID) throws SQLException {
        this.strURL = strURL;
        this.strUser = strUser;
        this.strPassword = strPassword;
        this.strUserID = strUserID;
        conn = DriverManager.getConnection(strURL, strUser, strPassword);
    }

    public String getUserID() {
        return strUserID;
    }

    public Connection getAnyConnection() {
        return conn;
    }

    /** The database's current time. */
    public Date getDBTime() throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT CURRENT_TIMESTAMP")) {
            rs.next();
            return new Date(rs.getTimestamp(1).getTime());
        }
    }

    /** A context for the same user on a connection of its own, whose work waits for commit. */
    public UserContext startTransaction() throws SQLException {
        UserContext ctx = new UserContext(strURL, strUser, strPassword, strUserID);
        ctx.conn.setAutoCommit(false);
        return ctx;
    }

    public void commit() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /** Rolls back what was not committed and closes the connection. */
    @Override
    public void close() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.rollback();
        }
        conn.close();
    }

    public IArea getUserPreferences(String strArea) {
        return new OASIS_PREFERENCES(conn, strUserID, strArea);
    }
}
