/*
 * Checks the screen MainActivity shows at launch, before any channel is recognised.
 */
package com.garvatia.csa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatia.csa.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnItsIdleScreen() throws Exception {
        MainActivity activity = new Host().launch().main.get();

        assertNotNull(((ImageView) activity.findViewById(R.id.csa)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.channel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonNote).getVisibility());
        // INVISIBLE rather than GONE, so the waiting wheel keeps its layout space while hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitingWheel).getVisibility());
        Typeface font = ((TextView) activity.findViewById(R.id.buttonPowered)).getTypeface();
        assertNotNull(font);
        // The powered-by label must carry a loaded custom font rather than the default typeface.
        assertNotEquals(Typeface.DEFAULT, font);
    }
}
