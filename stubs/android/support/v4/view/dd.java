// Stand-in for the support library's empty page-change listener, to override only what is needed.
package android.support.v4.view;

public class dd implements cy {
    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void a_(int position) {
    }

    @Override
    public void b(int state) {
    }
}
