/*
 * Translates between internal vertex, edge and property ids and the forms callers pass in: graph
 * elements, internal id objects, maps, lists, arrays and strings that spell out a map or a list.
 * The static toId and toListId methods turn internal ids into public maps or label-first lists,
 * and the static parse methods turn strings into string-valued maps or lists. VertexIdMapper
 * resolves a vertex label and converts each id component with that label's id property keys.
 * RelationIdMapper reads label, out-vertex and local id from a map and resolves the vertices
 * through its own VertexIdMapper, and Combined picks one of the two by input type. VertexIdMapper
 * returns null for any input it cannot read, and RelationIdMapper does so whenever one of its
 * argument checks fails.
 */
package com.datastax.bdp.graph.impl.element;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.id.ElementIdInternal;
import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.id.external.EdgeIdInternalImpl;
import com.datastax.bdp.graph.impl.element.relation.id.external.PropertyIdInternalImpl;
import com.datastax.bdp.graph.impl.element.relation.id.external.RelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdExternalGeneralImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdExternalStandardImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternalStandardImpl;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;
import com.datastax.bdp.graph.impl.schema.IdPropertyKeyImpl;
import com.datastax.bdp.graph.impl.schema.SchemaIdImpl;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.IdPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.tinkerpop.ElementHelper;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.base.Splitter;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterables;
import com.datastax.dse.byos.shade.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * Holds the schema used for label and key lookups, plus the forCondition flag that the vertex
 * mapper reads when converting id components.
 */
public abstract class ElementIdMapper
{

    protected SchemaInternal schema;
    /**
     * When true, VertexIdMapper converts each id component with convertCondition instead of
     * convert; convertMap calls convertCondition regardless of this flag.
     */
    private boolean forCondition;

    protected ElementIdMapper(SchemaInternal schema, boolean forCondition) {
        this.schema=schema;
        this.forCondition=forCondition;
    }

    public boolean isForCondition() {
        return forCondition;
    }

    /**
     * Takes internal vertex id and converts it into public compact id format,
     * Format looks like: {label=default, id0=1008629730, id1=0}
     */
    public static Map<String,Object> toId(final SchemaInternal schema, final VertexIdInternal vertexId) {
        // Resolves the vertex label from the id's label id and hands over the names of its id
        // property keys as a lazily transformed view.
        final VertexLabelInternal vLabel = schema.vertexLabel(vertexId.getVertexLabelId());
        return toId(vertexId, vLabel.name(), Iterables.transform(vLabel.idPropertyKeys(), idProp -> idProp.name()));
    }

    public static Map<String,Object> toId(final VertexIdInternal vertexId, final String vertexLabel, final Iterable<String> idPropertyKeyNames) {
        // The key names are checked here although only the general external form uses them; a
        // blank label or an empty name list throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(vertexLabel));
        Preconditions.checkArgument(!Iterables.isEmpty(idPropertyKeyNames));
        if (vertexId instanceof VertexIdInternalStandardImpl) {
            return new VertexIdExternalStandardImpl(vertexLabel, (VertexIdInternalStandardImpl)vertexId);
        } else {
            return new VertexIdExternalGeneralImpl(vertexLabel, idPropertyKeyNames, vertexId);
        }
    }

    public static List<Object> toListId(final VertexIdInternal vertexId, final String vertexLabel) {
        Preconditions.checkArgument(vertexId!=null && StringUtils.isNotBlank(vertexLabel));
        // Builds the label followed by each sub-id in order, so label person with sub-ids 5 and 0
        // gives [person, 5, 0]; the capacity is sized for exactly that.
        List<Object> idList = new ArrayList<>(1+vertexId.getSubIds().length);
        idList.add(vertexLabel);
        for (Object subId : vertexId.getSubIds()) idList.add(subId);
        return idList;
    }

    /**
     * Vertex strings split into entries on comma plus space; the Java form separates key and value
     * with '=', the Groovy form with ':'.
     */
    private static final Splitter.MapSplitter JAVA_VERTEXMAP_SPLITTER = Splitter.on(", ").trimResults().withKeyValueSeparator("=");
    private static final Splitter JAVA_VERTEXLIST_SPLITTER = Splitter.on(", ").trimResults();
    private static final Splitter.MapSplitter GROOVY_VERTEXMAP_SPLITTER = Splitter.on(", ").trimResults().withKeyValueSeparator(":");

