/*
 * Runs the account start screen: it inflates a layout found by resource name, hides parts of it
 * according to optional integer string resources, and wires buttons for fast account creation,
 * registration, account login and four social sign-ins. Every sign-in button is gated by the
 * agreement switch through OnToggleAgreementCheck. Each provider handler reports back through a
 * listener, and the matching login method then sends its credentials to the account server on an
 * XlWebDataAsynTask. A status "1" reply is stored through XlAccountAPI's static setters; when
 * XlAccountAPI.m_Inst exists, its listeners are notified and the activity finishes. Registration
 * and login run as child activities, and a successful result from them also closes this screen.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrovel.sdk.XlWebDataAsynTask.OnLoginTaskListener;
import com.dalrovel.sdk.XlWebDataAsynTask.eMethodType;
import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.FacebookHandler;
import com.dalrovel.sdk.ibridge.FacebookHandler.OnEventListener;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.GooglePlusHandler;
import com.dalrovel.sdk.ibridge.JFBAppEvent;
import com.dalrovel.sdk.ibridge.LineSDK;
import com.dalrovel.sdk.ibridge.TwitterSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlStartupActivity extends Activity
{
	//define
	final String TAG="XlStartupActivity";
		
	//variable
	Button m_pkFastLoginButton;
	Button m_pkRegisterButton;
	Button m_pkLoginButton;	
	/**
	 * Mirror of the agreement switch, read by OnToggleAgreementCheck before any sign-in starts; it
	 * is written only in onCreate and in the switch's touch listener, so code that toggled the
	 * switch any other way would leave it out of step.
	 */
	boolean m_bisChecked;
    
    //member
    Activity mThisActivity;
    /**
     * Provider handlers, each created in onCreate, given its button from this layout and a
     * listener that calls back into this activity; onActivityResult forwards every result to each
     * of them.
     */
    FacebookHandler m_FacebookHandler;
    GooglePlusHandler m_GooglePlusHandler;
    TwitterSDK m_Twitter;
    LineSDK m_Line;
	/**
	 * Root view inflated from the x_startup layout; the back button is looked up through it rather
	 * than through the activity.
	 */
	View mView;
	/**
	 * Replaces the base context with the one XlUtil.setLanguage builds from the saved language;
	 * doing it here, before onCreate inflates anything, means the layouts and strings below are
	 * resolved through that context.
	 */
	@Override
	protected void attachBaseContext(Context newBase)  
	{  
	    super.attachBaseContext(XlUtil.setLanguage(newBase, XlUtil.loadLanguage(newBase)));
	}
	//----------------------------------------------------------------------------------
	//auto-resize
	int m_nAutoLayoutOH=0;
	/**
	 * Auto-resize state: m_nAutoLayoutOH is one row's height, taken from the fast login button's
	 * layout params, and m_nAutoLayoutOffset is that height times the number of hidden sections,
	 * subtracted from the background cover's height in onCreate.
	 */
	int m_nAutoLayoutOffset=0;
	/**
	 * Maximum height of the centre scroll view in density-independent units; it is multiplied by
	 * XlUtil.getDensity, so at a density of 2.0 the cap is (int)(2.0*163) = 326 pixels.
	 */
	final int SCROLL_MAX_HEIGHT=163;

	/**
	 * Builds the screen in a fixed order: inflate, hide sections from resource flags, shrink the
	 * background by the hidden rows, cap the scroll view, then attach click handlers and provider
	 * listeners; the shrink step depends on flag values computed earlier in this method.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate");
        
		// Keeps the display awake while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      
      
        // The layout is found by name at runtime, so a layout named x_startup must exist in the
        // app's resources; mView keeps the inflated root.
        int layout_id = XlUtil.GetResourseIdByName(this, "layout", "x_startup");      
        mView=getLayoutInflater().inflate(layout_id, null);
        setContentView(mView);
        
        mThisActivity=this;
        
        //----------------------------------------------------------------------------------
        //set layout type
        int type=XlUtil.GetResourseIdByName(this, "string", "xllogin_layout_type");
        // Each layout flag follows the same pattern: the variable first holds the resource id, and
        // only when that id is non-zero is it replaced by the integer parsed from the string; when
        // the lookup gives 0 the variable stays 0, so the later ==1 tests fail and the section
        // stays visible.
        if(type!=0)
        {
        	// The string must hold a plain integer; Integer.parseInt throws NumberFormatException
        	// otherwise, and nothing in onCreate catches it.
        	type=Integer.parseInt(getResources().getString(type));
        	Log.d(TAG, "xllogin_layout_type "+type);
        	
        	// Only the value 1 hides the section; any other integer leaves it shown.
        	if(type==1)
        	{
        		//hide login layout
       			LinearLayout layout = (LinearLayout)findViewById( getResources().getIdentifier("xlloginlayout", "id", getPackageName() ) );
                layout.setVisibility(View.GONE);
        	}
        }
        
        
        int hideFastLogin=XlUtil.GetResourseIdByName(this, "string", "xlhide_fast_login");
        if(hideFastLogin!=0)
        {
        	hideFastLogin=Integer.parseInt(getResources().getString(hideFastLogin));
        	Log.d(TAG, "xlhide_fast_login "+hideFastLogin);
        	
        	// The fast login button is looked up even when it stays visible, because its height is
        	// the unit for every row removed below.
        	Button fl = (Button) findViewById(getResources().getIdentifier("x_fast_login", "id", getPackageName()));
        	// This is the only place m_nAutoLayoutOH is set, so without the xlhide_fast_login
        	// resource it stays 0 and the background keeps its height whatever else is hidden. The
        	// value is the declared layout height, not a measured one.
        	m_nAutoLayoutOH=fl.getLayoutParams().height;
        	
        	if(hideFastLogin==1)
        	{
        		//hide fast login button
        		fl.setVisibility(View.GONE);                
        	}
        }        
        
        //check show agreement layout
        int hideAgreeLayout=XlUtil.GetResourseIdByName(this, "string", "xlhide_agree_layout");
        if(hideAgreeLayout!=0)
        {
        	hideAgreeLayout=Integer.parseInt(getResources().getString(hideAgreeLayout));
        	Log.d(TAG, "xlhide_agree_layout "+hideAgreeLayout);
        	if(hideAgreeLayout==1)
        	{   
        		//hide agreement layout
       			LinearLayout layout = (LinearLayout)findViewById( getResources().getIdentifier("xlagreelayout", "id", getPackageName() ) );
                // INVISIBLE hides the agreement row's content but keeps its space in the layout;
                // the offset below still counts it as one row.
                layout.setVisibility(View.INVISIBLE);                
        	}
        }
        
        //show/hide facebook and google login button
        int hideSocialLogin=XlUtil.GetResourseIdByName(this, "string", "xlhide_fb_gp_login");
        if(hideSocialLogin!=0)
        {
        	hideSocialLogin=Integer.parseInt(getResources().getString(hideSocialLogin));
        	Log.d(TAG, "xlhide_fb_gp_login "+hideSocialLogin);
        	if(hideSocialLogin==1)
        	{
        		int socialid=getResources().getIdentifier("xlsociallayout", "id", getPackageName() );
    			LinearLayout sociallayout = (LinearLayout) findViewById(socialid);
    			sociallayout.setVisibility(View.GONE);                
        	}
        }
        
        
        //check show twitter login button
        int hideTwitter=XlUtil.GetResourseIdByName(this, "string", "xlhide_twitter_login");
        if(hideTwitter!=0)
        {        	
        	hideTwitter=Integer.parseInt(getResources().getString(hideTwitter));
        	Log.d(TAG, "xlhide_twitter_login "+hideTwitter);
        	
        	// The Twitter button is fetched whether or not it gets hidden; the same id is looked
        	// up again later for the TwitterSDK handler.
        	int nBtnId = getResources().getIdentifier("twitterlogin", "id", getPackageName());
        	Button twitterBtn = (Button) findViewById(nBtnId);
        	if(hideTwitter==1)
        	{        		
        		twitterBtn.setVisibility(View.GONE);
        	}
        }
        
        //check show line login button
        int hideLine=XlUtil.GetResourseIdByName(this, "string", "xlhide_line_login");
        if(hideLine!=0)
        {        	
        	hideLine=Integer.parseInt(getResources().getString(hideLine));
        	Log.d(TAG, "xlhide_line_login "+hideLine);        	
        	int nBtnId = getResources().getIdentifier("linelogin", "id", getPackageName());
        	Button lineBtn = (Button) findViewById(nBtnId);
        	if(hideLine==1)
        	{        		
        		lineBtn.setVisibility(View.GONE);
        	}
        }
                      
        //----------------------------------------------------------------------------------
        //shrink the background by the height of each hidden part
        if(type == 1) m_nAutoLayoutOffset += m_nAutoLayoutOH;
        	
        if(hideFastLogin==1) m_nAutoLayoutOffset += m_nAutoLayoutOH;
        
        if(hideSocialLogin==1) m_nAutoLayoutOffset += m_nAutoLayoutOH;        	

        // Twitter and Line share one row, so that row counts only when both are hidden. Example:
        // with a row height of 48, fast login and the social layout hidden and only Twitter
        // hidden, the offset is 48+48 = 96.
        if(hideTwitter==1 && hideLine==1) m_nAutoLayoutOffset += m_nAutoLayoutOH;
        
        if(hideAgreeLayout==1) m_nAutoLayoutOffset += m_nAutoLayoutOH;
        
        // The background cover is optional; when it is missing the offset is computed but not
        // applied.
        LinearLayout bgcover = (LinearLayout) findViewById(getResources().getIdentifier("xlbgcover", "id", getPackageName()));
        if (bgcover != null) {
            LayoutParams params = bgcover.getLayoutParams();
            // The params object is adjusted in place while the view has not yet been laid out, so
            // the reduced height takes effect in the first layout pass.
            params.height -= m_nAutoLayoutOffset;
        }
        
        //----------------------------------------------------------------------------------
        //add scroller for short screen device
        final ScrollView center_scroll = (ScrollView) findViewById(getResources().getIdentifier("x_center_scroll", "id", getPackageName()));
        // The scroll view is optional; without it no height cap is applied.
        if (center_scroll != null) {
        	final float density = XlUtil.getDensity(this);
            // post delays the check until after the view has been laid out, because getHeight
            // returns 0 before the first layout pass.
            center_scroll.post(new Runnable() {
                public void run() {
                    LayoutParams params = center_scroll.getLayoutParams();

                    //if the content is taller than the limit, cap the height and keep the scrollbar shown
                    if (center_scroll.getHeight() > (int)(density * SCROLL_MAX_HEIGHT))
                    {
                    	params.height = (int)(density * SCROLL_MAX_HEIGHT);
                    	center_scroll.setLayoutParams(params);
                    	// A fade duration of 0 keeps the scrollbar from fading out, so it stays
                    	// visible as a hint that the area scrolls.
                    	center_scroll.setScrollBarFadeDuration(0);
                    }                  	
                }
            });
        }
        
        //create account
        int nButtonId = getResources().getIdentifier("x_fast_login", "id", getPackageName() );
        m_pkFastLoginButton = (Button) findViewById(nButtonId);        
        // The agreement check runs first; when it passes, doFastLogin only starts an asynchronous
        // request, so the attempt events that follow are sent before the server has answered and
        // record an attempt, not a result.
        m_pkFastLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				doFastLogin();
				JFBAppEvent.FBEventAccountMakeTry("fast");
				AppsFlyer.AppsFlyerEventAccountMakeTry("fast");
				XlHttpLog.XlEvent_AccountMakeTry("fast");
				Firebase.EventAccountMakeTry("fast");
				}
			}
		});
        
        nButtonId = getResources().getIdentifier("x_reg", "id", getPackageName() );
        // Registration and login open child activities; their outcome comes back through
        // onActivityResult under request code 6002.
        m_pkRegisterButton = (Button) findViewById(nButtonId);        
        m_pkRegisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				doRegister();
				}
			}
		});               
        
        //sign into account
        nButtonId = getResources().getIdentifier("x_login", "id", getPackageName() );
        m_pkLoginButton = (Button) findViewById(nButtonId);        
        m_pkLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				doLogin();
				}
			}
		});
        
        //----------------------------------------------------------------------------------
        //init facebook and google login
        m_FacebookHandler = new FacebookHandler(mThisActivity);
		int nFBButtonID = getResources().getIdentifier("fblogin", "id", getPackageName());
		// The handler's button field is filled from this layout before its listener is set, so the
		// layout must contain a button with the fblogin id.
		m_FacebookHandler.m_FBLoginBtn = (Button) findViewById(nFBButtonID);
		m_FacebookHandler.m_FBLoginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				m_FacebookHandler.Login();
				}
			}
		});
        m_FacebookHandler.setOnEventListener(new OnEventListener()
        {
        	public void onEventCall(String eventName, Object... params)
        	{
        		// Only the FBLogin event is handled; any other event name is ignored.
        		if(eventName.contentEquals("FBLogin"))
        		{
        			// The provider session is closed before facebookLogin runs; facebookLogin then
        			// reads the id and token fields from the handler and sends them to the account
        			// server.
        			m_FacebookHandler.LogOut();
        			facebookLogin();
        		}
        	}
        });
		//google plus button 
		m_GooglePlusHandler=new GooglePlusHandler(mThisActivity);
		int nGoogleBtnID = getResources().getIdentifier("sign_in_button", "id", getPackageName());
		m_GooglePlusHandler.mSignInButton = (Button) findViewById(nGoogleBtnID);
		m_GooglePlusHandler.mSignInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				m_GooglePlusHandler.GooglePlusLogin();
				}
			}
		});
		// Called once the Google handler has a token; the result string passed in is not used,
		// since GoogleLogin reads m_GoogleID and m_GoogleToken from the handler itself.
		m_GooglePlusHandler.setOnGetTokenListener(new GooglePlusHandler.OnGetTokenListener()
		{
			public void onCompleted(String _kResult)
			{
				m_GooglePlusHandler.GooglePlusLogout();
				GoogleLogin();
			}
		});
		//twitter button
		m_Twitter = new TwitterSDK(mThisActivity);
		int nTwitterBtnID = getResources().getIdentifier("twitterlogin", "id", getPackageName());
		m_Twitter.m_TwitterButton = (Button) findViewById(nTwitterBtnID);
		m_Twitter.m_TwitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				m_Twitter.Login();
				}
			}
		});
		m_Twitter.setOnEventListener(new TwitterSDK.OnEventListener() {
		    @Override
		    public void onEventCall(String _kAction, Object... objects) {
		        // Only success leads to the server call; a TwitterLoginFail event does nothing
		        // here and leaves the screen as it is.
		        if (_kAction.contentEquals("TwitterLoginSuccess")) {
		        	m_Twitter.Logout();
		        	TwitterLoginAPI();
		        } else if (_kAction.contentEquals("TwitterLoginFail")) {
		        }
		    }
		});
		

		//line button
		m_Line = new LineSDK(mThisActivity);
		int nLineBtnID = getResources().getIdentifier("linelogin", "id", getPackageName());
		m_Line.m_LineButton = (Button) findViewById(nLineBtnID);
		m_Line.m_LineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(OnToggleAgreementCheck()) {
				m_Line.Login();
				}
			}
		});
		m_Line.setOnEventListener(new LineSDK.OnEventListener() {
		    @Override
		    public void onEventCall(String _kAction, Object... objects) {
		        // Unlike the other providers, no logout happens before the server call;
		        // LineLoginAPI reads the user id and token straight from m_Line.
		        if (_kAction.contentEquals("LineLoginSuccess")) {
		        	LineLoginAPI();
		        }
		    }
		});		
	
	
		//setup agreement switch button	
		final Switch agreeSwitch=(Switch) findViewById(getResources().getIdentifier("x_startup_switch", "id", getPackageName() ));
		// The field is seeded from the switch's initial state in the layout, so a switch declared
		// as checked lets sign-in proceed without a touch.
		m_bisChecked = agreeSwitch.isChecked();
		// The switch is made non-clickable and its touch listener returns true for every event, so
		// the widget's own handling never runs; the toggle happens once per finger lift and
		// m_bisChecked is read right after it, keeping the two in step.
		agreeSwitch.setClickable(false);
		agreeSwitch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					agreeSwitch.toggle();
					m_bisChecked = agreeSwitch.isChecked();
				}
				return true;
			}
		});
		
		// The two agreement texts open web pages through XlAccountAPI with the license and
		// agreement redirect keys; these taps are not gated by the switch.
		TextView agreement_term=(TextView) findViewById(getResources().getIdentifier("x_startup_agreement_term", "id", getPackageName() ));
		agreement_term.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("license"));
			}
		});
		TextView agreement_regulation=(TextView) findViewById(getResources().getIdentifier("x_startup_agreement_regulation", "id", getPackageName() ));
		agreement_regulation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl("agreement"));
			}
		});		
		
		//setup back button
		ImageButton x_back=(ImageButton) mView.findViewById(XlUtil.GetResourseIdByName(this, "id", "x_back"));
		if(x_back!=null)
			x_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(XlAccountAPI.m_Inst!=null)
						XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
					finish();
				}
			});
		
		// Orientation and storage permissions are handled by XlUtil after all views are wired;
		// permission results come back through onRequestPermissionsResult.
		XlUtil.configRequestedOrientation(this);
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
		
		Log.d(TAG, "create done");        
	}  
	
	/**
	 * Instance field initialisers run when the activity is constructed, so this array is already
	 * filled when onCreate passes it to XlUtil, even though it is declared after that method.
	 */
	String[] RequirePermissionList=new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed here: login_cancel goes to the XlAccountAPI instance when one exists,
        // the activity finishes and true stops the default handling; every other key falls through
        // to the superclass.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                {
                	if(XlAccountAPI.m_Inst!=null)
                		XlAccountAPI.m_Inst.notifyOnEventListener("login_cancel");
                    finish();
                    return true;
                }
        }

        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Forwards permission results unchanged to XlUtil, the same helper onCreate called with
		// RequirePermissionList.
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	//---------------------------------------------------------------------------------------

	//Agreement check
	boolean OnToggleAgreementCheck()
	{
		// Gate used by every sign-in button: returns true when the switch is on; otherwise it
		// shows a one-button tip dialog and returns false, so the caller does nothing. The dialog
		// does not change the switch, so the user must toggle it and tap again.
		if(m_bisChecked)
		{
			return true;
		}else
		{			
            int styles_id=XlUtil.GetResourseIdByName(mThisActivity, "style", "TipDialog");
           	// The dialog uses the TipDialog style and cannot be dismissed by touching outside it,
           	// only by its OK button.
           	final Dialog dg = new Dialog(mThisActivity,styles_id);
           	dg.setCanceledOnTouchOutside(false);
           	
           	int layout_id = XlUtil.GetResourseIdByName(mThisActivity, "layout", "x_dialog");
           	dg.setContentView(getLayoutInflater().inflate(layout_id, null));
           	
           	TextView tv=(TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_msg"));
           	tv.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string","x_startup_agreement_tip")));
           	   
           	Button btn=(Button)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_okbtn"));
           	btn.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string","x_ok")));
           	btn.setOnClickListener( new android.view.View.OnClickListener() {
               	public void onClick(View v) {
               		dg.dismiss();
    			}
           	});
           	dg.show();
		}	
		return false;
	}
	
	/**
	 * Returns true when the package manager knows an application under the given package name;
	 * getApplicationInfo throws NameNotFoundException otherwise, which leaves the flag false.
	 */
	boolean checkFBAppInstall()
	{
		boolean bInstalled=false;
		try
		{
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			bInstalled = true;
		} catch (NameNotFoundException e)
		{
		}
		return bInstalled;
	}
	
	/**
	 * Reuses the x_dialog layout of the agreement tip, adding a title; pressing OK dismisses it
	 * first and then starts the Facebook handler's login.
	 */
	void showFBAppInstallMsgDialog()
	{
        int styles_id=XlUtil.GetResourseIdByName(mThisActivity, "style", "TipDialog");
       	final Dialog dg = new Dialog(mThisActivity,styles_id);
       	dg.setCanceledOnTouchOutside(false);
       	
       	int layout_id = XlUtil.GetResourseIdByName(mThisActivity, "layout", "x_dialog");
       	dg.setContentView(getLayoutInflater().inflate(layout_id, null));
       	
       	TextView title=(TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_title"));
       	title.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string","x_fblogin_tip_title")));
       	TextView msg=(TextView)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_msg"));
       	msg.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string","x_fblogin_tip_msg")));
       	   
       	Button btn=(Button)dg.findViewById(XlUtil.GetResourseIdByName(mThisActivity, "id", "x_dialog_okbtn"));
       	btn.setText(getResources().getString(XlUtil.GetResourseIdByName(mThisActivity, "string","x_ok")));
       	btn.setOnClickListener( new android.view.View.OnClickListener() {
           	public void onClick(View v)
           	{
           		dg.dismiss();
           		m_FacebookHandler.Login();
			}
       	});
       	dg.show();
	}
	
	//----------------------------------------------------------------------------------
	 @Override
	 protected void onPause()
	 {
	    // Each lifecycle callback calls its superclass first and then passes a fixed code to the
	    // XlAccountAPI instance, if any: 2 from onStart, 4 from onResume, 5 from onPause and 6
	    // from onStop; onCreate and onDestroy send none.
	    super.onPause();  // Always call the superclass method first
	    if(XlAccountAPI.m_Inst!=null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(5);
	 }
	 @Override
	 protected void onResume()
	 {      
	    super.onResume();  // Always call the superclass method first
	    if(XlAccountAPI.m_Inst!=null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(4);
	 }
	 @Override
	 protected void onStop()
	 {      
	    super.onStop();  // Always call the superclass method first
	    if(XlAccountAPI.m_Inst!=null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(6);
	 }

	 @Override
	 protected void onStart()
	 {      
	    super.onStart();  // Always call the superclass method first
	    if(XlAccountAPI.m_Inst!=null)
		   XlAccountAPI.m_Inst.notifyOnLifeCycleListener(2);
	 }
	 @Override
	 protected void onDestroy()
	 {	      
	    super.onDestroy();  // Always call the superclass method first
	 }

	
	//----------------------------------------------------------
	public void GoogleLogin()
	{
		// Sends the Google id and token to the account server. Unlike the other provider methods
		// it builds a request body with MakeURLContent, posts it to kBaseURL with the
		// three-argument task constructor, and passes "2" in slot 20 where the others pass "1".
		if(XlUtil.DEBUG_LOG)
			Log.i(TAG, "Google ID="+m_GooglePlusHandler.m_GoogleID);
    	if(XlUtil.DEBUG_LOG)
			Log.i(TAG, "Google Token="+(m_GooglePlusHandler.m_GoogleToken != null ? "<hidden>" : "null"));
    	
    	
    	String kURL=XlAccountAPI.kBaseURL;
    	Log.d(TAG,"GoogleLogin url: "+kURL);
		// build the request arguments, the server answers in JSON
		Map<String, String> kArgments= new HashMap<String, String>();
		// Slot 4 carries the provider name and slots 5 and 6 its two credentials, a pattern every
		// provider method here follows.
		XlAccountAPI.MakeArg(kArgments,4,"google");
		XlAccountAPI.MakeArg(kArgments,5,m_GooglePlusHandler.m_GoogleID);
		XlAccountAPI.MakeArg(kArgments,6,m_GooglePlusHandler.m_GoogleToken);
		XlAccountAPI.MakeArg(kArgments,20,"2");
		String kContent=XlAccountAPI.MakeURLContent(4,kArgments);
		if(XlUtil.DEBUG_LOG)
			Log.i(TAG,kContent);
		 
		XlWebDataAsynTask task=new XlWebDataAsynTask(mThisActivity, eMethodType.Java_Post,true);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			// A null or empty result skips parsing and goes straight to the error dialog with
			// status -1 and a null object.
			public void onCompleted(String _Result)
			{
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG)
					Log.i(TAG,"Result:"+_Result);
				if(_Result != null && _Result.length() != 0)
		        {
					try
			        {
						jsonObj = new JSONObject(_Result);
			            // A reply without a status key throws JSONException, caught below, and
			            // kStatus keeps -1.
			            kStatus = jsonObj.getString("status");
			            if(kStatus.equals("1"))
			            {
			            	// data is read with getString and parsed again; org.json coerces a
			            	// nested object to its JSON text, so this works whether the server
			            	// sends data as an object or as a JSON string.
			            	JSONObject subObj = new JSONObject(jsonObj.getString("data"));			            	
			
			            	// The fields are saved one by one; if a later key such as
			            	// default_server is missing, those already saved stay saved, bResult
			            	// stays false and the error dialog shows status 1.
			            	XlAccountAPI.SaveUserID(subObj.getString("id"));
                            XlAccountAPI.SaveUserName(subObj.getString("account_name"));
                            XlAccountAPI.SaveUserPassword(subObj.getString("password"));
                            XlAccountAPI.SetToken(subObj.getString("token"));		
                            XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                            XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
                            // Login status 2 is stored by every provider sign-in in this class;
                            // FastinAccount stores 1.
                            XlAccountAPI.SetLoginStatus(2);
                            int ft=subObj.getInt("isfirst");
                            if(ft == 1)
                            {
	                            JFBAppEvent.FBEventAccountMakeTry("google");
	                            AppsFlyer.AppsFlyerEventAccountMakeTry("google");
	                            XlHttpLog.XlEvent_AccountMakeTry("google");
	                            Firebase.EventAccountMakeTry("google");
	                            if(XlAccountAPI.m_Inst!=null)
	            		    		XlAccountAPI.m_Inst.notifyOnRegisterProcessListener(3);
                            }		
                            bResult = true;
			            }
			        }catch(Exception e) 
			        {e.printStackTrace();}
                }
				
				if(bResult)
                {
					// On success the activity only finishes when an XlAccountAPI instance exists;
					// without one the data is saved but the screen stays open.
					if(XlAccountAPI.m_Inst!=null)
					{
		        		XlAccountAPI.m_Inst.notifyOnLoginProcessListener(0);
			        	finish();
					}
                }
                else
                {
               		// Every failure path, including a reply that is not JSON, ends here with the
               		// last status read and the parsed object, which is null when parsing failed.
               		XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,kStatus,jsonObj);
                }
					             
			}
		});
		 
		// The task receives the URL and the request body as its two strings.
		task.execute(new String[]{kURL,kContent});
	}
	//.....................................................................................
	public void facebookLogin()
	{
		// Same flow as GoogleLogin, but every argument goes into the URL built by MakeURL(4, …)
		// and the task gets that URL alone; the reply is handled the same way, with provider name
		// facebook and register code 1.
		if(XlUtil.DEBUG_LOG)
			Log.i(TAG, "FBID="+m_FacebookHandler.m_FBID);
    	if(XlUtil.DEBUG_LOG)
			Log.i(TAG, "FBToken="+(m_FacebookHandler.m_FBToken != null ? "<hidden>" : "null"));
		// build the request arguments, the server answers in JSON
		Map<String, String> kArgments= new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments,4,"facebook");
		XlAccountAPI.MakeArg(kArgments,5,m_FacebookHandler.m_FBID);
		XlAccountAPI.MakeArg(kArgments,6,m_FacebookHandler.m_FBToken);
		XlAccountAPI.MakeArg(kArgments,20,"1");
		String Url=XlAccountAPI.MakeURL(4,kArgments);
		if(XlUtil.DEBUG_LOG)
			Log.i(TAG,Url);
		
		XlWebDataAsynTask task=new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{

			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG)
					Log.i(TAG,"Result:"+_Result);
				if(_Result != null && _Result.length() != 0)
		        {
					try
			        {
						jsonObj = new JSONObject(_Result);
			            kStatus = jsonObj.getString("status");
			            if(kStatus.equals("1"))
			            {
			            	JSONObject subObj = new JSONObject(jsonObj.getString("data"));
			            	XlAccountAPI.SaveUserID(subObj.getString("id"));
                            XlAccountAPI.SaveUserName(subObj.getString("account_name"));
                            XlAccountAPI.SaveUserPassword(subObj.getString("password"));
                            XlAccountAPI.SetToken(subObj.getString("token"));
                            XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                            XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
                            XlAccountAPI.SetLoginStatus(2);
                            
                            int ft=subObj.getInt("isfirst");
                            if(ft == 1)
                            {
	                            JFBAppEvent.FBEventAccountMakeTry("facebook");
	                            AppsFlyer.AppsFlyerEventAccountMakeTry("facebook");
	                            XlHttpLog.XlEvent_AccountMakeTry("facebook");
	                            Firebase.EventAccountMakeTry("facebook");
	                            if(XlAccountAPI.m_Inst!=null)
	            		    		XlAccountAPI.m_Inst.notifyOnRegisterProcessListener(1);
                           	}
                            bResult = true;
			            }
			        }catch(Exception e) 
			        {e.printStackTrace();}
		        }
				
				if(bResult)
                {
					if(XlAccountAPI.m_Inst!=null)
					{
		        		XlAccountAPI.m_Inst.notifyOnLoginProcessListener(0);
			        	finish();
					}
                }
                else
                {
                	XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,kStatus,jsonObj);
                }					             
			}
		});
		 
		task.execute(new String[]{Url});
	}
	//.....................................................................................
	public void TwitterLoginAPI()
	{
        // Twitter sends its token in slot 5 and its secret in slot 6, where the other providers
        // send a user id and a token; the rest matches facebookLogin, with register code 4.
        if(XlUtil.DEBUG_LOG)
            Log.i(TAG, "Twitter Token = " + (m_Twitter.m_Token != null ? "<hidden>" : "null"));
        if(XlUtil.DEBUG_LOG)
            Log.i(TAG, "Twitter Secret = " + (m_Twitter.m_Secret != null ? "<hidden>" : "null"));
		// build the request arguments, the server answers in JSON
		Map<String, String> kArgments= new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments,4,"twitter");
		XlAccountAPI.MakeArg(kArgments,5,m_Twitter.m_Token);
		XlAccountAPI.MakeArg(kArgments,6,m_Twitter.m_Secret);
		XlAccountAPI.MakeArg(kArgments,20,"1");
		String Url=XlAccountAPI.MakeURL(4,kArgments);
		if(XlUtil.DEBUG_LOG)
			Log.i(TAG,Url);
		
		XlWebDataAsynTask task=new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG)
					Log.i(TAG,"Result:"+_Result);
				if(_Result != null && _Result.length() != 0)
		        {
					try
			        {
						jsonObj = new JSONObject(_Result);
			            kStatus = jsonObj.getString("status");
			            if(kStatus.equals("1"))
			            {
			            	JSONObject subObj = new JSONObject(jsonObj.getString("data"));
			            	XlAccountAPI.SaveUserID(subObj.getString("id"));
                            XlAccountAPI.SaveUserName(subObj.getString("account_name"));
                            XlAccountAPI.SaveUserPassword(subObj.getString("password"));
                            XlAccountAPI.SetToken(subObj.getString("token"));
                            XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                            XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
                            XlAccountAPI.SetLoginStatus(2);
                            
                            int ft=subObj.getInt("isfirst");
                            if(ft == 1)
                            {
	                            JFBAppEvent.FBEventAccountMakeTry("twitter");
	                            AppsFlyer.AppsFlyerEventAccountMakeTry("twitter");
	                            XlHttpLog.XlEvent_AccountMakeTry("twitter");
	                            Firebase.EventAccountMakeTry("twitter");
	                            if(XlAccountAPI.m_Inst!=null)
	            		    		XlAccountAPI.m_Inst.notifyOnRegisterProcessListener(4);
                           	}	
                            bResult = true;
			            }
			        }catch(Exception e) {e.printStackTrace();}
                }
				
				if(bResult)
                {
					if(XlAccountAPI.m_Inst!=null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(0);
						finish();
					}
                }
                else
                {
               		XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,kStatus,jsonObj);
                }					             
			}
			 			
		});
		 
		task.execute(new String[]{Url});
	}
	
	//.....................................................................................
	public void LineLoginAPI()
	{
        // Line's token is taken through getAccessTokenWithURLEncode before it goes into slot 6;
        // the rest matches facebookLogin, with register code 5.
        if(XlUtil.DEBUG_LOG)
            Log.i(TAG, "Line UserId = " + m_Line.getUserId());
        if(XlUtil.DEBUG_LOG)
            Log.i(TAG, "Line AccessToken = " + (m_Line.getAccessTokenWithURLEncode() != null ? "<hidden>" : "null"));
		// build the request arguments, the server answers in JSON
		Map<String, String> kArgments= new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments,4,"line");
		XlAccountAPI.MakeArg(kArgments,5,m_Line.getUserId());
		XlAccountAPI.MakeArg(kArgments,6,m_Line.getAccessTokenWithURLEncode());
		XlAccountAPI.MakeArg(kArgments,20,"1");
		String Url=XlAccountAPI.MakeURL(4,kArgments);
		if(XlUtil.DEBUG_LOG)
			Log.i(TAG,Url);
		
		XlWebDataAsynTask task=new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";
				JSONObject jsonObj = null;
				if(XlUtil.DEBUG_LOG)
					Log.i(TAG,"Result:"+_Result);
				if(_Result != null && _Result.length() != 0)
		        {
					try
			        {
						jsonObj = new JSONObject(_Result);
			            kStatus = jsonObj.getString("status");
			            if(kStatus.equals("1"))
			            {
			            	JSONObject subObj = new JSONObject(jsonObj.getString("data"));
			            	XlAccountAPI.SaveUserID(subObj.getString("id"));
                            XlAccountAPI.SaveUserName(subObj.getString("account_name"));
                            XlAccountAPI.SaveUserPassword(subObj.getString("password"));
                            XlAccountAPI.SetToken(subObj.getString("token"));
                            XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                            XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
                            XlAccountAPI.SetLoginStatus(2);

                            int ft=subObj.getInt("isfirst");
                            if(ft == 1)
                            {
	                            JFBAppEvent.FBEventAccountMakeTry("line");
	                            AppsFlyer.AppsFlyerEventAccountMakeTry("line");
	                            XlHttpLog.XlEvent_AccountMakeTry("line");
	                            Firebase.EventAccountMakeTry("line");
	                            if(XlAccountAPI.m_Inst!=null)
	            		    		XlAccountAPI.m_Inst.notifyOnRegisterProcessListener(5);
                            }
                            bResult = true;
			            }
			        }catch(Exception e) {e.printStackTrace();}
                }
				
				if(bResult)
                {
					if(XlAccountAPI.m_Inst!=null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(0);
						finish();
					}
                }
                else
                {
               		XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,kStatus,jsonObj);
                }					             
			}
			 			
		});
		 
		task.execute(new String[]{Url});
	}
    //.....................................................................................
    @Override
    protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData)
	{
		// Every result is forwarded to each provider handler that exists, whatever its request
		// code, before this class looks at the code itself.
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);

        Log.i(TAG, "onActivityResult! RequestCode: " + _nRequestCode + " ResultCode: " + _nResultCode);
        if(m_GooglePlusHandler != null)
            m_GooglePlusHandler.onActivityResult(_nRequestCode, _nResultCode, _kData );
        if(m_FacebookHandler != null)
            m_FacebookHandler.onActivityResult(_nRequestCode, _nResultCode, _kData );
        if(m_Twitter != null)
	        m_Twitter.onActivityResult(_nRequestCode, _nResultCode, _kData);
        if(m_Line != null)
        	m_Line.onActivityResult(_nRequestCode, _nResultCode, _kData);

        // Codes 6001 to 6006 are child screens: when one returns RESULT_OK this screen closes too,
        // while a cancel or any other result keeps it open. Only 6002 is started from this class.
        switch(_nRequestCode)
		{
		case 6001:
        case 6002:
        case 6003:
        case 6004:
        case 6005:
        case 6006:		//close when the child activity finished successfully
			if(_nResultCode == RESULT_OK)
			{
        		finish();			
			}
			break;
		
		}
		
	}
    //.........................................................
    public void FastinAccount()
    {
        // Creates an account without user input: MakeURL(1, …) with an empty argument map, then
        // the same reply handling as the provider methods, except that login status 1 is stored,
        // no isfirst check is made and register code 2 is reported on every success.
        try
        {        
            
            // build the request arguments, the server answers in JSON
            Map<String, String> kArgments= new HashMap<String, String>();
            String Url=XlAccountAPI.MakeURL(1,kArgments);
            if(XlUtil.DEBUG_LOG)
            	Log.i(TAG,Url);
            
    		XlWebDataAsynTask task=new XlWebDataAsynTask(mThisActivity);
    		task.setOnLoginTaskListener(new OnLoginTaskListener()
    		{
    			@Override
    			public void onCompleted(String _Result) {
    				boolean bResult = false;
    				String kStatus = "-1";
    				JSONObject jsonObj = null;
    				if(XlUtil.DEBUG_LOG)
    					Log.i(TAG,"Result:"+_Result);
    				if(_Result != null && _Result.length() != 0)
    		        {
    					try
    			        {
    						jsonObj = new JSONObject(_Result);
    			            kStatus = jsonObj.getString("status");
    			            if(kStatus.equals("1"))
    			            {
    			            	JSONObject subObj = new JSONObject(jsonObj.getString("data"));
    			            	XlAccountAPI.SaveUserID(subObj.getString("id"));
    	                        XlAccountAPI.SaveUserName(subObj.getString("account_name"));
    	                        XlAccountAPI.SaveUserPassword(subObj.getString("password"));
    	                        XlAccountAPI.SetToken(subObj.getString("token"));
    	                        XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                                XlAccountAPI.SetDefaultServer(subObj.getString("default_server"));
    	                        XlAccountAPI.SetLoginStatus(1);
    	        				
	    	        			if(XlAccountAPI.m_Inst!=null)
	    	        				XlAccountAPI.m_Inst.notifyOnRegisterProcessListener(2);
	    	                    bResult = true;
    			            }
    			        }catch(Exception e) {e.printStackTrace();}
                    }
    				
    				if(bResult)
                    {
    					if(XlAccountAPI.m_Inst!=null)
    					{
    						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(0);
    						finish();
    					}
                    }
                    else
                    {
                   		XlAccountAPI.showAPIConnectionErrDialog(mThisActivity,kStatus,jsonObj);
                    }					             
    			}
    			 			
    		});
    		 
    		task.execute(new String[]{Url});
        }catch(Exception e){
        	e.printStackTrace();        
        }
    }
    /**
     * Entry point for the fast login button, which has already passed the agreement check.
     */
    public void doFastLogin()
	{
		FastinAccount();
	}
    public void doRegister()
	{
		// Registration and login both use request code 6002, so onActivityResult cannot tell them
		// apart; either one returning RESULT_OK closes this screen.
		Intent intent=new Intent(getApplicationContext(),XlCreateActivity.class);
    	startActivityForResult(intent,6002);
	}

	public void doLogin()
	{
		Intent intent=new Intent(getApplicationContext(),XlLoginActivity.class);
    	startActivityForResult(intent,6002);
	}
    
}
