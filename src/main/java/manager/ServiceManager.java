package manager;

import testing.generation.reflection.ReflexiveSupportServices;

/**
 * Holds the services that the whole program shares.
 */
public class ServiceManager {

    private final ReflexiveSupportServices reflexiveSupportServices = new ReflexiveSupportServices();

    public ReflexiveSupportServices getReflexiveSupportService() {
        return reflexiveSupportServices;
    }
}
