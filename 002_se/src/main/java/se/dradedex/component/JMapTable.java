package se.dradedex.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Table for presenting and editing <code>java.util.Map</code> objects
 * (typically <code>java.util.Hashtable</code> or <code>java.util.HashMap</code>).
 * The table consists of two columns, the key column and the value column,
 * and rows are added automatically when they are filled in.
 */

public class JMapTable extends JTable {
	/**
	 * Equality compares keys only, so entries with the same key but different values are equal.
	 */
	class Entry implements Map.Entry {
		Object key;
		Object value;
		public Entry(Object key, Object value){
			this.key = key;
			this.value = value;
		}
		public boolean equals(Object other){
			return key.equals(((Entry)other).key);
		}
		public Object getKey(){
			return key;
		}
		public Object getValue(){
			return value;
		}
		public Object setValue(Object newValue){
			value = newValue;
			return this;
		}
	}

	static class MapModel extends AbstractTableModel {
		public String[] colNames;
		private final JMapTable table;

		MapModel(JMapTable table){
			this.table = table;
			colNames = new String[]{"Name", "Value"};
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int col){
			return colNames[col];
		}

		// One extra empty row for adding new entries
		public int getRowCount() {
			return table.items.size() + 1;
		}

		public Object getValueAt(int row, int col){
			if (row >= table.items.size())
				return "";
			Map.Entry item = (Map.Entry)table.items.get(row);
			return col == 0 ? item.getKey() : item.getValue();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex){
			return table.editable;
		}

		public void setValueAt(Object aValue, int row, int col){
			// Editing the blank row appends an entry with "" in the other column, and a new blank
			// row then follows it. An existing row is replaced by a new Entry, so entries added
			// through putAll are never modified.
			if (row >= table.items.size()){
				Entry item;
				if (col == 0)
					item = table.new Entry(aValue, "");
				else
					item = table.new Entry("", aValue);
				table.items.add(item);
				fireTableRowsInserted(row + 1, row + 1);
			}
			else {
				Map.Entry oldItem = (Map.Entry)table.items.get(row);
				Entry item;
				if (col == 0)
					item = table.new Entry(aValue, oldItem.getValue());
				else
					item = table.new Entry(oldItem.getKey(), aValue);
				table.items.set(row, item);
			}
			fireTableCellUpdated(row, col);
		}
	}

	/**
	 * Map.Entry objects in display order; they may be Entry instances or the entries of a map
	 * passed to putAll.
	 */
	private Vector items;

	private boolean editable = true;
	private MapModel theModel;

	/**
	 * Construct a map table with names for the column headers
	 */
	public JMapTable(String nameLabel, String valueLabel){
		super();
		items = new Vector();
		theModel = new MapModel(this);
		// Each model builds its own colNames array, so these labels affect only this table.
		theModel.colNames[0] = nameLabel;
		theModel.colNames[1] = valueLabel;
		super.setModel(theModel);
		super.setRowSelectionAllowed(false);
	}

	/**
	 * Construct a map table with "Name" and "Value" as column headers.
	 */
	public JMapTable(){
		super();
		items = new Vector();
		theModel = new MapModel(this);
		super.setModel(theModel);
		super.setRowSelectionAllowed(false);
	}

	/**
	 * Set the names of the column headers.
	 */
	public void setHeaderNames(String nameLabel, String valueLabel){
		theModel.colNames[0] = nameLabel;
		theModel.colNames[1] = valueLabel;
		theModel.fireTableStructureChanged();
	}

	/**
	 * Clear all items.
	 */

	public void clear(){
		items.clear();
		theModel.fireTableDataChanged();
	}

	/**
	 * Return the data on the table as a <code>Map</code> object.
	 */

	public Map getMap(){
		TableCellEditor editor = getCellEditor();
		// Commits an edit in progress so the value being typed is included.
		if (editor != null)
			editor.stopCellEditing();
		HashMap theMap = new HashMap();
		for (int i = 0; i < items.size(); i++){
			Map.Entry item = (Map.Entry)items.get(i);
			// Rows whose key shows as empty text are skipped, such as a row where only a value was
			// typed. A repeated key keeps the value of its last row.
			if (!item.getKey().toString().equals(""))
				theMap.put(item.getKey(), item.getValue());
		}
		return theMap;
	}

	/**
	 * Add an entry to the table
	 */

	public void put(Object key, Object value){
		// No check is made for an existing key, so the same key can appear in several rows.
		items.add(new Entry(key, value));
		theModel.fireTableDataChanged();
	}

	/**
	 * Add all items in a <code>Map</code> object to this table.
	 */

	public void putAll(Map theMap){
		Iterator it = theMap.entrySet().iterator();
		while (it.hasNext()){
			// Rows follow the map's iteration order.
			items.add(it.next());
		}
		theModel.fireTableDataChanged();
	}

	/**
	 * Table cells can be edited if true. Default is true;
	 */

	public void setCellEditable(boolean editable){
		this.editable = editable;
	}
}
