package dravedor.erp.framework.core;

import java.io.File;

/**
 * Framework环境信息
 */
public final class FrameworkEnvironment {

	/**
	 * @return 资源基准目录（与ResourceServlet提供资源的目录相同）
	 */
	public static File getResourceDir() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		String path = environment.getConfiguration().getSection("general-configuration")
				.getProperty("dravedor.framework.core.resource.basepath");
		if (path != null) {
			return new File(path);
		}
		return new File(environment.getContainerDir(), "resource");
	}
}
