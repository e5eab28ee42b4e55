/*
 * Reusable Runnable that refreshes the static ImageListDialogFragment.imageAdapter. A dialog must
 * have set that adapter first.
 */
package app.gallery;

public final class NotifyDataChangedTask implements Runnable {
    public static final NotifyDataChangedTask instance = new NotifyDataChangedTask();

    @Override
    public final void run() {
        ImageListDialogFragment.imageAdapter.notifyDataSetChanged();
    }

    private NotifyDataChangedTask() {
    }
}
