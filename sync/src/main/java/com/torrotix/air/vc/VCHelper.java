package com.torrotix.air.vc;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * A helper class for VC. Not required, but a generally helpful idea.
 */
public interface VCHelper<T> {
    /**
     * Transaction decodes the bytes written here as UTF-8 text.
     */
    public void write(T persistent, OutputStream data);
    public T restore(InputStream data);
    public T restore(Document doc);
    public Class<T> getPersistentClass();
    public String getObjectElementName();
}
