/*
 * Builds RestClient instances that all share the factory's one HttpClient and one ObjectMapper, so
 * connection setup and mapper configuration are reused; each client gets its own Basic
 * authorization header and the default user agent.
 */
package com.telralix.insight.brain.client;

import com.telralix.insight.client.utils.UserAgentUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import javax.inject.Named;

/**
 * Makes REST clients for the policy server: every request carries the scanner's User-Agent and the
 * user's credentials (HTTP Basic).
 */
@Named
public class RestClientFactory
{
  /**
   * Gives up connecting after 30 seconds and follows redirects except from HTTPS to HTTP.
   */
  private final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(30))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();

  /**
   * Extra response fields are ignored instead of failing the read.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public RestClient newClient(final URI serverUrl, final String username, final String password) {
    String authorization = "Basic " + Base64.getEncoder()
        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    return new RestClient(httpClient, objectMapper, serverUrl, username, authorization,
        UserAgentUtils.getDefaultUserAgent());
  }
}
