package com.emc.documentum.rest.client.sample.model;

import java.util.Map;

/** Stand-in for the Documentum REST client library: the service's home document. */
public class HomeDocument {
    private Map<String, Object> resources;

    public Map<String, Object> getResources() {
        return resources;
    }
}
