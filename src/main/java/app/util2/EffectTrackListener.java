package app.util2;

import android.graphics.Point;
import android.util.Size;

/** Text forms of points ("x,y") and sizes ("WxH") kept in project files; the name is the one BundleUtils calls. */
abstract class EffectTrackListener {

    static Point parsePoint(String value, Point def) {
        if (value == null) {
            return def;
        }
        String[] parts = value.split(",");
        try {
            return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (RuntimeException e) {
            return def;
        }
    }

    static Size parseSize(String value, Size def) {
        if (value == null) {
            return def;
        }
        try {
            return Size.parseSize(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String pointToString(Point point) {
        return point.x + "," + point.y;
    }

    static String sizeToString(Size size) {
        return size.toString();
    }
}
