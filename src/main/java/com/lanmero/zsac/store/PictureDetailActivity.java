/*
 * Shows the images passed in the "key_images" extra in a swipeable pager under the albums title,
 * with a back button. Page-view analytics start in onResume and end in onPause under a fixed page
 * name.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.Images;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PictureDetailActivity extends BaseActivity {
    private final String mPageName = "PictureDetailActivity";
    private ViewPager mPager;
    private Context mContext;
    private ArrayList<Images> mImagePaths;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_detail);

        showBackButton();
        setTitleText(R.string.albums);
        mContext = this;
        
        // The extra is cast unchecked to ArrayList<Images>, and if it is absent the adapter is
        // given null.
        mImagePaths = (ArrayList<Images>) getIntent().getSerializableExtra("key_images");
        
        mPager = findViewById(R.id.contentPager);
        PictureDetailAdapter adapter = new PictureDetailAdapter(mContext, mImagePaths);
        mPager.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket each visible period of this screen.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
    
}
