package unnamed;

/**
 * UPDATE STATUS LABEL IN STAR REDUCER TOOL
 */
class ReducerStatusUpdater implements Runnable {

    /**
     * The worker whose window and export task are read when this runs.
     */
    final StarReducerImageLoader worker;

    ReducerStatusUpdater(StarReducerImageLoader wk){
        worker=wk;
    }

    @Override
    public void run() {
        // The export task may already be null when this runs late, and any exception is swallowed.
        try {
            worker.mWndw.statusLabel.setText(worker.mWndw.starAnalysis.reducerTask.getStatus());
        }catch(Exception ignore){}
    }
} // end of class ReducerStatusUpdater
