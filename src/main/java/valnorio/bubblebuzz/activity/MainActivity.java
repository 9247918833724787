/*
 * Hosts a three-tab screen with an on/off switch for the bubble feature, plus banner and image
 * ads. On first run, initConfig seeds default preferences before the window is built. The switch
 * toggles the stored bubblebuzz flag, and dealButton then redraws the button and calls MyService.
 * The Receive receiver, registered in onCreate and unregistered in onDestroy, reruns dealButton
 * when the power-low or auto-state broadcasts arrive. onClickTab repaints the tab backgrounds on
 * each tab change, and AD counts launches in default preferences to decide when to show
 * registration or offers.
 */
package valnorio.bubblebuzz.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import valnorio.bubblebuzz.utils.Utils;
import valnorio.bubblebuzz.utils.Utils.key;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity {

	/**
	 * Set in onCreate; onClickTab and onDestroy read these fields, so neither may run before
	 * onCreate has set them.
	 */
	TabHost tabHost;
	TabWidget tabWidget;
	Context context;
	Resources res;
	private Button switchButton;
	private Receive receiver;
	private IntentFilter filter;
	
	
	/**
	 * MENU_CHECKUP and MENU_QUIT are not added to the menu in onCreateOptionsMenu, so
	 * onOptionsItemSelected never receives them.
	 */
	private final int MENU_CHECKUP = 257;
	private final int MENU_MOREAPP = 258;
	private final int MENU_ABOUT = 259;
	private final int MENU_QUIT = 260;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MOREAPP, 0, R.string.moreapp_title).setIcon(
				android.R.drawable.ic_menu_gallery);
		menu.add(0, MENU_ABOUT, 1, R.string.about_title).setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// IDs that match no case fall through, and the method still returns true, which reports
		// every selection as handled.
		switch (item.getItemId()) {
		case MENU_MOREAPP:
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.app-maker.example/products.php")));
			break;
		case MENU_ABOUT:
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.about_title).setMessage(R.string.about_msg)
					.setPositiveButton(R.string.about_homepage,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.this
											.startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("http://www.app-maker.example")));
								}
							}).setNeutralButton(R.string.ok, null).show();
			break;
		}
		return true;
	}
	
	
	
	/**
	 * Postal codes; zip() picks one at random as ad registration data.
	 */
	private final String[] zip = { "35201",
			"36101",
			"99801",
			"99101",
			"72201",
			"72207",
			"80301",
			"80901",
			"62701",
			"60601",
			"46201",
			"46801",
			"50301",
			"52410",
			"21201",
			"21205",
			"10001",
			"14627",
			"27429",
			"45262",
			"97333",
			"29212",
			"29579",
			"75212",
			"75214",
			"84171",
			"55801",
			"55146",
			"66101",
			"66044"};
	
	
	@Override  
	protected void onDestroy()
	{
		super.onDestroy();
		// release the tabs' drawing caches
		int numTabs = tabWidget.getChildCount();
		for (int i = 0; i < numTabs; ++i)
		{
			View view = tabWidget.getChildAt(i);
			view.destroyDrawingCache();
		}
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// initConfig runs before super.onCreate, so the first-run defaults are already stored when
		// dealButton and the tab activities read them.
		context=this;
		initConfig(this);
		// requestWindowFeature must come before setContentView; called afterwards it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The receiver lives as long as this activity and calls dealButton on the UI thread for
		// either action.
		receiver = new Receive();
        filter = new IntentFilter();
        filter.addAction("valnorio.bubblebuzz.ACTION_POWERLOW");
        filter.addAction("valnorio.bubblebuzz.ACTION_AUTO_STATE");
        registerReceiver(receiver, filter);


		res = getResources();
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId)
			{
				onClickTab();
			}});
		tabWidget = tabHost.getTabWidget();
		
		// All three tabs share the empty tag "", so code that switches tabs by tag cannot tell
		// them apart; only indices 0 to 2 identify them.
		TabSpec tabSpec1 = tabHost.newTabSpec("").setIndicator(getString(R.string.category),
				res.getDrawable(R.drawable.ic_service)).setContent(new Intent(this,CategoryActivity.class));
		TabSpec tabSpec2 = tabHost.newTabSpec("").setIndicator(getString(R.string.notification),
				res.getDrawable(R.drawable.ic_notifier))
				.setContent(new Intent(this,NotificationActivity.class));
		TabSpec tabSpec3 = tabHost.newTabSpec("").setIndicator(getString(R.string.settings),
				res.getDrawable(R.drawable.ic_setting))
				.setContent(new Intent(this,SettingsActivity.class));

		tabHost.addTab(tabSpec1);
		tabHost.addTab(tabSpec2);
		tabHost.addTab(tabSpec3);

		// The click listener reads the stored flag, stores its negation, then lets dealButton
		// redraw and notify; the two write branches are identical, so each click just inverts the
		// flag (true becomes false, false becomes true).
		switchButton = (Button)findViewById(R.id.button_switch);
		switchButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
                boolean b = (Boolean)Utils.readSet(key.bubblebuzz.toString(),new Boolean(false),MainActivity.this);
                if (b == true){
                    Utils.writeSet(key.bubblebuzz.toString(),new Boolean(!b),MainActivity.this);
                }else{
                    Utils.writeSet(key.bubblebuzz.toString(),new Boolean(!b),MainActivity.this);
                }
                dealButton(switchButton);
		onClickTab();
			}});
		// Paints the initial tab backgrounds and syncs the button with the stored flag before any
		// user input.
		onClickTab();
		dealButton(switchButton);
		valnoRioAD();
        AD();
		
	}
	
	/**
	 * Builds registration data holding one randomly chosen postal code and a fixed country.
	 */
	private Map<String, String> zip() {
		Map<String, String> map = new HashMap<String, String>();
		Random rand = new Random();
		int i = rand.nextInt(29);
	    map.put("postal_code", zip[i]);
	    map.put("country", "US");
	    return map;
	}
	
	/**
	 * On the first call, ADS is false, so it stores registration data, opens the registration
	 * screen and sets ADS to true. On later calls, if registration data is valid, a launch counter
	 * in default preferences goes up by one; when the stored count is above 9 it resets to 0 and
	 * the multi-offer screen opens. Tracing from 0: the stored count goes 1, 2, …, 10, and the
	 * next call sees 10, resets it and shows offers. So offers appear on one call out of every
	 * eleven.
	 */
	private void AD(){
	    try{
	        IAdManager adManager = AdManagerFactory.createInstance(getApplication());
            boolean isReg = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ADS", false);
            if(isReg){
            if (adManager.hasValidRegistrationData()) {
                    int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("count", 0);
                    if(count>9){
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("count", 0).commit();
                        adManager.startMultiOfferActivity();
                    }else{
                        count++;
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("count", count).commit();
                    }
            }else{
                    // Without valid registration, the data is resupplied and the ad manager is set
                    // to ask for registration again after an interval of 5 launches.
                    adManager.setRegistrationData(zip());
                    adManager.setRegistrationInterval(5);
                    adManager.setRegistrationMode(IAdManager.RegistrationMode.RegistrationAfterIntervalInLaunches);
            }
            }else{
                    adManager.setRegistrationData(zip());
                    adManager.startRegistrationActivity();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    sp.edit().putBoolean("ADS", true).commit();
            }
        } catch (Exception e) {
            Log.i("error_me",String.valueOf(e.getMessage()));
        }
	}
	
	private void valnoRioAD(){
		// The banner becomes visible only after a successful load and is hidden on failure, so a
		// failed ad takes up no space.
		MobclixMMABannerXLAdView adview_banner= (MobclixMMABannerXLAdView)findViewById(R.id.advertising_banner_view);
		adview_banner.addMobclixAdViewListener(new MobclixAdViewListener() {
			
			@Override
			public String query() { return "query"; }
			
			@Override
			public String keywords() { return MainActivity.this.getString(R.string.adstring); }
			
			@Override
			public void onSuccessfulLoad(MobclixAdView view) {
				view.setVisibility(View.VISIBLE);    //成功的载入广告，设置广告可见
			}
			
			@Override
			public void onFailedLoad(MobclixAdView view, int errorCode) {
				view.setVisibility(View.GONE);   //广告获取失败，隐藏广告
			}
			
			@Override
			public void onCustomAdTouchThrough(MobclixAdView adView, String string) {}
			
			@Override
			public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode) { return false; }
			
			@Override
			public void onAdClick(MobclixAdView adView) {}       //广告点击事件
			
		});
		adview_banner.getAd();
		
		
		final ImageView staticAD = (ImageView)findViewById(R.id.valnorio_ad);
		final ImageView dynamicAD = (ImageView)findViewById(R.id.timerad);
		dynamicAD.setVisibility(View.VISIBLE);
		// Y goes from 1.0 to 0.0 of the view's own height, so the image slides up from one height
		// below into place, accelerating over 2000 ms.
		TranslateAnimation animation = new TranslateAnimation( 
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f ); 
		animation.setInterpolator(this,android.R.anim.accelerate_interpolator); 
		animation.setDuration(2000); 
		staticAD.setOnClickListener(new View.OnClickListener()  {
			
			@Override
			public void onClick(View v) {
				MainActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse("https://market.android.com/details?id=imoblife.memorybooster.lite")));
			}
		});
		dynamicAD.setOnClickListener(new View.OnClickListener()  {
			
			@Override
			public void onClick(View v) {
				MainActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse("https://market.android.com/search?q=imoblife.memorybooster.lite")));
			}
		});
		// Created on the UI thread inside onCreate, so handleMessage runs on the UI thread and may
		// change views; what=1 swaps the animated image for the static one.
		Handler handler = new Handler () {
			// 在handleMessage()方法中处理消息
			@Override 
			public void handleMessage(Message msg) {
				    if (msg.what == 1){
				        dynamicAD.setVisibility(View.GONE);
				        staticAD.setVisibility(View.VISIBLE);
				    }
			}			
		};
		Timer timer = new Timer();
		// TimerTask runs on the Timer's background thread. It must not change views directly, so
		// it posts what=1 to the handler, then cancels the Timer so that thread ends.
		timer.schedule(new TimerTask() {
			   public void run() {   
			        // 要往Main Thread发送消息，首先创建一个Message的对象
					   Message message = new Message(); 
			        // 设定好Message对象的内容，what属性就是我们常用的扩充属性  
				   message.what = 1; 
			        // 通过Handler将Message送出 
				   handler.sendMessage(message); 
				   timer.cancel();
			   }
		}, 40000);
		
		dynamicAD.startAnimation(animation);
	}
	
    
	/**
	 * The default preferences file is looked up by path under the app data directory; if it is
	 * missing, the app is treated as on its first run and every setting gets a default. If the
	 * file exists, nothing is written, so user changes survive.
	 */
	private void initConfig(Context _context) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
			File config = new File(info.dataDir
					+ "/shared_prefs/valnorio.bubblebuzz.activity_preferences.xml");
			if (!config.exists()) {
				//init category
				Utils.writeSet(key.sms.toString(), new Boolean(true), _context);
				Utils.writeSet(key.mms.toString(), new Boolean(true), _context);
				Utils
						.writeSet(key.missedcall.toString(), new Boolean(true),
								_context);
				Utils.writeSet(key.gtalk.toString(), new Boolean(true),
						_context);
				//init notification
				for (int i = 0; i < 3; ++i) {
					if (i == 0) {
						Utils.writeSet(key.notify_ex_.toString() + i, new Boolean(
								true), _context);
					} else {
						Utils.writeSet(key.notify_ex_.toString() + i, new Boolean(
								false), _context);
					}
				}
				//init settings
				for (int i = 0; i < 3; ++i) {
					if (i == 1) {
						Utils.writeSet(key.settings_ex_.toString() + i, new Boolean(
								false), _context);
					} else {
						Utils.writeSet(key.settings_ex_.toString() + i, new Boolean(
								true), _context);
					}
				}
				Utils.writeSet(key.timeout.toString(), new Integer(1),
						_context);
				Utils.writeSet(key.bubblemove.toString(), new Integer(1),
						_context);
				Utils.writeSet(key.color.toString(), new Integer(0), _context);
				Utils.writeSet(key.ringtones.toString(), null, _context);
				Utils.writeSet(key.ringtonesNum.toString(), new Integer(0),
						_context);
				Utils
						.writeSet(key.ringinterval.toString(), new Integer(0),
								_context);
				Utils.writeSet(key.vibrateinterval.toString(),
						new Integer(0), _context);
				Utils.writeSet(key.prowerlow.toString(), new Integer(1),
						_context);
				// Auto enable defaults to 7:30 and auto disable to 22:00, stored as separate hour
				// and minute integers.
				Utils.writeSet(key.enableautohour.toString(), new Integer(
						7), _context);
				Utils.writeSet(key.enableautomin.toString(), new Integer(
						30), _context);
				Utils.writeSet(key.disableautohour.toString(),
						new Integer(22), _context);
				Utils.writeSet(key.disableautomin.toString(),
						new Integer(0), _context);
                                
                                // The bubble feature starts switched on, so dealButton shows the
                                // "on" state on first launch.
                                Utils.writeSet(key.bubblebuzz.toString(), new Boolean(
                                                true), _context);
                                 Utils.writeSet("power", new Boolean(
                                                true), _context);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the current tab with its selected drawable and the rest with normal drawables, indexed
	 * by position: left, middle, right. The arrays hold three entries, so more than three tabs
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	public void onClickTab() {
		int numTabs = tabWidget.getChildCount();
		
		final int[] bg_nor = {
								R.drawable.tab_l_normal, 
								R.drawable.tab_m_normal, 
								R.drawable.tab_r_normal};
		final int[] bg_sel = {
								R.drawable.tab_l_selected, 
								R.drawable.tab_m_selected, 
								R.drawable.tab_r_selected};
		for (int i = 0; i < numTabs; i++) {
			if (i == tabHost.getCurrentTab()) {
				tabWidget.getChildAt(i).setBackgroundResource(bg_sel[i]);
			} else {
				tabWidget.getChildAt(i).setBackgroundResource(bg_nor[i]);
			}
		}
	}
	
	/**
	 * A missing flag reads as false, so the button shows "off" in red bold.
	 * MyService.startOrStopMyService is called in both states, and an ACTION_SERVER_STATE
	 * broadcast then tells other components that the state may have changed.
	 */
	public void dealButton(Button switchButton){
        boolean b = (Boolean)Utils.readSet(key.bubblebuzz.toString(),new Boolean(false),this);
        if(b == true){
            switchButton.setTextColor(Color.WHITE);
            switchButton.setTypeface(Typeface.DEFAULT);
            switchButton.setText(R.string.category_on);
            switchButton.setBackgroundResource(R.drawable.button_on);
            MyService.startOrStopMyService(this);
        }else{
            switchButton.setTextColor(Color.RED);
            switchButton.setTypeface(Typeface.DEFAULT_BOLD);
            switchButton.setText(R.string.category_off);
            switchButton.setBackgroundResource(R.drawable.button_off);
            MyService.startOrStopMyService(this);
        }
		Intent intent = new Intent();
		intent.setAction("valnorio.bubblebuzz.ACTION_SERVER_STATE");
		sendBroadcast(intent);
	}
	
	  
	/**
	 * Inner class so it can reach switchButton. Both actions just re-read the stored flag via
	 * dealButton.
	 */
	class Receive extends BroadcastReceiver 
	{

	  @Override
	  public void onReceive(Context context,Intent intent)
	  {
	    String action = intent.getAction();
	    if(action.equals("valnorio.bubblebuzz.ACTION_POWERLOW"))
	    {
			dealButton(switchButton);
	    }else if(action.equals("valnorio.bubblebuzz.ACTION_AUTO_STATE"))
		{
			dealButton(switchButton);
		}
	  }
	}  
	
}
