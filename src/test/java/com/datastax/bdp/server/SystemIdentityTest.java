/*
 * Gets objects from the started node's injector and checks that the system identifier carries the
 * host id that Cassandra's storage service reports. It also checks that Context and SystemContext
 * resolve to one instance, and that the max_query_queue graph option from the settings file
 * reaches that context.
 */
package com.datastax.bdp.server;

import com.datastax.bdp.config.DseConfig;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.context.identifiers.SystemIdentifier;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;

import org.apache.cassandra.service.StorageService;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class SystemIdentityTest {
    @Test
    public void theNodesSystemIdentifierCarriesTheHostId() {
        DseDaemon node = TestNode.start();
        SystemIdentifier identifier = node.injector.getInstance(SystemIdentifier.class);
        assertEquals(StorageService.instance.getLocalHostId(), identifier.getHostId().toString());
        // one system context for the node, with the settings file's graph options
        Context context = node.injector.getInstance(Context.class);
        // assertSame: the injector hands out the same object for both types.
        assertSame(node.injector.getInstance(SystemContext.class), context);
        assertEquals(10000, DseConfig.getGraphOptions().get("max_query_queue"));
        // The same value read through the context's typed definition; the cast unboxes it for the
        // int comparison.
        assertEquals(10000, (int) context.get(ConfigurationDefinitions.MAX_QUERY_QUEUE));
    }
}
