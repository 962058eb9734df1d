package com.mivevex.android.shared.util;

import app.text2.AnimationEndListener;

/**
 * The older files' name for {@link AnimationEndListener}: callers override the end of the animation.
 */
public abstract class DoneAnimatorListener extends AnimationEndListener {
}
