/*
 * Fills a list with the launcher titles and, on a tap, starts the activity whose class name sits
 * at the same index in the class-name array. The two arrays must keep the same length and order. A
 * title with no class name at its index makes onItemClick throw ArrayIndexOutOfBoundsException.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles (R.array.launcher_titles) and starts the tapped
 * one (the class name at the same place in R.array.launcher_classes).
 */
public class MainActivity extends ActionBarListDashboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.id.list must be in R.layout.launcher, the layout that setContentView() below supplies.
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds launcher_titles unchanged, so the row position is also its index
        // there; for example, row 2 starts the class named in launcher_classes[2].
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_classes)[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
