/*
 * Singleton Runnable that, when run, makes the dialog's shared thumbnailAdapter redraw all of its
 * items.
 */
package app.gallery;

public final class AdapterRefresher implements Runnable {

    public static final AdapterRefresher INSTANCE = new AdapterRefresher();

    @Override
    public final void run() {
        ImagePickerDialog.thumbnailAdapter.notifyDataSetChanged();
    }

    private AdapterRefresher() {}
}
