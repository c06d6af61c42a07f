/*
 * Joins the non-empty remark parts with semicolons, or falls back to a default when all of them
 * are empty.
 */
package com.elrevex.enterprisehouse100.http;

import com.elrevex.enterprisehouse100.util.StringUtils;

import java.io.Serializable;

public class BaseBean implements Serializable{
	/**
	 * 方法描述:将非空的备注以分号拼接，结果为空时返回默认备注
	 */
	public static String getRemark(String back,String remark,String TipsRemark,String defaultremark){
		back=StringUtils.isNotEmpty(back)?back:"";
		// A semicolon is added only after existing text: back empty, remark "A" and TipsRemark "B"
		// give "A;B", and all three empty give defaultremark.
		back=StringUtils.isNotEmpty(remark)?back+(StringUtils.isEmpty(back)?"":";")+remark:back;
		back=StringUtils.isNotEmpty(TipsRemark)?back+(StringUtils.isEmpty(back)?"":";")+TipsRemark:back;
		back=StringUtils.isNotEmpty(back)?back:defaultremark;
		return back;
	}

	/**
	 * 方法描述:作用同上，默认备注为"暂无备注"
	 */
	public static String getRemark(String back,String remark,String TipsRemark){
		return getRemark(back,remark,TipsRemark,"暂无备注");
	}
}
