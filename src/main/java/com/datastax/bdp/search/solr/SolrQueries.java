package com.datastax.bdp.search.solr;

import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;

/**
 * Escaping of Solr queries written inline into CQL.
 */
public final class SolrQueries
{
    /**
     * Escapes a string for a JSON string literal (quotes, backslashes, slashes, control characters).
     */
    public static final CharSequenceTranslator ESCAPE_JSON_FOR_CQL = new AggregateTranslator(
            new LookupTranslator(new String[][] { { "\"", "\\\"" }, { "\\", "\\\\" }, { "/", "\\/" } }),
            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE()),
            UnicodeEscaper.outsideOf(32, 0x7f));

    private SolrQueries()
    {
    }

    /**
     * Escapes a string for a CQL string literal: single quotes are doubled.
     */
    public static String escapeCqlChars(String value)
    {
        return value.replace("'", "''");
    }
}
