package dravedor.erp.framework.security;

/**
 * 会话类型
 */
public enum SessionType {
	/** 服务会话 */
	Service
}
