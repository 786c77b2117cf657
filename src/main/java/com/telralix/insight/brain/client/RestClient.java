package com.telralix.insight.brain.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * JSON requests to one server as one user. Failures are IOExceptions whose message says what went
 * wrong: the server could not be reached, it refused the login, or it answered with an error.
 */
public class RestClient
{
  private final HttpClient httpClient;

  private final ObjectMapper objectMapper;

  private final URI serverUrl;

  private final String username;

  private final String authorization;

  private final String userAgent;

  RestClient(final HttpClient httpClient, final ObjectMapper objectMapper, final URI serverUrl,
             final String username, final String authorization, final String userAgent)
  {
    this.httpClient = httpClient;
    this.objectMapper = objectMapper;
    // paths are resolved below the server URL, also when it has a context path
    this.serverUrl = serverUrl.getPath().endsWith("/") ? serverUrl : URI.create(serverUrl + "/");
    this.username = username;
    this.authorization = authorization;
    this.userAgent = userAgent;
  }

  public <T> T get(final String path, final TypeReference<T> type) throws IOException {
    return send(request(path).GET(), type);
  }

  /**
   * Sends the file as the request body.
   */
  public <T> T post(final String path, final File body, final String contentType, final TypeReference<T> type)
      throws IOException
  {
    // ofFile fails with FileNotFoundException before sending when the file is missing.
    return send(request(path).header("Content-Type", contentType)
        .POST(HttpRequest.BodyPublishers.ofFile(body.toPath())), type);
  }

  /**
   * Sends the object as a JSON request body.
   */
  public <T> T post(final String path, final Object body, final TypeReference<T> type) throws IOException {
    // Serialized before sending, so a serialization failure throws before any request goes out.
    return send(request(path).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(body))), type);
  }

  private HttpRequest.Builder request(final String path) {
    // A path starting with "/" resolves from the server root and drops any context path.
    return HttpRequest.newBuilder(serverUrl.resolve(path))
        .header("User-Agent", userAgent)
        .header("Authorization", authorization)
        .header("Accept", "application/json");
  }

  private <T> T send(final HttpRequest.Builder request, final TypeReference<T> type) throws IOException {
    HttpResponse<byte[]> response;
    try {
      // The whole body is kept as bytes so it serves both the error message and the JSON parser.
      response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
    catch (ConnectException | HttpConnectTimeoutException e) {
      // Only connection failures get this message; other IOExceptions pass through unchanged.
      throw new IOException("Cannot reach the server at " + serverUrl + " (" + firstMessage(e) + ")", e);
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for " + serverUrl);
    }
    int status = response.statusCode();
    // 401 and 403 are both reported as a refused login.
    if (status == 401 || status == 403) {
      throw new IOException("Login refused by " + serverUrl + " for user '" + username + "' (HTTP " + status + ")");
    }
    // Any status outside 200 to 299, e.g. 304 or 500; redirects are followed by the client before
    // this check.
    if (status / 100 != 2) {
      throw new IOException("The server at " + serverUrl + " answered HTTP " + status + " to "
          + response.request().method() + " " + response.uri().getPath() + ": " + new String(response.body(), StandardCharsets.UTF_8));
    }
    // A 2xx body that is not the expected JSON throws a Jackson exception, which is an
    // IOException.
    return objectMapper.readValue(response.body(), type);
  }

  /**
   * The first message in the cause chain (the JDK client wraps "Connection refused" in a
   * message-less exception), or the exception's name.
   */
  private static String firstMessage(final Throwable e) {
    // E.g. a message-less exception caused by one saying "Connection refused" gives "Connection
    // refused"; with no message anywhere, the simple class name.
    return ExceptionUtils.getThrowableList(e).stream().map(Throwable::getMessage).filter(StringUtils::isNotBlank)
        .findFirst().orElse(e.getClass().getSimpleName());
  }
}
