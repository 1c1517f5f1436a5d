/*
 * Runnable that calls the owner's refreshPreview when the task runs.
 */
package unnamed;

class RefreshPreviewTask implements Runnable {
    final ColorMixer owner;

    RefreshPreviewTask(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refreshPreview();
    }
}
