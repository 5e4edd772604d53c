package com.drareria.pay.wxpay;

import com.drareria.pay.listener.PayInfo;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * 微信支付,继承了普通的获取参数信息的接口
 */
public interface WXpayInfoIface extends PayInfo {

	/**
	 * @return 返回商家向财付通申请的商家id
	 */
	public String getPartner();

	/**
	 * 获取官方分配的AppId
	 * 
	 * @return
	 */
	public String getAppid();

	/**
	 * 获取微信支付所需的app_secret
	 * 
	 * @return
	 */
	public String getApp_secret();

	/**
	 * 获取微信支付所需的app_key
	 * 
	 * @return
	 */
	public String getApp_key();

	/**
	 * 获取微信支付所需的 密钥
	 * 
	 * @return
	 */
	public String getPartner_key();

	/**
	 * 获取支付所需的参数
	 * 
	 * @return
	 */
	public PayReq getPayReq(String prepayId);
}
