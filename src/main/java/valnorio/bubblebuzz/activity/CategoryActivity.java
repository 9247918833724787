/*
 * Lists five notification categories (sms, mms, missed call, gmail, gtalk) with a name, summary
 * and icon, drawn by Adapter in white or gray according to the bubblebuzz setting. While that
 * setting is on, tapping a row flips its stored chosen flag and checkbox. The gmail row is the
 * exception: it opens a multi-choice dialog of the device's Google accounts, whose names and
 * choices are cached in settings and rebuilt whenever the account count changes. A receiver for
 * ACTION_SERVER_STATE is registered in onCreate and removed in onDestroy, and it redraws the rows
 * when that state is announced.
 */
package valnorio.bubblebuzz.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import valnorio.bubblebuzz.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private IntentFilter                    filter;
    private Receive                         receive;
    
    private ListView                        category;
    private Adapter                         adapter;
    private List<Map<String, Object>>       list;
    /**
     * The arrays below are indexed by row position, so their order must agree with one another and
     * with the Utils.key constants used as per-row setting keys.
     */
    private final int[]                     ITEM_NAME = {
                                                R.string.category_sms,
                                                R.string.category_mms,
                                                R.string.category_missedcall,
                                                R.string.category_gmail,
                                                R.string.category_gtalk};
    private final int[]                     ITEM_SUMMARY = {
                                                R.string.category_smss,
                                                R.string.category_mmss,
                                                R.string.category_missedcalls,
                                                R.string.category_gmails,
                                                R.string.category_gtalks};
    private final int[]                     ITEM_IMAGE = {
                                                R.drawable.icon_sms,
                                                R.drawable.icon_mms,
                                                R.drawable.icon_misscall,
                                                R.drawable.icon_gmail,
                                                R.drawable.icon_gtalk};
    /**
     * Only the first two entries, on and off, are used in this class.
     */
    private final int[]                     ITEM_CHOOSE = {
                                                R.drawable.checkbox_on,
                                                R.drawable.checkbox_off,
                                                R.drawable.edit,
                                                R.drawable.checkbox_on_g,
                                                R.drawable.checkbox_off_g,
                                                R.drawable.edit_g};
    /**
     * Keys for each row's map, in the same order as the view ids handed to Adapter; "choose" has
     * no map entry because Adapter picks the check icon by view id.
     */
    private final String[]                  MAPKEY = {"name","summary","image","choose"};
    private boolean[]                       gmailChose;
    private int                             gmailCount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.category_2);
        
        filter = new IntentFilter();
        filter.addAction("valnorio.bubblebuzz.ACTION_SERVER_STATE");
        receive = new Receive();
        this.registerReceiver(receive, filter);
        
        category=(ListView)findViewById(R.id.categroy_mainlist);
        list=new ArrayList<Map<String,Object>>();
        this.showList(ITEM_NAME.length);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(receive);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    class Receive extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("valnorio.bubblebuzz.ACTION_SERVER_STATE")){
                // Rebinding rereads the bubblebuzz flag, so the rows switch between white and gray
                // as the state changes.
                adapter.notifyDataSetInvalidated();
                adapter.notifyDataSetChanged();
            }
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the flag off the rows are gray and taps change nothing.
        boolean ifOn = (Boolean) Utils.readSet(Utils.key.bubblebuzz.toString(), new Boolean(false), this);
        if(ifOn){
            // Row 3 is gmail, whose choice is made per account rather than with one flag.
            if(position == 3){
                showGmailDialog(this);
            }else{
                ImageView iv = (ImageView)view.findViewById(R.id.category_item_check);
                // The default of true matches Adapter and showList, so an unset category reads as
                // chosen and the first tap turns it off.
                boolean ifChose = (Boolean) Utils.readSet(Utils.key.values()[position].toString(), new Boolean(true), this);
                        
                        if (ifChose) {
                            // The icon is changed directly instead of redrawing the list; the
                            // setting written next keeps later binds in step with it.
                            iv.setImageResource(ITEM_CHOOSE[1]);
                            Utils.writeSet(Utils.key.values()[position].toString(), new Boolean(false), this);
                        } else {
                            iv.setImageResource(ITEM_CHOOSE[0]);
                            Utils.writeSet(Utils.key.values()[position].toString(), new Boolean(true), this);
                        }
            }
        }
        
        
    }
    
    private void showAlertDialog(Context context){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.category_gmail);
        dialog.setMessage(R.string.empty);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.create().show();
    }
    
    private void showGmailDialog(Context context){
        String[] gmails;
        // The stored count defaults to -1, which never equals a real account count, so the first
        // visit always rebuilds the cache.
        gmailCount = (Integer) Utils.readSet(Utils.key.gmailnum.toString(), -1, this);
        Account[] gmail = AccountManager.get(context).getAccountsByType("com.google");
        if(gmailCount != gmail.length){
            gmailCount = gmail.length;
            // With no accounts the count is not stored, so the empty notice appears again on each
            // tap until an account exists.
            if(gmailCount <= 0){
                showAlertDialog(context);
                return;
            }
            Utils.writeSet(Utils.key.gmailnum.toString(), new Integer(gmailCount), context);
            gmails = new String[gmailCount];
            gmailChose = new boolean[gmailCount];
            
            for(int i = 0; i < gmailCount; i++){
                gmails[i] = gmail[i].name;
                Utils.writeSet(Utils.key.gmail_name_.toString()+i, gmails[i],this);
                Utils.writeSet(Utils.key.gmail_chose_.toString()+i, new Boolean(true),this);
                // When the account count changes, every account is reset to chosen and earlier
                // choices are dropped.
                gmailChose[i] = true;
            }
        }else{
            gmails  = new String[gmailCount];
            gmailChose = new boolean[gmailCount];
            for(int i = 0; i < gmailCount; i++){
                gmails[i] = (String)Utils.readSet(Utils.key.gmail_name_.toString()+i,"", this);
                // Cached choices default to false here, unlike the category flags.
                gmailChose[i] = (Boolean)Utils.readSet(Utils.key.gmail_chose_.toString()+i, new Boolean(false),this);
            }
        }
        new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.category_gmail)).setMultiChoiceItems(
                gmails, gmailChose,
                new DialogInterface.OnMultiChoiceClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Ticks change only the in-memory array; they are saved only when OK is
                        // pressed, so cancelling drops them.
                        gmailChose[which] = isChecked;
                    }
                }).setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // gmailCount and gmailChose are fields set by the latest showGmailDialog
                        // call, and this listener reads them when OK is pressed.
                        for(int i = 0; i < gmailCount; i++){
                            Utils.writeSet(Utils.key.gmail_chose_.toString()+i, new Boolean(gmailChose[i]),CategoryActivity.this);
                        }
                    }

                }).create().show();
    }
    
    private void showList(int length){
        boolean[] isChose = new boolean[length];
        for(int i = 0; i < length; i++){
            // The i-th Utils.key constant names the i-th row's setting.
            isChose[i] = (Boolean) Utils.readSet(Utils.key.values()[i].toString(), new Boolean(true), this);
            Map<String, Object> map=new HashMap<String, Object>();
            map.put(MAPKEY[0], getResources().getString(ITEM_NAME[i]));
            map.put(MAPKEY[1], getResources().getString(ITEM_SUMMARY[i]));
            // The image is stored as an Integer resource id, which Adapter turns back into an int
            // through its string form.
            map.put(MAPKEY[2], ITEM_IMAGE[i]);
            list.add(map);
        }
        adapter = new Adapter(this,
                                              list,
                                              R.layout.category_item,
                                              MAPKEY,
                                              new int[] { R.id.category_item_title,
                                                          R.id.category_item_summary,
                                                          R.id.category_item_image,
                                                          R.id.category_item_check},
                                              isChose);
        category.setAdapter(adapter);
        
        // Taps are handled by this activity's onItemClick.
        category.setOnItemClickListener(this);
        
    }
    
}
