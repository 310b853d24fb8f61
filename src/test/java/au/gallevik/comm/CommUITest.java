/*
 * Checks that main picks the frame by the stored unixMode: with the package's node emptied it
 * opens UnixCommFrame, and with unixMode false it opens WinCommFrame. start runs main, waits for a
 * showing frame and for its help pane to hold a given phrase, then disposes that frame so the next
 * call finds only the new one. tearDown disposes every window left.
 */
package au.gallevik.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;

import org.junit.After;
import org.junit.Test;

import au.gallevik.comm.ui.Gui;
import au.gallevik.comm.ui.UnixCommFrame;
import au.gallevik.comm.ui.WinCommFrame;

public class CommUITest {
    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
    }
    
    /** The frame that main opened, once its quick help holds text. */
    private Frame start(String helpText) throws Exception {
        CommUI.main(new String[0]);
        final Frame[] shown = new Frame[1];
        Gui.waitFor("the frame", () -> {
            // If more than one frame is showing, the last one listed wins.
            for (Frame f : Frame.getFrames()) if (f.isShowing()) shown[0] = f;
            return shown[0] != null;
        });
        final JEditorPane help = (JEditorPane)Gui.find(shown[0], JEditorPane.class, null);
        Gui.waitFor("the quick help", () -> help.getDocument()
            .getText(0, help.getDocument().getLength()).contains(helpText));
        shown[0].dispose();
        return shown[0];
    }
    
    @Test
    public void opensTheFrameThatUnixModeAsksForWithItsQuickHelp() throws Exception {
        // main takes the package's own node, so it must lie under the test's preferences root.
        assertNotNull(System.getProperty("java.util.prefs.userRoot"));
        Preferences prefs = Preferences.userNodeForPackage(CommUI.class);
        // An empty node makes unixMode fall back to its default of true.
        prefs.clear();
        
        // The phrase tells the frames apart: "Change Directory" for the Unix one, the hpgcomm.exe
        // sentence for the Windows one.
        assertEquals(UnixCommFrame.class, start("Change Directory").getClass());
        prefs.putBoolean("unixMode", false);
        assertEquals(WinCommFrame.class, start("hpgcomm.exe opens a window").getClass());
    }
}
