package app.runtime;

/**
 * String constants naming product versions from 4.1.0 to 4.8.0. The class holds no logic or
 * ordering of its own. Because the values are plain strings, comparing them as text does not match
 * version order.
 */
public class ProductVersions {
	public static final String VERSION_4_1_0 = "4.1.0";
	public static final String VERSION_4_1_2 = "4.1.2";
	public static final String VERSION_4_2_0 = "4.2.0";
	public static final String VERSION_4_2_1 = "4.2.1";
	/**
	 * This value has a suffix after a comma, so it is not a plain dotted three-part version.
	 */
	public static final String VERSION_4_2_1_1 = "4.2.1,1";
	public static final String VERSION_4_3_3 = "4.3.3";
	public static final String VERSION_4_3_4 = "4.3.4";
	public static final String VERSION_4_4_0 = "4.4.0";
	public static final String VERSION_4_5_0 = "4.5.0";
	public static final String VERSION_4_5_1 = "4.5.1";
	public static final String VERSION_4_5_2 = "4.5.2";
	public static final String VERSION_4_5_3 = "4.5.3";
    public static final String VERSION_4_5_4 = "4.5.4";
	public static final String VERSION_4_5_8 = "4.5.8";
	public static final String VERSION_4_6_0 = "4.6.0";
	public static final String VERSION_4_6_5 = "4.6.5";
	public static final String VERSION_4_7_0 = "4.7.0";
	public static final String VERSION_4_7_1 = "4.7.1";
	public static final String VERSION_4_8_0 = "4.8.0";
}
