package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TemplateAttribute is a Template/Attribute combination consisting of any
 * number of Names followed by any number of Attributes.
 * <p>
 * Template-Attribute = Tag.Template-Attribute &lt;ttlv.long&gt; Type.Structure {&lt;att.value&gt;+}
 * <br>
 * att.value = Name.value Tag.Name || Att.value (other attributes)
 */
public class TemplateAttribute extends TTLV  {

    private List<Name> nameList;
    private List<Att> attList;

    // Create a new KMIP-native Template-Attributes
    public TemplateAttribute(List<Name> names, List<Att> atts) {
        this(Tag.TemplateAttribute, names, atts);
    }

    // Create a new KMIP-native Template-Attributes with a custom root tag
    public TemplateAttribute(Tag tag, List<Name> names, List<Att> atts) {
        super(tag, cat(names, atts));
        // Null inputs become empty lists for the accessors, while cat() still receives the
        // original nulls.
        nameList = names == null ? new ArrayList<Name>() : names;
        attList = atts == null ? new ArrayList<Att>() : atts;
    }

    // Parse a KMIP-native Template-Attribute from a Template containing optional Names and Attributes
    public TemplateAttribute(TTLV template) {
        this(Tag.TemplateAttribute, template);
    }

    // Parse a KMIP-native Template-Attribute with a custom root tag
    public TemplateAttribute(Tag templateTag, TTLV template) {
        super(templateTag, template.split());

        template.validate("Template-Attribute", templateTag, Type.Structure, 0, -1);

        nameList = new ArrayList<>();
        attList = new ArrayList<>();

        int i = 0;
        // Names come only from the leading run of Name children. Once a non-Name appears, every
        // later child is parsed as an Att, including a later Name.
        while (i < split().size() && get(i).getTag() == Tag.Name)
            nameList.add(new Name(get(i++)));
        while (i < split().size())
            attList.add(new Att(get(i++)));
    }



    // Convenience constructors

    public TemplateAttribute(Att att) {
        this(new Att[] {att});
    }

    public TemplateAttribute(Att... atts) {
        // A null Att array reaches the main constructor as a null list, so names() and atts() both
        // return empty lists.
        this(null, atts == null ? null : Arrays.asList(atts));
    }

    public TemplateAttribute(Name[] names, Att... atts) {
        // Either array may be null; each null becomes an empty list in the accessors.
        this(names == null ? null : Arrays.asList(names), atts == null ? null : Arrays.asList(atts));
    }


    public List<Name> names() {
        return nameList;
    }

    public List<Att> atts() {
        return attList;
    }
}
