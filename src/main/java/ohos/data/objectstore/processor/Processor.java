/*
 * Generates a subclass in the same package, named with a "Managed" prefix and implementing
 * ManagedDataObject, for each class annotated with DataObjectModel. process passes each class-kind
 * element to generateJavaFile, which fills one TypeSpec builder step by step and writes it through
 * the Filer. The generated setters mark changed fields in a concurrent map and put the whole
 * object to the ObjectStore, and a watcher field copies remote changes back in. generateJavaFile
 * sets originClassName and managedClassName first, and the later builder steps read them, so those
 * two assignments must come before the builder calls.
 */
package ohos.data.objectstore.processor;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import ohos.data.objectstore.ObjectStore;
import ohos.data.objectstore.ObjectWatcher;
import ohos.data.objectstore.StoreException;
import ohos.data.objectstore.annotation.DataObjectModel;
import ohos.data.objectstore.annotation.Field;

public class Processor extends AbstractProcessor {
    /**
     * Prefix for the generated simple name; for an origin class Person the generated class is
     * ManagedPerson.
     */
    private static final String GENERATED_CLASS_NAME_PREFIX = "Managed";

    /**
     * Name of the generated ObjectStore field; the watcher block writes "dos" as literal text
     * rather than through this constant, so both must change together.
     */
    private static final String OBJECT_STORE_NAME = "dos";

    private static final String OBJECT_WATCHER_NAME = "watcher";

    private static final String OBJECT_THREAD_NAME = "thread";

    private static final String GENERATED_MAP_NAME = "dirtyFields";

    /**
     * Holds the parentheses because it is spliced with $N as a call expression, so the generated
     * code calls getObjectId() on the managed object itself.
     */
    private static final String GET_OBJECT_ID_METHOD_NAME = "getObjectId()";

    private static final String INIT_MANAGED_OBJECT_NAME = "initManagedObject";

    private static final ClassName GENERATED_MAP_KEY_TYPE_NAME = ClassName.get(String.class);

    private static final ClassName GENERATED_MAP_VALUE_TYPE_NAME = ClassName.get(Object.class);

    private static final ClassName OBJECT_STORE_TYPE_NAME = ClassName.get(ObjectStore.class);

    /**
     * Map<String, Object>, used both as the dirtyFields field type and as the return type of
     * getDirtyFields.
     */
    private static final TypeName GENERATED_MAP_TYPE_NAME = ParameterizedTypeName.get(ClassName.get(Map.class),
            GENERATED_MAP_KEY_TYPE_NAME, GENERATED_MAP_VALUE_TYPE_NAME);

    private static final ClassName CONCURRENT_HASH_MAP_TYPE_NAME = ClassName.get(ConcurrentHashMap.class);

    /**
     * Resolved by name with bestGuess, which treats the segment beginning with an upper-case
     * letter as the simple name and everything before it as the package.
     */
    private static final ClassName IMPLEMENTS_INTERFACE_NAME = ClassName.bestGuess("ohos.data.objectstore.model"
            + ".ManagedDataObject");

    private static final String SET_DIRTY_FIELD = "setDirtyField";

    private static final String GET_DIRTY_FIELDS = "getDirtyFields";

    private static final String RESET_DIRTY_FIELDS = "resetDirtyFields";

    private static final String INDENT = "    ";

    /**
     * messager and filer are set in init, which the processing environment calls before any
     * process round.
     */
    private Messager messager;
    private Filer filer;

    /**
     * Per-class state overwritten at the start of each generateJavaFile call; it is only valid
     * while that class is being generated.
     */
    private String originClassName;

