/*
 * Drives the title bar and prev/next/exit buttons above a ViewPager by registering itself as the
 * pager's page-change listener. Each selection updates the title text, exit icon and arrow
 * visibility, fades the arrows out over two seconds, tells the adapter's pages which one is
 * active, and schedules HideTitleBarTask to slide the bar up after the configured interval.
 * Starting a drag makes the pending hide skip once, and scrolling on a middle page slides a hidden
 * bar back in.
 */
package sk.quadevia.taxiapp;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import sk.quadevia.taxiapp.activities.MainActivity;

@SuppressWarnings("deprecation")
public class MyPageTitle implements ViewPager.OnPageChangeListener {

  private Handler mHandler = new Handler();
  private HideTitleBarTask hideTitleBarTask = new HideTitleBarTask();

  private MyPagerAdapter mPagerAdapter;

  private TranslateAnimation hideAnimation;
  private TranslateAnimation showAnimation;
  private AlphaAnimation fadeOutPrev;
  private AlphaAnimation fadeOutNext;

  private TextView txtTitle;
  private Button btnPrev;
  private Button btnNext;
  private Button btnExit;
  private View mLayout;

  private int actualPage;
  
  /**
   * The pager must already hold a MyPagerAdapter, since it is cast and kept here.
   */
  public MyPageTitle(ViewPager pager, MainActivity mainActivity) {
    this.mPagerAdapter = (MyPagerAdapter) pager.getAdapter();
    
    pager.setOnPageChangeListener(this);
    this.mLayout = mainActivity.findViewById(R.id.titleBar);
    this.txtTitle = (TextView) mLayout.findViewById(R.id.txtTitle);
    this.btnPrev = (Button) mainActivity.findViewById(R.id.btnPrev);
    this.btnNext = (Button) mainActivity.findViewById(R.id.btnNext);
    this.btnExit = (Button) mainActivity.findViewById(R.id.btnExit);

    createAnimation();
  }
  
  public void onPageScrollStateChanged(int state) {

    // Starting a drag marks the pending hide to be skipped, so the bar stays while the user
    // swipes.
    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
      hideTitleBarTask.stop();
    }
  }

  public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels) {
    // Only when the selected page lies strictly between the first and last, and the bar is hidden,
    // does scrolling slide it back in.
    if (actualPage > 0 && actualPage < mPagerAdapter.getCount()-1) {
      if (mLayout.getVisibility() == View.GONE && pageNumber > 0) {
        mLayout.startAnimation(showAnimation);
      }
    }
  }

  public void onPageSelected(int position) {
    actualPage = position;

    // On the first page the bar follows the menu setting; every other page shows it.
    if (actualPage == 0) {
      if (MyAppUtils.isMenuTitlebarHide()) {
        mLayout.setVisibility(View.GONE);
      } else {
        mLayout.setVisibility(View.VISIBLE);
      }
      btnExit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disconnected, 0, 0, 0);
    } else {
      mLayout.setVisibility(View.VISIBLE);
      btnExit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cross, 0, 0, 0);
    }

    // First page hides prev and fades next, last page hides next and fades prev, middle pages fade
    // both; each fade ends by setting its button GONE, so arrows show only briefly after each
    // change.
    if (actualPage == 0) {
      btnPrev.setVisibility(View.GONE);
      btnNext.startAnimation(fadeOutNext);
    } else {
      btnPrev.setVisibility(View.VISIBLE);
    }

    if (actualPage == mPagerAdapter.getCount()-1) {
      btnNext.setVisibility(View.GONE);
      btnPrev.startAnimation(fadeOutPrev);
    } else {
      btnNext.setVisibility(View.VISIBLE);
    }

    if (actualPage > 0 && actualPage < mPagerAdapter.getCount()-1) {
      btnPrev.startAnimation(fadeOutPrev);
      btnNext.startAnimation(fadeOutNext);
    }

    refreshTitle();

    // Every page is told it is unselected before the new page gets its selected callback.
    mPagerAdapter.unselectPages();
    mPagerAdapter.getPage(position).onPageSelected();
    
    // The interval is in seconds, e.g. 5 posts the hide 5000 ms later; the pending hide is removed
    // and the skip flag cleared, so a drag on the previous page cannot cancel this one.
    if (MyAppUtils.getTitlebarHideInterval() > 0) {
      mHandler.removeCallbacks(hideTitleBarTask);
      mHandler.postDelayed(hideTitleBarTask, MyAppUtils.getTitlebarHideInterval() * 1000);
      hideTitleBarTask.restart();
    }

  }
  
  private void createAnimation() {
    // Offsets are in pixels: hide slides 50 px up in 200 ms and then sets the bar GONE; show
    // starts 50 px above and sets it VISIBLE as it begins.
    hideAnimation = new TranslateAnimation(0, 0, 0, -50);
    hideAnimation.setDuration(200);
    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationEnd(Animation arg0) {
        mLayout.setVisibility(View.GONE);
      }
    });

    showAnimation = new TranslateAnimation(0, 0, -50, 0);
    showAnimation.setDuration(400);
    showAnimation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
        mLayout.setVisibility(View.VISIBLE);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationEnd(Animation arg0) {
      }
    });
    
    fadeOutPrev = new AlphaAnimation(1, 0);
    fadeOutPrev.setDuration(2000);
    fadeOutPrev.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {}
      public void onAnimationRepeat(Animation animation) {}

      public void onAnimationEnd(Animation arg0) {
        btnPrev.setVisibility(View.GONE);
      }
    });

    fadeOutNext = new AlphaAnimation(1, 0);
    fadeOutNext.setDuration(2000);
    fadeOutNext.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {}
      public void onAnimationRepeat(Animation animation) {}
      
      public void onAnimationEnd(Animation arg0) {
        btnNext.setVisibility(View.GONE);
      }
    });
    
  }  
  
  private void refreshTitle() {
    txtTitle.setText(mPagerAdapter.getPageTitle(actualPage));
  }

  public int getActualPage() {
    return actualPage;
  }

  public void setActualPage(int actualPage) {
    this.actualPage = actualPage;
  }

  /**
   * Re-runs the whole selection logic for the stored index, including page callbacks and the hide
   * schedule; setActualPage alone changes no views.
   */
  public void refresh() {
    onPageSelected(actualPage);
  }

  /**
   * A stop skips only the next run and resets the flag; the bar animates away only if it is still
   * visible.
   */
  class HideTitleBarTask implements Runnable {

    private boolean isStop = false;

    public void run() {
      if (isStop) {
        // Skip this run and allow hiding again next time
        isStop = false;
        return;
      } else {
        if (mLayout.getVisibility() == View.VISIBLE) {
          mLayout.startAnimation(hideAnimation);
        }
      }
    }

    public void stop() {
      isStop = true;
    }

    public void restart() {
      isStop = false;
    }
  }
  
}
