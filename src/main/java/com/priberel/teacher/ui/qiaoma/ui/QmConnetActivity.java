/*
 * Scans a QR code with the camera and hands its text back: the scanner is limited to QR codes, the
 * camera runs between onResume and onPause, and the first decoded result vibrates, is returned
 * under "value" with RESULT_OK and closes the screen.
 */
package com.priberel.teacher.ui.qiaoma.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Scans the QR code of a Qiaoma box to connect to it. The code text is returned under "value"
 * with RESULT_OK; the caller reads the box token and hotspot from it (QiaomaHelper).
 */
public class QmConnetActivity extends BaseActivity implements ZBarScannerView.ResultHandler {

	private ZBarScannerView mScannerView;
	private Vibrator mVibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qm_connect);
		pageTitle = "扫码连接盒子";
		((TextView) findViewById(R.id.txt_title)).setText("扫码连接");

		mScannerView = (ZBarScannerView) findViewById(R.id.scannerView);
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QRCODE);
		mScannerView.setFormats(formats);
		mScannerView.setFlash(false);
		mScannerView.setAutoFocus(true);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is set again on each resume, before the camera starts, so results reach this
		// screen.
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Utility.DebugMsg(rawResult.getContents());
		// A 50 ms vibration confirms the scan.
		mVibrator.vibrate(50);
		Intent intent = new Intent();
		intent.putExtra("value", rawResult.getContents());
		setResult(Activity.RESULT_OK, intent);
		// Finishing right after the first result means each launch returns at most one scan.
		finish();
	}

	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			// Finishing without setResult gives the caller RESULT_CANCELED and no data.
			finish();
		}
	}

	@Override
	public void onBackKey() {
		finish();
	}
}
