package se.dradedex.jalbum;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import photoorganizer.formats.StrippedJpeg;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JIconButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.ImageAndParam;
import se.dradedex.util.Item;
import se.dradedex.util.StringCodec;

import peldavik.component.dnd.FileDropEvent;
import peldavik.component.dnd.FileDropListener;
import peldavik.component.dnd.JFileDropPanel;

/** 
 * Provides functionality for viewing and editing images/comments. 
 */
class JEditPanel extends JFileDropPanel {
   //Files listed in the dialog, in the chosen sort order.
   File[] files = new File[0];
   //File currently being edited.
   File editingFile = null;   
   //Index of the file currently edited.
   int current = 0;  
   //Did we yet ask the question about if we should perform lossless transformations?
   boolean safetyQuestionAnswered = false;
   //The thread that is preparing the preview images
   Thread displayThread = null;
   //Just a thread that will reset the last modified dates for the files...
   DateResetter dateResetter = new DateResetter();
   /**
    * A fixed name in the system temp directory, shared by all undo operations.
    */
   File undoTempFile = new File(System.getProperty("java.io.tmpdir"), "JAlbumUndoFile");
   File undoFile;

   /**
    * Hashtable is synchronized, which matters because both the GUI and the ImageCacheUpdater
    * thread read and write it.
    */
   Map imageCache = new Hashtable();
   ImageCacheUpdater imageCacheUpdater = new ImageCacheUpdater(this);

   //Reference to the parent.
   JAlbumFrame parent;
   /**
    * Baseline comment text. When the comment area differs from it, the comment is saved on
    * navigation or focus loss.
    */
   String initialComment = "";
   RiverLayout riverLayout1 = new RiverLayout();
   JScrollBar scroller = new JScrollBar();
   JPanel detailPanel = new JPanel();
   JPanel topPanel = new JPanel();
   JButton getImagesButton = new JIconButton();
   FlowLayout flowLayout1 = new FlowLayout();
   JLabel reminderLabel = new JLabel();
   JLabel filler = new JLabel();
   JLabel locationLabel = new JLabel();
   JTextField fileNameField = new JTextField();
   JPanel previewPanel = new JPanel();
   JLabel commentLabel = new JLabel();
   JTextArea commentArea = new JTextArea();
   JScrollPane jScrollPane1 = new JScrollPane(commentArea);
   JButton writeButton = new JIconButton();
   JButton readEXIFCommentButton = new JIconButton();
   JButton readJpegCommentButton = new JIconButton();
   ImageIcon tipIcon;
   ImageIcon albumIcon;
   BorderLayout borderLayout2 = new BorderLayout();
   JLabel imageLabel = new JLabel();
   ImageIcon saveIcon;
   JButton renameFileButton = new JIconButton();
   ImageIcon rotateLeftIcon;
   ImageIcon rotateRightIcon;
   ImageIcon mirrorIcon;
   ImageIcon flipIcon;
   JButton rotateLeftButton = new JIconButton();
   JButton rotateRightButton = new JIconButton();
   JButton mirrorButton = new JIconButton();
   JButton flipButton = new JIconButton();
   JPanel transformationPanel = new JPanel();
   TitledBorder titledBorder1 = new TitledBorder("");
   FlowLayout flowLayout2 = new FlowLayout();
   JPanel readPanel = new JPanel();
   TitledBorder titledBorder2 = new TitledBorder("");
   FlowLayout flowLayout3 = new FlowLayout();
   JButton readFileCommentButton = new JIconButton();
   JButton undoButton = new JIconButton();
   JButton readIptcCommentButton = new JIconButton();
   JLabel fileNameLabel = new JLabel();

