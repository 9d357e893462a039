package android.support.v7.gridlayout;

public final class R {
   public static final class dimen {
      /**
       * As a constant int initializer, this value is inlined into callers at compile time.
       */
      public static final int default_gap = 2131165265;
   }
}
