/*
 * Process-wide singleton that follows the accelerometer and gyroscope through one listener and
 * keeps derived readings in fields. start() registers that listener at game delay on each of these
 * sensors the device has, and stop() unregisters it. Accelerometer events compare the new reading
 * with the last one over the elapsed milliseconds to build motionInfo. Gyroscope events integrate
 * angular rate over time into angles and decide stable, which isStable reports.
 */
package lib.pelderio.smartvideophone.pkg.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelderio.smartvideophone05.util.AppLogger;

public class SensorMonitor {
	
	private static SensorMonitor instance = null;
	
	/**
	 * Synchronized so that two first calls cannot create two instances.
	 */
	public static synchronized SensorMonitor getInstance() {
		if(instance == null) {
			instance = new SensorMonitor();
		}
		return instance;
	}
	
	private SensorManager sensorManager;
	private Context context;
	private Sensor accelerometer;
	private Sensor gyroscope;
	private SensorEventListener listener;
	
	/**
	 * All start at zero, so the first accelerometer event measures change from zero and elapsed
	 * time from the epoch.
	 */
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	private long lastTime = 0;
	private String motionInfo = "";
	
	private String rotationInfo = "";// 手机角速度的信息
    private float lastGyroTimestamp;// 保存上一次旋转角度的时间戳
    private float[] angles = new float[3];// 保存最终的旋转角度信息
	private boolean stable = true; //是否稳定的标志
	
	@SuppressWarnings("deprecation")
	public void start(Context context) {
		try {
			this.context = context;
			sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager != null) {
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				listener = new SensorEventListener() {
					
					@Override
					public void onSensorChanged(SensorEvent event) {
						if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
							float x = event.values[0];
							float y = event.values[1];
							float z = event.values[2];
							// Float division: two events in the same millisecond divide by zero
							// and give infinity or NaN instead of throwing.
							float vx = (x-lastX)/(System.currentTimeMillis()-lastTime);
							float vy = (y-lastY)/(System.currentTimeMillis()-lastTime);
							float vz = (z-lastZ)/(System.currentTimeMillis()-lastTime);
							
							float ex = x - lastX;
							float ey = y - lastY;
							float ez = z - lastZ; 
							
							// A change of (3, 4, 0) gives a magnitude of 5 before the division and
							// scaling.
							double speed = Math.sqrt((ex*ex+ey*ey+ez*ez))/lastTime*10000;
							
							lastX = x;
							lastY = y;
							lastZ = z;
							motionInfo = "x坐标:"+ x + " x速度" + "-" + vx + " y坐标:" + y + " y速度" + "-" + vy + " z坐标:"+ z + " z速度" + "-" + vz + " speed:" + speed;
							// 记录当前的时间
							lastTime = System.currentTimeMillis();
						}else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
							// The first gyroscope event only stores its timestamp. Later events
							// scale the nanosecond gap to seconds, so events 20,000,000 ns apart
							// give dr = 0.02.
							if (lastGyroTimestamp != 0) {
								// 时间差
								float dr = (event.timestamp - lastGyroTimestamp) * (1.0f / 1000000000);
								// 将手机在各个轴上的旋转角度相加
								// 即可得到当前位置相对于初始位置的旋转弧度
								angles[0] += event.values[0] * dr;
								angles[1] += event.values[1] * dr;
								angles[2] += event.values[2] * dr;
								// stable is reset on every event and cleared if any axis rate
								// exceeds 0.5 in absolute value; for example, rates (0.1, -0.6, 0)
								// give false.
								stable = true;
								if(Math.abs(event.values[0])>0.5){
									stable = false;
								}
								if(Math.abs(event.values[1])>0.5){
									stable = false;
								}
								if(Math.abs(event.values[2])>0.5){
									stable = false;
								}
								
								// 将弧度转化为角度
								float anglesX = (float)Math.toDegrees(angles[0]);
								float anglesY = (float)Math.toDegrees(angles[1]);
								float anglesZ = (float)Math.toDegrees(angles[2]);
								
								float etimestamp = (event.timestamp - lastGyroTimestamp);
								
								rotationInfo = "角速度" +"(" + event.values[0] + "," + event.values[1] + "," + event.values[2] + ")";
							}
							lastGyroTimestamp = event.timestamp;// 更新保存时间戳
						}
					}
					
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
						
					}
				};
				// A missing sensor is skipped, so without a gyroscope stable keeps its initial
				// true.
				if(accelerometer != null)
					sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				if(gyroscope != null)
					sensorManager.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
			}
		} catch (NullPointerException e) {
			// Failures are logged under mInit and not rethrown.
			AppLogger.getInstance().log("mInit", e.toString());
		} catch (RuntimeException e) {
			AppLogger.getInstance().log("mInit", e.toString());
		} catch (Exception e) {
			AppLogger.getInstance().log("mInit", e.toString());
		}
	}
	public boolean isStable(){
		return stable;
	}
	public void stop() {
		try {
			// Before start() sensorManager is null; the resulting NullPointerException is caught
			// and logged.
			sensorManager.unregisterListener(listener);
		} catch (NullPointerException e) {
			AppLogger.getInstance().log("stop", e.toString());
		} catch (RuntimeException e) {
			AppLogger.getInstance().log("stop", e.toString());
		}
	 }

}
