package res;

import com.normelio.app.R;

/** The drawables' ids, as aapt makes them in R. */
public final class DrawableIds {
    public static final int widget_row = R.drawable.widget_row;
    public static final int widget_div = R.drawable.widget_div;
    public static final int notificationIcon = R.drawable.notification_icon;
}
