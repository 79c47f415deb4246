package valdetor.qb;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Holds one QBXMLRP2 connection and session, opened lazily on the first dispatch.
 */
public class QBConnection {
	private Dispatch qbDispatcher;
	private Variant qbTicket;

	public void connect() throws Exception{
		// Connection type and open mode constants for the request processor
    	Variant ctLocalQBD = new Variant(1);
		Variant omDontCare = new Variant(2);
		// Overwritten below by the ticket returned from BeginSession.
		qbTicket = new Variant((short)8);

		try {
			// Create the QBXMLRP2 request processor (COM object)
			qbDispatcher = new Dispatch("QBXMLRP2.RequestProcessor"); //$NON-NLS-1$

			// Open a connection with QuickBooks.
			Dispatch.call(qbDispatcher, "OpenConnection2", new Object[]{"", "OASIS", ctLocalQBD}); //$NON-NLS-1$ //$NON-NLS-2$

			// Begin a QuickBooks session.
			qbTicket = Dispatch.call(qbDispatcher,"BeginSession", new Object[]{"", omDontCare}); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			// No session began, so the next dispatch connects again.
			qbTicket = null;
			throw ex;
		}
	}

	/**
	 * A null qbTicket means no session, so the first call, or the first after close(), connects.
	 */
	public String dispatch(String strXML) throws Exception{
		//connect if we haven't already
		if( qbTicket == null ){this.connect();}

		//for testing
		System.out.println(strXML);

		//send and return
		Variant response = Dispatch.call(qbDispatcher, "ProcessRequest", new Object[] {qbTicket, strXML});
		return response.getString();
        }

	public void close() throws Exception{
		// Kill the session and close the connection with QuickBooks, even when ending the session fails
		try {
			Dispatch.call(qbDispatcher, "EndSession", new Object[]{qbTicket}); //$NON-NLS-1$
		} finally {
			// Reset so the next dispatch opens a new connection and session.
			qbTicket = null;
			Dispatch.call(qbDispatcher, "CloseConnection"); //$NON-NLS-1$
		}
	}
}
