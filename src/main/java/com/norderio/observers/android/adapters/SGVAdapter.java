/*
 * Lays out the news rows in a StaggeredGridView by setting each view's column span: position 0 is
 * wide and every other row takes one column. addHeaderView stores a view that getView returns at
 * position 0 instead of the first item's row.
 */
package com.norderio.observers.android.adapters;

import android.content.Context;
import android.support.v4.widget.StaggeredGridView;
import android.view.View;
import android.view.ViewGroup;

import com.android.toolbox.listeners.OnCustomClickListenerInterface;

public class SGVAdapter extends NewsAdapter {
    private View mHeaderView;

    public SGVAdapter(Context ctx) {
        super(ctx);
    }

    public SGVAdapter(Context context, OnCustomClickListenerInterface callback) {
        super(context, callback);
    }
    
    // The first position spans wider (header view if set, else the first news item)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        StaggeredGridView.LayoutParams lp;
        
        switch (position) {
            case 0:
                if(mHeaderView != null) {
                    v = mHeaderView;
                    // The header gets MATCH_PARENT in both directions, while item rows keep the
                    // layout parameters they were inflated with, wrapped for the grid.
                    lp = new StaggeredGridView.LayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));                    
                } else {
                    v = super.getView(position, convertView, parent);
                    lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());  
                }
                // A header spans 4 columns; without one the first item spans 2.
                lp.span = mHeaderView != null ? 4 : 2;
                break;

            default:
                v = super.getView(position, convertView, parent);
                lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                lp.span = 1;
                break;
        }
        
        v.setLayoutParams(lp);
        return v;
    }
    
    /**
     * Takes effect at the next getView for position 0; passing null brings back the first item's
     * row.
     */
    public void addHeaderView(View v) {
        mHeaderView = v;
    }
}
