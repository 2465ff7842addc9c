/*
 * Robolectric tests that build MainActivity through its full lifecycle and check what it leads to.
 * Signed out, it is checked through the intent it asks to start; after the inherited signIn
 * helper, it is checked through the pager's adapter and the tab strip inside SlidingTabLayout.
 */
package com.jalvizo.trydate;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher routes a signed-out user to SignUp and a signed-in one to the four tabs. */
public class StartTest extends AppTest {
    @Test
    public void signedOutStartOpensSignUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started intent instead of opening SignUp, so only its target
        // class can be checked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInStartShowsTheTabs() throws Exception {
        signIn("liam@example.com", "liam1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainView);
        assertEquals(4, pager.getAdapter().getCount());
        // The strip is the SlidingTabLayout's first child, read here as a LinearLayout for its
        // tabs and later as a SlidingTabStrip for its selection.
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(4, strip.getChildCount());
        assertEquals("Search", pager.getAdapter().getPageTitle(0).toString().trim());
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, ((SlidingTabStrip) strip).selectedPosition); // the underline under Matches
    }
}
