package com.drareria.pay.zaltedex;

import com.drareria.pay.listener.PayInfo;

/**
 * 盛付通参数交互类
 */
public interface ZaltedexInfoIface extends PayInfo {

}
