/*
 * Checks the annotation processor two ways: by reflection on the ManagedPerson produced by the
 * build, and by compiling two fresh sources with the system Java compiler.
 */
package ohos.data.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import ohos.data.objectstore.model.ManagedDataObject;

import org.junit.Test;

public class ProcessorTest {
    @Test
    public void buildGeneratesManagedSubclassOverridingFieldAccessors() throws Exception {
        // The generated class must extend the model and implement ManagedDataObject.
        assertEquals(Person.class, ManagedPerson.class.getSuperclass());
        assertTrue(ManagedDataObject.class.isAssignableFrom(ManagedPerson.class));
        // getDeclaredMethod throws when the class does not declare the method itself, so each line
        // fails the test on a missing override.
        ManagedPerson.class.getDeclaredMethod("setName", String.class);
        ManagedPerson.class.getDeclaredMethod("getAge");
        ManagedPerson.class.getDeclaredMethod("isActive");
    }

    @Test
    public void nonClassElementGetsNoManagedClassAndDoesNotStopTheOthers() throws Exception {
        Path dir = Files.createTempDirectory("processor");
        Path source = dir.resolve("src/demo");
        Files.createDirectories(source);
        // Each source declares a type marked @DataObjectModel; the annotation's TYPE target lets
        // it sit on an interface as well as a class.
        String header = "package demo; import ohos.data.objectstore.annotation.DataObjectModel; @DataObjectModel ";
        Files.writeString(source.resolve("A.java"), header + "public interface A { }");
        Files.writeString(source.resolve("B.java"), header + "public class B { public String getObjectId() { "
                + "return null; } }");
        Path out = dir.resolve("out");
        Files.createDirectories(out);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Passing the test's class path lets javac find both the annotation and the processor,
        // since javac searches the class path for processors when no processor path is given.
        int status = javac.run(null, null, null, "-classpath", System.getProperty("java.class.path"), "-d",
                out.toString(), source.resolve("A.java").toString(), source.resolve("B.java").toString());
        // Status 0 means the interface caused no compile error.
        assertEquals(0, status);
        assertFalse(Files.exists(out.resolve("demo/ManagedA.class")));
        // B still gets a Managed class even though its getObjectId returns null, since that method
        // is never called at compile time.
        assertTrue(Files.exists(out.resolve("demo/ManagedB.class")));
    }
}
