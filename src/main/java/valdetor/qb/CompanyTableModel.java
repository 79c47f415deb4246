/*
 * Presents company search results, a list of maps keyed by CompanyName, ListID and FullName, as a
 * read-only three-column Swing table. getName turns a column index into the map key, and both
 * getValueAt and setValueAt go through it, so the column order and the keys are tied together in
 * one switch. The constructor passes the list to setData, which turns null into an empty list, so
 * a failed or empty search shows zero rows.
 */
package valdetor.qb;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.DefaultTableModel;

public class CompanyTableModel extends DefaultTableModel{

    public static final int COL_NAME = 0,
                            COL_ID = 1,
                            COL_FULLNAME = 2,
                            COLS = 3;

    ArrayList<HashMap<String,String>> alData;

    public CompanyTableModel(ArrayList<HashMap<String,String>> alData){
        super();
        setData(alData);
    }

     @Override
      public String getColumnName(int column) {
        return getName( column );
      }

      /**
       * No cells are editable
       */
      @Override
      public boolean isCellEditable(int nRow, int nCol){
          return false;
      }

    public void setData(ArrayList<HashMap<String,String>> alData){
        if( alData != null){
            this.alData = alData;
        } else {
            this.alData = new ArrayList<HashMap<String,String>>();
        }
    }

      /**
       * Needed for a Proper Table Model
       */
      @Override
      public int getColumnCount(){
          return COLS;
      }
      
      @Override
      public int getRowCount(){

          if (alData != null) {
            return alData.size();
          } else{
              return 0;
          }
      }

      @Override
      public Object getValueAt(int row, int column){

          if ((column > -1) && (column <= COLS) && (alData != null)) {

              if ((alData.size() > row)) {
                  // Example: row 0, column 2 reads the FullName entry of the first map; a row at
                  // or past the end of the list returns null.
                  return alData.get(row).get( getName(column) );
              }
          }

          return null;
      }


    @Override
      public void setValueAt(Object aValue, int row, int column) {

          if (aValue instanceof String) {

            String str = (String)aValue;

            HashMap<String,String> hm = null;

            // A row index at or past the end appends a new map, so the value lands in the next
            // free row, not at the given index.
            if ((alData != null) && (alData.size() > row)) {
                hm = alData.get(row);

            } else {

                hm = new HashMap<String,String>();
                alData.add(hm);
            }

            hm.put(getName(column), str);
          }
      }

    public static String getName(int nCol) {

        switch (nCol) {
            case COL_NAME:
                return "CompanyName";
            case COL_ID:
                return "ListID";
            case COL_FULLNAME:
                return "FullName";
            default:
                return null;
        }
    }
}
