/*
 * Read-only getters for one matched component: its identifier and coordinates, vulnerabilities,
 * license ids, ratings and categories; nothing here sets them.
 */
package com.telralix.clm.dto.model;

import com.telralix.clm.dto.model.component.ComponentCategory;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.HygieneRating;
import com.telralix.clm.dto.model.component.IntegrityRating;

import java.util.List;
import java.util.Set;

/**
 * Read view of what the server knows about one matched component.
 */
public interface ComponentInfo
{
  String getMatchState();

  ComponentIdentifier getComponentIdentifier();

  String getGroupId();

  String getArtifactId();

  String getVersion();

  List<SecurityVulnerability> getSecurityVulnerabilities();

  /**
   * Boxed, so it may be null; unboxing a null into long throws NullPointerException.
   */
  Long getCatalogDate();

  Integer getRelativePopularity();

  Set<String> getDeclaredLicenseIds();

  /**
   * Its class models no properties, so only null or non-null tells anything.
   */
  ComponentEndOfLifeStatus getEndOfLife();

  Set<String> getObservedLicenseIds();

  String getHash();

  String getIdentificationSource();

  List<ComponentCategory> getComponentCategories();

  HygieneRating getHygieneRating();

  IntegrityRating getIntegrityRating();
}
