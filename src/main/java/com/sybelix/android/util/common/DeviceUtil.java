/*
 * Static helpers for the host app's UI and environment: slide animations that are turned off
 * during monkey testing, battery icon choice, showing a dialog fragment through a hand-built
 * transaction, intent and package checks, and a guess whether the device is in China. That guess
 * tries the network country first, then the default time zone when no country is known, then the
 * default locale.
 */
package com.sybelix.android.util.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;

import com.velnenor.hostapp.sbh70.R;

import java.util.Locale;
import java.util.TimeZone;

public final class DeviceUtil {
   public static final int slideInAnim;
   public static final int slideOutAnim;
   private static final String[] chinaTimeZones;
   public static final boolean notUserAMonkey;

   static {
      // During automated monkey runs both animation ids are 0, so transitions get no animation.
      notUserAMonkey = !ActivityManager.isUserAMonkey();
      slideInAnim = notUserAMonkey ? R.anim.slide_in_right : 0;
      slideOutAnim = notUserAMonkey ? R.anim.slide_out_left : 0;
      chinaTimeZones = new String[]{"Asia/Chongqing", "Asia/Chungking", "Asia/Harbin", "Asia/Shanghai", "Asia/Urumqi", "PRC"};
   }

   /**
    * Thresholds are exclusive: 91 and up gives batt_9, 61 to 90 batt_7, 31 to 60 batt_4, 11 to 30
    * batt_2, and anything lower, including negatives, batt_0.
    */
   public static int batteryIconForLevel(int level) {
      int icon;
      if(level > 90) {
         icon = R.drawable.ic_stat_batt_9;
      } else if(level > 60) {
         icon = R.drawable.ic_stat_batt_7;
      } else if(level > 30) {
         icon = R.drawable.ic_stat_batt_4;
      } else if(level > 10) {
         icon = R.drawable.ic_stat_batt_2;
      } else {
         icon = R.drawable.ic_stat_batt_0;
      }

      return icon;
   }

   /**
    * Replaces any fragment already under tag in the same transaction, then sets the dialog's shown
    * flags and stores the commit's back stack id on it. A null manager or tag does nothing.
    */
   public static void commitFragment(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
      if(fragmentManager != null && tag != null) {
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         Fragment existing = fragmentManager.findFragmentByTag(tag);
         if(existing != null) {
            transaction.remove(existing);
         }

         dialog.mDismissed = false;
         dialog.mShownByMe = true;
         transaction.add(dialog, tag);
         dialog.mViewDestroyed = false;
         dialog.mBackStackId = transaction.commit();
      }
   }

   public static boolean canHandleIntent(Context context, Intent intent) {
      // MATCH_DEFAULT_ONLY means only activities that accept the default category count.
      return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
   }

   public static boolean isInChina(Context context) {
      TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      boolean inChina;
      String countryIso;
      // Without a telephony service the country is treated as empty, so the time zone check below
      // runs.
      if(telephony != null) {
         countryIso = telephony.getNetworkCountryIso();
         inChina = "CN".equalsIgnoreCase(countryIso);
      } else {
         countryIso = "";
         inChina = false;
      }

      // Without a network country, fall back to the default time zone.
      if(!inChina && "".equalsIgnoreCase(countryIso)) {
         String zoneId = TimeZone.getDefault().getID();
         String[] zones = chinaTimeZones;
         int count = zones.length;
         for(int index = 0; index < count; index++) {
            if(zones[index].equals(zoneId)) {
               inChina = true;
               break;
            }
         }
      }

      // The default locale's country is the last check, used only when the earlier ones found
      // nothing.
      if(!inChina) {
         inChina = "CN".equals(Locale.getDefault().getCountry());
      }

      return inChina;
   }

   /**
    * True when the package manager finds application info for the name; a NameNotFoundException
    * means not installed and gives false.
    */
   public static boolean isPackageInstalled(Context context, String packageName) {
      Object error;
      lookup: {
         try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
         } catch (PackageManager.NameNotFoundException notFound) {
            error = notFound;
            break lookup;
         }

         return true;
      }

      ((PackageManager.NameNotFoundException)error).getMessage();
      return false;
   }
}
