/*
 * Bridges Unity game code to the Android vibrator by turning preset ids, single buzzes and
 * multi-segment patterns into vibration effects. Each public method that touches the vibrator
 * first gets a lazily cached Vibrator through the current Unity activity, returns quietly when
 * there is none, and logs caught exceptions instead of throwing them. On API 30+ the presets,
 * short buzzes and non-repeating patterns first try a composition of tick, click or thud
 * primitives. When that is declined, the code falls back to one-shot or waveform effects on API
 * 26+, and to a plain millisecond vibrate below that. Amplitude and frequency inputs share one
 * convention: -1 means default, and other values are read on a 0..255 scale, with frequency
 * imitated by slicing a duration into on/off pulses.
 */
package com.garrolia.haptic;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Self-contained Android vibrator bridge for Unity.
 *
 * - API 30+: tries VibrationEffect.Composition primitives first.
 * - Otherwise falls back to:
 *   - VibrationEffect.createOneShot
 *   - VibrationEffect.createWaveform
 *   - Vibrator.vibrate(long) / Vibrator.vibrate(long[], int) below API 26
 */
public class HapticFeedback {

    // --- Unity callable presets ---
    public static final int PRESET_SELECTION = 0;
    /**
     * These ids must match the ints the Unity side passes to playPreset; an id outside 0..9 gets
     * no primitive and plays the light one-shot on API 26+, or 40 ms below that.
     */
    public static final int PRESET_SUCCESS = 1;
    public static final int PRESET_WARNING = 2;
    public static final int PRESET_FAILURE = 3;
    public static final int PRESET_LIGHT_IMPACT = 4;
    public static final int PRESET_MEDIUM_IMPACT = 5;
    public static final int PRESET_HEAVY_IMPACT = 6;
    public static final int PRESET_RIGID_IMPACT = 7;
    public static final int PRESET_SOFT_IMPACT = 8;
    public static final int PRESET_RUMBLE = 9;

    private static final String TAG = "HapticFeedback";
    /**
     * Sentinel for "use default". As an amplitude it becomes VibrationEffect.DEFAULT_AMPLITUDE, or
     * full scale in the primitive pattern path; as a frequency it becomes 0.50.
     */
    private static final int DEFAULT_VALUE = -1;

    /**
     * Set by getVibrator on the first successful lookup and reused by every later call.
     */
    private static Vibrator _vibrator;

    // --- Energy tuning ---
    private static final int LIGHT_AMP = 40;
    /**
     * Amplitudes on the platform 1..255 scale, used only by the waveform fallback; the primitive
     * path uses its own 0..1 scales.
     */
    private static final int MEDIUM_AMP = 120;
    private static final int HEAVY_AMP = 255;
    private static final int RIGID_AMP = 255;
    private static final int SOFT_AMP = 40;

    /**
     * Durations in milliseconds, paired by name with the amplitudes above.
     */
    private static final long LIGHT_MS = 20;
    private static final long MEDIUM_MS = 40;
    private static final long HEAVY_MS = 80;
    private static final long RIGID_MS = 20;
    private static final long SOFT_MS = 80;

    // Gap between the two hits of the success chime
    private static final long PAUSE_MS = 100;

    // =========================================================
    // INIT
    // =========================================================

    public static boolean isReady() {
        // Other calls become no-ops until Unity has set currentActivity, because getVibrator
        // returns null before then.
        return UnityPlayer.currentActivity != null;
    }

    /**
     * False when there is no activity, no vibrator hardware, or the query throws.
     */
    public static boolean hasVibrator() {
        try {
            Vibrator v = getVibrator();
            return v != null && v.hasVibrator();
        } catch (Exception e) {
            Log.w(TAG, "hasVibrator failed", e);
            return false;
        }
    }

