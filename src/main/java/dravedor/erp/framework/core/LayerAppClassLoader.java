/*
 * A URL class loader for one application. Its parent must be a LayerClassLoader, so application
 * classes reach their layer's classes through parent delegation.
 */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 分层应用类加载器，父加载器为所在层的LayerClassLoader
 */
public class LayerAppClassLoader extends URLClassLoader {

	private final String appName;

	public LayerAppClassLoader(String appName, URL[] urls, LayerClassLoader parent) {
		super(urls, parent);
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}
}
