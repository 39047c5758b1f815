/*
 * A URL class loader tagged with a layer name. Layers are chained by passing one layer's loader as
 * the next one's parent.
 */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 层级类加载器
 */
public class LayerClassLoader extends URLClassLoader {

	private final String layerName;

	public LayerClassLoader(String layerName, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}
}
