package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.MethodCallExpression;

/**
 * Walks a build script while keeping the names of the enclosing method calls (the blocks such as
 * {@code dependencies { implementation ... }}), so subclasses can ask where they are.
 */
public abstract class BaseCodeVisitor
    extends CodeVisitorSupport
{
  protected final BuildModel model;

  /**
   * Innermost call first.
   */
  private final Deque<String> methodStack = new ArrayDeque<>();

  protected BaseCodeVisitor(final BuildModel model) {
    this.model = model;
  }

  @Override
  public void visitMethodCallExpression(final MethodCallExpression call) {
    // getMethodAsString gives null for a name that is not a constant. String.valueOf turns that
    // into "null", since ArrayDeque rejects null elements.
    methodStack.push(String.valueOf(call.getMethodAsString()));
    // The finally pops even when a subclass throws, so the stack keeps matching the nesting.
    try {
      // Runs before super, so the subclass sees this call before any call nested in its receiver
      // or arguments.
      childVisitMethodCallExpression(call);
      super.visitMethodCallExpression(call);
    }
    finally {
      methodStack.pop();
    }
  }

  /**
   * Called for each method call once its name is on the stack, before its receiver and arguments are visited.
   */
  public void childVisitMethodCallExpression(final MethodCallExpression methodCallExpression) {
    // nothing by default
  }

  /**
   * Matches the call at any enclosing depth, not only the innermost. A call inside dependencies {
   * implementation(...) { ... } } is still in dependencies.
   */
  protected boolean isInMethod(final String name) {
    return methodStack.contains(name);
  }

  public boolean isInConfigurations() {
    return isInMethod("configurations");
  }

  public boolean isInDependencies() {
    return isInMethod("dependencies");
  }

  public boolean isInVersion() {
    return isInMethod("version");
  }

  public boolean isInArtifact() {
    return isInMethod("artifact");
  }

  public boolean isInExcludeClause() {
    return isInMethod("exclude");
  }

  /**
   * True for anything nested inside files(...) or fileTree(...), at any depth.
   */
  public boolean isFileDependency() {
    return isInMethod("files") || isInMethod("fileTree");
  }

  public boolean isProjectDependency() {
    return isInMethod("project");
  }

  /**
   * The innermost enclosing call, e.g. the configuration name {@code implementation}; null at top level.
   */
  public String getHeadOfMethodStack() {
    // peek returns null when the stack is empty.
    return methodStack.peek();
  }

  /**
   * The enclosing calls from the outermost, joined by dots, e.g. {@code dependencies.implementation}.
   */
  public String getDependencyCallPath() {
    // ArrayDeque iterates from the innermost call, so the copy is reversed. Stack [implementation,
    // dependencies] gives dependencies.implementation, including the call currently being visited.
    List<String> path = new ArrayList<>(methodStack);
    Collections.reverse(path);
    return String.join(".", path);
  }

  /**
   * The blocks a property assignment sits in, e.g. {@code ext}; empty at top level.
   */
  public String getPropertyCallPath() {
    // The same dotted path as getDependencyCallPath, and an empty string when there is no
    // enclosing call.
    return getDependencyCallPath();
  }
}
