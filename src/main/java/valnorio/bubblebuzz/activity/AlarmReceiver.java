/*
 * Plays the stored ringtone when an alarm broadcast arrives, or stops the tone if this receiver's
 * player is still sounding. Playback needs the first notify_ex_ option to be on and a ringtones
 * setting to be present. The string in that setting is parsed as the tone's URI.
 */
package valnorio.bubblebuzz.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import valnorio.bubblebuzz.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver{
    
    public static final String ALARM = "alarm";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    MediaPlayer mediaPlayer = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // A broadcast that arrives while the tone is playing acts as a stop, and the player is
        // released and cleared so the next alarm builds a fresh one.
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }else{
            boolean ifChose = (Boolean) Utils.readSet(new StringBuilder()
                    .append(Utils.key.notify_ex_.toString()).append("1")
                    .toString(), new Boolean(false), context);
            // A missing ringtones setting means there is no tone to play, so nothing happens.
            if (ifChose && Utils.readSet(Utils.key.ringtones.toString(), null, context) != null) {
                // A player whose tone has finished is freed before the next one is made.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(context, Uri.parse((String) Utils.readSet(Utils.key.ringtones.toString(), "", context)));
                try{
                    // create gives null for a ringtone that is gone or can't be played.
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    }

}
