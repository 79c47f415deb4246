package ingen.oasis.swing.attachments;

/**
 * A file attached to a record.
 */
public interface IAttachment {

    void setDescription(String strDescription);

    void setFileName(String strFileName);

    void setAttachment(byte[] data);
}
