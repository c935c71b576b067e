// Stand-in for the dm7 barcodescanner library's me.dm7.barcodescanner.zbar.Result (its ZBar decoder is native
// code that does not load on the JVM): one decoded code.
package me.dm7.barcodescanner.zbar;

public class Result {

	private final String contents;
	private final BarcodeFormat barcodeFormat;

	Result(String contents, BarcodeFormat barcodeFormat) {
		this.contents = contents;
		this.barcodeFormat = barcodeFormat;
	}

	public String getContents() {
		return contents;
	}

	public BarcodeFormat getBarcodeFormat() {
		return barcodeFormat;
	}
}
