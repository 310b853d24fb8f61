/*
 * Completion notification; imDone receives whether the search succeeded.
 */
package au.gallevik.comm.util;

public interface ThreadCallback {
	public void imDone(boolean successful);
}
