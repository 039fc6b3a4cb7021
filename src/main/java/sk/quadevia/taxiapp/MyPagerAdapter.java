/*
 * Supplies a ViewPager with pages held in an ordered list of MyPage objects, where each page
 * builds its own view, and forwards lifecycle, dialog, result and saved-state calls to every page
 * in list order. Pages are found by position or by id, and ids and data bundles are saved as
 * arrays in that same order. Because getItemPosition always answers POSITION_NONE, each
 * notifyDataSetChanged makes the pager drop and rebuild its current views.
 */
package sk.quadevia.taxiapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.service.MyLog;

@SuppressWarnings("deprecation")
public class MyPagerAdapter extends PagerAdapter {

  public final static int PAGE_NEW = -1;

  /**
   * Copy-on-write, so the loops here iterate a snapshot and a page may be added or removed during
   * them without a ConcurrentModificationException.
   */
  private CopyOnWriteArrayList<MyPage> mPages = new CopyOnWriteArrayList<MyPage>();

  private boolean initialized;

  @Override
  public Object instantiateItem(View pager, int position) {

    if (pager == null) {
      MyApp.mLog.writeln("pager == null", MyLog.ERROR);
    }
    if (mPages == null) {
      MyApp.mLog.writeln("mPages == null", MyLog.ERROR);
    }

    View view = null;
    if (mPages != null) {
      // The page's view is both added to the pager and returned as the item key, which is why
      // isViewFromObject compares the view with the key.
      view = mPages.get(position).onIstantiatePage();

      if (view != null) {
        ((ViewPager) pager).addView(view);
      } else {
        MyApp.mLog.writeln("view == null", MyLog.ERROR);
        MyApp.mLog.writeln("position=" + position, MyLog.ERROR);
      }
    }

    return view;
  }

  @Override
  public void destroyItem(View pager, int position, Object view) {
    ((ViewPager) pager).removeView((View) view);
  }

  @Override
  public int getCount() {
    return mPages.size();
  }

  @Override
  public int getItemPosition(Object object) {
    // Makes the pager discard and re-instantiate items on each notifyDataSetChanged, so removed
    // pages do not keep their views.
    return POSITION_NONE;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return mPages.get(position).getTitle();
  }

  public MyPage getPage(int position) {
    return mPages.get(position);
  }

  public MyPage getPageByKey(int key) {
    MyPage result = null;
    for (MyPage page : mPages) {
      if (page.getId() == key) {
        result = page;
        break;
      }
    }
    return result;
  }

  public void addPage(MyPage page) {
    mPages.add(page);
  }

  /**
   * Unknown ids are ignored; otherwise the page is destroyed before removal and the pager is then
   * told to refresh.
   */
  public void removePage(int pageId) {
    int position = getPositionOfPage(pageId);
    if (position > -1) {
      mPages.get(position).onDestroyPage();
      mPages.remove(position);
      notifyDataSetChanged();
    }
  }

  public void createPages() {
    for (MyPage p : mPages) {
      p.onCreatePage();
    }
    notifyDataSetChanged();
    initialized = true;
  }

  public void destroyPages() {
    initialized = false;
    for (MyPage p : mPages) {
      p.onDestroyPage();
    }
  }

  public void unselectPages() {
    for (MyPage p : mPages) {
      p.onPageUnselected();
    }
  }

  public void onSaveInstanceState() {
    for (MyPage p : mPages) {
      p.onSaveInstanceState(p.getData());
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (MyPage p : mPages) {
      p.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Pages are asked in order and the first non-null dialog wins; null if no page handles the id.
   */
  public Dialog createDialog(int id, Bundle bundle) {
    Dialog dialog = null;
    for (MyPage p : mPages) {
      dialog = p.onCreateDialog(id, bundle);
      if (dialog != null) {
        break;
      }
    }
    return dialog;
  }

  /**
   * Linear search giving the index in list order, or -1 if absent; e.g. ids [3, 7, 9] and 7 give
   * 1.
   */
  public int getPositionOfPage(int pageId) {
    int position = 0;
    boolean found = false;
    for (MyPage page : mPages) {
      if (page.getId() == pageId) {
        found = true;
        break;
      }
      position++;
    }
    if (!found) {
      position = -1;
    }
    return position;
  }

  public CopyOnWriteArrayList<MyPage> getPages() {
    return mPages;
  }

  public int[] getPagesId() {
    int i = 0;
    int[] opened = new int[mPages.size()];
    for (MyPage page : mPages) {
      opened[i++] = page.getId();
    }

    return opened;
  }

  /**
   * Bundles go to pages by position: if data is shorter, later pages keep their data, extra
   * bundles are ignored, and a null array changes nothing.
   */
  public void setPagesData(Bundle[] data) {
    if (data != null) {
      int i = 0;
      for (MyPage page : mPages) {
        if (i < data.length) {
          page.setData(data[i++]);
        }
      }
    }
  }

  public Bundle[] getPagesData() {
    int i = 0;
    Bundle[] data = new Bundle[mPages.size()];
    for (MyPage page : mPages) {
      data[i++] = page.getData();
    }

    return data;
  }

  public void finish() {
    for (MyPage p : mPages) {
      p.onFinish();
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

}
