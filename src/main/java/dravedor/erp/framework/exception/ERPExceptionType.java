package dravedor.erp.framework.exception;

/**
 * ERP异常类型
 */
public enum ERPExceptionType {
	/** 警告：调用者可处理的业务校验失败 */
	WARN,
	/** 错误 */
	ERROR
}
