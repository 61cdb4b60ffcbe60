/*
 * Serves an array's items to a wheel, showing each item as its toString().
 */
package com.quabemex.traffic.traffic.adapter;

/**
 * WheelAdapter over an array; each item shows as its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indexes return null, and WheelView skips null rows when it draws past
		// either end.
		if (index < 0 || index >= items.length) return null;
		return items[index].toString();
	}

	@Override
	public int getMaximumLength() {
		// Counts the characters of each toString(); an empty array gives 0.
		int max = 0;
		for (T item : items) max = Math.max(max, item.toString().length());
		return max;
	}
}
