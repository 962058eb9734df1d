package com.mivevex.android.shared.util;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks do nothing; callers override the end of the animation.
 */
public abstract class DoneAnimatorListener extends AnimatorListenerAdapter {
}
