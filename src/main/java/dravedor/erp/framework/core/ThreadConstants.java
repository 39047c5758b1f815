package dravedor.erp.framework.core;

/**
 * 线程变量名称
 */
public final class ThreadConstants {

	/** Dravedor会话ID */
	public static final String DRAVEDOR_SESSION_ID = "DRAVEDOR_SESSION_ID";

	/** 用户会话ID */
	public static final String USER_SESSION_ID = "USER_SESSION_ID";
}
