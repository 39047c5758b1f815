/*
 * Supplies the fixed ID of the data area used when a thread has chosen none.
 */
package dravedor.erp.framework.data;

/**
 * 数据区域工具
 */
public final class DataAreaHelper {

	/** 默认数据区域 */
	private static final String DEFAULT_DATA_AREA = "default";

	/**
	 * @return 默认数据区域ID
	 */
	public static String getDefaultDataArea() {
		return DEFAULT_DATA_AREA;
	}
}
