/*
 * Stand-in for the search engine's core request options (the search engine is not rebuilt here).
 */
package com.datastax.bdp.search.solr.core;

public class CassandraCoreRequestOptions {
    boolean distributed, recovery, deleteAll, reindex, generateResources, deleteDataDir, deleteResources;
    String coreOptionsYaml = "";

    public static class Builder {
        private final CassandraCoreRequestOptions options = new CassandraCoreRequestOptions();

        public Builder setDistributed(boolean distributed) {
            options.distributed = distributed;
            return this;
        }

        public Builder setRecovery(boolean recovery) {
            options.recovery = recovery;
            return this;
        }

        public Builder setDeleteAll(boolean deleteAll) {
            options.deleteAll = deleteAll;
            return this;
        }

        public Builder setReindex(boolean reindex) {
            options.reindex = reindex;
            return this;
        }

        public Builder setGenerateResources(boolean generateResources) {
            options.generateResources = generateResources;
            return this;
        }

        public Builder setDeleteDataDir(boolean deleteDataDir) {
            options.deleteDataDir = deleteDataDir;
            return this;
        }

        public Builder setDeleteResources(boolean deleteResources) {
            options.deleteResources = deleteResources;
            return this;
        }

        public Builder setCoreOptionsYamlFileString(String yaml) {
            options.coreOptionsYaml = yaml;
            return this;
        }

        public CassandraCoreRequestOptions build() {
            return options;
        }
    }
}
