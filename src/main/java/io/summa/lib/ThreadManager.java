package io.summa.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.summa.lib.thread.ThreadManagerInterface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages threads used by the API. It holds a thread pool which is used
 * when a task is too heavy for the main thread.
 */
public final class ThreadManager implements ThreadManagerInterface {
    private static int poolSize;
    private final BlockingQueue<Runnable> workQueue;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static ThreadPoolExecutor executor;
    private static ThreadManager instance;

    /**
     * Creates the instance on first call; the constructor also replaces the static executor and
     * pool size.
     */
    public static ThreadManager getThreadManager(){
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    private ThreadManager(){
        // Core and maximum size both equal the processor count (4 cores gives 4 threads). The
        // unbounded queue makes extra tasks wait instead of adding threads, so the 1 second
        // keep-alive never trims the pool.
        poolSize = Runtime.getRuntime().availableProcessors();
        workQueue = new LinkedBlockingQueue<Runnable>();
        executor = new ThreadPoolExecutor(poolSize, poolSize, 1,
                keepAliveUnit, workQueue);
    }

    /**
     * Runs the provided runnable in another thread.
     *
     * @param runnable the runnable
     */
    @Override
    public void execute(Runnable runnable){
        executor.execute(runnable);
    }

    /**
     * Runs the provided runnable in the main thread.
     *
     * @param runnable the runnable
     */
    @Override
    public void executeOnMainThread(final Runnable runnable){
        // A new handler per call, so any message it gets runs this runnable and the empty
        // message's content does not matter.
        Handler mainHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message message){
                runnable.run();
            }
        };
        Message msg = Message.obtain();
        mainHandler.sendMessage(msg);
    }
}
