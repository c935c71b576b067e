/*
 * Hosts a camera barcode scanner that hands scanned text back to the calling activity under the
 * "value" extra, either one value at once or, in multi mode, a bracketed comma-joined list
 * gathered until OK is pressed. Launch extras pick the format set, multi-select, duplicate
 * rejection and whether a photo from the album may be decoded. Camera hits arrive through
 * handleResult and album hits through onActivityResult, which decodes on a worker thread with
 * ZXing; both paths end in result, which fills the shared buffer and the on-screen list. In multi
 * mode the camera is restarted 1.5 s after each hit through restartCamera, which onPause cancels
 * before stopping the camera.
 */
package com.priberel.teacher.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.qiaoma.helper.UmengHelper;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.MediaHelper;
import com.priberel.teacher.util.Utility;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;
    private TextView tv_cancel;
    private TextView tv_ok;
    private TextView tv_album;
    private TextView tv_result;
    /**
     * Multi-mode values joined by commas with no brackets; onOkClick adds the brackets only when
     * the activity returns.
     */
    private StringBuffer buffer = new StringBuffer();
    private ProgressDialog pd;
    private boolean isMulti;
    private boolean isRepetition;
    private boolean canAlbum;
    private Handler handler;
    private Vibrator mVibrator;
    /**
     * Posted on the handler 1500 ms after each multi-mode hit so scanning continues; onPause
     * removes it so it cannot start the camera after the activity has paused.
     */
    private final Runnable restartCamera = new Runnable() {
        @Override
        public void run() {
            mScannerView.startCamera();
        }
    };
    /**
     * 1 keeps only barcodes, 2 keeps only the 2D formats, and any other value leaves the scanner
     * view's default format list untouched.
     */
    int codeType;
    List<BarcodeFormat> formats = new ArrayList<>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.scanner_zxing_activity);

        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_album = (TextView) findViewById(R.id.tv_album);
        tv_result = (TextView) findViewById(R.id.tv_result);
        mScannerView = (ZBarScannerView) findViewById(R.id.scannerView);
        handler = new Handler();

        Intent intent = getIntent();
        codeType = intent.getIntExtra("codeType", 0);//二维码和条形码的区分
        isMulti = intent.getBooleanExtra("isMulti", false);//判断是否需要多选
        isRepetition = intent.getBooleanExtra("isRepetition", false);//判断是否需要去重
        canAlbum = intent.getBooleanExtra("canAlbum", false);//从相册识别

        //条形码
        if (codeType == 1) {
            // Starts from the view's current list and subtracts the four formats from get2DCodes,
            // e.g. a list holding EAN13 and QRCODE keeps only EAN13.
            formats.addAll(mScannerView.getFormats());
            formats.removeAll(get2DCodes());
            mScannerView.setFormats(formats);
        } else if (codeType == 2) {//二维码
            formats.addAll(get2DCodes());
            mScannerView.setFormats(formats);
        }

        //关闭闪光灯
        mScannerView.setFlash(false);
        mScannerView.setAutoFocus(true);//自动聚焦

        //震动
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        // OK is shown only in multi mode, because single mode returns on its first hit.
        if (isMulti) { //是否需要多选
            tv_ok.setVisibility(View.VISIBLE);
            tv_cancel.setVisibility(View.VISIBLE);
        } else {
            tv_ok.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.VISIBLE);
        }

        if (canAlbum) {
            tv_album.setVisibility(View.VISIBLE);
        } else {
            tv_album.setVisibility(View.GONE);
        }
    }

    //二维码的格式
    private List<BarcodeFormat> get2DCodes() {
        // The set treated as 2D by codeType; the DATABAR variants are counted here, so codeType 1
        // drops them as well.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.DATABAR);
        formats.add(BarcodeFormat.DATABAR_EXP);
        formats.add(BarcodeFormat.PDF417);
        formats.add(BarcodeFormat.QRCODE);
        return formats;
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengHelper.onResume(this, "我的-扫码");
        // The handler must be registered before the camera starts so that hits reach handleResult.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera(); // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengHelper.onPause(this, "我的-扫码");
        // Removing a pending restart first matters: one posted within the last 1.5 s would
        // otherwise start the camera again after it has been stopped.
        handler.removeCallbacks(restartCamera);
        mScannerView.stopCamera(); // Stop camera on pause
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Utility.DebugMsg(rawResult.getBarcodeFormat().toString());
        Utility.DebugMsg(rawResult.getContents());
        result(rawResult.getContents());
        // Vibrates 50 ms after result; in single mode result has already called finish, but the
        // vibration still runs.
        mVibrator.vibrate(50);
    }

    //多选接收数据方法
    public void onOkClick(View view) {
        // With an empty buffer no result is set, so the caller receives the default
        // RESULT_CANCELED.
        if (!TextUtils.isEmpty(buffer.toString())) {
            // E.g. buffer "a,b" is returned as "[a,b]"; the values are not quoted.
            String result = "[" + buffer.toString() + "]";
            Intent it_back = new Intent();
            it_back.putExtra("value", result);
            setResult(Activity.RESULT_OK, it_back);
        }
        finish();
    }

    //取消扫码，结束activity
    public void onCancelClick(View view) {
        finish();
    }

    //相册扫描按钮
    public void onAlbumlClick(View view){
        // The chosen photos come back through onActivityResult under the PhotoSelector request
        // code.
        MediaHelper.SelectorPhoto(this, 1, false);

    }

    public void result(final String value){
        if(isMulti){ //多选模式
            // The duplicate test compares against each entry stored in the joined buffer.
            if(isRepetition && Arrays.asList(buffer.toString().split(",")).contains(value)){
                // A rejected duplicate is not appended, but the camera is still restarted after
                // the same delay so scanning can go on.
                Toast.makeText(ScannerActivity.this, "该码值已经存在!", Toast.LENGTH_SHORT).show();
                handler.postDelayed(restartCamera,1500);

                return;
            }

            // The comma goes only between entries, so "x" followed by "y" gives "x,y".
            if (!TextUtils.isEmpty(buffer.toString())) {
                buffer.append(",");
            }
            buffer.append(value);
            //显示拼接的结果码值数据
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = value;
                    // The on-screen list grows by one line per accepted value, mirroring the
                    // buffer's entries.
                    if (!TextUtils.isEmpty(tv_result.getText().toString())){
                        text = tv_result.getText().toString() + "\n" + value;
                    }
                    tv_result.setText(text);
                }
            });
            //1.5秒刷新扫描viewfinder
            handler.postDelayed(restartCamera,1500);
        }else {//单选模式
            // Single mode returns the raw value with no brackets and closes right away.
            Intent it_back = new Intent();
            it_back.putExtra("value", value);
            setResult(Activity.RESULT_OK, it_back);
            finish();
        }
    }


    //相册扫码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful photo-selector results are handled; any other request or a cancelled
        // pick is ignored.
        if (resultCode == RESULT_OK && requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
            if (data == null || data.getExtras() == null)
                return;
            List<PhotoModel> resultPhotos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
            if (resultPhotos == null || resultPhotos.isEmpty())
                return;
            // Each photo shows the loading dialog, waits 1 s on the main handler, then decodes on
            // a new thread so bitmap loading and ZXing decoding stay off the UI thread.
            for (final PhotoModel photo : resultPhotos) {
                showLoadingDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final String code = scanner(photo.getOriginalPath());
                                    // scanner returns "NotFound" when ZXing found no code and null
                                    // when the bitmap could not be loaded or a checksum or format
                                    // error occurred; both lead to an alert, with different text.
                                    if (!TextUtils.isEmpty(code) && !code.equals("NotFound")) {
                                        // A decoded value goes through result on the main thread
                                        // after a further second, so isMulti and isRepetition
                                        // apply to album hits just as to camera hits.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingDialog();
                                                result(code);
                                            }
                                        }, 1000);
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingDialog();
                                                if(code!=null && code.equals("NotFound")) {
                                                    DialogHelper.AlertDialog(ScannerActivity.this, "照片中未扫描到二维码", false, null);
                                                }
                                                else {
                                                    DialogHelper.AlertDialog(ScannerActivity.this, "-照片中未扫描到二维码-", false, null);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // Exceptions from scanner, such as failures while reading
                                    // pixels, end in a generic failure alert after the dialog is
                                    // hidden.
                                    e.printStackTrace();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoadingDialog();
                                            DialogHelper.AlertDialog(ScannerActivity.this, "相册扫码失败", false, null);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Loads a downsampled bitmap, turns its ARGB pixels into a luminance source, binarizes it with
     * HybridBinarizer and decodes with MultiFormatReader; the result is the decoded text,
     * "NotFound" or null.
     */
    private String scanner(String path) throws Exception {
        Bitmap scanBitmap = getDecodeAbleBitmap(path);
        if (scanBitmap == null) return null;
        int width = scanBitmap.getWidth();
        int height = scanBitmap.getHeight();
        // One int per pixel, e.g. a 300×400 bitmap needs 120000 ints.
        int[] pixels = new int[width * height];
        scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        //新建一个RGBLuminanceSource对象
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        //将图片转换成二进制图片
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        //初始化解析对象
        Reader reader = new MultiFormatReader();
        try {
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.POSSIBLE_FORMATS, mScannerView.getFormats());
            // TRY_HARDER makes ZXing spend more time searching the image in return for better
            // accuracy.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            //开始对图像资源解码
            com.google.zxing.Result result = reader.decode(binaryBitmap, hints);
            return result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
            return "NotFound";
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first pass with inJustDecodeBounds reads only the dimensions; the sample size is
     * height/400 by integer division, so a 3000 px tall image gives 7, which BitmapFactory rounds
     * down to a power of two, 4, decoding at 750 px tall. Images under 400 px give 0, which is
     * clamped to 1; a file that cannot be decoded yields null.
     */
    private static Bitmap getDecodeAbleBitmap(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = options.outHeight / 400;
            if (sampleSize <= 0)
                sampleSize = 1;
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posted so the dialog is created on the main thread; pd is assigned only when the post runs.
     */
    private void showLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(ScannerActivity.this, "扫描中...", true);
            }
        });
    }

    /**
     * Runs on the main thread from posted runnables; clearing pd makes a second call do nothing.
     */
    private void hideLoadingDialog() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pd = null;
        }
    }

}
