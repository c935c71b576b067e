/*
 * Lets the user write a comment on a work-circle post, or a reply to one user on it, using an
 * emoticon keyboard, and sends it to the server. onCreate reads the post and an optional target
 * user from the launching intent, sets the hint and title, then calls initKeyboard to connect the
 * emoticon bar to the edit field. The title bar's right button runs ok(), which submits the text
 * on a worker thread. On success the new discussion is added to the post's list and handed back to
 * the caller before the screen closes. Dialog and toast updates reach the UI through the shared
 * Handler.
 */
package com.priberel.teacher.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.keyboard.view.EmoticonsEditText;
import com.priberel.teacher.keyboard.view.EmoticonsToolBarView;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.ui.chat.EmoticonsUtils;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.UserHelper;
import com.priberel.teacher.util.Utility;

import java.util.Date;
import java.util.HashMap;

/**
 * 讨论页面
 * @ClassName: WorkcircleCommentActivity 
 *
 */
public class WorkcircleCommentActivity extends BaseActivity {

	/**
	 * 评论的微圈
	 */
	private WorkcircleElement commentsWorkcircle;
	
	/**
	 * 回复给谁
	 */
	private Integer toUserId;
	
	/**
	 * 标题
	 */
	private String title;
	
	/**
	 * @Fields kv_bar 表情键盘
	 */
	private WorkcircleEmotionKey kv_bar;
	
	/**
	 * @Fields txt_title 标题
	 */
	private TextView txt_title;
	
	/**
	 * @Fields et_comment 讨论内容
	 */
	private EmoticonsEditText et_comment;
	
	/**
	 * @Fields titlebar 标题栏
	 */
	private RelativeLayout titlebar;
	
