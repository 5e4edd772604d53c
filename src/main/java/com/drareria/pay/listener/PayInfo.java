/*
 * Exposes signed payment data as Object; each pay class casts it to its own type.
 */
package com.drareria.pay.listener;

public interface PayInfo {
	/**
	 * 
	 * @return 获取签过名的信息数据，为了方便支付宝与微信支付都用次字段来签名，所以使用Object
	 */
	public Object getInfo();
}
