/*
 * Creates a frame and an UploadProgressDialog, then calls the dialog's UploadListener methods the
 * way an uploader would. After each call it checks the labels, the progress maximum, the byte
 * count and the time estimate. Pressing Abort must hide the dialog and mark the next started event
 * as aborted.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.MessageFormat;

import org.junit.Test;

/**
 * The upload progress dialog, under a display: it follows the upload's events and passes an
 * abort on to the uploader.
 */
public class UploadProgressDialogTest {

  @Test
  public void followsUploadEvents() throws Exception {
    JAlbumFrame frame = new JAlbumFrame();
    UploadProgressDialog dlg = new UploadProgressDialog(frame, Msg.getString("ui.uploadingAlbumTitle"), false);
    UploadListener listener = dlg;
    try {
      dlg.setVisible(true);
      assertEquals(Msg.getString("upload.comparingFilesInfo"), dlg.directory.getText());

      File dir = new File("album");
      // The event's total of 2 becomes the progress bar maximum, and "album" comes from the
      // directory name.
      listener.imageProcessingStarted(new AlbumBeanEvent(this, dir, "", "index.html", 1, 2, 1, 2));
      assertEquals(Msg.getString("upload.processingInfo") + " album", dlg.directory.getText());
      assertEquals(MessageFormat.format(Msg.getString("upload.processingInfo2"), new Object[] {1, 2}), dlg.count.getText());
      assertEquals(2, dlg.progressBar.getMaximum());
      listener.bytesTransferred(4096);
      // The byte count follows the current file's name, taken from the started event.
      assertEquals("index.html 4096 " + Msg.getString("upload.bytesInfo"), dlg.file.getText());
      listener.imageProcessingFinished(new AlbumBeanEvent(this, dir, "", "index.html", 1, 2, 1, 2));
      assertTrue(dlg.timeLeft.getText().startsWith(Msg.getString("upload.estimatedTimeLeftInfo")));

      // Abort hides the dialog and stops the upload at its next event.
      dlg.abortButton.doClick();
      assertFalse(dlg.isVisible());
      AlbumBeanEvent next = new AlbumBeanEvent(this, dir, "", "slide.html", 2, 2, 2, 2);
      listener.imageProcessingStarted(next);
      // The abort reaches the uploader through the event's aborted flag, set as the next event
      // starts.
      assertTrue(next.isAborted());
      assertFalse(dlg.isVisible());
    } finally {
      dlg.dispose();
      frame.setExitOnClose(false);
      frame.dispose();
    }
  }
}
