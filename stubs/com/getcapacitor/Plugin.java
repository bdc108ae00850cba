/*
 * Stand-in for Capacitor's Plugin: the base of a plug-in, with its context and its permission
 * aliases from @CapacitorPlugin. Permission requests go through the app's contract
 * c.RequestMultiplePermissions.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;

import c.RequestMultiplePermissions;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;

public class Plugin {
    private BridgeActivity activity;

    void load(BridgeActivity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Yields only GRANTED or PROMPT, while Capacitor's plug-in can also report DENIED and
     * PROMPT_WITH_RATIONALE.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : aliasStrings(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        ActivityResultContract contract = new RequestMultiplePermissions();
        String[] permissions = aliasStrings(alias);
        if (contract.getSynchronousResult(activity, permissions) != null) {
            permissionCallback(callbackName, call);
            return;
        }
        // Starts the request as a numbered activity result, not through the ActivityResultLauncher
        // that Capacitor registers for each plug-in.
        activity.startForResult(contract.createIntent(activity, permissions), (resultCode, data) -> {
            contract.parseResult(resultCode, data);
            permissionCallback(callbackName, call);
        });
    }

    private String[] aliasStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    private void permissionCallback(String name, PluginCall call) {
        try {
            Method method = getClass().getDeclaredMethod(name, PluginCall.class);
            if (!method.isAnnotationPresent(PermissionCallback.class)) throw new IllegalArgumentException(name);
            method.setAccessible(true);
            method.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
