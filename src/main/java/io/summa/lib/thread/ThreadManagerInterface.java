/*
 * Runs Runnables, with a separate method for running on the main thread.
 */
package io.summa.lib.thread;

public interface ThreadManagerInterface {

    void execute(Runnable runnable);

    void executeOnMainThread(Runnable runnable);

}
