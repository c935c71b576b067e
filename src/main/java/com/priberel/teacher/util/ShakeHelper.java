/*
 * Detects shakes from accelerometer readings and reports each one through OnShakeListener. The
 * constructor registers right away through start(). onSensorChanged samples at most once per 50 ms
 * and compares each sample with the previous one. When the change rate crosses the threshold, it
 * calls the listener once and then disarms itself until setShake(true) is called. A listener must
 * be set before the first shake fires.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇动帮助类
 *
 */
public class ShakeHelper implements SensorEventListener 
{
    private static final int UPTATE_INTERVAL_TIME = 50;    //每隔50毫秒检测一次
    private static final int SPEED_SHRESHOLD = 5000;      //摇动时的加速度
    private Context context; 
    private long lastUpdateTime;  
    private float lastX;  
    private float lastY;  
    private float lastZ; 
	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	/**
	 * Starts armed, so the first qualifying shake fires without a call to setShake.
	 */
	private boolean ishasShake = true;
	public ShakeHelper(Context context)
	{
		this.context = context;
		start();
	}
	public void start()
	{
		//开启加速度传感器 
      	sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
       	if (sensorManager != null)  
       	{   
       		//获取加速度传感器  
       		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);   
       	}  
       	 if (sensor != null)  
         {  
            //注册监听器：第一个参数是Listener，第二个参数是所得传感器，第三个参数值获取传感器信息的频率  
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);   
         } 
	}
	public void stop()
	{
		sensorManager.unregisterListener(this);  
	}
    public void setOnShakeListener(OnShakeListener onShakeListener) {
		this.onShakeListener = onShakeListener;
	}
	public void setShake(boolean ishasShake)
    {
    	this.ishasShake = ishasShake;
    }
	/*
    * 根据加速度变化计算摇动速度，超过阈值时触发一次摇动回调
    */
   @Override
   public void onSensorChanged(SensorEvent event) 
   {
       long now = System.currentTimeMillis();
       long diffTime = now - lastUpdateTime;
       if (diffTime < UPTATE_INTERVAL_TIME) {   //减少每次方法调用的开销
           return;
       }
       // On the first event, lastUpdateTime is 0, so diffTime is huge and the speed from the full
       // first reading is near zero.
       lastUpdateTime = now;
       float x = event.values[0];
       float y = event.values[1];
       float z = event.values[2];
       float deltaX = x - lastX;
       float deltaY = y - lastY;
       float deltaZ = z - lastZ;
       lastX = x;
       lastY = y;
       lastZ = z;
       // Example: deltas of 3, 4 and 0 over 50 ms give 5 / 50 * 10000 = 1000, below 5000. Crossing
       // the threshold within 50 ms needs a change magnitude of at least 25.
       double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000;
       if (speed >= SPEED_SHRESHOLD && ishasShake)
       {
    	   ishasShake = false;
    	   onShakeListener.onShake();
       }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy)
   {
   }
   public interface OnShakeListener
   {
   	public void onShake();
   }
}
