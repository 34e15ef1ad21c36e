/*
 * Lets the user pick the first mix track and hands the choice back through the static
 * MainActivity.music1Path and music1FileName before closing. The track is either one of the
 * bundled raw tracks listed by row index or any audio file chosen in the system picker. Tapping a
 * row caches that raw track under the app folder's .Ringtones directory, and Const.musicfilepos
 * remembers which row shows the tick. The picker route starts ACTION_GET_CONTENT with request code
 * 1, and onActivityResult turns the returned Uri into a file path with PathUtil. Row 0, None,
 * clears both statics.
 */
package com.tellezo.djname.mixer.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import com.tellezo.djname.mixer.audiomerger.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MusicFiles_Activity extends AppCompatActivity {
    RecyclerView musicFilesRV;
    RecycleAdapter adapter;
    RelativeLayout fab;
    TextView next;
    File file;
    Uri songURI;
    /**
     * Display names for the rows. Index i here pairs with mSongs[i], so both arrays must keep the
     * same length and order; getItemCount reads mSongs.length.
     */
    public static String[] names = new String[]{"None", "Beat Remix", "Disco Mix", "Disco Track", "DJ Effect", "DJ Hakki", "DJ Rock", "DJ Snake", "DJ Techno",
            "DJ Tiesto", "Naagin", "Party Effect", "Party Hiphop", "Party Mix", "Party Remix", "Party Tone", "Shenai", "Usher"};
    /**
     * Raw resource ids in row order. The leading 0 stands for None, which CopyRAWtoSDCard skips,
     * and each id becomes the cached file's name, as in <id>.mp3.
     */
    int[] mSongs =
            {
                0,
                    R.raw.beatremix,
                    R.raw.discomix,
                    R.raw.discotrack,
                    R.raw.djeffect,
                    R.raw.djhakki,
                    R.raw.djrock,
                    R.raw.djsnake,
                    R.raw.djtechno,
                    R.raw.djtiesto,
                    R.raw.nagin,
                    R.raw.partyeffect,
                    R.raw.partyhiphop,
                    R.raw.partymix,
                    R.raw.partyremix,
                    R.raw.partytone,
                    R.raw.shenai,
                    R.raw.usher

        };
    RelativeLayout back;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_files);


        musicFilesRV = findViewById(R.id.musicListRV);
        fab = findViewById(R.id.fab);
        next = findViewById(R.id.nextTV);
        back = findViewById(R.id.back);
        adapter = new RecycleAdapter();


        // The add button opens the system picker for any audio type; request code 1 is the code
        // onActivityResult checks for.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setType("audio/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, 1);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        musicFilesRV.setHasFixedSize(true);
        musicFilesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicFilesRV.setAdapter(adapter);
    }



    /**
     * Streams a raw resource to the given path in 1 KB chunks, overwriting any existing file; both
     * streams are closed here.
     */
    private void CopyRAWtoSDCard(int id, String path) throws IOException {
        // id 0 belongs to the "None" entry, which has no raw resource
        if (id == 0) {
            return;
        }
        InputStream in = getResources().openRawResource(id);
        FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                byte[] buff = new byte[1024];
                int read = 0;
                // read returns -1 at end of stream, which ends the loop, and only the bytes each
                // call filled are written.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }



            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a completed picker request is handled; a cancel or any other request goes straight
        // to super.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            songURI = resultData.getData();
            Ringtone ringTone = RingtoneManager.getRingtone(this, songURI);
            ringTone.getTitle(MusicFiles_Activity.this);
            try {
                // If PathUtil throws, music1Path is cleared; the substring below then throws and the
                // outer catch keeps the activity open.
                try {
                    MainActivity.music1Path = PathUtil.getPath(getApplicationContext(), resultData.getData());
                } catch (Throwable t) {
                    t.printStackTrace();
                    MainActivity.music1Path = null;
                }
                // Keeps the text after the last slash, so /storage/emulated/0/Music/song.mp3 gives
                // song.mp3; with no slash lastIndexOf is -1, so +1 keeps the whole string. finish
                // is reached only when this succeeds.
                MainActivity.music1FileName = MainActivity.music1Path.substring(MainActivity.music1Path.lastIndexOf("/") + 1);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);

    }

    /**
     * Deletes each direct child entry of dir and leaves dir itself in place, so the .Ringtones
     * cache is emptied before a new copy.
     */
    private void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                File f = new File(dir, aChildren);
                f.delete();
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
        public void onBindViewHolder(@NonNull final MusicFiles_Activity.RecycleAdapter.ItemRowHolder holder, @SuppressLint("RecyclerView") final int position) {

            holder.tv.setText(names[position]);
            // Only the row stored in Const.musicfilepos shows the tick. notifyDataSetChanged after
            // a tap rebinds every row, so the tick moves to the new choice.
            if (Const.musicfilepos == position) {
                holder.ticked.setVisibility(View.VISIBLE);
            } else {
                holder.ticked.setVisibility(View.GONE);
            }

            holder.tvLay.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // The cache path is built from the resource id, giving
                    // <storage>/<app_name>/.Ringtones/<id>.mp3. It is set before any copying, so
                    // MainActivity gets it even when the file already exists.
                    MainActivity.music1Path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/.Ringtones" + File.separator + mSongs[position] + ".mp3";
                    MainActivity.music1FileName = names[position];
                    // A copy cached by an earlier tap on this row is reused as is. Only a missing
                    // file leads to folder creation, cleanup and copying.
                    if (!checkPathAvailability(MainActivity.music1Path)) {
                        File appFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                        // mkdir creates one level only, so the app folder has to exist before
                        // .Ringtones can be made inside it.
                        if (!appFolder.exists()) {
                            appFolder.mkdir();
                        }

                        File ringtonesFolder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/.Ringtones");
                        if (!ringtonesFolder.exists()) {
                            ringtonesFolder.mkdir();
                        }
                        // Emptying the folder before the copy drops any track cached for another
                        // row, so only the chosen one stays.
                        if (ringtonesFolder.exists()) {
                            deleteDirectory(ringtonesFolder);
                        }

                        String mySongName = mSongs[position] + ".mp3";
                        try {
                            CopyRAWtoSDCard(mSongs[position], ringtonesFolder.getAbsolutePath() + File.separator + mySongName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A track that could not be copied is not selected, nor kept as cache.
                            new File(MainActivity.music1Path).delete();
                            MainActivity.music1Path = null;
                            MainActivity.music1FileName = null;
                        }
                    }
                    // finish only schedules the close, so the lines below still run and record the
                    // selection.
                    finish();
                    Const.musicfilepos = position;
                    // None went through the block above with id 0, which emptied the folder and
                    // copied nothing; here its selection is cleared.
                    if (position == 0){
                        MainActivity.music1Path = null;
                        MainActivity.music1FileName =null;
                    }
                    notifyDataSetChanged();

                }

                // Only existence is checked, so any file already at that path counts as a cached
                // copy.
                private boolean checkPathAvailability(String check) {
                    File file = new File(check);
                    return file.exists();

                }
            });
        }

        @Override
        public int getItemCount() {
            return mSongs.length;
        }


        class ItemRowHolder extends RecyclerView.ViewHolder {
            RelativeLayout tvLay, playPause, more;
            TextView tv;
            ImageView ticked;

            ItemRowHolder(View itemView) {
                super(itemView);

                tvLay = itemView.findViewById(R.id.rel);
                playPause = itemView.findViewById(R.id.playPause);
                tv = itemView.findViewById(R.id.pretv);
                more = itemView.findViewById(R.id.more);
                ticked = itemView.findViewById(R.id.ticked);


            }


        }


    }

}
