/*
 * Drives the info screen end to end under Robolectric. The info button in MainActivity's custom
 * action bar must start InfoActivity, which is then built from that same intent. Each link button
 * on the info screen must have a label and start a VIEW intent. Two of the links are also checked
 * for their exact address. The custom back button must finish the screen.
 */
package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

	@Test
	public void theInfoButtonOpensTheLinksWhichOpenTheirPagesAndBackReturns() throws Exception {
		ApiStubServer server = TestSupport.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getActionBar().getCustomView().findViewById(R.id.button1).performClick();
		// getNextStartedActivity removes the intent it returns, so each call reads the next start
		// in order.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), open.getComponent().getClassName());

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
		// Every pass clicks one button and takes its intent off the queue. The later clicks on b2
		// and b7 are therefore the only starts left when their addresses are read.
		for (int id : new int[] { R.id.privacy_policy, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8,
				R.id.b9, R.id.b10, R.id.b11, R.id.b12, R.id.b13, R.id.b14, R.id.b15, R.id.b16, R.id.bb6 }) {
			Button button = (Button) info.findViewById(id);
			assertEquals(true, button.getText().length() > 0);
			button.performClick();
			assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
		}
		info.findViewById(R.id.b2).performClick();
		assertEquals("http://www.yvw.com.au/", shadowOf(info).getNextStartedActivity().getDataString());
		info.findViewById(R.id.b7).performClick();
		assertEquals("http://www.healthywaterways.org", shadowOf(info).getNextStartedActivity().getDataString());

		// The back button lives in the action bar's custom view, not in the content layout, so it
		// is looked up there.
		info.getActionBar().getCustomView().findViewById(R.id.back_button).performClick();
		assertEquals(true, info.isFinishing());
		server.stop();
	}
}
