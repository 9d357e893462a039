// Stand-in for the support library's ViewPager page-change listener.
package android.support.v4.view;

public interface cy {
    /** The page at position is scrolled by offset (a fraction) or pixels. */
    void a(int position, float positionOffset, int positionOffsetPixels);

    /** The page at position became the current one. */
    void a_(int position);

    /** The scroll state changed (0 idle). */
    void b(int state);
}
