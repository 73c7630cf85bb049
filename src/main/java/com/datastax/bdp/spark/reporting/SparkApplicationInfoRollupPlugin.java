/*
 * Plugin declared to depend on the performance-objects and Spark plugins. It creates the Spark
 * application info table during schema setup and takes its enabled state from an injected bean.
 */
package com.datastax.bdp.spark.reporting;

import com.datastax.bdp.cassandra.metrics.PerformanceObjectsPlugin;
import com.datastax.bdp.plugin.AbstractPlugin;
import com.datastax.bdp.plugin.DsePlugin;
import com.datastax.bdp.plugin.SparkPlugin;
import com.datastax.bdp.plugin.perfomance.objects.PerformanceObjectsController;
import com.datastax.bdp.server.SystemInfo;
import com.datastax.bdp.spark.metrics.SparkApplicationInfoWriter$;
import com.datastax.dse.byos.shade.com.google.inject.Inject;

@DsePlugin(
        dependsOn = {PerformanceObjectsPlugin.class, SparkPlugin.class}
)
public class SparkApplicationInfoRollupPlugin extends AbstractPlugin {

    private final PerformanceObjectsController.SparkApplicationInfoBean bean;

    @Inject
    public SparkApplicationInfoRollupPlugin(final PerformanceObjectsController.SparkApplicationInfoBean bean) {
        this.bean = bean;
    }

    @Override
    public void setupSchema() {
        // Schema setup on a node that is not a Spark node throws rather than skipping, so such a
        // node fails at setup instead of running without the table.
        if (!SystemInfo.isSparkNode()) {
            throw new RuntimeException(
                    String.format("%s cannot be used in non-Spark node.",
                            SparkApplicationInfoRollupPlugin.class.getSimpleName())
            );
        }
        SparkApplicationInfoWriter$.MODULE$.createTable();
    }

    @Override
    public boolean isEnabled() {
        // Enablement is delegated entirely to the injected bean, so the plugin is on exactly when
        // the bean says it is.
        return bean.isEnabled();
    }
}
