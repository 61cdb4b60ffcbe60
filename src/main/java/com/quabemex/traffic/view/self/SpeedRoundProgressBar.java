package com.quabemex.traffic.view.self;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 测速表盘: the RoundProgressBar drawn as a 270 degree dial that opens at the bottom. Readings
 * past the dial's end (up to 133) stop at full.
 */
public class SpeedRoundProgressBar extends RoundProgressBar {

	public SpeedRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		startAngle = 135;
		sweepAngle = 270;
	}
}