    /**
     * Reports whether the device honors the 1..255 amplitudes used below; false also when no
     * vibrator can be obtained or the query throws.
     */
    public static boolean hasAmplitudeControl() {
        try {
            Vibrator v = getVibrator();
            return v != null && v.hasAmplitudeControl();
        } catch (Exception e) {
            Log.w(TAG, "hasAmplitudeControl failed", e);
            return false;
        }
    }

    // =========================================================
    // PUBLIC API (Unity calls these)
    // =========================================================

    public static void playPreset(int preset) {
        // A false result from the primitive attempt hands the preset to the waveform fallback.
        // That happens on an API below 30, with no supported primitive, for the rumble preset, or
        // after an exception.
        try {
            Vibrator v = getVibrator();
            if (v == null || !v.hasVibrator()) return;

            // 1) Composition primitives when the device supports them (API 30+)
            if (tryPlayPresetPrimitives(v, preset)) return;

            // 2) One-shot / waveform fallback
            playPresetWaveformFallback(v, preset);

        } catch (Exception e) {
            Log.w(TAG, "playPreset failed", e);
        }
    }

    /**
     * Plays one buzz of durationMs. The amplitude (-1 or 0..255) goes through resolveIntensity and
     * the frequency becomes 0..1. A short, bright request tries a single primitive first;
     * otherwise API 26+ plays pulsed slices when the frequency is above 0.05 and a plain one-shot
     * when it is lower. Below API 26 only the duration is used.
     */
    public static void vibrate(long durationMs, int amplitude, int frequency) {
        // Non-positive durations return before the vibrator is touched.
        if (durationMs <= 0) return;

        try {
            Vibrator v = getVibrator();
            if (v == null || !v.hasVibrator()) return;

            int amp = resolveIntensity(amplitude);
            float freq01 = resolveFrequency01(frequency);

            // очень короткий "чистый клик"
            if (durationMs <= 60 && freq01 >= 0.45f) {
                // Example: 30 ms with the default frequency gives 0.50, which passes the 0.45
                // gate. pickPrimitive then returns CLICK, because 0.50 lies between 0.30 and 0.75
                // and 30 lies between 25 and 55.
                int prim = pickPrimitive(durationMs, freq01);
                // The default amplitude plays the primitive at its full, default scale.
                float a01 = (amp == VibrationEffect.DEFAULT_AMPLITUDE) ? 1f : Math.max(0.01f, amp / 255f);
                // Amplitude 255 resolves to 255 and scale 1.0, while amplitude 0 resolves to 0 and
                // is raised to 0.01. A false return, from an old API or an unsupported primitive,
                // falls through to the waveform code below.
                if (tryPlaySinglePrimitive(v, prim, a01, 0)) return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A raw frequency of 13 or more (13/255 is just above 0.05) or the default -1
                // selects pulsing; lower raw values play one continuous one-shot.
                if (freq01 > 0.05f) {
                    long[] timings = expandPwmTimings(durationMs, freq01);
                    // Even slices carry the resolved amplitude and odd slices carry 0, so the
                    // first slice is already vibrating; repeat -1 plays the waveform once.
                    int[] amps = expandPwmAmplitudes(timings, amp);
                    v.vibrate(VibrationEffect.createWaveform(timings, amps, -1));
                } else {
                    v.vibrate(VibrationEffect.createOneShot(durationMs, amp));
                }
            } else {
                // Below API 26, amplitude and frequency are ignored.
                v.vibrate(durationMs);
            }

        } catch (Exception e) {
            Log.w(TAG, "vibrate failed", e);
        }
    }

