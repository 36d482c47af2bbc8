/*
 * Lists available software versions read from a configured URL and downloads a chosen one into a
 * local jar. read_updates fills the table model from a pipe-separated text list and sets has_new
 * when an entry is neither older nor the same version; Tray reads that flag. The upgrade button
 * disables the frame and starts a DownloadTask SwingWorker. Its progress events reach
 * propertyChange, which drives a ProgressMonitor, and done restores the frame. After a completed
 * download the user chooses whether to restart now, keep the downloaded file for later, or delete
 * it.
 */
package ui;

import core.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public
class UpdateFrame extends JFrame implements PropertyChangeListener{
  private Logger logger;
  private UpdateTableModel updateTableModel;
  private Container container;
  JButton upgrade;
  private ProgressMonitor progressMonitor;
  /**
   * A fresh task is created for every download because a SwingWorker runs only once.
   */
  private DownloadTask task;
  /**
   * Once set to true it stays true; read_updates clears the table model but never resets this
   * flag.
   */
  public boolean has_new = false;
  private ResourceBundle messages;
  public String UPDATE_URL;
  /**
   * Relative path, so the jar is written to and deleted from the process's working directory.
   */
  public static final String NEW_FILENAME = "peer_new.jar";
  /**
   * Builds the software update frame.
   */
  public 
  UpdateFrame(Configuration configuration) {
    this.setResizable(false);
    logger = Logger.getLogger("pCDN.peergui.UpdateFrame");
    UPDATE_URL = configuration.getString(Configuration.UPDATE_URL);
    messages = configuration.getResourceBundle();
    updateTableModel = new UpdateTableModel(configuration);
    GrayRenderer gRenderer = new GrayRenderer();
    // Fetched before the table is built so that the initial selection below can inspect row 0.
    read_updates();
    
    JComponent tablePanel = new JPanel();
    JComponent actionPanel = new JPanel();
    actionPanel.setBorder(new TitledIconBorder(
                                               "  Actions",
                                               new ImageIcon(getClass().getResource("/resources/action.png"), "Actions")));

    final JTable update_table = new JTable();
    update_table.setModel(updateTableModel);
    update_table.setAutoCreateColumnsFromModel(false);
    update_table.setColumnSelectionAllowed(false);
    update_table.setRowSelectionAllowed(true);
    update_table.setName("Update");
    update_table.setShowVerticalLines(false);
    update_table.setShowHorizontalLines(false);
    update_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    update_table.setSelectionForeground(Color.red);
    // Only the first three columns get renderers and widths; the code reads column 3 as the
    // download URL string and column 4 as the UpdateItem itself.
    update_table.getColumnModel().getColumn(0).setCellRenderer(gRenderer);
    update_table.getColumnModel().getColumn(1).setCellRenderer(gRenderer);
    update_table.getColumnModel().getColumn(2).setCellRenderer(gRenderer);
    update_table.getColumnModel().getColumn(0).setPreferredWidth(50);
    update_table.getColumnModel().getColumn(1).setPreferredWidth(100);
    update_table.getColumnModel().getColumn(2).setPreferredWidth(320);
    // Preselects the first row only when it is not older than the running version, so Enter on the
    // default button downloads it; if the list begins with an older build nothing is selected.
    if (updateTableModel.getRowCount() > 0){
      if (!((UpdateItem)update_table.getModel().getValueAt(0,4)).isOlder())
        update_table.setRowSelectionInterval(0, 0);
    }
    JScrollPane tableScroll = new JScrollPane(update_table);
    tablePanel.setLayout(new BorderLayout());
    tablePanel.add(tableScroll, BorderLayout.CENTER);

    JButton reload = new JButton(messages.getString("Update_Reload"),
                               new ImageIcon(getClass().getResource("/resources/reload.png"), "Reload"));
    upgrade = new JButton(messages.getString("Update_Download_Upgrade"),
                                    new ImageIcon(getClass().getResource("/resources/upgrade.png"), "Download and Upgrade"));
    actionPanel.setLayout(new GridLayout(1, 2));
    actionPanel.add(reload);
    actionPanel.add(upgrade);
    
    reload.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        read_updates();
        if (updateTableModel.getRowCount() > 0){
          if (!((UpdateItem)update_table.getModel().getValueAt(0,4)).isOlder())
            update_table.setRowSelectionInterval(0, 0);
        }
      }
    });

    upgrade.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int row = update_table.getSelectedRow();
          // With no selection getSelectedRow returns -1 and the click does nothing.
          if (row >= 0){
            final String url_string = (String)update_table.getModel().getValueAt(row,3);
            // Disables the frame and blocks closing while downloading; propertyChange or done
            // restore both, along with the cursor.
            setEnabled(false);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // container is assigned later in the constructor, but by the time a click arrives it
            // already holds the content pane.
            progressMonitor = new ProgressMonitor(container,
                                                  "Downloading updated software",
                                                  "", 0, 100);
            progressMonitor.setProgress(0);
            //Instances of javax.swing.SwingWorker are not reusuable, so
            //we create new instances as needed.
            task = new DownloadTask(url_string);
            task.addPropertyChangeListener(UpdateFrame.this);
            task.execute();
          }
        }
      });
    getRootPane().setDefaultButton(upgrade);  

    container = this.getContentPane();
    this.setTitle(messages.getString("Update_Title"));
    this.setIconImage((new ImageIcon(getClass().getResource("/resources/update.png"), "Updates")).getImage());
    container.setLayout( new BorderLayout());
    container.add(tablePanel, BorderLayout.CENTER);
    container.add(actionPanel, BorderLayout.SOUTH);
    initUpdate();
  }
  
  public
  void initUpdate(){
    // Center the window
    this.setLocationRelativeTo(null);
    // Display the UpdateForm frame
    this.pack();
  }
  
  public
  void read_updates(){
    // Clears previous rows so Reload replaces the list instead of appending to it.
    updateTableModel.clear();
    BufferedReader in = null;
    try{
      URL a_url = new URL(UPDATE_URL);
      URLConnection a_connection = a_url.openConnection();
      in = new BufferedReader(new InputStreamReader(a_connection.getInputStream()));
      String line;
      // Lines starting with # are skipped. Other lines are split on '|' and used only when they
      // have exactly four fields, the first parsed as an int: "7 | a | b | c" gives 7, "a", "b",
      // "c", while a line with three or five fields is ignored.
      while ((line = in.readLine()) != null){
        if (!line.startsWith("#")){
          String[] items = line.split("\\|");
          if (items.length == 4){
            UpdateItem new_update = new UpdateItem(
                                                   Integer.parseInt(items[0].trim()),
                                                   items[1].trim(),
                                                   items[2].trim(),
                                                   items[3].trim()
                                                   );
            updateTableModel.addUpdate(new_update);
            // Entries that are older or the same as the running version leave has_new untouched.
            if (new_update.isOlder() || new_update.same()){
            }
            else{
              has_new = true; // new newer version
            }
          }
        }
      }
      in.close();
    }
    catch (IOException e){
      logger.info("Unable to open update file: " + UPDATE_URL);
      if (in!=null){
        try{in.close();}catch(IOException ee){}
      }
      // On a read failure, rows already parsed are kept; the single placeholder row with
      // Integer.MAX_VALUE is added only when nothing was read.
      if (updateTableModel.getRowCount() == 0)
        updateTableModel.addUpdate(new UpdateItem(Integer.MAX_VALUE, "Null", "Unable to fetch update list due to network issues", "Null"));
    }
    updateTableModel.updateTable();
    // Center the window
    this.setLocationRelativeTo(null);
  }

  /**
   * Invoked when the worker thread has fininshed, or the user has canceled.
   * Restores the state of the program so the user can run the application again.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Only progress events are handled. When the user cancels the monitor or the task has
    // finished, the frame, close operation and cursor are restored here as well as in done.
    if ("progress" == evt.getPropertyName()) {
      int progress = (Integer) evt.getNewValue();
      progressMonitor.setProgress(progress);
      String message =
        String.format("Completed %d%%.\n", progress);
      progressMonitor.setNote(message);
      if (progressMonitor.isCanceled() || task.isDone()) {
        if (progressMonitor.isCanceled()) {
          // cancel(true) interrupts the worker, and the download loop also checks isCancelled
          // after each read.
          task.cancel(true);
        } 
        this.setEnabled(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setCursor(null); //turn off the wait cursor
      }
    }
  }

  public
  void restart_dialog(){
    // Called from the worker thread, so the dialog is queued onto the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable(){
        @Override
        public void run(){
          switch(JOptionPane.showConfirmDialog(UpdateFrame.this,
                                               "Download is complete, new version of software requires restart pCDN client to take effect.\nThis will cancel all your current sessions.\nAnswer Yes if you want to restart now, No if you will restart later, Cancel if you like to undo the software upgrade.",
                                               "You need to restart pCDN client for updates to take effect",
                                               JOptionPane.YES_NO_CANCEL_OPTION,
                                               JOptionPane.QUESTION_MESSAGE
                                               )){
          case JOptionPane.YES_OPTION:
            // Ends the JVM with status 124.
            System.exit(124);
            break;
          // No keeps the downloaded jar; closing the dialog returns CLOSED_OPTION, which matches
          // no case and also keeps it.
          case JOptionPane.NO_OPTION:
            break;
          case JOptionPane.CANCEL_OPTION:
            // Cancel deletes the downloaded jar, undoing the download.
            new File(NEW_FILENAME).delete();
            break;
          }
        }
      });
  }
  
  /**
   * DownloadTask is the background task that actually performs long download.
   */
  class DownloadTask extends SwingWorker<Void, Void> {
    String url_string;

    public DownloadTask(String url_string){
      this.url_string = url_string;
    }

    /**
     * Main task. Executed in background thread.
     */
    @Override
    public Void doInBackground() {
      URL url;
      OutputStream output = null;
      int downloadedSize = 0;
      int totalSize = 0;
      InputStream input = null;
      try{     
        // Delete existing jar file
        (new File(NEW_FILENAME)).delete();
        url = new URL(url_string);
        output = new BufferedOutputStream(new FileOutputStream(NEW_FILENAME));
        URLConnection connection = url.openConnection();
        // getContentLength returns -1 when the server sends no length, in which case the progress
        // bar is never advanced.
        totalSize = connection.getContentLength();
        input = connection.getInputStream();
        byte[] data = new byte[1024];
        int count;
        setProgress(0);
        // Reads 1 KB chunks until end of stream or cancellation, whichever comes first.
        while (((count = input.read(data)) != -1) && !isCancelled()){
          output.write(data, 0, count);
          downloadedSize += count;
          // Progress is the byte fraction scaled to percent: 512 of 2048 bytes gives 0.25, so bar
          // is 25.
          float progress = ((float)downloadedSize)/totalSize;
          int bar = (int) (progress*100);
          if (totalSize > 0)
            setProgress(bar);
        }
        logger.info("File size: " + downloadedSize + " has been downloaded from: " + url_string + " total size: " + totalSize);
        // A cancelled download closes and deletes the partial file; a complete one leads to the
        // restart dialog.
        if (isCancelled()){
          output.close();
          (new File(NEW_FILENAME)).delete();
        }
        else{
          // Query user for restart dialog
          restart_dialog();
        }
      }
      catch (IOException e){
          // On a network or file error the partial jar is deleted and the frame is restored by
          // done.
          logger.info("Unable to download file: " + url_string + " downloaded bytes: " + downloadedSize);
          try{if (output != null) output.close();}catch(IOException ee){}
          (new File(NEW_FILENAME)).delete();
      }
      finally{
        // Final block added for closing object
        try{
          // Closes whichever streams were opened, ignoring errors, on every exit path.
          if (input != null)
            input.close();
          if (output != null)
            output.close();
        }
        catch (IOException e){}
      }
      return null;
    }

    /**
     * Executed in event dispatching thread
     */
    @Override
    public void done() {
      //always executed in event dispatching thread
      progressMonitor.close();
      // Runs on the event dispatch thread after doInBackground returns, whether it completed,
      // failed or was cancelled.
      setEnabled(true);
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      setCursor(null); //turn off the wait cursor
    }
  }
}
