/*
 * Runnable that calls the owner's recalculate when the task runs.
 */
package unnamed;

class RecalculateTask implements Runnable {
    final ColorMixer owner;

    RecalculateTask(ColorMixer owner){
        this.owner = owner;
    }

    @Override
    public void run(){
        owner.recalculate();
    }
}
