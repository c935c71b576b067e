/*
 * Renames a group passed in as the Serializable "group" extra, reusing the motto-editing layout
 * for the name field and OK button. onSave checks the name with the same rule as group creation,
 * shows a loading dialog and calls group/update on a background thread. Dialog dismissal and error
 * messages are posted through a Handler created in onCreate. On success it renames the current
 * user's cached copy when present, broadcasts an org change, writes a notice, and returns the
 * renamed group as the RESULT_OK extra "group".
 */
package com.priberel.teacher.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.db.Local_user;
import com.priberel.teacher.im.model.Group;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ChatGroupNameActivity extends BaseActivity {
    private EditText editName;
    /**
     * Group received from the caller; its name is updated on success and sent back in the result.
     */
    private Group group;
    private Local_user localUser;
    /**
     * Created in onCreate on the main thread, so runnables posted from the save thread run on the
     * UI thread.
     */
    private Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 自动弹出输入法
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The layout's edit_motto field serves as the group name input.
        setContentView(R.layout.activity_set_motto);

        this.group = (Group) this.getIntent().getSerializableExtra("group");
        
        TextView txtTitle = (TextView)findViewById(R.id.txt_title);
        txtTitle.setText("修改群名称");
        
        Button btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setText("返回");
        
        Button btnOk = (Button)findViewById(R.id.btn_ok);
        btnOk.setText("确定");
        
        editName = (EditText) this.findViewById(R.id.edit_motto);
        // A null or empty current name shows the hint instead of text.
        if (!TextUtils.isEmpty(this.group.getName()))
            editName.setText(this.group.getName());
        else
            editName.setHint("未命名");
        editName.requestFocus();

        // Current user whose groups map gets the new name after a successful rename.
        this.localUser = app.getCurrentUser(false);
        handler = new Handler();
    }
    
    private void goBack(){
        this.finish();
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_ok) {
            onSave();
        }
    }

    /**
     * Second entry point to the same save as the toolbar OK button.
     */
    public void onSaveClick(View view) {
        onSave();
    }

    private void onSave() {
        final String name = editName.getText().toString();
        // Whitespace-only names are rejected here. The pattern below checks the untrimmed name, so
        // leading or trailing spaces fail there.
        if(name.trim().equals("")){
        	editName.setError("请输入群名称");
        	editName.requestFocus();
            return;
        }
        
        String regex = "^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
        if(!Pattern.matches(regex, name)){
        	editName.setError("只能包含中文、英文字符、数字和下划线");
        	return;
        }

        // Dismissed through the handler in the success, server-message and exception paths.
        final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> paramsMap = new HashMap<String,Object>();
                    // The server request carries only the group id and the new name.
                    paramsMap.put("id", group.getId());
                    paramsMap.put("name", name);
                    
                    HashMap<String,Object> retVal = ServerHelper.RequestService("sys", "group/update", paramsMap, app);
                    if(retVal.get("code").toString().equals("0")){
                    	handler.post(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(loadPd, ChatGroupNameActivity.this);
                            }
                        });
                    	
                    	// A group already cached for the current user is renamed there as well and
                    	// announced with orgStructChange. Otherwise only the passed-in group is
                    	// renamed.
                    	if(localUser.getGroups()!=null && localUser.getGroups().get(group.getId()+"")!=null) {
                    		group.setName(name);
                    		((Group) localUser.getGroups().get(group.getId()+"")).setName(name);
                    		
                    		BroadcastHelper.getInstance();
                            BroadcastHelper.sendNativeBroadcast(app, "com.priberel.teacher.orgStructChange", "");
                    	}else group.setName(name);
                    	
                        MessageHelper.setMessageStatus(1);
                        MessageHelper.insertNoticeMessage(app, "您将群名称改为"+name, group.getType(), group.getId(), name, null);
                        
                        // The caller reads the renamed group from the "group" extra.
                        Intent intent = new Intent();
                        intent.putExtra("group", group);
                        ChatGroupNameActivity.this.setResult(RESULT_OK, intent);
                        ChatGroupNameActivity.this.finish();
                        
                    }else if(retVal.containsKey("message")){
                    	final String finalMessage = retVal.get("message").toString();
                        handler.post(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(loadPd, ChatGroupNameActivity.this);
                                ApplicationHelper.Alert(ChatGroupNameActivity.this, "群命名失败："+finalMessage);
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(loadPd, ChatGroupNameActivity.this);
                            // The dialog is dismissed either way; the toast appears only when the
                            // exception carries a message.
                            if(!TextUtils.isEmpty(error)) Toast.makeText(ChatGroupNameActivity.this, "群命名失败："+error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
    
    @Override
    public void onBackKey(){
        goBack();
    }
}
