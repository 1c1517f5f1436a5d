package unnamed;

//  ============================================================================
//
//  VerticalDisplayTask
//
//  ============================================================================
//
//  Redraws the image canvas after the vertical scroll bar has moved.  It is
//  passed off to the EDT to make sure this kind of work is done in the
//  correct thread.
//
//  ============================================================================

 class VerticalDisplayTask implements Runnable
{
    //  Handy reference to the listener that scheduled us.
    
    final ScrollBarListener owner;
    
    //  ----------------------------------------------------------------------------
    //  Constructor.
    //  ----------------------------------------------------------------------------

    VerticalDisplayTask(
        ScrollBarListener owner)    

    {
        this.owner = owner;
    }
    
    //  ----------------------------------------------------------------------------
    //  run
    //
    //  Redraws the canvas, if there is one.
    //  ----------------------------------------------------------------------------

    @Override
    public void run()
    {
        // Same null check as the horizontal task; the canvas may be gone by the time the EDT runs
        // this.
        if (IntegrationController.imageCanvas != null)
        {
            IntegrationController.imageCanvas.display();
        }
    }
}
