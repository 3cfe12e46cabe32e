// Stand-in for the Sudden Motion Sensor library of Apple laptops (a JNI library that no registry
// serves). It reads the mouse pointer instead of the tilt: pointer right makes x grow, pointer up
// makes y grow, one unit per 10 pixels; z is 0.
package sms;

import java.awt.MouseInfo;
import java.awt.Point;

public class Unimotion {

  public static int[] getSMSArray() {
    Point p = MouseInfo.getPointerInfo().getLocation();
    return new int[] { p.x / 10, -p.y / 10, 0 };
  }
}
