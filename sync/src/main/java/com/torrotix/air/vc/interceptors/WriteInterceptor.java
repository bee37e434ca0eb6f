/*
 * Callback that receives a persistent passed to interceptWrite.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

public interface WriteInterceptor {
    public void interceptWrite(Persistent persistent);
}
