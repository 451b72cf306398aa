package com.emc.documentum.rest.client.sample.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Documentum REST client library: a repository object, its properties and links. */
public class RestObject {
    private Map<String, Object> properties = new LinkedHashMap<>();
    private List<Map<String, String>> links = new ArrayList<>();

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The href of the link with this relation, or null. */
    public String getHref(LinkRelation relation) {
        for (Map<String, String> link : links) {
            if (relation.rel().equals(link.get("rel"))) {
                return link.get("href");
            }
        }
        return null;
    }
}
