/*
 * Stand-in for the fork-only geometry column types of the database: values are stored as
 * well-known binary and given in CQL as well-known text, e.g. 'POINT (1 2)'.
 */
package org.apache.cassandra.db.marshal;

import java.nio.ByteBuffer;

import org.apache.cassandra.cql3.Constants;
import org.apache.cassandra.cql3.Term;
import org.apache.cassandra.db.marshal.geometry.OgcGeometry;
import org.apache.cassandra.serializers.MarshalException;
import org.apache.cassandra.transport.ProtocolVersion;

public abstract class AbstractGeometricType<T extends OgcGeometry> extends AbstractType<T> {
    private final OgcGeometry.Serializer<T, ?> serializer;

    AbstractGeometricType(OgcGeometry.Serializer<T, ?> serializer) {
        super(ComparisonType.BYTE_ORDER);
        this.serializer = serializer;
    }

    @Override
    public ByteBuffer fromString(String source) throws MarshalException {
        return serializer.serialize(serializer.fromWellKnownText(source));
    }

    @Override
    public Term fromJSONObject(Object parsed) throws MarshalException {
        if (!(parsed instanceof String))
            throw new MarshalException("Expected well-known text, got " + parsed);
        return new Constants.Value(fromString((String) parsed));
    }

    @Override
    public String toJSONString(ByteBuffer buffer, ProtocolVersion protocolVersion) {
        return '"' + serializer.deserialize(buffer).toString() + '"';
    }

    @Override
    public OgcGeometry.Serializer<T, ?> getSerializer() {
        return serializer;
    }
}
