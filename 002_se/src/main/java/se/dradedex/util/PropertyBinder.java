/*
 * Reads and writes the state of Swing controls held in a JComponentHolder's fields, using
 * reflection. Each field's name serves as the property key. getProperties turns the controls'
 * current values into Properties, and syncUI pushes values from a map back into the same controls.
 * Both walk the fields of the holder's own class only, not inherited ones, and recurse into nested
 * holders. Nested entries go into one flat key space.
 */
package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;

public class PropertyBinder {
	public static Properties getProperties(JComponentHolder jComponentHolder) {
		Properties props = new Properties();
		try {
			Class guiClass = jComponentHolder.getClass();
			Field fields[] = guiClass.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				fields[i].setAccessible(true);
				int mods = fields[i].getModifiers();
				// Only public and package-private fields are bound. Private and protected fields
				// are skipped even though setAccessible has just made them readable.
				if (!(Modifier.isPrivate(mods) || Modifier.isProtected(mods))) {
					Object comp = fields[i].get(jComponentHolder);
					if (comp instanceof JComponentHolder) {
						Properties subProps = PropertyBinder.getProperties((JComponentHolder)comp);
						// Nested keys are merged flat. A nested field with the same name as one
						// seen earlier overwrites that earlier value.
						props.putAll(subProps);
					} else if (comp instanceof JComponent) {
						// A disabled control yields no key. syncUI then skips it, so its value is
						// left as it was.
						if (((JComponent)comp).isEnabled()) {
							if (comp instanceof JTextComponent) {
								JTextComponent tc = (JTextComponent)comp;
								props.setProperty(name, tc.getText());
							} else if (comp instanceof JComboBox) {
								// As in BeanBinder, an Item gives its value, not its displayed text; a
								// combo box with no selection produces no key.
								Object sel = ((JComboBox)comp).getSelectedItem();
								if (sel instanceof Item) props.setProperty(name, ((Item)sel).value.toString());
								else if (sel != null) props.setProperty(name, sel.toString());
							} else if (comp instanceof JCheckBox) {
								JCheckBox cb = (JCheckBox)comp;
								// Written as "true" or "false", both of which syncUI turns back
								// into the same checkbox state.
								props.setProperty(name, cb.isSelected() ? "true" : "false");
							} else if (comp instanceof JColorSelector) {
								JColorSelector cs = (JColorSelector)comp;
								// The same string goes back through setColor in syncUI.
								props.setProperty(name, cs.getHTMLColor());
							}
						}
					} else if (comp instanceof ButtonGroup) {
						ButtonGroup bg = (ButtonGroup)comp;
						Enumeration buttons = bg.getElements();
						// The key gets the action command of the selected enabled button. If no
						// enabled button is selected, the group yields no key.
						while (buttons.hasMoreElements()) {
							AbstractButton button = (AbstractButton)buttons.nextElement();
							if (!button.isEnabled()) continue; // Disabled buttons are skipped
							if (button.isSelected()) {
								props.setProperty(name, button.getActionCommand());
							}
						}
					} else if (comp instanceof Attributizer) {
						Attributizer attr = (Attributizer)comp;
						// Attributizer values are only read here. syncUI has no branch for them,
						// so they are never written back.
						props.setProperty(name, attr.getAttributes());
					}
				}
			}
		} catch (IllegalAccessException ex) {
			// Wraps the checked exception so callers need not declare it.
			throw new RuntimeException(ex.toString());
		}
		return props;
	}

	public static void syncUI(Map props, JComponentHolder jComponentHolder) {
		try {
			Class guiClass = jComponentHolder.getClass();
			Field fields[] = guiClass.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				fields[i].setAccessible(true);
				int mods = fields[i].getModifiers();
				if (!(Modifier.isPrivate(mods) || Modifier.isProtected(mods))) {
					Object comp = fields[i].get(jComponentHolder);
					// getProperties puts a nested holder's entries under their own field names, so
					// a nested holder is synced from the whole map; other fields need their name as key.
					if (!(comp instanceof JComponentHolder || props.containsKey(name))) continue;
					// A missing key gives the string "null" here. This only happens for nested
					// holders, which never use value.
					String value = String.valueOf(props.get(name));
					if (comp instanceof JComponentHolder) {
						PropertyBinder.syncUI(props, (JComponentHolder)comp);
					} else if (comp instanceof JComponent) {
						if (comp instanceof JTextComponent) {
							JTextComponent tc = (JTextComponent)comp;
							tc.setText(value);
						} else if (comp instanceof JComboBox) {
							JComboBox jc = (JComboBox)comp;
							// Item.equals compares the Item's value, so Item entries match the stored value.
							int k = 0;
							while (k < jc.getItemCount() && !jc.getItemAt(k).equals(value)) k++;
							// When no entry matches, the raw string is handed to setSelectedItem
							// instead.
							if (k < jc.getItemCount()) jc.setSelectedIndex(k);
							else jc.setSelectedItem(value);
						} else if (comp instanceof JCheckBox) {
							JCheckBox cb = (JCheckBox)comp;
							// Only "true", "yes" or "1" tick the box. Anything else, including
							// "false", unticks it.
							cb.setSelected(
								value.equals("true") ||
								value.equals("yes") ||
								value.equals("1")
							);
						} else if (comp instanceof JColorSelector) {
							JColorSelector cs = (JColorSelector)comp;
							cs.setColor(value);
						}
					} else if (comp instanceof ButtonGroup) {
						ButtonGroup bg = (ButtonGroup)comp;
						Enumeration buttons = bg.getElements();
						while (buttons.hasMoreElements()) {
							AbstractButton button = (AbstractButton)buttons.nextElement();
							String ac = button.getActionCommand();
							// The first button whose action command matches is selected, even a
							// disabled one. If none matches, the group is left unchanged.
							if (ac != null && ac.equals(value)) {
								bg.setSelected(button.getModel(), true);
								break;
							}
						}
					}
				}
			}
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex.toString());
		}
	}
}
