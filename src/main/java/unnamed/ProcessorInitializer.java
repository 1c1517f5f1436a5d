/*
 * Shows the owner's options dialog on the event thread, stores its result, then releases the
 * waiting constructor.
 */
package unnamed;

class ProcessorInitializer implements Runnable {
    final GeneralFrameSaver owner;

    ProcessorInitializer(GeneralFrameSaver saver) {
        this.owner = saver;

    }

    @Override
    public void run() {
        this.owner.initResult = this.owner.frameProcessor.showDialog();
        this.owner.initDone = true;
    }

}
