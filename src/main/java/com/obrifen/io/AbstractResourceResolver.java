/*
 * Matches Ant-style patterns against the files under a directory. Subclasses find the root
 * directories for a location and pass each root to doFindPathMatchingFileResources. That method
 * walks the tree recursively and tests each file's slash-separated path, relative to the root,
 * against a regex built by toRegex. Directories are descended into but never added. Results keep
 * discovery order and drop duplicate URLs.
 */
package com.obrifen.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 资源解析器基类，提供按Ant风格通配符（*、**、?）匹配目录下文件的能力
 */
public abstract class AbstractResourceResolver implements ResourceResolver {

    /**
     * Implementations split the pattern into a root directory and a sub-pattern, then gather
     * matches from every root they find.
     */
    protected abstract Set<URL> findAllPathMatchingResources(String locationPattern) throws IOException;

    /**
     * 遍历目录，查找与子路径模式匹配的文件
     * @param rootDirURL 根目录
     * @param subPattern 相对根目录的路径模式
     * @return 匹配到的文件URL
     */
    protected Set<URL> doFindPathMatchingFileResources(URL rootDirURL, String subPattern) throws IOException {
        Set<URL> result = new LinkedHashSet<>();
        // For a URL that is not file:, ResourceUtils.getFile throws FileNotFoundException, which
        // propagates as an IOException.
        File rootDir = ResourceUtils.getFile(rootDirURL).getAbsoluteFile();
        // A root that is a plain file or does not exist yields an empty set.
        if (rootDir.isDirectory()) {
            collectMatchingFiles(rootDir, "", toRegex(subPattern), result);
        }
        return result;
    }

    /**
     * relativePath is empty at the top and ends with "/" below it, so the regex sees paths like
     * "sub/a.xml" whatever the platform separator.
     */
    private static void collectMatchingFiles(File dir, String relativePath, Pattern pattern, Set<URL> result) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and that directory is then treated as having no
        // entries.
        if (files == null) {
            return;
        }
        for (File f : files) {
            String path = relativePath + f.getName();
            if (f.isDirectory()) {
                collectMatchingFiles(f, path + "/", pattern, result);
            } else if (pattern.matcher(path).matches()) {
                result.add(f.toURI().toURL());
            }
        }
    }

    /**
     * 将Ant风格路径模式转换为正则表达式：** 匹配任意多级目录，* 匹配目录内任意字符，? 匹配单个字符
     */
    static Pattern toRegex(String antPattern) {
        // Relative paths built during the walk never start with "/", so a leading slash in the
        // pattern is dropped to let them match.
        String pattern = antPattern.startsWith("/") ? antPattern.substring(1) : antPattern;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                boolean dirPrefix = i + 2 < pattern.length() && pattern.charAt(i + 2) == '/';
                regex.append(dirPrefix ? "(.*/)?" : ".*");
                // Skips the second '*', plus the '/' when present, and the loop increment steps
                // past the first '*'.
                i += dirPrefix ? 2 : 1;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Quoting keeps characters like "." or "$" literal instead of regex syntax.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

}
