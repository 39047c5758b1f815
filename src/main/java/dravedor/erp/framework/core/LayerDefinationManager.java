/*
 * Looks up the numeric level of a named layer in the layer-definition section.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.util.Properties;

/**
 * 层级定义，定义在配置节layer-definition中（层名=层级）
 */
public class LayerDefinationManager {

	private final Properties layers;

	public LayerDefinationManager(Properties layers) {
		this.layers = layers;
	}

	/**
	 * @param layerName
	 *            层名
	 * @return 层级
	 */
	public int getLayerLevel(String layerName) {
		String level = layers.getProperty(layerName);
		// An undefined layer raises an ERROR-type ERPException; there is no default level.
		if (level == null) {
			throw new ERPException("未定义层级：" + layerName);
		}
		// A non-numeric value such as base=two throws NumberFormatException, unwrapped.
		return Integer.parseInt(level.trim());
	}
}
