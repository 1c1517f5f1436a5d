package unnamed;

class RevalidateTask2 implements Runnable
{
    final LayoutRebuilder rebuilder;

    RevalidateTask2(LayoutRebuilder rebuilder)
    {
        this.rebuilder = rebuilder;
    }
    
    @Override
    public void run()
    {
        // The static panel may be null, so the refresh is skipped in that case.
        if (SelectiveColorFrame.selectiveColorImage != null)
        {
            // All eight preset selectors are reset to their own current selection and repainted.
            for (int i = 0; i < 8; ++i)
            {  
                int selectedIndex = SelectiveColorFrame.selectiveColorImage.presetSelectors[i].getSelectedIndex();
                SelectiveColorFrame.selectiveColorImage.presetSelectors[i].setSelectedIndex(selectedIndex);
                SelectiveColorFrame.selectiveColorImage.presetSelectors[i].repaint();    
            }
            
            SelectiveColorFrame.selectiveColorImage.revalidate();
            SelectiveColorFrame.selectiveColorImage.repaint(); 	 
        }
    }
}
