/*
 * Shows a full-screen, borderless slideshow over a list of AlbumObjects, starting at a given
 * object. Key and mouse handlers move the shared currentIndex and call showImage. showImage
 * fetches the picture from an ImageCache sized to the screen and asks the cache to preload the
 * following one. Escape hides the frame and disposes both the cache and the frame.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.dradedex.jalbum.AlbumObject;

public class JSlideShow extends JFrame {
	List albumObjects;
	BorderLayout borderLayout1 = new BorderLayout();
	Image currentImage;
	int currentIndex;
	JLabel imageLabel = new JLabel();
	Image nextImage;
	Image previousImage;
	/**
	 * Taken from the graphics configuration during field setup, before jbInit runs; both the frame
	 * size and the cache use it.
	 */
	Dimension screenSize = getGraphicsConfiguration().getBounds().getSize();
	ImageCache slideCache = new ImageCache(4,screenSize);

 public JSlideShow(List albumObjects,AlbumObject start) {
		try {
			this.albumObjects = albumObjects;
			jbInit();
			for ( int i=0;i<albumObjects.size();i++ )
			{
				AlbumObject ao = (AlbumObject) albumObjects.get(i);
				// Matches by identity, so start must be the same instance held in the list; with
				// no match the loop ends and the first image is shown with currentIndex left at 0.
				if ( ao == start )
				{
					currentIndex = i;
					showImage(i);
					return;
				}
			}
			showImage(0);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	void backward() {
		if ( currentIndex > 0 )
		{
			currentIndex--;
			showImage(currentIndex);
		}
	}

	void first() {
		currentIndex = 0;
		showImage(currentIndex);
	}

	void forward() {
		// At the last image the label is cleared instead of wrapping; with 3 items at index 2,
		// forward blanks the screen and backward then shows index 1.
		if ( currentIndex < albumObjects.size()-1 )
		{
			currentIndex++;
			showImage(currentIndex);
		}
		else
			imageLabel.setIcon(null);
	}

	void jbInit() throws Exception {
		setUndecorated(true);
		Container c = getContentPane();
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch ( e.getKeyCode() )
				{
					case KeyEvent.VK_HOME :
						first();
						break;
					case KeyEvent.VK_UP :
					case KeyEvent.VK_BACK_SPACE :
					case KeyEvent.VK_PAGE_UP :
					case KeyEvent.VK_LEFT :
						backward();
						break;
					case KeyEvent.VK_DOWN :
					case KeyEvent.VK_SPACE :
					case KeyEvent.VK_PAGE_DOWN :
					case KeyEvent.VK_RIGHT :
					case KeyEvent.VK_ENTER :
						forward();
						break;
					case KeyEvent.VK_ESCAPE :
						setVisible(false);
						slideCache.dispose();
						dispose();
						break;
					case KeyEvent.VK_END :
						last();
						break;
				}					
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Left click advances, right click goes back, and other buttons are ignored.
				if ( e.getButton() == MouseEvent.BUTTON1 )
					forward();
				else if ( e.getButton() == MouseEvent.BUTTON3 )
					backward();
			}
		});
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		c.setBackground(Color.black);
		c.setLayout(borderLayout1);
		c.add(imageLabel, BorderLayout.CENTER);
		setSize(screenSize);
	}

	void last() {
		currentIndex = albumObjects.size()-1;
		showImage(currentIndex);
	}

	void showImage(int index)
	{
		try
		{
			ImageIcon icon = new ImageIcon(slideCache.getImage((AlbumObject) (albumObjects.get(index))));
			currentImage = icon.getImage();
			imageLabel.setIcon(icon);
			// Preloads only when a next item exists: with 5 items, index 3 preloads 4 and index 4
			// preloads nothing.
			if ( index < albumObjects.size()-1 )
				slideCache.preload((AlbumObject) (albumObjects.get(index+1)));
		}
		catch (IOException ex)
		{
			// On a load error the previous icon stays on screen.
			ex.printStackTrace(System.err);
		}
	}
}
