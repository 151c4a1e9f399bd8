/*
 * Shows a short slide sequence chosen by the integer extra "S". The string resource named
 * "a1d<S>d0" holds a code. Pages are raw images named by that code plus the page number, captions
 * come from the "a1d<S>d<page>" strings, and audio comes from the raw "<code>_0<page>" entries.
 * onCreate picks the code and page, b1 and b2 move between pages 1 and 5 and replace image,
 * caption and audio, and b3 or b4 finish with a result. The static fields keep the code, page and
 * player across instances, and onStop releases the player once the activity is finishing.
 */
package com.zalvevik.pjs;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class s extends Activity {
	private static int exitRequested = 0;
	private ImageView imageView1;
    /**
     * Static, so a new instance opened with the same code keeps the earlier page and the player
     * that is already running.
     */
    private static String slideCode;
    private TextView captionView;
    private static int pageNumber;
    int sectionIndex = 0;
    /**
     * Set back to null after each release, so later code can tell that no player is held.
     */
    private static MediaPlayer mediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.s);
    	
	    Bundle extras = getIntent().getExtras();
	    // Without extras the section index falls back to 0.
	    if (extras != null) {
	        sectionIndex = extras.getInt("S");
	    } else
	    	sectionIndex = 0;
	    
        final String objectID = "a1d" + sectionIndex + "d0";
    	final int resId = this.getResources().getIdentifier(objectID, "string", this.getPackageName());
    	if (resId > 0) {
    		// A code different from the last one resets to page 1 and starts that page's audio,
    		// but only if no player is still held. The same code keeps the stored page and leaves
    		// the audio as it was.
    		if (!this.getResources().getString(resId).equals(slideCode)) {
    			pageNumber = 1;
			    if (mediaPlayer==null) {
			    	// getIdentifier returns 0 when no resource has the name, so the > 0 checks
			    	// here and below skip missing audio or captions. For example, code X and page
			    	// 1 look up the raw entry X_01.
			    	int audioResId = this.getResources().getIdentifier(this.getResources().getString(resId) + "_0" + pageNumber, "raw", this.getPackageName());
			    	if (audioResId > 0) {
		        	    mediaPlayer = MediaPlayer.create(this, audioResId);
		        	    mediaPlayer.start();
			    	}
			    }
    		}
        	slideCode = this.getResources().getString(resId);
    	} else
	    	slideCode = "e";

    	// pageNumber is 0 only if no code was ever recognised, so image and caption names always
    	// start at page 1.
    	if (pageNumber==0)
    		pageNumber = 1;
    	
    	// The "e" marker, set when no string resource matches the section index, shows an error
    	// message instead of a slide.
    	if (slideCode == "e") {
            captionView= findViewById(R.id.textView1);
            captionView.setText("code not recognized - try again");    		
    	} else {
	        imageView1= findViewById(R.id.imageView1);
	        // Code and page are joined with no separator, so code X on page 2 loads raw/X2.
	        imageView1.setImageURI(Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + slideCode + pageNumber));
	
	        final String objectIDT = "a1d" + sectionIndex + "d" + pageNumber;
	    	final int resIdT = this.getResources().getIdentifier(objectIDT, "string", this.getPackageName());
	    	if (resIdT > 0) {
	            captionView= findViewById(R.id.textView1);
	        	captionView.setText(this.getResources().getString(resIdT));
	    	}
    	}
    	
    	
	}

	public void b1(View view) {
		// Pages stop at 5, and nothing changes while the error marker is set.
		if (pageNumber < 5 && slideCode != "e") {
			pageNumber++;
			
			imageView1.setImageURI(Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + slideCode + pageNumber));

	        final String objectIDT = "a1d" + sectionIndex + "d" + pageNumber;
	    	final int resIdT = this.getResources().getIdentifier(objectIDT, "string", this.getPackageName());
	    	if (resIdT > 0) {
	            captionView= findViewById(R.id.textView1);
	        	captionView.setText(this.getResources().getString(resIdT));
	    	}
		
	    	// The old player is released before the new lookup, so a page without audio also
	    	// silences the previous page.
	    	if(mediaPlayer != null){ 
	    		mediaPlayer.stop();
	    		mediaPlayer.release();
	    		mediaPlayer = null;
	    	}	    	
		    int audioResId = this.getResources().getIdentifier(slideCode + "_0" + pageNumber, "raw", this.getPackageName());
		    if (audioResId > 0) {
	    	    mediaPlayer = MediaPlayer.create(this, audioResId);  
	    	    mediaPlayer.start();
		    }
		}
	}

	public void b2(View view) {
		// Mirrors b1, stopping at page 1.
		if (pageNumber > 1 && slideCode != "e") {
			pageNumber--;
			imageView1.setImageURI(Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + slideCode + pageNumber));

	        final String objectIDT = "a1d" + sectionIndex + "d" + pageNumber;
	    	final int resIdT = this.getResources().getIdentifier(objectIDT, "string", this.getPackageName());
	    	if (resIdT > 0) {
	            captionView= findViewById(R.id.textView1);
	        	captionView.setText(this.getResources().getString(resIdT));
	    	}

	    	if(mediaPlayer != null){ 
	    		mediaPlayer.stop();
	    		mediaPlayer.release();
	    		mediaPlayer = null;
	    	}
	    	
		    int audioResId = this.getResources().getIdentifier(slideCode + "_0" + pageNumber, "raw", this.getPackageName());
		    if (audioResId > 0) {
	    	    mediaPlayer = MediaPlayer.create(this, audioResId);  
	    	    mediaPlayer.start();
		    }			
		}
	}

	/**
	 * b3 and b4 differ only in the result code. zalvevik answers RESULT_OK by taking another photo
	 * and any other result by finishing.
	 */
	public void b3(View view) {
		exitRequested = 1;
		this.setResult(RESULT_CANCELED);
	    finish();
	}
	
	public void b4(View view) {
		exitRequested = 1;
		this.setResult(RESULT_OK);
	    finish();
	}	

	@Override
	protected void onStop(){
	   super.onStop();
	   // The player is released only when the activity is finishing, so moving to the background
	   // leaves audio playing and the static player in place.
	   if (this.isFinishing()) {
			if(mediaPlayer != null){ 
	    		mediaPlayer.stop();
	    		mediaPlayer.release();
	    		mediaPlayer = null;
	    	}
	   }
	}	
}
