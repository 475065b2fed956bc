import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A combo box model whose items a subclass fills (and refills) in updateContent().
 */
public abstract class DynamicComboBoxModel extends AbstractListModel implements ComboBoxModel {
	/** The items, in display order. */
	protected List model = new ArrayList();
	/**
	 * The selection need not be one of the items.
	 */
	protected Object selectedObject;

	/** Rebuilds the items in model and tells the listeners. */
	public abstract void updateContent();

	public int getSize() {
		return model.size();
	}

	public Object getElementAt(int index) {
		return model.get(index);
	}

	public Object getSelectedItem() {
		return selectedObject;
	}

	public void setSelectedItem(Object item) {
		selectedObject = item;
		// The range -1 to -1 reports a selection change, not changed items.
		fireContentsChanged(this, -1, -1);
	}
}