    /**
     * Plays a pattern of segments, where repeat < 0 plays once and any other value is the index of
     * durations to loop from. An amplitude or frequency array only affects the branch choice when
     * its length equals durations. The primitive and expand paths still read shorter arrays entry
     * by entry with bounds checks.
     */
    public static void vibratePattern(long[] durations, int[] amplitudes, int[] frequencies, int repeat) {
        if (durations == null || durations.length == 0) return;

        try {
            Vibrator v = getVibrator();
            if (v == null || !v.hasVibrator()) return;

            // With neither array usable, the durations go straight to createWaveform(long[], int),
            // which reads them as alternating off/on times starting with off.
            boolean hasAmp = amplitudes != null && amplitudes.length == durations.length;
            boolean hasFreq = frequencies != null && frequencies.length == durations.length;

            // Non-repeating patterns try composition primitives first
            if (repeat < 0 && tryVibratePatternPrimitives(v, durations, amplitudes, frequencies)) return;

            // Boring fallback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!hasAmp && !hasFreq) {
                    v.vibrate(VibrationEffect.createWaveform(durations, repeat));
                } else {
                    // In this branch each duration is its own segment with its own amplitude, and
                    // repeat is remapped to the slice where its entry begins.
                    ExpandedPattern expanded = expandPattern(durations, amplitudes, frequencies, repeat);
                    v.vibrate(VibrationEffect.createWaveform(expanded.timings, expanded.amplitudes, expanded.repeat));
                }
            } else {
                // The legacy call also reads durations as off/on times and ignores amplitudes and
                // frequencies.
                v.vibrate(durations, repeat);
            }

        } catch (Exception e) {
            Log.w(TAG, "vibratePattern failed", e);
        }
    }

    /**
     * Stops whatever is playing, repeating patterns included; nothing happens when no vibrator can
     * be obtained.
     */
    public static void cancel() {
        try {
            Vibrator v = getVibrator();
            if (v != null) v.cancel();
        } catch (Exception e) {
            Log.w(TAG, "cancel failed", e);
        }
    }

    // =========================================================
    // API 30+ primitives
    // =========================================================

    private static boolean tryPlayPresetPrimitives(Vibrator v, int preset) {
        // Returns true only after an effect was started; false sends the caller to
        // playPresetWaveformFallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        try {
            switch (preset) {

                case PRESET_LIGHT_IMPACT:
                case PRESET_SELECTION: {
                    // Each preset lists primitives in order of preference. firstSupportedPrimitive
                    // returns -1 when none is supported, and the preset then declines.
                    int prim = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_TICK,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    if (prim < 0) return false;
                    return tryPlaySinglePrimitive(v, prim, 0.40f, 0);
                }

                case PRESET_MEDIUM_IMPACT: {
                    int prim = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_CLICK,
                            VibrationEffect.Composition.PRIMITIVE_TICK);
                    if (prim < 0) return false;
                    return tryPlaySinglePrimitive(v, prim, 0.70f, 0);
                }

                case PRESET_SUCCESS: {
                    int light = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_TICK,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    int strong = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_THUD,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    if (light < 0 || strong < 0) return false;

                    // Delays are milliseconds before each primitive: a light hit at 0.35, then a
                    // full-strength thud or click 80 ms later.
                    VibrationEffect fx = VibrationEffect.startComposition()
                            .addPrimitive(light, 0.35f, 0)
                            .addPrimitive(strong, 1.00f, 80)
                            .compose();
                    v.vibrate(fx);
                    return true;
                }

                case PRESET_WARNING: {
                    int strong = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_THUD,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    int tail = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_CLICK,
                            VibrationEffect.Composition.PRIMITIVE_TICK);
                    if (strong < 0 || tail < 0) return false;

                    // The reverse of success: a full-strength hit first, then a lighter tail 80 ms
                    // later.
                    VibrationEffect fx = VibrationEffect.startComposition()
                            .addPrimitive(strong, 1.00f, 0)
                            .addPrimitive(tail, 0.55f, 80)
                            .compose();
                    v.vibrate(fx);
                    return true;
                }

                case PRESET_FAILURE: {
                    int hit = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_CLICK,
                            VibrationEffect.Composition.PRIMITIVE_TICK);
                    int strong = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_THUD,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    int tail = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_TICK,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    if (hit < 0 || strong < 0 || tail < 0) return false;

                    // Two half-strength hits, then a full one, then a faint tail, each 40 ms after
                    // the one before.
                    VibrationEffect fx = VibrationEffect.startComposition()
                            .addPrimitive(hit, 0.50f, 0)
                            .addPrimitive(hit, 0.50f, 40)
                            .addPrimitive(strong, 1.00f, 40)
                            .addPrimitive(tail, 0.30f, 40)
                            .compose();
                    v.vibrate(fx);
                    return true;
                }

                case PRESET_HEAVY_IMPACT: {
                    int prim = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_THUD,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    if (prim < 0) return false;
                    return tryPlaySinglePrimitive(v, prim, 1.00f, 0);
                }

                case PRESET_RIGID_IMPACT: {
                    int prim = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_CLICK,
                            VibrationEffect.Composition.PRIMITIVE_TICK);
                    if (prim < 0) return false;
                    return tryPlaySinglePrimitive(v, prim, 1.00f, 0);
                }

                case PRESET_SOFT_IMPACT: {
                    int prim = firstSupportedPrimitive(v,
                            VibrationEffect.Composition.PRIMITIVE_TICK,
                            VibrationEffect.Composition.PRIMITIVE_CLICK);
                    if (prim < 0) return false;
                    return tryPlaySinglePrimitive(v, prim, 0.25f, 0);
                }

                // Rumble has no primitive mapping and always uses the 220 ms fallback one-shot.
                case PRESET_RUMBLE:
                default:
                    return false;
            }
        } catch (Exception e) {
            // The failure is logged and turned into false so that the fallback still plays
            // something.
            Log.w(TAG, "preset primitives failed, fallback", e);
            return false;
        }
    }

    /**
     * One-shot / waveform presets used when primitives are unavailable.
     */
    private static void playPresetWaveformFallback(Vibrator v, int preset) {
        // Below API 26 only a duration can be played: 220 ms for rumble and 40 ms for every other
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // старый путь
            long ms = (preset == PRESET_RUMBLE) ? 220 : 40;
            v.vibrate(ms);
            return;
        }

        switch (preset) {
            case PRESET_LIGHT_IMPACT:
            case PRESET_SELECTION:
                v.vibrate(VibrationEffect.createOneShot(LIGHT_MS, LIGHT_AMP));
                break;

            case PRESET_MEDIUM_IMPACT:
                v.vibrate(VibrationEffect.createOneShot(MEDIUM_MS, MEDIUM_AMP));
                break;

            case PRESET_RIGID_IMPACT:
                v.vibrate(VibrationEffect.createOneShot(RIGID_MS, RIGID_AMP));
                break;

            case PRESET_SOFT_IMPACT:
                v.vibrate(VibrationEffect.createOneShot(SOFT_MS, SOFT_AMP));
                break;

            case PRESET_HEAVY_IMPACT:
                v.vibrate(VibrationEffect.createOneShot(HEAVY_MS, HEAVY_AMP));
                break;

            // The leading 0 ms at amplitude 0 is an empty lead-in. Then 20 ms at 40, 100 ms silent
            // and 80 ms at 255 follow, 200 ms in all.
            case PRESET_SUCCESS:
                // quiet light hit, pause, then a strong hit
                v.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, LIGHT_MS, PAUSE_MS, HEAVY_MS},
                        new int[]{0, LIGHT_AMP, 0, HEAVY_AMP},
                        -1
                ));
                break;

            case PRESET_WARNING:
                // 80 ms at 255, 100 ms silent, then 40 ms at 120, 220 ms in all.
                v.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, HEAVY_MS, 100, MEDIUM_MS},
                        new int[]{0, HEAVY_AMP, 0, MEDIUM_AMP},
                        -1
                ));
                break;

            case PRESET_FAILURE:
                // 40 ms at 120, 40 off, 40 at 120, 40 off, 80 at 255, 40 off, 20 at 40: 300 ms in
                // all.
                v.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, MEDIUM_MS, 40, MEDIUM_MS, 40, HEAVY_MS, 40, LIGHT_MS},
                        new int[]{0, MEDIUM_AMP, 0, MEDIUM_AMP, 0, HEAVY_AMP, 0, LIGHT_AMP},
                        -1
                ));
                break;

            case PRESET_RUMBLE:
                // 220 ms at amplitude 200; this is also where rumble lands on API 30+.
                v.vibrate(VibrationEffect.createOneShot(220, 200));
                break;

            default:
                // Unknown preset ids play the light one-shot.
                v.vibrate(VibrationEffect.createOneShot(LIGHT_MS, LIGHT_AMP));
                break;
        }
    }

    // =========================================================
    // PATTERN VIA PRIMITIVES (API 30+)
    // =========================================================

    private static boolean tryVibratePatternPrimitives(Vibrator v, long[] durations, int[] amplitudes, int[] frequencies) {
        // Builds one composition with one primitive per audible segment. A segment's duration only
        // selects the primitive through pickPrimitive and does not set how long it plays. The
        // method declines on an API below 30, an audible segment over 80 ms, an unsupported
        // primitive, input with no audible segment, or an exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        try {
            VibrationEffect.Composition comp = VibrationEffect.startComposition();
            // Silence in ms waiting to become the delay of the next primitive; silence after the
            // last audible segment is never added.
            int pending = 0;
            boolean added = false;

            for (int i = 0; i < durations.length; i++) {
                long d = durations[i];
                if (d <= 0) continue;

                // A missing or short amplitude array gives 180, and a missing or short frequency
                // array gives -1, which resolves to 0.50.
                int amp = (amplitudes != null && i < amplitudes.length) ? amplitudes[i] : 180;
                int freqRaw = (frequencies != null && i < frequencies.length) ? frequencies[i] : DEFAULT_VALUE;
                float freq01 = resolveFrequency01(freqRaw);

                // silent segments become the delay before the next primitive; -1 is the default
                // amplitude, not silence
                if (amp <= 0 && amp != DEFAULT_VALUE) {
                    // Clamped to int because composition delays are ints. Example: 30 ms at 200,
                    // 50 ms at 0, 20 ms at 200 adds the second primitive with a 50 ms delay.
                    pending += (int) Math.min(d, Integer.MAX_VALUE);
                    continue;
                }

                // One long segment declines the whole pattern, so the waveform path plays all of
                // it rather than only part.
                if (d > 80) return false;

                int prim = pickPrimitive(d, freq01);
                if (!isPrimitiveSupported(v, prim)) return false;

                // Uses the raw amplitude, not the eased curve of resolveIntensity: 180 gives about
                // 0.71, anything under 26 is raised to 0.10, and the default -1 plays at full scale.
                float a01 = (amp == DEFAULT_VALUE) ? 1f : Math.max(0.10f, Math.min(1f, amp / 255f));
                comp.addPrimitive(prim, a01, pending);
                pending = 0;
                added = true;
            }

            // Patterns made only of silent or non-positive segments fall back to the waveform
            // path.
            if (!added) return false;

            v.vibrate(comp.compose());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "pattern primitives failed, fallback", e);
            return false;
        }
    }

    /**
     * Plays one primitive with its scale clamped to 0..1 and a delay in ms. Returns false on an
     * API below 30, a negative id, an unsupported primitive or an exception, and this exception is
     * not logged.
     */
    private static boolean tryPlaySinglePrimitive(Vibrator v, int primitive, float scale01, int delayMs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        if (primitive < 0 || !isPrimitiveSupported(v, primitive)) return false;

        try {
            VibrationEffect fx = VibrationEffect.startComposition()
                    .addPrimitive(primitive, clamp01(scale01), delayMs)
                    .compose();
            v.vibrate(fx);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first supported id in argument order, or -1 if none is supported, which is
     * always the case below API 30.
     */
    private static int firstSupportedPrimitive(Vibrator v, int... primitives) {
        for (int p : primitives) {
            if (isPrimitiveSupported(v, p)) return p;
        }
        return -1;
    }

    private static boolean isPrimitiveSupported(Vibrator v, int primitive) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            // areAllPrimitivesSupported exists only from API 30, hence the version guard above.
            return v.areAllPrimitivesSupported(primitive);
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================
    // Vibrator getter
    // =========================================================

    private static Vibrator getVibrator() {
        // Once a vibrator is cached it is never looked up again.
        if (_vibrator != null) return _vibrator;

        // Nothing is cached here, so a later call retries once Unity has an activity.
        if (UnityPlayer.currentActivity == null) return null;

        // The application context outlives the activity, so the cached vibrator does not hold on
        // to one activity.
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // API 31+ takes the default vibrator from VibratorManager; older versions use
        // VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vm != null) _vibrator = vm.getDefaultVibrator();
        } else {
            _vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        return _vibrator;
    }

    // =========================================================
    // CURVES / HELPERS
    // =========================================================

    private static int resolveIntensity(int requestedIntensity) {
        // -1 keeps the system default amplitude
        if (requestedIntensity == DEFAULT_VALUE) return VibrationEffect.DEFAULT_AMPLITUDE;

        // Zero and negative values other than -1 give 0 (silence), and values above 255 clamp to
        // 255.
        if (requestedIntensity <= 0) return 0;
        if (requestedIntensity > 255) return 255;

        // 0..255 -> 40..255 nonlinear
        float t = requestedIntensity / 255f;
        float eased = t * t;
        int minAmp = 40;
        int maxAmp = 255;

        // Example: 128 gives t of about 0.502 and eased of about 0.252, so 40 + 0.252 × 215 rounds
        // to 94. Any input from 1 to 255 lands in 40..255.
        int out = Math.round(minAmp + eased * (maxAmp - minAmp));
        if (out < 1) out = 1;
        if (out > 255) out = 255;
        return out;
    }

    /**
     * Builds parallel timing and amplitude lists for createWaveform(long[], int[], int). Each
     * positive duration becomes one slice, or a run of on/off pulses when its frequency is above
     * 0.05.
     */
    private static ExpandedPattern expandPattern(long[] durations, int[] amplitudes, int[] frequencies, int repeat) {
        ArrayList<Long> outDur = new ArrayList<>();
        ArrayList<Integer> outAmp = new ArrayList<>();
        // The repeat index moves to the first slice of the entry it names.
        int outRepeat = -1;

        for (int i = 0; i < durations.length; i++) {
            // Set before non-positive entries are skipped, so a repeat naming a skipped entry
            // points at the next kept entry. Example: durations {100, 0, 50} with repeat 1 gives
            // outRepeat 1, where the 50 ms slice sits. A repeat outside the entries leaves -1, so
            // the pattern plays once.
            if (i == repeat) outRepeat = outDur.size();
            long d = durations[i];
            if (d <= 0) continue;

            int amp = (amplitudes != null && i < amplitudes.length) ? amplitudes[i] : 180;
            // A missing or short frequency array gives 0, meaning no pulsing, while a -1 entry
            // gives 0.50 and pulses.
            float freq01 = (frequencies != null && i < frequencies.length) ? resolveFrequency01(frequencies[i]) : 0f;

            // Silent segments stay as zero-amplitude slices, unlike the primitive path, which
            // folds them into delays. -1 is the default amplitude, not silence.
            if (amp <= 0 && amp != DEFAULT_VALUE) {
                outDur.add(d);
                outAmp.add(0);
                continue;
            }

            // Audible entries use the eased amplitude curve, so 180 becomes about 147.
            int intensity = resolveIntensity(amp);

            // Low or zero frequency keeps the whole duration as one continuous slice.
            if (freq01 <= 0.05f) {
                outDur.add(d);
                outAmp.add(intensity);
                continue;
            }

            // The pulse slices are copied in order, so the entry keeps its total length.
            long[] timings = expandPwmTimings(d, freq01);
            int[] amps = expandPwmAmplitudes(timings, intensity);

            for (int j = 0; j < timings.length; j++) {
                outDur.add(timings[j]);
                outAmp.add(amps[j]);
            }
        }

        ExpandedPattern pat = new ExpandedPattern();
        pat.timings = new long[outDur.size()];
        pat.amplitudes = new int[outAmp.size()];
        pat.repeat = outRepeat;

        for (int i = 0; i < outDur.size(); i++) {
            pat.timings[i] = outDur.get(i);
            pat.amplitudes[i] = outAmp.get(i);
        }
        return pat;
    }

    // Splits a duration into alternating on/off slices; higher frequency means shorter cycles.
    private static long[] expandPwmTimings(long totalDuration, float frequency01) {
        // Example at frequency 0.50: the cycle is 42 and onTime is round(lerp(37.8, 14.7, 0.5)) =
        // 26, so offTime is 16. A 100 ms duration then becomes {26, 16, 26, 16, 16}. At 1.0 the
        // cycle is 14, with 5 on and 9 off.
        long cycle = Math.round(lerp(70f, 14f, frequency01));
        long onTime = Math.round(lerp(cycle * 0.90f, Math.max(4f, cycle * 0.35f), frequency01));
        // At least 1 ms, so every pulse has a gap.
        long offTime = Math.max(1, cycle - onTime);

        ArrayList<Long> list = new ArrayList<>();
        long left = totalDuration;

        // Slices alternate on and off, starting on; the last slice is trimmed so the slices always
        // sum to totalDuration.
        while (left > 0) {
            long on = Math.min(onTime, left);
            list.add(on);
            left -= on;
            if (left <= 0) break;

            long off = Math.min(offTime, left);
            list.add(off);
            left -= off;
        }

        long[] out = new long[list.size()];
        for (int i = 0; i < list.size(); i++) out[i] = list.get(i);
        return out;
    }

    private static int[] expandPwmAmplitudes(long[] timings, int intensity) {
        int[] out = new int[timings.length];
        for (int i = 0; i < timings.length; i++) {
            // Even indexes are the on slices produced by expandPwmTimings.
            out[i] = (i % 2 == 0) ? intensity : 0;
        }
        return out;
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    /**
     * t is not clamped; callers pass values already in 0..1.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * TICK is checked first, so a high frequency or 25 ms or less wins even for long segments.
     * Examples: 60 ms at 0.80 gives TICK, 60 ms at 0.50 gives THUD, and 40 ms at 0.50 gives CLICK.
     */
    private static int pickPrimitive(long durationMs, float frequency01) {
        if (frequency01 >= 0.75f || durationMs <= 25) {
            return VibrationEffect.Composition.PRIMITIVE_TICK;
        }
        if (frequency01 <= 0.30f || durationMs >= 55) {
            return VibrationEffect.Composition.PRIMITIVE_THUD;
        }
        return VibrationEffect.Composition.PRIMITIVE_CLICK;
    }

    private static float resolveFrequency01(int rawFrequency) {
        // Example: raw 128 gives about 0.502, while -1 gives 0.50 and 300 gives 1.
        if (rawFrequency == DEFAULT_VALUE) return 0.50f;
        if (rawFrequency <= 0) return 0f;
        if (rawFrequency > 255) return 1f;
        return rawFrequency / 255f;
    }

    /**
     * Result of expandPattern: timings and amplitudes have equal length, and repeat is a slice
     * index or -1.
     */
    private static class ExpandedPattern {
        long[] timings;
        int[] amplitudes;
        int repeat;
    }
}
