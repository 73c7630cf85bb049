/*
 * Jackson module used to read and write schema objects. It maps schema interfaces to concrete
 * classes so fields declared with interface types can be deserialized. It also writes value types
 * as their name string and reads them back through BasicValueTypeInternal.valueOf.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.BasicValueTypeInternal;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.VertexPartition;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

public class SchemaModule extends SimpleModule
{
    public SchemaModule()
    {
        // These mappings let Jackson create fields declared with an interface type, such as the
        // propertyKeys set in RelationIndexImpl, using the named implementation class.
        addAbstractTypeMapping(IndexedPropertyKeyInternal.class, IndexedPropertyKeyImpl.class);
        addAbstractTypeMapping(EdgeIndexInternal.class, EdgeIndexImpl.class);
        addAbstractTypeMapping(PropertyIndexInternal.class, PropertyIndexImpl.class);
        addAbstractTypeMapping(VertexPartition.class, VertexPartitionImpl.class);

        addSerializer(ValueTypeInternal.class, new JsonSerializer<ValueTypeInternal>()
        {
            @Override
            public void serialize(ValueTypeInternal value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
            {
                // Only basic value types round-trip; any other implementation is rejected when
                // writing, so it never reaches the JSON.
                if (value instanceof BasicValueTypeInternal)
                {
                    // Written as a plain JSON string: a type whose name() is X becomes "X".
                    jgen.writeObject(value.name());
                }
                else
                    throw new UnsupportedOperationException("Custom value types are not currently supported");
            }
        });

        addDeserializer(ValueTypeInternal.class, new JsonDeserializer<ValueTypeInternal>()
        {
            @Override
            public ValueTypeInternal deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
            {
                // Mirrors the serializer by reading the stored name string and looking up the
                // basic type with that name.
                return BasicValueTypeInternal.valueOf(jp.readValueAs(String.class));
            }
        });
    }
}
