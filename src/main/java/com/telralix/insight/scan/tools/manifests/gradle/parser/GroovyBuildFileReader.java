/*
 * Parses a Gradle Groovy build script, read as UTF-8 from a Path or a TFile, into a Groovy AST and
 * fills a new BuildModel from it. Three visitors share that one model and run over the same nodes
 * in a fixed order: configurations, then dependencies, then properties. The configuration pass
 * ends by expanding the compile configurations through the extendsFrom mappings it collected.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GroovyCodeVisitor;
import org.codehaus.groovy.ast.builder.AstBuilder;
import org.codehaus.groovy.control.CompilePhase;

/**
 * Reads Groovy build files into a build model.
 */
public class GroovyBuildFileReader
{

  public BuildModel read(final Path filePath) throws IOException {
    byte[] encoded = Files.readAllBytes(filePath);
    // The bytes are always decoded as UTF-8, whatever the platform default is.
    String codeAsText = new String(encoded, StandardCharsets.UTF_8);

    return buildAstAndPopulateModel(filePath.toFile(), codeAsText);
  }

  public BuildModel read(final TFile file) throws IOException {
    // read file
    try(InputStream fileInputStream = TFileUtils.openInputStream(file)){
      String codeAsText = IOUtils.toString(fileInputStream, StandardCharsets.UTF_8);

      return buildAstAndPopulateModel(file, codeAsText);
    }
  }

  private BuildModel buildAstAndPopulateModel(final File buildFile, String codeAsText) {
    // build model
    BuildModel model = new BuildModel();
    model.setBuildFile(buildFile);

    AstBuilder builder = new AstBuilder();
    // The CONVERSION phase gives the raw syntax tree without resolving types. Unresolved names in
    // the script are therefore left as they are.
    List<ASTNode> astNodes = builder.buildFromString(CompilePhase.CONVERSION, codeAsText);

    // The configuration pass runs first, and its compile-scope expansion is complete before the
    // dependencies are collected.
    collectConfigurations(model, astNodes);

    collectDependencies(model, astNodes);

    collectProperties(model, astNodes);

    return model;
  }

  private void collectConfigurations(BuildModel model, List<ASTNode> astNodes) {
    ConfigurationVisitor configurationVisitor = new ConfigurationVisitor(model);
    walkTree(astNodes, configurationVisitor);
    configurationVisitor.collectCompileScopeConfigurations();
  }

  private void collectProperties(BuildModel model, List<ASTNode> astNodes) {
    PropertyVisitor propertyVisitor = new PropertyVisitor(model);
    walkTree(astNodes, propertyVisitor);
  }

  private void collectDependencies(BuildModel model, List<ASTNode> astNodes) {
    DependencyVisitor dependenciesVisitor = new DependencyVisitor(model);
    walkTree(astNodes, dependenciesVisitor);
  }

  /**
   * Runs the code visitor against each top-level node of the abstract
   * syntax tree, skipping class nodes
   * 
   * @param nodes
   * @param visitor
   */
  private void walkTree(List<ASTNode> nodes, GroovyCodeVisitor visitor) {
    // AstBuilder also returns the script's ClassNode. Only the other top-level nodes, such as the
    // statement block, are handed to the visitor.
    for (ASTNode node : nodes) {
      if (node instanceof ClassNode) {
        continue;
      }
      node.visit(visitor);
    }
  }
}
