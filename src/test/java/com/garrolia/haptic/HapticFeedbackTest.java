package com.garrolia.haptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.garrolia.ageofmagic.MagicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class HapticFeedbackTest {
    @Test
    public void presetsAndPatternsReachTheVibrator() {
        Robolectric.buildActivity(MagicActivity.class).create();
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(HapticFeedback.isReady());
        assertTrue(HapticFeedback.hasVibrator());

        HapticFeedback.playPreset(HapticFeedback.PRESET_HEAVY_IMPACT);
        assertEquals(80, vibrator.getMilliseconds());

        HapticFeedback.vibratePattern(new long[]{0, 100, 50, 200}, null, null, -1);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());

        HapticFeedback.cancel();
        assertTrue(vibrator.isCancelled());
        HapticFeedback.vibrate(0, 255, -1);
        assertFalse(vibrator.isVibrating());
    }
}
