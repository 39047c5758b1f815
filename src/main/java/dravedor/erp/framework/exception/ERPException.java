/*
 * An unchecked exception that carries an ERPExceptionType. Every constructor except the typed one
 * marks it ERROR.
 */
package dravedor.erp.framework.exception;

/**
 * ERP运行时异常，带有异常类型
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ERPExceptionType type;

	public ERPException(ERPExceptionType type, String message) {
		super(message);
		this.type = type;
	}

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	/**
	 * Sets ERROR directly, because chaining to the typed constructor would lose the cause.
	 */
	public ERPException(String message, Throwable cause) {
		super(message, cause);
		this.type = ERPExceptionType.ERROR;
	}

	/**
	 * @return 异常类型
	 */
	public ERPExceptionType getType() {
		return type;
	}
}
