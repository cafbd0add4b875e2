/*
 * Hosts the game on a surface view whose renderer runs a startup state machine, one step per
 * frame. It shows a permission explanation and waits for it to close, then requests the necessary
 * permissions and then the rest. After that it initializes the activity, starts the native library
 * with the current surface size, and from then on renders through GAMELib on each frame. Each step
 * polls static flags on GAMEActivity, and the view's onPause and onResume set a pause flag that
 * the frame loop reads. Touches are scaled from the real screen size to the fixed size, filtered
 * by JTouchManager, and queued as runnables so the native OnTouch runs through queueEvent rather
 * than in the listener.
 */
package com.dalrovel.mobileClient;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrovel.Touch.JTouchManager;

class GAMEView extends NiSurfaceView
{

    private static final boolean DEBUG = false;
    private static String TAG = "GAMEView";
	/**
	 * Every touch coordinate is multiplied by FIXEDWIDTH / WIDTH, and likewise for height. With a
	 * 2160-pixel-wide view and FIXEDWIDTH 1280, a touch at x 1080 becomes 640. All four values
	 * default to 1.0, so the scale stays 1 until they are set.
	 */
	public static float WIDTH = 1.0f;
	public static float HEIGHT = 1.0f;
    public static float FIXEDWIDTH = 1.0f;
    public static float FIXEDHEIGHT = 1.0f;
    /**
     * When false, onPause and onResume skip the base class versions but still notify the native
     * side and set the renderer's pause flag.
     */
    public static boolean ENABLEPAUSE = true;
    
    /**
     * Startup steps, advanced at most one per frame in onDrawFrame.
     */
    public enum ViewState {
    	ePermissionExplain,
    	ePermissionExplainWait,
    	eNecessaryPermissionCheck,
    	ePermissionCheck,
        eActivityInit,
    	eCheckNetWork,
        eCheckNetWorkOK,
    	eCheckNetWorkError,
    	eLibInit,
    	eGame
    }

	class Renderer implements NiSurfaceView.Renderer 
    {
        /**
         * Set by the view's onPause and onResume. While it is true, each frame just sleeps one
         * second, so the state does not advance and nothing is rendered.
         */
        boolean mPause = false;
        ViewState mState = ViewState.ePermissionExplain;
        /**
         * Latest surface size, kept so that eLibInit can pass it to OnInitialize even if the
         * surface changed before the library started.
         */
        int mWidth = 0;
        int mHeight = 0;
        
        @Override
        public void onDrawFrame()
        {
        	 if (mPause)
             {
                 try
                 {
                     // The sleep throttles the loop while paused; an interrupt only ends the wait
                     // early.
                     Thread.sleep(1000);
                 }
                 catch (InterruptedException e)
                 {
                 }
             }
             else
             {
            	 switch(mState) {
	           		// Shows the explanation once and moves on at once, so the following frames
	           		// poll whether it is still shown.
	           		case ePermissionExplain: {
	           			GAMEActivity.thisActivity.ShowPermissionExplain();
	           			mState = ViewState.ePermissionExplainWait;
	           		}
	           		break;
	           		case ePermissionExplainWait: {
	           			if(GAMEActivity.m_bIsPermissionExplain == false)
	           				mState = ViewState.eNecessaryPermissionCheck;
	           		}
	           		break;
	           		case eNecessaryPermissionCheck: {
	           			// The true argument asks for the necessary permissions; ePermissionCheck
	           			// later asks again with false.
	           			GAMEActivity.thisActivity.RequestPermissions(true);
	           			mState = ViewState.ePermissionCheck;
	           		}
	           		break;
            		case ePermissionCheck: {
            			// While m_bIsNecessaryPermissionOk is false this state just waits. Once it
            			// is true but m_nNecessaryPermissionCount differs from
            			// m_nNecessaryPermissionTotal, it calls RequestPermissions(false) again on
            			// every frame until the two match.
            			if(GAMEActivity.m_bIsNecessaryPermissionOk) {
                			if(GAMEActivity.m_nNecessaryPermissionCount == GAMEActivity.m_nNecessaryPermissionTotal) {
                    			mState = ViewState.eActivityInit;
                			}
                			else {
                    			GAMEActivity.thisActivity.RequestPermissions(false);
                			}
            			}
            		}
            		break;
            		case eActivityInit: {
            			// The activity's OnInitialize runs only once m_bIsPermissionOk is set, and
            			// the next frame goes straight to eLibInit.
            			if(GAMEActivity.m_bIsPermissionOk) {
                			GAMEActivity.thisActivity.OnInitialize();
                			mState = ViewState.eLibInit;
            			}
            		}
            		break;
                    case eCheckNetWork: {
                    	GAMEActivity.HideLoadingProgress();
                    	// A result of eNT_none sets m_bReCheckNetwork and moves to
                    	// eCheckNetWorkOK, which waits until that flag is cleared and then checks
                    	// again. Any other result waits in eCheckNetWorkError until m_bIsNetworkOk
                    	// is set, then starts the library.
                    	if(GAMEActivity.thisActivity.CheckNetworkState(true) == GAMEActivity.networktype.eNT_none) {
                    		GAMEActivity.m_bReCheckNetwork = true;
                        	mState = ViewState.eCheckNetWorkOK;
                    	}
                    	else {
                        	mState = ViewState.eCheckNetWorkError;
                    	}
                    }
                    break;
                    case eCheckNetWorkOK: {
                    	if(GAMEActivity.m_bReCheckNetwork == false) {
                    		mState = ViewState.eCheckNetWork;
                    	}
                    }
                    break;
                    case eCheckNetWorkError: {
                    	if(GAMEActivity.m_bIsNetworkOk) {
                    		mState = ViewState.eLibInit;
                            GAMEActivity.ShowLoadingProgress("Start Loading. Please wait...");
                    	}
                    }
                    break;
                    case eLibInit: {
                		// init game
                		GAMELib.OnInitialize(GAMEActivity.thisActivity, GAMEActivity.thisActivity.getClass().getSimpleName(), mWidth, mHeight, getHolder().getSurface());
                        // The progress is hidden after the native start returns, and eGame then
                        // makes every later frame call OnRender.
                        GAMEActivity.HideLoadingProgress();
                		mState = ViewState.eGame;
                    }
                    break;
                    case eGame: {
                		GAMELib.OnRender();
                    }
                    break;
            	}
      
             }
        }

