/*
 * Runnable that calls the owner's recalculate, so the call can be handed off as a task.
 */
package unnamed;

class RecalculateCorrectionTask implements Runnable {
    final ColorMixer owner;

    RecalculateCorrectionTask(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.recalculate();
    }
}
