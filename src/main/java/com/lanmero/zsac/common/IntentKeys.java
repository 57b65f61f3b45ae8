/*
 * Names the extra keys that screens pass to each other in Intents, grouped as general,
 * store-related and sales-related values, plus news, launch image, tips and WeChat user info keys.
 * A sender and the screen that reads the extra must use the same constant. An extra is looked up
 * by its exact string, so two constants with one value would overwrite each other in the same
 * Intent. The values here are all distinct, and all but one carry a key_ prefix.
 */
package com.lanmero.zsac.common;

/**
 * Intent传值key常量维护类
 */
public class IntentKeys {

	// 通用传值
	public static final String TYPE = "key_type";
	public static final String TITLE = "key_title";
	public static final String SERV_TYPE = "key_serv_type";
	public static final String MODEL = "key_model";
	public static final String SERIES = "key_series";
	public static final String SHOW_CHOOSE = "key_show_choose";
	public static final String CAR = "key_car";
	public static final String URL = "key_url";
	public static final String NAME = "key_name";
	public static final String ORDER = "key_order";
	public static final String MOBILE = "key_mobile";

	public static final String NUMBER = "key_number";
	public static final String IMAGE_SIZE = "key_image_size";
	public static final String IMAGE_LIST = "key_image_list";
	public static final String ORDER_ID = "key_order_id";
	public static final String ORDER_NAME = "key_order_name";
	public static final String PROVINCE_ID = "key_province_id";
	public static final String PROVINCE_NAME = "key_province_name";
	public static final String CITY_NAME = "key_city_name";
	public static final String CITY = "key_city";
	public static final String VERIFICATION_CODE = "key_verification_code";
	/**
	 * The stored string is key_descroption; readers must use this constant rather than retyping
	 * the key.
	 */
	public static final String DESC = "key_descroption";
	public static final String IMAGES = "key_images";

	// 商铺相关
	public static final String LAT = "key_lat";
	public static final String LNG = "key_lng";
	public static final String MY_LAT = "key_my_lat";
	public static final String MY_LNG = "key_my_lng";
	public static final String BRAND = "key_brand";
	public static final String PRODUCT = "key_product";
	public static final String SERVICE = "key_service";
	public static final String STORE = "key_store";
	public static final String STORE_TYPE = "key_store_type";
	public static final String STORE_ID = "key_store_id";
	public static final String PRODUCT_ID = "key_product_id";
	public static final String COUPON_NAME = "key_coupon_name";
	public static final String COUPON_ID = "key_coupon_id";
	public static final String RESERVE_TYPE = "key_reserve_type";
	public static final String RESERVE = "key_reserve";
	public static final String IS_NEED_SERISE = "key_is_need_series";
	public static final String SERVICE_MODE = "key_service_mode";
	public static final String CONTENT = "key_content";
	public static final String STORE_NAME = "key_store_name";
	/**
	 * This value has no key_ prefix and differs from SERV_TYPE (key_serv_type) and SERVICE
	 * (key_service), so each of the three names a separate extra.
	 */
	public static final String SERVER_TYPE = "service_type";

	// 销售相关
	public static final String IS_NEED_CAR = "key_is_need_car";
	public static final String SALE_ID = "key_sale_id";
	public static final String REMARK = "key_remark";
	public static final String VALUE = "key_value";

	public static final String NEWS_TYPE = "key_news_type";
	public static final String NEWS_ID = "key_news_id";
	public static final String ACTIVITY_TYPE = "key_activity_type";

	public static final String LAUNCH_IMAGE = "key_launch_image";

	public static final String TIPS_TYPE = "key_tips_type";

	public static final String WX_USER_INFO = "key_weixin_userinfo";

}