        @Override
        public void onSurfaceChanged(int width, int height) 
        {
        	mWidth = width;
        	mHeight = height;

            // Before eGame the native side has not been started, so only the stored size is
            // updated.
            if(mState == ViewState.eGame) {
            	// resize game
            	GAMELib.OnResize(mWidth, mHeight, getHolder().getSurface());
            }
            Log.i(TAG, "Renderer.onSurfaceChanged() width=" + mWidth + " height=" + mHeight + " State = " + mState);
        }
        
        @Override
        public void onSurfaceCreated() 
        {
        }

        /**
         * Runs when the InputRunnable queued by the touch listener is executed.
         */
        public void onTouchAction(int action, int id, float x, float y)
        {
            GAMELib.OnTouch(action, id, x, y);
        }

        /**
         * Passes the encoding, status and text bytes to the native side unchanged.
         */
        public void OnTextInput(int encode, int status, byte[] text)
        {
            GAMELib.OnTextInput(encode, status, text);
        }
    }
    
    /**
     * Created with the view and handed to setRenderer, so the touch runnables and the pause calls
     * reach the same instance that draws frames.
     */
    public Renderer RENDERER = new Renderer();
    /**
     * Registers the asset manager with the native side first, then sets the renderer, keeps the
     * screen on, installs the touch listener and places the surface on top in z-order.
     */
    public GAMEView(Context context) 
    {
        super(context);
        
        // create native library
        GAMELib.SetNativeAssetManager(context.getAssets());
        
        // set renderer
        setRenderer(RENDERER);
        
        /* set keep screen on */
        setKeepScreenOn(true);
        
        // touch listener
        this.setOnTouchListener(new Touch(this));
        
        // z-order
        this.setZOrderOnTop(true);
        this.setZOrderMediaOverlay(true);

    }   

    /**
     * onWindowFocusChanged
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * onPause
     */
    @Override
    public void onPause()
    {
    	
        if(ENABLEPAUSE)
        	super.onPause();

        GAMELib.OnPause();
        // update pause state
        if (RENDERER != null)
        {
            // From the next frame, onDrawFrame sleeps instead of advancing or rendering.
            RENDERER.mPause = true;
        }
    }

    /**
     * onResume
     */
    @Override
    public void onResume()
    {
        if(ENABLEPAUSE)
        	super.onResume();

        GAMELib.OnResume();
        // update resume state
        if (RENDERER != null)
        {
            RENDERER.mPause = false;
        }
    }
    
	/**
	 * Converts MotionEvents into scaled touch calls. JTouchManager decides which ones go through:
	 * each is queued only when its OnDown, OnUp or OnMove returns non-null.
	 */
	private class Touch implements View.OnTouchListener
	{
		JTouchManager m_kTouchManager = new JTouchManager();
        GAMEView m_kGameView = null;

