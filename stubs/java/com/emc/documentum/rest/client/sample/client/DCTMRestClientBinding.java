package com.emc.documentum.rest.client.sample.client;

/** Stand-in for the Documentum REST client library: the message format; only JSON is spoken. */
public enum DCTMRestClientBinding {
    JSON
}
