/*
 * Information screen whose buttons each open a fixed web address in whatever app handles
 * ACTION_VIEW, plus a custom action bar back button that closes the screen. The activity is its
 * own click listener. onCreate registers it on the back button and on every link button, and
 * onClick picks the action by comparing the id of the clicked view.
 */
package com.elrovik.android.choosetap.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elrovik.android.choosetap.R;

/**
 * Implementing View.OnClickListener lets one onClick method serve every button registered in
 * onCreate.
 */
public class InfoActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Suppresses lint's newer-API warning for the getActionBar calls below.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.urls);


		// Hides the title, logo and home icon and shows only the custom navbar layout that holds
		// the back button.
		ActionBar actionBar = getActionBar();
	    actionBar.setHomeButtonEnabled(false);
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setCustomView(R.layout.navbar_info);
	    View navView = actionBar.getCustomView();

		// The back button lives in the action bar's custom view rather than the content layout, so
		// it has to be looked up through navView.
		View backButton = navView.findViewById(R.id.back_button);

		backButton.setOnClickListener(this);
		
		// Every id registered here must exist in the layout, because findViewById returns null for
		// a missing id and the setOnClickListener call would then throw.
		this.findViewById(R.id.privacy_policy).setOnClickListener(this);
        this.findViewById(R.id.b2).setOnClickListener(this);
        this.findViewById(R.id.b3).setOnClickListener(this);
        this.findViewById(R.id.b4).setOnClickListener(this);
        this.findViewById(R.id.b5).setOnClickListener(this);
        this.findViewById(R.id.b6).setOnClickListener(this);
        this.findViewById(R.id.b7).setOnClickListener(this);
        this.findViewById(R.id.b8).setOnClickListener(this);
        this.findViewById(R.id.b9).setOnClickListener(this);
        this.findViewById(R.id.b10).setOnClickListener(this);
        this.findViewById(R.id.b11).setOnClickListener(this);
        this.findViewById(R.id.b12).setOnClickListener(this);
        this.findViewById(R.id.b13).setOnClickListener(this);
        this.findViewById(R.id.b14).setOnClickListener(this);
        this.findViewById(R.id.b15).setOnClickListener(this);
        this.findViewById(R.id.b16).setOnClickListener(this);
        this.findViewById(R.id.bb6).setOnClickListener(this);
		
	}

	/**
	 * Walks an if-else chain over view ids. A click from a view whose id matches no branch does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Back returns to the main screen that opened this one.
		if(i == R.id.back_button){
			finish();
		}
        else if (i == R.id.privacy_policy) {
            // Each link branch builds an ACTION_VIEW intent from a fixed address and hands it to
            // the system. If no installed app can handle the intent, startActivity throws
            // ActivityNotFoundException, which this method does not catch.
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.choosetap.com.au/"));
            startActivity(linkIntent);
        }

        else if (i == R.id.b2) {
            // The b2 to b16 branches, and the final bb6 branch, follow the same pattern and differ
            // only in the address they open.
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.yvw.com.au/"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b3) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gvwater.vic.gov.au/water/choosetap/"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b4) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.coliban.com.au/site/root/about/media_and_public_affairs/choosetap.html"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b5) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.chw.net.au/community/be-smart-choose-tap"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b6) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wannonwater.com.au/index.php?option=com_content&task=view&id=624&Itemid=619"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b7) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.healthywaterways.org"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b8) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.egwater.vic.gov.au"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b9) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sgwater.com.au"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b10) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.westernportwater.com.au"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b11) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pmhc.nsw.gov.au/Resident-Services/Water"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b12) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.midcoastwater.com.au/"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b13) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.barwonwater.vic.gov.au/"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b14) {
            // This branch is the only one whose address uses https; every other branch opens a
            // plain http address.
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gippswater.com.au/residential/education/be-smart-choose-tap"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b15) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.hunterwater.com.au/"));
            startActivity(linkIntent);
        }
        else if (i == R.id.b16) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gwmwater.org.au"));
            startActivity(linkIntent);
        }
        else if (i == R.id.bb6) {
            // Both b6 and bb6 are registered in onCreate and each opens a different address, so
            // the two ids must stay distinct in the layout.
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.westernwater.com.au"));
            startActivity(linkIntent);
        }

	}
}
