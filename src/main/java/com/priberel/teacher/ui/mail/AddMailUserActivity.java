/*
 * Shows a checklist of mail accounts fetched from the server and hands the checked ones back to
 * the activity that started it. onCreate binds the list view to an adapter over the shared
 * elements list, then starts a background fetch. Tapping a row flips that account's checked flag
 * and redraws the list. The fetch runs on a plain thread and passes the parsed rows to the UI
 * thread through the handler. The toolbar confirm button joins the checked addresses with
 * semicolons and returns them with the "type" extra the activity was launched with.
 */
package com.priberel.teacher.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddMailUserActivity extends BaseActivity {

    private ListView listView;
    private TextView notice;
    private String type;
    private AddMailUserAdapter adapter;
    /**
     * The adapter holds this same list by reference. Change it only on the UI thread, and follow
     * each change with notifyDataSetChanged.
     */
    private List<MailAccount> elements;
    private Handler handler;
    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mailuser_activity);

        listView = (ListView) findViewById(R.id.listview);
        notice = (TextView) findViewById(R.id.notice);
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText("添加联系人");
        // The shared toolbar "more" button serves as the confirm button here. Its compound
        // drawables are cleared so only the text shows.
        btnOk = (Button) findViewById(R.id.btn_more);
        btnOk.setText("添加");
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        handler = new Handler();
        elements = new ArrayList<>();
        // Taken from the launching intent and only echoed back unchanged in the result; it may be
        // null if the caller set no extra.
        type = getIntent().getStringExtra("type");

        adapter = new AddMailUserAdapter(this, elements);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position equals the index in elements, because the adapter reads rows
                // from this same list. The checked state lives on the model, so it survives row
                // recycling.
                MailAccount account = elements.get(i);
                account.setChecked(!account.isChecked());
                adapter.notifyDataSetChanged();
            }
        });

        getAccountDatas();
    }

    /**
     * Calls the "getList" action of the "mail" service on a new thread, because the request
     * blocks. Only the handler post touches UI state.
     */
    private void getAccountDatas() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String type = "getList";
                HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                try {
                    HashMap<String, Object> result = ServerHelper.RequestService("mail", type, args, app);
                    String code = result.get("code").toString();
                    // Any code other than "0" counts as failure. A non-empty server message
                    // replaces the default text, but it is only logged, so the list stays empty
                    // and the notice stays hidden.
                    if (!code.equals("0")) {
                        String msg = "保存失败";
                        if (result.containsKey("message")) {
                            String m = result.get("message").toString();
                            if (!m.equals("")) msg = result.get("message").toString();
                        }
                        Utility.DebugMsg(msg);
                    } else {
                        // 请求数据成功
                        Object[] array = (Object[]) result.get("rows");
                        Gson gson = Utility.CreateGson();
                        // The rows arrive as a generic Object array. Serializing them back to JSON
                        // and parsing with a TypeToken turns each row into a MailAccount.
                        final ArrayList<MailAccount> list = gson.fromJson(gson.toJson(array), new TypeToken<ArrayList<MailAccount>>() {
                        }.getType());

                        // The shared list is changed on the UI thread via the handler, right
                        // before the adapter is notified.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(list);
                                // The notice appears only when the server returned zero rows.
                                if (elements.size() < 1) notice.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception is only logged, including a NullPointerException when "code"
                    // is missing or a ClassCastException when "rows" is not an Object array, and
                    // the list stays as it was.
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * Dispatches by view id; any id other than back or more does nothing.
     */
    public void onToolButtonClick(View v) {
        // 工具栏上的按钮单击
        if (v.getId() == R.id.btn_back) {
            // 返回按钮
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            onAdd();
        }
    }

    private void onAdd() {
        String account = "";
        for (MailAccount mailAccount : elements) {
            if (mailAccount.isChecked()) {
                if (!account.equals(""))
                    account += ";";
                account += mailAccount.getAccount();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("data", account);
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and no data.
     */
    private void goBack() {
        finish();
    }
}
