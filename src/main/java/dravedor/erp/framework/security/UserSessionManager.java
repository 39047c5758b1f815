/*
 * Stores sessions by ID in a concurrent map. There is one instance per data area, obtained through
 * DataAreaObjectContainer.
 */
package dravedor.erp.framework.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户会话管理，每个数据区域一个
 */
public class UserSessionManager {

	private final Map<String, UserSession> sessions = new ConcurrentHashMap<String, UserSession>();

	/**
	 * @return 该ID的会话，未知时为null
	 */
	public UserSession getSession(String id) {
		return sessions.get(id);
	}

	public void registerNewSession(UserSession session) {
		// A second session with the same ID replaces the first.
		sessions.put(session.getSessionId(), session);
	}
}
