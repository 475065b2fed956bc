import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.JAlbumFrame;

/**
 * Shows a sample picture with a frame applied, as the album would frame it at a level.
 */
public class FramePreviewPanel extends JPanel {
	private AlbumBean engine;
	private JLabel preview = new JLabel("", SwingConstants.CENTER);

	public FramePreviewPanel(JAlbumFrame window, AlbumBean engine) {
		super(new BorderLayout());
		this.engine = engine;
		setBorder(BorderFactory.createTitledBorder("Preview"));
		preview.setVerticalTextPosition(SwingConstants.BOTTOM);
		preview.setHorizontalTextPosition(SwingConstants.CENTER);
		add(preview, BorderLayout.CENTER);
	}

	/**
	 * Frames the sample picture with the frame type the settings choose for the level (one of
	 * BPPFrameHandler.APPLY_LEVEL_*), and shows it with the type's name.
	 */
	public void setCurrentPreview(int applyLevel, String frameTypeName) {
		// A new handler per call, so the level's current settings are read.
		BPPFrameHandler handler = new BPPFrameHandler(engine, applyLevel);
		Map settings = new HashMap();
		// The handler reads the engine and the stage from this map.
		settings.put("engine", engine);
		// Slides are framed after scaling (stage 3), thumbnails after thumbnail scaling (stage 5).
		boolean slide = applyLevel == BPPFrameHandler.APPLY_LEVEL_SLIDE
				|| applyLevel == BPPFrameHandler.APPLY_LEVEL_MOVIE_SLIDE;
		settings.put("stage", new Integer(slide ? 3 : 5));
		// A 240x160 (3:2) gradient, so cropping to another shape and any border show.
		BufferedImage sample = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sample.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(70, 130, 180), 240, 160, new Color(240, 230, 140)));
		g.fillRect(0, 0, 240, 160);
		g.dispose();
		// The frame is applied on the calling thread before the icon is shown.
		preview.setIcon(new ImageIcon(handler.filter(sample, settings)));
		preview.setText(frameTypeName);
	}
}
