// Stand-in for the dm7 barcodescanner library's me.dm7.barcodescanner.zbar.ZBarScannerView (its ZBar decoder is
// native code that does not load on the JVM, and the camera is a device): a plain View that is shown pictures
// through show(Bitmap) instead of camera frames, and decodes them with zxing.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * While the camera is started, each picture shown is decoded for the formats set (all by default).
 * The first code found goes to the result handler, and the view then takes no more pictures until
 * startCamera() is called again: one result per camera start.
 */
public class ZBarScannerView extends View {

	public interface ResultHandler {

		void handleResult(Result rawResult);
	}

	private List<BarcodeFormat> formats;
	private ResultHandler resultHandler;
	private boolean previewing;

	public ZBarScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<BarcodeFormat> getFormats() {
		return formats == null ? Arrays.asList(BarcodeFormat.values()) : formats;
	}

	public void setFormats(List<BarcodeFormat> formats) {
		this.formats = formats;
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	/**
	 * There is no flash to switch.
	 */
	public void setFlash(boolean flash) {
	}

	/**
	 * There is no lens to focus.
	 */
	public void setAutoFocus(boolean autoFocus) {
	}

	public void startCamera() {
		previewing = true;
	}

	public void stopCamera() {
		previewing = false;
	}

	/**
	 * What the camera would see: decoded at once on the calling thread (the main thread, as camera
	 * frames are), and a code found goes to the result handler. Ignored while the camera is stopped
	 * or no handler is set.
	 */
	public void show(Bitmap picture) {
		if (!previewing || resultHandler == null)
			return;
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		List<com.google.zxing.BarcodeFormat> possible = new ArrayList<com.google.zxing.BarcodeFormat>();
		for (BarcodeFormat format : getFormats())
			possible.add(format.zxingFormat);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
		com.google.zxing.Result decoded;
		try {
			decoded = new MultiFormatReader().decode(bitmap, hints);
		} catch (NotFoundException e) {
			return;
		}
		BarcodeFormat format = BarcodeFormat.of(decoded.getBarcodeFormat());
		if (format == null || !getFormats().contains(format))
			return;
		previewing = false;
		resultHandler.handleResult(new Result(decoded.getText(), format));
	}
}
