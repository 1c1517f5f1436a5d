/*
 * Runs one animated zoom of the scrolled image panel off the event thread. `computeZoom` picks a
 * direction from the mouse button, wheel rotation or a given factor. It snaps the wanted scale to
 * the nearest entry of `zoomLevels`, then steps `zoomFactor` and the scroll markers towards the
 * target in four frames. Each frame is written to shared static and viewer fields and handed to
 * the event thread by `ZoomStartUpdate`, `ZoomFrameUpdate` or `ZoomEndUpdate`. The worker then
 * polls until that runnable clears `skipPaint` and no paint is in progress. `done` releases the
 * busy flags and queues a repaint.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ZoomWorker extends SwingWorker{

    private MouseEvent mouseEvent;
    private int wheelRotation;
    private boolean found;
    /**
     * Zoom multiplier used only on the path with no mouse event and `found` set; there it replaces
     * the fixed 1.3 step.
     */
    private double anySize;
    /**
     * Final content size of the panel in pixels, set in `computeZoom` and read on the event thread
     * by `ZoomStartUpdate` and `ZoomEndUpdate`.
     */
    int targetWidth,targetHeight;
    final ImagePanel viewer;
    
	/**
	 * Runs on the creating thread before the worker starts. It clears the viewer's task progress
	 * and flags and cancels an unfinished `alignTask` with interruption.
	 */
	ZoomWorker(ImagePanel viewer,MouseEvent mouseEvent,int wheelRotation,boolean found,double anySize){
        super();
        this.viewer=viewer;
        this.mouseEvent=mouseEvent;
        this.wheelRotation=wheelRotation;
        this.found=found;
        this.anySize=anySize;
        viewer.taskProgress=0;
        viewer.taskActive=false;
        viewer.taskRunning=false;
        if(viewer.alignTask!=null){
            if(viewer.alignTask.isDone()==false){
                viewer.alignTask.cancel(true);
            }
        }
    }
    
    /**
     * Always returns null; its results are the shared fields it writes. `action` 0 means nothing
     * to do, 1 zooms in (pointer, wheel-up or `found` path) and 2 zooms out.
     */
    protected Void computeZoom(){
    int action=0;	
    double startZoom=0;
    double targetZoom=0;

        viewer.overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
        viewer.overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();
    // Absolute display scale, image pixels to screen pixels, for the current state; it is compared
    // against the absolute values in `zoomLevels`.
    double currentSize=ImagePanel.zoomFit*IntegrationController.zoomFactor;
    double wantedSize=0;
    if(mouseEvent!=null){
        int closestLevel=-1;
        double Mindiff=Double.MAX_VALUE;
        // While the wheel flag is set, the wheel sign decides direction and the mouse button is
        // ignored. A click with neither left nor right button leaves `action` 0, so nothing
        // happens.
        if(viewer.wheelBusy==false){
        if(SwingUtilities.isLeftMouseButton(mouseEvent)){
        // Zoom-in is refused within 5% of the largest level, which assumes `zoomLevels` is in
        // ascending order.
        if(currentSize>0.95*AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length-1]){

            action=0;
        }else{
            action=1;
            startZoom=IntegrationController.zoomFactor;
            wantedSize=IntegrationController.zoomFactor*1.3;
        // pick the predefined zoom level closest to the wanted size
        for(int i=0;i<AstroPixelProcessor.zoomLevels.length;i++){
            // Distance is relative to each level, so 0.55 against a level of 0.5 scores 0.1. A tie
            // keeps the earlier index because of the strict less-than.
            double diff=Math.abs((wantedSize*ImagePanel.zoomFit-AstroPixelProcessor.zoomLevels[i])/AstroPixelProcessor.zoomLevels[i]);
            if(diff < Mindiff){
            Mindiff=diff;
            closestLevel=i;
            }
        }
        // Converts the chosen absolute level back to a factor relative to fit; zoomLevels must be
        // non-empty or closestLevel stays -1 and this index fails.
        targetZoom=AstroPixelProcessor.zoomLevels[closestLevel]/ImagePanel.zoomFit;
        // Snaps to fit (factor 1) instead of stepping across it. Start 0.5 with target 1.2 becomes
        // 1. So does start 0.8 with target 0.9, because a start above 0.65 cannot stop short of
        // fit.
        if((startZoom<0.9999 & targetZoom>1)){
            targetZoom=1;
        }else if(startZoom > 0.65 & targetZoom < 1){
            targetZoom=1;
        }
        }
        }else if(SwingUtilities.isRightMouseButton(mouseEvent)){
        // Zoom-out is refused within 5% above the smallest level.
        if(currentSize < 1.05*AstroPixelProcessor.zoomLevels[0]){
        action=0;
        }else{
            action=2;
            startZoom=IntegrationController.zoomFactor;           
            // 0.769... is 1/1.3, so one zoom-out step undoes one zoom-in step before snapping.
            wantedSize=IntegrationController.zoomFactor*0.7692307692307692;
        for(int i=0;i<AstroPixelProcessor.zoomLevels.length;i++){
            double diff=Math.abs((wantedSize*ImagePanel.zoomFit-AstroPixelProcessor.zoomLevels[i])/AstroPixelProcessor.zoomLevels[i]);
            if(diff < Mindiff){
            Mindiff=diff;
            closestLevel=i;
            }
        }
        targetZoom=AstroPixelProcessor.zoomLevels[closestLevel]/ImagePanel.zoomFit;
        // Mirror of the zoom-in snap: crossing fit from above lands on 1, and a start below 1.45
        // heading above 1 also lands on 1.
        if((startZoom>1.0001 & targetZoom<1)){
            targetZoom=1;
        }else if(startZoom < 1.45 & targetZoom > 1){
            targetZoom=1;
        }
        }
        }
        }else if(viewer.wheelBusy==true){
        // Negative rotation zooms in and positive zooms out. Zero rotation returns with no change,
        // and `done` still runs.
        if(wheelRotation<0){
        if(currentSize>0.95*AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length-1]){

            action=0;
        }else{
            action=1;
            startZoom=IntegrationController.zoomFactor;
            wantedSize=IntegrationController.zoomFactor*1.3;
        for(int i=0;i<AstroPixelProcessor.zoomLevels.length;i++){
            double diff=Math.abs((wantedSize*ImagePanel.zoomFit-AstroPixelProcessor.zoomLevels[i])/AstroPixelProcessor.zoomLevels[i]);
            if(diff < Mindiff){
            Mindiff=diff;
            closestLevel=i;
            }
        }
        targetZoom=AstroPixelProcessor.zoomLevels[closestLevel]/ImagePanel.zoomFit;
        if((startZoom<0.9999 & targetZoom>1)){
            targetZoom=1;
        }else if(startZoom > 0.65 & targetZoom < 1){
            targetZoom=1;
        }
        }
        }else if(wheelRotation>0){
        if(currentSize < 1.05*AstroPixelProcessor.zoomLevels[0]){
        action=0;
        }else{
            action=2;
            startZoom=IntegrationController.zoomFactor;           
            wantedSize=IntegrationController.zoomFactor*0.7692307692307692;
        for(int i=0;i<AstroPixelProcessor.zoomLevels.length;i++){
            double diff=Math.abs((wantedSize*ImagePanel.zoomFit-AstroPixelProcessor.zoomLevels[i])/AstroPixelProcessor.zoomLevels[i]);
            if(diff < Mindiff){
            Mindiff=diff;
            closestLevel=i;
            }
        }
        targetZoom=AstroPixelProcessor.zoomLevels[closestLevel]/ImagePanel.zoomFit;
        if((startZoom>1.0001 & targetZoom<1)){
            targetZoom=1;
        }else if(startZoom < 1.45 & targetZoom > 1){
            targetZoom=1;
        }
        }
        }else{
            return null;
        }
    }
    }else if(found==true){
        double diff=0;
        int closestLevel=-1;
        double Mindiff=Double.MAX_VALUE;
        if(currentSize>0.95*AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length-1]){
            action=0;
        }else{
            action=1;
            startZoom=IntegrationController.zoomFactor;
            wantedSize=IntegrationController.zoomFactor*anySize;
        for(int i=0;i<AstroPixelProcessor.zoomLevels.length;i++){
            diff=Math.abs((wantedSize*ImagePanel.zoomFit-AstroPixelProcessor.zoomLevels[i])/AstroPixelProcessor.zoomLevels[i]);
            if(diff < Mindiff){
            Mindiff=diff;
            closestLevel=i;
            }
        }
        targetZoom=AstroPixelProcessor.zoomLevels[closestLevel]/ImagePanel.zoomFit;
        }
    
    }else{
        return null;
    }
	
    // Zooming sizes the viewport as the scroll pane's viewport. When the target is beyond fit and
    // the scaled image overflows an axis, that bar's thickness is added back to the axis.
    // `zoomFit` is then taken as the smaller axis ratio, so the whole image fits at factor 1.
    if(action!=0){
        viewer.overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
        viewer.overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();
    if(targetZoom < 1.001){
        ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
    }else{
        if(ImagePanel.scaledWidth>AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()){
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()+viewer.overlayWidth;
        }else{
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        }
        if(ImagePanel.scaledHeight>AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()){
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()+viewer.overlayHeight;
        }else{
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
        }
    }
        // zoomFit is recomputed for the current viewport, so targetZoom is applied against the
        // fresh fit scale.
        viewer.scaleX= (double)ImagePanel.viewportWidth / (double)ImagePanel.imageWidth;
        viewer.scaleY = (double)ImagePanel.viewportHeight / (double)ImagePanel.imageHeight;
        ImagePanel.zoomFit=Math.min(viewer.scaleX, viewer.scaleY);
        
        // Content size at the end of the zoom. For example, `targetZoom` 2, `zoomFit` 0.25 and a
        // 4000-pixel-wide image give `targetWidth` 2000.
        targetWidth=(int)(targetZoom*ImagePanel.zoomFit*ImagePanel.imageWidth);
        targetHeight=(int)(targetZoom*ImagePanel.zoomFit*ImagePanel.imageHeight);
        // Current scroll positions are the starting point that the frames interpolate from.
        int left=AstroPixelProcessor.cpuHorizontalBar.getValue();
        int top=AstroPixelProcessor.cpuVerticalBar.getValue();
        // Target scroll positions zoom towards the pointer: the fraction of the image under it
        // becomes the same fraction of the scroll range once the content size is targetWidth by targetHeight.
        int targetX=(int)((targetWidth-ImagePanel.viewportWidth)*(AstroPixelProcessor.mouseX/ImagePanel.scaledWidth));
        int targetY=(int)((targetHeight-ImagePanel.viewportHeight)*(AstroPixelProcessor.mouseY/ImagePanel.scaledHeight));
        // Zoom-in resizes the panel to its final size before any frame is drawn, with `zoomFactor`
        // and the markers still at their start values. The first visible state therefore equals
        // the current view.
        if(action==1){
        IntegrationController.zoomFactor = startZoom;
        viewer.markerX=Math.round(left);
        viewer.markerY=Math.round(top);
        viewer.overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
        viewer.overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();
    if(IntegrationController.zoomFactor < 1.001){
        ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
    }else{
        if(ImagePanel.scaledWidth>AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()){
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()+viewer.overlayWidth;
        }else{
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        }
        if(ImagePanel.scaledHeight>AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()){
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()+viewer.overlayHeight;
        }else{
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
        }
    }
        viewer.scaleX= (double)ImagePanel.viewportWidth  / (double)ImagePanel.imageWidth;
        viewer.scaleY = (double)ImagePanel.viewportHeight / (double)ImagePanel.imageHeight;
        ImagePanel.zoomFit=Math.min(viewer.scaleX, viewer.scaleY);
        ImagePanel.scaledWidth=(int)(ImagePanel.zoomFit*IntegrationController.zoomFactor*ImagePanel.imageWidth);
        ImagePanel.scaledHeight=(int)(ImagePanel.zoomFit*IntegrationController.zoomFactor*ImagePanel.imageHeight);
        // `skipPaint` is the handshake with the event thread: it is set here and cleared by the
        // posted runnable once that runnable has applied the sizes and scroll values.
        viewer.skipPaint=true;
        SwingUtilities.invokeLater(new ZoomStartUpdate(this));
        // wait until the event thread has applied the update
        while(viewer.painting | viewer.skipPaint){
            try {
                // An interrupt only cuts one sleep short; the loop keeps polling until both flags
                // clear.
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                
            }
        }
        }
        // animate the zoom and scroll position in a few steps
        int totalSteps=4;
        // Linear steps, e.g. start 1 and target 2 give 1.25, 1.5, 1.75 and 2. A scroll move of 0
        // to 600 gives 150, 300, 450 and 600.
        double zoomStep=(targetZoom-startZoom)/totalSteps;
        double horizontalStep=(targetX-left)/(double)totalSteps;
        double verticalStep=(targetY-top)/(double)totalSteps;
        for(int step=1;step<=totalSteps;step++){
        // Step 4 lands on `targetZoom` and the target markers, so the last frame is the final
        // state.
        IntegrationController.zoomFactor = startZoom + (zoomStep * (double)step);
        viewer.markerX=(int)Math.round(left+(horizontalStep*(double)step));
        viewer.markerY=(int)Math.round(top+(verticalStep*(double)step));
        viewer.overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
        viewer.overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();
    if(IntegrationController.zoomFactor < 1.001){
        ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
    }else{
        if(ImagePanel.scaledWidth>AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()){
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()+viewer.overlayWidth;
        }else{
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        }
        if(ImagePanel.scaledHeight>AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()){
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()+viewer.overlayHeight;
        }else{
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
        }
    }
        viewer.scaleX= (double)ImagePanel.viewportWidth  / (double)ImagePanel.imageWidth;
        viewer.scaleY = (double)ImagePanel.viewportHeight / (double)ImagePanel.imageHeight;
        ImagePanel.zoomFit=Math.min(viewer.scaleX, viewer.scaleY);
        ImagePanel.scaledWidth=(int)(ImagePanel.zoomFit*IntegrationController.zoomFactor*ImagePanel.imageWidth);
        ImagePanel.scaledHeight=(int)(ImagePanel.zoomFit*IntegrationController.zoomFactor*ImagePanel.imageHeight);
        // The frame's fields are fully written before `skipPaint` is set and the frame runnable is
        // posted. The wait below keeps the next frame from overwriting them while the event thread
        // paints.
        viewer.skipPaint=true;
        SwingUtilities.invokeLater(new ZoomFrameUpdate(this));
        while(viewer.painting | viewer.skipPaint){
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                
            }
        }
        // Short pause between frames once the event thread has caught up.
        try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                
            }
        }
        // Zoom-out shrinks the panel to `targetWidth` by `targetHeight` only after the frames have
        // run.
        if(action==2){
    viewer.overlayHeight=AstroPixelProcessor.cpuHorizontalBar.getHeight();
    viewer.overlayWidth=AstroPixelProcessor.cpuVerticalBar.getWidth();
    if(IntegrationController.zoomFactor < 1.001){
        ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
    }else{
        if(ImagePanel.scaledWidth>AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()){
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth()+viewer.overlayWidth;
        }else{
            ImagePanel.viewportWidth=AstroPixelProcessor.cpuScrollPane.getViewport().getWidth();
        }
        if(ImagePanel.scaledHeight>AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()){
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight()+viewer.overlayHeight;
        }else{
            ImagePanel.viewportHeight=AstroPixelProcessor.cpuScrollPane.getViewport().getHeight();
        }
    }
        viewer.scaleX= (double)ImagePanel.viewportWidth  / (double)ImagePanel.imageWidth;
        viewer.scaleY = (double)ImagePanel.viewportHeight / (double)ImagePanel.imageHeight;
        ImagePanel.zoomFit=Math.min(viewer.scaleX, viewer.scaleY);
        ImagePanel.scaledWidth=(int)(ImagePanel.zoomFit*IntegrationController.zoomFactor*ImagePanel.imageWidth);
        ImagePanel.scaledHeight=(int)(ImagePanel.zoomFit*IntegrationController.zoomFactor*ImagePanel.imageHeight);
    viewer.skipPaint=true;
    SwingUtilities.invokeLater(new ZoomEndUpdate(this));
    while(viewer.painting | viewer.skipPaint){
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                
            }
    }
    }
        // Set after every zoom that changed something; the zero-action paths return earlier
        // without setting it.
        viewer.refitPending=true;
        }
        return null;
    }
    
    /**
     * Runs on the event thread after `computeZoom` returns, is cancelled or throws.
     */
    @Override
    public void done(){

    try{
        // `get` rethrows any failure or cancellation from the background run; these are caught so
        // the reset below still happens.
        this.get();
    }catch(InterruptedException | ExecutionException | CancellationException ex){

    }
    mouseEvent=null;
    // Clearing the idle and busy flags lets the viewer accept the next click or wheel zoom.
    IntegrationController.zoomIdle=true;
    viewer.mouseBusy=false;
    viewer.wheelBusy=false;
    // The final repaint is queued rather than done inline, so it runs after events already
    // pending.
    SwingUtilities.invokeLater(new RepaintAfterZoom(this));
    }
    
    @Override
    protected Object doInBackground(){
        return computeZoom();
    }

}
