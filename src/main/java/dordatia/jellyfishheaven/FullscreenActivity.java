/*
 * Runs the fullscreen jellyfish scene, which a native library renders inside an OpenGL view. It
 * lets the user choose how many of five jellyfish kinds appear, keeping the total at or below
 * MAX_NUM. Four of the kinds are locked behind in-app purchases, and sound clips are played by
 * index. onCreate restores counts and purchase flags from one SharedPreferences file and unpacks a
 * bundled zip once per app version, then wires the buttons. A count button calls its update*Num
 * method. That method bumps the count, rebalances with subtractFromMaxKurageNum and then pushes
 * every count to native code, labels and prefs through updateAllKurageNum. A locked kind opens a
 * buy dialog that starts a billing flow, and the purchase listener calls unlock* to persist the
 * flag, refresh lock images and hide the banner ad.
 */
package dordatia.jellyfishheaven;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import dordatia.jellyfishheaven.util.IabException;
import dordatia.jellyfishheaven.util.IabHelper;
import dordatia.jellyfishheaven.util.IabResult;
import dordatia.jellyfishheaven.util.Inventory;
import dordatia.jellyfishheaven.util.Purchase;
import dordatia.jellyfishheaven.util.SystemUiHider;

public class FullscreenActivity extends Activity {

	/**
	 * Log tag shared by the billing, setup and activity-result log lines.
	 */
	static final String TAG = "jellyfishheaven";

	/**
	 * One preferences file holds the five counts and the four purchase flags. It also holds an
	 * "already unpacked" flag whose key is the app's version name.
	 */
	public static final String PREFS_NAME = "JFH_PREFS_FILE";
	public static final String PREF_MIZU_NUM = "mizu_num";
	public static final String PREF_GIYA_NUM = "giya_num";
	public static final String PREF_TAKO_NUM = "tako_num";
	public static final String PREF_AKA_NUM = "aka_num";
	public static final String PREF_HANA_NUM = "hana_num";
	public static final String PREF_PURCHASED_GIYA = "purchased_giyaman";
	public static final String PREF_PURCHASED_TAKO = "purchased_tako";
	public static final String PREF_PURCHASED_AKA = "purchased_aka";
	public static final String PREF_PURCHASED_HANA = "purchased_hana";

	/**
	 * Index of the kind the user just changed, in MIZU/TAKO/GIYA/AKA/HANA order. Each update*Num
	 * sets it before calling subtractFromMaxKurageNum so that this kind is never the one reduced.
	 */
	int self_index;
	/**
	 * These indices must match the order of the num array in subtractFromMaxKurageNum. Note that
	 * TAKO is 1 and GIYA is 2, which is not the order in which the count fields are declared.
	 */
	static final int MIZU_INDEX = 0;
	static final int TAKO_INDEX = 1;
	static final int GIYA_INDEX = 2;
	static final int AKA_INDEX  = 3;
	static final int HANA_INDEX = 4;
	static final int NUM_INDEX  = 5;
	/**
	 * MAX_NUM bounds each single count (values cycle 1..8) and also the sum of all five. A fresh
	 * install starts with 8 mizu and 0 of every other kind.
	 */
	final int MAX_NUM = 8;
	int nMizuKurage=MAX_NUM;
	int nGiyamanKurage=0;
	int nTakoKurage   =0;
	int nAkaKurage    =0;
	int nHanaKurage   =0;
	/**
	 * In-memory copies of the purchase flags. The unlock* methods write them through to prefs, and
	 * onCreate reads them back.
	 */
	boolean purchasedGiya=false;
	boolean purchasedTako=false;
	boolean purchasedAka =false;
	boolean purchasedHana=false;
	
	/**
	 * Created during field initialisation on the main thread, so Runnables posted to it run on the
	 * UI thread. The share button's worker threads use it to touch the UI.
	 */
	Handler mProgressHandler = new Handler();
	ProgressDialog progress;

	public HorizontalScrollView storeScrollView;

    private SystemUiHider mSystemUiHider;

	/**
	 * Flags passed to {@link SystemUiHider#getInstance}.
	 */
	private static final int HIDER_FLAGS = 6;

	private static final boolean TOGGLE_ON_CLICK = true;

	static {
	    // The static initializer loads the native library when the class loads, before any native
	    // method below can be called.
	    System.loadLibrary("jh");
	}
	
	/**
	 * Hands all five counts to the renderer in one call, in mizu, giya, tako, aka, hana order.
	 */
	private static native void nativeSetKurage(int mizu, int giya, int tako, int aka, int hana);

	/**
	 * Tells native code that the clip with index n finished playing. makeSound registers this only
	 * for n <= 22.
	 */
	private static native void nativeSetBGMStopped(int n);
	static final int NUM_SOUND = 100;
	/**
	 * Holds one player slot per sound index. The array is static, so it outlives any single
	 * activity instance. makeSound fills slots 0..26, 31 and 32, while pauseSound, resumeSound and
	 * stopSound walk all 100 slots.
	 */
	static MediaPlayer mediaPlayer[] = new MediaPlayer[NUM_SOUND];


	
    //-------------------------------------------
    // In-App Billing
    //-------------------------------------------
    enum RequestedProduct{
    	/**
    	 * The product the user last tapped. It is set just before showBuyAllAlert and read by that
    	 * dialog's "No thanks" button and by the purchase listener's "Item Already Owned" branch.
    	 */
    	GIYAMAN,
    	TAKO,
    	AKA,
    	HANA,
    	ALLKURAGE,
    }
    /**
     * Stays null until the first tap on a locked kind.
     */
    RequestedProduct requestedProduct;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper mHelper;

