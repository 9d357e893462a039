package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.b.a_2;
import android.support.v7.widget.al;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Resolves color state lists and drawables by resource id. Below API 23, lists inflated from XML
 * are cached per context and resource id, together with the configuration they were built under.
 */
public final class b {
   private static final ThreadLocal a_3 = new ThreadLocal();
   /**
    * Keys are held weakly, so an entry does not keep its Context reachable. Every access goes
    * through lock c.
    */
   private static final WeakHashMap b = new WeakHashMap(0);
   private static final Object c = new Object();

   /**
    * Returns a cached list only while the context's configuration still equals the stored one. A
    * mismatch drops the entry, so the next call inflates it again.
    */
   private static ColorStateList d(Context context, int resId) {
      Object lock = c;
      synchronized(lock) {
         SparseArray entries = (SparseArray)b.get(context);
         if(entries != null && entries.size() > 0) {
            c entry = (c)entries.get(resId);
            if(entry != null) {
               if(entry.b.equals(context.getResources().getConfiguration())) {
                  return entry.a;
               }

               // The configuration changed since caching, so the entry is stale.
               entries.remove(resId);
            }
         }

         return null;
      }
   }

   public static ColorStateList a(Context context, int resId) {
      ColorStateList result;
      // From API 23 the platform call is used and nothing is cached here.
      if(Build.VERSION.SDK_INT >= 23) {
         result = context.getColorStateList(resId);
      } else {
         ColorStateList cached = d(context, resId);
         if(cached != null) {
            result = cached;
         } else {
            result = c(context, resId);
            if(result != null) {
               Object lock = c;
               synchronized(lock) {
                  SparseArray entries = (SparseArray)b.get(context);
                  if(entries == null) {
                     entries = new SparseArray();
                     b.put(context, entries);
                  }

                  c entry = new c(result, context.getResources().getConfiguration());
                  entries.append(resId, entry);
               }
            } else {
               // A plain color value or a failed inflation reaches this fallback, and its result
               // is never cached.
               result = a_2.b(context, resId);
            }
         }
      }

      return result;
   }

   public static Drawable b(Context context, int resId) {
      return al.a().a(context, resId, false);
   }

   private static ColorStateList c(Context context, int resId) {
      Resources resources = context.getResources();
      // The TypedValue is reused per thread, so lookups on different threads never share one.
      TypedValue value = (TypedValue)a_3.get();
      if(value == null) {
         value = new TypedValue();
         a_3.set(value);
      }

      resources.getValue(resId, value, true);
      // Types 28..31 are plain color values, which are not inflated from XML.
      boolean isColor;
      if(value.type >= 28 && value.type <= 31) {
         isColor = true;
      } else {
         isColor = false;
      }

      ColorStateList list = null;
      if(!isColor) {
         Resources xmlResources = context.getResources();
         XmlResourceParser parser = xmlResources.getXml(resId);

         // Any exception while inflating leaves list null, which sends the caller to the fallback.
         try {
            list = a.a(xmlResources, parser, context.getTheme());
         } catch (Exception ignored) {
            ;
         } finally {
            parser.close();
         }
      }

      return list;
   }
}
