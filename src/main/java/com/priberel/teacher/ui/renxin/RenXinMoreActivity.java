/*
 * Lets the user turn five allow_* options on or off, each held as an int, 1 for on and 0 for off,
 * and returns them to the caller. onCreate reads the starting values from the intent, with each
 * defaulting to 1, and shows them on the switches. It then attaches listeners that copy each
 * switch back into its field. The confirm switch also controls the hand switch: turning confirm
 * off forces hand off and makes it unclickable. OK returns all five values plus ALLOW=true with
 * RESULT_OK, while back finishes without setting a result.
 */
package com.priberel.teacher.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;

public class RenXinMoreActivity extends BaseActivity {

    public static final String ALLOW_REPLY = "allow_reply";
    public static final String ALLOW_FORWARD = "allow_forward";
    /**
     * ALLOW is put as true in every OK result, alongside the five flags.
     */
    public static final String ALLOW = "allow";
    public static final String ALLOW_CONFIRM = "allow_confirm";
    public static final String ALLOW_CIRCULATE = "allow_circulate";
    public static final String ALLOW_HAND = "allow_hand";
    private Switch switch_reply;
    private Switch switch_forward;
    private Switch switch_confirm;
    private Switch switch_circulate;
    private Switch switch_hand;

    /**
     * Each flag is 1 for on and 0 for off; these defaults are replaced by the intent values in
     * onCreate.
     */
    private int allow_reply = 1;
    private int allow_forward = 1;
    private int allow_confirm = 1;
    private int allow_circulate = 1;
    private int allow_hand = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renxin_more);
        ((Button)findViewById(R.id.btn_back)).setText("返回");
        ((TextView)findViewById(R.id.txt_title)).setText("任信设置");
        ((Button)findViewById(R.id.btn_ok)).setText("确定");
        
        this.switch_reply = (Switch)findViewById(R.id.allow_reply);
        this.switch_forward = (Switch)findViewById(R.id.allow_forward);
        this.switch_confirm = (Switch)findViewById(R.id.confirm_finish);
        this.switch_circulate = (Switch)findViewById(R.id.confirm_circulate);
        this.switch_hand = (Switch)findViewById(R.id.confirm_hand);
        
        Intent intent = this.getIntent();
        this.allow_reply = intent.getIntExtra(ALLOW_REPLY, 1);
        this.allow_forward = intent.getIntExtra(ALLOW_FORWARD, 1);
        this.allow_confirm = intent.getIntExtra(ALLOW_CONFIRM, 1);
        this.allow_circulate = intent.getIntExtra(ALLOW_CIRCULATE, 1);
        this.allow_hand = intent.getIntExtra(ALLOW_HAND, 1);
        
        // The switches are set before any listener is attached, so these calls only update the
        // display and run none of the listener logic below.
        this.switch_reply.setChecked(allow_reply == 1);
        this.switch_forward.setChecked(allow_forward == 1);
        this.switch_confirm.setChecked(allow_confirm == 1);
        this.switch_circulate.setChecked(allow_circulate == 1);
        this.switch_hand.setChecked(allow_hand == 1);
        
        this.switch_reply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked == true)
				{
					allow_reply = 1;
				}else
				{
					allow_reply = 0;
				}
			}
		});
        this.switch_forward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked == true)
				{
					allow_forward = 1;
				}else
				{
					allow_forward = 0;
				}
			}
		});
        this.switch_circulate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked == true)
				{
					allow_circulate = 1;
				}else
				{
					allow_circulate = 0;
				}
			}
		});        
        this.switch_confirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning confirm back on makes the hand switch clickable again but leaves it off;
				// the user has to turn hand on separately.
				if(isChecked == true)
				{
					allow_confirm = 1;
					switch_hand.setClickable(true);
				}else
				{
					// allow_hand is cleared directly here as well as through setChecked(false),
					// which fires the hand listener only if that switch was on.
					allow_confirm = 0;
					allow_hand = 0;
					switch_hand.setChecked(false);
					switch_hand.setClickable(false);
				}
			}
		});

        this.switch_hand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked == true)
				{
					allow_hand = 1;
				}else
				{
					allow_hand = 0;
				}
			}
		});
        
	}
	/**
	 * 处理导航按钮事件
	 */
	public void onToolButtonClick(View v)
	{
		// Branches on the id of the clicked view; any other id does nothing.
		if(v.getId() == R.id.btn_back)
		{
			goBack();
		}else if(v.getId() == R.id.btn_ok)
		{
			this.onSave();
		}
	}
	/**
	 * Every flag is sent whether or not it changed, so the caller always receives the full set of
	 * five.
	 */
	private void onSave()
	{
		Intent i = new Intent();
		i.putExtra(ALLOW,true);
		i.putExtra(ALLOW_REPLY,this.allow_reply);
		i.putExtra(ALLOW_FORWARD,this.allow_forward);
		i.putExtra(ALLOW_CONFIRM,this.allow_confirm);
		i.putExtra(ALLOW_CIRCULATE,this.allow_circulate);
		i.putExtra(ALLOW_HAND, this.allow_hand);
		setResult(RESULT_OK, i);
        finish();
	}
	/**
	 * Finishing without setResult leaves the result as cancelled, so the caller receives none of
	 * the edits.
	 */
	private void goBack()
	{
		finish();
	}
	@Override
	public void onBackKey() {
		goBack();
	}


}
