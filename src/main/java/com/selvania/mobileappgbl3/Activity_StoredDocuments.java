/*
 * Lists the non-empty files that Model_GlobalVariable.isPDF accepts under /sdcard, grouped beneath
 * headers for the directories that hold them, and opens a tapped file through PrintFile.
 * initFileList scans once with getListFiles, derives a files-only copy with ListFileOnly, and
 * hands a sorted list to the adapter. After that, the sort submenu and the search box only reorder
 * or filter those two cached lists through sortby and search. SortStyle remembers the chosen order
 * so that clearing a search can restore it. The toolbar navigation button and the back key both
 * restart MainActivity as a fresh task.
 */
package com.selvania.mobileappgbl3;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/***************************
 *
 *  Stored Document list
 *
 * **************************/
public class Activity_StoredDocuments extends AppCompatActivity {
    private final String ACTIVITY_TAG = getClass().getSimpleName();
    private ListView list_FileItemView;
    /**
     * Root of the scan, set to /sdcard/ in initFileList.
     */
    private File currentDir;//初始所在的文件夹路径
    /**
     * Flat scan result in which each folder header is followed directly by that folder's files;
     * sortby relies on this layout to tell which folder owns a file.
     */
    private List<ListViewCustomFileItem> mFileAndFolder = null;
    /**
     * Only the file entries of mFileAndFolder; the name sort, the date sort and search all work on
     * this list.
     */
    private List<ListViewCustomFileItem> mFileOnly = null;
    /**
     * The list currently given to the adapter; it is always an ArrayList, because the adapter
     * calls cast it to one.
     */
    private List<ListViewCustomFileItem> mData = null;
    private ListViewFileAdapter<ListViewCustomFileItem> myFileAdapter = null;

    /**
     * These values are the item type stored in each entry and also the view type returned to the
     * adapter, which selects the folder layout or the file layout.
     */
    private int TYPE_FOLDER = 0;
    private int TYPE_FILE = 1;
    private int BY_FOLDER = 1;
    private int BY_NAME = 2;
    private int BY_TIME = 3;
    /**
     * Holds one of BY_FOLDER, BY_NAME or BY_TIME; any other value makes sortby fall through to the
     * date sort.
     */
    private int SortStyle;

    private Toolbar toolbar;

