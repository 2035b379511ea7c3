package com.ElteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void showsNextSessionAndCountdownOnceTheServiceTicks() throws Exception {
        long now = System.currentTimeMillis();
        Host.calendar(Host.race("Past", "past", now - Host.DAY), Host.race("Next", "next", now + 3 * Host.DAY + 5 * 60000));
        MainActivity main = Host.main(Host.launcher()).get();
        TextView title = main.findViewById(R.id.title);
        Host.tick(3);

        assertEquals("Next", title.getText().toString());
        assertEquals("Days: 1", ((TextView) main.findViewById(R.id.textView_d)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.subtitle)).getText().toString().startsWith("P1 • Loc Next • "));
    }
}
