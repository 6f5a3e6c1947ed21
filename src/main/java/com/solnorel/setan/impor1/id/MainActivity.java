/*
 * Shows the names from R.array.sections as a plain list and opens the screen at the tapped
 * position, or runs the market link for any position past SECTIONS.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's sections and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** The screens behind R.array.sections; the last entry, the market link, has none. */
    static final Class<?>[] SECTIONS = {Html101803.class, Audio376407.class, Audio376408.class,
            Audio376409.class, Audio376410.class, Audio376411.class, Audio376412.class,
            Audio376413.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built in code, so this activity needs no layout resource.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.sections)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index SECTIONS directly, so its order must match R.array.sections: with eight
        // classes, position 7 opens Audio376413 and position 8 takes the market branch.
        if (position < SECTIONS.length) {
            startActivity(new Intent(this, SECTIONS[position]));
        } else {
            new Market269838().runIntent(this);
        }
    }
}
