package com.datastax.bdp.util;

import java.net.InetAddress;

import org.apache.cassandra.utils.FBUtilities;

/**
 * The addresses of this node, by purpose.
 */
public final class Addresses {
    private Addresses() {
    }

    /**
     * The addresses the nodes use among themselves.
     */
    public static final class Internode {
        private Internode() {
        }

        /**
         * The address this node gives the others (broadcast_address, else listen_address).
         */
        public static InetAddress getBroadcastAddress() {
            return FBUtilities.getBroadcastAddress();
        }
    }
}
