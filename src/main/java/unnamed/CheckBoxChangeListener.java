/*
 * Mirrors the neutralize check box into PreviewFilterWorker.stretchDisabled whenever the box
 * changes state.
 */
package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CheckBoxChangeListener implements ChangeListener{
    final IntegrationController owner;    CheckBoxChangeListener(IntegrationController owner){
        this.owner = owner;
    }
    @Override
    public void stateChanged(ChangeEvent e){
        if(PreviewFilterWorker.neutralizeCheck.isSelected()){
            // Cached statistics are cleared only on a real flip of the flag, so repeated change
            // events with the same state keep the cache.
            if(!PreviewFilterWorker.stretchDisabled){
                PreviewFilterWorker.cachedStats = null;
                PreviewFilterWorker.stretchDisabled = true;
            }
        }
        else{
            if(PreviewFilterWorker.stretchDisabled){
                PreviewFilterWorker.cachedStats = null;
                PreviewFilterWorker.stretchDisabled = false;
            }
        }
    }
}
