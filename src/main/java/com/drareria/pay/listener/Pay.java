package com.drareria.pay.listener;

public interface Pay {

	/**
	 * 错误回调
	 * 
	 * @param errno 错误码
	 * @param error 错误信息
	 */
	public void error(int errno, String error);

	/**
	 * 支付成功回调
	 * 
	 * @param result 支付成功返回的信息
	 */
	public void paySuccess(String result);

	/**
	 * 支付失败回调
	 * 
	 * @param errno
	 * @param error
	 */
	public void payError(int errno, String error);

	/**
	 * 支付之前执行的操作，如初始化支付信息等
	 */
	public void payBefore();

}
