/*
 * A small stand-in for the horizontal list view library that no package registry serves.
 * A HorizontalScrollView holding one horizontal row whose children come from a ListAdapter;
 * the row is rebuilt on every notifyDataSetChanged, and an old child is passed back as
 * convertView to the adapter for a position of the same view type.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HListView extends HorizontalScrollView {

	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	// The view type each child of mRow was made for, in the same order as the children.
	private final List<Integer> mChildTypes = new ArrayList<Integer>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows the adapter's items in a row; null detaches the current adapter and empties the row. */
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		rebuild();
	}

	private void rebuild() {
		int typeCount = mAdapter == null ? 0 : mAdapter.getViewTypeCount();
		List<LinkedList<View>> scrap = new ArrayList<LinkedList<View>>();
		for (int t = 0; t < typeCount; t++) {
			scrap.add(new LinkedList<View>());
		}
		for (int i = 0; i < mRow.getChildCount(); i++) {
			int type = mChildTypes.get(i);
			if (type >= 0 && type < typeCount) {
				scrap.get(type).add(mRow.getChildAt(i));
			}
		}
		mRow.removeAllViews();
		mChildTypes.clear();
		if (mAdapter == null) {
			return;
		}
		for (int position = 0; position < mAdapter.getCount(); position++) {
			int type = mAdapter.getItemViewType(position);
			View convertView = null;
			if (type >= 0 && type < typeCount && !scrap.get(type).isEmpty()) {
				convertView = scrap.get(type).removeFirst();
			}
			View child = mAdapter.getView(position, convertView, mRow);
			mRow.addView(child);
			mChildTypes.add(type);
		}
	}
}
