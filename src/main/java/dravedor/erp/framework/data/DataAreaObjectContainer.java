/*
 * Caches one lazily built object per type per data area. Entries are keyed first by the calling
 * thread's current data area.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据区域对象容器：每个数据区域每种类型一个对象
 */
public final class DataAreaObjectContainer {

	/**
	 * Static, and nothing here ever removes an entry.
	 */
	private static final Map<String, Map<Class<?>, Object>> dataAreaInstances = new HashMap<String, Map<Class<?>, Object>>();

	/**
	 * 获取当前数据区域中该类型的对象，首次使用时通过ObjectContainer.newInstance构造
	 * 
	 * @param c
	 *            类型
	 * @return 当前数据区域的对象
	 */
	public static synchronized <T> T getCurrentDataAreaInstance(Class<T> c) {
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		Map<Class<?>, Object> instances = dataAreaInstances.get(dataArea);
		if (instances == null) {
			instances = new HashMap<Class<?>, Object>();
			dataAreaInstances.put(dataArea, instances);
		}
		Object instance = instances.get(c);
		if (instance == null) {
			// Construction goes through ObjectContainer.newInstance, so the type must have been
			// registered with registerType, as FrameworkListener does for UserSessionManager.
			instance = ObjectContainer.newInstance(c);
			instances.put(c, instance);
		}
		return c.cast(instance);
	}
}
