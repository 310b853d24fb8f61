/*
 * Runs WinCommFrame against tools set as the path preference, with unixMode stored false to match
 * the frame. waitForEnd waits until the status label reads the given text, Start and an enabled
 * Preferences... are back, and no WinMonitor thread is left. The tests cover a session ended by
 * Stop, one that ends by itself, a launch that fails, and closing the window while a session runs.
 */
package au.gallevik.comm.ui;

import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WinCommFrameTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    
    private Preferences prefs;
    private WinCommFrame frame;
    private JLabel status;
    
    @Before
    public void setUp() throws Exception {
        prefs = Gui.prefs("win");
        prefs.putBoolean("unixMode", false);
        Gui.onEdt(() -> {
            frame = new WinCommFrame(prefs);
            frame.setVisible(true);
        });
        // Kept after being found by its first text, since its text changes later.
        status = (JLabel)Gui.find(frame, JLabel.class, "Press Start to launch HPGComm.");
    }
    
    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
        Gui.waitForTools();
        prefs.removeNode();
    }
    
    private void waitForEnd(final String text) throws Exception {
        Gui.waitFor(text, () -> text.equals(status.getText()) && Gui.button(frame, "Start") != null
            && Gui.button(frame, "Preferences...").isEnabled()
            && Gui.ended(WinCommFrame.WinMonitor.class));
    }
    
    @Test
    public void startRunsTheToolUntilItEndsOrStopEndsIt() throws Exception {
        prefs.put("path", Gui.STUB);
        Gui.press(Gui.button(frame, "Start"));
        // Exactly one child process shows that the tool has started.
        Gui.waitFor("the tool", () -> ProcessHandle.current().children().count() == 1);
        Thread.sleep(300);
        assertTrue(Gui.button(frame, "Stop") != null);
        Gui.press(Gui.button(frame, "Stop"));
        waitForEnd("hpgcomm.exe exited with code 0");
        
        // A tool that ends by itself gives its own code, however much it writes first.
        prefs.put("path", Gui.tool(dir.getRoot(), "head -c 100000 /dev/zero; exit 3"));
        Gui.press(Gui.button(frame, "Start"));
        waitForEnd("hpgcomm.exe exited with code 3");
    }
    
    @Test
    public void launchFailureShowsTheErrorDialog() throws Exception {
        prefs.put("path", "/nonexistent/hpgcomm.exe");
        Gui.press(Gui.button(frame, "Start"));
        assertTrue(Gui.answer("OK").contains("launch hpgcomm.exe"));
        // After a failed launch the status goes back to its starting text.
        waitForEnd("Press Start to launch HPGComm.");
    }
    
    @Test
    public void closingDuringASessionAsksFirstAndYesStopsTheTool() throws Exception {
        Gui.ExitTrap trap = new Gui.ExitTrap();
        System.setSecurityManager(trap);
        try {
            prefs.put("path", Gui.STUB);
            Gui.press(Gui.button(frame, "Start"));
            Gui.closeDuringASession(frame, trap);
            Gui.waitForTools();
        } finally {
            System.setSecurityManager(null);
        }
    }
}
