/*
 * Shows one category's items in a vertical list. The adapter is built over the still-empty
 * moreLists, and the fetch task later fills that same list and notifies the adapter.
 */
package com.beldevio.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists the retrieve_main.php items of the category "catID", with FragmentHappenings' adapter and
 * fetch task.
 */
public class ActivityMoreList extends AppCompatActivity {
    private ArrayList<FragmentMain.CustomArrayList> moreLists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_content_list);

        RecyclerView moreRecyclerView = findViewById(R.id.content_list);
        FragmentHappenings.ContentAdapter moreAdapter = new FragmentHappenings.ContentAdapter(moreLists);
        moreRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        moreRecyclerView.setAdapter(moreAdapter);

        // If "catID" is absent the extra is null, so the task falls back to the first category and
        // leaves the title unchanged.
        new FragmentHappenings.retrieveContentAsync(this, getIntent().getStringExtra("catID"), moreLists, moreAdapter).execute();
    }
}
