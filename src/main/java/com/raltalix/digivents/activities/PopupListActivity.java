/*
 * Builds a list of the ListItem values passed in the "items" extra and shows it in a dialog-styled
 * window, titled by the "title" resource id. A tap returns the tapped ListItem and closes the
 * window.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A pick list shown as a dialog: the "items" (ListItem) under the string resource "title"; the
 * chosen one goes back as "data" with RESULT_OK.
 */
public class PopupListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the window is built as a dialog.
		setTheme(android.R.style.Theme_Material_Light_Dialog);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_popup_list);
		setTitle(getIntent().getIntExtra("title", R.string.app_name));

		// The "items" extra is required; the loop below reads it with no null check.
		final ArrayList<ListItem> items = getIntent().getParcelableArrayListExtra("items");
		List<String> values = new ArrayList<String>();
		for (ListItem i : items) values.add(i.getValue());

		ListView lv = (ListView) findViewById(R.id.lvList);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.com_raltalix_simple_row_layout, R.id.tvSimpleDescrizione, values));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows were added in the order of items, so position indexes the same ListItem.
				setResult(RESULT_OK, new Intent().putExtra("data", items.get(position)));
				finish();
			}
		});
	}
}
