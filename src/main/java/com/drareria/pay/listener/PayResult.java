package com.drareria.pay.listener;

/**
 * 处理不同第三方同步支付返回值的接口
 */
public interface PayResult {

	/**
	 * 获取支付结果
	 * 
	 * @param payInfo 第三方支付结果
	 * @return 本SDK封装后的json结果。
	 */
	public String getResult(String payInfo);
}
