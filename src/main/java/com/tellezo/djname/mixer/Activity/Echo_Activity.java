/*
 * Picks one echo setting from a list, chosen by the "pp" intent extra: 1 in-gain, 2 out-gain, 3
 * delay, anything else decay. Gains and decay offer 0.1 to 0.9, and delay offers 100 to 1900 in
 * steps of 10. Each row shows its value as text and is ticked when that text equals the matching
 * Const string. A tap writes the text into that Const field and closes the screen.
 */
package com.tellezo.djname.mixer.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.audiomerger.Const;

import java.util.ArrayList;

public class Echo_Activity extends AppCompatActivity
{
    RecyclerView recyclerView;
    EchoParamsAdapter echoParamsAdapter;
    ArrayList<String> delays = new ArrayList<>();
    ArrayList<Double> factors = new ArrayList<Double>();
    RelativeLayout back;
    TextView headingMain;
    /**
     * Holds the "pp" extra; it decides the heading, which list the adapter shows and which Const
     * field a tap writes.
     */
    int editedParam=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo);
        recyclerView=findViewById(R.id.recyclerView);
        back=findViewById(R.id.back);
        headingMain=findViewById(R.id.headingMain);

        // Added as literals, so String.valueOf gives exact text such as "0.3", which is the form
        // the tick check compares with Const.
        factors.add(0.1);
        factors.add(0.2);
        factors.add(0.3);
        factors.add(0.4);
        factors.add(0.5);
        factors.add(0.6);
        factors.add(0.7);
        factors.add(0.8);
        factors.add(0.9);

        // Yields 181 strings, "100", "110" up to "1900", since (1900 - 100) / 10 + 1 = 181.
        for(int i=100;i<=1900;i+=10)
        {
            delays.add(i+"");
        }

        // Defaults to -1 when the caller passes no "pp" extra; this heading chain treats every
        // value but 1, 2 and 3 as decay.
        editedParam = getIntent().getIntExtra("pp",-1);
        if(editedParam==1){
            headingMain.setText(getString(R.string.in_gain));
        }
        else if(editedParam==2){
            headingMain.setText(getString(R.string.out_gain));
        }
        else if(editedParam==3)
        {
            headingMain.setText(getString(R.string.delay));
        }
        else {
            headingMain.setText(getString(R.string.decay));
        }

        echoParamsAdapter = new EchoParamsAdapter();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(echoParamsAdapter);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private class EchoParamsAdapter extends RecyclerView.Adapter<EchoParamsAdapter.ItemRowHolder> {

        @NonNull
        @Override
        public EchoParamsAdapter.ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_items, null));
        }

        @SuppressLint({"WrongConstant", "NewApi"})
        @Override
        public void onBindViewHolder(@NonNull ItemRowHolder holder, @SuppressLint("RecyclerView") final int i) {


            // Gains and decay use factors; delay (3) and any unknown mode use delays. getItemCount
            // must apply this same split, or get(i) goes out of range.
            if(editedParam==1 || editedParam==2 || editedParam==4){
                holder.tv.setText(String.valueOf(factors.get(i)));
            }
            else {
                holder.tv.setText(delays.get(i));
            }

            if(editedParam==1){
                // Ticks match by text, so Const.inGain must hold exactly the string the row shows,
                // for example "0.5", not "0.50".
                if(Const.inGain.equals(holder.tv.getText().toString())){
                    holder.ticked.setVisibility(View.VISIBLE);
                }
                else{
                    holder.ticked.setVisibility(View.GONE);
                }

            }
            else if(editedParam==2){
                if(Const.outGain.equals(holder.tv.getText().toString())){
                    holder.ticked.setVisibility(View.VISIBLE);
                }
                else{
                    holder.ticked.setVisibility(View.GONE);
                }
            }
            else if(editedParam==3){
                if(Const.delays.equals(holder.tv.getText().toString())){
                    holder.ticked.setVisibility(View.VISIBLE);
                }
                else{
                    holder.ticked.setVisibility(View.GONE);
                }
            }
            else{
                if(Const.decays.equals(holder.tv.getText().toString())){
                    holder.ticked.setVisibility(View.VISIBLE);
                }
                else{
                    holder.ticked.setVisibility(View.GONE);
                }
            }


            // The shown text, not a number, is stored, so the Const field keeps the same string
            // format the tick check compares later; each branch then closes the screen.
            holder.tvLay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(editedParam==1){
                        Const.inGain=holder.tv.getText().toString();
                        finish();
                    }
                    else if(editedParam==2){
                        Const.outGain=holder.tv.getText().toString();
                        finish();
                    }
                    else if(editedParam==3){
                        Const.delays=holder.tv.getText().toString();
                        finish();
                    }
                    else
                    {
                        Const.decays=holder.tv.getText().toString();
                        finish();

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Uses the same split as onBindViewHolder, so the count always matches the list that
            // get(i) reads.
            if (editedParam==1 || editedParam==2 || editedParam==4){
                return factors.size();
            }
            return delays.size();
        }

        class ItemRowHolder extends RecyclerView.ViewHolder
        {
            TextView tv;
            ImageView img,ticked;
            RelativeLayout playPause,tvLay;

            @SuppressLint("WrongConstant")
            public ItemRowHolder(View itemView)
            {
                super(itemView);

                tvLay= itemView.findViewById(R.id.rel);
                playPause = itemView.findViewById(R.id.playPause);
                tv = itemView.findViewById(R.id.pretv);
                ticked=itemView.findViewById(R.id.ticked);
                img=itemView.findViewById(R.id.img);

                // The row layout's image is hidden, leaving only the value text and tick.
                img.setVisibility(View.GONE);

            }
        }
    }

}
