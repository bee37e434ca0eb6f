/*
 * Lists the UI types a property group may have, of which there is one.
 */
package com.torrotix.air.plugin.server.ur.ext;

public enum URPropertyGroupUIPropertyType {
	mappingBox;
}
