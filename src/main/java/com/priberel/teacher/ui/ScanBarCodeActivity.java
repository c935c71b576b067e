/*
 * Scans barcodes full-screen and matches each result against a product list passed in as JSON in
 * the "data" extra. An exact code match adds the product to showLists, which the list adapter
 * displays. When several products share a code, a choice dialog appears. Every path that finishes
 * handling a scan restarts the camera 1200 ms later, but only while resumed is still true.
 * Confirming returns the ids in showLists, joined by commas, as the "value" extra. The field
 * scanLists is reused for each scan, while showLists grows over the activity's lifetime.
 */
package com.priberel.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.plugin.ScanBarBean;
import com.priberel.teacher.plugin.ScanBarCodeAdapter;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanBarCodeActivity extends Activity implements
        ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;
    private Vibrator mVibrator;
    /**
     * Starts empty; initCode fills it with the scanner's formats minus the ones get2DCodes lists.
     */
    private List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
    private ListView listview;
    private ScanBarCodeAdapter adapter;
    /**
     * Holds the full product list decoded from the intent; each scan compares its code against
     * these entries.
     */
    private List<ScanBarBean> datas;
    /**
     * scanLists holds the matches for the latest barcode only, while showLists collects every
     * distinct chosen product, which is both displayed and returned.
     */
    private List<ScanBarBean> scanLists,showLists;
    private Handler handler;
    private TextView txt_title;
    private Button btn_ok;
    /**
     * Set in onResume and cleared in onPause, so a delayed camera restart that fires after the
     * activity is paused does nothing.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.scan_barcode_activity);
        mScannerView = findViewById(R.id.scannerView);
        listview = findViewById(R.id.listview);
        txt_title = findViewById(R.id.txt_title);
        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setText("确定");
        txt_title.setText("商品扫描");

        handler = new Handler();
        datas = new ArrayList<ScanBarBean>();
        scanLists = new ArrayList<ScanBarBean>();
        showLists = new ArrayList<ScanBarBean>();

        // This must follow the findViewById calls, because initCode configures mScannerView.
        initCode();

        String data = getIntent().getStringExtra("data");
        if (data != null) {
            try {
                // If parsing throws, datas keeps the empty list created above, and result then
                // ignores every scan.
                datas = Utility.CreateGson().fromJson(data, new TypeToken<ArrayList<ScanBarBean>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The adapter is bound to showLists itself, so showData only has to append to it and
        // notify.
        adapter = new ScanBarCodeAdapter(this, showLists);
        listview.setAdapter(adapter);
    }

    private void initCode() {
        // Takes every format the scanner view reports, then removes the four that get2DCodes
        // lists.
        formats.addAll(mScannerView.getFormats());
        formats.removeAll(get2DCodes());
        mScannerView.setFormats(formats);
        mScannerView.setFlash(false);
        mScannerView.setAutoFocus(true);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    private List<BarcodeFormat> get2DCodes() {
        List<BarcodeFormat> codes = new ArrayList<BarcodeFormat>();
        codes.add(BarcodeFormat.DATABAR_EXP);
        codes.add(BarcodeFormat.DATABAR);
        codes.add(BarcodeFormat.PDF417);
        codes.add(BarcodeFormat.QRCODE);
        return codes;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        mScannerView.setResultHandler(this);
        // The camera runs only between onResume and onPause, so it is released whenever the screen
        // is hidden.
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        mScannerView.stopCamera();
    }

    /**
     * Logs the format and contents, matches the contents against the product list, then vibrates
     * for 50 ms as feedback.
     */
    @Override
    public void handleResult(Result rawResult) {
        Utility.DebugMsg(rawResult.getBarcodeFormat().toString());
        Utility.DebugMsg(rawResult.getContents());
        result(rawResult.getContents());
        mVibrator.vibrate(50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }

    /**
     * Any button other than back acts as confirm. For example, a showLists holding ids 3 and 7
     * yields "3,7". If showLists is empty, no result is set, and the caller receives the default
     * canceled result.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            this.finish();
        } else {
            //返回商品编号
            String id = "";
            for(ScanBarBean b:showLists){
                if(!id.equals("")){
                    id += ",";
                }
                id += b.getId();
            }
            //如果有数据返回数据结果
            if(!id.equals("")){
                Intent intent = new Intent();
                intent.putExtra("value", id);
                setResult(Activity.RESULT_OK,intent);
            }
            this.finish();
        }
    }

    /**
     * Collects every catalogue entry whose code equals the barcode and clears its checked flag.
     * Zero matches show an alert, one match is added at once, and two or more open the choice
     * dialog. Each of these branches restarts the camera. When datas is null or empty, nothing
     * happens at all.
     */
    private void result(String barcode) {
        scanLists.clear();
        if(datas != null && datas.size()>0){
            for(ScanBarBean data:datas){
                if(data.getCode().equals(barcode)){
                    data.setChecked(false);
                    scanLists.add(data);
                }
            }

            if(scanLists.size() == 0) {
                onAlert("查不到此商品");
            }else if(scanLists.size() == 1){
                showData(scanLists.get(0));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            mScannerView.startCamera();
                        }
                    }
                }, 1200);
            }else {
                //single or multichoice
                onSingleChoice();
            }

        }
    }

    /**
     * Builds the dialog on the handler's main thread. The names array has the same order as
     * scanLists, so "which" picks the matching bean. The dialog cannot be cancelled, so the user
     * has to pick an item or press cancel, and both restart the camera after 1200 ms.
     */
    private void onSingleChoice(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] names = new String[scanLists.size()];
                for(int i=0;i<scanLists.size();i++){
                    names[i] = scanLists.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarCodeActivity.this);
                builder.setTitle("商品选择");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showData(scanLists.get(which));

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) mScannerView.startCamera();
                            }
                        }, 1200);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) mScannerView.startCamera();
                            }
                        }, 1200);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        });
    }

    /**
     * The checked flags live on the beans in scanLists. Confirming adds every checked bean through
     * showData, and both buttons restart the camera after 1200 ms.
     */
    private void onMultiChoice(){
        handler.post(new Runnable() {
            @Override
            public void run() {

                String[] names = new String[scanLists.size()];
                for(int i=0;i<scanLists.size();i++){
                    names[i] = scanLists.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarCodeActivity.this);
                builder.setTitle("商品选择");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        scanLists.get(which).setChecked(isChecked);
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(ScanBarBean scan:scanLists){
                            if(scan.isChecked()){
                                showData(scan);
                            }
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) mScannerView.startCamera();
                            }
                        }, 1200);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) mScannerView.startCamera();
                            }
                        }, 1200);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }


        });
    }

    /**
     * Posts a non-cancelable message dialog to the main thread. Its OK button is the only way to
     * resume scanning after a miss.
     */
    private void onAlert(final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarCodeActivity.this);
                builder.setTitle("提示");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) mScannerView.startCamera();
                            }
                        }, 1200);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        });
    }

    /**
     * A bean counts as a duplicate when an entry in showLists has the same code and the same id. A
     * duplicate only triggers a toast naming it and is not added again. Otherwise the bean is
     * appended, and the list refresh is posted to the main thread.
     */
    private void showData(ScanBarBean data){
        for(ScanBarBean bean:showLists){
            if(data.getCode().equals(bean.getCode()) && data.getId() == bean.getId()){
                Toast.makeText(ScanBarCodeActivity.this, "[" + data.getName() + "] 已经扫描过了!",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        showLists.add(data);

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
