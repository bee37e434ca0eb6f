package com.ibm.cloud.torrotix.connect.client;

import org.apache.log4j.Logger;

public abstract class Listeners {

    /**
     * Messages are logged under the Listener interface's name, not this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(Listener.class.getName());

    /**
     * Listener to emit ConnectSocket.EVENT_GET_WORK
     */
    public static final Listener EMIT_GET_WORK = new Listener() {
        @Override
        public void call(ConnectSocket socket, String event, Object... args) {
            socket.emit(ConnectSocket.EVENT_GET_WORK);
        }
    };

    /**
     * A listener that will log all events at debug level
     */
    public static final Listener DEBUG_LOGGING = new Listener(){
        @Override
        public void call(ConnectSocket socket, String event, Object... args) {
            // Only the first argument is logged; events without arguments log nothing. The level
            // check skips building the message when debug is off.
            if (args != null && args.length > 0 && LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + event + "] - " + args[0]);
            }
        }
    };

    /**
     * A listener that will log all events at info level
     */
    public static final Listener INFO_LOGGING = new Listener(){
        @Override
        public void call(ConnectSocket socket, String event, Object... args) {
            if (args != null && args.length > 0 && LOGGER.isInfoEnabled()) {
                LOGGER.info("[" + event + "] - " + args[0]);
            }
        }
    };

    /**
     * A listener that will log all events at error level
     */
    public static final Listener ERROR_LOGGING = new Listener(){
        @Override
        public void call(ConnectSocket socket, String event, Object... args) {
            // Without a level check the message is always built; log4j still decides whether it is
            // written.
            if (args != null && args.length > 0) {
                LOGGER.error("[" + event + "] - " + args[0]);
            }
        }
    };

    /**
     * Chain two listeners together
     */
    public static Listener chain(final Listener first, final Listener second) {
        return new Listener() {
            @Override
            public void call(ConnectSocket socket, String event, Object... args) {
                // first always runs before second; if first throws, second is skipped.
                first.call(socket, event, args);
                second.call(socket, event, args);
            }
        };
    }

}
