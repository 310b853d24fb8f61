/*
 * Builds a modal form for the hpgcomm path, the port and the Unix or Windows mode, each filled
 * from the Preferences node it is given. Browse fills the path from a file chooser. Search starts
 * a FindFileThread, which reports back through imDone and puts the found file's path in the field.
 * OK writes all three values under the same keys the fields were read from, then closes. Cancel
 * and the close box only close, and every way out goes through close, which interrupts any search
 * still running before disposing.
 */
package au.gallevik.comm.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import au.gallevik.comm.util.FindFileThread;
import au.gallevik.comm.util.ThreadCallback;

/**
 * Edits the settings both frames read: the hpgcomm path, the port and the mode. It is modal, so
 * the frames can read unixMode as soon as show() returns. Only OK writes anything.
 */
public class PrefDialog extends JDialog implements ThreadCallback {
    /**
     * The caller's node itself, not a copy made here, so values put by OK are what the caller
     * reads back afterwards.
     */
    private Preferences systemPrefs;
    /**
     * Null until the first Search; kept so that a later Search or close can interrupt it.
     */
    private FindFileThread finder;
    
    private JPanel labelPanel;
    private JLabel pathLabel;
    private JLabel portLabel;
    private JLabel modeLabel;
    
    private JPanel fieldPanel;
    private JPanel pathPanel;
    private JTextField pathText;
    private JPanel pathButtonPanel;
    private JButton buttonBrowse;
    private JButton buttonSearch;
    private JTextField portText;
    private JPanel modePanel;
    private JRadioButton radioUnix;
    private JRadioButton radioWindows;
    private ButtonGroup modeGroup;
    
    private JPanel buttonPanel;
    private JButton buttonOK;
    private JButton buttonCancel;
    
    public PrefDialog(Frame owner, Preferences prefs) {
        super(owner, "CommUI Preferences", true);
        
        systemPrefs = prefs;
        
        initComponents();
    }
    
    private void initComponents() {
        // Closing the window counts as Cancel, so a running search is stopped as well.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                buttonCancelActionPerformed();
            }
        });
        
        labelPanel = new JPanel();
        pathLabel = new JLabel();
        portLabel = new JLabel();
        modeLabel = new JLabel();
        fieldPanel = new JPanel();
        pathPanel = new JPanel();
        pathText = new JTextField();
        pathButtonPanel = new JPanel();
        buttonBrowse = new JButton();
        buttonSearch = new JButton();
        portText = new JTextField();
        modePanel = new JPanel();
        radioUnix = new JRadioButton();
        radioWindows = new JRadioButton();
        modeGroup = new ButtonGroup();
        buttonPanel = new JPanel();
        buttonOK = new JButton();
        buttonCancel = new JButton();
        
        // The fields start from the stored values, or else from the defaults the frames use.
        boolean unixMode = systemPrefs.getBoolean("unixMode", true);
        
        // One grid holds the labels and another the fields, so each label lines up with its row.
        labelPanel.setLayout(new GridLayout(0, 1));
        labelPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        pathLabel.setText("hpgcomm path: ");
        labelPanel.add(pathLabel);
        portLabel.setText("Port: ");
        labelPanel.add(portLabel);
        modeLabel.setText("Mode: ");
        labelPanel.add(modeLabel);
        
        fieldPanel.setLayout(new GridLayout(0, 1));
        fieldPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        
        pathPanel.setLayout(new BorderLayout());
        // Thirty-two columns set the field's preferred width, and pack sizes the dialog around it.
        pathText.setColumns(32);
        // The default follows the stored mode, not the radio buttons; with unixMode false and no
        // path stored, the field shows the Windows program path.
        pathText.setText(systemPrefs.get("path", unixMode ? "/usr/local/bin/hpgcomm"
            : "C:\\Program Files\\Hewlett Packard\\HPGComm\\hpgcomm.exe"));
        pathPanel.add(pathText, BorderLayout.CENTER);
        
        // GridLayout(1, 0) puts Browse and Search side by side at equal width.
        pathButtonPanel.setLayout(new GridLayout(1, 0));
        buttonBrowse.setText("Browse...");
        buttonBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonBrowseActionPerformed();
            }
        });
        pathButtonPanel.add(buttonBrowse);
        
        buttonSearch.setText("Search");
        buttonSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSearchActionPerformed();
            }
        });
        pathButtonPanel.add(buttonSearch);
        pathPanel.add(pathButtonPanel, BorderLayout.EAST);
        fieldPanel.add(pathPanel);
        
        // The port default is the same in either mode.
        portText.setText(systemPrefs.get("port", "/dev/ttyS0"));
        fieldPanel.add(portText);
        
        modePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        radioUnix.setText("Unix/Mac OS X");
        // unixMode goes to one button and its negation to the other, so exactly one starts
        // selected, and the ButtonGroup keeps it at one.
        radioUnix.setSelected(unixMode);
        modeGroup.add(radioUnix);
        modePanel.add(radioUnix);
        radioWindows.setText("Windows");
        radioWindows.setSelected(!unixMode);
        modeGroup.add(radioWindows);
        modePanel.add(radioWindows);
        fieldPanel.add(modePanel);
        
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonOK.setText("OK");
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonOKActionPerformed();
            }
        });
        buttonPanel.add(buttonOK);
        
        buttonCancel.setText("Cancel");
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonCancelActionPerformed();
            }
        });
        buttonPanel.add(buttonCancel);
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(labelPanel, BorderLayout.WEST);
        getContentPane().add(fieldPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Enter in any field presses OK, and so saves.
        getRootPane().setDefaultButton(buttonOK);
        
        pack();
        setLocationRelativeTo(getOwner());
    }
    
    /**
     * A bare file name or an empty field has no parent, and the chooser then opens in its default
     * directory.
     */
    private void buttonBrowseActionPerformed() {
        // Opens beside the current path. Cancelling leaves the field unchanged.
        JFileChooser fileBox = new JFileChooser(new File(pathText.getText()).getParent());
        
        if (fileBox.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            pathText.setText(fileBox.getSelectedFile().getAbsolutePath());
        }
    }
    
    private void buttonSearchActionPerformed() {
        // The mode chosen here, saved or not, names the file. A new search replaces one still
        // running.
        if (finder != null) finder.interrupt();
        // finder is replaced before the start, so later interrupts reach only the newest search.
        finder = new FindFileThread(this, radioUnix.isSelected() ? "hpgcomm" : "hpgcomm.exe");
        finder.start();
    }
    
    /**
     * Called on the search thread itself, so the thread that found the file is the current one.
     */
    public void imDone(boolean successful) {
        // A failed search leaves the field as it was. The cast holds only because imDone runs on
        // the FindFileThread; called from any other thread it would throw ClassCastException.
        if (successful) {
            pathText.setText(((FindFileThread)Thread.currentThread()).getValue()
                .getAbsolutePath());
        }
    }
    
    private void buttonOKActionPerformed() {
        // The texts are stored exactly as typed.
        systemPrefs.put("path", pathText.getText());
        systemPrefs.put("port", portText.getText());
        // unixMode is true only when radioUnix is selected, so choosing Windows stores false.
        systemPrefs.putBoolean("unixMode", radioUnix.isSelected());
        close();
    }
    
    private void buttonCancelActionPerformed() {
        close();
    }
    
    private void close() {
        // The walk over every root can be long, so a search still running ends with the dialog.
        if (finder != null) finder.interrupt();
        dispose();
    }
}
