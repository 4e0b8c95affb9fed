package com.ralvotec.scannersdk;

/**
 * Ids of the scanner server's properties. BarcodeManager reads every declared field with
 * getInt(null) and tells symbologies apart by their names, so this class holds int constants
 * only.
 */
public class PropertyID {

	/** Vibrator on a good read, notification id 1 */
	public static final int NOTIFICATION_VIBRATOR_1		= 19;
	/** Buzzer on a good read, notification id 1 */
	public static final int NOTIFICATION_BUZZER_1		= 20;
	/** Vibrator on a good read, notification id 2 */
	public static final int NOTIFICATION_VIBRATOR_2		= 76;
	/** Buzzer on a good read, notification id 2 */
	public static final int NOTIFICATION_BUZZER_2		= 84;

	/** 0: single read, 2: multiple read */
	public static final int READ_MODE					= 113;
	/** Read time limit, 0 for none */
	public static final int READ_TIME					= 114;
	/** Codes kept to tell repeated reads of the same code apart in multiple read */
	public static final int MAX_UNIQUE_READ				= 121;
	/** Time in 10 ms units after which the same code is read again in multiple read */
	public static final int MULTIPLE_READ_RESET_TIME	= 122;

	public static final int EAN13_ENABLE				= 256;
	public static final int EAN8_ENABLE					= 257;
	public static final int UPCA_EXT_ENABLE				= 258;
	public static final int EAN13_ENABLE_ISBN			= 259;
	public static final int COMPOSITE_LINK_FLAG			= 260;
	/** Left as it is by enableAllSymbologies */
	public static final int POSTAL_ENABLE				= 290;
	/** Switched off by enableAllSymbologies */
	public static final int DOTCODE_ENABLE				= 14596;
	public static final int OCR_A						= 15360;
	/** OCR templates (strings), left as they are by enable and disable of all symbologies */
	public static final int OCR_TEMPLATE_1				= 15361;
	public static final int OCR_TEMPLATE_2				= 15362;
	public static final int OCR_TEMPLATE_3				= 15363;
}
