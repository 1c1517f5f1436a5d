/*
 * Ends a layout rebuild on the event dispatch thread: if selectiveColorImage is set, it refreshes
 * preset selectors 0 to 7, then revalidates and repaints the panel so the swapped controls are
 * laid out and drawn.
 */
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
        if (SelectiveColorListener.selectiveColorImage != null)
        {
            for (int i = 0; i < 8; ++i)
            {  
                // Each selector is set back to the index it already has, so its selection is
                // unchanged before it is repainted.
                int selectedIndex = SelectiveColorListener.selectiveColorImage.presetSelectors[i].getSelectedIndex();
                SelectiveColorListener.selectiveColorImage.presetSelectors[i].setSelectedIndex(selectedIndex);
                SelectiveColorListener.selectiveColorImage.presetSelectors[i].repaint();    
            }
            
            SelectiveColorListener.selectiveColorImage.revalidate();
            SelectiveColorListener.selectiveColorImage.repaint(); 	 
        }
    }
}
