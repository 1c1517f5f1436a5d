/*
 * Fills a component's whole area with one colour and outlines it in a second colour, as a Swing
 * Painter; paint casts the painted object to JComponent and hands off to paintFillAndBorder.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

class ColorBorderPainter implements Painter {
    final Color background;
    final Color border;
    final AstroPixelProcessor processor;

    ColorBorderPainter(AstroPixelProcessor p, Color background, Color border) {
        this.processor = p;
        this.background = background;
        this.border = border;
    }

    public void paintFillAndBorder(Graphics2D g, JComponent component, int width, int height) {
        g.setColor(this.background);
        g.fillRect(0, 0, width, height);
        g.setColor(this.border);
        g.setStroke(new BasicStroke(1.0F));
        // Width and height are reduced by one because drawRect spans width+1 by height+1 pixels,
        // which keeps the one-pixel outline inside the area.
        g.drawRect(0, 0, width - 1, height - 1);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        this.paintFillAndBorder(g, (JComponent)object, width, height);
    }
}
