package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.ObjectType;

/**
 * A KMIP managed object (a key, a secret, a template, ...) with its TTLV form.
 */
public interface ManagedObject {

    ObjectType objectType();

    TTLV ttlv();
}
