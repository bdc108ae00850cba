package compat;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class ServiceStarter {
    /** Starts the service in the foreground; throws when Android refuses the start. */
    public static void start(Context ctx, Intent intent) {
        ContextCompat.startForegroundService(ctx, intent);
    }
}