    /**
     * Each unlock commits its own flag and redraws the lock images, so unlocking all four does
     * that work four times.
     */
    void unlockAll(){
		unlockGiyaman();
		unlockTako();
		unlockAka();
		unlockHana();
    }
    
    /**
     * Sets the flag, commits it synchronously so it survives a crash right after purchase, hides
     * the matching lock image and removes the banner. The other three unlock methods follow the
     * same steps.
     */
    void unlockGiyaman() {
    	purchasedGiya = true;
    	SharedPreferences app_preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	app_preferences.edit().putBoolean(PREF_PURCHASED_GIYA, purchasedGiya).commit();
    	updateLockImages();
    	hideBannerAd();
    }
    void unlockTako() {
    	purchasedTako = true;
    	SharedPreferences app_preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	app_preferences.edit().putBoolean(PREF_PURCHASED_TAKO, purchasedTako).commit();
    	updateLockImages();
    	hideBannerAd();
	}
    void unlockAka() {
    	purchasedAka = true;
    	SharedPreferences app_preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	app_preferences.edit().putBoolean(PREF_PURCHASED_AKA, purchasedAka).commit();
    	updateLockImages();
    	hideBannerAd();
    }
    void unlockHana() {
    	purchasedHana = true;
    	SharedPreferences app_preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	app_preferences.edit().putBoolean(PREF_PURCHASED_HANA, purchasedHana).commit();
    	updateLockImages();
    	hideBannerAd();
    }
    void hideBannerAd() {
		// GONE rather than INVISIBLE, so the layout reclaims the banner's space.
		findViewById(R.id.adViewContainer).setVisibility(View.GONE);
    }

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preferences object serves the unpack check, the first-launch seeding and the
		// count and flag restores below.
		SharedPreferences app_preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Let the action bar overlay the content
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY); 
		// Hide info bar on top
		android.app.ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		// The FEATURE_ACTION_BAR_OVERLAY request above must come before setContentView, because
		// Android throws if a window feature is requested after content is set.
		setContentView(R.layout.activity_fullscreen);

		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Declared final so the visibility listener below can show or hide this bar. Each of its
        // children also gets mDelayHideTouchListener.
        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        // Stored as a GLSurfaceView but cast back to MyGLSurfaceView by the share button, so the
        // layout view must be that subclass.
        mGLView = (MyGLSurfaceView)findViewById(R.id.glview);
        
		//-----------------------------
		// Facebook Ad
		//-----------------------------
	  	FacebookSdk.sdkInitialize(getApplicationContext());
		final RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
		AdSettings.addTestDevice("879e6e82-2144-40e0-aef1-22bd3e6e77ee");
		AdSettings.addTestDevice("b713927d-daff-4b92-856e-ff7c57db754d");
	    // On the Amazon build no IabHelper is created and mHelper stays null. Every purchase*
	    // method checks isAmazonApp before touching it, and onDestroy checks for null.
	    if (MyApplication.isAmazonApp()) { 
	    	setupApplicationSpecificOnCreate();
	    	setupIAPOnCreate();
	    	if (getPackageName().equals("dordatia.jellyfishheaven")){
	    	}
	    } else {
	    	// Setup billing
	        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	        // Setup finishes asynchronously and a failure is only logged. The buy buttons remain
	        // active either way.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	           public void onIabSetupFinished(IabResult result) {
	              if (!result.isSuccess()) {
	                 Log.d(TAG, "Problem setting up In-app Billing: " + result);
	              }
	           }
	        });
	    }
	    
	    //--------------------------------------------------
		//     unpack packed resource
		//--------------------------------------------------
	    String versionName = null;
		// If the package lookup fails, versionName stays null and is still used as the preference
		// key below.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    // Keying the flag by version name means a new app version unpacks again, while repeat
	    // launches of the same version skip the work.
	    boolean already_unpacked = app_preferences.getBoolean(versionName, false);
	    
	    SharedPreferences.Editor editor = app_preferences.edit();
	    // The zip is copied out of the APK into the data directory and then extracted next to
	    // itself. The flag is written only when unpackZip returns true, so a failed extraction is
	    // retried on the next launch.
	    if(!already_unpacked) {
			//
			// Unzip:
			//
			String path = getApplicationInfo().dataDir+"/";   // save dir
			// Passing skip_existing = false makes the copy delete and replace any earlier
			// assets.zip.
			copyFileFromAssets(this.getAssets(), "assets.zip", path, false);
			if(unpackZip(path, "assets.zip")) {
			    editor.putBoolean(versionName, true);
		    	editor.commit();
			}
		}
	    
	    
        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, findViewById(R.id.dummy_button), HIDER_FLAGS);
        mSystemUiHider.setup();
        // Shows or hides the control bar along with the system UI. Every time the UI becomes
        // visible, a hide is rescheduled 15 s later, and mHideRunnable carries it out only if
        // shouldHideUI is true.
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			// Cached values.
			int mControlsHeight;
			int mShortAnimTime;
			
	        @Override
	        public void onVisibilityChange(boolean visible) {
	            controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
	            
	            if(visible){
	            	delayedHide(AUTO_HIDE_DELAY_MILLIS);
	            }

	        }
	    });
        // Touching any control postpones auto-hide, so the bar does not vanish while it is being
        // used.
        for (int i = 0; i < ((ViewGroup) controlsView).getChildCount(); i++) {
            ((ViewGroup) controlsView).getChildAt(i).setOnTouchListener(mDelayHideTouchListener);
        }
		
        //---------------------
        //  Set up touch listeners for buttons
        //---------------------
		this.storeScrollView = (HorizontalScrollView) findViewById(R.id.storeScrollView);
		
		
        
        //--------------------------------------------------------------------------------
        //    Plus button
        //--------------------------------------------------------------------------------
        ImageButton plusButton = (ImageButton) findViewById(R.id.plusButton);
        plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing shouldHideUI makes any pending mHideRunnable do nothing while the store
				// is open. toggleUI sets it again.
				shouldHideUI=false;
				
				// Dims the scene with half-transparent black (alpha 128 of 255) behind the store
				// strip. hideStoreScrollView resets it to fully transparent.
				mGLView.setBackgroundColor(Color.argb(128,0,0,0));
				storeScrollView.setVisibility(View.VISIBLE);
				
				// Google Analytics
				Tracker tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("Store View");
				tracker.send(new HitBuilders.AppViewBuilder().build());
			}
		});

        //--------------------------------------------------------------------------------
        //   Share button
        //--------------------------------------------------------------------------------
        ImageButton shareButton = (ImageButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This thread does nothing but post to the main-thread handler, so the progress
				// dialog is created and shown on the UI thread.
				new Thread(new Runnable(){
					@Override
					public void run() {
						mProgressHandler.post(new Runnable(){
						    @Override public void run() {
						    	progress = new ProgressDialog(FullscreenActivity.this);
						    	progress.setMessage("Saving screenshot...");
						    	progress.show();
						    }
						});
					}
				}).start();
						
				
				((MyGLSurfaceView) mGLView).setShouldSaveScreenshot(true);
				// Polls once per second until the GL view reports the save finished. An interrupt
				// is only logged and polling continues. It then closes the dialog and posts the
				// toast to the UI thread.
				final Thread th = new Thread() {
					@Override
					public void run() {
						while(true){
							try {
								sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if(((MyGLSurfaceView) mGLView).didFinishSaveScreenshot()){
								break;
							}
						}

						// This null check covers the case where the posted Runnable had not yet
						// created the dialog.
						if(progress!=null){
							progress.dismiss(); 
						}
						mProgressHandler.post(new Runnable(){
						    @Override public void run() {
						    	Toast.makeText(FullscreenActivity.this, "Saved screenshot to the gallery.", Toast.LENGTH_LONG).show();
						    }
						});
					}
				};
				th.start();
			}
		});

        //--------------------------------------------------------------------------------
        //   Info button
        //--------------------------------------------------------------------------------
        ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Not now" is wired as the positive button and does nothing. "Love it!" is the
				// negative button and opens the app's store listing.
				new AlertDialog.Builder(FullscreenActivity.this)
						.setTitle("Rate us!")
						.setMessage("Like Jellyfish Heaven?")
						.setPositiveButton("Not now",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								})
						.setNegativeButton("Love it!",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										final String appName = getPackageName();
										if (MyApplication.isAmazonApp()) {
											try {
												startActivity(
														new Intent(Intent.ACTION_VIEW,
																Uri.parse("amzn://apps/android?s=" + appName)));
											} catch (ActivityNotFoundException anfe) {
											}
								        } else {
											try {
												startActivity(
														new Intent(Intent.ACTION_VIEW, 
																Uri.parse("market://details?id=" + appName)));
											} catch (ActivityNotFoundException anfe) {
												startActivity(
														new Intent(Intent.ACTION_VIEW,
																Uri.parse("https://play.google.com/store/apps/details?id="
																		+ appName)));
											}
								        }
									}
								}).setCancelable(true).create().show();

			}
		});
		
        //--------------------------------------------------------------------------------
        // Mizu button
        //--------------------------------------------------------------------------------
        if(app_preferences.getInt(PREF_MIZU_NUM, -1) == -1) {
        	// A -1 mizu count means nothing was ever saved, so this is a first launch. The
        	// defaults are seeded as 8 mizu and 0 of the other kinds, matching MAX_NUM.
        	editor.putInt(PREF_MIZU_NUM, MAX_NUM);
        	editor.putInt(PREF_GIYA_NUM, 0);
        	editor.putInt(PREF_TAKO_NUM, 0);
        	editor.putInt(PREF_AKA_NUM , 0);
        	editor.putInt(PREF_HANA_NUM, 0);
        	editor.commit();
        }
        // The defaults here match the seeded values. updateAllKurageNum then pushes the counts to
        // native code and the labels, and writes them back to prefs.
        nMizuKurage  = app_preferences.getInt(PREF_MIZU_NUM, MAX_NUM); 
        nGiyamanKurage = app_preferences.getInt(PREF_GIYA_NUM, 0); 
        nTakoKurage  = app_preferences.getInt(PREF_TAKO_NUM, 0); 
        nAkaKurage   = app_preferences.getInt(PREF_AKA_NUM, 0) ; 
        nHanaKurage  = app_preferences.getInt(PREF_HANA_NUM, 0); 
        updateAllKurageNum();

        
        // The icon and the number label of each kind share one handler, so tapping either one
        // bumps the same count.
        final ImageButton mizuButton    = (ImageButton) findViewById(R.id.mizuButton);
		final Button      mizuNumButton = (Button)      findViewById(R.id.mizuNumButton);
        mizuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateMizuNum();
			}
		});
        mizuNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateMizuNum();
			}
		});
        

        //--------------------------------------------------------------------------------
        //  Giyaman button
        //--------------------------------------------------------------------------------							
        final ImageButton giyamanButton    = (ImageButton) findViewById(R.id.giyamanButton);
		final Button      giyamanNumButton = (Button)      findViewById(R.id.giyamanNumButton);
        // While giyaman is not purchased, this tap opens the buy dialog instead of changing the
        // count. The same holds for tako, aka and hana.
        giyamanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateGiyaNum();
			}
		});
        giyamanNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateGiyaNum();
			}
		});
        
        //--------------------------------------------------------------------------------
        //  Tako button
        //--------------------------------------------------------------------------------							
        final ImageButton takoButton    = (ImageButton) findViewById(R.id.takoButton);
		final Button      takoNumButton = (Button)      findViewById(R.id.takoNumButton);
        takoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTakoNum();
			}
		});
        takoNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTakoNum();
			}
		});
        
        //--------------------------------------------------------------------------------
        //  Aka button
        //--------------------------------------------------------------------------------							
        final ImageButton akaButton    = (ImageButton) findViewById(R.id.akaButton);
		final Button      akaNumButton = (Button)      findViewById(R.id.akaNumButton);
        akaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAkaNum();
			}
		});
        akaNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAkaNum();
			}
		});
        
        
        //--------------------------------------------------------------------------------
        //  Hana button
        //--------------------------------------------------------------------------------							
        final ImageButton hanaButton    = (ImageButton) findViewById(R.id.hanaButton);
		final Button      hanaNumButton = (Button)      findViewById(R.id.hanaNumButton);
        hanaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateHanaNum();
			}
		});
        hanaNumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateHanaNum();
			}
		});
        
        //
        // Initialize purchases:
        //
		purchasedGiya = app_preferences.getBoolean(PREF_PURCHASED_GIYA, false);
		purchasedTako = app_preferences.getBoolean(PREF_PURCHASED_TAKO, false);
		purchasedAka  = app_preferences.getBoolean(PREF_PURCHASED_AKA , false);
		purchasedHana = app_preferences.getBoolean(PREF_PURCHASED_HANA, false);
        // The flags are restored before the lock images are drawn. updateLockImages already hides
        // the banner whenever any flag is true.
        updateLockImages();
        
        if(purchasedGiya || purchasedTako || purchasedAka || purchasedHana){
        	hideBannerAd();
        }
	}

    /**
     * lockImage0 to lockImage3 correspond to giyaman, tako, aka and hana. An unpurchased kind
     * shows its lock. Any purchased kind hides the banner, and nothing here shows the banner
     * again.
     */
    void updateLockImages() {
		if(purchasedGiya){
			findViewById(R.id.lockImage0).setVisibility(View.GONE);
			hideBannerAd();
		}
		else{
			findViewById(R.id.lockImage0).setVisibility(View.VISIBLE);
		}
		if(purchasedTako){
			findViewById(R.id.lockImage1).setVisibility(View.GONE);
			hideBannerAd();
		}
		else{
			findViewById(R.id.lockImage1).setVisibility(View.VISIBLE);
		}
		if(purchasedAka){
			findViewById(R.id.lockImage2).setVisibility(View.GONE);
			hideBannerAd();
		}
		else{
			findViewById(R.id.lockImage2).setVisibility(View.VISIBLE);
		}
		if(purchasedHana){
			findViewById(R.id.lockImage3).setVisibility(View.GONE);
			hideBannerAd();
		}
		else{
			findViewById(R.id.lockImage3).setVisibility(View.VISIBLE);
		}
	}
	
	int allKurageNum(){
		// updateMizuNum and the other update*Num methods compare this sum against MAX_NUM after
		// each bump.
		return nMizuKurage + nGiyamanKurage + nTakoKurage + nAkaKurage + nHanaKurage;
	}
	void updateAllKurageNum(){
        // This is the single place that syncs the counts to the native renderer, the on-screen
        // labels and prefs. Every count change ends with a call to it.
        final Button      mizuNumButton    = (Button) findViewById(R.id.mizuNumButton);
        final Button      giyamanNumButton = (Button) findViewById(R.id.giyamanNumButton);
        final Button      takoNumButton    = (Button) findViewById(R.id.takoNumButton);
        final Button      akaNumButton     = (Button) findViewById(R.id.akaNumButton);
        final Button      hanaNumButton    = (Button) findViewById(R.id.hanaNumButton);
        nativeSetKurage(nMizuKurage, nGiyamanKurage, nTakoKurage, nAkaKurage, nHanaKurage);
        mizuNumButton   .setText(Integer.toString(nMizuKurage));
        giyamanNumButton.setText(Integer.toString(nGiyamanKurage));
        takoNumButton   .setText(Integer.toString(nTakoKurage));
        akaNumButton    .setText(Integer.toString(nAkaKurage));
        hanaNumButton   .setText(Integer.toString(nHanaKurage));
        
        // Save preference:
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_MIZU_NUM, nMizuKurage).commit();        	
        // Each count is committed separately, which means five synchronous disk writes per change.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_GIYA_NUM, nGiyamanKurage).commit();        	
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_TAKO_NUM, nTakoKurage).commit();        	
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_AKA_NUM , nAkaKurage).commit();        	
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_HANA_NUM, nHanaKurage).commit();        	
	}
	
	/**
	 * Reduces the largest count among the other kinds by one. Ties go to the lowest index, because
	 * the comparison is a strict >. A bump raises the total by at most one, so a single
	 * subtraction brings it back to MAX_NUM. Example: mizu 8 and others 0, the user taps purchased
	 * tako, so tako becomes 1 and the total is 9. Skipping index 1, the largest other count is
	 * mizu at index 0, so mizu drops to 7 and the total returns to 8.
	 */
	void subtractFromMaxKurageNum(){
		// Search for which one has max number, other than the one just changed:
		final int num[] = {nMizuKurage, nTakoKurage, nGiyamanKurage, nAkaKurage, nHanaKurage};
		int max_val   = -1;
		int max_index = -1;
		for(int i=0; i<NUM_INDEX; i++){
			// With no negative counts, every num[i] beats -1, so max_index always ends up pointing
			// at some other kind.
			if(     i!=self_index && num[i]>max_val){
				max_val   = num[i];
				max_index = i;
			}
		}
		// subtract:
		switch(max_index){
		case MIZU_INDEX: nMizuKurage   --;break;
		case TAKO_INDEX: nTakoKurage   --;break;
		case GIYA_INDEX: nGiyamanKurage--;break;
		case AKA_INDEX : nAkaKurage    --;break;
		case HANA_INDEX: nHanaKurage   --;break;
		}
	}
	
	/**
	 * "Sure!" switches the request to the ALLKURAGE bundle and starts that purchase. "No thanks"
	 * buys the single product already stored in requestedProduct. The dialog is not cancelable, so
	 * the user must pick one of the two.
	 */
	void showBuyAllAlert(){
		new AlertDialog.Builder(FullscreenActivity.this)
		.setTitle("Unlock ALL Jellyfishes?")
		.setMessage("Would you like to unlock ALL jellyfishes at a HUGE discount?")
		.setPositiveButton("Sure!",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestedProduct = RequestedProduct.ALLKURAGE;
				purchaseAll();
			}
		})
		.setNegativeButton("No thanks",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Buy a single product:
			    if(requestedProduct == RequestedProduct.GIYAMAN){
			    	purchaseGiyaman();
			    }
			    else if(requestedProduct == RequestedProduct.TAKO){
			    	purchaseTako();
			    }
			    else if(requestedProduct == RequestedProduct.AKA){
			    	purchaseAka();
			    }
			    else if(requestedProduct == RequestedProduct.HANA){
			    	purchaseHana();
			    }
			}
		})
		.setCancelable(false).create().show();
	}
	
	/**
	 * Mizu needs no purchase. Its count cycles 1..MAX_NUM, and wrapping from 8 to 1 lowers the
	 * total. Example: mizu 3 and giya 5, a tap makes mizu 4 and the total 9, so giya, the largest
	 * other count, drops to 4.
	 */
	void updateMizuNum(){
		nMizuKurage++;
		if(nMizuKurage > MAX_NUM){
			nMizuKurage=1;
		}
		self_index = MIZU_INDEX;
		if(allKurageNum() > MAX_NUM){
			subtractFromMaxKurageNum();
		}	
    	updateAllKurageNum();
	}

	void purchaseAll(){
        // MyApplication.getSku maps the product name to the SKU actually used in the store.
        String sku = MyApplication.getSku("allkurage");
        if (!MyApplication.isAmazonApp()) {
        	// Request code 10001 is the code IabHelper expects back in onActivityResult. The
        	// payload string "allkurage" lets the listener identify test purchases. The Amazon
        	// build does nothing here.
        	mHelper.launchPurchaseFlow(this, sku, 10001, mPurchaseFinishedListener, "allkurage");
        }
	}
	void purchaseGiyaman(){
        String sku = MyApplication.getSku("giyamankurage");
        if (!MyApplication.isAmazonApp()) {
        	mHelper.launchPurchaseFlow(this, sku, 10001, 
        			mPurchaseFinishedListener, "giyaman");
        }
	}
	/**
	 * Each time giyaman is bumped it cycles 1..MAX_NUM, and then the total is rebalanced like
	 * mizu's.
	 */
	void updateGiyaNum(){
		if(!purchasedGiya){
	    	requestedProduct = RequestedProduct.GIYAMAN;
	    	showBuyAllAlert();	
		}
		else{
			nGiyamanKurage++;
			if(nGiyamanKurage > MAX_NUM){
				nGiyamanKurage=1;
			}
			// Set before subtractFromMaxKurageNum so giyaman itself is never the count that gets
			// reduced.
			self_index = GIYA_INDEX;
			if(allKurageNum() > MAX_NUM){
				subtractFromMaxKurageNum();
			}	
			updateAllKurageNum();
		}
	}

	void purchaseTako() {
        String sku = MyApplication.getSku("takokurage");
        if (!MyApplication.isAmazonApp()) {
            // The developer payload "tako" is what the listener checks when the test SKU comes
            // back.
            mHelper.launchPurchaseFlow(this, sku, 10001, 
               mPurchaseFinishedListener, "tako");
        }
	}
	/**
	 * Same flow as updateGiyaNum, but for tako and TAKO_INDEX.
	 */
	void updateTakoNum(){
		if(!purchasedTako){
		    requestedProduct = RequestedProduct.TAKO;
		    showBuyAllAlert();
		}
		else{
			nTakoKurage++;
			if(nTakoKurage > MAX_NUM){
				nTakoKurage=1;
			}	
			self_index = TAKO_INDEX;
			if(allKurageNum() > MAX_NUM){
				subtractFromMaxKurageNum();
			}			
			updateAllKurageNum();
		}
	}

	void purchaseAka() {
        String sku = MyApplication.getSku("akakurage");
        if (!MyApplication.isAmazonApp()) {
        	mHelper.launchPurchaseFlow(this, sku, 10001, 
        			mPurchaseFinishedListener, "aka");
        }
	}
	/**
	 * Same flow as updateGiyaNum, but for aka and AKA_INDEX.
	 */
	void updateAkaNum(){
		if(!purchasedAka){
	    	requestedProduct = RequestedProduct.AKA;
	    	showBuyAllAlert();
		}
		else{
			nAkaKurage++;
			if(nAkaKurage > MAX_NUM){
				nAkaKurage=1;
			}	
			self_index = AKA_INDEX;
			if(allKurageNum() > MAX_NUM){
				subtractFromMaxKurageNum();
			}			
			updateAllKurageNum();
		}
	}
	
	void purchaseHana() {
        // The product name here is "hanagasakurage", while the payload and enum use "hana".
        String sku = MyApplication.getSku("hanagasakurage");
        if (!MyApplication.isAmazonApp()) {
        	mHelper.launchPurchaseFlow(this, sku, 10001, 
        			mPurchaseFinishedListener, "hana");
        }
	}
	/**
	 * Same flow as updateGiyaNum, but for hana and HANA_INDEX.
	 */
	void updateHanaNum(){
		if(!purchasedHana){
	    	requestedProduct = RequestedProduct.HANA;
	    	showBuyAllAlert();
		}
		else{
			nHanaKurage++;
			if(nHanaKurage > MAX_NUM){
				nHanaKurage=1;
			}	
			self_index = HANA_INDEX;
			if(allKurageNum() > MAX_NUM){
				subtractFromMaxKurageNum();
			}			
			updateAllKurageNum();
		}
	}

	
	/**
	 * Public entry point that re-enables auto-hide and then flips the system UI. When the UI
	 * shows, the visibility listener schedules the next hide.
	 */
	public void toggleUI(){
		shouldHideUI=true;
        mSystemUiHider.toggle();
	}

	/**
	 * Touch listener to use for in-layout UI controls to delay hiding the
	 * system UI. This is to prevent the jarring behavior of controls going away
	 * while interacting with activity UI.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			delayedHide(AUTO_HIDE_DELAY_MILLIS);
			// Returning false lets the touch continue to the control's own click handling.
			return false;
		}
	};

	Handler mHideHandler = new Handler();
	private static final boolean AUTO_HIDE = true;

	/**
	 * The number of milliseconds to wait after user interaction before
	 * hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 15000;
	/**
	 * Static, so the value is shared across activity instances. The plus button clears it and
	 * toggleUI sets it.
	 */
	private static boolean shouldHideUI=false;
	
	/**
	 * Runs after the delay set by delayedHide and hides the system UI only when shouldHideUI is
	 * true.
	 */
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (shouldHideUI) {
				mSystemUiHider.hide();
			}
		}
	};
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The hide runs 100 ms after creation, and takes effect only if shouldHideUI is already
		// true by then.
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		delayedHide(100);
	}

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		// Cancelling first makes each call restart the countdown, so calls never stack into
		// several hides.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	/**
	 * Players that are playing are paused and kept so they can resume. Idle or finished players
	 * are released and their slots cleared, so resumeSound restarts only the paused ones.
	 */
	public void pauseSound() {
		for(int i=0; i<NUM_SOUND; i++){
			if(mediaPlayer[i]!=null && mediaPlayer[i].isPlaying()){
				mediaPlayer[i].pause();				
			}
			else{
				if(mediaPlayer[i]!=null) mediaPlayer[i].release();
				mediaPlayer[i]=null;
			}
		}
	}
	public void resumeSound() {
		for(int i=0; i<NUM_SOUND; i++){
			if(mediaPlayer[i]!=null){
				// Every slot still occupied after pauseSound is a paused player, so start()
				// continues it from where it stopped.
				mediaPlayer[i].start();				
			}
		}
	}

	private GLSurfaceView mGLView;

	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // The GL view must be paused and resumed together with the activity so its render thread
	    // stops and restarts.
	    mGLView.onPause();
		//
		// Facebook Ad
		//
		AppEventsLogger.deactivateApp(this);
		
		// Pause sound
		pauseSound();
		
		//--------------------------------
		// Amazon In App Purchase
		//--------------------------------
		if(MyApplication.isAmazonApp()){
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    mGLView.onResume();
		//
		// Facebook Ad
		//	
		AppEventsLogger.activateApp(this);

		// Resume sound
		resumeSound();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// mHelper is null on the Amazon build, which never creates it.
		if(mHelper!=null){
			mHelper.dispose();
		}
		mHelper=null;
	}
	
	/**
	 * A 16 KiB buffer for asset copies.
	 */
	static final int BUFFER_SIZE  = 1024*16;

	/**
	 * Copies one asset into dst_path under the asset's base name and creates the directory if
	 * needed. On any exception the error is logged and the partial output is deleted. Both a
	 * successful copy and a skip increment processedNumOfFile.
	 */
	private static void copyFileFromAssets(AssetManager am, String asset_path, String dst_path, boolean skip_existing){

		// Create dir:
		File d = new File(dst_path);
		if(d.exists() == false) {
			d.mkdirs();
		}
		// Example: asset "assets.zip" with dst "<dataDir>/" gives "<dataDir>//assets.zip". File
		// normalizes the doubled separator, so the result is "<dataDir>/assets.zip".
		File output_file = new File(dst_path + "/" + new File(asset_path).getName());

		// Copy:
		try{
			// With skip_existing set, an existing output is kept and still counted as processed.
			if(output_file.exists()==true && skip_existing ==true){
				processedNumOfFile++;
				return;
			}
			if(output_file.exists()==true){
				output_file.delete();
			}
			InputStream  is  = am.open(asset_path);
			OutputStream out = new FileOutputStream(output_file);

			int size;
			byte[] b = new byte[BUFFER_SIZE];
			while ((size = is.read(b)) != -1) {
				out.write(b,0,size);
			}
			is.close();
			out.flush();
			out.close();
			
			processedNumOfFile++;
		}
		catch (Exception e) {
			Log.e(TAG, "Exception in copyFileFromAssets() of "+output_file.toString(), e);
			// Removes any partial file, so a failed copy leaves nothing for unpackZip to open.
			output_file.delete();
		}
	}

	/**
	 * A counter shared by copyFileFromAssets and unpackZip. unpackZip resets it to 0 and then
	 * counts every entry, directories included.
	 */
	static int processedNumOfFile=0;
	/**
	 * Streams each zip entry from pathRoot+zipname to pathRoot+entry name, and creates directories
	 * for directory entries. It returns false on the first IOException, leaving files already
	 * written in place, and returns true once every entry is done.
	 */
	public static boolean unpackZip(String pathRoot, String zipname)
	{      
		InputStream is;
		ZipInputStream zis;
		
		String filename;
		try 
		{
			is = new FileInputStream(pathRoot + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			ZipFile zipFile = new ZipFile (pathRoot+zipname);
			
			processedNumOfFile = 0;
			// getNextEntry returns null after the last entry, which ends the loop.
			while ((ze = zis.getNextEntry()) != null) 
			{
				filename = ze.getName();

				processedNumOfFile++;

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(pathRoot + filename);
					fmd.mkdirs();
					continue;
				}

				// Write the entry to a file
				FileOutputStream fout = new FileOutputStream(pathRoot + filename);

				while ((count = zis.read(buffer)) != -1) 
				{
					fout.write(buffer, 0, count);             
				}

				fout.close();               
				zis.closeEntry();
			}

			zis.close();
			zipFile.close();
		} 
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Stops and releases every player and clears all slots, then shows a toast through the
	 * application context. Because it does not use an activity, it can run from static code.
	 */
	public static void stopSound(){
		// Stop all other sound:
		for(int i=0; i< NUM_SOUND; i++){
			if(mediaPlayer[i]!= null && mediaPlayer[i].isPlaying()){
				mediaPlayer[i].stop();	
			}
			if(mediaPlayer[i]!= null) mediaPlayer[i].release();
			mediaPlayer[i] = null;
		}
		
		String text = "Music stopped. Double tap to play.";
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(MyApplication.getAppContext(), text, duration);
		toast.show();
	}
	
	/**
	 * Maps a sound index to a raw resource. Unmapped indices, such as 27 to 30, leave resid at -1
	 * and do nothing. Replaying an index releases that slot's old player first, so each index
	 * holds at most one player.
	 */
	public static void makeSound(final int n){
		int resid=-1;
		switch (n) {
		case  0: resid=R.raw.tamhe01;        break;
		case  1: resid=R.raw.tamhe02;        break;
		case  2: resid=R.raw.tamhe06;        break;
		case  3: resid=R.raw.tamhe07;        break;
		case  4: resid=R.raw.tamhe08rm;      break;
		case  5: resid=R.raw.tammb05;        break;
		case  6: resid=R.raw.tammb06;        break;
		case  7: resid=R.raw.tammb09;        break;
		case  8: resid=R.raw.org06;          break;
		case  9: resid=R.raw.org08;          break;
		case 10: resid=R.raw.org09;          break;
		case 11: resid=R.raw.org18;          break;
		case 12: resid=R.raw.org19;          break;
		case 13: resid=R.raw.org21;          break;
		case 14: resid=R.raw.org23;          break;
		case 15: resid=R.raw.tamhe12;        break;
		case 16: resid=R.raw.tamsp13;        break;
		case 17: resid=R.raw.tamsugisa;      break;
		case 18: resid=R.raw.org13;          break;
		case 19: resid=R.raw.et;  		     break;
		case 20: resid=R.raw.hakuhs;		 break;
		case 21: resid=R.raw.hitoriame;		 break;
		case 22: resid=R.raw.madoka;		 break;
		case 23: resid=R.raw.tam_y06;		 break;
		case 24: resid=R.raw.gokagetu_s;	 break;
		case 25: resid=R.raw.kyoumei_s;		 break;
		case 26: resid=R.raw.umi_s;		     break;
		case 31: resid=R.raw.decide12;  	 break;
		case 32: resid=R.raw.decide11;  	 break;
		}
		if(resid>=0){
			// Delete:
			if(mediaPlayer[n]!=null){
		        	mediaPlayer[n].release();
		        	mediaPlayer[n]=null;
			}
			
			Uri uri = Uri.parse("android.resource" + "://" + "dordatia.jellyfishheaven" + "/" + resid);
			mediaPlayer[n] = new MediaPlayer();
			// Only indices 0..22 report completion to native code. Indices 23..26, 31 and 32 play
			// without that callback.
			if(n <= 22){
				mediaPlayer[n].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						nativeSetBGMStopped(n);
					}
				});
			}
			try {
				mediaPlayer[n].setDataSource(MyApplication.getAppContext(), uri);
				// prepare() is synchronous and blocks the calling thread until the clip is ready.
				mediaPlayer[n].prepare();
				mediaPlayer[n].start();
			} catch (IOException e) {
				// The exception is only logged, and the unprepared player stays in its slot.
				e.printStackTrace();
			}
			
		}
	}

    private void setupApplicationSpecificOnCreate(){
    }

    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    // Amazon In App Purchase
    ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    private void setupIAPOnCreate(){
    }

	/**
	 * The flag becomes true only when the product is available and the user already owns it.
	 * Unlike unlockTako, this method neither writes prefs nor hides the banner directly, although
	 * updateLockImages hides it when the flag is true.
	 */
	public void setTakoKurageAvailbility(final boolean productAvailable, final boolean userAlreadyPurchased){
			if(productAvailable){
				if(userAlreadyPurchased){
					purchasedTako=true;
				}
				else{
					purchasedTako=false;
				}
			}
			else {
				purchasedTako=false;
			}
        	updateLockImages();
	}
	/**
	 * Same rule as the tako version, applied to giyaman.
	 */
	public void setGiyamanKurageAvailbility(final boolean productAvailable, final boolean userAlreadyPurchased){
			if(productAvailable){
				if(userAlreadyPurchased){
					purchasedGiya=true;
				}
				else{
					purchasedGiya=false;
				}
			}
			else {
				purchasedGiya=false;
			}
        	updateLockImages();
	}
	/**
	 * Same rule as the tako version, applied to aka.
	 */
	public void setAkaKurageAvailbility(final boolean productAvailable, final boolean userAlreadyPurchased){
			if(productAvailable){
				if(userAlreadyPurchased){
					purchasedAka=true;
				}
				else{
					purchasedAka=false;
				}
			}
			else {
				purchasedAka=false;
			}
        	updateLockImages();
	}
	/**
	 * Same rule as the tako version, applied to hana.
	 */
	public void setHanaKurageAvailbility(final boolean productAvailable, final boolean userAlreadyPurchased){
			if(productAvailable){
				if(userAlreadyPurchased){
					purchasedHana=true;
				}
				else{
					purchasedHana=false;
				}
			}
			else {
				purchasedHana=false;
			}
        	updateLockImages();
	}

	// Callback for when a purchase is finished
	{
			// This instance initializer runs before the constructor body, so the listener exists
			// before onCreate and any purchase call. A failure whose message contains "Item
			// Already Owned" unlocks whatever requestedProduct names. Any other failure queries
			// the inventory synchronously and restores what it finds. Success matches the SKU, and
			// for the test SKU it falls back to the payload given to launchPurchaseFlow.
			mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		   public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		   {
	      // A null purchase is handled the same way as a failed result.
	      if (result.isFailure() || purchase==null) {
	    	  Log.d(TAG, "Error purchasing: " + result);
	    	  if(result.getMessage().contains("Item Already Owned")){
	    		  // Although the item was already owned, just unlock it:
	    		  if(requestedProduct == RequestedProduct.GIYAMAN){
	    			  unlockGiyaman();
	    		  }
	    		  else if(requestedProduct == RequestedProduct.TAKO){
	    			  unlockTako();
	    		  }
	    		  else if(requestedProduct == RequestedProduct.AKA){
	    			  unlockAka();
	    		  }
	    		  else if(requestedProduct == RequestedProduct.HANA){
	    			  unlockHana();
	    		  }
	    		  else if(requestedProduct == RequestedProduct.ALLKURAGE) {
	    			  unlockAll();
	    		  }
	    	  }
	    	  else{
	    		  // Other error: query the inventory and restore what was bought
				   try {
					   // Any IabException thrown here is caught below and only logged, leaving the
					   // flags unchanged.
					   Inventory inv = mHelper.queryInventory(false, null);

	    		       // The bundle is restored and confirmed with a dialog only when the bundle
	    		       // was the requested product. Otherwise each single product found is
	    		       // unlocked independently.
	    		       if(requestedProduct == RequestedProduct.ALLKURAGE && inv.hasPurchase("allkurage")){
	    		    	   // Check if user bought all kurage, and restore the state:
	    		    	   unlockAll();
	    		    	   AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
	    		    	   AlertDialog dialog = builder.setTitle("Unlocked all jellyfishes!")
	    		    	   .setMessage("We restored your purchases. Thank you for your support!")
	    		    	   .setCancelable(true)
	    		    	   .create();
	    		    	   dialog.show();
	    		       }
	    		       else{
		    	    	   // Check if user bought each kurage, and restore the state:
							if(inv.hasPurchase("giyamankurage")){
								unlockGiyaman();
							}
							if(inv.hasPurchase("takokurage")){
								unlockTako();
							}
							if(inv.hasPurchase("akakurage")){
								unlockAka();
							}
							if(inv.hasPurchase("hanagasakurage")){
								unlockHana();
							}
		    	    	   }
				   } catch (IabException e) {
						Log.d("IAB error", e.getLocalizedMessage());
				   }
	    	  }
	      }
	      else if (purchase.getSku().equals(MyApplication.getSku("giyamankurage"))) {
	         // give user access to premium content and update the UI
	    	  unlockGiyaman();
	      }
	      else if (purchase.getSku().equals(MyApplication.getSku("takokurage"))) {
	         // give user access to premium content and update the UI
	    	  unlockTako();
	      }
	      else if (purchase.getSku().equals(MyApplication.getSku("akakurage"))) {
	         // give user access to premium content and update the UI
	    	  unlockAka();
	      }
	      else if (purchase.getSku().equals(MyApplication.getSku("hanagasakurage"))) {
	         // give user access to premium content and update the UI
	    	  unlockHana();
	      }
	      else if (purchase.getSku().equals(MyApplication.getSku("allkurage"))) {
	    	  unlockAll();
	      }
	      else if (purchase.getSku().equals("android.test.purchased")) {
	    	if(purchase.getDeveloperPayload().equals("giyaman")){
		        unlockGiyaman();
	    	}
	    	else if(purchase.getDeveloperPayload().equals("tako")){
		        unlockTako();
	    	}
	    	else if(purchase.getDeveloperPayload().equals("aka")){
		        unlockAka();
	    	}
	    	else if(purchase.getDeveloperPayload().equals("hana")){
		        unlockHana();
	    	}
	    	else if(purchase.getDeveloperPayload().equals("allkurage")){
	  			unlockAll();
	    	}
	      }
	   }
	};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Every result is logged before it is dispatched.
	   Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	
	   // Pass on the activity result to the helper for handling
	   if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	       // not handled, so handle it ourselves
	       super.onActivityResult(requestCode, resultCode, data);
	   } else {
	      Log.d(TAG, "onActivityResult handled by IABUtil.");
	   }

	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open store overlay, and only otherwise performs the normal back
		// action.
		if(storeScrollView.getVisibility()==View.VISIBLE){
			hideStoreScrollView();
		}
		else{
			super.onBackPressed();
		}
	}
	
	public void hideStoreScrollView(){
		// INVISIBLE keeps the layout space of the store strip. The dim is removed, but
		// shouldHideUI keeps whatever value it had.
		storeScrollView.setVisibility(View.INVISIBLE);
		mGLView.setBackgroundColor(Color.argb(0,0,0,0));
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    if (MyApplication.isAmazonApp()) {
	    }
	}

	public void showMessage(final String message){
		// A long toast tied to this activity, unlike the application-context toast in stopSound.
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
}
