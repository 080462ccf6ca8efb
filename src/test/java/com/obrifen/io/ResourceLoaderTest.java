/*
 * Exercises ResourceLoader against classpath and file locations, wildcard patterns, change
 * tracking by modification time, and two class-loader setups built from this JVM's class path. The
 * expected counts depend on the test resources on the class path, such as gdk-db.xml and the
 * config include files.
 */
package com.obrifen.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ResourceLoaderTest {

    @Test
    public void classpathLocationsWithAndWithoutWildcards() {
        assertEquals(1, ResourceLoader.getResources("gdk-db.xml").size());
        assertEquals(1, ResourceLoader.getResources("classpath:/config/include-a.xml").size());
        // The classpath* pattern and the ** pattern both find the two include files; ? matches
        // exactly one character in config/?ad.xml.
        assertEquals(2, ResourceLoader.getResources("classpath*:config/include-*.xml").size());
        assertEquals(2, ResourceLoader.getResources("classpath:**/include-*.xml").size());
        assertEquals(1, ResourceLoader.getResources("config/?ad.xml").size());
        // At least two, since matching classes come from the JUnit jar.
        assertTrue(ResourceLoader.getResources("classpath*:org/junit/rules/Test*.class").size() >= 2);
        assertTrue(ResourceLoader.getResources("classpath:no/such/file.xml").isEmpty());
    }

    @Test
    public void fileLocationsAndChangeDetection() throws IOException {
        // A fresh temporary directory holds one .sql and one .txt file, so the *.sql pattern must
        // match only a.sql.
        File dir = Files.createTempDirectory("gdkdb").toFile();
        File sql = new File(dir, "a.sql");
        Files.write(sql.toPath(), "select 1".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "x".getBytes());
        Set<URL> found = ResourceLoader.getResources("file:" + dir.getPath() + "/*.sql");
        assertEquals(1, found.size());
        assertEquals(sql, ResourceLoader.getFile(found.iterator().next()));

        String location = "file:" + sql.getPath();
        // The first check reports a change because nothing was recorded yet, and the second sees
        // the same timestamp; moving the timestamp two seconds ahead makes it report a change
        // again.
        assertTrue(ResourceLoader.resourceChanged(location));
        assertFalse(ResourceLoader.resourceChanged(location));
        assertTrue(sql.setLastModified(sql.lastModified() + 2000));
        assertTrue(ResourceLoader.resourceChanged(location));
    }

    @Test
    public void resourceFilesLeaveOutWhatIsInAJar() {
        File[] files = ResourceLoader.getResourceFiles("classpath*:META-INF/*.xsd");
        // Two .xsd files are expected, each a regular file on disk.
        assertEquals(2, files.length);
        assertTrue(files[0].isFile() && files[1].isFile());
    }

    /**
     * Turns every java.class.path entry into a URL and appends it to the given list.
     */
    private static List<URL> classPath(List<URL> urls) throws IOException {
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        return urls;
    }

    @Test
    public void webrootUnderADirectoryWithASpaceResolves() throws Exception {
        // The space in the directory name appears encoded in the class-path URL.
        File root = Files.createTempDirectory("web root").toFile();
        File classes = new File(root, "WEB-INF/classes");
        assertTrue(classes.mkdirs());
        Files.write(new File(root, "page.html").toPath(), "x".getBytes());
        List<URL> urls = new ArrayList<>();
        urls.add(classes.toURI().toURL());
        // A null parent makes the loader load its own copy of ResourceLoader, so its static state
        // and webroot lookup start from this class path, with WEB-INF/classes first.
        try (URLClassLoader webapp = new URLClassLoader(classPath(urls).toArray(new URL[0]), null)) {
            Method getResources = webapp.loadClass(ResourceLoader.class.getName()).getMethod("getResources", String.class);
            // page.html lies two levels above WEB-INF/classes and must be the single match.
            assertEquals(1, ((Set<?>) getResources.invoke(null, "${webroot}/page.html")).size());
        }
    }

    @Test
    public void aClassPathWithoutADirectoryRootStillResolves() throws Exception {
        List<URL> urls = classPath(new ArrayList<>());
        // Answering null for the empty name hides every directory root from getResource, while
        // named resources still resolve.
        try (URLClassLoader jarsOnly = new URLClassLoader(urls.toArray(new URL[0]), null) {
            @Override
            public URL getResource(String name) {
                return name.isEmpty() ? null : super.getResource(name);
            }
        }) {
            Method getResources = jarsOnly.loadClass(ResourceLoader.class.getName()).getMethod("getResources", String.class);
            // A missing file must give an empty set rather than an error.
            assertEquals(0, ((Set<?>) getResources.invoke(null, "no/such/file.xml")).size());
        }
    }
}
