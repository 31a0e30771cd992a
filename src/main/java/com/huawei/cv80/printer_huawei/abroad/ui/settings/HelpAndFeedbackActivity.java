/*
 * Shows the help screen as a vertical, divided list backed by a HelpGuideAdapter. onCreate
 * inflates the layout, wires the toolbar's navigation icon to onBackPressed and then builds the
 * list. Going back runs the default handling first and then plays the slide-from-left transition.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.HelpGuideAdapter;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.ListDividerDecoration;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;

public class HelpAndFeedbackActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * The adapter is created at construction and needs no context. It is attached once the
     * RecyclerView exists in initRecyclerView.
     */
    private HelpGuideAdapter adapter = new HelpGuideAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(view-> onBackPressed());

        initRecyclerView();
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = findViewById(R.id.recycleView);
        // The divider uses the RecyclerView's own context and the vertical orientation, matching
        // the LinearLayoutManager, which is vertical by default. So lines are drawn between rows,
        // not between columns.
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }

}
