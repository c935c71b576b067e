/*
 * Opens the app's picker, camera, recorder, scanner and file screens with startActivityForResult,
 * using the request codes from ActivityRequestCode. The Uri of the latest photo is kept in a
 * static field and saved to preferences, and the static initializer reads it back on first use of
 * the class. File paths become ACTION_VIEW intents chosen by MIME type. Voice files play through
 * one shared MediaPlayer, with the AudioManager route set first. OnActivityResult turns the
 * results of some request codes into JavaScript calls on a WebView.
 */
package com.priberel.teacher.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;
import com.priberel.teacher.R;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.audio.VoicePlayListener;
import com.priberel.teacher.ui.AudioRecorderActivity;
import com.priberel.teacher.ui.BlankActivity;
import com.priberel.teacher.ui.ScanBarCodeActivity;
import com.priberel.teacher.ui.ScannerActivity;
import com.priberel.teacher.ui.filemanager.FileManagerActivity;
import com.priberel.teacher.video.VideoActivity;

import java.io.File;
import java.util.List;

/**
 * 多媒体：拍照、选择图片/视频/文件、录音录像、扫码、打开文件和播放语音。
 * 各选择界面以startActivityForResult打开，请求码见ActivityRequestCode。
 */
public class MediaHelper {

	/**
	 * 打开其它界面时使用的请求码（2001起，避开网页使用的1000~1999）
	 */
	public enum ActivityRequestCode {
		/**
		 * Each constant has its own value, from 2001 to 2018. Several starters share one code:
		 * VideoRecord is used by both SelectorVideos and VideoRecord, BarScanner by all three
		 * scanner overloads, and FilesSelector by SelectorAttachs and SelectorFiles. The code
		 * alone therefore does not say which screen returned.
		 */
		PhotoSelector(2001),
		FilesSelector(2002),
		ClipPhoto(2003),
		BarScanner(2004),
		AudioRecorder(2005),
		VideoRecord(2006),
		LocationMap(2007),
		ImageCapture(2008),
		ImageCaptureCompress(2009),
		QiaoMaSelector(2010),
		UploadAttach(2011),
		UploadAttachs(2012),
		DownloadAttach(2013),
		UpdateHeadSelector(2014),
		ChangePwSelector(2015),
		TreeData(2016),
		AudioCall(2017),
		VideoCall(2018);

		private final int value;

		ActivityRequestCode(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/** 图片选择界面（photoselector库） */
	public static final String PHOTO_SELECTOR_ACTIVITY = "com.photoselector.ui.PhotoSelectorActivity";
	/** 文件提供者的授权名 */
	public static final String FILE_PROVIDER_AUTHORITY = "com.priberel.teacher.fileprovider";

	/** 最近一次拍照的图片地址，也存入设置：相机打开时应用被系统回收，重启后从设置恢复 */
	public static Uri PicturePath;

	static {
		// Runs once, when the class is first used, so MeansApplication.getInstance() must already
		// exist. If nothing was saved, the string is null and PicturePath stays null.
		String path = ShareUtil.getString(MeansApplication.getInstance(), "PicturePath");
		if (path != null) {
			PicturePath = Uri.parse(path);
		}
	}

	/**
	 * The one player shared by PlayVoiceFile and StopVoicePlay. At most one is held at a time, and
	 * StopVoicePlay releases it and sets this back to null.
	 */
	private static MediaPlayer mediaPlayer;

	/**
	 * 从相册选择图片，结果的"photos"为List&lt;PhotoModel&gt;，请求码PhotoSelector
	 * @param maxCount 最多选择的张数
	 * @param isCompress 是否压缩
	 */
	public static void SelectorPhoto(Activity activity, int maxCount, boolean isCompress) {
		Intent intent = new Intent();
		// The selector screen is named by a class-name string, so no class reference to that
		// library is needed.
		intent.setClassName(activity, PHOTO_SELECTOR_ACTIVITY);
		intent.putExtra("key_max", maxCount);
		intent.putExtra("isCompress", isCompress);
		activity.startActivityForResult(intent, ActivityRequestCode.PhotoSelector.value());
	}

	/**
	 * 选择一张图片用于裁剪头像，结果的"type"为"clip"，请求码UpdateHeadSelector
	 */
	public static void ClipPhoto(Activity activity) {
		activity.startActivityForResult(createClipIntent(activity), ActivityRequestCode.UpdateHeadSelector.value());
	}

	/**
	 * 同ClipPhoto(Activity)，结果返回给fragment
	 */
	public static void ClipPhoto(Fragment fragment) {
		// The fragment must be attached, because its activity supplies the package name for the
		// intent. The result then goes to the fragment's onActivityResult, not to the activity's.
		fragment.startActivityForResult(createClipIntent(fragment.getActivity()),
				ActivityRequestCode.UpdateHeadSelector.value());
	}

	private static Intent createClipIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, PHOTO_SELECTOR_ACTIVITY);
		// A limit of 1 makes the clip and video selectors single-choice.
		intent.putExtra("key_max", 1);
		intent.putExtra("type", "clip");
		return intent;
	}

