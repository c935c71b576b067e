/*
 * Lets the user pick files either by category or by browsing folders, and hands the picked result
 * back to its caller. Each category button opens SortFileActivity with a category label under
 * request 1000. The folder button opens ExFilePickerActivity with picker options under request
 * 1001. When either one returns RESULT_OK with data, this activity passes the same Intent back and
 * closes.
 */
package ru.pelberia.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.List;

public class FileManagerActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.efp_filemanager_activity);
	}
	//[通用]退出
	public void onToolButtonClick(View v){
		finish();
	}
	//[图片]
	public void onImgClick(View v){
		onSort("图片");
	}
	//[音频]
	public void onAudioClick(View v){
		onSort("音频");
	}
	//[视频]
	public void onVideoClick(View v){
		onSort("视频");
	}
	//[文档]
	public void onDocClick(View v){
		onSort("文档");
	}
	//[安装包]
	public void onInstallClick(View v){
		onSort("安装包");
	}
	//[压缩包]
	public void onCompressClick(View v){
		onSort("压缩包");
	}
	//通用文件夹
	public void onNativeClick(View v){
		Intent intent = new Intent(FileManagerActivity.this, ExFilePickerActivity.class);
        intent.putExtra("ViewType", 1);
        intent.putExtra("DisableNewFolderButton", true);
        intent.putExtra("OnlyOneItem", false);
        intent.putExtra("EnableCancelButton", true);
        // Options ask the picker for its view type 1, with no new-folder button, a cancel button,
        // and more than one item allowed.
        startActivityForResult(intent, 1001);
	}

	/**
	 * 跳转到SortFileActivity对文档进行分类
	 */
	private void onSort(String type){
		Intent intent = new Intent(FileManagerActivity.this, SortFileActivity.class);
		intent.putExtra("type", type);
        // Request code 1000 tells onActivityResult that the reply comes from the category screen
        // rather than the folder picker.
        startActivityForResult(intent, 1000);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed results are ignored, so the user stays on this screen.
		if(resultCode==Activity.RESULT_OK){

			if(requestCode==1000){
				if(data!=null){
					@SuppressWarnings("unchecked")
					List<String> list=(List<String>) data.getSerializableExtra("data");
					for(String path:list){
						Log.d("----->", path);
					}
					setResult(RESULT_OK, data);
					finish();
				}
			}else if(requestCode == 1001){
				if(data!=null){
					ExFilePickerParcelObject object = (ExFilePickerParcelObject)data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
					// The screen closes only if at least one item was picked; an empty pick leaves
					// it open.
					if(object.count>0){
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
			
		}
		
	}

}
