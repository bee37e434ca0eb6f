package com.torrotix.commons.xml.marshall;

/**
 * Carries the object a marshall engine built from XML back to its caller.
 */
public class MarshallingContext {

    private Object current;

    public Object get() {
        return current;
    }

    public void set(Object current) {
        this.current = current;
    }
}
