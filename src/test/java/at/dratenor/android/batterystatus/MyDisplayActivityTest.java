/*
 * Robolectric tests of the watch screen, MyDisplayActivity. The history is seeded and the reading
 * fed before the screen opens. The tests then check that the text and the title of notification 0
 * stay equal. They also check that a one-second tick rewrites the text in its two-line form. The
 * ambient callbacks, called directly by the test, switch the colours and shorten the text.
 */
package at.dratenor.android.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyDisplayActivityTest {

    private static int background(MyDisplayActivity activity) {
        // The cast fails unless the root layout's background is a ColorDrawable, in ambient and in
        // normal mode.
        return ((ColorDrawable) activity.findViewById(R.id.linear_layout).getBackground()).getColor();
    }

    @Test
    public void showsAndPostsEstimateAndFollowsAmbientMode() {
        Host.storeReadings(61, 60, 59);
        // Fed before opening; because the broadcast is sticky, the screen can still read 58 when
        // it opens.
        Host.feedBattery(58, false);
        MyDisplayActivity activity = Robolectric.buildActivity(MyDisplayActivity.class).setup().get();
        TextView textView = activity.findViewById(R.id.text_view);
        assertTrue(textView.getText().toString(), textView.getText().toString().matches("Discharging, .+ remaining"));
        assertEquals(textView.getText().toString(), Host.postedTitle());

        textView.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At open the text is one line ("Discharging, … remaining"); after a tick it is
        // "Discharging", a newline, then the estimate.
        assertTrue(textView.getText().toString(), textView.getText().toString().startsWith("Discharging\n"));

        activity.onEnterAmbient(null);
        assertEquals(Color.WHITE, textView.getCurrentTextColor());
        assertEquals(Color.BLACK, background(activity));
        // Ambient text drops the status word: a newline, an optional "~ ", then the time, for
        // example "\n~ 1h 2m 3s".
        assertTrue(textView.getText().toString(), textView.getText().toString().matches("\n(~ )?(\\d+h )?\\d+m \\d+s"));
        assertEquals(textView.getText().toString(), Host.postedTitle());

        textView.setText("");
        // The text was cleared, so a leading newline shows this call rewrote it in ambient form.
        activity.onUpdateAmbient();
        assertTrue(textView.getText().toString().startsWith("\n"));
        assertEquals(textView.getText().toString(), Host.postedTitle());

        activity.onExitAmbient();
        assertEquals(Color.BLACK, textView.getCurrentTextColor());
        // Leaving ambient mode gives black text on a transparent background again.
        assertEquals(Color.TRANSPARENT, background(activity));
        assertEquals(textView.getText().toString(), Host.postedTitle());
        textView.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ticks resume after ambient mode, again in the two-line normal form.
        assertTrue(textView.getText().toString().startsWith("Discharging\n"));
    }

    @Test
    public void keepsInsufficientTextWithOneEarlierLevel() {
        // A single stored level is too little for an estimate, at open and after a one-second
        // tick.
        Host.storeReadings(59);
        Host.feedBattery(58, false);
        MyDisplayActivity activity = Robolectric.buildActivity(MyDisplayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView textView = activity.findViewById(R.id.text_view);
        assertEquals(activity.getString(R.string.discharging_insufficient), textView.getText().toString());
    }
}
