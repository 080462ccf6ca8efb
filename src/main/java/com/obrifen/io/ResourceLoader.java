package com.obrifen.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源加载类
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * 资源加载方法，目前仅支持2种资源：classpath、file。加载classpath资源的大致过程如下：
     * <ol>
     * <li>按classpath方式获取资源，加载到资源后返回</li>
     * <li>未能按classpath方式加载到资源，则将路径转换为绝对路径，再以File的方式加载（目的是为了支持相对路径）</li>
     * </ol>
     * @param resourceLocation 资源路径，为空时返回空集合
     * @return 返回资源的URL，资源可能为目录，也可能为文件
     */
    public static Set<URL> getResources(String resourceLocation) {
        if (resourceLocation == null || resourceLocation.trim().length() == 0) {
            return Collections.emptySet();
        }
        ResourceResolver resolver = null;
        if (ResourceUtils.isFileSystemResource(resourceLocation)) {
            resolver = new FileSystemResourceResolver();
            return resolver.getResources(resourceLocation);
        }
        if (ResourceUtils.isClasspathResource(resourceLocation)) {
            resolver = new ClasspathResourceResolver();
            Set<URL> ress = resolver.getResources(resourceLocation);
            if (ress == null || ress.isEmpty()) {
                try {
                    // classpath中找不到资源，尝试以File的方式重新加载
                    String currPath = ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                    currPath = URLDecoder.decode(currPath.replace("+", "%2B"), "utf-8");
                    File currFileOrDir = new File(currPath);
                    if (currFileOrDir.isFile()) {
                        currFileOrDir = currFileOrDir.getParentFile();
                    }
                    File newResLocation = new File(currFileOrDir.getAbsolutePath() + File.separator + ResourceUtils.clearProtocol(resourceLocation));
                    ress = new FileSystemResourceResolver().getResources("file:" + newResLocation.getCanonicalPath());
                } catch (IOException e) {
                    // ignore it.
                }
            }
            return ress;
        }

        return Collections.emptySet();

    }

    public static File[] getResourceFiles(String resourceLocation) {
        Set<URL> filesSet = getResources(resourceLocation);
        if (filesSet == null || filesSet.size() == 0) {
            return new File[] {};
        }
        File[] files = new File[filesSet.size()];
        int i = 0;
        for (URL url : filesSet) {
            try {
                files[i] = getFile(url);
                i++;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return Arrays.copyOf(files, i);
    }

    /**
     * Resolve the given resource URL to a <code>java.io.File</code>, i.e. to a file in the file system.
     * @param resourceUrl the resource URL to resolve
     * @return a corresponding File object
     * @throws FileNotFoundException if the URL cannot be resolved to a file in the file system
     */
    public static File getFile(URL resourceUrl) throws FileNotFoundException {
        return ResourceUtils.getFile(resourceUrl);
    }

    /**
     * Resolve the given resource URI to a <code>java.io.File</code>, i.e. to a file in the file system.
     * @param resourceUri the resource URI to resolve
     * @return a corresponding File object
     * @throws FileNotFoundException if the URL cannot be resolved to a file in the file system
     */
    public static File getFile(URI resourceUri) throws FileNotFoundException {
        return ResourceUtils.getFile(resourceUri);
    }

    private static ConcurrentHashMap<String, Long> RESS_LASTMODIFIED = new ConcurrentHashMap<>(50);

    /**
     * 检查对应路径下的资源是否有变化（如：新增或更新）
     * @param resourceLocation 资源路径
     */
    public static boolean resourceChanged(String resourceLocation) {
        Set<URL> ress = getResources(resourceLocation);
        if (ress.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (URL res : ress) {
            File f = null;
            try {
                if (ResourceUtils.isFileURL(res)) {
                    f = getFile(res);
                } else if (ResourceUtils.isJarURL(res)) {
                    f = ResourceUtils.getJarFile(res);
                }
            } catch (Throwable e) {
            }
            if (f == null || !f.exists()) {
                continue;
            }
            Long lastModified = RESS_LASTMODIFIED.putIfAbsent(f.getPath(), f.lastModified());
            if (lastModified == null) {
                changed |= true;
            } else if (lastModified != null && f.lastModified() != lastModified.longValue()) {
                changed |= true;
                RESS_LASTMODIFIED.put(f.getPath(), f.lastModified());
            }
        }
        return changed;
    }

}
