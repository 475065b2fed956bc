/*
 * Shows and updates a progress dialog while album images are processed, driven by the image
 * callbacks of an AlbumBeanListener, which run on the worker thread. The first started image shows
 * the dialog from a separate thread and waits until the showing has reset it. Each image then
 * updates the directory, file, count and bar. Each finished image estimates the time left from the
 * timer. Pause and Abort share this dialog's monitor with the worker: a selected pause button
 * blocks the worker inside imageProcessingStarted, and abort is a flag the worker checks in each
 * callback, calling abortProcessing on the event.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;

import se.dradedex.component.JIconButton;
import se.dradedex.component.JIconToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Timer;

public class ProgressDialog extends JDialog implements AlbumBeanListener {

  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel mainPanel = new JPanel();
  JButton abortButton;
  JPanel buttonPanel = new JPanel();


  JButton peekButton;
  JToggleButton pauseButton;

  JLabel directory = new JLabel();
  JProgressBar progressBar = new JProgressBar();
  JLabel file = new JLabel();
  JLabel timeLeft = new JLabel();

  Timer timer = new Timer();
  /**
   * Set by Abort or by closing the window, and cleared each time the dialog is shown; the worker
   * only acts on it in its next callback.
   */
  boolean abort = false;
  JAlbumFrame parent;
  JLabel count = new JLabel();

  public ProgressDialog(JAlbumFrame parent, String title, boolean modal) {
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
   * Deselecting pause and calling notifyAll wakes a worker blocked in imageProcessingStarted, so
   * an abort made while paused is acted on instead of leaving the worker waiting.
   */
  synchronized void abortButton_actionPerformed(ActionEvent e) {
    abort = true;
    setVisible(false);
    pauseButton.setSelected(false);
    notifyAll();
  }

  public void errorOccured(Throwable t, File f) {
  }

  public void imageProcessingFinished(AlbumBeanEvent e) {
    if(abort) e.abortProcessing();
    long tm = timer.getMillis();
    // Scales the elapsed time by total over processed: with 100 files, 10 done and 20000 ms
    // elapsed, the total is 200000 ms and the remainder 180000 ms, shown as 0:03:00.
    long estimatedTotalTime = (e.totalFiles*tm)/e.processedFiles;
    int esec = (int)(estimatedTotalTime-tm)/1000;
    timeLeft.setText(Msg.getString("progress.estimatedTimeLeftInfo")+" "+timerFormat(esec));
  }

  public synchronized void imageProcessingStarted(AlbumBeanEvent e) {
    // The worker blocks on this dialog's monitor until pauseButton_actionPerformed or
    // abortButton_actionPerformed calls notifyAll.
    if(pauseButton.isSelected()) {
      // Pause if user wants to.
      try {
        wait();
      }
      catch(InterruptedException ex) {
      }
    }

    if(!isVisible() && !abort) {
      // Show the dialog from a separate thread
      Thread show = new Thread() {
        public void run() {
          setVisible(true);
        }
      };
      show.start();
      // Waits, letting go of the monitor, until the showing has reset the dialog, so the reset
      // blanks nothing of this image and clears no later abort.
      while(!isVisible() && show.isAlive()) {
        try {
          wait(10);
        }
        catch(InterruptedException ex) {
        }
      }
    }

    // Checked after any pause and after the showing, so an abort made while paused stops
    // processing at this image.
    if(abort) e.abortProcessing();
    // Timing begins at the first image, so the estimate covers image work and not the setup before
    // it.
    if(e.processedFiles==1) timer.start();
    directory.setText(Msg.getString("progress.processingInfo")+" "+e.dir.getName());
    progressBar.setValue(e.processedFiles);
    progressBar.setMaximum(e.totalFiles);
    file.setText(e.msg);
    count.setText(MessageFormat.format(Msg.getString("progress.processingInfo2"), new Object[]{new Integer(e.processedFiles), new Integer(e.totalFiles)}));
  }

  void jbInit() throws Exception {
    panel1.setLayout(borderLayout1);
    abortButton = new JIconButton();
    abortButton.setText(Msg.getString("abort"));
    abortButton.setIcon(new ImageIcon(JAlbumFrame.class.getResource("images/media_stop.png")));
    abortButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        abortButton_actionPerformed(e);
      }
    });
    peekButton = new JIconButton();
    peekButton.setText(Msg.getString("progress.peek"));
    peekButton.setIcon(new ImageIcon(JAlbumFrame.class.getResource("images/earth_view.png")));
    peekButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        peekButton_actionPerformed(e);
      }
    });
    peekButton.setVisible(false);
    pauseButton = new JIconToggleButton();
    pauseButton.setText(Msg.getString("progress.pause"));
    pauseButton.setIcon(new ImageIcon(JAlbumFrame.class.getResource("images/media_pause.png")));
    pauseButton.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        pauseButton_actionPerformed(e);
      }
    });
    buttonPanel.setLayout(new RiverLayout());
    mainPanel.setLayout(new RiverLayout());
    directory.setText(Msg.getString("progress.processingInfo"));
    file.setText(Msg.getString("progress.fileInfo"));
    timeLeft.setText(Msg.getString("progress.estimatedTimeLeftInfo"));
    count.setText(Msg.getString("progress.countInfo"));
    this.addWindowListener(new java.awt.event.WindowAdapter() {

      public void windowClosing(WindowEvent e) {
        this_windowClosing(e);
      }
    });
    getContentPane().add(panel1);
    panel1.add(mainPanel, BorderLayout.CENTER);
    mainPanel.add(directory, null);
    mainPanel.add("br", file);
    mainPanel.add("br hfill", progressBar);
    mainPanel.add("br", count);
    mainPanel.add("br", timeLeft);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add("center", peekButton);
    buttonPanel.add(pauseButton);
    buttonPanel.add(abortButton);
  }

  synchronized void pauseButton_actionPerformed(ActionEvent e) {
    // Pausing stops the timer, and the worker blocks at its next started image. Resuming starts
    // the timer again and wakes the worker.
    if(pauseButton.isSelected()) {
      timer.stop();
    }
    else {
      timer.start();
      notifyAll();
    }
  }

  void peekButton_actionPerformed(ActionEvent e) {
    parent.viewAlbumButton_actionPerformed(e);
  }

  public void setVisible(boolean visible) {
    if(visible) {
      // Each showing starts a fresh run: unpaused, labels blanked, bar at zero, timer reset and
      // abort cleared.
      pauseButton.setSelected(false);
      Dimension pSize = parent.getSize();
      Dimension mSize = getSize();
      Point parLoc = parent.getLocation();
      // Centres the dialog on the parent: a parent at (100,50) sized 800x600 and a 300x150 dialog
      // give (350,275).
      setLocation(parLoc.x+(pSize.width-mSize.width)/2, parLoc.y+(pSize.height-mSize.height)/2);
      directory.setText(" ");
      file.setText(" ");
      count.setText(" ");
      timeLeft.setText(" ");
      progressBar.setValue(0);
      timer.reset();
      abort = false;
    }
    super.setVisible(visible);
  }

  void this_windowClosing(WindowEvent e) {
    // Closing aborts as the Abort button does, so a paused worker is woken too; processing stops
    // at the next image callback.
    abortButton_actionPerformed(null);
  }

  public static String timerFormat(int sec) {
    // Splits seconds into hours, minutes and seconds. Only minutes and seconds are padded: 3725
    // gives 1:02:05.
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
