package com.emc.documentum.rest.client.sample.model;

import java.util.List;
import java.util.Map;

/** Stand-in for the Documentum REST client library: a type with its properties, its own and its parents'. */
public class RestType {
    private String name;
    private String category;
    private String parent;
    private String sharedParent;
    private List<Map<String, Object>> properties;

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getParent() {
        return parent;
    }

    public String getSharedParent() {
        return sharedParent;
    }

    public List<Map<String, Object>> getProperties() {
        return properties;
    }
}
