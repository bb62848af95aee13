/*
 * Feeds an expandable navigation drawer from one binder. Group 0 stands for the table of contents
 * and has exactly one child, taken from getTOC. Each later group maps to the tab at index
 * groupPosition minus one and lists that tab's documents. For example, a binder with three tabs
 * gives four groups, and group 2 shows tab index 1. Group and child views are inflated anew on
 * every call, and convertView is never reused.
 */
package com.dalmenia.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmenia.abv.AppUtil;
import com.dalmenia.abv.R;
import com.dalmenia.abv.activities.BinderViewerActivity;
import com.dalmenia.abv.models.IBinder;
import com.dalmenia.abv.models.IDocument;
import com.dalmenia.abv.models.ITab;

public class DrawerAdapter extends BaseExpandableListAdapter {

	public Activity m_activity;
	public LayoutInflater m_inflater;

	private final IBinder m_binder;

	public DrawerAdapter(Activity act, IBinder binder) {
		super();
		m_activity = act;
		m_binder = binder;
		m_inflater = act.getLayoutInflater();
	}

	// Group 0 holds the table of contents; the other groups are the binder's tabs
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			return m_binder.getTOC();
		}
		return m_binder.getTabs().get(groupPosition - 1).getDocuments()
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group reports id 0, which is consistent with hasStableIds returning
		// false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		IDocument doc = (IDocument) getChild(groupPosition, childPosition);
		View convertedView = null;

		// Tab documents get a title and the page where the document starts. The table of contents
		// entry uses its own fixed layout with nothing filled in.
		if (groupPosition != 0) {
			convertedView = m_inflater.inflate(R.layout.drawer_doc_item,
					parent, false);
			TextView text = (TextView) convertedView
					.findViewById(R.id.navigationDrawerItem);
			TextView page = (TextView) convertedView
					.findViewById(R.id.navigationDrawerPage);

			text.setTextColor(Color.WHITE);
			text.setText(doc.getTitle());
			// Long titles are cut to a single line that ends in an ellipsis.
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setSingleLine(true);

			page.setTextColor(Color.WHITE);
			// The int returned by getStartPageCount for this document is shown as plain decimal
			// text.
			page.setText(Integer.toString(m_binder.getStartPageCount(doc)));
		} else {
			convertedView = m_inflater.inflate(R.layout.drawer_contents_item,
					parent, false);
		}
		// Both kinds of child share the grey background.
		convertedView.setBackgroundResource(R.color.grey);
		return convertedView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			// The table of contents group always holds exactly one entry.
			return 1;
		}
		return m_binder.getTabs().get(groupPosition - 1).getDocuments().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return m_binder.getTabs().get(groupPosition - 1);
	}

	@Override
	public int getGroupCount() {
		return (1 + m_binder.getTabs().size());
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View convertedView = m_inflater.inflate(R.layout.drawer_doclist_group,
				parent, false);
		if (groupPosition == 0) {
			// For group 0 the inflated view is replaced by an empty FrameLayout, so the table of
			// contents group has no visible header.
			convertedView = new FrameLayout(m_activity);
		}
		if (groupPosition != 0) {
			CheckedTextView txt = (CheckedTextView) convertedView;
			ITab tab = (ITab) getGroup(groupPosition);
			int bgcolor = tab.getColor();
			txt.setBackgroundColor(bgcolor);
			// Text is white on tab colors whose brightness falls below the viewer's threshold and
			// black otherwise, so the title stays readable on any tab color.
			int textColor = (AppUtil.brightness(bgcolor) < BinderViewerActivity.TEXTCOLORTHRESHOLD) ? Color.WHITE
					: Color.BLACK;
			txt.setTextColor(textColor);
			txt.setText(tab.getTitle());
			txt.setEllipsize(TextUtils.TruncateAt.END);
			txt.setSingleLine(true);
			// The checked state follows whether the group is expanded.
			txt.setChecked(isExpanded);
		}
		return convertedView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, including the table of contents entry.
		return true;
	}

}
