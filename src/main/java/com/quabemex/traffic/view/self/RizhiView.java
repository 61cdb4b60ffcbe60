/*
 * Draws a line chart of daily values from a map, with each key as an x label and each value as a
 * point scaled against the largest value. The Activity constructor reads screen metrics to place
 * the origin and point spacing, copies the map into parallel label and value lists, and builds the
 * paints. onDraw then draws three horizontal guide lines, the 0 and maximum labels, segments
 * joining neighbouring points, and markers on top. The attribute-set constructor leaves the lists
 * and paints unset.
 */
package com.quabemex.traffic.view.self;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RizhiView extends View {
	private String TAG = RizhiView.class.getSimpleName();
	/**
	 * 两个X 坐标的轴 的距离大小
	 */
	private int xScale = 90;
	private int yScale = 80;
	private Paint pXYCoor;
	private Paint pXYCoorLabel;
	private Paint pDanwei;
	private Paint pDataLine;

	private Paint pCircle;
	private Paint pKongxin;

	private ArrayList<String> xLabels;
	private ArrayList<Double> yLabels;

	public int xPoint;
	public int yPoint;

	public int xLength;
	public int yLength;

	private Double yLableMax = 0.0;

	private int xyFirstDis = 5;

	private int labelDisToCoor = 40;

	public static int microX = 55;
	public static int microY = 25;

	private float density;

	public RizhiView(Activity act, Map<String, Double> data) {
		super(act);

		// A null or empty map is rejected before any state is set.
		if (data == null || data.size() == 0) {
			throw new RuntimeException("data == null or data size == 0");
		}

		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wWidth = dm.widthPixels;
		int wHeight = dm.heightPixels;

		density = dm.density;
		// Points are spaced at a tenth of the screen width, so a width of 1080 px gives 108 px.
		xScale = (int) (wWidth * 0.1);

		xLabels = new ArrayList<String>();
		yLabels = new ArrayList<Double>();

		// Points follow the map's iteration order, so a LinkedHashMap keeps insertion order while
		// a HashMap gives no fixed order.
		Set<String> keys = data.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			Double value = data.get(key);

			xLabels.add(key);
			yLabels.add(value);

			// The maximum starts at 0.0, so if every value is zero or negative it stays 0, and a
			// null value fails here on unboxing.
			if (value > yLableMax) {
				yLableMax = value;
			}
		}

		// On a 1080x1920 screen the origin sits at (162, 384), and yLength is 364, which puts the
		// top line at y 20.
		this.xPoint = (int) (wWidth * 0.15);
		this.yPoint = (int) (wHeight * 0.2);

		// This length carries the guide lines past any screen edge.
		this.xLength = 10000;
		this.yLength = this.yPoint - 20;

		initPaint();
	}

	public RizhiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initPaint() {
		pXYCoor = paintFacLine(Color.parseColor("#dcdcdc"), 2);
		pXYCoorLabel = paintFacText(Color.BLACK, 24, null);

		pDataLine = paintFacLine(Color.parseColor("#0096ff"), 2);

		// The unit label is sized by density, so it keeps the same physical size, while the axis
		// labels use a fixed 24 px.
		pDanwei = paintFacText(Color.parseColor("#555555"), 12 * density, null);

		pCircle = new Paint();
		pCircle.setColor(Color.parseColor("#0096ff"));
		pCircle.setAntiAlias(true);

		pKongxin = new Paint();
		pKongxin.setColor(Color.parseColor("#ffffff"));
		pKongxin.setAntiAlias(true);
	}

	private Paint paintFacText(int color, float size, Typeface textFace) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTypeface(textFace);
		return paint;
	}

	private Paint paintFacLine(int color, int size) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(size);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/* ----------------0---------------- */
		canvas.drawText("0.0", xPoint - labelDisToCoor - 20, yPoint, pXYCoorLabel);
		/* ----------------最大值---------------- */
		canvas.drawText(String.valueOf(yLableMax), xPoint - labelDisToCoor - 20, yPoint - yLength,
				pXYCoorLabel);

		canvas.drawLine(xPoint, yPoint, xPoint + xLength, yPoint, pXYCoor);
		// The middle guide sits halfway up: with yPoint 384 and yLength 364 it is drawn at y 202.
		canvas.drawLine(xPoint, yLength / 2 + yPoint - yLength, xPoint + xLength, yLength / 2 + yPoint - yLength, pXYCoor);

		canvas.drawLine(xPoint, yPoint - yLength, xPoint + xLength,
				yPoint - yLength, pXYCoor);

		for (int i = 0; i < xLabels.size(); i++) {

			canvas.drawText(xLabels.get(i), xPoint + xScale * i, yPoint
					+ labelDisToCoor, pXYCoorLabel);
			
			
			Double value = yLabels.get(i);
			
			// A maximum of 0 maps every point to the baseline rather than dividing by zero.
			double yPer = yLableMax == 0 ? 0 : value / yLableMax;
			
			float curXCoor = xPoint + xScale * i;
			// Screen y grows downward, so a value of 2.5 against a maximum of 5 is drawn at 384 -
			// 182 = 202.
			float curYCoor = (float) (yPoint - yLength * yPer);
			if (i >= 1) {

				Double preText = yLabels.get(i - 1);
				
				double preYPer = yLableMax == 0 ? 0 : preText / yLableMax;
				
				float preXCoor = xPoint + (i - 1) * xScale;
				float preYCoor = (float) (yPoint - yLength * preYPer);

				canvas.drawLine(preXCoor, preYCoor, curXCoor, curYCoor, pDataLine);
			}
		}

		/* --------绘制实点------------------- */
		for (int i = 0; i < xLabels.size(); i++) {
			Double value = yLabels.get(i);
			
			double yPer = yLableMax == 0 ? 0 : value / yLableMax;
			
			float curXCoor = xPoint + xScale * i;
			float curYCoor = (float) (yPoint - yLength * yPer);
			
			// Markers come after all segments so they cover the line ends; each point but the last
			// is a blue ring with a white centre, and the last is solid.
			if (i != xLabels.size() - 1) {
				canvas.drawCircle(curXCoor, curYCoor, 10, pDataLine);
				canvas.drawCircle(curXCoor, curYCoor, 9, pKongxin);
			} else if (i == xLabels.size() - 1) {
				/* --------实点------------------- */
				canvas.drawCircle(curXCoor, curYCoor, 10, pCircle);
			}
		}

		// The unit label sits left of the origin, level with the x labels.
		canvas.drawText("MB/日", xPoint - 40 * density, yPoint + labelDisToCoor, pDanwei);
	}

}
