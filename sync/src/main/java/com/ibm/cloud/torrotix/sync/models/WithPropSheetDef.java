package com.ibm.cloud.torrotix.sync.models;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

/**
 * Interface for objects that contain a prop sheet definition
 */
public interface WithPropSheetDef {
    /**
     * Integration's implementation returns null without a plugin or usable command.
     */
    public PropSheetDef getPropSheetDef();
}
