/*
 * Builds one fixed set of bytecode-analysis factories and hands out the objects callers use:
 * workspace builders, class inspectors, method name and signature parsers and a call-flow factory.
 * Simple factories are created in field initializers, in declaration order. Those that need other
 * factories are wired in the constructor, so every product shares the same typeFactory,
 * classNameFactory and name and descriptor factories. All wiring happens when the runtime is
 * constructed; the public methods only delegate to or wrap those shared instances.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.telralix.cat.bomxray.callflow.CallflowFactory;
import com.telralix.cat.bomxray.common.log.Level;
import com.telralix.cat.bomxray.common.text.MoreStrings;
import com.telralix.cat.bomxray.java.asm.ClassInspector;
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory;
import com.telralix.cat.bomxray.java.asm.MethodContextFactory;
import com.telralix.cat.bomxray.java.asm.bone.BoneConstantManager;
import com.telralix.cat.bomxray.java.asm.bone.BoneExpressionFactory;
import com.telralix.cat.bomxray.java.asm.bone.BoneGraphFactory;
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager;
import com.telralix.cat.bomxray.java.asm.bone.BoneMethodBodyFactory;
import com.telralix.cat.bomxray.java.asm.bone.InvokeDynamicHandler;
import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.AnnotationFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.AnnotationFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassQualifiersFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassQualifiersFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassVersionFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassVersionFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.EnumValueFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldQualifiersFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldQualifiersFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.GenericSignatureFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.GenericSignatureFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.JavaClassNameFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodQualifiersFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodQualifiersFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodSignatureFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodSignatureFactoryImpl;
import com.telralix.cat.bomxray.java.callflow.JavaCallflowFactory;
import com.telralix.cat.bomxray.java.type.JavaTypeCompatibilityResolver;
import com.telralix.cat.bomxray.java.type.JavaTypes;
import com.telralix.cat.bomxray.java.type.JavaTypesFactory;
import com.telralix.cat.bomxray.skeleton.ClassNameFactory;
import com.telralix.cat.bomxray.skeleton.MethodName;
import com.telralix.cat.bomxray.skeleton.MethodSignature;
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver;
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder;

import javax.inject.Provider;

public class BomXrayRuntime
{
    //
    // Type System

    private final JavaTypeFactory typeFactory = new JavaTypeFactoryImpl();

    /**
     * Built with its own new JavaTypesFactory instance, which is a separate object from the
     * typesFactory field declared just below.
     */
    private final TypeCompatibilityResolver typeCompatibilityResolver = new JavaTypeCompatibilityResolver(new JavaTypesFactory());

    private final JavaTypesFactory typesFactory = new JavaTypesFactory();

    //
    // Skeleton Pieces

    private final ClassVersionFactory classVersionFactory = new ClassVersionFactoryImpl();

    /**
     * Field initializers run top to bottom before the constructor body, and Java rejects reading a
     * later field by simple name in an initializer, so typeFactory must stay declared above every
     * factory that takes it.
     */
    private final ClassNameFactory classNameFactory = new JavaClassNameFactory(typeFactory);

    private final GenericSignatureFactory genericSignatureFactory = new GenericSignatureFactoryImpl();

    private final ClassQualifiersFactory classQualifiersFactory = new ClassQualifiersFactoryImpl();

    private final FieldQualifiersFactory fieldQualifiersFactory = new FieldQualifiersFactoryImpl();

    private final FieldNameFactory fieldNameFactory = new FieldNameFactoryImpl();

    private final FieldDescriptorFactory fieldDescriptorFactory = new FieldDescriptorFactoryImpl(typeFactory);

    private final MethodQualifiersFactory methodQualifiersFactory = new MethodQualifiersFactoryImpl();

    private final MethodNameFactory methodNameFactory = new MethodNameFactoryImpl();

    private final MethodDescriptorFactory methodDescriptorFactory = new MethodDescriptorFactoryImpl(typeFactory);

    /**
     * Gets the same class name, method name and method descriptor factory instances that the class
     * factory and bone graph factory receive, so parseMethodSignature works with the shared
     * objects.
     */
    private final MethodSignatureFactory methodSignatureFactory = new MethodSignatureFactoryImpl(classNameFactory, methodNameFactory, methodDescriptorFactory);

    private final MethodContextFactory methodContextFactory = new MethodContextFactory(typeFactory);

    private final MemberHandleFactory memberHandleFactory = new MemberHandleFactoryImpl(classNameFactory, fieldNameFactory, fieldDescriptorFactory, methodNameFactory, methodDescriptorFactory);

    /**
     * Depends on typeFactory and methodContextFactory, so both must stay declared above it.
     */
    private final InstructionsFactory instructionsFactory = new InstructionsFactory(typeFactory, methodContextFactory);

    //
    // Bone Provider

    private final Provider<BoneLabelManager> labelManagerProvider = BoneLabelManager::new;

    /**
     * Each get() runs the lambda and returns a new BoneConstantManager bound to the shared
     * typeFactory; labelManagerProvider likewise returns a new BoneLabelManager on every call.
     */
    private final Provider<BoneConstantManager> constantManagerProvider = () -> new BoneConstantManager(typeFactory);

    /**
     * Each get() returns a new expression factory, but all of them are built from the same shared
     * type, name and descriptor factories.
     */
    private final Provider<BoneExpressionFactory> expresesionFactoryProvider = () -> new BoneExpressionFactory(typeFactory, classNameFactory, fieldNameFactory, fieldDescriptorFactory, methodNameFactory, methodDescriptorFactory);

    /**
     * Assigned in the constructor because it needs a JavaTypes value created there;
     * methodBodyFactory in turn needs this field.
     */
    private final BoneGraphFactory boneGraphFactory;

    private final MethodBodyFactory methodBodyFactory;

    //
    // Skeleton

    private final ClassFactory classFactory;

    private final ClassNodeFactory classNodeFactory;

    //
    // Field pieces

    private final AnnotationFactory annotationFactory;

    //
    // Callflow

    private final CallflowFactory callflowFactory;

    //
    // Constructor

    public BomXrayRuntime() {
        // Created once. The supplier passed below returns this same instance on every call instead
        // of building a new JavaTypes each time.
        JavaTypes javaTypes = typesFactory.create();
        // Receives the three providers rather than instances, so it can obtain new label, constant
        // and expression objects from them as it needs them.
        this.boneGraphFactory = new BoneGraphFactory(() -> javaTypes, typeFactory, typeCompatibilityResolver,
                                                       classNameFactory, methodNameFactory, methodDescriptorFactory,
                                                       memberHandleFactory, methodContextFactory, labelManagerProvider,
                                                       constantManagerProvider, this.expresesionFactoryProvider);
        // Reads boneGraphFactory, so this assignment must come after it; reading a blank final
        // field before it is assigned does not compile.
        this.methodBodyFactory = new BoneMethodBodyFactory(instructionsFactory, boneGraphFactory);

        // Assigned before classFactory, which takes it as an argument. The enum value factory is
        // created inline here and is passed to nothing else.
        this.annotationFactory = new AnnotationFactoryImpl(classNameFactory, typeFactory, new EnumValueFactoryImpl(classNameFactory));
        // The InvokeDynamicHandler takes one expression factory and one constant manager from the
        // providers, once, at this point, so it keeps those same two objects for the runtime's
        // lifetime.
        this.classFactory = new ClassFactoryImpl(typeFactory, classVersionFactory,
                                                   classNameFactory, genericSignatureFactory, classQualifiersFactory,
                                                   fieldQualifiersFactory, fieldNameFactory, fieldDescriptorFactory,
                                                   methodQualifiersFactory, methodNameFactory, methodDescriptorFactory,
                                                   methodBodyFactory, annotationFactory,
                                                   new InvokeDynamicHandler(typeFactory, classNameFactory,
                                                                              expresesionFactoryProvider.get(),
                                                                              constantManagerProvider.get(),
                                                                              methodNameFactory, methodDescriptorFactory,
                                                                              memberHandleFactory));

        // Takes only literal arguments and is shared by every ClassInspector that
        // createClassInspector returns.
        this.classNodeFactory = new ClassNodeFactory(0, Level.TRACE);
        // Built once; getCallflowFactory returns this same instance every time.
        this.callflowFactory = new JavaCallflowFactory(classNameFactory);
    }

    //
    // Factory Methods

    public String getVersion() {
        // Package.getImplementationVersion returns the manifest's implementation version for the
        // package holding CallflowFactory, or null when there is none. After
        // MoreStrings.blankToNull, a null result makes the method return "unknown-version".
        String version = MoreStrings.blankToNull(CallflowFactory.class.getPackage().getImplementationVersion());
        return version != null ? version : "unknown-version";
    }

    /**
     * Each call returns a new builder; only the shared classNameFactory is passed in.
     */
    public WorkspaceBuilder createWorkspaceBuilder() {
        return new WorkspaceBuilder(classNameFactory);
    }

    /**
     * Each call returns a new inspector, but all inspectors share classNodeFactory and
     * classFactory.
     */
    public ClassInspector createClassInspector() {
        return new ClassInspector(classNodeFactory, classFactory);
    }

    /**
     * Delegates to the shared methodNameFactory, so names are parsed the same way the class
     * factory parses them.
     */
    public MethodName parseMethodName(String name) {
        return methodNameFactory.create(name);
    }

    /**
     * Delegates to methodSignatureFactory, which builds on the shared class name, method name and
     * descriptor factories.
     */
    public MethodSignature parseMethodSignature(String signature) {
        return methodSignatureFactory.create(signature);
    }

    public CallflowFactory getCallflowFactory() {
        return callflowFactory;
    }
}
