/*
 * Checks that HapticFeedback, once MagicActivity has been created, turns presets, single
 * vibrations and timing patterns into calls on Robolectric's shadow vibrator. Each test creates a
 * fresh activity first, and isReady is only checked after that.
 */
package com.garrolia.haptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.garrolia.ageofmagic.MagicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HapticFeedbackTest {
    private ShadowVibrator startVibrator() {
        Robolectric.buildActivity(MagicActivity.class).create();
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void presetsAndPatternsReachTheVibrator() {
        ShadowVibrator vibrator = startVibrator();
        assertTrue(HapticFeedback.isReady());
        assertTrue(HapticFeedback.hasVibrator());

        // The heavy-impact preset becomes a one-shot vibration of 80 ms.
        HapticFeedback.playPreset(HapticFeedback.PRESET_HEAVY_IMPACT);
        assertEquals(80, vibrator.getMilliseconds());

        // Without amplitudes or the third array, the timings reach the vibrator unchanged, and -1
        // means no repeat.
        HapticFeedback.vibratePattern(new long[]{0, 100, 50, 200}, null, null, -1);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());

        HapticFeedback.cancel();
        assertTrue(vibrator.isCancelled());
        // A zero duration must not start a vibration, even at full amplitude 255.
        HapticFeedback.vibrate(0, 255, -1);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void defaultAmplitudeKeepsDefaultStrength() {
        ShadowVibrator vibrator = startVibrator();
        // With these primitives reported as supported, single-entry effects come out as primitive
        // compositions, whose scale is checked below.
        vibrator.setSupportedPrimitives(Arrays.asList(VibrationEffect.Composition.PRIMITIVE_TICK,
                VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_THUD));

        // Amplitude -1 stands for the default strength and must map to scale 1, both in a pattern
        // and in vibrate.
        HapticFeedback.vibratePattern(new long[]{40}, new int[]{-1}, null, -1);
        assertEquals(1f, vibrator.getPrimitiveSegmentsInPrimitiveEffects().get(0).scale, 0f);
        HapticFeedback.vibrate(40, -1, -1);
        assertEquals(1f, vibrator.getPrimitiveSegmentsInPrimitiveEffects().get(0).scale, 0f);

        // A two-entry pattern is played as a waveform instead. Its segments sit in a private
        // static field of the shadow, read here by reflection, and the first segment must keep
        // amplitude -1.
        HapticFeedback.vibratePattern(new long[]{100, 50}, new int[]{-1, 0}, null, -1);
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(-1f, (float) ReflectionHelpers.callInstanceMethod(segments.get(0), "getAmplitude"), 0f);
    }

    @Test
    public void patternRepeatStartsAtTheGivenEntry() {
        ShadowVibrator vibrator = startVibrator();
        // The first entry is cut into five slices and the second is empty, so entry 2 starts at slice 5.
        HapticFeedback.vibratePattern(new long[]{100, 0, 50}, new int[]{200, 200, 200}, new int[]{128, 0, 0}, 2);
        assertEquals(5, vibrator.getRepeat());
        assertEquals(50, vibrator.getPattern()[5]);
    }
}
