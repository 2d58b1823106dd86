/*
 * Abstract AndromoActivity that concrete subclasses complete by implementing onItemClick.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener{
}
