package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;

/**
 * Menu holding user configurable items that will call beanshell
 * scripts in Tools directory.
 */
class JToolsMenu
	extends JMenu
	implements ActionListener
{

	/**
	 * Tool file names cut at their last dot, in listFiles order.
	 */
	private Vector names;
	
	File toolsDir;

	private JAlbumFrame ui;

	public JToolsMenu(String title, JAlbumFrame ui)
		{
			super(title);
			this.ui = ui;
			init();
		}

	/**
	 * The menu item text is its action command and names the script file. If ui2Engine fails, the
	 * error is shown but the script still runs.
	 */
	public void actionPerformed(final ActionEvent e)
		{
			// ui2Engine shows a binding error itself.
			ui.ui2Engine();
			// Runs off the event thread so a long script doesn't freeze the UI.
			new Thread("ScriptingThread")
				{
					public void run()
						{
							try
								{
									ui.engine.init();
									// Execute scripts
									File cmdFile = new File(toolsDir, e.getActionCommand() + ".bsh"); 
									// A script deleted after startup is silently skipped.
									if (cmdFile.exists())
										{
											// Execute
											ui.engine.processBeanShellFile(cmdFile);
										}
								}
							catch (ElementException ex)
								{
									Debug.showCopyableError(ui, ex, Msg.getString("ui.scriptingError"));
								}
							catch (OperationAbortedException ex)
								{
									ui.statusBar.setText(Msg.getString("ui.operationAborted"));
								}
							catch (Exception ex)
								{
									Debug.showErrorDialog(ui, ex);
								}
						}
				}.start();
		}

	private void init()
	{
		names = new Vector();
		toolsDir = new File(Config.getConfig().progDir, "tools");
		// Get tool names in Tools dir
		File[] tools = toolsDir.listFiles(new ToolFileFilter());
		// listFiles returns null if the directory is missing or unreadable.
		if (tools == null)
			{
				// Something went wrong
				System.err.println("Cannot install tools. Full path to tools directory is: " + toolsDir.getAbsolutePath());
				return;
			}
		for (int i = 0; i < tools.length; i++)
			{
				String name = tools[i].getName();
				// "a.b.bsh" becomes "a.b", which later resolves to "a.b.bsh".
				name = name.substring(0, name.lastIndexOf('.'));
				names.add(name);
			}

		// Build menu
		rebuildMenu();
	}

	/**
	 * Clears and re-adds every item; each one calls back into this menu.
	 */
	protected void rebuildMenu()
	{
		removeAll();
		for (int i = 0; i < names.size(); i++)
			{
				JMenuItem item = new JMenuItem((String)names.get(i));
				item.addActionListener(this);
				add(item);
			}
	}
}
