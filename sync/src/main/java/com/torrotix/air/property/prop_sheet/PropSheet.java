package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.OneToMany;

/**
 * The property values of an integration, one per name.
 */
public class PropSheet {

    @OneToMany
    private List<PropValue> propValues = new ArrayList<>();

    /**
     * Read-only view; values change through the setters.
     */
    public List<PropValue> getPropValueList() {
        return Collections.unmodifiableList(propValues);
    }

    /**
     * The value in the clear, or null when the property has none.
     */
    public String getPropValue(String name) {
        int index = indexOf(name);
        return index < 0 ? null : propValues.get(index).getValue();
    }

    public void setPropValue(String name, String value) {
        put(new PropValue(name, value, false));
    }

    /**
     * Holds the value encrypted with CryptStringUtil's default algorithm.
     */
    public void setSecurePropValue(String name, String value) {
        try {
            put(new PropValue(name, CryptStringUtil.encrypt(value), true));
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt the value of property " + name, e);
        }
    }

    private void put(PropValue propValue) {
        int index = indexOf(propValue.getName());
        if (index < 0) {
            propValues.add(propValue);
        }
        else {
            propValues.set(index, propValue);
        }
    }

    private int indexOf(String name) {
        for (int i = 0; i < propValues.size(); i++) {
            if (propValues.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
