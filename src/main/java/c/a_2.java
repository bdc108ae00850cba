package c;

import android.content.Context;
import android.content.Intent;

/**
 * A contract for starting a screen for a result: a builds the request intent, b may answer at
 * once without launching anything, and c turns the returned result code and intent into the
 * result.
 */
public abstract class a_2 {
   public abstract Intent a(Context context, Object input);

   // No synchronous answer unless a contract gives one.
   public a_3 b(Context context, Object input) {
      return null;
   }

   public abstract Object c(int resultCode, Intent intent);

   /**
    * A result that is known at once.
    */
   public static final class a_3 {
      private final Object a;

      public a_3(Object value) {
         this.a = value;
      }

      public final Object a() {
         return this.a;
      }
   }
}
