package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Properties;

import javax.swing.JTextField;

import org.junit.Test;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.PropertyBinder;

/**
 * The main window runs the BPP skin's onload.bsh, which builds the skin's settings panel and shows
 * it as the skin's tab; its controls are the user variables.
 */
public class BPPOnLoadTest {
	static {
		// The program folder (skins/BPP) is 002_se; Maven runs the tests in 001_part.
		if (System.getProperty("progDir") == null)
			System.setProperty("progDir", new File("../002_se").getAbsolutePath());
	}

	@Test
	public void onLoadScriptShowsTheSkinPanel() throws Exception {
		JAlbumFrame frame = new JAlbumFrame();
		frame.engine.setSkin("BPP");
		frame.executeStript(new File(Config.getConfig().skinsDir, "BPP/onload.bsh"));

		ControlPanel ui = frame.getSkinUI();
		assertNotNull(ui);
		assertEquals("SkinPanel", ui.getClass().getName());
		assertEquals(1, frame.tabbedPanel.indexOfComponent(frame.appearancePanel));
		// Six sections; the frame type lists come from skins/BPP/frames.
		assertEquals(6, ((javax.swing.JTabbedPane) ui.getComponent(0)).getTabCount());
		Properties vars = PropertyBinder.getProperties(ui);
		assertEquals("shadow", vars.get("slideFrameType"));

		// An edited setting reaches the user variables when the tab is left.
		((JTextField) ui.getClass().getField("title").get(ui)).setText("Holiday");
		frame.appearancePanelLeft(null);
		assertEquals("Holiday", frame.userVariablesTable.getMap().get("title"));
		frame.dispose();
	}
}
