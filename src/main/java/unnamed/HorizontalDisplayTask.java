package unnamed;

//  ============================================================================
//
//  HorizontalDisplayTask
//
//  ============================================================================
//
//  Redraws the image canvas after the horizontal scroll bar has moved.  It is
//  passed off to the EDT to make sure this kind of work is done in the
//  correct thread.
//
//  ============================================================================

 class HorizontalDisplayTask implements Runnable
{
    //  Handy reference to the listener that scheduled us.
    
    final ScrollBarListener owner;
    
    //  ----------------------------------------------------------------------------
    //  Constructor.
    //  ----------------------------------------------------------------------------

    HorizontalDisplayTask(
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
        // The canvas can be null by the time the EDT runs this, so it is checked here rather than
        // when the task was queued.
        if (IntegrationController.imageCanvas != null)
        {
            IntegrationController.imageCanvas.display();
        }
    }
}