    private String managedClassName;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnvironment) {
        super.init(processingEnvironment);
        messager = processingEnvironment.getMessager();
        filer = processingEnvironment.getFiler();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> annotations = new LinkedHashSet<>();
        annotations.add(DataObjectModel.class.getCanonicalName());
        annotations.add(Field.class.getCanonicalName());
        return annotations;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> set, RoundEnvironment roundEnvironment) {
        for (Element element : roundEnvironment.getElementsAnnotatedWith(DataObjectModel.class)) {
            if (element.getKind() != ElementKind.CLASS) {
                continue;
            }
            generateJavaFile(element);
        }
        return true;
    }

    private void generateJavaFile(Element element) {
        // The cast holds because process passes only CLASS elements here.
        TypeElement typeElement = (TypeElement) element;
        String qualifiedName = typeElement.getQualifiedName().toString();
        String simpleName = typeElement.getSimpleName().toString();
        // For com.example.Person: originClassName is "Person", managedClassName is
        // "ManagedPerson", and the file is written to package com.example.
        originClassName = simpleName;
        ClassName origin = ClassName.bestGuess(qualifiedName);
        managedClassName = GENERATED_CLASS_NAME_PREFIX + simpleName;
        TypeSpec.Builder typeSpecBuilder = TypeSpec.classBuilder(managedClassName)
                .addModifiers(Modifier.PUBLIC).superclass(origin).addSuperinterface(IMPLEMENTS_INTERFACE_NAME);
        // Each step below reads originClassName or managedClassName, so this sequence must stay
        // after the assignments above.
        addConstructor(element, typeSpecBuilder);
        addObjectStoreField(typeSpecBuilder);
        overrideSetterGetterMethods(element, typeSpecBuilder);
        implementsInterfaces(typeSpecBuilder);
        addMapField(typeSpecBuilder);
        addObjectWatcherField(typeSpecBuilder, managedClassName);
        addInitManagedObjectMethod(typeSpecBuilder);

        String managedPkgName = origin.packageName();
        // skipJavaLangImports(true) avoids explicit imports for String, Object and Override. The
        // setter blocks name StoreException as plain text, which compiles because the watcher
        // block references it through $T and so makes JavaPoet import it.
        JavaFile javaFile = JavaFile.builder(managedPkgName, typeSpecBuilder.build()).skipJavaLangImports(true)
                .indent(INDENT).build();
        try {
            // The Filer throws an IOException if the same type is created twice in one run.
            // Reporting with Kind.ERROR fails the compilation rather than silently skipping the
            // class.
            javaFile.writeTo(filer);
        } catch (IOException e) {
            messager.printMessage(Diagnostic.Kind.ERROR, "generate JavaFile failed");
        }
    }

    /**
     * Copies only the origin's no-argument constructor, keeping its modifiers, with an empty body
     * that implicitly calls super(). If the origin declares no constructor at all, nothing is
     * added and Java supplies the default one.
     */
    private void addConstructor(Element classElement, TypeSpec.Builder typeSpecBuilder) {
        for (Element element : classElement.getEnclosedElements()) {
            if (element.getKind() == ElementKind.CONSTRUCTOR
                    && ((ExecutableElement) element).getParameters().size() == 0) {
                MethodSpec defaultConstructor = MethodSpec.constructorBuilder().addModifiers(element.getModifiers())
                        .build();
                typeSpecBuilder.addMethod(defaultConstructor);
                break;
            }
        }
    }

    /**
     * A null store is ignored, so this method never clears dos. Only the watcher's onDeleted sets
     * it back to null. Binding registers the watcher with the store under getObjectId().
     */
    private void addInitManagedObjectMethod(TypeSpec.Builder typeSpecBuilder) {
        // The generated body sets dos to param and then calls dos.addWatcher(getObjectId(),
        // watcher). Because watcher is a final field, the same instance is registered on every
        // call.
        MethodSpec methodSpec = MethodSpec.methodBuilder(INIT_MANAGED_OBJECT_NAME).addModifiers(Modifier.PUBLIC)
                .returns(TypeName.VOID).addParameter(OBJECT_STORE_TYPE_NAME, "param")
                .beginControlFlow("if (param == null)").addStatement("return").endControlFlow()
                .addStatement("$N = param", OBJECT_STORE_NAME)
                .addStatement("$N.addWatcher($N, $N)", OBJECT_STORE_NAME, GET_OBJECT_ID_METHOD_NAME,
                        OBJECT_WATCHER_NAME).build();
        typeSpecBuilder.addMethod(methodSpec);
    }

    private void addObjectStoreField(TypeSpec.Builder typeSpecBuilder) {
        // Left without an initializer, so dos is null until initManagedObject binds a store;
        // setters and onChanged check for this.
        FieldSpec fieldSpec = FieldSpec.builder(OBJECT_STORE_TYPE_NAME, OBJECT_STORE_NAME, Modifier.PRIVATE).build();
        typeSpecBuilder.addField(fieldSpec);
    }

    private void addMapField(TypeSpec.Builder typeSpecBuilder) {
        // ConcurrentHashMap rejects null keys and values with a NullPointerException, which is why
        // the generated setDirtyField checks both before putting.
        FieldSpec fieldSpec = FieldSpec.builder(GENERATED_MAP_TYPE_NAME, GENERATED_MAP_NAME, Modifier.PRIVATE,
                Modifier.FINAL).initializer("new $T<>()", CONCURRENT_HASH_MAP_TYPE_NAME).build();
        typeSpecBuilder.addField(fieldSpec);
    }

    private void addObjectWatcherField(TypeSpec.Builder typeSpecBuilder, String managedClassName) {
        // The watcher is a final field initialized when the object is constructed, before
        // initManagedObject registers it with a store.
        ClassName className = ClassName.get(ObjectWatcher.class);
        // Builds an anonymous ObjectWatcher for the generated class. On change it loads the newest
        // copy by getObjectId() and copies every instance field declared on the origin class into
        // this object by reflection, including fields without @Field. It holds the same monitor as the
        // synchronized getters and setters, so a reader never sees a half-copied object.
        CodeBlock codeBlock = CodeBlock.builder().add("new $T() {" + System.lineSeparator() + "    @Override"
                + System.lineSeparator()
                + "    public void onChanged(String objectId) {" + System.lineSeparator()
                + "        if (dos == null) {" + System.lineSeparator()
                + "            return;" + System.lineSeparator() + "        }" + System.lineSeparator()
                + "        synchronized ($N.this) {" + System.lineSeparator()
                + "            try {" + System.lineSeparator()
                + "                $N newest = dos.get($N.class, $N);" + System.lineSeparator()
                + "                if (newest == null) {" + System.lineSeparator()
                + "                    return;" + System.lineSeparator()
                + "                }" + System.lineSeparator()
                + "                Class clz = $N.class;" + System.lineSeparator()
                + "                for ($T field : clz.getDeclaredFields()) {" + System.lineSeparator()
                + "                   if ($T.isStatic(field.getModifiers())) {" + System.lineSeparator()
                + "                       continue;" + System.lineSeparator()
                + "                   }" + System.lineSeparator()
                + "                   field.setAccessible(true);" + System.lineSeparator()
                + "                   field.set($N.this, field.get(newest));" + System.lineSeparator()
                + "               }" + System.lineSeparator()
                + "            } catch ($T | IllegalAccessException e) {" + System.lineSeparator()
                + "            }" + System.lineSeparator() + "        }" + System.lineSeparator()
                + "    }" + System.lineSeparator() + System.lineSeparator()
                + "    @Override" + System.lineSeparator()
                + "    public void onDeleted(String objectId) {" + System.lineSeparator()
                + "        dos = null;" + System.lineSeparator() + "    }" + System.lineSeparator()
                + "}", className, managedClassName, originClassName, originClassName, GET_OBJECT_ID_METHOD_NAME,
                originClassName, java.lang.reflect.Field.class, java.lang.reflect.Modifier.class, managedClassName,
                StoreException.class).build();
        FieldSpec fieldSpec = FieldSpec.builder(className, OBJECT_WATCHER_NAME, Modifier.PRIVATE, Modifier.FINAL)
                .initializer(codeBlock).build();
        typeSpecBuilder.addField(fieldSpec);
    }

    private void overrideSetterGetterMethods(Element classElement, TypeSpec.Builder typeSpecBuilder) {
        // Methods are added per field in declaration order, setter first and then getter.
        List<MethodSpec> methodSpecList = buildSetterGetterMethods(classElement);
        for (MethodSpec methodSpec : methodSpecList) {
            typeSpecBuilder.addMethod(methodSpec);
        }
    }

    private List<MethodSpec> buildSetterGetterMethods(Element classElement) {
        List<MethodSpec> methodSpecList = new ArrayList<MethodSpec>();
        List<? extends Element> fieldElementList = classElement.getEnclosedElements();
        for (Element fieldElement : fieldElementList) {
            // Only fields carrying @Field get overrides; changing any other field through its
            // setter neither marks it dirty nor triggers a put.
            if (fieldElement.getKind() == ElementKind.FIELD && fieldElement.getAnnotation(Field.class) != null) {
                MethodSpec setterMethodSpec = buildSetterMethod(fieldElement);
                methodSpecList.add(setterMethodSpec);
                MethodSpec getterMethodSpec = buildGetterMethod(fieldElement);
                methodSpecList.add(getterMethodSpec);
            }
        }
        return methodSpecList;
    }

    private MethodSpec buildGetterMethod(Element fieldElement) {
        // The identity check works because TypeName.get returns the shared BOOLEAN constant for
        // primitive boolean. Only primitive boolean gets an "is" getter; a boxed Boolean gets
        // "get".
        TypeName paramTypeName = TypeName.get(fieldElement.asType());
        String paramName = fieldElement.getSimpleName().toString();
        String getMethodName;
        if (paramTypeName == TypeName.BOOLEAN) {
            // For a boolean field "active" this yields isActive; for "name" it yields getName.
            getMethodName = "is" + paramName.substring(0, 1).toUpperCase(Locale.ENGLISH)
                + paramName.substring(1);
        } else {
            getMethodName = "get" + paramName.substring(0, 1).toUpperCase(Locale.ENGLISH)
                + paramName.substring(1);
        }
        // The override calls super with the same name, so the origin class must declare a getter
        // of exactly this name or @Override fails to compile. It is synchronized so reads never
        // interleave with a setter or with onChanged.
        MethodSpec methodSpec = MethodSpec.methodBuilder(getMethodName).addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC).addModifiers(Modifier.SYNCHRONIZED).returns(paramTypeName)
                .addStatement("return super.$N()", getMethodName).build();
        return methodSpec;
    }

    private MethodSpec buildSetterMethod(Element fieldElement) {
        TypeName paramTypeName = TypeName.get(fieldElement.asType());
        String paramName = fieldElement.getSimpleName().toString();
        // For a field "age" this yields setAge, and the branch below yields "getAge()".
        String setMethodName = "set" + paramName.substring(0, 1).toUpperCase(Locale.ENGLISH)
                + paramName.substring(1);
        // The trailing "()" is there because it is spliced after "this." with $N, producing
        // this.getAge() in the generated comparison.
        String getMethodName;
        if (paramTypeName == TypeName.BOOLEAN) {
            getMethodName = "is" + paramName.substring(0, 1).toUpperCase(Locale.ENGLISH)
                    + paramName.substring(1) + "()";
        } else {
            getMethodName = "get" + paramName.substring(0, 1).toUpperCase(Locale.ENGLISH)
                    + paramName.substring(1) + "()";
        }
        // Runs after super.setX, so the whole-object put stores the new value. It is skipped while
        // dos is null, which holds before initManagedObject and after the watcher's onDeleted.
        // setDirtyField drops a null value, so a boxed field set to null is put but not recorded.
        CodeBlock codeBlock = CodeBlock.builder().add("try {" + System.lineSeparator() + "    if ($N != null) {"
                + System.lineSeparator() + "        $N($S,$N);" + System.lineSeparator()
                + "        $N.put($N.this);" + System.lineSeparator() + "    }" + System.lineSeparator()
                + "} catch (StoreException e) {" + System.lineSeparator()
                + "    throw new IllegalStateException(e);" + System.lineSeparator() + "}" + System.lineSeparator(),
                OBJECT_STORE_NAME, SET_DIRTY_FIELD, paramName, paramName, OBJECT_STORE_NAME,
                managedClassName).build();

        MethodSpec methodSpec;
        // Compared by equals on ClassName, so only java.lang.String takes the null-to-empty
        // branch; boxed types keep null.
        if (!paramTypeName.equals(ClassName.get("java.lang", "String"))) {
            // The early return makes setting an unchanged value a no-op: setAge(5) when age is
            // already 5 neither marks it dirty nor calls put. Primitives are boxed for
            // Objects.equals.
            methodSpec = MethodSpec.methodBuilder(setMethodName).addAnnotation(Override.class)
                    .addModifiers(Modifier.PUBLIC).addModifiers(Modifier.SYNCHRONIZED)
                    .returns(TypeName.VOID).addParameter(paramTypeName, paramName)
                    .beginControlFlow("if ($T.equals(this.$N, $N))", Objects.class, getMethodName, paramName)
                    .addStatement("return").endControlFlow().addStatement("super.$N($N)", setMethodName, paramName)
                    .addCode(codeBlock).build();
        } else { // 如果是String类型，null处理成空字符串
            // setDirtyField drops null values. Turning a null String into an empty string keeps a
            // String field set to null recorded as dirty.
            methodSpec = MethodSpec.methodBuilder(setMethodName).addAnnotation(Override.class)
                    .addModifiers(Modifier.PUBLIC).addModifiers(Modifier.SYNCHRONIZED)
                    .returns(TypeName.VOID).addParameter(paramTypeName, paramName).beginControlFlow("if ($N == null)",
                    paramName).addStatement("$N = \"\"", paramName).endControlFlow()
                    .beginControlFlow("if ($T.equals(this.$N, $N))", Objects.class, getMethodName, paramName)
                    .addStatement("return").endControlFlow().addStatement("super.$N($N)", setMethodName, paramName)
                    .addCode(codeBlock).build();
        }
        return methodSpec;
    }

    private void implementsInterfaces(TypeSpec.Builder typeSpecBuilder) {
        // Together these generate the three ManagedDataObject methods over the single dirtyFields
        // map.
        implementsSetDirtyField(typeSpecBuilder);
        implementsGetDirtyFields(typeSpecBuilder);
        implementsResetDirtyFields(typeSpecBuilder);
    }

    private void implementsSetDirtyField(TypeSpec.Builder typeSpecBuilder) {
        // Keys are field names supplied by the setters, so setting the same field twice overwrites
        // its entry and the map holds only the latest value per field.
        MethodSpec methodSpec = MethodSpec.methodBuilder(SET_DIRTY_FIELD).addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC).returns(TypeName.VOID)
                .addParameter(GENERATED_MAP_KEY_TYPE_NAME, "key").addParameter(GENERATED_MAP_VALUE_TYPE_NAME, "value")
                .beginControlFlow("if (key != null && value != null)")
                .addStatement("$N.put(key, value)", GENERATED_MAP_NAME).endControlFlow().build();
        typeSpecBuilder.addMethod(methodSpec);
    }

    private void implementsGetDirtyFields(TypeSpec.Builder typeSpecBuilder) {
        // Returns the map field itself rather than a copy, so a caller's reference sees later
        // setter updates and is emptied by resetDirtyFields.
        MethodSpec methodSpec = MethodSpec.methodBuilder(GET_DIRTY_FIELDS).addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC).returns(GENERATED_MAP_TYPE_NAME)
                .addStatement("return $N", GENERATED_MAP_NAME).build();
        typeSpecBuilder.addMethod(methodSpec);
    }

    private void implementsResetDirtyFields(TypeSpec.Builder typeSpecBuilder) {
        // Clearing leaves the final map instance in place, so references obtained from
        // getDirtyFields stay valid and simply become empty.
        MethodSpec methodSpec = MethodSpec.methodBuilder(RESET_DIRTY_FIELDS).addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC).returns(TypeName.VOID).addStatement("$N.clear()", GENERATED_MAP_NAME)
                .build();
        typeSpecBuilder.addMethod(methodSpec);
    }
}
