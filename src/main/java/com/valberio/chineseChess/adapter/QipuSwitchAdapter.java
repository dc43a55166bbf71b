/*
 * Presents four pages, one per adapter position, for picking a Chinese chess game record: a server
 * game list with opening, result and keyword filters; a browser of local folders that shows .pgn,
 * .wxf and .iccs files; an embedded web page whose chess downloads are fetched; and a box for
 * pasted record text. Every route ends by starting PlayChessboardActivity with a download URL, a
 * file path or the record text as an extra. Each page's getView builds its widgets afresh and
 * stores them in fields, and onClick serves all pages by comparing the clicked view's id against
 * those fields. The spinners and the search button set strECCO, resultCondition and strKeyword,
 * which AsyncQipuListLoader reads when it fills listLoaded off the UI thread and copies it into
 * listQipu for display. The file page's click handlers and the add runnable share path, file and
 * arr.
 */
package com.valberio.chineseChess.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valberio.chineseChess.ChessActivity;
import com.valberio.chineseChess.ChessApplication;
import com.valberio.chineseChess.R;
import com.valberio.chineseChess.entity.Qipu;
import com.valberio.chineseChess.ui.PlayChessboardActivity;
import com.valberio.chineseChess.utils.PgnFile;
import com.valberio.chineseChess.widget.ContentProvider;
import com.valberio.chineseChess.widget.TitleProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the page adapter, as the row-click listener of the game list and as the
 * click listener of every button on all four pages.
 */
