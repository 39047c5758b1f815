/*
 * Maps a requested class name to its configured layered implementation class and loads it.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.util.Properties;

/**
 * 分层类定位，映射定义在配置节layer-class中（类名=分层实现类名）
 */
public class LayerClassLocator {

	private final Properties layerClasses;

	public LayerClassLocator(Properties layerClasses) {
		this.layerClasses = layerClasses;
	}

	/**
	 * 通过当前线程的上下文类加载器加载分层实现类，未配置时加载类本身
	 * 
	 * @param className
	 *            类名
	 * @return 分层实现类
	 */
	public Class<?> getLayerClass(String className) {
		// An unmapped name maps to itself. Trimming removes trailing blanks that properties files
		// keep in values, so "A=B " still loads B.
		String layerClassName = layerClasses.getProperty(className, className).trim();
		try {
			// Passing false loads the class without running static initializers. Because the
			// calling thread's context loader is used, the result depends on which thread asks.
			return Class.forName(layerClassName, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ERPException("找不到分层实现类：" + layerClassName, e);
		}
	}
}
