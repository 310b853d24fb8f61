package au.gallevik.comm;

import java.util.prefs.Preferences;

import javax.swing.JFrame;

import au.gallevik.comm.ui.UnixCommFrame;
import au.gallevik.comm.ui.WinCommFrame;

/**
 * Starts the program with the frame for the stored mode. A missing unixMode counts as true, as in
 * both frames.
 */
public class CommUI {
    public static void main(String[] args) {
        Preferences prefs = Preferences.userNodeForPackage(CommUI.class);
        JFrame frame;
        
        if (prefs.getBoolean("unixMode", true)) {
            frame = new UnixCommFrame(prefs);
        } else {
            frame = new WinCommFrame(prefs);
        }
        frame.setVisible(true);
    }
}
