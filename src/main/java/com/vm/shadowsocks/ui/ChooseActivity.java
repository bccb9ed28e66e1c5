/*
 * Shows the server-location screen: a toolbar whose up arrow closes the screen, and a vertical
 * list fed by ChooseRecylerAdapter. Tapping a row writes its index into MySSProfile.choose and
 * closes the activity, so the choice reaches other screens only through that static field.
 * findview must run before both init methods, because they use the fields it fills.
 */
package com.vm.shadowsocks.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vm.shadowsocks.ChooseRecylerAdapter;
import com.vm.shadowsocks.DividerItemDecoration;
import com.vm.shadowsocks.MySSProfile;
import com.vm.shadowsocks.R;

public class ChooseActivity extends AppCompatActivity{
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ChooseRecylerAdapter chooseRecylerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        findview();
        init_toolbar();
        init_RecyclerView();
    }
    private void init_toolbar(){
        toolbar.setTitle("Server Location");
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here because setSupportActionBar ran just
        // before.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void init_RecyclerView(){
        chooseRecylerAdapter=new ChooseRecylerAdapter(getApplicationContext());
        chooseRecylerAdapter.setOnItemClickListener(new ChooseRecylerAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                // finish only schedules the close, so the assignment below still runs;
                // MyMainActivity.onStart later reads choose to update its menu icon.
                finish();
                MySSProfile.choose=postion;
            }
        });
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Draws a divider line between the vertical rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(chooseRecylerAdapter);
    }
    private void findview(){
        toolbar=(Toolbar)findViewById(R.id.choose_toolbar);
        recyclerView=(RecyclerView)findViewById(R.id.Rec_choose);
    }
}
