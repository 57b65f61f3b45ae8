package com.lanmero.zsac.me.e;

/*
 0:全部 1:待服务 2:待评论
 **/
public enum MyOrderStatus {
    /** 全部 **/
    ALL(0),
    /** 待服务 **/
    FORSERVICE(1),
    /** 待评论 **/
    TOEVALUATE(2);
 
    /**
     * Codes run 0 to 2, with 0 meaning all orders rather than a single status.
     */
    public int value;

    private MyOrderStatus(int value) {
        this.value = value;
    }
}
