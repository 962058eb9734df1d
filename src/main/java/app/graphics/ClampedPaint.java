/*
 * A Paint whose setAlpha clamps to 0–255 and whose setTextLocales ignores its argument. Two
 * constructors also install a PorterDuff transfer mode.
 */
package app.graphics;

import com.airbnb.lottie.utils.MiscUtils;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

public class ClampedPaint extends Paint {

    public ClampedPaint() {}

    public ClampedPaint(int flags) {
        super(flags);
    }

    public ClampedPaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }

    public ClampedPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override
    public void setAlpha(int alpha) {
        // below API 30 the clamped alpha is written into the color's top byte
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Example: color 0x12345678 with alpha 300 clamps to 255, giving 0xFF345678 with the
            // RGB bits kept.
            int colorValue = MiscUtils.clamp(alpha, 0, 255) << 24 | getColor() & 0x00FFFFFF;
            setColor(colorValue);
        } else {
            super.setAlpha(MiscUtils.clamp(alpha, 0, 255));
        }
    }

    // text locales are intentionally ignored
    @Override
    public void setTextLocales(LocaleList locales) {}
}
