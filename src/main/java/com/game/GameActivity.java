/*
 * Hosts the game on Android. It builds a full-screen GameView, registers itself with
 * DisplayManager as screen listener and renderer and with MidletManager as exit listener, and
 * passes key, touch and lifecycle events on to the view. Text input takes one path:
 * onScreenChanged stores the Alert and posts message 1, DialogHandler then rebuilds and shows the
 * dialog from onCreateDialog, and InputClickListener or DialogCancelListener hands the result back
 * to textInput and unpauses the view. gameView and textInput are package-visible because those
 * helper classes read them directly.
 */
package com.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qk.view.GameView;

import javax.microedition.graphics.Alert;
import javax.microedition.graphics.DisplayManager;
import javax.microedition.graphics.Renderer;
import javax.microedition.graphics.ScreenListener;
import javax.microedition.midlet.MidletExitListener;
import javax.microedition.midlet.MidletManager;

/**
 * Main activity; onCreate registers it as listener with DisplayManager and MidletManager.
 */
public class GameActivity extends Activity implements Renderer, ScreenListener, MidletExitListener {

	GameView gameView;
	private Handler dialogHandler;
	/**
	 * The Alert being edited. onScreenChanged sets it before the dialog message is posted, and
	 * onCreateDialog and both dialog listeners read it, so it must be non-null whenever dialog 1
	 * is built.
	 */
	Alert textInput;
	
	public GameActivity() {
		super();
		new GameUiHandler(this);
		// Both handlers use the no-argument Handler constructor, so they attach to the looper of
		// the thread that constructs the activity.
		dialogHandler = new DialogHandler(this);
	}

    @Override
    public final void onExit() {
        // gameView is still null if the exit comes before onCreate has built it.
        if (gameView != null) {
        	gameView.stopRendering();
        }
        finish();
        System.exit(0);
    }

    @Override
    public final void setMoveThreshold(int moveThreshold) {
    	// Calls made before the view exists, or while it is not shown, are dropped rather than
    	// queued.
    	if (gameView != null && gameView.isShown()) {
    		GameView.setMoveThreshold(moveThreshold);
    	}
    }

    @Override
    public final void flushRegion(int x, int y, int width, int height) {
    	if (gameView != null && gameView.isShown()) {
    		gameView.repaint(x, y, width, height);
    	}
    }

    @Override
    public final void onScreenChanged(final Alert input) {
    	textInput = input;
    	dialogHandler.sendEmptyMessage(1);
    	// The game stays paused while the dialog is open; the OK listener and the cancel listener
    	// each call setPaused(false) to resume it.
    	gameView.setPaused(true);
    }

    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	LannetraApp.setCurrentActivity(this);

        DisplayMetrics dm = new DisplayMetrics();        
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        Window w = getWindow();
        // Android requires requestFeature before setContentView, so the window is set up before
        // the view is attached.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        System.out.println("default screen size:" + dm.widthPixels + " x "+ dm.heightPixels);
        
        // Create a new GameView and set it as the Activity's content view.
        gameView = new GameView(LannetraApp.getInstance().getApplicationContext());
        
        // Observe screen change
        setContentView(gameView);                
        // Registration comes after setContentView, so callbacks such as flushRegion and
        // onScreenChanged find gameView already set.
        DisplayManager.getInstance().setScreenListener(this);
        DisplayManager.getInstance().setRenderer(this);
        MidletManager.getInstance().setListener(this);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			LayoutInflater factory = LayoutInflater.from(GameActivity.this);
			View textEntryView = factory.inflate(R.layout.inputbox_edittext, null);
			TextView editText = (TextView) textEntryView.findViewById(R.id.inputbox_edit); 
			// DialogHandler removes dialog 1 before showing it, so this is rebuilt for each
			// request and the title, text and constraint come from the current textInput.
			editText.setText(textInput.getText());
			// map the input constraints to an Android input type
			switch (textInput.getConstraints()) {
			// Constraint values not listed here keep the input type defined in the layout.
			case 1:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 2:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);               		
				break;
			case 3:
				editText.setInputType(InputType.TYPE_CLASS_PHONE);               		
				break;		
			case 5:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);               		
				break;		
			case 65536:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);               		
				break;
			}
			dialog = new AlertDialog.Builder(GameActivity.this)
		                .setTitle(textInput.getName())
		                .setView(textEntryView)
		                .setPositiveButton(R.string.okButton, new InputClickListener(GameActivity.this, editText))
		                .setOnCancelListener(new DialogCancelListener(GameActivity.this))
		                .create();
			break;
		}
		return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    return true;
	}

	@Override
	protected void onDestroy() {
        // gameView is not null-checked here or in onPause and onResume, because Android runs
        // onCreate, which sets it, before those callbacks.
        gameView.stopRendering();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (gameView != null)
        {
            // Once the view exists, its return value decides whether the event counts as handled;
            // the superclass handles events only before onCreate.
            return gameView.onKeyDown(keyCode, event);
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (gameView != null)
        {
            return gameView.onKeyUp(keyCode, event);
        }
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        gameView.pauseRendering();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    return true;
	}

	@Override
	protected void onResume() {
        gameView.resumeRendering();
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (gameView != null)
        {
            return gameView.onTouchEvent(event);
        }
		return super.onTouchEvent(event);
	}
}
