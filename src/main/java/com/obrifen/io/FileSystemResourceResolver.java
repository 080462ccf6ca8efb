/*
 * Resolves file-system locations to file URLs. getResources converts separators to "/" and
 * replaces ${webroot} with a directory computed once at class load. It then either checks a single
 * path for existence or, for wildcard locations, treats the part before the first wildcard as a
 * root and walks it with the inherited matcher. Missing paths give empty sets rather than errors.
 */
package com.obrifen.io;

import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 基于文件系统的资源解析器
 */
class FileSystemResourceResolver extends AbstractResourceResolver {

    private final static Logger LOGGER = LoggerFactory.getLogger(FileSystemResourceResolver.class);

    /**
     * Computed once during class initialisation, and an IOException there surfaces as a
     * RuntimeException.
     */
    private static String webRootPath = getWebRootPath();

    protected FileSystemResourceResolver() {
    }

    /**
     * 从文件系统中查找资源文件，路径中的${webroot}会被替换为web根目录
     * @param location 资源路径，可包含通配符
     * @return 如果资源不存在则返回空集合
     */
    @Override
    public Set<URL> getResources(String location) {
        if (location == null) {
            return Collections.emptySet();
        }
        // On Windows, backslashes become "/" so that getRootDir, which searches for "/", finds the
        // directory split.
        String _location = location.trim().replace(File.separator, "/");
        // The (?i) flag applies from where it appears, so "${WebRoot}" and "${ webroot }" both
        // match.
        if (_location.matches(".*\\$\\{\\s*(?i)webroot\\s*}.*")) {
            _location = _location.replaceAll("\\$\\{\\s*(?i)webroot\\s*}", webRootPath);
        }
        Set<URL> resources = null;
        try {
            resources = ResourceUtils.isPattern(_location) ? findAllPathMatchingResources(_location) : findAllFileResources(_location);
        } catch (IOException e) {
            LOGGER.error("Resource Resolver parse the [" + location + "] failed!", e);
        }
        // resources stays null only when the resolution above threw an IOException.
        if (resources == null) {
            return Collections.emptySet();
        }
        return resources;
    }

    @Override
    protected Set<URL> findAllPathMatchingResources(String locationPattern) throws IOException {
        String realPath = ResourceUtils.clearProtocol(locationPattern);
        String rootDirPath = ResourceUtils.getRootDir(realPath);
        String subPattern = realPath.substring(rootDirPath.length());

        // Returns at most one URL, the root directory, and only if it exists.
        Set<URL> rootDirResources = findAllFileResources(rootDirPath);
        Set<URL> result = new LinkedHashSet<>(16);

        if (null != rootDirResources && rootDirResources.size() > 0) {
            for (URL rootDirURL : rootDirResources) {
                result.addAll(doFindPathMatchingFileResources(rootDirURL, subPattern));
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resolved location pattern [" + locationPattern + "] resources: " + result.size());
        }
        return result;
    }

    protected Set<URL> findAllFileResources(String location) {
        if (ResourceUtils.isPattern(location)) {
            // Only roots or plain locations reach here, because getResources routes wildcard
            // locations elsewhere.
            throw new IllegalArgumentException("The Resource directory location can not constain * wildcards!");
        }
        Set<URL> urls = new HashSet<URL>(1);
        // A relative path resolves against the process working directory, as java.io.File does.
        File f = new File(ResourceUtils.clearProtocol(location));
        if (!f.exists()) {
            return urls;
        }
        try {
            urls.add(f.toURI().toURL());
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to convert <%s> to URI, caused by: %s", location, e.getMessage()));
        }
        return urls;
    }

    private static String getWebRootPath() {
        URL rootURL = FileSystemResourceResolver.class.getResource("/");
        if (rootURL == null) {
            // Without a classpath root visible to this class, the working directory is used.
            return new File("").getAbsolutePath().replace(File.separator, "/");
        }
        String root = rootURL.getFile();
        try {
            // "+" is escaped before decoding because URLDecoder turns "+" into a space. The two
            // getParentFile calls climb two levels, e.g. "/app/WEB-INF/classes/" gives "/app".
            root = new File(URLDecoder.decode(root.replace("+", "%2B"), "utf-8")).getParentFile().getParentFile().getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return root.replace(File.separator, "/");
    }

}
