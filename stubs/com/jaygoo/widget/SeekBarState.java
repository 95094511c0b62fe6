// Stand-in for the RangeSeekBar library (com.jaygoo.widget): the value of one thumb and its label.
package com.jaygoo.widget;

public class SeekBarState {
    public String indicatorText;
    public float value;
}
