/*
 * Lists fonts stored under the fonts/ prefix of a remote storage bucket, 15 keys per page, and
 * opens a preview activity for a tapped font. LoadTask lists one page after marker, downloads each
 * key containing gfont and reads only its header into a GcodeFont; showFonts appends them and
 * stores the next marker. When the list comes to rest at its end, the next page is requested while
 * a marker remains and no load is running. Starting a load cancels any task still running.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.renneria.kenjoycnc.Constants;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.net.BosUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadFontFragment extends Fragment implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener{
    private ListView listView;
    private FontAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Set in onScroll; equals totalItems when the last row is on screen.
     */
    private int lastVisibleEnd;
    private int totalItems;
    /**
     * True from loadFonts until showFonts; blocks duplicate page requests.
     */
    private boolean loading;
    /**
     * Empty for the first page, null once the listing is complete.
     */
    private String marker;
    private LoadTask loadTask;

    /**
     * A cancelled AsyncTask never reaches onPostExecute, so only the latest task's fonts are
     * appended.
     */
    private void loadFonts(String marker){
        loading=true;
        progressBar.setVisibility(View.VISIBLE);
        if(loadTask!=null)
            loadTask.cancel(true);
        loadTask=new LoadTask();
        loadTask.executeOnExecutor(RenneriaCNCApp.executor,marker);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.layout_download_font,container,false);
        listView= (ListView) view.findViewById(R.id.listView);
        progressBar= (ProgressBar) view.findViewById(R.id.progressBar);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter=new FontAdapter(getContext()));
        adapter.setCheckable(false);
        // An empty marker asks for the first page.
        loadFonts("");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releaseAll();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The object key goes to the preview as "key" with request code 1; onActivityResult
        // ignores the result.
        GcodeFont font= adapter.getFont(i);
        Intent intent=new Intent(getContext(), PreviewFontActivity.class);
        intent.putExtra("key",font.fileName);
        startActivityForResult(intent,1);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // load the next page once the list rests at its end
        if(lastVisibleEnd==totalItems&&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&!TextUtils.isEmpty(marker)&&!loading)
            loadFonts(marker);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
        // E.g. rows 5 to 14 of 15 give 5 + 10 = 15, matching totalCount.
        lastVisibleEnd=firstVisible+visibleCount;
        totalItems=totalCount;
    }

    private class LoadTask extends AsyncTask<String,Object,List<GcodeFont>>{
        private String nextMarker;

        @Override
        protected List<GcodeFont> doInBackground(String... strings) {
            List<GcodeFont> fonts=new ArrayList<>();
            // A listing that fails keeps this marker, so the page can be asked for again.
            nextMarker=strings[0];
            OSSClient client= BosUtils.getOssClient(getContext());
            if(client==null)
                return fonts;
            // At most 15 keys under fonts/, starting after the marker.
            ListObjectsRequest listObjectsRequest=new ListObjectsRequest(Constants.BUCKET_NAME);
            listObjectsRequest.setPrefix("fonts/");
            listObjectsRequest.setMaxKeys(15);
            listObjectsRequest.setMarker(strings[0]);
            ListObjectsResult listObjectsResult;
            try {
                listObjectsResult= client.listObjects(listObjectsRequest);
            }catch (Exception e){
                e.printStackTrace();
                return fonts;
            }

            // Handed to marker in showFonts, so a cancelled task leaves it. The next request starts
            // after this marker, and null means the listing is complete.
            if(listObjectsResult.isTruncated()){
                nextMarker=listObjectsResult.getNextMarker();
            }else{
                nextMarker=null;
            }
            final List<OSSObjectSummary> objectSummaries= listObjectsResult.getObjectSummaries();
            for(OSSObjectSummary summary:objectSummaries){
                String key=summary.getKey();
                // Only keys containing gfont are fetched. A font whose download or header read
                // throws is left out, and its date is the object's last-modified time.
                if(key.indexOf("gfont")==-1){
                }else{
                    GetObjectRequest getObjectRequest=new GetObjectRequest(summary.getBucketName(), key);
                    GetObjectResult getObjectResult;
                    try{
                        getObjectResult=client.getObject(getObjectRequest);
                    }catch (Exception e){
                        e.printStackTrace();
                        continue;
                    }

                    final InputStream stream=getObjectResult.getObjectContent();
                    GcodeFont font=new GcodeFont();
                    font.fileName=key;
                    font.date=getObjectResult.getMetadata().getLastModified();
                    try{
                        font.loadHeader(stream);
                    }catch (Exception e){
                        continue;
                    }
                    fonts.add(font);
                }
                // Checked after each key, so a cancelled task stops between downloads.
                if(isCancelled())
                    break;
            }
            return fonts;
        }

        protected void showFonts(List<GcodeFont> fonts){
            marker=nextMarker;
            for (GcodeFont font:fonts)
                adapter.addFont(font,false);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            loading=false;
        }

        @Override
        protected void onPostExecute(List<GcodeFont> gcodeFonts) {
            showFonts(gcodeFonts);
        }

    }
}
