package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollaren.customappbuilder.ui.adapter.CustomPageViewListAdapter;
import com.sollaren.customappbuilder.ui.view.PageView;

/**
 * Table of contents of a form: lists the form's pages through the pager's own page list adapter
 * and jumps to the page tapped. The target fragment must implement Listener.
 */
public class FormTocDialogFragment extends BaseDialogFragment {

    public interface Listener {
        CustomPageViewListAdapter getPageViewListAdapter();

        void onPageSelected(int pageNumber);
    }

    public static FormTocDialogFragment newInstance() {
        return new FormTocDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Listener listener = (Listener) getTargetFragment();
        final CustomPageViewListAdapter adapter = listener.getPageViewListAdapter();

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        // Opens with the current page in view.
        listView.setSelection(adapter.getSelectedPosition());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PageView page = (PageView) adapter.getItem(position);
                listener.onPageSelected(page.getPageNumber());
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(listView);
        return builder.create();
    }
}
