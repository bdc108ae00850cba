package res;

import com.normelio.app.R;

/** The widget layouts' ids, as aapt makes them in R. */
public final class LayoutIds {
    public static final int widget_prayer = R.layout.widget_prayer;
    public static final int widget_prayer_fallback = R.layout.widget_prayer_fallback;
}
