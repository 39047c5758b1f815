/*
 * Works out the base resource directory from the registered environment's general-configuration
 * section.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * Framework环境信息
 */
public final class FrameworkEnvironment {

	/**
	 * @return 资源基准目录：配置项dravedor.framework.core.resource.basepath，未配置时为容器目录/resource
	 */
	public static File getResourceDir() {
		// A DravedorEnvironment must already be registered, which
		// FrameworkListener.contextInitialized does.
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		String path = environment.getConfiguration().getSection("general-configuration")
				.getProperty("dravedor.framework.core.resource.basepath");
		// A configured value always wins. A relative value resolves against the process working
		// directory, not the container directory.
		if (path != null) {
			return new File(path);
		}
		return new File(environment.getContainerDir(), "resource");
	}
}
