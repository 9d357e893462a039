// Stand-in for the support library's ColorStateList inflater: inflates through the framework.
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class AppCompatColorStateListInflater {
    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        // The framework parser does the work here, so unlike the support library's inflater the
        // app:alpha item attribute is not read.
        return ColorStateList.createFromXml(resources, parser, theme);
    }
}
