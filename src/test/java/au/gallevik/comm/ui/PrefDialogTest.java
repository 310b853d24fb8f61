/*
 * Drives the Preferences dialog opened from a UnixCommFrame built on a test node of its own. open
 * clicks Preferences... on a side thread, since the modal dialog holds the click until it closes,
 * and waits for the dialog to show. field finds a text field by its current text. The tests check
 * that Cancel stores nothing and OK stores all three values. They also check that Search fills the
 * path from the folder that a system property names, and that switching to Windows mode brings a
 * restart message and an exit with status 0.
 */
package au.gallevik.comm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrefDialogTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    
    private Preferences prefs;
    private UnixCommFrame frame;
    private Thread clicker;
    
    @Before
    public void setUp() throws Exception {
        prefs = Gui.prefs("pref");
        Gui.onEdt(() -> {
            frame = new UnixCommFrame(prefs);
            frame.setVisible(true);
        });
    }
    
    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
        // Deletes the test node so no stored value reaches a later run.
        prefs.removeNode();
    }
    
    private PrefDialog open() throws Exception {
        // The last click must be over before the next one presses the same button.
        if (clicker != null) clicker.join(5000);
        clicker = Gui.click(Gui.button(frame, "Preferences..."));
        return (PrefDialog)Gui.dialogWith(PrefDialog.class);
    }
    
    private JTextField field(PrefDialog dialog, String text) {
        return (JTextField)Gui.find(dialog, JTextField.class, text);
    }
    
    @Test
    public void okSavesTheFieldsAndCancelSavesNothing() throws Exception {
        PrefDialog dialog = open();
        final JTextField port = field(dialog, "/dev/ttyS0");
        assertTrue(Gui.button(dialog, "Unix/Mac OS X").isSelected());
        Gui.onEdt(() -> port.setText("/dev/ttyUSB0"));
        Gui.press(Gui.button(dialog, "Cancel"));
        // An empty keys() shows that even the edited port was not written.
        assertEquals(0, prefs.keys().length);
        
        dialog = open();
        final JTextField path = field(dialog, "/usr/local/bin/hpgcomm");
        final JTextField samePort = field(dialog, "/dev/ttyS0");
        Gui.onEdt(() -> {
            path.setText(Gui.STUB);
            samePort.setText("/dev/ttyUSB0");
        });
        Gui.press(Gui.button(dialog, "OK"));
        assertEquals(Gui.STUB, prefs.get("path", null));
        assertEquals("/dev/ttyUSB0", prefs.get("port", null));
        // Unix mode was left selected, so OK stores true; the default false given here makes the
        // check fail if nothing was stored.
        assertTrue(prefs.getBoolean("unixMode", false));
        
        // The next opening starts from what was stored.
        dialog = open();
        // With no text given, field returns the first text field found depth-first, which is the
        // path field.
        assertEquals(Gui.STUB, field(dialog, null).getText());
        Gui.press(Gui.button(dialog, "Cancel"));
    }
    
    @Test
    public void searchFindsTheToolInTheOverrideFolder() throws Exception {
        File tool = dir.newFile("hpgcomm");
        // The tool file sits in the temporary folder the property names. The property is cleared
        // in finally even if the find times out.
        System.setProperty("au.gallevik.comm.OverrideDefaultPath", dir.getRoot().getPath());
        try {
            PrefDialog dialog = open();
            final JTextField path = field(dialog, null);
            Gui.press(Gui.button(dialog, "Search"));
            Gui.waitFor("the find", () -> path.getText().equals(tool.getAbsolutePath()));
            Gui.press(Gui.button(dialog, "Cancel"));
        } finally {
            System.clearProperty("au.gallevik.comm.OverrideDefaultPath");
        }
    }
    
    @Test
    public void switchingToWindowsModeAsksForARestartAndExits() throws Exception {
        Gui.ExitTrap trap = new Gui.ExitTrap();
        // The trap turns System.exit into a SecurityException on the clicking thread and records
        // the status, so the test JVM keeps running. finally removes it again.
        System.setSecurityManager(trap);
        try {
            PrefDialog dialog = open();
            Gui.press(Gui.button(dialog, "Windows"));
            Gui.press(Gui.button(dialog, "OK"));
            assertTrue(Gui.answer("OK").contains("restarted"));
            Gui.waitFor("the exit", () -> trap.status == 0);
            // The mode is stored before the exit happens.
            assertFalse(prefs.getBoolean("unixMode", true));
        } finally {
            System.setSecurityManager(null);
        }
    }
}
