package com.datastax.bdp.dht.endpoint;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders by the wrapped comparator; elements it finds equal are ordered by a hash of the seed and
 * the element, so ties are broken the same way for the same seed.
 */
public class SeededComparator<T> implements Comparator<T> {
    private final Comparator<T> comparator;
    private final int seed;

    public SeededComparator(Comparator<T> comparator, int seed) {
        this.comparator = comparator;
        this.seed = seed;
    }

    @Override
    public int compare(T a, T b) {
        int result = comparator.compare(a, b);
        return result != 0 ? result : Integer.compare(Objects.hash(seed, a), Objects.hash(seed, b));
    }
}
