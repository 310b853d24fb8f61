/*
 * Searches for a file by its lowercased name on a background thread. It tries the working
 * directory first, then an optional override directory from a system property, then a fixed
 * install path for two known names, and finally a depth-first walk of every filesystem root.
 * ThreadCallback reports the outcome, and getValue returns the match afterwards.
 */
package au.gallevik.comm.util;

import java.io.File;

import javax.swing.JOptionPane;

public class FindFileThread extends Thread {
	private String fileName;
	private File fileFound;
	
	private ThreadCallback myCaller;
	
	public FindFileThread(ThreadCallback callback, String lookingFor) {
		super("find-file");
		// Lowercasing here lets searchUnder compare against lowercased entry names, so an entry
		// named "HPGComm.exe" matches "hpgcomm.exe".
		fileName = lookingFor.toLowerCase();
		fileFound = null;
		myCaller = callback;
	}
	
	public void run() {
		File testFile = new File(System.getProperty("user.dir"),fileName);
		if (testFile.exists()) {
			fileFound = testFile;
			if (myCaller != null) myCaller.imDone(true);
			return;
		}
		if (System.getProperty("au.gallevik.comm.OverrideDefaultPath")!=null) {
			testFile = new File(System.getProperty("au.gallevik.comm.OverrideDefaultPath"),fileName);
			if (testFile.exists()) {
				fileFound = testFile;
				if (myCaller != null) myCaller.imDone(true);
				return;
			}
		}
		if (fileName.equals("hpgcomm")) {
			// /usr/local/bin
			testFile = new File("/usr/local/bin/hpgcomm");
			if (testFile.exists()) {
				fileFound = testFile;
				if (myCaller != null) myCaller.imDone(true);
				return;
			}
		} else if (fileName.equals("hpgcomm.exe")) {
			// c:\Program Files\Hewlett Packard\HPGComm
			testFile = new File("C:\\Program Files\\Hewlett Packard\\HPGComm\\hpgcomm.exe");
			if (testFile.exists()) {
				fileFound = testFile;
				if (myCaller != null) myCaller.imDone(true);
				return;
			}
		}
		File roots[] = File.listRoots();
		if (roots != null) {
			for (int i=0;i<roots.length;i++) {
				if (searchUnder(roots[i])) {
					if (myCaller != null) myCaller.imDone(true);
					return;
				}
				// interrupted() clears the flag.
				if (Thread.interrupted()) {
					// searchUnder also returns false when interrupted, so this check tells an
					// interrupt apart from a root that simply held no match.
					if (myCaller != null) myCaller.imDone(false);
					return;
				}
			}
			// Every root was searched without a match.
			if (myCaller != null) myCaller.imDone(false);
		} else {
			// Give up
			JOptionPane.showMessageDialog(null, "Could not search for HPGComm. Please find the file "
						+fileName+" by pressing Browse...", "CommUI", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Recurses depth-first and returns true as soon as a matching file is found, which unwinds
	 * every enclosing loop; it yields on each call and gives up once the thread is interrupted.
	 */
	private boolean searchUnder(File currentDir) {
		Thread.yield();
		if (isInterrupted()) return false;
		
		if (currentDir == null) return false;
		if (currentDir.isFile()) {
			if (currentDir.getName().toLowerCase().equals(fileName)) {
				// We found the file
				fileFound = currentDir;
				return true;
			}
		} else if (currentDir.isDirectory()) {
			File children[] = currentDir.listFiles();
			// listFiles gives null for directories that cannot be read, and those are skipped.
			if (children != null) {
				for (int i=0;i<children.length;i++) {
					if (searchUnder(children[i])) {
						return true;
					}
				}
			} else return false;
		}
		return false;
	}
	
	/**
	 * Stays null until a match is found, so read it after imDone(true).
	 */
	public File getValue() { return fileFound; }
}
