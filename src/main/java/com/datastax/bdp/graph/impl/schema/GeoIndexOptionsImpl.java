/*
 * Holds the precision settings of a geo search index: a maximum distance error and a distance
 * error percentage. Both may be null, which means unset. describe() adds a ".withError(...)"
 * suffix only when at least one is set. Two instances are equal when both values match. The class
 * also checks once whether the JTS geometry library is on the classpath.
 */
package com.datastax.bdp.graph.impl.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Jackson ignores JSON properties with these names, so documents that still carry them can be
 * read; their values are dropped.
 */
@JsonIgnoreProperties({"minX", "minY", "maxX", "maxY", "isGeo"})
public final class GeoIndexOptionsImpl implements IndexOptionInternal.GeoInternal {
    // Evaluated once when the class initializes, by trying to load a JTS class by name.
    public static final boolean JTS_PRESENT = jtsPresent();

    private static boolean jtsPresent() {
        try {
            Class.forName("com.vividsolutions.jts.JTSVersion");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @JsonProperty
    private Double maxDistErr = null;
    @JsonProperty
    private Double distErrPct = null;

    // Used by Jackson; both settings start as null.
    GeoIndexOptionsImpl() {
    }

    public GeoIndexOptionsImpl(@Nullable Double maxDistErr, @Nullable Double distErrPct) {
        this.maxDistErr = maxDistErr;
        this.distErrPct = distErrPct;
    }

    // With both settings null, describe() returns an empty string.
    public static GeoIndexOptionsImpl ofDefault() {
        return new GeoIndexOptionsImpl(null, null);
    }

    // The setters change this instance in place and return it for chaining; since equals and
    // hashCode use these fields, changing an instance already held in a hash set changes its hash.
    public GeoIndexOptionsImpl setMaxDistErr(Double maxDistErr) {
        this.maxDistErr = maxDistErr;
        return this;
    }

    public GeoIndexOptionsImpl setDistErrPct(Double distErrPct) {
        this.distErrPct = distErrPct;
        return this;
    }

    @Override
    public Double distErrPct() {
        return distErrPct;
    }

    @Override
    public Double maxDistErr() {
        return maxDistErr;
    }

    private boolean hasPrecisionConfigs() {
        return distErrPct != null || maxDistErr != null;
    }

    @Override
    public String describe() {
        // Example: maxDistErr 0.5 and distErrPct null give ".withError(0.5, null)"; with both null
        // the result is "".
        return hasPrecisionConfigs() ? ".withError(" + describePrecisionConfigs() + ")" : "";
    }

    private String describePrecisionConfigs() {
        return maxDistErr + ", " + distErrPct;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes matches instanceof here because the class is final.
        if (o == null || getClass() != o.getClass()) return false;
        GeoIndexOptionsImpl that = (GeoIndexOptionsImpl) o;
        return Objects.equals(maxDistErr, that.maxDistErr) &&
                Objects.equals(distErrPct, that.distErrPct);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxDistErr, distErrPct);
    }
}
