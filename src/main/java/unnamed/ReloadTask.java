/*
 * Runnable that calls the owner's reload when run.
 */
package unnamed;

class ReloadTask implements Runnable {
    final ColorMixer owner;

    ReloadTask(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reload();
    }
}
