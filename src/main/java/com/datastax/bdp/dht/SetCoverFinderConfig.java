package com.datastax.bdp.dht;

/** How a routing plan's cover is found: the finder's kind and its parameter. */
public class SetCoverFinderConfig {
    private final SetCoverFinder.Kind kind;
    private final int parameter;

    public SetCoverFinderConfig(SetCoverFinder.Kind kind, int parameter) {
        this.kind = kind;
        this.parameter = parameter;
    }

    public SetCoverFinder.Kind getKind() {
        return kind;
    }

    public int getParameter() {
        return parameter;
    }
}
