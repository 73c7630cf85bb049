/*
 * Reads a saved core's stored schema.xml resource and decodes its bytes to text. It also builds a
 * solrconfig.xml from default auto-core options.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.search.solr.core.CassandraAutoCoreOptions;
import com.datastax.bdp.search.solr.core.CassandraAutoCoreUtils;
import com.datastax.bdp.search.solr.core.SolrCoreResourceManager;

import java.nio.charset.CharacterCodingException;

import org.apache.cassandra.utils.ByteBufferUtil;

/**
 * Allows us to get access to saved Solr configs and to generate an internal
 * config for our Solr index.
 */
public class SolrConfigImpl implements SolrConfig
{
  @Override
  public String readSchema(String coreName)
  {
    try
    {
      return ByteBufferUtil.string(SolrCoreResourceManager.getInstance()
                                                          .readResource(coreName, "schema.xml"));
    }
    catch (CharacterCodingException e)
    {
      // A decoding failure becomes an AssertionError, which handlers that catch Exception will not
      // intercept.
      throw new AssertionError(e);
    }
  }

  @Override
  public String generateConfig(String coreName)
  {
    try
    {
      return CassandraAutoCoreUtils.generateConfig(coreName, new CassandraAutoCoreOptions());
    }
    catch (Exception e)
    {
      // Every exception raised during generation is rethrown as an AssertionError with the cause
      // attached.
      throw new AssertionError("Error creating solr config for Graph index:", e);
    }
  }
}
