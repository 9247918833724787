/*
 * Lets the user set screen brightness with a 0–255 seek bar, applying each step to this window at
 * once and to the system setting too. The starting level and the title come from the intent extras
 * "light" and "title". A level below 30 that is also lower than where the touch began is kept out
 * of the system setting until the user confirms it in a dialog. If there is no answer within about
 * 15 seconds, the level from before the touch is restored.
 */
package valnorio.bubblebuzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import valnorio.bubblebuzz.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class BrightnessActivity extends Activity{
    /**
     * Level when the current drag began; this is the value restored when a dim choice is refused
     * or times out.
     */
    int preProgress;
    WindowManager.LayoutParams l;
    TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.brightness);
        
        l = getWindow().getAttributes();
        
        textView=(TextView)findViewById(R.id.ba_title);
        Intent intent = getIntent();
        Bundle bundle=intent.getExtras();
        String ba_title=bundle.getString("title");
        int b=bundle.getInt("light");
        // Shown as a percentage of 255 with integer division: a level of 128 gives 12800/255 =
        // 50%.
        textView.setText(ba_title+" "+b*100/255+"%");
        
        final SeekBar seekBar=(SeekBar)findViewById(R.id.br_seekBar);
        
        seekBar.setProgress(b);
        preProgress=seekBar.getProgress();
        
        // Window brightness runs from 0 to 1, so the level is divided by 255; a level of 0 leaves
        // the window's own value unchanged.
        l.screenBrightness = (float) preProgress / 255; 
        if(l.screenBrightness>0)
            this.getWindow().setAttributes(l);
        
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // seconds left before a very low brightness is reverted
            int time;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                l.screenBrightness = (float) progress / 255; 
                if(l.screenBrightness>0)
                    getWindow().setAttributes(l);
                // Dim steps below the start level are not written to the system yet, so a screen
                // too dark to read can still be undone from the dialog; meanwhile only this window
                // goes dark.
                if(seekBar.getProgress()<30&&seekBar.getProgress()<preProgress){
                    
                }else{
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  progress); 
                }
                    // The stored setting follows every step, including the held-back ones.
                    Utils.writeSet("settings_bringhtness",new Integer(seekBar.getProgress()) , BrightnessActivity.this);
                    
                textView.setText(getString(R.string.brightness)+" "+progress*100/255+"%");
                
                
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                 preProgress=seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
                // This is the same test as in onProgressChanged, so the dialog appears when the
                // final level is one whose system write was held back.
                if(seekBar.getProgress()<30&&seekBar.getProgress()<preProgress){
                 final Timer timer = new Timer();
                 final AlertDialog.Builder builder = new AlertDialog.Builder(BrightnessActivity.this);
                 builder.setIcon(R.drawable.icon);
                 builder.setTitle(R.string.settings_brightness);
                 builder.setNeutralButton(R.string.notification_timeout_button1,
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                         // Confirming writes the dim level to the system and stops the countdown.
                         Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  seekBar.getProgress()); 
                         Utils.writeSet("settings_bringhtness",new Integer(seekBar.getProgress()) , BrightnessActivity.this);
                         timer.cancel();
                             }
                         });
                 builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         
                         Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  preProgress); 
                         Utils.writeSet("settings_bringhtness",new Integer(seekBar.getProgress()) , BrightnessActivity.this);
                         // Moving the bar back fires onProgressChanged with the old level, which
                         // is not below preProgress, so it rewrites both the system and the stored
                         // value with it.
                         seekBar.setProgress(preProgress);
                         timer.cancel();
                     }
                 });
                 builder.setNegativeButton(R.string.notification_timeout_button2,
                         new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         
                         Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  preProgress); 
                         Utils.writeSet("settings_bringhtness",new Integer(seekBar.getProgress()) , BrightnessActivity.this);
                         seekBar.setProgress(preProgress);
                         timer.cancel();
                     }
                 });
                 
                 builder.setMessage(getString(R.string.notification_timeout_content)+"\n\n"+time+getString(R.string.notification_timeout_content2));
                 
                 final AlertDialog alert = builder.show();
                 // Seconds left before the level reverts; the handler shows the new count on every
                 // tick.
                 time=15;
                 
                // Created here on the UI thread, so messages sent from the timer thread update the
                // dialog text on that thread.
                final Handler h = new Handler(){
                  @Override
                  public void handleMessage(Message msg){
                      
                      
                      alert.setMessage(getString(R.string.notification_timeout_content)+"\n\n"+time+" "+getString(R.string.notification_timeout_content2));
                      
      }};
      
      // The first tick runs at once and then once a second: time goes 14, 13, … 0 over 15 ticks,
      // and the sixteenth, about 15 seconds in, drops it below zero and reverts.
      timer.schedule(new TimerTask() {

          @Override
          public void run() {
              time--;
              if(time<0){
                  timer.cancel();
                  Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  preProgress); 
                  Utils.writeSet("settings_bringhtness",new Integer(seekBar.getProgress()) , BrightnessActivity.this);
                  seekBar.setProgress(preProgress);
                  alert.dismiss();
              }else{
                  h.sendEmptyMessage(0);
              }

          }
      }, 0, 1000);
                }
            }});
        
        Button button=(Button)findViewById(R.id.br_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
                
            }});
        
        
        
    }

}
