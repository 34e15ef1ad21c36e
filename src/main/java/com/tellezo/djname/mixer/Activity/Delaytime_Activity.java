/*
 * Lists fixed silence-gap lengths and lets the user pick one. A tap writes the label and a cache
 * path into MainActivity's static fields. If the clip is not yet cached, it clears the hidden
 * .Silence folder under external storage and copies the matching raw resource there. It then saves
 * the row index in Const.delaypos and closes the screen. The adapter reads names, silenceClips and
 * Const.delaypos to draw each row and its tick.
 */
package com.tellezo.djname.mixer.Activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Delaytime_Activity extends AppCompatActivity {


    RecyclerView musicFilesRV;
    RelativeLayout fab;
    TextView next,heading;
    File file;
    RecycleAdapter adapter;
    RelativeLayout back;
    /**
     * names and silenceClips are paired by index, so both arrays must keep the same length and order;
     * the list shows silenceClips.length rows and labels each with names[i].
     */
    public static String names[]={"2 Seconds","5 Seconds","10 Seconds","15 Seconds","20 Seconds","30 Seconds","60 Seconds"};

    public static int silenceClips[]={  R.raw.d2,R.raw.d5,R.raw.d10,R.raw.d15,R.raw.d20,R.raw.d30,R.raw.d60};



    @SuppressLint({"WrongConstant","RestrictedApi"})
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_files);




        musicFilesRV = findViewById(R.id.musicListRV);
        fab = findViewById(R.id.fab);
        next = findViewById(R.id.nextTV);
        back=findViewById(R.id.back);
        heading=findViewById(R.id.heading);
        heading.setText(R.string.delaytime_name);
        adapter = new RecycleAdapter();
        // The shared activity_music_files layout also holds the fab; it is hidden here because the
        // rows come only from silenceClips.
        fab.setVisibility(View.GONE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        // The row count is fixed by silenceClips.length, so the RecyclerView's own size never
        // depends on adapter content.
        musicFilesRV.setHasFixedSize(true);
        musicFilesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicFilesRV.setAdapter(adapter);




    }

    /**
     * Copies a raw resource to path in 1 KB chunks. An id of 0 is skipped and writes no file. Both
     * streams are closed here.
     */
    private void CopyRAWtoSDCard(int id, String path) throws IOException {
        byte[] buff = new byte[1024];
        if (id != 0) {
            InputStream in = getResources().openRawResource(id);
            FileOutputStream out = null;
            int read = 0;

            try {
                out = new FileOutputStream(path);
                // read returns -1 at end of stream, which ends the loop, and each pass writes only
                // the bytes actually read; a 2500-byte clip is written as 1024 + 1024 + 452.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }

            } finally {

                // The finally closes the input even when opening or writing the output throws; out
                // stays null if FileOutputStream failed to open.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
    }



    /**
     * Deletes each entry listed directly inside path, without recursing, and keeps the folder
     * itself; a non-empty subfolder stays because File.delete fails on it, and a plain file path
     * is left alone.
     */
    private void deleteDirectory(File path)
    {
        if( path.isDirectory() )
        {
            for ( String child : path.list())
            {
                new File(path, child).delete();

            }
        }
    }



    private class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.ItemRowHolder> {


        @NonNull
        @Override
        public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_items, null));
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onBindViewHolder(@NonNull ItemRowHolder holder, @SuppressLint("RecyclerView") final int i) {

            holder.tv.setText(names[i]);

            // Only the row whose index equals Const.delaypos shows the tick; the else branch
            // matters because holders are reused, and a recycled row would otherwise keep the tick
            // from its earlier position.
            if(Const.delaypos==i){
                holder.ticked.setVisibility(View.VISIBLE);
            }
            else{
                holder.ticked.setVisibility(View.GONE);
            }

            holder.tvLay.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {
                    // The cache name is the raw resource id plus .mp3, giving <external
                    // storage>/<app_name>/.Silence/<id>.mp3; it is set before the existence check
                    // so MainActivity gets it even when no copy is needed.
                    MainActivity.silencePath = Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+".Silence"+ File.separator+silenceClips[i]+".mp3";

                    MainActivity.delayfileName=names[i];
                // A clip already cached at that path is reused, with nothing deleted or copied.
                if(!checkPathAvailability(MainActivity.silencePath)) {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                    // The app folder is made first because mkdir creates only the last path level,
                    // so the .Silence folder below it would not be created without it.
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)+"/"+".Silence");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    if (folder.exists()) {
                        // Earlier clips are wiped before the copy, so choosing another length
                        // replaces the cached clip instead of adding to it.
                        deleteDirectory(folder);
                    }


                    String silencefilename = silenceClips[i] + ".mp3";


                    // A failed copy leaves no gap selected, and no partial file kept as cache.
                    try {
                        CopyRAWtoSDCard(silenceClips[i],folder.getAbsolutePath() + File.separator + silencefilename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        new File(MainActivity.silencePath).delete();
                        MainActivity.silencePath = null;
                        MainActivity.delayfileName = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }




                    // finish only schedules the close, so the next two lines still run: the index
                    // is saved in Const.delaypos and the rows redraw their ticks.
                    finish();
                    Const.delaypos=i;
                    adapter.notifyDataSetChanged();
                }

                private boolean checkPathAvailability(String path)
                {
                    File f = new File(path);
                    return f.exists();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Row count comes from silenceClips, and names is indexed with the same i.
            return silenceClips.length;
        }

        /**
         * Looks up the row's views once per holder so binding can reuse them.
         */
        class ItemRowHolder extends RecyclerView.ViewHolder {
            TextView tv;

            RelativeLayout tvLay,more,playPause;
            ImageView ticked;

            public ItemRowHolder(View itemView) {
                super(itemView);

                tvLay= itemView.findViewById(R.id.rel);

                playPause = itemView.findViewById(R.id.playPause);
                tv = itemView.findViewById(R.id.pretv);
                more = itemView.findViewById(R.id.more);
                ticked = itemView.findViewById(R.id.ticked);

            }
        }
    }


}
