package com.datastax.bdp.graph.impl.query;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link Iterator} that controls its inner iterator based on a
 * current limit and max limit of the iterator. Clients must
 * override {@link #getNewIterator(int)} to define how an iterator
 * with a new limit should be generated.
 */
public abstract class LimitAdjustingIterator<R> implements Iterator<R> {

    private final int maxLimit;

    private int currentLimit;
    private int count;
    private Iterator<R> iter;

    public LimitAdjustingIterator(int maxLimit, int currentLimit) {
        Preconditions.checkArgument(currentLimit > 0 && maxLimit > 0, "Invalid limits: current [%s], max [%s]", currentLimit, maxLimit);
        this.currentLimit = currentLimit;
        this.maxLimit = maxLimit;
        this.count = 0;
        this.iter = null;
    }

    public abstract Iterator<R> getNewIterator(int limit);

    @Override
    public boolean hasNext() {
        if (iter == null) {
            iter = getNewIterator(currentLimit);
        }

        // Below the current limit, the inner iterator decides. If it runs out early, the limit is
        // never raised. At the limit, iteration either stops at maxLimit or the limit doubles,
        // capped at maxLimit: with max 30, 10 becomes 20, then 30.
        if (count < currentLimit) {
            return iter.hasNext();
        } else if (count >= maxLimit) {
            return false;
        } else {
            currentLimit = (int) Math.min(maxLimit, Math.round(currentLimit * 2.0));
            iter = getNewIterator(currentLimit);
            // The new iterator starts from the beginning, so the count elements already returned
            // are skipped. Each new iterator must yield the same order for this to work.
            for (int i = 0; i < count; i++) {
                iter.next();
            }
            Preconditions.checkState(count < currentLimit, "%s vs %s | %s", count, currentLimit, maxLimit);
            return hasNext();
        }
    }

    @Override
    public R next() {
        if (!hasNext()) throw new NoSuchElementException();
        count++;
        return iter.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
