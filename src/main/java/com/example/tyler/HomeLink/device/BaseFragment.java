/*
 * Base for pager pages: holds an active flag switched by setActive and setInactive, a page index,
 * and an empty refresh hook.
 */
package com.example.tyler.HomeLink.device;

public abstract class BaseFragment extends android.support.v4.app.Fragment {
    protected boolean active = false;
    public int pageIndex;

    public final void setActive() {
        active = true;
    }
    public final void setInactive() {
        active = false;
    }

    public void onRefresh() {
    }

}
