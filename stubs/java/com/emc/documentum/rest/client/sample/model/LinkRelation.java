package com.emc.documentum.rest.client.sample.model;

/** Stand-in for the Documentum REST client library: the link relations of a resource. */
public enum LinkRelation {
    SELF("self"), FOLDERS("folders"), DOCUMENTS("documents"), CONTENT("content");

    private final String rel;

    LinkRelation(String rel) {
        this.rel = rel;
    }

    public String rel() {
        return rel;
    }
}
