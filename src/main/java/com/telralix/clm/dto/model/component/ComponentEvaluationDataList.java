/*
 * Wraps a list of per-component evaluation results; each entry carries hash, identifier, match
 * state, licenses, vulnerabilities, ratings and related data in public fields.
 */
package com.telralix.clm.dto.model.component;

import com.telralix.clm.dto.model.ComponentEndOfLifeStatus;
import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.SecurityVulnerability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ComponentEvaluationDataList {

  public List<ComponentEvaluationData> components = new ArrayList<ComponentEvaluationData>();

  @Override
  public String toString() {
    // String.valueOf prints "null" instead of throwing if the list field has been set to null.
    // Otherwise each element is rendered with its own toString.
    return String.valueOf(components);
  }

  public static class ComponentEvaluationData {

    public int requestIndex;

    public String hash;

    public ComponentIdentifier componentIdentifier;

    public String matchState;

    public Set<License> declaredLicenses;

    public Set<License> observedLicenses;

    public Long catalogDate;

    public Integer relativePopularity;

    public List<SecurityVulnerability> securityVulnerabilities;

    public AnalyzerFeatures analyzerFeatures;

    public List<ComponentCategory> componentCategories;

    public HygieneRating hygieneRating;

    public IntegrityRating integrityRating;

    public ComponentProjectDetails componentProjectDetails;

    public String filename;

    public ComponentEndOfLifeStatus endOfLife;

    @Override
    public String toString() {
      // Only the hash and the identifier appear in the string, and every other field is left out.
      return "Hash: " + hash + " Identifier: " + componentIdentifier;
    }

  }

}
