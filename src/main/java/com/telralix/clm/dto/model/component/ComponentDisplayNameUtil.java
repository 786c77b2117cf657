/*
 * Turns a component identifier into a labelled display name by choosing a layout from the
 * identifier's format. fromIdentifier is the only public entry: it checks the generic and Maven
 * cases first, then compares getFormat() against fixed strings in order, and the first match wins.
 * Each matching builder starts a new ComponentDisplayName, sets its name, and appends labelled
 * coordinate values and literal separator text in a fixed order. Any format that matches nothing
 * falls back to joining every coordinate, labelled by its key, with " : ". The constants are the
 * shared labels and separator texts, and each call builds its own result object, so no mutable
 * state is shared.
 */
package com.telralix.clm.dto.model.component;

import java.util.Map;
import java.util.SortedMap;

/**
 * Renders the coordinates of a component identifier as a friendly display name.
 */
public class ComponentDisplayNameUtil {

  /**
   * Separator constants are literal text passed to the one-argument add. Label constants are the
   * first argument of the two-argument add, paired with a coordinate value.
   */
  public static final String GENERIC_SEPARATOR = " : ";
  public static final String GAV_SEPARATOR = " : ";
  public static final String NUGET_SEPARATOR = " ";
  public static final String ANAME_SEPARATOR = " ";
  public static final String SWIFT_SEPARATOR = " ";
  public static final String TERRAFORM_SEPARATOR = " : ";
  public static final String COCOAPODS_SEPARATOR = " : ";
  public static final String CONAN_SEPARATOR = " : ";
  public static final String CARGO_SEPARATOR = " : ";
  public static final String CRAN_SEPARATOR = " : ";
  public static final String CONDA_SEPARATOR = "/";
  public static final String CONDA_SEPARATOR_TYPE = ".";
  public static final String GROUP_LABEL = "Group";
  public static final String ARTIFACT_LABEL = "Artifact";
  public static final String VERSION_LABEL = "Version";
  public static final String EXTENSION_LABEL = "Extension";
  public static final String CLASSIFIER_LABEL = "Classifier";
  public static final String ID_LABEL = "ID";
  public static final String NAME_LABEL = "Name";
  public static final String QUALIFIER_LABEL = "Qualifier";
  public static final String ARCHITECTURE_LABEL = "Architecture";
  public static final String PLATFORM_LABEL = "Platform";
  public static final String NAMESPACE_LABEL = "Namespace";
  public static final String PLAN_LABEL = "Plan";
  public static final String CHANNEL_LABEL = "Channel";
  public static final String OWNER_LABEL = "Owner";
  public static final String CONTAINER_SEPARATOR = " : ";
  public static final String TYPE_LABEL = "Type";
  public static final String SUBDIR_LABEL = "Subdir";
  public static final String BUILD_LABEL = "Build";
  public static final String HUGGING_FACE_FORMAT_LABEL = "Format";
  public static final String REPO_ID_LABEL = "Repo ID";
  public static final String MODEL_LABEL = "Model";
  public static final String COMPOSER_SEPARATOR = "/";

  /**
   * Name and version come first, then every other key in the sorted map's ascending key order,
   * each labelled by its own key. For example, {arch=x86, name=foo, version=1.0} gives Name foo :
   * Version 1.0 : arch x86. Version is skipped when it is null or empty, but name is always added.
   */
  private static ComponentDisplayName fromGeneric(
      SortedMap<String, String> coordinatesMap) {
    String name = coordinatesMap.get("name");

    ComponentDisplayName componentDisplayName = new ComponentDisplayName().setName(name)
        .add(NAME_LABEL, name);
    if (isNotBlank(coordinatesMap.get("version"))) {
      componentDisplayName.add(GENERIC_SEPARATOR).add(VERSION_LABEL,
          coordinatesMap.get("version"));
    }
    // Name and version are filtered out because they were already appended above and would
    // otherwise appear twice.
    coordinatesMap.keySet().stream()
        .filter(c -> !c.equals("name") && !c.equals("version"))
        .forEach(c -> componentDisplayName.add(GENERIC_SEPARATOR).add(c, coordinatesMap.get(c)));
    return componentDisplayName;
  }

