/*
 * Shows a long-press menu for a group and runs the chosen action. Personal groups with itemType
 * user or temp get view, delete or quit (chosen by isMine), and cancel favorite. App groups get
 * view and cancel favorite, and every non-personal type gets only view. Each server action runs in
 * GroupElement on its own new thread.
 */
package com.priberel.teacher.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.util.DialogHelper;
import com.priberel.teacher.util.Utility;

public class GroupItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private GroupAdapter groupAdapter;
	
	public GroupItemLongClickListener(GroupAdapter _groupAdapter){
		this.groupAdapter = _groupAdapter;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final GroupElement element = (GroupElement) this.groupAdapter.getItem(position);
		final Context context = view.getContext();
		String[] items = null;
		
		final MeansApplication app = Utility.GetApplication(context);
		
		if(element.getType().equals("个人群组")){
			if(element.itemType.equals("user") || element.itemType.equals("temp")){
				// The order of the menu items sets what each index means in onClick below, so
				// reordering them requires changing the switch.
				items = new String[]{"查看群组", element.isMine() ? "删除群组" : "退出群组", "取消群收藏"};
			} else if(element.itemType.equals("app")){
				items = new String[]{"查看群组", "取消群收藏"};
			}
		} else{
			items = new String[]{"查看群组"};
		}
		
		//显示对话框
		new DialogHelper(view.getContext()).showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int _which) {
				switch(_which){
				case 0:
					// Same type mapping as GroupItemClickListener. The result goes to
					// VIewGroupChat as groupType.
					String type = element.getType();
					if (type.equals("个人群组")){
						type = element.itemType;
					} else 	if (type.equals("我的部门")){
						type = "dep";
					} else if (type.equals("系统群组")){
						type = "role";
					}
					
					//查看群组
					Intent intent =  new Intent(context,VIewGroupChat.class);
			    	intent.putExtra("groupId", element.getId() + "");
			    	intent.putExtra("groupType", type);
			    	context.startActivity(intent);
					break;
				case 1:  //如果是应用群组，则是取消群收藏，普通群组是删除群组或退出群组
					// Index 1 means cancel favorite for app groups and delete or quit otherwise,
					// matching the two menus built above.
					if(element.itemType.equals("app")){
						new Thread(new Runnable(){
							public void run(){
								GroupElement.cancelFavoriteGroup(element.getId(),app,context);
							}
						}).start();
					} else{
						new Thread(new Runnable(){
							public void run(){
								if(element.isMine()){
									GroupElement.deleteGroup(element.itemType, element.getId(),app,context);
								} else {
									GroupElement.quitGroup(element.itemType, element.getId(),app,context);
								}
							}
						}).start();
					}
					break;
				// Only the user and temp menu has an index 2.
				case 2:
					new Thread(new Runnable(){
						public void run(){
							GroupElement.cancelFavoriteGroup(element.getId(),app,context);
						}
					}).start();
					break;
				}
			}
		});
		// Returning true consumes the long press, so the ordinary item click does not also fire.
		return true;
	}

}
