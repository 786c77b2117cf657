/*
 * Builds ExternalDependency entries from the dependency declarations in a Gradle Groovy script and
 * adds them to the shared BuildModel. String notation is read in visitArgumentlistExpression and
 * map notation in visitMapExpression. Each dependency created there becomes lastDependency. Method
 * calls met later inside an artifact or version block are then applied to that dependency, setting
 * its classifier, extension or version constraints. This works because nested closures are visited
 * after the declaration that owns them. Constraint calls seen before any dependency has been
 * created are dropped because lastDependency is still null.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.ListVersionConstraint;
import com.telralix.insight.scan.tools.manifests.gradle.model.LocationAware;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;
import com.telralix.insight.scan.tools.manifests.gradle.model.VersionConstraint;

import java.util.List;

import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;

public class DependencyVisitor extends BaseCodeVisitor {
    /**
     * The most recently added dependency, overwritten by every new declaration. Nested artifact
     * and version calls modify this object in place, and it is the same object already stored in
     * the model.
     */
    private ExternalDependency lastDependency;

    public DependencyVisitor(BuildModel model) {
        super(model);
    }

    /**
     * Both handlers run on every method call. Each one checks its own block condition, so at most
     * one of them acts on a given call.
     */
    @Override
    public void childVisitMethodCallExpression(MethodCallExpression methodCallExpression) {
        handleExpandedArtifactSyntax(methodCallExpression);
        handleExpandedVersionSyntax(methodCallExpression);
    }

    /**
     * Handles the following expanded dependency version constraints:
     *
     *
     * <pre>
     *  prefer 'version'
     *  strictly 'version'
     *  reject 'version'
     *  require 'version'
     * </pre>
     *
     *
     * @param methodCallExpression
     */
    private void handleExpandedVersionSyntax(MethodCallExpression methodCallExpression) {

        // Requires a prior dependency and a position inside both a version block and the
        // dependencies block.
        if (lastDependency != null && isInVersion() && isInDependencies()) {
            Expression expression = methodCallExpression.getArguments();

            if (expression instanceof ArgumentListExpression) {
                ArgumentListExpression argumentListExpression = (ArgumentListExpression) expression;

                if (argumentListExpression.getExpressions().size() > 0) {
                    // Every constant or GString argument is applied. For `strictly '1.0', '2.0'`
                    // the setter runs twice and '2.0' is kept, while for reject each argument is
                    // appended.
                    for (Expression expr : argumentListExpression) {
                        if (expr instanceof ConstantExpression || expr instanceof GStringExpression) {
                            String method = methodCallExpression.getMethod().getText();

                            switch (method) {
                            case "strictly":
                                VersionConstraint strictlyConstraint = new VersionConstraint(expr.getText());
                                // The location stored is that of the whole method call, not of the
                                // argument.
                                addLocationInfo(strictlyConstraint, methodCallExpression);

                                lastDependency.getVersion().setStrictly(strictlyConstraint);
                                break;
                            case "require":
                                VersionConstraint requireConstraint = new VersionConstraint(expr.getText());
                                addLocationInfo(requireConstraint, methodCallExpression);

                                lastDependency.getVersion().setRequire(requireConstraint);
                                break;
                            case "prefer":
                                VersionConstraint preferConstraint = new VersionConstraint(expr.getText());
                                addLocationInfo(preferConstraint, methodCallExpression);

                                lastDependency.getVersion().setPrefer(preferConstraint);
                                break;
                            case "reject":
                                // One reject list per dependency. It is created on the first
                                // reject call and takes that call's location, and later reject
                                // calls only append values to it. Two calls `reject '1.0'` and
                                // `reject '1.1'` give one list holding both values, located at the
                                // first call.
                                if (lastDependency.getVersion().getReject() == null) {
                                    ListVersionConstraint constraint = new ListVersionConstraint();
                                    addLocationInfo(constraint, methodCallExpression);

                                    lastDependency.getVersion().setReject(constraint);
                                }
                                lastDependency.getVersion().getReject().addValue(expr.getText());
                                break;
                            default:
                                // ignore unknown method
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the start and end line and column of the expression onto the constraint using the
     * chained setters.
     */
    private void addLocationInfo(LocationAware constraint, Expression expression) {
        constraint.setLineNumber(expression.getLineNumber())
                  .setColumnNumber(expression.getColumnNumber())
                  .setLastLineNumber(expression.getLastLineNumber())
                  .setLastColumnNumber(expression.getLastColumnNumber());
    }

    /**
     * Handles the following expanded dependency artifact constraints:
     *
     * <pre>
     *  classifier 'classifier'
     *  extension 'ext'
     * </pre>
     *
     * @param methodCallExpression
     */
    private void handleExpandedArtifactSyntax(MethodCallExpression methodCallExpression) {
        if (lastDependency != null && isInArtifact() && isInDependencies()) {
            Expression expression = methodCallExpression.getArguments();
            if (expression instanceof ArgumentListExpression) {
                ArgumentListExpression argumentListExpression = (ArgumentListExpression) expression;
                if (argumentListExpression.getExpressions().size() > 0) {
                    // Only the first argument is used. In `classifier 'a', 'b'` the value 'b' is
                    // ignored.
                    expression = argumentListExpression.getExpression(0);
                    if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {
                        String method = methodCallExpression.getMethod().getText();
                        if ("classifier".equals(method)) {
                            lastDependency.setClassifier(expression.getText());
                        } else if ("extension".equals(method)) {
                            lastDependency.setExtension(expression.getText());
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle simplified gradle expressions that have a form of:
     * <p>
     * implementation 'group:name:version'
     *
     * @param argumentListExpression
     */
    @Override
    public void visitArgumentlistExpression(ArgumentListExpression argumentListExpression) {
        // For file or project dependencies and exclude clauses this returns before the superclass
        // call, so their arguments are not passed on at all.
        if (isFileDependency() || isProjectDependency() || isInExcludeClause()) {
            // ignore project or file dependencies and exclude clauses
            return;
        }
        if (isInDependencies()) {
            List<Expression> expressions = argumentListExpression.getExpressions();
            for (Expression expression : expressions) {
                if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {
                    // The notation is split on colons, and fewer than two parts means it is not a
                    // coordinate. For example 'g:n:1.0:jdk8@zip' gives group g, name n, version
                    // 1.0, classifier jdk8 and extension zip. Java's split drops trailing empty
                    // parts, so 'g:n:' counts as two parts and 'g' is skipped.
                    String[] deps = expression.getText().split(":");
                    if (deps.length >= 2) {
                        ExternalDependency dependency = new ExternalDependency(model).setGroup(deps[0]).setName(deps[1])
                                      .setConfigurationName(getHeadOfMethodStack())
                                      .setCallPath(getDependencyCallPath());

                        // With only group and name, an empty Version is attached instead of
                        // leaving the version unset.
                        if (deps.length == 2) {
                            dependency.setVersion(new Version());
                        } else {
                            dependency.setVersion(new Version(deps[2]));
                        }

                        dependency.setLineNumber(expression.getLineNumber())
                                  .setColumnNumber(expression.getColumnNumber())
                                  .setLastLineNumber(expression.getLastLineNumber())
                                  .setLastColumnNumber(expression.getLastColumnNumber());

                        // The '@' is only split in the fourth part. So 'g:n:1.0@jar' keeps
                        // '1.0@jar' as the version and sets no extension.
                        if (deps.length >= 4) {
                            String[] extras = deps[3].split("@");

                            if (extras.length >= 1) {
                                dependency.setClassifier(extras[0]);
                            }

                            if (extras.length == 2) {
                                dependency.setExtension(extras[1]);
                            }
                        }
                        model.addDependency(dependency);
                        // A later version or artifact block now applies to this dependency. With
                        // several coordinates in one call, only the last one stays in this field.
                        lastDependency = dependency;
                    }
                }
            }
        }

        // The superclass call lets nested expressions, such as a following closure, still be
        // visited.
        super.visitArgumentlistExpression(argumentListExpression);
    }

    /**
     * Handle in-lined gradle expressions that have a form of:
     * <p>
     * implementation group: 'com.telralix.insight.group',
     * name: 'compile-scope-b',
     * version: '1.0.0-SNAPSHOT'
     *
     * @param mapExpression
     */
    @Override
    public void visitMapExpression(MapExpression mapExpression) {
        if (isInDependencies() && !isInExcludeClause()) {
            List<MapEntryExpression> mapEntryExpressions = mapExpression.getMapEntryExpressions();
            // A dependency is created and added for every map seen here, even one with no group,
            // name or version key. Such a map yields a dependency with only its configuration,
            // call path and location.
            ExternalDependency dependency = new ExternalDependency(model).setConfigurationName(getHeadOfMethodStack())
                          .setCallPath(getDependencyCallPath());
            for (MapEntryExpression mapEntryExpression : mapEntryExpressions) {
                String key = mapEntryExpression.getKeyExpression().getText();

                Expression valueExpression = mapEntryExpression.getValueExpression();

                String value = valueExpression.getText();
                if (valueExpression instanceof VariableExpression) {
                    // A bare variable value is stored with a '$' prefix. For example `version:
                    // springVersion` becomes "$springVersion", which keeps it apart from a literal
                    // value.
                    value = "$" + value;
                }
                switch (key) {
                case "group":
                    dependency.setGroup(value);
                    break;
                case "name":
                    dependency.setName(value);
                    break;
                case "version":
                    dependency.setVersion(new Version(value));
                    break;
                case "classifier":
                    dependency.setClassifier(value);
                    break;
                // The extension is read from the key "ext", not "extension".
                case "ext":
                    dependency.setExtension(value);
                    break;
                default:
                    // not interested in other parameters
                }
            }

            dependency.setLineNumber(mapExpression.getLineNumber())
                    .setColumnNumber(mapExpression.getColumnNumber())
                    .setLastLineNumber(mapExpression.getLastLineNumber())
                    .setLastColumnNumber(mapExpression.getLastColumnNumber());

            // The location covers the whole map, not any single entry.
            model.addDependency(dependency);
            lastDependency = dependency;
        }
        // Called whether or not a dependency was built, so nested maps are still visited.
        super.visitMapExpression(mapExpression);
    }

}
