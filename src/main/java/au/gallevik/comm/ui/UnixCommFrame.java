/*
 * Runs an external hpgcomm process in a chosen working directory and turns its verbose output into
 * a Swing status display. A ConsoleMonitor thread reads the process's standard output line by
 * line. It answers SCREEN and XMODEM prompts by writing a chosen file path to the process's
 * standard input, drives the progress bar from PROGRESS lines, names the current transfer from
 * TRANSFER lines, and appends every other line to the log. The Start/Stop button locks the
 * directory and preference controls and starts the thread, and the thread unlocks them itself when
 * hpgcomm exits, fails to launch or is stopped. Preferences supply the executable path, the serial
 * port and the last working directory, and the directory is saved back on each Start.
 */
package au.gallevik.comm.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class UnixCommFrame extends JFrame {
    /**
     * Preferences node given to the constructor. It is read for "path", "port", "current" and
     * "unixMode", and "current" is written on each Start.
     */
    private Preferences systemPrefs;
    /**
     * Thread of the current or most recent session, null until the first Start. Whether it is
     * alive decides if Start/Stop and Quit treat a session as running.
     */
    private Thread monitor;
    
    private JPanel topPanel;
    private JPanel dirPanel;
    private JLabel dirLabel;
    private JTextField dirText;
    
    private JPanel buttonPanel;
    private JButton buttonChangeDirectory;
    private JButton buttonStartStop;
    private JButton buttonPreferences;
    private JButton buttonLog;
    private JButton buttonHelp;
    private JButton buttonQuit;
    
    /**
     * Uses a CardLayout with a "help" card and a "log" card, and the log button flips between
     * them.
     */
    private JPanel centrePanel;
    private JEditorPane helpText;
    private JScrollPane helpScrollPane;
    /**
     * Collects every output line that is not a prompt, progress or transfer line. It is cleared at
     * the start of each session.
     */
    private JTextArea logText;
    private JScrollPane logScrollPane;
    
    private JPanel statusPanel;
    private JLabel statusLabel;
    /**
     * Indeterminate while no position is known, and determinate once a Length line sets its
     * maximum.
     */
    private JProgressBar statusBar;
    
    /**
     * One instance serves one session: it launches hpgcomm, relays its prompts to file choosers,
     * and restores the controls when it ends.
     */
    class ConsoleMonitor extends Thread {
        /**
         * Set only once the process has started, so an interrupt that comes before launch only
         * sets the thread's flag.
         */
        private Process hpgcomm;
        
        public void run() {
            int exitCode = 0;
            // A single chooser serves every prompt in the session and starts in the working
            // directory.
            JFileChooser fileBox = new JFileChooser(dirText.getText());
            
            logText.setText("");
            
            try {
                // Missing preferences fall back to the defaults shown. The process runs in the
                // directory from the text field, which stays disabled for the whole session. Its
                // error output, never read here, goes to this program's own so it cannot fill up.
                hpgcomm = new ProcessBuilder(new String[] {
                        systemPrefs.get("path", "/usr/local/bin/hpgcomm"),
                        systemPrefs.get("port", "/dev/ttyS0"), "--verbose" 
                    }).directory(new File(dirText.getText()))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            } catch (IOException ioe) {
                // Launch failure restores the same controls as a normal end, but the status label
                // keeps its earlier text and no exit code is shown.
                JOptionPane.showMessageDialog(getThis(), "An error occurred "
                    + "while trying to launch hpgcomm.\nPlease check the "
                    + "settings in Preferences.", "CommUI",
                    JOptionPane.ERROR_MESSAGE);
                buttonStartStop.setText("Start");
                buttonChangeDirectory.setEnabled(true);
                dirText.setEnabled(true);
                buttonPreferences.setEnabled(true);
                statusBar.setIndeterminate(false);
                statusBar.setEnabled(false);
                return;
            }
            
            // Standard input is opened with autoflush, so each println answer reaches hpgcomm as
            // soon as it is written.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                hpgcomm.getInputStream()));
            PrintStream out = new PrintStream(hpgcomm.getOutputStream(), true);
            
            // Poll until the process exits or the thread is interrupted,
            // handling each line of hpgcomm's verbose output meanwhile.
            String line = "";
            // line starts out non-null, so the first pass reads output instead of asking for an
            // exit code. It becomes null at end of stream or after a read error.
            for (;;) {
                // interrupted() also clears the flag. It is checked only between lines, and the
                // destroy in interrupt() makes a readLine that waits on hpgcomm return.
                if (Thread.interrupted()) {
                    // exitCode is never read on this path, so the status line reports code 0 after
                    // a Stop.
                    hpgcomm.destroy();
                    
                    break;
                }
            
                try {
                    // exitValue throws IllegalThreadStateException while hpgcomm is still running,
                    // and the same path is taken until its output has been read to the end, so
                    // the last lines it printed before exiting still arrive. That catch is the
                    // normal path for every line of output.
                    if (line != null) throw new IllegalThreadStateException();
                    // If hpgcomm has closed its output but not yet exited, exitValue still throws
                    // and the catch reads null again, so the loop repeats until an exit code is
                    // available.
                    exitCode = hpgcomm.exitValue();
                } catch (IllegalThreadStateException itse) {
                    try {
                        // Blocks until a full line arrives or the stream ends.
                        line = in.readLine();
                        if (line != null) {
                            // For a save prompt, the absolute path of the chosen file is written
                            // back, or an empty line if the dialog is cancelled, so every prompt
                            // gets an answer.
                            if (line.startsWith("SCREEN:")
                                    && line.endsWith("ENTER.")) {
                                statusLabel.setText("Select file to save screen "
                                    + "into.");
                                if (fileBox.showSaveDialog(getThis()) ==
                                        JFileChooser.APPROVE_OPTION)
                                    out.println(fileBox.getSelectedFile()
                                        .getAbsolutePath());
                                else
                                    out.println("");
                            } else if (line.startsWith("XMODEM:")
                                    && line.endsWith("ENTER.")) {
                                // Same exchange as the save prompt, but with an open dialog, so
                                // the user picks a file that already exists to send.
                                statusLabel.setText("Select file to transmit.");
                                if (fileBox.showOpenDialog(getThis()) ==
                                        JFileChooser.APPROVE_OPTION)
                                    out.println(fileBox.getSelectedFile()
                                        .getAbsolutePath());
                                else
                                    out.println("");
                            } else if (line.startsWith("PROGRESS: ")) {
                                // "Length" is tested before "At", so a line that contains both is
                                // taken as a length. Example: "PROGRESS: Length 2048" parses its
                                // last token, 2048, as the maximum and resets the value to 0. A
                                // token that is not a number switches the bar to indeterminate.
                                if (line.indexOf("Length") != -1) {
                                    try {
                                        int length = Integer.parseInt(line
                                            .substring(line.lastIndexOf(' ')
                                            + 1));
                                        
                                        statusBar.setMaximum(length);
                                        statusBar.setValue(0);
                                        statusBar.setIndeterminate(false);
                                    } catch (NumberFormatException nfe) {
                                        statusBar.setIndeterminate(true);
                                    }
                                } else if (line.indexOf("At") != -1) {
                                    try {
                                        // Example: "PROGRESS: At 512" moves the bar to 512, a
                                        // quarter of a 2048 maximum.
                                        int pos = Integer.parseInt(line
                                            .substring(line.lastIndexOf(' ')
                                            + 1));
                                        
                                        statusBar.setValue(pos);
                                        statusBar.setIndeterminate(false);
                                    } catch (NumberFormatException nfe) {
                                        statusBar.setIndeterminate(true);
                                    }
                                } else {
                                    try {
                                        // Takes the text between the first space and the first
                                        // comma. Example: for "PROGRESS: 300, ok" the first space
                                        // is at index 9, so substring(10, 13) gives "300".
                                        int pos = Integer.parseInt(line
                                            .substring(line.indexOf(' ') + 1,
                                                line.indexOf(',')));
                                        
                                        statusBar.setValue(pos);
                                        statusBar.setIndeterminate(false);
                                    } catch (NumberFormatException nfe) {
                                        statusBar.setIndeterminate(true);
                                    }
                                }
                            } else if (line.startsWith("TRANSFER: ")) {
                                // A trailing 'I' marks an incoming transfer
                                statusLabel.setText("Transferring "
                                + line.substring(line.indexOf(' ') + 1,
                                    line.lastIndexOf(' '))
                                + (line.charAt(line.length() - 1) == 'I' 
                                   ? " from " : " to ") 
                                + "calculator");
                            } else { 
                                // Lines of any other kind carry no position, so the bar goes
                                // indeterminate. Each one is prefixed with a newline, which leaves
                                // the log starting with an empty line.
                                statusBar.setIndeterminate(true);
                                statusLabel.setText(line);
                                logText.setText(logText.getText() + "\n" + line);
                            }
                        }
                        
                    } catch (IOException ioe) {
                        // Ends the process and sets line to null so the next pass asks for the
                        // exit code. The error dialog therefore appears once per failure.
                        hpgcomm.destroy();
                        line = null;
                        
                        JOptionPane.showMessageDialog(getThis(), "An error occurred "
                            + "while running hpgcomm.\n"
                            + "Please check the log and settings in Preferences.",
                            "CommUI",
                            JOptionPane.ERROR_MESSAGE);
                    }
                    
                    // Goes back to the interrupt check after every line, so a Stop is seen between
                    // lines.
                    continue;
                }
                
                // Reached only after exitValue has returned, which means hpgcomm has ended and its
                // output is exhausted.
                break;
            }
            
            // Every normal or stopped end puts the controls back in their idle state. The thread
            // then finishes, so the next press of Start begins a new session.
            statusLabel.setText("hpgcomm exited with code " + exitCode);
            buttonStartStop.setText("Start");
            buttonChangeDirectory.setEnabled(true);
            dirText.setEnabled(true);
            buttonPreferences.setEnabled(true);
            statusBar.setIndeterminate(false);
            statusBar.setEnabled(false);
        }
        
        /**
         * A Stop ends hpgcomm at once, even while it prints nothing and before a Quit exits.
         */
        public void interrupt() {
            super.interrupt();
            // hpgcomm is null if the interrupt comes before the process has launched.
            if (hpgcomm != null) hpgcomm.destroy();
        }
    }
    
    /**
     * prefs must not be null, because initComponents reads "current" from it at once.
     */
    public UnixCommFrame(Preferences prefs) {
        super("HPGComm for Unix/Mac OS X");
     
        systemPrefs = prefs;
        
        initComponents();
    }
    
    /**
     * Builds the layout: the directory field at the top, a single column of buttons on the left,
     * the help or log card in the centre, and the status line at the bottom.
     */
    private void initComponents() {
        // Closing the window goes through the Quit handler, so a running session still asks for
        // confirmation.
        // The window stays up unless Quit exits, so answering No leaves it as it was.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                buttonQuitActionPerformed();
            }
        });
        
        topPanel = new JPanel();
        dirPanel = new JPanel();
        dirLabel = new JLabel();
        dirText = new JTextField();
        buttonPanel = new JPanel();
        buttonChangeDirectory = new JButton();
        buttonStartStop = new JButton();
        buttonPreferences = new JButton();
        buttonLog = new JButton();
        buttonHelp = new JButton();
        buttonQuit = new JButton();
        centrePanel = new JPanel();
        helpText = new JEditorPane();
        helpScrollPane = new JScrollPane(helpText);
        logText = new JTextArea();
        logScrollPane = new JScrollPane(logText);
        statusPanel = new JPanel();
        statusLabel = new JLabel();
        statusBar = new JProgressBar();
        
        dirPanel.setLayout(new BorderLayout());
        dirPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        
        dirLabel.setText("Current directory: ");
        dirPanel.add(dirLabel, BorderLayout.WEST);
        
        dirText.setColumns(48);
        // Falls back to "/" when no directory has been saved. A path typed or chosen here is
        // stored only when Start is pressed.
        dirText.setText(systemPrefs.get("current", "/"));
        dirPanel.add(dirText, BorderLayout.CENTER);
        
        // Zero rows and one column gives a single column with one equal-height row for each button
        // added.
        buttonPanel.setLayout(new GridLayout(0, 1));
        
        buttonChangeDirectory.setText("Change Directory...");
        buttonChangeDirectory.setIcon(new ImageIcon(getClass()
            .getResource("/au/gallevik/comm/images/Open16.gif")));
        buttonChangeDirectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonChangeDirectoryActionPerformed();
            }
        });
        buttonPanel.add(buttonChangeDirectory);
        
        buttonStartStop.setText("Start");
        buttonStartStop.setIcon(new ImageIcon(getClass()
            .getResource("/au/gallevik/comm/images/Server16.gif")));
        buttonStartStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonStartStopActionPerformed();
            }
        });
        buttonPanel.add(buttonStartStop);
        
        buttonPreferences.setText("Preferences...");
        buttonPreferences.setIcon(new ImageIcon(getClass()
            .getResource("/au/gallevik/comm/images/Preferences16.gif")));
        buttonPreferences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonPreferencesActionPerformed();
            }
        });
        buttonPanel.add(buttonPreferences);
        
        buttonLog.setText("Show Log");
        buttonLog.setIcon(new ImageIcon(getClass()
            .getResource("/au/gallevik/comm/images/History16.gif")));
        buttonLog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonLogActionPerformed();
            }
        });
        buttonPanel.add(buttonLog);
        
        buttonHelp.setText("Help...");
        buttonHelp.setIcon(new ImageIcon(getClass()
            .getResource("/au/gallevik/comm/images/Help16.gif")));
        buttonHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonHelpActionPerformed();
            }
        });
        buttonPanel.add(buttonHelp);
        
        buttonQuit.setText("Quit");
        buttonQuit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonQuitActionPerformed();
            }
        });
        buttonPanel.add(buttonQuit);
        
        topPanel.setLayout(new GridLayout(0, 1));
        topPanel.add(dirPanel);
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(buttonPanel, BorderLayout.WEST);
        
        // Help is the card shown first, which matches the initial "Show Log" text.
        centrePanel.setLayout(new CardLayout());
        
        helpText.setEditable(false);
        helpScrollPane.setHorizontalScrollBarPolicy(JScrollPane
            .HORIZONTAL_SCROLLBAR_AS_NEEDED);
        helpScrollPane.setVerticalScrollBarPolicy(JScrollPane
            .VERTICAL_SCROLLBAR_AS_NEEDED);
        centrePanel.add(helpScrollPane, "help");
        
        // Eight rows of forty columns set the log's preferred size, which pack uses to size the
        // window.
        logText.setColumns(40);
        logText.setRows(8);
        logText.setWrapStyleWord(true);
        logText.setLineWrap(true);
        logScrollPane.setHorizontalScrollBarPolicy(JScrollPane
            .HORIZONTAL_SCROLLBAR_NEVER);
        logScrollPane.setVerticalScrollBarPolicy(JScrollPane
            .VERTICAL_SCROLLBAR_ALWAYS);
        centrePanel.add(logScrollPane, "log");
        
        ((CardLayout)centrePanel.getLayout()).show(centrePanel, "help");
        
        getContentPane().add(centrePanel, BorderLayout.CENTER);
        
        statusPanel.setLayout(new BorderLayout());
        statusPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        
        statusLabel.setText("Press Start to launch HPGComm.");
        statusPanel.add(statusLabel, BorderLayout.WEST);
        
        statusBar.setEnabled(false);
        statusPanel.add(statusBar, BorderLayout.CENTER);
        
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        
        // The window is sized from preferred sizes before the help page loads, and a null relative
        // component centres it on the screen.
        pack();
        setLocationRelativeTo(null);
        
        try {
            // If the bundled help page cannot be read, fallback text is shown instead.
            helpText.setPage(getClass().getResource("/au/gallevik/comm/doc/quick.html"));
        } catch (IOException ioe) {
            helpText.setText("Could not load helpful information :(");
        }
    }
    
    /**
     * Only the text field changes here. The chooser starts in the directory currently typed and
     * accepts directories only.
     */
    private void buttonChangeDirectoryActionPerformed() {
        JFileChooser fileBox = new JFileChooser(dirText.getText());
        
        fileBox.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileBox.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            dirText.setText(fileBox.getSelectedFile().getAbsolutePath());
        }
    }
    
    private void buttonStartStopActionPerformed() {
        // The same button starts and stops. Stopping interrupts the thread, and the monitor
        // thread restores the controls itself when it ends; until then the button stops it again.
        if ((monitor != null) && monitor.isAlive()) {
            monitor.interrupt();
        } else {
            buttonPreferences.setEnabled(false);
            buttonChangeDirectory.setEnabled(false);
            dirText.setEnabled(false);
            buttonStartStop.setText("Stop");
            // The directory is saved before the session starts, so it is restored at the next
            // launch even if hpgcomm then fails.
            systemPrefs.put("current", dirText.getText());
            statusBar.setEnabled(true);
            statusBar.setIndeterminate(true);
                
            monitor = new ConsoleMonitor();
            monitor.start();
        }
    }
    
    /**
     * After show() returns, a stored unixMode of false ends the program. An unset value counts as
     * true and keeps this window.
     */
    private void buttonPreferencesActionPerformed() {
        PrefDialog prefDialog = new PrefDialog(this, systemPrefs);
        
        prefDialog.show();
        
        if (!systemPrefs.getBoolean("unixMode", true)) {
            JOptionPane.showMessageDialog(this,
                "The changes you have made require CommUI to be restarted "
                + "to take effect.\nCommUI will now close.",
                "CommUI", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
    }
    
    /**
     * The button's own label records which card is showing: a label starting with "Show" means the
     * help card is visible, so the log card comes next.
     */
    private void buttonLogActionPerformed() {
        if (buttonLog.getText().startsWith("Show")) {
            ((CardLayout)centrePanel.getLayout()).show(centrePanel, "log");
            buttonLog.setText("Hide Log");
        } else {
            ((CardLayout)centrePanel.getLayout()).show(centrePanel, "help");
            buttonLog.setText("Show Log");
        }
    }
    
    private void buttonHelpActionPerformed() {
        new AboutDialog(this, true).show();
    }
    
    private void buttonQuitActionPerformed() {
        // Stopping goes through the Start/Stop handler, which destroys hpgcomm. System.exit
        // follows without waiting for the monitor thread to finish.
        if ((monitor != null) && monitor.isAlive()) {
            if (JOptionPane.showConfirmDialog(this,
                    "Are you sure you want to stop HPGComm and leave this program?",
                    "CommUI", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                buttonStartStopActionPerformed();
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
    }
    
    /**
     * Inside ConsoleMonitor, this refers to the thread, so dialogs use this method to get the
     * frame as their parent.
     */
    private UnixCommFrame getThis() {
        return this;
    }
}