    private static final String STANDARD_ID_SEPARATOR = ":";
    /**
     * Splits the standard compact form label:n:n..., which has one segment per standard id column
     * after the label.
     */
    private static final Splitter STANDARD_ID_SPLITTER = Splitter.on(STANDARD_ID_SEPARATOR).trimResults();

    public static Map<String,?extends Object> parseVertexMap(String vertexId) {
        vertexId = vertexId.trim();
        char first = vertexId.charAt(0);
        // A leading bracket of any of the three kinds removes the first character and the last
        // one, whatever the last one is.
        if (first=='[' || first=='(' || first=='{') {
            vertexId = vertexId.substring(1,vertexId.length()-1);
        }
        // The standard form is tried only when the colon count equals the number of standard id
        // columns; with two columns, person:12:0 has two colons and splits into three parts.
        if (StringUtils.countMatches(vertexId,STANDARD_ID_SEPARATOR)==ColumnDefinitions.STANDARD_IDS.size()) {
            //Check format
            List<String> components = STANDARD_ID_SPLITTER.splitToList(vertexId);
            int expectedElementCount = ColumnDefinitions.STANDARD_IDS.size()+1;
            Preconditions.checkState(components.size()==expectedElementCount);
            boolean isStandardId = true;
            // Every part after the label must parse as a long; a single failure sends the string
            // on to the map splitters below.
            for (int i = 1; i < expectedElementCount; i++) {
                try {
                    Long.parseLong(components.get(i));
                } catch (Exception ex) {
                    isStandardId = false;
                }
            }
            if (isStandardId) {
                // The first part is stored under the label accessor and each later part under its
                // standard column name, with the numbers kept as strings for later conversion.
                Map<String, String> result = new HashMap<>(expectedElementCount);
                result.put(T.label.getAccessor(),components.get(0));
                int i = 1;
                for (Column<?> col : ColumnDefinitions.STANDARD_IDS) {
                    result.put(col.name(),components.get(i++));
                }
                return result;
            }
        }
        // Any '=' selects the Java form, so {label=person, id=7} gives label person and id 7;
        // otherwise a ':' selects the Groovy form, and with neither the string is not a map.
        if (vertexId.contains("=")) return JAVA_VERTEXMAP_SPLITTER.split(vertexId);
        else if (vertexId.contains(":")) return GROOVY_VERTEXMAP_SPLITTER.split(vertexId);
        else return null;
    }

    public static List<Object> parseVertexList(String vertexId) {
        // The comma test runs before trimming and bracket removal, so a one-element list such as
        // [person] yields null, while [person, 7] gives the strings person and 7.
        if (vertexId.contains(",")) {
            vertexId = vertexId.trim();
            char first = vertexId.charAt(0);
            if (first=='[' || first=='(' || first=='{') {
                vertexId = vertexId.substring(1,vertexId.length()-1);
            }
            return Lists.newArrayList(JAVA_VERTEXLIST_SPLITTER.split(vertexId));
        } else return null;
    }


    /**
     * Takes internal edge or property id components and converts them into public compact id format,
     * Format looks like: {~label=lives, ~out_vertex={label=default, id0=1008629730, id1=0}, ~in_vertex={label=default, id0=1008629730, id1=1}, ~local_id=b11f5665-08f5-4ab7-8630-2a1cf77356b1}
     * @param inVertex the in-vertex for edges, null for properties
     */
    public static Map<String,Object> toId(final SchemaInternal schema,
                                          final VertexIdInternal outVertex,
                                          final RelationType relationType,
                                          final LocalRelationId localId,
                                          final @Nullable VertexIdInternal inVertex) {
        // Exactly one must hold: a property key with no in-vertex, or an edge label with one; both
        // or neither throws IllegalArgumentException.
        Preconditions.checkArgument(relationType.category().isPropertyKey() ^ inVertex!=null);
        Map<String,Object> result = new LinkedHashMap<>(4);
        result.put(TYPE_KEY,relationType.name());
        result.put(OUT_KEY,toId(schema,outVertex));
        if (inVertex!=null) result.put(IN_KEY,toId(schema,inVertex));
        result.put(LOCALID_KEY,localId.asUUID());
        return result;
    }

    public static UUID getLocalRelationId(Map relationId) {
        // Accepts the local id as a UUID or as a string in UUID form; a missing key, another type
        // or an unparsable string all give null.
        Object uuid = relationId.get(LOCALID_KEY);
        if(uuid != null) {
            if (uuid instanceof UUID) {
                return (UUID) uuid;
            } else if (uuid instanceof String) {
                try {
                    return UUID.fromString((String) uuid);
                } catch (Throwable ex) {}
            }
        }
        return null;
    }

