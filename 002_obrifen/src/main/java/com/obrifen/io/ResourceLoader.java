package com.obrifen.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Set;

public final class ResourceLoader {

	/**
	 * @param resourceLocation
	 * @return the URL set
	 */
	public static Set<URL> getResources(String resourceLocation) {
		if (resourceLocation == null || resourceLocation.trim().length() == 0) {
			return Collections.emptySet();
		}
		ResourceResolver resolver = null;
		if (ResourceUtils.isFileSystemResource(resourceLocation)) {
			resolver = new FileSystemResourceResolver();
			return resolver.getResources(resourceLocation);
		} else if (ResourceUtils.isClasspathResource(resourceLocation)) {
			resolver = new ClasspathResourceResolver();
			Set<URL> ress = resolver.getResources(resourceLocation);
			if (ress == null || ress.isEmpty()) {// could not found under classpath
				try {
					String currPath = ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation().getPath();
					currPath = URLDecoder.decode(currPath, "utf-8");
					File currFileOrDir = new File(currPath);
					if (currFileOrDir.isFile()) {
						currFileOrDir = currFileOrDir.getParentFile();
					}
					File newResLocation = new File(currFileOrDir.getAbsolutePath() + File.separator + ResourceUtils.clearProtocol(resourceLocation));
					ress = new FileSystemResourceResolver().getResources("file:" + newResLocation.getCanonicalPath());
				} catch (IOException e) {
				}
			}
			return ress;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * 
	 * @param resourceLocation
	 * @return the File object array.
	 */
	public static File[] getResourceFiles(String resourceLocation) {
		Set<URL> filesSet = getResources(resourceLocation);
		if (filesSet == null || filesSet.size() == 0) {
			return new File[0];
		}
		File[] files = new File[filesSet.size()];
		int i = 0;
		try {
			for (URL url : filesSet) {
				files[i] = getFile(url);
				i++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * Resolve the given resource URL to a <code>java.io.File</code>, i.e. to a file in the file system.
	 * 
	 * @param resourceUrl
	 *            the URL to resolve
	 * @return a corresponding File object
	 * @throws java.io.FileNotFoundException
	 *             if the URL cannot be resolved to a file in the file system
	 */
	public static File getFile(URL resourceUrl) throws FileNotFoundException {
		return ResourceUtils.getFile(resourceUrl);
	}

	/**
	 * Resolve the given resource URI to a <code>java.io.File</code>, i.e. to a file in the file system.
	 * 
	 * @param resourceUri
	 *            the URI to resolve
	 * @return a corresponding File object
	 * @throws java.io.FileNotFoundException
	 *             if the URL cannot be resolved to a file in the file system
	 */
	public static File getFile(URI resourceUri) throws FileNotFoundException {
		return ResourceUtils.getFile(resourceUri);
	}

}