		 public Touch(GAMEView _kGameView) {
			 m_kGameView = _kGameView;
		 }
		 
		 /**
		  * Masking with ACTION_POINTER_ID_MASK keeps the packed pointer index bits and the shift
		  * moves them down, so a second finger going down gives index 1.
		  */
		 private int getIndex(MotionEvent event) {
             return (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		 }
		 
        @Override
        public boolean onTouch(View v, MotionEvent event) {
    		final int nAction = event.getAction() & MotionEvent.ACTION_MASK;
    		// Any new finger down ends open text input, but only while an input method manager is
    		// set.
    		if (GAMELib.m_kInputMethodManager != null &&
    				(nAction == MotionEvent.ACTION_POINTER_DOWN || nAction == MotionEvent.ACTION_DOWN))
    		{
    			GAMEActivity.EndTextInput();
    		}
    		
    		int index = 0;
            switch (nAction) {
            // Pointer down and pointer up read the index of the changing pointer and fall through
            // to the single-pointer case, which otherwise uses index 0.
            case MotionEvent.ACTION_POINTER_DOWN:
                 index = getIndex(event);
            case MotionEvent.ACTION_DOWN:
            	{
            		int ID = event.getPointerId(index);
                    float x = event.getX(index) * FIXEDWIDTH / WIDTH;
                    float y = event.getY(index) * FIXEDHEIGHT / HEIGHT;
                    
                    if(m_kTouchManager.OnDown(ID, x, y) != null && m_kGameView != null) {

                    	// enqueue with Runnable inner class
                    	m_kGameView.queueEvent(new InputRunnable(m_kGameView.RENDERER, GAMELib.TOUCH_ACTION_DOWN, ID, x, y));
                    }
            	}
            	break;
            case MotionEvent.ACTION_POINTER_UP:
            	index = getIndex(event);
            case MotionEvent.ACTION_UP:
            	{
            		int ID = event.getPointerId(index);
            		float x = event.getX(index) * FIXEDWIDTH / WIDTH;
            		float y = event.getY(index) * FIXEDHEIGHT / HEIGHT;
            		
            		if (m_kTouchManager.OnUp(ID, x, y) != null && m_kGameView != null) {
                        // enqueue with Runnable inner class
                    	m_kGameView.queueEvent(new InputRunnable(m_kGameView.RENDERER, GAMELib.TOUCH_ACTION_UP, ID, x, y));
                    }
            	}
                break;
            case MotionEvent.ACTION_MOVE:
            	{
                    // Move events carry every active pointer, so each one is scaled and offered to
                    // JTouchManager in turn.
                    int touchCounter = event.getPointerCount();
                    
                    for (int i = 0; i < touchCounter; i++) {
                    	int ID = event.getPointerId(i);
                    	float x = event.getX(i) * FIXEDWIDTH / WIDTH;
                    	float y = event.getY(i) * FIXEDHEIGHT / HEIGHT;
                    	
                    	if (m_kTouchManager.OnMove(ID, x, y) != null && m_kGameView != null) {
                    		// skip the event when x or y is within 2 units of the origin
                    		float OldX = 0.0f;
                    		float OldY = 0.0f;
                    		// For example, a move to (1.5, 300) is dropped, while one to (3, 300)
                    		// is queued.
                    		if((Math.abs(OldX - x) > 2.0f) && (Math.abs(OldY - y) > 2.0f)) {
                                // enqueue with Runnable inner class
                            	m_kGameView.queueEvent(new InputRunnable(m_kGameView.RENDERER, GAMELib.TOUCH_ACTION_MOVE, ID, x, y));
                    		}
                    	}
                    }
            	}
            	break;
            }
            // Returning true consumes the event, so the view keeps receiving the rest of each
            // gesture.
            return true;
        }
        
        /**
         * Carries one touch from the listener to the renderer, so the native call happens only
         * when the queued event runs.
         */
        public class InputRunnable implements Runnable
        {
        	Renderer mRenderer = null;
        	int mAction = 0, mID = 0;
        	float mX = 0, mY = 0;
        	public InputRunnable(Renderer renderer, int action, int ID, float x, float y) {
        		mRenderer = renderer;
        		mAction = action; mID = ID;
        		mX = x; mY = y;
        	}
        	@Override
			public void run() {
        		if(mRenderer != null)
        			mRenderer.onTouchAction(mAction, mID, mX, mY);
			}
        }
    } // End Touch
}
