/*
 * Marker type for socket listeners that receive cloud work events.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.connect.client.Listener;

public interface IWorkListener extends Listener {

}
