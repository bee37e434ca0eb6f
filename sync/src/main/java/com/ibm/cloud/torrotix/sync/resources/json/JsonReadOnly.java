package com.ibm.cloud.torrotix.sync.resources.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to tell the {@link Updater} to turn a blind eye
 * and pretend that the field wasn't part of the JSON data.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonReadOnly {}
