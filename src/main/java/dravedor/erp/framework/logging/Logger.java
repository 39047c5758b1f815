/*
 * A thin wrapper that forwards debug and info messages to a log4j logger obtained per class.
 */
package dravedor.erp.framework.logging;

/**
 * Framework日志，转交给log4j输出
 */
public final class Logger {

	private final org.apache.log4j.Logger logger;

	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> c) {
		// Each call builds a new wrapper, while log4j returns the same underlying logger for the
		// same class.
		return new Logger(org.apache.log4j.Logger.getLogger(c));
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void debug(String message, Throwable t) {
		logger.debug(message, t);
	}

	public void info(String message) {
		logger.info(message);
	}
}
