/*
 * Draws a one-pixel blue guide line across its parent's width while enabled. Used as a mouse
 * listener: dragging moves the line to the pointer's height, never above the minimum (70 unless
 * setMinimumHeight changes it). Releasing or leaving collapses it to zero size. It starts disabled
 * and transparent, so nothing shows until a caller enables it.
 */
package jp.dalrivex.gttime.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class ResizeLine extends JComponent implements MouseMotionListener, MouseListener{
	private static final long serialVersionUID = 1L;

	private int minHeight = 70;
	
	public ResizeLine(){
		this.setEnabled(false);
		this.setOpaque(false);
	}
	
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		if(isEnabled()){
			g.setColor(Color.BLUE);
			g.drawLine(0,0,getParent().getWidth(),0);
			g.dispose();	
		}

	}
	
	public void mouseMoved(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		if(isEnabled()){
			Component comp = (Component) e.getSource();
			int y = getY(e, comp);
			if(y < minHeight)
				y = minHeight;
			this.setBounds(0, y ,getParent().getWidth(), 1);
		}
	}

	private int getY(MouseEvent e, Component comp) {
		int y = e.getY();
		if(!(comp instanceof JLayeredPane)){
			// Any source other than a JLayeredPane reports y relative to itself, so its own offset
			// is added to get the parent's coordinate.
			y += comp.getY();
		}
		return y;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		this.setBounds(0, 0, 0, 0);
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		this.setBounds(0, 0, 0, 0);
	}

	public void setMinimumHeight(int minHeight) {
		this.minHeight = minHeight;
	}
}
