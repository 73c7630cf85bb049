package com.datastax.bdp.server;

import java.io.IOException;

public interface CFSOps {
    /**
     * Repairs all the filesystem blocks.
     *
     * @throws IOException
     */
    String repairCfs(String filesystem) throws IOException;

    /**
     * Unlike repairCfs, this declares no checked exception; its outcome comes back only as the
     * returned string.
     */
    String checkCfs(String filesystem);
}
