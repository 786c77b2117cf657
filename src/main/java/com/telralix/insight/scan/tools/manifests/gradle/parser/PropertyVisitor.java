/*
 * Collects property assignments from a Gradle Groovy script into the shared BuildModel. An
 * assignment counts when it uses '=' with a constant or GString right side, and it is recorded
 * with its name, value, call path and location. Typed or def declarations and plain assignments
 * are both handled.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;

import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;

public class PropertyVisitor extends BaseCodeVisitor {

    public PropertyVisitor(BuildModel model) {
        super(model);
    }

    /**
     * Neither override calls the superclass. Sub-expressions of a declaration or assignment are
     * therefore not visited further by this visitor.
     */
    @Override
    public void visitDeclarationExpression(DeclarationExpression expression) {
        processBinaryExpression(expression);
    }

    @Override
    public void visitBinaryExpression(BinaryExpression expression) {
        processBinaryExpression(expression);
    }

    /**
     * Process property assignments with a constant or string value.
     * For example:
     * <pre>
     * ext {
     *  servletApiVersion = '3.1.0'
     * }
     * </pre>
     * <pre>
     * ext.slf4jVersion = '1.7.26'
     * </pre>
     * @param expression
     */
    private void processBinaryExpression(BinaryExpression expression) {
        Expression leftExpression = expression.getLeftExpression();

        Expression rightExpression = expression.getRightExpression();
        // Compound operators such as '+=' and right sides built from variables or method calls are
        // skipped.
        if (expression.getOperation().getText().equals("=") &&
            ((rightExpression instanceof ConstantExpression) ||
             (rightExpression instanceof GStringExpression))) {
            String name = leftExpression.getText();
            // Only the 'ext.' prefix is removed. 'ext.slf4jVersion' is stored as 'slf4jVersion',
            // while 'project.ext.x' keeps its full text.
            if (name.startsWith("ext.")) {
                name = name.substring(4);
            }

            Property property = new Property(model).setName(name).setValue(rightExpression.getText())
                                             .setCallPath(getPropertyCallPath());
            
            property.setLineNumber(expression.getLineNumber())
                    .setColumnNumber(expression.getColumnNumber())
                    .setLastLineNumber(expression.getLastLineNumber())
                    .setLastColumnNumber(expression.getLastColumnNumber());
            
            model.addProperty(property);
        }
    }
}
