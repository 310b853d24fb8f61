/*
 * Runs UnixCommFrame sessions against tools launched from the path preference and checks what the
 * frame shows. setUp builds the frame on a test node with the path set to Gui.STUB, finds its
 * directory field, log area and progress bar, and records every text the status label takes. port
 * names a file of request lines as the port. start puts the temporary folder in the directory
 * field and presses Start. waitForEnd waits for a given last status and for the controls to come
 * back. tearDown closes the windows and waits for child processes before removing the node.
 */
package au.gallevik.comm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixCommFrameTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    
    private Preferences prefs;
    private UnixCommFrame frame;
    private JTextField dirText;
    private JTextArea log;
    private JProgressBar bar;
    /**
     * A StringBuffer, whose appends are synchronized, since the label's text may change on a
     * thread other than the test's.
     */
    private StringBuffer statuses = new StringBuffer();
    
    @Before
    public void setUp() throws Exception {
        prefs = Gui.prefs("unix");
        prefs.put("path", Gui.STUB);
        Gui.onEdt(() -> {
            frame = new UnixCommFrame(prefs);
            frame.setVisible(true);
        });
        // Found by its starting text "/", so this must run before anything changes the field.
        dirText = (JTextField)Gui.find(frame, JTextField.class, "/");
        log = (JTextArea)Gui.find(frame, JTextArea.class, null);
        bar = (JProgressBar)Gui.find(frame, JProgressBar.class, null);
        // Found by its starting text; from then on the listener records each new text, one per
        // line.
        Gui.find(frame, JLabel.class, "Press Start to launch HPGComm.")
            .addPropertyChangeListener("text", e -> statuses.append(e.getNewValue()).append('\n'));
    }
    
    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
        Gui.waitForTools();
        prefs.removeNode();
    }
    
    /** Writes the calculator's requests to a port file that the next session reads. */
    private void port(String... requests) throws Exception {
        File port = new File(dir.getRoot(), "port.txt");
        Files.write(port.toPath(), Arrays.asList(requests));
        prefs.put("port", port.getPath());
    }
    
    private void start() throws Exception {
        Gui.onEdt(() -> dirText.setText(dir.getRoot().getPath()));
        Gui.press(Gui.button(frame, "Start"));
    }
    
    private void waitForEnd(final String status) throws Exception {
        // endsWith means the status must be the latest one; "hpgcomm exited with code 0\n" matches
        // only while that is the last text set.
        Gui.waitFor(status, () -> statuses.toString().endsWith(status + "\n"));
        waitForControls();
    }
    
    private void waitForControls() throws Exception {
        // All must hold at once: the button reads Start again, Preferences... and the directory
        // field are enabled, and no ConsoleMonitor thread is alive. During a session button(frame,
        // "Start") finds nothing, so the null check comes first.
        Gui.waitFor("the controls", () -> Gui.button(frame, "Start") != null
            && Gui.button(frame, "Preferences...").isEnabled() && dirText.isEnabled()
            && Gui.ended(UnixCommFrame.ConsoleMonitor.class));
    }
    
    /**
     * Starts a tool that prints nothing while it waits on the calculator, and takes a second to
     * let go of the port once it is ended.
     */
    private void startQuietTool() throws Exception {
        prefs.put("path", Gui.tool(dir.getRoot(),
            "trap 'sleep 1; exit' TERM; touch ready; while :; do sleep 0.1; done"));
        start();
        Gui.waitFor("the tool", () -> new File(dir.getRoot(), "ready").exists());
    }
    
    @Test
    public void sessionAnswersPromptsThroughChoosersAndShowsProgress() throws Exception {
        File data = dir.newFile("data.bin");
        // 300 zero bytes, so the send shows on the bar as 0, 128, 256 and 300.
        Files.write(data.toPath(), new byte[300]);
        File screen = new File(dir.getRoot(), "screen.pbm");
        // The requests ask for a screen, a file from the computer, another screen and a note to be
        // received; the three chooser answers below meet the three prompts in that order, and the
        // last is cancelled.
        port("Hello", "screen", "get", "screen", "send NOTES.TXT Written on the calculator.", "Bye");
        final StringBuffer values = new StringBuffer();
        bar.addChangeListener(e -> values.append(' ').append(bar.getValue()));
        
        start();
        Gui.choose(screen);
        Gui.choose(data);
        Gui.choose(null);
        waitForEnd("hpgcomm exited with code 0");
        
        assertEquals(1370, screen.length());
        assertEquals("Written on the calculator.",
            new String(Files.readAllBytes(new File(dir.getRoot(), "NOTES.TXT").toPath())));
        assertEquals("\nHello\nScreen saved to " + screen + ".\nSent data.bin, 300 bytes."
            + "\nScreen capture cancelled.\nReceived NOTES.TXT, 26 bytes.\nBye", log.getText());
        // Bar values are noted as they change: the 300-byte send passes 128 and 256 on its way to
        // 300, and the bar then shows the 26 bytes of the received note.
        assertTrue(values.toString(), values.toString().endsWith(" 0 128 256 300 26"));
        assertTrue(statuses.toString(), statuses.toString().contains(
            "Transferring data.bin to calculator\n"));
        assertTrue(statuses.toString().contains("Transferring NOTES.TXT from calculator\n"));
        // The directory of the session is stored under current.
        assertEquals(dir.getRoot().getPath(), prefs.get("current", null));
    }
    
    @Test
    public void lastLinesAndExitCodeOfTheToolReachTheFrame() throws Exception {
        port("one", "two", "three", "four");
        start();
        waitForEnd("hpgcomm exited with code 0");
        assertEquals("\none\ntwo\nthree\nfour", log.getText());
        
        // A port file that does not exist makes the tool print an error and exit with 1.
        prefs.put("port", "missing.txt");
        start();
        waitForEnd("hpgcomm exited with code 1");
        assertEquals("\nERROR: cannot open port missing.txt.", log.getText());
    }
    
    @Test
    public void launchFailureShowsTheErrorAndGivesTheControlsBack() throws Exception {
        // A path to no file at all, so the launch itself fails.
        prefs.put("path", new File(dir.getRoot(), "missing").getPath());
        start();
        assertTrue(Gui.answer("OK").contains("launch hpgcomm"));
        waitForControls();
        // The bar must not be left in its busy animation.
        assertFalse(bar.isIndeterminate());
    }
    
    @Test
    public void stopEndsTheSessionMidTransfer() throws Exception {
        File data = dir.newFile("big.bin");
        // 20000 bytes leave time to press Stop after the bar passes 128 and before the send is
        // over.
        Files.write(data.toPath(), new byte[20000]);
        port("get", "Not reached");
        start();
        Gui.choose(data);
        Gui.waitFor("the transfer", () -> bar.getValue() >= 128);
        Gui.press(Gui.button(frame, "Stop"));
        waitForEnd("hpgcomm exited with code 0");
        Gui.waitForTools();
        assertTrue(bar.getValue() < 20000);
        // Stopping mid-transfer keeps "Not reached" out of the log.
        assertEquals("", log.getText());
        
        // Stop ends a tool that prints nothing, and a second press before the session has ended
        // starts no other.
        startQuietTool();
        Gui.press(Gui.button(frame, "Stop"));
        // 300 ms is well inside the second the trapped tool takes to exit, so the second press
        // lands while the session still runs.
        Thread.sleep(300);
        Gui.press(Gui.button(frame, "Stop"));
        waitForEnd("hpgcomm exited with code 0");
        Gui.waitForTools();
    }
    
    @Test
    public void changeDirectoryFillsTheFieldAndCancelLeavesIt() throws Exception {
        // Clicked on a side thread because the chooser is modal; join then waits for the click
        // handler to finish.
        Thread clicker = Gui.click(Gui.button(frame, "Change Directory..."));
        Gui.choose(dir.getRoot());
        clicker.join(5000);
        assertEquals(dir.getRoot().getPath(), dirText.getText());
        
        clicker = Gui.click(Gui.button(frame, "Change Directory..."));
        Gui.choose(null);
        clicker.join(5000);
        // Cancel keeps the folder chosen before.
        assertEquals(dir.getRoot().getPath(), dirText.getText());
    }
    
    @Test
    public void showLogSwitchesTheCentreBetweenHelpAndLog() throws Exception {
        JEditorPane help = (JEditorPane)Gui.find(frame, JEditorPane.class, null);
        Gui.press(Gui.button(frame, "Show Log"));
        // Only one of the log and the help is showing at a time.
        assertTrue(log.isShowing());
        assertFalse(help.isShowing());
        Gui.press(Gui.button(frame, "Hide Log"));
        assertTrue(help.isShowing());
        assertFalse(log.isShowing());
    }
    
    @Test
    public void helpOpensTheAboutDialog() throws Exception {
        Thread clicker = Gui.click(Gui.button(frame, "Help..."));
        AboutDialog about = (AboutDialog)Gui.dialogWith(AboutDialog.class);
        assertTrue(Gui.find(about, JLabel.class, "A front end for the hpgcomm command.") != null);
        Gui.press(Gui.button(about, "OK"));
        clicker.join(5000);
        // isDisplayable false means OK disposed the dialog rather than only hiding it.
        assertFalse(about.isDisplayable());
    }
    
    @Test
    public void quitExitsAtOnceWhenIdleAndAsksFirstDuringASession() throws Exception {
        Gui.ExitTrap trap = new Gui.ExitTrap();
        System.setSecurityManager(trap);
        try {
            // While idle, Quit exits straight away, so the click ends with status 0 and no
            // question.
            Gui.click(Gui.button(frame, "Quit")).join(5000);
            assertEquals(0, trap.status);
            
            // Reset, so the later wait sees only the exit that comes from closing during the
            // session.
            trap.status = -1;
            startQuietTool();
            Gui.closeDuringASession(frame, trap);
            // The tool is stopped, not left holding the port after the exit.
            waitForEnd("hpgcomm exited with code 0");
            Gui.waitForTools();
        } finally {
            System.setSecurityManager(null);
        }
    }
}
