/*
 * Converts a chosen video file to MP3 from one screen, where a FrameLayout swaps between a home
 * view, a settings view and a conversion-progress view. The user picks a source file and an output
 * folder through FileBrowserActivity; the results come back in onActivityResult and are kept in
 * fields and in SharedPreferences ("savedirectory", "kbits"). runencoding works out a free output
 * path and runs ConverterBackend.convert on a worker thread. The backend's progress callback and
 * the end of the thread are posted as messages to MessageHandler, which updates the progress view,
 * estimates the remaining time, switches keep-screen-on and returns to home. runencoding resets
 * the estimate counters and the handler adds to them, while ads, analytics screen hits and
 * app-invite referrals are handled around these steps.
 */
package com.torvovia.videotomp3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import notification.privacy.com.privacynotification.Privacy;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks {

	/**
	 * Message codes for MessageHandler: PROGRESSMESSAGE carries a ProgressMessage and the others
	 * are sent empty; DISPLAYDIMMINGOFF keeps the screen on and DISPLAYDIMMINGON lets it dim
	 * again.
	 */
	private static final int PROGRESSMESSAGE=3;
	protected static final int CONVFINISH=5;
	protected static final int NOTIFICATIONUSER=8;
	protected static final int DISPLAYDIMMINGON=10;
	protected static final int DISPLAYDIMMINGOFF=15;
	/**
	 * One backend serves every conversion; its progress handler is set once in onCreate.
	 */
	private ConverterBackend conv=new ConverterBackend();
	/**
	 * file_conv holds the full path of the file to convert; null or empty means nothing is chosen,
	 * which the convert action checks.
	 */
	private String file_select,file_conv;
	private String settings_file;
	private String directory_select;
	/**
	 * Folder of the last picked file, used as the file browser's start folder; while it is null
	 * the saved output directory is used instead.
	 */
	private String last_file_dir;
	private boolean is_settings;
	private View home,convdisplay,settings;
	private Thread threadconv;
	private FrameLayout frame;
	private ImageButton homebtn;
	/**
	 * Remaining-time state: milli is the time of the previous progress message (0 means none yet),
	 * total_sec and total_min add up the per-sample estimates, times_avg counts samples and lmin
	 * is the lowest minute count shown so far; runencoding resets all of them.
	 */
	private long total_sec=0,total_min=0,milli=0,times_avg=0,lmin;
	private boolean lmin_set;
	/**
	 * Progress fraction seen at the previous message.
	 */
	private float t_progress=0;
	private boolean init_str=false,set_color=false;
	private ImageButton setting_btn;
	/**
	 * Six format strings, loaded the first time an average is ready.
	 */
	private String []timeformats=new String[6];
	private InterstitialAd mInterstitialAd;
	/**
	 * Set when an interstitial is shown and never cleared here, so adShow shows at most one per
	 * activity instance.
	 */
	private boolean adShowing;
	private Tracker tracker;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Created while the activity is built, so its messages run on the main thread; the worker
	 * thread and the backend callback only post here and do not touch views themselves.
	 */
	private Handler MessageHandler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==PROGRESSMESSAGE){
				ProgressMessage pm=(ProgressMessage)msg.obj;
				
				TextView perc=(TextView)convdisplay.findViewById(R.id.percview);
				ProgressBar pb=(ProgressBar)convdisplay.findViewById(R.id.progconv);
				TextView textview=(TextView)convdisplay.findViewById(R.id.timeremaining);
				// Samples come in pairs: a message that finds milli at 0 only stamps the time, and
				// the next one measures against it and clears milli, so every second message gives
				// an estimate.
				if(milli==0)milli=System.currentTimeMillis();
				else{
					long milli2=System.currentTimeMillis();
					// time_sec is one over the interval in seconds and diff_progress is the
					// fraction done in it, so their product is progress per second; e.g. 500 ms
					// while going from 0.40 to 0.41 leaves 0.59/(2.0*0.01) = 29.5, rounded to 30
					// s.
					float time_sec=1000.0f/(int)(milli2-milli);
					float diff_progress=pm.progress-t_progress;
					float remaining=1-pm.progress;
					float time_remaining=remaining/(time_sec*diff_progress);
					int time=Math.round(time_remaining);
					int sec=time%60;
					int min=time/60;
					total_sec+=sec;
					total_min+=min;
					// An average is formed every 16 estimates; in between only the counter rises.
					if(times_avg==15){
						int num_str;
				    	if(!init_str){
				    		init_str=true;
				    		timeformats[0]=getString(R.string.formatminssecs);
				    		timeformats[1]=getString(R.string.formatminsecs);
				    		timeformats[2]=getString(R.string.formatminssec);
				    		timeformats[3]=getString(R.string.formatminsec);
				    		timeformats[4]=getString(R.string.formatsecs);
				    		timeformats[5]=getString(R.string.formatsec);
				    	}				    	
						// The sums hold times_avg+1 estimates, because the 16th is added before
						// this branch runs, so the time is averaged over 16, in seconds, and then
						// split into minutes and seconds.
						long tavg=(total_min*60+total_sec)/(times_avg+1);
						int tsec=(int)(tavg%60);
						int tmin=(int)(tavg/60);
						// The shown minutes never go up: an average is displayed only if its
						// minutes are at most lmin, which then drops to it. Because lmin starts at
						// 0, the first average above 0 minutes sets lmin once, through lmin_set,
						// without being shown. E.g. 3:10 sets lmin to 3 silently, 2:50 is shown
						// and lowers lmin to 2, and a later 4:05 is skipped.
						if(tmin<=lmin){
							lmin=tmin;
					    	// The format index depends on whether minutes and seconds are above
					    	// one: 4 or 5 for seconds only, 0 to 3 for minutes with seconds; e.g.
					    	// 0:25 uses index 4 and 1:01 uses index 3.
					    	if(tmin==0){
					    		if(tsec>1)num_str=4;
					    		else num_str=5;
								textview.setText(String.format(timeformats[num_str],tsec));
							}else{
								if(tmin>1){
									if(tsec>1){
										num_str=0;
									}
									else{
										num_str=2;
									}
								}
								else{
									if(tsec>1){
										num_str=1;
									}
									else{
										num_str=3;
									}
								}
								textview.setText(String.format(timeformats[num_str],tmin,tsec));
							}
						}else{
							if(!lmin_set && lmin==0){
								lmin=tmin;
								lmin_set=true;
							}
						}
						// Clears the sums for the next window of 16 estimates.
						times_avg=0;
						total_sec=0;
						total_min=0;
					}else{
						/* No value for remaining time yet */
						times_avg++;
					}
					milli=0;
				}
				t_progress=pm.progress;
				int proc=(int)(pm.progress*100);
				// set_color makes this color change happen once per conversion; the convert action
				// sets the text back to white and set_color back to false.
				if(proc>=50 && !set_color){
					/* Set color of text to high contrast */
					((TextView)convdisplay.findViewById(R.id.percview)).setTextColor(Color.rgb(20, 20, 20));
					set_color=true;
				}
				// Progress arrives as a fraction and is multiplied by 100 for the bar and for the
				// percent label.
				pb.setProgress((int)(pm.progress*100));
				perc.setText(String.format("%d%%", (int)(pm.progress*100)));
			}else if(msg.what==CONVFINISH){
            	//Return to the home view
				setting_btn.setEnabled(true);
            	frame.removeAllViews();
            	frame.addView(home);
            } else if (msg.what==DISPLAYDIMMINGOFF){
				// Keeps the screen on during a conversion; the worker thread sends this before
				// converting.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if (msg.what==DISPLAYDIMMINGON) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};
    
	/**
	 * Payload of PROGRESSMESSAGE; each callback makes a new instance, so queued messages keep
	 * their own values.
	 */
	private class ProgressMessage{
		public float progress;
	};
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Obtain the shared Tracker instance.
        tracker = getTracker(
				TrackerName.GLOBAL_TRACKER);
        // Enable Advertising Features.
        tracker.enableAdvertisingIdCollection(true);
        
        //Start Ads
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The interstitial starts loading here; adShow shows it only once it has loaded.
        mInterstitialAd=new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        
        //Get handle to various display layouts
        home=getLayoutInflater().inflate(R.layout.activity_home,null);
        settings=getLayoutInflater().inflate(R.layout.settings_layout,null);
        convdisplay=getLayoutInflater().inflate(R.layout.activity_convert,null);
        
        //Create current View Layout
        frame=(FrameLayout)this.findViewById(R.id.frame);
    	// The three screens were inflated once, so their contents and listeners survive switching;
    	// each switch clears the frame and adds exactly one of them.
    	frame.removeAllViews();
    	frame.addView(home);
    	
    	homebtn=(ImageButton)this.findViewById(R.id.homebtn);
        // The home button is hidden on the home screen and made visible on the settings screen.
        homebtn.setVisibility(View.GONE);

		TextView view = (TextView) convdisplay.findViewById(R.id.timeremaining_t);
		// An alpha of 160 out of 255 makes the label background see-through.
		view.getBackground().setAlpha(160);


		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
    	is_settings=false;
    	file_conv=null;
		last_file_dir=null;
    	
    	// By default the output goes to the Music folder on external storage; the settings field
    	// shows the same value.
    	settings_file=prefs.getString("savedirectory",new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_MUSIC).getPath());
    	((EditText)settings.findViewById(R.id.outdir)).setText(prefs.getString("savedirectory",new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_MUSIC).getPath()));
    	
    	// Every button and the read-only file field share clicklistener, which dispatches on view
    	// id.
    	Button btn=(Button)home.findViewById(R.id.selectbtn);
    	btn.setOnClickListener(clicklistener);
    	Button btn_layout=(Button)home.findViewById(R.id.convbtn);
    	btn_layout.setOnClickListener(clicklistener);
    	
    	Button btn1=(Button)settings.findViewById(R.id.stnselectbtn);
    	btn1.setOnClickListener(clicklistener);
    	
    	homebtn.setOnClickListener(clicklistener);

    	((EditText)home.findViewById(R.id.fileconvfield)).setKeyListener(null);
    	((EditText)home.findViewById(R.id.fileconvfield)).setOnClickListener(clicklistener);
    	Button btn2=(Button)convdisplay.findViewById(R.id.abortbtn);
    	btn2.setOnClickListener(clicklistener);
    	setting_btn=(ImageButton)this.findViewById(R.id.settingsbtn);
    	setting_btn.setOnClickListener(clicklistener);

    	appinvitebtn=(ImageButton)this.findViewById(R.id.appinvitebtn);
    	appinvitebtn.setOnClickListener(clicklistener);
    	/* Spinner */
    	final Spinner spin=(Spinner)settings.findViewById(R.id.spinner1);
    	// The order of these items must match the position mapping in onItemSelected below.
    	String items[]={"Copy","64 Kbit/s","128 Kbit/s","256 Kbit/s"};
    	ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.spinner_layout,items);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// Selects the stored bitrate first by its label; a stored "0" means copy and is shown as
    	// "Copy".
    	String kbityet=String.format("%s Kbit/s",prefs.getString("kbits", "0"));
    	if(kbityet.equals("0 Kbit/s")){
    		kbityet="Copy";
    	}
        spin.setAdapter(new NothingSelectedSpinnerAdapter(adapter,R.layout.nothingsetlayout,R.layout.nothingsetlayoutdropdown,kbityet,getApplicationContext()));
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions run one above the items array, so position 1 is "Copy" and stores "0",
				// and position 0 saves nothing.
				if(position==1){
					prefs.edit().putString("kbits", "0").commit();
				}else if(position==2){
					prefs.edit().putString("kbits", "64").commit();
				}else if(position==3){
					prefs.edit().putString("kbits", "128").commit();
				}else if(position==4){
					prefs.edit().putString("kbits", "256").commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        // The backend reports progress through this callback, which wraps each value in a message
        // so that view changes happen in MessageHandler.
        conv.setUpdateHandler(new ConverterBackend.updatehandle(){
			@Override
			public void progress(float progress) {
				//Send message
				Message m=Message.obtain(MessageHandler,PROGRESSMESSAGE);
				ProgressMessage pm=new ProgressMessage();
				pm.progress=progress;
				m.obj=pm;
				MessageHandler.sendMessage(m);
			}
        });

		// If the activity is started with a typed intent, the path of its data URI becomes the
		// source file and the convert action runs at once, as if its button had been pressed.
		Intent receivedIntent = getIntent();

		if (receivedIntent != null) {
			String receivedType = receivedIntent.getType();
			if (receivedType != null && receivedType.length() > 0) {
				String receivedText = receivedIntent.getData().getPath();
				android.util.Log.e("e", "Received Text: " + receivedText);
				if (receivedText != null && receivedText.length() > 0) {
					file_select = receivedText;
					file_conv = file_select;
					int pos = file_select.lastIndexOf('/');
					if (pos != -1) {
						// Looking the field up on the activity works because home is already in
						// the frame.
						EditText txt = (EditText) findViewById(R.id.fileconvfield);
						txt.setText(file_select.substring(pos + 1));
						last_file_dir = file_select.substring(0, pos);
					}
					clicklistener.onClick(findViewById(R.id.convbtn));
				}
			}
		}
		tracker.setScreenName("HomeActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		Privacy.init(this, R.string.app_name, Privacy.LAYOUT_TOP);

		// Built here, connected in onStart and disconnected in onStop.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addApi(AppInvite.API)
				.build();
}

    /**
     * Shows the interstitial only if none has been shown yet, it has loaded and the app's process
     * is in the foreground.
     */
    private void adShow() {
		Log.e(null,"AdShow");
        if (!adShowing && mInterstitialAd.isLoaded() && isAppOnForeground(this)) {
			adShowing=true;
        	mInterstitialAd.show();
        }
    }
    


	@Override
	public void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
		// Registration is paired with onStop, so referral broadcasts are handled only while the
		// activity is started.
		registerDeepLinkReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		mGoogleApiClient.disconnect();
		unregisterDeepLinkReceiver();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Looks through the running processes for one with this package's name and foreground
     * importance; a null list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {
    	boolean ret=false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                ret=true;
            }
        }
        return ret;
    }
    
    @Override
    public void onBackPressed(){
    	// During a conversion, leaving asks first, and confirming tells the backend to abort
    	// before the activity finishes.
    	if(conv.isConvertingProgress()){
    		AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(this);
    		dialogbuilder.setTitle(R.string.quit);
    		dialogbuilder.setMessage(R.string.doyouwantquit);
    		dialogbuilder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					conv.doAbort();
					finish();
				}
    		});
    		dialogbuilder.setNegativeButton(android.R.string.cancel,null);
    		AlertDialog dialog=dialogbuilder.create();
    		dialog.show();
    	} else{
    		finish();
    	}
    }
    
    /**
     * Request codes that tell the two browser results apart in onActivityResult.
     */
    private final int REQUEST_CODE_PICK_DIR=1;
    private final int REQUEST_CODE_PICK_FILE=2;
    final Activity activityForButton=this;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_CODE_PICK_DIR){
        	// An ad is offered each time the browser returns, even after a cancel.
        	adShow();
            if(resultCode==RESULT_OK){
                // Result extra set by FileBrowserActivity.
                String newDir=data.getStringExtra(
                "ua.com.vassiliev.androidfilebrowser.directoryPathRet");
                // is_settings is set when the settings screen opened the browser; the folder then
                // becomes the saved output directory and is written to preferences at once.
                if(is_settings){
                	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        	    	settings_file=newDir;
        	    	EditText txt=(EditText)settings.findViewById(R.id.outdir);
        	    	txt.setText(settings_file);
        	    	prefs.edit().putString("savedirectory", settings_file).commit();
        	    } else {
        	    	directory_select=newDir;
        	    }
        	}
        }
        if(requestCode==REQUEST_CODE_PICK_FILE){
        	adShow();
            if(resultCode==RESULT_OK){
                String newFile=data.getStringExtra(
                "ua.com.vassiliev.androidfilebrowser.filePathRet");
                // The full path is kept for converting, the field shows only the part after the
                // last slash, and the folder is remembered as the next place to start browsing.
                file_select=newFile;
                file_conv=file_select;
                int pos=file_select.lastIndexOf('/');
                if(pos!=-1){
                	EditText txt=(EditText)findViewById(R.id.fileconvfield);
                	txt.setText(file_select.substring(pos+1));
					last_file_dir=file_select.substring(0,pos);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy(){
		Privacy.destroy();
    	super.onDestroy();
		// A conversion still running when the activity is destroyed is told to abort.
		if(threadconv!=null && threadconv.isAlive()){
			conv.doAbort();
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Dispatches on view id; any id not matched below, such as the select button or the file
     * field, opens the file browser.
     */
    View.OnClickListener clicklistener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.homebtn){
				frame.removeAllViews();
				frame.addView(home);
				homebtn.setVisibility(View.GONE);
				setting_btn.setEnabled(true);
				adShow();
			}else if(v.getId()==R.id.stnselectbtn){
				tracker.setScreenName("FileBrowserActivityDirectory");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
				EditText txt=(EditText)settings.findViewById(R.id.outdir);
                Intent browse=new Intent(
                        "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",null,activityForButton,
                        FileBrowserActivity.class);
                // The browser starts in the folder the settings field currently shows.
                browse.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath",txt.getText().toString());
                startActivityForResult(browse, REQUEST_CODE_PICK_DIR);
                // Makes the coming directory result go to the settings and not to
                // directory_select.
                is_settings=true;
			}else if(v.getId()==R.id.settingsbtn){
				tracker.setScreenName("SettingsActivity");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
				frame.removeAllViews();
				frame.addView(settings);
				homebtn.setVisibility(View.VISIBLE);
				// The settings button stays disabled while settings are shown; the home button or
				// CONVFINISH enables it again.
				setting_btn.setEnabled(false);
				adShow();
			} else if (v.getId() == R.id.appinvitebtn) {
				try {
					// If no activity can handle the invite intent, a toast is shown instead.
					Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
							.setMessage(getString(R.string.invitation_message))
							.build();
					startActivityForResult(intent, REQUEST_INVITE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MainActivity.this, R.string.cant_send_invite, Toast.LENGTH_LONG).show();
				}
			} else if(v.getId()==R.id.abortbtn){
				if(threadconv!=null && threadconv.isAlive()){
					// CONVFINISH is sent even when no thread is running, so this button always
					// returns to home.
					conv.doAbort();
					//Wait for thread to really stop
					try{ Thread.sleep(150); }catch(InterruptedException e){}
					threadconv=null;
				}
				MessageHandler.sendEmptyMessage(CONVFINISH);
			}else if(v.getId()==R.id.convbtn){
				tracker.send(new HitBuilders.EventBuilder("Button","Convert").build());
				// The button looks pressed for 80 ms; the sleep blocks the main thread, also when
				// onCreate calls this.
				v.setPressed(true);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				v.setPressed(false);
				// An empty path shows a toast, while a path that does not exist returns with no
				// message.
				if(file_conv==null || file_conv.length()==0){
					Toast.makeText(MainActivity.this, "No file selected",Toast.LENGTH_LONG).show();
					return;
				}
				File f=new File(file_conv);
				if(!f.exists())return;
				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    	        final int pos=file_conv.lastIndexOf('.');
    	        final int pos2=file_conv.lastIndexOf('/');
    	        String f_str="";
    	        String dir=prefs.getString("savedirectory",new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_MUSIC).getPath());
            	if(!new File(dir).exists()){
            		//Reset
            		dir=Environment.getExternalStorageDirectory().getPath();
            	}
            	if(!dir.endsWith("/")){
            		dir=dir+"/";
            	}
    	        if(pos2<pos && pos!=-1 && pos2!=-1 && pos<file_conv.length() && pos2+1<file_conv.length() && file_conv.substring(pos2+1,pos)!=null && file_conv.substring(pos2+1,pos).length()>0){
    	        	f_str=dir+file_conv.substring(pos2+1,pos);
    	        }
    	        else{
    	        	f_str+=dir+file_conv;
    	        }
				// Resets the progress screen before the run: unknown time, 0 %, white text and the
				// abort button enabled.
				frame.removeAllViews();
				frame.addView(convdisplay);
				((TextView)convdisplay.findViewById(R.id.timeremaining)).setText(R.string.unknown);
				((TextView)convdisplay.findViewById(R.id.timeremaining)).getBackground().setAlpha(160);
				((ProgressBar)convdisplay.findViewById(R.id.progconv)).setProgress(0);
				((Button)convdisplay.findViewById(R.id.abortbtn)).setEnabled(true);
				((TextView)convdisplay.findViewById(R.id.percview)).setText("0%");
				((TextView)convdisplay.findViewById(R.id.percview)).setTextColor(Color.WHITE);
				set_color=false;
				// runencoding starts the worker; settings stay disabled until CONVFINISH arrives.
				runencoding();
				setting_btn.setEnabled(false);
				adShow();
			}else{
				tracker.setScreenName("FileBrowserActivity");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

				Intent browse = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", null, activityForButton,
						FileBrowserActivity.class);
				// The browser starts in the last file's folder if there is one, otherwise in the
				// saved directory, otherwise at the external storage root.
				browse.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", last_file_dir == null ?
						prefs.getString("savedirectory", Environment.getExternalStorageDirectory().getPath()) : last_file_dir);
				startActivityForResult(browse, REQUEST_CODE_PICK_FILE);
			}
		}
	};
	
	/**
	 * Works out the output path, resets the estimate state, starts the conversion thread, and
	 * returns right after showing the target path.
	 */
	public void runencoding() {
    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        // The output name is the input's file name without its extension, placed in the save
        // folder; e.g. /sdcard/Movies/clip.mp4 with the folder /sdcard/Music gives
        // /sdcard/Music/clip. If there is no dot after the last slash, or the name before it is
        // empty, the whole input path is added to the folder instead.
        final int pos=file_conv.lastIndexOf('.');
        final int pos2=file_conv.lastIndexOf('/');
        String f_str="";
		String dir=prefs.getString("savedirectory",new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_MUSIC).getPath());
    	// A saved folder that no longer exists is replaced by the external storage root, and a
    	// trailing slash is added before the name is appended.
    	if(!new File(dir).exists()){
    		//Reset
    		dir=Environment.getExternalStorageDirectory().getPath();
    	}
    	if(!dir.endsWith("/")){
    		dir=dir+"/";
    	}
        if(pos2<pos && pos!=-1 && pos2!=-1 && pos<file_conv.length() && pos2+1<file_conv.length() && file_conv.substring(pos2+1,pos)!=null && file_conv.substring(pos2+1,pos).length()>0){
        	f_str=dir+file_conv.substring(pos2+1,pos);
        }
        else{
        	f_str+=dir+file_conv;
        }
        File f=new File(f_str+".mp3");
        // If name.mp3 exists, the first free name from name1.mp3 to name999.mp3 is used; if all of
        // them are taken, the name stays without a number.
        if(f.exists()){
        	for(int i=1;i<1000;i++){
        		f=new File(f_str+Integer.toString(i)+".mp3");
        		if(!f.exists()){
        			f_str+=Integer.toString(i);
        			break;
        		}
        	}
        }
        final String target_str=f_str;

		// Clears the estimate state for this run before the thread can post any progress.
		total_sec=0;total_min=0;milli=0;times_avg=0;t_progress=0;
		
		lmin=0;lmin_set=false;
		threadconv=new Thread(new Runnable(){
			@Override
			public void run(){
				int ret;

				// Keep-screen-on goes through the handler so that the window flag changes on the
				// main thread; below HONEYCOMB_MR2 a bright-screen wake lock is also held for the
				// conversion.
				MessageHandler.sendEmptyMessage(DISPLAYDIMMINGOFF);
				PowerManager.WakeLock wl = null;
				if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoToMp3WakeLock");
					wl.acquire();
				}

				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				// Blocks this thread until the backend returns; the bitrate is the stored "kbits"
				// value, where 0 means copy.
				ret=conv.convert(file_conv,target_str+".mp3",Integer.parseInt(prefs.getString("kbits","0")));

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					wl.release();
				}
				MessageHandler.sendEmptyMessage(DISPLAYDIMMINGON);
				// The partial output of an aborted run is deleted.
				if(conv.isAbortSet()){
					File file=new File(target_str+".mp3");
					if(file.exists())file.delete();
				}
				String message;
				android.util.Log.e("e","ret code: "+Integer.toString(ret));
				// Each return code maps to a message string; -14 (aborted) and unknown codes go
				// back to home with no dialog.
				switch(ret){
					case 0:
					    //Conversion successfully
						message=String.format(getString(R.string.convsuccess),target_str+".mp3");
						break;
					case -1:
					    //Can't open file
					    message=String.format(getString(R.string.cantopenfile),file_conv);
					    break;
					case -2:
					    message=getString(R.string.cantreadstreaminfo);
					    break;
					case -3:
					    message=getString(R.string.erroropendecoder);
					    break;
					case -4:
					    message=getString(R.string.cantfindcodectofile);
					    break;
					case -5:
					    message=getString(R.string.cantopenencodercodec);
					    break;
					case -6:
					    message=getString(R.string.cantcreatestream);
					    break;
					case -7:
					    message=getString(R.string.cantopenoutfile);
					    break;
					case -8:
					    message=getString(R.string.cantfinddecoder);
					    break;
					case -9:
					    message=getString(R.string.cantfindaudiostream);
					    break;
					case -10:
					    message=getString(R.string.cantfindencoder);
					    break;
					case -11:
					    message=getString(R.string.cantcreatebuffer);
					    break;
					case -12:
					    message=getString(R.string.errorwriteframe);
					    break;
					case -13:
					    message=getString(R.string.errorencodeaudio);
					    break;
					case -14:
					    //Aborted
						MessageHandler.sendEmptyMessage(CONVFINISH);
						return;
					default:
						//Unknown return code
						MessageHandler.sendEmptyMessage(CONVFINISH);
						return;
				}
				
				// The dialog is built on the main thread, and CONVFINISH is queued after it is
				// shown, so home appears beneath the dialog.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						//Show the result of the conversion
						AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(MainActivity.this);
						dialogbuilder.setMessage(message)
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int id){}
							});
						AlertDialog dialogmessage=dialogbuilder.create();
						dialogmessage.setCanceledOnTouchOutside(false);
						dialogmessage.show();
						MessageHandler.sendEmptyMessage(CONVFINISH);
					}
				});
			}
		});
		threadconv.start();
		// Shows the target path right after the start, while the worker is still running.
		TextView v=(TextView)convdisplay.findViewById(R.id.savetoview);
		v.setText(String.format(getString(R.string.savetodummy), target_str+".mp3"));
		v.getBackground().setAlpha(160);
	}



	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Creates one Tracker per name the first time it is asked for, all from the same XML config,
	 * and caches it in mTrackers; being synchronized keeps two callers from making two trackers
	 * for one name.
	 */
	synchronized private Tracker getTracker (TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);
		}

		return mTrackers.get(trackerId);
	}

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

    /**
     * Receives local broadcasts with the deep-link action and passes on only intents that carry an
     * app-invite referral.
     */
    BroadcastReceiver mDeepLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AppInviteReferral.hasReferral(intent)) {
                processReferralIntent(intent);
            }
        }
    };

    private final int REQUEST_INVITE=3;
	private ImageButton appinvitebtn;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private void unregisterDeepLinkReceiver() {
        if (mDeepLinkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeepLinkReceiver);
        }
    }

    private void registerDeepLinkReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.torvovia.videotomp3.DEEP_LINK_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeepLinkReceiver, intentFilter);
    }

    /**
     * A referral is handled only while the API client is connected; otherwise nothing is done with
     * it.
     */
    private void processReferralIntent(Intent intent) {

        if (AppInviteReferral.hasReferral(intent) &&
				mGoogleApiClient.isConnected()) {
            updateInvitationStatus(intent);
        }
    }

    /**
     * When the app was opened from the Play Store, the install is reported too, before the
     * invitation is marked as converted.
     */
    private void updateInvitationStatus(Intent intent) {
        String invitationId = AppInviteReferral.getInvitationId(intent);

        if (AppInviteReferral.isOpenedFromPlayStore(intent)) {
            AppInvite.AppInviteApi.updateInvitationOnInstall(
                    mGoogleApiClient, invitationId);
        }

		AppInvite.AppInviteApi.convertInvitation(mGoogleApiClient, invitationId);
    }
}
