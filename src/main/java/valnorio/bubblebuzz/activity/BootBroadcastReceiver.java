/*
 * At boot, restarts MyService straight away if the bubblebuzz flag was left on. Otherwise, when
 * the first settings_ex_ option is on, it starts Daemon, which waits for the stored start time
 * before it launches MyService.
 */
package valnorio.bubblebuzz.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnorio.bubblebuzz.utils.Utils;

public class BootBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { 
            boolean ifBubble = (Boolean) Utils.readSet(
                    Utils.key.bubblebuzz.toString(), new Boolean(false), context);
            if(!ifBubble){
                boolean ifAutoBubble = (Boolean) Utils.readSet(new StringBuilder()
                        .append(Utils.key.settings_ex_.toString())
                        .append("1").toString(), new Boolean(
                        false), context);
                if (ifAutoBubble) {
                    Intent s = new Intent(context, Daemon.class);
                    context.startService(s);
                }
            }else{
                Intent s = new Intent(context,MyService.class);
                context.startService(s);
            }
            
        }
    }

}