    public static final String OUT_KEY = "~out_vertex";
    public static final String IN_KEY = "~in_vertex";
    public static final String LOCALID_KEY = "~local_id";
    public static final String TYPE_KEY = "~label";

    private static final List<String> RELATION_MAP_KEYS = Arrays.asList(TYPE_KEY,OUT_KEY,LOCALID_KEY);
    private static final String SPECIAL_CHARS = ":!~";
    private static final Splitter.MapSplitter JAVA_RELATIONMAP_SPLITTER = Splitter.on(", "+SPECIAL_CHARS).trimResults().withKeyValueSeparator(SPECIAL_CHARS+"=");
    private static final Splitter.MapSplitter GROOVY_RELATIONMAP_SPLITTER = Splitter.on(", "+SPECIAL_CHARS).trimResults().withKeyValueSeparator(SPECIAL_CHARS+":");

    public static Map<String,?extends Object> parseRelationMap(String relationId) {
        relationId = relationId.trim();
        char first = relationId.charAt(0);
        if (first=='[' || first=='(' || first=='{') {
            relationId = relationId.substring(1,relationId.length()-1);
        }
        // Splitting on comma, space and tilde keeps nested vertex maps intact as single values,
        // because their entries are separated without a tilde; it also strips the tilde from every
        // key but the first, which is restored below.
        String[] components = relationId.split(", ~");
        Map<String,String> result = new HashMap<>(components.length);
        for (String component : components) {
            // Key and value split at the first '=', or at the first ':' when there is none, so
            // out_vertex={label=default, id0=1} gives key out_vertex and the whole nested map
            // string as its value.
            int i = component.indexOf('=');
            if (i==-1) i = component.indexOf(':');
            Preconditions.checkArgument(i!=-1,"Invalid edge or property id: %s",relationId);
            String key = component.substring(0,i);
            String value = component.substring(i+1);
            if (!key.startsWith("~")) key = "~" + key;
            result.put(key,value);
        }
        // A repeated key keeps its last value; a missing label, out-vertex or local id throws
        // IllegalArgumentException.
        Preconditions.checkArgument(result.keySet().containsAll(RELATION_MAP_KEYS),"Invalid edge or property id: %s",relationId);
        return result;
    }

    public static Map<String,?extends Object> parseElementMap(String idString) {
        if (idString.contains(OUT_KEY) && idString.contains(LOCALID_KEY)) {
            return parseRelationMap(idString);
        } else {
            return parseVertexMap(idString);
        }
    }

    /**
     * As per the TinkerPop spec, the argument must be _either_ all Elements _or_ all not-Elements, so
     * you fail if some are, but not all, are Elements.
     */
    public static void verifyArgsMustBeEitherIdorElement(final Object... ids) {
        // An empty argument list throws IllegalArgumentException; one Vertex plus one string
        // counts 1 element of 2 and throws the TinkerPop id-or-element exception, while two
        // strings pass.
        Preconditions.checkArgument(ids.length>0);
        int numElements = 0;
        for (int i=0; i<ids.length; i++)
            if (ids[i] instanceof Element) numElements++;

        if (numElements>0 && numElements<ids.length) {
            throw Graph.Exceptions.idArgsMustBeEitherIdOrElement();
        }
    }

    public final Map<String,Object> convertMap(final Map<String,Object> input) {
        // Works on a copy, so the caller's map is left unchanged. Each value is converted by the
        // property key of the same name; the label and id entries, which name no key, stay as given.
        final Map<String,Object> converted = new HashMap<>(input);
        converted.replaceAll((k,v) -> schema.propertyKey(k) == null ? v : schema.propertyKey(k).convertCondition(v));
        return converted;
    }

    /**
     * Resolves vertex ids as a Function, returning null when the input is null or cannot be read
     * as an id of a vertex label in the schema.
     */
    public static class VertexIdMapper extends ElementIdMapper implements Function<Object,VertexIdInternal>
    {

        public VertexIdMapper(SchemaInternal schema, boolean forCondition) {
            super(schema, forCondition);
        }

        @Override
        public VertexIdInternal apply(final Object o) {
            return getVertexId(o);
        }

