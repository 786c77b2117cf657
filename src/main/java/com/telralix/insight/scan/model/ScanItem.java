/*
 * Holds what is recorded about one scanned file through setters: path, flags, size, times, content
 * type, a set of hashes, identity and artifact ids. Scalar fields are boxed so that a setter never
 * called leaves null, and setters that take primitives box them on assignment. The artifact id
 * list is created only by the first addId.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One scanned file. Unset values stay null so they are left out of the scan XML.
 */
public class ScanItem
{
  private String path;

  private String noPathReason;

  /**
   * A boxed Boolean, so it can be unset as well as true or false.
   */
  private Boolean proprietary;

  private Long size;

  private Long lastModified;

  private ItemContentType contentType;

  private String sha1;

  private String sha1JA001;

  private String sha1JB001;

  private String sha1JC001;

  private String sha1JD001;

  private String sha1KA001;

  /**
   * Set by replacing the whole array; the array passed in is stored as it is.
   */
  private String[] sha1KB001;

  private String[] sha1KC001;

  private String[] sha1KD001;

  private String sha1LA001;

  private String[] sha1LB001;

  private String[] sha1LC001;

  private String[] sha1LD001;

  private String sha512;

  private String sha256;

  private String nameSha1;

  private Long lastAccess;

  private String kind;

  private String id;

  private Boolean hasError;

  private Boolean dependency;

  private Boolean aiModel;

  private String dailyDownloadCounts;

  private String monthlyDownloadCounts;

  private String content;

  private List<ArtifactId> ids;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public void setNoPathReason(final String noPathReason) {
    this.noPathReason = noPathReason;
  }

  /**
   * Boxes the primitive; once this is called the field cannot go back to null.
   */
  public void setProprietary(final boolean proprietary) {
    this.proprietary = proprietary;
  }

  /**
   * Boxes to Long; no setter here clears a value once it is set.
   */
  public void setSize(final long size) {
    this.size = size;
  }

  public void setLastModified(final long lastModified) {
    this.lastModified = lastModified;
  }

  public void setContentType(final ItemContentType contentType) {
    this.contentType = contentType;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(final String sha1) {
    this.sha1 = sha1;
  }

  public void setSha1JA001(final String sha1JA001) {
    this.sha1JA001 = sha1JA001;
  }

  public void setSha1JB001(final String sha1JB001) {
    this.sha1JB001 = sha1JB001;
  }

  public void setSha1JC001(final String sha1JC001) {
    this.sha1JC001 = sha1JC001;
  }

  public void setSha1JD001(final String sha1JD001) {
    this.sha1JD001 = sha1JD001;
  }

  public void setSha1KA001(final String sha1KA001) {
    this.sha1KA001 = sha1KA001;
  }

  public void setSha1KB001(final String[] sha1KB001) {
    this.sha1KB001 = sha1KB001;
  }

  public void setSha1KC001(final String[] sha1KC001) {
    this.sha1KC001 = sha1KC001;
  }

  public void setSha1KD001(final String[] sha1KD001) {
    this.sha1KD001 = sha1KD001;
  }

  public void setSha1LA001(final String sha1LA001) {
    this.sha1LA001 = sha1LA001;
  }

  public void setSha1LB001(final String[] sha1LB001) {
    this.sha1LB001 = sha1LB001;
  }

  public void setSha1LC001(final String[] sha1LC001) {
    this.sha1LC001 = sha1LC001;
  }

  public void setSha1LD001(final String[] sha1LD001) {
    this.sha1LD001 = sha1LD001;
  }

  public void setSha512(final String sha512) {
    this.sha512 = sha512;
  }

  public void setSha256(final String sha256) {
    this.sha256 = sha256;
  }

  public void setNameSha1(final String nameSha1) {
    this.nameSha1 = nameSha1;
  }

  public void setId(final String id) {
    this.id = id;
  }

  /**
   * Only ever sets true, so hasError is either null or true.
   */
  public void setHasError() {
    this.hasError = true;
  }

  public void setDependency(final boolean dependency) {
    this.dependency = dependency;
  }

  public void setAIModel(final boolean aiModel) {
    this.aiModel = aiModel;
  }

  public void setContent(final String content) {
    this.content = content;
  }

  /**
   * Returns null until addId has been called at least once, then the list itself.
   */
  public List<ArtifactId> getIds() {
    return ids;
  }

  public void addId(final ArtifactId artifactId) {
    // Creates the list lazily, so an item without ids keeps a null field.
    if (ids == null) {
      ids = new ArrayList<>();
    }
    ids.add(artifactId);
  }
}
