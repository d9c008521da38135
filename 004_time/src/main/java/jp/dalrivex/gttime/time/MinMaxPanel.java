package jp.dalrivex.gttime.time;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;

import jp.dalrivex.gttime.TimePanel;

/**
 * Class to manage GUI for interactions between user and data axis.
 * <br>Extends TimePanel.
 *
 **/

public class MinMaxPanel extends TimePanel {

  private static final long serialVersionUID = 1;

  private static final short HEIGHT = 25;

  private static final int LEFT = -1  ; // Left handle is being dragged.
  private static final int RIGHT = 1; // Right handle is being dragged.
  private static final int MOVE = 2; //Middle is being dragged.
  private static final int OFF = 0; // Not dragging.

  private int direction = OFF; // Indicates if one of the handles is being dragged.

  private static final int minimumRange = 3;  

  public Dimension getMinimumSize() {
    return new Dimension(50, 25);
  }

  public Dimension getPreferredSize() {
    return new Dimension(this.getWidth(), HEIGHT);
  }

  public int getHeight() {
    return HEIGHT;
  }

  /**
   * Constructor creates a panel using data in a specified TimeAxisIF set to initialize panel and axis.
   * @param data Data set that contains TimeAxisIF values for max, min, currentMin,etc. for panel
   * and axis.
   *
   */
  public MinMaxPanel(TimeAxisIF data) {    
    super.init(data);    
  }
  
