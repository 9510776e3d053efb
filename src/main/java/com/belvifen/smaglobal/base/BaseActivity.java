package com.belvifen.smaglobal.base;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.browser.WebViewActivity;
import com.belvifen.smaglobal.constants.StaticUrls;

/**
 * Base of the app's screens. The top bar is the support action bar of the theme: setTopBar sets its
 * title and icons, setShowTopBar shows or hides it.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Icons of the top bar. BACK (left) finishes the screen; CUSTOMER_CENTER and CHARGE_GUIDE
     * (right) open the matching web page in WebViewActivity; NONE shows nothing.
     */
    public enum ICON_TYPE {
        NONE, BACK, CUSTOMER_CENTER, CHARGE_GUIDE
    }

    private ICON_TYPE mLeftIcon = ICON_TYPE.NONE;
    private ICON_TYPE mRightIcon = ICON_TYPE.NONE;

    /**
     * Sets the top bar's title and icons. Called after setContentView.
     */
    protected void setTopBar(String title, ICON_TYPE left, ICON_TYPE right) {
        mLeftIcon = left;
        mRightIcon = right;

        setTitle(title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(mLeftIcon == ICON_TYPE.BACK);
            actionBar.setHomeButtonEnabled(mLeftIcon == ICON_TYPE.BACK);
        }

        // The right icon is a menu item; rebuild the menu for the new icon.
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows or hides the top bar.
     */
    protected void setShowTopBar(boolean isShow) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        if (isShow) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        int titleResId = 0;
        if (mRightIcon == ICON_TYPE.CUSTOMER_CENTER) {
            titleResId = R.string.core_menu_customer_center;
        } else if (mRightIcon == ICON_TYPE.CHARGE_GUIDE) {
            titleResId = R.string.core_menu_charge_guide;
        }

        if (titleResId != 0) {
            MenuItem item = menu.add(Menu.NONE, R.id.menuTopBarRight, Menu.NONE, titleResId);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home && mLeftIcon == ICON_TYPE.BACK) {
            finish();
            return true;
        }

        if (id == R.id.menuTopBarRight) {
            if (mRightIcon == ICON_TYPE.CUSTOMER_CENTER) {
                openWebPage(getString(R.string.core_menu_customer_center), StaticUrls.WEB_CUSTOMER_CENTER);
                return true;
            } else if (mRightIcon == ICON_TYPE.CHARGE_GUIDE) {
                openWebPage(getString(R.string.core_menu_charge_guide), StaticUrls.WEB_CHARGE_GUIDE);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void openWebPage(String title, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.INTENT_EXTRA_TITLE, title);
        intent.putExtra(WebViewActivity.INTENT_EXTRA_URL, url);
        startActivity(intent);
    }
}
