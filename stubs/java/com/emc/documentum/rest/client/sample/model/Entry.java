package com.emc.documentum.rest.client.sample.model;

import java.util.Map;

/** Stand-in for the Documentum REST client library: one entry of a feed. */
public class Entry {
    private String id;
    private String title;
    private Map<String, Object> content;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContentSrc() {
        return content == null ? null : (String) content.get("src");
    }
}
