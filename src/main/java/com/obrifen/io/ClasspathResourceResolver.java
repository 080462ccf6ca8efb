/*
 * Resolves classpath locations to URLs through the thread context class loader, or this class's
 * loader when that is null. Locations without wildcards go to findAllClassPathResources, which
 * returns every match for "classpath*:" and at most one otherwise. Wildcard locations go to
 * findAllPathMatchingResources, which looks up the part before the first wildcard as a root. Jar
 * roots are then scanned by listing entries, and file roots through the inherited directory walk.
 * IOExceptions are logged and turned into an empty set.
 */
package com.obrifen.io;

import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * 基于classpath的资源解析器，支持classpath:、classpath*:前缀及不带前缀的相对路径，路径中可包含通配符
 */
class ClasspathResourceResolver extends AbstractResourceResolver {

    private final static Logger LOGGER = LoggerFactory.getLogger(ClasspathResourceResolver.class);

    protected ClasspathResourceResolver() {
    }

    /**
     * 从classpath中查找资源
     * @param location 资源路径，可包含通配符
     * @return 如果资源不存在则返回空集合
     */
    @Override
    public Set<URL> getResources(String location) {
        if (location == null) {
            return Collections.emptySet();
        }
        try {
            // The wildcard test runs on the location without its prefix.
            if (ResourceUtils.isPattern(ResourceUtils.clearProtocol(location))) {
                return findAllPathMatchingResources(location);
            }
            return findAllClassPathResources(location);
        } catch (IOException e) {
            LOGGER.error("Resource Resolver parse the [" + location + "] failed!", e);
        }
        return Collections.emptySet();
    }

    protected Set<URL> findAllClassPathResources(String location) throws IOException {
        String path = stripLeadingSlash(ResourceUtils.clearProtocol(location));
        Set<URL> result = new LinkedHashSet<>(4);
        // The prefix is checked on the original location because path has already lost it.
        if (location.trim().startsWith(ResourceUtils.CLASSPATH_ALL_URL_PREFIX)) {
            Enumeration<URL> urls = getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                result.add(urls.nextElement());
            }
        } else {
            // getResource gives the first match on the classpath, or null when there is none.
            URL url = getClassLoader().getResource(path);
            if (url != null) {
                result.add(url);
            }
        }
        return result;
    }

    @Override
    protected Set<URL> findAllPathMatchingResources(String locationPattern) throws IOException {
        String realPath = stripLeadingSlash(ResourceUtils.clearProtocol(locationPattern));
        String rootDirPath = ResourceUtils.getRootDir(realPath);
        String subPattern = realPath.substring(rootDirPath.length());
        Set<URL> result = new LinkedHashSet<>(16);
        Enumeration<URL> rootDirURLs = getClassLoader().getResources(rootDirPath);
        while (rootDirURLs.hasMoreElements()) {
            URL rootDirURL = rootDirURLs.nextElement();
            // Roots using any other protocol are skipped without notice.
            if (ResourceUtils.isJarURL(rootDirURL)) {
                result.addAll(doFindPathMatchingJarResources(rootDirURL, subPattern));
            } else if (ResourceUtils.isFileURL(rootDirURL)) {
                result.addAll(doFindPathMatchingFileResources(rootDirURL, subPattern));
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resolved location pattern [" + locationPattern + "] resources: " + result.size());
        }
        return result;
    }

    protected Set<URL> doFindPathMatchingJarResources(URL rootDirURL, String subPattern) throws IOException {
        Set<URL> result = new LinkedHashSet<>(8);
        URLConnection con = rootDirURL.openConnection();
        // Only a JarURLConnection exposes the entry list; any other connection yields an empty
        // result.
        if (!(con instanceof JarURLConnection)) {
            return result;
        }
        JarURLConnection jarCon = (JarURLConnection) con;
        // Turning off caching keeps getJarFile from handing back a JarFile shared through the URL
        // cache, which matters because the try block below closes it.
        jarCon.setUseCaches(false);
        JarEntry rootEntry = jarCon.getJarEntry();
        // A null root entry means the URL points at the archive root, so every entry is a
        // candidate.
        String rootEntryPath = rootEntry == null ? "" : rootEntry.getName();
        // The trailing slash keeps a root "conf" from matching entries such as "config/x.xml", and
        // leaves the stripped remainder without a leading slash.
        if (rootEntryPath.length() > 0 && !rootEntryPath.endsWith("/")) {
            rootEntryPath += "/";
        }
        Pattern pattern = toRegex(subPattern);
        try (JarFile jarFile = jarCon.getJarFile()) {
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                String entryPath = entries.nextElement().getName();
                if (entryPath.startsWith(rootEntryPath) && pattern.matcher(entryPath.substring(rootEntryPath.length())).matches()) {
                    // The remainder of the entry name is resolved relative to the root URL.
                    result.add(new URL(rootDirURL, entryPath.substring(rootEntryPath.length())));
                }
            }
        }
        return result;
    }

    private static String stripLeadingSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static ClassLoader getClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClasspathResourceResolver.class.getClassLoader();
    }

}
