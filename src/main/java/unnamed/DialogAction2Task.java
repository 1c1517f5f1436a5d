/*
 * Runnable wrapper that calls detachFromView on the given panel when run.
 */
package unnamed;

class DialogAction2Task implements Runnable {
    final SelectiveColorPanel dialog;

    DialogAction2Task(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void run() {
        dialog.detachFromView();
    }
}
