// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.rest;

import com.elverel.hostedutils.JsonHelper;
import com.elverel.hostedutils.exceptions.AlreadyExistsException;
import com.elverel.hostedutils.exceptions.NotFoundException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A REST client of one collection URL, over the JDK HTTP client: GET the URL lists, GET, DELETE
 * URL/name get and delete one, POST the URL creates, PUT the URL replaces. An answer of 404 is
 * thrown as NotFoundException, 409 as AlreadyExistsException, any other failure as
 * IllegalStateException with the answer's text.
 */
public final class HttpRestClient<T> {

    private static final String JSON_CONTENT_TYPE = "application/json";

    private final HttpClient m_httpClient = HttpClient.newHttpClient();

    private final String m_url;

    public HttpRestClient(String url, SerializationFormat serializationFormat) {
        m_url = url;
    }

    public Iterable<T> list(Class<T> itemClass) {
        @SuppressWarnings("unchecked")
        Class<T[]> arrayClass = (Class<T[]>)Array.newInstance(itemClass, 0).getClass();
        return Arrays.asList(JsonHelper.objectFromJsonString(arrayClass, send(HttpRequest.newBuilder(URI.create(m_url)).GET())));
    }

    public T get(String name, Class<T> itemClass) {
        return JsonHelper.objectFromJsonString(itemClass, send(HttpRequest.newBuilder(itemURI(name)).GET()));
    }

    public void create(T item) {
        send(HttpRequest.newBuilder(URI.create(m_url)).POST(jsonBody(item)));
    }

    public void update(T item) {
        send(HttpRequest.newBuilder(URI.create(m_url)).PUT(jsonBody(item)));
    }

    public void delete(String name) {
        send(HttpRequest.newBuilder(itemURI(name)).DELETE());
    }

    private URI itemURI(String name) {
        return URI.create(m_url + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    private static HttpRequest.BodyPublisher jsonBody(Object item) {
        return HttpRequest.BodyPublishers.ofString(JsonHelper.objectToJsonString(item));
    }

    private String send(HttpRequest.Builder requestBuilder) {
        HttpRequest request = requestBuilder.header("Content-Type", JSON_CONTENT_TYPE)
                                            .header("Accept", JSON_CONTENT_TYPE).build();
        HttpResponse<String> response;
        try {
            response = m_httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IllegalStateException("The request failed: " + request, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The request was interrupted: " + request, e);
        }
        String message = request.method() + " " + request.uri() + ": " + response.statusCode()
            + " " + response.body();
        switch (response.statusCode() / 100 == 2 ? 200 : response.statusCode()) {
            case 200:
                return response.body();
            case 404:
                throw new NotFoundException(message);
            case 409:
                throw new AlreadyExistsException(message);
            default:
                throw new IllegalStateException(message);
        }
    }
}
