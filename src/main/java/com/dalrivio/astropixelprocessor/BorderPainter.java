/*
 * Fills a component area with one colour and outlines it with a one-pixel border in another, as a
 * Swing Painter. paint forwards to paintBorder after casting the painted object to JComponent. The
 * owner reference is stored but not read here.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

//fills the area and draws a one pixel border around it
class BorderPainter implements Painter {
final Color borderColor;
final Color fillColor;
final AstroPixelProcessor owner;

BorderPainter( AstroPixelProcessor v,  Color fillColor, Color borderColor )
{
this.owner = v;
this.fillColor = fillColor;
this.borderColor = borderColor;
}
public void paintBorder( Graphics2D g, JComponent c, int width, int height )
{
g.setColor( fillColor );
g.fillRect( 0, 0, width, height );	
g.setColor( borderColor );
g.setStroke( new BasicStroke( 1.0f ) );
// drawRect covers width+1 by height+1 pixels, so subtracting one keeps the right and bottom edges
// inside the area; for width 100 the outline runs from x 0 to 99.
g.drawRect( 0, 0, width-1, height-1 );
}
@Override
public void paint( Graphics2D g, Object object, int width, int height)
{
// Any object that is not a JComponent makes this cast throw ClassCastException.
paintBorder( g, (JComponent)object, width, height );	
}
}
