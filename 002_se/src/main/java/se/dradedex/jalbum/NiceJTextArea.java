package se.dradedex.jalbum;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * A JTextArea with some default properties.
 */
class NiceJTextArea
	extends JTextArea
{
		NiceJTextArea(int rows, int cols)
			{
				super(rows, cols);
				init();
			}


		NiceJTextArea(String text)
			{
				super(text);
				init();
			}
			

		/**
		 * Read-only with word wrap and the label font, so it reads as a multi-line label.
		 */
		void init()
			{
				setEditable(false);
		
				// Set appearance to corresponding to a label
				setLineWrap(true);
				setWrapStyleWord(true);
				setFont(new JLabel("").getFont());
			}
		
	}
