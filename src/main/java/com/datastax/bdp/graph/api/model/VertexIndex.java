/*
 * Declares a schema index on one vertex label over a set of indexed property keys, with a storage
 * type of Materialized, Secondary or Search and a uniqueness flag. Builder picks the type and the
 * keys in any order, and the chain ends with add(), which returns the resulting VertexIndex.
 * remove() and removePropertyKey() act on an index that already exists.
 */
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Identified;
import com.datastax.bdp.graph.api.Named;

import java.util.Set;

public interface VertexIndex extends Named, Identified {

    public enum Type {
        Materialized, Secondary, Search
    }

    /**
     * Options attached to an indexed key; implementations supply their own text through describe()
     * and say whether that text is left out.
     */
    public interface IndexOption {
        String describe();

        boolean isDescriptionSuppressed();

        public enum Text {
            FULLTEXT, STRING
        }
    }
    
    Set<? extends IndexedPropertyKey> propertyKeys();

    Type getType();

    boolean isUnique();
    
    /**
     * Returns the vertex label this index is defined for.
     * 
     */
    VertexLabel vertexLabel();
    
    public interface Builder {
        
        public Builder type(Type type);
        
        /**
         * search(), materialized() and secondary() only delegate to type(Type), so an
         * implementation that overrides type() serves all three shorthands.
         */
        default Builder search() {
            return type(Type.Search);
        }
        
        default Builder materialized() {
            return type(Type.Materialized);
        }
        
        default Builder secondary() {
            return type(Type.Secondary);
        }
        
        public Builder byPropertyKey(String key);        
        public Builder byPropertyKeyAsText(String key, IndexOption.Text option);        
        public Builder byPropertyKeyAsStringAndText(String key);
        public Builder byPropertyKeyWithError(String key, Double maxDistErr, Double distErrPct);
        
        Builder ifNotExists();
        Builder unique();
        
        /**
         * Terminal call of the chain; each earlier builder call returns a Builder, so nothing is
         * produced until add().
         */
        VertexIndex add();
    }

    void remove();
    
    /**
     * Removes the property key from this index.
     *
     * @param name Name of the property key to be removed
     */
    void removePropertyKey(String name);

}
