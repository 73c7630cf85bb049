/*
 * Stand-in for the search engine's schema builder (the search engine is not rebuilt here): it edits
 * the DOM of a core's schema.xml, <schema><types/><fields/><uniqueKey/><copyField/>...</schema>.
 */
package com.datastax.bdp.search.solr.core.schema;

import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.solr.schema.TextField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemaBuilder {
    private final Document document;
    private final Element schema;

    /**
     * Starts from an existing schema.xml.
     */
    public SchemaBuilder(Document document) {
        this.document = document;
        this.schema = document.getDocumentElement();
    }

    /**
     * Starts an empty schema of the given name.
     */
    public SchemaBuilder(String name) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        schema = document.createElement("schema");
        schema.setAttribute("name", name);
        schema.setAttribute("version", "1.5");
        document.appendChild(schema);
    }

    private Element section(String name) {
        NodeList sections = schema.getElementsByTagName(name);
        if (sections.getLength() > 0)
            return (Element) sections.item(0);
        Element section = document.createElement(name);
        schema.appendChild(section);
        return section;
    }

    private static Element find(Element parent, String tag, String attribute, String value) {
        NodeList children = parent.getElementsByTagName(tag);
        for (int i = 0; i < children.getLength(); i++) {
            Element child = (Element) children.item(i);
            if (value.equals(child.getAttribute(attribute)))
                return child;
        }
        return null;
    }

    /**
     * Adds the field, and its type when the schema has no type of that name, unless a field of that
     * name is there already.
     */
    public void requestFieldIsAdded(FieldSpecification field) {
        Element types = section("types");
        if (find(types, "fieldType", "name", field.typeName) == null) {
            Element type = document.createElement("fieldType");
            type.setAttribute("name", field.typeName);
            type.setAttribute("class", field.type.getName());
            for (Map.Entry<String, String> attribute : field.extraTypeAttributes.entrySet())
                type.setAttribute(attribute.getKey(), attribute.getValue());
            if (TextField.class.isAssignableFrom(field.type)) {
                Element analyzer = document.createElement("analyzer");
                Element tokenizer = document.createElement("tokenizer");
                tokenizer.setAttribute("class", "solr.StandardTokenizerFactory");
                Element lowerCase = document.createElement("filter");
                lowerCase.setAttribute("class", "solr.LowerCaseFilterFactory");
                analyzer.appendChild(tokenizer);
                analyzer.appendChild(lowerCase);
                type.appendChild(analyzer);
            }
            types.appendChild(type);
        }
        Element fields = section("fields");
        String tag = field.dynamic ? "dynamicField" : "field";
        if (find(fields, tag, "name", field.name) == null) {
            Element element = document.createElement(tag);
            element.setAttribute("name", field.name);
            element.setAttribute("type", field.typeName);
            element.setAttribute("indexed", "true");
            element.setAttribute("stored", "true");
            element.setAttribute("multiValued", String.valueOf(field.multiValued));
            element.setAttribute("docValues", String.valueOf(field.docValues));
            fields.appendChild(element);
        }
    }

    public void removeField(String name) {
        remove(find(section("fields"), "field", "name", name));
    }

    public void addCopyField(String source, String dest) {
        Element copyField = document.createElement("copyField");
        copyField.setAttribute("source", source);
        copyField.setAttribute("dest", dest);
        schema.appendChild(copyField);
    }

    public void removeCopyField(String source, String dest) {
        NodeList copyFields = schema.getElementsByTagName("copyField");
        for (int i = copyFields.getLength() - 1; i >= 0; i--) {
            Element copyField = (Element) copyFields.item(i);
            if (source.equals(copyField.getAttribute("source")) && dest.equals(copyField.getAttribute("dest")))
                remove(copyField);
        }
    }

    private static void remove(Node node) {
        if (node != null)
            node.getParentNode().removeChild(node);
    }

    public Document build() {
        return document;
    }

    /**
     * @param uniqueKey the schema's unique key, e.g. "(a, b)" for a key of two columns
     */
    public Document build(String uniqueKey) {
        Element key = section("uniqueKey");
        key.setTextContent(uniqueKey);
        return document;
    }
}
