/*
 * Reports the class loader that loaded the framework's own classes.
 */
package dravedor.erp.framework.core;

/**
 * 类加载器管理
 */
public class ClassLoaderManager {

	/**
	 * @return 加载Framework自身类的类加载器
	 */
	public ClassLoader getFrameworkClassLoader() {
		return ClassLoaderManager.class.getClassLoader();
	}
}
