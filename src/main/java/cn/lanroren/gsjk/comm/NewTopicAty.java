/*
 * Runs the screen for composing a new discussion post made of text and photos. Each photo, taken
 * with the camera or picked from the device, is compressed into Constants.circlePicDir together
 * with a ".thumb2" thumbnail. imagePaths lists these thumbnails for the grid, with a trailing
 * empty entry that acts as the add-photo cell. On submit with photos, UploadTask uploads every
 * non-thumbnail file in that directory as base64, collects the returned ids, empties the directory
 * and then calls submitTopic. The directory is state that outlives the Activity: loadPhotos
 * rebuilds the grid from whatever thumbnails remain there, and discarding a draft deletes it.
 */
package cn.lanroren.gsjk.comm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.FileUtil;
import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.net.SoapClient;
import cn.lanroren.base.view.ActionPopupWindow;
import cn.lanroren.base.view.dialog.ConfirmDialog;
import cn.lanroren.base.view.dialog.LoadingDialog;
import cn.lanroren.base.view.face.EmojiManager;
import cn.lanroren.gsjk.R;
import cn.lanroren.gsjk.adapter.HealthPicAdapter;
import cn.lanroren.gsjk.base.BaseActivity;
import cn.lanroren.gsjk.base.Constants;
import cn.lanroren.gsjk.util.ImageUtil;
import cn.lanroren.gsjk.util.ThemeUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表讨论-新帖
 */
public class NewTopicAty extends BaseActivity {
    /**
     * Group id taken from the "GPID" intent extra (0 when absent) and sent as iGPID with the post.
     */
    private int gpid;
    private TextView titleView;
    private ImageView backButton;
    private EditText contentEdit;
    private ImageView okButton;
    private TextView overTipView;
    private GridView photoGrid;
    /**
     * Thumbnail paths backing the grid; the last element is "" for the add-photo cell, and new
     * thumbnails are inserted at size()-1 so that entry stays last.
     */
    private ArrayList<String> imagePaths=new ArrayList<String>();
    private HealthPicAdapter adapter;
    private ActionPopupWindow popupMenu;
    /**
     * Timestamp base name of the camera output file; it is kept in the instance state so
     * onActivityResult can still find the file if the Activity was recreated while the camera app
     * ran.
     */
    private String photoName;
    InputMethodManager inputMethodManager = null;
    /**
     * Created during construction on the main thread, so runnables posted from the compression
     * threads update the adapter on the UI thread.
     */
    private Handler handler=new Handler();

    /**
     * Media ids returned by the server, one per successful upload; filled on the UploadTask worker
     * thread and read by submitTopic once onPostExecute runs on the main thread.
     */
    private List<String> uploadedIds=new ArrayList<String>();

