/*
 * Injectable concrete policy evaluator that passes its injected scanner and REST client factory to
 * the parent constructor and adds no behaviour.
 */
package com.telralix.insight.scan.cli;

import com.telralix.insight.brain.client.RestClientFactory;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class DefaultPolicyEvaluator
    extends PolicyEvaluator
{
  @Inject
  public DefaultPolicyEvaluator(final Scanner scanner, final RestClientFactory restClientFactory) {
    super(scanner, restClientFactory);
  }
}
