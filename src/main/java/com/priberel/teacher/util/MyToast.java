/*
 * Shows short or long toasts with a custom layout, always built from the application context
 * obtained through MeansApplication.getInstance(), so callers need no Context. All public methods
 * funnel into one private show that inflates R.layout.toast_layout, puts the text into
 * R.id.tv_toast and applies an optional gravity.
 */
package com.priberel.teacher.util;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.R;

/**
 * 通用的Toast
 */
public class MyToast {

    /**
     * 通用的Toast
     *
     * @param msg 提示信息
     */
    public static  void show(String msg) {
        show(msg,Toast.LENGTH_SHORT,null);
    }

    /**
     * 通用的Toast延长显示
     *
     * @param msg 提示信息
     */
    public static  void showLong(String msg) {
        show(msg,Toast.LENGTH_LONG,null);
    }

    /**
     * 通用的Toast延长显示
     *
     * @param msg 提示信息
     * @param gravity 相对显示方位
     */
    public static  void showLong(String msg, int gravity) {
        show(msg,Toast.LENGTH_LONG,gravity);
    }

    private static void show(String msg,int duration,Integer gravity) {
        Application application = MeansApplication.getInstance();
        Context context = application.getApplicationContext();
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_toast);
        tv.setText(msg);
        Toast toast = new Toast(context);
        // A null gravity keeps the system's default toast position; a given gravity is applied
        // with zero x and y offsets.
        if(gravity!=null){
            //设置相对控件位置
            toast.setGravity(gravity, 0, 0);
        }
        //设置显示延时时间
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }
}
