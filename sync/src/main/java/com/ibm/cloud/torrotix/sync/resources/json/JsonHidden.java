/*
 * Declares a marker annotation for fields, kept at runtime so reflection can detect it.
 */
package com.ibm.cloud.torrotix.sync.resources.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonHidden {}
