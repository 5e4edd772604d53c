package com.drareria.pay.listener;

/**
 * 支付的接口
 */
public interface IZFPay {

	/**
	 * 设置支付监听器，比如支付出错
	 * 
	 * @param basePayListener
	 */
	public abstract void setPayListener(Pay basePayListener);

	/**
	 * 支付,使用前请先调用
	 * {@link ZFPay#setPayListener(com.drareria.pay.listener.Pay)}设置回调监听器
	 */
	public abstract String pay();
	
}
