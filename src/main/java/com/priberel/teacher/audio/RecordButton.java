/*
 * A press-and-hold button that records audio through a RecordStrategy. Pressing starts the
 * recorder and a timer thread, dragging up marks the take as cancelled, and releasing stops it. On
 * release the file is either deleted or its path and whole seconds are passed to the
 * RecordListener. Every 100 ms the timer thread adds 0.1 s and reads the amplitude, then signals
 * recordHandler on the UI thread, which redraws the volume image and the countdown text. The touch
 * handler, the thread and both handlers share recordState, recodeTime, isCanceled and voiceValue.
 * A recorder must be set with setAudioRecord before a press will start recording.
 */
package com.priberel.teacher.audio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.R;
import com.priberel.teacher.util.ServiceHelper;

public class RecordButton extends Button {
    private RecordListener listener;

    /**
     * The timer thread's loop runs only while recordState equals this value; the touch handler and
     * the max-time path switch it off.
     */
    private static final int RECORD_ON = 1;// 正在录音

    private static final int RECORD_OFF = 0;// 不在录音

    // 这个是实际的最长时间
    private static final int MAX_RECORD_TIME = 60; // 最长录制时间，单位秒

    private static final int MIN_RECORD_TIME = 2; // 最短录制时间，单位秒

    private int recordState = RECORD_OFF;

    /**
     * Elapsed seconds, counted in steps of 0.1 by the timer thread and compared against
     * MIN_RECORD_TIME and MAX_RECORD_TIME.
     */
    private float recodeTime = 0.0f; // 录音的时间

    /**
     * Latest recorder amplitude, read by setDialogImage to pick the volume frame.
     */
    private double voiceValue = 0.0; // 麦克风获取的音量大小

    private boolean isCanceled = false; // 是否取消录音

    /**
     * Y position of the initial press; ACTION_MOVE measures the upward drag from here.
     */
    private float downY;

    private Dialog mRecordDialog;

    private RecordStrategy mAudioRecorder;

    private Thread mRecordThread;

    private ImageView dialogImg;

    private TextView dialogTextView;

    private Context mContext;

    public RecordButton(Context context) {

        super(context);

        init(context);

    }


