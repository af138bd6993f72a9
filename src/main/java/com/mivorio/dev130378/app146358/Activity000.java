/*
 * Shows a list of screen titles from the home_titles string array and, when a row is tapped,
 * starts the activity whose class name sits at the same position in home_classes, resolved inside
 * the app's package. The options menu opens the about or settings screen.
 */
package com.mivorio.dev130378.app146358;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000"): lists the app's screens by title and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Class names parallel to the displayed titles: a row's position indexes both arrays, so the
     * two arrays must keep the same order and length.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        classNames = getResources().getStringArray(R.array.home_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The stored name is relative, so an entry "Foo" starts getPackageName() + ".Foo"; a name
        // that matches no declared activity makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.home_options_menu, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.about)
            startActivity(new Intent(this, MivorioAboutActivity.class));
        else if (item.getItemId() == R.id.settings)
            startActivity(new Intent(this, SettingsActivity.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
