// Stand-in for the chips input library com.materialchips, which Maven Central does not serve:
// a plain chip.
package com.materialchips.model;

public class Chip implements ChipInterface {
    private final Object mId;
    private final String mLabel;
    private final String mInfo;

    public Chip(Object id, String label, String info) {
        mId = id;
        mLabel = label;
        mInfo = info;
    }

    @Override
    public Object getId() {
        return mId;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getInfo() {
        return mInfo;
    }
}
