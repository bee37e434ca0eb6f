package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.OneToMany;

/**
 * The property definitions of a step: which properties it takes, and of what type.
 */
public class PropSheetDef {

    @OneToMany(mappedBy = "propSheetDef")
    private List<PropDef> propDefs = new ArrayList<>();

    /**
     * A copy, so a caller may remove definitions from this sheet while it goes through the list.
     */
    public List<PropDef> getPropDefList() {
        return new ArrayList<>(propDefs);
    }

    /**
     * The first definition with the name, or null.
     */
    public PropDef getPropDef(String name) {
        for (PropDef propDef : propDefs) {
            if (propDef.getName().equals(name)) {
                return propDef;
            }
        }
        return null;
    }

    public void addPropDef(PropDef propDef) {
        propDefs.add(propDef);
    }

    public void removePropDef(PropDef propDef) {
        propDefs.remove(propDef);
    }

    /**
     * Creates a definition of the type and adds it to this sheet.
     */
    public PropDef createPropDef(PropDef.PropDefType type, String name) {
        PropDef result = new PropDef(this, name);
        result.setType(type);
        addPropDef(result);
        return result;
    }
}
