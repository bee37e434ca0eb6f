/*
 * Creates threads through a Guava ThreadFactoryBuilder that names each one from the given name and
 * a running count, and marks them daemon only for DAEMON mode.
 */
package com.torrotix.commons.util.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads named "&lt;name&gt;-&lt;n&gt;" (n counting from 0), daemon or not.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        DAEMON,
        NON_DAEMON
    }

    private final ThreadFactory factory;

    public NamedThreadFactory(String name, ThreadMode mode) {
        // Each NamedThreadFactory keeps its own count, so two built with the name "work" each hand
        // out work-0, then work-1.
        factory = new ThreadFactoryBuilder()
            .setNameFormat(name + "-%d")
            .setDaemon(mode == ThreadMode.DAEMON)
            .build();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return factory.newThread(runnable);
    }
}
