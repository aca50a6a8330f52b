// Stand-in for the chips input library com.materialchips, which Maven Central does not serve:
// one chip: the caller's object (id), the text shown and an optional extra line.
package com.materialchips.model;

public interface ChipInterface {
    Object getId();

    String getLabel();

    String getInfo();
}
