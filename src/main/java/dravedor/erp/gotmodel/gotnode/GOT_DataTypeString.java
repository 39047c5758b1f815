/*
 * An immutable descriptor of a string data type that holds only its string length.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 字符串数据类型
 */
public class GOT_DataTypeString {

	private final int stringSize;

	public GOT_DataTypeString(int stringSize) {
		this.stringSize = stringSize;
	}

	/**
	 * @return 字符串长度
	 */
	public int getStringSize() {
		return stringSize;
	}
}
