/*
 * Runnable that, when run, calls close(false) on the fragment given at construction.
 */
package zim.ui.fragment;

public class DeferredCloseTask implements Runnable {

    private final BaseFragment fragment;

    public DeferredCloseTask(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.close(false);
    }
}
