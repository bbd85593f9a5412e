/*
 * Runs a foreground service that counts steps from the accelerometer and keeps daily totals. The
 * sensor callback only stores the newest event. A worker thread polls it every 50 ms and passes it
 * to detectStep, which looks for dips below a moving baseline, then groups those dips into steps.
 * Counted steps go as messages to ServiceHandler, which updates the notification, saves the totals
 * and broadcasts to remote listeners. A Timer runs every minute to handle day rollover and
 * per-minute statistics. While the screen is off, a wake lock and CpuLockThread keep the CPU
 * running as long as steps keep arriving. Counters shared across these threads are guarded by the
 * service's own monitor.
 */
package cn.lanroren.pedometer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import cn.lanroren.pedometer.aidl.OnStatusChangeListener;
import cn.lanroren.pedometer.aidl.Pedometer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {
	private StepDetectThread stepThread=null;
	private ServiceHandler serviceHandler=null;
	private CpuLockThread cpuThread=null;
	private Timer timer=null;
	private BroadcastReceiver screenReceiver=null;	
	private SensorManager sensorManager=null;
	private SensorEventListener sensorListener=null;
	/**
	 * Written on the sensor callback thread and read by StepDetectThread. Only the newest event is
	 * kept, so events between polls are lost, and the same event is processed again if none
	 * arrived since the last poll.
	 */
	private SensorEvent lastSensorEvent=null;
	private PowerManager.WakeLock wakeLock=null;
	private long lockTime=0;	
	private long lastSensorTime=System.currentTimeMillis();
	/**
	 * sensorInterval is the number of milliseconds between the last two callbacks, sensorCount
	 * counts callbacks, and sensorTotal counts polls that had an event to process.
	 */
	private long sensorInterval=0,sensorCount=0,sensorTotal=0;
	private RemoteCallbackList<OnStatusChangeListener> callbacks=new RemoteCallbackList<OnStatusChangeListener>();
	private int gender=0;
	private float height=170,weight=70;
	private int age=18,sportMode=0,stepCount=0;
	private float distance=0,calories=0;
	/**
	 * otherSteps, walkSteps and highLevelSteps are raised by one per minute in updateStepStats,
	 * not per step. walkRun, lowRun and highRun are current runs of consecutive minutes, and the
	 * max fields keep the longest run of the day.
	 */
	private int otherSteps=0,walkSteps=0,walkRun=0,maxWalkRun=0,lowRun=0,highRun=0,highLevelSteps=0,maxHighRun=0,maxLowRun=0;
	private float otherCalories=0,walkCalories=0;
	/**
	 * lastSteps is stepCount at the previous minute tick, minuteSteps holds the minute of the day,
	 * and lastLevel is the previous minute's stepLevel result.
	 */
	private int lastSteps=0,minuteSteps=0,lastLevel=1;
	private float basalCalories=0;
	private long validSampleCount = 0;
	private float stride,caloriesPerStep;
	/**
	 * Date string the current counters belong to; savePerMinute compares it with today to detect a
	 * new day.
	 */
	private String CurrentDate;

	private Binder binder=new Pedometer.Stub() {
		@Override
		public void registerListener(OnStatusChangeListener listener)
				throws RemoteException {
			callbacks.register(listener);
		}

		@Override
		public void unregisterListener(OnStatusChangeListener listener)
				throws RemoteException {
			callbacks.unregister(listener);

		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.writeLog("MyService onCreate");

		// Runs before the notification is built, so the title shows the total already stored for
		// today rather than zero.
		initState();

		//以前台服务运行
		Intent nfIntent = new Intent(Utils.getMetaData(this,"pedometer"));
		nfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setContentTitle(stepCount+"步")
				.setContentText("计步中...")			
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
				.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Notification notification=builder.build();
		// Uses id 1, the same id showNotification passes to notify, so later updates replace this
		// notification.
		startForeground(1, notification);

		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				lastSensorEvent=event;
				// The interval must be taken before lastSensorTime is overwritten. The first
				// interval is measured from the moment the service was constructed.
				sensorInterval=System.currentTimeMillis() - lastSensorTime;
				lastSensorTime=System.currentTimeMillis();		
				sensorCount++;
				if (sensorInterval>1000) //1秒
				{
					Utils.writeLog("SensorNO="+sensorCount+" 超时"+sensorInterval);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		//电源管理器
		PowerManager pm=(PowerManager) this.getSystemService(Service.POWER_SERVICE);
		wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyService");
		// With reference counting off, one release undoes any number of acquires, so the repeated
		// acquire calls from the receiver and CpuLockThread never stack up.
		wakeLock.setReferenceCounted(false);

		//监听EVENT_SCREEN_OFF，EVENT_SCREEN_ON
		screenReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Utils.writeLog("ACTION_SCREEN_OFF");
					if (wakeLock!=null)
					{
						//CPU加锁
						wakeLock.acquire();
						cpuThread=new CpuLockThread();
						cpuThread.start();
					}
				}
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Utils.writeLog("ACTION_SCREEN_ON");
					if (wakeLock!=null)
					{
						// Releasing here, then interrupting CpuLockThread, ends its loop through
						// the InterruptedException path, which adds the partial minute to
						// lockTime.
						wakeLock.release();
						if (cpuThread!=null)
						{
							cpuThread.interrupt();
							cpuThread=null;
						}
					}
				}             
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);  
		filter.addAction(Intent.ACTION_SCREEN_OFF);               
		//注册广播  
		registerReceiver(screenReceiver, filter);     

		//定时器，每分钟取计数
		timer=new Timer();
		// The task first runs after one minute and then every minute, on the Timer's own thread,
		// so savePerMinute runs alongside the step thread and the main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				savePerMinute();
			}                
		},60*1000,60*1000);
	}

	@Override
	public void onDestroy() {
		// The timer is cleared before stepThread is interrupted. The thread's final message 2 then
		// finds timer null and does not repost the notification after it has been removed.
		stopForeground(true);
		Utils.writeLog("MyService onDestroy");
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		if(stepThread!=null)
		{
			stepThread.interrupt();
			stepThread=null;
		}
		if(cpuThread!=null)
		{
			cpuThread.interrupt();
			cpuThread=null;
		}
		if (sensorManager!=null && sensorListener!=null)
		{
			sensorManager.unregisterListener(sensorListener);
			sensorListener=null;
			sensorManager=null;
		}
		if (screenReceiver!=null) {
			unregisterReceiver(screenReceiver);
			screenReceiver=null;
		}
		if (wakeLock!=null) 
		{
			wakeLock.release();
			wakeLock=null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.writeLog("MyService onStartCommand");	
		// Only the first start creates the handler and the step thread. Later starts reload the
		// user profile and recompute the values derived from it.
		if (serviceHandler==null)
		{
			serviceHandler=new ServiceHandler(this);
		} 
		if (stepThread==null)
		{
			stepThread=new StepDetectThread();
			stepThread.start();
		} else {
			float p[]=DataManager.getInstance(this).getUser();
			if (p!=null)
			{
				gender=(int)p[0];
				age=(int)p[1];
				height=p[2];
				weight=p[3];
				computeCalories();
			}
		}
		// START_STICKY asks the system to recreate the service if it is killed. A restart with a
		// null intent takes the same path.
		return START_STICKY;
	}

	//收到加速度传感器变化后做处理
	class StepDetectThread extends Thread {
		@Override
		public void run() {	
			Utils.writeLog("MyService Thread start");		
			try {
				while(true)
				{
					// At 50 ms per poll there are about 20 detections a second. An interrupt
					// during the sleep leaves the loop.
					Thread.sleep(50);
					if (lastSensorEvent!=null)
					{
						sensorTotal++;
						float amplitude= detectStep(lastSensorEvent);
						if (amplitude>0)						
						{
							validSampleCount++;
							long curTime=System.currentTimeMillis();
							if (curTime-lastStepTime>2500)  //距离上一步超过2.5秒，是新步行
							{
								burstIndex=0;
								burstSamples[burstIndex%4]=amplitude;
								lastStepTime=curTime;
							} else {  //在步行过程中 
								if (curTime-prevStepTime>250)
								{
									burstIndex++;
									burstSamples[burstIndex%4]=amplitude;
									if (burstIndex==3)                            //上步开始
									{                        			
										if (isBurst())                  //判断是否突发
										{                      
											// Locks the same monitor as detectStep, resetState and
											// broadcastSteps, so a day reset on the Timer thread
											// cannot interleave with these additions.
											synchronized (NotifyService.this) {
												stepCount+=4;
												distance+=stride*4;
												calories+=caloriesPerStep*4;
											}
											// Feeds the burst's average amplitude into the
											// adaptive margin, which sets how far below the
											// baseline a dip must fall.
											updateStride(burstAverage);
										} else {
											burstIndex=0;
											burstSamples[burstIndex%4]=amplitude;
										}                     
									} else if (burstIndex>3)  //上步结束
									{
										synchronized (NotifyService.this) {
											stepCount++;
											distance+=stride;
											calories+=caloriesPerStep;
										}
										updateStride(amplitude);
										Message msg=new Message();
										msg.what=1;
										msg.obj=statusText();
										// The handler was created in onStartCommand on the main
										// thread, so the notification and storage work runs there,
										// not on this thread.
										serviceHandler.sendMessage(msg);
									} 
									lastStepTime=curTime;
								} else {
									Utils.writeLog("NO="+sensorTotal+" 竟然有这种情况发生！");
								}
							}
							prevStepTime=curTime;
						}
					}//end if lastSensorEvent!=null
				}//end while
			} catch (InterruptedException e) {
			} catch (Exception e) {
				Utils.writeLog("NO="+sensorTotal+" "+e.getMessage());
			}
			Utils.writeLog("MyService Thread stopped   "+statusText());		
			Message msg=new Message();
			msg.what=2;
			msg.obj=statusText();
			serviceHandler.sendMessage(msg);
		}
	}

	/**
	 * Holds the service only through a WeakReference, so messages still queued do not keep a
	 * destroyed service in memory.
	 */
	static class ServiceHandler extends Handler {
		WeakReference<NotifyService> serviceRef;
		public ServiceHandler(NotifyService activity) {
			serviceRef = new WeakReference<NotifyService>(activity);
		}
		@Override
		public void handleMessage(Message msg) {      
			switch(msg.what) {
			case 1: //收到了一步
				serviceRef.get().showNotification();
				serviceRef.get().saveStepData();
				break;
			case 2:	//计步停止
				if (serviceRef.get().timer!=null)
					serviceRef.get().showNotification();
				serviceRef.get().onStepStop();
				break;
			}
		}
	}

	/**
	 * Holds the wake lock in one-minute slices. After each minute it keeps holding only if a dip
	 * was accepted within the last minute; otherwise it releases the lock and exits. Time held is
	 * added to lockTime, which statusText reports.
	 */
	class CpuLockThread extends Thread
	{
		private boolean awake=true;           //是否需要唤醒
		private long lockStartTime=0;		  //开始加锁的时间
		@Override
		public void run() {
			Utils.writeLog("CPU加锁 LockTime="+lockTime);
			while(true) {
				try {
					//CPU加锁
					wakeLock.acquire();
					awake=true;                       //计算时间前设置需要唤醒	
					lockStartTime=System.currentTimeMillis();   //CPU开始加锁的时间
					Thread.sleep(60000);      //一分钟后执行			
					lockTime+=60000;   //60秒
					// lastStepTime starts at -1, so with no steps yet the difference is huge and
					// the lock is released after the first minute.
					awake=(System.currentTimeMillis()-lastStepTime)<1*60*1000;           //判断是否需要唤醒
					if (awake)
					{
						Utils.writeLog("CPU加锁继续 LockTime="+lockTime);
						continue;
					} else {
						wakeLock.release();
						break;
					}
				} catch (InterruptedException e) {
					lockTime+=System.currentTimeMillis()-lockStartTime;     //熄屏到开屏中断计时
					break;
				} catch (Exception e) {
					// Other exceptions are logged and the loop goes on to re-acquire the lock.
					Utils.writeLog("ProcessMonitorCPUThread"+e.getMessage());
				}
			}
			Utils.writeLog("CPU解锁 LockTime="+lockTime);
		}      
	}

	private void showNotification() {
		Intent nfIntent = new Intent(Utils.getMetaData(this,"pedometer"));
		nfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Notification notification;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setContentTitle(stepCount+"步")
		.setContentText("计步中...")			
		.setWhen(startTime)
		.setSmallIcon(R.drawable.ic_launcher)
		.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
		.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		notification=builder.build();
		NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1, notification);
	}

	/**
	 * PEAK_SAMPLE is the size of the history ring buffers, LINEAR_TIME is both the look-back
	 * window and the hold time after a dip, and MARGIN is the minimum average depth difference
	 * that confirms a dip.
	 */
	private static final int PEAK_SAMPLE=20;
	private static final int LINEAR_TIME=250; //单位ms
	private static final int MARGIN=5; 
	/**
	 * Values below -1000 or -10000 mark a smoothed value or history slot as not yet filled; smooth
	 * and detectStep test for them.
	 */
	private float baseline=-10000f;//等效加速度
	private float magnitude_previous=-10000f;
	private float lastValue=-10001f,prevValue=-10001f;//记录峰峰值,最大负,峰值数组
	private float valueArray[]=new float[PEAK_SAMPLE];
	private long timeArray[]=new long[PEAK_SAMPLE];//峰值数组
	private int historyIndex=0;//历史位置
	private float extreArray[] = new float[PEAK_SAMPLE];//峰值可疑度数组
	private float peakValue=-10001f;//最近的峰值
	private long peakTime=-10000;//最近峰值时间	
	private float peakAmplitude=-1;//最近峰值的幅度
	private float threshold=-10001f; //Noise threshold   
	private float margin=3;
	private boolean inPeak=false,stable=true;

	//平滑处理；mode为0时缓慢平滑（0.99权重），为1时对半平滑；前一次无效时直接返回x
	private float smooth(float x,float y,int mode)
	{

		if (y<-1000)
		{
			y=x; //前一次无效
		} else {
			if (mode==0)
				y = 0.01f*x+0.99f*y;
			else if(mode==1)
				y = 0.5f*x+0.5f*y;
			else 
				y = -10001f;
		}
		return y;
	}
	//计算步频等级：1为静止，6、10、14、18依次为更高步频
	private int stepLevel(int steps,int seconds)
	{
		// Called with seconds 1 and a per-minute step count, so the thresholds act on steps per
		// minute. Example: 105 steps gives 10 for gender 0 and also 10 for gender 1. Any other
		// gender value returns 1.
		float stepsPerSecond=(float)steps/seconds;
		int level = 1;
		if (this.gender==0)
		{
			if (stepsPerSecond<10)
				level=1;
			else if (stepsPerSecond<100)
				level=6;
			else if (stepsPerSecond<120)
				level=10;
			else if (stepsPerSecond<140)
				level=14;
			else 
				level=18;
		}
		else if (this.gender==1)
		{
			if (stepsPerSecond<10)
				level=1;
			else if (stepsPerSecond<90)
				level=6;
			else if (stepsPerSecond<110)
				level=10;
			else if (stepsPerSecond<130)
				level=14;
			else 
				level=18;
		}
		return level;
	}
	//是否是有效步幅
	public boolean isWalkLevel(int level)
	{
		return (level==6||level==10||level==14||level==18);
	}

	//是否高等级
	private boolean isHighLevel(int level)
	{
		return (level==10||level==14||level==18);
	}
	//检测步伐，有则返回峰值幅度，没有则返回负值
	public float detectStep(SensorEvent event)
	{      
		float x,y,z;
		int prevIndex,extreCount=0;
		boolean extremum=false;
		long time;

		synchronized (this) {
			x=event.values[0];
			y=event.values[1];
			z=event.values[2];

			//加速度平方和
			y=x*x+y*y+z*z;
			// The squared magnitude is smoothed 50/50 for the signal and at 1% per sample for the
			// baseline, so threshold follows the long-run level minus the adaptive margin.
			magnitude_previous=smooth(y,magnitude_previous,1);
			baseline=smooth(y,baseline,0);
			threshold = baseline-margin;
			y=magnitude_previous;
			//记录时间
			time = System.currentTimeMillis();
			// The first two samples only fill lastValue and prevValue, because a local minimum
			// needs one value on each side.
			if (lastValue<-10000)  //第一次记录
			{
				lastValue=y;
				valueArray[historyIndex] = y;
				timeArray[historyIndex] = time;
				this.historyIndex=(historyIndex+1)%PEAK_SAMPLE;
				return -1;
			} else if (prevValue<-10000){  //第二次记录
				prevValue = lastValue;
				lastValue = y;
				valueArray[historyIndex] = y;
				timeArray[historyIndex] = time;
				this.historyIndex=(historyIndex+1)%PEAK_SAMPLE;
				return -1;
			}
			//峰谷+峰
			if (inPeak) //峰值
			{ 
				// Once a dip is confirmed, no new dip is searched for 250 ms. The first sample
				// after that window returns the dip's amplitude once and clears inPeak.
				if (time>peakTime+LINEAR_TIME){ //峰值后一定时间
					extremum=true;
					inPeak=false;
				} else	{
					extremum = false;
					if(y!=lastValue)
					{
						if(stable)
						{
							stable=false;
						}
					}
				}
			} else if (lastValue<prevValue&&lastValue<=y&&lastValue<=threshold){ //前峰值
				prevIndex=historyIndex-1>0?(historyIndex-1)%PEAK_SAMPLE:(historyIndex+PEAK_SAMPLE-1)%PEAK_SAMPLE;
				extreArray[0]=baseline-lastValue;
				extreArray[1]=baseline-prevValue;
				extreCount=2;
				boolean lowest=true;
				// Walks back from the sample before prevValue while samples lie within 250 ms
				// before lastValue's time. Any lower value rejects the candidate.
				for (int i=3;i<=PEAK_SAMPLE;i++){
					int temp=historyIndex-i>0?(historyIndex-i)%PEAK_SAMPLE:(historyIndex+PEAK_SAMPLE-i)%PEAK_SAMPLE;
					if (timeArray[temp]>timeArray[prevIndex]-LINEAR_TIME){
						extreCount++;
						extreArray[extreCount-1]=baseline-valueArray[temp];
						if (valueArray[temp]<lastValue){
							//窗口内有更低的值
							lowest=false;
							break;
						}
					}	else
						break;
				}
				if (lowest)
				{
					int leInt=extreCount%2;
					int equ = extreCount/2; 
					float le=0,ri=0;
					//最大差
					for (int i=0;i<equ;i++) {
						le+=extreArray[i];
					}
					// The newer half of the depths, starting at the dip, is compared with the
					// older half, and the middle one is skipped when the count is odd. Example:
					// with 5 depths, le=e0+e1 and ri=e3+e4; le=30 and ri=18 give (30-18)/2=6≥5, so
					// the dip is confirmed.
					for (int i=equ+leInt;i<extreCount;i++) {
						ri+=extreArray[i];
					}
					if ((le-ri)/equ>=MARGIN)
					{
						inPeak=true;
						peakValue=lastValue;
						// The amplitude is the depth below the baseline, and the time is taken
						// from the dip's own sample, not the current one.
						peakAmplitude=baseline-lastValue;
						prevIndex=historyIndex-1>0?(historyIndex-1)%PEAK_SAMPLE:(historyIndex+PEAK_SAMPLE-1)%PEAK_SAMPLE;
						peakTime=timeArray[prevIndex];//时间
						stable=true;
					}
				}
			}           
			//谷+峰
			prevValue = lastValue;
			lastValue = y;
			valueArray[historyIndex] = y;//记录峰值数组
			timeArray[historyIndex] = time;//记录时间点
			this.historyIndex=(historyIndex+1)%PEAK_SAMPLE;
			return extremum?peakAmplitude:-1;
		}
	}
	
	private long prevStepTime=-1;
	//最近四次峰值的平均幅度是否超过阈值
	private boolean isBurst()
	{
		// All four slots are written before this is reached, because burstIndex goes 0 to 3 and
		// each step writes its slot. Example: 20, 25, 24 and 23 average 23, which is over 22.
		float sum=0;
		for (int i=0;i<4;i++)
		{
			sum+=burstSamples[i];
		}
		this.burstAverage=sum/4;
		return burstAverage>22;
	}


	private long lastStepTime=-1;
	private int burstIndex=0;
	private float burstSamples[]=new float[4];
	private float burstAverage=0f;


	//一步处理完毕
	private void onStepStop()
	{
		Utils.writeLog("processStepStopNotify");
	}

	//保存步骤数据
	private void saveStepData()
	{
		try {			
			DataManager.getInstance(this).addTodayData(CurrentDate, 
					stepCount, distance, calories, 
					basalCalories, otherSteps, walkSteps, 
					maxWalkRun, maxLowRun, highLevelSteps, 
					maxHighRun, otherCalories, walkCalories);
			

			broadcastSteps(0);

			Utils.writeLog("processStepNotify "+stepCount);
		}catch (Exception e) {
			Utils.writeLog("processStepNotify "+stepCount+" Error!"+e.getMessage());
		}
	}
	//每分钟保存计数
	private void savePerMinute()
	{
		try {
			String tempDate = "";
			tempDate = Utils.getCurrentDate();
			// On a date change, resetState must run before CurrentDate moves, so the next write
			// under the new date starts from zero.
			if (!tempDate.equals(CurrentDate)) {
				Utils.writeLog("开始新的一天:"+tempDate);
				resetState();
				CurrentDate = tempDate;
				DataManager.getInstance(this).deleteOldData();
			}
			// The minute of the day is also the start slot of the per-level record, which runs to
			// the next minute.
			minuteSteps=Utils.getMinuteOfDay();

			updateStepStats();
			broadcastSteps(7);

			Utils.writeLog("processPerMinuteNotify "+minuteSteps);
		}catch(Exception e) {
			Utils.writeLog("processPerMinuteNotify "+minuteSteps +" Error! "+e.getMessage());
		}
	}	
	
	//更新计步数据
		private void updateStepStats() {
			// Steps since the previous tick, never negative. Example: lastSteps 1200 and stepCount
			// 1305 give 105, which is level 10 for gender 0. That raises otherSteps and
			// highLevelSteps and extends highRun and walkRun when the previous minute was also at
			// such a level.
			int stepDelta = (stepCount>lastSteps)?(stepCount-lastSteps):0;
			float caloriesDelta=stepDelta*caloriesPerStep;
			float distanceDelta=stepDelta*stride;
			//获取当前步频
			int tempStepLevel = stepLevel(stepDelta,1);

			//不同运动步数统计计算
			if (tempStepLevel!=1){
				otherSteps+=1;
				otherCalories+= caloriesDelta;				
			}else{
				walkSteps+=1;
				walkCalories+= caloriesDelta;		
			}

			//统计运动情况并做保存
			if(isHighLevel(tempStepLevel))
				highLevelSteps+=1;

			if(tempStepLevel==1)
			{
				//普通行走
				if(lastLevel==1)
					lowRun+=1;
				else
					lowRun=1;
			}        		
			if(lowRun>maxLowRun)
				maxLowRun=lowRun;

			//高级运动
			if(isHighLevel(tempStepLevel))
			{
				if(isHighLevel(lastLevel))
					highRun+=1;
				else
					highRun=1;

				if(highRun>maxHighRun)
					maxHighRun=highRun;

			}
			
			//快走
			if(isWalkLevel(tempStepLevel))
			{
				if(isWalkLevel(lastLevel))
					walkRun+=1;
				else
					walkRun=1;

				if(walkRun>maxWalkRun)
					maxWalkRun=walkRun;

			}

			//保存步数  
			//**当前分钟内
			lastSteps = stepCount;
			//**当前步频
			lastLevel =tempStepLevel;
			//**当前类型步数
			DataManager.getInstance(this).addTodaySpecificData(CurrentDate,
					tempStepLevel, minuteSteps, (minuteSteps+1), stepDelta, distanceDelta,caloriesDelta);

			//**详情
			DataManager.getInstance(this).addTodayData(CurrentDate, stepCount, distance, calories, 
					basalCalories, otherSteps, walkSteps, maxWalkRun, maxLowRun, 
					highLevelSteps, maxHighRun, otherCalories, walkCalories);

		}
	
	

	//广播计步变化消息
	private synchronized void broadcastSteps(int stepStatus) {
		// beginBroadcast and finishBroadcast must pair, and a RemoteCallbackList allows only one
		// broadcast at a time. The method is synchronized because it is called from both the main
		// thread and the Timer thread.
		int num=callbacks.beginBroadcast();
		for (int i=0;i<num;i++)
		{
			OnStatusChangeListener listener=callbacks.getBroadcastItem(i);
			if (listener!=null)
			{
				try {
					listener.onStatusChanged(stepStatus,stepCount);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		callbacks.finishBroadcast();
	}

	//更新峰值判断阈值
	private void updateStride(float amplitude)
	{
		// Moves margin a fifth of the way toward amplitude/20+1. Example: margin 3 with amplitude
		// 100 gives 0.8*2+1+1=3.6. The result is kept within 3 to 30.
		this.margin=0.8f*(margin-1)+0.2f*amplitude/20+1;

		//设置上下限
		if (margin<3)
			margin = 3;
		if (margin>30)
			margin = 30;
	}

	private String statusText()
	{
		// Example output: steps, seconds since the service was constructed, seconds the CPU lock
		// was held, and the count of samples that yielded a dip.
		return String.format("%d步/%d秒/%d秒/%d",stepCount,(System.currentTimeMillis()-startTime)/1000,(lockTime/1000),validSampleCount);		
	}

	private long startTime=System.currentTimeMillis();
	private void initState()
	{
		CurrentDate = Utils.getCurrentDate();
		loadState();             //恢复当前数据
		// This replaces the basalCalories just loaded from storage. Stride and caloriesPerStep are
		// also recomputed when the profile is reloaded or a new day starts.
		computeCalories();
		for(int i=0;i<PEAK_SAMPLE;i++)   //初始化历史数据
			valueArray[i] = -10000f;  
		// The -10000 fill marks history slots as unused before any sample is stored.
		for(int i=0;i<4;i++)
			burstSamples[i] = -10000f;
	}
	//装载配置
	private void loadState()
	{
		this.gender=0;
		this.sportMode=0;
		this.age=18;
		this.height=170;
		this.weight=70;
		this.stepCount=0;
		this.distance=0;
		this.calories=0;
		this.basalCalories=0;	
		this.otherSteps=0;
		this.highLevelSteps=0;
		this.walkSteps=0;
		this.maxWalkRun=0;
		this.maxHighRun=0;
		this.maxLowRun=0;
		this.otherCalories=0;
		this.walkCalories=0;
		// The user array is read as gender, age, height and weight. The day array is read in the
		// same order as the arguments addTodayData is given in saveStepData, so the two must
		// change together.
		float p[]=DataManager.getInstance(this).getUser();
		if (p!=null)
		{
			this.gender=(int)p[0];
			this.age=(int)p[1];
			this.height=p[2];
			this.weight=p[3];
		}

		float s[]=DataManager.getInstance(this).getTodayData();
		if (s!=null)
		{
			this.stepCount=(int)s[0];
			this.distance=s[1];
			this.calories=s[2];
			this.basalCalories=s[3];
			this.otherSteps=(int)s[4];
			this.walkSteps=(int)s[5];
			this.maxWalkRun=(int)s[6];
			this.maxLowRun=(int)s[7];
			this.highLevelSteps=(int)s[8];
			this.maxHighRun=(int)s[9];
			this.otherCalories=s[10];
			this.walkCalories=s[11];
		}
		this.walkRun=0;
		this.lowRun=0;
		this.highRun=0;   
		// The first minute tick then counts only steps taken after loading, not the stored total.
		this.lastSteps=this.stepCount;
		this.lastLevel=1;
	}

	//计算体力消耗
	private void computeCalories()
	{
		//计算基础卡路里
		if (this.gender==0) {
			// Example for gender 0, weight 70, height 170 and age 18: 959+850-122.4+66=1752.6. Any
			// gender other than 0 or 1 gives -1.
			this.basalCalories=13.7f*weight+5.0f*height-6.8f*age+66.0f;
		} else if (this.gender==1) {
			this.basalCalories=9.6f*weight+1.8f*height-4.7f*age+65.5f;
		} else {
			this.basalCalories=-1;
		}

		//计算每步距离
		if(this.sportMode==0)
		{
			this.stride=strideFactor();
		}
		else
			this.stride=strideFactor()*1.45f;

		//计算每步消耗卡路里
		if(this.sportMode==0) {
			// The factors convert metres to miles and kilograms to pounds. Example: stride 0.71
			// and weight 70 give about 0.036 per step.
			this.caloriesPerStep = 0.53f*this.stride*0.0006213712f*weight*2.2046225f;
		} else {
			this.caloriesPerStep = 0.75f*this.stride*0.0006213712f*weight*2.2046225f;
		}
	}

	//步幅系数，按身高分级
	private float strideFactor()
	{
		if (this.height<150)
		{
			// < 1.5 m
			return 0.59f;
		}else if (this.height<165)
		{
			//1.50 -1.65米	
			return 0.64f;
		} else if (this.height<180)
		{
			// 1.65 -1.80 m
			return 0.71f;
		}else if (this.height<195)
		{			
			//1.80 -1.95 m
			return 0.77f;
		} else {		
			//1.95 +
			return 0.83f;
		}		
	}
	/**
	 * Synchronized so the step thread cannot add to the counters halfway through a reset.
	 * computeCalories is needed to restore basalCalories after it is zeroed.
	 */
	private synchronized void resetState()
	{
		this.stepCount=0;
		this.distance=0;
		this.calories=0;
		this.basalCalories=0;		
		this.otherSteps=0;
		this.highLevelSteps=0;
		this.walkSteps=0;
		this.maxWalkRun=0;
		this.maxHighRun=0;
		this.maxLowRun=0;
		this.otherCalories=0;
		this.walkCalories=0;
		this.walkRun=0;
		this.highRun=0;
		this.lowRun=0;
		this.lastSteps=0;
		this.lastLevel=1;
		this.validSampleCount = 0;
		computeCalories();

	}
}
