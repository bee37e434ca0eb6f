/*
 * Parses a request parameter as a Long and turns malformed input into a 400 Bad Request.
 */
package com.torrotix.commons.webext.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class LongParam
extends AbstractParam<Long> {
    private static final Logger log = Logger.getLogger(LongParam.class);

    public LongParam(String param) {
        super(param);
    }

    /**
     * A value such as "12x" fails Long.valueOf; the failure is logged at debug level and rethrown
     * as a WebApplicationException with status BAD_REQUEST.
     */
    @Override
    protected Long parse(String param)
            throws Throwable {
        try {
            return Long.valueOf(param);
        } catch (NumberFormatException e) {
            log.debug(e, e);
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }
}
