package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class JImageFrame extends JFrame {

	private Image image;

	JLabel imageLabel;

	private String text;

	static Class albumFrameClass;

	public JImageFrame(String title) {
		super(title);
		imageLabel = new JLabel();
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	public JImageFrame() {
		imageLabel = new JLabel();
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts a missing class into NoClassDefFoundError, an Error, so the constructors' catch of
	 * Exception does not swallow it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	public String getText() {
		return text;
	}

	private void jbInit() throws Exception {
		// The icon is looked up relative to JAlbumFrame's class, whose Class object is resolved
		// once and cached in the static field.
		ImageIcon imageIcon = new ImageIcon(
				(albumFrameClass == null ? (albumFrameClass = classForName("se.dradedex.jalbum.JAlbumFrame")) : albumFrameClass).getResource("froghead16x16.png"));
		setIconImage(imageIcon.getImage());
		imageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		imageLabel.setToolTipText("");
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setText(Msg.getString("edit.loadingPreviewInfo"));
		getContentPane().add(imageLabel, BorderLayout.CENTER);
	}

	/**
	 * Clears the loading text so only the picture shows, then pack() resizes the frame to the
	 * image.
	 */
	public void setImage(File file) {
		String filename = file.getAbsolutePath();
		ImageIcon ii = new ImageIcon(filename);
		image = ii.getImage();
		imageLabel.setIcon(ii);
		imageLabel.setText("");
		pack();
	}

	public void setText(String string) {
		// The icon is removed so the label shows only the message.
		imageLabel.setIcon(null);
		imageLabel.setText(string);
		this.text = string;
		pack();
	}

}
