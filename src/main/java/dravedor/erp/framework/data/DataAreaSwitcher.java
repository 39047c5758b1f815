package dravedor.erp.framework.data;

/**
 * 数据区域切换
 */
public interface DataAreaSwitcher {

	/**
	 * 当前线程开始使用该数据区域
	 */
	void startUsingDataArea(String dataAreaId);

	/**
	 * 当前线程结束使用该数据区域
	 */
	void endUsingDataArea(String dataAreaId);
}
