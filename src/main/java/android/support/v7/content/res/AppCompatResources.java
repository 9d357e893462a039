/*
 * Resolves color state lists and drawables for a context by resource id, with drawables handed on
 * to AppCompatDrawableManager. Below API 23, getColorStateList first asks getCachedColorStateList.
 * On a miss it inflates XML lists with inflateColorStateList and stores each result with the
 * configuration in force; anything that does not inflate goes to ContextCompat. The map and the
 * SparseArrays inside it are shared by all threads and read or written only under
 * sColorStateCacheLock. The lock is taken once for the lookup and again for the store.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Resolves color state lists and drawables by resource id. Below API 23, lists inflated from XML
 * are cached per context and resource id, together with the configuration they were built under.
 */
public final class AppCompatResources {
   /**
    * Empty on each thread until that thread's first inflateColorStateList call creates and stores
    * its TypedValue.
    */
   private static final ThreadLocal TL_TYPED_VALUE = new ThreadLocal();
   /**
    * Keys are held weakly, so an entry does not keep its Context reachable. Every access goes
    * through sColorStateCacheLock.
    */
   private static final WeakHashMap sColorStateCaches = new WeakHashMap(0);
   /**
    * Guards both the map and each per-context SparseArray inside it, in the lookup and in the
    * store alike.
    */
   private static final Object sColorStateCacheLock = new Object();

   /**
    * Returns a cached list only while the context's configuration still equals the stored one. A
    * mismatch drops the entry, so the next call inflates it again.
    */
   private static ColorStateList getCachedColorStateList(Context context, int resId) {
      synchronized(sColorStateCacheLock) {
         // Each context maps to a SparseArray from resource id to ColorStateListCacheEntry.
         SparseArray entries = (SparseArray)sColorStateCaches.get(context);
         if(entries != null && entries.size() > 0) {
            ColorStateListCacheEntry entry = (ColorStateListCacheEntry)entries.get(resId);
            if(entry != null) {
               if(entry.configuration.equals(context.getResources().getConfiguration())) {
                  return entry.value;
               }

               // The configuration changed since caching, so the entry is stale.
               entries.remove(resId);
            }
         }

         return null;
      }
   }

   /**
    * For example, below API 23 a second call with the same context and an unchanged configuration
    * returns the very object the first call inflated, without inflating again.
    */
   public static ColorStateList getColorStateList(Context context, int resId) {
      ColorStateList result;
      // From API 23 the platform call is used and nothing is cached here.
      if(Build.VERSION.SDK_INT >= 23) {
         result = context.getColorStateList(resId);
      } else {
         ColorStateList cached = getCachedColorStateList(context, resId);
         if(cached != null) {
            result = cached;
         } else {
            result = inflateColorStateList(context, resId);
            if(result != null) {
               synchronized(sColorStateCacheLock) {
                  // The map is read again under the lock, because another thread may have created
                  // this context's array since the lookup.
                  SparseArray entries = (SparseArray)sColorStateCaches.get(context);
                  if(entries == null) {
                     entries = new SparseArray();
                     sColorStateCaches.put(context, entries);
                  }

                  // The configuration stored here is the one getCachedColorStateList later
                  // compares against the context's current one.
                  ColorStateListCacheEntry entry = new ColorStateListCacheEntry(result, context.getResources().getConfiguration());
                  // append stores the entry under resId, and replaces any entry another thread
                  // stored for the same id meanwhile.
                  entries.append(resId, entry);
               }
            } else {
               // A plain color value or a failed inflation reaches this fallback, and its result
               // is never cached.
               result = ContextCompat.getColorStateList(context, resId);
            }
         }
      }

      return result;
   }

   public static Drawable getDrawable(Context context, int resId) {
      return AppCompatDrawableManager.get().getDrawable(context, resId, false);
   }

   private static ColorStateList inflateColorStateList(Context context, int resId) {
      Resources resources = context.getResources();
      // The TypedValue is reused per thread, so lookups on different threads never share one.
      TypedValue value = (TypedValue)TL_TYPED_VALUE.get();
      if(value == null) {
         value = new TypedValue();
         TL_TYPED_VALUE.set(value);
      }

      // Passing true resolves references, so an id that points at another resource reports the
      // final value's type.
      resources.getValue(resId, value, true);
      // Plain color values are not inflated from XML.
      boolean isColor = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;

      ColorStateList list = null;
      if(!isColor) {
         XmlResourceParser parser = resources.getXml(resId);

         // Any exception while inflating leaves list null, which sends the caller to the fallback.
         try {
            list = AppCompatColorStateListInflater.createFromXml(resources, parser, context.getTheme());
         } catch (Exception ignored) {
            ;
         } finally {
            // Closing in finally releases the parser whether createFromXml returns or throws.
            parser.close();
         }
      }

      // Null means either a plain color or a failed inflation, and getColorStateList treats both
      // the same way.
      return list;
   }
}
