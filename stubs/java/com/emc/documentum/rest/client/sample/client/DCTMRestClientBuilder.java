/*
 * The fluent setters fill package-private fields, and build() passes the builder itself to
 * DCTMRestClient, which reads those fields directly.
 */
package com.emc.documentum.rest.client.sample.client;

/** Stand-in for the Documentum REST client library: collects the settings of a client. */
public class DCTMRestClientBuilder {
    DCTMRestClientBinding binding;
    String contextRoot;
    String username;
    String password;
    String repository;
    boolean useFormatExtension;
    boolean debug;

    public DCTMRestClientBuilder bind(DCTMRestClientBinding binding) {
        this.binding = binding;
        return this;
    }

    public DCTMRestClientBuilder contextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
        return this;
    }

    public DCTMRestClientBuilder credentials(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    public DCTMRestClientBuilder repository(String repository) {
        this.repository = repository;
        return this;
    }

    public DCTMRestClientBuilder useFormatExtension(boolean useFormatExtension) {
        this.useFormatExtension = useFormatExtension;
        return this;
    }

    public DCTMRestClientBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public DCTMRestClient build() {
        return new DCTMRestClient(this);
    }
}
