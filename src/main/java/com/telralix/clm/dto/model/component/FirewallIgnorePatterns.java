/*
 * Holds a mutable map from a repository-format key to lists of strings, starting empty.
 */
package com.telralix.clm.dto.model.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirewallIgnorePatterns {

  public Map<String, List<String>> regexpsByRepositoryFormat = new HashMap<String, List<String>>();

}
