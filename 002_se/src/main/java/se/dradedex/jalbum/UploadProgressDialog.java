/*
 * Shows the progress of an upload in a dialog, updated through UploadListener callbacks. The first
 * started file shows the dialog from a separate thread and waits until the showing has reset it.
 * Each file then updates the labels and bar, and its message is kept so byte counts reported
 * during the transfer can be appended to it. Each finished file estimates the time left. Abort or
 * closing the window sets a flag that the next callback passes on through abortProcessing on the
 * event.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.RiverLayout;
import se.dradedex.util.Timer;

public class UploadProgressDialog extends JDialog implements UploadListener {

  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel mainPanel = new JPanel();
  JButton abortButton;
  FlowLayout flowLayout1 = new FlowLayout();
  JPanel ButtonPanel = new JPanel();

  JLabel directory = new JLabel();
  JProgressBar progressBar = new JProgressBar();
  JLabel file = new JLabel();
  JLabel timeLeft = new JLabel();

  Timer timer = new Timer();
  boolean abort = false;
  JAlbumFrame parent;
  JLabel count = new JLabel();
  /**
   * Message of the current file, reused by bytesTransferred so byte progress follows the file
   * text.
   */
  String lastMsg = "";

  public UploadProgressDialog(JAlbumFrame parent, String title, boolean modal) {
    super(parent, title, modal);
    this.parent = parent;
    try {
      jbInit();
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * There is no pause here, so nothing waits on a monitor; setting the flag is enough, and the
   * worker acts on it at its next callback.
   */
  void abortButton_actionPerformed(ActionEvent e) {
    abort = true;
    setVisible(false);
  }

  public void byteRead(int bytes) {
  }

  public void bytesTransferred(long progress) {
    // Replaces the file label on each report: a lastMsg of "a.jpg" and 2048 give "a.jpg 2048"
    // followed by the bytes text.
    file.setText(lastMsg+" "+progress+" "+Msg.getString("upload.bytesInfo"));
  }

  public void errorOccured(Throwable t, File f) {
  }

  public void imageProcessingFinished(AlbumBeanEvent e) {
    if(abort) e.abortProcessing();
    long tm = timer.getMillis();
    // Same proportional estimate as for images: 4 files of 20 done after 30000 ms give 150000 ms
    // total, and 2:00 is left.
    long estimatedTotalTime = (e.totalFiles*tm)/e.processedFiles;
    int esec = (int)(estimatedTotalTime-tm)/1000;
    timeLeft.setText(Msg.getString("upload.estimatedTimeLeftInfo")+" "+timerFormat(esec));
  }

  public void imageProcessingStarted(AlbumBeanEvent e) {
    // This method is not synchronized, so the loop below sleeps instead of waiting on the monitor.
    if(!isVisible() && !abort) {
      // Show the dialog from a separate thread
      Thread show = new Thread() {
        public void run() {
          setVisible(true);
        }
      };
      show.start();
      // Waits until the showing has reset the dialog, so the reset blanks nothing of this file,
      // clears no later abort, and a second event starts no second showing.
      while(!isVisible() && show.isAlive()) {
        try {
          Thread.sleep(10);
        }
        catch(InterruptedException ex) {
        }
      }
    }
    // Checked after the showing has cleared the flag, so only an abort made during this run stops
    // the upload.
    if(abort) e.abortProcessing();
    directory.setText(Msg.getString("upload.processingInfo")+" "+e.dir.getName());
    progressBar.setValue(e.processedFiles);
    progressBar.setMaximum(e.totalFiles);
    file.setText(e.msg);
    lastMsg = e.msg;
    count.setText(MessageFormat.format(Msg.getString("upload.processingInfo2"), new Object[]{new Integer(e.processedFiles), new Integer(e.totalFiles)}));
  }

  void jbInit() throws Exception {
    panel1.setLayout(borderLayout1);
    abortButton = new JButton();
    abortButton.setText(Msg.getString("abort"));
    abortButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        abortButton_actionPerformed(e);
      }
    });
    ButtonPanel.setLayout(flowLayout1);
    mainPanel.setLayout(new RiverLayout());
    directory.setText(Msg.getString("upload.processingInfo"));
    file.setText(Msg.getString("upload.fileLabel"));
    timeLeft.setText(Msg.getString("upload.estimatedTimeLeftInfo"));
    count.setText(Msg.getString("upload.countLabel"));
    // A fixed preferred size, so the dialog does not resize to fit a long file text.
    panel1.setPreferredSize(new Dimension(300, 151));
    this.addWindowListener(new java.awt.event.WindowAdapter() {

      public void windowClosing(WindowEvent e) {
        this_windowClosing(e);
      }
    });
    getContentPane().add(panel1);
    panel1.add(mainPanel, BorderLayout.CENTER);
    mainPanel.add("br", directory);
    mainPanel.add("br", file);
    mainPanel.add("br hfill", progressBar);
    mainPanel.add("br", count);
    mainPanel.add("br", timeLeft);
    panel1.add(ButtonPanel, BorderLayout.SOUTH);
    ButtonPanel.add(abortButton, null);
  }

  void peekButton_actionPerformed(ActionEvent e) {
    parent.viewAlbumButton_actionPerformed(e);
  }

  public void setVisible(boolean visible) {
    if(visible) {
      Dimension pSize = parent.getSize();
      Dimension mSize = getSize();
      Point parLoc = parent.getLocation();
      setLocation(parLoc.x+(pSize.width-mSize.width)/2, parLoc.y+(pSize.height-mSize.height)/2);
      // The header shows the comparing-files text until the first file event replaces it.
      directory.setText(Msg.getString("upload.comparingFilesInfo"));
      file.setText(" ");
      count.setText(" ");
      timeLeft.setText(" ");
      progressBar.setValue(0);
      timer.reset();
      // The timer starts when the dialog is shown, not at the first file, so the time-left
      // estimate also counts the comparing phase.
      timer.start();
      abort = false;
    }
    super.setVisible(visible);
  }

  void this_windowClosing(WindowEvent e) {
    // Only raises the flag; the dialog stays open, and the upload stops at the next callback that
    // checks abort.
    abort = true;
  }

  public static String timerFormat(int sec) {
    // Formats whole seconds as hours:minutes:seconds; 59 seconds gives 0:00:59.
    int hours = sec/(60*60);
    int minutes = (sec%(60*60))/(60);
    int seconds = sec%60;
    return ""+hours+":"+twoDigits(minutes)+":"+twoDigits(seconds);
  }

  private static String twoDigits(int i) {
    if(i<10) return "0"+i;
    else return ""+i;
  }

}
