/*
 * Keeps a per-thread map of named values, such as the session IDs named in ThreadConstants.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理，每个线程一份属性
 */
public final class ThreadLocalManager {

	private static final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			// Each thread gets its own HashMap on first access, so no locking is needed. Values
			// stay until overwritten, and a reused pooled thread keeps them unless the caller
			// resets them.
			return new HashMap<String, Object>();
		}
	};

	public static void setProperty(String name, Object value) {
		properties.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return properties.get().get(name);
	}

	/**
	 * 设置当前线程的Dravedor会话ID
	 */
	public static void setDravedorSessionId(String sessionId) {
		setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, sessionId);
	}
}