  /**
   * Returns null when groupId is null, so fromIdentifier can return null for a Maven identifier.
   * The part order is group, artifact, an optional extension slot, an optional classifier, then
   * version.
   */
  private static ComponentDisplayName fromGavec(String groupId, String artifactId, String version, String extension, String classifier) {
    if(groupId == null) {
      return null;
    }

    ComponentDisplayName componentDisplayName = new ComponentDisplayName().setName(artifactId)
        .add(GROUP_LABEL, groupId)
        .add(GAV_SEPARATOR)
        .add(ARTIFACT_LABEL, artifactId);

    // Worked cases: extension jar with no classifier gives Group : Artifact : Version. Extension
    // JAR with classifier sources shows both, because the comparison ignores case. A null
    // extension with classifier sources yields two separators in a row, keeping the classifier in
    // its fourth slot.
    boolean hasClassifier = classifier != null && !classifier.isEmpty();
    // A jar extension is only shown when there is also a classifier.
    boolean showExtension = extension != null && !extension.isEmpty() && ( !extension.equalsIgnoreCase("jar") || hasClassifier);

    if (showExtension) {
      componentDisplayName.add(GAV_SEPARATOR).add(EXTENSION_LABEL, extension);
    } else if (hasClassifier) {
      // have classifier but no extension, place an empty extension holder between the gav parts
      componentDisplayName.add(GAV_SEPARATOR);
    }

    if (hasClassifier) {
      componentDisplayName.add(GAV_SEPARATOR).add(CLASSIFIER_LABEL, classifier);
    }

    // Version is always appended last, whatever its value.
    return componentDisplayName.add(GAV_SEPARATOR)
        .add(VERSION_LABEL, version);
  }

  private static ComponentDisplayName fromNuGet(String packageId, String version) {
    return new ComponentDisplayName().setName(packageId)
       .add(ID_LABEL, packageId)
       .add(NUGET_SEPARATOR)
        .add(VERSION_LABEL, version);
  }

  /**
   * The qualifier sits in parentheses between name and version, with a space on each side. For
   * example, lib, 2.0 and qualifier x render as lib (x) 2.0.
   */
  private static ComponentDisplayName fromAname(String name, String version, String qualifier) {
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name).add(NAME_LABEL, name);
    if (qualifier != null && !qualifier.isEmpty()) {
      displayName.add(ANAME_SEPARATOR).add("(").add(QUALIFIER_LABEL, qualifier).add(")");
    }
    displayName.add(ANAME_SEPARATOR).add(VERSION_LABEL, version);

