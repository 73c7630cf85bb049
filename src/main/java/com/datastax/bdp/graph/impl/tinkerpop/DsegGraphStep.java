/*
 * Stands in for a traversal's leading vertex step. It copies the replaced step's traversal, return
 * class, ids and labels, and collects the has-conditions handed over by the strategy. When
 * iterated, it builds a graph query from those conditions on the current transaction. Each
 * condition becomes a label restriction or a key restriction, with eq mapped to Cmp.eq and within
 * to Contain.within, and the query's vertices become the step's elements.
 */
package com.datastax.bdp.graph.impl.tinkerpop;

import com.datastax.bdp.graph.api.property.Cmp;
import com.datastax.bdp.graph.api.property.Contain;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.DseGraphTransaction;
import com.datastax.bdp.graph.impl.DsegTransactionImpl;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * A start step over the graph's vertices that reads them through the graph query of the calling
 * thread's transaction, with the label and key conditions folded into it.
 */
public class DsegGraphStep<S, E extends Element> extends GraphStep<S, E> implements HasContainerHolder {

    /**
     * The strategy fills this list before iteration. It is read only when the iterator is built.
     */
    private final List<HasContainer> hasContainers = new ArrayList<>();

    public DsegGraphStep(GraphStep<S, E> original) {
        super(original.getTraversal(), original.getReturnClass(), original.isStartStep(), original.getIds());
        original.getLabels().forEach(this::addLabel);
        // GraphStep iterates whatever this supplier returns, so vertices() runs when the step
        // first produces elements.
        setIteratorSupplier(this::vertices);
    }

    /**
     * Whether the graph query takes the condition: the label or a property key, with eq or within.
     */
    static boolean supports(HasContainer hasContainer) {
        String key = hasContainer.getKey();
        // Keys beginning with "~" are refused unless they equal the label accessor. A within
        // condition must carry a Collection: within("a", "b") passes, while a within holding a
        // single object stays in its has-step.
        return (key.equals(T.label.getAccessor()) || !key.startsWith("~"))
               && (hasContainer.getBiPredicate() == Compare.eq
                   || (hasContainer.getBiPredicate() == Contains.within && hasContainer.getValue() instanceof Collection));
    }

    private Iterator<E> vertices() {
        // The traversal must be bound to a graph, since get() throws on an empty Optional. The
        // transaction is fetched each time the iterator is built.
        DsegTransactionImpl tx = ((DseGraphTransaction) getTraversal().getGraph().get().tx()).current();
        GraphQueryBuilder query = tx.query();
        for (HasContainer hasContainer : hasContainers) {
            // Only eq and within reach this point, because supports admitted nothing else, so
            // anything that is not eq maps to within.
            DsegPredicate predicate = hasContainer.getBiPredicate() == Compare.eq ? Cmp.eq : Contain.within;
            if (hasContainer.getKey().equals(T.label.getAccessor()))
                query.labels(predicate == Cmp.eq ? Collections.singleton((String) hasContainer.getValue()) : (Collection<String>) hasContainer.getValue());
            else
                query.has(hasContainer.getKey(), predicate, hasContainer.getValue());
        }
        // The raw cast serves the vertices as E; the strategy installs this step only in place of
        // a start step that returns vertices.
        return (Iterator) query.vertices(tx);
    }

    @Override
    public List<HasContainer> getHasContainers() {
        // Callers get a read-only view; conditions are added only through addHasContainer.
        return Collections.unmodifiableList(hasContainers);
    }

    @Override
    public void addHasContainer(HasContainer hasContainer) {
        hasContainers.add(hasContainer);
    }

    @Override
    public String toString() {
        return StringFactory.stepString(this, returnClass.getSimpleName().toLowerCase(), Arrays.toString(ids), hasContainers);
    }
}
