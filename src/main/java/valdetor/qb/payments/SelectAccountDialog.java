/*
 * Modal dialog that lists the QuickBooks accounts and lets the user pick one. getAccount creates
 * the dialog and fills its combo box with the FullName of every account returned by an
 * AccountQueryRq. It shows the dialog only when at least one account came back. Because the dialog
 * is modal, setVisible blocks until Select, Cancel or the window close disposes it. Select stores
 * the chosen name in strAccount; the other two leave it null. getAccount returns that name, or
 * null on cancel, when no accounts exist, or on any exception, which it only logs.
 */
package valdetor.qb.payments;

import istad.swing.GUI;
import istad.swing.Message;
import istad.util.Debug;

import java.awt.Component;

import javax.swing.JFrame;

import valdetor.qb.QBConnection;
import valdetor.qb.QBResponse;
import valdetor.qb.QBVersion;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectAccountDialog extends javax.swing.JDialog 
{
	
	/**
	 * Set only by the Select button; it stays null after Cancel or closing, and callers read null
	 * as no choice.
	 */
	private String strAccount;

    public SelectAccountDialog(JFrame frm) 
    {
        super(frm);
        initComponents();
    }
    
    
    
    /**
     * The caller gets the selected FullName or null and never an exception; failures are logged.
     */
    public static String getAccount(Component cmpParent, QBConnection qbConn)
    {
    	try
    	{
	    	SelectAccountDialog dlg = new SelectAccountDialog(GUI.locateJFrame(cmpParent));
	    	if (dlg == null) return null;
	    	GUI.centerWindowOnWindow(dlg, cmpParent);
	    	// The account query runs before the dialog is shown; with no accounts the dialog is
	    	// disposed without being shown and the user is told to create one.
	    	if (dlg.setValues(qbConn))
	    	{
		    	// Blocks here until a button handler or the window close disposes the modal
		    	// dialog.
		    	dlg.setVisible(true);
		    	if (dlg.strAccount != null)
		    		return dlg.strAccount;
		    	else
		    		return null;
	    	}
	    	else
	    	{
	    		dlg.dispose();
	    		Message.msg(cmpParent, "No QuickBooks accounts found", "To export vendor payments, you must have an account to assign the money to in QuickBooks. Please create an account in QuickBooks then retry the command.");
		    	return null;
	    	}
    	}
    	catch(Exception ex)
    	{
    		Debug.log(ex);
    		return null;
    	}
    }
    
    
    /**
     * Returns true when at least one account name was added; a non-OK status, an empty list or an
     * exception all give false, and the exception is only printed.
     */
    private boolean setValues(QBConnection qbConn)
    {
    	int nCount = 0;	
	    try 
	    {    		
	    	String strXML =	"<?xml version=\"1.0\"?><?qbxml version=\"" + QBVersion.QB_VERSION + "\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\"><AccountQueryRq  requestID=\"1\"></AccountQueryRq></QBXMLMsgsRq></QBXML>";
		    String strResponse = qbConn.dispatch(strXML); 
		    System.out.println(strResponse);
		    int nResponse = QBResponse.getStatusCode(strResponse, "AccountQueryRs");
		    if (nResponse == QBResponse.STATUS_OK)
		    {
		    	// Each AccountRet node adds one entry, read from its FullName child, in the order
		    	// the response lists them.
		    	NodeList list = QBResponse.getMatching(strResponse, "AccountRet");
		    	if (list.getLength() > 0)
		    	{
		    		nCount = list.getLength();
		    		for(int n = 0; n < list.getLength(); n++)
		    		{
		    			Node node = list.item(n);
		    			String strFullName = QBResponse.getValue(node, "FullName");
		    			cbAccounts.addItem(strFullName);
		    		}
		    	}
		    }
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    
	    if (nCount > 0)
	    	return true;
	    else
	    	return false;
    }

    /**
     * One border-layout panel holds a label at the top, the account combo box in the centre and
     * right-aligned Select and Cancel buttons at the bottom; each row asks for 400 by 40 pixels.
     */
    private void initComponents() 
    {
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        cbAccounts = new javax.swing.JComboBox();
        jPanel3 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        btnSelect = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing from the title bar disposes the dialog, which ends the modal wait without
        // setting strAccount.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Select QuickBooks Account");
        // Modal so that setVisible in getAccount waits for the user's choice before reading
        // strAccount.
        setModal(true);
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setPreferredSize(new java.awt.Dimension(400, 40));
        jPanel2.add(cbAccounts);

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);

        jPanel3.setPreferredSize(new java.awt.Dimension(400, 40));
        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabel1.setText("Select an account to apply this payment to:");
        jPanel3.add(jLabel1);

        jPanel1.add(jPanel3, java.awt.BorderLayout.PAGE_START);

        jPanel4.setPreferredSize(new java.awt.Dimension(400, 40));
        jPanel4.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnSelect.setText("Select");
        btnSelect.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                btnSelectActionPerformed(evt);
            }
        });
        jPanel4.add(btnSelect);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel4.add(btnCancel);

        jPanel1.add(jPanel4, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }


    private void btnSelectActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	// The combo box selects its first added item by default, so Select yields an account even
    	// if the user never changes it.
    	strAccount = (String)cbAccounts.getSelectedItem();
    	dispose();
    }


    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) 
    {
    	dispose();
    }



    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSelect;
    private javax.swing.JComboBox cbAccounts;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;

}