        private VertexIdInternal getVertexId(Object id) {
            if (null == id) return null;

            // A DsegVertex supplies its assigned id directly; any other Element is replaced by its
            // id value and resolved from that.
            if (id instanceof DsegVertex) return ((DsegVertex) id).assignedId();
            if (id instanceof Element) id = ((Element)id).id();
            if (id instanceof VertexIdInternal) return (VertexIdInternal)id;

            try {
                Map<String, Object> map = null;
                List<Object> idList = null;
                if (id instanceof String) {
                    //Check if this is a serialized Map or List String
                    map = (Map)parseVertexMap((String)id);
                    // Both parsers run on the same string; when the map parse succeeds, the map
                    // branch below rebuilds idList and the list result is dropped, so
                    // {label=person, id=7} is read as a map.
                    idList = parseVertexList((String)id);
                }
                if (id instanceof Map) {
                    // Only Map inputs pass through convertMap; maps parsed from strings keep
                    // string values until the id keys convert them below.
                    map = convertMap((Map) id);
                }
                if (id instanceof List) {
                    idList = (List)id;
                } else if (id instanceof Object[]) {
                    idList = Arrays.asList((Object[])id);
                } else if (map != null) {
                    String label = ElementHelper.getVertexLabel(map, null);
                    Preconditions.checkArgument(StringUtils.isNotBlank(label), "Invalid vertex id, does not contain label: %s", id);
                    VertexLabelInternal vlabel = schema.vertexLabel(label);
                    Preconditions.checkArgument(vlabel!=null, "Unrecognized vertex label in vertex id: %s", label);
                    //See if we can find all id property keys
                    idList = new ArrayList<>(vlabel.idPropertyKeys().size() + 1);
                    idList.add(vlabel);
                    for (IdPropertyKeyInternal idPropKey : vlabel.idPropertyKeys()) {
                        Object value = map.get(idPropKey.name());
                        Preconditions.checkArgument(value != null, "No value specified for id property key: %s", idPropKey);
                        idList.add(value);
                    }
                }
                Preconditions.checkArgument(idList!=null && idList.size()>1, "Unrecognized vertex id: %s", id);

                VertexLabelInternal vlabel;
                Object vLabelObj = idList.get(0);
                // The first entry may be a resolved label, a numeric schema id narrowed with
                // intValue, a schema id object, or anything else, which is looked up by its string
                // form as a label name.
                if (vLabelObj instanceof VertexLabelInternal) {
                    vlabel = (VertexLabelInternal) vLabelObj;
                } else if (vLabelObj instanceof Number) {
                    vlabel = schema.vertexLabel(new SchemaIdImpl(((Number) vLabelObj).intValue()));
                } else if (vLabelObj instanceof SchemaIdInternal) {
                    vlabel = schema.vertexLabel((SchemaIdInternal) vLabelObj);
                } else {
                    vlabel = schema.vertexLabel(String.valueOf(vLabelObj));
                }

                Preconditions.checkArgument(vlabel != null, "Unrecognized vertex label in vertex id: %s", vLabelObj);
                Set<? extends IdPropertyKey> idKeys = vlabel.idPropertyKeys();
                Object[] idComponents = new Object[idKeys.size()];

                // For example, a label with two id property keys needs idList of size 3.
                Preconditions.checkArgument(idList.size()==idComponents.length+1, "Invalid number of id components; expected [%s] but given [%s] for vertex id: %s", idComponents.length, idList.size()-1, id);
                Iterator<? extends IdPropertyKey> idKeyIterator = idKeys.iterator();
                // Components are matched to id keys by position, so list inputs must follow the
                // key set's iteration order; each key is cast to IdPropertyKeyImpl.
                for (int i = 0; i < idComponents.length; i++) {
                    IdPropertyKeyImpl idKey = (IdPropertyKeyImpl) idKeyIterator.next();
                    Preconditions.checkArgument(idList.get(i + 1) != null, "Invalid id since idComponent for [%s] at position [%s] is null in vertex id: %s", idKey, i, id);
                    // This is the only place the forCondition flag changes what this mapper
                    // produces.
                    idComponents[i] = isForCondition() ? idKey.convertCondition(idList.get(i + 1)) : idKey.convert(idList.get(i + 1));
                }

                return VertexIdInternal.of(vlabel, idComponents);
            } catch (Throwable ex) {
                //If we couldn't interpret it as an id, then it's not a vertex
                return null;
            }
        }

    }