    private SearchView.SearchAutoComplete mSearchAutoComplete;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stored_documents);
        initToolbar();
        initFileList();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.stored_document_toolbar);
        toolbar.inflateMenu(R.menu.menu_activity_stored_docs);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false); //set title ; default: true
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Model_GlobalVariable.LOG(ACTIVITY_TAG, "exit !", Model_GlobalVariable.INFO);
                // mSearchAutoComplete is assigned in onCreateOptionsMenu, so this handler depends
                // on the menu having been created first.
                if (mSearchAutoComplete.isShown()) {
                    //reset text
                    try {
                        mSearchAutoComplete.setText("");
                        // Empties the query and then calls SearchView's private onCloseClicked by
                        // reflection to collapse the search box; any failure is only printed.
                        Method method = searchView.getClass().getDeclaredMethod("onCloseClicked");
                        method.setAccessible(true);
                        method.invoke(searchView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finish();
                    // Clear the task and start MainActivity as a new task
                    Intent intent_main = new Intent();
                    // CLEAR_TASK with NEW_TASK removes every activity in the current task before
                    // MainActivity starts, so back from there will not return here.
                    intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent_main.setClass(Activity_StoredDocuments.this, MainActivity.class);
                    startActivity(intent_main);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and handled like the navigation button's exit branch,
        // but it does not first close an open search box.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();

            // Clear the task and start MainActivity as a new task
            Intent intent_main = new Intent();
            intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent_main.setClass(this, MainActivity.class);
            startActivity(intent_main);

            return true;
        } else
            return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "onClick menu item !", Model_GlobalVariable.INFO);

        // Ids 2, 3 and 4 are the submenu items added in onCreateOptionsMenu.
        if ( item.getItemId() == 2 ) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onClick menu item : Sort By Folder Name", Model_GlobalVariable.INFO);
            item.setChecked(true);
            SortStyle = BY_FOLDER;
            // Rebuilds the folder view from the cached scan; the items' group indexes are
            // recomputed inside sortby on each call.
            mData  = sortby(sortby(mFileAndFolder,SortStyle), SortStyle);
            myFileAdapter.setData((ArrayList<ListViewCustomFileItem>)mData);
        }
        if ( item.getItemId() == 3 ) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onClick menu item : Sort By File Name", Model_GlobalVariable.INFO);
            item.setChecked(true);
            SortStyle = BY_NAME;
            mData  = sortby(mFileOnly, SortStyle);
            myFileAdapter.setData((ArrayList<ListViewCustomFileItem>)mData);
        }
        if (item.getItemId() == 4) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "onClick menu item : Sort By Date (Most Recent)", Model_GlobalVariable.INFO);
            item.setChecked(true);
            SortStyle = BY_TIME;
            // Date order uses only files, because folder headers carry no date.
            mData  = sortby(mFileOnly, SortStyle);
            myFileAdapter.setData((ArrayList<ListViewCustomFileItem>)mData);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_stored_docs, menu);
        // Submenu id 1 only acts as the container; its items 2 to 4 are in group 0, and
        // setGroupCheckable with exclusive true makes them behave like radio buttons, with folder
        // order checked at start to match SortStyle.
        SubMenu subMenu = menu.addSubMenu(0, 1, 0, getResources().getString(R.string.str_sortby)); //Add the submenu menu name
        subMenu.add(0, 2, 0, getResources().getString(R.string.str_foldername)).setChecked(true); //addMenu

        subMenu.add(0, 3, 0, getResources().getString(R.string.str_filename));
        subMenu.add(0, 4, 0, getResources().getString(R.string.str_date));
        subMenu.setGroupCheckable(0, true, true);

        MenuItem menuSearchItem = menu.findItem(R.id.menu_md_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menuSearchItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(queryListener);
        searchView.setMaxWidth(android.R.attr.width);

        // Keeps the search text field so that the navigation handler can check whether the search
        // box is open.
        mSearchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        return true;
    }
    // SearchView listening
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "change:" + newText, Model_GlobalVariable.INFO);
            // An empty query restores the full list in the current order; any other text filters
            // mFileOnly, so folder headers never appear in search results.
            if (newText.length() == 0) { //reset
                if (SortStyle == BY_FOLDER) mData = sortby(mFileAndFolder, SortStyle);
                else mData = sortby(mFileOnly, SortStyle);
            } else {
                mData = search(mFileOnly, newText);
            }
            myFileAdapter.setData((ArrayList<ListViewCustomFileItem>)mData);
            // Returning false leaves SearchView's own handling in place.
            return false;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            Model_GlobalVariable.LOG(ACTIVITY_TAG, "submit:" + query, Model_GlobalVariable.INFO);
            // Dropping focus after submit keeps the filtered list and closes the input focus; the
            // list was already filtered while typing.
            searchView.clearFocus();
            return false;
        }
    };

    private void initFileList() {
        mFileAndFolder = new ArrayList<ListViewCustomFileItem>();
        mFileOnly = new ArrayList<ListViewCustomFileItem>();
        SortStyle = BY_FOLDER;

        list_FileItemView = (ListView) findViewById(R.id.fileslistview);
        mData = new ArrayList<ListViewCustomFileItem>();
        // The adapter takes two layouts, list_file and list_folder, and chooses one per row from
        // GetViewType.
        myFileAdapter = new ListViewFileAdapter<ListViewCustomFileItem>((ArrayList) mData,R.layout.list_file, R.layout.list_folder){
            @Override
            public void bindView(ViewHolder holder, ListViewCustomFileItem obj) {
                // File rows show the icon, name, time and size; folder rows show only the
                // directory name.
                if (obj.getaType() == TYPE_FILE) {
                    holder.setImageResource(R.id.ListviewIcon, obj.getaIcon());
                    holder.setText(R.id.ListviewName, obj.getaName());
                    holder.setText(R.id.ListviewTime, obj.getaTime());
                    holder.setText(R.id.ListviewSize, obj.getaSize());
                } else {
                    holder.setText(R.id.ListviewFolderName, obj.getaName());
                }
            }

            @Override
            public int GetViewType(ListViewCustomFileItem obj) {
                return obj.getaType();
            }
        };
        list_FileItemView.setAdapter(myFileAdapter);
        list_FileItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Taps on folder headers do nothing; only file rows open a file.
                if (((ListViewCustomFileItem)myFileAdapter.getItem(position)).getaType() == TYPE_FILE) {
                    File select = new File(((ListViewCustomFileItem) myFileAdapter.getItem(position)).getaPath());
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Select file: " + select.toString(), Model_GlobalVariable.INFO);

                    PrintFile.toPrintFile(Activity_StoredDocuments.this,select,false);
                }
            }
        });

        //初始化路径
        currentDir = new File("/sdcard/");
        //显示当前路径下的所有文件夹和文件
        mFileAndFolder  = getListFiles(currentDir);
        mFileOnly       = ListFileOnly(mFileAndFolder);
        // SortStyle was set to BY_FOLDER a few lines above, so the first branch is taken here.
        if (SortStyle == BY_FOLDER) mData  = sortby(sortby(mFileAndFolder, SortStyle),SortStyle);
        else mData  = sortby(mFileOnly, SortStyle);
        myFileAdapter.setData((ArrayList<ListViewCustomFileItem>)mData);
    }

    /*
	递归遍历目录，收集 PDF 文件及其所在文件夹
	 */
    List<ListViewCustomFileItem>  getListFiles(File parentDir) {
        List<ListViewCustomFileItem> mFileAndFoldertemp = new ArrayList();
        //只有文件
        List<ListViewCustomFileItem> mFiletemp = new ArrayList();

        File[] files = parentDir.listFiles();
        String parentDirname = null;
        // listFiles returns null when the directory cannot be read, and that case yields an empty
        // list.
        if (files == null) return mFileAndFoldertemp;

        for (File file : files) {
            if (file.isDirectory()) {
                // Results from subdirectories go in ahead of this directory's own header, so a
                // deeper folder's group comes before its parent's in scan order; hidden
                // directories are skipped.
                if (!file.isHidden()) mFileAndFoldertemp.addAll(getListFiles(file));
            } else {
                // Zero-length files are left out even when they pass the PDF check.
                if (Model_GlobalVariable.isPDF(file.getName()) && (file.length() != 0)) {
                    parentDirname = parentDir.getName();
                    // 转换时间格式
                    Date lastModDate = new Date(file.lastModified());
                    DateFormat formatter = DateFormat.getDateTimeInstance();
                    String time = formatter.format(lastModDate);
                    String size = readableFileSize(file.length());
                    String name = file.getName();
                    String path = file.getAbsolutePath();
                    int IconResId = R.mipmap.sd_pdf;
                    mFiletemp.add(new ListViewCustomFileItem(IconResId, name, time, size, lastModDate, path, TYPE_FILE, 0));
                }
            }
        }

        // parentDirname is set only when at least one file qualified, so a directory with no
        // matching files gets no header, though its subdirectories still add their own groups.
        if (parentDirname!= null) {
            mFileAndFoldertemp.add(new ListViewCustomFileItem(0, parentDir.getName(), null, null, null, null, TYPE_FOLDER, 0));
            // The header is added right before its name-sorted files, which keeps the
            // header-then-files layout that sortby's folder grouping needs.
            mFileAndFoldertemp.addAll(sortby(mFiletemp, BY_NAME));
        }

        return mFileAndFoldertemp;
    }

    private static String readableFileSize(long size) {
        // Zero and negative sizes return the text "0", which also keeps log10 from receiving zero
        // or a negative number.
        if(size <= 0) return "0";

        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The unit index is the base-1024 logarithm, truncated. For example, 1536 bytes gives
        // log10(1536)/log10(1024) ≈ 1.06, so the index is 1, and 1536/1024 formats as "1.5 KB";
        // 500 bytes gives index 0 and "500 B".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

        return new DecimalFormat("#,##0.##").format((size/Math.pow(1024, digitGroups))) + " " + units[digitGroups];
    }

    /**
     * Tree sorting method
     */

    private List<ListViewCustomFileItem> sortby(List<ListViewCustomFileItem> arraylist,final int style) {
        // Returns a new list each time, but in folder mode it also writes the group index into the
        // items it was given, which are shared with the cached lists.
        if(arraylist == null) return null;

        // Initialize
        List<ListViewCustomFileItem> changemData = new ArrayList<ListViewCustomFileItem>();
        List<ListViewCustomFileItem> changemDataTmp = new ArrayList<ListViewCustomFileItem>();

        //== Sort By Folder Name
        if (style == BY_FOLDER) {
            //==> Implement the combination of folder and folder file storage
            int index = 0;
            // The counter goes up at each folder header, so each file gets the index of the
            // nearest header above it. For example, [Docs, b.pdf, a.pdf, Apps, c.pdf] becomes
            // indexes 1, 1, 1, 2, 2.
            for (int i = 0; i < arraylist.size(); i++) {
                if (arraylist.get(i).getaType() == TYPE_FOLDER) index ++;
                arraylist.get(i).setaIndex(index);
            }
            changemDataTmp.addAll(arraylist);
            // One case-insensitive name sort puts folders in name order and also puts the files of
            // each folder in name order, because the nested loop below visits the files in this
            // sorted order.
            Collections.sort(changemDataTmp,new Comparator<ListViewCustomFileItem>() {
                @Override
                public int compare(ListViewCustomFileItem o1, ListViewCustomFileItem o2) {
                    return o1.getaName().toLowerCase().compareTo(o2.getaName().toLowerCase());
                 }
             });

            // Goes through the headers in name order and puts each one before the files that share
            // its index. The example above comes out as Apps, c.pdf, Docs, a.pdf, b.pdf.
            for (int i = 0; i < changemDataTmp.size(); i++) {
                if (changemDataTmp.get(i).getaType() == TYPE_FOLDER) {
                    changemData.add(changemDataTmp.get(i));

                    for (int j = 0; j < changemDataTmp.size(); j++) {
                        if (changemDataTmp.get(j).getaType() == TYPE_FILE) {
                            if (changemDataTmp.get(i).getaIndex() == changemDataTmp.get(j).getaIndex()) {
                                changemData.add(changemDataTmp.get(j));
                            }
                        }
                    }
                }
            }

            // Drops a folder header whose name matches the last header kept, so two directories
            // with the same name appear under one header.
            String Tmp = null;
            for (int i = 0; i< changemData.size(); i++ ) {
                if ( i == 0 ) { Tmp = changemData.get(0).getaName();}
                if ((i != 0) && (Tmp.equals(changemData.get(i).getaName()) && (changemData.get(i).getaType() == TYPE_FOLDER))) {
                    changemData.remove(i);
                }
                if (!Tmp.equals(changemData.get(i).getaName()) && (changemData.get(i).getaType() == TYPE_FOLDER)) {
                    Tmp = changemData.get(i).getaName();
                }
            }

        } else if (style == BY_NAME) { //== Sort By File Name
            // Sorts by name without regard to case; the list may hold headers as well as files.
            changemData.addAll(arraylist);
            Collections.sort(changemData, new Comparator<ListViewCustomFileItem>() {
                @Override
                public int compare(ListViewCustomFileItem o1, ListViewCustomFileItem o2) {
                    return o1.getaName().toLowerCase().compareTo(o2.getaName().toLowerCase());
                }
            });
        } else { //== Sort By Time
            // Sorts by modification date in ascending order, then reverses it so the newest comes
            // first; every item needs a date, so this is only called on mFileOnly.
            changemData.addAll(arraylist);
            Collections.sort(changemData,new Comparator<ListViewCustomFileItem>() {
                @Override
                public int compare(ListViewCustomFileItem o1, ListViewCustomFileItem o2) {
                     return  o1.getaDate().compareTo(o2.getaDate());
                }
            });
            Collections.reverse(changemData);
        }
        return changemData;
    }

    private List<ListViewCustomFileItem> search(List<ListViewCustomFileItem> SrcData, String keyword) {
        if(SrcData == null) return null;

        List<ListViewCustomFileItem> DstData = new ArrayList<ListViewCustomFileItem>();

        for (int i = 0; i< SrcData.size(); i++ ) {
            // The match is a substring test that is case-sensitive, so "Report" does not match
            // "report.pdf"; items keep the order they have in SrcData.
            if (SrcData.get(i).getaName().indexOf(keyword) != -1 ) {
                DstData.add(SrcData.get(i));
            }
        }
        return DstData;
    }

    /**
     * Copies only the file entries and keeps their order; a null input returns null.
     */
    private List<ListViewCustomFileItem> ListFileOnly(List<ListViewCustomFileItem> SrcData) {
        if (SrcData == null) return null;

        List<ListViewCustomFileItem> DstData = new ArrayList<ListViewCustomFileItem>();

        for (int i = 0; i < SrcData.size(); i++) {
            if (SrcData.get(i).getaType() == TYPE_FILE) {
                DstData.add(SrcData.get(i));
            }
        }
        return DstData;
    }
}