public class QipuSwitchAdapter extends BaseAdapter implements TitleProvider,
        ContentProvider, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Kept as an Activity because the pages need startActivity and runOnUiThread on it.
     */
    private Activity mContext = null;
    private LayoutInflater mInflater;
    /**
     * URL of the last page that finished loading in the web view; the download listener falls back
     * to it when a chess download's own URL has no record suffix.
     */
    String urlXqbase = "";
    /**
     * One title per page in position order; its length of 4 sets both the page count and the
     * view-type count, and icons and active_icons are indexed the same way.
     */
    private String[] names;
    private int[] icons;
    private int[] active_icons;

    // Game list page
    String strUrlGetQipu = ChessApplication.URL_CHESS_BASE
            + "/selectQipu.php?min=%d&count=%d";
    int step = 20;// 增加数量
    ListView lvQipuSelector;
    QipuListAdapter qipuAdapter;
    /**
     * The list object given to qipuAdapter; it is only changed in onPostExecute, on the UI thread.
     */
    List<Qipu> listQipu = new ArrayList<Qipu>();
    /**
     * The games as the loader's thread holds them; listQipu, which the list shows, gets a copy on
     * the UI thread.
     */
    List<Qipu> listLoaded = new ArrayList<Qipu>();
    Spinner spnECCO;
    Spinner spnECCO1;
    Spinner spnResult;
    Button btnContent;
    EditText editContent;
    ArrayAdapter<String> eccoAdapter;
    ArrayAdapter<String> eccoAdapter1;
    ArrayAdapter<String> resultAdapter;
    EditText editKeyword;
    ImageView imgSearchQipu;

    /**
     * Top-level opening groups; ECCO_A to ECCO_E hold each group's subgroups, each list led by an
     * "all" entry. Entry order matters because the spinner listeners map positions to codes.
     */
    List<String> ECCO = new ArrayList<String>(6);
    List<String> ECCO_A = new ArrayList<String>(8);
    List<String> ECCO_B = new ArrayList<String>(7);
    List<String> ECCO_C = new ArrayList<String>(11);
    List<String> ECCO_D = new ArrayList<String>(7);
    List<String> ECCO_E = new ArrayList<String>(6);
    /**
     * Index 0 means no result filter; indexes 1 to 3 are sent to the server as the result value.
     */
    List<String> resultList = new ArrayList<String>(4);

    /**
     * Loading row with an animated image, attached while a page of games loads and removed in
     * onPostExecute.
     */
    View footerView;

    // File chooser page
    ArrayAdapter<String> fileAdapter;
    /**
     * Names shown on the file page. fileAdapter wraps this same list object, so refreshes must
     * refill it in place rather than assign a new list.
     */
    ArrayList<String> arr = new ArrayList<String>();
    private ListView list;
    private TextView curFilePath;
    private Button home;
    private Button back;
    private Button ok;
    /**
     * Folder currently shown on the file page, built without a trailing slash except for the root
     * "/".
     */
    private String path;
    /**
     * Last row tapped on the file page, which may be a folder; null after tapping "..". OK opens
     * it only when it is a regular file.
     */
    private File file = null;

    /**
     * TypeOpen makes OK open the chosen file and keeps the path label updated; TypeSave makes OK
     * hand over the current folder instead. Starts as TypeOpen.
     */
    private int type = 1;
    public final static int TypeOpen = 1;
    public final static int TypeSave = 2;
    /**
     * Suffixes that getDirs matches case-insensitively against file names.
     */
    private String[] fileType = { ".pgn", ".wxf", ".iccs" };

    // Web page
    TextView txtUrl;
    ImageView imgUrl;
    WebView webView;
    Cookie cookie;

    /**
     * Only titles, icons and the inflater are set up here; every widget field is filled later,
     * when getView builds its page.
     */
    public QipuSwitchAdapter(ChessActivity context) {
        this.mContext = context;

        names = new String[] { mContext.getString(R.string.qipu_from_list),
                mContext.getString(R.string.qipu_from_path),
                mContext.getString(R.string.qipu_from_url),
                mContext.getString(R.string.qipu_from_content) };
        icons = new int[] { R.drawable.icon, R.drawable.icon, R.drawable.icon,
                R.drawable.icon };
        active_icons = new int[] { R.drawable.icon, R.drawable.icon,
                R.drawable.icon, R.drawable.icon };

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void notifyChange(int index) {
    }

    @Override
    public void executeChange(int index) {
    }

    @Override
    public int getCount() {
        // Always 4, one per entry in names.
        return names.length;
    }

    @Override
    public Object getItem(final int position) {
        // The position stands in as the item; pages carry no data object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Each position has its own view type, so a recycled view is only offered back to the page
        // that built it.
        return names.length;
    }

    @Override
    public int getItemViewType(final int position) {
        return position;
    }

    @Override
    public String getTitle(final int position) {
        return names[position];
    }

    @Override
    public int getIcon(final int position) {
        return icons[position];
    }

    @Override
    public int getActiveIcon(final int position) {
        return active_icons[position];
    }

    // Reloads the file list for the current path
    Runnable add = new Runnable() {
        @Override
        public void run() {
            arr.clear();
            List<String> items = getDirs(path);
            for (int i = 0; i < items.size(); i++)
                arr.add(items.get(i));
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds the query from the filters and appends the parsed games to listLoaded. With min=0 and
     * count=20 the URL ends in "/selectQipu.php?min=0&count=20". A null or empty ecco and a result
     * of -1 add no parameter, so that filter means "all".
     */
    void getQipuList(int min, int count, String ecco, int result, String keyword) {

        String url = String.format(strUrlGetQipu, min, count);
        if ((null != ecco) && (ecco.length() > 0)) {
            // ecco is a group letter such as "C" or a subgroup code such as "C3", as set by the
            // spinners.
            url += "&ecco=" + ecco;
        }
        if (-1 != result) {
            // result is resultCondition, 1 to 3, taken from the result spinner's position.
            url += "&result=" + result;

        }
        if ((null != keyword) && (keyword.length() > 0)) {
            try {
                // The keyword is percent-encoded as UTF-8; if that encoding were refused, the
                // keyword parameter would be left off.
                url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A blocking network read, so this method is only called from doInBackground.
        String content = ChessApplication.readUrlContent(url);
        // A null or empty reply leaves listLoaded as it was.
        if (null == content || content.length() == 0)
            return;
        try {

            // Every listed field must be present. A missing field or malformed entry throws
            // JSONException and ends parsing there, but the games already added in this call
            // remain in listLoaded.
            JSONArray jsons = new JSONArray(content);
            JSONObject json;
            int nums = jsons.length();
            // Entries are appended in server order, each read from 18 fields into one Qipu.
            for (int i = 0; i < nums; i++) {
                json = jsons.getJSONObject(i);
                String hash = json.getString("hash");
                String downUrl = json.getString("downurl");
                String tmpECCO = json.getString("ecco");
                String opening = json.getString("opening");
                String variation = json.getString("variation");
                int maxmoves = json.getInt("maxmoves");
                int res = json.getInt("result");
                int sdstart = json.getInt("sdstart");
                String chessevent = json.getString("event");
                String round = json.getString("round");
                String date = json.getString("date");
                String site = json.getString("site");
                String redteam = json.getString("redteam");
                String red = json.getString("red");
                String redelo = json.getString("redelo");
                String blackteam = json.getString("blackteam");
                String black = json.getString("black");
                String blackelo = json.getString("blackelo");
                Qipu qipu = new Qipu(hash, downUrl, tmpECCO, opening,
                        variation, maxmoves, res, sdstart, chessevent, round,
                        date, site, redteam, red, redelo, blackteam, black,
                        blackelo);

                listLoaded.add(qipu);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the spinner lists; only called while ECCO is empty. Each subgroup entry begins with
     * its two-character code, which the subgroup spinner's listener cuts off as the filter.
     */
    void initECCO() {
        ECCO.add("全部开局");
        ECCO.add("A-非中炮类开局(不包括仙人指路局)");
        ECCO.add("B-中炮对反宫马及其他");
        ECCO.add("C-中炮对屏风马");
        ECCO.add("D-顺炮局和列炮局(包括半途列炮局)");
        ECCO.add("E-仙人指路局");

        ECCO_A.add("A类全部开局");
        ECCO_A.add("A0-非常见开局");
        ECCO_A.add("A1-飞相局(一)");
        ECCO_A.add("A2-飞相局(二)");
        ECCO_A.add("A3-飞相局(三)");
        ECCO_A.add("A4-起马局");
        ECCO_A.add("A5-仕角炮局");
        ECCO_A.add("A6-过宫炮局");

        ECCO_B.add("B类全部开局");
        ECCO_B.add("B0-中炮对非常见开局");
        ECCO_B.add("B1-中炮对单提马");
        ECCO_B.add("B2-中炮对左三步虎");
        ECCO_B.add("B3-中炮对反宫马(一)");
        ECCO_B.add("B4-中炮对反宫马(二)——五六炮对反宫马");
        ECCO_B.add("B5-中炮对反宫马(三)——五七炮对反宫马");

        ECCO_C.add("C类全部开局");
        ECCO_C.add("C0-中炮对屏风马(一)");
        ECCO_C.add("C1-中炮对屏风马(二)");
        ECCO_C.add("C2-中炮过河车七路马对屏风马两头蛇");
        ECCO_C.add("C3-中炮过河车互进七兵对屏风马(不包括平炮兑车)");
        ECCO_C.add("C4-中炮过河车互进七兵对屏风马平炮兑车");
        ECCO_C.add("C5-五六炮对屏风马");
        ECCO_C.add("C6-五七炮对屏风马(一)");
        ECCO_C.add("C7-五七炮对屏风马(二)");
        ECCO_C.add("C8-中炮巡河炮对屏风马");
        ECCO_C.add("C9-五八炮和五九炮对屏风马");

        ECCO_D.add("D类全部开局");
        ECCO_D.add("D0-顺炮局(不包括顺炮直车局)");
        ECCO_D.add("D1-顺炮直车对缓开车");
        ECCO_D.add("D2-顺炮直车对横车");
        ECCO_D.add("D3-中炮对左炮封车转列炮");
        ECCO_D.add("D4-中炮对左三步虎转列炮");
        ECCO_D.add("D5-中炮对列炮(包括后补列炮)");

        ECCO_E.add("E类全部开局");
        ECCO_E.add("E0-仙人指路局(不包括仙人指路对卒底炮和对兵局)");
        ECCO_E.add("E1-仙人指路对卒底炮(不包括仙人指路转左中炮对卒底炮飞左象)");
        ECCO_E.add("E2-仙人指路转左中炮对卒底炮飞左象(一)");
        ECCO_E.add("E3-仙人指路转左中炮对卒底炮飞左象(二)");
        ECCO_E.add("E4-对兵局");

        resultList.add("全部结局");
        resultList.add("先胜");
        resultList.add("和");
        resultList.add("先负");
    }

    /**
     * Loads one page of games in the background. An argument of 0 starts a new search and empties
     * listLoaded first; any other value appends the next page and is restored as the list selection
     * afterwards, so the list does not jump to the top.
     */
    public class AsyncQipuListLoader extends AsyncTask<Integer, Integer, Double> {

        /**
         * Either 0 for a new search or the first visible row when the user reached the end; it
         * becomes the list selection after loading.
         */
        int firstItem = 0;
        /**
         * Snapshot taken in the background, so the UI thread copies from a list no other code
         * changes.
         */
        List<Qipu> lstQipu;

        @Override
        protected Double doInBackground(Integer... params) {
            firstItem = params[0];
            if (0 == firstItem) {
                // Emptying the list here makes the request below start at min=0.
                listLoaded.clear();
            }
            // The count sent is the loaded size plus step: an empty list asks for min=0&count=20,
            // one holding 20 games asks for min=20&count=40.
            getQipuList(listLoaded.size(), listLoaded.size() + step, strECCO,
                    resultCondition, strKeyword);
            lstQipu = new ArrayList<Qipu>(listLoaded);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Double result) {
            // Refilled in place because qipuAdapter holds this exact list.
            listQipu.clear();
            listQipu.addAll(lstQipu);

            // With a footer attached the ListView wraps qipuAdapter in a HeaderViewListAdapter, so
            // the wrapped adapter is taken out to be notified, and the loading row is then
            // dropped.
            if (lvQipuSelector.getAdapter().getClass() == HeaderViewListAdapter.class) {
                ((ArrayAdapter) ((HeaderViewListAdapter) lvQipuSelector
                        .getAdapter()).getWrappedAdapter())
                        .notifyDataSetChanged();
                if (lvQipuSelector.getFooterViewsCount() > 0) {
                    lvQipuSelector.removeFooterView(footerView);
                }
            } else {
                ((ArrayAdapter) lvQipuSelector.getAdapter())
                        .notifyDataSetChanged();
            }
            // Keeps the rows the user had reached in view instead of jumping back to the first
            // game.
            lvQipuSelector.setSelection(firstItem);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * -1 sends no result filter; 1 to 3 come from the result spinner.
     */
    int resultCondition = -1;


    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    private void initWebView() {
        // 其他分辨率
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row's Qipu comes through the list's adapter, so positions line up with listQipu.
        Qipu qipuClicked = (Qipu) parent.getItemAtPosition(position);
        // The loading footer row holds no game.
        if (null == qipuClicked)
            return;
        Intent mIntent = new Intent(mContext, PlayChessboardActivity.class);
        // 向下一个activity传值
        mIntent.putExtra("urlDownload", qipuClicked.getDownurl());
        mContext.startActivity(mIntent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        switch (getItemViewType(position)) {
        case 0:
            view = mInflater.inflate(R.layout.qipu_selector_list, null);
            // The lists are filled once, so a page built again shows no entry twice.
            if (ECCO.isEmpty())
                initECCO();
            spnECCO = (Spinner) view.findViewById(R.id.spn_ecco);
            spnECCO1 = (Spinner) view.findViewById(R.id.spn_ecco_1);
            spnResult = (Spinner) view.findViewById(R.id.spn_result);
            editKeyword = (EditText) view.findViewById(R.id.edit_keyword);
            imgSearchQipu = (ImageView) view
                    .findViewById(R.id.img_qipu_search_button);
            // Both spinners share the lists filled by initECCO, so their positions match the
            // switch cases below.
            eccoAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, ECCO);
            eccoAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnECCO.setAdapter(eccoAdapter);

            resultAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, resultList);
            resultAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnResult.setAdapter(resultAdapter);
            // OnItemSelectedListener
            spnECCO.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Picking a group sets strECCO to its letter and shows the subgroup spinner
                    // with that group's list; position 0 clears the filter and hides the subgroup
                    // spinner. A pick only changes the filter; the search button runs the query.
                    switch (position) {
                    case 0:
                        strECCO = null;
                        spnECCO1.setVisibility(View.GONE);
                        break;
                    case 1:
                        strECCO = "A";
                        eccoAdapter1 = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, ECCO_A);
                        eccoAdapter1
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnECCO1.setAdapter(eccoAdapter1);

                        spnECCO1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        strECCO = "B";
                        eccoAdapter1 = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, ECCO_B);
                        eccoAdapter1
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnECCO1.setAdapter(eccoAdapter1);

                        spnECCO1.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        strECCO = "C";
                        eccoAdapter1 = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, ECCO_C);
                        eccoAdapter1
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnECCO1.setAdapter(eccoAdapter1);

                        spnECCO1.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        strECCO = "D";
                        eccoAdapter1 = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, ECCO_D);
                        eccoAdapter1
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnECCO1.setAdapter(eccoAdapter1);

                        spnECCO1.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        strECCO = "E";
                        eccoAdapter1 = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, ECCO_E);
                        eccoAdapter1
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnECCO1.setAdapter(eccoAdapter1);

                        spnECCO1.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spnECCO1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Position 0, the group's "all" entry, keeps the group letter set above. Any
                    // other entry gives its two-character code, so "C3-中炮过河车..." sets strECCO to
                    // "C3".
                    String item = (String) parent.getItemAtPosition(position);
                    switch (position) {
                    case 0:
                        break;
                    default:
                        strECCO = item.substring(0, 2);
                        break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spnResult.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Position 0 means all results; any other position is sent as is, so choosing
                    // "和" at position 2 adds "&result=2".
                    switch (position) {
                    case 0:
                        resultCondition = -1;
                        break;
                    default:
                        resultCondition = position;
                        break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            imgSearchQipu.setOnClickListener(this);

            lvQipuSelector = (ListView) view
                    .findViewById(R.id.lst_qipu_selector);
            // qipuAdapter shows listQipu, which each loader refills.
            qipuAdapter = new QipuListAdapter(mContext, listQipu);
            lvQipuSelector.setAdapter(qipuAdapter);
            lvQipuSelector.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Carried from onScroll to onScrollStateChanged: whether the last row is visible
                // and which row was first on screen.
                boolean isLastRow = false;
                int firstItem = 0;

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Example: 20 rows with 8 visible from row 12 gives 12+8=20, so the end is
                    // reached. firstVisibleItem > 0 keeps a list that fits on one screen, or sits
                    // at its top, from loading more.
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && totalItemCount > 0 && firstVisibleItem > 0) {
                        firstItem = firstVisibleItem;
                        isLastRow = true;
                    } else {
                        isLastRow = false;
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                    // Loads only once scrolling stops, and isLastRow is reset so one arrival at
                    // the end starts one load.
                    if (isLastRow
                            && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        isLastRow = false;

                        // The footer is attached only if absent, so the loading row appears once.
                        if (lvQipuSelector.getFooterViewsCount() == 0)
                            lvQipuSelector.addFooterView(footerView);

                        new AsyncQipuListLoader().execute(firstItem);
                        ImageView img = (ImageView) footerView
                                .findViewById(R.id.img_footer_loading);
                        // The footer image's background was set to the loading animation when the
                        // footer was built, so it can be started here.
                        AnimationDrawable ad = (AnimationDrawable) img
                                .getBackground();
                        ad.start();
                    }
                }
            });

            lvQipuSelector.setOnItemClickListener(this);
            // The footer is built before the first load is started, and the scroll handler only
            // uses it after a later scroll.
            footerView = mInflater.inflate(R.layout.app_list_item_waiting,
                    null);
            ImageView img = (ImageView) footerView.findViewById(R.id.img_footer_loading);
            img.setBackgroundResource(R.anim.loading_anim);

            if (lvQipuSelector.getFooterViewsCount() == 0)
                lvQipuSelector.addFooterView(footerView);
            // First page of games, using whatever filters are currently set.
            new AsyncQipuListLoader().execute(0);
            break;
        case 1:

            view = mInflater.inflate(R.layout.qipu_selector_file, null);

            // Starts at the external storage root, or "/" when storage is not mounted.
            path = getSDPath();
            // arr is assigned a new list here, before fileAdapter is built over it; later
            // refreshes through add keep this same object.
            arr = (ArrayList<String>) getDirs(path);

            fileAdapter = new ArrayAdapter<String>(mContext,
                    R.layout.simple_text_item, arr);

            list = (ListView) view.findViewById(R.id.lst_file_chooser_dir);
            curFilePath = (TextView) view.findViewById(R.id.txt_current_path);
            list.setAdapter(fileAdapter);
            // lvLis handles row taps: it moves path or records the chosen file.
            list.setOnItemClickListener(lvLis);

            home = (Button) view.findViewById(R.id.btn_file_chooser_home);
            home.setOnClickListener(this);
            back = (Button) view.findViewById(R.id.btn_file_chooser_back);
            back.setOnClickListener(this);
            ok = (Button) view.findViewById(R.id.btn_file_chooser_ok);
            ok.setOnClickListener(this);

            curFilePath.setText(String.format(
                    mContext.getString(R.string.current_chooser_path), path));
            break;
        case 2:

            view = mInflater.inflate(R.layout.qipu_selector_url, null);

            txtUrl = (TextView) view.findViewById(R.id.txt_url);
            // The start page's URL carries the app's package name as its id.
            txtUrl.setText(ChessApplication.URL_CHESS_BASE + "/qipu.php?id="
                    + mContext.getPackageName());
            imgUrl = (ImageView) view.findViewById(R.id.img_url_button);
            webView = (WebView) view.findViewById(R.id.web_url);
            imgUrl.setOnClickListener(this);

            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.requestFocus();

            initWebView();
            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {

                    // Only the three chess MIME types are handled; any other download is ignored
                    // apart from showing its URL.
                    txtUrl.setText(url);
                    String urlContent = null;
                    if (mimetype.equals("application/x-chess-pgn")
                            || mimetype.equals("application/x-chess-wxf")
                            || mimetype.equals("application/x-chess-iccs")) {
                        // A URL ending in a record suffix is fetched directly. Otherwise, if the
                        // last finished page's URL contains "xqbase", that page is fetched
                        // instead. In any other case urlContent stays null, doInBackground returns
                        // null and openRecord gets null.
                        if (url.endsWith(".pgn") || url.endsWith(".wxf")
                                || url.endsWith(".iccs"))
                            urlContent = url;
                        else if (urlXqbase.contains("xqbase")) {
                            txtUrl.setText(urlXqbase);
                            urlContent = urlXqbase;
                        }

                        // The text is read off the UI thread. The board opens only when the text
                        // parses into a game with at least one move.
                        new AsyncTask<String, Integer, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                return null == params[0] ? null
                                        : ChessApplication.readUrlContent(params[0]);
                            }

                            @Override
                            protected void onPostExecute(String content) {
                                openRecord(content);
                            }
                        }.execute(urlContent);
                    }
                }
            });

            // Keeps all navigation inside this web view and records each page's URL.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    txtUrl.setText(url);
                    // Saved for the download listener's fallback above.
                    urlXqbase = url;
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view,
                        HttpAuthHandler handler, String host, String realm) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                        final String url) {

                    // Every link is loaded in this web view; returning true stops the system from
                    // handling it elsewhere.
                    txtUrl.setText(url);
                    view.loadUrl(url);

                    return true;
                }
            });
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    // Loads the start page whose URL was placed in txtUrl above.
                    webView.loadUrl(ChessApplication.URL_CHESS_BASE
                            + "/qipu.php?id=" + mContext.getPackageName());
                }
            });

            break;
        case 3:
            // The button's click goes to onClick, which passes the typed text to openRecord.
            view = mInflater.inflate(R.layout.qipu_selector_content, null);

            editContent = (EditText) view.findViewById(R.id.edit_content);
            btnContent = (Button) view.findViewById(R.id.btn_content_input);
            btnContent.setOnClickListener(this);
            break;
        default:
            break;
        }
        return view;
    }

    // File chooser page
    private List<String> getDirs(String path) {
        List<String> files = new ArrayList<String>();
        File f = new File(path);
        File[] items = f.listFiles();

        // listFiles returns null when the path is not a readable folder; that case falls through
        // to the ".." row.
        if (items != null) {
            for (File item : items) {
                if (item.isDirectory()) {
                    String dirPath = item.toString();
                    // Trailing slash removed so the last segment is the folder's own name.
                    if (dirPath.endsWith("/")) {
                        dirPath = dirPath.substring(0, dirPath.length() - 1);
                    }
                    files.add(dirPath.substring(dirPath.lastIndexOf("/") + 1,
                            dirPath.length()));
                } else if (item.isFile()) {
                    if (null != fileType) {
                        for (int i = 0; i < fileType.length; i++) {
                            int len = fileType[i].length();
                            // Compares the last len characters ignoring case, so "Game.PGN"
                            // matches ".pgn".
                            if (item.getPath()
                                    .substring(item.getPath().length() - len)
                                    .equalsIgnoreCase(fileType[i])) {
                                files.add(item.getName());
                            }
                        }
                    }
                }
            }
        }

        if (files.size() == 0) {
            // Tapping ".." moves up a folder, so even an empty folder can be left.
            files.add("..");
        }
        return files;
    }

    private String getRootDir() {
        return "/";
    }

    /**
     * Examples: "/sdcard/qipu/" becomes "/sdcard/qipu" and returns "/sdcard"; "/sdcard" has its
     * slash at index 0 and returns "/"; "/" becomes "" and also returns "/".
     */
    private String getParentDir(String dir) {
        String root = "/";
        if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }

        int i = dir.lastIndexOf("/");
        if (i > 0) {
            return dir.substring(0, i);
        } else {
            return root;
        }

    }

    /**
     * Returns the external storage root when storage is mounted, and "/" otherwise.
     */
    private String getSDPath() {
        File SDdir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            SDdir = Environment.getExternalStorageDirectory();// 获取根目录
        }
        if (null == SDdir)
            return "/";
        return SDdir.toString();
    }

    private void openFile(String file) {
        Intent intent = new Intent(mContext, PlayChessboardActivity.class);
        // The path goes under the key "filePath"; for TypeSave it is a folder path rather than a
        // file.
        intent.putExtra("filePath", file);
        mContext.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Every click on any page plays sound 0 before being dispatched.
        ChessApplication.playSound(0);

        // Home jumps to the file system root and reloads the list through add.
        if (v.getId() == home.getId()) {
            path = getRootDir();
            if (type == TypeOpen) {
                curFilePath.setText(String.format(
                        mContext.getString(R.string.current_chooser_path),
                        path));
            }

            mContext.runOnUiThread(add);
        } else if (v.getId() == back.getId()) {
            // Back moves one folder up, stopping at "/", and reloads the list.
            path = getParentDir(path);
            if (type == TypeOpen) {
                curFilePath.setText(String.format(
                        mContext.getString(R.string.current_chooser_path),
                        path));
            }

            mContext.runOnUiThread(add);
        } else if (v.getId() == ok.getId()) {
            if (type == TypeOpen) {
                // Nothing happens unless the last tapped row was a regular file.
                if (file != null && file.isFile()) {
                    openFile(file.getAbsolutePath());
                }
            } else if (type == TypeSave) {
                // TypeSave hands over the current folder, and only when it exists as a folder.
                File check = new File(path);
                if (check.isDirectory()) {
                    openFile(path);
                }
            }
        } else if (v.getId() == imgSearchQipu.getId()) {
            // The keyword is trimmed and a new search starts from 0 with the current spinner
            // filters.
            strKeyword = editKeyword.getEditableText().toString().trim();

            if (lvQipuSelector.getFooterViewsCount() == 0)
                lvQipuSelector.addFooterView(footerView);
            new AsyncQipuListLoader().execute(0);
        } else if (v.getId() == imgUrl.getId()) {
            // The go button loads whatever URL is typed in the address field.
            webView.loadUrl(txtUrl.getText().toString().trim());
        } else if (v.getId() == btnContent.getId()) {
            openRecord(editContent.getEditableText().toString());
        }

    }

    /** Opens the record's board only when the text parses into a game with at least one move. */
    private void openRecord(String content) {
        PgnFile pgnFile = ChessApplication.loadChessByContent(content);
        // Null or moveless content does nothing and shows no message.
        if (null != pgnFile && pgnFile.getMaxMoves() > 0) {
            Intent mIntent = new Intent(mContext,
                    PlayChessboardActivity.class);
            // The raw text is passed under the key "content", not the parsed game.
            mIntent.putExtra("content", content);
            mContext.startActivity(mIntent);
        }
    }

    /**
     * Null means no opening filter; otherwise a group letter "A" to "E" or a two-character
     * subgroup code.
     */
    String strECCO;
    /**
     * Set only by the search button, so later page loads reuse the last searched keyword.
     */
    String strKeyword;
    /**
     * Handles taps on the file page: ".." goes up, a folder is entered, and a file is remembered
     * for OK.
     */
    private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Cleared first so a ".." tap leaves no chosen file.
            file = null;
            String item = (String) parent.getItemAtPosition(position);
            if (item.equals("..")) {
                path = getParentDir(path);
            } else if (path.equals("/")) {
                // At the root no extra slash is added: "/" plus "sdcard" gives "/sdcard".
                file = new File(path + item);
                if (file.isDirectory()) {
                    path = path + item;
                }
            } else {
                file = new File(path + "/" + item);
                // path only moves into folders; tapping a file keeps path and leaves file set to
                // it.
                if (file.isDirectory()) {
                    path += "/" + item;
                }
            }

            // A chosen file shows its full path in the label and leaves the list as is; otherwise
            // the label shows the new folder and the list is reloaded.
            if (type == TypeOpen) {
                if (file != null && file.isFile()) {
                    curFilePath.setText(String.format(
                            mContext.getString(R.string.current_chooser_path),
                            file.getAbsolutePath()));
                } else {
                    curFilePath.setText(String.format(
                            mContext.getString(R.string.current_chooser_path),
                            path));

                    mContext.runOnUiThread(add);
                }
            }
        }
    };
}
