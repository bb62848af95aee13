package com.dalmenia.abv.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalmenia.abv.R;

/**
 * Asks which part of the binder to share as PDF: the whole binder (0), the current tab (1), the
 * current document (2), the current page (3) or the left page (4). Only the choices that the
 * hosting activity allows can be picked.
 */
public class BinderSaveChoiceDialogFragment extends DialogFragment {

	/**
	 * Implemented by the hosting activity.
	 */
	public interface ISaveChoiceListener {
		boolean isSaveChoiceAllowed(int choice);

		void onSelectedSaveChoice(int choice);
	}

	private ISaveChoiceListener m_listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_listener = (ISaveChoiceListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The choice index is the item's position in the array.
		ArrayAdapter<String> choices = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item,
				getResources().getStringArray(R.array.saveChoices)) {

			@Override
			public boolean isEnabled(int position) {
				return m_listener.isSaveChoiceAllowed(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setEnabled(isEnabled(position));
				return view;
			}
		};

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.shareTitle)
				.setAdapter(choices, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_listener.onSelectedSaveChoice(which);
					}
				})
				.create();
	}
}
