/*
 * Static holders shared by the whole program: one event bus, one ServiceManager, and one
 * JCSManager per FileType, each created when first asked for.
 */
package manager;

import com.google.common.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the event bus, the services and the caches that the whole program shares.
 */
public class DataManagerFactory {

    /**
     * A Guava EventBus delivers each event on the thread that posts it.
     */
    private static final EventBus eventBus = new EventBus();
    private static final ServiceManager serviceManager = new ServiceManager();
    private static final Map<FileType, JCSManager> funcTestManagers = new ConcurrentHashMap<>();

    public static EventBus getEventBus() {
        return eventBus;
    }

    public static ServiceManager getServiceManager() {
        return serviceManager;
    }

    public static JCSManager getFuncTestManager(FileType fileType) {
        // computeIfAbsent creates at most one manager per type, for the region "funcTests"
        // followed by the type's string form.
        return funcTestManagers.computeIfAbsent(fileType, type -> new JCSManager<>("funcTests" + type));
    }
}