	/**
	 * 从相册选择一个视频，结果的"type"为"video"，"photos"中为选中的视频（含缩略图），请求码VideoRecord
	 * @param cacheDir 视频处理用的缓存目录
	 */
	public static void SelectorVideos(Activity activity, String cacheDir) {
		Intent intent = new Intent();
		intent.setClassName(activity, PHOTO_SELECTOR_ACTIVITY);
		intent.putExtra("key_max", 1);
		intent.putExtra("type", "video");
		intent.putExtra("cacheDir", cacheDir);
		activity.startActivityForResult(intent, ActivityRequestCode.VideoRecord.value());
	}

	/**
	 * 拍照，照片保存在PicturePath
	 * @param isCompress 是否压缩，决定请求码为ImageCaptureCompress还是ImageCapture
	 */
	public static void CatchPicture(Activity activity, boolean isCompress) {
		// The name is IMG_ followed by the current milliseconds, so two captures in the same
		// millisecond would get the same name.
		String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
		if (Build.VERSION.SDK_INT >= 24) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			PicturePath = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			PicturePath = Uri.fromFile(new File(FileHelper.getDir("image/"), fileName));
		}
		// The Uri is saved before the camera starts, so the static initializer can restore it if
		// the process dies while the camera is open. When insert failed, null is stored.
		ShareUtil.putString(activity, "PicturePath", PicturePath == null ? null : PicturePath.toString());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, PicturePath);
		// Lets the camera app write the photo into the content Uri that was handed to it.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// OnActivityResult treats both codes the same. The code only carries the compress choice
		// to whoever handles the result.
		int requestCode = isCompress ? ActivityRequestCode.ImageCaptureCompress.value()
				: ActivityRequestCode.ImageCapture.value();
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 录制视频，结果的"path"为视频文件，"second"为时长，请求码VideoRecord
	 */
	public static void VideoRecord(Activity activity) {
		Intent intent = new Intent(activity, VideoActivity.class);
		activity.startActivityForResult(intent, ActivityRequestCode.VideoRecord.value());
		// Must follow the start call, because it sets the animation of the transition that was
		// just started.
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * 录音，结果的"path"为录音文件，"second"为时长，请求码AudioRecorder
	 */
	public static void OpenAudioRecorder(Activity activity) {
		Intent intent = new Intent(activity, AudioRecorderActivity.class);
		activity.startActivityForResult(intent, ActivityRequestCode.AudioRecorder.value());
	}

	/**
	 * 扫描二维码，结果的"value"为扫描结果，请求码BarScanner
	 */
	public static void BarcodeScanner(Activity activity) {
		Intent intent = new Intent(activity, ScannerActivity.class);
		activity.startActivityForResult(intent, ActivityRequestCode.BarScanner.value());
	}

	/**
	 * 扫码
	 * @param codeType 0条码，1二维码
	 * @param isMulti 是否连续扫描多个
	 * @param isRepetition 是否忽略重复
	 * @param canAlbum 是否可从相册识别
	 */
	public static void BarcodeScanner(Activity activity, int codeType, boolean isMulti, boolean isRepetition,
			boolean canAlbum) {
		Intent intent = new Intent(activity, ScannerActivity.class);
		intent.putExtra("codeType", codeType);
		intent.putExtra("isMulti", isMulti);
		intent.putExtra("isRepetition", isRepetition);
		intent.putExtra("canAlbum", canAlbum);
		activity.startActivityForResult(intent, ActivityRequestCode.BarScanner.value());
	}

	/**
	 * 按条码清单逐个扫描商品条码
	 * @param data 条码清单（JSON数组）
	 */
	public static void BarcodeScanner(Activity activity, String data) {
		Intent intent = new Intent(activity, ScanBarCodeActivity.class);
		intent.putExtra("data", data);
		activity.startActivityForResult(intent, ActivityRequestCode.BarScanner.value());
	}

	/**
	 * 选择附件（本地文件），结果的"data"为文件路径列表，请求码FilesSelector
	 * @param allowMultiple 是否多选
	 * @param allowCreateDir 是否允许新建文件夹
	 */
	public static void SelectorAttachs(Activity activity, boolean allowMultiple, boolean allowCreateDir) {
		Intent intent = new Intent(activity, FileManagerActivity.class);
		intent.putExtra("allowMultiple", allowMultiple);
		intent.putExtra("allowCreateDir", allowCreateDir);
		activity.startActivityForResult(intent, ActivityRequestCode.FilesSelector.value());
	}

	/**
	 * 选择文件，结果的"data"为文件路径列表，请求码FilesSelector
	 * @param maxNumber 最多选择的个数
	 * @param allowMultiple 是否多选
	 * @param allowCreateDir 是否允许新建文件夹
	 */
	public static void SelectorFiles(Activity activity, int maxNumber, boolean allowMultiple, boolean allowCreateDir) {
		// Same as the five-argument version with the net-disk option off.
		SelectorFiles(activity, maxNumber, allowMultiple, allowCreateDir, false);
	}

	/**
	 * 选择文件
	 * @param showNetdisk 是否可从网盘选择
	 */
	public static void SelectorFiles(Activity activity, int maxNumber, boolean allowMultiple, boolean allowCreateDir,
			boolean showNetdisk) {
		Intent intent = new Intent(activity, FileManagerActivity.class);
		intent.putExtra("maxNumber", maxNumber);
		intent.putExtra("allowMultiple", allowMultiple);
		intent.putExtra("allowCreateDir", allowCreateDir);
		// The extra is added only when true, so when it is false the key is absent.
		if (showNetdisk) {
			intent.putExtra("showNetdisk", true);
		}
		activity.startActivityForResult(intent, ActivityRequestCode.FilesSelector.value());
	}

	/**
	 * 按比例解码图片，不超过width×height，无法解码时为null
	 */
	public static Bitmap OptimizeBitmap(String path, int width, int height) {
		// Delegates to BitmapHelper.compressBitmap unchanged.
		return BitmapHelper.compressBitmap(path, width, height);
	}

	/**
	 * 用其它应用打开文件的Intent，按扩展名确定类型
	 */
	public static Intent openFile(String filePath) {
		String ext = FileHelper.getExtensionName(filePath).toLowerCase();
		if (ext.equals("timg")) {
			ext = "jpg";
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return createViewIntent(filePath, mimeType == null ? "*/*" : mimeType);
	}

	/**
	 * 用其它应用打开文件的Intent
	 * @param type 类型，如"image/jpeg"；只给出大类（如"video"）时为该类的全部类型
	 */
	public static Intent openFile(String filePath, String type) {
		// A null or empty type falls back to the extension lookup.
		if (TextUtils.isEmpty(type)) {
			return openFile(filePath);
		}
		return createViewIntent(filePath, type.contains("/") ? type : type + "/*");
	}

	private static Intent createViewIntent(String filePath, String mimeType) {
		File file = new File(filePath);
		// A missing file gives null instead of an intent, so both openFile methods can return
		// null.
		if (!file.exists()) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			// getUriForFile throws IllegalArgumentException for a file outside the provider's
			// configured roots. The read grant lets the receiving app open the content Uri.
			uri = FileProvider.getUriForFile(MeansApplication.getInstance(), FILE_PROVIDER_AUTHORITY, file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, mimeType);
		return intent;
	}

	/**
	 * 播放语音文件，播放完成时调用listener.onFinish(文件路径)
	 * @param mode 0扬声器，1听筒，2蓝牙耳机
	 */
	public static void PlayVoiceFile(final String filePath, int mode, final Context context,
			final VoicePlayListener listener) {
		// Releases any earlier player and resets the audio mode before routing the new playback.
		StopVoicePlay(context);
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamType = AudioManager.STREAM_MUSIC;
		// Mode 1 uses the earpiece: communication mode, speaker off, voice-call stream. Mode 2
		// starts Bluetooth SCO on the same stream. Any other value, 0 included, uses the speaker
		// on the music stream.
		if (mode == 1) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
			streamType = AudioManager.STREAM_VOICE_CALL;
		} else if (mode == 2) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
			streamType = AudioManager.STREAM_VOICE_CALL;
		} else {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
		}
		try {
			final MediaPlayer player = new MediaPlayer();
			// The player is stored before setDataSource and prepare, so if they throw,
			// StopVoicePlay in the catch releases this very player.
			mediaPlayer = player;
			player.setAudioStreamType(streamType);
			player.setDataSource(filePath);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// A completion from a player that a newer call has already replaced does not
					// stop the newer one. The listener is still told in both cases.
					if (mediaPlayer == player) {
						StopVoicePlay(context);
					}
					if (listener != null) {
						listener.onFinish(filePath);
					}
				}
			});
			// prepare is synchronous: it blocks the calling thread until the file is ready, and
			// errors go to the catch below.
			player.prepare();
			player.start();
		} catch (Exception e) {
			Utility.DebugError(e);
			StopVoicePlay(context);
			if (listener != null) {
				listener.onFinish(filePath);
			}
		}
	}

	/**
	 * 停止正在播放的语音
	 */
	public static void StopVoicePlay(Context context) {
		if (mediaPlayer != null) {
			try {
				// isPlaying and stop can throw IllegalStateException in some player states. The
				// catch makes sure release still runs.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// SCO is switched off only when it is on, but the mode is always reset to normal. Every
		// PlayVoiceFile call therefore starts from normal mode.
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * 网页中没有登记回调函数的选择结果：以"On"加旧接口的方法名作为回调函数通知网页，
	 * 如扫码的结果为OnBarcodeScanner('结果')
	 */
	@SuppressWarnings("unchecked")
	public static void OnActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
			WebView webView) {
		// Cancelled or failed results make no JavaScript call.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == ActivityRequestCode.BarScanner.value()) {
			if (data == null) return;
			// The scanned value is passed through BlankActivity.escapeJs before it is placed
			// inside single quotes.
			WebHelper.CallJs(webView, "OnBarcodeScanner('" + BlankActivity.escapeJs(data.getStringExtra("value")) + "');");
		} else if (requestCode == ActivityRequestCode.ImageCapture.value()
				|| requestCode == ActivityRequestCode.ImageCaptureCompress.value()) {
			// The camera's result intent may be null when EXTRA_OUTPUT was given, so the path
			// comes from the saved PicturePath, resolved by CommonUtils.query.
			String path = CommonUtils.query(activity.getApplicationContext(), PicturePath);
			WebHelper.CallJs(webView, "OnCatchPicture('" + path + "');");
		} else if (requestCode == ActivityRequestCode.PhotoSelector.value()) {
			if (data == null || data.getExtras() == null) return;
			// Builds an array literal. Two photos give OnSelectorPhoto(['a.jpg','b.jpg']), and an
			// empty list gives OnSelectorPhoto([]).
			List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
			if (photos == null) return;
			StringBuilder sb = new StringBuilder();
			for (PhotoModel photo : photos) {
				if (sb.length() > 0) sb.append(",");
				sb.append("'").append(photo.getOriginalPath()).append("'");
			}
			WebHelper.CallJs(webView, "OnSelectorPhoto([" + sb + "]);");
		} else if (requestCode == ActivityRequestCode.FilesSelector.value()) {
			if (data == null) return;
			// Same pattern as the photos: each path is quoted and the paths are joined with
			// commas.
			List<String> files = (List<String>) data.getSerializableExtra("data");
			if (files == null) return;
			StringBuilder sb = new StringBuilder();
			for (String file : files) {
				if (sb.length() > 0) sb.append(",");
				sb.append("'").append(file).append("'");
			}
			WebHelper.CallJs(webView, "OnSelectorFiles([" + sb + "]);");
		} else if (requestCode == ActivityRequestCode.AudioRecorder.value()) {
			if (data == null) return;
			// For example, path /x/a.amr and second 5 give
			// OnOpenRecorder({path:'/x/a.amr',seconds:5}). A missing "second" becomes 0. Other
			// request codes, VideoRecord among them, make no call.
			WebHelper.CallJs(webView, "OnOpenRecorder({path:'" + data.getStringExtra("path") + "',seconds:"
					+ data.getIntExtra("second", 0) + "});");
		}
	}
}
