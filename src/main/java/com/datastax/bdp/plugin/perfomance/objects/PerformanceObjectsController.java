package com.datastax.bdp.plugin.perfomance.objects;

import com.datastax.bdp.config.DseConfig;
import com.datastax.dse.byos.shade.com.google.inject.Singleton;

/**
 * The switches of the performance objects.
 */
public class PerformanceObjectsController {

    /**
     * Whether the Spark applications' information is kept; from the node's settings.
     */
    @Singleton
    public static class SparkApplicationInfoBean {
        private final boolean enabled = DseConfig.isSparkApplicationInfoEnabled();

        public boolean isEnabled() {
            return enabled;
        }
    }
}
