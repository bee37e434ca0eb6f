/*
 * Callback that receives a persistent passed to interceptDirty.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

public interface DirtyInterceptor {
    public void interceptDirty(Persistent persistent);
}
