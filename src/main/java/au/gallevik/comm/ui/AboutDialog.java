/*
 * Shows a small dialog with the program's name in a larger font, a one-line description and an OK
 * button that disposes it. The constructor hands the owner, title and modal flag to JDialog and
 * then builds the content, so the layout and size are already set when a caller shows it. A
 * BorderLayout puts the name at the top, the text in the centre and the button row at the bottom.
 * pack sizes the dialog to them before it is centred on the owner.
 */
package au.gallevik.comm.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Names the program and what it is for. Help... opens it from either frame.
 */
public class AboutDialog extends JDialog {
    private JLabel nameLabel;
    private JLabel aboutLabel;
    private JPanel buttonPanel;
    private JButton buttonOK;
    
    public AboutDialog(Frame owner, boolean modal) {
        super(owner, "About CommUI", modal);
        
        initComponents();
    }
    
    private void initComponents() {
        nameLabel = new JLabel();
        aboutLabel = new JLabel();
        buttonPanel = new JPanel();
        buttonOK = new JButton();
        
        getContentPane().setLayout(new BorderLayout());
        ((JPanel)getContentPane()).setBorder(new EmptyBorder(8, 8, 8, 8));
        
        nameLabel.setText("CommUI");
        // deriveFont with a float changes only the size, to 16 points, and keeps the label's own
        // family and style.
        nameLabel.setFont(nameLabel.getFont().deriveFont(16f));
        getContentPane().add(nameLabel, BorderLayout.NORTH);
        
        aboutLabel.setText("A front end for the hpgcomm command.");
        aboutLabel.setBorder(new EmptyBorder(8, 0, 8, 0));
        getContentPane().add(aboutLabel, BorderLayout.CENTER);
        
        buttonOK.setText("OK");
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonOKActionPerformed();
            }
        });
        buttonPanel.add(buttonOK);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        pack();
        // Runs after pack, so the centring uses the final size of the dialog.
        setLocationRelativeTo(getOwner());
    }
    
    private void buttonOKActionPerformed() {
        dispose();
    }
}
