/*
 * Hosts a PagePreferences page in a plain activity: onCreate builds the page from the saved state
 * and uses its layout as the content view. Dialogs, menu callbacks and state saving are handed to
 * the same page. A local receiver for the ForceLogout action, which PrefConnectionActivity sends
 * when the device id changes, closes the screen. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package sk.quadevia.taxiapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import sk.quadevia.taxiapp.IBrightness;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.pages.PagePreferences;

public class PrefActivity extends Activity implements IBrightness {

	private MyPage pagePreferences;

	private BroadcastReceiver receiverForceLogout = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pagePreferences = new PagePreferences(getText(R.string.preferences).toString(), this);
		// The saved bundle, which is null on first start, is passed to the page before
		// onCreatePage() builds it.
		pagePreferences.setData(savedInstanceState);
		pagePreferences.onCreatePage();
		super.setContentView(pagePreferences.getLayout());

		// close the screen on forced logout
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverForceLogout,
				new IntentFilter("sk.quadevio.nca.messages.ForceLogout"));
	}

	@Override
	protected void onDestroy() {
		Log.i("PrefActivity", "onDestroy");
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverForceLogout);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		pagePreferences.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		return pagePreferences.onCreateDialog(id, bundle);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		pagePreferences.onPrepareOptionsMenu(menu);
		// Returning true lets the menu be shown after the page has adjusted it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return pagePreferences.onOptionsItemSelected(item);
	}

	@Override
	public void setBrightness(float brightness) {
		// Changes the brightness of this window only, through its layout params, and takes effect
		// when the attributes are applied again.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}
}
