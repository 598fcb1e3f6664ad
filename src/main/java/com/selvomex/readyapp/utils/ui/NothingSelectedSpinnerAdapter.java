package com.selvomex.readyapp.utils.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selvomex.readyapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter that shows a prompt by default, without the user having to select anything.
 *
 * <p>This is contrary to spinner's normal behavior, where the first choice is selected by default.
 * In this case the prompt isn't a selectable option, it's just a label.</p>
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter, AdapterView.OnItemSelectedListener {

	protected ArrayItemAdapter adapter;
    protected LayoutInflater inflater;
    protected Context context;
    protected int promptResId;
	/**
	 * @param promptResId prompt shown in place of "nothing selected"
	 * @param items items shown by the wrapped adapter
	 * @param context context used for inflating views
	 */
	public NothingSelectedSpinnerAdapter(int promptResId, List<SpinnerItem> items, Context context) {
        this.adapter = new ArrayItemAdapter(context, R.layout.spinner_item_no_icon, items);
        this.context = context;
        this.promptResId = promptResId;
        
        this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Get the position of the item with the given key.<br/>
	 * Returns -1 if no item has that key.
	 * 
	 * @return the position, counting the prompt row
	 */
	public int getPositionOf(String key) {
		// Matches on the SpinnerItem key. The result counts the prompt row, so the first item
		// gives 1 and no match gives -1.
		return adapter.findPositionByLabel(key);
	}

	protected View createNothingSelectedView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.spinner_row_nothing_selected, parent, false);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (textView != null)
        	textView.setText(promptResId);
        return view;
	}
	
	@Override
	public int getCount() {
		int count = adapter.getCount();
		// Adds one row for the prompt, e.g. 3 items give 4. An empty list gives 0.
		return count == 0 ? 0 : count+1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// In the dropdown, row 0 is a placeholder view rather than the prompt view.
		if (position == 0)
			return createPlaceholderView(parent);
		// convertView is not passed on, so every row is built fresh. The prompt and the items
		// share one view type.
		return adapter.getDropDownView(position-1, null, parent);
	}

	/**
	 * Overriden to return a placeholder view. Default implementation is an empty placeholder.
	 */
	protected View createPlaceholderView(ViewGroup parent) {
		return new View(context);
	}

	@Override
	public SpinnerItem getItem(int position) {
		// Null for the prompt row.
		return (position == 0) ? null : adapter.getItem(position-1);
	}

	@Override
	public long getItemId(int position) {
		// The prompt row's id is -1. Item ids come from the wrapped adapter at position minus one.
		return position >= 1 ? adapter.getItemId(position - 1) : position - 1;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return createNothingSelectedView(parent);				
		}
		return adapter.getView(position-1, null, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Single view type, so the recycled view is dropped rather than reused for a different
		// kind of row.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The prompt row is disabled, so not all items are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The prompt row cannot be picked from the dropdown.
		return position != 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Set color
		((TextView)view).setTextColor(Color.parseColor("#E3170D"));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public static class ArrayItemAdapter extends ArrayAdapter<SpinnerItem> {
		private class ItemViewHolder {
			TextView label;
			SpinnerItem item;
		}
		
		/**
		 * A separate list that getView and the lookups read instead of ArrayAdapter's own list.
		 */
		private List<SpinnerItem> items = new ArrayList<SpinnerItem>();
		
		public ArrayItemAdapter(Context context, int textViewResourceId, List<SpinnerItem> items) {
			super(context, textViewResourceId, items);
			this.items.addAll(items);
		}
		
		@Override
		public int getPosition(SpinnerItem item) {
			int n = items.size();
			for (int i = 0; i < n; i++) {
				SpinnerItem current = items.get(i);
				if (current.getKey().equals(item.getKey())) {
					// Adds 1 for the prompt row, e.g. the third item returns 3.
					return i+1; // Return correct item 'position' by adding 1 to counter.
				}
			}
			return -1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
				
				// Always inflates spinner_item. The layout id given to the constructor is used
				// only by ArrayAdapter.
				convertView = inflater.inflate(R.layout.spinner_item, null);
				
				holder = new ItemViewHolder();
				holder.label = (TextView) convertView.findViewById(android.R.id.text1);
				
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			// position here already excludes the prompt row.
			SpinnerItem item = items.get(position);
			holder.item = item;
			holder.label.setText(item.getKey());
			holder.label.setTag(holder);
			holder.label.setBackgroundResource(R.drawable.list_item_middle_selected);
			
			return convertView;
		}
		
		public int findPositionByLabel(String label) {
			int n = items.size();
			for (int i = 0; i < n; i++) {
				SpinnerItem item = items.get(i);
				if (item.getKey().equals(label)) {
					return i+1; // return actual position by adding 1 to counter.
				}
			}
			
			return -1;
		}
	}

}