    /**
     * Created on the main thread in onCreate, so the worker thread in ok() posts its dialog
     * dismissals, toasts and alerts through it.
     */
    private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.workcircle_discuss);
		et_comment = (EmoticonsEditText) findViewById(R.id.et_comment);
		titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		txt_title = (TextView) findViewById(R.id.txt_title);
		
		handler = new Handler();
		
		Intent i = getIntent();
		commentsWorkcircle = (WorkcircleElement)i.getSerializableExtra("data");
		// 0 is the default when the extra is absent, so 0 means a plain comment. It is then turned
		// into null, so the request's toUser and the discussion's to_user_id carry null instead of
		// 0.
		toUserId = i.getIntExtra("toUserId", 0);
		if(toUserId == 0){
			toUserId = null;
			et_comment.setHint("我的评论......");
			title = "评论";
		}else{
			// The name is only used in the reply hint, for example "回复" + name + "......".
			String username = UserHelper.getUserNameById(toUserId, this, null); 
			et_comment.setHint("回复" + username + "......");
			title = "回复";
		}
		
		txt_title.setText(title);
		// This must run after et_comment and titlebar are looked up, because initKeyboard attaches
		// touch listeners to both.
		initKeyboard();
	}
	
	//标题栏点击事件
	public void onToolButtonClick(View view){
    	//隐藏表情菜单
    	kv_bar.hideAutoView();
        //恢复表情菜单按钮图标为默认状态
        kv_bar.getBtnFace().setImageResource(R.drawable.icon_face_nomal);
		
		if(view.getId() == R.id.btn_back) {
			goBack();
		} else if(view.getId() == R.id.btn_more) {
			ok();
		}
	}
	
	/**
	 * Used both by the back button and after a successful submit; the fade animation is set right
	 * after finish.
	 */
	private void goBack(){
		this.finish();
		overridePendingTransition(
				R.anim.fade_in,
				R.anim.fade_out);
	}
	
	private void ok(){
		final String content = et_comment.getText().toString();
		// Only zero-length text is refused, so text made only of spaces is still sent. The toast
		// names the current mode, for example "您还没有进行评论".
		if(TextUtils.isEmpty(content)){
			Toast.makeText(this, "您还没有进行" + title, Toast.LENGTH_SHORT).show();
			return;
		}
		
		/**
		 * 回来后将要需加到当前数据结尾的评论
		 */
		final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
		discuss.setContent(content);
		discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
		discuss.setCreater_name(app.getCurrentUser(false).getName());
		// The timestamp comes from the device clock at submit time, not from the server reply.
		discuss.setCreatetime(new Date());
		discuss.setTo_user_id(toUserId);
		
		// Every outcome below dismisses this dialog on the main thread: success, a non-zero code
		// and an exception.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在提交数据,请稍后......");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request carries the base arguments from createArgsMap, plus the post id, the
				// text and the target user (null for a plain comment).
				HashMap<String, Object> args = ServerHelper.createArgsMap(app,
						true);
				args.put("msgId", commentsWorkcircle.getId());
				args.put("content", content);
				args.put("toUser", toUserId);

				try {
					HashMap<String, Object> rtn = ServerHelper
							.RequestService("sys", "workcircle/discuss", args,
									app);
					// A code of "0" means success. Any other code shows the server's message in an
					// alert and leaves the screen open for another try.
					if (rtn.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, WorkcircleCommentActivity.this);
								Toast.makeText(WorkcircleCommentActivity.this, title + "成功",
										Toast.LENGTH_SHORT).show();
							}
						});
						//将评论加入到当前数据
						commentsWorkcircle.getDiscusses().add(discuss);
						
						//通知打开页面的人
						Intent i = new Intent();
						// The caller receives the locally built discussion, with its client-side
						// time, under the key "data" and RESULT_OK.
						i.putExtra("data", discuss);
						setResult(RESULT_OK, i);
						goBack();
					} else {
						final String err = rtn.get("message").toString();
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(pd, WorkcircleCommentActivity.this);
								ApplicationHelper.Alert(WorkcircleCommentActivity.this, err);
							}
						});
					}
				} catch (final Exception ex) {
					// Any exception, from the request or from reading the reply, ends in a toast
					// such as "评论失败：" followed by the exception message.
					Utility.DebugError(ex);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, WorkcircleCommentActivity.this);
							Toast.makeText(WorkcircleCommentActivity.this, title + "失败：" + ex.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	public void initKeyboard() {
		kv_bar = (WorkcircleEmotionKey) findViewById(R.id.kv_bar);
		kv_bar.setEdit(et_comment);

		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

		// 先创建固定占用View
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rightLayout = mInflater.inflate(R.layout.view_toolbtn_right_simple,
				null);
		// 右侧删除按钮
		rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kv_bar.del();
			}
		});
		// A click on the right-side fixed view deletes through kv_bar.del(), which acts as the
		// emoticon panel's backspace.
		kv_bar.addFixedView(rightLayout, true);

		kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(
				new EmoticonsToolBarView.OnToolBarItemClickListener() {
					@Override
					public void onToolBarItemClick(int position) {
						// Only toolbar positions 3, 4 and 5 open their matching page; taps on any
						// other position do nothing here.
						switch (position) {
						case 3:
							kv_bar.show(3);
							break;
						case 4:
							kv_bar.show(4);
							break;
						case 5:
							kv_bar.show(5);
							break;
						}
					}
				});

		// Touching the text field switches the panel back to its emoticon child view and resets
		// the face icon. It returns false so the field still handles the touch normally.
		et_comment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				kv_bar.showView(null);
				kv_bar.getBtnFace().setImageResource(R.drawable.icon_face_nomal);
				kv_bar.show(WorkcircleEmotionKey.FUNC_CHILLDVIEW_EMOTICON);
				return false;
			}
		});
		// Touching the title bar collapses the panel. It returns false so normal touch handling
		// continues.
		titlebar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				kv_bar.hideAutoView();
				kv_bar.getBtnFace().setImageResource(R.drawable.icon_face_nomal);
				return false;
			}
		});
	}
	
}
