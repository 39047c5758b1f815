/*
 * Holds one user's session data and finds the current thread's session. The session ID comes from
 * ThreadLocalManager, and the lookup goes to the UserSessionManager of the thread's current data
 * area. Both the thread's session ID and its data area must be set for current() to find the right
 * session.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户会话
 */
public class UserSession {

	private final SessionType sessionType;

	private final String sessionId;

	private final String userId;

	private String userName;

	/**
	 * Free-form string properties, for example the data area a service session belongs to. A plain
	 * HashMap, with no locking.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	public UserSession(SessionType sessionType, String sessionId, String userId) {
		this.sessionType = sessionType;
		this.sessionId = sessionId;
		this.userId = userId;
	}

	/**
	 * @return 当前线程的用户会话（在当前数据区域的UserSessionManager中查找），线程没有会话ID时为null
	 */
	public static UserSession current() {
		// The cast assumes the USER_SESSION_ID value was stored as a String.
		String sessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
		if (sessionId == null) {
			return null;
		}
		// A session registered in one data area is invisible from another, and an unknown ID gives
		// null.
		return DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getSession(sessionId);
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
}
