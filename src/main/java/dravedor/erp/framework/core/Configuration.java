/*
 * Reads named configuration sections, each a UTF-8 properties file inside one fixed directory, and
 * returns a fresh Properties object on every call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 配置，每个配置节是config目录下的一个properties文件（UTF-8）
 */
public class Configuration {

	private final File configDir;

	public Configuration(File configDir) {
		this.configDir = configDir;
	}

	/**
	 * @param name
	 *            配置节名称
	 * @return 配置节内容，文件不存在时为空
	 */
	public Properties getSection(String name) {
		Properties section = new Properties();
		File sectionFile = new File(configDir, name + ".properties");
		// A missing section, or a name that points at a directory, gives an empty Properties
		// instead of an error, so every section is optional.
		if (sectionFile.isFile()) {
			// An explicit UTF-8 reader is used because Properties.load on a raw stream would read
			// Latin-1. Try-with-resources closes the file even when loading fails.
			try (Reader reader = new InputStreamReader(new FileInputStream(sectionFile), "UTF-8")) {
				section.load(reader);
			} catch (IOException e) {
				// The IOException is wrapped in an unchecked ERPException of type ERROR.
				throw new ERPException("读取配置节失败：" + sectionFile.getAbsolutePath(), e);
			}
		}
		return section;
	}
}
