package com.jalvizo.trydate;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w360dp-h640dp")
public class SearchTest extends AppTest {
    MainActivity main;
    TryDate search;
    CardView cards;

    @Before
    public void resetStatics() {
        MainActivity.pageInApp = 1;
        TryDate.questions = false;
        TryDate.status = 0;
    }

    @Test
    public void probe() throws Exception {
        signIn("liam@example.com", "liam1234");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TryDate) search = (TryDate) f;
        cards = (CardView) search.getView().findViewById(R.id.cardFrame);
        long t0 = System.currentTimeMillis();
        waitFor(() -> cards.topCardIdx != -1);
        System.out.println("PROBE cards after " + (System.currentTimeMillis() - t0) + " keys=" + search.all_cardsK + " children=" + cards.getChildCount());
    }
}
