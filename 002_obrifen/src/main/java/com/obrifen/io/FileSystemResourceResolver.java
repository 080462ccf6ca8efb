package com.obrifen.io;

import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

class FileSystemResourceResolver extends AbstractResourceResolver {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemResourceResolver.class);

	private static String webRootPath = getWebRootPath();

	protected FileSystemResourceResolver() {
	}

	@Override
	public Set<URL> getResources(String location) {
		if (null == location) {
			return Collections.emptySet();
		}
		String _location = location.trim().replace(File.separator, "/");
		if (_location.matches(".*\\$\\{\\s*(?i)webroot\\s*}.*")) {
			_location = _location.replaceAll("\\$\\{\\s*(?i)webroot\\s*}", webRootPath);
		}
		Set<URL> resources = null;
		try {
			if (ResourceUtils.isPattern(_location)) {
				resources = findAllPathMatchingResources(_location);
			} else {
				resources = findAllFileResources(_location);
			}
		} catch (IOException e) {
			LOGGER.error("Resource Resolver parse the [" + location + "] failed!", e);
		}
		if (resources == null) {
			return Collections.emptySet();
		} else {
			return resources;
		}
	}

	@Override
	protected Set<URL> findAllPathMatchingResources(String locationPattern) throws IOException {
		String realPath = ResourceUtils.clearProtocol(locationPattern);
		String rootDirPath = ResourceUtils.getRootDir(realPath);

		String subPattern = realPath.substring(rootDirPath.length());

		Set<URL> rootDirResources = findAllFileResources(rootDirPath);
		Set<URL> result = new LinkedHashSet<URL>(16);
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
			throw new IllegalArgumentException("The Resource directory location can not constain * wildcards!");
		}
		Set<URL> urls = new HashSet<URL>(1);
		try {
			String uriPath = "file:" + ResourceUtils.clearProtocol(location);
			URI uri = ResourceUtils.toURI(uriPath);
			if (uri != null) {
				urls.add(uri.toURL());
			}
		} catch (Exception e) {
			LOGGER.error(String.format("Failed to convert <%s> to URI, caused by: %s", location, e.getMessage()));
		}
		return urls;
	}

	private static String getWebRootPath() {
		String root = FileSystemResourceResolver.class.getResource("/").getFile();
		try {
			root = new File(root).getParentFile().getParentFile().getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return root.replace(File.separator, "/");
	}

}
