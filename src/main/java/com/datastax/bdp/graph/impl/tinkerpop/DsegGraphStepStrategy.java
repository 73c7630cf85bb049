/*
 * Rewrites traversals that begin with a vertex scan without ids followed by a has-step. The start
 * step is swapped for a DsegGraphStep, then each following has-step whose conditions all qualify
 * is merged into it and removed. One shared instance is exposed, since the strategy holds no
 * state.
 */
package com.datastax.bdp.graph.impl.tinkerpop;

import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.filter.HasStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;

/**
 * Replaces a traversal's leading step over all vertices and the has-steps after it that the graph
 * query takes (labels, and keys with eq or within) with a {@link DsegGraphStep}, so that they are read
 * through the indexes.
 */
public final class DsegGraphStepStrategy extends AbstractTraversalStrategy<TraversalStrategy.ProviderOptimizationStrategy>
        implements TraversalStrategy.ProviderOptimizationStrategy {

    private static final DsegGraphStepStrategy INSTANCE = new DsegGraphStepStrategy();

    private DsegGraphStepStrategy() {
    }

    public static DsegGraphStepStrategy instance() {
        return INSTANCE;
    }

    @Override
    public void apply(Traversal.Admin<?, ?> traversal) {
        Step<?, ?> start = traversal.getStartStep();
        // Left alone are steps that are not start steps, edge scans, scans by id, and starts not
        // followed by a has-step, such as g.V(1).has(...) or g.V().out().
        if (!(start instanceof GraphStep) || !((GraphStep) start).isStartStep() || !((GraphStep) start).returnsVertex()
            || ((GraphStep) start).getIds().length > 0 || !(start.getNextStep() instanceof HasStep))
            return;
        DsegGraphStep<?, ?> step = new DsegGraphStep<>((GraphStep) start);
        TraversalHelper.replaceStep((Step) start, step, traversal);
        Step<?, ?> next = step.getNextStep();
        // A has-step is taken whole or not at all. One unsupported condition, such as has("age",
        // gt(3)), ends the loop and leaves that step and every later one in place.
        while (next instanceof HasStep && ((HasStep<?>) next).getHasContainers().stream().allMatch(DsegGraphStep::supports)) {
            ((HasStep<?>) next).getHasContainers().forEach(step::addHasContainer);
            // The removed step's labels move to the new step, so as() names still resolve.
            TraversalHelper.copyLabels(next, step, false);
            traversal.removeStep(next);
            // This is read again after each removal, because the step after the new one is now
            // whatever followed the removed step.
            next = step.getNextStep();
        }
    }
}
