package res;

import com.normelio.app.R;

/** The widget views' ids, as aapt makes them in R. */
public final class ViewIds {
    public static final int wRoot = R.id.wRoot;
    public static final int wName = R.id.wName;
    public static final int wTime = R.id.wTime;
    public static final int wCountdown = R.id.wCountdown;
    public static final int wChrono = R.id.wChrono;
    public static final int wMeta = R.id.wMeta;
    public static final int wFlip = R.id.wFlip;
    public static final int wRow0 = R.id.wRow0;
    public static final int wRow1 = R.id.wRow1;
    public static final int wRow2 = R.id.wRow2;
    public static final int wRow3 = R.id.wRow3;
    public static final int wRow4 = R.id.wRow4;
    public static final int wRow5 = R.id.wRow5;
    public static final int wN0 = R.id.wN0;
    public static final int wN1 = R.id.wN1;
    public static final int wN2 = R.id.wN2;
    public static final int wN3 = R.id.wN3;
    public static final int wN4 = R.id.wN4;
    public static final int wN5 = R.id.wN5;
    public static final int wT0 = R.id.wT0;
    public static final int wT1 = R.id.wT1;
    public static final int wT2 = R.id.wT2;
    public static final int wT3 = R.id.wT3;
    public static final int wT4 = R.id.wT4;
    public static final int wT5 = R.id.wT5;
    public static final int fbRoot = R.id.fbRoot;
    public static final int fbText = R.id.fbText;
}
