package dravedor.erp.gotmodel.table;

/**
 * 业务Record，由各层级提供实现
 */
public interface DravedorRecord {

	/**
	 * 打开字段格式
	 */
	void doOpenFieldFormat();
}
