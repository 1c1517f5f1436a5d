/*
 * Runnable wrapper that calls attachToView on the given panel when run.
 */
package unnamed;

class DialogAction1Task implements Runnable {
    final SelectiveColorPanel dialog;

    DialogAction1Task(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void run() {
        dialog.attachToView();
    }
}
