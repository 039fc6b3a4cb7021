/*
 * Activity operations for pages: refresh title and status, open or close pages by resource id,
 * reach the pager adapter.
 */
package sk.quadevia.taxiapp;

import android.os.Bundle;

import sk.quadevia.taxiapp.pages.MyPage;

public interface IMainActivity {
    public void refreshTitle();

    public void refreshStatus();

	public MyPage openPage(int pageResId, Bundle params);

	public void closePage(int pageResId);

	public MyPagerAdapter getPagerAdapter();
}
