package com.emc.documentum.rest.client.sample.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Documentum REST client library: a collection of entries. */
public class Feed {
    private List<Entry> entries = new ArrayList<>();

    public List<Entry> getEntries() {
        return entries;
    }
}
