package com.selvomex.readyapp.utils.ui;

/**
 * Implementation of single element in a {@link NothingSelectedSpinnerAdapter}
 * @param <T> The type for the value
 */
public class SpinnerItem<T> {
	private String key;
	private T value;
	
	/**
	 * Initialize new spinner item
	 * @param key The string to populate the spinner with
	 * @param value The value to identify the item with
	 */
	public SpinnerItem(String key, T value) {
		this.key = key;
		this.value = value;
	}
	
	/**
	 * 
	 * @return This item's key
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * 
	 * @return This item's value
	 */
	public T getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return getKey();
	}
}