    /**
     * doInBackground runs the uploads off the main thread, and onPostExecute then clears the
     * directory and submits on the main thread, so the post is sent only after every upload
     * attempt has returned.
     */
    class UploadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The caller passes an empty String[]; uploadAll ignores its params and works from the
            // directory listing instead.
            return uploadAll((String[])objects);
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            cleanupAndSubmit((Void)aVoid);
        }

        protected Void uploadAll(String... params){
            File dir=new File(Constants.circlePicDir);
            if(dir.exists())
            {
                File[] files=dir.listFiles();
                if(files!=null && files.length>0)
                {
                    for(int i=0;i<files.length;i++)
                    {
                        // Files are told apart only by the substring "thumb2" in the path, so
                        // every other file in the directory, whatever its extension, is uploaded.
                        if(files[i].getPath().indexOf("thumb2")==-1) {//不是缩略图
                            uploadImage(files[i].getPath());
                        }
                    }
                }
            }
            return null;
        }
        /**
         * Deletes every file in the directory whatever the upload outcomes, so an image whose
         * upload failed is dropped and the post goes out with the ids that did succeed.
         */
        protected void cleanupAndSubmit(Void t){
            super.onPostExecute(t);
            File dir=new File(Constants.circlePicDir);
            if(dir.exists())
            {
                File[] files=dir.listFiles();
                if(files!=null && files.length>0)
                {
                    for(int i=0;i<files.length;i++)
                    {
                        files[i].delete();
                    }
                }
            }
            submitTopic();
        }
    }

    /**
     * Called on the worker thread for one file. It reads the bytes, base64-encodes them and sends
     * them through the WebCall service as method 2016 with the stored guid. When the reply's
     * Result is true, the returned Value id is appended to uploadedIds. Any exception is printed
     * and that image is skipped.
     */
    private void uploadImage(String path){
        try {
            byte[] aData = FileUtil.readBytes(path);
            // Base64.DEFAULT breaks lines every 76 characters. URLEncoder later turns those breaks
            // into %0A, and '+', '/' and '=' into %2B, %2F and %3D, so the payload survives as a
            // query parameter.
            byte[] dData= Base64.encode(aData, Base64.DEFAULT);
            Object result = SoapClient.getInstance().callService(AppConfig.serviceUrl, "WebCall","guid=" + getPrefs().getString("guid", "")+"&method=2016&sMediaType=image&sCode=base64"+"&aData="+URLEncoder.encode(new String(dData),"UTF-8"));
            if (result != null) {
                JSONObject json = new JSONObject(result.toString());
                if(json.getBoolean("Result")){
                    uploadedIds.add(json.getString("Value"));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One listener serves the title-bar back and OK buttons and the three buttons of the photo
     * popup, told apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                exitWithConfirm();
            }
            else if (v.getId() == R.id.imgOpe) {
                // getChildCount counts the grid's child views, so a count of 1 means only the
                // add-photo cell is shown. Submitting needs either non-blank text or at least one
                // photo.
                if (TextUtils.isEmpty(contentEdit.getText().toString().trim()) && photoGrid.getChildCount()<=1) {
                    showToastRes(R.string.Empty_Topic_Content);
                    return;
                }

                // This progress dialog is closed in submitTopic's callback on every outcome,
                // including the path through UploadTask.
                LoadingDialog.showProgressDialog(NewTopicAty.this, R.drawable.progress_circular, getResources().getString(R.string.Dealing));
                if(photoGrid.getChildCount()>1) {//有图片
                    new UploadTask().execute(new String[0]);
                }
                else{
                    submitTopic();
                }
            }
            else if (v.getId() == R.id.btn_take_photo) {
                // The camera writes into the external-storage directory, so capture is refused
                // with a dialog when that storage is not mounted.
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(NewTopicAty.this);
                    builder.setTitle("提示").setMessage("SD卡不可用！").setPositiveButton("确定",null).show();
                    return;
                }
                File dir=new File(Constants.circlePicDir);
                if(!dir.exists()){
                    dir.mkdirs();
                }

                // Second-precision timestamp; two captures within the same second would reuse the
                // same file name.
                photoName = DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
                // The camera app writes the full photo to this file through EXTRA_OUTPUT; request
                // code 1 routes the result to the camera branch of onActivityResult.
                Uri dataUri = Uri.fromFile(new File(dir, photoName + ".image"));
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, dataUri);
                startActivityForResult(intent, 1);
            }
            else if (v.getId() == R.id.btn_pick_photo) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);//"android.intent.action.GET_CONTENT"
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");//相片类型

                // Request code 2 marks a gallery pick, whose result carries a content Uri in data.
                startActivityForResult(intent, 2);
            }
            else if (v.getId() == R.id.btn_cancel) {
                popupMenu.dismiss();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // New base name shared by the compressed copy and its thumbnail; it is final so the worker
        // thread and the posted runnable can use it.
        final String strDate=DateUtils.formatDate(Calendar.getInstance().getTime(),"yyyyMMddHHmmss");;
        if(resultCode==RESULT_OK)
        {
            final String sourcePath;
            if(requestCode==1)
            {
                // Compression runs on a plain thread to keep the UI responsive; the grid is only
                // touched later, through handler.post on the main thread.
                LoadingDialog.showProgressDialog(NewTopicAty.this, R.drawable.progress_circular, "图片压缩中...");
                new Thread() {
                    public void run() {

                        // Reads the camera file named by photoName and writes the compressed copy
                        // under strDate; the picked-image branch passes true as the last argument
                        // instead of false.
                        FileUtil.compressImage(Constants.circlePicDir + photoName + ".image", Constants.circlePicDir + strDate + ".image", false);
                        // The grid expects this step to produce a strDate + ".thumb2" file in the
                        // same directory, because that is the path inserted into imagePaths.
                        FileUtil.createThumbnail(Constants.circlePicDir, Constants.circlePicDir, strDate);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Inserting before the placeholder keeps it last: [a, ""] has size
                                // 2, so the new path goes in at index 1, giving [a, new, ""].
                                imagePaths.add(imagePaths.size() - 1, Constants.circlePicDir + strDate + ".thumb2");
                                adapter.notifyDataSetChanged();

                                LoadingDialog.dismissDialog(NewTopicAty.this);


                            }
                        });
                    }
                }.start();
            }
            else if(requestCode==2){
                Uri uri = data.getData();
                if (uri != null) {
                    // Turns the content Uri into a file path that compressImage can read directly.
                    sourcePath = cn.lanroren.base.util.ImageUtil.getPathFromUri(this, uri);
                    LoadingDialog.showProgressDialog(NewTopicAty.this, R.drawable.progress_circular, "图片压缩中...");
                    new Thread() {
                        public void run() {

                            FileUtil.compressImage(sourcePath, Constants.circlePicDir + strDate + ".image", true);
                            FileUtil.createThumbnail(Constants.circlePicDir, Constants.circlePicDir, strDate);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imagePaths.add(imagePaths.size() - 1, Constants.circlePicDir + strDate + ".thumb2");
                                    adapter.notifyDataSetChanged();

                                    LoadingDialog.dismissDialog(NewTopicAty.this);


                                }
                            });

                        }
                    }.start();
                }
            }
            // Any successful result closes the photo popup; the null check covers an Activity
            // recreated while the other app was open, where no popup exists yet.
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photoName");
        }

        // Starts each compose session with no uploaded ids.
        uploadedIds.clear();

        setContentView(R.layout.aty_newtopic);
        getPrefs();
        gpid = getIntent().getIntExtra("GPID", 0);//分组

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Newtopic);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);

        overTipView=(TextView)findViewById(R.id.txtOver);
        contentEdit = (EditText) findViewById(R.id.et_sendmessage);
        // Limits the post to 2000 characters after emoji codes are converted, the same conversion
        // that submitTopic sends.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strWord = contentEdit.getText().toString();
                // The conversion runs only once the raw text passes 45 characters, so short texts
                // skip it and always hide the tip.
                if (strWord.length() > 45) { //超过45字符时检查转换后的长度是否超过2000
                    if(EmojiManager.getInstance().replaceEmojiCodes(NewTopicAty.this, contentEdit.getText().toString()).length()> 2000) {
                        // Cuts at the start of the current change, dropping the new input and
                        // anything after the cursor. setText re-enters this watcher with the
                        // shorter text and may hide the tip, but the setVisibility call below runs
                        // afterwards and leaves it visible.
                        String strNew = strWord.substring(0, start);  //截掉本次输入的内容
                        contentEdit.setText(strNew);
                        contentEdit.setSelection(strNew.length());
                        overTipView.setVisibility(View.VISIBLE);//显示超出提示
                    }
                    else {
                        overTipView.setVisibility(View.INVISIBLE);//未超出时隐藏提示
                    }
                }
                else{
                    overTipView.setVisibility(View.INVISIBLE);//当句子的长度小于限定长度时tv一直为不可见状态
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        photoGrid = (GridView) findViewById(R.id.gvAddTZPIC);
        photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));//android:listSelector="#00000000"
        // A cell whose image tag is null or empty is the add-photo placeholder and opens the photo
        // menu; any other cell's tag is its thumbnail path, and tapping it removes that photo.
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout layout=(LinearLayout)view;
                ImageView img=(ImageView)layout.findViewById(R.id.imgItemPC);
                if(img.getTag()==null || TextUtils.isEmpty(img.getTag().toString())) {
                    View mPopView = LayoutInflater.from(NewTopicAty.this).inflate(R.layout.popupmenu_photo, null);
                    mPopView.findViewById(R.id.btn_take_photo).setOnClickListener(clickListener);
                    mPopView.findViewById(R.id.btn_pick_photo).setOnClickListener(clickListener);
                    mPopView.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
                    popupMenu = new ActionPopupWindow(NewTopicAty.this, mPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            mPopView.findViewById(R.id.pop_layout).getTop());
                    popupMenu.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    // Closes the soft keyboard of the focused view so it does not cover the popup
                    // shown at the bottom.
                    inputMethodManager.hideSoftInputFromWindow(NewTopicAty.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                else
                {
                    // Deletes the photo's files and then removes its path from the list by value,
                    // so the grid and the upload directory stay in step.
                    ImageUtil.deleteImageFiles(img.getTag().toString());
                    imagePaths.remove(img.getTag().toString());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        okButton = (ImageView) findViewById(R.id.imgOpe);
        okButton.setBackgroundResource(R.drawable.button_selector_ok);
        okButton.setOnClickListener(clickListener);

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Must run after photoGrid is bound; it restores thumbnails left in the directory by an
        // earlier, unsubmitted session.
        loadPhotos();
    }

    /**
     * 拦截按键事件，返回键时确认退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed through the same discard check as the title-bar back button.
            exitWithConfirm();
            return true;
        }

        // Only Back is consumed; it goes through the discard confirmation.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so a pending camera capture keeps its file name
        // across recreation.
        outState.putString("photoName", photoName);
    }

    /**
     * With no text and no photos, the Activity finishes at once with IsRefresh 0. Otherwise a
     * confirm dialog asks first: confirming deletes the photo directory when photos are shown and
     * finishes with IsRefresh 0, while cancelling keeps the draft open.
     */
    private void exitWithConfirm(){
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim()) && photoGrid.getChildCount()<=1) {
            Intent data=new Intent(NewTopicAty.this,HealthTopicAty.class);
            data.putExtra("IsRefresh",0);
            NewTopicAty.this.setResult(RESULT_OK, data);
            finish();
            return;
        }

        LoadingDialog.showConfirmDialog(NewTopicAty.this,R.drawable.ic_launcher,getResources().getString(R.string.app_name),
                getResources().getString(R.string.Cancel_Update_Topic),false,true,true, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {

                if(photoGrid.getChildCount()>1) {//有图片
                    // Removes the whole directory, thumbnails and full images alike, so loadPhotos
                    // finds nothing the next time the screen opens.
                    FileUtil.deleteDirectory(Constants.circlePicDir+ File.separator);
                }

                Intent data=new Intent(NewTopicAty.this,HealthTopicAty.class);
                data.putExtra("IsRefresh",0);
                NewTopicAty.this.setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Only file names containing "thumb2" are listed, in whatever order listFiles returns them.
     * The "" placeholder is appended last, so the grid always has at least the add-photo cell.
     */
    private void loadPhotos()
    {
        File dir=new File(Constants.circlePicDir);
        if(dir.exists())
        {
            File[] files=dir.listFiles();
            if(files!=null && files.length>0)
            {
                for(int i=0;i<files.length;i++)
                {
                    if(files[i].getName().indexOf("thumb2")!=-1)
                    {
                        imagePaths.add(files[i].getPath());
                    }
                }
            }
        }
        imagePaths.add("");
        adapter=new HealthPicAdapter(NewTopicAty.this,imagePaths);
        photoGrid.setAdapter(adapter);
    }

    /**
     * Photo ids are joined with ";", so "12" and "34" become asMID=12;34. The content has its
     * emoji codes converted and is then URL-encoded. The Activity finishes with IsRefresh 1 only
     * on Result true; any other reply dismisses the dialog and leaves the screen open.
     */
    private void submitTopic(){
        // UTF-8 is always supported by the platform, so the catch below does not fire in practice.
        StringBuilder sb=new StringBuilder();
        try {
            if(uploadedIds.size()>0) {
                StringBuilder mids = new StringBuilder();
                for (int i = 0; i < uploadedIds.size(); i++) {
                    // The separator goes only between ids, never before the first one.
                    if (!TextUtils.isEmpty(mids.toString()))
                        mids.append(";");
                    mids.append(uploadedIds.get(i));
                }

                sb.append("method=3232&iGPID=" + gpid + "&" + "sZTNR=" + URLEncoder.encode(EmojiManager.getInstance().replaceEmojiCodes(this, contentEdit.getText().toString()), "UTF-8")
                        + "&asMID=" + mids);
            }
            else{
                sb.append("method=3232&iGPID=" + gpid + "&" + "sZTNR=" + URLEncoder.encode(EmojiManager.getInstance().replaceEmojiCodes(this, contentEdit.getText().toString()), "UTF-8"));
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The reply reaches onResult as a JSONObject, or as null, which only closes the dialog.
        RequestWorker.getInstance().requestCached("3232", NewTopicAty.this, sb.toString(), true, new ResultCallback() {
            @Override
            protected void onResult(Object result) {
                if (result != null) {
                    JSONObject json = (JSONObject) result;
                    try {
                        if (json.getBoolean("Result")) {
                            LoadingDialog.dismissDialog(NewTopicAty.this);

                            Intent data=new Intent(NewTopicAty.this,HealthTopicAty.class);
                            data.putExtra("IsRefresh",1);
                            NewTopicAty.this.setResult(RESULT_OK, data);
                            finish();
                        } else {
                            LoadingDialog.dismissDialog(NewTopicAty.this);
                            showToast(getResources().getString(R.string.Publish_Error) + ":" + json.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LoadingDialog.dismissDialog(NewTopicAty.this);
                    }
                } else {
                    LoadingDialog.dismissDialog(NewTopicAty.this);
                }
            }
        });
    }
}
