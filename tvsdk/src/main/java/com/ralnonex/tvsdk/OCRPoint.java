/*
 * Represents one OCR bounding box as four corner points parsed from a text string, and carries
 * them across Android parcels. The fields hold the corners in input order. When reading from a
 * parcel, the order must match the write order: x1, x2, y1, y2.
 */
package com.ralnonex.tvsdk;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class OCRPoint implements Parcelable {

    /**
     * These names are positional only: x1, x2, y1 and y2 are the first to fourth corners, and each
     * is a full (x, y) point.
     */
    private Point x1;
    private Point x2;
    private Point y1;
    private Point y2;

    /**
     * Expects semicolon-separated "x,y" pairs. For example, "10,20;30,20;30,40;10,40" gives
     * x1=(10,20), x2=(30,20), y1=(30,40) and y2=(10,40). Any segments after the fourth are
     * ignored.
     */
    OCRPoint(String points) throws Exception {
        String[] boxes = points.split(";");
        if (boxes.length < 4) {
            throw new Exception("OCR Boxes are not correct.");
        }
        String[] box1 = boxes[0].split(",");
        String[] box2 = boxes[1].split(",");
        String[] box3 = boxes[2].split(",");
        String[] box4 = boxes[3].split(",");
        // A pair without a comma throws ArrayIndexOutOfBoundsException, and a non-integer throws
        // NumberFormatException. Neither exception is caught here.
        x1 = new Point(Integer.parseInt(box1[0]), Integer.parseInt(box1[1]));
        x2 = new Point(Integer.parseInt(box2[0]), Integer.parseInt(box2[1]));
        y1 = new Point(Integer.parseInt(box3[0]), Integer.parseInt(box3[1]));
        y2 = new Point(Integer.parseInt(box4[0]), Integer.parseInt(box4[1]));
    }

    public Point getX2() {
        return x2;
    }

    public Point getX1() {
        return x1;
    }

    public Point getY1() {
        return y1;
    }

    public Point getY2() {
        return y2;
    }

    public static final Creator<OCRPoint> CREATOR = new Creator<OCRPoint>() {
        @Override
        public OCRPoint createFromParcel(Parcel in) {
            return new OCRPoint(in);
        }

        @Override
        public OCRPoint[] newArray(int size) {
            return new OCRPoint[size];
        }
    };

    protected OCRPoint(Parcel in) {
        x1 = in.readParcelable(Point.class.getClassLoader());
        x2 = in.readParcelable(Point.class.getClassLoader());
        y1 = in.readParcelable(Point.class.getClassLoader());
        y2 = in.readParcelable(Point.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(x1, flags);
        dest.writeParcelable(x2, flags);
        dest.writeParcelable(y1, flags);
        dest.writeParcelable(y2, flags);
    }
}
