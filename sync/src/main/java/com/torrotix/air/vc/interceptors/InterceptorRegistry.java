/*
 * Process-wide singleton holding ordered lists of dirty, write and read interceptors.
 * Registration, retrieval and clear are all synchronized on the one instance. The getters hand out
 * copies, so a caller can iterate a list while other threads register more.
 */
package com.torrotix.air.vc.interceptors;

import java.util.ArrayList;
import java.util.List;

public class InterceptorRegistry {
    /**
     * Created eagerly when the class is initialized; the private constructor prevents any other
     * instance.
     */
    private static InterceptorRegistry instance = new InterceptorRegistry();
    public static InterceptorRegistry getInstance() {
        return instance;
    }

    private List<DirtyInterceptor> dirtyInterceptors;
    private List<WriteInterceptor> writeInterceptors;
    private List<ReadInterceptor> readInterceptors;
    
    private InterceptorRegistry() {
        dirtyInterceptors = new ArrayList<DirtyInterceptor>();
        writeInterceptors = new ArrayList<WriteInterceptor>();
        readInterceptors = new ArrayList<ReadInterceptor>();
    }
    
    public synchronized void registerDirtyInterceptor(DirtyInterceptor interceptor) {
        dirtyInterceptors.add(interceptor);
    }
    
    public synchronized void registerWriteInterceptor(WriteInterceptor interceptor) {
        writeInterceptors.add(interceptor);
    }
    
    public synchronized void registerReadInterceptor(ReadInterceptor interceptor) {
        readInterceptors.add(interceptor);
    }
    
    /**
     * Returns a snapshot: later registrations don't show up in it, and changes to it don't affect
     * the registry.
     */
    public synchronized List<DirtyInterceptor> getDirtyInterceptors() {
        return new ArrayList<DirtyInterceptor>(dirtyInterceptors);
    }
    
    public synchronized List<WriteInterceptor> getWriteInterceptors() {
        return new ArrayList<WriteInterceptor>(writeInterceptors);
    }
    
    public synchronized List<ReadInterceptor> getReadInterceptors() {
        return new ArrayList<ReadInterceptor>(readInterceptors);
    }

    /**
     * Empties all three kinds of interceptor list at once.
     */
    public synchronized void clear() {
        readInterceptors.clear();
        writeInterceptors.clear();
        dirtyInterceptors.clear();
    }
}
