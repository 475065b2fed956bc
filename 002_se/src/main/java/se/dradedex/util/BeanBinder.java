package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** Utility for binding JavaBeans to Swing GUI:s
 *
 * <p>Values are copied between the properties of a bean and the GUI
 * components of a component holder object. Component fields that are
 * neither private nor protected are matched by name, ignoring case,
 * against the property methods of the bean.
 *
 * <p>Property get methods are assumed to be prefixed either with "get", or "is".
 * Property set methods are assumed to be prefixed with "set".
 *
 * <p>An example of how to use the BeanBinder is shown below:
 *
 * <pre>
 * BeanBinder.debug(bean, gui); // Check interfaces
 * BeanBinder.getProperties(bean, gui); // Set GUI components to values of bean properties
 * BeanBinder.setProperties(bean, gui); // Set bean properties to values of GUI components
 * </pre>
 *
 * <p>There is also a simple util for reading command line parameters.
 *  Which can be used like this:
 *
 * <pre>
 * Properties cmdProps = BeanBinder.parseArgsOptions(argv);
 * ...
 * BeanBinder.setProperties(bean, cmdProps);
 * </pre>
 *
 * <p>The command line syntax is as follows, given a "foo" property:
 *
 * <pre>
 * java -classpath ... MyMainClas -foo bar
 * </pre>
 *
 * <p>An option without a value gets an empty string, which sets a boolean property to true:
 *
 * <pre>
 * java -classpath ... MyMainClas -foo
 * </pre>
 *
 * @see Item
 */
public class BeanBinder {

  /** Debug method for reflection binding between beans and Swing components
   * Prints the properties of the bean and the components of the JComponentHolder.
   * @param bean the bean
   * @param jComponentHolder the bean boilerplate class
   * @throws Exception on error
   */
  public static void debug(Object bean, Object jComponentHolder)
		throws Exception {
    Object comp;
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    String property, name;

    System.out.println("Properties of bean:");

    // getMethods includes inherited public methods, so getClass is listed too.
    for(int i = 0; i < methods.length; i++) {
      name = methods[i].getName();
      if(name.startsWith("get") || name.startsWith("is")) {
	if(name.startsWith("get"))
	  property = name.substring(3);
	else
	  property = name.substring(2);
	System.out.println(property);
      }
    }

    System.out.println("GUI componnents:");

    Class guiClass = jComponentHolder.getClass();
    Field[] fields = guiClass.getDeclaredFields();
    int mods;

    for(int i = 0; i < fields.length; i++) {
      name = fields[i].getName();
      fields[i].setAccessible(true);
      mods = fields[i].getModifiers();
      // Only public and package-private fields are bound; setAccessible lets package-private
      // fields be read from this class.
      if(Modifier.isPrivate(mods) || Modifier.isProtected(mods)) continue;
      comp = fields[i].get(jComponentHolder);
      if(comp instanceof JComponent) {
	System.out.println(name + " " + comp.getClass().getName());
      }
    }
  }

  /**
   * Gets the properties of the bean
   * @param bean the bean
   * @param nullProperties true if properties that have null values shall be included
   * in the returned properties as empty strings
   * @return the bean properties as Properties
   * @throws Exception on error
   */
  public static Properties getProperties(Object bean, boolean nullProperties)
		throws Exception {
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    String metName;
    Object ret;
    Properties props = new Properties();

    for(int j = 0; j < methods.length; j++) {
      metName = methods[j].getName();
      if((metName.startsWith("get") || metName.startsWith("is"))) {
	// Every public get/is method is invoked without arguments, including getClass. A method named
	// only "get" or "is" makes lowerInitial throw on the empty name. Example: getFooBar gives
	// "fooBar", isVisible gives "visible".
	ret = methods[j].invoke(bean, new String[0]);
	if(ret == null && nullProperties)
	  ret = "";
	if(ret == null) continue;
	if(metName.startsWith("get"))
	  props.setProperty(lowerInitial(metName.substring(3)),
			    ret.toString());
	else
	  props.setProperty(lowerInitial(metName.substring(2)),
			    ret.toString());
      }
    }
    return props;
  }

  /**
   * Gets the properties of the bean
   * @param bean the bean
   * @return the bean properties as Properties
   * @throws Exception on error
   */
  public static Properties getProperties(Object bean)
		throws Exception {
    return getProperties(bean, false);
  }

