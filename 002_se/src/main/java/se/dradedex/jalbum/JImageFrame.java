/*
 * Shows one image in a frame: a centred label first displays a loading message, then either
 * setImage swaps in a picture from a file or setText swaps in a message, and each call repacks the
 * frame to fit. The two calls replace each other's content, since setImage clears the text and
 * setText clears the icon.
 */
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

	public JImageFrame(String title) {
		super(title);
		imageLabel = new JLabel();
		try {
			// Any exception from setup is only printed, so construction still completes.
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

	public String getText() {
		return text;
	}

	private void jbInit() throws Exception {
		// The icon is looked up relative to JAlbumFrame's class.
		ImageIcon imageIcon = new ImageIcon(
				JAlbumFrame.class.getResource("froghead16x16.png"));
		setIconImage(imageIcon.getImage());
		imageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		imageLabel.setToolTipText("");
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setText(Msg.getString("edit.loadingPreviewInfo"));
		getContentPane().add(imageLabel, BorderLayout.CENTER);
	}

	public void setImage(File file) {
		String filename = file.getAbsolutePath();
		ImageIcon ii = new ImageIcon(filename);
		image = ii.getImage();
		imageLabel.setIcon(ii);
		imageLabel.setText("");
		// pack resizes the frame to the label's preferred size, which now follows the image's
		// dimensions.
		pack();
	}

	public void setText(String string) {
		imageLabel.setIcon(null);
		imageLabel.setText(string);
		this.text = string;
		pack();
	}

}
