package manager;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.access.CacheAccess;

/**
 * A region of the JCS cache configured in cache.ccf.
 */
public class JCSManager<K, V> {

    private final CacheAccess<K, V> cache;

    public JCSManager(String region) {
        cache = JCS.getInstance(region);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    public V get(K key) {
        return cache.get(key);
    }
}