  /**
   * Gets the properties of the bean and sets the GUI components to their values
   * @param bean the bean
   * @param jComponentHolder  GUI boilerplate component holder class
   * @throws Exception on error
   */
  public static void getProperties(Object bean, Object jComponentHolder)
		throws Exception {
    Object comp, ret;
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    String name, metName, getName, isName;

    Class guiClass = jComponentHolder.getClass();
    Field[] fields = guiClass.getDeclaredFields();
    int mods;

    for(int i = 0; i < fields.length; i++) {
      name = fields[i].getName();
      getName = "get" + name;
      isName = "is" + name;
      fields[i].setAccessible(true);
      mods = fields[i].getModifiers();
      if(Modifier.isPrivate(mods) || Modifier.isProtected(mods)) continue;
      comp = fields[i].get(jComponentHolder);
      if(comp instanceof JComponent || comp instanceof ButtonGroup) {
	for(int j = 0; j < methods.length; j++) {
	  metName = methods[j].getName();
	  // Field names match property methods ignoring case, so a field "title" pairs with getTitle
	  // or GetTITLE.
	  if(metName.equalsIgnoreCase(getName)) {
	    ret = methods[j].invoke(bean, new String[0]);
	    if(ret == null) ret = "";
	    if(comp instanceof JTextField) {
	      ((JTextField) comp).setText(ret.toString());
	    }
	    else if(comp instanceof JComboBox) {
	      JComboBox jc = (JComboBox) comp;
	      int k;
	      for(k = 0; k < jc.getItemCount(); k++) {
		Object item = jc.getItemAt(k);
		// Item.equals compares the Item's value, so a combo of Items is matched on the value, not
		// the displayed text.
		if(item.equals(ret.toString())) {
		  jc.setSelectedIndex(k);
		  break;
		}
	      }
	      // Value not among the items
	      if(k == jc.getItemCount())
		jc.setSelectedItem(ret.toString());
	    }
	    else if(comp instanceof ButtonGroup) {
	      ButtonGroup bg = (ButtonGroup) comp;
	      Enumeration buttons = bg.getElements();
	      AbstractButton button;
	      String ac;
	      while(buttons.hasMoreElements()) {
		button = (AbstractButton) buttons.nextElement();
		// If no button's action command equals the value, the group's selection is left unchanged.
		ac = button.getActionCommand();
		if(ac != null && ac.equals(ret.toString())) {
		  bg.setSelected(button.getModel(), true);
		  break;
		}
	      }
	    }
	  }
	  else if(metName.equalsIgnoreCase(isName)) {
	    // An is method must return a Boolean; only JCheckBox fields take its value.
	    boolean ret2 = ((Boolean) methods[j].invoke(bean, new String[0])).booleanValue();
	    if(comp instanceof JCheckBox) {
	      ((JCheckBox) comp).setSelected(ret2);
	    }
	  }
	}
      }
    }
  }

