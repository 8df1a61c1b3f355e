/*
 * Eases an animated number along a cubic ease-in-out curve: evaluate turns the animator's fraction
 * into elapsed time and hands the start value and total change to calculate.
 */
package com.brivora.shoto.views.evaluators;

import android.animation.TypeEvaluator;

public class EasingEvaluator implements TypeEvaluator<Number> {
    int duration;

    public EasingEvaluator(int duration) {
        this.duration = duration;
    }

    @Override
    public Number evaluate(float time, Number startValue,
                           Number endValue) {
        return calculate(time * duration, startValue.floatValue(),
                endValue.floatValue() - startValue.floatValue(), duration);
    }


    public float calculate(float time, float start, float change, float duration) {
        float timeDuration = duration / 2;
        // Time is fraction times duration, so t is twice the fraction and the duration cancels
        // out; for example, fraction 0.25 gives t 0.5 and start plus change times 0.0625.
        float t = time / timeDuration;
        float y;
        if (t < 1) {
            y = (change / 2) * t * t * t + start;
        } else {
            t = t - 2;
            y = (change / 2) * (t * t * t + 2) + start;
        }

        return y;
    }
}
