/*
 * Tracks each thread's chosen data area and falls back to the default area.
 */
package dravedor.erp.framework.data;

/**
 * 数据区域管理，每个线程使用自己的数据区域，未指定时使用默认数据区域
 */
public class DataAreaManager implements DataAreaSwitcher {

	/**
	 * The ThreadLocal belongs to the instance, so the single registered manager holds the state
	 * for the whole process.
	 */
	private final ThreadLocal<String> currentDataArea = new ThreadLocal<String>();

	/**
	 * @return 当前线程使用的数据区域
	 */
	public String getCurrentDataArea() {
		String dataArea = currentDataArea.get();
		return dataArea != null ? dataArea : DataAreaHelper.getDefaultDataArea();
	}

	@Override
	public void startUsingDataArea(String dataAreaId) {
		currentDataArea.set(dataAreaId);
	}

	@Override
	public void endUsingDataArea(String dataAreaId) {
		// The argument is ignored and the choice is cleared, so after nested start calls one end
		// call returns the thread to the default area, not the outer one.
		currentDataArea.remove();
	}
}
