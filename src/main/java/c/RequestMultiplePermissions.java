/*
 * Implements a request contract for several runtime permissions at once. createIntent builds the
 * request intent through the shared Companion, and getSynchronousResult can answer at once without
 * launching anything. parseResult turns the result code and intent extras into the result map. The
 * Object overrides cast their input to a String array for the String[] overloads.
 */
package c;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestMultiplePermissions extends ActivityResultContract {
   /**
    * One shared, stateless instance that createIntent uses to build every request intent.
    */
   public static final Companion Companion = new Companion(null);

   @Override
   public Intent createIntent(Context context, Object input) {
      // Any input that is not a String array fails here with a ClassCastException.
      return this.createIntent(context, (String[]) input);
   }

   @Override
   public SynchronousResult getSynchronousResult(Context context, Object input) {
      return this.getSynchronousResult(context, (String[]) input);
   }

   public Intent createIntent(Context context, String[] input) {
      return Companion.createIntent(input);
   }

   // Answers at once when every permission is already granted, otherwise returns null.
   public SynchronousResult getSynchronousResult(Context context, String[] input) {
      // An empty request never reaches the permission check and is answered at once.
      if(input.length == 0) {
         return new SynchronousResult(MapsKt.emptyMap());
      }
      for(String permission : input) {
         // A single permission with a nonzero check result sends the whole request to the launched
         // screen.
         if(ContextCompat.checkSelfPermission(context, permission) != 0) {
            return null;
         }
      }
      int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
      // LinkedHashMap keeps the request order; a permission listed twice ends up as one key.
      Map granted = new LinkedHashMap(capacity);
      for(String permission : input) {
         granted.put(permission, Boolean.TRUE);
      }
      return new SynchronousResult(granted);
   }

   @Override
   public Map parseResult(int resultCode, Intent intent) {
      // -1 is Activity.RESULT_OK, so a cancelled or failed result takes this branch.
      if(resultCode != -1) {
         return MapsKt.emptyMap();
      } else if(intent == null) {
         return MapsKt.emptyMap();
      } else {
         String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
         int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
         // The result needs both extras; if either one is missing, this branch is skipped.
         if(grantResults != null && permissions != null) {
            Collection granted = new ArrayList(grantResults.length);
            for(int result : grantResults) {
               // 0 is PackageManager.PERMISSION_GRANTED, so results [0, -1] become [true, false]
               // in the same order as the permission names.
               granted.add(result == 0);
            }
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), granted));
         } else {
            return MapsKt.emptyMap();
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final Intent createIntent(String[] input) {
         // parseResult reads this same PERMISSIONS key back from the result intent.
         return (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
      }
   }
}
