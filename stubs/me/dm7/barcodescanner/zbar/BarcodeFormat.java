// Stand-in for the dm7 barcodescanner library's me.dm7.barcodescanner.zbar.BarcodeFormat (its ZBar decoder is
// native code that does not load on the JVM): the formats the stand-in scanner view decodes, each with the zxing
// format that decodes it.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
	EAN8(com.google.zxing.BarcodeFormat.EAN_8),
	UPCE(com.google.zxing.BarcodeFormat.UPC_E),
	UPCA(com.google.zxing.BarcodeFormat.UPC_A),
	EAN13(com.google.zxing.BarcodeFormat.EAN_13),
	I25(com.google.zxing.BarcodeFormat.ITF),
	DATABAR(com.google.zxing.BarcodeFormat.RSS_14),
	DATABAR_EXP(com.google.zxing.BarcodeFormat.RSS_EXPANDED),
	CODABAR(com.google.zxing.BarcodeFormat.CODABAR),
	CODE39(com.google.zxing.BarcodeFormat.CODE_39),
	PDF417(com.google.zxing.BarcodeFormat.PDF_417),
	QRCODE(com.google.zxing.BarcodeFormat.QR_CODE),
	CODE93(com.google.zxing.BarcodeFormat.CODE_93),
	CODE128(com.google.zxing.BarcodeFormat.CODE_128);

	final com.google.zxing.BarcodeFormat zxingFormat;

	BarcodeFormat(com.google.zxing.BarcodeFormat zxingFormat) {
		this.zxingFormat = zxingFormat;
	}

	static BarcodeFormat of(com.google.zxing.BarcodeFormat zxingFormat) {
		for (BarcodeFormat format : values()) {
			if (format.zxingFormat == zxingFormat)
				return format;
		}
		return null;
	}
}
