/*
 * Loads endgame positions from the bundled EPD asset files on a background thread and hands each
 * parsed record to ChessApplication.insertFenInfo. doInBackground walks the asset paths in array
 * order and reads each file line by line through LineInputStream, which decodes GBK. It then
 * splits each line into fields and passes the first three on with the file's category letter. The
 * other AsyncTask callbacks add no work of their own.
 */
package com.valberio.chineseChess.utils;

import android.os.AsyncTask;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;

import java.io.InputStream;

public class AsyncFenListLoader extends AsyncTask<Integer, Integer, Boolean> {
    private ChessActivity mContext;
    /**
     * Each path has the form endgames/X.EPD, so the category letter always sits at index 9, which
     * the insert call relies on.
     */
    private String[] posPaths = {
            "endgames/A.EPD", "endgames/B.EPD", "endgames/C.EPD", "endgames/D.EPD", "endgames/E.EPD",
            "endgames/F.EPD", "endgames/G.EPD", "endgames/H.EPD", "endgames/I.EPD", "endgames/J.EPD",
            "endgames/K.EPD", "endgames/L.EPD", "endgames/M.EPD"};
    public AsyncFenListLoader(ChessActivity context){
        this.mContext = context;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // An exception from any file ends the whole load, and records already inserted from
        // earlier files stay inserted.
        try{
            for(int m = 0; m < posPaths.length; m++){
                InputStream is = mContext.getAssets().open(posPaths[m]);
                LineInputStream lis = new LineInputStream(is);
                while(true){
                    String line = lis.readLine();
                    if(line == null){
                        break;
                    }

                    // Semicolons and bars both separate fields, so "a;b|c" gives three fields;
                    // lines with fewer than three fields, blank ones included, are skipped.
                    String[] fields = line.split("[;|]");
                    if(fields.length > 2){
                        // category letter taken from the file name, e.g. "endgames/A.EPD" -> "A"
                        ChessApplication.insertFenInfo(fields[0],fields[1],fields[2],posPaths[m].substring(9, 10),0);
                    }

                }
                is.close();
            }
        } catch (Exception e){
        }
        return false;
    }
}
