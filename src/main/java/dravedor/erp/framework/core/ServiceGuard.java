/*
 * Enters a data area under a service identity and registers a service-type user session there.
 * ensureFrameworkPolicy checks the "service_" prefix and a length limit read from a GOT data type,
 * sets a random session ID on the thread, starts using the data area through a named
 * DataAreaSwitcher, calls ensureSecurityPolicy, then ends using the area. ensureSecurityPolicy
 * relies on that order, because it finds the UserSessionManager of whichever data area is current.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 服务类，检查服务标识，启动数据区、线程变量并建立服务会话
 * 
 * @deprecated 该类已经弃用，不建议二次开发使用
 */
@Deprecated
public final class ServiceGuard {

	private static final Logger log = Logger.getLogger(ServiceGuard.class);

	/**
	 * 通过UserId的DateTypeId，获取Framework默认的UserId长度
	 */
	private static final String USERID_DATATYPE = "20000003";

	/**
	 * 以服务身份进入指定数据区域并建立服务会话
	 * 
	 * @param serviceUserId
	 *            Framework内服务相关信息标识，必须以service_开头，长度不能大于User的固定长度
	 * @param dataAreaId
	 *            数据区域
	 */
	public static void ensureFrameworkPolicy(String serviceUserId,
			String dataAreaId) {
		// 0、校验Framework对UserId的支持限制，如果值过长则抛出ERPException
		if (!serviceUserId.startsWith("service_")) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("%s并不符合服务标识的设计规范", serviceUserId));
		}
		// The limit is the string size of the UserId data type; when the type is missing or the
		// lookup throws, it falls back to 32.
		int maxUserIdLength = 0;
		try {
			GOTManager gotManager = ObjectContainer
					.getInstance(GOTManager.class);
			GOT_DataTypeString userIdDataType = gotManager
					.getDataType(USERID_DATATYPE);
			if (userIdDataType != null) {
				maxUserIdLength = userIdDataType.getStringSize();
			} else {
				log.warn(String.format("获取UserId对应DattaType为空：dataTypeId=%s",
						USERID_DATATYPE));
				maxUserIdLength = 32;
			}
		} catch (Exception e) {
			log.warn(String.format("获取UserId对应DattaType错误：dataTypeId=%s",
					USERID_DATATYPE), e);
			maxUserIdLength = 32;
		}
		// 服务标识超过UserId长度，抛出ERPException
		if (serviceUserId.length() > maxUserIdLength) {
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"%s, %s并不符合服务标识的设计规范，长度不允许大于%s", dataAreaId, serviceUserId,
					maxUserIdLength));
		}

		// 1、服务类默认使用UUID进行会话ID识别
		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID()
				.toString());

		// 2、服务类需要通过DataAreaSwitcher管理对应id的数据区
		DataAreaSwitcher dataAreaSwitcher = ObjectContainer
				.getInstance(DataAreaSwitcher.class,
						"6F8618FF-8B86-D011-B52D-00C06FC868FF");
		// 首先使用（或者创建）该数据区
		dataAreaSwitcher.startUsingDataArea(dataAreaId);
		// substring(8) drops the "service_" prefix, so "service_backup" becomes user ID "backup";
		// the full 14-character ID passed the length check against a limit such as 32.
		ensureSecurityPolicy(serviceUserId.substring(8), dataAreaId);
		// 使用完后，及时结束已经创建的数据区
		dataAreaSwitcher.endUsingDataArea(dataAreaId);
	}

	/**
	 * Must be called while the data area is in use, since it resolves the UserSessionManager of
	 * the current data area.
	 */
	private static void ensureSecurityPolicy(String serviceUserId,
			String dataAreaId) {
		// 1、服务类需要建立会话Session（如果当前已经存在，则不需要建立）
		String userSessionId = new StringBuilder("service_").append(
				UUID.randomUUID().toString()).toString();
		// The session ID is a fresh "service_" plus random UUID on every call and is stored in
		// thread-local storage for later lookups on this thread.
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID,
				userSessionId);
		// 通过UserSessionId在数据区内获取是否已经存在的用户会话
		if (DataAreaObjectContainer.getCurrentDataAreaInstance(
				// 实际上运行到这里，已经在数据区对象中
				UserSessionManager.class).getSession(userSessionId) == null) {
			// 服务类使用系统固定的用户对服务进行标识
			UserSession session = new UserSession(SessionType.Service,
					userSessionId, serviceUserId);
			// The user name is the same stripped service ID, and the data area is stored on the
			// session under the property key shown below.
			session.setUserName(serviceUserId);
			// 会话记录所属的数据区域，由调用者决定
			session.setProperty("Dravedor_ERP_Data_Area",
					dataAreaId);
			DataAreaObjectContainer
					.getCurrentDataAreaInstance(UserSessionManager.class)
					.registerNewSession(session);
		}
	}
}
