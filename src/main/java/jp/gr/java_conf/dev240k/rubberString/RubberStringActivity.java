/*
 * Fills the screen with the string surface view and drives it from the options menu: quit ends the
 * activity, reset returns the string to its untouched state, and suspend and resume pause or
 * continue the animation. The menu's enabled and visible items follow the view's released and
 * suspended flags, and pausing the activity also suspends the view.
 */
package jp.gr.java_conf.dev240k.rubberString;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class RubberStringActivity extends Activity {

	RubberStringSurfaceView view;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view = new RubberStringSurfaceView(this);
		setContentView(view);
	}

	@Override
	protected void onPause() {
		super.onPause();

		view.suspend();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// メニューインフレータを取得する
		MenuInflater inflater = getMenuInflater();

		// XMLからインフレートする
		inflater.inflate(R.menu.optionsmenu, menu);

		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem itemReset;
    	MenuItem itemSuspend;
    	MenuItem itemResume;

    	itemReset   = menu.findItem(R.id.menuItemReset);
    	itemSuspend = menu.findItem(R.id.menuItemSuspend);
    	itemResume  = menu.findItem( R.id.menuItemResume);

    	// Before the string is released there is nothing to pause, so suspend is shown but
    	// disabled and reset is off.
    	if ( view.isReleased() == true ) {
    		itemReset.setEnabled(true);

    		// isSuspended also reports true when the thread is missing or has ended, so resume is
    		// offered in that case too.
    		if ( view.isSuspended() == true ) {
    			itemSuspend.setVisible(false);
    			itemSuspend.setEnabled(false);
    			
    			itemResume.setVisible(true);
    			itemResume.setEnabled(true);    			

    		} else {
    			itemSuspend.setVisible(true);
    			itemSuspend.setEnabled(true);
    			
    			itemResume.setVisible(false);
    			itemResume.setEnabled(false);    			
    		}

    	} else {
    		itemReset.setEnabled(false);

			itemSuspend.setVisible(true);
			itemSuspend.setEnabled(false);
			
			itemResume.setVisible(false);
			itemResume.setEnabled(false);    			
    	}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.menuItemQuit:
			this.finish();
			break;

		case R.id.menuItemReset:
			view.reset();
			break;

		case R.id.menuItemSuspend:
			view.suspend();
			break;

		case R.id.menuItemResume:
			view.resume();
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}
}