  private static String lowerInitial(String s) {
    // The string must not be empty. Example: "FooBar" gives "fooBar".
    return "" + Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Cretes a Properties object from command line arguments
   * @param args command line arguments
   * @return the properties
   */
  public static Properties parseArgsOptions(String[] args) {
    Properties props = new Properties();
    String name = null;
    int i = 0;
    while(i < args.length) {
      if(name == null) {
	// An empty argument makes charAt(0) throw. Example: "x -a 1 -b -c" gives a=1, b="" and c="";
	// "x" has no option name and is skipped.
	if(args[i].charAt(0) == '-')
	  name = args[i].substring(1);
	i++;
	continue;
      }
      else {
	// The following option is not consumed: i stays put, so it is read again as a name on the next
	// pass.
	if(args[i].charAt(0) == '-') {
	  props.put(name, "");
	}
	else {
	  props.put(name, args[i]);
	  i++;
	}
      }
      name = null;
    }
    if(name != null)
      props.put(name, "");
    return props;
  }

  /**
   * Sets the bean properties to the values of the GUI components
   * @param bean the bean
   * @param jComponentHolder the GUI boilerplate class
   * @throws se.dradedex.util.BeanBinderException on error
   */
  public static void setProperties(Object bean, Object jComponentHolder)
		throws BeanBinderException {
    Object comp;

    try {
      Class beanClass = bean.getClass();
      Method[] methods = beanClass.getMethods();
      String name, metName;

      Object val;

      Class guiClass = jComponentHolder.getClass();
      Field[] fields = guiClass.getDeclaredFields();
      int mods;
      for(int i = 0; i < fields.length; i++) {
	name = fields[i].getName();
	fields[i].setAccessible(true);
	mods = fields[i].getModifiers();
	if(Modifier.isPrivate(mods) || Modifier.isProtected(mods)) continue;
	comp = fields[i].get(jComponentHolder);
	if(comp instanceof JComponent || comp instanceof ButtonGroup) {
	  for(int j = 0; j < methods.length; j++) {
	    metName = methods[j].getName();
	    if(metName.equalsIgnoreCase("set" + name)) {
	      Class[] types = methods[j].getParameterTypes();
	      String type;
	      if(types.length == 1) {
		type = types[0].getName();
		val = null;
		try {
		  // Only setters taking one String, boolean or int are filled; other types and component
		  // pairings, a combo box or button group with nothing selected, leave val null and the
		  // setter is not called.
		  if(type.equals("java.lang.String")) {
		    if(comp instanceof JTextField)
		      val = ((JTextField) comp).getText();
		    else if(comp instanceof JComboBox) {
		      Object sel = ((JComboBox) comp).getSelectedItem();
		      if(sel instanceof Item) {
			// For an Item the value is stored, not the displayed text.
			val = ((Item) sel).value.toString();
		      } else if(sel != null) {
			val = sel.toString();
		      }
		    }
		    else if(comp instanceof ButtonGroup && ((ButtonGroup) comp).getSelection() != null) {
		      val = ((ButtonGroup) comp).getSelection().getActionCommand();
		    }
		  }
		  else if(type.equals("boolean") && comp instanceof JCheckBox) {
		    val = new Boolean(((JCheckBox) comp).isSelected());
		  }
		  else if(type.equals("int") && comp instanceof JTextField) {
		    // A NumberFormatException from the text is wrapped below like a setter's exception.
		    val = new Integer(((JTextField) comp).getText());
		  }
		  if(val != null)
		    methods[j].invoke(bean, val);
		}
		catch(InvocationTargetException ex) {
		  throw new BeanBinderException("Setting " + name + " caused:" + ex.getTargetException(),
						ex.getTargetException(),
						comp instanceof JComponent ? (JComponent) comp : null);
		}
		catch(NumberFormatException ex) {
		  throw new BeanBinderException("Setting " + name + " caused:" + ex, ex, (JComponent) comp);
		}
	      }
	    }
	  }
	}
      }
    }
    catch(IllegalAccessException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Binds the values of a Properties object to a bean
   * @param bean the bean
   * @param props the bean poperties
   * @throws se.dradedex.util.BeanBinderException on error
   */
  public static void setProperties(Object bean, Properties props)
		throws BeanBinderException {
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    String property, metName;
    Object val;

    for(int j = 0; j < methods.length; j++) {
      metName = methods[j].getName();
      if(metName.startsWith("set")) {
	property = lowerInitial(metName.substring(3));
	// Looks up "fooBar" first, then "FooBar", for setFooBar.
	String sval = props.getProperty(property);
	if(sval == null)
	  sval = props.getProperty(metName.substring(3));
	if(sval == null) continue;
	Class[] types = methods[j].getParameterTypes();
	String type;
	if(types.length == 1) {
	  type = types[0].getName();
	  val = null;
	  try {
	    if(type.equals("java.lang.String")) {
	      val = sval;
	    }
	    else if(type.equals("boolean")) {
	      // Any value but exactly "false" is true, so an option without a value ("") sets the
	      // property.
	      val = new Boolean(!sval.equals("false"));
	    }
	    else if(type.equals("int")) {
	      val = new Integer(sval);
	    }
	    if(val != null)
	      methods[j].invoke(bean, val);
	  }
	  catch(Exception ex) {
	    throw new BeanBinderException("Invalid value for property " + property + ": " + sval,
					  ex);
	  }
	}
      }
    }
  }

  private static String upperInitial(String s) {
    return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
