/*
 * Reads a classpath properties resource into a String map; without a leading slash, the path
 * resolves against this class's package.
 */
package com.belvalin.wdphis.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesUtil {
	
	private static final Log log = LogFactory.getLog(PropertiesUtil.class);
	
	/**
	 * 读取classpath下的配置文件
	 * @param path 配置文件路径，如 /kafka.properties
	 * @return 配置项
	 */
	public static Map<String, String> getPropertiesMapValue(String path) {
		Map<String, String> map = new HashMap<String, String>();
		Properties props = new Properties();
		try (InputStream in = PropertiesUtil.class.getResourceAsStream(path)) {
			props.load(in);
		} catch (Exception e) {
			// Logs instead of throwing: a missing resource yields a null stream that load rejects,
			// so callers then get an empty map.
			log.error("读取配置文件失败："+path, e);
		}
		for(String key:props.stringPropertyNames()){
			map.put(key, props.getProperty(key));
		}
		return map;
	}
}
