package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSmokeTest {
    @Test
    public void starts() {
        AppHost host = new AppHost();
        Audio371446 activity = Robolectric.buildActivity(Audio371446.class).setup().get();
        host.run();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
