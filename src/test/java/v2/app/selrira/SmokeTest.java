package v2.app.selrira;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import v2.app.selrira.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void settingsOpens() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("System language", ((TextView) activity.findViewById(R.id.selectedLanguage)).getText().toString());
    }
}
