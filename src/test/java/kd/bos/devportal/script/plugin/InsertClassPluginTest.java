/*
 * Tests the insert-class form, which lists script-annotated classes from the jars an app
 * references and returns the chosen class's full name. addJar packs DemoScriptHelper into a jar
 * under target and appends it to the java.class.path property; restoreClassPath sets the property
 * back after each test. The app's jar choices, made through bos_devp_codejar, are stored in
 * bos_devp_apprefjar, whose row names only the jar file.
 */
package kd.bos.devportal.script.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devportal.script.npm.ScriptFixture;
import kd.bos.stub.Host;

class InsertClassPluginTest {
    private final Host host = ScriptFixture.host();
    /**
     * Read when the test instance is built, before addJar changes the property, so
     * restoreClassPath can put the original back.
     */
    private final String classPath = System.getProperty("java.class.path");

    /** Puts a jar holding DemoScriptHelper on the class path, as an app's referenced jar would be. */
    @BeforeEach
    void addJar() throws Exception {
        Path jar = Paths.get("target", "insertclass", "ksdemo-1.0.jar").toAbsolutePath();
        Files.createDirectories(jar.getParent());
        // The entry name follows the package path, so the class is found in the jar under its
        // binary name.
        String entry = DemoScriptHelper.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream in = DemoScriptHelper.class.getResourceAsStream("DemoScriptHelper.class")) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        // Appends the jar as the last entry of the property, joined with the platform separator;
        // setting the property does not change the JVM's own class loader.
        System.setProperty("java.class.path", classPath + File.pathSeparator + jar);
        // Script s1 belongs to app1, which is how the form links the script to that app's jar
        // rows.
        host.run("data ide_pluginscript {\"id\":\"s1\",\"bizappid\":\"app1\"}");
    }

    @AfterEach
    void restoreClassPath() {
        System.setProperty("java.class.path", classPath);
    }

    @Test
    void listsScriptClassesOfTheAppsJarsAndReturnsTheChosen() {
        // With a ref row naming the jar, the list holds its one annotated class.
        host.run("data bos_devp_apprefjar {\"id\":5,\"bizappid\":\"app1\",\"jar\":\"ksdemo-1.0.jar\"}");
        host.run("open bos_devp_insertclass {\"scriptid\":\"s1\"}");
        assertEquals(1, host.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("DemoScriptHelper Demo helper", host.view().getModel().getValue("classname", 0) + " "
                + host.view().getModel().getValue("description", 0));
        assertEquals("tip: 请选择一行。\n", host.run("click confirm"));
        host.run("row entryentity 0");
        // The parent gets the class's full name, while the row shows only the simple name.
        assertTrue(host.run("click confirm").startsWith("returned to parent: {\"classes\":\"" + DemoScriptHelper.class.getName() + "\"}"));
    }

    @Test
    void choosingJarsRefreshesTheListAndKeepsThemForTheApp() {
        host.run("open bos_devp_insertclass {\"scriptid\":\"s1\"}");
        // No ref row exists yet, so the list starts empty.
        assertEquals(0, host.view().getModel().getEntryRowCount("entryentity"));
        assertTrue(host.run("click insertjar").startsWith("form opened: bos_devp_codejar {\"scriptid\":\"s1\"}"));
        // The jar dialog returns names joined by semicolons. The whole string is stored on one ref
        // row and the list is refreshed, and other.jar adds no rows.
        host.run("return \"ksdemo-1.0.jar;other.jar\"");
        assertEquals(1, host.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("ksdemo-1.0.jar;other.jar", host.store().find("bos_devp_apprefjar", null, null).get(0).getString("jar"));
    }
}
