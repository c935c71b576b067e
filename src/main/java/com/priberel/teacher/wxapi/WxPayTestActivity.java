/*
 * A test screen for WeChat app payment and for sharing to WeChat and QQ. Payment takes two steps
 * in order. handPayClick validates the amount, then getWXHttp sends a signed XML order built by
 * getProductArgs from a worker thread, and the decoded reply is stored in resultMap. startPayClick
 * then builds a signed PayReq from resultMap and hands it to the WeChat API. The payment outcome
 * comes back as a broadcast handled by Receiver, and QQ share outcomes reach qqShareListener
 * through onActivityResult.
 */
package com.priberel.teacher.wxapi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.plugin.HandWriteSignActivity;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.contact.Element;
import com.priberel.teacher.ui.contact.GalleryAdapter;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WxPayTestActivity extends BaseActivity {

    private RecyclerView shareRv;
    private GalleryAdapter shareAdapter;
    private ArrayList<Element> shareElements;

    /**
     * Decoded order reply. It is null until an order is accepted, is reset to null when each new
     * order starts and on any error reply, and getPayReq refuses to build a request while it is
     * null.
     */
    private Map<String, String> resultMap;

    /**
     * Read by four actions: as the order amount in yuan, and as a scene code ("1" or "2") for the
     * WeChat and QQ share buttons.
     */
    private EditText et_money;

    private IWXAPI wxapi;

    /**
     * Loading dialog for the order request; it is shown and dismissed only inside handler posts,
     * so both happen on the main thread.
     */
    private ProgressDialog pd;

    /**
     * Created in onCreate on the main thread, so its posts run on the main looper; the worker
     * thread in getWXHttp reaches the UI only through it.
     */
    private Handler handler;

    private Receiver receiver;

    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxpay_test);

        shareRv = (RecyclerView) findViewById(R.id.rv);
        et_money = (EditText) findViewById(R.id.et_money);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("订单");

        handler = new Handler();

        et_money.setFilters(new InputFilter[] {new CashierInputFilter()});

        initReceiver();

        // Created with no app id; every sendReq below is preceded by a registerApp call with the
        // id.
        wxapi = WXAPIFactory.createWXAPI(this, null);

        // qq
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        // 分享
        shareElements = new ArrayList<>();
        // Each pass adds four entries with ids 1 to 4, giving 60 items where the item at index n
        // has id n % 4 + 1, which the click handler relies on.
        for(int i = 0; i < 15; i++) {
            shareElements.add(new Element(1, "微信朋友圈", ""));
            shareElements.add(new Element(2, "微信好友", ""));
            shareElements.add(new Element(3, "QQ好友", ""));
            shareElements.add(new Element(4, "QQ空间", ""));
        }
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        shareRv.setLayoutManager(manager);
        shareAdapter = new GalleryAdapter(this, shareElements);
        shareAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Maps the position back to its id, e.g. position 6 gives 6 % 4 + 1 = 3, a QQ
                // friends share; ids 1 and 2 match no case, so WeChat items do nothing here.
                switch (position % 4 + 1) {
                    case 3:
                        onQQShare();
                        break;
                    case 4:
                        onQzoneShare();
                        break;
                }
            }
        });
        shareRv.setAdapter(shareAdapter);

    }

    // tool点击事件
    public void onToolButtonClick(View view) {
        // Only the back button is handled; other tool buttons are ignored.
        if (view.getId() == R.id.btn_back)
            goback();
    }

    /**
     * 手写签名
     * @param v
     */
    public void handWriteClick(View v) {
        Intent intent = new Intent(this, HandWriteSignActivity.class);
        startActivity(intent);
    }

    public void handPayClick(View v) {
        String money = et_money.getText().toString().trim();
        if(TextUtils.isEmpty(money)) {
            // 是否填写金额
            Toast.makeText(this, "请输入订单金额", Toast.LENGTH_SHORT).show();
        } else {
            // 金额是否大于1毛
            double amount = Double.parseDouble(money);
            // Only amounts strictly below 0.1 go on to order creation; 0.1 or more shows the limit
            // message. Empty text is caught above before parsing.
            if(amount < 0.1) {
                // 生成预支付订单
                getWXHttp(amount);
            } else {
                Toast.makeText(this, "订单金额限制在1角以下", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 支付
     * @param v
     */
    public void startPayClick(View v) {
        // getPayReq returns null and shows its own toast when no accepted order exists, so nothing
        // is sent.
        PayReq payReq = getPayReq();
        if (payReq != null) {
            wxapi.registerApp("YOUR_WX_APP_ID");
            wxapi.sendReq(payReq);
        }
    }

    /**
     * 微信分享
     * @param v
     */
    public void onWxShareClick(View v) {
        String isHy = et_money.getText().toString().trim();
        // Scene code: empty or any other text keeps 0 (chat session), "1" selects the timeline and
        // "2" selects favorites.
        int mTargetScene = 0;
        if(!TextUtils.isEmpty(isHy)) {
            if(isHy.equals("1")) {
                mTargetScene = 1;
            } else if(isHy.equals("2")) {
                mTargetScene = 2;
            }
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.share-site.example";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "任信重新定义沟通";
        msg.description = "基于任务的沟通，避免沟通碎片化、无序化";
        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
        // Launcher icon converted to bytes by WxUtil for the message thumbnail.
        msg.thumbData = WxUtil.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tag is "webpage" followed by the current time in milliseconds, so each request gets a
        // distinct transaction value.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        if(mTargetScene == 0) {
            // 分享, 对话框
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if(mTargetScene == 1) {
            // 朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if(mTargetScene == 2) {
            // 收藏
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        }
        wxapi.registerApp("YOUR_WX_APP_ID");
        wxapi.sendReq(req);
    }

    /**
     * QQ分享
     * @param v
     */
    public void onQQShareClick(View v) {
        // Only the exact texts "1" (QQ friends) and "2" (QQ zone) start a share; anything else
        // does nothing.
        String isHy = et_money.getText().toString().trim();
        if(isHy.equals("1")) {
            onQQShare();
        } else if(isHy.equals("2")) {
            onQzoneShare();
        }
    }

    /**
     * Shared by both QQ share kinds; onActivityResult also passes it to the SDK so the outcome
     * returned by the QQ app reaches these toasts.
     */
    IUiListener qqShareListener  = new IUiListener() {
        @Override
        public void onCancel() {
            Toast.makeText(WxPayTestActivity.this, "取消分享", Toast.LENGTH_LONG).show();
        }
        @Override
        public void onError(UiError e) {
            Toast.makeText(WxPayTestActivity.this, "分享失败: " + e.errorMessage, Toast.LENGTH_LONG).show();
        }
        @Override
        public void onComplete(Object response) {
            Toast.makeText(WxPayTestActivity.this, "分享成功", Toast.LENGTH_LONG).show();
        }
    };

    private PayReq getPayReq() {
        PayReq req = null;

        // No accepted order yet, either because none was placed or because the last reply was an
        // error.
        if(resultMap == null) {
            Toast.makeText(this, "订单还没有提交成功!", Toast.LENGTH_SHORT).show();
            return req;
        }

        // 请求后的参数:
        req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = "YOUR_MCH_ID";
        // prepay_id and nonce_str come from the server reply; only the timestamp is generated
        // locally.
        req.prepayId = resultMap.get("prepay_id").toString();
        req.packageValue = "Sign=WXPay";
        req.nonceStr = resultMap.get("nonce_str").toString();
        req.timeStamp = String.valueOf(WxUtil.genTimeStamp());

        // The six fields just set on req are signed under lowercase keys, listed in ascending key
        // order.
        List<NameValuePair> signParams = new LinkedList<>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign = WxUtil.getSign(signParams);
        // Logs the whole request, sign included, through the debug helper.
        Utility.DebugMsg(Utility.CreateGson().toJson(req));

        return req;
    }

    /**
     * Builds the signed XML body for the order request, or returns null if any step throws.
     */
    private String getProductArgs(double priceAmount) {
        StringBuffer xml = new StringBuffer();

        // Converts yuan to the smallest unit: 0.07 * 100 gives 7.000000000000001, which Math.round
        // turns into 7, sent as total_fee "7".
        double min_prcie = priceAmount * 100;
        try {
            int amount = (int) Math.round(min_prcie);
            // 生成参数
            List<NameValuePair> packageParams = new LinkedList<>();
            packageParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
            packageParams.add(new BasicNameValuePair("body", "任信新益农版-支付"));
            packageParams.add(new BasicNameValuePair("mch_id", "YOUR_MCH_ID"));
            packageParams.add(new BasicNameValuePair("nonce_str", WxUtil.getNonceStr()));
            packageParams.add(new BasicNameValuePair("notify_url", "http://www.share-site.example"));
            packageParams.add(new BasicNameValuePair("out_trade_no", WxUtil.genOutTradNo()));
            packageParams.add(new BasicNameValuePair("spbill_create_ip", WxUtil.getLocalIpAddress(this)));
            packageParams.add(new BasicNameValuePair("total_fee", "" + amount));
            packageParams.add(new BasicNameValuePair("trade_type", "APP"));

            String sign = WxUtil.getSign(packageParams);
            // The sign is appended only after it is computed, so it is not part of its own input.
            packageParams.add(new BasicNameValuePair("sign", sign));

            String xmlstring = WxUtil.toXml(packageParams);
            // Re-decodes the UTF-8 bytes as ISO-8859-1, so each byte of the encoded XML becomes
            // one char of the returned string.
            return new String(xmlstring.getBytes("UTF-8"), "ISO-8859-1");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * 生成支付的订单
     *
     * @param priceAmount
     *            缴纳的金额
     */
    private void getWXHttp(final double priceAmount) {
        // Cleared first so that a pay click while the request is running finds no order.
        resultMap = null;

        final String entity = getProductArgs(priceAmount);

        Utility.DebugMsg("----------pay: " + entity);

        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(WxPayTestActivity.this, "订单提交中,请稍候......");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network call on the worker thread; a null buffer skips the result toast, and
                    // only the dialog dismissal in finally follows.
                    byte[] buf = WxUtil.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", entity);
                    if (buf != null) {
                        String content = new String(buf);
                        Utility.DebugMsg("------------unifiedorder: " + content);

                        // Assigned on the worker thread before the UI runnable below is posted, so
                        // that runnable reads this reply.
                        resultMap = WxUtil.decodeXml(content);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //判断是否生成成功
                                if (resultMap.get("return_code").toString().equals("SUCCESS")) {
                                    //生成成功
                                    if (resultMap.get("result_code").toString().equals("SUCCESS")) {
                                        //生产成功
                                        Toast.makeText(WxPayTestActivity.this, "订单提交成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        //生成订单遇见错误
                                        Toast.makeText(WxPayTestActivity.this, resultMap.get("err_code_des").toString(), Toast.LENGTH_LONG).show();
                                        resultMap = null;
                                    }
                                }else {
                                    //获取return_msg错误信息
                                    Toast.makeText(WxPayTestActivity.this, resultMap.get("return_msg").toString(), Toast.LENGTH_LONG).show();
                                    resultMap = null;
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any exception, including one from decoding the reply, is reported with its
                    // message on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WxPayTestActivity.this, "订单提交失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Posted in every outcome and queued after any result toast on the same
                    // handler, so the dialog closes after the result is shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, WxPayTestActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priberel.teacher.wxresult");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration made in onCreate via initReceiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.priberel.teacher.wxresult")) {
                String errCode = intent.getStringExtra("errCode");
                String prepayId = intent.getStringExtra("prepayId");

                String result = "";
                // Codes 0, -1 and -2 map to success, error and user cancel; any other code leaves
                // result empty, but the toast still shows the prepay id.
                if (errCode.equals("0")) {
                    result = result + "支付成功";
                } else if (errCode.equals("-1")) {
                    result = result + "发生了错误,支付失败";
                } else if (errCode.equals("-2")) {
                    result = result + "用户取消了支付";
                }

                Toast.makeText(WxPayTestActivity.this, "预支付单号：" + prepayId + "\n" + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String buildTransaction(final String type) {
        // With a null type only the millisecond time is used; otherwise the type is prefixed, e.g.
        // "webpage" plus the time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void goback() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the QQ SDK, which then calls qqShareListener with the share
        // outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
    }

    private void onQQShare() {
        final Bundle params = new Bundle();
        // The same req_type is used for both QQ shares; here imageUrl is a single string, while
        // the zone share passes a list.
        params.putInt("req_type", 1);
        params.putString("title", "任信重新定义沟通");
        params.putString("summary",  "基于任务的沟通，避免沟通碎片化、无序化");
        params.putString("targetUrl",  "http://www.share-site.example");
        params.putString("imageUrl", "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
        params.putString("appName", "任信测试版");
        // Posted through the handler so the share call runs on the main thread after the current
        // click handling returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(WxPayTestActivity.this, params, qqShareListener);
            }
        });
    }

    private void onQzoneShare() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", "任信重新定义沟通");
        params.putString("summary",  "基于任务的沟通，避免沟通碎片化、无序化");
        params.putString("targetUrl",  "http://www.share-site.example");
        ArrayList<String> images = new ArrayList<>();
        images.add("http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
        // Zone share takes its images as a string list under the same key the friends share uses
        // for one URL.
        params.putStringArrayList("imageUrl", images);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQzone(WxPayTestActivity.this, params, qqShareListener);
            }
        });
    }
}
