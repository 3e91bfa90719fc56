// Replacement for com.mob.tools' network helper: only its timeouts are used.
package com.mob.tools.network;

public class NetworkHelper {
    /** Timeouts in milliseconds. */
    public static class NetworkTimeOut {
        public int readTimout;
        public int connectionTimeout;
    }
}
