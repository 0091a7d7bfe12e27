package net.mivorio.dev710560.app829175;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content through the no-argument setContentView() hook,
 * shows the toolbar with Up to the parent named by getParentClassNamesArray(); once the screen's
 * onCreate has set up its views, onPostCreate hands the toolbar colour to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's parent screen is part of this app, so Up has somewhere to go.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof MivorioActivity))
            {
                return false;
            }

            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            for (String name : names)
            {
                try
                {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass())
                    {
                        return true;
                    }
                }
                catch (ClassNotFoundException e) {}
            }
            return false;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** parentColor is the toolbar colour, textColor -1 when the theme gives it. */
    protected void onToolbarSwatchReady(int parentColor, int textColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    /** The toolbar colour is handed on once the screen has set up its views in onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
        {
            if (getHandleCustomWindowColor())
            {
                getWindow().setStatusBarColor(value.data);
            }
            onToolbarSwatchReady(value.data, -1);
        }
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /** The caller has inflated its own items; the base adds none, whatever the flag. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            if (!isDetailActivity())
            {
                Intent intent = new Intent();
                intent.setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
