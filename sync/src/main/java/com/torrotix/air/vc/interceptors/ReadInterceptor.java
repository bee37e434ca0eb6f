/*
 * Callback that receives a persistent passed to interceptRead.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

public interface ReadInterceptor {
    public void interceptRead(Persistent persistent);
}
