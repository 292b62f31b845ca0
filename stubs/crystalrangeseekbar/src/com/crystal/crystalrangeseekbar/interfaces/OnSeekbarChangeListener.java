// Stand-in for the CrystalRangeSeekbar library, written for this app: value callback of CrystalSeekbar.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
