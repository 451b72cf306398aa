package com.emc.documentum.rest.client.sample.model.plain;

import com.emc.documentum.rest.client.sample.model.RestObject;

/** Stand-in for the Documentum REST client library: a new object built from name, value pairs. */
public class PlainRestObject extends RestObject {
    public PlainRestObject(String... nameValues) {
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            getProperties().put(nameValues[i], nameValues[i + 1]);
        }
    }
}
