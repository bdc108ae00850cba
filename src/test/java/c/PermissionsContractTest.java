/*
 * Checks RequestMultiplePermissions under Robolectric: when it answers without launching anything,
 * what request intent it builds, and how parseResult turns a result intent into a map from
 * permission to granted. The two key constants repeat the extra names that the contract writes and
 * reads, so each result intent here is built with the same keys.
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsContractTest {
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";
    private final RequestMultiplePermissions contract = new RequestMultiplePermissions();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void answersAtOnceOnlyWhenEveryPermissionIsGranted() {
        // A zero-length request must still give a SynchronousResult whose value is an empty map,
        // not null.
        assertTrue(((Map) contract.getSynchronousResult(app, new String[0]).getValue()).isEmpty());
        String[] both = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.VIBRATE};
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With only POST_NOTIFICATIONS granted, the missing VIBRATE grant makes the whole request
        // return null, so the screen has to be launched.
        assertNull(contract.getSynchronousResult(app, both));
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        assertEquals(Map.of(both[0], true, both[1], true), contract.getSynchronousResult(app, both).getValue());
        Intent request = contract.createIntent(app, both);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        assertEquals(both, request.getStringArrayExtra(PERMISSIONS));
    }

    @Test
    public void parsesTheResultIntoGrantedPerPermission() {
        Intent result = new Intent().putExtra(PERMISSIONS, new String[] {"a", "b"}).putExtra(RESULTS, new int[] {0, -1});
        // Grant results [0, -1] pair with names a and b in order, which gives a=true and b=false.
        assertEquals(Map.of("a", true, "b", false), contract.parseResult(Activity.RESULT_OK, result));
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, result).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, null).isEmpty());
        // A result that has names but no grant-results extra yields an empty map, because both
        // extras are required.
        assertTrue(contract.parseResult(Activity.RESULT_OK, new Intent().putExtra(PERMISSIONS, new String[] {"a"})).isEmpty());
    }
}
