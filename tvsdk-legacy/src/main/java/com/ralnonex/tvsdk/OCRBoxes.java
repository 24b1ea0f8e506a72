/*
 * Parses an OCR response JSON into three parallel lists (recognised texts, their quadrilateral
 * boxes and title/value info entries) and carries them across Android parcels. Texts and boxes are
 * paired by index. When reading from a parcel, the order must match the write order: infos, then
 * texts, then boxes.
 */
package com.ralnonex.tvsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OCRBoxes implements Parcelable {

    private List<OCRInfo> mInfos;
    private List<String> mTexts;
    private List<OCRPoint> mBoxes;

    public OCRBoxes(JSONObject data) throws Exception {
        mTexts = new ArrayList<>();
        mBoxes = new ArrayList<>();
        mInfos = new ArrayList<>();
        JSONArray texts = data.getJSONArray("ocr_texts");
        JSONArray boxes = data.getJSONArray("ocr_bboxes");
        // This check keeps getTexts().get(i) and getBoxes().get(i) describing the same region, and
        // a mismatch aborts the whole parse.
        if (texts.length() != boxes.length()) {
            throw new Exception("Boxes and texts size are not the same.");
        }
        for (int i = 0; i < texts.length(); i++) {
            mTexts.add(texts.getString(i));
            // This throws if a box string has fewer than four points or non-numeric coordinates,
            // so one bad box fails the entire constructor.
            OCRPoint point = new OCRPoint(boxes.getString(i));
            mBoxes.add(point);
        }
        JSONArray infos = data.getJSONArray("ocr_info");
        for( int index = 0; index < infos.length(); index ++) {
            JSONObject ocrInfo = infos.getJSONObject(index);
            // Unlike the required arrays above, optString lets a missing title or value pass
            // without throwing.
            OCRInfo info = new OCRInfo(ocrInfo.optString("title"), ocrInfo.optString("value"));
            mInfos.add(info);
        }
    }

    /**
     * The getters return the internal lists themselves, so a caller's edits change this object.
     */
    public List<OCRInfo> getInfo() {
        return mInfos;
    }

    public List<String> getTexts() {
        return mTexts;
    }

    public List<OCRPoint> getBoxes() {
        return mBoxes;
    }

    public static final Creator<OCRBoxes> CREATOR = new Creator<OCRBoxes>() {
        @Override
        public OCRBoxes createFromParcel(Parcel in) {
            return new OCRBoxes(in);
        }

        @Override
        public OCRBoxes[] newArray(int size) {
            return new OCRBoxes[size];
        }
    };

    protected OCRBoxes(Parcel in) {
        mInfos = new ArrayList<>();
        mTexts = new ArrayList<>();
        mBoxes = new ArrayList<>();
        in.readList(mInfos, OCRInfo.class.getClassLoader());
        in.readStringList(mTexts);
        in.readList(mBoxes, OCRPoint.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mInfos);
        dest.writeStringList(mTexts);
        dest.writeList(mBoxes);
    }

    public void setInfos(List<OCRInfo> mInfos) {
        this.mInfos = mInfos;
    }
}
