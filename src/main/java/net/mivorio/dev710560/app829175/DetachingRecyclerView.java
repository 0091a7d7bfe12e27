/*
 * RecyclerView that drops its adapter whenever it leaves the window; otherwise it behaves exactly
 * like the base class.
 */
package net.mivorio.dev710560.app829175;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views currently shown, so none stay attached
        // after detaching.
        swapAdapter(null, true);
    }
}
