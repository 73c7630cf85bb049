/*
 * Supplies SharedData by delegating to an injected SharedDataFactory, passing the system flag and
 * keyspace given at construction and the short name of the dataspace annotation class.
 */
package com.datastax.bdp.gcore.shareddata;

import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import java.lang.annotation.Annotation;

import org.apache.commons.lang.ClassUtils;

public final class SharedDataProvider implements Provider<SharedData> {
    private final boolean system;
    private String keyspace;
    private final Class<? extends Annotation> dataspace;

    /**
     * The factory is field-injected, so calling get() before injection throws
     * NullPointerException.
     */
    @Inject
    SharedDataFactory factory;

    public SharedDataProvider(boolean system, String keyspace, Class<? extends Annotation> dataspace) {
        this.system = system;
        this.keyspace = keyspace;
        this.dataspace = dataspace;
    }

    public SharedData get() {
        // An annotation class named Foo in any package becomes "Foo", while a nested one becomes
        // "Outer.Foo".
        return factory.create(system, keyspace, ClassUtils.getShortClassName(dataspace));
    }

}