  /**
	 * This methods define listener to handler user's action.
	 * 
	 */
  public void init() {

    //Defined a mouse adapter class to handle mouse pressed and released events
    this.addMouseListener(new MouseAdapter() {
      /**
       * Determines whether handle is being dragged to resize the axis presentation based on position of mouse pointer when clicked.
       */
      public void mousePressed(MouseEvent e) {
        
        // Handles are 7 pixels wide and sit outside the selection: the left grip spans [start-7,
        // start] and the right grip spans [end, end+7]. The bounds are inclusive, so a press
        // exactly on start or end picks a handle rather than the middle.
        if ((e.getX() <= getStartValue()) && (e.getX() >= (getStartValue() - 7))) {
          //dragging left handle          
          direction = LEFT;
        }
        else if ((e.getX() >= getEndValue()) && (e.getX() <= (getEndValue() + 7))) {
          //dragging right handle
          direction = RIGHT;
        }
        else if (e.getX() > getStartValue() && e.getX() < getEndValue()) {
          //dragging middle
          direction = MOVE;
          // Remember where the middle drag began so mouseDragged can move the bar by the offset
          // from this point.
          curMouseP = e.getX();
        }        
      }

      /**
       * Resets direction to 0 because handle is no longer being dragged.
       */
      public void mouseReleased(MouseEvent e) {
        // Any release ends the drag, so later motion events fall through every branch in
        // mouseDragged and do nothing.
        direction = OFF;
      }

    });


    // Defined a mouse motion adapter class to monitor mouse dragged and motion events.
    this.addMouseMotionListener(new MouseMotionAdapter() {
      /**
       * Changes cursor based on position of cursor. Changes to hand cursor over handles and to resize cursor over the middle.
       */
      public void mouseMoved(MouseEvent e) {
        if ((e.getX() <= getStartValue() && e.getX() >= (getStartValue() - 7)) || (e.getX() >= getEndValue() && e.getX() <= (getEndValue() + 7))) {
          // These hit tests must match mousePressed, or the cursor will not show what a press
          // would grab.
          e.getComponent().setCursor(new Cursor(Cursor.HAND_CURSOR));
        }    
        else if(e.getX() < getEndValue() && e.getX() > getStartValue()){
          // shown over the draggable middle
          e.getComponent().setCursor(new Cursor(Cursor.MOVE_CURSOR));
        }      
        else {
          e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
      }

      public void mouseDragged(MouseEvent e) {
        if (direction == LEFT) {
          //dragging left handle
          if (e.getX() >= (getEndValue() - minimumRange)) {
            // Clamp so the left handle stays at least minimumRange pixels before the right one.
            // For example, with end 200 the start can go no higher than 197.
            changePosition(getEndValue() - minimumRange, null);
          } else if (e.getX() >= 25) {
            changePosition(e.getX(), null);
          } else {
            // Keep a 25 pixel margin at the left edge, where the handle can still be drawn.
            changePosition(25, null);
          }
        } else if (direction == RIGHT) {
          //dragging right handle
          if (e.getX() <= (getStartValue() + minimumRange)) {
            // Mirror of the left clamp: the end stays at least minimumRange pixels after the
            // start.
            changePosition(null, getStartValue() + minimumRange);
          } else if (e.getX() <= getWidth() - 25) {
            changePosition(null, e.getX());
          } else {
            // Keep a 25 pixel margin at the right edge.
            changePosition(null, getWidth() - 25);
          }
        } else if(direction == MOVE){
          //dragging whole scroll bar
          int tempX = e.getX() - curMouseP;
          int tempStar = getStartValue() + tempX;
          int tempEnd = getEndValue() + tempX;
          // The width is preserved while the bar moves; only its position changes.
          int length = tempEnd - tempStar;
          
          if(25 >= tempStar){ //left border
            // Pin to the left border and keep the same width. For example, with length 100 this
            // gives (25, 125).
            changePosition(25, 25 + length);
          }
          else if(getWidth() - 25 <= tempEnd){ //right border
                      
            // Pin to the right border and keep the same width.
            changePosition(getWidth() - 25 - length, getWidth() - 25);
          }          
          else {
            changePosition(tempStar, tempEnd);
          }
          // Advance the reference point by the applied delta so the next event moves the bar by
          // the increment only. The full delta is added even when the bar was clamped.
          curMouseP = curMouseP + tempX;
        }
      }

    });  
  }
  
  /**
   * Variables used by paint component to draw display.
   */
   
  private int curMouseP = 0;
  
  /**
   * Loaded once from the classpath next to this class. A missing resource makes getResource return
   * null, and class initialisation would then fail.
   */
  private static final ImageIcon handle = new ImageIcon(MinMaxPanel.class.getResource("handle0.png"));
  Image pi = handle.getImage();

  /**
   * Draws display.
   * @param g Graphics object used to draw component.
   */
  public void paintComponent(Graphics g) {

    TimeAxisIF data = getData();
    
    super.paintComponent(g);
    // This sets the background after super.paintComponent has already filled it, so a colour
    // change shows from the next repaint.
    setBackground(TimeSquarePart.getAppBgcolor());
    

    //draw blue handle
    int handleInset = 5;
    //begin handle make size
    g.setColor(new Color(0, 0, 255));
    // The right (blue) handle is a tab 7 pixels wide drawn outward from end, matching the hit area
    // in mousePressed.
    g.drawLine(getEndValue(), 0, getEndValue(), this.getHeight());
    int[] xpoints = new int[4];
    xpoints[0] = getEndValue();
    xpoints[1] = getEndValue() + 7;
    xpoints[2] = getEndValue() + 7;
    xpoints[3] = getEndValue();  
    int[] ypoints = new int[4];
    ypoints[0] = 0;
    ypoints[1] = handleInset;
    ypoints[2] = this.getHeight() - handleInset;
    ypoints[3] = this.getHeight();
    g.fillPolygon(xpoints, ypoints, 4);
    //end handle make

    //draw red handle
    int handleInsetRed = 5;
    //begin handle make size
    g.setColor(new Color(255, 0, 0));
    // The left (red) handle extends 7 pixels left of start, matching its hit area.
    g.drawLine(getStartValue(), 0, getStartValue(), this.getHeight());
    int[] xpointsRed = new int[4];
    xpointsRed[0] = getStartValue();
    xpointsRed[1] = getStartValue() - 7;
    xpointsRed[2] = getStartValue() - 7;
    xpointsRed[3] = getStartValue();  
    int[] ypointsRed = new int[4];
    ypointsRed[0] = 0;
    ypointsRed[1] = handleInsetRed;
    ypointsRed[2] = this.getHeight() - handleInsetRed;
    ypointsRed[3] = this.getHeight();
    g.fillPolygon(xpointsRed, ypointsRed, 4);
    //end handle make

    //draw layer, by color
    g.setColor(Color.white);
    // This is drawn after the handles, but it only covers [start, end), so the grips outside that
    // range remain visible.
    g.fillRect(getStartValue(), 0, getEndValue() - getStartValue() , this.getHeight());

    //draw moving layer
    g.setColor(Color.gray);
    // A strip starting at y=18 (25-7) marks the draggable body. Its height runs past the panel
    // bottom and is clipped.
    g.fillRect(getStartValue(), 25-7, getEndValue() - getStartValue() , this.getHeight());

    // Draws the axis between the data's min and max.
    g.setColor(Color.black);
    
    // The axis always spans data min..max, not the current selection.
    this.drawAxis(data.getMin(),data.getMax(),true,g);
  }
}
