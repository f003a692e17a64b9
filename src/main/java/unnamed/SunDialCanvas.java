/*
 * Shows a sky dial of where the sun and moon stand, plus today's sunrise and sunset times. The
 * constructor reads the stored position from VariableStore, computes the azimuth and altitude of
 * the sun and moon once for the current Julian day, and keeps them in fields. paint only reads
 * those fields, so repainting never moves the bodies. paint shades the background by sun altitude
 * and draws the plate, rings, axes and labels. It then plots each body at a distance from the
 * centre that grows as its altitude drops, and ends with the rise and set strip along the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

public final class SunDialCanvas extends Canvas implements CommandListener{
  private Display display;
  private Command backCommand = new Command(Strings.back,Command.SCREEN,0);
  private int clipWidth;
  private int clipHeight;
  private double sunAzimuth;
  private double sunAltitude;
  private double moonAzimuth;
  private double moonAltitude;
  private TimeInfo model;
  private double longitude;
  private double latitude;
  private boolean sunVisible;
  private boolean moonVisible;

  private int fontHeight;

  public SunDialCanvas() {
    this.display = Bravazo.getInstance().display;
    model = new TimeInfo();
    // set postion
    try{
      VariableStore store = VariableStore.getInstance();
      // Coordinates are stored as integers in hundred-thousandths of a degree, so 1234567 becomes
      // 12.34567. If the lookup throws, the exception is only reported and both values stay 0.0.
      longitude = store.getInt("GPSProvider","coordX")/100000.0;
      latitude = store.getInt("GPSProvider","coordY")/100000.0;
    }catch(LookupException ex) {
      ex.report();
    }
  	// set sun position
    sunAzimuth = SolarCalculator.azimuth(longitude,latitude,model.getJulianDay());
    sunAltitude = SolarCalculator.altitude(longitude,latitude,model.getJulianDay());
    // set moon position
    moonAzimuth = (LunarCalculator.moonAzimuth(longitude,latitude,model.getJulianDay()));
    moonAltitude = (LunarCalculator.moonAltitude(longitude,latitude,model.getJulianDay()));
    sunVisible = true;
    moonVisible = true;
    fontHeight = Font.getDefaultFont().getHeight();
    addCommand(backCommand);
    setCommandListener(this);
  }
  
  public final void paint(Graphics g) {
    // Works on copies, as paint runs again whenever the canvas is shown again.
    double sunAzimuth = this.sunAzimuth, sunAltitude = this.sunAltitude, moonAltitude = this.moonAltitude;
    // These locals start true on every paint, so the no-position message depends only on what this
    // paint draws.
    boolean sunVisible = true, moonVisible = true;
    clipWidth = g.getClipWidth();
    // The bottom fontHeight pixels are kept free for the sunrise and sunset strip.
    clipHeight = g.getClipHeight()-fontHeight;
    // center of the dial
    int cx = clipWidth/2;
    int cy = clipHeight/2;
    // spacing
    int spacing = 10;
    int radius = 0;
    // The dial diameter is the shorter side less a 6 px margin. For example, a 176x200 clip with a
    // 16 px font gives clipHeight 184, length 170, radius 85 and cradius 14.
    int length = clipHeight < clipWidth ? clipHeight : clipWidth;
    
    length -= 6;
    radius = length/2;
    int cradius = radius/6;
    // Axis end points sit spacing pixels inside the rim, which leaves room for the labels.
    int[] top = new int[]{cx,cy-radius+(spacing)};
    int[] bottom = new int[]{cx,cy+radius-(spacing)};
    int[] left = new int[]{cx-radius+(spacing),cy};
    int[] right = new int[]{cx+radius-(spacing),cy};
    int[] center = new int[]{cx,cy};
    
    int grey = 0;
    // The grey ramp is black below -9 degrees and white above 8 degrees, rising 15 per degree in
    // between. At altitude 0 it gives (0+9)*15 = 135, and at 8 it gives exactly 255.
    if(sunAltitude < -9)
      grey = 0;
    else if(sunAltitude > 8)
      grey = 255;
    else
      grey = (int)((sunAltitude+9)*15);
    // set color
    g.setColor(grey,grey,grey);
    // fill background
    g.fillRect(0,0,clipWidth,clipHeight);
    g.setColor(255,255,255);
    g.fillRect(0,clipHeight,clipWidth,clipHeight+fontHeight);
    g.setColor(128,255,255);
    // fill the dial plate
    g.fillArc(cx-radius,cy-radius,length,length,0,360);
    // draw the orbits
    g.setColor(128,128,128);
    int orbit;
    // Each ring is inset by cradius on every side. With radius 85 and cradius 14, i runs 0, 14,
    // 28, 42, 56 and 70, which draws six rings.
    for(int i=0;i < (radius-cradius);i+=cradius) {
      orbit = length-(i*2);
      g.drawArc(cx-radius+i,cy-radius+i,orbit,orbit,0,360);
    }
    // draw axis' 
    g.drawLine(top[0],top[1],bottom[0],bottom[1]);
    g.drawLine(left[0],left[1],right[0],right[1]);
    // draw labels
    g.setColor(0,0,0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    g.drawString(Strings.labelTop,top[0],top[1]-10,
      Graphics.TOP|Graphics.HCENTER);
    g.drawString(Strings.labelBottom,bottom[0],bottom[1]+10,
      Graphics.BOTTOM|Graphics.HCENTER);
    g.drawString(Strings.labelLeft,left[0]-10,left[1]-fontHeight/2,
      Graphics.TOP|Graphics.LEFT);
    g.drawString(Strings.labelRight,right[0]+10,right[1]-fontHeight/2,
      Graphics.TOP|Graphics.RIGHT);
    // draw the center
    g.setColor(0,0,0);
    g.fillArc(center[0]-5,center[1]-5,10,10,0,360);
  
  	// adjust the angles
    sunAzimuth += 2;
    sunAltitude = 90.0-sunAltitude; // set adjust to have altitude origin to the 
    // edge 
    moonAltitude = 90.0-moonAltitude; 
    // project the sun and the moon onto the dial
    double sindx = (Math.sin((180-sunAzimuth)*Math.PI/180));
    double cosdx = (Math.cos((180-sunAzimuth)*Math.PI/180));
    double sindm = (Math.sin((180-moonAzimuth)*Math.PI/180));
    double cosdm = (Math.cos((180-moonAzimuth)*Math.PI/180));

    // The offset from the centre is the radius times zenith/90. The horizon lands on the rim, the
    // zenith at the centre, and bodies below the horizon fall outside the plate. With length 170
    // and zenith 60, the offset is 85*60/90, about 56.7 px.
    double sdn = (sindx * (((double)length/2*sunAltitude/90)));
    double sdw = (cosdx * (((double)length/2*sunAltitude/90)));
    double mdn = (sindm * (((double)length/2*moonAltitude/90)));
    double mdw = (cosdm * (((double)length/2*moonAltitude/90)));
    
    int solarx = (int)sdn+cx;
    int solary = (int)sdw+cy;
    int lunarx = (int)mdn+cx;
    int lunary = (int)mdw+cy;

    // Zenith up to 80 (altitude 10 or higher) draws a bright sun, and up to 100 (altitude down to
    // -10) a dim one. Beyond that the sun is skipped and counts as not visible. The direction line
    // uses the black left over from the centre dot.
    if(sunAltitude <= 80.0){
      // draw sun direction line
      g.drawLine(cx,cy,solarx,solary);
      // draw sun
      g.setColor(255,255,0);
      g.fillArc(solarx-cradius,solary-cradius,cradius*2,
        cradius*2,0,360);
      g.setColor(0,0,0);
      g.drawArc(solarx-cradius,solary-cradius,cradius*2,
        cradius*2,0,360); 
    }
    else if(sunAltitude <= 100.0){
      // draw sun direction line
      g.drawLine(cx,cy,solarx,solary);
      // draw sun
      g.setColor(128,128,0);
      g.fillArc(solarx-cradius,solary-cradius,cradius*2,
        cradius*2,0,360);
      g.setColor(0,0,0);
      g.drawArc(solarx-cradius,solary-cradius,cradius*2,
        cradius*2,0,360);
    }
    else{ // sun in not in upper hemosphere
      sunVisible = false;
    }
    
    // Phases 0 to 7 each have a case below. Any other index draws only the moon vector.
    int index = LunarCalculator.phaseIndex(model.getJulianDay());
    // determine if the moon is visible
    if(moonAltitude <= 110){

      // draw moon vector
      g.setColor(0,0,0);
      g.drawLine(cx,cy,lunarx,lunary);
      
      // draw the moon using the phase
      switch(index){
        case 0: // new moon
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          break;
        // Arc angles run counterclockwise from three o'clock, so 90..270 is the left half. Cases 1
        // to 3 paint the left half dark and the right half lit. Case 1 then adds a dark sector
        // shifted left, and case 3 adds a lit one.
        case 1: 
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,90,180);
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,270,180);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          g.fillArc(lunarx-(3*(int)((double)cradius/2))-1,lunary-cradius,
            cradius*2,cradius*2,292,135);
          break;
        case 2:
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,90,180);
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,270,180);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          break;
        case 3:
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,90,180);
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,270,180);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          g.setColor(255,255,255);
          g.fillArc(lunarx-(int)((double)cradius/2),lunary-cradius,
            cradius*2,cradius*2,112,135);
          break;
        case 4: // full moon
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          break;
        // Cases 5 to 7 mirror cases 1 to 3, with the right half dark and the left half lit.
        case 5: 
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,270,180);
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,90,180);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          g.setColor(255,255,255);
          g.fillArc(lunarx-(3*(int)((double)cradius/2))-1,lunary-cradius,
            cradius*2,cradius*2,292,135);
          break;
        case 6: 
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,270,180);
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,90,180);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          break;
        case 7: 
          g.setColor(0,0,0);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,270,180);
          g.setColor(255,255,255);
          g.fillArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,90,180);
          g.setColor(0,0,0);
          g.drawArc(lunarx-cradius,lunary-cradius,
            cradius*2,cradius*2,0,360);
          g.fillArc(lunarx-(int)((double)cradius/2),lunary-cradius,
            cradius*2,cradius*2,112,135);
          break;
      }
    }
    else{ // moon is not in upper hemosphere
      moonVisible = false;
    }
   
    // draw no position message
    if(!sunVisible && !moonVisible) {
      // This message is shown only when neither body was drawn in this paint.
      g.setColor(0,0,0);
      g.drawString(Strings.messageLine1,center[0]-45,center[1]-20,
        Graphics.TOP|Graphics.LEFT);
      g.drawString(Strings.messageLine2,center[0]-45,center[1]+5,
        Graphics.TOP|Graphics.LEFT);
    }
    
    // draw the solar clock
    g.setColor(0,0,0);
    double time;
    String riseTime;
    String setTime;
    // -0.8333 is the sun altitude in degrees used for rise and set. The times come for
    // longitude 0, and are moved by 15 degrees to the hour.
    if((time = SolarCalculator.sunEventTime(-0.8333,
      true,latitude,model.getJulianDayMidnight())) == -1) 
      riseTime = Strings.noValue;
    else
      riseTime = TimeFormat.formatHours(time - longitude / 15);
    String rise = Strings.sunrise + ": " + riseTime;

    if((time = SolarCalculator.sunEventTime(-0.8333,
      false,latitude,model.getJulianDayMidnight())) == -1) 
      setTime = Strings.noValue;
    else
      setTime = TimeFormat.formatHours(time - longitude / 15);
    String set = Strings.sunset + ": " + setTime;
    
    String buffer = rise+set;
    Font font = Font.getDefaultFont();
    // the strip is measured in this font, so it is drawn in it (not in the labels' bold one)
    g.setFont(font);
    // The combined width of both strings decides the font. If it is wider than the canvas, both
    // strings switch to the small system font. Sunrise sits left-aligned and sunset right-aligned
    // at the top of the strip.
    int width = (font.stringWidth(buffer))+10;//width of string + offset
    int visible = this.getWidth();
    
    if(width > visible){
      font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
      g.setFont(font);
    }
    g.drawString(rise,2,clipHeight,
      Graphics.TOP|Graphics.LEFT);
    g.drawString(set,clipWidth-2,clipHeight,
      Graphics.TOP|Graphics.RIGHT);
  }
  
  /**
   * Only the back command has an effect: it shows the main menu, and any other command is ignored.
   */
  public final void commandAction(Command c, Displayable d) {
    if(c == this.backCommand)
      display.setCurrent(MainMenu.getInstance());
  }
}
