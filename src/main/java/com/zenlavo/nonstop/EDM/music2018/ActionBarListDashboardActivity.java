/*
 * Abstract DashboardActivity that concrete subclasses complete by implementing onItemClick.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