   /**
    * Create a new edit panel
    */
   public JEditPanel() {
      try {
         jbInit();
         disableEnableControls();
      } catch(Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Returns the base name of a file name. That is, the file name
    * without the extension (if present).
    *
    * @param f the file
    * @return the base name of f
    */
   private static String baseOf(File f) {
      String name = f.getName();
      // "a.b.jpg" gives "a.b". A name without a dot is returned whole.
      int dotIndex = name.lastIndexOf('.');
      if(dotIndex == -1)
         dotIndex = name.length();
      return name.substring(0, dotIndex);
   }

   /**
    * Clear the GUI.
    */
   private void clearGUI() {
      imageLabel.setText("");
      imageLabel.setIcon(null);
      commentArea.setText("");
      parent.statusBar.setText(" ");
   }

   /**
    * Disables some controls if they are unavailable.
    */
   private void disableEnableControls() {
      fileNameField.setEnabled(editingFile != null);
      renameFileButton.setEnabled(editingFile != null);
      boolean jpegEditing = false;
      if(editingFile != null) {
         String ext = FileFilters.getExtensionOf(editingFile);
         // Transformations and metadata reading are offered only for files with a jpg or jpeg
         // extension. Comments and renaming work for any file.
         if(ext.equals("jpeg") || ext.equals("jpg")) {
            jpegEditing = true;
         }
      }
      rotateLeftButton.setEnabled(jpegEditing);
      rotateRightButton.setEnabled(jpegEditing);
      mirrorButton.setEnabled(jpegEditing);
      flipButton.setEnabled(jpegEditing);
      // Undo stays enabled whenever a saved copy exists, even while another file is shown. It
      // restores into the file it was taken from.
      undoButton.setEnabled(undoFile != null);
      readJpegCommentButton.setEnabled(jpegEditing);
      readEXIFCommentButton.setEnabled(jpegEditing);
      readIptcCommentButton.setEnabled(jpegEditing);

      readFileCommentButton.setEnabled(editingFile != null);
      commentArea.setEnabled(editingFile != null);
      writeButton.setEnabled(editingFile != null);
   }

   /**
    * Performs a JPEG operation on the file that is visible.
    *
    * @param operation the operation, see StrippedJpeg for details.
    * @param desc description, shown in status bar, can be any message.
    */
   private void doOp(int operation, String desc) {
      try {
         if(!safetyQuestionAnswered) {
            int answer = JOptionPane.showConfirmDialog(this, 
                                                       Msg.getString("edit.losslessManipulationInfo"),
                                                       Msg.getString("edit.losslessManipulationTitle"),
                                                       JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so this accepts OK. Cancel or
            // closing the dialog aborts the operation and asks again next time. Once accepted, the
            // question is not asked again for this panel.
            if(answer != JOptionPane.YES_OPTION)
               return;
            else
               safetyQuestionAnswered = true;
         }
         
         setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
         parent.statusBar.setText(desc + "...");
         
         //Save the file as the undo file and remember the name
         long lastModified = editingFile.lastModified();
         // The untransformed bytes are copied aside before the transform, so undo can restore
         // them. There is only one undo slot: each operation overwrites undoTempFile, so undo only
         // reaches back to the state before the most recent operation, on whichever file that was.
         IO.copyFile(editingFile, undoTempFile);
         // Remembers which file the saved copy belongs to. Undo writes back into this file, not
         // into the file currently shown.
         undoFile = editingFile;

         StrippedJpeg jpeg = getStrippedJpeg();
         File tmpFile = File.createTempFile("JAlbum", "JPG");
         // Removed at exit at the latest, if a failure skips the delete below.
         tmpFile.deleteOnExit();
         jpeg.transform(tmpFile.getAbsolutePath(), operation);
         parent.statusBar.setText(Msg.getString("edit.savingInfo"));
         // The transform writes to a temp file first, so a failed transform never touches the
         // original.
         IO.copyFile(tmpFile, editingFile);

         // Copying over the file changes its modification date. If the old date can't be set back
         // right away, the file is queued with the DateResetter, which retries in the background.
         if(!editingFile.setLastModified(lastModified))
            dateResetter.addFile(editingFile, lastModified);
         
         tmpFile.delete();
         setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         parent.statusBar.setText(Msg.getString("edit.doneInfo"));

         //Remove it from the cache...         
         imageCache.remove(editingFile);
         updateGUI();
      } catch(Exception ex) {
         setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         Debug.showErrorDialog(this, ex);
      }
   }

   /**
    * Returns the extension of a file name. In other words, everything after the last "."
    *
    * @param f the file
    * @return the extension of f
    */
   private static String extensionOf(File f) {
      String name = f.getName();
      int dotIndex = name.lastIndexOf('.');
      // With no dot, lastIndexOf gives -1 and the whole name is returned; "README" gives "README".
      return name.substring(dotIndex + 1);
   }

   void flipButton_actionPerformed(ActionEvent e) {
      //2: flip vertically
      doOp(StrippedJpeg.FLIP_V, Msg.getString("edit.flippingInfo"));
   }

   /**
    * Recursively collect files in a directory without converting to array (we
    * do not know the size in advance).
    *
    * @param dir the directory to work on
    * @param fileList contains the file objects in a list
    * @throws IOException if any reading error occurs
    */
   void getFilesRecursively(File dir, LinkedList fileList) throws IOException {
      FileCollection fc = new FileCollection(dir);
      // The album's output directory is left out when it lies among the images, as in AlbumBean.
      File out = new File(parent.sameDirectory.isSelected() ? parent.directory.getText() : parent.outputDirectory.getText());
      if(!out.isAbsolute())
         out = new File(parent.directory.getText(), out.getPath());
      File[] filesDirs = fc.listFiles(new AlbumFileFilter(parent.engine, out, parent.ignorePattern.getText()));
      // listFiles gives null for an unreadable directory; that directory then adds nothing.
      if(filesDirs == null)
         return;

      for(int i = 0; i < filesDirs.length; i++) {
         // Depth-first: a subdirectory's files are added where the subdirectory appears. setFiles
         // sorts the whole list afterwards anyway.
         if(filesDirs[i].isDirectory())
            getFilesRecursively(filesDirs[i], fileList);
         else
            fileList.addLast(filesDirs[i]);
      }
   }

   /**
    * Asks the main GUI for the source directory and loads all album files
    * found in it for editing.
    */
   void getImagesButton_actionPerformed(ActionEvent e) {
      try {
         File dir = new File(parent.directory.getText());
         if(dir.isDirectory()) {
            //Get a list of all files
            LinkedList fileList = new LinkedList();
            getFilesRecursively(dir, fileList);
            
            File[] files = new File[fileList.size()];
            for(int i = 0; i < files.length; i++)
               files[i] = (File)fileList.get(i);
            
            setFiles(files);
         }
      } catch(IOException ex) {
         parent.statusBar.setText(ex.toString());
      }
   }

   /**
    * Gets a stripped jpeg for the current file with the correct encoding.
    * Requires editingFile != null
    */
   private StrippedJpeg getStrippedJpeg() {
      StrippedJpeg jpeg = new StrippedJpeg(editingFile);
      String encoding = parent.textEncoding.getSelectedItem().toString();
      // setEncoding is static, so it affects every StrippedJpeg, not just this instance.
      StrippedJpeg.setEncoding(encoding);
      return jpeg;
   }

   void jbInit() throws Exception {
      albumIcon = new ImageIcon(JAlbumFrame.class.getResource("smallicon.gif"));
      tipIcon = new ImageIcon(JAlbumFrame.class.getResource("tip.gif"));
      saveIcon = new ImageIcon(JAlbumFrame.class.getResource("save.gif"));
      this.rotateLeftIcon = new ImageIcon(JAlbumFrame.class.getResource("rotleft.gif"));
      this.rotateRightIcon = new ImageIcon(JAlbumFrame.class.getResource("rotright.gif"));
      this.mirrorIcon = new ImageIcon(JAlbumFrame.class.getResource("mirror.gif"));
      this.flipIcon = new ImageIcon(JAlbumFrame.class.getResource("flip.gif"));
      setTexts();
      this.setLayout(riverLayout1);
      this.setComponent(topPanel);
      this.setComponent(detailPanel);
      this.setComponent(imageLabel);
      this.setComponent(fileNameField);
      this.setComponent(reminderLabel);
      commentArea.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}
				public void focusLost(FocusEvent e) {
					JEditPanel.this.this_focusLost(e);
				}
			});
      this.addFileDropListener(new FileDropListener() {
      	public void filesDropped(FileDropEvent e) {
      		JEditPanel.this.this_filesDropped(e);
      	}
      });
      getImagesButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.getImagesButton_actionPerformed(e);
				}
			});
      previewPanel.setBorder(BorderFactory.createLoweredBevelBorder());
      previewPanel.setLayout(borderLayout2);
      commentLabel.setLabelFor(commentArea);
      writeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.writeButton_actionPerformed(e);
				}
			});
      readEXIFCommentButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.readEXIFCommentButton_actionPerformed(e);
				}
			});
      readJpegCommentButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.readJpegCommentButton_actionPerformed(e);
				}
			});
      commentArea.setLineWrap(true);
      imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
      renameFileButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent e) {
            renameFileButton_actionPerformed(e);
         }
      });
      scroller.setOrientation(JScrollBar.HORIZONTAL);
      // Until files are loaded the range allows only value 0.
      scroller.setMaximum(1);
      scroller.setVisibleAmount(1);
      scroller.setBlockIncrement(1);
      scroller.setEnabled(false);
      scroller.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					JEditPanel.this.scroller_adjustmentValueChanged(e);
				}
			});
      rotateLeftButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.rotateLeftButton_actionPerformed(e);
				}
			});
      rotateRightButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.rotateRightButton_actionPerformed(e);
				}
			});
      mirrorButton.setMargin(new Insets(2, 4, 2, 4));
      mirrorButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JEditPanel.this.mirrorButton_actionPerformed(e);
				}
			});
      flipButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent e) {
            flipButton_actionPerformed(e);
         }
      });
      flipButton.setIcon(flipIcon);
      transformationPanel.setBorder(titledBorder1);
      transformationPanel.setLayout(flowLayout2);
      readPanel.setBorder(titledBorder2);
      readPanel.setLayout(flowLayout3);
      readFileCommentButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent e) {
            readFileCommentButton_actionPerformed(e);
         }
      });
      undoButton.setMargin(new Insets(2, 5, 2, 5));
      undoButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent e) {
            undoButton_actionPerformed(e);
         }
      });
      readIptcCommentButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(ActionEvent e) {
            readIptcCommentButton_actionPerformed(e);
         }
      });
      fileNameLabel.setLabelFor(fileNameField);
      scroller.setPreferredSize(new Dimension(Integer.MAX_VALUE, 21));
      previewPanel.setPreferredSize(new Dimension(220, 165));
      previewPanel.add(imageLabel,  BorderLayout.CENTER);
      transformationPanel.add(rotateLeftButton, null);
      transformationPanel.add(rotateRightButton, null);
      transformationPanel.add(mirrorButton, null);
      transformationPanel.add(flipButton, null);
      transformationPanel.add(undoButton, null);
      readPanel.add(readJpegCommentButton, null);
      readPanel.add(readEXIFCommentButton, null);
      readPanel.add(readFileCommentButton, null);
      readPanel.add(readIptcCommentButton, null);
      add("center", getImagesButton);
      add("br left", locationLabel);
      add("br hfill", scroller);
      add("br",previewPanel);
      
      JPanel rightPanel = new ControlPanel();
      rightPanel.add("p", fileNameLabel);
      rightPanel.add("hfill", fileNameField);
      rightPanel.add(renameFileButton);
      rightPanel.add("br", transformationPanel);
      rightPanel.add("br", readPanel);
      add("hfill", rightPanel);

      add("p", commentLabel);
      add("br hfill vfill", jScrollPane1);
      add("br", reminderLabel);
      add("hfill", Box.createHorizontalGlue());
      add(writeButton);
      
      final Action prevImage = new AbstractAction() {
         public void actionPerformed(ActionEvent ae) {
            // Navigation always goes through the scroller. The adjustment listener then saves the
            // old comment and loads the new file.
            if(current > 0)
               scroller.setValue(current - 1);
         }
      };
      final Action nextImage = new AbstractAction() {
         public void actionPerformed(ActionEvent ae) {
            if(current < files.length - 1)
               scroller.setValue(current + 1);
         }
      };

      KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
      KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
      KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
      KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);

      // In the comment area, Tab and Shift-Tab move between images; they insert no tab and don't
      // move focus.
      commentArea.registerKeyboardAction(prevImage, "prevImage", shiftTab, WHEN_FOCUSED);
      commentArea.registerKeyboardAction(nextImage, "nextImage", tab, WHEN_FOCUSED);

      // Page Up and Page Down work while focus is anywhere inside the panel.
      this.registerKeyboardAction(prevImage, "prevImage", pgUp, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      this.registerKeyboardAction(nextImage, "nextImage", pgDown, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      // Also bound on the comment area itself, so the keys reach these actions while it has focus.
      commentArea.registerKeyboardAction(prevImage, "prevImage", pgUp, WHEN_FOCUSED);
      commentArea.registerKeyboardAction(nextImage, "nextImage", pgDown, WHEN_FOCUSED);
   }

   void mirrorButton_actionPerformed(ActionEvent e) {
      //1: mirror horizontally
      doOp(StrippedJpeg.FLIP_H, Msg.getString("edit.mirroringInfo"));
   }

	/**
	 * Read EXIF comment using an external library.
	 * 
	 * @param file
	 *            the file
	 */
	String readEXIFComment(File file) throws Exception {
		Metadata imageInfo = JpegMetadataReader.readMetadata(file);
		String comment = null;
		if (imageInfo != null
				&& imageInfo.containsDirectory(ExifDirectory.class)) {
			comment = imageInfo.getDirectory(ExifDirectory.class).getDescription(
					ExifDirectory.TAG_USER_COMMENT);
		}
		// Returns "" rather than null so updateGUI can chain equals("") checks without null tests.
		return comment != null ? comment : "";
	}

   void readEXIFCommentButton_actionPerformed(ActionEvent e) {
      try {
         commentArea.setText(readEXIFComment(editingFile));
      } catch (Exception ex) {
         Debug.showErrorDialog(this, ex);
      }
   }

   void readFileCommentButton_actionPerformed(ActionEvent e) {
      String s = readTextFileComment(editingFile);
      commentArea.setText(s != null ? s : "");
   }

   /**
    * Read IPTC comment using an external library.
    * 
    * @param file
    *            the file
    */
   String readIptcComment(File file) throws Exception {
      Metadata imageInfo = JpegMetadataReader.readMetadata(file);
      String comment = null;
      if (imageInfo != null
            && imageInfo.containsDirectory(IptcDirectory.class)) {
         comment = imageInfo
               .getDirectory(IptcDirectory.class)
               .getDescription(IptcDirectory.TAG_CAPTION);
      }
      return comment != null ? comment : "";
   }

   void readIptcCommentButton_actionPerformed(ActionEvent e) {
      try {
         String s = readIptcComment(editingFile);
         commentArea.setText(s);
      } catch (Exception ex) {
         Debug.showErrorDialog(this, ex);
      }
   }

   void readJpegCommentButton_actionPerformed(ActionEvent e) {
      StrippedJpeg jpeg = getStrippedJpeg();
      commentArea.setText(jpeg.getComment());
   }
   
   /**
    * Reads the comment for an image from the comments.properties file in its directory.
    *
    * @param file the image to read from
    * @return the contents or null if no comment is present or not readable. It can return the empty string!
    */
   String readTextFileComment(File file) {
      String comment = null;
      try {
         // One comments.properties per directory, keyed by the bare file name.
         File mapFile = new File(file.getParentFile(), "comments.properties");
         if(mapFile.exists()) {
            Map map = IO.readMapFile(mapFile);
            comment = (String)map.get(file.getName());        
         }
      }catch(IOException ex) {
      }
      return comment;
   }

   void renameFileButton_actionPerformed(ActionEvent e) {
      try {
         // The user edits only the base name; the existing extension is appended again.
         String newName = fileNameField.getText() + "." + extensionOf(editingFile);
         if (!editingFile.getName().equals(newName)) {
            File newFile = new File(editingFile.getParentFile(), newName);
            // Refuses to replace an existing file with the same name.
            if (newFile.exists())
               throw new IOException(MessageFormat.format(Msg.getString("edit.fileAlreadyExistsError"), newName));
            if (!editingFile.renameTo(newFile))
               throw new IOException(MessageFormat.format(Msg.getString("edit.fileNotRenamedError"), newName));
            editingFile = newFile;
            // Keeps the list in step, so scrolling away and back finds the renamed file.
            files[current] = newFile;
            parent.statusBar.setText(Msg.getString("edit.fileRenamedInfo") + " " + newName);
         }
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(this, ex.getMessage(), Msg.getString("edit.renameFileTitle"), JOptionPane.ERROR_MESSAGE);
      }
   }

   void rotateLeftButton_actionPerformed(ActionEvent e) {
      //7: rotate 270 degrees
      doOp(StrippedJpeg.ROT_270, Msg.getString("edit.rotatingLeftInfo"));
   }

   void rotateRightButton_actionPerformed(ActionEvent e) {
      //5: rotate 90 degrees
      doOp(StrippedJpeg.ROT_90, Msg.getString("edit.rotatingRightInfo"));
   }
   
   /**
    * Some file scrolling occurred. Check if we need to update the previews,
    * and save file if needed.
    */
   void scroller_adjustmentValueChanged(AdjustmentEvent e) {
      int newPos = e.getValue();
      if(newPos == current)
         return;
      
      //Save old file if required
      if(!commentArea.getText().equals(initialComment))
         writeComment(commentArea.getText(), editingFile);
      
      clearGUI();
      
      current = newPos;
      if(files.length > 0)
         editingFile = files[current];
      updateGUI();
      
      // The text just loaded becomes the baseline. Later edits are detected by comparing against
      // it.
      initialComment = commentArea.getText();
   }

   /**
    * Sets an alternate file for editing
    *
    * @param f the file to edit
    */
   public void setFile(File f) {
      File[] files = new File[1];
      files[0] = f;
      setFiles(files);
   }

   /**
    * Sets array of files for editing with a certain sort order.
    *
    * @param files the files in default sorting order
    */
   public void setFiles(File[] files) {
      boolean reverseOrder = parent.reverseOrder.isSelected();
      Comparator fileComparator = ((Item)parent.imageOrdering.getSelectedItem()).value.equals("OrderByDate") ? 
         (Comparator)new FileDateComparator(reverseOrder, false) :
         new FileNameComparator(reverseOrder, false);
      // Sorts the caller's array in place, and that same array becomes this.files.
      Arrays.sort(files, fileComparator);
      
      // current and editingFile are set before scroller.setValue(0). The adjustment event that
      // call may fire then sees newPos == current and returns, instead of saving a comment under
      // the new file.
      current = 0;
      this.files = files;
      if(files.length > 0)
         editingFile = files[current];
      else
         editingFile = null;

      //The files change, so remove current selection.
      scroller.setValue(0);
      // The maximum is never below 1, so an empty list still gives a valid range. With
      // visibleAmount 1 the selectable values are 0 to maximum-1; for example, 5 files allow 0 to
      // 4.
      scroller.setMaximum(files.length > 0 ? files.length : 1);
      scroller.setEnabled(files.length > 0);

      // notify needs the updater's monitor. The updater holds that monitor while caching an image
      // and releases it in the pause after each one, so this waits at most for one image.
      synchronized (imageCacheUpdater) {
         imageCacheUpdater.notify();
      }

      updateGUI();
      initialComment = commentArea.getText();
   }

   /**
    * Sets a reference to the parent of this UI component. Required in order
    * to use some methods.
    *
    * @param parent the parent of this component
    */
   public void setJAlbumFrame(JAlbumFrame parent) {
      this.parent = parent;
   }
   
   /**
    * Used after loading a different language to set all texts.
    */
   public void setTexts() {
      titledBorder1.setTitle(Msg.getString("edit.losslessManipulationBorder"));
      titledBorder2.setTitle(Msg.getString("edit.commentExtractionBorder"));
      getImagesButton.setText(Msg.getString("edit.getImagesFromAlbum"));
      getImagesButton.setIcon(albumIcon);
      reminderLabel.setText(Msg.getString("edit.tipLabel"));
      reminderLabel.setIcon(tipIcon);
      locationLabel.setText(Msg.getString("edit.noFilesLoadedInfo"));
      writeButton.setToolTipText(Msg.getString("edit.writeToolTip"));
      writeButton.setText(Msg.getString("edit.writeToImage"));
      writeButton.setIcon(saveIcon);
      writeButton.setMnemonic('W');
      commentLabel.setText(Msg.getString("edit.commentLabel"));
      readEXIFCommentButton.setToolTipText(Msg.getString("edit.readEXIFCommentToolTip"));
      readEXIFCommentButton.setMargin(new Insets(2, 5, 2, 5));
      readEXIFCommentButton.setText(Msg.getString("edit.readEXIFComment"));
      readJpegCommentButton.setToolTipText(Msg.getString("edit.readJPEGCommentToolTip"));
      readJpegCommentButton.setMargin(new Insets(2, 5, 2, 5));
      readJpegCommentButton.setText(Msg.getString("edit.readJPEGComment"));
      imageLabel.setText(Msg.getString("edit.dropImagesHereInfo"));
      renameFileButton.setMargin(new Insets(2, 5, 2, 5));
      renameFileButton.setText(Msg.getString("edit.renameFile"));
      rotateLeftButton.setToolTipText(Msg.getString("edit.rotateLeftToolTip"));
      rotateLeftButton.setMargin(new Insets(2, 4, 2, 4));
      rotateLeftButton.setIcon(rotateLeftIcon);
      rotateRightButton.setToolTipText(Msg.getString("edit.rotateRightToolTip"));
      rotateRightButton.setMargin(new Insets(2, 4, 2, 4));
      rotateRightButton.setIcon(rotateRightIcon);
      mirrorButton.setToolTipText(Msg.getString("edit.mirror"));
      mirrorButton.setIcon(mirrorIcon);
      flipButton.setMargin(new Insets(2, 4, 2, 4));
      flipButton.setToolTipText(Msg.getString("edit.flip"));
      readFileCommentButton.setToolTipText(Msg.getString("edit.readFileCommentToolTip"));
      readFileCommentButton.setMargin(new Insets(2, 5, 2, 5));
      readFileCommentButton.setText(Msg.getString("edit.readFileComment"));
      undoButton.setText(Msg.getString("edit.undo"));
      readIptcCommentButton.setText(Msg.getString("edit.readIPTCComment"));
      readIptcCommentButton.setMargin(new Insets(2,5,2,5));
      readIptcCommentButton.setToolTipText(Msg.getString("edit.readIPTCCommentToolTip"));
      fileNameLabel.setText(Msg.getString("edit.LabelLabel"));
   }

   /**
    * Start a thread calculating the preview images. Use cached image if possible.
    */
   void startPreview() {
      // Cache entries are keyed by File. doOp and undo remove the entry so a changed image is
      // reloaded.
      Image cachedImage = (Image)imageCache.get(editingFile);
      if(cachedImage != null) {
         imageLabel.setText("");
         imageLabel.setIcon(new ImageIcon(cachedImage));
         return;
      }

      imageLabel.setIcon(null);
      imageLabel.setText(Msg.getString("edit.preparingPreviewInfo"));

      // At most one preview thread runs at a time. A request made while one is running starts
      // nothing new; that thread starts the preview again when it ends if the file has changed.
      if(displayThread == null) {
         displayThread = new Thread("Previewer") {
            public void run() {
               File file = null;
               try {
                  sleep(200);
                  // editingFile is read after the 200 ms pause, so rapid scrolling loads only the
                  // file that is current when the pause ends.
                  file = editingFile;
                  ImageAndParam ip = FileFilters.loadImage(file);
                  Image im = parent.engine.scaleToFit(ip.image, previewPanel.getSize(), AlbumBean.SCALE_FAST);
                  if(file == editingFile) {
                     imageLabel.setText("");
                     imageLabel.setIcon(new ImageIcon(im));
                  }
               }catch(Throwable t) {
                  imageLabel.setText(Msg.getString("edit.couldNotGetImage"));
               }
               displayThread = null;
               if(editingFile != null && file != editingFile)
                  startPreview();
            }
         };
         displayThread.start();
      }
   }

   /**
    * Returns the text equivalent of an image file.
    *
    * @param imageFile the image file
    * @return the .txt file next to the image, with the same base name
    */
   private static File textEquivalent(File imageFile) {
      String name = imageFile.getAbsolutePath();
      int dotIndex = name.lastIndexOf('.');
      // A dot before the last separator belongs to a directory name and is ignored. For example,
      // "/my.photos/img" gives "/my.photos/img.txt", and "/my.photos/img.png" gives the same.
      if(dotIndex == -1 || dotIndex < name.lastIndexOf(File.separatorChar))
         dotIndex = name.length();
      name = name.substring(0, dotIndex) + ".txt";
      return new File(name);
   }

   void this_filesDropped(FileDropEvent e) {
      try {
         File f = e.getFirstFile();
         LinkedList fileList;
         // Only the first dropped item decides the mode. If it is a directory, only that directory
         // is scanned and the other dropped items are ignored. Otherwise each dropped item is kept
         // only if the album's filter accepts it.
         if(!f.isDirectory()) {
            File dir = new File(parent.directory.getText());
            FileFilter filter = new AlbumFileFilter(parent.engine, dir, parent.ignorePattern.getText());
            fileList = new LinkedList(e.getFiles());
            for(Iterator it = fileList.listIterator(); it.hasNext();) {
               File eachFile = (File)it.next();
               if(!filter.accept(eachFile))
                  it.remove();
            }
         }else {
            //If we drop a folder, we do not know how many images were contained
            //(if it is recursive, we must collect it recursively)
            fileList = new LinkedList();
            getFilesRecursively(f, fileList);
         }
            
         //Get a list of all files
         File[] files = new File[fileList.size()];
         for(int i = 0; i < files.length; i++)
            files[i] = (File)fileList.get(i);
         
         setFiles(files);
      } catch(IOException ex) {
         parent.statusBar.setText(ex.toString());
      }
   }

   /**
    * Leaving the comment area saves an edited comment, just as switching images does.
    */
   void this_focusLost(FocusEvent e) {
      if(!commentArea.getText().equals(initialComment))
         writeComment(commentArea.getText(), editingFile);
   }

   void undoButton_actionPerformed(ActionEvent e) {
      try {
         // Writes the saved copy back and then clears undoFile, which disables undo. If the copy
         // fails, undoFile stays set. The file keeps its date, as after the operation.
         long lastModified = undoFile.lastModified();
         IO.copyFile(undoTempFile, undoFile);
         if(!undoFile.setLastModified(lastModified))
            dateResetter.addFile(undoFile, lastModified);
         this.imageCache.remove(undoFile);
         undoFile = null;
         updateGUI();
      }catch(IOException ex) {
         Debug.showErrorDialog(this, ex);
      }
   }

   /**
    * Updates the GUI in response to a file change.
    *
    */
   private void updateGUI() {
      try {
         clearGUI();

         disableEnableControls();
         
         if(files.length > 0) {
            // The position shown is 1-based; current 0 of 12 files shows 1 and 12.
            locationLabel.setText(MessageFormat.format(Msg.getString("edit.locationLabel"), new Integer(current + 1), new Integer(files.length)) + ": " + editingFile.getAbsolutePath());
         }else {
            locationLabel.setText(Msg.getString("edit.noFilesLoadedInfo"));
            return;
         }
         fileNameField.setText(baseOf(editingFile));

         startPreview();

         // Comment sources in order of precedence: the comments.properties entry, then the JPEG
         // comment, then the EXIF user comment, then the IPTC caption. An empty properties entry
         // is not null, so it skips the JPEG comment and falls through to EXIF.
         StrippedJpeg jpeg = getStrippedJpeg();
         String comment = readTextFileComment(editingFile);
         if(comment == null)
            comment = jpeg.getComment();
         if(comment.equals(""))
            comment = readEXIFComment(editingFile);
         if(comment.equals(""))
            comment = readIptcComment(editingFile);
         commentArea.setText(comment);
      }catch(Exception ex) {
         parent.statusBar.setText(ex.getMessage());
      }
   }
   
   /**
    * Write comment to jpg image or text file
    *
    * @param e ActionEvent
    */
   void writeButton_actionPerformed(ActionEvent e) {
      try {
         String ext = FileFilters.getExtensionOf(editingFile);
         if(ext.equals("jpeg") || ext.equals("jpg")) {
            long lastModified = editingFile.lastModified();
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            StrippedJpeg jpeg = getStrippedJpeg();
            String encoding = parent.writeUTF8.isSelected() ? "UTF-8" : parent.textEncoding.getSelectedItem().toString();
            // Falls back to UTF-8 when the chosen charset can't represent every character of the
            // comment.
            if(!StringCodec.isEncodable(commentArea.getText(), encoding))
               encoding = "UTF-8";
            jpeg.setComment(commentArea.getText());
            // Replaces the encoding getStrippedJpeg set with the one chosen for writing.
            StrippedJpeg.setEncoding(encoding);
            File tmpFile = File.createTempFile("JAlbum", "JPG");
            // Removed at exit at the latest, if a failure skips the delete below.
            tmpFile.deleteOnExit();
            //8: write comment
            jpeg.transform(tmpFile.getAbsolutePath(), StrippedJpeg.COMMENT);
            // Rejects the result if it is less than half the original's size, before the original
            // is overwritten. For example, with a 2,000,000-byte original, a temp file under
            // 1,000,000 bytes throws and leaves the image untouched.
            if(tmpFile.length() < (editingFile.length() / 2))
               throw new Exception(Msg.getString("edit.commentWritingError"));
            IO.copyFile(tmpFile, editingFile);
            if(!editingFile.setLastModified(lastModified))
               dateResetter.addFile(editingFile, lastModified);
            tmpFile.delete();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }else {
            IO.writeTextFile(commentArea.getText(), textEquivalent(editingFile));
         }
         this.initialComment = commentArea.getText();
      } catch(Exception ex) {
         setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         Debug.showErrorDialog(this, ex);
      }
   }

   /** 
    * Writes the image comment to a text map file.
    *
    * @param comment the comment
    * @param file the key, must exist so we can write to a directory!
    */
   void writeComment(String comment, File file) {
      try {
         File mapFile = new File(file.getParentFile(), "comments.properties");
         if(mapFile.exists()) {
            Map map = IO.readMapFile(mapFile);
            String oldComment = (String)map.get(file.getName());
            // The file is rewritten only on a change. A missing key gives null, which never equals
            // the comment, so new entries are always written.
            if(!comment.equals(oldComment)) {
               map.put(file.getName(), comment);
               IO.writeMapFile(map, mapFile);
            }
         }else {
            Map map = new HashMap();
            map.put(file.getName(), comment);
            IO.writeMapFile(map, mapFile);
         }
         // With this preference on, every save also embeds the comment in the JPEG, or in the .txt
         // file for other types. The handler ignores its event argument, so null is accepted.
         if(parent.prefsPanel.autoWriteCommentsToFile.isSelected())
            writeButton_actionPerformed(null);
      }catch(IOException ex) {
         // Becomes the baseline, so the focus loss that the dialog causes doesn't report it again.
         initialComment = comment;
         Debug.showErrorDialog(this, ex);
      }
   }

   /**
    * Caches preview images for all visible files in a separate thread.
    */
   static class ImageCacheUpdater extends Thread {
      private final JEditPanel editPanel;

      public ImageCacheUpdater(JEditPanel editPanel) {
         super("ImageCacheUpdater");
         this.editPanel = editPanel;
         // Started from a field initializer, before the JEditPanel constructor body has run. This
         // works because run() does nothing with the panel until it is notified.
         setPriority(MIN_PRIORITY);
         start();
      }
      
      public void run() {
         while(true) {
            synchronized(this) {
               try {
                  wait();
                  //When we get notified, cache every visible image...
                  File[] currentFiles = editPanel.files;
                  for(int i = 0; i < editPanel.files.length; i++) {
                     System.out.println("Cacheing: " + editPanel.files[i]);
                     if(editPanel.imageCache.containsKey(editPanel.files[i]))
                        continue;
                     try {
                        ImageAndParam ip = FileFilters.loadImage(editPanel.files[i]);
                        Image im = editPanel.parent.engine.scaleToFit(ip.image, editPanel.previewPanel.getSize(), AlbumBean.SCALE_FAST);
                        editPanel.imageCache.put(editPanel.files[i], im);
                        // Only the scaled copy is kept, so the full-size image's resources are
                        // released.
                        ip.image.flush();
                        wait(200); //Releases the monitor, giving the GUI thread a chance to run...
                     }catch(InterruptedException ex) {
                        // An interrupt leaves the pass through the outer catch and goes back to
                        // waiting. Any other failure just skips that file.
                        throw ex;
                     }catch(Throwable t) {
                     }
                     //If the set of files has changed, reset...
                     if(editPanel.files != currentFiles) {
                        currentFiles = editPanel.files;
                        // Restarts the pass. The loop's i++ makes this 0, and files already cached
                        // are skipped by the containsKey check.
                        i = -1;
                     }
                  }
               }catch(InterruptedException ex) {
               }
            }
         }
      }
   }

   /**
    * Resets the last modified dates of files in the background, retrying
    * until it succeeds.
    */
   class DateResetter implements Runnable {
      Map files = new HashMap();
      Thread resetThread = null;

      /**
       * Add a file that needs change to last modified date.
       *
       * @param f the file
       * @param lastModified desired date
       * @return false if the file is already queued, else true
       */
      public boolean addFile(File f, long lastModified) {
         // A file already queued keeps its first requested date, and false is returned.
         synchronized(files) {
            if(files.containsKey(f))
               return false;
            files.put(f, new Long(lastModified));
         }
         // The thread starts on demand and ends when the queue is empty. A later addFile then
         // starts a new thread.
         if(resetThread == null) {
            resetThread = new Thread(this, "FileDateResetter");
            resetThread.start();
            System.out.println("Starting thread");
         }
         return true;
      }

      public void run() {
         try {
            loop:while(true) {
               // Setting resetThread to null elsewhere makes the loop stop.
               if(resetThread == null) //This mean that somebody stopped us!
                  break;
               // Each pass retries every queued file, every 500 ms.
               Thread.sleep(500);
               synchronized(files) {
                  for(Iterator it = files.entrySet().iterator(); it.hasNext();) {
                     Map.Entry e = (Map.Entry)it.next();
                     File f = (File)e.getKey();
                     Long l = (Long)e.getValue();
                     System.out.println("Attempting on " + f.getName());
                     if(f.setLastModified(l.longValue())) {
                        it.remove();
                        System.out.println("We succeeded");
                     }
                  }
                  if(files.size() == 0) {
                     resetThread = null;
                     break loop;
                  }
               }
            }
         }catch(InterruptedException ex) {
         }finally {
            // Cleared on every exit, including interrupts, so the next addFile starts a fresh
            // thread; unless addFile has already started one after this thread let go.
            if(resetThread == Thread.currentThread())
               resetThread = null;
            System.out.println("Quitting thread");
         }
      }
   }
}