    /**
     * Resolves edge and property ids; its checks throw IllegalArgumentException on bad input,
     * which apply turns into null.
     */
    public static class RelationIdMapper extends ElementIdMapper implements Function<Object,RelationId>
    {

        private final VertexIdMapper vertexIdMapper;

        public RelationIdMapper(SchemaInternal schema, boolean forCondition) {
            super(schema, forCondition);
            vertexIdMapper = new VertexIdMapper(schema, forCondition);
        }

        @Override
        public RelationId apply(Object id) {
            if (null == id) return null;
            try {
                if(id instanceof DsegRelation) return ((DsegRelation) id).assignedId();
                if (id instanceof Element) id = ((Element)id).id();
                if (id instanceof RelationId) return (RelationId)id;

                Map<String, Object> map = null;
                if (id instanceof String) {
                    //Check if this is a serialized Map String
                    map = (Map)parseRelationMap((String)id);
                }
                if (id instanceof Map) {
                    map = convertMap((Map) id);
                }
                Preconditions.checkArgument(map != null, "Invalid edge or property id: %s", id);
                // The out-vertex value may be a nested map or, after string parsing, the nested
                // map's string form; the vertex mapper accepts either.
                VertexIdInternal outVertex = vertexIdMapper.apply(map.get(OUT_KEY));
                Preconditions.checkArgument(outVertex != null, "Missing or invalid out-vertex in id: %s", id);
                // The local id goes through the schema's implicit local-relation-id key and is
                // then cast to UUID.
                UUID localId = (UUID) schema.implicits().localRelationId().convert(map.get(LOCALID_KEY));
                // The presence of an in-vertex key decides the kind: with it the label is looked
                // up as an edge label, without it as a property key.
                if (map.containsKey(IN_KEY)) {
                    EdgeLabelInternal edgeLabel = schema.edgeLabel(String.valueOf(map.get(TYPE_KEY)));
                    Preconditions.checkArgument(edgeLabel != null, "Invalid edge label in id: %s", id);
                    VertexIdInternal inVertex = vertexIdMapper.apply(map.get(IN_KEY));
                    Preconditions.checkArgument(inVertex != null, "Missing or invalid in-vertex in id: %s", id);
                    return new EdgeIdInternalImpl(outVertex, edgeLabel, localId, inVertex);
                } else {
                    PropertyKeyInternal propertyKey = schema.propertyKey(String.valueOf(map.get(TYPE_KEY)));
                    Preconditions.checkArgument(propertyKey != null, "Invalid property key in id: %s", id);
                    return new PropertyIdInternalImpl(outVertex, propertyKey, localId);
                }
            } catch (IllegalArgumentException ex) {
                //If we can't parse as relation id, it is not a relation
                return null;
            }
        }
    }

    /**
     * Dispatches any id or element to a vertex or relation mapper, both built from the same schema
     * and forCondition flag.
     */
    public static class Combined implements Function<Object,ElementIdInternal>
    {

        private final VertexIdMapper vertexMapper;
        private final RelationIdMapper relationMapper;

        public Combined(SchemaInternal schema, boolean forCondition) {
            vertexMapper = new VertexIdMapper(schema, forCondition);
            relationMapper = new RelationIdMapper(schema, forCondition);
        }

        @Override
        public ElementIdInternal apply(final Object o) {
            if (null == o) return null;
            // Relation-shaped objects go to the relation mapper and vertex-shaped ones, arrays and
            // lists to the vertex mapper, before any string handling.
            if (o instanceof DsegRelation || o instanceof Edge || o instanceof VertexProperty || o instanceof RelationId) return relationMapper.apply(o);
            if (o instanceof VertexIdInternal || o instanceof Vertex || o.getClass().isArray() || o instanceof List) return vertexMapper.apply(o);
            if (o instanceof Map) {
                // A map counts as a relation id only if it has an out-vertex key; otherwise it is
                // read as a vertex id.
                if (((Map)o).containsKey(OUT_KEY)) {
                    return relationMapper.apply(o);
                } else {
                    return vertexMapper.apply(o);
                }
            }
            //If it is a String we distinguish vertices and relations via ~out_vertex property which should always be specified for relations
            String idString = String.valueOf(o);
            // The string needs both the out-vertex and the local-id key names to reach the
            // relation mapper; one of them alone sends it to the vertex mapper.
            if (idString.contains(OUT_KEY) && idString.contains(LOCALID_KEY)) {
                return relationMapper.apply(idString);
            } else {
                return vertexMapper.apply(idString);
            }
        }

    }

}
