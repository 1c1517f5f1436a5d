/*
 * Resets the image viewer to an empty state, showing only the status label with a "no image"
 * message in the normal colour.
 */
package com.dalrivio.astropixelprocessor;

class ClearImageViewTask implements Runnable {
final AstroPixelProcessor owner;

ClearImageViewTask( AstroPixelProcessor v ){
this.owner = v;
}
@Override
public void run()
{

AstroPixelProcessor.statusLabel.setForeground( AstroPixelProcessor.normalColor );
AstroPixelProcessor.statusLabel.setText( "no image in image viewer" );
// After removeAll the label is added back as the only child; revalidate and repaint then make the
// layout and screen match.
AstroPixelProcessor.imageViewPanel.removeAll();
AstroPixelProcessor.imageViewPanel.add( AstroPixelProcessor.statusLabel );
AstroPixelProcessor.imageViewPanel.revalidate();
AstroPixelProcessor.imageViewPanel.repaint();
}
}
