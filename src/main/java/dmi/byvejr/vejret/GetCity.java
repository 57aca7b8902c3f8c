/*
 * Reads a two-column asset file of semicolon-separated rows into a filterable list and returns the
 * tapped row to the caller as an activity result. onCreate loads the rows through readAsset and
 * wraps them in Row objects, whose text is what the ArrayAdapter shows and filters on. Each change
 * in the text field filters the adapter again. onListItemClick reads the row from the adapter's
 * filtered list, puts its fields in the result intent and finishes.
 */
package dmi.byvejr.vejret;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lists the asset named by the "csvfile" extra, postal codes or water-level stations, one
 * "key;value" row each. Typing filters the list; a picked row returns its key as enteredNumber
 * and city, and its value as enteredName.
 */
public class GetCity extends ListActivity {

    /**
     * Holds the filtered view of the rows; the positions passed to onListItemClick index this
     * filtered list, not the full one.
     */
    private ArrayAdapter<Row> adapter;

    /**
     * One asset row. The list shows and filters on "key value".
     */
    private static class Row {
        String key;
        String value;

        Row(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + " " + value;
        }
    }

    /**
     * Reads the asset's "key;value" rows. Rows without both fields are skipped; a missing asset
     * gives an empty list.
     */
    public static ArrayList<String[]> readAsset(Context context, String csvfile) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(csvfile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields past the second are ignored: a row "1000;Name;x" keeps "1000" and "Name",
                // while "1000;" splits to a single field, because split drops trailing empty
                // strings, and is skipped.
                String[] rowData = line.split(";");
                if (rowData.length >= 2) {
                    rows.add(new String[]{rowData[0], rowData[1]});
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rows;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.MyCustomTheme);
        setContentView(R.layout.get_city);

        ArrayList<Row> rows = new ArrayList<>();
        // Without the extra the list stays empty.
        String csvfile = getIntent().getStringExtra("csvfile");
        if (csvfile != null) {
            for (String[] rowData : readAsset(this, csvfile)) {
                rows.add(new Row(rowData[0], rowData[1]));
            }
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        setListAdapter(adapter);

        // The separate search button is hidden because the list is filtered on every keystroke.
        findViewById(R.id.city_search).setVisibility(View.GONE);
        EditText filter = findViewById(R.id.city_text);
        filter.setHint(R.string.city_filter_hint);
        filter.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // ArrayAdapter's filter runs off the UI thread and keeps rows whose text, or a
                // space-separated word of it, starts with the typed text, ignoring case, so "aar"
                // finds "8000 Aarhus C".
                adapter.getFilter().filter(s);
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Row row = adapter.getItem(position);
        Intent result = new Intent();
        // The key goes out under both enteredNumber and city, and the value under enteredName.
        result.putExtra("dmi.byvejr.vejret.enteredNumber", row.key);
        result.putExtra("dmi.byvejr.vejret.enteredName", row.value);
        result.putExtra("dmi.byvejr.vejret.city", row.key);
        setResult(RESULT_OK, result);
        finish();
    }
}
