/*
 * Holds the container directory and the Configuration built on its config subdirectory. Both are
 * fixed at construction.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 运行环境：容器目录及其配置（容器目录/config）
 */
public class DravedorEnvironment {

	private final File containerDir;

	private final Configuration configuration;

	public DravedorEnvironment(File containerDir) {
		this.containerDir = containerDir;
		// Sections are therefore always read from containerDir/config, for example
		// containerDir/config/layer-class.properties.
		this.configuration = new Configuration(new File(containerDir, "config"));
	}

	public File getContainerDir() {
		return containerDir;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
