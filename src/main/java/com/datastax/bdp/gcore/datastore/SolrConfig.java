package com.datastax.bdp.gcore.datastore;

/**
 * Allows us to get access to saved Solr configs and to generate an internal
 * config for our Solr index.
 */
public interface SolrConfig
{
  /**
   * Read the named schema.xml for the saved core.
   *
   * @param coreName The name of the saved core
   * @return The schema.xml XML for the index
   */
  public String readSchema(String coreName);

  /**
   * Generate a default core config.
   *
   * @param coreName The name of the core
   * @return The solrconfig.xml XML for the index
   */
  public String generateConfig(String coreName);
}
