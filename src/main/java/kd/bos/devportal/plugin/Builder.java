/*
 * Callable that rebuilds runtime metadata for one id, typically on another thread. It returns a
 * one-entry map from id to error message, with an empty string on success.
 */
package kd.bos.devportal.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;

class Builder implements Callable<Map<String, String>> {
    private RequestContext requestContext;
    private String id;

    public Builder(RequestContext rc, String id) {
        this.requestContext = rc;
        this.id = id;
    }

    @Override
    public Map<String, String> call() throws Exception {
        // Installs a copy of the caller's context on the executing thread before any metadata
        // access.
        RequestContext.copyAndSet(requestContext);
        Map<String,String> map = new HashMap<>(1);
        String msg = "";
        try {
            MetadataDao.rebuildRuntimeMetaById(id);
        } catch (Exception e) {
            msg = e.getMessage();
        }
        map.put(id,msg);
        return map;
    }
}