    public RecordButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(context);

    }


    public RecordButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init(context);

    }


    private void init(Context context) {

        mContext = context;

        setText("按住 说话");

    }

    /**
     * Without a recorder, ACTION_DOWN shows the dialog but never sets recordState to on.
     */
    public void setAudioRecord(RecordStrategy mAudioRecorder) {

        this.mAudioRecorder = mAudioRecorder;

    }

    public void setRecordListener(RecordListener listener){
        this.listener = listener;
    }

    /**
     * recordStart fires right after the recorder starts. recordEnd receives the file path and the
     * duration truncated to whole seconds, so 5.9 s becomes 5.
     */
    public interface RecordListener {
        public void recordStart();
        public void recordEnd(String filePath, int fileTime);
    }

    /**
     * 录音时显示Dialog
     *
     * @param state 0：录音 1：取消
     */
    private void showVoiceDialog(int state) {
        // The dialog and its views are built once on first use and reused for every later press.
        if (mRecordDialog == null) {
            mRecordDialog = new Dialog(mContext, R.style.Dialogstyle);
            mRecordDialog.setContentView(R.layout.dialog_record);
            dialogImg = (ImageView) mRecordDialog
                    .findViewById(R.id.record_dialog_img);
            dialogTextView = (TextView) mRecordDialog
                    .findViewById(R.id.record_dialog_txt);

        }
        switch (state) {
            case 1:
                dialogImg.setImageResource(R.drawable.record_cancel);
                dialogTextView.setText("松开手指可取消录音");
                setText("松开手指 取消录音");
                break;
            default:
                // The current volume frame is kept when switching back from the cancel view, and
                // set only if none has been drawn yet.
                if (dialogImg.getDrawable() == null) {
                    dialogImg.setImageResource(R.drawable.record_animate_01);
                }
                // Reuses the stored hint so that a countdown already running survives a switch
                // back from the cancel state.
                dialogTextView.setText(dialogTextNomore);
                setText("松开手指 完成录音");
                break;
        }
        dialogTextView.setTextSize(14);
        mRecordDialog.show();
    }

    /**
     * 录音时间太短时Toast显示
     */
    private void showWarnToast(String message) {
        // Shows a centered Toast whose view is inflated from the toast_warn layout.
        Toast toast = new Toast(mContext);
        toast.setView(LayoutInflater.from(mContext).inflate(R.layout.toast_warn, null));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 录音计时线程
     */
    private void callRecordTimeThread() {
        mRecordThread = new Thread(recordThread);
        mRecordThread.start();
    }

    /**
     * 获取麦克风音量的大小并更换常显示示的音量图片
     */
    private void setDialogImage() {
        // Converts amplitude to a level as 20·log10(amplitude/600); ratios at or below 1 leave db
        // at 0. Example: amplitude 6000 gives ratio 10 and db 20, which falls in 19–21 and selects
        // record_animate_09.
        double ratio = voiceValue / 600.;
        int db = 0;// 分贝
        lastVImgId = R.drawable.record_animate_01;
        if (ratio > 1) db = (int) (20 * Math.log10(ratio));
        if (db >= 5) {
            if (db >= 5 && db < 7) lastVImgId = R.drawable.record_animate_02;
            else if (db >= 7 && db < 9) lastVImgId = R.drawable.record_animate_03;
            else if (db >= 9 && db < 11) lastVImgId = R.drawable.record_animate_04;
            else if (db >= 11 && db < 13) lastVImgId = R.drawable.record_animate_05;
            else if (db >= 13 && db < 15) lastVImgId = R.drawable.record_animate_06;
            else if (db >= 15 && db < 17) lastVImgId = R.drawable.record_animate_07;
            else if (db >= 17 && db < 19) lastVImgId = R.drawable.record_animate_08;
            else if (db >= 19 && db < 21) lastVImgId = R.drawable.record_animate_09;
            else if (db >= 21 && db < 23) lastVImgId = R.drawable.record_animate_10;
            else if (db >= 23 && db < 25) lastVImgId = R.drawable.record_animate_11;
            else if (db >= 25 && db < 27) lastVImgId = R.drawable.record_animate_12;
            else if (db >= 27 && db < 29) lastVImgId = R.drawable.record_animate_13;
            else if (db >= 29) lastVImgId = R.drawable.record_animate_14;
        }
        dialogImg.setImageResource(lastVImgId);
    }

    private String dialogTextNomore = "向上滑动可取消录音";

    private Runnable recordThread = new Runnable() {

        public void run() {
            // Resets the elapsed time and hint at the start of each take.
            recodeTime = 0.0f;
            dialogTextNomore = "向上滑动可取消录音";

            while (recordState == RECORD_ON) {
                try {
                    Thread.sleep(100);
                    recodeTime += 0.1;
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    // 达到最长时间时自动结束录音
                    if (recodeTime >= MAX_RECORD_TIME) {
                        // At the limit, recording is finished on the UI thread through the
                        // handler. The loop ends because recordState is now off.
                        recordState = RECORD_OFF;
                        // The duration is captured in a final local because the posted Runnable
                        // runs later on the UI thread.
                        final int fileTime = Double.valueOf(recodeTime).intValue();
                        // handler was created with the no-argument Handler constructor on the
                        // view's thread, so this stop-and-report block runs on the UI thread. It
                        // skips the MIN_RECORD_TIME check because the limit is already reached.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecordDialog.isShowing()) {
                                    mRecordDialog.dismiss();
                                }
                                mAudioRecorder.stop();
                                voiceValue = 0.0;
                                if (isCanceled) {
                                    mAudioRecorder.deleteOldFile();
                                } else {
                                    if (listener != null)
                                        listener.recordEnd(mAudioRecorder.getFilePath(), fileTime);
                                }
                                isCanceled = false;
                                setText("按住 说话");
                            }
                        });
                    }
                    // Amplitude polling and redraws stop while the take is marked as cancelled.
                    if (!isCanceled) {
                        voiceValue = mAudioRecorder.getAmplitude();
                        recordHandler.sendEmptyMessage(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    int lastVImgId = R.drawable.record_animate_01;

    @SuppressLint("HandlerLeak")
    private Handler recordHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            setDialogImage();
            if (!isCanceled) {
                // Within the last 10 seconds the hint becomes a countdown, for example 60 − 52.3 =
                // 7.7 truncates to 7 seconds.
                if (((float) MAX_RECORD_TIME) - recodeTime <= 10) {
                    dialogTextNomore = "还可以录制"
                            + Double.valueOf(MAX_RECORD_TIME - recodeTime)
                            .intValue() + "秒";
                    dialogTextView.setText(dialogTextNomore);
                } else {
                    dialogTextNomore = "向上滑动可取消录音";
                }
            }
        }

    };

    private Handler handler = new Handler();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundResource(R.drawable.btn_voice_press);
                // While ServiceHelper reports that the named call service is running, the press is
                // consumed with a toast and no recording starts.
                if (ServiceHelper.isServiceWork(getContext(), "com.priberel.teacher.ui.webrtc.FloatService")) {
                    Toast.makeText(getContext(), "当前正在通话中,无法使用此功能", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Ignores a new press while a take is already running.
                if (recordState != RECORD_ON) {
                    showVoiceDialog(0);
                    downY = event.getY();
                    if (mAudioRecorder != null) {
                        // ready() is called before start(), and recordState turns on before the
                        // thread starts so that its while loop is entered.
                        mAudioRecorder.ready();
                        recordState = RECORD_ON;
                        mAudioRecorder.start();
                        if (listener != null)
                            listener.recordStart();
                        callRecordTimeThread();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                setBackgroundResource(R.drawable.btn_voice_nomal);
                if (recordState == RECORD_ON) {
                    recordState = RECORD_OFF;
                    // The dialog exists here because showVoiceDialog ran on the press that started
                    // recording.
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                    mAudioRecorder.stop();
                    mRecordThread.interrupt();
                    voiceValue = 0.0;
                    if (isCanceled) {
                        mAudioRecorder.deleteOldFile();
                    } else {
                        // Takes shorter than 2 s are discarded, for example 1.9 s is deleted and
                        // the warning is shown.
                        if (recodeTime < MIN_RECORD_TIME) {
                            showWarnToast("时间太短  录音失败");
                            mAudioRecorder.deleteOldFile();
                        } else {
                            if (listener != null)
                                listener.recordEnd(mAudioRecorder.getFilePath(), Double.valueOf(recodeTime)
                                        .intValue());
                        }
                    }
                    // Resets the shared state so that the next press starts clean.
                    isCanceled = false;
                    setText("按住 说话");
                    dialogTextNomore = "向上滑动可取消录音";
                    recodeTime = 0.0f;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (recordState == RECORD_ON) {
                    float moveY = event.getY();
                    // A drag of more than 80 px upward marks the take as cancelled, and less than
                    // 50 px clears the mark. Between 50 and 80 px the current mark is kept, so
                    // small jitter does not flip the state.
                    if (downY - moveY > 80) {
                        isCanceled = true; // 删除录音
                        showVoiceDialog(1);
                    }
                    if (downY - moveY < 50) {
                        isCanceled = false;
                        showVoiceDialog(0);
                    }
                }
                break;
            // A system-cancelled gesture always deletes the file and never calls recordEnd.
            case MotionEvent.ACTION_CANCEL:
                setBackgroundResource(R.drawable.btn_voice_nomal);
                if (recordState == RECORD_ON) {
                    recordState = RECORD_OFF;
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                    mAudioRecorder.stop();
                    mRecordThread.interrupt();
                    voiceValue = 0.0;
                    mAudioRecorder.deleteOldFile();
                }
                isCanceled = false;
                setText("按住 说话");
                dialogTextNomore = "向上滑动可取消录音";
                recodeTime = 0.0f;
                break;
            default:
                break;
        }
        // Returning true for every action keeps move and up events coming to this button.
        return true;
    }

}// end class
