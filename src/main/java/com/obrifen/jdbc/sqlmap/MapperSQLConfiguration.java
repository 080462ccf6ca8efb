/*
 * Maps a mapper interface or a file location to a parsed MapperSQLS, caching parsed files by
 * location. Each getFileMapperSQLS call first asks ResourceLoader whether the file changed and, if
 * so, invalidates its cache entry. The next cache get then reparses the file through the cache's
 * load override.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.io.ResourceLoader;
import com.obrifen.jdbc.annotation.MapperLocation;
import com.obrifen.jdbc.util.LoadingCache;

import java.util.concurrent.ExecutionException;

/**
 * MapperSQL配置, 用于解析MapperSQL文件, 并响应热部署
 */
class MapperSQLConfiguration {
	private static final String XML_SUFFIX = ".xml";

	/**
	 * MapperSQL文件缓存
	 */
	private static final LoadingCache<String, MapperSQLS> MAPPER_FILES_CACHE = new LoadingCache<String, MapperSQLS>() {
		@Override
		public MapperSQLS load(String key) throws Exception {
			return parseMapperFileToMapperSQLS(key);
		}
	};

	private MapperSQLConfiguration() {
	}

	/**
	 * 获取MapperSql
	 * 
	 * @param mapperTarget
	 * @return 返回MapperSQls容器
	 * @throws MapperSQLException
	 */
	public static MapperSQLS getFileMapperSQLS(Class<?> mapperTarget) {
		if (mapperTarget == null) {
			throw new MapperSQLException("Argument `Class<?> mapperTarget` is required.");
		}
		return getFileMapperSQLS(getMapperFilePath(mapperTarget));
	}

	/**
	 * 获取MapperSQLS<br>
	 * 支持热部署
	 * 
	 * @param mapperFileLocation
	 * @return 返回MapperSQls容器
	 * @throws MapperSQLException
	 */
	public static MapperSQLS getFileMapperSQLS(String mapperFileLocation) {
		if (mapperFileLocation == null) {
			throw new MapperSQLException("Argument `mapperFileLocation` is required.");
		}
		modified(mapperFileLocation);
		try {
			return MAPPER_FILES_CACHE.get(mapperFileLocation);
		} catch (ExecutionException e) {
			throw new MapperSQLException("Failed to parse mapper-sql-file<" + mapperFileLocation + "> to MapperSQLS.", e);
		}
	}

	/**
	 * 获取Mapper文件位置
	 * 
	 * @param mapperTarget
	 * @return
	 */
	static String getMapperFilePath(Class<?> mapperTarget) {
		// Default location mirrors the class name, e.g. a.b.UserMapper gives a/b/UserMapper.xml; a
		// non-empty MapperLocation value replaces it.
		String mapperFile = mapperTarget.getName().replace('.', '/') + XML_SUFFIX;
		if (mapperTarget.isAnnotationPresent(MapperLocation.class)) {
			String newFile = mapperTarget.getAnnotation(MapperLocation.class).value();
			if (newFile != null && !newFile.isEmpty()) {
				mapperFile = newFile;
			}
		}
		return mapperFile;
	}

	/**
	 * 文件更新后重新加载生效
	 * 
	 * @param mapperTarget
	 * @return
	 */
	static boolean modified(Class<?> mapperTarget) {
		return modified(getMapperFilePath(mapperTarget));
	}

	/**
	 * 文件更新后重新加载生效
	 * 
	 * @param mapperFileLocation
	 * @return
	 */
	static boolean modified(String mapperFileLocation) {
		// Returns true only when the entry was dropped, so the following get reloads the file.
		if (ResourceLoader.resourceChanged(mapperFileLocation)) {
			MAPPER_FILES_CACHE.invalidate(mapperFileLocation);
			return true;
		}
		return false;
	}

	/**
	 * 初始化MapperSQLS
	 * 
	 * @param mapperFileLocation
	 * @return
	 */
	static MapperSQLS parseMapperFileToMapperSQLS(String mapperFileLocation) {
		return new MapperSQLS(new MapperSQLXMLParser(mapperFileLocation).parse());
	}
}
