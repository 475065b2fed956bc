/*
 * Builds the settings tab for viewer remarks, which its note says needs server-side support to
 * work. Everything happens in the constructor: three titled panels for the database connection,
 * album administration and e-mail notification are filled with SkinPanel fields, then stacked
 * under a two-line note and two checkboxes.
 */
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;

public class SkinRemarksSection extends SkinAbstractSection {
	public SkinRemarksSection(SkinPanel ui) {
		super(new RiverLayout(0, 0), ui);

		ControlPanel databasePanel = createControlPanel("Database", 5, 3);
		ControlPanel emailPanel = createControlPanel("Notification", 5, 3);
		ControlPanel adminPanel = createControlPanel("Album", 5, 3);

		// Each row holds two label-field pairs separated by "tab" stops, so labels and fields line
		// up in columns.
		databasePanel.add(new JLabel("URL:"));
		databasePanel.add("tab", ui.remarksDatabaseUrl);
		databasePanel.add("tab", new JLabel("User Name:"));
		databasePanel.add("tab", ui.remarksDatabaseUserName);
		databasePanel.add("br", new JLabel("DB Name:"));
		databasePanel.add("tab", ui.remarksDatabaseName);
		databasePanel.add("tab", new JLabel("Password:"));
		databasePanel.add("tab", ui.remarksDatabasePassword);
		databasePanel.add("br", new JLabel("Table Name:"));
		databasePanel.add("tab", ui.remarksDatabaseTableName);

		adminPanel.add(new JLabel("Admin Username:"));
		adminPanel.add("tab", ui.remarksAdminUser);
		adminPanel.add("tab", new JLabel("Admin Password:"));
		adminPanel.add("tab", ui.remarksAdminPassword);
		adminPanel.add("br", new JLabel("Date Format:"));
		adminPanel.add("tab", ui.remarksDateFormat);
		adminPanel.add("tab", new JLabel("Date Suffix:"));
		adminPanel.add("tab", ui.remarksDateSuffix);

		emailPanel.add(ui.remarksNotifyViaEmail);
		emailPanel.add("br", new JLabel("'To' E-Mail:"));
		emailPanel.add("tab", ui.remarksNotifyToEmail);
		emailPanel.add("tab", new JLabel("'From' E-Mail:"));
		emailPanel.add("tab", ui.remarksNotifyFromEmail);

		// The note is split over two labels because a plain-text JLabel does not wrap; the leading
		// spaces of the second line indent it under the first.
		this.add(new JLabel(
				"Note: This feature needs server side PHP support as well as a MySQL database server; the album"));
		this.add("br", new JLabel(
				"           will need to be viewed from a web server for the feature to function."));

		this.add("br", ui.includeViewerRemarks);
		this.add("br", ui.remarksForceVisible);
		// The panels are stacked in database, admin, notification order, which differs from the
		// order they were created in.
		this.add("br hfill", databasePanel);
		this.add("br hfill", adminPanel);
		this.add("br hfill", emailPanel);

	}
}
