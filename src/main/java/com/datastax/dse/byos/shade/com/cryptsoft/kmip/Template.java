package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.ObjectType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Template is a non-recursive Template-Attribute without any names.
 * <p>
 * Template = Tag.Template &lt;ttlv.long&gt; Type.Structure {&lt;att.value&gt;+}
 * <br>
 * att.value = Att.value
 */
public class Template extends TTLV implements ManagedObject {

    /**
     * Holds the list exactly as passed. A list from Arrays.asList is fixed-size, so callers of
     * atts() cannot add to it.
     */
    private List<Att> attList;

    // Create a new KMIP-native Template with a list of Atts
    public Template(List<Att> atts) {
        this(Tag.Template, atts);
    }


    public Template(Tag tag, List<Att> atts) {
        super(tag, cat(atts));
        attList = atts;
    }

    public Template(Tag tag, Att... atts) {
        // A null array passes null on, unlike Template(Att...), which substitutes an empty list.
        this(tag, atts == null ? null : Arrays.asList(atts));
    }

    // Parse a KMIP-native Template
    public Template(Tag tag, TTLV ttlv) {
        super(tag, ttlv.split());
        // Any number of children is accepted, including none.
        ttlv.validate("Template", tag, Type.Structure, 0, -1);
        attList = new ArrayList<>();
        // Every child is parsed as an Att, because a Template carries no Names.
        for (int i = 0; i < split().size(); i++)
            attList.add(new Att(get(i)));
    }

    public Template(TTLV ttlv) {
        this(Tag.Template, ttlv);
    }


    // Convenience constructors

    public Template(Att att) {
        this(new Att[] {att});
    }

    public Template(Att... atts) {
        this(atts == null ? new ArrayList<Att>() : Arrays.asList(atts));
    }


    // === interface ManagedObject
    public ObjectType objectType() {
        return ObjectType.Template;
    }

    public TTLV ttlv() {
        return this;
    }


    public List<Att> atts() {
        return attList;
    }
}
