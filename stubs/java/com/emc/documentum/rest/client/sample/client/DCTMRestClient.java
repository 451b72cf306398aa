/*
 * Sends every request through a RestTemplate interceptor that adds Basic auth and a Documentum
 * JSON Accept header, and prints the method, URI and status when debug is set. Each response body
 * is read as bytes and mapped onto the requested model class by Jackson, which reads fields
 * directly and ignores unknown properties. The last response's headers and status are kept for
 * getHeaders and getStatus. Repository-level URLs are built from the builder's context root and
 * repository, with ".json" appended when useFormatExtension is set; other calls follow the links
 * of objects already returned.
 */
package com.emc.documentum.rest.client.sample.client;

import com.emc.documentum.rest.client.sample.model.Entry;
import com.emc.documentum.rest.client.sample.model.Feed;
import com.emc.documentum.rest.client.sample.model.HomeDocument;
import com.emc.documentum.rest.client.sample.model.LinkRelation;
import com.emc.documentum.rest.client.sample.model.RestObject;
import com.emc.documentum.rest.client.sample.model.RestType;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Stand-in for the Documentum REST client library: speaks JSON over HTTP with Spring's RestTemplate
 * and Jackson, with Basic auth on every request. An HTTP error surfaces as a RestClientException.
 */
public class DCTMRestClient {
    private static final MediaType DCTM_JSON = MediaType.parseMediaType("application/vnd.emc.documentum+json");
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    private final RestTemplate rest = new RestTemplate();
    private final DCTMRestClientBuilder settings;
    private HttpHeaders headers;
    private HttpStatus status;

    DCTMRestClient(DCTMRestClientBuilder settings) {
        this.settings = settings;
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (settings.username + ":" + settings.password).getBytes(StandardCharsets.UTF_8));
        rest.getInterceptors().add((request, body, execution) -> {
            request.getHeaders().set(HttpHeaders.AUTHORIZATION, auth);
            request.getHeaders().setAccept(Collections.singletonList(DCTM_JSON));
            if (settings.debug) {
                System.out.println(request.getMethod() + " " + request.getURI());
            }
            var response = execution.execute(request, body);
            if (settings.debug) {
                System.out.println("  -> " + response.getRawStatusCode());
            }
            return response;
        });
    }

    public Feed getRepositories() {
        return get(url("/repositories"), Feed.class);
    }

    public HomeDocument getHomeDocument() {
        return get(url("/services"), HomeDocument.class);
    }

    public Feed getCabinets() {
        return get(url(repositoryPath() + "/cabinets"), Feed.class);
    }

    /** The cabinet with this name, or null when there is none. */
    public RestObject getCabinet(String name) {
        for (Entry e : getCabinets().getEntries()) {
            if (name.equals(e.getTitle())) {
                return getFolder(e.getContentSrc());
            }
        }
        return null;
    }

    public Feed getFolders(RestObject parent, String... nameValueParams) {
        return get(parent.getHref(LinkRelation.FOLDERS), Feed.class, nameValueParams);
    }

    public RestObject getFolder(String uri) {
        return get(uri, RestObject.class);
    }

    public RestObject createFolder(RestObject parent, RestObject folder) {
        return exchange(URI.create(parent.getHref(LinkRelation.FOLDERS)), HttpMethod.POST, json(folder), RestObject.class);
    }

    /** Posts the object's properties and the content as the multipart parts "object" and "content". */
    public RestObject createDocument(RestObject parent, RestObject object, byte[] content, String contentType) {
        HttpHeaders contentHeaders = new HttpHeaders();
        contentHeaders.setContentType(MediaType.parseMediaType(contentType));
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("object", json(object));
        parts.add("content", new HttpEntity<>(content, contentHeaders));
        HttpHeaders multipartHeaders = new HttpHeaders();
        multipartHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        return exchange(URI.create(parent.getHref(LinkRelation.DOCUMENTS)), HttpMethod.POST, new HttpEntity<>(parts, multipartHeaders),
                RestObject.class);
    }

    public RestType getType(String name) {
        return get(url(repositoryPath() + "/types/" + name), RestType.class);
    }

    public Feed dql(String query, String... nameValueParams) {
        String[] params = new String[nameValueParams.length + 2];
        params[0] = "dql";
        params[1] = query;
        System.arraycopy(nameValueParams, 0, params, 2, nameValueParams.length);
        return get(url(repositoryPath()), Feed.class, params);
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public HttpStatus getStatus() {
        return status;
    }

    private String repositoryPath() {
        return "/repositories/" + settings.repository;
    }

    private String url(String path) {
        return settings.contextRoot + path + (settings.useFormatExtension ? ".json" : "");
    }

    /** The object's properties as a JSON request body. */
    private HttpEntity<String> json(RestObject object) {
        HttpHeaders jsonHeaders = new HttpHeaders();
        jsonHeaders.setContentType(DCTM_JSON);
        try {
            return new HttpEntity<>(mapper.writeValueAsString(Collections.singletonMap("properties", object.getProperties())), jsonHeaders);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private <T> T get(String url, Class<T> type, String... nameValueParams) {
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(url);
        for (int i = 0; i + 1 < nameValueParams.length; i += 2) {
            uri.queryParam(nameValueParams[i], nameValueParams[i + 1]);
        }
        return exchange(uri.build().encode().toUri(), HttpMethod.GET, null, type);
    }

    private <T> T exchange(URI url, HttpMethod method, HttpEntity<?> request, Class<T> type) {
        ResponseEntity<byte[]> response = rest.exchange(url, method, request, byte[].class);
        headers = response.getHeaders();
        status = response.getStatusCode();
        try {
            return mapper.readValue(response.getBody(), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
