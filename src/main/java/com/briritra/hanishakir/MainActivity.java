/*
 * Builds a plain ListView in code from launcher_titles and, on a click, starts the activity whose
 * full class name sits at the same position in launcher_classes. The two arrays must stay
 * parallel, because a row beyond the end of launcher_classes throws on click. Each name must be an
 * activity of this package that the manifest declares.
 */
package com.briritra.hanishakir;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the chosen one. Every screen
 * names this class as its parent (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row starts the screen that launcher_classes names at its position, so the list is data alone.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_classes)[position]));
    }
}