    return displayName;
  }

  /**
   * Unlike fromAname, the spaces are part of the literal strings. The extension goes after the
   * version with a leading dot, so name requests, version 2.0 and extension whl give requests 2.0
   * (.whl).
   */
  private static ComponentDisplayName fromPypi(String name, String version, String qualifier, String extension) {
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name).add(NAME_LABEL, name);

    if (qualifier != null && !qualifier.isEmpty()) {
      displayName.add(" (").add(QUALIFIER_LABEL, qualifier).add(")");
    }
    displayName.add(" ").add(VERSION_LABEL, version);

    if (extension != null && !extension.isEmpty()) {
      displayName.add(" (.").add(EXTENSION_LABEL, extension).add(")");
    }

    return displayName;
  }

  /**
   * Produces name-version.architecture, for example bash, 5.1 and x86_64 give bash-5.1.x86_64. The
   * dot and the architecture are dropped when the architecture is null or empty.
   */
  private static ComponentDisplayName fromRpm(String name, String version, String architecture) {
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name).add(NAME_LABEL, name).add("-").add(VERSION_LABEL, version);
    if (architecture != null && !architecture.isEmpty()) {
      displayName.add(".").add(ARCHITECTURE_LABEL, architecture);
    }
    return displayName;
  }

  private static ComponentDisplayName fromRubyGems(String name, String version, String platform) {
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name).add(NAME_LABEL, name);
    // If platform is neither blank nor simply ruby, append it to the name.
    if (platform != null && !"".equals(platform) && !"ruby".equals(platform)) {
      // The closing ") " already carries the space before the version, so the else branch adds
      // exactly one space. Platform java gives name (java) 1.0, while ruby or empty gives name
      // 1.0.
      displayName.add(" (").add(PLATFORM_LABEL, platform).add(") ");
    } else {
      displayName.add(" ");
    }
    displayName.add(VERSION_LABEL, version);
    return displayName;
  }

  private static ComponentDisplayName fromGolang(String name, String version) {
    return new ComponentDisplayName().setName(name)
        .add(NAME_LABEL, name).add(" ").add(VERSION_LABEL, version);
  }

  /**
   * The namespace and its trailing space are prefixed only when the namespace is non-empty. Name
   * and version are always added.
   */
  private static ComponentDisplayName fromPecoff(String namespace, String name, String version) {
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);

    if(namespace != null && !namespace.isEmpty()) {
      displayName.add(NAMESPACE_LABEL, namespace).add(" ");
    }

    displayName.add(NAME_LABEL, name).add(" ").add(VERSION_LABEL, version);
    return displayName;
  }

  private static ComponentDisplayName fromSwift(String name, String version) {
    return new ComponentDisplayName().setName(name)
        .add(NAME_LABEL, name).add(SWIFT_SEPARATOR)
        .add(VERSION_LABEL, version);
  }

  /**
   * Plan, name and version are all appended with no null or empty checks.
   */
  private static ComponentDisplayName fromTerraform(String plan, String name, String version) {
    return new ComponentDisplayName().setName(name)
        .add(PLAN_LABEL, plan).add(TERRAFORM_SEPARATOR)
        .add(NAME_LABEL, name).add(TERRAFORM_SEPARATOR)
        .add(VERSION_LABEL, version);
  }

  private static ComponentDisplayName fromCocoapods(String name, String version) {
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    return displayName.add(NAME_LABEL, name).add(COCOAPODS_SEPARATOR)
        .add(VERSION_LABEL, version);
  }

  /**
   * The namespace is shown first even though it is the second parameter, and fromIdentifier passes
   * the arguments in this parameter order.
   */
  private static ComponentDisplayName fromContainer(String name, String nameSpace, String version) {
    return new ComponentDisplayName().setName(name)
        .add(NAMESPACE_LABEL, nameSpace).add(CONTAINER_SEPARATOR)
        .add(NAME_LABEL, name).add(CONTAINER_SEPARATOR)
        .add(VERSION_LABEL, version);
  }

  /**
   * Only the name is shown, with no version part.
   */
  private static ComponentDisplayName fromIac(String name) {
    return new ComponentDisplayName().setName(name)
        .add(NAME_LABEL, name);
  }

  /**
   * Owner and then channel are appended after the version, each only when non-empty. For example,
   * zlib, 1.2, owner o and channel stable give zlib : 1.2 : o : stable.
   */
  private static ComponentDisplayName fromConan(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    displayName.add(NAME_LABEL, name).add(CONAN_SEPARATOR)
          .add(VERSION_LABEL, componentIdentifier.get("version"));

    String owner = componentIdentifier.get("owner");
    if (owner != null && !owner.isEmpty()) {
      displayName.add(CONAN_SEPARATOR).add(OWNER_LABEL, owner);
    }

    String channel = componentIdentifier.get("channel");
    if (channel != null && !channel.isEmpty()) {
      displayName.add(CONAN_SEPARATOR).add(CHANNEL_LABEL, channel);
    }

    return displayName;
  }

  /**
   * The type is appended after the version only when it is non-empty.
   */
  private static ComponentDisplayName fromCran(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    displayName.add(NAME_LABEL, name).add(CRAN_SEPARATOR)
            .add(VERSION_LABEL, componentIdentifier.get("version"));

    String type = componentIdentifier.get("type");
    if (type != null && !type.isEmpty()) {
      displayName.add(CRAN_SEPARATOR).add(TYPE_LABEL, type);
    }

    return displayName;
  }

  /**
   * Same layout as fromCran: name : version, then the type only when it is non-empty.
   */
  private static ComponentDisplayName fromCargo(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    displayName.add(NAME_LABEL, name).add(CARGO_SEPARATOR)
            .add(VERSION_LABEL, componentIdentifier.get("version"));

    String type = componentIdentifier.get("type");
    if (type != null && !type.isEmpty()) {
      displayName.add(CARGO_SEPARATOR).add(TYPE_LABEL, type);
    }

    return displayName;
  }

  /**
   * Builds channel/subdir/name/version, then /build, then .type, where each of channel, subdir,
   * build and type is included only when non-empty. For example, conda-forge, linux-64, numpy,
   * 1.26, build py0 and type conda give conda-forge/linux-64/numpy/1.26/py0.conda.
   */
  private static ComponentDisplayName fromConda(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    String channel = componentIdentifier.get("channel");
    if (isNotBlank(channel)) {
      displayName.add(CHANNEL_LABEL, channel);
    }

    String subdir = componentIdentifier.get("subdir");
    if (isNotBlank(subdir)) {
      // Whether a slash is added before the subdir depends on parts being non-null at this point.
      if (displayName.parts != null) {
        displayName.add(CONDA_SEPARATOR);
      }
      displayName.add(SUBDIR_LABEL, subdir);
    }

    // The same parts check decides whether a slash goes before the name.
    if (displayName.parts != null) {
      displayName.add(CONDA_SEPARATOR);
    }
    displayName.add(NAME_LABEL, name).add(CONDA_SEPARATOR)
            .add(VERSION_LABEL, componentIdentifier.get("version"));

    String build = componentIdentifier.get("build");
    if (isNotBlank(build)) {
      displayName.add(CONDA_SEPARATOR).add(BUILD_LABEL, build);
    }

    String type = componentIdentifier.get("type");
    if (isNotBlank(type)) {
      // The type is joined with a dot rather than the slash used between the other parts.
      displayName.add(CONDA_SEPARATOR_TYPE).add(TYPE_LABEL, type);
    }

    return displayName;
  }

  /**
   * Namespace, name and version are joined by "/" with no empty checks. For example, acme, util
   * and 1.0 give acme/util/1.0.
   */
  private static ComponentDisplayName fromComposer(ComponentIdentifier componentIdentifier) {
    String namespace = componentIdentifier.get("namespace");
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    displayName
      .add(NAMESPACE_LABEL, namespace).add(COMPOSER_SEPARATOR)
      .add(NAME_LABEL, name).add(COMPOSER_SEPARATOR)
      .add(VERSION_LABEL, componentIdentifier.get("version"));

    return displayName;
  }

  /**
   * The update coordinate is shown under the Qualifier label after the version.
   */
  private static ComponentDisplayName fromCpe(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    displayName.add(NAMESPACE_LABEL, componentIdentifier.get("namespace"))
        .add(CONTAINER_SEPARATOR)
        .add(NAME_LABEL, name)
        .add(CONTAINER_SEPARATOR)
        .add(VERSION_LABEL, componentIdentifier.get("version"));

    SortedMap<String, String> coordinates = componentIdentifier.getCoordinates();
    // The test is containsKey, so an update key is shown even when its value is empty or null. The
    // null check on the map avoids calling containsKey on a null map.
    if(coordinates != null && coordinates.containsKey("update")) {
      displayName.add(CONTAINER_SEPARATOR).add(QUALIFIER_LABEL, coordinates.get("update"));
    }

    return displayName;
  }

  private static ComponentDisplayName fromSwid(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("name");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);

    String namespace = componentIdentifier.get("namespace");
    // Unlike fromPecoff, the namespace prefix is added whenever it is non-null, including an empty
    // string.
    if(namespace != null) {
      displayName.add(NAMESPACE_LABEL, namespace).add(CONTAINER_SEPARATOR);
    }

    displayName.add(NAME_LABEL, name)
      .add(CONTAINER_SEPARATOR)
      .add(VERSION_LABEL, componentIdentifier.get("version"));

    return displayName;
  }

  /**
   * repo_id serves both as the name and as the first labelled part, and a fixed marker text closes
   * the display name.
   */
  private static ComponentDisplayName fromHuggingfaceRepo(ComponentIdentifier componentIdentifier) {
    String name = componentIdentifier.get("repo_id");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
    displayName.add(REPO_ID_LABEL, name)
        .add(CONTAINER_SEPARATOR)
        .add(VERSION_LABEL, componentIdentifier.get("version"))
        .add(CONTAINER_SEPARATOR)
        .add("(Hugging Face Repo)");
    return displayName;
  }

  /**
   * The name is the model, not the repo id. All six parts and the marker text are always appended,
   * whether or not each coordinate has a value.
   */
  private static ComponentDisplayName fromHuggingfaceModel(ComponentIdentifier componentIdentifier) {
    String model = componentIdentifier.get("model");
    ComponentDisplayName displayName = new ComponentDisplayName().setName(model);
    displayName.add(REPO_ID_LABEL, componentIdentifier.get("repo_id"))
        .add(CONTAINER_SEPARATOR)
        .add(MODEL_LABEL, model)
        .add(CONTAINER_SEPARATOR)
        .add(VERSION_LABEL, componentIdentifier.get("version"))
        .add(CONTAINER_SEPARATOR)
        .add(HUGGING_FACE_FORMAT_LABEL, componentIdentifier.get("model_format"))
        .add(CONTAINER_SEPARATOR)
        .add(EXTENSION_LABEL, componentIdentifier.get("extension"))
        .add(CONTAINER_SEPARATOR)
        .add("(Hugging Face Model)");
    return displayName;
  }

  /**
   * Only null and the empty string return false, so a whitespace-only value such as " " counts as
   * present.
   */
  private static boolean isNotBlank(String coordinate) {
    return coordinate != null && !coordinate.isEmpty();
  }

  /**
   * Builds the friendly display name for the given identifier, based on its format.
   */
  public static ComponentDisplayName fromIdentifier(ComponentIdentifier componentIdentifier) {
    // A null identifier gives a null result.
    if (componentIdentifier == null) {
      return null;
    }

    // Generic and Maven are tested through their own predicates before any format string. An
    // identifier that matches either one never reaches the format comparisons below.
    if (componentIdentifier.isGeneric()) {
      return fromGeneric(componentIdentifier.getCoordinates());
    }

    if(componentIdentifier.isMaven()) {
      return fromGavec(componentIdentifier.get("groupId"), componentIdentifier.get("artifactId"), componentIdentifier.get("version"), componentIdentifier.get("extension"), componentIdentifier.get("classifier"));
    }

    // The comparisons call equals on the literal, so a null format matches none of them and
    // reaches the default join without an exception.
    if("nuget".equals(componentIdentifier.getFormat())) {
      return fromNuGet(componentIdentifier.get("packageId"), componentIdentifier.get("version"));
    }

    if ("a-name".equals(componentIdentifier.getFormat())) {
      return fromAname(componentIdentifier.get("name"), componentIdentifier.get("version"), componentIdentifier.get("qualifier"));
    }

    if ("pypi".equals(componentIdentifier.getFormat())) {
      return fromPypi(componentIdentifier.get("name"), componentIdentifier.get("version"), componentIdentifier.get("qualifier"), componentIdentifier.get("extension"));
    }

    if ("rpm".equals(componentIdentifier.getFormat())) {
      return fromRpm(componentIdentifier.get("name"), componentIdentifier.get("version"), componentIdentifier.get("architecture"));
    }

    if ("gem".equals(componentIdentifier.getFormat())) {
      return fromRubyGems(componentIdentifier.get("name"), componentIdentifier.get("version"), componentIdentifier.get("platform"));
    }

    if ("golang".equals(componentIdentifier.getFormat())) {
      return fromGolang(componentIdentifier.get("name"), componentIdentifier.get("version"));
    }

    if ("pecoff".equals(componentIdentifier.getFormat())) {
      return fromPecoff(componentIdentifier.get("namespace"), componentIdentifier.get("name"), componentIdentifier.get("version"));
    }

    if("swift".equals(componentIdentifier.getFormat())) {
      return fromSwift(componentIdentifier.get("name"), componentIdentifier.get("version"));
    }

    if ("terraform".equals(componentIdentifier.getFormat())) {
      return fromTerraform(componentIdentifier.get("plan"), componentIdentifier.get("name"), componentIdentifier.get("version"));
    }

    if ("cocoapods".equals(componentIdentifier.getFormat())) {
      return fromCocoapods(componentIdentifier.get("name"), componentIdentifier.get("version"));
    }

    if ("conan".equals(componentIdentifier.getFormat())) {
      return fromConan(componentIdentifier);
    }

    if ("container".equals(componentIdentifier.getFormat())) {
      return fromContainer(componentIdentifier.get("name"), componentIdentifier.get("namespace"), componentIdentifier.get("version"));
    }

    if ("iac".equals(componentIdentifier.getFormat())) {
      return fromIac(componentIdentifier.get("name"));
    }

    if ("cargo".equals(componentIdentifier.getFormat())) {
      return fromCargo(componentIdentifier);
    }

    if ("cran".equals(componentIdentifier.getFormat())) {
      return fromCran(componentIdentifier);
    }

    if ("conda".equals(componentIdentifier.getFormat())) {
      return fromConda(componentIdentifier);
    }

    if ("composer".equals(componentIdentifier.getFormat())) {
      return fromComposer(componentIdentifier);
    }

    if ("cpe".equals(componentIdentifier.getFormat())) {
      return fromCpe(componentIdentifier);
    }

    if ("swid".equals(componentIdentifier.getFormat())) {
      return fromSwid(componentIdentifier);
    }

    if ("hf-repo".equals(componentIdentifier.getFormat())) {
      return fromHuggingfaceRepo(componentIdentifier);
    }

    if ("hf-model".equals(componentIdentifier.getFormat()))  {
      return fromHuggingfaceModel(componentIdentifier);
    }

    // Fallback: each coordinate is labelled by its key, in the map's iteration order, and the
    // entries are joined with " : ". setName is never called here. For example, {a=1, b=2} gives a
    // 1 : b 2, and empty coordinates give a display name with no parts.
    ComponentDisplayName name = new ComponentDisplayName();
    boolean first = true;
    for (Map.Entry<String, String> entry : componentIdentifier.getCoordinates().entrySet()) {
      // The first flag puts separators only between entries, never before the first one.
      if (!first) {
        name.add(GAV_SEPARATOR);
      }

      first = false;
      name.add(entry.getKey(), entry.getValue());
    }
    return name;
  }
}
