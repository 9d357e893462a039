package com.sybelix.android.util.common;

public final class TimeUtil {
   // Whole days in the given seconds; a day counts once less than half an hour of it is left.
   public static int roundToDays(int seconds) {
      int secondsPerDay = 86400;
      int days = seconds / 86400;
      // For example, 84,700 seconds leaves 1,700 short of a day, so it counts as 1. An exact
      // multiple never rounds up.
      if(secondsPerDay - seconds % secondsPerDay < 1800) {
         ++days;
      }

      return days;
   }

   // Hour of the day, rounded up past half an hour; 24 wraps to 0.
   public static int roundToHour(int seconds) {
      int secondOfDay = seconds % 86400;
      int hour = secondOfDay / 3600;
      // Exactly half past stays: 5,400 gives 1, while 5,401 gives 2.
      if(secondOfDay % 3600 > 1800) {
         ++hour;
      }

      if(hour == 24) {
         hour = 0;
      }

      return hour;
   }
}
