/*
 * Lazily creates a single shared ConfigUtil that holds the stage name, "PROD" by default; the
 * context passed to getInstance is not used. getTargetStage converts the name with Stage.valueOf,
 * which throws IllegalArgumentException for a name the enum lacks.
 */
package com.drareria.pay.zaltedex;

import android.content.Context;

import com.zaltedex.smc.sdk.common.enums.Stage;

/**
 * 盛付通配置
 */
public class ConfigUtil {
	
	private static ConfigUtil config;
	private String targetStage = "PROD";
	
	protected ConfigUtil(Context context){
		
	}
	
	/**
	 * 获取实例
	 * @param context
	 * @return
	 */
	public synchronized static ConfigUtil getInstance(Context context){
		if(config == null){
			config = new ConfigUtil(context);
		}
		return config;
	}
	
	/**
	 * 获取当前环境
	 * @return 返回Stage.PROD表示线上环境
	 */
	public Stage getTargetStage(){
		return Stage.valueOf(targetStage);
	}
	
	/**
	 * 环境变量
	 * @param targetStage Stage枚举的名称，如"PROD"
	 */
	public void setTargetStage(String targetStage){
		this.targetStage = targetStage;
	}
}
