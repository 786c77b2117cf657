/*
 * Carries one matched component's identity, license ids, security vulnerabilities and ratings, and
 * exposes them through ComponentInfo. setComponentIdentifier also fills the deprecated Maven
 * coordinate fields from a Maven identifier, while a later call to their own setters overwrites
 * them without touching the identifier. The vulnerability count and highest severity are worked
 * out from the vulnerability list on each call rather than stored. The vulnerability list and both
 * license sets stay null until an add method creates them or a setter assigns them.
 */
package com.telralix.clm.dto.model.ide;

import com.telralix.clm.dto.model.ComponentEndOfLifeStatus;
import com.telralix.clm.dto.model.ComponentInfo;
import com.telralix.clm.dto.model.SecurityVulnerability;
import com.telralix.clm.dto.model.component.ComponentCategory;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.HygieneRating;
import com.telralix.clm.dto.model.component.IntegrityRating;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MatchedComponent implements Serializable, ComponentInfo {

  /**
   * Fixed so that serialized instances keep reading back while the field layout stays compatible.
   */
  private static final long serialVersionUID = -5668336799541344660L;

  private Integer waitDelta;

  private boolean simpleMatch;

  private String matchState;

  private ComponentIdentifier componentIdentifier;

  /**
   * The deprecated coordinate fields are written only by setComponentIdentifier, for Maven
   * identifiers, and by their own setters; nothing copies them back into componentIdentifier.
   */
  @Deprecated
  private String groupId;

  @Deprecated
  private String artifactId;

  @Deprecated
  private String version;

  @Deprecated
  private String classifier;

  /**
   * Null until a vulnerability is added or a list is set; getSecurityIssues and getSecurityThreat
   * both treat null as no vulnerabilities.
   */
  private List<SecurityVulnerability> securityVulnerabilities;

  private String hash;

  private Set<String> observedLicenseIds;

  private Set<String> declaredLicenseIds;

  private Long catalogDate;

  private Integer relativePopularity;

  private String identificationSource;

  private List<ComponentCategory> componentCategories;

  private HygieneRating hygieneRating;

  private IntegrityRating integrityRating;

  private ComponentEndOfLifeStatus endOfLife;

  public Integer getWaitDelta() {
    return waitDelta;
  }

  public void setWaitDelta(final Integer waitDelta) {
    this.waitDelta = waitDelta;
  }

  public boolean isSimpleMatch() {
    return simpleMatch;
  }

  public void setSimpleMatch(boolean simpleMatch) {
    this.simpleMatch = simpleMatch;
  }

  @Override
  public String getMatchState() {
    return matchState;
  }

  public void setMatchState(final String matchState) {
    this.matchState = matchState;
  }

  @Override
  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  /**
   * Stores the identifier and, when it is non-null and Maven, copies its groupId, artifactId,
   * version and classifier entries into the deprecated fields. For a null or non-Maven identifier
   * those fields keep whatever they held before.
   */
  public void setComponentIdentifier(ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
    if (this.componentIdentifier != null) {
      if (componentIdentifier.isMaven()) {
        groupId = this.componentIdentifier.get("groupId");
        artifactId = this.componentIdentifier.get("artifactId");
        version = this.componentIdentifier.get("version");
        classifier = this.componentIdentifier.get("classifier");
      }
    }
  }

  @Deprecated
  @Override
  public String getGroupId() {
    return groupId;
  }

  @Deprecated
  public void setGroupId(final String groupId) {
    this.groupId = groupId;
  }

  @Deprecated
  @Override
  public String getArtifactId() {
    return artifactId;
  }

  @Deprecated
  public void setArtifactId(final String artifactId) {
    this.artifactId = artifactId;
  }

  @Deprecated
  @Override
  public String getVersion() {
    return version;
  }

  @Deprecated
  public void setVersion(final String version) {
    this.version = version;
  }

  @Deprecated
  public String getClassifier() {
    return classifier;
  }

  @Deprecated
  public void setClassifier(String classifier) {
    this.classifier = classifier;
  }

  /**
   * Returns the highest severity, or null when the list is null or empty or every severity is
   * null. A null severity is skipped: for severities [null, 7.5, 9.8], retVal goes null, 7.5, then
   * 9.8.
   */
  public Float getSecurityThreat() {
    if (securityVulnerabilities == null) {
      return null;
    }
    Float retVal = null;
    for (SecurityVulnerability issue : securityVulnerabilities) {
      // Until some severity has been seen, the current one is taken as it is, even if null, so
      // that a later non-null value still starts the maximum.
      if (retVal == null) {
        retVal = issue.getSeverity();
      } else {
        if (issue.getSeverity() != null) {
          retVal = Math.max(retVal, issue.getSeverity());
        }
      }
    }
    return retVal;
  }

  /**
   * Counts list entries, so vulnerabilities with a null severity still count.
   */
  public int getSecurityIssues() {
    return securityVulnerabilities == null ? 0 : securityVulnerabilities.size();
  }

  // for json serializaton
  void setSecurityIssues(int num) {}

  // for json serialization
  void setSecurityThreat(Float fl) {}

  /**
   * Creates the list on first use. After setSecurityVulnerabilities, the issue is appended to the
   * very list object the caller passed in.
   */
  public void addSecurityVulnerability(final SecurityVulnerability issue) {
    if (securityVulnerabilities == null) {
      securityVulnerabilities = new ArrayList<>();
    }
    securityVulnerabilities.add(issue);
  }

  @Override
  public List<SecurityVulnerability> getSecurityVulnerabilities() {
    return securityVulnerabilities;
  }

  public void setSecurityVulnerabilities(List<SecurityVulnerability> securityVulnerabilities) {
    this.securityVulnerabilities = securityVulnerabilities;
  }

  @Override
  public Long getCatalogDate() {
    return catalogDate;
  }

  public void setCatalogDate(final Long catalogDate) {
    this.catalogDate = catalogDate;
  }

  @Override
  public Integer getRelativePopularity() {
    return relativePopularity;
  }

  public void setRelativePopularity(final Integer relativePopularity) {
    this.relativePopularity = relativePopularity;
  }

  @Override
  public Set<String> getDeclaredLicenseIds() {
    return declaredLicenseIds;
  }

  public void setDeclaredLicenseIds(Set<String> declaredLicenseIds) {
    this.declaredLicenseIds = declaredLicenseIds;
  }

  public void setEndOfLife(ComponentEndOfLifeStatus endOfLife) {
    this.endOfLife = endOfLife;
  }

  @Override
  public ComponentEndOfLifeStatus getEndOfLife() {
    return endOfLife;
  }

  /**
   * Returns null, not an empty set, until an id is added or a set is assigned;
   * getDeclaredLicenseIds behaves the same way.
   */
  @Override
  public Set<String> getObservedLicenseIds() {
    return observedLicenseIds;
  }

  public void setObservedLicenseIds(final Set<String> observedLicenseIds) {
    this.observedLicenseIds = observedLicenseIds;
  }

  /**
   * Creates a HashSet lazily, so adding the same id twice keeps one entry. If a set came in
   * through setObservedLicenseIds, the id goes into that set.
   */
  public void addObservedLicenseId(final String observedLicenseId) {
    if (observedLicenseIds == null) {
      observedLicenseIds = new HashSet<>();
    }
    observedLicenseIds.add(observedLicenseId);
  }

  /**
   * Same lazy HashSet handling as addObservedLicenseId, applied to declared ids.
   */
  public void addDeclaredLicenseId(final String declaredLicenseId) {
    if (declaredLicenseIds == null) {
      declaredLicenseIds = new HashSet<>();
    }
    declaredLicenseIds.add(declaredLicenseId);
  }

  @Override
  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  @Override
  public String getIdentificationSource() {
    return identificationSource;
  }

  public void setIdentificationSource(String identificationSource) {
    this.identificationSource = identificationSource;
  }

  @Override
  public List<ComponentCategory> getComponentCategories() {
    return componentCategories;
  }

  public void setComponentCategories(List<ComponentCategory> componentCategories) {
    this.componentCategories = componentCategories;
  }

  @Override
  public HygieneRating getHygieneRating() {
    return hygieneRating;
  }

  public void setHygieneRating(HygieneRating hygieneRating) {
    this.hygieneRating = hygieneRating;
  }

  @Override
  public IntegrityRating getIntegrityRating() {
    return integrityRating;
  }

  public void setIntegrityRating(IntegrityRating integrityRating) {
    this.integrityRating = integrityRating;
  }
}
