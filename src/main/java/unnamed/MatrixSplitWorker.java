/*
 * Fills matrix C, sized to A's row count by B's column count, by splitting A's rows into
 * contiguous ranges and submitting one MatrixChunkTask per range to a shared executor, then
 * polling until every task is done. Each task gets this worker, through which it can reach the A,
 * B and C fields, plus its start row and end row.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

public class MatrixSplitWorker extends SwingWorker {
    double[][] A;
    double[][] B;
    double[][] C;
    final MatrixOperations owner;
    
    public MatrixSplitWorker(MatrixOperations owner, double[][]A, double[][]B){
        this.owner = owner;
        this.A = A;
        this.B = B;
    }
    
    protected double[][] transformMatrixParallel(){
        int m;
        int numThreads = AstroPixelProcessor.threadCount;
        m = A.length;
        C = new double[A.length][B[0].length];

        // Example: 10 rows on 4 threads gives chunkSize 2 and mod 2, so ranges [0,3), [3,6),
        // [6,8), [8,10).
        int chunkSize = m/numThreads;
        int mod = m%numThreads;

        // split the rows into contiguous ranges, the first ranges take one extra row each
        int[][] range = new int[numThreads][2];
        // The break below always fires, because the range ends add up to m, so ct ends as the
        // number of non-empty ranges, or 1 when m is 0.
        int ct =1;
        int remainder = mod;
        for (int i=0 ; i<numThreads ; i++){
            if (i==0) {
                range[i][0] = 0;   
            } else {
                range[i][0] = range[i-1][1];
            }    
            if (remainder > 0) {
                range[i][1] = range[i][0] + chunkSize+1;
                remainder--;
            }    
            else{
                range[i][1] = range[i][0] + chunkSize;
            }    
            // With fewer rows than threads, for example 3 rows on 8 threads, the ranges are [0,1),
            // [1,2), [2,3) and the loop stops with ct 3, so no empty tasks are made.
            if (range[i][1] == m){
                ct = i+1;
                break;
            }    
        }
          
        MatrixChunkTask[] task = new MatrixChunkTask[ct];
        for (int i=0 ; i<ct ; i++){
            task[i] = new MatrixChunkTask(this, range[i][0], range[i][1]);
            AstroPixelProcessor.executorI.submit(task[i]);
        }   
        // Tasks are awaited in submission order; an interrupt returns null instead of C.
        for (int i=0 ; i<ct ; i++){
            while (!task[i].isDone()){
                try{
                    Thread.sleep(1);
                } catch(InterruptedException exc){
                    return null;
                }  
            }
        }
        // Cleared only after every task reports done.
        A = null;
        B = null;
       
        return C;
    }
    
    @Override
    protected Object doInBackground() {    
        return transformMatrixParallel();
    }
    
}
