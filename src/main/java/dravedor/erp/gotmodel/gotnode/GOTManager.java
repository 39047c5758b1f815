/*
 * Builds string data type descriptors from the got-datatype section, which maps a type ID to a
 * string length.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.Properties;

/**
 * 数据类型管理，数据类型定义在配置节got-datatype中（dataTypeId=字符串长度）
 */
public class GOTManager {

	private final Properties dataTypes;

	public GOTManager(Properties dataTypes) {
		this.dataTypes = dataTypes;
	}

	/**
	 * @param dataTypeId
	 *            数据类型ID
	 * @return 对应的字符串数据类型，未定义时为null
	 */
	public GOT_DataTypeString getDataType(String dataTypeId) {
		String stringSize = dataTypes.getProperty(dataTypeId);
		if (stringSize == null) {
			return null;
		}
		// Builds a new object on every call; for example, 20000003=12 gives a size of 12. A
		// non-numeric size throws NumberFormatException.
		return new GOT_DataTypeString(Integer.parseInt(stringSize.trim()));
	}
}
