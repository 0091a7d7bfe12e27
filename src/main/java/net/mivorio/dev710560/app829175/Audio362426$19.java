/*
 * Runnable that removes the owner's dialog 3 and shows a toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362426$19 implements Runnable {
	
	    final /* synthetic */Audio362426 owner;

	    Audio362426$19(final Audio362426 owner) {
	        super(); 
	        this.owner = owner;
	    }

	    @Override
	    public final void run() {
	    	owner.removeDialog(3);
	    	// Duration 1 is Toast.LENGTH_LONG.
	    	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	    }

}
