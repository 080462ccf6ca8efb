/*
 * Static helpers that classify location strings by prefix, strip the prefix, find where wildcards
 * start, and turn file or jar URLs into File objects. The resolvers and ResourceLoader combine
 * them to route each location.
 */
package com.obrifen.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 资源路径工具类，支持classpath:、classpath*:、file:前缀，以及不带前缀的classpath相对路径
 */
public final class ResourceUtils {

    public static final String CLASSPATH_ALL_URL_PREFIX = "classpath*:";

    public static final String CLASSPATH_URL_PREFIX = "classpath:";

    public static final String FILE_URL_PREFIX = "file:";

    private ResourceUtils() {
    }

    public static boolean isFileSystemResource(String location) {
        String _location = location.trim();
        // Here ${webroot} must open the trimmed location, whereas FileSystemResourceResolver
        // replaces it anywhere.
        return _location.startsWith(FILE_URL_PREFIX) || _location.matches("\\$\\{\\s*(?i)webroot\\s*}.*");
    }

    public static boolean isClasspathResource(String location) {
        String _location = location.trim();
        // A location with no scheme, such as "conf/app.xml", counts as classpath. One with any
        // other scheme, e.g. "http:" or a drive such as "C:", does not.
        return _location.startsWith(CLASSPATH_ALL_URL_PREFIX) || _location.startsWith(CLASSPATH_URL_PREFIX)
                || !_location.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");
    }

    /**
     * 去掉路径中的classpath:、classpath*:、file:前缀
     */
    public static String clearProtocol(String location) {
        String _location = location.trim();
        // Only the first matching prefix is removed, and at most once.
        for (String prefix : new String[] { CLASSPATH_ALL_URL_PREFIX, CLASSPATH_URL_PREFIX, FILE_URL_PREFIX }) {
            if (_location.startsWith(prefix)) {
                return _location.substring(prefix.length());
            }
        }
        return _location;
    }

    public static boolean isPattern(String location) {
        // A '?' counts as a wildcard just like '*'.
        return location.indexOf('*') != -1 || location.indexOf('?') != -1;
    }

    /**
     * 返回路径中第一个通配符之前的目录部分（以/结尾），如：/a/b/*.xml返回/a/b/
     */
    public static String getRootDir(String location) {
        // Starting at the length means a location with no wildcard keeps everything up to its last
        // slash.
        int wildcard = location.length();
        for (int i = 0; i < location.length(); i++) {
            char c = location.charAt(i);
            if (c == '*' || c == '?') {
                wildcard = i;
                break;
            }
        }
        return location.substring(0, location.lastIndexOf('/', wildcard) + 1);
    }

    public static boolean isFileURL(URL url) {
        return "file".equals(url.getProtocol());
    }

    public static boolean isJarURL(URL url) {
        String protocol = url.getProtocol();
        return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
    }

    public static File getFile(URL resourceUrl) throws FileNotFoundException {
        if (!isFileURL(resourceUrl)) {
            throw new FileNotFoundException(resourceUrl + " cannot be resolved to absolute file path because it does not reside in the file system");
        }
        try {
            // Going through the URI decodes percent escapes. The fallback for URLs that are not
            // valid URIs keeps them raw.
            return getFile(resourceUrl.toURI());
        } catch (URISyntaxException e) {
            return new File(resourceUrl.getFile());
        }
    }

    public static File getFile(URI resourceUri) throws FileNotFoundException {
        if (!"file".equals(resourceUri.getScheme())) {
            throw new FileNotFoundException(resourceUri + " cannot be resolved to absolute file path because it does not reside in the file system");
        }
        // getSchemeSpecificPart is decoded, so "%20" becomes a space.
        return new File(resourceUri.getSchemeSpecificPart());
    }

    /**
     * 返回jar URL（如：jar:file:/x.jar!/a/b.xml）所在的jar文件
     */
    public static File getJarFile(URL jarUrl) throws FileNotFoundException {
        // Example "jar:file:/x.jar!/a/b.xml": the path "file:/x.jar!/a/b.xml" is cut at "!/" to
        // "file:/x.jar", then read as a file URL.
        String path = jarUrl.getPath();
        int separator = path.indexOf("!/");
        if (separator != -1) {
            path = path.substring(0, separator);
        }
        try {
            return getFile(new URL(path));
        } catch (java.net.MalformedURLException e) {
            // A remainder that does not parse as a URL is used as a plain path.
            return new File(path);
        }
    }

}
