/*
 * Chooses a payment handler by the runtime type of payInfo: an AlipayInfo, WXpayInfo or
 * ZaltedexInfo gets its matching IZFPay, which receives the listener before pay() starts. A null
 * or unmatched payInfo returns without touching the listener.
 */
package com.drareria.pay;

import android.app.Activity;

import com.drareria.pay.alipay.AlipayInfo;
import com.drareria.pay.alipay.ZFAlipay;
import com.drareria.pay.listener.IZFPay;
import com.drareria.pay.listener.Pay;
import com.drareria.pay.zaltedex.ZaltedexInfo;
import com.drareria.pay.zaltedex.ZFZaltedex;
import com.drareria.pay.wxpay.WXpayInfo;
import com.drareria.pay.wxpay.ZFWXpay;

class Pay2345 {

	public static void pay(Object payInfo, Activity act, Pay listener) {
		if(payInfo == null)
			return;
		IZFPay zf = null;
		if(payInfo instanceof AlipayInfo)
			zf = new ZFAlipay(act, (AlipayInfo)payInfo);
		else if( payInfo instanceof  WXpayInfo)
            zf = new ZFWXpay(act, (WXpayInfo)payInfo);
        else if (payInfo instanceof ZaltedexInfo) {
            zf = new ZFZaltedex(act, (ZaltedexInfo) payInfo);
        }
		if(zf != null) {
			zf.setPayListener(listener);
			zf.pay();
		}

	}
}
