/*
 * Fills each row of a list with one package product: its name, the names of the cars it applies
 * to, its price and a struck-through original price. Rows are recycled through a ViewHolder kept
 * in the row's tag. With the six-argument constructor and isShow true, each row shows a reserve
 * button that opens PackDetailActivity with the product id plus the car, service and store given
 * to the constructor. The two-argument constructor leaves the button hidden.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.resp.Cars;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.Stores;

import java.util.ArrayList;
import java.util.List;

class PackListAdapter extends BaseAdapter {
    private Context mContext;
    private boolean mIsShow = false;//判断是否展示 预约按钮 
    
    private List<Products> mList;//异业套餐集合
    
    private Car mCar;//品牌车型信息
    private int mService;
    
    private Stores mStoreInfo;//门店实体
    
    /**
     * Leaves mIsShow false, so rows hide the reserve button, and leaves the car, service and store
     * at their defaults.
     */
    public PackListAdapter(List<Products> list, Context context) {
        mContext = context;
        mList = list;
    }
    
    public PackListAdapter(List<Products> list, Context context,boolean isShow,
    		Car car,int service,Stores storeInfo) {
    	mContext=context;
    	mList=list;
    	mIsShow=isShow;
    	mCar=car;
    	mService=service;
    	mStoreInfo=storeInfo;
	}

	@Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        if(mList == null){
            mList = new ArrayList<Products>();
        }
        return  mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        if (convertView == null) {
            // Views are found once here and kept in the holder set as the tag, so a recycled row
            // skips findViewById.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pack_list, null);
            viewHolder = new ViewHolder();
            
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.car_list = convertView.findViewById(R.id.car_list);
            viewHolder.price = convertView.findViewById(R.id.price);
            viewHolder.original_price = convertView.findViewById(R.id.original_price);
            viewHolder.reserve = convertView.findViewById(R.id.reserve);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // mList is read directly and not copied, so changes made to it by its owner show on the
        // next redraw.
        Products products=mList.get(position);
        
        viewHolder.name.setText(products.getName());
        
        List<Cars> carsList=products.getCars();
        
        // Each car name is followed by " , ". Cars A and B give "A , B , ", and cutting the last
        // two characters leaves "A , B ".
        StringBuffer sb=new StringBuffer();
        if(carsList!=null){
        	for(int i=0;i<carsList.size();i++){
        		 Cars car=carsList.get(i);
        		 sb.append(car.getName());
        		 sb.append(" , ");
        	}
        }
        
        // A null or empty car list leaves the buffer empty, and the row's car text is hidden.
        if(TextUtils.isEmpty(sb)){
        	viewHolder.car_list.setVisibility(View.GONE);
        }else{
        	 String carNames=sb.toString();
              carNames=carNames.substring(0, carNames.length()-2);
               viewHolder.car_list.setVisibility(View.VISIBLE);
        	viewHolder.car_list.setText(carNames);
        }
       
        
        viewHolder.price.setText("￥"+products.getPrice());
        
        // The strike-through flag is added to the paint's other flags, such as anti-aliasing.
        viewHolder.original_price.getPaint().setFlags(viewHolder.original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        viewHolder.original_price.setText("￥"+products.getOriginal_price());
        
        // The listener is set on every bind, replacing the one from the row's earlier position.
        if(mIsShow){
        	viewHolder.reserve.setVisibility(View.VISIBLE);
        	
        	viewHolder.reserve.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is checked again at click time because the list may have shrunk
					// since the row was bound.
					if(mList!=null&&mList.size()>0&&position<mList.size()){
						Products products=mList.get(position);
						
						Intent intent=new Intent(mContext, PackDetailActivity.class);
						intent.putExtra("key_product_id", products.getId());
						intent.putExtra("key_car", mCar);
						intent.putExtra("key_service", mService);
						intent.putExtra("key_store", mStoreInfo);
						mContext.startActivity(intent);
					}
					
				}
			});
        }else{
        	viewHolder.reserve.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    class ViewHolder {
        TextView name,car_list,price,original_price;
        Button reserve;
    }
}
