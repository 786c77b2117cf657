/*
 * Names a policy stage by a type id and an optional name, with constants for the known type ids
 * and a static check of a type id against a fixed set. Equality and hashing use both fields, so
 * two stages with the same type id but different names are unequal.
 */
package com.telralix.clm.dto.model.policy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Stage {
  public static final String ID_DEVELOP = "develop";
  public static final String ID_SOURCE = "source";
  public static final String ID_BUILD = "build";
  public static final String ID_STAGE_RELEASE = "stage-release";
  public static final String ID_RELEASE = "release";
  public static final String ID_OPERATE = "operate";
  public static final String ID_PROXY = "proxy";
  public static final String ID_COMPLIANCE = "compliance";

  private String stageTypeId;
  private String stageName;
  /**
   * Built once in the static block and wrapped as unmodifiable.
   */
  private static final Set<String> validStages;

  static {
    // Holds every ID_ constant except ID_PROXY, so isValidStageTypeId accepts seven ids and
    // returns false for "proxy".
    Set<String> stages = new HashSet<>();
    stages.add(ID_DEVELOP);
    stages.add(ID_SOURCE);
    stages.add(ID_BUILD);
    stages.add(ID_STAGE_RELEASE);
    stages.add(ID_RELEASE);
    stages.add(ID_OPERATE);
    stages.add(ID_COMPLIANCE);
    validStages = Collections.unmodifiableSet(stages);
  }

  public Stage(){}

  public Stage(String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  public Stage(String stageTypeId, String stageName) {
    this.stageTypeId = stageTypeId;
    this.stageName = stageName;
  }

  public String getStageTypeId() {
    return stageTypeId;
  }

  public void setStageTypeId(String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  public String getStageName() {
    return stageName;
  }

  public void setStageName(String stageName) {
    this.stageName = stageName;
  }

  /**
   * Exact, case-sensitive lookup: "Build" fails, and a null argument returns false.
   */
  public static boolean isValidStageTypeId(String stageTypeId) {
    return validStages.contains(stageTypeId);
  }

  @Override
  public String toString() {
    // String.valueOf yields "null" for a stage without a type id instead of throwing; the name is
    // not printed.
    return String.valueOf(stageTypeId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass means a subclass instance never equals a plain Stage.
    if (o == null || getClass() != o.getClass()) return false;
    Stage stage = (Stage) o;
    return Objects.equals(stageTypeId, stage.stageTypeId) &&
            Objects.equals(stageName, stage.stageName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(stageTypeId, stageName);
  }
}
