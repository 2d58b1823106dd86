package com.zenlavo.nonstop.EDM.music2018;

/**
 * The app's home screen: it is no one's child, so it has no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
