package com.mivorio.dev130378.app146358;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements the About dialog box for the application.
 */
public class MivorioAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // The toolbar is optional; without it no support action bar may exist, which is why the
        // action bar is null-checked next.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        else
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // Shows the up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView view = (TextView)findViewById(R.id.app_version);
        if (null != view)
        {
            // The version string resource is parsed as HTML, so any markup it holds is rendered
            // rather than shown as tags.
            String about = getString(R.string.about_dialog_app_version, ActivityLauncher.getVersionName((Context) this));
            view.setText(Html.fromHtml(about));
        }

        view = (TextView)findViewById(R.id.app_developer);
        if (null != view)
        {
            // LinkMovementMethod makes the link spans from Html.fromHtml respond to taps; without
            // it the developer link would render but do nothing.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            String about = getString(R.string.about_dialog_developed_by, "<b><a href=\"https://profiles.example/developer\">sample-developer</a></b>");
            view.setText(Html.fromHtml(about));
            view.setVisibility(View.VISIBLE);
        }

        view = (TextView)findViewById(R.id.build_version);
        if (null != view)
        {
            String about = getString(R.string.about_dialog_build_version, "5.1.2/476");
            view.setText(about);
        }

        view = (TextView)findViewById(R.id.copyright);
        if (null != view)
        {
            String about = getString(R.string.about_dialog_copyright, "2019");
            view.setText(about);
        }

        View otherView = findViewById(R.id.analytics_notice);
        if (null != otherView)
        {
            // The analytics notice is always hidden on this screen.
            otherView.setVisibility(View.GONE);
        }

        // One listener shared by the logo and banner views; if no activity can handle the URL,
        // ActivityNotFoundException is caught and a short toast shown instead of crashing.
        View.OnClickListener linkHandler = new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                try
                {
                    UrlLauncher.openUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        otherView = findViewById(R.id.about_separator);
        if (null != otherView)
        {
            otherView.setVisibility(View.VISIBLE);
        }

        view = (TextView)findViewById(R.id.about_mivorio);
        if (null != view)
        {
            // Same link handling as the developer line, applied to the company blurb.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            String about = getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"https://profiles.example/developer\">Mivorio</a></b>");
            view.setText(Html.fromHtml(about));
        }

        otherView = findViewById(R.id.mivorio_logo);
        if (null != otherView)
        {
            otherView.setOnClickListener(linkHandler);
        }

        otherView = findViewById(R.id.mivorio_banner);
        if (null != otherView)
        {
            otherView.setOnClickListener(linkHandler);
        }

        view = (TextView)findViewById(R.id.custom_text);
        if (null != view)
        {
                // The custom text view is always hidden here.
                view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Finishing on home leaves the activity stack to return to the caller; the item is
            // still passed to the superclass, whose result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
