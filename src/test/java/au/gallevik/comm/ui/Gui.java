package au.gallevik.comm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Finds and drives the Swing components of the windows under test, which keep them private.
 */
public class Gui {
    public static final String STUB = new File("stubs/hpgcomm").getAbsolutePath();
    
    public interface Condition {
        boolean holds() throws Exception;
    }
    
    /**
     * Catches the System.exit that Quit and a mode switch call, and notes its status.
     */
    public static class ExitTrap extends SecurityManager {
        public volatile int status = -1;
        
        public void checkPermission(Permission perm) {
        }
        
        public void checkPermission(Permission perm, Object context) {
        }
        
        public void checkExit(int code) {
            status = code;
            throw new SecurityException("exit " + code);
        }
    }
    
    /** A node of the test's own, emptied. */
    public static Preferences prefs(String name) throws Exception {
        Preferences node = Preferences.userRoot().node("commui-test/" + name);
        node.clear();
        return node;
    }
    
    /** An executable shell script in dir that plays the tool with the commands given. */
    public static String tool(File dir, String commands) throws Exception {
        File tool = new File(dir, "tool");
        Files.write(tool.toPath(), Arrays.asList("#!/bin/sh", commands));
        tool.setExecutable(true);
        return tool.getPath();
    }
    
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
    
    /** Waits for the tools that the test started to end, and kills any left, so none outlives it. */
    public static void waitForTools() throws Exception {
        try {
            waitFor("the tool to end", () -> ProcessHandle.current().children().count() == 0);
        } finally {
            ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
        }
    }
    
    /**
     * True once no session thread of the type is left. The controls come back just before it
     * ends, and a Start pressed while it lives is taken as a Stop.
     */
    public static boolean ended(Class monitor) {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(monitor::isInstance);
    }
    
    public static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }
    
    /** The first component of the type under root whose own text is text, or any. */
    public static Component find(Container root, Class type, String text) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component c = root.getComponent(i);
            String own = c instanceof AbstractButton ? ((AbstractButton)c).getText()
                : c instanceof JLabel ? ((JLabel)c).getText()
                : c instanceof JTextField ? ((JTextField)c).getText() : null;
            if (type.isInstance(c) && (text == null || text.equals(own))) return c;
            if (c instanceof Container) {
                Component inner = find((Container)c, type, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }
    
    public static AbstractButton button(Container root, String text) {
        return (AbstractButton)find(root, AbstractButton.class, text);
    }
    
    /**
     * Runs on a thread of its own, since the task may open a modal dialog or end in the trapped
     * System.exit.
     */
    public static Thread run(final Runnable task) {
        Thread runner = new Thread(() -> {
            try {
                task.run();
            } catch (SecurityException exit) {
                // The trap has noted the status.
            }
        });
        runner.start();
        return runner;
    }
    
    public static Thread click(final AbstractButton button) {
        return run(() -> button.doClick(0));
    }
    
    /** Clicks on the event thread and waits, for buttons that open no modal dialog. */
    public static void press(final AbstractButton button) throws Exception {
        onEdt(() -> button.doClick(0));
    }
    
    /** Waits for a showing dialog that is of the type or holds a component of it. */
    public static JDialog dialogWith(final Class type) throws Exception {
        final JDialog[] found = new JDialog[1];
        waitFor("a dialog with a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && (type.isInstance(w) || find((JDialog)w, type, null) != null)) {
                    found[0] = (JDialog)w;
                    return true;
                }
            }
            return false;
        });
        // A dialog reacts to clicks once it has handled its own shown event, as a user's would.
        Thread.sleep(200);
        onEdt(() -> { });
        return found[0];
    }
    
    /** Answers the chooser now showing: with file, or Cancel when file is null. */
    public static void choose(final File file) throws Exception {
        final JFileChooser chooser = (JFileChooser)find(dialogWith(JFileChooser.class),
            JFileChooser.class, null);
        onEdt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }
    
    /** The message of the option pane now showing, which is then answered with the button. */
    public static String answer(String button) throws Exception {
        JDialog dialog = dialogWith(JOptionPane.class);
        String message = ((JOptionPane)find(dialog, JOptionPane.class, null)).getMessage().toString();
        press(button(dialog, button));
        return message;
    }
    
    /**
     * Closes the frame's window while a session runs, which goes the way of Quit: No must keep
     * the window and the session, Yes must exit.
     */
    public static void closeDuringASession(final JFrame frame, ExitTrap trap) throws Exception {
        Runnable close = () -> frame.dispatchEvent(new WindowEvent(frame,
            WindowEvent.WINDOW_CLOSING));
        Thread asking = run(close);
        assertTrue(answer("No").contains("stop HPGComm"));
        asking.join(5000);
        assertEquals(-1, trap.status);
        assertTrue(frame.isShowing());
        run(close);
        answer("Yes");
        waitFor("the exit", () -> trap.status == 0);
    }
    
    public static void closeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }
}
