/*
 * Launches the hpgcomm.exe program from a stored path and waits for it to exit, with no output
 * handling and no working-directory choice. A WinMonitor thread starts the process and polls its
 * exit value until it ends or the thread is interrupted, then re-enables Start and Preferences.
 * The Start/Stop button starts a session or interrupts the running one, and Quit asks for
 * confirmation before stopping a live session and exiting. Preferences supply the executable path
 * and the unixMode flag.
 */
package au.gallevik.comm.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class WinCommFrame extends JFrame {
    /**
     * Preferences node given to the constructor, read for "path" and "unixMode".
     */
    private Preferences systemPrefs;
    /**
     * Thread of the current or most recent session, null before the first Start. Whether it is
     * alive decides between starting and stopping.
     */
    private Thread monitor;
    
    private JPanel buttonPanel;
    private JButton buttonStartStop;
    private JButton buttonPreferences;
    private JButton buttonHelp;
    private JButton buttonQuit;
    
    private JEditorPane helpText;
    private JScrollPane helpScrollPane;
    
    private JPanel statusPanel;
    private JLabel statusLabel;
    private JProgressBar statusBar;
    
    /**
     * One instance per session: it launches the program, waits for it to end, and restores the
     * controls.
     */
    class WinMonitor extends Thread {
        /**
         * Null until the launch succeeds, so an interrupt that comes before then only sets the
         * flag.
         */
        private Process hpgcomm;
        
        public void run() {
            int exitCode = 0;
            
            try {
                // The process inherits the environment and directory of this JVM, and its output
                // goes to this JVM's own, as nothing here reads it and a full pipe would stall it.
                // The default path applies only when no "path" preference is stored.
                hpgcomm = new ProcessBuilder(new String[] {
                        systemPrefs.get("path", "C:\\Program Files\\Hewlett Packard\\HPGComm\\hpgcomm.exe")
                    }).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            } catch (IOException ioe) {
                // On launch failure, the Start label and the Preferences button come back, but the
                // status label keeps its previous text.
                JOptionPane.showMessageDialog(getThis(), "An error occurred "
                    + "while trying to launch hpgcomm.exe.\nPlease check the "
                    + "settings in Preferences.", "CommUI",
                    JOptionPane.ERROR_MESSAGE);
                buttonStartStop.setText("Start");
                buttonPreferences.setEnabled(true);
                statusBar.setIndeterminate(false);
                statusBar.setEnabled(false);
                return;
            }
            
            // Wait until the process exits or the thread is interrupted
            for (;;) {
                // interrupted() clears the flag as it tests it, and a Stop has usually already
                // destroyed the process through interrupt().
                if (Thread.interrupted()) {
                    hpgcomm.destroy();
                    
                    break;
                }
            
                try {
                    // Each pass either returns the exit code and breaks, or goes straight back to
                    // the interrupt check.
                    exitCode = hpgcomm.exitValue();
                } catch (IllegalThreadStateException itse) {
                    continue;
                }
                
                break;
            }
            
            // After a Stop, exitCode is never assigned, so the reported code is 0.
            statusLabel.setText("hpgcomm.exe exited with code " + exitCode);
            buttonStartStop.setText("Start");
            buttonPreferences.setEnabled(true);
            statusBar.setIndeterminate(false);
            statusBar.setEnabled(false);
        }
        
        /**
         * A Stop ends hpgcomm.exe at once, so it is gone before a Quit exits.
         */
        public void interrupt() {
            super.interrupt();
            if (hpgcomm != null) hpgcomm.destroy();
        }
    }
    
    /**
     * prefs must not be null, because the monitor and the Preferences handler read from it.
     */
    public WinCommFrame(Preferences prefs) {
        super("HPGComm for Windows");
     
        systemPrefs = prefs;
        
        initComponents();
    }
    
    /**
     * Lays out a single column of buttons on the left, help text in the centre and the status line
     * at the bottom.
     */
    private void initComponents() {
        // Closing the window goes through Quit, so a running session still asks first.
        // The window stays up unless Quit exits, so answering No leaves it as it was.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                buttonQuitActionPerformed();
            }
        });
        
        buttonPanel = new JPanel();
        buttonStartStop = new JButton();
        buttonPreferences = new JButton();
        buttonHelp = new JButton();
        buttonQuit = new JButton();
        helpText = new JEditorPane();
        helpScrollPane = new JScrollPane(helpText);
        statusPanel = new JPanel();
        statusLabel = new JLabel();
        statusBar = new JProgressBar();
        
        buttonPanel.setLayout(new GridLayout(0, 1));
        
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
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buttonPanel, BorderLayout.WEST);
        
        helpText.setEditable(false);
        helpScrollPane.setHorizontalScrollBarPolicy(JScrollPane
            .HORIZONTAL_SCROLLBAR_AS_NEEDED);
        helpScrollPane.setVerticalScrollBarPolicy(JScrollPane
            .VERTICAL_SCROLLBAR_AS_NEEDED);
        // There is no log view here, so the help pane takes the whole centre area.
        getContentPane().add(helpScrollPane, BorderLayout.CENTER);
        
        statusPanel.setLayout(new BorderLayout());
        statusPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        
        statusLabel.setText("Press Start to launch HPGComm.");
        statusPanel.add(statusLabel, BorderLayout.WEST);
        
        statusBar.setEnabled(false);
        statusPanel.add(statusBar, BorderLayout.CENTER);
        
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
        
        try {
            // If the bundled help page cannot be read, fallback text replaces it.
            helpText.setPage(getClass().getResource("/au/gallevik/comm/doc/quick_win.html"));
        } catch (IOException ioe) {
            helpText.setText("Could not load helpful information :(");
        }
    }
    
    /**
     * The same button starts and stops. Stopping interrupts the thread, and the monitor thread
     * restores the controls; until then the button stops it again.
     */
    private void buttonStartStopActionPerformed() {
        if ((monitor != null) && monitor.isAlive()) {
            monitor.interrupt();
        } else {
            buttonPreferences.setEnabled(false);
            buttonStartStop.setText("Stop");
            statusBar.setEnabled(true);
            statusBar.setIndeterminate(true);
                
            monitor = new WinMonitor();
            monitor.start();
        }
    }
    
    private void buttonPreferencesActionPerformed() {
        PrefDialog prefDialog = new PrefDialog(this, systemPrefs);
        
        prefDialog.show();
        
        // This is the reverse of the Unix window: a stored true, or no value at all because the
        // default is true, ends the program. Only a stored false keeps this window.
        if (systemPrefs.getBoolean("unixMode", true)) {
            JOptionPane.showMessageDialog(this,
                "The changes you have made require CommUI to be restarted "
                + "to take effect.\nCommUI will now close.",
                "CommUI", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
    }
    
    private void buttonHelpActionPerformed() {
        new AboutDialog(this, true).show();
    }
    
    private void buttonQuitActionPerformed() {
        // System.exit follows the stop, which destroys hpgcomm.exe, without waiting for the monitor
        // thread.
        if ((monitor != null) && monitor.isAlive()) {
            if (JOptionPane.showConfirmDialog(this,
                    "Are you sure you want to stop HPGComm and leave this program?",
                    "CommUI", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                buttonStartStopActionPerformed();
                // Exits right after the interrupt has destroyed the process, without joining the
                // thread.
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
    }
    
    /**
     * Inside WinMonitor, this refers to the thread, so dialogs use this method to get the frame as
     * their parent.
     */
    private WinCommFrame getThis() {
        return this;
    }
}
