/*
 * Implements a request contract for several runtime permissions at once. d builds the request
 * intent through the shared helper a, and e can answer straight away without launching anything. c
 * turns the returned result code and intent extras into the result map. The a and b overrides take
 * an untyped input and cast it to a String array before handing it to d and e.
 */
package c;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class b_2 extends c.a_2 {
   /**
    * One shared, stateless instance that d uses to build every request intent.
    */
   public static final a_2 a = new a_2(null);

   @Override
   public Intent a(Context context, Object input) {
      // Any input that is not a String array fails here with a ClassCastException.
      return this.d(context, (String[]) input);
   }

   @Override
   public c.a_2.a_3 b(Context context, Object input) {
      return this.e(context, (String[]) input);
   }

   public Intent d(Context context, String[] input) {
      return a.a(input);
   }

   // Answers at once when every permission is already granted, otherwise returns null.
   public c.a_2.a_3 e(Context context, String[] input) {
      // An empty request never reaches the permission check and is answered at once.
      if(input.length == 0) {
         return new c.a_2.a_3(MapsKt.emptyMap());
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
         Pair entry = TuplesKt.to(permission, Boolean.TRUE);
         granted.put(entry.getFirst(), entry.getSecond());
      }
      return new c.a_2.a_3(granted);
   }

   @Override
   public Map c(int resultCode, Intent intent) {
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

   public static final class a_2 {
      private a_2() {
      }

      public a_2(DefaultConstructorMarker marker) {
         this();
      }

      public final Intent a(String[] input) {
         // c reads this same PERMISSIONS key back from the result intent.
         return (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
      }
   }
}
