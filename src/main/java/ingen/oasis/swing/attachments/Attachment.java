/*
 * Holds one attachment's owner key, which is set at construction, and its description, file name
 * and bytes, which are set later through the interface. save inserts them all as a new ATTACHMENTS
 * row. Subclasses fix the owner type.
 */
package ingen.oasis.swing.attachments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An attachment row of the ATTACHMENTS table, owned by one record of a kind of records.
 */
public abstract class Attachment implements IAttachment {
    private final String strOwnerType, strSiteID;
    private final int nOwnerID;
    private String strDescription, strFileName;
    private byte[] data;

    protected Attachment(String strOwnerType, String strSiteID, int nOwnerID) {
        this.strOwnerType = strOwnerType;
        this.strSiteID = strSiteID;
        this.nOwnerID = nOwnerID;
    }

    @Override
    public void setDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    @Override
    public void setFileName(String strFileName) {
        this.strFileName = strFileName;
    }

    @Override
    public void setAttachment(byte[] data) {
        // The array is kept as given, so changes made to it before save show in the stored bytes.
        this.data = data;
    }

    /** Stores the attachment under its owner. */
    public void save(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ATTACHMENTS "
                + "(OWNERTYPE, SITEID, OWNERID, DESCRIPTION, FILENAME, ATTACHMENT) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, strOwnerType);
            ps.setString(2, strSiteID);
            ps.setInt(3, nOwnerID);
            ps.setString(4, strDescription);
            ps.setString(5, strFileName);
            ps.setBytes(6, data);
            ps.executeUpdate();
        }
    }
}
