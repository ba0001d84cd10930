// Stand-in for the host's cluster lock kept while held: with one node, a lock table in memory.
package org.graylog2.cluster.lock;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RefreshingLockService implements AutoCloseable {
    private final Map<String, String> locks;
    private String resource;

    private RefreshingLockService(Map<String, String> locks) {
        this.locks = locks;
    }

    /**
     * Takes the lock on the resource for this holder; another holder's lock fails.
     */
    public void acquireAndKeepLock(String resource, String lockContext) throws AlreadyLockedException {
        final String holder = locks.putIfAbsent(resource, lockContext);
        if (holder != null && !holder.equals(lockContext)) {
            throw new AlreadyLockedException("Resource <" + resource + "> is locked by " + holder);
        }
        this.resource = resource;
    }

    @Override
    public void close() {
        if (resource != null) {
            locks.remove(resource);
            resource = null;
        }
    }

    @Singleton
    public static class Factory {
        private final Map<String, String> locks = new ConcurrentHashMap<>();

        public RefreshingLockService create() {
            return new RefreshingLockService(locks);
        }
    }
}
