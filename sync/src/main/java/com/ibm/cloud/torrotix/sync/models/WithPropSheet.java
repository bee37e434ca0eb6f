package com.ibm.cloud.torrotix.sync.models;

import com.torrotix.air.property.prop_sheet.PropSheet;

/**
 * Interface for objects that contain a prop sheet
 */
public interface WithPropSheet {
    /**
     * Integration returns its own sheet, initialised to a new PropSheet.
     */
    public PropSheet getPropSheet();
}
