/*
 * Waits in the background until the stored daily start time and then turns the bubble feature on.
 * At that point it broadcasts ACTION_AUTO_STATE, starts MyService, saves the bubblebuzz flag as
 * true and stops itself. A partial wake lock is held from onCreate to onDestroy so the CPU keeps
 * running while the timer waits. Each start cancels any earlier timer and schedules a new one, and
 * nothing is scheduled while the first settings_ex_ option is off.
 */
package valnorio.bubblebuzz.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import valnorio.bubblebuzz.utils.Utils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Daemon extends Service{
    private Timer startTimer;
    private PowerManager.WakeLock mWakelock;
    
    /**
     * Built when the service is created on the main thread, so the timer's message runs the
     * start-up steps there instead of on the timer thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                sendBroadcast(new Intent("valnorio.bubblebuzz.ACTION_AUTO_STATE"));
                Intent s = new Intent(Daemon.this, MyService.class);
                startService(s);
                Utils.writeSet(Utils.key.bubblebuzz.toString(), new Boolean(true), Daemon.this);
            }
        }
    };
    
    private void lock(){
        mWakelock = ((PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XYTEST"); 
        mWakelock.acquire();
    }
    
    private void unLock(){
        // The guard turns a second release, or a release before lock ran, into a no-op.
        if(mWakelock != null){
            mWakelock.release();
            mWakelock = null;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        lock();
        
    }

    @Override
    public void onStart(Intent intent, int startId) {
        
        super.onStart(intent, startId);
        
        if (startTimer != null) {
            startTimer.cancel();
        }
        startTimer = new Timer();
        autoStart(intent);
    }
    
    private void autoStart(Intent intent) {
        // The start time is stored as hour and minute (7:30 from initConfig, or the time picker's).
        int hour_start = (Integer) Utils.readSet(Utils.key.enableautohour.toString(), new Integer(7), this);
        int minute_start = (Integer) Utils.readSet(Utils.key.enableautomin.toString(), new Integer(30), this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour_now = calendar.get(Calendar.HOUR_OF_DAY);
        int minute_now = calendar.get(Calendar.MINUTE);
        boolean ifAutoBubble = (Boolean) Utils.readSet(new StringBuilder().append(Utils.key.settings_ex_.toString())
                .append("1").toString(), new Boolean(false), this);
        if (ifAutoBubble) {
            // Time to the start, in milliseconds: for a 7:30 start at 9:00 it is
            // ((7-9)*60+30-0)*60000 = -5,400,000, which becomes 81,000,000, that is 22.5 h.
            long start = ((hour_start - hour_now) * 60L + minute_start - minute_now) * 60L * 1000L;
            // A time already past today waits for tomorrow's: a start time 2 h before now gives a
            // delay of 24 h - 2 h = 22 h.
            if (start < 0) {
                start += 24L * 60L * 60L * 1000L;
            }
            startTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    // stopSelf leads to onDestroy, which cancels this timer and releases the wake
                    // lock, so the daily period does not come round again in this instance.
                    Daemon.this.stopSelf();
                }
            }, start, 24 * 60 * 60 * 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (startTimer != null) {
            startTimer.cancel();
        }
        unLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
