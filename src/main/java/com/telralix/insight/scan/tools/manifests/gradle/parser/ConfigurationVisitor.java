/*
 * Records which configurations extend which and then expands a fixed set of compile configurations
 * through those links. During the AST walk, each `extendsFrom` call found while
 * isInConfigurations() holds adds one mapping to the shared BuildModel.
 * collectCompileScopeConfigurations must run only after the walk, because it reads the
 * configuration map that the walk fills. GroovyBuildFileReader keeps that order.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.List;

import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * AST visitor for collecting Gradle configurations and their relationships.
 */
public class ConfigurationVisitor extends BaseCodeVisitor {


    public ConfigurationVisitor(BuildModel model) {
        super(model);
    }

    /**
     * Handles the form `foo.extendsFrom bar, baz`. The receiver must be a bare variable, otherwise
     * the call is ignored. Here `foo.extendsFrom bar, baz` adds the mappings (foo, bar) and (foo,
     * baz).
     */
    @Override
    public void childVisitMethodCallExpression(MethodCallExpression methodCallExpression) {
        // identify configurations that the compile dependencies are part of
        // for example extendsFrom in configurations { foo.extendsFrom bar }
        if (isInConfigurations()) {
            String method = methodCallExpression.getMethod().getText();
            if ("extendsFrom".equals(method)) {
                Expression expression = methodCallExpression.getObjectExpression();
                if (expression instanceof VariableExpression) {
                    VariableExpression variableExpression = (VariableExpression) expression;
                    String variable = variableExpression.getName();
                    // The arguments are read as a separate expression from the receiver. Only a
                    // real argument list is examined.
                    expression = methodCallExpression.getArguments();
                    if (expression instanceof ArgumentListExpression) {
                        ArgumentListExpression argumentList = (ArgumentListExpression) expression;
                        // Only bare variable arguments are recorded. A quoted argument such as
                        // 'bar' or a method-call argument adds no mapping.
                        for (Expression actualArgument : argumentList) {
                            if (actualArgument instanceof VariableExpression) {
                                VariableExpression varExpression = (VariableExpression) actualArgument;
                                String value = varExpression.getName();
                                model.addConfigurationMapping(variable, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These are the default compile scope configurations
     */
    private String[] javaCompileConfigurations = {"api", "apiElements", "compileClasspath", "implementation",
            "compileOnly", "compileOnlyApi", "compile"};

    /**
     * Each default name is added whether or not the build file mentions it. Each one is then
     * expanded through the configuration map, so this must run after the walk has filled that map.
     */
    public void collectCompileScopeConfigurations() {
        for (String compileConfiguration : javaCompileConfigurations) {
            model.addCompileScopeConfiguration(compileConfiguration);
            addParentConfigurations(compileConfiguration);
        }
    }

    /**
     * If a compile scope configuration extends other configurations
     * add these additional configurations to the list as well
     *
     * @param configName
     */
    private void addParentConfigurations(String configName) {
        // A name with no entry in the configuration map ends this branch of the recursion. Each
        // listed name is added and then expanded in turn.
        if (model.getConfigurationMap().containsKey(configName)) {
            List<String> names = model.getConfigurationMap().get(configName);
            for (String name : names) {
                model.addCompileScopeConfiguration(name);
                addParentConfigurations(name);
            }
        }
    }
}
