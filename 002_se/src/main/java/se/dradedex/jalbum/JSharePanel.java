/*
 * Provides the panel for sharing albums through the built-in web server: it edits the list of
 * shares kept in shareBean, starts and stops the server, and shows the address the selected share
 * is reachable at. The constructor calls jbInit, which builds the actions, buttons and dialogs,
 * lays them out, loads the saved settings and selects the last share. Selecting a share copies its
 * values into the text fields and the security dialog. The update and remove actions rebuild the
 * share list from those fields and save it. Starting copies the panel values into shareBean, then
 * tries port mapping and a reachability check, and status messages from shareBean go to the
 * frame's status bar.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.jdesktop.jdic.tray.SystemTray;
import org.mortbay.util.MultiException;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.jalbum.event.StatusListener;
import se.dradedex.net.Share;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

/**
 * Panel for creation and configuring image server.
 *
 */
public class JSharePanel	extends ControlPanel
	implements StatusListener
{
	/**
	 * Shared by every action: it holds the server settings and the share list, and its getShares
	 * order is the order shown in sharesList.
	 */
	ShareBean shareBean = new ShareBean();

	/**
	 * Both toggle buttons sit in serverControlButtons, so selecting one deselects the other; the
	 * actions select them to reflect whether the server is running.
	 */
	JToggleButton startButton;

	JToggleButton stopButton;

	ControlPanel serverControl = new ControlPanel();

	ButtonGroup serverControlButtons = new ButtonGroup();

	Action startAction;

	ImageIcon startIcon;

	Action stopAction;

	ImageIcon stopIcon;

	Action settingsAction;

	ImageIcon settingsIcon;

	JButton settingsButton;

	/**
	 * Modal dialogs created in jbInit; the security dialog's fields also hold the security values
	 * of the share being edited until update copies them into a Share.
	 */
	JWebServerSettingsDialog settingsDialog;

	JShareSecuritySettingsDialog securityDialog;

	Action shareCurrentAlbumAction;

	JButton shareCurrentAlbumButton;

	Action securitySettingsAction;

	JButton securitySettingsButton;

	JList sharesList = new JList();

	JScrollPane sharesScrollPane = new JScrollPane(sharesList);

	JLabel sharesLabel = new JLabel();

	ControlPanel currentShare = new ControlPanel();

	JCheckBox active = new JCheckBox();

	JLabel localPathLabel = new JLabel();

	JTextField localPath = new JSmartTextField();

	JLabel uriLabel = new JLabel();

	JTextField uri = new JSmartTextField();

	JLabel urlLabel = new JLabel();

	JTextField url = new JSmartTextField();

	Action gotoURLAction;

	JButton gotoURLButton;
	
	Action updateShareAction;

	JButton updateShareButton;
	
	Action removeShareAction;

	JButton removeShareButton;

	JLabel infoLabel = new JLabel();

	JAlbumFrame parent;

	ImageIcon infoIcon;

	/**
	 * Null while no tray icon is installed, so addTrayIcon and removeTrayIcon use it as the
	 * installed flag.
	 */
	JAlbumTrayIcon trayIcon;

	/**
	 * Exceptions from jbInit are only printed, so construction does not fail even if setup stopped
	 * partway.
	 */
	public JSharePanel(JAlbumFrame parent)
	{
		super();
		this.parent = parent;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
  }
  
  /**
   * showMsg controls the balloon message. startAction passes e != null, so the message appears
   * when a user clicks Start, but not when the code starts the server with a null event. Any
   * Throwable raised while installing the icon is printed and ignored.
   */
  private void addTrayIcon(final boolean showMsg)
  {
		if (trayIcon != null)
			{
				// Already installed
				return;
			}
		try
			{
				final SystemTray tray = SystemTray.getDefaultSystemTray();
				trayIcon = new JAlbumTrayIcon(parent);
				tray.addTrayIcon(trayIcon);
				if (showMsg)
					trayIcon.displayMessage(Msg.getString("trayIcon.title"), Msg.getString("trayIcon.message"), 0);
			}
		catch (final Throwable t)
			{
				System.err.println("Couldn't install tray icon: " + t.toString());
			}
	}

	/**
	 * The selected index is used directly on shareBean's list. This works because sharesList is
	 * always filled from that same list's toArray. The method returns null when nothing is
	 * selected.
	 */
	private Share getCurrentShare()
	{
		List shares = shareBean.getShares();
		int index = sharesList.getSelectedIndex(); 
		if (index >= 0)
			{
				return (Share) shares.get(index);
			}
		return null;
	}

	private String getFinalURL(String uri)
		throws IOException, UPNPResponseException
	{
		if (!uri.endsWith("/"))
			{
				uri += "/";
			}
		// The default HTTP port 80 is left out of the URL; any other port is appended after a
		// colon.
		String portStr = shareBean.getPort() == 80 ? "" : ":" + shareBean.getPort();	
		// A configured host name takes priority; the external address is used only when the host
		// name is empty.
		return "http://" + (shareBean.getHostName().length() > 0 ? shareBean.getHostName() : shareBean.getExternalAddress()) + portStr + uri.replaceAll(" ", "%20"); 
	}
	
	/**
	 * Actions are created before their buttons and before setTexts, which writes names into them.
	 * The action bodies use the dialogs and other actions only when they run, so those may be
	 * created later in this method.
	 */
	private void jbInit() throws Exception
	{
		shareBean.addStatusListener(this);

		infoIcon =
			new ImageIcon(
				JAlbumFrame.class
					.getResource("images/information.png"));
		startIcon =
			new ImageIcon(
				JAlbumFrame.class
					.getResource("images/media_play_green.png"));
		stopIcon =
			new ImageIcon(
				JAlbumFrame.class
					.getResource("images/media_stop_red.png"));
		settingsIcon =
			new ImageIcon(
				JAlbumFrame.class
					.getResource("images/preferences.png"));

		// Runs in two phases. If starting fails, it reselects Stop, shows an error and returns
		// before any port-mapping work. If starting succeeds, problems with port mapping or
		// reachability only produce warnings, and the server keeps running.
		startAction = new AbstractAction("startAction", startIcon)
		{
			public void actionPerformed(ActionEvent e)
			{
				
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try
					{
						// Copy panel values to shareBean
						BeanBinder.setProperties(shareBean, JSharePanel.this);
						// Runs only after BeanBinder has copied the panel values into shareBean,
						// so the server starts with what the panel shows.
						shareBean.start();
						startButton.setSelected(true);
						updateURL();
						addTrayIcon(e != null);
					}
				catch (MultiException ex)
					{
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						stopButton.setSelected(true);
						// Only a bind failure as the first nested exception gets the port-in-use
						// message; other MultiExceptions get the error dialog.
						if (ex.getException(0) instanceof BindException)
							{
								JOptionPane.showMessageDialog(JSharePanel.this, 
									MessageFormat.format(Msg.getString("share.bindErrorInfo"), new Integer(shareBean.getPort())),
									Msg.getString("share.shareAlbum"), JOptionPane.ERROR_MESSAGE);
							}
						else
							{
								Debug.showErrorDialog(parent, ex);
							}
						// Returning here skips the port-mapping phase, but the cursor has already
						// been reset above.
						return;
					
					}
				catch (Exception ex)
					{
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						stopButton.setSelected(true);
						Debug.showErrorDialog(parent, ex);
						return;
					}
					
				// Port mapping runs only when enabled. Whether or not mapping fails, the
				// reachability test decides if a warning is shown.
				try
					{
						if (shareBean.isDoPortMapping())
							{
								shareBean.ensurePortMapping();
							}
						if (!shareBean.albumAccessTest())
							{
								JOptionPane.showMessageDialog(JSharePanel.this, 
									Msg.getString("share.softwareFirewallInfo"),
									Msg.getString("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
							}
					}
				catch (Exception ex1)
					{
						// When mapping failed and the album cannot be reached, the warning shows
						// the port and this machine's local address so forwarding can be set up by
						// hand. If the local address cannot be read, no dialog appears.
						if (!shareBean.albumAccessTest())
							{
								try
									{
										JOptionPane.showMessageDialog(JSharePanel.this, 
											MessageFormat.format(Msg.getString("share.portForwardingInfo"), new Integer(shareBean.getPort()), InetAddress.getLocalHost().getHostAddress()),
											Msg.getString("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
									}
								catch (IOException ex)
									{
									}
							}
					}
				finally
					{
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
			}
		};
		// The cursor is reset on both the success path and the error path; after an error the tray
		// icon and URL are left as they were.
		stopAction = new AbstractAction("stopAction", stopIcon)
		{
			public void actionPerformed(ActionEvent e)
			{
				try
					{
						setCursor(new Cursor(Cursor.WAIT_CURSOR));
						shareBean.stop();
						updateURL();
						removeTrayIcon();
					}
				catch (Exception ex)
					{
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						Debug.showErrorDialog(parent, ex);
					}
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		};
		// The dialog is filled from shareBean before it is shown. Only after OK is a running
		// server stopped, the new values applied and the logger reset, and the server restarted.
		// The restart passes a null event, so it shows no tray message, and the settings are then
		// saved.
		settingsAction = new AbstractAction("settingsAction", settingsIcon)
		{

			public void actionPerformed(ActionEvent e)
			{
				try
					{
						BeanBinder.getProperties(shareBean, settingsDialog);
						settingsDialog.setVisible(true);
						if (settingsDialog.isOkPressed())
							{
								boolean running = shareBean.isRunning();
								// Stop server if running
								if (running)
									stopAction.actionPerformed(null);
								BeanBinder.setProperties(shareBean, settingsDialog);
								shareBean.setLogger();
								// Start server if it was running
								if (running)
									startAction.actionPerformed(null);
								shareBean.saveSettings();
							}
					}
				catch (Exception ex)
					{
						Debug.showErrorDialog(JSharePanel.this, ex);
					}
			}
		};

		// Fills the share fields from the current album: the name comes from the album directory
		// and the path from its output directory. It then adds and saves the share through
		// updateShareAction and starts the server.
		shareCurrentAlbumAction = new AbstractAction("shareCurrentAlbumAction")
			{
				public void actionPerformed(ActionEvent e)
					{
						parent.ui2Engine();
						// Fill in name and path
						uri.setText("/" + new File(parent.engine.getDirectory()).getName());
						File dir = parent.engine.getInterpretedOutputDirectory();
						localPath.setText(dir.getAbsolutePath());
						// It's going to be active
						active.setSelected(true);
						// Update list with shares
						updateShareAction.actionPerformed(null);
						// Start server (after configuring it)
						startAction.actionPerformed(null);
						// The confirmation dialog appears only if the start above succeeded.
						if (shareBean.isRunning())
							JOptionPane.showMessageDialog(JSharePanel.this.parent, Msg.getString("share.shareCurrentAlbumInfo"),
								Msg.getString("share.shareAlbum"), JOptionPane.INFORMATION_MESSAGE);			
					}
			};

		// Only the password-protect flag is copied into the selected share at once; the user name
		// and password reach a share on the next update.
		securitySettingsAction = new AbstractAction("securitySettingsAction", settingsIcon)
			{
				public void actionPerformed(ActionEvent e)
					{
						securityDialog.setVisible(true);
						Share share = getCurrentShare();
						if (share != null)
							{
								share.passwordProtect = securityDialog.passwordProtect.isSelected();
							}
					}
			};
					
		gotoURLAction = new AbstractAction("openURLAction")
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					BrowserLauncher.openURL(url.getText());
				}
				catch (IOException ex)
				{
					Debug.showErrorDialog(parent, ex);
				}
			}
		};
			
		// Builds a new Share from the text fields and the security dialog. Because shares.remove
		// relies on Share's equals, any existing entry equal to it is dropped before the new one
		// is appended at the end. The list view and the URL are then refreshed, and the settings
		// saved.
		updateShareAction = new AbstractAction("updateShareAction")
			{
				public void actionPerformed(ActionEvent e)
					{
						List shares = shareBean.getShares();
						Share share = new Share(localPath.getText(), uri.getText(), active.isSelected());
						// Add security info
						share.passwordProtect = securityDialog.passwordProtect.isSelected();
						share.userName = securityDialog.userName.getText();
						share.password = securityDialog.password.getText();
						// Remove first
						shares.remove(share);
						shares.add(share);
						shareBean.setShares(shares);
						sharesList.setListData(shares.toArray());

						// Update URL in case it was a change
						updateURL();
						// and save		
						try
							{
								shareBean.saveSettings();
							}
						catch (IOException ex)
							{
								Debug.showErrorDialog(parent, ex);
							}
					}
			};

		// The Share to remove is built from the field values, not taken from the list selection,
		// so what gets removed is the entry equal to what the fields show.
		removeShareAction = new AbstractAction("removeShareAction")
			{
				public void actionPerformed(ActionEvent e)
					{
						List shares = shareBean.getShares();
						Share share = new Share(localPath.getText(), uri.getText(), active.isSelected());
						shares.remove(share);
						shareBean.setShares(shares);
						sharesList.setListData(shares.toArray());
					
						// and save		
						try
							{
								shareBean.saveSettings();
							}
						catch (IOException ex)
							{
								Debug.showErrorDialog(parent, ex);
							}
					}
			};

		shareCurrentAlbumButton = new JButton(shareCurrentAlbumAction);
		gotoURLButton = new JButton(gotoURLAction);
		updateShareButton = new JButton(updateShareAction);
		removeShareButton = new JButton(removeShareAction);
		securitySettingsButton = new JButton(securitySettingsAction);

		// Start and Stop are added to one ButtonGroup so only one of them can be selected at a
		// time.
		startButton = new JToggleButton(startAction);
		stopButton = new JToggleButton(stopAction);
		serverControlButtons.add(startButton);
		serverControlButtons.add(stopButton);
		settingsButton = new JButton(settingsAction);

		settingsDialog =
			new JWebServerSettingsDialog(parent, true);
		securityDialog =
			new JShareSecuritySettingsDialog(parent, true);
		url.setEditable(false);
		// The panel starts in the stopped state; the server is started only through startAction.
		stopButton.setSelected(true);
		sharesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Any change in the list selection, including the one made at the end of jbInit, reloads
		// the fields from the selected share.
		sharesList.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
					{
						updateCurrentShare();
					}
			});
    // Delete runs the same removal as the Remove button, using the current field values.
    sharesList.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
          {
            if (e.getKeyCode() == KeyEvent.VK_DELETE)
              {
                removeShareAction.actionPerformed(null);
              }
          }
      });

		// Set texts on everything
		setTexts();

		// Layout
		add("br", infoLabel);
		add("p", sharesLabel);
		// Preferred size only; the vfill constraint below lets the list grow vertically.
		sharesScrollPane.setPreferredSize(new Dimension(220,120));
		// Make sharesScrollPane vertically growable
		add("br vfill", sharesScrollPane);
		// Embed controls in a JPanel with RiverLayout
		JPanel rp = new JPanel();
		rp.setLayout(new RiverLayout());
		rp.add(shareCurrentAlbumButton);
		serverControl.add(startButton);
		serverControl.add(stopButton);
		serverControl.add(settingsButton);
		rp.add("p", serverControl);
		add(rp);
		currentShare.add(uriLabel);
		// Make uri horizontally growable
		currentShare.add("tab hfill", uri);
		currentShare.add(securitySettingsButton);
		currentShare.add(active);
		currentShare.add("br", localPathLabel);
		// Make localPath horizontally growable
		currentShare.add("tab hfill", localPath);
		currentShare.add("br", urlLabel);
		// Make url horizontally growable
		currentShare.add("tab hfill", url);
		currentShare.add(gotoURLButton);
		currentShare.add("p right", updateShareButton);
		currentShare.add(removeShareButton);
		// Make whole panel growable
		add("p hfill", currentShare);
		
		// Fill in with values
		shareBean.loadSettings();
		// Settings are loaded after the layout is built, so the list is filled before its last
		// item is selected. That selection fires the listener, which fills the fields.
		List shares = shareBean.getShares();
		sharesList.setListData(shares.toArray());
		// Select bottom item
		int index = sharesList.getModel().getSize() - 1;
		if (index >= 0)
			{
				sharesList.setSelectedIndex(index);
			}
	}
  
  /**
   * Only acts when an icon is installed, and clears the field so a later start can install one
   * again.
   */
  private void removeTrayIcon()
  	{
  		if (trayIcon != null)
  			{
  				final SystemTray tray = SystemTray.getDefaultSystemTray();
					tray.removeTrayIcon(trayIcon);
					trayIcon = null;
  			}
  	}
	
	/**
	 * Public so it can be called again to re-translate the panel. Every action and titled panel it
	 * touches must already exist, which is why jbInit calls it after creating them.
	 */
	public void setTexts()
	{
		// Reset the shared root frame used by JOptionPane
		JOptionPane.setRootFrame(null);
		
		// Translate all texts
		infoLabel.setIcon(infoIcon);
		infoLabel.setText("<html>"+Msg.getString("share.infoLabel")+"</html>");
		sharesLabel.setText(Msg.getString("share.sharesList"));
		shareCurrentAlbumAction.putValue(Action.NAME, Msg.getString("share.shareCurrentAlbum"));
		updateShareAction.putValue(Action.NAME, Msg.getString("share.update"));
		removeShareAction.putValue(Action.NAME, Msg.getString("remove"));
		securitySettingsAction.putValue(Action.NAME, Msg.getString("share.securitySettings"));
		serverControl.setTitle(Msg.getString("share.serverControlBorder"));
		startAction.putValue(Action.NAME, Msg.getString("share.start"));
		stopAction.putValue(Action.NAME, Msg.getString("share.stop"));
		settingsAction.putValue(Action.NAME, Msg.getString("share.settings"));
		currentShare.setTitle(Msg.getString("share.currentShareBorder"));
		active.setText(Msg.getString("share.active"));
		uriLabel.setText(Msg.getString("share.name"));
		localPathLabel.setText(Msg.getString("share.localPath"));
		urlLabel.setText(Msg.getString("share.url"));
		gotoURLAction.putValue(Action.NAME, Msg.getString("share.gotoURL"));
		url.setToolTipText(Msg.getString("share.urlToolTip"));
	}

	/**
	 * Registered with shareBean in jbInit; each message is echoed to standard output and to the
	 * frame's status bar.
	 */
	public void statusChanged(String msg)
	{
	  System.out.println(msg);
		parent.statusBar.setText(msg);
	}

	/**
	 * Copies the selected share into the fields and the security dialog, then runs
	 * passwordProtectAction so the dialog's other controls match the restored checkbox. Nothing
	 * changes when there is no selection.
	 */
	private void updateCurrentShare()
	{
		Share share = getCurrentShare(); 
		if (share != null)
			{
				uri.setText(share.uri);
				localPath.setText(share.localPath);
				active.setSelected(share.active);
				securityDialog.passwordProtect.setSelected(share.passwordProtect);
				securityDialog.userName.setText(share.userName);
				securityDialog.password.setText(share.password);
				securityDialog.passwordProtectAction.actionPerformed(null);
				updateURL();
			}
	}

	/**
	 * A URL is shown only while the server runs. If the address lookup fails, none is shown.
	 */
	private void updateURL()
	{
		// The URL is built only while the server runs, because the address depends on the running
		// server's port and host settings.
		if (shareBean.isRunning())
			{
				try
					{
						url.setText(getFinalURL(uri.getText()));
					}
				catch (UPNPResponseException ex)
					{
						// Just don't display any address 
						url.setText("");
					}
				catch (IOException ex)
					{
						// Just don't display any address 
						url.setText("");
					}
			}
		else
			{
				url.setText("Web server not running");
			}
	}

}
