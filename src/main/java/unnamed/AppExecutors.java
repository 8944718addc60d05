/*
 * Lazily builds one shared set of three pools: a single disk thread that runs tasks in submission
 * order, three network threads and two background threads.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared thread pools. After shutdown the next getInstance builds new ones.
 */
public class AppExecutors {
    private static AppExecutors instance;
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(3);
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public ExecutorService getDiskExecutor() {
        return diskExecutor;
    }

    public ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public void shutdown() {
        // Locks the class, which is the lock the static synchronized getInstance holds. The
        // singleton is cleared only if it is still this instance, so an older instance cannot drop
        // a newer one.
        synchronized (AppExecutors.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // The pools stop taking new tasks, but tasks already submitted still run.
        diskExecutor.shutdown();
        networkExecutor.shutdown();
        backgroundExecutor.shutdown();
    }
}
